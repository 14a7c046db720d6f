package rs.nom.dev.ugo;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.gui.PartialBillForm;
import rs.nom.dev.ugo.gui.UgoShadow;
import rs.nom.dev.ugo.models.Order;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductGroup;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.Table;
import rs.nom.dev.ugo.models.TableGroup;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.services.WebOpenTablesSync;
import rs.nom.dev.ugo.umodels.UProduct;
import rs.nom.dev.ugo.umodels.UProductGroup;
import rs.nom.dev.ugo.umodels.UTable;
import rs.nom.dev.ugo.util.Observable;
import rs.nom.dev.ugo.util.Observer;

/**
 * Konfiguraciona klasa kasa
 *
 * @see UTable
 * @see Observable
 */
public class Kasa implements Observable {

    /**
     * Broj kase
     */
    public int broj = 0;

    /**
     * Trenutno ulogovan korisnik
     */
    private User user = null;

    /**
     * Mapa svih stolova (id - stol)
     */
    public static Map<Integer, UTable> allTables = null;

    /**
     * Mapa svih grupa proizvoda (id - grupa)
     */
    public static Map<Integer, UProductGroup> allProductGroups = null;

    /**
     * Mapa svih proizvoda (id - proizvod)
     */
    public static Map<Integer, UProduct> allProducts = null;

    /**
     * SEL string iz xml-a za stolove
     */
    private static String allTablesSel;

    /**
     * Lista Observera
     */
    public List<Observer> observers = new ArrayList<Observer>();

    /**
     * Trentuno selektovani sto
     */
    public UTable selectedTable = null;

    /**
     * Konstruktor klase sa podrazumevanom kasom
     */
    public Kasa() {
        reset(1);
    }

    /**
     * Konstruktor klase sa zadatim brojem kase
     *
     * @param broj broj kase
     */
    public Kasa(int broj) {
        reset(broj);
    }

    /**
     * Privatna metoda reset, promene broja kase, ucitavanje stolova,
     * proizvoda i grupa proizvoda
     *
     * @param newBroj nov broj kase
     */
    private void reset(int newBroj) {
        broj = newBroj;

        // Tables are built first so the static maps shared by every Kasa instance are replaced in
        // this order. A second instance overwrites the maps the first one filled.
        initTables();
        initProducts();
        initProductGroups();
    }

    /**
     * Metoda koja setuje korisnika
     *
     * @param user korisnik koji je ulogovan na sistem
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Metoda koja vraca ulogovanog korisnika
     *
     * @return ulogovan korisnik
     */
    public User getUser() {
        return user;
    }

    /**
     * Metoda za inicijalizaciju stolova
     */
    private void initTables() {
        StringWriter sw = new StringWriter();
        // -1 makes the first table always write a SALA header, as long as no group has id -1.
        int gid = -1;
        String tsala = "";
        // Sorting by table_group_id keeps each group's tables together. A header is written only
        // when the group id changes from the previous row, so any other order would repeat a
        // group's header.
        List<Table> tables = Table.findAll().orderBy("table_group_id, id");
        allTables = new HashMap<Integer, UTable>();
        for (Table t : tables) {
            UTable tab = new UTable(t, this);
            allTables.put(t.getInteger("id"), tab);
            if (gid != t.getInteger("table_group_id")) {
                TableGroup p = TableGroup.findById(t.getInteger("table_group_id"));
                gid = t.getInteger("table_group_id");
                // One header line per group, then the lines of its tables. A group named Terasa
                // with id 3 gives "SALA,Terasa,192,192,192,3".
                sw.write("SALA," + p.getString("name") + ",192,192,192,"
                        + p.getInteger("id") + "\n");
                tsala = p.getString("name");
            }
            sw.write(tab.getSel());
            tab.sala = tsala;
        }
        allTablesSel = sw.toString();
    }

    private void temp() {
        Long t1 = System.currentTimeMillis();
        List<Table> tables = Table.findBySQL("SELECT * FROM tables ORDER BY table_group_id, id");
        List<Map> orders = Base.findAll("	SELECT DISTINCT o.* "
                + " FROM orders o "
                + " LEFT JOIN sale_items s ON (s.order_id=o.id AND s.sale_id IS NULL) "
                + " WHERE o.table_id IN (SELECT id FROM tables ORDER BY table_group_id, id) ORDER BY o.id ASC");
        List<Map> saleItems = Base.findAll("SELECT * "
                + " FROM sale_items "
                + " WHERE order_id>=" + orders.get(0).get("id")
                + " AND order_id<=" + orders.get(orders.size() - 1).get("id")
                + " AND sale_id IS NULL "
                + " AND canceled_by IS NULL "
                + " AND amount>0 "
                + " ORDER BY order_id, id");

        System.out.println("---------------");
        for (Table t : tables) {
            boolean exists = false;
            for (Map o : orders) {
                if (t.getId().equals(o.get("table_id"))) {
                    exists = true;
                    break;
                }
            }
            System.out.println(t.getId() + " - " + (exists ? "true" : "false"));
        }
    }

    public String getAllTablesSel() {
        Long t1 = System.currentTimeMillis();
        StringWriter sw = new StringWriter();
        int gid = -1;
        String tsala = "";
        // This order adds allorder_sort inside each group. initTables sorts only by group and id.
        List<Table> tables = Table.findBySQL("SELECT * FROM tables ORDER BY table_group_id, allorder_sort, id");
        List<TableGroup> tableGroups = TableGroup.findAll();
        // Orders come sorted by ascending id, so the loop below attaches the lowest-id order of
        // each table.
        List<Map> orders = Base.findAll("	SELECT DISTINCT o.* "
                + " FROM orders o "
                + " LEFT JOIN sale_items s ON (s.order_id=o.id AND s.sale_id IS NULL) "
                + " WHERE o.table_id IN (SELECT id FROM tables ORDER BY table_group_id, id) ORDER BY o.id ASC");
        // With no orders there are no items. Items are limited to the id range of the loaded
        // orders, are unsettled, not canceled, have a positive amount and no osoba_id.
        List<Map> saleItems = orders.isEmpty() ? new ArrayList<Map>() : Base.findAll("SELECT * "
                + " FROM sale_items "
                + " WHERE order_id>=" + orders.get(0).get("id")
                + " AND order_id<=" + orders.get(orders.size() - 1).get("id")
                + " AND sale_id IS NULL "
                + " AND canceled_by IS NULL "
                + " AND amount>0 "
                + " AND osoba_id IS NULL "
                + " ORDER BY order_id, id");

        Order tmpOrder = null;
        List<SaleItem> tmpOrderItems = null;
        for (Table t : tables) {
            tmpOrder = null;
            for (Map o : orders) {
                if (t.getId().equals(o.get("table_id"))) {
                    tmpOrder = new Order();
                    tmpOrder.fromMap(o);
                    break;
                }
            }
            // A table with no order gets a new order row saved right away, so this getter writes
            // to the database. The created time is local time formatted as text.
            if (tmpOrder == null) {
                tmpOrder = new Order();
                tmpOrder.setInteger("table_id", t.getId());
                tmpOrder.setTimestamp("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                tmpOrder.saveIt();
                // Read back, so the id has the column's type, not the one the driver gives a new key.
                tmpOrder = Order.findById(tmpOrder.getId());
            }
            tmpOrderItems = new ArrayList<SaleItem>();
            SaleItem tmpSI = null;
            for (Map si : saleItems) {
                if (si.get("order_id").equals(tmpOrder.getId())) {
                    tmpSI = new SaleItem();
                    tmpSI.fromMap(si);
                    tmpOrderItems.add(tmpSI);
                }
            }
            tmpOrder.orders = tmpOrderItems;

            UTable tab = new UTable(t, this, tmpOrder);
            // This replaces the UTable objects built by initTables. Observers attached earlier
            // through addTablesObserver stay on the old objects.
            allTables.put(t.getInteger("id"), tab);
            if (gid != t.getInteger("table_group_id")) {
                TableGroup p = null;
                // Groups are looked up in the list loaded once above, not queried per table. Every
                // table_group_id must match a loaded group, or p stays null and the next line
                // throws.
                for (TableGroup tblGrp : tableGroups) {
                    if (tblGrp.getInteger("id").equals(t.getInteger("table_group_id"))) {
                        p = tblGrp;
                        break;
                    }
                }
                gid = t.getInteger("table_group_id");
                sw.write("SALA," + p.getString("name") + ",192,192,192,"
                        + p.getInteger("id") + "\n");
                tsala = p.getString("name");
            }
            sw.write(tab.getSel());
            tab.sala = tsala;
        }
        // This also refreshes the static string shared by all instances.
        allTablesSel = sw.toString();
        return allTablesSel;
    }

    /**
     * Metoda za inicijalizaciju proizvoda
     */
    private void initProducts() {
        List<Product> products = Product.findAll().orderBy("product_group_id,name");
        allProducts = new HashMap<Integer, UProduct>();
        for (Product p : products) {
            allProducts.put(p.getInteger("id"), new UProduct(p));
        }
    }

    /**
     * Metoda za inicijalizaciju grupa proizvoda
     */
    public void initProductGroups() {
        List<ProductGroup> productGroups = ProductGroup.findAll().orderBy("name");
        allProductGroups = new HashMap<Integer, UProductGroup>();
        for (ProductGroup p : productGroups) {
            allProductGroups.put(p.getInteger("id"), new UProductGroup(p));
        }
    }

    /**
     * Metoda za izbor stola
     *
     * @param TableId id stola koji zelimo da selektujemo
     * @return uvek true
     */
    public boolean selectTable(int TableId) {
        UTable table = allTables.get(TableId);
        // A previously opened table is released (opened=0) before switching only when openedBefore
        // is nonzero and below 10.
        if (UgoShadow.openedBefore != 0 && UgoShadow.openedBefore < 10 && selectedTable != null) {
            selectedTable.model.setInteger("opened", 0);
            selectedTable.model.saveIt();
        }
        selectedTable = table;
        int opened;
        if (selectedTable != null) {
            // Below device number 10, a pending split releases its "lijevi_stol" table first, and
            // the table is marked with comp.broj. A missing split key, or a comp.broj that readInt
            // returns as null, throws on unboxing.
            if (UgoShadow.deviceNo < 10) {
                if (PartialBillForm.razdvajanje.isEmpty() == false) {
                    otvoriStolPoID(PartialBillForm.razdvajanje.get("lijevi_stol"));
                }
                opened = UgoConfig.readInt("comp.broj"); // iz konff fajla
            } else if (UgoShadow.openedBefore == 0) {
                opened = UgoShadow.deviceNo;
            } else if (UgoShadow.openedBefore == UgoShadow.deviceNo) {
                opened = UgoShadow.deviceNo;
            } else {
                opened = UgoShadow.openedBefore;
            }

            selectedTable.model.setInteger("opened", opened);
            selectedTable.model.saveIt();
        }
        // The commit runs even when no table was selected, and observers are notified only after
        // it.
        Base.commitTransaction();
        notifyObservers(selectedTable);
        // Sync failures, including Errors, are ignored, so a selection is never undone by them.
        try {
            WebOpenTablesSync.scheduleSync();
        } catch (Throwable e) {
        }
        return true;
    }

    /**
     * Sets opened to 0 for one id in a transaction this method opens and commits itself.
     * affectedRows is 0 when no row has that id.
     */
    public static void otvoriStolPoID(int tableId) {
        Base.openTransaction(); // Otvara transakciju
        String updateQuery = "UPDATE tables SET opened = 0 WHERE id = ?";
        int affectedRows = Base.exec(updateQuery, tableId);
        Base.commitTransaction(); // Komituje promene
        if (affectedRows > 0) {
            System.out.println("Stol s ID-om " + tableId + " uspješno otvoren.");
        } else {
            System.out.println("Stol s ID-om " + tableId + " nije pronađen.");
        }
    }

    // Ponovo oznacava trenutno selektovan sto kao otvoren na ovom racunaru
    public void selectSameTable() {
        // Requires a selected table; with selectedTable null this throws.
        selectedTable.model.setInteger("opened", UgoConfig.readInt("comp.broj"));
        selectedTable.model.saveIt();
        Base.commitTransaction();
        notifyObservers(selectedTable);
        try {
            WebOpenTablesSync.scheduleSync();
        } catch (Throwable e) {
        }
    }

    /**
     * Metoda koja dodaje novog obzervera za table
     *
     * @param observer novi obzerver stolova
     */
    public void addTablesObserver(Observer observer) {
        // Only the UTable objects in the map right now get the observer.
        for (UTable t : allTables.values()) {
            t.addObserver(observer);
        }
    }

    /**
     * Metoda za dodavanje novog Observera
     *
     * _obsrvr novi obzerver
     */
    @Override
    public synchronized void addObserver(Observer obsrvr) {
        // Duplicates are detected with equals and ignored.
        if (!observers.contains(obsrvr)) {
            observers.add(obsrvr);
        }
    }

    /**
     * Metoda za brisanje Observera
     *
     * _obsrvr obzerver koji se brise
     */
    @Override
    public synchronized void deleteObserver(Observer obsrvr) {
        observers.remove(obsrvr);
    }

    /**
     * Metoda za brisanje svih Observera
     */
    @Override
    public synchronized void deleteObservers() {
        observers.clear();
    }

    /**
     * Metoda za obavezstavljanje observera
     */
    @Override
    public synchronized void notifyObservers() {
        notifyObservers(null);
    }

    /**
     * Metoda za obavezstavljanje observera
     *
     * _arg objekat koji se prosledjuje observerima
     */
    @Override
    public synchronized void notifyObservers(Object arg) {
        // Observers run while this object's lock is held. An update that adds or removes an
        // observer on the same thread changes the list during iteration.
        for (Observer o : observers) {
            o.update(this, arg);
        }
    }
}
