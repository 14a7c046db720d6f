/*
 * A dialog that creates or edits either a customer (type 0) or a supplier (any other type) and
 * saves it through ActiveJDBC models in one transaction. The four-argument constructor builds the
 * whole form with absolute bounds. It also wires the customer-only live validation, the link
 * between customer type and the F2 box, and the OK and exit handlers. The other constructors call
 * it first, then prefill the fields from a record or preset the customer type. OK validates,
 * writes every field, checks loyalty-code uniqueness and the discount ceiling, then commits and
 * closes. A refusal inside the transaction rolls it back and leaves the dialog open.
 */
package rs.nom.dev.ugo.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.Supplier;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Utils;

public class FirmSupplierForm extends JDialog
{

    JLabel jLabelName = new JLabel(Language.get("Naziv"));
    JLabel jLabelAddress = new JLabel(Language.get("Adresa"));
    JLabel jLabelCity = new JLabel(Language.get("Grad"));
    JLabel jLabelZip = new JLabel(Language.get("Poštanski broj"));
    JLabel jLabelPhone = new JLabel(Language.get("Phone"));
    JLabel jLabelOib = new JLabel(Language.get("Oib"));
    JLabel jLabelContactP = new JLabel(Language.get("Kontakt osoba"));
    JLabel jLabelBankA = new JLabel(Language.get("Bankovni račun"));
    JLabel jLabelEmail = new JLabel(Language.get("Email"));
    JLabel jLabelNote = new JLabel(Language.get("Napomena uz račun"));
    JLabel jLabelLoyalityActive = new JLabel(Language.get("Loyality aktivno"));
    JLabel jLabelLoyalityCode = new JLabel(Language.get("Loyality code"));
    JLabel jLabelLoyalityDiscount = new JLabel(Language.get("Loyality popust"));
    JLabel jLabelF2 = new JLabel(Language.get("F2 Kupac"));
    JLabel jLabelTipKupca = new JLabel(Language.get("Tip kupca"));
    
    JTextField jTextName = new JTextField();
    JTextField jTextAddress = new JTextField();
    JTextField jTextCity = new JTextField();
    JTextField jTextZip = new JTextField();
    JTextField jTextPhone = new JTextField();
    JTextField jTextOib = new JTextField();
    JTextField jTextContactP = new JTextField();
    JTextField jTextBankA = new JTextField();
    JTextField jTextEmail = new JTextField();
    JTextArea jTextNote = new JTextArea();
    JCheckBox jCheckLoyalityActive = new JCheckBox();
    JTextField jTextLoyalityCode = new JTextField();
    JTextField jTextLoyalityDiscount = new JTextField();
    JCheckBox jCheckF2 = new JCheckBox();
    /**
     * The three strings are saved verbatim to tip_kupca. "F2 Kupac" is tied to the F2 checkbox,
     * and "INO" is the only type that skips the OIB requirement.
     */
    JComboBox<String> jComboTipKupca = new JComboBox<>(new String[]{"F2 Kupac", "F1 B2C", "INO"});
    /**
     * Holds the preset type from the five-argument constructor, which assigns it only after the
     * four-argument constructor has returned.
     */
    String tipKupcaFromDialog = null;

    
    JButton exit = new JButton(Language.get("Izlaz"));
    JButton ok = new JButton(Language.get("OK"));
    JPanel myPanel2;
    JPanel myPanel1;
    /**
     * User name written to created_by on insert and to modified_by on every save.
     */
    String imeKonobara;

    /**
     * A null value makes OK insert a new Customer; the seven-argument constructor sets it when an
     * existing record is edited.
     */
    Customer customer = null;
    /**
     * Same rule as customer: null means OK inserts a new Supplier.
     */
    Supplier supplier = null;
    /**
     * 0 means customer mode. Only the seven-argument constructor assigns this field; the OK
     * handler reads the captured constructor parameter instead.
     */
    Integer type = 0;

public FirmSupplierForm(Customer c, Frame parent, boolean modal, String imeK, int type, Supplier s)
{
    // Passes no preset type, so the tip_kupca stored on the record decides the combo selection.
    this(c, parent, modal, imeK, type, s, null);
}
public FirmSupplierForm(Customer c, Frame parent, boolean modal, String imeK, int type, Supplier s, String tipKupcaOdabran)
        {
// Layout and listeners are installed first, so every setText below fires the required-field
// listener. That clears the red border the empty form started with on each field that gets a
// value.
this(parent, modal, imeK, type);

this.type = type;

if(type == 0)
{
    // In customer mode c must be non-null; in supplier mode s must be. The other argument is
    // ignored.
    customer = c;
    jTextName.setText(c.getString("name"));
    jTextAddress.setText(c.getString("address"));
    jTextCity.setText(c.getString("city"));
    jTextZip.setText(c.getString("zip"));
    jTextPhone.setText(c.getString("phone"));
    jTextOib.setText(c.getString("oib"));
    jTextContactP.setText(c.getString("contact_person"));
    jTextBankA.setText(c.getString("bank_account"));
    jTextEmail.setText(c.getString("email"));
    jTextNote.setText(c.getString("note"));
    jTextLoyalityCode.setText(c.getString("loyality_code"));
    jTextLoyalityDiscount.setText(c.getString("loyality_discount_percent"));
    // A null or any value other than 1 leaves the box unchecked; comparing from Integer.valueOf(1)
    // avoids unboxing a null.
    jCheckLoyalityActive.setSelected(Integer.valueOf(1).equals(c.getInteger("loyality_active")));
    jCheckF2.setSelected(c.getBoolean("f2") != null && c.getBoolean("f2"));
    
    // A preset type wins over the stored one. An empty stored string leaves the combo on its first
    // item.
    String tipKupca = tipKupcaOdabran != null ? tipKupcaOdabran : c.getString("tip_kupca");
    if (tipKupca != null && !tipKupca.isEmpty()) {
        // setSelectedItem notifies the combo's action listener, which sets the F2 box from the
        // chosen type. This replaces the stored f2 flag read just above: with f2 true but type
        // "INO", the box ends unchecked.
        jComboTipKupca.setSelectedItem(tipKupca);
    }
    
    setTitle(Language.get("Ažuriranje kupca"));
} else {
    supplier = s;

    // Supplier names are shown from the display column; OK writes the name field back to both
    // display and name.
    jTextName.setText(s.getString("display"));
    jTextAddress.setText(s.getString("address"));
    jTextCity.setText(s.getString("city"));
    jTextZip.setText(s.getString("zip"));
    jTextPhone.setText(s.getString("phone"));
    jTextOib.setText(s.getString("oib"));
    jTextContactP.setText(s.getString("contact_person"));
    jTextBankA.setText(s.getString("bank_account"));
    jTextEmail.setText(s.getString("email"));
    jTextNote.setText(s.getString("note"));

    setTitle(Language.get("Ažuriranje dobavljača"));
}

        }
public FirmSupplierForm(Frame parent, boolean modal, String imeK, int type)
{
    super(parent, modal);
    // initComponents packs the dialog to its generated size; the final size is set at the end of
    // this constructor.
    initComponents();
    this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    if(type == 0) this.setTitle(Language.get("Dodavanje novog kupca"));
    else this.setTitle(Language.get("Dodavanje novog dobavljača"));

    this.getContentPane().setBackground(new Color(245, 244, 231));

    imeKonobara = imeK;

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    int startY = 10;
    int fieldHeight = 30;
    int width, height, spacing;

    // Either branch gives a 480×700 dialog and a 33 px row pitch. The height also decides where
    // the button panel sits.
    if (screenSize.width <= 1024) {
        width = 480;
        height = 700;
        spacing = 33;
    } else {
        width = 480;
        height = 700;
        spacing = 33;
    }
    
    // Rows stack 33 px apart with 30 px tall fields: name at y 10, address 43, city 76, zip 109,
    // phone 142, OIB 175, contact 208, bank 241, email 274, note 307.
    int currentY = startY;

    jLabelName.setBounds(50, currentY, 150, fieldHeight);
    jLabelName.setVisible(true);
    jLabelName.setBackground(new Color(245, 244, 231));
    jTextName.setBounds(200, currentY, 150, fieldHeight);
    jTextName.setVisible(true);
    currentY += spacing;

    jLabelAddress.setBounds(50, currentY, 150, fieldHeight);
    jLabelAddress.setVisible(true);
    jLabelAddress.setBackground(new Color(245, 244, 231));
    jTextAddress.setBounds(200, currentY, 150, fieldHeight);
    jTextAddress.setVisible(true);
    currentY += spacing;

    jLabelCity.setBounds(50, currentY, 150, fieldHeight);
    jLabelCity.setVisible(true);
    jLabelCity.setBackground(new Color(245, 244, 231));
    jTextCity.setBounds(200, currentY, 150, fieldHeight);
    jTextCity.setVisible(true);
    currentY += spacing;

    jLabelZip.setBounds(50, currentY, 150, fieldHeight);
    jLabelZip.setVisible(true);
    jLabelZip.setBackground(new Color(245, 244, 231));
    jTextZip.setBounds(200, currentY, 150, fieldHeight);
    jTextZip.setVisible(true);
    currentY += spacing;

    jLabelPhone.setBounds(50, currentY, 150, fieldHeight);
    jLabelPhone.setVisible(true);
    jLabelPhone.setBackground(new Color(245, 244, 231));
    jTextPhone.setBounds(200, currentY, 150, fieldHeight);
    jTextPhone.setVisible(true);
    currentY += spacing;

    jLabelOib.setBounds(50, currentY, 150, fieldHeight);
    jLabelOib.setVisible(true);
    jLabelOib.setBackground(new Color(245, 244, 231));
    jTextOib.setBounds(200, currentY, 150, fieldHeight);
    jTextOib.setVisible(true);
    currentY += spacing;

    jLabelContactP.setBounds(50, currentY, 150, fieldHeight);
    jLabelContactP.setVisible(true);
    jLabelContactP.setBackground(new Color(245, 244, 231));
    jTextContactP.setBounds(200, currentY, 150, fieldHeight);
    jTextContactP.setVisible(true);
    currentY += spacing;

    jLabelBankA.setBounds(50, currentY, 150, fieldHeight);
    jLabelBankA.setVisible(true);
    jLabelBankA.setBackground(new Color(245, 244, 231));
    jTextBankA.setBounds(200, currentY, 150, fieldHeight);
    jTextBankA.setVisible(true);
    currentY += spacing;

    jLabelEmail.setBounds(50, currentY, 150, fieldHeight);
    jLabelEmail.setVisible(true);
    jLabelEmail.setBackground(new Color(245, 244, 231));
    jTextEmail.setBounds(200, currentY, 150, fieldHeight);
    jTextEmail.setVisible(true);
    currentY += spacing;

    jLabelNote.setBounds(50, currentY, 150, fieldHeight);
    jLabelNote.setVisible(true);
    jLabelNote.setBackground(new Color(245, 244, 231));
    jTextNote.setVisible(true);
    // The note area is wrapped in a scroll pane, and the pane is what goes on the panel. Its 50 px
    // height is why the next row moves 55 px: 307 → 362.
    JScrollPane jTextNoteScroll = new JScrollPane(jTextNote);
    jTextNoteScroll.setBounds(200, currentY, 200, 50);
    currentY += 55;

    // Rows shown only for customers: F2 at 362, customer type at 395.
    if(type == 0) {
        jLabelF2.setBounds(50, currentY, 150, fieldHeight);
        jLabelF2.setVisible(true);
        jLabelF2.setBackground(new Color(245, 244, 231));
        jCheckF2.setBounds(200, currentY, 150, fieldHeight);
        jCheckF2.setVisible(true);
        jCheckF2.setBackground(new Color(245, 244, 231));
        currentY += spacing;

        // dropdown za tip kupca
        jLabelTipKupca.setBounds(50, currentY, 150, fieldHeight);
        jLabelTipKupca.setVisible(true);
        jLabelTipKupca.setBackground(new Color(245, 244, 231));
        jComboTipKupca.setBounds(200, currentY, 150, fieldHeight);
        jComboTipKupca.setVisible(true);
        
        // Ako postoji tipKupcaFromDialog, postavi ga
        if (tipKupcaFromDialog != null) {
            jComboTipKupca.setSelectedItem(tipKupcaFromDialog);
            jCheckF2.setSelected("F2 Kupac".equals(tipKupcaFromDialog));
        }        

        // Listener za ažuriranje F2 checkboxa kada se promijeni tip kupca
        jComboTipKupca.addActionListener(e -> {
            String selected = (String) jComboTipKupca.getSelectedItem();
            jCheckF2.setSelected("F2 Kupac".equals(selected));
        });

        // F2 checkbox mijenja tip kupca; odznačen F2 prebacuje na F1 B2C
        jCheckF2.addActionListener(e -> {
            if (jCheckF2.isSelected()) {
                jComboTipKupca.setSelectedItem("F2 Kupac");
            } else {
                String current = (String) jComboTipKupca.getSelectedItem();
                if ("F2 Kupac".equals(current)) {
                    jComboTipKupca.setSelectedItem("F1 B2C");
                }
            }
        });


        
        // Steps past the customer-type row, placing loyalty code at 428, discount at 461 and the
        // active box at 494. currentY ends at 527.
        currentY += spacing;
        jLabelLoyalityCode.setBounds(50, currentY, 150, fieldHeight);
        jLabelLoyalityCode.setVisible(true);
        jLabelLoyalityCode.setBackground(new Color(245, 244, 231));
        jTextLoyalityCode.setBounds(200, currentY, 150, fieldHeight);
        jTextLoyalityCode.setVisible(true);
        currentY += spacing;

        jLabelLoyalityDiscount.setBounds(50, currentY, 150, fieldHeight);
        jLabelLoyalityDiscount.setVisible(true);
        jLabelLoyalityDiscount.setBackground(new Color(245, 244, 231));
        jTextLoyalityDiscount.setBounds(200, currentY, 150, fieldHeight);
        jTextLoyalityDiscount.setVisible(true);
        currentY += spacing;

        jLabelLoyalityActive.setBounds(50, currentY, 150, fieldHeight);
        jLabelLoyalityActive.setVisible(true);
        jLabelLoyalityActive.setBackground(new Color(245, 244, 231));
        jCheckLoyalityActive.setBounds(200, currentY, 150, fieldHeight);
        jCheckLoyalityActive.setVisible(true);
        currentY += spacing;
    }

    // Adds a 10 px bottom margin, giving a 537 px panel for customers and 372 px for suppliers.
    // Starting at y 5, the customer panel ends at 542, above the buttons at 580.
    int panelHeight = currentY + 10;
    myPanel1 = new JPanel(null);
    myPanel1.setBounds(40, 5, 420, panelHeight);
    myPanel1.setBackground(new Color(245, 244, 231));
    myPanel1.add(jLabelName);
    myPanel1.add(jTextName);
    myPanel1.add(jLabelAddress);
    myPanel1.add(jTextAddress);
    myPanel1.add(jLabelCity);
    myPanel1.add(jTextCity);
    myPanel1.add(jLabelZip);
    myPanel1.add(jTextZip);
    myPanel1.add(jLabelPhone);
    myPanel1.add(jTextPhone);
    myPanel1.add(jLabelOib);
    myPanel1.add(jTextOib);
    myPanel1.add(jLabelContactP);
    myPanel1.add(jTextContactP);
    myPanel1.add(jLabelBankA);
    myPanel1.add(jTextBankA);
    myPanel1.add(jLabelEmail);
    myPanel1.add(jTextEmail);
    myPanel1.add(jLabelNote);
    myPanel1.add(jTextNoteScroll);
    
    if(type == 0) {
        myPanel1.add(jLabelF2);
        myPanel1.add(jCheckF2);
        myPanel1.add(jLabelTipKupca);
        myPanel1.add(jComboTipKupca);
        myPanel1.add(jLabelLoyalityCode);
        myPanel1.add(jTextLoyalityCode);
        myPanel1.add(jLabelLoyalityDiscount);
        myPanel1.add(jTextLoyalityDiscount);
        myPanel1.add(jLabelLoyalityActive);
        myPanel1.add(jCheckLoyalityActive);
    }

    myPanel1.setBorder(BorderFactory.createEtchedBorder());

    // OK spans x 245–425, flush with the right edge of the 425 px button panel; exit spans x
    // 0–130.
    ok.setBounds(245, 5, 180, 80);
    ok.setBackground(new Color(92, 151, 70));
    ok.setFont(new Font("Arial", Font.PLAIN, 18));
    ok.setForeground(new Color(255, 255, 255));

    exit.setBounds(0, 5, 130, 80);
    exit.setBackground(new Color(255, 72, 0));
    exit.setFont(new Font("Arial", Font.PLAIN, 18));
    exit.setForeground(new Color(255, 255, 255));

    // Pozicioniraj gumbe pri dnu dijaloga
    int buttonPanelY = height - 120;
    myPanel2 = new JPanel(null);
    myPanel2.setBounds(40, buttonPanelY, 425, 90);
    myPanel2.setBackground(new Color(245, 244, 231));
    myPanel2.add(ok);
    myPanel2.add(exit);

    add(myPanel1);
    add(myPanel2);

    // required polja – crveni border i obavezan tooltip
    if(type == 0) {
        final Border redBorder = BorderFactory.createLineBorder(Color.RED, 2);
        // Detektiramo default border odmah
        final javax.swing.border.Border defaultBorder = UIManager.getBorder("TextField.border");
        // Falls back to a grey line when the look and feel provides no text-field border, so a
        // filled field always gets a border back.
        final javax.swing.border.Border finalDefaultBorder = defaultBorder != null ? defaultBorder : BorderFactory.createLineBorder(Color.GRAY);
        final String tooltipObavezno = Language.get("Ovaj podatak je obavezan!");

        javax.swing.event.DocumentListener requiredFieldListener = new javax.swing.event.DocumentListener() {
            // One listener serves five documents, so the field is found by identity of its
            // document; events from any other document are ignored. Whitespace-only text counts as
            // empty.
            private void updateBorder(javax.swing.event.DocumentEvent e) {
                javax.swing.text.Document doc = e.getDocument();
                javax.swing.JTextField field = null;
                if (doc == jTextName.getDocument()) field = jTextName;
                else if (doc == jTextAddress.getDocument()) field = jTextAddress;
                else if (doc == jTextCity.getDocument()) field = jTextCity;
                else if (doc == jTextZip.getDocument()) field = jTextZip;
                else if (doc == jTextOib.getDocument()) field = jTextOib;
                if (field != null) {
                    if (field.getText().trim().isEmpty()) {
                        field.setBorder(redBorder);
                        field.setToolTipText(tooltipObavezno);
                    } else {
                        field.setBorder(finalDefaultBorder);
                        field.setToolTipText(null);
                    }
                }
            }
            // All three document callbacks share the same recheck, so typing, deleting and
            // attribute changes each refresh the marking.
            public void insertUpdate(javax.swing.event.DocumentEvent e) { updateBorder(e); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { updateBorder(e); }
            public void changedUpdate(javax.swing.event.DocumentEvent e) { updateBorder(e); }
        };
        jTextName.getDocument().addDocumentListener(requiredFieldListener);
        jTextAddress.getDocument().addDocumentListener(requiredFieldListener);
        jTextCity.getDocument().addDocumentListener(requiredFieldListener);
        jTextZip.getDocument().addDocumentListener(requiredFieldListener);
        jTextOib.getDocument().addDocumentListener(requiredFieldListener);

        // Početno stanje: ako je prazno, postavi crveni border i tooltip
        if (jTextName.getText().trim().isEmpty()) { jTextName.setBorder(redBorder); jTextName.setToolTipText(tooltipObavezno); }
        if (jTextAddress.getText().trim().isEmpty()) { jTextAddress.setBorder(redBorder); jTextAddress.setToolTipText(tooltipObavezno); }
        if (jTextCity.getText().trim().isEmpty()) { jTextCity.setBorder(redBorder); jTextCity.setToolTipText(tooltipObavezno); }
        if (jTextZip.getText().trim().isEmpty()) { jTextZip.setBorder(redBorder); jTextZip.setToolTipText(tooltipObavezno); }
        if (jTextOib.getText().trim().isEmpty()) { jTextOib.setBorder(redBorder); jTextOib.setToolTipText(tooltipObavezno); }
    }

    exit.addActionListener(new AbstractAction()
    {
        public void actionPerformed(ActionEvent ae)
        {
            // Closes without writing anything and without opening a transaction.
            dispose();
        }
    });

    ok.addActionListener(new AbstractAction()
    {
        public void actionPerformed(ActionEvent e)
        {

            // One timestamp string serves both created and modified, so a new record gets equal
            // values in both.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

            // Validation runs before the transaction opens, so its early returns need no rollback.
            if(type == 0) {
                // Reset border prije validacije
                javax.swing.border.Border defaultBorder = UIManager.getBorder("TextField.border");
                if (defaultBorder == null) defaultBorder = BorderFactory.createLineBorder(Color.GRAY);
                // Clears the marks from the last attempt so only fields still empty turn red
                // again.
                jTextName.setBorder(defaultBorder); jTextName.setToolTipText(null);
                jTextAddress.setBorder(defaultBorder); jTextAddress.setToolTipText(null);
                jTextCity.setBorder(defaultBorder); jTextCity.setToolTipText(null);
                jTextZip.setBorder(defaultBorder); jTextZip.setToolTipText(null);
                jTextOib.setBorder(defaultBorder); jTextOib.setToolTipText(null);

                Border redBorder = BorderFactory.createLineBorder(Color.RED, 2);
                String tooltipObavezno = Language.get("Ovaj podatak je obavezan!");
                boolean hasError = false;

                // Name, address, city and zip are all checked before the single message, so every
                // empty one is marked at once.
                if (jTextName.getText().trim().isEmpty()) {
                    jTextName.setBorder(redBorder); jTextName.setToolTipText(tooltipObavezno); hasError = true;
                }
                if (jTextAddress.getText().trim().isEmpty()) {
                    jTextAddress.setBorder(redBorder); jTextAddress.setToolTipText(tooltipObavezno); hasError = true;
                }
                if (jTextCity.getText().trim().isEmpty()) {
                    jTextCity.setBorder(redBorder); jTextCity.setToolTipText(tooltipObavezno); hasError = true;
                }
                if (jTextZip.getText().trim().isEmpty()) {
                    jTextZip.setBorder(redBorder); jTextZip.setToolTipText(tooltipObavezno); hasError = true;
                }

                if (hasError) {
                    JOptionPane.showMessageDialog(null, Language.get("Molimo popunite sva obavezna polja!"));
                    return;
                }
                // OIB je obavezan za sve kupce osim INO
                String tipKupca = (String) jComboTipKupca.getSelectedItem();
                if (!"INO".equals(tipKupca)) {
                if (jTextOib.getText().trim().isEmpty()) {
                    jTextOib.setBorder(redBorder); jTextOib.setToolTipText(tooltipObavezno);
                    JOptionPane.showMessageDialog(null, Language.get("OIB je obavezan!"));
                    return;
                }
                if (!Utils.isValidOIB(jTextOib.getText().trim())) {
                    jTextOib.setBorder(redBorder);
                    jTextOib.setToolTipText(Language.get("OIB nije ispravan!"));
                    JOptionPane.showMessageDialog(null, Language.get("OIB kupca nije ispravan!"));
                    return;                
                }
            }   
                        
               
            }

            // Everything up to the commit is one transaction. Each refusal below rolls back before
            // returning, so none is left open.
            Base.openTransaction();
            try {
            if(type == 0) {
                boolean isNewCustomer = false;
                // isNewCustomer chooses which loyalty-code rule applies below.
                if(customer == null) {
                    customer = new Customer();
                    customer.setTimestamp("created", date);
                    customer.setString("created_by", imeKonobara);
                    isNewCustomer = true;
                }
        
        String tipKupca = (String) jComboTipKupca.getSelectedItem();
        // The f2 flag and the type are both saved from the current controls, which the two
        // listeners keep in step.
        customer.setBoolean("f2", jCheckF2.isSelected());
            customer.setString("tip_kupca", tipKupca);

        customer.setString("name", jTextName.getText());

                customer.setString("address", jTextAddress.getText());
                customer.setString("city", jTextCity.getText());
                customer.setString("zip", jTextZip.getText());
                customer.setString("phone", jTextPhone.getText());
                customer.setString("oib", jTextOib.getText());
                customer.setString("contact_person", jTextContactP.getText());
                customer.setString("bank_account", jTextBankA.getText());
                customer.setString("email", jTextEmail.getText());
                customer.setString("note", jTextNote.getText());
                customer.setTimestamp("modified", date);
                customer.setString("modified_by", imeKonobara);

                // For a new customer, a non-empty code must not belong to any customer, and an
                // empty code leaves the column unset.
                if (isNewCustomer) {
                    // SAMO ZA NOVE KUPCE - provjera postojeće šifre
                    if(!"".equalsIgnoreCase(jTextLoyalityCode.getText().trim())) {
                        if(null != Customer.first("loyality_code=?", jTextLoyalityCode.getText().trim())) {
                            Base.rollbackTransaction();
                            JOptionPane.showMessageDialog(null, Language.get("Postojeća šifra !!!"));
                            return;
                        }
                        customer.setString("loyality_code", jTextLoyalityCode.getText().trim());
                    }
                } else {
                    // ZA POSTOJEĆE KUPCE - provjeri samo ako je šifra zaista promijenjena
                    if(!"".equalsIgnoreCase(jTextLoyalityCode.getText().trim())) {
                        // Ako je šifra ista kao trenutna, preskoči provjeru
                        if(!jTextLoyalityCode.getText().trim().equals(customer.getString("loyality_code"))) {
                            // Šifra je promijenjena, provjeri da li postoji
                            if(null != Customer.first("loyality_code=?", jTextLoyalityCode.getText().trim())) {
                                Base.rollbackTransaction();
                                JOptionPane.showMessageDialog(null, Language.get("Postojeća šifra !!!"));
                                return;
                            }
                            customer.setString("loyality_code", jTextLoyalityCode.getText().trim());
                        }
                        // Ako je šifra ista kao trenutna, ne treba ponovno postavljati
                    } else {
                        // Clearing the field on an existing customer removes its code.
                        customer.setString("loyality_code", null);
                    }
                }

                // An empty discount falls through the catch, so 0.0 is saved; other text that is
                // not a number is refused. A decimal comma is read as a point.
                Double discount = 0.0;
                try {
                    discount = Double.parseDouble(jTextLoyalityDiscount.getText().replace(',', '.'));
                    // Example: "12,5" becomes 12.5 and is compared with the integer limit. With a
                    // limit of 50, "60" is refused and "50" is accepted.
                    if (discount > UgoConfig.readIntGlobal("general.max_discount")) {
                        Base.rollbackTransaction();
                        JOptionPane.showMessageDialog(null, Language.get("Popust je iznad maksimalno dozvoljeni popust od") + " " + UgoConfig.readIntGlobal("general.max_discount") + "%");
                        return;
                    }
                } catch (Exception ex) {
                    if (Utils.exists(jTextLoyalityDiscount.getText())) {
                        Base.rollbackTransaction();
                        JOptionPane.showMessageDialog(null, Language.get("Neispravan format broja"));
                        return;
                    }
                }
                // The parsed value is stored as a percentage, or 0.0 when the field was empty.
                customer.setDouble("loyality_discount_percent", discount);

                // Stored as 1 or 0, the same encoding the constructor reads back.
                customer.setInteger("loyality_active", jCheckLoyalityActive.isSelected() ? 1 : 0);

                // saveIt inserts a new model or updates a loaded one; a thrown exception reaches
                // the rollback below.
                customer.saveIt();
            } else {
                // The supplier path has no validation and no uniqueness checks.
                if(supplier == null) {
                    supplier = new Supplier();
                    supplier.setTimestamp("created", date);
                    supplier.setString("created_by", imeKonobara);
                }

                // The single name field fills both display and name.
                supplier.setString("display", jTextName.getText());
                supplier.setString("name", jTextName.getText());
                supplier.setString("address", jTextAddress.getText());
                supplier.setString("city", jTextCity.getText());
                supplier.setString("zip", jTextZip.getText());
                supplier.setString("phone", jTextPhone.getText());
                supplier.setString("oib", jTextOib.getText());
                supplier.setString("contact_person", jTextContactP.getText());
                supplier.setString("bank_account", jTextBankA.getText());
                supplier.setString("email", jTextEmail.getText());
                supplier.setString("note", jTextNote.getText());
                supplier.setTimestamp("modified", date);
                supplier.setString("modified_by", imeKonobara);

                supplier.saveIt();
            }

            // Reached only after the save succeeded.
            Base.commitTransaction();
            } catch (RuntimeException ex) {
                // A runtime failure is rolled back and rethrown, so dispose is skipped and the
                // dialog stays open.
                Base.rollbackTransaction();
                throw ex;
            }

            // Closes only after a successful commit.
            dispose();

        }
    });

    // Replaces the size from pack() in initComponents; a null reference centres the dialog on the
    // screen.
    this.setSize(width, height);
    this.setLocationRelativeTo(null);
} //zavrsio kontruktor
    /**
     * Builds an empty customer form with a preselected type, for example "INO".
     */
    public FirmSupplierForm(Frame parent, boolean modal, String imeK, int type, String tipKupcaFromDialog)
    {
        this(parent, modal, imeK, type);
        this.tipKupcaFromDialog = tipKupcaFromDialog;

        // Bitno, postavi parametar ODMAH nakon inicijalizacije
        if (tipKupcaFromDialog != null && type == 0) {
            // setSelectedItem already notifies the combo listener, which sets the F2 box; the next
            // line sets it to the same value.
            jComboTipKupca.setSelectedItem(tipKupcaFromDialog);
            jCheckF2.setSelected("F2 Kupac".equals(tipKupcaFromDialog));
        }
    }

/**
 * Gives the content pane a GroupLayout sized 505×553 and packs it; the constructor then overrides
 * that size with setSize.
 */
@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 505, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 553, Short.MAX_VALUE)
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

}
