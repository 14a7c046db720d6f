/*
 * Shows the order control report for a date range as monospaced text and prints it. Each change of
 * either date, or of the short or detailed choice, calls refresh. refresh asks AsciiDocMaker for
 * the report text, keeps it in text and shows its preview form. Print refreshes first and then
 * sends that same text to the print client. A global key dispatcher maps Escape and F4 to the two
 * buttons and is removed on exit or when the window is closed.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdesktop.swingx.JXDatePicker;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.print.AsciiDocMaker;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.util.Language;

/**
 * "Pregledi": the order control (NS) review of a period, short (per product) or detailed (per
 * operator), previewed and printed.
 */
public class OrderControlForm extends JDialog {

    private KeyEventDispatcher dispi;
    private JXDatePicker dateFrom;
    private JXDatePicker dateTo;
    private JRadioButton sazeti;
    private JRadioButton detaljan;
    private JTextArea preview;
    private JButton print;
    private JButton exit;
    /**
     * The text last shown, which print sends.
     */
    String text = "";

    public OrderControlForm(java.awt.Frame parent, boolean modal, Kasa kasa, String imeKonobara) {
        super(parent, modal);
        // The operator's name is used only in the title.
        setTitle(Language.get("Pregledi") + " - " + imeKonobara);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        initComponents();

        dispi = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                if (e.getID() != KeyEvent.KEY_PRESSED) {
                    return false;
                }
                // Only key presses are handled: Escape exits and F4 prints, and returning true
                // stops the key from going further.
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ESCAPE:
                        exit.doClick();
                        return true;
                    case KeyEvent.VK_F4:
                        print.doClick();
                        return true;
                    default:
                        return false;
                }
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        // Closing the window with its close button skips the Izlaz button, so the dispatcher is
        // removed here too.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent we) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            }
        });
        // Runs after initComponents, because it reads the date pickers, radio buttons and preview
        // area built there.
        refresh();
    }

    private void initComponents() {
        getContentPane().setBackground(new Color(245, 244, 231));
        getContentPane().setLayout(new BorderLayout(10, 10));

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        top.setOpaque(false);
        // Both dates start at today, so the first report covers the current day.
        dateFrom = new JXDatePicker(new Date());
        dateTo = new JXDatePicker(new Date());
        dateFrom.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
        dateTo.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
        dateFrom.addActionListener(e -> refresh());
        dateTo.addActionListener(e -> refresh());
        sazeti = new JRadioButton(Language.get("Sažeti ispis"), true);
        detaljan = new JRadioButton(Language.get("Detaljan ispis"));
        sazeti.setOpaque(false);
        detaljan.setOpaque(false);
        // The group keeps exactly one of the two layouts selected, and each radio button's action
        // refreshes the report.
        ButtonGroup bg = new ButtonGroup();
        bg.add(sazeti);
        bg.add(detaljan);
        sazeti.addActionListener(e -> refresh());
        detaljan.addActionListener(e -> refresh());
        top.add(new JLabel(Language.get("Od")));
        top.add(dateFrom);
        top.add(new JLabel(Language.get("Do")));
        top.add(dateTo);
        top.add(sazeti);
        top.add(detaljan);
        getContentPane().add(top, BorderLayout.NORTH);

        preview = new JTextArea();
        preview.setEditable(false);
        // A monospaced font keeps the report's text columns aligned.
        preview.setFont(new Font("Monospaced", Font.PLAIN, 13));
        getContentPane().add(new JScrollPane(preview), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        buttons.setOpaque(false);
        print = new JButton(Language.get("Ispis"));
        exit = new JButton(Language.get("Izlaz"));
        for (JButton b : new JButton[]{print, exit}) {
            b.setForeground(Color.WHITE);
            b.setFont(new Font("Arial", Font.PLAIN, 18));
            buttons.add(b);
        }
        print.setBackground(new Color(92, 151, 70));
        exit.setBackground(new Color(255, 72, 0));
        getContentPane().add(buttons, BorderLayout.SOUTH);

        print.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Refreshing first makes the printed text match the current dates and layout.
                refresh();
                UgoPrintClient.sendToPrint(text);
            }
        });
        exit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                dispose();
            }
        });

        setSize(520, 700);
        setLocationRelativeTo(null);
    }

    /**
     * Builds the review of the chosen period and shows it.
     */
    void refresh() {
        Date from = dateFrom.getDate();
        Date to = dateTo.getDate();
        // The short layout takes only the two dates; the detailed one comes from makeOrderControl
        // with its third argument true.
        text = sazeti.isSelected() ? AsciiDocMaker.makeOrderControlShort(from, to) : AsciiDocMaker.makeOrderControl(from, to, true);
        // text keeps the printable form while the area shows AsciiDocMaker's preview of it; caret
        // position 0 makes the view start at the top.
        preview.setText(AsciiDocMaker.mkPreview(text));
        preview.setCaretPosition(0);
    }
}
