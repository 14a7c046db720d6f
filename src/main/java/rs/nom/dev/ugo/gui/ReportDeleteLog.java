/*
 * Shows a dialog listing logged reductions of item quantities within a chosen date range,
 * optionally for one user, and lets the user print, export or clear that log. The constructor
 * builds the widgets, wires the listeners and ends with one refresh(). refresh() queries the
 * database through ActiveJDBC Base and renders two texts: a narrow preview that is also what gets
 * printed, and a wider body that, together with the header stored in the fields, feeds the CSV
 * export. A global Escape dispatcher is registered on open and removed only by the exit button's
 * handler, and the print, export and clear actions all close through that handler.
 */
package rs.nom.dev.ugo.gui;

import java.awt.KeyEventDispatcher;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.util.ExportPreglediCSV;
import rs.nom.dev.ugo.util.Language;

public class ReportDeleteLog extends javax.swing.JDialog {
	/**
	 * Registered with the global KeyboardFocusManager, so it sees key events from every window
	 * until the exit handler removes it.
	 */
	private KeyEventDispatcher dispi;
	String text = null;
	/**
	 * When true, the report reads the kitchen log table and the clear button is hidden.
	 */
	boolean isKitchen = false;
	/**
	 * Wide-column report body rebuilt by each completed refresh() and handed to the CSV export.
	 */
	String pripremaZaReport = "";
	/**
	 * Period and user header rebuilt by refresh() and passed to the export alongside the body.
	 */
	String reportHeader = "";

	/**
	 * Opens the dialog in non-kitchen mode, which reads log_delete.
	 */
	public ReportDeleteLog(java.awt.Frame parent, boolean modal) {
		this(parent, modal, false);
	}

	/**
	 * initComponents() must run first because it creates every widget used below, and isKitchen
	 * must be set before the final refresh() so the right table is queried.
	 */
	public ReportDeleteLog(java.awt.Frame parent, boolean modal, boolean kitchen) {
		super(parent, modal);
		initComponents();

		isKitchen = kitchen;

		jButtonPrint.setText(Language.get("Ispis"));
		jButtonClearLog.setText(Language.get("Brisi"));
		jButtonExit.setText(Language.get("Izlaz"));

		getContentPane().setBackground(new java.awt.Color(245, 244, 231));

		setTitle(Language.get("Delete log"));
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		// Returns false, so the key event still reaches its normal target. It reacts only to
		// KEY_PRESSED, so the matching release does not click exit a second time.
		dispi = new KeyEventDispatcher() {
				public boolean dispatchKeyEvent(java.awt.event.KeyEvent e) {
					switch (e.getKeyCode()) {
					case KeyEvent.VK_ESCAPE:
						if (e.getID() == KeyEvent.KEY_PRESSED) {
							jButtonExit.doClick();
						}

						break;

					default:
						break;
					}

					return false;
				}
			};

		java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager()
			.addKeyEventDispatcher(dispi);

		TxtPreview.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN,
				13));
		TxtPreview.setEditable(false);
		TxtPreview.setLineWrap(true);

		// Both pickers start at today, so the first report covers today from 00:00:00 to 23:59:59.
		jXDatePickerFrom.setDate(Calendar.getInstance().getTime());
		jXDatePickerFrom.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
		jXDatePickerFrom.addActionListener(new Refresh());

		jXDatePickerTo.setDate(Calendar.getInstance().getTime());
		jXDatePickerTo.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
		jXDatePickerTo.addActionListener(new Refresh());

		// Users are appended after the "Svi" entry placed at index 0 by initComponents().
		// refresh() treats index 0 as no user filter.
		List<User> users = User.findAll();

		for (User user : users) {
			jComboBoxChooseUser.addItem(user);
		}

		jComboBoxChooseUser.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Only a real selection change triggers a refresh. Other combo box action
					// commands are ignored.
					if ("comboBoxChanged".equals(e.getActionCommand())) {
						refresh();
					}
				}
			});

		jButtonClearLog.addActionListener(new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent ae) {
          // After confirmation, the TRUNCATE removes every row of log_delete, whatever the date
          // range or user shown, and then closes the dialog.
          int reply = JOptionPane.showConfirmDialog(null, Language.get("Dali ste sigurni?"), Language.get("Brisanje delete loga"),JOptionPane.YES_NO_OPTION);
          if (reply == JOptionPane.YES_OPTION) {
            Base.exec("TRUNCATE TABLE log_delete");
            jButtonExit.doClick();
          }
				}
			});

		jButtonPrint.addActionListener(new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// za ispis na printeru
					UgoPrintClient.sendToPrint(TxtPreview.getText() + "@@C\n");
					// The dialog closes right after the preview text has been handed to the print
					// client.
					jButtonExit.doClick();
				}
			});

		buttonExport.addActionListener(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				new ExportPreglediCSV();

				// The six header columns match the regex groups in order: pid, name, diff,
				// amount_sent, username and date. A zaReport line such as "12Pivo      1,00
				// 3,00      marko 05.03 14:20" splits into 12, Pivo, 1,00, 3,00, marko and "05.03
				// 14:20". The amounts must use a decimal comma, and a row without a date would not
				// fit the pattern.
				String header = "ID;Opis;Kol;Posl;Korisnik;Datum";
				String regexPattern = "^\\s*(\\d+)(\\w{3,8})\\s+(\\d+,\\d{2})\\s+(\\d+,\\d{2})\\s+(\\w+)\\s+(\\d{2}\\.\\d{2}\\s+\\d{2}:\\d{2})$";

				String fileName = "LOG_BRISANJA.csv";
				// za export
				ExportPreglediCSV.exportToCSV(pripremaZaReport, header,
					regexPattern, fileName, reportHeader);
				// The export also ends by closing the dialog.
				jButtonExit.doClick();
			}

		});

		jButtonExit.addActionListener(new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// The dispatcher is removed before dispose(), so Escape in other windows no
					// longer clicks this dialog's button.
					java.awt.KeyboardFocusManager
						.getCurrentKeyboardFocusManager()
						.removeKeyEventDispatcher(dispi);
					dispose();
				}
			});

		// In kitchen mode no truncate is offered; only log_delete can be cleared from this dialog.
		if (isKitchen) {
			jButtonClearLog.setVisible(false);
		}

		refresh();
	}

	/**
	 * Returns early if either date is empty, leaving the preview and export fields from the last
	 * completed run untouched.
	 */
	private void refresh() {
		if (jXDatePickerFrom.getDate() == null || jXDatePickerTo.getDate() == null) {
			return;
		}
		// The range is widened to whole days. For example, from 05.03 and to 06.03 become 05.03
		// 00:00:00 through 06.03 23:59:59. If from is after to, the query matches nothing.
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

		// diff is the quantity removed, and only rows where the amount went down are kept. The
		// LEFT JOINs keep log rows whose user, sale item or product is missing, with null name or
		// username. The dates are bound parameters, while the user id is written into the SQL
		// text. Rows come newest first.
		String sql = "SELECT (old_amount-new_amount) as diff, log_delete.*, users.`username`, products.`name` , products.`id` as pid " +
			" FROM log_delete LEFT JOIN users ON log_delete.user_id=users.id LEFT JOIN sale_items ON sale_items.id=log_delete.sale_item_id"
			+
			" LEFT JOIN products ON sale_items.product_id=products.id" +
			" WHERE  `timestamp`>=? AND `timestamp`<=? AND new_amount<old_amount" +
			((jComboBoxChooseUser.getSelectedIndex() == 0) ? "" :
				(" AND user_id='" +
				((User) jComboBoxChooseUser.getSelectedItem()).getId() + "'")) +
			" ORDER BY `timestamp` DESC";

		if (isKitchen) {
			// The kitchen variant reads log_delete_sent_to_kitchen, joins products directly by its
			// own product_id and also requires sale_item_is_ns=0.
			sql = "SELECT (old_amount-new_amount) as diff, log_delete_sent_to_kitchen.*, users.`username`, products.`name` , products.`id` as pid " +
				" FROM log_delete_sent_to_kitchen LEFT JOIN users ON log_delete_sent_to_kitchen.user_id=users.id"
				+
				" LEFT JOIN products ON log_delete_sent_to_kitchen.product_id=products.id" +
				" WHERE  `timestamp`>=? AND `timestamp`<=? AND new_amount<old_amount AND sale_item_is_ns=0" +
				((jComboBoxChooseUser.getSelectedIndex() == 0)
				? "" : (" AND user_id='" +
				((User) jComboBoxChooseUser.getSelectedItem()).getId() + "'")) +
				" ORDER BY `timestamp` DESC";
		}

		// The two dates fill the ? placeholders in order: from for >=, to for <=.
		List<Map> result = Base.findAll(sql, from.getTime(), to.getTime());

		StringBuilder sb = new StringBuilder();

		// zaReport uses wider columns plus a pid prefix for the export, while sb is the on-screen
		// and printed text.
		StringBuilder zaReport = new StringBuilder();
		StringBuilder zaReportHeader = new StringBuilder();

		sb.append("Delete log");
		sb.append("\n\n");
		sb.append(Language.get("Za period") + ": ");
		sb.append(new SimpleDateFormat("dd.MM.yyyy").format(from.getTime()));
		sb.append(" - ");
		sb.append(new SimpleDateFormat("dd.MM.yyyy").format(to.getTime()));
		sb.append("\n");
		sb.append(Language.get("Korisnik") + ": ");
		sb.append(jComboBoxChooseUser.getSelectedItem());
		sb.append("\n\n");

		// This repeats the preview's opening lines so that the export carries the same period and
		// user.
		zaReportHeader.append("Delete log");
		zaReportHeader.append("\n\n");
		zaReportHeader.append(Language.get("Za period") + ": ");
		zaReportHeader.append(new SimpleDateFormat("dd.MM.yyyy").format(from.getTime()));
		zaReportHeader.append(" - ");
		zaReportHeader.append(new SimpleDateFormat("dd.MM.yyyy").format(to.getTime()));
		zaReportHeader.append("\n");
		zaReportHeader.append(Language.get("Korisnik") + ": ");
		zaReportHeader.append(jComboBoxChooseUser.getSelectedItem());
		zaReportHeader.append("\n\n");

		reportHeader = zaReportHeader.toString();

		// The switch has no default, so any region other than HR or CZ gets no column title line.
		switch (UgoConfig.REGION) {
		case HR:
			sb.append("Opis       Kol  Posl Korisnik      Datum\n");
			break;

		case CZ:
			sb.append("Popis     Množ  Posl Korisnik      Datum\n");
			break;
		}

		// 40 '=' characters, matching a row's width: 8+1+5+1+5+1+7+1 = 29 for the fields and
		// spaces, plus 11 for "dd.MM HH:mm".
		sb.append("========================================");
		sb.append("\n");

		DateFormat formatter = new SimpleDateFormat("dd.MM HH:mm");
		// Reads the timestamp text as year-month-day hours:minutes:seconds and rewrites it as
		// day.month hours:minutes, dropping the year and seconds.
		DateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		for (Map row : result) {
			// The name is cut or padded to exactly 8 chars and the username to 7, right-aligned,
			// so overlong values are truncated rather than shifting the columns.
			sb.append(String.format("%-8.8s %5.2f %5.2f %7.7s ",
					row.get("name"), row.get("diff"), row.get("amount_sent"),
					row.get("username")));

			// The pid and name are joined before the 8-char cut, e.g. pid 12 and name "Pivo" give
			// "12Pivo", padded to 11. Long names lose their tail after the pid.
			zaReport.append(String.format("%-11.8s %8.2f %8.2f %10.7s ",
					(String.valueOf(row.get("pid")) + row.get("name")),
					row.get("diff"), row.get("amount_sent"),
					row.get("username")));

			// A failed parse is swallowed, so that row simply has no date while its newline is
			// still written.
			try {
				sb.append(formatter.format(parser.parse(row.get("timestamp")
							.toString())));
				zaReport.append(formatter.format(parser.parse(row.get(
								"timestamp").toString())));
			} catch (Exception e) {
			}

			sb.append("\n");
			zaReport.append("\n");
		}

		sb.append("========================================");
		sb.append("\n");
		sb.append("\n");

		// Both export fields change only here, so the export reflects the most recent completed
		// refresh.
		pripremaZaReport = zaReport.toString();
		TxtPreview.setText(sb.toString());
	}

	/**
	 * Adapts refresh() to the date pickers' action listeners. "Refresh" is only the action's name.
	 */
	class Refresh extends AbstractAction {

		public Refresh() {
			super("Refresh");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			refresh();
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {
		jScrollPane2 = new javax.swing.JScrollPane();
		TxtPreview = new javax.swing.JTextArea();
		jXDatePickerFrom = new org.jdesktop.swingx.JXDatePicker();
		jXDatePickerTo = new org.jdesktop.swingx.JXDatePicker();
		jButtonPrint = new javax.swing.JButton();
		jButtonExit = new javax.swing.JButton();
		jComboBoxChooseUser = new javax.swing.JComboBox();
		jButtonClearLog = new javax.swing.JButton();
		buttonExport = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		jScrollPane2.setName("jScrollPane2"); // NOI18N

		TxtPreview.setColumns(20);
		TxtPreview.setRows(5);
		TxtPreview.setName("TxtPreview"); // NOI18N
		jScrollPane2.setViewportView(TxtPreview);

		jXDatePickerFrom.setName("jXDatePickerFrom"); // NOI18N

		jXDatePickerTo.setName("jXDatePickerTo"); // NOI18N

		jButtonPrint.setBackground(new java.awt.Color(92, 151, 70));
		jButtonPrint.setFont(new java.awt.Font("Dialog", 0, 18));
		jButtonPrint.setForeground(new java.awt.Color(255, 255, 255));
		jButtonPrint.setText("Ispis");
		jButtonPrint.setName("jButtonPrint"); // NOI18N

		jButtonExit.setBackground(new java.awt.Color(255, 72, 0));
		jButtonExit.setFont(new java.awt.Font("Dialog", 0, 18));
		jButtonExit.setForeground(new java.awt.Color(255, 255, 255));
		jButtonExit.setText("Izlaz");
		jButtonExit.setName("jButtonExit"); // NOI18N

		// This String is index 0. The User objects added by the constructor follow it, so
		// refresh() casts the selection to User only when the index is not 0.
		jComboBoxChooseUser.setModel(new javax.swing.DefaultComboBoxModel(
			new String[] { Language.get("Svi") }));
		jComboBoxChooseUser.setName("jComboBoxChooseUser"); // NOI18N

		jButtonClearLog.setText("Brisi");
		jButtonClearLog.setName("jButtonClearLog"); // NOI18N

		buttonExport.setText("Export");
		buttonExport.setName("buttonExport"); // NOI18N

		// The preview sits on the left at 354 by 471 pixels, with the pickers, user box and
		// buttons stacked to its right.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 354,
					javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING).addGroup(
								layout.createSequentialGroup().addGap(18, 18, 18)
								.addGroup(layout.createParallelGroup(
										javax.swing.GroupLayout.Alignment.LEADING)
									.addGroup(layout.createSequentialGroup()
										.addComponent(jXDatePickerFrom,
											javax.swing.GroupLayout.PREFERRED_SIZE,
											139, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
											javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jXDatePickerTo,
											javax.swing.GroupLayout.PREFERRED_SIZE,
											139, javax.swing.GroupLayout.PREFERRED_SIZE))
									.addComponent(jButtonExit,
										javax.swing.GroupLayout.PREFERRED_SIZE, 281,
										javax.swing.GroupLayout.PREFERRED_SIZE)
									.addComponent(jComboBoxChooseUser, 0,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
									.addComponent(jButtonPrint,
										javax.swing.GroupLayout.PREFERRED_SIZE, 281,
										javax.swing.GroupLayout.PREFERRED_SIZE)))
								.addGroup(layout.createSequentialGroup().addGap(136, 136, 136)
									.addComponent(jButtonClearLog)))
						.addContainerGap())
					.addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup().addPreferredGap(
								javax.swing.LayoutStyle.ComponentPlacement.RELATED,
								javax.swing.GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE).addComponent(buttonExport).addGap(
							111, 111, 111))))
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING,
						false)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(
								javax.swing.GroupLayout.Alignment.BASELINE)
							.addComponent(jXDatePickerFrom,
								javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.PREFERRED_SIZE)
							.addComponent(jXDatePickerTo, javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.PREFERRED_SIZE))
						.addGap(18, 18, 18)
						.addComponent(jComboBoxChooseUser, javax.swing.GroupLayout.PREFERRED_SIZE,
							29, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(56, 56, 56)
						.addComponent(jButtonPrint, javax.swing.GroupLayout.PREFERRED_SIZE, 68,
							javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18).addComponent(jButtonClearLog).addGap(30, 30, 30)
						.addComponent(buttonExport, javax.swing.GroupLayout.PREFERRED_SIZE, 38,
							javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED,
							javax.swing.GroupLayout.DEFAULT_SIZE,
							Short.MAX_VALUE)
						.addComponent(jButtonExit, javax.swing.GroupLayout.PREFERRED_SIZE, 68,
							javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(jScrollPane2,
						javax.swing.GroupLayout.PREFERRED_SIZE, 471,
						javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		// Sizes the dialog to the preferred sizes set in the layout above.
		pack();
	} // </editor-fold>
	// Variables declaration
	private javax.swing.JTextArea TxtPreview;
	private javax.swing.JButton buttonExport;
	private javax.swing.JButton jButtonClearLog;
	private javax.swing.JButton jButtonExit;
	private javax.swing.JButton jButtonPrint;
	/**
	 * Holds a String at index 0 and User objects after it, so the selected item's type depends on
	 * the index.
	 */
	private javax.swing.JComboBox jComboBoxChooseUser;
	private javax.swing.JScrollPane jScrollPane2;
	private org.jdesktop.swingx.JXDatePicker jXDatePickerFrom;
	private org.jdesktop.swingx.JXDatePicker jXDatePickerTo;

	// End of variables declaration
}
