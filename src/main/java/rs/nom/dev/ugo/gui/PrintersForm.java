/*
 * Lists printer records in a table and lets the user add, edit or delete one. The printers list,
 * fetched in id order, is shared by the table model and by the button handlers. The model draws
 * row i from it, and the handlers map the selected row straight to printers.get(row). After each
 * save or delete, reload() refetches the list and fires a data change so rows and indexes stay
 * aligned. Adding and editing both go through formPrinter. Deleting first counts TableGroup and
 * Product rows with that printer_id, then asks for confirmation.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Printer;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.TableGroup;
import rs.nom.dev.ugo.util.Language;

/**
 * Kitchen and bar printers: address and port, how often the bell rings, how many copies of an
 * order (NN) and whether a course header is printed. A printer that a table group or a product
 * sends to is not deleted.
 */
public class PrintersForm extends JDialog {

    /**
     * Row i of the table is printers.get(i). The table sets no row sorter, so the selected view
     * row equals the list index.
     */
    List<Printer> printers;

    JTable jTablePrinters = new JTable();
    JButton jButtonAdd = new JButton(Language.get("Dodaj"));
    JButton jButtonEdit = new JButton(Language.get("Izmjena"));
    JButton jButtonDelete = new JButton(Language.get("Izbriši"));
    JButton jButtonClose = new JButton(Language.get("Izlaz"));

    public PrintersForm(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(Language.get("Printeri"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Ordered by id, so a new printer appears last and an edit keeps its row.
        printers = Printer.findAll().orderBy("id");
        jTablePrinters.setModel(new PrintersModel());
        jTablePrinters.setRowHeight(jTablePrinters.getRowHeight() + 10);
        jTablePrinters.setFillsViewportHeight(true);
        // A 40-pixel header leaves room for the last column's two-line HTML title.
        jTablePrinters.getTableHeader().setPreferredSize(new java.awt.Dimension(0, 40));

        jButtonAdd.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                formPrinter(null);
            }
        });

        jButtonEdit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // getSelectedRow() is -1 with no selection, and Edit then does nothing.
                int selected = jTablePrinters.getSelectedRow();
                if (selected >= 0) {
                    formPrinter(printers.get(selected));
                }
            }
        });

        jButtonDelete.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                int selected = jTablePrinters.getSelectedRow();
                if (selected < 0) {
                    return;
                }
                Printer p = printers.get(selected);
                // Both reference counts are checked before any confirmation. The error dialog is
                // titled with the printer's name.
                if (TableGroup.count("printer_id = ?", p.getId()) > 0 || Product.count("printer_id = ?", p.getId()) > 0) {
                    JOptionPane.showMessageDialog(null, Language.get("Printer se koristi!"), p.getString("name"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (JOptionPane.showConfirmDialog(null, Language.get("Da li ste sigurni?"), p.getString("name"),
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    // Deleted, committed, then reloaded so the removed row disappears and the
                    // remaining indexes match the list again.
                    p.delete();
                    Base.commitTransaction();
                    reload();
                }
            }
        });

        jButtonClose.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                dispose();
            }
        });

        FormButtons.style(jButtonAdd, new Color(92, 151, 70));
        FormButtons.style(jButtonEdit, new Color(253, 153, 0));
        FormButtons.style(jButtonDelete, new Color(204, 51, 51));
        FormButtons.style(jButtonClose, new Color(255, 72, 0));

        JPanel buttons = new JPanel();
        buttons.setBackground(new Color(245, 244, 231));
        buttons.add(jButtonAdd);
        buttons.add(jButtonEdit);
        buttons.add(jButtonDelete);
        buttons.add(jButtonClose);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(jTablePrinters), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(800, 400);
        setLocationRelativeTo(parent);
    }

    /**
     * Replaces the list the model reads, then tells the table that every row may have changed.
     */
    private void reload() {
        printers = Printer.findAll().orderBy("id");
        ((PrintersModel) jTablePrinters.getModel()).fireTableDataChanged();
    }

    /**
     * Adds a printer (p null) or edits p. A name, an address and whole numbers are needed; the
     * form is shown again until they are there or Cancel is pressed.
     */
    private void formPrinter(Printer p) {
        JTextField txtName = new JTextField();
        JTextField txtIp = new JTextField();
        // Defaults for a new printer: the port comes from the config key print_server.pos_tcpport,
        // with no bell rings and one copy.
        JTextField txtPort = new JTextField(UgoConfig.read("print_server.pos_tcpport"));
        JTextField txtBell = new JTextField("0");
        JTextField txtCopies = new JTextField("1");
        JCheckBox chkSlijedHeader = new JCheckBox(Language.get("Ispis zaglavlja"));

        // When editing, the fields start from the record, with the integer columns read as text.
        if (p != null) {
            txtName.setText(p.getString("name"));
            txtIp.setText(p.getString("ip"));
            txtPort.setText(p.getString("port"));
            txtBell.setText(p.getString("num_bell_times"));
            txtCopies.setText(p.getString("num_copies_nn"));
            chkSlijedHeader.setSelected(p.getBoolean("is_print_slijed_header"));
        }

        JPanel pp = new JPanel(new GridLayout(0, 2, 20, 20));
        pp.add(new JLabel(Language.get("Naziv")));
        pp.add(txtName);
        pp.add(new JLabel("IP"));
        pp.add(txtIp);
        pp.add(new JLabel(Language.get("Port")));
        pp.add(txtPort);
        pp.add(new JLabel(Language.get("Zvono puta")));
        pp.add(txtBell);
        pp.add(new JLabel(Language.get("Broj kopija NN")));
        pp.add(txtCopies);
        pp.add(new JLabel(Language.get("Printa zaglavje za slijed")));
        pp.add(chkSlijedHeader);

        // The same panel is shown again on each pass, so typed values survive a failed check.
        // Cancel or closing the window returns anything but OK_OPTION, which ends the loop without
        // saving.
        while (JOptionPane.showOptionDialog(null, pp, Language.get("Printer"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, null, null) == JOptionPane.OK_OPTION) {
            // Name and IP only need to be non-blank after trimming.
            if ("".equals(txtName.getText().trim()) || "".equals(txtIp.getText().trim())) {
                JOptionPane.showMessageDialog(null, Language.get("Popunite naziv"), Language.get("Naziv"), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            int port;
            int bell;
            int copies;
            try {
                // All three must parse as int. "9100" passes, while "9100a" or a blank field shows
                // the error and the form again.
                port = Integer.parseInt(txtPort.getText().trim());
                bell = Integer.parseInt(txtBell.getText().trim());
                copies = Integer.parseInt(txtCopies.getText().trim());
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(null, Language.get("Pogrešan unos"), "", JOptionPane.ERROR_MESSAGE);
                continue;
            }
            // The Printer is created only after all checks pass, so a cancelled add leaves nothing
            // behind.
            if (p == null) {
                p = new Printer();
            }
            p.setString("name", txtName.getText().trim());
            p.setString("ip", txtIp.getText().trim());
            p.setInteger("port", port);
            p.setInteger("num_bell_times", bell);
            p.setInteger("num_copies_nn", copies);
            p.setBoolean("is_print_slijed_header", chkSlijedHeader.isSelected());
            p.saveIt();
            Base.commitTransaction();
            reload();
            // Leaves the loop after the single successful save.
            return;
        }
    }

    /**
     * Reads the dialog's printers field on every call, so reload() needs only to swap the list and
     * fire the change.
     */
    class PrintersModel extends AbstractTableModel {

        /**
         * The last title is HTML so the line break splits it over two header lines.
         */
        private final String[] columnNames = {
            Language.get("Naziv"), "IP", Language.get("Port"), Language.get("Zvono puta"),
            Language.get("Broj kopija NN"), "<html>" + Language.get("Zaglavje<br/>na slijed") + "</html>"
        };

        @Override
        public int getRowCount() {
            return printers.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Declaring column 5 as Boolean makes JTable draw the flag as a checkbox. The other
            // columns are drawn as text.
            return columnIndex == 5 ? Boolean.class : Object.class;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Printer p = printers.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return p.getString("name");
                case 1:
                    return p.getString("ip");
                case 2:
                    return p.getInteger("port");
                case 3:
                    return p.getInteger("num_bell_times");
                case 4:
                    return p.getInteger("num_copies_nn");
                // Column 5 is the only index left, since getColumnCount() returns 6.
                default:
                    return p.getBoolean("is_print_slijed_header");
            }
        }
    }
}
