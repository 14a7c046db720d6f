/*
 * Shows the KPD code list from `KPDLoader` in a table filtered by a search field. In selection
 * mode it also returns the code the user picks. The constructor builds the widgets, loads every
 * item into `allStavke` and fills the table unfiltered. Each key release in the search field
 * rebuilds the table rows from `allStavke`. In selection mode, double click, Enter or the select
 * button runs `selectCurrentRow`, which stores the first-column code and disposes. The modal
 * `setVisible(true)` in `showSelectionDialog` then returns and that code is read.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import rs.nom.dev.ugo.eracun.KPDLoader;
import rs.nom.dev.ugo.eracun.KPDStavka;

public class KPDHelpDialog extends JDialog {

    private JTable table;
    private DefaultTableModel tableModel;
    private JTextField txtSearch;
    /**
     * Holds the full loaded list. Table rows are only a filtered copy of it, rebuilt on every
     * search.
     */
    private List<KPDStavka> allStavke = new ArrayList<>();
    /**
     * Remains null if the dialog closes by Escape or the close button, or if it is in view mode.
     */
    private String selectedSifra = null; // Za selection mode

    /**
     * Fixed for the dialog's lifetime. `initComponents` reads it once to decide whether the select
     * button and Enter bindings exist.
     */
    private boolean selectionMode = false; // Jel dialog u režimu za izbor

    public KPDHelpDialog(Frame parent) {
        this(parent, false); // Default: view mode
    }

    public KPDHelpDialog(Frame parent, boolean selectionMode) {
        super(parent, "Kpd sve šifre + kontrola - Klasifikacija proizvoda po djelatnostima", true);
        // Must be assigned before `initComponents`, which branches on it.
        this.selectionMode = selectionMode;
        // This order matters: `initComponents` creates `table` and `tableModel`, `loadKPDCodes`
        // fills `allStavke`, and `populateTable` needs both.
        initComponents();
        loadKPDCodes();
        populateTable("");
    }

    private void initComponents() {
        setLayout(new BorderLayout(10, 10));
        setSize(1000, 700);
        setLocationRelativeTo(getParent());

        // Search panel
        JPanel searchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
        searchPanel.setBorder(new EmptyBorder(10, 10, 0, 10));

        JLabel lblSearch = new JLabel("🔍 Pretraga:");
        lblSearch.setFont(new Font(Font.DIALOG, Font.BOLD, 14));
        searchPanel.add(lblSearch);

        txtSearch = new JTextField(40);
        txtSearch.setFont(new Font(Font.DIALOG, Font.PLAIN, 14));
        txtSearch.setToolTipText("Pretraži po šifri, kategoriji ili nazivu");
        txtSearch.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                // Refilters on every key release, including arrow and shift keys, and each time
                // replaces all rows and the selection.
                populateTable(txtSearch.getText().trim());
            }
        });
        searchPanel.add(txtSearch);

        JLabel lblInfo = new JLabel("(pretraži po šifri, kategoriji ili nazivu)");
        lblInfo.setFont(new Font(Font.DIALOG, Font.ITALIC, 12));
        lblInfo.setForeground(Color.GRAY);
        searchPanel.add(lblInfo);

        add(searchPanel, BorderLayout.NORTH);

        // Table
        String[] columnNames = {"Službena šifra (xx.xx.xx)", "Naziv"};
        tableModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Cells are read-only, so a double click reaches the selection listener instead of
                // opening an editor.
                return false;
            }
        };

        table = new JTable(tableModel);
        table.setFont(new Font(Font.DIALOG, Font.PLAIN, 13));
        table.setRowHeight(28);
        // Single selection guarantees that `getSelectedRow` names the one row to return.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Postavi širine kolona
        table.getColumnModel().getColumn(0).setPreferredWidth(150);
        table.getColumnModel().getColumn(0).setMaxWidth(180);
        table.getColumnModel().getColumn(1).setPreferredWidth(700); // Kolona 1 je šira

        // Header
        JTableHeader header = table.getTableHeader();
        header.setFont(new Font(Font.DIALOG, Font.BOLD, 14));
        header.setBackground(new Color(52, 152, 219));
        header.setForeground(Color.WHITE);

        // Cell renderer - naizmjenične boje redova
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                // The renderer component is reused for every cell, so both colours are set on each
                // branch. Otherwise one row's colours would carry over to the next.
                Component c = super.getTableCellRendererComponent(table, value,
                        isSelected, hasFocus, row, column);

                if (!isSelected) {
                    // Stripes follow the view row index: rows 0, 2, 4 are white and rows 1, 3, 5
                    // are pale blue, whatever the filter left.
                    c.setBackground(row % 2 == 0 ? Color.WHITE : new Color(240, 248, 255));
                    c.setForeground(Color.BLACK);
                } else {
                    c.setBackground(new Color(52, 152, 219));
                    c.setForeground(Color.WHITE);
                }

                return c;
            }
        });

        // Dupli klik - u selection mode vrati šifru
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The first click of a double click has already selected the row, so
                // `selectCurrentRow` sees it.
                if (e.getClickCount() == 2 && selectionMode) {
                    selectCurrentRow();
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(new EmptyBorder(10, 10, 10, 10));
        add(scrollPane, BorderLayout.CENTER);

        // Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 10));
        buttonPanel.setBorder(new EmptyBorder(0, 10, 10, 10));

        // Ako je u selection mode, prikaži "Odaberi" dugme
        if (selectionMode) {
            JButton btnSelect = new JButton("✓ Odaberi");
            btnSelect.setFont(new Font(Font.DIALOG, Font.BOLD, 16));
            btnSelect.setPreferredSize(new Dimension(150, 45));
            btnSelect.setBackground(new Color(46, 204, 113));
            btnSelect.setForeground(Color.WHITE);
            btnSelect.setFocusPainted(false);
            btnSelect.addActionListener(e -> selectCurrentRow());
            buttonPanel.add(btnSelect);
        }

        JButton btnClose = new JButton("Zatvori");
        btnClose.setFont(new Font(Font.DIALOG, Font.BOLD, 14));
        btnClose.setPreferredSize(new Dimension(120, 40));
        btnClose.setBackground(new Color(149, 165, 166));
        btnClose.setForeground(Color.WHITE);
        btnClose.addActionListener(e -> dispose());
        buttonPanel.add(btnClose);

        add(buttonPanel, BorderLayout.SOUTH);

        // Escape - zatvori dialog
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Enter - u selection mode odaberi
        if (selectionMode) {
            // The root-pane binding handles Enter while focus is outside the table, such as in the
            // search field.
            getRootPane().registerKeyboardAction(e -> selectCurrentRow(),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
            // JTable's own input map binds Enter to moving to the next row. Registering on the
            // table itself takes priority over that, so Enter selects instead.
            table.registerKeyboardAction(e -> selectCurrentRow(),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
    }

    /**
     * Odaberi trenutno selektovani red i zatvori dialog
     */
    private void selectCurrentRow() {
        // The view row index is used directly as a model index. This holds only because no row
        // sorter is installed on the table.
        int selectedRow = table.getSelectedRow();
        if (selectedRow >= 0) {
            // Column 0 holds `getSifra()`, as added in `populateTable`.
            selectedSifra = (String) tableModel.getValueAt(selectedRow, 0);
            System.out.println("KPD - Odabrana šifra: " + selectedSifra);
            dispose();
        } else {
            JOptionPane.showMessageDialog(this,
                    "Molimo odaberite stavku iz tablice!",
                    "KPD - Upozorenje",
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    private void loadKPDCodes() {
        // After a failed load the list stays empty, so the table shows no rows.
        allStavke.clear();

        // Koristi KPDLoader
        KPDLoader loader = KPDLoader.getInstance();

        // Success replaces the list reference with the loader's list rather than copying the items
        // into the cleared one.
        if (loader.load()) {
            // Uspešno učitan
            allStavke = loader.getAll();
            System.out.println("Kpd sve šifre + kontrola - Učitano " + allStavke.size() + " KPD stavki iz Excel datoteke");
        } else {
            // Greška
            String error = loader.getLoadError();
            System.err.println("Kpd sve šifre + kontrola - Greška: " + error);
            // Runs from the constructor, so this error box appears before the dialog itself is
            // shown.
            JOptionPane.showMessageDialog(this,
                    "Greška pri učitavanju KPD.xls:\n" + error,
                    "KPD - Greška",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void populateTable(String filter) {
        // Clears all rows first, so each call rebuilds the table from `allStavke` instead of
        // narrowing the previous result.
        tableModel.setRowCount(0);
        // Filtering is a case-insensitive substring match. " AB " becomes "ab" and matches any
        // field containing "Ab", "aB" or "AB".
        String filterLower = filter.toLowerCase().trim();

        for (KPDStavka stavka : allStavke) {
            // An empty filter matches every item, which is how the constructor's
            // `populateTable("")` shows the whole list.
            boolean matches = filterLower.isEmpty();

            if (!matches) {
                // Code, category and name are checked in that order, and null fields are skipped.
                // A row can match on the category even though that column is not displayed.
                if (stavka.getSifra() != null && stavka.getSifra().toLowerCase().contains(filterLower)) {
                    matches = true;
                } else if (stavka.getKategorija() != null && stavka.getKategorija().toLowerCase().contains(filterLower)) {
                    matches = true;
                } else if (stavka.getNaziv() != null && stavka.getNaziv().toLowerCase().contains(filterLower)) {
                    matches = true;
                }
            }

            if (matches) {
                tableModel.addRow(new Object[]{
                    stavka.getSifra(),
                    stavka.getNaziv()
                });
            }
        }

        // Preselecting the first match lets Enter or the select button work right after typing,
        // without a click.
        if (table.getRowCount() > 0) {
            table.setRowSelectionInterval(0, 0);
        }
    }

    /**
     * Vrati odabranu šifru (samo u selection mode)
     */
    public String getSelectedSifra() {
        // Only `selectCurrentRow` sets this, so it is null unless a row was chosen in selection
        // mode.
        return selectedSifra;
    }

    /**
     * Pregled KPD šifri (samo za čitanje)
     */
    public static void showDialog(Frame parent) {
        KPDHelpDialog dialog = new KPDHelpDialog(parent, false);
        dialog.setVisible(true);
    }

    /**
     * Odabir KPD šifre (vraća odabranu šifru)
     */
    public static String showSelectionDialog(Frame parent) {
        // Builds a new dialog on each call, so the items are loaded again each time.
        KPDHelpDialog dialog = new KPDHelpDialog(parent, true);
        // Blocks until the dialog is disposed by selection, Escape or the close button.
        dialog.setVisible(true);
        return dialog.getSelectedSifra();
    }

    /**
     * Statička metoda za validaciju KPD šifre
     */
    public static boolean validateSifra(String sifra) {
        // Delegates entirely to the loader and creates no dialog.
        return KPDLoader.getInstance().exists(sifra);
    }
}
