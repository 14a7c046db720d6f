/*
 * Splits the selected table's bill. Lines are picked off the left table into premjesteno, and the
 * right side is rebuilt from those picks as transient lines of an unsaved UTable. Picking and
 * putting back change only memory; the database changes only in prebaciNaStol, which moves the
 * picked quantities onto another table, and in naplati, which bills them on a receipt of their
 * own. Both re-read each line, skip any the transfer check refuses, and close the form once
 * something has gone through. A global key dispatcher maps F10, F8, F5, End and Escape to the five
 * buttons; it is removed while nested dialogs run and whenever the form closes.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.javalite.activejdbc.Base;

import com.protozoik.tables.TableSelector;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.print.AsciiDocMaker;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.umodels.UTable;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.MsgBox;

/**
 * Split bill. The selected (left) table's lines are picked, a unit at a time or whole, onto a
 * right side kept only in memory (a transient UTable). The right side is then moved onto another
 * table, or billed on its own receipt (cash, R1, card).
 */
public class PartialBillForm extends JDialog {

    /**
     * The table the lines were moved to, null when they were not moved.
     */
    public Integer rightTable = null;

    /**
     * Set when lines were moved to another table: "lijevi_stol" is the table they came from, which
     * Kasa releases when the register switches tables. A new split starts empty.
     */
    public static Map<String, Integer> razdvajanje = new HashMap<String, Integer>();

    private final Kasa kasa;
    private UTable left;
    /**
     * The right side: only its transient list is used, so it needs no table of its own.
     */
    private final UTable right = new UTable();
    /**
     * Quantity picked from each line of the left table, in the order picked.
     */
    private final Map<SaleItem, BigDecimal> premjesteno = new LinkedHashMap<SaleItem, BigDecimal>();
    private KeyEventDispatcher dispi;

    private JTable leftList;
    private JTable rightList;
    private LeftModel leftModel;
    private RightModel rightModel;
    private JButton jButtonStol;
    private JButton jButtonGotovina;
    private JButton jButtonR1;
    private JButton jButtonRK;
    private JButton jButtonNazad;

    public PartialBillForm(java.awt.Frame parent, boolean modal, Kasa kasa) {
        super(parent, modal);
        this.kasa = kasa;
        // The shared map is cleared before the table check, so even a refused form holds no record
        // of an earlier move.
        razdvajanje.clear();
        setTitle(Language.get("Parcijalni račun"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Without a selected table the constructor stops after the message, so no components or
        // dispatcher exist and left stays null, which setVisible checks.
        if (kasa.selectedTable == null) {
            MsgBox.show(Language.get("Molimo odaberite stol."), null);
            return;
        }
        left = kasa.selectedTable;
        // The table's lines are read fresh, so the left list starts from the stored quantities.
        left.reloadOrder();
        initComponents();

        dispi = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                if (e.getID() != KeyEvent.KEY_PRESSED) {
                    return false;
                }
                // Each mapped key clicks its button and is consumed; any other key passes on
                // unchanged.
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_F10:
                        jButtonStol.doClick();
                        break;
                    case KeyEvent.VK_F8:
                        jButtonGotovina.doClick();
                        break;
                    case KeyEvent.VK_F5:
                        jButtonR1.doClick();
                        break;
                    case KeyEvent.VK_END:
                        jButtonRK.doClick();
                        break;
                    case KeyEvent.VK_ESCAPE:
                        jButtonNazad.doClick();
                        break;
                    default:
                        return false;
                }
                e.consume();
                return true;
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent we) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            }
        });
    }

    /**
     * Without a selected table there is nothing to split: the form is not shown.
     */
    @Override
    public void setVisible(boolean b) {
        if (b && left == null) {
            return;
        }
        super.setVisible(b);
    }

    private void initComponents() {
        getContentPane().setBackground(new Color(245, 244, 231));
        getContentPane().setLayout(new BorderLayout(10, 10));
        setSize(1100, 650);
        setLocationRelativeTo(null);

        leftModel = new LeftModel();
        leftList = table(leftModel);
        rightModel = new RightModel();
        rightList = table(rightModel);
        leftList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A single click picks one unit. A double click delivers one event with count 1
                // and then one with count 2, so it picks one unit and then the rest, taking the
                // whole line.
                premjesti(leftList.getSelectedRow(), e.getClickCount() > 1);
            }
        });
        rightList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Each click on a right row puts back one unit of that product.
                vrati(rightList.getSelectedRow());
            }
        });

        JPanel lists = new JPanel(new GridLayout(1, 2, 10, 10));
        lists.setOpaque(false);
        lists.add(withTitle(leftList, left.toString()));
        lists.add(withTitle(rightList, Language.get("Parcijalni račun")));
        getContentPane().add(lists, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new GridLayout(1, 5, 10, 10));
        buttons.setOpaque(false);
        buttons.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        jButtonStol = button(Language.get("Izaberite stol (F10)"), new Color(62, 117, 167));
        jButtonGotovina = button(Language.get("Gotovina (F8)"), new Color(92, 151, 70));
        jButtonR1 = button(Language.get("R1 (F5)"), new Color(92, 151, 70));
        jButtonRK = button(Language.get("RK (end)"), new Color(92, 151, 70));
        // button wraps the text in HTML, so the br tag splits this label over two lines.
        jButtonNazad = button(Language.get("Nazad <br/>na stol"), new Color(255, 72, 0));
        buttons.add(jButtonStol);
        buttons.add(jButtonGotovina);
        buttons.add(jButtonR1);
        buttons.add(jButtonRK);
        buttons.add(jButtonNazad);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        jButtonStol.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (premjesteno.isEmpty()) {
                    return;
                }
                TableSelector ts = new TableSelector(null, Language.get("Izaberite stol"), kasa.getAllTablesSel());
                // selectedID is reset, so 0 afterwards means the selector closed without a choice.
                ts.selectedID = 0;
                ts.setVisible(true);
                if (ts.selectedID != 0) {
                    prebaciNaStol(ts.selectedID);
                }
            }
        });
        jButtonGotovina.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (premjesteno.isEmpty() || UgoDesktopView.noBilling()) {
                    return;
                }
                // Cash needs no further dialog, so it bills straight away with no customer,
                // paragon or note.
                naplati(PaymentType.ID_CASH, null, null, null);
            }
        });
        jButtonR1.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (premjesteno.isEmpty() || UgoDesktopView.noBilling()) {
                    return;
                }
                // The dispatcher is removed while the customer search and Checkout are open, so
                // function keys and Escape reach those dialogs; without a chosen customer and
                // payment type nothing is billed.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                FirmSupplierSearch fs = new FirmSupplierSearch(null, true, kasa.getUser().getString("full_name"), true, false, 0);
                fs.setVisible(true);
                if (fs.selectedCustomer != null) {
                    Checkout c = new Checkout(null, true, 7, fs.selectedCustomer, false);
                    c.setVisible(true);
                    if (c.paymentType != null) {
                        naplati(c.paymentType.getLongId(), fs.selectedCustomer.getLongId(), c.getParagon(), c.getNote());
                    }
                }
                // naplati disposes the form after a receipt, so the dispatcher is put back only
                // while the form is still displayable.
                if (PartialBillForm.this.isDisplayable()) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                }
            }
        });
        jButtonRK.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (premjesteno.isEmpty() || UgoDesktopView.noBilling()) {
                    return;
                }
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                // Same flow as R1 but without the customer search, so Checkout gets no customer.
                Checkout c = new Checkout(null, true, 3, null, false);
                c.setVisible(true);
                if (c.paymentType != null) {
                    naplati(c.paymentType.getLongId(), null, c.getParagon(), c.getNote());
                }
                if (PartialBillForm.this.isDisplayable()) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                }
            }
        });
        jButtonNazad.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                zatvori();
            }
        });
    }

    private JTable table(javax.swing.table.TableModel model) {
        JTable t = new JTable(model);
        t.setRowHeight(30);
        t.setFont(new Font("Arial", Font.PLAIN, 16));
        t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        return t;
    }

    private JPanel withTitle(JTable t, String title) {
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        JLabel l = new JLabel(title);
        l.setFont(new Font("Arial", Font.BOLD, 18));
        p.add(l, BorderLayout.NORTH);
        p.add(new JScrollPane(t), BorderLayout.CENTER);
        return p;
    }

    private JButton button(String text, Color background) {
        // HTML lets the label wrap and stay centered inside the fixed 180 by 70 size.
        JButton b = new JButton("<html><center>" + text + "</center></html>");
        b.setBackground(background);
        b.setForeground(Color.WHITE);
        b.setFont(new Font("Arial", Font.PLAIN, 18));
        b.setPreferredSize(new Dimension(180, 70));
        b.setFocusable(false);
        return b;
    }

    /**
     * The quantity already picked from a line, or zero when none has been picked.
     */
    private BigDecimal uzeto(SaleItem si) {
        BigDecimal q = premjesteno.get(si);
        return q == null ? BigDecimal.ZERO : q;
    }

    /**
     * Picks one unit of a left line onto the right side (what is left of it when that is less than
     * one), or all of what is left.
     */
    void premjesti(int row, boolean sve) {
        if (row < 0 || row >= left.order.orders.size()) {
            return;
        }
        SaleItem si = left.order.orders.get(row);
        // What is left of the line after picking; a fully picked line ignores further clicks.
        BigDecimal ostalo = si.getBigDecimal("amount").subtract(uzeto(si));
        if (ostalo.signum() <= 0) {
            return;
        }
        // For a line of 2.5 with 2 already picked, 0.5 is left, which is below one, so 0.5 is
        // taken even on a single click. With nothing picked, a single click takes 1, and a double
        // click ends with all 2.5 taken.
        BigDecimal q = sve || ostalo.compareTo(BigDecimal.ONE) < 0 ? ostalo : BigDecimal.ONE;
        premjesteno.put(si, uzeto(si).add(q));
        osvjezi();
    }

    /**
     * Puts one unit of a right-side product back on the left, from the line picked last.
     */
    void vrati(int row) {
        if (row < 0 || row >= right.transientOrders.size()) {
            return;
        }
        SaleItem r = right.transientOrders.get(row);
        // premjesteno keeps each line where it was first picked, because putting an existing key
        // into a LinkedHashMap does not move it; searching from the end finds the matching line
        // whose first pick came latest.
        List<SaleItem> lines = new ArrayList<SaleItem>(premjesteno.keySet());
        for (int i = lines.size() - 1; i >= 0; i--) {
            SaleItem si = lines.get(i);
            if (si.getInteger("product_id").equals(r.getInteger("product_id"))) {
                // Takes back one unit, or less when less is picked: 0.5 picked becomes 0 and the
                // line leaves premjesteno, while 3 picked becomes 2.
                BigDecimal q = uzeto(si).subtract(uzeto(si).min(BigDecimal.ONE));
                if (q.signum() <= 0) {
                    premjesteno.remove(si);
                } else {
                    premjesteno.put(si, q);
                }
                break;
            }
        }
        osvjezi();
    }

    /**
     * Builds the right side again from what was picked: one transient line per product, at the
     * unit price after discount.
     */
    private void osvjezi() {
        // The right side is rebuilt in full on each change rather than adjusted.
        right.transientOrders.clear();
        for (Map.Entry<SaleItem, BigDecimal> e : premjesteno.entrySet()) {
            SaleItem si = e.getKey();
            SaleItem copy = new SaleItem();
            // The copy carries product, unit price and slijed, with a zero discount because the
            // unit price already comes from the discounted line price; addSaleItem gets the picked
            // quantity.
            copy.set("product_id", si.get("product_id"));
            copy.setBigDecimal("base_price", jedinicnaCijena(si));
            copy.setBigDecimal("discount_percent", BigDecimal.ZERO);
            copy.set("slijed", si.get("slijed"));
            right.addSaleItem(copy, e.getValue());
        }
        rightModel.fireTableDataChanged();
        // Both sides are redrawn, because the left list shows what remains of each line.
        leftModel.fireTableDataChanged();
    }

    /**
     * Divides the line's price by its amount to four decimals, rounding half up, so price 7.50 for
     * amount 3 gives 2.5000. A null or zero amount falls back to base_price and never divides.
     */
    private static BigDecimal jedinicnaCijena(SaleItem si) {
        BigDecimal amount = si.getBigDecimal("amount");
        if (amount == null || amount.signum() == 0) {
            return si.getBigDecimal("base_price");
        }
        return si.getBigDecimal("price").divide(amount, 4, java.math.RoundingMode.HALF_UP);
    }

    /**
     * Moves the picked quantities onto the given table: each becomes a line of that table at the
     * same unit price and discount, with its share of what was already sent to the kitchen; the
     * left lines lose it. A line the check before transfer stops stays where it was. Returns true
     * when anything moved.
     */
    boolean prebaciNaStol(int tableId) {
        UTable target = Kasa.allTables.get(tableId);
        // A table missing from Kasa.allTables, or the left table itself, is refused before
        // anything changes.
        if (target == null || tableId == left.id) {
            MsgBox.show(Language.get("Prebacivanje nije moguće!"), dispi);
            return false;
        }
        Integer userId = kasa.getUser().getInteger("id");
        boolean blokirano = false;
        boolean prebaceno = false;
        for (Map.Entry<SaleItem, BigDecimal> e : premjesteno.entrySet()) {
            // Each line is read again from the database; a line gone since then is null and counts
            // as blocked, along with any line the transfer check refuses.
            SaleItem si = SaleItem.findById(e.getKey().getId());
            BigDecimal q = e.getValue();
            if (si == null || UTable.defenseCheckBeforeTransfer(si, userId) != null) {
                blokirano = true;
                continue;
            }
            BigDecimal sent = si.getBigDecimal("amount_sent") == null ? BigDecimal.ZERO : si.getBigDecimal("amount_sent");
            // The target takes as much of the sent quantity as moves: with 2 sent and 3 moved it
            // takes 2; with 5 sent and 3 moved it takes 3, and 2 stay on the left.
            BigDecimal sentMoved = sent.min(q);
            // The new line is placed at the same base price; its details and discount are then set
            // in one transaction.
            SaleItem novi = target.placeOrderWithPrice(si.getInteger("product_id"), q, si.getBigDecimal("base_price"));
            Base.openTransaction();
            kopirajDetalje(si, novi);
            novi.updateDisc(si.getBigDecimal("discount_percent"));
            Base.commitTransaction();
            if (sentMoved.signum() > 0) {
                target.setQtyAmountSent(novi, sentMoved, true);
            }
            // Whether part of the line stays is decided before addQty changes it.
            boolean ostaje = si.getBigDecimal("amount").compareTo(q) > 0;
            // The left line loses the moved quantity.
            left.addQty(left.getSaleItemIndex(si), q.negate(), false);
            if (ostaje && sentMoved.signum() > 0) {
                // The left line is read again after addQty and given the sent quantity that did
                // not move.
                left.setQtyAmountSent(SaleItem.<SaleItem>findById(si.getId()), sent.subtract(sentMoved), false);
            }
            prebaceno = true;
        }
        // The left table is reloaded and the target redrawn whether or not anything moved.
        left.reloadOrder();
        target.fireTableDataChanged();
        if (blokirano) {
            MsgBox.show(Language.get("Prebacivanje nije moguće!"), dispi);
        }
        // On success the target and source tables are recorded for the caller and Kasa, the picks
        // are dropped and the form closes; otherwise the right side is rebuilt from the same
        // picks.
        if (prebaceno) {
            rightTable = tableId;
            razdvajanje.put("lijevi_stol", left.id);
            premjesteno.clear();
            zatvori();
        } else {
            osvjezi();
        }
        return prebaceno;
    }

    /**
     * Copies comment, slijed, nacin_pripreme_id and prilog_id, then saves the target line; both
     * callers run it inside an open transaction.
     */
    private static void kopirajDetalje(SaleItem from, SaleItem to) {
        to.set("comment", from.get("comment"));
        to.set("slijed", from.get("slijed"));
        to.set("nacin_pripreme_id", from.get("nacin_pripreme_id"));
        to.set("prilog_id", from.get("prilog_id"));
        to.saveIt();
    }

    /**
     * Bills the picked quantities on a receipt of their own: a line taken in part is split in two
     * first. The receipt is printed as the register prints one. Returns the receipt id, or 0.
     */
    long naplati(long paymentTypeId, Long customerId, String paragon, String note) {
        Integer userId = kasa.getUser().getInteger("id");
        List<SaleItem> stavke = new ArrayList<SaleItem>();
        boolean blokirano = false;
        // All splitting happens in one transaction, which is committed before Sale.sell runs.
        Base.openTransaction();
        for (Map.Entry<SaleItem, BigDecimal> e : premjesteno.entrySet()) {
            SaleItem si = SaleItem.findById(e.getKey().getId());
            BigDecimal q = e.getValue();
            if (si == null || UTable.defenseCheckBeforeTransfer(si, userId) != null) {
                blokirano = true;
                continue;
            }
            BigDecimal amount = si.getBigDecimal("amount");
            // A line picked whole goes on the receipt as it is.
            if (amount.compareTo(q) <= 0) {
                stavke.add(si);
                continue;
            }
            BigDecimal sent = si.getBigDecimal("amount_sent") == null ? BigDecimal.ZERO : si.getBigDecimal("amount_sent");
            BigDecimal sentMoved = sent.min(q);
            // Otherwise the picked part becomes a new line of the same order at the same base
            // price, with its share of the sent quantity, and the original keeps the rest. For
            // amount 3 with 1 picked and 3 sent, the new line is 1 with 1 sent and the original is
            // 2 with 2 sent.
            SaleItem dio = left.order.placeOrderWithPrice(si.getInteger("product_id"), q, si.getBigDecimal("base_price"));
            kopirajDetalje(si, dio);
            dio.setBigDecimal("amount_sent", sentMoved);
            dio.updateDisc(si.getBigDecimal("discount_percent"));
            si.setBigDecimal("amount_sent", sent.subtract(sentMoved));
            si.updateQty(amount.subtract(q));
            stavke.add(dio);
        }
        Base.commitTransaction();
        if (blokirano) {
            MsgBox.show(Language.get("Prebacivanje nije moguće!"), dispi);
        }
        // When every line was blocked there is nothing to bill, and the form stays open with its
        // picks.
        if (stavke.isEmpty()) {
            return 0;
        }
        // Only the collected lines go on the receipt; the rest of the order stays on the table.
        long sellId = Sale.sell(left.order, paymentTypeId, customerId, kasa.getUser(), paragon, note, stavke);
        left.reloadOrder();
        kasa.notifyObservers(kasa.selectedTable);
        // A negative result still names a receipt, whose id is its absolute value. When the
        // application.offline property is no and the payment type's type is not 4, the user is
        // told the receipt goes out without a JIR and must be fiscalized later.
        if (sellId < 0) {
            if ("no".equalsIgnoreCase(System.getProperty("application.offline"))
                    && PaymentType.findById(paymentTypeId).getInteger("type") != 4) {
                MsgBox.show("<html><center>" + Language.get("Zbog greške u Internet komunikacji račun će biti izdan bez JIR-a.")
                        + "<br/>" + Language.get("Fiskalizirajte ga kasnije!") + "</center></html>", dispi);
            }
            sellId = -sellId;
        }
        if (sellId > 0) {
            // The copy count comes from the card setting for type 1 and the cash setting for type
            // 2, and is 1 for any other type; a count of 0 prints nothing.
            int numCopies = 1;
            int type = PaymentType.findById(paymentTypeId).getInteger("type");
            if (type == 1) {
                numCopies = UgoConfig.readIntGlobal("general.card_receipt_count");
            } else if (type == 2) {
                numCopies = UgoConfig.readIntGlobal("general.cash_receipt_count");
            }
            String check = AsciiDocMaker.getCheckString(sellId, false);
            for (int i = 0; i < numCopies; i++) {
                UgoPrintClient.sendToPrint(check);
            }
            Base.openTransaction();
            // After printing, the stored procedure UpdateBrojStavka runs for the new receipt in
            // its own transaction.
            Base.exec("call UpdateBrojStavka(?)", sellId);
            Base.commitTransaction();
            premjesteno.clear();
            // The picks are dropped and the form closes only when the receipt id is above 0.
            zatvori();
        }
        return sellId;
    }

    /**
     * Removes the global dispatcher before dispose, so it stops clicking this form's buttons.
     */
    private void zatvori() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        dispose();
    }

    /**
     * The lines picked, one per product.
     */
    private class RightModel extends AbstractTableModel {

        private final String[] columns = {Language.get("Naziv"), Language.get("Količina"), Language.get("Cijena/jed"), Language.get("Ukupno")};

        /**
         * Reads right.transientOrders on every call, so the fireTableDataChanged in osvjezi is
         * what makes a change appear.
         */
        @Override
        public int getRowCount() {
            return right.transientOrders.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int col) {
            return columns[col];
        }

        @Override
        public Object getValueAt(int row, int col) {
            SaleItem si = right.transientOrders.get(row);
            switch (col) {
                case 0:
                    return Product.findById(si.get("product_id")).getString("name_long");
                case 1:
                    return String.format("%.2f", si.getBigDecimal("amount"));
                case 2:
                    return String.format("%.2f", si.getBigDecimal("base_price"));
                case 3:
                    return String.format("%.2f", si.getBigDecimal("price"));
                default:
                    return "";
            }
        }
    }

    /**
     * The left table's lines with what is left of each after picking.
     */
    private class LeftModel extends AbstractTableModel {

        private final String[] columns = {Language.get("Naziv"), Language.get("Količina"), Language.get("Cijena/jed"), Language.get("Ukupno")};

        @Override
        public int getRowCount() {
            return left.order.orders.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int col) {
            return columns[col];
        }

        @Override
        public Object getValueAt(int row, int col) {
            SaleItem si = left.order.orders.get(row);
            // Quantity is amount minus what was picked, and the total is the unit price times that
            // rest: a line of 3 at 2.5000 with 1 picked shows 2.00 and 5.00.
            BigDecimal ostalo = si.getBigDecimal("amount").subtract(uzeto(si));
            switch (col) {
                case 0:
                    return Product.findById(si.get("product_id")).getString("name_long");
                case 1:
                    return String.format("%.2f", ostalo);
                case 2:
                    return String.format("%.2f", jedinicnaCijena(si));
                case 3:
                    return String.format("%.2f", jedinicnaCijena(si).multiply(ostalo));
                default:
                    return "";
            }
        }
    }
}
