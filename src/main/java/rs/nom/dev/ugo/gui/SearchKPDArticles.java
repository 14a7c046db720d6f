/*
 * Shows articles with their KPD codes and lets the user change the code for one article or for a
 * whole article group at once. Each change to the search text calls doSearch, which builds a new
 * SearchModelKPDArticles from that text and selects the first row. A KeyboardFocusManager
 * dispatcher kept in dispi maps F5, F7, ESC, ENTER and the arrow keys to the buttons and table. It
 * is taken off while any nested modal dialog is open, put back when that dialog closes, and
 * removed for good on exit or window close. Both edit paths validate the code, save inside a
 * database transaction and then rerun the search.
 */
package rs.nom.dev.ugo.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.ArticleGroup;
import rs.nom.dev.ugo.util.Language;

/**
 * Pretraga i izmjena KPD šifara za ARTIKLE
 */
public class SearchKPDArticles extends javax.swing.JDialog {

    private javax.swing.JTextField jTextField1;
    private javax.swing.JTable rezLista;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JButton btnIzmjeniKPD;
    private javax.swing.JButton btnIzmjeniPoGrupama;
    private javax.swing.JButton btnIzlaz;

    /**
     * Registered on the application-wide focus manager, so it sees key presses before any
     * component does; kept in a field so every method can remove and re-add the same instance
     * whenever this dialog must give up the keyboard.
     */
    private java.awt.KeyEventDispatcher dispi;

    public SearchKPDArticles(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Must run after initComponents, because setupDialog starts with doSearch, which reads
        // jTextField1 and sets the model of rezLista.
        setupDialog();
    }

    private void initComponents() {
        jTextField1 = new javax.swing.JTextField();
        rezLista = new javax.swing.JTable();
        jScrollPane1 = new javax.swing.JScrollPane();
        jPanel1 = new javax.swing.JPanel();
        btnIzmjeniKPD = new javax.swing.JButton("Izmjeni KPD (F5)");
        btnIzlaz = new javax.swing.JButton(Language.get("Izlaz (ESC)"));

        setTitle("Pretraga KPD - Maloprodaja");
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setSize(900, 600);
        setLocationRelativeTo(null);

        getContentPane().setBackground(new java.awt.Color(245, 244, 231));
        // With a null layout every component needs explicit bounds; search box (y 10 to 50), table
        // (60 to 460) and button panel (470 to 560) are stacked to fit the fixed 900 by 600 size,
        // and nothing reflows on resize.
        getContentPane().setLayout(null);

        // jTextField1 (Search box)
        jTextField1.setBounds(10, 10, 870, 40);
        jTextField1.setFont(new java.awt.Font("Arial", 0, 18));
        getContentPane().add(jTextField1);

        // rezLista (Table)
        rezLista.setRowHeight(30);
        rezLista.setFont(new java.awt.Font("Arial", 0, 14));
        // Single selection matters because both ENTER and the edit button act on getSelectedRow
        // alone.
        rezLista.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        rezLista.setOpaque(true);
        rezLista.setFillsViewportHeight(true);
        rezLista.setBackground(java.awt.Color.WHITE);
        rezLista.getTableHeader().setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 14));

        jScrollPane1.setViewportView(rezLista);
        jScrollPane1.setBounds(10, 60, 870, 400);
        getContentPane().add(jScrollPane1);

        // jPanel1 (Buttons panel)
        jPanel1.setBounds(10, 470, 870, 90);
        jPanel1.setBackground(new java.awt.Color(245, 244, 231));
        jPanel1.setLayout(null);
        getContentPane().add(jPanel1);

        // btnIzmjeniKPD
        btnIzmjeniKPD.setBounds(10, 5, 200, 70);
        btnIzmjeniKPD.setBackground(new java.awt.Color(255, 153, 0));
        btnIzmjeniKPD.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 18));
        btnIzmjeniKPD.setForeground(java.awt.Color.WHITE);
        jPanel1.add(btnIzmjeniKPD);

        // btnIzmjeniPoGrupama
        btnIzmjeniPoGrupama = new javax.swing.JButton("Izmjeni po grupama (F7)");
        btnIzmjeniPoGrupama.setBounds(220, 5, 250, 70);
        btnIzmjeniPoGrupama.setBackground(new java.awt.Color(52, 152, 219));
        btnIzmjeniPoGrupama.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 16));
        btnIzmjeniPoGrupama.setForeground(java.awt.Color.WHITE);
        jPanel1.add(btnIzmjeniPoGrupama);

        // btnIzlaz
        btnIzlaz.setBounds(660, 5, 200, 70);
        btnIzlaz.setBackground(new java.awt.Color(255, 72, 0));
        btnIzlaz.setFont(new java.awt.Font("Arial", 0, 18));
        btnIzlaz.setForeground(java.awt.Color.WHITE);
        jPanel1.add(btnIzlaz);
    }

    private void setupDialog() {
        // Initial search
        doSearch();

        // Search on typing
        jTextField1.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                // Every insert or removal, including each typed character, runs a new database
                // query and replaces the table model, which drops the previous selection.
                doSearch();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                doSearch();
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent e) {
                doSearch();
            }
        });

        // Keyboard shortcuts
        dispi = new java.awt.KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(java.awt.event.KeyEvent e) {
                // Only KEY_PRESSED is handled; KEY_TYPED and KEY_RELEASED pass through untouched,
                // so typed characters still reach the focused search box.
                if (e.getID() != java.awt.event.KeyEvent.KEY_PRESSED) {
                    return false;
                }

                switch (e.getKeyCode()) {
                    case KeyEvent.VK_DOWN:
                        // Arrows are handled here only while the table lacks focus, typically
                        // while the search box has it; once the table is focused the event falls
                        // through with false and the table's own arrow handling moves the
                        // selection.
                        if (!rezLista.hasFocus() && rezLista.getRowCount() > 0) {
                            int i = rezLista.getSelectedRow();
                            i++;
                            // Wraps past the last row: with 5 rows and row 4 selected, i becomes 5
                            // and 5 % 5 = 0; with nothing selected (-1), i becomes 0.
                            i = i % rezLista.getRowCount();
                            rezLista.setRowSelectionInterval(i, i);
                            rezLista.requestFocus();
                        }
                        break;

                    case KeyEvent.VK_UP:
                        if (!rezLista.hasFocus() && rezLista.getRowCount() > 0) {
                            int i = rezLista.getSelectedRow();
                            i--;
                            // Adding the row count before the modulo keeps the index non-negative:
                            // with 5 rows and row 0 selected, (-1 + 5) % 5 = 4; with no selection,
                            // -2 gives (-2 + 5) % 5 = 3.
                            i = (i + rezLista.getRowCount()) % rezLista.getRowCount();
                            rezLista.setRowSelectionInterval(i, i);
                            rezLista.requestFocus();
                        }
                        break;

                    case KeyEvent.VK_F5:
                        // doClick runs the same action listeners as a mouse click; consuming and
                        // returning true stops the key from reaching the focused component.
                        btnIzmjeniKPD.doClick();
                        e.consume();
                        return true;

                    case KeyEvent.VK_F7:
                        btnIzmjeniPoGrupama.doClick();
                        e.consume();
                        return true;

                    case KeyEvent.VK_ESCAPE:
                        btnIzlaz.doClick();
                        e.consume();
                        return true;

                    case KeyEvent.VK_ENTER:
                        // ENTER opens the single-article editor only when a row is selected, but
                        // is consumed either way, so the table's default ENTER handling, which
                        // moves the selection down, never runs.
                        if (rezLista.getSelectedRow() >= 0) {
                            btnIzmjeniKPD.doClick();
                        }
                        e.consume();
                        return true;

                    default:
                        // Any other key press pulls focus back to the search box so the user can
                        // type without clicking; returning false lets the event continue through
                        // normal dispatch.
                        if (!jTextField1.hasFocus()) {
                            jTextField1.requestFocus();
                        }
                        break;
                }

                return false;
            }
        };

        // Registered globally, the dispatcher stays active for every window of the application
        // until it is removed.
        java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent we) {
                // Closing through the window frame bypasses btnIzlaz, so the dispatcher is removed
                // here too; DISPOSE_ON_CLOSE then disposes the dialog.
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            }
        });

        // Actions
        btnIzmjeniKPD.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                izmjeniKPD();
            }
        });

        btnIzmjeniPoGrupama.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                izmjeniPoGrupama();
            }
        });

        btnIzlaz.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Removed before dispose so that, once this dialog is gone, keys in other windows
                // are no longer redirected to its buttons.
                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                dispose();
            }
        });

        // Select first row
        if (rezLista.getRowCount() > 0) {
            rezLista.setRowSelectionInterval(0, 0);
        }
    }

    /**
     * Replaces the table contents with a fresh query for the current text; the model queries in
     * its constructor, so each call is one database round trip.
     */
    private void doSearch() {
        String criteria = jTextField1.getText();
        SearchModelKPDArticles model = new SearchModelKPDArticles(criteria);
        // A new model makes JTable rebuild its columns and forget earlier widths, so the widths
        // below are reapplied on every search.
        rezLista.setModel(model);
        
        // Guards getColumn against a model with fewer than four columns; SearchModelKPDArticles
        // reports four.
        if (rezLista.getColumnCount() >= 4) {
            rezLista.getColumnModel().getColumn(0).setPreferredWidth(150);
            rezLista.getColumnModel().getColumn(1).setPreferredWidth(300);
            rezLista.getColumnModel().getColumn(2).setPreferredWidth(100);
            rezLista.getColumnModel().getColumn(3).setPreferredWidth(150);
        }
        
        if (rezLista.getRowCount() > 0) {
            // Preselecting row 0 keeps ENTER and F5 usable right after a search; an empty result
            // leaves no row selected.
            rezLista.setRowSelectionInterval(0, 0);
        }
    }

    /**
     * Opens a modal editor for the selected article's KPD; the method blocks at setVisible until
     * that editor is disposed, then re-adds the dispatcher.
     */
    private void izmjeniKPD() {
        int selectedRow = rezLista.getSelectedRow();
        if (selectedRow == -1) {
            // The dispatcher is taken off around the warning so ESC or ENTER used to close the
            // message box are not turned into clicks on this dialog's buttons.
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            JOptionPane.showMessageDialog(this, "Odaberite artikal za izmjenu KPD!", "Upozorenje", JOptionPane.WARNING_MESSAGE);
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
            return;
        }

        // Get article from model
        SearchModelKPDArticles model = (SearchModelKPDArticles) rezLista.getModel();
        // The view row is used directly as the model index since the table has no row sorter;
        // getArticleAt returns null for an index out of range, handled below.
        Article article = model.getArticleAt(selectedRow);
        
        if (article == null) {
            return;
        }

        // Remove keyboard dispatcher temporarily
        java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

        // Create dialog for KPD editing
        JDialog editDialog = new JDialog(this, "Izmjena KPD", true);
        editDialog.setSize(450, 250);
        editDialog.setLocationRelativeTo(this);
        editDialog.getContentPane().setLayout(null);
        editDialog.getContentPane().setBackground(new java.awt.Color(245, 244, 231));

        // Article name label
        JLabel lblNazivLabel = new JLabel("Naziv:");
        lblNazivLabel.setBounds(20, 15, 60, 30);
        lblNazivLabel.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 14));
        editDialog.add(lblNazivLabel);

        JTextField txtNaziv = new JTextField(article.getString("name"));
        txtNaziv.setBounds(80, 15, 340, 35);
        txtNaziv.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 16));
        // The name is shown read-only; only the kpd attribute is ever written by this editor.
        txtNaziv.setEditable(false);
        txtNaziv.setBackground(new java.awt.Color(230, 230, 230));
        editDialog.add(txtNaziv);

        // KPD label and field
        JLabel lblKPD = new JLabel("KPD:");
        lblKPD.setBounds(20, 70, 150, 30);
        lblKPD.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 14));
        editDialog.add(lblKPD);

        // A null kpd shows as an empty field; saving it unchanged then stores an empty string
        // rather than null.
        JTextField txtKPD = new JTextField(article.getString("kpd") != null ? article.getString("kpd") : "");
        txtKPD.setBounds(180, 70, 240, 35);
        txtKPD.setFont(new java.awt.Font("Arial", 0, 16));
        editDialog.add(txtKPD);

        // Format info label
        JLabel lblKPDFormat = new JLabel("Format: XX.XX.XX (samo brojevi)");
        lblKPDFormat.setBounds(180, 105, 240, 20);
        lblKPDFormat.setFont(new java.awt.Font("Arial", java.awt.Font.ITALIC, 11));
        lblKPDFormat.setForeground(java.awt.Color.GRAY);
        editDialog.add(lblKPDFormat);

        // Save button
        JButton btnSpremi = new JButton("Spremi");
        btnSpremi.setBounds(100, 150, 120, 50);
        btnSpremi.setBackground(new java.awt.Color(92, 151, 70));
        btnSpremi.setForeground(java.awt.Color.WHITE);
        btnSpremi.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 16));
        editDialog.add(btnSpremi);

        // Cancel button
        JButton btnOdustani = new JButton("Odustani");
        btnOdustani.setBounds(230, 150, 120, 50);
        btnOdustani.setBackground(new java.awt.Color(255, 72, 0));
        btnOdustani.setForeground(java.awt.Color.WHITE);
        btnOdustani.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 16));
        editDialog.add(btnOdustani);

        // Save action
        btnSpremi.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Validate KPD format
                String kpdPattern = "^\\d{2}\\.\\d{2}\\.\\d{2}$";
                // The trimmed value is both validated and stored, so surrounding spaces never
                // reach the database.
                String kpdValue = txtKPD.getText().trim();
                
                // Allow empty KPD or the value 32.12.1
                if (!kpdValue.isEmpty() && !"32.12.1".equals(kpdValue) && !kpdValue.matches(kpdPattern)) {
                    JOptionPane.showMessageDialog(editDialog, 
                        "KPD mora biti u formatu XX.XX.XX (samo znamenke)!", 
                        "Greška", JOptionPane.ERROR_MESSAGE);
                    txtKPD.requestFocus();
                    return;
                }

                try {
                    // On any exception the transaction is rolled back, the error text is shown and
                    // the editor stays open for another try.
                    Base.openTransaction();
                    
                    article.setString("kpd", kpdValue);
                    article.saveIt();
                    
                    Base.commitTransaction();
                    
                    JOptionPane.showMessageDialog(editDialog, "KPD uspješno spremljen!", "Uspjeh", JOptionPane.INFORMATION_MESSAGE);
                    // dispose lets the blocked setVisible in izmjeniKPD return once this handler
                    // finishes; doSearch first reloads the list with the current search text and
                    // reselects the first row.
                    editDialog.dispose();
                    
                    // Refresh the search
                    doSearch();
                    
                } catch (Exception ex) {
                    Base.rollbackTransaction();
                    JOptionPane.showMessageDialog(editDialog, 
                        "Greška pri spremanju: " + ex.getMessage(), 
                        "Greška", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // Cancel action
        btnOdustani.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Nothing is saved; the edited text is discarded with the dialog.
                editDialog.dispose();
            }
        });

        // Register ESC and ENTER keys
        editDialog.getRootPane().registerKeyboardAction(
            ev -> btnOdustani.doClick(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW
        );

        // ENTER anywhere in the editor triggers save and ESC triggers cancel; these bindings only
        // take effect because the outer dispatcher was removed, since it would otherwise consume
        // both keys first.
        editDialog.getRootPane().registerKeyboardAction(
            ev -> btnSpremi.doClick(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW
        );

        // Show dialog
        editDialog.setVisible(true);

        // Re-register keyboard dispatcher
        java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
    }

    /**
     * Sets one KPD on every article of a chosen group, after a confirmation, inside a single
     * transaction; like izmjeniKPD it blocks until its editor is disposed.
     */
    private void izmjeniPoGrupama() {
        // Remove keyboard dispatcher temporarily
        java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

        // Create dialog for bulk KPD editing
        JDialog editDialog = new JDialog(this, "Izmjena KPD po grupama", true);
        editDialog.setSize(500, 280);
        editDialog.setLocationRelativeTo(this);
        editDialog.getContentPane().setLayout(null);
        editDialog.getContentPane().setBackground(new java.awt.Color(245, 244, 231));

        // Group label and combo box
        JLabel lblGrupa = new JLabel("Grupa artikala:");
        lblGrupa.setBounds(20, 20, 150, 30);
        lblGrupa.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 14));
        editDialog.add(lblGrupa);

        javax.swing.JComboBox<ArticleGroup> cmbGrupa = new javax.swing.JComboBox<>();
        
        // Load groups
        java.util.List<ArticleGroup> grupe = ArticleGroup.findAll().orderBy("name");
        // Groups are loaded once when the editor opens, ordered by name; the combo shows each
        // through its toString and preselects the first when the list is not empty.
        for (ArticleGroup ag : grupe) {
            cmbGrupa.addItem(ag);
        }
        
        cmbGrupa.setBounds(180, 20, 280, 35);
        cmbGrupa.setFont(new java.awt.Font("Arial", 0, 14));
        editDialog.add(cmbGrupa);

        // KPD label and field
        JLabel lblKPD = new JLabel("KPD:");
        lblKPD.setBounds(20, 80, 150, 30);
        lblKPD.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 14));
        editDialog.add(lblKPD);

        JTextField txtKPD = new JTextField();
        txtKPD.setBounds(180, 80, 280, 35);
        txtKPD.setFont(new java.awt.Font("Arial", 0, 16));
        editDialog.add(txtKPD);

        // Format info label
        JLabel lblKPDFormat = new JLabel("Format: XX.XX.XX (samo brojevi)");
        lblKPDFormat.setBounds(180, 115, 280, 20);
        lblKPDFormat.setFont(new java.awt.Font("Arial", java.awt.Font.ITALIC, 11));
        lblKPDFormat.setForeground(java.awt.Color.GRAY);
        editDialog.add(lblKPDFormat);

        // Save button
        JButton btnSpremi = new JButton("Spremi");
        btnSpremi.setBounds(120, 180, 120, 50);
        btnSpremi.setBackground(new java.awt.Color(92, 151, 70));
        btnSpremi.setForeground(java.awt.Color.WHITE);
        btnSpremi.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 16));
        editDialog.add(btnSpremi);

        // Cancel button
        JButton btnOdustani = new JButton("Odustani");
        btnOdustani.setBounds(260, 180, 120, 50);
        btnOdustani.setBackground(new java.awt.Color(255, 72, 0));
        btnOdustani.setForeground(java.awt.Color.WHITE);
        btnOdustani.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 16));
        editDialog.add(btnOdustani);

        // Save action
        btnSpremi.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Validate KPD format
                String kpdPattern = "^\\d{2}\\.\\d{2}\\.\\d{2}$";
                String kpdValue = txtKPD.getText().trim();
                
                // Unlike the single-article editor, an empty code is rejected here, so this path
                // cannot clear the KPD of a group.
                if (kpdValue.isEmpty()) {
                    JOptionPane.showMessageDialog(editDialog, 
                        "KPD je obavezan!", 
                        "Greška", JOptionPane.ERROR_MESSAGE);
                    txtKPD.requestFocus();
                    return;
                }
                
                // Same acceptance rule as the single editor: the literal 32.12.1 or the XX.XX.XX
                // digit pattern.
                if (!"32.12.1".equals(kpdValue) && !kpdValue.matches(kpdPattern)) {
                    JOptionPane.showMessageDialog(editDialog, 
                        "KPD mora biti u formatu XX.XX.XX (samo znamenke)!", 
                        "Greška", JOptionPane.ERROR_MESSAGE);
                    txtKPD.requestFocus();
                    return;
                }

                // Get selected group
                ArticleGroup selectedGroup = (ArticleGroup) cmbGrupa.getSelectedItem();
                // Null when no groups exist, since an empty combo has no selected item.
                if (selectedGroup == null) {
                    JOptionPane.showMessageDialog(editDialog, 
                        "Odaberite grupu artikala!", 
                        "Greška", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Confirm action
                int confirm = JOptionPane.showConfirmDialog(editDialog,
                    "Jeste li sigurni da želite izmjeniti KPD za SVE artikle u grupi '" + 
                    selectedGroup.getString("name") + "'?",
                    "Potvrda",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);

                // Choosing No or closing the confirmation returns without changes and leaves the
                // editor open.
                if (confirm != JOptionPane.YES_OPTION) {
                    return;
                }

                try {
                    // All updates share one transaction: if any save throws, the rollback also
                    // undoes the articles already saved in this loop, so the group is changed
                    // completely or not at all.
                    Base.openTransaction();
                    
                    // Find all articles in selected group
                    java.util.List<Article> articlesInGroup = Article.find(
                        "article_group_id = ?", selectedGroup.getId());
                    
                    // Counts saved articles for the success message; a group with no articles
                    // commits nothing and reports 0.
                    int updatedCount = 0;
                    for (Article a : articlesInGroup) {
                        a.setString("kpd", kpdValue);
                        a.saveIt();
                        updatedCount++;
                    }
                    
                    Base.commitTransaction();
                    
                    JOptionPane.showMessageDialog(editDialog, 
                        "KPD uspješno ažuriran za " + updatedCount + " artikala u grupi '" + 
                        selectedGroup.getString("name") + "'!", 
                        "Uspjeh", JOptionPane.INFORMATION_MESSAGE);
                    // As in izmjeniKPD, the search reruns before the blocked setVisible returns
                    // and the dispatcher is re-added.
                    editDialog.dispose();
                    
                    // Refresh the search
                    doSearch();
                    
                } catch (Exception ex) {
                    Base.rollbackTransaction();
                    JOptionPane.showMessageDialog(editDialog, 
                        "Greška pri spremanju: " + ex.getMessage(), 
                        "Greška", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // Cancel action
        btnOdustani.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editDialog.dispose();
            }
        });

        // Register ESC and ENTER keys
        editDialog.getRootPane().registerKeyboardAction(
            ev -> btnOdustani.doClick(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW
        );

        // Same ENTER and ESC bindings as the single editor, effective only while the outer
        // dispatcher is removed.
        editDialog.getRootPane().registerKeyboardAction(
            ev -> btnSpremi.doClick(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW
        );

        // Show dialog
        editDialog.setVisible(true);

        // Re-register keyboard dispatcher
        java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
    }
}
