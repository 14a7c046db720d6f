/*
 * Draws one bar per tax group for the summed line prices of the receipts dated within the chosen
 * days. The constructor builds the chart and the date pickers, and each picker change calls
 * refresh. refresh sums per tax group in SQL and then walks all tax groups by id, filling the
 * chart's labels and scores.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.javalite.activejdbc.Base;
import org.jdesktop.swingx.JXDatePicker;

import rs.nom.dev.ugo.models.TaxGroup;
import rs.nom.dev.ugo.util.Language;

/**
 * Dialog plotting the summed sale_items.price of the sold lines of each tax group over a range
 * of days, one bar per tax group.
 */
public class ReportSoldByTaxGroup extends javax.swing.JDialog {

    /**
     * Created once; each refresh only replaces its labels and scores.
     */
    GraphPanel graph = null;
    JButton jButtonClose = new JButton();
    JXDatePicker jXDatePickerFrom = new JXDatePicker();
    JXDatePicker jXDatePickerTo = new JXDatePicker();

    public ReportSoldByTaxGroup(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(Language.get("Graficki prikaz prodaje"));
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // Starts with no bars until the first refresh fills it.
        graph = new GraphPanel(new Double[0]);
        graph.setPreferredSize(new Dimension(800, 550));

        javax.swing.AbstractAction refresh = new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                refresh();
            }
        };
        for (JXDatePicker picker : new JXDatePicker[] { jXDatePickerFrom, jXDatePickerTo }) {
            picker.setFont(new java.awt.Font("Dialog", 0, 18));
            // Both pickers start on today, so the first chart covers the current day only.
            picker.setDate(Calendar.getInstance().getTime());
            picker.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
            picker.addActionListener(refresh);
        }

        jButtonClose.setText(Language.get("Izlaz"));
        jButtonClose.setForeground(Color.WHITE);
        jButtonClose.setBackground(Color.red);
        jButtonClose.setFont(new java.awt.Font("Dialog", 0, 18));
        jButtonClose.addActionListener(new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                dispose();
            }
        });

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        bottom.add(new JLabel(Language.get("Datum OD")));
        bottom.add(jXDatePickerFrom);
        bottom.add(new JLabel(Language.get("Datum DO")));
        bottom.add(jXDatePickerTo);
        bottom.add(jButtonClose);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(graph, BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        setSize(800, 600);
        refresh();
    }

    private void refresh() {
        // With a cleared picker the chart keeps the bars from the previous refresh.
        if (jXDatePickerFrom.getDate() == null || jXDatePickerTo.getDate() == null) {
            return;
        }
        Calendar from = Calendar.getInstance();
        from.setTime(jXDatePickerFrom.getDate());
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);

        Calendar to = Calendar.getInstance();
        to.setTime(jXDatePickerTo.getDate());
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        // BETWEEN includes both ends, so the strings run from 00:00:00 of the first day to
        // 23:59:59 of the last.
        String dfrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(from.getTime());
        String dto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(to.getTime());

        // Only lines on a receipt count, dated by their receipt as in ReportSoldByHours.
        List<Map> result = Base.findAll("SELECT products.tax_group_id AS tax_group_id, SUM(sale_items.price) AS total"
                + " FROM sale_items"
                + " INNER JOIN sales ON sales.id = sale_items.sale_id"
                + " INNER JOIN products ON products.id = sale_items.product_id"
                + " WHERE sales.`date` BETWEEN ? AND ?"
                + " GROUP BY products.tax_group_id", dfrom, dto);
        // Keyed by the id's text, so looking it up with getId().toString() matches whatever
        // numeric type each side returns. Rows with a null group or a null sum are skipped.
        Map<String, Double> totals = new HashMap<String, Double>();
        for (Map r : result) {
            if (r.get("tax_group_id") != null && r.get("total") != null) {
                totals.put(r.get("tax_group_id").toString(), ((BigDecimal) r.get("total")).doubleValue());
            }
        }

        // Ordering by id keeps the bar order stable, and a group with no sales gets 0. For
        // example, with groups 1, 2 and 3 and only 1 and 3 sold, the scores are [sum1, 0.0, sum3].
        List<TaxGroup> taxGroups = TaxGroup.findAll().orderBy("id");
        Double[] sums = new Double[taxGroups.size()];
        String[] names = new String[taxGroups.size()];
        for (int i = 0; i < sums.length; i++) {
            Double total = totals.get(taxGroups.get(i).getId().toString());
            sums[i] = total == null ? 0d : total;
            names[i] = taxGroups.get(i).getString("name");
        }
        // Labels are set before scores, so the names are in place when the new values arrive.
        graph.setLabels(names);
        graph.setScores(sums);
    }
}
