/*
 * Searches stock documents (Receiving rows) by text and receiving type. doSearch() builds a new
 * table model each time the text or the type changes, then selects the first row. The buttons act
 * on the selected row through receivingAt(), which reads the Receiving from the current model.
 * proknjizi() posts or unposts a document in one transaction and then searches again. A global
 * KeyEventDispatcher turns Escape into the exit button; it is removed while ReceivingForm is open
 * and when the dialog exits or closes.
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
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.Receiving;
import rs.nom.dev.ugo.models.ReceivingItem;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.print.AsciiDocMakerRetail;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.util.Language;

/**
 * The stock documents of a type (receipts, write-offs, returns, transfers, inventories), found
 * by an article's name or barcode. A document is posted (its quantities go into stock and its
 * selling prices onto the articles), unposted, edited in ReceivingForm or printed.
 */
public class ReceivingSearch extends JDialog {

    /**
     * May be null. proknjizi() then takes the user from other sources.
     */
    private final Kasa kasa;
    /**
     * Registered on the global KeyboardFocusManager, so it sees key presses in every window until
     * it is removed.
     */
    private KeyEventDispatcher dispi;
    private JTextField jTextField1;
    private JComboBox<String> tip;
    /**
     * One map per receiving_types row, in id order. Combo index i pairs with tipovi.get(i), whose
     * id selects the documents.
     */
    private List<Map> tipovi;
    private JTable rezLista;
    private JButton proknjizi;
    private JButton otknjizi;
    private JButton edit;
    private JButton print;
    private JButton exit;

    public ReceivingSearch(java.awt.Frame parent, boolean modal, Kasa kasa) {
        super(parent, modal);
        this.kasa = kasa;
        setTitle(Language.get("Pretraga(naziv/barcode) i pregled primki/otpisa/povr/medjuskl"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        initComponents();
        // First search, with empty text and the first type selected.
        doSearch();

        dispi = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                // Only KEY_PRESSED is handled. Returning true consumes the Escape, so no component
                // receives it; all other keys pass on.
                if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    exit.doClick();
                    return true;
                }
                return false;
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        // Covers closing from the title bar. The exit button removes the dispatcher itself before
        // dispose().
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent we) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            }
        });
    }

    private void initComponents() {
        getContentPane().setBackground(new Color(245, 244, 231));
        getContentPane().setLayout(new BorderLayout(10, 10));

        JPanel top = new JPanel(new BorderLayout(10, 0));
        top.setOpaque(false);
        top.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        jTextField1 = new JTextField();
        jTextField1.setFont(new Font("Arial", Font.PLAIN, 18));
        top.add(jTextField1, BorderLayout.CENTER);
        tip = new JComboBox<String>();
        // Each row comes back as a map keyed by column name, id and name here.
        tipovi = Base.findAll("SELECT id, name FROM receiving_types ORDER BY id");
        for (Map t : tipovi) {
            tip.addItem((String) t.get("name"));
        }
        tip.setFont(new Font("Arial", Font.PLAIN, 16));
        top.add(tip, BorderLayout.EAST);
        getContentPane().add(top, BorderLayout.NORTH);

        rezLista = new JTable();
        rezLista.setFont(new Font("Arial", Font.PLAIN, 15));
        rezLista.setRowHeight(26);
        rezLista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        rezLista.setFillsViewportHeight(true);
        // A double-click acts as the Edit button.
        rezLista.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() > 1) {
                    edit.doClick();
                }
            }
        });
        getContentPane().add(new JScrollPane(rezLista), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new GridLayout(1, 5, 10, 10));
        buttons.setOpaque(false);
        buttons.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        proknjizi = button(Language.get("Proknjiži"), Language.get("Proknjiži označenu primku"), new Color(92, 151, 70));
        otknjizi = button(Language.get("Otknjiži"), Language.get("Otknjiži označenu primku"), new Color(255, 153, 0));
        edit = button(Language.get("Izmjeni"), Language.get("Izmjeni označenu primku"), new Color(62, 117, 167));
        print = button(Language.get("Ispis"), null, new Color(62, 117, 167));
        exit = button(Language.get("Izlaz"), null, new Color(255, 72, 0));
        buttons.add(proknjizi);
        buttons.add(otknjizi);
        buttons.add(edit);
        buttons.add(print);
        buttons.add(exit);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        // Every edit of the text, typed or pasted, reruns the search straight away.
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
        // Choosing another type reruns the search.
        tip.addActionListener(e -> doSearch());
        proknjizi.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                proknjizi(rezLista.getSelectedRow(), true);
            }
        });
        otknjizi.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                proknjizi(rezLista.getSelectedRow(), false);
            }
        });
        edit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Receiving r = receivingAt(rezLista.getSelectedRow());
                if (r == null) {
                    return;
                }
                // Taken off while ReceivingForm is shown, so an Escape there can't also click this
                // dialog's exit. It is added back afterwards, and the list is refreshed to show
                // any changes.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                new ReceivingForm(r, null, true, kasa, r.getInteger("type")).setVisible(true);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                doSearch();
            }
        });
        print.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Receiving r = receivingAt(rezLista.getSelectedRow());
                if (r != null) {
                    UgoPrintClient.sendToPrint(AsciiDocMakerRetail.makeReceivingLabelsMini(r));
                }
            }
        });
        exit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                dispose();
            }
        });

        setSize(1000, 600);
        setLocationRelativeTo(null);
    }

    /**
     * Not focusable, so clicking a button leaves focus in the search field and typing keeps going
     * there.
     */
    private JButton button(String text, String tooltip, Color background) {
        JButton b = new JButton(text);
        b.setToolTipText(tooltip);
        b.setBackground(background);
        b.setForeground(Color.WHITE);
        b.setFont(new Font("Arial", Font.PLAIN, 18));
        b.setFocusable(false);
        return b;
    }

    /**
     * The documents of the chosen type holding an article whose name (or barcode, for digits)
     * contains the text typed; all of them without text.
     */
    void doSearch() {
        // Falls back to type 0 when there are no types or nothing is selected. Otherwise the
        // selected index gives the id from the row at that index. Casting through Number accepts
        // whatever numeric class the driver returns.
        int type = tipovi.isEmpty() || tip.getSelectedIndex() < 0 ? 0 : ((Number) tipovi.get(tip.getSelectedIndex()).get("id")).intValue();
        // A new model per search. receivingAt() reads from the current model, so row indexes
        // always refer to this result.
        rezLista.setModel(new SearchModelReceivings(jTextField1.getText().trim(), type));
        if (rezLista.getRowCount() > 0) {
            rezLista.setRowSelectionInterval(0, 0);
        }
    }

    void setCriteria(String text) {
        jTextField1.setText(text);
    }

    private Receiving receivingAt(int row) {
        // -1 (no selection) or a row past the end gives null, and the callers then do nothing.
        if (row < 0 || row >= rezLista.getRowCount()) {
            return null;
        }
        return ((SearchModelReceivings) rezLista.getModel()).receivings.get(row);
    }

    /**
     * Posts the document of the row: each line's quantity is added to its article's stock and its
     * selling price becomes the article's. Unposting takes the quantities out again. A document
     * already in the state asked is left alone.
     */
    void proknjizi(int row, boolean knjizi) {
        Receiving r = receivingAt(row);
        // Leaving a document already in the asked state alone keeps a second post from adding its
        // quantities twice.
        if (r == null || r.getBoolean("posted") == knjizi) {
            return;
        }
        // The user is tried from kasa, then UgoRetail, then UgoDesktopView. If all give null,
        // modified_by is stored as null.
        User user = kasa != null ? kasa.getUser() : UgoRetail.getUser();
        if (user == null) {
            user = UgoDesktopView.getUser();
        }
        // The article updates and the document's posted flag are committed together at the end.
        Base.openTransaction();
        for (ReceivingItem ri : ReceivingItem.<ReceivingItem>find("receiving_id = ?", r.getId())) {
            Article a = Article.findById(ri.get("article_id"));
            // Lines with no article or no amount are skipped and change nothing.
            if (a == null || ri.getBigDecimal("amount") == null) {
                continue;
            }
            // Missing stock counts as zero. With stock 5 and a line of 3, posting gives 8 and
            // unposting then brings it back to 5. With null stock and a line of 2.5, posting gives
            // 2.5.
            BigDecimal stanje = a.getBigDecimal("amount") == null ? BigDecimal.ZERO : a.getBigDecimal("amount");
            a.setBigDecimal("amount", knjizi ? stanje.add(ri.getBigDecimal("amount")) : stanje.subtract(ri.getBigDecimal("amount")));
            // The price is set only when posting. Unposting leaves the selling price as it is.
            if (knjizi && ri.getBigDecimal("price_sell") != null) {
                a.setBigDecimal("price_sell", ri.getBigDecimal("price_sell"));
            }
            a.saveIt();
        }
        r.setBoolean("posted", knjizi);
        r.setTimestamp("modified", new Date());
        r.setString("modified_by", user == null ? null : user.getString("full_name"));
        r.saveIt();
        Base.commitTransaction();
        doSearch();
        // doSearch() selects row 0, so this puts the selection back on the same row index. If the
        // list got shorter, row 0 stays selected.
        if (row < rezLista.getRowCount()) {
            rezLista.setRowSelectionInterval(row, row);
        }
    }
}
