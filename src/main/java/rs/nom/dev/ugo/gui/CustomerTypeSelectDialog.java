/*
 * Blocks on a modal window until the user clicks one of three coloured type buttons or cancels,
 * then hands the choice back through showDialog. Each type button, built by typeButton, stores its
 * own label text in selectedType and disposes the window. The Exit button and the Escape key share
 * one action that clears selectedType and disposes. Because the dialog is modal, setVisible(true)
 * in showDialog returns only after one of these disposals, so the field is read once the choice is
 * final.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import rs.nom.dev.ugo.util.Language;

/**
 * Modal choice of the customer type before a customer is picked or added: "F2 Kupac" (a firm that
 * gets an e-invoice), "F1 B2C" or "INO" (foreign). Closing the window or Escape chooses nothing.
 */
public class CustomerTypeSelectDialog extends JDialog {

    /**
     * Stays null unless a type button fired; closing by the window frame leaves it null as well.
     */
    private String selectedType = null;

    public CustomerTypeSelectDialog(Frame parent) {
        super(parent, true);
        setTitle(Language.get("Odabir tipa kupca"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JLabel jLabelQuestion = new JLabel(Language.get("Odaberi tip kupca:"), JLabel.CENTER);
        jLabelQuestion.setFont(new Font("Arial", Font.BOLD, 24));
        jLabelQuestion.setBorder(BorderFactory.createEmptyBorder(15, 10, 15, 10));

        // One row of three equal cells with 20 px gaps, so the three buttons keep the same width
        // whatever the length of their labels.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 3, 20, 0));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        buttonPanel.setBackground(new Color(245, 244, 231));
        buttonPanel.add(typeButton("F2 Kupac", new Color(0, 102, 204)));
        buttonPanel.add(typeButton("F1 B2C", new Color(92, 151, 70)));
        buttonPanel.add(typeButton("INO", new Color(253, 153, 0)));

        JButton jButtonClose = new JButton(Language.get("Izlaz (Esc)"));
        jButtonClose.setBackground(new Color(255, 72, 0));
        jButtonClose.setFont(new Font("Arial", Font.PLAIN, 18));
        jButtonClose.setForeground(Color.WHITE);
        jButtonClose.setPreferredSize(new Dimension(160, 50));
        AbstractAction close = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Cancel reports no choice through a null result.
                selectedType = null;
                dispose();
            }
        };
        jButtonClose.addActionListener(close);
        // Registered on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape works whichever
        // button holds the focus.
        getRootPane().registerKeyboardAction(close, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        JPanel bottom = new JPanel();
        bottom.setBackground(new Color(245, 244, 231));
        bottom.add(jButtonClose);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().setBackground(new Color(245, 244, 231));
        getContentPane().add(jLabelQuestion, BorderLayout.NORTH);
        getContentPane().add(buttonPanel, BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        setSize(600, 260);
        setLocationRelativeTo(parent);
    }

    /**
     * The button text is also the value returned to callers, so changing a label changes the
     * string callers must compare against.
     */
    private JButton typeButton(final String type, Color color) {
        JButton button = new JButton(type);
        button.setBackground(color);
        button.setForeground(Color.WHITE);
        button.setFont(new Font("Arial", Font.BOLD, 22));
        button.setPreferredSize(new Dimension(160, 90));
        button.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                selectedType = type;
                dispose();
            }
        });
        return button;
    }

    /**
     * The chosen type, as callers compare it ("F2 Kupac", "F1 B2C", "INO"), or null.
     */
    public static String showDialog(Frame parent) {
        CustomerTypeSelectDialog dialog = new CustomerTypeSelectDialog(parent);
        // Blocks here because the constructor makes the dialog modal, and returns once one of the
        // actions has disposed it.
        dialog.setVisible(true);
        return dialog.selectedType;
    }
}
