/*
 * Asks a modal yes/no question about adding a note and reports the answer as a boolean. The
 * constructor builds the widgets, then sizes and centres the dialog. Each way of closing writes
 * the answer field before calling dispose: the two buttons, Enter, Escape and the window close
 * box. Because the dialog is modal, `setVisible(true)` in `showDialog` blocks until that dispose,
 * so reading `wantsNote()` afterwards sees the final answer.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import rs.nom.dev.ugo.util.Language;

public class GeneralNoteConfirmDialog extends JDialog {

    /**
     * Starts false so that closing the window with its close box, which runs no listener here,
     * counts as a "no".
     */
    private boolean wantsNote = false;

    public GeneralNoteConfirmDialog(Frame parent) {
        // The `true` makes the dialog modal, and `showDialog` relies on that to block until an
        // answer exists.
        super(parent, true);
        initComponents();
        setTitle(Language.get("Napomena za račun"));
        // Disposing rather than hiding is what lets the blocked `setVisible(true)` call in
        // `showDialog` return.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setSize(550, 320);
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        getContentPane().setBackground(new Color(245, 244, 231));

        // Glavni panel
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBackground(new Color(245, 244, 231));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(25, 30, 20, 30));

        // Pitanje - centrirano
        JLabel lblNaslov = new JLabel("<html><div style='text-align: center;'>" +
            "<span style='font-size: 28px; font-weight: bold; color: #0066CC;'>Želite li dodati napomenu?</span>" +
            "</div></html>");
        lblNaslov.setAlignmentX(Component.CENTER_ALIGNMENT);
        mainPanel.add(lblNaslov);

        mainPanel.add(Box.createVerticalStrut(35));

        // Panel sa dugmadima
        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 50, 0));
        buttonPanel.setBackground(new Color(245, 244, 231));
        buttonPanel.setMaximumSize(new Dimension(450, 110));

        // Dugme DA (zeleno)
        JButton btnDa = new JButton("<html><div style='text-align: center; padding: 10px;'>" +
                "<span style='font-size: 22px; font-weight: bold;'>DA</span><br/>" +
                "<span style='font-size: 12px;'>želim napomenu</span></div></html>");
        btnDa.setBackground(new Color(92, 151, 70));
        btnDa.setForeground(Color.WHITE);
        btnDa.setPreferredSize(new Dimension(200, 100));
        btnDa.setFocusPainted(false);
        btnDa.setBorder(BorderFactory.createRaisedBevelBorder());
        btnDa.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // The flag must be set before `dispose()`, because dispose is what releases the caller
        // waiting on the modal dialog.
        btnDa.addActionListener(e -> {
            wantsNote = true;
            dispose();
        });

        // Dugme NE (crveno)
        JButton btnNe = new JButton("<html><div style='text-align: center; padding: 10px;'>" +
                "<span style='font-size: 22px; font-weight: bold;'>NE</span><br/>" +
                "<span style='font-size: 12px;'>ne želim napomenu</span></div></html>");
        btnNe.setBackground(new Color(204, 51, 51));
        btnNe.setForeground(Color.WHITE);
        btnNe.setPreferredSize(new Dimension(200, 100));
        btnNe.setFocusPainted(false);
        btnNe.setBorder(BorderFactory.createRaisedBevelBorder());
        btnNe.setCursor(new Cursor(Cursor.HAND_CURSOR));
        btnNe.addActionListener(e -> {
            wantsNote = false;
            dispose();
        });

        buttonPanel.add(btnDa);
        buttonPanel.add(btnNe);
        mainPanel.add(buttonPanel);

        add(mainPanel, BorderLayout.CENTER);

        // Enter = DA
        getRootPane().registerKeyboardAction(e -> {
            // Enter is bound on the root pane for the whole window, so it answers yes unless the
            // focused component handles Enter itself. That can happen even when the NE button
            // holds focus.
            wantsNote = true;
            dispose();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Escape = NE
        getRootPane().registerKeyboardAction(e -> {
            wantsNote = false;
            dispose();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Meaningful only after the dialog has closed. Before that it still holds its initial false.
     */
    public boolean wantsNote() {
        return wantsNote;
    }

    public static boolean showDialog(Frame parent) {
        GeneralNoteConfirmDialog dialog = new GeneralNoteConfirmDialog(parent);
        // Blocks here until one of the dispose calls runs, because the dialog is modal.
        dialog.setVisible(true);
        return dialog.wantsNote();
    }
}
