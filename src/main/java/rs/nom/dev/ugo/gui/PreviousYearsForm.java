/*
 * Shows the databases kept from earlier years and opens the chosen one in a new run of the
 * program. The constructor fills the list once from previousYearDatabases. OK passes the selected
 * name to start, which launches a separate java process, and the dialog closes only when that
 * launch succeeds. An error while listing leaves the list short or empty, while a launch error is
 * shown in a message box and keeps the dialog open.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.util.Language;

/**
 * Databases of past years, which the year hand-over keeps as db.name + "_" + year. The chosen one
 * is opened in another run of the program, which a database name on its command line starts in
 * restricted mode.
 */
public class PreviousYearsForm extends JDialog {

    Kasa kasa;
    /**
     * Backs jListYears; it is filled only in the constructor, so the list does not change while
     * the dialog is open.
     */
    DefaultListModel<String> years = new DefaultListModel<String>();
    JList<String> jListYears = new JList<String>(years);
    JButton jButtonOpen = new JButton(Language.get("OK"));
    JButton jButtonClose = new JButton(Language.get("Izlaz"));

    public PreviousYearsForm(Frame parent, boolean modal, Kasa kasa) {
        super(parent, modal);
        this.kasa = kasa;
        setTitle(Language.get("Pregled starih godina"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        for (String db : previousYearDatabases()) {
            years.addElement(db);
        }
        // Single selection, so getSelectedValue names exactly one database to open.
        jListYears.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListYears.setFont(new Font("Arial", Font.PLAIN, 24));

        jButtonOpen.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                String db = jListYears.getSelectedValue();
                // Nothing selected, for example when the list is empty, makes OK do nothing.
                if (db == null) {
                    return;
                }
                try {
                    // dispose follows start, so it is skipped when start throws and the user can
                    // pick again.
                    start(db);
                    dispose();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, ex.getMessage(), Language.get("Greska"), JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        jButtonClose.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                dispose();
            }
        });

        jButtonOpen.setBackground(new Color(92, 151, 70));
        jButtonOpen.setFont(new Font("Arial", Font.PLAIN, 18));
        jButtonOpen.setForeground(Color.WHITE);
        jButtonOpen.setPreferredSize(new Dimension(120, 50));
        jButtonClose.setBackground(new Color(255, 72, 0));
        jButtonClose.setFont(new Font("Arial", Font.PLAIN, 18));
        jButtonClose.setForeground(Color.WHITE);
        jButtonClose.setPreferredSize(new Dimension(120, 50));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBackground(new Color(245, 244, 231));
        buttonPanel.add(jButtonClose);
        buttonPanel.add(jButtonOpen);

        JLabel jLabelTitle = new JLabel(Language.get("GODINA"), JLabel.CENTER);
        jLabelTitle.setFont(new Font("Arial", Font.BOLD, 20));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(jLabelTitle, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(jListYears), BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        setSize(400, 400);
        setLocationRelativeTo(parent);
    }

    /**
     * The databases named db.name + "_" + four digits, newest year first.
     */
    private List<String> previousYearDatabases() {
        List<String> found = new ArrayList<String>();
        // Pattern.quote makes every character of the configured name literal, and matches() needs
        // the whole name to fit; with db.name shop, shop_2023 is kept while shop_23, shop_2023_x
        // and shop itself are not.
        Pattern name = Pattern.compile(Pattern.quote(UgoConfig.read("db.name")) + "_\\d{4}");
        // The catalogs in the current connection's JDBC metadata are the database names on the
        // server; try-with-resources closes the ResultSet.
        try (ResultSet catalogs = Base.connection().getMetaData().getCatalogs()) {
            while (catalogs.next()) {
                if (name.matcher(catalogs.getString(1)).matches()) {
                    found.add(catalogs.getString(1));
                }
            }
        } catch (Exception ex) {
            // A failure only prints a line, so the dialog opens with whatever was found before the
            // error, possibly nothing.
            System.out.println("Unable to list the databases: " + ex.getMessage());
        }
        // All kept names share one prefix followed by a four-digit year, so reverse string order
        // is newest year first: shop_2024 comes before shop_2023.
        Collections.sort(found, Collections.reverseOrder());
        return found;
    }

    /**
     * Starts the restaurant or the retail program from the working folder on the given database.
     */
    private void start(String db) throws Exception {
        // isUgo chooses which jar is started; both commands take the database name as their last
        // argument.
        if (UgoConfig.isUgo) {
            // The jar path is relative, so it is resolved against this process's working
            // directory; inheritIO sends the child's output to this process's console, and the
            // child is not waited for.
            new ProcessBuilder("java", "-jar", "ugo.jar", db).inheritIO().start();
        } else {
            new ProcessBuilder("java", "-cp", "malo.jar", "rs.nom.dev.ugo.gui.Maloprodaja", db).inheritIO().start();
        }
    }
}
