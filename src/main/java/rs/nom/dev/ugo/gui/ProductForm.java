/*
 * Shows a modal Swing dialog that creates or edits either a product with its list of article
 * quantities, or a retail article, and saves it through ActiveJDBC models. The boolean-flag
 * constructor builds every widget, fills the lookup combos from the database and lays out the form
 * for the chosen mode. The Product and URetailItem constructors first delegate to it, then load
 * their record into the fields and set edit to true. The OK handler validates KPD codes, copies
 * the fields back into pr or ar inside a transaction, and writes extra rows as needed: the
 * product's item rows, a Zopc price-change row or an articles_rucno stock row. Document listeners
 * copy the main price into the price-on-day and anchor-price fields, and the shared productItems
 * list backs the item table.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.eracun.KPDLoader;
import rs.nom.dev.ugo.models.ArtShowGr;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.ArticleGroup;
import rs.nom.dev.ugo.models.KeubArticleGroup;
import rs.nom.dev.ugo.models.Printer;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductGroup;
import rs.nom.dev.ugo.models.ProductItem;
import rs.nom.dev.ugo.models.TaxGroup;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.models.Zopc;
import rs.nom.dev.ugo.print.AsciiDocMakerRetail;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.umodels.URetailItem;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Utils;

/**
 * The retail flag passed at construction decides the whole shape of the dialog: when false it
 * edits the Product in pr and shows the four-column product layout, and when true it edits the
 * Article in ar with the GridBagLayout form. Many widgets are created for both modes but placed on
 * the panel in only one, so their values are read and saved only by the matching branch of the OK
 * handler.
 */
public class ProductForm extends JDialog {

    JLabel jLabelNazivNaEkranu = new JLabel();
    JLabel jLabelGrupaProizvoda = new JLabel();
    JLabel jLabelProdajnaCijena = new JLabel();
    JLabel jLabelProdajnaCijenaValuta = new JLabel();
    JLabel jLabelPoreznaGrupa = new JLabel();
    JLabel jLabelNaziv = new JLabel(Language.get("Naziv na računu"));
    JLabel jLabelCijenaHH1 = new JLabel();
    JLabel jLabelCijenaHH2 = new JLabel();
    JLabel jLabelCijenaHH3 = new JLabel();
    JLabel jLabel9 = new JLabel();
    JLabel jLabelVidljiv = new JLabel();

        // Redak 1: dvije labele i njihova polja
    JLabel jLabelCijenaNaDan       = new JLabel();
    /**
     * A document listener on jTextFieldPrice rewrites this field on every price edit, whether or
     * not edit is set, so typing a new sale price discards whatever was entered here. The edit
     * constructors set it again after loading the price, from cijena_na_dan or, failing that, from
     * the price itself.
     */
    JTextField jTextCijenaNaDan    = new JTextField();
    JLabel jLabelDatumCijene       = new JLabel();
    /**
     * Kept in dd.MM.yyyy form by attachSimpleDatePicker, which installs a strict verifier and a
     * spinner popup. On OK an empty value is stored as null and any other text goes through
     * parseDate.
     */
    JTextField jTextDatumCijene    = new JTextField();

     // potvrdni “ispiši labele” checkbox
    JLabel jLabelIspisLabeleDan     = new JLabel();
    /**
     * Saved as checkbox_labela on retail articles outside isUgo mode; in isUgo mode the OK handler
     * stores false regardless. The printAllNaDan button reads the flag from ar, not from this
     * checkbox, so a change here counts for printing only after it has been written into ar.
     */
    JCheckBox jCheckBoxIspisLabeleDan = new JCheckBox();

    // Redak 2: “Sidrena cijena” + “Sidreni dan”
    JLabel jLabelSidrenaCijena    = new JLabel();
    /**
     * While edit is false, a second price listener copies every price change into this field; once
     * edit is true the typed value is kept. On OK, readSidrenaCijena turns it into sidrena_cijena
     * and falls back to the sale price when the text is empty or not a number.
     */
    JTextField jTextSidrenaCijena = new JTextField();
    JLabel jLabelSidreniDan       = new JLabel();
    /**
     * Starts with the column default read from the database, or today's date when that cannot be
     * read. On OK, readSidreniDan stores it as sidreni_dan, using the current moment for empty or
     * malformed text.
     */
    JTextField jTextSidreniDan    = new JTextField();
    
    JLabel jLabelNazivUKuhinji = new JLabel(Language.get("Naziv u kuhinji"));
    JLabel jLabelRedosljed = new JLabel();
    JLabel jLabelBezPopusta = new JLabel();
    JLabel jLabelTouchBoja = new JLabel();
    JLabel jLabelIspisBiljeske = new JLabel();
    JLabel jLabelBiljeska = new JLabel();
    JLabel jLabelTouchBojaFonta = new JLabel();
    JLabel jLabelBojaKucanja = new JLabel();
    JLabel jLabelPoreznaGrupaDostava = new JLabel();
    JLabel jLabelTouchNaziv = new JLabel();
    /**
     * calculatePrice overwrites the four happy-hour price fields with the main price when the
     * dialog opens and whenever the price field loses focus. Only the first three are placed on
     * the product form, but the OK handler parses and saves all four, so this hidden field must
     * hold a number.
     */
    JTextField jTextFieldPrice_1 = new JTextField();
    JTextField jTextFieldPrice_2 = new JTextField();
    JTextField jTextFieldPrice_3 = new JTextField();
    JTextField jTextFieldPrice_4 = new JTextField();
    JCheckBox jCheckBoxVisible = new JCheckBox();
    JLabel jLabelShowDetailsAuto = new JLabel(Language.get("Detalji automatski"));
    JCheckBox jCheckBoxDetailsAuto = new JCheckBox();
    /**
     * Parsed with Integer.parseInt on OK; text that is not an integer, such as an empty field or
     * 2.5, is saved as 0.
     */
    JTextField jTextFieldSortOrder = new JTextField();
    JCheckBox jCheckBoxNoDiscount = new JCheckBox();
    JCheckBox jCheckBoxPrintNote = new JCheckBox();
    JTextField jTextFieldNote = new JTextField();
    JLabel jLabelPriceBuy = new JLabel();
    JLabel jLabelAmount = new JLabel();
    JLabel jLabelUnit = new JLabel();
    JLabel jLabelPrinter = new JLabel(Language.get("Štampač"));
    JLabel jLabelPovn = new JLabel(Language.get("Povratna naknada"));
    JLabel jLabelArticleGroups = new JLabel(Language.get("Grupa artikla"));
    JCheckBox jCheckIsService = new JCheckBox();
    JTextField jTextFieldName = new JTextField();
    JTextField jTextNazivUKuhinji = new JTextField();
    /**
     * Created only in the retail branch of the boolean constructor, so it stays null in product
     * mode; the URetailItem constructor and the retail save path dereference it.
     */
    JTextField jTextFieldBarcode;
    JTextField  jTextNameLong = new JTextField();
    /**
     * A new record starts with buy price 1 and sale price 2. The sale price text is also copied
     * into the price-on-day and anchor-price fields during construction.
     */
    JTextField jTextPriceBuy = new JTextField(new BigDecimal(1).toString());
    JTextField jTextAmount = new JTextField();
    JTextField jTextUnit = new JTextField();
    /**
     * Created and filled only in product mode, sorted by name; in retail mode it stays null. On OK
     * the selected group is stored in product_group_id and also in the static pgLock.
     */
    JComboBox productGroups;
    JComboBox taxGroups = new JComboBox();
    JComboBox printers = new JComboBox();
    JComboBox articleGroups = new JComboBox();
    JButton jButtonColor = new JButton();
    JButton jButtonFontColor = new JButton();
    JButton jButtonBojaKucanja = new JButton();
    /**
     * Holds a blank TaxGroup with id 0 at index 0, followed by the same TaxGroup instances that
     * taxGroups holds. Sharing the instances is what lets the tax-group listener select the
     * matching delivery entry with setSelectedItem.
     */
    JComboBox taxGroupsDelivery = new JComboBox();
    JTextField jTextFieldPrice = new JTextField(new BigDecimal(2).toString());
    JTextField jTextFieldPriceValuta = new JTextField();
    JTextField jTextField2 = new JTextField();
    JTextField jTextPovn = new JTextField();
    JTextField jTextTouchNaziv = new JTextField();
    /**
     * Retail unit strings saved as the article's unit. Selection on load goes through
     * JComboBox.setSelectedItem, which leaves the current item in place when a non-editable combo
     * does not contain the stored text.
     */
    JComboBox unit = new JComboBox();
    JLabel jLabelDozvoljeniKalo = new JLabel(Language.get("Dozvoljeni kalo"));
    JTextField jTextDozvoljeniKalo = new JTextField(BigDecimal.ZERO.toString());
    JLabel jLabelKeub = new JLabel(Language.get("KEUB"));
    JCheckBox jCheckKeub = new JCheckBox();
    JLabel jLabelKeubGroup = new JLabel(Language.get("KEUB Grupa"));
    JComboBox jComboBoxKeubGroups = new JComboBox();
    
    JLabel jLabelNNPrefix = new JLabel(Language.get("Prefix na NN"));
    JTextField jTextNNPrefix = new JTextField();

    JLabel jLabelMultiplyPrice = new JLabel(Language.get("Množi sa normativ?"));
    JCheckBox jCheckMultiplyPrice = new JCheckBox();

    JLabel jLabelKPD = new JLabel("KPD:");
    JTextField jTextKPD = new JTextField();

    JLabel jLabelKPDDostava = new JLabel("KPD (dostava):");
    JTextField jTextKPDDostava = new JTextField();

    JLabel jLabelUnts = new JLabel("Jedinična mjera:");
    /**
     * Entries have the form "CODE - label". Only the code before " - " is stored in unts. On load,
     * an entry is chosen when it starts with the stored code followed by a space, so a stored MTK
     * selects "MTK - m2" and not "MTQ - m3"; a null or empty code selects the first entry.
     */
    JComboBox<String> jComboBoxUnts = new JComboBox<>();

    // Suppresses the tax group listener while fields are filled from another product
    private boolean suppressTaxGroupEvents = false;
    /**
     * Written into created_by on every product save.
     */
    String imeKonobara;
    /**
     * Product mode replaces this with a new Product during construction, and the Product
     * constructor then sets it to the record being edited. pr.isNew() therefore tells the name
     * focus listener whether a new product is being entered.
     */
    Product pr = null;
    /**
     * Retail mode starts with a new Article, and the URetailItem constructor replaces it with the
     * item's stored article. The print buttons and the retail OK path read it.
     */
    Article ar = null;
    Zopc zopc = null;
    /**
     * The article's sale price at load time. The OK handler compares it with the new price to
     * decide whether to write a Zopc row; for a new article it stays null, so no Zopc row is
     * written.
     */
    BigDecimal priceOldZopc;
    Boolean retail;
    /**
     * False for a new record and true once a record constructor has loaded one. It governs four
     * things: the anchor-price mirroring, the one-time naziv_cijenik write, the articles_rucno
     * stock log, and which barcode duplicate check the retail save runs.
     */
    Boolean edit = false;
    /**
     * Static, so every dialog in the JVM shares it. OK in product mode stores the chosen product
     * group here, and a later new-product dialog preselects that group when
     * security.lock_product_groups is enabled.
     */
    public static ProductGroup pgLock=null;
    boolean isPrilog = false;
    /**
     * The record constructors clear it while they select the stored tax group, so loading does not
     * show the confirmation message; the listener still copies the choice into the delivery combo.
     */
    boolean askQuestionTaxGroup = true;
    
    /**
     * Working copy of the product's article rows. The table model displays and edits it, and the
     * add, amount and remove buttons change it only in memory. OK in product mode deletes the
     * product's stored rows and saves a new row for each entry here.
     */
    private List<ProductItem> productItems = new ArrayList<ProductItem>();

    /**
     * One day.month.year pattern used by parseDate and by getSidreniDanDefaultFromDb when it
     * reformats the column default.
     */
    private static final java.time.format.DateTimeFormatter DTF = java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Interprets the text as a calendar day and returns the Date for local midnight of that day in
     * the system time zone. Text that does not fit dd.MM.yyyy throws DateTimeParseException, so
     * callers that need a fallback, such as readSidreniDan, catch it.
     */
    public static Date parseDate(String dateStr) {
        LocalDate localDate = LocalDate.parse(dateStr, DTF);
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Parses the sidrena cijena field, falling back to the given value (current price). */
    private BigDecimal readSidrenaCijena(BigDecimal fallback) {
        String s = jTextSidrenaCijena.getText();
        if (s == null || s.trim().isEmpty()) return fallback;
        try {
            return new BigDecimal(s.replaceAll(",", "."));
        } catch (Exception ex) {
            return fallback;
        }
    }
    /**
 * Reads the database column default of sidreni_dan from information_schema.
 * Returns dd.MM.yyyy or null if it cannot be read.
 */
private String getSidreniDanDefaultFromDb(String table) {
    try {
        Object val = org.javalite.activejdbc.Base.firstCell(
            "SELECT COLUMN_DEFAULT FROM information_schema.COLUMNS " +
            "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND COLUMN_NAME = 'sidreni_dan'",
            table);
        if (val == null) return null;
        // The two anchored alternatives remove a single quote or double quote only at the very
        // start and the very end, so a quoted default and a bare default end up the same.
        String s = val.toString().trim().replaceAll("^['\"]|['\"]$", "");
        if (s.length() < 10) return null;
        // Taking exactly ten characters drops any time part after the date, so both a date default
        // and a datetime default parse as a plain LocalDate.
        java.time.LocalDate ld = java.time.LocalDate.parse(s.substring(0, 10));
        return ld.format(DTF);
    } catch (Exception ex) {
        System.out.println("v495 getSidreniDanDefaultFromDb greska: " + ex);
        return null;
    }
}

    /** Parses the sidreni dan field (dd.MM.yyyy), falling back to today. */
    private Date readSidreniDan() {
        String s = jTextSidreniDan.getText();
        if (s == null || s.trim().isEmpty()) return new Date();
        try {
            return parseDate(s.trim());
        } catch (Exception ex) {
            return new Date();
        }
    }
    /**
     * Gives a date field three behaviours. A strict verifier refuses to let focus leave while the
     * text is not dd.MM.yyyy; an empty field is accepted. A spinner popup opens on mouse press and
     * writes each change back into the field. A toolkit-wide mouse listener hides the popup on any
     * press outside it. The toolkit listener is removed when this dialog is closed, so one
     * listener exists per attached field while the dialog lives.
     */
    private void attachSimpleDatePicker(final JTextField field) {
        final java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("dd.MM.yyyy");
        // With lenient parsing turned off, values such as day 32 or month 13 are rejected instead
        // of being rolled over into the next month or year.
        fmt.setLenient(false);
        field.setInputVerifier(new javax.swing.InputVerifier() {
            public boolean verify(javax.swing.JComponent input) {
                String text = field.getText().trim();
                if (text.isEmpty()) return true;
                try { fmt.parse(text); return true; }
                catch (java.text.ParseException ex) {
                    javax.swing.JOptionPane.showMessageDialog(field,
                        "Datum mora biti u formatu dd.MM.yyyy",
                        "Neispravan datum",
                        javax.swing.JOptionPane.ERROR_MESSAGE);
                    // InputVerifier returning false keeps focus in the field, so the user must
                    // correct or clear the text after the error message.
                    return false;
                }
            }
        });
        final javax.swing.JPopupMenu popup = new javax.swing.JPopupMenu();
        final javax.swing.SpinnerDateModel model = new javax.swing.SpinnerDateModel();
        final javax.swing.JSpinner spinner = new javax.swing.JSpinner(model);
        spinner.setEditor(new javax.swing.JSpinner.DateEditor(spinner, fmt.toPattern()));
        popup.add(spinner);
        // Each spinner change rewrites the field in the same pattern, so text produced by the
        // popup always passes the verifier.
        spinner.addChangeListener(e -> {
            java.util.Date d = model.getDate();
            field.setText(fmt.format(d));
        });
        field.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent e) {
                // Seeds the spinner from the field's current text; empty or unparsable text starts
                // it at the current date.
                try { model.setValue(fmt.parse(field.getText().trim())); }
                catch (Exception ex) { model.setValue(new java.util.Date()); }
                popup.show(field, 0, field.getHeight());
            }
        });
        // Registered on the default Toolkit, so it sees mouse events from every window of the
        // application, not just this dialog.
        final java.awt.event.AWTEventListener outsideClick = event -> {
            if (event instanceof java.awt.event.MouseEvent) {
                java.awt.event.MouseEvent me = (java.awt.event.MouseEvent) event;
                if (me.getID() == java.awt.event.MouseEvent.MOUSE_PRESSED) {
                    java.awt.Component clicked = me.getComponent();
                    // Presses on the spinner's arrows or editor lie inside the popup and keep it
                    // open; any other press hides it.
                    if (clicked != null && !javax.swing.SwingUtilities.isDescendingFrom(clicked, popup))
                        popup.setVisible(false);
                }
            }
        };
        java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(outsideClick, java.awt.AWTEvent.MOUSE_EVENT_MASK);
        // windowClosed fires after dispose, which DISPOSE_ON_CLOSE and the exit and OK buttons
        // trigger. Removing the toolkit listener there stops it from holding the popup and field
        // after the dialog is gone.
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                java.awt.Toolkit.getDefaultToolkit().removeAWTEventListener(outsideClick);
            }
        });
    }

        /**
         * Loads every product into a map keyed by id; kopirajActionPerformed uses the largest key
         * to find the product with the highest id.
         */
        private static Map<Integer, Product> loadProducts() {
        List<Product> list = Product.findAll();
        Map<Integer, Product> products = new HashMap<Integer, Product>(list.size());
        for (Product p : list) {
            products.put(p.getInteger("id"), p);
        }
        return products;
    }

    /**
     * Opens an existing product for editing. The prilog flag is read from the record before
     * delegating because the four-column layout, with its extra multiply row and missing
     * sort-order row, is fixed while the dialog is built. The remaining fields are then loaded
     * from pr, and edit is set only at the end of loading.
     */
    public ProductForm(Product pr, Frame parent, boolean modal, String imeK, boolean retail) {
        this(pr.getBoolean("is_prilog").booleanValue(), parent, modal, imeK, retail);
        this.pr = pr;

        // Copies the stored rows into productItems, the list the table model reads, so later edits
        // and removals work on this list rather than the query result.
        List<ProductItem> productItemsLazyList = ProductItem.find("product_id=?", this.pr.getId());

        for (ProductItem pi: productItemsLazyList) {
            productItems.add(pi);
        }

        // doClick runs btnArtikli's listener, so a product that already has article rows opens
        // with the item panel visible; retail mode hides the button instead.
        if(productItems.size() > 0 && !retail){
            btnArtikli.doClick();
        }

        if(retail){
            btnArtikli.setVisible(false);
        }

        jTextFieldName.setText(pr.getString("name"));
        // Selects the stored group by comparing ids. With no match the combo keeps the selection
        // made during construction: the first group, or the pgLock group when locking is on.
        int c = productGroups.getItemCount();
        for (int i = 0; i < c; i++) {
            if (((ProductGroup) productGroups.getItemAt(i)).getId().equals(pr.get("product_group_id"))) {
                productGroups.setSelectedItem(productGroups.getItemAt(i));
                break;
            }
        }
        jTextNameLong.setText(pr.getString("name_long"));
        jTextNazivUKuhinji.setText(pr.getString("description"));
        jTextFieldPrice.setText(pr.getString("price"));
        jTextFieldPriceValuta.setText(pr.getString("price_currency"));
        jTextFieldPrice_1.setText(pr.getString("price_1"));
        jTextFieldPrice_2.setText(pr.getString("price_2"));
        jTextFieldPrice_3.setText(pr.getString("price_3"));
        jTextFieldPrice_4.setText(pr.getString("price_4"));
        // is_visible is an integer column where any non-zero value counts as visible, while
        // no_discount and print_note are checked only against exactly 1.
        jCheckBoxVisible.setSelected(pr.getInteger("is_visible").intValue() != 0 ? true : false);
        jCheckBoxDetailsAuto.setSelected(pr.getBoolean("is_detalji_auto"));
        jTextFieldSortOrder.setText(pr.getInteger("sort_order") + "");
        jCheckBoxNoDiscount.setSelected((pr.getInteger("no_discount").intValue()==1));

        // The note and print-note fields are placed only on the retail layout, so only retail mode
        // loads them.
        if(retail){
        jCheckBoxPrintNote.setSelected((pr.getInteger("print_note").intValue()==1));
        jTextFieldNote.setText(pr.getString("note"));
        }

        // The stored integers are what getRGB returned when the record was saved. new Color(int)
        // takes the low 24 bits and makes the colour opaque, so the button shows the saved RGB.
        jButtonColor.setBackground(new java.awt.Color(pr.getInteger("touch_button_color").intValue()));
        jButtonFontColor.setBackground(new java.awt.Color(pr.getInteger("touch_button_font_color").intValue()));
        jButtonBojaKucanja.setBackground(new java.awt.Color(pr.getInteger("boja_fonta_kucanja").intValue()));

        jTextNNPrefix.setText(pr.getString("nn_prefix"));

        jCheckMultiplyPrice.setSelected(pr.getBoolean("is_multiply_to_price"));
        // Puni KPD polja
        jTextKPD.setText(pr.getString("kpd") != null ? pr.getString("kpd") : "");
        jTextKPDDostava.setText(pr.getString("kpdDostava") != null ? pr.getString("kpdDostava") : "");
        
// Set Jedinična mjera - extract code and find matching item
String untsFromDb = pr.getString("unts");
// An empty or null code selects the first entry, "H87 - kom"; a code that matches no entry leaves
// the selection made during construction.
if (untsFromDb != null && !untsFromDb.isEmpty()) {
    for (int i = 0; i < jComboBoxUnts.getItemCount(); i++) {
        String item = jComboBoxUnts.getItemAt(i).toString();
        if (item.startsWith(untsFromDb + " ")) {
            jComboBoxUnts.setSelectedIndex(i);
            break;
        }
    }
} else {
    jComboBoxUnts.setSelectedIndex(0); // default
}
        
        int cc = taxGroups.getItemCount();
        // Muting the confirmation message here means loading an existing product does not ask the
        // user to confirm a tax group they did not choose; the flag is restored straight after the
        // loop.
        askQuestionTaxGroup = false;
        for (int i = 0; i < cc; i++) {
            if (((TaxGroup) taxGroups.getItemAt(i)).getId().equals(pr.get("tax_group_id"))) {
                taxGroups.setSelectedItem(taxGroups.getItemAt(i));
                break;
            }
        }
        askQuestionTaxGroup = true;

        // Porezna grupa u dostavi
        int cc1 = taxGroupsDelivery.getItemCount();
        // Runs after the main tax group is selected, and that selection's listener has already
        // copied the main group into the delivery combo. A stored delivery group found here
        // overrides the copy, and an id with no match leaves the delivery combo showing the main
        // group.
        for (int i = 0; i < cc1; i++) {
            if (((TaxGroup) taxGroupsDelivery.getItemAt(i)).getId().equals(pr.get("delivery_tax_group_id"))) {
                taxGroupsDelivery.setSelectedItem(taxGroupsDelivery.getItemAt(i));
                break;
            }
        }

        int p = printers.getItemCount();
        if (pr.get("printer_id") != null) {
            // Starts at index 1 because index 0 holds the "Nijedan" string, which the cast to
            // Printer would reject; a null printer_id selects that entry instead.
            for (int i = 1; i < p; i++) {
                if (((Printer) printers.getItemAt(i)).getId().equals(pr.get("printer_id"))) {
                    printers.setSelectedItem(printers.getItemAt(i));
                    break;
                }
            }
        } else {
            printers.setSelectedIndex(0);
        }

        this.setTitle(Language.get("Ažuriranje normativa"));
        // Copying another product is offered only for new records, so the copy button is hidden
        // while an existing one is edited.
        kopiraj.setVisible(false);

        // Set only after the sale price was loaded. The price setText above ran while edit was
        // still false, so the mirror listener copied the loaded price into the anchor-price field;
        // the stored sidrena_cijena, when present, then replaces that copy.
        this.edit=true;
        if (pr.getBigDecimal("sidrena_cijena") != null)
            jTextSidrenaCijena.setText(pr.getBigDecimal("sidrena_cijena").toString());
        if (pr.getDate("sidreni_dan") != null)
            jTextSidreniDan.setText(new java.text.SimpleDateFormat("dd.MM.yyyy").format(pr.getDate("sidreni_dan")));

        // CijenaNaDan fallback on price
        BigDecimal cijenaNaDanDb = pr.getBigDecimal("cijena_na_dan");
        // The price listener has already copied the loaded price into jTextCijenaNaDan, so this
        // block matters when cijena_na_dan is stored and must replace that copy; with both values
        // null the field is cleared.
        BigDecimal priceDb = pr.getBigDecimal("price");
        if (cijenaNaDanDb != null) {
            jTextCijenaNaDan.setText(cijenaNaDanDb.toString());
        } else if (priceDb != null) {
            jTextCijenaNaDan.setText(priceDb.toString());
        } else {
            jTextCijenaNaDan.setText("");
        }

        // DatumCijene: stored date, else empty without any price, else a fixed default date
        if (pr.getDate("datum_cijene") != null) {
            // With a stored date it is shown as is. When a price exists but no date is stored, the
            // field gets a fixed literal date instead of today's date set during construction, and
            // with no price at all it is cleared.
            jTextDatumCijene.setText(new SimpleDateFormat("dd.MM.yyyy").format(pr.getDate("datum_cijene")));
        } else if (cijenaNaDanDb == null && priceDb == null) {
            // if both null, keep empty
            jTextDatumCijene.setText("");
        } else {
        jTextDatumCijene.setText("02.05.2025");
        }
    } 

    /**
     * Opens an existing retail article for editing. It delegates with the prilog flag false and
     * assumes retail mode, because it writes into jTextFieldBarcode, which exists only in retail
     * mode. The label-print button is shown here, and the price-on-day print button is shown
     * outside isUgo mode.
     */
    public ProductForm(URetailItem uri, Frame parent, boolean modal, String imeK, boolean retail) {
        this(parent, modal, imeK, retail);
        this.ar = uri.getArticle();

        // Set before the price is loaded, unlike in the Product constructor, so the anchor-price
        // mirror listener does not copy the loaded price. The anchor field keeps the text set
        // during construction unless sidrena_cijena is stored.
        this.edit=true;

        print.setVisible(true);
        printAllNaDan.setVisible(!UgoConfig.isUgo);
        btnArtikli.setVisible(false);

        jTextFieldName.setText(ar.getString("name"));
        jTextFieldBarcode.setText(ar.getString("barcode"));
        jTextNameLong.setText(ar.getString("display"));
        // price_sell, price_buy, feedback_compensation and no_discount are dereferenced directly,
        // so the article must have them set; currency price and amount are checked for null first.
        jTextFieldPrice.setText(ar.getBigDecimal("price_sell").toString());
        if(ar.getBigDecimal("price_sell_currency")!=null){
            jTextFieldPriceValuta.setText(ar.getBigDecimal("price_sell_currency").toString());
        }

       
        int cc = taxGroups.getItemCount();
        askQuestionTaxGroup = false;
        for (int i = 0; i < cc; i++) {
            if (((TaxGroup) taxGroups.getItemAt(i)).getId().equals(ar.get("tax_group_id"))) {
                taxGroups.setSelectedItem(taxGroups.getItemAt(i));
                break;
            }
        }
                askQuestionTaxGroup = true;

        // Porezna grupa u dostavi
        int cc1 = taxGroupsDelivery.getItemCount();
        for (int i = 0; i < cc1; i++) {
            // The delivery combo is matched against the article's tax_group_id, the same id as the
            // main combo, since articles are not shown a separate delivery group.
            if (((TaxGroup) taxGroupsDelivery.getItemAt(i)).getId().equals(ar.get("tax_group_id"))) {
                taxGroupsDelivery.setSelectedItem(taxGroupsDelivery.getItemAt(i));
                break;
            }
        }
        jTextPriceBuy.setText(ar.getBigDecimal("price_buy").toString());

        this.priceOldZopc = ar.getBigDecimal("price_sell");

        jTextPovn.setText(ar.getBigDecimal("feedback_compensation").toString());
        jCheckIsService.setSelected(ar.getBoolean("isService"));

        if(ar.getBigDecimal("amount")!=null){
            jTextAmount.setText(ar.getBigDecimal("amount").toString());
        }
        jTextAmount.setEditable(true);
        String u = ar.getString("unit");
        // A unit string missing from the list leaves the first unit, kom, selected, because a
        // non-editable JComboBox ignores setSelectedItem for items it does not contain.
        unit.setSelectedItem(u);

        jCheckBoxNoDiscount.setSelected((ar.getInteger("no_discount").intValue()==1));

        if(retail){
            jCheckBoxPrintNote.setSelected((ar.getInteger("print_note").intValue()==1));
            jTextFieldNote.setText(ar.getString("note"));
            jTextKPD.setText(ar.getString("kpd") != null ? ar.getString("kpd") : "");
            
// Set Jedinična mjera for retail - extract code and find matching item
String untsFromDbAr = ar.getString("unts");
if (untsFromDbAr != null && !untsFromDbAr.isEmpty()) {
    for (int i = 0; i < jComboBoxUnts.getItemCount(); i++) {
        String item = jComboBoxUnts.getItemAt(i).toString();
        if (item.startsWith(untsFromDbAr + " ")) {
            jComboBoxUnts.setSelectedIndex(i);
            break;
        }
    }
} else {
    jComboBoxUnts.setSelectedIndex(0); // default
}


            jButtonColor.setBackground(new java.awt.Color(ar.getInteger("touch_button_color").intValue()));
            jTextTouchNaziv.setText(ar.getString("short_name"));
            jCheckBoxVisible.setSelected(ar.getInteger("is_visible").intValue()!=0 ? true:false);

            int c = articleGroups.getItemCount();

            for(int i = 0;i<c;i++){
                // Skips the "Nijedna" entry at index 0, which is a String and would fail the cast
                // below.
                if (!Language.get("Nijedna").equals(articleGroups.getItemAt(i).toString())){
                    // isUgo decides which group type was loaded into the combo during
                    // construction, so the same flag picks the matching id column here:
                    // prikaz_group_id for ArtShowGr, article_group_id for ArticleGroup.
                    if(UgoConfig.isUgo){
                        if (((ArtShowGr) articleGroups.getItemAt(i)).getId().equals(ar.get("prikaz_group_id"))) {
                            articleGroups.setSelectedItem(articleGroups.getItemAt(i));
                            break;
                        }
                    }else{
                        if (((ArticleGroup) articleGroups.getItemAt(i)).getId().equals(ar.get("article_group_id"))) {
                            articleGroups.setSelectedItem(articleGroups.getItemAt(i));
                            break;
                        }
                    }

                }
            }
        }

        if(ar.getBigDecimal("dozvoljeni_kalo")==null){
            jTextDozvoljeniKalo.setText("0");
        }else{
            jTextDozvoljeniKalo.setText(ar.getBigDecimal("dozvoljeni_kalo").toString());
        }
        
        jCheckKeub.setSelected(ar.getBoolean("keub"));

        for(int i = 0 ; i<jComboBoxKeubGroups.getItemCount();i++){
           
            // Skips the null entry at index 0, which stands for no KEUB group.
            if(jComboBoxKeubGroups.getItemAt(i)!=null){
                if(((KeubArticleGroup)jComboBoxKeubGroups.getItemAt(i)).getId().equals(ar.get("keubarticle_group_id"))){
                    jComboBoxKeubGroups.setSelectedItem(jComboBoxKeubGroups.getItemAt(i));
                    break;
                }
            }
        }

        if(retail){
           
String cijenaNaDanString = "";
String datumCijeneString = "";

// Cijena Na dan
if (ar.getBigDecimal("cijena_na_dan") != null) {
    cijenaNaDanString = ar.getBigDecimal("cijena_na_dan").toString();
} else {
    // Without a stored price on day, the current sale price is shown, matching what the price
    // listener would have copied.
    cijenaNaDanString = ar.getBigDecimal("price_sell").toString();
}

// Datum cijene
SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy");
Date defaultDate = null;
try {
    // Parses a fixed literal date. Both the success path and the literal fallback below show the
    // same text, so the result does not depend on whether parsing succeeds.
    defaultDate = new Date(new SimpleDateFormat("dd-MM-yyyy").parse("02-05-2025").getTime());
} catch (ParseException e) {
    // defaultDate stays null; the literal fallback below is used
}

Date dbDate = ar.getDate("datum_cijene");
if (dbDate != null) {
    datumCijeneString = outputFormat.format(dbDate);
} else if (defaultDate != null) {
    datumCijeneString = outputFormat.format(defaultDate);
} else {
    // fallback za pad parsiranja
    datumCijeneString = "02.05.2025";
}

// Punimo polja
jTextCijenaNaDan.setText(cijenaNaDanString);
jTextDatumCijene.setText(datumCijeneString);

// “Ispiši labele” checkbox
jCheckBoxIspisLabeleDan.setSelected(ar.getBoolean("checkbox_labela"));

        }

        // Loaded for both isUgo and non-isUgo articles, since the anchor-price row is placed on
        // every retail layout.
        if (ar.getBigDecimal("sidrena_cijena") != null) {
           jTextSidrenaCijena.setText(ar.getBigDecimal("sidrena_cijena").toString());
        }
        if (ar.getDate("sidreni_dan") != null) {
           jTextSidreniDan.setText(new java.text.SimpleDateFormat("dd.MM.yyyy").format(ar.getDate("sidreni_dan")));
        }
        this.setTitle(Language.get("Ažuriranje artikla"));
        kopiraj.setVisible(false);
    }

    /**
     * Builds an empty form for a new record that is not a prilog.
     */
    public ProductForm(final Frame parent, boolean modal, String imeK, boolean retail) {
        this(false, parent, modal, imeK, retail);
    }

    /**
     * Builds the whole dialog, and the order of steps matters. initComponents comes first, because
     * later code sets text and listeners on the buttons and panels it creates. The mode-specific
     * combos are filled before the layout adds them. The tax-group listener is attached only after
     * its combos are filled, so filling them cannot trigger the confirmation message.
     */
    public ProductForm(boolean isprilog,final Frame parent, boolean modal, String imeK, boolean retail) {
        super (parent, modal);
        // Renders a Color list value as a blank button painted in that colour. setBackground is
        // ignored except inside getListCellRendererComponent, so calls from elsewhere cannot
        // repaint the swatch.
        class MyCellRenderer extends JButton implements ListCellRenderer {
            boolean allowBackground = false;
            public MyCellRenderer() {
                setOpaque(true);
            }

            public void setBackground( Color bg ) {
                if (!allowBackground)
                    return;
                super.setBackground(bg);
            }

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                allowBackground = true;
                setText(" ");
                setBackground((Color)value);
                allowBackground = false;
                return this;
            }
        }
        initComponents();
        attachSimpleDatePicker(jTextDatumCijene);
        attachSimpleDatePicker(jTextSidreniDan);
        jLabelCijenaNaDan.setText(Language.get("Cijena na dan"));
        jLabelCijenaNaDan.setBackground(new java.awt.Color(245, 244, 231));

        jLabelDatumCijene.setText(Language.get("Datum cijene"));
        jLabelDatumCijene.setBackground(new java.awt.Color(245, 244, 231));

        jLabelSidrenaCijena.setText(Language.get("Sidrena cijena"));
        jLabelSidrenaCijena.setBackground(new java.awt.Color(245, 244, 231));

        jLabelSidreniDan.setText(Language.get("Sidreni dan"));
        jLabelSidreniDan.setBackground(new java.awt.Color(245, 244, 231));

        // calculatePrice runs once the window opens, after the record constructors have loaded the
        // price. For an edited product this replaces the loaded happy-hour prices and the currency
        // price with values derived from the main price.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent evt) {
                calculatePrice();
            }
        });

        imeKonobara=imeK;
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setBackground(new java.awt.Color(245, 244, 231));

        this.retail = retail;

        isPrilog = isprilog;

        SimpleDateFormat sdfDatumCijene = new SimpleDateFormat("dd.MM.yyyy");

        // New records start with today's date; the record constructors overwrite it.
        jTextDatumCijene.setText(sdfDatumCijene.format(new Date()));

        // This listener copies the price into the price-on-day field on every insert or removal,
        // regardless of edit, so the two fields stay equal until the user edits the price-on-day
        // field after the last price change.
        jTextFieldPrice.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) { updateCijenaNaDan(); }
            @Override
            public void removeUpdate(DocumentEvent e) { updateCijenaNaDan(); }
            @Override
            public void changedUpdate(DocumentEvent e) { updateCijenaNaDan(); }
            private void updateCijenaNaDan() {
                jTextCijenaNaDan.setText(jTextFieldPrice.getText());
            }
        });

        // The listener fires only on later changes, so the initial price text is copied here once.
        jTextCijenaNaDan.setText(jTextFieldPrice.getText());

        // Sidreni dan defaults to the column default in the database, else today
    String sidDef = getSidreniDanDefaultFromDb(retail ? "articles" : "products");
    if (sidDef != null) {
        jTextSidreniDan.setText(sidDef);
    } else {
        jTextSidreniDan.setText(new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
    }

        jTextSidrenaCijena.setText(jTextFieldPrice.getText());

            // Unlike the price-on-day listener, this one copies only while edit is false. An
            // edited record keeps its stored anchor price when the sale price changes.
            jTextFieldPrice.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e){ mirrorSidrena(); }
            @Override
            public void removeUpdate(DocumentEvent e){ mirrorSidrena(); }
            @Override
            public void changedUpdate(DocumentEvent e){ mirrorSidrena(); }
            private void mirrorSidrena(){
                if (!edit) {
                    jTextSidrenaCijena.setText(jTextFieldPrice.getText());
                }
            }
        });


        jLabelNazivNaEkranu.setBounds(50, 10, 150, 30);
        jLabelNazivNaEkranu.setBackground(new java.awt.Color(245, 244, 231));

        // Rejects the whole insertion when it would take the text past the limit, instead of
        // truncating it. With limit 50 and 48 characters present, pasting 5 characters inserts
        // nothing, while pasting 2 succeeds. Null insertions are dropped.
        final class LengthRestrictedDocument extends PlainDocument {
            private final int limit;
            public LengthRestrictedDocument(int limit) {
                this.limit = limit;
            }
            public void insertString(int offs, String str, AttributeSet attributes) throws BadLocationException {
                // Ignore null insertions
                if (str == null) {
                    return;
                }
                if ((getLength() + str.length()) <= limit) {
                    super.insertString(offs, str, attributes);
                }
            }
        }

        // Installing the limited document replaces the field's default document, so listeners must
        // be added to the field's document after this call to take effect.
        jTextFieldName.setDocument(new LengthRestrictedDocument(50));
        // Starting colours for a new record; the record constructors and populateFromProduct
        // overwrite them from stored values.
        jButtonColor.setBackground(new java.awt.Color(-10721698));
        jButtonFontColor.setBackground(new java.awt.Color(-1));
        jButtonBojaKucanja.setBackground(new java.awt.Color(0));

        if (!retail) {
             jLabelNazivNaEkranu.setText(Language.get("Kratki naziv (Touch)"));
             jLabelGrupaProizvoda.setText(Language.get("Grupa proizvoda"));

             productGroups = new JComboBox();

             pr=new Product();
                                     // On leaving the long-name field of a new product, copies its
                                     // text into the short touch name and the kitchen name. The
                                     // listener reads the pr field at event time, so once the
                                     // Product constructor has put a stored record there,
                                     // pr.isNew() is false and typed names are kept.
                                     jTextNameLong.addFocusListener(new java.awt.event.FocusListener() {

@Override
public void focusGained(java.awt.event.FocusEvent e) {
 
}

@Override
public void focusLost(java.awt.event.FocusEvent e) {
  if(pr.isNew()){
        jTextFieldName.setText(jTextNameLong.getText());
        jTextNazivUKuhinji.setText(jTextNameLong.getText());
  }
}
});


            // Groups are sorted by name; the first one stays selected unless the lock below
            // applies.
            List<ProductGroup> productGrps = ProductGroup.findAll().orderBy("name"); 
            for (ProductGroup p : productGrps) {
                 productGroups.addItem(p);         
            }
    
            UgoConfig.readBoolGlobal("security.lock_product_groups");
           // Ako je waiter zakljucao Product Group
            if (UgoConfig.readBoolGlobal("security.lock_product_groups") && pgLock != null) {
                int c = productGroups.getItemCount();
                for (int i = 0; i < c; i++) {
                    if (((ProductGroup) productGroups.getItemAt(i)).getId().equals(pgLock.getId())) {
                        productGroups.setSelectedItem(productGroups.getItemAt(i));
                        break;
                    }
                }

            }

   
        } else {
            // In retail mode the product-group label is reused as the Barcode caption, and the
            // long-name field is labelled Naziv and supplies the article name.
            jLabelNaziv.setText(Language.get("Naziv"));
            jLabelGrupaProizvoda.setText(Language.get("Barcode"));
            jTextFieldBarcode = new JTextField();
            ar = new Article();
        }

        jLabelGrupaProizvoda.setBackground(new java.awt.Color(245, 244, 231));
        jLabelNaziv.setBackground(new java.awt.Color(245, 244, 231));

        // These captions are replaced later in this constructor by the calendar-year check, which
        // relabels the first price field as euros and the second as kn.
        if (!retail) {
            jLabelProdajnaCijena.setText(Language.get("Cijena"));
        } else {
            jLabelProdajnaCijena.setText(Language.get("Prodajna Cijena"));
        }

        jLabelProdajnaCijena.setBounds(50, 130, 150, 30);

        if (!retail) {
            jLabelProdajnaCijenaValuta.setText(Language.get("Cijena (€)"));
        } else {
            jLabelProdajnaCijenaValuta.setText(Language.get("Prodajna Cijena (€)"));
        }
        jLabelProdajnaCijenaValuta.setBounds(50, 130, 150, 30);

        jLabelPoreznaGrupa.setText(Language.get("Porezna grupa"));
        jLabelPoreznaGrupa.setBackground(new java.awt.Color(245, 244, 231));

        taxGroups.setBounds(200, 170, 150, 30);
        jLabelBezPopusta.setText(Language.get("Bez popusta"));
        jLabelBezPopusta.setBackground(new java.awt.Color(245, 244, 231));


        // Tax groups are sorted by name. The default selection is the group whose name equals the
        // mode's default exactly; when none matches, the first group stays selected. Both steps
        // happen before the listener is attached, so no confirmation message appears.
        taxGroups.setMaximumRowCount(16);
                List<TaxGroup> taxGrps = TaxGroup.findAll();
                taxGrps.sort(Comparator.comparing((TaxGroup l) -> l.getString("name")));
                int indexSelected =-1;
                String defaultName=retail?"PDV 25%":"Kava";
        int tmpI=0;
              for (TaxGroup l:taxGrps) {
                taxGroups.addItem(l);
                if(defaultName.equals(l.getString("name"))) indexSelected=tmpI;
                tmpI++;
            }
            if(indexSelected>=0){
                taxGroups.setSelectedIndex(indexSelected);
            }
            // taxGroupsDelivery: a blank option first, then the same TaxGroup
        // instances that are in taxGroups
        TaxGroup nullTaxGroup = new TaxGroup();
        nullTaxGroup.setInteger("id", 0);
        nullTaxGroup.setString("name", " ");
        taxGroupsDelivery.addItem(nullTaxGroup);
        for (TaxGroup l:taxGrps) {
                taxGroupsDelivery.addItem(l);
            }
        taxGroupsDelivery.setSelectedIndex(1);

            // Keep the two tax-group combos in sync when the user changes Porezna grupa (left column)
            taxGroups.addItemListener(new java.awt.event.ItemListener() {
                public void itemStateChanged(java.awt.event.ItemEvent e) {
                    // Ignore programmatic changes made by populateFromProduct()
                    if (suppressTaxGroupEvents) {
                        return;
                    }
                    if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED && askQuestionTaxGroup) {
                        javax.swing.JOptionPane.showMessageDialog(null,
                                Language.get("Dali ste sigurni da je porezna grupa") + " " + ((TaxGroup) e.getItem()).getString("name") + "?");
                    }
                    taxGroupsDelivery.setSelectedItem(e.getItem());
                }
            });
            // KEUB article groups
            List<KeubArticleGroup> keubArticleGroups= KeubArticleGroup.findAll();
            // The null first entry means no KEUB group; on save, a null selection makes the cast
            // and getId throw, and the catch stores a null id.
            jComboBoxKeubGroups.addItem(null);

            for (KeubArticleGroup kag:keubArticleGroups) {
                jComboBoxKeubGroups.addItem(kag);
            } 
if (!retail) {
    jLabelPrinter.setBackground(new java.awt.Color(245, 244, 231));

    List<Printer> prntrs = Printer.findAll();
    // The "Nijedan" string at index 0 means no printer. The save path checks its index, and
    // populateFromProduct checks instanceof before casting.
    printers.addItem(Language.get("Nijedan"));

    for(Printer p : prntrs){
        printers.addItem(p);
    }

    jLabelCijenaHH1.setText(Language.get("Cijena \"Happy Hour 1\""));
    jLabelCijenaHH1.setBackground(new java.awt.Color(245, 244, 231));

    jLabelCijenaHH2.setText(Language.get("Cijena \"Happy Hour 2\""));
    jLabelCijenaHH2.setBounds(50, 290, 150, 30);
    jLabelCijenaHH2.setBackground(new java.awt.Color(245, 244, 231));

    jLabelCijenaHH3.setText(Language.get("Cijena \"Happy Hour 3\""));
    jLabelCijenaHH3.setBackground(new java.awt.Color(245, 244, 231));

    jLabelVidljiv.setText(Language.get("Vidljiv"));
    jLabelVidljiv.setBackground(new java.awt.Color(245, 244, 231));

    jLabelRedosljed.setText(Language.get("Redosljed"));
    jLabelRedosljed.setBackground(new java.awt.Color(245, 244, 231));

    jLabelBezPopusta.setBounds(50, 450, 150, 30);

    jLabelTouchBoja.setText(Language.get("Touch boja"));
    jLabelTouchBoja.setBackground(new java.awt.Color(245, 244, 231));

    jLabelTouchBojaFonta.setText(Language.get("Touch boja fonta"));
    jLabelTouchBojaFonta.setBackground(new java.awt.Color(245, 244, 231));

    jLabelBojaKucanja.setText(Language.get("Boja kucanja fonta"));
    jLabelBojaKucanja.setBackground(new java.awt.Color(245, 244, 231));

    jLabelPoreznaGrupaDostava.setText(Language.get("Porezna grupa u dostavi"));
    jLabelPoreznaGrupaDostava.setBackground(new java.awt.Color(245, 244, 231));

    // Default values
    jCheckBoxVisible.setSelected(true);
    jCheckBoxDetailsAuto.setSelected(false);
    jCheckBoxNoDiscount.setSelected(false);

    // Each colour button opens a chooser seeded with its current background. Cancel returns null
    // and keeps the old colour, and the chosen background is what getRGB saves.
    jButtonColor.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Color initialBackground = jButtonColor.getBackground();
            Color background = JColorChooser.showDialog(null, Language.get("Odaberi boju"), initialBackground);
            if (background != null) {
                jButtonColor.setBackground(background);
            }
        }
    });

    jButtonFontColor.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Color initialBackground = jButtonFontColor.getBackground();
            Color background = JColorChooser.showDialog(null, Language.get("Odaberi boju"), initialBackground);
            if (background != null) {
                jButtonFontColor.setBackground(background);
            }
        }
    });

    jButtonBojaKucanja.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Color initialBackground = jButtonBojaKucanja.getBackground();
            Color background = JColorChooser.showDialog(null, Language.get("Odaberi boju"), initialBackground);
            if (background != null) {
                jButtonBojaKucanja.setBackground(background);
            }
        }
    });
    taxGroupsDelivery.setVisible(true);
}
 // Unit values
             jComboBoxUnts.addItem("H87 - kom");
jComboBoxUnts.addItem("CMT - cm");
jComboBoxUnts.addItem("KGM - kg");
jComboBoxUnts.addItem("GRM - gram");
jComboBoxUnts.addItem("KMT - km");
jComboBoxUnts.addItem("LTR - litra");
jComboBoxUnts.addItem("MTR - m");
jComboBoxUnts.addItem("MTK - m2");
jComboBoxUnts.addItem("MTQ - m3");
jComboBoxUnts.addItem("MMT - mm");
jComboBoxUnts.addItem("XPK - pak");
jComboBoxUnts.addItem("E49 - radni dan");
jComboBoxUnts.addItem("LH - rs");
jComboBoxUnts.addItem("HUR - sat");
jComboBoxUnts.addItem("XRO - rola");
jComboBoxUnts.addItem("TNE - tona");
jComboBoxUnts.addItem("PR - par");
jComboBoxUnts.addItem("SET - set");
        
        if (retail) {
            jLabelPriceBuy.setText(Language.get("Nabavna Cijena"));
            jLabelPriceBuy.setBackground(new java.awt.Color(245, 244, 231));

            jLabelPovn.setBackground(new java.awt.Color(245, 244, 231));
            jTextPovn.setText("0.00");

            jCheckIsService.setText(Language.get("Usluga"));

            jLabelAmount.setText(Language.get("Kolicina, jedinica"));
            jLabelAmount.setBackground(new java.awt.Color(245, 244, 231));

            jTextAmount.setText("0");
            jTextAmount.setEditable(true);

            unit.addItem("kom");
            unit.addItem("kg");
            unit.addItem("l");
            unit.addItem("h");
            unit.addItem("g");
            unit.addItem("pak");
            unit.addItem("kpl");
            unit.addItem("T");
            unit.addItem("m");
            unit.addItem("cm");
            unit.addItem("m2");
            unit.addItem("m3");
            unit.addItem("nm");
            unit.addItem("pak");
            unit.addItem("radni dan");
            unit.addItem("rs");
            unit.addItem("sat");
            unit.addItem("rola");
            unit.addItem("tona");
            unit.addItem("par");
            unit.addItem("set");

            jLabelArticleGroups.setBackground(new java.awt.Color(245, 244, 231));
            
            articleGroups.setMaximumRowCount(15);
            // The "Nijedna" string at index 0 means no group; the save path treats selected index
            // 0 as none.
            articleGroups.addItem(Language.get("Nijedna"));
            // Loads ArtShowGr in isUgo mode and ArticleGroup otherwise; the load and save code
            // branch on the same flag, because the casts depend on it.
            if(UgoConfig.isUgo){
                List<ArtShowGr> artgrps = ArtShowGr.findAll();
                artgrps.sort(Comparator.comparing((ArtShowGr ag) -> ag.getString("name")));
                for(ArtShowGr ag:artgrps){
                    articleGroups.addItem(ag);
                }
            }else{
                List<ArticleGroup> artgrps = ArticleGroup.findAll();
                artgrps.sort(Comparator.comparing((ArticleGroup ag) -> ag.getString("name")));
                for(ArticleGroup ag:artgrps){
                    articleGroups.addItem(ag);
                }
            }

            jLabelIspisBiljeske.setText(Language.get("Ispis biljeske"));
            jLabelIspisBiljeske.setBackground(new java.awt.Color(245, 244, 231));

            jLabelBiljeska.setText(Language.get("Biljeska"));
            jLabelBiljeska.setBackground(new java.awt.Color(245, 244, 231));

            jLabelTouchNaziv.setText(Language.get("Touch naziv"));
            jLabelTouchNaziv.setBackground(new java.awt.Color(245, 244, 231));

            jLabelTouchBoja.setText(Language.get("Touch boja"));
            jLabelTouchBoja.setBackground(new java.awt.Color(245, 244, 231));

            // Retail mode gets its own colour listener, because the product-mode block that wires
            // the colour buttons is skipped here.
            jButtonColor.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Color initialBackground = jButtonColor.getBackground();
                    Color background = JColorChooser.showDialog(null, Language.get("Odaberi boju"), initialBackground);
                    if (background != null) {
                        jButtonColor.setBackground(background);
                    }
                }
            });

            jLabelVidljiv.setText(Language.get("Vidljiv u touch"));
            jLabelVidljiv.setBackground(new java.awt.Color(245, 244, 231));

            jLabelCijenaNaDan.setText(Language.get("Cijena na dan"));
            jLabelCijenaNaDan.setBackground(new java.awt.Color(245, 244, 231));

            jLabelDatumCijene.setText(Language.get("Datum cijene"));
            jLabelDatumCijene.setBackground(new java.awt.Color(245, 244, 231));

            jLabelIspisLabeleDan.setText(Language.get("Labela ispis cijena na dan"));
            jLabelIspisLabeleDan.setBackground(new java.awt.Color(245, 244, 231));

 // New retail articles start hidden from the touch screen, while new products start visible.
 jCheckBoxVisible.setSelected(false);
        }
        myPanel1.setBackground(new java.awt.Color(245, 244, 231));
        myPanel1.removeAll();

        Toolkit.getDefaultToolkit().getScreenSize();

       final int hgap = 0;
       final int vgap = 1;

        GridLayout mgr = new GridLayout(0, 2, hgap, vgap);
        myPanel1.setLayout(mgr);
        myPanel1.setBackground(new java.awt.Color(245, 244, 231));

        // Etched border with a small inner padding
        final int borderPadding = 2;
        myPanel1.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEtchedBorder(),
            new EmptyBorder(borderPadding, borderPadding, borderPadding, borderPadding)));

        // Doubles the preferred width of the retail inputs and keeps their height. GridBagLayout
        // with HORIZONTAL fill uses preferred sizes as the minimum share before weightx spreads
        // out the extra space.
        if (retail) {
            if(jTextFieldBarcode!=null){
                Dimension dim = jTextFieldBarcode.getPreferredSize();
                jTextFieldBarcode.setPreferredSize(new Dimension(dim.width * 2, dim.height));
            }
            Dimension dim = jTextNameLong.getPreferredSize();
            jTextNameLong.setPreferredSize(new Dimension(dim.width * 2, dim.height));

            dim = jTextFieldPrice.getPreferredSize();
            jTextFieldPrice.setPreferredSize(new Dimension(dim.width * 2, dim.height));

            dim = jTextFieldPriceValuta.getPreferredSize();
            jTextFieldPriceValuta.setPreferredSize(new Dimension(dim.width * 2, dim.height));

            dim = jTextPriceBuy.getPreferredSize();
            jTextPriceBuy.setPreferredSize(new Dimension(dim.width * 2, dim.height));

            dim = jTextPovn.getPreferredSize();
            jTextPovn.setPreferredSize(new Dimension(dim.width * 2, dim.height));

            dim = jTextAmount.getPreferredSize();
            jTextAmount.setPreferredSize(new Dimension(dim.width * 2, dim.height));

            dim = jTextDozvoljeniKalo.getPreferredSize();
            jTextDozvoljeniKalo.setPreferredSize(new Dimension(dim.width * 2, dim.height));

            dim = jTextFieldNote.getPreferredSize();
            jTextFieldNote.setPreferredSize(new Dimension(dim.width * 2, dim.height));

            dim = jTextTouchNaziv.getPreferredSize();
            jTextTouchNaziv.setPreferredSize(new Dimension(dim.width * 2, dim.height));

               dim = jTextCijenaNaDan.getPreferredSize();
               jTextCijenaNaDan.setPreferredSize(new Dimension(dim.width * 2, dim.height));

               dim = jTextDatumCijene.getPreferredSize();
               jTextDatumCijene.setPreferredSize(new Dimension(dim.width * 2, dim.height));


            dim = jTextSidrenaCijena.getPreferredSize();
            jTextSidrenaCijena.setPreferredSize(new Dimension(dim.width * 2, dim.height));

            dim = jTextSidreniDan.getPreferredSize();
            jTextSidreniDan.setPreferredSize(new Dimension(dim.width * 2, dim.height));

            dim = taxGroups.getPreferredSize();
            taxGroups.setPreferredSize(new Dimension(dim.width * 2, dim.height));

            dim = articleGroups.getPreferredSize();
            articleGroups.setPreferredSize(new Dimension(dim.width * 2, dim.height));

            dim = unit.getPreferredSize();
            unit.setPreferredSize(new Dimension(dim.width * 2, dim.height));

            dim = jComboBoxKeubGroups.getPreferredSize();
            jComboBoxKeubGroups.setPreferredSize(new Dimension(dim.width * 2, dim.height));

            dim = jButtonColor.getPreferredSize();
            jButtonColor.setPreferredSize(new Dimension(dim.width * 2, dim.height));

        }

        // Four columns of label, field, label, field. Labels get weightx 0 and fields weightx 1,
        // so extra width goes to the fields. The row counter must be advanced before each new row,
        // or components land in the same cell as earlier ones.
        if (retail) {
            // Zamijeni GridLayout sa GridBagLayout za bolju kontrolu distribucije prostora
            myPanel1.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(1, 2, 1, 2); // Vrlo tanki razmaci
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.WEST;
            
            int row = 0;
            
            // Barcode + Naziv
            gbc.gridy = row;
            gbc.gridx = 0; gbc.weightx = 0; myPanel1.add(jLabelGrupaProizvoda, gbc);
            gbc.gridx = 1; gbc.weightx = 1; myPanel1.add(jTextFieldBarcode, gbc);
            gbc.gridx = 2; gbc.weightx = 0; myPanel1.add(jLabelNaziv, gbc);
            gbc.gridx = 3; gbc.weightx = 1; myPanel1.add(jTextNameLong, gbc);
            row++;

            // Porezna grupa + Grupa artikla
            gbc.gridy = row;
            gbc.gridx = 0; gbc.weightx = 0; myPanel1.add(jLabelPoreznaGrupa, gbc);
            gbc.gridx = 1; gbc.weightx = 1; myPanel1.add(taxGroups, gbc);
            gbc.gridx = 2; gbc.weightx = 0; myPanel1.add(jLabelArticleGroups, gbc);
            gbc.gridx = 3; gbc.weightx = 1; myPanel1.add(articleGroups, gbc);
            row++;

            // Jedinica + količina
            gbc.gridy = row;
            gbc.gridx = 0; gbc.weightx = 0; myPanel1.add(jLabelAmount, gbc);
            gbc.gridx = 1; gbc.weightx = 1; myPanel1.add(jTextAmount, gbc);
            gbc.gridx = 2; gbc.weightx = 0; myPanel1.add(new JLabel("Jedinica:"), gbc);
            gbc.gridx = 3; gbc.weightx = 1; myPanel1.add(unit, gbc);
            row++;

            // Cijene
            gbc.gridy = row;
            gbc.gridx = 0; gbc.weightx = 0; myPanel1.add(jLabelProdajnaCijena, gbc);
            gbc.gridx = 1; gbc.weightx = 1; myPanel1.add(jTextFieldPrice, gbc);
            gbc.gridx = 2; gbc.weightx = 0; myPanel1.add(jLabelProdajnaCijenaValuta, gbc);
            gbc.gridx = 3; gbc.weightx = 1; myPanel1.add(jTextFieldPriceValuta, gbc);
            row++;

            // Nabavna cijena + Povratna naknada
            gbc.gridy = row;
            gbc.gridx = 0; gbc.weightx = 0; myPanel1.add(jLabelPriceBuy, gbc);
            gbc.gridx = 1; gbc.weightx = 1; myPanel1.add(jTextPriceBuy, gbc);
            gbc.gridx = 2; gbc.weightx = 0; myPanel1.add(jLabelPovn, gbc);
            gbc.gridx = 3; gbc.weightx = 1; myPanel1.add(jTextPovn, gbc);
            row++;

            // Usluga + KPD
            gbc.gridy = row;
            gbc.gridx = 0; gbc.weightx = 0; myPanel1.add(new JLabel("Usluga:"), gbc);
            gbc.gridx = 1; gbc.weightx = 1; myPanel1.add(jCheckIsService, gbc);
            gbc.gridx = 2; gbc.weightx = 0; myPanel1.add(jLabelKPD, gbc);
            gbc.gridx = 3; gbc.weightx = 1; myPanel1.add(jTextKPD, gbc);
            
            // isUgo retail shows shrinkage and KEUB rows. Other retail setups show the discount,
            // note, touch and price-on-day rows instead; in isUgo mode the save overwrites
            // price-on-day values with fixed ones.
            if(UgoConfig.isUgo){
                row++;
                // Dozvoljeni kalo + KEUB
                gbc.gridy = row;
                gbc.gridx = 0; gbc.weightx = 0; myPanel1.add(jLabelDozvoljeniKalo, gbc);
                gbc.gridx = 1; gbc.weightx = 1; myPanel1.add(jTextDozvoljeniKalo, gbc);
                gbc.gridx = 2; gbc.weightx = 0; myPanel1.add(jLabelKeub, gbc);
                gbc.gridx = 3; gbc.weightx = 1; myPanel1.add(jCheckKeub, gbc);
                row++;

                // KEUB Grupa
                gbc.gridy = row;
                gbc.gridx = 0; gbc.weightx = 0; myPanel1.add(jLabelKeubGroup, gbc);
                gbc.gridx = 1; gbc.weightx = 1; myPanel1.add(jComboBoxKeubGroups, gbc);
                gbc.gridx = 2; gbc.weightx = 0; myPanel1.add(new JLabel(""), gbc);
                gbc.gridx = 3; gbc.weightx = 1; myPanel1.add(new JLabel(""), gbc);
            }

            if(!UgoConfig.isUgo){
                row++;
                // Bez popusta + Ispis biljeske
                gbc.gridy = row;
                gbc.gridx = 0; gbc.weightx = 0; myPanel1.add(jLabelBezPopusta, gbc);
                gbc.gridx = 1; gbc.weightx = 1; myPanel1.add(jCheckBoxNoDiscount, gbc);
                gbc.gridx = 2; gbc.weightx = 0; myPanel1.add(jLabelIspisBiljeske, gbc);
                gbc.gridx = 3; gbc.weightx = 1; myPanel1.add(jCheckBoxPrintNote, gbc);
                row++;

                // Bilješka + Touch naziv
                gbc.gridy = row;
                gbc.gridx = 0; gbc.weightx = 0; myPanel1.add(jLabelBiljeska, gbc);
                gbc.gridx = 1; gbc.weightx = 1; myPanel1.add(jTextFieldNote, gbc);
                gbc.gridx = 2; gbc.weightx = 0; myPanel1.add(jLabelTouchNaziv, gbc);
                gbc.gridx = 3; gbc.weightx = 1; myPanel1.add(jTextTouchNaziv, gbc);
                row++;

                // Touch boja + Vidljiv u touch
                gbc.gridy = row;
                gbc.gridx = 0; gbc.weightx = 0; myPanel1.add(jLabelTouchBoja, gbc);
                gbc.gridx = 1; gbc.weightx = 1; myPanel1.add(jButtonColor, gbc);
                gbc.gridx = 2; gbc.weightx = 0; myPanel1.add(jLabelVidljiv, gbc);
                gbc.gridx = 3; gbc.weightx = 1; myPanel1.add(jCheckBoxVisible, gbc);
                row++;

                // Cijena na dan + Datum cijene
                gbc.gridy = row;
                gbc.gridx = 0; gbc.weightx = 0; myPanel1.add(jLabelCijenaNaDan, gbc);
                gbc.gridx = 1; gbc.weightx = 1; myPanel1.add(jTextCijenaNaDan, gbc);
                gbc.gridx = 2; gbc.weightx = 0; myPanel1.add(jLabelDatumCijene, gbc);
                gbc.gridx = 3; gbc.weightx = 1; myPanel1.add(jTextDatumCijene, gbc);
                row++;

                // Ispis labela na dan
                gbc.gridy = row;
                gbc.gridx = 0; gbc.weightx = 0; myPanel1.add(jLabelIspisLabeleDan, gbc);
                gbc.gridx = 1; gbc.weightx = 1; myPanel1.add(jCheckBoxIspisLabeleDan, gbc);
                gbc.gridx = 2; gbc.weightx = 0; myPanel1.add(new JLabel(""), gbc);
                gbc.gridx = 3; gbc.weightx = 1; myPanel1.add(new JLabel(""), gbc);
            }

            row++;

            // Sidrena cijena + Sidreni dan - uvijek se dodaju za retail
            gbc.gridy = row;
            gbc.gridx = 0; gbc.weightx = 0; myPanel1.add(jLabelSidrenaCijena, gbc);
            gbc.gridx = 1; gbc.weightx = 1; myPanel1.add(jTextSidrenaCijena, gbc);
            gbc.gridx = 2; gbc.weightx = 0; myPanel1.add(jLabelSidreniDan, gbc);
            gbc.gridx = 3; gbc.weightx = 1; myPanel1.add(jTextSidreniDan, gbc);
            row++;
            
            gbc.gridy = row;
            gbc.gridx = 0; gbc.weightx = 0; myPanel1.add(jLabelUnts, gbc);
            gbc.gridx = 1; gbc.weightx = 1; myPanel1.add(jComboBoxUnts, gbc);
            gbc.gridx = 2; gbc.weightx = 0; myPanel1.add(new JLabel(""), gbc);
            gbc.gridx = 3; gbc.weightx = 1; myPanel1.add(new JLabel(""), gbc);

        } else {              
            // Use GridLayout(0, 4, ...) to align label/field pairs into 4 columns
            myPanel1.setLayout(new GridLayout(0, 4, 5, 5));
            
            // Naziv na računu
            myPanel1.add(jLabelNaziv);
            myPanel1.add(jTextNameLong);
            myPanel1.add(new JLabel(""));
            myPanel1.add(new JLabel(""));
            // Kratki naziv (Touch)
            myPanel1.add(jLabelNazivNaEkranu);
            myPanel1.add(jTextFieldName);
            // Naziv u kuhinji
            myPanel1.add(jLabelNazivUKuhinji);
            myPanel1.add(jTextNazivUKuhinji);

            // Grupa proizvoda
            myPanel1.add(jLabelGrupaProizvoda);
            myPanel1.add(productGroups);
            myPanel1.add(new JLabel(""));
            myPanel1.add(new JLabel(""));

            // Cijena
            myPanel1.add(jLabelProdajnaCijena);
            myPanel1.add(jTextFieldPrice);
            myPanel1.add(jLabelProdajnaCijenaValuta);
            myPanel1.add(jTextFieldPriceValuta);

            // Prilog products get an extra row for the multiply flag; the sort-order and
            // visibility rows below are replaced by placeholders or by the discount pair.
            if(isPrilog){
                myPanel1.add(jLabelMultiplyPrice);
                myPanel1.add(jCheckMultiplyPrice);
                myPanel1.add(new JLabel(""));
                myPanel1.add(new JLabel(""));
            }

            // Porezna grupa
            myPanel1.add(jLabelPoreznaGrupa);
            myPanel1.add(taxGroups);
            // Štampač
            myPanel1.add(jLabelPrinter);
            myPanel1.add(printers);

            // Cijena HH1
            myPanel1.add(jLabelCijenaHH1);
            myPanel1.add(jTextFieldPrice_1);
            // Cijena HH2
            myPanel1.add(jLabelCijenaHH2);
            myPanel1.add(jTextFieldPrice_2);

            // Cijena HH3
            myPanel1.add(jLabelCijenaHH3);
            myPanel1.add(jTextFieldPrice_3);
            // Redosljed
            if (!isPrilog) {
                myPanel1.add(jLabelRedosljed);
                myPanel1.add(jTextFieldSortOrder);
            } else {
                myPanel1.add(new JLabel(""));
                myPanel1.add(new JLabel(""));
            }

            // Vidljiv
            if (!isPrilog) {
                myPanel1.add(jLabelVidljiv);
                myPanel1.add(jCheckBoxVisible);
                // Detalji automatski
                myPanel1.add(jLabelShowDetailsAuto);
                myPanel1.add(jCheckBoxDetailsAuto);

                 // Bez popusta (only for non-prilog products)
                myPanel1.add(jLabelBezPopusta);
                myPanel1.add(jCheckBoxNoDiscount);

                // Boje (only for non-prilog products)
                myPanel1.add(jLabelTouchBoja);
                myPanel1.add(jButtonColor);
                myPanel1.add(jLabelTouchBojaFonta);
                myPanel1.add(jButtonFontColor);
                myPanel1.add(jLabelBojaKucanja);
                myPanel1.add(jButtonBojaKucanja);
            } else {
                // For prilog, Bez popusta takes the place of Vidljiv
                myPanel1.add(jLabelBezPopusta);
                myPanel1.add(jCheckBoxNoDiscount);
                myPanel1.add(new JLabel(""));
                myPanel1.add(new JLabel(""));
            }
            // Porezna grupa u dostavi
            myPanel1.add(jLabelPoreznaGrupaDostava);
            myPanel1.add(taxGroupsDelivery);


            // NNPrefix
            myPanel1.add(jLabelNNPrefix);
            myPanel1.add(jTextNNPrefix);

            myPanel1.add(jLabelKPD);
            myPanel1.add(jTextKPD);
            myPanel1.add(jLabelKPDDostava);
            myPanel1.add(jTextKPDDostava);

            // Cijena na dan
            myPanel1.add(jLabelCijenaNaDan);
            myPanel1.add(jTextCijenaNaDan);

            // Datum cijene
            myPanel1.add(jLabelDatumCijene);
            myPanel1.add(jTextDatumCijene);

            // Sidrena cijena
            myPanel1.add(jLabelSidrenaCijena);
            myPanel1.add(jTextSidrenaCijena);

            // Sidreni dan
            myPanel1.add(jLabelSidreniDan);
            myPanel1.add(jTextSidreniDan);

            // Jedinična mjera
            myPanel1.add(jLabelUnts);
            myPanel1.add(jComboBoxUnts);
            
            // Add empty panels to complete the 4-column grid
            myPanel1.add(new JLabel(""));
            myPanel1.add(new JLabel(""));

        }
                


            exit.setText(Language.get("Izlaz"));
            ok.setText(Language.get("OK"));
            print.setText(Language.get("Ispis labela"));
            printAllNaDan.setText("<html><body style='text-align:center'>Ispis labela<br/>cijena na dan</body></html>");
            
            kopiraj.setText("<html><body style='text-align:center'>Kopiraj<br/>zadnji normativ</body></html>");
            kopiraj.setFont(new Font("Arial", Font.PLAIN, 12));
            kopiraj.setBackground(new Color(181, 101, 29));
            kopiraj.setForeground(Color.WHITE);

            ok.setBackground(new java.awt.Color(92, 151, 70));
            ok.setFont(new java.awt.Font("Arial", 0, 18)); // NOI18N
            ok.setForeground(new java.awt.Color(255, 255, 255));

            exit.setBackground(new java.awt.Color(255, 72, 0));
            exit.setFont(new java.awt.Font("Arial", 0, 18)); // NOI18N
            exit.setForeground(new java.awt.Color(255, 255, 255));
            
            print.setFont(new java.awt.Font("Arial", 0, 18)); // NOI18N
            print.setBackground(new java.awt.Color(92, 151, 70));
            print.setForeground(new java.awt.Color(255, 255, 255));
            // Both print buttons start hidden; only the URetailItem constructor shows them, so
            // printing is possible only for a loaded article.
            print.setVisible(false);

            printAllNaDan.setFont(new Font("Arial", Font.PLAIN, 13));
            printAllNaDan.setBackground(new Color(0, 120, 215));
            printAllNaDan.setForeground(Color.WHITE);
            printAllNaDan.setOpaque(true);
            printAllNaDan.setBorderPainted(false);
            printAllNaDan.setVisible(false);


        myPanel2.setBackground(new java.awt.Color(245, 244, 231));


        // Closes without saving; no transaction is open at this point.
        exit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                dispose();
            }
        });

        print.addActionListener(new AbstractAction() {
    @Override
    public void actionPerformed(ActionEvent ae) {
        if (retail) {
            if (ar != null) { 
                String text = AsciiDocMakerRetail.makeArticleLabels(ar);
                UgoPrintClient.sendToPrint(text);
            }
        }
    }
});

        // Prints only when the article's stored checkbox_labela flag is set; otherwise the click
        // does nothing.
        printAllNaDan.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
               if (retail) {
                    if (ar != null) {
                        if(ar.getBoolean("checkbox_labela")){
                        String text = AsciiDocMakerRetail.makeArticleSLabelsCijenaNaDan(ar);
                        UgoPrintClient.sendToPrint(text);
                        }
                    }
                }
            }
        });

        // The anonymous listeners need the dialog itself for revalidate and repaint, and inside
        // them this refers to the listener.
        final JDialog that = this;

        // Replaces the placeholder table model with one backed by productItems; it loads every
        // article once at creation to resolve names and units. The amount column is right-aligned.
        jTableProductItems.setModel(new ModelProductItems());
        jScrollPaneProductItems.setViewportView(jTableProductItems);
        jTableProductItems.setOpaque(true);
        jTableProductItems.setFillsViewportHeight(true);
        DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        jTableProductItems.getColumnModel().getColumn(1).setCellRenderer(rightRenderer);

        jPanelArtikli.setBackground(new java.awt.Color(245, 244, 231));
        jPanelArtikli.setVisible(false);

        // Build layout with right-side panel for the product items
        getContentPane().removeAll();
        getContentPane().setLayout(new BorderLayout(10, 10));

        ((JComponent) getContentPane()).setBorder(new EmptyBorder(10, 10, 10, 10));

        JPanel centerPanel = new JPanel(new BorderLayout(10, 0));
        centerPanel.setBackground(new java.awt.Color(245, 244, 231));
        centerPanel.add(myPanel1, BorderLayout.CENTER);
        centerPanel.add(jPanelArtikli, BorderLayout.EAST);

        getContentPane().add(centerPanel, BorderLayout.CENTER);
        getContentPane().add(myPanel2, BorderLayout.SOUTH);
        pack();

        // Responsive sizing based on screen resolution
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        int newWidth;
        int newHeight;

        // Picks the dialog size from the screen size in three tiers. At 1920x1080 it becomes 90
        // percent by 85 percent, 1728x918. At 1280x1024 the width is not above 1280, so it becomes
        // 95 percent wide and 60 pixels shorter, 1216x964. At 1024x768 it becomes 98 percent wide
        // and 40 pixels shorter, 1003x728.
        if (screenSize.width > 1024 && screenSize.height > 800) {
            if (screenSize.width > 1280 && screenSize.height > 900) {
                newWidth = (int) (screenSize.width * 0.90);
                newHeight = (int) (screenSize.height * 0.85);
            } else {
                newWidth = (int) (screenSize.width * 0.95);
                newHeight = screenSize.height - 60;
            }
        } else {
            newWidth = (int) (screenSize.width * 0.98);
            newHeight = screenSize.height - 40;
        }

        this.setSize(newWidth, newHeight);
        this.setLocationRelativeTo(null);

        jLabelKPD.setFont(new java.awt.Font("Dialog", 1, 14));
        jLabelKPD.setForeground(java.awt.Color.BLACK);
        jLabelKPDDostava.setFont(new java.awt.Font("Dialog", 1, 14));
        jLabelKPDDostava.setForeground(java.awt.Color.BLACK); 


        // Toggles the item panel. A fresh preferred size is set each time it opens, and revalidate
        // is needed so the BorderLayout gives the east panel its space.
        btnArtikli.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (jPanelArtikli.isVisible()) {
                    jPanelArtikli.setVisible(false);
                    that.revalidate();
                    that.repaint();
                } else {
                    jPanelArtikli.setPreferredSize(new Dimension(400, 500));
                    jPanelArtikli.setVisible(true);
                    that.revalidate();
                    that.repaint();
                }
            }
        });

        // After the search dialog succeeds, asks for a quantity and adds it for the chosen
        // article; an article already in the list gets its amount replaced instead of a second
        // row. A comma decimal is accepted. An empty answer or cancel does nothing, and any
        // exception, such as bad number text, shows the error message.
        btnArticleAdd.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Search ss = new Search(null, null, false, false, 0, null, null,true,false);
                ss.setModal(true);
                ss.setAlwaysOnTop(true);
                ss.setVisible(true);
                if (ss.isSuccessfull()) {
                    String kolicinaString = JOptionPane.showInputDialog("Količina?");
                    if (null != kolicinaString && !"".equals(kolicinaString.trim())) {
                        try {
                            Integer articleID = ss.getRetailItemZaSlanje().getArticle().getInteger("id");
                            BigDecimal amount = new BigDecimal(kolicinaString.trim().replace(",", "."));
                            boolean inProductItems = false;
                            for (ProductItem pi : productItems) {
                                if (pi.getInteger("article_id").equals(articleID)) {
                                    pi.setBigDecimal("amount", amount);
                                    inProductItems = true;
                                    break;
                                }
                            }
                            if (!inProductItems) {
                                ProductItem pi = new ProductItem();
                                pi.setInteger("article_id", articleID);
                                pi.setBigDecimal("amount", amount);
                                productItems.add(pi);
                            }
                            ((ModelProductItems) jTableProductItems.getModel()).fireTableDataChanged();

                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(null, Language.get("Pogrešan unos"), "", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        });

        btnArticleAmount.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The selected row index is used directly as an index into productItems, which
                // holds because no row sorter is installed on the table.
                int index = jTableProductItems.getSelectedRow();
                if (index < 0) {
                    JOptionPane.showMessageDialog(null, "Molimo odaberite artikl", "", JOptionPane.ERROR_MESSAGE);
                } else {
                    String kolicinaString = JOptionPane.showInputDialog("Količina?", productItems.get(index).getBigDecimal("amount"));
                    if (null != kolicinaString && !"".equals(kolicinaString.trim())) {
                        try {
                            BigDecimal amount = new BigDecimal(kolicinaString.trim().replace(",", "."));
                            productItems.get(index).setBigDecimal("amount", amount);
                            ((ModelProductItems) jTableProductItems.getModel()).fireTableDataChanged();
                        } catch (NumberFormatException ex) {
                            JOptionPane.showMessageDialog(null, Language.get("Pogrešan unos"), "", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        });

        btnArticleRemove.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (jTableProductItems.getSelectedRow() >= 0) {
                    productItems.remove(jTableProductItems.getSelectedRow());
                    ((ModelProductItems) jTableProductItems.getModel()).fireTableDataChanged();
                }
            }
        });

        // Recomputes the happy-hour and currency prices each time the price field loses focus;
        // non-numeric price text throws from calculatePrice.
        jTextFieldPrice.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {

            }

            @Override
            public void focusLost(FocusEvent e) {
                calculatePrice();
            }
        });

        // 2023 label update
        if (Calendar.getInstance().get(Calendar.YEAR) >= 2023) {
            if (!retail) {
                jLabelProdajnaCijena.setText(Language.get("Cijena (€)"));
                jLabelProdajnaCijenaValuta.setText(Language.get("Cijena (kn)"));
            } else {
                jLabelProdajnaCijena.setText(Language.get("Prodajna Cijena (€)"));
                jLabelProdajnaCijenaValuta.setText(Language.get("Prodajna Cijena (kn)"));
            }
            jTextFieldPriceValuta.setEnabled(false);
        }


        // Validation comes first and returns early with the focus on the bad KPD field. Prices are
        // parsed next, outside the transaction, so an unparsable price throws before anything
        // opens. The transaction is then opened and the product or article branch fills and saves
        // its record, disposing the dialog on success.
        ok.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // KPD validation: the code must be in the format XX.XX.XX (or the
                // special code 32.12.1) and must exist in the KPD classification
                // (KPDLoader.validate).
                final String kpdPattern = "^\\d{2}\\.\\d{2}\\.\\d{2}$";
                String kpdValue = jTextKPD.getText().trim();
                String kpdDostavaValue = jTextKPDDostava.getText().trim();

                if (!kpdValue.isEmpty()) {
                    if (!"32.12.1".equals(kpdValue) && !kpdValue.matches(kpdPattern)) {
                        JOptionPane.showMessageDialog(null,
                                "KPD mora biti u formatu XX.XX.XX (samo znamenke)!",
                                "Greška", JOptionPane.ERROR_MESSAGE);
                        jTextKPD.requestFocus();
                        return;
                    }
                    // Existence check against the KPD classification.
                    KPDLoader kpdLoader = KPDLoader.getInstance();
                    // validate returns null for a valid code; any other value rejects the code,
                    // and a fixed message is shown instead of the returned text.
                    String validationError = kpdLoader.validate(kpdValue);
                    if (validationError != null) {
                        JOptionPane.showMessageDialog(null,
                                "KPD šifra '" + kpdValue + "' ne postoji u službenoj KPD klasifikaciji!\n\n" +
                                "Molimo odaberite ispravnu KPD šifru.",
                                "Nevalidna KPD šifra", JOptionPane.ERROR_MESSAGE);
                        jTextKPD.requestFocus();
                        return;
                    }
                }
                // KPD (dostava) is checked only for products (non-retail mode).
                if (!retail && !kpdDostavaValue.isEmpty()) {
                    if (!"32.12.1".equals(kpdDostavaValue) && !kpdDostavaValue.matches(kpdPattern)) {
                        JOptionPane.showMessageDialog(null,
                                "KPD Dostava mora biti u formatu XX.XX.XX (samo znamenke)!",
                                "Greška", JOptionPane.ERROR_MESSAGE);
                        jTextKPDDostava.requestFocus();
                        return;
                    }
                    KPDLoader kpdLoader = KPDLoader.getInstance();
                    String validationError = kpdLoader.validate(kpdDostavaValue);
                    if (validationError != null) {
                        JOptionPane.showMessageDialog(null,
                                "KPD Dostava šifra '" + kpdDostavaValue + "' ne postoji u službenoj KPD klasifikaciji!\n\n" +
                                "Molimo odaberite ispravnu KPD šifru.",
                                "Nevalidna KPD Dostava šifra", JOptionPane.ERROR_MESSAGE);
                        jTextKPDDostava.requestFocus();
                        return;
                    }
                }
                // Products use the short touch name, and retail articles use the field labelled
                // Naziv, which holds the long name.
                String name = jTextFieldName.getText();
                if(retail){
                    name = jTextNameLong.getText();
                }
                TaxGroup tg = (TaxGroup) taxGroups.getSelectedItem();
                // The delivery selection may be the blank entry, whose id 0 is then saved as
                // delivery_tax_group_id.
                TaxGroup tgDelivery = (TaxGroup) taxGroupsDelivery.getSelectedItem();
                String priceS = jTextFieldPrice.getText();
                // Parsed before the transaction opens, so text that is not a number, including an
                // empty currency field, throws NumberFormatException and leaves the dialog and
                // database untouched.
                BigDecimal price = new BigDecimal(priceS.replaceAll(",", "."));
                BigDecimal priceCurrency = new BigDecimal(jTextFieldPriceValuta.getText().replaceAll(",", "."));
                // One timestamp string is used for created, the Zopc row and the articles_rucno
                // row of this save.
                String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
                Base.openTransaction();
                if (!retail) {
                    ProductGroup pg = (ProductGroup) productGroups.getSelectedItem();

                    // Remembered before saving, so the next new-product dialog can preselect this
                    // group when locking is on.
                    pgLock = pg;

                    pr.setInteger("product_group_id", pg.getId());
                    pr.setInteger("tax_group_id", tg.getId());
                    if (printers.getSelectedIndex() != 0) {
                        pr.set("printer_id",((Printer) printers.getSelectedItem()).getId());
                        } else {
                    pr.set("printer_id", null);
                }
                    pr.setString("name", name);
                    // description is set twice; the later call wins, so the kitchen-name field is
                    // what gets stored.
                    pr.setString("description", name);
                    pr.setString("name_long", jTextNameLong.getText());
                    pr.setString("description", jTextNazivUKuhinji.getText());
                    pr.setBigDecimal("price", price);
                    pr.setBigDecimal("price_currency", priceCurrency);
                    pr.setBigDecimal("price_1", new BigDecimal(jTextFieldPrice_1.getText().replaceAll(",", ".")));
                    pr.setBigDecimal("price_2", new BigDecimal(jTextFieldPrice_2.getText().replaceAll(",", ".")));
                    pr.setBigDecimal("price_3", new BigDecimal(jTextFieldPrice_3.getText().replaceAll(",", ".")));
                    pr.setBigDecimal("price_4", new BigDecimal(jTextFieldPrice_4.getText().replaceAll(",", ".")));
                    // created and created_by are written on every save, including edits of
                    // existing products.
                    pr.setTimestamp("created", date);
                    pr.setString("created_by", imeKonobara);
                    pr.setInteger("is_visible", jCheckBoxVisible.isSelected() ? 1 : 0);
                    pr.setBoolean("is_detalji_auto", jCheckBoxDetailsAuto.isSelected());
                    int sortOrder = 0;
                    try {
                        sortOrder = Integer.parseInt(jTextFieldSortOrder.getText());
                    } catch (Exception e1) {
                        // Use default value if parsing fails
                    }
                    pr.setInteger("sort_order", sortOrder);
                    pr.setInteger("no_discount", jCheckBoxNoDiscount.isSelected() ? 1 : 0);
                        pr.setInteger("touch_button_color", jButtonColor.getBackground().getRGB());
                        pr.setInteger("touch_button_font_color", jButtonFontColor.getBackground().getRGB());
                        pr.setInteger("boja_fonta_kucanja", jButtonBojaKucanja.getBackground().getRGB());
                    pr.setInteger("delivery_tax_group_id", tgDelivery.getId());
                        pr.setBoolean("is_prilog", isPrilog);
                        pr.setString("nn_prefix", jTextNNPrefix.getText());
                        pr.setBoolean("is_multiply_to_price", jCheckMultiplyPrice.isSelected());
                        pr.setString("kpd", jTextKPD.getText().trim());
                        pr.setString("kpdDostava", jTextKPDDostava.getText().trim());
                        
                        // Extract code from Jedinična mjera (e.g., "H87" from "H87 - kom")
                        String untsValue = jComboBoxUnts.getSelectedItem().toString();
                        // Keeps the code before " - ": "H87 - kom" becomes "H87".
                        String untsCode = untsValue.split(" - ")[0];
                        pr.setString("unts", untsCode);

                    // naziv_cijenik is set only for a new product
                        if (!edit) {
                            pr.setString("naziv_cijenik", jTextNameLong.getText());
                        }

            // Save the Sidrena cijena / Sidreni dan with the product
            pr.setBigDecimal("sidrena_cijena", readSidrenaCijena(price));
            pr.setDate("sidreni_dan", readSidreniDan());

            // Obavezne vrijednosti – trim da ne bude prazan string
            String cijenaNaDanTxt = jTextCijenaNaDan.getText().trim();
if (cijenaNaDanTxt.isEmpty()) {
    pr.set("cijena_na_dan", null);
} else {
    pr.setBigDecimal("cijena_na_dan",
        new BigDecimal(cijenaNaDanTxt.replaceAll(",", ".")));
}

// Datum cijene
String datumCijeneTxt = jTextDatumCijene.getText().trim();
if (datumCijeneTxt.isEmpty()) {
    pr.set("datum_cijene", null);
} else {
    pr.setDate("datum_cijene", parseDate(datumCijeneTxt));
}

                    // The product is saved first so a new product has an id. Its stored item rows
                    // are then deleted and a new ProductItem is saved for each working entry,
                    // copied from it and pointed at this product's id.
                    pr.saveIt();
                    Base.commitTransaction();
                    ProductItem.delete("product_id=?",pr.getId());
                    Base.commitTransaction();
                    ProductItem tmpPI = null;
                    for(ProductItem pi : productItems){
                        tmpPI = new ProductItem();
                        tmpPI.copyFrom(pi);
                        tmpPI.setInteger("product_id",pr.getId());
                        tmpPI.saveIt();
                    };
                    Base.commitTransaction();

                    dispose();

                } else {
                    // Rejects the barcode when it contains anything but digits and Utils.exists
                    // accepts the text; the transaction is rolled back and the dialog stays open.
                    if(!jTextFieldBarcode.getText().matches("[0-9]+") && Utils.exists(jTextFieldBarcode.getText())) {
                        JOptionPane.showMessageDialog(null,Language.get("Barcode mora da sadrži isključivo cifre [0-9]!"));
                        Base.rollbackTransaction();
                        } else {
                    BigDecimal priceNewZopc = new BigDecimal(jTextFieldPrice.getText().replaceAll(",", "."));
                    // An empty or non-numeric amount throws here, inside the open transaction.
                    BigDecimal newAmount = new BigDecimal(jTextAmount.getText().replaceAll(",", "."));
                    BigDecimal amountOld = ar.getBigDecimal("amount");
                    // A Zopc row needs four conditions: the stored article is not a service, a
                    // previous price is known, the price changed, and the new amount is non-zero.
                    // BigDecimal.equals compares scale, so 10.0 against 10.00 counts as a change.
                    // The values use the stored amount: old price 10.00, new 12.00 and amount 5
                    // give price_old 50.00, price_new 60.00 and razlika 10.00.
                    if (!ar.getBoolean("isService") && priceOldZopc != null
                            && !priceOldZopc.equals(priceNewZopc)
                            && !BigDecimal.ZERO.equals(newAmount)) {
                        zopc = new Zopc();

                        BigDecimal amount = ar.getBigDecimal("amount") != null ? ar.getBigDecimal("amount") : BigDecimal.ZERO;

                        BigDecimal priceOld = priceOldZopc.multiply(amount);
                        BigDecimal priceNew = priceNewZopc.multiply(amount);

                        zopc.setTimestamp("datum", date);
                        zopc.setInteger("article_id", ar.getId());
                        zopc.setBigDecimal("amount", amount);
                        zopc.setBigDecimal("price_sell_old", priceOldZopc);
                        zopc.setBigDecimal("price_sell_new", priceNewZopc);
                        zopc.setBigDecimal("price_old", priceOld);
                        zopc.setBigDecimal("price_new", priceNew);
                        zopc.setBigDecimal("razlika", priceNew.subtract(priceOld));
                        zopc.setInteger("zopc_razlog_promjene_id", 2);
                        zopc.saveIt();
                    }

                    ar.setInteger("tax_group_id", tg.getId());
                    ar.setString("name", name);
                    ar.setBigDecimal("amount", newAmount);
                    ar.setBigDecimal("price_buy", new BigDecimal(jTextPriceBuy.getText().replaceAll(",", ".")));
                    ar.setBigDecimal("price_sell", price);
                    ar.setBigDecimal("price_sell_currency", priceCurrency);
                    ar.setString("unit", unit.getSelectedItem().toString());
                    ar.setString("display", jTextNameLong.getText());
                    // Save Jedinična mjera for article
                    String untsValueAr = jComboBoxUnts.getSelectedItem().toString();
                    String untsCodeAr = untsValueAr.split(" - ")[0];
                    ar.setString("unts", untsCodeAr);
                    ar.setBigDecimal("feedback_compensation", new BigDecimal(jTextPovn.getText().replaceAll(",", ".")));
                    ar.setBoolean("isService", jCheckIsService.isSelected());
                    // Save Sidrena cijena / Sidreni dan also for articles
                    ar.setBigDecimal("sidrena_cijena", readSidrenaCijena(price));
                    ar.setDate("sidreni_dan", readSidreniDan());
                    kopiraj.setVisible(false);

                    // Outside isUgo mode the price-on-day fields come from the form, and an empty
                    // price on day throws while parsing; an empty date is stored as null.
                    if (!UgoConfig.isUgo) {
                         // CijenaNaDan
                     ar.setBigDecimal("cijena_na_dan", new BigDecimal(jTextCijenaNaDan.getText().replaceAll(",", ".")));

                      // DatumCijene
                     String datumCijeneAr = jTextDatumCijene.getText().trim();
                     if (datumCijeneAr.isEmpty()) {
                         ar.set("datum_cijene", null);
                     } else {
                         ar.setDate("datum_cijene", parseDate(datumCijeneAr));
                     }
                      // IspisLabele checkbox
                      ar.setBoolean("checkbox_labela", jCheckBoxIspisLabeleDan.isSelected());
                    }

                    // In isUgo mode the price-on-day fields are not on the form, so the article
                    // gets a fixed date, the sale price as price on day and the label flag off.
                    // With no group chosen, prikaz_group_id is set to a fixed id.
                    if (UgoConfig.isUgo) {
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

    try {
        Date datumCijene = sdf.parse("02.05.2025");
        ar.setDate("datum_cijene", datumCijene);
    } catch (ParseException ed) {
        throw new RuntimeException("Neispravan format datuma", ed);
    }

    ar.setBigDecimal("cijena_na_dan", price);
    ar.setBoolean("checkbox_labela", false);
    if (articleGroups.getSelectedIndex() != 0) {
        ar.set("prikaz_group_id", ((ArtShowGr) articleGroups.getSelectedItem()).getId());
    } else {
        ar.set("prikaz_group_id", 9);
    }
} else if (articleGroups.getSelectedIndex() != 0) {
    ar.setInteger("article_group_id", ((ArticleGroup) articleGroups.getSelectedItem()).getId());
} else {
    ar.set("article_group_id", null);
}

                    kopiraj.setVisible(false);
                    ar.setInteger("no_discount", jCheckBoxNoDiscount.isSelected() ? 1 : 0);
                    ar.setInteger("print_note", jCheckBoxPrintNote.isSelected() ? 1 : 0);
                    ar.setString("note", jTextFieldNote.getText());
                    ar.setInteger("touch_button_color", jButtonColor.getBackground().getRGB());
                    ar.setString("short_name", jTextTouchNaziv.getText().trim());
                    ar.setInteger("is_visible",jCheckBoxVisible.isSelected() ? 1 : 0);
                    ar.setString("kpd",jTextKPD.getText().trim());
                    ar.setBigDecimal("dozvoljeni_kalo",new BigDecimal(jTextDozvoljeniKalo.getText()));
                    ar.setBoolean("keub", jCheckKeub.isSelected());
                    // A null KEUB selection makes getId throw inside the try, and the catch stores
                    // a null group id.
                    try{
                        ar.setInteger("keubarticle_group_id", ((KeubArticleGroup) jComboBoxKeubGroups.getSelectedItem()).getId());
                        }catch(Exception ex){
                            ar.setInteger("keubarticle_group_id", null);
                        }

                    // Log a row in articles_rucno only when this is an existing article
                    // AND its stock level actually changed.
                    boolean amtChanged = (amountOld == null)
                            ? newAmount.signum() != 0
                            : amountOld.compareTo(newAmount) != 0;
                    if (edit && amtChanged) {
                        int userId = 0;
                        try {
                            // The user is taken from the view for the current mode; a null user or
                            // any exception leaves user id 0 in the log row.
                            User u = UgoConfig.isUgo ? UgoDesktopView.getUser() : UgoRetail.getUser();
                            if (u != null) {
                                userId = u.getInteger("id");
                            }
                        } catch (Exception ignored) {
                        }
                        Base.exec("INSERT INTO articles_rucno (article_id, article_name, amount_old, amount_new, user_id, dt) VALUES (?,?,?,?,?,?)",
                                ar.getId(), name, amountOld, newAmount, userId, date);
                    }

                    // The barcode stored before this save, or an empty string, used below to tell
                    // whether the barcode text changed.
                    String bar = ar.getString("barcode");
                    if(bar==null) { bar=""; }

                    // For a new article, a non-empty barcode is checked for exact duplicates. A
                    // duplicate rolls back and names the existing article, leaving the dialog
                    // open. Without one, the barcode is set only when non-empty and the article is
                    // saved.
                    if(edit==false){
                    Boolean error = false;
                    Article existingArticle=null;
                    List<Article> listSimilarArticle = new ArrayList();
                        if(!"".equals(jTextFieldBarcode.getText().trim())){
                         listSimilarArticle = Article.find("barcode=?", jTextFieldBarcode.getText());
                          }

                for (Article a : listSimilarArticle){
                    if(a.getString("barcode").equals(jTextFieldBarcode.getText())){
                    error = true;
                    existingArticle = a;
                    break;
                    }
                }

                if(!error){
                if(!"".equals(jTextFieldBarcode.getText().trim())){
                    ar.setString("barcode", jTextFieldBarcode.getText());
                }

                    ar.saveIt();
                    Base.commitTransaction();
                    dispose();
                } else{
                    Base.rollbackTransaction();
                    JOptionPane.showMessageDialog(null, 
                        String.format(Language.get("Taj barcode je već unet za artikal") +" %s!\n" + Language.get("Molimo provjerite."), 
                        existingArticle.getString("name")));
                }

                    } else {
                        // The stored barcode serves as a regular expression. For a barcode made
                        // only of digits this is an exact comparison, so the duplicate search runs
                        // only when the barcode text differs from the stored one. The edited
                        // article still carries its old barcode, so it does not match itself.
                        if(!jTextFieldBarcode.getText().matches(bar)){

                        Boolean error = false;
                        Article existingArticle=null;
                        List<Article> listSimilarArticle = Article.find("barcode=?", jTextFieldBarcode.getText());

                for (Article a : listSimilarArticle){
                    if(a.getString("barcode").equals(jTextFieldBarcode.getText())){
                    error = true;
                    existingArticle = a;
                    break;
                    }
                }

                if(!error){
                    ar.setString("barcode", jTextFieldBarcode.getText());

                    ar.saveIt();
                    Base.commitTransaction();
                    dispose();
                }   else{
                     Base.rollbackTransaction();
                     JOptionPane.showMessageDialog(null, 
                        String.format(Language.get("Taj barcode je već unet za artikal") +" %s!\n" + Language.get("Molimo provjerite."), 
                        existingArticle.getString("name")));
                }

                    } else{
                    // The barcode is unchanged, so the article is saved without a duplicate check.
                    ar.saveIt();
                    Base.commitTransaction();
                    dispose();
                }
                }
                    }
                }

            }
        });

        if(retail){
            jTextFieldBarcode.grabFocus();
        }

        if(!retail){
            jTextNameLong.setFocusable(true);
            jTextNameLong.requestFocusInWindow();
            jTextNameLong.grabFocus();
        }

    }

    /**
     * Copies the main price into the four happy-hour fields and derives the currency price. From
     * the year threshold it is price times EURO_RATE, unrounded; before that it is price divided
     * by the rate, to 2 decimals, half-up. Commas are accepted, so "10,50" becomes 10.50. An empty
     * price does nothing, and non-numeric text throws NumberFormatException.
     */
    public void calculatePrice() {
        String priceS = jTextFieldPrice.getText();
        if (!priceS.isEmpty()) {
            BigDecimal price = new BigDecimal(priceS.replaceAll(",", "."));
            jTextFieldPrice_1.setText(price.toString());
            jTextFieldPrice_2.setText(price.toString());
            jTextFieldPrice_3.setText(price.toString());
            jTextFieldPrice_4.setText(price.toString());
            if (Calendar.getInstance().get(Calendar.YEAR) >= 2023) {
                jTextFieldPriceValuta.setText(price.multiply(UgoConfig.EURO_RATE).toString());
            } else {
                jTextFieldPriceValuta.setText(price.divide(UgoConfig.EURO_RATE, 2, RoundingMode.HALF_UP).toString());
            }
        }
    }
/**
 * Fills the product fields from another product while pr stays new, so OK inserts a copy. The
 * product group, anchor price, price-on-day fields and item rows are not copied. Setting the price
 * triggers the price listeners, and since edit is false the anchor and price-on-day fields take
 * the copied price. Callers set suppressTaxGroupEvents first, as kopirajActionPerformed does, to
 * avoid the confirmation message.
 */
public void populateFromProduct(Product p) {
    if (p == null) return;
    
    jTextNameLong.setText(p.getString("name_long"));
    jTextNazivUKuhinji.setText(p.getString("description"));
    jTextTouchNaziv.setText(p.getString("name"));
    jTextFieldName.setText(p.getString("name"));
    jTextFieldPrice.setText(p.getString("price"));
    jTextFieldPriceValuta.setText(p.getString("price_currency"));
    jTextFieldPrice_1.setText(p.getString("price_1"));
    jTextFieldPrice_2.setText(p.getString("price_2"));
    jTextFieldPrice_3.setText(p.getString("price_3"));
    jTextFieldPrice_4.setText(p.getString("price_4"));
    jCheckBoxVisible.setSelected(p.getInteger("is_visible").intValue() != 0);
    jCheckBoxDetailsAuto.setSelected(p.getBoolean("is_detalji_auto"));
    jTextFieldSortOrder.setText(p.getInteger("sort_order") + "");
    jCheckBoxNoDiscount.setSelected((p.getInteger("no_discount").intValue() == 1));
    jButtonColor.setBackground(new Color(p.getInteger("touch_button_color").intValue()));
    jButtonFontColor.setBackground(new Color(p.getInteger("touch_button_font_color").intValue()));
    jTextNNPrefix.setText(p.getString("nn_prefix"));
    jCheckMultiplyPrice.setSelected(p.getBoolean("is_multiply_to_price"));
    // Puni KPD polja
    jTextKPD.setText(p.getString("kpd") != null ? p.getString("kpd") : "");
    jTextKPDDostava.setText(p.getString("kpdDostava") != null ? p.getString("kpdDostava") : "");
    
// Set Jedinična mjera - extract code and find matching item
String untsFromDbCopy = p.getString("unts");
if (untsFromDbCopy != null && !untsFromDbCopy.isEmpty()) {
    for (int i = 0; i < jComboBoxUnts.getItemCount(); i++) {
        String item = jComboBoxUnts.getItemAt(i).toString();
        if (item.startsWith(untsFromDbCopy + " ")) {
            jComboBoxUnts.setSelectedIndex(i);
            break;
        }
    }
} else {
    jComboBoxUnts.setSelectedIndex(0); // default
}
    // Porezna grupa
    int ccTax = taxGroups.getItemCount();
    for (int i = 0; i < ccTax; i++) {
        if (((TaxGroup) taxGroups.getItemAt(i)).getId().equals(p.get("tax_group_id"))) {
            taxGroups.setSelectedItem(taxGroups.getItemAt(i));
            break;
        }
    }
    // Porezna grupa u dostavi
    int cc1 = taxGroupsDelivery.getItemCount();
    for (int i = 0; i < cc1; i++) {
        if (((TaxGroup) taxGroupsDelivery.getItemAt(i)).getId().equals(p.get("delivery_tax_group_id"))) {
            taxGroupsDelivery.setSelectedItem(taxGroupsDelivery.getItemAt(i));
            break;
        }
    }
    // Štampač
    int ccPrinter = printers.getItemCount();
    if (p.get("printer_id") != null) {
    for (int i = 0; i < ccPrinter; i++) {
    // The instanceof check skips the "Nijedan" string at index 0, so this loop can start at 0
    // where the constructor's loop starts at 1.
    if (printers.getItemAt(i) instanceof Printer) {
        if (((Printer) printers.getItemAt(i)).getId().equals(p.get("printer_id"))) {
            printers.setSelectedItem(printers.getItemAt(i));
            break;
        }
    }
    }
    } else {
        printers.setSelectedIndex(0);
    }
    jButtonBojaKucanja.setBackground(new Color(p.getInteger("boja_fonta_kucanja").intValue()));
}

    
 /**
  * Each row is one productItems entry, showing the article's name, the amount and the article's
  * unit. Names and units come from a map of all articles built when the model is created, so an
  * article added later is not in the map. Only the amount column is editable.
  */
 private class ModelProductItems extends AbstractTableModel {

        private HashMap<Integer, Article> artikli = new HashMap<Integer, Article>();

        public ModelProductItems() {
            List<Article> articles = Article.findAll();
            for (Article a : articles) {
                artikli.put(a.getInteger("id"), a);
            }
        }

        @Override
        public int getRowCount() {
            return productItems.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int col) {
            String[] columnNames = {Language.get("Artikl"), Language.get("Količina"), Language.get("J. mj.")};
            return columnNames[col];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return artikli.get(productItems.get(rowIndex).getInteger("article_id")).getString("name");
                case 1:
                    return (productItems.get(rowIndex)).getBigDecimal("amount");
                case 2:
                    return artikli.get(productItems.get(rowIndex).getInteger("article_id")).getString("unit");

                default:
                    return null;
            }
        }

        /**
         * Commas are accepted, so "1,5" is stored as 1.5; text that is not a number throws
         * NumberFormatException from the table edit.
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            (productItems.get(rowIndex)).setBigDecimal("amount", new BigDecimal(aValue.toString().replace(",", ".")));
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {

            return columnIndex == 1;
        }
    }

    /**
     * Builds an id-keyed map of only those articles whose checkbox_labela flag is set.
     */
    private static Map<Integer, Article> loadArticles() {
        List<Article> articles = Article.findAll();
        Map<Integer, Article> artikli = new HashMap<Integer, Article>(articles.size());
        for (Article a : articles) {
             if(a.getBoolean("checkbox_labela")){
            artikli.put(a.getInteger("id"), a);
             }
        }
        return artikli;
    }
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Creates the buttons, panels and placeholder table. The constructor later replaces the
        // table model, the form panel's layout and the content pane layout, so only the components
        // and the kopiraj wiring made here remain in use.
        myPanel2 = new JPanel();
        exit = new JButton();
        print = new JButton();
        printAllNaDan = new JButton();
        btnArtikli = new JButton();
        kopiraj = new JButton();
        ok = new JButton();
        myPanel1 = new JPanel();
        jPanelArtikli = new JPanel();
        jScrollPaneProductItems = new JScrollPane();
        jTableProductItems = new JTable();
        jPanel1 = new JPanel();
        btnArticleAdd = new JButton();
        btnArticleAmount = new JButton();
        btnArticleRemove = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        myPanel2.setName("myPanel2"); // NOI18N
        myPanel2.setLayout(new GridLayout(1, 0, 10, 10));

        exit.setText("exit");
        exit.setName("exit"); // NOI18N
        myPanel2.add(exit);

        print.setText("print");
        print.setName("print"); // NOI18N
        myPanel2.add(print);

        printAllNaDan.setText("print");
        printAllNaDan.setName("printAllNaDan"); // NOI18N
        myPanel2.add(printAllNaDan);

        btnArtikli.setText("Artikli");
        btnArtikli.setName("btnArtikli"); // NOI18N
        myPanel2.add(btnArtikli);

        kopiraj.setText("kopiraj");
        kopiraj.setName("kopiraj"); // NOI18N
        // kopiraj is the one button wired here; the other buttons get their listeners in the
        // constructor.
        kopiraj.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                kopirajActionPerformed(evt);
            }
        });
        myPanel2.add(kopiraj);

        ok.setText("ok");
        ok.setName("ok"); // NOI18N
        myPanel2.add(ok);

        myPanel1.setName("myPanel1"); // NOI18N

        GroupLayout myPanel1Layout = new GroupLayout(myPanel1);
        myPanel1.setLayout(myPanel1Layout);
        myPanel1Layout.setHorizontalGroup(
            myPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 419, Short.MAX_VALUE)
        );
        myPanel1Layout.setVerticalGroup(
            myPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 533, Short.MAX_VALUE)
        );

        jPanelArtikli.setName("jPanelArtikli"); // NOI18N

        jScrollPaneProductItems.setBackground(new Color(-658201, true));
        jScrollPaneProductItems.setName("jScrollPaneProductItems"); // NOI18N

        jTableProductItems.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jTableProductItems.setName("jTableProductItems"); // NOI18N
        jScrollPaneProductItems.setViewportView(jTableProductItems);

        jPanel1.setBackground(new Color(-658201, true));
        jPanel1.setName("jPanel1"); // NOI18N
        jPanel1.setLayout(new GridLayout(1, 0, 50, 0));

        btnArticleAdd.setText("Dodaj");
        btnArticleAdd.setName("btnArticleAdd"); // NOI18N
        jPanel1.add(btnArticleAdd);

        btnArticleAmount.setText("Količina");
        btnArticleAmount.setName("btnArticleAmount"); // NOI18N
        jPanel1.add(btnArticleAmount);

        btnArticleRemove.setText("Briši");
        btnArticleRemove.setName("btnArticleRemove"); // NOI18N
        jPanel1.add(btnArticleRemove);

        GroupLayout jPanelArtikliLayout = new GroupLayout(jPanelArtikli);
        jPanelArtikli.setLayout(jPanelArtikliLayout);
        jPanelArtikliLayout.setHorizontalGroup(
            jPanelArtikliLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanelArtikliLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelArtikliLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPaneProductItems, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
                    .addComponent(jPanel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanelArtikliLayout.setVerticalGroup(
            jPanelArtikliLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelArtikliLayout.createSequentialGroup()
                .addComponent(jScrollPaneProductItems, GroupLayout.PREFERRED_SIZE, 262, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 51, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(202, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(myPanel2, GroupLayout.PREFERRED_SIZE, 508, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(myPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jPanelArtikli, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanelArtikli, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(myPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addComponent(myPanel2, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>

    /**
     * Copies the product with the highest id into the form. With no products at all,
     * Collections.max throws NoSuchElementException before the null check is reached. The
     * tax-group listener is muted while the fields are filled, so copying shows no confirmation
     * message and does not reassign the delivery combo.
     */
    private void kopirajActionPerformed(ActionEvent evt) {
        System.out.println("Kopira zadnji normativ");

        Map<Integer,Product> proizvodi = loadProducts();
        Integer maxId = Collections.max(proizvodi.keySet());
        Product last = proizvodi.get(maxId);
        
        if (last != null) {
            // Fill all fields from the last product
            // Suppress tax group event listeners during population to avoid popup dialogs
            suppressTaxGroupEvents = true;
            // try/finally clears the flag even when populateFromProduct throws, for example on a
            // null integer column, so later user changes still trigger the listener.
            try {
                populateFromProduct(last);
            } finally {
                suppressTaxGroupEvents = false;
            }
        } else {
            System.out.println("Nema proizvoda za kopiranje.");
        }
    }

    /**
     * Created in initComponents and configured further by the constructor; the buttons here form
     * the bottom row, and the three item buttons act on productItems.
     */
    private JPanel myPanel2;
    private JButton exit;
    private JButton print;
    private JButton printAllNaDan;
    private JButton btnArtikli;
    private JButton kopiraj;
    private JButton ok;
    private JPanel myPanel1;
    private JPanel jPanelArtikli;
    private JScrollPane jScrollPaneProductItems;
    private JTable jTableProductItems;
    private JPanel jPanel1;
    private JButton btnArticleAdd;
    private JButton btnArticleAmount;
    private JButton btnArticleRemove;
}
