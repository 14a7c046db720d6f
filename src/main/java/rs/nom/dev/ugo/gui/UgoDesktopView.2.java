package rs.nom.dev.ugo.gui;

import com.protozoik.tables.TableSelector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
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
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import org.javalite.activejdbc.Base;
import org.javalite.activejdbc.LazyList;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;
import rs.nom.dev.tsk.KeyPadPanelNapojnica;
import rs.nom.dev.tsk.TSKTableCellEditor;
import rs.nom.dev.ugo.Kasa;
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
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.MsgBox;
import rs.nom.dev.ugo.util.Observer;
import rs.nom.dev.ugo.util.Region;
import rs.nom.dev.ugo.util.SpringUtilities;
import rs.nom.dev.ugo.util.Utils;

public class UgoDesktopView extends FrameView implements Observer{
    Kasa kasa;
    private TSKTableCellEditor tce = null;
    JLabel waiterLabel = new JLabel();
    JLabel jLabelOffline = new JLabel(); // staviti true kad application.offline
    String imeKonobara;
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
    JMenuItem searchArticles = new JMenuItem();
    JMenuItem changelog = new JMenuItem();
    JMenu menuPodesavanjaAdmin = new JMenu();
    JMenuItem menuItemPodesavanjaAdmin = new JMenuItem();
    JMenuItem menuItemPocetakRada = new JMenuItem();
    JMenuItem menuItemSalesDiffXmlDB = new JMenuItem();
    JMenuItem menuItemCertificateValidity = new JMenuItem();
    JMenuItem menuItemQRCodeTest = new JMenuItem();
    JMenuItem menuDeliverers = new JMenuItem();
    ButtonGroup buttonGroupSlijedovi = new ButtonGroup();
    KeyEventDispatcher dispi;
    JLabel dateLabel;
    JLabel emptyLabel;
    TableSelector tableSelector;
    Timer offlineBlinkTimer;
    boolean showLoginBeforeTableSelect = false;
    public static boolean isPorukaNapojnicaVelika = false;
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

    public UgoDesktopView(SingleFrameApplication app, Kasa k, String imeK) {
        super(app);
        StringBuilder opisVerzijaAplikacije = new StringBuilder();
        try {
            String fileId = "YOUR_DRIVE_FILE_ID";
            String url = "https://drive.google.com/uc?export=download&id=" + fileId;

            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");

            java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));

            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();
            // Parsiraj JSON
            org.json.JSONObject json = new org.json.JSONObject(response.toString());

            org.json.JSONArray verzije = json.getJSONArray("verzije");
            for (int i = 0; i < verzije.length(); i++) {
                org.json.JSONObject verzija = verzije.getJSONObject(i);

                System.out.println("Iz baze verzija: " + UgoConfig.readIntGlobal("app.ver"));
                System.out.println("Iz Json verzija: " + verzija.getInt("verzija"));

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
        Font f = new Font("sans-serif", Font.PLAIN, 18);
        UIManager.put("Menu.font", f);
        UIManager.put("MenuItem.font", f);

        initComponents();


        jPanel2.setBorder(new EmptyBorder(0, 0, 0, 0));


        // KeyEventDispatcher -> UgoDesktopView
        dispi = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                if (e.getID() != KeyEvent.KEY_PRESSED) {
                    return false;
                }

                Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
                if (focusedWindow instanceof java.awt.Dialog && ((java.awt.Dialog) focusedWindow).isModal()) {
                    return false; // Block all global key listener actions while a modal window is open
                }

                // Keys still allowed while the order is marked NS
                List<Integer> nsAllowedKeys = new ArrayList<>();
                nsAllowedKeys.add(KeyEvent.VK_F1);  // LADICA
                nsAllowedKeys.add(KeyEvent.VK_F8);  // GOTOVINA
                nsAllowedKeys.add(KeyEvent.VK_END); // KARTICA
                nsAllowedKeys.add(KeyEvent.VK_F5); //R1
                nsAllowedKeys.add(KeyEvent.VK_UP);
                nsAllowedKeys.add(KeyEvent.VK_DOWN);
                nsAllowedKeys.add(KeyEvent.VK_DELETE);




                if (kasa.selectedTable != null) {
                    if (kasa.selectedTable.order.getBoolean("is_NS")
                                && !nsAllowedKeys.contains(e.getKeyCode())) {
                        return false;
                    }
                }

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
                        jTableOrders.editCellAt(jTableOrders.getSelectedRow(), 4);
                        jTableOrders.transferFocus();
                        e.consume();
                        return true;
                    case java.awt.event.KeyEvent.VK_ENTER:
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


                return false;
            }

        };

        if (UgoConfig.readBool("kasa.touchscreen")) {
            tce = new TSKTableCellEditor(k, dispi);
        }

        getFrame().setTitle(UgoConfig.UGO_VER + "                    comp:" + UgoConfig.readInt("comp.broj")
                + "            IP: " + UgoConfig.readGlobal("general.kasa_glavna_ip"));

        jBtnSelectionRemove.setBackground(new java.awt.Color(255, 72, 0));
        imeKonobara = imeK;

        if (UgoConfig.readBoolGlobal("general.discount")) {
            System.out.println("Tu sam na F7");
            btnPopust.setAction(new Discount());
        } else {
            btnPopust.setEnabled(false);
        }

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
        menuOrderControl.setEnabled(false);
        if(k.getUser().isTempUser()) {
        	menuTools.add(menuOrderControl);
        }
        
        menuTools.setText(Language.get("Alati"));
        menuTools.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 15));
        menuTools.setSize(100, 20);
        menuBar.add(menuTools);
        menuBar.add(new javax.swing.JLabel("            "));
        menuBar.add(reportsMenu);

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

                if (selection != null) {
                    // Find the index of the selected translated string
                    int index = 1; // Default to "Redosljed unosa"
                    for (int i = 0; i < choicesTranslated.length; i++) {
                        if (choicesTranslated[i].equals(selection)) {
                            index = i;
                            break;
                        }
                    }
                    // Save the corresponding original string ("Abecedu", etc.)
                    UgoConfig.writeGlobal("product.sort", choices[index]);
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
                bcd.setVisible(enabled);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                if (!kasa.selectedTable.isDelivery()) {
                    jTableOrders.setBackground(new java.awt.Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));
                }
            }
        });
        menuItemTableOrdersBackgroundColor.setText(Language.get("Pozadinska boja narudzbe"));
        menuItemTableOrdersBackgroundColor.setVisible(true);
        menuTaxes.add(menuItemTableOrdersBackgroundColor);

        webReportsPasswordMenuItem.setAction(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                String newPassword = null;

                JPanel panel = new JPanel();
                panel.setLayout(new GridLayout(0, 2));
                JLabel label = new JLabel(Language.get("Nova lozinka:"));
                JPasswordField pass = new JPasswordField();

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

                if (option == JOptionPane.OK_OPTION) {
                    newPassword = new String(pass.getPassword()).trim();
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

                    UgoConfig.writeGlobal("webreports.izvjestaji.enabled", chkEnabled.isSelected() ? "yes" : "no");

                    UgoConfig.writeGlobal("webprimke.enabled", chkWebPrimke.isSelected() ? "yes" : "no");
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

        jLabelOffline.setVisible("yes".equalsIgnoreCase(System.getProperty("application.offline")));
        jCheckBoxMenuItem1.setText(Language.get("Offline rad"));
        jCheckBoxMenuItem1.setSelected("yes".equalsIgnoreCase(System.getProperty("application.offline")));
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
                dialog.setLocationRelativeTo(menuNovosti);

                // Request focus on close button after dialog is shown
                SwingUtilities.invokeLater(() -> closeButton.requestFocusInWindow());

                dialog.setVisible(true);
            }
        });
        offlineBlinkTimer = new Timer(500, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                jLabelOffline.setVisible(!jLabelOffline.isVisible());
            }
        });
        if ("yes".equalsIgnoreCase(System.getProperty("application.offline"))) {
            offlineBlinkTimer.start();
        }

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
        brisanjeIndexaMenuItem.setText(Language.get("Brisanje Indexa"));
        brisanjeIndexaMenuItem.setForeground(java.awt.Color.RED);
        fileMenu.add(brisanjeIndexaMenuItem);

        // Black and white mode
        jCheckBoxMenuItemBlackAndWhite.setText(Language.get("Crno/bijeli mod"));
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
        this.kasa.addObserver(this);
        menuTaxes.setEnabled(this.kasa.getUser().isAdminOrGazda());
        if (menuERacuni != null) {
            menuERacuni.setVisible(this.kasa.getUser().isAdminOrGazda());
        }
        depositCash.setEnabled(this.kasa.getUser().isAdminOrGazda());

        if (!kasa.getUser().isAdminOrGazda() && !UgoConfig.readBoolGlobal("general.operater_gleda_primke")) {
            menuReceivings.setEnabled(false);
        }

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
        if (UgoConfig.readBoolGlobal("general.allways_offline")) {
            jLabelOffline.setVisible(false);
        }

        Timer t = new Timer(1000, new updateClockAction());
        t.start();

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

        jTableOrders.setBackground(new java.awt.Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));

        jButtonCook.setBackground(new java.awt.Color(92, 151, 70));
        jButtonCook.setForeground(new java.awt.Color(255, 255, 255));
        btnSelTable.setBackground(new java.awt.Color(92, 151, 70));
        btnSelTable.setForeground(new java.awt.Color(255, 255, 255));
        btnSelTable.setFont(new Font("Arial", Font.BOLD, 15));
        jButtonCook.setAction(new SendToCookAction());
        jButtonSendPrntAll.setAction(new SendPrntrsAllAction());

        getFrame().addWindowFocusListener(new WindowAdapter() {

            @Override
            public void windowGainedFocus(WindowEvent e) {
                refresh();
            }
        });

        getFrame().addComponentListener(new ComponentListener() {

            @Override
            public void componentResized(ComponentEvent e) {
                int sel = tabsProductCategories.getSelectedIndex();
                tabsProductCategories.removeAll();
                refreshTabs();
                if (sel >= 0 && UgoConfig.readBoolGlobal("security.lock_product_groups")) {
                    tabsProductCategories.setSelectedIndex(sel);
                } else {
                    tabsProductCategories.setSelectedIndex(0);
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

        tableSelector = new TableSelector(null,
                Language.get("Odabir stola"),
                kasa.getAllTablesSel());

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
        int bac = tableSelector.selectedID;

        tableSelector = new TableSelector(null,
                Language.get("Odabir stola"),
                kasa.getAllTablesSel());
        tableSelector.selectedID = bac;
        tableSelector.setVisible(enabled);
        setCurTable(Integer.valueOf(tableSelector.selectedID));

        getFrame().setVisible(true);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

        toggleTableState(kasa.selectedTable);
        Log.log(Log.ACTION.ODABIR_STOLA, "Ulaz na stol: " + kasa.selectedTable.toString());
    }
});

        buttonGroupSlijedovi.add(jToggleButtonSlijed1);
        buttonGroupSlijedovi.add(jToggleButtonSlijed2);
        buttonGroupSlijedovi.add(jToggleButtonSlijed3);
        buttonGroupSlijedovi.add(jToggleButtonSlijed4);
        jToggleButtonSlijed1.setAction(new ChangeSlijedAction(1));
        jToggleButtonSlijed2.setAction(new ChangeSlijedAction(2));
        jToggleButtonSlijed3.setAction(new ChangeSlijedAction(3));
        jToggleButtonSlijed4.setAction(new ChangeSlijedAction(4));
        jToggleButtonSlijed2.setSelected(true);

        if (!UgoConfig.readBoolGlobal("general.order_details")) {
            jToggleButtonSlijed1.setEnabled(false);
            jToggleButtonSlijed2.setEnabled(false);
            jToggleButtonSlijed3.setEnabled(false);
            jToggleButtonSlijed4.setEnabled(false);
        }

        jBtnSelectionUp.setAction(new TableActionUp());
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
        jBtnIzdatnica.setEnabled(UgoConfig.readBoolGlobal("izdatnica.use"));
        jBtnIzdatnica.setVisible(UgoConfig.readBoolGlobal("izdatnica.use"));

        jBtnTableCheckout.setText(Language.get("KART"));
        jButtonCook.setText(Language.get("NAR"));
        jButtonCook.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 15)); // NOI18N
        jButtonCook.setEnabled(UgoConfig.readBoolGlobal("order.enabled"));

        jButtonSendPrntAll.setEnabled(UgoConfig.readBoolGlobal("order.enabled"));
        jButtonSendPrntAll.setText(Language.get("NS"));

        jButtonLoyality.setAction(new Loyality());
        jButtonLoyality.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 15)); // NOI18N
        jButtonLoyality.setEnabled(UgoConfig.readBoolGlobal("general.discount") && UgoConfig.readBoolGlobal("loyality"));
        jButtonLoyality.setBackground(new java.awt.Color(62, 117, 167));
        jButtonLoyality.setForeground(new java.awt.Color(255, 255, 255));
        jButtonLoyality.setText(Language.get("LOY"));

        jButtonPromenaNacinaPlacanja.setAction(new BillingSummaryAction());
        jButtonPromenaNacinaPlacanja.setText(Language.get("PNP"));
        jButtonPromenaNacinaPlacanja.setEnabled((UgoConfig.readBoolGlobal("security.barman_can_see_receipts") || kasa.getUser().isAdminOrGazda()));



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

                SpringUtilities.makeCompactGrid(panel, 2, 2, 6, 6, 6, 6);

                txt.requestFocusInWindow();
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
        btnNapojnica.setAction(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {

                UTable swinga = kasa.selectedTable;
                Sale.isAllOrder = false;
                Log.napojnica("Klik na gumb NAPOJNICA (ugostiteljstvo). Stol: " + swinga.toString()
                        + ", iznos računa: " + swinga.getPrice(), kasa.getUser());
                if (swinga.getPrice().compareTo(java.math.BigDecimal.ZERO) > 0) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                    KeyPadPanelNapojnica napojnicaPanel = new KeyPadPanelNapojnica(null, true,true,true, swinga.getPrice());
                    napojnicaPanel.setAlwaysOnTop(true);
                    napojnicaPanel.setVisible(enabled);
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                    
                    System.out.println("Iz Dialog text: " + napojnicaPanel.unesenaVrijednost);
                
                    
                    Log.napojnica("Modal NAPOJNICA (ugostiteljstvo) - unesena vrijednost: " + napojnicaPanel.unesenaVrijednost
                            + ", stol: " + swinga.toString(), kasa.getUser());

                    if (napojnicaPanel.unesenaVrijednost.compareTo(new java.math.BigDecimal(20)) > 0) {
                        MsgBox.show("Jeste li sigurni da želite unijeti napojnicu od: " + napojnicaPanel.unesenaVrijednost + " EUR", dispi, 1);
                        if (isPorukaNapojnicaVelika) {
                            isPorukaNapojnicaVelika = false;
                            Log.napojnica("Odustao od velike napojnice (>20 EUR): " + napojnicaPanel.unesenaVrijednost
                                    + " EUR, stol: " + swinga.toString(), kasa.getUser());
                            return;
                        }
                    }

                    if (napojnicaPanel.unesenaVrijednost != null && napojnicaPanel.unesenaVrijednost.compareTo(BigDecimal.ZERO) != 0) {
                        Sale.napojnica = napojnicaPanel.unesenaVrijednost;
                        Log.napojnica("Unos napojnice (ugostiteljstvo) - iznos: " + napojnicaPanel.unesenaVrijednost
                                + " EUR, stol: " + swinga.toString(), kasa.getUser());
                        TableActionNapojnica tableActionNapojnica = new TableActionNapojnica();
                        tableActionNapojnica.actionPerformed(new ActionEvent(this, 1001, "CommandString"));
                    }
            } else {
                    Log.napojnica("Pokušaj unosa napojnice odbijen - račun je 0 (ugostiteljstvo). Stol: "
                            + swinga.toString(), kasa.getUser());
                    MsgBox.show(Language.get("Račun je 0, pa se ne može unjeti napojnica."), dispi);            
            }


            }
        });
        btnDodNapojnica.setAction(new TipsSummaryAction());
        btnDodNapojnica.setText(Language.get("Dod Napoj"));
        btnDodNapojnica.setForeground(new java.awt.Color(255, 255, 0));
        btnTipkovnica.setAction(new AbstractAction(){
            
        @Override
        public void actionPerformed(ActionEvent e) {
            String vkPath = "C:\\wamp\\www\\zzdesk\\FreeVK.exe";
            File vkFile = new File(vkPath);

            // Ako ne postoji
            if (!vkFile.exists()) {
                try {
                    URL downloadUrl = new URL("https://freevirtualkeyboard.com/FreeVK.exe");
                    InputStream in = downloadUrl.openStream();
                    FileOutputStream fout = new FileOutputStream(vkFile);

                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        fout.write(buffer, 0, len);
                    }

                    fout.close();
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(null, "Greška pri downloadu FreeVK.exe:\n" + ex.getMessage(), "Greška", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            // Pokreni program
            try {
                new ProcessBuilder(vkPath).start();
            } catch (IOException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(null, "Greška pri pokretanju FreeVK.exe:\n" + ex.getMessage(), "Greška", JOptionPane.ERROR_MESSAGE);
            }
        }
    });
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

        reportCustomerSales.setAction(new ReportCustomerSales());
        reportCustomerSales.setText(Language.get("Promet po kupcima"));

        reportDelivererSales.setAction(new ReportDelivererSales());
        reportDelivererSales.setText(Language.get("Promet po dostavljačima"));

        reportSoldByHours.setAction(new ReportSoldByHoursAction());
        reportSoldByHours.setText(Language.get("Prodano po satima"));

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
        depositCash.setEnabled(this.kasa.getUser().isAdminOrGazda());

        officeSettings.setAction(new OfficeSettingsAction());
        officeSettings.setText(Language.get("Podaci poslovnog prostora"));

        menuPartialBill.setAction(new PartialBillAction());
        menuPartialBill.setText(Language.get("Parcijalni račun (PR)"));
        
        menuOpenTables.setAction(new OpenTablesAction());
        menuOpenTables.setText(Language.get("Otvoreni stolovi"));
        
        menuOrderControl.setAction(new OrderControlAction());
        menuOrderControl.setText(Language.get("Pregledi"));
        
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

        jPanel1.setBackground(new java.awt.Color(28, 45, 61));
        jPanel2.setBackground(new java.awt.Color(28, 45, 61));
        mainPanel.setBackground(new java.awt.Color(28, 45, 61));
        
        jLabel1.setBackground(new java.awt.Color(28, 45, 61));
        jLabel2.setBackground(new java.awt.Color(28, 45, 61));
        jLabel3.setBackground(new java.awt.Color(28, 45, 61));
        jLabel4.setBackground(new java.awt.Color(28, 45, 61));
        jLabel5.setBackground(new java.awt.Color(28, 45, 61));
        
        jLabelTablePrice.setBackground(new java.awt.Color(28, 45, 61));
        
        jTableOrders.setBackground(new java.awt.Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));
        
        
        menuBar.setBackground(new java.awt.Color(245, 244, 231));
        

        btnLadica.setAction(new AbstractAction("Ladica") {

            @Override
            public void actionPerformed(ActionEvent e) {

                UgoPrintClient.sendToPrint("@@O\n");
            }
        });
        jButtonPR.setAction(new PartialBillAction());
        jButtonPR.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 15));
        jButtonPR.setText(Language.get("PR"));

        if (UgoConfig.readBoolGlobal("security.lock_product_groups")) {
            tabsProductCategories.setSelectedIndex(UgoConfig.lockTab);
        }

        if (!UgoConfig.readBoolGlobal("loyality")) {
            jButtonLoyality.setEnabled(false);
            jButtonLoyality.setVisible(false);
        }

        if (!UgoConfig.readBoolGlobal("dostava")) {
            jBtnTableDelivery.setEnabled(false);
            jBtnTableDelivery.setVisible(false);
        }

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

        try {
            jSplitPane.setDividerLocation(UgoConfig.readInt("divider_location"));
        } catch (Exception e) {
            //do nothing
        }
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
        
        translate();
        refresh();
        
        toggleTableState(this.kasa.selectedTable);
        
        if (UgoConfig.readBoolGlobal("general.show_changelog_on_start")) {
            changelog.doClick();
        }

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

        Integer autoTable = UgoConfig.readInt("kasa.default_sto");
        setCurTable(0);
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

}
