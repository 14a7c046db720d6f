/*
 * Runs the retail register window: a bill held in a table model that grows from barcode scans,
 * name search and optional product touch buttons, and changes through keyboard and button actions.
 * A KeyEventDispatcher keeps the barcode field focused and maps keys to the inner AbstractAction
 * classes. Every action that opens a modal dialog removes that dispatcher first and adds it back
 * afterwards. Checkout actions collect payment, customer or deliverer through dialogs and end in
 * sell_now, which records, prints and clears the bill. The static user and table are shared by all
 * of this, and menu and button states follow the user's role and global config.
 */
package rs.nom.dev.ugo.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import rs.nom.dev.tsk.KeyPadPanel;
import rs.nom.dev.tsk.KeyPadPanelNapojnica;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.ArticleGroup;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.Deliverer;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.print.AsciiDocMakerRetail;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.services.Log;
import rs.nom.dev.ugo.services.NaknadnaFiskalizacijaService;
import rs.nom.dev.ugo.services.RemoteSync;
import rs.nom.dev.ugo.services.SalesDiffXmlDB;
import rs.nom.dev.ugo.services.WebReportsTimerTask;
import rs.nom.dev.ugo.umodels.URetailItem;
import rs.nom.dev.ugo.util.Backup;
import rs.nom.dev.ugo.util.CertificateChecker;
import rs.nom.dev.ugo.util.DBUpdater;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.MsgBox;
import rs.nom.dev.ugo.util.Observable;
import rs.nom.dev.ugo.util.Observer;
import rs.nom.dev.ugo.util.Utils;
import rs.nom.dev.ugo.util.WrapLayout;

/**
 * Implements Observer so update can be reached both through that interface and from the
 * table-model listener added in the constructor. As with any Swing view, it should be built and
 * used on the event dispatch thread, since the constructor creates components and can open modal
 * message dialogs.
 */
public class UgoRetail extends FrameView implements Observer {

    /**
     * The single dispatcher instance used by every action. Removal matches by reference, so the
     * same object must be passed to both removeKeyEventDispatcher and addKeyEventDispatcher;
     * assigning a new dispatcher here after registration would leave the old one running.
     */
    KeyEventDispatcher dispi;
    /**
     * Menu items are created by field initializers, which run before the constructor body, so the
     * constructor can configure them and showLoginForm can change their enabled state again after
     * a user switch.
     */
    JMenuItem menuAddProd = new JMenuItem();
    JMenuItem searchProd = new JMenuItem();
    JMenuItem menuDeliveryPrices = new JMenuItem();
    JMenuItem reportsMenuArticlesDaily = new JMenuItem();
    JMenuItem reportsMenuRekapit = new JMenuItem();
    JMenuItem reportsMenuArticlesSoldArticles = new JMenuItem();
    JMenuItem reportsMenuArticlesWPrices = new JMenuItem();
    JMenuItem reportMenuOffers = new JMenuItem();
    JMenuItem reportCustomerSales = new JMenuItem();
    JMenuItem reportsPayType = new JMenuItem();
    JMenuItem menuAddCustomer = new JMenuItem();
    JMenuItem menuSearchCustomer = new JMenuItem();
    JMenuItem menuAddSupplier = new JMenuItem();
    JMenuItem menuSearchSupplier = new JMenuItem();
    JMenuItem menuBillingSummary = new JMenuItem();
    JMenuItem menuERacunPregled = new JMenuItem();
    JMenuItem menuTipsSummary = new JMenuItem();
    /**
     * Configured in initComponents rather than in the constructor body, because it belongs to the
     * file menu built there; the field initializer has already created it by the time
     * initComponents runs.
     */
    JMenuItem officeSettings = new JMenuItem();
    JMenuItem depositCash = new JMenuItem();
    JMenuItem menuArticleGroups = new JMenuItem();
    JMenuItem menuAddArticleGroup = new JMenuItem();
    JMenuItem recAddNew = new JMenuItem();
    JMenuItem recList = new JMenuItem();
    JMenuItem taxes = new JMenuItem();
    JMenuItem operaters = new JMenuItem();
    JMenuItem restrMenuItem = new JMenuItem();
    JMenuItem webReportsPasswordMenuItem = new JMenuItem();
    JMenuItem settings = new JMenuItem();

    /**
     * Assigned after the offline checkbox listener is attached; the listener reads it only when
     * clicked, and by then the constructor has finished assigning it.
     */
    Timer offlineBlinkTimer;

    /**
     * Created only when general.mp_show_product_groups is on; otherwise it stays null.
     */
    JTabbedPane tabsProductCategories;

    /**
     * Static, so every reader of getUser sees the same operator; both the constructor and a
     * successful showLoginForm overwrite it.
     */
    static User user;

    /**
     * Returns the operator currently stored, which after showLoginForm succeeds is the last user
     * who logged in there rather than the one who opened the window.
     */
    public static User getUser() {
        return user;
    }

    /**
     * Order matters here: initComponents creates every widget and menu the rest of the constructor
     * configures, so nothing may touch them before it runs. The dispatcher is registered before
     * the menus are filled, and restricted mode near the end takes it out again.
     */
    public UgoRetail(SingleFrameApplication app, User user) {

        super(app);

        UgoRetail.user = user;

        initComponents();

        getFrame().setBackground(new Color(245, 244, 231));

        getFrame().setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The title joins the translated label, the register number read from local config and the
        // version constant.
        getFrame().setTitle(Language.get("Kasa") + " " + rs.nom.dev.ugo.UgoConfig.read("kasa.broj") + UgoConfig.MALO_VER);
        jPanelZaDugmice.setBackground(new Color(245, 244, 231));
        // Replaces the colour set on the previous line, so the button strip ends up with the dark
        // colour.
        jPanelZaDugmice.setBackground(new Color(28, 45, 61));

        // Sees every key event before normal dispatch, including events aimed at other windows.
        // That is why each action that opens a dialog removes it while the dialog runs; otherwise
        // keys typed into the dialog would be pulled back to the barcode field.
        dispi = new KeyEventDispatcher() {

            public boolean dispatchKeyEvent(KeyEvent e) {
                // Runs for pressed, typed and released events alike: any key moves focus back to
                // the barcode field and retargets the event there, so typed digits land in that
                // field even when the table or a button had focus.
                if (!barcode.hasFocus()) {
                    barcode.requestFocus();
                    e.setSource(barcode);
                }
                // Only key presses trigger actions; typed and released events return false here
                // and continue to the barcode field as usual.
                if (e.getID() != KeyEvent.KEY_PRESSED) {
                    return false;
                }
                // Each handled key runs a fresh action instance directly with a null event and
                // then consumes the key. Returning true stops further dispatch, so Enter, the
                // arrows, the function keys, Delete and Insert never reach the focused component.
                switch (e.getKeyCode()) {
                    // Enter submits whatever digits are in the barcode field through
                    // BarcodeAddArticle.
                    case KeyEvent.VK_ENTER:
                        new BarcodeAddArticle().actionPerformed(null);
                        e.consume();
                        return true;
                    // Page Up and Page Down add or take away one unit on the selected row, the
                    // same as the plus and minus buttons.
                    case KeyEvent.VK_PAGE_UP:
                        new TableActionAdd().actionPerformed(null);
                        e.consume();
                        return true;
                    case KeyEvent.VK_PAGE_DOWN:
                        new TableActionSubstract().actionPerformed(null);
                        e.consume();
                        return true;
                    // End starts the card checkout and Home opens the quantity keypad for the
                    // selected row.
                    case KeyEvent.VK_END:
                        new TableActionCheckout().actionPerformed(null);
                        e.consume();
                        return true;
                    case KeyEvent.VK_HOME:
                        new TableActionQty().actionPerformed(null);
                        e.consume();
                        return true;
                    // The arrow keys only move the table selection; they never change quantities.
                    case KeyEvent.VK_UP:
                        new TableActionUp().actionPerformed(null);
                        e.consume();
                        return true;
                    case KeyEvent.VK_DOWN:
                        new TableActionDown().actionPerformed(null);
                        e.consume();
                        return true;
                    // F1 to F4 each send the same fixed command string to the print client and do
                    // nothing else.
                    case KeyEvent.VK_F1:
                        UgoPrintClient.sendToPrint("@@O\n");
                        e.consume();
                        return true;
                    case KeyEvent.VK_F2:
                        UgoPrintClient.sendToPrint("@@O\n");
                        e.consume();
                        return true;
                    case KeyEvent.VK_F3:
                        UgoPrintClient.sendToPrint("@@O\n");
                        e.consume();
                        return true;
                    case KeyEvent.VK_F4:
                        UgoPrintClient.sendToPrint("@@O\n");
                        e.consume();
                        return true;
                    // F5 opens the customer receipt flow, F6 the loyalty card prompt, F7 the
                    // discount keypad and F8 the cash sale.
                    case KeyEvent.VK_F5:
                        new TableActionR1().actionPerformed(null);
                        e.consume();
                        return true;
                    case KeyEvent.VK_F6:
                        new Loyality().actionPerformed(null);
                        e.consume();
                        return true;
                    case KeyEvent.VK_F7:
                        new Discount().actionPerformed(null);
                        e.consume();
                        return true;
                    case KeyEvent.VK_F8:
                        new TableActionCash().actionPerformed(null);
                        e.consume();
                        return true;
                    // F9 and Insert both open the name search; Delete removes the whole selected
                    // row.
                    case KeyEvent.VK_F9:
                        new InvokeSearchName().actionPerformed(null);
                        e.consume();
                        return true;
                    case KeyEvent.VK_DELETE:
                        new TableActionRemove().actionPerformed(null);
                        e.consume();
                        return true;
                    case KeyEvent.VK_INSERT:
                        new InvokeSearchName().actionPerformed(null);
                        e.consume();
                        return true;
                    // Any other key clears the warning line. On a touchscreen setup the dispatcher
                    // stops there; otherwise a letter from A to Z also opens the name search, and
                    // false is still returned so the key continues its normal dispatch.
                    default:
                        jLabelWarrning.setText("");
                        if (UgoConfig.readBool("kasa.touchscreen")) {
                            return false;
                        }
                        if (e.getKeyCode() >= KeyEvent.VK_A && e.getKeyCode() <= KeyEvent.VK_Z) {
                            new InvokeSearchName().actionPerformed(null);
                        }
                        break;

                }
                return false;
            }
        };
        // Registered once here; from now on each dialog-opening action is responsible for removing
        // and re-adding this same instance.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);


        // Holds a label across setAction, which replaces a component's text with the action's
        // name. The report actions have no name, so without saving and restoring the text the
        // items and buttons would end up blank.
        String text;
        menuAddProd.setName("manuAddProd");
        menuAddProd.setVisible(true);
        menuAddProd.setAction(new AddProductAction());
        menuAddProd.setText(Language.get("Dodaj artikal"));
        // Adding products is open to users for whom isAdminOrGazda is true, or to everyone when
        // general.mp_operater_vidi_nc is set.
        menuAddProd.setEnabled(user.isAdminOrGazda() || UgoConfig.readBoolGlobal("general.mp_operater_vidi_nc"));

        menuTools.add(menuAddProd);

        searchProd.setVisible(true);
        // The search item and jButtonSearch each get their own InvokeSearchName instance; the
        // class has no fields, so both behave the same.
        searchProd.setAction(new InvokeSearchName());
        // Text is set after setAction because setAction takes the action's name, and
        // InvokeSearchName has none.
        searchProd.setText(Language.get("Unos i pretraga artikala – sirovina"));

        menuTools.add(searchProd);


        menuDeliveryPrices.setVisible(true);
        // Opens the delivery price editor; unlike the add-product item it carries no role check of
        // its own here.
        menuDeliveryPrices.setAction(new DeliveryPriceEditor());
        menuDeliveryPrices.setText(Language.get("Cijene u dostavi"));

        menuTools.add(menuDeliveryPrices);
        menuTools.addSeparator();

        menuAddCustomer.setName("menuAddCustomer");
        menuAddCustomer.setVisible(true);
        // AddFirmAction asks for a customer type first, so cancelling that choice opens no form.
        menuAddCustomer.setAction(new AddFirmAction());
        menuAddCustomer.setText(Language.get("Dodaj novog kupca"));

        menuTools.add(menuAddCustomer);


        menuSearchCustomer.setName("menuSearchCustomer");
        menuSearchCustomer.setVisible(true);
        menuSearchCustomer.setAction(new SearchFirmAction());
        menuSearchCustomer.setText(Language.get("Pretraga kupaca"));

        menuTools.add(menuSearchCustomer);
        menuTools.addSeparator();

        menuAddArticleGroup.setVisible(true);
        menuAddArticleGroup.setAction(new AddArticleGroupAction());
        menuAddArticleGroup.setText(Language.get("Dodaj novu grupu artikla"));

        menuTools.add(menuAddArticleGroup);

        menuArticleGroups.setVisible(true);
        menuArticleGroups.setAction(new ReviewArticleGroupsAction());
        menuArticleGroups.setText(Language.get("Pregled grupa artikala"));

        menuTools.add(menuArticleGroups);
        menuTools.addSeparator();

        menuAddSupplier.setName("menuAddSupplier");
        menuAddSupplier.setVisible(true);
        menuAddSupplier.setAction(new AddSupplierAction());
        menuAddSupplier.setText(Language.get("Dodaj novog dobavljača"));

        menuTools.add(menuAddSupplier);

        menuSearchSupplier.setName("menuSuppliers");
        menuSearchSupplier.setVisible(true);
        menuSearchSupplier.setAction(new SearchSupplierAction());
        menuSearchSupplier.setText(Language.get("Pretraga dobavljača"));

        menuTools.add(menuSearchSupplier);
        menuTools.addSeparator();

        menuBillingSummary.setName("menuBillingSummary");
        menuBillingSummary.setVisible(true);
        menuBillingSummary.setAction(new BillingSummaryAction());
        menuBillingSummary.setText(Language.get("Pregled Računa"));
        // Receipt listings are visible to users for whom isAdminOrGazda is true, or to everyone
        // when security.barman_can_see_receipts is set.
        menuBillingSummary.setEnabled(UgoConfig.readBoolGlobal("security.barman_can_see_receipts") || user.isAdminOrGazda());

        menuTools.add(menuBillingSummary);

        menuERacunPregled.setName("menuERacunPregled");
        menuERacunPregled.setVisible(true);
        menuERacunPregled.setAction(new ERacunPregledAction());
        menuERacunPregled.setText("Pregled E-Računa");
        // Shares the receipt permission with the billing summary; ERacunPregledAction checks the
        // same condition again when it runs.
        menuERacunPregled.setEnabled(UgoConfig.readBoolGlobal("security.barman_can_see_receipts") || user.isAdminOrGazda());

        menuTools.add(menuERacunPregled);

        menuTipsSummary.setText(Language.get("Pregled Napojnica"));
        menuTipsSummary.setName("menuBillingSummary");
        menuTipsSummary.setAction(new TipsSummaryAction());
        menuTipsSummary.setText(Language.get("Pregled Napojnica"));
        // Same permission as the receipt views; TipsSummaryAction re-checks it and logs both
        // refused and granted attempts.
        menuTipsSummary.setEnabled(UgoConfig.readBoolGlobal("security.barman_can_see_receipts") || user.isAdminOrGazda());
        menuTipsSummary.setVisible(true);

        menuTools.add(menuTipsSummary);

        depositCash.setName("depositCash");
        depositCash.setVisible(true);
        // Opens the cash deposit form; only restricted mode disables this item.
        depositCash.setAction(new DepositCashAction());
        depositCash.setText(Language.get("Polog blagajne"));

        menuTools.add(depositCash);

        reportsMenuArticlesDaily.setText(Language.get("Dnevni Izvještaj"));
        reportsMenuArticlesDaily.setName("reportsMenuArticlesDaily");

        reportsMenu.add(reportsMenuArticlesDaily);


        // The text is read back after being set so it can be restored once setAction has replaced
        // it.
        text = reportsMenuArticlesDaily.getText();
        reportsMenuArticlesDaily.setAction(new ReportActionDaily());
        reportsMenuArticlesDaily.setText(text);
        // Each report item is enabled only while UgoConfig.licence is true; the surrounding
        // reports menu adds a separate permission check below.
        reportsMenuArticlesDaily.setEnabled(UgoConfig.licence);

        // The matching toolbar button gets its own ReportActionDaily instance, keeping the text it
        // received from the resource map.
        text = jButtonDnevniPromet.getText();
        jButtonDnevniPromet.setAction(new ReportActionDaily());
        jButtonDnevniPromet.setText(text);
        jButtonDnevniPromet.setEnabled(UgoConfig.licence);

        reportsMenuArticlesSoldArticles.setText(Language.get("Pregled prodaje po artiklu – utrošak sirovina"));
        reportsMenuArticlesSoldArticles.setName("reportsMenuArticlesSoldArticles");
        reportsMenu.add(reportsMenuArticlesSoldArticles);

        text = reportsMenuArticlesSoldArticles.getText();
        reportsMenuArticlesSoldArticles.setAction(new ReportActionSoldArticles());
        reportsMenuArticlesSoldArticles.setText(text);
        reportsMenuArticlesSoldArticles.setEnabled(UgoConfig.licence);

        // Same save, set and restore pattern as for the daily report button, applied to the
        // sold-articles button.
        text = jButtonPrometPoArtikli.getText();
        jButtonPrometPoArtikli.setAction(new ReportActionSoldArticles());
        jButtonPrometPoArtikli.setText(text);
        jButtonPrometPoArtikli.setEnabled(UgoConfig.licence);

        reportsMenuArticlesWPrices.setText(Language.get("Pregled artikala sa cijenama"));
        reportsMenuArticlesWPrices.setName("reportsMenuArticlesWPrices");
        reportsMenu.add(reportsMenuArticlesWPrices);

        text = reportsMenuArticlesWPrices.getText();
        reportsMenuArticlesWPrices.setAction(new ReportActionArticlesWPrices());
        reportsMenuArticlesWPrices.setText(text);
        reportsMenuArticlesWPrices.setEnabled(UgoConfig.licence);

        reportsMenuRekapit.setText(Language.get("Rekapitulacija prometa"));
        reportsMenuRekapit.setName("reportsMenuRekapit");
        reportsMenu.add(reportsMenuRekapit);

        text = reportsMenuRekapit.getText();
        reportsMenuRekapit.setAction(new ReportActionRekapit());
        reportsMenuRekapit.setText(text);
        reportsMenuRekapit.setEnabled(UgoConfig.licence);

        reportsPayType.setText(Language.get("Pregled prodaje po načinu plaćanja"));
        reportsPayType.setName("reportsPayType");
        reportsMenu.add(reportsPayType);

        text = reportsPayType.getText();
        reportsPayType.setAction(new ReportActionPayType());
        reportsPayType.setText(text);
        reportsPayType.setEnabled(UgoConfig.licence);

        reportMenuOffers.setText(Language.get("Lista ponuda"));
        reportMenuOffers.setName("reportMenuOffers");
        reportsMenu.add(reportMenuOffers);

        text = reportMenuOffers.getText();
        reportMenuOffers.setAction(new ReportActionOffers());
        reportMenuOffers.setText(text);
        reportMenuOffers.setEnabled(UgoConfig.licence);

        // This item has no name set and no licence check, unlike the report items above it.
        reportCustomerSales.setAction(new ReportCustomerSales());
        reportCustomerSales.setText(Language.get("Promet po Kupcima"));
        reportsMenu.add(reportCustomerSales);

        // Disabling the menu blocks all its items, whatever their own enabled state, for users
        // without report permission.
        reportsMenu.setEnabled(UgoConfig.readBoolGlobal("security.barman_can_see_reports") || user.isAdminOrGazda());

        recAddNew.setName("recAddNew");
        recAddNew.setVisible(true);
        recAddNew.setAction(new RecAddAction());
        recAddNew.setText(Language.get("Unos nove primke"));

        menuReceivings.add(recAddNew);

        recList.setName("recList");
        recList.setVisible(true);
        recList.setAction(new RecListAction());
        recList.setText(Language.get("Popis primki"));


        menuReceivings.add(recList);
        // Receipts of goods stay open to users for whom isAdminOrGazda is true, or to everyone
        // when general.operater_gleda_primke is set.
        if (!user.isAdminOrGazda() && !UgoConfig.readBoolGlobal("general.operater_gleda_primke")) {
            menuReceivings.setEnabled(false);
        }


        // The taxes item is later placed in the admin settings submenu, not directly in menuTaxes.
        taxes.setText(Language.get("Porezi"));
        taxes.setName("taxes");

        text = taxes.getText();
        taxes.setAction(new TaxesAction());
        taxes.setText(text);

        operaters.setName("operaters");
        operaters.setVisible(true);
        operaters.setAction(new OperatersAction());
        operaters.setText(Language.get("Operateri"));

        menuTaxes.add(operaters);

        // Taxes and operator management follow the role alone; TaxesAction still asks for the
        // admin password on top of this.
        if (user.isAdminOrGazda()) {
            taxes.setEnabled(true);
            operaters.setEnabled(true);
        } else {
            taxes.setEnabled(false);
            operaters.setEnabled(false);
        }


        restrMenuItem.setName("restrMenuItem");
        restrMenuItem.setVisible(true);
        // Opens the previous-years form; restricted mode keeps the item visible but disabled.
        restrMenuItem.setAction(new PreviousYearsDBAction());
        restrMenuItem.setText(Language.get("Pregled starih godina"));

        menuTaxes.add(restrMenuItem);

        /** Web izvjestaji dugme */
        webReportsPasswordMenuItem.setAction(new AbstractAction() {

            // Removes the dispatcher first; otherwise every key typed into the password field
            // would be pulled to the barcode field. An empty password keeps the stored one, a
            // value equal to the fixed literal in the check is refused, and any other value goes
            // through WebReportsTimerTask.changePassword with code 2 and is saved globally only if
            // that call does not throw. Both checkbox states are written once OK is pressed.
            public void actionPerformed( ActionEvent e ) {

                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                String newPassword = null;
                JPanel panel = new JPanel();
                panel.setLayout(new GridLayout(0, 2));
                JLabel label = new JLabel(Language.get("Nova lozinka:"));
                final JPasswordField pass = new JPasswordField();
                // Asks for focus once the password field is actually placed in the showing dialog,
                // since a request made before the option pane exists has no window to go to. With
                // the default constructor it unregisters itself after the first call.
                class RequestFocusListener implements AncestorListener {

                    private boolean removeListener;

                    public RequestFocusListener() {
                        this( true );
                    }

                    public RequestFocusListener( boolean removeListener ) {
                        this.removeListener = removeListener;
                    }

                    @Override
                    public void ancestorAdded( AncestorEvent e ) {
                        JComponent component = e.getComponent();
                        component.requestFocusInWindow();
                        if ( removeListener ) {
                            component.removeAncestorListener( this );
                        }

                    }

                    @Override
                    public void ancestorRemoved( AncestorEvent event ) {
                    }

                    @Override
                    public void ancestorMoved( AncestorEvent event ) {
                    }
                }
                pass.addAncestorListener( new RequestFocusListener() );
                pass.setPreferredSize(new Dimension(150, 30));
                panel.add(label);
                panel.add(pass);

                /* Unos da li su web izvjestaji aktivni */
                label = new JLabel(Language.get("Salji na web"));
                final JCheckBox chkEnabled = new JCheckBox();
                chkEnabled.setSelected(UgoConfig.readBoolGlobal("webreports.izvjestaji.enabled"));
                panel.add(label);
                panel.add(chkEnabled);

                /* Unos da li se primke salju webom */
                label = new JLabel(Language.get("Primke preko web"));
                final JCheckBox chkWebPrimke = new JCheckBox();
                chkWebPrimke.setSelected(UgoConfig.readBoolGlobal("webprimke.enabled"));
                panel.add(label);
                panel.add(chkWebPrimke);

                // This request runs before the dialog exists; the ancestor listener is what
                // actually puts the caret into the field.
                pass.requestFocusInWindow();
                final String[] options = {"OK", "Cancel"};
                // With custom options showOptionDialog returns the index of the chosen button, so
                // OK gives 0, which equals JOptionPane.OK_OPTION, while Cancel gives 1 and closing
                // the window gives -1; neither of those saves anything.
                int option = JOptionPane.showOptionDialog(null,
                        panel,
                        Language.get("Web"),
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.PLAIN_MESSAGE,
                        null,
                        options,
                        options[0]);
                if (option == JOptionPane.OK_OPTION) {
                    // Trimmed, so a password of only spaces counts as empty and leaves the stored
                    // one untouched.
                    newPassword = new String(pass.getPassword()).trim();
                    if ("1234".equals(newPassword)) {
                        JOptionPane.showMessageDialog(null, Language.get("Lozinka nije validna!"), "", JOptionPane.ERROR_MESSAGE);
                    } else if (!"".equals(newPassword)) {

                        try {
                            WebReportsTimerTask.changePassword(newPassword, 2);
                            UgoConfig.writeGlobal("webreports.izvjestaji.password", newPassword);
                        } catch (Exception ex) {
                            // A failed remote change shows the exception message and skips the
                            // local save, so local and remote passwords do not part ways.
                            JOptionPane.showMessageDialog(null, ex.getMessage());
                        }
                    }

                    // The checkboxes are stored as the strings yes and no, whatever happened to
                    // the password above.
                    UgoConfig.writeGlobal("webreports.izvjestaji.enabled", chkEnabled.isSelected() ? "yes" : "no");
                    UgoConfig.writeGlobal("webprimke.enabled", chkWebPrimke.isSelected() ? "yes" : "no");

                    // Reads the settings back after writing them, so the warning also appears when
                    // a new password was refused this time and the stored one still equals the
                    // literal.
                    if (UgoConfig.readBoolGlobal("webreports.izvjestaji.enabled")
                            && "1234".equals(UgoConfig.readGlobal("webreports.izvjestaji.password"))) {

                        JOptionPane.showMessageDialog(null, Language.get("Web izvjestaji nisu aktivni dok se ne smeni default password"), "", JOptionPane.WARNING_MESSAGE);
                    }
                }
                // Re-added on every path through this action, including Cancel.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });
        webReportsPasswordMenuItem.setText(Language.get("Lozinka za web"));
        menuTaxes.add(webReportsPasswordMenuItem);

        settings.setVisible(true);
        settings.setAction(new SettingsAction());
        settings.setText(Language.get("Podešavanja"));
        menuTaxes.add(settings);

        JMenu menuPodesavanjaAdmin = new JMenu(Language.get("Podešavanja - Admin"));

        JMenuItem menuItemPodesavanjaAdmin = new JMenuItem();
        // The true flag makes SettingsAction ask for the admin password before opening the dialog
        // in admin mode.
        menuItemPodesavanjaAdmin.setAction(new SettingsAction(true));
        menuItemPodesavanjaAdmin.setText(Language.get("Podešavanja - Admin"));
        menuPodesavanjaAdmin.add(menuItemPodesavanjaAdmin);

        menuPodesavanjaAdmin.add(taxes);

        JMenuItem menuItemPocetakRada = new JMenuItem();
        menuItemPocetakRada.setAction(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Dispatcher goes off before the password prompt so that the typed password is not
                // redirected to the barcode field.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                if (!Utils.checkAdminPassword()) {
                    // Admin password not entered, or wrong. Re-add dispatcher and return.
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                    return;
                }
                // Call ReinitDatabase as a block to reinitialize database from menu
                DBUpdater.reinitDatabase();
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });
        menuItemPocetakRada.setText(Language.get("Izbriši podatke za početak rada"));
        menuPodesavanjaAdmin.add(menuItemPocetakRada);

        JMenuItem menuItemSalesDiffXmlDB = new JMenuItem();
        menuItemSalesDiffXmlDB.setAction(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                if (!Utils.checkAdminPassword()) {
                    // Admin password not entered, or wrong. Re-add dispatcher and return.
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                    return;
                }
                try {
                    // Runs synchronously; any exception is only printed, and the dispatcher is
                    // restored afterwards either way.
                    new SalesDiffXmlDB(false).run();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });
        menuItemSalesDiffXmlDB.setText(Language.get("Razlike racuna XML/DB"));
        menuPodesavanjaAdmin.add(menuItemSalesDiffXmlDB);

        JMenuItem menuItemCertificateValidity = new JMenuItem();
        // menuItemCertificateValidity -> action that shows start and end date for certificate validity.
        menuItemCertificateValidity.setAction(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The dates come from CertificateChecker; index 0 is shown as the start and index
                // 1 as the end, each in Date's default toString form.
                try {
                    CertificateChecker certCheck = new CertificateChecker();
                    Date[] dates = certCheck.getCertDates();
                    // Build the dialog message panel
                    JPanel panel = new JPanel(new GridLayout(0, 1));  // One column, unlimited rows
                    JLabel labelFrom = new JLabel(Language.get("Od") + ": " + dates[0]);  // Label for start date
                    JLabel labelTo = new JLabel(Language.get("Do") + ": " + dates[1]);    // Label for end date
                    panel.add(labelFrom);
                    panel.add(labelTo);
                    if (!certCheck.isValid()) {
                        // Check if certificate is valid -> red NOT VALID
                        JLabel labelNotValid = new JLabel(Language.get("Certifikat nije validan"));
                        labelNotValid.setFont(new Font("Arial", Font.BOLD, 18));
                        labelNotValid.setForeground(Color.RED);
                        panel.add(labelNotValid);
                    }
                    // Show message dialog
                    JOptionPane.showMessageDialog(null, panel);
                } catch (Exception ex) {
                    // Any failure, including a missing certificate, ends in the generic error
                    // message, with the stack trace printed.
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(null, Language.get("Greška prilikom čitanja certifikata"), Language.get("Greška"), JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        menuItemCertificateValidity.setText(Language.get("Provjera certifikata"));
        menuPodesavanjaAdmin.add(menuItemCertificateValidity);

        JMenuItem menuItemQRCodeTest = new JMenuItem("Test QR Code");
        menuItemQRCodeTest.setAction(new AbstractAction() {

            // Builds one print command from a fixed prefix, the printer number (combo index plus
            // one, so escpos is 1, star 2 and image 3), a fixed tag, the trimmed text and a
            // closing marker. For example, choosing star with text " abc " sends the prefix, then
            // 2, the tag and abc. Blank text and Cancel print nothing.
            public void actionPerformed( ActionEvent e ) {

                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

                JPanel panel = new JPanel();
                panel.setLayout(new GridLayout(0, 2));

                final JTextField txtContent = new JTextField("IT Rjesenja");
                panel.add(new JLabel("Tekst"));
                panel.add(txtContent);

                panel.add(new JLabel("Printer"));

                final String[] items = {"escpos", "star", "image"};
                final JComboBox<String> comboType = new JComboBox<>(items);
                panel.add(comboType);

                final int res = JOptionPane.showConfirmDialog(null, panel, "Print QR Code", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

                if (res == JOptionPane.OK_OPTION ) {

                    String tekst = txtContent.getText();

                    if ( tekst == null || "".equals(tekst.trim()) ) {
                        // The early return must restore the dispatcher itself, since the shared
                        // re-add at the end is skipped.
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                        return;
                    }

                    UgoPrintClient.printQRCode("@@QR"
                            + ( comboType.getSelectedIndex() + 1 )
                            + "qr_test" + tekst.trim()
                            + "\n@@C");
                }

                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });
        menuItemQRCodeTest.setText("Print Test QR Code");
        menuPodesavanjaAdmin.add(menuItemQRCodeTest);

        JMenuItem menuDeliverers = new JMenuItem();
        menuDeliverers.setAction(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog is modal, so setVisible blocks and the dispatcher comes back only
                // after it closes.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                Deliverers d = new Deliverers(null, true);
                d.setVisible(true);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });
        menuDeliverers.setText(Language.get("Dostavljači"));
        menuPodesavanjaAdmin.add(menuDeliverers);


        menuTaxes.add(menuPodesavanjaAdmin);

        // Gates every admin entry at once: settings, web password, operators, previous years and
        // the whole admin submenu.
        menuTaxes.setEnabled(user.isAdminOrGazda());

        // The offline state lives only in the JVM system property application.offline, compared
        // case-insensitively with yes.
        jLabelOffline.setVisible("yes".equalsIgnoreCase(System.getProperty("application.offline")));
        jCheckBoxMenuItem1.setText(Language.get("Offline rad"));
        // Replaces the selected state set in initComponents, so the checkbox reflects the actual
        // property at start.
        jCheckBoxMenuItem1.setSelected("yes".equalsIgnoreCase(System.getProperty("application.offline")));
        jCheckBoxMenuItem1.addActionListener(new AbstractAction() {

            // Toggles the property and the blinking; the label is hidden explicitly on stop
            // because the timer may have left it visible.
            public void actionPerformed( ActionEvent e ) {

                if (jCheckBoxMenuItem1.isSelected()) {
                    System.setProperty("application.offline", "yes");
                    offlineBlinkTimer.start();
                } else {
                    System.setProperty("application.offline", "no");
                    offlineBlinkTimer.stop();
                    jLabelOffline.setVisible(false);
                }
            }
        });

        // Flips visibility every 500 ms, so the offline label is on for half a second and off for
        // half a second.
        offlineBlinkTimer = new Timer(500, new AbstractAction() {

            public void actionPerformed( ActionEvent e ) {
                jLabelOffline.setVisible(!jLabelOffline.isVisible());
            }
        });
        // Starts blinking right away when the window opens in offline mode.
        if ("yes".equalsIgnoreCase(System.getProperty("application.offline"))) {
            offlineBlinkTimer.start();
        }


        // Maloprodaja.restricted locks the window to viewing: item editing, payment buttons, the
        // barcode field and logout are disabled, and the dispatcher is removed so no keyboard
        // shortcut runs. The tools menu and billing summary are explicitly left visible.
        if (Maloprodaja.restricted) {
            restrMenuItem.setVisible(true);
            restrMenuItem.setEnabled(false);
            webReportsPasswordMenuItem.setEnabled(false);
            menuReceivings.setEnabled(false);
            taxes.setEnabled(false);
            menuTools.setVisible(true);
            menuAddProd.setEnabled(false);
            searchProd.setEnabled(false);
            menuAddCustomer.setEnabled(false);
            menuSearchCustomer.setEnabled(false);
            menuAddArticleGroup.setEnabled(false);
            menuArticleGroups.setEnabled(false);
            menuAddSupplier.setEnabled(false);
            menuSearchSupplier.setEnabled(false);
            menuBillingSummary.setVisible(true);
            officeSettings.setEnabled(false);
            depositCash.setEnabled(false);
            jButtonAdd.setEnabled(false);
            jButtonAmount.setEnabled(false);
            jButtonCards.setEnabled(false);
            jButtonCash.setEnabled(false);
            jButtonLogout.setEnabled(false);
            jButtonDel.setEnabled(false);
            jButtonNapojnica.setEnabled(false);
            jButtonDiscount.setEnabled(false);
            jButtonR1.setEnabled(false);
            jButtonSearch.setEnabled(false);
            jButtonSub.setEnabled(false);
            barcode.setEnabled(false);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        }

        // Ticks every second; kept in a local variable that the window-closing listener captures
        // to stop it.
        Timer t = new Timer(1000, new updateClockAction());
        t.start();

        // The date is formatted once here; only the time label is refreshed by the timer.
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        String formattedDate = df.format(new Date());

        jLabelDate.setText(Language.get("Datum") + ": " + formattedDate);
        jLabelDate.setSize(300, 20);

        // A null cursor makes the field inherit its parent's cursor.
        barcode.setCursor(null);
        // With the default JTable setting, installing a new model rebuilds the column model, so
        // the header titles and widths from initComponents are dropped and the widths below apply
        // instead.
        table.setModel(new TableModelRetail());
        // Every change of the bill, also one made from another window, runs update.
        table.getModel().addTableModelListener(e -> update(null, e));
        table.setEnabled(true);
        table.setOpaque(true);
        table.setFillsViewportHeight(true);
        table.setBackground(Color.WHITE);
        // Turning automatic resizing off lets the fixed widths below hold, with a horizontal
        // scroll bar when they exceed the view.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Addresses columns 0 to 9, so TableModelRetail must supply at least ten columns or
        // getColumn throws.
        table.getColumnModel().getColumn(0).setPreferredWidth(30);

        table.getColumnModel().getColumn(1).setPreferredWidth(100);
        table.getColumnModel().getColumn(2).setPreferredWidth(250);

        table.getColumnModel().getColumn(3).setPreferredWidth(90);
        table.getColumnModel().getColumn(4).setPreferredWidth(90);
        table.getColumnModel().getColumn(5).setPreferredWidth(50);
        table.getColumnModel().getColumn(6).setPreferredWidth(80);
        table.getColumnModel().getColumn(7).setPreferredWidth(90);
        table.getColumnModel().getColumn(8).setPreferredWidth(80);
        table.getColumnModel().getColumn(9).setPreferredWidth(130);


        // Optional touch layout: one tab per article group, each holding a button per visible
        // article, above a smaller bill table.
        if (UgoConfig.readBoolGlobal("general.mp_show_product_groups")) {
            final ProductTouchButtonAction productButtonAction = new ProductTouchButtonAction();

            tabsProductCategories = new JTabbedPane();
            tabsProductCategories.setFont(new Font("Arial", Font.PLAIN, 20));
            tabsProductCategories.setBackground(new Color(40, 84, 125));
            tabsProductCategories.setForeground(Color.WHITE);

            int productBtnFontSize = 20;
            // Out-of-range or missing sizes fall back to 20: a configured 14 is used, while 72 or
            // 3 keeps the default.
            Integer productBtnFontSizeCfg = UgoConfig.readIntGlobal("general.product_button_font_size");
            if (productBtnFontSizeCfg != null && productBtnFontSizeCfg >= 6 && productBtnFontSizeCfg <= 60) {
                productBtnFontSize = productBtnFontSizeCfg;
            }
            int productBtnFontStyle = (UgoConfig.readBoolGlobal("general.product_button_font_bold") ? Font.BOLD : Font.PLAIN);

            // Runs one article query per group, so start-up time grows with the number of groups.
            List<ArticleGroup> articleGroups = ArticleGroup.findAll();
            JButton btn;
            JPanel tabPanel;
            List<Article> articles;
            for (ArticleGroup pg : articleGroups) {
                tabPanel = new JPanel();
                tabPanel.setLayout(new WrapLayout(FlowLayout.LEFT));
                tabPanel.setBorder(BorderFactory.createEtchedBorder());
                tabPanel.setBackground(new Color(28, 45, 61));
                // Articles of the group are sorted by name, which fixes the button order inside
                // each tab.
                articles = Article.find("article_group_id=?", pg.getId()).orderBy("name ASC");

                String tmpName = "";
                for (Article art : articles) {
                    // Hidden articles are skipped, but the group still gets a tab even if none of
                    // its articles are visible.
                    if (!art.getBoolean("is_visible")) {
                        continue;
                    }

                    // All buttons share one action instance; it finds the article from the client
                    // property on the clicked button.
                    btn = new JButton(productButtonAction);
                    // The short name wins when it has any non-blank text; for example a short name
                    // of "Cola" shows Cola, while null or "  " falls back to the full name.
                    tmpName = (art.getString("short_name") != null && !art.getString("short_name").trim().equals("") ? art.getString("short_name") : art.getString("name"));
                    btn.setText(tmpName);
                    btn.putClientProperty("article", art);
                    btn.setFont(new Font("Arial", productBtnFontStyle, productBtnFontSize));
                    // The stored integer is read as RGB with full opacity; for example 0x28547D
                    // gives the same blue as the tabs (40, 84, 125).
                    btn.setBackground(new Color(art.getInteger("touch_button_color")));
                    btn.setForeground(new Color(0xFFFFFF));
                    btn.setPreferredSize(new Dimension(175, 70));

                    tabPanel.add(btn);
                }
                JScrollPane tmpJsp = new JScrollPane(tabPanel);
                tabsProductCategories.addTab(pg.getString("name"), tmpJsp);
                // The index is the tab just added, so each tab keeps the dark blue style.
                tabsProductCategories.setBackgroundAt(tabsProductCategories.getTabCount() - 1, new Color(40, 84, 125));
                tabsProductCategories.setForegroundAt(tabsProductCategories.getTabCount() - 1, Color.WHITE);
            }
            tabsProductCategories.setPreferredSize(new Dimension(980, 200));
            JScrollPane jsp2 = new JScrollPane(tabsProductCategories);

            // The group layout's table pane is taken out and replaced by a fresh scroll pane in a
            // one-column grid, which gives the tabs and the bill equal halves.
            mainPanel.remove(jScrollPane1);

            jScrollPane1 = new JScrollPane();

            final JPanel tmpJP = new JPanel(new GridLayout(0, 1));
            tmpJP.add(jsp2);
            tmpJP.add(jScrollPane1);
            jScrollPane1.setViewportView(table);

            mainPanel.add(tmpJP);
            // Placed with absolute bounds, so this panel keeps this size and position rather than
            // following the group layout's rules.
            tmpJP.setBounds(5, 90, 997, 425);

            // The hierarchy changed after layout, so each level is revalidated to recompute layout
            // and repainted to show it.
            table.revalidate();
            table.repaint();
            jScrollPane1.revalidate();
            jScrollPane1.repaint();
            tmpJP.revalidate();
            tmpJP.repaint();
            mainPanel.revalidate();
            mainPanel.repaint();
        }



        jLabelWarrning.setText("");



        // Shows the operator's full_name; showLoginForm rewrites this after a user switch.
        jLabelUser.setText(Language.get("Operater") + ": " + user.getString("full_name"));


        jLabelSumPrice.setForeground(new Color(255, 255, 255));
        jLabelSumPrice.setBackground(new Color(0, 0, 0));
        // The total is styled here in code, replacing the font and colours loaded from the
        // resource map.
        jLabelSumPrice.setFont(new Font("Arial", Font.BOLD, 42));


        jButtonLogout.setAction(new AbstractAction() {

            // Logout fires the same closing event as the window's close box, so both go through
            // the window listener that opens the login screen.
            public void actionPerformed( ActionEvent actionEvent ) {

                getFrame().dispatchEvent(new WindowEvent(getFrame(), WindowEvent.WINDOW_CLOSING));
            }
        });
        jButtonLogout.setText(Language.get("Izlaz"));

        // Setting actions replaces the button texts with the action names, such as + and -, except
        // where a text is set again afterwards.
        jButtonAdd.setAction(new TableActionAdd());
        jButtonSub.setAction(new TableActionSubstract());
        jButtonCash.setAction(new TableActionCash());
        jButtonDel.setAction(new TableActionRemove());
        jButtonDel.setText(Language.get("Izbriši"));
        jButtonDel.setFont(new Font("Tahoma", 0, 13));
        jButtonDel.setForeground(new Color(255, 255, 255));
        jButtonCards.setAction(new TableActionCheckout());
        jButtonDiscount.setAction(new Discount());
        jButtonDiscount.setText(Language.get("Popust RC"));
        jButtonLoyality.setAction(new Loyality());

        // Loyalty needs both general.discount and loyality; the action checks the same pair again
        // when it runs.
        jButtonLoyality.setEnabled(UgoConfig.readBoolGlobal("general.discount") && UgoConfig.readBoolGlobal("loyality"));
        // These two calls replace the licence-based state set earlier on the same buttons.
        jButtonDnevniPromet.setEnabled(user.isAdminOrGazda() || UgoConfig.readBoolGlobal("security.barman_can_see_reports"));
        jButtonPrometPoArtikli.setEnabled(user.isAdminOrGazda() || UgoConfig.readBoolGlobal("security.barman_can_see_reports"));
        // A user whose user_level_id is 10 may issue receipts only when general.admin_izdaje_racun
        // is set; in both branches temporary users get all three payment buttons disabled.
        boolean isTempU = user.isTempUser();
        if (user.getInteger("user_level_id") == 10) {
            boolean adminRacun = UgoConfig.readBoolGlobal("general.admin_izdaje_racun");
            jButtonCards.setEnabled(adminRacun && !isTempU);
            jButtonCash.setEnabled(adminRacun && !isTempU);
            jButtonR1.setEnabled(adminRacun && !isTempU);
        } else {
            jButtonCards.setEnabled(!isTempU);
            jButtonCash.setEnabled(!isTempU);
            jButtonR1.setEnabled(!isTempU);
        }

        jButtonNapojnica.setAction(new AbstractAction() {

            // Reads the bill total before anything else and logs each click with that amount.
            public void actionPerformed( ActionEvent actionEvent ) {
                BigDecimal iznos = ((TableModelRetail) table.getModel()).getFinallPrice();
                Log.napojnica("Klik na gumb NAPOJNICA (maloprodaja). Iznos računa: " + iznos, user);

                // Only a strictly positive total allows a napojnica; zero or negative totals are
                // refused and logged.
                if (iznos.compareTo(BigDecimal.ZERO) > 0) {
                    jButtonNapojnica.setText(Language.get("Napojnica"));
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

                    KeyPadPanelNapojnica napojnicaPanel = new KeyPadPanelNapojnica(null, true, true, true, iznos);
                    napojnicaPanel.setAlwaysOnTop(true);
                    // enabled is this anonymous action's own AbstractAction field, so the keypad
                    // is shown while this action is enabled.
                    napojnicaPanel.setVisible(enabled);

                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                    Log.napojnica("Modal NAPOJNICA (maloprodaja) - unesena vrijednost: " + napojnicaPanel.unesenaVrijednost + ", iznos računa: " + iznos, user);

                    // A null entry or one equal to zero at any scale (0 or 0.00) ends here without
                    // a sale.
                    if (napojnicaPanel.unesenaVrijednost != null && napojnicaPanel.unesenaVrijednost.compareTo(BigDecimal.ZERO) != 0) {
                        // The entered amount goes into the static Sale.napojnica before
                        // TableActionNapojnica starts the payment flow.
                        Sale.napojnica = napojnicaPanel.unesenaVrijednost;
                        Log.napojnica("Unos napojnice (maloprodaja) - iznos: " + napojnicaPanel.unesenaVrijednost + " EUR, iznos računa: " + iznos, user);
                        TableActionNapojnica tableActionNapojnica = new TableActionNapojnica();
                        // The event carries this anonymous action as its source;
                        // TableActionNapojnica does not read the event.
                        tableActionNapojnica.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "CommandString"));
                    }
                } else {
                    Log.napojnica("Pokušaj unosa napojnice odbijen - račun je 0 (maloprodaja).", user);
                    // The dispatcher is passed to MsgBox.show along with the message.
                    MsgBox.show(Language.get("Račun je 0, pa se ne može unjeti napojnica."), dispi);
                }
            }
        });
        jButtonNapojnica.setText(Language.get("Napojnica"));
        jButtonNapojnica.setForeground(new Color(0, 0, 0));
        // napojnica.use controls both the enabled state and visibility of the button.
        jButtonNapojnica.setEnabled(UgoConfig.readBoolGlobal("napojnica.use"));
        jButtonNapojnica.setVisible(UgoConfig.readBoolGlobal("napojnica.use"));

        // Action na WindowsEvent prilikom zatvaranja/isključivanja
        getFrame().addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing( WindowEvent we ) {
                // Takes the dispatcher out so keys stop going to this window's barcode field,
                // stops the clock, then shows a new login window. DISPOSE_ON_CLOSE, set earlier,
                // disposes this frame after the listeners run.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                t.stop();
                LoginMP login = null;
                try {
                    login = new LoginMP(app);
                } catch ( IOException ex ) {
                    Logger.getLogger(UgoRetail.class.getName()).log(Level.SEVERE, null, ex);
                }
                login.getFrame().setVisible(true);
            }
        });

        getFrame().addWindowFocusListener(new WindowAdapter() {

            // Restores the selection and scrolls to it when focus returns from another window.
            @Override
            public void windowGainedFocus( WindowEvent e ) {
                int selectedRow = table.getSelectedRow();
                if (selectedRow >= 0) {
                    table.setRowSelectionInterval(selectedRow, selectedRow);
                    table.scrollRectToVisible(table.getCellRect(selectedRow, 0, true));
                }
            }
        });

        // Takes the newest sale by date and shows its price with two decimals; with no sales the
        // label keeps its resource-map text.
        Sale lastSale = Sale.first("ORDER BY `date` DESC");
        if (lastSale != null) {
            jLabelLastSaleAmount.setText(Language.get("Zadnji račun") + ": " + String.format("%.2f", lastSale.getBigDecimal("price")));
        }

        // At start the register checks for sales still waiting for fiscalisation.
        List<Sale> nonFiscalizedSales = Sale.getNonFiscalized();

        if (nonFiscalizedSales.size() > 0) {
            // Age is taken from the first sale in the returned list and cut to whole hours; for
            // example 30.9 hours becomes 30 and shows the warning, while 29.9 becomes 29 and does
            // not.
            long diff = System.currentTimeMillis() - (nonFiscalizedSales.get(0).getDate("date").getTime());
            // sati
            diff = diff / 3600000;
            if (diff >= 30) {
                // HTML in a JLabel gives the multi-line, large red warning inside a standard error
                // dialog.
                final String message = "<html>" + Language.get("Imate nefiskaliziranih računa više od 30h !!!") + "<br>" + Language.get("Molimo Vas da ne nastavljate s radom !!!") + "<br>" + Language.get("1. PROVJERITE IMA LI INTERNETA") + "<br/>" + Language.get("2. ALATI -> RAČUNI Fiskalizirajte") + "<br><br></html>";
                JLabel label = new JLabel(message);
                label.setFont(new Font("Arial", Font.BOLD, 36));
                label.setForeground(Color.RED);

                JOptionPane.showMessageDialog(null, label, Language.get("Greska"), JOptionPane.ERROR_MESSAGE);
            }
        }

        // The delivery button is created only when dostava is configured, and it joins jPanel2
        // under the receipt button.
        if (UgoConfig.readBoolGlobal("dostava")) {
            JButton jButtonDostava = new JButton();
            jButtonDostava.setAction(new TableActionDelivery());
            jButtonDostava.setBackground(new Color(40, 84, 125));
            jButtonDostava.setForeground(new Color(255, 255, 255));
            jButtonDostava.setText(Language.get("Dostava"));
            jPanel2.add(jButtonDostava);
        }

        // Final focus request so scanning can start right away.
        barcode.requestFocus();
    }

    /**
     * Observer callback, run on every change of the bill's table model: refreshes the total and
     * clears the barcode field for the next scan. Exceptions from the focus request are only
     * printed.
     */
    public void update( Observable o, Object arg ) {
        // Prints a trace line to standard output on every bill change.
        System.out.println("Updejtam");
        // Reads the total from the model each time rather than keeping a running sum in the view.
        jLabelSumPrice.setText(String.format("%.2f", ((TableModelRetail) (table.getModel())).getFinallPrice()));
        try {
            // Clearing the field on every model change also wipes any half-typed code.
            barcode.setText("");
            barcode.requestFocusInWindow();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Returns keyboard focus to the barcode field.
     */
    public void fokusirajBarCode(){
        barcode.requestFocus();   
    }
    
    /**
     * The unit price is price_sell plus feedback_compensation; for example 2.50 plus 0.10 gives
     * 2.60. Unlike the scan path, no quantity dialog is shown, and afterwards the first row is
     * selected rather than the row just placed. A null article is ignored.
     */
    public void addArticleToSale(Article article, BigDecimal amount) {
        if (article == null) {
            return;
        }
        BigDecimal priceSell = article.getBigDecimal("price_sell").add(article.getBigDecimal("feedback_compensation"));
        // The returned position indexes getBoughtItems directly, so the model's list order must
        // match what this code expects.
        int position = ((TableModelRetail) table.getModel()).placeArticle(article, amount);
        ((URetailItem) ((TableModelRetail) table.getModel()).getBoughtItems().get(position)).setFinRItemPriceSingle(priceSell);
        jLabelSumPrice.setText(String.format("%.2f", ((TableModelRetail) (table.getModel())).getFinallPrice()));
        if (table.getRowCount() > 0) {
            table.setRowSelectionInterval(0, 0);
        }
    }
    
    /**
     * Places the article through placeArticleNew, then sets the offer price as an override and the
     * offer discount, with null treated as zero. The offer price itself is passed on as given,
     * null included.
     */
    public void addArticleToSale(Article article, BigDecimal amount, BigDecimal offerPrice, BigDecimal offerDiscount) {
        if (article == null) {
            return;
        }
        int position = ((TableModelRetail) table.getModel()).placeArticleNew(article, amount);
        URetailItem ri = ((URetailItem) ((TableModelRetail) table.getModel()).getBoughtItems().get(position));
        ri.setPriceSellOverride(offerPrice);
        ri.setPop(offerDiscount != null ? offerDiscount : BigDecimal.ZERO);
        jLabelSumPrice.setText(String.format("%.2f", ((TableModelRetail) (table.getModel())).getFinallPrice()));
        if (table.getRowCount() > 0) {
            table.setRowSelectionInterval(0, 0);
        }
    }

    /**
     * Returns quantity and unit price for a new item. removeDispi says whether this method must
     * remove and restore the dispatcher itself; callers that already removed it pass false.
     */
    private BigDecimal[] showKolicinaCijenaDijalog(Article art, boolean removeDispi) {
        final BigDecimal priceSell = art.getBigDecimal("price_sell").add(art.getBigDecimal("feedback_compensation"));
        // Default answer: one unit at price_sell plus feedback_compensation.
        final BigDecimal[] res = {BigDecimal.ONE, priceSell};
        // With general.mp_dijalog_cijena off no dialog appears and the defaults are used
        // unchanged.
        if (!UgoConfig.readBoolGlobal("general.mp_dijalog_cijena")) {
            return res;
        }
        if (removeDispi) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        }
        // The keypad opens with quantity 1 in the first field and the computed price in the
        // second.
        KeyPadPanel ss = new KeyPadPanel(null, true, false, false, true);
        ss.text.setText(BigDecimal.ONE.toPlainString().replace(",", "."));
        ss.text2.setText(priceSell.toPlainString().replace(",", "."));
        ss.text2.requestFocusInWindow();
        ss.text2.selectAll();
        // This listener stays attached, so every time the price field is shown it takes focus and
        // selects all its text, ready to be overtyped.
        ss.text2.addAncestorListener(new AncestorListener() {

            @Override
            public void ancestorAdded( AncestorEvent event ) {
                final JFormattedTextField component = (JFormattedTextField) event.getComponent();
                component.requestFocusInWindow();
                component.selectAll();
            }

            @Override
            public void ancestorRemoved( AncestorEvent event ) {
            }

            @Override
            public void ancestorMoved( AncestorEvent event ) {
            }
        });
        ss.setAlwaysOnTop(true);
        ss.setVisible(true);
        if (removeDispi) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
        // Cancelling returns null, and every caller then skips adding the item.
        if (ss.isInputSuccessfull()) {
            res[0] = ss.getInputBD();
            res[1] = ss.getValue2();
        } else {
            return null;
        }
        return res;
    }

    /**
     * Shared by all touch buttons; the clicked button's article property tells it which article to
     * add.
     */
    class ProductTouchButtonAction extends AbstractAction {

        public void actionPerformed( ActionEvent e ) {
            Article art = (Article) ((JButton) e.getSource()).getClientProperty("article");
            BigDecimal[] kolicinaCijena = showKolicinaCijenaDijalog(art, true);
            if (kolicinaCijena != null) {
                // Adds with the quantity and price from the dialog, then selects and scrolls to
                // the resulting row; position is used as a table row index here.
                int position = ((TableModelRetail) table.getModel()).placeArticle(art, kolicinaCijena[0]);
                ((URetailItem) ((TableModelRetail) table.getModel()).getBoughtItems().get(position)).setFinRItemPriceSingle(kolicinaCijena[1]);
                jLabelSumPrice.setText(String.format("%.2f", ((TableModelRetail) (table.getModel())).getFinallPrice()));
                table.setRowSelectionInterval(position, position);
                table.scrollRectToVisible(table.getCellRect(position, 0, true));
            }
        }
    }

    /**
     * Adds an article by exact barcode match when Enter is pressed in the barcode field.
     */
    class BarcodeAddArticle extends AbstractAction {

        public void actionPerformed( ActionEvent e ) {

            jLabelWarrning.setText("");
            // Requires focus on the field and digits only; the digits-only check also means the
            // query condition receives nothing but digits.
            if (barcode.hasFocus() && barcode.getText().matches("[0-9]+")) {
                List<Article> articles = Article.find("barcode=" + barcode.getText());
                // Exactly one match is added; several matches or none leave the text in the field
                // and show a warning instead.
                if (articles.size() == 1) {

                    BigDecimal[] kolicinaCijena = showKolicinaCijenaDijalog(articles.get(0), true);
                    if (kolicinaCijena != null) {
                        int position = ((TableModelRetail) table.getModel()).placeArticle(articles.get(0), kolicinaCijena[0]);

                        ((URetailItem) ((TableModelRetail) table.getModel()).getBoughtItems().get(position)).setFinRItemPriceSingle(kolicinaCijena[1]);
                        jLabelSumPrice.setText(String.format("%.2f", ((TableModelRetail) (table.getModel())).getFinallPrice()));
                        // Moves the selection one row up after adding, or to the last row when
                        // none was selected.
                        new TableActionUp().actionPerformed(null);
                    }
                    jLabelWarrning.setText("");
                    barcode.setText("");

                } else if (articles.size() > 1) {
                    jLabelWarrning.setText(Language.get("Postoji više artikala sa datim barcodom"));

                } else if (articles.size() == 0) {
                    jLabelWarrning.setText(Language.get("Ne postoji artikal sa tim barcodom!"));
                }
            }
        }
    }

    /**
     * Performing this action has no effect.
     */
    class ProductAction extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
        }
    }

    /**
     * With five rows: no selection picks row 4, row 3 moves to row 2, and row 0 stays at 0.
     */
    class TableActionUp extends AbstractAction {

        public TableActionUp() {
            super("Gore", null);
        }

        public void actionPerformed( ActionEvent ae ) {
            int selectedRow = table.getSelectedRow();
            int newSelectedRow = -1;
            if (table.getRowCount() > 0) {
                if (selectedRow == -1) {
                    newSelectedRow = table.getRowCount() - 1;
                } else if (selectedRow > 0 && selectedRow < table.getRowCount()) {
                    newSelectedRow = selectedRow - 1;
                } else {
                    newSelectedRow = selectedRow;
                }
                table.setRowSelectionInterval(newSelectedRow, newSelectedRow);
                table.scrollRectToVisible(table.getCellRect(newSelectedRow, 0, true));
            }
        }
    }

    /**
     * With five rows: no selection picks row 0, row 2 moves to row 3, and row 4 stays at 4. Unlike
     * moving up, this does not scroll.
     */
    class TableActionDown extends AbstractAction {

        public TableActionDown() {
            super("Dolje", null);
        }

        public void actionPerformed( ActionEvent ae ) {
            int selectedRow = table.getSelectedRow();
            int newSelectedRow = -1;
            if (table.getRowCount() > 0) {
                if (selectedRow == -1) {
                    newSelectedRow = 0;
                } else if (selectedRow >= 0 && selectedRow < table.getRowCount() - 1) {
                    newSelectedRow = selectedRow + 1;
                } else {
                    newSelectedRow = selectedRow;
                }
                table.setRowSelectionInterval(newSelectedRow, newSelectedRow);
            }
        }
    }

    /**
     * Adds one unit to the selected row; nothing happens with an empty table or no selection,
     * though the barcode field is still cleared.
     */
    class TableActionAdd extends AbstractAction {

        public TableActionAdd() {
            super("+", null);
        }

        public void actionPerformed( ActionEvent ae ) {
            int selectedRow = table.getSelectedRow();
            if (table.getRowCount() > 0 && (selectedRow != -1)) {
                ((TableModelRetail) table.getModel()).addOneArticle(selectedRow);
                // The table takes focus before the row is reselected, and the barcode field then
                // takes it back at the end.
                table.grabFocus();
                table.setRowSelectionInterval(selectedRow, selectedRow);
                jLabelSumPrice.setText(String.format("%.2f", ((TableModelRetail) (table.getModel())).getFinallPrice()));
            }
            barcode.setText("");
            barcode.requestFocus();
        }
    }

    /**
     * Takes one unit from the selected row and refreshes the total.
     */
    class TableActionSubstract extends AbstractAction {

        public TableActionSubstract() {
            super("-", null);
        }

        public void actionPerformed( ActionEvent ae ) {
            int selectedRow = table.getSelectedRow();

            if (table.getRowCount() > 0 && (selectedRow != -1)) {
                ((TableModelRetail) table.getModel()).removeArticle(selectedRow);
                table.grabFocus();
                jLabelSumPrice.setText(String.format("%.2f", ((TableModelRetail) (table.getModel())).getFinallPrice()));
                // If the index is no longer valid after removeArticle, the reselect throws
                // IllegalArgumentException and the empty catch lets the action go on.
                try {
                    table.setRowSelectionInterval(selectedRow, selectedRow);
                } catch ( Exception e ) {
                }
            }
            barcode.setText("");
            barcode.requestFocus();

        }
    }

    /**
     * Opens the keypad for the selected row's quantity; enabled again refers to this action's own
     * AbstractAction field.
     */
    class TableActionQty extends AbstractAction {

        public TableActionQty() {
            super("Kol", null);
        }

        public void actionPerformed( ActionEvent ae ) {
            int selectedRow = table.getSelectedRow();
            if (selectedRow > -1) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                KeyPadPanel ss = new KeyPadPanel(null, true, false);
                ss.setAlwaysOnTop(true);
                ss.setVisible(enabled);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                // compareTo ignores scale, so both 0 and 0.00 are rejected by this check.
                if (ss.isInputSuccessfull() && ss.getInputBD().compareTo(BigDecimal.ZERO) != 0) {
                    ((TableModelRetail) table.getModel()).setNumArticles(selectedRow, ss.getInputBD());
                    // With dialog_kolicina_dva_reda set, the keypad's second value is also stored
                    // as the row's divider.
                    if ( UgoConfig.readBoolGlobal("dialog_kolicina_dva_reda") ) {
                        ((TableModelRetail) table.getModel()).setArticleValueDivider(selectedRow, ss.getValue2() );
                    }
                }
                // The row is reselected and the total refreshed even when the input was cancelled
                // or zero.
                table.setRowSelectionInterval(selectedRow, selectedRow);
                table.scrollRectToVisible(table.getCellRect(selectedRow, 0, true));
                jLabelSumPrice.setText(String.format("%.2f", ((TableModelRetail) (table.getModel())).getFinallPrice()));
            }
            barcode.setText("");
            barcode.requestFocus();

        }
    }

    /**
     * Removes the selected row entirely, whatever its quantity.
     */
    class TableActionRemove extends AbstractAction {

        public TableActionRemove() {
        }

        public void actionPerformed( ActionEvent ae ) {
            int selectedRow = table.getSelectedRow();
            if (selectedRow > -1) {

                ((TableModelRetail) table.getModel()).removeWholeArticle(table.getSelectedRow());
                jLabelSumPrice.setText(String.format("%.2f", ((TableModelRetail) (table.getModel())).getFinallPrice()));
            }
            // Runs even with nothing selected; after a removal it picks the next row up, or the
            // last row when the selection was cleared.
            new TableActionUp().actionPerformed(null);
        }
    }

    /**
     * Searches for an article by name for the barcode currently typed, and records that barcode on
     * the search result.
     */
    class TableActionAddBarcode extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {

            // matches("") is true only for an empty string, so any character, even a space, opens
            // the search.
            if (!(barcode.getText().toString()).matches("")) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                Search ss = new Search(null, null, enabled, true, 0, null, null, true, true);
                ss.setVisible(enabled);
                String bar = barcode.getText();
                if (ss.isSuccessfull()) {

                    URetailItem riSlanje = ss.getRetailItemZaSlanje();
                    // The barcode is set on the item returned by the search, and that item's
                    // article is then placed in the bill.
                    riSlanje.setBarcode(bar);
                    // false is passed because this action already took the dispatcher out.
                    BigDecimal[] kolicinaCijena = showKolicinaCijenaDijalog(riSlanje.getArticle(), false);

                    if (kolicinaCijena != null) {

                        int position = ((TableModelRetail) table.getModel()).placeArticle(riSlanje.getArticle(), kolicinaCijena[0]);
                        ((URetailItem) ((TableModelRetail) table.getModel()).getBoughtItems().get(position)).setFinRItemPriceSingle(kolicinaCijena[1]);
                        jLabelSumPrice.setText(String.format("%.2f", ((TableModelRetail) (table.getModel())).getFinallPrice()));
                    }
                }
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            } else {
                jLabelWarrning.setText("<-- " + Language.get("Unesite barcode prvo"));
            }
            barcode.setText("");
            barcode.requestFocus();

        }
    }

    /**
     * The shorter overloads fill missing arguments with null and all end in the six-argument
     * version.
     */
    private synchronized void sell_now( long paymentTypeId, Long customerId, String paragon, String note ) {
        sell_now( paymentTypeId, customerId, paragon, note, null, null );
    }

    private synchronized void sell_now( long paymentTypeId, Long customerId, String paragon, String note, String generalNote ) {
        sell_now( paymentTypeId, customerId, paragon, note, null, generalNote );
    }

    private synchronized void sell_now( long paymentTypeId, Long customerId, String paragon, String note, Integer delivererID ) {
        sell_now( paymentTypeId, customerId, paragon, note, delivererID, null );
    }

    /**
     * Records the bill as a sale, prints it and starts a new bill. A positive id from
     * Sale.sellRetail counts as success; a negative id still gets printed after its sign is
     * flipped, with a warning in some cases; zero does neither.
     */
    private synchronized void sell_now( long paymentTypeId, Long customerId, String paragon, String note, Integer delivererID, String generalNote ) {

        // A loyalty bill always charges the customer found by the card, whatever customerId the
        // caller passed.
        if ( ( (TableModelRetail) table.getModel() ).is_loyality ) {
            customerId = ( (TableModelRetail) table.getModel() ).customerID;
        }

        long sellId = Sale.sellRetail( ( (TableModelRetail) table.getModel() ).getBoughtItems(), paymentTypeId,
                                       customerId, paragon, user, note, delivererID, generalNote );

        if ( sellId < 0 ) {
            // The warning needs the property to be exactly no (any case), which only happens after
            // the offline checkbox is cleared; unset or yes shows nothing.
            if ( "no".equalsIgnoreCase( System.getProperty( "application.offline" ) ) ) {
                PaymentType pt = PaymentType.findById( paymentTypeId );
                // Payment types whose type is 4 never get the warning.
                if ( pt.getInteger( "type" ) != 4 ) {
                    MsgBox.show( "<html><center>" + Language.get(
                            "Zbog greške u Internet komunikacji račun će biti izdan bez JIR-a." ) + "<br/>" +
                            Language.get( "Fiskalizirajte ga kasnije!" ) + "</center></html>", dispi );
                }
            }
            // Flipped so the printing branch below treats it as a normal id; for example -57
            // becomes 57.
            sellId = -sellId;
        }
        if ( sellId > 0 ) {
            // Card payments (type 1) print general.card_receipt_count copies and cash (type 2)
            // general.cash_receipt_count, with 1 when unset; for example a card count of 2 prints
            // twice, and a count of 0 prints nothing.
            int numCopies = 1;
            if ( PaymentType.findById( paymentTypeId ).getInteger( "type" ) == 1 ) {
                Integer cfgCount = UgoConfig.readIntGlobal( "general.card_receipt_count" );
                numCopies = cfgCount != null ? cfgCount : 1;
            } else if ( PaymentType.findById( paymentTypeId ).getInteger( "type" ) == 2 ) {
                Integer cfgCount = UgoConfig.readIntGlobal( "general.cash_receipt_count" );
                numCopies = cfgCount != null ? cfgCount : 1;
            }
            for ( int brojPrintanja = 0; brojPrintanja < numCopies; brojPrintanja++ ) {
                // Each copy is built again from the stored sale id, not from the table contents.
                UgoPrintClient.sendToPrint( AsciiDocMakerRetail.getCheckString( sellId, false, false ) );
            }
            ( (TableModelRetail) table.getModel() ).emptyList();
            ( (TableModelRetail) table.getModel() ).is_loyality = false;
            ( (TableModelRetail) table.getModel() ).customerID = 0L;
            // Runs after emptyList and the loyalty reset, so the label shows the empty bill's
            // total and the next bill starts without a loyalty customer.
            jLabelSumPrice.setText( String.format( "%.2f", ( (TableModelRetail) ( table.getModel() ) ).getFinallPrice() ) );
        }
        // Refreshed after every attempt, including one that printed nothing.
        Sale lastSale = Sale.first("ORDER BY `date` DESC");
        if (lastSale != null) {
            jLabelLastSaleAmount.setText(Language.get("Zadnji račun") + ": " + String.format("%.2f", lastSale.getBigDecimal("price")));
        }
        // Pushes web reports with code 2 after every sale attempt.
        WebReportsTimerTask.sendNow(2);
    }
    
    /**
     * Pokazuje login formu za prijavu konobara
     * Koristi se kada je vise_konobara = yes
     */
    private void showLoginForm()  {
        // The dispatcher is off while the login dialog runs, so the password reaches the dialog.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        LoginModal login = null;
        try {
            login = new LoginModal( getFrame(), null );
        } catch ( IOException ex ) {
            Logger.getLogger( UgoDesktopView.class.getName() ).log( Level.SEVERE, null, ex );
        }
        login.setVisible( true );
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        // On failure the previous user stays and no permission is recomputed.
        if ( !login.successful ) {
            return;
        }
        // Replaces the shared static user, so the following sale and every later getUser call use
        // the new operator.
        user = login.getUser();

        // Ažuriranje prava pristupa nakon promjene korisnika
        menuBillingSummary.setEnabled( UgoConfig.readBoolGlobal( "security.barman_can_see_receipts") || user.isAdminOrGazda() );
        menuAddProd.setEnabled( user.isAdminOrGazda() || UgoConfig.readBoolGlobal( "general.mp_operater_vidi_nc" ) );
        reportsMenuArticlesDaily.setEnabled(UgoConfig.licence);
        jButtonDnevniPromet.setEnabled(UgoConfig.licence);
        reportsMenuArticlesSoldArticles.setEnabled( UgoConfig.licence );
        jButtonPrometPoArtikli.setEnabled( UgoConfig.licence );
        reportsMenuArticlesWPrices.setEnabled( UgoConfig.licence );
        reportsMenuRekapit.setEnabled( UgoConfig.licence );
        reportsPayType.setEnabled( UgoConfig.licence );
        reportMenuOffers.setEnabled( UgoConfig.licence );
        reportsMenu.setEnabled( UgoConfig.readBoolGlobal( "security.barman_can_see_reports" ) || user.isAdminOrGazda() );
        menuReceivings.setEnabled( user.isAdminOrGazda() || UgoConfig.readBoolGlobal( "general.operater_gleda_primke" ) );
        taxes.setEnabled( user.isAdminOrGazda() );
        operaters.setEnabled( user.isAdminOrGazda() );
        menuTaxes.setEnabled( user.isAdminOrGazda() );


        // Restricted mode is applied again so that a user switch cannot undo it; this pass leaves
        // the dispatcher registered.
        if (Maloprodaja.restricted) {
            restrMenuItem.setVisible(true);
            restrMenuItem.setEnabled(false);
            webReportsPasswordMenuItem.setEnabled(false);
            menuReceivings.setEnabled(false);
            taxes.setEnabled(false);
            menuTools.setVisible(true);
            menuAddProd.setEnabled(false);
            searchProd.setEnabled(false);
            menuAddCustomer.setEnabled(false);
            menuSearchCustomer.setEnabled(false);
            menuAddArticleGroup.setEnabled(false);
            menuArticleGroups.setEnabled(false);
            menuAddSupplier.setEnabled(false);
            menuSearchSupplier.setEnabled(false);
            menuBillingSummary.setVisible(true);
            officeSettings.setEnabled(false);
            depositCash.setEnabled(false);
            jButtonAdd.setEnabled(false);
            jButtonAmount.setEnabled(false);
            jButtonCards.setEnabled(false);
            jButtonCash.setEnabled(false);
            jButtonR1.setEnabled(false);
            jButtonLogout.setEnabled(false);
            jButtonNapojnica.setEnabled(false);
            jButtonDel.setEnabled(false);
            jButtonDiscount.setEnabled(false);
            jButtonSearch.setEnabled(false);
            jButtonSub.setEnabled(false);
            barcode.setEnabled(false);
        }

        // Overrides the licence-based state set a few lines above, just as in the constructor.
        jButtonDnevniPromet.setEnabled(user.isAdminOrGazda() || UgoConfig.readBoolGlobal("security.barman_can_see_reports"));
        jButtonPrometPoArtikli.setEnabled(user.isAdminOrGazda() || UgoConfig.readBoolGlobal("security.barman_can_see_reports"));

        jLabelUser.setText(Language.get("Operater") + ": " + user.getString("full_name"));
        barcode.setText("");
        barcode.requestFocus();

    }


    /**
     * Cash sale: no payment dialog, and an optional change dialog afterwards.
     */
    class TableActionCash extends AbstractAction {

        public TableActionCash() {
            super("Gotovina", null);
        }

        public void actionPerformed( ActionEvent ae ) {
            // UgoDesktopView.noBilling returning true blocks the whole action.
            Boolean broj = UgoDesktopView.noBilling();
            if (broj == false) {
            if ( ( ( TableModelRetail ) table.getModel() ).isListEmpty() ) {
                return;
            }
                
                //ako je kasa za vise konobara, prvo se treba konobar logirati
            if ( UgoConfig.readBoolGlobal("kasa.vise_konobara" ) ) {
                showLoginForm(); 
            }    
                // The total is read before sell_now, because a successful sale empties the bill
                // and the change dialog would otherwise get the empty total.
                BigDecimal iznos = ( ( TableModelRetail ) table.getModel() ).getFinallPrice();
                sell_now( PaymentType.ID_CASH, null, null, null );
                // With general.povrat_novca set, the change dialog receives the pre-sale total.
                if ( UgoConfig.readBoolGlobal( "general.povrat_novca" ) ) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
                    KusurDialog kusurDialog = new KusurDialog( null, true, iznos );
                    kusurDialog.setVisible( true );
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
                }
                barcode.setText( "" );
                barcode.requestFocus();
            }
        }
    }

    
    /**
     * Payment flow started from the napojnica button, after Sale.napojnica has been set.
     */
    class TableActionNapojnica extends AbstractAction{
        
        public TableActionNapojnica() {
            super("Napojnica", null);        
        }

        @Override
        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            // The first dialog's istiRazlicitNacinPlacanja decides whether the napojnica needs its
            // own payment type.
            NapojnicNacinPlacanjaOdabir napojnicNacinPlacanjaOdabir = new NapojnicNacinPlacanjaOdabir(null, true);
            napojnicNacinPlacanjaOdabir.setVisible(true);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            
            if(!napojnicNacinPlacanjaOdabir.istiRazlicitNacinPlacanja){
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                // Mode 7 Checkout here only picks the payment type for the napojnica; nothing is
                // sold yet.
                Checkout odabirNacinaPlacanjaZaNapojnicu = new Checkout(null, true, 7, null, true);     
                odabirNacinaPlacanjaZaNapojnicu.setVisible(true);
                // Cancelling the choice restores the dispatcher and ends before any sale.
                if (odabirNacinaPlacanjaZaNapojnicu.paymentType == null) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                    return;
                }
                System.out.println("Odabrani nacin placanja za NAP: " + odabirNacinaPlacanjaZaNapojnicu.paymentType.getLongId());
                // The chosen id goes into the static Sale.nacinaPlacanjaNapojnice.
                Sale.nacinaPlacanjaNapojnice = odabirNacinaPlacanjaZaNapojnicu.paymentType.getLongId();
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi); 
            }
            
            // From here the flow matches the card checkout: the billing gate, the empty check, the
            // optional login, Checkout in mode 3, then the sale.
            Boolean broj = UgoDesktopView.noBilling();
            if (broj == false) {
            if ( ( ( TableModelRetail ) table.getModel() ).isListEmpty() ) {
                return;
            }
                
                //ako je kasa za vise konobara, prvo se treba konobar logirati
            if ( UgoConfig.readBoolGlobal("kasa.vise_konobara" ) ) {
                showLoginForm(); 
            }     
            
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
                Checkout c = new Checkout( null, true, 3, null, false );
                c.setVisible( true );
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
                if ( c.paymentType != null ) {
                    sell_now( c.paymentType.getLongId(), null, c.getParagon(), c.getNote() );
                }
                barcode.setText( "" );
                barcode.requestFocus();
            }
        }
    }
    
    
    /**
     * Card checkout: a mode-3 Checkout dialog picks the payment type, and a null choice means
     * cancel.
     */
    class TableActionCheckout extends AbstractAction {

        public TableActionCheckout() {
            super( "Kartica", null );
        }

        public void actionPerformed( ActionEvent ae ) {
            
            Boolean broj = UgoDesktopView.noBilling();
            if (broj == false) {
            if ( ( ( TableModelRetail ) table.getModel() ).isListEmpty() ) {
                return;
            }
                
                //ako je kasa za vise konobara, prvo se treba konobar logirati
            if ( UgoConfig.readBoolGlobal("kasa.vise_konobara" ) ) {
                showLoginForm(); 
            }    
                
                
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
                // Checkout is modal, so the following lines run only after it closes.
                Checkout c = new Checkout( null, true, 3, null, false );
                c.setVisible( true );
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
                if ( c.paymentType != null ) {
                    // The sale is made without a customer, using the paragon and note entered in
                    // the dialog.
                    sell_now( c.paymentType.getLongId(), null, c.getParagon(), c.getNote() );
                }
                barcode.setText( "" );
                barcode.requestFocus();
            }
        }
    }

    /**
     * Receipt for a chosen customer: customer type, customer search, F2 checks and confirmation,
     * an optional note, then Checkout with the current items.
     */
    class TableActionR1 extends AbstractAction {

        public TableActionR1() {
            super( "Račun", null );
        }

        public void actionPerformed( ActionEvent ae ) {
            
            Boolean broj = UgoDesktopView.noBilling();
            if (broj == false) {
            if ( ( ( TableModelRetail ) table.getModel() ).isListEmpty() ) {
                return;
            }
                
                //ako je kasa za vise konobara, prvo se treba konobar logirati
            if ( UgoConfig.readBoolGlobal("kasa.vise_konobara" ) ) {
                showLoginForm(); 
            }     
                
                
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
                // Prikazi dijalog za izbor tipa kupca
                final String tipKupca = CustomerTypeSelectDialog.showDialog( null );
                if ( tipKupca == null ) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
                    return;
                }
                // enabled is this action's own field, used both as a constructor argument and for
                // setVisible.
                FirmSupplierSearch fs = new FirmSupplierSearch( null, enabled, user.getString( "full_name" ), true, true,
                                                                0, tipKupca );
                fs.setVisible( enabled );
                // With no customer picked the flow drops to the common end, which restores the
                // dispatcher.
                if ( fs.selectedCustomer != null ) {
                    String customerOib = fs.selectedCustomer.getString( "oib" );
                    // Only the exact string F2 Kupac selects the stricter path.
                    boolean isF2 = "F2 Kupac".equals( tipKupca );

                    // Za F2 kupac, OIB je obavezan
                    if ( isF2 ) {
                        // A missing or blank OIB blocks an F2 receipt before any validation.
                        if ( customerOib == null || customerOib.trim().isEmpty() ) {
                            JOptionPane.showMessageDialog( null,
                                                           Language.get( "F2 Kupac mora imati uneseni OIB!" ),
                                                           Language.get( "Greška" ),
                                                           JOptionPane.ERROR_MESSAGE );
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
                            return;
                        }
                        // Validacija OIB
                        if ( !rs.nom.dev.ugo.util.Utils.isValidOIB( customerOib ) ) {
                            JOptionPane.showMessageDialog( null,
                                                           Language.get( "OIB kupca nije ispravan!" ),
                                                           Language.get( "Greška" ),
                                                           JOptionPane.ERROR_MESSAGE );
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
                            return;
                        }

                        // Prikaži dodatnu potvrdu za F2 Kupac
                        String customerName = fs.selectedCustomer.getString( "name" );
                        // A modal confirmation with the customer's name and OIB; it owns no frame,
                        // so it is centred on the screen.
                        JDialog f2Dialog = new JDialog( (java.awt.Frame) null, "Potvrda F2 računa", true );
                        f2Dialog.setLayout( new java.awt.BorderLayout() );
                        f2Dialog.getContentPane().setBackground( new Color( 245, 244, 231 ) );

                        // Tekst sa velikim fontom
                        javax.swing.JLabel lblNaslov = new javax.swing.JLabel( "Da li stvarno firmi:", javax.swing.SwingConstants.CENTER );
                        lblNaslov.setFont( new java.awt.Font( "Arial", java.awt.Font.BOLD, 28 ) );
                        lblNaslov.setForeground( new Color( 0, 102, 204 ) );
                        lblNaslov.setBorder( javax.swing.BorderFactory.createEmptyBorder( 20, 20, 10, 20 ) );

                        javax.swing.JLabel lblKupac = new javax.swing.JLabel(
                                "<html><center><b>" + customerName + "</b><br/>OIB: " + ( customerOib != null ? customerOib : "N/A" ) + "</center></html>",
                                javax.swing.SwingConstants.CENTER );
                        lblKupac.setFont( new java.awt.Font( "Arial", java.awt.Font.PLAIN, 24 ) );
                        lblKupac.setBorder( javax.swing.BorderFactory.createEmptyBorder( 10, 20, 10, 20 ) );

                        javax.swing.JLabel lblPitanje = new javax.swing.JLabel( "želite poslati F2 račun?", javax.swing.SwingConstants.CENTER );
                        lblPitanje.setFont( new java.awt.Font( "Arial", java.awt.Font.BOLD, 24 ) );
                        lblPitanje.setBorder( javax.swing.BorderFactory.createEmptyBorder( 10, 20, 20, 20 ) );

                        // Centriraj komponente
                        lblNaslov.setAlignmentX( javax.swing.JComponent.CENTER_ALIGNMENT );
                        lblKupac.setAlignmentX( javax.swing.JComponent.CENTER_ALIGNMENT );
                        lblPitanje.setAlignmentX( javax.swing.JComponent.CENTER_ALIGNMENT );

                        javax.swing.JPanel textPanel = new javax.swing.JPanel();
                        textPanel.setLayout( new javax.swing.BoxLayout( textPanel, javax.swing.BoxLayout.Y_AXIS ) );
                        textPanel.setBackground( new Color( 245, 244, 231 ) );
                        textPanel.add( lblNaslov );
                        textPanel.add( lblKupac );
                        textPanel.add( lblPitanje );

                        // Dugmad DA i NE
                        final boolean[] confirmed = {false};
                        JButton btnDa = new JButton( "DA" );
                        btnDa.setFont( new java.awt.Font( "Arial", java.awt.Font.BOLD, 24 ) );
                        btnDa.setBackground( new Color( 92, 151, 70 ) );
                        btnDa.setForeground( Color.WHITE );
                        btnDa.setPreferredSize( new java.awt.Dimension( 150, 60 ) );
                        btnDa.addActionListener( ev -> {
                            confirmed[0] = true;
                            f2Dialog.dispose();
                        });

                        JButton btnNe = new JButton( "NE" );
                        btnNe.setFont( new java.awt.Font( "Arial", java.awt.Font.BOLD, 24 ) );
                        btnNe.setBackground( new Color( 204, 0, 0 ) );
                        btnNe.setForeground( Color.WHITE );
                        btnNe.setPreferredSize( new java.awt.Dimension( 150, 60 ) );
                        btnNe.addActionListener( ev -> {
                            confirmed[0] = false;
                            f2Dialog.dispose();
                        });

                        javax.swing.JPanel btnPanel = new javax.swing.JPanel( new java.awt.FlowLayout( java.awt.FlowLayout.CENTER, 30, 20 ) );
                        btnPanel.setBackground( new Color( 245, 244, 231 ) );
                        btnPanel.add( btnDa );
                        btnPanel.add( btnNe );

                        f2Dialog.add( textPanel, java.awt.BorderLayout.CENTER );
                        f2Dialog.add( btnPanel, java.awt.BorderLayout.SOUTH );
                        f2Dialog.setSize( 500, 350 );
                        f2Dialog.setLocationRelativeTo( null );
                        // Blocks until a button disposes the dialog or it is closed.
                        f2Dialog.setVisible( true );

                        if ( !confirmed[0] ) {
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
                            return;
                        }
                    }

                    // Pitaj za opću napomenu (samo za Kupac, ne i F2 Kupac)
                    String generalNote = null;
                    // Only ordinary customers are asked for a general note; F2 receipts carry
                    // none.
                    if ( !isF2 ) {
                        boolean wantsNote = GeneralNoteConfirmDialog.showDialog( null );
                        if ( wantsNote ) {
                            generalNote = GeneralNoteInputDialog.showDialog( null );
                        }
                    }

                    // Prosledi trenutne artikle u Checkout
                    List<URetailItem> retailItems = ( (TableModelRetail) table.getModel() ).getBoughtItems();
                    // The current bill items and the F2 flag go to Checkout along with the
                    // selected customer.
                    Checkout c = new Checkout( null, true, 7,
                                               fs.selectedCustomer, false, retailItems, isF2 );
                    c.setVisible( true );
                    if ( c.paymentType != null ) {
                        // The dispatcher is back on while sell_now runs and is removed again right
                        // after, so the single re-add below restores it for every path.
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
                        sell_now( c.paymentType.getLongId(), fs.selectedCustomer.getLongId(), c.getParagon(), c.getNote(), null, generalNote );
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
                    }
                }
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
                barcode.setText( "" );
                barcode.requestFocus();
            }
        }
    }

    /**
     * Delivery sale: a deliverer is picked, the bill is switched to delivery mode, and a Checkout
     * that may carry a customer finishes it.
     */
    class TableActionDelivery extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            Boolean broj = UgoDesktopView.noBilling();
            if (broj == false) {
            if ( ( ( TableModelRetail ) table.getModel() ).isListEmpty() ) {
                return;
            }
                
                
                //ako je kasa za vise konobara, prvo se treba konobar logirati
            if ( UgoConfig.readBoolGlobal("kasa.vise_konobara" ) ) {
                showLoginForm(); 
            }     
                
                
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
                // getDelivererID is read straight after construction; a null id cancels.
                DelivererSelect ds = new DelivererSelect( null, true, false );

                if ( ds.getDelivererID() == null ) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
                    return;
                }
                Deliverer deliverer = Deliverer.findById( ds.getDelivererID() );

                ( (TableModelRetail) table.getModel() ).setDelivery( ds.getDelivererID() );
                // Refreshed after setDelivery, since the model's total can change in delivery
                // mode.
                jLabelSumPrice.setText( String.format( "%.2f", ( (TableModelRetail) ( table.getModel() ) ).getFinallPrice() ) );

                // The dialog text names the chosen deliverer.
                Checkout c = new Checkout( null, true, 7, null,
                                           Language.get( "Dostava" ) + ": " + deliverer.getString( "name" ), true, false );
                c.setDelivery( true );
                c.setVisible( true );
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
                // A customer is optional here; without one, null goes to sell_now.
                if ( c.paymentType != null ) {
                    Long customerID = null;
                    if ( c.customer != null ) {
                        customerID = c.customer.getLongId();
                    }
                    sell_now( c.paymentType.getLongId(), customerID, c.getParagon(), c.getNote(),
                              deliverer.getInteger( "id" ) );
                }
                ( (TableModelRetail) table.getModel() ).setDelivery( null );
                // Delivery mode is reset whether the sale went through or was cancelled, and the
                // total is shown again.
                jLabelSumPrice.setText( String.format( "%.2f", ( (TableModelRetail) ( table.getModel() ) ).getFinallPrice() ) );
                barcode.setText( "" );
                barcode.requestFocus();
            }
        }
    }

    /**
     * Applies one of five discount modes chosen in the keypad to the whole bill or the selected
     * row.
     */
    class Discount extends AbstractAction {

        public Discount() {
            super( "Popust" );
        }

        public void actionPerformed( ActionEvent e ) {
            // The selection is taken before the keypad opens, so the discount hits the row that
            // was selected at the click.
            int selectedRow = table.getSelectedRow();

            if ( ( (TableModelRetail) table.getModel() ).isListEmpty() ) {
                return;
            }

            // With general.discount off only a warning appears.
            if ( !UgoConfig.readBoolGlobal( "general.discount" ) ) {
                jLabelWarrning.setText( Language.get( "Popust nije dozvoljen!" ) );
            } else {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
                KeyPadPanel ss = new KeyPadPanel( null, true, true, true );
                ss.setAlwaysOnTop( true );
                ss.setVisible( true );
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
                if ( ss.isInputSuccessfull() ) {
                    // Mode 1 always passes row 0; modes 2 to 5 pass the selected row, which is -1
                    // when nothing was selected.
                    if ( ss.getRezCheckPopust() == 1 ) {
                        ( (TableModelRetail) table.getModel() ).setDiscount( 1, 0, ss.getInputBD() );
                    }
                    if ( ss.getRezCheckPopust() == 2 ) {
                        ( (TableModelRetail) table.getModel() ).setDiscount( 2, selectedRow, ss.getInputBD() );
                    }
                    if ( ss.getRezCheckPopust() == 3 ) {
                        ( (TableModelRetail) table.getModel() ).setDiscount( 3, selectedRow, ss.getInputBD() );
                    }
                    if ( ss.getRezCheckPopust() == 4 ) {
                        ( (TableModelRetail) table.getModel() ).setDiscount( 4, selectedRow, ss.getInputBD() );
                    }
                    if ( ss.getRezCheckPopust() == 5 ) {
                        ( (TableModelRetail) table.getModel() ).setDiscount( 5, selectedRow, ss.getInputBD() );
                    }
                    // With no selection, setRowSelectionInterval(-1, -1) throws and the empty
                    // catch ignores it.
                    try {
                        table.setRowSelectionInterval( selectedRow, selectedRow );
                    } catch ( Exception ee ) {
                    }
                }
                jLabelSumPrice.setText( String.format( "%.2f", ( (TableModelRetail) ( table.getModel() ) ).getFinallPrice() ) );
            }
            barcode.setText( "" );
            barcode.requestFocus();
        }
    }

    /**
     * Finds a customer from a loyalty code and applies that customer's discount to the whole bill.
     */
    class Loyality extends AbstractAction {

        public Loyality() {
            super( "Loyality" );
        }

        public void actionPerformed( ActionEvent e ) {
            if ( ( (TableModelRetail) table.getModel() ).isListEmpty() ) {
                return;
            }

            if ( UgoConfig.readBoolGlobal( "general.discount" ) && UgoConfig.readBoolGlobal( "loyality" ) ) {

                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );

                String loyalityCode = null;
                JPanel panel = new JPanel();
                JLabel label = new JLabel( Language.get( "Povucite karticu:" ) );
                // A password field keeps the read code from showing on screen.
                final JPasswordField pass = new JPasswordField();
                class RequestFocusListener implements AncestorListener {

                    private boolean removeListener;

                    public RequestFocusListener() {
                        this( true );
                    }

                    public RequestFocusListener( boolean removeListener ) {
                        this.removeListener = removeListener;
                    }

                    @Override
                    public void ancestorAdded( AncestorEvent e ) {
                        JComponent component = e.getComponent();
                        component.requestFocusInWindow();
                        if ( removeListener ) {
                            component.removeAncestorListener( this );
                        }

                    }

                    @Override
                    public void ancestorRemoved( AncestorEvent event ) {
                    }

                    @Override
                    public void ancestorMoved( AncestorEvent event ) {
                    }
                }
                pass.addAncestorListener( new RequestFocusListener() );
                pass.setPreferredSize( new Dimension( 150, 30 ) );
                panel.add( label );
                panel.add( pass );
                // The actual focus comes from the ancestor listener once the dialog is shown.
                pass.requestFocus();
                final String[] options = {Language.get( "OK" ), Language.get( "Cancel" )};
                int option = JOptionPane.showOptionDialog( null, panel, Language.get( "Loyality code" ), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0] );
                // As in the web password dialog, OK is button index 0, which equals OK_OPTION.
                if ( option == JOptionPane.OK_OPTION ) {
                    loyalityCode = new String( pass.getPassword() );
                }

                if ( loyalityCode != null && !"".equals( loyalityCode.trim() ) ) {
                    Customer customer = null;
                    try {
                        // No matching customer makes get(0) throw, and the catch turns that into
                        // the not-found message.
                        customer = (Customer) Customer.where( "loyality_code=?", loyalityCode ).get( 0 );
                    } catch ( Exception ex ) {
                        JOptionPane.showMessageDialog( null, Language.get( "Kupac nije pronadjen" ) );
                    }
                    // After confirmation and an active check, the customer's
                    // loyality_discount_percent is applied as a mode-1 discount, every item is
                    // marked, and is_loyality with customerID tell sell_now to bill this customer.
                    // The id cast expects an Integer.
                    if ( customer != null ) {
                        int reply = JOptionPane.showConfirmDialog( null, customer.getString( "name" ), Language.get( "Kupac?" ), JOptionPane.YES_NO_OPTION );
                        if ( reply != JOptionPane.YES_OPTION ) {
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
                            // A No restarts the whole prompt with a new action instance; the
                            // dispatcher is restored first because that call removes it again.
                            new Loyality().actionPerformed( null );
                            return;
                        }
                        // A loyality_active value of 0 stops here with a message and changes
                        // nothing.
                        if ( customer.getInteger( "loyality_active" ) == 0 ) {
                            JOptionPane.showMessageDialog( null, Language.get( "Loyality za ovaj kupac nije aktivno" ) );
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
                            return;
                        }
                        ( (TableModelRetail) table.getModel() ).setDiscount( 1, 0, customer.getBigDecimal( "loyality_discount_percent" ) );
                        ( (TableModelRetail) table.getModel() ).markAllItemsAsLoyality();
                        ( (TableModelRetail) table.getModel() ).is_loyality = true;
                        ( (TableModelRetail) table.getModel() ).customerID = new Long( (Integer) customer.getId() );
                    }
                }
                // Reached on every path that did not return early, including Cancel and not-found.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
                barcode.setText( "" );
                barcode.requestFocus();
            }
        }
    }

    /**
     * Name search: the selected result goes through the quantity and price dialog and is added to
     * the bill.
     */
    class InvokeSearchName extends AbstractAction {

        public void actionPerformed( ActionEvent e ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );

            Search ss = new Search(null, null, true, true, 0, null, null, true, true);
            ss.setVisible(true);
            if ( ss.isSuccessfull() ) {
                URetailItem riSlanje = ss.getRetailItemZaSlanje();
                // false is passed because the dispatcher was already removed at the start of this
                // action.
                BigDecimal[] kolicinaCijena = showKolicinaCijenaDijalog(riSlanje.getArticle(), false);

                if (kolicinaCijena != null) {
                    int position = ((TableModelRetail) table.getModel()).placeArticle(riSlanje.getArticle(), kolicinaCijena[0]);

                    ((URetailItem) ((TableModelRetail) table.getModel()).getBoughtItems().get(position)).setFinRItemPriceSingle(kolicinaCijena[1]);
                    jLabelSumPrice.setText(String.format("%.2f", ((TableModelRetail) (table.getModel())).getFinallPrice()));
                    // Selects and scrolls to the row returned by placeArticle.
                    table.setRowSelectionInterval(position, position);
                    table.scrollRectToVisible(table.getCellRect(position, 0, true));
                }
            }
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
            barcode.setText( "" );
            barcode.requestFocus();
        }
    }

    /**
     * Performing this action has no effect.
     */
    class InvokeSearchCode extends AbstractAction {

        public void actionPerformed( ActionEvent e ) {
        }
    }

    

   /**
    * Non-admin users get nothing, and the dispatcher is left untouched since it was never removed.
    */
   class SearchKPDAction extends AbstractAction {

       @Override
       public void actionPerformed(ActionEvent e) {
           if (!user.isAdminOrGazda()) {
               return;
           }
           KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );

            SearchKPDArticles ss = new SearchKPDArticles(null, true);
            ss.setVisible(true);

            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
            barcode.setText( "" );
            barcode.requestFocus();
       }
   }

   /**
    * Same role check and dispatcher handling as the KPD search action.
    */
   class KPDHelpAction extends AbstractAction {

       @Override
       public void actionPerformed(ActionEvent e) {
           if (!user.isAdminOrGazda()) {
               return;
           }
           KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );

            KPDHelpDialog.showDialog(null);

            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
            barcode.setText( "" );
            barcode.requestFocus();
       }
   }
    
    /**
     * If the editor's constructor throws, the trace is printed and the dispatcher is still
     * restored.
     */
    class DeliveryPriceEditor extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            DeliveryPrices dp;
            try {
                dp = new DeliveryPrices(null, true, Article.class);
                dp.setVisible(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );

        }
    }

    /**
     * Report mode 0 of ReportsRetailForm; mode 1 is the daily report, 2 the recapitulation and 3
     * payment types.
     */
    class ReportActionSoldArticles extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            ReportsRetailForm rf = new ReportsRetailForm( null, true, 0 );
            rf.setVisible( true );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    /**
     * Before the daily report: a backup event, an offer to fiscalise pending sales, a certificate
     * check and, on the main register, a status call. Each step's failure is caught so the report
     * still opens.
     */
    class ReportActionDaily extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            // Asynchronous, so the backup does not hold up the report.
            Backup.goEventAsync("dnevni_izvjestaj");
            
            List<Sale> nonFiscalizedSales = Sale.getNonFiscalized();
            if (nonFiscalizedSales.size() > 0) {
                final int reply = JOptionPane.showConfirmDialog(
                    null,
                    Language.get("Imate nefiskalizirane račune. Želite ih fiskalizirati sada?"),
                    Language.get("Nefiskalizirani racuni"),
                    JOptionPane.YES_NO_OPTION
                );
                if (reply == JOptionPane.YES_OPTION) {
                    // Runs on the event thread and returns before the report opens.
                    final NaknadnaFiskalizacijaService nfs = new NaknadnaFiskalizacijaService(null, true);
                    nfs.run();
                }
            }
            
            // Check certificate validity
            try {
                final rs.nom.dev.ugo.util.CertificateChecker certChecker = new rs.nom.dev.ugo.util.CertificateChecker();
                // Exceptions from the check are printed only; the report opens anyway.
                certChecker.checkCertificate();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            // update statiskike za OIB
            try {
                // Only the register marked kasa.glavna sends the status request.
                boolean glavna = rs.nom.dev.ugo.UgoConfig.readBool("kasa.glavna");
                if ( glavna ) {
                    // koliko sati ima nefiskaliziranih racuna?
                    long satiNefiskalizirani = 0;
                    try{
                        List<Sale> nezadl = Sale.getNonFiscalized();
                        if ( nezadl.size() > 0 ) {
                            // Milliseconds since the first pending sale, cut down to whole hours;
                            // for example 7,500,000 ms gives 2.
                            satiNefiskalizirani = System.currentTimeMillis() - (nezadl.get(0).getDate("date").getTime());
                            // milisekunde u sate
                            satiNefiskalizirani = satiNefiskalizirani / ( 1000 * 60 * 60 );
                        }
                    } catch ( Exception e){
                        satiNefiskalizirani = 0;
                    }
                    // debug_mode drops the version, pending-hours and Java-version parameters;
                    // otherwise the query looks like
                    // mb=<general.oib>&pid=2&version=…&sati_nefiskalizirani=2&java_version=….
                    String urlParams = "mb=" + rs.nom.dev.ugo.UgoConfig.readGlobal("general.oib")
                        + "&pid=" + 2
                        + (rs.nom.dev.ugo.UgoConfig.readBool("debug_mode") ? "" : "&version=" + rs.nom.dev.ugo.UgoConfig.ver)
                        + (rs.nom.dev.ugo.UgoConfig.readBool("debug_mode") ? "" : "&sati_nefiskalizirani=" + satiNefiskalizirani)
                        + (rs.nom.dev.ugo.UgoConfig.readBool("debug_mode") ? "" : "&java_version=" + java.lang.System.getProperty("java.version"));
                    // The returned number is not used, and any failure is swallowed by the empty
                    // catch.
                    rs.nom.dev.ugo.util.Utils.getIntURLContent(rs.nom.dev.ugo.UgoConfig.upURL + "/index.php/partner/checkMB?" + urlParams);
                }
            } catch ( Exception e ) {

            }
            
            ReportsRetailForm rf = new ReportsRetailForm( null, true, 1 );
            
            // The form decides through dontShow whether it is worth showing; the dispatcher is
            // restored in both cases.
            if ( !rf.dontShow ) {
                rf.setVisible( true );
            }
            
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    /**
     * Mode 2 of the same form; the dispatcher is off while it is open.
     */
    class ReportActionRekapit extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            ReportsRetailForm rf = new ReportsRetailForm( null, true, 2 );
            rf.setVisible( true );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    /**
     * Mode 3 of the same form.
     */
    class ReportActionPayType extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            ReportsRetailForm rf = new ReportsRetailForm( null, true, 3 );
            rf.setVisible( true );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );

        }
    }

    /**
     * Opens the product list with the arguments 2 and true.
     */
    class ReportActionArticlesWPrices extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            ReportAllProducts rp = new ReportAllProducts( null, true, 2, true );
            rp.setVisible( true );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    class ReportActionOffers extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            OffersPreview rp = new OffersPreview( null, true, null );
            rp.setVisible( true );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );

        }
    }

    class ReportCustomerSales extends AbstractAction {

        public void actionPerformed( ActionEvent e ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            // enabled here is this action's own field, used for setVisible.
            ReportCustomerSalesForm rcsf = new ReportCustomerSalesForm( null, true, null, true, user );
            rcsf.setVisible( enabled );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    class RecListAction extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            // Synchronises with the remote side before the list opens, on the event thread.
            RemoteSync.sync();
            ReceivingSearch rp = new ReceivingSearch( null, true, null );
            rp.setVisible( true );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    class RecAddAction extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            // Synchronises first, then opens an empty receiving form with type argument 5.
            RemoteSync.sync();
            ReceivingForm pf = new ReceivingForm( null, true, null, 5 );
            pf.setVisible( true );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    class TaxesAction extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            // The admin password is required even though the menu item is already limited by role.
            if (!rs.nom.dev.ugo.util.Utils.checkAdminPassword()) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
                return;
            }
            TaxForm tf = new TaxForm( null, true, null );
            tf.setVisible( true );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    /**
     * No password prompt; access rests on the role-based enabled state of the menu item.
     */
    class OperatersAction extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            OperaterForm of = new OperaterForm( null, true );
            of.setVisible( true );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    /**
     * Akcija za menu stavku "Podešavanja"
     */
    class SettingsAction extends AbstractAction {

        /**
         * true sends the dialog in admin mode and requires the admin password first.
         */
        private boolean adminOnly = false;

        public SettingsAction(){

        }

        public SettingsAction(boolean adminOnly){
            this.adminOnly = adminOnly;
        }

        public void actionPerformed( ActionEvent e ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );

            // The password check happens only for the admin variant; the normal settings open
            // directly.
            if ( adminOnly ) {
                if (!rs.nom.dev.ugo.util.Utils.checkAdminPassword()) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
                    return;
                }
            }

            SettingsDialog sd = new SettingsDialog( null, true, adminOnly);
            sd.setVisible( true );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    /**
     * Rewrites the time label on each timer tick in HH:mm:ss.
     */
    class updateClockAction extends AbstractAction {

        public void actionPerformed( ActionEvent e ) {
            SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm:ss" );
            jLabelTime.setText( Language.get( "Vrijeme" ) + ": " + sdf.format( new Date( System.currentTimeMillis() ) ) );
        }
    }

    /**
     * The total is refreshed after the product form closes.
     */
    class AddProductAction extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            ProductForm apf = new ProductForm( null, true, user.getString( "full_name" ), true );
            apf.setTitle( Language.get( "Dodavanje novog Artikla" ) );
            apf.setVisible( true );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
            jLabelSumPrice.setText( String.format( "%.2f", ( (TableModelRetail) ( table.getModel() ) ).getFinallPrice() ) );
        }
    }

    class AddArticleGroupAction extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            ArticleGroupForm apf = new ArticleGroupForm( null, true );
            apf.setTitle( Language.get( "Dodavanje nove grupe artikla" ) );
            apf.setVisible( true );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    class ReviewArticleGroupsAction extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            ArticleGroupsReview apf = new ArticleGroupsReview( null, true );
            apf.setTitle( Language.get( "Pregled grupa artikala" ) );
            apf.setVisible( true );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    /**
     * Creates the customer form only after a type is chosen; a backup event named novi_kupac is
     * queued first.
     */
    class AddFirmAction extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            Backup.goEventAsync("novi_kupac");
            final String tipKupca = CustomerTypeSelectDialog.showDialog( null );
            if ( tipKupca != null ) {
                FirmSupplierForm ff = new FirmSupplierForm( null, true, user.getString( "full_name" ), 0, tipKupca );
                ff.setTitle( Language.get( "Dodavanje novog kupca" ) );
                ff.setVisible( true );
            }
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    class SearchFirmAction extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            // The last argument 0 is used for the customer menus and 1 for the supplier menus,
            // matching the forms.
            FirmSupplierSearch fs = new FirmSupplierSearch( null, true, user.getString( "full_name" ), false, true, 0 );
            fs.setVisible( true );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    class AddSupplierAction extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            FirmSupplierForm ff = new FirmSupplierForm( null, true, user.getString( "full_name" ), 1 );
            ff.setTitle( Language.get( "Dodavanje novog dobavljača" ) );
            ff.setVisible( true );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    class SearchSupplierAction extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            FirmSupplierSearch fs = new FirmSupplierSearch( null, true, user.getString( "full_name" ), false, true, 1 );
            fs.setVisible( true );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    class ERacunPregledAction extends AbstractAction {

        public void actionPerformed( ActionEvent e ) {
            // Repeats the menu's permission check at run time and returns before touching the
            // dispatcher.
            if (!user.isAdminOrGazda() && !UgoConfig.readBoolGlobal("security.barman_can_see_receipts")) return;
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            ERacunPregledDialog.showDialog(null);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    class BillingSummaryAction extends AbstractAction {

        public void actionPerformed( ActionEvent e ) {
            // Offers fiscalisation of pending sales before the summary, as the daily report does.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            
            List<Sale> nonFiscalizedSales = Sale.getNonFiscalized();
            if (nonFiscalizedSales.size() > 0) {
                final int reply = JOptionPane.showConfirmDialog(
                    null,
                    Language.get("Imate nefiskalizirane račune. Želite ih fiskalizirati sada?"),
                    Language.get("Nefiskalizirani racuni"),
                    JOptionPane.YES_NO_OPTION
                );
                if (reply == JOptionPane.YES_OPTION) {
                    final NaknadnaFiskalizacijaService nfs = new NaknadnaFiskalizacijaService(null, true);
                    nfs.run();
                }
            }
            
            // enabled is this action's own field, so the form is shown while the action is
            // enabled.
            BillingSumForm bf = new BillingSumForm( null, true, null, true, user );
            bf.setVisible( enabled );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    class TipsSummaryAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            // Refused access is logged, and the dispatcher is never removed on that path.
            if (!user.isAdminOrGazda() && !UgoConfig.readBoolGlobal("security.barman_can_see_receipts")) {
                Log.napojnica("Odbijen pristup 'Alati -> Pregled napojnica' (maloprodaja) - nema ovlasti", user);
                return;
            }
            Log.napojnica("Otvaranje 'Alati -> Pregled napojnica' (maloprodaja)", user);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            // TipsSumForm gets false where BillingSumForm gets true for the same position.
            TipsSumForm bf = new TipsSumForm(null, true, null, false, user);
            bf.setVisible(enabled);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    class OfficeSettingsAction extends AbstractAction {

        /**
         * Opened from the file menu item built in initComponents.
         */
        public void actionPerformed( ActionEvent e ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            OfficeSettingsForm bf = new OfficeSettingsForm( null, true );
            bf.setVisible( enabled );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    class DepositCashAction extends AbstractAction {

        public void actionPerformed( ActionEvent e ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            // setVisible gets this action's own enabled field.
            DepositCashForm dc = new DepositCashForm( null, true );
            dc.setVisible( enabled );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }

    class PreviousYearsDBAction extends AbstractAction {

        public void actionPerformed( ActionEvent ae ) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( dispi );
            // Opens the previous-years form with a null third argument.
            PreviousYearsForm pyf = new PreviousYearsForm( null, true, null );
            pyf.setVisible( true );
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( dispi );
        }
    }
    /**
     * Replaced as the view component by setComponent at the end of initComponents.
     */
    private JPanel mainPanel;
    /**
     * Static, so it is shared by all instances; a second window built later would take this field
     * over.
     */
    protected static JTable table;
    /**
     * Receives every keystroke through the dispatcher and holds the code being scanned.
     */
    private JTextField barcode;
    private javax.swing.JLabel jLabel1;
    /**
     * Shows the bill total; every action that changes the bill rewrites it.
     */
    private javax.swing.JLabel jLabelSumPrice;
    /**
     * Cleared by most key presses and by the barcode action before any new message.
     */
    private javax.swing.JLabel jLabelWarrning;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JLabel jLabelDate;

    private javax.swing.JLabel jLabelTime;
    private javax.swing.JButton jButtonAdd;
    private javax.swing.JButton jButtonSub;
    /**
     * Reassigned in the constructor when product groups are shown; the layout then holds a new
     * pane.
     */
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * The bottom strip of large buttons.
     */
    private javax.swing.JPanel jPanelZaDugmice;
    private javax.swing.JButton jButtonLogout;
    private javax.swing.JButton jButtonSearch;
    private javax.swing.JButton jButtonDel;
    private javax.swing.JButton jButtonDnevniPromet;
    private javax.swing.JButton jButtonPrometPoArtikli;
    private javax.swing.JButton jButtonCash;
    private javax.swing.JButton jButtonCards;
    private javax.swing.JButton jButtonDiscount;
    private javax.swing.JButton jButtonLoyality;
    private javax.swing.JButton jButtonR1;
    private javax.swing.JButton jButtonNapojnica;
    private javax.swing.JLabel jLabelUser;
    private javax.swing.JButton jButtonAmount;
    private javax.swing.JLabel jLabelOffline;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JMenu menuTaxes;
    private javax.swing.JMenu menuTools;
    private javax.swing.JMenu menuReceivings;
    private javax.swing.JMenu reportsMenu;
    /**
     * Holds the receipt button and, when dostava is set, the delivery button added later.
     */
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JMenu menuHelp1;
    /**
     * The offline checkbox in the file menu; its listener edits the application.offline property.
     */
    private JCheckBoxMenuItem jCheckBoxMenuItem1;
    private JLabel jLabelLastSaleAmount;
    private JMenuBar menuBar;
    
    private JDialog aboutBox;
    
    /**
     * Builds the widgets, the layout and the menu bar, then installs them in the FrameView. It
     * must run before any other use of these fields, which is why the constructor calls it first.
     */
    private void initComponents() {
        mainPanel = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        table = new javax.swing.JTable();
        jLabel1 = new javax.swing.JLabel();
        barcode = new javax.swing.JTextField();
        jLabelDate = new javax.swing.JLabel();
        jLabelTime = new javax.swing.JLabel();
        jButtonAdd = new javax.swing.JButton();
        jButtonSub = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jLabelSumPrice = new javax.swing.JLabel();
        jLabelWarrning = new javax.swing.JLabel();
        jPanelZaDugmice = new javax.swing.JPanel();
        jButtonLogout = new javax.swing.JButton();
        jButtonSearch = new javax.swing.JButton();
        jButtonDel = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        jButtonLoyality = new javax.swing.JButton();
        jButtonDiscount = new javax.swing.JButton();
        jPanel4 = new javax.swing.JPanel();
        jButtonDnevniPromet = new javax.swing.JButton();
        jButtonPrometPoArtikli = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jButtonR1 = new javax.swing.JButton();
        jButtonCards = new javax.swing.JButton();
        jButtonCash = new javax.swing.JButton();
        jLabelUser = new javax.swing.JLabel();
        jButtonAmount = new javax.swing.JButton();
        jPanel5 = new javax.swing.JPanel();
        jLabelOffline = new javax.swing.JLabel();
        jLabelLastSaleAmount = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jButtonNapojnica = new javax.swing.JButton();
        menuBar = new javax.swing.JMenuBar();
        JMenu fileMenu = new javax.swing.JMenu();
        jCheckBoxMenuItem1 = new javax.swing.JCheckBoxMenuItem();
        JMenuItem exitMenuItem = new javax.swing.JMenuItem();
        menuTools = new javax.swing.JMenu();
        menuReceivings = new javax.swing.JMenu();
        reportsMenu = new javax.swing.JMenu();
        menuTaxes = new javax.swing.JMenu();
        menuHelp1 = new javax.swing.JMenu();

        // Fonts, colours and texts are looked up by component name in the resource map of the
        // application framework.
        ResourceMap resourceMap = org.jdesktop.application.Application.getInstance().getContext().getResourceMap(UgoRetail.class);
        mainPanel.setBackground(resourceMap.getColor("mainPanel.background")); // NOI18N
        mainPanel.setMinimumSize(new java.awt.Dimension(0, 400));
        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setPreferredSize(new java.awt.Dimension(742, 650));

        jScrollPane1.setMaximumSize(new java.awt.Dimension(32767, 400));
        jScrollPane1.setName("jScrollPane1"); // NOI18N
        jScrollPane1.setPreferredSize(new java.awt.Dimension(454, 0));

        table.setBackground(resourceMap.getColor("table.background")); // NOI18N
        table.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        table.setFont(resourceMap.getFont("table.font")); // NOI18N
        // A placeholder with nine columns; the constructor replaces it with TableModelRetail,
        // which rebuilds the columns.
        table.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                
            },
            new String [] {
                "RB", "Šifra proizvoda", "Naziv proizvoda", "Količina", "JM", "TB", "Cijena","Pop","Iznos"
            }
        ) {
            // Column classes by index; an index past the ninth column would throw.
            Class[] types = new Class [] {
                java.lang.Integer.class, java.lang.Float.class, java.lang.String.class, java.lang.Float.class, java.lang.Object.class, java.lang.Object.class, java.lang.Float.class, java.lang.Object.class, java.lang.Float.class
            };
            // Only the quantity column is editable in this placeholder.
            boolean[] canEdit = new boolean [] {
                false, false, false, true, false ,false, false,false,false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        // Replaced by AUTO_RESIZE_OFF once the real model is installed.
        table.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setName("table"); // NOI18N
        table.setRowHeight(25);
        jScrollPane1.setViewportView(table);
        // These header and width settings apply to the placeholder's columns and are lost when the
        // model changes.
        table.getColumnModel().getColumn(0).setResizable(false);
        table.getColumnModel().getColumn(0).setPreferredWidth(10);
        table.getColumnModel().getColumn(0).setHeaderValue(resourceMap.getString("table.columnModel.title0"));
        table.getColumnModel().getColumn(1).setHeaderValue(resourceMap.getString("table.columnModel.title1"));
        table.getColumnModel().getColumn(2).setHeaderValue(resourceMap.getString("table.columnModel.title4"));
        table.getColumnModel().getColumn(3).setPreferredWidth(3);
        table.getColumnModel().getColumn(3).setHeaderValue(resourceMap.getString("table.columnModel.title5"));
        table.getColumnModel().getColumn(4).setPreferredWidth(1);
        table.getColumnModel().getColumn(4).setHeaderValue(resourceMap.getString("table.columnModel.title6"));
        table.getColumnModel().getColumn(5).setPreferredWidth(1);
        table.getColumnModel().getColumn(5).setHeaderValue(resourceMap.getString("table.columnModel.title7"));
        table.getColumnModel().getColumn(6).setPreferredWidth(3);
        table.getColumnModel().getColumn(6).setHeaderValue(resourceMap.getString("table.columnModel.title2"));
        table.getColumnModel().getColumn(7).setPreferredWidth(1);
        table.getColumnModel().getColumn(7).setHeaderValue(resourceMap.getString("table.columnModel.title8"));
        table.getColumnModel().getColumn(8).setPreferredWidth(3);
        table.getColumnModel().getColumn(8).setHeaderValue(resourceMap.getString("table.columnModel.title3"));

        jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
        jLabel1.setForeground(resourceMap.getColor("jLabel1.foreground")); // NOI18N
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        barcode.setText(resourceMap.getString("barcode.text")); // NOI18N
        barcode.setName("barcode"); // NOI18N

        jLabelDate.setFont(resourceMap.getFont("jLabelDate.font")); // NOI18N
        jLabelDate.setForeground(resourceMap.getColor("jLabelDate.foreground")); // NOI18N
        jLabelDate.setText(resourceMap.getString("jLabelDate.text")); // NOI18N
        jLabelDate.setName("jLabelDate"); // NOI18N

        jLabelTime.setBackground(resourceMap.getColor("jLabelTime.background")); // NOI18N
        jLabelTime.setFont(resourceMap.getFont("jLabelTime.font")); // NOI18N
        jLabelTime.setForeground(resourceMap.getColor("jLabelTime.foreground")); // NOI18N
        jLabelTime.setText(resourceMap.getString("jLabelTime.text")); // NOI18N
        jLabelTime.setName("jLabelTime"); // NOI18N

        jButtonAdd.setBackground(resourceMap.getColor("jButtonAdd.background")); // NOI18N
        jButtonAdd.setFont(resourceMap.getFont("jButtonAdd.font")); // NOI18N
        jButtonAdd.setForeground(resourceMap.getColor("jButtonAdd.foreground")); // NOI18N
        jButtonAdd.setText(resourceMap.getString("jButtonAdd.text")); // NOI18N
        jButtonAdd.setName("jButtonAdd"); // NOI18N

        jButtonSub.setBackground(resourceMap.getColor("jButtonSub.background")); // NOI18N
        jButtonSub.setFont(resourceMap.getFont("jButtonSub.font")); // NOI18N
        jButtonSub.setForeground(resourceMap.getColor("jButtonSub.foreground")); // NOI18N
        jButtonSub.setText(resourceMap.getString("jButtonSub.text")); // NOI18N
        jButtonSub.setToolTipText(resourceMap.getString("jButtonSub.toolTipText")); // NOI18N
        jButtonSub.setName("jButtonSub"); // NOI18N

        jPanel1.setBackground(resourceMap.getColor("jPanel1.background")); // NOI18N
        jPanel1.setName("jPanel1"); 	// NOI18N
        jPanel1.setLayout(new java.awt.GridLayout(1, 0));

        jLabelSumPrice.setBackground(resourceMap.getColor("jLabelSumPrice.background")); // NOI18N
        jLabelSumPrice.setFont(resourceMap.getFont("jLabelSumPrice.font")); // NOI18N
        jLabelSumPrice.setForeground(resourceMap.getColor("jLabelSumPrice.foreground")); // NOI18N
        jLabelSumPrice.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabelSumPrice.setText(resourceMap.getString("jLabelSumPrice.text")); // NOI18N
        jLabelSumPrice.setName("jLabelSumPrice"); // NOI18N
        jPanel1.add(jLabelSumPrice);

        jLabelWarrning.setForeground(resourceMap.getColor("jLabelWarrning.foreground")); // NOI18N
        jLabelWarrning.setText(resourceMap.getString("jLabelWarrning.text")); // NOI18N
        jLabelWarrning.setName("jLabelWarrning"); // NOI18N

        jPanelZaDugmice.setBackground(resourceMap.getColor("jPanelZaDugmice.background")); // NOI18N
        jPanelZaDugmice.setName("jPanelZaDugmice"); // NOI18N
        jPanelZaDugmice.setLayout(new java.awt.GridLayout(1, 0, 6, 0));

        jButtonLogout.setBackground(resourceMap.getColor("jButtonLogout.background")); // NOI18N
        jButtonLogout.setText(resourceMap.getString("jButtonLogout.text")); // NOI18N
        jButtonLogout.setName("jButtonLogout"); // NOI18N
        jPanelZaDugmice.add(jButtonLogout);

        // This action has no name, so the HTML text set next is what the button shows.
        jButtonSearch.setAction(new InvokeSearchName());
        jButtonSearch.setBackground(resourceMap.getColor("jButtonSearch.background")); // NOI18N
        jButtonSearch.setForeground(resourceMap.getColor("jButtonSearch.foreground")); // NOI18N
        jButtonSearch.setText("<html>Traži po<p> nazivu</html>"); // NOI18N
        jButtonSearch.setName("jButtonSearch"); // NOI18N
        jPanelZaDugmice.add(jButtonSearch);

        jButtonDel.setBackground(resourceMap.getColor("jButtonDel.background")); // NOI18N
        jButtonDel.setFont(resourceMap.getFont("jButtonDel.font")); // NOI18N
        jButtonDel.setForeground(resourceMap.getColor("jButtonDel.foreground")); // NOI18N
        // The constructor later replaces this text with the translated label.
        jButtonDel.setText("Brisi stavku"); // NOI18N
        jButtonDel.setActionCommand(resourceMap.getString("jButtonDel.actionCommand")); // NOI18N
        jButtonDel.setName("jButtonDel"); // NOI18N
        jPanelZaDugmice.add(jButtonDel);


        jPanel3.setName("jPanel3"); // NOI18N
        jPanel3.setOpaque(false);
        jPanel3.setLayout(new java.awt.GridLayout(0, 1, 0, 5));

        jButtonLoyality.setBackground(resourceMap.getColor("jButtonLoyality.background")); // NOI18N
        jButtonLoyality.setForeground(resourceMap.getColor("jButtonLoyality.foreground")); // NOI18N
        jButtonLoyality.setText(resourceMap.getString("jButtonLoyality.text")); // NOI18N
        jButtonLoyality.setName("jButtonLoyality"); // NOI18N
        jPanel3.add(jButtonLoyality);

        jButtonDiscount.setBackground(resourceMap.getColor("jButtonDiscount.background")); // NOI18N
        jButtonDiscount.setForeground(resourceMap.getColor("jButtonDiscount.foreground")); // NOI18N
        jButtonDiscount.setText(resourceMap.getString("jButtonDiscount.text")); // NOI18N
        jButtonDiscount.setName("jButtonDiscount"); // NOI18N
        jPanel3.add(jButtonDiscount);

        jPanelZaDugmice.add(jPanel3);

        jPanel4.setName("jPanel4"); // NOI18N
        jPanel4.setOpaque(false);
        jPanel4.setLayout(new java.awt.GridLayout(0, 1, 0, 5));

        jButtonDnevniPromet.setBackground(resourceMap.getColor("jButtonDnevniPromet.background")); // NOI18N
        jButtonDnevniPromet.setForeground(resourceMap.getColor("jButtonDnevniPromet.foreground")); // NOI18N
        jButtonDnevniPromet.setText(resourceMap.getString("jButtonDnevniPromet.text")); // NOI18N
        jButtonDnevniPromet.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonDnevniPromet.setName("jButtonDnevniPromet"); // NOI18N
        jPanel4.add(jButtonDnevniPromet);

        jButtonPrometPoArtikli.setBackground(resourceMap.getColor("jButtonPrometPoArtikli.background")); // NOI18N
        jButtonPrometPoArtikli.setForeground(resourceMap.getColor("jButtonPrometPoArtikli.foreground")); // NOI18N
        jButtonPrometPoArtikli.setText(resourceMap.getString("jButtonPrometPoArtikli.text")); // NOI18N
        jButtonPrometPoArtikli.setName("jButtonPrometPoArtikli"); // NOI18N
        jPanel4.add(jButtonPrometPoArtikli);

        jPanelZaDugmice.add(jPanel4);

        jPanel2.setName("jPanel2"); // NOI18N
        jPanel2.setOpaque(false);
        jPanel2.setLayout(new java.awt.GridLayout(0, 1, 0, 5));

        // The resource-map text set next replaces the action's own name.
        jButtonR1.setAction(new TableActionR1());
        jButtonR1.setBackground(resourceMap.getColor("jButtonR1.background")); // NOI18N
        jButtonR1.setFont(resourceMap.getFont("jButtonR1.font")); // NOI18N
        jButtonR1.setForeground(resourceMap.getColor("jButtonR1.foreground")); // NOI18N
        jButtonR1.setText(resourceMap.getString("jButtonR1.text")); // NOI18N
        jButtonR1.setName("jButtonR1"); // NOI18N
        jPanel2.add(jButtonR1);

        jPanelZaDugmice.add(jPanel2);

        jButtonCards.setBackground(resourceMap.getColor("jButtonCards.background")); // NOI18N
        jButtonCards.setFont(resourceMap.getFont("jButtonCards.font")); // NOI18N
        jButtonCards.setForeground(resourceMap.getColor("jButtonCards.foreground")); // NOI18N
        jButtonCards.setText(resourceMap.getString("jButtonCards.text")); // NOI18N
        jButtonCards.setName("jButtonCards"); // NOI18N
        jPanelZaDugmice.add(jButtonCards);

        jButtonCash.setBackground(resourceMap.getColor("jButtonCash.background")); // NOI18N
        jButtonCash.setFont(resourceMap.getFont("jButtonCash.font")); // NOI18N
        jButtonCash.setForeground(resourceMap.getColor("jButtonCash.foreground")); // NOI18N
        jButtonCash.setText(resourceMap.getString("jButtonCash.text")); // NOI18N
        jButtonCash.setName("jButtonCash"); // NOI18N
        jPanelZaDugmice.add(jButtonCash);

        jLabelUser.setFont(resourceMap.getFont("jLabelUser.font")); // NOI18N
        jLabelUser.setForeground(resourceMap.getColor("jLabelUser.foreground")); // NOI18N
        jLabelUser.setText(resourceMap.getString("jLabelUser.text")); // NOI18N
        jLabelUser.setName("jLabelUser"); // NOI18N

        jButtonAmount.setBackground(resourceMap.getColor("jButtonAmount.background")); // NOI18N
        jButtonAmount.setFont(resourceMap.getFont("jButtonAmount.font")); // NOI18N
        jButtonAmount.setForeground(resourceMap.getColor("jButtonAmount.foreground")); // NOI18N
        jButtonAmount.setText(resourceMap.getString("jButtonAmount.text")); // NOI18N
        jButtonAmount.setName("jButtonAmount"); // NOI18N
        // The action is set after the text, so the button shows the action's name; the same action
        // is set again further down.
        jButtonAmount.setAction(new TableActionQty());

        jPanel5.setName("jPanel5"); // NOI18N
        jPanel5.setOpaque(false);

        jLabelOffline.setFont(resourceMap.getFont("jLabelOffline.font")); // NOI18N
        jLabelOffline.setForeground(resourceMap.getColor("jLabelOffline.foreground")); // NOI18N
        jLabelOffline.setText(resourceMap.getString("jLabelOffline.text")); // NOI18N
        jLabelOffline.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        jLabelOffline.setName("jLabelOffline"); // NOI18N

        jLabelLastSaleAmount.setForeground(resourceMap.getColor("jLabelLastSaleAmount.foreground")); // NOI18N
        jLabelLastSaleAmount.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabelLastSaleAmount.setText(resourceMap.getString("jLabelLastSaleAmount.text")); // NOI18N
        jLabelLastSaleAmount.setName("jLabelLastSaleAmount"); // NOI18N

        jLabel3.setFont(resourceMap.getFont("jLabel3.font")); // NOI18N
        jLabel3.setForeground(resourceMap.getColor("jLabel3.foreground")); // NOI18N
        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        jLabel3.setName("jLabel3"); // NOI18N

        // Bottom status row: a wide label on the left, then the offline marker and the last-sale
        // amount on the right.
        org.jdesktop.layout.GroupLayout jPanel5Layout = new org.jdesktop.layout.GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel5Layout.createSequentialGroup()
                .add(jLabel3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 754, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 47, Short.MAX_VALUE)
                .add(jLabelOffline)
                .add(18, 18, 18)
                .add(jLabelLastSaleAmount, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 133, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabelLastSaleAmount)
                    .add(jLabelOffline)
                    .add(jLabel3))
                .addContainerGap(12, Short.MAX_VALUE))
        );

        jButtonNapojnica.setBackground(resourceMap.getColor("jButtonNapojnica.background")); // NOI18N
        jButtonNapojnica.setFont(resourceMap.getFont("jButtonNapojnica.font")); // NOI18N
        jButtonNapojnica.setForeground(resourceMap.getColor("jButtonNapojnica.foreground")); // NOI18N
        jButtonNapojnica.setText("Napojnica"); // NOI18N
        jButtonNapojnica.setActionCommand(resourceMap.getString("jButtonNapojnica.actionCommand")); // NOI18N
        jButtonNapojnica.setName("jButtonNapojnica"); // NOI18N
        jButtonNapojnica.setOpaque(false);
        jButtonAmount.setAction(new TableActionQty());

        // Top row holds the date, time, barcode, user and the small buttons; below come the table,
        // the button strip and the status row.
        org.jdesktop.layout.GroupLayout mainPanelLayout = new org.jdesktop.layout.GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jPanel5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jPanelZaDugmice, 0, 0, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, mainPanelLayout.createSequentialGroup()
                        .add(10, 10, 10)
                        .add(mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, mainPanelLayout.createSequentialGroup()
                                .add(jLabelDate, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 151, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                                .add(jLabelTime, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 118, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .add(mainPanelLayout.createSequentialGroup()
                                .add(jLabel1)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                                .add(barcode, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 211, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                        .add(18, 18, 18)
                        .add(mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                            .add(jLabelUser, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE)
                            .add(jLabelWarrning, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .add(15, 15, 15)
                        .add(jButtonNapojnica, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 67, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jButtonAmount, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 67, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jButtonAdd, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 69, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jButtonSub, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 66, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 252, Short.MAX_VALUE))
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 998, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(730, 730, 730))
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(mainPanelLayout.createSequentialGroup()
                        .add(mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jLabelDate, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 22, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(jLabelTime, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 31, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(jLabelUser, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 21, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jLabel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 30, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(barcode, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 30, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(jLabelWarrning)))
                    .add(mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(jButtonAdd, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 71, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jButtonAmount, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 70, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jButtonSub, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 70, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jButtonNapojnica, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 70, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 447, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanelZaDugmice, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 115, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel5, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The three small buttons share one height.
        mainPanelLayout.linkSize(new java.awt.Component[] {jButtonAdd, jButtonAmount, jButtonSub}, org.jdesktop.layout.GroupLayout.VERTICAL);

        menuBar.setBackground(resourceMap.getColor("menuBar.background")); // NOI18N
        menuBar.setForeground(resourceMap.getColor("menuBar.foreground")); // NOI18N
        menuBar.setFont(resourceMap.getFont("menuBar.font")); // NOI18N
        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setAlignmentX(5.0F);
        fileMenu.setFont(resourceMap.getFont("fileMenu.font")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N
        fileMenu.setPreferredSize(new java.awt.Dimension(100, 19));

        // The constructor replaces this state from the application.offline property.
        jCheckBoxMenuItem1.setSelected(true);
        jCheckBoxMenuItem1.setText(resourceMap.getString("jCheckBoxMenuItem1.text")); // NOI18N
        jCheckBoxMenuItem1.setName("jCheckBoxMenuItem1"); // NOI18N
        fileMenu.add(jCheckBoxMenuItem1);

        officeSettings.setName("officeSettings"); // NOI18N
        officeSettings.setVisible(true);
        officeSettings.setAction(new OfficeSettingsAction());
        officeSettings.setText(Language.get("Podaci poslovnog prostora"));
        // Separators surround the office settings item in the file menu.
        fileMenu.addSeparator();
        fileMenu.add(officeSettings);
        fileMenu.addSeparator();

        // Looks up the framework's quit action from the application context's action map.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance().getContext().getActionMap(UgoRetail.class, this);
        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        menuTools.setText(resourceMap.getString("menuTools.text")); // NOI18N
        menuTools.setFont(resourceMap.getFont("menuTools.font")); // NOI18N
        menuTools.setMaximumSize(new java.awt.Dimension(100, 32767));
        menuTools.setName("menuTools"); // NOI18N
        menuTools.setPreferredSize(new java.awt.Dimension(100, 19));
        menuBar.add(menuTools);

        menuReceivings.setText(resourceMap.getString("menuReceivings.text")); // NOI18N
        menuReceivings.setFont(resourceMap.getFont("menuReceivings.font")); // NOI18N
        menuReceivings.setMaximumSize(new java.awt.Dimension(100, 32767));
        menuReceivings.setName("menuReceivings"); // NOI18N
        menuReceivings.setPreferredSize(new java.awt.Dimension(100, 19));
        menuBar.add(menuReceivings);

        reportsMenu.setText(resourceMap.getString("reportsMenu.text")); // NOI18N
        reportsMenu.setFont(resourceMap.getFont("reportsMenu.font")); // NOI18N
        reportsMenu.setMaximumSize(new java.awt.Dimension(100, 32767));
        reportsMenu.setMinimumSize(new java.awt.Dimension(100, 100));
        reportsMenu.setName("reportsMenu"); // NOI18N
        reportsMenu.setPreferredSize(new java.awt.Dimension(100, 40));
        menuBar.add(reportsMenu);

        menuTaxes.setText(resourceMap.getString("menuTaxes.text")); // NOI18N
        menuTaxes.setFont(resourceMap.getFont("menuTaxes.font")); // NOI18N
        menuTaxes.setMaximumSize(new java.awt.Dimension(100, 32767));
        menuTaxes.setName("menuTaxes"); // NOI18N
        menuTaxes.setPreferredSize(new java.awt.Dimension(100, 19));
        menuBar.add(menuTaxes);

        // --- SERVIS MENU ---
        JMenu menuServis = new JMenu();
        // Fixed label without translation, unlike most menus here.
        menuServis.setText("Servis");
        menuServis.setFont(resourceMap.getFont("reportsMenu.font"));
        menuServis.setMaximumSize(new java.awt.Dimension(100, 32767));
        menuServis.setName("menuServis");
        menuServis.setPreferredSize(new java.awt.Dimension(100, 19));

        JMenuItem menuItemServiceOffers = new JMenuItem();
        menuItemServiceOffers.setText("Ponude");
        // Passes this view to the dialog and removes the dispatcher while it is open.
        menuItemServiceOffers.setAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                ServiceOffersDialog dialog = new ServiceOffersDialog(getFrame(), true, UgoRetail.this);
                dialog.setVisible(true);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });
        menuItemServiceOffers.setText("Ponude");
        menuServis.add(menuItemServiceOffers);
        menuBar.add(menuServis);

        // --- E-RAČUNI MENU ---
        if (rs.nom.dev.ugo.UgoConfig.isERacunEnabled()) {
            // Built only when UgoConfig.isERacunEnabled is true, and disabled as a whole for users
            // without the admin role.
            JMenu menuERacuni = new JMenu("E-R");
            menuERacuni.setFont(resourceMap.getFont("reportsMenu.font"));
            menuERacuni.setMaximumSize(new java.awt.Dimension(100, 32767));
            menuERacuni.setPreferredSize(new java.awt.Dimension(100, 19));
            menuERacuni.setEnabled(user.isAdminOrGazda());

            // E-Računi Dashboard
            JMenuItem menuERacunDashboard = new JMenuItem("E-Račun Dashboard");
            menuERacunDashboard.setFont(resourceMap.getFont("reportsMenu.font"));
            // Repeats the role check at click time; errors opening the dashboard are shown and
            // printed.
            menuERacunDashboard.addActionListener(e -> {
                if (!user.isAdminOrGazda()) return;
                System.out.println("E-RAČUNI - Kliknuto na E-RAČUNI Dashboard u Maloprodaji");
                try {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                    ERacunDashboardDialog dashboard = new ERacunDashboardDialog(getFrame());
                    dashboard.setVisible(true);
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                } catch (Exception ex) {
                    javax.swing.JOptionPane.showMessageDialog(null, 
                        "Greška pri otvaranju E-RAČUN modula:\n" + ex.getMessage(), 
                        "E-RAČUNI Greška", 
                        javax.swing.JOptionPane.ERROR_MESSAGE);
                    ex.printStackTrace();
                }
            });
            menuERacuni.add(menuERacunDashboard);

            JMenuItem menuKPDPretraga = new JMenuItem("KPD Pretraga");
            menuKPDPretraga.setFont(resourceMap.getFont("reportsMenu.font"));
            // setAction replaces the item's text, so the label is set again after it.
            menuKPDPretraga.setAction(new SearchKPDAction());
            menuKPDPretraga.setText("KPD Pretraga");
            menuKPDPretraga.setEnabled(user.isAdminOrGazda());
            menuERacuni.add(menuKPDPretraga);

            JMenuItem menuKPDSifre = new JMenuItem("Kpd sve šifre + kontrola");
            menuKPDSifre.setFont(resourceMap.getFont("reportsMenu.font"));
            menuKPDSifre.setAction(new KPDHelpAction());
            menuKPDSifre.setText("Kpd sve šifre + kontrola");
            menuKPDSifre.setEnabled(user.isAdminOrGazda());
            menuERacuni.add(menuKPDSifre);

            // Sinkronizacija skladišta
            JMenuItem menuSkladisteSync = new JMenuItem();
            menuSkladisteSync.setText("Sinkronizacija skladišta");
            menuSkladisteSync.setFont(resourceMap.getFont("reportsMenu.font"));
            menuSkladisteSync.setEnabled(user.isAdminOrGazda());
            // Opens the sync dialog with the dispatcher removed.
            menuSkladisteSync.addActionListener(e -> {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                SkladisteSyncDialog dialog = new SkladisteSyncDialog(getFrame(), true);
                dialog.setVisible(true);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            });
            menuERacuni.add(menuSkladisteSync);

            menuBar.add(menuERacuni);
        }

        menuHelp1.setText(resourceMap.getString("menuHelp1.text")); // NOI18N
        menuHelp1.setFont(resourceMap.getFont("menuHelp1.font")); // NOI18N
        menuHelp1.setMaximumSize(new java.awt.Dimension(100, 32767));
        menuHelp1.setName("menuHelp1"); // NOI18N
        menuHelp1.setPreferredSize(new java.awt.Dimension(100, 19));
        menuBar.add(menuHelp1);

        // Hands the panel and menu bar to the FrameView.
        setComponent(mainPanel);
        setMenuBar(menuBar);
    }

}
