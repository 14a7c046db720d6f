/*
 * Presents the open order of one restaurant table as a Swing table model and makes the item
 * changes on it through ActiveJDBC. Each edit method opens a transaction, changes a SaleItem and
 * writes a log_delete row. Once part of the item was already sent, it also writes a
 * log_delete_sent_to_kitchen row. It then fires a table change, which also schedules the web sync
 * of open tables. makeOrderMap turns the unsent part of each item into per-printer string records
 * and advances amount_sent, skipping and repairing items whose audit history shows changes made
 * without this logging. defenseCheckBeforeTransfer runs the same checks on a single item before it
 * is moved.
 */
package rs.nom.dev.ugo.umodels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.javalite.activejdbc.Base;
import org.javalite.activejdbc.LazyList;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.ControlNsDetails;
import rs.nom.dev.ugo.models.Deliverer;
import rs.nom.dev.ugo.models.NacinPripreme;
import rs.nom.dev.ugo.models.Order;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductGroup;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.Table;
import rs.nom.dev.ugo.services.Log;
import rs.nom.dev.ugo.services.NarDnevnikService;
import rs.nom.dev.ugo.services.PricesService;
import rs.nom.dev.ugo.services.WebOpenTablesSync;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Observable;
import rs.nom.dev.ugo.util.Observer;
import rs.nom.dev.ugo.util.Utils;

/**
 * Rows are the sale items of one order, taken from order.orders or from transientOrders while
 * tranzient is set. Columns are the nine localized headers in tableModelColumnNames. Inside this
 * class, observers are notified only from addQty, when a quantity drop cancels an item.
 */
public class UTable extends AbstractTableModel implements Observable {

    /**
     * Table record this model wraps. Its name is what toString returns, and its id, copied into
     * the id field, is the table_id written by logDelete.
     */
    public Table model = null;
    /**
     * Open order for the table. reloadOrder and the start of makeOrderMap replace it with a fresh
     * lookup, so a reference to the old object held by a caller can go stale.
     */
    public Order order = null;
    public int id = 0;
    private Kasa kasa;
    /**
     * Comma-separated descriptor line built once by a constructor and returned as is by getSel. It
     * is not rebuilt when items change, so its PUN or PRAZAN field shows the order as it was when
     * this model was created.
     */
    private String sel;
    public String sala = "";
    /**
     * While true, the row count, cell values, row lookups, sorting, delivery repricing and the
     * kitchen send all work on transientOrders instead of order.orders.
     */
    private boolean tranzient = false;
    /**
     * In-memory items. addSaleItem merges into this list by product id, and removeTransientOrder
     * takes items out of it.
     */
    public List<SaleItem> transientOrders = new ArrayList();
    public Long customerID = -1L;
    /**
     * Observer list; the synchronized observer methods below are the only code here that reads or
     * changes it.
     */
    List<Observer> observers = new ArrayList();
    /**
     * Deliverer shown in column 8. setDelivery replaces it, getValueAt loads it lazily when the
     * order has a non-zero deliverer_id, and getValueAt clears it when that id is 0.
     */
    private Deliverer deliverer = null;

    /**
     * Loads the table's open order inside its own transaction and builds sel from the table's
     * name, colour, position, angle, size, type and id. The type column maps 0 to KVADRATNI and
     * any other value to KRUZNI. An empty item list gives PRAZAN and a non-empty one gives PUN,
     * and is_ns gives NS or a single space. For example, a table of type 0 whose order has no
     * items yields a line whose type and fill fields read KVADRATNI and PRAZAN.
     */
    public UTable(Table t, Kasa kasa) {
        this.kasa = kasa;
        model = t;
        id = t.getInteger("id");
        int color = t.getInteger("color");
        int opened = t.getInteger("opened");
        // The order lookup and the item refresh share one transaction, so sel is built from the
        // order and items read together.
        Base.openTransaction();
        order = Order.getOrderForTable(t);
        order.refreshItems();
            sel = "STO,"
                    + t.getString("name") + ","
                    + Utils.r(color) + ","
                    + Utils.g(color) + ","
                    + Utils.b(color) + ","
                    + t.getInteger("position_x") + ","
                    + t.getInteger("position_y") + ","
                    + t.getInteger("angle") + ","
                    + t.getInteger("width") + ","
                    + t.getInteger("height") + ","
                    + (t.getInteger("type").compareTo(0) == 0 ? "KVADRATNI" : "KRUZNI") + ","
                    + t.getInteger("id") + ","
                    + (order.orders.isEmpty() ? "PRAZAN" : "PUN")
                    + "," + color
                    + "," + (order.getBoolean("is_ns") ? "NS" : "\u0020")
                    + opened + '\n';
        Base.commitTransaction();
    }

    /**
     * Uses an order the caller already loaded, without a transaction and without refreshing its
     * items. o.orders must already hold the items, or the fill field of sel reads PRAZAN.
     */
    public UTable(Table t, Kasa kasa, Order o) {
        this.kasa = kasa;
        model = t;
        id = t.getInteger("id");
        int color = t.getInteger("color");
        int opened = t.getInteger("opened");
        order = o;
        
                sel = "STO,"
                        + t.getString("name") + ","
                        + Utils.r(color) + ","
                        + Utils.g(color) + ","
                        + Utils.b(color) + ","
                        + t.getInteger("position_x") + ","
                        + t.getInteger("position_y") + ","
                        + t.getInteger("angle") + ","
                        + t.getInteger("width") + ","
                        + t.getInteger("height") + ","
                        + (t.getInteger("type").compareTo(0) == 0 ? "KVADRATNI" : "KRUZNI") + ","
                        + t.getInteger("id") + ","
                        + (order.orders.isEmpty() ? "PRAZAN" : "PUN")
                        + "," + color
                        + "," + (order.getBoolean("is_ns") ? "NS" : "\u0020")
                        + "," + opened
                        + '\n';
    }

    public String getSel() {
        return sel;
    }

    /**
     * Loads the table row by id and delegates. The id must name an existing table, because the
     * delegated constructor reads its columns straight away.
     */
    public UTable(int tableId, Kasa kasa) {
        this((Table) Table.findById(tableId), kasa);
    }

    /**
     * Leaves model and order null. Almost every other method dereferences order or model, so they
     * cannot be used until those fields are assigned.
     */
    public UTable() {

    }

    /**
     * Stores the deliverer on the order, or 0 when delivery is off. It then reprices every row
     * with PricesService for the given deliverer id, setting base_price and the delivery flag. The
     * order save and all item updates run in one transaction. The column 8 cache is replaced
     * afterwards and the change is fired, so both the JTable and the web sync see the new prices.
     */
    public void setDelivery(boolean delivery, Integer delivererID) {
        Base.openTransaction();
        order.setInteger("deliverer_id", delivery ? delivererID : 0);
        order.saveIt();
        for (SaleItem si : tranzient ? this.transientOrders : order.orders) {
            Product p = Product.findById(si.getInteger("product_id"));
            BigDecimal price = PricesService.INSTANCE.getPrice(p, delivererID);
            si.setBigDecimal("base_price", price);
            si.setBoolean("delivery", delivery);
            // Passes the unchanged amount back through updateQty, so the item's quantity update
            // runs again after base_price has been changed.
            si.updateQty(si.getBigDecimal("amount"));
        }
        Base.commitTransaction();
        deliverer = Deliverer.findById(delivererID);
        fireTableDataChanged();

    }

    /**
     * Any deliverer_id above 0 counts as delivery; setDelivery stores 0 to turn delivery off.
     */
    public boolean isDelivery() {
        return order.getInteger("deliverer_id") > 0;
    }

    /**
     * Returns the line's resulting amount, not qty. If the product joins a line already holding 2
     * and qty is 1, the result is 3.
     */
    public BigDecimal placeOrder(int productId, BigDecimal qty) {
        SaleItem ret = placeOrder(productId, qty, true);
        return ret.getBigDecimal("amount");
    }

    public SaleItem placeOrder(int productId, BigDecimal qty, boolean returnSaleItem) {
        Base.openTransaction();
        SaleItem ret = order.placeOrder(productId, qty);
        // A product already on the table joins its line: the raise is logged as every other
        // quantity change is, or the kitchen send takes it for a silent one and undoes it.
        if (ret.getBigDecimal("amount").compareTo(qty) > 0) {
            // Worked case: the line held 2 and qty 1 arrives, so the order returns amount 3.
            // log_delete then gets old 2, new 3 and the current amount_sent. The new_amount 3 row
            // is what the log_delete checks in makeOrderMap and defenseCheckBeforeTransfer later
            // match against.
            logDelete(ret.getInteger("id"), ret.getBigDecimal("amount").subtract(qty), ret.getBigDecimal("amount"), ret.getBigDecimal("amount_sent"));
        }
        Base.commitTransaction();
        fireTableDataChanged();
        return ret;
    }

    /**
     * Places the product at a price given by the caller. Unlike placeOrder, it writes no
     * log_delete row for the resulting quantity.
     */
    public SaleItem placeOrderWithPrice(int productId, BigDecimal qty, BigDecimal price) {
        Base.openTransaction();
        SaleItem ret = order.placeOrderWithPrice(productId, qty, price);
        Base.commitTransaction();
        fireTableDataChanged();
        return ret;
    }

    /**
     * Replaces order with a fresh lookup for this table and re-reads both the order row and its
     * items. It then fires the change so the rows match the database.
     */
    public void reloadOrder() {
        Base.openTransaction();
        order = Order.getOrderForTable(model);
        order.refresh();
        order.refreshItems();
        Base.commitTransaction();
        fireTableDataChanged();
    }

    /**
     * Notifies the Swing listeners first, then schedules the open-tables web sync. Any Throwable
     * from scheduling is caught and dropped, so a sync problem does not stop a table refresh.
     */
    @Override
    public void fireTableDataChanged() {
        super.fireTableDataChanged();
        try {
            WebOpenTablesSync.scheduleSync();
        } catch (Throwable e) {
        }
    }

    /**
     * Builds, per printer id, the records to print and marks the items as sent. With sendAll
     * false, only the unsent part of each item is taken and anomaly checks may skip items;
     * amount_sent is then raised to amount. With sendAll true, every item is taken at its full
     * amount, the kitchen-only slots stay null and Log.kitchenPriceDoc is written instead.
     * isKuhinja picks the product description as the name, writes sale_control_poslano rows and
     * drops records that table shows twice.
     */
    public HashMap<Integer, List<String[]>> makeOrderMap(boolean sendAll, Integer forcePrinterId, boolean isKuhinja) {
        HashMap<Integer, List<String[]>> mapa = new HashMap<>();

        // Re-reads the order and its items inside the transaction, so items changed from another
        // terminal are seen before deciding what is unsent.
        Base.openTransaction();
        order = Order.getOrderForTable(this.model);
        order.refreshItems();

        // The ledger path is taken only for partial sends. The single paketId generated here
        // groups all ledger rows written during this call.
        boolean useNarDnevnik = !sendAll && UgoConfig.readBoolGlobal("general.nar_dnevnik");
        String paketId = null;
        if (useNarDnevnik) {
            paketId = UUID.randomUUID().toString();
            Base.openTransaction();
            // zakljucajNarudzbu and osiguraZaglavlje are both called with the order id before any
            // item's ledger total is read in the loop below.
            NarDnevnikService.zakljucajNarudzbu(order.getInteger("id"));
            NarDnevnikService.osiguraZaglavlje(order.getInteger("id"));
        }
        
        // Loads all products once into a map keyed by id, so the comparator and the loop look
        // products up without a query per item.
        LazyList<Product> productsList = Product.findAll();
        HashMap<Long, Product> productsMap = new HashMap<>();

        for (Product tmpProduct : productsList) {
            productsMap.put(tmpProduct.getLongId(), tmpProduct);
        }

        List<String[]> lista = null;
        // postavi slijed
        if (!sendAll) {
            boolean sortByABC = UgoConfig.readBoolGlobal("general.sort_nn_po_abc");
            // Sorts the live item list in place, so the table rows keep this order after a send.
            // Items compare by slijed, then by long product name ignoring case when
            // general.sort_nn_po_abc is set, otherwise by item id. For example, two items both
            // with slijed 1 named Supa and Pasta put Pasta first under the name rule.
            Collections.sort(tranzient ? this.transientOrders : order.orders, new Comparator<SaleItem>() {
                @Override
                public int compare(SaleItem si1, SaleItem si2) {
                    int res = si1.getInteger("slijed").compareTo(si2.getInteger("slijed"));
                    if (res == 0) {
                        if (sortByABC) {
                            res = productsMap.get(si1.getLong("product_id")).getString("name_long").compareToIgnoreCase(productsMap.get(si2.getLong("product_id")).getString("name_long"));
                        } else {
                            res = si1.getInteger("id").compareTo(si2.getInteger("id"));
                        }
                    }
                    return res;
                }
            });
        }
        for (SaleItem si : tranzient ? this.transientOrders : order.orders) {
            BigDecimal sentAmount;
            // On the ledger path, the already-sent amount is the larger of the ledger total and
            // amount_sent, with a null amount_sent read as 0. Ledger 2 and amount_sent 3 give 3,
            // so the ledger can only raise the value and never lower it.
            if (useNarDnevnik) {
                BigDecimal ledgerSum = NarDnevnikService.vecPoslano(si.getInteger("id"));
                BigDecimal mirror = si.getBigDecimal("amount_sent");
                if (mirror == null)
                    mirror = BigDecimal.ZERO;
                // uzima se veca vrijednost iz dnevnika i amount_sent iz sale_items
                sentAmount = ledgerSum.max(mirror);
            } else {
                sentAmount = si.getBigDecimal("amount_sent");
            }
            // Nothing is left to send once the sent amount reaches amount. Amount 3 with 3 sent is
            // skipped, while amount 5 with 3 sent goes on with a delta of 2. sendAll bypasses this
            // test and takes every item.
            if (sentAmount.compareTo(si.getBigDecimal("amount")) >= 0 && !sendAll) // ovo je samo za kuhinju
            {
                continue; //vec je sve poslano
            }
            // Provjere anomalija prije slanja u kuhinju.
            // Silent uncancel: u audit tabeli postoji zapis gdje je canceled_by vracen na NULL.
            // Stavka se preskace bez promjene amount_sent i biljezi u log_duplikat_kuhinja.
            if (!sendAll && !useNarDnevnik) {
                // The checks below run in a fixed order, and the first one that matches ends the
                // item for this send with continue. A failing check query is printed and the next
                // check runs, so an unreadable audit table does not block the send. None of these
                // checks run for sendAll or on the ledger path.
                Product prodSkip = productsMap.get(si.getLong("product_id"));
                String prodName = prodSkip != null ? prodSkip.getString("name_long") : "?";
                try {
                    Object uncancelCntObj = Base.firstCell(
                        "SELECT COUNT(*) FROM log_amount_sent_audit " +
                        "WHERE sale_item_id=? AND old_canceled_by IS NOT NULL AND new_canceled_by IS NULL",
                        si.getId()
                    );
                    long uncancelCnt = uncancelCntObj == null ? 0L : ((Number) uncancelCntObj).longValue();
                    // The matching audit row is not removed here, so the item stays skipped on
                    // every later send while that row exists. Its amount and amount_sent are left
                    // as they are.
                    if (uncancelCnt > 0L) {
                        String skipMsg = "[SILENT-UNCANCEL] sale_item_id=" + si.getId() +
                            ", product=" + prodName +
                            ", canceled_by=" + si.getInteger("canceled_by") +
                            ", amount=" + si.getBigDecimal("amount") +
                            ", amount_sent=" + si.getBigDecimal("amount_sent");
                        System.out.println(skipMsg);
                        try {
                            Base.exec("INSERT INTO log_duplikat_kuhinja (poruka) VALUES (?)", skipMsg);
                        } catch (Exception exLog) {
                            System.err.println("log_duplikat_kuhinja insert fail: " + exLog.getMessage());
                        }
                        continue;
                    }
                } catch (Exception ex) {
                    System.err.println("silent uncancel check fail: " + ex.getMessage());
                }

                // Stavka je ranije obrisana (new_amount=0 u log_delete), a sada ponovo postoji:
                // preskace se i biljezi u log_duplikat_kuhinja.
                    try {
                        // delOrder writes a new_amount 0 row through logDelete whenever it cancels
                        // an item. Any item that was cancelled that way and is now back in the
                        // list is therefore skipped here on each later send.
                        Object delCountObj = Base.firstCell(
                            "SELECT COUNT(*) FROM log_delete " +
                            "WHERE sale_item_id=? AND new_amount=0",
                            si.getId()
                        );
                        long delCount = delCountObj == null ? 0L : ((Number) delCountObj).longValue();
                        if (delCount > 0L) {
                            String skipMsg = "[OBRISANA-RESURRECTED] sale_item_id=" + si.getId() +
                                ", product=" + prodName +
                                ", amount=" + si.getBigDecimal("amount") +
                                ", amount_sent=" + si.getBigDecimal("amount_sent");
                            System.out.println(skipMsg);
                            try {
                                Base.exec("INSERT INTO log_duplikat_kuhinja (poruka) VALUES (?)", skipMsg);
                            } catch (Exception exLog) {
                                System.err.println("log_duplikat_kuhinja insert fail: " + exLog.getMessage());
                            }
                            continue;
                        }
                    } catch (Exception ex) {
                        System.err.println("log_delete check fail: " + ex.getMessage());
                    }

                // Ako je trenutni amount veci od posljednjeg new_amount iz log_delete,
                // vrati ga na tu vrijednost (amount_sent se ne dira) i preskoci stavku.
                    try {
                        // The newest log_delete new_amount is the last quantity set through the
                        // logged paths: setQty, addQty, setValueAt column 1, placeOrder raises and
                        // delOrder. Example: last new_amount 2 and current amount 4 give an
                        // AMOUNT-SILENT-RAISED entry. The amount goes back to 2, amount_sent is
                        // unchanged, and the item is skipped for this send.
                        Object lastLegitObj = Base.firstCell(
                            "SELECT new_amount FROM log_delete " +
                            "WHERE sale_item_id=? ORDER BY id DESC LIMIT 1",
                            si.getId()
                        );
                        if (lastLegitObj != null) {
                            BigDecimal lastLegit = new BigDecimal(lastLegitObj.toString());
                            BigDecimal currentAmount = si.getBigDecimal("amount");
                            if (currentAmount != null && currentAmount.compareTo(lastLegit) > 0) {
                                String skipMsg = "[AMOUNT-SILENT-RAISED] sale_item_id=" + si.getId() +
                                    ", product=" + prodName +
                                    ", current_amount=" + currentAmount +
                                    ", last_legit_amount=" + lastLegit +
                                    ", amount_sent=" + si.getBigDecimal("amount_sent");
                                System.out.println(skipMsg);
                                try {
                                    Base.exec("INSERT INTO log_duplikat_kuhinja (poruka) VALUES (?)", skipMsg);
                                } catch (Exception exLog) {
                                    System.err.println("log_duplikat_kuhinja insert fail: " + exLog.getMessage());
                                }
                                try {
                                    // The restored amount is saved before continue, so the next
                                    // send compares amount 2 with amount_sent as usual and prints
                                    // any real remainder.
                                    si.updateQty(lastLegit);
                                } catch (Exception exRestore) {
                                    System.err.println("amount restore fail: " + exRestore.getMessage());
                                }
                                continue;
                            }
                        }
                    } catch (Exception ex) {
                        System.err.println("amount raise check (log_delete) fail: " + ex.getMessage());
                    }

                // Povecanje amount-a u audit tabeli bez odgovarajuceg log_delete zapisa
                // (isti new_amount, unutar 5 sekundi): vrati amount i preskoci stavku.
                    try {
                        // Counts audit raises that have no log_delete row with the same new_amount
                        // within 5 seconds, meaning raises that did not go through the logging in
                        // this class.
                        Object orphanCountObj = Base.firstCell(
                            "SELECT COUNT(*) FROM log_amount_sent_audit a " +
                            "WHERE a.sale_item_id=? " +
                            "  AND a.new_amount > a.old_amount " +
                            "  AND NOT EXISTS ( " +
                            "      SELECT 1 FROM log_delete ld " +
                            "       WHERE ld.sale_item_id = a.sale_item_id " +
                            "         AND ld.new_amount = a.new_amount " +
                            "         AND ABS(TIMESTAMPDIFF(SECOND, ld.timestamp, a.changed_at)) <= 5 " +
                            "  )",
                            si.getId()
                        );
                        long orphanCount = orphanCountObj == null ? 0L : ((Number) orphanCountObj).longValue();
                        if (orphanCount > 0L) {
                            String skipMsg = "[AMOUNT-SILENT-RAISED-AUDIT] sale_item_id=" + si.getId() +
                                ", product=" + prodName +
                                ", orphan_raises=" + orphanCount +
                                ", current_amount=" + si.getBigDecimal("amount") +
                                ", amount_sent=" + si.getBigDecimal("amount_sent");
                            System.out.println(skipMsg);
                            try {
                                Base.exec("INSERT INTO log_duplikat_kuhinja (poruka) VALUES (?)", skipMsg);
                            } catch (Exception exLog) {
                                System.err.println("log_duplikat_kuhinja insert fail: " + exLog.getMessage());
                            }
                            try {
                                // Vrati amount na najmanji old_amount iz takvih zapisa,
                                // ali ne manje od amount_sent
                                Object safeAmtObj = Base.firstCell(
                                    "SELECT COALESCE(MIN(old_amount), 0) FROM log_amount_sent_audit a " +
                                    "WHERE a.sale_item_id=? " +
                                    "  AND a.new_amount > a.old_amount " +
                                    "  AND NOT EXISTS ( " +
                                    "      SELECT 1 FROM log_delete ld " +
                                    "       WHERE ld.sale_item_id = a.sale_item_id " +
                                    "         AND ld.new_amount = a.new_amount " +
                                    "         AND ABS(TIMESTAMPDIFF(SECOND, ld.timestamp, a.changed_at)) <= 5 " +
                                    "  )",
                                    si.getId()
                                );
                                // Worked case: one unlogged raise from 1 to 3, with amount_sent 2
                                // and amount 3. MIN(old_amount) is 1, which the clamp lifts to
                                // amount_sent 2. Since 2 is below 3, the amount becomes 2. The
                                // clamp keeps the amount from falling below what was already sent,
                                // and no update happens when the result is not below the current
                                // amount.
                                if (safeAmtObj != null) {
                                    BigDecimal safeAmt = new BigDecimal(safeAmtObj.toString());
                                    BigDecimal sentNow = si.getBigDecimal("amount_sent");
                                    if (sentNow == null) sentNow = BigDecimal.ZERO;
                                    if (safeAmt.compareTo(sentNow) < 0) safeAmt = sentNow;
                                    if (safeAmt.compareTo(si.getBigDecimal("amount")) < 0) {
                                        si.updateQty(safeAmt);
                                    }
                                }
                            } catch (Exception exRestore) {
                                System.err.println("audit amount restore fail: " + exRestore.getMessage());
                            }
                            continue;
                        }
                    } catch (Exception ex) {
                        System.err.println("amount raise check (audit) fail: " + ex.getMessage());
                    }

                // Ako je suma u tabeli kitchen veca od amount_sent, amount_sent se
                // uskladjuje sa sumom, stavka se preskace i biljezi u log_duplikat_kuhinja.
                try {
                    // Compares the kitchen table total for the item with amount_sent. When the
                    // total is larger, amount_sent is raised to it and the item waits for this
                    // send. For example, total 4 and amount_sent 2 set amount_sent to 4, so the
                    // next send takes only the amount beyond 4.
                    Object kitchenSumObj = Base.firstCell(
                        "SELECT COALESCE(SUM(amount), 0) FROM kitchen WHERE sale_item_id=?",
                        si.getId()
                    );
                    BigDecimal kitchenSum;
                    // The summed cell may come back as BigDecimal or as another numeric type
                    // depending on the driver; other types are converted through their string
                    // form.
                    if (kitchenSumObj == null) {
                        kitchenSum = BigDecimal.ZERO;
                    } else if (kitchenSumObj instanceof BigDecimal) {
                        kitchenSum = (BigDecimal) kitchenSumObj;
                    } else {
                        kitchenSum = new BigDecimal(kitchenSumObj.toString());
                    }
                    BigDecimal currentAmountSent = si.getBigDecimal("amount_sent");
                    if (currentAmountSent == null) currentAmountSent = BigDecimal.ZERO;
                    if (kitchenSum.compareTo(currentAmountSent) > 0) {
                        String skipMsg = "[SILENT-RESET] sale_item_id=" + si.getId() +
                            ", product=" + prodName +
                            ", kitchen_sum=" + kitchenSum +
                            ", amount_sent=" + currentAmountSent +
                            ", amount=" + si.getBigDecimal("amount");
                        System.out.println(skipMsg);
                        try {
                            Base.exec("INSERT INTO log_duplikat_kuhinja (poruka) VALUES (?)", skipMsg);
                        } catch (Exception exLog) {
                            System.err.println("log_duplikat_kuhinja insert fail: " + exLog.getMessage());
                        }
                        try {
                            si.setBigDecimal("amount_sent", kitchenSum);
                            si.saveIt();
                        } catch (Exception exSync) {
                            System.err.println("amount_sent sync fail: " + exSync.getMessage());
                        }
                        continue;
                    }
                } catch (Exception ex) {
                    System.err.println("kitchen sum check fail: " + ex.getMessage());
                }
            }

            // Record slots are: 0 name, 1 quantity, 2 comment, 3 line total, 4 product group name,
            // 5 unit price after discount, 6 prilog name, 7 nacin pripreme name, 8 slijed, 9
            // nn_prefix, 10 sale item id. The id must stay in the last slot, because
            // extractSaleItemsAsInt and the duplicate filter read the last element. Slots 2 and 6
            // to 9 stay null when sendAll is true.
            String[] imeKolKomCena = new String[11];
            Product prod = productsMap.get(si.getLong("product_id"));
            // forcePrinterId takes precedence over the product's printer. When both are null, the
            // records land under a null map key.
            Integer printer_id = forcePrinterId != null ? forcePrinterId : prod.getInteger("printer_id");
            imeKolKomCena[0] = isKuhinja ? prod.getString("description") : prod.getString("name_long");
            imeKolKomCena[10] = String.valueOf(si.getInteger("id"));

            BigDecimal kolicina = si.getBigDecimal("amount");
            if (!sendAll) {
                // Partial sends print only the delta: amount 5 with 3 sent prints 2. Full sends
                // print the whole amount.
                kolicina = kolicina.subtract(sentAmount);
            }
            imeKolKomCena[1] = kolicina.toString();

            if (!sendAll) {
                imeKolKomCena[2] = Utils.exists(si.getString("comment")) ? si.getString("comment") : null;
            }

            // With a positive discount_percent, the stored line price is used as the total.
            // Otherwise the total is the current unit price for the order's deliverer times the
            // printed quantity, for example 4.50 × 2 = 9.00.
            if (si.getBigDecimal("discount_percent").compareTo(BigDecimal.ZERO) == 1) {
                imeKolKomCena[3] = si.getBigDecimal("price").toString();
            } else {
                imeKolKomCena[3] = PricesService.INSTANCE.getPrice(prod, order.getInteger("deliverer_id")).multiply(kolicina).toString();
            }
            imeKolKomCena[4] = ProductGroup.findById(prod.getInteger("product_group_id")).getString("name");
            // popust po artiklu
            if (si.getBigDecimal("discount_percent").compareTo(BigDecimal.ZERO) == 1) {
                // Unit price after discount: price 10 with 20 percent takes off 10/100 × 20 = 2,
                // which leaves 8. Dividing by 100 always terminates, so BigDecimal.divide needs no
                // rounding mode here.
                BigDecimal temp = PricesService.INSTANCE.getPrice(prod, order.getInteger("deliverer_id"));
                BigDecimal p = temp.divide(new BigDecimal(100)).multiply(si.getBigDecimal("discount_percent"));
                temp = temp.subtract(p);
                imeKolKomCena[5] = temp.toString();
            } else {
                imeKolKomCena[5] = PricesService.INSTANCE.getPrice(prod, order.getInteger("deliverer_id")).toString();
            }

            if (!sendAll) {
                imeKolKomCena[6] = null;
                // Slot 6 stays null unless a prilog product is found for the item's prilog_id.
                Product prilog = Product.findById(si.getInteger("prilog_id"));
                if (prilog != null) {
                    imeKolKomCena[6] = prilog.getString("name");
                }
            }

            //NN NACIN PRIPREME
            if (!sendAll) {
                imeKolKomCena[7] = null;
                NacinPripreme np = NacinPripreme.findById(si.getInteger("nacin_pripreme_id"));
                if (np != null) {
                    imeKolKomCena[7] = "* " + np.getString("name");
                }
            }

            //SLIJED
            if (!sendAll) {
                imeKolKomCena[8] = si.getInteger("slijed") + "";
            }

            //NN PREFIX
            if (!sendAll) {
                String tmpPrefix = "";
                // A blank or missing prefix becomes an empty string rather than null, so slot 9
                // always holds a string on partial sends.
                if (null != prod.getString("nn_prefix") && !"".equals(prod.getString("nn_prefix").trim())) {
                    tmpPrefix = prod.getString("nn_prefix").trim();
                }
                imeKolKomCena[9] = tmpPrefix;
            }

            // Full sends under general.order_control write a ControlNsDetails snapshot of the
            // item's amount and prices and set is_NS on it. That flag is saved with the item at
            // the end of this iteration. The table id is read from the kasa's selected table, not
            // from this model.
            if (sendAll && UgoConfig.readBoolGlobal("general.order_control")) {
                Base.openTransaction();
                ControlNsDetails cnsd = new ControlNsDetails();
                cnsd.setTimestamp("created", new Date());
                cnsd.set("user_id", kasa.getUser().getId());
                cnsd.setInteger("table_id", kasa.selectedTable.model.getInteger("id"));
                cnsd.setBigDecimal("amount", si.getBigDecimal("amount"));
                cnsd.setBigDecimal("base_price", si.getBigDecimal("base_price"));
                cnsd.setBigDecimal("price", si.getBigDecimal("price"));
                cnsd.setBigDecimal("discount_percent", si.getBigDecimal("discount_percent"));
                cnsd.setInteger("product_id", si.getInteger("product_id"));
                cnsd.saveIt();
                Base.commitTransaction();
                si.setInteger("is_NS", "1");
            }
            // On partial sends, an item whose product has no printer_id is left out of the list
            // even when forcePrinterId is set. The map still gets an entry for the key, possibly
            // an empty list, and the item's amount_sent is still advanced below.
            if (!mapa.containsKey(printer_id)) {
                lista = new ArrayList<>();
                if (sendAll || prod.getInteger("printer_id") != null) {
                    lista.add(imeKolKomCena);
                }
            } else {
                lista = mapa.get(printer_id);
                if (sendAll || prod.getInteger("printer_id") != null) {
                    lista.add(imeKolKomCena);
                }
            }
            mapa.put(printer_id, lista);

            // amount_sent is set to the full amount, not increased by the delta: amount 5 with 3
            // sent becomes 5 after printing 2. This is what makes the next send start after the
            // printed part.
            BigDecimal poslato = si.getBigDecimal("amount");
            System.out.println("POSLATO: " + poslato);
            // Log kitchen
            if (!sendAll) {
                Log.kitchen(si, imeKolKomCena, kasa.getUser());
                // Dual-write u nar_dnevnik (izvor za "vec poslano" pri sljedecem slanju)
                if (useNarDnevnik) {
                    // The ledger row carries the printed delta, the printer id and this call's
                    // paketId, while amount_sent keeps the full amount.
                    NarDnevnikService.upisiOtpremu(paketId, order.getInteger("id"), si, kolicina, "NAR", printer_id, kasa.getUser());
                }
                si.setBigDecimal("amount_sent", poslato);
            } else {
                Log.kitchenPriceDoc(si);
            }
            // sale control poslano
            if (isKuhinja) {
                System.out.println("ID iz saleItems , normativ, amaount, amount_sent, user: " + si.getInteger("id") + " " + prod.getString("name_long") + " " + si.getDouble("amount") + " " + si.getInteger("amount_sent") + " " + kasa.getUser());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.format(new Date());
                insertSaleControlPoslano(sdf.format(new Date()), si.getInteger("id"), si.getBigDecimal("amount_sent"), kasa.getUser().toString(), prod.getString("name_long"));
            }

            // Saves the item with its new amount_sent, its is_NS flag or both before the shared
            // transaction commits.
            si.saveIt();

        }
       
            // The commit comes before the duplicate filtering, so the log_duplikat_kuhinja inserts
            // below run after it.
            Base.commitTransaction();
        
        // Drops records of items whose sale_control_poslano history now holds the same am_poslano
        // twice. For example, item 42 recorded with total 3 on an earlier send and again with 3
        // now is dropped. Each dropped record is logged, and printers left with nothing are
        // removed from the map. The item's amount_sent was already saved, so a dropped record is
        // neither printed now nor retried later.
        if (isKuhinja) {
            // ispis mape
            for (Map.Entry<Integer, List<String[]>> entry : mapa.entrySet()) {
                Integer printerId = entry.getKey();
                List<String[]> listaIspis = entry.getValue();

                System.out.println("Printer ID: " + printerId);
                for (String[] arr : listaIspis) {
                    System.out.println("  - " + Arrays.toString(arr));
                }
            }

            // id-jevi svih stavki iz mape
            List<Integer> salesItemsSpojeni = extractSaleItemsAsInt(mapa);

            // Iterator za safe uklanjanje dok iteriramo
            Iterator<Map.Entry<Integer, List<String[]>>> mapIt = mapa.entrySet().iterator();
            // Removal goes through the map and list iterators, so entries can be taken out while
            // both are being walked.
            while (mapIt.hasNext()) {
                Map.Entry<Integer, List<String[]>> entry = mapIt.next();
                Integer printerId = entry.getKey();
                List<String[]> listaIspis = entry.getValue();

                // Iterator za safe uklanjanje iz liste
                Iterator<String[]> listIt = listaIspis.iterator();
                while (listIt.hasNext()) {
                    String[] jedanZapis = listIt.next();

                    // saleItemId je UVIJEK posljednji element
                    int saleItemId = Integer.parseInt(jedanZapis[jedanZapis.length - 1]);

                    // Provjera da li je stavka spojena i da ima duplikat am_poslano u bazi
                    if (salesItemsSpojeni.contains(saleItemId) && hasAmPoslanoDuplicates(saleItemId)) {
                        System.out.println("  • Uklonjen zapis: printerId=" + printerId
                                + ", saleItemId=" + saleItemId
                                + ", zapis=" + Arrays.toString(jedanZapis));
                        
                        String zapisCsv = Arrays.toString(jedanZapis);

                        String insertSql = "INSERT INTO log_duplikat_kuhinja (poruka) VALUES (?)";
                        Base.exec(insertSql, zapisCsv);

                        listIt.remove(); // ovo je sada sigurno bez exceptiona
                    }
                }

                // Ako je lista sada prazna, brise se cijeli printerId iz mape
                if (listaIspis.isEmpty()) {
                    System.out.println(">>> Uklonjen cijeli printerId " + printerId + " – više nema stavki za ispis.");
                    mapIt.remove();
                }
            }
        }

        return mapa;
    }

    private void delOrder(SaleItem o) {
        delOrder(o, true);
    }

    /**
     * Collects the last element of every record across all printers as an int, dropping null or
     * empty ones. Records ending in "12" and "15" give [12, 15]. A non-numeric last element throws
     * NumberFormatException.
     */
    public static List<Integer> extractSaleItemsAsInt(Map<Integer, List<String[]>> mapa) {
        return mapa.values()
                .stream()
                .flatMap(Collection::stream) // svi nizovi iz svih printerId-ja
                .map(arr -> arr[arr.length - 1]) // uzmi posljednji element
                .filter(s -> s != null && !s.isEmpty())  // izbaci null ili prazne                  
                .map(Integer::parseInt)                  // pretvori u int
                .collect(Collectors.toList());
    }

    /**
     * True when sale_control_poslano holds at least two rows for this item with the same
     * am_poslano. Two rows with 3 give true; rows with 3 and 5 give false.
     */
    public static boolean hasAmPoslanoDuplicates(int sid) {
        String sql = "SELECT 1 FROM sale_control_poslano WHERE s_id = ? GROUP BY am_poslano HAVING COUNT(*) >= 2 LIMIT 1";
        List<Map> rows = Base.findAll(sql, sid);
        return !rows.isEmpty();
    }

    /**
     * Provjera stavke prije prebacivanja iz kuhinje na kasu.
     * Vraca razlog ako je pronadjena anomalija (i pokusava je ispraviti), inace null.
     */
    public static String defenseCheckBeforeTransfer(SaleItem si, Integer fixUserId) {
        // A null or unsaved item returns null at once. The nar_dnevnik setting also turns every
        // check off.
        if (si == null || si.getId() == null) return null;
        // uz nar_dnevnik se provjera preskace
        if (UgoConfig.readBoolGlobal("general.nar_dnevnik")) return null;

        // A missing caller id becomes 0. That value is used as canceled_by wherever no earlier
        // canceller is known.
        Integer userIdForFix = fixUserId == null ? Integer.valueOf(0) : fixUserId;

        // === SILENT UNCANCEL ===
        // Ako za stavku u audit postoji old_canceled_by NE-NULL i new_canceled_by NULL -> silent uncancel.
        // Stavka se vraca u canceled stanje (canceled_by) sa negativnim amount i price.
        try {
            Object uncancelCntObj = Base.firstCell(
                "SELECT COUNT(*) FROM log_amount_sent_audit " +
                "WHERE sale_item_id=? AND old_canceled_by IS NOT NULL AND new_canceled_by IS NULL",
                si.getId()
            );
            long uncancelCnt = uncancelCntObj == null ? 0L : ((Number) uncancelCntObj).longValue();
            if (uncancelCnt > 0L) {
                // Vrati canceled_by iz zadnjeg uncancel zapisa ako je postojao non-null
                Object lastCancelObj = Base.firstCell(
                    "SELECT old_canceled_by FROM log_amount_sent_audit " +
                    "WHERE sale_item_id=? AND old_canceled_by IS NOT NULL AND new_canceled_by IS NULL " +
                    "ORDER BY id DESC LIMIT 1",
                    si.getId()
                );
                // The canceller is taken from the newest uncancel audit row. If that value does
                // not parse as an integer, the fallback user id stays.
                Integer restoreCancelBy = userIdForFix;
                if (lastCancelObj != null) {
                    try { restoreCancelBy = Integer.valueOf(lastCancelObj.toString()); } catch (Exception e) {}
                }
                String reason = "[SILENT-UNCANCEL] sale_item_id=" + si.getId() +
                    ", current_canceled_by=" + si.getInteger("canceled_by") +
                    ", restore_to=" + restoreCancelBy +
                    ", amount=" + si.getBigDecimal("amount");
                logDefenseBlock(reason);
                try {
                    si.setInteger("canceled_by", restoreCancelBy);
                    // Only positive amounts are negated, so running the check again on an item
                    // already restored leaves amount and price alone. Amount 2 with price 20
                    // becomes -2 and -20 once.
                    BigDecimal amt = si.getBigDecimal("amount");
                    if (amt != null && amt.signum() > 0) {
                        si.setBigDecimal("amount", amt.negate());
                        BigDecimal pr = si.getBigDecimal("price");
                        if (pr != null) si.setBigDecimal("price", pr.negate());
                    }
                    si.saveIt();
                } catch (Exception exFix) {
                    System.err.println("defense fix (uncancel) fail: " + exFix.getMessage());
                }
                // The reason is returned even when the repair save fails, so the caller treats the
                // item as blocked either way.
                return reason;
            }
        } catch (Exception ex) {
            System.err.println("defense check 5 fail: " + ex.getMessage());
        }

        // === RESURRECTED after delete ===
        // Ako postoji log_delete za sale_item_id sa new_amount=0, stavka je ranije obrisana.
        try {
            Object delCountObj = Base.firstCell(
                "SELECT COUNT(*) FROM log_delete WHERE sale_item_id=? AND new_amount=0",
                si.getId()
            );
            long delCount = delCountObj == null ? 0L : ((Number) delCountObj).longValue();
            // Returns the item to the cancelled state delOrder leaves: canceled_by set and a
            // negative amount and price. Here the canceller is userIdForFix rather than a logged
            // user.
            if (delCount > 0L) {
                String reason = "[OBRISANA-RESURRECTED] sale_item_id=" + si.getId() +
                    ", amount=" + si.getBigDecimal("amount") +
                    ", amount_sent=" + si.getBigDecimal("amount_sent");
                logDefenseBlock(reason);
                // Vrati stavku na obrisano stanje: canceled_by=user + amount MINUS
                try {
                    si.setInteger("canceled_by", userIdForFix);
                    BigDecimal amt = si.getBigDecimal("amount");
                    if (amt != null && amt.signum() > 0) {
                        si.setBigDecimal("amount", amt.negate());
                        BigDecimal pr = si.getBigDecimal("price");
                        if (pr != null) si.setBigDecimal("price", pr.negate());
                    }
                    si.saveIt();
                } catch (Exception exFix) {
                    System.err.println("defense fix (resurrected) fail: " + exFix.getMessage());
                }
                return reason;
            }
        } catch (Exception ex) {
            System.err.println("defense check 1 fail: " + ex.getMessage());
        }

        // === AMOUNT RAISED silent ===
        // Ako je amount veci od onoga sto je posljednji log_delete ostavio, vrati ga na tu vrijednost.
        try {
            // Posljednji log_delete new_amount za ovaj stavak
            Object lastLegitObj = Base.firstCell(
                "SELECT new_amount FROM log_delete " +
                "WHERE sale_item_id=? ORDER BY id DESC LIMIT 1",
                si.getId()
            );
            // Same rule as the partial send in makeOrderMap: an amount above the newest log_delete
            // new_amount goes back to that value, and amount_sent is not touched.
            if (lastLegitObj != null) {
                BigDecimal lastLegit = new BigDecimal(lastLegitObj.toString());
                BigDecimal currentAmount = si.getBigDecimal("amount");
                if (currentAmount != null && currentAmount.compareTo(lastLegit) > 0) {
                    String reason = "[AMOUNT-SILENT-RAISED] sale_item_id=" + si.getId() +
                        ", current_amount=" + currentAmount +
                        ", last_legit_amount=" + lastLegit +
                        ", amount_sent=" + si.getBigDecimal("amount_sent");
                    logDefenseBlock(reason);
                    try {
                        si.updateQty(lastLegit);
                    } catch (Exception exFix) {
                        System.err.println("defense fix (raised) fail: " + exFix.getMessage());
                    }
                    return reason;
                }
            }
        } catch (Exception ex) {
            System.err.println("defense check 3 fail: " + ex.getMessage());
        }

        // === ORPHAN amount raise ===
        // Povecanje amount-a u audit tabeli bez log_delete zapisa sa istim new_amount
        // upisanog unutar 5s od audit zapisa.
        try {
            Object orphanCountObj = Base.firstCell(
                "SELECT COUNT(*) FROM log_amount_sent_audit a " +
                "WHERE a.sale_item_id=? " +
                "  AND a.new_amount > a.old_amount " +
                "  AND NOT EXISTS ( " +
                "      SELECT 1 FROM log_delete ld " +
                "       WHERE ld.sale_item_id = a.sale_item_id " +
                "         AND ld.new_amount = a.new_amount " +
                "         AND ABS(TIMESTAMPDIFF(SECOND, ld.timestamp, a.changed_at)) <= 5 " +
                "  )",
                si.getId()
            );
            long orphanCount = orphanCountObj == null ? 0L : ((Number) orphanCountObj).longValue();
            // Unlogged raises bring the amount back to the smallest pre-raise amount, lifted to at
            // least amount_sent, as in makeOrderMap.
            if (orphanCount > 0L) {
                String reason = "[AMOUNT-SILENT-RAISED-AUDIT] sale_item_id=" + si.getId() +
                    ", orphan_raises=" + orphanCount +
                    ", current_amount=" + si.getBigDecimal("amount") +
                    ", amount_sent=" + si.getBigDecimal("amount_sent");
                logDefenseBlock(reason);
                try {
                    Object safeAmtObj = Base.firstCell(
                        "SELECT COALESCE(MIN(old_amount), 0) FROM log_amount_sent_audit a " +
                        "WHERE a.sale_item_id=? " +
                        "  AND a.new_amount > a.old_amount " +
                        "  AND NOT EXISTS ( " +
                        "      SELECT 1 FROM log_delete ld " +
                        "       WHERE ld.sale_item_id = a.sale_item_id " +
                        "         AND ld.new_amount = a.new_amount " +
                        "         AND ABS(TIMESTAMPDIFF(SECOND, ld.timestamp, a.changed_at)) <= 5 " +
                        "  )",
                        si.getId()
                    );
                    if (safeAmtObj != null) {
                        BigDecimal safeAmt = new BigDecimal(safeAmtObj.toString());
                        BigDecimal sentNow = si.getBigDecimal("amount_sent");
                        if (sentNow == null) sentNow = BigDecimal.ZERO;
                        if (safeAmt.compareTo(sentNow) < 0) safeAmt = sentNow;
                        if (safeAmt.compareTo(si.getBigDecimal("amount")) < 0) {
                            si.updateQty(safeAmt);
                        }
                    }
                } catch (Exception exFix) {
                    System.err.println("defense fix (audit raise) fail: " + exFix.getMessage());
                }
                return reason;
            }
        } catch (Exception ex) {
            System.err.println("defense check 4 fail: " + ex.getMessage());
        }

        try {
            Object kitchenSumObj = Base.firstCell(
                "SELECT COALESCE(SUM(amount), 0) FROM kitchen WHERE sale_item_id=?",
                si.getId()
            );
            BigDecimal kitchenSum;
            if (kitchenSumObj == null) {
                kitchenSum = BigDecimal.ZERO;
            } else if (kitchenSumObj instanceof BigDecimal) {
                kitchenSum = (BigDecimal) kitchenSumObj;
            } else {
                kitchenSum = new BigDecimal(kitchenSumObj.toString());
            }
            BigDecimal currentAmountSent = si.getBigDecimal("amount_sent");
            if (currentAmountSent == null) currentAmountSent = BigDecimal.ZERO;
            // This last check is the only place that returns null for a clean item. A failure of
            // its own query also returns null, so the item is let through.
            if (kitchenSum.compareTo(currentAmountSent) <= 0) {
                return null; // nema anomalije
            }
            String reason = "[SILENT-RESET] sale_item_id=" + si.getId() +
                ", kitchen_sum=" + kitchenSum +
                ", amount_sent=" + currentAmountSent +
                ", amount=" + si.getBigDecimal("amount");
            logDefenseBlock(reason);
            try {
                si.setBigDecimal("amount_sent", kitchenSum);
                si.saveIt();
            } catch (Exception exFix) {
                System.err.println("defense fix (silent reset) fail: " + exFix.getMessage());
            }
            return reason;
        } catch (Exception ex) {
            System.err.println("defense check 2 fail: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Writes the reason to log_duplikat_kuhinja and adds a log_actions row with user 0, name
     * DEFENSE and action PREBACIVANJE_STAVKA. Each insert has its own try, so a failure in one
     * does not stop the other or the caller.
     */
    private static void logDefenseBlock(String reason) {
        System.out.println("[DEFENSE-BLOCK] " + reason);
        try {
            Base.exec("INSERT INTO log_duplikat_kuhinja (poruka) VALUES (?)", reason);
        } catch (Exception e) {
            System.err.println("log_duplikat_kuhinja insert fail: " + e.getMessage());
        }
        // zapis u log_actions za blokirano prebacivanje
        try {
            Base.exec(
                "INSERT INTO log_actions (user_id, name, compbroj, date, action, description) " +
                "VALUES (?, ?, ?, NOW(), ?, ?)",
                Integer.valueOf(0), "DEFENSE", "",
                "PREBACIVANJE_STAVKA", "BLOCKED: " + reason
            );
        } catch (Exception e) {
            System.err.println("log_actions insert fail: " + e.getMessage());
        }
    }

    /**
     * Cancels the item only when the order is not NS, when security.barman_can_delete_ns allows
     * deleting NS items, or when isAdminOrGazda holds for the user. Otherwise it returns without
     * any change, and the callers still fire a table change. Cancelling negates amount and price
     * and records the user as canceled_by.
     */
    private void delOrder(SaleItem o, boolean logDeleteRecord) {
        if (!order.getBoolean("is_ns")
                || (order.getBoolean("is_ns") && UgoConfig.readBoolGlobal("security.barman_can_delete_ns"))
                || kasa.getUser().isAdminOrGazda()) {
            o.setBigDecimal("amount", o.getBigDecimal("amount").multiply(BigDecimal.valueOf(-1)));
            o.setBigDecimal("price", o.getBigDecimal("price").multiply(BigDecimal.valueOf(-1)));
            o.setInteger("canceled_by", kasa.getUser().getId());
            o.saveIt();
            // refresh re-reads the saved row, so the log below sees the stored negative amount.
            // Amount 3 becomes -3, and the log gets old 3, new 0. That new_amount 0 row is what
            // the resurrected checks later match.
            o.refresh();
            if (logDeleteRecord) {
                logDelete((Integer) o.getId(), o.getBigDecimal("amount").negate(), BigDecimal.ZERO, o.getBigDecimal("amount_sent"));
                logDeleteSentToKitchen(o, o.getBigDecimal("amount").negate(), BigDecimal.ZERO);
            }
            order.refreshItems();
        }
    }

    /**
     * A row index out of range gives null from getSaleItem, so nothing changes and no event fires.
     */
    public void removeOrder(int i) {
        SaleItem o = getSaleItem(i);
        removeOrder(o);
    }

    public void removeOrder(SaleItem o) {
        Base.openTransaction();
        if (o != null) {
            delOrder(o);
            order.refreshItems();
        }
        Base.commitTransaction();
        if (o != null) {
            fireTableDataChanged();
        }
    }

    public boolean addQty(int i, BigDecimal rqty) {
        return addQty(i, rqty, true);
    }

    // last parameter indicates whether a logDelete record will be created
    public boolean addQty(int i, BigDecimal rqty, boolean logDeleteRecord) {
        boolean ret = true;
        Base.openTransaction();
        SaleItem o = getSaleItem(i);
        if (o != null) {
            BigDecimal qty = o.getBigDecimal("amount");
            qty = qty.add(rqty);
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                delOrder(o, logDeleteRecord);
                notifyObservers(null);
                ret = false;
            } else {
                // The log is written before updateQty, so its old amount is the value from before
                // the change.
                if (logDeleteRecord) {
                    logDelete((Integer) o.getId(), o.getBigDecimal("amount"), qty, o.getBigDecimal("amount_sent"));
                    logDeleteSentToKitchen(o, o.getBigDecimal("amount"), qty);
                }
                o.updateQty(qty);
            }
            order.refreshItems();
        }

        Base.commitTransaction();
        if (o != null) {
            fireTableDataChanged();
        }
        return ret;
    }

    /**
     * Absolute counterpart of addQty. A quantity of 0 or less cancels with logging and returns
     * false, without notifying observers. Any other quantity is logged from old to new and then
     * applied.
     */
    public boolean setQty(int i, BigDecimal qty) {
        boolean ret = true;
        Base.openTransaction();
        SaleItem o = getSaleItem(i);
        if (o != null) {
            if (qty.compareTo(new BigDecimal(0)) <= 0) {
                delOrder(o);
                ret = false;
            } else {
                logDelete((Integer) o.getId(), o.getBigDecimal("amount"), qty, o.getBigDecimal("amount_sent"));
                logDeleteSentToKitchen(o, o.getBigDecimal("amount"), qty);
                o.updateQty(qty);
            }
            order.refreshItems();
        }
        Base.commitTransaction();
        if (o != null) {
            fireTableDataChanged();
        }
        return ret;
    }

    /**
     * Sets or adds to amount_sent of the first item with this product, without logging or firing a
     * change. Nothing happens under general.restoranski_mod, where getSaleItemPartial returns
     * null. The result is always true. Example: add mode with amount_sent 1 and qty 2 stores 3.
     */
    public boolean setQtyAmountSent(int product_id, BigDecimal qty, Boolean addToExistingAmountSent) {
        boolean ret = true;
        Base.openTransaction();
        SaleItem o = getSaleItemPartial(product_id);
        if (o != null) {
            if (!addToExistingAmountSent) {
                o.setBigDecimal("amount_sent", qty);

            } else {
                o.setBigDecimal("amount_sent", qty.add(o.getBigDecimal("amount_sent")));
            }
            o.saveIt();
        }
        
        Base.commitTransaction();
        
        return ret;
    }

    /**
     * Same as the product-id version, but for a given item; a null item only opens and commits an
     * empty transaction.
     */
    public boolean setQtyAmountSent(SaleItem o, BigDecimal qty, Boolean addToExistingAmountSent) {
        boolean ret = true;
        Base.openTransaction();
        if (o != null) {
            if (!addToExistingAmountSent) {
                o.setBigDecimal("amount_sent", qty);

            } else {
                o.setBigDecimal("amount_sent", qty.add(o.getBigDecimal("amount_sent")));
            }
            o.saveIt();
        }
        
        Base.commitTransaction();
        return ret;
    }

    /**
     * Returns the first item in order.orders with the product id, ignoring transientOrders. It
     * returns null under general.restoranski_mod or when nothing matches. The Integer column is
     * unboxed for the comparison with productId.
     */
    public SaleItem getSaleItemPartial(int productId) {
        if (UgoConfig.readBoolGlobal("general.restoranski_mod")) {
            return null;
        }

        for (SaleItem item : order.orders) {
            if (item.getInteger("product_id") == productId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Indexes a copy of the current row list. Any failure, such as an index out of range, gives
     * null instead of throwing.
     */
    public SaleItem getSaleItem(int i) {
        SaleItem ret = null;
        try {
            List<SaleItem> orderList = new ArrayList(tranzient ? this.transientOrders : order.orders);
            ret = orderList.get(i);
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    //indeks sale itema u orderList
    public int getSaleItemIndex(SaleItem si) {
        // Matches rows by database id and returns the row index. The result is -1 when the item is
        // absent and -2 when the lookup throws, for example for an item with no id.
        int ret = -1;
        try {
            List<SaleItem> orderList = new ArrayList(tranzient ? this.transientOrders : order.orders);
            for (int i = 0; i < orderList.size(); i++) {
                if (si.getLongId().equals(orderList.get(i).getLongId())) {
                    return i;
                }
            }
            return ret;
        } catch (Exception e) {
            ret = -2;
        }
        return ret;
    }

    /**
     * Merges into transientOrders by product id. An existing line adds the amount, and its price
     * becomes si's base_price times the new amount: 2 + 1 at base 5 gives amount 3 and price 15. A
     * new line takes the given amount and base_price. No change is fired.
     */
    public void addSaleItem(SaleItem si, BigDecimal amount) {
        Boolean alreadyAdded = false;
        for (SaleItem l : transientOrders) {
            if (l.getInteger("product_id").equals(si.getInteger("product_id"))) {
                l.setBigDecimal("amount", l.getBigDecimal("amount").add(amount));
                l.setBigDecimal("price", si.getBigDecimal("base_price").multiply(l.getBigDecimal("amount")));
                alreadyAdded = true;
                break;
            }
        }
        if (!alreadyAdded) {
            si.setBigDecimal("amount", amount);
            si.setBigDecimal("price", si.getBigDecimal("base_price").multiply(si.getBigDecimal("amount")));
            transientOrders.add(si);
        }
    }

    public void removeTransientOrder(SaleItem rem) {
        transientOrders.remove(rem);
    }

    /**
     * Sums the prices of this order's items that are unsold (sale_id null), not cancelled,
     * positive and without an osoba_id. With no matching rows, the grouped query returns no row,
     * firstCell yields null and the total is 0.
     */
    public BigDecimal getPrice() {
        BigDecimal res = (BigDecimal) Base.firstCell(
                "select COALESCE(SUM(price),0) from sale_items where sale_id is null and canceled_by is null and amount>0 and osoba_id is null and order_id=" + order.getId()
                + " group by order_id");
        if (res == null) {
            res = BigDecimal.ZERO;
        }
        return res;
    }

    /**
     * Quantity changes from setQty, addQty, setValueAt column 1, placeOrder raises and delOrder
     * are recorded here. new_amount and timestamp are the values the log_delete checks compare
     * against audit rows.
     */
    private void logDelete(Integer saleItemID, BigDecimal oldAmount, BigDecimal newAmount, BigDecimal amountSent) {
        Base.exec("INSERT INTO log_delete (user_id, sale_item_id, old_amount, new_amount, amount_sent, timestamp, table_id) VALUES (?,?,?,?,?,?,?)",
                kasa.getUser().getId(), saleItemID, oldAmount, newAmount, amountSent, new Date(), id);
    }

    /**
     * Records only items with part already sent, meaning amount_sent above 0. The table column
     * holds this model's toString, which is the table name.
     */
    private void logDeleteSentToKitchen(SaleItem si, BigDecimal oldAmount, BigDecimal newAmount) {
        // da li se radi o poslanim stavkama kuhinji ?
        if (si.getBigDecimal("amount_sent").compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        String sql = "INSERT INTO log_delete_sent_to_kitchen "
                + " (user, user_id, sale_item_id, sale_item_is_ns, product_id, product, old_amount, new_amount, amount_sent, `table`, `timestamp`) "
                + " VALUES "
                + " (?,?,?,?,?,?,?,?,?,?,?) ";
        Base.exec(sql,
                kasa.getUser().toString(), kasa.getUser().getId(),
                si.getId(), si.getBoolean("is_ns"), si.getInteger("product_id"), Product.findById(si.getInteger("product_id")).toString(),
                oldAmount, newAmount, si.getBigDecimal("amount_sent"), this.toString(), new Date());
    }

    /**
     * The date arrives already formatted as a string; success or failure is printed from the
     * affected row count.
     */
    private void insertSaleControlPoslano(String dateVrijeme, Integer s_id, BigDecimal am_poslano, String operater, String normativ) {
        // Izvrši direktno umetanje podataka u tabelu "sale_control_poslano"
        int insertedRows = Base.exec("INSERT INTO sale_control_poslano (dateVrijeme, s_id, am_poslano, operater, normativ) VALUES (?, ?, ?, ?, ?)",
                dateVrijeme, s_id, am_poslano, operater, normativ);

        if (insertedRows > 0) {
            System.out.println("Uspješno je dodan zapis u control poslano: ");
        } else {
            System.out.println("Nije uspjelo dodavanje zapisa control poslano: ");
        }
    }

    /**
     * Builds a modal warning dialog half the screen size and centres it on screen. invokeLater
     * runs the work on the Swing event thread, so the method can be called from any thread. The
     * product name is put into the HTML label as given.
     */
    private static void showUpozerenjeKuhinja(String productName) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JDialog dlg = new JDialog((Frame) null, "UPOZORENJE – Kuhinja", true);
                dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

                // pola velicine ekrana
                Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
                dlg.setSize(screen.width / 2, screen.height / 2);
                dlg.setLocationRelativeTo(null);

                JPanel panel = new JPanel(new BorderLayout(20, 20));
                panel.setBackground(Color.WHITE);
                panel.setBorder(BorderFactory.createEmptyBorder(30, 40, 30, 40));

                JLabel lblTitle = new JLabel("⚠  UPOZORENJE!", SwingConstants.CENTER);
                lblTitle.setFont(new Font("SansSerif", Font.BOLD, 52));
                lblTitle.setForeground(new Color(180, 0, 0));
                panel.add(lblTitle, BorderLayout.NORTH);

                JLabel lblMsg = new JLabel(
                        "<html><div style='text-align:center;'>"
                        + "<span style='font-size:26px; font-weight:bold;'>" + productName + "</span><br><br>"
                        + "<span style='font-size:22px;'>Molim Vas, odmah nazovite KUHINJU i provjerite<br>je li ovaj proizvod poslan do njih!</span>"
                        + "</div></html>",
                        SwingConstants.CENTER);
                lblMsg.setForeground(new Color(180, 0, 0));
                panel.add(lblMsg, BorderLayout.CENTER);

                JButton btnOk = new JButton("RAZUMIJEM");
                btnOk.setFont(new Font("SansSerif", Font.BOLD, 20));
                btnOk.setBackground(new Color(180, 0, 0));
                btnOk.setForeground(Color.WHITE);
                // The button only disposes the dialog; closing the window does the same through
                // DISPOSE_ON_CLOSE.
                btnOk.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        dlg.dispose();
                    }
                });
                JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 10));
                btnPanel.setBackground(Color.WHITE);
                btnPanel.add(btnOk);
                panel.add(btnPanel, BorderLayout.SOUTH);

                dlg.setContentPane(panel);
                dlg.setVisible(true); // modalno!
            }
        });
    }

    /**
     * Returns the table name, which is also written into log_delete_sent_to_kitchen.
     */
    @Override
    public String toString() {
        return model.getString("name");
    }

    /**
     * Localized headers. Their positions are the column indices used by getValueAt and
     * isCellEditable, while setValueAt finds the discount column by its localized label, so a
     * reorder must keep all three in step.
     */
    public String[] tableModelColumnNames = new String[]{
        Language.get("Naziv"),
        Language.get("Količina"),
        Language.get("Cijena/jed"),
        Language.get("Ukupno"),
        Language.get("Detalji"),
        Language.get("Slijed"),
        Language.get("Komentar"),
        Language.get("Popust"),
        Language.get("Dost")
    };

    @Override
    public int getRowCount() {
        return tranzient ? this.transientOrders.size() : this.order.orders.size();
    }

    @Override
    public int getColumnCount() {
        return tableModelColumnNames.length;
    }

    @Override
    public Object getValueAt(int row, int col) {
        Object ret = null;

        switch (col) {
            case 0:
                ret = (tranzient ? this.transientOrders : order.orders).get(row).parent(Product.class).getString("name_long");
                //If there is attached Prilog print its name too
                SaleItem tmpSI = (tranzient ? this.transientOrders : order.orders).get(row);
                // Each paint of column 0 re-reads the item from the database, with errors ignored,
                // so a prilog chosen elsewhere shows up. The prilog name is appended in
                // parentheses after the product name.
                try {
                    tmpSI.refresh();
                } catch (Exception e) {
                }

                if (tmpSI.getInteger("prilog_id") != null) {
                    ret = ret + " (" + Product.findById(tmpSI.getInteger("prilog_id")).getString("name") + ")";
                }
                
                break;
            case 1: //kolicina
                // Numeric columns show two decimals in the default locale, so amount 1.5 appears
                // as 1.50 or 1,50 depending on the locale.
                ret = String.format("%.2f", (tranzient ? this.transientOrders : order.orders).get(row).getBigDecimal("amount"));
                break;
            case 2: //cijena j.
                ret = String.format("%.2f", (tranzient ? this.transientOrders : order.orders).get(row).getBigDecimal("base_price"));
                break;
            case 3: //ukupno cijena
                ret = String.format("%.2f", (tranzient ? this.transientOrders : order.orders).get(row).getBigDecimal("price"));
                break;
            case 4: //detalji
                ret = Language.get("Detalji");                
                break;
            case 5: //Slijed
                ret = (tranzient ? this.transientOrders : order.orders).get(row).getInteger("slijed") + "";
                break;
            case 6: //komentar
                if (Utils.exists((tranzient ? this.transientOrders : order.orders).get(row).getString("comment"))) {
                ret = String.format("%s", (tranzient ? this.transientOrders : order.orders).get(row).getString("comment"));                        
                } else {
                    ret = "";
                }
                break;
            case 7: //popust
                ret = String.format("%.2f", (tranzient ? this.transientOrders : order.orders).get(row).getBigDecimal("discount_percent"));
                break;
            case 8: //dostavljac
                // The deliverer is looked up only when the cache is empty, so a deliverer changed
                // outside setDelivery keeps showing the cached name until the id drops to 0.
                if (order != null && order.getInteger("deliverer_id") != 0) {

                    if (deliverer == null) {
                        deliverer = Deliverer.findById(order.getInteger("deliverer_id"));
                    }

                } else {
                    deliverer = null;
                }
                if (deliverer != null) {
                    ret = deliverer.getString("name");
                }

                break;
            default:
        }
        return ret;
    }    

    @Override
    public String getColumnName(int col) {
        return tableModelColumnNames[col];
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Only the details and comment columns can be edited from the JTable. setValueAt also
        // handles the quantity and discount columns, which only direct calls reach.
        return col == 4 || col == 6; //Colum number 4 is "Details"
    }

    /**
     * Discount values arrive as BigDecimal, with null read as 0; quantity values arrive as a
     * String, and unparsable text is ignored. Discount and comment edits fire no change event. A
     * quantity edit fires either a full data change through removeOrder or an update of the total
     * column.
     */
    @Override
    public void setValueAt(Object val, int row, int col) {
        BigDecimal b = BigDecimal.ZERO;

        // indeks kolone popusta po nazivu
        int discountColumnIndex = Arrays.asList(tableModelColumnNames).indexOf(Language.get("Popust"));
        if (col == discountColumnIndex) {
            b = (BigDecimal) val;
            if (b == null) {
                b = BigDecimal.ZERO; // No value or empty input
            }

            // Handle saving it into the DB 
            Base.openTransaction();
            SaleItem saleIt = getSaleItem(row);
            saleIt.updateDisc(b);
            Base.commitTransaction();

            return;
        }
        
        switch (col) {
            case 1:
                try {
                    b = new BigDecimal((String) val);
                } catch (Exception e) {
                    break;
                }
                if (b != null) {
                    // Zero goes through removeOrder, which cancels the item and logs it. Any other
                    // value is logged from old to new before the amount is updated.
                    if (b.equals(new BigDecimal(0))) {
                        removeOrder(row);
                    } else {
                        Base.openTransaction();
                        SaleItem o = getSaleItem(row);
                        if (o != null) {
                            logDelete((Integer) o.getId(), o.getBigDecimal("amount"), b, o.getBigDecimal("amount_sent"));
                            logDeleteSentToKitchen(o, o.getBigDecimal("amount"), b);
                            o.updateQty(b);
                        }
                        Base.commitTransaction();
                        // Only the total column of the row is announced as changed.
                        fireTableCellUpdated(row, 3);
                    }
                }
                break;
            case 6:
                Base.openTransaction();
                SaleItem si = getSaleItem(row);
                si.set("comment", val);
                si.saveIt();
                Base.commitTransaction();

                break;
            default:
        }
    }

    @Override
    synchronized public void addObserver(Observer obsrvr) {
        observers.add(obsrvr);
    }

    @Override
    synchronized public void deleteObserver(Observer obsrvr) {
        observers.remove(obsrvr);
    }

    @Override
    synchronized public void deleteObservers() {
        observers.clear();
    }

    @Override
    synchronized public void notifyObservers() {
        notifyObservers(null);
    }

    /**
     * Each observer receives this model and arg; addQty passes null after cancelling an item.
     */
    @Override
    synchronized public void notifyObservers(Object arg) {
        for (Observer o : observers) {
            o.update(this, arg);
        }
    }

    private HashMap<Integer, List<String[]>> checkAndMergeConnectedPrinter(HashMap<Integer, List<String[]>> mapa) {
        for (Map.Entry entry : mapa.entrySet()) {

        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
