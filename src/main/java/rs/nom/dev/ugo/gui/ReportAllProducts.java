/*
 * Shows a read-only text preview of one of three catalogue reports and a control column whose
 * controls depend on tip. Every control change calls refresh. refresh rebuilds the raw report into
 * the text field and puts its mkPreview form in the text area. The print button sends that same
 * text and then closes the dialog. A key dispatcher registered with the global
 * KeyboardFocusManager maps F4 and Esc onto the two buttons, and it is removed again on either way
 * of closing.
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerDateModel;
import javax.swing.WindowConstants;

import org.jdesktop.swingx.JXDatePicker;

import rs.nom.dev.ugo.models.TaxGroup;
import rs.nom.dev.ugo.print.AsciiDocMaker;
import rs.nom.dev.ugo.print.AsciiDocMakerRetail;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.util.Language;

/**
 * Lists of the catalogue: tip 0 the products with their articles (normativi), tip 1 the stock of
 * the articles now or at a chosen moment, tip 2 the price list (the articles' one in retail).
 * Preview, F4 prints, Esc closes.
 */
public class ReportAllProducts extends javax.swing.JDialog {

    /**
     * One background colour, applied to the content pane, panels and check boxes so they look like
     * one surface.
     */
    private static final Color BACKGROUND = new Color(245, 244, 231);

    private final int tip;
    private final boolean retail;
    /**
     * The raw report from the last refresh. Print sends exactly this string, so what is printed is
     * always the source of the current preview.
     */
    private String text = "";
    /**
     * The moment the dialog was built. It is the default day and time, and refresh compares
     * against it to tell "now" from an earlier moment.
     */
    private final Date opened = new Date();

    /**
     * This dispatcher sees key events for every window while it is registered, not only this
     * dialog, so each way of closing has to unregister it.
     */
    private KeyEventDispatcher dispi;

    private JTextArea TxtPreview = new JTextArea();
    private JComboBox chooseTaxGroup = new JComboBox();
    private JCheckBox chkTax = new JCheckBox();
    private JCheckBox chkABC = new JCheckBox();
    private JCheckBox chkDetailed = new JCheckBox();
    private JXDatePicker day = new JXDatePicker();
    private JSpinner time = new JSpinner(new SpinnerDateModel());
    private JButton jBtnPrint = new JButton(Language.get("Ispis"));
    private JButton exit = new JButton(Language.get("Izlaz"));

    public ReportAllProducts(java.awt.Frame parent, boolean modal, int tip, boolean retail) {
        super(parent, modal);
        this.tip = tip;
        this.retail = retail;
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setBackground(BACKGROUND);

        // Any tip other than 0 or 1 gets a price-list title, matching the default branch of
        // refresh.
        switch (tip) {
            case 0:
                setTitle(Language.get("Lista normativa"));
                break;
            case 1:
                setTitle(Language.get("Stanje skladišta"));
                break;
            default:
                setTitle(Language.get(retail ? "Pregled artikala sa cijenama" : "Normativi sa cijenama"));
                break;
        }

        TxtPreview.setFont(new Font("Courier New", Font.PLAIN, 13));
        TxtPreview.setEditable(false);
        TxtPreview.setLineWrap(true);
        TxtPreview.setName("TxtPreview");
        JScrollPane scroll = new JScrollPane(TxtPreview);
        scroll.setPreferredSize(new Dimension(380, 500));

        JPanel controls = new JPanel(new GridLayout(0, 1, 5, 5));
        controls.setBackground(BACKGROUND);
        controls.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // One shared listener, so each filter or sort change rebuilds the report at once.
        java.awt.event.ActionListener refreshListener = new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                refresh();
            }
        };

        // The tax-group filter and the tax sort apply to the stock and price-list reports only;
        // tip 0 ignores them.
        if (tip == 1 || tip == 2) {
            // Index 0 means no filter, and selectedTaxId turns it into 0. The listener is attached
            // only after filling, so adding the items does not call refresh before the rest of the
            // dialog exists.
            chooseTaxGroup.addItem(Language.get("Svi"));
            List<TaxGroup> taxGroups = TaxGroup.findAll();
            for (TaxGroup tg : taxGroups) {
                chooseTaxGroup.addItem(tg);
            }
            chooseTaxGroup.addActionListener(refreshListener);
            controls.add(new JLabel(Language.get("Porezna grupa")));
            controls.add(chooseTaxGroup);

            controls.add(new JLabel(Language.get("Sortiraj po:")));
            chkTax.setText(Language.get("Sortiraj po poreznoj grupi"));
            chkTax.setBackground(BACKGROUND);
            chkTax.addActionListener(refreshListener);
            controls.add(chkTax);
        }

        // Alphabetical sorting is offered for the price list only.
        if (tip == 2) {
            chkABC.setText(Language.get("Sortiraj po abecedi"));
            chkABC.setBackground(BACKGROUND);
            chkABC.addActionListener(refreshListener);
            controls.add(chkABC);
        }

        if (tip == 1) {
            // The stock is shown as it is now unless an earlier moment or the detailed view is
            // chosen; then it is worked back from the receivings and sales after that moment.
            day.setDate(opened);
            day.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
            day.addActionListener(refreshListener);
            // The editor shows only hours, minutes and seconds; refresh takes the date part from
            // the day picker instead.
            time.setEditor(new JSpinner.DateEditor(time, "HH:mm:ss"));
            time.setValue(opened);
            // The spinner fires on every step, so each change of the time recomputes the stock.
            time.addChangeListener(new javax.swing.event.ChangeListener() {
                @Override
                public void stateChanged(javax.swing.event.ChangeEvent e) {
                    refresh();
                }
            });
            controls.add(new JLabel(Language.get("Izaberite dan:")));
            controls.add(day);
            controls.add(new JLabel(Language.get("Izaberite vrijeme:")));
            controls.add(time);
            chkDetailed.setText(Language.get("Detaljan prikaz"));
            chkDetailed.setBackground(BACKGROUND);
            chkDetailed.addActionListener(refreshListener);
            controls.add(chkDetailed);
        }

        JLabel keys = new JLabel(Language.get("F4 - Ispis   Esc - Izlaz"));
        keys.setForeground(new Color(102, 0, 51));
        controls.add(keys);

        jBtnPrint.setBackground(new Color(92, 151, 70));
        jBtnPrint.setFont(new Font("Arial", Font.BOLD, 18));
        jBtnPrint.setForeground(Color.WHITE);
        jBtnPrint.setPreferredSize(new Dimension(140, 80));
        exit.setBackground(new Color(255, 72, 0));
        exit.setFont(new Font("Arial", Font.PLAIN, 18));
        exit.setForeground(Color.WHITE);
        exit.setPreferredSize(new Dimension(140, 80));
        JPanel buttons = new JPanel();
        buttons.setBackground(BACKGROUND);
        buttons.add(jBtnPrint);
        buttons.add(exit);

        JPanel right = new JPanel(new BorderLayout());
        right.setBackground(BACKGROUND);
        right.add(controls, BorderLayout.NORTH);
        right.add(buttons, BorderLayout.SOUTH);

        getContentPane().setLayout(new BorderLayout(10, 10));
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(right, BorderLayout.EAST);

        jBtnPrint.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // The text is sent unchanged. Closing goes through the exit button so the
                // dispatcher is removed in one place.
                UgoPrintClient.sendToPrint(text);
                exit.doClick();
            }
        });
        exit.addActionListener(new AbstractAction() {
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
                // Only KEY_PRESSED acts, so one keystroke triggers once and not again for its
                // typed or released events.
                if (e.getID() == KeyEvent.KEY_PRESSED) {
                    switch (e.getKeyCode()) {
                        case KeyEvent.VK_ESCAPE:
                            exit.doClick();
                            break;
                        case KeyEvent.VK_F4:
                            jBtnPrint.doClick();
                            break;
                    }
                }
                // Returning false lets the key still reach the focused component.
                return false;
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        // The window's close box disposes through DISPOSE_ON_CLOSE without clicking exit, so the
        // dispatcher is removed here too.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            }
        });

        // The preview is filled before pack so the first layout and size include it.
        refresh();
        pack();
        setLocationRelativeTo(null);
    }

    private int selectedTaxId() {
        // Returns 0 for index 0 ("Svi") and otherwise the selected TaxGroup's "id". For example,
        // the second entry, the first tax group, gives that group's id.
        return chooseTaxGroup.getSelectedIndex() > 0 ? ((TaxGroup) chooseTaxGroup.getSelectedItem()).getInteger("id") : 0;
    }

    /**
     * Rebuilds text for the current tip and controls and shows its preview. Each branch writes
     * text, so print never sees an older report.
     */
    private void refresh() {
        switch (tip) {
            case 0:
                text = AsciiDocMaker.makeAllArticles();
                break;
            case 1:
                Calendar moment = Calendar.getInstance();
                // A cleared day picker falls back to the opening day, not to null.
                moment.setTime(day.getDate() != null ? day.getDate() : opened);
                Calendar clock = Calendar.getInstance();
                // Only the time of day is taken from the spinner; its date part is replaced by the
                // picker's day below.
                clock.setTime((Date) time.getValue());
                moment.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
                moment.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
                moment.set(Calendar.SECOND, clock.get(Calendar.SECOND));
                // Milliseconds are zeroed here and opened is cut to whole seconds below, so the
                // untouched defaults compare equal. For example, opened at 10:15:30.742 gives a
                // threshold of 10:15:30.000, and the default moment 10:15:30.000 is not before it,
                // so the current stock is used.
                moment.set(Calendar.MILLISECOND, 0);
                // The detailed view always takes the worked-back path. A moment equal to or after
                // opening uses the current stock.
                if (!chkDetailed.isSelected() && !moment.getTime().before(new Date(opened.getTime() / 1000 * 1000))) {
                    text = AsciiDocMaker.makeStorage(selectedTaxId(), chkTax.isSelected());
                } else {
                    // The same moment is passed twice, once day-first with seconds and once
                    // year-month-day, together with the detailed flag.
                    text = AsciiDocMaker.makeStorageOnDay(selectedTaxId(), chkTax.isSelected(),
                            new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss").format(moment.getTime()),
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(moment.getTime()),
                            chkDetailed.isSelected());
                }
                break;
            default:
                // The retail flag picks which maker builds the price list. Both get the same
                // filter and sort flags.
                if (retail) {
                    text = AsciiDocMakerRetail.makeArticlePriceList(selectedTaxId(), chkTax.isSelected(), chkABC.isSelected());
                } else {
                    text = AsciiDocMaker.makePriceList(selectedTaxId(), chkTax.isSelected(), chkABC.isSelected());
                }
                break;
        }
        // The area shows the mkPreview form, while text keeps the raw form for printing.
        TxtPreview.setText(AsciiDocMaker.mkPreview(text));
        // Moving the caret to 0 scrolls a long report back to its top after every rebuild.
        TxtPreview.setCaretPosition(0);
    }
}
