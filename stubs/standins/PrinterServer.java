/*
 * Stand-in for a network printer (a kitchen or bar printer of the printers table, ip:port): it
 * listens on 127.0.0.1, by default on port 9100, and appends every byte it receives to a file,
 * one connection (one printed document) after another.
 */
package standins;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterServer {

    public static final int DEFAULT_PORT = 9100;

    private final ServerSocket serverSocket;
    private final File output;

    /**
     * @param port   the port on 127.0.0.1, 0 for any free one
     * @param output the file every received byte is appended to
     */
    public PrinterServer(int port, File output) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.output = output;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Accepts connections on a background thread until stop.
     */
    public void start() {
        Thread thread = new Thread(this::serve, "PrinterServer-" + getPort());
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket client = serverSocket.accept()) {
                byte[] document = client.getInputStream().readAllBytes();
                synchronized (this) {
                    try (OutputStream out = new FileOutputStream(output, true)) {
                        out.write(document);
                    }
                }
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.err.println("PrinterServer: " + e.getMessage());
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java standins.PrinterServer <output file> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        PrinterServer printer = new PrinterServer(port, new File(args[0]));
        System.out.println("Printer stand-in on 127.0.0.1:" + printer.getPort() + ", writing to " + args[0]);
        printer.serve();
    }
}
