/*
 * Shows a keypad dialog that collects a decimal quantity or, in discount mode, a discount figure,
 * and hands the parsed result back through getters once the dialog has closed. The digit, dot and
 * clear buttons feed synthetic key events into whichever formatted field has focus, and that
 * field's NumberFormatter rejects any keystroke that would break the pattern or the range. Enter,
 * from the button or the key, parses the field text into value and value2, sets the success flag
 * and disposes the dialog; if parsing fails, a message is shown and the dialog stays open. A key
 * dispatcher registered with the global focus manager in the constructor handles Enter, Page Up
 * and Page Down, and it is removed on both close paths. Callers read getInputBD, getValue2,
 * isInputSuccessfull and getRezCheckPopust afterwards.
 */
package rs.nom.dev.tsk;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.MsgBox;
import rs.nom.dev.ugo.util.Utils;

public class KeyPadPanelWithoutPanel extends JDialog {
    /**
     * Caps the length of the field text, separator and sign included, that the digit buttons may
     * extend. For example, "12345.678" has nine characters, so one more digit is still accepted.
     */
    private int maxDigits = 10;

    /**
     * Primary entry field. In the single-value path its text is read back with a fixed number of
     * fraction digits and then rescaled, so the formatter and the divisor in Enter must stay in
     * step.
     */
    public JFormattedTextField text = new JFormattedTextField();
    /**
     * Second entry field, displayed only with the two-row setting or dveVrijednosti. It is still
     * reset to 1 in every mode.
     */
    public JFormattedTextField text2 = new JFormattedTextField();
    private final JButton clear = new JButton(new Clear("Clear"));
    private final DotButton dot = new DotButton(".");
    private final JButton enter = new JButton(new Enter("Enter"));
    /**
     * Indexed by digit: index i holds the button for digit i. The layout code relies on this when
     * it places numbers.get(0) after Clear.
     */
    private final List<NumberButton> numbers = new ArrayList();
    /**
     * Registered globally in the constructor, so it sees key presses even before the dialog is
     * shown. Enter and windowClosing remove it.
     */
    KeyEventDispatcher dispi;
    /**
     * False until a successful Enter, so closing with the window control or failing to parse both
     * leave it false.
     */
    Boolean succes;


    private final JPanel radioButtonPanel;
    private final ButtonGroup radioButtonGroup;
    private final JRadioButton button1;
    private final JRadioButton button2;
    private final JRadioButton button3;
    private final JRadioButton button4;
    private final JRadioButton button5;
    /**
     * Discount kind chosen by the radio buttons, from 1 to 5. The default of 1 matches button1,
     * which starts selected.
     */
    private int rezCheckPopust = 1;

    public int getRezCheckPopust() {
        return rezCheckPopust;
    }


    JPanel myPanelLeft;

    JLabel info = new JLabel(Language.get("PAGE UP - Popust na sve"));
    JLabel info1 = new JLabel(Language.get("PAGE DOWN - Popust na slektovan"));

    /**
     * Parsed result: it stays 0 unless Enter succeeds, and it becomes the product value times
     * value2 when the second row is multiplied in.
     */
    BigDecimal value = BigDecimal.ZERO;
    /**
     * Stays 1 unless a second value is parsed, so multiplying by it has no effect by default.
     */
    BigDecimal value2 = BigDecimal.ONE;

    public boolean modRadaDiscount;
    private DecimalFormat numFormat;
    private boolean dveVrijednosti;
    /**
     * Scaled first-field value taken before any multiplication by value2. It is set only in the
     * single-value path.
     */
    public BigDecimal unesenaVrijednost;

    /**
     * Defaults to no total-discount choices and a single value.
     */
    public KeyPadPanelWithoutPanel(Frame parent, boolean modal, boolean discount) {
        this(parent, modal, discount, false);
    }

    /**
     * Defaults dveVrijednosti to false. The second row can still appear through the global two-row
     * setting.
     */
    public KeyPadPanelWithoutPanel(Frame parent, boolean modal, boolean discount, boolean discountTotal) {
   this(parent, modal, discount, discountTotal, false);
    }

    /**
     * Builds the whole dialog eagerly and registers the key dispatcher immediately, so every
     * instance needs Enter or a window close to unregister it.
     */
    public KeyPadPanelWithoutPanel(Frame parent, boolean modal, boolean discount, boolean discountTotal, boolean dveVrijednosti) {
        super(parent, modal);
        succes = false;
        modRadaDiscount = discount;
        this.dveVrijednosti = dveVrijednosti;
        NumberFormatter num1;


        // Discount mode uses exactly two fraction digits and quantity mode exactly three. Enter
        // relies on these fixed counts when it divides the stripped digits by 100 or 1000.
        if (modRadaDiscount) {
            setSize(500, 580);
            numFormat = new DecimalFormat("###.##");
            numFormat.setMaximumFractionDigits(2);
            numFormat.setMinimumFractionDigits(2);
            numFormat.setMinimumIntegerDigits(0);
            num1 = getNumberFormatter(numFormat, modRadaDiscount, false);
        } else {
            // The dialog is taller when the second field is shown. That happens if either the
            // global two-row setting or dveVrijednosti is true, and the same test decides the
            // positions of the display, pad and Enter button below.
            if ((UgoConfig.readBoolGlobal("dialog_kolicina_dva_reda") == false) && (dveVrijednosti == false)) {
                setSize(340, 570);
            } else setSize(340, 615);


            // Forces '.' as the decimal separator for quantities, whatever the default locale
            // would supply.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            numFormat = new DecimalFormat("######.###");
            numFormat.setMaximumFractionDigits(3);
            numFormat.setMinimumFractionDigits(3);
            numFormat.setMinimumIntegerDigits(0);
            numFormat.setDecimalFormatSymbols(symbols);
            num1 = getNumberFormatter(numFormat, modRadaDiscount, false);


        }

        // Centres the dialog on the screen. This must come after setSize, because the centring
        // uses the current size.
        setLocationRelativeTo(null);

        // The same formatter serves as the default, display and edit formatter, so the text keeps
        // the fixed fraction digits while it is being edited as well.
        DefaultFormatterFactory factory = new DefaultFormatterFactory(num1, num1, num1);
        text.setFormatterFactory(factory);
        text.setPreferredSize(new Dimension(300, 55));

        // Uses a null layout, so every child needs explicit bounds, as set below. A child without
        // bounds would not appear.
        myPanelLeft = new JPanel(null);
        myPanelLeft.setBounds(0, 0, 300, 450);
        myPanelLeft.setBackground(new Color(245,244,231));


        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel display = new JPanel();
        display.setBackground(new Color(245, 244, 231));
        text.setFont(new Font("Dialog", Font.PLAIN, 24));
        text.setCursor(null);
        if ((UgoConfig.readBoolGlobal("dialog_kolicina_dva_reda") == false) && (dveVrijednosti == false)) {
            display.setBounds(15, 15, 300, 65);
        } else display.setBounds(15, 15, 300, 130);
        display.add(text);
        text.setValue(new BigDecimal(0));

        // text2 receives the same factory only when it is displayed. It reuses the formatter
        // object of text, which has the constructor's bounds.
        if ((UgoConfig.readBoolGlobal("dialog_kolicina_dva_reda") == true) || (dveVrijednosti == true)) {
            text2.setFormatterFactory(factory);
            text2.setPreferredSize(new Dimension(300, 55));
            text2.setFont(new Font("Dialog", Font.PLAIN, 24));
            text2.setCursor(null);
            display.add(text2);
        }
        // Matches the value2 default of 1 and the Clear action.
        text2.setValue(new BigDecimal(1));
        myPanelLeft.add(display);

        setResizable(false);


        radioButtonPanel = new JPanel();
        radioButtonGroup = new ButtonGroup();
        button1 = new JRadioButton(Language.get("Popust na sve"), true);
        button2 = new JRadioButton(Language.get("Popust na pojedinu"), false);
        button3 = new JRadioButton(Language.get("Krajnja  cijena (ukupno)"), false);
        button4 = new JRadioButton(Language.get("Krajnja  cijena (pojedino)"), false);
        button5 = new JRadioButton(Language.get("Iznos ra\u010duna"), false);
        // Choices 3 to 5 exist only with discountTotal: otherwise they are hidden and are also
        // left out of the group and the panel.
        if (discountTotal == false) {
            button3.setVisible(false);
            button4.setVisible(false);
            button5.setVisible(false);
        }

        radioButtonPanel.setBackground(new Color(245, 244, 231));
        radioButtonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);


        radioButtonGroup.add(button1);
        radioButtonGroup.add(button2);
        if (discountTotal) {
            radioButtonGroup.add(button3);
            radioButtonGroup.add(button4);
            radioButtonGroup.add(button5);
        }
        radioButtonPanel.add(button1);
        radioButtonPanel.add(button2);
        if (discountTotal) {
            radioButtonPanel.add(button3);
            radioButtonPanel.add(button4);
            radioButtonPanel.add(button5);
        }
        radioButtonPanel.setBounds(315, 50, 200, 400);


        // Each choice records its kind and replaces only the formatter of text. Choices 1 and 2
        // cap the entry at general.max_discount, while choices 3 to 5 raise the cap to 1000000000.
        // Any existing text is then reformatted by the new formatter.
        button1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                rezCheckPopust = 1;
                NumberFormatter num1 = getNumberFormatter(numFormat, true, false);
                DefaultFormatterFactory factory = new DefaultFormatterFactory(num1, num1, num1);
                text.setFormatterFactory(factory);
            }
        });
        button2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                rezCheckPopust = 2;
                NumberFormatter num1 = getNumberFormatter(numFormat, true, false);
                DefaultFormatterFactory factory = new DefaultFormatterFactory(num1, num1, num1);
                text.setFormatterFactory(factory);
            }
        });
        if (discountTotal) {
            button3.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    rezCheckPopust = 3;
                    NumberFormatter num1 = getNumberFormatter(numFormat, true, true);
                    DefaultFormatterFactory factory = new DefaultFormatterFactory(num1, num1, num1);
                    text.setFormatterFactory(factory);
                }
            });
            button4.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    rezCheckPopust = 4;
                    NumberFormatter num1 = getNumberFormatter(numFormat, true, true);
                    DefaultFormatterFactory factory = new DefaultFormatterFactory(num1, num1, num1);
                    text.setFormatterFactory(factory);
                }
            });
            button5.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    rezCheckPopust = 5;
                    NumberFormatter num1 = getNumberFormatter(numFormat, true, true);
                    DefaultFormatterFactory factory = new DefaultFormatterFactory(num1, num1, num1);
                    text.setFormatterFactory(factory);
                }
            });
        }

        JPanel pad = new JPanel(new GridLayout(4, 3));

            if ((UgoConfig.readBoolGlobal("dialog_kolicina_dva_reda") == false) && (dveVrijednosti == false)) {
                pad.setBounds(15, 90, 300, 350);
            } else pad.setBounds(15, 150, 300, 350);


        pad.setBackground(new Color(245, 244, 231));

        // Creates the buttons for digits 0 to 9 but adds only 1 to 9 here. In the 4×3 grid they
        // fill the top three rows in order, from 1 to 9.
        for (int i = 0; i < 10; i++) {
            NumberButton n = new NumberButton(i);
            n.setBackground(new Color(0, 0, 0));
            n.setForeground(new Color(255, 255, 255));
            n.setFont(new Font("Arial", Font.PLAIN, 38));
            numbers.add(n);
            if (i > 0) {
                pad.add(n);
            }
        }
        // The order of adds sets the bottom row: Clear, then 0, then the dot button, which is
        // added further below.
        pad.add(clear);
        clear.setFocusable(false);
        clear.setBackground(new Color(0, 0, 0));
        clear.setForeground(new Color(255, 255, 255));
        clear.setFont(new Font("Arial", Font.PLAIN, 18));
        pad.add(numbers.get(0));

        // With the second row, Enter moves down 65 pixels to stay below the pad, which starts
        // lower at y 150 instead of 90.
        if((UgoConfig.readBoolGlobal("dialog_kolicina_dva_reda") == false) && (dveVrijednosti == false)) {
            enter.setBounds(15, 445, 300, 70);
        } else enter.setBounds(15, 510, 300, 70);

        myPanelLeft.add(enter);
        enter.setFocusable(false);
        enter.setBackground(new Color(62, 117, 167));
        enter.setForeground(new Color(255, 255, 255));
        enter.setFont(new Font("Arial", Font.PLAIN, 18));

        pad.add(dot);
        dot.setFocusable(false);
        dot.setBackground(new Color(0, 0, 0));
        dot.setForeground(new Color(255, 255, 255));
        dot.setFont(new Font("Arial", Font.PLAIN, 18));

        myPanelLeft.add(pad);


        add(myPanelLeft);
        // The dispatcher runs before the focused component handles the key. Returning true ends
        // the dispatch, while returning false lets normal handling continue.
        dispi = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                // Key releases and typed events pass through, so each key acts once, on the press.
                if (e.getID() != KeyEvent.KEY_PRESSED) {
                    return false;
                }

                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER:
                        // Enter's action ignores its event argument, so passing null works.
                        // Returning true stops the key from also reaching the focused field.
                        enter.getAction().actionPerformed(null);
                        e.consume();
                        return true;
                    case KeyEvent.VK_PAGE_UP:
                        // Page Up selects "discount on all" and Page Down selects the per-item
                        // choice. Either way, the formatter of text is replaced through the
                        // button's listener.
                        button1.doClick();
                        e.consume();
                        break;
                    case KeyEvent.VK_PAGE_DOWN:
                        button2.doClick();
                        e.consume();
                        break;
                    default:
                        break;
                }

                return false;
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        // The window's close control disposes the dialog without Enter, so it removes the
        // dispatcher too.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent we) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            }
        });
    }

    private NumberFormatter getNumberFormatter(DecimalFormat numFormat, boolean isDiscount, boolean discountTotal) {
        NumberFormatter num1 = new NumberFormatter(numFormat);
        num1.setAllowsInvalid(false);
        if (isDiscount) {
            // Discounts run from 0 up to the configured general.max_discount. Negative values are
            // not accepted.
            num1.setMaximum(UgoConfig.readIntGlobal("general.max_discount").doubleValue());
            num1.setMinimum(new Double(0));

            // The total-price modes override the configured cap with 1000000000.
            if (discountTotal) num1.setMaximum(new Double(1000000000));

        } else {
            // Quantities may be negative, within plus or minus 1000000.
            num1.setMaximum(new Double(1000000));
            num1.setMinimum(new Double(-1000000));
        }
        return num1;
    }

    public BigDecimal getInputBD() {
        return value;
    }

    public BigDecimal getValue2() {
        return value2;
    }

    public Boolean isInputSuccessfull() {
        return succes;
    }

    /**
     * Resets both fields to their starting values, 0 and 1. The success flag and the stored
     * results are left as they are.
     */
    private class Clear extends AbstractAction {

        public Clear(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            text.setValue(new BigDecimal(0));
            text2.setValue(new BigDecimal(1));
        }

    }

    /**
     * Parses the field text and closes the dialog. It is reached from the button and from the
     * Enter key through the dispatcher.
     */
    private class Enter extends AbstractAction {

        public Enter(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String input = text.getText();
            String input2 = text2.getText();

            // An input that Utils.exists does not accept makes Enter do nothing: the dialog stays
            // open and the flag keeps its value.
            if (!Utils.exists(input)) return;
            try {
                // With dveVrijednosti, both fields are parsed as written, with commas turned into
                // dots so that a comma decimal separator still parses. No scaling or multiplying
                // happens on this path.
                if (((dveVrijednosti) ) == true) {
                    value = new BigDecimal(input.replace(",", "."));
                    value2 = new BigDecimal(input2.replace(",", "."));
                } else {
                    // The character class keeps digits, '-' and '^', and drops separators. This
                    // turns the fixed-decimal text into an integer count of hundredths or
                    // thousandths.
                    input = input.replaceAll("[^-^0-9]", "");
                    input2 = input2.replaceAll("[^-^0-9]", "");


                    // A worked example: the discount text "12.50" becomes "1250", which divided by
                    // 100 gives 12.5. The quantity text "-2.500" becomes "-2500", which divided by
                    // 1000 gives -2.5. Division by a power of ten always ends, so divide needs no
                    // rounding mode.
                    value = new BigDecimal(input);
                        if (modRadaDiscount) {
                            value = value.divide(new BigDecimal(100));
                            unesenaVrijednost = value;
                            System.out.println("value divide 100: " + value);
                        } else {
                            value = (value.divide(new BigDecimal(1000)));
                            unesenaVrijednost = value;
                        }
                        // Only the global two-row setting triggers the multiplication. For
                        // example, quantity texts "2.000" and "3.000" give 2 × 3, so value becomes
                        // 6.
                        if (UgoConfig.readBoolGlobal("dialog_kolicina_dva_reda") == true) {
                            value2 = new BigDecimal(input2);
                            // text2 shares text's format: two fraction digits for a discount.
                            value2 = value2.divide(new BigDecimal(modRadaDiscount ? 100 : 1000));
                            value = value.multiply(value2);
                        }
                }
            } catch (Exception ex) {
                // Any parse failure lands here, for example a '^' kept by the strip. The dialog
                // stays open so the entry can be corrected.
                succes = false;
                // Drops always-on-top while the message box is shown so the box is not hidden
                // behind the dialog, then sets it to true again afterwards.
                setAlwaysOnTop(false);
                MsgBox.show(Language.get("Broj nije dobro unet"), dispi);
                setAlwaysOnTop(true);

                return;
            }
            // The dispatcher is removed before disposing because disposal does not run
            // windowClosing.
            succes = true;
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            dispose();
        }

    }

    /**
     * Sends a '.' to the focused field as a typed key. The strict formatter decides whether it is
     * kept.
     */
    public class DotButton extends JButton {

        public DotButton(final String decimal) {
            super(decimal);
            setFocusable(false);
            setAction(new AbstractAction(getText()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // text is the default target. The keypad buttons are not focusable, so
                    // clicking one leaves focus in the field the user was editing.
                    JFormattedTextField focusedTextField = text;
                    if (text2.isFocusOwner()) focusedTextField = text2;

                    focusedTextField.dispatchEvent(new KeyEvent(focusedTextField, KeyEvent.KEY_TYPED, 0l, 0, 0,
                            '.'));
                }

            });
            // Binds the numeric-keypad decimal key to a Click that calls doClick on this button.
            getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DECIMAL, 0), getText());
            getActionMap().put(getText(), new Click(this));
        }

    }

    /**
     * Forwards a key binding to a click on the given button, so the key and the mouse share one
     * code path.
     */
    private class Click extends AbstractAction {

        JButton button;

        public Click(JButton decimalButton) {
            button = decimalButton;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            button.doClick();
        }

    }

    /**
     * Each digit button types its digit into the focused field. The text of the button doubles as
     * the action command and as the binding key.
     */
    private class NumberButton extends JButton {

        public NumberButton(final int number) {
            super(String.valueOf(number));
            setFocusable(false);
            setAction(new AbstractAction(getText()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String cmd = e.getActionCommand();
                    JFormattedTextField focusedTextField = text;
                    if (text2.isFocusOwner()) focusedTextField = text2;

                    // A digit is dropped once the field text reaches maxDigits characters. Even
                    // below that limit, the formatter may still reject it.
                    if (focusedTextField.getText().length() < maxDigits) {
                        focusedTextField.dispatchEvent(new KeyEvent(focusedTextField, KeyEvent.KEY_TYPED, 0l, 0, 0,
                                cmd.charAt(0)));
                    }
                }

            });
            // Binds both the top-row digit key and the numeric-keypad digit key to this button,
            // relying on the VK codes for 0 to 9 being consecutive.
            getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_0 + number, 0), getText());
            getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0 + number, 0), getText());
            getActionMap().put(getText(), new Click(this));
        }
    }

}
