/*
 * Builds and drives the main point-of-sale window: a tabbed grid of product buttons, the order
 * grid of the selected restaurant table, and side buttons for quantities, discounts, kitchen
 * orders, tips and the several ways of issuing a receipt. The constructor builds the menus, wires
 * each button to an inner AbstractAction subclass and installs one global KeyEventDispatcher
 * (dispi) that maps function keys to those same actions; modal dialogs are wrapped in removing and
 * re-adding that dispatcher. Shared state lives in the Kasa object: actions change
 * kasa.selectedTable and its order through UTable methods, then call kasa.notifyObservers, which
 * comes back into update() to rebind jTableOrders. setCurTable chooses a table, toggleTableState
 * and refresh enable controls from the order's NS lock and the user's level, and the prodaj family
 * sells the order through Sale, prints the receipt and resets the order.
 */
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
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import org.javalite.activejdbc.Base;
import org.javalite.activejdbc.LazyList;
import org.jdesktop.application.SingleFrameApplication;
import rs.nom.dev.tsk.KeyPadPanelNapojnica;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Printer;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.services.Log;
import rs.nom.dev.ugo.services.SalesDiffXmlDB;
import rs.nom.dev.ugo.services.WebReportsTimerTask;
import rs.nom.dev.ugo.umodels.UTable;
import rs.nom.dev.ugo.util.CertificateChecker;
import rs.nom.dev.ugo.util.DBUpdater;
import rs.nom.dev.ugo.util.MsgBox;
import rs.nom.dev.ugo.util.Region;
import rs.nom.dev.ugo.util.SpringUtilities;
import rs.nom.dev.ugo.util.Utils;
import java.awt.Dialog;
import java.awt.Image;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import javax.swing.ImageIcon;
import org.apache.commons.codec.binary.Base64;
import rs.nom.dev.ugo.models.Slijed;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import javax.swing.plaf.metal.MetalTabbedPaneUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.umodels.UProductGroup;
import rs.nom.dev.ugo.util.Observable;
import rs.nom.dev.ugo.util.WrapLayout;
import java.util.Iterator;
import rs.nom.dev.ugo.models.ControlNs;
import rs.nom.dev.ugo.models.ControlNsDetails;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.ProductPrilog;
import rs.nom.dev.ugo.print.AsciiDocMaker;
import rs.nom.dev.tsk.KeyPadPanel;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.services.WebOpenTablesSync;
import java.awt.FlowLayout;
import java.awt.Frame;
import javax.swing.BoxLayout;
import rs.nom.dev.ugo.models.IzdatnicaLog;
import rs.nom.dev.ugo.models.Deliverer;
import rs.nom.dev.ugo.services.NaknadnaFiskalizacijaService;
import rs.nom.dev.ugo.util.Backup;
import java.math.RoundingMode;
import java.util.logging.Level;
import java.util.logging.Logger;
import rs.nom.dev.ugo.models.Tip;
import rs.nom.dev.ugo.services.NaknadnaFiskalizacijaNapojniceService;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.services.RemoteSync;
import javax.swing.border.LineBorder;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class UgoDesktopView extends FrameView implements Observer {

        /**
         * Register model shared by every action: it holds selectedTable, allTables, the product
         * groups and the logged-in user. It is assigned partway through the constructor, right
         * before the view registers as its observer, so constructor code above that point reads
         * the parameter k instead of this field.
         */
        Kasa kasa;
        /**
         * Created only in touchscreen mode; it gets both the register and dispi so the cell editor
         * can work with the global key handler while a cell is edited.
         */
        private TSKTableCellEditor tce = null;
        /**
         * Recreated by update() each time a new order model is bound with order details on, so the
         * details column of the new model gets its button renderer and editor.
         */
        private ButtonColumn buttonColumn;
        /**
         * Menu-bar label whose text refresh() sets to the translated operator caption plus the
         * current user's full name.
         */
        JLabel waiterLabel=new JLabel();
        /**
         * Red OFFLINE label in the menu bar; offlineBlinkTimer flips its visibility every 500 ms
         * while offline mode is on, and switching offline mode off hides it.
         */
        JLabel jLabelOffline=new JLabel();
        /**
         * Operator full name passed to kitchen printouts and to forms opened from the menus;
         * refresh() overwrites it from the current user, so after a login switch it names the new
         * operator, not the constructor argument.
         */
        String imeKonobara;
        JMenu menuTools;
        /**
         * Stays null unless e-invoicing is enabled in config, which is why the constructor and
         * refresh() test it for null before touching it.
         */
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

        /**
         * Besides its own click, this item is clicked programmatically when the sequence-names
         * dialog asks for a log-off, so ActionLogOff runs exactly as if the user had chosen it.
         */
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
        /**
         * Added to the Tools menu only for temporary users, once in the constructor and again on
         * each refresh(); adding a component that is already in the menu moves it rather than
         * duplicating it.
         */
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
        /**
         * Opens data of previous years; in restricted mode refresh() keeps it visible but
         * disabled.
         */
        JMenuItem restrMenuItem = new JMenuItem();
        JMenuItem menuItemProductsOrder = new JMenuItem();
        JMenuItem menuItemTableOrdersBackgroundColor = new JMenuItem();
        JMenuItem webReportsPasswordMenuItem = new JMenuItem();
        /**
         * Shows and toggles the application.black_and_white system property, which refreshTabs
         * reads when colouring product buttons.
         */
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
         * Makes the four course toggle buttons mutually exclusive, so selecting one course
         * deselects the others.
         */
        ButtonGroup buttonGroupSlijedovi = new ButtonGroup();
	/**
	 * Column index of the translated "Popust" heading in the selected table's model, recomputed by
	 * toggleTableState; the discount and loyalty actions write percentages through it with
	 * setValueAt, and it is -1 when the heading is not found.
	 */
	int discountColumnIndex;	
	/**
	 * The single global key handler. Almost every dialog-opening action removes it before showing
	 * a modal window and adds it back after the window closes, so shortcut keys do not fire
	 * actions behind the dialog.
	 */
	KeyEventDispatcher dispi;
        /**
         * Clock label; updateClockAction rewrites it every second from a Swing Timer.
         */
        JLabel dateLabel;
        JLabel emptyLabel;
        /**
         * Table picker dialog; the table-select button rebuilds it from kasa.getAllTablesSel on
         * each use so it shows current table states, carrying over the previous selectedID as the
         * preselection.
         */
        TableSelector tableSelector;
        /**
         * Blinks jLabelOffline; started at construction when the offline property is already set,
         * and started or stopped by the offline check box.
         */
        Timer  offlineBlinkTimer;

        /**
         * Static copy of the current user, set by refresh(); static so getUser() can serve other
         * classes. toggleTableState and Discount read it, so refresh() has to have run before
         * them, which the constructor ensures by calling refresh() first.
         */
        static User user=null;
        /**
         * Set true by the sale and order actions right before they click btnSelTable, so that with
         * table_auto_show on the table-select action first hides the frame and asks for a login;
         * that action resets it to false afterwards.
         */
        boolean showLoginBeforeTableSelect=false;
         /**
          * Returns the user stored by the last refresh(); null until the first refresh() of any
          * view.
          */
         public static User getUser(){
             return user;
         }
           
        /**
         * Read by the tip button right after the large-tip prompt: a true value there means the
         * operator backed out and the tip is dropped. The button sets it false before the prompt
         * and again after reading it, so a value left from an earlier prompt cannot cancel a later
         * tip.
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
         * Static promotional-price label created in initComponents and made visible by the
         * constructor.
         */
        public static JLabel jLabelAkcijskeCene;
        private JLabel jLabelLastSaleAmount;
        private JLabel jLabelTablePrice;
        private JPanel jPanel1;
        private JPanel jPanel2;
        private JPanel jPanel4;
        private JScrollPane jScrollPane1;
        private JSplitPane jSplitPane;
        /**
         * Order grid. update() replaces its model with the selected table's UTable, and several
         * actions cast getModel() to UTable, which holds only after a table has been published
         * through notifyObservers.
         */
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
                // Only texts are set here; the no-argument translate() covers the same controls
                // and also applies colours, fonts and the window state.
                fileMenu.setText(Language.get("File"));
                exitMenuItem.setText(Language.get("Izlaz"));
                btnLadica.setText(Language.get("Ladica"));

                jBtnSelectionQty.setText(Language.get("Kol"));

                jBtnSelectionQty1.setText(Language.get("Kol +"));

                jBtnSelectionRemove.setText(Language.get("Del"));

                jBtnR1.setText(Language.get("R1"));

                jBtnIzdatnica.setText(Language.get("IZD"));
                jBtnTableDelivery.setText(Language.get("DOST"));
                jLabel1.setText(Language.get("F1 - Ladica   F5 - Kupac R1  F7 - Popust  F8 - Gotovina   F9 - Loyality    F10 - Parc. Rac.   INS - Pret. po nazivu   DEL - Briši  HOME - Komentar   END - Račun"));
                reportsMenu.setText(Language.get("Izvje\u0161taji"));
                menuReceivings.setText(Language.get("Primke"));
    		menuTaxes.setText(Language.get("Postavke"));
            }

    /**
     * Builds the whole view for register k and operator name imeK. The order of steps matters:
     * initComponents creates the Swing fields, then menus and actions are attached, the view
     * registers as an observer of k, the dispatcher is installed, translate() and refresh() style
     * and gate the controls, and last an initial table is chosen. In single-table mode with no
     * valid default table the application exits.
     */
    public UgoDesktopView(SingleFrameApplication app, Kasa k, String imeK) {
        super(app);
        // Collects one line per published version up to the installed one from a JSON list fetched
        // over HTTP. Any failure, such as no network or malformed JSON, is printed by the catch
        // below and startup continues with what was collected so far.
        StringBuilder opisVerzijaAplikacije = new StringBuilder();
        try {
            // The address of the version list comes from global config, so the view itself holds
            // no endpoint.
            String url = UgoConfig.readGlobal("update.versions_url");

            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            StringBuilder response = new StringBuilder();
            try {
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");

                // Reads the body line by line into one string; line breaks are dropped, which the
                // JSON parser does not need.
                try (java.io.BufferedReader br = new java.io.BufferedReader(
                        new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                }
            } finally {
                // Disconnecting in finally releases the connection even when opening the stream or
                // reading throws.
                conn.disconnect();
            }
            // Parsiraj JSON
            org.json.JSONObject json = new org.json.JSONObject(response.toString());

            // Expects a top-level object with array "verzije" whose entries carry an integer
            // "verzija" and a string "opis"; a missing key throws JSONException, caught with
            // everything else below.
            org.json.JSONArray verzije = json.getJSONArray("verzije");
            for (int i = 0; i < verzije.length(); i++) {
                org.json.JSONObject verzija = verzije.getJSONObject(i);

                System.out.println("Iz baze verzija: " + UgoConfig.readIntGlobal("app.ver"));
                System.out.println("Iz Json verzija: " + verzija.getInt("verzija"));

                // Keeps entries whose number does not exceed the installed app.ver. For example,
                // with app.ver 438 and entries 436, 438 and 440, the first two are appended and
                // 440 is skipped.
                if (UgoConfig.readIntGlobal("app.ver") >= verzija.getInt("verzija")) {
                    opisVerzijaAplikacije.append("Verzija ")
                            .append(verzija.getInt("verzija"))
                            .append(": ")
                            .append(verzija.getString("opis"))
                            .append("\n");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Menu fonts are put into UIManager before initComponents so that the menus created there
        // take 18-point sans-serif as their default.
        Font f = new Font("sans-serif", Font.PLAIN, 18);
        UIManager.put("Menu.font", f);
        UIManager.put("MenuItem.font", f);

        // Must run before anything else that touches the Swing fields, since they are all null
        // until it creates them.
        initComponents();


        // Removes the default border of the lower button panel so its background runs to the panel
        // edge.
        jPanel2.setBorder(new EmptyBorder(0, 0, 0, 0));


        // KeyEventDispatcher -> UgoDesktopView
        dispi = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                // Only key presses are handled; typed and released events pass straight through,
                // so a held or tapped key triggers its action once per press.
                if (e.getID() != KeyEvent.KEY_PRESSED) {
                    return false;
                }

                // Checks the focused window rather than the main frame, so a modal dialog opened
                // by code that did not remove dispi still gets its own key handling.
                Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
                if (focusedWindow instanceof java.awt.Dialog && ((java.awt.Dialog) focusedWindow).isModal()) {
                    return false; // Block all global key listener actions while a modal window is open
                }

                // Keys still allowed while the order is marked NS
                List<Integer> nsAllowedKeys = new ArrayList<>();
                // Built anew on each key press. These are the only keys still handled while the
                // order is NS-locked; DELETE is allowed here but TableActionRemove still applies
                // its own permission checks.
                nsAllowedKeys.add(KeyEvent.VK_F1);  // LADICA
                nsAllowedKeys.add(KeyEvent.VK_F8);  // GOTOVINA
                nsAllowedKeys.add(KeyEvent.VK_END); // KARTICA
                nsAllowedKeys.add(KeyEvent.VK_F5); //R1
                nsAllowedKeys.add(KeyEvent.VK_UP);
                nsAllowedKeys.add(KeyEvent.VK_DOWN);
                nsAllowedKeys.add(KeyEvent.VK_DELETE);




                // With an NS-locked order, any key not in the list returns false before the
                // switch, so +, -, ENTER, HOME, F7, F9, F10, INSERT and letter search do nothing.
                // With no table selected every key reaches the switch.
                if (kasa.selectedTable != null) {
                    if (kasa.selectedTable.order.getBoolean("is_NS")
                                && !nsAllowedKeys.contains(e.getKeyCode())) {
                        return false;
                    }
                }

                // Each handled key runs its action directly, consumes the event and returns true
                // so no component also receives it.
                switch (e.getKeyCode()) {
                    case java.awt.event.KeyEvent.VK_ADD:
                    case KeyEvent.VK_PLUS:
                        new TableActionAdd().actionPerformed(null);
                        e.consume();
                        return true;
                    case KeyEvent.VK_SUBTRACT:
                    case java.awt.event.KeyEvent.VK_MINUS:
                        new TableActionSubstract().actionPerformed(null);
                        e.consume();
                        return true;
                    case java.awt.event.KeyEvent.VK_HOME:
                        // HOME starts editing column 4 of the selected row and moves focus on;
                        // with no row selected editCellAt gets -1 and starts no edit.
                        jTableOrders.editCellAt(jTableOrders.getSelectedRow(), 4);
                        jTableOrders.transferFocus();
                        e.consume();
                        return true;
                    case java.awt.event.KeyEvent.VK_ENTER:
                        // ENTER opens the quantity keypad, except while a cell is being edited,
                        // when it commits the edit instead so the comment text is saved.
                        if (!jTableOrders.isEditing()) {
                            new TableActionQty().actionPerformed(null);
                        } else {
                            jTableOrders.getCellEditor().stopCellEditing();
                        }
                        e.consume();
                        return true;
                    case java.awt.event.KeyEvent.VK_DELETE:
                        new TableActionRemove().actionPerformed(null);
                        e.consume();
                        return true;
                    case java.awt.event.KeyEvent.VK_DOWN:
                        new TableActionDown().actionPerformed(null);
                        e.consume();
                        return true;
                    case java.awt.event.KeyEvent.VK_UP:
                        new TableActionUp().actionPerformed(null);
                        e.consume();
                        return true;
                    case java.awt.event.KeyEvent.VK_F9:
                        new Loyality().actionPerformed(null);
                        e.consume();
                        return true;
                    case java.awt.event.KeyEvent.VK_F10:
                        new PartialBillAction().actionPerformed(null);
                        e.consume();
                        return true;
                    case java.awt.event.KeyEvent.VK_END:
                        new TableActionCheckout().actionPerformed(null);
                        e.consume();
                        return true;
                    case java.awt.event.KeyEvent.VK_F1:
                        // F1 sends the same drawer command as the drawer button, to the default
                        // printer.
                        UgoPrintClient.sendToPrint("@@O\n");
                        e.consume();
                        return true;
                    case java.awt.event.KeyEvent.VK_F7:
                        new Discount().actionPerformed(null);
                        e.consume();
                        return true;
                    case java.awt.event.KeyEvent.VK_INSERT:
                        new InvokeSearchName().actionPerformed(null);
                        e.consume();
                        return true;
                    case java.awt.event.KeyEvent.VK_F8:
                        new TableActionCash().actionPerformed(null);
                        e.consume();
                        return true;
                    case KeyEvent.VK_F5:
                        new TableActionR1().actionPerformed(null);
                        e.consume();
                        return true;
                
                    // Letter keys on a non-touch register open name search when no cell is being
                    // edited; digits and other unlisted keys fall through to normal handling.
                    default:
                        // Handle keyboard search only if it's not a number entry and not in edit mode
                        if (!UgoConfig.readBool("kasa.touchscreen")
                                && (e.getKeyCode() >= java.awt.event.KeyEvent.VK_A && e.getKeyCode() <= java.awt.event.KeyEvent.VK_Z)
                                && !jTableOrders.isEditing()) {
                            new InvokeSearchName().actionPerformed(null);
                            return false; // Do not consume event, allow normal typing behavior
                        }
                        break;
                }


                // Keys not handled above are left to the focused component.
                return false;
            }

        };

        // In touchscreen mode every Object-typed cell gets the TSK editor, replacing the table's
        // default editor.
        if (UgoConfig.readBool("kasa.touchscreen")) {
            tce = new TSKTableCellEditor(k, dispi);
            jTableOrders.setDefaultEditor(Object.class, tce);
        }

        // Window title shows the version constant, this computer's comp.broj and the main register
        // IP from config.
        getFrame().setTitle(UgoConfig.UGO_VER + "                    comp:" + UgoConfig.readInt("comp.broj")
                + "            IP: " + UgoConfig.readGlobal("general.kasa_glavna_ip"));

        jBtnSelectionRemove.setBackground(new java.awt.Color(255, 72, 0));
        imeKonobara = imeK;

        // The discount button only gets its action when discounts are enabled globally;
        // toggleTableState later sets its enabled state again from the order's NS lock and the
        // discount flags.
        if (UgoConfig.readBoolGlobal("general.discount")) {
            System.out.println("Tu sam na F7");
            btnPopust.setAction(new Discount());
        } else {
            btnPopust.setEnabled(false);
        }

        // initComponents already added some of these items to the reports menu. Adding a component
        // that already has a parent removes it from there first, so these calls decide the final
        // order of the report entries.
        reportsMenuArticles.setText(Language.get("Dnevni Izvještaj"));
        reportsMenuArticles.setName("reportsMenuArticles");
        reportsMenu.add(reportsMenuArticles);
        reportsMenuArticles1.setText(Language.get("Pregled prodaje po normativu"));
        reportsMenuArticles1.setName("reportsMenuArticles1");
        reportsMenu.add(reportsMenuArticles1);
        reportsPayType.setText(Language.get("Pregled prodaje po načinu plaćanja"));
        reportsPayType.setName("reportsPayType");
        reportsMenu.add(reportsPayType);
        reportsMenuArticles2.setText(Language.get("Rekapitulacija prometa"));
        reportsMenuArticles2.setName("reportsMenuArticles2");
        reportsMenu.add(reportsMenuArticles2);
        reportsMenuArticles3.setText(Language.get("Pregled prodaje po artiklu – utrošak sirovina"));
        reportsMenuArticles3.setName("reportsMenuArticles3");
        reportsMenu.add(reportsMenuArticles3);
        reportsMenuArticles4.setText(Language.get("Mjesecno izvješće o obračunu i uplati poreza na potrošnju"));
        reportsMenuArticles4.setName("reportsMenuArticles4");
        // The monthly consumption-tax report is removed first and re-added only for the Croatian
        // region, so other regions never list it.
        reportsMenu.remove(reportsMenuArticles4);
        if (Region.HR.equals(UgoConfig.REGION)) {
            reportsMenu.add(reportsMenuArticles4);
        }
        reportsMenuAllArticles.setText(Language.get("Lista normativa"));
        reportsMenuAllArticles.setName("reportsMenuAllArticles");
        reportsMenu.add(reportsMenuAllArticles);
        reportsStock.setText(Language.get("Stanje skladišta"));
        reportsStock.setName("reportsStock");
        reportsMenu.add(reportsStock);
        reportsNormWPrices.setText(Language.get("Normativi sa cijenama"));
        reportsNormWPrices.setName("reportsNormWPrices");
        reportsMenu.add(reportsNormWPrices);
        reportsMenu.add(reportCustomerSales);
        reportsMenu.add(reportDelivererSales);
        reportsMenu.add(reportSoldByHours);
        reportsMenu.add(reportSoldByTaxGroup);
        reportsMenu.addSeparator();
        reportsMenu.add(reportIzdatnica);
        menuLogOff.setText(Language.get("Izloguj se"));
        menuLogOff.setName("manuLogOff");
        fileMenu.add(menuLogOff);
        // Tools menu, built here in code rather than in initComponents; its items get their
        // actions further down.
        menuTools = new JMenu();
        menuTools.setVisible(true);
        
        
        menuAddProd = new JMenuItem();
        menuAddProd.setText(Language.get("Dodaj normativ/KPD"));
        menuAddProd.setName("manuAddProd");
        menuAddProd.setVisible(true);
        menuTools.add(menuAddProd);
        menuSearchProduct.setText(Language.get("Pretraga normativa"));
        menuSearchProduct.setName("manuAddProd");
        menuSearchProduct.setVisible(true);
        menuTools.add(menuSearchProduct);
        searchArticles.setVisible(true);
        searchArticles.setAction(new InvokeSearchNameArticles());
        searchArticles.setText(Language.get("Unos i pretraga artikala – sirovina"));
        menuTools.add(searchArticles);
        menuProductGroups.setText(Language.get("Touch grupe"));
        menuProductGroups.setVisible(true);
        menuTools.add(menuProductGroups);
        // Preparation methods and side dishes are offered only when order details are on, the same
        // flag that adds the details column in update().
        if (UgoConfig.readBoolGlobal("general.order_details")) {
            menuNacinePripreme.setText(Language.get("Način pripreme"));
            menuNacinePripreme.setVisible(true);
            menuTools.add(menuNacinePripreme);
            menuPrilozi.setText(Language.get("Prilozi"));
            menuPrilozi.setVisible(true);
            menuTools.add(menuPrilozi);
        }
        menuPriceEditor.setText(Language.get("Akcijske cijene ON/OFF"));
        menuPriceEditor.setName("manuAddProd");
        menuPriceEditor.setVisible(true);
        menuTools.add(menuPriceEditor);
        menuDeliveryPriceEditor.setText(Language.get("Cijene u dostavi"));

        menuDeliveryPriceEditor.setVisible(true);
        menuTools.add(menuDeliveryPriceEditor);
        menuAddCustomer = new JMenuItem();
        menuAddCustomer.setText(Language.get("Dodaj novog kupca"));
        menuAddCustomer.setName("manuAddProd");
        menuAddCustomer.setVisible(true);
        menuTools.add(menuAddCustomer);
        menuSearchCustomer = new JMenuItem();
        menuSearchCustomer.setText(Language.get("Pretraga kupaca"));
        menuSearchCustomer.setName("manuAddProd");
        menuSearchCustomer.setVisible(true);
        menuTools.add(menuSearchCustomer);
        menuCustomerPersons = new JMenuItem();
        menuCustomerPersons.setText(Language.get("Osobe"));
        menuTools.add(menuCustomerPersons);
        menuTools.addSeparator();
        menuBillingSummary.setText(Language.get("Pregled Računa"));
        menuBillingSummary.setName("menuBillingSummary");
        menuBillingSummary.setVisible(true);
        menuTools.add(menuBillingSummary);

        menuERacunPregled.setText("Pregled E-Računa");
        menuERacunPregled.setName("menuERacunPregled");
        menuERacunPregled.setVisible(true);
        menuTools.add(menuERacunPregled);

        menuTipsSummary.setText(Language.get("Pregled Napojnica"));
        menuTipsSummary.setName("menuBillingSummary");
        menuTipsSummary.setVisible(true);
        menuTools.add(menuTipsSummary);
        
        depositCash.setText(Language.get("Polog blagajne"));
        depositCash.setName("depositCash");
        depositCash.setVisible(true);
        menuTools.add(depositCash);
        
        menuTools.addSeparator();
        
        menuPartialBill.setText(Language.get("Parcijalni račun (PR)"));
        menuPartialBill.setName("menuPartialBill");
        menuPartialBill.setVisible(true);
        menuPartialBill.setEnabled(true);
        menuTools.add(menuPartialBill);
        
        menuOpenTables.setText(Language.get("Otvoreni stolovi"));
        menuOpenTables.setVisible(true);
        menuOpenTables.setEnabled(true);
        menuTools.add(menuOpenTables);
        
        menuOrderControl.setText(Language.get("Pregledi"));
        menuOrderControl.setName("menuOrderControl");
        menuOrderControl.setVisible(true);
        // Created disabled and added only for temporary users; refresh() later sets its enabled
        // state from the user level and re-adds it for temporary users.
        menuOrderControl.setEnabled(false);
        if(k.getUser().isTempUser()) {
        	menuTools.add(menuOrderControl);
        }
        
        menuTools.setText(Language.get("Alati"));
        menuTools.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 15));
        menuTools.setSize(100, 20);
        menuBar.add(menuTools);
        // A wide empty label acts as a spacer between the Tools and Reports menus.
        menuBar.add(new javax.swing.JLabel("            "));
        menuBar.add(reportsMenu);

        // Entering new receivings is offered only with material bookkeeping on; the receivings
        // list and last-price items are always added.
        if (UgoConfig.readBoolGlobal("general.materijalno")) {
            recAddNew.setName("recAddNew");
            recAddNew.setVisible(true);
            recAddNew.setAction(new RecAddAction());
            recAddNew.setText(Language.get("Unos nove primke"));
            menuReceivings.add(recAddNew);
        }
        recList.setName("recList");
        recList.setVisible(true);
        recList.setAction(new RecListAction());
        recList.setText(Language.get("Popis primki"));
        menuReceivings.add(recList);

        lastNCFromRec.setVisible(true);
        lastNCFromRec.setAction(new LastNCFromRecAction());
        lastNCFromRec.setText(Language.get("NC artikla iz zadnje primke"));
        menuReceivings.add(lastNCFromRec);

        menuBar.add(menuReceivings);
        taxes.setName("taxes");
        taxes.setVisible(true);
        taxes.setAction(new TaxesAction());
        taxes.setText(Language.get("Porezi"));
        operaters.setName("operaters");
        operaters.setVisible(true);
        operaters.setAction(new OperatersAction());
        operaters.setText(Language.get("Operateri"));
        menuTaxes.add(operaters);
        tableGroups.setVisible(true);
        tableGroups.setAction(new TableGroupsAction());
        tableGroups.setText(Language.get("Grupe stolova"));
        menuTaxes.add(tableGroups);

        tables.setVisible(true);
        tables.setAction(new TablesAction());
        tables.setText(Language.get("Stolovi"));
        menuTaxes.add(tables);

        menuItemPrinters.setVisible(true);
        // Opens the printer list. Same pattern as most dialogs below: remove dispi, show the modal
        // dialog, which blocks until closed, then add dispi back.
        menuItemPrinters.setAction(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                PrintersForm pf = new PrintersForm(null, true);
                pf.setVisible(true);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });
        menuItemPrinters.setText(Language.get("Printeri"));
        menuTaxes.add(menuItemPrinters);

        menuItemSlijedovi.setVisible(true);
        menuItemSlijedovi.setAction(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                SlijedoviDialog sd = new SlijedoviDialog(null, true);
                sd.setVisible(true);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                // The sequence-names dialog can ask for a log-off; clicking menuLogOff routes it
                // through ActionLogOff.
                if (sd.shouldLogOff) {
                    menuLogOff.doClick();
                }
            }
        });
        menuItemSlijedovi.setText(Language.get("Naziv slijedova"));
        menuTaxes.add(menuItemSlijedovi);

        restrMenuItem.setName("restrMenuItem");
        restrMenuItem.setVisible(true);
        restrMenuItem.setAction(new PreviousYearsDBAction());
        restrMenuItem.setText(Language.get("Pregled starih godina"));
        menuTaxes.add(restrMenuItem);

        menuItemProductsOrder.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The stored values stay untranslated because ProductComparator compares against
                // these exact words; the translated array is only what the user sees.
                String[] choices = {"Abecedu", "Redosljed unosa", "Zelji korisnika"};
                String[] choicesTranslated = {Language.get("Abecedu"), Language.get("Redosljed unosa"), Language.get("Zelji korisnika")};
                String selection = (String) JOptionPane.showInputDialog(null,
                        Language.get("Sortiraj po:"),
                        Language.get("Redosljed normativa"),
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        choicesTranslated,
                        choicesTranslated[1]
                );

                // A null selection means the dialog was cancelled, and the stored sort order is
                // left alone.
                if (selection != null) {
                    // Find the index of the selected translated string
                    int index = 1; // Default to "Redosljed unosa"
                    // Maps the chosen translated label back to its index, e.g. the first label
                    // gives 0 and stores "Abecedu"; index 1 is kept when nothing matches.
                    for (int i = 0; i < choicesTranslated.length; i++) {
                        if (choicesTranslated[i].equals(selection)) {
                            index = i;
                            break;
                        }
                    }
                    // Save the corresponding original string ("Abecedu", etc.)
                    UgoConfig.writeGlobal("product.sort", choices[index]);
                    // Tabs are cleared and rebuilt so the product buttons appear in the new order
                    // immediately.
                    tabsProductCategories.removeAll();
                    refreshTabs();
                }
            }

        });
        menuItemProductsOrder.setText(Language.get("Sortiranje normativa"));
        menuItemProductsOrder.setVisible(true);
        menuTaxes.add(menuItemProductsOrder);

        menuItemTableOrdersBackgroundColor.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                BackgroundColorDialog bcd = new BackgroundColorDialog(null, true);
                // Uses the action's own inherited enabled field as the visibility flag.
                bcd.setVisible(enabled);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                // Once the colour dialog closes, the new configured colour is applied unless the
                // current table is a delivery, which keeps its plum background; this reads
                // kasa.selectedTable, so a table must be selected.
                if (!kasa.selectedTable.isDelivery()) {
                    jTableOrders.setBackground(new java.awt.Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));
                }
            }
        });
        menuItemTableOrdersBackgroundColor.setText(Language.get("Pozadinska boja narudzbe"));
        menuItemTableOrdersBackgroundColor.setVisible(true);
        menuTaxes.add(menuItemTableOrdersBackgroundColor);

        // Dialog for the web-reports password and the two web switches. Only the OK choice saves
        // anything, and dispi is restored on every path.
        webReportsPasswordMenuItem.setAction(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                String newPassword = null;

                JPanel panel = new JPanel();
                panel.setLayout(new GridLayout(0, 2));
                JLabel label = new JLabel(Language.get("Nova lozinka:"));
                JPasswordField pass = new JPasswordField();

                // JOptionPane gives initial focus to its buttons; this listener moves focus into
                // the password field once the field is shown, then removes itself when built with
                // the no-argument constructor.
                class RequestFocusListener implements AncestorListener {
                    private boolean removeListener;

                    public RequestFocusListener() {
                        this(true);
                    }

                    public RequestFocusListener(boolean removeListener) {
                        this.removeListener = removeListener;
                    }

                    @Override
                    public void ancestorAdded(AncestorEvent e) {
                        JComponent component = e.getComponent();
                        component.requestFocusInWindow();

                        if (removeListener) {
                            component.removeAncestorListener(this);
                        }
                    }

                    @Override
                    public void ancestorRemoved(AncestorEvent event) {
                    }

                    @Override
                    public void ancestorMoved(AncestorEvent event) {
                    }
                }

                pass.addAncestorListener(new RequestFocusListener());

                pass.setPreferredSize(new Dimension(150, 30));

                panel.add(label);
                panel.add(pass);

                label = new JLabel(Language.get("Salji na web reporti"));
                JCheckBox chkEnabled = new JCheckBox();
                chkEnabled.setSelected(UgoConfig.readBoolGlobal("webreports.izvjestaji.enabled"));
                panel.add(label);
                panel.add(chkEnabled);

                label = new JLabel(Language.get("Primke preko web"));
                JCheckBox chkWebPrimke = new JCheckBox();
                chkWebPrimke.setSelected(UgoConfig.readBoolGlobal("webprimke.enabled"));
                panel.add(label);
                panel.add(chkWebPrimke);

                pass.requestFocusInWindow();
                String[] options = {"OK", "Cancel"};

                int option = JOptionPane.showOptionDialog(
                        null,           // parent component (null for center screen)
                        panel,          // Component to show
                        Language.get("Web"),        // title
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.PLAIN_MESSAGE,
                        null,           // icon (null for default)
                        options,
                        options[0]      // default button
                );

                // With a custom options array showOptionDialog returns the index of the chosen
                // option, so OK_OPTION, which is 0, matches "OK".
                if (option == JOptionPane.OK_OPTION) {
                    newPassword = new String(pass.getPassword()).trim();
                    // One fixed value is refused as a password, and an empty field keeps the
                    // current one. The remote change runs first, so the local config is written
                    // only when changePassword does not throw.
                    if ("1234".equals(newPassword)) {
                        JOptionPane.showMessageDialog(null, Language.get("Lozinka nije validna!"), "", JOptionPane.ERROR_MESSAGE);
                    } else if (!"".equals(newPassword)) {
                        try {
                            WebReportsTimerTask.changePassword(newPassword, 1);
                            UgoConfig.writeGlobal("webreports.izvjestaji.password", newPassword);
                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(null, ex.getMessage());
                        }

                    }

                    // The two check boxes are saved on OK whatever happened to the password.
                    UgoConfig.writeGlobal("webreports.izvjestaji.enabled", chkEnabled.isSelected() ? "yes" : "no");

                    UgoConfig.writeGlobal("webprimke.enabled", chkWebPrimke.isSelected() ? "yes" : "no");
                    // Warns when web reports are switched on but the stored password is still the
                    // fixed value that the check above refuses.
                    if (UgoConfig.readBoolGlobal("webreports.izvjestaji.enabled") && "1234".equals(UgoConfig.readGlobal("webreports.izvjestaji.password"))) {
                        JOptionPane.showMessageDialog(null, Language.get("Web izvjestaji nisu aktivni dok se ne smeni default password"), "", JOptionPane.WARNING_MESSAGE);
                    }
                }
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });
        webReportsPasswordMenuItem.setText(Language.get("Lozinka za web"));
        menuTaxes.add(webReportsPasswordMenuItem);

        menuBar.add(menuTaxes);

        // The label's starting visibility follows the application.offline system property,
        // compared case-insensitively with "yes".
        jLabelOffline.setVisible("yes".equalsIgnoreCase(System.getProperty("application.offline")));
        jCheckBoxMenuItem1.setText(Language.get("Offline rad"));
        jCheckBoxMenuItem1.setSelected("yes".equalsIgnoreCase(System.getProperty("application.offline")));
        // Switching offline mode rewrites the system property that prodaj checks before its no-JIR
        // message. The timer field is assigned later in the constructor, but this listener only
        // runs on a user click, after construction has finished.
        jCheckBoxMenuItem1.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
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

        // E-RAČUNI Menu
        if (UgoConfig.isERacunEnabled()) {
            menuERacuni = new JMenu();
            menuERacuni.setVisible(true);
            menuERacuni.setEnabled(k.getUser().isAdminOrGazda());

            // E-RAČUN Dashboard
            JMenuItem menuERacunDashboard = new JMenuItem("E-Račun Dashboard");
            menuERacunDashboard.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 15));
            // Inside the lambda this is the view, so this.getFrame() parents the dashboard on the
            // main frame.
            menuERacunDashboard.addActionListener(e -> {
                if (!kasa.getUser().isAdminOrGazda()) {
                    return;
                }

                System.out.println("E-RAČUNI - Kliknuto na E-RAČUNI Dashboard");
                try {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                    ERacunDashboardDialog dashboard = new ERacunDashboardDialog(this.getFrame());
                    dashboard.setVisible(true);
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(null,
                            Language.get("Greška pri otvaranju E-RAČUN modula") + ":\n" + ex.getMessage(),
                            Language.get("E-RAČUNI Greška"),
                            JOptionPane.ERROR_MESSAGE);
                    ex.printStackTrace();
                }
            });
            menuERacuni.add(menuERacunDashboard);

            // Setting an action replaces the item's text with the action's name, so the text is
            // set again right after.
            JMenuItem menuKPDPretraga = new JMenuItem("KPD Pretraga");
            menuKPDPretraga.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 15));
            menuKPDPretraga.setAction(new InvokeSearchKPD());
            menuKPDPretraga.setText("KPD Pretraga");
            menuKPDPretraga.setEnabled(k.getUser().isAdminOrGazda());
            menuERacuni.add(menuKPDPretraga);

            JMenuItem menuKPDSifre = new JMenuItem("Kpd sve šifre + kontrola");
            menuKPDSifre.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 15));
            menuKPDSifre.setAction(new KPDHelpAction());
            menuKPDSifre.setText("Kpd sve šifre + kontrola");
            menuKPDSifre.setEnabled(k.getUser().isAdminOrGazda());
            menuERacuni.add(menuKPDSifre);

            // Sinkronizacija skladišta
            JMenuItem menuSkladisteSync = new JMenuItem();
            menuSkladisteSync.setText("Sinkronizacija skladišta");
            menuSkladisteSync.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 15));
            menuSkladisteSync.setEnabled(k.getUser().isAdminOrGazda());
            menuSkladisteSync.addActionListener(e -> {
                SkladisteSyncDialog dialog = new SkladisteSyncDialog(this.getFrame(), true);
                dialog.setVisible(true);
            });
            menuERacuni.add(menuSkladisteSync);

            menuERacuni.setText(Language.get("E-R"));
            menuERacuni.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 15));
            menuERacuni.setSize(100, 20);

            menuBar.add(menuERacuni);

        }

        // A menu with no items fires no action, so the news dialog opens from a mouse press on the
        // menu title.
        menuBar.add(menuNovosti);
        menuNovosti.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mousePressed(java.awt.event.MouseEvent evt) {

                // Create modal dialog
                JDialog dialog = new JDialog((JFrame) SwingUtilities.getWindowAncestor(menuNovosti), "Novosti", true);
                dialog.setSize(550, 300);
                dialog.setLayout(new BorderLayout());

                // Panel sa padding-om
                JPanel panel = new JPanel();
                panel.setLayout(new BorderLayout());
                panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

                // Title
                JLabel titleLabel = new JLabel("Novosti", JLabel.CENTER);
                titleLabel.setFont(new Font("Arial", Font.BOLD, 28));
                titleLabel.setForeground(Color.BLUE);
                titleLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

                // Hardcoded novosti - uređuj ovde
                String hardcodedNovosti = "Verzija 424: Slanje računa na mail Kupca, slanje 5 izvještaja na mail vlasnika i knjigovodstva\n"
                        + "Verzija 429: Dodana velika/mala slova u narudžbi za kuhinju, mogućnosti promjene boje fonta za normative na prikazu\n"
                        + "Verzija 435: KPD Dostava - automatsko postavljanje KPD šifri za dostavu\n"
                        + "Verzija 436: Iznos ne podliježe oporezivanju\n"
                        + "Verzija 438: KPD šifra za artikle (sirovine)\n"
                        + "Verzija 439: F2 Kupac - podrška za tip kupca (F2 Kupac, F1 B2C, INO)\n"
                        + "Verzija 440: E-RAČUNI - OIB validacija, E-RAČUNI settings";

                // Novosti text
                JTextArea textArea = new JTextArea(hardcodedNovosti);
                textArea.setEditable(false);
                textArea.setFont(new Font("Arial", Font.PLAIN, 14));
                textArea.setBackground(Color.LIGHT_GRAY);
                textArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

                // Close button
                JButton closeButton = new JButton("Zatvori");
                closeButton.setFont(new Font("Arial", Font.BOLD, 16));
                closeButton.setBackground(Color.RED);
                closeButton.setForeground(Color.WHITE);
                closeButton.setFocusPainted(false);
                closeButton.setPreferredSize(new Dimension(120, 40));
                closeButton.addActionListener(new AbstractAction() {

                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        dialog.dispose();
                    }
                });

                // Layout
                panel.add(titleLabel, BorderLayout.NORTH);
                panel.add(textArea, BorderLayout.CENTER);
                panel.add(closeButton, BorderLayout.SOUTH);

                dialog.add(panel);
                // A modal dialog is shown with fixed news text; setVisible blocks until it is
                // closed.
                dialog.setLocationRelativeTo(menuNovosti);

                // Request focus on close button after dialog is shown
                SwingUtilities.invokeLater(() -> closeButton.requestFocusInWindow());

                dialog.setVisible(true);
            }
        });
        // Toggles label visibility every 500 ms, which makes the OFFLINE label blink.
        offlineBlinkTimer = new Timer(500, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                jLabelOffline.setVisible(!jLabelOffline.isVisible());
            }
        });
        // Starts blinking at once when the application starts in offline mode.
        if ("yes".equalsIgnoreCase(System.getProperty("application.offline"))) {
            offlineBlinkTimer.start();
        }

        // Opens the changelog dialog; the constructor also clicks this item at the end when
        // show_changelog_on_start is on.
        changelog.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                ChangelogDialog cd = new ChangelogDialog(null, true);
                cd.setVisible(true);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });

        officeSettings.setText(Language.get("Podaci poslovnog prostora"));
        officeSettings.setName("officeSettings");
        officeSettings.setVisible(true);

        fileMenu.addSeparator();
        fileMenu.add(officeSettings);

        brisanjeIndexaMenuItem.setText(Language.get("Brisanje Indexa"));
        brisanjeIndexaMenuItem.setName("brisanjeIndexaMenuItem");
        brisanjeIndexaMenuItem.setForeground(java.awt.Color.RED);
        brisanjeIndexaMenuItem.setVisible(true);
        // Empties the log and order-control tables and resets their auto-increment counters after
        // a warning whose default button is "Ne".
        brisanjeIndexaMenuItem.setAction(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);


                String tmpText = "<html><body style='font-family: Arial; font-size: 14px; width: 320px;'>"
                        + "<b style='color:#c0392b; font-size: 16px;'>UGO</b><br/><br/>"
                        + "Izvršiti će se brisanje indexa.<br/><br/>"
                        + "<b>ŽELITE LI NASTAVITI?</b>"
                        + "</body></html>";
                int reply = JOptionPane.showOptionDialog(null,
                        tmpText, Language.get("Upozorenje"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        new String[] {Language.get("Da"), Language.get("Ne")},
                        Language.get("Ne")
                );
                // With the custom "Da"/"Ne" options, YES_OPTION, which is 0, is the index of "Da".
                if (reply == JOptionPane.YES_OPTION) {
                    String[] brisanjeIndexaQueries = new String[] {
                            // Query 1
                            "delete from log_actions",
                            "ALTER TABLE log_actions AUTO_INCREMENT = 1",
                            // Query 2
                            "delete from log_amount_sent_audit",
                            "ALTER TABLE log_amount_sent_audit AUTO_INCREMENT = 1",
                            // Query 3
                            "delete from log_delete",
                            "ALTER TABLE log_delete AUTO_INCREMENT = 1",
                            // Query 4
                            "delete FROM log_delete_sent_to_kitchen",
                            "ALTER TABLE log_delete_sent_to_kitchen AUTO_INCREMENT = 1",
                            // Query 5
                            "delete FROM log_duplikat_kuhinja",
                            "ALTER TABLE log_duplikat_kuhinja AUTO_INCREMENT = 1",
                            // Query 6
                            "delete from log_login",
                            "ALTER TABLE log_login AUTO_INCREMENT = 1",
                            // Query 7
                            "delete from log_racun_narudzbe",
                            "ALTER TABLE log_racun_narudzbe AUTO_INCREMENT = 1",
                            // sale_control queries...
                            "DELETE FROM sale_control_poslano",
                            "ALTER TABLE sale_control_poslano AUTO_INCREMENT = 1",
                            // control_ns queries...
                            "DELETE FROM control_ns",
                            "ALTER TABLE control_ns AUTO_INCREMENT = 1",
                            // control_ns_details queries...
                            "DELETE FROM control_ns_details",
                            "ALTER TABLE control_ns_details AUTO_INCREMENT = 1"
                            };

                    // Each statement has its own try, so a failure on one table is printed and the
                    // loop goes on to the rest; the outer catch with rollback only handles errors
                    // raised while opening or committing the transaction.
                    try {
                        Base.openTransaction();
                        for (String query : brisanjeIndexaQueries) {
                            try {
                                Base.exec(query);
                                System.out.println("Brisanje Indexa - USPJEŠNO odrađeno: " + query);
                            } catch (Exception exQuery) {
                                System.out.println("Brisanje Indexa - GREŠKA kod: " + query + " -> " + exQuery.getMessage());
                            }
                        }
                        Base.commitTransaction();
                        JOptionPane.showMessageDialog(null, Language.get("Index je obrisan"), "", JOptionPane.INFORMATION_MESSAGE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Base.rollbackTransaction();
                        JOptionPane.showMessageDialog(null, Language.get("Greška prilikom brisanja indexa") + ": " + ex.getMessage(), "", JOptionPane.ERROR_MESSAGE);
                    }
                }
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });
        // Text and colour are set again after setAction, because setting an action resets the
        // item's text from the action.
        brisanjeIndexaMenuItem.setText(Language.get("Brisanje Indexa"));
        brisanjeIndexaMenuItem.setForeground(java.awt.Color.RED);
        fileMenu.add(brisanjeIndexaMenuItem);

        // Black and white mode
        jCheckBoxMenuItemBlackAndWhite.setText(Language.get("Crno/bijeli mod"));
        // The check box starts from the application.black_and_white property; toggling it rewrites
        // the property and rebuilds the tabs so the product buttons are repainted in black and
        // white or in their own colours.
        jCheckBoxMenuItemBlackAndWhite.setSelected("yes".equalsIgnoreCase(System.getProperty("application.black_and_white")));
        jCheckBoxMenuItemBlackAndWhite.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (jCheckBoxMenuItemBlackAndWhite.isSelected()) {
                    System.setProperty("application.black_and_white", "yes");
                } else {
                    System.setProperty("application.black_and_white", "no");
                }
                tabsProductCategories.removeAll();
                refreshTabs();
            }
        });

        menuTaxes.add(jCheckBoxMenuItemBlackAndWhite);

        // Font size
        JMenuItem menuItemFontSize = new JMenuItem(Language.get("Veličina slova"));
        menuItemFontSize.setFont(new Font("Arial", Font.PLAIN, 30));
        menuItemFontSize.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                FontSizeDialog fsd = new FontSizeDialog(null, true);
                fsd.setVisible(true);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });
        menuTaxes.add(menuItemFontSize);

        // Opens the e-invoice XML import dialog with the register; dispi is removed while it is
        // open.
        menuItemERacunXmlImport.setText(Language.get("Učitaj e-račun stavke XML"));
        menuItemERacunXmlImport.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                ERacunXmlImportDialog dialog = new ERacunXmlImportDialog(null, true, kasa);
                dialog.setVisible(true);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });
        menuTaxes.add(menuItemERacunXmlImport);

        menuTaxes.addSeparator();
        settings.setVisible(true);
        settings.setAction(new SettingsAction());
        settings.setText(Language.get("Podešavanja"));
        menuTaxes.add(settings);

        // The admin submenu collects password-protected tools; the taxes item is added only here,
        // not to the settings menu itself.
        menuPodesavanjaAdmin = new JMenu(Language.get("Podešavanja - Admin"));
        menuItemPodesavanjaAdmin = new JMenuItem();
        menuItemPodesavanjaAdmin.setAction(new SettingsAction(true));
        menuItemPodesavanjaAdmin.setText(Language.get("Podešavanja - Admin"));
        menuPodesavanjaAdmin.add(menuItemPodesavanjaAdmin);

        menuPodesavanjaAdmin.add(taxes); // porezi

        menuItemPocetakRada = new JMenuItem();
        menuItemPocetakRada.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                // Reinitialising the database requires the admin password; on a wrong password the
                // dispatcher is restored and nothing runs.
                if (!Utils.checkAdminPassword()) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                    return;
                }
                DBUpdater.reinitDatabase();
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });
        menuItemPocetakRada.setText(Language.get("Izbriši podatke za početak rada"));
        menuPodesavanjaAdmin.add(menuItemPocetakRada);

        menuItemSalesDiffXmlDB = new JMenuItem();
        // Compares receipts in XML with the database after the admin password check; exceptions
        // are only printed.
        menuItemSalesDiffXmlDB.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                if (!Utils.checkAdminPassword()) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                    return;
                }
                try {
                    new SalesDiffXmlDB(false).run();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });
        menuItemSalesDiffXmlDB.setText(Language.get("Razlike racuna XML/DB"));
        menuPodesavanjaAdmin.add(menuItemSalesDiffXmlDB);

        menuItemCertificateValidity = new JMenuItem();
        menuItemCertificateValidity.setAction(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Shows the certificate's validity range, dates[0] as from and dates[1] as to,
                    // in dd.MM.yyyy HH:mm, and adds a red warning line when the certificate is not
                    // valid; any exception gives a generic error box.
                    CertificateChecker certCheck = new CertificateChecker();
                    Date[] dates = certCheck.getCertDates();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

                    // Panel za prikaz
                    JPanel panel = new JPanel(new GridLayout(0, 1));
                    JLabel labelFrom = new JLabel(Language.get("Od") + ": " + sdf.format(dates[0]));
                    JLabel labelTo = new JLabel(Language.get("Do") + ": " + sdf.format(dates[1]));

                    panel.add(labelFrom);
                    panel.add(labelTo);

                    if (!certCheck.isValid()) {
                        JLabel labelNotValid = new JLabel(Language.get("Certifikat nije validan"));
                        labelNotValid.setFont(new Font("Arial", Font.BOLD, 18));
                        labelNotValid.setForeground(Color.RED);
                        panel.add(labelNotValid);
                    }

                    JOptionPane.showMessageDialog(null, panel);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(null, Language.get("Greška prilikom čitanja certifikata"), Language.get("Greška"), JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        menuItemCertificateValidity.setText(Language.get("Provjera certifikata"));
        menuPodesavanjaAdmin.add(menuItemCertificateValidity);

        menuItemQRCodeTest = new JMenuItem("Test QR Code");
        // Test print of a QR code: the printer type index is shifted to 1-based and built into the
        // command, so "star" with text "abc" sends "@@QR2qr_testabc" followed by a newline and
        // "@@C".
        menuItemQRCodeTest.setAction(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

                // Create panel for dialog
                JPanel panel = new JPanel();
                panel.setLayout(new GridLayout(0, 2));

                // Text field
                JTextField txtContent = new JTextField("IT Rjesenja");
                panel.add(new JLabel("Tekst"));
                panel.add(txtContent);

                // ComboBox with printer types
                panel.add(new JLabel("Printer"));
                String[] items = new String[] {"escpos", "star", "image"};
                javax.swing.JComboBox<String> comboType = new javax.swing.JComboBox<>(items);

                panel.add(comboType);

                // Show dialog
                int res = JOptionPane.showConfirmDialog(null, panel, "Print QR Code", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

                if (res == JOptionPane.OK_OPTION) {
                    String tekst = txtContent.getText();
                    // Blank text prints nothing; dispi is added back before the early return.
                    if (tekst == null || "".equals(tekst.trim())) {
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                        return;
                    }
                    UgoPrintClient.printQRCode("@@QR" + (comboType.getSelectedIndex() + 1) + "qr_test" + tekst.trim() + "\n@@C");
                }
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });
        menuItemQRCodeTest.setText("Print Test QR Code");
        menuPodesavanjaAdmin.add(menuItemQRCodeTest);

        // Opens the deliverers dialog used by the delivery button's deliverer selection.
        menuDeliverers.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                Deliverers d = new Deliverers(null, true);
                d.setVisible(true);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });
        menuDeliverers.setText(Language.get("Dostavljači"));
        menuPodesavanjaAdmin.add(menuDeliverers);
        menuTaxes.add(menuPodesavanjaAdmin);


        // AKCIJSKE CIJENE
        jLabelAkcijskeCene.setVisible(true);
        this.kasa = k;
        // From here on every kasa.notifyObservers call lands in update(), which rebinds
        // jTableOrders.
        this.kasa.addObserver(this);
        // The settings menu is for admins and owners only; refresh() sets it again on each call.
        menuTaxes.setEnabled(this.kasa.getUser().isAdminOrGazda());
        if (menuERacuni != null) {
            menuERacuni.setVisible(this.kasa.getUser().isAdminOrGazda());
        }
        depositCash.setEnabled(this.kasa.getUser().isAdminOrGazda());

        // Receivings stay open to other users only with general.operater_gleda_primke on.
        if (!kasa.getUser().isAdminOrGazda() && !UgoConfig.readBoolGlobal("general.operater_gleda_primke")) {
            menuReceivings.setEnabled(false);
        }

        // Builds the first set of product tabs. The frame is not laid out yet, so the pane's
        // bounds may still be zero; the resize listener rebuilds the tabs once the real size is
        // known.
        populateProductTabs();

        waiterLabel.setFont(new Font("Arial", Font.BOLD, 14));
        waiterLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        emptyLabel = new javax.swing.JLabel();
        emptyLabel.setFont(new Font("Arial", Font.BOLD, 14));
        emptyLabel.setText("      ");
        dateLabel = new javax.swing.JLabel();
        dateLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        dateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        dateLabel.setVerticalAlignment(SwingConstants.BOTTOM);
        dateLabel.setOpaque(false);

        jLabelOffline.setFont(new Font("Arial", Font.BOLD, 14));
        jLabelOffline.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelOffline.setVerticalAlignment(SwingConstants.BOTTOM);
        jLabelOffline.setOpaque(false);
        jLabelOffline.setForeground(new java.awt.Color(255, 0, 0));
        jLabelOffline.setText(Language.get("OFFLINE"));
        // An always-offline register hides the label from the start.
        if (UgoConfig.readBoolGlobal("general.allways_offline")) {
            jLabelOffline.setVisible(false);
        }

        // Updates the clock label once a second.
        Timer t = new Timer(1000, new updateClockAction());
        t.start();

        // Computed once here, so the menu bar shows the date on which the view was built.
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        String formattedDate = df.format(new Date());

        menuBar.add(emptyLabel);
        menuBar.add(new JLabel("   " + Language.get("Datum") + ":     "));
        menuBar.add(new JLabel(formattedDate));
        menuBar.add(new JLabel("   " + Language.get("Vrijeme") + ":     "));
        menuBar.add(dateLabel);
        menuBar.add(new JLabel("                 "));
        menuBar.add(waiterLabel);
        menuBar.add(new JLabel("            "));
        menuBar.add(jLabelOffline);


        jTableOrders.setOpaque(true);
        jTableOrders.setFillsViewportHeight(true);

        // The configured integer is used as a packed RGB value for the order grid's background.
        jTableOrders.setBackground(new java.awt.Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));

        jButtonCook.setBackground(new java.awt.Color(92, 151, 70));
        jButtonCook.setForeground(new java.awt.Color(255, 255, 255));
        btnSelTable.setBackground(new java.awt.Color(92, 151, 70));
        btnSelTable.setForeground(new java.awt.Color(255, 255, 255));
        btnSelTable.setFont(new Font("Arial", Font.BOLD, 15));
        jButtonCook.setAction(new SendToCookAction());
        jButtonSendPrntAll.setAction(new SendPrntrsAllAction());

        // Every focus gain of the main frame runs refresh(), which re-reads the user, re-gates
        // controls and rebuilds the product tabs, so changes made in other windows show up on
        // return.
        getFrame().addWindowFocusListener(new WindowAdapter() {

            @Override
            public void windowGainedFocus(WindowEvent e) {
                refresh();
            }
        });

        // Product button height depends on the tab area size, so each resize rebuilds the tabs;
        // the selected tab is kept only when product groups are locked, otherwise the first tab is
        // selected.
        getFrame().addComponentListener(new ComponentListener() {

            @Override
            public void componentResized(ComponentEvent e) {
                int sel = tabsProductCategories.getSelectedIndex();
                tabsProductCategories.removeAll();
                refreshTabs();
                if (sel >= 0 && UgoConfig.readBoolGlobal("security.lock_product_groups")) {
                    tabsProductCategories.setSelectedIndex(sel);
                } else {
                    tabsProductCategories.setSelectedIndex(tabsProductCategories.getTabCount() > 0 ? 0 : -1);
                }
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentShown(ComponentEvent e) {
            }

            @Override
            public void componentHidden(ComponentEvent e) {
            }
        });


        // Closing the window does nothing, and the close listener below is empty; the view is left
        // through the log-off or exit actions.
        getFrame().setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        getFrame().setResizable(false);
        getFrame().addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
            }
        });

        // Keep the frame from being minimized
        getFrame().addWindowStateListener(new WindowStateListener() {
            @Override
            public void windowStateChanged(WindowEvent e) {

                getFrame().setState(java.awt.Frame.NORMAL);

            }
        });

        // First picker instance; the table-select action creates a fresh one on each click.
        tableSelector = new TableSelector(null,
                Language.get("Odabir stola"),
                kasa.getAllTablesSel());

      // Table selection. The table being left is released by setting its opened mark to 0 and
      // committing. With auto-show and a pending login the frame is hidden and a failed login
      // returns early. A new picker built from current data shows the previous choice, and the
      // chosen id goes to setCurTable.
      btnSelTable.setAction(new AbstractAction() {
    @Override
    public void actionPerformed(ActionEvent e) {
        if (kasa.selectedTable != null) {
            kasa.selectedTable.model.setInteger("opened", 0);
            kasa.selectedTable.model.saveIt();
            Base.commitTransaction();
        }
        if (UgoConfig.readBoolGlobal("table_auto_show") && showLoginBeforeTableSelect) {
            getFrame().setVisible(false);
            if (!login()) {
                return;
            }
        }
        showLoginBeforeTableSelect = false;
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        System.currentTimeMillis();
        // Keeps the previous selection so the fresh picker opens with the same table highlighted.
        int bac = tableSelector.selectedID;

        tableSelector = new TableSelector(null,
                Language.get("Odabir stola"),
                kasa.getAllTablesSel());
        tableSelector.selectedID = bac;
        // The action's own enabled field is passed as the picker's visibility flag; the picker
        // blocks until a table is chosen.
        tableSelector.setVisible(enabled);
        setCurTable(Integer.valueOf(tableSelector.selectedID));

        getFrame().setVisible(true);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

        // Re-applies button states for the newly selected table and logs the entry;
        // kasa.selectedTable must be set by now.
        toggleTableState(kasa.selectedTable);
        Log.log(Log.ACTION.ODABIR_STOLA, "Ulaz na stol: " + kasa.selectedTable.toString());
    }
});

        // Courses 1 to 4 map to the four toggles; each action saves the number into the order's
        // slijed column at once. Course 2 starts selected, and toggleTableState later selects the
        // one stored on the order.
        buttonGroupSlijedovi.add(jToggleButtonSlijed1);
        buttonGroupSlijedovi.add(jToggleButtonSlijed2);
        buttonGroupSlijedovi.add(jToggleButtonSlijed3);
        buttonGroupSlijedovi.add(jToggleButtonSlijed4);
        jToggleButtonSlijed1.setAction(new ChangeSlijedAction(1));
        jToggleButtonSlijed2.setAction(new ChangeSlijedAction(2));
        jToggleButtonSlijed3.setAction(new ChangeSlijedAction(3));
        jToggleButtonSlijed4.setAction(new ChangeSlijedAction(4));
        jToggleButtonSlijed2.setSelected(true);

        // Without order details the course buttons stay disabled.
        if (!UgoConfig.readBoolGlobal("general.order_details")) {
            jToggleButtonSlijed1.setEnabled(false);
            jToggleButtonSlijed2.setEnabled(false);
            jToggleButtonSlijed3.setEnabled(false);
            jToggleButtonSlijed4.setEnabled(false);
        }

        jBtnSelectionUp.setAction(new TableActionUp());
        // Text set after setAction to show arrows instead of the action names.
        jBtnSelectionUp.setText("▲");
        jBtnSelectionDown.setAction(new TableActionDown());
        jBtnSelectionDown.setText("▼");
        jBtnSelectionAdd.setAction(new TableActionAdd());
        jBtnSelectionSubstract.setAction(new TableActionSubstract());
        jBtnSelectionQty.setAction(new TableActionQty());
        jBtnSelectionQty1.setAction(new TableActionQty1());
        jBtnSelectionRemove.setAction(new TableActionRemove());
        jBtnTableCheckout.setAction(new TableActionCheckout());
        jBtnTableCash.setAction(new TableActionCash());
        jBtnR1.setAction(new TableActionR1());
        jBtnTableDelivery.setAction(new TableActionDelivery());
        jBtnIzdatnica.setAction(new IzdatnicaAction());
        // The issue-slip button is shown and enabled only when izdatnica.use is on.
        jBtnIzdatnica.setEnabled(UgoConfig.readBoolGlobal("izdatnica.use"));
        jBtnIzdatnica.setVisible(UgoConfig.readBoolGlobal("izdatnica.use"));

        jBtnTableCheckout.setText(Language.get("KART"));
        jButtonCook.setText(Language.get("NAR"));
        jButtonCook.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 15)); // NOI18N
        // The kitchen order button needs order.enabled; refresh() applies this flag again together
        // with the temporary-user check.
        jButtonCook.setEnabled(UgoConfig.readBoolGlobal("order.enabled"));

        jButtonSendPrntAll.setEnabled(UgoConfig.readBoolGlobal("order.enabled"));
        jButtonSendPrntAll.setText(Language.get("NS"));

        jButtonLoyality.setAction(new Loyality());
        jButtonLoyality.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 15)); // NOI18N
        // Loyalty needs both the discount and the loyalty flags.
        jButtonLoyality.setEnabled(UgoConfig.readBoolGlobal("general.discount") && UgoConfig.readBoolGlobal("loyality"));
        jButtonLoyality.setBackground(new java.awt.Color(62, 117, 167));
        jButtonLoyality.setForeground(new java.awt.Color(255, 255, 255));
        jButtonLoyality.setText(Language.get("LOY"));

        jButtonPromenaNacinaPlacanja.setAction(new BillingSummaryAction());
        jButtonPromenaNacinaPlacanja.setText(Language.get("PNP"));
        // The payment-change button opens the receipts overview, available to admins and owners or
        // when barmen may see receipts.
        jButtonPromenaNacinaPlacanja.setEnabled((UgoConfig.readBoolGlobal("security.barman_can_see_receipts") || kasa.getUser().isAdminOrGazda()));



        // Free-text message to a kitchen or bar printer. The printout holds the header, table
        // name, operator and time, the message in large print between the "@@H1" and "@@N"
        // markers, the footer, and one pair of "@@O" lines per configured bell count. It reads
        // kasa.selectedTable, so a table must be selected.
        jButtonSendMessageToPrinter.setAction(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                JPanel panel = new JPanel(new SpringLayout());

                // Message
                panel.add(new JLabel(Language.get("Poruka")));
                JTextArea txt = new JTextArea(3, 30);
                txt.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 22));
                panel.add(txt);

                // ComboBox with printers
                panel.add(new JLabel(Language.get("Printer")));
                // The combo starts on the printer whose id matches
                // general.allorder_default_printer_id, or on the first printer when none matches.
                LazyList<Printer> printers = Printer.findAll();
                JComboBox<Printer> cmb = new JComboBox<>();
                int selectedIndex = 0;
                for (int i = 0; i < printers.size(); i++) {
                    if (printers.get(i).getLongId().equals(new Long(UgoConfig.readGlobal("general.allorder_default_printer_id")))) {
                        selectedIndex = i;
                    }
                    cmb.addItem(printers.get(i));
                }
                cmb.setSelectedIndex(selectedIndex);
                cmb.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 22));
                panel.add(cmb);

                // Lays the four components out as 2 rows by 2 columns with 6-pixel offsets and
                // gaps.
                SpringUtilities.makeCompactGrid(panel, 2, 2, 6, 6, 6, 6);

                txt.requestFocusInWindow();
                // The text area asks for focus whenever it is added to a displayed hierarchy,
                // because the option pane would otherwise focus its buttons.
                txt.addAncestorListener(new AncestorListener() {
                    @Override
                    public void ancestorAdded(AncestorEvent event) {
                        // Get the component that triggered the event
                        JComponent component = event.getComponent();

                        // Request focus on the component
                        component.requestFocusInWindow();
                    }

                    @Override
                    public void ancestorRemoved(AncestorEvent event) {
                    }

                    @Override
                    public void ancestorMoved(AncestorEvent event) {
                    }
                });

                // On-screen keyboard
                Utils.invokeOnScreenKeyboard();

                // Show dialog
                int res = JOptionPane.showConfirmDialog(null, panel, Language.get("Poruka"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

                if (res == JOptionPane.OK_OPTION) {
                    String message = txt.getText().trim();
                    Printer printer = (Printer) cmb.getSelectedItem();
                    // An empty message prints nothing.
                    if (!"".equals(message)) {
                        // Init text
                        String text = "@@N\n";
                        if (Utils.exists(UgoConfig.readGlobal("order.header"))) {
                            text += UgoConfig.readGlobal("order.header") + "\n";
                        }
                        text += "----------------------------------------\n";
                        text += "@@H1\n" + kasa.selectedTable.model.getString("name") + "\n@@N\n";
                        text += "Operater: \n@@H1\n" + kasa.getUser().getString("full_name") + "\n@@N\n";
                        text += "Datum i vrijeme: " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()) + "\n";
                        text += "========================================\n";
                        text += "@@H1\n";
                        // Message
                        text += message + "\n\n";

                        text += "@@N\n";

                        if (Utils.exists(UgoConfig.readGlobal("order.footer"))) {
                            text += UgoConfig.readGlobal("order.footer") + "\n";
                        }
                        // Each bell adds two "@@O" lines, e.g. num_bell_times 2 appends four of
                        // them before the final "@@C".
                        for (int bellTimes = 0; bellTimes < printer.getInteger("num_bell_times").intValue(); bellTimes++) {
                            text += "@@O\n@@O\n";
                        }
                        text += "@@C\n";
                        UgoPrintClient.print(text, printer.getString("ip"), printer.getInteger("port").intValue());
                    }
                }
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }




        });
        jButtonSendMessageToPrinter.setText(Language.get("Poruka"));
        // Tip flow: log the click; only a bill above zero may take a tip; a keypad asks for the
        // amount; amounts above 20 need confirmation; a non-zero tip is put into the static
        // Sale.napojnica and TableActionNapojnica sells the table with it.
        btnNapojnica.setAction(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {

                UTable swinga = kasa.selectedTable;
                Sale.isAllOrder = false;
                Log.napojnica("Klik na gumb NAPOJNICA (ugostiteljstvo). Stol: " + swinga.toString()
                        + ", iznos računa: " + swinga.getPrice(), kasa.getUser());
                if (swinga.getPrice().compareTo(java.math.BigDecimal.ZERO) > 0) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                    // The keypad is given the current bill total; the entered value is read from
                    // unesenaVrijednost after the modal keypad closes.
                    KeyPadPanelNapojnica napojnicaPanel = new KeyPadPanelNapojnica(null, true,true,true, swinga.getPrice());
                    napojnicaPanel.setAlwaysOnTop(true);
                    napojnicaPanel.setVisible(enabled);
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                    
                    System.out.println("Iz Dialog text: " + napojnicaPanel.unesenaVrijednost);
                
                    
                    Log.napojnica("Modal NAPOJNICA (ugostiteljstvo) - unesena vrijednost: " + napojnicaPanel.unesenaVrijednost
                            + ", stol: " + swinga.toString(), kasa.getUser());

                    // Only tips above 20 are confirmed: 25 asks, 20 or 15 do not.
                    if (napojnicaPanel.unesenaVrijednost.compareTo(new java.math.BigDecimal(20)) > 0) {
                        // Cleared first: any earlier MsgBox Cancel left it set.
                        isPorukaNapojnicaVelika = false;
                        MsgBox.show("Jeste li sigurni da želite unijeti napojnicu od: " + napojnicaPanel.unesenaVrijednost + " EUR", dispi, 1);
                        if (isPorukaNapojnicaVelika) {
                            isPorukaNapojnicaVelika = false;
                            Log.napojnica("Odustao od velike napojnice (>20 EUR): " + napojnicaPanel.unesenaVrijednost
                                    + " EUR, stol: " + swinga.toString(), kasa.getUser());
                            return;
                        }
                    }

                    // A zero tip sells nothing; the static tip state is left as it was.
                    if (napojnicaPanel.unesenaVrijednost != null && napojnicaPanel.unesenaVrijednost.compareTo(BigDecimal.ZERO) != 0) {
                        Sale.napojnica = napojnicaPanel.unesenaVrijednost;
                        Log.napojnica("Unos napojnice (ugostiteljstvo) - iznos: " + napojnicaPanel.unesenaVrijednost
                                + " EUR, stol: " + swinga.toString(), kasa.getUser());
                        TableActionNapojnica tableActionNapojnica = new TableActionNapojnica();
                        // The sale runs synchronously inside this call, so the statics below are
                        // reset only after it has finished or been cancelled.
                        tableActionNapojnica.actionPerformed(new ActionEvent(this, 1001, "CommandString"));
                        // Sold or given up, the tip must not stay pending for a later sale.
                        Sale.napojnica = BigDecimal.ZERO;
                        Sale.nacinaPlacanjaNapojnice = null;
                    }
            } else {
                    Log.napojnica("Pokušaj unosa napojnice odbijen - račun je 0 (ugostiteljstvo). Stol: "
                            + swinga.toString(), kasa.getUser());
                    // A zero or negative bill gets a message, and nothing is sold.
                    MsgBox.show(Language.get("Račun je 0, pa se ne može unjeti napojnica."), dispi);            
            }


            }
        });
        // The additional-tip button opens the tips overview.
        btnDodNapojnica.setAction(new TipsSummaryAction());
        btnDodNapojnica.setText(Language.get("Dod Napoj"));
        btnDodNapojnica.setForeground(new java.awt.Color(255, 255, 0));
        // Starts an external on-screen keyboard program from a fixed local path, downloading it
        // first when the file is missing. A failed download deletes the partial file so the next
        // click tries again.
        btnTipkovnica.setAction(new AbstractAction(){
            
        @Override
        public void actionPerformed(ActionEvent e) {
            String vkPath = "C:\\wamp\\www\\zzdesk\\FreeVK.exe";
            File vkFile = new File(vkPath);

            // Ako ne postoji
            if (!vkFile.exists()) {
                try {
                    URL downloadUrl = new URL("https://freevirtualkeyboard.com/FreeVK.exe");
                    try (InputStream in = downloadUrl.openStream();
                            FileOutputStream fout = new FileOutputStream(vkFile)) {

                        byte[] buffer = new byte[8192];
                        int len;
                        // Copies the download in 8 KB chunks until read returns -1.
                        while ((len = in.read(buffer)) != -1) {
                            fout.write(buffer, 0, len);
                        }
                    }
                } catch (IOException ex) {
                    vkFile.delete();
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(null, "Greška pri downloadu FreeVK.exe:\n" + ex.getMessage(), "Greška", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            // Pokreni program
            try {
                // Starts the program without waiting for it to finish.
                new ProcessBuilder(vkPath).start();
            } catch (IOException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(null, "Greška pri pokretanju FreeVK.exe:\n" + ex.getMessage(), "Greška", JOptionPane.ERROR_MESSAGE);
            }
        }
    });
        // setAction replaces an item's text with the action's name, which these actions do not
        // set, so each translated text is read first and put back afterwards.
        String text = reportsMenuArticles.getText();
        reportsMenuArticles.setAction(new ReportAction());
        reportsMenuArticles.setText(text);

        String text1 = reportsMenuArticles1.getText();
        reportsMenuArticles1.setAction(new ReportAction1());
        reportsMenuArticles1.setText(text1);

        String text2 = reportsMenuArticles2.getText();
        reportsMenuArticles2.setAction(new ReportAction2());
        reportsMenuArticles2.setText(text2);

        String text3 = reportsMenuArticles3.getText();
        reportsMenuArticles3.setAction(new ReportAction3());
        reportsMenuArticles3.setText(text3);

        String text4 = reportsMenuArticles4.getText();
        reportsMenuArticles4.setAction(new ReportAction4());
        reportsMenuArticles4.setText(text4);

        String text5 = reportsMenuAllArticles.getText();
        reportsMenuAllArticles.setAction(new ReportActionAllArticles());
        reportsMenuAllArticles.setText(text5);

        String text6 = reportsStock.getText();
        reportsStock.setAction(new ReportActionStock());
        reportsStock.setText(text6);

        String text7 = reportsNormWPrices.getText();
        reportsNormWPrices.setAction(new ReportActionNormWPrices());
        reportsNormWPrices.setText(text7);

        // For items whose text is set after setAction, no save and restore is needed.
        reportCustomerSales.setAction(new ReportCustomerSales());
        reportCustomerSales.setText(Language.get("Promet po kupcima"));

        reportDelivererSales.setAction(new ReportDelivererSales());
        reportDelivererSales.setText(Language.get("Promet po dostavljačima"));

        reportSoldByHours.setAction(new ReportSoldByHoursAction());
        reportSoldByHours.setText(Language.get("Prodano po satima"));

        // Opens the graphical sales-by-tax-group report; this action does not remove dispi around
        // the dialog.
        reportSoldByTaxGroup.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ReportSoldByTaxGroup rstg = new ReportSoldByTaxGroup(null, true);
                rstg.setVisible(true);
            }
        });
        reportSoldByTaxGroup.setText(Language.get("Graficki prikaz prodaje"));

        reportIzdatnica.setAction(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                ReportIzdatnice ri = new ReportIzdatnice(null, true, kasa);
                ri.setVisible(true);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });
        reportIzdatnica.setText(Language.get("Izdatnice"));

        reportsPayType.setAction(new ReportActionPayType());
        reportsPayType.setText(Language.get("Pregled prodaje po načinu plaćanja"));

        // Both the menu item and the IZL button log off to the login screen; the exit item uses
        // the same action with exit set, which ends the process.
        menuLogOff.setAction(new ActionLogOff());
        menuLogOff.setText(Language.get("Odjava korisnika"));

        jButtonLogoff.setAction(new ActionLogOff());
        jButtonLogoff.setText(Language.get("IZL"));

        exitMenuItem.setAction(new ActionLogOff(true));
        exitMenuItem.setText(Language.get("Izlaz"));
        menuAddProd.setAction(new AddProductAction());
        menuAddProd.setText(Language.get("Dodaj normativ/KPD"));
        menuSearchProduct.setAction(new SearchProduct());
        menuSearchProduct.setText(Language.get("Pretraga normativa"));
        menuProductGroups.setAction(new ProductGroupsAction());
        menuProductGroups.setText(Language.get("Touch grupe"));

        menuNacinePripreme.setAction(new NacinePripremeAction());
        menuNacinePripreme.setText(Language.get("Način pripreme"));
        menuPrilozi.setAction(new PriloziAction());
        menuPrilozi.setText(Language.get("Prilozi"));
        menuPriceEditor.setAction(new PriceEditor());
        menuPriceEditor.setText(Language.get("Akcijske cijene ON/OFF"));
        menuDeliveryPriceEditor.setAction(new DeliveryPriceEditor());
        menuDeliveryPriceEditor.setText(Language.get("Cijene u dostavi"));
        menuAddCustomer.setAction(new AddFirmAction());
        menuAddCustomer.setText(Language.get("Dodaj novog kupca"));
        menuSearchCustomer.setAction(new SearchFirmAction());
        menuSearchCustomer.setText(Language.get("Pretraga kupaca"));
        menuCustomerPersons.setAction(new SearchPersonsAction());
        menuCustomerPersons.setText(Language.get("Osobe"));

        menuBillingSummary.setAction(new BillingSummaryAction());
        menuBillingSummary.setText(Language.get("Pregled Računa"));

        menuERacunPregled.setAction(new ERacunPregledAction());
        menuERacunPregled.setText("Pregled E-Računa");

        menuTipsSummary.setAction(new TipsSummaryAction());
        menuTipsSummary.setText(Language.get("Pregled Napojnica"));

        depositCash.setAction(new DepositCashAction());
        depositCash.setText(Language.get("Polog blagajne"));
        // Set again after setAction, because setting an action resets the enabled state from the
        // action.
        depositCash.setEnabled(this.kasa.getUser().isAdminOrGazda());

        officeSettings.setAction(new OfficeSettingsAction());
        officeSettings.setText(Language.get("Podaci poslovnog prostora"));

        menuPartialBill.setAction(new PartialBillAction());
        menuPartialBill.setText(Language.get("Parcijalni račun (PR)"));
        
        menuOpenTables.setAction(new OpenTablesAction());
        menuOpenTables.setText(Language.get("Otvoreni stolovi"));
        
        menuOrderControl.setAction(new OrderControlAction());
        menuOrderControl.setText(Language.get("Pregledi"));
        
        // The global dispatcher is installed only now, after every field it touches exists;
        // shortcut keys do nothing before this point.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

        // The dark blue background shared by the panels and the product tab area.
        jPanel1.setBackground(new java.awt.Color(28, 45, 61));
        jPanel2.setBackground(new java.awt.Color(28, 45, 61));
        mainPanel.setBackground(new java.awt.Color(28, 45, 61));
        
        jLabel1.setBackground(new java.awt.Color(28, 45, 61));
        jLabel2.setBackground(new java.awt.Color(28, 45, 61));
        jLabel3.setBackground(new java.awt.Color(28, 45, 61));
        jLabel4.setBackground(new java.awt.Color(28, 45, 61));
        jLabel5.setBackground(new java.awt.Color(28, 45, 61));
        
        jLabelTablePrice.setBackground(new java.awt.Color(28, 45, 61));
        
        // Re-applied after the colour changes above so the configured order background wins.
        jTableOrders.setBackground(new java.awt.Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));
        
        
        menuBar.setBackground(new java.awt.Color(245, 244, 231));
        

        // The drawer button sends the drawer command to the default printer, like F1.
        btnLadica.setAction(new AbstractAction("Ladica") {

            @Override
            public void actionPerformed(ActionEvent e) {

                UgoPrintClient.sendToPrint("@@O\n");
            }
        });
        // Partial bill button; translate() later relabels it, so the text set here is not the
        // final one.
        jButtonPR.setAction(new PartialBillAction());
        jButtonPR.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 15));
        jButtonPR.setText(Language.get("PR"));

        // With locked product groups the tab remembered at the last log-off is selected again.
        if (UgoConfig.readBoolGlobal("security.lock_product_groups")) {
            tabsProductCategories.setSelectedIndex(UgoConfig.lockTab);
        }

        // Without the loyalty flag the button is hidden as well as disabled.
        if (!UgoConfig.readBoolGlobal("loyality")) {
            jButtonLoyality.setEnabled(false);
            jButtonLoyality.setVisible(false);
        }

        if (!UgoConfig.readBoolGlobal("dostava")) {
            jBtnTableDelivery.setEnabled(false);
            jBtnTableDelivery.setVisible(false);
        }

        // A register that does not issue receipts hides every billing button and disables the
        // receipts, settings, reports and tools menus; refresh() repeats the same check.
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

        // The divider position is restored from local config; a missing or bad value is ignored
        // and the 250 set in initComponents stays.
        try {
            jSplitPane.setDividerLocation(UgoConfig.readInt("divider_location"));
        } catch (Exception e) {
            //do nothing
        }
        // Every divider move is saved to local config at once, so the next start restores it.
        jSplitPane.addPropertyChangeListener("dividerLocation", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent pce) {
                try {
                    UgoConfig.write("divider_location", jSplitPane.getDividerLocation() + "");
                } catch (Exception e) {
                    //do nothing
                }
            }
        });
        
        // translate() styles the controls and refresh() then re-gates them by user; some enabled
        // states set above are overwritten here.
        translate();
        refresh();
        
        // Applies NS-lock and user rules for whatever table is selected at this point.
        toggleTableState(this.kasa.selectedTable);
        
        if (UgoConfig.readBoolGlobal("general.show_changelog_on_start")) {
            changelog.doClick();
        }

        // Warns when the first non-fiscalized sale returned is 30 hours old or more. The hour
        // count uses integer division, so 29 h 59 min counts as 29 and gives no warning.
        List<Sale> nonFiscalizedSales = Sale.getNonFiscalized();
        if (nonFiscalizedSales.size() > 0) {
            long diff = System.currentTimeMillis() - nonFiscalizedSales.get(0).getDate("date").getTime();
            diff /= (60 * 60 * 1000);
            if (diff >= 30) {
                String message = "<html>" + Language.get("Imate nefiskaliziranih računa više od 30h !!!")
                        + "<br>" + Language.get("Molimo Vas da ne nastavljate s radom !!!")
                        + "<br>" + Language.get("1. PROVJERITE IMA LI INTERNETA")
                        + "<br/>" + Language.get("2. ALATI -> RAČUNI Fiskalizirajte")
                        + "<br><br></html>";

                MsgBox.showLargeErrorMessage(message);
            }
        }

        // setCurTable(0) first resets the view to "no table", unless a table with key 0 exists,
        // before the real initial table is chosen below.
        Integer autoTable = UgoConfig.readInt("kasa.default_sto");
        setCurTable(0);
        // Multi-table mode: the view also observes the tables. With auto-show it clicks the
        // picker, unless the operator name equals one fixed sentinel value; otherwise it opens the
        // default table when it exists, or else the first key of allTables.
        if (UgoConfig.readBoolGlobal("kasa.vise_stolova")) {
            kasa.addTablesObserver(this);
            if (UgoConfig.readBoolGlobal("table_auto_show")) {
                showLoginBeforeTableSelect = false;
                 if (!"NikojNikadeXTR".equals(imeK)) {
                    btnSelTable.doClick();
                }
            } else if (autoTable != null && kasa.allTables.get(autoTable) != null) {
                setCurTable(autoTable);
            } else if (!kasa.allTables.isEmpty()) {
                setCurTable((Integer) kasa.allTables.keySet().toArray()[0]);
            }
        } else {
            // Single-table mode needs a valid default table; the picker button is then disabled.
            // Without one the application shows an error and exits.
            if (autoTable != null && kasa.allTables.get(autoTable) != null) {
                setCurTable(autoTable);
                btnSelTable.setEnabled(false);
            } else {
                JOptionPane.showMessageDialog(null, Language.get("Need default table. Check your config."),
                        Language.get("Error"), JOptionPane.ERROR_MESSAGE);
                app.exit();
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // PRIVATE METHODS
    // -----------------------------------------------------------------------------------------

    /**
     * Postavlja prevedene tekstove, boje i fontove glavne forme te maksimizira prozor.
     */
    private void translate() {
        // Texts first; colours and fonts follow, and the reflective loop further down decides the
        // final look of every JButton field.
        fileMenu.setText(Language.get("File"));
        exitMenuItem.setText(Language.get("Izlaz"));
        btnLadica.setText(Language.get("Ladica"));
        
        jBtnSelectionQty.setText(Language.get("Kol"));
        jBtnSelectionQty1.setText(Language.get("Kol +"));
        jBtnSelectionRemove.setText(Language.get("Del"));
        
        jBtnR1.setText(Language.get("R1"));
        jBtnIzdatnica.setText(Language.get("IZD"));
        jBtnTableDelivery.setText(Language.get("DOST"));
        jLabel1.setText(Language.get("F1 - Ladica   F5 - Kupac R1  F7 - Popust  F8 - Gotovina   F9 - Loyality    F10 - Parc. Rac.   INS - Pret. po nazivu   DEL - Briši  HOME - Komentar   END - Račun"));
        reportsMenu.setText(Language.get("Izvještaji"));
        menuReceivings.setText(Language.get("Primke"));
        menuTaxes.setText(Language.get("Postavke"));
        menuNovosti.setText(Language.get("Novosti"));
        // The partial bill button is labelled "RAZ" and the NS button "STS"; toggleTableState
        // switches the latter to "STS -" while the order is locked.
        jButtonPR.setText(Language.get("RAZ"));
        jButtonSendPrntAll.setText(Language.get("STS"));
        jBtnTableCheckout.setText(Language.get("KART"));
        jBtnTableCheckout.setBackground(new Color(0xff660066));
        jBtnR1.setBackground(new Color(0xff990033));
        jButtonLoyality.setBackground(new Color(0xffff6633));
        jBtnIzdatnica.setBackground(new Color(0xffcc9900));
        jBtnTableDelivery.setBackground(new Color(0xff666600));
        jButtonSendPrntAll.setBackground(new Color(0xff003366));
        jButtonCook.setBackground(new Color(0xff003366));
        // The background set last on a component wins; for JButton fields the loop below
        // overwrites it again.
        jButtonCook.setBackground(new Color(0xff5c9746));
        btnPopust.setBackground(new Color(0xff003366));
        
        btnNapojnica.setBackground(new Color(0xff003366));
        btnNapojnica.setText("Napojnica");
        // Tips buttons follow napojnica.use for both enabled and visible.
        btnNapojnica.setEnabled(UgoConfig.readBoolGlobal("napojnica.use"));
        btnNapojnica.setVisible(UgoConfig.readBoolGlobal("napojnica.use"));
        
        btnDodNapojnica.setBackground(new Color(0xff003366));
        btnDodNapojnica.setForeground(new Color(255, 255, 0));
        btnDodNapojnica.setText(Language.get("Dod Napoj"));
        btnDodNapojnica.setEnabled(UgoConfig.readBoolGlobal("napojnica.use"));
        btnDodNapojnica.setVisible(UgoConfig.readBoolGlobal("napojnica.use"));
        
        btnTipkovnica.setBackground(new Color(0xff003366));
        btnTipkovnica.setText("T");
        btnLadica.setBackground(new Color(0xff003366));
        
        jBtnSelectionRemove.setBackground(new Color(0xff990033));
        jButtonPR.setBackground(new Color(0xffcc9900));
        
        jBtnSelectionUp.setBackground(new Color(0xff333333));
        jBtnSelectionDown.setBackground(new Color(0xff333333));
        jBtnSelectionAdd.setBackground(new Color(0xff333333));
        jBtnSelectionSubstract.setBackground(new Color(0xff333333));
        jBtnSelectionQty.setBackground(new Color(0xff333333));
        jBtnSelectionQty1.setBackground(new Color(0xff333333));
        
        jButtonSendMessageToPrinter.setBackground(new Color(0xff003366));
        
        // Every branch gives the same colour; the loop below then colours the cash button red,
        // yellow or blue from the same two flags.
        if (UgoConfig.red) {
            jBtnTableCash.setBackground(new Color(0xff003366));
        } else if (UgoConfig.yellow) {
            jBtnTableCash.setBackground(new Color(0xff003366));
        } else {
            jBtnTableCash.setBackground(new Color(0xff003366));
        }

        // Declared fields of the runtime class, private ones included; reading them works because
        // the reflective access comes from this class itself.
        Field[] fields = this.getClass().getDeclaredFields();

        jTableOrders.setForeground(Color.BLACK);
        jTableOrders.setSelectionBackground(new Color(40, 84, 125));
        jTableOrders.setSelectionForeground(Color.WHITE);

        tabsProductCategories.setForeground(Color.WHITE);
        menuBar.setBackground(new Color(18, 30, 49));
        menuBar.setForeground(Color.WHITE);

        Font ff24 = new Font("Arial", Font.PLAIN, 20);
        Font ff30 = new Font("Arial", Font.PLAIN, 30);
        menuBar.setFont(ff30);

        Dimension rv = new Dimension();
        menuBar.getSize(rv);
        rv.setSize(400, 40);
        menuBar.setSize(rv);

        // font za akcijske gumbe: velicina i debljina se citaju iz configa
        int actionBtnFontSize = 25;
        // Action button font size from config, accepted only from 6 to 60 and otherwise 25; e.g.
        // 70 or a missing value give 25, while 18 is used as is.
        Integer actionBtnFontSizeCfg = UgoConfig.readIntGlobal("general.action_button_font_size");
        if (actionBtnFontSizeCfg != null && actionBtnFontSizeCfg >= 6 && actionBtnFontSizeCfg <= 60) {
            actionBtnFontSize = actionBtnFontSizeCfg;     
        }
        // Bold or plain comes from the action button bold flag.
        int actionBtnFontStyle = UgoConfig.readBoolGlobal("general.action_button_font_bold") ? Font.BOLD : Font.PLAIN;

        // The two check-box items are of type JCheckBoxMenuItem, which the exact type-name tests
        // in the loop do not match, so their font is set here.
        jCheckBoxMenuItem1.setFont(ff30);
        jCheckBoxMenuItemBlackAndWhite.setFont(ff30);
        // za svako dugme definisati boju i font
        for (int i = 0; i < fields.length; i++) {
            Field tmp = fields[i];
            // Field types are matched by exact class name, so only fields declared as JButton,
            // JToggleButton, JMenu or JMenuItem are styled below.
            if ("javax.swing.JButton".equals(tmp.getType().getName())) {
                try {
                    JButton btnRef = (JButton) tmp.get(this);
                    // Every JButton field gets the common blue first; colours that must differ are
                    // set after the loop.
                    btnRef.setBackground(new Color(40, 84, 125));
                    
                    // The cash button is red or yellow when the matching config flag is on, with
                    // black text on yellow, and blue otherwise.
                    if (tmp.getName().equals("jBtnTableCash")) {
                        if (UgoConfig.red) {
                            btnRef.setBackground(Color.RED);
                        } else if (UgoConfig.yellow) {
                            btnRef.setBackground(Color.YELLOW);
                            btnRef.setForeground(Color.BLACK);
                        } else {
                            btnRef.setBackground(new Color(40, 84, 125));
                        }
                    }

                    // Logoff gumbu ne mijenjamo font
                    if (!"jButtonLogoff".equals(tmp.getName())) {
                        Font cur = btnRef.getFont();
                        // Keeps the button's current font family, falling back to Arial when the
                        // button has no font, and changes only style and size.
                        String fname = cur != null ? cur.getName() : "Arial";
                        btnRef.setFont(new Font(fname, actionBtnFontStyle, actionBtnFontSize));
                    }
                } catch (Exception ex) {
                }
            }
            // Course toggles get the same font as the action buttons.
            if ("javax.swing.JToggleButton".equals(tmp.getType().getName())) {
                try {
                    JToggleButton tb = (JToggleButton) tmp.get(this);
                    Font cur = tb.getFont();
                    String fname = cur != null ? cur.getName() : "Arial";
                    tb.setFont(new Font(fname, actionBtnFontStyle, actionBtnFontSize));
                } catch (Exception ex) {
                }
            }
            // Menu fields get 24 point; a menu field that is still null, such as the e-invoice
            // menu when disabled, throws inside the try and is skipped.
            if ("javax.swing.JMenu".equals(tmp.getType().getName())) {
                try {
                    ((JMenu) tmp.get(this)).setFont(ff24);
                } catch (Exception ex) {
                }
            }
            // Menu item fields get 30 point, the same as the check-box items above.
            if ("javax.swing.JMenuItem".equals(tmp.getType().getName())) {
                try {
                    ((JMenuItem) tmp.get(this)).setFont(ff30);
                } catch (Exception ex) {
                }
            }
        }

        // The admin submenu is a JMenu, so the loop gave it 24 point; it is set to 30 afterwards
        // so it matches the items around it.
        menuPodesavanjaAdmin.setFont(ff30);
        jBtnIzdatnica.setForeground(Color.WHITE);
        jButtonPR.setForeground(Color.WHITE);
        // Set after the loop so these two dark red colours are not overwritten by the common blue.
        jButtonLogoff.setBackground(new Color(0x600000));
        jBtnSelectionRemove.setBackground(new Color(0x600000));

        // Dugme za brisanje stavki: omoguceno samo ako u configu stoji security.barman_can_decrease_amount=true
        // ili ako je korisnik admin ili gazda. Inace disabled, sa tooltipom koji objasnjava zasto.
        boolean canDelete = UgoConfig.readBoolGlobal("security.barman_can_decrease_amount");
        boolean isAdminGazda = kasa.getUser().isAdminOrGazda();
        // The remove button is enabled for admins and owners, or for everyone when
        // barman_can_decrease_amount is on; otherwise it is disabled with a tooltip.
        if (!canDelete && !isAdminGazda) {
            jBtnSelectionRemove.setEnabled(false);
            jBtnSelectionRemove.setToolTipText("<html>Nemate pravo na ovaj gumb.<br>" +
                "Koristite tipku <b>RAZ</b> za brisanje.</html>");
        } else {
            jBtnSelectionRemove.setEnabled(true);
            jBtnSelectionRemove.setToolTipText(null);
        }

        // TODO: FIXME? This way of doing is not safe since you have to keep all your ids in line!
        HashMap<Integer, Slijed> slijedovi = Slijed.readAll();
        // Course rows with ids 1 to 4 name the four toggles in order, the same numbering
        // ChangeSlijedAction and the course switch in toggleTableState use.
        jToggleButtonSlijed1.setText(slijedovi.get(1).getString("short_name"));
        jToggleButtonSlijed2.setText(slijedovi.get(2).getString("short_name"));
        jToggleButtonSlijed3.setText(slijedovi.get(3).getString("short_name"));
        jToggleButtonSlijed4.setText(slijedovi.get(4).getString("short_name"));

        JButton temp = jButtonLogoff;
        // The logoff button's icon is built from an embedded Base64 image.
        ImageIcon icon = new ImageIcon(Base64.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsMAAA7DAcdvqGQAAANuSURBVFhHvVc7aFRBFF3xg/9PIYgKafxk7+wmgZDdN5vIoohgIQqaJigqgigYwUIRtVNTaGEXbEQURAixUAKCKKiFhWCKiCKaxiIqMYhCUEzMjGfm3bx9s5+Xl93VA0PCnHPvPfN5M7OJaqBbW+crSb1a0nflidcql9zC1P+BkqmTWgo93ZRHo5poAdP/Hih4O2zAmsiKJNO1A1O8AlN8C+0t2mHuDqCkuFNiwEunmbZQuc3LbA6PXmCJdnP3zEDgWgQOBYklTajMhuVMW8Qy4IkzASeFMsvGVGXwyIPifjCNq6amJSyxiGngdIkmK44zXQqdSMxBsQdOgBS/0bePJQHiGND5hoX4Sp66GppU7Y0eS1zA8RFHjOJaJvcw7SCOAQPM6GLkfezqaNiYY4kPs8YY6Zci4UGmSxDXgIHyvEUwMejq6SzTPlDsVFiAAg+ZKovZGDBQGSIMcCLQSvHVGGPaGngXIrHuyQamymK2BgxgACdnWE9dPoEDJEyg9VkiAlUZaGvcVBTj14GTEy5BnZaIQDUGDDALofNFjHGnuB5OpNtojSUiUIOBomVoXmdmYCDokOIHayOBmKrugjKXWAbJxPNCh/jI2kiYE81JJMVnnc/PY7oioDvgxOXEDmPgSdDh0TfWRkJ3ds7FdF5D7AhiXqpsMstUJKDtdgx4qXwC//S5naHvs87ADPQ4tbKpJrMxLrmd8UZTDTAD4f02ZQeLadzlGPDoIuvrCnOjYrA/C3XEoCXsFeyJXwEhxXuzxpasI1QutX+6hl+HLjNlp+auQ+JmZKouMO9F1BguFMcDBfcD08ZAOm3WJGRgRHW0rGa6ZiDfuencfn7qZ6oAGLjpisSzerx0sal3ouCfIK954uFeYLoAlUmvh3DUMSHFfZ2npSyZNWxxnK5OTo+uMl0KuNuGALyEwiZoSLUnBUtiwa65FBfCI+dcj2bc4DidjiFYuYHmm6UbzsYpA/sEw3GL9iEcb3OYN0e+eSVLo4Ezei/cjhcnsYnwmYLrxX1wXmfpEBJ3o68HfwfQH3znbgxG3pFexenjQeeoBYnflEsYt8HUJIpfqfpcMTccHihH8UV8KlegUoNx/BChe9iEGzlVbfBfttSF1o/kYxWKTqG9QuuZaa/UDPOSMT8wtJfcjv2yVcnGVMlbPxYSib8I8LYp0DnWaQAAAABJRU5ErkJggg=="));
        Image img = icon.getImage();
        // A width of -1 keeps the aspect ratio while the height becomes 20 pixels.
        Image newimg = img.getScaledInstance(-1, 20, Image.SCALE_SMOOTH);
        icon = new ImageIcon(newimg);
        temp.setIcon(icon);
        // The logoff button shows only the icon.
        temp.setText("");

        JFrame frame = new JFrame();
        try {
            // A fresh frame is offered to the view; if the view refuses it, the existing frame is
            // used, and either way the view's frame is maximised below.
            this.setFrame(frame);
        } catch (Exception ne) {
            // ako se frame ne moze postaviti, koristimo postojeci
            frame = this.getFrame();
        }

        // Both the local frame and the view's frame are maximised; the first call keeps the other
        // bits of the current state.
        frame.setExtendedState(frame.getExtendedState() | JFrame.MAXIMIZED_BOTH);
        this.getFrame().setExtendedState(JFrame.MAXIMIZED_BOTH);
    }

    /**
     * Shows the year-end block dialog when needed and reports whether billing must stop.
     */
    public static Boolean noBilling() {

        return noBilling(true);
    }

    /**
     * Returns true, and optionally shows a blocking red dialog, when sales exist and the current
     * calendar year is later than the year of the latest sale. Example: last sale in year N and
     * today in year N+1 gives true; an empty sales table always gives false. Every billing action
     * calls this first and returns on true.
     */
    public static Boolean noBilling(boolean showMessage) {
        Boolean ret = false;

        // uzimanje trenutne godine
        Integer tekuca = Calendar.getInstance().get(Calendar.YEAR);
        Boolean noSales = false;

        // uzimanje poslednje godine iz baze
        Base.openTransaction();

        // prvo proveravamo da li uopste postoje sales u bazi
        List<Map> listSales = Base.findAll("select count(*) as cnt, MAX(id) as maxid from sales");

        // COALESCE gives 0 when the table is empty, so the year comparison needs the count check
        // to avoid blocking a fresh database.
        List<Map> listLastSale = Base.findAll("select COALESCE(max(YEAR(date)),0) as godina from sales;");
        long godina = (long) listLastSale.get(0).get("godina");

        Base.commitTransaction();

        // Any sale at all counts; the largest id read by the first query is not used for the
        // decision.
        if ((long) listSales.get(0).get("cnt") > 0) {
            noSales = false;
        } else {
            noSales = true;
        }
        // ako je tekuca godina veca od godine zadnjeg racuna (a racuna ima), izdavanje racuna je onemoguceno
        if (tekuca > godina && !noSales) {
            ret = true;

            // The dialog is built on each blocked call and is application-modal, so when shown it
            // stops the caller until closed.
            final JDialog dialogNoBilling = new JDialog();
            final JButton ok = new JButton("OK");

            dialogNoBilling.getContentPane().setBackground(Color.red);
            dialogNoBilling.setLayout(new BorderLayout());
            dialogNoBilling.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialogNoBilling.setTitle(Language.get("Message"));

            // The greeting is built with the current year, not the year of the last sale.
            JPanel myPanel1 = getPanelNoBilling(tekuca);

            ok.setBounds(280, 5, 100, 80);
            ok.setBackground(Color.red);
            ok.setFont(new Font("Arial", Font.PLAIN, 26));
            ok.setForeground(new Color(255, 255, 255));

            JPanel myPanel2 = new JPanel();
            myPanel2.setBounds(40, 40, 400, 90);
            myPanel2.setBackground(Color.red);
            myPanel2.add(ok);

            dialogNoBilling.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent we) {
                    dialogNoBilling.dispose();
                }
            });

            dialogNoBilling.addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowGainedFocus(WindowEvent e) {
                    ok.requestFocus();
                }
            });

            ok.addActionListener(new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    dialogNoBilling.dispose();
                }
            });

            dialogNoBilling.add(myPanel1, BorderLayout.CENTER);
            dialogNoBilling.add(myPanel2, BorderLayout.SOUTH);

            dialogNoBilling.setSize(670, 400);
            dialogNoBilling.setLocationRelativeTo(null);
            dialogNoBilling.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

            // With showMessage false the dialog is built but not shown, and true is still
            // returned.
            if (showMessage) {
                dialogNoBilling.setVisible(true);
            }
               
            return ret;
        }

        return ret;
    }

    /**
     * Builds the red year-end notice: seven white labels placed at fixed positions on a panel
     * without a layout manager, with the given year printed in the greeting line.
     */
    public static JPanel getPanelNoBilling(long godina) {

        JLabel jLabelFirst = new JLabel(Language.get("Poštovani") + ", ");
        jLabelFirst.setBounds(35, 15, 500, 30);
        jLabelFirst.setVisible(true);
        jLabelFirst.setFont(new Font("Arial", Font.PLAIN, 17));
        jLabelFirst.setBackground(Color.red);
        jLabelFirst.setForeground(new Color(255, 255, 255));

        JLabel jLabelSecond = new JLabel(Language.get("SRETNA NOVA") + " " + String.format("%d", godina) + " " + Language.get("GODINA") + " !!!");
        jLabelSecond.setBounds(35, 55, 500, 30);
        jLabelSecond.setVisible(true);
        jLabelSecond.setFont(new Font("Arial", Font.PLAIN, 17));
        jLabelSecond.setBackground(Color.red);
        jLabelSecond.setForeground(new Color(255, 255, 255));

        JLabel jLabelThird = new JLabel(Language.get("IZDAVANJE RAČUNA JE ONEMOGUĆENO."));
        jLabelThird.setBounds(35, 95, 500, 30);
        jLabelThird.setVisible(true);
        jLabelThird.setFont(new Font("Arial", Font.PLAIN, 17));
        jLabelThird.setBackground(Color.red);
        jLabelThird.setForeground(new Color(255, 255, 255));

        JLabel jLabelForth = new JLabel(Language.get("MOLIMO VAS DA ISPRINTATE SVE POTREBNE IZVJEŠTAJE IZ OVE GODINE,"));
        jLabelForth.setBounds(35, 135, 630, 30);
        jLabelForth.setVisible(true);
        jLabelForth.setFont(new Font("Arial", Font.PLAIN, 17));
        jLabelForth.setBackground(Color.red);
        jLabelForth.setForeground(new Color(255, 255, 255));

        JLabel jLabelFifth = new JLabel(Language.get("JER NAKNADNE RADNJE SA ROBOM (ULAZ/IZLAZ) NEĆE BITI MOGUĆE."));
        jLabelFifth.setBounds(35, 160, 630, 25);
        jLabelFifth.setVisible(true);
        jLabelFifth.setFont(new Font("Arial", Font.PLAIN, 17));
        jLabelFifth.setBackground(Color.red);
        jLabelFifth.setForeground(new Color(255, 255, 255));

        JLabel jLabelSixth = new JLabel(Language.get("NAKON TOGA IZIĐITE IZ PROGRAMA TE GA PONOVNO POKRENITE."));
        jLabelSixth.setBounds(35, 200, 600, 30);
        jLabelSixth.setVisible(true);
        jLabelSixth.setFont(new Font("Arial", Font.PLAIN, 17));
        jLabelSixth.setBackground(Color.red);
        jLabelSixth.setForeground(new Color(255, 255, 255));

        JLabel jLabelSeventh = new JLabel(Language.get("HVALA ŠTO SE PRIDRŽAVATE UPUTA!"));
        jLabelSeventh.setBounds(35, 240, 500, 30);
        jLabelSeventh.setVisible(true);
        jLabelSeventh.setFont(new Font("Arial", Font.PLAIN, 17));
        jLabelSeventh.setBackground(Color.red);
        jLabelSeventh.setForeground(new Color(255, 255, 255));

        // A null layout lets the labels keep the bounds set above.
        final JPanel panel = new JPanel(null);

        panel.setBounds(40, 30, 670, 255);
        panel.setBackground(Color.red);
        panel.add(jLabelFirst);
        panel.add(jLabelSecond);
        panel.add(jLabelThird);
        panel.add(jLabelForth);
        panel.add(jLabelFifth);
        panel.add(jLabelSixth);
        panel.add(jLabelSeventh);

        return panel;
    }

	/**
	 * Switches the view to table id tab. It commits, refreshes every table row so opened marks are
	 * current, and refuses a table opened on another computer. Otherwise it labels and colours the
	 * picker button, selects and reloads the order, selects the last row and re-gates the buttons.
	 * An unknown id falls back to the no-table state.
	 */
	private void setCurTable(Integer tab) {

		Base.commitTransaction();

		for (Map.Entry<Integer, UTable> tmpT : kasa.allTables.entrySet()) {
			// Refreshes every table so that opened marks set by other computers are seen before
			// the check below.
			tmpT.getValue().model.refresh();
		}

		UTable t = kasa.allTables.get(tab);
		boolean sameTable = false;

		if (t != null) {
			// Here we make sure we have a fresh table
			t.model.refresh();
			// is this a different table or the same ?
			try {
				// A missing selectedTable throws NullPointerException here, which the catch treats
				// as "not the same table".
				if (t.model.getId().equals(kasa.selectedTable.model.getId())) {
					// soo, it's the same table
					sameTable = true;
				}
			} catch (NullPointerException npe) {
				// kasa.selectedTable may be null
			}

			UgoShadow.deviceNo = UgoConfig.readInt("comp.broj");

			// The opened column holds the comp.broj of the computer that has the table open.
			// Example: this computer is 2 and opened is 3, so entry is refused; opened 0 or 2 lets
			// it through.
			if (t.model.getInteger("opened") > 0 && !t.model.getInteger("opened").equals(UgoConfig.readInt("comp.broj"))) {
				JOptionPane.showMessageDialog(null,
						UgoDesktop.pirkazPoruke(t.model.getInteger("opened")) + " " + t.model.getInteger("opened"));

				// Values below 10 reselect the current table, others open the table selector
				if (t.model.getInteger("opened") < 10) {
					// Opened values from 1 to 9 re-select the current table; 10 and above open a
					// new picker, and the chosen id is checked again by a recursive call.
					kasa.selectSameTable();
				} else {
					tableSelector = new TableSelector(null, Language.get("Odabir stola"), kasa.getAllTablesSel());
					tableSelector.setVisible(true);
					setCurTable(Integer.valueOf(tableSelector.selectedID));
				}

				return;
			}

			// Button text shows table name and hall, e.g. "5 / Terasa".
			btnSelTable.setText(t.toString() + " / " + t.sala);

			// The table's stored colour is used as packed RGB for the picker button.
			int col = t.model.getInteger("color");
			var back = new Color(col);

			btnSelTable.setBackground(back);

			kasa.selectTable(tab);

			// The order is reloaded after selection so the grid and total show current database
			// contents.
			kasa.selectedTable.reloadOrder();

			// Select and show the last row of orders
			if (jTableOrders.getRowCount() > 0) {
				// The last row, normally the most recently added item, is selected and scrolled
				// into view.
				int indLastRow = jTableOrders.getRowCount() - 1;
				jTableOrders.setRowSelectionInterval(indLastRow, indLastRow);
				jTableOrders.scrollRectToVisible(new Rectangle(jTableOrders.getCellRect(indLastRow, 0, true)));
			}

			toggleTableState(kasa.selectedTable);
		} else {
			btnSelTable.setText(Language.get("IZABERI STOL"));
			// Evaluates to RGB 92, 151, 70, the same green the constructor gives btnSelTable.
			btnSelTable.setBackground(new Color(67 + 25, 109 + 42, 47 + 23));
			// Key 0 means no table, and the order grid is emptied through the observer.
			kasa.selectTable(0);

			toggleTableState(kasa.selectedTable);
		}

	}

	/**
	 * Updates the UI for the given table/order
	 * 
	 * @param t
	 */
	private void toggleTableState(UTable t) {

		// Commits first so the order flags read below come from fresh data.
		Base.commitTransaction();

		// Without a table only the background is reset.
		if (t == null) {
			jTableOrders.setBackground(
					new Color(UgoConfig.readIntGlobal("general.table_orders_background_color").intValue()));
			return;
		}

		// An NS-locked order disables PR, discount, add, quantity, loyalty, delivery, kitchen and
		// NS actions through val.
		boolean isNS = t.order.getBoolean("is_NS");
		boolean val = !isNS;

		jButtonPR.setEnabled(val);
		menuPartialBill.setEnabled(val);

		// By default, Popust could be enabled
		if (UgoConfig.readBoolGlobal("operater.moze_davati_popust")) {
			btnPopust.setEnabled(val);
		} else {
			btnPopust.setEnabled(false);
		}
		// Admins and owners follow the order state
		if (user.isAdminOrGazda()) {
			btnPopust.setEnabled(true);
			btnPopust.setEnabled(val);
		}

		jBtnSelectionAdd.setEnabled(val);
		jBtnSelectionQty.setEnabled(val);
		jBtnSelectionQty1.setEnabled(val);

		jButtonLoyality.setEnabled(val);
		jBtnTableDelivery.setEnabled(val);

		jButtonSendPrntAll.setEnabled(val);
		if (isNS) {
			// The "STS -" label marks a locked order; clicking the button on such an order offers
			// to unlock it.
			jButtonSendPrntAll.setText(Language.get("STS -"));
		} else {
			jButtonSendPrntAll.setText(Language.get("STS"));
		}
		// The NS button is hidden unless both general.ns_enabled and general.ns_btn_jar are on.
		if (!UgoConfig.readBoolGlobal("general.ns_enabled")) {
			jButtonSendPrntAll.setVisible(false);
		}

		jButtonCook.setEnabled(val);

		if (!UgoConfig.readBoolGlobal("general.ns_btn_jar")) {
			jButtonSendPrntAll.setEnabled(false);
			jButtonSendPrntAll.setVisible(false);
		}

		// Without the decrease permission, non-admins lose minus and set-quantity.
		if (!UgoConfig.readBoolGlobal("security.barman_can_decrease_amount") && !kasa.getUser().isAdminOrGazda()) {
			jBtnSelectionSubstract.setEnabled(false);
			jBtnSelectionQty.setEnabled(false);
		}

		// Hard-coded user_level_id
		boolean isTempU = kasa.getUser().isTempUser();
		// User level 10 issues receipts only with general.admin_izdaje_racun on; temporary users
		// never issue them.
		if (kasa.getUser().getInteger("user_level_id")==10) {
			boolean adminRacun = UgoConfig.readBoolGlobal("general.admin_izdaje_racun");
			jBtnTableCash.setEnabled(adminRacun && !isTempU);
			jBtnTableCheckout.setEnabled(adminRacun && !isTempU);
			jBtnR1.setEnabled(adminRacun && !isTempU);
		} else {
			jBtnTableCash.setEnabled(!isTempU);
			jBtnTableCheckout.setEnabled( !isTempU);
			jBtnR1.setEnabled(!isTempU);
		}

		// These temporary-user settings come after the val-based ones above, so for the kitchen
		// and NS buttons they decide the final enabled state; only PR still combines the user
		// check with the lock.
		jButtonCook.setEnabled(!isTempU);
		
		jButtonPR.setEnabled(!isTempU && val);
		jButtonPromenaNacinaPlacanja.setEnabled(!isTempU);
		jButtonSendPrntAll.setEnabled(!isTempU);

		// Course numbers 1 to 4 select their toggle; any other value shows course 2, the same
		// default prodaj writes back after a sale.
		switch (t.order.getInteger("slijed")) {
		case 1:
			jToggleButtonSlijed1.setSelected(true);
			break;
		case 2:
			jToggleButtonSlijed2.setSelected(true);
			break;
		case 3:
			jToggleButtonSlijed3.setSelected(true);
			break;
		case 4:
			jToggleButtonSlijed4.setSelected(true);
			break;
		default:
			jToggleButtonSlijed2.setSelected(true);
		}

		// Looked up by the translated column name, so the discount column is found in whichever
		// language is active.
		discountColumnIndex = Arrays.asList(t.tableModelColumnNames).indexOf(Language.get("Popust"));

		// Background priority: delivery plum RGB 221, 160, 221, then white for a locked order,
		// else the configured colour.
		if (t.isDelivery()) {
			jTableOrders.setBackground(new Color(221, 160, 221));
		} else if (isNS) {
			jTableOrders.setBackground(new Color(255, 255, 255));
		} else {
			jTableOrders
					.setBackground(new Color(UgoConfig.readIntGlobal("general.table_orders_background_color").intValue()));
		}

		// Show the last sale amount
		Sale lastSale = Sale.first("ORDER BY `date` DESC");
		if (lastSale != null) {
			jLabelLastSaleAmount.setText(Language.get("Zadnji ra\u010dun") + ": "
					+ String.format("%.2f", lastSale.getBigDecimal("price")));
		}

	}

	/**
	 * Makes the tab titles bold using the current font's family and size, then builds the tabs.
	 */
	private void populateProductTabs() {
		Font bFont1 = tabsProductCategories.getFont();
		tabsProductCategories.setFont(new Font(bFont1.getName(), Font.BOLD, bFont1.getSize()));
		refreshTabs();
	}

	/**
	 * Orders products by the saved product.sort value: "Abecedu" by name ignoring case, "Zelji
	 * korisnika" by sort_order, and any other value by id, which is the order of entry. The
	 * compared words are the untranslated strings stored by the sort menu.
	 */
	public class ProductComparator implements Comparator<Product> {

		String byWhat;

		public ProductComparator(String byWhat) {
			super();
			this.byWhat = byWhat;
		}

		@Override
		public int compare(Product p, Product q) {

			if (byWhat.equalsIgnoreCase("Abecedu"))
				return p.getString("name").compareToIgnoreCase(q.getString("name"));
			else if (byWhat.equalsIgnoreCase("Zelji korisnika")) {
				return p.getInteger("sort_order").compareTo(q.getInteger("sort_order"));
			}

			return p.getInteger("id").compareTo(q.getInteger("id"));
		}

	}

	/**
	 * Appends one tab per product group with one button per visible product. It does not clear the
	 * pane, so callers run removeAll first. All buttons share one ProductAction and carry the
	 * product id as their action command.
	 */
	private void refreshTabs() {
		UgoDesktopView.ProductAction action = new ProductAction();

		try {
			// The Metal tab UI is set again on every rebuild; a failure is only printed and the
			// current UI stays.
			tabsProductCategories.setUI(new MetalTabbedPaneUI());
			tabsProductCategories.setOpaque(true);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		for (UProductGroup p : kasa.allProductGroups.values()) {

			JPanel wrap = new JPanel(new BorderLayout());
			JPanel tabPanel = new JPanel(new WrapLayout(WrapLayout.LEFT));
			JScrollPane scrollPanel = new JScrollPane(tabPanel);
			scrollPanel.setViewportView(tabPanel);
			wrap.add(scrollPanel);
			tabPanel.setBackground(new Color(28, 45, 61));

			tabPanel.setBorder(BorderFactory.createEtchedBorder());

			// The HTML wrapper lets long group names wrap in the tab title.
			tabsProductCategories.addTab("<html>" + p.model.getString("name") + "</html>", wrap);
			tabsProductCategories.setBackgroundAt(tabsProductCategories.getTabCount() - 1, new Color(40, 84, 125));
			tabsProductCategories.setForegroundAt(tabsProductCategories.getTabCount() - 1, Color.WHITE);
			tabPanel.setForeground(new Color(60, 0, 10));
			tabPanel.getInsets();
			p.clearProducts();
			List<Product> products = p.getProducts();

			// Sorted by the stored setting before the buttons are made, so button order equals
			// list order.
			Collections.sort(products,new ProductComparator(UgoConfig.readGlobal("product.sort")) );
	
			int i = 0;
			int sirinaDugmeta = 126;

			// Button width comes from local config and replaces the default of 126.
			sirinaDugmeta = UgoConfig.readInt("button_width");

			int visinaDugmeta = 80;
			int productBtnFontSize = 16; // Some default
			
			Integer productBtnFontSizeCfg = UgoConfig.readIntGlobal("general.product_button_font_size");

			// Product font size is accepted only from 6 to 60, otherwise 16; e.g. 5 gives 16.
			if (productBtnFontSizeCfg != null && productBtnFontSizeCfg>=6 && productBtnFontSizeCfg<=60) {
				productBtnFontSize = productBtnFontSizeCfg; 
			}
			
			// 1 and 0 are the values of Font.BOLD and Font.PLAIN.
			int productBtnFontStyle = UgoConfig.readBoolGlobal("general.product_button_font_bold")?1:0;

			// How many large buttons fit in the tab area. Example: 900 by 500 pixels, width 126
			// and large height 100 give 7 times 5, so 35; 30 products get the large height and 40
			// the small one. Hidden products are counted too.
			int numberOfPossibleButtonsLarge = (tabsProductCategories.getBounds().width / sirinaDugmeta)
					* (tabsProductCategories.getBounds().height / UgoConfig.readInt("button_height_large"));

			if (products.size() <= numberOfPossibleButtonsLarge) {
				visinaDugmeta = UgoConfig.readInt("button_height_large");
			} else {
				visinaDugmeta = UgoConfig.readInt("button_height_small");
			}

			Rectangle rec = tabsProductCategories.getBounds();
			tabsProductCategories.setBounds(rec);
			if (products.size() > 0) {

				for (Product product : products) {

					// Products flagged invisible get no button.
					if (product.getInteger("is_visible") == 0) {
						continue;
					}

					String productId = product.getString("id");
					// The shared action reads the product id from the action command set below.
					JButton b = new JButton(action);
					tabPanel.add(b);
					b.setSize(sirinaDugmeta, visinaDugmeta);
					b.setPreferredSize(new Dimension(sirinaDugmeta, visinaDugmeta));
					i++;

					b.setText(product.getString("name"));
					b.setActionCommand(productId);

					Font bFont = b.getFont();
					String bText = b.getText();

					// Black-and-white mode ignores the product's own button and font colours.
					if ("yes".equalsIgnoreCase(System.getProperty("application.black_and_white"))) {
						b.setBackground(Color.BLACK);
						b.setForeground(Color.WHITE);
					} else {
						b.setBackground(new Color(product.getInteger("touch_button_color")));
						b.setForeground(new Color(product.getInteger("touch_button_font_color")));
					}

					int bWidth = b.getFontMetrics(bFont).stringWidth(bText);

					b.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

					double widthRatio = 90 / (double) bWidth;

					int newFontSize = (int) ((bFont.getSize() * widthRatio) - 0.5);

					int fontSizeToUse = Math.min(newFontSize, 80);

					fontSizeToUse = Math.max(fontSizeToUse, 19);

					// Product buttons use the configured size and style, keeping the default
					// font's family.
					b.setFont(new Font(bFont.getName(), productBtnFontStyle, productBtnFontSize));
					b.setMargin(new Insets(0, 0, 0, 0));
					// The HTML div lets long product names wrap and centre inside the fixed button
					// size.
					b.setText("<html><div style=\"word-break: break-word;text-align: center;\">"
							+ product.getString("name") + "</div></html>");
					b.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
					// serves as padding
					b.setMargin(new Insets(10, 10, 10, 10));

				}

			}
		}

	}

	/**
	 * Observer callback. From Kasa, a null argument empties and disables the grid, while a table
	 * model argument is bound, its name column coloured per product and the column widths capped.
	 * With order details a button column is added for the details dialog, otherwise the detail
	 * columns are hidden. Every call then refreshes the total label and restores or moves the row
	 * selection.
	 */
	@Override
	public void update(Observable o, Object arg) {

		// The source is recognised by its fully qualified class name, so renaming or moving Kasa
		// or UTable would silently stop these branches.
		String c = o.getClass().getName();
		int selectedRow = -1;

		if (c.equals("rs.nom.dev.ugo.Kasa")) {

			if (arg == null) {
				jTableOrders.setModel(new DefaultTableModel());

				jTableOrders.setEnabled(false);

			} else {

				// The selection is saved before setModel, which clears it.
				selectedRow = jTableOrders.getSelectedRow();
				jTableOrders.setModel((TableModel) arg);

				jTableOrders.setEnabled(true);

				TableColumn nazivCol = jTableOrders.getColumnModel().getColumn(0);

				// Set color in product column in table
				nazivCol.setCellRenderer(new DefaultTableCellRenderer() {
					@Override
					public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
							boolean hasFocus, int row, int column) {

						JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
								row, column);

						String naziv = value != null ? value.toString() : "";

						UTable model = (UTable) table.getModel();
						SaleItem si = model.getSaleItem(row);
						Product p = si.parent(Product.class);
						int rgb = p.getInteger("boja_fonta_kucanja");

						// set foreground based on row
						if (!isSelected) {
							lbl.setForeground(new Color(rgb));
						} else {
							lbl.setForeground(table.getSelectionForeground());
						}

						return lbl;
					}
				});

				// Widths assume the UTable column order; some columns are capped twice and the
				// later call wins, e.g. column 3 ends with a maximum of 100 and column 6 with a
				// minimum of 140.
				jTableOrders.getColumnModel().getColumn(1).setMaxWidth(100);

				jTableOrders.getColumnModel().getColumn(2).setMaxWidth(100);

				jTableOrders.getColumnModel().getColumn(3).setMaxWidth(80);

				jTableOrders.getColumnModel().getColumn(5).setMaxWidth(80);

				jTableOrders.getColumnModel().getColumn(6).setMinWidth(80);
				jTableOrders.getColumnModel().getColumn(6).setMaxWidth(100);

				jTableOrders.getColumnModel().getColumn(4).setMinWidth(80);

				jTableOrders.getColumnModel().getColumn(0).setMinWidth(140);

				jTableOrders.getColumnModel().getColumn(1).setMaxWidth(100);

				jTableOrders.getColumnModel().getColumn(2).setMaxWidth(100);

				jTableOrders.getColumnModel().getColumn(3).setMaxWidth(100);

				jTableOrders.getColumnModel().getColumn(6).setMinWidth(140);

				if (UgoConfig.readBoolGlobal("general.order_details")) {

					jTableOrders.getColumnModel().getColumn(4).setMaxWidth(80);
					jTableOrders.getColumnModel().getColumn(5).setMaxWidth(50);

					jTableOrders.getColumnModel().getColumn(7).setMinWidth(40);

					jTableOrders.getColumnModel().getColumn(7).setMaxWidth(80);
					jTableOrders.getColumnModel().getColumn(8).setMaxWidth(50);

					// The details column is found by its translated heading, so it follows the
					// active language.
					int detaljiColumnIndex = Arrays.asList(kasa.selectedTable.tableModelColumnNames)
							.indexOf(Language.get("Detalji"));

					// ButtonColumn passes the clicked row number as the action command, which
					// picks the sale item edited in the details dialog.
					buttonColumn = new ButtonColumn(jTableOrders, new AbstractAction() {
						public void actionPerformed(ActionEvent e) {
							KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

							SaleItem si = kasa.selectedTable.getSaleItem(Integer.parseInt(e.getActionCommand()));
							OrderDetailsDialog odd = new OrderDetailsDialog(null, true, si);
							odd.setVisible(true);
							kasa.selectedTable.reloadOrder();

							if (jTableOrders.getSelectedRow() > 0) {
								jTableOrders.setRowSelectionInterval(jTableOrders.getSelectedRow(),
										jTableOrders.getSelectedRow());
							}

							KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
						}
					}, detaljiColumnIndex);
					// Taller rows leave room for the detail buttons.
					jTableOrders.setRowHeight(35);
				} else {

					// removeColumn only hides columns in the view, the model keeps them. Column 5
					// is removed before 4 so index 4 still points at the original column 4.
					if (jTableOrders.getColumnCount() == 9) {
						jTableOrders.removeColumn(jTableOrders.getColumnModel().getColumn(5));
						jTableOrders.removeColumn(jTableOrders.getColumnModel().getColumn(4));
					}
				}
			}
		} else if (c.equals("rs.nom.dev.ugo.umodels.UTable")) {
		}

		String priceStr = "";
		UTable swinga = kasa.selectedTable;
		if (swinga != null) {
			// Total with two decimals, or an empty label when no table is selected.
			priceStr = String.format("%.2f", swinga.getPrice());
		}

		jLabelTablePrice.setText(priceStr);

		if (jTableOrders.getRowCount() > 0) {
			try {
				// restore the previous selection if it is still in range
				if (selectedRow >= 0 && selectedRow < jTableOrders.getRowCount()) {
					jTableOrders.setRowSelectionInterval(selectedRow, selectedRow);
				} else {
					jTableOrders.setRowSelectionInterval(jTableOrders.getRowCount() - 1, jTableOrders.getRowCount() - 1);
				}
			} catch (IllegalArgumentException iae) {
				// The catch repeats the last-row selection when the saved index is rejected.
				jTableOrders.setRowSelectionInterval(jTableOrders.getRowCount() - 1, jTableOrders.getRowCount() - 1);
			}
			jTableOrders.scrollRectToVisible(new Rectangle(jTableOrders.getCellRect(jTableOrders.getSelectedRow(), 0,
					true)));
		}

	}

	/**
	 * Sends the order to the printers with prices included.
	 */
	public static BigDecimal sendPrintersHelpFunc(String waiter, String tableName, HashMap<Integer, List<String[]>> mapa,
			boolean bell) {
		// Prices included, since noPrices is false.
		return sendPrintersHelpFunc(waiter, tableName, mapa, bell, false);
	}

    
    /**
     * Prints each printer's order lines and returns the sum of the printed totals. Empty lists are
     * skipped. The printer id 1 with prices included turns the bell off. Copies come from
     * general.ns_count without bell, from the printer's num_copies_nn with bell, and one copy goes
     * to the default printer when the key matches no printer.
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
            if (noPrices == false && p != null && ((Integer) p.getId()).intValue() == 1) {
                bell = false;
            }
            final List<String[]> lista = (List) pairs.getValue();
            String[] text = new String[2];
            // Returns the document in text[0] and its total as text in text[1].
            text = AsciiDocMaker.makeOrderCook(tableName, lista, waiter, UgoConfig.readBoolGlobal("order.ukupno"), bell, noPrices, p);
            // Only echoed to the console; the printed text is rebuilt inside the copy loop.
            String baseTextTest = text[0].replaceAll("S:[1-4]", "");
            if (!UgoConfig.readBoolGlobal("narudzba.velika_slova")) {
                baseTextTest = baseTextTest.replace("@@H1", "@@N");
            }
            System.out.println("text na NAR: " + baseTextTest + "naruzdba");
            if (!noPrices) {
                // Thousands commas are removed before parsing, e.g. "1,234.50" adds 1234.50; with
                // noPrices the total stays 0.
                ukupnoPoslato = ukupnoPoslato.add(new BigDecimal(text[1].replaceAll(",", "")));
            }
            System.out.println("PRINTER: " + pairs.getKey());
            int numCopies = 1;
            if (!bell) {
                numCopies = UgoConfig.readIntGlobal("general.ns_count");
            } else if (p != null) {
                numCopies = p.getInteger("num_copies_nn");
            }
            for (int i = 0; i < numCopies; ++i) {

                // IZLAZ NA PRINTER
                String baseText = text[0].replaceAll("S:[1-4]", "");
                if (!UgoConfig.readBoolGlobal("narudzba.velika_slova")) {
                    baseText = baseText.replace("@@H1", "@@N");
                }
                if (p != null) {
                    UgoPrintClient.print(baseText, p.getString("ip"), p.getInteger("port"));
                } else {
                    UgoPrintClient.sendToPrint(baseText);
                }
            }
        }
        return ukupnoPoslato;
    }

    /**
     * Saves the chosen course number on the current order as soon as its toggle is pressed.
     */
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

    /**
     * Kitchen order (NAR): asks for a login unless auto-show handles it, prints without prices and
     * with bell, logs it, then opens the picker with a login or returns to the default table.
     */
    class SendToCookAction extends AbstractAction {

        @Override
        public void actionPerformed(final ActionEvent ae) {
            if (!UgoConfig.readBoolGlobal("table_auto_show")) {
                if (!login()) {
                    return;
                }
            }
            // The map is keyed by printer id; a null map means there is nothing to print.
            final HashMap<Integer, List<String[]>> mapa = kasa.selectedTable.makeOrderMap(false, null, true);
            if (mapa != null) {
                sendPrintersHelpFunc(UgoDesktopView.this.imeKonobara, kasa.selectedTable.model.getString("name"), mapa, true, true);
            }
            Log.log(Log.ACTION.NN, kasa.selectedTable.toString());
            // With several tables and auto-show, the next operator must log in before picking a
            // table.
            if (UgoConfig.readBoolGlobal("kasa.vise_stolova") && UgoConfig.readBoolGlobal("table_auto_show")) {
                showLoginBeforeTableSelect = true;
                btnSelTable.doClick();
            } else {
                UgoDesktopView.this.setCurTable(UgoConfig.readInt("kasa.default_sto"));
            }
        }
    }

    /**
     * NS button: locks the order and prints it to every printer, or on an order that is already
     * locked offers to unlock it.
     */
    class SendPrntrsAllAction extends AbstractAction {

        /**
         * Undoes an NS lock. With order control on, it writes negative control rows for the total
         * and for every item, then clears the order's flag and re-gates the buttons.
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
                // Negated so the control rows for a table net to zero: locking at 45.00 writes
                // +45.00 and unlocking writes -45.00.
                ctrlNS.set("price", kasa.selectedTable.getPrice().negate());
                ctrlNS.saveIt();
                Base.commitTransaction();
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
            kasa.selectedTable.order.setBoolean("is_NS", false);
            kasa.selectedTable.order.saveIt();
            kasa.selectedTable.order.refresh();
            toggleTableState(kasa.selectedTable);
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            // An empty order can be neither locked nor printed.
            if (kasa.selectedTable.order.orders.isEmpty()) {
                return;
            }
            if (!UgoConfig.readBoolGlobal("table_auto_show")) {
                if (!login()) {
                    return;
                }
            }
            if (kasa.selectedTable.order.getBoolean("is_NS")) {
                // Option type 0 is YES_NO_OPTION and answer 0 is YES_OPTION, so only "Yes"
                // unlocks; the action returns either way.
                final int answer = JOptionPane.showConfirmDialog(null, rs.nom.dev.ugo.util.Language.get("Otključaj stol?"), "", 0);
                if (answer == 0) {
                    unlockNS();
                }
                return;
            }
            // The lock is saved before printing, so the order is locked even if printing fails.
            kasa.selectedTable.order.setBoolean("is_NS", true);
            kasa.selectedTable.order.saveIt();
            kasa.selectedTable.order.refresh();
            final HashMap<Integer, List<String[]>> mapa = kasa.selectedTable.makeOrderMap(true, 0, false);
            // Without bell, so each printer gets general.ns_count copies.
            sendPrintersHelpFunc(UgoDesktopView.this.imeKonobara, kasa.selectedTable.model.getString("name"), mapa, false);
            if (UgoConfig.readBoolGlobal("general.order_control")) {
                Base.openTransaction();
                final ControlNs ctrlNS = new ControlNs();
                ctrlNS.setTimestamp("created", new Date());
                ctrlNS.set("user_id", kasa.getUser().getId());
                ctrlNS.setInteger("table_id", kasa.selectedTable.model.getInteger("id"));
                // A positive control row records the locked amount, matching the negative rows
                // written on unlock or sale.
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

    /**
     * Loyalty card (F9): reads a card code in a password field, finds the customer, applies the
     * customer's loyalty discount to every discountable row, ties the order to the customer and
     * shows the customer's loyalty total; answering "Ne" undoes all of it.
     */
    class Loyality extends AbstractAction {

        public Loyality() {
            super("Loyality");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(UgoDesktopView.this.dispi);
            // Saved before the order is reloaded, which clears the grid selection.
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

                    // JOptionPane would focus its buttons; this listener gives the card field
                    // focus once it is shown, so a card reader can type into it.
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
                    // Index 0 is OK in the custom option array; cancel or close leaves the code
                    // null and nothing happens.
                    if (option == 0) // pressing OK button
                    {
                        loyalityCode = new String(pass.getPassword());
                    }
                    if (loyalityCode != null && !"".equals(loyalityCode.trim())) {
                        Customer customer = null;
                        try {
                            // get(0) throws when no customer has this code; the catch shows "not
                            // found" and customer stays null.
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
                                    // Products flagged no_discount keep their price.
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

                            // Sums the customer's loyalty sales, grouped by product and sold price
                            // where sold_at is base_price times (100 - discount) / 100, e.g. 10.00
                            // at 15 percent gives 8.50; groups whose quantity nets to zero are
                            // left out.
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
                            // No rows gives null, shown as 0.00.
                            final Object customerTotalRes = Base.firstCell(sqlTotal, customer.getId());
                            String customerTotal = "0.00";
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
                            // "Ne" is index 1, which equals NO_OPTION; it zeroes the discount on
                            // every row and unlinks the customer. Closing the dialog keeps the
                            // loyalty.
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

    /**
     * Product button: the action command holds the product id. On a selected, unlocked order it
     * adds one unit, sets the first default side dish, logs it and opens the details dialog for
     * products marked for it. A locked order or a missing table gets an error box.
     */
    class ProductAction extends AbstractAction {

        @Override
        public void actionPerformed(final ActionEvent ae) {
            final Integer cmd = Integer.parseInt(ae.getActionCommand());

            if (kasa.selectedTable != null) {
                if (kasa.selectedTable.order.getBoolean("is_NS")) {
                    JOptionPane.showMessageDialog(null, rs.nom.dev.ugo.util.Language.get("Stol je NS!"), rs.nom.dev.ugo.util.Language.get("Error"), JOptionPane.ERROR_MESSAGE);
                } else {
                    // Adds quantity 1 and returns the new or updated item, which the side-dish and
                    // details steps below edit.
                    SaleItem si = kasa.selectedTable.placeOrder(cmd, new BigDecimal(1), true);
                    kasa.notifyObservers(kasa.selectedTable);
                    final Product p = (Product) Product.findById(cmd);
                    List<ProductPrilog> prilozi = ProductPrilog.find("product_id=?", cmd);
                    // Only the first side dish flagged default is applied.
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
                    // Products flagged is_detalji_auto open the details dialog for the new item at
                    // once.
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

    /**
     * Moves the selection up. With nothing selected it jumps to the last row, and on row 0 it
     * stays; e.g. rows 0 to 2 with none selected selects row 2.
     */
    class TableActionUp extends AbstractAction {

        public TableActionUp() {
            super("Gore", null);
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            final int selectedRow = jTableOrders.getSelectedRow();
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

    /**
     * Moves the selection down. With nothing selected it goes to row 0, and on the last row it
     * stays.
     */
    class TableActionDown extends AbstractAction {

        public TableActionDown() {
            super("Dolje", null);
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            final int selectedRow = jTableOrders.getSelectedRow();
            int newSelectedRow = -1;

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

    /**
     * Adds one unit to the selected row and logs it; nothing happens without a selection.
     */
    class TableActionAdd extends AbstractAction {
        public TableActionAdd() {
            super("+", null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            int selectedRow = jTableOrders.getSelectedRow();
            if (jTableOrders.getRowCount() > 0 && selectedRow != -1) {
                kasa.selectedTable.addQty( selectedRow, new BigDecimal(1));
                Log.log(Log.ACTION.KOLICINA, "Kolicina +1", kasa.selectedTable.getSaleItem(selectedRow), kasa.selectedTable);
                jTableOrders.grabFocus();
                jTableOrders.setRowSelectionInterval(selectedRow, selectedRow);
                kasa.notifyObservers(kasa.selectedTable);
                //retain selection
                jTableOrders.setRowSelectionInterval(selectedRow, selectedRow);
            }
        }
    }

    /**
     * Removes one unit. With barman_can_decrease_amount off it returns at once for every user; a
     * locked order gets an error.
     */
    class TableActionSubstract extends AbstractAction {
        public TableActionSubstract() {
            super("-", null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            if (!UgoConfig.readBoolGlobal("security.barman_can_decrease_amount"))
                return;
            if (kasa.selectedTable.order.getBoolean("is_NS")) {
                JOptionPane.showMessageDialog(null, Language.get("Stol je NS!"), Language.get("Error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            int selectedRow = jTableOrders.getSelectedRow();
            if (jTableOrders.getRowCount() > 0 && selectedRow != -1) {
                SaleItem si = kasa.selectedTable.getSaleItem(selectedRow);
                // Unless barmen may delete items sent to the kitchen, or the user is admin or
                // owner, the amount may not drop below what was already sent.
                if (!UgoConfig.readBoolGlobal("security.konobar_brise_naruceno_u_kuhinji") && !kasa.getUser().isAdminOrGazda()) {
                    //ne moze obrisati ispod naruceno
                    if (si.getBigDecimal("amount_sent").compareTo(si.getBigDecimal("amount").add(new BigDecimal(-1))) > 0) {
                        MsgBox.show(Language.get("Brisanje nije moguce ispod NN kolicina."), dispi, JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }

                // Logs only when addQty reports success; the buttons and grid are refreshed either
                // way.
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

    /**
     * Sets the selected row's quantity from the keypad. Without the delete permission the new
     * amount may not go below the sent amount, e.g. 2 sent and 1 typed is refused. Zero or
     * negative input changes nothing.
     */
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

    /**
     * Adds the typed quantity to the selected row; the sent-amount check compares against amount
     * plus input, so with positive input it only refuses rows already below their sent amount.
     */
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

    /**
     * Deletes the selected row. Without the delete permission, and unless a locked order with
     * barman_can_delete_ns is involved or the user is admin or owner, any row with a sent amount
     * above zero is refused.
     */
    class TableActionRemove extends AbstractAction {
        public TableActionRemove() {
            super("Del", null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            int selectedRow = jTableOrders.getSelectedRow();
            if (selectedRow > -1) {
                if (!UgoConfig.readBoolGlobal("security.konobar_brise_naruceno_u_kuhinji") && !(kasa.selectedTable.order.getBoolean("is_ns") && UgoConfig.readBoolGlobal("security.barman_can_delete_ns")) && !kasa.getUser().isAdminOrGazda()) {
                    //ne moze obrisati ispod naruceno
                    SaleItem si = kasa.selectedTable.getSaleItem(selectedRow);
                    if (si.getBigDecimal("amount_sent").compareTo(BigDecimal.ZERO) > 0) {
                        MsgBox.show(Language.get("Brisanje nije moguce ispod NN kolicina."), dispi, JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }

                Log.log(Log.ACTION.DELETE, "Brisanje stavka", kasa.selectedTable.getSaleItem(selectedRow), kasa.selectedTable);
                kasa.selectedTable.removeOrder(selectedRow);
                toggleTableState(kasa.selectedTable);
                kasa.notifyObservers(kasa.selectedTable);
            }
        }
    }

    /**
     * Name search (INSERT or letter keys): opens the product search on all groups for the current
     * table, then selects the last row, normally the item just added.
     */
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

    /**
     * Same as name search but in search mode 1.
     */
    class InvokeSearchCode extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (kasa.selectedTable != null) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                Search ss = new Search(null, null, true, true, 1, Kasa.allProductGroups.values(), kasa, true, false);
                ss.setVisible(true);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                kasa.notifyObservers(kasa.selectedTable);
            }
        }

    }

    /**
     * Searches and edits articles, meaning raw materials; it needs no table.
     */
    class InvokeSearchNameArticles extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            Search ss = new Search(null, null, true, true, 0, null, null, false, false, true);
            ss.setVisible(true);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }

    }

    /**
     * KPD code search, for admins and owners only; others get no response.
     */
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

    /**
     * Shows every KPD code with its check, for admins and owners only.
     */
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
     * Convenience overload: not silent, default printer, no general note.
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
     * Sells the selected table's order and prints the receipt. The order is reloaded and saved, a
     * loyalty order is sold to its customer, and Sale.sell returns the sale id, negative when
     * issued without JIR. Copies depend on payment type. With order control a locked order gets
     * negative control rows. The order is then reset, logged, numbered by a stored procedure and
     * sent to web reports. Returns the positive id.
     */
    public long prodaj(long paymentTypeId, Long customerId, String paragon, String note, boolean silent, Printer printer, String generalNote) {
        kasa.selectedTable.reloadOrder();
        kasa.selectedTable.model.saveIt();
        Base.commitTransaction();

        //loyality order is sold to the customer stored on the order
        if (kasa.selectedTable.order.getBoolean("is_loyality")) {
            // A loyalty order's stored customer replaces whatever customer the caller passed.
            customerId = kasa.selectedTable.order.getLong("customer_id");
        }

        long sellId = Sale.sell(kasa.selectedTable.order, paymentTypeId, customerId, kasa.getUser(), paragon, note, null, generalNote);

        //reset table background
        jTableOrders.setBackground(new Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));

        //negative id means the receipt was issued without JIR
        if (sellId < 0) {
            // The no-JIR message appears only when the offline property is exactly "no" in any
            // case, the payment type is not type 4 and the call is not silent; with the property
            // unset no message is shown.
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
            // E.g. -57 becomes 57, so printing and resetting run for no-JIR receipts too.
            sellId = -sellId;
        }
        // A zero id skips printing and resetting but still logs and runs the stored procedure.
        if (sellId > 0) {
            int numCopies = 1;
            // Type 1 uses the card receipt count and type 2 the cash count; any other type prints
            // one copy.
            if (PaymentType.findById(paymentTypeId).getInteger("type") == 1) {//card
                numCopies = UgoConfig.readIntGlobal("general.card_receipt_count");
            } else if (PaymentType.findById(paymentTypeId).getInteger("type") == 2) {//cash
                numCopies = UgoConfig.readIntGlobal("general.cash_receipt_count");
            }
            String check = AsciiDocMaker.getCheckString(sellId, false);
            for (int ii = 0; ii < numCopies; ii++) {
                if (printer == null) {
                    UgoPrintClient.sendToPrint(check);
                } else {
                    //print to specific printer
                    UgoPrintClient.print(check, printer.getString("ip"), printer.getInteger("port"));
                }
            }

            // With order control, selling a locked order writes negative control rows so the
            // lock's positive row is balanced, using the sale's price.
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
            // Order flags go back to their defaults after the sale: no lock, no loyalty, no
            // customer and course 2.
            kasa.selectedTable.reloadOrder();
            kasa.selectedTable.order.setBoolean("is_NS", false);
            kasa.selectedTable.order.setBoolean("is_loyality", false);
            kasa.selectedTable.order.setLong("customer_id", 0);
            kasa.selectedTable.order.setInteger("slijed", 2);
            kasa.selectedTable.order.saveIt();
            kasa.selectedTable.order.refresh();
            // Delivery is switched off after the sale.
            kasa.selectedTable.setDelivery(false, null);

            //set tablestate
            toggleTableState(kasa.selectedTable);
            jTableOrders.setBackground(new Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));

            kasa.notifyObservers(kasa.selectedTable);
        }
        Log.prodaja(kasa.selectedTable.toString(), sellId);

        Base.openTransaction();
        refresh();
        // E.g. sale 57 runs "call UpdateBrojStavka(57)" inside its own transaction.
        String updateBrojaStavkaSql = String.format("call UpdateBrojStavka(%d)", sellId);
        Base.exec(updateBrojaStavkaSql);
        refresh();
        Base.commitTransaction();

        //update web
        WebReportsTimerTask.sendNow(1);

        //sync open tables to web
        try {
            // Any failure of the open-tables sync, even an Error, is swallowed so it cannot affect
            // a completed sale.
            WebOpenTablesSync.scheduleSync();
        } catch (Throwable thr) {
        }

        return sellId;
    }

    /**
     * Convenience overload: not silent, default printer.
     */
    private long prodajERacun(long paymentTypeId, Long customerId, String paragon, String note) {
        return prodajERacun(paymentTypeId, customerId, paragon, note, false);
    }

    public long prodajERacun(long paymentTypeId, Long customerId, String paragon, String note, boolean silent) {
        return prodajERacun(paymentTypeId, customerId, paragon, note, silent, null);
    }
    /**
     * Same flow as prodaj but through Sale.sellERacun, where a negative id means the sale was
     * stored but the e-invoice was not sent; the message ignores offline mode, there is no general
     * note, and no web report or open-tables sync follows.
     */
    public long prodajERacun(long paymentTypeId,Long customerId,String paragon, String note,boolean silent, Printer printer){


        kasa.selectedTable.reloadOrder();
        kasa.selectedTable.model.saveIt();
        Base.commitTransaction();
        if(kasa.selectedTable.order.getBoolean("is_loyality")){
            customerId = kasa.selectedTable.order.getLong("customer_id");
        }

        long sellId = Sale.sellERacun(kasa.selectedTable.order, paymentTypeId, customerId, kasa.getUser(), paragon, note,null);
        jTableOrders.setBackground(new Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));

        // a negative id means the sale was stored but the e-invoice was not sent
        if(sellId < 0){

            if(!silent) {
                MsgBox.show("<html><center>E-RAČUN nije uspješno poslan.<br/>Provjerite status u E-RAČUNI Dashboard-u.</center></html>", dispi);
            }

            sellId = -sellId;
        }
        if (sellId > 0) {
            int numCopies = 1;


            if(PaymentType.findById(paymentTypeId).getInteger("type") == 1){
                numCopies = UgoConfig.readIntGlobal("general.card_receipt_count");
            }else if(PaymentType.findById(paymentTypeId).getInteger("type") == 2){
                numCopies = UgoConfig.readIntGlobal("general.cash_receipt_count");
            }



            String check = AsciiDocMaker.getCheckString(sellId,false);

            for (int ii = 0; ii < numCopies; ii++) {
                if(printer == null) {
                    UgoPrintClient.sendToPrint(check);
                }else{
                    UgoPrintClient.print(check,printer.getString("ip"),printer.getInteger("port"));
                }
            }

            if(kasa.selectedTable.order.getBoolean("is_NS") && UgoConfig.readBoolGlobal("general.order_control")){
                Sale sale = Sale.findById(sellId);

                //Generirane ulaz jednog reda u bazi za neplaćena
                Base.openTransaction();
                ControlNs ctrlNS = new ControlNs();
                ctrlNS.setTimestamp("created", new Date());
                ctrlNS.set("user_id",kasa.getUser().getId());
                ctrlNS.setInteger("table_id",kasa.selectedTable.model.getInteger("id"));
                ctrlNS.set("price",sale.getBigDecimal("price").negate());
                ctrlNS.saveIt();
                Base.commitTransaction();

                //Generirane ulaz više reda u bazi za neplaćena
                Base.openTransaction();


                for (SaleItem si : kasa.selectedTable.order.orders) {
                    ControlNsDetails cnsd = new ControlNsDetails();

                    cnsd.setTimestamp("created", new Date());
                    cnsd.set("user_id",kasa.getUser().getId());
                    cnsd.setInteger("table_id",kasa.selectedTable.model.getInteger("id"));
                    cnsd.setBigDecimal("amount",si.getBigDecimal("amount").negate());
                    cnsd.setBigDecimal("base_price",si.getBigDecimal("base_price"));
                    cnsd.setBigDecimal("price",si.getBigDecimal("price").negate());
                    cnsd.setBigDecimal("discount_percent",si.getBigDecimal("discount_percent"));
                    cnsd.setInteger("product_id",si.getInteger("product_id"));

                    cnsd.saveIt();
                }
                Base.commitTransaction();
            }

            kasa.selectedTable.reloadOrder();
            kasa.selectedTable.order.setBoolean("is_NS",false);
            kasa.selectedTable.order.setBoolean("is_loyality",false);
            kasa.selectedTable.order.setLong("customer_id", 0);
            kasa.selectedTable.order.setInteger("slijed", 2);
            kasa.selectedTable.order.saveIt();
            kasa.selectedTable.order.refresh();

            kasa.selectedTable.setDelivery(false,null);
            toggleTableState(kasa.selectedTable);

            jTableOrders.setBackground(new Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));

            kasa.notifyObservers(kasa.selectedTable);

        }
        Log.prodaja(kasa.selectedTable.toString(),sellId);

        Base.openTransaction();
        refresh();
        String updateBrojaStavkaSql = String.format("call UpdateBrojStavka(%d)",sellId);
        Base.exec(updateBrojaStavkaSql);
        refresh();
        Base.commitTransaction();
        return sellId;
    }

    /**
     * R1 receipt to a customer (F5): year and table checks, login, customer type, customer search,
     * a confirmation for F2 invoices, an optional general note, then the checkout dialog and
     * prodaj with the chosen customer.
     */
    class TableActionR1 extends AbstractAction {

        public TableActionR1() {
            super(Language.get("R1"), null);

        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            // Stops here when billing is blocked for the new year; noBilling has already shown its
            // dialog.
            Boolean broj = noBilling();

            if(broj){
                return;
            }else{
                if (kasa.selectedTable == null) {
                    return;
                }
            }

            if(kasa.selectedTable.order.orders.isEmpty()) {
                return;
            }


            if (!UgoConfig.readBoolGlobal("table_auto_show")) {
                if (!login()) {
                    return;
                }
            }

            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

            // ------- 1) Select Customer Type
            String tipKupca = CustomerTypeSelectDialog.showDialog(null);

            // Cancelling the customer type dialog ends the action with dispi restored.
            if (tipKupca == null) {
                // Ako je korisnik odustao
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                return;
            }

            // 1 FirmSupplierSearch dialog --------------------------
            FirmSupplierSearch fs = new FirmSupplierSearch(null, enabled, imeKonobara, true,false,0,tipKupca);
            fs.setVisible(enabled);

            if (fs.selectedCustomer != null) {
                String customerName = fs.selectedCustomer.getString("name");
                String customerOib = fs.selectedCustomer.getString("oib");
                // F2 is recognised by this exact string returned by the type dialog.
                boolean isF2 = "F2 Kupac".equals(tipKupca);

                // Show F2 confirmation dialog if F2 Kupac is selected
                if (isF2) {
                    // Create custom confirmation dialog
                    final JDialog f2Dialog = new JDialog((Frame)null, "Potvrda F2 računa", true);
                    f2Dialog.setLayout(new BorderLayout());
                    f2Dialog.getContentPane().setBackground(new Color(245, 244, 231));

                    // Title label
                    JLabel lblNaslov = new JLabel("Da li stvarno firmi:", SwingConstants.CENTER);
                    lblNaslov.setFont(new Font("Arial", Font.BOLD, 28));
                    lblNaslov.setForeground(new Color(0, 102, 204));
                    lblNaslov.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));

                    // Customer name and OIB label
                    JLabel lblKupac = new JLabel("<html><center><b>" + customerName + "</b><br/>OIB: " +
                        (customerOib != null ? customerOib : "N/A") + "</center></html>", SwingConstants.CENTER);
                    lblKupac.setFont(new Font("Arial", Font.PLAIN, 24));
                    lblKupac.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

                    // Question label
                    JLabel lblPitanje = new JLabel("želite poslati F2 račun?", SwingConstants.CENTER);
                    lblPitanje.setFont(new Font("Arial", Font.BOLD, 24));
                    lblPitanje.setBorder(BorderFactory.createEmptyBorder(10, 20, 20, 20));

                    // Center labels
                    lblNaslov.setAlignmentX(Component.CENTER_ALIGNMENT);
                    lblKupac.setAlignmentX(Component.CENTER_ALIGNMENT);
                    lblPitanje.setAlignmentX(Component.CENTER_ALIGNMENT);

                    // Panel for text
                    JPanel textPanel = new JPanel();
                    textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
                    textPanel.setBackground(new Color(245, 244, 231));
                    textPanel.add(lblNaslov);
                    textPanel.add(lblKupac);
                    textPanel.add(lblPitanje);

                    // One-element array so the button lambdas can set the outcome.
                    final boolean[] confirmed = {false};

                    // DA button (Green)
                    JButton btnDa = new JButton("DA");
                    btnDa.setFont(new Font("Arial", Font.BOLD, 24));
                    btnDa.setBackground(new Color(92, 151, 70));
                    btnDa.setForeground(Color.WHITE);
                    btnDa.setPreferredSize(new Dimension(150, 60));
                    btnDa.addActionListener(ev -> {
                        confirmed[0] = true;
                        f2Dialog.dispose();
                    });

                    // NE button (Red)
                    JButton btnNe = new JButton("NE");
                    btnNe.setFont(new Font("Arial", Font.BOLD, 24));
                    btnNe.setBackground(new Color(204, 0, 0));
                    btnNe.setForeground(Color.WHITE);
                    btnNe.setPreferredSize(new Dimension(150, 60));
                    btnNe.addActionListener(ev -> {
                        confirmed[0] = false;
                        f2Dialog.dispose();
                    });

                    // Panel for buttons
                    JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 30, 20));
                    btnPanel.setBackground(new Color(245, 244, 231));
                    btnPanel.add(btnDa);
                    btnPanel.add(btnNe);

                    f2Dialog.add(textPanel, BorderLayout.CENTER);
                    f2Dialog.add(btnPanel, BorderLayout.SOUTH);
                    f2Dialog.setSize(500, 350);
                    f2Dialog.setLocationRelativeTo(null);
                    f2Dialog.setVisible(true);

                    // "NE" or closing the window leaves it false and cancels the sale.
                    if (!confirmed[0]) {
                        // User chose NE
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                        return; // Exit without processing
                    }
                }

                // ----- /kraj za dijalog kupci -----

                String generalNote = null;

                // optional general note, not offered for F2 invoices
                if (!isF2) {
                    boolean wantsNote = GeneralNoteConfirmDialog.showDialog(null);
                    if (wantsNote) {
                        generalNote = GeneralNoteInputDialog.showDialog(null);
                    }
                }

                // 2) prikaz kolonaRacuna
                kasa.selectedTable.order.refreshItems();
                final Checkout c = new Checkout(null, true, 7, fs.selectedCustomer, false, kasa.selectedTable.order, isF2);
                c.setVisible(true);

                if (c.paymentType != null) {
                    // ovdje sad imaš načina plaćanja

                    // ako je prije NN štampaj sad
                    if (UgoConfig.readBoolGlobal("general.nn_prije_gotovina")) {
                        HashMap<Integer, List<String[]>> mapa = kasa.selectedTable.makeOrderMap(false, null, false);
                        if (mapa != null) {// ako imaš sta pisati na stampač
                            sendPrintersHelpFunc(imeKonobara, kasa.selectedTable.model.getString("name"), mapa, true,
                                    true);
                        }
                    }

                    // 3) glavna funkcija
                    prodaj(c.paymentType.getLongId(), fs.selectedCustomer.getLongId(), c.getParagon(), c.getNote(),generalNote);

                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

                    if (UgoConfig.readBoolGlobal("kasa.vise_stolova") &&
                            UgoConfig.readBoolGlobal("table_auto_show")) {
                        showLoginBeforeTableSelect = true;
                        btnSelTable.doClick();
                    }
                } else {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                }

            } else {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }

        }

    }

    /**
     * Sells the table with the tip in Sale.napojnica set by the tip button. If the two receipts
     * use different payment types, the tip's payment type is picked first and kept in a static
     * field. Then the usual year, table and login checks, the checkout dialog and a sale without
     * customer follow.
     */
    class TableActionNapojnica extends AbstractAction {

        public TableActionNapojnica() {
            super(Language.get("Napojnica"), null);

        }

        @Override
        public void actionPerformed(ActionEvent ae) {


            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

                                            //Izbor koji način plaćanja za račun1 i račun2
            NapojnicNacinPlacanjaOdabir napojnicNacinPlacanjaOdabir = new NapojnicNacinPlacanjaOdabir(null,true);
            napojnicNacinPlacanjaOdabir.setVisible(true);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);


            // When the two receipts use different payment types, the tip's type is kept in the
            // static Sale.nacinaPlacanjaNapojnice. It is cleared after a completed sale at the end
            // of this action, and by the tip button once this action returns.
            if(!napojnicNacinPlacanjaOdabir.istiRazlicitNacinPlacanja){
            //Ako je za prvi račun i drugi račun različit način plaćanja
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                Checkout odabirNacinaPlacanjaZaNapojnicu = new Checkout(null,true,7,null,true);
                odabirNacinaPlacanjaZaNapojnicu.setVisible(true);
                // No payment type for the tip cancels both tip and sale.
                if (odabirNacinaPlacanjaZaNapojnicu.paymentType == null) {
                    // Return or close: no tip and no sale.
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                    return;
                }
                Sale.nacinaPlacanjaNapojnice = odabirNacinaPlacanjaZaNapojnicu.paymentType.getLongId();

                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

            }

            // The billing checks come after the payment-type dialogs, so a blocked year still
            // shows those dialogs first.
            Boolean broj = noBilling();

            if(broj){
                return;
            }else{
                if (kasa.selectedTable == null) {
                    return;
                }
            }

            if(kasa.selectedTable.order.orders.isEmpty()) {
                return;
            }


            if (!UgoConfig.readBoolGlobal("table_auto_show")) {
                if (!login()) {
                    return;
                }
            }

            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

             if(1==1){
                 // An empty Customer is handed to the checkout dialog; the sale below passes no
                 // customer id.
                 Customer customer = new Customer();
                final Checkout c = new Checkout(null, true, 7, customer, false);
                c.setVisible(true);

                if (c.paymentType != null) {
                    // ovdje sad imaš načina plaćanja

                    // ako je prije NN štampaj sad
                    if (UgoConfig.readBoolGlobal("general.nn_prije_gotovina")) {
                        HashMap<Integer, List<String[]>> mapa = kasa.selectedTable.makeOrderMap(false, null, false);
                        if (mapa != null) {// ako imaš sta pisati na stampač
                            sendPrintersHelpFunc(imeKonobara, kasa.selectedTable.model.getString("name"), mapa, true,
                                    true);
                        }
                    }

                    // 3) glavna funkcija
                    prodaj(c.paymentType.getLongId(), null, c.getParagon(), c.getNote());

                    // The tip's payment type is cleared only after a completed sale; the tip
                    // button clears it for cancelled sales.
                    Sale.nacinaPlacanjaNapojnice = null;

                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

                    if (UgoConfig.readBoolGlobal("kasa.vise_stolova") &&
                            UgoConfig.readBoolGlobal("table_auto_show")) {
                        showLoginBeforeTableSelect = true;
                        btnSelTable.doClick();
                    }
                } else {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                }
            } else {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }

        }

    }


    /**
     * Issue slip (IZD): choose a person, tag every order item with that person, log it, print the
     * slip num_copies times and reset the order flags the way prodaj does after a sale.
     */
    class IzdatnicaAction extends AbstractAction {

        public IzdatnicaAction() {
            super("IZD", null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

            PersonsTable pt = new PersonsTable(null,true, true);
            pt.setVisible(true);

            if (pt.selectedPerson != null) {

                // The slip needs the customer the person belongs to; with none, the action ends
                // with dispi restored.
                Customer customer = Customer.findById(pt.selectedPerson.getInteger("customer_id"));

                if(customer != null) {
                    // Each item records the person's id before logging and printing.
                    for(int j=0; j< kasa.selectedTable.getRowCount(); j++) {
                       SaleItem si = kasa.selectedTable.getSaleItem(j);
                       si.setInteger("osoba_id",pt.selectedPerson.getId());
                       si.saveIt();
                    }

                    IzdatnicaLog.logIzdavanje(kasa.getUser(),kasa.selectedTable.order.orders,customer.getInteger("id"),customer.getString("name"),pt.selectedPerson.getInteger("id"),pt.selectedPerson.getString("name"));



                    String izdatnicaText = AsciiDocMaker.makeIzdatnicaString(kasa.selectedTable.order.orders,pt.selectedPerson.getString("name"),customer.getString("name"));

                    for(int i = 0; i < UgoConfig.readIntGlobal("izdatnica.num_copies"); i++) {
                        UgoPrintClient.sendToPrint(izdatnicaText);

                    }

                    kasa.selectedTable.reloadOrder();
                    kasa.selectedTable.order.setBoolean("is_NS",false);// is_NS
                    kasa.selectedTable.order.setBoolean("is_loyality",false);// is_loyality
                    kasa.selectedTable.order.setLong("customer_id", 0);
                    kasa.selectedTable.order.setInteger("slijed", 2);
                    kasa.selectedTable.order.saveIt();
                    kasa.selectedTable.order.refresh();

                    kasa.selectedTable.setDelivery(false,null);
                    toggleTableState(kasa.selectedTable);

                    jTableOrders.setBackground(new Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));

                     kasa.notifyObservers(kasa.selectedTable);

                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

                    if (UgoConfig.readBoolGlobal("kasa.vise_stolova") &&
                            UgoConfig.readBoolGlobal("table_auto_show")) {
                        showLoginBeforeTableSelect = true;
                        btnSelTable.doClick();
                    }
                } else {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                }

            }else{
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }

        }
    }

    /**
     * Delivery: a null deliverer id means cancel and -1 takes the delivery off the table. Any
     * other id marks the delivery with a plum grid and opens checkout labelled with the
     * deliverer's name; cancelling checkout takes the delivery off again.
     */
    class TableActionDelivery extends AbstractAction {

        public TableActionDelivery() {
            super("DOST", null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            if (kasa.selectedTable != null) {
                if (kasa.selectedTable.order.orders.isEmpty()) {
                    return;
                }
                KeyboardFocusManager.getCurrentKeyboardFocusManager();
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                DelivererSelect ds = new DelivererSelect(null, true, kasa.selectedTable.isDelivery());
                if (ds.getDelivererID() == null) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                    return;
                } else {
                    Deliverer deliverer = Deliverer.findById(ds.getDelivererID());
                    // E.g. id -1 gives false and removes the delivery, while 5 gives true.
                    boolean delivery = -1 != ds.getDelivererID();
                    kasa.selectedTable.setDelivery(delivery, ds.getDelivererID());
                    if (delivery) {
                        jTableOrders.setBackground(new Color(221, 160, 221)); //plum
                    } else {
                        jTableOrders.setBackground(new Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));
                    }
                    ((UTable) jTableOrders.getModel()).fireTableDataChanged();
                    kasa.notifyObservers(kasa.selectedTable);
                    // "Otkazi dostava" only takes the delivery off the table; nothing is sold.
                    if (!delivery) {
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                        return;
                    }
                    Checkout c = new Checkout(null, true, 7, null, Language.get("Dostava") + ": " + deliverer.getString("name"), true, false);
                    c.setDelivery(true);
                    c.setVisible(true);
                    if (c.paymentType != null) {
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                        if (UgoConfig.readBoolGlobal("general.nn_prije_gotovina")) {
                            HashMap<Integer, List<String[]>> mapa = kasa.selectedTable.makeOrderMap(false, null, false);
                            if (mapa != null) {
                                sendPrintersHelpFunc(imeKonobara, kasa.selectedTable.model.getString("name"), mapa, true, true);
                            }
                        }

                        Long customerID = null;
                        // The customer is optional in the delivery checkout; without one the sale
                        // has none, unless the order is a loyalty order.
                        if (c.customer != null) {
                            customerID = c.customer.getLongId();
                        }

                        prodaj(c.paymentType.getLongId(), customerID, c.getParagon(), c.getNote());
                        if (UgoConfig.readBoolGlobal("kasa.vise_stolova") && UgoConfig.readBoolGlobal("table_auto_show")) {
                            showLoginBeforeTableSelect = true;
                            btnSelTable.doClick();
                        }
                    } else {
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

    /**
     * Card checkout (END): year check, a non-empty order, a login unless auto-show handles it,
     * then the checkout dialog and prodaj with the chosen payment type.
     */
    class TableActionCheckout extends AbstractAction {

        public TableActionCheckout() {
            super(Language.get("Račun - kartice"), null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            Boolean broj = noBilling();
            if (broj) {
                return;
            }
            if (kasa.selectedTable != null) {
                if (kasa.selectedTable.order.orders.isEmpty()) {
                    return;
                }
                if (!UgoConfig.readBoolGlobal("table_auto_show")) {
                    if (!login()) {
                        return;
                    }
                }
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                DialogResult dialogResult = showCheckoutDialog();
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                if (dialogResult.paymentTypeID != null) {
                    prodaj(dialogResult.paymentTypeID, dialogResult.customerID, dialogResult.paragon, dialogResult.note);
                    if (UgoConfig.readBoolGlobal("kasa.vise_stolova") && UgoConfig.readBoolGlobal("table_auto_show")) {
                        showLoginBeforeTableSelect = true;
                        btnSelTable.doClick();
                    }
                }

            }
        }

        /**
         * Shows checkout in mode 3 for the current order, prints the kitchen order first when
         * configured, and returns the choice; customerID is left null in this path.
         */
        private DialogResult showCheckoutDialog() {
            DialogResult res = new DialogResult();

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
         * Holds the checkout choice; a null paymentTypeID means checkout was cancelled.
         */
        private class DialogResult {

            Long paymentTypeID;
            Long customerID;
            String paragon;
            String note;
        }
    }

    /**
     * Cash sale (F8): temporary users and blocked years return at once. The cash button is
     * disabled while the sale runs and re-enabled afterwards or when the login fails. Afterwards
     * the picker opens with a login, or the view returns to the default table.
     */
    class TableActionCash extends AbstractAction {

        public TableActionCash() {
            super(Language.get("GOTOVINA"), null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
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
                
                jBtnTableCash.setEnabled(false);

                if (!UgoConfig.readBoolGlobal("table_auto_show")) {
                    if (!login()) {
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

                // Cash payment with no customer, paragon or note.
                prodaj(PaymentType.ID_CASH, null, null, null);
                
                jBtnTableCash.setEnabled(true);

                if (UgoConfig.readBoolGlobal("kasa.vise_stolova") && UgoConfig.readBoolGlobal("table_auto_show")) {
                    showLoginBeforeTableSelect = true;
                    btnSelTable.doClick();
                } else {
                    setCurTable(UgoConfig.readInt("kasa.default_sto"));
                }
            }
        }
    }

   

    /**
     * Daily report. It starts a backup, may show the yellow window, offers late fiscalization,
     * checks the certificate and, on the main register, reports the OIB, version, hours of
     * unfiscalized sales and Java version to the partner service. Failures there are ignored, and
     * the report form is then shown unless it asks not to be.
     */
    class ReportAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

            Backup.goEventAsync("dnevni_izvjestaj");

            if (UgoConfig.yellow) {
                UgoConfig.showYellowWindow();
            }

            Base.commitTransaction();
            List<Sale> nonFiscalizedSales = Sale.getNonFiscalized();
            if (nonFiscalizedSales.size() > 0) {
                int reply = JOptionPane.showConfirmDialog(null, Language.get("Imate nefiskalizirane račune. Želite ih fiskalizirati sada?"), Language.get("Nefiskalizirani racuni"), JOptionPane.YES_NO_OPTION);
                if (reply == JOptionPane.YES_OPTION) {
                    NaknadnaFiskalizacijaService t = new NaknadnaFiskalizacijaService(null, true);
                    t.run();
                }
            }

            try {
                CertificateChecker cc = new CertificateChecker();
                cc.checkCertificate();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                if (UgoConfig.readBool("kasa.glavna")) {
                    Base.commitTransaction();

                    // hours since the oldest non-fiscalized sale
                    long satiNefiskalizirani = 0;

                    try {
                        nonFiscalizedSales = Sale.getNonFiscalized();
                        if (nonFiscalizedSales.size() > 0) {
                            satiNefiskalizirani = System.currentTimeMillis() - nonFiscalizedSales.get(0).getDate("date").getTime();
                            // Integer division: 5,400,000 ms gives 1 hour.
                            satiNefiskalizirani = satiNefiskalizirani / (1000 * 60 * 60);
                        }
                    } catch (Exception ex) {
                    }

                    // In debug mode only the OIB and the fixed pid are sent.
                    String urlParams = "mb=" + UgoConfig.readGlobal("general.oib") + "&pid=" + 1
                            + (UgoConfig.readBool("debug_mode") ? "" : ("&version=" + UgoConfig.ver))
                            + (UgoConfig.readBool("debug_mode") ? "" : ("&sati_nefiskalizirani=" + satiNefiskalizirani))
                            + (UgoConfig.readBool("debug_mode") ? "" : ("&java_version=" + System.getProperty("java.version")));
                    // The response is not used; any exception is swallowed by the outer catch.
                    Utils.getIntURLContent(UgoConfig.upURL + "/index.php/partner/checkMB?" + urlParams);

                }

            } catch (Exception ex) {
            }

            ReportsForm rf = new ReportsForm(null, true, 0, kasa.getUser());
            if (!rf.dontShow) {
                rf.setVisible(true);
            }
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    /**
     * Report form type 1, sales by norm.
     */
    class ReportAction1 extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            
            if (UgoConfig.yellow) {
                UgoConfig.showYellowWindow();
            }
            
            ReportsForm rf = new ReportsForm(null, true, 1, kasa.getUser());
            if (!rf.dontShow) {
                rf.setVisible(true);
            }
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    /**
     * Report form type 2, turnover recapitulation.
     */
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

    /**
     * Report form type 3, raw material use per product.
     */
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

    /**
     * Report form type 4, the monthly consumption-tax report, listed only in the Croatian region.
     */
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

    /**
     * Report form type 5, sales by payment method.
     */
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

    /**
     * Product report mode 0, list of norms.
     */
    class ReportActionAllArticles extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            
            if (UgoConfig.yellow) {
                UgoConfig.showYellowWindow();
            }
            
            ReportAllProducts rp = new ReportAllProducts(null, true, 0, false);
            rp.setVisible(true);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }
    
    /**
     * Product report mode 1, stock.
     */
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
    
    /**
     * Product report mode 2, norms with prices.
     */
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

    /**
     * Customer sales report; the action's enabled state is used as the visibility flag.
     */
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

    /**
     * Opens an empty product form titled for a new norm.
     */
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

    /**
     * New customer: starts a backup, then opens the customer form for the chosen customer type;
     * cancelling the type dialog opens nothing.
     */
    class AddFirmAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

            Backup.goEventAsync("novi_kupac");
            String tipKupca = CustomerTypeSelectDialog.showDialog(null);
            if (tipKupca != null) {
                FirmSupplierForm ff = new FirmSupplierForm(null, true, imeKonobara, 0, tipKupca);
                ff.setTitle(Language.get("Dodavanje novog kupca"));
                ff.setVisible(true);
            }
            
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }
    
    /**
     * Opens the persons table, the same one the issue-slip action picks from.
     */
    class SearchPersonsAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            PersonsTable pt = new PersonsTable(null, true);
            pt.setVisible(true);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    /**
     * Opens customer search in browse mode, without a sale.
     */
    class SearchFirmAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            FirmSupplierSearch fs = new FirmSupplierSearch(null, true, imeKonobara, false, false, 0);
            fs.setVisible(true);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }



    /**
     * Product search without a table action; returns at once when no table is selected and then
     * selects the last row.
     */
    class SearchProduct extends AbstractAction {
        public void actionPerformed(ActionEvent e){
                if (kasa.selectedTable == null) return;
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                Search ss = new Search(null, null, this.enabled, true, 0, Kasa.allProductGroups.values(), kasa, false, false);
                ss.setVisible(this.enabled);
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                if (jTableOrders.getRowCount() > 0) jTableOrders.setRowSelectionInterval((int) jTableOrders.getRowCount() - 1, (int) jTableOrders.getRowCount() - 1);
                
        }
    }
    /**
     * Promotional prices on or off; needs a selected table to open.
     */
    class PriceEditor extends AbstractAction {
        public void actionPerformed(ActionEvent e){
                if (kasa.selectedTable == null) return;
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                PriceEditorForm pe = new PriceEditorForm(null, true);
                pe.setVisible(this.enabled);
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }
    /**
     * Delivery prices editor; any exception while opening it is swallowed.
     */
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

    /**
     * Log-off, or exit when built with true. It stores the selected tab in UgoConfig.lockTab,
     * frees every table this computer holds open, disposes the frame, removes dispi, and then
     * exits the process or opens a new login window.
     */
    class ActionLogOff extends AbstractAction{
        private boolean exit = false;
        public ActionLogOff () {
            
        }
        public ActionLogOff (boolean exit) {
            this.exit= exit;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int sel = tabsProductCategories.getSelectedIndex();
            if (sel >= 0 && UgoConfig.readBoolGlobal("security.lock_product_groups")) 
                UgoConfig.lockTab = sel;
            else UgoConfig.lockTab = sel;
            
            // Pustaj sve stolove otvorene na ovom racunaru
            Base.exec("UPDATE tables SET opened=0 WHERE opened=" + UgoConfig.readInt("comp.broj"));
            Base.commitTransaction();
            
            getFrame().dispose();
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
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
    /**
     * Writes the time as HH:mm:ss into the clock label; runs each second from the constructor's
     * timer.
     */
    class updateClockAction extends AbstractAction{
        @Override
        public void actionPerformed(ActionEvent e) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            dateLabel.setText(sdf.format(new Date(System.currentTimeMillis())));
        }
    }
    /**
     * Discount (F7), allowed with general.discount and either the operator flag or an admin or
     * owner. The keypad returns a value and a mode: 1 percent on all rows, 2 percent on the
     * selected row, 3 target row total, 4 target unit price, 5 target table total. Rows flagged
     * no_discount are skipped in modes 1 to 4.
     */
    class Discount extends AbstractAction {
        public Discount () { super(Language.get("Popust"));
        }
        public void actionPerformed(ActionEvent e){
                int selectedRow = jTableOrders.getSelectedRow();
                if (kasa.selectedTable != null){
                    if (kasa.selectedTable.order.orders.isEmpty()) return;
                    boolean adminGzadaIliOperater = false;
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
                        // Target total to percent: base 10.00, amount 2, total 16.00 gives a unit
                        // price of 8.0000, then 8 / 10 = 0.8000, times 100 is 80, so the discount
                        // is 20.
                        if (ss.getRezCheckPopust() == 3){           // Treca varijanta, dobije se nova UKUPNA cena i racuna se popust
                            SaleItem si = kasa.selectedTable.getSaleItem(selectedRow);
                            BigDecimal sto = new BigDecimal(100);
                            BigDecimal krajnaCena = ss.getInputBD();
                            BigDecimal pojedinaCena = krajnaCena.divide(si.getBigDecimal("amount"), 4, RoundingMode.HALF_UP);
                            BigDecimal osnovnaCena = si.getBigDecimal("base_price");
                            BigDecimal popust = sto.subtract(pojedinaCena.divide(osnovnaCena, 4, RoundingMode.HALF_UP).multiply(sto));
                            if(Product.findById(si.getInteger("product_id")).getInteger("no_discount") != 1) // Popust nije dozvoljen za proizvode sa no_discount
                                kasa.selectedTable.setValueAt(popust, selectedRow, discountColumnIndex);
                        }
                        // Target unit price to percent: base 12.50 and new price 10.00 give
                        // 0.8000, so 20 percent.
                        if (ss.getRezCheckPopust() == 4){           // Cetvrta varijanta, dobije se nova POJEDINACNA cena i racuna se popust
                            SaleItem si = kasa.selectedTable.getSaleItem(selectedRow);
                            BigDecimal sto = new BigDecimal(100);
                            BigDecimal pojedinaCena = ss.getInputBD();
                            BigDecimal osnovnaCena = si.getBigDecimal("base_price");
                            BigDecimal popust = sto.subtract(pojedinaCena.divide(osnovnaCena, 4, RoundingMode.HALF_UP).multiply(sto));
                            if(Product.findById(si.getInteger("product_id")).getInteger("no_discount") != 1) // Popust nije dozvoljen za proizvode sa no_discount
                                kasa.selectedTable.setValueAt(popust, selectedRow, discountColumnIndex);
                        }
                        // Target table total: all discounts are cleared, then (total - target) /
                        // total becomes the percent on every row, e.g. 100.00 to 90.00 gives 10
                        // percent.
                        if (ss.getRezCheckPopust() == 5){           // Peta varijanta, dobije se nova ukupna cena stola i popust se raspodeljuje na sve stavke
                            // Prvo ponisti popust na svim stavkama
                            for (int j = 0; j < kasa.selectedTable.getRowCount(); j++)
                                kasa.selectedTable.setValueAt(BigDecimal.ZERO, j, discountColumnIndex);
                            kasa.selectedTable.reloadOrder();
                            BigDecimal price = kasa.selectedTable.getPrice();
                            BigDecimal discountedPrice = ss.getInputBD();
                                BigDecimal popust = ((price.subtract(discountedPrice).divide(price, 4, RoundingMode.HALF_UP)).multiply(new BigDecimal(100)));
                                // Stavi nove popuste
                                for (int j = 0; j < kasa.selectedTable.getRowCount(); j++)
                                    kasa.selectedTable.setValueAt(popust, j,  discountColumnIndex);
                                kasa.selectedTable.reloadOrder();
                                // Ponekad nije sav popust alociran
                                price = kasa.selectedTable.getPrice();
                                // Rounding may leave a small gap, e.g. rows summing to 90.01 leave
                                // -0.01, which is moved into row 0 by recomputing that row's
                                // percent from its price plus the gap.
                                BigDecimal diff = discountedPrice.subtract(price);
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
                        kasa.selectedTable.reloadOrder();
                        ((UTable) jTableOrders.getModel()).fireTableDataChanged();
                        if (selectedRow >= 0) jTableOrders.setRowSelectionInterval(selectedRow, selectedRow);
                    }
                    kasa.notifyObservers(kasa.selectedTable);
                }
            }
        }
    }

    /**
     * Receipts overview for admins, owners, or anyone when barmen may see receipts; it offers late
     * fiscalization of unfiscalized sales first.
     */
    class BillingSummaryAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            if(!kasa.getUser().isAdminOrGazda() && !UgoConfig.readBoolGlobal("security.barman_can_see_receipts"))
                return;

            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            List<Sale> nonFiscalizedSales = Sale.getNonFiscalized();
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

    /**
     * Opens the e-invoice overview under the same permission as the receipts overview.
     */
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
    /**
     * Tips overview under the receipts permission; each access or refusal is logged, unfiscalized
     * tips can be fiscalized for the current user first, and the form opens for the static user.
     */
    class TipsSummaryAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e){
            if(!kasa.getUser().isAdminOrGazda() && !UgoConfig.readBoolGlobal("security.barman_can_see_receipts")) {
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
                    new NaknadnaFiskalizacijaNapojniceService(null, true).run(kasa.getUser().getInteger("id"));
                }
            }
            // Otvara se pregled napojnica za prijavljenog korisnika
            TipsSumForm bf = new TipsSumForm(null, true, kasa, false, user);
            bf.setVisible(this.enabled);
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }
    /**
     * Opens the business premises data form.
     */
    class OfficeSettingsAction extends AbstractAction {
        public void actionPerformed (ActionEvent e) {
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            OfficeSettingsForm bf = new OfficeSettingsForm(null, true);
            bf.setVisible(this.enabled);
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    /**
     * Partial bill: moves items to another table in its form. Temporary users are refused.
     * Afterwards the view switches to the target table when that table now has items, and the grid
     * is refreshed.
     */
    class PartialBillAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e){
            if(kasa.getUser().isTempUser())
                return;
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            PartialBillForm pb = new PartialBillForm(null, true, kasa);
            pb.setVisible(this.enabled);
            Base.commitTransaction();
            toggleTableState(kasa.selectedTable);
            // rightTable is the target table chosen in the form; an unknown id leaves the view on
            // the current table.
            UTable t = Kasa.allTables.get(pb.rightTable);
            if (t != null){
                t.order.refreshItems();
                if (t.order.orders.size() > 0) setCurTable(pb.rightTable);
            }
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            ((UTable) jTableOrders.getModel()).fireTableDataChanged();
        }
    }


    /**
     * Open tables overview; afterwards the current table is marked as opened by this computer, so
     * a table must be selected.
     */
    class OpenTablesAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e){
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            OpenTables ot = new OpenTables(null, true, kasa);
            ot.setVisible(true);
            kasa.selectedTable.model.setInteger("opened", UgoConfig.readInt("comp.broj"));
            kasa.selectedTable.model.saveIt();
            Base.commitTransaction();
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }
    /**
     * After editing touch groups, groups are reloaded and the tabs rebuilt by refresh().
     */
    class ProductGroupsAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e){
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            ProductGroupsDialog pgd = new ProductGroupsDialog(null, true);
            pgd.setVisible(true);
            kasa.initProductGroups();
            refreshTabs();
            refresh();
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }
    /**
     * Side dish search on the current table; returns when no table is selected and selects the
     * last row afterwards.
     */
    class PriloziAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e){
                if (kasa.selectedTable == null) return;
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                Search ss = new Search(kasa, true);
                ss.setVisible(this.enabled);
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                if (jTableOrders.getRowCount() > 0) jTableOrders.setRowSelectionInterval((int) jTableOrders.getRowCount() - 1, (int) jTableOrders.getRowCount() - 1);
        }
    }
    /**
     * Opens the preparation methods dialog.
     */
    class NacinePripremeAction extends AbstractAction{
        @Override
        public void actionPerformed(ActionEvent e){
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            NacinePripremeDialog npd = new NacinePripremeDialog(null, true);
            npd.setVisible(true);
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }
    
    /**
     * Opens the sold-by-hours report.
     */
    class ReportSoldByHoursAction extends AbstractAction{
        @Override
        public void actionPerformed(ActionEvent e){
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            ReportSoldByHours rep = new ReportSoldByHours(null, true);
            rep.setVisible(true);
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }
    /**
     * Order control; the user is always logged off afterwards by clicking the IZL button.
     */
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

    /**
     * Cash deposit form; only admins and owners get it enabled.
     */
    class DepositCashAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.removeKeyEventDispatcher(dispi);
            DepositCashForm dc=new DepositCashForm(null, true);
            dc.setVisible(enabled);
            kfm.addKeyEventDispatcher(dispi);
        }
        
    }
    
    /**
     * Receivings list; remote data are synced before the list opens.
     */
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
    
    /**
     * Sets every article's purchase price from its latest posted receiving of type 0, newest by
     * document date then id, reduced by that line's discount: price 20.00 with discount 10 gives
     * 20.00 times 0.90, so 18.00. Articles without receivings keep their price.
     */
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
                String query = "SELECT receiving_items.price_buy, receiving_items.discount "
                        + " FROM receivings, receiving_items "
                        + " WHERE receivings.id = receiving_items.receiving_id AND receivings.type=0 AND receivings.posted=1 AND receiving_items.article_id=? "
                        + " ORDER BY receivings.document_date DESC, receivings.id DESC, receiving_items.receiving_id DESC, receiving_items.id DESC  "
                        + " LIMIT 1 ";
                List<Map> tmpRes = Base.findAll(query, a.getId());

                if (!tmpRes.isEmpty()) {
                    BigDecimal lastPriceBuy = (BigDecimal) tmpRes.get(0).get("price_buy");
                    // Dividing by 100 always has an exact decimal result, so divide without a
                    // scale cannot throw here.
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
    
    /**
     * Tax rates editor, behind the admin password.
     */
    class TaxesAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.removeKeyEventDispatcher(dispi);
            if (!Utils.checkAdminPassword()) {
                kfm.addKeyEventDispatcher(dispi);
                return;
            }
            TaxForm tf = new TaxForm(null, true, null);
            tf.setVisible(true);
            kfm.addKeyEventDispatcher(dispi);
        }
    }

    /**
     * Operators editor; the menu item is enabled only below user level 30.
     */
    class OperatersAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.removeKeyEventDispatcher(dispi);
            OperaterForm of = new OperaterForm(null, true);
            of.setVisible(true);
            kfm.addKeyEventDispatcher(dispi);
        }
    }

    /**
     * Opens the table groups dialog.
     */
    class TableGroupsAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.removeKeyEventDispatcher(dispi);
            TableGroupsDialog tf = new TableGroupsDialog(null, true);
            tf.setVisible(true);
            kfm.addKeyEventDispatcher(dispi);
        }
    }

    /**
     * Opens the tables editor.
     */
    class TablesAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.removeKeyEventDispatcher(dispi);
            TablesForm tf = new TablesForm(null, true);
            tf.setVisible(true);
            kfm.addKeyEventDispatcher(dispi);
        }
    }
    
    
    /**
     * Settings dialog; the admin variant asks for the admin password first and opens the dialog in
     * admin mode.
     */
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
    
    /**
     * Opens data of previous years.
     */
    class PreviousYearsDBAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.removeKeyEventDispatcher(dispi);
            PreviousYearsForm pyf = new PreviousYearsForm(null, true, null);
            pyf.setVisible(true);
            kfm.addKeyEventDispatcher(dispi);
        }
    }
    
    /**
     * New receiving: remote sync first, then the receiving form in mode 5 for the register.
     */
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
     * Re-reads the current user and gates every control by it. Restricted mode disables almost
     * everything, removes dispi and locks the grid and tabs. Otherwise reports need the licence
     * and a user level below 30, billing follows the receipt, temporary-user and level-10 rules,
     * and the product tabs are rebuilt. It runs on every focus gain of the frame and after each
     * login.
     */
    public void refresh() {

        // The operator name shown and printed follows whoever is logged in now.
        this.imeKonobara = kasa.getUser().getString("full_name");
        user = kasa.getUser();
        String ime=Language.get("Ime operatera")+": ";
        ime+=imeKonobara;
        waiterLabel.setText(ime);
        
        if (user.isTempUser()) {
            menuTools.add(menuOrderControl);
        }
        
        // Restricted mode also removes dispi, so shortcut keys stop working until another view
        // installs it again.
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
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            
            jTableOrders.setEnabled(false);
            tabsProductCategories.setEnabled(false);
            
        } else {

            // The daily report needs the licence and either the barman report flag or a level
            // below 30; e.g. level 20 may open it, level 30 only with the flag.
            reportsMenuArticles.setEnabled(
                            (UgoConfig.licence) 
                            &&
                            (
                                UgoConfig.readBoolGlobal("security.barman_can_see_reports") || kasa.getUser().getInteger("user_level_id") < 30)
                              
                    );
            // Sales by norm for level below 30, or when barmen may see product sales.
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
            

            // Admin-type items need a level below 30.
            menuAddProd.setEnabled(kasa.getUser().getInteger("user_level_id") < 30);
            menuOrderControl.setEnabled(kasa.getUser().getInteger("user_level_id") < 30);
            officeSettings.setEnabled(kasa.getUser().getInteger("user_level_id") < 30);
            taxes.setEnabled(kasa.getUser().getInteger("user_level_id") < 30);
            operaters.setEnabled(kasa.getUser().getInteger("user_level_id") < 30);
            menuPriceEditor.setEnabled(kasa.getUser().getInteger("user_level_id") < 30);
            menuBillingSummary.setEnabled(UgoConfig.readBoolGlobal("security.barman_can_see_receipts") || kasa.getUser().isAdminOrGazda());
            menuERacunPregled.setEnabled(UgoConfig.readBoolGlobal("security.barman_can_see_receipts") || kasa.getUser().isAdminOrGazda());
            menuTipsSummary.setEnabled(UgoConfig.readBoolGlobal("security.barman_can_see_receipts") || kasa.getUser().isAdminOrGazda());
            menuTaxes.setEnabled(kasa.getUser().isAdminOrGazda());
            if (menuERacuni != null) {
                menuERacuni.setVisible(kasa.getUser().isAdminOrGazda());
            }
            menuSearchKPD.setEnabled(kasa.getUser().isAdminOrGazda());
            menuKPDHelp.setEnabled(kasa.getUser().isAdminOrGazda());
            
            depositCash.setEnabled(kasa.getUser().isAdminOrGazda());
            menuReceivings.setEnabled(kasa.getUser().isAdminOrGazda() || UgoConfig.readBoolGlobal("general.operater_gleda_primke"));

            jButtonPromenaNacinaPlacanja.setEnabled(kasa.getUser().isAdminOrGazda() || UgoConfig.readBoolGlobal("security.barman_can_see_receipts"));
            
            // Same hiding as in the constructor for registers that issue no receipts.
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

            
            if (!UgoConfig.readBoolGlobal("security.barman_can_decrease_amount")) {
                // Only level exactly 30 loses minus and set-quantity here.
                if (kasa.getUser().getInteger("user_level_id") == 30) {
                    jBtnSelectionSubstract.setEnabled(false);
                    jBtnSelectionQty.setEnabled(false);
                }
            }
            
            // Temporary users never sell; these lines override the billing buttons set above.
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
            
            menuOrderControl.setVisible(isTempU);

            // ako je user level 10, izdaje racune samo ako je ukljuceno general.admin_izdaje_racun
            if (kasa.getUser().getInteger("user_level_id") == 10) {
                boolean adminRacun = UgoConfig.readBoolGlobal("general.admin_izdaje_racun");
                
                jBtnTableCash.setEnabled(adminRacun && !isTempU);
                jBtnTableCheckout.setEnabled(adminRacun && !isTempU);
                jBtnR1.setEnabled(adminRacun && !isTempU);

            }


            // Kitchen orders need order.enabled and a non-temporary user.
            jButtonCook.setEnabled(UgoConfig.readBoolGlobal("order.enabled") && !isTempU);

            int sel = tabsProductCategories.getSelectedIndex();
            // Because refresh runs on every focus gain, the product tabs are rebuilt each time the
            // frame regains focus.
            tabsProductCategories.removeAll();

            refreshTabs();
            // The previous tab is restored only when groups are locked and a tab had been
            // selected, so refreshTabs must add enough tabs to reach the old index. Otherwise the
            // first tab is selected, or none while there are no touch groups yet.
            if (!(sel >= 0 && UgoConfig.readBoolGlobal("security.lock_product_groups"))) {
                tabsProductCategories.setSelectedIndex(tabsProductCategories.getTabCount() > 0 ? 0 : -1);
            } else {
                tabsProductCategories.setSelectedIndex(sel);
            }
        }
    }

    /**
     * Login with dispi removed while the login dialog is open.
     */
    private boolean login() {
        return login(true);
    }

    /**
     * With several operators configured, shows the login dialog and, on success, refreshes the
     * view for the new user. With a single operator it returns true without asking.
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
 * Returns the id of a product with exactly this name, or -1. Without ORDER BY, the row returned
 * for duplicate names is whichever the database lists first.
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
 * Writes the tip amount as the price of product idNapojnica and prints whether a row was updated.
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

    // Creates the window's components, lays them out and builds the menu bar.
    private void initComponents() {
        mainPanel = new JPanel();
        jPanel1 = new JPanel();
        btnSelTable = new JButton();
        jLabelAkcijskeCene = new JLabel();
        jButtonCook = new JButton();
        jPanel4 = new JPanel();
        jToggleButtonSlijed1 = new JToggleButton();
        jToggleButtonSlijed2 = new JToggleButton();
        jToggleButtonSlijed3 = new JToggleButton();
        jToggleButtonSlijed4 = new JToggleButton();
        btnPopust = new JButton();
        jBtnSelectionUp = new JButton();
        jBtnSelectionAdd = new JButton();
        btnLadica = new JButton();
        jBtnSelectionDown = new JButton();
        jBtnSelectionSubstract = new JButton();
        jBtnSelectionQty = new JButton();
        jBtnSelectionQty1 = new JButton();
        jBtnSelectionRemove = new JButton();
        jPanel2 = new JPanel();
        jLabelTablePrice = new JLabel();
        jBtnTableCash = new JButton();
        jBtnTableCheckout = new JButton();
        jBtnIzdatnica = new JButton();
        jButtonLogoff = new JButton();
        jButtonPR = new JButton();
        jBtnTableDelivery = new JButton();
        jButtonLoyality = new JButton();
        jBtnR1 = new JButton();
        jButtonPromenaNacinaPlacanja = new JButton();
        jButtonSendPrntAll = new JButton();
        jButtonSendMessageToPrinter = new JButton();
        btnNapojnica = new JButton();
        btnDodNapojnica = new JButton();
        btnTipkovnica = new JButton();
        jLabel1 = new JLabel();
        jSplitPane = new JSplitPane();
        jScrollPane1 = new JScrollPane();
        jTableOrders = new JTable();
        tabsProductCategories = new JTabbedPane();
        jLabelLastSaleAmount = new JLabel();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        jCheckBoxMenuItem1 = new JCheckBoxMenuItem();
        exitMenuItem = new JMenuItem();
        reportsMenu = new JMenu();
        reportsMenuArticles = new JMenuItem();
        reportsMenuArticles1 = new JMenuItem();
        reportsMenuArticles2 = new JMenuItem();
        reportsMenuArticles4 = new JMenuItem();
        menuReceivings = new JMenu();
        menuTaxes = new JMenu();
        menuNovosti = new JMenu();
        label1 = new Label();
        label2 = new Label();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();

        // Texts, fonts and colours are read from this class's resource map in the application
        // framework.
        ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap(UgoDesktopView.class);
        mainPanel.setBackground(resourceMap.getColor("mainPanel.background")); // NOI18N
        mainPanel.setMinimumSize(new java.awt.Dimension(0, 200));
        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setPreferredSize(new java.awt.Dimension(1024, 700));

        jPanel1.setBackground(resourceMap.getColor("jPanel1.background")); // NOI18N
        jPanel1.setName("jPanel1"); // NOI18N
        jPanel1.setPreferredSize(new java.awt.Dimension(170, 460));

        btnSelTable.setText(resourceMap.getString("btnSelTable.text")); // NOI18N
        btnSelTable.setName("btnSelTable"); // NOI18N

        jLabelAkcijskeCene.setFont(resourceMap.getFont("jLabelAkcijskeCene.font")); // NOI18N
        jLabelAkcijskeCene.setForeground(resourceMap.getColor("jLabelAkcijskeCene.foreground")); // NOI18N
        jLabelAkcijskeCene.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelAkcijskeCene.setText(resourceMap.getString("jLabelAkcijskeCene.text")); // NOI18N
        jLabelAkcijskeCene.setName("jLabelAkcijskeCene"); // NOI18N

        jButtonCook.setBackground(resourceMap.getColor("jButtonCook.background")); // NOI18N
        jButtonCook.setFont(resourceMap.getFont("jButtonCook.font")); // NOI18N
        jButtonCook.setForeground(resourceMap.getColor("jButtonCook.foreground")); // NOI18N
        jButtonCook.setText(resourceMap.getString("jButtonCook.text")); // NOI18N
        jButtonCook.setMaximumSize(new java.awt.Dimension(79, 30));
        jButtonCook.setMinimumSize(new java.awt.Dimension(79, 30));
        jButtonCook.setName("jButtonCook"); // NOI18N
        jButtonCook.setPreferredSize(new java.awt.Dimension(79, 30));

        jPanel4.setBackground(resourceMap.getColor("jPanel4.background")); // NOI18N
        jPanel4.setName("jPanel4"); // NOI18N
        // One row of four equal course toggles with 5-pixel gaps.
        jPanel4.setLayout(new GridLayout(1, 0, 5, 0));

        jToggleButtonSlijed1.setFont(resourceMap.getFont("jToggleButtonSlijed1.font")); // NOI18N
        jToggleButtonSlijed1.setText(resourceMap.getString("jToggleButtonSlijed1.text")); // NOI18N
        jToggleButtonSlijed1.setName("jToggleButtonSlijed1"); // NOI18N
        jPanel4.add(jToggleButtonSlijed1);

        jToggleButtonSlijed2.setFont(resourceMap.getFont("jToggleButtonSlijed2.font")); // NOI18N
        jToggleButtonSlijed2.setText(resourceMap.getString("jToggleButtonSlijed2.text")); // NOI18N
        jToggleButtonSlijed2.setName("jToggleButtonSlijed2"); // NOI18N
        jPanel4.add(jToggleButtonSlijed2);

        jToggleButtonSlijed3.setFont(resourceMap.getFont("jToggleButtonSlijed3.font")); // NOI18N
        jToggleButtonSlijed3.setText(resourceMap.getString("jToggleButtonSlijed3.text")); // NOI18N
        jToggleButtonSlijed3.setName("jToggleButtonSlijed3"); // NOI18N
        jPanel4.add(jToggleButtonSlijed3);

        jToggleButtonSlijed4.setFont(resourceMap.getFont("jToggleButtonSlijed4.font")); // NOI18N
        jToggleButtonSlijed4.setText(resourceMap.getString("jToggleButtonSlijed4.text")); // NOI18N
        jToggleButtonSlijed4.setName("jToggleButtonSlijed4"); // NOI18N
        jPanel4.add(jToggleButtonSlijed4);

        btnPopust.setBackground(resourceMap.getColor("btnPopust.background")); // NOI18N
        btnPopust.setFont(resourceMap.getFont("btnPopust.font")); // NOI18N
        btnPopust.setForeground(resourceMap.getColor("btnPopust.foreground")); // NOI18N
        btnPopust.setText(resourceMap.getString("btnPopust.text")); // NOI18N
        btnPopust.setName("btnPopust"); // NOI18N
        btnPopust.setPreferredSize(new java.awt.Dimension(70, 70));

        jBtnSelectionUp.setBackground(resourceMap.getColor("jBtnSelectionUp.background")); // NOI18N
        jBtnSelectionUp.setFont(resourceMap.getFont("jBtnSelectionUp.font")); // NOI18N
        jBtnSelectionUp.setForeground(resourceMap.getColor("jBtnSelectionSubstract.foreground")); // NOI18N
        jBtnSelectionUp.setText(resourceMap.getString("jBtnSelectionUp.text")); // NOI18N
        jBtnSelectionUp.setName("jBtnSelectionUp"); // NOI18N
        jBtnSelectionUp.setPreferredSize(new java.awt.Dimension(70, 70));

        jBtnSelectionAdd.setBackground(resourceMap.getColor("jBtnSelectionAdd.background")); // NOI18N
        jBtnSelectionAdd.setFont(resourceMap.getFont("jBtnSelectionUp.font")); // NOI18N
        jBtnSelectionAdd.setForeground(resourceMap.getColor("jBtnSelectionSubstract.foreground")); // NOI18N
        jBtnSelectionAdd.setText(resourceMap.getString("jBtnSelectionAdd.text")); // NOI18N
        jBtnSelectionAdd.setActionCommand(resourceMap.getString("jBtnSelectionAdd.actionCommand")); // NOI18N
        jBtnSelectionAdd.setName("jBtnSelectionAdd"); // NOI18N
        jBtnSelectionAdd.setPreferredSize(new java.awt.Dimension(70, 70));

        btnLadica.setBackground(resourceMap.getColor("btnLadica.background")); // NOI18N
        btnLadica.setFont(resourceMap.getFont("btnLadica.font")); // NOI18N
        btnLadica.setForeground(resourceMap.getColor("btnLadica.foreground")); // NOI18N
        btnLadica.setText(resourceMap.getString("btnLadica.text")); // NOI18N
        btnLadica.setName("btnLadica"); // NOI18N
        btnLadica.setPreferredSize(new java.awt.Dimension(70, 70));

        jBtnSelectionDown.setBackground(resourceMap.getColor("jBtnSelectionSubstract.background")); // NOI18N
        jBtnSelectionDown.setFont(resourceMap.getFont("jBtnSelectionUp.font")); // NOI18N
        jBtnSelectionDown.setForeground(resourceMap.getColor("jBtnSelectionSubstract.foreground")); // NOI18N
        jBtnSelectionDown.setText(resourceMap.getString("jBtnSelectionDown.text")); // NOI18N
        jBtnSelectionDown.setName("jBtnSelectionDown"); // NOI18N
        jBtnSelectionDown.setPreferredSize(new java.awt.Dimension(70, 70));

        jBtnSelectionSubstract.setBackground(resourceMap.getColor("jBtnSelectionSubstract.background")); // NOI18N
        jBtnSelectionSubstract.setFont(resourceMap.getFont("jBtnSelectionUp.font")); // NOI18N
        jBtnSelectionSubstract.setForeground(resourceMap.getColor("jBtnSelectionSubstract.foreground")); // NOI18N
        jBtnSelectionSubstract.setText(resourceMap.getString("jBtnSelectionSubstract.text")); // NOI18N
        jBtnSelectionSubstract.setActionCommand(resourceMap.getString("jBtnSelectionSubstract.actionCommand")); // NOI18N
        jBtnSelectionSubstract.setName("jBtnSelectionSubstract"); // NOI18N
        jBtnSelectionSubstract.setPreferredSize(new java.awt.Dimension(70, 70));

        jBtnSelectionQty.setBackground(resourceMap.getColor("jBtnSelectionSubstract.background")); // NOI18N
        jBtnSelectionQty.setFont(resourceMap.getFont("jBtnSelectionUp.font")); // NOI18N
        jBtnSelectionQty.setForeground(resourceMap.getColor("jBtnSelectionSubstract.foreground")); // NOI18N
        jBtnSelectionQty.setText(resourceMap.getString("jBtnSelectionQty.text")); // NOI18N
        jBtnSelectionQty.setActionCommand(resourceMap.getString("jBtnSelectionQty.actionCommand")); // NOI18N
        jBtnSelectionQty.setName("jBtnSelectionQty"); // NOI18N
        jBtnSelectionQty.setPreferredSize(new java.awt.Dimension(70, 70));

        jBtnSelectionQty1.setBackground(resourceMap.getColor("jBtnSelectionQty1.background")); // NOI18N
        jBtnSelectionQty1.setFont(resourceMap.getFont("jBtnSelectionQty1.font")); // NOI18N
        jBtnSelectionQty1.setForeground(resourceMap.getColor("jBtnSelectionQty1.foreground")); // NOI18N
        jBtnSelectionQty1.setText(resourceMap.getString("jBtnSelectionQty1.text")); // NOI18N
        jBtnSelectionQty1.setActionCommand(resourceMap.getString("jBtnSelectionQty1.actionCommand")); // NOI18N
        jBtnSelectionQty1.setName("jBtnSelectionQty1"); // NOI18N
        jBtnSelectionQty1.setPreferredSize(new java.awt.Dimension(70, 70));

        jBtnSelectionRemove.setBackground(resourceMap.getColor("jBtnSelectionSubstract.background")); // NOI18N
        jBtnSelectionRemove.setFont(resourceMap.getFont("jBtnSelectionUp.font")); // NOI18N
        jBtnSelectionRemove.setForeground(resourceMap.getColor("jBtnSelectionSubstract.foreground")); // NOI18N
        jBtnSelectionRemove.setText(resourceMap.getString("jBtnSelectionRemove.text")); // NOI18N
        jBtnSelectionRemove.setActionCommand(resourceMap.getString("jBtnSelectionRemove.actionCommand")); // NOI18N
        jBtnSelectionRemove.setName("jBtnSelectionRemove"); // NOI18N
        jBtnSelectionRemove.setPreferredSize(new java.awt.Dimension(70, 70));

        jPanel2.setBackground(resourceMap.getColor("jPanel2.background")); // NOI18N
        jPanel2.setName("jPanel2"); // NOI18N

        jLabelTablePrice.setBackground(resourceMap.getColor("jLabelTablePrice.background")); // NOI18N
        jLabelTablePrice.setFont(resourceMap.getFont("jLabelTablePrice.font")); // NOI18N
        jLabelTablePrice.setForeground(resourceMap.getColor("jLabelTablePrice.foreground")); // NOI18N
        jLabelTablePrice.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelTablePrice.setText(resourceMap.getString("jLabelTablePrice.text")); // NOI18N
        jLabelTablePrice.setBorder(new LineBorder(new Color(0, 0, 0), 1, true));
        jLabelTablePrice.setName("jLabelTablePrice"); // NOI18N

        jBtnTableCash.setBackground(new Color(62, 117, 167));
        jBtnTableCash.setFont(resourceMap.getFont("jBtnTableCash.font")); // NOI18N
        jBtnTableCash.setForeground(resourceMap.getColor("jBtnTableCash.foreground")); // NOI18N
        jBtnTableCash.setText(resourceMap.getString("jBtnTableCash.text")); // NOI18N
        jBtnTableCash.setMaximumSize(new java.awt.Dimension(79, 30));
        jBtnTableCash.setMinimumSize(new java.awt.Dimension(79, 30));
        jBtnTableCash.setName("jBtnTableCash"); // NOI18N
        jBtnTableCash.setPreferredSize(new java.awt.Dimension(79, 30));

        jBtnTableCheckout.setBackground(new Color(92, 151, 70));
        jBtnTableCheckout.setFont(resourceMap.getFont("jBtnTableCheckout.font")); // NOI18N
        jBtnTableCheckout.setForeground(resourceMap.getColor("jBtnTableCheckout.foreground")); // NOI18N
        jBtnTableCheckout.setText(resourceMap.getString("jBtnTableCheckout.text")); // NOI18N
        jBtnTableCheckout.setMaximumSize(new java.awt.Dimension(65, 27));
        jBtnTableCheckout.setMinimumSize(new java.awt.Dimension(65, 27));
        jBtnTableCheckout.setName("jBtnTableCheckout"); // NOI18N
        jBtnTableCheckout.setPreferredSize(new java.awt.Dimension(70, 70));

        jBtnIzdatnica.setBackground(resourceMap.getColor("jBtnIzdatnica.background")); // NOI18N
        jBtnIzdatnica.setFont(resourceMap.getFont("jBtnIzdatnica.font")); // NOI18N
        jBtnIzdatnica.setText(resourceMap.getString("jBtnIzdatnica.text")); // NOI18N
        jBtnIzdatnica.setName("jBtnIzdatnica"); // NOI18N

        jButtonLogoff.setBackground(resourceMap.getColor("jButtonLogoff.background")); // NOI18N
        jButtonLogoff.setFont(resourceMap.getFont("jButtonLogoff.font")); // NOI18N
        jButtonLogoff.setForeground(resourceMap.getColor("jButtonLogoff.foreground")); // NOI18N
        jButtonLogoff.setText(resourceMap.getString("jButtonLogoff.text")); // NOI18N
        jButtonLogoff.setName("jButtonLogoff"); // NOI18N

        jButtonPR.setFont(resourceMap.getFont("jButtonPR.font")); // NOI18N
        jButtonPR.setText(resourceMap.getString("jButtonPR.text")); // NOI18N
        jButtonPR.setName("jButtonPR"); // NOI18N

        jBtnTableDelivery.setBackground(resourceMap.getColor("jBtnTableDelivery.background")); // NOI18N
        jBtnTableDelivery.setFont(resourceMap.getFont("jBtnTableDelivery.font")); // NOI18N
        jBtnTableDelivery.setForeground(resourceMap.getColor("jBtnTableDelivery.foreground")); // NOI18N
        jBtnTableDelivery.setText(resourceMap.getString("jBtnTableDelivery.text")); // NOI18N
        jBtnTableDelivery.setToolTipText(resourceMap.getString("jBtnTableDelivery.toolTipText")); // NOI18N
        jBtnTableDelivery.setMaximumSize(new java.awt.Dimension(65, 27));
        jBtnTableDelivery.setMinimumSize(new java.awt.Dimension(65, 27));
        jBtnTableDelivery.setName("jBtnTableDelivery"); // NOI18N
        jBtnTableDelivery.setPreferredSize(new java.awt.Dimension(70, 70));

        jButtonLoyality.setFont(resourceMap.getFont("jButtonLoyality.font")); // NOI18N
        jButtonLoyality.setForeground(resourceMap.getColor("jButtonLoyality.foreground")); // NOI18N
        jButtonLoyality.setText(resourceMap.getString("jButtonLoyality.text")); // NOI18N
        jButtonLoyality.setName("jButtonLoyality"); // NOI18N

        jBtnR1.setBackground(resourceMap.getColor("jBtnR1.background")); // NOI18N
        jBtnR1.setFont(resourceMap.getFont("jBtnR1.font")); // NOI18N
        jBtnR1.setForeground(resourceMap.getColor("jBtnR1.foreground")); // NOI18N
        jBtnR1.setText(resourceMap.getString("jBtnR1.text")); // NOI18N
        jBtnR1.setMaximumSize(new java.awt.Dimension(79, 30));
        jBtnR1.setMinimumSize(new java.awt.Dimension(79, 30));
        jBtnR1.setName("jBtnR1"); // NOI18N
        jBtnR1.setPreferredSize(new java.awt.Dimension(79, 30));

        jButtonPromenaNacinaPlacanja.setFont(resourceMap.getFont("jButtonPromenaNacinaPlacanja.font")); // NOI18N
        jButtonPromenaNacinaPlacanja.setForeground(resourceMap.getColor("jButtonPromenaNacinaPlacanja.foreground")); // NOI18N
        jButtonPromenaNacinaPlacanja.setText(resourceMap.getString("jButtonPromenaNacinaPlacanja.text")); // NOI18N
        jButtonPromenaNacinaPlacanja.setName("jButtonPromenaNacinaPlacanja"); // NOI18N

        jButtonSendPrntAll.setBackground(resourceMap.getColor("jButtonSendPrntAll.background")); // NOI18N
        jButtonSendPrntAll.setFont(resourceMap.getFont("jButtonSendPrntAll.font")); // NOI18N
        jButtonSendPrntAll.setForeground(resourceMap.getColor("jButtonSendPrntAll.foreground")); // NOI18N
        jButtonSendPrntAll.setText(resourceMap.getString("jButtonSendPrntAll.text")); // NOI18N
        jButtonSendPrntAll.setMaximumSize(new java.awt.Dimension(79, 30));
        jButtonSendPrntAll.setMinimumSize(new java.awt.Dimension(79, 30));
        jButtonSendPrntAll.setName("jButtonSendPrntAll"); // NOI18N
        jButtonSendPrntAll.setPreferredSize(new java.awt.Dimension(79, 30));

        // Lower panel: delivery, loyalty, slip and NS buttons on the first row, then R1, PR,
        // payment change and card, then the total with the logoff button, and the full-width cash
        // button at the bottom.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jBtnTableCash, GroupLayout.DEFAULT_SIZE, 287, Short.MAX_VALUE)
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(jLabelTablePrice, GroupLayout.DEFAULT_SIZE, 212, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonLogoff, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE))
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(jPanel2Layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(GroupLayout.LEADING, jPanel2Layout.createSequentialGroup()
                                .add(jBtnTableDelivery, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED, 9, Short.MAX_VALUE)
                                .add(jButtonLoyality))
                            .add(jBtnTableCheckout, GroupLayout.DEFAULT_SIZE, 136, Short.MAX_VALUE)
                            .add(jButtonPR, GroupLayout.DEFAULT_SIZE, 136, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jPanel2Layout.createSequentialGroup()
                                .add(jBtnIzdatnica, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jButtonSendPrntAll, GroupLayout.DEFAULT_SIZE, 84, Short.MAX_VALUE))
                            .add(jButtonPromenaNacinaPlacanja, GroupLayout.DEFAULT_SIZE, 145, Short.MAX_VALUE)
                            .add(jBtnR1, GroupLayout.DEFAULT_SIZE, 145, Short.MAX_VALUE))))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jBtnTableDelivery, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonLoyality, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)
                    .add(jBtnIzdatnica, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonSendPrntAll, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(jBtnR1, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(jButtonPR, GroupLayout.DEFAULT_SIZE, 53, Short.MAX_VALUE)
                            .add(jButtonPromenaNacinaPlacanja, GroupLayout.DEFAULT_SIZE, 53, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jBtnTableCheckout, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(jButtonLogoff, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE)
                    .add(jLabelTablePrice, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jBtnTableCash, GroupLayout.PREFERRED_SIZE, 79, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        jButtonSendMessageToPrinter.setFont(resourceMap.getFont("jButtonSendMessageToPrinter.font")); // NOI18N
        jButtonSendMessageToPrinter.setForeground(resourceMap.getColor("jButtonSendMessageToPrinter.foreground")); // NOI18N
        jButtonSendMessageToPrinter.setText(resourceMap.getString("jButtonSendMessageToPrinter.text")); // NOI18N
        jButtonSendMessageToPrinter.setName("jButtonSendMessageToPrinter"); // NOI18N

        btnNapojnica.setBackground(resourceMap.getColor("btnNapojnica.background")); // NOI18N
        btnNapojnica.setFont(resourceMap.getFont("btnNapojnica.font")); // NOI18N
        btnNapojnica.setForeground(resourceMap.getColor("btnNapojnica.foreground")); // NOI18N
        btnNapojnica.setText(resourceMap.getString("btnNapojnica.text")); // NOI18N
        btnNapojnica.setName("btnNapojnica"); // NOI18N
        btnNapojnica.setPreferredSize(new java.awt.Dimension(70, 70));

        btnDodNapojnica.setBackground(resourceMap.getColor("btnNapojnica.background")); // NOI18N
        btnDodNapojnica.setFont(resourceMap.getFont("btnNapojnica.font")); // NOI18N
        btnDodNapojnica.setForeground(new Color(255, 255, 0));
        btnDodNapojnica.setText("Dod Napoj");
        btnDodNapojnica.setName("btnDodNapojnica"); // NOI18N
        btnDodNapojnica.setPreferredSize(new java.awt.Dimension(70, 70));

        btnTipkovnica.setBackground(resourceMap.getColor("btnTipkovnica.background")); // NOI18N
        btnTipkovnica.setFont(resourceMap.getFont("btnTipkovnica.font")); // NOI18N
        btnTipkovnica.setForeground(resourceMap.getColor("btnTipkovnica.foreground")); // NOI18N
        btnTipkovnica.setText(resourceMap.getString("btnTipkovnica.text")); // NOI18N
        btnTipkovnica.setName("btnTipkovnica"); // NOI18N
        btnTipkovnica.setPreferredSize(new java.awt.Dimension(70, 70));

        // Right panel: table and kitchen buttons, the course row, a grid of discount, drawer,
        // quantity, navigation, tip and keyboard buttons, then the lower billing panel.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(18, 18, 18)
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(GroupLayout.LEADING, jPanel1Layout.createParallelGroup(GroupLayout.TRAILING, false)
                                .add(GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
                                    .add(btnSelTable, GroupLayout.PREFERRED_SIZE, 169, GroupLayout.PREFERRED_SIZE)
                                    .add(18, 18, 18)
                                    .add(jButtonCook, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .add(GroupLayout.LEADING, jPanel4, GroupLayout.PREFERRED_SIZE, 278, GroupLayout.PREFERRED_SIZE))
                            .add(GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
                                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                                    .add(jBtnSelectionQty, GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE)
                                    .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING, false)
                                        .add(btnLadica, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(btnPopust, GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE))
                                    .add(jButtonSendMessageToPrinter, GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING, false)
                                    .add(btnNapojnica, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .add(btnDodNapojnica, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .add(jBtnSelectionUp, GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE)
                                    .add(jBtnSelectionDown, GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE)
                                    .add(GroupLayout.TRAILING, jBtnSelectionQty1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
                                    .add(GroupLayout.LEADING, jBtnSelectionSubstract, GroupLayout.DEFAULT_SIZE, 85, Short.MAX_VALUE)
                                    .add(GroupLayout.LEADING, jBtnSelectionAdd, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
                                    .add(GroupLayout.LEADING, jBtnSelectionRemove, GroupLayout.DEFAULT_SIZE, 85, Short.MAX_VALUE)
                                    .add(btnTipkovnica, GroupLayout.DEFAULT_SIZE, 85, Short.MAX_VALUE))))
                        .add(60, 60, 60)
                        .add(jLabelAkcijskeCene, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelAkcijskeCene, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                    .add(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(btnSelTable, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                            .add(jButtonCook, GroupLayout.PREFERRED_SIZE, 51, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanel4, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING, false)
                            .add(GroupLayout.TRAILING, jBtnSelectionAdd, 0, 0, Short.MAX_VALUE)
                            .add(GroupLayout.TRAILING, jBtnSelectionUp, GroupLayout.DEFAULT_SIZE, 55, Short.MAX_VALUE)
                            .add(btnPopust, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING, false)
                            .add(jBtnSelectionSubstract, 0, 0, Short.MAX_VALUE)
                            .add(btnLadica, GroupLayout.DEFAULT_SIZE, 49, Short.MAX_VALUE)
                            .add(jBtnSelectionDown, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING, false)
                            .add(jBtnSelectionRemove, 0, 0, Short.MAX_VALUE)
                            .add(GroupLayout.LEADING, jBtnSelectionQty, 0, 0, Short.MAX_VALUE)
                            .add(GroupLayout.LEADING, jBtnSelectionQty1, GroupLayout.DEFAULT_SIZE, 47, Short.MAX_VALUE))))
                .add(6, 6, 6)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonSendMessageToPrinter, GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE)
                    .add(btnNapojnica, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE)
                    .add(btnTipkovnica, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnDodNapojnica, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, 40, Short.MAX_VALUE)
                .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        jBtnSelectionUp.getAccessibleContext().setAccessibleName(resourceMap.getString("jBtnSelectionUp.AccessibleContext.accessibleName")); // NOI18N
        jBtnSelectionUp.getAccessibleContext().setAccessibleDescription(resourceMap.getString("jBtnSelectionUp.AccessibleContext.accessibleDescription")); // NOI18N

        jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
        jLabel1.setForeground(resourceMap.getColor("jLabel1.foreground")); // NOI18N
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        // Vertical split: the order grid on top, the product tabs below; the constructor then
        // restores the saved divider position.
        jSplitPane.setDividerLocation(250);
        jSplitPane.setDividerSize(20);
        jSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jSplitPane.setName("jSplitPane"); // NOI18N

        jScrollPane1.setMaximumSize(new java.awt.Dimension(32767, 400));
        jScrollPane1.setName("jScrollPane1"); // NOI18N
        jScrollPane1.setPreferredSize(new java.awt.Dimension(454, 0));

        jTableOrders.setBorder(BorderFactory.createEtchedBorder());
        jTableOrders.setFont(resourceMap.getFont("jTableOrders.font")); // NOI18N
        // Placeholder five-column model, replaced by the table's UTable as soon as update()
        // receives one.
        jTableOrders.setModel(new DefaultTableModel(new Object [][] {

            }, new String [] { "Opis proizvoda", "Koli\u010dina", "Cijena", "Komentar", "Ukupno"  }) {
            // Arrays indexed by column; only the comment column, index 3, is editable.
            Class[] types = new Class [] {Object.class, Float.class, Object.class, String.class, Object.class};
            boolean[] canEdit = new boolean [] {false, false, false, true, false};

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jTableOrders.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 3000));
        jTableOrders.setMinimumSize(new java.awt.Dimension(75, 1));
        jTableOrders.setName("jTableOrders"); // NOI18N
        jTableOrders.setRowHeight(25);
        jScrollPane1.setViewportView(jTableOrders);
        jTableOrders.getColumnModel().getColumn(0).setHeaderValue(resourceMap.getString("jTableOrders.columnModel.title0")); // NOI18N
        jTableOrders.getColumnModel().getColumn(1).setMaxWidth(100);
        jTableOrders.getColumnModel().getColumn(1).setHeaderValue(resourceMap.getString("jTableOrders.columnModel.title1")); // NOI18N
        jTableOrders.getColumnModel().getColumn(2).setPreferredWidth(100);
        jTableOrders.getColumnModel().getColumn(2).setMaxWidth(100);
        jTableOrders.getColumnModel().getColumn(2).setHeaderValue(resourceMap.getString("jTableOrders.columnModel.title2")); // NOI18N
        jTableOrders.getColumnModel().getColumn(3).setPreferredWidth(100);
        jTableOrders.getColumnModel().getColumn(3).setMaxWidth(150);
        jTableOrders.getColumnModel().getColumn(3).setHeaderValue(resourceMap.getString("jTableOrders.columnModel.title4")); // NOI18N
        jTableOrders.getColumnModel().getColumn(4).setMaxWidth(100);
        jTableOrders.getColumnModel().getColumn(4).setHeaderValue(resourceMap.getString("jTableOrders.columnModel.title3")); // NOI18N

        jSplitPane.setTopComponent(jScrollPane1);

        tabsProductCategories.setBackground(resourceMap.getColor("tabsProductCategories.background")); // NOI18N
        tabsProductCategories.setForeground(resourceMap.getColor("tabsProductCategories.foreground")); // NOI18N
        // Tabs sit at the bottom so the buttons start right under the divider.
        tabsProductCategories.setTabPlacement(JTabbedPane.BOTTOM);
        tabsProductCategories.setAutoscrolls(true);
        tabsProductCategories.setFont(resourceMap.getFont("tabsProductCategories.font")); // NOI18N
        tabsProductCategories.setMinimumSize(new java.awt.Dimension(5, 1));
        tabsProductCategories.setName("tabsProductCategories"); // NOI18N
        jSplitPane.setRightComponent(tabsProductCategories);

        jLabelLastSaleAmount.setForeground(resourceMap.getColor("jLabelLastSaleAmount.foreground")); // NOI18N
        jLabelLastSaleAmount.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelLastSaleAmount.setText(resourceMap.getString("jLabelLastSaleAmount.text")); // NOI18N
        jLabelLastSaleAmount.setName("jLabelLastSaleAmount"); // NOI18N

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(mainPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, mainPanelLayout.createSequentialGroup()
                        .add(jSplitPane, GroupLayout.DEFAULT_SIZE, 743, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanel1, GroupLayout.PREFERRED_SIZE, 295, GroupLayout.PREFERRED_SIZE))
                    .add(mainPanelLayout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(LayoutStyle.RELATED, 216, Short.MAX_VALUE)
                        .add(jLabelLastSaleAmount, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(mainPanelLayout.createSequentialGroup()
                .add(mainPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(mainPanelLayout.createSequentialGroup()
                        .add(11, 11, 11)
                        .add(jSplitPane, GroupLayout.DEFAULT_SIZE, 733, Short.MAX_VALUE))
                    .add(GroupLayout.TRAILING, jPanel1, GroupLayout.DEFAULT_SIZE, 744, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(mainPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(jLabelLastSaleAmount))
                .addContainerGap())
        );

        menuBar.setFont(resourceMap.getFont("menuBar.font")); // NOI18N
        menuBar.setMinimumSize(new java.awt.Dimension(50, 28));
        menuBar.setName("menuBar"); // NOI18N
        menuBar.setPreferredSize(new java.awt.Dimension(102, 28));

        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setBorderPainted(true);
        fileMenu.setFont(resourceMap.getFont("fileMenu.font")); // NOI18N
        fileMenu.setMaximumSize(new java.awt.Dimension(70, 32767));
        fileMenu.setName("fileMenu"); // NOI18N
        fileMenu.setPreferredSize(new java.awt.Dimension(40, 40));

        // Starts selected, but the constructor then sets it from the offline system property.
        jCheckBoxMenuItem1.setSelected(true);
        jCheckBoxMenuItem1.setText(resourceMap.getString("jCheckBoxMenuItem1.text")); // NOI18N
        jCheckBoxMenuItem1.setName("jCheckBoxMenuItem1"); // NOI18N
        fileMenu.add(jCheckBoxMenuItem1);

        exitMenuItem.setName("exitMenuItem"); // NOI18N
        exitMenuItem.setText("Izlaz");
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        reportsMenu.setText(resourceMap.getString("reportsMenu.text")); // NOI18N
        reportsMenu.setFont(resourceMap.getFont("reportsMenu.font")); // NOI18N
        reportsMenu.setMaximumSize(new java.awt.Dimension(100, 32767));
        reportsMenu.setMinimumSize(new java.awt.Dimension(40, 40));
        reportsMenu.setName("reportsMenu"); // NOI18N
        reportsMenu.setPreferredSize(new java.awt.Dimension(40, 40));

        reportsMenuArticles.setText(resourceMap.getString("reportsMenuArticles.text")); // NOI18N
        reportsMenuArticles.setName("reportsMenuArticles"); // NOI18N
        reportsMenu.add(reportsMenuArticles);

        reportsMenuArticles1.setText(resourceMap.getString("reportsMenuArticles1.text")); // NOI18N
        reportsMenuArticles1.setName("reportsMenuArticles1"); // NOI18N
        reportsMenu.add(reportsMenuArticles1);

        reportsMenuArticles2.setText(resourceMap.getString("reportsMenuArticles2.text")); // NOI18N
        reportsMenuArticles2.setName("reportsMenuArticles2"); // NOI18N
        reportsMenu.add(reportsMenuArticles2);

        reportsMenuArticles4.setText(resourceMap.getString("reportsMenuArticles4.text")); // NOI18N
        reportsMenuArticles4.setName("reportsMenuArticles4"); // NOI18N
        reportsMenu.add(reportsMenuArticles4);

        menuBar.add(reportsMenu);

        menuReceivings.setText(resourceMap.getString("menuReceivings.text")); // NOI18N
        menuReceivings.setFont(resourceMap.getFont("menuReceivings.font")); // NOI18N
        menuReceivings.setMaximumSize(new java.awt.Dimension(100, 32767));
        menuReceivings.setName("menuReceivings"); // NOI18N
        menuReceivings.setPreferredSize(new java.awt.Dimension(40, 40));
        menuBar.add(menuReceivings);

        menuTaxes.setText(resourceMap.getString("menuTaxes.text")); // NOI18N
        menuTaxes.setFont(resourceMap.getFont("menuTaxes.font")); // NOI18N
        menuTaxes.setMaximumSize(new java.awt.Dimension(100, 32767));
        menuTaxes.setName("menuTaxes"); // NOI18N
        menuTaxes.setPreferredSize(new java.awt.Dimension(40, 40));
        menuBar.add(menuTaxes);

        menuNovosti.setText(resourceMap.getString("menuNovosti.text")); // NOI18N
        menuNovosti.setActionCommand(resourceMap.getString("menuNovosti.actionCommand")); // NOI18N
        menuNovosti.setFont(resourceMap.getFont("menuNovosti.font")); // NOI18N
        menuNovosti.setMaximumSize(new java.awt.Dimension(100, 32767));
        menuNovosti.setName("menuNovosti"); // NOI18N
        menuNovosti.setPreferredSize(new java.awt.Dimension(40, 40));
        menuBar.add(menuNovosti);
        menuNovosti.getAccessibleContext().setAccessibleName(resourceMap.getString("menuTaxes1.AccessibleContext.accessibleName")); // NOI18N

        label1.setName("label1"); // NOI18N
        label1.setText(resourceMap.getString("label1.text")); // NOI18N

        label2.setName("label2"); // NOI18N
        label2.setText(resourceMap.getString("label2.text")); // NOI18N

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N

        jLabel5.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N
        jLabel5.setOpaque(true);
        jLabel5.setVerticalTextPosition(SwingConstants.TOP);

        // Hands the main panel and menu bar to the framework view, which places them in the frame.
        setComponent(mainPanel);
        setMenuBar(menuBar);

    }
}
