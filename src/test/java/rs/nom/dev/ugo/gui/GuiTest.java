package rs.nom.dev.ugo.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.services.DBConnectionPool;

/**
 * Drives the program's modal dialogs from a test (under Xvfb, DISPLAY=:99): a dialog is shown on
 * the event thread without blocking the test, buttons are pressed there, and the JOptionPane
 * messages and forms the code opens are found, filled in and answered as a user would.
 * setVisible(true) of a modal dialog keeps the event thread dispatching, so the test's own calls
 * run while the program waits for the dialog.
 */
public final class GuiTest {

    private static final long TIMEOUT_MS = 10000;

    private GuiTest() {
    }

    /**
     * Fresh test database, open on this thread and on the event thread, where the forms work.
     */
    public static void openDb() throws Exception {
        TestDb.open();
        onEdt(() -> Base.open(DBConnectionPool.INSTANCE.connectionPool));
    }

    public static void closeDb() throws Exception {
        onEdt(TestDb::close);
        TestDb.close();
    }

    public static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    public static void onEdt(Runnable run) throws Exception {
        SwingUtilities.invokeAndWait(run);
    }

    /**
     * Shows the dialog as its caller would (setVisible(true)), returning once it is on screen.
     */
    public static <D extends Window> D show(D dialog) throws Exception {
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        waitFor(dialog::isShowing);
        return dialog;
    }

    /**
     * Presses the button with this text. Returns when the click is handled or has opened a modal
     * window.
     */
    public static void click(Container container, String text) throws Exception {
        AbstractButton button = onEdt(() -> find(container, AbstractButton.class, text));
        if (button == null) {
            throw new AssertionError("no button " + text);
        }
        SwingUtilities.invokeLater(button::doClick);
        onEdt(() -> { });
    }

    /**
     * Presses the key as the keyboard does, through the focus manager and the key dispatchers
     * the forms register. Returns when it is handled or has opened a modal window.
     */
    public static void press(int code) throws Exception {
        SwingUtilities.invokeLater(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
                new KeyEvent(new JLabel(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
        onEdt(() -> { });
    }

    /**
     * The JOptionPane (message, question or option form) the code is showing now.
     */
    public static JOptionPane optionPane() throws Exception {
        AtomicReference<JOptionPane> pane = new AtomicReference<JOptionPane>();
        waitFor(() -> {
            pane.set(onEdt(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        JOptionPane found = find((Container) window, JOptionPane.class, null);
                        if (found != null) {
                            return found;
                        }
                    }
                }
                return null;
            }));
            return pane.get() != null;
        });
        return pane.get();
    }

    /**
     * The message a JOptionPane shows, as text.
     */
    public static String message(JOptionPane pane) {
        return String.valueOf(pane.getMessage());
    }

    /**
     * Answers the JOptionPane: JOptionPane.OK_OPTION, YES_OPTION, CANCEL_OPTION and so on.
     */
    public static void answer(JOptionPane pane, int option) throws Exception {
        SwingUtilities.invokeLater(() -> pane.setValue(option));
        waitFor(() -> !onEdt(pane::isShowing));
        onEdt(() -> { });
    }

    /**
     * A showing window of this class, once it is there.
     */
    public static <W extends Window> W window(Class<W> type) throws Exception {
        AtomicReference<W> found = new AtomicReference<W>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    found.set(type.cast(window));
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /**
     * The components of this class inside the container, in the order they were added.
     */
    public static <T extends Component> List<T> all(Container container, Class<T> type) throws Exception {
        return onEdt(() -> {
            List<T> found = new ArrayList<T>();
            collect(container, type, found);
            return found;
        });
    }

    /**
     * Types the texts into the text fields of the container, the first text into the first field.
     */
    public static void type(Container container, String... texts) throws Exception {
        List<JTextField> fields = all(container, JTextField.class);
        onEdt(() -> {
            for (int i = 0; i < texts.length; i++) {
                if (texts[i] != null) {
                    fields.get(i).setText(texts[i]);
                }
            }
        });
    }

    /**
     * Waits until the condition holds, failing after ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the program's window");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The first component of this class inside the container (depth first) whose text, for a
     * button, is text; null text matches any.
     */
    public static <T extends Component> T find(Container container, Class<T> type, String text) {
        List<T> all = new ArrayList<T>();
        collect(container, type, all);
        for (T component : all) {
            if (text == null || (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText()))) {
                return component;
            }
        }
        return null;
    }

    private static <T extends Component> void collect(Container container, Class<T> type, List<T> found) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                collect((Container) child, type, found);
            }
        }
    }
}
