/*
 * Lists article groups sorted by name, each next to its live count of articles, and lets the user
 * add, rename or delete a group. The groups list feeds the inner table model. ucitaj reloads that
 * list from the database and tells the table to redraw, and it runs after every edit dialog closes
 * and after a delete. Insert, F5 and Escape act as the Add, Edit and Exit buttons through a key
 * dispatcher registered with the global focus manager. That dispatcher is taken off while a child
 * dialog or message is open, and removed for good when the dialog closes.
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
import java.util.ArrayList;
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
import rs.nom.dev.ugo.models.ArticleGroup;
import rs.nom.dev.ugo.util.Language;

/**
 * The groups of articles with how many articles each holds: a group is added, renamed, or
 * deleted when no article is in it.
 */
public class ArticleGroupsReview extends JDialog {

    /**
     * Holds the table's row order. A selected row index is used directly as an index into this
     * list, which works because the table has no row sorter.
     */
    private List<ArticleGroup> groups = new ArrayList<ArticleGroup>();
    private final JTable rezLista = new JTable();
    /**
     * This dispatcher is registered globally, so it must be removed when the dialog goes away or
     * it would keep receiving key events.
     */
    private KeyEventDispatcher dispi;
    private JButton add;
    private JButton edit;
    private JButton del;
    private JButton exit;

    public ArticleGroupsReview(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(Language.get("Pregled grupa artikala"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setBackground(new Color(245, 244, 231));
        getContentPane().setLayout(new BorderLayout(10, 10));

        rezLista.setModel(new GroupsModel());
        rezLista.setFont(new Font("Arial", Font.PLAIN, 16));
        rezLista.setRowHeight(28);
        rezLista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        rezLista.setFillsViewportHeight(true);
        getContentPane().add(new JScrollPane(rezLista), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new GridLayout(1, 4, 10, 10));
        buttons.setOpaque(false);
        buttons.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        add = button(Language.get("Dodaj nov(INS)"), new Color(92, 151, 70));
        edit = button(Language.get("Izmjeni"), new Color(62, 117, 167));
        del = button(Language.get("Briši"), new Color(255, 153, 0));
        exit = button(Language.get("Izlaz"), new Color(255, 72, 0));
        buttons.add(add);
        buttons.add(edit);
        buttons.add(del);
        buttons.add(exit);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        add.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The two-argument constructor gives a form for a new group with no parent frame.
                otvori(new ArticleGroupForm(null, true));
            }
        });
        edit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int row = rezLista.getSelectedRow();
                // Nothing happens when no row is selected, because getSelectedRow then gives -1.
                if (row >= 0) {
                    otvori(new ArticleGroupForm(groups.get(row), null, true));
                }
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
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                dispose();
            }
        });

        dispi = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                // Only key presses while this dialog is the active window are handled. Returning
                // false lets every other event go on normally, and returning true consumes the
                // handled keys.
                if (e.getID() != KeyEvent.KEY_PRESSED || !isActive()) {
                    return false;
                }
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_INSERT:
                        add.doClick();
                        return true;
                    case KeyEvent.VK_F5:
                        edit.doClick();
                        return true;
                    case KeyEvent.VK_ESCAPE:
                        exit.doClick();
                        return true;
                    default:
                        return false;
                }
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        // Closing with the window's close control bypasses the Exit button, so the dispatcher is
        // removed here as well.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent we) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            }
        });
        ucitaj();
        setSize(600, 500);
        setLocationRelativeTo(null);
    }

    private JButton button(String text, Color background) {
        JButton b = new JButton(text);
        b.setBackground(background);
        b.setForeground(Color.WHITE);
        b.setFont(new Font("Arial", Font.PLAIN, 16));
        // Buttons never take focus, so focus stays on the table and a click does not move the
        // keyboard selection.
        b.setFocusable(false);
        return b;
    }

    private void otvori(ArticleGroupForm form) {
        // The form is modal, so setVisible blocks until it closes and the shortcuts stay off
        // meanwhile. They are then restored and the list reloaded, so a new or renamed group
        // appears in name order.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        form.setVisible(true);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        ucitaj();
    }

    void ucitaj() {
        // Replaces the list with the result of a fresh query, so row indexes from before the
        // reload refer to the new list.
        groups = ArticleGroup.findAll().orderBy("name");
        ((AbstractTableModel) rezLista.getModel()).fireTableDataChanged();
    }

    /**
     * Deletes the group of the row, once confirmed; a group that still holds articles is kept.
     */
    boolean obrisi(int row) {
        // This check also covers the -1 that comes from an empty selection.
        if (row < 0 || row >= groups.size()) {
            return false;
        }
        ArticleGroup g = groups.get(row);
        // Shortcuts are off while the message or confirmation is open. The finally block restores
        // them on every way out, including when a query throws.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        try {
            // A group still used by any article is refused before the user is asked. For example,
            // a group holding 3 articles shows the error and returns false.
            if (Article.count("article_group_id = ?", g.getId()) > 0) {
                JOptionPane.showMessageDialog(this, Language.get("Brisanje nije moguće!"), Language.get("Error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (JOptionPane.showConfirmDialog(this, Language.get("Stvarno želite obrisati") + " " + g.getString("name") + "?",
                    Language.get("Briši"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return false;
            }
            Base.openTransaction();
            g.delete();
            Base.commitTransaction();
            ucitaj();
            return true;
        } finally {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    private class GroupsModel extends AbstractTableModel {

        private final String[] columns = {Language.get("Naziv grupe"), Language.get("Artikal")};

        @Override
        public int getRowCount() {
            return groups.size();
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
            ArticleGroup g = groups.get(row);
            // Column 1 runs a count query on each call, so the number reflects the database at the
            // moment the cell is drawn.
            return col == 0 ? g.getString("name") : Article.count("article_group_id = ?", g.getId());
        }
    }
}
