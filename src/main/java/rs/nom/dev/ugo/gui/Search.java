/*
 * Opens a dialog that lists products or articles matching the typed text and acts on the selected
 * row. doSearch rebuilds the list on every keystroke or search-mode change, with ProductsModel
 * when proizvodi is set and TableModelRetailAll otherwise. The constructors fix the mode: odabir
 * allows choosing, izmjena allows edit, add and delete, and the side-dish constructor adds a
 * second table whose PriloziModel holds the ticks for the product picked on the left. An
 * application-wide KeyEventDispatcher maps keys to the buttons only while this dialog is active,
 * and it is removed around every nested dialog and on close. A choice goes out through successfull
 * and getRetailItemZaSlanje, or straight onto the register's selected table.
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductGroup;
import rs.nom.dev.ugo.models.ProductItem;
import rs.nom.dev.ugo.models.ProductPrilog;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.services.Log;
import rs.nom.dev.ugo.umodels.UProductGroup;
import rs.nom.dev.ugo.umodels.URetailItem;
import rs.nom.dev.ugo.util.Language;

/**
 * Search of products (normativi) or articles by name or code.
 * <ul>
 * <li>products, when a register is given and the list may be edited (not retail, not the
 * articles form): choosing one puts it on the selected table;</li>
 * <li>articles otherwise: choosing one hands it back through getRetailItemZaSlanje (the retail
 * bill, a receiving, a product's composition).</li>
 * </ul>
 * With odabir false the list is only browsed; with izmjena it can be edited (F5), added to (INS)
 * and deleted from (DEL). Search(Kasa, boolean) edits the side dishes (prilozi) of the products.
 */
public class Search extends JDialog {

    /**
     * The register; products mode needs it for selectedTable, and imeKorisnika reads its user.
     */
    private Kasa kasa;
    /**
     * When non-null, the products list comes only from these groups, and deleting a product calls
     * clearProducts on each group.
     */
    private Collection<UProductGroup> groups;
    private boolean izmjena;
    private boolean odabir;
    private boolean retail;
    /**
     * True lists products through ProductsModel; false lists articles through TableModelRetailAll.
     */
    private boolean proizvodi;
    private boolean prilozi;
    /**
     * 1 starts the search by code and sets the matching title; any other value starts the search
     * by name.
     */
    private int tip;

    /**
     * Set only when odaberi completes a choice.
     */
    private boolean successfull = false;
    /**
     * Set only in article mode, to the chosen row's item.
     */
    private URetailItem retailItemZaSlanje = null;

    private JTextField jTextField1;
    private JTable rezLista;
    private JRadioButton poNazivu;
    private JRadioButton poSifri;
    private JButton ok;
    private JButton edit;
    private JButton add;
    private JButton del;
    private JButton exit;
    private KeyEventDispatcher dispi;

    /**
     * Side dishes of the product chosen in prilozi mode.
     */
    private Product prilogZa = null;
    /**
     * Built only in prilozi mode and null otherwise; only the prilozi paths touch them.
     */
    private JLabel prilogNaslov;
    private JTable priloziLista;
    private PriloziModel priloziModel;

    public Search(java.awt.Frame parent, String title, boolean modal, boolean izmjena, int tip, Collection<UProductGroup> groups,
            Kasa kasa, boolean odabir, boolean retail) {
        this(parent, title, modal, izmjena, tip, groups, kasa, odabir, retail, false);
    }

    public Search(java.awt.Frame parent, String title, boolean modal, boolean izmjena, int tip, Collection<UProductGroup> groups,
            Kasa kasa, boolean odabir, boolean retail, boolean articles) {
        super(parent, title, modal);
        this.kasa = kasa;
        this.groups = groups;
        this.izmjena = izmjena;
        this.tip = tip;
        this.odabir = odabir;
        this.retail = retail;
        // Example: with a register given, izmjena true, and retail and articles both false, the
        // list shows products; any other combination shows articles.
        this.proizvodi = kasa != null && izmjena && !retail && !articles;
        initComponents();
    }

    /**
     * The side dishes (prilozi) of the products: pick a product, tick the side dishes it offers
     * and the one it gets by default.
     */
    public Search(Kasa kasa, boolean modal) {
        // tip keeps its default of 0, so the search runs by name; null groups mean all products.
        super((java.awt.Frame) null, Language.get("Prilozi"), modal);
        this.kasa = kasa;
        this.groups = null;
        this.izmjena = true;
        this.odabir = false;
        this.proizvodi = true;
        this.prilozi = true;
        initComponents();
    }

    public boolean isSuccessfull() {
        return successfull;
    }

    public URetailItem getRetailItemZaSlanje() {
        return retailItemZaSlanje;
    }

    private void initComponents() {
        // A default title is set only when the caller gave none or an empty one.
        if (getTitle() == null || getTitle().isEmpty()) {
            setTitle(Language.get(tip == 1 ? "Pretrage po šifri (samo artikli koji imaju barcode)" : "Pretraga po nazivu"));
        }
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setBackground(new Color(245, 244, 231));
        getContentPane().setLayout(new BorderLayout(8, 8));

        JPanel top = new JPanel(new BorderLayout(5, 5));
        top.setOpaque(false);
        jTextField1 = new JTextField();
        jTextField1.setFont(new Font("Arial", Font.PLAIN, 20));
        top.add(jTextField1, BorderLayout.CENTER);
        JPanel nacin = new JPanel(new GridLayout(1, 2));
        nacin.setOpaque(false);
        poNazivu = new JRadioButton(Language.get("Pretraga po nazivu"), tip != 1);
        poSifri = new JRadioButton(Language.get("Pretrage po šifri (samo artikli koji imaju barcode)"), tip == 1);
        poNazivu.setOpaque(false);
        poSifri.setOpaque(false);
        ButtonGroup bg = new ButtonGroup();
        bg.add(poNazivu);
        bg.add(poSifri);
        nacin.add(poNazivu);
        nacin.add(poSifri);
        top.add(nacin, BorderLayout.SOUTH);
        getContentPane().add(top, BorderLayout.NORTH);

        rezLista = new JTable();
        rezLista.setRowHeight(28);
        rezLista.setFont(new Font("Arial", Font.PLAIN, 15));
        rezLista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        rezLista.setFillsViewportHeight(true);
        // In prilozi mode the products sit on the left and the side-dish ticks for the chosen
        // product on the right.
        if (prilozi) {
            JPanel centar = new JPanel(new GridLayout(1, 2, 8, 8));
            centar.setOpaque(false);
            centar.add(new JScrollPane(rezLista));
            JPanel desno = new JPanel(new BorderLayout());
            desno.setOpaque(false);
            prilogNaslov = new JLabel(Language.get("Prilozi za:"));
            prilogNaslov.setFont(new Font("Arial", Font.BOLD, 16));
            desno.add(prilogNaslov, BorderLayout.NORTH);
            priloziModel = new PriloziModel();
            priloziLista = new JTable(priloziModel);
            priloziLista.setName("prilozi");
            priloziLista.setRowHeight(28);
            desno.add(new JScrollPane(priloziLista), BorderLayout.CENTER);
            centar.add(desno);
            getContentPane().add(centar, BorderLayout.CENTER);
        } else {
            getContentPane().add(new JScrollPane(rezLista), BorderLayout.CENTER);
        }

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setOpaque(false);
        JPanel buttons = new JPanel(new GridLayout(1, 5, 8, 8));
        buttons.setOpaque(false);
        // Every button is created, but only those the mode allows are added. Edit and delete are
        // never shown in prilozi mode, while add is shown whenever izmjena is set.
        ok = button(prilozi ? "Spremi" : "OK", new Color(92, 151, 70));
        edit = button(Language.get("Izmjeni"), new Color(62, 117, 167));
        add = button(Language.get("Dodaj"), new Color(62, 117, 167));
        del = button(Language.get("Briši (DEL)"), new Color(255, 153, 0));
        exit = button(Language.get("Izlaz (Esc)"), new Color(255, 72, 0));
        if (odabir || prilozi) {
            buttons.add(ok);
        }
        if (izmjena) {
            if (!prilozi) {
                buttons.add(edit);
                buttons.add(del);
            }
            buttons.add(add);
        }
        buttons.add(exit);
        bottom.add(buttons, BorderLayout.CENTER);
        if (izmjena && !prilozi) {
            bottom.add(new JLabel(Language.get("F5-Izmjeni         INS-Dodaj          Esc-Izlaz")), BorderLayout.SOUTH);
        }
        getContentPane().add(bottom, BorderLayout.SOUTH);

        // Each change of the text rebuilds the model with fresh queries.
        jTextField1.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                doSearch();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                doSearch();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                doSearch();
            }
        });
        poNazivu.addActionListener(e -> doSearch());
        poSifri.addActionListener(e -> doSearch());
        // In prilozi mode a single click picks the product; elsewhere a double click does OK when
        // choosing is allowed, and Edit otherwise.
        rezLista.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (prilozi) {
                    odaberiProizvodZaPriloge(rezLista.getSelectedRow());
                } else if (e.getClickCount() > 1 && (odabir || izmjena)) {
                    (odabir ? ok : edit).doClick();
                }
            }
        });
        ok.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (prilozi) {
                    spremiPriloge();
                } else {
                    odaberi(rezLista.getSelectedRow());
                }
            }
        });
        edit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                izmijeni(rezLista.getSelectedRow());
            }
        });
        add.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dodaj();
            }
        });
        del.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                obrisi(rezLista.getSelectedRow());
            }
        });
        exit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                zatvori();
            }
        });

        dispi = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                // Releases, typed events and any key while another window is active pass through
                // untouched.
                if (e.getID() != KeyEvent.KEY_PRESSED || !isActive()) {
                    return false;
                }
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ESCAPE:
                        exit.doClick();
                        break;
                    case KeyEvent.VK_ENTER:
                        if (prilozi) {
                            odaberiProizvodZaPriloge(rezLista.getSelectedRow());
                        } else if (odabir) {
                            ok.doClick();
                        } else if (izmjena) {
                            edit.doClick();
                        }
                        break;
                    case KeyEvent.VK_F5:
                        if (izmjena && !prilozi) {
                            edit.doClick();
                        }
                        break;
                    case KeyEvent.VK_INSERT:
                        if (izmjena) {
                            add.doClick();
                        }
                        break;
                    case KeyEvent.VK_DELETE:
                        // Ignored while the text field has focus, so DEL there still deletes typed
                        // characters.
                        if (izmjena && !prilozi && !jTextField1.hasFocus()) {
                            del.doClick();
                        }
                        break;
                    case KeyEvent.VK_DOWN:
                    case KeyEvent.VK_UP:
                        if (rezLista.getRowCount() > 0) {
                            // Wraps around: with 5 rows and row 4 selected, DOWN gives (5 + 5) % 5
                            // = 0; with none selected (-1), UP gives (-2 + 5) % 5 = 3.
                            int i = rezLista.getSelectedRow() + (e.getKeyCode() == KeyEvent.VK_DOWN ? 1 : -1);
                            i = (i + rezLista.getRowCount()) % rezLista.getRowCount();
                            rezLista.setRowSelectionInterval(i, i);
                            rezLista.scrollRectToVisible(rezLista.getCellRect(i, 0, true));
                        }
                        break;
                    default:
                        return false;
                }
                // Handled keys are consumed and return true, so arrows do not also move the caret
                // and Enter does not reach the field.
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

        // With empty text every name and code starts with "", so the whole list is shown.
        doSearch();
        setSize(prilozi ? 1100 : 900, 650);
        setLocationRelativeTo(null);
    }

    private JButton button(String text, Color background) {
        JButton b = new JButton(text);
        b.setBackground(background);
        b.setForeground(Color.WHITE);
        b.setFont(new Font("Arial", Font.PLAIN, 16));
        // Not focusable, so clicking a button leaves focus (and typing) in the search field.
        b.setFocusable(false);
        return b;
    }

    /**
     * The text typed, as the list's search criteria.
     */
    void setCriteria(String text) {
        // Setting the text fires the document listener, which reruns doSearch.
        jTextField1.setText(text);
    }

    /**
     * Lists the products or articles whose name (or code) starts with the text typed.
     */
    void doSearch() {
        String txt = jTextField1.getText().trim();
        int nacin = poSifri.isSelected() ? 1 : 0;
        if (proizvodi) {
            rezLista.setModel(new ProductsModel(txt, nacin));
        } else {
            rezLista.setModel(new TableModelRetailAll(txt, nacin));
        }
        if (rezLista.getRowCount() > 0) {
            // The first row is preselected, so Enter or OK acts on it without a click.
            rezLista.setRowSelectionInterval(0, 0);
        }
    }

    /**
     * Valid only while the model is a ProductsModel, that is in products mode; it returns null for
     * -1 or a row out of range.
     */
    private Product productAt(int row) {
        if (row < 0 || row >= rezLista.getRowCount()) {
            return null;
        }
        return ((ProductsModel) rezLista.getModel()).products.get(row);
    }

    /**
     * Valid only in article mode, and returns null for a missing row.
     */
    private Article articleAt(int row) {
        if (row < 0 || row >= rezLista.getRowCount()) {
            return null;
        }
        return ((TableModelRetailAll) rezLista.getModel()).listofall.get(row).getArticle();
    }

    /**
     * Chooses the row: a product goes on the selected table (a unit of it, with its default side
     * dish), an article is handed back to the caller.
     */
    void odaberi(int row) {
        if (proizvodi) {
            Product p = productAt(row);
            if (p == null) {
                return;
            }
            // The product needs a selected table on the register, and one not marked NS, before it
            // is placed.
            if (kasa.selectedTable == null) {
                poruka(Language.get("Izaberite Stol!"));
                return;
            }
            if (kasa.selectedTable.order.getBoolean("is_NS")) {
                poruka(Language.get("Stol je NS!"));
                return;
            }
            // One unit of the product goes on the table.
            SaleItem si = kasa.selectedTable.placeOrder(p.getInteger("id"), BigDecimal.ONE, true);
            // Only the first side dish marked as default is stored on the new item, in its own
            // transaction.
            for (ProductPrilog pp : ProductPrilog.<ProductPrilog>find("product_id=?", p.getId())) {
                if (pp.getBoolean("is_default")) {
                    Base.openTransaction();
                    si.setInteger("prilog_id", pp.getInteger("prilog_id"));
                    si.saveIt();
                    Base.commitTransaction();
                    break;
                }
            }
            Log.log(Log.ACTION.NORMATIV_NA_STOL, "Normativ " + p.getString("name_long") + " na stol " + kasa.selectedTable);
            kasa.selectedTable.fireTableDataChanged();
            successfull = true;
        } else {
            Article a = articleAt(row);
            if (a == null) {
                return;
            }
            // The row's item itself is handed back to the caller.
            retailItemZaSlanje = ((TableModelRetailAll) rezLista.getModel()).listofall.get(row);
            successfull = true;
        }
        // Reached only after a successful choice; the early returns above keep the dialog open.
        zatvori();
    }

    private String imeKorisnika() {
        // The register's user comes first, then the retail user, then the desktop view's user;
        // with none of them the name is empty.
        User u = kasa != null ? kasa.getUser() : UgoRetail.getUser();
        if (u == null) {
            u = UgoDesktopView.getUser();
        }
        return u == null ? "" : u.getString("full_name");
    }

    /**
     * Opens the chosen product or article in its form.
     */
    void izmijeni(int row) {
        // The dispatcher rests while the form is open, and the list is refreshed afterwards,
        // keeping the same row index.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        if (proizvodi) {
            Product p = productAt(row);
            if (p != null) {
                new ProductForm(p, null, true, imeKorisnika(), false).setVisible(true);
            }
        } else {
            Article a = articleAt(row);
            if (a != null) {
                new ProductForm(new URetailItem(a), null, true, imeKorisnika(), true).setVisible(true);
            }
        }
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        osvjeziPopis();
    }

    /**
     * Opens an empty product (a side dish in prilozi mode) or article form.
     */
    void dodaj() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        if (prilozi) {
            new ProductForm(true, null, true, imeKorisnika(), false).setVisible(true);
        } else {
            new ProductForm(null, true, imeKorisnika(), !proizvodi).setVisible(true);
        }
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        osvjeziPopis();
        // A new side dish becomes a row of the right-hand table, so that table is reloaded when a
        // product is chosen.
        if (prilozi && prilogZa != null) {
            priloziModel.ucitaj();
        }
    }

    /**
     * Deletes the chosen product or article once confirmed; not while it is on a receipt (or, for
     * an article, in a product's composition or a receiving).
     */
    void obrisi(int row) {
        String razlog = null;
        String naslov;
        if (proizvodi) {
            Product p = productAt(row);
            if (p == null) {
                return;
            }
            naslov = Language.get("Brisanje normativa");
            // A product found on any sale item that belongs to a sale cannot be deleted.
            if (SaleItem.count("product_id = ? AND sale_id IS NOT NULL", p.getId()) > 0) {
                razlog = Language.get("Normativ postoji u računima.");
            }
            if (razlog == null && potvrdi(naslov, p.getString("name"))) {
                Base.openTransaction();
                try {
                    // The composition, the side-dish links (in both directions) and the product go
                    // in one transaction; on failure it is rolled back and the error rethrown.
                    ProductItem.delete("product_id = ?", p.getId());
                    ProductPrilog.delete("product_id = ? OR prilog_id = ?", p.getId(), p.getId());
                    p.delete();
                    Base.commitTransaction();
                } catch (RuntimeException ex) {
                    Base.rollbackTransaction();
                    throw ex;
                }
                if (groups != null) {
                    for (UProductGroup g : groups) {
                        g.clearProducts();
                    }
                }
            }
        } else {
            Article a = articleAt(row);
            if (a == null) {
                return;
            }
            naslov = Language.get("Brisanje artikla");
            // The checks run in order, and only the first reason found is reported.
            if (Base.count("retail_items", "article_id = ?", a.getId()) > 0) {
                razlog = Language.get("Artikl postoji u računima.");
            } else if (Base.count("product_items", "article_id = ?", a.getId()) > 0) {
                razlog = Language.get("Artikl postoji u normativima.") + "\n" + Language.get("Uklonite ga iz normativa") + "\n"
                        + Language.get("ili obrišite normativ koji ga koristi!");
            } else if (Base.count("receiving_items", "article_id = ?", a.getId()) > 0) {
                razlog = Language.get("Artikl postoji u primke.");
            }
            if (razlog == null && potvrdi(naslov, a.getString("name"))) {
                Base.openTransaction();
                a.delete();
                Base.commitTransaction();
            }
        }
        // A reason is shown instead of a confirmation, and nothing is deleted.
        if (razlog != null) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            JOptionPane.showMessageDialog(this, razlog, naslov, JOptionPane.ERROR_MESSAGE);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
        // Runs even when nothing was deleted.
        osvjeziPopis();
    }

    private boolean potvrdi(String naslov, String naziv) {
        // The dispatcher rests so that Enter and Esc answer the confirm dialog instead of
        // triggering this form's buttons.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        int reply = JOptionPane.showConfirmDialog(this, Language.get("Stvarno želite obrisati") + " " + naziv + "?", naslov,
                JOptionPane.YES_NO_OPTION);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        return reply == JOptionPane.YES_OPTION;
    }

    private void poruka(String text) {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        JOptionPane.showMessageDialog(this, text, Language.get("Error"), JOptionPane.ERROR_MESSAGE);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
    }

    private void osvjeziPopis() {
        // The same index is reselected. After deleting row 3 of 10 it points to the former row 4;
        // if it falls past the end, doSearch's selection of row 0 stays.
        int row = rezLista.getSelectedRow();
        doSearch();
        if (row >= 0 && row < rezLista.getRowCount()) {
            rezLista.setRowSelectionInterval(row, row);
        }
    }

    void odaberiProizvodZaPriloge(int row) {
        Product p = productAt(row);
        if (p == null) {
            return;
        }
        // Choosing a product makes the tick columns editable (see isCellEditable).
        prilogZa = p;
        prilogNaslov.setText(Language.get("Prilozi za:") + " " + p.getString("name"));
        priloziModel.ucitaj();
    }

    /**
     * Stores the ticked side dishes of the chosen product, replacing what it had.
     */
    void spremiPriloge() {
        if (prilogZa == null) {
            return;
        }
        // All links of the product are deleted and the ticked ones inserted again in one
        // transaction, each with its own default flag.
        Base.openTransaction();
        ProductPrilog.delete("product_id = ?", prilogZa.getId());
        for (int i = 0; i < priloziModel.prilozi.size(); i++) {
            if (priloziModel.odabrani.get(i)) {
                ProductPrilog pp = new ProductPrilog();
                pp.set("product_id", prilogZa.getId());
                pp.set("prilog_id", priloziModel.prilozi.get(i).getId());
                pp.setBoolean("is_default", priloziModel.zadani.get(i));
                pp.saveIt();
            }
        }
        Base.commitTransaction();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        JOptionPane.showMessageDialog(this, Language.get("Prilog je dodan na normativ."));
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
    }

    private void zatvori() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        dispose();
    }

    /**
     * Products of the register's groups (all products without groups) whose name starts with the
     * text, or whose code does; side dishes only in prilozi mode's own list.
     */
    private class ProductsModel extends AbstractTableModel {

        /**
         * Read by productAt, so its order must match the rows.
         */
        final List<Product> products = new ArrayList<Product>();
        private final String[] columns = {Language.get("Sifra"), Language.get("Naziv"), Language.get("Grupa"), Language.get("Cijena")};

        ProductsModel(String txt, int nacin) {
            List<Product> all = new ArrayList<Product>();
            if (groups != null) {
                for (UProductGroup g : groups) {
                    all.addAll(g.getProducts());
                }
                // Products of all groups are merged and sorted by name, ignoring case;
                // String.valueOf turns a null name into "null".
                all.sort((a, b) -> String.valueOf(a.getString("name")).compareToIgnoreCase(String.valueOf(b.getString("name"))));
            } else {
                all.addAll(Product.<Product>findAll().orderBy("name"));
            }
            String t = txt.toLowerCase();
            for (Product p : all) {
                // In prilozi mode side dishes are left out here, because they appear in the
                // right-hand table.
                if (prilozi && p.getBoolean("is_prilog")) {
                    continue;
                }
                // By code the id is compared as text, so typing "1" matches ids 1, 10 and 125. By
                // name either the name or the long name may start with the text.
                String value = nacin == 1 ? String.valueOf(p.getId()) : String.valueOf(p.getString("name")).toLowerCase();
                String longName = String.valueOf(p.getString("name_long")).toLowerCase();
                if (value.startsWith(t) || (nacin == 0 && longName.startsWith(t))) {
                    products.add(p);
                }
            }
        }

        @Override
        public int getRowCount() {
            return products.size();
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
            Product p = products.get(row);
            switch (col) {
                case 0:
                    return p.getId();
                case 1:
                    return p.getString("name");
                case 2:
                    // The group is looked up on every render of this cell.
                    ProductGroup g = ProductGroup.findById(p.get("product_group_id"));
                    return g == null ? "" : g.getString("name");
                case 3:
                    return p.getBigDecimal("price");
                default:
                    return "";
            }
        }
    }

    /**
     * Every side dish, with whether the chosen product offers it and gives it by default.
     */
    private class PriloziModel extends AbstractTableModel {

        /**
         * Three parallel lists: the same index means the same side dish, its offered tick and its
         * default tick.
         */
        final List<Product> prilozi = new ArrayList<Product>();
        final List<Boolean> odabrani = new ArrayList<Boolean>();
        final List<Boolean> zadani = new ArrayList<Boolean>();
        private final String[] columns = {Language.get("Naziv"), Language.get("Odabrani"), Language.get("Zadani")};

        void ucitaj() {
            prilozi.clear();
            odabrani.clear();
            zadani.clear();
            // With no product chosen, every side dish is listed unticked.
            List<ProductPrilog> veze = prilogZa == null ? new ArrayList<ProductPrilog>()
                    : ProductPrilog.<ProductPrilog>find("product_id = ?", prilogZa.getId());
            List<Product> sviPrilozi = Product.find("is_prilog = 1").orderBy("name");
            for (Product p : sviPrilozi) {
                prilozi.add(p);
                boolean o = false;
                boolean z = false;
                // If several links name the same side dish, the last one sets the default flag.
                for (ProductPrilog pp : veze) {
                    if (p.getId().equals(pp.get("prilog_id"))) {
                        o = true;
                        z = pp.getBoolean("is_default");
                    }
                }
                odabrani.add(o);
                zadani.add(z);
            }
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return prilozi.size();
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
        public Class<?> getColumnClass(int col) {
            return col == 0 ? String.class : Boolean.class;
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Only the two tick columns can be edited, and only once a product is chosen.
            return col > 0 && prilogZa != null;
        }

        @Override
        public Object getValueAt(int row, int col) {
            switch (col) {
                case 0:
                    return prilozi.get(row).getString("name");
                case 1:
                    return odabrani.get(row);
                default:
                    return zadani.get(row);
            }
        }

        /**
         * A default side dish is offered too, and only one is the default.
         */
        @Override
        public void setValueAt(Object value, int row, int col) {
            // Example: ticking default on row 2 clears every default, then marks row 2 as both
            // default and offered; unticking "offered" also clears that row's default.
            boolean v = Boolean.TRUE.equals(value);
            if (col == 1) {
                odabrani.set(row, v);
                if (!v) {
                    zadani.set(row, false);
                }
            } else if (col == 2) {
                for (int i = 0; i < zadani.size(); i++) {
                    zadani.set(i, false);
                }
                zadani.set(row, v);
                if (v) {
                    odabrani.set(row, true);
                }
            }
            fireTableDataChanged();
        }
    }
}
