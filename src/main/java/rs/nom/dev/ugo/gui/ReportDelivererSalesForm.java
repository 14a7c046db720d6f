/*
 * Shows a dialog that builds a plain-text report of sales made through deliverers over a date
 * range, and lets the user print it. The constructor first creates the widgets through
 * initComponents, then wires listeners so that the deliverer combo box and both date pickers call
 * refresh. refresh runs two SQL queries through ActiveJDBC's Base: item totals per product, then
 * sale totals per payment type. It writes the formatted text into the read-only text area. The
 * deliverers list and the combo box share order, offset by one for the leading "all" entry, and
 * refresh relies on that to map a selection back to a deliverer id.
 */
package rs.nom.dev.ugo.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

import org.javalite.activejdbc.Base;
import org.jdesktop.swingx.JXDatePicker;

import rs.nom.dev.ugo.models.Deliverer;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Utils;

public class ReportDelivererSalesForm extends JDialog {

	
	/**
	 * Chooses the tables refresh queries: retail items and articles when true, sale items and
	 * products otherwise. It is set before the first refresh call at the end of the constructor.
	 */
	private boolean isRetail = false;
	/**
	 * Loaded once, so deliverer i here is combo box entry i+1. Deliverers added to the database
	 * later do not appear until the dialog is reopened.
	 */
	private List<Deliverer> deliverers;
	
  public ReportDelivererSalesForm(java.awt.Frame parent, boolean modal, boolean isRetail) {
    super(parent, modal);
    // Must come first, because every widget field stays null until initComponents creates it.
    initComponents();
    this.isRetail = isRetail;
    
    this.getContentPane().setBackground(new Color(245,244,231));
    this.setTitle(Language.get("Promet po dostavljačima"));
    this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    
    jButtonClose.addActionListener(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        dispose();        
      }
    });
    jButtonClose.setText(Language.get("Izlaz"));
    
    jButtonPrint.addActionListener(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        // Sends the report text with a fixed marker line appended, then closes the dialog through
        // the close button's handler.
        UgoPrintClient.sendToPrint(jTextArea.getText() + "@@C\n");
        jButtonClose.doClick();
      }
    });
    jButtonPrint.setText(Language.get("Ispis"));
    
    jTextArea.setFont(new Font("Monospaced", Font.PLAIN, 13));
    jTextArea.setEditable(false);
    jTextArea.setLineWrap(true);
    
    // ActiveJDBC's findAll returns every Deliverer row, and their order fixes the combo box
    // indexes used in refresh.
    deliverers = Deliverer.findAll();
    
    // Index 0 is the "all deliverers" entry, which refresh tests with getSelectedIndex()==0.
    jComboBoxDeliverers.addItem(Language.get("SVI"));
    for (Deliverer d : deliverers) {
    	jComboBoxDeliverers.addItem(d.getString("name"));
    }
    // The listener is attached after the items are added, so inserting them triggers no refresh.
    // Only the "comboBoxChanged" command re-runs the report, so other combo box action commands
    // are ignored.
    jComboBoxDeliverers.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("comboBoxChanged".equals(e.getActionCommand())) {
					refresh();
				}
			}
		});
    
    // Both pickers default to today, so the first report covers the current day only.
    jXDatePickerFrom.setDate(Calendar.getInstance().getTime());
    jXDatePickerFrom.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
    jXDatePickerFrom.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
    
    jXDatePickerTo.setDate(Calendar.getInstance().getTime());
    jXDatePickerTo.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
    jXDatePickerTo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});

    // Fills the text area once all widgets have dates and a selection.
    refresh();
  }
  
  
  /**
   * Rebuilds the whole report from the current picker dates, combo selection and isRetail, then
   * replaces the text area contents.
   */
  private void refresh() {

  	// A cleared picker returns null; returning early leaves the previous report text in place.
  	if (jXDatePickerFrom.getDate() == null || jXDatePickerTo.getDate() == null) {
  		return;
  	}
  	// The range is widened to whole days: the start goes to 00:00:00 and the end to 23:59:59.
  	// Picking the same day in both pickers therefore covers that entire day, inclusive at both
  	// ends.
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

  	// This format produces the strings that are compared with sales.date in both queries below.
  	String dfrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(from.getTime());
  	String dto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(to.getTime());
  	
    String tableName = "";
    String productsTable = "";
    String idName = "";
    if (isRetail) {
    	tableName = "retail_items";
    	productsTable = "articles";
    	idName = "article_id";
    } else {
    	tableName = "sale_items";
    	productsTable = "products";
    	idName = "product_id";
    }
    
    String sql = "";
    sql= "SELECT ";
    sql+= "  "+idName+", ";
    sql+= "  name as product_name, ";
    sql+= "  SUM("+tableName+".amount) as qty, ";

    // Unit price after discount; a base_price of 200 with discount_percent 10 gives 200*90/100 =
    // 180.
    sql+= "  base_price*(100-discount_percent)/100 as sold_at, ";

    sql+= "  SUM("+tableName+".price) as total ";
    
    sql+= " FROM "+tableName;
    sql+= "  LEFT JOIN sales ON sales.id="+tableName+".sale_id ";
    sql+= "  LEFT JOIN "+productsTable+" ON "+productsTable+".id="+tableName+"."+idName+" ";
    
    // "1=1 AND" lets the deliverer condition follow without extra checks on how the WHERE clause
    // begins.
    sql+= " WHERE 1=1 AND ";
    // With "all" selected, only sales that have a positive deliverer_id count. Otherwise the combo
    // index minus one picks the deliverer whose id filters the sales.
    if (jComboBoxDeliverers.getSelectedIndex()==0) {
    	sql+= "  sales.`deliverer_id` IS NOT NULL AND sales.`deliverer_id`>0 ";
    } else {
    	sql+= "  sales.`deliverer_id`="+deliverers.get(jComboBoxDeliverers.getSelectedIndex()-1).getInteger("id");
    }
    sql+= "  AND sales.date>='"+dfrom+"' ";
    sql+= "  AND sales.date<='"+dto+"' ";
    
      // Grouping by sold_at as well gives one line for each distinct discounted price of the same
      // product.
      sql+= " GROUP BY "+idName+", sold_at ";
      // Drops products whose amounts add up to zero over the range.
      sql+= " HAVING qty<>0";
      sql+= " ORDER BY product_name ASC ";
  	
  	List<Map> result = Base.findAll(sql);

  	String header = "Opis                Kol.  Cijena  Ukupno\n";
  	// Format string for the grand total; %18.2f is filled with the summed totals after the loop.
  	String footer = "Ukupna potrosnja "+Utils.valuta()+": %18.2f";
	
	StringBuilder sb = new StringBuilder();
	
    // The title shows the selected deliverer's name, except when "all" is chosen.
    if (jComboBoxDeliverers.getSelectedIndex()==0) {
        sb.append(Language.get("Promet po dostavljačima"));
    } else {
        sb.append(Language.get("Promet po dostavljaču")+":\n");
        sb.append(deliverers.get(jComboBoxDeliverers.getSelectedIndex()-1).getString("name"));
    }
    sb.append("\n\n");
	
    sb.append(Language.get("Za period")+": ");
    sb.append(new SimpleDateFormat("dd.MM.yyyy").format(from.getTime()));
    sb.append(" - ");
    sb.append(new SimpleDateFormat("dd.MM.yyyy").format(to.getTime()));
    sb.append("\n\n");
	
  	sb.append(header);
  	sb.append("========================================\n");

  	BigDecimal total = BigDecimal.ZERO;
    for (Map r : result) {

        // The columns are: name padded or cut to 17, quantity width 6, unit price and line total
        // width 8 each. Including the space, that is 40 characters, the width of the separator
        // lines.
        sb.append(String.format("%-17.17s %6.2f%8.2f%8.2f\n", r.get("product_name"), r.get("qty"), r.get("sold_at"), r.get("total")));

        // The line totals are summed as BigDecimal, so the grand total matches the printed rows
        // without floating-point drift.
        total = total.add((BigDecimal)r.get("total"));
    }
	
    sb.append("========================================\n");
  	sb.append(String.format(footer, total));
  	sb.append("\n\n");


  	
    // The second query uses the same deliverer and date filter but groups sales by payment type.
    // It reports how much was paid each way, ordered by the payment type's type column.
    String sqlPT = "";
    sqlPT = "SELECT ";
    sqlPT+= " SUM(price) as total, ";
    sqlPT+= " pt.full_name ";
    sqlPT+= " FROM sales ";
    sqlPT+= " LEFT JOIN payment_types pt ON sales.payment_type_id = pt.id ";
    sqlPT+= " WHERE ";
    if (jComboBoxDeliverers.getSelectedIndex()==0) {
    	sqlPT+= " sales.`deliverer_id` IS NOT NULL AND sales.`deliverer_id`>0 ";
    } else {
    	sqlPT+= " sales.`deliverer_id`="+deliverers.get(jComboBoxDeliverers.getSelectedIndex()-1).getInteger("id");
    }
    sqlPT+= " AND sales.date>='"+dfrom+"' ";
    sqlPT+= " AND sales.date<='"+dto+"' ";
    sqlPT+= " GROUP BY sales.payment_type_id ";
    sqlPT+= " ORDER BY pt.type ";
  	
  	List<Map> resultPT = Base.findAll(sqlPT);

  	sb.append("Pregled po načinu plaćanja\n");
  	sb.append("========================================\n");

  	BigDecimal totalPT = BigDecimal.ZERO;
    for (Map rPT : resultPT) {
    	
        // The payment type name is padded or cut to 25, and the amount is width 14: 25+1+14 = 40
        // characters per line.
        sb.append(String.format("%-25.25s %14.2f\n", rPT.get("full_name"), rPT.get("total")));
	
        totalPT = totalPT.add((BigDecimal)rPT.get("total"));
    }
	
    sb.append("========================================\n");
  	// The currency code from Utils.valuta takes a width of 3 before the right-aligned payment
  	// total.
  	sb.append(String.format("Ukupno %3s: %28.2f", Utils.valuta(), totalPT));

    sb.append("\n\n\n");
	
    // The text is replaced entirely, so each refresh shows only the current selection.
    jTextArea.setText(sb.toString());
  }

  private javax.swing.JButton jButtonClose;
  private javax.swing.JButton jButtonPrint;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JTextArea jTextArea;
  private JXDatePicker jXDatePickerFrom;
  private JXDatePicker jXDatePickerTo;
  private javax.swing.JComboBox<String> jComboBoxDeliverers;

  /**
   * Creates the widgets and a GroupLayout with the report text area on the left at a fixed width
   * of 355. The date pickers, deliverer box and two buttons stack on the right. The button
   * captions set here are overwritten in the constructor with Language.get values.
   */
  private void initComponents() {
    jScrollPane1 = new javax.swing.JScrollPane();
    jTextArea = new javax.swing.JTextArea();
    jButtonClose = new javax.swing.JButton();
    jButtonPrint = new javax.swing.JButton();
    jXDatePickerTo = new org.jdesktop.swingx.JXDatePicker();
    jXDatePickerFrom = new org.jdesktop.swingx.JXDatePicker();
    jComboBoxDeliverers = new javax.swing.JComboBox<String>();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

    jScrollPane1.setName("jScrollPane1"); // NOI18N

    jTextArea.setColumns(20);
    jTextArea.setRows(5);
    jTextArea.setName("jTextArea"); // NOI18N
    jScrollPane1.setViewportView(jTextArea);

    jButtonClose.setBackground(new java.awt.Color(255, 72, 0));
    jButtonClose.setFont(new java.awt.Font("Dialog", 0, 18)); // NOI18N
    jButtonClose.setForeground(new java.awt.Color(255, 255, 255));
    jButtonClose.setText("Izlaz");
    jButtonClose.setName("jButtonClose"); // NOI18N

    jButtonPrint.setBackground(new java.awt.Color(92, 151, 70));
    jButtonPrint.setFont(new java.awt.Font("Dialog", 0, 18)); // NOI18N
    jButtonPrint.setForeground(new java.awt.Color(255, 255, 255));
    jButtonPrint.setText("Ispis");
    jButtonPrint.setName("jButtonPrint"); // NOI18N

    jXDatePickerTo.setName("jXDatePickerTo"); // NOI18N

    jXDatePickerFrom.setName("jXDatePickerFrom"); // NOI18N

    jComboBoxDeliverers.setName("jComboBoxDeliverers"); // NOI18N


    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 355, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addGap(18, 18, 18)
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(jButtonPrint, javax.swing.GroupLayout.DEFAULT_SIZE, 296, Short.MAX_VALUE)
          .addComponent(jButtonClose, javax.swing.GroupLayout.DEFAULT_SIZE, 296, Short.MAX_VALUE)
          .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
            .addComponent(jComboBoxDeliverers, javax.swing.GroupLayout.Alignment.TRAILING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
              .addComponent(jXDatePickerFrom, javax.swing.GroupLayout.PREFERRED_SIZE, 139, javax.swing.GroupLayout.PREFERRED_SIZE)
              .addGap(18, 18, 18)
              .addComponent(jXDatePickerTo, javax.swing.GroupLayout.PREFERRED_SIZE, 139, javax.swing.GroupLayout.PREFERRED_SIZE))))
        .addContainerGap())
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
          .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
              .addComponent(jXDatePickerTo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
              .addComponent(jXDatePickerFrom, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addGap(18, 18, 18)
            .addComponent(jComboBoxDeliverers, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 248, Short.MAX_VALUE)
            .addComponent(jButtonPrint, javax.swing.GroupLayout.PREFERRED_SIZE, 69, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addGap(18, 18, 18)
            .addComponent(jButtonClose, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE))
          .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 473, Short.MAX_VALUE))
        .addContainerGap())
    );
    
    // Sizes the dialog to the preferred sizes given in the layout groups above.
    pack();
  }
}
