/*
 * Shows offers in a table on the left and, on the right, a monospaced preview of the printout of
 * the selected offer. Selecting a row calls prikazi, which builds the printout from the offer's
 * id, keeps it in text and shows its preview; the print button sends that stored text. A key
 * dispatcher maps Escape to exit and F4 to print, and it is removed again on exit or when the
 * window closes. The first row is selected in the constructor, so the preview is already filled
 * when the dialog opens.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.models.Offer;
import rs.nom.dev.ugo.print.AsciiDocMaker;
import rs.nom.dev.ugo.print.AsciiDocMakerRetail;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.util.Language;

/**
 * The list of offers, newest first, with the printout of the one selected; F4 prints it.
 */
public class OffersPreview extends JDialog {

    /**
     * Kept in a field so that exit and windowClosing remove the same instance that was added.
     */
    private KeyEventDispatcher dispi;
    private final JTable rezLista = new JTable();
    private final JTextArea preview = new JTextArea();
    private final JButton print = new JButton(Language.get("Ispis"));
    private final JButton exit = new JButton(Language.get("Izlaz"));
    /**
     * The printout last shown, which print sends.
     */
    String text = "";

    public OffersPreview(java.awt.Frame parent, boolean modal, Kasa kasa) {
        super(parent, modal);
        setTitle(Language.get("Lista ponuda"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setBackground(new Color(245, 244, 231));
        getContentPane().setLayout(new BorderLayout(10, 10));

        rezLista.setModel(new SearchModelOffers());
        rezLista.setFont(new Font("Arial", Font.PLAIN, 15));
        rezLista.setRowHeight(26);
        rezLista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        rezLista.getSelectionModel().addListSelectionListener(e -> {
            // Acts only on the final selection event, so a mouse drag over rows builds one
            // printout instead of one per row passed.
            if (!e.getValueIsAdjusting()) {
                prikazi(rezLista.getSelectedRow());
            }
        });
        preview.setEditable(false);
        preview.setFont(new Font("Monospaced", Font.PLAIN, 13));
        JPanel lists = new JPanel(new GridLayout(1, 2, 10, 10));
        lists.setOpaque(false);
        lists.add(new JScrollPane(rezLista));
        lists.add(new JScrollPane(preview));
        getContentPane().add(lists, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        buttons.setOpaque(false);
        print.setBackground(new Color(92, 151, 70));
        exit.setBackground(new Color(255, 72, 0));
        for (JButton b : new JButton[]{print, exit}) {
            b.setForeground(Color.WHITE);
            b.setFont(new Font("Arial", Font.PLAIN, 18));
            buttons.add(b);
        }
        getContentPane().add(buttons, BorderLayout.SOUTH);

        print.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // When no offer is selected, text is empty and nothing is sent. When one is, the
                // stored printout is sent, not the preview shown in the text area.
                if (!text.isEmpty()) {
                    UgoPrintClient.sendToPrint(text);
                }
            }
        });
        exit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Removed before disposing; otherwise Escape and F4 would keep clicking this
                // dialog's buttons after it closes.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                dispose();
            }
        });
        dispi = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                if (e.getID() != KeyEvent.KEY_PRESSED) {
                    return false;
                }
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    exit.doClick();
                    // Handled keys return true so no component receives them as well. All other
                    // keys go on as usual.
                    return true;
                }
                if (e.getKeyCode() == KeyEvent.VK_F4) {
                    print.doClick();
                    return true;
                }
                return false;
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent we) {
                // Closing through the window's close button skips exit, so the dispatcher is also
                // removed here.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            }
        });
        if (rezLista.getRowCount() > 0) {
            // Selecting row 0 fires the selection listener, which fills the preview before the
            // dialog is shown.
            rezLista.setRowSelectionInterval(0, 0);
        }
        setSize(1000, 600);
        setLocationRelativeTo(null);
    }

    void prikazi(int row) {
        // No selection (-1) or a row past the end clears both text and the preview, so print then
        // sends nothing.
        if (row < 0 || row >= rezLista.getRowCount()) {
            text = "";
            preview.setText("");
            return;
        }
        Offer offer = ((SearchModelOffers) rezLista.getModel()).offers.get(row);
        text = AsciiDocMakerRetail.makeOffer(offer.getInteger("id"));
        // text keeps the document as built for the printer. Only the text area shows the mkPreview
        // form of it.
        preview.setText(AsciiDocMaker.mkPreview(text));
        preview.setCaretPosition(0);
    }
}
