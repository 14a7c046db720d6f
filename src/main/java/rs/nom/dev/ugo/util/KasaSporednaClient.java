package rs.nom.dev.ugo.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import rs.nom.dev.ugo.UgoConfig;

/**
 * Client of KasaGlavnaServer on a secondary register: it takes the time from the main register
 * (time_server.address and time_server.port) and sets this computer's clock to it. Both methods
 * run during start-up and never throw.
 */
public class KasaSporednaClient {

    private static final int TIMEOUT = 10000;

    /**
     * The main register's time in epoch milliseconds, or null when it can't be asked.
     */
    public static Long getServerTime() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(UgoConfig.read("time_server.address"), UgoConfig.readInt("time_server.port")), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out.println("getTime()");
            out.println();
            return Long.parseLong(in.readLine().trim());
        } catch (Exception e) {
            System.out.println("KasaSporednaClient: no time from the main register: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sets this computer's clock to the given time; without a time it leaves the clock alone.
     */
    public static void changeTime(Long time) {
        if (time == null) {
            return;
        }
        try {
            for (String[] command : timeCommands(time)) {
                Process process = Runtime.getRuntime().exec(command);
                if (process.waitFor() != 0) {
                    System.out.println("KasaSporednaClient: the clock was not set (" + String.join(" ", command) + ")");
                }
            }
        } catch (Exception e) {
            System.out.println("KasaSporednaClient: the clock was not set: " + e.getMessage());
        }
    }

    /**
     * The commands that set the clock to the time: on Windows the date and the time of day, each
     * with its own command, elsewhere date with the seconds since the epoch.
     */
    static String[][] timeCommands(long time) {
        if (Utils.isWindows()) {
            Date date = new Date(time);
            return new String[][]{
                {"cmd", "/c", "date", new SimpleDateFormat("dd.MM.yyyy").format(date)},
                {"cmd", "/c", "time", new SimpleDateFormat("HH:mm:ss").format(date)}
            };
        }
        return new String[][]{{"date", "-s", "@" + (time / 1000)}};
    }
}
