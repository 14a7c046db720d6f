/*
 * Shows a modal-capable keypad dialog that collects a quantity, or a discount when built in
 * discount mode, in one formatted field and optionally a second one. On-screen digit, dot and
 * Clear buttons inject synthetic keystrokes into whichever field owns focus, so the field's
 * NumberFormatter validates button input exactly like typed input. Radio buttons choose a discount
 * kind, stored as a code from 1 to 5, and swap the first field's formatter limits. Enter parses
 * the text into value and value2, sets the success flag, unregisters the global key dispatcher and
 * disposes the dialog. The caller then reads the getters.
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

public class KeyPadPanel extends JDialog
{
	/**
	 * Digit buttons stop inserting once the field's whole formatted text reaches this length,
	 * counting separator and fraction digits: "123456.000" already has 10 characters, so no
	 * further digit is added. Typed keys are not limited here.
	 */
	private int maxDigits = 10;
	public JFormattedTextField text = new JFormattedTextField();
	public JFormattedTextField text2 = new JFormattedTextField();
	private final JButton clear = new JButton(new Clear("Clear"));
	private final DotButton dot = new DotButton(".");
	private final JButton enter = new JButton(new Enter("Enter"));

	private final List<NumberButton> numbers = new ArrayList<>();
	KeyEventDispatcher dispi;
	/**
	 * Becomes true only after Enter parses successfully, so closing the window or a parse failure
	 * leaves it false.
	 */
	Boolean succes = false;
	
	private final JPanel radioButtonPanel;
	private final ButtonGroup radioButtonGroup;
	private final JRadioButton button1;
	private final JRadioButton button2;
	private final JRadioButton button3;
	private final JRadioButton button4;
	private final JRadioButton button5;
	/**
	 * Code of the selected radio button, 1 to 5. The default of 1 matches button1 being
	 * preselected.
	 */
	private int rezCheckPopust = 1;
	public int getRezCheckPopust() {
		return rezCheckPopust;
	}

	 JPanel myPanelLeft;
	 
	 JLabel info = new JLabel(Language.get("PAGE UP - Popust na sve"));
	 JLabel info1 = new JLabel(Language.get("PAGE DOWN - Popust na slektovan"));
		
 
	 /**
	  * Results read by the caller: value falls back to zero and value2 to one when Enter never
	  * succeeds.
	  */
	 BigDecimal value = BigDecimal.ZERO;
	 BigDecimal value2 = BigDecimal.ONE;

		public boolean modRadaDiscount;
		private DecimalFormat numFormat;
		private boolean dveVrijednosti;

   
    public KeyPadPanel(Frame parent, boolean modal, boolean discount)
    {
      this(parent, modal, discount, false);
    }

    public KeyPadPanel(Frame parent, boolean modal, boolean discount, boolean discountTotal) {
			this(parent, modal, discount, discountTotal, false);
		}

    /**
     * The discount flag selects a two-fraction-digit format bounded by the configured maximum
     * discount. Otherwise a three-fraction-digit quantity format bounded by plus or minus one
     * million is used. The last flag forces the two-field layout even when the global setting is
     * off.
     */
    public KeyPadPanel(Frame parent, boolean modal, boolean discount, boolean discountTotal, boolean dveVrijednosti) {
      super(parent, modal);
    	NumberFormatter formatter ;

      modRadaDiscount = discount;
      this.dveVrijednosti = dveVrijednosti;

      if (modRadaDiscount) {
        setSize(500, 580);
        // No separator symbols are set here, so the default locale decides whether the separator
        // is a dot or a comma. Enter therefore replaces commas before parsing.
        numFormat = new DecimalFormat("###.##");
        numFormat.setMaximumFractionDigits(2);
        numFormat.setMinimumFractionDigits(2);
        numFormat.setMinimumIntegerDigits(0);
        formatter = getNumberFormatter(numFormat,modRadaDiscount, false);
      } 
      else {
        if (!UgoConfig.readBoolGlobal("dialog_kolicina_dva_reda") && !dveVrijednosti) 
        	setSize(340, 570);  
        else
        	setSize(340, 615);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Forcing '.' keeps the quantity format consistent with the dot button, which always types
        // '.'.
        symbols.setDecimalSeparator('.');  
        numFormat = new DecimalFormat("######.###");
			  numFormat.setMaximumFractionDigits(3);
        numFormat.setMinimumFractionDigits(3);
        numFormat.setMinimumIntegerDigits(0);
        numFormat.setDecimalFormatSymbols(symbols);
        formatter = getNumberFormatter(numFormat,modRadaDiscount, false);
      }

      setLocationRelativeTo(null);
      
      // One formatter serves the default, display and edit states, so the field shows the fixed
      // fraction digits even while it is being edited.
      DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter, formatter, formatter);
      text.setFormatterFactory(factory);
      text.setPreferredSize(new Dimension(300, 55));

      myPanelLeft = new JPanel(null);
      myPanelLeft.setBounds(0, 0, 300, 450);
      myPanelLeft.setBackground(new Color(245, 244, 231) );
      
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      

      final JPanel display = new JPanel();
      display.setBackground(new Color(245, 244, 231) );
      text.setFont(new Font("Dialog", Font.PLAIN, 24));
      text.setCursor(null);

    	// In two-row mode the display doubles from 65 to 130 pixels, and the pad and Enter button
    	// move down to match.
    	if(UgoConfig.readBoolGlobal("dialog_kolicina_dva_reda") || dveVrijednosti) {
    		display.setBounds(15,15,300,130);
    	} else {
    		display.setBounds(15,15,300,65);
    	}
      
      display.add(text);
      text.setValue(new BigDecimal(0));

      
    	if(UgoConfig.readBoolGlobal("dialog_kolicina_dva_reda") || dveVrijednosti) {
        text2.setFormatterFactory(factory);
        text2.setPreferredSize(new Dimension(300, 55));
        text2.setFont(new Font("Dialog", Font.PLAIN, 24));
          text2.setCursor(null);
          display.add(text2);
    	} 
      
      // One is the neutral multiplier for the two-row product computed in Enter. Clear resets the
      // field to the same value.
      text2.setValue(new BigDecimal(1));

      myPanelLeft.add(display);
      setResizable(false);
      
      radioButtonPanel = new JPanel();
      radioButtonGroup = new ButtonGroup();

      button1 = new JRadioButton(Language.get("Popust na sve"),true);
      button2 = new JRadioButton(Language.get("Popust na pojedinu"),false);
      button3 = new  JRadioButton(Language.get("Krajnja  cijena (ukupno)"),false);
      button4 = new  JRadioButton(Language.get("Krajnja  cijena (pojedino)"),false);
      button5 = new JRadioButton(Language.get("Iznos ra\u010duna"),false);
      // Without the total-discount option, buttons 3 to 5 are hidden, left out of the group and
      // panel, and get no listeners, so the code can only become 1 or 2.
      if (!discountTotal)
      {
      	button3.setVisible(false);
      	button4.setVisible(false);
      	button5.setVisible(false);
      }
      radioButtonPanel.setBackground(new Color(245, 244, 231) );
      radioButtonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

      radioButtonGroup.add(button1);
      radioButtonGroup.add(button2);
      if(discountTotal)
      {
      radioButtonGroup.add(button3);
      radioButtonGroup.add(button4);
      radioButtonGroup.add(button5);
      }
      
      radioButtonPanel.add(button1);
      radioButtonPanel.add(button2);
      
      if(discountTotal)
      {
      radioButtonPanel.add(button3);
      radioButtonPanel.add(button4);
      radioButtonPanel.add(button5);
      }
      
      radioButtonPanel.setBounds(315,50,200,400);
          
      add(radioButtonPanel);
      
      // Each selection replaces only the first field's formatter factory. Buttons 1 and 2 cap
      // input at the configured maximum discount, while buttons 3 to 5 raise the cap to one
      // billion for final prices and amounts.
      button1.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
              
            rezCheckPopust = 1;
            NumberFormatter formatter = getNumberFormatter(numFormat, true, false);
			  	  DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter, formatter, formatter);
			  	  text.setFormatterFactory(factory);
          }
      });
      
      button2.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            
            rezCheckPopust = 2;
            NumberFormatter formatter = getNumberFormatter(numFormat, true, false);
			  	  DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter, formatter, formatter);
			  	  text.setFormatterFactory(factory);
          }
      });
      
      if(discountTotal)
      {
      button3.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
           
            rezCheckPopust = 3;
            NumberFormatter formatter = getNumberFormatter(numFormat, true, true);
			  	  DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter, formatter, formatter);
			  	  text.setFormatterFactory(factory);;
          }
      });
      
      button4.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            
            rezCheckPopust = 4;
            NumberFormatter formatter = getNumberFormatter(numFormat, true, true);
			  	  DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter, formatter, formatter);
			  	  text.setFormatterFactory(factory);;
          }
      });
      
      button5.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            
            rezCheckPopust = 5;
            NumberFormatter formatter = getNumberFormatter(numFormat, true, true);
			  	  DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter, formatter, formatter);
			  	  text.setFormatterFactory(factory);;
          }
      });
      }
      
      // The grid is filled in order: digits 1 to 9 form three rows, then Clear, 0 and the dot
      // button form the last row. For that reason 0 is created in the loop but added afterwards.
      JPanel pad = new JPanel(new GridLayout(4, 3));
      if (!UgoConfig.readBoolGlobal("dialog_kolicina_dva_reda") && !dveVrijednosti)
    	  pad.setBounds(15,90,300, 350);  
      else
    	  pad.setBounds(15,150,300, 350);  
      pad.setBackground(new Color(245, 244, 231) );
      for (int i = 0; i < 10; i++) 
      {
        final NumberButton n = new NumberButton(i);
        n.setBackground(new Color(0, 0, 0) );
        n.setForeground(new Color(255, 255, 255));
        n.setFont(new Font("Arial", Font.PLAIN, 38));
        numbers.add(n);
        if (i > 0) pad.add(n);
      }

      pad.add(clear);
      clear.setFocusable(false);
      clear.setBackground(new Color(0, 0, 0) );
      clear.setForeground(new Color(255, 255, 255));
      clear.setFont(new Font("Arial", Font.PLAIN, 18));
      
      pad.add(numbers.get(0));

      if (!UgoConfig.readBoolGlobal("dialog_kolicina_dva_reda") && !dveVrijednosti) {
        enter.setBounds(15,445,300, 70);
      } else {
    	enter.setBounds(15,510,300, 70);	  
      }

      myPanelLeft.add(enter);
      enter.setFocusable(false);
      enter.setBackground(new Color(62, 117, 167) );
      enter.setForeground(new Color(255, 255, 255));
      enter.setFont(new Font("Arial", Font.PLAIN, 18));
      
      pad.add(dot);
      dot.setFocusable(false);
      dot.setBackground(new Color(0, 0, 0) );
      dot.setForeground(new Color(255, 255, 255));
      dot.setFont(new Font("Arial", Font.PLAIN, 18));
      
      myPanelLeft.add(pad);

      add(myPanelLeft);
  
      // The dispatcher sees every key press in the application while registered, so both Enter and
      // window closing remove it. Enter returns true to stop further delivery. Page Up and Page
      // Down select the first two radio buttons but return false.
      dispi = new KeyEventDispatcher() {
          @Override
          public boolean dispatchKeyEvent(KeyEvent e) {

          if(e.getID() != KeyEvent.KEY_PRESSED) 
          	return false;
          

          switch(e.getKeyCode()){
              case KeyEvent.VK_ENTER :
              	enter.getAction().actionPerformed(null);
              	e.consume();
              	return true;
              case KeyEvent.VK_PAGE_UP:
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
          }};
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
    
    /**
     * Because invalid edits are not allowed, any keystroke that would leave the text unparsable or
     * outside the minimum and maximum is rejected. This includes the synthetic keystrokes from the
     * keypad buttons. The total-discount flag overrides the configured discount maximum.
     */
    private NumberFormatter getNumberFormatter(DecimalFormat numFormat, boolean isDiscount, boolean discountTotal) {
    	NumberFormatter formatter = new NumberFormatter(numFormat);
      formatter.setAllowsInvalid(false);
      if (isDiscount) {
        formatter.setMaximum((double)UgoConfig.readIntGlobal("general.max_discount").intValue());
        formatter.setMinimum(new Double(0));
        if (discountTotal)
        	formatter.setMaximum(new Double(1000000000));
      } else {
        formatter.setMaximum(new Double(1000000));
        formatter.setMinimum(new Double(-1000000));

        
      }

      return formatter;
    }

    

		public BigDecimal getInputBD()
    {

       return value;
    }
		
		public BigDecimal getValue2()
		{
			return value2;
		}
		

		public Boolean isInputSuccessfull() {
			
			return succes;
		}
		
    private class NumberButton extends JButton
    {
      public NumberButton(final int number)
      {
				super(String.valueOf(number));
        setFocusable(false);

        // Create an AbstractAction for the NumberButton
        this.setAction(new AbstractAction(getText())
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            // The action command is the button's digit text. Because the buttons are not
            // focusable, focus stays in a field, and text is the target unless text2 owns focus.
            String cmd = e.getActionCommand();
            JFormattedTextField focusedTextField = text;
            if (text2.isFocusOwner())
            {
            	focusedTextField = text2;
            }
            if (focusedTextField.getText().length() < maxDigits ) {
              focusedTextField.dispatchEvent(new KeyEvent(focusedTextField, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, cmd.charAt(0)));
            }
          }
        });
        
        // Associate the key 0-9 with the NumberButton Action
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_0 + number, 0), getText());
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0 + number, 0), getText());
        // The digit-row key and the numpad key for this digit are bound in the button's focused
        // input map to Click, which presses the button visually and runs the action above.
        getActionMap().put(getText(), new Click(this));
      }
    }

    public class DotButton extends JButton
    {
      public DotButton(String decimal)
      {
      	super(decimal);
        setFocusable(false);

        this.setAction(new AbstractAction(getText()) 
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            JFormattedTextField focusedTextField = text;
            if (text2.isFocusOwner())
            {
            	focusedTextField = text2;
            }
          	// Sends '.' as a typed key, so the formatter rejects it when the field already has a
          	// separator or the format cannot accept one.
          	focusedTextField.dispatchEvent(new KeyEvent(focusedTextField, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '.'));
          }
        });

        // Binds the numpad decimal key to the same press-and-act behaviour as the digit buttons.
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DECIMAL, 0), getText());
        getActionMap().put(getText(), new Click(this));
      }
    }

    private class Enter extends AbstractAction 
    {
      public Enter(String name)
      {
      	super(name);
      }
      @Override
      public void actionPerformed(ActionEvent e)
      {
        String input = text.getText();
        String input2 = text2.getText();
        // Returns without closing when Utils.exists rejects the first field's text.
        if (!Utils.exists(input)){
          return;
        }
        try {
        	// In two-value mode both texts are parsed directly after turning a comma separator
        	// into a dot.
        	if (dveVrijednosti) {
        		value = new BigDecimal(input.replace(",", "."));
        		value2 = new BigDecimal(input2.replace(",", "."));
        	} else {
		          // The character class keeps only digits, '-' and '^', which drops the separator
		          // along with the fixed fraction digits.
		          input = input.replaceAll("[^-^0-9]","");
		          input2 = input2.replaceAll("[^-^0-9]","");
		          			
		          // Only digits are kept, so the fixed fraction digits are restored by dividing
		          value = new BigDecimal(input);
					 
		          // Dividing by a power of ten restores the fraction: the quantity "12.500"
		          // becomes "12500" and then 12.5, and the discount "15.00" becomes "1500" and
		          // then 15.
		          if (modRadaDiscount) {
		            value = value.divide(new BigDecimal(100));
		          } else {
		              value = value.divide(new BigDecimal(1000));
		          }
		          
		          // In this mode the first field is multiplied by the second: "2.000" and "3.000"
		          // give 2 and 3, so value becomes 6.
		          if(UgoConfig.readBoolGlobal("dialog_kolicina_dva_reda")) {
		        	  // text2 shares text's format: two fraction digits for a discount.
		        	  value2 = new BigDecimal(input2).divide(new BigDecimal(modRadaDiscount ? 100 : 1000));
		        	  value = value.multiply(value2);
		          }
        	}
        }
        catch (Exception ex) {

        	succes = false;
       setAlwaysOnTop(false);
        MsgBox.show(Language.get("Broj nije dobro unet"), dispi);
        setAlwaysOnTop(true);
				return;
        }
        // The dispatcher must be removed before disposing, otherwise it would keep intercepting
        // Enter and Page keys after the dialog closes.
        succes = true;
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        dispose();
        
      }
    }

    private class Clear extends AbstractAction
    {
      public Clear(String name)
      {
      	super(name);
      }
      @Override
      public void actionPerformed(ActionEvent e)
      {
      	// Resets both fields to their start values of zero and one.
      	text.setValue(new BigDecimal(0));
      	text2.setValue(new BigDecimal(1));
      }
    }

    /**
     * Forwards a key binding to doClick, so the button shows a press and fires its own action.
     */
    private class Click extends AbstractAction {
        JButton button;
        public Click(JButton button) {
          this.button = button;
        }
        @Override
        public void actionPerformed(ActionEvent e) {
          button.doClick();
        }
    }
}
