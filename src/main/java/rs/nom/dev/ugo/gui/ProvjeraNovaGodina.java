/*
 * Shows a modal, undecorated confirmation dialog with a large centred message and two wide
 * buttons, and returns which button was pressed as a JOptionPane option code. The method blocks
 * until the dialog is disposed, then returns the value a button listener wrote into a shared
 * one-element array. main runs the dialog on the Swing event thread and prints one line per
 * possible outcome.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ProvjeraNovaGodina {
	public static int showConfirmDialog(Component parentComponent, String message, String title) {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBackground(new Color(245, 244, 231));

        JLabel label = new JLabel(message);
        label.setFont(new Font("Arial", Font.BOLD, 36));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setVerticalAlignment(SwingConstants.CENTER);
        panel.add(label, BorderLayout.CENTER);

        JButton btnDa = new JButton("Da");
        btnDa.setFont(new Font("Arial", Font.BOLD, 36));
        btnDa.setBackground(new Color(92, 151, 70));
        btnDa.setForeground(Color.WHITE);
        btnDa.setFocusPainted(false);
        btnDa.setBorder(BorderFactory.createEmptyBorder());
        btnDa.setPreferredSize(new Dimension(300, 100));

        JButton btnNe = new JButton("Ne");
        btnNe.setFont(new Font("Arial", Font.BOLD, 36));
        btnNe.setBackground(new Color(204, 51, 51));
        btnNe.setForeground(Color.WHITE);
        btnNe.setFocusPainted(false);
        btnNe.setBorder(BorderFactory.createEmptyBorder());
        btnNe.setPreferredSize(new Dimension(300, 100));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayout(1, 2));
        buttonPanel.add(btnDa);
        buttonPanel.add(btnNe);

        panel.add(buttonPanel, BorderLayout.SOUTH);

        // The dialog gets no owner; parentComponent is used only to place it, and with a null
        // parent setLocationRelativeTo centres it on the screen.
        JDialog dialog = new JDialog();
        dialog.setTitle(title);
        dialog.setModal(true);
        // Undecorated means no title bar, so the title set above is not shown as a window caption.
        dialog.setUndecorated(true);
        dialog.getContentPane().add(panel);
        dialog.setSize(600, 400);
        dialog.setLocationRelativeTo(parentComponent);

        // A one-element array lets the lambdas below write the answer; it stays -1 if the dialog
        // goes away without either button.
        final int[] result = {-1};

        btnDa.addActionListener(e -> {
            result[0] = JOptionPane.YES_OPTION;
            dialog.dispose();
        });

        btnNe.addActionListener(e -> {
            result[0] = JOptionPane.NO_OPTION;
            dialog.dispose();
        });

        // Because the dialog is modal, setVisible blocks here until a listener calls dispose, so
        // result[0] already holds the choice when it is returned.
        dialog.setVisible(true);
        return result[0];
    }

	public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            int result = showConfirmDialog(null, "Da li ste sigurni?", "Provjera");
            if (result == JOptionPane.YES_OPTION) {
                System.out.println("Korisnik je odabrao Da.");
            } else if (result == JOptionPane.NO_OPTION) {
                System.out.println("Korisnik je odabrao Ne.");
            } else {
                // Covers the -1 result, when the dialog was closed without pressing either button.
                System.out.println("Dijalog je zatvoren bez odgovora.");
            }
        });
    }

}
