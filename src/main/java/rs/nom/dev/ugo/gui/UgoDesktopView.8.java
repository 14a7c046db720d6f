package rs.nom.dev.ugo.gui;

import java.awt.Color;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import org.javalite.activejdbc.Base;
import org.jdesktop.application.FrameView;
import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Deliverer;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.services.NaknadnaFiskalizacijaService;
import rs.nom.dev.ugo.umodels.UTable;
import rs.nom.dev.ugo.util.Backup;
import rs.nom.dev.ugo.util.CertificateChecker;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Observer;
import rs.nom.dev.ugo.util.Utils;

/**
 * Main desktop view. The key dispatcher dispi is removed before each modal dialog and added back
 * after it closes, so shortcut keys do not reach the main view while a dialog has focus. Any new
 * exit path between the removal and the re-adding must restore it.
 */
public class UgoDesktopView extends FrameView implements Observer {

    Kasa kasa;
    String imeKonobara;
    KeyEventDispatcher dispi;
    boolean showLoginBeforeTableSelect = false;
    private JButton btnSelTable;
    private JButton  jBtnTableCash;
    public JTable jTableOrders;

    class TableActionDelivery extends AbstractAction {

        public TableActionDelivery() {
            super("DOST", null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            if (kasa.selectedTable != null) {
                // An empty order cannot be sent for delivery.
                if (kasa.selectedTable.order.orders.isEmpty()) {
                    return;
                }
                KeyboardFocusManager.getCurrentKeyboardFocusManager();
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                DelivererSelect ds = new DelivererSelect(null, true, kasa.selectedTable.isDelivery());
                if (ds.getDelivererID() == null) {
                    // The deliverer dialog was closed without a choice, so the dispatcher is
                    // restored here because nothing after this runs.
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                    return;
                } else {
                    Deliverer deliverer = Deliverer.findById(ds.getDelivererID());
                    // A deliverer ID of -1 from the dialog means no delivery, so the table is
                    // marked as not a delivery. Any other ID marks it as one.
                    boolean delivery = -1 != ds.getDelivererID();
                    kasa.selectedTable.setDelivery(delivery, ds.getDelivererID());
                    if (delivery) {
                        // A plum background marks a delivery order in the orders table.
                        jTableOrders.setBackground(new Color(221, 160, 221)); //plum
                    } else {
                        // Non-delivery orders get the background color from
                        // general.table_orders_background_color.
                        jTableOrders.setBackground(new Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));
                    }
                    ((UTable) jTableOrders.getModel()).fireTableDataChanged();
                    kasa.notifyObservers(kasa.selectedTable);
                    Checkout c = new Checkout(null, true, 7, null, Language.get("Dostava") + ": " + deliverer.getString("name"), true, false);
                    c.setDelivery(true);
                    c.setVisible(true);
                    if (c.paymentType != null) {
                        // The dispatcher comes back before printing and the sale. On the cancel
                        // path it is restored in the else branch instead.
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                        // With general.nn_prije_gotovina set, the order is sent to the printers
                        // before the sale is recorded. This is skipped when makeOrderMap returns
                        // null.
                        if (UgoConfig.readBoolGlobal("general.nn_prije_gotovina")) {
                            HashMap<Integer, List<String[]>> mapa = kasa.selectedTable.makeOrderMap(false, null, false);
                            if (mapa != null) {
                                sendPrintersHelpFunc(imeKonobara, kasa.selectedTable.model.getString("name"), mapa, true, true);
                            }
                        }

                        Long customerID = null;
                        if (c.customer != null) {
                            customerID = c.customer.getLongId();
                        }

                        prodaj(c.paymentType.getLongId(), customerID, c.getParagon(), c.getNote());
                        if (UgoConfig.readBoolGlobal("kasa.vise_stolova") && UgoConfig.readBoolGlobal("table_auto_show")) {
                            // The flag is set before the click so the table selection that the
                            // click triggers sees it.
                            showLoginBeforeTableSelect = true;
                            btnSelTable.doClick();
                        }
                    } else {
                        // The checkout was cancelled, so the delivery flag and background set
                        // above are undone. Otherwise the table would stay marked as a delivery
                        // with nothing sold.
                        kasa.selectedTable.setDelivery(false, null);
                        jTableOrders.setBackground(new Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                    }
                    ((UTable) jTableOrders.getModel()).fireTableDataChanged();
                    kasa.notifyObservers(kasa.selectedTable);
                }
            }
        }
    }

    class TableActionCheckout extends AbstractAction {

        public TableActionCheckout() {
            super(Language.get("Račun - kartice"), null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // True means billing is not allowed now, so nothing is done.
            Boolean broj = noBilling();
            if (broj) {
                return;
            }
            if (kasa.selectedTable != null) {
                // An empty order is never billed.
                if (kasa.selectedTable.order.orders.isEmpty()) {
                    return;
                }
                // A login is asked for here only when table_auto_show is off. With auto-show on,
                // the flag set after the sale handles login at table selection instead.
                if (!UgoConfig.readBoolGlobal("table_auto_show")) {
                    if (!login()) {
                        return;
                    }
                }
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                DialogResult dialogResult = showCheckoutDialog();
                // Restored right after the dialog closes, whether or not a payment type was
                // chosen.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                // A null payment type means the checkout dialog was cancelled, and nothing is
                // sold.
                if (dialogResult.paymentTypeID != null) {
                    prodaj(dialogResult.paymentTypeID, dialogResult.customerID, dialogResult.paragon, dialogResult.note);
                    if (UgoConfig.readBoolGlobal("kasa.vise_stolova") && UgoConfig.readBoolGlobal("table_auto_show")) {
                        showLoginBeforeTableSelect = true;
                        btnSelTable.doClick();
                    }
                }

            }
        }

        private DialogResult showCheckoutDialog() {
            DialogResult res = new DialogResult();

            // Items are refreshed so the checkout dialog shows the current order.
            kasa.selectedTable.order.refreshItems();

            
            Checkout c = new Checkout(null, true, 3, null, false,kasa.selectedTable.order);
            c.setVisible(true);
            if (c.paymentType != null) {
                if (UgoConfig.readBoolGlobal("general.nn_prije_gotovina")) {
                    HashMap<Integer, List<String[]>> mapa = kasa.selectedTable.makeOrderMap(false, null, false);
                    if (mapa != null) {
                        sendPrintersHelpFunc(imeKonobara, kasa.selectedTable.model.getString("name"), mapa, true, true);
                    }
                }
                
                res.paymentTypeID = c.paymentType.getLongId();
                res.paragon = c.getParagon();
                res.note = c.getNote();
            }
            return res;
        }

        /**
         * Holds the checkout choice. All fields stay null when the dialog is cancelled.
         */
        private class DialogResult {

            Long paymentTypeID;
            Long customerID;
            String paragon;
            String note;
        }
    }

    class TableActionCash extends AbstractAction {

        public TableActionCash() {
            super(Language.get("GOTOVINA"), null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Temporary users cannot make cash sales.
            if (kasa.getUser().isTempUser()) {
                return;
            }
            Boolean broj = noBilling();
            if (broj) {
                return;
            }
            if (kasa.selectedTable != null) {
                if (kasa.selectedTable.order.orders.isEmpty()) {
                    return;
                }
                
                // Disabled so a second click cannot start another sale while this one runs. Every
                // exit below must re-enable it.
                jBtnTableCash.setEnabled(false);

                if (!UgoConfig.readBoolGlobal("table_auto_show")) {
                    if (!login()) {
                        // The login was refused, so the button is re-enabled before returning.
                        // Otherwise cash sales stay blocked.
                        jBtnTableCash.setEnabled(true);
                        return;
                    }

                }
                if (UgoConfig.readBoolGlobal("general.nn_prije_gotovina")) {
                    HashMap<Integer, List<String[]>> mapa = kasa.selectedTable.makeOrderMap(false, null, false);
                    if (mapa != null) {
                        sendPrintersHelpFunc(imeKonobara, kasa.selectedTable.model.getString("name"), mapa, true, true);

                    }
                }

                // A cash sale carries no customer, paragon or note.
                prodaj(PaymentType.ID_CASH, null, null, null);
                
                jBtnTableCash.setEnabled(true);

                // After a cash sale the view either opens table selection or falls back to the
                // configured default table.
                if (UgoConfig.readBoolGlobal("kasa.vise_stolova") && UgoConfig.readBoolGlobal("table_auto_show")) {
                    showLoginBeforeTableSelect = true;
                    btnSelTable.doClick();
                } else {
                    setCurTable(UgoConfig.readInt("kasa.default_sto"));
                }
            }
        }
    }

   

    class ReportAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

            // Runs asynchronously so the report does not wait for the backup.
            Backup.goEventAsync("dnevni_izvjestaj");

            if (UgoConfig.yellow) {
                UgoConfig.showYellowWindow();
            }

            // Pending work is committed before the query so the non-fiscalized lookup reads stored
            // data.
            Base.commitTransaction();
            List<Sale> nonFiscalizedSales = Sale.getNonFiscalized();
            // The user is only asked when unsent sales exist. Declining still opens the reports.
            if (nonFiscalizedSales.size() > 0) {
                int reply = JOptionPane.showConfirmDialog(null, Language.get("Imate nefiskalizirane račune. Želite ih fiskalizirati sada?"), Language.get("Nefiskalizirani racuni"), JOptionPane.YES_NO_OPTION);
                if (reply == JOptionPane.YES_OPTION) {
                    NaknadnaFiskalizacijaService t = new NaknadnaFiskalizacijaService(null, true);
                    t.run();
                }
            }

            // A failed certificate check is only printed and never stops the report.
            try {
                CertificateChecker cc = new CertificateChecker();
                cc.checkCertificate();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Any failure in this block, network errors included, is swallowed so the reports form
            // still opens.
            try {
                if (UgoConfig.readBool("kasa.glavna")) {
                    Base.commitTransaction();

                    // hours since the oldest non-fiscalized sale
                    long satiNefiskalizirani = 0;

                    try {
                        nonFiscalizedSales = Sale.getNonFiscalized();
                        if (nonFiscalizedSales.size() > 0) {
                            // Integer division truncates to whole hours: 5,399,999 ms since the
                            // first sale in the list gives 5,399,999 / 3,600,000 = 1 hour. The
                            // value stays 0 when the list is empty or the lookup throws.
                            satiNefiskalizirani = System.currentTimeMillis() - nonFiscalizedSales.get(0).getDate("date").getTime();
                            satiNefiskalizirani = satiNefiskalizirani / (1000 * 60 * 60);
                        }
                    } catch (Exception ex) {
                    }

                    // The pid is always 1. In debug_mode the version, the non-fiscalized hours and
                    // the Java version are all left out, so only mb and pid are sent.
                    String urlParams = "mb=" + UgoConfig.readGlobal("general.oib") + "&pid=" + 1
                            + (UgoConfig.readBool("debug_mode") ? "" : ("&version=" + UgoConfig.ver))
                            + (UgoConfig.readBool("debug_mode") ? "" : ("&sati_nefiskalizirani=" + satiNefiskalizirani))
                            + (UgoConfig.readBool("debug_mode") ? "" : ("&java_version=" + System.getProperty("java.version")));
                    Utils.getIntURLContent(UgoConfig.upURL + "/index.php/partner/checkMB?" + urlParams);

                }

            } catch (Exception ex) {
            }

            ReportsForm rf = new ReportsForm(null, true, 0, kasa.getUser());
            // The form can decide on its own not to open, in which case it is not shown.
            if (!rf.dontShow) {
                rf.setVisible(true);
            }
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    class ReportAction1 extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            
            if (UgoConfig.yellow) {
                UgoConfig.showYellowWindow();
            }
            
            // The ReportAction1 to ReportAction4 and ReportActionPayType handlers differ only in
            // the number passed to ReportsForm.
            ReportsForm rf = new ReportsForm(null, true, 1, kasa.getUser());
            if (!rf.dontShow) {
                rf.setVisible(true);
            }
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    class ReportAction2 extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            
            if (UgoConfig.yellow) {
                UgoConfig.showYellowWindow();
            }
            
            ReportsForm rf = new ReportsForm(null, true, 2, kasa.getUser());
            if (!rf.dontShow) {
                rf.setVisible(true);
            }
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    class ReportAction3 extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            
            if (UgoConfig.yellow) {
                UgoConfig.showYellowWindow();
            }
            
            ReportsForm rf = new ReportsForm(null, true, 3, kasa.getUser());
            if (!rf.dontShow) {
                rf.setVisible(true);
            }
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    class ReportAction4 extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            
            if (UgoConfig.yellow) {
                UgoConfig.showYellowWindow();
            }
            
            ReportsForm rf = new ReportsForm(null, true, 4, kasa.getUser());
            if (!rf.dontShow) {
                rf.setVisible(true);
            }
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    class ReportActionPayType extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            
            if (UgoConfig.yellow) {
                UgoConfig.showYellowWindow();
            }
            
            ReportsForm rf = new ReportsForm(null, true, 5, kasa.getUser());
            if (!rf.dontShow) {
                rf.setVisible(true);
            }
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    class ReportActionAllArticles extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            
            if (UgoConfig.yellow) {
                UgoConfig.showYellowWindow();
            }
            
            // The ReportActionAllArticles, ReportActionStock and ReportActionNormWPrices handlers
            // differ only in the number passed to ReportAllProducts.
            ReportAllProducts rp = new ReportAllProducts(null, true, 0, false);
            rp.setVisible(true);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }
    
    class ReportActionStock extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            
            if (UgoConfig.yellow) {
                UgoConfig.showYellowWindow();
            }
            
            ReportAllProducts rp = new ReportAllProducts(null, true, 1, false);
            rp.setVisible(true);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }
    
    class ReportActionNormWPrices extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            
            if (UgoConfig.yellow) {
                UgoConfig.showYellowWindow();
            }
            
            ReportAllProducts rp = new ReportAllProducts(null, true, 2, false);
            rp.setVisible(true);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    class ReportCustomerSales extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            ReportCustomerSalesForm rcsf = new ReportCustomerSalesForm(null, true, kasa, false, null);
            rcsf.setVisible(isEnabled());
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    class ReportDelivererSales extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            ReportDelivererSalesForm rdsf = new ReportDelivererSalesForm(null, true, false);
            rdsf.setVisible(true);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    class AddProductAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            
            ProductForm apf = new ProductForm(null, true, imeKonobara, false);
            apf.setTitle(Language.get("Dodavanje novog Normativa"));
            apf.setVisible(true);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    class AddFirmAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

            Backup.goEventAsync("novi_kupac");
            // A null type means the type dialog was cancelled, and no customer form is opened.
            String tipKupca = CustomerTypeSelectDialog.showDialog(null);
            if (tipKupca != null) {
                FirmSupplierForm ff = new FirmSupplierForm(null, true, imeKonobara, 0, tipKupca);
                ff.setTitle(Language.get("Dodavanje novog kupca"));
                ff.setVisible(true);
            }
            
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }
    
    class SearchPersonsAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            PersonsTable pt = new PersonsTable(null, true);
            pt.setVisible(true);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    class SearchFirmAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            FirmSupplierSearch fs = new FirmSupplierSearch(null, true, imeKonobara, false, false, 0);
            fs.setVisible(true);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

}
