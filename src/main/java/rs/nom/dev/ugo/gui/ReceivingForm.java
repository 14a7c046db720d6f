/*
 * Shows a dialog that creates or edits one Receiving record and its ReceivingItem rows: supplier,
 * supplier document number, entry and document dates, note, three cost amounts and a manually
 * entered total purchase price. Adding the first item saves a draft record so items have an id to
 * point at. Exit deletes that draft and its items when it was created only that way; OK writes the
 * header fields and closes. Edits to the cost fields recompute a total cost and a cost coefficient
 * through document listeners. A global key dispatcher maps keys to the buttons and is removed
 * while nested modal forms are open and before the dialog is disposed. Static fields share the
 * current record, the item table and the latest coefficient with static helpers and other classes.
 */
package rs.nom.dev.ugo.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Receiving;
import rs.nom.dev.ugo.models.ReceivingItem;
import rs.nom.dev.ugo.models.Supplier;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.print.AsciiDocMakerRetail;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.umodels.URetailItem;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Utils;

/**
 * Two constructors exist: one for a new document of a given type, and one that first runs it and
 * then loads an existing record into the fields and the item table.
 */
public final class ReceivingForm extends javax.swing.JDialog {

    JLabel jLabelSupplier = new JLabel(Language.get("Dobavljač"));
    JLabel jLabelPriceBuy = new JLabel(Language.get("Ukupna nabavna cijena"));
    JLabel jLabelPriceSell = new JLabel(Language.get("Ukupna prodajna cijena"));
    JLabel jLabelNote = new JLabel(Language.get("Napomena"));
    JLabel jLabelNumber = new JLabel(Language.get("Broj dok. dobavljača"));
    JLabel jLabelType = new JLabel(Language.get("Vrsta dokumenta"));
    JLabel jLabelTrosak1 = new JLabel(Language.get("Trosak 1"));
    JLabel jLabelTrosak2 = new JLabel(Language.get("Trosak 2"));
    JLabel jLabelTrosak3 = new JLabel(Language.get("Trosak 3"));
    JTextField jTextTrosak1 = new JTextField();
    JTextField jTextTrosak2 = new JTextField();
    JTextField jTextTrosak3 = new JTextField();
    JComboBox type = new JComboBox();
    JComboBox suppliers = new JComboBox();
    /**
     * Static, so these two total fields belong to the class, not to one dialog; each new form
     * resets their text in its constructor.
     */
    static JTextField jTextPriceBuy = new JTextField();
    static JTextField jTextPriceSell = new JTextField();
    JTextArea jTextNote = new JTextArea();
    JTextField jTextNumber = new JTextField();
    JButton exit = new JButton(Language.get("Izlaz"));
    JButton ok = new JButton(Language.get("OK"));
    JButton print = new JButton(Language.get("Ispis labela"));
    JButton addSupplier = new JButton("+");
    JPanel myPanel2;
    JPanel myPanel1;
    /**
     * The record being edited, held statically so the static isDuplicateRI can reach it; null
     * until an existing record is passed in or the first item is added. Each construction sets it,
     * so the form built most recently owns it.
     */
    static Receiving r = null;
    Boolean napravljenSamoTempReceiving = false;  // ako je jedino putem (+) pravljena primka
    BigDecimal sumPriceSell = BigDecimal.ZERO;
    BigDecimal sumPriceBuy = BigDecimal.ZERO;
    /**
     * Kept in a field so the same dispatcher instance can be removed and re-added around nested
     * modal forms and removed on close.
     */
    private java.awt.KeyEventDispatcher dispi;
    JLabel jLabelCreated = new JLabel(Language.get("Datum unosa"));
    JLabel jLabelDocDate = new JLabel(Language.get("Datum dokumenta"));
    JLabel jLabelUkupanTrosak = new JLabel(Language.get("Uk. trosak"));
    JLabel jLabelUkNabavnaCijenaRucno = new JLabel(Language.get("Uk. NC"));
    JTextField jTextUkNabavnaCijenaRucno = new JTextField();
    JTextField jTextUkupanTrosak = new JTextField();
    JLabel jLabelKoefTroska = new JLabel(Language.get("Koef. troska"));
    JTextField jTextKoefTroska = new JTextField();

    /**
     * Final because the anonymous OK listener reads both spinners.
     */
    final JSpinner spinnerCreated = new JSpinner();
    final JSpinner spinnerDocDate = new JSpinner();

    User user;
    Kasa kasa;
    /**
     * Chooses how the item form opens its search: true clicks the name search, false the barcode
     * search; the key dispatcher sets it just before clicking add.
     */
    Boolean name_barc = true;
    /**
     * Codes 0 to 4 each fix the document type and its numbering column; 5 lets the user pick the
     * type from the combo box.
     */
    int docType = 0;
    Boolean showType = false;
    /**
     * Public and static so other classes can read the coefficient most recently computed by any
     * cost listener.
     */
    public static BigDecimal uneseniKoefTroska = BigDecimal.ONE;

    /**
     * Loads an existing record; the delegated constructor runs first and builds the whole UI with
     * r cleared, so every assignment here overrides that default state.
     */
    public ReceivingForm(Receiving r, java.awt.Frame parent, boolean modal, Kasa kasa, int doc_type) {
        this(parent, modal, kasa, doc_type);
        this.r = r;
        this.napravljenSamoTempReceiving = false;
        user = UgoRetail.getUser();
        if (user == null) {
            user = UgoDesktopView.getUser();
        }

        // Selects the combo entry whose id matches the record's supplier_id; the list was filled
        // by the delegated constructor. If nothing matches, the selection stays at the combo
        // default.
        int c = suppliers.getItemCount();

        for (int i = 0; i < c; i++) {
            if (((Supplier) suppliers.getItemAt(i)).getId().equals(r.get("supplier_id"))) {
                suppliers.setSelectedItem(suppliers.getItemAt(i));
                break;
            }
        }
        // Setting texts here fires the cost and purchase-price listeners registered earlier, so
        // total cost and coefficient are recomputed while the fields fill.
        jTextPriceBuy.setText(r.getString("price_buy"));
        jTextPriceSell.setText(r.getString("price_sell"));
        jTextNote.setText(r.getString("note"));
        jTextTrosak1.setText(r.getString("trosak1"));
        jTextTrosak2.setText(r.getString("trosak2"));
        jTextTrosak3.setText(r.getString("trosak3"));
        jTextUkupanTrosak.setText(r.getString("uk_trosak"));
        jTextUkNabavnaCijenaRucno.setText(r.getString("uk_nabavna_cijena"));
        jTextKoefTroska.setText(r.getString("koef_troska"));
        // The coefficient shown is recomputed from the just loaded cost and purchase-price fields
        // and replaces the stored koef_troska text set on the line before.
        jTextKoefTroska.setText(izracunajKoefTrosak().toPlainString());
        String internalNumber = new String();
        // Reads the internal number from the column that belongs to the record's type; a type
        // outside 0 to 4 leaves the label empty.
        switch (r.getInteger("type")) {
            case 0:
                internalNumber = r.getString("broj_primka");
                break;
            case 1:
                internalNumber = r.getString("broj_otpis");
                break;
            case 2:
                internalNumber = r.getString("broj_povratnica");
                break;
            case 3:
                internalNumber = r.getString("broj_medjuskladisnica");
                break;
            case 4:
                internalNumber = r.getString("broj_inventura");
                break;
            default:

                break;

        }
        // The supplier's own document number goes to the editable field, while the internal number
        // only goes to a label.
        jTextNumber.setText(r.getString("number"));
        jLabelNumberInternal.setText(internalNumber);
        setTitle(Language.get("Ažuriranje primke"));
        rezLista.setEnabled(true);
        if (r != null) {
            rezLista.setModel(new SearchModelReceivingItems(r.getInteger("id")));
        }
        // The table model is rebuilt from the database by receiving id, so it lists the items as
        // saved.
        jTextNote.requestFocus();

        // dodajem datume u spinnere !
        spinnerCreated.setModel(new javax.swing.SpinnerDateModel());
        spinnerCreated.setEditor(new javax.swing.JSpinner.DateEditor(spinnerCreated, "dd.MM.yyyy"));
        Date def = new Date();
        def = r.getDate("created");
        spinnerCreated.setValue(def);

        // The document-date spinner also gets a new model before the record's value is set;
        // dd.MM.yyyy only controls display, and the time part of the Date is kept.
        spinnerDocDate.setModel(new javax.swing.SpinnerDateModel());
        spinnerDocDate.setEditor(new javax.swing.JSpinner.DateEditor(spinnerDocDate, "dd.MM.yyyy"));
        spinnerDocDate.setValue(r.getDate("document_date"));

    }

    /**
     * Builds the full dialog for a new document: components, absolute-positioned header panel,
     * button panel, listeners, key dispatcher and button actions. The loading constructor relies
     * on all of this being in place.
     */
    public ReceivingForm(java.awt.Frame parent, boolean modal, Kasa kasa, int doc_type) {
        super(parent, modal);
        // Must run first: it creates the table, the add/edit/del buttons and the labels that the
        // rest of this constructor configures.
        initComponents();
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setLocationRelativeTo(null);

        jLabel2.setText(Language.get("Interni br :"));
        jLabelWarning.setText(Language.get("Primka je prazna, ne moze se stampati!"));
        docType = doc_type;

        this.kasa = kasa;
        // doc_type 5: vrsta dokumenta se bira u formi
        if (doc_type == 5) {
            showType = true;
        }

        // Only the title depends on the type here; a code outside 0 to 5 keeps the dialog's
        // default title.
        switch (doc_type) {
            case 0:
                setTitle(Language.get("Dodavanje nove primke"));
                break;
            case 1:
                setTitle(Language.get("Dodavanje novog otpisa"));
                break;
            case 2:
                setTitle(Language.get("Dodavanje nove povratnice"));
                break;
            case 3:
                setTitle(Language.get("Dodavanje nove medjuskladišnice"));
                break;
            case 4:
                setTitle(Language.get("Dodavanje nove inventure"));
                break;
            case 5:
                setTitle(Language.get("Dodavanje novog dokumenta"));
                break;
            default:
                break;
        }

        // Clears the shared static record so a new form does not continue a previously opened one;
        // the loading constructor assigns r only after this returns.
        r = null;
        jLabelWarning.setVisible(false);
        user = UgoRetail.getUser();
        if (user == null) {
            user = UgoDesktopView.getUser();
        }
        getContentPane().setBackground(new Color(245, 244, 231));
        jLabelType.setBounds(500, 40, 150, 30);
        jLabelType.setVisible(true);
        jLabelType.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelType.setBackground(new Color(245, 244, 231));

        type.setBounds(670, 40, 150, 30);
        type.setVisible(true);

        // The type label and combo are shown only for doc_type 5; for fixed types the stored type
        // comes from docType instead.
        jLabelType.setVisible(showType);
        type.setVisible(showType);

        jLabelSupplier.setBounds(0, 0, 150, 30);
        jLabelSupplier.setVisible(true);
        jLabelSupplier.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelSupplier.setBackground(new Color(245, 244, 231));

        suppliers.setBounds(170, 0, 250, 30);
        suppliers.setVisible(true);

        addSupplier.setBounds(430, 0, 50, 30);
        addSupplier.setVisible(true);
        addSupplier.setBackground(new Color(92, 151, 70));
        addSupplier.setFont(new java.awt.Font("Arial", Font.PLAIN, 18));
        addSupplier.setForeground(new java.awt.Color(255, 255, 255));

        jLabelNumber.setBounds(0, 40, 150, 30);
        jLabelNumber.setVisible(true);
        jLabelNumber.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelNumber.setBackground(new Color(245, 244, 231));

        jTextNumber.setBounds(170, 40, 250, 30);
        jTextNumber.setVisible(true);
        jTextNumber.setEditable(true);

        jLabelCreated.setBounds(0, 80, 150, 30);
        jLabelCreated.setVisible(true);
        jLabelCreated.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelCreated.setBackground(new Color(245, 244, 231));

        spinnerCreated.setModel(new SpinnerDateModel());
        spinnerCreated.setEditor(new JSpinner.DateEditor(spinnerCreated, "dd.MM.yyyy"));
        spinnerCreated.setFont(new java.awt.Font("Arial", Font.PLAIN, 16));
        spinnerCreated.setVisible(true);
        spinnerCreated.setBounds(170, 80, 150, 30);
// dodajem datum dokumenta...     
        jLabelDocDate.setBounds(0, 120, 150, 30);
        jLabelDocDate.setVisible(true);
        jLabelDocDate.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelDocDate.setBackground(new Color(245, 244, 231));

        spinnerDocDate.setModel(new SpinnerDateModel());
        spinnerDocDate.setEditor(new JSpinner.DateEditor(spinnerDocDate, "dd.MM.yyyy"));
        spinnerDocDate.setFont(new java.awt.Font("Arial", Font.PLAIN, 16));
        spinnerDocDate.setVisible(true);
        spinnerDocDate.setBounds(170, 120, 150, 30);

        jLabelUkNabavnaCijenaRucno.setBounds(500, 160, 150, 30);
        jLabelUkNabavnaCijenaRucno.setVisible(true);
        jLabelUkNabavnaCijenaRucno.setHorizontalAlignment(SwingConstants.TRAILING);

        // Light-blue fields are the user inputs. Starting at 1.00 gives the coefficient formula a
        // non-zero divisor before anything is typed.
        jTextUkNabavnaCijenaRucno.setBounds(670, 160, 150, 30);
        jTextUkNabavnaCijenaRucno.setOpaque(true);
        jTextUkNabavnaCijenaRucno.setBackground(new Color(208, 254, 254));  // plava
        jTextUkNabavnaCijenaRucno.setText("1.00");
        jTextUkNabavnaCijenaRucno.setVisible(true);

        jLabelUkupanTrosak.setBounds(500, 200, 150, 30);
        jLabelUkupanTrosak.setVisible(true);
        jLabelUkupanTrosak.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelUkupanTrosak.setBackground(new Color(245, 244, 231));

        jTextUkupanTrosak.setBounds(670, 200, 100, 30);
        jTextUkupanTrosak.setOpaque(true);
        jTextUkupanTrosak.setBackground(new Color(249, 250, 210));  // zuta
        jTextUkupanTrosak.setText("0.00");
        jTextUkupanTrosak.setVisible(true);
        // Yellow fields are computed and read-only; the cost listeners write total cost and
        // coefficient into them.
        jTextUkupanTrosak.setEditable(false);

        jLabelKoefTroska.setBounds(685, 200, 150, 30);
        jLabelKoefTroska.setVisible(true);
        jLabelKoefTroska.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelKoefTroska.setBackground(new Color(245, 244, 231));

        jTextKoefTroska.setBounds(835, 200, 73, 30);
        jTextKoefTroska.setOpaque(true);
        jTextKoefTroska.setBackground(new Color(249, 250, 210));  // zuta
        jTextKoefTroska.setText("1.00");
        jTextKoefTroska.setVisible(true);
        jTextKoefTroska.setEditable(false);

        // The three cost fields start at 0.00. These texts are set before the listeners are
        // registered, so they do not trigger a recomputation.
        jLabelTrosak1.setBounds(500, 70, 150, 30);
        jLabelTrosak1.setVisible(true);
        jLabelTrosak1.setHorizontalAlignment(SwingConstants.TRAILING);

        jTextTrosak1.setBounds(670, 70, 230, 30);
        jTextTrosak1.setOpaque(true);
        jTextTrosak1.setBackground(new Color(208, 254, 254));
        jTextTrosak1.setText("0.00");
        jTextTrosak1.setVisible(true);

        jLabelTrosak2.setBounds(500, 100, 150, 30);
        jLabelTrosak2.setVisible(true);
        jLabelTrosak2.setHorizontalAlignment(SwingConstants.TRAILING);

        jTextTrosak2.setBounds(670, 100, 230, 30);
        jTextTrosak2.setOpaque(true);
        jTextTrosak2.setBackground(new Color(208, 254, 254));
        jTextTrosak2.setText("0.00");
        jTextTrosak2.setVisible(true);

        jLabelTrosak3.setBounds(500, 130, 150, 30);
        jLabelTrosak3.setVisible(true);
        jLabelTrosak3.setHorizontalAlignment(SwingConstants.TRAILING);

        jTextTrosak3.setBounds(670, 130, 230, 30);
        jTextTrosak3.setOpaque(true);
        jTextTrosak3.setBackground(new Color(208, 254, 254));
        jTextTrosak3.setText("0.00");
        jTextTrosak3.setVisible(true);

        jLabelPriceBuy.setBounds(0, 160, 150, 30);
        jLabelPriceBuy.setVisible(true);
        jLabelPriceBuy.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelPriceBuy.setBackground(new Color(245, 244, 231));

        // Read-only; only takeCareOfReveivingPrices writes the summed item purchase total here,
        // formatted to two decimals.
        jTextPriceBuy.setBounds(170, 160, 150, 30);
        jTextPriceBuy.setOpaque(true);
        jTextPriceBuy.setBackground(new Color(249, 250, 210));  // zuta
        jTextPriceBuy.setVisible(true);
        jTextPriceBuy.setEditable(false);
        jTextPriceBuy.setText("0.00");

        jLabelPriceSell.setBounds(0, 200, 150, 30);
        jLabelPriceSell.setVisible(true);
        jLabelPriceSell.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelPriceSell.setBackground(new Color(245, 244, 231));

        jTextPriceSell.setBounds(170, 200, 150, 30);
        jTextPriceSell.setOpaque(true);
        jTextPriceSell.setBackground(new Color(249, 250, 210));  // zuta
        jTextPriceSell.setVisible(true);
        jTextPriceSell.setEditable(false);
        jTextPriceSell.setText("0.00");

        jLabelNote.setBounds(500, 0, 150, 30);
        jLabelNote.setVisible(true);
        jLabelNote.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelNote.setBackground(new Color(245, 244, 231));

        jTextNote.setBounds(670, 0, 230, 30);
        jTextNote.setVisible(true);
        // A null layout, so each child appears exactly at the bounds set above; a component left
        // out of this panel is not shown.
        myPanel1 = new JPanel(null);
        myPanel1.setBounds(0, 30, 900, 290);
        myPanel1.setBackground(new Color(245, 244, 231));

        myPanel1.add(jLabelSupplier);
        myPanel1.add(suppliers);

        myPanel1.add(jLabelPriceBuy);
        myPanel1.add(jTextPriceBuy);

        myPanel1.add(jLabelPriceSell);
        myPanel1.add(jTextPriceSell);

        myPanel1.add(jLabelNote);
        myPanel1.add(jTextNote);

        myPanel1.add(jLabelTrosak1);
        myPanel1.add(jTextTrosak1);

        myPanel1.add(jLabelTrosak2);
        myPanel1.add(jTextTrosak2);

        myPanel1.add(jLabelTrosak3);
        myPanel1.add(jTextTrosak3);

        myPanel1.add(jLabelNumber);
        myPanel1.add(jTextNumber);

        myPanel1.add(addSupplier);

        myPanel1.add(spinnerCreated);
        myPanel1.add(spinnerDocDate);

        myPanel1.add(jLabelCreated);
        myPanel1.add(jLabelDocDate);
        myPanel1.add(jLabelUkNabavnaCijenaRucno);
        myPanel1.add(jTextUkNabavnaCijenaRucno);
        myPanel1.add(jLabelUkupanTrosak);
        myPanel1.add(jTextUkupanTrosak);
        myPanel1.add(jLabelKoefTroska);
        myPanel1.add(jTextKoefTroska);
        
       
        myPanel1.add(jLabelType);
        myPanel1.add(type);
        // ubacivam donji opseg

        exit.setBounds(0, 1, 130, 80);
        exit.setBackground(new Color(255, 72, 0));
        exit.setFont(new java.awt.Font("Arial", Font.PLAIN, 18));
        exit.setForeground(new java.awt.Color(255, 255, 255));
        // The tooltip matches the exit action, which deletes a draft created through add together
        // with its items.
        exit.setToolTipText(Language.get("Ako ste pravili novu primku, ona ce biti izbrisana"));

        print.setBounds(140, 1, 180, 80);

        print.setFont(new java.awt.Font("Arial", Font.PLAIN, 18));
        print.setBackground(new Color(92, 151, 70));
        print.setForeground(new java.awt.Color(255, 255, 255));

        ok.setBounds(400, 1, 180, 80);
        ok.setBackground(new Color(92, 151, 70));
        ok.setFont(new java.awt.Font("Arial", Font.PLAIN, 18));
        ok.setForeground(new java.awt.Color(255, 255, 255));

        // These settings override the fonts and colors initComponents gave the add, edit and
        // delete buttons.
        add.setEnabled(true);
        add.setBackground(new Color(255, 153, 0));
        add.setFont(new java.awt.Font("Arial", Font.PLAIN, 24));
        add.setForeground(new java.awt.Color(255, 255, 255));

        edit.setBackground(new Color(255, 153, 0));
        edit.setFont(new java.awt.Font("Arial", Font.PLAIN, 18));
        edit.setForeground(new java.awt.Color(255, 255, 255));

        del.setBackground(new Color(255, 72, 0));
        del.setForeground(new java.awt.Color(255, 255, 255));
        del.setFont(new java.awt.Font("Arial", Font.PLAIN, 24));

        // Holds OK, Exit and Print, placed by their bounds inside the panel.
        myPanel2 = new JPanel(null);
        myPanel2.setBounds(10, 580, 600, 100);
        myPanel2.setBackground(new Color(245, 244, 231));

        myPanel2.add(ok);
        myPanel2.add(exit);
        myPanel2.add(print);

        add(myPanel1);
        add(myPanel2);

    // Each change to cost 1 refreshes total cost, coefficient and the shared static coefficient;
    // cost 2 and cost 3 get identical listeners. Text that parseDouble rejects throws
    // NumberFormatException and the computed fields keep their old values.
    jTextTrosak1.getDocument().addDocumentListener(new

    javax.swing.event.DocumentListener() {

        @Override
        public void changedUpdate(javax.swing.event.DocumentEvent e) {
            jTextUkupanTrosak.setText(izracunajUkupniTrosak().toString());
            jTextKoefTroska.setText(izracunajKoefTrosak().toString());
            // The coefficient is computed once more here, so the static value equals what was just
            // shown.
            uneseniKoefTroska = izracunajKoefTrosak();
        }

        @Override
        public void insertUpdate(javax.swing.event.DocumentEvent e) {
            jTextUkupanTrosak.setText(izracunajUkupniTrosak().toString());
            jTextKoefTroska.setText(izracunajKoefTrosak().toString());
            uneseniKoefTroska = izracunajKoefTrosak();

        }

        @Override
        public void removeUpdate(javax.swing.event.DocumentEvent e) {
            jTextUkupanTrosak.setText(izracunajUkupniTrosak().toString());
            jTextKoefTroska.setText(izracunajKoefTrosak().toString());
            uneseniKoefTroska = izracunajKoefTrosak();
        }
    });

        jTextTrosak2.getDocument().addDocumentListener(new

    javax.swing.event.DocumentListener() {
        
        @Override
        public void changedUpdate(javax.swing.event.DocumentEvent e) {
            jTextUkupanTrosak.setText(izracunajUkupniTrosak().toString());
            jTextKoefTroska.setText(izracunajKoefTrosak().toString());
            uneseniKoefTroska = izracunajKoefTrosak();
        }

        @Override
        public void insertUpdate(javax.swing.event.DocumentEvent e) {
            jTextUkupanTrosak.setText(izracunajUkupniTrosak().toString());
            jTextKoefTroska.setText(izracunajKoefTrosak().toString());
            uneseniKoefTroska = izracunajKoefTrosak();

        }

        @Override
        public void removeUpdate(javax.swing.event.DocumentEvent e) {
            jTextUkupanTrosak.setText(izracunajUkupniTrosak().toString());
            jTextKoefTroska.setText(izracunajKoefTrosak().toString());
            uneseniKoefTroska = izracunajKoefTrosak();

        }
    });
    
     jTextTrosak3.getDocument().addDocumentListener(new

    javax.swing.event.DocumentListener() {

        @Override
        public void changedUpdate(javax.swing.event.DocumentEvent e) {
            jTextUkupanTrosak.setText(izracunajUkupniTrosak().toString());
            jTextKoefTroska.setText(izracunajKoefTrosak().toString());
            uneseniKoefTroska = izracunajKoefTrosak();
        }

        @Override
        public void insertUpdate(javax.swing.event.DocumentEvent e) {
            jTextUkupanTrosak.setText(izracunajUkupniTrosak().toString());
            jTextKoefTroska.setText(izracunajKoefTrosak().toString());
            uneseniKoefTroska = izracunajKoefTrosak();

        }

        @Override
        public void removeUpdate(javax.swing.event.DocumentEvent e) {
            jTextUkupanTrosak.setText(izracunajUkupniTrosak().toString());
            jTextKoefTroska.setText(izracunajKoefTrosak().toString());
            uneseniKoefTroska = izracunajKoefTrosak();

        }
    });
    
    // A change to the manual purchase price only affects the coefficient, because total cost
    // depends on the three cost fields alone.
    jTextUkNabavnaCijenaRucno.getDocument().addDocumentListener(new

    javax.swing.event.DocumentListener() {

        @Override
        public void changedUpdate(javax.swing.event.DocumentEvent e) {         
            jTextKoefTroska.setText(izracunajKoefTrosak().toString());
            uneseniKoefTroska = izracunajKoefTrosak();
        }

        @Override
        public void insertUpdate(javax.swing.event.DocumentEvent e) {
            jTextKoefTroska.setText(izracunajKoefTrosak().toString());
            uneseniKoefTroska = izracunajKoefTrosak();

        }

        @Override
        public void removeUpdate(javax.swing.event.DocumentEvent e) {           
            jTextKoefTroska.setText(izracunajKoefTrosak().toString());
            uneseniKoefTroska = izracunajKoefTrosak();

        }
    });

        // Suppliers are listed by their display column; the loading constructor searches this list
        // for the record's supplier.
        List<Supplier> listSupl = Supplier.findBySQL("select * from suppliers order by display asc");

        for (Supplier s : listSupl) {
            suppliers.addItem(s);
        }
        // The combo index is used directly as the type code and for findMaxP1, so these five
        // entries must stay in the order 0 to 4.
        type.addItem(Language.get("Primka"));
        type.addItem(Language.get("Otpis"));
        type.addItem(Language.get("Povratnica"));
        type.addItem(Language.get("Medjuskladišnica"));
        type.addItem(Language.get("Inventura"));
        rezLista.setEnabled(true);
        rezLista.setOpaque(true);
        rezLista.setFillsViewportHeight(true);
        rezLista.setBackground(Color.WHITE);

        if (r != null) {
            rezLista.setModel(new SearchModelReceivingItems(r.getInteger("id")));
        }
        // Preselecting the first row lets Enter open that item for editing straight away.
        if (rezLista.getRowCount() > 0) {
            rezLista.setRowSelectionInterval(0, 0);
        }

        // r was cleared above, so for a new form this returns at once; the loading constructor
        // reloads the items after assigning r.
        takeCareOfReveivingPrices();

        // Maps keys to the buttons; each action checks KEY_PRESSED so the matching release and
        // typed events do not click twice.
        dispi = new java.awt.KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(java.awt.event.KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_F4:
                        if (e.getID() == KeyEvent.KEY_PRESSED) {
                            print.doClick();
                        }
                        break;
                    case KeyEvent.VK_SUBTRACT:
                    case KeyEvent.VK_F7:
                    case KeyEvent.VK_DELETE:
                        if (e.getID() == KeyEvent.KEY_PRESSED) {
                            del.doClick();
                        }
                        break;
                    case KeyEvent.VK_F8:
                    case KeyEvent.VK_INSERT:
                    case KeyEvent.VK_PLUS:
                        if (e.getID() == KeyEvent.KEY_PRESSED) {
                            // Plus, Insert and F8 open the item form with the name search, F9 with
                            // the barcode search.
                            name_barc = true;
                            add.doClick();
                        }
                        break;
                    case KeyEvent.VK_F9:
                        if (e.getID() == KeyEvent.KEY_PRESSED) {
                            name_barc = false;
                            add.doClick();
                        }
                        break;
                    // Enter edits only when a table row is selected.
                    case KeyEvent.VK_ENTER:
                        if (e.getID() == KeyEvent.KEY_PRESSED && rezLista.getSelectedRow() >= 0) {
                            edit.doClick();
                        }
                        break;
                    case KeyEvent.VK_ESCAPE:
                        if (e.getID() == KeyEvent.KEY_PRESSED) {
                            exit.doClick();
                        }
                        break;

                    default:
                        // Without a touchscreen, typing a letter while focus is outside the note,
                        // number and supplier fields opens the item form for a new item.
                        if (!UgoConfig.readBool("kasa.touchscreen")) {
                            if (e.getKeyCode() >= KeyEvent.VK_A && e.getKeyCode() <= KeyEvent.VK_Z) {
                                if ((jTextNote.isFocusOwner() || jTextNumber.isFocusOwner() || suppliers.isFocusOwner()) == false) {
                                    add.doClick();
                                    return false;
                                }
                            }
                        }
                        break;

                }
                // Returning false lets Swing keep delivering the event, so typing in text fields
                // still works.
                return false;
            }
        };

        // Registered with the application's focus manager, so it sees key events of every window
        // while it is registered; that is why it is removed around nested dialogs.
        java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

        // Closing the window runs the exit action, so the draft cleanup and dispatcher removal
        // also happen there.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent we) {
                exit.doClick();
            }
        });

        exit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Deletes only a record this dialog created as a draft through add; a loaded
                // record is left alone, and a record saved through OK is not affected because OK
                // disposes without coming here.
                if (napravljenSamoTempReceiving && r != null) {
                    List<ReceivingItem> lri = ReceivingItem.find("receiving_id=" + r.getInteger("id"));
                    // Items are deleted before their receiving, inside one transaction, so the
                    // cleanup is committed as a whole.
                    Base.openTransaction();
                    for (ReceivingItem ri : lri) {
                        ReceivingItem.delete("id=" + ri.getInteger("id"));
                    }
                    Receiving.delete("id=" + r.getInteger("id"));
                    Base.commitTransaction();
                }
                // Without this, the dispatcher would keep getting key events and clicking this
                // dialog's buttons after it is disposed.
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                dispose();

            }
        });

        // Deletes the selected item from the database, then refreshes totals and the table.
        del.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (rezLista.getSelectedRow() >= 0) {
                    // The view row index is used as a list index; no row sorter is installed here,
                    // so rows and list entries stay in the same order.
                    ReceivingItem ri = ((SearchModelReceivingItems) rezLista.getModel()).receivingItems.get(rezLista.getSelectedRow());
                    Base.openTransaction();
                    ReceivingItem.delete("id=" + ri.getInteger("id"));
                    Base.commitTransaction();
                    // Totals are recomputed from the database after the delete, so the deleted
                    // item no longer counts.
                    takeCareOfReveivingPrices();
                    if (r != null) {
                        rezLista.setModel(new SearchModelReceivingItems(r.getInteger("id")));
                    }
                    ((SearchModelReceivingItems) rezLista.getModel()).fireTableDataChanged();

                }
            }
        });
        del.setText(Language.get("Briši"));

        // Opens the selected item in a modal item form and refreshes totals and the table after it
        // closes.
        edit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int idPrimke = 0;
                int selektovana = rezLista.getSelectedRow();
                if (selektovana >= 0) {
                    SearchModelReceivingItems sm = (SearchModelReceivingItems) rezLista.getModel();
                    Base.openTransaction();
                    String updateQueryKoefTroska = "UPDATE receivings SET koef_troska = ?";
                    BigDecimal koefTroskaPrivremeni = new BigDecimal(jTextKoefTroska.getText());
                    Base.exec(updateQueryKoefTroska, koefTroskaPrivremeni);
                    Base.commitTransaction();
                    ReceivingItem c = sm.receivingItems.get(selektovana);
                    idPrimke = c.getInteger("receiving_id");
                    // The dispatcher is removed while the modal item form is open so its keys do
                    // not click this dialog's buttons; setVisible blocks until that form closes.
                    java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                    ReceivingItemForm ff = new ReceivingItemForm(c, null, true, kasa);
                    ff.setVisible(true);
                    // Runs after the modal form closes, so totals include the edited amounts and
                    // prices.
                    takeCareOfReveivingPrices();
                    java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                    ((SearchModelReceivingItems) rezLista.getModel()).fireTableDataChanged();

                }
                // Rebuilds the model from the selected item's receiving id.
                rezLista.setModel(new SearchModelReceivingItems(idPrimke));
                ((SearchModelReceivingItems) rezLista.getModel()).fireTableDataChanged();
                
            }
        });

        edit.setText(Language.get("Izmjena"));

        // Opens the supplier form modally, then adds the supplier it produced to the combo and
        // selects it.
        addSupplier.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {

                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                FirmSupplierForm ff = new FirmSupplierForm(null, true, user.getString("full_name"), 1);
                ff.setTitle(Language.get("Dodavanje novog dobavljača"));
                ff.setVisible(true);
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                // Reads ff.supplier after the modal form has closed.
                suppliers.addItem(ff.supplier);
                suppliers.setSelectedItem(ff.supplier);

            }
        });

        // Adds an item; the first add on a new form creates and saves a draft receiving so the
        // item form has a receiving id.
        add.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {

                System.out.println("dodavanje primke xxxxxx + koef.troska: " + jTextKoefTroska.getText());

                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                // Both checks together make the draft be created at most once per dialog.
                if (r == null) {
                    if (napravljenSamoTempReceiving == false) {
                        Base.openTransaction();
                        r = new Receiving();
                        r.setTimestamp("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                        r.setString("created_by", user.getString("full_name"));
                        r.setBoolean("canceled", 0);
                        r.setBoolean("posted", 0);
                        // For doc_type 5 this stores 5; takeCareOfReveivingPrices, run after the
                        // item form closes, replaces it with the selected combo index.
                        r.setInteger("type", docType);
                        BigDecimal trosak1Bd, trosak2Bd, trosak3Bd, ukTrosakBd;
                        BigDecimal ukNC;

                        // Cost texts are parsed as double and converted; text parseDouble rejects
                        // throws NumberFormatException before saveIt.
                        trosak1Bd = BigDecimal.valueOf(Double.parseDouble(jTextTrosak1.getText()));
                        trosak2Bd = BigDecimal.valueOf(Double.parseDouble(jTextTrosak2.getText()));
                        trosak3Bd = BigDecimal.valueOf(Double.parseDouble(jTextTrosak3.getText()));
                        ukTrosakBd = trosak1Bd.add(trosak2Bd).add(trosak3Bd);

                        ukNC = BigDecimal.valueOf(Double.parseDouble(jTextUkNabavnaCijenaRucno.getText()));
                        r.setBigDecimal("trosak1", trosak1Bd);
                        r.setBigDecimal("trosak2", trosak2Bd);
                        r.setBigDecimal("trosak3", trosak3Bd);
                        r.setBigDecimal("uk_trosak", ukTrosakBd);
                        r.setBigDecimal("uk_nabavna_cijena", ukNC);

                        r.setBigDecimal("koef_troska", izracunajKoefTrosak());
                        // Picks the numbering column from the chosen type for doc_type 5, or from
                        // docType otherwise.
                        if (docType == 5) {
                            switch (type.getSelectedIndex()) {
                                case 0:
                                    r.setString("broj_primka", findMaxP1(type.getSelectedIndex()));
                                    break;
                                case 1:
                                    r.setString("broj_otpis", findMaxP1(type.getSelectedIndex()));
                                    break;
                                case 2:
                                    r.setString("broj_povratnica", findMaxP1(type.getSelectedIndex()));
                                    break;
                                case 3:
                                    r.setString("broj_medjuskladisnica", findMaxP1(type.getSelectedIndex()));
                                    break;
                                case 4:
                                    r.setString("broj_inventura", findMaxP1(type.getSelectedIndex()));
                                    break;
                                case 5:
                                    r.setString("broj_primka", findMaxP1(type.getSelectedIndex()));
                                    break;

                                default:

                                    break;
                            }

                            // findMaxP1 is queried again for the label; until the record is saved
                            // this gives the same number as the one just stored.
                            jLabelNumberInternal.setText(findMaxP1(type.getSelectedIndex()));
                        } else {
                            switch (docType) {
                                case 0:
                                    r.setString("broj_primka", findMaxP1(docType));
                                    break;
                                case 1:
                                    r.setString("broj_otpis", findMaxP1(docType));
                                    break;
                                case 2:
                                    r.setString("broj_povratnica", findMaxP1(docType));
                                    break;
                                case 3:
                                    r.setString("broj_medjuskladisnica", findMaxP1(docType));
                                    break;
                                case 4:
                                    r.setString("broj_inventura", findMaxP1(docType));
                                    break;
                                default:
                                    break;
                            }

                            jLabelNumberInternal.setText(findMaxP1(docType));
                        }
                        r.saveIt();
                        Base.commitTransaction();
                        // Marks the record as a draft, so exit deletes it unless OK saves it
                        // first.
                        napravljenSamoTempReceiving = true;
                    }
                }

                Base.openTransaction();
                String updateQueryKoefTroska = "UPDATE receivings SET koef_troska = ?";
                BigDecimal koefTroskaPrivremeni = new BigDecimal(jTextKoefTroska.getText());
                Base.exec(updateQueryKoefTroska, koefTroskaPrivremeni);
                Base.commitTransaction();

                // The item form receives the receiving id and is modal, so the code after
                // setVisible runs only once it is closed.
                ReceivingItemForm pf = new ReceivingItemForm(null, true, r.getInteger("id"), kasa);
                if (name_barc) {
                    pf.articleName.doClick();
                } else {
                    pf.articleBarcode.doClick();
                }
                pf.setVisible(true);
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                // Refreshes purchase and sale totals and reloads the table after the item form
                // closes.
                takeCareOfReveivingPrices();
                if (r != null) {
                    rezLista.setModel(new SearchModelReceivingItems(r.getInteger("id")));
                }
                ((SearchModelReceivingItems) rezLista.getModel()).fireTableDataChanged();

            }
        });

        add.setText(Language.get("Dodaj"));
        // Saves the header fields and closes. If no item was ever added, a new record is created
        // here without going through the draft path.
        ok.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // One timestamp string serves both the modified time and the date column.
                String date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());

                Base.openTransaction();
                // An internal number is assigned only for a brand new record; a loaded or draft
                // record keeps the one it has.
                if (r == null) {

                    r = new Receiving();
                    r.setString("created_by", user.getString("full_name"));
                    if (docType == 5) {
                        switch (type.getSelectedIndex()) {
                            case 0:
                                r.setString("broj_primka", findMaxP1(type.getSelectedIndex()));
                                break;
                            case 1:
                                r.setString("broj_otpis", findMaxP1(type.getSelectedIndex()));
                                break;
                            case 2:
                                r.setString("broj_povratnica", findMaxP1(type.getSelectedIndex()));
                                break;
                            case 3:
                                r.setString("broj_medjuskladisnica", findMaxP1(type.getSelectedIndex()));
                                break;
                            case 4:
                                r.setString("broj_inventura", findMaxP1(type.getSelectedIndex()));
                                break;
                            case 5:
                                r.setString("broj_primka", findMaxP1(type.getSelectedIndex()));
                                break;
                            default:

                                break;
                        }

                        jLabelNumberInternal.setText(findMaxP1(type.getSelectedIndex()));
                    } else {
                        switch (docType) {
                            case 0:
                                r.setString("broj_primka", findMaxP1(docType));
                                break;
                            case 1:
                                r.setString("broj_otpis", findMaxP1(docType));
                                break;
                            case 2:
                                r.setString("broj_povratnica", findMaxP1(docType));
                                break;
                            case 3:
                                r.setString("broj_medjuskladisnica", findMaxP1(docType));
                                break;
                            case 4:
                                r.setString("broj_inventura", findMaxP1(docType));
                                break;
                            default:

                                break;
                        }

                        jLabelNumberInternal.setText(findMaxP1(docType));
                    }
                } else {
                    // For an existing record, including a draft, only the modification fields
                    // change here; created_by stays as it was.
                    r.setTimestamp("modified", date);
                    r.setString("modified_by", user.getString("full_name"));
                }

                JSpinner.DateEditor editor = new JSpinner.DateEditor(spinnerCreated, "dd.MM.yyyy");
                spinnerCreated.setEditor(editor);
                Date spinnerDate = (Date) spinnerCreated.getValue();
                r.setTimestamp("created", spinnerDate);

                // The supplier id is taken from the selected combo item.
                r.setInteger("supplier_id", ((Supplier) suppliers.getSelectedItem()).getInteger("id"));

                JSpinner.DateEditor editorDoc = new JSpinner.DateEditor(spinnerDocDate, "dd.MM.yyyy");
                spinnerDocDate.setEditor(editorDoc);
                Date spinnerDateDoc = (Date) spinnerDocDate.getValue();
                r.setTimestamp("document_date", spinnerDateDoc);

                r.setTimestamp("date", date);
                r.setString("note", jTextNote.getText());

                // Total cost is summed from the unrounded parsed values; the coefficient comes
                // from izracunajKoefTrosak, which rounds total cost to two places first.
                BigDecimal trosak1Bd, trosak2Bd, trosak3Bd, ukNC, ukTrosakBd;
                trosak1Bd = BigDecimal.valueOf(Double.parseDouble(jTextTrosak1.getText()));
                trosak2Bd = BigDecimal.valueOf(Double.parseDouble(jTextTrosak2.getText()));
                trosak3Bd = BigDecimal.valueOf(Double.parseDouble(jTextTrosak3.getText()));
                ukNC = BigDecimal.valueOf(Double.parseDouble(jTextUkNabavnaCijenaRucno.getText()));
                ukTrosakBd = trosak1Bd.add(trosak2Bd).add(trosak3Bd);

                String number = jTextNumber.getText();
                r.setBigDecimal("trosak1", trosak1Bd);
                r.setBigDecimal("trosak2", trosak2Bd);
                r.setBigDecimal("trosak3", trosak3Bd);
                r.setBigDecimal("uk_trosak", ukTrosakBd);
                r.setBigDecimal("uk_nabavna_cijena", ukNC);

                r.setBigDecimal("koef_troska", izracunajKoefTrosak());

                // The supplier's document number is cut to 30 characters; a 35-character entry
                // keeps its first 30.
                if (number.length() > 30) {
                    number = number.substring(0, 30);
                }
                r.setString("number", number);
                // For doc_type 5 the type comes from the combo index; otherwise from docType.
                if (docType == 5) {
                    r.setInteger("type", type.getSelectedIndex());
                } else {
                    r.setInteger("type", docType);
                }

                r.setBoolean("canceled", 0);
                r.setBoolean("posted", 0);

                // Saving and committing happen before the dispatcher is removed and the dialog
                // disposed.
                r.saveIt();
                Base.commitTransaction();
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                dispose();

            }
        });
        // Prints labels only once a record exists; before that it shows the warning label.
        print.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {

                if (r != null) {
                    String text = AsciiDocMakerRetail.makeReceivingsLabels(r, jTextNumber.getText(), false);
                    UgoPrintClient.sendToPrint(text);
                } else {
                    jLabelWarning.setVisible(true);
                }

            }
        });

        jLabel1.setText(Language.get("F8-Dodaj(pretraga a. po nazivu)   F9-Dodaj(pretraga a. po barkodu)   F4-Ispis  Enter-Izmjeni   Esc-Izlaz"));

    }

    /**
     * Sums the item totals, stores them on the record with type and flags, saves it, and shows
     * both totals; does nothing while there is no record.
     */
    private void takeCareOfReveivingPrices() {
        if (r == null) {
            return;
        }

        // Items are read and the record is saved in one transaction.
        Base.openTransaction();
        List<ReceivingItem> listRI = ReceivingItem.find("receiving_id=" + r.getInteger("id"));
        BigDecimal price_buy = BigDecimal.ZERO;
        BigDecimal price_sell = BigDecimal.ZERO;
        for (ReceivingItem ri : listRI) {
            // Purchase value is amount times price_buy times one minus the discount share.
            // Example: amount 2, price_buy 10, discount 5: 5/100 is 0.0500, 1 minus that is
            // 0.9500, and 2 times 10 times 0.95 gives 19. Sale value uses no discount: amount 2 at
            // 15 adds 30.
            BigDecimal temp = (ri.getBigDecimal("amount").multiply(ri.getBigDecimal("price_buy"))).multiply(BigDecimal.ONE.subtract((ri.getBigDecimal("discount").divide(new BigDecimal(100), 4, RoundingMode.HALF_UP))));
            price_buy = price_buy.add(temp);

            temp = ri.getBigDecimal("amount").multiply(ri.getBigDecimal("price_sell"));
            price_sell = price_sell.add(temp);
        }

        // Both totals are written back whole; display rounding happens only in the text fields
        // below.
        r.setBigDecimal("price_buy", price_buy);
        r.setBigDecimal("price_sell", price_sell);

        // The type is written on every recalculation, so for doc_type 5 a change in the combo is
        // stored with the next item change.
        if (docType == 5) {
            r.setInteger("type", type.getSelectedIndex());
        } else {
            r.setInteger("type", docType);
        }

        r.setBoolean("canceled", 0);
        r.setBoolean("posted", 0);
        r.saveIt();
        Base.commitTransaction();

        // Two decimals for display; for example 19.0000 shows as 19.00, with the separator
        // following the default locale.
        jTextPriceBuy.setText(String.format("%.2f", price_buy));
        jTextPriceSell.setText(String.format("%.2f", price_sell));
    }

    /**
     * Reloads the table from the shared record, then reports whether any of its items has the same
     * article id as the given item. With no record, it checks whatever model the table holds.
     */
    public static Boolean isDuplicateRI(URetailItem ri) {
        if (r != null) {
            rezLista.setModel(new SearchModelReceivingItems(r.getInteger("id")));
        }
        // Reads the model's item list directly; this is the list the table was just rebuilt from.
        List<ReceivingItem> temp = ((SearchModelReceivingItems) rezLista.getModel()).receivingItems;

        for (ReceivingItem rec : temp) {
            // compareTo on two Integers returns 0 only when the ids are equal.
            if (rec.getInteger("article_id").compareTo(ri.getArticle().getInteger("id")) == 0) {
                return true;
            }

        }
        return false;
    }

    // sljedeci interni broj dokumenta u obliku GGGG/NNNNNN
    public static String findMaxP1(int docT) {

        // Maps the type code to its numbering column; code 5 shares the receiving column with code
        // 0.
        String whaat = new String();
        switch (docT) {
            case 0:
                whaat = "broj_primka";
                break;
            case 1:
                whaat = "broj_otpis";
                break;
            case 2:
                whaat = "broj_povratnica";
                break;
            case 3:
                whaat = "broj_medjuskladisnica";
                break;
            case 4:
                whaat = "broj_inventura";
                break;
            case 5:
                whaat = "broj_primka";
                break;
            default:
                break;

        }
        // Takes the largest stored value of that column over all receivings; strings compare
        // character by character, so with the fixed-width format the highest counter wins within
        // the same prefix.
        List<java.util.Map> pp = Base.findAll("SELECT MAX(`" + whaat + "`) as maxi FROM `receivings` WHERE 1");
        if (pp.isEmpty() == false) {
            if (pp.get(0).get("maxi") != null) {
                String max = pp.get(0).get("maxi").toString();
                if (Utils.exists(max)) {

                    // The counter is everything after the fifth character. Example: a maximum
                    // whose digits after the slash are 000041 gives 42, and the result keeps the
                    // first four characters and appends /000042.
                    String imax = max.substring(5);
                    int maxx = Integer.parseInt(imax);
                    maxx++;
                    return max.substring(0, 4) + String.format("/%06d", maxx);
                }
            }
        }

        // When there is no stored number, the counter restarts at 000001 under the current
        // calendar year.
        return String.format("%4d", Calendar.getInstance().get(Calendar.YEAR)) + "/000001";
    }

    /**
     * Adds the three cost fields and rounds the sum to two places with HALF_UP. Example: 10.5,
     * 2.25 and 0.004 give 12.754, which becomes 12.75.
     */
    private BigDecimal izracunajUkupniTrosak() {
        BigDecimal trosak1Bd, trosak2Bd, trosak3Bd, ukTrosakBd;
        trosak1Bd = BigDecimal.valueOf(Double.parseDouble(jTextTrosak1.getText().isEmpty() ? BigDecimal.ONE.toString() : jTextTrosak1.getText()));
        trosak2Bd = BigDecimal.valueOf(Double.parseDouble(jTextTrosak2.getText().isEmpty() ? BigDecimal.ONE.toString() : jTextTrosak2.getText()));
        trosak3Bd = BigDecimal.valueOf(Double.parseDouble(jTextTrosak3.getText().isEmpty() ? BigDecimal.ONE.toString() : jTextTrosak3.getText()));

        ukTrosakBd = trosak1Bd.add(trosak2Bd).add(trosak3Bd);

        ukTrosakBd = ukTrosakBd.setScale(2, RoundingMode.HALF_UP);
        return ukTrosakBd;
    }

/**
 * Computes the cost coefficient as one plus total cost divided by the manual purchase total, to
 * six places with HALF_UP; with zero or negative total cost it stays exactly 1. Example: costs 10,
 * 5 and 0 with a purchase total of 300 give 15/300 = 0.050000, so the coefficient is 1.050000.
 */
private BigDecimal izracunajKoefTrosak() {

        BigDecimal ukNCBd, ukTrosakBd;
        ukNCBd = BigDecimal.valueOf(Double.parseDouble(jTextUkNabavnaCijenaRucno.getText().isEmpty() ? BigDecimal.ONE.toString() : jTextUkNabavnaCijenaRucno.getText()));

        ukTrosakBd = izracunajUkupniTrosak();

        BigDecimal koefTroska;
        koefTroska = BigDecimal.ONE;

        if (ukTrosakBd.compareTo(BigDecimal.ZERO) > 0) {
            koefTroska = ukTrosakBd.divide(ukNCBd, 6, RoundingMode.HALF_UP).add(BigDecimal.ONE);
        }

        return koefTroska;
    }
    /**
     * Components created in initComponents; the constructor later sets their styling and
     * translated texts.
     */
    private javax.swing.JButton add;
    private javax.swing.JButton del;
    private javax.swing.JButton edit;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabelNumberInternal;
    private javax.swing.JLabel jLabelWarning;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Static so the static isDuplicateRI can rebuild and read it; each call to initComponents
     * replaces it with a new table.
     */
    private static javax.swing.JTable rezLista;

    /**
     * Creates the table, item buttons and info labels and places them with GroupLayout; its texts
     * and tooltips are later replaced by translated ones.
     */
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        rezLista = new javax.swing.JTable();
        add = new javax.swing.JButton();
        edit = new javax.swing.JButton();
        del = new javax.swing.JButton();
        jLabelWarning = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabelNumberInternal = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The preferred size that pack uses at the end of this method.
        setPreferredSize(new java.awt.Dimension(1004, 728));

        jScrollPane1.setName("jScrollPane1");

        rezLista.setBackground(new java.awt.Color(245, 244, 231));
        rezLista.setFont(new java.awt.Font("Arial", 0, 15));
        rezLista.setModel(new javax.swing.table.DefaultTableModel());
        rezLista.setName("rezLista");
        jScrollPane1.setViewportView(rezLista);

        add.setFont(new java.awt.Font("Dialog", 0, 24));
        add.setText("+");
        add.setToolTipText("Dodaj novu stavku");
        add.setName("add");

        edit.setFont(new java.awt.Font("Dialog", 0, 14));
        edit.setText("Edit");
        edit.setToolTipText("Izmeni obelezenu stavku");
        edit.setName("edit");

        del.setFont(new java.awt.Font("Dialog", 0, 24));
        del.setText("-");
        del.setToolTipText("Izbrisi stavku");
        del.setName("del");

        jLabelWarning.setText("Primka je prazna, ne moze se stampati!");
        jLabelWarning.setName("jLabelWarning");

        jLabel1.setForeground(new java.awt.Color(102, 0, 51));
        jLabel1.setText("F8-Dodaj(pretraga a. po nazivu)   F9-Dodaj(pretraga a. po barkodu)   F4-Ispis  Enter-Izmjeni   Esc-Izlaz");
        jLabel1.setName("jLabel1");

        jLabel2.setText("Interni br :");
        jLabel2.setName("jLabel2");

        jLabelNumberInternal.setName("jLabelNumberInternal");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally: the item table across the full width, then a row with delete, the warning,
        // edit and add, the shortcut hint, and the internal-number label and value.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(del)
                        .addGap(79, 79, 79)
                        .addComponent(jLabelWarning)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 541, Short.MAX_VALUE)
                        .addComponent(edit)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(add))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGap(21, 21, 21)
                        .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 73, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelNumberInternal, javax.swing.GroupLayout.PREFERRED_SIZE, 109, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Vertically: the internal number at the top, a stretchable gap, the button row, the table
        // at 270 pixels high, a 90-pixel gap and the shortcut hint last.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel2)
                    .addComponent(jLabelNumberInternal, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 153, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabelWarning)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(add, javax.swing.GroupLayout.PREFERRED_SIZE, 38, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGap(12, 12, 12))
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(edit, javax.swing.GroupLayout.PREFERRED_SIZE, 38, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(del))
                            .addGap(9, 9, 9))))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 270, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(90, 90, 90)
                .addComponent(jLabel1))
        );

        // Sizes the dialog from its layout; setLocationRelativeTo in the constructor runs after
        // this and centers the dialog on the screen.
        pack();
    }
}
