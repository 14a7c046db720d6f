/*
 * Lists the tables that have unbilled lines or are marked as held by a device, shows the lines of
 * the selected one, and lets the user open a table on this register or release every table. ucitaj
 * queries the tables into stolovi, which StoloviModel reads directly, and selecting a row makes
 * StavkeModel load that table's lines. Enter and Escape are caught by a key dispatcher registered
 * on the global focus manager. It must be removed whenever the dialog closes, or while another
 * dialog is up, otherwise it keeps clicking this dialog's buttons. OK either hands the table id to
 * Kasa and closes, or refuses when another device holds the table.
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

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.MsgBox;

/**
 * The tables that hold open lines or are held open by a device, with their totals and the
 * register or handheld holding each. A table is chosen to work on, or every table is unlocked.
 */
public class OpenTables extends JDialog {

    private final Kasa kasa;
    private KeyEventDispatcher dispi;
    /**
     * Rows of the last ucitaj query, shared by both table models; no row sorter is set, so a row
     * index of rezLista indexes this list directly.
     */
    private List<Map> stolovi = new ArrayList<Map>();
    private JTable rezLista;
    private JTable detalji;
    private JLabel ukupno;
    private JButton odaberi;
    private JButton otkljucaj;
    private JButton exit;

    public OpenTables(java.awt.Frame parent, boolean modal, Kasa kasa) {
        super(parent, modal);
        this.kasa = kasa;
        setTitle(Language.get("Otvoreni stolovi"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The components must exist before ucitaj, which writes the total label and selects the
        // first row.
        initComponents();
        ucitaj();

        // Registered on the application-wide KeyboardFocusManager, so it sees key presses until it
        // is removed; only presses are handled, with Escape clicking Izlaz and Enter clicking OK,
        // and true stops further dispatch of that key.
        dispi = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                if (e.getID() != KeyEvent.KEY_PRESSED) {
                    return false;
                }
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    exit.doClick();
                    return true;
                }
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    odaberi.doClick();
                    return true;
                }
                return false;
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        // The window's close button bypasses zatvori, so the dispatcher is removed here as well.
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

        rezLista = new JTable(new StoloviModel());
        rezLista.setFont(new Font("Arial", Font.PLAIN, 16));
        rezLista.setRowHeight(30);
        rezLista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Lines are loaded only once a selection change has settled; an empty selection passes -1,
        // which clears the lines.
        rezLista.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                ((StavkeModel) detalji.getModel()).ucitaj(rezLista.getSelectedRow());
            }
        });
        rezLista.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click acts like OK on the selected row.
                if (e.getClickCount() > 1) {
                    odaberi.doClick();
                }
            }
        });
        detalji = new JTable(new StavkeModel());
        detalji.setFont(new Font("Arial", Font.PLAIN, 14));
        detalji.setRowHeight(24);

        JPanel lists = new JPanel(new GridLayout(1, 2, 10, 10));
        lists.setOpaque(false);
        lists.add(new JScrollPane(rezLista));
        JPanel desno = new JPanel(new BorderLayout());
        desno.setOpaque(false);
        desno.add(new JLabel(Language.get("Detaljan pregled stolova")), BorderLayout.NORTH);
        desno.add(new JScrollPane(detalji), BorderLayout.CENTER);
        lists.add(desno);
        getContentPane().add(lists, BorderLayout.CENTER);

        ukupno = new JLabel();
        ukupno.setFont(new Font("Arial", Font.BOLD, 18));
        ukupno.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));
        getContentPane().add(ukupno, BorderLayout.NORTH);

        JPanel buttons = new JPanel(new GridLayout(1, 3, 10, 10));
        buttons.setOpaque(false);
        buttons.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        odaberi = button(Language.get("OK"), new Color(92, 151, 70));
        otkljucaj = button(Language.get("OTKLJUČAJ STOLOVE"), new Color(255, 153, 0));
        exit = button(Language.get("Izlaz"), new Color(255, 72, 0));
        buttons.add(odaberi);
        buttons.add(otkljucaj);
        buttons.add(exit);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        odaberi.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                odaberi(rezLista.getSelectedRow());
            }
        });
        otkljucaj.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dispatcher is taken off while the confirmation is up, so Enter and Escape
                // reach that dialog instead of clicking OK or Izlaz here; it is put back whatever
                // the answer.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                int reply = JOptionPane.showConfirmDialog(OpenTables.this, Language.get("Jeste li sigurni da želite otključati sve stolove?"),
                        Language.get("Otključaj stolove"), JOptionPane.YES_NO_OPTION);
                if (reply == JOptionPane.YES_OPTION) {
                    otkljucajSve();
                    JOptionPane.showMessageDialog(OpenTables.this, Language.get("Svi stolovi su otključani."));
                }
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            }
        });
        exit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                zatvori();
            }
        });

        setSize(1000, 600);
        setLocationRelativeTo(null);
    }

    private JButton button(String text, Color background) {
        JButton b = new JButton(text);
        b.setBackground(background);
        b.setForeground(Color.WHITE);
        b.setFont(new Font("Arial", Font.PLAIN, 18));
        // The buttons take no focus, so keyboard focus stays on the table list.
        b.setFocusable(false);
        return b;
    }

    /**
     * Reads the tables with open lines or held open, and the total of their open lines.
     */
    void ucitaj() {
        // The left joins keep tables with no lines, and COUNT(si.id) counts only lines meeting the
        // join conditions: unbilled, not canceled, positive amount and no osoba_id. COALESCE turns
        // a table without lines into a total of 0, so the BigDecimal parse below never sees null.
        // HAVING keeps a table when it has such lines or its opened value is not zero.
        stolovi = Base.findAll("SELECT t.id, t.name, t.opened, tg.name AS sala, COUNT(si.id) AS stavke, COALESCE(SUM(si.price), 0) AS ukupno"
                + " FROM tables t LEFT JOIN table_groups tg ON tg.id = t.table_group_id"
                + " LEFT JOIN orders o ON o.table_id = t.id"
                + " LEFT JOIN sale_items si ON si.order_id = o.id AND si.sale_id IS NULL AND si.canceled_by IS NULL AND si.amount > 0 AND si.osoba_id IS NULL"
                + " GROUP BY t.id, t.name, t.opened, tg.name, t.table_group_id"
                + " HAVING COUNT(si.id) > 0 OR t.opened <> 0"
                + " ORDER BY t.table_group_id, t.id");
        // Sums the totals of every listed table; totals of 12.50 and 7.00 show as 19.50.
        BigDecimal sum = BigDecimal.ZERO;
        for (Map m : stolovi) {
            sum = sum.add(new BigDecimal(m.get("ukupno").toString()));
        }
        ukupno.setText(Language.get("Ukupno na stolovima") + ": " + String.format("%.2f", sum));
        ((AbstractTableModel) rezLista.getModel()).fireTableDataChanged();
        // Selecting row 0 makes the selection listener load that table's lines; with no rows the
        // lines are cleared directly, since no selection event would do it.
        if (rezLista.getRowCount() > 0) {
            rezLista.setRowSelectionInterval(0, 0);
        } else {
            ((StavkeModel) detalji.getModel()).ucitaj(-1);
        }
    }

    /**
     * Opens the table of the row on this register; a table another register or handheld holds is
     * refused with the number of that device.
     */
    boolean odaberi(int row) {
        // Row -1 comes from OK or Enter with nothing selected and just returns false.
        if (row < 0 || row >= stolovi.size()) {
            return false;
        }
        Map m = stolovi.get(row);
        // opened holds the number of the device holding the table, or 0 when the table is free; a
        // table held under this register's own comp.broj may still be opened. For example, opened
        // 3 on register 1 is refused with a message ending in 3.
        int opened = ((Number) m.get("opened")).intValue();
        if (opened != 0 && opened != UgoConfig.readInt("comp.broj")) {
            MsgBox.show(Language.get("Stol je otvoren na kasa broj") + " " + opened, dispi);
            return false;
        }
        // Kasa gets the table id, not the row index, before the dialog closes.
        kasa.selectTable(((Number) m.get("id")).intValue());
        zatvori();
        return true;
    }

    /**
     * Releases every table, whatever device holds it.
     */
    void otkljucajSve() {
        // One statement clears opened on every row of tables, including tables not in the list;
        // the list is then read again, so tables that were only held by a device drop out.
        Base.openTransaction();
        Base.exec("UPDATE tables SET opened = 0");
        Base.commitTransaction();
        ucitaj();
    }

    private void zatvori() {
        // The dispatcher is registered globally and outlives the dialog, so it must be removed
        // before dispose.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        dispose();
    }

    /**
     * Reads stolovi on every call, so fireTableDataChanged after stolovi is reassigned is enough
     * to show the new rows.
     */
    private class StoloviModel extends AbstractTableModel {

        private final String[] columns = {Language.get("Stol"), "Sala", Language.get("Ukupno"), Language.get("Otvoren")};

        @Override
        public int getRowCount() {
            return stolovi.size();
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
            Map m = stolovi.get(row);
            switch (col) {
                case 0:
                    return m.get("name");
                case 1:
                    return m.get("sala");
                case 2:
                    // The total is parsed from its string form into BigDecimal, so whatever
                    // numeric type the query returns is formatted to two decimals.
                    return String.format("%.2f", new BigDecimal(m.get("ukupno").toString()));
                default:
                    // The last column shows the number of the holding device, blank when opened is
                    // 0.
                    int opened = ((Number) m.get("opened")).intValue();
                    return opened == 0 ? "" : String.valueOf(opened);
            }
        }
    }

    /**
     * The open lines of the table chosen in the list.
     */
    private class StavkeModel extends AbstractTableModel {

        /**
         * Replaced on each ucitaj rather than cleared, and left empty for an out-of-range row, so
         * no lines show.
         */
        private List<SaleItem> stavke = new ArrayList<SaleItem>();
        private final String[] columns = {Language.get("Naziv"), Language.get("Količina"), Language.get("Ukupno")};

        void ucitaj(int row) {
            stavke = new ArrayList<SaleItem>();
            if (row >= 0 && row < stolovi.size()) {
                // Uses the same line conditions as the query in ucitaj, so these prices add up to
                // the total shown in the table's row; lines are ordered by id.
                stavke = SaleItem.findBySQL("SELECT si.* FROM sale_items si JOIN orders o ON o.id = si.order_id"
                        + " WHERE o.table_id = ? AND si.sale_id IS NULL AND si.canceled_by IS NULL AND si.amount > 0 AND si.osoba_id IS NULL"
                        + " ORDER BY si.id", stolovi.get(row).get("id"));
            }
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return stavke.size();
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
            SaleItem si = stavke.get(row);
            switch (col) {
                case 0:
                    // The product is read on each call for the name column; a missing product
                    // shows a blank name.
                    Product p = Product.findById(si.get("product_id"));
                    return p == null ? "" : p.getString("name_long");
                case 1:
                    // Amount and price are shown with two decimals; price is the per-line value
                    // that the query in ucitaj sums into the table total.
                    return String.format("%.2f", si.getBigDecimal("amount"));
                default:
                    return String.format("%.2f", si.getBigDecimal("price"));
            }
        }
    }
}
