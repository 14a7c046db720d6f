package rs.nom.dev.ugo.gui;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import rs.nom.dev.ugo.print.UgoPrintClient;
import standins.PrinterServer;

/**
 * The receipt printer the forms print to, as the network printer stand-in on a free port: what it
 * got so far, as text.
 */
final class PrintedPaper {

    private static final File PAPER = new File("printed_paper.txt");

    private PrintedPaper() {
    }

    static void start() throws Exception {
        PAPER.delete();
        PrinterServer printer = new PrinterServer(0, PAPER);
        printer.start();
        UgoPrintClient.SERVER_ADDR = "127.0.0.1";
        UgoPrintClient.SERVER_PORT = printer.getPort();
    }

    static String text() throws Exception {
        return PAPER.exists() ? new String(Files.readAllBytes(PAPER.toPath()), Charset.forName("IBM852")) : "";
    }

    /**
     * Waits until the paper holds the text, for up to ten seconds.
     */
    static boolean shows(String part) throws Exception {
        GuiTest.waitFor(() -> text().contains(part));
        return true;
    }
}
