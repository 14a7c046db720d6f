/*
 * Collects the not-yet-invoiced izdatnica lines of one customer and prints them or invoices them.
 * The constructor loads the customers from izdatnica_logs into a combo with a parallel id list.
 * loadPersons fills the persons combo for the chosen customer. refresh turns the dates and persons
 * into a SaleItem query and stores both the found items and the built text. The print and
 * e-invoice buttons read only those two fields, so they act on whatever the last refresh found. A
 * global key dispatcher maps F4 and Esc to print and exit. It is removed on exit, on closing the
 * window, and while Checkout is open.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import org.javalite.activejdbc.Base;
import org.jdesktop.swingx.JXDatePicker;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.print.AsciiDocMaker;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.util.Language;

/**
 * The goods issued on izdatnice (lines with osoba_id, taken off their tables) that are not yet
 * invoiced: per customer, for all its persons or one, over a range of days. The summary is
 * previewed and printed as one izdatnica; with e-invoices enabled the lines can be invoiced to
 * the customer through Checkout, which removes them.
 */
public class ReportIzdatnice extends javax.swing.JDialog {

    private static final Color BACKGROUND = new Color(245, 244, 231);

    Kasa kasa;
    /**
     * The izdatnica built by the last refresh; it stays "" whenever refresh found nothing.
     */
    private String text = "";
    /**
     * The lines the last refresh matched. Print checks them and they are handed to Checkout.
     * refresh replaces the list each time rather than clearing it.
     */
    private List<SaleItem> items = new ArrayList<SaleItem>();

    /**
     * Registered globally, so it has to be removed while another dialog such as Checkout is open
     * and when this one closes.
     */
    private KeyEventDispatcher dispi;

    private JTextArea TxtPreview = new JTextArea();
    private JComboBox jComboBoxCustomers = new JComboBox();
    private JComboBox jComboBoxPersons = new JComboBox();
    private JXDatePicker jXDatePickerFrom = new JXDatePicker();
    private JXDatePicker jXDatePickerTo = new JXDatePicker();
    private JButton jButtonPrint = new JButton(Language.get("Ispis"));
    private JButton jButtonERacun = new JButton("E-RAČUN");
    private JButton jButtonExit = new JButton(Language.get("Izlaz"));

    /** Ids and names of the customers and of the selected customer's persons, as in the combos. */
    private List<Integer> customerIds = new ArrayList<Integer>();
    /**
     * customerIds and customerNames line up with the customer combo index by index. The person
     * lists are shifted by one, because person combo index 0 is "Svi": combo index 2 is personIds
     * index 1.
     */
    private List<String> customerNames = new ArrayList<String>();
    private List<Integer> personIds = new ArrayList<Integer>();
    private List<String> personNames = new ArrayList<String>();

    public ReportIzdatnice(java.awt.Frame parent, boolean modal, Kasa kasa) {
        super(parent, modal);
        this.kasa = kasa;
        setTitle(Language.get("Izdatnice"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setBackground(BACKGROUND);

        TxtPreview.setFont(new Font("Monospaced", Font.PLAIN, 13));
        TxtPreview.setEditable(false);
        TxtPreview.setLineWrap(true);
        TxtPreview.setName("TxtPreview");
        JScrollPane scroll = new JScrollPane(TxtPreview);
        scroll.setPreferredSize(new Dimension(380, 500));

        // The range starts on the first of the month: izdatnice gather until they are invoiced.
        Calendar first = Calendar.getInstance();
        // Only the day of the month is set to 1; refresh later sets the hours to the start of that
        // day.
        first.set(Calendar.DAY_OF_MONTH, 1);
        jXDatePickerFrom.setDate(first.getTime());
        // The end of the range defaults to today.
        jXDatePickerTo.setDate(Calendar.getInstance().getTime());

        java.awt.event.ActionListener refreshListener = new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                refresh();
            }
        };
        // The listeners are attached after the initial dates are set, so setting them does not
        // query before the combos are filled.
        jXDatePickerFrom.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
        jXDatePickerFrom.addActionListener(refreshListener);
        jXDatePickerTo.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
        jXDatePickerTo.addActionListener(refreshListener);

        // The customers and their persons are those the issued izdatnice were logged with.
        List<Map> customers = Base.findAll("SELECT customer_id, MAX(customer_name) AS customer_name FROM izdatnica_logs"
                + " WHERE person_id IS NOT NULL AND customer_id IS NOT NULL GROUP BY customer_id ORDER BY customer_name");
        for (Map c : customers) {
            // The id goes through its text form, so the integral type the driver returns does not
            // matter.
            customerIds.add(Integer.valueOf(c.get("customer_id").toString()));
            customerNames.add((String) c.get("customer_name"));
            jComboBoxCustomers.addItem(c.get("customer_name"));
        }
        // The combo is filled before this listener is attached, so filling it does not fire
        // loadPersons.
        jComboBoxCustomers.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // "comboBoxChanged" is the command a JComboBox sends when its selection changes.
                // Other action commands, such as an edit, are ignored.
                if ("comboBoxChanged".equals(e.getActionCommand())) {
                    // Persons are reloaded first because refresh builds its query from personIds.
                    loadPersons();
                    refresh();
                }
            }
        });
        jComboBoxPersons.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if ("comboBoxChanged".equals(e.getActionCommand())) {
                    refresh();
                }
            }
        });

        JPanel controls = new JPanel(new GridLayout(0, 1, 5, 5));
        controls.setBackground(BACKGROUND);
        controls.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        controls.add(new JLabel(Language.get("Datum OD")));
        controls.add(jXDatePickerFrom);
        controls.add(new JLabel(Language.get("Datum DO")));
        controls.add(jXDatePickerTo);
        controls.add(new JLabel(Language.get("Kupac")));
        controls.add(jComboBoxCustomers);
        controls.add(new JLabel(Language.get("Osoba")));
        controls.add(jComboBoxPersons);
        JLabel keys = new JLabel(Language.get("F4 - Ispis   Esc - Izlaz"));
        keys.setForeground(new Color(102, 0, 51));
        controls.add(keys);

        jButtonPrint.setBackground(new Color(92, 151, 70));
        jButtonPrint.setFont(new Font("Arial", Font.BOLD, 18));
        jButtonPrint.setForeground(Color.WHITE);
        jButtonPrint.setPreferredSize(new Dimension(140, 80));
        jButtonERacun.setBackground(new Color(52, 152, 219));
        jButtonERacun.setFont(new Font("Arial", Font.BOLD, 18));
        jButtonERacun.setForeground(Color.WHITE);
        jButtonERacun.setPreferredSize(new Dimension(140, 80));
        // With e-invoices disabled the button is hidden but still wired.
        jButtonERacun.setVisible(UgoConfig.isERacunEnabled());
        jButtonExit.setBackground(new Color(255, 72, 0));
        jButtonExit.setFont(new Font("Arial", Font.PLAIN, 18));
        jButtonExit.setForeground(Color.WHITE);
        jButtonExit.setPreferredSize(new Dimension(140, 80));
        JPanel buttons = new JPanel();
        buttons.setBackground(BACKGROUND);
        buttons.add(jButtonPrint);
        buttons.add(jButtonERacun);
        buttons.add(jButtonExit);

        JPanel right = new JPanel(new BorderLayout());
        right.setBackground(BACKGROUND);
        right.add(controls, BorderLayout.NORTH);
        right.add(buttons, BorderLayout.SOUTH);
        getContentPane().setLayout(new BorderLayout(10, 10));
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(right, BorderLayout.EAST);

        jButtonPrint.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // With nothing found nothing is printed, but the dialog still closes.
                if (!items.isEmpty()) {
                    UgoPrintClient.sendToPrint(text);
                }
                jButtonExit.doClick();
            }
        });
        jButtonERacun.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Checkout is opened only when there is a customer and at least one line.
                if (jComboBoxCustomers.getSelectedIndex() < 0 || items.isEmpty()) {
                    return;
                }
                // Mask 0 offers no payment type: only the e-invoice of these lines.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                // The combo index maps to the customer id through customerIds.
                Customer customer = Customer.findById(customerIds.get(jComboBoxCustomers.getSelectedIndex()));
                Checkout c = new Checkout(null, true, 0, customer, false, items, 0);
                c.setVisible(true);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
                // Reloads so items and the preview show only the lines still matching after
                // Checkout.
                refresh();
            }
        });
        jButtonExit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Unregister before disposing, or the dispatcher would stay installed and keep
                // clicking this disposed dialog's buttons.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                dispose();
            }
        });

        dispi = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                // Only KEY_PRESSED acts. Returning false still delivers the key to the focused
                // component.
                if (e.getID() == KeyEvent.KEY_PRESSED) {
                    switch (e.getKeyCode()) {
                        case KeyEvent.VK_ESCAPE:
                            jButtonExit.doClick();
                            break;
                        case KeyEvent.VK_F4:
                            jButtonPrint.doClick();
                            break;
                    }
                }
                return false;
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        // The window's close box disposes without clicking exit, so the dispatcher is removed here
        // as well.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            }
        });

        // Persons must be loaded before the first refresh, which returns early while personIds is
        // empty.
        loadPersons();
        refresh();
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Rebuilds the person combo and its parallel lists for the selected customer. "Svi" is added
     * first, even when there is no customer.
     */
    private void loadPersons() {
        personIds.clear();
        personNames.clear();
        jComboBoxPersons.removeAllItems();
        jComboBoxPersons.addItem(Language.get("Svi"));
        // An empty customer list leaves index -1, and then only "Svi" remains.
        if (jComboBoxCustomers.getSelectedIndex() < 0) {
            return;
        }
        // The customer id is a bound parameter and rows without a person are skipped. Grouping by
        // person_id gives each person once, with one of its logged names.
        List<Map> persons = Base.findAll("SELECT person_id, MAX(person_name) AS person_name FROM izdatnica_logs"
                + " WHERE customer_id = ? AND person_id IS NOT NULL GROUP BY person_id ORDER BY person_name",
                customerIds.get(jComboBoxCustomers.getSelectedIndex()));
        for (Map p : persons) {
            personIds.add(Integer.valueOf(p.get("person_id").toString()));
            personNames.add((String) p.get("person_name"));
            jComboBoxPersons.addItem(p.get("person_name"));
        }
    }

    private void refresh() {
        // The fields are reset first, so every early return leaves print and e-invoice with
        // nothing to act on.
        items = new ArrayList<SaleItem>();
        text = "";
        // An empty personIds would build "IN ()", so that case returns before querying.
        if (jComboBoxCustomers.getSelectedIndex() < 0 || personIds.isEmpty()
                || jXDatePickerFrom.getDate() == null || jXDatePickerTo.getDate() == null) {
            TxtPreview.setText("");
            return;
        }

        // The range covers whole days. For example, 1st to 15th runs from 1st 00:00:00 to 15th
        // 23:59:59.
        Calendar from = Calendar.getInstance();
        from.setTime(jXDatePickerFrom.getDate());
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        Calendar to = Calendar.getInstance();
        to.setTime(jXDatePickerTo.getDate());
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);

        // Index 0 of the persons combo is "all persons of the customer"; a single person is named
        // on the izdatnica and gets a signature line.
        int personIndex = jComboBoxPersons.getSelectedIndex();
        // A single person is a one-element subList, so person index 3 gives personIds index 2.
        // "Svi" takes every id and leaves the name null.
        List<Integer> persons = personIndex > 0 ? personIds.subList(personIndex - 1, personIndex) : personIds;
        String personName = personIndex > 0 ? personNames.get(personIndex - 1) : null;

        // Builds one "?" per person, "?,?,?" for three. params then holds those ids in the same
        // order, followed by from and to, matching the placeholders.
        StringBuilder in = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        for (Integer id : persons) {
            in.append(in.length() == 0 ? "?" : ",?");
            params.add(id);
        }
        params.add(from.getTime());
        params.add(to.getTime());
        // sale_id IS NULL keeps only lines not yet on a sale. Ordering by id keeps the printed
        // lines in the order they were entered.
        items = SaleItem.where("osoba_id IN (" + in + ") AND sale_id IS NULL AND date >= ? AND date <= ?", params.toArray())
                .orderBy("id");

        // Only the message is shown here; text stays "" so print sends nothing.
        if (items.isEmpty()) {
            TxtPreview.setText(Language.get("Nema podatke za odabranog period."));
            return;
        }
        // The person name is null for all persons, and the range goes onto the izdatnica as well.
        text = AsciiDocMaker.makeIzdatnicaString(items, personName, customerNames.get(jComboBoxCustomers.getSelectedIndex()),
                from.getTime(), to.getTime());
        TxtPreview.setText(AsciiDocMaker.mkPreview(text));
        TxtPreview.setCaretPosition(0);
    }
}
