/*
 * Sends receipt text over a plain TCP socket to a print host read from configuration, logging each
 * message first. Address and port are static, so a constructor given an address replaces the
 * target for every later sendToPrint and printQRCode call. Text is encoded as IBM852, or as
 * ISO-8859-1 for QR data. A connection or write failure shows an error dialog instead of throwing.
 */
package rs.nom.dev.ugo.print;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.LogRacunNarudzba;
import rs.nom.dev.ugo.util.Language;

public class UgoPrintClient {

    
    public static String SERVER_ADDR = UgoConfig.read("print_client.pos_host");
    public static int SERVER_PORT = UgoConfig.readInt("print_client.pos_tcpport");
    
    public UgoPrintClient() {
        this(SERVER_ADDR);
    }
    
    public UgoPrintClient(String serverAddr) {
        // Assigns the static field, so the most recently constructed client decides where all
        // static sends go.
        SERVER_ADDR = serverAddr;
    }
    
    public UgoPrintClient(String serverAddr, String data) {
        this(serverAddr);
        sendToPrint(data);
    }
    
    public static void sendToPrint(String msg) {
        print(msg, SERVER_ADDR, SERVER_PORT);
    }
    
    public static void printQRCode(String msg) {
        // Charset's toString gives its canonical name, ISO-8859-1, which print passes on to
        // OutputStreamWriter as the charset name.
        print(msg, SERVER_ADDR, SERVER_PORT, StandardCharsets.ISO_8859_1 + "");
    }
    
    public static void print(String msg, String addr, int port) {
        print(msg, addr, port, "IBM852");
    }
    
    public static void print(String msg, String addr, int port, String charset) {
    	// Logging runs before connecting, and any exception from it is only reported, so a logging
    	// failure never blocks printing.
    	try {
    		LogRacunNarudzba.log(msg);
    	}catch(Exception logEx) {
    		// skip logging if it throws
    		System.err.println( "LogRacunNarudzba log skipped: " + logEx.getMessage());
    	}
        
        Socket clientSocket = null;
        BufferedWriter out = null;
        try {
            clientSocket = new Socket(addr, port);
            clientSocket.setSoTimeout(2000);

            out = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream(), charset));
            out.write(msg);
            out.close();
            clientSocket.close();
        } catch (SocketException se) {
            // SocketException is a subclass of IOException, so it must be caught first; both cases
            // show the same message and differ only in the dialog title.
            System.out.println("Socket exception: " + se.getMessage() + " " + addr + ":" + port);
            JOptionPane.showMessageDialog(null, Language.get("Nema printera!"), "SocketException", JOptionPane.ERROR_MESSAGE);
        } catch (IOException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, Language.get("Nema printera!"), "IOException", JOptionPane.ERROR_MESSAGE);
        } finally {
            // Runs again after the explicit closes on success; closing a writer or socket that is
            // already closed does nothing.
            try {
                if (out != null) out.close();
            } catch (IOException closeEx) {
                // already closed or unusable
            }
            try {
                if (clientSocket != null) clientSocket.close();
            } catch (IOException closeEx) {
                // already closed or unusable
            }
        }
    }
}
