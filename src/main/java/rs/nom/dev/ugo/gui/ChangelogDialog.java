/*
 * Shows a fixed, read-only list of release notes under a title that carries the program version,
 * with a checkbox and a Close button below. The text is the CHANGELOG constant, shown in a
 * scrolling text area so a longer list still fits the fixed 750×400 window. Only the Close button
 * reads the checkbox: when it is ticked, the button writes "no" through UgoConfig and then
 * disposes. Closing the window by its frame disposes without writing anything.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.util.Language;

/**
 * What is new in the program, shown at start-up while general.show_changelog_on_start is on. The
 * switch "don't show again" turns that setting off when the dialog is closed.
 */
public class ChangelogDialog extends JDialog {

    /**
     * Every entry ends in "\n" except the last, so each release shows on its own line with no
     * trailing blank line. A new release goes in as one more concatenated line.
     */
    private static final String CHANGELOG = "Verzija 424: Slanje računa na mail Kupca, slanje 5 izvještaja na mail vlasnika i knjigovodstva\n"
            + "Verzija 429: Dodana velika/mala slova u narudžbi za kuhinju, mogućnosti promjene boje fonta za normative na prikazu\n"
            + "Verzija 435: KPD Dostava - automatsko postavljanje KPD šifri za dostavu\n"
            + "Verzija 436: Iznos ne podliježe oporezivanju\n"
            + "Verzija 438: KPD šifra za artikle (sirovine)\n"
            + "Verzija 439: F2 Kupac - podrška za tip kupca (F2 Kupac, F1 B2C, INO)\n"
            + "Verzija 440: E-RAČUNI - OIB validacija, E-RAČUNI settings";

    /**
     * Kept as fields rather than locals so the Close listener can read the checkbox state at click
     * time.
     */
    JCheckBox jCheckDontShow = new JCheckBox(Language.get("Ne pokazuj ponovno pri pokretanju"));
    JButton jButtonClose = new JButton(Language.get("Zatvori"));

    public ChangelogDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(Language.get("Novosti u programu"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JLabel titleLabel = new JLabel(Language.get("Novosti u programu") + " - " + UgoConfig.UGO_VER, JLabel.CENTER);
        titleLabel.setFont(new Font("Arial", Font.BOLD, 24));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JTextArea textArea = new JTextArea(CHANGELOG);
        textArea.setEditable(false);
        textArea.setFont(new Font("Arial", Font.PLAIN, 14));
        textArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        jCheckDontShow.setOpaque(false);
        jCheckDontShow.setFont(new Font("Arial", Font.PLAIN, 14));

        jButtonClose.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // An unticked box leaves the stored setting as it was, because nothing here writes
                // "yes".
                if (jCheckDontShow.isSelected()) {
                    UgoConfig.writeGlobal("general.show_changelog_on_start", "no");
                }
                dispose();
            }
        });
        jButtonClose.setBackground(new Color(255, 72, 0));
        jButtonClose.setFont(new Font("Arial", Font.PLAIN, 18));
        jButtonClose.setForeground(Color.WHITE);
        jButtonClose.setPreferredSize(new Dimension(120, 50));

        JPanel bottom = new JPanel();
        bottom.setBackground(new Color(245, 244, 231));
        bottom.add(jCheckDontShow);
        bottom.add(jButtonClose);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().setBackground(new Color(245, 244, 231));
        getContentPane().add(titleLabel, BorderLayout.NORTH);
        // The text area has no line wrapping set, so an over-long entry makes the scroll pane
        // scroll sideways.
        getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        setSize(750, 400);
        setLocationRelativeTo(parent);
    }
}
