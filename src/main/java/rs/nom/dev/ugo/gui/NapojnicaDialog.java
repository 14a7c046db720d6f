/*
 * Shows a bill amount and helps the user add a tip by keeping two editable fields in step: the
 * amount to pay (bill plus tip) and the tip itself. At start, the payment is the bill rounded up
 * to the next whole number, and the tip is the difference. Editing the payment recomputes the tip
 * through a document listener. Typing in the tip field recomputes the payment through a key
 * listener, and a focus check stops the payment listener from reacting to text that handler
 * writes. A key dispatcher on the global focus manager closes the dialog on Enter, Escape or
 * Space, and close() removes it before disposing.
 */
package rs.nom.dev.ugo.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.util.Language;

public class NapojnicaDialog extends javax.swing.JDialog {
    private KeyEventDispatcher dispi;
    /**
     * Bill total from the constructor, used only to fill the fields at start; later calculations
     * re-parse the text of jTextFieldIznos instead.
     */
    private BigDecimal iznos;
    private DecimalFormat df;
    /**
     * The decimal separator is forced to '.' in the constructor and the pattern has no grouping,
     * so formatted amounts such as "1234.50" can be read back with new BigDecimal in any default
     * locale.
     */
    private DecimalFormatSymbols decimalSymbols = DecimalFormatSymbols.getInstance();
    private Border borderDefault;
    private Border borderRed = BorderFactory.createLineBorder( Color.RED, 3 );
    /**
     * Becomes true on any key release in the tip field, before validation; nothing in this class
     * resets it to false.
     */
    boolean kliknoNapojnica = false;
    Kasa kasa;

    /**
     * Rounds toward positive infinity: 12.30 gives 13, 12.00 stays 12 and -1.50 gives -1.
     */
    private static BigDecimal zaokruziNaGornjiCijeliBroj(BigDecimal broj){
      
       return broj.setScale(0, RoundingMode.CEILING);
        
    }
    
    public NapojnicaDialog(Frame parent, boolean modal, BigDecimal total) {
        super(parent, modal);
        initComponents();
        setTitle(Language.get("RAČUN + NAPOJNICA"));
        jLabelIznos.setText(Language.get("Iznos Računa"));
        jLabelUplata.setText(Language.get("Račun + NAP"));
        jLabelPovrat.setText(Language.get("Napojnica"));
        jButtonClose.setText(Language.get("OK"));
        jLabelHelp.setText(Language.get("Esc - Izlaz"));
        jButtonClose.setBackground(new Color(255, 72, 0));
        jButtonClose.setForeground(new Color(255, 255, 255));
        decimalSymbols.setDecimalSeparator('.');
        df = new DecimalFormat("###0.00", decimalSymbols);
        df.setParseBigDecimal(true);        
        iznos = total;
        jTextFieldIznos.setText(df.format(iznos));
        // For a total of 12.30 the payment shows 13.00 and the tip shows 0.70; a whole total such
        // as 12.00 gives a tip of 0.00.
        jTextFieldUplata.setText(df.format( zaokruziNaGornjiCijeliBroj(iznos)));
        jTextFieldPovrat.setText(df.format(zaokruziNaGornjiCijeliBroj(iznos).subtract( iznos )));
        // Captured before any red border is applied, so change() can restore the look-and-feel
        // border.
        borderDefault =  jTextFieldUplata.getBorder();
        // Enter, Esc i Space zatvaraju dijalog
        dispi = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER:
                        if (e.getID() == KeyEvent.KEY_PRESSED) {
                            close();
                        }
                        break;
                    case KeyEvent.VK_ESCAPE:
                        if (e.getID() == KeyEvent.KEY_PRESSED) {
                            close();
                        }
                        break;
                    case KeyEvent.VK_SPACE:
                        if (e.getID() == KeyEvent.KEY_PRESSED) {
                            close();
                        }
                        break;
                    default:
                        break;
                }
                // Only KEY_PRESSED acts, so one keystroke calls close() once; returning false lets
                // every event continue to normal dispatch, including Space typed into a field.
                return false;
            }
        };
        // Registered on the application-wide focus manager, and only close() unregisters it, so
        // any new way of closing should go through close().
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        jTextFieldUplata.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // Text that the tip field's handler writes here arrives while the tip field owns
                // focus, so change() is skipped and the two fields do not update each other in a
                // loop.
                if(jTextFieldUplata.isFocusOwner()) change(); 
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                if(jTextFieldUplata.isFocusOwner()) change();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                if(jTextFieldUplata.isFocusOwner()) change();
            }

            // Napojnica se racuna iz uplate zaokruzene na gornji cijeli broj
            private void change() {
               // The tip is cleared first, so when parsing fails below it stays empty.
               jTextFieldPovrat.setText(""); 
             String uplataStr = jTextFieldUplata.getText();
               if(uplataStr.length() > 0) { 
               try { 
                   // A comma is accepted as the decimal separator, so "15,5" reads as 15.5;
                   // non-numeric text throws and reaches the red-border branch.
                   BigDecimal uplata = new BigDecimal(uplataStr.replace(",", "."));
                    BigDecimal iznosRacuna = new BigDecimal(jTextFieldIznos.getText());
                    // Default tip when the payment is not above the bill: for a bill of 12.30, a
                    // payment of 10 or 12.30 still shows 0.70.
                    BigDecimal povrat = zaokruziNaGornjiCijeliBroj(iznosRacuna).subtract( iznosRacuna );
                    jTextFieldPovrat.setText(df.format(povrat));
                    jTextFieldUplata.setBorder(borderDefault);
                    if (uplata.compareTo(iznosRacuna) > 0) {
                        // The payment is rounded up too: a payment of 15.20 on a bill of 12.30
                        // gives 16 − 12.30 = 3.70.
                        povrat = zaokruziNaGornjiCijeliBroj(uplata).subtract( iznosRacuna );
                        jTextFieldPovrat.setText( df.format( povrat));
                        jTextFieldUplata.setBorder(borderDefault);
                    }                    
                } catch (Exception ex) {
                    jTextFieldUplata.setBorder(borderRed);
                }
               }  else {
                    // An empty payment is not an error; the tip stays blank and the border returns
                    // to normal.
                    jTextFieldUplata.setBorder(borderDefault); 
               }
            }
        });
        jTextFieldPovrat.addKeyListener( new KeyAdapter() {
            @Override
            public void keyReleased( KeyEvent e ) {         
                try {
                    kliknoNapojnica = true;
                    // The payment is cleared first, so every invalid or empty tip leaves it blank.
                    jTextFieldUplata.setText( "" );
                    String napojnicaStr = jTextFieldPovrat.getText();
                   if ( napojnicaStr.length() > 0 ) {
                     // Accepts digits with an optional point and up to two decimals, such as "2",
                     // "2.5" or "2.50", and rejects "2,5", "-1", ".5" and "2.555"; a tip of 2.5 on
                     // a bill of 12.30 writes "14.80".
                     if ( napojnicaStr.matches( "^\\d+(\\.\\d{0,2})?$" ) ) {
                        BigDecimal iznosRacuna = new BigDecimal( jTextFieldIznos.getText() );
                        BigDecimal napojnica = new BigDecimal(napojnicaStr.replace(",", "."));
                        BigDecimal racunNapojnica = iznosRacuna.add( napojnica );
                        jTextFieldUplata.setText( df.format( racunNapojnica ) );
                        jTextFieldUplata.setBorder( null );
                    } else {
                        jTextFieldUplata.setBorder( borderRed );
                    }
                } else {
                     jTextFieldUplata.setText( "" );
                        jTextFieldUplata.setBorder( null );
                  }
                } catch ( Exception ex ) {
                    jTextFieldUplata.setText( "" );
                    // Reached if parsing the bill or tip text throws; the payment stays blank and
                    // is marked red.
                    jTextFieldUplata.setBorder( borderRed );
                }
            }
        });
        jButtonClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        setLocationRelativeTo(null);
        // Gives the payment field focus when the dialog shows, so the focus check in its document
        // listener lets typed edits recompute the tip.
        jTextFieldUplata.requestFocusInWindow();
    }

    private void close() {
        // The dispatcher is removed before dispose(); otherwise it would keep receiving key events
        // after the dialog is gone.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        dispose();
    }

    /**
     * Creates every control, so it must run before the constructor touches any field; the texts
     * set here are later replaced through Language.get.
     */
    private void initComponents() {
        jPanel2 = new JPanel();
        jLabelIznos = new JLabel();
        jTextFieldIznos = new JTextField();
        jLabelUplata = new JLabel();
        jTextFieldUplata = new JTextField();
        jLabelPovrat = new JLabel();
        jTextFieldPovrat = new JTextField();
        jButtonClose = new JButton();
        jLabelHelp = new JLabel();
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        jPanel2.setName("jPanel2");
        // Zero rows with two columns makes the grid add rows as needed, so the six components fill
        // three label–field rows in the order they are added.
        jPanel2.setLayout(new GridLayout(0, 2, 20, 20));
        jLabelIznos.setFont(new Font("Dialog", 0, 24));
        jLabelIznos.setText("Iznos Računa");
        jLabelIznos.setName("jLabelIznos");
        jPanel2.add(jLabelIznos);
        // Read-only, so the listeners can rely on its text staying in the format written by the
        // constructor.
        jTextFieldIznos.setEditable(false);
        jTextFieldIznos.setFont(new Font("Dialog", 0, 24));
        jTextFieldIznos.setHorizontalAlignment(11);
        jTextFieldIznos.setName("jTextFieldIznos");
        jPanel2.add(jTextFieldIznos);
        jLabelUplata.setFont(new Font("Dialog", 0, 24));
        jLabelUplata.setText("Račun + NAP");
        jLabelUplata.setName("jLabelUplata");
        jPanel2.add(jLabelUplata);
        jTextFieldUplata.setFont(new Font("Dialog", 0, 24));
        jTextFieldUplata.setHorizontalAlignment(11);
        jTextFieldUplata.setName("jTextFieldUplata");
        jPanel2.add(jTextFieldUplata);
        jLabelPovrat.setFont(new Font("Dialog", 0, 24));
        jLabelPovrat.setText("Napojnica");
        jLabelPovrat.setName("jLabelPovrat");
        jPanel2.add(jLabelPovrat);
        jTextFieldPovrat.setFont(new Font("Dialog", 1, 24));
        jTextFieldPovrat.setHorizontalAlignment(11);
        jTextFieldPovrat.setName("jTextFieldPovrat");
        jPanel2.add(jTextFieldPovrat);
        jButtonClose.setFont(new Font("Dialog", 0, 24));
        jButtonClose.setText("OK");
        jButtonClose.setName("jButtonClose");
        jLabelHelp.setText("Esc - Izlaz");
        jLabelHelp.setName("jLabelHelp");
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The panel stretches across the width, while the help label and the fixed 126-wide button
        // share a bottom row, pushed apart by a growing gap.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel2, -1, 404, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jLabelHelp)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 230, Short.MAX_VALUE)
                        .addComponent(jButtonClose, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jButtonClose, GroupLayout.PREFERRED_SIZE, 64, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelHelp))
                .addContainerGap(-1, Short.MAX_VALUE))
        );
        // Sizes the dialog to its preferred layout before the constructor centres it on screen
        // with setLocationRelativeTo(null).
        pack();
    }
    private JButton jButtonClose;
    private JLabel jLabelHelp;
    private JLabel jLabelIznos;
    private JLabel jLabelPovrat;
    private JLabel jLabelUplata;
    private JPanel jPanel2;
    private JTextField jTextFieldIznos;
    private JTextField jTextFieldPovrat;
    private JTextField jTextFieldUplata;
}
