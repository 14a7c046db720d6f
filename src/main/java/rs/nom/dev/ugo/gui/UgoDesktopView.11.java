package rs.nom.dev.ugo.gui;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Label;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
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
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import rs.nom.dev.ugo.util.Observer;

/**
 * The main window view. mainPanel places the order table and product tabs in a split pane on the
 * left, the 295-pixel jPanel1 button column on the right, and a row of labels underneath.
 */
public class UgoDesktopView extends FrameView implements Observer {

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
     * Public and static, so all instances share one reference. Each run of initComponents replaces
     * it with that view's new label, so it always points at the label of the most recently built
     * view.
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

    // Creates the window's components, lays them out and builds the menu bar.
    private void initComponents() {
        // Every component is created before any is configured because the layouts reference
        // components across panels. jPanel1's layout holds jPanel2, and mainPanel's holds jPanel1
        // and the split pane.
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

        // Resources are looked up by the key "<component>.<property>" for this class. The setName
        // values match those prefixes, so renaming a component means renaming its bundle keys too.
        ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap(UgoDesktopView.class);
        mainPanel.setBackground(resourceMap.getColor("mainPanel.background")); // NOI18N
        // Width may shrink to 0, but height never drops below 200.
        mainPanel.setMinimumSize(new java.awt.Dimension(0, 200));
        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setPreferredSize(new java.awt.Dimension(1024, 700));

        jPanel1.setBackground(resourceMap.getColor("jPanel1.background")); // NOI18N
        jPanel1.setName("jPanel1"); // NOI18N
        // mainPanel's layout adds jPanel1 with an explicit preferred width of 295, so the 170 set
        // here does not decide its width.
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
        // jPanel1's layout fixes the height at 51. Its horizontal group uses DEFAULT_SIZE for the
        // minimum, so only the 79-pixel minimum width here still applies.
        jButtonCook.setMaximumSize(new java.awt.Dimension(79, 30));
        jButtonCook.setMinimumSize(new java.awt.Dimension(79, 30));
        jButtonCook.setName("jButtonCook"); // NOI18N
        jButtonCook.setPreferredSize(new java.awt.Dimension(79, 30));

        jPanel4.setBackground(resourceMap.getColor("jPanel4.background")); // NOI18N
        jPanel4.setName("jPanel4"); // NOI18N
        // One row, any number of columns, 5-pixel horizontal gaps, so the four toggle buttons
        // split the width equally. At the 278 pixels jPanel1 gives this panel, each gets (278 - 3
        // × 5) / 4 ≈ 65 pixels.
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

        // The selection buttons share keys. Up, Add, Down, Substract, Qty and Remove all take
        // their foreground from jBtnSelectionSubstract.foreground and their font from
        // jBtnSelectionUp.font. Down, Substract, Qty and Remove also take their background from
        // jBtnSelectionSubstract.background. Changing one of those keys restyles the whole group.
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
        // ActionEvents from this button carry the bundle value as their command, not the button
        // text. AbstractButton falls back to the text only when the command is null.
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

        // A literal RGB value, so the bundle has no effect on this background. The same holds for
        // jBtnTableCheckout below.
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
        // In jPanel2's layout this button gets a preferred width of 136 and a fixed height of 52.
        // Of the sizes set here, only the 65-pixel minimum width still takes part.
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

        // This is org.jdesktop.layout.GroupLayout, built with add() and its own alignment
        // constants. Parts written against javax.swing.GroupLayout (addComponent, Alignment) do
        // not mix with it.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // jBtnTableCash spans the whole width with a 287-pixel minimum. Below it are three rows.
        // The first is jLabelTablePrice (minimum 212, grows) with jButtonLogoff fixed at 71. The
        // second is a left column with a minimum of 136. The third is a right column with a
        // minimum of 145. For example, 136 + 145 plus the related gap roughly matches the 287 of
        // the cash button.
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
        // From top to bottom: a baseline row of four buttons 50–52 pixels high, then R1
        // trailing-aligned, so its bottom lines up with jBtnTableCheckout under PR and the payment
        // change button. Next come the price label (40) and logoff (41), and last jBtnTableCash at
        // a fixed 79.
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

        // Background and font come from btnNapojnica's keys, while the foreground and text are
        // literals. The bundle therefore controls only part of this button's look.
        btnDodNapojnica.setBackground(resourceMap.getColor("btnNapojnica.background")); // NOI18N
        btnDodNapojnica.setFont(resourceMap.getFont("btnNapojnica.font")); // NOI18N
        btnDodNapojnica.setForeground(new Color(255, 255, 0));
        // A literal, so this text does not change with the resource bundle or the locale.
        btnDodNapojnica.setText("Dod Napoj");
        btnDodNapojnica.setName("btnDodNapojnica"); // NOI18N
        btnDodNapojnica.setPreferredSize(new java.awt.Dimension(70, 70));

        btnTipkovnica.setBackground(resourceMap.getColor("btnTipkovnica.background")); // NOI18N
        btnTipkovnica.setFont(resourceMap.getFont("btnTipkovnica.font")); // NOI18N
        btnTipkovnica.setForeground(resourceMap.getColor("btnTipkovnica.foreground")); // NOI18N
        btnTipkovnica.setText(resourceMap.getString("btnTipkovnica.text")); // NOI18N
        btnTipkovnica.setName("btnTipkovnica"); // NOI18N
        btnTipkovnica.setPreferredSize(new java.awt.Dimension(70, 70));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The top row is an 18-pixel indent, btnSelTable fixed at 169, an 18-pixel gap and
        // jButtonCook. This row shares a non-resizable group with jPanel4, which is fixed at 278.
        // With Cook at its 79-pixel minimum the row totals 169 + 18 + 79 = 266. The group is 278
        // wide, so Cook stretches to 278 - 187 = 91. Below that are three button columns with
        // preferred widths 87, 87 and 85, then a 60-pixel gap before jLabelAkcijskeCene. jPanel2
        // is on its own row at its preferred width.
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
        // In the three button rows, each parallel group is non-resizable, so it takes the height
        // of its tallest preferred member. Members declared 0, 0, MAX stretch to that height. For
        // example, the Add row gets max(55, 48) = 55 from Up and Popust, the Ladica row gets 49,
        // and the Qty row gets 47. jLabelAkcijskeCene sits in parallel at the top at a fixed 14
        // pixels.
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
        // The accessible name and description come from the bundle, separately from the button's
        // visible text.
        jBtnSelectionUp.getAccessibleContext().setAccessibleName(resourceMap.getString("jBtnSelectionUp.AccessibleContext.accessibleName")); // NOI18N
        jBtnSelectionUp.getAccessibleContext().setAccessibleDescription(resourceMap.getString("jBtnSelectionUp.AccessibleContext.accessibleDescription")); // NOI18N

        jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
        jLabel1.setForeground(resourceMap.getColor("jLabel1.foreground")); // NOI18N
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        // In a vertical split the location is measured from the top, so the order table starts 250
        // pixels tall. The divider is 20 pixels thick.
        jSplitPane.setDividerLocation(250);
        jSplitPane.setDividerSize(20);
        jSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jSplitPane.setName("jSplitPane"); // NOI18N

        // The divider location set above decides the initial height of the table, not the
        // preferred height of 0 set here.
        jScrollPane1.setMaximumSize(new java.awt.Dimension(32767, 400));
        jScrollPane1.setName("jScrollPane1"); // NOI18N
        jScrollPane1.setPreferredSize(new java.awt.Dimension(454, 0));

        jTableOrders.setBorder(BorderFactory.createEtchedBorder());
        jTableOrders.setFont(resourceMap.getFont("jTableOrders.font")); // NOI18N
        // The model starts with no rows. The names given here belong to the model only; the
        // headers actually shown are replaced from the resource bundle further down.
        jTableOrders.setModel(new DefaultTableModel(new Object [][] {

            }, new String [] { "Opis proizvoda", "Koli\u010dina", "Cijena", "Komentar", "Ukupno"  }) {
            // Column 1 is declared Float, so JTable uses its Number renderer, which right-aligns.
            // The Object columns are drawn from toString and left-aligned.
            Class[] types = new Class [] {Object.class, Float.class, Object.class, String.class, Object.class};
            // Only column 3 accepts edits, through JTable's default String editor. Every other
            // cell rejects them.
            boolean[] canEdit = new boolean [] {false, false, false, true, false};

            // Indexes the types array directly, so a columnIndex of 5 or more throws
            // ArrayIndexOutOfBoundsException. A new column needs an entry in both types and
            // canEdit.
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
        // These header values and widths live on the TableColumn objects, not in the model. If the
        // model is replaced or fires a structure change, JTable rebuilds its columns from the
        // model. They then revert to the model names and default widths.
        jTableOrders.getColumnModel().getColumn(0).setHeaderValue(resourceMap.getString("jTableOrders.columnModel.title0")); // NOI18N
        // Columns 1, 2 and 4 are capped at 100 pixels and column 3 at 150. Column 0 has no cap, so
        // it absorbs any width left over.
        jTableOrders.getColumnModel().getColumn(1).setMaxWidth(100);
        jTableOrders.getColumnModel().getColumn(1).setHeaderValue(resourceMap.getString("jTableOrders.columnModel.title1")); // NOI18N
        jTableOrders.getColumnModel().getColumn(2).setPreferredWidth(100);
        jTableOrders.getColumnModel().getColumn(2).setMaxWidth(100);
        jTableOrders.getColumnModel().getColumn(2).setHeaderValue(resourceMap.getString("jTableOrders.columnModel.title2")); // NOI18N
        jTableOrders.getColumnModel().getColumn(3).setPreferredWidth(100);
        jTableOrders.getColumnModel().getColumn(3).setMaxWidth(150);
        // Column 3 reads key title4 and column 4 reads key title3. When editing bundle titles,
        // keep this crossing in mind.
        jTableOrders.getColumnModel().getColumn(3).setHeaderValue(resourceMap.getString("jTableOrders.columnModel.title4")); // NOI18N
        jTableOrders.getColumnModel().getColumn(4).setMaxWidth(100);
        jTableOrders.getColumnModel().getColumn(4).setHeaderValue(resourceMap.getString("jTableOrders.columnModel.title3")); // NOI18N

        jSplitPane.setTopComponent(jScrollPane1);

        tabsProductCategories.setBackground(resourceMap.getColor("tabsProductCategories.background")); // NOI18N
        tabsProductCategories.setForeground(resourceMap.getColor("tabsProductCategories.foreground")); // NOI18N
        tabsProductCategories.setTabPlacement(JTabbedPane.BOTTOM);
        tabsProductCategories.setAutoscrolls(true);
        tabsProductCategories.setFont(resourceMap.getFont("tabsProductCategories.font")); // NOI18N
        // JSplitPane stops the divider at component minimum sizes. A 1-pixel minimum height lets
        // the divider be dragged almost to the bottom.
        tabsProductCategories.setMinimumSize(new java.awt.Dimension(5, 1));
        tabsProductCategories.setName("tabsProductCategories"); // NOI18N
        // For a VERTICAL_SPLIT, setRightComponent fills the bottom pane, so the product tabs sit
        // below the order table.
        jSplitPane.setRightComponent(tabsProductCategories);

        jLabelLastSaleAmount.setForeground(resourceMap.getColor("jLabelLastSaleAmount.foreground")); // NOI18N
        jLabelLastSaleAmount.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelLastSaleAmount.setText(resourceMap.getString("jLabelLastSaleAmount.text")); // NOI18N
        jLabelLastSaleAmount.setName("jLabelLastSaleAmount"); // NOI18N

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        // The split pane takes all spare width above its 743 minimum, and jPanel1 stays fixed at
        // 295. On the bottom row, jLabel1 keeps its natural width, a gap of at least 216 absorbs
        // the slack, and jLabelLastSaleAmount is fixed at 170 against the right edge.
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
        // The split pane starts 11 pixels below jPanel1's top, with minimum heights of 733 and
        // 744. Both grow with the window. The two labels below are aligned on their baselines.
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
        // The menu bar lays menus out along a row. The maximum width keeps this menu from
        // stretching across the spare space, and the 32767 height leaves the height unconstrained.
        fileMenu.setMaximumSize(new java.awt.Dimension(70, 32767));
        fileMenu.setName("fileMenu"); // NOI18N
        fileMenu.setPreferredSize(new java.awt.Dimension(40, 40));

        // Starts checked.
        jCheckBoxMenuItem1.setSelected(true);
        jCheckBoxMenuItem1.setText(resourceMap.getString("jCheckBoxMenuItem1.text")); // NOI18N
        jCheckBoxMenuItem1.setName("jCheckBoxMenuItem1"); // NOI18N
        fileMenu.add(jCheckBoxMenuItem1);

        exitMenuItem.setName("exitMenuItem"); // NOI18N
        // A literal, unlike the other menu texts, which come from the bundle.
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
        // Action events from this menu carry the bundle value as their command.
        menuNovosti.setActionCommand(resourceMap.getString("menuNovosti.actionCommand")); // NOI18N
        menuNovosti.setFont(resourceMap.getFont("menuNovosti.font")); // NOI18N
        menuNovosti.setMaximumSize(new java.awt.Dimension(100, 32767));
        menuNovosti.setName("menuNovosti"); // NOI18N
        menuNovosti.setPreferredSize(new java.awt.Dimension(40, 40));
        menuBar.add(menuNovosti);
        // The accessible name is read from a key named after menuTaxes1, not menuNovosti.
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

        // FrameView shows whatever is handed over here. It comes last so that all layouts and
        // menus are complete first.
        setComponent(mainPanel);
        setMenuBar(menuBar);

    }

}
