/*
 * Shows one editable row per course, ids 1 to 4, read through Slijed.readAll, with a text field
 * for the name and one for the short name. The lists slijedovi, names and shortNames are filled in
 * the same loop and are read by the same index in the Save handler. Save first checks every field
 * and only then writes, saves only the records whose trimmed text differs, commits and closes.
 * Close disposes without writing anything.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.models.Slijed;
import rs.nom.dev.ugo.util.Language;

/**
 * Names of the four courses: the name printed on kitchen tickets and the short name on the course
 * buttons. The buttons are labelled at login, so after a change shouldLogOff tells the caller to
 * log the operator off.
 */
public class SlijedoviDialog extends JDialog {

    /**
     * Starts false and becomes true only when Save writes at least one changed record, so Close,
     * the title-bar close or an unchanged Save leave it false.
     */
    public boolean shouldLogOff = false;

    /**
     * Index-aligned with names and shortNames: element i of each list belongs to the same course,
     * because all three are appended together in the constructor loop.
     */
    private final List<Slijed> slijedovi = new ArrayList<Slijed>();
    private final List<JTextField> names = new ArrayList<JTextField>();
    private final List<JTextField> shortNames = new ArrayList<JTextField>();

    JButton jButtonSave = new JButton(Language.get("Snimi"));
    JButton jButtonClose = new JButton(Language.get("Izlaz"));

    public SlijedoviDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(Language.get("Slijedovi"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Zero rows with three columns lets GridLayout add rows as cells arrive, filling left to
        // right: the header row, then one row per course.
        JPanel mainPanel = new JPanel(new GridLayout(0, 3, 10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        mainPanel.setBackground(new Color(245, 244, 231));
        mainPanel.add(new JLabel(Language.get("Slijed")));
        mainPanel.add(new JLabel(Language.get("Naziv")));
        mainPanel.add(new JLabel(Language.get("Kratki naziv (Touch)")));

        HashMap<Integer, Slijed> all = Slijed.readAll();
        // The loop needs ids 1 through 4 in the map; if one is missing, s is null and getString
        // throws, so the dialog is never built.
        for (int id = 1; id <= 4; id++) {
            Slijed s = all.get(id);
            JTextField name = new JTextField(s.getString("name"));
            JTextField shortName = new JTextField(s.getString("short_name"));
            name.setFont(new Font("Arial", Font.PLAIN, 16));
            shortName.setFont(new Font("Arial", Font.PLAIN, 16));
            slijedovi.add(s);
            names.add(name);
            shortNames.add(shortName);
            mainPanel.add(new JLabel("" + id));
            mainPanel.add(name);
            mainPanel.add(shortName);
        }

        jButtonSave.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // This pass covers every row before any record is written, so a single blank field
                // (spaces count as blank after trim) stops the save with no record changed and the
                // dialog still open.
                for (int i = 0; i < slijedovi.size(); i++) {
                    if ("".equals(names.get(i).getText().trim()) || "".equals(shortNames.get(i).getText().trim())) {
                        JOptionPane.showMessageDialog(null, Language.get("Polje ne sme biti prazno!"), Language.get("Greška"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                for (int i = 0; i < slijedovi.size(); i++) {
                    Slijed s = slijedovi.get(i);
                    String name = names.get(i).getText().trim();
                    String shortName = shortNames.get(i).getText().trim();
                    // Both values are compared after trimming, so text that differs only by
                    // leading or trailing spaces writes nothing and leaves shouldLogOff false.
                    if (!name.equals(s.getString("name")) || !shortName.equals(s.getString("short_name"))) {
                        s.setString("name", name);
                        s.setString("short_name", shortName);
                        s.saveIt();
                        shouldLogOff = true;
                    }
                }
                // Runs even when no record changed, committing whatever the saveIt calls above
                // wrote in one step.
                Base.commitTransaction();
                dispose();
            }
        });

        jButtonClose.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Edits typed into the fields are dropped, since nothing reaches the records
                // before Save.
                dispose();
            }
        });

        jButtonSave.setBackground(new Color(92, 151, 70));
        jButtonSave.setFont(new Font("Arial", Font.PLAIN, 18));
        jButtonSave.setForeground(Color.WHITE);
        jButtonSave.setPreferredSize(new Dimension(120, 50));
        jButtonClose.setBackground(new Color(255, 72, 0));
        jButtonClose.setFont(new Font("Arial", Font.PLAIN, 18));
        jButtonClose.setForeground(Color.WHITE);
        jButtonClose.setPreferredSize(new Dimension(120, 50));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBackground(new Color(245, 244, 231));
        buttonPanel.add(jButtonClose);
        buttonPanel.add(jButtonSave);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        setSize(600, 320);
        setLocationRelativeTo(parent);
    }
}
