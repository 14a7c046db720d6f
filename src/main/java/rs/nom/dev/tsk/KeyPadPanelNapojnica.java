/*
 * A modal keypad dialog that takes a tip for a bill of known amount and shows three linked amount
 * fields: bill plus tip on top, the tip in the middle and the read-only bill below. Editing the
 * tip recomputes the total as bill plus tip, and editing the total recomputes the tip as total
 * minus bill. Each of these listeners acts only while its own field owns focus, so the value it
 * writes into the other field does not echo back. On-screen digit, dot and clear buttons type into
 * whichever of the two fields is focused. An application-wide key dispatcher swallows Delete, Page
 * Up and Page Down and turns Enter into the accept action; it is registered in the constructor and
 * removed by the close handler, Esc and Enter. After accepting, callers read the tip through
 * getInputBD or unesenaVrijednost and check isInputSuccessfull.
 */
package rs.nom.dev.tsk;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.MsgBox;
import rs.nom.dev.ugo.util.Utils;

public class KeyPadPanelNapojnica extends JDialog {

	/**
	 * Keypad digits are typed only while the target field's text is shorter than this, separator
	 * included; once a field holds 10 characters such as "1234567.89", further digits are ignored.
	 */
	private int maxDigits = 10;
                                    
	public JFormattedTextField text = new JFormattedTextField(); // input napojnica
	public JFormattedTextField text2 = new JFormattedTextField();
        public JFormattedTextField napojnicaRacunText = new JFormattedTextField();  // output uplata
        public JFormattedTextField iznosRacunaText = new JFormattedTextField(); // iznos računa
        
        JLabel racunLabel = new JLabel(Language.get("Iz. Računa")); // label iznosa računa
        JLabel racunNapojnicaLabel = new JLabel(Language.get("Rač.+NAP")); //label računa + napojnica
        JLabel napojnicaLabel = new JLabel(Language.get("Napojnica"));  // label napojnica
                                                             
	private final JButton clear = new JButton(new Clear("Izbriši"));
	private final DotButton dot = new DotButton(".");
	private final JButton enter = new JButton(new Enter("Prihvati"));
	private final JButton esc = new JButton(new Esc("ESC"));
	private final List<NumberButton> numbers = new ArrayList<>();
	KeyEventDispatcher dispi;
	/**
	 * Becomes true only in the Enter action, so a caller can tell accepting apart from Esc or
	 * closing the window.
	 */
	Boolean succes = false;
	private int rezCheckPopust = 1;
	JPanel myPanelLeft;
	JLabel info = new JLabel(Language.get("PAGE UP - Popust na sve"));

	JLabel info1 = new JLabel(Language.get("PAGE DOWN - Popust na slektovan"));

	/**
	 * Tip parsed by the Enter action and returned by getInputBD; it stays zero unless Enter parses
	 * a value.
	 */
	BigDecimal value = BigDecimal.ZERO;
	/**
	 * Starts at one and is returned unchanged by getValue2; text2 is seeded with the same 1.
	 */
	BigDecimal value2 = BigDecimal.ONE;
	public boolean modRadaDiscount = true;
	/**
	 * Used for every amount written into the fields: always two decimals and a dot, with zero
	 * minimum integer digits, so 2.7 shows as "2.70" and 0.5 as ".50", a form BigDecimal still
	 * parses.
	 */
	private DecimalFormat numFormat;
        private boolean dveVrijednosti;
        public BigDecimal unesenaVrijednost; //ovo je napojnica (uplata)
        public BigDecimal iznosRacuna; //ovo je iznos računa
        /**
         * Never assigned, so it holds null; setting it replaces the red error border.
         */
        private Border borderDefault; // Default okvir (može null ili predefinirani border)
        private Border borderRed = BorderFactory.createLineBorder(Color.RED, 3); // Crveni okvir
        /**
         * Starts from the default locale's symbols; the constructor overwrites the decimal
         * separator with a dot so formatted text and BigDecimal parsing agree.
         */
        private DecimalFormatSymbols decimalSymbols = DecimalFormatSymbols.getInstance();
        private DecimalFormat df;
        public JPanel display = new JPanel();
        
	
	/**
	 * Ceiling to whole units: 12.30 becomes 13 and 12.00 stays 12, so subtracting the bill gives
	 * the amount that rounds it up (0.70 for 12.30).
	 */
	private static BigDecimal zaokruziNaGornjiCijeliBroj(BigDecimal broj) {
		// Zaokruži prema gore na najbliži cijeli broj
		return broj.setScale(0, RoundingMode.CEILING); // Koristi RoundingMode.CEILING za zaokruživanje prema gore
	}

	public int getRezCheckPopust() {
		return rezCheckPopust;
	}
        
        //konstruktor
	public KeyPadPanelNapojnica(Frame parent, boolean modal, boolean discount, BigDecimal iznosRacuna) {
                
		// Passes discountTotal as false; the next constructor then fills in single-row mode and a
		// zero preset tip.
		this(parent, modal, discount, false, iznosRacuna);
	}

       //konstruktor2 
	public KeyPadPanelNapojnica(Frame parent, boolean modal, boolean discount, boolean discountTotal, BigDecimal iznosRacuna) {
		this(parent, modal, discount, discountTotal, false, BigDecimal.ZERO,iznosRacuna);
	}
        
        
        //glavni konstruktor
	public KeyPadPanelNapojnica(Frame parent, boolean modal, boolean discount, boolean discountTotal,
                                    boolean dveVrijednosti, BigDecimal unesena, BigDecimal iznosRacuna ) {
                //super parent, modalan ili nemodalan dijalog
		super(parent, modal);
                

		this.dveVrijednosti = dveVrijednosti;
		// Preset tip; the Enter action overwrites it with the parsed tip.
		this.unesenaVrijednost = unesena;
                this.iznosRacuna = iznosRacuna;
                
                //imamo samo jednu decimalnu točku
                decimalSymbols.setDecimalSeparator('.');
                // Kreiraj objekt DecimalFormat
                df = new DecimalFormat("###0.00",decimalSymbols);
                df.setParseBigDecimal(true); // Osiguraj parsiranje u BigDecimal
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent winEvt) {
				// The dispatcher is application-wide, so closing through the title bar must remove
				// it too, or it would keep swallowing keys and running this dialog's Enter action
				// after the dialog is gone.
				KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
			}
		});

		this.setSize(400, 620);
                
                numFormat = new DecimalFormat("###.##", decimalSymbols);
		numFormat.setMaximumFractionDigits(2);
		numFormat.setMinimumFractionDigits(2);
		numFormat.setMinimumIntegerDigits(0);
                
                
		// The same formatter serves as default, display and edit formatter in the factory, so a
		// field looks the same while edited as while idle.
		NumberFormatter num1 = getNumberFormatter(numFormat, modRadaDiscount, false);

		this.setLocationRelativeTo(null);

		DefaultFormatterFactory factory = new DefaultFormatterFactory(num1, num1, num1);

		text.setPreferredSize(new Dimension(150, 35));
		// Null layout: every child is placed by setBounds, and a child without bounds keeps zero
		// size and does not show.
		myPanelLeft = new JPanel(null);

		myPanelLeft.setBounds(0, 0, 450, 1200);
		myPanelLeft.setBackground(new Color(245, 244, 231));
                this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		display.setBackground(new Color(245, 244, 231));
		text.setFont(new Font("Dialog", Font.PLAIN, 24));
		text.setText("");
		text.setCursor(null);

		// ispisuju se dvije vrijednosti jedna u gornjem redu i jedna + na donjem redu
		if (UgoConfig.readBoolGlobal("dialog_kolicina_dva_reda") || dveVrijednosti) {
			// The config flag or dveVrijednosti selects two-row mode with a narrower display; the
			// same condition is tested again for adding text2 and for placing the keypad, and the
			// three tests must stay in step.
			display.setBounds(60, 15, 150, 65);
		} else {
			//samo jedna iznad druge
			display.setBounds(60, 15, 300, 140);
		}
                
                //ovo je uplata za Napojnicu
                napojnicaRacunText.setPreferredSize(new Dimension(155, 35));
		// Shares the dot-separator formatter with the bill field.
		napojnicaRacunText.setFormatterFactory(factory);
		napojnicaRacunText.setFont(new Font("Dialog", Font.PLAIN, 24));
		napojnicaRacunText.setCursor(null);
                
                iznosRacunaText.setPreferredSize(new Dimension(155, 35));
		iznosRacunaText.setFormatterFactory(factory);
		iznosRacunaText.setFont(new Font("Dialog", Font.PLAIN, 24));
                // Setting a value rather than text sends the bill through the formatter, so 12.3
                // shows as 12.30; both listeners later parse this text back.
                iznosRacunaText.setValue(iznosRacuna); //setvanje vrijendosti računa u text
                iznosRacunaText.setEditable(false);
                iznosRacunaText.requestFocus();
                
		// The display panel keeps JPanel's default flow layout, so this add order (total, tip,
		// bill) is the top-to-bottom order matching the labels at y 15, 60 and 105.
		display.add(napojnicaRacunText);
                display.add(text);
                display.add(iznosRacunaText);

		text.setValue(BigDecimal.ZERO);
		napojnicaRacunText.setValue(new BigDecimal(0));
		if (UgoConfig.readBoolGlobal("dialog_kolicina_dva_reda") || dveVrijednosti) {
			text2.setFormatterFactory(factory);
			text2.setPreferredSize(new Dimension(300, 55));
			text2.setFont(new Font("Dialog", Font.PLAIN, 24));
			text2.setCursor(null);
                        
			display.add(text2);
		}
		text2.setValue(new BigDecimal(1));
                
                // Postavljanje jedinstvenog fonta za sve labele
                racunLabel.setFont(new Font("Arial", Font.PLAIN, 24));
                racunLabel.setBounds(15, 105, 120, 30);

                napojnicaLabel.setFont(new Font("Arial", Font.PLAIN, 24));
                napojnicaLabel.setBounds(15, 60, 120, 30);

                racunNapojnicaLabel.setFont(new Font("Arial", Font.PLAIN, 24));
                racunNapojnicaLabel.setBounds(15, 15, 120, 30);

                // Dodavanje labela u myPanelLeft
                myPanelLeft.add(napojnicaLabel);
                myPanelLeft.add(racunLabel);
                myPanelLeft.add(racunNapojnicaLabel);
                
                
		myPanelLeft.add(display);

		this.setResizable(false);

		// Recomputes the tip from a typed total. The focus check matters because logikaZaNapojnicu
		// writes into this field, and without it that write would run change and overwrite the tip
		// being typed.
		napojnicaRacunText.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				if (napojnicaRacunText.isFocusOwner()) {
					change();
				}
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				if (napojnicaRacunText.isFocusOwner()) {
					change();
				}
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				if (napojnicaRacunText.isFocusOwner()) {
					change();
				}
			}

			private void change() {
                                  
                                // Clears the tip first so a total at or below the bill leaves no
                                // stale tip; text does not own focus here, so its own listener
                                // does not react.
                                text.setText("");
				String uplataStr = napojnicaRacunText.getText();
                                String racunStr = iznosRacunaText.getText();
                                // An empty total leaves the tip blank and removes any red mark
                                // from the bill field.
                                if (uplataStr.length() > 0) {
                                    try {
                                        // The shown text may carry a comma, such as "12,30".
                                        // Swapping it for a dot lets BigDecimal parse it.
                                        BigDecimal uplata = new BigDecimal(uplataStr.replace(",", ".")); // Promijeni zarez u točku za decimalni broj
                                        BigDecimal iznosRacuna = new BigDecimal(racunStr.replace(",", ".")); // Promijeni zarez u točku za decimalni broj
                                       
                                        // For a bill of 12.30 this is 13 − 12.30 = 0.70.
                                        BigDecimal napojnica = zaokruziNaGornjiCijeliBroj(iznosRacuna).subtract(iznosRacuna);
                                        
                                        if(uplata.compareTo(iznosRacuna) > 0 ) {
                                            text.setText(numFormat.format(napojnica));
                                        }else {
                                            text.setText("");
                                        }
                                        
                                        iznosRacunaText.setBorder(borderDefault);
                                        
                                        // When the total exceeds the bill, the tip becomes total
                                        // minus bill, replacing the rounded-up amount written just
                                        // above: bill 12.30 and total 15.00 give 2.70. A total
                                        // equal to or below the bill leaves the tip empty.
                                        if(uplata.compareTo(iznosRacuna) > 0 ){
                                            napojnica = uplata.subtract(iznosRacuna);
                                            text.setText(numFormat.format(napojnica));
                                            napojnicaRacunText.setBorder(borderDefault);
                                        }
                                        
                                    }catch (Exception e) {
                                        // A parse failure of either amount marks the bill field
                                        // red; the next successful parse resets it to
                                        // borderDefault.
                                        iznosRacunaText.setBorder(borderRed);
                                    }
                                    
                                    
                                } else {
                                    iznosRacunaText.setBorder(borderDefault);
                                }
			}
		}); // kraj document listener
                
                
		// Typing into the tip recomputes the total; the focus check keeps the tip written by the
		// total listener from running this path.
		text.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				if (text.isFocusOwner()) {
					change();
				}
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				if (text.isFocusOwner()) {
					change();
				}
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				if (text.isFocusOwner()) {
					change();
				}
			}
                        
			private void change() {
                              logikaZaNapojnicu();  // poziv funkcije za napojnicu         
      
			}
		}); // kraj document listener

		// The grid fills row by row: digits 1 to 9 from the loop, then Clear, 0 and dot in the
		// bottom row, so the add order decides where each button sits.
		JPanel pad = new JPanel(new GridLayout(4, 3));

		if (UgoConfig.readBoolGlobal("dialog_kolicina_dva_reda") || dveVrijednosti) {
			pad.setBounds(15, 150, 300, 350);
		} else {
			pad.setBounds(25, 150, 300, 350);
		}

		pad.setBackground(new Color(245, 244, 231));

		// puni dugme
		for (int i = 0; i < 10; i++) {

			final NumberButton n = new NumberButton(i);
			n.setBackground(new Color(0, 0, 0));
			n.setForeground(new Color(255, 255, 255));
			n.setFont(new Font("Arial", Font.PLAIN, 38));
			numbers.add(n);

			// Button 0 is created first so numbers.get(i) holds digit i, but it is added after
			// Clear to sit in the middle of the last row.
			if (i > 0) {
				pad.add(n);
			}
		}

		// boja dugmeta Izbriši -clear
		pad.add(clear);
		// Keypad buttons must not take focus: the digit and dot actions choose their target by
		// which field owns focus.
		clear.setFocusable(false);
		clear.setBackground(new Color(220, 20, 60));
		clear.setForeground(new Color(255, 255, 255));
		clear.setFont(new Font("Arial", Font.PLAIN, 18));
		pad.add(numbers.get(0));

		// dugme ESC
		esc.setBounds(300, 20, 70, 70);
		esc.setFocusable(false);
		esc.setBackground(new Color(255, 255, 255));
		esc.setForeground(new Color(0, 0, 0));
		esc.setFont(new Font("Arial", Font.PLAIN, 18));
		myPanelLeft.add(esc);
		// Z-order 0 paints Esc above the display panel, whose bounds overlap it in single-row mode
		// (x 60 to 360).
		myPanelLeft.setComponentZOrder(esc, 0);

		// dugme ENTER
		enter.setBounds(15, 505, 300, 70);
		myPanelLeft.add(enter);
		enter.setFocusable(false);
		enter.setBackground(new Color(60, 158, 88));
		enter.setForeground(new Color(255, 255, 255));
		enter.setFont(new Font("Arial", Font.PLAIN, 18));

		// dugme . za decimalni dio
		pad.add(dot);
		dot.setFocusable(false);
		dot.setBackground(new Color(0, 0, 0));
		dot.setForeground(new Color(255, 255, 255));
		dot.setFont(new Font("Arial", Font.PLAIN, 18));

		myPanelLeft.add(pad);
		this.add(myPanelLeft);

		// While registered, it sees key events for the whole application before normal handling.
		// Returning true ends a key's delivery, so Delete, Page Up and Page Down never reach the
		// fields, and Enter runs the accept action with a null event, which that action does not
		// read. All other keys, and every event that is not KEY_PRESSED, pass through.
		dispi = new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {

				if (e.getID() == KeyEvent.KEY_PRESSED) {

					switch (e.getKeyCode()) {
					case KeyEvent.VK_DELETE:
					case KeyEvent.VK_PAGE_UP:
					case KeyEvent.VK_PAGE_DOWN:
						e.consume();
						return true;
					case KeyEvent.VK_ENTER:
						enter.getAction().actionPerformed(null);
						e.consume();
						return true;

					default:
						return false;
					}
				}
				return false;
			}
		};

		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
	}

	/**
	 * The formatter refuses any edit that would not parse or would give a value outside −1,000,000
	 * to 1,000,000, so such keystrokes are dropped instead of shown.
	 */
	private NumberFormatter getNumberFormatter(DecimalFormat numFormat, boolean isDiscount, boolean discountTotal) {
		NumberFormatter num1 = new NumberFormatter(numFormat);
		num1.setAllowsInvalid(false);
		num1.setMaximum(new Double(1e6));
		num1.setMinimum(new Double(-1e6));

		return num1;
	}
        
        /**
         * Sets total = bill + tip from the tip field: bill 12.30 and tip 1.70 give 14.00. It runs
         * from the tip field's listener and directly after keypad digit and dot presses.
         */
        private void logikaZaNapojnicu() {
            try {
                // Clears the total first so a rejected tip leaves no stale total.
                napojnicaRacunText.setText("");
                
                // Dohvati vrijednosti
                String napojnicaStr = text.getText(); // Vrijednost napojnice kao string
                
                //Provjera broja različitih decimalnih separator
                boolean imaViseTockiIliZareza = napojnicaStr.matches(".*[.,].*[.,].*");
                // The first pattern matches two or more separators in any mix, such as "1.2.3" or
                // "1,2.3"; this one matches any ASCII letter. Only a non-empty tip matching
                // neither is parsed.
                boolean sadrziSlova = napojnicaStr.matches(".*[a-zA-Z].*");
                
                String iznosRacunaStr = iznosRacunaText.getText(); // Iznos računa kao string
                
                // An empty tip also goes to the else branch.
                if(napojnicaStr.length() > 0 && !imaViseTockiIliZareza && !sadrziSlova) {
                    
                    // Konverzija u BigDecimal
                    BigDecimal iznosRacuna = new BigDecimal(iznosRacunaStr.replace(",", ".")); // Zamijeni zarez s tačkom za parsiranje
                    BigDecimal napojnica = new BigDecimal(napojnicaStr.replace(",", ".")); // Zamijeni zarez s tačkom za parsiranje
                    
                    // Zbrajanje 
                    BigDecimal racunNapojnica = iznosRacuna.add(napojnica);

                    // Postavljanje rezultata u napojnicaRacunText
                    napojnicaRacunText.setText(numFormat.format(racunNapojnica));
                    napojnicaRacunText.setBorder(null);
                
                }else{
                    
                    // Očisti unos (ukloni sva slova, brojeve i simbole bez ispravnog formata)
                    napojnicaStr = napojnicaStr.replaceAll("[0-9.,]*[a-zA-Z]+[0-9.,]*|\\.{3}|,{2,}", "");
                    text.setText(""); // Isprazni tekstualno polje
                    
                    // Ispravka nedozvoljenog formata broja
                    JLabel headerLabel = new JLabel(Language.get("Neispravan format broja"));
                    headerLabel.setForeground(Color.RED);
                    display.add(headerLabel);
                    
                    napojnicaRacunText.setText("");
                    napojnicaRacunText.setBorder(null);
                }
            } catch (Exception ex) {
                        // Any exception, such as bill text that will not parse, marks the total
                        // red, closes the dialog through the Esc action (which also removes the
                        // key dispatcher) and then shows the message.
                        napojnicaRacunText.setText("");
                        napojnicaRacunText.setBorder(borderRed);
                        
                        Esc escAction = new Esc("ESC");
                        escAction.actionPerformed(null);
                        MsgBox.show(Language.get("Neispravan format broja. Ponovo unijeti napojnicu s jednom točkom ili zarezom"),dispi);

            }
        }
	/**
	 * Holds the tip only after Enter has parsed one; otherwise zero.
	 */
	public BigDecimal getInputBD() {
		return value;
	}

	public BigDecimal getValue2() {
		return value2;
	}

	public Boolean isInputSuccessfull() {
		return succes;
	}

	private class Clear extends AbstractAction {
		public Clear(String name) {
			super(name);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			text.setText("");
			// The total is set after the tip is emptied, so it ends at zero (".00") even if
			// emptying the tip changed it; the bill is kept.
			napojnicaRacunText.setText(numFormat.format(new BigDecimal(0)));
			napojnicaRacunText.setCaretPosition(0);
		}
	}

	private class Esc extends AbstractAction {
		public Esc(String name) {
			super(name);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Removed explicitly because dispose does not fire windowClosing, so the close handler
			// would not run.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
			KeyPadPanelNapojnica.this.dispose();
		}
	}

	private class Enter extends AbstractAction {
		public Enter(String name) {
			super(name);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
                        
			String input = text.getText();

			text2.getText();

			// When Utils.exists rejects the input, the dialog stays open and nothing is stored.
			if (!Utils.exists(input)) {
				return;
			}

			try {
                                // Both branches end with every comma turned into a dot, so "2,70"
                                // and "2.70" both parse to 2.70; text with more than one separator
                                // makes BigDecimal throw and goes to the catch.
                                boolean sadrziTocku = input.contains(".");
                                
                                if (sadrziTocku) {
                                    // Ako sadrži točku, zamijeni sve točke sa zarezima
                                    String zamijenjeniString = input.replace(".", ",");
                                    // Zamijeni sve zareze sa točkama kao decimalnom odvajajom
                                    value = new BigDecimal(zamijenjeniString.replace(",", "."));
                                } else {
                                    value = new BigDecimal(input.replace(",", "."));
                                }
                                // Mirrors the parsed tip into the public field that callers read.
                                unesenaVrijednost = value;
			} catch (Exception ex) {
                            System.out.println("Tu sam na ENTER tipkovnica");
                            KeyPadPanelNapojnica.this.dispose();
			}
                        
                        
			// Success is marked before the dispatcher is removed and the dialog disposed, in the
			// same order Esc uses.
			succes = true;
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
			KeyPadPanelNapojnica.this.dispose();
		}

	}

	public class DotButton extends JButton {
		public DotButton(String decimal) {
			super(decimal);
			setFocusable(false);

			setAction(new AbstractAction(getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
                                        // Defaults to the total field and switches to the tip
                                        // field only while it owns focus. The '.' goes in as a
                                        // KEY_TYPED event, so the field's formatter can refuse it
                                        // like a real keystroke.
                                        JFormattedTextField focusedTextField = napojnicaRacunText; 
					if (text.isFocusOwner()) {
                                            focusedTextField = text; // Ako je drugo polje aktivno, koristi njega
					}
                                        
                                        // Simulacija unosa decimalne točke
					focusedTextField.dispatchEvent(new KeyEvent(focusedTextField, KeyEvent.KEY_TYPED, 0, 0, 0, '.'));
                                        
                                        // The total field's own listener handles its edits, so the
                                        // recomputation here runs only when another component owns
                                        // focus.
                                        if(!napojnicaRacunText.isFocusOwner())
                                            logikaZaNapojnicu();
					
				}
			});
                        
                        //PC dugme "."
			getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DECIMAL, 0), this.getText());
			// Binds the numeric keypad's decimal key to a Click, so that key runs the same action
			// as pressing the button.
			getActionMap().put(this.getText(), new Click(this));
                        

		}
	}

	/**
	 * Turns a key binding into button.doClick(), which fires the button's action just as a mouse
	 * press does.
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

	private class NumberButton extends JButton {
		public NumberButton(final int number) {
			super(String.valueOf(number));
			setFocusable(false);
                        
			setAction(new AbstractAction(getText()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// With no command set on the action, the action command falls back to the
					// button label, so cmd is the digit itself, such as "7".
					String cmd = e.getActionCommand();
                                        JFormattedTextField focusedTextField = napojnicaRacunText; // Podrazumijevano polje napojnicaRacunText
					if (text.isFocusOwner()) {
                                            focusedTextField = text; // Ako je drugo polje aktivno, koristi njega
					}
					if (focusedTextField.getText().length() < maxDigits) {
						// Sending a KEY_TYPED event lets the field's formatter accept or refuse
						// the digit as it would a typed key.
						focusedTextField.dispatchEvent(new KeyEvent(focusedTextField, KeyEvent.KEY_TYPED, 0, 0, 0,cmd.charAt(0)));
                                        
                                                // Only tip edits recompute here; digits typed into
                                                // the total rely on that field's document listener.
                                                if(focusedTextField == text)
                                                    logikaZaNapojnicu();
					}
				}
			});

			// VK_0..VK_9 and VK_NUMPAD0..VK_NUMPAD9 are consecutive codes, so adding the digit
			// maps both the top-row key and the numpad key to this button's click.
			getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_0 + number, 0), this.getText());
			getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0 + number, 0), this.getText());
			getActionMap().put(this.getText(), new Click(this));

		}
	}
}
