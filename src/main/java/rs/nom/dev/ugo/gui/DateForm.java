/*
 * Lets the user pick a date in a JXDatePicker formatted as dd.MM.yyyy. When zaIspis is false, the
 * OK button refuses any day before midnight today with an error and keeps the dialog open. Closing
 * the window while such a day is set resets the picker to now before disposal. Callers read the
 * result through getRetDate after the dialog closes.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXDatePicker;

import rs.nom.dev.ugo.util.Language;

/**
 * Asks for a day: the day whose receipts are printed (zaIspis), or today's date, which cannot be
 * earlier than today. The picker starts at today, and getRetDate gives the day picked; closing the
 * window on an earlier day than today puts today back.
 */
public class DateForm extends JDialog {

    private final JXDatePicker jXDatePicker1 = new JXDatePicker();
    /**
     * When true, past days are accepted, and both before-today checks below are skipped.
     */
    private final boolean zaIspis;

    public DateForm(java.awt.Frame parent, boolean modal, boolean zaIspis) {
        super(parent, modal);
        this.zaIspis = zaIspis;
        setTitle(Language.get(zaIspis ? "Izaberite dan za ispis" : "Izaberite današnji datum"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Runs before DISPOSE_ON_CLOSE disposes the window, so a caller reading getRetDate
                // afterwards gets the current moment rather than the past day.
                if (!zaIspis && getRetDate().before(danas())) {
                    jXDatePicker1.setDate(new Date());
                }
            }
        });

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBackground(new Color(245, 244, 231));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        JLabel label = new JLabel(Language.get("Izaberite dan:"));
        label.setFont(new Font("Arial", Font.PLAIN, 18));
        panel.add(label, BorderLayout.NORTH);
        jXDatePicker1.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
        // Set to the current moment including the hour; since danas() is midnight, this starting
        // value is never before it, so OK accepts it untouched.
        jXDatePicker1.setDate(new Date());
        jXDatePicker1.setFont(new Font("Arial", Font.PLAIN, 18));
        panel.add(jXDatePicker1, BorderLayout.CENTER);

        JButton ok = new JButton(Language.get("OK"));
        ok.setName("ok");
        ok.setBackground(new Color(92, 151, 70));
        ok.setForeground(Color.WHITE);
        ok.setFont(new Font("Arial", Font.PLAIN, 18));
        ok.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Compared against midnight, not against the current time: any time on today's
                // date passes, while yesterday shows the error and the dialog stays open.
                if (!zaIspis && getRetDate().before(danas())) {
                    JOptionPane.showMessageDialog(DateForm.this, Language.get("Datum ne može unatrag!"), Language.get("Error"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.setOpaque(false);
        buttons.add(ok);
        panel.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(panel);
        setSize(360, 200);
        setLocationRelativeTo(null);
    }

    /**
     * Midnight at the start of the current day in the default time zone, built by zeroing the
     * hour, minute, second and millisecond fields of Calendar.getInstance().
     */
    private static Date danas() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * The day picked (today when none was).
     */
    public Date getRetDate() {
        Date d = jXDatePicker1.getDate();
        // A cleared picker gives null from getDate. The fallback is the current moment, which also
        // passes the not-before-today check.
        return d == null ? new Date() : d;
    }
}
