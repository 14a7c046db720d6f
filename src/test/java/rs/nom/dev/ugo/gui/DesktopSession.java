package rs.nom.dev.ugo.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.UgoConfig;
import standins.ERacunServer;
import standins.FiscalServer;
import standins.VendorServer;

/**
 * Starts the restaurant program in the test's JVM as README's command does: a fresh database,
 * the local config (receipt printer VIRTUAL, free ports), fiskal.jks, C:/temp, the stand-ins on
 * free ports with the settings pointing at them, then UgoDesktop.main. Also the few GUI moves the
 * tests make: find a window or a component, press a button without waiting for a modal dialog.
 */
final class DesktopSession {

    static File receiptFile = new File("printer_output.txt");
    static FiscalServer fiscal;
    static VendorServer vendor;
    static ERacunServer eracun;

    private DesktopSession() {
    }

    /**
     * Everything up to UgoDesktop.main. settingsSql runs on the fresh database first (settings
     * and rows the test needs before the program reads them).
     */
    static void start(String... settingsSql) throws Exception {
        Locale.setDefault(new Locale("hr", "HR"));
        TestDb.open();
        UgoConfig.write("print_server.pos_device", "VIRTUAL");
        String printPort = String.valueOf(TestDb.freePort());
        UgoConfig.write("print_server.pos_tcpport", printPort);
        UgoConfig.write("print_client.pos_host", "127.0.0.1");
        UgoConfig.write("print_client.pos_tcpport", printPort);
        UgoConfig.write("time_server.address", "127.0.0.1");
        UgoConfig.write("time_server.port", String.valueOf(TestDb.freePort()));
        // the copy of the fiscal log on the backup stick, which the reports ask for
        UgoConfig.write("db.backuppath", "backup");
        new File("backup").mkdirs();
        UgoConfig.write("kasa.default_sto", "1");
        new File("C:/temp").mkdirs();
        receiptFile.delete();
        standIns();
        // the kitchen printer: the register's own print server
        Base.exec("UPDATE printers SET ip = '127.0.0.1', port = ?", printPort);
        UgoConfig.writeGlobal("general.eracun.company_vat", "HR12345678903");
        for (String sql : settingsSql) {
            Base.exec(sql);
        }

        UgoDesktop.main(new String[0]);
    }

    /**
     * What both programs need before their main, as the start script gives it: fiskal.jks,
     * javax.comm.properties, the stand-ins on free ports and the global settings pointing at them.
     */
    static void standIns() throws Exception {
        Process p = new ProcessBuilder("bash", new File(TestDb.projectRoot(), "scripts/fiskal-keystore.sh").getPath(), ".")
                .inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("fiskal-keystore.sh failed");
        }
        // Written by the program itself on a first start, which then restarts; here it is there.
        File comm = new File(System.getProperty("java.home"), "lib/javax.comm.properties");
        if (!comm.exists() && comm.getParentFile().canWrite()) {
            Files.write(comm.toPath(), "Driver=com.sun.comm.Win32Driver\n".getBytes(StandardCharsets.US_ASCII));
        }

        fiscal = FiscalServer.start(0, "fiskal.jks", "KEYSTORE_PASSWORD".toCharArray());
        vendor = new VendorServer(0);
        vendor.start();
        eracun = new ERacunServer(0, "test-key");
        eracun.start();
        String vendorUrl = "http://127.0.0.1:" + vendor.getPort();
        UgoConfig.writeGlobal("fiskal.url", "https://127.0.0.1:" + fiscal.port() + "/FiskalizacijaService");
        UgoConfig.writeGlobal("licence.synchro.url.1", vendorUrl);
        UgoConfig.writeGlobal("update.url", vendorUrl + "/updates/");
        UgoConfig.writeGlobal("update.versions_url", vendorUrl + "/updates/action.php?action=versions");
        UgoConfig.writeGlobal("webreports.url", vendorUrl + "/webreports/");
        UgoConfig.writeGlobal("webreports.izvjestaji.url", vendorUrl + "/izvjestaji/");
        UgoConfig.writeGlobal("general.eracun.api_url", "http://127.0.0.1:" + eracun.getPort());
        UgoConfig.writeGlobal("general.eracun.api_key", "test-key");
    }

    /**
     * Start, then the licence message (the vendor stand-in refuses), then the Login window.
     */
    static JFrame startToLogin(String... settingsSql) throws Exception {
        start(settingsSql);
        closeOption(waitWindow(JDialog.class, w -> "POŠTOVANI".equals(((JDialog) w).getTitle())));
        return waitWindow(JFrame.class, w -> ((JFrame) w).getTitle().startsWith("Login - "));
    }

    /**
     * Types the PIN on the login keypad, presses OK, and returns the main window's frame.
     */
    static JFrame login(JFrame loginFrame, String pin) throws Exception {
        for (char digit : pin.toCharArray()) {
            click(find(loginFrame, AbstractButton.class, String.valueOf(digit)));
        }
        click(find(loginFrame, AbstractButton.class, "ok"));
        return waitWindow(JFrame.class, w -> find((JFrame) w, Component.class, "mainPanel") != null);
    }

    /** Presses the button on the event thread without waiting, as a modal dialog may open. */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        return GuiTest.onEdt(call);
    }

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** A showing window of the type that the test accepts. */
    @SuppressWarnings("unchecked")
    static <T extends Window> T waitWindow(Class<T> type, Predicate<Window> accept) throws InterruptedException {
        AtomicReference<T> found = new AtomicReference<T>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && accept.test(w)) {
                    found.set((T) w);
                    return true;
                }
            }
            return false;
        }, "a window " + type.getSimpleName());
        return found.get();
    }

    static <T extends Window> T waitWindow(Class<T> type) throws InterruptedException {
        return waitWindow(type, w -> true);
    }

    /** Answers a message dialog with OK (or Yes). */
    static void closeOption(JDialog dialog) throws Exception {
        answer(dialog, JOptionPane.OK_OPTION);
    }

    /** Answers a JOptionPane dialog as its button with this option value would. */
    static void answer(JDialog dialog, int option) throws Exception {
        JOptionPane pane = find(dialog, JOptionPane.class, null);
        onEdt(() -> {
            pane.setValue(option);
            return null;
        });
    }

    /** A showing JOptionPane dialog whose message (or a label in it) holds the text. */
    static JDialog waitMessage(String text) throws InterruptedException {
        return waitWindow(JDialog.class, w -> {
            JOptionPane pane = find((JDialog) w, JOptionPane.class, null);
            return pane != null && (String.valueOf(pane.getMessage()).contains(text) || label(pane, text));
        });
    }

    private static boolean label(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof javax.swing.JLabel && String.valueOf(((javax.swing.JLabel) child).getText()).contains(text)) {
                return true;
            }
            if (child instanceof Container && label((Container) child, text)) {
                return true;
            }
        }
        return false;
    }

    /** The first button whose text holds the text (HTML texts included). */
    static AbstractButton buttonWith(Container parent, String text) {
        for (Component c : parent.getComponents()) {
            if (c instanceof AbstractButton && c.isVisible() && String.valueOf(((AbstractButton) c).getText()).contains(text)) {
                return (AbstractButton) c;
            }
            if (c instanceof Container) {
                AbstractButton found = buttonWith((Container) c, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first component of the type whose name or text is nameOrText (any, when null). */
    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container parent, Class<T> type, String nameOrText) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c) && (nameOrText == null || nameOrText.equals(c.getName())
                    || (c instanceof AbstractButton && nameOrText.equals(((AbstractButton) c).getText())))) {
                return (T) c;
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, nameOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        if (parent instanceof JMenu) {
            return find(((JMenu) parent).getPopupMenu(), type, nameOrText);
        }
        return null;
    }

    static String read(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
