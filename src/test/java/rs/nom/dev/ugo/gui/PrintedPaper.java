package rs.nom.dev.ugo.gui;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.print.VirtualPrinter;

/**
 * The receipt printer the forms print to, as the print server on its VIRTUAL device on a free
 * port: what it printed so far, as text.
 */
final class PrintedPaper {

    private PrintedPaper() {
    }

    static void start() throws Exception {
        VirtualPrinter.start();
        UgoPrintClient.SERVER_ADDR = "127.0.0.1";
        UgoPrintClient.SERVER_PORT = UgoConfig.readInt("print_client.pos_tcpport");
    }

    static String text() throws Exception {
        return VirtualPrinter.OUTPUT.exists() ? new String(Files.readAllBytes(VirtualPrinter.OUTPUT.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * Waits until the paper holds the text, for up to ten seconds.
     */
    static boolean shows(String part) throws Exception {
        GuiTest.waitFor(() -> text().contains(part));
        return true;
    }
}
