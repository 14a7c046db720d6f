package rs.nom.dev.ugo.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.UgoConfig;

/**
 * Starts the retail program in the test's JVM as README's command does: a fresh retail database,
 * the local config (receipt printer VIRTUAL, free ports), fiskal.jks, C:/temp, the stand-ins on
 * free ports with the settings pointing at them, then Maloprodaja.main, the licence message and
 * LoginMP. Also the GUI moves the tests make: find a window or a component, press a button or a
 * key of the register without waiting for a modal dialog.
 */
final class RetailSession {

    static File receiptFile = new File("printer_output.txt");

    private RetailSession() {
    }

    /**
     * Up to the retail main window, logged in with the seed operator's PIN. settingsSql runs on
     * the fresh database before the program reads it.
     */
    static JFrame startAndLogin(String... settingsSql) throws Exception {
        TestDb.openRetail();
        String printPort = String.valueOf(TestDb.freePort());
        UgoConfig.write("print_server.pos_device", "VIRTUAL");
        UgoConfig.write("print_server.pos_tcpport", printPort);
        UgoConfig.write("print_client.pos_host", "127.0.0.1");
        UgoConfig.write("print_client.pos_tcpport", printPort);
        UgoConfig.write("kasa.glavna", "yes");
        UgoConfig.write("time_server.address", "127.0.0.1");
        UgoConfig.write("time_server.port", String.valueOf(TestDb.freePort()));
        // The backup stick: the reports want the fiscal log's copy there, not on C:.
        UgoConfig.write("db.backuppath", "backup/");
        new File("backup").mkdirs();
        // This computer's receipts carry the QR code the ESC/POS way, as DBUpdater's step 365
        // marks every computer of an older database; a new one starts past that step.
        UgoConfig.write("kr", "1");
        // Backups and the new year's copy run db.mysqlpath's mysql and mysqldump, which name no
        // server: here they reach the test's, as the start script's client option file does.
        File clients = new File("mysql-clients");
        clients.mkdirs();
        for (String client : new String[]{"mysql", "mysqldump"}) {
            File wrapper = new File(clients, client);
            Files.write(wrapper.toPath(), ("#!/bin/sh\nexec " + client + " -h127.0.0.1 -P" + System.getenv().getOrDefault("UGO_DB_PORT", "3306") + " \"$@\"\n")
                    .getBytes(StandardCharsets.US_ASCII));
            wrapper.setExecutable(true);
        }
        UgoConfig.write("db.mysqlpath", clients.getAbsolutePath() + "/");
        new File("C:/temp").mkdirs();
        receiptFile.delete();

        DesktopSession.standIns();
        for (String sql : settingsSql) {
            Base.exec(sql);
        }

        Maloprodaja.main(new String[0]);
        // The vendor stand-in refuses the licence.
        closeOption(waitWindow(JDialog.class, w -> "POŠTOVANI".equals(((JDialog) w).getTitle())));
        return login(null);
    }

    /** Types the seed operator's PIN on LoginMP's pad and waits for a new register window. */
    static JFrame login(JFrame previous) throws Exception {
        JFrame login = waitWindow(JFrame.class, w -> find((JFrame) w, AbstractButton.class, "ok") != null);
        for (char digit : "1234".toCharArray()) {
            click(find(login, AbstractButton.class, String.valueOf(digit)));
        }
        click(find(login, AbstractButton.class, "ok"));
        return waitWindow(JFrame.class, w -> w != previous && find((JFrame) w, JTextField.class, "barcode") != null);
    }

    /** Types the text into the barcode field and presses the key, as a scanner or the cashier does. */
    static void key(JFrame main, String barcodeText, int keyCode) throws Exception {
        JTextField barcode = find(main, JTextField.class, "barcode");
        onEdt(() -> {
            barcode.requestFocus();
            return null;
        });
        waitFor(barcode::hasFocus, "focus in the barcode field");
        SwingUtilities.invokeLater(() -> {
            barcode.setText(barcodeText);
            barcode.dispatchEvent(new KeyEvent(barcode, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode,
                    KeyEvent.CHAR_UNDEFINED));
        });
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
                StringBuilder showing = new StringBuilder();
                for (Window w : Window.getWindows()) {
                    if (w.isShowing()) {
                        showing.append(" [").append(w.getClass().getSimpleName()).append(' ').append(w instanceof JDialog ? ((JDialog) w).getTitle()
                                : w instanceof JFrame ? ((JFrame) w).getTitle() : w.getClass().getName()).append(']');
                    }
                }
                throw new AssertionError("timed out waiting for " + what + "; showing:" + showing);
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

    /** A showing dialog whose title holds the text. */
    static JDialog dialog(String titlePart) throws InterruptedException {
        return waitWindow(JDialog.class, w -> ((JDialog) w).getTitle() != null && ((JDialog) w).getTitle().contains(titlePart));
    }

    /** The first button (or menu item) whose name is the text or whose label holds it. */
    static AbstractButton button(Container parent, String textPart) {
        for (Component c : parent instanceof JMenu ? ((JMenu) parent).getMenuComponents() : parent.getComponents()) {
            if (c instanceof AbstractButton && (textPart.equals(c.getName())
                    || (((AbstractButton) c).getText() != null && ((AbstractButton) c).getText().contains(textPart)))) {
                return (AbstractButton) c;
            }
            if (c instanceof Container) {
                AbstractButton found = button((Container) c, textPart);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A showing message or input dialog. */
    static JDialog option() throws InterruptedException {
        return waitWindow(JDialog.class, w -> find((JDialog) w, JOptionPane.class, null) != null);
    }

    /** Presses the first button of a message dialog (OK, Yes). */
    static void closeOption(JDialog dialog) throws Exception {
        click(find(find(dialog, JOptionPane.class, null), AbstractButton.class, null));
    }

    /** The first component of the type whose name or text is nameOrText (any, when null). */
    static <T extends Component> T find(Container parent, Class<T> type, String nameOrText) {
        return DesktopSession.find(parent, type, nameOrText);
    }

    static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
