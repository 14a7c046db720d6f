/*
 * Edits when one of three happy-hour price records applies, or clears them. Picking a name in the
 * combo calls load(), which finds the PriceEdit row with that naziv and fills the day boxes, the
 * HH:mm times and the dd.MM.yyyy dates. When no row exists it fills all day, today, instead.
 * save() checks the fields, creates or updates that row, commits and asks PricesService to refresh
 * its price times. The OFF button deletes rows, commits and refreshes the same way. Both paths
 * then show a message and dispose the dialog.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.models.PriceEdit;
import rs.nom.dev.ugo.services.PricesService;
import rs.nom.dev.ugo.util.Language;

/**
 * Action prices ON/OFF. ON stores when a happy hour runs (days, hours and dates), so PricesService
 * then sells at the product's price_1, price_2 or price_3; OFF removes every happy hour, so the
 * regular prices apply.
 */
public class PriceEditorForm extends JDialog {

    /**
     * PriceEdit names, as PricesService maps them to product price columns.
     */
    private static final String[] HAPPY_HOURS = {"Happy Hour 1", "Happy Hour 2", "Happy Hour 3"};
    /**
     * Day names as PricesService matches them (English "EEE"), Monday first.
     */
    private static final String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    /**
     * Labels for the day boxes, translated through Language. Index i must match DAYS[i], so both
     * arrays keep the same length and Monday-first order.
     */
    private static final String[] DAY_NAMES = {"Ponedjeljak", "Utorak", "Srijeda", "Četvrtak", "Petak", "Subota", "Nedjelja"};
    /**
     * Display form of the stored times: "14:30:00" is shown as "14:30".
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Stored hours, as PricesService compares them.
     */
    private static final DateTimeFormatter STORED_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * The items are HAPPY_HOURS, so getSelectedItem() is the naziv used both to find a PriceEdit
     * row and to create one.
     */
    JComboBox<String> jComboHappyHour = new JComboBox<String>(HAPPY_HOURS);
    /**
     * Only ticks or unticks all seven day boxes at once. It is not stored, and load() always
     * clears it.
     */
    JCheckBox jCheckAllDays = new JCheckBox(Language.get("Selektiraj dane"));
    /**
     * Filled in DAYS order by the constructor. load() and save() pair list index i with DAYS[i].
     */
    List<JCheckBox> dayChecks = new ArrayList<JCheckBox>();
    JTextField jTextTimeFrom = new JTextField();
    JTextField jTextTimeTo = new JTextField();
    JTextField jTextDateFrom = new JTextField();
    JTextField jTextDateTo = new JTextField();
    JButton jButtonOn = new JButton(Language.get("Snimi"));
    JButton jButtonOff = new JButton(Language.get("Poništi"));
    JButton jButtonClose = new JButton(Language.get("Izlaz"));

    /**
     * Shared by load() and save() for both date fields. The constructor makes it non-lenient.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    public PriceEditorForm(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(Language.get("Akcijske cijene ON/OFF"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Without this, a day 32 or a month 13 would roll over into a later date instead of
        // failing to parse.
        dateFormat.setLenient(false);

        // Two columns and any number of rows, so components fill it in label/field pairs. Blank
        // JLabels take the left cell beside each checkbox.
        JPanel mainPanel = new JPanel(new GridLayout(0, 2, 10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        mainPanel.setBackground(new Color(245, 244, 231));

        mainPanel.add(new JLabel(Language.get("Happy hour")));
        mainPanel.add(jComboHappyHour);

        // Empty left cell keeps the select-all box in the right column.
        mainPanel.add(new JLabel());
        mainPanel.add(jCheckAllDays);
        jCheckAllDays.setOpaque(false);
        // One box per DAYS entry, labelled with the DAY_NAMES entry at the same index.
        for (int i = 0; i < DAYS.length; i++) {
            JCheckBox day = new JCheckBox(Language.get(DAY_NAMES[i]));
            day.setOpaque(false);
            dayChecks.add(day);
            mainPanel.add(new JLabel());
            mainPanel.add(day);
        }

        mainPanel.add(new JLabel(Language.get("Vrijeme od - do")));
        JPanel times = new JPanel(new GridLayout(1, 2, 10, 0));
        times.setOpaque(false);
        times.add(jTextTimeFrom);
        times.add(jTextTimeTo);
        mainPanel.add(times);

        mainPanel.add(new JLabel(Language.get("Datum (od - do)")));
        JPanel dates = new JPanel(new GridLayout(1, 2, 10, 0));
        dates.setOpaque(false);
        dates.add(jTextDateFrom);
        dates.add(jTextDateTo);
        mainPanel.add(dates);

        // Copies the select-all state onto all seven boxes. Each box can still be changed alone
        // afterwards.
        jCheckAllDays.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                for (JCheckBox day : dayChecks) {
                    day.setSelected(jCheckAllDays.isSelected());
                }
            }
        });

        // A new selection reloads that happy hour's stored values, so unsaved edits on screen are
        // lost.
        jComboHappyHour.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                load();
            }
        });

        jButtonOn.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                save();
            }
        });

        jButtonOff.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Deletes every PriceEdit row whose naziv is not "Dan", which takes in all three
                // happy-hour rows. The delete is committed before PricesService refreshes its
                // price times.
                PriceEdit.delete("naziv <> ?", "Dan");
                Base.commitTransaction();
                PricesService.INSTANCE.updatePriceTimes();
                JOptionPane.showMessageDialog(null, Language.get("Akcijske cijene deaktivirane! Program radi sa redovitim cijenama."));
                dispose();
            }
        });

        jButtonClose.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                dispose();
            }
        });

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBackground(new Color(245, 244, 231));
        styleButton(jButtonClose, new Color(255, 72, 0));
        styleButton(jButtonOff, new Color(204, 51, 51));
        styleButton(jButtonOn, new Color(92, 151, 70));
        buttonPanel.add(jButtonClose);
        buttonPanel.add(jButtonOff);
        buttonPanel.add(jButtonOn);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Fills the fields for the first happy hour. The combo's listener fires only on a later
        // selection, so without this call the fields would start empty.
        load();
        setSize(600, 600);
        setLocationRelativeTo(parent);
    }

    /**
     * Applies the shared button style, then a fixed 140x50 size so the three buttons line up
     * alike.
     */
    private void styleButton(JButton button, Color color) {
        FormButtons.style(button, color);
        button.setPreferredSize(new Dimension(140, 50));
    }

    /**
     * Null when the selected happy hour has never been saved.
     */
    private PriceEdit selectedPriceEdit() {
        return PriceEdit.findFirst("naziv = ?", jComboHappyHour.getSelectedItem());
    }

    /**
     * Shows the stored times of the chosen happy hour, or all day today when it has none.
     */
    private void load() {
        PriceEdit pe = selectedPriceEdit();
        // Padding with spaces lets each day match only as a whole word. Stored "Mon Wed" becomes "
        // Mon Wed ", which contains " Wed " but not " Tue ".
        String dani = pe == null ? "" : " " + pe.getString("dani") + " ";
        for (int i = 0; i < DAYS.length; i++) {
            dayChecks.get(i).setSelected(dani.contains(" " + DAYS[i] + " "));
        }
        jCheckAllDays.setSelected(false);
        if (pe == null) {
            // Defaults for an unsaved happy hour: 00:00 to 23:59, with today as both start and end
            // date.
            jTextTimeFrom.setText("00:00");
            jTextTimeTo.setText("23:59");
            jTextDateFrom.setText(dateFormat.format(new Date()));
            jTextDateTo.setText(dateFormat.format(new Date()));
        } else {
            // The stored value has seconds, such as "08:00:00". It is parsed and re-formatted
            // without them.
            jTextTimeFrom.setText(LocalTime.parse(pe.getString("od_h")).format(TIME_FORMAT));
            jTextTimeTo.setText(LocalTime.parse(pe.getString("do_h")).format(TIME_FORMAT));
            jTextDateFrom.setText(dateFormat.format(pe.getDate("datum_od")));
            jTextDateTo.setText(dateFormat.format(pe.getDate("datum_do")));
        }
    }

    /**
     * Stores the chosen happy hour. It needs a day, times as HH:mm and dates as dd.MM.yyyy with
     * the end not before the start.
     */
    private void save() {
        // Collected in DAYS order, so the stored text is always Monday-first whatever order the
        // boxes were ticked in.
        List<String> dani = new ArrayList<String>();
        for (int i = 0; i < DAYS.length; i++) {
            if (dayChecks.get(i).isSelected()) {
                dani.add(DAYS[i]);
            }
        }
        LocalTime timeFrom;
        LocalTime timeTo;
        Date dateFrom;
        Date dateTo;
        try {
            // ISO parsing accepts "14:30" or "14:30:15" but rejects "9:30", which has a one-digit
            // hour.
            timeFrom = LocalTime.parse(jTextTimeFrom.getText().trim());
            timeTo = LocalTime.parse(jTextTimeTo.getText().trim());
            dateFrom = dateFormat.parse(jTextDateFrom.getText().trim());
            dateTo = dateFormat.parse(jTextDateTo.getText().trim());
        } catch (DateTimeParseException | ParseException ex) {
            timeFrom = null;
            timeTo = null;
            dateFrom = null;
            dateTo = null;
        }
        // All four values are set or all are null, so dateTo is non-null once dateFrom is. The ||
        // stops before dateTo.before runs on null. Equal dates pass, giving a one-day range. Only
        // the dates are ordered; the times are stored as entered.
        if (dani.isEmpty() || dateFrom == null || dateTo.before(dateFrom)) {
            JOptionPane.showMessageDialog(null, Language.get("Pogrešan unos"), "", JOptionPane.ERROR_MESSAGE);
            return;
        }

        PriceEdit pe = selectedPriceEdit();
        // The first save of a happy hour creates its row under the combo's name.
        if (pe == null) {
            pe = new PriceEdit();
            pe.setString("naziv", jComboHappyHour.getSelectedItem());
        }
        // Space-joined, the form load() matches on. Ticking Mon, Tue and Fri stores "Mon Tue Fri".
        pe.setString("dani", String.join(" ", dani));
        pe.setDate("datum_od", dateFrom);
        pe.setDate("datum_do", dateTo);
        // Stored with seconds: "14:30" becomes "14:30:00".
        pe.setString("od_h", timeFrom.format(STORED_TIME_FORMAT));
        pe.setString("do_h", timeTo.format(STORED_TIME_FORMAT));
        pe.saveIt();
        // Committed before the price times are refreshed, as with the OFF button.
        Base.commitTransaction();
        PricesService.INSTANCE.updatePriceTimes();
        JOptionPane.showMessageDialog(null, Language.get("Akcijske cijene aktivne!"));
        dispose();
    }
}
