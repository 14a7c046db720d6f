/*
 * Shows a change-calculation dialog: an amount passed in is displayed, the user types a payment,
 * and each edit of the payment field recomputes payment minus amount into a read-only field. A key
 * dispatcher registered on the global KeyboardFocusManager closes the dialog on Enter, Escape or
 * Space, as does the close button. close() must run to unregister that dispatcher, because it sees
 * key events from every window for as long as it stays registered.
 */
package rs.nom.dev.ugo.gui;

import java.awt.Color;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rs.nom.dev.ugo.util.Language;

/**
 * Forma za obracun kusura
 */
public class KusurDialog extends javax.swing.JDialog {

	/**
	 * Kept in a field so close() can remove the same instance it registered.
	 */
	private KeyEventDispatcher keyDispatcher;
	/**
	 * The amount the payment is compared against. It is set once in the constructor and read by
	 * the document listener on every edit.
	 */
	private BigDecimal iznos;
	private DecimalFormat decimalFormat;
	/**
	 * Obtained for the default locale. Only the decimal separator is overridden below, so other
	 * symbols, such as the minus sign, follow the locale.
	 */
	private DecimalFormatSymbols decimalSymbols = DecimalFormatSymbols.getInstance();
	/**
	 * Captured after initComponents, so it holds the payment field's own look-and-feel border. It
	 * is restored whenever the input is empty or parses.
	 */
	private Border borderDefault;
	private Border borderRed = BorderFactory.createLineBorder(Color.red, 3);

	public KusurDialog(Frame parent, boolean modal, BigDecimal iznos) {
		super(parent, modal);

		// Must run first, because every component used below is created inside it.
		initComponents();

		setTitle(Language.get("POVRAT NOVCA"));
		jLabelIznos.setText(Language.get("Iznos"));
		jLabelUplata.setText(Language.get("Uplata"));
		jLabelPovrat.setText(Language.get("Povrat"));
		jButtonClose.setText(Language.get("Izlaz"));
		jLabelHelp.setText(Language.get("Esc - Izlaz"));

		jButtonClose.setBackground(new Color(255, 72, 0));
		jButtonClose.setForeground(new Color(255, 255, 255));

		// Forcing '.' makes output such as 123.40 independent of the locale. Without it, a comma
		// locale would show 123,40.
		decimalSymbols.setDecimalSeparator('.');
		// With no grouping separator in the pattern, output is never grouped, and it always has
		// exactly two decimals. For example, 1234.5 becomes "1234.50"; a half-way value such as
		// 0.125 becomes "0.12" under DecimalFormat's default HALF_EVEN rounding.
		decimalFormat = new DecimalFormat("###0.00", decimalSymbols);
		decimalFormat.setParseBigDecimal(true);

		this.iznos = iznos;
		jTextFieldIznos.setText(decimalFormat.format(this.iznos));

		// Read before any listener exists, so it cannot be the red border.
		borderDefault = jTextFieldUplata.getBorder();

		keyDispatcher = new KeyEventDispatcher() {
			public boolean dispatchKeyEvent(KeyEvent e) {
				// A KEY_TYPED event carries VK_UNDEFINED as its key code, so only pressed and
				// released events reach these cases. Each case then acts only on KEY_PRESSED, so a
				// single key press closes the dialog once. Space also closes, so a space typed in
				// the payment field closes the dialog.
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

				}
				// Returning false lets the event continue through normal dispatch, so the focused
				// component still receives it.
				return false;
			}
		};

		KeyboardFocusManager.getCurrentKeyboardFocusManager().
				addKeyEventDispatcher(keyDispatcher);

		jTextFieldUplata.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				change();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				change();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				change();
			}

			private void change() {
				// Cleared first, so a failed parse leaves the result field empty rather than
				// showing a stale value.
				jTextFieldPovrat.setText("");
				String uplataStr = jTextFieldUplata.getText();
				if (uplataStr.length() > 0) {
					try {
						// Accepts a comma as the decimal mark. For example, "150,5" becomes 150.5,
						// and with an amount of 123.4 the result shows "27.10". Underpayment gives
						// a negative result: "100" shows "-23.40".
						BigDecimal uplata = new BigDecimal(uplataStr.replace(",", "."));
						jTextFieldPovrat.setText(decimalFormat.format(uplata.subtract(KusurDialog.this.iznos)));
						jTextFieldUplata.setBorder(borderDefault);
					} catch (Exception ex) {
						jTextFieldUplata.setBorder(borderRed);
					}
				} else {
					// An empty field is treated as neutral input, not as an error.
					jTextFieldUplata.setBorder(borderDefault);
				}
			}
		});

		jButtonClose.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				close();
			}
		});

		// pack() has already run inside initComponents, so the final size is known and a null
		// reference centers the dialog on the screen.
		this.setLocationRelativeTo(null);

		// Only a request: focus moves to the payment field once the dialog is shown and focusable.
		jTextFieldUplata.requestFocusInWindow();
	}

	/**
	 * Removes the global dispatcher before disposing. Within the shown code, this is the only
	 * place it is unregistered, so other exits, such as the window's close box under
	 * DISPOSE_ON_CLOSE, leave it registered.
	 */
	private void close() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().
				removeKeyEventDispatcher(keyDispatcher);
		dispose();
	}

	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		jPanel2 = new javax.swing.JPanel();
		jLabelIznos = new javax.swing.JLabel();
		jTextFieldIznos = new javax.swing.JTextField();
		jLabelUplata = new javax.swing.JLabel();
		jTextFieldUplata = new javax.swing.JTextField();
		jLabelPovrat = new javax.swing.JLabel();
		jTextFieldPovrat = new javax.swing.JTextField();
		jButtonClose = new javax.swing.JButton();
		jLabelHelp = new javax.swing.JLabel();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		jPanel2.setName("jPanel2"); // NOI18N
		// Zero rows with two columns lets the grid grow by rows. Each label sits beside its field,
		// with 20-pixel gaps between cells.
		jPanel2.setLayout(new java.awt.GridLayout(0, 2, 20, 20));

		jLabelIznos.setFont(new java.awt.Font("Dialog", 0, 24)); // NOI18N
		jLabelIznos.setText("Iznos");
		jLabelIznos.setName("jLabelIznos"); // NOI18N
		jPanel2.add(jLabelIznos);

		jTextFieldIznos.setEditable(false);
		jTextFieldIznos.setFont(new java.awt.Font("Dialog", 0, 24)); // NOI18N
		jTextFieldIznos.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
		jTextFieldIznos.setName("jTextFieldIznos"); // NOI18N
		jPanel2.add(jTextFieldIznos);

		jLabelUplata.setFont(new java.awt.Font("Dialog", 0, 24)); // NOI18N
		jLabelUplata.setText("Uplata");
		jLabelUplata.setName("jLabelUplata"); // NOI18N
		jPanel2.add(jLabelUplata);

		jTextFieldUplata.setFont(new java.awt.Font("Dialog", 0, 24)); // NOI18N
		jTextFieldUplata.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
		jTextFieldUplata.setName("jTextFieldUplata"); // NOI18N
		jPanel2.add(jTextFieldUplata);

		jLabelPovrat.setFont(new java.awt.Font("Dialog", 0, 24)); // NOI18N
		jLabelPovrat.setText("Povrat");
		jLabelPovrat.setName("jLabelPovrat"); // NOI18N
		jPanel2.add(jLabelPovrat);

		jTextFieldPovrat.setEditable(false);
		// Style 1 is bold, so the result stands out from the other plain-style fields.
		jTextFieldPovrat.setFont(new java.awt.Font("Dialog", 1, 24)); // NOI18N
		jTextFieldPovrat.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
		jTextFieldPovrat.setName("jTextFieldPovrat"); // NOI18N
		jPanel2.add(jTextFieldPovrat);

		jButtonClose.setFont(new java.awt.Font("Dialog", 0, 24)); // NOI18N
		jButtonClose.setText("Izlaz");
		jButtonClose.setName("jButtonClose"); // NOI18N

		jLabelHelp.setText("Esc - Izlaz");
		jLabelHelp.setName("jLabelHelp"); // NOI18N

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)
								.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
										.addComponent(jLabelHelp)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 220, Short.MAX_VALUE)
										.addComponent(jButtonClose, javax.swing.GroupLayout.PREFERRED_SIZE, 126, javax.swing.GroupLayout.PREFERRED_SIZE)))
				.addContainerGap())
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
								.addComponent(jButtonClose, javax.swing.GroupLayout.PREFERRED_SIZE, 64, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelHelp))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		pack();
	}// </editor-fold>

	// Variables declaration - do not modify
	private javax.swing.JButton jButtonClose;
	private javax.swing.JLabel jLabelHelp;
	private javax.swing.JLabel jLabelIznos;
	private javax.swing.JLabel jLabelPovrat;
	private javax.swing.JLabel jLabelUplata;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JTextField jTextFieldIznos;
	private javax.swing.JTextField jTextFieldPovrat;
	private javax.swing.JTextField jTextFieldUplata;
	// End of variables declaration
}
