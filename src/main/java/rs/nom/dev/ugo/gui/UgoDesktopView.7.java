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
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import org.javalite.activejdbc.Base;
import org.jdesktop.application.FrameView;
import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.ControlNs;
import rs.nom.dev.ugo.models.ControlNsDetails;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.IzdatnicaLog;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Printer;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.print.AsciiDocMaker;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.services.Log;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.MsgBox;
import rs.nom.dev.ugo.util.Observer;

public class UgoDesktopView extends FrameView implements Observer {

    Kasa kasa;
    String imeKonobara;

    KeyEventDispatcher dispi;
    boolean showLoginBeforeTableSelect = false;

    private JButton btnSelTable;
    public JTable jTableOrders;
    /**
     * Sells the selected table's order as an e-invoice and returns the sale id, or 0 if no sale
     * was stored. When silent is true only the failure message box is skipped. The rest of the
     * flow still runs.
     */
    public long prodajERacun(long paymentTypeId,Long customerId,String paragon, String note,boolean silent, Printer printer){


        // The table model is saved and committed before the sale is written.
        kasa.selectedTable.reloadOrder();
        kasa.selectedTable.model.saveIt();
        Base.commitTransaction();
        // A loyalty order always uses its own customer, replacing the customerId argument.
        if(kasa.selectedTable.order.getBoolean("is_loyality")){
            customerId = kasa.selectedTable.order.getLong("customer_id");
        }

        long sellId = Sale.sellERacun(kasa.selectedTable.order, paymentTypeId, customerId, kasa.getUser(), paragon, note,null);
        jTableOrders.setBackground(new Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));

        // a negative id means the sale was stored but the e-invoice was not sent
        if(sellId < 0){

            if(!silent) {
                MsgBox.show("<html><center>E-RAČUN nije uspješno poslan.<br/>Provjerite status u E-RAČUNI Dashboard-u.</center></html>", dispi);
            }

            // Flip the sign so the stored sale is still printed and the table is still reset, e.g.
            // -57 becomes 57.
            sellId = -sellId;
        }
        // Printing, control entries and the table reset run only for a stored sale. Logging and
        // UpdateBrojStavka below run even when sellId is 0.
        if (sellId > 0) {
            int numCopies = 1;


            // Payment type 1 uses the card copy count and type 2 the cash copy count. Any other
            // type prints one copy, and a configured count of 0 prints none.
            if(PaymentType.findById(paymentTypeId).getInteger("type") == 1){
                numCopies = UgoConfig.readIntGlobal("general.card_receipt_count");
            }else if(PaymentType.findById(paymentTypeId).getInteger("type") == 2){
                numCopies = UgoConfig.readIntGlobal("general.cash_receipt_count");
            }



            String check = AsciiDocMaker.getCheckString(sellId,false);

            for (int ii = 0; ii < numCopies; ii++) {
                // With no printer given, the receipt goes to the default print route. Otherwise it
                // goes to that printer's ip and port.
                if(printer == null) {
                    UgoPrintClient.sendToPrint(check);
                }else{
                    UgoPrintClient.print(check,printer.getString("ip"),printer.getInteger("port"));
                }
            }

            // Only unpaid (NS) orders with order control enabled get control entries. Their price
            // and amounts are negated, so each sale offsets earlier positive entries for the same
            // table.
            if(kasa.selectedTable.order.getBoolean("is_NS") && UgoConfig.readBoolGlobal("general.order_control")){
                Sale sale = Sale.findById(sellId);

                //Generirane ulaz jednog reda u bazi za neplaćena
                Base.openTransaction();
                ControlNs ctrlNS = new ControlNs();
                ctrlNS.setTimestamp("created", new Date());
                ctrlNS.set("user_id",kasa.getUser().getId());
                ctrlNS.setInteger("table_id",kasa.selectedTable.model.getInteger("id"));
                ctrlNS.set("price",sale.getBigDecimal("price").negate());
                ctrlNS.saveIt();
                Base.commitTransaction();

                //Generirane ulaz više reda u bazi za neplaćena
                Base.openTransaction();


                for (SaleItem si : kasa.selectedTable.order.orders) {
                    ControlNsDetails cnsd = new ControlNsDetails();

                    cnsd.setTimestamp("created", new Date());
                    cnsd.set("user_id",kasa.getUser().getId());
                    cnsd.setInteger("table_id",kasa.selectedTable.model.getInteger("id"));
                    cnsd.setBigDecimal("amount",si.getBigDecimal("amount").negate());
                    // Base price and discount percent are copied unchanged. Only amount and price
                    // are negated.
                    cnsd.setBigDecimal("base_price",si.getBigDecimal("base_price"));
                    cnsd.setBigDecimal("price",si.getBigDecimal("price").negate());
                    cnsd.setBigDecimal("discount_percent",si.getBigDecimal("discount_percent"));
                    cnsd.setInteger("product_id",si.getInteger("product_id"));

                    cnsd.saveIt();
                }
                Base.commitTransaction();
            }

            // Reload first so the reset is applied to the current order row. Resetting a stale
            // copy could overwrite newer data when it is saved.
            kasa.selectedTable.reloadOrder();
            kasa.selectedTable.order.setBoolean("is_NS",false);
            kasa.selectedTable.order.setBoolean("is_loyality",false);
            kasa.selectedTable.order.setLong("customer_id", 0);
            // After a sale, slijed is set back to 2, the same value IzdatnicaAction sets.
            kasa.selectedTable.order.setInteger("slijed", 2);
            kasa.selectedTable.order.saveIt();
            kasa.selectedTable.order.refresh();

            kasa.selectedTable.setDelivery(false,null);
            toggleTableState(kasa.selectedTable);

            jTableOrders.setBackground(new Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));

            kasa.notifyObservers(kasa.selectedTable);

        }
        // The log records the sale id after the sign flip, so it never records a negative id.
        Log.prodaja(kasa.selectedTable.toString(),sellId);

        // UpdateBrojStavka runs inside its own transaction, with a refresh before and after the
        // stored procedure call.
        Base.openTransaction();
        refresh();
        String updateBrojaStavkaSql = String.format("call UpdateBrojStavka(%d)",sellId);
        Base.exec(updateBrojaStavkaSql);
        refresh();
        Base.commitTransaction();
        return sellId;
    }

    /**
     * R1 invoice to a selected firm. The global key dispatcher is removed while dialogs are open
     * and must be added back on every exit path after the removal.
     */
    class TableActionR1 extends AbstractAction {

        public TableActionR1() {
            super(Language.get("R1"), null);

        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            // If noBilling() returns true, nothing happens.
            Boolean broj = noBilling();

            if(broj){
                return;
            }else{
                if (kasa.selectedTable == null) {
                    return;
                }
            }

            if(kasa.selectedTable.order.orders.isEmpty()) {
                return;
            }


            // A login is asked only when tables are not shown automatically.
            if (!UgoConfig.readBoolGlobal("table_auto_show")) {
                if (!login()) {
                    return;
                }
            }

            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

            // ------- 1) Select Customer Type
            String tipKupca = CustomerTypeSelectDialog.showDialog(null);

            // Cancelling the customer type choice ends the action.
            if (tipKupca == null) {
                // Ako je korisnik odustao
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                return;
            }

            // 1 FirmSupplierSearch dialog --------------------------
            FirmSupplierSearch fs = new FirmSupplierSearch(null, enabled, imeKonobara, true,false,0,tipKupca);
            fs.setVisible(enabled);

            if (fs.selectedCustomer != null) {
                String customerName = fs.selectedCustomer.getString("name");
                String customerOib = fs.selectedCustomer.getString("oib");
                // F2 is detected only by this exact customer type text.
                boolean isF2 = "F2 Kupac".equals(tipKupca);

                // Show F2 confirmation dialog if F2 Kupac is selected
                if (isF2) {
                    // Create custom confirmation dialog
                    final JDialog f2Dialog = new JDialog((Frame)null, "Potvrda F2 računa", true);
                    f2Dialog.setLayout(new BorderLayout());
                    f2Dialog.getContentPane().setBackground(new Color(245, 244, 231));

                    // Title label
                    JLabel lblNaslov = new JLabel("Da li stvarno firmi:", SwingConstants.CENTER);
                    lblNaslov.setFont(new Font("Arial", Font.BOLD, 28));
                    lblNaslov.setForeground(new Color(0, 102, 204));
                    lblNaslov.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));

                    // Customer name and OIB label
                    JLabel lblKupac = new JLabel("<html><center><b>" + customerName + "</b><br/>OIB: " +
                        (customerOib != null ? customerOib : "N/A") + "</center></html>", SwingConstants.CENTER);
                    lblKupac.setFont(new Font("Arial", Font.PLAIN, 24));
                    lblKupac.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

                    // Question label
                    JLabel lblPitanje = new JLabel("želite poslati F2 račun?", SwingConstants.CENTER);
                    lblPitanje.setFont(new Font("Arial", Font.BOLD, 24));
                    lblPitanje.setBorder(BorderFactory.createEmptyBorder(10, 20, 20, 20));

                    // Center labels
                    lblNaslov.setAlignmentX(Component.CENTER_ALIGNMENT);
                    lblKupac.setAlignmentX(Component.CENTER_ALIGNMENT);
                    lblPitanje.setAlignmentX(Component.CENTER_ALIGNMENT);

                    // Panel for text
                    JPanel textPanel = new JPanel();
                    textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
                    textPanel.setBackground(new Color(245, 244, 231));
                    textPanel.add(lblNaslov);
                    textPanel.add(lblKupac);
                    textPanel.add(lblPitanje);

                    // A one-element array lets the button lambdas set the result. The dialog is
                    // modal, so setVisible blocks until one of them disposes it. Closing the
                    // window leaves false, which counts as NE.
                    final boolean[] confirmed = {false};

                    // DA button (Green)
                    JButton btnDa = new JButton("DA");
                    btnDa.setFont(new Font("Arial", Font.BOLD, 24));
                    btnDa.setBackground(new Color(92, 151, 70));
                    btnDa.setForeground(Color.WHITE);
                    btnDa.setPreferredSize(new Dimension(150, 60));
                    btnDa.addActionListener(ev -> {
                        confirmed[0] = true;
                        f2Dialog.dispose();
                    });

                    // NE button (Red)
                    JButton btnNe = new JButton("NE");
                    btnNe.setFont(new Font("Arial", Font.BOLD, 24));
                    btnNe.setBackground(new Color(204, 0, 0));
                    btnNe.setForeground(Color.WHITE);
                    btnNe.setPreferredSize(new Dimension(150, 60));
                    btnNe.addActionListener(ev -> {
                        confirmed[0] = false;
                        f2Dialog.dispose();
                    });

                    // Panel for buttons
                    JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 30, 20));
                    btnPanel.setBackground(new Color(245, 244, 231));
                    btnPanel.add(btnDa);
                    btnPanel.add(btnNe);

                    f2Dialog.add(textPanel, BorderLayout.CENTER);
                    f2Dialog.add(btnPanel, BorderLayout.SOUTH);
                    f2Dialog.setSize(500, 350);
                    f2Dialog.setLocationRelativeTo(null);
                    f2Dialog.setVisible(true);

                    if (!confirmed[0]) {
                        // User chose NE
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                        return; // Exit without processing
                    }
                }

                // ----- /kraj za dijalog kupci -----

                String generalNote = null;

                // optional general note, not offered for F2 invoices
                if (!isF2) {
                    boolean wantsNote = GeneralNoteConfirmDialog.showDialog(null);
                    if (wantsNote) {
                        generalNote = GeneralNoteInputDialog.showDialog(null);
                    }
                }

                // 2) prikaz kolonaRacuna
                kasa.selectedTable.order.refreshItems();
                final Checkout c = new Checkout(null, true, 7, fs.selectedCustomer, false, kasa.selectedTable.order, isF2);
                c.setVisible(true);

                // A null paymentType means Checkout was cancelled, and nothing is sold.
                if (c.paymentType != null) {
                    // ovdje sad imaš načina plaćanja

                    // ako je prije NN štampaj sad
                    if (UgoConfig.readBoolGlobal("general.nn_prije_gotovina")) {
                        HashMap<Integer, List<String[]>> mapa = kasa.selectedTable.makeOrderMap(false, null, false);
                        if (mapa != null) {// ako imaš sta pisati na stampač
                            sendPrintersHelpFunc(imeKonobara, kasa.selectedTable.model.getString("name"), mapa, true,
                                    true);
                        }
                    }

                    // 3) glavna funkcija
                    prodaj(c.paymentType.getLongId(), fs.selectedCustomer.getLongId(), c.getParagon(), c.getNote(),generalNote);

                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

                    // With several tables and automatic table display, the table selection is
                    // reopened with a login first.
                    if (UgoConfig.readBoolGlobal("kasa.vise_stolova") &&
                            UgoConfig.readBoolGlobal("table_auto_show")) {
                        showLoginBeforeTableSelect = true;
                        btnSelTable.doClick();
                    }
                } else {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                }

            } else {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }

        }

    }

    /**
     * Sale with a tip. The tip's payment choice is made before the billing and table checks run.
     */
    class TableActionNapojnica extends AbstractAction {

        public TableActionNapojnica() {
            super(Language.get("Napojnica"), null);

        }

        @Override
        public void actionPerformed(ActionEvent ae) {


            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

                                            //Izbor koji način plaćanja za račun1 i račun2
            NapojnicNacinPlacanjaOdabir napojnicNacinPlacanjaOdabir = new NapojnicNacinPlacanjaOdabir(null,true);
            napojnicNacinPlacanjaOdabir.setVisible(true);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);


            // When the two receipts use different payment types, the tip's type is kept in the
            // static Sale.nacinaPlacanjaNapojnice. It is cleared only after a completed sale at
            // the end of this action.
            if(!napojnicNacinPlacanjaOdabir.istiRazlicitNacinPlacanja){
            //Ako je za prvi račun i drugi račun različit način plaćanja
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                Checkout odabirNacinaPlacanjaZaNapojnicu = new Checkout(null,true,7,null,true);
                odabirNacinaPlacanjaZaNapojnicu.setVisible(true);
                Sale.nacinaPlacanjaNapojnice = odabirNacinaPlacanjaZaNapojnicu.paymentType.getLongId();

                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

            }

            Boolean broj = noBilling();

            if(broj){
                return;
            }else{
                if (kasa.selectedTable == null) {
                    return;
                }
            }

            if(kasa.selectedTable.order.orders.isEmpty()) {
                return;
            }


            if (!UgoConfig.readBoolGlobal("table_auto_show")) {
                if (!login()) {
                    return;
                }
            }

            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

             // The condition is always true, so the else branch never runs.
             if(1==1){
                 Customer customer = new Customer();
                // An empty Customer is passed to Checkout, and prodaj receives a null customer id.
                final Checkout c = new Checkout(null, true, 7, customer, false);
                c.setVisible(true);

                if (c.paymentType != null) {
                    // ovdje sad imaš načina plaćanja

                    // ako je prije NN štampaj sad
                    if (UgoConfig.readBoolGlobal("general.nn_prije_gotovina")) {
                        HashMap<Integer, List<String[]>> mapa = kasa.selectedTable.makeOrderMap(false, null, false);
                        if (mapa != null) {// ako imaš sta pisati na stampač
                            sendPrintersHelpFunc(imeKonobara, kasa.selectedTable.model.getString("name"), mapa, true,
                                    true);
                        }
                    }

                    // 3) glavna funkcija
                    prodaj(c.paymentType.getLongId(), null, c.getParagon(), c.getNote());

                    Sale.nacinaPlacanjaNapojnice = null;

                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

                    if (UgoConfig.readBoolGlobal("kasa.vise_stolova") &&
                            UgoConfig.readBoolGlobal("table_auto_show")) {
                        showLoginBeforeTableSelect = true;
                        btnSelTable.doClick();
                    }
                } else {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                }
            } else {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }

        }

    }


    /**
     * Issue note (izdatnica) for a person from PersonsTable. Nothing is sold. The order is tagged,
     * logged, printed, and the table is reset as after a sale.
     */
    class IzdatnicaAction extends AbstractAction {

        public IzdatnicaAction() {
            super("IZD", null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

            PersonsTable pt = new PersonsTable(null,true, true);
            pt.setVisible(true);

            if (pt.selectedPerson != null) {

                Customer customer = Customer.findById(pt.selectedPerson.getInteger("customer_id"));

                // A person whose customer_id matches no customer ends the action with only the key
                // dispatcher restored.
                if(customer != null) {
                    // Every row of the table gets the selected person's id before the log and the
                    // printout.
                    for(int j=0; j< kasa.selectedTable.getRowCount(); j++) {
                       SaleItem si = kasa.selectedTable.getSaleItem(j);
                       si.setInteger("osoba_id",pt.selectedPerson.getId());
                       si.saveIt();
                    }

                    IzdatnicaLog.logIzdavanje(kasa.getUser(),kasa.selectedTable.order.orders,customer.getInteger("id"),customer.getString("name"),pt.selectedPerson.getInteger("id"),pt.selectedPerson.getString("name"));



                    String izdatnicaText = AsciiDocMaker.makeIzdatnicaString(kasa.selectedTable.order.orders,pt.selectedPerson.getString("name"),customer.getString("name"));

                    // The copy count is read from config on every iteration. A value of 0 prints
                    // nothing.
                    for(int i = 0; i < UgoConfig.readIntGlobal("izdatnica.num_copies"); i++) {
                        UgoPrintClient.sendToPrint(izdatnicaText);

                    }

                    kasa.selectedTable.reloadOrder();
                    kasa.selectedTable.order.setBoolean("is_NS",false);// is_NS
                    kasa.selectedTable.order.setBoolean("is_loyality",false);// is_loyality
                    kasa.selectedTable.order.setLong("customer_id", 0);
                    kasa.selectedTable.order.setInteger("slijed", 2);
                    kasa.selectedTable.order.saveIt();
                    kasa.selectedTable.order.refresh();

                    kasa.selectedTable.setDelivery(false,null);
                    toggleTableState(kasa.selectedTable);

                    jTableOrders.setBackground(new Color(UgoConfig.readIntGlobal("general.table_orders_background_color")));

                     kasa.notifyObservers(kasa.selectedTable);

                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

                    if (UgoConfig.readBoolGlobal("kasa.vise_stolova") &&
                            UgoConfig.readBoolGlobal("table_auto_show")) {
                        showLoginBeforeTableSelect = true;
                        btnSelTable.doClick();
                    }
                } else {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                }

            }else{
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }

        }
    }

}
