package rs.nom.dev.ugo.gui;

import com.protozoik.tables.TableSelector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.plaf.metal.MetalTabbedPaneUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import org.javalite.activejdbc.Base;
import org.jdesktop.application.FrameView;
import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.umodels.UProductGroup;
import rs.nom.dev.ugo.umodels.UTable;
import rs.nom.dev.ugo.util.ButtonColumn;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Observable;
import rs.nom.dev.ugo.util.Observer;
import rs.nom.dev.ugo.util.WrapLayout;

public class UgoDesktopView extends FrameView implements Observer {

	Kasa kasa;

	// Details button column, created when UgoConfig.readBoolGlobal("general.order_details") is on
	private ButtonColumn buttonColumn;
	JMenuItem menuPartialBill = new JMenuItem();
	int discountColumnIndex;

	KeyEventDispatcher dispi;

	TableSelector tableSelector;

	static User user = null;

	private JButton btnPopust;
	private JButton btnSelTable;
	private JButton jBtnR1;
	private JButton jBtnSelectionAdd;
	private JButton jBtnSelectionQty, jBtnSelectionQty1;
	private JButton jBtnSelectionSubstract;
	private JButton jBtnTableCash;
	private JButton jBtnTableCheckout;
	private JButton jBtnTableDelivery;
	private JButton jButtonCook;
	private JButton jButtonLoyality;
	private JButton jButtonPR;
	private JButton jButtonPromenaNacinaPlacanja;
	private JButton jButtonSendPrntAll;
	private JLabel jLabelLastSaleAmount;
	private JLabel jLabelTablePrice;
	
	public JTable jTableOrders;
	private JToggleButton jToggleButtonSlijed1;
	private JToggleButton jToggleButtonSlijed2;
	private JToggleButton jToggleButtonSlijed3;
	private JToggleButton jToggleButtonSlijed4;
	private JTabbedPane tabsProductCategories;

	private void setCurTable(Integer tab) {

		// Commits the pending work on the current connection before every table model is reloaded
		// from the database.
		Base.commitTransaction();

		// All tables are refreshed, not just the requested one, so the opened check and the
		// colours below use current rows.
		for (Map.Entry<Integer, UTable> tmpT : kasa.allTables.entrySet()) {
			tmpT.getValue().model.refresh();
		}

		UTable t = kasa.allTables.get(tab);
		boolean sameTable = false;

		if (t != null) {
			// Here we make sure we have a fresh table
			t.model.refresh();
			// is this a different table or the same ?
			try {
				if (t.model.getId().equals(kasa.selectedTable.model.getId())) {
					// soo, it's the same table
					sameTable = true;
				}
			} catch (NullPointerException npe) {
				// kasa.selectedTable may be null
			}

			UgoShadow.deviceNo = UgoConfig.readInt("comp.broj");

			// A table opened on another device (opened > 0 and not this device's number) is not
			// selected, and the method returns after the message. The opened column must be
			// non-null, or unboxing throws.
			if (t.model.getInteger("opened") > 0 && !t.model.getInteger("opened").equals(UgoConfig.readInt("comp.broj"))) {
				JOptionPane.showMessageDialog(null,
						UgoDesktop.pirkazPoruke(t.model.getInteger("opened")) + " " + t.model.getInteger("opened"));

				// Values below 10 reselect the current table, others open the table selector
				if (t.model.getInteger("opened") < 10) {
					kasa.selectSameTable();
				} else {
					tableSelector = new TableSelector(null, Language.get("Odabir stola"), kasa.getAllTablesSel());
				}

				return;
			}

			btnSelTable.setText(t.toString() + " / " + t.sala);

			// The color column holds a packed RGB int. For example, 0x336699 gives (51, 102, 153),
			// and alpha is ignored.
			int col = t.model.getInteger("color");
			var back = new Color(col);

			btnSelTable.setBackground(back);

			kasa.selectTable(tab);

			kasa.selectedTable.reloadOrder();

			// Select and show the last row of orders
			if (jTableOrders.getRowCount() > 0) {
				int indLastRow = jTableOrders.getRowCount() - 1;
				jTableOrders.setRowSelectionInterval(indLastRow, indLastRow);
				jTableOrders.scrollRectToVisible(new Rectangle(jTableOrders.getCellRect(indLastRow, 0, true)));
			}

			toggleTableState(kasa.selectedTable);
		} else {
			btnSelTable.setText(Language.get("IZABERI STOL"));
			btnSelTable.setBackground(new Color(67 + 25, 109 + 42, 47 + 23));
			// Table 0 is selected when no table is chosen.
			kasa.selectTable(0);

			toggleTableState(kasa.selectedTable);
		}

	}

	/**
	 * Updates the UI for the given table/order
	 * 
	 * @param t
	 */
	private void toggleTableState(UTable t) {

		Base.commitTransaction();

		// With no table, only the background is reset and the button states are left unchanged.
		if (t == null) {
			jTableOrders.setBackground(
					new Color(UgoConfig.readIntGlobal("general.table_orders_background_color").intValue()));
			return;
		}

		boolean isNS = t.order.getBoolean("is_NS");
		// NS orders disable the editing buttons.
		boolean val = !isNS;

		jButtonPR.setEnabled(val);
		menuPartialBill.setEnabled(val);

		// By default, Popust could be enabled
		if (UgoConfig.readBoolGlobal("operater.moze_davati_popust")) {
			btnPopust.setEnabled(val);
		} else {
			btnPopust.setEnabled(false);
		}
		// Admins and owners follow the order state
		if (user.isAdminOrGazda()) {
			btnPopust.setEnabled(true);
			btnPopust.setEnabled(val);
		}

		jBtnSelectionAdd.setEnabled(val);
		jBtnSelectionQty.setEnabled(val);
		jBtnSelectionQty1.setEnabled(val);

		jButtonLoyality.setEnabled(val);
		jBtnTableDelivery.setEnabled(val);

		jButtonSendPrntAll.setEnabled(val);
		if (isNS) {
			jButtonSendPrntAll.setText(Language.get("STS -"));
		} else {
			jButtonSendPrntAll.setText(Language.get("STS"));
		}
		if (!UgoConfig.readBoolGlobal("general.ns_enabled")) {
			jButtonSendPrntAll.setVisible(false);
		}

		jButtonCook.setEnabled(val);

		// This runs after the ns_enabled check, so turning off ns_btn_jar hides and disables the
		// button regardless of the NS state.
		if (!UgoConfig.readBoolGlobal("general.ns_btn_jar")) {
			jButtonSendPrntAll.setEnabled(false);
			jButtonSendPrntAll.setVisible(false);
		}

		if (!UgoConfig.readBoolGlobal("security.barman_can_decrease_amount") && !kasa.getUser().isAdminOrGazda()) {
			jBtnSelectionSubstract.setEnabled(false);
			jBtnSelectionQty.setEnabled(false);
		}

		// Hard-coded user_level_id
		boolean isTempU = kasa.getUser().isTempUser();
		// Users at level 10 may issue bills only when general.admin_izdaje_racun is on.
		if (kasa.getUser().getInteger("user_level_id")==10) {
			boolean adminRacun = UgoConfig.readBoolGlobal("general.admin_izdaje_racun");
			jBtnTableCash.setEnabled(adminRacun && !isTempU);
			jBtnTableCheckout.setEnabled(adminRacun && !isTempU);
			jBtnR1.setEnabled(adminRacun && !isTempU);
		} else {
			jBtnTableCash.setEnabled(!isTempU);
			jBtnTableCheckout.setEnabled( !isTempU);
			jBtnR1.setEnabled(!isTempU);
		}

		// These calls run after the val-based ones and override them. The cook, payment-method and
		// send buttons end up depending only on the temporary-user flag.
		jButtonCook.setEnabled(!isTempU);
		
		jButtonPR.setEnabled(!isTempU && val);
		jButtonPromenaNacinaPlacanja.setEnabled(!isTempU);
		jButtonSendPrntAll.setEnabled(!isTempU);

		// Any slijed value outside 1 to 4 selects the second toggle. A null slijed throws on
		// unboxing.
		switch (t.order.getInteger("slijed")) {
		case 1:
			jToggleButtonSlijed1.setSelected(true);
			break;
		case 2:
			jToggleButtonSlijed2.setSelected(true);
			break;
		case 3:
			jToggleButtonSlijed3.setSelected(true);
			break;
		case 4:
			jToggleButtonSlijed4.setSelected(true);
			break;
		default:
			jToggleButtonSlijed2.setSelected(true);
		}

		// This is -1 when the table has no translated "Popust" column.
		discountColumnIndex = Arrays.asList(t.tableModelColumnNames).indexOf(Language.get("Popust"));

		if (t.isDelivery()) {
			jTableOrders.setBackground(new Color(221, 160, 221));
		} else if (isNS) {
			jTableOrders.setBackground(new Color(255, 255, 255));
		} else {
			jTableOrders
					.setBackground(new Color(UgoConfig.readIntGlobal("general.table_orders_background_color").intValue()));
		}

		// Show the last sale amount
		Sale lastSale = Sale.first("ORDER BY `date` DESC");
		if (lastSale != null) {
			jLabelLastSaleAmount.setText(Language.get("Zadnji ra\u010dun") + ": "
					+ String.format("%.2f", lastSale.getBigDecimal("price")));
		}

	}

	private void populateProductTabs() {
		Font bFont1 = tabsProductCategories.getFont();
		tabsProductCategories.setFont(new Font(bFont1.getName(), Font.BOLD, bFont1.getSize()));
		refreshTabs();
	}

	public class ProductComparator implements Comparator<Product> {

		String byWhat;

		public ProductComparator(String byWhat) {
			super();
			this.byWhat = byWhat;
		}

		@Override
		public int compare(Product p, Product q) {

			// Unknown product.sort values fall back to ordering by id. A null setting throws.
			if (byWhat.equalsIgnoreCase("Abecedu"))
				return p.getString("name").compareToIgnoreCase(q.getString("name"));
			else if (byWhat.equalsIgnoreCase("Zelji korisnika")) {
				// Every product must have a non-null sort_order.
				return p.getInteger("sort_order").compareTo(q.getInteger("sort_order"));
			}

			return p.getInteger("id").compareTo(q.getInteger("id"));
		}

	}

	/**
	 * Each call appends one tab per product group and does not remove existing tabs.
	 */
	private void refreshTabs() {
		UgoDesktopView.ProductAction action = new ProductAction();

		try {
			// A failure to set the UI is only printed, and tab building continues.
			tabsProductCategories.setUI(new MetalTabbedPaneUI());
			tabsProductCategories.setOpaque(true);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		for (UProductGroup p : kasa.allProductGroups.values()) {

			JPanel wrap = new JPanel(new BorderLayout());
			JPanel tabPanel = new JPanel(new WrapLayout(WrapLayout.LEFT));
			JScrollPane scrollPanel = new JScrollPane(tabPanel);
			scrollPanel.setViewportView(tabPanel);
			wrap.add(scrollPanel);
			tabPanel.setBackground(new Color(28, 45, 61));

			tabPanel.setBorder(BorderFactory.createEtchedBorder());

			tabsProductCategories.addTab("<html>" + p.model.getString("name") + "</html>", wrap);
			tabsProductCategories.setBackgroundAt(tabsProductCategories.getTabCount() - 1, new Color(40, 84, 125));
			tabsProductCategories.setForegroundAt(tabsProductCategories.getTabCount() - 1, Color.WHITE);
			tabPanel.setForeground(new Color(60, 0, 10));
			tabPanel.getInsets();
			// The cached products are cleared so getProducts reloads them.
			p.clearProducts();
			List<Product> products = p.getProducts();

			Collections.sort(products,new ProductComparator(UgoConfig.readGlobal("product.sort")) );
	
			int i = 0;
			int sirinaDugmeta = 126;

			sirinaDugmeta = UgoConfig.readInt("button_width");

			int visinaDugmeta = 80;
			int productBtnFontSize = 16; // Some default
			
			Integer productBtnFontSizeCfg = UgoConfig.readIntGlobal("general.product_button_font_size");

			// Font sizes outside 6 to 60, or a missing setting, keep the default of 16.
			if (productBtnFontSizeCfg != null && productBtnFontSizeCfg>=6 && productBtnFontSizeCfg<=60) {
				productBtnFontSize = productBtnFontSizeCfg; 
			}
			
			// 1 and 0 are the values of Font.BOLD and Font.PLAIN.
			int productBtnFontStyle = UgoConfig.readBoolGlobal("general.product_button_font_bold")?1:0;

			// Counts how many large buttons fit in the tab area. For example, a 1000x600 area with
			// 126-wide and 100-high buttons fits 7 * 6 = 42. Hidden products still count toward
			// products.size(). A zero button_width or button_height_large config value throws
			// ArithmeticException.
			int numberOfPossibleButtonsLarge = (tabsProductCategories.getBounds().width / sirinaDugmeta)
					* (tabsProductCategories.getBounds().height / UgoConfig.readInt("button_height_large"));

			if (products.size() <= numberOfPossibleButtonsLarge) {
				visinaDugmeta = UgoConfig.readInt("button_height_large");
			} else {
				visinaDugmeta = UgoConfig.readInt("button_height_small");
			}

			Rectangle rec = tabsProductCategories.getBounds();
			tabsProductCategories.setBounds(rec);
			if (products.size() > 0) {

				for (Product product : products) {

					if (product.getInteger("is_visible") == 0) {
						continue;
					}

					String productId = product.getString("id");
					JButton b = new JButton(action);
					tabPanel.add(b);
					b.setSize(sirinaDugmeta, visinaDugmeta);
					b.setPreferredSize(new Dimension(sirinaDugmeta, visinaDugmeta));
					i++;

					b.setText(product.getString("name"));
					// The shared action tells products apart by this id in the action command.
					b.setActionCommand(productId);

					Font bFont = b.getFont();
					String bText = b.getText();

					if ("yes".equalsIgnoreCase(System.getProperty("application.black_and_white"))) {
						b.setBackground(Color.BLACK);
						b.setForeground(Color.WHITE);
					} else {
						b.setBackground(new Color(product.getInteger("touch_button_color")));
						b.setForeground(new Color(product.getInteger("touch_button_font_color")));
					}

					int bWidth = b.getFontMetrics(bFont).stringWidth(bText);

					b.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

					double widthRatio = 90 / (double) bWidth;

					int newFontSize = (int) ((bFont.getSize() * widthRatio) - 0.5);

					int fontSizeToUse = Math.min(newFontSize, 80);

					fontSizeToUse = Math.max(fontSizeToUse, 19);

					b.setFont(new Font(bFont.getName(), productBtnFontStyle, productBtnFontSize));
					b.setMargin(new Insets(0, 0, 0, 0));
					// The HTML wrapper lets long names wrap across lines inside the button.
					b.setText("<html><div style=\"word-break: break-word;text-align: center;\">"
							+ product.getString("name") + "</div></html>");
					b.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
					// serves as padding
					b.setMargin(new Insets(10, 10, 10, 10));

				}

			}
		}

	}

	@Override
	public void update(Observable o, Object arg) {

		// Dispatch is by exact class name, so a subclass of Kasa would not match.
		String c = o.getClass().getName();
		int selectedRow = -1;

		if (c.equals("rs.nom.dev.ugo.Kasa")) {

			// A null argument clears the orders table and disables it.
			if (arg == null) {
				jTableOrders.setModel(new DefaultTableModel());

				jTableOrders.setEnabled(false);

			} else {

				// The selection is saved before the model is replaced and restored below if the
				// row still exists.
				selectedRow = jTableOrders.getSelectedRow();
				jTableOrders.setModel((TableModel) arg);

				jTableOrders.setEnabled(true);

				TableColumn nazivCol = jTableOrders.getColumnModel().getColumn(0);

				// Set color in product column in table
				nazivCol.setCellRenderer(new DefaultTableCellRenderer() {
					@Override
					public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
							boolean hasFocus, int row, int column) {

						JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
								row, column);

						String naziv = value != null ? value.toString() : "";

						UTable model = (UTable) table.getModel();
						SaleItem si = model.getSaleItem(row);
						Product p = si.parent(Product.class);
						// boja_fonta_kucanja is a packed RGB int. The renderer requires the model
						// to be a UTable.
						int rgb = p.getInteger("boja_fonta_kucanja");

						// set foreground based on row
						if (!isSelected) {
							lbl.setForeground(new Color(rgb));
						} else {
							lbl.setForeground(table.getSelectionForeground());
						}

						return lbl;
					}
				});

				// These indices assume at least 7 model columns, or 9 when order details are on.
				// Later width calls on the same column override earlier ones.
				jTableOrders.getColumnModel().getColumn(1).setMaxWidth(100);

				jTableOrders.getColumnModel().getColumn(2).setMaxWidth(100);

				jTableOrders.getColumnModel().getColumn(3).setMaxWidth(80);

				jTableOrders.getColumnModel().getColumn(5).setMaxWidth(80);

				jTableOrders.getColumnModel().getColumn(6).setMinWidth(80);
				jTableOrders.getColumnModel().getColumn(6).setMaxWidth(100);

				jTableOrders.getColumnModel().getColumn(4).setMinWidth(80);

				jTableOrders.getColumnModel().getColumn(0).setMinWidth(140);

				jTableOrders.getColumnModel().getColumn(1).setMaxWidth(100);

				jTableOrders.getColumnModel().getColumn(2).setMaxWidth(100);

				jTableOrders.getColumnModel().getColumn(3).setMaxWidth(100);

				jTableOrders.getColumnModel().getColumn(6).setMinWidth(140);

				if (UgoConfig.readBoolGlobal("general.order_details")) {

					jTableOrders.getColumnModel().getColumn(4).setMaxWidth(80);
					jTableOrders.getColumnModel().getColumn(5).setMaxWidth(50);

					jTableOrders.getColumnModel().getColumn(7).setMinWidth(40);

					jTableOrders.getColumnModel().getColumn(7).setMaxWidth(80);
					jTableOrders.getColumnModel().getColumn(8).setMaxWidth(50);

					// indexOf returns -1 when no column has the translated "Detalji" name.
					int detaljiColumnIndex = Arrays.asList(kasa.selectedTable.tableModelColumnNames)
							.indexOf(Language.get("Detalji"));

					buttonColumn = new ButtonColumn(jTableOrders, new AbstractAction() {
						public void actionPerformed(ActionEvent e) {
							// The dispatcher is removed while the modal dialog is open so key
							// events are not intercepted by the view. It is added back once the
							// dialog closes.
							KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);

							// The action command is parsed as the row index of the sale item.
							SaleItem si = kasa.selectedTable.getSaleItem(Integer.parseInt(e.getActionCommand()));
							OrderDetailsDialog odd = new OrderDetailsDialog(null, true, si);
							odd.setVisible(true);
							// setVisible blocks until the modal dialog closes, so the order is
							// reloaded only after any edits made in it.
							kasa.selectedTable.reloadOrder();

							if (jTableOrders.getSelectedRow() > 0) {
								jTableOrders.setRowSelectionInterval(jTableOrders.getSelectedRow(),
										jTableOrders.getSelectedRow());
							}

							KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
						}
					}, detaljiColumnIndex);
					jTableOrders.setRowHeight(35);
				} else {

					// Column 5 is removed before column 4 so that index 4 still points at the same
					// column after the first removal. Both are removed only when the model shows
					// all 9 columns.
					if (jTableOrders.getColumnCount() == 9) {
						jTableOrders.removeColumn(jTableOrders.getColumnModel().getColumn(5));
						jTableOrders.removeColumn(jTableOrders.getColumnModel().getColumn(4));
					}
				}
			}
		} else if (c.equals("rs.nom.dev.ugo.umodels.UTable")) {
		}

		// The price label is left empty when no table is selected.
		String priceStr = "";
		UTable swinga = kasa.selectedTable;
		if (swinga != null) {
			priceStr = String.format("%.2f", swinga.getPrice());
		}

		jLabelTablePrice.setText(priceStr);

		if (jTableOrders.getRowCount() > 0) {
			try {
				// restore the previous selection if it is still in range
				if (selectedRow >= 0 && selectedRow < jTableOrders.getRowCount()) {
					jTableOrders.setRowSelectionInterval(selectedRow, selectedRow);
				} else {
					jTableOrders.setRowSelectionInterval(jTableOrders.getRowCount() - 1, jTableOrders.getRowCount() - 1);
				}
			} catch (IllegalArgumentException iae) {
				jTableOrders.setRowSelectionInterval(jTableOrders.getRowCount() - 1, jTableOrders.getRowCount() - 1);
			}
			jTableOrders.scrollRectToVisible(new Rectangle(jTableOrders.getCellRect(jTableOrders.getSelectedRow(), 0,
					true)));
		}

	}

	/**
	 * Sends the order to the printers with prices included.
	 */
	public static BigDecimal sendPrintersHelpFunc(String waiter, String tableName, HashMap<Integer, List<String[]>> mapa,
			boolean bell) {
		// This overload passes false for the final flag.
		return sendPrintersHelpFunc(waiter, tableName, mapa, bell, false);
	}

}
