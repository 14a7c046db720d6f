/*
 * Manages offers for the retail window, with the offers in the upper table and the lines of the
 * selected offer in the lower one. Selecting an offer reloads its lines. Each button change is
 * written in its own transaction, and the affected table is then reloaded from the database rather
 * than patched in memory. A global Escape dispatcher closes the dialog. It is taken out while a
 * modal search dialog is open, put back afterwards, and removed again when the dialog closes.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.Offer;
import rs.nom.dev.ugo.models.OfferItem;
import rs.nom.dev.ugo.print.AsciiDocMakerRetail;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.util.Language;

/**
 * Offers (ponude) of the retail program: an offer is made for a customer, its lines are added
 * and edited (quantity, discount, price, note), it is printed, and it is put on the bill of the
 * retail window, which marks it as billed.
 */
public class ServiceOffersDialog extends JDialog {

    /**
     * The retail window that naRacun hands the offer lines to.
     */
    private final UgoRetail ugoRetail;
    /**
     * Registered with the global KeyboardFocusManager, so it sees keys for every window. It must
     * be removed whenever this dialog opens another dialog or goes away; otherwise Escape would
     * keep clicking exit here.
     */
    private KeyEventDispatcher dispi;
    private final JTable ponude = new JTable();
    private final JTable stavke = new JTable();
    /**
     * This one model instance stays on the lines table for the dialog's life, while the offers
     * table gets a fresh model on each ucitaj.
     */
    private final ItemsModel itemsModel = new ItemsModel();
    private JButton nova;
    private JButton dodajStavku;
    private JButton obrisiStavku;
    private JButton print;
    private JButton naRacun;
    private JButton exit;

    public ServiceOffersDialog(java.awt.Frame parent, boolean modal, UgoRetail ugoRetail) {
        super(parent, modal);
        this.ugoRetail = ugoRetail;
        setTitle(Language.get("Pregled ponuda"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setBackground(new Color(245, 244, 231));
        getContentPane().setLayout(new BorderLayout(10, 10));

        ponude.setFont(new Font("Arial", Font.PLAIN, 15));
        ponude.setRowHeight(26);
        ponude.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Lines are reloaded only once the selection has settled. When the selection is cleared,
        // odabrana returns null and the lines table is emptied.
        ponude.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                itemsModel.ucitaj(odabrana());
            }
        });
        stavke.setModel(itemsModel);
        stavke.setFont(new Font("Arial", Font.PLAIN, 15));
        stavke.setRowHeight(26);
        stavke.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel lists = new JPanel(new GridLayout(2, 1, 10, 10));
        lists.setOpaque(false);
        lists.add(new JScrollPane(ponude));
        lists.add(new JScrollPane(stavke));
        getContentPane().add(lists, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new GridLayout(1, 6, 10, 10));
        buttons.setOpaque(false);
        buttons.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        nova = button("Nova ponuda", new Color(92, 151, 70));
        dodajStavku = button(Language.get("Dodaj"), new Color(62, 117, 167));
        obrisiStavku = button(Language.get("Briši"), new Color(255, 153, 0));
        print = button(Language.get("Ispis"), new Color(62, 117, 167));
        naRacun = button(Language.get("Račun"), new Color(92, 151, 70));
        exit = button(Language.get("Izlaz"), new Color(255, 72, 0));
        for (JButton b : new JButton[]{nova, dodajStavku, obrisiStavku, print, naRacun, exit}) {
            buttons.add(b);
        }
        getContentPane().add(buttons, BorderLayout.SOUTH);

        nova.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dispatcher is removed before the modal search, so Escape closes the search
                // instead of this dialog. setVisible blocks until the search is closed.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                FirmSupplierSearch fs = new FirmSupplierSearch(null, true, imeKorisnika(), true, true, 0);
                fs.setVisible(true);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                // An offer is created only when the search left a customer selected.
                if (fs.selectedCustomer != null) {
                    novaPonuda(fs.selectedCustomer);
                }
            }
        });
        dodajStavku.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Offer o = odabrana();
                // With no offer selected, nothing opens and the dispatcher is left registered.
                if (o == null) {
                    return;
                }
                // From here, the dispatcher is re-added after the search on every path: success,
                // cancel, empty quantity and unparseable quantity.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                Search ss = new Search(null, null, true, false, 0, null, null, true, true);
                ss.setVisible(true);
                if (ss.isSuccessfull()) {
                    // The quantity prompt starts at 1. Cancelling returns null and blank input is
                    // ignored, so in both cases no line is added.
                    String kolicina = JOptionPane.showInputDialog(ServiceOffersDialog.this, "Količina?", "1");
                    if (kolicina != null && !kolicina.trim().isEmpty()) {
                        try {
                            // A decimal comma is turned into a point, so "2,5" becomes 2.5. Text
                            // that is still not a number throws NumberFormatException, which the
                            // catch turns into an error message.
                            dodajStavku(o, ss.getRetailItemZaSlanje().getArticle(), new BigDecimal(kolicina.trim().replace(",", ".")));
                        } catch (NumberFormatException ex) {
                            JOptionPane.showMessageDialog(ServiceOffersDialog.this, Language.get("Greska: nevalidan broj!"), "",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });
        obrisiStavku.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The view row is used directly as the index into items, which matches only while
                // the table has no sorter.
                int row = stavke.getSelectedRow();
                if (row >= 0) {
                    Base.openTransaction();
                    // The line is deleted in its own transaction, then the list is read again from
                    // the database for the offer that is still selected.
                    itemsModel.items.get(row).delete();
                    Base.commitTransaction();
                    itemsModel.ucitaj(odabrana());
                }
            }
        });
        print.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Offer o = odabrana();
                if (o != null) {
                    // The printed document is built from the offer id, so it reflects the lines as
                    // saved, not any edit still open in a cell.
                    UgoPrintClient.sendToPrint(AsciiDocMakerRetail.makeOffer(o.getInteger("id")));
                }
            }
        });
        naRacun.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Offer o = odabrana();
                if (o != null) {
                    // The lines are transferred first and the dialog closes afterwards, so the
                    // retail window already holds them when focus returns.
                    naRacun(o);
                    zatvori();
                }
            }
        });
        exit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                zatvori();
            }
        });
        // Only an Escape key press is consumed. It clicks exit, so it follows the same close path
        // as the button, and returning true hides the key from other components. Every other key
        // passes on.
        dispi = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    exit.doClick();
                    return true;
                }
                return false;
            }
        };
        // zatvori and windowClosing both remove this dispatcher. Removing one that is already gone
        // has no effect, so both paths can run.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent we) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            }
        });
        // Loading the offers selects the first row when there is one, and the selection listener
        // then fills the lines table.
        ucitaj();
        setSize(1000, 700);
        setLocationRelativeTo(null);
    }

    private JButton button(String text, Color background) {
        JButton b = new JButton(text);
        b.setBackground(background);
        b.setForeground(Color.WHITE);
        b.setFont(new Font("Arial", Font.PLAIN, 16));
        // Non-focusable buttons leave keyboard focus in the tables when clicked.
        b.setFocusable(false);
        return b;
    }

    private String imeKorisnika() {
        // Falls back to an empty name when no user is logged in.
        return UgoRetail.getUser() == null ? "" : UgoRetail.getUser().getString("full_name");
    }

    private void ucitaj() {
        ponude.setModel(new SearchModelOffers());
        // Selecting row 0 fires the listener that loads its lines. An empty list produces no
        // selection event, so the lines are cleared explicitly.
        if (ponude.getRowCount() > 0) {
            ponude.setRowSelectionInterval(0, 0);
        } else {
            itemsModel.ucitaj(null);
        }
    }

    private Offer odabrana() {
        int row = ponude.getSelectedRow();
        SearchModelOffers m = (SearchModelOffers) ponude.getModel();
        // The bounds check returns null for a selection index left over from a previous model.
        return row < 0 || row >= m.offers.size() ? null : m.offers.get(row);
    }

    /**
     * A new offer of today for the customer, numbered by its id and the year ("12/2025").
     */
    Offer novaPonuda(Customer customer) {
        // The offer is saved twice because its number is built from the id, which exists only
        // after the first insert. Both saves are committed together.
        Base.openTransaction();
        Offer o = new Offer();
        o.set("customer_id", customer.getId());
        o.setDate("date", new Date());
        // A new offer starts unbilled ("0"); naRacun sets it to "1".
        o.set("izdan_racun", "0");
        o.saveIt();
        o.set("number", o.getId() + "/" + Calendar.getInstance().get(Calendar.YEAR));
        o.saveIt();
        Base.commitTransaction();
        // Reloading rebuilds the offers model and selects its first row, not necessarily the new
        // offer.
        ucitaj();
        return o;
    }

    /**
     * A line of the article at its current buy and sell price, without discount.
     */
    OfferItem dodajStavku(Offer o, Article a, BigDecimal amount) {
        Base.openTransaction();
        OfferItem item = new OfferItem();
        item.set("offer_id", o.getId());
        item.set("article_id", a.getId());
        item.setBigDecimal("amount", amount);
        // Prices are copied when the line is added, so later article price changes do not alter
        // existing lines.
        item.setBigDecimal("price_buy", a.getBigDecimal("price_buy"));
        item.setBigDecimal("price_sell", a.getBigDecimal("price_sell"));
        item.setBigDecimal("discount", BigDecimal.ZERO);
        item.saveIt();
        Base.commitTransaction();
        itemsModel.ucitaj(o);
        return item;
    }

    /**
     * Puts the offer's lines on the retail bill at the offer's prices and discounts, and marks the
     * offer billed.
     */
    void naRacun(Offer o) {
        // The lines are read again from the database in id order rather than taken from the table
        // model. This way, every cell edit already saved is included.
        List<OfferItem> items = OfferItem.find("offer_id = ?", o.getId()).orderBy("id");
        for (OfferItem item : items) {
            // Each line goes to the retail bill with the offer's quantity, sell price and
            // discount, not the article's current price.
            ugoRetail.addArticleToSale(Article.findById(item.get("article_id")), item.getBigDecimal("amount"),
                    item.getBigDecimal("price_sell"), item.getBigDecimal("discount"));
        }
        // The billed flag is committed only after all lines have been passed to the retail window,
        // and in a separate transaction.
        Base.openTransaction();
        o.set("izdan_racun", "1");
        o.saveIt();
        Base.commitTransaction();
    }

    private void zatvori() {
        // dispose does not fire windowClosing, so the dispatcher is removed here explicitly before
        // disposing.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        dispose();
    }

    /**
     * The lines of the selected offer; quantity, discount, price and note are edited in place.
     */
    private class ItemsModel extends AbstractTableModel {

        List<OfferItem> items = new ArrayList<OfferItem>();
        private final String[] columns = {Language.get("Artikal"), "Kol.", "Pop.", "PC", Language.get("Ukupno"), Language.get("Napomena")};
        /**
         * Parallel to columns. A null entry marks a computed, read-only column (article name,
         * total); every other entry is the item attribute that is shown and edited.
         */
        private final String[] fields = {null, "amount", "discount", "price_sell", null, "napomena"};

        void ucitaj(Offer o) {
            items = o == null ? new ArrayList<OfferItem>() : OfferItem.<OfferItem>find("offer_id = ?", o.getId()).orderBy("id");
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return items.size();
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
        public boolean isCellEditable(int row, int col) {
            // This makes columns 1, 2, 3 and 5 (quantity, discount, price, note) editable.
            return fields[col] != null;
        }

        @Override
        public Object getValueAt(int row, int col) {
            OfferItem item = items.get(row);
            switch (col) {
                case 0:
                    Article a = Article.findById(item.get("article_id"));
                    return a == null ? "" : a.getString("name");
                case 4:
                    // The total is price × quantity × (100 − discount) / 100, rounded half up to
                    // two decimals. For example, price 10.00, quantity 3 and discount 15 give
                    // 30.00 × 85 = 2550.00, and moving the point left by two gives 25.50.
                    return item.getBigDecimal("price_sell").multiply(item.getBigDecimal("amount"))
                            .multiply(BigDecimal.valueOf(100).subtract(item.getBigDecimal("discount"))).movePointLeft(2)
                            .setScale(2, BigDecimal.ROUND_HALF_UP);
                default:
                    // Columns 1, 2, 3 and 5 return the raw attribute named in fields.
                    return item.get(fields[col]);
            }
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            OfferItem item = items.get(row);
            try {
                // The note is stored as given. Numeric columns accept a decimal comma, and text
                // that does not parse returns before anything is saved, so the cell keeps its old
                // value.
                if (col == 5) {
                    item.set("napomena", value);
                } else {
                    item.setBigDecimal(fields[col], new BigDecimal(value.toString().trim().replace(",", ".")));
                }
            } catch (NumberFormatException e) {
                return;
            }
            // Each accepted edit is saved at once in its own transaction, and only that row is
            // redrawn.
            Base.openTransaction();
            item.saveIt();
            Base.commitTransaction();
            fireTableRowsUpdated(row, row);
        }
    }
}
