/*
 * Stand-in for the vendor's web server (licence/partner server, web reports, updates). It
 * answers on 127.0.0.1, by default on port 8085. Its licence check refuses every company: the
 * program it answers stays unlicensed.
 */
package standins;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VendorServer {

    public static final int DEFAULT_PORT = 8085;

    private final HttpServer server;

    /**
     * @param port the port on 127.0.0.1, 0 for any free one
     */
    public VendorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::dispatch);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Hands each request to the handler of its path.
     */
    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/index.php/partner/checkMB")) {
                checkMB(exchange);
            } else {
                answer(exchange, 404, "");
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The licence check: the number of days the company's licence has left. There is no
     * licence here, so it is always 0.
     */
    private void checkMB(HttpExchange exchange) throws IOException {
        answer(exchange, 200, "0");
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        VendorServer vendorServer = new VendorServer(port);
        vendorServer.start();
        System.out.println("Vendor server stand-in on 127.0.0.1:" + vendorServer.getPort());
    }
}
