/*
 * Shows a modal Swing dashboard of outgoing and incoming e-invoice documents fetched through an
 * ERacunApiProvider, with one tab each, built by shared panel, filter and action-bar helpers.
 * Background threads fetch document lists and enrich each document with statuses, amounts and
 * dates from the API, parsed UBL XML and the local ERacun table. They then hand the list to the
 * EDT, which replaces outboxDocuments or inboxDocuments and rebuilds the matching table model. The
 * action handlers find their document as documents.get(selectedRow), so table rows must stay in
 * list order. While visible, a global key dispatcher swallows letter and Insert keys outside text
 * inputs.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.eracun.ERacunApiProvider;
import rs.nom.dev.ugo.eracun.ERacunDocument;
import rs.nom.dev.ugo.eracun.ERacunPdfGenerator;
import rs.nom.dev.ugo.eracun.ERacunResponse;
import rs.nom.dev.ugo.eracun.ERacunService;
import rs.nom.dev.ugo.eracun.PostERacunProvider;
import rs.nom.dev.ugo.eracun.UBLXmlBuilder;
import rs.nom.dev.ugo.models.ERacun;
import rs.nom.dev.ugo.services.Log;

/**
 * E-RAČUNI Dashboard - glavni dialog za upravljanje e-računima
 * Tabovi: Izlazni računi (outbox) / Ulazni računi (inbox)
 */
public class ERacunDashboardDialog extends JDialog {

    /**
     * Built once by initializeApiProvider before any panel exists. Every API call in the dialog
     * goes through this one PostERacunProvider instance, from list loading to marking paid,
     * rejecting and fetching XML, including calls made from the background loader threads.
     */
    private ERacunApiProvider apiProvider;
    
    // Outbox (izlazni) - komponente
    private JTable tableOutbox;
    /**
     * Non-editable model for the outbox table. loadOutboxData rebuilds its rows wholesale in the
     * exact order of outboxDocuments, and no row sorter is installed, so a selected view row index
     * is also an index into that list.
     */
    private DefaultTableModel modelOutbox;
    /**
     * Kept after createFilterPanel returns because refreshOutboxData reads the two date fields
     * directly as dd.MM.yyyy text, without going through the filter button.
     */
    private JTextField txtFilterOdOutbox;
    private JTextField txtFilterDoOutbox;
    private JComboBox<String> cmbStatusOutbox;
    
    // Inbox (ulazni) - komponente
    private JTable tableInbox;
    /**
     * Inbox counterpart of modelOutbox, with the same rule: rows mirror inboxDocuments index for
     * index.
     */
    private DefaultTableModel modelInbox;
    /**
     * Read by refreshInboxData as the period to reload. The field is not editable, so only the
     * calendar popup changes it.
     */
    private JTextField txtFilterOdInbox;
    private JTextField txtFilterDoInbox;
    private JComboBox<String> cmbStatusInbox;
    
    // Trenutno prikazani dokumenti
    private List<ERacunDocument> outboxDocuments;
    /**
     * Both document lists start empty in the constructor. Later they are replaced, never appended
     * to, inside SwingUtilities.invokeLater tasks right before the matching table is rebuilt. The
     * action handlers look documents up by selected row, so a list must not change without its
     * table being reloaded from it.
     */
    private List<ERacunDocument> inboxDocuments;
    
    // Status bar labele
    private JLabel lblOutboxCount;
    /**
     * Header counters. Each is set to the list size after a successful load, filter or refresh,
     * and keeps its previous value when the API returns null or an empty initial list.
     */
    private JLabel lblInboxCount;
    
    // Loader indikatori
    private JLabel lblOutboxLoader;
    /**
     * Loader labels are the second card of each tab's CardLayout. showOutboxLoader and
     * showInboxLoader swap between them and the table scroll pane while a background fetch runs.
     */
    private JLabel lblInboxLoader;
    /**
     * Scroll panes holding the tables, registered as the TABLE card of the matching centre panel.
     */
    private JScrollPane scrollPaneOutbox;
    private JScrollPane scrollPaneInbox;
    /**
     * Centre panels whose CardLayout holds the TABLE and LOADER cards. The show helpers check
     * these for null, so a call made before the tabs exist does nothing.
     */
    private JPanel outboxCenterPanel;
    private JPanel inboxCenterPanel;
    /**
     * Card layouts are kept as fields because CardLayout.show needs both the layout and its
     * container. The card names TABLE and LOADER used by the show helpers must match the names
     * given when the cards are added.
     */
    private java.awt.CardLayout outboxCardLayout;
    private java.awt.CardLayout inboxCardLayout;

    /**
     * Kept in a field so the window listener can remove exactly the dispatcher instance that the
     * constructor registered with the global KeyboardFocusManager.
     */
    private java.awt.KeyEventDispatcher localKeyDispatcher;

    /**
     * Konstruktor dialoga
     * 
     * @param parent Parent Frame
     */
    public ERacunDashboardDialog(Frame parent) {
        // Modal dialog owned by the parent frame. A caller's setVisible(true) blocks until the
        // dashboard closes, while the background loader started at the end of this constructor
        // keeps running.
        super(parent, "E-RAČUNI - Dashboard", true);
        
        // Postavi veličinu i poziciju (95% ekrana)
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Size is relative to the screen and truncated to int. A 1920x1080 screen gives a 1824x972
        // dialog (95% of the width, 90% of the height).
        int width = (int)(screenSize.width * 0.95);
        int height = (int)(screenSize.height * 0.9);
        setSize(width, height);
        // Centres the dialog over the parent; with a null parent it is centred on the screen.
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout());
        
        // Inicijaliziraj API provider
        initializeApiProvider();
        
        // Inicijaliziraj prazne liste dokumenata
        outboxDocuments = new ArrayList<>();
        // Both lists must exist before createTabbedPane runs, because createOutboxPanel and
        // createInboxPanel pass them straight to loadOutboxData and loadInboxData. A null list
        // there would throw in the for-each loop.
        inboxDocuments = new ArrayList<>();
        
        // Kreiraj header
        createHeaderPanel();

        // Kreiraj tabs
        createTabbedPane();

        // Kreiraj footer
        createFooterPanel();

        // Učitaj inicijalne podatke s API-ja
        loadInitialData();

        // Log
        Log.logERacun(Log.ACTION.ERACUN_DASHBOARD_OPEN, "Otvoren E-RAČUNI Dashboard");
        
        // Blokiraj A-Z tipke dok je dashboard otvoren - spriječi pokretanje Pretrage po Nazivu artikla
        localKeyDispatcher = new java.awt.KeyEventDispatcher() {
            // Runs for every key event in the application before normal dispatch. Returning true
            // marks the event as handled, so no component in any window receives it; returning
            // false lets dispatch continue.
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                // Obrađuju se samo KEY_PRESSED događaji
                if (e.getID() != KeyEvent.KEY_PRESSED) return false;
                
                // Provjeri da li je prozor vidljiv
                if (!isVisible()) return false;
                
                // Only KEY_PRESSED events get this far, and only while the dashboard is visible.
                // KEY_TYPED and KEY_RELEASED events for the same keys are never blocked.
                int keyCode = e.getKeyCode();
                
                // Blokiraj A-Z tipke (65-90) i Insert (155)
                // Dozvoli JTextArea, JTextField, JComboBox tako da korisnik može tipkati komentare
                if ((keyCode >= 65 && keyCode <= 90) || keyCode == 155) {
                    // The exemption depends on the component that currently owns keyboard focus,
                    // not on the event source. Typing in a text field of a child dialog, such as
                    // the reject dialog, therefore still goes through.
                    java.awt.Component focused = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                    if (focused != null) {
                        // Substring checks on the class name exempt file chooser components under
                        // several look-and-feels. Any focused class whose name merely contains one
                        // of these words is exempt as well.
                        String className = focused.getClass().getName();
                        // Dozvoli tipkanje u tekstualnim poljima
                        if (focused instanceof JTextField || 
                            focused instanceof JTextArea || 
                            focused instanceof JComboBox ||
                            className.contains("FilePane") ||           // JFileChooser file name field
                            className.contains("JFileChooser") ||       // JFileChooser komponente
                            className.contains("MetalFileChooser") ||   // Metal L&F
                            className.contains("WindowsFileChooser") ||  // Windows L&F
                            className.contains("SynthFileChooser") ||   // Synth L&F (Nimbus)
                            className.contains("BasicFileChooser")) {   // Basic L&F
                            // Returning false hands the key to the focused input unchanged.
                            return false; // Pusti event dalje
                        }
                    }
                    
                    System.out.println("E-RAČUNI - Blokiram tipku " + KeyEvent.getKeyText(keyCode) + " (sprječavam Pretragu po Nazivu)");
                    // Consuming the event and returning true together stop the key. When the focus
                    // owner is null the key is blocked too, because the exemption check above is
                    // skipped.
                    e.consume(); // Pojedi event - sprječi pokretanje Pretrage po Nazivu
                    return true;
                }
                
                return false; // Pusti ostale tipke da budu obrađene normalno
            }
        };
        // Registered at construction, not when the dialog is shown, so the dispatcher exists
        // before the dialog is visible. The isVisible check above keeps it inactive until then and
        // whenever the dashboard is hidden.
        java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(localKeyDispatcher);
        System.out.println("E-RAČUNI - LocalKeyDispatcher aktiviran u konstruktoru");
        
        // Dodaj WindowListener koji pravilno deaktivira dispatcher
        addWindowListener(new WindowAdapter() {
            // JDialog's default close operation hides the window, so the title-bar close button
            // fires windowClosing but not windowClosed. This callback removes the dispatcher for
            // that path.
            @Override
            public void windowClosing(WindowEvent e) {
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(localKeyDispatcher);
                System.out.println("E-RAČUNI - LocalKeyDispatcher deaktiviran (windowClosing)");
            }
            @Override
            public void windowClosed(WindowEvent e) {
                // The Zatvori button calls dispose, which fires windowClosed without
                // windowClosing. Removing the dispatcher in both callbacks covers both ways of
                // closing.
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(localKeyDispatcher);
                System.out.println("E-RAČUNI - LocalKeyDispatcher deaktiviran (windowClosed)");
            }
        });
    }
    
    /**
     * Inicijalizira API provider
     */
    private void initializeApiProvider() {
        // All three values are read from UgoConfig when the dialog is built. A later configuration
        // change is seen only by a newly constructed dashboard.
        String apiUrl = UgoConfig.getERacunApiUrl();
        String apiKey = UgoConfig.getERacunApiKey();
        String companyVatNumber = UgoConfig.getERacunCompanyVat();
        
        // Koristi PostERacunProvider
        apiProvider = new PostERacunProvider(apiUrl, apiKey, companyVatNumber);
        
        // Writes the active mode and provider details to standard output for diagnosis.
        System.out.println("E-RAČUNI Dashboard - Mod: " + (UgoConfig.isERacunProductionMode() ? "PRODUKCIJA" : "TEST"));
        System.out.println("E-RAČUNI Dashboard - API URL: " + apiUrl);
        System.out.println("E-RAČUNI Dashboard - Company VAT: " + companyVatNumber);
        System.out.println("E-RAČUNI Dashboard - Provider: " + apiProvider.getProviderName());
    }

    /**
     * Kreira header panel s naslovom i statusom
     */
    private void createHeaderPanel() {
        // Header strip across the top, with the HTML title on the west side and a three-row status
        // column on the east.
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BorderLayout());
        headerPanel.setBackground(new Color(52, 152, 219)); // Plava boja
        headerPanel.setPreferredSize(new Dimension(1400, 100));
        headerPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
        
        // Lijeva strana: Naslov
        String htmlContent = "<html>" +
                "<body style='color: white; font-family: Arial;'>" +
                    "<h1 style='margin: 0; font-size: 18px;'>E-RAČUNI Dashboard</h1>" +
                    "<p style='margin: 4px 0 0 0; font-size: 12px; opacity: 0.9;'>" +
                        "Upravljanje elektroničkim računima - Fiskalizacija 2.0 - Provider: Sveračun " +
                        "Tvrtka: " + UgoConfig.readGlobal("general.name") + "(" + UgoConfig.readGlobal("general.oib") + ")" +
                    "</p>" +
                "</body>" +
            "</html>";

        // JLabel renders the string as HTML because it starts with <html>.
        JLabel lblHeader = new JLabel(htmlContent);

        headerPanel.add(lblHeader, BorderLayout.WEST);
        
        // Desna strana: Status indikatori
        JPanel statusPanel = new JPanel();
        statusPanel.setOpaque(false);
        // The three rows hold the outbox count, the inbox count and the opening time, with 5 px
        // gaps between them.
        statusPanel.setLayout(new GridLayout(3, 1, 5, 5));
        
        // Starts at 0. loadInitialData, filterOutboxData and refreshOutboxData overwrite it with
        // the list size once data arrives.
        lblOutboxCount = new JLabel("Izlazni: 0");
        lblOutboxCount.setForeground(Color.WHITE);
        lblOutboxCount.setFont(new Font("Arial", Font.BOLD, 14));
        
        lblInboxCount = new JLabel("Ulazni: 0");
        lblInboxCount.setForeground(Color.WHITE);
        lblInboxCount.setFont(new Font("Arial", Font.BOLD, 14));
        
        // Formatted once when the dialog is built, so it shows the opening time rather than a live
        // clock.
        JLabel lblDate = new JLabel("Datum: " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()));
        lblDate.setForeground(new Color(236, 240, 241));
        lblDate.setFont(new Font("Arial", Font.PLAIN, 12));
        
        statusPanel.add(lblOutboxCount);
        statusPanel.add(lblInboxCount);
        statusPanel.add(lblDate);
        
        headerPanel.add(statusPanel, BorderLayout.EAST);
        
        add(headerPanel, BorderLayout.NORTH);
    }

    /**
     * Kreira tabbed pane s dva taba: Izlazni i Ulazni računi
     */
    private void createTabbedPane() {
        // The outbox is added first, so it is the tab shown when the dialog opens.
        JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        tabbedPane.setFont(new Font("Arial", Font.BOLD, 14));
        tabbedPane.setBorder(new EmptyBorder(10, 10, 10, 10));
        
        // Tab 1: Izlazni računi (outbox)
        JPanel outboxPanel = createOutboxPanel();
        tabbedPane.addTab("📤 Izlazni računi", null, outboxPanel, "Pregled izdatih E-RAČUNA");
        
        // Tab 2: Ulazni računi (inbox)
        JPanel inboxPanel = createInboxPanel();
        tabbedPane.addTab("📥 Ulazni računi", null, inboxPanel, "Pregled primljenih E-RAČUNA");
        
        add(tabbedPane, BorderLayout.CENTER);
    }

    /**
     * Kreira panel za izlazne račune
     */
    private JPanel createOutboxPanel() {
        // Builds the outbox tab from top to bottom: the filter bar, a centre card panel that swaps
        // between the table and a loading label, then the action buttons.
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        
        // Gornji panel: Filteri
        JPanel filterPanel = createFilterPanel(true);
        panel.add(filterPanel, BorderLayout.NORTH);
        
        // Centralni panel: Tabela
        String[] columns = {"Document ID", "Datum", "Kupac", "Iznos", "Status", "Eksterni status", "Tip Poruke"};
        // Every cell is read-only, so a double click opens details instead of starting an edit.
        // Column order matters because the renderer from styleTable colours columns 4 and 5 by
        // index.
        modelOutbox = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        
        tableOutbox = new JTable(modelOutbox);
        styleTable(tableOutbox);
        
        // Listener za dupli klik
        tableOutbox.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // A double click opens the details for the selected row. The first click has
                // already selected the row, so prikaziDetalje reads the right index.
                if (evt.getClickCount() == 2) {
                    prikaziDetalje(true);
                }
            }
        });
        
        // The table sits in its own scroll pane, which becomes the TABLE card.
        scrollPaneOutbox = new JScrollPane(tableOutbox);
        
        // Kreiraj loader panel
        lblOutboxLoader = new JLabel("<html><div style='text-align: center; padding: 50px;'>" +
            "<h2 style='color: #3498db;'>⏳ Učitavanje izlaznih računa...</h2>" +
            "<p style='color: #7f8c8d;'>Dohvaćam podatke s API-ja</p>" +
            "</div></html>", JLabel.CENTER);
        // The opaque white background makes the loading card cover the whole area while it is
        // shown.
        lblOutboxLoader.setOpaque(true);
        lblOutboxLoader.setBackground(Color.WHITE);
        
        // CardLayout za switch između tabele i loadera
        outboxCardLayout = new java.awt.CardLayout();
        outboxCenterPanel = new JPanel(outboxCardLayout);
        // TABLE and LOADER are the keys showOutboxLoader passes to CardLayout.show. Renaming them
        // here requires the same change there.
        outboxCenterPanel.add(scrollPaneOutbox, "TABLE");
        outboxCenterPanel.add(lblOutboxLoader, "LOADER");
        // The table card shows first; loadInitialData switches to the loader right after
        // construction.
        outboxCardLayout.show(outboxCenterPanel, "TABLE");
        
        panel.add(outboxCenterPanel, BorderLayout.CENTER);

        // Donji panel: Gumbi za akcije
        JPanel actionPanel = createActionPanel(true);
        panel.add(actionPanel, BorderLayout.SOUTH);
        
        // Učitaj podatke
        loadOutboxData(outboxDocuments);
        
        // The table is still empty here, because outboxDocuments is the empty list created in the
        // constructor.
        return panel;
    }

    /**
     * Kreira panel za ulazne račune
     */
    private JPanel createInboxPanel() {
        // Mirrors createOutboxPanel for incoming documents. It differs in the third column header,
        // the double-click argument and the loader text, and it stores into the inbox fields.
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        
        // Gornji panel: Filteri
        JPanel filterPanel = createFilterPanel(false);
        panel.add(filterPanel, BorderLayout.NORTH);
        
        // Centralni panel: Tabela
        String[] columns = {"Document ID", "Datum", "Dobavljač", "Iznos", "Status", "Eksterni status", "Tip Poruke"};
        // Same read-only model as the outbox, except that column 2 holds the sender instead of the
        // buyer.
        modelInbox = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        
        tableInbox = new JTable(modelInbox);
        styleTable(tableInbox);
        
        // Listener za dupli klik
        tableInbox.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                if (evt.getClickCount() == 2) {
                    prikaziDetalje(false);
                }
            }
        });
        
        scrollPaneInbox = new JScrollPane(tableInbox);
        
        // Kreiraj loader panel
        lblInboxLoader = new JLabel("<html><div style='text-align: center; padding: 50px;'>" +
            "<h2 style='color: #3498db;'>⏳ Učitavanje ulaznih računa...</h2>" +
            "<p style='color: #7f8c8d;'>Dohvaćam podatke s API-ja</p>" +
            "</div></html>", JLabel.CENTER);
        lblInboxLoader.setOpaque(true);
        lblInboxLoader.setBackground(Color.WHITE);
        
        // CardLayout za switch između tabele i loadera
        inboxCardLayout = new java.awt.CardLayout();
        inboxCenterPanel = new JPanel(inboxCardLayout);
        // These card names must match the ones used by showInboxLoader.
        inboxCenterPanel.add(scrollPaneInbox, "TABLE");
        inboxCenterPanel.add(lblInboxLoader, "LOADER");
        inboxCardLayout.show(inboxCenterPanel, "TABLE");
        
        panel.add(inboxCenterPanel, BorderLayout.CENTER);

        // Donji panel: Gumbi za akcije
        JPanel actionPanel = createActionPanel(false);
        panel.add(actionPanel, BorderLayout.SOUTH);
        
        // Učitaj podatke
        loadInboxData(inboxDocuments);
        
        return panel;
    }

    /**
     * Kreira filter panel
     */
    private JPanel createFilterPanel(boolean isOutbox) {
        // Builds the date range, status filter and two buttons for one tab. isOutbox decides which
        // fields receive the component references and which filter or refresh method the buttons
        // call.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
        panel.setBackground(new Color(236, 240, 241));
        panel.setBorder(BorderFactory.createTitledBorder("Filteri"));
        
        // Od datum
        panel.add(new JLabel("Od:"));
        // The default start is the first day of the current month. Only the dd.MM.yyyy text is
        // kept, so the time of day is dropped.
        Calendar calOd = Calendar.getInstance();
        calOd.set(Calendar.DAY_OF_MONTH, 1); // Prvi dan mjeseca
        JTextField txtOd = new JTextField(10); // Za datum
        // Dates travel as dd.MM.yyyy text. The filter button, the refresh methods and the calendar
        // popup all parse this same pattern back.
        txtOd.setText(new SimpleDateFormat("dd.MM.yyyy").format(calOd.getTime()));
        txtOd.setFont(new Font("Arial", Font.PLAIN, 14));
        // Not editable, so the date changes only through the calendar popup, which always writes a
        // valid dd.MM.yyyy string.
        txtOd.setEditable(false); // Samo čitanje - korisnik koristi kalendar
        txtOd.setBackground(Color.WHITE);

        JPanel panelOd = new JPanel(new BorderLayout(0, 0));
        panelOd.add(txtOd, BorderLayout.CENTER);
        JButton btnCalendarOd = new JButton("📅");
        btnCalendarOd.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 12));
        btnCalendarOd.setPreferredSize(new Dimension(30, 25));
        btnCalendarOd.setToolTipText("Otvori kalendar");
        btnCalendarOd.setMargin(new Insets(0, 0, 0, 0));
        // Opens the month popup under this button; picking a day writes into txtOd.
        btnCalendarOd.addActionListener(e -> showCalendarPopup(btnCalendarOd, txtOd));
        panelOd.add(btnCalendarOd, BorderLayout.EAST);

        panel.add(panelOd);
        
        // Do datum
        panel.add(new JLabel("Do:"));
        JTextField txtDo = new JTextField(10); // Za datum
        // The default end is today. Filter and refresh stretch it to 23:59:59.999 so the whole day
        // is included.
        txtDo.setText(new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
        txtDo.setFont(new Font("Arial", Font.PLAIN, 14));
        txtDo.setEditable(false); // Samo čitanje - korisnik koristi kalendar
        txtDo.setBackground(Color.WHITE);

        JPanel panelDo = new JPanel(new BorderLayout(0, 0));
        panelDo.add(txtDo, BorderLayout.CENTER);
        JButton btnCalendarDo = new JButton("📅");
        btnCalendarDo.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 12));
        btnCalendarDo.setPreferredSize(new Dimension(30, 25));
        btnCalendarDo.setToolTipText("Otvori kalendar");
        btnCalendarDo.setMargin(new Insets(0, 0, 0, 0));
        btnCalendarDo.addActionListener(e -> showCalendarPopup(btnCalendarDo, txtDo));
        panelDo.add(btnCalendarDo, BorderLayout.EAST);

        panel.add(panelDo);
        
        // Status filter
        panel.add(new JLabel("Status:"));
        // Svi turns status filtering off in matchesStatus. Any other entry passes a document only
        // if it equals the document's internal status or its external error code exactly.
        String[] statuses = {"Svi", "FISCALIZATION:OK", "FISCALIZATION:ERROR", 
                            "FISCALIZATION_PAYMENT_REPORT:OK", "FISCALIZATION_PAYMENT_REPORT:ERROR",
                            "FISCALIZATION_REJECTION_REPORT:OK", "FISCALIZATION_REJECTION_REPORT:ERROR",
                            "UNKNOWN", "NEW", "OK", "FAILED"};
        JComboBox<String> cmbStatus = new JComboBox<>(statuses);
        panel.add(cmbStatus);
        
        // Gumb za filtriranje
        JButton btnFilter = new JButton("🔍 Filtriraj");
        btnFilter.setBackground(new Color(52, 152, 219));
        btnFilter.setForeground(Color.WHITE);
        btnFilter.setFont(new Font("Arial", Font.BOLD, 12));
        // Converts both dates to yyyy-MM-dd and hands them to the filter method, which parses them
        // again on its worker thread.
        btnFilter.addActionListener(e -> {
            try {
                // Konvertuj dd.MM.yyyy u yyyy-MM-dd
                SimpleDateFormat sdfIn = new SimpleDateFormat("dd.MM.yyyy");
                SimpleDateFormat sdfOut = new SimpleDateFormat("yyyy-MM-dd");
                // dd.MM.yyyy is parsed and re-emitted as yyyy-MM-dd. A parse failure jumps to the
                // catch, and no filter runs.
                String dateOdStr = sdfOut.format(sdfIn.parse(txtOd.getText()));
                String dateDoStr = sdfOut.format(sdfIn.parse(txtDo.getText()));
                
                if (isOutbox) {
                    filterOutboxData(dateOdStr, dateDoStr, (String) cmbStatus.getSelectedItem());
                } else {
                    filterInboxData(dateOdStr, dateDoStr, (String) cmbStatus.getSelectedItem());
                }
            } catch (Exception ex) {
                // A parse failure is only printed. No message is shown and the table keeps its
                // previous rows.
                ex.printStackTrace();
            }
        });
        panel.add(btnFilter);
        
        // Gumb za osvježavanje
        JButton btnRefresh = new JButton("🔄 Osvježi");
        btnRefresh.setBackground(new Color(39, 174, 96));
        btnRefresh.setForeground(Color.WHITE);
        btnRefresh.setFont(new Font("Arial", Font.BOLD, 12));
        // Refresh reloads the current date range straight from the fields and ignores the status
        // selection.
        btnRefresh.addActionListener(e -> {
            if (isOutbox) {
                refreshOutboxData();
            } else {
                refreshInboxData();
            }
        });
        panel.add(btnRefresh);
        
        // Spremi reference na filter komponente
        if (isOutbox) {
            // The refresh methods read these fields later, so they are assigned while the panel is
            // built, before the user can press Osvježi.
            txtFilterOdOutbox = txtOd;
            txtFilterDoOutbox = txtDo;
            cmbStatusOutbox = cmbStatus;
        } else {
            txtFilterOdInbox = txtOd;
            txtFilterDoInbox = txtDo;
            cmbStatusInbox = cmbStatus;
        }
        
        return panel;
    }

    /**
     * Kreira action panel sa gumbima
     */
    private JPanel createActionPanel(boolean isOutbox) {
        // Builds the action bar for one tab. Detalji, Izvezi XML, Preuzmi Račun and Status Računa
        // appear on both tabs; marking paid and STORNO are outbox-only, and rejecting is
        // inbox-only.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        panel.setBorder(new EmptyBorder(2, 0, 2, 0));
        
        // Gumb Detalji
        JButton btnDetalji = new JButton("📋 Detalji");
        btnDetalji.setFont(new Font("Arial", Font.BOLD, 14));
        btnDetalji.setPreferredSize(new Dimension(150, 40));
        btnDetalji.setBackground(new Color(52, 152, 219));
        btnDetalji.setForeground(Color.WHITE);
        // Same handler as the table double click.
        btnDetalji.addActionListener(e -> prikaziDetalje(isOutbox));
        panel.add(btnDetalji);
        
        // The outbox-only actions read tableOutbox and outboxDocuments directly, without the
        // isOutbox switch.
        if (isOutbox) {
            // Gumb Označi plaćeno (samo za izlazne)
            JButton btnPlaceno = new JButton("✅ Označi plaćeno");
            btnPlaceno.setFont(new Font("Arial", Font.BOLD, 14));
            btnPlaceno.setPreferredSize(new Dimension(180, 40));
            btnPlaceno.setBackground(new Color(39, 174, 96));
            btnPlaceno.setForeground(Color.WHITE);
            btnPlaceno.addActionListener(e -> oznaciPlacenoOutbox());
            panel.add(btnPlaceno);

            // Gumb Kreiraj STORNO (samo za izlazne)
            JButton btnStorno = new JButton("🔄 Kreiraj STORNO");
            btnStorno.setFont(new Font("Arial", Font.BOLD, 14));
            btnStorno.setPreferredSize(new Dimension(180, 40));
            btnStorno.setBackground(new Color(192, 57, 43));
            btnStorno.setForeground(Color.WHITE);
            btnStorno.setToolTipText("Kreiraj STORNO (korektivni račun) za odabrani račun");
            btnStorno.addActionListener(e -> kreirajStornoERacun());
            panel.add(btnStorno);
        }
        
        // Inbox-only; odbijRacunInbox reads tableInbox and inboxDocuments.
        if (!isOutbox) {
            // Gumb Odbij račun (samo za ulazne)
            JButton btnOdbij = new JButton("❌ Odbij račun");
            btnOdbij.setFont(new Font("Arial", Font.BOLD, 14));
            btnOdbij.setPreferredSize(new Dimension(150, 40));
            btnOdbij.setBackground(new Color(231, 76, 60));
            btnOdbij.setForeground(Color.WHITE);
            btnOdbij.addActionListener(e -> odbijRacunInbox());
            panel.add(btnOdbij);
        }
        
        // Gumb Izvezi XML (oba taba)
        JButton btnIzvezi = new JButton("💾 Izvezi XML");
        btnIzvezi.setFont(new Font("Arial", Font.BOLD, 14));
        btnIzvezi.setPreferredSize(new Dimension(150, 40));
        btnIzvezi.setBackground(new Color(155, 89, 182));
        btnIzvezi.setForeground(Color.WHITE);
        // Fetches the document's XML from the API when saving, rather than using any cached
        // content.
        btnIzvezi.addActionListener(e -> izveziXml(isOutbox));
        panel.add(btnIzvezi);

        // Gumb Preuzmi PDF (oba taba)
        JButton btnPdf = new JButton("📄 Preuzmi Račun");
        btnPdf.setFont(new Font("Arial", Font.BOLD, 14));
        btnPdf.setPreferredSize(new Dimension(150, 40));
        btnPdf.setBackground(new Color(52, 152, 219));
        btnPdf.setForeground(Color.WHITE);
        btnPdf.setToolTipText("Generiraj PDF račun iz UBL XML-a");
        // ERacunPdfGenerator builds the PDF locally from the UBL XML, and isOutbox is passed on to
        // it.
        btnPdf.addActionListener(e -> preuzmiPdf(isOutbox));
        panel.add(btnPdf);

        // Gumb V6 Status Detalji (oba taba)
        JButton btnV6Status = new JButton("🔍 Status Računa");
        btnV6Status.setFont(new Font("Arial", Font.BOLD, 14));
        btnV6Status.setPreferredSize(new Dimension(150, 40));
        btnV6Status.setBackground(new Color(241, 196, 15)); // Žuta boja
        btnV6Status.setForeground(Color.BLACK);
        btnV6Status.setToolTipText("Dohvati detaljne V6 API statuse (fiskalizacija + eIzvještavanje)");
        // Queries the fiscalization and reporting statuses live and shows them in a separate
        // dialog; nothing is written back to the table.
        btnV6Status.addActionListener(e -> prikaziV6StatusDetalje(isOutbox));
        panel.add(btnV6Status);

        return panel;
    }

    /**
     * Kreira footer panel s dugme za SveRačun portal
     */
    private void createFooterPanel() {
        // Footer with the portal button and the close button.
        JPanel footerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 5));
        footerPanel.setBorder(new EmptyBorder(5, 10, 10, 10));
        
        // Gumb: SveRačun Portal
        JButton btnSveRacun = new JButton("🌐 SveRačun Portal");
        btnSveRacun.setPreferredSize(new Dimension(180, 40));
        btnSveRacun.setFont(new Font("Arial", Font.BOLD, 14));
        btnSveRacun.setBackground(new Color(46, 204, 113));  // Zelena
        btnSveRacun.setForeground(Color.WHITE);
        btnSveRacun.setFocusPainted(false);
        // Opens the provider's web portal in the system browser.
        btnSveRacun.addActionListener(e -> otvoriSveRacunPortal());
        
        // Gumb: Zatvori
        JButton btnZatvori = new JButton("Zatvori");
        btnZatvori.setPreferredSize(new Dimension(120, 40));
        btnZatvori.setFont(new Font("Arial", Font.BOLD, 14));
        // dispose fires windowClosed, which removes the global key dispatcher.
        btnZatvori.addActionListener(e -> dispose());
        
        footerPanel.add(btnSveRacun);
        footerPanel.add(btnZatvori);
        
        add(footerPanel, BorderLayout.SOUTH);
    }

    /**
     * Otvara SveRačun web portal u defaultnom browseru
     */
    private void otvoriSveRacunPortal() {
        // Tries Desktop.browse first, and uses the rundll32 command when the Desktop API or its
        // BROWSE action is unavailable. An exception from either path lands in the catch and shows
        // an error dialog.
        try {
            String url = "https://hr.sveracun.hr";
            System.out.println("E-RAČUNI - Otvaram SveRačun portal: " + url);
            if (java.awt.Desktop.isDesktopSupported()) {
                java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
                if (desktop.isSupported(java.awt.Desktop.Action.BROWSE)) {
                    desktop.browse(new java.net.URI(url));
                } else {
                    // Fallback preko rundll32 (Windows)
                    Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
                }
            } else {
                // Runtime.exec does not wait for the process, so a failure inside the launched
                // command is not reported here; only an exception from starting it is.
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            }
        } catch (Exception ex) {
            System.err.println("E-RAČUNI - Greška kod otvaranja portala: " + ex.getMessage());
            JOptionPane.showMessageDialog(this, 
                "Ne mogu otvoriti browser!\n\nRučno otvorite: https://test.sveracun.hr",
                "E-RAČUNI - Greška", 
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Stiliziranje tabele
     */
    private void styleTable(JTable table) {
        // Applies the shared look to both tables and installs the cell renderer that colours the
        // status columns.
        table.setFont(new Font("Arial", Font.PLAIN, 13));
        table.setRowHeight(28);
        table.setGridColor(new Color(189, 195, 199));
        table.setSelectionBackground(new Color(52, 152, 219));
        table.setSelectionForeground(Color.WHITE);
        
        // Header styling
        JTableHeader header = table.getTableHeader();
        header.setFont(new Font("Arial", Font.BOLD, 13));
        header.setBackground(new Color(44, 62, 80));
        header.setForeground(Color.WHITE);
        // Keeps the header's preferred width and only raises its height to 35 px.
        header.setPreferredSize(new Dimension(header.getPreferredSize().width, 35));
        
        // Obojaj status stupac
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            // One renderer component is reused for every Object cell, and DefaultTableModel
            // reports every column as Object, so this renders all cells. Because the component is
            // shared, each branch below sets a background; otherwise one cell's colour would carry
            // into the next.
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                
                // Selected cells keep the selection colours set by the superclass call; only
                // unselected cells are coloured here.
                if (!isSelected) {
                    // Column 4 is matched on whole values. OK, FAILED, NEW and UNKNOWN each get
                    // their own translucent colour, and anything else is white.
                    if (column == 4) { // Status stupac
                        String status = value != null ? value.toString() : "";
                        switch (status) {
                            case "OK":
                                c.setBackground(new Color(39, 174, 96, 80)); // Zelena s alpha
                                break;
                            case "FAILED":
                                c.setBackground(new Color(231, 76, 60, 80)); // Crvena s alpha
                                break;
                            case "NEW":
                                c.setBackground(new Color(52, 152, 219, 80)); // Plava s alpha
                                break;
                            case "UNKNOWN":
                                c.setBackground(new Color(149, 165, 166, 50)); // Siva s alpha
                                break;
                            default:
                                c.setBackground(Color.WHITE);
                        }
                    } else if (column == 5) { // Eksterni status stupac
                        // Column 5 uses substring tests in order, so a success marker wins over an
                        // error word in the same string. FISCALIZATION_PAYMENT_REPORT:ERROR
                        // contains no OK marker but does contain ERROR, so it is painted red.
                        String extStatus = value != null ? value.toString() : "";
                        if (extStatus.contains("FISCALIZATION:OK") || 
                            extStatus.contains("PAYMENT_REPORT:OK") || 
                            extStatus.contains("REJECTION_REPORT:OK")) {
                            c.setBackground(new Color(39, 174, 96, 80)); // Zelena s alpha
                        } else if (extStatus.contains("ERROR") || extStatus.contains("FAILED")) {
                            c.setBackground(new Color(231, 76, 60, 80)); // Crvena s alpha
                        } else if (extStatus.equals("UNKNOWN") || extStatus.equals("N/A")) {
                            c.setBackground(new Color(149, 165, 166, 50)); // Siva s alpha
                        } else {
                            c.setBackground(Color.WHITE);
                        }
                    } else {
                        // All other columns are reset to white, because the renderer component is
                        // shared.
                        c.setBackground(Color.WHITE);
                    }
                }
                
                return c;
            }
        });
    }

    /**
     * Učitaj podatke u outbox tabelu
     */
    private void loadOutboxData(List<ERacunDocument> documents) {
        // Clearing first makes the model a fresh copy of the list, so row i always corresponds to
        // documents.get(i).
        modelOutbox.setRowCount(0); // Obriši postojeće podatke
        
        // A new SimpleDateFormat per call avoids sharing a formatter, which is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        
        for (ERacunDocument doc : documents) {
            // Missing values become the text N/A, so every cell holds a string.
            String documentId = doc.getDocumentId() != null ? doc.getDocumentId() : "N/A";
            String issueDate = doc.getIssueDate() != null ? sdf.format(doc.getIssueDate()) : "N/A";
            String buyerInfo = "N/A";
            
            // The receiver name takes precedence over the buyer name; if both are null the column
            // shows N/A.
            if (doc.getDocumentReceiverName() != null) {
                buyerInfo = doc.getDocumentReceiverName();
            } else if (doc.getBuyerName() != null) {
                buyerInfo = doc.getBuyerName();
            }
            
            // Dohvati iznos iz lokalne baze podataka
            String amount = getIznosFromEracun(doc.getDocumentId());
            // The local ERacun row is preferred for the amount. When it has none, the API total is
            // used: a total of 1234.5 shows as 1234.50 EUR, with the decimal separator of the
            // default locale, and a null total shows 0.00 EUR.
            if ("N/A".equals(amount)) {
                // Fallback na API podatke ako nije u bazi
                amount = formatAmount(doc.getTotalAmount()) + " EUR";
            }

            // A missing internal status is shown as UNKNOWN, which the renderer paints grey.
            String status = doc.getInternalStatus() != null ? doc.getInternalStatus() : "UNKNOWN";
            String externalStatus = "N/A";
            // Only the error code is shown. setMockExternalStatus leaves no code for PAID or
            // REJECTED, so those documents show N/A.
            if (doc.getExternalStatus() != null && doc.getExternalStatus().getErrorCode() != null) {
                externalStatus = doc.getExternalStatus().getErrorCode();
            }

            // Tip poruke - izvuci iz XML-a
            String tipPoruke = getTipPorukeDisplay(doc);

            // The order of values must match the header array in createOutboxPanel.
            Object[] row = {documentId, issueDate, buyerInfo, amount, status, externalStatus, tipPoruke};
            modelOutbox.addRow(row);
        }
    }

    /**
     * Učitaj podatke u inbox tabelu
     */
    private void loadInboxData(List<ERacunDocument> documents) {
        // Same steps as loadOutboxData, with the supplier in column 2.
        modelInbox.setRowCount(0); // Obriši postojeće podatke
        
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        
        for (ERacunDocument doc : documents) {
            String documentId = doc.getDocumentId() != null ? doc.getDocumentId() : "N/A";
            String issueDate = doc.getIssueDate() != null ? sdf.format(doc.getIssueDate()) : "N/A";
            String sellerInfo = "N/A";
            
            // The sender name takes precedence over the seller name, then N/A.
            if (doc.getDocumentSenderName() != null) {
                sellerInfo = doc.getDocumentSenderName();
            } else if (doc.getSellerName() != null) {
                sellerInfo = doc.getSellerName();
            }
            
            // Dohvati iznos iz lokalne baze podataka
            String amount = getIznosFromEracun(doc.getDocumentId());
            if ("N/A".equals(amount)) {
                // Fallback na API podatke ako nije u bazi
                amount = formatAmount(doc.getTotalAmount()) + " EUR";
            }

            String status = doc.getInternalStatus() != null ? doc.getInternalStatus() : "UNKNOWN";
            String externalStatus = "N/A";
            if (doc.getExternalStatus() != null && doc.getExternalStatus().getErrorCode() != null) {
                externalStatus = doc.getExternalStatus().getErrorCode();
            }

            // Tip poruke - izvuci iz XML-a
            String tipPoruke = getTipPorukeDisplay(doc);

            Object[] row = {documentId, issueDate, sellerInfo, amount, status, externalStatus, tipPoruke};
            modelInbox.addRow(row);
        }
    }

    /**
     * Dohvati iznos iz lokalne baze podataka
     * 
     * @param documentId Document ID računa
     * @return String s iznosom i valutom "EUR" ili "N/A"
     */
    private String getIznosFromEracun(String documentId) {
        // Null, empty and the N/A text all return N/A without a database lookup.
        if (documentId == null || documentId.isEmpty() || "N/A".equals(documentId)) {
            return "N/A";
        }
        
        try {
            // Looks up the local ERacun row by document id. Any exception is caught below and
            // yields N/A, so one failing row does not stop the table from filling.
            ERacun eracun = ERacun.findByDocumentId(documentId);
            if (eracun == null) {
                return "N/A";
            }
            
            // A row without an amount counts as missing, so the caller falls back to the API
            // total.
            java.math.BigDecimal iznos = eracun.getBigDecimal("iznos");
            if (iznos == null) {
                return "N/A";
            }
            
            // Formatiraj iznos s valutom
            return formatAmount(iznos) + " EUR";
            
        } catch (Exception e) {
            System.err.println("E-RAČUNI - Greška kod dohvaćanja iznosa za " + documentId + ": " + e.getMessage());
            return "N/A";
        }
    }

    /**
     * Generira display string za Tip Poruke: "Račun - broj", "Storno - broj" ili "Kopija - broj"
     * Izvlači podatke iz cached XML-a - bez API poziva!
     * Kopija se označava sa CopyIndicator=true
     *
     * @param doc ERacunDocument s cached XML podacima
     * @return String u formatu "Tip - broj računa"
     */
    private String getTipPorukeDisplay(ERacunDocument doc) {
        // Builds the message-type label from the cached XML only; no API call is made.
        if (doc == null) {
            return "N/A";
        }

        // Dohvati broj računa - parsiraj iz XML-a
        String brRacuna = null;
        // Račun is the default when the XML shows neither a credit note nor a copy and the total
        // is not negative.
        String tipDisplay = "Račun";

        try {
            // Parsiraj XML za ID i tip dokumenta
            byte[] xmlContent = doc.getXmlContent();
            // A null or empty cached XML skips parsing and leaves the number to the documentNumber
            // fallback.
            if (xmlContent != null && xmlContent.length > 0) {
                // The charset is named as a string, so the checked exception for an unknown
                // charset is covered by the catch below.
                String xmlStr = new String(xmlContent, "UTF-8");

                // 1. Dohvati ID broja računa (prvi <cbc:ID> u dokumentu)
                int idStart = xmlStr.indexOf("<cbc:ID>");
                // Both indexOf calls find the first occurrences in the whole text, so the opening
                // and closing tags may belong to different elements. The idEnd > idStart test
                // rejects a closing tag that comes first.
                int idEnd = xmlStr.indexOf("</cbc:ID>");
                if (idStart != -1 && idEnd != -1 && idEnd > idStart) {
                    // 8 is the length of <cbc:ID>, so the substring starts right after the tag.
                    // <cbc:ID> R-17 </cbc:ID> yields R-17 after trim.
                    brRacuna = xmlStr.substring(idStart + 8, idEnd).trim();
                }

                // 2. Provjeri da li je storno (element <CreditNote> ili namespace CreditNote-2)
                if (xmlStr.contains("<CreditNote") || xmlStr.contains(":CreditNote")) {
                    // Either a <CreditNote element or any prefixed :CreditNote name marks the
                    // document as a credit note.
                    tipDisplay = "Storno";
                }

                // 3. Provjeri da li je kopija (CopyIndicator = true)
                if (xmlStr.contains("<cbc:CopyIndicator>true</cbc:CopyIndicator>")) {
                    // Checked after the credit-note test, so a copy of a credit note is labelled
                    // Kopija. The negative-total check below can still override it.
                    tipDisplay = "Kopija";
                }
            }

            // Fallback - ako XML ne sadrži broj, koristi document_number
            if (brRacuna == null || brRacuna.isEmpty()) {
                // Used when the XML gives no number or nothing is cached. The result may still be
                // null or empty, and then only the type is returned.
                brRacuna = doc.getDocumentNumber();
            }

            // Negativan iznos označava storno
            if (doc.getTotalAmount() != null && doc.getTotalAmount().signum() < 0) {
                // Runs last, so a negative total wins over both XML checks: CopyIndicator true
                // with a total of -50 still yields Storno.
                tipDisplay = "Storno";
            }

        } catch (Exception e) {
            // On an error, whatever was set before it is kept, so a label is still returned.
            System.err.println("E-RAČUNI - Greška kod parsiranja XML-a: " + e.getMessage());
        }

        // Vrati formatirani string
        if (brRacuna != null && !brRacuna.isEmpty()) {
            // For example Storno - R-17, or just Račun when no number is known.
            // kreirajStornoERacun relies on the Storno and Kopija prefixes.
            return tipDisplay + " - " + brRacuna;
        } else {
            return tipDisplay;
        }
    }

    /**
     * Prikaži detalje odabranog dokumenta
     */
    private void prikaziDetalje(boolean isOutbox) {
        // isOutbox selects both the table and the list, so their indices stay paired.
        JTable table = isOutbox ? tableOutbox : tableInbox;
        int selectedRow = table.getSelectedRow();
        
        // -1 means no row is selected.
        if (selectedRow == -1) {
            JOptionPane.showMessageDialog(this, 
                "Molimo odaberite dokument!", 
                "E-RAČUNI", 
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        try {
            // Dohvati documentId iz cache-a
            List<ERacunDocument> documents = isOutbox ? outboxDocuments : inboxDocuments;
            // The selected row index is used directly on the list. This works because the table
            // has no sorter and is rebuilt from the list in order.
            ERacunDocument doc = documents.get(selectedRow);
            
            System.out.println("E-RAČUNI Dashboard - Dohvaćam detalje za documentId: " + doc.getDocumentId());
            
            Log.logERacun(Log.ACTION.ERACUN_DETALJI, "Prikaz detalja za documentId: " + doc.getDocumentId());
            
            // Pozovi API da dohvati AŽURNE podatke
            ERacunDocument freshDoc = apiProvider.getStatus(doc.getDocumentId());
            
            // freshDoc from getStatus is shown when available. The calls below enrich it in order:
            // internal status, fiscalization status, then amounts. It is not written back to the
            // list, so the table keeps its old values until the next load.
            if (freshDoc != null) {
                // Učitaj INTERNAL status direktno iz API-ja
                try {
                    // Internal status comes from a separate call and replaces the one in freshDoc
                    // only when non-empty. A failure here does not stop the other lookups.
                    String internalStatusStr = apiProvider.getInternalStatus(doc.getDocumentId());
                    System.out.println("E-RAČUNI Dashboard - Internal Status (API): " + internalStatusStr);
                    
                    // Postavi internal status na model
                    if (internalStatusStr != null && !internalStatusStr.isEmpty()) {
                        freshDoc.setInternalStatus(internalStatusStr);
                    }
                } catch (Exception e) {
                    System.err.println("E-RAČUNI Dashboard - Greška kod dohvaćanja internal status-a: " + e.getMessage());
                }
                
                // Dohvati fiscalization status preko V6 API-ja
                try {
                    // The latest fiscalization status string becomes both the error code and the
                    // message. Success means it contains :OK, so FISCALIZATION:OK counts as
                    // successful and FISCALIZATION:ERROR does not.
                    String fiscalizationStatus = apiProvider.getLatestFiscalizationStatus(doc.getDocumentId());
                    System.out.println("E-RAČUNI Dashboard - Fiscalization Status (V6 API): " + fiscalizationStatus);
                    
                    // Parsiraj i postavi external status
                    ERacunDocument.ExternalStatus extStatus = new ERacunDocument.ExternalStatus();
                    extStatus.setErrorCode(fiscalizationStatus);
                    extStatus.setErrorMessage(fiscalizationStatus);
                    extStatus.setSuccessful(fiscalizationStatus != null && fiscalizationStatus.contains(":OK"));
                    freshDoc.setExternalStatus(extStatus);
                } catch (Exception e) {
                    System.err.println("E-RAČUNI Dashboard - Greška kod dohvaćanja fiscalization status-a: " + e.getMessage());
                    
                    // Fallback - koristi string metodu za eksterni status
                    try {
                        // Fallback used only when the fiscalization lookup threw. The plain
                        // external status string is applied only if freshDoc still has no external
                        // status.
                        String externalStatusStr = apiProvider.getExternalStatus(doc.getDocumentId());
                        System.out.println("E-RAČUNI Dashboard - External Status String (fallback): " + externalStatusStr);
                        
                        if (freshDoc.getExternalStatus() == null && externalStatusStr != null) {
                            ERacunDocument.ExternalStatus extStatus = new ERacunDocument.ExternalStatus();
                            extStatus.setErrorCode(externalStatusStr);
                            extStatus.setErrorMessage(externalStatusStr);
                            // Here success means the string is exactly OK, unlike the :OK
                            // substring test above.
                            extStatus.setSuccessful("OK".equals(externalStatusStr));
                            freshDoc.setExternalStatus(extStatus);
                        }
                    } catch (Exception e2) {
                        System.err.println("E-RAČUNI Dashboard - Fallback greška: " + e2.getMessage());
                    }
                }
                
                // Ako totalAmount nije postavljen (iznos = 0.00), dohvati detalje iz XML dokumenta
                if (freshDoc.getTotalAmount() == null || freshDoc.getTotalAmount().compareTo(java.math.BigDecimal.ZERO) == 0) {
                    // Reached when the total is null or numerically zero; compareTo treats 0 and
                    // 0.00 alike. The XML is then fetched and parsed into freshDoc.
                    try {
                        System.out.println("E-RAČUNI Dashboard - Dohvaćam XML dokument za iznose...");
                        byte[] xmlBytes = apiProvider.getDocument(doc.getDocumentId());
                        
                        if (xmlBytes != null && xmlBytes.length > 0) {
                            // parseAmountsFromXml fills total, tax, currency and dates on
                            // freshDoc, and may save the amount to the local ERacun row.
                            parseAmountsFromXml(freshDoc, xmlBytes);
                        }
                    } catch (Exception e) {
                        System.err.println("E-RAČUNI Dashboard - Greška kod dohvaćanja XML dokumenta: " + e.getMessage());
                    }
                }
                
                // Prikaži detaljniji dialog s ažurnim podacima
                prikaziDetaljniPregled(freshDoc);
            } else {
                // API vratio null, koristi cached podatke
                System.out.println("E-RAČUNI Dashboard - API vratio null, prikazujem cached podatke");
                // getStatus returned null, so the row's cached document is shown unchanged.
                prikaziDetaljniPregled(doc);
            }
            
        } catch (Exception ex) {
            // Covers failures of getStatus itself and indexing errors; the nested lookups above
            // catch their own exceptions.
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this,
                "Greška kod dohvaćanja detalja:\n" + ex.getMessage(),
                "E-RAČUNI - Greška",
                JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Prikaži detaljni pregled dokumenta
     */
    private void prikaziDetaljniPregled(ERacunDocument doc) {
        // Builds a read-only HTML view of one document and shows it in a modal child dialog. The
        // method returns only when that dialog is closed.
        JDialog detailDialog = new JDialog(this, "E-RAČUNI - Detalji", true);
        detailDialog.setSize(800, 750);
        detailDialog.setLocationRelativeTo(this);
        detailDialog.setLayout(new BorderLayout());
        
        // Date-times use dd.MM.yyyy HH:mm; the payment due row uses a separate date-only
        // formatter.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        
        // Kreiraj HTML content s detaljima
        StringBuilder html = new StringBuilder();
        // Text values from the document go through escapeHtml before insertion, so a character
        // such as < in a name shows literally instead of becoming markup.
        html.append("<html><body style='font-family: Arial; padding: 20px;'>");
        
        // Header
        html.append("<h2 style='color: #3498db; border-bottom: 2px solid #3498db; padding-bottom: 10px;'>");
        html.append("E-RAČUN: ").append(doc.getDocumentNumber() != null ? escapeHtml(doc.getDocumentNumber()) : "N/A");
        html.append("</h2>");
        
        // Osnovne informacije
        html.append("<table style='width: 100%; margin-top: 20px;'>");
        html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold; width: 200px;'>Document ID:</td>");
        // String.valueOf turns a null id into the text null before escaping.
        html.append("<td style='padding: 8px; font-family: monospace;'>").append(escapeHtml(String.valueOf(doc.getDocumentId()))).append("</td></tr>");
        
        html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>Tip:</td>");
        html.append("<td style='padding: 8px;'>").append(doc.getDocumentType() != null ? escapeHtml(doc.getDocumentType()) : "N/A").append("</td></tr>");
        
        html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>Datum izdavanja:</td>");
        html.append("<td style='padding: 8px;'>").append(doc.getIssueDate() != null ? sdf.format(doc.getIssueDate()) : "N/A").append("</td></tr>");

        html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>Datum dospijeća:</td>");
        html.append("<td style='padding: 8px;'>").append(doc.getDueDate() != null ? sdf.format(doc.getDueDate()) : "N/A").append("</td></tr>");
        
        // Sender i Receiver s OIB-om
        String sender = escapeHtml(doc.getDocumentSenderName() != null ? doc.getDocumentSenderName() : 
                        (doc.getSellerName() != null ? doc.getSellerName() : "N/A"));
        // The OIB is appended in a grey span after the already-escaped name, so only the OIB is
        // escaped here.
        if (doc.getSellerOib() != null && !doc.getSellerOib().isEmpty()) {
            sender += " <span style='color: #7f8c8d; font-family: monospace;'>(" + escapeHtml(doc.getSellerOib()) + ")</span>";
        }
        
        String receiver = escapeHtml(doc.getDocumentReceiverName() != null ? doc.getDocumentReceiverName() : 
                          (doc.getBuyerName() != null ? doc.getBuyerName() : "N/A"));
        if (doc.getBuyerOib() != null && !doc.getBuyerOib().isEmpty()) {
            receiver += " <span style='color: #7f8c8d; font-family: monospace;'>(" + escapeHtml(doc.getBuyerOib()) + ")</span>";
        }
        
        html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>Pošiljatelj:</td>");
        html.append("<td style='padding: 8px;'>").append(sender).append("</td></tr>");

        html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>Primatelj:</td>");
        html.append("<td style='padding: 8px;'>").append(receiver).append("</td></tr>");
        
        html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>Datum izdavanja:</td>");
        html.append("<td style='padding: 8px;'>").append(doc.getIssueDate() != null ? sdf.format(doc.getIssueDate()) : "N/A").append("</td></tr>");

        html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>Rok plaćanja:</td>");
        html.append("<td style='padding: 8px; font-weight: bold; color: #e67e22;'>").append(doc.getDueDate() != null ? new SimpleDateFormat("dd.MM.yyyy").format(doc.getDueDate()) : "N/A").append("</td></tr>");

        html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>Iznos:</td>");
        // formatAmount shows 0.00 for a missing total, and the currency defaults to EUR when null.
        html.append("<td style='padding: 8px; font-size: 18px; font-weight: bold; color: #27ae60;'>").append(formatAmount(doc.getTotalAmount())).append(" ").append(doc.getCurrency() != null ? escapeHtml(doc.getCurrency()) : "EUR").append("</td></tr>");
        
        html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>PDV:</td>");
        html.append("<td style='padding: 8px;'>").append(formatAmount(doc.getTaxAmount())).append(" ").append(doc.getCurrency() != null ? escapeHtml(doc.getCurrency()) : "EUR").append("</td></tr>");
        
        html.append("</table>");
        
        // Statusne informacije
        html.append("<h3 style='color: #2c3e50; margin-top: 30px; border-bottom: 2px solid #2c3e50; padding-bottom: 10px;'>📊 Statusne Informacije</h3>");
        html.append("<table style='width: 100%; margin-top: 15px;'>");
        
        html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold; width: 200px;'>Interni Status:</td>");
        // getStatusColor picks the badge colour. A null internal status gets grey and the label
        // UNKNOWN.
        html.append("<td style='padding: 8px;'><span style='background: ").append(getStatusColor(doc.getInternalStatus()))
            .append("; padding: 5px 10px; border-radius: 5px; color: white; font-weight: bold;'>")
            .append(doc.getInternalStatus() != null ? escapeHtml(doc.getInternalStatus()) : "UNKNOWN")
            .append("</span></td></tr>");
        
        // The external status row and the detailed section further down appear only when an
        // ExternalStatus is set.
        if (doc.getExternalStatus() != null) {
            // The error code is preferred, then the error message, then N/A.
            String extStatusStr = doc.getExternalStatus().getErrorCode() != null ? 
                doc.getExternalStatus().getErrorCode() : 
                (doc.getExternalStatus().getErrorMessage() != null ? doc.getExternalStatus().getErrorMessage() : "N/A");
            html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>Eksterni Status:</td>");
            html.append("<td style='padding: 8px;'><span style='background: ").append(getStatusColor(extStatusStr))
                .append("; padding: 5px 10px; border-radius: 5px; color: white; font-weight: bold;'>")
                .append(escapeHtml(extStatusStr))
                .append("</span></td></tr>");
        }
        
        html.append("</table>");
        
        // Info o slanju i dostavi
        html.append("<h3 style='color: #16a085; margin-top: 30px; border-bottom: 2px solid #16a085; padding-bottom: 10px;'>📤 Slanje i dostava</h3>");
        html.append("<table style='width: 100%; margin-top: 15px;'>");

        html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold; width: 200px;'>Poslano:</td>");
        html.append("<td style='padding: 8px;'>").append(doc.getSentDate() != null ? sdf.format(doc.getSentDate()) : "N/A").append("</td></tr>");
        html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>Dostavljeno:</td>");
        html.append("<td style='padding: 8px;'>").append(doc.getDeliveredDate() != null ? sdf.format(doc.getDeliveredDate()) : "N/A").append("</td></tr>");
        html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>Plaćeno:</td>");
        html.append("<td style='padding: 8px;'>").append(doc.getPaidDate() != null ? sdf.format(doc.getPaidDate()) : "N/A").append("</td></tr>");
        
        html.append("</table>");
        
        // Eksterni status (detaljan - parsiran)
        if (doc.getExternalStatus() != null) {
            // Uses one of two layouts. A single status badge is shown when the ExternalStatus has
            // no response id, request id or response time, which holds for statuses this class
            // builds from plain strings. A detailed table is shown when any of them is present, as
            // with createMockExternalStatus.
            ERacunDocument.ExternalStatus ext = doc.getExternalStatus();
            html.append("<h3 style='color: #e74c3c; margin-top: 30px; border-bottom: 2px solid #e74c3c; padding-bottom: 10px;'>📋 Eksterni Status (Fiskalizacija)</h3>");
            html.append("<table style='width: 100%; margin-top: 15px;'>");
            
            // Provjeri ima li detaljnih informacija (response_id, request_id, itd.)
            boolean hasDetails = (ext.getResponseId() != null && !ext.getResponseId().isEmpty()) ||
                                (ext.getRequestId() != null && !ext.getRequestId().isEmpty()) ||
                                (ext.getResponseDateTime() != null && !ext.getResponseDateTime().isEmpty());
            
            // Ako nema detaljnih info, prikaži samo jednostavni status
            if (!hasDetails) {
                // Ima samo error code/message (jednostavni status)
                String statusStr = ext.getErrorCode() != null ? ext.getErrorCode() : 
                                  (ext.getErrorMessage() != null ? ext.getErrorMessage() : "N/A");
                
                // Obojaj status
                String statusColor = getStatusColor(statusStr);
                // Simple layout: the status badge plus a note that no further details exist.
                html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold; width: 200px;'>Status:</td>");
                html.append("<td style='padding: 8px;'><span style='background: ").append(statusColor)
                    .append("; padding: 5px 10px; border-radius: 5px; color: white; font-weight: bold;'>")
                    .append(escapeHtml(statusStr))
                    .append("</span></td></tr>");
                
                // Napomena
                html.append("<tr><td colspan='2' style='padding: 8px; color: #7f8c8d; font-style: italic;'>")
                    .append("Nema dodatnih detalja o fiskalizaciji.")
                    .append("</td></tr>");
            } else {
                // Ima detaljnih info - prikaži sve što imamo
                
                // Response ID
                if (ext.getResponseId() != null && !ext.getResponseId().isEmpty()) {
                    // Detailed layout: each row is added only when its value is present.
                    html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold; width: 200px;'>Response ID:</td>");
                    html.append("<td style='padding: 8px; font-family: monospace;'>").append(escapeHtml(ext.getResponseId())).append("</td></tr>");
                }
                
                // Request ID
                if (ext.getRequestId() != null && !ext.getRequestId().isEmpty()) {
                    html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>Request ID:</td>");
                    html.append("<td style='padding: 8px; font-family: monospace;'>").append(escapeHtml(ext.getRequestId())).append("</td></tr>");
                }
                
                // Response DateTime
                if (ext.getResponseDateTime() != null && !ext.getResponseDateTime().isEmpty()) {
                    html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>Response DateTime:</td>");
                    html.append("<td style='padding: 8px;'>").append(escapeHtml(ext.getResponseDateTime())).append("</td></tr>");
                }
                
                // Successful
                if (ext.getSuccessful() != null) {
                    // The Boolean success flag is shown as a green or red badge.
                    String successColor = ext.getSuccessful() ? "#27ae60" : "#e74c3c";
                    String successText = ext.getSuccessful() ? "✓ Uspješno" : "✗ Neuspješno";
                    html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>Uspješnost:</td>");
                    html.append("<td style='padding: 8px;'><span style='background: ").append(successColor)
                        .append("; padding: 5px 10px; border-radius: 5px; color: white; font-weight: bold;'>")
                        .append(successText)
                        .append("</span></td></tr>");
                }
                
                // Error Code (ako postoji i nije UNKNOWN)
                if (ext.getErrorCode() != null && !ext.getErrorCode().isEmpty() && !"UNKNOWN".equals(ext.getErrorCode())) {
                    // Error codes and messages equal to UNKNOWN are left out of the detailed
                    // layout.
                    html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>Error Code:</td>");
                    html.append("<td style='padding: 8px; color: #e74c3c; font-weight: bold;'>").append(escapeHtml(ext.getErrorCode())).append("</td></tr>");
                }
                
                // Error Message (ako postoji i nije UNKNOWN)
                if (ext.getErrorMessage() != null && !ext.getErrorMessage().isEmpty() && !"UNKNOWN".equals(ext.getErrorMessage())) {
                    html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>Error Message:</td>");
                    html.append("<td style='padding: 8px; color: #e74c3c;'>").append(escapeHtml(ext.getErrorMessage())).append("</td></tr>");
                }
                
                // Invalid Record Number
                if (ext.getInvalidRecordNumber() != null) {
                    html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>Invalid Record Number:</td>");
                    html.append("<td style='padding: 8px;'>").append(escapeHtml(String.valueOf(ext.getInvalidRecordNumber()))).append("</td></tr>");
                }
                
                // Retry Recommended
                if (ext.getRetryRecommended() != null) {
                    // A true retry flag is shown as DA with a note, and false as NE.
                    String retry = ext.getRetryRecommended() ? "DA - Preporučen retry" : "NE";
                    html.append("<tr><td style='padding: 8px; background: #ecf0f1; font-weight: bold;'>Retry Preporučen:</td>");
                    html.append("<td style='padding: 8px;'>").append(retry).append("</td></tr>");
                }
            }
            
            html.append("</table>");
        }
        
        html.append("</body></html>");
        
        // JEditorPane renders the built string as text/html; setEditable(false) makes it a viewer
        // only.
        JEditorPane editorPane = new JEditorPane("text/html", html.toString());
        editorPane.setEditable(false);
        editorPane.setBorder(new EmptyBorder(10, 10, 10, 10));
        
        JScrollPane scrollPane = new JScrollPane(editorPane);
        detailDialog.add(scrollPane, BorderLayout.CENTER);
        
        // Gumb za zatvaranje
        JPanel btnPanel = new JPanel();
        JButton btnClose = new JButton("Zatvori");
        btnClose.setPreferredSize(new Dimension(120, 35));
        // Disposing the child dialog ends the modal setVisible call below.
        btnClose.addActionListener(e -> detailDialog.dispose());
        btnPanel.add(btnClose);
        
        detailDialog.add(btnPanel, BorderLayout.SOUTH);
        
        // Blocks until the details dialog is closed.
        detailDialog.setVisible(true);
    }

    /**
     * Prikaži V6 API detalje statusa za odabrani dokument
     */
    private void prikaziV6StatusDetalje(boolean isOutbox) {
        // Fetches the latest fiscalization and reporting statuses for the selected row and shows
        // them in a modal dialog. Nothing is cached or written to the table.
        JTable table = isOutbox ? tableOutbox : tableInbox;
        List<ERacunDocument> documents = isOutbox ? outboxDocuments : inboxDocuments;
        
        int selectedRow = table.getSelectedRow();
        if (selectedRow == -1) {
            JOptionPane.showMessageDialog(this, "Molimo odaberite dokument!", "E-RAČUNI V6", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Dohvati odabrani dokument
        ERacunDocument doc = documents.get(selectedRow);
        String documentId = doc.getDocumentId();
        
        System.out.println("========================================");
        System.out.println("E-RAČUNI V6 - DOHVAT DETALJNIH STATUSA");
        System.out.println("Document ID: " + documentId);
        System.out.println("========================================");
        
        // Logged before the API calls, so the log records the request even if they fail.
        Log.logERacun(Log.ACTION.ERACUN_V6_STATUS, "V6 Status detalji za documentId: " + documentId);
        
        // Dohvati statuse
        String fiscalizationStatus = "N/A";
        String reportingStatus = "N/A";
        String fiscalizationDetails = "";
        String reportingDetails = "";
        
        try {
            // 1. Dohvati fiskalizaciju status
            try {
                // Each lookup has its own try, so a failed fiscalization query still lets the
                // reporting query run. A failure sets the status to GREŠKA and puts the exception
                // message in the details.
                fiscalizationStatus = apiProvider.getLatestFiscalizationStatus(documentId);
                fiscalizationDetails = "Uspješno dohvaćen";
            } catch (Exception e) {
                fiscalizationStatus = "GREŠKA";
                fiscalizationDetails = e.getMessage();
            }
            
            // 2. Dohvati eIzvještavanje status
            try {
                reportingStatus = apiProvider.getLatestReportingStatus(documentId);
                reportingDetails = "Uspješno dohvaćen";
            } catch (Exception e) {
                reportingStatus = "GREŠKA";
                System.out.println("E_IZVJETSAVNJE s getLatestReportingStatus: " + e.getMessage());
                reportingDetails = e.getMessage();
            }
            
        } catch (Exception e) {
            System.err.println("E-RAČUNI V6 - Greška: " + e.getMessage());
        }
        
        // Prikaži rezultate u dialog
        JDialog v6Dialog = new JDialog(this, "E-RAČUNI V6 - Status Detalji", true);
        // Built after both lookups return; they run synchronously on the calling thread.
        v6Dialog.setSize(600, 500);
        v6Dialog.setLocationRelativeTo(this);
        v6Dialog.setLayout(new BorderLayout());
        
        // HTML content
        StringBuilder html = new StringBuilder();
        html.append("<html><body style='font-family: Arial; padding: 20px;'>");
        
        // Header
        html.append("<h2 style='color: #2c3e50; border-bottom: 3px solid #f1c40f; padding-bottom: 10px;'>");
        // String.valueOf shows a null document number as the text null.
        html.append("🔍 V6 API Status - ").append(escapeHtml(String.valueOf(doc.getDocumentNumber()))).append("</h2>");
        html.append("<p style='color: #7f8c8d;'>Document ID: <code>").append(escapeHtml(String.valueOf(documentId))).append("</code></p>");
        
        // Fiskalizacija sekcija
        html.append("<h3 style='color: #e74c3c; margin-top: 25px;'>📋 Fiskalizacija</h3>");
        html.append("<table style='width: 100%; border-collapse: collapse;'>");

        // Colours by substring: OK is green, otherwise ERROR is red, and anything else, including
        // GREŠKA and N/A, is orange.
        String fiscColor = fiscalizationStatus.contains("OK") ? "#27ae60" : 
                          fiscalizationStatus.contains("ERROR") ? "#e74c3c" : "#f39c12";

        html.append("<tr>");
        html.append("<td style='padding: 10px; background: #ecf0f1; font-weight: bold; width: 150px;'>Status:</td>");
        html.append("<td style='padding: 10px;'><span style='background: ").append(fiscColor)
            .append("; color: white; padding: 5px 15px; border-radius: 5px; font-weight: bold;'>")
            .append(escapeHtml(fiscalizationStatus)).append("</span></td>");
        html.append("</tr>");

        // The details row is left out only when the details text is empty.
        if (!fiscalizationDetails.isEmpty()) {
            html.append("<tr>");
            html.append("<td style='padding: 10px; background: #ecf0f1; font-weight: bold;'>Detalji:</td>");
            html.append("<td style='padding: 10px;'>").append(escapeHtml(fiscalizationDetails)).append("</td>");
            html.append("</tr>");
        }

        html.append("</table>");
        
        // eIzvještavanje sekcija
        html.append("<h3 style='color: #9b59b6; margin-top: 25px;'>📊 eIzvještavanje (Reporting)</h3>");
        html.append("<table style='width: 100%; border-collapse: collapse;'>");

        // Same colour rule as for fiscalization.
        String repColor = reportingStatus.contains("OK") ? "#27ae60" : 
                         reportingStatus.contains("ERROR") ? "#e74c3c" : "#f39c12";

        html.append("<tr>");
        html.append("<td style='padding: 10px; background: #ecf0f1; font-weight: bold; width: 150px;'>Status:</td>");
        html.append("<td style='padding: 10px;'><span style='background: ").append(repColor)
            .append("; color: white; padding: 5px 15px; border-radius: 5px; font-weight: bold;'>")
            .append(escapeHtml(reportingStatus)).append("</span></td>");
        html.append("</tr>");

        if (!reportingDetails.isEmpty()) {
            html.append("<tr>");
            html.append("<td style='padding: 10px; background: #ecf0f1; font-weight: bold;'>Detalji:</td>");
            html.append("<td style='padding: 10px;'>").append(escapeHtml(reportingDetails)).append("</td>");
            html.append("</tr>");
        }

        html.append("</table>");
        
        // Footer info
        html.append("<p style='margin-top: 30px; padding: 15px; background: #e8f6f3; border-left: 4px solid #1abc9c; color: #16a085;'>");
        html.append("<b>💡 Napomena:</b> Pogledaj konzolu za detaljne V6 API response podatke.");
        html.append("</p>");

        html.append("</body></html>");

        JEditorPane editorPane = new JEditorPane("text/html", html.toString());
        editorPane.setEditable(false);
        editorPane.setBorder(new EmptyBorder(10, 10, 10, 10));

        JScrollPane scrollPane = new JScrollPane(editorPane);
        v6Dialog.add(scrollPane, BorderLayout.CENTER);

        // Gumb za zatvaranje
        JPanel btnPanel = new JPanel();
        JButton btnClose = new JButton("Zatvori");
        btnClose.setPreferredSize(new Dimension(120, 40));
        btnClose.setFont(new Font("Arial", Font.BOLD, 14));
        btnClose.addActionListener(e -> v6Dialog.dispose());
        btnPanel.add(btnClose);

        v6Dialog.add(btnPanel, BorderLayout.SOUTH);

        // Blocks until the status dialog is closed.
        v6Dialog.setVisible(true);
    }
    
    /**
     * Označi račun kao plaćen (samo za izlazne račune)
     */
    private void oznaciPlacenoOutbox() {
        // Marks the selected outgoing document as paid through the API, after an optional
        // fiscalization check and a confirmation.
        int selectedRow = tableOutbox.getSelectedRow();
        if (selectedRow == -1) {
            JOptionPane.showMessageDialog(this,
                "Molimo odaberite dokument!",
                "E-RAČUNI",
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Dohvati odabrani dokument
        ERacunDocument doc = outboxDocuments.get(selectedRow);
        
        System.out.println("========================================");
        System.out.println("E-RAČUNI - OZNAČI PLAĆENO (IZLAZNI RAČUN)");
        System.out.println("Document ID: " + doc.getDocumentId());
        System.out.println("Broj računa: " + doc.getDocumentNumber());
        System.out.println("Kupac: " + doc.getBuyerName());
        System.out.println("Iznos: " + formatAmount(doc.getTotalAmount()) + " " + doc.getCurrency());
        System.out.println("========================================");
        
        // Logged before the check and the confirmation, so cancelled attempts are logged too.
        Log.logERacun(Log.ACTION.ERACUN_OZNACI_PLACENO, 
            "Označi plaćeno - documentId: " + doc.getDocumentId() + 
            ", br_racuna: " + doc.getDocumentNumber() +
            ", iznos: " + formatAmount(doc.getTotalAmount()));
        
        // PROVJERA: Ako NIJE test mod, provjeri status fiskalizacije
        if (!UgoConfig.ERACUN_TEST_MODE) {
            // Outside test mode the external status string must contain FISCALIZATION:OK; a null
            // status also blocks.
            try {
                String externalStatus = apiProvider.getExternalStatus(doc.getDocumentId());
                System.out.println("E-RAČUNI - Eksterni status: " + externalStatus);
                
                if (externalStatus == null || !externalStatus.contains("FISCALIZATION:OK")) {
                    JOptionPane.showMessageDialog(this,
                        "Račun još nije fiskaliziran!\n\n" +
                        "Prije označavanja plaćenim, račun mora biti uspješno fiskaliziran.\n" +
                        "Eksterni status: " + (externalStatus != null ? externalStatus : "N/A") + "\n\n" +
                        "Potreban status: FISCALIZATION:OK",
                        "E-RAČUNI - Nije fiskalizirano",
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
            } catch (Exception statusEx) {
                // When the status cannot be read, the check is skipped and the flow goes on to the
                // confirmation.
                System.err.println("E-RAČUNI - ⚠ Ne mogu provjeriti status fiskalizacije: " + statusEx.getMessage());
                // Nastavi dalje ako ne može provjeriti status
            }
        }

        // Only YES proceeds. NO or closing the dialog logs a cancellation.
        int confirm = JOptionPane.showConfirmDialog(this,
            "Želite li označiti IZLAZNI račun kao plaćen?\n\n" +
            "Broj: " + doc.getDocumentNumber() + "\n" +
            "Kupac: " + doc.getBuyerName(),
            "E-RAČUNI - Potvrda",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);
        
        if (confirm == JOptionPane.YES_OPTION) {
            try {
                // Šalje se API zahtjev
                System.out.println("E-RAČUNI - Šaljem API zahtjev za označavanje plaćenog...");
                
                // Sends the paid mark with the current time as the payment date. The boolean
                // result chooses between the success and error messages.
                boolean success = apiProvider.markAsPaid(
                    doc.getDocumentId(), 
                    new java.util.Date()
                );
                
                if (success) {
                    System.out.println("E-RAČUNI - ✓ Račun uspješno označen kao plaćen!");
                    System.out.println("E-RAČUNI - Poslano u eReporting sustav");
                    
                    // Ažuriraj eksterni status i paid_date
                    setMockExternalStatus(doc, "PAID");
                    // The local copy is updated so the table shows the change without an API
                    // reload. setMockExternalStatus with PAID leaves no error code, so the
                    // external status column shows N/A.
                    doc.setPaidDate(new Date());

                    // Ažuriraj tabelu
                    loadOutboxData(outboxDocuments);
                    
                    JOptionPane.showMessageDialog(this,
                        "Račun uspješno označen kao plaćen!\n" +
                        "Poslano u eReporting.",
                        "E-RAČUNI - Uspjeh",
                        JOptionPane.INFORMATION_MESSAGE);
                } else {
                    System.err.println("E-RAČUNI - ✗ Greška kod označavanja računa!");
                    JOptionPane.showMessageDialog(this,
                        "Greška kod označavanja računa!",
                        "E-RAČUNI - Greška",
                        JOptionPane.ERROR_MESSAGE);
                }
                
            } catch (Exception ex) {
                System.err.println("E-RAČUNI - ✗ Exception: " + ex.getMessage());
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this,
                    "Greška: " + ex.getMessage(),
                    "E-RAČUNI - Greška",
                    JOptionPane.ERROR_MESSAGE);
            }
        } else {
            System.out.println("E-RAČUNI - Korisnik odustao od označavanja plaćenog");
        }
    }
    
    /**
     * Kreira STORNO (korektivni račun) za odabrani račun
     * - Dohvaća originalni Invoice XML
     * - Generira storno XML za pregled/izvoz
     * - Nakon potvrde šalje storno preko ERacunService
     */
    private void kreirajStornoERacun() {
        // 1. Dohvati odabrani dokument
        int selectedRow = tableOutbox.getSelectedRow();
        // STORNO flow: check the selection and the document type, fetch the original invoice XML
        // and build a credit-note preview. The user then sends it, exports the preview or cancels.
        if (selectedRow == -1) {
            JOptionPane.showMessageDialog(this, 
                "Molimo odaberite račun za storniranje!", 
                "E-RAČUNI STORNO", 
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Indexes outboxDocuments with the table's selected row, as the other handlers do.
        ERacunDocument doc = outboxDocuments.get(selectedRow);
        String documentId = doc.getDocumentId();
        
        // 2. Provjeri tip dokumenta - STORNO se može kreirati samo za obični račun
        String tipPoruke = getTipPorukeDisplay(doc);
        // Uses the label prefix from getTipPorukeDisplay, so a document with a CreditNote marker
        // or a negative total is refused here.
        if (tipPoruke != null && tipPoruke.startsWith("Storno")) {
            JOptionPane.showMessageDialog(this, 
                "Ovaj dokument je već STORNO račun!\n\n" +
                "Ne možete kreirati storno za storno račun.", 
                "E-RAČUNI STORNO - Greška", 
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Copies are refused the same way, by the Kopija prefix.
        if (tipPoruke != null && tipPoruke.startsWith("Kopija")) {
            JOptionPane.showMessageDialog(this, 
                "Ovaj dokument je KOPIJA računa!\n\n" +
                "Ne možete kreirati storno za kopiju računa.", 
                "E-RAČUNI STORNO - Greška", 
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        System.out.println("========================================");
        System.out.println("E-RAČUNI STORNO - KREIRANJE STORNO RAČUNA");
        System.out.println("Document ID: " + documentId);
        System.out.println("Broj računa: " + doc.getDocumentNumber());
        System.out.println("Kupac: " + doc.getBuyerName());
        System.out.println("Iznos: " + formatAmount(doc.getTotalAmount()) + " " + doc.getCurrency());
        System.out.println("========================================");
        
        // Log
        Log.logERacun(Log.ACTION.ERACUN_STORNO, 
            "Kreiranje storna - documentId: " + documentId + 
            ", br_racuna: " + doc.getDocumentNumber() +
            ", iznos: " + formatAmount(doc.getTotalAmount()));
        
        // 3. Dohvati broj računa za referencu
        String brRacuna = doc.getDocumentNumber() != null ? 
            doc.getDocumentNumber() : documentId;
        // The number above falls back to the document id when none exists. datumRacuna is only for
        // display; the Date itself is passed on unchanged.
        String datumRacuna = doc.getIssueDate() != null ? 
            new SimpleDateFormat("dd.MM.yyyy").format(doc.getIssueDate()) : "N/A";
        
        // 4. Dohvati originalni XML s API-ja
        byte[] originalXmlBytes;
        try {
            System.out.println("E-RAČUNI STORNO - Dohvaćam originalni XML...");
            // The original XML always comes from the API, not from the cached copy used by
            // getTipPorukeDisplay.
            originalXmlBytes = apiProvider.getDocument(documentId);
            
            // Null or empty XML aborts with an error dialog before any preview is built.
            if (originalXmlBytes == null || originalXmlBytes.length == 0) {
                JOptionPane.showMessageDialog(this,
                    "Ne mogu dohvatiti originalni XML računa!\n\n" +
                    "Document ID: " + documentId,
                    "E-RAČUNI STORNO - Greška",
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                "Greška kod dohvaćanja XML-a: " + ex.getMessage(),
                "E-RAČUNI STORNO - Greška",
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // 5. Konvertuj byte[] to String za UBLXmlBuilder
        String originalXml = new String(originalXmlBytes, java.nio.charset.StandardCharsets.UTF_8);
        // The bytes are decoded as UTF-8 for the XML builder.
        System.out.println("E-RAČUNI STORNO - Originalni XML dohvaćen (" + originalXmlBytes.length + " bytes)");
        
        // 6. Generiraj storno XML za GUI preview
        String previewStornoXml;
        try {
            // The preview feeds only the export button, and a builder error stops the flow before
            // the confirmation appears. The send path passes the original XML, not this preview,
            // to ERacunService.
            previewStornoXml = UBLXmlBuilder.generateCreditNoteXmlFromInvoiceXml(
                originalXml,
                brRacuna,
                doc.getIssueDate(),
                0L
            );
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                "Greška kod generiranja korektivnog Invoice XML-a: " + ex.getMessage(),
                "E-RAČUNI STORNO - Greška",
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // 7. Prikaži potvrdu s modernim gumbima
        final String finalOriginalXml = originalXml;
        // Effectively final copies for the button lambdas below.
        final String finalPreviewXml = previewStornoXml;
        final String finalBrRacuna = brRacuna;
        final java.util.Date finalIssueDate = doc.getIssueDate();
        
        // Modal confirmation. setVisible at the end blocks until one of the three buttons disposes
        // it or the window is closed.
        JDialog confirmDialog = new JDialog(this, "E-RAČUNI STORNO - Potvrda", true);
        confirmDialog.setLayout(new BorderLayout(10, 10));
        confirmDialog.setSize(700, 500);
        confirmDialog.setLocationRelativeTo(this);
        
        // Header
        JPanel headerPanel = new JPanel();
        headerPanel.setBackground(new Color(192, 57, 43)); // Tamno crvena
        headerPanel.setBorder(new EmptyBorder(15, 15, 15, 15));
        
        JLabel headerLabel = new JLabel("<html><div style='text-align: center; color: white;'>"
            + "<p style='font-size: 24px; font-weight: bold;'>⚠️ POTVRDA STORNIRANJA</p>"
            + "</div></html>");
        headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
        headerPanel.add(headerLabel);
        
        confirmDialog.add(headerPanel, BorderLayout.NORTH);
        
        // Content
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBorder(new EmptyBorder(20, 30, 20, 30));
        contentPanel.setBackground(Color.WHITE);
        
        // The number and buyer name are escaped; the date and amount come from formatters in this
        // class.
        JLabel messageLabel = new JLabel("<html><div style='text-align: center;'>"
            + "<p style='font-size: 18px;'>Jeste li sigurni da želite stornirati račun:</p>"
            + "<p style='font-size: 28px; font-weight: bold; color: #c0392b; margin: 20px 0;'>" + escapeHtml(brRacuna) + "</p>"
            + "<p style='font-size: 16px; color: gray;'>Datum: " + datumRacuna + "</p>"
            + "<p style='font-size: 16px; color: gray;'>Iznos: " + formatAmount(doc.getTotalAmount()) + " EUR</p>"
            + "<p style='font-size: 14px; color: gray;'>Kupac: " + escapeHtml(doc.getBuyerName()) + "</p>"
            + "<br><p style='font-size: 14px; color: #e74c3c; font-weight: bold;'>⚠️ Svi iznosi u stornu će biti negativni!</p>"
            + "</div></html>");
        messageLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        contentPanel.add(messageLabel);
        
        confirmDialog.add(contentPanel, BorderLayout.CENTER);
        
        // Button panel - 3 gumba
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 15));
        buttonPanel.setBackground(new Color(245, 245, 245));
        buttonPanel.setBorder(new EmptyBorder(10, 10, 15, 10));
        
        // Gumb: Storniraj
        JButton btnStorniraj = new JButton("✅ Storniraj");
        btnStorniraj.setFont(new Font("Arial", Font.BOLD, 16));
        btnStorniraj.setPreferredSize(new Dimension(160, 55));
        btnStorniraj.setBackground(new Color(39, 174, 96)); // Zelena
        btnStorniraj.setForeground(Color.WHITE);
        btnStorniraj.setFocusPainted(false);
        // Disposes the confirmation first, so it is no longer shown while the send runs on this
        // same thread.
        btnStorniraj.addActionListener(e -> {
            confirmDialog.dispose();
            posaljiStorno(finalOriginalXml, finalBrRacuna, finalIssueDate);
        });
        buttonPanel.add(btnStorniraj);
        
        // Gumb: Izvozi Storno XML
        JButton btnIzveziXml = new JButton("💾 Izvezi Storno XML");
        btnIzveziXml.setFont(new Font("Arial", Font.BOLD, 16));
        btnIzveziXml.setPreferredSize(new Dimension(220, 55));
        btnIzveziXml.setBackground(new Color(155, 89, 182)); // Ljubičasta
        btnIzveziXml.setForeground(Color.WHITE);
        btnIzveziXml.setFocusPainted(false);
        // Exports the preview XML. The confirmation stays open, so the user can still send or
        // cancel afterwards.
        btnIzveziXml.addActionListener(e -> izveziStornoXml(finalPreviewXml, finalBrRacuna));
        buttonPanel.add(btnIzveziXml);
        
        // Gumb: Odustani
        JButton btnOdustani = new JButton("❌ Odustani");
        btnOdustani.setFont(new Font("Arial", Font.BOLD, 16));
        btnOdustani.setPreferredSize(new Dimension(140, 55));
        btnOdustani.setBackground(new Color(149, 165, 166)); // Siva
        btnOdustani.setForeground(Color.WHITE);
        btnOdustani.setFocusPainted(false);
        // Cancel closes without any API call.
        btnOdustani.addActionListener(e -> {
            confirmDialog.dispose();
            System.out.println("E-RAČUNI STORNO - Korisnik odustao");
        });
        buttonPanel.add(btnOdustani);
        
        confirmDialog.add(buttonPanel, BorderLayout.SOUTH);
        
        confirmDialog.setVisible(true);
    }
    
    /**
     * Šalje STORNO račun preko ERacunService
     */
    private void posaljiStorno(String originalXml, String brRacuna, java.util.Date issueDate) {
        // Pokaži loading dialog
        JOptionPane loadingPane = new JOptionPane(
            "Slanje STORNO računa u tijeku...",
            JOptionPane.INFORMATION_MESSAGE,
            JOptionPane.DEFAULT_OPTION,
            null,
            new Object[]{},
            null
        );
        // Non-modal, so the code below keeps running while the message is up. The empty options
        // array leaves the pane without buttons.
        JDialog loadingDialog = loadingPane.createDialog(this, "E-RAČUNI STORNO");
        loadingDialog.setModal(false);
        loadingDialog.setVisible(true);
        // The send below runs on the EDT and blocks it, so no queued repaint would draw the
        // message. Painting straight onto the dialog's Graphics shows it before the call starts.
        loadingDialog.paint(loadingDialog.getGraphics());
        
        try {
            // Sends the credit note through the ERacunService singleton, given the original XML,
            // the invoice number and the issue date.
            ERacunService service = ERacunService.getInstance();
            ERacunResponse response = service.sendStornoXml(originalXml, brRacuna, issueDate);
            
            // Zatvori loading dialog
            loadingDialog.dispose();
            
            // On success the outbox is reloaded for the current filter range, so the new credit
            // note can appear.
            if (response.isSuccess()) {
                String newDocumentId = response.getDocumentId();
                Object eracunId = response.getEracunId();
                
                System.out.println("✅ E-RAČUN STORNO uspješno poslan! Document ID: " + newDocumentId);
                System.out.println("E-RAČUNI STORNO - ERacun ID: " + eracunId);
                
                JOptionPane.showMessageDialog(this,
                    "<html><div style='text-align: center;'>" +
                    "<p style='font-size: 16px; color: #27ae60;'>✅ STORNO uspješno poslan!</p>" +
                    "<br>" +
                    "<p><b>Document ID:</b> " + newDocumentId + "</p>" +
                    "<p><b>ERacun ID:</b> " + eracunId + "</p>" +
                    "<p><b>Storno za:</b> " + escapeHtml(brRacuna) + "</p>" +
                    "<br><p style='color: gray;'>Tip poruke: Storno (korektivni račun)</p>" +
                    "</div></html>",
                    "E-RAČUNI STORNO - Uspjeh",
                    JOptionPane.INFORMATION_MESSAGE);
                
                // Osvježi outbox
                refreshOutboxData();
                
            } else {
                JOptionPane.showMessageDialog(this,
                    "Greška kod slanja STORNO računa!\n\n" + response.getMessage(),
                    "E-RAČUNI STORNO - Greška",
                    JOptionPane.ERROR_MESSAGE);
            }
            
        } catch (Exception ex) {
            // The loading dialog is disposed on both the normal path and the exception path.
            loadingDialog.dispose();
            ex.printStackTrace();
            
            JOptionPane.showMessageDialog(this,
                "❌ Greška: " + ex.getMessage(),
                "E-RAČUNI STORNO - Greška",
                JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Izvozi STORNO XML u datoteku
     */
    private void izveziStornoXml(String creditNoteXml, String brRacuna) {
        try {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Spremi Storno XML");
            // Slashes become underscores so the number cannot introduce folders: 12/1/1 gives
            // STORNO_12_1_1.xml.
            String safeFileName = brRacuna.replace("/", "_").replace("\\", "_");
            fileChooser.setSelectedFile(new java.io.File("STORNO_" + safeFileName + ".xml"));
            
            int result = fileChooser.showSaveDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                java.io.File file = fileChooser.getSelectedFile();
                // Adds .xml when the chosen name lacks it, checked case-insensitively, so storno
                // becomes storno.xml.
                if (!file.getName().toLowerCase().endsWith(".xml")) {
                    file = new java.io.File(file.getAbsolutePath() + ".xml");
                }
                
                // Written as UTF-8 bytes; Files.write creates the file or overwrites an existing
                // one.
                java.nio.file.Files.write(file.toPath(), 
                    creditNoteXml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                
                System.out.println("E-RAČUNI STORNO - XML izvezen u: " + file.getAbsolutePath());
                
                JOptionPane.showMessageDialog(this,
                    "Storno XML uspješno spremljen!\n\n" + file.getAbsolutePath(),
                    "E-RAČUNI STORNO - Izvoz",
                    JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this,
                "Greška kod spremanja XML-a: " + ex.getMessage(),
                "E-RAČUNI STORNO - Greška",
                JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Odbij račun (samo za ulazne račune)
     */
    private void odbijRacunInbox() {
        // Rejects the selected incoming document through the API, after an optional fiscalization
        // check and a reason dialog.
        int selectedRow = tableInbox.getSelectedRow();
        if (selectedRow == -1) {
            JOptionPane.showMessageDialog(this,
                "Molimo odaberite dokument!",
                "E-RAČUNI",
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Dohvati odabrani dokument
        ERacunDocument doc = inboxDocuments.get(selectedRow);
        // Supplier name with the same precedence as the inbox table: sender name, then seller
        // name, then N/A.
        String dobavljac = doc.getDocumentSenderName() != null ? 
            doc.getDocumentSenderName() : (doc.getSellerName() != null ? doc.getSellerName() : "N/A");
        
        System.out.println("========================================");
        System.out.println("E-RAČUNI - ODBIJ RAČUN (ULAZNI RAČUN)");
        System.out.println("Document ID: " + doc.getDocumentId());
        System.out.println("Broj računa: " + doc.getDocumentNumber());
        System.out.println("Dobavljač: " + dobavljac);
        System.out.println("Dobavljač OIB: " + doc.getSellerOib());
        System.out.println("Iznos: " + formatAmount(doc.getTotalAmount()) + " " + doc.getCurrency());
        System.out.println("========================================");
        
        Log.logERacun(Log.ACTION.ERACUN_ODBIJ, 
            "Odbij račun - documentId: " + doc.getDocumentId() + 
            ", br_racuna: " + doc.getDocumentNumber() +
            ", dobavljač: " + dobavljac);
        
        // PROVJERA: Ako NIJE test mod, provjeri status fiskalizacije
        if (!UgoConfig.ERACUN_TEST_MODE) {
            try {
                // Same gate as for marking paid: outside test mode a missing or non-OK
                // fiscalization status blocks, while a failed lookup lets the flow continue.
                String externalStatus = apiProvider.getExternalStatus(doc.getDocumentId());
                System.out.println("E-RAČUNI - Eksterni status: " + externalStatus);
                
                if (externalStatus == null || !externalStatus.contains("FISCALIZATION:OK")) {
                    JOptionPane.showMessageDialog(this,
                        "Račun još nije fiskaliziran!\n\n" +
                        "Prije odbijanja, račun mora biti uspješno fiskaliziran.\n" +
                        "Eksterni status: " + (externalStatus != null ? externalStatus : "N/A") + "\n\n" +
                        "Potreban status: FISCALIZATION:OK",
                        "E-RAČUNI - Nije fiskalizirano",
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
            } catch (Exception statusEx) {
                System.err.println("E-RAČUNI - ⚠ Ne mogu provjeriti status fiskalizacije: " + statusEx.getMessage());
                // Nastavi dalje ako ne može provjeriti status
            }
        }

        // Dohvati broj računa
        String brojRacuna = doc.getDocumentNumber() != null ? doc.getDocumentNumber() : "N/A";
        
        // Prikaži dijalog za odbijanje
        System.out.println("E-RAČUNI - Pozivam showRejectDialog...");
        // Null means the user cancelled; a non-null result has already passed the dialog's own
        // checks.
        String reason = showRejectDialog(dobavljac, brojRacuna);
        System.out.println("E-RAČUNI - showRejectDialog vratio: '" + reason + "'");
        
        // A blank or null reason ends the flow without an API call.
        if (reason != null && !reason.trim().isEmpty()) {
            System.out.println("E-RAČUNI - Razlog odbijanja: " + reason);
            
            try {
                // Šalje se API zahtjev
                System.out.println("E-RAČUNI - Šaljem API zahtjev za odbijanje...");
                
                // Sends the id and the reason; the boolean result chooses success or error
                // handling.
                boolean success = apiProvider.rejectDocument(
                    doc.getDocumentId(),
                    reason
                );
                
                if (success) {
                    System.out.println("E-RAČUNI - ✓ Račun uspješno odbijen!");
                    System.out.println("E-RAČUNI - Poslano u eReporting sustav");
                    
                    // Ažuriraj eksterni status i reject_reason
                    setMockExternalStatus(doc, "REJECTED");
                    // The local status is set to REJECTED (success flag, no error code) and the
                    // reason is stored on the document before the table is rebuilt.
                    doc.setRejectReason(reason);

                    // Ažuriraj tabelu
                    loadInboxData(inboxDocuments);
                    
                    JOptionPane.showMessageDialog(this,
                        "Račun uspješno odbijen!\n" +
                        "Poslano u eReporting.",
                        "E-RAČUNI - Uspjeh",
                        JOptionPane.INFORMATION_MESSAGE);
                } else {
                    System.err.println("E-RAČUNI - ✗ Greška kod odbijanja računa!");
                    JOptionPane.showMessageDialog(this,
                        "Greška kod odbijanja računa!",
                        "E-RAČUNI - Greška",
                        JOptionPane.ERROR_MESSAGE);
                }
                
            } catch (Exception ex) {
                System.err.println("E-RAČUNI - ✗ Exception: " + ex.getMessage());
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this,
                    "Greška: " + ex.getMessage(),
                    "E-RAČUNI - Greška",
                    JOptionPane.ERROR_MESSAGE);
            }
        } else {
            System.out.println("E-RAČUNI - Korisnik odustao od odbijanja (prazan razlog)");
        }
    }

    /**
     * Izvezi XML dokument u datoteku
     */
    private void izveziXml(boolean isOutbox) {
        // Saves the selected document's XML, as fetched from the API, to a file the user chooses.
        JTable table = isOutbox ? tableOutbox : tableInbox;
        int selectedRow = table.getSelectedRow();
        
        if (selectedRow == -1) {
            JOptionPane.showMessageDialog(this,
                "Molimo odaberite dokument!",
                "E-RAČUNI",
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Dohvati odabrani dokument
        List<ERacunDocument> documents = isOutbox ? outboxDocuments : inboxDocuments;
        ERacunDocument doc = documents.get(selectedRow);
        
        System.out.println("========================================");
        System.out.println("E-RAČUNI - IZVEZI XML (" + (isOutbox ? "IZLAZNI" : "ULAZNI") + " RAČUN)");
        System.out.println("Document ID: " + doc.getDocumentId());
        System.out.println("Broj računa: " + doc.getDocumentNumber());
        System.out.println("========================================");
        
        Log.logERacun(Log.ACTION.ERACUN_IZVEZI_XML, 
            "Izvezi XML - documentId: " + doc.getDocumentId() + 
            ", br_racuna: " + doc.getDocumentNumber() +
            ", tip: " + (isOutbox ? "IZLAZNI" : "ULAZNI"));
        
        // Dijalog za odabir lokacije
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Spremi XML");
        // Slashes in the document number are replaced so they do not become folders. A null
        // number gives "eracun_null.xml".
        String safeFileName = String.valueOf(doc.getDocumentNumber()).replace("/", "_").replace("\\", "_");
        fileChooser.setSelectedFile(new File("eracun_" + safeFileName + ".xml"));
        
        // The API is called only after the user approves a file, so cancelling costs no request.
        int result = fileChooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            try {
                // Šalje se API zahtjev da dohvati XML
                System.out.println("E-RAČUNI - Dohvaćam XML dokument sa API-ja...");
                byte[] xmlContent = apiProvider.getDocument(doc.getDocumentId());
                
                // An empty API result is reported as an error and no file is written.
                if (xmlContent == null || xmlContent.length == 0) {
                    System.out.println("E-RAČUNI - ⚠ API vratio prazan XML");
                    JOptionPane.showMessageDialog(this,
                        "Ne mogu dohvatiti XML računa!",
                        "E-RAČUNI - Greška",
                        JOptionPane.ERROR_MESSAGE);
                    return;
                } else {
                    System.out.println("E-RAČUNI - ✓ XML dohvaćen, veličina: " + xmlContent.length + " bytes");
                }
                
                // Spremi u datoteku
                File file = fileChooser.getSelectedFile();
                // The selected file is used as chosen; unlike izveziStornoXml, no .xml suffix is
                // added.
                Files.write(file.toPath(), xmlContent);
                
                System.out.println("E-RAČUNI - ✓ XML uspješno izvezen u: " + file.getAbsolutePath());
                
                JOptionPane.showMessageDialog(this,
                    "XML uspješno izvezen:\n" + file.getAbsolutePath(),
                    "E-RAČUNI - Uspjeh",
                    JOptionPane.INFORMATION_MESSAGE);
                
            } catch (Exception ex) {
                System.err.println("E-RAČUNI - ✗ Exception: " + ex.getMessage());
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this,
                    "Greška kod izvoza: " + ex.getMessage(),
                    "E-RAČUNI - Greška",
                    JOptionPane.ERROR_MESSAGE);
            }
        } else {
            System.out.println("E-RAČUNI - Korisnik odustao od izvoza XML-a");
        }
    }

    /**
     * Filtriraj outbox podatke s API-ja
     */
    private void filterOutboxData(String dateFromStr, String dateToStr, String status) {
        System.out.println("E-RAČUNI Dashboard - Filtriram outbox...");
        System.out.println("Od: " + dateFromStr + ", Do: " + dateToStr + ", Status: " + status);
        
        // The loader is shown on the EDT before the worker starts, and every exit path of the
        // worker hides it again through invokeLater.
        showOutboxLoader(true);
        
        // API and database work runs on a plain thread; Swing components are touched only inside
        // invokeLater tasks.
        new Thread(() -> {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // The yyyy-MM-dd string from the filter button parses to midnight of the start day
                // in the default time zone.
                Date dateFrom = sdf.parse(dateFromStr);
                
                // Kreiraj dateTo s 23:59:59 da obuhvati sve za taj dan
                Calendar cal = Calendar.getInstance();
                cal.setTime(sdf.parse(dateToStr));
                // The end day is stretched to 23:59:59.999, so a document issued at 18:00 on the
                // end day passes the inclusive check below.
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 999);
                Date dateTo = cal.getTime();
                
                // Asks the API for outgoing documents in the range, then filters the result again
                // locally by issue date.
                List<ERacunDocument> documents = apiProvider.getOutboxStatus(dateFrom, dateTo);
                
                // A null list means nothing came back, and the table and list keep their current
                // contents.
                if (documents != null) {
                    // Lokalno filtriraj po datumu izdavanja

                    Date filterDateFrom = dateFrom;
                    Date filterDateTo = dateTo;
                    List<ERacunDocument> filteredDocuments = new ArrayList<>();
                    for (ERacunDocument doc : documents) {
                        Date docDate = doc.getIssueDate();
                        if (docDate != null) {
                            // Inclusive at both ends, since !before and !after accept dates equal
                            // to either bound. Documents without an issue date are always kept.
                            if (!docDate.before(filterDateFrom) && !docDate.after(filterDateTo)) {
                                filteredDocuments.add(doc);
                            }
                        } else {
                            // Ako nema datuma, uključi ga
                            filteredDocuments.add(doc);
                        }
                    }

                    System.out.println("E-RAČUNI Dashboard - Lokalno filtrirano: " + filteredDocuments.size() + " od " + documents.size() + " dokumenata");

                    // The field is replaced on the EDT together with the table rows, so a
                    // selection always indexes the list whose rows are shown.
                    loadAmountsForDocuments(filteredDocuments); // Dohvati iznose i update status
                    // Status filtering runs after loadAmountsForDocuments, because that call
                    // refreshes each document's internal and external status from the API.
                    // Filtering earlier would use the statuses from the list call.
                    filteredDocuments.removeIf(d -> !matchesStatus(d, status));
                    // filteredDocuments is captured for the message count, and it is the same list
                    // assigned to the field.
                    SwingUtilities.invokeLater(() -> {
                        outboxDocuments = filteredDocuments;
                        showOutboxLoader(false);
                        loadOutboxData(outboxDocuments);
                        // The count shows how many documents passed both the date filter and the
                        // status filter.
                        lblOutboxCount.setText("Izlazni: " + outboxDocuments.size());
                        JOptionPane.showMessageDialog(this,
                            "Podaci filtrirani! Učitano " + filteredDocuments.size() + " dokumenata.",
                            "E-RAČUNI",
                            JOptionPane.INFORMATION_MESSAGE);
                    });

                    // Prints the size of the API result, not the filtered count.
                    System.out.println("E-RAČUNI Dashboard - Outbox filtriran: " + documents.size() + " dokumenata");
                } else {
                    SwingUtilities.invokeLater(() -> {
                        showOutboxLoader(false);
                        JOptionPane.showMessageDialog(this,
                            "Nema dokumenata za odabrani period.",
                            "E-RAČUNI",
                            JOptionPane.INFORMATION_MESSAGE);
                    });
                }
                
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any exception, including a date parse error, hides the loader and shows the
                // message.
                SwingUtilities.invokeLater(() -> {
                    showOutboxLoader(false);
                    JOptionPane.showMessageDialog(this,
                        "Greška kod filtriranja:\n" + ex.getMessage(),
                        "E-RAČUNI - Greška",
                        JOptionPane.ERROR_MESSAGE);
                });
            }
        }).start();
    }

    /**
     * Filtriraj inbox podatke s API-ja
     */
    private void filterInboxData(String dateFromStr, String dateToStr, String status) {
        System.out.println("E-RAČUNI Dashboard - Filtriram inbox...");
        System.out.println("Od: " + dateFromStr + ", Do: " + dateToStr + ", Status: " + status);
        
        // Inbox twin of filterOutboxData: the same date handling, local issue-date filter,
        // enrichment and status filter, using getInboxStatus and the inbox fields.
        showInboxLoader(true);
        
        new Thread(() -> {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date dateFrom = sdf.parse(dateFromStr);
                
                // Kreiraj dateTo s 23:59:59 da obuhvati sve za taj dan
                Calendar cal = Calendar.getInstance();
                cal.setTime(sdf.parse(dateToStr));
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 999);
                Date dateTo = cal.getTime();
                
                List<ERacunDocument> documents = apiProvider.getInboxStatus(dateFrom, dateTo);
                
                if (documents != null) {
                    // Lokalno filtriraj po datumu izdavanja

                    Date filterDateFrom = dateFrom;
                    Date filterDateTo = dateTo;
                    List<ERacunDocument> filteredDocuments = new ArrayList<>();
                    for (ERacunDocument doc : documents) {
                        Date docDate = doc.getIssueDate();
                        if (docDate != null) {
                            if (!docDate.before(filterDateFrom) && !docDate.after(filterDateTo)) {
                                filteredDocuments.add(doc);
                            }
                        } else {
                            // Ako nema datuma, uključi ga
                            filteredDocuments.add(doc);
                        }
                    }

                    System.out.println("E-RAČUNI Dashboard - Inbox lokalno filtrirano: " + filteredDocuments.size() + " od " + documents.size() + " dokumenata");

                    // The queued EDT task replaces the list the inbox rows are indexed against
                    // and rebuilds the table from it.
                    loadAmountsForDocuments(filteredDocuments); // Dohvati iznose i update status
                    // Runs after enrichment for the same reason as in the outbox filter.
                    filteredDocuments.removeIf(d -> !matchesStatus(d, status));
                    SwingUtilities.invokeLater(() -> {
                        inboxDocuments = filteredDocuments;
                        showInboxLoader(false);
                        loadInboxData(inboxDocuments);
                        lblInboxCount.setText("Ulazni: " + inboxDocuments.size());
                        JOptionPane.showMessageDialog(this,
                            "Podaci filtrirani! Učitano " + inboxDocuments.size() + " dokumenata.",
                            "E-RAČUNI",
                            JOptionPane.INFORMATION_MESSAGE);
                    });

                    System.out.println("E-RAČUNI Dashboard - Inbox filtriran: " + filteredDocuments.size() + " dokumenata");
                } else {
                    SwingUtilities.invokeLater(() -> {
                        showInboxLoader(false);
                        JOptionPane.showMessageDialog(this,
                            "Nema dokumenata za odabrani period.",
                            "E-RAČUNI",
                            JOptionPane.INFORMATION_MESSAGE);
                    });
                }
                
            } catch (Exception ex) {
                ex.printStackTrace();
                SwingUtilities.invokeLater(() -> {
                    showInboxLoader(false);
                    JOptionPane.showMessageDialog(this,
                        "Greška kod filtriranja:\n" + ex.getMessage(),
                        "E-RAČUNI - Greška",
                        JOptionPane.ERROR_MESSAGE);
                });
            }
        }).start();
    }

    /**
     * Provjerava odgovara li dokument odabranom statusu (interni ili eksterni)
     */
    private boolean matchesStatus(ERacunDocument doc, String status) {
        // Null or Svi matches every document.
        if (status == null || "Svi".equals(status)) return true;
        // A missing internal status counts as UNKNOWN, so the UNKNOWN entry also selects documents
        // whose internal status was never set.
        String internal = doc.getInternalStatus() != null ? doc.getInternalStatus() : "UNKNOWN";
        String external = doc.getExternalStatus() != null ? doc.getExternalStatus().getErrorCode() : null;
        // Exact comparison with the internal status or the external error code.
        // loadAmountsForDocuments sets the error code from the raw external status string, so
        // FISCALIZATION:OK matches only when that string is exactly this value.
        return status.equals(internal) || status.equals(external);
    }

    /**
     * Osvježi outbox podatke za period iz filtera datuma
     */
    private void refreshOutboxData() {
        // Reloads the outbox for the date fields, without the status filter or the local
        // issue-date filter.
        System.out.println("E-RAČUNI Dashboard - Osvježavam outbox...");
        
        showOutboxLoader(true);
        
        new Thread(() -> {
            try {
                // Koristi postojeće vrijednosti iz filtera
                SimpleDateFormat sdfIn = new SimpleDateFormat("dd.MM.yyyy");
                // Parses the field text on the worker thread. The fields are not editable and hold
                // dd.MM.yyyy text written by this class.
                Date dateFrom = sdfIn.parse(txtFilterOdOutbox.getText());
                
                // Kreiraj dateTo s 23:59:59 da obuhvati sve za taj dan
                Calendar cal = Calendar.getInstance();
                cal.setTime(sdfIn.parse(txtFilterDoOutbox.getText()));
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 999);
                Date dateTo = cal.getTime();
                
                List<ERacunDocument> documents = apiProvider.getOutboxStatus(dateFrom, dateTo);
                
                if (documents != null) {
                    // Enrichment runs before the list reaches the EDT, so the table shows
                    // refreshed statuses and amounts.
                    loadAmountsForDocuments(documents); // Dohvati iznose i update status
                    SwingUtilities.invokeLater(() -> {
                        outboxDocuments = documents;
                        showOutboxLoader(false);
                        loadOutboxData(outboxDocuments);
                        lblOutboxCount.setText("Izlazni: " + outboxDocuments.size());
                        JOptionPane.showMessageDialog(this,
                            "Podaci osvježeni! Učitano " + documents.size() + " dokumenata.",
                            "E-RAČUNI",
                            JOptionPane.INFORMATION_MESSAGE);
                    });
                    System.out.println("E-RAČUNI Dashboard - Outbox osvježen: " + documents.size() + " dokumenata");
                } else {
                    // On a null result the existing list is redrawn unchanged.
                    System.out.println("E-RAČUNI Dashboard - API vratio null, prikazujem trenutne podatke");
                    SwingUtilities.invokeLater(() -> {
                        showOutboxLoader(false);
                        loadOutboxData(outboxDocuments);
                    });
                }
                
            } catch (Exception ex) {
                ex.printStackTrace();
                SwingUtilities.invokeLater(() -> {
                    showOutboxLoader(false);
                    JOptionPane.showMessageDialog(this,
                        "Greška kod osvježavanja:\n" + ex.getMessage(),
                        "E-RAČUNI - Greška",
                        JOptionPane.ERROR_MESSAGE);
                });
            }
        }).start();
    }

    /**
     * Osvježi inbox podatke za period iz filtera datuma
     */
    private void refreshInboxData() {
        // Inbox twin of refreshOutboxData, reading the inbox date fields and calling
        // getInboxStatus.
        System.out.println("E-RAČUNI Dashboard - Osvježavam inbox...");
        
        showInboxLoader(true);
        
        new Thread(() -> {
            try {
                // Koristi postojeće vrijednosti iz filtera
                SimpleDateFormat sdfIn = new SimpleDateFormat("dd.MM.yyyy");
                Date dateFrom = sdfIn.parse(txtFilterOdInbox.getText());
                
                // Kreiraj dateTo s 23:59:59 da obuhvati sve za taj dan
                Calendar cal = Calendar.getInstance();
                cal.setTime(sdfIn.parse(txtFilterDoInbox.getText()));
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 999);
                Date dateTo = cal.getTime();
                
                List<ERacunDocument> documents = apiProvider.getInboxStatus(dateFrom, dateTo);
                
                if (documents != null) {
                    loadAmountsForDocuments(documents); // Dohvati iznose i update status
                    SwingUtilities.invokeLater(() -> {
                        inboxDocuments = documents;
                        showInboxLoader(false);
                        loadInboxData(inboxDocuments);
                        lblInboxCount.setText("Ulazni: " + inboxDocuments.size());
                        JOptionPane.showMessageDialog(this,
                            "Podaci osvježeni! Učitano " + documents.size() + " dokumenata.",
                            "E-RAČUNI",
                            JOptionPane.INFORMATION_MESSAGE);
                    });
                    System.out.println("E-RAČUNI Dashboard - Inbox osvježen: " + documents.size() + " dokumenata");
                } else {
                    System.out.println("E-RAČUNI Dashboard - API vratio null, prikazujem trenutne podatke");
                    SwingUtilities.invokeLater(() -> {
                        showInboxLoader(false);
                        loadInboxData(inboxDocuments);
                    });
                }
                
            } catch (Exception ex) {
                ex.printStackTrace();
                SwingUtilities.invokeLater(() -> {
                    showInboxLoader(false);
                    JOptionPane.showMessageDialog(this,
                        "Greška kod osvježavanja:\n" + ex.getMessage(),
                        "E-RAČUNI - Greška",
                        JOptionPane.ERROR_MESSAGE);
                });
            }
        }).start();
    }

    /**
     * Formatiraj iznos
     */
    private String formatAmount(BigDecimal amount) {
        // A null amount shows as the literal 0.00, whatever the locale.
        if (amount == null) return "0.00";
        // %.2f on a BigDecimal rounds half-up, so 12.345 becomes 12.35 and -0.005 becomes -0.01.
        // The decimal separator follows the default locale.
        return String.format("%.2f", amount);
    }

    // ПОМОЋНЕ МЕТОДЕ

    /**
     * Helper metoda za dobijanje string prikaza eksternog statusa
     */
    private String getExternalStatusString(ERacunDocument doc) {
        // Without an ExternalStatus the internal status is returned instead, or UNKNOWN if that is
        // missing too.
        if (doc.getExternalStatus() == null) {
            return doc.getInternalStatus() != null ? doc.getInternalStatus() : "UNKNOWN";
        }
        
        ERacunDocument.ExternalStatus extStatus = doc.getExternalStatus();
        // Successful is a Boolean, and null counts as not successful, which leads to the error
        // form.
        if (extStatus.getSuccessful() != null && extStatus.getSuccessful()) {
            return "FISCALIZATION:OK";
        } else {
            String errorCode = extStatus.getErrorCode();
            if (errorCode != null && !errorCode.isEmpty()) {
                // An error code E42 gives FISCALIZATION:ERROR (E42); an empty or null code gives
                // FISCALIZATION:ERROR alone.
                return "FISCALIZATION:ERROR (" + errorCode + ")";
            } else {
                return "FISCALIZATION:ERROR";
            }
        }
    }
    
    /**
     * Helper metoda za postavljanje lokalnog eksternog statusa
     */
    private void setMockExternalStatus(ERacunDocument doc, String statusString) {
        // Replaces the document's ExternalStatus with one built locally.
        ERacunDocument.ExternalStatus extStatus = new ERacunDocument.ExternalStatus();
        // PAID and REJECTED become successful with no code or message, which the table shows as
        // N/A. Any other string becomes a failed status whose code and message are that string.
        if ("PAID".equals(statusString) || "REJECTED".equals(statusString)) {
            extStatus.setSuccessful(true);
            extStatus.setErrorCode(null);
            extStatus.setErrorMessage(null);
        } else {
            extStatus.setSuccessful(false);
            extStatus.setErrorCode(statusString);
            extStatus.setErrorMessage(statusString);
        }
        doc.setExternalStatus(extStatus);
    }

    
    /**
     * Helper metoda za kreiranje mock ExternalStatus objekta s detaljnim info
     */
    private ERacunDocument.ExternalStatus createMockExternalStatus(String statusString, boolean successful) {
        // Builds a detailed ExternalStatus whose response and request ids come from the current
        // millisecond, so the details view uses its detailed layout.
        ERacunDocument.ExternalStatus extStatus = new ERacunDocument.ExternalStatus();
        extStatus.setResponseId("resp-" + System.currentTimeMillis());
        extStatus.setRequestId("req-" + System.currentTimeMillis());
        extStatus.setResponseDateTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date()));
        extStatus.setSuccessful(successful);
        // A failed status gets a fixed test code, a message built from statusString and a retry
        // recommendation. A successful one leaves those fields unset.
        if (!successful) {
            extStatus.setErrorCode("ERR_TEST_001");
            extStatus.setErrorMessage("Test error: " + statusString);
            extStatus.setRetryRecommended(true);
        }
        return extStatus;
    }
    

    
    /**
     * Vraća boju za status (hex string)
     */
    private String getStatusColor(String status) {
        // A null status is grey.
        if (status == null) return "#95a5a6"; // Siva
        
        // startsWith makes FISCALIZATION:OK with any suffix green. FISCALIZATION_PAYMENT_REPORT:OK
        // does not start with FISCALIZATION:OK because of the underscore, so it falls through to
        // its own branch further down.
        if (status.startsWith("FISCALIZATION:OK") || status.equals("OK")) {
            return "#27ae60"; // Zelena
        } else if (status.startsWith("FISCALIZATION:ERROR") || status.equals("FAILED")) {
            return "#e74c3c"; // Crvena
        } else if (status.equals("NEW") || status.equals("UNKNOWN")) {
            return "#95a5a6"; // Siva
        } else if (status.equals("FISCALIZATION_PAYMENT_REPORT:OK")) {
            // Payment-report statuses are matched exactly; OK gets a lighter green and ERROR a
            // darker red than the plain fiscalization statuses.
            return "#2ecc71"; // Svježa zelena
        } else if (status.equals("FISCALIZATION_PAYMENT_REPORT:ERROR")) {
            return "#c0392b"; // Tamnocrvena
        } else if (status.equals("FISCALIZATION_REJECTION_REPORT:OK")) {
            return "#27ae60"; // Zelena
        } else if (status.equals("FISCALIZATION_REJECTION_REPORT:ERROR")) {
            return "#e74c3c"; // Crvena
        } else if (status.equals("PAID") || status.equals("REJECTED")) {
            // Locally set PAID and REJECTED are grey, the same as the default.
            return "#95a5a6"; // Siva (obradjeno)
        }
        
        return "#95a5a6"; // Siva by default
    }

    /**
     * Učitava inicijalne podatke s API-ja
     */
    private void loadInitialData() {
        // Loads both tabs on one background thread: outbox first, then inbox, each enriched before
        // the EDT shows it.
        System.out.println("E-RAČUNI Dashboard - Učitavam inicijalne podatke s API-ja...");
        
        // Prikaži loadere
        showOutboxLoader(true);
        showInboxLoader(true);
        
        // Učitaj u background thread
        new Thread(() -> {
            // Separate try blocks, so an outbox failure still lets the inbox load.
            try {
                // Load outbox
                List<ERacunDocument> outboxDocs = apiProvider.getOutboxStatus();
                // Uses the no-argument overloads, unlike the date-range calls made by filter and
                // refresh. An empty list is handled like a failure: the loader hides and the table
                // stays empty.
                if (outboxDocs != null && !outboxDocs.isEmpty()) {
                    System.out.println("E-RAČUNI Dashboard - Učitano " + outboxDocs.size() + " outbox dokumenata");
                    loadAmountsForDocuments(outboxDocs); // Dohvati iznose i update status
                    SwingUtilities.invokeLater(() -> {
                        // The field swap and the table rebuild happen together in one EDT task.
                        outboxDocuments = outboxDocs;
                        showOutboxLoader(false);
                        loadOutboxData(outboxDocuments);
                        lblOutboxCount.setText("Izlazni: " + outboxDocuments.size());
                    });
                } else {
                    System.out.println("E-RAČUNI Dashboard - Outbox prazan ili greška");
                    SwingUtilities.invokeLater(() -> showOutboxLoader(false));
                }
            } catch (Exception e) {
                System.err.println("E-RAČUNI Dashboard - Greška kod učitavanja outbox-a: " + e.getMessage());
                e.printStackTrace();
                SwingUtilities.invokeLater(() -> showOutboxLoader(false));
            }
        
            // The inbox load starts only after the outbox enrichment has finished, so inbox data
            // arrives after outbox data.
            try {
                // Load inbox
                List<ERacunDocument> inboxDocs = apiProvider.getInboxStatus();
                if (inboxDocs != null && !inboxDocs.isEmpty()) {
                    System.out.println("E-RAČUNI Dashboard - Učitano " + inboxDocs.size() + " inbox dokumenata");
                    loadAmountsForDocuments(inboxDocs); // Dohvati iznose i update status
                    SwingUtilities.invokeLater(() -> {
                        inboxDocuments = inboxDocs;
                        showInboxLoader(false);
                        loadInboxData(inboxDocuments);
                        lblInboxCount.setText("Ulazni: " + inboxDocuments.size());
                    });
                } else {
                    System.out.println("E-RAČUNI Dashboard - Inbox prazan ili greška");
                    SwingUtilities.invokeLater(() -> showInboxLoader(false));
                }
            } catch (Exception e) {
                System.err.println("E-RAČUNI Dashboard - Greška kod učitavanja inbox-a: " + e.getMessage());
                e.printStackTrace();
                SwingUtilities.invokeLater(() -> showInboxLoader(false));
            }
            
            // Printed once both loads have run, whatever their outcome.
            System.out.println("E-RAČUNI Dashboard - Inicijalno učitavanje završeno");
        }).start();
    }

    /**
     * Prikaži/sakrij loader za outbox tab
     */
    private void showOutboxLoader(boolean show) {
        // The null checks make a call that comes before the tab panel exists do nothing instead of
        // throwing.
        if (outboxCardLayout != null && outboxCenterPanel != null) {
            if (show) {
                outboxCardLayout.show(outboxCenterPanel, "LOADER");
            } else {
                outboxCardLayout.show(outboxCenterPanel, "TABLE");
            }
        }
    }

    /**
     * Prikaži/sakrij loader za inbox tab
     */
    private void showInboxLoader(boolean show) {
        // Same null guard and card switch for the inbox tab.
        if (inboxCardLayout != null && inboxCenterPanel != null) {
            if (show) {
                inboxCardLayout.show(inboxCenterPanel, "LOADER");
            } else {
                inboxCardLayout.show(inboxCenterPanel, "TABLE");
            }
        }
    }

    /**
     * Dohvati iznose za listu dokumenata i update external status
     * Sporo ali radi - parsira XML za svaki dokument kojem nedostaju podaci
     */
    private void loadAmountsForDocuments(List<ERacunDocument> documents) {
        // Enriches each document in place, one at a time, with API statuses, database
        // synchronisation and values parsed from the XML. It makes several blocking calls per
        // document, and every caller runs it on a worker thread.
        if (documents == null || documents.isEmpty()) {
            return;
        }
        
        System.out.println("E-RAČUNI Dashboard - Dohvaćam iznose i eksterne statuse za " + documents.size() + " dokumenata...");
        
        // Counts documents whose XML came back non-empty, whether or not any value was parsed from
        // it.
        int successCount = 0;
        for (ERacunDocument doc : documents) {
            // Dohvati eksterni status (brzo - samo string)
            String externalStatusStr = null;
            try {
                // The API's external status string becomes the error code of a new ExternalStatus.
                // Success is a plain contains-OK test, so FISCALIZATION:OK and PAYMENT_REPORT:OK
                // both count. A null or empty string keeps the existing status.
                externalStatusStr = apiProvider.getExternalStatus(doc.getDocumentId());
                if (externalStatusStr != null && !externalStatusStr.isEmpty()) {
                    ERacunDocument.ExternalStatus extStatus = new ERacunDocument.ExternalStatus();
                    extStatus.setErrorCode(externalStatusStr);
                    extStatus.setSuccessful(externalStatusStr.contains("OK"));
                    doc.setExternalStatus(extStatus);
                }
            } catch (Exception e) {
                System.err.println("E-RAČUNI Dashboard - Ne mogu dohvatiti eksterni status za " + doc.getDocumentId());
            }
            
            // Dohvati interni status (brzo - samo string)
            String internalStatusStr = null;
            try {
                // The internal status is replaced only when the API returns a non-empty value.
                internalStatusStr = apiProvider.getInternalStatus(doc.getDocumentId());
                if (internalStatusStr != null && !internalStatusStr.isEmpty()) {
                    doc.setInternalStatus(internalStatusStr);
                }
            } catch (Exception e) {
                System.err.println("E-RAČUNI Dashboard - Ne mogu dohvatiti interni status za " + doc.getDocumentId());
            }
            
            // Ažuriraj external_status i internal_status u bazi (ako je razlika)
            boolean needsDbUpdate = false;
            try {
                // ActiveJDBC binds a connection to the current thread, so each document opens and
                // closes its own connection on this worker thread.
                String dbName = UgoConfig.read("db.name");
                org.javalite.activejdbc.Base.open("com.mysql.jdbc.Driver",
                    "jdbc:mysql://localhost/" + dbName, UgoConfig.read("db.user"), UgoConfig.read("db.pass"));
                try {
                    // Documents with no local row are skipped; only those in the ERacun table are
                    // synchronised.
                    ERacun eracun = ERacun.findByDocumentId(doc.getDocumentId());
                    if (eracun != null) {
                        // Provjeri needsDbUpdate preko iznosa
                        java.math.BigDecimal dbIznos = eracun.getBigDecimal("iznos");
                        // A stored amount of null marks the document for the XML fetch below,
                        // which fills in the amount.
                        needsDbUpdate = (dbIznos == null);
                        
                        // Ažuriraj external_status ako postoji i razlikuje se
                        boolean needsSave = false;
                        if (externalStatusStr != null && !externalStatusStr.isEmpty()) {
                            String dbExternalStatus = eracun.getString("external_status");
                            // A column is written only when the API value is non-empty and differs
                            // from the stored one, and saveIt runs at most once per document.
                            if (dbExternalStatus == null || !dbExternalStatus.equals(externalStatusStr)) {
                                eracun.set("external_status", externalStatusStr);
                                needsSave = true;
                                System.out.println("E-RAČUNI Dashboard - External status ažuriran: " + externalStatusStr + " (document_id: " + doc.getDocumentId() + ")");
                            }
                        }
                        
                        // Ažuriraj internal_status ako postoji i razlikuje se
                        if (internalStatusStr != null && !internalStatusStr.isEmpty()) {
                            String dbInternalStatus = eracun.getString("internal_status");
                            if (dbInternalStatus == null || !dbInternalStatus.equals(internalStatusStr)) {
                                eracun.set("internal_status", internalStatusStr);
                                needsSave = true;
                                System.out.println("E-RAČUNI Dashboard - Internal status ažuriran: " + internalStatusStr + " (document_id: " + doc.getDocumentId() + ")");
                            }
                        }
                        
                        // Spremi samo ako je nešto promijenjeno
                        if (needsSave) {
                            eracun.saveIt();
                        }
                    }
                } finally {
                    // Closed in finally, before parseAmountsFromXml opens its own connection
                    // below, so the two never overlap on this thread.
                    org.javalite.activejdbc.Base.close();
                }
            } catch (Exception ex) {
                // A database failure is only logged; the API values already set on the document
                // stay.
                System.err.println("E-RAČUNI Dashboard - Greška pri ažuriranju external_status: " + ex.getMessage());
            }
            
            // Dohvati XML dokument za parsiranje samo ako trebaju podaci:
            // - totalAmount nije dostupno (null ili 0.00)
            // - NEMA iznosa u bazi! (needsDbUpdate)
            // - issueDate nije dostupna
            // - dueDate nije dostupna
            boolean needsXml = (doc.getTotalAmount() == null || doc.getTotalAmount().compareTo(BigDecimal.ZERO) == 0) ||
                               (doc.getIssueDate() == null) ||
                               (doc.getDueDate() == null || needsDbUpdate);
            
            // The XML is fetched when the total is missing or zero, the issue date or due date is
            // missing, or the local row has no amount. A document with total 100.00, both dates
            // present and an amount already in its row is not fetched.
            if (needsXml) {
                try {
                    byte[] xmlBytes = apiProvider.getDocument(doc.getDocumentId());
                    
                    if (xmlBytes != null && xmlBytes.length > 0) {
                        parseAmountsFromXml(doc, xmlBytes);
                        // parseAmountsFromXml catches its own errors, so reaching this line only
                        // means non-empty bytes arrived.
                        successCount++;
                    }
                } catch (Exception e) {
                    System.err.println("E-RAČUNI Dashboard - Ne mogu dohvatiti XML za " + doc.getDocumentId() + ": " + e.getMessage());
                }
            }
        }
        
        System.out.println("E-RAČUNI Dashboard - Iznosi dohvaćeni za " + successCount + "/" + documents.size() + " dokumenata");
    }

    /**
     * Generiraj mock podatke za testiranje
     */
    private void generateMockData() {
        // Fills both lists with fixed sample documents: 15 outgoing and 8 incoming.
        outboxDocuments = new ArrayList<>();
        inboxDocuments = new ArrayList<>();
        
        // Parses the literal sample timestamps; a parse error is only printed and leaves that date
        // unset.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        // Mock outbox dokumenti
        for (int i = 1; i <= 15; i++) {
            ERacunDocument doc = new ERacunDocument();
            doc.setDocumentId("OUT-" + i);
            // The index is zero-padded to five digits, so index 7 ends in OUT/00007.
            doc.setDocumentNumber("2025/OUT/" + String.format("%05d", i));
            doc.setDocumentType("INVOICE");
            try {
                doc.setIssueDate(sdf.parse("2025-01-" + String.format("%02d", i) + " 10:30:00"));
                doc.setSentDate(sdf.parse("2025-01-" + String.format("%02d", i) + " 10:35:00"));
                // Every third outgoing document gets a delivery time, and every fifth a payment
                // time five days after its issue day.
                if (i % 3 == 0) {
                    doc.setDeliveredDate(sdf.parse("2025-01-" + String.format("%02d", i) + " 11:00:00"));
                }
                if (i % 5 == 0) {
                    doc.setPaidDate(sdf.parse("2025-01-" + String.format("%02d", i + 5) + " 14:00:00"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            doc.setBuyerOib("12345678" + String.format("%03d", i));
            doc.setBuyerName("Kupac " + i + " d.o.o.");
            doc.setSellerOib("98765432100");
            doc.setSellerName("Moja Tvrtka d.o.o.");
            // The total grows by 150 per index: index 2 gives 1300 and a tax of 325, a quarter
            // computed as a double before it becomes a BigDecimal.
            doc.setTotalAmount(new BigDecimal(1000 + (i * 150)));
            doc.setTaxAmount(new BigDecimal((1000 + (i * 150)) * 0.25));
            doc.setCurrency("EUR");
            
            // Mock statusi (rotacija za testiranje)
            String[] internalStatuses = {"OK", "OK", "OK", "FAILED", "NEW"};
            // Statuses rotate by index modulo 5: index 1 gives OK, 3 gives FAILED, 4 gives NEW and
            // 5 wraps back to OK.
            doc.setInternalStatus(internalStatuses[i % internalStatuses.length]);
            
            // Mock eksterni status s detaljnim info za testiranje
            boolean isSuccess = (i % 4) != 3;  // Svaki 4. je neuspješan
            // isSuccess is false when the index modulo 4 is 3, so indices 3, 7, 11 and 15 get a
            // failed detailed status.
            doc.setExternalStatus(createMockExternalStatus("TEST", isSuccess));
            
            outboxDocuments.add(doc);
        }
        
        // Mock inbox dokumenti
        for (int i = 1; i <= 8; i++) {
            ERacunDocument doc = new ERacunDocument();
            doc.setDocumentId("IN-" + i);
            doc.setDocumentNumber("2025/IN/" + String.format("%05d", i));
            doc.setDocumentType("INVOICE");
            try {
                // An incoming document's issue day is its index plus ten, with delivery ten
                // minutes after issue.
                doc.setIssueDate(sdf.parse("2025-01-" + String.format("%02d", i + 10) + " 09:00:00"));
                doc.setDeliveredDate(sdf.parse("2025-01-" + String.format("%02d", i + 10) + " 09:10:00"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            doc.setSellerOib("55566677" + String.format("%03d", i));
            doc.setSellerName("Dobavljač " + i + " d.o.o.");
            doc.setBuyerOib("98765432100");
            doc.setBuyerName("Moja Tvrtka d.o.o.");
            // The total grows by 200 per index: index 1 gives 700 and a tax of 175.
            doc.setTotalAmount(new BigDecimal(500 + (i * 200)));
            doc.setTaxAmount(new BigDecimal((500 + (i * 200)) * 0.25));
            doc.setCurrency("EUR");
            
            // Mock statusi (rotacija za testiranje)
            String[] internalStatuses = {"OK", "NEW", "OK", "FAILED"};
            // Modulo 4 over a four-entry array: index 1 gives NEW, 2 gives OK, 3 gives FAILED and
            // 4 gives OK.
            doc.setInternalStatus(internalStatuses[i % internalStatuses.length]);
            
            // Mock eksterni status s detaljnim info za testiranje
            boolean isSuccess = (i % 4) != 3;  // Svaki 4. je neuspješan
            doc.setExternalStatus(createMockExternalStatus("TEST_INBOX", isSuccess));
            
            // Indices 2, 5 and 8 carry a sample reject reason.
            if (i % 3 == 2) {
                doc.setRejectReason("Neispravan iznos");
            }
            
            inboxDocuments.add(doc);
        }
        
        System.out.println("E-RAČUNI - Generirano " + outboxDocuments.size() + " outbox + " + inboxDocuments.size() + " inbox mock dokumenata");
    }

    /**
     * Parsira iznose i datume iz XML dokumenta
     * 
     * Tražimo:
     * - <cbc:PayableAmount> - ukupan iznos
     * - <cac:TaxTotal><cbc:TaxAmount> - iznos PDV-a
     * - <cbc:DocumentCurrencyCode> - valuta (EUR, HRK, itd.)
     * - <cbc:IssueDate> + <cbc:IssueTime> - datum i vrijeme izdavanja
     * - <cbc:DueDate> - rok plaćanja
     */
    private void parseAmountsFromXml(ERacunDocument doc, byte[] xmlBytes) {
        try {
            // Extracts values with regular expressions on the raw text rather than an XML parser,
            // so element prefixes must be exactly cbc: or cac: as written. Each pattern takes the
            // first occurrence in the document.
            String xmlContent = new String(xmlBytes, java.nio.charset.StandardCharsets.UTF_8);
            
            // Attributes such as currencyID are allowed on the tag. The value must be an optional
            // minus sign followed by digits and dots, so 1234.50 and -99.00 match, while a value
            // with a comma or an exponent does not.
            java.util.regex.Pattern payablePattern = java.util.regex.Pattern.compile(
                "<cbc:PayableAmount[^>]*>(-?[0-9.]+)</cbc:PayableAmount>"
            );
            java.util.regex.Matcher payableMatcher = payablePattern.matcher(xmlContent);
            if (payableMatcher.find()) {
                String amount = payableMatcher.group(1);
                // new BigDecimal throws on a value like 1.2.3, which the pattern still accepts.
                // The exception reaches the outer catch, and the tax, currency and date steps are
                // skipped.
                doc.setTotalAmount(new BigDecimal(amount));
                System.out.println("E-RAČUNI Dashboard - Parsirano PayableAmount: " + amount);
                
                // SPREMI IZNOS U BAZU (samo ako treba update)
                try {
                    // Opens its own thread-bound connection, which the finally block below closes.
                    String dbName = UgoConfig.read("db.name");
                    org.javalite.activejdbc.Base.open("com.mysql.jdbc.Driver",
                        "jdbc:mysql://localhost/" + dbName, UgoConfig.read("db.user"), UgoConfig.read("db.pass"));
                    try {
                        ERacun eracun = ERacun.findByDocumentId(doc.getDocumentId());
                        if (eracun != null) {
                            // Usporedi spremljeni iznos s parsiranim
                            java.math.BigDecimal dbIznos = eracun.getBigDecimal("iznos");
                            java.math.BigDecimal noviIznos = new BigDecimal(amount);
                            
                            // Update samo ako se nešto promijenilo
                            if (dbIznos == null || dbIznos.compareTo(noviIznos) != 0) {
                                // Written only when the row has no amount or a numerically
                                // different one. compareTo treats 100 and 100.00 as equal, so a
                                // difference in scale alone does not cause a save.
                                eracun.set("iznos", noviIznos);
                                eracun.saveIt();
                                System.out.println("E-RAČUNI Dashboard - Iznos ažuriran u bazi: " + noviIznos);
                            }
                        }
                    } finally {
                        org.javalite.activejdbc.Base.close();
                    }
                } catch (Exception ex) {
                    // A database failure does not undo the total already set on the document.
                    System.err.println("E-RAČUNI Dashboard - Greška pri spremanju iznosa u bazu: " + ex.getMessage());
                }
            }
            
            // Parse TaxTotal/TaxAmount (može biti više, uzmi prvi)
            java.util.regex.Pattern taxPattern = java.util.regex.Pattern.compile(
                "<cac:TaxTotal>.*?<cbc:TaxAmount[^>]*>(-?[0-9.]+)</cbc:TaxAmount>",
                java.util.regex.Pattern.DOTALL
            );
            // The opening tag must be exactly <cac:TaxTotal>. DOTALL lets .*? cross line breaks,
            // and the lazy match takes the first TaxAmount after that tag.
            java.util.regex.Matcher taxMatcher = taxPattern.matcher(xmlContent);
            if (taxMatcher.find()) {
                String taxAmount = taxMatcher.group(1);
                doc.setTaxAmount(new BigDecimal(taxAmount));
                System.out.println("E-RAČUNI Dashboard - Parsirano TaxAmount: " + taxAmount);
            }
            
            // Parse DocumentCurrencyCode (valuta)
            java.util.regex.Pattern currencyPattern = java.util.regex.Pattern.compile(
                "<cbc:DocumentCurrencyCode>([A-Z]{3})</cbc:DocumentCurrencyCode>"
            );
            // Only three capital letters such as EUR match; otherwise the currency stays as it
            // was.
            java.util.regex.Matcher currencyMatcher = currencyPattern.matcher(xmlContent);
            if (currencyMatcher.find()) {
                String currency = currencyMatcher.group(1);
                doc.setCurrency(currency);
                System.out.println("E-RAČUNI Dashboard - Parsirano Currency: " + currency);
            }
            
            // Parse IssueDate + IssueTime (datum i vrijeme izdavanja)
            java.util.regex.Pattern issueDatePattern = java.util.regex.Pattern.compile(
                "<cbc:IssueDate>([0-9-]+)</cbc:IssueDate>"
            );
            // Both matchers are created up front, but IssueTime is looked up only when an
            // IssueDate exists.
            java.util.regex.Matcher issueDateMatcher = issueDatePattern.matcher(xmlContent);
            java.util.regex.Pattern issueTimePattern = java.util.regex.Pattern.compile(
                "<cbc:IssueTime>([0-9:]+)</cbc:IssueTime>"
            );
            java.util.regex.Matcher issueTimeMatcher = issueTimePattern.matcher(xmlContent);
            
            if (issueDateMatcher.find()) {
                String issueDateStr = issueDateMatcher.group(1);
                // A missing or non-matching IssueTime defaults to midnight. A time with a zone or
                // a fraction, such as 10:15:00Z, fails the digits-and-colons pattern and also
                // falls back to midnight.
                String issueTimeStr = issueTimeMatcher.find() ? issueTimeMatcher.group(1) : "00:00:00";
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The combined text is parsed as yyyy-MM-dd HH:mm:ss in the default time zone;
                    // a failure leaves the issue date unchanged.
                    Date issueDateTime = sdf.parse(issueDateStr + " " + issueTimeStr);
                    doc.setIssueDate(issueDateTime);
                    System.out.println("E-RAČUNI Dashboard - Parsirano IssueDate+Time: " + issueDateStr + " " + issueTimeStr);
                } catch (Exception e) {
                    System.err.println("E-RAČUNI Dashboard - Greška kod parsiranja datuma: " + e.getMessage());
                }
            }
            
            // Parse DueDate (rok plaćanja)
            java.util.regex.Pattern dueDatePattern = java.util.regex.Pattern.compile(
                "<cbc:DueDate>([0-9-]+)</cbc:DueDate>"
            );
            java.util.regex.Matcher dueDateMatcher = dueDatePattern.matcher(xmlContent);
            if (dueDateMatcher.find()) {
                String dueDateStr = dueDateMatcher.group(1);
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // The due date is set to midnight of that day; a parse failure leaves it
                    // unchanged.
                    Date dueDate = sdf.parse(dueDateStr);
                    doc.setDueDate(dueDate);
                    System.out.println("E-RAČUNI Dashboard - Parsirano DueDate: " + dueDateStr);
                } catch (Exception e) {
                    System.err.println("E-RAČUNI Dashboard - Greška kod parsiranja roka plaćanja: " + e.getMessage());
                }
            }
            
        } catch (Exception e) {
            // Catches failures the inner blocks do not handle, such as an invalid amount. Values
            // set before the failure stay on the document.
            System.err.println("E-RAČUNI Dashboard - Greška kod parsiranja iznosa iz XML-a: " + e.getMessage());
        }
    }
    
    /**
     * Prikaži dialog za unos teksta s JTextArea (Enter = nova linija, Ctrl+Enter = OK)
     * Dashboard se privremeno sakriva; dialog je modalan i always-on-top
     * 
     * @param message Poruka za korisnika
     * @param title Naslov dijaloga
     * @return Uneseni tekst ili null ako je korisnik odustao
     */
    private String showInputDialogWithoutShortcuts(String message, String title) {
        // Privremeno sakrij ovaj dialog
        boolean thisWasVisible = isVisible();
        // Hiding the dashboard makes the key dispatcher's isVisible check fail, so every typed key
        // reaches the text area.
        setVisible(false);
        
        // No owner frame, centred on the screen and always on top, so it stays visible while the
        // dashboard is hidden.
        JDialog dialog = new JDialog((Frame)null, title, true); // Modal dialog
        dialog.setLayout(new BorderLayout(10, 10));
        dialog.setSize(500, 200);
        dialog.setLocationRelativeTo(null); // Centriran na ekranu
        dialog.setAlwaysOnTop(true); // Prikaži ispred svega
        
        // Poruka
        JLabel lblMessage = new JLabel(message);
        lblMessage.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
        lblMessage.setFont(new Font("Arial", Font.PLAIN, 14));
        
        // JTextArea za unos teksta (podržava multi-line s Enter)
        JTextArea textArea = new JTextArea(3, 40);
        textArea.setFont(new Font("Arial", Font.PLAIN, 14));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));
        
        // Dugmad
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 15, 15, 15));
        
        // A one-element array lets the button lambdas set the result.
        final String[] result = {null};
        
        JButton btnOk = new JButton("OK");
        btnOk.setPreferredSize(new Dimension(100, 35));
        btnOk.setFont(new Font("Arial", Font.BOLD, 14));
        // OK returns the text as typed, which may be empty.
        btnOk.addActionListener(e -> {
            result[0] = textArea.getText();
            dialog.dispose();
        });
        
        JButton btnCancel = new JButton("Odustani");
        btnCancel.setPreferredSize(new Dimension(100, 35));
        btnCancel.setFont(new Font("Arial", Font.PLAIN, 14));
        btnCancel.addActionListener(e -> {
            result[0] = null;
            dialog.dispose();
        });
        
        buttonPanel.add(btnOk);
        buttonPanel.add(btnCancel);
        
        // Dodaj komponente
        dialog.add(lblMessage, BorderLayout.NORTH);
        dialog.add(scrollPane, BorderLayout.CENTER);
        dialog.add(buttonPanel, BorderLayout.SOUTH);
        
        // Enter = nova linija, Ctrl+Enter = OK
        textArea.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Plain Enter inserts a newline in the JTextArea; only with Ctrl held does Enter
                // press OK.
                if (e.getKeyCode() == KeyEvent.VK_ENTER && e.isControlDown()) {
                    // Ctrl+Enter okida OK
                    btnOk.doClick();
                }
            }
        });
        
        // Fokus na textArea odmah kada se otvori
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Focus is requested once the window has opened, when the request can take effect.
                textArea.requestFocusInWindow();
            }
        });
        
        // Obnovi prethodnu vidljivost nakon što se ovaj dialog zatvori
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Restores the dashboard when OK or Odustani disposes the input dialog.
                if (thisWasVisible) {
                    setVisible(true);
                    toFront();
                }
            }
        });
        
        // Modal, so this call blocks until the dialog is hidden or disposed. The title-bar close
        // only hides it, the JDialog default, and does not fire windowClosed, so the restore below
        // covers that path; after OK or Odustani both restores run.
        dialog.setVisible(true); // Blok dok je dialog otvoren
        
        // Obnovi prethodnu vidljivost
        if (thisWasVisible) {
            setVisible(true);
            toFront();
        }
        
        // Null after Odustani or a title-bar close.
        return result[0];
    }
    
    /**
     * Custom dialog za odbijanje računa s izborom standardnih razloga
     * 
     * @param dobavljac Naziv dobavljača
     * @param brojRacuna Broj računa
     * @return Razlog odbijanja ili null ako je korisnik odustao
     */
    private String showRejectDialog(String dobavljac, String brojRacuna) {
        // Modal reject dialog owned by the dashboard, centred on the screen and always on top. It
        // returns the composed reason or null.
        JDialog dialog = new JDialog(this, "E-RAČUNI - Odbijanje računa", true);
        dialog.setLayout(new BorderLayout(10, 10));
        dialog.setSize(550, 380);
        dialog.setLocationRelativeTo(null);
        dialog.setAlwaysOnTop(true);
        dialog.setResizable(false);
        
        // Header
        JPanel headerPanel = new JPanel();
        headerPanel.setBackground(new Color(231, 76, 60)); // Crvena za odbijanje
        headerPanel.setPreferredSize(new Dimension(550, 70));
        headerPanel.setLayout(new BorderLayout());
        
        JLabel lblTitle = new JLabel("  ❌ ODBIJANJE RAČUNA", JLabel.LEFT);
        lblTitle.setFont(new Font("Arial", Font.BOLD, 18));
        lblTitle.setForeground(Color.WHITE);
        headerPanel.add(lblTitle, BorderLayout.CENTER);
        
        // Info panel
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        infoPanel.setBorder(BorderFactory.createEmptyBorder(15, 20, 10, 20));
        infoPanel.setBackground(new Color(250, 250, 250));
        
        JLabel lblDobavljac = new JLabel("Dobavljač: " + dobavljac);
        lblDobavljac.setFont(new Font("Arial", Font.BOLD, 13));
        lblDobavljac.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        JLabel lblBroj = new JLabel("Broj računa: " + brojRacuna);
        lblBroj.setFont(new Font("Arial", Font.PLAIN, 12));
        lblBroj.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        infoPanel.add(lblDobavljac);
        infoPanel.add(Box.createVerticalStrut(5));
        infoPanel.add(lblBroj);
        
        // Content panel - Izbor razloga
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        
        JLabel lblRazlog = new JLabel("Odaberite razlog odbijanja:");
        lblRazlog.setFont(new Font("Arial", Font.BOLD, 13));
        lblRazlog.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        // Standardni razlozi (prazan izbor na početku)
        String[] razlozi = {
            "-- Odaberite razlog --",
            "Neispravan iznos na računu",
            "Pogrešan primatelj računa",
            "Duplikat računa",
            "Neispravni podaci o artiklima/uslugama",
            "Račun nije naručen/odobren",
            "Neispravni podaci o dobavljaču",
            "Neusklađenost s narudžbenicom",
            "Kriva referenca",
            "Ostalo (unesite vlastiti razlog)"
        };

        // Index 0 is the prompt entry and the last index is the free-text choice. The listeners
        // and the Odbij handler compare indices against these two positions.
        JComboBox<String> cmbRazlog = new JComboBox<>(razlozi);
        cmbRazlog.setFont(new Font("Arial", Font.PLAIN, 13));
        cmbRazlog.setMaximumSize(new Dimension(Integer.MAX_VALUE, 35));
        cmbRazlog.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        // Checkbox za dodatne detalje
        JCheckBox chkDodatno = new JCheckBox("Dodaj vlastiti opis/obrazloženje");
        chkDodatno.setFont(new Font("Arial", Font.PLAIN, 12));
        chkDodatno.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        // TextArea za dodatne detalje (inicijalno onemogućen)
        JTextArea txtDodatno = new JTextArea(3, 40);
        txtDodatno.setFont(new Font("Arial", Font.PLAIN, 12));
        txtDodatno.setLineWrap(true);
        txtDodatno.setWrapStyleWord(true);
        // Disabled until the checkbox is ticked or the free-text entry is chosen.
        txtDodatno.setEnabled(false);
        
        JScrollPane scrollDodatno = new JScrollPane(txtDodatno);
        scrollDodatno.setAlignmentX(Component.LEFT_ALIGNMENT);
        scrollDodatno.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
        
        // Omogući/onemogući TextArea kada se klikne checkbox
        chkDodatno.addActionListener(e -> {
            // Unticking disables the area but keeps any text already typed. For predefined reasons
            // the Odbij handler then ignores that text.
            txtDodatno.setEnabled(chkDodatno.isSelected());
            if (chkDodatno.isSelected()) {
                txtDodatno.requestFocusInWindow();
            }
        });
        
        // Kada se izabere "Ostalo", automatski omogući TextArea
        cmbRazlog.addActionListener(e -> {
            // Choosing the last entry forces the checkbox on; picking another entry later does not
            // untick it.
            if (cmbRazlog.getSelectedIndex() == razlozi.length - 1) {
                chkDodatno.setSelected(true);
                txtDodatno.setEnabled(true);
                txtDodatno.requestFocusInWindow();
            }
        });
        
        contentPanel.add(lblRazlog);
        contentPanel.add(Box.createVerticalStrut(8));
        contentPanel.add(cmbRazlog);
        contentPanel.add(Box.createVerticalStrut(12));
        contentPanel.add(chkDodatno);
        contentPanel.add(Box.createVerticalStrut(8));
        contentPanel.add(scrollDodatno);
        
        // Button panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 20, 15, 20));
        
        // Stays null unless the Odbij handler passes its checks, so closing the window returns
        // null.
        final String[] result = {null};
        
        JButton btnOdbij = new JButton("Odbij račun");
        btnOdbij.setPreferredSize(new Dimension(130, 40));
        btnOdbij.setFont(new Font("Arial", Font.BOLD, 13));
        btnOdbij.setBackground(new Color(231, 76, 60));
        btnOdbij.setForeground(Color.WHITE);
        btnOdbij.setFocusPainted(false);
        btnOdbij.addActionListener(e -> {
            System.out.println("E-RAČUNI - Kliknut gumb 'Odbij račun'");
            
            // Provjeri je li odabran razlog
            if (cmbRazlog.getSelectedIndex() == 0) {
                // The prompt entry cannot be submitted; the dialog stays open.
                JOptionPane.showMessageDialog(dialog, 
                    "Molimo odaberite razlog odbijanja!",
                    "Upozorenje",
                    JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            String selectedReason = (String) cmbRazlog.getSelectedItem();
            String additionalText = txtDodatno.getText().trim();
            
            System.out.println("E-RAČUNI - Odabrani razlog: " + selectedReason);
            System.out.println("E-RAČUNI - Dodatni tekst: " + additionalText);
            
            // Ako je odabran "Ostalo", koristi samo dodatni tekst
            if (cmbRazlog.getSelectedIndex() == razlozi.length - 1) {
                // The free-text entry requires text and uses that text alone as the reason,
                // whatever the checkbox shows.
                if (additionalText.isEmpty()) {
                    JOptionPane.showMessageDialog(dialog,
                        "Molimo unesite obrazloženje za 'Ostalo'!",
                        "Upozorenje",
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                result[0] = additionalText;
            } else {
                // Za predefinirane razloge, dodaj i dodatni tekst ako postoji
                if (chkDodatno.isSelected() && !additionalText.isEmpty()) {
                    // With the box ticked, the extra text follows a predefined reason after a
                    // dash: Kriva referenca with text X gives Kriva referenca - X.
                    result[0] = selectedReason + " - " + additionalText;
                } else {
                    // Without ticked extra text, the predefined reason is used as it stands.
                    result[0] = selectedReason;
                }
            }
            
            System.out.println("E-RAČUNI - Konačni razlog: " + result[0]);
            dialog.dispose();
        });
        
        JButton btnOdustani = new JButton("Odustani");
        btnOdustani.setPreferredSize(new Dimension(100, 40));
        btnOdustani.setFont(new Font("Arial", Font.PLAIN, 13));
        btnOdustani.addActionListener(e -> {
            result[0] = null;
            dialog.dispose();
        });
        
        buttonPanel.add(btnOdbij);
        buttonPanel.add(btnOdustani);
        
        // Layout dijalog
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(infoPanel, BorderLayout.NORTH);
        mainPanel.add(contentPanel, BorderLayout.CENTER);
        
        dialog.add(headerPanel, BorderLayout.NORTH);
        dialog.add(mainPanel, BorderLayout.CENTER);
        dialog.add(buttonPanel, BorderLayout.SOUTH);
        
        // Blocks until the dialog is disposed or hidden.
        dialog.setVisible(true);
        
        // Debug: Provjeri result prije return
        System.out.println("E-RAČUNI - Dialog zatvoren, result = " + result[0]);
        
        return result[0];
    }
    
    /**
     * Escape HTML karaktere za bezbedan prikaz u HTML JLabel-u
     */
    private String escapeHtml(String text) {
        if (text == null) return "";
        // Ampersand is replaced first, so the entities added for < > and " are not escaped a
        // second time. For example, 'A<B & C' becomes 'A&lt;B &amp; C'. A null input gives an
        // empty string.
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;");
    }
    
    /**
     * Generira i preuzima PDF račun iz UBL XML-a
     * 
     * @param isOutbox true za izlazne račune, false za ulazne
     */
    private void preuzmiPdf(boolean isOutbox) {
        JTable table = isOutbox ? tableOutbox : tableInbox;
        List<ERacunDocument> documents = isOutbox ? outboxDocuments : inboxDocuments;
        // These defaults are used when production mode is off; production mode overwrites them
        // from the selected row.
        String documentId = "test-doc-id";
        String brRacuna = "TEST-RACUN";
        String ublXml = "";

        // Only production mode requires a selection and fetches the UBL XML from the API.
        if (UgoConfig.isERacunProductionMode()) {
            // 1. Dohvati odabrani dokument
            int selectedRow = table.getSelectedRow();
            if (selectedRow == -1) {
                JOptionPane.showMessageDialog(this,
                    "Molimo odaberite račun za preuzimanje PDF-a!",
                    "E-RAČUNI - PDF",
                    JOptionPane.WARNING_MESSAGE);
                return;
            }

            // 2. Dohvati document_id iz odabranog retka
            ERacunDocument doc = documents.get(selectedRow);
            documentId = doc.getDocumentId();
            // The file name falls back to the document id when there is no number.
            brRacuna = doc.getDocumentNumber() != null ? doc.getDocumentNumber() : documentId;
            System.out.println("E-RAČUNI PDF - Generiram PDF za: " + brRacuna);

            // 3. Dohvati UBL XML s API-ja
            try {
                byte[] xmlBytes = apiProvider.getDocument(documentId);
                if (xmlBytes == null || xmlBytes.length == 0) {
                    JOptionPane.showMessageDialog(this,
                        "Ne mogu dohvatiti XML računa!",
                        "E-RAČUNI - PDF Greška",
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Decoded as UTF-8 before being handed to the generator.
                ublXml = new String(xmlBytes, java.nio.charset.StandardCharsets.UTF_8);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this,
                    "Greška pri dohvaćanju XML-a: " + e.getMessage(),
                    "E-RAČUNI - PDF Greška",
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
        } else {
            // TEST MOD - XML ostaje prazan, generator koristi vlastite podatke
            System.out.println("E-RAČUNI PDF - TEST MOD - Generiram PDF s hardkodiranim XML-om");
        }

        try {
            // 4. Otvori dialog za spremanje PDF-a
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Spremi PDF račun");
            // Slashes become dashes here, unlike the underscores used for XML exports, so 12/1/1
            // gives 12-1-1.pdf.
            String safeFileName = brRacuna.replace("/", "-").replace("\\", "-");
            fileChooser.setSelectedFile(new File(safeFileName + ".pdf"));
            fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "PDF datoteke", "pdf"));

            // Any result other than APPROVE_OPTION, including cancel, returns without generating
            // anything.
            int result = fileChooser.showSaveDialog(this);
            if (result != JFileChooser.APPROVE_OPTION) {
                return; // Korisnik otkazao
            }

            File outputFile = fileChooser.getSelectedFile();

            // Osiguraj da ima .pdf ekstenziju
            if (!outputFile.getName().toLowerCase().endsWith(".pdf")) {
                // Appends .pdf when the chosen name lacks it, checked case-insensitively.
                outputFile = new File(outputFile.getAbsolutePath() + ".pdf");
            }

            // 5. Generiraj PDF
            ERacunPdfGenerator.generatePdf(ublXml, outputFile, isOutbox);

            // The success message is modal, so the file opens only after the user dismisses it.
            JOptionPane.showMessageDialog(this,
                "PDF račun uspješno generiran!\n\n" + outputFile.getAbsolutePath(),
                "E-RAČUNI - PDF",
                JOptionPane.INFORMATION_MESSAGE);

            // 6. Otvori PDF datoteku
            if (Desktop.isDesktopSupported()) {
                // Opens the PDF with the system's associated application when the Desktop API is
                // available.
                Desktop.getDesktop().open(outputFile);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this,
                "Greška kod generiranja PDF-a:\n" + ex.getMessage(),
                "E-RAČUNI - PDF Greška",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Prikazuje popup s mjesečnim kalendarom za odabir datuma
     *
     * @param parent         Komponenta koja je okinula popup (za pozicioniranje)
     * @param targetTextField Text field u koji se upisuje odabrani datum
     */
    private void showCalendarPopup(Component parent, JTextField targetTextField) {
        // Builds a month calendar popup for one date field, starting at the field's current date.
        JPopupMenu popup = new JPopupMenu();
        popup.setLayout(new BorderLayout());

        // Učitaj trenutni datum iz text fielda ili koristi današnji
        Calendar cal = Calendar.getInstance();
        // Unparseable text leaves the Calendar at today.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            Date currentDate = sdf.parse(targetTextField.getText());
            cal.setTime(currentDate);
        } catch (Exception e) {
            // Ako parsiranje ne uspije, koristi današnji datum
        }

        // Kreiraj mjesečni kalendar panel
        JPanel calendarPanel = createCalendarPanel(cal, targetTextField, popup);
        // The calendar panel fills the popup, which is then shown under the trigger at a y offset
        // equal to the button height.
        popup.add(calendarPanel, BorderLayout.CENTER);

        // Prikaži popup ispod gumba
        popup.show(parent, 0, parent.getHeight());
    }

    /**
     * Kreira panel s mjesečnim kalendarom
     */
    private JPanel createCalendarPanel(Calendar cal, JTextField targetTextField, JPopupMenu popup) {
        // The same Calendar instance is shared by the header label, the navigation buttons and
        // populateDays, so moving between months changes it in place.
        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        mainPanel.setBackground(Color.WHITE);

        // Nazivi mjeseci i dana
        String[] mjeseci = {"Siječanj", "Veljača", "Ožujak", "Travanj", "Svibanj", "Lipanj",
                           "Srpanj", "Kolovoz", "Rujan", "Listopad", "Studeni", "Prosinac"};
        // Day headings start with Sunday to match Calendar.DAY_OF_WEEK, where Sunday is 1.
        String[] dani = {"Ned", "Pon", "Uto", "Sri", "Čet", "Pet", "Sub"};

        // Header s mjesecom i godinom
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

        // Calendar.MONTH is zero-based, so it indexes the month-name array directly.
        JLabel lblMonthYear = new JLabel(mjeseci[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.YEAR),
                                         SwingConstants.CENTER);
        lblMonthYear.setFont(new Font("Arial", Font.BOLD, 14));
        lblMonthYear.setForeground(Color.WHITE);

        headerPanel.add(btnPrevMonth, BorderLayout.WEST);
        headerPanel.add(lblMonthYear, BorderLayout.CENTER);
        headerPanel.add(btnNextMonth, BorderLayout.EAST);

        // Dani u tjednu
        JPanel daysHeaderPanel = new JPanel(new GridLayout(1, 7));
        daysHeaderPanel.setBackground(new Color(236, 240, 241));
        for (String dan : dani) {
            JLabel lbl = new JLabel(dan, SwingConstants.CENTER);
            lbl.setFont(new Font("Arial", Font.BOLD, 11));
            daysHeaderPanel.add(lbl);
        }

        // Kalendar dani
        JPanel daysPanel = new JPanel(new GridLayout(6, 7, 2, 2));
        // Six rows of seven cells give 42 slots, enough for the largest case of 6 leading blanks
        // plus 31 days.
        daysPanel.setBackground(Color.WHITE);

        // Popuni kalendar
        populateDays(daysPanel, cal, targetTextField, popup);

        // Listeners za navigaciju mjesecima
        btnPrevMonth.addActionListener(e -> {
            // Previous and next rebuild the grid from scratch. revalidate and repaint are needed
            // because components were removed and added again.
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

        // Složi sve zajedno
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(headerPanel, BorderLayout.NORTH);
        topPanel.add(daysHeaderPanel, BorderLayout.SOUTH);

        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(daysPanel, BorderLayout.CENTER);

        return mainPanel;
    }

    /**
     * Popunjava daysPanel s dugmadima koja predstavljaju dane u mjesecu
     */
    private void populateDays(JPanel daysPanel, Calendar cal, JTextField targetTextField, JPopupMenu popup) {
        // A clone set to day 1 gives the weekday of the first and the month length without
        // changing the shared Calendar.
        Calendar temp = (Calendar) cal.clone();
        temp.set(Calendar.DAY_OF_MONTH, 1);

        int firstDayOfWeek = temp.get(Calendar.DAY_OF_WEEK); // 1=Ned, 7=Sub
        int daysInMonth = temp.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Učitaj izabrani datum iz text fielda
        Calendar selectedCal = Calendar.getInstance();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            Date selectedDate = sdf.parse(targetTextField.getText());
            // The field's date is highlighted green. If the text cannot be parsed, today is used,
            // and the today branch colours that cell first anyway.
            selectedCal.setTime(selectedDate);
        } catch (Exception e) {
            // Ignoriraj grešku
        }

        // Dohvati trenutni datum za označavanje
        Calendar today = Calendar.getInstance();

        // dayCounter advances only when a day button is placed.
        int dayCounter = 1;
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                // cellIndex is 1-based so it can be compared with DAY_OF_WEEK directly. A month
                // starting on a Wednesday (4) leaves cells 1 to 3 blank and puts day 1 at row 0,
                // column 3.
                int cellIndex = row * 7 + col + 1;

                // Cells before the first weekday and after the last day become blank labels,
                // keeping the grid at 42 components.
                if (cellIndex < firstDayOfWeek || dayCounter > daysInMonth) {
                    // Prazna ćelija
                    JLabel emptyLabel = new JLabel("");
                    emptyLabel.setOpaque(true);
                    emptyLabel.setBackground(Color.WHITE);
                    daysPanel.add(emptyLabel);
                } else {
                    // Dan u mjesecu
                    final int day = dayCounter;
                    JButton btnDay = new JButton(String.valueOf(day));
                    btnDay.setFont(new Font("Arial", Font.PLAIN, 12));
                    btnDay.setMargin(new Insets(2, 2, 2, 2));
                    btnDay.setFocusPainted(false);

                    // Označi današnji dan
                    if (temp.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                        temp.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                        day == today.get(Calendar.DAY_OF_MONTH)) {
                        // Today takes precedence over the selected date when both fall on the same
                        // day.
                        btnDay.setBackground(new Color(52, 152, 219));
                        btnDay.setForeground(Color.WHITE);
                    }
                    // Označi izabrani datum
                    else if (temp.get(Calendar.YEAR) == selectedCal.get(Calendar.YEAR) &&
                             temp.get(Calendar.MONTH) == selectedCal.get(Calendar.MONTH) &&
                             day == selectedCal.get(Calendar.DAY_OF_MONTH)) {
                        btnDay.setBackground(new Color(39, 174, 96));
                        btnDay.setForeground(Color.WHITE);
                    } else {
                        btnDay.setBackground(Color.WHITE);
                    }

                    btnDay.addActionListener(e -> {
                        // Postavi odabrani datum u text field
                        Calendar newDate = (Calendar) temp.clone();
                        // Each click clones temp and sets the clicked day on the clone, so the
                        // temp instance shared by every button stays unchanged.
                        newDate.set(Calendar.DAY_OF_MONTH, day);
                        SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy");
                        // Writes dd.MM.yyyy, the format every reader of these fields parses, then
                        // closes the popup.
                        targetTextField.setText(sdf1.format(newDate.getTime()));
                        popup.setVisible(false);
                    });

                    daysPanel.add(btnDay);
                    dayCounter++;
                }
            }
        }
    }
}
