/*
 * Shows a payment-method chooser for closing a bill or a tip. The constructor builds one button
 * per enabled PaymentType that matches a bit mask, puts the "Ostalo" and "Virmanski" types last
 * behind a spacer, and can add an E-RAČUN button, an R1 customer picker or a paragon number field.
 * A payment button stores the chosen type, the paragon text and the note in fields, then disposes
 * the dialog, so callers read paymentType, getParagon and getNote once setVisible returns. Going
 * back or closing leaves paymentType null and clears the static tip state on Sale. The E-RAČUN
 * path hands items to ERacunStavkeDialog, deletes them after success and then restarts at a new
 * Login window.
 */
package rs.nom.dev.ugo.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.codec.binary.Base64;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.Order;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.umodels.URetailItem;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.WrapLayout;

/**
 * Every widget gets explicit bounds in the constructor, and those bounds are shifted when a
 * message or the E-RAČUN button needs extra room.
 */
public class Checkout extends javax.swing.JDialog {

    /**
     * Result of the dialog: the PaymentType whose button was clicked, or null when Povratak was
     * pressed or the window was closed.
     */
    public PaymentType paymentType = null;
    /**
     * Return button; its handler clears the static tip values on Sale and leaves paymentType null.
     */
    private javax.swing.JButton JBtnRet = new javax.swing.JButton(Language.get("Povratak"));
    /**
     * Holds the payment buttons in a WrapLayout with 10-pixel gaps, so buttons are added in order
     * and flow left to right.
     */
    private javax.swing.JPanel myPanel1;
    /**
     * Bottom strip with a null layout, so its children (paragon field or R1 button, customer
     * label, return button) rely entirely on their own setBounds calls.
     */
    private javax.swing.JPanel myPanel2;
    private javax.swing.JLabel jLabelParagon = new javax.swing.JLabel(Language.get("Broj paragon bloka"));
    private javax.swing.JLabel jLabelNote = new javax.swing.JLabel(Language.get("Napomena"));
    private javax.swing.JLabel jLabelNapojnica = new javax.swing.JLabel(Language.get("NAČIN PLAĆANJA ZA NAPOJNICU"));
    private javax.swing.JLabel jLabelRacun = new javax.swing.JLabel(Language.get("NAČIN PLAĆANJA ZA RAČUN"));
    /**
     * Its text becomes paragon when a payment button or Povratak is clicked; it is only added to
     * the panel when the R1 button is not.
     */
    private javax.swing.JTextField jTextParagon = new javax.swing.JTextField();
    /**
     * Prefilled from the customer's note when a customer is passed in, and copied into note when a
     * payment button is clicked.
     */
    private javax.swing.JTextField jTextNote = new javax.swing.JTextField();
    private javax.swing.JButton btnR1 = new javax.swing.JButton(Language.get("R1"));
    /**
     * Shows the customer picked through the R1 search, and is blanked when that search returns no
     * customer.
     */
    private javax.swing.JLabel lblCustomer = new javax.swing.JLabel();

    /**
     * Stays null if the window is closed with the title-bar button, since only the button handlers
     * assign it.
     */
    private String paragon = null;
    /**
     * Assigned only by a payment button, so it is null after Povratak or after closing the window.
     */
    private String note = null;
    /**
     * First choice of item source for E-RAČUN; when set it wins over retailItems and
     * izdatnicaSaleItems, and after an E-RAČUN success its unpaid items are deleted and the order
     * row is reset.
     */
    private Order order = null;
    /**
     * Second item source for E-RAČUN, used only when order is null and this list is non-empty.
     */
    private java.util.List<URetailItem> retailItems = null;
    /**
     * Non-null means the dialog was opened for an izdatnica; that alone enables the E-RAČUN button
     * (when UgoConfig allows e-računi), and after success these items are logged and deleted.
     */
    private java.util.List<SaleItem> izdatnicaSaleItems = null;
    /**
     * When true, both the regular and the special payment buttons are skipped, leaving only the
     * E-RAČUN button if UgoConfig enables it.
     */
    private boolean isF2Only = false;
/**
 * When true, special payment types skip their two confirmation prompts; the flag is read at click
 * time, so setDelivery works when called after construction but before the click.
 */
private boolean isDelivery = false;
public void setDelivery(boolean isDelivery) {
    this.isDelivery = isDelivery;
}

    public String getNote() {
        return note;
    }

    /**
     * Package-visible and mutable: the R1 handler replaces it, the constructor reads its note, and
     * the E-RAČUN path reads it when preselecting a customer and when logging an izdatnica.
     */
    Customer customer = null;
    boolean showBtnR1 = false;
    /**
     * Bold 20-point header with the caller's message; a non-blank message pushes the rest of the
     * layout down by 30 pixels.
     */
    JLabel lblMessage = new JLabel();

    public String getParagon() {
        return paragon;
    }

    /**
     * Convenience form with no message, no R1 button and no items; it goes through the
     * eight-argument constructor, which adds null retail items, false for isF2Only and null
     * izdatnica items.
     */
    public Checkout(java.awt.Frame parent, boolean modal, int paymentTypeMask, Customer custo, boolean isRazlicitNacinPlacanjaZaNapojnicu) {
        this(parent, modal, paymentTypeMask, custo, "", false, isRazlicitNacinPlacanjaZaNapojnicu, null);
    }
    
    public Checkout(java.awt.Frame parent, boolean modal, int paymentTypeMask, Customer custo, boolean isRazlicitNacinPlacanjaZaNapojnicu, Order order) {
        this(parent, modal, paymentTypeMask, custo, "", false, isRazlicitNacinPlacanjaZaNapojnicu, order, null, false, null);
    }

    public Checkout(java.awt.Frame parent, boolean modal, int paymentTypeMask, Customer custo, boolean isRazlicitNacinPlacanjaZaNapojnicu, Order order, boolean isF2Only) {
        this(parent, modal, paymentTypeMask, custo, "", false, isRazlicitNacinPlacanjaZaNapojnicu, order, null, isF2Only, null);
    }

    public Checkout(java.awt.Frame parent, boolean modal, int paymentTypeMask, Customer custo, String message, boolean showButtonR1, boolean isRazlicitNacinPlacanjaZaNapojnicu) {
        this(parent, modal, paymentTypeMask, custo, message, showButtonR1, isRazlicitNacinPlacanjaZaNapojnicu, null, null, false, null);
    }

    public Checkout(java.awt.Frame parent, boolean modal, int paymentTypeMask, Customer custo, boolean isRazlicitNacinPlacanjaZaNapojnicu, java.util.List<URetailItem> retailItems) {
        this(parent, modal, paymentTypeMask, custo, "", false, isRazlicitNacinPlacanjaZaNapojnicu, null, retailItems, false, null);
    }

    public Checkout(java.awt.Frame parent, boolean modal, int paymentTypeMask, Customer custo, boolean isRazlicitNacinPlacanjaZaNapojnicu, java.util.List<URetailItem> retailItems, boolean isF2Only) {
        this(parent, modal, paymentTypeMask, custo, "", false, isRazlicitNacinPlacanjaZaNapojnicu, null, retailItems, isF2Only, null);
    }

    /**
     * The int parameter is ignored; it is there because List<URetailItem> and List<SaleItem> erase
     * to the same List type, so without it this signature would clash with the retailItems
     * overload.
     */
    public Checkout(java.awt.Frame parent, boolean modal, int paymentTypeMask, Customer custo, boolean isRazlicitNacinPlacanjaZaNapojnicu, java.util.List<SaleItem> izdatnicaItems, int dummy) {
        this(parent, modal, paymentTypeMask, custo, "", false, isRazlicitNacinPlacanjaZaNapojnicu, null, null, false, izdatnicaItems);
    }

    /**
     * Every other overload that takes a message or an order lands here and then in the full
     * constructor.
     */
    public Checkout(java.awt.Frame parent, boolean modal, int paymentTypeMask, Customer custo, String message, boolean showButtonR1, boolean isRazlicitNacinPlacanjaZaNapojnicu, Order order) {
        this(parent, modal, paymentTypeMask, custo, message, showButtonR1, isRazlicitNacinPlacanjaZaNapojnicu, order, null, false, null);
    }

    /**
     * All other overloads reach this constructor. It stores the item sources before building
     * widgets, because the layout checks and the E-RAČUN handler read them. It then sizes and
     * places every widget and wires all handlers; the dialog only appears when the caller calls
     * setVisible.
     */
    public Checkout(java.awt.Frame parent, boolean modal, int paymentTypeMask, Customer custo, String message, boolean showButtonR1, boolean isRazlicitNacinPlacanjaZaNapojnicu, Order order, java.util.List<URetailItem> retailItems, boolean isF2Only, java.util.List<SaleItem> izdatnicaItems) {
        super(parent, modal);
        this.order = order;
        this.retailItems = retailItems;
        this.izdatnicaSaleItems = izdatnicaItems;
        this.isF2Only = isF2Only;
        // Runs before the setTitle and setDefaultCloseOperation calls below, so those override the
        // defaults it sets.
        initComponents();

        // Centers on the screen before the final size is set; centering is repeated only when the
        // message or E-RAČUN branches enlarge the dialog.
        setLocationRelativeTo(null);
        
        // The tip variant later hides the bill-only widgets and shows the blue tip header instead
        // of the red bill header.
        if (isRazlicitNacinPlacanjaZaNapojnicu) {
            this.setTitle(Language.get("NAČIN PLAĆANJA ZA NAPOJNICU"));
        } else {
            this.setTitle(Language.get("Račun"));
        }
        this.showBtnR1 = showButtonR1;
        customer = custo;
        // Replaces DO_NOTHING_ON_CLOSE from initComponents, so the title-bar close button disposes
        // the dialog and fires the windowClosing handler below.
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing counts as cancelling: the shared tip amount and tip method on Sale are
                // reset, so a later checkout does not reuse them.
                Sale.napojnica = BigDecimal.ZERO;
Sale.nacinaPlacanjaNapojnice = null;
            }
        });
        lblMessage.setBounds(30, 10, 500, 20);
        lblMessage.setText(message);
        lblMessage.setFont(new Font(lblMessage.getFont().getFontName(), Font.BOLD, 20));

        myPanel1 = new javax.swing.JPanel(new WrapLayout(FlowLayout.LEFT, 10, 10));
        myPanel1.setBounds(30, 60, 500, 320);
        myPanel1.setBorder(BorderFactory.createEtchedBorder());
        myPanel1.setBackground(new Color(245, 244, 231));
        myPanel2 = new javax.swing.JPanel(null);
        myPanel2.setBounds(30, 380, 500, 100);
        myPanel2.setBorder(BorderFactory.createEtchedBorder());
        myPanel2.setBackground(new Color(245, 244, 231));

        getContentPane().setBackground(new Color(245, 244, 231));

        // Base size of 570x600; the message branch adds 30 pixels of height and the E-RAČUN branch
        // adds 90.
        setSize(570, 600);

        myPanel2.setBackground(new Color(245, 244, 231));
        jLabelParagon.setBounds(30, 30, 150, 30);
        jLabelParagon.setVisible(true);
        jLabelParagon.setBackground(new Color(245, 244, 231));

        jTextParagon.setBounds(200, 30, 150, 30);
        jTextParagon.setVisible(true);

        JBtnRet.setBounds(360, 10, 130, 80);
        JBtnRet.setBackground(new Color(255, 72, 0));
        JBtnRet.setFont(new java.awt.Font("Arial", 0, 18));
        JBtnRet.setForeground(new java.awt.Color(255, 255, 255));

        // The note row starts at y 500, just below myPanel2, which spans y 380 to 480.
        jLabelNote.setBounds(30, 500, 150, 30);
        jLabelNote.setVisible(true);
        jLabelNote.setBackground(new Color(245, 244, 231));

        // The tip header at y 400 lies over myPanel2's area, which the tip variant hides.
        jLabelNapojnica.setBounds(30, 400, 540, 40);
        jLabelNapojnica.setBackground(new Color(245, 244, 231));
        jLabelNapojnica.setForeground(Color.BLUE);
        jLabelNapojnica.setVisible(true);
        jLabelNapojnica.setFont(new java.awt.Font("Arial", 1, 27));

        jLabelRacun.setBounds(30, 10, 540, 40);
        jLabelRacun.setBackground(new Color(245, 244, 231));
        jLabelRacun.setForeground(Color.RED);
        jLabelRacun.setVisible(true);
        jLabelRacun.setFont(new java.awt.Font("Arial", 1, 27));

        jTextNote.setBounds(150, 500, 370, 30);
        jTextNote.setVisible(true);

        // Pomeri sve komponente kada postoji poruka
        if (message != null && !message.trim().isEmpty()) {
            // Worked example: with a message, jLabelRacun moves from y 10 to 40, myPanel1 from 60
            // to 90, myPanel2 from 380 to 410 and the note row from 500 to 530. The tip header
            // moves from 400 to 430 and the dialog grows from 600 to 630 pixels high.
            int msgOffset = 30;
            
            // Povećaj visinu lblMessage
            lblMessage.setSize(lblMessage.getWidth(), 25);
            
            jLabelRacun.setLocation(jLabelRacun.getX(), jLabelRacun.getY() + msgOffset);
            myPanel1.setLocation(myPanel1.getX(), myPanel1.getY() + msgOffset);
            myPanel2.setLocation(myPanel2.getX(), myPanel2.getY() + msgOffset);
            jLabelNote.setLocation(jLabelNote.getX(), jLabelNote.getY() + msgOffset);
            jTextNote.setLocation(jTextNote.getX(), jTextNote.getY() + msgOffset);
            jLabelNapojnica.setLocation(jLabelNapojnica.getX(), jLabelNapojnica.getY() + msgOffset);
            setSize(getWidth(), getHeight() + msgOffset);
            setLocationRelativeTo(null);
        }        
// Tip variant: myPanel2 is hidden, and the paragon or R1 controls and the return button inside it
// go with it, together with the note row. Only the payment buttons and the tip header stay
// visible.
if (isRazlicitNacinPlacanjaZaNapojnicu) {
            myPanel2.setVisible(false);
            jTextNote.setVisible(false);
            jLabelNote.setVisible(false);
            jLabelNapojnica.setVisible(true);
            jLabelRacun.setVisible(false);
        }
        if (customer != null) {
            // Prefills the note so that a payment click passes it on even when the field is hidden
            // in the tip variant.
            jTextNote.setText(customer.getString("note"));
        }

        // The mask is concatenated into the query, so the database keeps enabled rows whose type
        // bits overlap it; for example, mask 6 (binary 110) matches types 2, 3 and 4 but not 1.
        java.util.List<PaymentType> paymentTpy = PaymentType.find("enabled=1 and (type&" + paymentTypeMask + ")");

        // Prvo kreiraj sve regularne payment type buttone (bez "Ostalo" i "Virmanski")
        // i povuci specijalne buttone u posebnu listu
        java.util.List<PaymentType> specialPaymentTypes = new java.util.ArrayList<>();
            // Skipped entirely in F2-only mode, which also leaves specialPaymentTypes empty so no
            // spacer or special button is added.
            if (!isF2Only) for (final PaymentType p : paymentTpy) {
            String rawName = p.getString("name");
            // An exact, case-sensitive match on the stored name decides which types are treated as
            // special.
            if (rawName.equals("Ostalo") || rawName.equals("Virmanski")) {
                specialPaymentTypes.add(p);
                continue;
            }

            JButton temp = new JButton();
            // HTML wrapping lets long names break onto several centered lines inside the fixed
            // 150x70 button.
            temp.setText("<html><center>" + rawName.replace("Virmanski", "Virman PRIVATNO") + "</center></html>");

            temp.setFont(new java.awt.Font("Arial", 0, 24));
            temp.setBackground(new Color(0, 0, 0));
            temp.setForeground(new java.awt.Color(255, 255, 255));
            temp.setVisible(true);

            temp.setPreferredSize(new Dimension(150, 70));  // ✅ fiksni
            // Size is set explicitly as well as the preferred size, because the icon scaling below
            // reads getHeight() before any layout pass has run.
            temp.setSize(150, 70);
            myPanel1.add(temp);

            temp.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    System.out.println("Klikno na nacin u checkout: " + rs.nom.dev.ugo.models.Sale.nacinaPlacanjaNapojnice);

                    // ✅ Upozori ako je za napojnicu odabran različit način plaćanja nego za račun
                    if (rs.nom.dev.ugo.models.Sale.nacinaPlacanjaNapojnice != null &&
                            !rs.nom.dev.ugo.gui.NapojnicNacinPlacanjaOdabir.istiRazlicitNacinPlacanjaStatic) {
                        // Asks only when a tip method was chosen earlier and the
                        // NapojnicNacinPlacanjaOdabir flag says the methods are not the same; NE
                        // returns with nothing stored and the dialog stays open.
                        boolean ok = showCustomConfirm("Jeste li sigurni da želite različit način plaćanja\nza napojnicu i račun?");
                        if (!ok) return;
                    }

                    // Stores the result before dispose so that the caller, which resumes when a
                    // modal dialog closes, can read it.
                    paymentType = p;
                    paragon = jTextParagon.getText().toString();
                    note = jTextNote.getText().toString();
                    dispose();
                }
            });

            // An icon replaces the text: the stored Base64 image is decoded and scaled to the
            // button height minus 10, i.e. 70 - 10 = 60 pixels, and -1 keeps its aspect ratio.
            if (p.getString("icon") != null) {
                temp.setText("");
                temp.setBackground(new Color(255, 255, 255));
                ImageIcon icon = new ImageIcon(Base64.decodeBase64(p.getString("icon")));
                Image img = icon.getImage();
                Image newimg = img.getScaledInstance(-1, temp.getHeight() - 10, Image.SCALE_SMOOTH);
                icon = new ImageIcon(newimg);
                temp.setIcon(icon);
            }
        }

        // Zatim dodaj specijalne buttone na kraj sa većim razmakom
        if (!specialPaymentTypes.isEmpty()) {
            // Dodaj prazan panel kao spacer
            JPanel spacer = new JPanel();
            spacer.setOpaque(false);  // transparentan
            // Nearly the full 500-pixel panel width, so the spacer takes a row of its own and the
            // special buttons start below it.
            spacer.setPreferredSize(new java.awt.Dimension(490, 30));
            spacer.setSize(490, 30);
            myPanel1.add(spacer);

            for (final PaymentType p : specialPaymentTypes) {
                // Virmanski is shown as "Virman PRIVATNO" both on the button and in its
                // confirmation prompts.
                final String displayName = p.getString("name").replace("Virmanski", "Virman PRIVATNO");
                
                JButton temp = new JButton();
                temp.setText("<html><center>" + displayName + "</center></html>");

                temp.setFont(new java.awt.Font("Arial", 0, 24));
                temp.setBackground(new Color(0, 0, 0));
                temp.setForeground(new java.awt.Color(255, 255, 255));
                temp.setVisible(true);

                temp.setPreferredSize(new java.awt.Dimension(150, 70));
                temp.setSize(150, 70);
                myPanel1.add(temp);

                temp.addActionListener(new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Dvostruka potvrda (osim kad je delivery)
                        if (!isDelivery) {
                            // Two DA answers in a row are needed; NE on either one returns without
                            // storing anything and keeps the dialog open.
                            boolean confirm1 = showCustomConfirm("Jeste li sigurni da želite koristiti\nnačin plaćanja " + displayName + "?");
                            if (!confirm1) {
                                return;
                            }

                            boolean confirm2 = showCustomConfirm("Potvrdite da plaćate račun\ns načinom plaćanja " + displayName);
                            if (!confirm2) {
                                return;
                            }
                        }

                        // Standardna provjera različitog načina plaćanja za napojnicu
                        if (rs.nom.dev.ugo.models.Sale.nacinaPlacanjaNapojnice != null &&
                            !rs.nom.dev.ugo.gui.NapojnicNacinPlacanjaOdabir.istiRazlicitNacinPlacanjaStatic) {
                            boolean ok = showCustomConfirm("Jeste li sigurni da želite različit način plaćanja\nza napojnicu i račun?");
                            if (!ok) return;
                        }

                        paymentType = p;
                        paragon = jTextParagon.getText().toString();
                        note = jTextNote.getText().toString();
                        dispose();
                    }
                });

                if (p.getString("icon") != null) {
                    temp.setText("");
                    temp.setBackground(new Color(255, 255, 255));
                    ImageIcon icon = new ImageIcon(Base64.decodeBase64(p.getString("icon")));
                    Image img = icon.getImage();
                    Image newimg = img.getScaledInstance(-1, temp.getHeight() - 10, Image.SCALE_SMOOTH);
                    icon = new ImageIcon(newimg);
                    temp.setIcon(icon);
                }
            }
        }

        // E-RAČUNI button - prikazuje se ako je isF2Only ili ako je izdatnica E-RAČUN
        boolean isIzdatnicaERacun = (izdatnicaSaleItems != null);
        // Shown only when e-računi are enabled in UgoConfig and the dialog is either in F2-only
        // mode or was opened with izdatnica items.
        if (UgoConfig.isERacunEnabled() && (isF2Only || isIzdatnicaERacun)) {
            // Ako nije isF2Only, proširi panel i pomeri ostale komponente da stane E-RAČUN button
            if (!isF2Only) {
            // Worked example without a message: myPanel1 grows from 320 to 410 high, myPanel2
            // moves from y 380 to 470, the note row from 500 to 590 and the dialog from 600 to
            // 690. F2-only mode skips this because its panel has no other buttons.
            int extra = 90;
            myPanel1.setSize(myPanel1.getWidth(), myPanel1.getHeight() + extra);
            myPanel2.setLocation(myPanel2.getX(), myPanel2.getY() + extra);
            jLabelNote.setLocation(jLabelNote.getX(), jLabelNote.getY() + extra);
            jTextNote.setLocation(jTextNote.getX(), jTextNote.getY() + extra);
            jLabelNapojnica.setLocation(jLabelNapojnica.getX(), jLabelNapojnica.getY() + extra);
            setSize(getWidth(), getHeight() + extra);
            setLocationRelativeTo(null);
            }
            
JButton btnERacun = new JButton("E-RAČUN VIRMANSKI/TRANSAKCIJSKI");
            btnERacun.setFont(new java.awt.Font("Arial", Font.BOLD, 18));
            btnERacun.setBackground(new Color(52, 152, 219));
            btnERacun.setForeground(Color.WHITE);
            // At 475 pixels wide the button takes a row of myPanel1 by itself.
            btnERacun.setPreferredSize(new Dimension(475, 70));
        btnERacun.setSize(475, 70);
            btnERacun.setVisible(true);
            myPanel1.add(btnERacun);
            
            btnERacun.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    System.out.println("//E-RAČUNI - Kliknuto na E-RAČUN button");
                    
                    // Validacija izdatnice prije ERacunStavkeDialog-a
                    if (isIzdatnicaERacun && izdatnicaSaleItems.isEmpty()) {
                        JOptionPane.showMessageDialog(Checkout.this, 
                            "Nema stavki izdatnice za E-RAČUN.", 
                            "E-RAČUN", 
                            JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    
                    // Prikaži dijalog za OPĆU napomenu
                    String eracunGeneralNote = null;
                    // Asks first whether a general note is wanted and only then opens the input
                    // dialog; a null or blank note is not passed on.
                    boolean wantsNote = GeneralNoteConfirmDialog.showDialog((java.awt.Frame) Checkout.this.getOwner());
                    if (wantsNote) {
                        eracunGeneralNote = GeneralNoteInputDialog.showDialog((java.awt.Frame) Checkout.this.getOwner());
                    }
                    final String finalGeneralNote = eracunGeneralNote;
                    
                    // Cleanup and the restart at login happen only inside this callback, so they
                    // depend on ERacunStavkeDialog calling onSuccess with the e-invoice id and
                    // document id.
                    ERacunStavkeDialog dialog = new ERacunStavkeDialog(Checkout.this, new ERacunStavkeDialog.OnERacunSuccessCallback() {
                        @Override
                        public void onSuccess(long eracunId, String documentId) {
                            System.out.println("E-RAČUNI - Callback: ERacun ID=" + eracunId + ", Document ID=" + documentId);
                            
                            // Očisti sale_items ako je došlo iz ordera
                            if (order != null) {
                                try {
                                    // Deleting items and resetting the order share one
                                    // transaction; on an exception the error is printed and the
                                    // flow still goes on to dispose the windows.
                                    org.javalite.activejdbc.Base.openTransaction();
                                    // Briši samo neplaćene stavke (bez sale_id i osoba_id)
                                    rs.nom.dev.ugo.models.SaleItem.delete(
                                        "order_id = ? AND sale_id IS NULL AND osoba_id IS NULL", 
                                        order.getId()
                                    );
                                    // Resets is_NS, is_loyality, customer_id and slijed (to 2) on
                                    // the same order row; refresh reloads it from the database
                                    // after the commit.
                                    order.setBoolean("is_NS", false);
                                    order.setBoolean("is_loyality", false);
                                    order.setLong("customer_id", 0);
                                    order.setInteger("slijed",2);
                                    order.saveIt();
                                    org.javalite.activejdbc.Base.commitTransaction();
                                    order.refresh();
                                    System.out.println("E-RAČUNI - Stavke očišćene sa stola (order_id=" + order.getId() + ")");
                                } catch (Exception ex) {
                                    System.err.println("E-RAČUNI - Greška kod čišćenja stavki: " + ex.getMessage());
                                    ex.printStackTrace();
                                }
                            }
                            
                            // Očisti sale_items ako je došlo iz izdatnice
                            if (izdatnicaSaleItems != null && !izdatnicaSaleItems.isEmpty()) {
                                try {
                                    org.javalite.activejdbc.Base.openTransaction();
                                    
                                    // Loguj E-RAČUN u IzdatnicaLog
                                    String customerName = customer != null ? customer.getString("name") : null;
                                    // The log entry is written before the deletes and inside the
                                    // same transaction, while the items still exist.
                                    rs.nom.dev.ugo.models.IzdatnicaLog.logERacun(
                                        UgoDesktopView.getUser(),
                                        izdatnicaSaleItems,
                                        customerName,
                                        eracunId,
                                        documentId
                                    );
                                    
                                    // Brišemo sve sale_items iz izdatnice
                                    for (rs.nom.dev.ugo.models.SaleItem item : izdatnicaSaleItems) {
                                        item.delete();
                                    }
                                    org.javalite.activejdbc.Base.commitTransaction();
                                    System.out.println("E-RAČUNI - Stavke iz izdatnice očišćene (" + izdatnicaSaleItems.size() + " stavki)");
                                } catch (Exception ex) {
                                    System.err.println("E-RAČUNI - Greška kod čišćenja izdatničkih stavki: " + ex.getMessage());
                                    ex.printStackTrace();
                                }
                            }
                            
                            // Zatvori SVE dijaloge i ugasi UgoDesktopView, onda login
                            Checkout.this.dispose();
                            
                            // Sljedeći event loop tick - ugasi ceo UgoDesktop i prikaži login
                            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    // Prvo zatvori sve dijaloge
                                    java.awt.Window[] allWindows = java.awt.Window.getWindows();
                                    // Disposes every visible JDialog, including ERacunStavkeDialog
                                    // and any other dialog still open in the application.
                                    for (java.awt.Window window : allWindows) {
                                        if (window instanceof javax.swing.JDialog) {
                                            javax.swing.JDialog dialog = (javax.swing.JDialog) window;
                                            if (dialog.isVisible()) {
                                                dialog.dispose();
                                            }
                                        }
                                    }
                                    
                                    // Onda ugasi main UgoDesktopView frame
                                    java.awt.Window[] windows = java.awt.Window.getWindows();
                                    for (java.awt.Window window : windows) {
                                        if (window instanceof javax.swing.JFrame) {
                                            javax.swing.JFrame frame = (javax.swing.JFrame) window;
                                            // Disposes the first JFrame whose title contains Ugo
                                            // or that is visible, opens one new Login and returns,
                                            // so at most one login window is created.
                                            if (frame.getTitle().contains("Ugo") || frame.isVisible()) {
                                                frame.dispose();
                                                
                                                // Onda generiši novi login
                                                try {
                                                    // A failure while building the login window is only
                                                    // printed.
                                                    rs.nom.dev.ugo.gui.Login login = 
                                                        new rs.nom.dev.ugo.gui.Login(UgoDesktop.getApplication(), new rs.nom.dev.ugo.Kasa());
                                                    login.getFrame().setVisible(true);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                                return;
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    });
                    // Učitaj podatke SAMO jednom - bilo order ILI retailItems ILI izdatničke stavke
                    if (order != null) {
                        // Iz order-a
                        dialog.loadFromOrder(order);
                    } else if (retailItems != null && !retailItems.isEmpty()) {
                        // Iz retailItems (ako je prosleđen kao parametar)
                        dialog.loadFromRetailItems(retailItems);
                    } else if (izdatnicaSaleItems != null && !izdatnicaSaleItems.isEmpty()) {
                        // Iz izdatničkih stavki
                        dialog.loadFromSaleItems(izdatnicaSaleItems);
                    }
                    // Ako je prosleđen customer, odmah setuj
                    if (customer != null) {
                        // Preselects the customer that was passed in or picked through R1.
                        dialog.setSelectedCustomer(customer);
                    }
                    // Setuj opću napomenu ako je unesena
                    if (finalGeneralNote != null && !finalGeneralNote.trim().isEmpty()) {
                        dialog.setGeneralNote(finalGeneralNote);
                    }
                    dialog.setVisible(true);
                }
            });
        }

        // Return button: clears the static tip state just as closing the window does, and also
        // stores the paragon text; paymentType stays null, so the caller sees no payment.
        JBtnRet.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {

                paymentType = null;rs.nom.dev.ugo.models.Sale.napojnica=BigDecimal.ZERO;
rs.nom.dev.ugo.models.Sale.nacinaPlacanjaNapojnice=null;
                paragon = jTextParagon.getText().toString();
                dispose();
            }
        });
        
        // R1 mode puts a customer picker where the paragon field would be; the field is never
        // added, so a payment click then stores its unchanged text as paragon.
        if (showButtonR1) {
            btnR1.addActionListener(new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The search dialog is opened modal, so selectedCustomer is read only after it
                    // closes; a null result replaces the current customer and clears the label.
                    FirmSupplierSearch fs = new FirmSupplierSearch(null, true, "", true, false, 0);
                    fs.setVisible(true);
                    customer = fs.selectedCustomer;
                    if (customer != null) {
                        lblCustomer.setText(
                                "<html>" + Language.get("Kupac") + ":<br/>" + customer.getString("name") + "</html>"
                        );
                    } else {
                        lblCustomer.setText("");
                    }
                }
            });

            btnR1.setFont(new java.awt.Font("Arial", 0, 18));
            btnR1.setBounds(10, 10, 130, 80);

            lblCustomer.setBounds(150, 10, 190, 80);
            lblCustomer.setVerticalAlignment(SwingConstants.CENTER);

            myPanel2.add(btnR1);
            myPanel2.add(lblCustomer);
        } else {
            myPanel2.add(jLabelParagon);
            myPanel2.add(jTextParagon);
        }
        // The return button is added in both modes, at the right side of myPanel2.
        myPanel2.add(JBtnRet);

        add(lblMessage);
        add(myPanel1);
        add(myPanel2);

        add(jLabelNote);
        add(jTextNote);
        add(jLabelNapojnica);
        add(jLabelRacun);

    }

    /**
     * Prikaži custom DA/NE dijalog za potvrdu sa zelenim i crvenim dugmetom
     */
    private boolean showCustomConfirm(String message) {
        // Shows an application-modal DA/NE dialog and blocks until it closes, returning true only
        // for DA; closing it from the title bar counts as NE.
        javax.swing.JDialog dialog = new javax.swing.JDialog(
            javax.swing.SwingUtilities.getWindowAncestor(this),
            "Potvrda",
            java.awt.Dialog.ModalityType.APPLICATION_MODAL
        );
        dialog.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
        // Newlines in the message become <br/> in the label below, because an HTML label does not
        // break lines on plain newline characters.
        dialog.setLayout(new java.awt.BorderLayout());
        
        // Label sa porukom
        javax.swing.JLabel lbl = new javax.swing.JLabel(
            "<html><div style='text-align:center; font-size:16px;'>" + message.replaceAll("\n", "<br/>") + "</div></html>",
            SwingConstants.CENTER
        );
        lbl.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        dialog.add(lbl, java.awt.BorderLayout.CENTER);
        
        // Panel sa dugmadima
        javax.swing.JPanel btnPanel = new javax.swing.JPanel();
        
        // ✅ DA dugme - zelena pozadina, bela slova
        javax.swing.JButton daBtn = new javax.swing.JButton("DA");
        daBtn.setBackground(new java.awt.Color(0, 153, 0));
        daBtn.setForeground(java.awt.Color.WHITE);
        
        // ✅ NE dugme - crvena pozadina, bela slova
        javax.swing.JButton neBtn = new javax.swing.JButton("NE");
        neBtn.setBackground(new java.awt.Color(204, 0, 0));
        neBtn.setForeground(java.awt.Color.WHITE);
        
        // Povećaj veličinu dugmadi 3x
        java.awt.Dimension base = daBtn.getPreferredSize();
        // Triples DA's default size, for example 60x25 becomes 180x75; NE reuses that size so both
        // buttons match.
        java.awt.Dimension big = new java.awt.Dimension(base.width * 3, base.height * 3);
        daBtn.setPreferredSize(big);
        neBtn.setPreferredSize(big);
        
        // A one-element array lets the lambdas record the answer, since a lambda cannot assign a
        // local variable.
        final boolean[] confirmed = {false};
        
        daBtn.addActionListener(e -> {
            confirmed[0] = true;
            dialog.dispose();
        });
        
        neBtn.addActionListener(e -> {
            confirmed[0] = false;
            dialog.dispose();
        });
        
        btnPanel.add(daBtn);
        btnPanel.add(neBtn);
        dialog.add(btnPanel, java.awt.BorderLayout.SOUTH);
        
        // Centriraj dijalog
        dialog.setSize(600, 300);
        dialog.setLocationRelativeTo(this);
        // Blocks here because the dialog is modal; the return below runs only after DA, NE or
        // close has disposed it.
        dialog.setVisible(true);
        
        return confirmed[0];
    }

    /**
     * Sets defaults that the constructor partly overrides: DO_NOTHING_ON_CLOSE and the title are
     * replaced right after this returns, and the packed size is replaced by a fixed setSize.
     */
    private void initComponents() {

        btnGrpPaymentMethod = new javax.swing.ButtonGroup();
        buttonGroup1 = new javax.swing.ButtonGroup();
        buttonGroup2 = new javax.swing.ButtonGroup();
        buttonGroup3 = new javax.swing.ButtonGroup();
        buttonGroup4 = new javax.swing.ButtonGroup();

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Račun");
        setBackground(new Color(245, 244, 231));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 601, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 518, Short.MAX_VALUE)
        );

        pack();
    }
    // Variables declaration - do not modify
    private javax.swing.ButtonGroup btnGrpPaymentMethod;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.ButtonGroup buttonGroup2;
    private javax.swing.ButtonGroup buttonGroup3;
    private javax.swing.ButtonGroup buttonGroup4;
    // End of variables declaration

}
