/*
 * Shows a dialog that lists customers (type 0) or suppliers (any other type) whose name or oib
 * starts with the text in the search field. It has buttons to add, edit and close, plus OK in
 * chooser mode. A global KeyEventDispatcher maps Enter, Esc, F5 and Insert to those buttons and
 * moves the selection with the arrow keys. Every other key goes to the search field and re-runs
 * doSearch on key release. doSearch rebuilds the table model when the dialog opens, on each window
 * focus gain and while typing. The dispatcher is removed before the dialog closes or opens a
 * nested form, and is added back after that form returns.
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
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.LayoutStyle;
import javax.swing.table.JTableHeader;

import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.Supplier;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.umodels.UCustomer;
import rs.nom.dev.ugo.util.Language;

/**
 * Dijalog za izbor i pretragu kupaca ili dobavljača.
 * Omogućava pretragu po nazivu ili OIB-u, dodavanje i izmenu firmi/dobavljača.
 */
public class FirmSupplierSearch extends JDialog
{
	/**
	 * Registered with the global focus manager, so it sees keys from every window until removed;
	 * Esc/exit, OK and the window-closing listener each remove it.
	 */
	private KeyEventDispatcher dispi;
    JButton exit = new JButton(Language.get("Izlaz (ESC)" ));
    JButton add = new JButton(Language.get("Novi kupac (INS)" ));
    JButton edit = new JButton(Language.get("Izmjena (F5)" ));    
    JButton ok = new JButton(Language.get("OK (Enter)" ));        
    /**
     * Set by the OK handler from the selected row just before dispose, so it stays null when the
     * dialog is left any other way.
     */
    public Customer selectedCustomer = null;
    public final Collection<UCustomer> customers;    
    /**
     * Filled by the OK handler in supplier mode; stays null if the dialog closes without OK.
     */
    public Supplier selectedSupplier = null;
    public final List<Supplier> suppliers = null;    
    String imeKonobara;
    /**
     * Chooser mode: Enter clicks OK and the OK button is shown; otherwise Enter is ignored here
     * and no OK button exists.
     */
    boolean birac = false;
    /**
     * 0 means customers; any other value means suppliers, which decides the title, the table model
     * and which form edit/add open.
     */
    int type = 0;
    String filterTipKupca = null; // null = bez filtera, "F2 Kupac"/"F1 B2C"/"INO" = filtriraj

	/** Creates new form FirmSupplierSearch */
	public FirmSupplierSearch(Frame parent, boolean modal, String imeKonobara, boolean birac, boolean retail,int type) {
		this(parent, modal, imeKonobara, birac, retail, type, null);
	}
	
	/**
	 * filterTipKupca only narrows the search when type is 0, and a non-null value is appended to
	 * the chooser title, e.g. the translated "Izbor kupca" followed by " - INO".
	 */
	public FirmSupplierSearch(Frame parent, boolean modal, String imeKonobara, boolean birac, boolean retail,int type, String filterTipKupca) {
		super(parent, modal);
		initComponents();
		getContentPane().setBackground(new Color(245, 244, 231));
        rezLista.setOpaque(true);
        rezLista.setFillsViewportHeight(true);
        rezLista.setBackground(Color.WHITE);
        this.birac = birac;
        this.type = type;
        this.filterTipKupca = filterTipKupca;
        if(type == 0)
        {
            if(birac) {
                String titleSuffix = "";
                if (filterTipKupca != null) {
                    titleSuffix = " - " + filterTipKupca;
                }
                setTitle(Language.get("Izbor kupca") + titleSuffix);
            } else
            setTitle(Language.get("Pregled kupaca"));
        } else
        {
            setTitle(Language.get("Pregled dobavljača"));
        }
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		this.imeKonobara = imeKonobara;
                customers = null;
		dispi = new KeyEventDispatcher()
		{
			@Override
            public boolean dispatchKeyEvent(KeyEvent e)
			{
				switch(e.getKeyCode())
				{
					case KeyEvent.VK_ENTER:
						if( birac && e.getID() == KeyEvent.KEY_PRESSED )
						{
							ok.doClick();
						}
						break;
					case KeyEvent.VK_ESCAPE:
						if( e.getID() == KeyEvent.KEY_PRESSED )
						{
							exit.doClick();
						}
						break;
					case KeyEvent.VK_UP:
						// Arrow keys move the selection here only while the table lacks focus;
						// once it has focus, this branch does nothing and the table handles the
						// key itself.
						if( !rezLista.hasFocus() && rezLista.getRowCount() > 0 )
						{
							if( e.getID() == KeyEvent.KEY_PRESSED )
							{
								int i = rezLista.getSelectedRow();
								i--;
								// Adding the row count keeps the remainder non-negative, so moving
								// up from the first row wraps to the last: with 5 rows and row 0
								// selected, (-1+5)%5 = 4.
								i = (i+rezLista.getRowCount())%rezLista.getRowCount();
								rezLista.setRowSelectionInterval(i, i);
								rezLista.requestFocus();
							}
						}
						break;
					case KeyEvent.VK_DOWN:
						if( !rezLista.hasFocus() && rezLista.getRowCount() > 0 )
						{
							if( e.getID() == KeyEvent.KEY_PRESSED )
							{
								int  i = rezLista.getSelectedRow();
								i++;
								// Wraps from the last row to the first: with 5 rows and row 4
								// selected, 5%5 = 0.
								i%=rezLista.getRowCount();
								rezLista.setRowSelectionInterval(i, i);
								rezLista.requestFocus();
							}
						}
						break;
					case KeyEvent.VK_F5:
						if( e.getID() == KeyEvent.KEY_PRESSED )
						{
							edit.doClick();
						}
						break;
					case KeyEvent.VK_INSERT:
						if( e.getID() == KeyEvent.KEY_PRESSED )
						{
							add.doClick();
						}
						break;
					default:
						// Any other key pulls focus to the search field; the search runs on key
						// release, when the typed character is already in the field, giving live
						// filtering per keystroke.
						if( !jTextField1.hasFocus() )
						{
							jTextField1.requestFocus();
							e.setSource(jTextField1);
						}
						if( e.getID() == KeyEvent.KEY_RELEASED )
						{
							doSearch();
						}
						break;
				}
				// Returning false lets the focus manager continue normal dispatch, so the search
				// field still receives the typed text.
				return false;
			}
		};
        add.setBounds(205, 5, 200, 80);
        add.setBackground(new Color(255, 72, 0));
        add.setFont(new Font("Arial", Font.PLAIN, 18));
        add.setForeground(new Color(255, 255, 255));
        edit.setBounds(0, 5, 200, 80);
        edit.setBackground(new Color(255, 153, 0));
        edit.setFont(new Font("Arial", Font.PLAIN, 18));
        edit.setForeground(new Color(255, 255, 255));
        exit.setBounds(410, 5, 180, 80);
        exit.setBackground(new Color(255, 72, 0));
        exit.setFont(new Font("Arial", Font.PLAIN, 18));
        exit.setForeground(new Color(255, 255, 255));
        ok.setBounds(620, 5, 200, 80);
        ok.setBackground(new Color(92, 151, 70));
        ok.setFont(new Font("Arial", Font.BOLD, 18));
        ok.setForeground(new Color(255, 255, 255));
        // Outside retail mode editing is allowed only when a user with full_name equal to
        // imeKonobara exists and isAdminOrGazda is true; an unknown name disables it.
        if(retail == false)
        {
        	User u = User.findFirst("full_name = ?", imeKonobara);
                edit.setEnabled(u !=null && u.isAdminOrGazda());
        }
        else
        {
        	edit.setEnabled(true);
        }
        jPanel1.setBounds(10, 300, 850, 150);
        jPanel1.setBackground(new Color(245, 244, 231));
        jPanel1.add(add);
        jPanel1.add(exit);
        jPanel1.add(edit);
        if(birac)
        {
        	jPanel1.add(ok);
        }
        add(jPanel1);
        JTableHeader anHeader = rezLista.getTableHeader();
        anHeader.setBackground(new Color(245, 244, 231));
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        addWindowListener(new WindowAdapter()
        {
        	@Override
            public void windowClosing(WindowEvent we)
        	{
        		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        	}
        });
				// Re-running the search whenever the dialog regains focus refreshes the list after
				// a nested add or edit form closes, so new or changed rows show up.
				addWindowFocusListener(new WindowAdapter()
				{
					@Override
					public void windowGainedFocus(WindowEvent e)
					{
						doSearch();
					}
				});
        edit.addActionListener(new AbstractAction()
        {
        	@Override
            public void actionPerformed(ActionEvent e)
        	{
        		// With no selected row there is nothing to edit; returning before the dispatcher
        		// is removed keeps it registered.
        		if (rezLista.getSelectedRow() < 0) return;
        		// Removed while the modal form is open so its keystrokes are not turned into
        		// clicks on this dialog's buttons; re-added once the form returns.
        		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        		int selektovana = rezLista.getSelectedRow();
        		if(type == 0)
        		{
                    // The user first picks a customer type; a null result (cancelled) skips
                    // opening the form.
                    String tipKupca = CustomerTypeSelectDialog.showDialog(null);
                    if (tipKupca != null) {
                        SearchModelCustomer sm = (SearchModelCustomer)rezLista.getModel();
                        Customer c = sm.customers.get(selektovana);
                        FirmSupplierForm ff = new FirmSupplierForm(c, null, true, imeKonobara, 0, null, tipKupca);
                        ff.setVisible(true);
                    }
        		}
        		else
        		{
        			SearchModelSuppliers sm = (SearchModelSuppliers)rezLista.getModel();
        			Supplier s = sm.suppliers.get(selektovana);
        			FirmSupplierForm ff = new FirmSupplierForm(null, null, true, imeKonobara, 1, s);
        			ff.setVisible(true);
        		}
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        	}
        });
        exit.addActionListener(new AbstractAction()
        {
        	@Override
            public void actionPerformed(ActionEvent ae)
        	{
        		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        		dispose();
        	}
        });
        ok.addActionListener(new AbstractAction()
        {
        	@Override
            public void actionPerformed(ActionEvent ae)
        	{
                    // Without a selected row OK does nothing and the dialog stays open.
                    if (rezLista.getSelectedRow() < 0) return;
                    if(type == 0)
                    {
        		int selektovana = rezLista.getSelectedRow();
        		SearchModelCustomer sm = (SearchModelCustomer)rezLista.getModel();
        		selectedCustomer = sm.customers.get(selektovana);
        	} else
                {
        		int selektovana = rezLista.getSelectedRow();
        		SearchModelSuppliers sm = (SearchModelSuppliers)rezLista.getModel();
        		selectedSupplier = sm.suppliers.get(selektovana);
        	}
            	// The selection is stored before dispose so it is readable once the modal dialog
            	// returns.
            	KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
              	dispose();

        	}
        });
        add.addActionListener(new AbstractAction()
        {
        	@Override
            public void actionPerformed(ActionEvent ae)
        	{
        		// Dispatcher is off while the new-entry form is open and back on after it closes,
        		// as in the edit handler.
        		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        		if(type == 0)
        		{
                    String tipKupca = CustomerTypeSelectDialog.showDialog(null);
                    if (tipKupca != null) {
                        FirmSupplierForm ff = new FirmSupplierForm(null, true, imeKonobara, 0, tipKupca);
                        ff.setVisible(true);
                    }
        		}
        		else
        		{
        			FirmSupplierForm ff = new FirmSupplierForm(null, true, imeKonobara, 1);
        			ff.setVisible(true);
        		}
        		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        	}
        });
        // Initial fill using the current search text, so the table has rows before anything is
        // typed.
        doSearch();
	}

	/**
	 * Rebuilds the table from the search text, adding an optional customer-type condition and
	 * ordering by name, then selects the first row if there is one. Example: text "ab" with filter
	 * "INO" gives (name like 'ab%' OR oib LIKE 'ab%') AND tip_kupca = 'INO' order by name.
	 */
	private void doSearch()
	{
		String text = new String();

		// navodnici se dupliraju da unos ne bi prekinuo SQL literal
		text = jTextField1.getText().replace("'", "''");

		String criteria = new String();
		String baseCriteria = "(name like '"+text+"%' OR oib LIKE '" + text + "%')";

		// Ako postoji filter za tip kupca, dodaj ga u kriterijum
		if (filterTipKupca != null && type == 0) {
			// A filter value matching none of the three known strings falls through to the
			// unfiltered criteria.
			if ("F2 Kupac".equals(filterTipKupca)) {
				// filtriraj samo f2=1
				criteria = baseCriteria + " AND f2 = 1 order by name";
			} else if ("F1 B2C".equals(filterTipKupca)) {
				// svi kupci osim INO
				criteria = baseCriteria + " AND (tip_kupca IS NULL OR tip_kupca != 'INO') order by name";
			} else if ("INO".equals(filterTipKupca)) {
				// INO kupac - filtriraj samo tip_kupca='INO'
				criteria = baseCriteria + " AND tip_kupca = 'INO' order by name";
			} else {
				criteria = baseCriteria + " order by name";
			}
		} else {
			criteria = baseCriteria + " order by name";
		}

		if(type == 0)
		{
                    // A fresh model per search; the edit and OK handlers cast the model back to
                    // this class to read the entry at the selected index.
                    rezLista.setModel(new SearchModelCustomer(criteria));
                rezLista.setEnabled(true);
	} else
        {
        	rezLista.setModel(new SearchModelSuppliers(criteria));
                rezLista.setEnabled(true);
	}
		// Selecting row 0 gives Enter, F5 and the arrow keys a starting row.
		if( rezLista.getRowCount() > 0 )
		{
			rezLista.setRowSelectionInterval(0, 0);
		}
	}


	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		jButton3 = new javax.swing.JButton();
		jTextField1 = new javax.swing.JTextField();
		jScrollPane1 = new javax.swing.JScrollPane();
		rezLista = new javax.swing.JTable();
		jPanel1 = new javax.swing.JPanel();

		jButton3.setText("jButton3");
		jButton3.setName("jButton3"); // NOI18N
		jButton3.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton3ActionPerformed(evt);
			}
		});

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		jTextField1.setFont(new java.awt.Font("Arial", 0, 18));
		jTextField1.setName("jTextField1"); // NOI18N

		jScrollPane1.setName("jScrollPane1"); // NOI18N

		rezLista.setBackground(new java.awt.Color(245, 244, 231));
		rezLista.setFont(new java.awt.Font("Arial", 0, 15));
		// Empty placeholder model until the constructor's first doSearch replaces it.
		rezLista.setModel(new javax.swing.table.DefaultTableModel());
		rezLista.setName("rezLista"); // NOI18N
		jScrollPane1.setViewportView(rezLista);

		jPanel1.setName("jPanel1"); // NOI18N

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
				jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 831, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup(
				jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 100, Short.MAX_VALUE)
		);

		// The content pane stacks the search field (45 px high), a 31 px gap, the results table
		// (217 px) and the button panel, all stretching horizontally.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 831, Short.MAX_VALUE)
										.addComponent(jTextField1, GroupLayout.DEFAULT_SIZE, 831, Short.MAX_VALUE)
										.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addContainerGap())
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE)
								.addGap(31, 31, 31)
								.addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 217, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);

		pack();
	}

	private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {
	}

	// Variables declaration
	private javax.swing.JButton jButton3;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTextField jTextField1;
	private javax.swing.JTable rezLista;
	// End of variables declaration

}
