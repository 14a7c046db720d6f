/*
 * Shows the operator's receipts of a chosen day through SearchModelTips; changeDay reloads the
 * model for that date and user and selects the first row. Each button works on the selected row:
 * adding a tip goes through dodajNapojnicu and dodaj into model.dodajNapojnicu, then fiskalizuj;
 * Storno goes through model.stornirajNapojnicu; Fiskaliziraj reports an unreported tip again.
 * Every path ends in porukaFiskalizacije, which rereads the tip and says whether reporting
 * succeeded. A global KeyEventDispatcher turns Escape into Exit; it is removed while the nested
 * dialogs of adding are open and when the form closes.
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
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import org.jdesktop.swingx.JXDatePicker;

import rs.nom.dev.tsk.KeyPadPanelNapojnica;
import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.Tip;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.MsgBox;

/**
 * Tips of the operator's receipts of a day: a tip is added to a receipt, cancelled, or reported
 * to the tax authority again. The tips counterpart of BillingSumForm. The operator is the user
 * given, or the register's when none is.
 */
public class TipsSumForm extends JDialog {

    /**
     * Null when neither u nor kasa supplies a user; it is passed on to the model as it is.
     */
    private final User user;
    private final SearchModelTips model = new SearchModelTips();
    /**
     * Registered with the process-wide KeyboardFocusManager, so while registered it sees Escape in
     * every window, not only this one. That is why it is removed around nested dialogs and on
     * every way of closing.
     */
    private KeyEventDispatcher dispi;

    private JXDatePicker jXDatePicker1;
    private JTable rezLista;
    private JButton dodaj;
    private JButton storno;
    private JButton fiskaliziraj;
    private JButton exit;

    public TipsSumForm(java.awt.Frame parent, boolean modal, Kasa kasa, boolean retail, User u) {
        super(parent, modal);
        // A given user wins over the register's user.
        this.user = u != null ? u : (kasa != null ? kasa.getUser() : null);
        setTitle(Language.get("Dodavanje i pregled napojnica"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        initComponents();

        dispi = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // doClick runs the Exit handler, which removes this dispatcher and disposes
                    // the form; returning true stops the Escape press from reaching any other
                    // component.
                    exit.doClick();
                    return true;
                }
                return false;
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        // Closing from the title bar does not go through the Exit button, so this removes the
        // dispatcher on that path.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent we) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            }
        });
        // Either static flag is enough to disable adding and cancelling; Fiskaliziraj and Exit
        // stay enabled.
        boolean restricted = Maloprodaja.restricted || UgoDesktop.restricted;
        dodaj.setEnabled(!restricted);
        storno.setEnabled(!restricted);
        // Called after initComponents because changeDay needs rezLista to exist.
        changeDay(new Date());
    }

    private void initComponents() {
        getContentPane().setBackground(new Color(245, 244, 231));
        getContentPane().setLayout(new BorderLayout(10, 10));

        jXDatePicker1 = new JXDatePicker();
        jXDatePicker1.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
        jXDatePicker1.setDate(new Date());
        // Picking another date reloads the grid for that day and the same user.
        jXDatePicker1.addActionListener(e -> changeDay(jXDatePicker1.getDate()));
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        top.add(jXDatePicker1, BorderLayout.WEST);
        getContentPane().add(top, BorderLayout.NORTH);

        rezLista = new JTable(model);
        rezLista.setFont(new Font("Arial", Font.PLAIN, 15));
        rezLista.setRowHeight(26);
        // Single selection means each handler works on exactly one receipt row, or on none when
        // getSelectedRow returns -1.
        rezLista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        rezLista.setFillsViewportHeight(true);
        getContentPane().add(new JScrollPane(rezLista), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new GridLayout(1, 4, 10, 10));
        buttons.setOpaque(false);
        buttons.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        dodaj = button(Language.get("Dod Napoj"), new Color(92, 151, 70));
        storno = button(Language.get("Storno"), new Color(255, 153, 0));
        fiskaliziraj = button(Language.get("Fiskaliziraj"), new Color(0, 0, 0));
        exit = button(Language.get("Izlaz"), new Color(255, 72, 0));
        buttons.add(dodaj);
        buttons.add(storno);
        buttons.add(fiskaliziraj);
        buttons.add(exit);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        dodaj.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dodajNapojnicu();
            }
        });
        storno.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int row = rezLista.getSelectedRow();
                Tip t = model.stornirajNapojnicu(row, -1, true);
                // A null result shows no message.
                if (t != null) {
                    porukaFiskalizacije(t);
                }
            }
        });
        fiskaliziraj.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Tip t = model.getTip(rezLista.getSelectedRow());
                // Only tips whose fiskalizirana flag is false are reported again; for an already
                // reported tip the button does nothing and shows no message.
                if (t != null && !t.getBoolean("fiskalizirana")) {
                    t.fiskalizuj();
                    porukaFiskalizacije(t);
                    model.fireTableDataChanged();
                }
            }
        });
        exit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dispatcher is removed before dispose; otherwise it would keep catching
                // Escape after the form is gone.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                dispose();
            }
        });

        setSize(900, 600);
        setLocationRelativeTo(null);
    }

    private JButton button(String text, Color background) {
        JButton b = new JButton(text);
        b.setBackground(background);
        b.setForeground(Color.WHITE);
        b.setFont(new Font("Tahoma", Font.PLAIN, 18));
        return b;
    }

    void changeDay(Date day) {
        model.changeDay(day, user);
        // Selecting row 0 gives the buttons a target without a click; an empty day leaves no
        // selection, so the handlers that check the row return early.
        if (rezLista.getRowCount() > 0) {
            rezLista.setRowSelectionInterval(0, 0);
        }
    }

    /**
     * Asks for the tip of the selected receipt and how it was paid (as the receipt, or another
     * way), stores it and reports it.
     */
    private void dodajNapojnicu() {
        int row = rezLista.getSelectedRow();
        if (row < 0) {
            return;
        }
        Sale sale = model.sales.get(row);
        // Removed so that Escape inside the keypad, payment choice or checkout dialogs is not
        // turned into this form's Exit. The finally block adds it back on every way out, including
        // the early returns and exceptions.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        try {
            // signum ignores scale, so a price of 0 or 0.00 both stop here.
            if (sale.getBigDecimal("price").signum() == 0) {
                MsgBox.show(Language.get("Račun je 0, pa se ne može unjeti napojnica."), null);
                return;
            }
            KeyPadPanelNapojnica kp = new KeyPadPanelNapojnica(null, true, true, true, sale.getBigDecimal("price"));
            kp.setVisible(true);
            BigDecimal iznos = kp.unesenaVrijednost;
            // A null amount, when the keypad is closed without a value, or a zero or negative
            // amount ends without storing anything.
            if (iznos == null || iznos.signum() <= 0) {
                return;
            }
            // The tip takes the receipt's own payment type unless the operator chooses a different
            // way below.
            long paymentTypeId = sale.getLong("payment_type_id");
            NapojnicNacinPlacanjaOdabir odabir = new NapojnicNacinPlacanjaOdabir(null, true);
            odabir.setVisible(true);
            if (!odabir.istiRazlicitNacinPlacanja) {
                Checkout c = new Checkout(null, true, 7, null, true);
                c.setVisible(true);
                // A null paymentType means checkout was dismissed, so no tip is stored even though
                // an amount was entered.
                if (c.paymentType == null) {
                    return;
                }
                paymentTypeId = c.paymentType.getLongId();
            }
            porukaFiskalizacije(dodaj(row, iznos, paymentTypeId));
        } finally {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        }
    }

    /**
     * Stores the tip on the receipt of the row and reports it.
     */
    Tip dodaj(int row, BigDecimal iznos, long paymentTypeId) {
        // The tip is reported straight after it is stored, and only the row of its receipt is
        // redrawn.
        Tip tip = model.dodajNapojnicu(row, iznos, paymentTypeId, user);
        tip.fiskalizuj();
        model.fireTableRowsUpdated(row, row);
        return tip;
    }

    private void porukaFiskalizacije(Tip t) {
        // The record is read again so the fiskalizirana flag shows what reporting stored, not the
        // value held in memory before.
        t.refresh();
        String ishod = t.getBoolean("fiskalizirana") ? Language.get("uspjesno provedena") : Language.get("ima gresku");
        JOptionPane.showMessageDialog(this, Language.get("Fisklaizacija napojnice:") + " " + ishod);
    }
}
