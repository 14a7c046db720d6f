/*
 * Manages operator records in a dialog with a table and four buttons. The table model's users list
 * is indexed by the selected row to pick the record for edit or delete. formOperater validates and
 * saves one record. deleteOperater refuses the logged-in operator and any operator with sales,
 * then asks for confirmation. After either change the model is replaced by a new one, which
 * reloads the list.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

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

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.util.Language;

/**
 * Operators: the list of SearchModelOperaterItems, with adding, editing and deleting. A passkey
 * is digits only and, like the username, belongs to one operator. Nobody deletes himself or an
 * operator who has issued receipts.
 */
public class OperaterForm extends JDialog {

    /**
     * Levels of User: 10 admin, 20 owner, 30 waiter or cashier.
     */
    private static final Integer[] LEVELS = {10, 20, 30};

    JTable jTableOperaters = new JTable();
    JButton jButtonAdd = new JButton(Language.get("Dodaj"));
    JButton jButtonEdit = new JButton(Language.get("Izmjena"));
    JButton jButtonDelete = new JButton(Language.get("Izbriši"));
    JButton jButtonClose = new JButton(Language.get("Izlaz"));

    public OperaterForm(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(Language.get("Operateri"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        jTableOperaters.setModel(new SearchModelOperaterItems());
        jTableOperaters.setRowHeight(jTableOperaters.getRowHeight() + 10);
        jTableOperaters.setFillsViewportHeight(true);

        jButtonAdd.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                formOperater(null);
            }
        });

        jButtonEdit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                int selected = jTableOperaters.getSelectedRow();
                if (selected >= 0) {
                    // Relies on the model's users list being in table row order; no sorter is set,
                    // so the row index maps directly. Nothing happens without a selection.
                    formOperater(((SearchModelOperaterItems) jTableOperaters.getModel()).users.get(selected));
                }
            }
        });

        jButtonDelete.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                int selected = jTableOperaters.getSelectedRow();
                if (selected >= 0) {
                    deleteOperater(((SearchModelOperaterItems) jTableOperaters.getModel()).users.get(selected));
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
        getContentPane().add(new JScrollPane(jTableOperaters), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(700, 450);
        setLocationRelativeTo(parent);
    }

    /**
     * Adds an operator (u null) or edits u. The form is shown again after a refused entry, so
     * nothing typed is lost; Cancel leaves the operators as they were.
     */
    private void formOperater(User u) {
        JTextField txtUsername = new JTextField();
        JTextField txtFullName = new JTextField();
        JTextField txtOib = new JTextField();
        // The combo holds the level numbers themselves; a new operator starts at 30 and an edited
        // one at its stored user_level_id.
        JComboBox<Integer> cmbLevel = new JComboBox<Integer>(LEVELS);
        JTextField txtPasskey = new JTextField();
        cmbLevel.setSelectedItem(30);

        if (u != null) {
            txtUsername.setText(u.getString("username"));
            txtFullName.setText(u.getString("full_name"));
            txtOib.setText(u.getString("oib"));
            cmbLevel.setSelectedItem(u.getInteger("user_level_id"));
            txtPasskey.setText(u.getString("passkey"));
        }

        JPanel pp = new JPanel(new GridLayout(0, 2, 20, 20));
        pp.add(new JLabel(Language.get("Korisnicko ime")));
        pp.add(txtUsername);
        pp.add(new JLabel(Language.get("Ime i prezime")));
        pp.add(txtFullName);
        pp.add(new JLabel(Language.get("Oib")));
        pp.add(txtOib);
        pp.add(new JLabel(Language.get("Nivo")));
        pp.add(cmbLevel);
        pp.add(new JLabel(Language.get("Šifra za kasu")));
        pp.add(txtPasskey);

        String title = Language.get(u == null ? "Dodavanje novog operatera" : "Ažuriranje podataka operatera");
        // The dialog is shown again after each refused entry and reuses the same field objects, so
        // typed text survives; Cancel or closing the dialog returns something other than OK, which
        // leaves the loop without saving.
        while (JOptionPane.showOptionDialog(null, pp, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, null, null) == JOptionPane.OK_OPTION) {
            String username = txtUsername.getText().trim();
            String passkey = txtPasskey.getText().trim();
            // A new operator uses 0 as the id to exclude in the uniqueness checks, while an edited
            // one uses its own id, so keeping its own passkey or username is not a clash.
            Object id = u == null ? 0 : u.getId();

            // One or more digits only, so an empty passkey also fails here. The checks run in
            // order: passkey format, passkey in use, username in use, and each failure reopens the
            // form.
            if (!passkey.matches("[0-9]+")) {
                JOptionPane.showMessageDialog(null, Language.get("Passkey mora da sadrži isključivo cifre [0-9]!"));
                continue;
            }
            User samePasskey = User.findFirst("passkey = ? and id <> ?", passkey, id);
            if (samePasskey != null) {
                JOptionPane.showMessageDialog(null, Language.get("Taj passkey je već unet za operatera") + " "
                        + samePasskey.getString("username") + ". " + Language.get("Molimo promjenite."),
                        Language.get("Passkey se koristi!"), JOptionPane.WARNING_MESSAGE);
                continue;
            }
            if (User.findFirst("username = ? and id <> ?", username, id) != null) {
                JOptionPane.showMessageDialog(null, Language.get("Taj username je već unet za operatera!"));
                continue;
            }

            // The User is created only after every check has passed, so a refused new entry builds
            // no record.
            if (u == null) {
                u = new User();
            }
            u.setString("username", username);
            u.setString("full_name", txtFullName.getText().trim());
            u.setString("oib", txtOib.getText().trim());
            // The selected Integer from LEVELS is stored as the level id.
            u.setInteger("user_level_id", cmbLevel.getSelectedItem());
            u.setString("passkey", passkey);
            u.saveIt();
            Base.commitTransaction();
            // A new model reloads the users, so the list shows the saved record.
            jTableOperaters.setModel(new SearchModelOperaterItems());
            return;
        }
    }

    private void deleteOperater(User u) {
        // The logged-in operator comes from one of two main windows, chosen by UgoConfig.isUgo;
        // when none is logged in, the self check is skipped.
        User current = UgoConfig.isUgo ? UgoDesktopView.getUser() : UgoRetail.getUser();
        // Ids are compared as Long values with equals, not by reference.
        if (current != null && u.getLongId().equals(current.getLongId())) {
            JOptionPane.showMessageDialog(null, Language.get("Brisanje podatka nije moguće, izbrisali biste sebe!!!"));
            return;
        }
        // Any sale whose user_id is this operator blocks the delete, so issued receipts keep their
        // operator.
        if (Sale.count("user_id = ?", u.getId()) > 0) {
            JOptionPane.showMessageDialog(null, Language.get("Brisanje podatka nije moguće, postoje izdani računi"));
            return;
        }
        // The confirmation's title is the username being deleted.
        if (JOptionPane.showConfirmDialog(null, Language.get("Da li ste sigurni?"), u.getString("username"),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            u.delete();
            Base.commitTransaction();
            jTableOperaters.setModel(new SearchModelOperaterItems());
        }
    }
}
