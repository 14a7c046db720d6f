package rs.nom.dev.ugo.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.services.DBConnectionPool;

/**
 * What the form tests share: answering the message and confirm dialogs the forms show (they
 * block the caller while open), finding a form's buttons, and a print server that keeps what it is
 * sent.
 */
public final class GuiTest {

    /** Texts of the messages answered so far. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    /** Texts received by the print server. */
    public static final List<String> printed = Collections.synchronizedList(new ArrayList<String>());

    private static volatile int answer = JOptionPane.YES_OPTION;
    private static Thread answering;
    private static ServerSocket printServer;

    private GuiTest() {
    }

    /**
     * From now on every option pane dialog that shows is answered with the given option (YES or
     * OK is 0, NO is 1) and its texts are kept in messages.
     */
    public static synchronized void answerMessages(int option) {
        answer = option;
        if (answering != null) {
            return;
        }
        answering = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(100);
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows()) {
                            JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class) : null;
                            if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                                messages.add(texts(pane));
                                pane.setValue(answer);
                            }
                        }
                    });
                } catch (Exception e) {
                    return;
                }
            }
        });
        answering.setDaemon(true);
        answering.start();
    }

    /**
     * Runs the action on the event thread once a showing window of the class appears.
     */
    public static <W extends Window> void whenShown(Class<W> type, java.util.function.Consumer<W> action) {
        Thread t = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                try {
                    Thread.sleep(100);
                    final boolean[] done = {false};
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows()) {
                            if (type.isInstance(w) && w.isShowing()) {
                                action.accept(type.cast(w));
                                done[0] = true;
                                return;
                            }
                        }
                    });
                    if (done[0]) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Opens this test's database on the event thread too, as the program does at start: the
     * forms' actions run there.
     */
    public static void openOnEventThread() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            if (!Base.hasConnection()) {
                Base.open(DBConnectionPool.INSTANCE.connectionPool);
            }
        });
    }

    /**
     * The first component of the class inside the container, depth first.
     */
    public static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The component with the given name inside the container.
     */
    public static Component named(Container c, String name) {
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName())) {
                return child;
            }
            if (child instanceof Container) {
                Component found = named((Container) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The button whose name or text (without HTML tags) is the one given.
     */
    public static AbstractButton button(Container c, String nameOrText) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && (nameOrText.equals(child.getName())
                    || nameOrText.equals(String.valueOf(((AbstractButton) child).getText()).replaceAll("<[^>]*>", "").trim()))) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton found = button((Container) child, nameOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String texts(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel) {
                sb.append(((JLabel) child).getText()).append(' ');
            }
            if (child instanceof Container) {
                sb.append(texts((Container) child));
            }
        }
        return sb.toString();
    }

    /**
     * The text printed after the first {@code before} ones, once it has arrived (null after 5 s).
     */
    public static String printedAfter(int before) throws InterruptedException {
        for (int i = 0; i < 50 && printed.size() <= before; i++) {
            Thread.sleep(100);
        }
        return printed.size() > before ? printed.get(before) : null;
    }

    /**
     * Points the print client at a server on this machine that keeps every text it receives.
     */
    public static synchronized void capturePrints() throws Exception {
        if (printServer != null) {
            return;
        }
        printServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        UgoPrintClient.SERVER_ADDR = "127.0.0.1";
        UgoPrintClient.SERVER_PORT = printServer.getLocalPort();
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = printServer.accept(); InputStream in = s.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    printed.add(out.toString("IBM852"));
                } catch (Exception e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
