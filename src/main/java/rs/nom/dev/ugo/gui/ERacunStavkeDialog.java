/*
 * Builds a modal Swing dialog that previews invoice lines from one of three sources: an Order, a
 * list of retail items or a list of sale items. It then either sends them as an e-invoice through
 * ERacunService or exports them as a UBL XML file. The load methods fill a read-only table and set
 * the currentOrder, currentSaleItems and currentRetailItems fields, and the send and export
 * handlers choose their path by which of those fields is set. The lower panels collect the due and
 * delivery dates, a URL or Base64 file attachment, BT-13/BT-16 references, the PPO flag and the
 * recipient's data. Before each send or export, the handlers copy the delivery date and PPO flag
 * into static UBLXmlBuilder state, and a finally block resets PPO mode afterwards. Success reaches
 * the caller through OnERacunSuccessCallback, the confirmed flag, or both, depending on the path.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.eracun.AccountingCustomerParty;
import rs.nom.dev.ugo.eracun.ERacunApiProvider;
import rs.nom.dev.ugo.eracun.ERacunResponse;
import rs.nom.dev.ugo.eracun.PostERacunProvider;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.Order;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.TaxGroup;
import rs.nom.dev.ugo.services.Log;
import rs.nom.dev.ugo.umodels.URetailItem;

/**
 * DIALOG ZA PREGLED STAVKI E-RAČUNA
 * 1. Prikazuje stavke iz JTable-a (s KPD šifrom)
 * 2. Omogućava pregled ukupnog iznosa
 * 3. Gumb za slanje na E-RAČUN platformu
 * 4. Validacija OIB-a primatelja
 */
public class ERacunStavkeDialog extends JDialog {
    //region Fields
    // ============================================================================
    // KOMPONENTE
    // ============================================================================
    private JTable tableStavke;
    /**
     * Holds one row per invoice line plus a trailing "UKUPNO:" total row, or a single "Nema
     * stavki" row when nothing was loaded; the custom renderer treats whichever row is last as the
     * total.
     */
    private DefaultTableModel tableModel;
    /**
     * Set to true only inside the OK handlers of the retail and sale-item success dialogs, and
     * reset to false by the Odustani button; the Order path reports success through the callback
     * instead.
     */
    private boolean confirmed = false;

    // Trenutni račun
    private Order currentOrder;
    /**
     * For Order loads this is a copy of order.orders; for sale-item loads it is a copy of the
     * given list. KPD validation, the PPO table refresh and sending all read this list rather than
     * the Order itself.
     */
    private List<SaleItem> currentSaleItems;
    /**
     * Keeps the caller's list by reference, not a copy. loadFromSaleItems clears it, but
     * loadFromOrder does not; the send router still prefers the Order because its retail branch
     * requires currentOrder to be null.
     */
    private List<URetailItem> currentRetailItems;  // Za maloprodaju (preko Retail forme)

    // E-RAČUN API Provider
    private ERacunApiProvider apiProvider;

    // Spinner za datum dospijeća (dueDate)
    private JSpinner spinnerDueDate;

    // Spinner za datum isporuke (deliveryDate)
    private JSpinner spinnerDeliveryDate;
    /**
     * When selected, the send and export paths pass the delivery spinner's date to UBLXmlBuilder;
     * when cleared, they call resetCustomDeliveryDate so a date from an earlier call does not
     * carry over.
     */
    private JCheckBox chkEditDeliveryDate;

    // Callback listener za uspješno slanje
    private OnERacunSuccessCallback successCallback;

    // Polja za podatke primatelja (UI)
    private JTextField txtCustomerOib;
    /**
     * Filled with "HR" followed by the OIB whenever a customer is chosen, but the user may edit it
     * freely; the AMS check uses this value as the receiver VAT.
     */
    private JTextField txtCustomerVat;
    private JTextField txtCustomerName;
    private JTextField txtCustomerStreet;
    private JTextField txtCustomerCity;
    private JTextField txtCustomerPostalCode;
    /**
     * Every customer-selection path overwrites this with "HR", whatever country the stored
     * customer record might hold.
     */
    private JTextField txtCustomerCountry;

    // URL priloga
    private JTextField txtAttachmentUrl;
    /**
     * Shows the attachment state: grey prompt, green success, or red invalid URL, and the loaded
     * file name with its size in KB.
     */
    private JLabel lblAttachmentStatus;

    // Base64 prilog (ručno uploadan)
    private String attachmentBase64;
    /**
     * Set together with attachmentBase64 by the file button, and cleared when the URL field is
     * opened, so the file attachment and the URL attachment exclude each other.
     */
    private String attachmentFilename;
    /**
     * Derived from the file extension at load time; unknown extensions become
     * application/octet-stream.
     */
    private String attachmentMimeType;

    // Referentni brojevi
    private JTextField txtOrderReference;
    /**
     * Both reference fields are trimmed before use, and an empty result is sent as null rather
     * than as an empty string.
     */
    private JTextField txtDespatchReference;

    // Dropdown kupaca (testni kupci u TEST modu, F2 kupci u produkciji)
    private JComboBox<String> cmbTestCustomers;

    // Napomena računa (header level)
    private String generalNote;
    /**
     * Stays empty until setGeneralNote receives a non-blank note.
     */
    private JLabel lblGeneralNote;

    // PPO (Prijenos porezne obveze) checkbox
    private JCheckBox chkPPO;
    /**
     * Shown only while PPO is selected; refreshTableForPPO toggles its visibility each time the
     * checkbox changes.
     */
    private JLabel lblPpoNote;

    /**
     * Callback interface za prosljeđivanje ID-a e-računa i document ID-a
     */
    public interface OnERacunSuccessCallback {
        /**
         * Receives the platform's document ID and the stored e-invoice ID; the ID is 0 when the
         * response had no usable numeric ID.
         */
        void onSuccess(long eracunId, String documentId);
    }
    //endregion Fields

    //region Constructor
    /**
     * Konstruktor
     */
    public ERacunStavkeDialog(Window parent, OnERacunSuccessCallback callback) {
        // APPLICATION_MODAL makes setVisible(true) block the caller until this dialog is disposed,
        // so callers can read isConfirmed or getGeneralNote right after it returns.
        super(parent, "E-RAČUN - Pregled stavki", ModalityType.APPLICATION_MODAL);
        this.successCallback = callback;

        // Postavi fullscreen veličinu (90% ekrana)
        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Sizes the dialog to 90% of the screen in each direction, truncated to int; for example,
        // a 1920x1080 screen gives 1728x972.
        int width = (int) (screenSize.width * 0.9);
        int height = (int) (screenSize.height * 0.9);
        this.setSize(width, height);

        // Centering runs after setSize so that it uses the final 90% size rather than the default
        // zero size.
        this.setLocationRelativeTo(parent);
        this.setLayout(new BorderLayout(10, 10));


        // Inicijaliziraj API provider
        initializeApiProvider();

        // Log otvaranja E-RAČUN Stavke dialoga
        Log.logERacun(Log.ACTION.ERACUN_STAVKE_OPEN, "Otvoren E-RAČUN Stavke dialog");

        // ============================================================================
        // HEADER PANEL - Naslov
        // ============================================================================
        JPanel headerPanel = new JPanel();
        // Blue header strip with a fixed preferred height of 80 pixels; BorderLayout.NORTH uses
        // the preferred height and stretches the width.
        headerPanel.setBackground(new Color(52, 152, 219));
        headerPanel.setPreferredSize(new Dimension(900, 80));

        JLabel lblTitle = new JLabel("🧾 E-RAČUN 2.0 - Pregled stavki");
        lblTitle.setFont(new Font("Arial", Font.BOLD, 24));
        lblTitle.setForeground(Color.WHITE);
        headerPanel.add(lblTitle);

        // The header occupies NORTH, the table plus form occupies CENTER, and the action buttons
        // occupy SOUTH of the dialog's BorderLayout.
        this.add(headerPanel, BorderLayout.NORTH);

        // ============================================================================
        // CENTER PANEL - TABLICA STAVKI
        // ============================================================================
        JPanel tablePanel = new JPanel(new BorderLayout());
        // Ten-pixel empty border around the whole centre area, separating it from the header and
        // buttons.
        tablePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Tablica (NAZIV, KPD, KOLIČINA, CIJENA, POPUST, PDV, UKUPNO)
        String[] columnNames = {"Naziv", "KPD", "Količina", "Cijena", "Popust %", "PDV %", "Ukupno"};
        // Starts with zero rows. The load methods and refreshTableForPPO clear and refill it,
        // always appending a total row after real items.
        tableModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Every cell is non-editable, so the table only previews values; all edits happen
                // in the form fields below it.
                return false;  // Read-only (samo pregled)
            }
        };

        // The table reads straight from tableModel, so setRowCount and addRow calls repaint it
        // without any further wiring.
        tableStavke = new JTable(tableModel);
        tableStavke.setFont(new Font("Arial", Font.PLAIN, 14));
        tableStavke.setRowHeight(30);
        tableStavke.getTableHeader().setFont(new Font("Arial", Font.BOLD, 14));
        // Header colour matches the title strip; some look-and-feels may ignore header background
        // settings.
        tableStavke.getTableHeader().setBackground(new Color(52, 152, 219));
        tableStavke.getTableHeader().setForeground(Color.WHITE);

        // The scroll pane lets long item lists scroll inside the fixed-height wrapper instead of
        // pushing the form off screen.
        JScrollPane scrollPane = new JScrollPane(tableStavke);

        // Wrapper panel - zaustavlja rast scrollPane-a
        JPanel tableWrapper = new JPanel(new BorderLayout());
        // The fixed 800x180 preferred size, together with placing the wrapper in NORTH, keeps the
        // table at a constant height however many rows it holds.
        tableWrapper.setPreferredSize(new Dimension(800, 180));  // Fiksna širina i visina
        tableWrapper.setMinimumSize(new Dimension(400, 150));    // Minimalna veličina
        tableWrapper.add(scrollPane, BorderLayout.CENTER);

        // Dodaj wrapper u NORTH da ne širi layout
        tablePanel.add(tableWrapper, BorderLayout.NORTH);

        // PPO NAPOMENA - Dno tablice (ispod tablice, iznad bottomPanel)
        lblPpoNote = new JLabel("⚠️ PPO  - Cijene su prikazane u NETO iznosima (bez PDV-a). Prijenos porezne obveze čl. 75.");
        // Red bold warning text, placed directly under the table so it sits next to the net prices
        // it explains.
        lblPpoNote.setFont(new Font("Arial", Font.BOLD, 13));
        lblPpoNote.setForeground(new Color(192, 57, 43)); // Crvena
        lblPpoNote.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
        // Hidden until PPO is confirmed; refreshTableForPPO sets it visible exactly when the
        // checkbox is selected.
        lblPpoNote.setVisible(false); // Inicijalno skriveno
        // Placed in the wrapper's SOUTH so it stays inside the table's fixed 180-pixel block
        // instead of shifting the form below.
        tableWrapper.add(lblPpoNote, BorderLayout.SOUTH);

        // Panel za datum dospijeća i podatke primatelja (dolje)
        JPanel bottomPanel = new JPanel(new BorderLayout());

        // Info poruka - mala sivkasta
        JPanel infoPanel = new JPanel(new BorderLayout());
        // Vertical padding only, so the info line aligns flush left with the panels below it.
        infoPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));

        JLabel lblInfo = new JLabel("📋 Stavke će biti poslane na E-RAČUN platformu");
        lblInfo.setFont(new Font("Arial", Font.ITALIC, 12));
        lblInfo.setForeground(Color.GRAY);
        // The static info text sits left, and the general note label sits right in the same row.
        infoPanel.add(lblInfo, BorderLayout.WEST);

        // Napomena računa (vidljiva ako je postavljena)
        lblGeneralNote = new JLabel("");
        // Small italic blue text; stays invisible in practice because its text is empty until a
        // note is set.
        lblGeneralNote.setFont(new Font("Arial", Font.ITALIC, 11));
        lblGeneralNote.setForeground(new Color(52, 152, 219));
        infoPanel.add(lblGeneralNote, BorderLayout.EAST);

        // The info row goes in bottomPanel's NORTH; the combined date and customer panels take its
        // CENTER.
        bottomPanel.add(infoPanel, BorderLayout.NORTH);

        // Panel za datum dospijeća (lijevo-desno)
        JPanel dueDatePanel = new JPanel();
        // Y_AXIS BoxLayout stacks the due-date, delivery-date, attachment, reference and PPO rows
        // one under another in the order they are added.
        dueDatePanel.setLayout(new BoxLayout(dueDatePanel, BoxLayout.Y_AXIS));
        dueDatePanel.setBorder(BorderFactory.createTitledBorder("Rok plaćanja i prilog"));

        // Datum dospijeća - red
        JPanel dateRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));

        JLabel lblDueDate = new JLabel("📅 Rok plaćanja:");
        lblDueDate.setFont(new Font("Arial", Font.BOLD, 13));

        // Čitaj rok plaćanja iz global settings
        int rokPlacanjaDana = 7;  // default
        // Reads the payment term in days from global settings; any failure in the read keeps the
        // default of 7.
        try {
            Integer rokFromSettings = UgoConfig.readIntGlobal("general.eracun.rok_placanja");
            // Null and non-positive values are ignored, which keeps the computed due date strictly
            // in the future and so within the spinner's minimum.
            if (rokFromSettings != null && rokFromSettings > 0) {
                rokPlacanjaDana = rokFromSettings;
                System.out.println("E-RAČUNI - Rok plaćanja iz settings: " + rokPlacanjaDana + " dana");
            }
        } catch (Exception e) {
            // Any exception from the settings read lands here and leaves rokPlacanjaDana at 7.
            System.out.println("E-RAČUNI - Koristi default rok plaćanja: 7 dana");
        }

        // Postavi default datum dospijeća
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Calendar.add rolls across month and year ends, so a 7-day term added on the 28th of a
        // 30-day month lands on the 5th of the next month.
        cal.add(java.util.Calendar.DAY_OF_MONTH, rokPlacanjaDana);
        Date defaultDueDate = cal.getTime();

        // The minimum is the current instant, there is no maximum, and each step is one day. The
        // user cannot pick a due date earlier than the moment the dialog opened; izvoziXml reads
        // this value as the due date.
        SpinnerDateModel dateModel = new SpinnerDateModel(defaultDueDate, new Date(), null, java.util.Calendar.DAY_OF_MONTH);
        spinnerDueDate = new JSpinner(dateModel);
        // The editor shows and parses day.month.year, for example 05.03.2025-style text, using the
        // default locale.
        JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(spinnerDueDate, "dd.MM.yyyy");
        spinnerDueDate.setEditor(dateEditor);
        spinnerDueDate.setFont(new Font("Arial", Font.PLAIN, 14));
        spinnerDueDate.setPreferredSize(new Dimension(120, 30));

        // The hint echoes the actual term in use, whether it came from settings or from the
        // default of 7.
        JLabel lblDueDateInfo = new JLabel("(automatski " + rokPlacanjaDana + " dana od danas)");
        lblDueDateInfo.setFont(new Font("Arial", Font.ITALIC, 11));
        lblDueDateInfo.setForeground(Color.GRAY);

        dateRow.add(lblDueDate);
        dateRow.add(spinnerDueDate);
        dateRow.add(lblDueDateInfo);
        // Adds the first stacked row of the dates-and-attachment column.
        dueDatePanel.add(dateRow);

        // Datum isporuke - red
        JPanel deliveryDateRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));

        JLabel lblDeliveryDate = new JLabel("📦 Datum isporuke:");
        lblDeliveryDate.setFont(new Font("Arial", Font.BOLD, 13));

        // Default datum isporuke = današnji datum
        SpinnerDateModel deliveryDateModel = new SpinnerDateModel(new Date(), null, null, java.util.Calendar.DAY_OF_MONTH);
        // Starts at today with no minimum or maximum, so past delivery dates are allowed, unlike
        // the due date.
        spinnerDeliveryDate = new JSpinner(deliveryDateModel);
        JSpinner.DateEditor deliveryDateEditor = new JSpinner.DateEditor(spinnerDeliveryDate, "dd.MM.yyyy");
        spinnerDeliveryDate.setEditor(deliveryDateEditor);
        spinnerDeliveryDate.setFont(new Font("Arial", Font.PLAIN, 14));
        spinnerDeliveryDate.setPreferredSize(new Dimension(120, 30));
        // Disabled until "Uredi" is ticked; while disabled, the spinner value is ignored and the
        // builder's default delivery date applies.
        spinnerDeliveryDate.setEnabled(false); // Defaultno disabled

        // Checkbox koji enabluje/disabluje spinner
        chkEditDeliveryDate = new JCheckBox("Uredi");
        // The checkbox, not the spinner's enabled state, is what the send and export paths test
        // before using the custom delivery date.
        chkEditDeliveryDate.setFont(new Font("Arial", Font.PLAIN, 12));
        chkEditDeliveryDate.setSelected(false); // Defaultno nije selektirano
        // Mirrors the checkbox state onto the spinner on every toggle, so unticking greys the
        // spinner out again.
        chkEditDeliveryDate.addActionListener(e ->
                spinnerDeliveryDate.setEnabled(chkEditDeliveryDate.isSelected())
        );

        JLabel lblDeliveryDateInfo = new JLabel("(datum kada je roba/usluga isporučena)");
        lblDeliveryDateInfo.setFont(new Font("Arial", Font.ITALIC, 11));
        lblDeliveryDateInfo.setForeground(Color.GRAY);

        deliveryDateRow.add(lblDeliveryDate);
        deliveryDateRow.add(spinnerDeliveryDate);
        deliveryDateRow.add(chkEditDeliveryDate);
        deliveryDateRow.add(lblDeliveryDateInfo);
        // Adds the delivery-date row under the due-date row.
        dueDatePanel.add(deliveryDateRow);

        // Prilog - dva buttona: URL i ručno uploadanje + referentni brojevi + PPO
        JPanel attachmentRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));

        // Dugme za URL priloga
        JButton btnPrilogUrl = new JButton("🔗 URL");
        btnPrilogUrl.setFont(new Font("Arial", Font.BOLD, 11));
        // The URL and file buttons are styled differently so the user can tell the two mutually
        // exclusive attachment modes apart.
        btnPrilogUrl.setBackground(new Color(52, 152, 219));
        btnPrilogUrl.setForeground(Color.WHITE);
        btnPrilogUrl.setFocusPainted(false);
        // Tooltip only; the URL itself is typed into the hidden text field that this button
        // reveals.
        btnPrilogUrl.setToolTipText("Dodaj prilog putem URL-a (eksterni link)");

        // Dugme za upload datoteke
        JButton btnPrilogFile = new JButton("📁 Datoteka");
        btnPrilogFile.setFont(new Font("Arial", Font.BOLD, 11));
        // Purple styling distinguishes the file-upload mode from the blue URL mode.
        btnPrilogFile.setBackground(new Color(155, 89, 182));
        btnPrilogFile.setForeground(Color.WHITE);
        btnPrilogFile.setFocusPainted(false);
        btnPrilogFile.setToolTipText("Učitaj prilog s računala (PDF, slika...)");

        // TextField za URL direktno u red (inicijalno sakriveno)
        txtAttachmentUrl = new JTextField(20);
        // Twenty-column field that appears inline in the attachment row only after the URL button
        // is pressed.
        txtAttachmentUrl.setFont(new Font("Arial", Font.PLAIN, 11));
        // Pre-filled sample value; it matters only when the field is visible, because the send and
        // export paths ignore the URL while the field is hidden.
        txtAttachmentUrl.setText("https://www.w3.org/WAI/WCAG21/Techniques/pdf/img/table-word.jpg");
        txtAttachmentUrl.setToolTipText("URL priloga (npr. https://domena.hr/racun.pdf)");
        // Starts hidden, so by default no URL attachment is sent.
        txtAttachmentUrl.setVisible(false);

        // Label za status
        lblAttachmentStatus = new JLabel("");
        // Green by default; the listeners switch it to grey for prompts and red for an invalid
        // URL.
        lblAttachmentStatus.setFont(new Font("Arial", Font.ITALIC, 11));
        lblAttachmentStatus.setForeground(new Color(46, 204, 113));

        // Listener za URL dugme - prikaži textField, sakrij file status
        btnPrilogUrl.addActionListener(e -> {
            // Toggles the URL field. Opening it discards any loaded file so only one attachment
            // kind is active; closing it clears the status, which also turns off the URL
            // attachment because senders check visibility.
            if (!txtAttachmentUrl.isVisible()) {
                txtAttachmentUrl.setVisible(true);
                // Clearing all three file fields matters because the send paths pick the URL only
                // when attachmentBase64 is null or empty.
                attachmentBase64 = null; // Resetuj file
                attachmentFilename = null;
                attachmentMimeType = null;
                // Grey prompt text; the URL is checked only when Enter fires the field's action
                // listener.
                lblAttachmentStatus.setText("Unesi URL i pritisni Enter");
                lblAttachmentStatus.setForeground(Color.GRAY);
            } else {
                txtAttachmentUrl.setVisible(false);
                lblAttachmentStatus.setText("");
            }
            // Showing or hiding a component changes the FlowLayout row, so the panel must be
            // revalidated and repainted to reflow.
            dueDatePanel.revalidate();
            dueDatePanel.repaint();
        });

        // Listener kada korisnik pritisne Enter u URL polju
        txtAttachmentUrl.addActionListener(e -> {
            // Trims before checking, so leading spaces typed by the user do not make a valid URL
            // fail the prefix test.
            String url = txtAttachmentUrl.getText().trim();
            if (url.startsWith("http://") || url.startsWith("https://")) {
                lblAttachmentStatus.setText("✅ URL prilog");
                lblAttachmentStatus.setForeground(new Color(46, 204, 113));
                // Dropping the Base64 data makes the URL the active attachment in the send paths,
                // which test attachmentBase64 first.
                attachmentBase64 = null; // Resetuj file (ako je bio učitan)
            } else {
                // An invalid URL only changes the status label; the send paths repeat the prefix
                // check and pass null for such a URL.
                lblAttachmentStatus.setText("❌ Neispravan URL");
                lblAttachmentStatus.setForeground(Color.RED);
            }
        });

        // Listener za upload dugme
        btnPrilogFile.addActionListener(e -> {
            // A new chooser is created on each click, so it opens at the default directory rather
            // than at the last folder used.
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Odaberi prilog");
            // The filter only narrows what the chooser lists; the user can still switch to all
            // files, and those get the octet-stream type below.
            fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                    "Dokumenti (PDF, slike)", "pdf", "jpg", "jpeg", "png", "gif"));

            // Blocks until the user picks a file or cancels; cancelling skips straight to the
            // revalidate at the end.
            int result = fileChooser.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                // The limit is 2097152 bytes, which is 2 x 1024 x 1024, checked before reading. A
                // file of exactly that size is accepted, and one byte more is rejected.
                try {
                    // Provjeri veličinu datoteke (max 2 MB)
                    if (file.length() > 2097152L) {
                        JOptionPane.showMessageDialog(this,
                                "Datoteka je prevelika! Maksimalna veličina je 2 MB.\n" +
                                        "Za veće datoteke koristite URL opciju.",
                                "E-RAČUNI - Upozorenje",
                                JOptionPane.WARNING_MESSAGE);
                        // Returning here keeps any previously loaded attachment untouched, so an
                        // oversized pick does not clear a valid earlier file.
                        return;
                    }

                    // Čitaj datoteku i enkodiraj u Base64
                    byte[] fileBytes = Files.readAllBytes(file.toPath());
                    // Base64 grows the data by about a third; a 2 MB file becomes roughly 2.8
                    // million characters held in memory as a String.
                    attachmentBase64 = java.util.Base64.getEncoder().encodeToString(fileBytes);
                    // The bare file name without its path is what later goes into the attachment
                    // element.
                    attachmentFilename = file.getName();

                    // Detektiraj MIME type
                    String ext = attachmentFilename.substring(attachmentFilename.lastIndexOf('.') + 1).toLowerCase();
                    // The extension is everything after the last dot, lowercased, so "Racun.PDF"
                    // maps to "pdf". A name with no dot gives index -1 + 1 = 0, which is the whole
                    // name, and falls to the default type.
                    switch (ext) {
                        case "pdf":
                            attachmentMimeType = "application/pdf";
                            break;
                        case "jpg":
                        case "jpeg":
                            attachmentMimeType = "image/jpeg";
                            break;
                        case "png":
                            attachmentMimeType = "image/png";
                            break;
                        case "gif":
                            attachmentMimeType = "image/gif";
                            break;
                        default:
                            // Any other extension, including a whole dotless name, is labelled as
                            // generic binary data.
                            attachmentMimeType = "application/octet-stream";
                    }

                    // Sakrij URL textfield (koristi se file)
                    txtAttachmentUrl.setVisible(false);
                    // Clearing the text as well as hiding the field keeps a stale URL from
                    // reappearing if the URL button is pressed later.
                    txtAttachmentUrl.setText("");

                    // Size in whole KB by integer division; for example, 1536 bytes shows as 1 KB
                    // and a 900-byte file shows as 0 KB.
                    lblAttachmentStatus.setText("✅ " + attachmentFilename + " (" + (file.length() / 1024) + " KB)");
                    lblAttachmentStatus.setForeground(new Color(46, 204, 113));

                    System.out.println("E-RAČUNI - Učitana datoteka: " + attachmentFilename +
                            ", MIME: " + attachmentMimeType +
                            ", Size: " + fileBytes.length);

                } catch (Exception ex) {
                    // Read failures such as permission errors or a file deleted after selection
                    // end here and leave the previous attachment fields as they were.
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(this,
                            "Greška kod učitavanja datoteke: " + ex.getMessage(),
                            "E-RAČUNI - Greška",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
            // Runs after every chooser outcome because the URL field may have been hidden and the
            // status text changed.
            dueDatePanel.revalidate();
            dueDatePanel.repaint();
        });

        attachmentRow.add(new JLabel("Prilog:"));
        attachmentRow.add(btnPrilogUrl);
        attachmentRow.add(btnPrilogFile);
        attachmentRow.add(txtAttachmentUrl);
        attachmentRow.add(lblAttachmentStatus);
        // The attachment row is the third row of the stacked column.
        dueDatePanel.add(attachmentRow);

        // Referentni brojevi (BT-13, BT-16)
        JPanel referenceRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));

        // Labels carry the UBL business-term numbers that these two reference fields fill.
        JLabel lblOrderRef = new JLabel("BT-13 Narudžba broj:");
        lblOrderRef.setFont(new Font("Arial", Font.PLAIN, 12));
        // Ten columns is only the display width; the field accepts any length of text.
        txtOrderReference = new JTextField(10);
        txtOrderReference.setFont(new Font("Arial", Font.PLAIN, 12));
        txtOrderReference.setToolTipText("Broj narudžbe kupca (opciono, max 100 znakova)");

        JLabel lblDespatchRef = new JLabel("BT-16 Otpremnica broj:");
        lblDespatchRef.setFont(new Font("Arial", Font.PLAIN, 12));
        txtDespatchReference = new JTextField(10);
        txtDespatchReference.setFont(new Font("Arial", Font.PLAIN, 12));
        txtDespatchReference.setToolTipText("Broj otpremnice (opciono, max 100 znakova)");

        referenceRow.add(lblOrderRef);
        referenceRow.add(txtOrderReference);
        // Strut spacing separates the two label-field pairs within the same FlowLayout row.
        referenceRow.add(javax.swing.Box.createHorizontalStrut(10));
        referenceRow.add(lblDespatchRef);
        referenceRow.add(txtDespatchReference);
        // Adds the references row under the attachment row.
        dueDatePanel.add(referenceRow);


        // PPO (Prijenos porezne obveze) checkbox - bold button
        JPanel ppoRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        // Starts unticked, so each dialog opens in normal VAT mode regardless of the previous
        // invoice.
        chkPPO = new JCheckBox("PPO (Prijenos porezne obveze)");
        chkPPO.setFont(new Font("Arial", Font.BOLD, 12));
        chkPPO.setSelected(false);
        chkPPO.setToolTipText("Označite za račun s prijenosom porezne obveze (Reverse charge) - PDV kategorija AE, 0% PDV");
        // Runs after Swing has already toggled the checkbox. Ticking asks for confirmation and may
        // untick it again; both outcomes end in a table refresh.
        chkPPO.addActionListener(e -> {
            // Pri uključivanju PPO traži potvrdu
            if (chkPPO.isSelected()) {
                // Modal child dialog, so setVisible below blocks this listener until DA, NE or the
                // window close button ends it.
                JDialog ppoConfirmDialog = new JDialog(this, "E-RAČUNI - PPO Potvrda", true);
                ppoConfirmDialog.setLayout(new BorderLayout(10, 10));
                ppoConfirmDialog.setSize(480, 280);
                ppoConfirmDialog.setLocationRelativeTo(this);

                // HTML in a JLabel renders the styled multi-line warning; Swing's HTML support
                // covers only basic CSS, so some styles may be ignored.
                String htmlMsg = "<html><div style='text-align: center; padding: 20px;'>" +
                        "<p style='font-size: 30px; margin: 0;'>⚠️</p>" +
                        "<p style='font-size: 18px; font-weight: bold; color: #e67e22; margin: 10px 0;'>PRIJENOS POREZNE OBVEZE (PPO)</p>" +
                        "<p style='font-size: 15px; color: #2c3e50; margin: 10px 20px;'>" +
                        "Račun će biti generiran <b>BEZ PDV-a</b><br>" +
                        "s kategorijom <b>AE (Reverse charge)</b>." +
                        "</p>" +
                        "<p style='font-size: 16px; font-weight: bold; color: #c0392b; margin: 15px 0;'>Jeste li sigurni?</p>" +
                        "</div></html>";
                JLabel msgLabel = new JLabel(htmlMsg);
                msgLabel.setHorizontalAlignment(SwingConstants.CENTER);
                ppoConfirmDialog.add(msgLabel, BorderLayout.CENTER);

                // A one-element array lets the button lambdas write the result, since captured
                // locals must be effectively final.
                final boolean[] ppoConfirmed = {false};
                JPanel btnPanel = new JPanel(new GridLayout(1, 2, 10, 0));
                btnPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));

                // DA records acceptance and closes the confirmation, leaving the checkbox ticked.
                JButton daBtn = new JButton("DA");
                daBtn.setFont(new Font("Arial", Font.BOLD, 22));
                daBtn.setPreferredSize(new Dimension(180, 55));
                daBtn.setBackground(new Color(46, 204, 113));
                daBtn.setForeground(Color.WHITE);
                daBtn.setFocusPainted(false);
                daBtn.setBorderPainted(false);
                daBtn.setOpaque(true);
                daBtn.addActionListener(ev -> {
                    ppoConfirmed[0] = true;
                    ppoConfirmDialog.dispose();
                });

                // NE records refusal; the check after setVisible then unticks the checkbox.
                JButton neBtn = new JButton("NE");
                neBtn.setFont(new Font("Arial", Font.BOLD, 22));
                neBtn.setPreferredSize(new Dimension(180, 55));
                neBtn.setBackground(new Color(231, 76, 60));
                neBtn.setForeground(Color.WHITE);
                neBtn.setFocusPainted(false);
                neBtn.setBorderPainted(false);
                neBtn.setOpaque(true);
                neBtn.addActionListener(ev -> {
                    ppoConfirmed[0] = false;
                    ppoConfirmDialog.dispose();
                });

                btnPanel.add(daBtn);
                btnPanel.add(neBtn);
                ppoConfirmDialog.add(btnPanel, BorderLayout.SOUTH);

                // Blocks here until the confirmation dialog is disposed.
                ppoConfirmDialog.setVisible(true);

                // Unconfirmed covers both NE and closing the window, since the flag starts false;
                // only DA keeps PPO on.
                if (!ppoConfirmed[0]) {
                    chkPPO.setSelected(false);
                }
            }
            // Runs on tick, on untick and after a refused tick, so the table always matches the
            // checkbox's final state: net prices when on, the original gross prices when off.
            refreshTableForPPO();
        });
        ppoRow.add(chkPPO);
        // Static legal-reference hint shown next to the checkbox.
        JLabel lblPpoInfo = new JLabel("(čl. 75, st.3, t.b Zakona o PDV-u)");
        lblPpoInfo.setFont(new Font("Arial", Font.ITALIC, 11));
        lblPpoInfo.setForeground(Color.GRAY);
        ppoRow.add(lblPpoInfo);
        // Adds the PPO row as the last row of the stacked column.
        dueDatePanel.add(ppoRow);

        // Panel za podatke primatelja
        JPanel customerPanel = new JPanel(new BorderLayout(10, 5));
        // Titled border groups the dropdown and the seven recipient fields.
        customerPanel.setBorder(BorderFactory.createTitledBorder("Podaci o primatelju"));

        // Dropdown za odabir kupca: TEST mod = testni kupci, PROD mod = F2 kupci
        JPanel testCustomerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));

        // The mode is read once at construction; the dropdown's content and colours stay fixed for
        // the dialog's lifetime even if the setting changes.
        boolean isTestMode = UgoConfig.isERacunTestMode();
        if (isTestMode) {
            // TEST MOD - Prikaži testne kupce
            JLabel lblTestCustomer = new JLabel("🧪 Testni kupac:");
            lblTestCustomer.setFont(new Font("Arial", Font.BOLD, 13));
            lblTestCustomer.setForeground(new Color(155, 89, 182));

            // One extra slot holds the placeholder at index 0, so dropdown index i maps to test
            // customer i - 1.
            String[] customerOptions = new String[UgoConfig.ERACUN_TEST_CUSTOMERS.length + 1];
            customerOptions[0] = "-- Odaberi testnog kupca --";
            for (int i = 0; i < UgoConfig.ERACUN_TEST_CUSTOMERS.length; i++) {
                // Each entry has the form "name (OIB: number)"; setSelectedCustomer later finds
                // entries by searching for the OIB inside this text.
                customerOptions[i + 1] = UgoConfig.ERACUN_TEST_CUSTOMERS[i][0] + " (OIB: " + UgoConfig.ERACUN_TEST_CUSTOMERS[i][1] + ")";
            }

            cmbTestCustomers = new JComboBox<>(customerOptions);
            cmbTestCustomers.setFont(new Font("Arial", Font.PLAIN, 13));
            cmbTestCustomers.setPreferredSize(new Dimension(350, 28));
            cmbTestCustomers.setBackground(new Color(245, 238, 248));
            // Index 0 is the placeholder and is ignored. The text-field null check guards events
            // fired before the fields are created further down the constructor.
            cmbTestCustomers.addActionListener(e -> {
                int selectedIndex = cmbTestCustomers.getSelectedIndex();
                if (selectedIndex > 0 && txtCustomerOib != null) {
                    // Test customer rows are read as 0 name, 1 OIB, 2 street, 3 postal code, 4
                    // city; the VAT number is built from the OIB rather than stored.
                    String[] customer = UgoConfig.ERACUN_TEST_CUSTOMERS[selectedIndex - 1];
                    txtCustomerOib.setText(customer[1]);
                    // The VAT number is always derived as "HR" plus the OIB, for example OIB
                    // 12345678901 gives HR12345678901.
                    txtCustomerVat.setText("HR" + customer[1]);
                    txtCustomerName.setText(customer[0]);
                    txtCustomerStreet.setText(customer[2]);
                    txtCustomerPostalCode.setText(customer[3]);
                    txtCustomerCity.setText(customer[4]);
                    txtCustomerCountry.setText("HR"); // Osiguraj da je HR
                    // Console trace of the chosen test customer, for checking which recipient a
                    // test send used.
                    System.out.println("E-RAČUNI - Odabran testni kupac: " + customer[0] + " (OIB: " + customer[1] + ")");
                }
            });

            testCustomerPanel.add(lblTestCustomer);
            testCustomerPanel.add(cmbTestCustomers);

            JLabel lblTestInfo = new JLabel("⚠️ TEST MODE - Koriste se generirani OIB-ovi");
            lblTestInfo.setFont(new Font("Arial", Font.ITALIC, 11));
            lblTestInfo.setForeground(new Color(231, 76, 60));
            testCustomerPanel.add(lblTestInfo);

        } else {
            // PROD MOD - Prikaži F2 kupce iz baze
            JLabel lblProdCustomer = new JLabel("🏢 F2 Kupac:");
            lblProdCustomer.setFont(new Font("Arial", Font.BOLD, 13));
            lblProdCustomer.setForeground(new Color(39, 174, 96)); // Zelena

            // Dohvati F2 kupce iz baze
            List<Customer> f2Customers = Customer.find("f2 = 1 OR tip_kupca = 'F2 Kupac' ORDER BY name");

            // Same placeholder-at-index-0 scheme as the test list, so dropdown index i maps to
            // f2Customers entry i - 1.
            String[] customerOptions = new String[f2Customers.size() + 1];
            customerOptions[0] = "-- Odaberi F2 kupca --";
            for (int i = 0; i < f2Customers.size(); i++) {
                Customer c = f2Customers.get(i);
                // A null OIB shows as an empty value in the entry text instead of the word "null".
                String oib = c.getString("oib") != null ? c.getString("oib") : "";
                customerOptions[i + 1] = c.getString("name") + " (OIB: " + oib + ")";
            }

            // The same field holds either the test or the F2 dropdown; setSelectedCustomer and the
            // default selection work with either.
            cmbTestCustomers = new JComboBox<>(customerOptions); // Koristimo isto polje za F2
            cmbTestCustomers.setFont(new Font("Arial", Font.PLAIN, 13));
            cmbTestCustomers.setPreferredSize(new Dimension(400, 28));
            cmbTestCustomers.setBackground(new Color(232, 245, 233)); // Svijetlo zelena

            // Sačuvaj listu F2 kupaca za lookup
            List<Customer> finalF2Customers = f2Customers;
            // Like the test listener, but reads the database record; null columns become empty
            // strings, except the postal code, which defaults to 10000.
            cmbTestCustomers.addActionListener(e -> {
                int selectedIndex = cmbTestCustomers.getSelectedIndex();
                if (selectedIndex > 0 && txtCustomerOib != null) {
                    // The list and the dropdown share the same order because the options were
                    // built by iterating the list, so index - 1 picks the matching record.
                    Customer c = finalF2Customers.get(selectedIndex - 1);
                    String oib = c.getString("oib") != null ? c.getString("oib") : "";
                    txtCustomerOib.setText(oib);
                    txtCustomerVat.setText("HR" + oib);
                    txtCustomerName.setText(c.getString("name") != null ? c.getString("name") : "");
                    txtCustomerStreet.setText(c.getString("address") != null ? c.getString("address") : "");
                    // A missing zip falls back to "10000" so the postal-code field is never empty
                    // for a chosen F2 customer.
                    txtCustomerPostalCode.setText(c.getString("zip") != null ? c.getString("zip") : "10000");
                    txtCustomerCity.setText(c.getString("city") != null ? c.getString("city") : "");
                    txtCustomerCountry.setText("HR");
                    System.out.println("E-RAČUNI - Odabran F2 kupac: " + c.getString("name") + " (OIB: " + oib + ")");

                    // Validacija obveznih podataka za e-račun
                    try {
                        // Checks the sender-side data the builder needs. A failure only shows its
                        // message as a warning; the customer selection still stands.
                        rs.nom.dev.ugo.eracun.UBLXmlBuilder.validateRequiredData();
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(this,
                                ex.getMessage(),
                                "E-RAČUNI - Nedostaju podaci",
                                JOptionPane.WARNING_MESSAGE);
                    }
                }
            });

            testCustomerPanel.add(lblProdCustomer);
            testCustomerPanel.add(cmbTestCustomers);

            JLabel lblProdInfo = new JLabel("✅ PRODUKCIJA - F2 kupci iz baze");
            lblProdInfo.setFont(new Font("Arial", Font.ITALIC, 11));
            lblProdInfo.setForeground(new Color(39, 174, 96));
            testCustomerPanel.add(lblProdInfo);
        }

        // Polja u dva reda - lijevo i desno
        JPanel fieldsPanel = new JPanel(new GridLayout(1, 2, 15, 5));

        // Lijevi stupac
        JPanel leftCol = new JPanel();
        leftCol.setLayout(new BoxLayout(leftCol, BoxLayout.Y_AXIS));

        // OIB
        JPanel rowOib = new JPanel(new BorderLayout(5, 0));
        JLabel lblOib = new JLabel("OIB: ");
        lblOib.setPreferredSize(new Dimension(50, 25));
        // Initial placeholder values are overwritten below whenever the dropdown has at least one
        // real customer.
        txtCustomerOib = new JTextField("32532532511");
        txtCustomerOib.setFont(new Font("Arial", Font.PLAIN, 13));
        rowOib.add(lblOib, BorderLayout.WEST);
        rowOib.add(txtCustomerOib, BorderLayout.CENTER);
        leftCol.add(rowOib);

        // VAT
        JPanel rowVat = new JPanel(new BorderLayout(5, 0));
        JLabel lblVat = new JLabel("VAT: ");
        lblVat.setPreferredSize(new Dimension(50, 25));
        // The VAT field starts consistent with the OIB field, as "HR" plus the same number.
        txtCustomerVat = new JTextField("HR32532532511");
        txtCustomerVat.setFont(new Font("Arial", Font.PLAIN, 13));
        rowVat.add(lblVat, BorderLayout.WEST);
        rowVat.add(txtCustomerVat, BorderLayout.CENTER);
        leftCol.add(rowVat);

        // Naziv
        JPanel rowName = new JPanel(new BorderLayout(5, 0));
        JLabel lblName = new JLabel("Naziv: ");
        lblName.setPreferredSize(new Dimension(50, 25));
        // Both columns use BorderLayout rows so each text field stretches to the column width
        // beside a fixed-width label.
        txtCustomerName = new JTextField("API Primatelj d.o.o.");
        txtCustomerName.setFont(new Font("Arial", Font.PLAIN, 13));
        rowName.add(lblName, BorderLayout.WEST);
        rowName.add(txtCustomerName, BorderLayout.CENTER);
        leftCol.add(rowName);

        // Desni stupac
        JPanel rightCol = new JPanel();
        rightCol.setLayout(new BoxLayout(rightCol, BoxLayout.Y_AXIS));

        // Ulica
        JPanel rowStreet = new JPanel(new BorderLayout(5, 0));
        JLabel lblStreet = new JLabel("Ulica: ");
        lblStreet.setPreferredSize(new Dimension(70, 25));
        // The right column's labels are 70 pixels wide, against 50 on the left, to fit "Pošt.
        // br:".
        txtCustomerStreet = new JTextField("Ulica 1");
        txtCustomerStreet.setFont(new Font("Arial", Font.PLAIN, 13));
        rowStreet.add(lblStreet, BorderLayout.WEST);
        rowStreet.add(txtCustomerStreet, BorderLayout.CENTER);
        rightCol.add(rowStreet);

        // Grad
        JPanel rowCity = new JPanel(new BorderLayout(5, 0));
        JLabel lblCity = new JLabel("Grad: ");
        lblCity.setPreferredSize(new Dimension(70, 25));
        txtCustomerCity = new JTextField("Zagreb");
        txtCustomerCity.setFont(new Font("Arial", Font.PLAIN, 13));
        rowCity.add(lblCity, BorderLayout.WEST);
        rowCity.add(txtCustomerCity, BorderLayout.CENTER);
        rightCol.add(rowCity);

        // Poštanski broj
        JPanel rowPostal = new JPanel(new BorderLayout(5, 0));
        JLabel lblPostalCode = new JLabel("Pošt. br: ");
        lblPostalCode.setPreferredSize(new Dimension(70, 25));
        // Default postal code, matching the fallback used when an F2 customer has no zip.
        txtCustomerPostalCode = new JTextField("10000");
        txtCustomerPostalCode.setFont(new Font("Arial", Font.PLAIN, 13));
        rowPostal.add(lblPostalCode, BorderLayout.WEST);
        rowPostal.add(txtCustomerPostalCode, BorderLayout.CENTER);
        rightCol.add(rowPostal);

        // Država
        JPanel rowCountry = new JPanel(new BorderLayout(5, 0));
        JLabel lblCountry = new JLabel("Država: ");
        lblCountry.setPreferredSize(new Dimension(70, 25));
        // Country defaults to HR, and every selection path forces it back to HR.
        txtCustomerCountry = new JTextField("HR");
        txtCustomerCountry.setFont(new Font("Arial", Font.PLAIN, 13));
        rowCountry.add(lblCountry, BorderLayout.WEST);
        rowCountry.add(txtCustomerCountry, BorderLayout.CENTER);
        rightCol.add(rowCountry);

        fieldsPanel.add(leftCol);
        fieldsPanel.add(rightCol);

        // The dropdown row sits above the two field columns.
        customerPanel.add(testCustomerPanel, BorderLayout.NORTH);

        // Inicijaliziraj s default testnim kupcem ili prvim F2 kupcem
        if (cmbTestCustomers.getItemCount() > 1) {
            // Selecting index 1 fires the dropdown's listener, which already fills the fields. In
            // production mode this also runs validateRequiredData, which may show its warning
            // before this dialog becomes visible.
            cmbTestCustomers.setSelectedIndex(1); // Odaberi prvog kupca

            // Fills the fields again directly from the same first customer; in test mode index 1
            // maps to ERACUN_TEST_CUSTOMERS[0], so the result equals what the listener wrote.
            if (isTestMode) {
                // Test mode - koristi testne kupce
                String[] defaultCustomer = UgoConfig.ERACUN_TEST_CUSTOMERS[0];
                txtCustomerOib.setText(defaultCustomer[1]);
                txtCustomerVat.setText("HR" + defaultCustomer[1]);
                txtCustomerName.setText(defaultCustomer[0]);
                txtCustomerStreet.setText(defaultCustomer[2]);
                txtCustomerPostalCode.setText(defaultCustomer[3]);
                txtCustomerCity.setText(defaultCustomer[4]);
                txtCustomerCountry.setText("HR");
            } else {
                // Prod mode - uzmi prvog F2 kupca iz baze
                List<Customer> f2Customers = Customer.find("f2 = 1 OR tip_kupca = 'F2 Kupac' ORDER BY name");
                // The query is repeated here instead of reusing the dropdown's list; the order of
                // both lists comes from the same ORDER BY name.
                if (!f2Customers.isEmpty()) {
                    Customer c = f2Customers.get(0);
                    String oib = c.getString("oib") != null ? c.getString("oib") : "";
                    txtCustomerOib.setText(oib);
                    txtCustomerVat.setText("HR" + oib);
                    txtCustomerName.setText(c.getString("name") != null ? c.getString("name") : "");
                    txtCustomerStreet.setText(c.getString("address") != null ? c.getString("address") : "");
                    txtCustomerPostalCode.setText(c.getString("zip") != null ? c.getString("zip") : "10000");
                    txtCustomerCity.setText(c.getString("city") != null ? c.getString("city") : "");
                    txtCustomerCountry.setText("HR");
                }
            }
        }

        // The fields go in CENTER so they take the space left under the dropdown row.
        customerPanel.add(fieldsPanel, BorderLayout.CENTER);

        // Kombiniraj datePanel i customerPanel u jednoj horizontalnoj liniji
        JPanel combinedPanel = new JPanel(new GridLayout(1, 2, 10, 10));
        // The two halves get equal width: dates and attachment on the left, recipient on the
        // right.
        combinedPanel.add(dueDatePanel);
        combinedPanel.add(customerPanel);
        bottomPanel.add(combinedPanel, BorderLayout.CENTER);

        // The form sits in tablePanel's CENTER, below the fixed-height table in NORTH.
        tablePanel.add(bottomPanel, BorderLayout.CENTER);
        this.add(tablePanel, BorderLayout.CENTER);

        // ============================================================================
        // BOTTOM PANEL - GUMBI (centrirani)
        // ============================================================================
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 15));
        // The buttons are centred with 15-pixel gaps in a single row along the dialog's bottom
        // edge.
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Gumb: Kreiraj E-RAČUN (kreira račun i šalje)
        JButton btnKreirajERacun = new JButton("📤 Kreiraj E-RAČUN");
        btnKreirajERacun.setFont(new Font("Arial", Font.BOLD, 16));
        btnKreirajERacun.setBackground(new Color(39, 174, 96));
        btnKreirajERacun.setForeground(Color.WHITE);
        btnKreirajERacun.setPreferredSize(new Dimension(200, 50));
        // Always enabled; missing data is reported when the button is pressed, by kreirajERacun's
        // checks.
        btnKreirajERacun.setEnabled(true); // Omogućen uvijek jer kreira račun
        btnKreirajERacun.setToolTipText("Kreiraj i pošalji E-RAČUN");

        // Gumb: Izvezi XML
        JButton btnIzvoz = new JButton("💾 Izvezi XML");
        btnIzvoz.setFont(new Font("Arial", Font.BOLD, 16));
        btnIzvoz.setBackground(new Color(52, 152, 219));
        btnIzvoz.setForeground(Color.WHITE);
        btnIzvoz.setPreferredSize(new Dimension(180, 50));
        // Always enabled; izvoziXml reports a missing invoice or incomplete recipient itself.
        btnIzvoz.setEnabled(true); // Omogućen uvijek
        btnIzvoz.setToolTipText("Izvezi UBL XML dokument");

        // Gumb: Odustani
        JButton btnOdustani = new JButton("❌ Odustani");
        btnOdustani.setFont(new Font("Arial", Font.PLAIN, 16));
        btnOdustani.setBackground(new Color(231, 76, 60));
        btnOdustani.setForeground(Color.WHITE);
        btnOdustani.setPreferredSize(new Dimension(150, 50));

        // Event listeners
        btnKreirajERacun.addActionListener(e -> kreirajERacun());
        // Export runs entirely on the event thread, including PDF generation, so the dialog does
        // not respond until it finishes.
        btnIzvoz.addActionListener(e -> izvoziXml());
        // Cancelling only clears the flag and closes; no UBLXmlBuilder state is touched, because
        // nothing was set yet.
        btnOdustani.addActionListener(e -> {
            confirmed = false;
            this.dispose();
        });

        buttonPanel.add(btnKreirajERacun);
        buttonPanel.add(btnIzvoz);
        buttonPanel.add(btnOdustani);

        // Adds the button row to the dialog's SOUTH.
        this.add(buttonPanel, BorderLayout.SOUTH);

        // ============================================================================
        // CUSTOM RENDERER - Boldiranje zadnje linije (UKUPNO)
        // ============================================================================
        tableStavke.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            // Installed for Object.class, which covers every column because the default table
            // model reports Object as each column's class.
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                // The default renderer reuses one label for all cells, so the font and background
                // must be set on every call or the last row's styling would spread to other rows.
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                // Boldiraj zadnju liniju (UKUPNO)
                if (row == table.getRowCount() - 1) {
                    // The last row is treated as the total. After an empty load the "Nema stavki"
                    // row is the only row, so it is styled the same way.
                    setFont(new Font("Arial", Font.BOLD, 14));
                    setBackground(new Color(240, 240, 240));
                } else {
                    setFont(new Font("Arial", Font.PLAIN, 14));
                    // Explicitly white, which also overrides the selection highlight colour set by
                    // the superclass for selected rows.
                    setBackground(Color.WHITE);
                }

                // c is this renderer itself, so the setFont and setBackground calls above apply to
                // the returned component.
                return c;
            }
        });
    }
    //endregion Constructor

    //region Data Loading Methods
    /**
     * Učitava stavke iz Order-a (za servisnu konfiguraciju)
     */
    public void loadFromOrder(Order order) {
        // Makes the Order the active source; kreirajERacun and refreshTableForPPO both test
        // currentOrder first.
        this.currentOrder = order;
        // A fresh copy, so later changes to order.orders do not affect what is validated and sent
        // from this dialog.
        this.currentSaleItems = new ArrayList<>();
        // Kopiraj Order-ove stavke
        if (order != null && order.orders != null) {
            currentSaleItems.addAll(order.orders);
        }
        // Clears all previous rows, including an earlier total row, before refilling.
        tableModel.setRowCount(0);

        // For a null Order, null items or no items, shows only the placeholder row and no total
        // row; currentOrder still becomes the given order, which may be null.
        if (order == null || order.orders == null || order.orders.isEmpty()) {
            tableModel.addRow(new Object[]{"Nema stavki", "", "", "", "", "", ""});
            return;
        }

        BigDecimal ukupno = BigDecimal.ZERO;

        // Each line triggers a Product lookup and, when needed, a TaxGroup lookup, so loading
        // costs one or two database queries per item.
        for (SaleItem item : order.orders) {
            // Učitaj proizvod iz baze
            Product p = Product.findById(item.getInteger("product_id"));

            // Assumes every product_id still resolves to a Product; a deleted product would leave
            // p null here.
            String naziv = p.getString("name");
            // Odaberi KPD ovisno o postavci za dostavu
            boolean useKpdDostava = "yes".equalsIgnoreCase(UgoConfig.readGlobal("eracun.kpd.dostava"));
            // The setting is re-read for every item; "yes" in any letter case switches to the
            // delivery KPD column, and anything else, including a missing setting, uses the plain
            // kpd column.
            String kpd = useKpdDostava ? p.getString("kpdDostava") : p.getString("kpd");
            // A null or blank code shows as "-" in the table; the send paths reject such items
            // separately.
            if (kpd == null || kpd.trim().isEmpty()) {
                kpd = "-";  // Prazno za račune bez KPD
            }
            // The amount is shown with its stored scale, so 2 stored as 2.000 shows as "2.000".
            String kolicina = item.getBigDecimal("amount").toString();
            // %.2f on a BigDecimal rounds half-up, so a base price of 12.345 displays as "12.35
            // EUR".
            String cijena = String.format("%.2f EUR", item.getBigDecimal("base_price"));

            // Popust
            BigDecimal discountPercent = item.getBigDecimal("discount_percent");
            // The discount percent is shown with its stored scale, and a null value shows as "0%".
            String popust = discountPercent != null ? discountPercent + "%" : "0%";

            // PDV - uzmi iz TaxGroup asociranog s proizvodom
            Integer taxGroupId = p.getInteger("tax_group_id");
            // Ids that are null, zero or negative skip the lookup, giving a shown rate of "0%".
            TaxGroup taxGroup = (taxGroupId != null && taxGroupId > 0) ? TaxGroup.findById(taxGroupId) : null;
            // The rate comes from the product's current tax group, not from the sale item, so it
            // reflects the product as it is now.
            String pdv = taxGroup != null ? taxGroup.getBigDecimal("tax_1") + "%" : "0%";

            // The price column is the stored line total, shown rounded to two decimals.
            String ukupnoCijena = String.format("%.2f EUR", item.getBigDecimal("price"));

            tableModel.addRow(new Object[]{naziv, kpd, kolicina, cijena, popust, pdv, ukupnoCijena});

            // Totals the unrounded line prices and rounds only once for display; for example,
            // 10.005 + 10.005 = 20.010 shows as 20.01 EUR.
            ukupno = ukupno.add(item.getBigDecimal("price"));
        }

        // Dodaj total liniju
        tableModel.addRow(new Object[]{"", "", "", "", "", "UKUPNO:", String.format("%.2f EUR", ukupno)});

        // Logs the number of copied items; it equals the number of table rows minus the total row.
        System.out.println("E-RAČUNI - Učitano " + currentSaleItems.size() + " stavki iz Order-a");
    }

    /**
     * Učitava stavke iz maloprodaje (Retail)
     */
    public void loadFromRetailItems(List<URetailItem> retailItems) {
        // Stores the caller's list itself, so items the caller adds or removes later show up in
        // refreshTableForPPO and in sending.
        this.currentRetailItems = retailItems;
        // Clearing the Order lets kreirajERacun route to the retail path, which requires
        // currentOrder to be null.
        this.currentOrder = null;  // Nema Order-a za maloprodaju

        tableModel.setRowCount(0);

        if (retailItems == null || retailItems.isEmpty()) {
            tableModel.addRow(new Object[]{"Nema stavki", "", "", "", "", "", ""});
            return;
        }

        BigDecimal ukupno = BigDecimal.ZERO;

        for (URetailItem item : retailItems) {
            // Each article is refreshed from the database before it is read, so name, KPD and tax
            // group reflect the current stored values rather than the cached object.
            Article article = item.getArticle();
            // Refresh da su svi podaci svježi iz baze
            article.refresh();
            String naziv = article.getString("name");
            // Odaberi KPD ovisno o postavci za dostavu
            boolean useKpdDostava = "yes".equalsIgnoreCase(UgoConfig.readGlobal("eracun.kpd.dostava"));
            String kpd = useKpdDostava ? article.getString("kpdDostava") : article.getString("kpd");
            if (kpd == null || kpd.trim().isEmpty()) {
                kpd = "-";  // Prazno za račune bez KPD
            }
            // Quantity is shown as the item's amount in its own BigDecimal scale.
            String kolicina = item.getAmount().toString();
            // getPriceSell supplies the unit price and getFinRItemPrice the line total;
            // refreshTableForPPO uses the same pair.
            String cijena = String.format("%.2f EUR", item.getPriceSell());

            // Popust
            BigDecimal discountPercent = item.getPop();
            // getPop gives the discount percent, and null shows as "0%".
            String popust = discountPercent != null ? discountPercent + "%" : "0%";

            // PDV - uzmi iz TaxGroup asociranog s artiklom
            Integer taxGroupId = article.getInteger("tax_group_id");
            TaxGroup taxGroup = (taxGroupId != null && taxGroupId > 0) ? TaxGroup.findById(taxGroupId) : null;
            // As with orders, the VAT rate comes from the article's tax group, and a missing group
            // shows "0%".
            String pdv = taxGroup != null ? taxGroup.getBigDecimal("tax_1") + "%" : "0%";

            String ukupnoCijena = String.format("%.2f EUR", item.getFinRItemPrice());

            tableModel.addRow(new Object[]{naziv, kpd, kolicina, cijena, popust, pdv, ukupnoCijena});

            // The total adds the unrounded line totals and rounds once at display.
            ukupno = ukupno.add(item.getFinRItemPrice());
        }

        // Dodaj total liniju
        tableModel.addRow(new Object[]{"", "", "", "", "", "UKUPNO:", String.format("%.2f EUR", ukupno)});
    }

    /**
     * Učitava stavke iz izdatnice (SaleItems)
     */
    public void loadFromSaleItems(List<SaleItem> saleItems) {
        // Copies the given list, so the caller can reuse or change its own list without affecting
        // this dialog.
        this.currentSaleItems = new ArrayList<>();
        if (saleItems != null) {
            currentSaleItems.addAll(saleItems);
        }
        // Clearing both other sources makes kreirajERacun route these items to
        // kreirajERacunIzdatnica.
        this.currentOrder = null;
        this.currentRetailItems = null;

        tableModel.setRowCount(0);

        // An empty or null list shows only the placeholder row, and the currentSaleItems copy
        // stays empty.
        if (saleItems == null || saleItems.isEmpty()) {
            tableModel.addRow(new Object[]{"Nema stavki", "", "", "", "", "", ""});
            return;
        }

        BigDecimal ukupno = BigDecimal.ZERO;

        for (SaleItem item : saleItems) {
            // Učitaj proizvod
            Product p = Product.findById(item.getInteger("product_id"));

            String naziv = p.getString("name");
            // Odaberi KPD ovisno o postavci za dostavu
            boolean useKpdDostava = "yes".equalsIgnoreCase(UgoConfig.readGlobal("eracun.kpd.dostava"));
            String kpd = useKpdDostava ? p.getString("kpdDostava") : p.getString("kpd");
            if (kpd == null || kpd.trim().isEmpty()) {
                kpd = "-";
            }
            String kolicina = item.getBigDecimal("amount").toString();
            // The unit price comes from the item's base_price, and the line total from its price.
            String cijena = String.format("%.2f EUR", item.getBigDecimal("base_price"));

            // Popust
            BigDecimal discountPercent = item.getBigDecimal("discount_percent");
            String popust = discountPercent != null ? discountPercent + "%" : "0%";

            // PDV
            String pdv = item.getBigDecimal("tax_1") + "%";

            // Unlike the Order loader, the VAT shown for these items comes from the item's own
            // tax_1 column rather than the product's tax group.
            String ukupnoCijena = String.format("%.2f EUR", item.getBigDecimal("price"));

            tableModel.addRow(new Object[]{naziv, kpd, kolicina, cijena, popust, pdv, ukupnoCijena});

            // Totals the unrounded line prices; the sum is formatted once below.
            ukupno = ukupno.add(item.getBigDecimal("price"));
        }

        // Dodaj total liniju
        tableModel.addRow(new Object[]{"", "", "", "", "", "UKUPNO:", String.format("%.2f EUR", ukupno)});

        // Logs how many sale items were copied from the given list.
        System.out.println("E-RAČUNI - Učitano " + currentSaleItems.size() + " stavki iz izdatnice (SaleItems)");
    }
    //endregion Data Loading Methods

    //region Getters & PPO Methods
    /**
     * Vraća da li je korisnik potvrdio
     */
    public boolean isConfirmed() {
        // Meaningful after the modal dialog returns: true means a retail or sale-item e-invoice
        // was sent and OK was pressed.
        return confirmed;
    }

    /**
     * Ažurira tablicu prema PPO statusu - čita originalne cijene/popuste iz baze
     */
    private void refreshTableForPPO() {
        // The null check covers calls made before the PPO checkbox exists; in practice, only the
        // checkbox listener calls this method.
        boolean isPPO = chkPPO != null && chkPPO.isSelected();
        // The warning label follows the checkbox exactly, independent of which item source is
        // loaded.
        lblPpoNote.setVisible(isPPO);

        // Ponovo učitaj tablicu iz Order-a/SaleItems/RetailItems (s originalnim cijenama)
        if (currentOrder != null) {
            // The Order branch rebuilds rows from currentSaleItems, the copy made at load, not
            // from order.orders, so both views stay consistent with what will be sent.
            tableModel.setRowCount(0);
            BigDecimal ukupno = BigDecimal.ZERO;
            for (SaleItem item : currentSaleItems) {
                Product p = Product.findById(item.getInteger("product_id"));
                String naziv = p.getString("name");
                // The same per-item KPD setting lookup as in the loaders, so the refreshed table
                // shows the same codes.
                boolean useKpdDostava = "yes".equalsIgnoreCase(UgoConfig.readGlobal("eracun.kpd.dostava"));
                String kpd = useKpdDostava ? p.getString("kpdDostava") : p.getString("kpd");
                if (kpd == null || kpd.trim().isEmpty()) kpd = "-";
                String kolicina = item.getBigDecimal("amount").toString();
                BigDecimal discountPercent = item.getBigDecimal("discount_percent");
                String popust = discountPercent != null ? discountPercent + "%" : "0%";
                Integer taxGroupId = p.getInteger("tax_group_id");
                TaxGroup taxGroup = (taxGroupId != null && taxGroupId > 0) ? TaxGroup.findById(taxGroupId) : null;
                // Without a tax group the rate is zero, the divisor is 1, and net equals gross, so
                // such lines look the same with PPO on or off.
                BigDecimal taxRate = taxGroup != null ? taxGroup.getBigDecimal("tax_1") : BigDecimal.ZERO;
                if (isPPO) {
                    // Reverse: bruto → neto (brutoPrice / (1 + taxRate/100))
                    BigDecimal brutoPrice = item.getBigDecimal("price");
                    // The divisor is 1 + rate/100, kept at 10 decimals; for 25% it is 1.25, and
                    // for 13% it is 1.13.
                    BigDecimal divisor = BigDecimal.ONE.add(taxRate.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP));
                    // Net line total rounded half-up to cents; for example, 125.00 / 1.25 =
                    // 100.00, and 100.00 / 1.13 = 88.4955... which rounds to 88.50.
                    BigDecimal netoPrice = brutoPrice.divide(divisor, 2, RoundingMode.HALF_UP);
                    BigDecimal brutoBasePrice = item.getBigDecimal("base_price");
                    // The unit price is divided by the same divisor, so both the price and total
                    // columns show net values.
                    BigDecimal netoBasePrice = brutoBasePrice.divide(divisor, 2, RoundingMode.HALF_UP);
                    String cijena = String.format("%.2f EUR", netoBasePrice);
                    // The VAT column shows a fixed marker instead of the item's real rate while
                    // PPO is on.
                    String pdv = "0% (PPO)";
                    String ukupnoCijena = String.format("%.2f EUR", netoPrice);
                    tableModel.addRow(new Object[]{naziv, kpd, kolicina, cijena, popust, pdv, ukupnoCijena});
                    // Sums the already-rounded net lines, so the total can differ from netting the
                    // gross total; for example, two 1.03 lines at 25% give 0.82 + 0.82 = 1.64,
                    // while 2.06 / 1.25 would round to 1.65.
                    ukupno = ukupno.add(netoPrice);
                } else {
                    // With PPO off, the original stored values are shown unchanged, which restores
                    // the table after PPO is turned off.
                    String cijena = String.format("%.2f EUR", item.getBigDecimal("base_price"));
                    // The tax-group rate is shown with its stored scale, and 0 when there is no
                    // group.
                    String pdv = taxRate + "%";
                    String ukupnoCijena = String.format("%.2f EUR", item.getBigDecimal("price"));
                    tableModel.addRow(new Object[]{naziv, kpd, kolicina, cijena, popust, pdv, ukupnoCijena});
                    ukupno = ukupno.add(item.getBigDecimal("price"));
                }
            }
            // Every non-empty rebuild ends with a total row, so the renderer's last-row styling
            // stays correct.
            tableModel.addRow(new Object[]{"", "", "", "", "", "UKUPNO:", String.format("%.2f EUR", ukupno)});
        } else if (currentRetailItems != null && !currentRetailItems.isEmpty()) {
            // Same net conversion for retail items, using the line total and sell price as gross
            // inputs.
            tableModel.setRowCount(0);
            BigDecimal ukupno = BigDecimal.ZERO;
            for (URetailItem item : currentRetailItems) {
                Article article = item.getArticle();
                // Refreshes each article again, so a toggle after catalogue edits shows current
                // names and tax groups.
                article.refresh();
                String naziv = article.getString("name");
                boolean useKpdDostava = "yes".equalsIgnoreCase(UgoConfig.readGlobal("eracun.kpd.dostava"));
                String kpd = useKpdDostava ? article.getString("kpdDostava") : article.getString("kpd");
                if (kpd == null || kpd.trim().isEmpty()) kpd = "-";
                String kolicina = item.getAmount().toString();
                BigDecimal discountPercent = item.getPop();
                String popust = discountPercent != null ? discountPercent + "%" : "0%";
                Integer taxGroupId = article.getInteger("tax_group_id");
                TaxGroup taxGroup = (taxGroupId != null && taxGroupId > 0) ? TaxGroup.findById(taxGroupId) : null;
                BigDecimal taxRate = taxGroup != null ? taxGroup.getBigDecimal("tax_1") : BigDecimal.ZERO;
                if (isPPO) {
                    // getFinRItemPrice is the gross line total that is divided by (1 + rate/100).
                    BigDecimal brutoPrice = item.getFinRItemPrice();
                    BigDecimal divisor = BigDecimal.ONE.add(taxRate.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP));
                    BigDecimal netoPrice = brutoPrice.divide(divisor, 2, RoundingMode.HALF_UP);
                    // The unit sell price is converted with the same divisor as the line total.
                    BigDecimal brutoUnitPrice = item.getPriceSell();
                    BigDecimal netoUnitPrice = brutoUnitPrice.divide(divisor, 2, RoundingMode.HALF_UP);
                    String cijena = String.format("%.2f EUR", netoUnitPrice);
                    String pdv = "0% (PPO)";
                    String ukupnoCijena = String.format("%.2f EUR", netoPrice);
                    tableModel.addRow(new Object[]{naziv, kpd, kolicina, cijena, popust, pdv, ukupnoCijena});
                    ukupno = ukupno.add(netoPrice);
                } else {
                    String cijena = String.format("%.2f EUR", item.getPriceSell());
                    String pdv = taxRate + "%";
                    String ukupnoCijena = String.format("%.2f EUR", item.getFinRItemPrice());
                    tableModel.addRow(new Object[]{naziv, kpd, kolicina, cijena, popust, pdv, ukupnoCijena});
                    // With PPO off, retail totals add the unconverted line totals, as
                    // loadFromRetailItems does.
                    ukupno = ukupno.add(item.getFinRItemPrice());
                }
            }
            tableModel.addRow(new Object[]{"", "", "", "", "", "UKUPNO:", String.format("%.2f EUR", ukupno)});
        } else if (currentSaleItems != null && !currentSaleItems.isEmpty()) {
            // The sale-item branch is reached only when there is no Order and no non-empty retail
            // list. When no branch matches, for example after an empty load, the table keeps its
            // placeholder row.
            tableModel.setRowCount(0);
            BigDecimal ukupno = BigDecimal.ZERO;
            for (SaleItem item : currentSaleItems) {
                Product p = Product.findById(item.getInteger("product_id"));
                String naziv = p.getString("name");
                boolean useKpdDostava = "yes".equalsIgnoreCase(UgoConfig.readGlobal("eracun.kpd.dostava"));
                String kpd = useKpdDostava ? p.getString("kpdDostava") : p.getString("kpd");
                if (kpd == null || kpd.trim().isEmpty()) kpd = "-";
                String kolicina = item.getBigDecimal("amount").toString();
                BigDecimal discountPercent = item.getBigDecimal("discount_percent");
                String popust = discountPercent != null ? discountPercent + "%" : "0%";
                // The rate comes from the item's own tax_1, and a null value becomes zero, giving
                // a divisor of 1.
                BigDecimal taxRate = item.getBigDecimal("tax_1") != null ? item.getBigDecimal("tax_1") : BigDecimal.ZERO;
                if (isPPO) {
                    BigDecimal brutoPrice = item.getBigDecimal("price");
                    BigDecimal divisor = BigDecimal.ONE.add(taxRate.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP));
                    // The same half-up rounding to cents as the other branches; for example, a
                    // 50.00 line at 25% becomes 40.00.
                    BigDecimal netoPrice = brutoPrice.divide(divisor, 2, RoundingMode.HALF_UP);
                    BigDecimal brutoBasePrice = item.getBigDecimal("base_price");
                    BigDecimal netoBasePrice = brutoBasePrice.divide(divisor, 2, RoundingMode.HALF_UP);
                    String cijena = String.format("%.2f EUR", netoBasePrice);
                    String pdv = "0% (PPO)";
                    String ukupnoCijena = String.format("%.2f EUR", netoPrice);
                    tableModel.addRow(new Object[]{naziv, kpd, kolicina, cijena, popust, pdv, ukupnoCijena});
                    ukupno = ukupno.add(netoPrice);
                } else {
                    String cijena = String.format("%.2f EUR", item.getBigDecimal("base_price"));
                    String pdv = taxRate + "%";
                    String ukupnoCijena = String.format("%.2f EUR", item.getBigDecimal("price"));
                    tableModel.addRow(new Object[]{naziv, kpd, kolicina, cijena, popust, pdv, ukupnoCijena});
                    ukupno = ukupno.add(item.getBigDecimal("price"));
                }
            }
            // The total row for the sale-item source.
            tableModel.addRow(new Object[]{"", "", "", "", "", "UKUPNO:", String.format("%.2f EUR", ukupno)});
        }
    }
    //endregion Getters & PPO Methods

    //region Customer Methods
    /**
     * Postavlja odabranog kupca i prikazuje njegove podatke
     */
    public void setSelectedCustomer(Customer customer) {
        // A null customer is ignored, leaving the current field values as they are.
        if (customer == null) return;

        // Null OIB and name become empty strings so the later trim and contains calls cannot fail.
        String oib = customer.getString("oib") != null ? customer.getString("oib") : "";
        String name = customer.getString("name") != null ? customer.getString("name") : "";

        // Validacija - ne postavljaj kupca ako nema naziv
        if (name.trim().isEmpty()) {
            // A customer without a name is skipped entirely; no field is changed and the dropdown
            // is not touched.
            System.out.println("E-RAČUNI - Kupac nema naziv, preskačem postavljanje");
            return;
        }

        System.out.println("E-RAČUNI - Postavljam kupca: " + name + " (OIB: " + oib + ")");

        // Postavi u aktivna polja
        if (txtCustomerOib != null) {
            // Fields are written only after the name check passes. The VAT number is again "HR"
            // plus the OIB, and the country is forced to HR.
            txtCustomerOib.setText(oib);
            txtCustomerVat.setText("HR" + oib);
            txtCustomerName.setText(name);
            txtCustomerStreet.setText(customer.getString("address") != null ? customer.getString("address") : "");
            // The same 10000 fallback for a missing zip as the F2 dropdown uses.
            txtCustomerPostalCode.setText(customer.getString("zip") != null ? customer.getString("zip") : "10000");
            txtCustomerCity.setText(customer.getString("city") != null ? customer.getString("city") : "");
            txtCustomerCountry.setText("HR");
        }

        // Pokušaj selektirati u dropdown-u (ako je tamo)
        if (cmbTestCustomers != null) {
            // Tracks whether the dropdown had a matching entry; the result is only logged.
            boolean found = false;
            for (int i = 0; i < cmbTestCustomers.getItemCount(); i++) {
                String item = cmbTestCustomers.getItemAt(i);
                // Matches by substring: the first entry whose text contains the OIB wins, and an
                // empty OIB is skipped because it would match every entry. Selecting fires the
                // dropdown listener, which rewrites the fields from that entry's own data source.
                if (item != null && oib != null && !oib.isEmpty() && item.contains(oib)) {
                    cmbTestCustomers.setSelectedIndex(i);
                    System.out.println("E-RAČUNI - Kupac pronađen u dropdown-u na indexu: " + i);
                    found = true;
                    break;
                }
            }
            if (!found) {
                // With no match, the fields keep the values just written from the customer record,
                // and the dropdown selection stays where it was.
                System.out.println("E-RAČUNI - Kupac nije u dropdown-u, polja su popunjena ručno");
            }
        }
    }

    /**
     * Dohvaća podatke o primatelju iz UI komponenti
     */
    private AccountingCustomerParty getCustomerPartyFromUI() {
        // Every value is trimmed, so whitespace-only input reaches AccountingCustomerParty as an
        // empty string.
        String oib = txtCustomerOib.getText().trim();
        String vat = txtCustomerVat.getText().trim();
        String name = txtCustomerName.getText().trim();
        String street = txtCustomerStreet.getText().trim();
        String city = txtCustomerCity.getText().trim();
        String postalCode = txtCustomerPostalCode.getText().trim();
        String country = txtCustomerCountry.getText().trim();

        // Reads the fields fresh on each call, so edits made up to the moment of sending or
        // exporting are included.
        return new AccountingCustomerParty(oib, vat, name, street, city, postalCode, country);
    }
    //endregion Customer Methods

    //region AMS & API Methods
    /**
     * Inicijalizira E-RAČUN API Provider ovisno o modu (test/prod)
     */
    private void initializeApiProvider() {
        // The URL, key and company VAT come from UgoConfig, which decides the test or production
        // endpoint.
        String apiUrl = UgoConfig.getERacunApiUrl();
        String apiKey = UgoConfig.getERacunApiKey();
        String companyVatNumber = UgoConfig.getERacunCompanyVat();
        
        // Koristi PostERacunProvider
        apiProvider = new PostERacunProvider(apiUrl, apiKey, companyVatNumber);

        // The mode line is computed with isERacunProductionMode, while the dropdown used
        // isERacunTestMode; both come from UgoConfig.
        System.out.println("E-RAČUNI - Mod: " + (UgoConfig.isERacunProductionMode() ? "PRODUKCIJA" : "TEST"));
        // Logs the endpoint and the company VAT; the API key is not printed.
        System.out.println("E-RAČUNI - API URL: " + apiUrl);
        System.out.println("E-RAČUNI - Company VAT: " + companyVatNumber);
        // The provider is kept in apiProvider, which the AMS registration check in kreirajERacun
        // calls.
        System.out.println("E-RAČUNI - Inicijaliziran provider: " + apiProvider.getProviderName());
    }


    //endregion AMS & API Methods

    //region Send Methods
    /**
     * Šalje E-RAČUN na platformu (Order), a za maloprodaju i izdatnicu preusmjerava na posebne metode
     */
    private void kreirajERacun() {
        // Provjeri da li postoji Order ili RetailItems
        if (currentOrder == null && (currentRetailItems == null || currentRetailItems.isEmpty()) && (currentSaleItems == null || currentSaleItems.isEmpty())) {
            // Reached when no source has data: no Order, and both item lists are null or empty.
            JOptionPane.showMessageDialog(this,
                    "Nema učitanog računa!",
                    "E-RAČUNI - Greška",
                    JOptionPane.ERROR_MESSAGE);
            // Returning here shows only the error and leaves the dialog open.
            return;
        }

        // Ako su RetailItems učitani (maloprodaja), koristi drugačiji flow
        if (currentRetailItems != null && !currentRetailItems.isEmpty() && currentOrder == null) {
            // Retail items win whenever no Order is set, even if currentSaleItems is also
            // non-empty.
            kreirajERacunRetail();
            return;
        }

        // Ako su currentSaleItems učitani direktno iz izdatnice (bez Order), koristi poseban metod
        if (currentSaleItems != null && !currentSaleItems.isEmpty() && currentOrder == null &&
            (currentRetailItems == null || currentRetailItems.isEmpty())) {
            // After these two routes, execution continues only when currentOrder is non-null, so
            // the code below handles the Order case.
            kreirajERacunIzdatnica();
            return;
        }

        // Dohvati podatke o primatelju iz UI
        AccountingCustomerParty customerParty = getCustomerPartyFromUI();

        // Validacija svih obveznih podataka o primatelju
        if (!customerParty.isValid()) {
            // Shown when the recipient fails isValid; the message lists all seven fields the user
            // must complete.
            JOptionPane.showMessageDialog(this,
                    "Molimo popunite sve podatke o primatelju!\n\n" +
                            "Obavezna polja:\n" +
                            "- OIB\n" +
                            "- VAT broj\n" +
                            "- Naziv\n" +
                            "- Ulica\n" +
                            "- Grad\n" +
                            "- Poštanski broj\n" +
                            "- Država\n\n" +
                            "Ili odaberite testnog kupca iz dropdowna.",
                    "E-RAČUNI - Nedostaju podaci o primatelju",
                    JOptionPane.WARNING_MESSAGE);
            // Validation failures return before any dialog state or UBLXmlBuilder state is
            // changed.
            return;
        }

        // Validacija OIB-a primatelja (matematička provjera)
        if (!isValidOib(customerParty.getOib())) {
            // isValidOib applies the MOD 11-10 check digit, so an 11-digit number with a wrong
            // last digit is rejected here.
            JOptionPane.showMessageDialog(this,
                    "OIB primatelja nije matematički ispravan!\n\n" +
                            "Uneseni OIB: " + customerParty.getOib() + "\n\n" +
                            "OIB mora imati 11 znamenki i zadovoljiti\n" +
                            "kontrolnu provjeru (ISO 7064, MOD 11-10).\n\n" +
                            "Molimo provjerite OIB i ispravite ga.",
                    "E-RAČUNI - Neispravan OIB",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // ============================================================================
        // KPD VALIDACIJA - OBAVEZNA za e-račune
        // ============================================================================
        java.util.List<String> proizvodiBezKpd = new java.util.ArrayList<>();
        // Collects products whose code fails classification lookup, each shown as "name (code)".
        java.util.List<String> proizvodiNevalidanKpd = new java.util.ArrayList<>();

        // One shared KPDLoader instance does the lookups for every product in the loop.
        rs.nom.dev.ugo.eracun.KPDLoader kpdLoader = rs.nom.dev.ugo.eracun.KPDLoader.getInstance();

        // Checks the copied sale items that are sent, so every line gets validated.
        for (SaleItem saleItem : currentSaleItems) {
            Product product = Product.findById(saleItem.getInteger("product_id"));
            // Products that no longer resolve are silently skipped, so they neither pass nor fail
            // the KPD check.
            if (product != null) {
                // Validation always reads the plain kpd column, even when the table shows the
                // delivery KPD column.
                String kpd = product.getString("kpd");
                String productName = product.getString("name");

                if (kpd == null || kpd.trim().isEmpty()) {
                    proizvodiBezKpd.add(productName);
                } else {
                    // Validacija KPD šifre protiv KPD klasifikacije
                    String validationError = kpdLoader.validate(kpd);
                    // validate returns null for a known code and a message otherwise; only the
                    // fact of failure is used, not the message text.
                    if (validationError != null) {
                        proizvodiNevalidanKpd.add(productName + " (" + kpd + ")");
                    }
                }
            }
        }

        // Provjera: Svi proizvodi moraju imati KPD
        if (!proizvodiBezKpd.isEmpty()) {
            // Missing codes are reported before invalid ones, so the user fixes empty codes first.
            StringBuilder sb = new StringBuilder();
            sb.append("Sljedeći proizvodi nemaju unesenu KPD šifru:\n\n");
            // Lists at most ten names, then a count of the rest; for example, 13 missing products
            // give 10 bullets and "... i još 3 proizvoda".
            for (int i = 0; i < Math.min(proizvodiBezKpd.size(), 10); i++) {
                sb.append("• ").append(proizvodiBezKpd.get(i)).append("\n");
            }
            if (proizvodiBezKpd.size() > 10) {
                sb.append("... i još ").append(proizvodiBezKpd.size() - 10).append(" proizvoda\n");
            }
            sb.append("\nKPD šifra je OBAVEZNA za e-račune.\n");
            sb.append("Molimo unesite KPD šifru za sve proizvode u šifrarniku.\n");
            sb.append("(Tipka SPACE na glavnom ekranu za KPD pretragu)");

            JOptionPane.showMessageDialog(this,
                    sb.toString(),
                    "E-RAČUNI - Nedostaje KPD šifra",
                    JOptionPane.ERROR_MESSAGE);
            // Any product without a code blocks the whole send.
            return;
        }

        // Provjera: KPD mora postojati u klasifikaciji
        if (!proizvodiNevalidanKpd.isEmpty()) {
            // Reached only when every product has a code but some are not in the classification.
            StringBuilder sb = new StringBuilder();
            sb.append("Sljedeći proizvodi imaju KPD šifru koja ne postoji u KPD klasifikaciji:\n\n");
            for (int i = 0; i < Math.min(proizvodiNevalidanKpd.size(), 10); i++) {
                sb.append("• ").append(proizvodiNevalidanKpd.get(i)).append("\n");
            }
            if (proizvodiNevalidanKpd.size() > 10) {
                sb.append("... i još ").append(proizvodiNevalidanKpd.size() - 10).append(" proizvoda\n");
            }
            sb.append("\nKPD šifra mora postojati u službenoj KPD klasifikaciji.\n");
            sb.append("Molimo ispravite KPD šifre u šifrarniku proizvoda.");

            JOptionPane.showMessageDialog(this,
                    sb.toString(),
                    "E-RAČUNI - Nevalidna KPD šifra",
                    JOptionPane.ERROR_MESSAGE);
            // Invalid codes also block sending; no partial invoice is produced.
            return;
        }

        // Ispis podataka primatelja u konzolu (debug)
        System.out.println("\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510");
        // Console-only summary of the recipient about to be sent, printed between box-drawing
        // borders.
        System.out.println("│ E-RAČUNI V6 - CUSTOMER PODACI ZA SLANJE              │");
        System.out.println("\u251c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2524");
        System.out.println("│ OIB:      " + customerParty.getOib());
        System.out.println("│ VAT:      " + customerParty.getVat());
        System.out.println("│ Naziv:    " + customerParty.getName());
        System.out.println("│ Ulica:    " + customerParty.getStreet());
        // City and postal code are printed on one line.
        System.out.println("│ Grad:     " + customerParty.getCity() + " " + customerParty.getPostalCode());
        System.out.println("│ Država:   " + customerParty.getCountry());
        System.out.println("\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518");

        // ============================================================================
        // AMS PROVJERA PRIJE POTVRDE (ako je omogućeno u konfiguraciji)
        // ============================================================================
        String receiverVat = customerParty.getVat();
        
        // AMS provjera samo ako je omogućena u konfiguraciji
        if (UgoConfig.ERACUN_CHECK_AMS) {
            // The three locals capture the check's outcome: registered, not registered, or failed
            // with a message.
            boolean isAmsRegistered = false;
            boolean amsCheckFailed = false;
            String amsErrorMessage = null;
            
            // A failed AMS lookup does not stop the flow; it switches the dialog below to its
            // warning variant.
            try {
                System.out.println("E-RAČUNI V6 - Provjeravam AMS registraciju za: " + receiverVat);
                // The receiver VAT from the form, "HR" plus the OIB unless edited, is what gets
                // checked.
                isAmsRegistered = apiProvider.checkAmsRegistration(receiverVat);
                System.out.println("E-RAČUNI V6 - AMS registriran: " + isAmsRegistered);
            } catch (Exception e) {
                System.err.println("E-RAČUNI V6 - Greška kod AMS provjere: " + e.getMessage());
                // Records the failure and its message so the dialog can show the error and still
                // offer to continue.
                amsCheckFailed = true;
                amsErrorMessage = e.getMessage();
            }
            
            // Prikaži status AMS provjere i dozvoli nastavak ili prekid
            boolean[] continueWithSend = {false};
            
            // Modal, so the code waits here for NASTAVI, ODUSTANI or closing the window.
            JDialog amsDialog = new JDialog(this, "E-RAČUNI - AMS Provjera", true);
            amsDialog.setLayout(new BorderLayout(10, 10));
            amsDialog.setSize(550, 350);
            amsDialog.setLocationRelativeTo(this);
            
            String amsStatusHtml;
            Color bgColor;
            
            // The failure case is checked first, because isAmsRegistered stays false when the
            // check threw.
            if (amsCheckFailed) {
                // bgColor is assigned in every branch but never applied to any component; the
                // colours appear through the HTML instead.
                bgColor = new Color(243, 156, 18); // Narančasta - warning
                amsStatusHtml = "<html><div style='text-align: center; padding: 20px;'>" +
                        "<p style='font-size: 36px; margin: 0;'>⚠️</p>" +
                        "<p style='font-size: 20px; font-weight: bold; color: #f39c12; margin: 10px 0;'>AMS PROVJERA NEUSPJEŠNA</p>" +
                        "<p style='font-size: 14px; color: #7f8c8d; margin: 10px 20px;'>Greška: " + amsErrorMessage + "</p>" +
                        "<p style='font-size: 16px; color: #2c3e50; margin: 15px 20px;'>Primatelj: <b>" + customerParty.getName() + "</b><br>VAT: <b>" + receiverVat + "</b></p>" +
                        "<p style='font-size: 14px; color: #e74c3c; margin: 10px 20px;'>Želite li ipak nastaviti sa slanjem?</p>" +
                        "</div></html>";
            } else if (isAmsRegistered) {
                // Registered recipients get the green variant, which does not ask a question but
                // still needs NASTAVI to continue.
                bgColor = new Color(46, 204, 113); // Zelena - OK
                amsStatusHtml = "<html><div style='text-align: center; padding: 20px;'>" +
                        "<p style='font-size: 36px; margin: 0;'>✅</p>" +
                        "<p style='font-size: 20px; font-weight: bold; color: #27ae60; margin: 10px 0;'>PRIMATELJ JE REGISTRIRAN NA AMS-u</p>" +
                        "<p style='font-size: 16px; color: #2c3e50; margin: 15px 20px;'>Primatelj: <b>" + customerParty.getName() + "</b><br>VAT: <b>" + receiverVat + "</b></p>" +
                        "<p style='font-size: 15px; color: #27ae60; margin: 10px 20px;'>E-račun će biti dostavljen primatelju putem AMS-a.</p>" +
                        "</div></html>";
            } else {
                // The not-registered variant warns that the invoice will be recorded as a delivery
                // with no e-invoice issued, and asks whether to continue.
                bgColor = new Color(231, 76, 60); // Crvena - NOT OK
                amsStatusHtml = "<html><div style='text-align: center; padding: 20px;'>" +
                        "<p style='font-size: 36px; margin: 0;'>❌</p>" +
                        "<p style='font-size: 20px; font-weight: bold; color: #e74c3c; margin: 10px 0;'>PRIMATELJ NIJE REGISTRIRAN NA AMS-u</p>" +
                        "<p style='font-size: 16px; color: #2c3e50; margin: 15px 20px;'>Primatelj: <b>" + customerParty.getName() + "</b><br>VAT: <b>" + receiverVat + "</b></p>" +
                        "<p style='font-size: 14px; color: #7f8c8d; margin: 10px 20px;'>Račun će biti poslan kao:<br><b style='color: #9b59b6;'>\"EvidentirajIsporukuZaKojuNijeIzdanERacun\"</b></p>" +
                        "<p style='font-size: 14px; color: #e74c3c; margin: 10px 20px;'>Želite li nastaviti sa slanjem?</p>" +
                        "</div></html>";
            }
            
            // The message label takes the dialog's CENTER, and the button row takes SOUTH.
            JLabel amsLabel = new JLabel(amsStatusHtml);
            amsLabel.setHorizontalAlignment(SwingConstants.CENTER);
            amsDialog.add(amsLabel, BorderLayout.CENTER);
            
            JPanel amsButtonPanel = new JPanel(new GridLayout(1, 2, 15, 0));
            amsButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 30, 20, 30));
            
            // NASTAVI is the only way to continue past the AMS step.
            JButton btnNastavi = new JButton("NASTAVI");
            btnNastavi.setFont(new Font("Arial", Font.BOLD, 18));
            btnNastavi.setPreferredSize(new Dimension(180, 50));
            btnNastavi.setBackground(new Color(46, 204, 113));
            btnNastavi.setForeground(Color.WHITE);
            btnNastavi.setFocusPainted(false);
            btnNastavi.setBorderPainted(false);
            btnNastavi.setOpaque(true);
            btnNastavi.addActionListener(e -> {
                // Setting the flag and disposing ends the modal wait that setVisible started.
                continueWithSend[0] = true;
                amsDialog.dispose();
            });
            
            JButton btnOdustani = new JButton("ODUSTANI");
            btnOdustani.setFont(new Font("Arial", Font.BOLD, 18));
            btnOdustani.setPreferredSize(new Dimension(180, 50));
            btnOdustani.setBackground(new Color(231, 76, 60));
            btnOdustani.setForeground(Color.WHITE);
            btnOdustani.setFocusPainted(false);
            btnOdustani.setBorderPainted(false);
            btnOdustani.setOpaque(true);
            btnOdustani.addActionListener(e -> {
                // ODUSTANI, like closing the window, leaves the flag false.
                continueWithSend[0] = false;
                amsDialog.dispose();
            });
            
            amsButtonPanel.add(btnNastavi);
            amsButtonPanel.add(btnOdustani);
            amsDialog.add(amsButtonPanel, BorderLayout.SOUTH);
            
            // Blocks until the AMS dialog is disposed.
            amsDialog.setVisible(true);
            
            // Any answer other than NASTAVI ends the send here, before the final confirmation.
            if (!continueWithSend[0]) {
                return;
            }
        } else {
            // With the check disabled in UgoConfig, the flow goes straight to the confirmation
            // dialog.
            System.out.println("E-RAČUNI V6 - AMS provjera preskočena (ERACUN_CHECK_AMS = false)");
        }

        // Prikaži custom confirm dialog umjesto standardnog JOptionPane
        boolean[] confirmed = {false};
        // The local confirmed array shadows the field of the same name, so this confirmation does
        // not touch the value that isConfirmed returns.
        JDialog confirmDialog = new JDialog(this, "E-RAČUNI - Potvrda", true);
        confirmDialog.setLayout(new BorderLayout(10, 10));
        confirmDialog.setSize(500, 250);
        confirmDialog.setLocationRelativeTo(this);

        // Prilagođena poruka s većim tekstom
        String htmlMessage = "<html><div style='text-align: center; padding: 20px;'>" +
                "<p style='font-size: 20px; font-weight: bold; color: #2c3e50; margin-bottom: 15px;'>E-RAČUN POTVRDA</p>" +
                "<p style='font-size: 18px; color: #34495e; line-height: 1.5;'>Želite li poslati ovaj račun na<br><span style='color: #3498db; font-weight: bold;'>E-RAČUN platformu</span>?</p>" +
                "</div></html>";
        // A centred HTML label gives larger text than a standard JOptionPane would.
        JLabel messageLabel = new JLabel(htmlMessage);
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        confirmDialog.add(messageLabel, BorderLayout.CENTER);

        // Two equal-width cells keep DA and NE the same size.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 10, 0));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));

        // DA is the only button that lets the send proceed.
        JButton daButton = new JButton("DA");
        daButton.setFont(new Font("Arial", Font.BOLD, 24));
        daButton.setPreferredSize(new Dimension(200, 60));
        daButton.setBackground(new Color(46, 204, 113));
        daButton.setForeground(Color.WHITE);
        daButton.setFocusPainted(false);
        daButton.setBorderPainted(false);
        daButton.setOpaque(true);
        daButton.addActionListener(e -> {
            confirmed[0] = true;
            confirmDialog.dispose();
        });

        // NE and closing the window both leave confirmed[0] false.
        JButton neButton = new JButton("NE");
        neButton.setFont(new Font("Arial", Font.BOLD, 24));
        neButton.setPreferredSize(new Dimension(200, 60));
        neButton.setBackground(new Color(231, 76, 60));
        neButton.setForeground(Color.WHITE);
        neButton.setFocusPainted(false);
        neButton.setBorderPainted(false);
        neButton.setOpaque(true);
        neButton.addActionListener(e -> {
            confirmed[0] = false;
            confirmDialog.dispose();
        });

        buttonPanel.add(daButton);
        buttonPanel.add(neButton);
        confirmDialog.add(buttonPanel, BorderLayout.SOUTH);

        // Blocks until the confirmation dialog is disposed.
        confirmDialog.setVisible(true);

        // Declining returns before any UBLXmlBuilder static state is set, so no reset is needed.
        if (!confirmed[0]) {
            return;
        }

        // Prikaži info poruku o slanju (bez gumba)
        JOptionPane loadingPane = new JOptionPane("Slanje je u tijeku...", JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.DEFAULT_OPTION, null, new Object[0], null);
        // An empty options array gives a message pane with no buttons, used only as a "sending"
        // notice.
        JDialog loadingDialog = loadingPane.createDialog(this, "E-RAČUNI");
        // Non-modal, so setVisible returns immediately and the send below runs while the notice is
        // on screen.
        loadingDialog.setModal(false);
        loadingDialog.setVisible(true);
        // The send below blocks the event thread, so normal repainting would not happen until it
        // returns; painting by hand makes the notice visible during the wait.
        loadingDialog.paint(loadingDialog.getGraphics());

        // Everything from here that touches UBLXmlBuilder state sits inside try, so the finally
        // block can reset PPO mode whatever happens.
        try {

            // Postavi custom datum isporuke ako je checkbox selektiran
            if (chkEditDeliveryDate.isSelected() && spinnerDeliveryDate != null) {
                // Spinner values are java.util.Date objects because the spinner uses a
                // SpinnerDateModel.
                java.util.Date deliveryDate = (java.util.Date) spinnerDeliveryDate.getValue();
                // Stored as static state in UBLXmlBuilder and read there when the XML is built, so
                // it must be set before the service call.
                rs.nom.dev.ugo.eracun.UBLXmlBuilder.setCustomDeliveryDate(deliveryDate);
                System.out.println("E-RAČUNI - Custom datum isporuke: " + deliveryDate);
            } else {
                // Resetting on every send keeps a date chosen for an earlier invoice from being
                // used again.
                rs.nom.dev.ugo.eracun.UBLXmlBuilder.resetCustomDeliveryDate();
            }

            // Postavi PPO mode
            rs.nom.dev.ugo.eracun.UBLXmlBuilder.setPpoMode(chkPPO != null && chkPPO.isSelected());

            // Šalji na E-RAČUN API
            System.out.println("E-RAČUNI - Pokrećem sendERacunFromOrder() (samo ERacun tablica)...");
            // A null field is passed as null, and a blank one becomes null just below.
            String orderReference = txtOrderReference != null ? txtOrderReference.getText().trim() : null;
            String despatchReference = txtDespatchReference != null ? txtDespatchReference.getText().trim() : null;
            if (orderReference != null && orderReference.isEmpty()) orderReference = null;
            if (despatchReference != null && despatchReference.isEmpty()) despatchReference = null;
            // ERacunService is a shared singleton; this path uses its Order entry point.
            rs.nom.dev.ugo.eracun.ERacunService service = rs.nom.dev.ugo.eracun.ERacunService.getInstance();
            // Sends the Order with the recipient and the copied sale items, the references and the
            // general note; the PPO mode and delivery date set above travel through
            // UBLXmlBuilder's static state.
            rs.nom.dev.ugo.eracun.ERacunResponse response = service.sendERacunFromOrder(
                currentOrder,
                customerParty,
                currentSaleItems,
                orderReference,
                despatchReference,
                generalNote
            );

            // The notice is closed before any result dialog so it never stays behind a modal
            // message.
            loadingDialog.dispose();

            // Failures reported in the response show its message below, and the dialog stays open
            // so the user can retry.
            if (response.isSuccess()) {
                // Uspješno poslan
                String documentId = response.getDocumentId();
                // The ID comes back as an Object and is converted only when it is handed to the
                // callback.
                Object eracunId = response.getEracunId();
                String brRacuna = response.getBrRacuna();

                // Console confirmation with the platform's document ID.
                System.out.println("✅ E-RAČUN uspješno poslan! Document ID: " + documentId);
                System.out.println("E-RAČUNI - ERacun ID: " + eracunId + ", br_racuna: " + brRacuna);

                // Log uspješnog slanja E-RAČUN iz stavki
                Log.logERacun(Log.ACTION.ERACUN_STAVKE_EDIT,
                    "E-RAČUN poslan - documentId: " + documentId +
                    ", brRacuna: " + brRacuna +
                    ", kupac: " + txtCustomerName.getText());

                // Custom success dialog - jednostavniji, s OK gumbom
                JDialog successDialog = new JDialog(this, "E-RAČUNI - Uspjeh", true);
                // Modal success dialog; this method continues only after OK closes it.
                successDialog.setLayout(new BorderLayout(10, 10));
                successDialog.setSize(520, 350);
                successDialog.setLocationRelativeTo(this);

                // Shows the document ID and invoice number from the response; a missing value
                // appears as the text "null".
                String htmlSuccessMessage = "<html><div style='text-align: center; padding: 15px 20px;'>" +
                        "<p style='font-size: 28px; color: #27ae60; margin: 5px 0 10px 0;'>✅</p>" +
                        "<p style='font-size: 19px; font-weight: bold; color: #27ae60; margin: 5px 0 15px 0;'>E-RAČUN uspješno poslan!</p>" +
                        "<div style='text-align: left; background-color: #ecf0f1; padding: 15px; border-radius: 5px; margin: 10px 30px;'>" +
                        "<p style='font-size: 16px; color: #2c3e50; margin: 8px 0;'><b>Document ID:</b> <span style='color: #3498db;'>" + documentId + "</span></p>" +
                        "<p style='font-size: 16px; color: #2c3e50; margin: 8px 0;'><b>Br. računa:</b> <span style='color: #3498db;'>" + brRacuna + "</span></p>" +
                        "</div>" +
                        "<p style='font-size: 15px; color: #7f8c8d; margin-top: 15px;'>Podaci spremljeni u eracun tablicu.</p>" +
                        "</div></html>";
                JLabel successLabel = new JLabel(htmlSuccessMessage);
                successLabel.setHorizontalAlignment(SwingConstants.CENTER);
                successDialog.add(successLabel, BorderLayout.CENTER);

                JPanel okPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
                okPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));

                JButton okButton = new JButton("OK");
                okButton.setFont(new Font("Arial", Font.BOLD, 20));
                okButton.setPreferredSize(new Dimension(150, 50));
                okButton.setBackground(new Color(46, 204, 113));
                okButton.setForeground(Color.WHITE);
                okButton.setFocusPainted(false);
                okButton.setBorderPainted(false);
                okButton.setOpaque(true);
                // OK only closes the success dialog; the callback and dispose happen after
                // setVisible returns.
                okButton.addActionListener(e -> successDialog.dispose());

                okPanel.add(okButton);
                successDialog.add(okPanel, BorderLayout.SOUTH);

                // Blocks until OK is pressed or the window is closed; either way the callback
                // still runs afterwards.
                successDialog.setVisible(true);

                // Pozovi callback s eracunId i documentId
                if (successCallback != null) {
                    // Converts through Number, so an Integer or Long ID both become a long, and a
                    // null ID becomes 0; the dialog then disposes itself without setting
                    // confirmed.
                    successCallback.onSuccess(eracunId != null ? ((Number) eracunId).longValue() : 0, documentId);
                }

                // Zatvori dialog nakon uspješnog slanja
                dispose();

            } else {
                // On a failed response the dialog stays open, and the finally block still resets
                // PPO mode.
                JOptionPane.showMessageDialog(this,
                        "Greška kod slanja E-RAČUNA!\n\n" + response.getMessage(),
                        "E-RAČUNI - Greška",
                        JOptionPane.ERROR_MESSAGE);
            }

        } catch (Exception ex) {
            // Exceptions thrown during the build or the send also close the notice before showing
            // the error.
            loadingDialog.dispose();
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this,
                    "❌ Greška: " + ex.getMessage(),
                    "E-RAČUNI - Greška",
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            // Resetiraj PPO mode NAKON slanja (sprječava curenje na sljedeći poziv)
            rs.nom.dev.ugo.eracun.UBLXmlBuilder.resetPpoMode();
        }
    }

    /**
     * Šalje E-RAČUN za maloprodaju (Retail)
     */
    private void kreirajERacunRetail() {
        // Dohvati podatke o primatelju iz UI
        AccountingCustomerParty customerParty = getCustomerPartyFromUI();

        // Validacija svih obveznih podataka o primatelju
        if (!customerParty.isValid()) {
            // The retail path repeats the Order path's recipient and OIB checks but has no AMS
            // step.
            JOptionPane.showMessageDialog(this,
                    "Molimo popunite sve podatke o primatelju!\n\n" +
                            "Obavezna polja:\n" +
                            "- OIB\n" +
                            "- VAT broj\n" +
                            "- Naziv\n" +
                            "- Ulica\n" +
                            "- Grad\n" +
                            "- Poštanski broj\n" +
                            "- Država\n\n" +
                            "Ili odaberite testnog kupca iz dropdowna.",
                    "E-RAČUNI - Nedostaju podaci o primatelju",
                    JOptionPane.WARNING_MESSAGE);
            // Returns before any UBLXmlBuilder state is set, as in the Order path.
            return;
        }

        // Validacija OIB-a primatelja (matematička provjera)
        if (!isValidOib(customerParty.getOib())) {
            // Same MOD 11-10 check digit test as the Order path.
            JOptionPane.showMessageDialog(this,
                    "OIB primatelja nije matematički ispravan!\n\n" +
                            "Uneseni OIB: " + customerParty.getOib() + "\n\n" +
                            "OIB mora imati 11 znamenki i zadovoljiti\n" +
                            "kontrolnu provjeru (ISO 7064, MOD 11-10).\n\n" +
                            "Molimo provjerite OIB i ispravite ga.",
                    "E-RAČUNI - Neispravan OIB",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // ============================================================================
        // KPD VALIDACIJA (RETAIL) - OBAVEZNA za e-račune
        // ============================================================================
        java.util.List<String> artikliBezKpd = new java.util.ArrayList<>();
        // Invalid retail codes are listed as "name (code)".
        java.util.List<String> artikliNevalidanKpd = new java.util.ArrayList<>();

        // The same shared KPDLoader instance is used for retail validation.
        rs.nom.dev.ugo.eracun.KPDLoader kpdLoaderRetail = rs.nom.dev.ugo.eracun.KPDLoader.getInstance();

        // Reads each article's plain kpd column as cached on the item; this loop does not refresh
        // the article.
        for (URetailItem retailItem : currentRetailItems) {
            Article article = retailItem.getArticle();
            // Items whose article is null are skipped and so do not block sending.
            if (article != null) {
                String kpd = article.getString("kpd");
                String articleName = article.getString("name");

                if (kpd == null || kpd.trim().isEmpty()) {
                    artikliBezKpd.add(articleName);
                } else {
                    // A non-null result means the code is not in the classification.
                    String validationError = kpdLoaderRetail.validate(kpd);
                    if (validationError != null) {
                        artikliNevalidanKpd.add(articleName + " (" + kpd + ")");
                    }
                }
            }
        }

        // Provjera: Svi artikli moraju imati KPD
        if (!artikliBezKpd.isEmpty()) {
            // Missing codes are reported before invalid ones, with the same ten-name cap.
            StringBuilder sb = new StringBuilder();
            sb.append("Sljedeći artikli nemaju unesenu KPD šifru:\n\n");
            for (int i = 0; i < Math.min(artikliBezKpd.size(), 10); i++) {
                sb.append("• ").append(artikliBezKpd.get(i)).append("\n");
            }
            if (artikliBezKpd.size() > 10) {
                // Shows the overflow count; for example, 12 missing articles give 10 names and
                // "... i još 2 artikala".
                sb.append("... i još ").append(artikliBezKpd.size() - 10).append(" artikala\n");
            }
            sb.append("\nKPD šifra je OBAVEZNA za e-račune.\n");
            sb.append("Molimo unesite KPD šifru za sve artikle u šifrarniku.");

            JOptionPane.showMessageDialog(this,
                    sb.toString(),
                    "E-RAČUNI - Nedostaje KPD šifra",
                    JOptionPane.ERROR_MESSAGE);
            // Any article without a code blocks the retail send.
            return;
        }

        // Provjera: KPD mora postojati u klasifikaciji
        if (!artikliNevalidanKpd.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Sljedeći artikli imaju KPD šifru koja ne postoji u KPD klasifikaciji:\n\n");
            for (int i = 0; i < Math.min(artikliNevalidanKpd.size(), 10); i++) {
                sb.append("• ").append(artikliNevalidanKpd.get(i)).append("\n");
            }
            if (artikliNevalidanKpd.size() > 10) {
                sb.append("... i još ").append(artikliNevalidanKpd.size() - 10).append(" artikala\n");
            }
            sb.append("\nKPD šifra mora postojati u službenoj KPD klasifikaciji.\n");
            sb.append("Molimo ispravite KPD šifre u šifrarniku artikala.");

            JOptionPane.showMessageDialog(this,
                    sb.toString(),
                    "E-RAČUNI - Nevalidna KPD šifra",
                    JOptionPane.ERROR_MESSAGE);
            // Invalid retail codes also stop the send before confirmation.
            return;
        }

        // Prikaži custom confirm dialog
        boolean[] confirmed = {false};
        // Modal confirmation, titled for retail so the user can see which path is running.
        JDialog confirmDialog = new JDialog(this, "E-RAČUNI - Potvrda (Maloprodaja)", true);
        confirmDialog.setLayout(new BorderLayout(10, 10));
        // Slightly larger than the Order confirmation to fit the extra item-count line.
        confirmDialog.setSize(575, 288);
        confirmDialog.setLocationRelativeTo(this);

        // Shows how many retail lines will be sent, taken from the live list.
        String htmlMessage = "<html><div style='text-align: center; padding: 20px;'>" +
                "<p style='font-size: 20px; font-weight: bold; color: #2c3e50; margin-bottom: 15px;'>E-RAČUN POTVRDA (MALOPRODAJA)</p>" +
                "<p style='font-size: 18px; color: #34495e; line-height: 1.5;'>Želite li poslati ovaj račun na<br><span style='color: #3498db; font-weight: bold;'>E-RAČUN platformu</span>?</p>" +
                "<p style='font-size: 14px; color: #7f8c8d;'>Broj stavki: " + currentRetailItems.size() + "</p>" +
                "</div></html>";
        JLabel messageLabel = new JLabel(htmlMessage);
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        confirmDialog.add(messageLabel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 10, 0));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));

        JButton daButton = new JButton("DA");
        daButton.setFont(new Font("Arial", Font.BOLD, 24));
        daButton.setPreferredSize(new Dimension(200, 60));
        daButton.setBackground(new Color(46, 204, 113));
        daButton.setForeground(Color.WHITE);
        daButton.setFocusPainted(false);
        daButton.setBorderPainted(false);
        daButton.setOpaque(true);
        daButton.addActionListener(e -> {
            confirmed[0] = true;
            confirmDialog.dispose();
        });

        JButton neButton = new JButton("NE");
        neButton.setFont(new Font("Arial", Font.BOLD, 24));
        neButton.setPreferredSize(new Dimension(200, 60));
        neButton.setBackground(new Color(231, 76, 60));
        neButton.setForeground(Color.WHITE);
        neButton.setFocusPainted(false);
        neButton.setBorderPainted(false);
        neButton.setOpaque(true);
        neButton.addActionListener(e -> {
            confirmed[0] = false;
            confirmDialog.dispose();
        });

        buttonPanel.add(daButton);
        buttonPanel.add(neButton);
        confirmDialog.add(buttonPanel, BorderLayout.SOUTH);

        // Blocks until DA, NE or closing the window.
        confirmDialog.setVisible(true);

        // Declining leaves the dialog open with its state unchanged.
        if (!confirmed[0]) {
            return;
        }

        // Dohvati URL priloga iz UI ako je unesen ručno (a nije file)
        String attUrl = null;
        // A URL is used only when no file is loaded and the URL field is visible; a loaded file
        // always takes priority.
        if ((attachmentBase64 == null || attachmentBase64.isEmpty()) && txtAttachmentUrl.isVisible()) {
            attUrl = txtAttachmentUrl.getText().trim();
            // Blank or non-http(s) text is dropped, so an invalid URL results in sending with no
            // URL attachment rather than an error.
            if (attUrl.isEmpty() || (!attUrl.startsWith("http://") && !attUrl.startsWith("https://"))) {
                attUrl = null;
            }
        }

        // Prikaži info poruku o slanju (bez gumba)
        JOptionPane loadingPane = new JOptionPane("Slanje je u tijeku...", JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.DEFAULT_OPTION, null, new Object[0], null);
        // The same buttonless, non-modal notice as in the Order path.
        JDialog loadingDialog = loadingPane.createDialog(this, "E-RAČUNI");
        loadingDialog.setModal(false);
        loadingDialog.setVisible(true);
        // Painted by hand because the send below blocks the event thread.
        loadingDialog.paint(loadingDialog.getGraphics());

        // The try ensures the finally block resets PPO mode after this send.
        try {
            // Postavi custom datum isporuke ako je checkbox selektiran
            if (chkEditDeliveryDate.isSelected() && spinnerDeliveryDate != null) {
                // The custom delivery date is taken from the spinner only while "Uredi" is ticked.
                java.util.Date deliveryDate = (java.util.Date) spinnerDeliveryDate.getValue();
                rs.nom.dev.ugo.eracun.UBLXmlBuilder.setCustomDeliveryDate(deliveryDate);
                System.out.println("E-RAČUNI RETAIL - Custom datum isporuke: " + deliveryDate);
            } else {
                rs.nom.dev.ugo.eracun.UBLXmlBuilder.resetCustomDeliveryDate();
            }

            // Postavi PPO mode
            rs.nom.dev.ugo.eracun.UBLXmlBuilder.setPpoMode(chkPPO != null && chkPPO.isSelected());

            // Šalji na E-RAČUN API za maloprodaju
            System.out.println("E-RAČUNI - Pokrećem sendERacunFromRetailItems() za maloprodaju (samo ERacun tablica)...");
            // The references are trimmed and blanks turned into nulls, as in the other paths.
            String orderReference = txtOrderReference != null ? txtOrderReference.getText().trim() : null;
            String despatchReference = txtDespatchReference != null ? txtDespatchReference.getText().trim() : null;
            if (orderReference != null && orderReference.isEmpty()) orderReference = null;
            if (despatchReference != null && despatchReference.isEmpty()) despatchReference = null;
            rs.nom.dev.ugo.eracun.ERacunService service = rs.nom.dev.ugo.eracun.ERacunService.getInstance();
            // Unlike the Order path, this call carries the URL and the Base64 attachment fields,
            // passing null for whichever is unused.
            rs.nom.dev.ugo.eracun.ERacunResponse response = service.sendERacunFromRetailItems(
                currentRetailItems,
                customerParty,
                attUrl,
                attachmentBase64,
                attachmentFilename,
                attachmentMimeType,
                orderReference,
                despatchReference,
                generalNote
            );

            // Closes the notice before the result dialogs appear.
            loadingDialog.dispose();

            if (response.isSuccess()) {
                // Uspješno poslan
                String documentId = response.getDocumentId();
                // The ID is kept as an Object; this path only logs it and passes nothing to the
                // callback.
                Object eracunId = response.getEracunId();
                String brRacuna = response.getBrRacuna();

                System.out.println("✅ E-RAČUN uspješno poslan! Document ID: " + documentId);
                System.out.println("E-RAČUNI - ERacun ID: " + eracunId + ", br_racuna: " + brRacuna);

                // Log uspješnog slanja E-RAČUN iz Retail forme
                Log.logERacun(Log.ACTION.ERACUN_STAVKE_EDIT,
                    "E-RAČUN Maloprodaja poslan - documentId: " + documentId +
                    ", brRacuna: " + brRacuna +
                    ", kupac: " + txtCustomerName.getText());

                // Custom success dialog - jednostavniji, s OK gumbom
                JDialog successDialog = new JDialog(this, "E-RAČUNI - Uspjeh (Maloprodaja)", true);
                // Modal success dialog; all follow-up work runs inside the OK handler.
                successDialog.setLayout(new BorderLayout(10, 10));
                successDialog.setSize(520, 350);
                successDialog.setLocationRelativeTo(this);

                String htmlSuccessMessage = "<html><div style='text-align: center; padding: 15px 20px;'>" +
                        "<p style='font-size: 28px; color: #27ae60; margin: 5px 0 10px 0;'>✅</p>" +
                        "<p style='font-size: 19px; font-weight: bold; color: #27ae60; margin: 5px 0 15px 0;'>E-RAČUN uspješno poslan!</p>" +
                        "<div style='text-align: left; background-color: #ecf0f1; padding: 15px; border-radius: 5px; margin: 10px 30px;'>" +
                        "<p style='font-size: 16px; color: #2c3e50; margin: 8px 0;'><b>Document ID:</b> <span style='color: #3498db;'>" + documentId + "</span></p>" +
                        "<p style='font-size: 16px; color: #2c3e50; margin: 8px 0;'><b>Br. računa:</b> <span style='color: #3498db;'>" + brRacuna + "</span></p>" +
                        "</div>" +
                        "<p style='font-size: 15px; color: #7f8c8d; margin-top: 15px;'>Podaci spremljeni u eracun tablicu.</p>" +
                        "</div></html>";
                JLabel successLabel = new JLabel(htmlSuccessMessage);
                successLabel.setHorizontalAlignment(SwingConstants.CENTER);
                successDialog.add(successLabel, BorderLayout.CENTER);

                JPanel okPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
                okPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));

                JButton okButton = new JButton("OK");
                okButton.setFont(new Font("Arial", Font.BOLD, 20));
                okButton.setPreferredSize(new Dimension(150, 50));
                okButton.setBackground(new Color(46, 204, 113));
                okButton.setForeground(Color.WHITE);
                okButton.setFocusPainted(false);
                okButton.setBorderPainted(false);
                okButton.setOpaque(true);
                // Only the OK button sets confirmed and closes this dialog; the caller learns of
                // success through isConfirmed, since this path does not call the callback.
                okButton.addActionListener(e -> {
                    successDialog.dispose();

                    // Postavi confirmed flag da pozivatelj zna da je račun uspješno izdan
                    this.confirmed = true;

                    // Zatvori ovaj dialog
                    this.dispose();

                    // Log potvrde
                    System.out.println("E-RAČUNI - E-Račun uspješno kreiran. ERacun ID: " + eracunId + ", Document ID: " + documentId);

                    // Zatvori Checkout i očisti tablicu stavki - nakon zatvaranja dialoga
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        // Zatvori Checkout dialog
                        java.awt.Window[] windows = java.awt.Window.getWindows();
                        // Deferred with invokeLater so the search runs after this event finishes.
                        // It disposes every open JDialog whose class name contains "Checkout",
                        // which includes any such dialog, not only the one that opened this.
                        for (java.awt.Window window : windows) {
                            if (window instanceof javax.swing.JDialog) {
                                javax.swing.JDialog dialog = (javax.swing.JDialog) window;
                                if (dialog.getClass().getName().contains("Checkout")) {
                                    dialog.dispose();
                                }
                            }
                        }

                        // Očisti tablicu stavki
                        try {
                            // UgoRetail.table is a static reference; the check skips clearing when
                            // it is not set, and only a TableModelRetail model is emptied.
                            if (UgoRetail.table != null) {
                                javax.swing.table.TableModel model = UgoRetail.table.getModel();
                                if (model instanceof TableModelRetail) {
                                    ((TableModelRetail) model).emptyList();
                                    System.out.println("E-RAČUNI - Tablica stavki očišćena.");
                                }
                            }
                        } catch (Exception ex) {
                            // Cleanup errors are only logged; the e-invoice has already been sent
                            // at this point.
                            System.err.println("E-RAČUNI - Greška kod čišćenja tablice: " + ex.getMessage());
                        }
                    });
                });

                okPanel.add(okButton);
                successDialog.add(okPanel, BorderLayout.SOUTH);

                // Blocks until the success dialog is closed.
                successDialog.setVisible(true);

            } else {
                // The error keeps this dialog open so the user can fix data and retry.
                JOptionPane.showMessageDialog(this,
                        "Greška kod slanja E-RAČUNA!\n\n" + response.getMessage(),
                        "E-RAČUNI - Greška",
                        JOptionPane.ERROR_MESSAGE);
            }

        } catch (Exception ex) {
            // Exceptions close the notice and show the message; PPO mode is reset in finally.
            loadingDialog.dispose();
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this,
                    "❌ Greška: " + ex.getMessage(),
                    "E-RAČUNI - Greška",
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            // Resetiraj PPO mode NAKON slanja (sprječava curenje na sljedeći poziv)
            rs.nom.dev.ugo.eracun.UBLXmlBuilder.resetPpoMode();
        }
    }

    /**
     * Kreira i šalje E-RAČUN iz izdatnice (SaleItems direktno, bez Order/Retail)
     */
    private void kreirajERacunIzdatnica() {
        // Dohvati podatke o primatelju iz UI
        AccountingCustomerParty customerParty = getCustomerPartyFromUI();

        // Validacija svih obveznih podataka o primatelju
        if (!customerParty.isValid()) {
            // The sale-item path applies the same recipient completeness check as the other send
            // paths.
            JOptionPane.showMessageDialog(this,
                    "Molimo popunite sve podatke o primatelju!\n\n" +
                            "Obavezna polja:\n" +
                            "- OIB\n" +
                            "- VAT broj\n" +
                            "- Naziv\n" +
                            "- Ulica\n" +
                            "- Grad\n" +
                            "- Poštanski broj\n" +
                            "- Država\n\n" +
                            "Ili odaberite testnog kupca iz dropdowna.",
                    "E-RAČUNI - Nedostaju podaci o primatelju",
                    JOptionPane.WARNING_MESSAGE);
            // Nothing has been changed yet, so returning needs no cleanup.
            return;
        }

        // Validacija OIB-a primatelja (matematička provjera)
        if (!isValidOib(customerParty.getOib())) {
            // Same check-digit test; the message explains the ISO 7064 MOD 11-10 rule to the user.
            JOptionPane.showMessageDialog(this,
                    "OIB primatelja nije matematički ispravan!\n\n" +
                            "Uneseni OIB: " + customerParty.getOib() + "\n\n" +
                            "OIB mora imati 11 znamenki i zadovoljiti\n" +
                            "kontrolnu provjeru (ISO 7064, MOD 11-10).\n\n" +
                            "Molimo provjerite OIB i ispravite ga.",
                    "E-RAČUNI - Neispravan OIB",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // KPD VALIDACIJA - OBAVEZNA za e-račune
        java.util.List<String> proizvodiBezKpd = new java.util.ArrayList<>();
        // Invalid codes are collected separately from missing ones.
        java.util.List<String> proizvodiNevalidanKpd = new java.util.ArrayList<>();

        // The same shared KPDLoader instance validates sale-item products.
        rs.nom.dev.ugo.eracun.KPDLoader kpdLoaderIzdatnica =
                rs.nom.dev.ugo.eracun.KPDLoader.getInstance();

        // Iterates the copy made at load time, one Product lookup per line.
        for (SaleItem saleItem : currentSaleItems) {
            Product product = Product.findById(saleItem.getInteger("product_id"));
            // Items whose product no longer exists are skipped by the KPD check.
            if (product != null) {
                String kpd = product.getString("kpd");
                String productName = product.getString("name");

                // Like the other paths, only the plain kpd column is validated.
                if (kpd == null || kpd.trim().isEmpty()) {
                    proizvodiBezKpd.add(productName);
                } else {
                    // Validacija KPD šifre protiv KPD klasifikacije
                    String validationError = kpdLoaderIzdatnica.validate(kpd);
                    // Any non-null message from validate marks the code invalid.
                    if (validationError != null) {
                        proizvodiNevalidanKpd.add(productName + " (" + kpd + ")");
                    }
                }
            }
        }

        // Provjera: Svi proizvodi moraju imati KPD
        if (!proizvodiBezKpd.isEmpty()) {
            // Missing codes are reported first, capped at ten names.
            StringBuilder sb = new StringBuilder();
            sb.append("Sljedeći proizvodi nemaju unesenu KPD šifru:\n\n");
            // Lists the first ten products; the rest are summarised as a count.
            for (int i = 0; i < Math.min(proizvodiBezKpd.size(), 10); i++) {
                sb.append("• ").append(proizvodiBezKpd.get(i)).append("\n");
            }
            if (proizvodiBezKpd.size() > 10) {
                sb.append("... i još ").append(proizvodiBezKpd.size() - 10).append(" proizvoda\n");
            }
            sb.append("\nKPD šifra je OBAVEZNA za e-račune.\n");
            sb.append("Molimo unesite KPD šifru za sve proizvode u šifrarniku.");

            // Error dialog; sending stops after it closes.
            JOptionPane.showMessageDialog(this,
                    sb.toString(),
                    "E-RAČUNI - Nedostaje KPD šifra",
                    JOptionPane.ERROR_MESSAGE);
            // One product without a code blocks the whole sale-item send.
            return;
        }

        // Provjera: KPD mora postojati u klasifikaciji
        if (!proizvodiNevalidanKpd.isEmpty()) {
            // Invalid codes are listed as "name (code)".
            StringBuilder sb = new StringBuilder();
            sb.append("Sljedeći proizvodi imaju KPD šifru koja ne postoji u KPD klasifikaciji:\n\n");
            for (int i = 0; i < Math.min(proizvodiNevalidanKpd.size(), 10); i++) {
                sb.append("• ").append(proizvodiNevalidanKpd.get(i)).append("\n");
            }
            if (proizvodiNevalidanKpd.size() > 10) {
                sb.append("... i još ").append(proizvodiNevalidanKpd.size() - 10).append(" proizvoda\n");
            }
            sb.append("\nKPD šifra mora postojati u službenoj KPD klasifikaciji.\n");
            sb.append("Molimo ispravite KPD šifre u šifrarniku proizvoda.");

            JOptionPane.showMessageDialog(this,
                    sb.toString(),
                    "E-RAČUNI - Nevalidna KPD šifra",
                    JOptionPane.ERROR_MESSAGE);
            // Stops before confirmation, so no network call is made.
            return;
        }

        // Prikaži custom confirm dialog
        boolean[] confirmed = {false};
        // Modal confirmation titled for sale items.
        JDialog confirmDialog = new JDialog(this, "E-RAČUNI - Potvrda (Izdatnica)", true);
        confirmDialog.setLayout(new BorderLayout(10, 10));
        confirmDialog.setSize(575, 288);
        confirmDialog.setLocationRelativeTo(this);

        // Shows the number of copied sale items that will be sent.
        String htmlMessage = "<html><div style='text-align: center; padding: 20px;'>" +
                "<p style='font-size: 20px; font-weight: bold; color: #2c3e50; margin-bottom: 15px;'>E-RAČUN POTVRDA (IZDATNICA)</p>" +
                "<p style='font-size: 18px; color: #34495e; line-height: 1.5;'>Želite li poslati ovaj račun na<br><span style='color: #3498db; font-weight: bold;'>E-RAČUN platformu</span>?</p>" +
                "<p style='font-size: 14px; color: #7f8c8d;'>Broj stavki: " + currentSaleItems.size() + "</p>" +
                "</div></html>";
        JLabel messageLabel = new JLabel(htmlMessage);
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        confirmDialog.add(messageLabel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 10, 0));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));

        JButton daButton = new JButton("DA");
        daButton.setFont(new Font("Arial", Font.BOLD, 24));
        daButton.setPreferredSize(new Dimension(200, 60));
        daButton.setBackground(new Color(46, 204, 113));
        daButton.setForeground(Color.WHITE);
        daButton.setFocusPainted(false);
        daButton.setBorderPainted(false);
        daButton.setOpaque(true);
        daButton.addActionListener(e -> {
            confirmed[0] = true;
            confirmDialog.dispose();
        });

        JButton neButton = new JButton("NE");
        neButton.setFont(new Font("Arial", Font.BOLD, 24));
        neButton.setPreferredSize(new Dimension(200, 60));
        neButton.setBackground(new Color(231, 76, 60));
        neButton.setForeground(Color.WHITE);
        neButton.setFocusPainted(false);
        neButton.setBorderPainted(false);
        neButton.setOpaque(true);
        neButton.addActionListener(e -> {
            confirmed[0] = false;
            confirmDialog.dispose();
        });

        buttonPanel.add(daButton);
        buttonPanel.add(neButton);
        confirmDialog.add(buttonPanel, BorderLayout.SOUTH);

        // Blocks until the user answers.
        confirmDialog.setVisible(true);

        // Any answer other than DA returns with nothing sent.
        if (!confirmed[0]) {
            return;
        }

        // Dohvati URL priloga iz UI ako je unesen ručno (a nije file)
        String attUrl = null;
        // File first, then URL: the URL is read only when no Base64 data exists and the field is
        // shown.
        if ((attachmentBase64 == null || attachmentBase64.isEmpty()) && txtAttachmentUrl.isVisible()) {
            attUrl = txtAttachmentUrl.getText().trim();
            // A URL without an http or https prefix becomes null rather than being sent.
            if (attUrl.isEmpty() || (!attUrl.startsWith("http://") && !attUrl.startsWith("https://"))) {
                attUrl = null;
            }
        }

        // Prikaži info poruku o slanju (bez gumba)
        JOptionPane loadingPane = new JOptionPane("Slanje je u tijeku...", JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.DEFAULT_OPTION, null, new Object[0], null);
        // Non-modal notice built the same way as in the other paths.
        JDialog loadingDialog = loadingPane.createDialog(this, "E-RAČUNI");
        loadingDialog.setModal(false);
        loadingDialog.setVisible(true);
        loadingDialog.paint(loadingDialog.getGraphics());

        // The finally block resets PPO mode after this send as well.
        try {
            // Postavi custom datum isporuke ako je checkbox selektiran
            if (chkEditDeliveryDate.isSelected() && spinnerDeliveryDate != null) {
                // The spinner value is cast to Date from the date model.
                java.util.Date deliveryDate = (java.util.Date) spinnerDeliveryDate.getValue();
                rs.nom.dev.ugo.eracun.UBLXmlBuilder.setCustomDeliveryDate(deliveryDate);
                System.out.println("E-RAČUNI IZDATNICA - Custom datum isporuke: " + deliveryDate);
            } else {
                rs.nom.dev.ugo.eracun.UBLXmlBuilder.resetCustomDeliveryDate();
            }

            // Postavi PPO mode
            rs.nom.dev.ugo.eracun.UBLXmlBuilder.setPpoMode(chkPPO != null && chkPPO.isSelected());

            // Šalji na E-RAČUN API (za izdatnicu)
            System.out.println("E-RAČUNI - Pokrećem sendERacunFromSaleItems() za izdatnicu...");
            // Blank reference fields are sent as null.
            String orderReference = txtOrderReference != null ? txtOrderReference.getText().trim() : null;
            String despatchReference = txtDespatchReference != null ? txtDespatchReference.getText().trim() : null;
            if (orderReference != null && orderReference.isEmpty()) orderReference = null;
            if (despatchReference != null && despatchReference.isEmpty()) despatchReference = null;

            // Shared service singleton; this path uses its sale-item entry point.
            rs.nom.dev.ugo.eracun.ERacunService service = rs.nom.dev.ugo.eracun.ERacunService.getInstance();
            // Passes the copied items with the attachment fields, references and note; PPO mode
            // and delivery date reach the builder through its static state.
            rs.nom.dev.ugo.eracun.ERacunResponse response = service.sendERacunFromSaleItems(
                currentSaleItems,
                customerParty,
                attUrl,
                attachmentBase64,
                attachmentFilename,
                attachmentMimeType,
                orderReference,
                despatchReference,
                generalNote
            );

            // Closes the notice before the outcome dialogs.
            loadingDialog.dispose();

            // Failed responses fall to the error message and keep the dialog open.
            if (response.isSuccess()) {
                // Uspješno poslan
                String documentId = response.getDocumentId();
                // The ID's runtime type decides how the callback receives it.
                Object eracunId = response.getEracunId();
                String brRacuna = response.getBrRacuna();

                System.out.println("✅ E-RAČUN uspješno poslan! Document ID: " + documentId);
                System.out.println("E-RAČUNI - ERacun ID: " + eracunId + ", br_racuna: " + brRacuna);

                // Log uspješnog slanja E-RAČUN iz izdatnice
                Log.logERacun(Log.ACTION.ERACUN_STAVKE_EDIT,
                    "E-RAČUN Izdatnica poslan - documentId: " + documentId +
                    ", brRacuna: " + brRacuna +
                    ", kupac: " + txtCustomerName.getText());

                // Custom success dialog
                JDialog successDialog = new JDialog(this, "E-RAČUNI - Uspjeh (Izdatnica)", true);
                // Modal success dialog; the callback runs from its OK handler.
                successDialog.setLayout(new BorderLayout(10, 10));
                successDialog.setSize(520, 350);
                successDialog.setLocationRelativeTo(this);

                String htmlSuccessMessage = "<html><div style='text-align: center; padding: 15px 20px;'>" +
                        "<p style='font-size: 28px; color: #27ae60; margin: 5px 0 10px 0;'>✅</p>" +
                        "<p style='font-size: 19px; font-weight: bold; color: #27ae60; margin: 5px 0 15px 0;'>E-RAČUN uspješno poslan!</p>" +
                        "<div style='text-align: left; background-color: #ecf0f1; padding: 15px; border-radius: 5px; margin: 10px 30px;'>" +
                        "<p style='font-size: 16px; color: #2c3e50; margin: 8px 0;'><b>Document ID:</b> <span style='color: #3498db;'>" + documentId + "</span></p>" +
                        "<p style='font-size: 16px; color: #2c3e50; margin: 8px 0;'><b>Br. računa:</b> <span style='color: #3498db;'>" + brRacuna + "</span></p>" +
                        "</div>" +
                        "<p style='font-size: 15px; color: #7f8c8d; margin-top: 15px;'>Podaci spremljeni u eracun tablicu.</p>" +
                        "</div></html>";
                JLabel successLabel = new JLabel(htmlSuccessMessage);
                successLabel.setHorizontalAlignment(SwingConstants.CENTER);
                successDialog.add(successLabel, BorderLayout.CENTER);

                JPanel okPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
                okPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));

                JButton okButton = new JButton("OK");
                okButton.setFont(new Font("Arial", Font.BOLD, 20));
                okButton.setPreferredSize(new Dimension(150, 50));
                okButton.setBackground(new Color(46, 204, 113));
                okButton.setForeground(Color.WHITE);
                okButton.setFocusPainted(false);
                okButton.setBorderPainted(false);
                okButton.setOpaque(true);
                // OK closes the success dialog, sets confirmed, disposes this dialog and then
                // calls the callback, so this path reports success both ways.
                okButton.addActionListener(e -> {
                    successDialog.dispose();

                    // Postavi confirmed flag
                    this.confirmed = true;

                    // Zatvori ovaj dialog
                    this.dispose();

                    // Log potvrde
                    System.out.println("E-RAČUNI - E-Račun iz izdatnice uspješno kreiran. ERacun ID: " + eracunId + ", Document ID: " + documentId);

                    // Pozovi callback ako je postavljen - šalje eracunId i documentId
                    if (successCallback != null) {
                        // Only Long and Integer IDs are converted; a null or any other type
                        // reaches the callback as 0, for example Integer 42 gives 42L while null
                        // gives 0.
                        long eracunIdLong = 0;
                        if (eracunId instanceof Long) {
                            eracunIdLong = (Long) eracunId;
                        } else if (eracunId instanceof Integer) {
                            eracunIdLong = ((Integer) eracunId).longValue();
                        }
                        // The callback runs after this dialog is disposed, on the event thread.
                        successCallback.onSuccess(eracunIdLong, documentId);
                    }
                });

                okPanel.add(okButton);
                successDialog.add(okPanel, BorderLayout.SOUTH);

                // Blocks until the success dialog is closed.
                successDialog.setVisible(true);

            } else {
                // A failed response leaves the dialog open for another attempt.
                JOptionPane.showMessageDialog(this,
                        "Greška kod slanja E-RAČUNA!\n\n" + response.getMessage(),
                        "E-RAČUNI - Greška",
                        JOptionPane.ERROR_MESSAGE);
            }

        } catch (Exception ex) {
            // Exceptions from building or sending close the notice and show the error text.
            loadingDialog.dispose();
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this,
                    "❌ Greška: " + ex.getMessage(),
                    "E-RAČUNI - Greška",
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            // Resetiraj PPO mode NAKON slanja (sprječava curenje na sljedeći poziv)
            rs.nom.dev.ugo.eracun.UBLXmlBuilder.resetPpoMode();
        }
    }



    /**
     * Izvozi XML na disk
     * Podržava obje vrste radova: Order-based (servis) i RetailItems (maloprodaja)
     */
    private void izvoziXml() {
        // Provjeri da li postoji Order ili RetailItems
        if (currentOrder == null && (currentRetailItems == null || currentRetailItems.isEmpty()) && (currentSaleItems == null || currentSaleItems.isEmpty())) {
            // Export needs the same loaded data as sending; with no source there is nothing to
            // export.
            JOptionPane.showMessageDialog(this,
                    "Nema učitanog računa!",
                    "E-RAČUNI - Greška",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // File chooser za spremanje
        JFileChooser fileChooser = new JFileChooser();
        // A new save chooser is created on each export.
        fileChooser.setDialogTitle("Spremi UBL XML");
        // Proposes a unique default name from the current epoch milliseconds, such as
        // eracun_1700000000000.xml.
        fileChooser.setSelectedFile(new java.io.File("eracun_" + System.currentTimeMillis() + ".xml"));

        // Blocks until the user saves or cancels; cancelling skips everything below, including the
        // PPO reset, since nothing was set.
        int result = fileChooser.showSaveDialog(this);
        // All builder state is set inside this block, and its finally block undoes PPO mode.
        if (result == JFileChooser.APPROVE_OPTION) {
            // Delivery date and PPO mode are set before the recipient check, so the finally block
            // below is what resets PPO on early return.
            try {
                // Postavi custom datum isporuke ako je checkbox selektiran
                if (chkEditDeliveryDate.isSelected() && spinnerDeliveryDate != null) {
                    // Uses the spinner date only while "Uredi" is ticked.
                    java.util.Date deliveryDate = (java.util.Date) spinnerDeliveryDate.getValue();
                    rs.nom.dev.ugo.eracun.UBLXmlBuilder.setCustomDeliveryDate(deliveryDate);
                    System.out.println("E-RAČUNI IZVOZ - Custom datum isporuke: " + deliveryDate);
                } else {
                    // Otherwise clears any custom date left in the builder from earlier calls.
                    rs.nom.dev.ugo.eracun.UBLXmlBuilder.resetCustomDeliveryDate();
                }

                // Postavi PPO mode
                rs.nom.dev.ugo.eracun.UBLXmlBuilder.setPpoMode(chkPPO != null && chkPPO.isSelected());

                // Dohvati potrebne podatke za XML generiranje
                java.util.Date dueDate = (java.util.Date) spinnerDueDate.getValue();
                // Reads the current form values at export time.
                AccountingCustomerParty customerParty = getCustomerPartyFromUI();

                // Validacija customer podataka
                if (!customerParty.isValid()) {
                    // Export requires only a complete recipient; the OIB check digit and KPD
                    // checks of the send paths are not run here.
                    JOptionPane.showMessageDialog(this,
                            "Svi podaci o primatelju moraju biti popunjeni!",
                            "E-RAČUNI - Greška",
                            JOptionPane.ERROR_MESSAGE);
                    // Returning from inside try still runs finally, so PPO mode is reset even on
                    // this early exit.
                    return;
                }

                // Dohvati attachment URL ako je unesen ručno (ne file)
                String attachmentUrl = null;
                // The same file-before-URL rule as the send paths.
                if ((attachmentBase64 == null || attachmentBase64.isEmpty()) && txtAttachmentUrl.isVisible()) {
                    attachmentUrl = txtAttachmentUrl.getText().trim();
                    // Invalid URLs are dropped silently for export as well.
                    if (attachmentUrl.isEmpty() || (!attachmentUrl.startsWith("http://") && !attachmentUrl.startsWith("https://"))) {
                        attachmentUrl = null;
                    }
                }

                // Dohvati referentne brojeve
                String orderReference = txtOrderReference != null ? txtOrderReference.getText().trim() : null;
                // References are trimmed, and blanks become null before XML generation.
                String despatchReference = txtDespatchReference != null ? txtDespatchReference.getText().trim() : null;
                if (orderReference != null && orderReference.isEmpty()) orderReference = null;
                if (despatchReference != null && despatchReference.isEmpty()) despatchReference = null;

                // ORDER ILI RETAIL PRISTUP
                String xml;
                // Uses the Order builder when an Order exists or when no retail list is set. The
                // sale-item source has no Order but a null retail list, so it reaches the Order
                // builder with currentOrder null; retail export happens only when currentOrder is
                // null and currentRetailItems is not.
                if (currentOrder != null || currentRetailItems == null) {
                    // Režim servisa - koristi Order metodu; izdatnica (bez Order-a) daje svoje
                    // stavke kroz currentSaleItems, koje ta metoda uzima umjesto Order-ovih
                    xml = rs.nom.dev.ugo.eracun.UBLXmlBuilder.generateUBLXmlFromOrder(
                            currentOrder,
                            dueDate,
                            customerParty,
                            attachmentUrl,
                            currentSaleItems,
                            orderReference,
                            despatchReference
                    );
                } else {
                    // Režim maloprodaje - koristi RetailItems metodu
                    xml = rs.nom.dev.ugo.eracun.UBLXmlBuilder.generateUBLXmlFromRetailItems(
                            currentRetailItems,
                            dueDate,
                            customerParty,
                            attachmentUrl
                    );
                }

                // ========================================================================
                // AUTOMATSKI GENERIRAJ PDF VIZUALIZACIJU
                // Uvijek dodaj PDF kao prilog
                // ========================================================================
                String pdfBase64ForAttachment = null;
                // Both PDF values stay null if generation fails, which skips the PDF insertion
                // below.
                String pdfFilenameForAttachment = null;

                // PDF generation failures are caught here, so the XML is still exported without
                // the preview.
                try {
                    System.out.println("E-RAČUNI IZVOZ - Pokrećem generiranje PDF vizualizacije...");
                    
                    // Generiraj PDF u memoriji i enkodiraj u Base64
                    byte[] pdfBytes = rs.nom.dev.ugo.eracun.ERacunPdfGenerator.generatePdfToBytes(xml);
                    // The PDF is generated from the XML just built, so it matches the exported
                    // invoice content.
                    pdfBase64ForAttachment = java.util.Base64.getEncoder().encodeToString(pdfBytes);

                    // Generiraj filename za PDF attachment
                    pdfFilenameForAttachment = "racun_preview_" + System.currentTimeMillis() + ".pdf";

                    // Logs the generated PDF's file name and size in bytes.
                    System.out.println("E-RAČUNI IZVOZ - PDF vizualizacija generirana: " + pdfFilenameForAttachment + " (" + pdfBytes.length + " bytes)");

                } catch (Exception pdfEx) {
                    // Only logged; the export continues without the PDF attachment.
                    System.err.println("E-RAČUNI IZVOZ - Upozorenje: Nije moguće generirati PDF vizualizaciju: " + pdfEx.getMessage());
                    pdfEx.printStackTrace();
                }

                // Umetni PDF attachment u XML (prije AccountingSupplierParty)
                if (pdfBase64ForAttachment != null && pdfFilenameForAttachment != null) {
                    // Locates the insertion point by plain text search, so the builder's output
                    // must contain this exact tag text with the cac prefix.
                    int supplierPos = xml.indexOf("<cac:AccountingSupplierParty>");
                    // The attachment is inserted only when the tag is found past index 0; a
                    // missing tag just logs an error and leaves the XML unchanged.
                    if (supplierPos > 0) {
                        StringBuilder pdfAttachmentXml = new StringBuilder();
                        pdfAttachmentXml.append("\n");
                        // A null URL makes appendAttachment write the embedded Base64 form, with
                        // the PDF MIME type.
                        rs.nom.dev.ugo.eracun.UBLXmlBuilder.appendAttachment(pdfAttachmentXml, null, pdfBase64ForAttachment,
                                pdfFilenameForAttachment, "application/pdf");

                        String beforeSupplier = xml.substring(0, supplierPos);
                        String afterSupplier = xml.substring(supplierPos);
                        // Splices the fragment in front of the supplier element; for example, a
                        // tag found at index 900 keeps characters 0 to 899, then the newline and
                        // attachment, then the rest.
                        xml = beforeSupplier + pdfAttachmentXml.toString() + afterSupplier;
                        System.out.println("E-RAČUNI IZVOZ - PDF vizualizacija dodana u XML (prije AccountingSupplierParty)");
                    } else {
                        // Logged only; the export still writes the XML without the PDF.
                        System.err.println("E-RAČUNI IZVOZ - GREŠKA: Nije pronađen <cac:AccountingSupplierParty> tag!");
                    }
                } else {
                    // Reports which of the two PDF values was missing, as true or false flags.
                    System.err.println("E-RAČUNI IZVOZ - PDF attachment nije generiran (pdfBase64="
                            + (pdfBase64ForAttachment != null) + ", filename=" + (pdfFilenameForAttachment != null)
                            + ")");
                }

                // Ako je korisnik ručno učitao Base64 prilog, dodaj ga također
                if (attachmentBase64 != null && !attachmentBase64.isEmpty() && attachmentFilename != null) {
                    // Pronađi poziciju nakon zadnjeg AdditionalDocumentReference
                    int lastAttachmentEnd = xml.lastIndexOf("</cac:AdditionalDocumentReference>");
                    // A value of -1 means no insertion point was found, and the user file is then
                    // not added.
                    int insertPos;
                    // Inserts after the last AdditionalDocumentReference closing tag, which is the
                    // PDF attachment when it was added, so the user file follows it.
                    if (lastAttachmentEnd > 0) {
                        // Moves past the whole closing tag so the new element starts after it
                        // rather than inside it.
                        insertPos = lastAttachmentEnd + "</cac:AdditionalDocumentReference>".length();
                    } else {
                        // Ako nema attachmenta, umetni prije AccountingSupplierParty
                        int supplierPos = xml.indexOf("<cac:AccountingSupplierParty>");
                        // With no earlier attachment, falls back to just before the supplier
                        // element, the same spot the PDF would use.
                        insertPos = supplierPos > 0 ? supplierPos : -1;
                    }
                    
                    // Only a positive position leads to insertion.
                    if (insertPos > 0) {
                        StringBuilder attachmentXml = new StringBuilder();
                        attachmentXml.append("\n");
                        // Uses the file's own MIME type detected at load, with a null URL for the
                        // embedded form.
                        rs.nom.dev.ugo.eracun.UBLXmlBuilder.appendAttachment(attachmentXml, null, attachmentBase64, 
                            attachmentFilename, attachmentMimeType);
                        
                        String beforeInsert = xml.substring(0, insertPos);
                        String afterInsert = xml.substring(insertPos);
                        // Rebuilds the string around the insertion point; the document order is
                        // then PDF preview, user file, supplier party.
                        xml = beforeInsert + attachmentXml.toString() + afterInsert;
                    }
                    // Logged once the manual-attachment branch has run.
                    System.out.println("E-RAČUNI IZVOZ - Dodan ručni Base64 prilog u XML: " + attachmentFilename);
                }

                // Spremi na disk
                File file = fileChooser.getSelectedFile();
                // Writes UTF-8 bytes, replacing any existing file at the chosen path without
                // asking.
                java.nio.file.Files.write(file.toPath(),
                        xml.getBytes(java.nio.charset.StandardCharsets.UTF_8));

                // Shows the full path written, so the user can find the file.
                JOptionPane.showMessageDialog(this,
                        "XML uspješno izvezen:\n" + file.getAbsolutePath(),
                        "E-RAČUNI - Uspjeh",
                        JOptionPane.INFORMATION_MESSAGE);

            } catch (Exception ex) {
                // Write errors, builder errors and other failures end here with a message; PPO is
                // still reset in finally.
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this,
                        "Greška kod izvoza: " + ex.getMessage(),
                        "E-RAČUNI - Greška",
                        JOptionPane.ERROR_MESSAGE);
            } finally {
                // Resetiraj PPO mode NAKON izvoza (sprječava curenje na sljedeći poziv)
                rs.nom.dev.ugo.eracun.UBLXmlBuilder.resetPpoMode();
            }
        }
    }

    /**
     * Prikazuje uspješan odgovor nakon slanja računa
     */
    private void prikaziUspjeh(ERacunResponse response) {
        // Modal dialog that shows the response's external status and, when the response carries a
        // QR code, a caption for it.
        JDialog successDialog = new JDialog(this, "E-RAČUNI - Uspjeh", true);
        successDialog.setLayout(new BorderLayout(15, 15));
        successDialog.setSize(500, 350);
        successDialog.setLocationRelativeTo(this);

        // Sadržaj
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        // The white content panel on a vertical BoxLayout stacks the labels centred.
        contentPanel.setBackground(Color.WHITE);

        // Ikona uspjeha
        JLabel lblSuccess = new JLabel("✅ E-RAČUN uspješno poslan!");
        lblSuccess.setFont(new Font("Arial", Font.BOLD, 20));
        lblSuccess.setForeground(new Color(39, 174, 96));
        // Centre alignment on each label is what centres it within the Y_AXIS box.
        lblSuccess.setAlignmentX(Component.CENTER_ALIGNMENT);
        contentPanel.add(lblSuccess);

        // Two consecutive 20-pixel struts leave a 40-pixel gap between the heading and the status
        // line.
        contentPanel.add(Box.createVerticalStrut(20));

        contentPanel.add(Box.createVerticalStrut(20));

        // Status
        JLabel lblStatus = new JLabel("Status: " + response.getExternalStatus());
        // The status line shows getExternalStatus from the response, or "null" when it is absent.
        lblStatus.setAlignmentX(Component.CENTER_ALIGNMENT);
        contentPanel.add(lblStatus);

        contentPanel.add(Box.createVerticalStrut(20));

        // QR kod ako postoji
        if (response.getQrCode() != null && !response.getQrCode().isEmpty()) {
            // TODO: Prikazati QR kod
            JLabel lblQr = new JLabel("QR Kod:");
            // Added only when the QR code string is non-null and non-empty; the label is a caption
            // text.
            lblQr.setAlignmentX(Component.CENTER_ALIGNMENT);
            contentPanel.add(lblQr);
        }

        successDialog.add(contentPanel, BorderLayout.CENTER);

        // Gumbi
        JPanel btnPanel = new JPanel();
        JButton btnClose = new JButton("Zatvori");
        btnClose.setPreferredSize(new Dimension(120, 40));
        // Closing only disposes this dialog; no flags or callbacks are involved.
        btnClose.addActionListener(e -> successDialog.dispose());
        btnPanel.add(btnClose);

        successDialog.add(btnPanel, BorderLayout.SOUTH);

        // Blocks until Zatvori or the window close button is pressed.
        successDialog.setVisible(true);
    }
    //endregion Send Methods

    // ============================================================================
    // VALIDACIJA OIB-a po ISO 7064 (MOD 11-10)
    // ============================================================================
    private boolean isValidOib(String oib) {
        // Anything but exactly 11 characters fails at once, including null.
        if (oib == null || oib.length() != 11) {
            return false;
        }
        // Every character must be a digit before the arithmetic runs, so "1234567890A" is rejected
        // here.
        for (char c : oib.toCharArray()) {
            if (!Character.isDigit(c)) {
                return false;
            }
        }

        // MOD 11-10 algoritam
        int a = 10;
        // Processes the first ten digits; the eleventh is the check digit compared at the end.
        for (int i = 0; i < 10; i++) {
            int digit = Character.getNumericValue(oib.charAt(i));
            // Adds the digit to the running value modulo 10.
            a = (a + digit) % 10;
            // A zero result becomes 10, so the doubling step never yields 0.
            if (a == 0) a = 10;
            // Doubles modulo 11. For ten zero digits the running value goes 9, 7, 3, 6, 1, 2, 4,
            // 8, 5, 10, so the check digit is 11 - 10 = 1 and "00000000001" passes.
            a = (a * 2) % 11;
        }
        // The check digit is 11 minus the final running value, which lies between 1 and 10.
        int kontrolna = 11 - a;
        // A final running value of 1 would give 10, which is mapped to 0 so the check digit is
        // always a single digit.
        if (kontrolna == 10) kontrolna = 0;

        int zadnjaZnamenka = Character.getNumericValue(oib.charAt(10));
        // The OIB is valid only when the computed digit equals the last character's digit.
        return kontrolna == zadnjaZnamenka;
    }

    // ============================================================================
    // SETTER I GETTER ZA NAPOMENU RAČUNA (generalNote)
    // ============================================================================
    /**
     * Postavi gotovu napomenu računa (preview/informacija).
     * Napomena se prikazuje u lblGeneralNote panelu.
     * @param note Tekst napomene računa
     */
    public void setGeneralNote(String note) {
        // Always stores the note, even when it is null or blank; the send paths pass this stored
        // value to the service.
        this.generalNote = note;
        // The label changes only for non-blank text, so setting null or a blank note leaves the
        // previously displayed note on screen.
        if (lblGeneralNote != null && note != null && !note.trim().isEmpty()) {
            // Shows the trimmed text, while the untrimmed value stays in generalNote for sending.
            lblGeneralNote.setText("📝 Napomena: " + note.trim());
        }
    }

    /**
     * Dohvati napomenu računa.
     * @return Tekst napomene ili null ako nije postavljena
     */
    public String getGeneralNote() {
        // Returns exactly what was last stored, untrimmed, or null if setGeneralNote was never
        // called.
        return generalNote;
    }
}
