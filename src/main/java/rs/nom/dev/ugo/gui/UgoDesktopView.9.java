package rs.nom.dev.ugo.gui;
import java.awt.KeyEventDispatcher;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import org.javalite.activejdbc.Base;
import org.jdesktop.application.FrameView;

import rs.nom.dev.tsk.KeyPadPanel;
import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.Tip;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.services.Log;
import rs.nom.dev.ugo.services.NaknadnaFiskalizacijaNapojniceService;
import rs.nom.dev.ugo.services.NaknadnaFiskalizacijaService;
import rs.nom.dev.ugo.umodels.UTable;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Observer;

/**
 * Main cashier view. Nearly every action detaches the global key dispatcher dispi before opening a
 * dialog and re-attaches it when setVisible returns, so keystrokes reach the dialog instead of the
 * view's shortcuts.
 */
public class UgoDesktopView extends FrameView implements Observer{

    Kasa kasa;       
    String imeKonobara;
    /**
     * Column of the selected table's model that holds the discount percentage; every Discount mode
     * writes its result here.
     */
    int discountColumnIndex;
    KeyEventDispatcher dispi;
    private JButton jButtonLogoff;
    public JTable jTableOrders;
    private JTabbedPane tabsProductCategories;
    JLabel dateLabel;



    class SearchProduct extends AbstractAction {
        public void actionPerformed(ActionEvent e){
                // Searching only makes sense with a table selected, so nothing opens without one.
                if (kasa.selectedTable == null) return;
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                Search ss = new Search(null, null, this.enabled, true, 0, Kasa.allProductGroups.values(), kasa, false, false);
                ss.setVisible(this.enabled);
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                // Selects the last row, where a product added from the search appears, so the next
                // key action targets it.
                if (jTableOrders.getRowCount() > 0) jTableOrders.setRowSelectionInterval((int) jTableOrders.getRowCount() - 1, (int) jTableOrders.getRowCount() - 1);
                
        }
    }
    class PriceEditor extends AbstractAction {
        public void actionPerformed(ActionEvent e){
                if (kasa.selectedTable == null) return;
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                PriceEditorForm pe = new PriceEditorForm(null, true);
                pe.setVisible(this.enabled);
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }
    class DeliveryPriceEditor extends AbstractAction {
        public void actionPerformed(ActionEvent e){
                if (kasa.selectedTable == null) return;
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                try {
                	DeliveryPrices dp = new DeliveryPrices(null, true, Product.class);
                	dp.setVisible(true);
                } catch (Exception e1) {
                	
                }
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    class ActionLogOff extends AbstractAction{
        private boolean exit = false;
        public ActionLogOff () {
            
        }
        public ActionLogOff (boolean exit) {
            this.exit= exit;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Remembers the selected category tab for the next session; the index is -1 when no
            // tab is selected.
            int sel = tabsProductCategories.getSelectedIndex();
            if (sel >= 0 && UgoConfig.readBoolGlobal("security.lock_product_groups")) 
                UgoConfig.lockTab = sel;
            else UgoConfig.lockTab = sel;
            
            // Pustaj sve stolove otvorene na ovom racunaru
            Base.exec("UPDATE tables SET opened=0 WHERE opened=" + UgoConfig.readInt("comp.broj"));
            // Committed before the frame goes away so other terminals see the tables as free.
            Base.commitTransaction();
            
            getFrame().dispose();
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            // With the exit flag the program ends here and no login screen is shown.
            if (exit) System.exit(0);
            Login login = null;
            try {
                login = new Login(UgoDesktop.getApplication(), kasa);
            } catch (IOException ex) {
                Logger.getLogger(UgoDesktopView.class.getName()).log(Level.SEVERE, null, ex);
            }
            login.getFrame().setVisible(true);

        }
    }
    static User user = null;
    class updateClockAction extends AbstractAction{
        @Override
        public void actionPerformed(ActionEvent e) {
            // A new formatter per tick, since SimpleDateFormat keeps mutable state and is not
            // meant to be shared.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            dateLabel.setText(sdf.format(new Date(System.currentTimeMillis())));
        }
    }
    class Discount extends AbstractAction {
        public Discount () { super(Language.get("Popust"));
        }
        public void actionPerformed(ActionEvent e){
                int selectedRow = jTableOrders.getSelectedRow();
                if (kasa.selectedTable != null){
                    // An empty order has nothing to discount.
                    if (kasa.selectedTable.order.orders.isEmpty()) return;
                    boolean adminGzadaIliOperater = false;
                    // Either the global operator setting or an admin/owner role grants the right,
                    // but general.discount must also be on.
                    if (UgoConfig.readBoolGlobal("operater.moze_davati_popust"))
                        adminGzadaIliOperater = true;
                    if (user.isAdminOrGazda()) adminGzadaIliOperater = true;
                    if (UgoConfig.readBoolGlobal("general.discount") && adminGzadaIliOperater){
                        System.out.println("Datealji popust");
                        java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                        KeyPadPanel ss = new KeyPadPanel(null, true, true, true);
                        ss.setAlwaysOnTop(true);
                        ss.setVisible(this.enabled);     // Prikazuje modalni dialog
                        java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                        if (ss.isInputSuccessfull()){
                        if (ss.getRezCheckPopust() == 1){           // Prva varijanta, dobijen postotak popusta iz POSa
                            // Stavi procenat na sve stavke
                            for (int j = 0; j < kasa.selectedTable.getRowCount(); j++){
                                Product p = (Product) Product.findById(kasa.selectedTable.getSaleItem(j).getInteger("product_id"));
                                if(p.getInteger("no_discount") != 1) // Popust nije dozvoljen za proizvode sa no_discount
                                    kasa.selectedTable.setValueAt(ss.getInputBD(), j, discountColumnIndex);
                            }
                        }
                        if (ss.getRezCheckPopust() == 2){           // Druga varijanta, postotak popusta samo za izabranu stavku
                            Product p = (Product) Product.findById(kasa.selectedTable.getSaleItem(selectedRow).getInteger("product_id"));
                            if(p.getInteger("no_discount") != 1) // Popust nije dozvoljen za proizvode sa no_discount
                                kasa.selectedTable.setValueAt(ss.getInputBD(), selectedRow, discountColumnIndex);
                        }
                        if (ss.getRezCheckPopust() == 3){           // Treca varijanta, dobije se nova UKUPNA cena i racuna se popust
                            SaleItem si = kasa.selectedTable.getSaleItem(selectedRow);
                            BigDecimal sto = new BigDecimal(100);
                            BigDecimal krajnaCena = ss.getInputBD();
                            // Mode 3 turns a new line total into a percentage: total 450 for
                            // amount 3 gives a unit price of 150.0000; against base 200 that is
                            // 0.7500, so the discount is 100 - 75 = 25%.
                            BigDecimal pojedinaCena = krajnaCena.divide(si.getBigDecimal("amount"), 4, RoundingMode.HALF_UP);
                            BigDecimal osnovnaCena = si.getBigDecimal("base_price");
                            BigDecimal popust = sto.subtract(pojedinaCena.divide(osnovnaCena, 4, RoundingMode.HALF_UP).multiply(sto));
                            if(Product.findById(si.getInteger("product_id")).getInteger("no_discount") != 1) // Popust nije dozvoljen za proizvode sa no_discount
                                kasa.selectedTable.setValueAt(popust, selectedRow, discountColumnIndex);
                        }
                        if (ss.getRezCheckPopust() == 4){           // Cetvrta varijanta, dobije se nova POJEDINACNA cena i racuna se popust
                            SaleItem si = kasa.selectedTable.getSaleItem(selectedRow);
                            BigDecimal sto = new BigDecimal(100);
                            BigDecimal pojedinaCena = ss.getInputBD();
                            BigDecimal osnovnaCena = si.getBigDecimal("base_price");
                            // Mode 4 takes a unit price directly: 180 against base 200 gives
                            // 0.9000, so the discount is 10%.
                            BigDecimal popust = sto.subtract(pojedinaCena.divide(osnovnaCena, 4, RoundingMode.HALF_UP).multiply(sto));
                            if(Product.findById(si.getInteger("product_id")).getInteger("no_discount") != 1) // Popust nije dozvoljen za proizvode sa no_discount
                                kasa.selectedTable.setValueAt(popust, selectedRow, discountColumnIndex);
                        }
                        if (ss.getRezCheckPopust() == 5){           // Peta varijanta, dobije se nova ukupna cena stola i popust se raspodeljuje na sve stavke
                            // Prvo ponisti popust na svim stavkama
                            for (int j = 0; j < kasa.selectedTable.getRowCount(); j++)
                                kasa.selectedTable.setValueAt(BigDecimal.ZERO, j, discountColumnIndex);
                            kasa.selectedTable.reloadOrder();
                            BigDecimal price = kasa.selectedTable.getPrice();
                            BigDecimal discountedPrice = ss.getInputBD();
                                // Total 1000 with a target of 850 gives 150 / 1000 = 0.1500, so
                                // each row gets 15%.
                                BigDecimal popust = ((price.subtract(discountedPrice).divide(price, 4, RoundingMode.HALF_UP)).multiply(new BigDecimal(100)));
                                // Stavi nove popuste
                                for (int j = 0; j < kasa.selectedTable.getRowCount(); j++)
                                    kasa.selectedTable.setValueAt(popust, j,  discountColumnIndex);
                                // Reloaded so getPrice reflects the rounded prices produced by the
                                // new percentages.
                                kasa.selectedTable.reloadOrder();
                                // Ponekad nije sav popust alociran
                                price = kasa.selectedTable.getPrice();
                                BigDecimal diff = discountedPrice.subtract(price);
                                // compareTo is used because equals would treat 0 and 0.00 as
                                // different values.
                                if ( BigDecimal.ZERO.compareTo(diff) != 0){
                                    // Razliku prebaci na prvu stavku tabele
                                    SaleItem si = kasa.selectedTable.getSaleItem(0);
                                    BigDecimal sto = new BigDecimal(100);
                                    BigDecimal krajnaCena = si.getBigDecimal("price").add(diff);
                                    BigDecimal pojedinaCena = krajnaCena.divide(si.getBigDecimal("amount"), 4, RoundingMode.HALF_UP);
                                    BigDecimal osnovnaCena = si.getBigDecimal("base_price");
                                    BigDecimal popustCorrection = sto.subtract(pojedinaCena.divide(osnovnaCena, 4, RoundingMode.HALF_UP).multiply(sto));
                                    kasa.selectedTable.setValueAt(popustCorrection, 0, discountColumnIndex);
                                }
                        }
                        // Reloading and firing the change makes the view show the recalculated
                        // prices; the row selection is then restored, since fireTableDataChanged
                        // clears it.
                        kasa.selectedTable.reloadOrder();
                        ((UTable) jTableOrders.getModel()).fireTableDataChanged();
                        if (selectedRow >= 0) jTableOrders.setRowSelectionInterval(selectedRow, selectedRow);
                    }
                    // Observers are notified even when the keypad input was cancelled.
                    kasa.notifyObservers(kasa.selectedTable);
                }
            }
        }
    }

    class BillingSummaryAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Only admins or owners may open the summary, unless barmen are allowed to see
            // receipts.
            if(!kasa.getUser().isAdminOrGazda() && !UgoConfig.readBoolGlobal("security.barman_can_see_receipts"))
                return;

            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            List<Sale> nonFiscalizedSales = Sale.getNonFiscalized();
            // Late fiscalization is offered only when unfiscalized sales exist, and it runs before
            // the summary opens.
            if (nonFiscalizedSales.size() > 0) {
                int reply = JOptionPane.showConfirmDialog(null, Language.get("Imate nefiskalizirane ra\u010dune. \u017delite ih fiskalizirati sada?"), Language.get("Nefiskalizirani racuni"), JOptionPane.YES_NO_OPTION);
                if (reply == JOptionPane.YES_OPTION) {
                    new NaknadnaFiskalizacijaService(null, true).run();
                }
            }
            BillingSumForm bf = new BillingSumForm(null, true, kasa, false, null);
            bf.setVisible(this.enabled);
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    class ERacunPregledAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!kasa.getUser().isAdminOrGazda() && !UgoConfig.readBoolGlobal("security.barman_can_see_receipts")) {
                return;
            }
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            ERacunPregledDialog.showDialog(null);
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }
    class TipsSummaryAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e){
            if(!kasa.getUser().isAdminOrGazda() && !UgoConfig.readBoolGlobal("security.barman_can_see_receipts")) {
                // Refused access is logged as well as granted access.
                Log.napojnica("Odbijen pristup 'Alati -> Pregled napojnica' (ugostiteljstvo) - nema ovlasti", kasa.getUser());
                return;
            }
            Log.napojnica("Otvaranje 'Alati -> Pregled napojnica' (ugostiteljstvo)", kasa.getUser());
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            List<Tip> nonFiscalizedTips = Tip.getNonFiscalizedTips();
            if (nonFiscalizedTips.size() > 0) {
                int reply = JOptionPane.showConfirmDialog(null,
                        Language.get("Imate nefiskalizirane napojnice. Želite ih fiskalizirati sada?"),
                        Language.get("Nefiskalizirane napojnice"), JOptionPane.YES_NO_OPTION);
                if (reply == JOptionPane.YES_OPTION) {
                    Log.napojnica("Naknadna fiskalizacija napojnica (ugostiteljstvo) - broj nefiskaliziranih: " + nonFiscalizedTips.size(), kasa.getUser());
                    // Late fiscalization of tips runs for the logged-in user's id.
                    new NaknadnaFiskalizacijaNapojniceService(null, true).run(kasa.getUser().getInteger("id"));
                }
            }
            // Otvara se pregled napojnica za prijavljenog korisnika
            TipsSumForm bf = new TipsSumForm(null, true, kasa, false, user);
            bf.setVisible(this.enabled);
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }
    class OfficeSettingsAction extends AbstractAction {
        public void actionPerformed (ActionEvent e) {
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            OfficeSettingsForm bf = new OfficeSettingsForm(null, true);
            bf.setVisible(this.enabled);
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    class PartialBillAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e){
            // Temporary users cannot split a bill.
            if(kasa.getUser().isTempUser())
                return;
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            PartialBillForm pb = new PartialBillForm(null, true, kasa);
            pb.setVisible(this.enabled);
            // Committed so the split is stored before the target table reloads its items.
            Base.commitTransaction();
            UTable t = Kasa.allTables.get(pb.rightTable);
            if (t != null){
                t.order.refreshItems();
                // Switches to the target table only if items actually ended up there.
                if (t.order.orders.size() > 0) setCurTable(pb.rightTable);
            }
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            ((UTable) jTableOrders.getModel()).fireTableDataChanged();
        }
    }


    class OpenTablesAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e){
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            OpenTables ot = new OpenTables(null, true, kasa);
            ot.setVisible(true);
            // Marks the chosen table as held by this computer, the value that logging off clears.
            kasa.selectedTable.model.setInteger("opened", UgoConfig.readInt("comp.broj"));
            kasa.selectedTable.model.saveIt();
            Base.commitTransaction();
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }
    class ProductGroupsAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e){
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            ProductGroupsDialog pgd = new ProductGroupsDialog(null, true);
            pgd.setVisible(true);
            // Product groups are reloaded before the tabs are rebuilt, so the tabs match the
            // edited groups.
            kasa.initProductGroups();
            refreshTabs();
            refresh();
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }
    class PriloziAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e){
                if (kasa.selectedTable == null) return;
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                Search ss = new Search(kasa, true);
                ss.setVisible(this.enabled);
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                // The last row is where an added side item appears.
                if (jTableOrders.getRowCount() > 0) jTableOrders.setRowSelectionInterval((int) jTableOrders.getRowCount() - 1, (int) jTableOrders.getRowCount() - 1);
        }
    }
    class NacinePripremeAction extends AbstractAction{
        @Override
        public void actionPerformed(ActionEvent e){
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            NacinePripremeDialog npd = new NacinePripremeDialog(null, true);
            npd.setVisible(true);
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }
    
    class ReportSoldByHoursAction extends AbstractAction{
        @Override
        public void actionPerformed(ActionEvent e){
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            ReportSoldByHours rep = new ReportSoldByHours(null, true);
            rep.setVisible(true);
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }
    class OrderControlAction extends AbstractAction{
        @Override
        public void actionPerformed(ActionEvent e) {
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            OrderControlForm oc = new OrderControlForm(null, true, kasa, imeKonobara);
            oc.setVisible(this.enabled);
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

            // Nakon kontrole porudzbina korisnik se odjavljuje
            jButtonLogoff.doClick();
        }

    }

}
