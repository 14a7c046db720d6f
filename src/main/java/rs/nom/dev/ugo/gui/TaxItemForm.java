/*
 * Dialog that creates or edits one TaxGroup row: a name, a tax_1 rate and, in the Croatian region
 * only, a tax_2 rate. The four-argument constructor places the fields and the OK and Exit buttons,
 * and registers a global key dispatcher that maps Enter to OK, Escape to Exit and typed commas to
 * dots. The TaxGroup constructor chains to it and then fills the fields from an existing row. OK
 * and Exit choose between add and edit mode only by whether taxGroup is null. The dispatcher is
 * registered with the application-wide focus manager, so every path that closes the dialog must
 * remove it.
 */
package rs.nom.dev.ugo.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.TaxGroup;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Region;
import rs.nom.dev.ugo.util.Utils;

public class TaxItemForm extends JDialog {

	JLabel jLabelTaxName = new JLabel(Language.get("Naziv"));
	JLabel jLabelTax_1 = new JLabel(Language.get("PDV"));
	JLabel jLabelTax_2 = new JLabel(Language.get("Potrošnja"));
	JTextField jTextTaxName = new JTextField();
	JTextField jTextTax_1 = new JTextField();
	JTextField jTextTax_2 = new JTextField();
	JButton exit = new JButton(Language.get("Izlaz"));
	JButton ok = new JButton(Language.get("OK"));
	JPanel myPanel2;
	JPanel myPanel1;
	/**
	 * Registered on the current KeyboardFocusManager, so while it is registered it sees key events
	 * for every window, not just this dialog; it is removed on OK, on Exit and on window closing.
	 */
	private KeyEventDispatcher dispi;
	Kasa kasa = null;
	TaxGroup taxGroup = null;
	/**
	 * Id of the row an add works on; OK loads it with findById and Exit deletes it, so in add mode
	 * a row with this id must already exist. Edit mode leaves it at 0.
	 */
	int taxGroup_id;
	/**
	 * Set by the button handlers from whether taxGroup is null; once set to true they are never
	 * reset.
	 */
	boolean edit = false;
	boolean add = false;
	

	/**
	 * Edit mode: chains with id 0 and then fills the fields from tg, so tg must have non-null
	 * tax_1 and tax_2 values. The title set here replaces the add title set by the chained
	 * constructor.
	 */
	public TaxItemForm(TaxGroup tg, Frame parent, boolean modal, Kasa kasa) {
		this(parent, modal, 0, kasa);
		this.kasa = kasa;
		taxGroup = tg;
		jTextTax_1.setText(tg.getBigDecimal("tax_1").toString());
		jTextTax_2.setText(tg.getBigDecimal("tax_2").toString());
		jTextTaxName.setText(tg.getString("name"));
		setTitle(Language.get("Ažuriranje poreza"));
	}
	
	public TaxItemForm(Frame parent, boolean modal, int taxGroup_id, Kasa kasa) {

		super(parent, modal);

		// Runs before the fields are placed because it installs the GroupLayout on the content
		// pane, creates jLabelKeyboard (used at the end of this constructor) and calls pack.
		initComponents();
	
		this.taxGroup_id = taxGroup_id;
		this.kasa = kasa;
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle(Language.get("Dodavanje novog poreza"));
		getContentPane().setBackground(new Color(245, 244, 231));

		jLabelTaxName.setBounds(50, 30, 100, 30);
		jLabelTaxName.setVisible(true);
		jLabelTaxName.setBackground(new Color(245, 244, 231));

		jTextTaxName.setBounds(160, 30, 200, 30);
		jTextTaxName.setVisible(true);
		jTextTaxName.setEditable(true);
		
		jLabelTax_1.setBounds(50, 70, 100, 30);
		jLabelTax_1.setVisible(true);
		jLabelTax_1.setBackground(new Color(245, 244, 231));

		jTextTax_1.setBounds(160, 70, 200, 30);
		jTextTax_1.setVisible(true);

		jLabelTax_2.setBounds(50, 110, 100, 30);
		jLabelTax_2.setVisible(true);
		jLabelTax_2.setBackground(new Color(245, 244, 231));

		jTextTax_2.setBounds(160, 110, 200, 30);
		jTextTax_2.setVisible(true);

		// Null layouts, so every component depends on its setBounds values; this panel is 170
		// high, and the button panel below starts at y 200.
		myPanel1 = new JPanel(null);
		myPanel1.setBounds(40, 30, 450, 170);
		myPanel1.setBackground(new Color(245, 244, 231));
		myPanel1.add(jLabelTaxName);
		myPanel1.add(jTextTaxName);
		myPanel1.add(jLabelTax_1);
		myPanel1.add(jTextTax_1);
		
		// The second tax field is only shown for the Croatian region
		if (Region.HR.equals(UgoConfig.REGION)){
			myPanel1.add(jLabelTax_2);
			myPanel1.add(jTextTax_2);
		}
		else {
			// Outside the Croatian region the tax_2 field is never shown, so it holds 0 and OK
			// saves tax_2 as 0.
			jTextTax_2.setText("0");
		}
		myPanel1.setBorder(BorderFactory.createEtchedBorder());

		ok.setBounds(270, 5, 150, 80);
		ok.setBackground(new Color(92, 151, 70));
		ok.setFont(new Font("Arial", Font.PLAIN, 18));
		ok.setForeground(new Color(255, 255, 255));

		exit.setBounds(10, 5, 150, 80);
		exit.setBackground(new Color(255, 72, 0));
		exit.setFont(new Font("Arial", Font.PLAIN, 18));
		exit.setForeground(new Color(255, 255, 255));

		myPanel2 = new JPanel(null);
		myPanel2.setBounds(40, 200, 505, 100);
		myPanel2.setBackground(new Color(245, 244, 231));
		myPanel2.add(ok);
		myPanel2.add(exit);

		add(myPanel1);
		add(myPanel2);

		dispi = new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {

				// Enter and Escape act only on KEY_PRESSED, so one keystroke clicks a button once
				// rather than on both press and release.
				switch (e.getKeyCode()) {
				case KeyEvent.VK_ENTER:
					if (e.getID() == KeyEvent.KEY_PRESSED) {
						ok.doClick();
					}
					break;

				case KeyEvent.VK_ESCAPE:
					if (e.getID() == KeyEvent.KEY_PRESSED) {
						exit.doClick();
					}
					break;

				default:
					// Replace a typed decimal comma with a dot in the focused field
					if (e.getID() == KeyEvent.KEY_RELEASED) {
						// Runs on release, after the focused field has already inserted the comma,
						// so the whole text is rewritten; typing 12,5 leaves 12.5 in the field.
						// The focused component is cast to JTextField.
						if (e.getKeyChar() == ',') {
							String text = ((JTextField) getFocusOwner()).getText();
							text = text.replace(',', '.');
							((JTextField) getFocusOwner()).setText(text);
						}
					}
					break;
				}
				// Returning false lets the event continue to normal dispatch, so the text fields
				// still receive the keys.
				return false;
			}
		};
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);

		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent we) {
				// windowClosing fires for a close from the title bar, not for dispose, so the
				// button handlers remove the dispatcher themselves.
				KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
			}
		});

		this.addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowGainedFocus(WindowEvent e) {
				// Each time the dialog regains window focus, for example after a message box
				// closes, focus returns to the name field.
				jTextTaxName.requestFocus();
				jTextTaxName.setCursor(null);
			}
		});

		exit.addActionListener(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				// In add mode Exit deletes the row with taxGroup_id in its own transaction, so
				// cancelling an add leaves no row behind; in edit mode nothing is written.
				if(taxGroup == null) {
					add=true;
				}else {
					edit=true;
				}
				if(add) {
					Base.openTransaction();
					TaxGroup.delete("id=" + taxGroup_id);
					Base.commitTransaction();
				}
				KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
				dispose();
			}
		});

		ok.addActionListener(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				if (taxGroup == null) {
					// Add mode loads the row by id and saves into it, so OK updates that existing
					// row rather than inserting a new one.
					taxGroup = TaxGroup.findById(taxGroup_id);
					add=true;
				}else {
					edit=true;
				}

				if (Utils.exists(jTextTaxName.getText()) == false) {
					// The dispatcher is off while the message shows, so its Enter closes the message
					// and does not click OK again.
					KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
					JOptionPane.showMessageDialog(null, Language.get("Morate imjenovati porez!"));
					KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
				} else {
					boolean end = false;
					if(add) {
					// Names are checked for uniqueness only when adding: every row is compared
					// with the typed name by exact, case-sensitive equality, and the first match
					// stops the loop. Edits skip this check.
					List<TaxGroup> taxItems = TaxGroup.findBySQL("select * from tax_groups order by id desc");
					for ( TaxGroup tg: taxItems) {
						if (tg.getString("name").compareTo(jTextTaxName.getText())==0) {
							KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
							JOptionPane.showMessageDialog(null, Language.get("Ime već postoji u bazi. Morate preimjenovati porez!"));
							KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
							end=true;
							break;
						}
					}
					}
					if (end == false) {
						taxGroup.setString("name", jTextTaxName.getText());
						// Commas are removed before parsing, so a value the dispatcher has already
						// turned into 12.5 parses as 12.5. Text that is not a number makes new
						// BigDecimal throw NumberFormatException, so dispose is never reached and
						// the dialog stays open.
						BigDecimal price_sell = new BigDecimal(jTextTax_2.getText().replaceAll(",",""));
						taxGroup.setBigDecimal("tax_1", new BigDecimal(jTextTax_1.getText().replaceAll(",","")));
						taxGroup.setBigDecimal("tax_2", price_sell);
						// Opened only here, once the checks and the numbers have passed, so a
						// refused OK leaves no transaction open.
						Base.openTransaction();
						taxGroup.saveIt();
						Base.commitTransaction();

						KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
						dispose();
					}
				}
			}
		});
		// Overwrites the fixed hint text set in initComponents with the translated one.
		jLabelKeyboard.setText(Language.get("Enter-OK  Esc-Izlaz"));
	}

	private JLabel jLabelKeyboard;

	/**
	 * Lays out only the keyboard hint label with GroupLayout, near the bottom right; the two
	 * panels added later carry their own bounds.
	 */
	private void initComponents() {
		jLabelKeyboard = new JLabel();
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(false);
		jLabelKeyboard.setForeground(new java.awt.Color(102, 0, 51));
		jLabelKeyboard.setText("Enter-OK  Esc-Izlaz");
		jLabelKeyboard.setName("jLabelKeyboard");
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addContainerGap(353, Short.MAX_VALUE)
				.addComponent(jLabelKeyboard, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(50, 50, 50)));
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap(303, Short.MAX_VALUE)
				.addComponent(jLabelKeyboard)));
		pack();
	}
}
