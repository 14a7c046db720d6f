/*
 * Collects a free-text note in a modal dialog and returns it trimmed, or null when there is no
 * usable note. While the dialog is open, a key event dispatcher added to the global
 * `KeyboardFocusManager` swallows every key event whose focus owner is outside this dialog. The
 * dispatcher is added when the window opens and removed when it closes or is closing. `showDialog`
 * blocks on the modal `setVisible(true)` and then reads `generalNote`, which only the save button
 * fills. Cancel, Escape and a blank save all leave it null.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import rs.nom.dev.ugo.util.Language;

public class GeneralNoteInputDialog extends JDialog {

    /**
     * Stays null unless save is pressed with non-blank text, so callers can treat null as "no
     * note".
     */
    private String generalNote = null;
    /**
     * Set to true together with `generalNote`, so it is true exactly when `generalNote` is
     * non-null.
     */
    private boolean confirmed = false;
    private JTextArea textArea;

    // Dispatcher koji blokira tastaturu van dijaloga
    private final KeyEventDispatcher blockingDispatcher = e -> {
        // Reads the current focus owner at the moment each key event is dispatched, so the check
        // follows focus as it moves.
        Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        // `isDescendingFrom` accepts the dialog itself and every nested component, including the
        // text area inside its scroll pane.
        if (focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, this)) {
            return false; // pusti event unutar dijaloga
        }
        // Returning true tells the focus manager the event is fully handled. Keys aimed at any
        // other window are therefore dropped while this dispatcher is registered.
        return true; // blokiraj event
    };

    public GeneralNoteInputDialog(Frame parent) {
        // Modal, so `showDialog` waits for dispose before it reads the note.
        super(parent, true);
        initComponents();
        setTitle(Language.get("Napišite napomenu"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setSize(700, 500);
        setLocationRelativeTo(parent);

        // Dodaj WindowListener za upravljanje fokusom i tastaturom
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Registered on open rather than in the constructor, so a dialog that is built but
                // never shown does not block the keyboard for the rest of the application.
                KeyboardFocusManager.getCurrentKeyboardFocusManager()
                        .addKeyEventDispatcher(blockingDispatcher);
                // Focus is requested only after the window is open, because a component in a
                // window that is not yet showing cannot take focus.
                textArea.requestFocusInWindow();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                // `windowClosed` fires after `dispose()`, the path taken by the buttons and
                // Escape. Without this removal the dispatcher would keep blocking keys in other
                // windows after the dialog is gone.
                KeyboardFocusManager.getCurrentKeyboardFocusManager()
                        .removeKeyEventDispatcher(blockingDispatcher);
            }

            @Override
            public void windowClosing(WindowEvent e) {
                // Covers the close box, where `windowClosing` arrives first. `DISPOSE_ON_CLOSE`
                // then also triggers `windowClosed`, so the removal runs twice on that path.
                KeyboardFocusManager.getCurrentKeyboardFocusManager()
                        .removeKeyEventDispatcher(blockingDispatcher);
            }
        });
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        getContentPane().setBackground(new Color(245, 244, 231));

        // Gornji panel sa naslovom
        JPanel headerPanel = new JPanel();
        headerPanel.setBackground(new Color(245, 244, 231));
        headerPanel.setBorder(BorderFactory.createEmptyBorder(30, 20, 20, 20));

        JLabel lblNaslov = new JLabel("<html><div style='text-align: center;'>" +
            "<span style='font-size: 32px; font-weight: bold; color: #0066CC;'>Napišite napomenu</span>" +
            "</div></html>");
        headerPanel.add(lblNaslov);
        add(headerPanel, BorderLayout.NORTH);

        // Centralni panel sa tekstualnim poljem
        JPanel textPanel = new JPanel(new BorderLayout());
        textPanel.setBackground(new Color(245, 244, 231));
        textPanel.setBorder(BorderFactory.createEmptyBorder(10, 40, 20, 40));

        // Eight rows by fifty columns is only the preferred size. Word wrapping with
        // `setWrapStyleWord` breaks long lines at word boundaries, and the scroll pane handles
        // anything taller.
        textArea = new JTextArea(8, 50);
        textArea.setFont(new Font("Arial", Font.PLAIN, 20));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(0, 102, 204), 2),
            BorderFactory.createEmptyBorder(15, 15, 15, 15)
        ));
        textArea.setBackground(Color.WHITE);

        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setBorder(null);
        textPanel.add(scrollPane, BorderLayout.CENTER);

        add(textPanel, BorderLayout.CENTER);

        // Donji panel sa dugmadima
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 50, 20));
        buttonPanel.setBackground(new Color(245, 244, 231));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 30, 0));

        JButton btnOdustani = new JButton("<html><div style='text-align: center; padding: 8px;'>" +
                "<span style='font-size: 18px; font-weight: bold;'>Odustani</span></div></html>");
        btnOdustani.setBackground(new Color(204, 51, 51));
        btnOdustani.setForeground(Color.WHITE);
        btnOdustani.setPreferredSize(new Dimension(200, 65));
        btnOdustani.setFocusPainted(false);
        btnOdustani.setBorder(BorderFactory.createRaisedBevelBorder());
        btnOdustani.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Clears both fields explicitly so a cancel always yields null, whatever was set before.
        btnOdustani.addActionListener(e -> {
            confirmed = false;
            generalNote = null;
            dispose();
        });

        JButton btnSpremi = new JButton("<html><div style='text-align: center; padding: 8px;'>" +
                "<span style='font-size: 18px; font-weight: bold;'>Spremi napomenu</span></div></html>");
        btnSpremi.setBackground(new Color(92, 151, 70));
        btnSpremi.setForeground(Color.WHITE);
        btnSpremi.setPreferredSize(new Dimension(200, 65));
        btnSpremi.setFocusPainted(false);
        btnSpremi.setBorder(BorderFactory.createRaisedBevelBorder());
        btnSpremi.setCursor(new Cursor(Cursor.HAND_CURSOR));
        btnSpremi.addActionListener(e -> {
            // Trims surrounding whitespace first. "  abc \n" is stored as "abc", while input made
            // only of spaces or newlines becomes empty.
            String text = textArea.getText().trim();
            // Blank text leaves `generalNote` null and `confirmed` false, so the caller sees the
            // same null as for a cancel.
            if (!text.isEmpty()) {
                generalNote = text;
                confirmed = true;
            }
            // Disposes whether or not text was saved, so the save button always closes the dialog.
            dispose();
        });

        buttonPanel.add(btnOdustani);
        buttonPanel.add(btnSpremi);
        add(buttonPanel, BorderLayout.SOUTH);

        // ESC = Odustani
        getRootPane().registerKeyboardAction(e -> {
            confirmed = false;
            generalNote = null;
            dispose();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Returns null until save is pressed with non-blank text.
     */
    public String getGeneralNote() {
        return generalNote;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public static String showDialog(Frame parent) {
        GeneralNoteInputDialog dialog = new GeneralNoteInputDialog(parent);
        dialog.setVisible(true);
        // Read after the modal `setVisible(true)` returns. A null result covers cancel, Escape,
        // the close box and a blank save alike.
        return dialog.getGeneralNote();
    }
}
