package rs.nom.dev.ugo.gui;
import java.awt.Color;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import org.javalite.activejdbc.Base;
import org.jdesktop.application.FrameView;

import rs.nom.dev.tsk.KeyPadPanel;
import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.ControlNs;
import rs.nom.dev.ugo.models.ControlNsDetails;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Printer;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.print.AsciiDocMaker;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.services.Log;
import rs.nom.dev.ugo.services.WebOpenTablesSync;
import rs.nom.dev.ugo.services.WebReportsTimerTask;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.MsgBox;
import rs.nom.dev.ugo.util.Observer;

/**
 * Swing frame view that observes Kasa and edits the rows of kasa.selectedTable. Every dialog is
 * opened with dispi removed and re-added once setVisible returns, so keys typed into the dialog do
 * not reach the global dispatcher. For a modal dialog, setVisible returns only after it closes.
 */
public class UgoDesktopView extends FrameView implements Observer {

    Kasa kasa;
    KeyEventDispatcher dispi;

    public JTable jTableOrders;

    class TableActionAdd extends AbstractAction {
        public TableActionAdd() {
            super("+", null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            int selectedRow = jTableOrders.getSelectedRow();
            // Works only when a row is selected; -1 means no selection.
            if (jTableOrders.getRowCount() > 0 && selectedRow != -1) {
                kasa.selectedTable.addQty( selectedRow, new BigDecimal(1));
                Log.log(Log.ACTION.KOLICINA, "Kolicina +1", kasa.selectedTable.getSaleItem(selectedRow), kasa.selectedTable);
                jTableOrders.grabFocus();
                // Selection is set before notifyObservers and again after it, so the row stays
                // selected even if an observer's refresh clears it.
                jTableOrders.setRowSelectionInterval(selectedRow, selectedRow);
                kasa.notifyObservers(kasa.selectedTable);
                //retain selection
                jTableOrders.setRowSelectionInterval(selectedRow, selectedRow);
            }
        }
    }

    class TableActionSubstract extends AbstractAction {
        public TableActionSubstract() {
            super("-", null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // When this setting is off, decreasing is disabled for everyone, and the action
            // returns without any message.
            if (!UgoConfig.readBoolGlobal("security.barman_can_decrease_amount"))
                return;
            if (kasa.selectedTable.order.getBoolean("is_NS")) {
                JOptionPane.showMessageDialog(null, Language.get("Stol je NS!"), Language.get("Error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            int selectedRow = jTableOrders.getSelectedRow();
            if (jTableOrders.getRowCount() > 0 && selectedRow != -1) {
                SaleItem si = kasa.selectedTable.getSaleItem(selectedRow);
                // Unless the setting allows it or the user is admin or gazda, the amount may not
                // go below amount_sent. With amount 3 and amount_sent 3, the check is 3 > 2, so it
                // is refused. With amount 4 and amount_sent 3, the check is 3 > 3, which is false,
                // so it is allowed.
                if (!UgoConfig.readBoolGlobal("security.konobar_brise_naruceno_u_kuhinji") && !kasa.getUser().isAdminOrGazda()) {
                    //ne moze obrisati ispod naruceno
                    if (si.getBigDecimal("amount_sent").compareTo(si.getBigDecimal("amount").add(new BigDecimal(-1))) > 0) {
                        MsgBox.show(Language.get("Brisanje nije moguce ispod NN kolicina."), dispi, JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }

                // Focus and logging happen only when addQty reports success. The table state
                // toggle and the observer notification always run.
                if (kasa.selectedTable.addQty(selectedRow, new BigDecimal(-1))) {
                    jTableOrders.grabFocus();
                    jTableOrders.setRowSelectionInterval(selectedRow, selectedRow);
                    Log.log(Log.ACTION.KOLICINA, "Kolicina -1", si, kasa.selectedTable);
                }
                toggleTableState(kasa.selectedTable);
                kasa.notifyObservers(kasa.selectedTable);
            }
        }
    }

    class TableActionQty extends AbstractAction {
        public TableActionQty() {
            super("Kol", null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            int selectedRow = jTableOrders.getSelectedRow();
            if (selectedRow > -1) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                KeyPadPanel ss = new KeyPadPanel(null, true, false);
                ss.setAlwaysOnTop(true);
                ss.setTitle(Language.get("Količina"));
                ss.setVisible(enabled);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                if (ss.isInputSuccessfull()) {
                    // Kol sets an absolute quantity, so the entered value itself is compared to
                    // amount_sent. With amount_sent 2, an input of 1 is refused and an input of 2
                    // is accepted.
                    if (!UgoConfig.readBoolGlobal("security.konobar_brise_naruceno_u_kuhinji") && !kasa.getUser().isAdminOrGazda()) {
                        //ne moze obrisati ispod naruceno
                        SaleItem si = kasa.selectedTable.getSaleItem(selectedRow);
                        if (si.getBigDecimal("amount_sent").compareTo(ss.getInputBD()) > 0) {
                            MsgBox.show(Language.get("Brisanje nije moguce ispod NN kolicina."), dispi, JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }
                    //set amount
                    if (BigDecimal.ZERO.compareTo(ss.getInputBD()) < 0) {
                        Log.log(Log.ACTION.KOLICINA, "Kolicina " + ss.getInputBD(), kasa.selectedTable.getSaleItem(selectedRow), kasa.selectedTable);
                        kasa.selectedTable.setQty(selectedRow, ss.getInputBD());
                    }
                    //retain selection
                    if (jTableOrders.getRowCount() - 1 > selectedRow) {
                        jTableOrders.setRowSelectionInterval(selectedRow, selectedRow);
                    }
                }
                kasa.notifyObservers(kasa.selectedTable);
            }
        }
    }

    class TableActionQty1 extends AbstractAction {
        public TableActionQty1() {
            super("Kol +", null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            int selectedRow = jTableOrders.getSelectedRow();
            if (selectedRow > -1) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                KeyPadPanel ss = new KeyPadPanel(null, true, false);
                ss.setAlwaysOnTop(true);
                ss.setTitle(Language.get("Količina +"));
                ss.setVisible(enabled);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                if (ss.isInputSuccessfull()) {
                    if (!UgoConfig.readBoolGlobal("security.konobar_brise_naruceno_u_kuhinji") && !kasa.getUser().isAdminOrGazda()) {
                        //dont allow to remove below NN
                        SaleItem si = kasa.selectedTable.getSaleItem(selectedRow);
                        // Kol + adds to the current amount, so the sum is compared to amount_sent.
                        // With amount 1, amount_sent 3 and input 1, the check is 3 > 2, so it is
                        // refused.
                        if (si.getBigDecimal("amount_sent").compareTo((si.getBigDecimal("amount").add(ss.getInputBD()))) > 0) {
                            MsgBox.show(Language.get("Brisanje nije moguce ispod NN kolicina."), dispi, JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }
                    //add amount
                    if (BigDecimal.ZERO.compareTo(ss.getInputBD()) < 0) {
                        kasa.selectedTable.addQty(selectedRow, ss.getInputBD());
                        Log.log(Log.ACTION.KOLICINA, "Kolicina +" + ss.getInputBD() + " na sale_item.id=" + kasa.selectedTable.getSaleItem(selectedRow).getId() + ", stol: " + kasa.selectedTable);
                    }
                    //retain selection
                    if (jTableOrders.getRowCount() - 1 > selectedRow) {
                        jTableOrders.setRowSelectionInterval(selectedRow, selectedRow);
                    }
                }

                kasa.notifyObservers(kasa.selectedTable);
            }
        }
    }

    class TableActionRemove extends AbstractAction {
        public TableActionRemove() {
            super("Del", null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            int selectedRow = jTableOrders.getSelectedRow();
            if (selectedRow > -1) {
                // Deleting a row that has any amount_sent is refused unless one of these holds:
                // the setting allows it, the order is NS and barman_can_delete_ns is on, or the
                // user is admin or gazda.
                if (!UgoConfig.readBoolGlobal("security.konobar_brise_naruceno_u_kuhinji") && !(kasa.selectedTable.order.getBoolean("is_ns") && UgoConfig.readBoolGlobal("security.barman_can_delete_ns")) && !kasa.getUser().isAdminOrGazda()) {
                    //ne moze obrisati ispod naruceno
                    SaleItem si = kasa.selectedTable.getSaleItem(selectedRow);
                    if (si.getBigDecimal("amount_sent").compareTo(BigDecimal.ZERO) > 0) {
                        MsgBox.show(Language.get("Brisanje nije moguce ispod NN kolicina."), dispi, JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }

                // Logged before removeOrder, while selectedRow still points at the item being
                // deleted.
                Log.log(Log.ACTION.DELETE, "Brisanje stavka", kasa.selectedTable.getSaleItem(selectedRow), kasa.selectedTable);
                kasa.selectedTable.removeOrder(selectedRow);
                toggleTableState(kasa.selectedTable);
                kasa.notifyObservers(kasa.selectedTable);
            }
        }
    }

    class InvokeSearchName extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (kasa.selectedTable != null) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                Search ss = new Search(null, null, true, true, 0, Kasa.allProductGroups.values(), kasa, true, false);
                ss.setVisible(true);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

                //select last row
                if (jTableOrders.getRowCount() > 0) {
                    jTableOrders.setRowSelectionInterval(jTableOrders.getRowCount() - 1, jTableOrders.getRowCount() - 1);
                }
                kasa.notifyObservers(kasa.selectedTable);
            }
        }

    }

    class InvokeSearchCode extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (kasa.selectedTable != null) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                // Same call as InvokeSearchName except for the fifth argument.
                Search ss = new Search(null, null, true, true, 1, Kasa.allProductGroups.values(), kasa, true, false);
                ss.setVisible(true);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                kasa.notifyObservers(kasa.selectedTable);
            }
        }

    }

    class InvokeSearchNameArticles extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            // Needs no selected table; it passes null for the groups and for kasa.
            Search ss = new Search(null, null, true, true, 0, null, null, false, false, true);
            ss.setVisible(true);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }

    }

    class InvokeSearchKPD extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            //KPD is only for admins or gazda
            if (!kasa.getUser().isAdminOrGazda())
                return;
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            SearchKPD skpd = new SearchKPD(null, true);
            skpd.setVisible(true);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    class KPDHelpAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            //KPD is only for admins or gazda
            if (!kasa.getUser().isAdminOrGazda())
                return;
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            KPDHelpDialog.showDialog(null);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    /**
     * All prodaj overloads end in the seven-argument version. By default silent is false, the
     * printer is null and generalNote is null.
     */
    private long prodaj(long paymentTypeId, Long customerId, String paragon, String note) {
        return prodaj(paymentTypeId, customerId, paragon, note, false, null, null);
    }

    private long prodaj(long paymentTypeId, Long customerId, String paragon, String note, String generalNote) {
        return prodaj(paymentTypeId, customerId, paragon, note, false, null, generalNote);
    }

    public long prodaj(long paymentTypeId, Long customerId, String paragon, String note, boolean silent) {
        return prodaj(paymentTypeId, customerId, paragon, note, silent, null, null);
    }

    public long prodaj(long paymentTypeId, Long customerId, String paragon, String note, boolean silent, Printer printer) {
        return prodaj(paymentTypeId, customerId, paragon, note, silent, printer, null);
    }

    /**
     * Sells the selected table's order and returns a positive sale id. A negative id from
     * Sale.sell marks a receipt without JIR and is flipped to positive. An id of 0 skips printing
     * and the order reset, but logging, UpdateBrojStavka and the web sync still run with 0.
     */
    public long prodaj(long paymentTypeId, Long customerId, String paragon, String note, boolean silent, Printer printer, String generalNote) {
        // The order is reloaded and the table model saved, and the open transaction is committed,
        // before Sale.sell runs.
        kasa.selectedTable.reloadOrder();
        kasa.selectedTable.model.saveIt();
        Base.commitTransaction();

        //loyality order is sold to the customer stored on the order
        if (kasa.selectedTable.order.getBoolean("is_loyality")) {
            // For a loyalty order, the passed customerId is replaced by the order's own
            // customer_id.
            customerId = kasa.selectedTable.order.getLong("customer_id");
        }

        long sellId = Sale.sell(kasa.selectedTable.order, paymentTypeId, customerId, kasa.getUser(), paragon, note, null, generalNote);

        //reset table background
        jTableOrders.setBackground(new Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));

        //negative id means the receipt was issued without JIR
        if (sellId < 0) {
            // The warning appears only when application.offline is exactly "no" (case ignored),
            // the payment type's type is not 4 and silent is false. If the property is unset, no
            // warning is shown.
            if("no".equalsIgnoreCase(System.getProperty("application.offline"))
                && PaymentType.findById(paymentTypeId).getInteger("type")!=4
                && !silent) {
                MsgBox.show(
                        "<html><center>" +
                                Language.get("Zbog greške u Internet komunikacji račun će biti izdan bez JIR-a.") +
                                "<br/>" +
                                Language.get("Fiskalizirajte ga kasnije!") +
                                "</center></html>"
                        , dispi);
            }
            // For example, -57 becomes 57, and the rest of the method treats it as a normal sale.
            sellId = -sellId;
        }
        if (sellId > 0) {
            // Card (type 1) and cash (type 2) take their copy counts from config; any other type
            // prints one copy. A configured count of 0 prints nothing.
            int numCopies = 1;
            if (PaymentType.findById(paymentTypeId).getInteger("type") == 1) {//card
                numCopies = UgoConfig.readIntGlobal("general.card_receipt_count");
            } else if (PaymentType.findById(paymentTypeId).getInteger("type") == 2) {//cash
                numCopies = UgoConfig.readIntGlobal("general.cash_receipt_count");
            }
            // The receipt text is built once and reused for every copy.
            String check = AsciiDocMaker.getCheckString(sellId, false);
            for (int ii = 0; ii < numCopies; ii++) {
                if (printer == null) {
                    UgoPrintClient.sendToPrint(check);
                } else {
                    //print to specific printer
                    UgoPrintClient.print(check, printer.getString("ip"), printer.getInteger("port"));
                }
            }

            // NS control rows store negated values. A sale price of 25.00 is saved as -25.00, and
            // each item's amount and price are negated too. The header and the details are
            // committed in separate transactions, so if saving a detail fails, the header is
            // already stored.
            if (kasa.selectedTable.order.getBoolean("is_NS") && UgoConfig.readBoolGlobal("general.order_control")) {
                Sale sale = (Sale) Sale.findById(sellId);
                Base.openTransaction();
                ControlNs ctrlNS = new ControlNs();
                ctrlNS.setTimestamp("created", new Date());
                ctrlNS.set("user_id", kasa.getUser().getId());
                ctrlNS.setInteger("table_id", kasa.selectedTable.model.getInteger("id"));
                ctrlNS.set("price", sale.getBigDecimal("price").negate());
                ctrlNS.saveIt();
                Base.commitTransaction();
                Base.openTransaction();
                // Runs before reloadOrder at 363, so it iterates the items of the order that was
                // just sold.
                for (SaleItem si : kasa.selectedTable.order.orders) {
                    ControlNsDetails cnsd = new ControlNsDetails();
                    cnsd.setTimestamp("created", new Date());
                    cnsd.set("user_id", kasa.getUser().getId());
                    cnsd.setInteger("table_id", kasa.selectedTable.model.getInteger("id"));
                    cnsd.setBigDecimal("amount", si.getBigDecimal("amount").negate());
                    cnsd.setBigDecimal("base_price", si.getBigDecimal("base_price"));
                    cnsd.setBigDecimal("price", si.getBigDecimal("price").negate());
                    cnsd.setBigDecimal("discount_percent", si.getBigDecimal("discount_percent"));
                    cnsd.setInteger("product_id", si.getInteger("product_id"));
                    cnsd.saveIt();
                }
                Base.commitTransaction();
            }
            // Resets the order after the sale. The NS and loyalty flags are cleared, customer_id
            // is set to 0 and slijed to 2, then the order is saved and refreshed so the table
            // starts its next order from these defaults.
            kasa.selectedTable.reloadOrder();
            kasa.selectedTable.order.setBoolean("is_NS", false);
            kasa.selectedTable.order.setBoolean("is_loyality", false);
            kasa.selectedTable.order.setLong("customer_id", 0);
            kasa.selectedTable.order.setInteger("slijed", 2);
            kasa.selectedTable.order.saveIt();
            kasa.selectedTable.order.refresh();
            kasa.selectedTable.setDelivery(false, null);

            //set tablestate
            toggleTableState(kasa.selectedTable);
            jTableOrders.setBackground(new Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));

            kasa.notifyObservers(kasa.selectedTable);
        }
        // Logged whether or not a sale id was produced.
        Log.prodaja(kasa.selectedTable.toString(), sellId);

        Base.openTransaction();
        refresh();
        // Runs with the already positive sellId.
        String updateBrojaStavkaSql = String.format("call UpdateBrojStavka(%d)", sellId);
        Base.exec(updateBrojaStavkaSql);
        refresh();
        Base.commitTransaction();

        //update web
        WebReportsTimerTask.sendNow(1);

        //sync open tables to web
        try {
            WebOpenTablesSync.scheduleSync();
        } catch (Throwable thr) {
        }

        return sellId;
    }

    /**
     * The e-receipt overloads default silent to false and then pass a null printer.
     */
    private long prodajERacun(long paymentTypeId, Long customerId, String paragon, String note) {
        return prodajERacun(paymentTypeId, customerId, paragon, note, false);
    }

    public long prodajERacun(long paymentTypeId, Long customerId, String paragon, String note, boolean silent) {
        return prodajERacun(paymentTypeId, customerId, paragon, note, silent, null);
    }

}
