/*
 * Builds a fixed-width text report of sales to customers over a date range, for all customers or
 * for one chosen in the combo, and lets it be printed. The constructor wires the checkboxes, combo
 * and date pickers so that their changes call refresh. refresh builds SQL over either retail_items
 * and articles or sale_items and products, depending on the retail flag. It runs the query with
 * Base.findAll and writes 40-column text into TxtPreview. Printing sends that preview text, and
 * exiting removes a global ESC dispatcher and disposes the dialog.
 */
package rs.nom.dev.ugo.gui;

import java.awt.Font;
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

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Utils;

public class ReportCustomerSalesForm extends javax.swing.JDialog {

	/**
	 * Kept in a field so the exit handler can remove the same instance it registered with the
	 * global focus manager.
	 */
	private KeyEventDispatcher dispi;
	Kasa kasa;
	/**
	 * Decides which item and product tables refresh queries.
	 */
	boolean retail = false;
    User user;


    String text = null;
    public ReportCustomerSalesForm(java.awt.Frame parent, boolean modal, Kasa kasa, boolean retail, User user) {
        super(parent, modal);

        // Must run first: it creates every component the following lines configure.
        initComponents();

        // Replaces the fixed labels set in initComponents with text from Language.get.
        jCheckBoxAllCustomers.setText(Language.get("Svi kupci"));

        jButtonPrint.setText(Language.get("Ispis"));
        jButtonExit.setText(Language.get("Izlaz"));

        jCheckBoxLoyalityOnly.setText(Language.get("Samo Loyality"));

        this.retail = retail;
        // Only one of kasa and user is stored; the other stays null, depending on retail.
        if (!retail) {
            this.kasa = kasa;
        } else {
            this.user = user;
        }

        getContentPane().setBackground(new java.awt.Color(245, 244, 231));

        setTitle(Language.get("Promet po kupcima"));

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);


        // ESC closes the dialog
        dispi = new KeyEventDispatcher() {

            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ESCAPE:
                        // Acts only on KEY_PRESSED, so one ESC press clicks exit once and does not
                        // click again on release.
                        if (e.getID() == KeyEvent.KEY_PRESSED) {
                            jButtonExit.doClick();
                        }
                        break;
                }
                // Returning false lets the key event continue to normal dispatch instead of
                // consuming it.
                return false;
            }
        };
        // The dispatcher sees keys no matter which component has focus. It is removed in the exit
        // button handler.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

        TxtPreview.setFont(new Font("Monospaced", Font.PLAIN, 13));
        TxtPreview.setEditable(false);
        TxtPreview.setLineWrap(true);

        // Loaded once per dialog. Items are added in list order, so combo index i is
        // customers.get(i), which refresh relies on.
        customers = Customer.findAll();

        for (Customer c : customers) {
            jComboBoxCustomers.addItem(c.getString("name"));
        }

        // Starts disabled because the all-customers checkbox starts selected.
        jComboBoxCustomers.setEnabled(false);
        jComboBoxCustomers.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // JComboBox also fires "comboBoxEdited"; only selection changes rebuild the
                // report.
                if ("comboBoxChanged".equals(e.getActionCommand())) {
                    refresh();
                }
            }
        });

        // Both pickers start on the current date, so the first report covers one whole day once
        // refresh widens the times.
        jXDatePickerFrom.setDate(java.util.Calendar.getInstance().getTime());
        jXDatePickerFrom.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
        jXDatePickerFrom.addActionListener(new Refresh());

        jXDatePickerTo.setDate(java.util.Calendar.getInstance().getTime());
        jXDatePickerTo.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
        jXDatePickerTo.addActionListener(new Refresh());

        jCheckBoxAllCustomers.setSelected(true);
        jCheckBoxAllCustomers.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The combo is usable only in single-customer mode; toggling rebuilds the report
                // for the new mode.
                jComboBoxCustomers.setEnabled(!jCheckBoxAllCustomers.isSelected());
                refresh();
            }
        });

        jButtonPrint.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {

                // The preview text plus "@@C\n" goes to UgoPrintClient.sendToPrint, then the exit
                // click unregisters the ESC dispatcher and closes the dialog.
                UgoPrintClient.sendToPrint(TxtPreview.getText() + "@@C\n");

                jButtonExit.doClick();
            }
        });

        jButtonExit.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
               KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                dispose();
            }
        });

        jCheckBoxLoyalityOnly.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                refresh();
            }

        });

        // When the global "loyality" setting is false the checkbox is hidden; refresh checks the
        // same setting, so a hidden checkbox never filters.
        if (!UgoConfig.readBoolGlobal("loyality")) {
            jCheckBoxLoyalityOnly.setVisible(false);
        }

        // Fills the preview at once with the default report: today, all customers.
        refresh();

    }

    List<Customer> customers;

    private void refresh() {
        // A cleared picker yields a null date; the preview then keeps its previous text.
        if (jXDatePickerFrom.getDate() == null || jXDatePickerTo.getDate() == null) {
            return;
        }

        boolean all = jCheckBoxAllCustomers.isSelected();

        Calendar from = Calendar.getInstance();

        Calendar to;

        from.setTime(jXDatePickerFrom.getDate());
        // The start moves to 00:00:00 and the end to 23:59:59. For example, picking the same day
        // in both gives that full day.
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);

        to = Calendar.getInstance();
        to.setTime(jXDatePickerTo.getDate());
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);

        // The pattern has no milliseconds, so the SQL bounds are whole seconds.
        String dfrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(from.getTime());
        String dto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(to.getTime());



        // Only the single-customer view reads the chosen customer; with no customers the combo
        // has none chosen (-1), and that view has nothing to show.
        if (!all && jComboBoxCustomers.getSelectedIndex() < 0) {
            return;
        }
        // Safe to index because of the check above and the matching order of combo items and list.
        Customer customer = all ? null : (Customer) customers.get(jComboBoxCustomers.getSelectedIndex());

        String tableName = "";
        String productsTable = "";
        String idName = "";
        // Retail mode reads retail_items joined to articles by article_id; otherwise sale_items
        // joined to products by product_id.
        if (retail) {
            tableName = "retail_items";
            productsTable = "articles";
            idName = "article_id";
        } else {
            tableName = "sale_items";
            productsTable = "products";
            idName = "product_id";
        }


        String sql = "";


        sql = "SELECT ";
        sql += "  " + idName + ", ";
        sql += "  name as product_name, ";
        sql += "  SUM(" + tableName + ".amount) as qty, ";
        // Unit price after discount. For example, base_price 200 and discount_percent 15 give
        // 200*85/100 = 170.
        sql += "  base_price*(100-discount_percent)/100 as sold_at, ";
        sql += "  SUM(" + tableName + ".price) as total ";

        sql += " FROM " + tableName;
        // sales supplies customer and date for filtering; the product table supplies the name.
        sql += "  LEFT JOIN sales ON sales.id=" + tableName + ".sale_id ";
        sql += "  LEFT JOIN " + productsTable + " ON " + productsTable + ".id=" + tableName + "." + idName + " ";
        // The trailing AND lets the optional loyalty clause, which itself ends in AND, sit before
        // the customer clause.
        sql += " WHERE 1=1 AND ";

        if (UgoConfig.readBoolGlobal("loyality") && jCheckBoxLoyalityOnly.isSelected()) {
            sql += " " + tableName + ".is_loyality=1 AND ";
        }

        // All-customers mode keeps any sale that has a customer; single mode matches that
        // customer's id.
        if (all) {
            sql += "  sales.`customer_id` IS NOT NULL ";
        } else {
            sql += "  sales.`customer_id`=" + customer.getInteger("id");
        }

        // Both bounds are inclusive and compared against the 'yyyy-MM-dd HH:mm:ss' strings built
        // above.
        sql += "  AND sales.date>='" + dfrom + "' ";
        sql += "  AND sales.date<='" + dto + "' ";

        // Grouping by price too means one product sold at two discount levels gives two rows.
        sql += " GROUP BY " + idName + ", sold_at ";

        // Drops lines whose amounts cancel out. For example, amounts 3 and -3 sum to 0.
        sql += " HAVING qty<>0";
        sql += " ORDER BY product_name ASC ";

        // Each row Map is keyed by the aliases in the SELECT list, which the formatting loop
        // reads.
        List<Map> result = Base.findAll(sql);

        String header = "";
        String footer = "";


        // Any other region leaves header and footer empty, so the report has no column header and
        // the footer format prints nothing.
        switch (UgoConfig.REGION) {
            case HR:
                header = "Opis                Kol.  Cijena  Ukupno\n";
                // The footer width here depends on the length of Utils.valuta().
                footer = "Ukupna potrosnja " + Utils.valuta() + ": %18.2f";
                break;
            case CZ:
                header = "Popis               Počet Cena    Total \n";
                // "Total czk: " is 11 characters plus a 29-wide number, so 40 columns, matching
                // the separator lines.
                footer = "Total czk: %29.2f";
                break;
        }

        StringBuilder sb = new StringBuilder();
        if (all) {
            sb.append(Language.get("Promet po Kupcima"));
        } else {
            sb.append(Language.get("Promet po Kupcu") + ":\n");
            sb.append(customer.get("name"));
        }
        sb.append("\n\n");
        sb.append(Language.get("Za period") + ": ");
        sb.append(new SimpleDateFormat("dd.MM.yyyy").format(from.getTime()));
        sb.append(" - ");
        sb.append(new SimpleDateFormat("dd.MM.yyyy").format(to.getTime()));
        sb.append("\n\n");
        sb.append(header);
        sb.append("========================================\n");
        java.math.BigDecimal total = java.math.BigDecimal.ZERO;
        for (Map r : result) {
            // Widths 17 + 1 + 6 + 8 + 8 make 40 columns. Longer names are cut, so a 20-character
            // name keeps its first 17.
            sb.append(String.format("%-17.17s %6.2f%8.2f%8.2f\n", r.get("product_name"), r.get("qty"), r.get("sold_at"), r.get("total")));
            // Adds the total column of each row; the sum fills the footer.
            total = total.add((BigDecimal) r.get("total"));
        }
        sb.append("========================================\n");
        sb.append(String.format(footer, total));
        sb.append("\n");

        TxtPreview.setText(sb.toString());
    }

    /**
     * One shared action type for both date pickers, so a date change rebuilds the report.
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
     * Generated layout: the preview scroll area sits on the left at 354 by 471. The right column
     * holds the checkboxes, combo, both pickers, and the print and exit buttons.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc="Generated Code">
        jScrollPane2 = new javax.swing.JScrollPane();
        TxtPreview = new javax.swing.JTextArea();
        jComboBoxCustomers = new javax.swing.JComboBox<>();
        jXDatePickerFrom = new org.jdesktop.swingx.JXDatePicker();
        jXDatePickerTo = new org.jdesktop.swingx.JXDatePicker();
        jButtonExit = new javax.swing.JButton();
        jCheckBoxAllCustomers = new javax.swing.JCheckBox();
        jButtonPrint = new javax.swing.JButton();
        jCheckBoxLoyalityOnly = new javax.swing.JCheckBox();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        TxtPreview.setColumns(20);
        TxtPreview.setRows(5);
        TxtPreview.setName("TxtPreview"); // NOI18N
        jScrollPane2.setViewportView(TxtPreview);

        jComboBoxCustomers.setName("jComboBoxCustomers"); // NOI18N

        jXDatePickerFrom.setName("jXDatePickerFrom"); // NOI18N

        jXDatePickerTo.setName("jXDatePickerTo"); // NOI18N

        jButtonExit.setBackground(new java.awt.Color(255, 72, 0));
        jButtonExit.setFont(new java.awt.Font("Dialog", 0, 18)); // NOI18N
        jButtonExit.setForeground(new java.awt.Color(255, 255, 255));
        jButtonExit.setText("Izlaz");
        jButtonExit.setName("jButtonExit"); // NOI18N

        jCheckBoxAllCustomers.setText("Svi kupci");
        jCheckBoxAllCustomers.setName("jCheckBoxAllCustomers"); // NOI18N

        jButtonPrint.setBackground(new java.awt.Color(92, 151, 70));
        jButtonPrint.setFont(new java.awt.Font("Dialog", 0, 18)); // NOI18N
        jButtonPrint.setForeground(new java.awt.Color(255, 255, 255));
        jButtonPrint.setText("Ispis");
        jButtonPrint.setName("jButtonPrint"); // NOI18N

        jCheckBoxLoyalityOnly.setText("Samo Loyality");
        jCheckBoxLoyalityOnly.setName("jCheckBoxLoyalityOnly"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 354, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jButtonExit, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 281, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jCheckBoxAllCustomers)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 123, Short.MAX_VALUE)
                        .addComponent(jCheckBoxLoyalityOnly))
                    .addComponent(jComboBoxCustomers, 0, 281, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jXDatePickerFrom, javax.swing.GroupLayout.PREFERRED_SIZE, 139, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jXDatePickerTo, javax.swing.GroupLayout.DEFAULT_SIZE, 124, Short.MAX_VALUE))
                    .addComponent(jButtonPrint, javax.swing.GroupLayout.DEFAULT_SIZE, 281, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jCheckBoxAllCustomers)
                            .addComponent(jCheckBoxLoyalityOnly))
                        .addGap(18, 18, 18)
                        .addComponent(jComboBoxCustomers, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jXDatePickerFrom, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jXDatePickerTo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(45, 45, 45)
                        .addComponent(jButtonPrint, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonExit, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(jScrollPane2, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 471, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the dialog to the preferred sizes set in the layout above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextArea TxtPreview;
    private javax.swing.JButton jButtonExit;
    private javax.swing.JButton jButtonPrint;
    private javax.swing.JCheckBox jCheckBoxAllCustomers;
    private javax.swing.JCheckBox jCheckBoxLoyalityOnly;
    private javax.swing.JComboBox jComboBoxCustomers;
    private javax.swing.JScrollPane jScrollPane2;
    private org.jdesktop.swingx.JXDatePicker jXDatePickerFrom;
    private org.jdesktop.swingx.JXDatePicker jXDatePickerTo;
    // End of variables declaration//GEN-END:variables
}
