/*
 * Edits a table cell through a modal on-screen keyboard instead of typing into the cell.
 * getTableCellEditorComponent loads the cell's text into one shared field and queues
 * otvoriTipkovnicu on the event thread. That method waits on the Tipkovnica dialog, and on Enter
 * copies its text back into the field and calls stopCellEditing, so getCellEditorValue returns it;
 * any other close cancels the edit.
 */
package rs.nom.dev.tsk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.util.Language;

/**
 * Cell editor of the order table on a touch screen: editing a cell (the comment) opens an
 * on-screen keyboard. The register's key dispatcher is taken off while the keyboard is open, as
 * around the keypads. A table whose order is NS is not edited, as its keys are locked too.
 */
public class TSKTableCellEditor extends AbstractCellEditor implements TableCellEditor {

    private final Kasa kasa;
    private final KeyEventDispatcher dispi;
    private final JTextField field = new JTextField();

    public TSKTableCellEditor(Kasa k, KeyEventDispatcher dispi) {
        this.kasa = k;
        this.dispi = dispi;
        field.setFont(new Font("Dialog", Font.PLAIN, 18));
    }

    @Override
    public boolean isCellEditable(EventObject e) {
        // With no register or no selected table every cell is editable; only an order whose is_NS
        // flag is set blocks editing.
        return !(kasa != null && kasa.selectedTable != null && kasa.selectedTable.order.getBoolean("is_NS"));
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        field.setText(value == null ? "" : value.toString());
        // Running the keyboard later lets this method return the field first, so the table
        // installs it. A direct call would block here in the modal dialog and end the edit before
        // the editor is in place.
        SwingUtilities.invokeLater(this::otvoriTipkovnicu);
        return field;
    }

    @Override
    public Object getCellEditorValue() {
        return field.getText();
    }

    private void otvoriTipkovnicu() {
        if (dispi != null) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        }
        Tipkovnica t = new Tipkovnica(field.getText());
        // The dialog is modal, so this call returns only after Esc, Enter or the window's close
        // button disposes it; the dispatcher is put back only then.
        t.setVisible(true);
        if (dispi != null) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
        // potvrdjeno turns true only through Enter, so Esc or closing the window cancels and the
        // cell keeps its old value.
        if (t.potvrdjeno) {
            field.setText(t.text.getText());
            stopCellEditing();
        } else {
            cancelCellEditing();
        }
    }

    /**
     * The on-screen keyboard: letters, digits, space, delete, Enter and Esc.
     */
    static class Tipkovnica extends JDialog {

        /**
         * Each string becomes one row with a button per character; the extra grid row below them
         * holds Esc, space, delete and Enter.
         */
        private static final String[] REDOVI = {"1234567890", "QWERTZUIOPŠĐ", "ASDFGHJKLČĆŽ", "YXCVBNM,.-"};

        final JTextField text;
        boolean potvrdjeno = false;

        Tipkovnica(String pocetni) {
            // The null owner with modal set to true makes setVisible in otvoriTipkovnicu wait
            // until the dialog is disposed.
            super((java.awt.Frame) null, Language.get("Komentar"), true);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            getContentPane().setBackground(new Color(245, 244, 231));
            getContentPane().setLayout(new BorderLayout(5, 5));
            text = new JTextField(pocetni);
            text.setFont(new Font("Dialog", Font.PLAIN, 24));
            text.setPreferredSize(new Dimension(800, 55));
            getContentPane().add(text, BorderLayout.NORTH);

            JPanel tipke = new JPanel(new GridLayout(REDOVI.length + 1, 1, 4, 4));
            tipke.setOpaque(false);
            for (String red : REDOVI) {
                JPanel r = new JPanel(new GridLayout(1, red.length(), 4, 4));
                r.setOpaque(false);
                for (char c : red.toCharArray()) {
                    final String znak = String.valueOf(c);
                    r.add(tipka(znak, new Color(0, 0, 0), () -> text.setText(text.getText() + znak)));
                }
                tipke.add(r);
            }
            JPanel zadnji = new JPanel(new GridLayout(1, 4, 4, 4));
            zadnji.setOpaque(false);
            zadnji.add(tipka("Esc", new Color(255, 72, 0), this::dispose));
            zadnji.add(tipka("Razmak", new Color(0, 0, 0), () -> text.setText(text.getText() + " ")));
            zadnji.add(tipka("<-", new Color(255, 153, 0), () -> {
                String s = text.getText();
                // Delete on an empty text does nothing; without this check substring(0, -1) would
                // throw.
                if (!s.isEmpty()) {
                    text.setText(s.substring(0, s.length() - 1));
                }
            }));
            zadnji.add(tipka("Enter", new Color(62, 117, 167), () -> {
                potvrdjeno = true;
                dispose();
            }));
            tipke.add(zadnji);
            getContentPane().add(tipke, BorderLayout.CENTER);
            setSize(900, 420);
            setLocationRelativeTo(null);
        }

        private JButton tipka(String label, Color background, Runnable action) {
            JButton b = new JButton(label);
            b.setName(label);
            // Keys never take the keyboard focus, so pressing one leaves the focus where it was.
            b.setFocusable(false);
            b.setBackground(background);
            b.setForeground(Color.WHITE);
            b.setFont(new Font("Arial", Font.BOLD, 20));
            b.addActionListener(e -> action.run());
            return b;
        }
    }
}
