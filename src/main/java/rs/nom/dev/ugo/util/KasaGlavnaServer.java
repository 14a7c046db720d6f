/*
 * Serves a small line-based protocol on the configured time_server.port, one connection at a time
 * on the thread that runs it. Each request is read up to a blank line, and its lines are joined
 * behind a leading dot. The result picks the reply: the current time in epoch milliseconds, an
 * empty line, the configured version, or a jar file's byte length followed by its raw bytes.
 */
package rs.nom.dev.ugo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import org.apache.commons.io.IOUtils;

import rs.nom.dev.ugo.UgoConfig;

public class KasaGlavnaServer implements Runnable {    
    @Override
    public void run() {
        ServerSocket s;
        try {
            // If the port cannot be opened, the error is printed and run returns, so the thread
            // ends without serving.
            s = new ServerSocket(UgoConfig.readInt("time_server.port"));
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            return;
        }
        while (true) {
            try (Socket remote = s.accept()) {
                // A client that stays silent is dropped after 5 s, before a waiting client's own
                // 10 s (KasaSporednaClient) runs out.
                remote.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(remote.getInputStream()));
                PrintWriter out = new PrintWriter(remote.getOutputStream());
                String str = ".";
                String line = ".";
                // Lines are concatenated without separators, so getTime() followed by an empty
                // line yields .getTime(). A stream that ends first makes readLine return null, the
                // next check throws, and the connection is dropped through the catch below.
                while (!line.equals("")) {
                    line = in.readLine();
                    str = str + line;
                }
                if (str.equals(".getTime()")) {
                    out.println(new Date().getTime());
                } else if (str.equals(".getNumber()")) {
                    out.println("");
                } else if (str.equals(".getJarVersion()")) {
                    out.println(UgoConfig.ver);
                } else if (str.startsWith(".getJar(") && str.endsWith(")")) {
                    String prog = str.substring(".getJar(".length(), str.length() - 1);
                    // Only ugo and malo are accepted; any other name falls back to ugo, so the
                    // file read is ugo.jar or malo.jar in the working directory.
                    if(!"ugo".equals(prog) && !"malo".equals(prog)) prog = "ugo";
                    File jar = new File(prog + ".jar");
                    if (jar.exists()) {
                        // The length line is flushed before the raw bytes so the client can read
                        // it as text and then count exactly that many bytes; -1 signals a missing
                        // file.
                        out.println(jar.length());
                        out.flush();
                        try (FileInputStream fis = new FileInputStream(jar)) {
                            IOUtils.copy(fis, remote.getOutputStream());
                        }
                        remote.getOutputStream().flush();
                    } else {
                        out.println("-1");
                    }
                }
                out.flush();
                remote.close();
            } catch (Exception e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
    }
}
