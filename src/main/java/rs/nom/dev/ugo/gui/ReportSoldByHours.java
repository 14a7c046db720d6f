/*
 * Draws total sales for each hour of the day on one picked date as a graph. refresh() sums
 * sales.price for that day grouped by the hour of its date and spreads the result into a 24-slot
 * array indexed by hour, with zero for hours without sales. It then hands the array to the graph
 * through setScores. The constructor builds its own layout around the graph, the date picker and
 * the close button, and reruns refresh whenever the picker's date changes.
 */
package rs.nom.dev.ugo.gui;

import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;

import org.javalite.activejdbc.Base;
import org.jdesktop.swingx.JXDatePicker;

import rs.nom.dev.ugo.util.Language;

public class ReportSoldByHours extends javax.swing.JDialog {

    List<String[]> lista = new ArrayList<String[]>();
    /**
     * The 24-slot array the graph is constructed with, still all null at that point; refresh
     * passes a new array through setScores rather than filling this one.
     */
    Double[] scores = new Double[24];

    /**
     * Created in the constructor before any layout refers to it.
     */
    GraphPanel graph = null;
    JButton jButtonClose = new JButton();
    JXDatePicker jXDatePicker = new JXDatePicker();

    public ReportSoldByHours(java.awt.Frame parent, boolean modal) {
        super(parent, modal);

        initComponents();
        setTitle(Language.get("Prodano po satima"));

        graph = new GraphPanel(scores);
        // Because the preferred size is set explicitly, the gaps in the graph's own layout below
        // do not decide its size.
        graph.setPreferredSize(new Dimension(800, 600));
        jXDatePicker.setFont(new java.awt.Font("Dialog", 0, 18));
        jXDatePicker.setDate(Calendar.getInstance().getTime());
        jXDatePicker.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
        // Picking a new date redraws the graph for that day.
        jXDatePicker.addActionListener(new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                refresh();
            }
        });
        jButtonClose.addActionListener(new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                dispose();
            }
        });

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        jButtonClose.setText(Language.get("Izlaz"));
        jButtonClose.setForeground(java.awt.Color.WHITE);
        jButtonClose.setBackground(java.awt.Color.red);
        jButtonClose.setFont(new java.awt.Font("Dialog", 0, 18));

        javax.swing.GroupLayout jPanelGraphLayout = new javax.swing.GroupLayout(graph);
        graph.setLayout(jPanelGraphLayout);
        jPanelGraphLayout.setHorizontalGroup(
                jPanelGraphLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 396, Short.MAX_VALUE)
        );
        jPanelGraphLayout.setVerticalGroup(
                jPanelGraphLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 256, Short.MAX_VALUE)
        );

        // Replaces the layout made by initComponents: the graph fills the top and stretches, and
        // the picker and close button sit in a row below it, separated by a gap that grows with
        // the width.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jXDatePicker, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 197, Short.MAX_VALUE)
                        .addComponent(jButtonClose)
                        .addContainerGap())
                .addComponent(graph, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(graph, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(jButtonClose)
                                .addComponent(jXDatePicker, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addContainerGap())
        );

        add(graph);
        add(jXDatePicker);
        add(jButtonClose);
        // Calling setSize after the layout fixes the window at 800 by 600 instead of the size pack
        // gave in initComponents.
        setSize(800, 600);
        // First draw, for today's date, which the picker was set to above.
        refresh();
    }

    /**
     * Returns early when the picker is cleared, leaving the previous graph in place.
     */
    private void refresh() {
        if (jXDatePicker.getDate() == null) {
            return;
        }

        // The day runs from 00:00:00 to 23:59:59, and BETWEEN includes both ends.
        Calendar from = Calendar.getInstance();
        from.setTime(jXDatePicker.getDate());
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);

        Calendar to = Calendar.getInstance();
        to.setTime(jXDatePicker.getDate());
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        String dfrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(from.getTime());
        String dto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(to.getTime());

        // HOUR() yields 0 to 23, which is used directly as the array index below; hours with no
        // sales return no row.
        String sql = "SELECT "
                + " HOUR(`date`) as `hour`, "
                + " SUM(price) AS `total` "
                + " FROM sales "
                + " WHERE `date` BETWEEN '" + dfrom + "' AND '" + dto + "' "
                + " GROUP BY HOUR(`date`)";

        List<Map> result = Base.findAll(sql);

        // Every slot starts at zero so that hours absent from the result still have a value for
        // the graph.
        Double[] sums = new Double[24];
        for (int i = 0; i < sums.length; i++) {
            sums[i] = 0d;
        }
				for (Map r : result) {
					// Values pass through toString before parsing, so the numeric type the driver
					// returns for hour and total does not matter. Example: a row with hour 14 and
					// total 350.00 sets sums[14] to 350.0.
					int index = Integer.parseInt(r.get("hour").toString());
					Double value = Double.parseDouble(r.get("total").toString());
					sums[index] = value;
				}
				graph.setScores(sums);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated empty 400 by 300 layout; the constructor installs a new layout and size after
        // this runs.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents
}
