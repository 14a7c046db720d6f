package rs.nom.dev.ugo.gui;

import com.protozoik.tables.TableSelector;
import java.awt.KeyEventDispatcher;
import java.awt.Label;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import org.jdesktop.application.FrameView;
import rs.nom.dev.tsk.TSKTableCellEditor;
import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.util.ButtonColumn;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Observer;

public class UgoDesktopView extends FrameView implements Observer {

        Kasa kasa;
        private TSKTableCellEditor tce = null;
        private ButtonColumn buttonColumn;
        JLabel waiterLabel=new JLabel();
        JLabel jLabelOffline=new JLabel();
        String imeKonobara;
        /**
         * These six start null, unlike the menu items below, which are created together with the
         * view.
         */
        JMenu menuTools;
        JMenu menuERacuni;
        JMenuItem menuAddProd;
        JMenuItem menuAddCustomer;
        JMenuItem menuSearchCustomer;
        JMenuItem menuCustomerPersons;
        JMenuItem reportsMenuArticles3 = new JMenuItem();
        JMenuItem reportsMenuAllArticles = new JMenuItem();
        JMenuItem menuSearchProduct = new JMenuItem();
        JMenuItem menuProductGroups = new JMenuItem();
        JMenuItem menuPrilozi = new JMenuItem();
        JMenuItem menuNacinePripreme = new JMenuItem();
        JMenuItem menuPriceEditor = new JMenuItem();
        JMenuItem menuDeliveryPriceEditor = new JMenuItem();

        JMenuItem menuLogOff = new JMenuItem();

        JMenuItem reportsStock = new JMenuItem();
        JMenuItem reportsNormWPrices = new JMenuItem();
        JMenuItem reportCustomerSales = new JMenuItem();
        JMenuItem reportDelivererSales = new JMenuItem();
        JMenuItem reportSoldByHours = new JMenuItem();
        JMenuItem reportSoldByTaxGroup = new JMenuItem();

        JMenuItem reportIzdatnica = new JMenuItem();
        JMenuItem reportsPayType = new JMenuItem();

        JMenuItem officeSettings = new JMenuItem();
        JMenuItem brisanjeIndexaMenuItem = new JMenuItem();
        JMenuItem depositCash = new JMenuItem();

        JMenuItem menuBillingSummary = new JMenuItem();
        JMenuItem menuERacunPregled = new JMenuItem();
        JMenuItem menuTipsSummary = new JMenuItem();
        JMenuItem menuPartialBill = new JMenuItem();
        JMenuItem menuOpenTables = new JMenuItem();
        JMenuItem menuOrderControl = new JMenuItem();
        JMenuItem recAddNew = new JMenuItem();
        JMenuItem recList = new JMenuItem();
        JMenuItem lastNCFromRec = new JMenuItem();
        JMenuItem taxes = new JMenuItem();
        JMenuItem operaters = new JMenuItem();
        JMenuItem tableGroups = new JMenuItem();
        JMenuItem tables = new JMenuItem();
        JMenuItem menuItemPrinters = new JMenuItem();
        JMenuItem menuItemSlijedovi = new JMenuItem();
        JMenuItem settings = new JMenuItem();
        JMenuItem restrMenuItem = new JMenuItem();
        JMenuItem menuItemProductsOrder = new JMenuItem();
        JMenuItem menuItemTableOrdersBackgroundColor = new JMenuItem();
        JMenuItem webReportsPasswordMenuItem = new JMenuItem();
        JCheckBoxMenuItem jCheckBoxMenuItemBlackAndWhite = new JCheckBoxMenuItem();
        JMenuItem menuItemERacunXmlImport = new JMenuItem();
        JMenuItem menuSearchKPD = new JMenuItem();
        JMenuItem menuKPDHelp = new JMenuItem();
        JMenuItem searchArticles = new JMenuItem();
        JMenuItem changelog = new JMenuItem();
        JMenu menuPodesavanjaAdmin = new JMenu();
        JMenuItem menuItemPodesavanjaAdmin = new JMenuItem();
        JMenuItem menuItemPocetakRada = new JMenuItem();
        JMenuItem menuItemSalesDiffXmlDB = new JMenuItem();
        JMenuItem menuItemCertificateValidity = new JMenuItem();
        JMenuItem menuItemQRCodeTest = new JMenuItem();
        JMenuItem menuDeliverers = new JMenuItem();
        
        /**
         * A ButtonGroup lets at most one of its member buttons be selected at a time.
         */
        ButtonGroup buttonGroupSlijedovi = new ButtonGroup();
	int discountColumnIndex;	
	/**
	 * Once registered with the keyboard focus manager, a dispatcher sees key events before the
	 * focused component does.
	 */
	KeyEventDispatcher dispi;
        JLabel dateLabel;
        JLabel emptyLabel;
        TableSelector tableSelector;
        /**
         * A Swing Timer runs its listeners on the event dispatch thread, so they may update labels
         * directly.
         */
        Timer  offlineBlinkTimer;

        /**
         * Static, so every instance shares one user, and getUser reads it without a view; it is
         * null until assigned, and callers must allow for that.
         */
        static User user=null;
        /**
         * Starts false, so the login step before table selection is off unless this is set.
         */
        boolean showLoginBeforeTableSelect=false;
         public static User getUser(){
             return user;
         }
           
        /**
         * Public, static and mutable: any class can change it, and every view sees the same value.
         */
        public static boolean isPorukaNapojnicaVelika=false;
        private JButton btnLadica;
        private JButton btnNapojnica;
        private JButton btnDodNapojnica;
        private JButton btnPopust;
        private JButton btnSelTable;
        private JButton btnTipkovnica;
        private JMenuItem exitMenuItem;
        private JMenu fileMenu;
        private JButton jBtnIzdatnica;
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
        private JButton jButtonLogoff;
        private JButton jButtonLoyality;
        private JButton jButtonPR;
        private JButton jButtonPromenaNacinaPlacanja;
        private JButton jButtonSendMessageToPrinter;
        private JButton jButtonSendPrntAll;
        private JCheckBoxMenuItem jCheckBoxMenuItem1;
        private JLabel jLabel1;
        private JLabel jLabel2;
        private JLabel jLabel3;
        private JLabel jLabel4;
        private JLabel jLabel5;
        /**
         * Static with no initializer: one label is shared by all instances, and it is null until
         * assigned.
         */
        public static JLabel jLabelAkcijskeCene;
        private JLabel jLabelLastSaleAmount;
        private JLabel jLabelTablePrice;
        private JPanel jPanel1;
        private JPanel jPanel2;
        private JPanel jPanel4;
        private JScrollPane jScrollPane1;
        private JSplitPane jSplitPane;
        public JTable jTableOrders;
        private JToggleButton jToggleButtonSlijed1;
        private JToggleButton jToggleButtonSlijed2;
        private JToggleButton jToggleButtonSlijed3;
        private JToggleButton jToggleButtonSlijed4;
        private Label label1;
        private Label label2;
        private JPanel mainPanel;
        private JMenuBar menuBar;
        private JMenu menuNovosti;
        private JMenu menuReceivings;
        private JMenu menuTaxes;
        private JMenu reportsMenu;
        private JMenuItem reportsMenuArticles;
        private JMenuItem reportsMenuArticles1;
        private JMenuItem reportsMenuArticles2;
        private JMenuItem reportsMenuArticles4;
        private JTabbedPane tabsProductCategories;
        private JDialog aboutBox;

         // Applies the translated texts of the current language to menus, buttons and the key help label.
         private void translate(boolean first){
                // The fields set here have no initializer, so this must run only after they are
                // assigned; called earlier, the first call throws NullPointerException.
                fileMenu.setText(Language.get("File"));
                exitMenuItem.setText(Language.get("Izlaz"));
                btnLadica.setText(Language.get("Ladica"));

                jBtnSelectionQty.setText(Language.get("Kol"));

                jBtnSelectionQty1.setText(Language.get("Kol +"));

                jBtnSelectionRemove.setText(Language.get("Del"));

                jBtnR1.setText(Language.get("R1"));

                jBtnIzdatnica.setText(Language.get("IZD"));
                jBtnTableDelivery.setText(Language.get("DOST"));
                // The whole help line is passed as one lookup key, so changing its wording or
                // spacing changes the key as well as the text shown.
                jLabel1.setText(Language.get("F1 - Ladica   F5 - Kupac R1  F7 - Popust  F8 - Gotovina   F9 - Loyality    F10 - Parc. Rac.   INS - Pret. po nazivu   DEL - Briši  HOME - Komentar   END - Račun"));
                // Java turns the Unicode escape into its character before compiling, so this key
                // is the same string as one written with the letter itself.
                reportsMenu.setText(Language.get("Izvje\u0161taji"));
                menuReceivings.setText(Language.get("Primke"));
    		menuTaxes.setText(Language.get("Postavke"));
            }

}
