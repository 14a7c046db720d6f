/*
 * A Swing dialog that reconciles warehouse stock in the articles table with items of e-invoices
 * whose external status is in VALID_STATUSES and whose is_odradjeno_skladiste flag is still unset.
 * The first tab shows diagnostic counts and a per-article preview of pending deductions. On days
 * 1–5 an admin can run a sync that subtracts those quantities and flags the items inside one
 * transaction, with stock snapshots logged before and after. Search and a password-checked manual
 * stock correction share the tab. The second tab lists invoices in a date range and shows each
 * one's items from a cache rebuilt on every load. All database access goes through ActiveJDBC's
 * static Base on the calling thread.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.services.Log;

public class SkladisteSyncDialog extends JDialog {

    // Statusi e-računa koji ulaze u obradu
    private static final String[] VALID_STATUSES = {
        "FISCALIZATION:OK",
        "FISCALIZATION_PAYMENT_REPORT:OK",
        "FISCALIZATION_PAYMENT_REPORT:ERROR",
        "FISCALIZATION_REJECTION_REPORT:OK",
        "FISCALIZATION_REJECTION_REPORT:ERROR",
        "FISCALIZATION_NOT_DELIVERED_REPORT:OK"
    };

    // Komponente
    private JLabel lblPrviEracunId;
    /**
     * Diagnostic labels that loadDijagnostika overwrites; each keeps its "-" placeholder text
     * until its query returns a row.
     */
    private JLabel lblZadnjiEracunId;
    private JLabel lblEracuniBezStavki;
    private JLabel lblNeobradjenihStavki;
    private JLabel lblNeobradjenihMaloprodaja;
    private JLabel lblNeobradjenihUgo;

    /**
     * Preview of per-article deductions. Its read-only model is cleared and rebuilt by
     * loadStanjePrije at construction, on refresh (button or F5) and after a saved manual
     * correction.
     */
    private JTable tablePrije;
    private DefaultTableModel modelPrije;

    /**
     * Refilled by loadStanjePoslije after a successful sync with up to 100 non-service articles
     * and their current amounts, ordered by name.
     */
    private JTable tablePoslije;
    private DefaultTableModel modelPoslije;

    /**
     * Search input and result table; a selected result row feeds the correction form through the
     * selection listener set up in createPretragaPanel.
     */
    private JTextField txtPretraga;
    private JTable tablePretraga;
    private DefaultTableModel modelPretraga;

    /**
     * Editable combo whose entries are "id - name" strings. The combo listener and spremiKorekciju
     * both recover the article id by splitting on " - " and parsing the first part, so
     * loadArtikliCombo and the search listener must keep producing that format.
     */
    private JComboBox<String> cmbArtikl;
    private JTextField txtTrenutnoStanje;
    private JTextField txtNovoStanje;

    /**
     * Shared log area. appendLog adds timestamped lines to it, while loadLogPovijest replaces its
     * whole content with stored history.
     */
    private JTextArea txtLog;

    /**
     * The sync button's enabled state is recomputed from isAdmin and the current day when the
     * footer is built and again after every sync attempt.
     */
    private JButton btnSinkronizacija;
    private JButton btnOsvjezi;
    private JButton btnSpremiKorekciju;

    // Komponente za drugi tab - Pregled po E-Računu
    private JTextField txtDatumOd;
    /**
     * Both date fields are read-only and are written only at construction or by the calendar
     * popup, always in the dd.MM.yyyy pattern, so loadPregledPoEracunu can normally parse them.
     */
    private JTextField txtDatumDo;
    private JTable tablePoEracunu;
    private DefaultTableModel modelPoEracunu;
    private JTable tableStavkeRacuna;
    private DefaultTableModel modelStavkeRacuna;
    private JTabbedPane tabbedPane;
    private JLabel lblSummary;
    /**
     * Keyed by the raw eracun_id values from the item query. Lookups from the master table succeed
     * only when those values equal the ids from the invoice query. Cleared and refilled on every
     * "Učitaj".
     */
    private Map<Object, List<Map>> cacheStavkeRacuna = new HashMap<>(); // cache za brzo učitavanje

    /**
     * Kept in a field so the same instance can be removed from the global KeyboardFocusManager
     * when the window closes.
     */
    private KeyEventDispatcher localKeyDispatcher;

    /**
     * Both flags are computed once in the constructor before initComponents, because the header
     * and footer builders read them.
     */
    private boolean isAdmin;
    private boolean isRetailMode;

    /**
     * Four fixed decimals with grouping, e.g. 1234.5 becomes "1,234.5000"; the actual grouping and
     * decimal symbols follow the default locale.
     */
    private DecimalFormat df = new DecimalFormat("#,##0.0000");
    /**
     * Full timestamp pattern used for log lines, sync snapshot headers and stored log history.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Date-only pattern used both to print and to parse the filter fields and the calendar
     * selection.
     */
    private SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Builds the UI, fills it from the database, then installs a key filter that lives only as
     * long as the window.
     */
    public SkladisteSyncDialog(Frame parent, boolean modal) {
        super(parent, "Sinkronizacija skladišta s E-RAČUNIMA", modal);

        // Provjeri admin
        User user = UgoDesktopView.getUser();
        // Only user_level_id 1 counts as admin. A missing user or a null level gives false,
        // because Integer.valueOf(1).equals(null) is false rather than throwing.
        this.isAdmin = user != null && Integer.valueOf(1).equals(user.getInteger("user_level_id"));

        // Provjeri retail mode
        this.isRetailMode = (parent != null && parent.getClass().getName().contains("Retail")) 
            || UgoConfig.readBoolGlobal("general.retail");

        // initComponents must run first, since the loaders write into models and labels it
        // creates. loadLogPovijest runs last and replaces the log area text, so lines appended by
        // the earlier loaders do not remain.
        initComponents();
        loadDijagnostika();
        loadStanjePrije();
        loadLogPovijest();

        // Fixed size set before centring, so setLocationRelativeTo uses the final dimensions.
        setSize(1100, 800);
        setLocationRelativeTo(parent);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Guta slovne tipke i Insert dok fokus nije u polju za unos
        localKeyDispatcher = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                // Only KEY_PRESSED events are examined; every other event id is passed on
                // unchanged.
                if (e.getID() != KeyEvent.KEY_PRESSED) {
                    return false;
                }

                // The dispatcher is registered application-wide, so it sees keys meant for any
                // window. While this dialog is hidden it lets everything through.
                if (!isVisible()) {
                    return false;
                }

                int keyCode = e.getKeyCode();
                // VK_A to VK_Z is a contiguous range of key codes, so this catches every letter
                // key plus Insert.
                if ((keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z) || keyCode == KeyEvent.VK_INSERT) {
                    Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                    // Text fields, the text area and the combo keep letters so typing still works
                    // there. Any other focus owner, such as a table or button, gets no letter or
                    // Insert press.
                    if (focused != null && (focused instanceof JTextField
                            || focused instanceof JTextArea
                            || focused instanceof JComboBox)) {
                        return false;
                    }

                    // Returning true marks the event as dispatched, so the focus manager does not
                    // deliver it to the focused component.
                    e.consume();
                    return true;
                }

                return false;
            }
        };
        // Registration is global, so it must be paired with the removals in the window listener or
        // the filter would stay active after the dialog is gone.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(localKeyDispatcher);
        
        // Both events are handled because dispose() from the Zatvori button or ESC fires only
        // windowClosed, while the title-bar close fires windowClosing. Removing a dispatcher that
        // is no longer registered does nothing, so the second removal is harmless.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(localKeyDispatcher);
            }
            
            @Override
            public void windowClosed(WindowEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(localKeyDispatcher);
            }
        });
    }

    private void initComponents() {
        // BorderLayout gaps of 10 pixels plus a 15-pixel empty border around the content pane.
        // Header goes north, tabs centre, buttons south.
        setLayout(new BorderLayout(10, 10));
        ((JPanel) getContentPane()).setBorder(new EmptyBorder(15, 15, 15, 15));

        // === HEADER ===
        JPanel headerPanel = createHeaderPanel();
        add(headerPanel, BorderLayout.NORTH);

        // === TABBED PANE ===
        tabbedPane = new JTabbedPane();
        tabbedPane.setFont(new Font("Segoe UI", Font.BOLD, 12));

        // Tab 1: Sinkronizacija
        JPanel tab1Panel = createTab1SinkronizacijaPanel();
        tabbedPane.addTab("Sinkronizacija", tab1Panel);

        // Tab 2: Pregled po E-Računu
        JPanel tab2Panel = createTab2PregledPoEracunuPanel();
        tabbedPane.addTab("Pregled po E-Računu", tab2Panel);

        add(tabbedPane, BorderLayout.CENTER);

        // === FOOTER - GUMBI ===
        JPanel footerPanel = createFooterPanel();
        add(footerPanel, BorderLayout.SOUTH);

        // Shortcuts are bound on the root pane after all components exist, so they work whichever
        // child has focus.
        setupKeyboardShortcuts();
    }

    // ========================================
    // TAB 1: Sinkronizacija
    // ========================================
    private JPanel createTab1SinkronizacijaPanel() {
        // Builds the sync tab: diagnostics and the pending-deduction table in the upper split,
        // search, correction and log in the lower split.
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));

        // Split pane za gornji i donji dio
        JSplitPane mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        // The upper half receives 60% of any extra height when the dialog is resized.
        mainSplit.setResizeWeight(0.6);

        // === GORNJI DIO: Dijagnostika + Tablica ===
        JPanel topPanel = new JPanel(new BorderLayout(10, 10));

        // DIJAGNOSTIKA PANEL
        JPanel dijagnostikaPanel = createDijagnostikaPanel();
        topPanel.add(dijagnostikaPanel, BorderLayout.NORTH);

        // TABLICA ARTIKALA KOJI ČEKAJU SINKRONIZACIJU
        JPanel tablicePanel = createTablicePanel();
        topPanel.add(tablicePanel, BorderLayout.CENTER);

        mainSplit.setTopComponent(topPanel);

        // === DONJI DIO: Pretraga, korekcija i log ===
        JPanel bottomPanel = new JPanel(new BorderLayout(10, 10));

        // Pretraga artikla (lijevo) + RUČNA KOREKCIJA (desno)
        JPanel pretragaKorekcijaPanel = new JPanel(new GridLayout(1, 2, 10, 0));
        // A 1×2 GridLayout gives search and correction equal widths.
        pretragaKorekcijaPanel.add(createPretragaPanel());
        pretragaKorekcijaPanel.add(createKorekcijaPanel());
        bottomPanel.add(pretragaKorekcijaPanel, BorderLayout.CENTER);

        // Log panel (uvijek vidljiv)
        JPanel logPanel = createLogPanel();
        bottomPanel.add(logPanel, BorderLayout.SOUTH);

        mainSplit.setBottomComponent(bottomPanel);

        mainPanel.add(mainSplit, BorderLayout.CENTER);

        return mainPanel;
    }

    // ========================================
    // TAB 2: Pregled po E-Računu
    // ========================================
    private JPanel createTab2PregledPoEracunuPanel() {
        // Builds the invoice overview: date filter on top, invoices and their items side by side,
        // summary at the bottom. Nothing is loaded until "Učitaj" is pressed.
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // === GORNJI DIO: Filter po datumu ===
        JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        filterPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(new Color(52, 152, 219), 2),
            " FILTER PO DATUMU ",
            TitledBorder.LEFT,
            TitledBorder.TOP,
            new Font("Segoe UI", Font.BOLD, 11),
            new Color(52, 152, 219)
        ));

        // Od datum
        filterPanel.add(new JLabel("Od:"));
        // Non-editable so the only way to change the date is the calendar popup. The white
        // background keeps it looking like an input.
        txtDatumOd = new JTextField(10);
        txtDatumOd.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        txtDatumOd.setEditable(false);
        txtDatumOd.setBackground(Color.WHITE);
        // Default: prvi dan u mjesecu
        Calendar calOd = Calendar.getInstance();
        // Defaults to the first day of the current month. The time of day stays set but only the
        // date is printed.
        calOd.set(Calendar.DAY_OF_MONTH, 1);
        txtDatumOd.setText(sdfDate.format(calOd.getTime()));
        
        JPanel panelOd = new JPanel(new BorderLayout(0, 0));
        panelOd.add(txtDatumOd, BorderLayout.CENTER);
        JButton btnCalendarOd = new JButton("📅");
        btnCalendarOd.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 12));
        btnCalendarOd.setPreferredSize(new Dimension(30, 25));
        btnCalendarOd.setMargin(new Insets(0, 0, 0, 0));
        // The popup writes the chosen date back into txtDatumOd and closes itself.
        btnCalendarOd.addActionListener(e -> showCalendarPopup(btnCalendarOd, txtDatumOd));
        panelOd.add(btnCalendarOd, BorderLayout.EAST);
        filterPanel.add(panelOd);

        // Do datum
        filterPanel.add(new JLabel("Do:"));
        txtDatumDo = new JTextField(10);
        txtDatumDo.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        txtDatumDo.setEditable(false);
        txtDatumDo.setBackground(Color.WHITE);
        txtDatumDo.setText(sdfDate.format(new Date())); // danas
        
        JPanel panelDo = new JPanel(new BorderLayout(0, 0));
        panelDo.add(txtDatumDo, BorderLayout.CENTER);
        JButton btnCalendarDo = new JButton("📅");
        btnCalendarDo.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 12));
        btnCalendarDo.setPreferredSize(new Dimension(30, 25));
        btnCalendarDo.setMargin(new Insets(0, 0, 0, 0));
        btnCalendarDo.addActionListener(e -> showCalendarPopup(btnCalendarDo, txtDatumDo));
        panelDo.add(btnCalendarDo, BorderLayout.EAST);
        filterPanel.add(panelDo);

        JButton btnUcitaj = new JButton("Učitaj");
        btnUcitaj.setFont(new Font("Segoe UI", Font.BOLD, 12));
        btnUcitaj.setBackground(new Color(52, 152, 219));
        btnUcitaj.setForeground(Color.WHITE);
        // Loading is explicit, so changing a date alone does not query the database.
        btnUcitaj.addActionListener(e -> loadPregledPoEracunu());
        filterPanel.add(btnUcitaj);

        panel.add(filterPanel, BorderLayout.NORTH);

        // === CENTAR: Split pane s računima i stavkama ===
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setResizeWeight(0.4);

        // LIJEVO: E-Računi (master tabela)
        JPanel leftPanel = new JPanel(new BorderLayout());
        leftPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(new Color(52, 152, 219), 1),
            " E-RAČUNI ",
            TitledBorder.LEFT,
            TitledBorder.TOP,
            new Font("Segoe UI", Font.BOLD, 11),
            new Color(52, 152, 219)
        ));

        String[] columnsRacuni = {"E-Račun ID", "Br. računa", "Datum", "Tip", "Status", "Br. stavki", "Obrađeno"};
        // Read-only model, so a double-click cannot start editing invoice data.
        modelPoEracunu = new DefaultTableModel(columnsRacuni, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        tablePoEracunu = new JTable(modelPoEracunu);
        tablePoEracunu.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        tablePoEracunu.setRowHeight(22);
        tablePoEracunu.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 11));
        // Single selection guarantees the listener only ever has one invoice to show.
        tablePoEracunu.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // Širine kolona
        tablePoEracunu.getColumnModel().getColumn(0).setPreferredWidth(70);
        tablePoEracunu.getColumnModel().getColumn(1).setPreferredWidth(100);
        tablePoEracunu.getColumnModel().getColumn(2).setPreferredWidth(80);
        tablePoEracunu.getColumnModel().getColumn(3).setPreferredWidth(60);
        tablePoEracunu.getColumnModel().getColumn(4).setPreferredWidth(140);
        tablePoEracunu.getColumnModel().getColumn(5).setPreferredWidth(60);
        tablePoEracunu.getColumnModel().getColumn(6).setPreferredWidth(100);

        // Listener za selekciju računa
        tablePoEracunu.getSelectionModel().addListSelectionListener(e -> {
            // Intermediate adjusting events during a mouse drag are skipped, so items load once
            // per final selection.
            if (!e.getValueIsAdjusting()) {
                int selectedRow = tablePoEracunu.getSelectedRow();
                // A row of -1, e.g. after setRowCount(0) empties the table, is ignored. For that
                // reason loadPregledPoEracunu clears the item table itself.
                if (selectedRow >= 0) {
                    // Column 0 holds the same eracun_id object that keys the cache, so it is
                    // passed through unformatted.
                    Object eracunId = modelPoEracunu.getValueAt(selectedRow, 0);
                    loadStavkeZaRacun(eracunId);
                }
            }
        });

        leftPanel.add(new JScrollPane(tablePoEracunu), BorderLayout.CENTER);
        splitPane.setLeftComponent(leftPanel);

        // DESNO: Stavke odabranog računa (detail tabela)
        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(new Color(39, 174, 96), 1),
            " STAVKE RAČUNA ",
            TitledBorder.LEFT,
            TitledBorder.TOP,
            new Font("Segoe UI", Font.BOLD, 11),
            new Color(39, 174, 96)
        ));

        String[] columnsStavke = {"Tip", "ID", "Naziv stavke", "Količina", "Obrađeno"};
        modelStavkeRacuna = new DefaultTableModel(columnsStavke, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        tableStavkeRacuna = new JTable(modelStavkeRacuna);
        tableStavkeRacuna.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        tableStavkeRacuna.setRowHeight(22);
        tableStavkeRacuna.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 11));

        // Renderer za količinu (desno poravnanje)
        DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        // Only alignment changes here. The quantity cells already hold strings produced by
        // formatBigDecimal.
        tableStavkeRacuna.getColumnModel().getColumn(3).setCellRenderer(rightRenderer);

        // Širine kolona
        tableStavkeRacuna.getColumnModel().getColumn(0).setPreferredWidth(90);
        tableStavkeRacuna.getColumnModel().getColumn(1).setPreferredWidth(50);
        tableStavkeRacuna.getColumnModel().getColumn(2).setPreferredWidth(250);
        tableStavkeRacuna.getColumnModel().getColumn(3).setPreferredWidth(70);
        tableStavkeRacuna.getColumnModel().getColumn(4).setPreferredWidth(70);

        rightPanel.add(new JScrollPane(tableStavkeRacuna), BorderLayout.CENTER);
        splitPane.setRightComponent(rightPanel);

        panel.add(splitPane, BorderLayout.CENTER);

        // === DONJI DIO: Sažetak ===
        JPanel summaryPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 5));
        summaryPanel.setBorder(BorderFactory.createTitledBorder("Sažetak"));
        summaryPanel.setBackground(new Color(236, 240, 241));
        // Placeholder until the first load; loadPregledPoEracunu replaces it with the invoice and
        // item counts.
        lblSummary = new JLabel("Učitajte podatke za prikaz sažetka");
        summaryPanel.add(lblSummary);
        panel.add(summaryPanel, BorderLayout.SOUTH);

        return panel;
    }

    private void loadPregledPoEracunu() {
        // All three are cleared before any query, so a parse or SQL failure leaves the tab empty
        // rather than showing data from an earlier range.
        modelPoEracunu.setRowCount(0);
        modelStavkeRacuna.setRowCount(0);
        cacheStavkeRacuna.clear();

        try {
            // Parse datuma
            Date dateOd = sdfDate.parse(txtDatumOd.getText().trim());
            Date dateDo = sdfDate.parse(txtDatumDo.getText().trim());

            // Gornja granica je početak sljedećeg dana (isključivo)
            Calendar calDo = Calendar.getInstance();
            calDo.setTime(dateDo);
            // Turning the inclusive "Do" day into an exclusive bound: choosing day D sends D+1 at
            // midnight, so "sent_at < D+1" keeps invoices sent at any time on D.
            calDo.add(Calendar.DAY_OF_MONTH, 1); // +1 dan
            dateDo = calDo.getTime();

            // Bounds are passed as yyyy-MM-dd strings. The invoice query inner-joins
            // eracun_stavke, so invoices without items are not listed. br_stavki counts every item
            // row of an invoice, including rows with no matching article or product.
            SimpleDateFormat sdfSql = new SimpleDateFormat("yyyy-MM-dd");

            // 1. Dohvati račune sa stavkama u periodu
            List<Map> racuni = Base.findAll(
                "SELECT e.id AS eracun_id, e.br_racuna, e.sent_at, e.tip_poruke, e.external_status, " +
                "COUNT(es.id) AS br_stavki " +
                "FROM eracun e " +
                "JOIN eracun_stavke es ON e.id = es.eracun_id " +
                "WHERE e.sent_at >= ? AND e.sent_at < ? " +
                "GROUP BY e.id, e.br_racuna, e.sent_at, e.tip_poruke, e.external_status " +
                "ORDER BY e.id DESC",
                sdfSql.format(dateOd), sdfSql.format(dateDo)
            );

            // 2. Dohvati MALOPRODAJA (article_id) i UGO (product_id bez article_id) stavke
            List<Map> sveStavke = Base.findAll(
                "SELECT es.id AS stavka_id, es.eracun_id, es.article_id, a.name AS naziv_stavke, " +
                "es.quantity, es.is_odradjeno_skladiste, 'MALOPRODAJA' AS tip_stavke " +
                "FROM eracun_stavke es " +
                "JOIN eracun e ON es.eracun_id = e.id " +
                "JOIN articles a ON es.article_id = a.id " +
                "WHERE es.article_id IS NOT NULL " +
                "AND e.sent_at >= ? AND e.sent_at < ? " +
                "UNION ALL " +
                "SELECT es.id AS stavka_id, es.eracun_id, es.product_id AS article_id, p.name AS naziv_stavke, " +
                "es.quantity, es.is_odradjeno_skladiste, 'UGO' AS tip_stavke " +
                "FROM eracun_stavke es " +
                "JOIN eracun e ON es.eracun_id = e.id " +
                "JOIN products p ON es.product_id = p.id " +
                "WHERE es.article_id IS NULL AND es.product_id IS NOT NULL " +
                "AND e.sent_at >= ? AND e.sent_at < ? " +
                "ORDER BY eracun_id DESC, stavka_id",
                sdfSql.format(dateOd), sdfSql.format(dateDo), sdfSql.format(dateOd), sdfSql.format(dateDo)
            );

            // 3. Populate cache po eracun_id
            for (Map stavka : sveStavke) {
                // The items arrive in two union branches: rows with article_id tagged MALOPRODAJA,
                // and rows with only product_id tagged UGO (the product id is aliased to
                // article_id). The inner joins to articles and products drop items whose target
                // row is missing.
                Object eracunId = stavka.get("eracun_id");
                // The first item of an invoice creates its list. Later items append in query
                // order, which is stavka_id within each invoice.
                if (!cacheStavkeRacuna.containsKey(eracunId)) {
                    cacheStavkeRacuna.put(eracunId, new ArrayList<>());
                }
                cacheStavkeRacuna.get(eracunId).add(stavka);
            }

            // 4. Populate master tabela (računi)
            for (Map row : racuni) {
                // The cast works because JDBC timestamp values are Date subclasses. A null sent_at
                // prints as "-".
                Date sentAt = (Date) row.get("sent_at");
                String externalStatus = (String) row.get("external_status");
                Object eracunId = row.get("eracun_id");
                
                // Provjeri obrađenost - da li su SVE stavke računa obrađene
                String obradjeno = getStatusObradjenoZaRacun(eracunId, externalStatus);

                modelPoEracunu.addRow(new Object[]{
                    eracunId,
                    row.get("br_racuna"),
                    sentAt != null ? sdfDate.format(sentAt) : "-",
                    row.get("tip_poruke"),
                    externalStatus != null ? externalStatus : "ČEKA",
                    row.get("br_stavki"),
                    obradjeno
                });
            }

            // The item total is the size of the union result, so it can be lower than the sum of
            // the br_stavki column when some items match neither articles nor products.
            lblSummary.setText("Ukupno računa: " + racuni.size() + 
                " | Ukupno stavki: " + sveStavke.size() +
                " | Kliknite na račun za prikaz stavki");

            // Logs the period as shown in the fields, i.e. with the inclusive "Do" date and not
            // the shifted bound.
            appendLog("Učitano " + racuni.size() + " računa za period " + 
                txtDatumOd.getText() + " - " + txtDatumDo.getText());

        } catch (Exception e) {
            // Any failure, whether date parsing or SQL, lands here and is shown in a dialog with
            // the date-format hint.
            JOptionPane.showMessageDialog(this, 
                "Greška pri učitavanju: " + e.getMessage() + "\n\nProvjerite format datuma (dd.MM.yyyy)", 
                "Greška", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

    private void loadStavkeZaRacun(Object eracunId) {
        // Cleared first, so an invoice with no cached items leaves the detail table empty rather
        // than showing the previous invoice.
        modelStavkeRacuna.setRowCount(0);

        // Null when none of the invoice's items matched an article or product in the union query.
        List<Map> stavke = cacheStavkeRacuna.get(eracunId);
        if (stavke == null || stavke.isEmpty()) {
            return;
        }

        for (Map stavka : stavke) {
            String tipStavke = (String) stavka.get("tip_stavke");

            // Provjeri da li je stavka obrađena
            Object isObradjeno = stavka.get("is_odradjeno_skladiste");
            String obradjeno;
            // The flag can arrive as Integer 1 or Boolean TRUE depending on how the driver maps
            // the column; either counts as "DA", and anything else, including null, as "NE".
            if (isObradjeno != null && (Integer.valueOf(1).equals(isObradjeno) || Boolean.TRUE.equals(isObradjeno))) {
                obradjeno = "DA";
            } else {
                obradjeno = "NE";
            }

            modelStavkeRacuna.addRow(new Object[]{
                tipStavke,
                stavka.get("article_id"),
                stavka.get("naziv_stavke"),
                formatBigDecimal(stavka.get("quantity")),
                obradjeno
            });
        }
    }

    /**
     * Provjerava da li su SVE stavke računa obrađene
     * @param eracunId ID računa
     * @param externalStatus status računa
     * @return "DA" - sve stavke obrađene, "NE" - nisu sve obrađene, "NE - ..." - drugi razlog
     */
    private String getStatusObradjenoZaRacun(Object eracunId, String externalStatus) {
        // Prva provjera - da li račun ima validan status
        boolean isValidStatus = false;
        // Exact string match against VALID_STATUSES, the same list buildStatusFilter turns into
        // SQL. A null status never matches.
        if (externalStatus != null) {
            for (String validStatus : VALID_STATUSES) {
                if (validStatus.equals(externalStatus)) {
                    isValidStatus = true;
                    break;
                }
            }
        }
        
        // Invoices with other statuses are excluded from every sync query, so their items stay
        // unprocessed whatever their flags.
        if (!isValidStatus) {
            return "NE - status ne ulazi u sinkronizaciju";
        }
        
        // No cached items means no item matched an article or product, even though the invoice
        // appeared in the master query.
        List<Map> stavke = cacheStavkeRacuna.get(eracunId);
        if (stavke == null || stavke.isEmpty()) {
            return "NE - nema stavki";
        }
        
        // Sve stavke moraju biti obrađene
        boolean sveObradjeno = true;
        // Stops at the first unprocessed item, e.g. three items with flags 1, 0, 1 give "NE" after
        // checking only two.
        for (Map stavka : stavke) {
            Object isObradjeno = stavka.get("is_odradjeno_skladiste");
            if (isObradjeno == null || (!Integer.valueOf(1).equals(isObradjeno) && !Boolean.TRUE.equals(isObradjeno))) {
                sveObradjeno = false;
                break;
            }
        }
        
        return sveObradjeno ? "DA" : "NE";
    }

    private JPanel createHeaderPanel() {
        // Dark header with the title on the left and the mode indicator on the right.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(new Color(52, 73, 94));
        panel.setBorder(new EmptyBorder(15, 20, 15, 20));

        JLabel lblTitle = new JLabel("SINKRONIZACIJA SKLADIŠTA S E-RAČUNIMA");
        lblTitle.setFont(new Font("Segoe UI", Font.BOLD, 20));
        lblTitle.setForeground(Color.WHITE);
        panel.add(lblTitle, BorderLayout.WEST);

        // Mod indikator
        String modText = isRetailMode ? "MALOPRODAJA" : "UGO";
        // isRetailMode is read only here, so it changes this label and nothing in the sync
        // queries.
        JLabel lblMod = new JLabel("Mod: " + modText);
        lblMod.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        lblMod.setForeground(new Color(189, 195, 199));
        panel.add(lblMod, BorderLayout.EAST);

        return panel;
    }

    private JPanel createDijagnostikaPanel() {
        // A 2×3 grid filled row by row: the first row holds min id, max id and invoices without
        // items; the second holds the three unprocessed counts.
        JPanel panel = new JPanel(new GridLayout(2, 3, 15, 5));
        panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(new Color(52, 152, 219), 2),
            " DIJAGNOSTIKA ",
            TitledBorder.LEFT,
            TitledBorder.TOP,
            new Font("Segoe UI", Font.BOLD, 12),
            new Color(52, 152, 219)
        ));
        panel.setBackground(new Color(236, 240, 241));

        lblPrviEracunId = createInfoLabel("Prvi eracun_id u stavkama: -");
        lblZadnjiEracunId = createInfoLabel("Zadnji eracun_id: -");
        lblEracuniBezStavki = createInfoLabel("E-računi bez stavki: -");
        lblNeobradjenihStavki = createInfoLabel("Neobrađenih stavki: -");
        lblNeobradjenihMaloprodaja = createInfoLabel("Maloprodaja: -");
        lblNeobradjenihUgo = createInfoLabel("UGO: -");

        panel.add(lblPrviEracunId);
        panel.add(lblZadnjiEracunId);
        panel.add(lblEracuniBezStavki);
        panel.add(lblNeobradjenihStavki);
        panel.add(lblNeobradjenihMaloprodaja);
        panel.add(lblNeobradjenihUgo);

        return panel;
    }

    /**
     * Shared style for the six diagnostic labels; returns a fresh label on each call.
     */
    private JLabel createInfoLabel(String text) {
        JLabel lbl = new JLabel(text);
        lbl.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        lbl.setBorder(new EmptyBorder(5, 10, 5, 10));
        return lbl;
    }

    private JPanel createTablicePanel() {
        JPanel panel = new JPanel(new BorderLayout());

        // SAMO TABELA "PRIJE" - postavlja se da zauzme cijeli prostor
        JPanel panelPrije = new JPanel(new BorderLayout());
        // The pending-deduction table is the only table placed in this panel and fills its centre.
        panelPrije.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(new Color(230, 126, 34), 2),
            " ARTIKLI KOJI ČEKAJU SINKRONIZACIJU ",
            TitledBorder.LEFT,
            TitledBorder.TOP,
            new Font("Segoe UI", Font.BOLD, 11),
            new Color(230, 126, 34)
        ));

        String[] columnsPrije = {"ID", "Naziv", "Trenutno", "Za oduzeti", "Novo stanje"};
        modelPrije = new DefaultTableModel(columnsPrije, 0) {
            @Override
            public boolean isCellEditable(int row, int column) { return false; }
        };
        tablePrije = new JTable(modelPrije);
        tablePrije.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        tablePrije.setRowHeight(22);
        tablePrije.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 11));

        // Format za brojeve - desno poravnanje
        DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        // One right-aligning renderer instance serves all three numeric columns.
        tablePrije.getColumnModel().getColumn(2).setCellRenderer(rightRenderer);
        tablePrije.getColumnModel().getColumn(3).setCellRenderer(rightRenderer);
        tablePrije.getColumnModel().getColumn(4).setCellRenderer(rightRenderer);

        tablePrije.getColumnModel().getColumn(0).setPreferredWidth(50);
        tablePrije.getColumnModel().getColumn(1).setPreferredWidth(300);
        tablePrije.getColumnModel().getColumn(2).setPreferredWidth(100);
        tablePrije.getColumnModel().getColumn(3).setPreferredWidth(100);
        tablePrije.getColumnModel().getColumn(4).setPreferredWidth(100);

        panelPrije.add(new JScrollPane(tablePrije), BorderLayout.CENTER);

        // DODAJEM TABELU PRIJE - ona zauzima cijeli prostor u tab-u
        panel.add(panelPrije, BorderLayout.CENTER);

        // Tabela POSLIJE se ne prikazuje
        // Puni je loadStanjePoslije() nakon sinkronizacije
        String[] columnsPoslije = {"ID", "Naziv", "Novo stanje"};
        // Plain model and table for the post-sync listing; the table is created here but not added
        // to the returned panel.
        modelPoslije = new DefaultTableModel(columnsPoslije, 0);
        tablePoslije = new JTable(modelPoslije);

        return panel;
    }

    private JPanel createPretragaPanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(new Color(155, 89, 182), 2),
            " PRETRAGA ARTIKALA ",
            TitledBorder.LEFT,
            TitledBorder.TOP,
            new Font("Segoe UI", Font.BOLD, 11),
            new Color(155, 89, 182)
        ));

        // Pretraga
        JPanel searchPanel = new JPanel(new BorderLayout(5, 0));
        searchPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        txtPretraga = new JTextField();
        txtPretraga.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        // Pressing Enter in the field runs the same search as the button.
        txtPretraga.addActionListener(e -> pretrazArtikle());

        JButton btnPretrazi = new JButton("Pretraži");
        btnPretrazi.addActionListener(e -> pretrazArtikle());

        searchPanel.add(new JLabel("Naziv: "), BorderLayout.WEST);
        searchPanel.add(txtPretraga, BorderLayout.CENTER);
        searchPanel.add(btnPretrazi, BorderLayout.EAST);

        panel.add(searchPanel, BorderLayout.NORTH);

        // Tabela za rezultate
        String[] columns = {"ID", "Naziv", "Stanje", "Jedinica"};
        modelPretraga = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) { return false; }
        };
        tablePretraga = new JTable(modelPretraga);
        tablePretraga.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        tablePretraga.setRowHeight(20);
        tablePretraga.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Klik na artikl = popuni korekciju
        tablePretraga.getSelectionModel().addListSelectionListener(e -> {
            // Copies the chosen row into the correction form. The "id - name" string matches the
            // combo's own entries. An editable combo also accepts a value not among its loaded
            // items.
            if (!e.getValueIsAdjusting() && tablePretraga.getSelectedRow() >= 0) {
                int row = tablePretraga.getSelectedRow();
                String id = modelPretraga.getValueAt(row, 0).toString();
                String naziv = modelPretraga.getValueAt(row, 1).toString();
                // The stock cell already holds the formatted string, so the form shows the same
                // text as the search table.
                String stanje = modelPretraga.getValueAt(row, 2).toString();

                // Postavi u ComboBox za korekciju
                cmbArtikl.setSelectedItem(id + " - " + naziv);
                txtTrenutnoStanje.setText(stanje);
                // Cleared so a value typed for a previous article is not saved against the new
                // one.
                txtNovoStanje.setText("");
            }
        });

        panel.add(new JScrollPane(tablePretraga), BorderLayout.CENTER);

        return panel;
    }

    private JPanel createKorekcijaPanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(new Color(231, 76, 60), 2),
            " RUČNA KOREKCIJA (ADMIN) ",
            TitledBorder.LEFT,
            TitledBorder.TOP,
            new Font("Segoe UI", Font.BOLD, 11),
            new Color(231, 76, 60)
        ));

        // Two-column form: labels in column 0 with no horizontal weight, inputs in column 1
        // stretched by weightx 1.0.
        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Artikl
        gbc.gridx = 0; gbc.gridy = 0;
        formPanel.add(new JLabel("Artikl:"), gbc);
        gbc.gridx = 1; gbc.gridy = 0;
        gbc.weightx = 1.0;
        cmbArtikl = new JComboBox<>();
        cmbArtikl.setEditable(true);
        cmbArtikl.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        // Filled before the listener below is attached, so the initial items do not trigger stock
        // lookups at construction.
        loadArtikliCombo();
        cmbArtikl.addActionListener(e -> {
            String selected = (String) cmbArtikl.getSelectedItem();
            // Free text without " - " is ignored and leaves the current-stock field unchanged.
            if (selected != null && selected.contains(" - ")) {
                try {
                    // The id is the part before the first " - ", e.g. "42 - Flour" gives 42.
                    int articleId = Integer.parseInt(selected.split(" - ")[0].trim());
                    Article article = Article.findById(articleId);
                    if (article != null) {
                        // Reads the stored amount fresh from the database rather than from the
                        // search table.
                        txtTrenutnoStanje.setText(formatBigDecimal(article.getBigDecimal("amount")));
                    }
                } catch (Exception ex) {
                    // Any parse or lookup failure blanks the current-stock field instead of
                    // showing a stale value.
                    txtTrenutnoStanje.setText("");
                }
            }
        });
        formPanel.add(cmbArtikl, gbc);

        // Trenutno stanje
        gbc.gridx = 0; gbc.gridy = 1;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Trenutno stanje:"), gbc);
        gbc.gridx = 1; gbc.gridy = 1;
        gbc.weightx = 1.0;
        txtTrenutnoStanje = new JTextField();
        // Display only; the value saved is always taken from txtNovoStanje.
        txtTrenutnoStanje.setEditable(false);
        txtTrenutnoStanje.setBackground(new Color(236, 240, 241));
        formPanel.add(txtTrenutnoStanje, gbc);

        // Novo stanje
        gbc.gridx = 0; gbc.gridy = 2;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Novo stanje:"), gbc);
        gbc.gridx = 1; gbc.gridy = 2;
        gbc.weightx = 1.0;
        txtNovoStanje = new JTextField();
        txtNovoStanje.setEnabled(true);
        formPanel.add(txtNovoStanje, gbc);

        // Gumb spremi - odmah ispod unosa za novo stanje
        gbc.gridx = 1; gbc.gridy = 3;
        btnSpremiKorekciju = new JButton("Spremi korekciju");
        btnSpremiKorekciju.setEnabled(true); // OMOGUĆEN
        btnSpremiKorekciju.setBackground(new Color(231, 76, 60));
        btnSpremiKorekciju.setForeground(Color.WHITE);
        // The button is always enabled; authorisation happens inside spremiKorekciju through the
        // password prompt.
        btnSpremiKorekciju.addActionListener(e -> spremiKorekciju());
        formPanel.add(btnSpremiKorekciju, gbc);

        panel.add(formPanel, BorderLayout.NORTH);

        // Info label
        JLabel lblInfo = new JLabel("⚠️ Za spremanje korekcije potrebna je admin šifra");
        lblInfo.setForeground(new Color(231, 76, 60));
        lblInfo.setHorizontalAlignment(SwingConstants.CENTER);
        lblInfo.setBorder(new EmptyBorder(10, 0, 10, 0));
        panel.add(lblInfo, BorderLayout.CENTER);

        return panel;
    }

    private JPanel createLogPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(new Color(149, 165, 166), 2),
            " LOG PROMJENA ",
            TitledBorder.LEFT,
            TitledBorder.TOP,
            new Font("Segoe UI", Font.BOLD, 11),
            new Color(149, 165, 166)
        ));
        // Fixed preferred height of 120 pixels; the zero width lets the BorderLayout stretch it
        // horizontally.
        panel.setPreferredSize(new Dimension(0, 120));

        txtLog = new JTextArea();
        txtLog.setEditable(false);
        txtLog.setFont(new Font("Consolas", Font.PLAIN, 11));
        txtLog.setBackground(new Color(44, 62, 80));
        txtLog.setForeground(new Color(236, 240, 241));

        panel.add(new JScrollPane(txtLog), BorderLayout.CENTER);

        return panel;
    }

    private JPanel createFooterPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 10));
        panel.setBackground(new Color(236, 240, 241));
        panel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(189, 195, 199)));

        btnOsvjezi = new JButton("🔄 Osvježi");
        btnOsvjezi.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        // Refresh reloads diagnostics and the preview only; the combo and log history are not
        // reloaded.
        btnOsvjezi.addActionListener(e -> {
            loadDijagnostika();
            loadStanjePrije();
            appendLog("Podaci osvježeni");
        });
        panel.add(btnOsvjezi);

        btnSinkronizacija = new JButton("▶ Pokreni sinkronizaciju");
        btnSinkronizacija.setFont(new Font("Segoe UI", Font.BOLD, 12));
        btnSinkronizacija.setBackground(new Color(39, 174, 96));
        btnSinkronizacija.setForeground(Color.WHITE);
        // Evaluated when the footer is built. The day check uses the local clock, and
        // pokreniSinkronizaciju checks both conditions again.
        btnSinkronizacija.setEnabled(isAdmin && isSyncAllowed());
        btnSinkronizacija.addActionListener(e -> pokreniSinkronizaciju());
        panel.add(btnSinkronizacija);

        JButton btnZatvori = new JButton("Zatvori");
        btnZatvori.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        btnZatvori.addActionListener(e -> dispose());
        panel.add(btnZatvori);

        // Info o ovlastima i dozvoljenom periodu
        if (!isAdmin) {
            JLabel lblAdminOnly = new JLabel("⚠️ Sinkronizacija dostupna samo za administratora");
            lblAdminOnly.setForeground(new Color(231, 76, 60));
            panel.add(lblAdminOnly);
        } else if (!isSyncAllowed()) {
            JLabel lblPeriod = new JLabel("⚠️ Sinkronizacija dostupna 1.-5. u mjesecu");
            lblPeriod.setForeground(new Color(230, 126, 34));
            panel.add(lblPeriod);
        }

        return panel;
    }

    /**
     * WHEN_IN_FOCUSED_WINDOW fires wherever focus is inside the dialog. ESC and F5 are outside the
     * letter range, so the key filter lets them through.
     */
    private void setupKeyboardShortcuts() {
        // ESC = zatvori
        getRootPane().registerKeyboardAction(
            e -> dispose(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW
        );

        // F5 = osvježi
        getRootPane().registerKeyboardAction(
            e -> {
                loadDijagnostika();
                loadStanjePrije();
                appendLog("Podaci osvježeni (F5)");
            },
            KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW
        );
    }

    /**
     * Days 1 to 5 inclusive, by the local clock: day 5 returns true, day 6 false.
     */
    private boolean isSyncAllowed() {
        Calendar cal = Calendar.getInstance();
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        return dayOfMonth >= 1 && dayOfMonth <= 5;
    }

    /**
     * Each query updates its own labels. An exception stops the remaining queries, leaving their
     * labels as they were, and is reported only in the log area.
     */
    private void loadDijagnostika() {
        try {
            // Prvi i zadnji eracun_id
            List<Map> minMax = Base.findAll(
                "SELECT MIN(eracun_id) AS min_id, MAX(eracun_id) AS max_id, COUNT(*) AS total FROM eracun_stavke"
            );
            // An aggregate without GROUP BY returns one row even on an empty table; MIN and MAX
            // are then null and shown as "-".
            if (!minMax.isEmpty()) {
                Object minId = minMax.get(0).get("min_id");
                Object maxId = minMax.get(0).get("max_id");
                lblPrviEracunId.setText("Prvi eracun_id u stavkama: " + (minId != null ? minId : "-"));
                lblZadnjiEracunId.setText("Zadnji eracun_id: " + (maxId != null ? maxId : "-"));
            }

            // E-računi bez stavki
            List<Map> bezStavki = Base.findAll(
                "SELECT COUNT(*) AS cnt FROM eracun e " +
                "LEFT JOIN eracun_stavke es ON e.id = es.eracun_id " +
                "WHERE es.id IS NULL"
            );
            // Counts invoices that have no item row at all, found by the LEFT JOIN where no item
            // row exists.
            if (!bezStavki.isEmpty()) {
                Object cnt = bezStavki.get(0).get("cnt");
                lblEracuniBezStavki.setText("E-računi bez stavki: " + cnt + " (PROVJERI RUČNO)");
                // Turns the label red only when the count is positive.
                if (cnt != null && ((Number) cnt).intValue() > 0) {
                    lblEracuniBezStavki.setForeground(new Color(231, 76, 60)); // Crvena
                }
            }

            // Neobrađene stavke
            String statusFilter = buildStatusFilter("e.external_status");

            // Ukupno neobrađenih
            List<Map> neobradjenihUkupno = Base.findAll(
                "SELECT COUNT(*) AS cnt FROM eracun_stavke es " +
                "JOIN eracun e ON es.eracun_id = e.id " +
                "WHERE (es.is_odradjeno_skladiste IS NULL OR es.is_odradjeno_skladiste = 0) " +
                "AND " + statusFilter
            );
            // This total has no article or product condition, so items with neither are counted
            // here but in neither of the two counts below.
            if (!neobradjenihUkupno.isEmpty()) {
                lblNeobradjenihStavki.setText("Neobrađenih stavki: " + neobradjenihUkupno.get(0).get("cnt"));
            }

            // Maloprodaja neobrađeni
            List<Map> neobradjenihMalo = Base.findAll(
                "SELECT COUNT(*) AS cnt FROM eracun_stavke es " +
                "JOIN eracun e ON es.eracun_id = e.id " +
                "WHERE es.article_id IS NOT NULL " +
                "AND (es.is_odradjeno_skladiste IS NULL OR es.is_odradjeno_skladiste = 0) " +
                "AND " + statusFilter
            );
            // Unprocessed items that reference an article directly; these are the items the retail
            // branch of the sync subtracts.
            if (!neobradjenihMalo.isEmpty()) {
                lblNeobradjenihMaloprodaja.setText("Maloprodaja: " + neobradjenihMalo.get(0).get("cnt"));
            }

            // UGO neobrađeni
            List<Map> neobradjenihUgo = Base.findAll(
                "SELECT COUNT(*) AS cnt FROM eracun_stavke es " +
                "JOIN eracun e ON es.eracun_id = e.id " +
                "WHERE es.article_id IS NULL AND es.product_id IS NOT NULL " +
                "AND (es.is_odradjeno_skladiste IS NULL OR es.is_odradjeno_skladiste = 0) " +
                "AND " + statusFilter
            );
            // Unprocessed items with only a product id; the UGO branch expands these through
            // product_items.
            if (!neobradjenihUgo.isEmpty()) {
                lblNeobradjenihUgo.setText("UGO: " + neobradjenihUgo.get(0).get("cnt"));
            }

        } catch (Exception e) {
            // Errors go to the log area rather than a dialog, so opening the dialog is not
            // interrupted.
            appendLog("GREŠKA pri učitavanju dijagnostike: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void loadStanjePrije() {
        // Cleared before querying, so a failed query leaves the table empty.
        modelPrije.setRowCount(0);

        try {
            // The preview sums direct article quantities and product quantities multiplied by
            // product_items.amount, per article, with the same filters the sync UPDATEs use. It
            // keeps non-service articles with a positive total.
            String statusFilter = buildStatusFilter("e.external_status");

            // Dohvati sve artikale s njihovim količinama koje čekaju sinkronizaciju
            List<Map> artikli = Base.findAll(
                "SELECT a.id, a.name, a.amount AS trenutno, " +
                "COALESCE(malo.total_qty, 0) + COALESCE(ugo.total_qty, 0) AS za_oduzeti " +
                "FROM articles a " +
                "LEFT JOIN ( " +
                "    SELECT es.article_id, SUM(es.quantity) AS total_qty " +
                "    FROM eracun_stavke es " +
                "    JOIN eracun e ON es.eracun_id = e.id " +
                "    WHERE es.article_id IS NOT NULL " +
                "      AND (es.is_odradjeno_skladiste IS NULL OR es.is_odradjeno_skladiste = 0) " +
                "      AND " + statusFilter + " " +
                "    GROUP BY es.article_id " +
                ") malo ON a.id = malo.article_id " +
                "LEFT JOIN ( " +
                "    SELECT pi.article_id, SUM(pi.amount * es.quantity) AS total_qty " +
                "    FROM eracun_stavke es " +
                "    JOIN eracun e ON es.eracun_id = e.id " +
                "    JOIN product_items pi ON es.product_id = pi.product_id " +
                "    WHERE es.article_id IS NULL " +
                "      AND es.product_id IS NOT NULL " +
                "      AND (es.is_odradjeno_skladiste IS NULL OR es.is_odradjeno_skladiste = 0) " +
                "      AND " + statusFilter + " " +
                "    GROUP BY pi.article_id " +
                ") ugo ON a.id = ugo.article_id " +
                "WHERE a.isService = 0 " +
                "AND (COALESCE(malo.total_qty, 0) + COALESCE(ugo.total_qty, 0)) > 0 " +
                "ORDER BY a.name"
            );

            // Example: amount 10, retail items totalling 3 and a product with a 0.5 normative sold
            // 4 times give za_oduzeti 3 + 2 = 5 and a new stock of 5.
            for (Map row : artikli) {
                BigDecimal trenutno = row.get("trenutno") != null ? (BigDecimal) row.get("trenutno") : BigDecimal.ZERO;
                BigDecimal zaOduzeti = row.get("za_oduzeti") != null ? (BigDecimal) row.get("za_oduzeti") : BigDecimal.ZERO;
                // The result can be negative when more is pending than is in stock; it is shown as
                // is.
                BigDecimal poslije = trenutno.subtract(zaOduzeti);

                modelPrije.addRow(new Object[]{
                    row.get("id"),
                    row.get("name"),
                    formatBigDecimal(trenutno),
                    formatBigDecimal(zaOduzeti),
                    formatBigDecimal(poslije)
                });
            }

            // One summary line per load, whether rows were found or not.
            if (modelPrije.getRowCount() == 0) {
                appendLog("Nema neobrađenih stavki koje čekaju sinkronizaciju.");
            } else {
                appendLog("Pronađeno " + modelPrije.getRowCount() + " artikala koji čekaju sinkronizaciju.");
            }

        } catch (Exception e) {
            appendLog("GREŠKA pri učitavanju stanja: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void loadStanjePoslije() {
        // Lists the first 100 non-service articles by name with their stored amounts; it does not
        // compare against earlier values.
        modelPoslije.setRowCount(0);

        try {
            // Dohvati artikle sa stvarnim stanjem
            List<Map> artikli = Base.findAll(
                "SELECT id, name, amount FROM articles " +
                "WHERE isService = 0 " +
                "ORDER BY name LIMIT 100"
            );

            for (Map row : artikli) {
                modelPoslije.addRow(new Object[]{
                    row.get("id"),
                    row.get("name"),
                    formatBigDecimal(row.get("amount"))
                });
            }
        } catch (Exception e) {
            appendLog("GREŠKA pri učitavanju stanja POSLIJE: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void loadArtikliCombo() {
        // Rebuilt from scratch, so the list always reflects the current names.
        cmbArtikl.removeAllItems();
        try {
            // Only the first 500 articles by name are offered, but the editable combo still
            // accepts a typed "id - name" for any article.
            List<Map> artikli = Base.findAll("SELECT id, name FROM articles WHERE isService = 0 ORDER BY name LIMIT 500");
            for (Map row : artikli) {
                cmbArtikl.addItem(row.get("id") + " - " + row.get("name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadLogPovijest() {
        try {
            // The 50 newest stock log entries, newest first, picked by their name prefix.
            List<Map> logs = Base.findAll(
                "SELECT `date`, name, description FROM log_actions " +
                "WHERE name LIKE 'STANJE SKLADISTE%' " +
                "ORDER BY `date` DESC, id DESC LIMIT 50"
            );

            StringBuilder sb = new StringBuilder();
            for (Map row : logs) {
                // Each entry is printed as "timestamp [name] description". Multi-line snapshot
                // descriptions keep their own line breaks.
                Date date = (Date) row.get("date");
                String name = (String) row.get("name");
                String desc = (String) row.get("description");
                sb.append(sdf.format(date)).append(" [").append(name).append("] ").append(desc).append("\n");
            }

            // Replaces the whole log area, dropping lines appended earlier in the session.
            if (sb.length() > 0) {
                txtLog.setText(sb.toString());
            } else {
                txtLog.setText("Nema prethodnih zapisa o sinkronizaciji skladišta.\n");
            }
        } catch (Exception e) {
            // Failure text also replaces the area's content.
            txtLog.setText("Greška pri učitavanju log povijesti: " + e.getMessage());
        }
    }

    private void pretrazArtikle() {
        // Results are cleared before the empty check, so an empty search simply empties the table.
        modelPretraga.setRowCount(0);

        String search = txtPretraga.getText().trim();
        if (search.isEmpty()) return;

        try {
            // The term is bound as a parameter and wrapped in "%" for a contains match. A "%" or
            // "_" typed by the user keeps its LIKE meaning. At most 20 rows.
            List<Map> rezultati = Base.findAll(
                "SELECT id, name, amount, unit FROM articles WHERE isService = 0 AND name LIKE ? ORDER BY name LIMIT 20",
                "%" + search + "%"
            );

            for (Map row : rezultati) {
                modelPretraga.addRow(new Object[]{
                    row.get("id"),
                    row.get("name"),
                    formatBigDecimal(row.get("amount")),
                    row.get("unit")
                });
            }

            // The logged count is the number of rows returned, at most 20.
            appendLog("Pretraga '" + search + "' - pronađeno " + rezultati.size() + " artikala");

        } catch (Exception e) {
            appendLog("GREŠKA pri pretrazi: " + e.getMessage());
        }
    }

    private void spremiKorekciju() {
        // With an editable combo this is whatever text is in the editor, not necessarily a listed
        // item.
        String selected = (String) cmbArtikl.getSelectedItem();
        if (selected == null || selected.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Odaberite artikl!", "Greška", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Accepts a decimal comma, e.g. "12,5" becomes "12.5". "1.234,5" becomes "1.234.5", which
        // BigDecimal rejects, leading to the number-format message.
        String novoStanjeStr = txtNovoStanje.getText().trim().replace(",", ".");
        if (novoStanjeStr.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Unesite novo stanje!", "Greška", JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            // Text without " - " is parsed whole, so a typed name fails here and also ends in the
            // number-format message.
            int articleId = Integer.parseInt(selected.split(" - ")[0].trim());
            BigDecimal novoStanje = new BigDecimal(novoStanjeStr);

            // Dohvati artikl
            Article article = Article.findById(articleId);
            // An id that parses but has no row ends the method with no prompt shown.
            if (article == null) {
                JOptionPane.showMessageDialog(this, "Artikl nije pronađen!", "Greška", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // The old value is captured before any change, for the confirmation text and the log
            // entry.
            BigDecimal staroStanje = article.getBigDecimal("amount");
            String naziv = article.getString("name");

            // Provjera admin šifre
            JPasswordField passwordField = new JPasswordField();
            // Passing an array makes the option pane stack the prompt text above the password
            // field.
            int option = JOptionPane.showConfirmDialog(this,
                new Object[]{"Unesite admin šifru za potvrdu korekcije:", passwordField},
                "Admin autorizacija", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

            // Cancel or closing the prompt aborts quietly with nothing saved.
            if (option != JOptionPane.OK_OPTION) {
                return;
            }

            // getPassword returns a char array, converted here for the string comparison below.
            String enteredPassword = new String(passwordField.getPassword());
            String adminPassword = UgoConfig.readGlobal("security.admin_password");

            // Exact, case-sensitive comparison with the configured value; none passes while it is not set.
            if (adminPassword == null || adminPassword.isEmpty() || !enteredPassword.equals(adminPassword)) {
                JOptionPane.showMessageDialog(this, "Pogrešna admin šifra!", "Pristup odbijen", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Potvrda
            int confirm = JOptionPane.showConfirmDialog(this,
                "Jeste li sigurni da želite promijeniti stanje?\n\n" +
                "Artikl: " + naziv + "\n" +
                "Staro stanje: " + formatBigDecimal(staroStanje) + "\n" +
                "Novo stanje: " + formatBigDecimal(novoStanje),
                "Potvrda korekcije", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

            // Only an explicit "Yes" saves; "No" or closing the confirmation leaves the stock
            // unchanged.
            if (confirm == JOptionPane.YES_OPTION) {
                // Spremi u bazu
                article.setBigDecimal("amount", novoStanje);
                // Overwrites amount directly. No e-invoice flags change, so pending deductions
                // still apply at the next sync.
                article.saveIt();

                // Zapiši u log
                String logDesc = "RUČNA KOREKCIJA: " + naziv + " (" + articleId + ") - " +
                    "Staro: " + formatBigDecimal(staroStanje) + ", Novo: " + formatBigDecimal(novoStanje);
                // Logged through the stock log, so the entry shows up in loadLogPovijest history.
                Log.logStanjeSkladista(logDesc);

                appendLog(logDesc);

                // Osvježi prikaz
                txtTrenutnoStanje.setText(formatBigDecimal(novoStanje));
                txtNovoStanje.setText("");
                // The preview's current column reads articles.amount, so it is reloaded to reflect
                // the new value.
                loadStanjePrije();
                loadArtikliCombo();

                JOptionPane.showMessageDialog(this, "Stanje uspješno promijenjeno!", "Uspjeh", JOptionPane.INFORMATION_MESSAGE);
            }

        } catch (NumberFormatException e) {
            // This clause must stay before the general one, since NumberFormatException is a
            // subclass of Exception.
            JOptionPane.showMessageDialog(this, "Neispravan format broja!", "Greška", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Greška: " + e.getMessage(), "Greška", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

    /**
     * Checks admin and the date window again, because the button state was set earlier and the day
     * can change while the dialog stays open.
     */
    private void pokreniSinkronizaciju() {
        // Provjere
        if (!isAdmin) {
            JOptionPane.showMessageDialog(this,
                "Samo administrator može pokrenuti sinkronizaciju!",
                "Pristup odbijen", JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (!isSyncAllowed()) {
            JOptionPane.showMessageDialog(this,
                "Sinkronizacija je dostupna samo od 1. do 5. u mjesecu!",
                "Period nije dozvoljen", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Potvrda
        int confirm = JOptionPane.showConfirmDialog(this,
            "Jeste li sigurni da želite pokrenuti sinkronizaciju skladišta?\n\n" +
            "Ova akcija će:\n" +
            "1. Zapisati trenutno stanje u log\n" +
            "2. Ažurirati stanje artikala prema e-računima\n" +
            "3. Označiti stavke kao obrađene\n" +
            "4. Zapisati novo stanje u log\n\n" +
            "NAPOMENA: Ova akcija se NE MOŽE poništiti!",
            "Potvrda sinkronizacije", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

        // Any answer other than "Yes", including closing the dialog, cancels before any database
        // work.
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }

        // Pokreni sinkronizaciju
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Disabled for the duration so a second click cannot start an overlapping run; the finally
        // block restores it.
        btnSinkronizacija.setEnabled(false);
        // Tells the catch whether a rollback is needed. It is true only between opening and
        // committing the transaction.
        boolean transakcijaOtvorena = false;

        try {
            // Built once and reused, so the two stock updates and the marking all filter invoices
            // the same way.
            String statusFilter = buildStatusFilter("e.external_status");

            // 1. Zapiši trenutno stanje PRIJE
            StringBuilder sbPrije = new StringBuilder();
            // The before-snapshot lists every non-service article as "id, tab, name, tab, amount"
            // lines under a timestamped header.
            sbPrije.append("SYNC PRIJE [").append(sdf.format(new Date())).append("]:\n");
            List<Map> stanjePrije = Base.findAll("SELECT id, name, amount FROM articles WHERE isService = 0 ORDER BY name");
            for (Map row : stanjePrije) {
                sbPrije.append(row.get("id")).append("\t").append(row.get("name")).append("\t").append(formatBigDecimal(row.get("amount"))).append("\n");
            }
            // Written before the transaction opens, so this snapshot stays in the log even if the
            // sync later rolls back.
            Log.logStanjeSkladista(sbPrije.toString());
            appendLog("Stanje PRIJE zapisano u log");

            Base.openTransaction();
            // From here to the commit, both stock updates and the flagging run in one transaction,
            // so a failure in any of them rolls all three back together.
            transakcijaOtvorena = true;

            // 2. MALOPRODAJA - UPDATE...JOIN
            // Prvo izračunaj količine po artiklu (grupaj po article_id)
            int updatedMalo = Base.exec(
                "UPDATE articles a " +
                "JOIN ( " +
                "    SELECT es.article_id, SUM(es.quantity) AS total_qty " +
                "    FROM eracun_stavke es " +
                "    JOIN eracun e ON es.eracun_id = e.id " +
                "    WHERE es.article_id IS NOT NULL " +
                "      AND (es.is_odradjeno_skladiste IS NULL OR es.is_odradjeno_skladiste = 0) " +
                "      AND " + statusFilter + " " +
                "    GROUP BY es.article_id " +
                ") es ON a.id = es.article_id " +
                "SET a.amount = a.amount - es.total_qty"
            );
            // The retail update subtracts each article's summed unprocessed quantity. Base.exec
            // returns the affected row count, which is what this counts, not the number of items.
            appendLog("Maloprodaja UPDATE: " + updatedMalo + " artikala");

            // 3. UGO - UPDATE...JOIN s kalkulacijom preko normativa (product_items)
            int updatedUgo = Base.exec(
                "UPDATE articles a " +
                "JOIN ( " +
                "    SELECT pi.article_id, SUM(pi.amount * es.quantity) AS total_qty " +
                "    FROM eracun_stavke es " +
                "    JOIN eracun e ON es.eracun_id = e.id " +
                "    JOIN product_items pi ON es.product_id = pi.product_id " +
                "    WHERE es.article_id IS NULL " +
                "      AND es.product_id IS NOT NULL " +
                "      AND (es.is_odradjeno_skladiste IS NULL OR es.is_odradjeno_skladiste = 0) " +
                "      AND " + statusFilter + " " +
                "    GROUP BY pi.article_id " +
                ") calc ON a.id = calc.article_id " +
                "SET a.amount = a.amount - calc.total_qty"
            );
            // The UGO update expands each product through product_items: a normative of 0.25 with
            // product quantities 2 and 6 subtracts 0.25·2 + 0.25·6 = 2 from that article.
            appendLog("UGO UPDATE: " + updatedUgo + " artikala");

            // 4. OZNAČI STAVKE KAO OBRAĐENE
            int marked = Base.exec(
                "UPDATE eracun_stavke es " +
                "JOIN eracun e ON es.eracun_id = e.id " +
                "SET es.is_odradjeno_skladiste = 1 " +
                "WHERE (es.is_odradjeno_skladiste IS NULL OR es.is_odradjeno_skladiste = 0) " +
                "  AND " + statusFilter
            );
            // The flagging runs after both stock updates because it changes the same "unprocessed"
            // condition their subqueries read; flagging first would leave nothing to subtract. It
            // has no article or product condition, so it also flags items that changed no stock.
            Base.commitTransaction();
            // Reset right after commit, so a failure during the after-snapshot cannot trigger a
            // rollback of committed work.
            transakcijaOtvorena = false;
            appendLog("Označeno kao obrađeno: " + marked + " stavki");

            // 5. Zapiši trenutno stanje POSLIJE
            StringBuilder sbPoslije = new StringBuilder();
            // Same snapshot format as before the sync, so the two log entries can be compared line
            // by line.
            sbPoslije.append("SYNC POSLIJE [").append(sdf.format(new Date())).append("]:\n");
            List<Map> stanjePoslije = Base.findAll("SELECT id, name, amount FROM articles WHERE isService = 0 ORDER BY name");
            for (Map row : stanjePoslije) {
                sbPoslije.append(row.get("id")).append("\t").append(row.get("name")).append("\t").append(formatBigDecimal(row.get("amount"))).append("\n");
            }
            Log.logStanjeSkladista(sbPoslije.toString());
            appendLog("Stanje POSLIJE zapisano u log");

            // Osvježi prikaz
            loadDijagnostika();
            loadStanjePoslije();
            // Reloads history, which now includes both snapshots, and replaces the progress lines
            // appended during this run.
            loadLogPovijest();

            JOptionPane.showMessageDialog(this,
                "Sinkronizacija uspješno završena!\n\n" +
                "Maloprodaja: " + updatedMalo + " artikala\n" +
                "UGO: " + updatedUgo + " artikala\n" +
                "Označeno stavki: " + marked,
                "Sinkronizacija završena", JOptionPane.INFORMATION_MESSAGE);

        } catch (Exception e) {
            // Rolled back only while the transaction is open. A failure in the before-snapshot
            // happens before it opens, and a failure after commit happens once it has closed.
            if (transakcijaOtvorena) {
                Base.rollbackTransaction();
            }
            appendLog("GREŠKA pri sinkronizaciji: " + e.getMessage());
            JOptionPane.showMessageDialog(this, "Greška pri sinkronizaciji:\n" + e.getMessage(), "Greška", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        } finally {
            setCursor(Cursor.getDefaultCursor());
            // Re-enabled by the same rule as at construction, evaluated against the current day.
            btnSinkronizacija.setEnabled(isAdmin && isSyncAllowed());
        }
    }

    // === HELPER METODE ===

    private String buildStatusFilter(String column) {
        // Produces an OR chain over every VALID_STATUSES entry, e.g. "(e.external_status =
        // 'FISCALIZATION:OK' OR e.external_status = '…' …)" with six terms in total. The values
        // are inlined as SQL literals.
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0; i < VALID_STATUSES.length; i++) {
            if (i > 0) sb.append(" OR ");
            sb.append(column).append(" = '").append(VALID_STATUSES[i]).append("'");
        }
        sb.append(")");
        return sb.toString();
    }

    private String formatBigDecimal(Object value) {
        // Null prints as "0", a BigDecimal through df with four decimals, and any other type, e.g.
        // a Long count, through toString.
        if (value == null) return "0";
        if (value instanceof BigDecimal) {
            return df.format((BigDecimal) value);
        }
        return value.toString();
    }

    /**
     * Removes spaces and turns commas into dots, e.g. "1 234,5" gives 1234.5. Any failure,
     * including a null argument, returns zero instead of throwing.
     */
    private BigDecimal parseBigDecimal(String value) {
        try {
            return new BigDecimal(value.replace(",", ".").replace(" ", ""));
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    private void appendLog(String message) {
        // Each message gets its own timestamp prefix and a trailing newline.
        String timestamp = sdf.format(new Date());
        txtLog.append(timestamp + " - " + message + "\n");
        // Moving the caret to the end keeps the newest line scrolled into view.
        txtLog.setCaretPosition(txtLog.getDocument().getLength());
    }

    // ==================== METODE ZA KALENDAR ====================

    private void showCalendarPopup(Component parent, JTextField targetTextField) {
        // A popup menu hosts the calendar so that clicking outside it dismisses it.
        JPopupMenu popup = new JPopupMenu();
        popup.setLayout(new BorderLayout());

        Calendar cal = Calendar.getInstance();
        // Opens on the month of the field's current date; unparsable text leaves the calendar at
        // today.
        try {
            Date currentDate = sdfDate.parse(targetTextField.getText());
            cal.setTime(currentDate);
        } catch (Exception ex) {
            // koristi trenutni datum
        }

        JPanel calendarPanel = createCalendarPanel(cal, targetTextField, popup);
        popup.add(calendarPanel, BorderLayout.CENTER);
        // Shown just below the button that opened it.
        popup.show(parent, 0, parent.getHeight());
    }

    private JPanel createCalendarPanel(Calendar cal, JTextField targetTextField, JPopupMenu popup) {
        // Builds the month header, weekday row and day grid. The navigation buttons rebuild the
        // grid in place for the month held in cal.
        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        mainPanel.setBackground(Color.WHITE);

        String[] mjeseci = {"Siječanj", "Veljača", "Ožujak", "Travanj", "Svibanj", "Lipanj",
                "Srpanj", "Kolovoz", "Rujan", "Listopad", "Studeni", "Prosinac"};
        // The weekday row starts on Sunday, matching Calendar.DAY_OF_WEEK values 1 (Sunday) to 7
        // (Saturday) used by populateDays.
        String[] dani = {"Ned", "Pon", "Uto", "Sri", "Čet", "Pet", "Sub"};

        // Header
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.setBackground(new Color(52, 152, 219));

        JButton btnPrevMonth = new JButton("<");
        btnPrevMonth.setFont(new Font("Arial", Font.BOLD, 14));
        btnPrevMonth.setForeground(Color.WHITE);
        btnPrevMonth.setBackground(new Color(52, 152, 219));
        btnPrevMonth.setBorderPainted(false);
        btnPrevMonth.setFocusPainted(false);

        JButton btnNextMonth = new JButton(">");
        btnNextMonth.setFont(new Font("Arial", Font.BOLD, 14));
        btnNextMonth.setForeground(Color.WHITE);
        btnNextMonth.setBackground(new Color(52, 152, 219));
        btnNextMonth.setBorderPainted(false);
        btnNextMonth.setFocusPainted(false);

        // Calendar.MONTH is zero-based, so it indexes the twelve month names directly.
        JLabel lblMonthYear = new JLabel(mjeseci[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.YEAR), JLabel.CENTER);
        lblMonthYear.setFont(new Font("Arial", Font.BOLD, 14));
        lblMonthYear.setForeground(Color.WHITE);

        headerPanel.add(btnPrevMonth, BorderLayout.WEST);
        headerPanel.add(lblMonthYear, BorderLayout.CENTER);
        headerPanel.add(btnNextMonth, BorderLayout.EAST);

        // Dani u tjednu
        JPanel daysHeaderPanel = new JPanel(new GridLayout(1, 7));
        daysHeaderPanel.setBackground(new Color(236, 240, 241));
        for (String dan : dani) {
            JLabel lbl = new JLabel(dan, JLabel.CENTER);
            lbl.setFont(new Font("Arial", Font.BOLD, 11));
            daysHeaderPanel.add(lbl);
        }

        // Panel za dane
        JPanel daysPanel = new JPanel(new GridLayout(6, 7, 2, 2));
        // Six rows of seven give 42 cells, enough for any month: a 31-day month starting on
        // Saturday ends in cell 36.
        daysPanel.setBackground(Color.WHITE);

        // Popuni dane
        populateDays(daysPanel, cal, targetTextField, popup);

        // Event listenere
        btnPrevMonth.addActionListener(e -> {
            // cal is shared by both navigation listeners and changed in place, so consecutive
            // clicks accumulate. populateDays starts from day 1 of whatever month cal holds.
            cal.add(Calendar.MONTH, -1);
            lblMonthYear.setText(mjeseci[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.YEAR));
            daysPanel.removeAll();
            populateDays(daysPanel, cal, targetTextField, popup);
            daysPanel.revalidate();
            daysPanel.repaint();
        });

        btnNextMonth.addActionListener(e -> {
            cal.add(Calendar.MONTH, 1);
            lblMonthYear.setText(mjeseci[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.YEAR));
            daysPanel.removeAll();
            populateDays(daysPanel, cal, targetTextField, popup);
            daysPanel.revalidate();
            daysPanel.repaint();
        });

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(headerPanel, BorderLayout.NORTH);
        topPanel.add(daysHeaderPanel, BorderLayout.SOUTH);

        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(daysPanel, BorderLayout.CENTER);

        return mainPanel;
    }

    private void populateDays(JPanel daysPanel, Calendar cal, JTextField targetTextField, JPopupMenu popup) {
        // A clone, so setting day 1 here does not change the calendar shown by the header.
        Calendar temp = (Calendar) cal.clone();
        temp.set(Calendar.DAY_OF_MONTH, 1);
        
        // 1 means Sunday and 7 Saturday, which is also the number of leading grid cells to skip,
        // plus one.
        int firstDayOfWeek = temp.get(Calendar.DAY_OF_WEEK);
        int daysInMonth = temp.getActualMaximum(Calendar.DAY_OF_MONTH);
        
        // Without a parsable field value this stays at now, so today's date would also count as
        // selected.
        Calendar selectedCal = Calendar.getInstance();
        try {
            Date selectedDate = sdfDate.parse(targetTextField.getText());
            selectedCal.setTime(selectedDate);
        } catch (Exception e) {
            // Ne postoji valid datum
        }

        Calendar today = Calendar.getInstance();
        int dayCounter = 1;

        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                int cellIndex = row * 7 + col;
                
                // Example: a month starting on Wednesday gives firstDayOfWeek 4. Cells 0–2 stay
                // empty and cell 3 (index + 1 = 4) holds day 1. After the last day, the remaining
                // cells are filled with blanks.
                if (cellIndex + 1 >= firstDayOfWeek && dayCounter <= daysInMonth) {
                    final int day = dayCounter;
                    
                    JButton btnDay = new JButton(String.valueOf(day));
                    btnDay.setFont(new Font("Arial", Font.PLAIN, 12));
                    btnDay.setMargin(new Insets(2, 2, 2, 2));
                    btnDay.setFocusPainted(false);
                    
                    // Today's highlight takes precedence, so a selected date equal to today shows
                    // in the today colour.
                    if (temp.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                        temp.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                        day == today.get(Calendar.DAY_OF_MONTH)) {
                        btnDay.setBackground(new Color(52, 152, 219));
                        btnDay.setForeground(Color.WHITE);
                    } else if (temp.get(Calendar.YEAR) == selectedCal.get(Calendar.YEAR) &&
                               temp.get(Calendar.MONTH) == selectedCal.get(Calendar.MONTH) &&
                               day == selectedCal.get(Calendar.DAY_OF_MONTH)) {
                        btnDay.setBackground(new Color(39, 174, 96));
                        btnDay.setForeground(Color.WHITE);
                    } else {
                        btnDay.setBackground(Color.WHITE);
                    }
                    
                    btnDay.addActionListener(e -> {
                        // temp belongs to this populate call, so each button writes a date in the
                        // month on display when it was created.
                        Calendar newDate = (Calendar) temp.clone();
                        newDate.set(Calendar.DAY_OF_MONTH, day);
                        targetTextField.setText(sdfDate.format(newDate.getTime()));
                        popup.setVisible(false);
                    });
                    
                    daysPanel.add(btnDay);
                    // dayCounter advances only on real days, so blank leading cells do not shift
                    // the numbering.
                    dayCounter++;
                } else {
                    // Opaque white labels fill the unused cells so the grid keeps a uniform
                    // background.
                    JLabel emptyLabel = new JLabel("");
                    emptyLabel.setOpaque(true);
                    emptyLabel.setBackground(Color.WHITE);
                    daysPanel.add(emptyLabel);
                }
            }
        }
    }
}
