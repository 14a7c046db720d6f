/*
 * Lists people with the customer each belongs to. People can be added, edited or deleted, or, in
 * picking mode, one can be chosen. reload fills the shared persons, customers and customerNames
 * fields: PersonsModel reads them for its rows and customer column, and formPerson uses them for
 * its combo box. Every save or delete commits and then calls refreshTable so the table reads them
 * again. A table row index is used directly as an index into persons, since both are in name order
 * and no sorter is set on the table.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.Person;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.util.Language;

/**
 * The people of customers, to whom goods are issued on an izdatnica and billed to their customer
 * later. Opened to pick one (birac), OK leaves it in selectedPerson; otherwise people are added,
 * edited and deleted.
 */
public class PersonsTable extends JDialog {

    /**
     * Stays null when the dialog is closed any other way, including with Izlaz or the window's
     * close box.
     */
    public Person selectedPerson = null;

    List<Person> persons;
    List<Customer> customers;
    /**
     * Customer name by customer id, built by reload so the customer column is one map lookup per
     * row; keys are the Long ids from getLongId, which match the Long that getLong returns for
     * customer_id.
     */
    Map<Object, String> customerNames = new HashMap<Object, String>();

    JTable jTablePersons = new JTable();
    JButton jButtonAdd = new JButton(Language.get("Dodaj"));
    JButton jButtonEdit = new JButton(Language.get("Izmjena"));
    JButton jButtonDelete = new JButton(Language.get("Izbriši"));
    JButton jButtonOk = new JButton(Language.get("OK"));
    JButton jButtonClose = new JButton(Language.get("Izlaz"));

    public PersonsTable(Frame parent, boolean modal) {
        // Without the third argument the dialog is not a picker and shows no OK button.
        this(parent, modal, false);
    }

    public PersonsTable(Frame parent, boolean modal, boolean birac) {
        super(parent, modal);
        setTitle(Language.get("Osobe"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Must run before the model is set, since PersonsModel reads persons for its row count.
        reload();
        jTablePersons.setModel(new PersonsModel());
        jTablePersons.setRowHeight(jTablePersons.getRowHeight() + 10);
        jTablePersons.setFillsViewportHeight(true);

        jButtonAdd.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                formPerson(null);
            }
        });

        jButtonEdit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                int selected = jTablePersons.getSelectedRow();
                if (selected >= 0) {
                    // No sorter or filter is set on the table, so the view row is also the index
                    // into persons.
                    formPerson(persons.get(selected));
                }
            }
        });

        jButtonDelete.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                int selected = jTablePersons.getSelectedRow();
                if (selected < 0) {
                    return;
                }
                Person p = persons.get(selected);
                // Issued lines keep the person's id.
                if (SaleItem.count("osoba_id = ?", p.getId()) > 0) {
                    // Example: a person with 3 issued lines gives a count of 3, so this message is
                    // shown and nothing is deleted; with 0 lines the confirmation below follows
                    // instead.
                    JOptionPane.showMessageDialog(null, Language.get("Brisanje nije moguće!"), p.getString("name"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (JOptionPane.showConfirmDialog(null, Language.get("Da li ste sigurni?"), p.getString("name"),
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    p.delete();
                    // Commits the delete on the current connection at once, then refreshTable
                    // reads both lists again so the removed row disappears.
                    Base.commitTransaction();
                    refreshTable();
                }
            }
        });

        jButtonOk.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                int selected = jTablePersons.getSelectedRow();
                if (selected >= 0) {
                    // With no row selected the dialog stays open, so OK without a selection does
                    // nothing.
                    selectedPerson = persons.get(selected);
                    dispose();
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
        FormButtons.style(jButtonOk, new Color(92, 151, 70));
        FormButtons.style(jButtonClose, new Color(255, 72, 0));

        JPanel buttons = new JPanel();
        buttons.setBackground(new Color(245, 244, 231));
        buttons.add(jButtonAdd);
        buttons.add(jButtonEdit);
        buttons.add(jButtonDelete);
        buttons.add(jButtonClose);
        // Only in picking mode is OK added and made the default button, so Enter chooses the
        // selected row.
        if (birac) {
            buttons.add(jButtonOk);
            getRootPane().setDefaultButton(jButtonOk);
        }

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(jTablePersons), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(750, 450);
        setLocationRelativeTo(parent);
    }

    /**
     * Customers are read before persons so customerNames is complete when the table asks for the
     * customer column; both lists are ordered by name.
     */
    private void reload() {
        customers = Customer.findAll().orderBy("name");
        customerNames.clear();
        for (Customer c : customers) {
            customerNames.put(c.getLongId(), c.getString("name"));
        }
        persons = Person.findAll().orderBy("name");
    }

    /**
     * Reads the data again and tells the model that all rows changed, since the row count and
     * order may differ after a save or delete.
     */
    private void refreshTable() {
        reload();
        ((PersonsModel) jTablePersons.getModel()).fireTableDataChanged();
    }

    /**
     * Adds a person (p null) or edits p: a name and the customer the person belongs to. The form
     * is shown again until both are there or Cancel is pressed.
     */
    private void formPerson(Person p) {
        JTextField txtName = new JTextField();
        JComboBox<String> cmbCustomer = new JComboBox<String>();
        // The combo box is filled in the same order as customers, so its selected index later
        // picks the customer by position, and two customers with the same name still map to the
        // right one.
        for (Customer c : customers) {
            cmbCustomer.addItem(c.getString("name"));
            if (p != null && c.getLongId().equals(p.getLong("customer_id"))) {
                // Selects the person's current customer; for a new person Swing's combo model
                // keeps the first added item selected, so the index is -1 only when there are no
                // customers.
                cmbCustomer.setSelectedIndex(cmbCustomer.getItemCount() - 1);
            }
        }
        if (p != null) {
            txtName.setText(p.getString("name"));
        }

        JPanel pp = new JPanel(new GridLayout(0, 2, 20, 20));
        pp.add(new JLabel(Language.get("Ime i prezime")));
        pp.add(txtName);
        pp.add(new JLabel(Language.get("Kupac")));
        pp.add(cmbCustomer);

        // Cancel or closing the option dialog returns something other than OK_OPTION and ends the
        // loop with nothing saved; the same fields are shown again, so entered text survives a
        // failed check.
        while (JOptionPane.showOptionDialog(null, pp, Language.get("Osoba"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, null, null) == JOptionPane.OK_OPTION) {
            if ("".equals(txtName.getText().trim())) {
                JOptionPane.showMessageDialog(null, Language.get("Popunite naziv"), Language.get("Naziv"), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            if (cmbCustomer.getSelectedIndex() < 0) {
                JOptionPane.showMessageDialog(null, Language.get("Kupac nije pronadjen"), Language.get("Kupac"), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            if (p == null) {
                // A new Person is created only once the form passes both checks, so cancelling
                // adds no record.
                p = new Person();
            }
            p.setString("name", txtName.getText().trim());
            p.set("customer_id", customers.get(cmbCustomer.getSelectedIndex()).getId());
            p.saveIt();
            // Commits right after saveIt, and refreshTable reads the lists again so a renamed
            // person moves to its new place in name order.
            Base.commitTransaction();
            refreshTable();
            return;
        }
    }

    class PersonsModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return persons.size();
        }

        @Override
        public int getColumnCount() {
            // Two columns: the person's name, then the customer's name.
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? Language.get("Osoba") : Language.get("Kupac");
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Person p = persons.get(rowIndex);
            if (columnIndex == 0) {
                return p.getString("name");
            }
            // A customer_id with no match in customerNames gives null, which leaves the cell
            // empty.
            return customerNames.get(p.getLong("customer_id"));
        }
    }
}
