package rs.nom.dev.ugo.gui;

import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import org.javalite.activejdbc.Base;
import org.jdesktop.application.FrameView;
import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.ControlNs;
import rs.nom.dev.ugo.models.ControlNsDetails;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.Printer;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductPrilog;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.print.AsciiDocMaker;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.services.Log;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Observer;
import rs.nom.dev.ugo.util.Utils;

public class UgoDesktopView extends FrameView implements Observer {

    Kasa kasa;
    String imeKonobara;
    /**
     * This is the model column that receives the discount percent when loyalty is applied or
     * reverted.
     */
    int discountColumnIndex;

    KeyEventDispatcher dispi;

    /**
     * This is set just before the table-select button is clicked programmatically after sending an
     * order.
     */
    boolean showLoginBeforeTableSelect = false;

    
    /**
     * Prints one order ticket per printer entry of the map and returns the summed totals. The
     * summed totals stay zero when noPrices is true. Entries with an empty line list are skipped,
     * so they print nothing and add nothing to the total.
     */
    public static BigDecimal sendPrintersHelpFunc(final String waiter, final String tableName, final HashMap<Integer, List<String[]>> mapa, boolean bell, final boolean noPrices) {
        final Iterator iter = mapa.entrySet().iterator();
        BigDecimal ukupnoPoslato = new BigDecimal(0);
        while (iter.hasNext()) {
            final Map.Entry pairs = (Map.Entry) iter.next();
            if (((ArrayList) pairs.getValue()).size() == 0) {
                continue;
            }
            final Printer p = (Printer) Printer.findById(pairs.getKey());
            // When prices are printed and printer id 1 is reached, bell is cleared. Because bell
            // is the parameter itself, it stays false for every entry handled after this one.
            if (noPrices == false && p != null && ((Integer) p.getId()).intValue() == 1) {
                bell = false;
            }
            final List<String[]> lista = (List) pairs.getValue();
            String[] text = new String[2];
            text = AsciiDocMaker.makeOrderCook(tableName, lista, waiter, UgoConfig.readBoolGlobal("order.ukupno"), bell, noPrices, p);
            String baseTextTest = text[0].replaceAll("S:[1-4]", "");
            if (!UgoConfig.readBoolGlobal("narudzba.velika_slova")) {
                baseTextTest = baseTextTest.replace("@@H1", "@@N");
            }
            System.out.println("text na NAR: " + baseTextTest + "naruzdba");
            if (!noPrices) {
                // The total text has its commas stripped before parsing, so "1,234.50" becomes
                // 1234.50. The total is added once per printer, whatever the copy count below is.
                ukupnoPoslato = ukupnoPoslato.add(new BigDecimal(text[1].replaceAll(",", "")));
            }
            System.out.println("PRINTER: " + pairs.getKey());
            int numCopies = 1;
            // The copy count follows bell. Without bell the global "general.ns_count" is used, and
            // with bell the printer's own "num_copies_nn" is used. A count of zero prints nothing
            // but still counts toward the returned total.
            if (!bell) {
                numCopies = UgoConfig.readIntGlobal("general.ns_count");
            } else {
                numCopies = p.getInteger("num_copies_nn");
            }
            for (int i = 0; i < numCopies; ++i) {

                // IZLAZ NA PRINTER
                String baseText = text[0].replaceAll("S:[1-4]", "");
                if (!UgoConfig.readBoolGlobal("narudzba.velika_slova")) {
                    baseText = baseText.replace("@@H1", "@@N");
                }
                // A printer id with no matching row falls back to the default print target.
                if (p != null) {
                    UgoPrintClient.print(baseText, p.getString("ip"), p.getInteger("port"));
                } else {
                    UgoPrintClient.sendToPrint(baseText);
                }
            }
        }
        return ukupnoPoslato;
    }

    class ChangeSlijedAction extends AbstractAction {

        private int slijed = 2;

        public ChangeSlijedAction(final int slijed) {
            this.slijed = slijed;
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            kasa.selectedTable.order.setInteger("slijed", this.slijed);
            kasa.selectedTable.order.saveIt();
        }
    }

    class SendToCookAction extends AbstractAction {

        @Override
        public void actionPerformed(final ActionEvent ae) {
            // A login is required only when tables are not shown automatically.
            if (!UgoConfig.readBoolGlobal("table_auto_show")) {
                if (!login()) {
                    return;
                }
            }
            final HashMap<Integer, List<String[]>> mapa = kasa.selectedTable.makeOrderMap(false, null, true);
            if (mapa != null) {
                // Sends with bell on and prices off, so the returned total is always zero and is
                // ignored.
                sendPrintersHelpFunc(UgoDesktopView.this.imeKonobara, kasa.selectedTable.model.getString("name"), mapa, true, true);
            }
            Log.log(Log.ACTION.NN, kasa.selectedTable.toString());
            // With several tables and automatic table display, the next step reopens table
            // selection and asks for a login first. Otherwise the register returns to its default
            // table.
            if (UgoConfig.readBoolGlobal("kasa.vise_stolova") && UgoConfig.readBoolGlobal("table_auto_show")) {
                showLoginBeforeTableSelect = true;
                btnSelTable.doClick();
            } else {
                UgoDesktopView.this.setCurTable(UgoConfig.readInt("kasa.default_sto"));
            }
        }
    }

    class SendPrntrsAllAction extends AbstractAction {

        /**
         * Unlocks an NS order. With order control on, it writes a ControlNs row whose price is the
         * negated table price, so it cancels the row written at lock time. For example, 450.00 at
         * lock plus -450.00 here nets 0. The order is reloaded first so the negated price and
         * items match what is stored.
         */
        private void unlockNS() {
            Log.log(Log.ACTION.NS_STORNO, kasa.selectedTable.toString());
            kasa.selectedTable.reloadOrder();
            if (kasa.selectedTable.order.getBoolean("is_NS") && UgoConfig.readBoolGlobal("general.order_control")) {
                Base.openTransaction();
                final ControlNs ctrlNS = new ControlNs();
                ctrlNS.setTimestamp("created", new Date());
                ctrlNS.set("user_id", kasa.getUser().getId());
                ctrlNS.setInteger("table_id", kasa.selectedTable.model.getInteger("id"));
                ctrlNS.set("price", kasa.selectedTable.getPrice().negate());
                ctrlNS.saveIt();
                Base.commitTransaction();
                // The header row is already committed before this second transaction opens. Each
                // item gets a detail row with negated amount and price, while base price and
                // discount percent keep their sign.
                Base.openTransaction();
                for (final SaleItem si : kasa.selectedTable.order.orders) {
                    final ControlNsDetails cnsd = new ControlNsDetails();
                    cnsd.setTimestamp("created", new Date());
                    cnsd.set("user_id", kasa.getUser().getId());
                    cnsd.setInteger("table_id", kasa.selectedTable.model.getInteger("id"));
                    cnsd.setBigDecimal("amount", si.getBigDecimal("amount").negate());
                    cnsd.setBigDecimal("base_price", si.getBigDecimal("base_price"));
                    cnsd.setBigDecimal("price", si.getBigDecimal("price").negate());
                    cnsd.setBigDecimal("discount_percent", si.getBigDecimal("discount_percent"));
                    cnsd.setInteger("product_id", si.getInteger("product_id"));
                    cnsd.saveIt();
                    si.setInteger("is_NS", "0");
                }
                Base.commitTransaction();
            }
            // The NS flag is cleared even when order control is off.
            kasa.selectedTable.order.setBoolean("is_NS", false);
            kasa.selectedTable.order.saveIt();
            kasa.selectedTable.order.refresh();
            toggleTableState(kasa.selectedTable);
        }

        /**
         * Does nothing, not even a login, for an empty order. On a locked (is_NS) table it only
         * offers to unlock and never prints. Otherwise it locks the table before printing, and
         * with order control on it records the positive price.
         */
        @Override
        public void actionPerformed(final ActionEvent ae) {
            if (kasa.selectedTable.order.orders.isEmpty()) {
                return;
            }
            if (!UgoConfig.readBoolGlobal("table_auto_show")) {
                if (!login()) {
                    return;
                }
            }
            if (kasa.selectedTable.order.getBoolean("is_NS")) {
                final int answer = JOptionPane.showConfirmDialog(null, rs.nom.dev.ugo.util.Language.get("Otključaj stol?"), "", 0);
                // Option type 0 is YES_NO_OPTION, so 0 here is the Yes answer.
                if (answer == 0) {
                    unlockNS();
                }
                return;
            }
            kasa.selectedTable.order.setBoolean("is_NS", true);
            kasa.selectedTable.order.saveIt();
            kasa.selectedTable.order.refresh();
            final HashMap<Integer, List<String[]>> mapa = kasa.selectedTable.makeOrderMap(true, 0, false);
            sendPrintersHelpFunc(UgoDesktopView.this.imeKonobara, kasa.selectedTable.model.getString("name"), mapa, false);
            if (UgoConfig.readBoolGlobal("general.order_control")) {
                Base.openTransaction();
                final ControlNs ctrlNS = new ControlNs();
                ctrlNS.setTimestamp("created", new Date());
                ctrlNS.set("user_id", kasa.getUser().getId());
                ctrlNS.setInteger("table_id", kasa.selectedTable.model.getInteger("id"));
                ctrlNS.set("price", kasa.selectedTable.getPrice());
                ctrlNS.saveIt();
                Base.commitTransaction();
            }
            toggleTableState(kasa.selectedTable);
            Log.log(Log.ACTION.NS, kasa.selectedTable.toString());
            if (UgoConfig.readBoolGlobal("kasa.vise_stolova") && UgoConfig.readBoolGlobal("table_auto_show")) {
                showLoginBeforeTableSelect = true;
                btnSelTable.doClick();
            } else {
                UgoDesktopView.this.setCurTable(UgoConfig.readInt("kasa.default_sto"));
            }
        }
    }

    class Loyality extends AbstractAction {

        public Loyality() {
            super("Loyality");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // The global key dispatcher is taken off while the card dialog is open, so swiped or
            // typed characters reach the password field. Every return path below must add it back.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(UgoDesktopView.this.dispi);
            final int selectedRow = jTableOrders.getSelectedRow();
            if (kasa.selectedTable != null) {
                if (kasa.selectedTable.order.orders.isEmpty()) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(UgoDesktopView.this.dispi);
                    return;
                }
                if (UgoConfig.readBoolGlobal("general.discount") && UgoConfig.readBoolGlobal("loyality")) {
                    String loyalityCode = null;
                    final JPanel panel = new JPanel();
                    final JLabel label = new JLabel(rs.nom.dev.ugo.util.Language.get("Povucite karticu:"));
                    final JPasswordField pass = new JPasswordField();

                    // The field is focused only once the dialog actually shows it. The
                    // requestFocusInWindow call made earlier runs before the field is displayable.
                    class RequestFocusListener implements AncestorListener {

                        private boolean removeListener;

                        public RequestFocusListener() {
                            this(true);
                        }

                        /**
                         * @param removeListener flag indicating the
                         * listener should be removed after the component has
                         * been given focus
                         */
                        public RequestFocusListener(final boolean removeListener) {
                            this.removeListener = removeListener;
                        }

                        @Override
                        public void ancestorAdded(final AncestorEvent e) {
                            final JComponent component = e.getComponent();
                            component.requestFocusInWindow();

                            if (removeListener) {
                                component.removeAncestorListener(this);
                            }
                        }

                        @Override
                        public void ancestorMoved(final AncestorEvent e) {
                        }

                        @Override
                        public void ancestorRemoved(final AncestorEvent e) {
                        }
                    }
                    pass.addAncestorListener(new RequestFocusListener());
                    pass.setPreferredSize(new Dimension(150, 30));

                    panel.add(label);
                    panel.add(pass);
                    pass.requestFocusInWindow();

                    final String[] options = {rs.nom.dev.ugo.util.Language.get("OK"), rs.nom.dev.ugo.util.Language.get("Cancel")};
                    final int option = JOptionPane.showOptionDialog(null, panel, rs.nom.dev.ugo.util.Language.get("Loyality code"),
                            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                            null, options, options[0]);
                    // Cancel or closing the dialog (-1) leaves loyalityCode null, and a blank code
                    // is ignored as well.
                    if (option == 0) // pressing OK button
                    {
                        loyalityCode = new String(pass.getPassword());
                    }
                    if (loyalityCode != null && !"".equals(loyalityCode.trim())) {
                        Customer customer = null;
                        try {
                            // get(0) throws on an empty result. The catch turns that into the
                            // not-found message and leaves customer null.
                            customer = (Customer) Customer.where("loyality_code=?", loyalityCode).get(0);
                        } catch (final Exception ex) {
                            JOptionPane.showMessageDialog(null, rs.nom.dev.ugo.util.Language.get("Kupac nije pronadjen"));
                        }
                        if (customer != null) {
                            if (customer.getInteger("loyality_active") == 0) {
                                JOptionPane.showMessageDialog(null, rs.nom.dev.ugo.util.Language.get("Loyality za ovog kupca nije aktivan"));
                                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(UgoDesktopView.this.dispi);
                                return;
                            }
                            Product tmpProd = null;
                            for (int j = 0; j < kasa.selectedTable.getRowCount(); j++) {
                                tmpProd = (Product) Product.findById(kasa.selectedTable.getSaleItem(j).getInteger("product_id"));
                                if (tmpProd != null) {
                                    // Products with no_discount set to 1 keep their current
                                    // discount and are not flagged as loyalty items.
                                    if (tmpProd.getInteger("no_discount") != 1) {
                                        kasa.selectedTable.setValueAt(customer.getBigDecimal("loyality_discount_percent"), j, discountColumnIndex);
                                        kasa.selectedTable.getSaleItem(j).setInteger("is_loyality", "1").saveIt();
                                    }
                                }
                            }
                            kasa.selectedTable.order.setInteger("is_loyality", 1);
                            kasa.selectedTable.order.setLong("customer_id", customer.getId());
                            kasa.selectedTable.order.saveIt();
                            Base.commitTransaction();

                            // Sums the prices of all loyalty-flagged items across every order of
                            // this customer, including the order saved just above. Rows are
                            // grouped by product and unit price sold at; for example, base 200 at
                            // 10% gives sold_at 180. Groups whose quantities net to zero, such as
                            // sold then cancelled, are dropped.
                            String sqlTotal = "SELECT SUM(total) as tt FROM ("
                                    + "  SELECT  product_id, "
                                    + "     name as product_name, "
                                    + " SUM(sale_items.amount) as qty, "
                                    + " base_price*(100-discount_percent)/100 as sold_at, "
                                    + " SUM(sale_items.price) as total "
                                    + " FROM sale_items "
                                    + " LEFT JOIN orders ON orders.id=sale_items.order_id "
                                    + " LEFT JOIN products ON products.id=sale_items.product_id "
                                    + " WHERE "
                                    + " sale_items.is_loyality=1 "
                                    + " AND orders.`customer_id`=? "
                                    + " GROUP BY product_id, sold_at "
                                    + " HAVING qty<>0 "
                                    + " ) a";
                            final Object customerTotalRes = Base.firstCell(sqlTotal, customer.getId());
                            String customerTotal = "0.00";
                            // No matching rows gives a null cell, which is shown as "0.00".
                            if (customerTotalRes != null) {
                                customerTotal = customerTotalRes.toString();
                            }

                            final String tmpText = "<html><font size=\"24\">" + customer.getString("name")
                                    + "</font><br/>"
                                    + "<font size=\"16\" color=\"#007F00\">"
                                    + rs.nom.dev.ugo.util.Language.get("Popust") + ": "
                                    + customer.getInteger("loyality_discount_percent")
                                    + "%<br/>"
                                    + rs.nom.dev.ugo.util.Language.get("Total") + ": "
                                    + customerTotal + Utils.valuta() + "</font></html>";
                            final int reply = JOptionPane.showOptionDialog(
                                    null, //parent..
                                    tmpText,//window message
                                    rs.nom.dev.ugo.util.Language.get("Kupac?"),//title
                                    JOptionPane.YES_NO_OPTION,//yes or no
                                    JOptionPane.DEFAULT_OPTION,
                                    null,//no icon
                                    new String[]{rs.nom.dev.ugo.util.Language.get("Da"), rs.nom.dev.ugo.util.Language.get("Ne")},
                                    null);
                            // Only an explicit No reverts the discount. Closing the dialog keeps
                            // it. The revert sets the discount to 0 on every row, including
                            // no_discount products, and detaches the customer.
                            if (reply == JOptionPane.NO_OPTION) {
                                for (int j = 0; j < kasa.selectedTable.getRowCount(); j++) {
                                    kasa.selectedTable.setValueAt(BigDecimal.ZERO, j, discountColumnIndex);
                                    kasa.selectedTable.getSaleItem(j).setInteger("is_loyality", "0").saveIt();
                                }
                                kasa.selectedTable.order.setInteger("is_loyality", 0);
                                kasa.selectedTable.order.setLong("customer_id", 0);
                                kasa.selectedTable.order.saveIt();
                            }

                            kasa.selectedTable.reloadOrder();

                            // The previous selection is restored after the reload only for rows
                            // above index 0. No selection (-1) leaves nothing selected.
                            if (selectedRow > 0) {
                                jTableOrders.setRowSelectionInterval(selectedRow, selectedRow);
                            }

                            kasa.notifyObservers(kasa.selectedTable);
                        }
                    }
                }
            }
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(UgoDesktopView.this.dispi);
        }
    }

    class ProductAction extends AbstractAction {

        @Override
        public void actionPerformed(final ActionEvent ae) {
            // The action command carries the product id. A non-numeric command throws
            // NumberFormatException before anything is changed.
            final Integer cmd = Integer.parseInt(ae.getActionCommand());

            if (kasa.selectedTable != null) {
                // A locked (NS) table accepts no new items.
                if (kasa.selectedTable.order.getBoolean("is_NS")) {
                    JOptionPane.showMessageDialog(null, rs.nom.dev.ugo.util.Language.get("Stol je NS!"), rs.nom.dev.ugo.util.Language.get("Error"), JOptionPane.ERROR_MESSAGE);
                } else {
                    // Each click adds a quantity of 1.
                    SaleItem si = kasa.selectedTable.placeOrder(cmd, new BigDecimal(1), true);
                    kasa.notifyObservers(kasa.selectedTable);
                    final Product p = (Product) Product.findById(cmd);
                    List<ProductPrilog> prilozi = ProductPrilog.find("product_id=?", cmd);
                    // Only the first product-prilog link marked is_default is applied to the new
                    // item.
                    for (ProductPrilog pp : prilozi) {
                        if (pp.getBoolean("is_default")) {
                            si.setInteger("prilog_id", pp.getInteger("prilog_id"));
                            si.saveIt();
                            Base.commitTransaction();
                            kasa.selectedTable.fireTableDataChanged();
                            kasa.notifyObservers(kasa.selectedTable);
                            break;
                        }
                    }

                    Log.log(Log.ACTION.NORMATIV_NA_STOL, "Normativ " + p.getString("name_long") + " na stol " + kasa.selectedTable);
                    // The details dialog is modal, so the key dispatcher is removed while it is
                    // open. The order is then reloaded to pick up whatever the dialog changed.
                    if (p.getBoolean("is_detalji_auto")) {
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(UgoDesktopView.this.dispi);
                        final OrderDetailsDialog odd = new OrderDetailsDialog(null, true, si);
                        odd.setVisible(true);
                        kasa.selectedTable.reloadOrder();

                        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(UgoDesktopView.this.dispi);
                    }
                }
            } else {
                JOptionPane.showMessageDialog(null, rs.nom.dev.ugo.util.Language.get("Izaberite Stol!"), rs.nom.dev.ugo.util.Language.get("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    class TableActionUp extends AbstractAction {

        public TableActionUp() {
            super("Gore", null);
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            final int selectedRow = jTableOrders.getSelectedRow();
            // With no selection, moving up picks the last row, and the first row stays where it
            // is. An empty table leaves the selection untouched.
            int newSelectedRow = -1;
            if (jTableOrders.getRowCount() > 0) {
                if (selectedRow == -1) {
                    newSelectedRow = jTableOrders.getRowCount() - 1;
                } else if (selectedRow > 0 && selectedRow < jTableOrders.getRowCount()) {
                    newSelectedRow = selectedRow - 1;
                } else {
                    newSelectedRow = selectedRow;
                }
                jTableOrders.setRowSelectionInterval(newSelectedRow, newSelectedRow);
                jTableOrders.scrollRectToVisible(new Rectangle(jTableOrders.getCellRect(newSelectedRow, 0, true)));
            }
        }
    }

    class TableActionDown extends AbstractAction {

        public TableActionDown() {
            super("Dolje", null);
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            final int selectedRow = jTableOrders.getSelectedRow();
            int newSelectedRow = -1;

            // With no selection, moving down picks the first row, and the last row stays where it
            // is. An empty table leaves the selection untouched.
            if (jTableOrders.getRowCount() > 0) {
                if (selectedRow == -1) {
                    newSelectedRow = 0;
                } else if (selectedRow >= 0 && selectedRow < jTableOrders.getRowCount() - 1) {
                    newSelectedRow = selectedRow + 1;
                } else {
                    newSelectedRow = selectedRow;
                }
                jTableOrders.setRowSelectionInterval(newSelectedRow, newSelectedRow);
                jTableOrders.scrollRectToVisible(new Rectangle(jTableOrders.getCellRect(newSelectedRow, 0, true)));
            }
        }
    }

    public JTable jTableOrders;

    private JButton btnSelTable;
}
