package rs.nom.dev.ugo.gui;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import org.javalite.activejdbc.Base;
import org.jdesktop.application.FrameView;
import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.services.RemoteSync;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Observer;
import rs.nom.dev.ugo.util.Utils;

public class UgoDesktopView extends FrameView implements Observer {

    Kasa kasa;
    JLabel waiterLabel = new JLabel();
    String imeKonobara;
    JMenu menuTools;
    JMenu menuERacuni;
    JMenuItem menuAddProd;
    JMenuItem menuAddCustomer;
    JMenuItem menuSearchCustomer;
    JMenuItem reportsMenuArticles3 =new JMenuItem();
    JMenuItem reportsMenuAllArticles =new JMenuItem();
    JMenuItem menuSearchProduct =new JMenuItem();
    JMenuItem menuPriceEditor =new JMenuItem();
    JMenuItem reportsStock =new JMenuItem();
    JMenuItem reportsNormWPrices =new JMenuItem();
    JMenuItem reportCustomerSales =new JMenuItem();
    JMenuItem reportDelivererSales =new JMenuItem();
    JMenuItem reportSoldByHours =new JMenuItem();
    JMenuItem reportSoldByTaxGroup=new JMenuItem();
    JMenuItem reportIzdatnica=new JMenuItem();

    JMenuItem reportsPayType =new JMenuItem();
    JMenuItem officeSettings =new JMenuItem();
    JMenuItem depositCash =new JMenuItem();
    JMenuItem menuBillingSummary=new JMenuItem();
    JMenuItem menuERacunPregled=new JMenuItem();
    JMenuItem menuTipsSummary=new JMenuItem();
    JMenuItem menuPartialBill=new JMenuItem(); 
    JMenuItem menuOrderControl=new JMenuItem();
    JMenuItem taxes=new JMenuItem();
    JMenuItem operaters=new JMenuItem();
    JMenuItem restrMenuItem=new JMenuItem();
    JMenuItem webReportsPasswordMenuItem=new JMenuItem();
    JMenuItem menuSearchKPD=new JMenuItem();
    JMenuItem menuKPDHelp=new JMenuItem();

    KeyEventDispatcher dispi;

    /* korisnici */
    static User user=null;

    private JButton btnLadica;
    private JButton btnPopust;
    private JButton btnSelTable;
    private JButton jBtnR1;
    private JButton jBtnSelectionAdd;
    private JButton jBtnSelectionDown;
    private JButton jBtnSelectionQty;
    private JButton jBtnSelectionQty1;
    private JButton jBtnSelectionRemove;
    private JButton jBtnSelectionSubstract;
    private JButton jBtnSelectionUp;
    private JButton jBtnTableCash;
    private JButton jBtnTableCheckout;
    private JButton jBtnTableDelivery;
    private JButton jButtonCook;
    private JButton jButtonPR;
    private JButton jButtonPromenaNacinaPlacanja;
    private JButton jButtonSendPrntAll;
    public JTable jTableOrders;
    private JMenu menuReceivings;
    private JMenu menuTaxes;
    private JMenu reportsMenu;
    private JMenuItem reportsMenuArticles;
    private JMenuItem reportsMenuArticles1;
    private JMenuItem reportsMenuArticles2;
    private JMenuItem reportsMenuArticles4;
    private JTabbedPane tabsProductCategories;

    class DepositCashAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The view's key dispatcher is taken off while the dialog is open, so it does not act
            // on keys typed into the dialog.
            final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.removeKeyEventDispatcher(dispi);
            DepositCashForm dc=new DepositCashForm(null, true);
            dc.setVisible(enabled);
            // The dispatcher is added back only after setVisible returns, which assumes the dialog
            // blocks until it is closed.
            kfm.addKeyEventDispatcher(dispi);
        }
        
    }
    
    class RecListAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.removeKeyEventDispatcher(dispi);
            RemoteSync.sync();
            ReceivingSearch rp = new ReceivingSearch(null, true, kasa);
            rp.setVisible(true);
            kfm.addKeyEventDispatcher(dispi);
        }
    }
    
    class LastNCFromRecAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {

            // Prikažite modalni dijalog za potvrdu
            int reply = JOptionPane.showConfirmDialog(
                    null,
                    Language.get("Dali ste sigurni?"),
                    "",
                    JOptionPane.YES_NO_OPTION);

            if (reply != JOptionPane.YES_OPTION) { // Ako korisnik nije kliknuo "Yes", izlazi
                return;
            }

            List<Article> articles = Article.findAll();
            int count = 0;

            for (Article a : articles) {
                // Takes the single most recent posted receiving item of type 0 for this article.
                // Ties on document date are broken by receiving id and then item id, so the last
                // entered line wins.
                String query = "SELECT receiving_items.price_buy, receiving_items.discount "
                        + " FROM receivings, receiving_items "
                        + " WHERE receivings.id = receiving_items.receiving_id AND receivings.type=0 AND receivings.posted=1 AND receiving_items.article_id=? "
                        + " ORDER BY receivings.document_date DESC, receivings.id DESC, receiving_items.receiving_id DESC, receiving_items.id DESC  "
                        + " LIMIT 1 ";
                List<Map> tmpRes = Base.findAll(query, a.getId());

                // An article that has never appeared on such a receiving keeps its current buy
                // price and is not counted.
                if (!tmpRes.isEmpty()) {
                    BigDecimal lastPriceBuy = (BigDecimal) tmpRes.get(0).get("price_buy");
                    // The stored discount is a percentage, so this gives the share of the price
                    // left after it. For example, a discount of 20 gives (100 - 20) / 100 = 0.8,
                    // and a buy price of 10.00 becomes 8.00. Dividing by 100 always has an exact
                    // decimal result, so the unscaled divide does not throw.
                    BigDecimal tmpDiscountRest = (new BigDecimal(100).subtract((BigDecimal) tmpRes.get(0).get("discount"))).divide(new BigDecimal(100));
                    BigDecimal newPriceBuy = lastPriceBuy.multiply(tmpDiscountRest);

                    a.setBigDecimal("price_buy", newPriceBuy);
                    a.saveIt();
                    count++;
                }
            }

            // Prikažite dijalog da su nabavne cijene postavljene nakon završetka
            JOptionPane.showMessageDialog(
                    null,
                    Language.get("Nabavne cijene su postavljene"),
                    "",
                    JOptionPane.INFORMATION_MESSAGE
                  
            );
        }

    }
    
    class TaxesAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.removeKeyEventDispatcher(dispi);
            // A failed admin check must still put the dispatcher back before returning, or the
            // view stops handling keys.
            if (!Utils.checkAdminPassword()) {
                kfm.addKeyEventDispatcher(dispi);
                return;
            }
            TaxForm tf = new TaxForm(null, true, null);
            tf.setVisible(true);
            kfm.addKeyEventDispatcher(dispi);
        }
    }

    class OperatersAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.removeKeyEventDispatcher(dispi);
            OperaterForm of = new OperaterForm(null, true);
            of.setVisible(true);
            kfm.addKeyEventDispatcher(dispi);
        }
    }

    class TableGroupsAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.removeKeyEventDispatcher(dispi);
            TableGroupsDialog tf = new TableGroupsDialog(null, true);
            tf.setVisible(true);
            kfm.addKeyEventDispatcher(dispi);
        }
    }

    class TablesAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.removeKeyEventDispatcher(dispi);
            TablesForm tf = new TablesForm(null, true);
            tf.setVisible(true);
            kfm.addKeyEventDispatcher(dispi);
        }
    }
    
    
    class SettingsAction extends AbstractAction 
    {
        private boolean adminOnly=false;

        public SettingsAction() {
        }

        public SettingsAction(boolean adminOnly) {
            this.adminOnly = adminOnly;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            
            final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.removeKeyEventDispatcher(dispi);
            
            // The password is asked only for the admin variant. The same flag is passed on to the
            // dialog.
            if (adminOnly)
                if (!Utils.checkAdminPassword()) {
                    kfm.addKeyEventDispatcher(dispi);
                    return;
                }
            
            SettingsDialog sd=new SettingsDialog(null, true, adminOnly);
            sd.setVisible(true);
            kfm.addKeyEventDispatcher(dispi);
        }
    }
    
    class PreviousYearsDBAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.removeKeyEventDispatcher(dispi);
            PreviousYearsForm pyf = new PreviousYearsForm(null, true, null);
            pyf.setVisible(true);
            kfm.addKeyEventDispatcher(dispi);
        }
    }
    
    class RecAddAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.removeKeyEventDispatcher(dispi);
            RemoteSync.sync();
            ReceivingForm pf=new ReceivingForm(null, true, kasa, 5);
            pf.setVisible(true);
            kfm.addKeyEventDispatcher(dispi);
        }
    }

    /**
     * Rebuilds labels, menus and buttons for the user currently held by kasa. It runs again after
     * every successful login, so every control must be set explicitly on each call.
     */
    public void refresh() {

        this.imeKonobara = kasa.getUser().getString("full_name");
        // Static field, so it is shared by every instance of this view.
        user = kasa.getUser();
        String ime=Language.get("Ime operatera")+": ";
        ime+=imeKonobara;
        waiterLabel.setText(ime);
        
        // Adding an item that is already in the menu moves it rather than duplicating it, so
        // repeated refreshes keep one entry.
        if (user.isTempUser()) {
            menuTools.add(menuOrderControl);
        }
        
        // Restricted mode disables nearly every action no matter the user level. Only the discount
        // button follows configuration.
        if (UgoDesktop.restricted) {
            restrMenuItem.setVisible(true);
            restrMenuItem.setEnabled(false);
            menuReceivings.setEnabled(false);
            menuTaxes.setEnabled(false);
            taxes.setEnabled(false);
            webReportsPasswordMenuItem.setEnabled(false);
            menuTools.setVisible(true);
            menuAddProd.setEnabled(false);
            menuSearchProduct.setEnabled(false);
            menuPriceEditor.setEnabled(false);
            menuAddCustomer.setEnabled(false);
            menuSearchCustomer.setEnabled(false);
            menuPartialBill.setEnabled(false);
            menuOrderControl.setEnabled(false);
            menuBillingSummary.setVisible(true);
            menuERacunPregled.setVisible(true);
            menuTipsSummary.setVisible(true);
            officeSettings.setEnabled(false);
            depositCash.setEnabled(false);
            reportCustomerSales.setEnabled(false);
            reportDelivererSales.setEnabled(false);
            reportSoldByHours.setEnabled(false);
            reportSoldByTaxGroup.setEnabled(false);
            btnSelTable.setEnabled(false);
            btnLadica.setEnabled(false);
            if (UgoConfig.readBoolGlobal("operater.moze_davati_popust")) {
                btnPopust.setEnabled(true);
            } else {
                btnPopust.setEnabled(false);
            }
            jBtnR1.setEnabled(false);
            jBtnSelectionAdd.setEnabled(false);
            jBtnSelectionDown.setEnabled(false);
            jBtnSelectionQty.setEnabled(false);
            jBtnSelectionQty1.setEnabled(false);
            jBtnSelectionRemove.setEnabled(false);
            jBtnSelectionSubstract.setEnabled(false);
            jBtnSelectionSubstract.setEnabled(false);
            jBtnSelectionUp.setEnabled(false);
            jBtnTableCash.setEnabled(false);
            jBtnTableCheckout.setEnabled(false);
            jBtnTableDelivery.setEnabled(false);
            jButtonCook.setEnabled(false); 
            
            jButtonSendPrntAll.setEnabled(false);
            // The dispatcher is removed here and is not added back anywhere in this method.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            
            jTableOrders.setEnabled(false);
            tabsProductCategories.setEnabled(false);
            
        } else {

            // Every report needs the licence flag. Levels below 30 see this one directly; other
            // levels need the global setting.
            reportsMenuArticles.setEnabled(
                            (UgoConfig.licence) 
                            &&
                            (
                                UgoConfig.readBoolGlobal("security.barman_can_see_reports") || kasa.getUser().getInteger("user_level_id") < 30)
                              
                    );
            reportsMenuArticles1.setEnabled(
                    UgoConfig.licence && (kasa.getUser().getInteger("user_level_id") < 30 || 
                        UgoConfig.readBoolGlobal("security.barman_can_see_product_sales"))
                );
            reportsMenuArticles2.setEnabled(UgoConfig.licence && kasa.getUser().getInteger("user_level_id") < 30);
            reportsMenuArticles3.setEnabled(UgoConfig.licence && kasa.getUser().getInteger("user_level_id") < 30);
            reportsMenuArticles4.setEnabled(UgoConfig.licence && kasa.getUser().getInteger("user_level_id") < 30);
            reportsMenuAllArticles.setEnabled(UgoConfig.licence && kasa.getUser().getInteger("user_level_id") < 30);
            reportsStock.setEnabled(UgoConfig.licence && kasa.getUser().getInteger("user_level_id") < 30);
            reportsNormWPrices.setEnabled(UgoConfig.licence && kasa.getUser().getInteger("user_level_id") < 30);
            reportsPayType.setEnabled(UgoConfig.licence && kasa.getUser().getInteger("user_level_id") < 30);
            reportCustomerSales.setEnabled(UgoConfig.licence && kasa.getUser().getInteger("user_level_id") < 30);
            reportDelivererSales.setEnabled(UgoConfig.licence && kasa.getUser().getInteger("user_level_id") < 30);
            
            reportSoldByHours.setEnabled(UgoConfig.licence && kasa.getUser().getInteger("user_level_id") < 30);
            reportSoldByTaxGroup.setEnabled(UgoConfig.licence && kasa.getUser().getInteger("user_level_id") < 30);
            reportIzdatnica.setEnabled(UgoConfig.licence && kasa.getUser().getInteger("user_level_id") < 30);
            

            menuAddProd.setEnabled(kasa.getUser().getInteger("user_level_id") < 30);
            menuOrderControl.setEnabled(kasa.getUser().getInteger("user_level_id") < 30);
            officeSettings.setEnabled(kasa.getUser().getInteger("user_level_id") < 30);
            taxes.setEnabled(kasa.getUser().getInteger("user_level_id") < 30);
            operaters.setEnabled(kasa.getUser().getInteger("user_level_id") < 30);
            menuPriceEditor.setEnabled(kasa.getUser().getInteger("user_level_id") < 30);
            // These three items share one rule: the receipts setting or an admin/owner user.
            menuBillingSummary.setEnabled(UgoConfig.readBoolGlobal("security.barman_can_see_receipts") || kasa.getUser().isAdminOrGazda());
            menuERacunPregled.setEnabled(UgoConfig.readBoolGlobal("security.barman_can_see_receipts") || kasa.getUser().isAdminOrGazda());
            menuTipsSummary.setEnabled(UgoConfig.readBoolGlobal("security.barman_can_see_receipts") || kasa.getUser().isAdminOrGazda());
            menuTaxes.setEnabled(kasa.getUser().isAdminOrGazda());
            // The e-invoice menu may not exist, so it is only touched when present.
            if (menuERacuni != null) {
                menuERacuni.setVisible(kasa.getUser().isAdminOrGazda());
            }
            menuSearchKPD.setEnabled(kasa.getUser().isAdminOrGazda());
            menuKPDHelp.setEnabled(kasa.getUser().isAdminOrGazda());
            
            depositCash.setEnabled(kasa.getUser().isAdminOrGazda());
            menuReceivings.setEnabled(kasa.getUser().isAdminOrGazda() || UgoConfig.readBoolGlobal("general.operater_gleda_primke"));

            jButtonPromenaNacinaPlacanja.setEnabled(kasa.getUser().isAdminOrGazda() || UgoConfig.readBoolGlobal("security.barman_can_see_receipts"));
            
            // When this till does not issue receipts, the payment buttons are also hidden and the
            // receivings, taxes, reports and tools menus are disabled.
            if (!UgoConfig.readBool("izdaje_racun")) {
                jBtnTableCash.setEnabled(false);
                jBtnTableCheckout.setEnabled(false);
                jBtnR1.setEnabled(false);
                jButtonSendPrntAll.setEnabled(false);
                jButtonPromenaNacinaPlacanja.setEnabled(false);
            
                jBtnTableCash.setVisible(false);
                jBtnTableCheckout.setVisible(false);
                jBtnR1.setVisible(false);
                jButtonSendPrntAll.setVisible(false);
                jButtonPromenaNacinaPlacanja.setVisible(false);
            
                menuReceivings.setEnabled(false);
                menuTaxes.setEnabled(false);
                reportsMenu.setEnabled(false);
                menuTools.setEnabled(false);
            }

            
            // Only level 30 exactly is affected. Other levels keep the decrease and quantity
            // buttons.
            if (!UgoConfig.readBoolGlobal("security.barman_can_decrease_amount")) {
                if (kasa.getUser().getInteger("user_level_id") == 30) {
                    jBtnSelectionSubstract.setEnabled(false);
                    jBtnSelectionQty.setEnabled(false);
                }
            }
            
            // The setEnabled calls from here on run after the blocks above and overwrite the state
            // of the same buttons, so the last assignment wins.
            boolean isTempU=kasa.getUser().isTempUser();
            jBtnTableCash.setEnabled(!isTempU);
            jBtnTableCheckout.setEnabled(!isTempU);
            jBtnR1.setEnabled(!isTempU);
            jButtonCook.setEnabled(!isTempU);
            
            // zbog NS jButtonPR
            if (kasa.selectedTable==null)
                jButtonPR.setEnabled(!isTempU);
            else
                jButtonPR.setEnabled(!isTempU && !kasa.selectedTable.order.getBoolean("is_ns"));
   
            jButtonPromenaNacinaPlacanja.setEnabled(!isTempU);
            jButtonSendPrntAll.setEnabled(!isTempU);
            
            // Order control is visible only to temp users, whatever its enabled state from the
            // level check.
            menuOrderControl.setVisible(isTempU);

            // ako je user level 10, izdaje racune samo ako je ukljuceno general.admin_izdaje_racun
            if (kasa.getUser().getInteger("user_level_id") == 10) {
                boolean adminRacun = UgoConfig.readBoolGlobal("general.admin_izdaje_racun");
                
                jBtnTableCash.setEnabled(adminRacun && !isTempU);
                jBtnTableCheckout.setEnabled(adminRacun && !isTempU);
                jBtnR1.setEnabled(adminRacun && !isTempU);

            }


            // This overrides the earlier temp-user setting for the cook button.
            jButtonCook.setEnabled(UgoConfig.readBoolGlobal("order.enabled") && !isTempU);

            // The selected index is read before removeAll, because removing the tabs clears the
            // selection.
            int sel = tabsProductCategories.getSelectedIndex();
            tabsProductCategories.removeAll();

            refreshTabs();
            // The previous tab is restored only when groups are locked and a tab had been
            // selected. Otherwise the first tab is selected, so refreshTabs must add at least one
            // tab, and enough tabs to reach the old index.
            if (!(sel >= 0 && UgoConfig.readBoolGlobal("security.lock_product_groups"))) {
                tabsProductCategories.setSelectedIndex(0);
            } else {
                tabsProductCategories.setSelectedIndex(sel);
            }
        }
    }

    private boolean login() {
        return login(true);
    }

    /**
     * Asks for a login only when several waiters are configured. Otherwise it returns true and
     * does not refresh. Passing false leaves the key dispatcher for the caller to manage.
     */
    private boolean login(boolean removeAddDispi) {
        boolean res = true;

        if (UgoConfig.readBoolGlobal("kasa.vise_konobara")) {
            if (removeAddDispi) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            }
            LoginModal login = null;
            try {
                login = new LoginModal(getFrame(), kasa);
            } catch (IOException ex) {
                Logger.getLogger(UgoDesktopView.class.getName()).log(Level.SEVERE, null, ex);
            }
            login.setVisible(true);
            if (removeAddDispi) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }

            // The view is refreshed only after a successful login. A cancelled or failed login
            // leaves the current user's controls as they were.
            if (login.successful) {
                refresh();
                res = true;
            } else {
                res = false;
            }
        }

        return res;
    }
    
    
    
/**
 * Returns the id of the first product with exactly this name, or -1 when none matches. The cast
 * expects the driver to return the id as an Integer.
 */
private int findIDByNameInTableProducts(String name) {
   
    // Dohvat id-a iz tablice products po nazivu
    Base.openTransaction();
    String query = "SELECT id FROM products WHERE name = ?";
    List<Map> result = Base.findAll(query, name);
    Base.commitTransaction();

    if (!result.isEmpty()) {
        Map<String, Object> row = result.get(0);
        return (Integer) row.get("id");
    } else {
        return -1;
    }        
}


    
/**
 * Sets the price of the product with the given id. The transaction is committed even when no row
 * matched, and that case only prints a message.
 */
private void spremiVrijednostNapojnice(BigDecimal napojnica, int idNapojnica) {
    Base.openTransaction();

    // Ažurirajte vrijednost u tablici products
    String updateQuery = "UPDATE products SET price = ? WHERE id = ?";
    int affectedRows = Base.exec(updateQuery,  napojnica, idNapojnica);

    Base.commitTransaction();

    if (affectedRows > 0) {
        System.out.println("Napojnica s ID-om " + idNapojnica + " uspješno unesena.");
    } else {
        System.out.println("Napojnica s ID-om " + idNapojnica + " nije pronađena.");
    }
}

     
}
