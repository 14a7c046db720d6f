/*
 * A modal dialog that lists one day's sales in a table backed by SearchModelSales and shows the
 * selected receipt as monospaced text. It offers actions on that sale: printing it as original or
 * copy, storno, changing the payment type, reissuing it with a customer, setting a deliverer, and
 * fiscalizing one or all pending sales. select() is the hub that every action and selection change
 * calls to sync selektovana, selected and text with the table row and to recompute which buttons
 * are enabled. The retail flag fixes the mode: it decides whether kasa or user supplies the acting
 * user and which document maker and item model are used. A global key dispatcher maps Escape, F4
 * and F5 to buttons and is detached while nested modal dialogs are open.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.codec.binary.Base64;
import org.javalite.activejdbc.Base;
import org.jdesktop.swingx.JXDatePicker;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.RetailItem;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.Tip;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.print.AsciiDocMaker;
import rs.nom.dev.ugo.print.AsciiDocMakerRetail;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.services.NaknadnaFiskalizacijaService;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.MsgBox;
import rs.nom.dev.ugo.util.Utils;

/**
 * Dialog whose state lives in a few shared fields: the table model holds the loaded sales, and
 * select() copies the current row into selektovana, selected and text for the button handlers to
 * use.
 */
public class BillingSumForm extends JDialog {

    /**
     * Registered on the application-wide KeyboardFocusManager, not on this dialog, so it receives
     * key events from every window while attached; handlers detach it before opening other modal
     * dialogs and reattach it afterwards.
     */
    private KeyEventDispatcher dispi;
    /**
     * Sale for the row last read by select(); it keeps its old value when select() finds no
     * selected row.
     */
    Sale selected;
    /**
     * Table row index captured by select(); it starts at -1, and the storno, payment-change,
     * customer and deliverer handlers index sales with it, so they call select(true) first to
     * refresh it.
     */
    int selektovana=-1;

    String imeKonobara;
    /**
     * Receipt text built by select() for the current row; the print buttons send it unchanged, so
     * its copy or original form depends on the argument of the last select() call.
     */
    String text = null;
    /**
     * Set only in non-retail mode; in retail mode it stays null and the acting user comes from
     * user instead, so every use is guarded by the same retail branch.
     */
    Kasa kasa;
    /**
     * Chooses between AsciiDocMaker with SaleItem rows and AsciiDocMakerRetail with RetailItem
     * rows throughout the dialog, and is passed into SearchModelSales.
     */
    boolean retail=false;
    User user;

    /**
     * Base64 image data for the email button icon, decoded once per dialog instance by the field
     * below.
     */
    private static final String BASE64_IMAGE = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAACaElEQVR4nO2VvW4TQRDHf7N3vjsncZwPEkCIoETkGqiAhg4oeATEU1BRwAvxIEiU8ABIUPBNiDlzvpzX3tsdChPygVEsRCqYdnfnN/OfmR3J81w5RTOn6Rwgnu2aICKIACgalFnTngEgqLdU9R6VU6Ioozs/RxrLTJATJRIRnB8y1x/wYNdyp9encAGZpHOizSSRAm1pcZWEyowJM7meAgja4EYO5SA6EYMdWZKxZ4Rn1Iyw1mJNTNDDIglxmhIfSyzej9GHCvs+Y/3aFgvSEPbfioJeZG29YO1dzdbKFW6cB6MG9gFiMDLgw4u37K0tMZdEByHmea55vq1bWxt689xjffZ5pNbpUfvyXO3DG/r1woZW95+ovj167J3VsnqqjzbP6ubFDb2c55rnuW7n2/pTIkFpdERpPcPyI71KSbvLdNoJ8fwlzO17tIp3RHeuE5Y8oXHYesCgbDDZPGnUx+GPyoscK7IYJM5IknnMUsCPCz7tWjTt0r31gOSuwbuaneIN9U5Mu9NhbjFFJKFlwExprCldpD/YSuPGNGJII4/b+0YzNKhXjMQY43CuISSTwupvhuIXgACEmm9FxTi06ax2yMwErAokgpCRtYeUZZ+vRZvF7ioLrelzcQQgIgSpKftDpL3Keicj0jB9YqMOZ9baDKs+g0FJtAwcGz4VdwBQlPG4R/nqJR+7GVltGfRO+nMEEcW7Hd5/KugNIRwKWcUik+9a8cFidxMWNxdoeUV/J+o0jAjEjr3XBW5lgTQ2CBCk3gdMcgjB4/0frgcFiSMiYw41qh6ugWBMjPmrG0JOf+H8B/wDgO9YkDDIaAJXawAAAABJRU5ErkJggg==";
     /**
      * Decoded with commons-codec and wrapped as a Swing icon when the instance is created, before
      * translate() assigns it to jButtonEmail.
      */
     ImageIcon icon = new ImageIcon(Base64.decodeBase64(BASE64_IMAGE));
    private JTextArea TxtPreview;
    private JButton exit;
    private JButton jBtnPrintAll;
    private JButton jBtnPrintCopy;
    private JButton jBtnPrintOriginal;
    private JButton jButtonChangePaymentType;
    private JButton jButtonDeliverer;
    private JButton jButtonEmail;
    private JButton jButtonF;
    private JButton jButtonFAll;
    private JButton jButtonKupac;
    private JComboBox jComboBoxPaymentType;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JXDatePicker jXDatePicker1;
    private JTable rezLista;
    private JButton storno;

    /**
     * Overwrites the fixed labels set in initComponents() with Language.get() lookups, so it must
     * run after initComponents() has created the buttons.
     */
    private void translate(){
        jButtonF.setText(Language.get("Fiskaliziraj"));
        jButtonFAll.setText(Language.get("Fisk. sve"));
        storno.setText(Language.get("Storno"));
        jButtonChangePaymentType.setText(Language.get("Prom Nac Plac"));
        jBtnPrintOriginal.setText(Language.get("Ispis (original)"));
        jBtnPrintCopy.setText(Language.get("Ispis (kopija)"));
        jBtnPrintAll.setText(Language.get("Ispis svih racuna"));
        exit.setText(Language.get("Izlaz"));

        // Postavljanje postojećeg stila za jButtonEmail
        jButtonEmail.setText(Language.get("Email"));
        // The email button is hidden here, so the enabled state that select() sets for it later
        // has no visible effect while it stays hidden.
        jButtonEmail.setVisible(false);
        jButtonEmail.setIcon(icon);
        jButtonEmail.setHorizontalTextPosition(SwingConstants.LEFT);
        jButtonEmail.setIconTextGap(10);
        jButtonEmail.setFont(new Font("Dialog", 0, 14));
        jButtonEmail.setForeground(Color.WHITE);
        jButtonEmail.setBackground(new Color(-12683915, true));
        jButtonEmail.setFocusPainted(false);
    }

    /**
     * Builds the widgets, picks the acting user by mode, wires every handler, loads today's sales
     * and gates storno and payment change by restriction, user level, year and noBilling; the
     * gating order matters because later checks only ever disable buttons.
     */
    public BillingSumForm(java.awt.Frame parent, boolean modal, Kasa kasa, boolean retail,
                        User u) {
        super(parent, modal);
        // initComponents() must come first because translate() and everything below dereference
        // the buttons, table and picker it creates.
        initComponents();
        translate();
        // Only one of kasa and user is stored; passing retail=false with a null kasa, or
        // retail=true with a null u, would fail at the user-level check below.
        this.retail = retail;
        if (!retail){
            this.kasa=kasa;
        }else{
            this.user = u;
        }

        this.setTitle(Language.get("Pregled računa"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        rezLista.setOpaque(true);
        rezLista.setFillsViewportHeight(true);

        // Maps Escape to exit, F4 to print copy and F5 to print original by calling doClick(), so
        // the shortcut runs the same listener and enabled check as a mouse click.
        dispi=new KeyEventDispatcher() {

            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                switch (e.getKeyCode()) {
                   // Escape reacts only to KEY_PRESSED, so one physical keystroke closes the
                   // dialog once.
                   case KeyEvent.VK_ESCAPE:
                       if (e.getID() == KeyEvent.KEY_PRESSED) {
                          exit.doClick();
                       }
                       break;
                   case KeyEvent.VK_F4:
                       jBtnPrintCopy.doClick();
                       break;
                   case KeyEvent.VK_F5:
                       jBtnPrintOriginal.doClick();
                       break;
                   default:
                       break;
                }
                // Returning false lets the event continue to its normal focused target after the
                // shortcut has run.
                return false;
            }
        };
        // Restricted mode in either Maloprodaja or UgoDesktop disables storno and payment change
        // from the start; select() applies the same restriction again for each row.
        if (Maloprodaja.restricted || UgoDesktop.restricted){
            storno.setEnabled(false);
            jButtonChangePaymentType.setEnabled(false);
        }
        // A user whose user_level_id is 30 loses storno unless the global
        // security.barman_can_storno flag is on; the user is read from kasa or from user depending
        // on retail.
        if (!retail){
            if (kasa.getUser().getInteger("user_level_id")==30&&!UgoConfig.readBoolGlobal("security.barman_can_storno")) storno.setEnabled(false);
        }else{
            if (user.getInteger("user_level_id")==30&&!UgoConfig.readBoolGlobal("security.barman_can_storno")) storno.setEnabled(false);
        }

        // Attached only after the buttons exist, since the dispatcher calls doClick() on them.
        java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

        // Starts the picker on today, matching the new Date() given to SearchModelSales below;
        // picking another day reloads the model through changeDay.
        jXDatePicker1.setDate(Calendar.getInstance().getTime());
        jXDatePicker1.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
        // The cast assumes the table already holds a SearchModelSales, which is true by the time a
        // user can pick a date because setModel runs later in this constructor.
        jXDatePicker1.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((SearchModelSales) rezLista.getModel()).changeDay(jXDatePicker1.getDate());
            }
        });

        // Replaces the list from initComponents(); the switch below maps positions in this list,
        // so the order of these entries and the case numbers must change together.
        jComboBoxPaymentType.setModel(new javax.swing.DefaultComboBoxModel(new String[] {
                Language.get("Svi"),
                Language.get("Sa popustom"),
                Language.get("Storno"),
                Language.get("Gotovina"),
                Language.get("Kartice"),
                Language.get("Virman"),
                Language.get("Ostalo")
        }));

        jComboBoxPaymentType.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                String command = e.getActionCommand();
                // Only the comboBoxChanged command triggers a reload; other action commands from
                // the combo box are ignored.
                if( "comboBoxChanged".equals(command) ){
                    int paymentType = 0;
                    boolean isStorno = false;
                    boolean discountedOnly = false;
                    int selected = jComboBoxPaymentType.getSelectedIndex();
                    // Maps the list position to filter arguments; for example position 3 yields
                    // paymentType 2 with both flags false, position 1 keeps paymentType 0 but sets
                    // discountedOnly, and position 2 keeps 0 with isStorno.
                    switch(selected) {
                        case 0: paymentType = 0;
                                break;
                        case 1: discountedOnly = true;
                                break;
                        case 2: paymentType = 0;
                                isStorno = true;
                                break;
                        case 3: paymentType = 2;
                                break;
                        case 4: paymentType = 1;
                                break;
                        case 5: paymentType = 4;
                                break;
                        case 6: paymentType = 3;
                                break;
                        default: paymentType = 0;
                                break;
                    }
                    ((SearchModelSales) rezLista.getModel()).changePaymentType(paymentType, isStorno, discountedOnly, retail);
                    // After a reload the first row is selected when there is one; with zero rows
                    // select() sees -1 and leaves the preview and buttons as they were.
                    if( rezLista.getRowCount() > 0 ) rezLista.setRowSelectionInterval(0, 0);
                    select(true);
                }
            }
        });

        // Replaces the empty placeholder model from initComponents(); from here on every handler
        // casts the model to SearchModelSales to reach its sales list.
        rezLista.setModel(new SearchModelSales(retail,new Date()));
        rezLista.setEnabled(true);
        // Single selection keeps getSelectedRow() unambiguous, which select() and every row-based
        // action rely on.
        rezLista.setSelectionMode((javax.swing.ListSelectionModel.SINGLE_SELECTION));
        // Column index 2 must exist in SearchModelSales or this lookup throws; the model is
        // already set, so its columns are in place.
        rezLista.getColumnModel().getColumn(2).setPreferredWidth(150);
        TxtPreview.setFont(new java.awt.Font("Monospaced", 0, 13));

        // Selecting the first row before any listener is attached fills the preview immediately;
        // select(true) builds the copy form of the receipt.
        if (rezLista.getRowCount()>0)rezLista.setRowSelectionInterval(0,0);
        select(true);



        // Exit detaches the global dispatcher before disposing so that Escape, F4 and F5 stop
        // acting on this closed dialog.
        exit.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                dispose();
            }
        });

        // Storno of the selected sale: the model records it with a user id, then a tip for the
        // same sale is cancelled, and the dialog closes.
        storno.addActionListener(new AbstractAction() {

            public void actionPerformed(ActionEvent ae) {
                // Refreshes selektovana from the table; with no row selected it stays -1 and the
                // sales.get below throws.
                select(true);
                if(!retail){
                    System.out.println("RADIM STRONO RACUNA");
                    // Non-retail storno is attributed to the user who created the original sale,
                    // looked up through its user_id.
                    Sale saleOriginal = ((SearchModelSales) rezLista.getModel()).sales.get(selektovana);
                    User originalUser = User.findById(saleOriginal.getInteger("user_id"));
                    ((SearchModelSales) rezLista.getModel())
                    .updateStorno(selektovana,originalUser.getInteger("id"));
                    // A fresh SearchModelTips handles the tip for the original sale id, with the
                    // other arguments passed as -1 and false.
                    SearchModelTips st = new SearchModelTips();
                    st.stornirajNapojnicu(-1, saleOriginal.getInteger("id"), false);
                }else{
                    System.out.println("RADIM STRONO RACUNA MALO");
                    Sale saleOriginal = ((SearchModelSales) rezLista.getModel()).sales.get(selektovana);
                    ((SearchModelSales) rezLista.getModel()).updateStorno(selektovana,user.getInteger("id"));
                    SearchModelTips st = new SearchModelTips();
                    st.stornirajNapojnicu(-1, saleOriginal.getInteger("id"), false);
                }
                // Detach before dispose so the global shortcuts do not outlive the dialog.
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                dispose();
            }
        });

        // Changes the payment type of the selected sale: when both the chosen and the original
        // payment type have type 1 the sale is edited in place and reprinted, otherwise it is
        // cancelled and reissued with copied items under the new type.
        jButtonChangePaymentType.addActionListener(new AbstractAction() {

            public void actionPerformed(ActionEvent ae) {
                // Syncs selektovana with the table before the row is read below.
                select(true);
                // Shortcuts are off while the Checkout dialog is open, and are reattached as soon
                // as it closes.
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                Checkout c = new Checkout(null, true, 7,null,false);
                c.setVisible(true);
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

                // The sale is read again by index after the modal Checkout closes, so the table
                // must not have been reloaded in between.
                Sale saleOriginal = ((SearchModelSales) rezLista.getModel()).sales.get(selektovana);
                PaymentType originalPaymentType = PaymentType.findById(saleOriginal.getInteger("payment_type_id"));
                // In-place path: only the payment_type_id column changes, the change is committed,
                // and the same sale id is reprinted in copy-false form.
                if( c.paymentType != null && c.paymentType.getInteger("type").equals(1)
                    && originalPaymentType.getInteger("type").equals(1) ) {
                    saleOriginal.setLong("payment_type_id", c.paymentType.getLongId() );
                    saleOriginal.saveIt();
                    Base.commitTransaction();
                    if(retail) UgoPrintClient.sendToPrint(AsciiDocMakerRetail.getCheckString(saleOriginal.getLongId(), false, false));
                    else  UgoPrintClient.sendToPrint(AsciiDocMaker.getCheckString(saleOriginal.getLongId(), false));
                }else if( c.paymentType != null ) {

                    // Reissue path: the original seller is kept as the user of the new sale.
                    User originalUser;
                    originalUser = User.findById(saleOriginal.getInteger("user_id"));

                    long sellId;

                    // Both branches copy each item of the original into new unsaved-order rows,
                    // mark the original through updateStorno, and pass the copies to a sell method
                    // that returns the new sale id, possibly negated.
                    if(!retail) {
                        // Loads the original sale's items by sale_id so each can be duplicated
                        // field by field.
                        List<SaleItem> stavkiOld = SaleItem.where("sale_id=?", saleOriginal.getId() );
                        List<SaleItem> stavkiNew = new ArrayList<>();
                        for( SaleItem siOld: stavkiOld) {
                            SaleItem si = new SaleItem();
                            si.setInteger("order_id", siOld.getInteger("order_id") );
                            si.setInteger("product_id", siOld.getInteger("product_id") );
                            si.setBigDecimal("amount", siOld.getBigDecimal("amount") );
                            si.setBigDecimal("base_price", siOld.getBigDecimal("base_price") );
                            si.setBigDecimal("discount_percent", siOld.getBigDecimal("discount_percent") );
                            si.setBigDecimal("price", siOld.getBigDecimal("price") );
                            // A null comment is stored as an empty string on the copy.
                            si.setString("comment", siOld.getString("comment") == null ? "" : siOld.getString("comment") );
                            // amount_sent starts at zero on each copied item instead of taking the
                            // original value.
                            si.setBigDecimal("amount_sent", BigDecimal.ZERO);
                            si.setBigDecimal("tax_1", siOld.getBigDecimal("tax_1") );
                            si.setBigDecimal("tax_2", siOld.getBigDecimal("tax_2") );
                            si.setBoolean("delivery", siOld.getBoolean("delivery") );
                            si.setTimestamp("date", siOld.getTimestamp("date") );
                            si.setInteger("is_NS", siOld.getInteger("is_NS") );
                            si.setInteger("is_loyality", siOld.getInteger("is_loyality") );
                            si.setInteger("slijed", siOld.getInteger("slijed") );
                            // Each copy is saved before Sale.sell receives the list.
                            si.saveIt();
                            stavkiNew.add(si);
                        }

                        ((SearchModelSales) rezLista.getModel()).updateStorno(selektovana,originalUser.getInteger("id"));

                        // Creates the new sale with the chosen payment type and the original
                        // customer, paragon and note; the result can be negative, handled below.
                        sellId = Sale.sell(null,c.paymentType.getLongId(),saleOriginal.getLong("customer_id")
                                                        ,originalUser,saleOriginal.getString("paragon")
                                                        ,saleOriginal.getString("note"),stavkiNew,false);
                    }else{
                        // Retail reissue mirrors the branch above with RetailItem rows and
                        // Sale.sellRetailCopy.
                        List<RetailItem> stavkiOld = RetailItem.where("sale_id=?", saleOriginal.getId() );
                        List<RetailItem> stavkiNew = new ArrayList<>();
                        for (RetailItem riOld : stavkiOld) {
                          RetailItem newRetailItem = new RetailItem();
                          newRetailItem.setInteger("article_id", riOld.getInteger("article_id"));
                          newRetailItem.setBigDecimal("amount", riOld.getBigDecimal("amount"));
                          newRetailItem.setBigDecimal("amount_divider", riOld.getBigDecimal("amount_divider"));
                          newRetailItem.setBigDecimal("base_price", riOld.getBigDecimal("base_price"));
                          newRetailItem.setBigDecimal("discount_percent", riOld.getBigDecimal("discount_percent"));
                          newRetailItem.setBigDecimal("price", riOld.getBigDecimal("price"));
                          newRetailItem.setBigDecimal("tax_1", riOld.getBigDecimal("tax_1"));
                          newRetailItem.setBigDecimal("tax_2", riOld.getBigDecimal("tax_2"));
                          newRetailItem.setBigDecimal("feedback_compensation", riOld.getBigDecimal("feedback_compensation"));
                          newRetailItem.setBigDecimal("base_feedback_compensation", riOld.getBigDecimal("base_feedback_compensation"));
                          newRetailItem.setBigDecimal("price_buy", riOld.getBigDecimal("price_buy"));
                          newRetailItem.setInteger("is_loyality", riOld.getInteger("is_loyality"));
                          newRetailItem.saveIt();
                          stavkiNew.add(newRetailItem);
                        }
                        ((SearchModelSales) rezLista.getModel()).updateStorno(selektovana, originalUser.getInteger("id"));
                        // Returns the new sale id with the same sign convention as Sale.sell.
                        sellId = Sale.sellRetailCopy(stavkiNew,c.paymentType.getLongId(),saleOriginal.getLong("customer_id"),
                                                                        saleOriginal.getString("paragon"),
                                                                        originalUser, saleOriginal.getString("note") );

                    }
                    // Uses the absolute id for lookups; for example a returned -125 gives
                    // tmpSellID 125 while sellId keeps its sign for the check below.
                    long tmpSellID = (sellId>0)?sellId:-1*sellId;
                    Sale newSale = (Sale) Sale.findById(tmpSellID);
                    newSale.setLong("deliverer_id",saleOriginal.getLong("deliverer_id"));
                    newSale.saveIt();
                    // Commits the deliverer copy, then a separate transaction runs the
                    // UpdateBrojStavka procedure for the new sale id.
                    Base.commitTransaction();
                    Base.openTransaction();
                    // The id is a long formatted with %d, so only digits reach the SQL text.
                    String updateBrojaStavkaSql = String.format("call UpdateBrojStavka(%d)", tmpSellID);
                    Base.exec(updateBrojaStavkaSql);
                    Base.commitTransaction();
                    // A negative result triggers the message below and is then made positive for
                    // printing.
                    if (sellId < 0) {
                        // The missing-JIR message is shown only when the system property
                        // application.offline equals "no", ignoring case; with any other value or
                        // none the sign is still flipped silently.
                        if( "no".equalsIgnoreCase( System.getProperty("application.offline") ) ) {
                            MsgBox.show("<html><center>"
                                    + Language.get("Zbog greške u Internet komunikacji račun će biti izdan bez JIR-a.")
                                    + "<br/>" + Language.get("Fiskalizirajte ga kasnije!") + "</center></html>",dispi);
                        }
                        // Negating makes sellId positive, so the print block below also runs for a
                        // negative result.
                        sellId = -sellId;
                    }

                    // Prints the reissued receipt with the maker that matches the mode.
                    if (sellId > 0) {
                        if(retail) UgoPrintClient.sendToPrint(AsciiDocMakerRetail.getCheckString(sellId, false, false));
                                      else  UgoPrintClient.sendToPrint(AsciiDocMaker.getCheckString(sellId, false));
                    }

                }
                // Closes the dialog after either path, and also when Checkout returned no payment
                // type.
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                dispose();
            }
        });

        // Print original rebuilds text with kopija false and sends it; unlike the F5 shortcut
        // path, nothing here checks that a row is selected.
        jBtnPrintOriginal.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                select(false);
                UgoPrintClient.sendToPrint(text);
            }
        });

        // Print copy rebuilds text with kopija true; with no row selected, text keeps whatever an
        // earlier select() produced.
        jBtnPrintCopy.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                select(true);
                UgoPrintClient.sendToPrint(text);
            }
        });

        // Asks for a day in DateForm and prints that day's receipts through
        // AsciiDocMakerRetail.printDayChecks; a ParseException from the date is only logged.
        jBtnPrintAll.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                DateForm df = new DateForm(null, true, true);
                df.setVisible(true);
                try {
                    UgoPrintClient.sendToPrint(AsciiDocMakerRetail.printDayChecks(df.getRetDate()));
                } catch (ParseException ex) {
                    Logger.getLogger(BillingSumForm.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        });

        // Rebuilds the preview when the selected row changes.
        rezLista.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                // Swing can report several selection events for one change; comparing with
                // selektovana skips the rebuild when the row is the one select() already handled.
                if (selektovana==rezLista.getSelectedRow()) return;

                select(true);
            }

        });

        // Fiscalizes the selected sale through the model.
        jButtonF.addActionListener(new AbstractAction() {

            public void actionPerformed(ActionEvent ae) {
                // The first select() fixes selektovana for fiskal, and the second rebuilds the
                // preview and the enabled state from the updated row.
                select(true);
                ((SearchModelSales) rezLista.getModel()).fiskal(selektovana);
                select(true);
            }
        });

        // Runs post-fiscalization for all pending sales, then refreshes the current row.
        jButtonFAll.addActionListener(new AbstractAction() {

            public void actionPerformed(ActionEvent ae) {
                // run() is called directly, so the work finishes on the calling thread before
                // select() refreshes the buttons.
                new NaknadnaFiskalizacijaService(null, true).run();
                select(true);
            }
        });

        // Reissues the selected sale with a customer: after a warning, a customer choice, a
        // payment type choice and a confirmation, it records a storno on the original, creates a
        // new sale with copied items, and fiscalizes it.
        jButtonKupac.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {

                select(true);

                // Detached for the whole chain of modal dialogs below; each early return
                // reattaches it.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

                // A one-element array so the button lambdas, which can only capture effectively
                // final locals, can report the answer back.
                final boolean[] nastaviDalje = {false};

                // Prvo upozorenje
                JDialog upozorenjeDialog = new JDialog((Frame) null, "Upozorenje", true);
                upozorenjeDialog.setLayout(new BorderLayout());
                upozorenjeDialog.setSize(500, 220);
                upozorenjeDialog.setLocationRelativeTo(null);
                upozorenjeDialog.setResizable(false);

                JPanel uContentPanel = new JPanel(new BorderLayout(10, 10));
                uContentPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
                uContentPanel.setBackground(Color.WHITE);

                JLabel uMessageLabel = new JLabel("<html><div style='text-align: center; font-size: 12px;'>" +
                        "Dodavanje kupca na račun zahtijeva storniranje ovog<br/>" +
                        "označenog računa i izdavanje novog računa R1 s OIB-om kupca.<br/><br/>" +
                        "<b>Želite li nastaviti?</b></div></html>");
                uMessageLabel.setHorizontalAlignment(SwingConstants.CENTER);
                uContentPanel.add(uMessageLabel, BorderLayout.CENTER);

                JPanel uButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 10));
                uButtonPanel.setBackground(Color.WHITE);

                JButton uBtnDa = new JButton("DA");
                uBtnDa.setPreferredSize(new Dimension(120, 45));
                uBtnDa.setBackground(new Color(40, 167, 69));
                uBtnDa.setForeground(Color.WHITE);
                uBtnDa.setFont(new Font("Arial", Font.BOLD, 16));
                uBtnDa.setFocusPainted(false);
                uBtnDa.setBorderPainted(false);
                uBtnDa.setOpaque(true);
                // Both buttons dispose the dialog, which ends its modal setVisible call; closing
                // with the window frame leaves the value false.
                uBtnDa.addActionListener(ev -> {
                    nastaviDalje[0] = true;
                    upozorenjeDialog.dispose();
                });
                JButton uBtnNe = new JButton("NE");
                uBtnNe.setPreferredSize(new Dimension(120, 45));
                uBtnNe.setBackground(new Color(220, 53, 69));
                uBtnNe.setForeground(Color.WHITE);
                uBtnNe.setFont(new Font("Arial", Font.BOLD, 16));
                uBtnNe.setFocusPainted(false);
                uBtnNe.setBorderPainted(false);
                uBtnNe.setOpaque(true);
                uBtnNe.addActionListener(ev -> {
                    nastaviDalje[0] = false;
                    upozorenjeDialog.dispose();
                });
                uButtonPanel.add(uBtnDa);
                uButtonPanel.add(uBtnNe);

                uContentPanel.add(uButtonPanel, BorderLayout.SOUTH);
                upozorenjeDialog.add(uContentPanel);
                // Blocks until the modal warning dialog is disposed.
                upozorenjeDialog.setVisible(true);

                // Ako korisnik nije kliknuo da, prekini.
                if (!nastaviDalje[0]) {
                    // Any answer other than DA restores the shortcuts and stops before anything is
                    // changed.
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                    return;
                }

                // Odaberi kupca
                String imeKonobara = "";
                // The username of the acting user is passed to the customer search, taken from
                // kasa or user by mode.
                if (!retail) {
                    imeKonobara = kasa.getUser().getString("username");
                } else {
                    imeKonobara = user.getString("username");
                }
                // Modal search; after it closes, selectedCustomer holds the choice, or null if
                // none was made.
                FirmSupplierSearch fs = new FirmSupplierSearch(null, true, imeKonobara, true, retail, 0);
                fs.setVisible(true);

                // No customer chosen: restore shortcuts and stop without changes.
                if (fs.selectedCustomer == null) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                    return;
                }
                Customer selectedCustomer = fs.selectedCustomer;

                // Odaberi vrstu plaćanja
                Checkout c = new Checkout(null, true, 7, null, false);
                c.setVisible(true);
                // Same Checkout dialog as the payment-change handler; a null paymentType means it
                // was left without a choice.
                if (c.paymentType == null) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                    return;
                }

                PaymentType selectedPaymentType = c.paymentType;

                // Second, final confirmation before any data is written.
                JDialog confirmDialog = new JDialog((Frame) null, "Potvrda storna", true);
                confirmDialog.setSize(500, 200);
                confirmDialog.setLocationRelativeTo(null);
                confirmDialog.setLayout(new BorderLayout());
                confirmDialog.getContentPane().setBackground(new Color(245, 244, 231));

                JLabel msgLabel = new JLabel(
                        "<html><center><b style='font-size:14px;'>" +
                                "Moram stornirati ovaj račun jer ste stavili kupca<br/>jer nije bilo kupca, dali to želite?" +
                                "</b></center></html>"
                );
                msgLabel.setHorizontalAlignment(SwingConstants.CENTER);
                msgLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
                confirmDialog.add(msgLabel, BorderLayout.CENTER);

                JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 30, 10));
                buttonPanel.setBackground(new Color(245, 244, 231));

                // Holder filled by the DA and NE lambdas, as with nastaviDalje.
                final boolean[] confirmed = {false};

                JButton btnDa = new JButton("DA");
                btnDa.setPreferredSize(new Dimension(120, 50));
                btnDa.setBackground(new Color(92, 151, 70));
                btnDa.setForeground(Color.WHITE);
                btnDa.setFont(new Font("Arial", Font.BOLD, 18));
                btnDa.addActionListener(ev -> {
                    confirmed[0] = true;
                    confirmDialog.dispose();
                });
                buttonPanel.add(btnDa);

                // Dugme NE
                JButton btnNe = new JButton("NE");
                btnNe.setPreferredSize(new Dimension(120, 50));
                btnNe.setBackground(new Color(200, 50, 50));
                btnNe.setForeground(Color.WHITE);
                btnNe.setFont(new Font("Arial", Font.BOLD, 18));
                btnNe.addActionListener(ev -> {
                    confirmed[0] = false;
                    confirmDialog.dispose();
                });
                buttonPanel.add(btnNe);
                confirmDialog.add(buttonPanel, BorderLayout.SOUTH);
                // Blocks until DA or NE disposes the dialog.
                confirmDialog.setVisible(true);

                // Declining here still leaves nothing changed.
                if (!confirmed[0]) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                    return;
                }

                // The original sale and both item kinds are read before the storno; only the kind
                // matching retail is copied below.
                Sale saleOriginal = ((SearchModelSales) rezLista.getModel()).sales.get(selektovana);
                // getAll follows the association from the sale to its items; the other item list
                // is simply not used.
                List<SaleItem> originalSaleItems = saleOriginal.getAll(SaleItem.class);
                List<RetailItem> originalRetailItems = saleOriginal.getAll(RetailItem.class);

                User originalUser = User.findById(saleOriginal.getInteger("user_id"));

                // The storno and the new sale are both attributed to the current dialog user, not
                // to the original seller.
                int konobarId = !retail ? kasa.getUser().getInteger("id") : user.getInteger("id");

                ((SearchModelSales) rezLista.getModel()).updateStorno(selektovana, konobarId);

                // Any exception in the block, including reflection failures, is caught below: the
                // stack trace is printed, rollback is called and an error dialog is shown.
                try {
                    // Opens a transaction for the new sale, its items and its number.
                    Base.openTransaction();

                    //  Kreiraj novi R1 račun
                    Date now = new Date(System.currentTimeMillis());
                    // The new sale copies only the total price from the original; date and created
                    // are now, and cass_no, customer, user and created_by come from config, the
                    // chosen customer and the acting user.
                    Sale newSale = new Sale();
                    newSale.set("price", saleOriginal.getBigDecimal("price"));
                    newSale.set("payment_type_id", selectedPaymentType.getInteger("id"));
                    newSale.setTimestamp("date", now);
                    newSale.setTimestamp("created", now);
                    newSale.set("cass_no", UgoConfig.read("kasa.broj"));
                    newSale.set("customer_id", selectedCustomer.getId());
                    newSale.set("user_id", konobarId);
                    if (!retail) {
                        newSale.setString("created_by", kasa.getUser().getString("full_name"));
                    } else {
                        newSale.setString("created_by", user.getString("full_name"));
                    }
                    newSale.setBoolean("closed", false);
                    newSale.saveIt();
                    // Retail mode copies RetailItem rows, otherwise SaleItem rows are copied; each
                    // copy gets the new sale_id and the amount, price, discount, base price and
                    // both tax fields.
                    if (retail && originalRetailItems != null) {
                        for (RetailItem ri : originalRetailItems) {
                            RetailItem newRi = new RetailItem();
                            newRi.setInteger("sale_id", newSale.getId());
                            newRi.setInteger("article_id", ri.getInteger("article_id"));
                            newRi.setBigDecimal("amount", ri.getBigDecimal("amount"));
                            newRi.setBigDecimal("price", ri.getBigDecimal("price"));
                            newRi.setBigDecimal("discount_percent", ri.getBigDecimal("discount_percent"));
                            newRi.setBigDecimal("base_price", ri.getBigDecimal("base_price"));
                            newRi.setBigDecimal("tax_1", ri.getBigDecimal("tax_1"));
                            newRi.setBigDecimal("tax_2", ri.getBigDecimal("tax_2"));
                            newRi.saveIt();
                        }
                    } else if (originalSaleItems != null) {
                        // Non-retail copy also keeps product_id and order_id of each line.
                        for (SaleItem si : originalSaleItems) {
                            SaleItem newSi = new SaleItem();
                            newSi.setInteger("sale_id", newSale.getId());
                            newSi.setInteger("product_id", si.getInteger("product_id"));
                            newSi.setInteger("order_id", si.getInteger("order_id"));
                            newSi.setBigDecimal("amount", si.getBigDecimal("amount"));
                            newSi.setBigDecimal("price", si.getBigDecimal("price"));
                            newSi.setBigDecimal("discount_percent", si.getBigDecimal("discount_percent"));
                            newSi.setBigDecimal("base_price", si.getBigDecimal("base_price"));
                            newSi.setBigDecimal("tax_1", si.getBigDecimal("tax_1"));
                            newSi.setBigDecimal("tax_2", si.getBigDecimal("tax_2"));
                            newSi.saveIt();
                        }
                    }

                    // Sale.fiskalizuj je privatna metoda, zato koristimo refleksiju.

                    newSale.refresh();

                    // Items are read back through the association after refresh, so the lists
                    // passed to fiskalizuj hold the saved rows with their ids.
                    List<SaleItem> newSaleItems = newSale.getAll(SaleItem.class);
                    List<RetailItem> newRetailItems = newSale.getAll(RetailItem.class);

                    // The sale number joins the new id, the global general.placeid and the local
                    // kasa.broj with dashes; for example id 4512, place 3 and cash register 2 give
                    // "4512-3-2".
                    newSale.setString("number", newSale.getId().toString() + "-" + UgoConfig.readGlobal("general.placeid") + "-" + UgoConfig.read("kasa.broj"));
                    newSale.saveIt();

                    // Committed before fiscalization, so the new sale and its items stay stored
                    // even if the reflective call below throws.
                    Base.commitTransaction();

                    // Looks up a non-public method by name and its two List parameters; a changed
                    // signature raises NoSuchMethodException, handled by the catch.
                    Method fiskalizujMethod = Sale.class.getDeclaredMethod("fiskalizuj", List.class, List.class);
                    fiskalizujMethod.setAccessible(true);
                    // Exceptions thrown inside fiskalizuj arrive wrapped in
                    // InvocationTargetException and also land in the catch.
                    fiskalizujMethod.invoke(newSale, newSaleItems, newRetailItems);

                    // Informiraj korisnika
                    JOptionPane.showMessageDialog(null,
                            "Račun uspješno storniran i kreiran novi R1 račun br. " + newSale.getString("number"),
                            "Uspjeh",
                            JOptionPane.INFORMATION_MESSAGE);

                } catch (Exception ex) {
                    // The error dialog shows ex.getMessage(), which for a wrapped reflection
                    // exception is the wrapper's message.
                    ex.printStackTrace();
                    // Runs after the commit above when fiskalizuj fails, and before it when an
                    // earlier step fails.
                    Base.rollbackTransaction();
                    JOptionPane.showMessageDialog(null,
                            "Greška pri kreiranju novog računa: " + ex.getMessage(),
                            "Greška",
                            JOptionPane.ERROR_MESSAGE);
                }

                // Reached on success and on error alike; the dialog closes either way.
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                dispose();
            }
        });

        // Sets or clears the deliverer on the selected sale, then refreshes the preview.
        jButtonDeliverer.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                select(true);
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

                // getDelivererID() returns null when nothing was chosen and -1 to clear the
                // deliverer.
                DelivererSelect ds = new DelivererSelect(null,true,true);
                Integer dID = ds.getDelivererID();
                if (dID!=null) {
                    // -1 is turned into null, so the column is cleared instead of storing -1.
                    if (dID == -1) dID=null;
                    Sale sale = ((SearchModelSales) rezLista.getModel()).sales.get(selektovana);
                    sale.setInteger("deliverer_id", dID);
                    sale.saveIt();
                    // The change is committed right away; the dialog stays open and select()
                    // redraws the receipt.
                    Base.commitTransaction();
                }
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                // Reattach the shortcuts first, then rebuild text and buttons for the edited sale.
                select(true);
            }
        });

        // Final gating runs after select() has already set the buttons for the first row, so these
        // checks only disable further.
        SearchModelSales sm = (SearchModelSales) rezLista.getModel();

        // Storno i promjena načina plaćanja samo za račune iz tekuće godine
        Calendar tmpCal = Calendar.getInstance();

        // The year is taken from the first loaded sale; with an empty list the calendar stays at
        // now, the year matches, and nothing is disabled.
        if (sm.sales.size() > 0)
            tmpCal.setTimeInMillis( sm.sales.get(0).getDate("date").getTime() );

        // A first sale from another calendar year disables storno and payment change; select()
        // sets these buttons again from its own conditions on the next row change.
        if ( tmpCal.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR) ) {
            storno.setEnabled(false);
            jButtonChangePaymentType.setEnabled(false);
        }
        // noBilling(false) disables the same two buttons; select() repeats this check at the end
        // of each call.
        if (UgoDesktopView.noBilling(false)) {
            storno.setEnabled(false);
            jButtonChangePaymentType.setEnabled(false);
        }

    }

    /**
     * Metoda vrši priređivanje prikaza pregleda računa na desktop klijentu.
     * @param kopija ispis kao kopija
     */
    private void select(boolean kopija){
             // Reads the row from the table every time, so callers can rely on selektovana
             // matching the current selection after this call.
             selektovana = rezLista.getSelectedRow();
             SearchModelSales sm = (SearchModelSales) rezLista.getModel();

             // With no selected row (-1) nothing is updated: selected, text, preview and buttons
             // keep their previous state.
             if (selektovana>=0){
              selected =sm.sales.get(selektovana);

              // kopija chooses the copy or original form of the receipt; retail uses the retail
              // maker with its extra third argument false.
              if (retail) text=AsciiDocMakerRetail.getCheckString(selected.getLong("id"),kopija,false);
                else  text=AsciiDocMaker.getCheckString(selected.getLong("id"),kopija);

              // Dohvati storniranu napojnicu originalnog računa
              Integer originalSaleId = (selected.getInteger("sale_id_storno") != null)
                                      ? selected.getInteger("sale_id_storno")
                                      : selected.getInteger("id");
              // For a storno sale the lookup uses the original sale id stored in sale_id_storno,
              // otherwise its own id; only tips with a negative iznos are matched.
              List <Tip> storniraneNapojnice = Tip.where("sale_id = ? and iznos < 0", originalSaleId);
              if( ! storniraneNapojnice.isEmpty() ) {
                // With several matches the last one in the query result is reported, and its
                // absolute amount is appended after the receipt text.
                Tip storniranaNapojnica = storniraneNapojnice.get(storniraneNapojnice.size()-1);
                String brojRacuna = Sale.findById(originalSaleId).getString("number");
                text += "\nStornirana je napojnica\nza racun " + brojRacuna + " u iznosu od " + storniranaNapojnica.getBigDecimal("iznos").abs() + " EUR\n";
              }

              // Non-retail storno needs a row that is neither a storno itself nor already
              // cancelled, plus an admin-or-gazda user or the barman_can_storno flag.
              if (!retail){
                if (!Maloprodaja.restricted && !UgoDesktop.restricted){
                    // For example a row with sale_id_storno set is itself a storno and cannot be
                    // cancelled again, even by an admin.
                    storno.setEnabled((selected.getInteger("sale_id_storno") == null) &&
                                      (selected.getInteger("canceled_by") == null) &&
                                  (kasa.getUser().isAdminOrGazda()||
                                  UgoConfig.readBoolGlobal("security.barman_can_storno")));
                    // Payment change uses the same two row conditions without the user check.
                    jButtonChangePaymentType.setEnabled((selected.getInteger("sale_id_storno") == null) &&
                                      (selected.getInteger("canceled_by") == null) );
                    // The three print buttons are enabled for admin-or-gazda users, otherwise only
                    // when general.barmen_can_print_old_bills is on; retail mode never changes
                    // them here.
                    jBtnPrintOriginal.setEnabled((kasa.getUser().isAdminOrGazda() || (!kasa.getUser().isAdminOrGazda() && UgoConfig.readBoolGlobal("general.barmen_can_print_old_bills"))));
                    jBtnPrintCopy.setEnabled((kasa.getUser().isAdminOrGazda() || (!kasa.getUser().isAdminOrGazda() && UgoConfig.readBoolGlobal("general.barmen_can_print_old_bills"))));
                    jBtnPrintAll.setEnabled((kasa.getUser().isAdminOrGazda() || (!kasa.getUser().isAdminOrGazda() && UgoConfig.readBoolGlobal("general.barmen_can_print_old_bills"))));
                }else{
                    storno.setEnabled(false);
                    jButtonChangePaymentType.setEnabled(false);
                    jButtonKupac.setEnabled(false);
                }
              }else{
                  // Retail storno depends only on the row state and the barman_can_storno flag,
                  // not on the user's role.
                  if (!Maloprodaja.restricted && !UgoDesktop.restricted){
                    storno.setEnabled((selected.getInteger("sale_id_storno") == null) &&
                                          (selected.getInteger("canceled_by") == null) &&
                                          UgoConfig.readBoolGlobal("security.barman_can_storno") );
                    jButtonChangePaymentType.setEnabled((selected.getInteger("sale_id_storno") == null) &&
                                          (selected.getInteger("canceled_by") == null) );
                  }else{
                       storno.setEnabled(false);
                       jButtonChangePaymentType.setEnabled(false);
                       jButtonKupac.setEnabled(false);
                  }
              }

              // Single fiscalization is offered only for a row with no JIR, a present kod and
              // closed false.
              jButtonF.setEnabled(!Utils.exists(selected.getString("jir")) && Utils.exists(selected.getString("kod")) &&
                                  !selected.getBoolean("closed") );
              // Fiscalize-all is enabled when any sale in the whole table, not only the shown day,
              // matches the same pending state.
              jButtonFAll.setEnabled((Long)Base.firstCell("select count(*) from sales where kod is not null and jir is null and closed=0")>0);

              // The email button is enabled only when the sale has a customer whose email is
              // neither null nor empty.
              if (selected.getString("customer_id") != null) {
                jButtonEmail.setEnabled(true);
                // The email lookup runs in its own short transaction that is committed right after
                // the read.
                Base.openTransaction();
                String email = (String)Base.firstCell("SELECT email FROM customers WHERE id = ?;", selected.getString("customer_id"));
                Base.commitTransaction();
                // Null and empty email both disable the button.
                if (email == null) {
                  jButtonEmail.setEnabled(false);
                } else if (email.length() == 0) {
                      jButtonEmail.setEnabled(false);
                }
              } else {
                  System.out.println("nema customera za ovaj racun");
                  jButtonEmail.setEnabled(false);
              }
              // Applied last so that noBilling overrides the per-row results above.
              if (UgoDesktopView.noBilling(false)) {
                  storno.setEnabled(false);
                  jButtonChangePaymentType.setEnabled(false);
              }
              System.out.println("TEKST NA PRIVIEW: \n" + AsciiDocMaker.mkPreview(text));
              // The preview shows mkPreview of the text, while the print buttons send text itself.
              TxtPreview.setText(AsciiDocMaker.mkPreview(text));
          }
    }


    /**
     * Creates every widget, applies fixed colours, fonts and labels, and builds the GroupLayout;
     * several labels and models set here are replaced later by the constructor and translate().
     */
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        rezLista = new JTable();
        jScrollPane2 = new JScrollPane();
        TxtPreview = new JTextArea();
        storno = new JButton();
        exit = new JButton();
        jBtnPrintOriginal = new JButton();
        jButtonF = new JButton();
        jButtonFAll = new JButton();
        jBtnPrintAll = new JButton();
        jBtnPrintCopy = new JButton();
        jSeparator1 = new JSeparator();
        jSeparator2 = new JSeparator();
        jXDatePicker1 =  new JXDatePicker();
        jButtonChangePaymentType = new JButton();
        jComboBoxPaymentType = new JComboBox();
        jButtonKupac = new JButton();
        jButtonDeliverer = new JButton();
        jButtonEmail = new JButton();

        // The constructor sets the same close operation again; closing the frame disposes the
        // dialog without running the exit handler, so the key dispatcher stays attached.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        rezLista.setFont(new java.awt.Font("Arial", 0, 15));
        // Empty placeholder model; the constructor swaps in SearchModelSales before any rows are
        // shown.
        rezLista.setModel(new javax.swing.table.DefaultTableModel(
                new Object [][] { },
                new String [] {
                }
        ));
        rezLista.setName("rezLista"); // NOI18N
        jScrollPane1.setViewportView(rezLista);

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        TxtPreview.setColumns(20);
        TxtPreview.setRows(5);
        TxtPreview.setName("TxtPreview"); // NOI18N
        jScrollPane2.setViewportView(TxtPreview);

        storno.setBackground(new java.awt.Color(255, 153, 0));
        storno.setFont(new java.awt.Font("Tahoma", 0, 18));
        storno.setForeground(new java.awt.Color(255, 255, 255));
        storno.setText("Storno");
        storno.setName("storno"); // NOI18N

        exit.setBackground(new java.awt.Color(255, 72, 0));
        exit.setFont(new java.awt.Font("Tahoma", 0, 18));
        exit.setForeground(new java.awt.Color(255, 255, 255));
        exit.setText("Izlaz");
        exit.setName("exit"); // NOI18N

        jBtnPrintOriginal.setBackground(new java.awt.Color(92, 151, 70));
        jBtnPrintOriginal.setFont(new java.awt.Font("Arial", 0, 18));
        jBtnPrintOriginal.setForeground(new java.awt.Color(255, 255, 255));
        jBtnPrintOriginal.setText("<html>Ispis <p>(original)</html>");
        jBtnPrintOriginal.setName("jBtnPrintOriginal"); // NOI18N

        jButtonF.setBackground(new java.awt.Color(0, 0, 0));
        jButtonF.setFont(new java.awt.Font("Tahoma", 0, 12));
        jButtonF.setForeground(new java.awt.Color(255, 255, 255));
        jButtonF.setText("Fiskaliziraj");
        jButtonF.setName("jButtonF"); // NOI18N

        jButtonFAll.setBackground(new java.awt.Color(0, 0, 0));
        jButtonFAll.setFont(new java.awt.Font("Tahoma", 0, 12));
        jButtonFAll.setForeground(new java.awt.Color(255, 255, 255));
        jButtonFAll.setText("Fisk. Sve");
        jButtonFAll.setName("jButtonFAll"); // NOI18N

        jBtnPrintAll.setBackground(new java.awt.Color(92, 151, 70));
        jBtnPrintAll.setFont(new java.awt.Font("Arial", 0, 14));
        jBtnPrintAll.setForeground(new java.awt.Color(255, 255, 255));
        jBtnPrintAll.setText("<html>Ispis <p>svih<p>racuna</html>");
        jBtnPrintAll.setName("jBtnPrintAll"); // NOI18N

        jBtnPrintCopy.setBackground(new java.awt.Color(92, 151, 70));
        jBtnPrintCopy.setFont(new java.awt.Font("Arial", 0, 18));
        jBtnPrintCopy.setForeground(new java.awt.Color(255, 255, 255));
        jBtnPrintCopy.setText("<html>Ispis <p>(kopija)</html>");
        jBtnPrintCopy.setName("jBtnPrintCopy"); // NOI18N

        jSeparator1.setName("jSeparator1"); // NOI18N

        jSeparator2.setName("jSeparator2"); // NOI18N

        jXDatePicker1.setName("jXDatePicker1"); // NOI18N

        jButtonChangePaymentType.setBackground(new java.awt.Color(-12683865, true));
        jButtonChangePaymentType.setFont(new java.awt.Font("Dialog", 0, 14));
        jButtonChangePaymentType.setForeground(new java.awt.Color(255, 255, 255));
        jButtonChangePaymentType.setText("<html>Prom<br>Nac Plac</html>");
        jButtonChangePaymentType.setName("jButtonChangePaymentType"); // NOI18N

        // Placeholder list without the discount entry; the constructor installs the list that the
        // filter switch actually indexes.
        jComboBoxPaymentType.setModel(new javax.swing.DefaultComboBoxModel(new String[] {"Svi", "Storno", "Gotovina", "Kartice", "Virman", "Ostalo" }));
        jComboBoxPaymentType.setName("jComboBoxPaymentType"); // NOI18N

        jButtonKupac.setBackground(new java.awt.Color(-12683915, true));
        jButtonKupac.setFont(new java.awt.Font("Dialog", 0, 14));
        jButtonKupac.setForeground(new java.awt.Color(255, 255, 255));
        jButtonKupac.setText("Kupac");
        jButtonKupac.setName("jButtonKupac"); // NOI18N

        jButtonDeliverer.setBackground(new java.awt.Color(-12683915, true));
        jButtonDeliverer.setFont(new java.awt.Font("Dialog", 0, 14));
        jButtonDeliverer.setForeground(new java.awt.Color(255, 255, 255));
        jButtonDeliverer.setText("Dostavljač");
        jButtonDeliverer.setName("jButtonDeliverer"); // NOI18N

        jButtonEmail.setBackground(new java.awt.Color(-12683915, true));
        jButtonEmail.setFont(new java.awt.Font("Dialog", 0, 14));
        jButtonEmail.setForeground(new java.awt.Color(255, 255, 255));
        jButtonEmail.setText("Email");
        jButtonEmail.setName("jButtonEmail"); // NOI18N

        // Generated GroupLayout: the sales table spans the top, the receipt preview sits
        // bottom-left at 394 wide, and the filters and action buttons are stacked in the column to
        // its right.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jScrollPane1)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 394, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(jSeparator2, GroupLayout.DEFAULT_SIZE, 226, Short.MAX_VALUE)
                                    .addGroup(layout.createParallelGroup(Alignment.TRAILING, false)
                                        .addComponent(jSeparator1, Alignment.LEADING)
                                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                            .addGroup(layout.createSequentialGroup()
                                                .addComponent(jBtnPrintOriginal, GroupLayout.PREFERRED_SIZE, 101, GroupLayout.PREFERRED_SIZE)
                                                .addGap(18, 18, 18)
                                                .addComponent(jButtonFAll, GroupLayout.PREFERRED_SIZE, 101, GroupLayout.PREFERRED_SIZE))
                                            .addGroup(layout.createSequentialGroup()
                                                .addComponent(jBtnPrintCopy, GroupLayout.PREFERRED_SIZE, 101, GroupLayout.PREFERRED_SIZE)
                                                .addGap(18, 18, 18)
                                                .addComponent(jBtnPrintAll, GroupLayout.PREFERRED_SIZE, 99, GroupLayout.PREFERRED_SIZE))))
                                    .addComponent(exit, GroupLayout.PREFERRED_SIZE, 216, GroupLayout.PREFERRED_SIZE))
                                .addGap(105, 105, 105))
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                                    .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                            .addComponent(storno, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .addComponent(jButtonF, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
                                        .addGap(18, 18, 18)
                                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                            .addComponent(jButtonDeliverer, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                                            .addComponent(jButtonKupac, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                                            .addComponent(jButtonChangePaymentType, 0, 0, Short.MAX_VALUE)))
                                    .addComponent(jComboBoxPaymentType, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jXDatePicker1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jButtonEmail, GroupLayout.DEFAULT_SIZE, 106, Short.MAX_VALUE)))))
                .addContainerGap())
        );
        // Forces jButtonF and jButtonFAll to the same width regardless of their labels.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButtonF, jButtonFAll});
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 212, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 481, Short.MAX_VALUE)
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jXDatePicker1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jComboBoxPaymentType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                    .addComponent(jButtonKupac, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jButtonEmail, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jButtonDeliverer, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE))
                            .addComponent(jButtonF, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(10, 10, 10)
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jButtonChangePaymentType, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                                .addGap(12, 12, 12))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(storno, GroupLayout.PREFERRED_SIZE, 61, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.UNRELATED)))
                        .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                            .addComponent(jButtonFAll, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jBtnPrintOriginal, GroupLayout.DEFAULT_SIZE, 60, Short.MAX_VALUE))
                        .addPreferredGap(ComponentPlacement.RELATED, 15, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jBtnPrintCopy, GroupLayout.PREFERRED_SIZE, 65, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jBtnPrintAll, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(exit, GroupLayout.PREFERRED_SIZE, 68, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // Sizes the dialog to the layout's preferred sizes once all groups are defined.
        pack();
    }

}
