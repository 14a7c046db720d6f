/*
 * Shows a dialog that reports how much of each product was sent to the kitchen over a date range
 * set by two date pickers, and lets the user print it, export it to CSV or zero out that log.
 * refresh() does the main work: it queries sale_items for rows with amount_sent above zero and
 * renders the text preview. It also stores the SQL bounds (dfrom, dto), the plain row lines
 * (pripremaZaReport) and the title block (reportHeader) in fields that the delete and export
 * handlers read later. Changing either picker reruns refresh, and Alt+P prints a separately built
 * report with a fixed layout. Every action except a declined delete ends by clicking the exit
 * button, which unregisters the global key dispatcher and disposes the dialog.
 */
package rs.nom.dev.ugo.gui;

import java.awt.Color;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.util.ExportPreglediNarcenoKuhinjaCSV;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Utils;

public class ReportKitchenOrders extends javax.swing.JDialog {

    /**
     * Held in a field so that the very same instance can be removed from the KeyboardFocusManager
     * on exit, on window closing and around the delete confirmation.
     */
    private KeyEventDispatcher keyDispatcher;
    String text = null;
    /**
     * SQL bounds in yyyy-MM-dd HH:mm:ss form, set by refresh, which the constructor calls once.
     * The delete handler reuses them, so it acts on the range last shown in the preview.
     */
    String dfrom = "";
    String dto = "";
    /**
     * Report lines written by refresh, with the product id joined in front of the name, in the
     * preview's column layout; the export handler passes them to the CSV exporter.
     */
    String pripremaZaReport = "";
    /**
     * Title and period lines built by refresh and passed to the exporter with the lines.
     */
    String reportHeader = "";

    public ReportKitchenOrders(java.awt.Frame owner, boolean modal) {
        super(owner, modal);
        initComponents();
        jButtonPrint.setText(Language.get("Ispis"));
        jButtonExit.setText(Language.get("Izlaz"));

        getContentPane().setBackground(new Color(245, 244, 231));

        setTitle(Language.get("Naruceno u kuhinji")); // NOI18N
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Receives key events application-wide before the focused component does. Escape triggers
        // the exit button and Alt+P prints the alternative report. Only KEY_PRESSED reacts, so the
        // matching release does not fire the action a second time.
        keyDispatcher = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ESCAPE:
                        if (e.getID() == KeyEvent.KEY_PRESSED) {
                            jButtonExit.doClick();
                        }
                        break;
                    case KeyEvent.VK_P:
                        if (e.getID() == KeyEvent.KEY_PRESSED && e.isAltDown()) {
                            printAlternativeReport();
                        }
                        break;

                }
                // Returning false lets the event continue to its normal target, so typing into the
                // date pickers still works.
                return false;
            }
        };
        // The dispatcher stays registered until it is removed; the exit button's handler removes
        // it before dispose(), and closing the window removes it too.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent we) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
            }
        });

        // A monospaced font keeps the fixed-width columns of the preview aligned.
        TxtPreview.setFont(new java.awt.Font("Monospaced", 0, 13)); // NOI18N
        TxtPreview.setEditable(false);
        TxtPreview.setLineWrap(true);

        // Both pickers start on today, so the first refresh covers the current day.
        jXDatePickerFrom.setDate(Calendar.getInstance().getTime());
        jXDatePickerFrom.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
        // The picker's action reruns refresh, which rebuilds the preview and the stored fields for
        // the new range.
        jXDatePickerFrom.addActionListener(new Refresh());

        jXDatePickerTo.setDate(Calendar.getInstance().getTime());
        jXDatePickerTo.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
        jXDatePickerTo.addActionListener(new Refresh());

        jButtonPrint.addActionListener(new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {

                // Sends the preview exactly as displayed, with the same @@C suffix that
                // printAlternativeReport appends, then closes the dialog.
                UgoPrintClient.sendToPrint(TxtPreview.getText() + "@@C\n");
                jButtonExit.doClick();
            }
        });

        jButtonExit.addActionListener(new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {

                // Without this removal the dispatcher would outlive the disposed dialog and keep
                // reacting to Escape and Alt+P.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
                dispose();

            }
        });

        jButtonDeleteKitchenLog.addActionListener(new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {

                // The dispatcher is removed while the confirmation check runs, so Escape or Alt+P
                // pressed during it cannot close or print from this dialog. It is put back only
                // when the check returns false.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
                if (!Utils.checkDeleteKitchenReport()) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
                    return;
                }
                // Zeroing amount_sent drops these rows from every later report, because refresh
                // selects only amount_sent > 0. The bounds come from the last refresh, so the
                // range cleared is the one currently previewed.
                String updateSql = "UPDATE sale_items SET amount_sent = 0 WHERE amount_sent > 0 AND date >= '" + dfrom + "' AND date <= '" + dto + "'";
                Base.openTransaction();
                int affectedRows = Base.exec(updateSql);
                Base.commitTransaction();

                // Zero affected rows, as with a range that is already empty, is logged as a
                // failure, but the dialog closes either way.
                if (affectedRows > 0) {
                    System.out.println("Izbrisani izvjestaj ");
                } else {
                    System.out.println("Izbrisani izvjestaj nije uspio");
                }
                jButtonExit.doClick();
            }
        });
        buttonExport.addActionListener(new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                System.out.println("LOG NARUCENO KUHINJA: " + pripremaZaReport);
                // Instantiate the ExportPreglediNarcenoKuhinjaCSV object
                // Define the header, regex pattern, and file name
                ExportPreglediNarcenoKuhinjaCSV exporter = new ExportPreglediNarcenoKuhinjaCSV();;
                String header = "ID;Opis;Kol;Cijena;Ukupno";
                // Captures a description followed by three numbers that use a comma as the decimal
                // separator. This matches the %6.2f and %8.2f columns only when the default locale
                // writes decimals with a comma.
                String regexPattern = "(.*?)\\s+([0-9]+,[0-9]+)\\s+([0-9]+,[0-9]+)\\s+([0-9]+,[0-9]+)";
                String fileName = "NARUCENO_U_KUHINJI.csv";
                // Refreshing first makes pripremaZaReport and reportHeader match the current
                // pickers before they are exported.
                refresh();
                exporter.exportToCSV(pripremaZaReport, header, regexPattern, fileName, reportHeader);
                jButtonExit.doClick();
            }
        });

        refresh();

    }

    /**
     * Rebuilds the preview for the picked range and updates dfrom, dto, pripremaZaReport and
     * reportHeader. A cleared picker makes it return early, leaving the preview and fields from
     * the previous run.
     */
    private void refresh() {
        if (jXDatePickerFrom.getDate() == null || jXDatePickerTo.getDate() == null) {
            return;
        }
        // The from bound moves to the start of its day and the to bound to the last second of its
        // day, so both days are included in full. With the same day in both pickers, the range
        // runs from 00:00:00 to 23:59:59.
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

        dfrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(from.getTime());
        dto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(to.getTime());

        String sql = "";
        sql += " SELECT ";
        sql += "    products.`id` as pid, ";
        sql += "    products.`name` as pname, ";
        sql += "    SUM(amount_sent) as qty, ";
        // Rows are grouped by product and unit price (stored price divided by amount), so a
        // product sold at two unit prices appears twice, ordered by name and then by higher price
        // first. Example: price 10.00 for amount 4 gives bprice 2.50, and with 3 sent, qty is 3
        // and total is 7.50.
        sql += "    (sale_items.price/sale_items.amount) as bprice, ";
        sql += "    SUM(amount_sent)*(sale_items.price/sale_items.amount) as total ";
        sql += " FROM sale_items ";
        sql += "    LEFT JOIN products ON products.id=sale_items.product_id ";
        sql += " WHERE ";
        sql += "    sale_items.amount_sent>0 ";
        sql += "    AND sale_items.date>='" + dfrom + "' ";
        sql += "    AND sale_items.date<='" + dto + "' ";
        sql += " GROUP BY product_id, bprice ";
        sql += " ORDER BY pname ASC, bprice DESC ";

        List<Map> result = Base.findAll(sql);

        StringBuilder sb = new StringBuilder();

        StringBuilder pripremaZaReportBuilder = new StringBuilder();
        StringBuilder reportHeaderBuilder = new StringBuilder();
        sb.append(Language.get("Naruceno u kuhinji"));
        sb.append("\n\n");
        sb.append(Language.get("Za period") + ": ");
        sb.append(new SimpleDateFormat("dd.MM.yyyy").format(from.getTime()));
        sb.append(" - ");
        sb.append(new SimpleDateFormat("dd.MM.yyyy").format(to.getTime()));
        sb.append("\n\n");

        reportHeaderBuilder.append(Language.get("Naruceno u kuhinji"));
        reportHeaderBuilder.append("\n\n");
        reportHeaderBuilder.append(Language.get("Za period") + ": ");
        reportHeaderBuilder.append(new SimpleDateFormat("dd.MM.yyyy").format(from.getTime()));
        reportHeaderBuilder.append(" - ");
        reportHeaderBuilder.append(new SimpleDateFormat("dd.MM.yyyy").format(to.getTime()));
        reportHeaderBuilder.append("\n\n");
        reportHeader = reportHeaderBuilder.toString(); // Store the reportHeader
        String header = "";
        String footer = "";
        // Only HR and CZ set a header and footer. For any other region both stay empty, so the
        // preview has no column header and formatting the empty footer adds nothing.
        switch (UgoConfig.REGION) {
            case HR:
                header = "Opis                Kol.  Cijena  Ukupno\n";
                footer = "Ukupna potrosnja " + Utils.valuta() + ": %18.2f";
                break;
            case CZ:
                header = "Popis               Počet Cena    Total \n";
                footer = "Total czk: %29.2f";
                break;

        }

        sb.append(header);

        sb.append("========================================\n");

        BigDecimal total = BigDecimal.ZERO;
        for (Map r : result) {

            // record ID plus pName, that is the unique identifier of a record for the report
            String pIdName = r.get("pid").toString() + r.get("pname").toString();
            // The name is cut or padded to 17 characters, followed by a space and widths of 6, 8
            // and 8. That gives 40 characters per line, the width of the separator rule.
            sb.append(String.format("%-17.17s %6.2f%8.2f%8.2f\n", r.get("pname"), r.get("qty"), r.get("bprice"), r.get("total")));
            // pIdName goes into the same 17-character slot, so a long id plus name is truncated
            // just as the name alone is.
            pripremaZaReportBuilder.append(String.format("%-17.17s %6.2f%8.2f%8.2f\n", pIdName, r.get("qty"), r.get("bprice"), r.get("total")));
            // Summed in BigDecimal from the database's total column; the cast expects the driver
            // to return that column as a BigDecimal.
            total = total.add((BigDecimal) r.get("total"));

        }

        sb.append("========================================\n");
        sb.append(String.format(footer, total));
        sb.append("\n");
        // Convert the StringBuilder to a String
        pripremaZaReport = pripremaZaReportBuilder.toString();

        // The preview is replaced only after every line has been built.
        TxtPreview.setText(sb.toString());

    }

    /**
     * Builds and prints a report for the same range without touching the preview or the stored
     * fields; dfrom and dto here are locals that shadow the fields. It always uses the HR column
     * header and footer, whatever the region, and closes the dialog after printing.
     */
    private void printAlternativeReport() {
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

        String dfrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(from.getTime());
        String dto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(to.getTime());

        String sql = "";
        sql += " SELECT ";
        sql += "    products.`name` as pname, ";
        sql += "    SUM(amount_sent) as qty, ";
        sql += "    (sale_items.price/sale_items.amount) as bprice, ";
        sql += "    SUM(amount_sent)*(sale_items.price/sale_items.amount) as total ";
        sql += " FROM sale_items ";
        sql += "    LEFT JOIN products ON products.id=sale_items.product_id ";
        sql += " WHERE ";
        sql += "    sale_items.amount_sent>0 ";
        sql += "    AND sale_items.date>='" + dfrom + "' ";
        sql += "    AND sale_items.date<='" + dto + "' ";
        sql += " GROUP BY product_id, bprice ";
        sql += " ORDER BY pname ASC, bprice DESC ";

        List<Map> result = Base.findAll(sql);

        StringBuilder sb = new StringBuilder();
        sb.append(Language.get("Naruceno u kuhinji"));
        sb.append("\n\n");
        sb.append(Language.get("Za period") + ": ");
        sb.append(new SimpleDateFormat("dd.MM.yyyy").format(from.getTime()));
        sb.append(" - ");
        sb.append(new SimpleDateFormat("dd.MM.yyyy").format(to.getTime()));
        sb.append("\n\n");

        sb.append("Opis                Kol.  Cijena  Ukupno\n");
        sb.append("========================================\n");

        BigDecimal total = BigDecimal.ZERO;
        for (Map r : result) {
            sb.append(String.format("%-17.17s %6.2f%8.2f%8.2f\n", r.get("pname"), r.get("qty"), r.get("bprice"), r.get("total")));
            total = total.add((BigDecimal) r.get("total"));

        }

        sb.append("========================================\n");
        // %3s pads the currency text from Utils.valuta() to at least three characters before the
        // right-aligned total.
        sb.append(String.format("Ukupna potrosnja %3s: %18.2f", Utils.valuta(), total));
        sb.append("\n");

        UgoPrintClient.sendToPrint(sb.toString() + "@@C\n");
        jButtonExit.doClick();
    }

    /**
     * Date-picker action whose only work is calling refresh; each picker gets its own instance.
     */
    class Refresh extends AbstractAction {

        public Refresh() {
            super("Refresh");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            refresh();
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Form-editor setup. The constructor later replaces the button texts with Language.get
        // lookups.
        jScrollPane2 = new javax.swing.JScrollPane();
        TxtPreview = new javax.swing.JTextArea();
        jXDatePickerFrom = new org.jdesktop.swingx.JXDatePicker();
        jXDatePickerTo = new org.jdesktop.swingx.JXDatePicker();
        jButtonPrint = new javax.swing.JButton();
        jButtonExit = new javax.swing.JButton();
        jButtonDeleteKitchenLog = new javax.swing.JButton();
        buttonExport = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        TxtPreview.setColumns(20);
        TxtPreview.setRows(5);
        TxtPreview.setName("TxtPreview"); // NOI18N
        jScrollPane2.setViewportView(TxtPreview);

        jXDatePickerFrom.setName("jXDatePickerFrom"); // NOI18N

        jXDatePickerTo.setName("jXDatePickerTo"); // NOI18N

        jButtonPrint.setBackground(new java.awt.Color(92, 151, 70));
        jButtonPrint.setFont(new java.awt.Font("Dialog", 0, 18)); // NOI18N
        jButtonPrint.setForeground(new java.awt.Color(255, 255, 255));
        jButtonPrint.setText("Ispis"); // NOI18N
        jButtonPrint.setName("jButtonPrint"); // NOI18N

        jButtonExit.setBackground(new java.awt.Color(255, 72, 0));
        jButtonExit.setFont(new java.awt.Font("Dialog", 0, 18)); // NOI18N
        jButtonExit.setForeground(new java.awt.Color(255, 255, 255));
        jButtonExit.setText("Izlaz"); // NOI18N
        jButtonExit.setName("jButtonExit"); // NOI18N

        jButtonDeleteKitchenLog.setText("Brisi");
        jButtonDeleteKitchenLog.setName("jButtonDeleteKitchenLog"); // NOI18N

        buttonExport.setText("Export");
        buttonExport.setName("buttonExport"); // NOI18N
        buttonExport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonExportActionPerformed(evt);
            }
        });

        // Places the preview on the left, 354 px wide and 471 px tall, with the pickers and
        // buttons in a column to its right.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 354, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jXDatePickerFrom, javax.swing.GroupLayout.PREFERRED_SIZE, 139, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jXDatePickerTo, javax.swing.GroupLayout.PREFERRED_SIZE, 139, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(jButtonExit, javax.swing.GroupLayout.PREFERRED_SIZE, 281, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonDeleteKitchenLog, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                        .addComponent(buttonExport, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonPrint, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 281, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jXDatePickerFrom, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jXDatePickerTo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(51, 51, 51)
                        .addComponent(jButtonPrint, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(buttonExport, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(29, 29, 29)
                        .addComponent(jButtonDeleteKitchenLog, javax.swing.GroupLayout.PREFERRED_SIZE, 56, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonExit, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 471, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void buttonExportActionPerformed(java.awt.event.ActionEvent evt) {
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextArea TxtPreview;
    private javax.swing.JButton buttonExport;
    private javax.swing.JButton jButtonDeleteKitchenLog;
    private javax.swing.JButton jButtonExit;
    private javax.swing.JButton jButtonPrint;
    private javax.swing.JScrollPane jScrollPane2;
    /**
     * The pickers bound the report inclusively at both ends; refresh reads them on each run rather
     * than keeping the dates.
     */
    private org.jdesktop.swingx.JXDatePicker jXDatePickerFrom;
    private org.jdesktop.swingx.JXDatePicker jXDatePickerTo;
    // End of variables declaration//GEN-END:variables
}
