/*
 * Shows the table groups in a table and lets the user add or edit them through a small form, where
 * each group can be linked to one printer or to none. The constructor loads every group and
 * printer once into the dialog's two lists, and the inner table model reads those lists on each
 * call, so table row i is groups.get(i). Both the add and edit buttons go through formTableGroup,
 * which saves the record, commits the current transaction, reloads the groups and fires a
 * data-changed event so the table redraws. Renaming a group directly in the first cell also saves
 * and commits, through the model's setValueAt.
 */
package rs.nom.dev.ugo.gui;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.models.Printer;
import rs.nom.dev.ugo.models.TableGroup;
import rs.nom.dev.ugo.util.Language;

public class TableGroupsDialog extends javax.swing.JDialog {

    /**
     * Backing rows for the table model. After each save it is replaced by a fresh query result,
     * and the model reads this field directly, so the new list is picked up.
     */
    List<TableGroup> groups = new ArrayList<TableGroup>();
    /**
     * Loaded only in the constructor, so printers added while the dialog is open do not appear in
     * the form or in the printer column.
     */
    List<Printer> printers = new ArrayList<Printer>();
    
    /**
     * Creates new form TableGroupsDialog
     * @param parent
     * @param modal
     */
    public TableGroupsDialog(java.awt.Frame parent, boolean modal) {
        
        super(parent, modal);
        
        // Must run before the styling below, because it creates the buttons and the table that the
        // next lines use.
        initComponents();
        
        jButtonAdd.setBackground(new java.awt.Color(92, 151, 70));
        jButtonAdd.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 18));
        jButtonAdd.setForeground(new java.awt.Color(255, 255, 255));
        jButtonAdd.setText(Language.get("Dodaj"));
        
        jButtonEdit.setBackground(new java.awt.Color(253, 153, 0));
        jButtonEdit.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 18));
        jButtonEdit.setForeground(new java.awt.Color(255, 255, 255));
        jButtonEdit.setText(Language.get("Izmjena"));
        
        jButtonClose.setBackground(new java.awt.Color(255, 72, 0));
        jButtonClose.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 18));
        jButtonClose.setForeground(new java.awt.Color(255, 255, 255));
        jButtonClose.setText(Language.get("Izlaz"));
        
        setTitle(Language.get("Grupe stolova"));
        
        // Loaded before the model is installed, because TableGroupsModel takes its row count and
        // cells from these lists.
        groups = TableGroup.findAll();
        printers = Printer.findAll();
        
        // Replaces the one-column placeholder model set in initComponents with the two-column
        // model that reads the groups.
        jTableProductGroups.setModel(new TableGroupsModel());
        
        jButtonAdd.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent ev){
               // A null argument tells formTableGroup to create a new group instead of editing
               // one.
               formTableGroup(null);
            } 
        });
        
        jButtonEdit.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent ev){
               // getSelectedRow returns -1 when nothing is selected, so Edit then does nothing.
               // The view row is used directly as the list index.
               int selected = jTableProductGroups.getSelectedRow();
               if (selected >= 0){
                   formTableGroup(groups.get(selected));
               }
            } 
        });
        
        jButtonClose.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent ev){
               dispose();
            } 
        });
        
    }
    
    /**
     * Edits tg in place, or creates a new TableGroup when tg is null. Cancelling, or confirming
     * with an empty name, leaves the database and the table unchanged.
     */
    private void formTableGroup(TableGroup tg){
      JTextField txtNaziv = new JTextField();
      JComboBox cmbPrinter = new JComboBox();
      // The leading null entry means "no printer", so combo index k holds printers.get(k-1).
      cmbPrinter.addItem(null);
      for (Printer p:printers){
        cmbPrinter.addItem(p);  
      }
      
      if (tg != null){
        txtNaziv.setText(tg.getString("name"));

        for(int i=0;i<printers.size();i++){
          // Both ids are compared as text, so the check does not depend on their numeric types: id
          // 3 and printer_id 3 both become "3". A null printer_id becomes "null" and matches no
          // printer, so the empty entry stays selected.
          if (String.valueOf(printers.get(i).getId()).equals(String.valueOf(tg.getInteger("printer_id")))){
             // Shifted by one to skip the null entry at index 0.
             cmbPrinter.setSelectedIndex(i+1);
             break;
          }
        }
          
      }
      
     
      JPanel pp = new JPanel(new GridLayout(0,2,20,20));
      
      pp.add(new JLabel(Language.get("Naziv")));
      pp.add(txtNaziv);
      pp.add(new JLabel(Language.get("Printer")));
      pp.add(cmbPrinter);
      
      int res = JOptionPane.showOptionDialog(null, pp, "", JOptionPane.OK_CANCEL_OPTION, 
            JOptionPane.PLAIN_MESSAGE, null, null, null);
      if (res == JOptionPane.OK_OPTION) {
          // A blank or whitespace-only name shows an error and returns without saving. The form is
          // not reopened, so the typed values are lost.
          if ("".equals(txtNaziv.getText().trim())){
            JOptionPane.showMessageDialog(null, Language.get("Popunite naziv"), Language.get("Naziv"), JOptionPane.ERROR_MESSAGE);  
            return;
          }
          if (tg==null) tg = new TableGroup();
          tg.setString("name", txtNaziv.getText().trim());

          // Index 0 is the null entry, so that choice stores a null printer_id.
          if (cmbPrinter.getSelectedIndex() > 0){
                tg.setInteger("printer_id", ((Printer) cmbPrinter.getSelectedItem()).getId());
          } else {
                tg.setInteger("printer_id", null);
          }

          // Saves first and then commits. The list is reloaded afterwards so that a newly inserted
          // group gets a row.
          tg.saveIt();
          Base.commitTransaction();
          groups = TableGroup.findAll();
          ((TableGroupsModel) jTableProductGroups.getModel()).fireTableDataChanged();
     }
 }
  
  /**
   * Uses DefaultTableModel only for its column names and events. Rows and cells come from the
   * outer groups and printers lists through the overridden methods, not from the inherited data
   * vector.
   */
  class TableGroupsModel extends DefaultTableModel implements  TableModelListener {
      
      public TableGroupsModel(){
          
       super(new Object[][]{},
                 new String[]{Language.get("Naziv"), Language.get("Printer")});
       addTableModelListener(this);      
      }
      
        /**
         * The two arrays are indexed by column, so their length must match getColumnCount (2).
         */
        Class[] types = {java.lang.String.class, java.lang.String.class };
        /**
         * Only the name column can be edited in place. The printer is changed through the form.
         */
        boolean[] canEdit = { true,  false };
        
     public Class getColumnClass(int columnIndex) {
                return types[columnIndex]; 
     }
     
     public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
     }
     
      @Override
      public int getRowCount() {
           return groups.size();
      }

      @Override
      public int getColumnCount() {
           return 2;
      }
      

     public Object getValueAt(int rowIndex, int columnIndex) {

      Object res = null;   
      
      switch(columnIndex){
        // Returns the TableGroup object itself. The default renderer shows it through its
        // toString.
        case 0: res = groups.get(rowIndex); 
                break;  
        case 1: 
            
        // Stays empty when no printer matches, which includes a group with a null printer_id.
        res = "";
        
        for(Printer p: printers){
            if (String.valueOf(p.getId()).equals(String.valueOf(groups.get(rowIndex).getInteger("printer_id")))){
                // Shows the printer name followed by its ip field in parentheses.
                res = p.getString("name") + " (" + p.getString("ip") + ")";
                break;
            }
        }

        break;
      }
      
      return res;
      
    }    
      
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
          
         if (columnIndex == 0){    
          // Writes the edited value straight to the record and commits at once, with no check for
          // a blank name as the form has.
          groups.get(rowIndex).setString("name", aValue);
          groups.get(rowIndex).saveIt();
          Base.commitTransaction();
         }
         fireTableCellUpdated(rowIndex, columnIndex);
        
     }
 
  public void tableChanged(TableModelEvent e) {

	    int row = e.getFirstRow();
	    int column = e.getColumn();
	    TableModel model = (TableModel)e.getSource();
	    String columnName = model.getColumnName(column);
	    Object data = model.getValueAt(row, column);
  }
  }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTableProductGroups = new javax.swing.JTable();
        jButtonEdit = new javax.swing.JButton();
        jButtonAdd = new javax.swing.JButton();
        jButtonClose = new javax.swing.JButton();

        // Closing the window disposes the dialog, the same as the Close button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // Placeholder model, replaced in the constructor.
        jTableProductGroups.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Naziv"
            }
        ));
        jTableProductGroups.setName("jTableProductGroups"); // NOI18N
        jScrollPane1.setViewportView(jTableProductGroups);

        jButtonEdit.setFont(new java.awt.Font("Dialog", 0, 18)); // NOI18N
        // These texts and fonts are overwritten in the constructor by the Language.get texts and
        // the Arial styling.
        jButtonEdit.setText("Izmjena");
        jButtonEdit.setName("jButtonEdit"); // NOI18N

        jButtonAdd.setFont(new java.awt.Font("Dialog", 0, 18)); // NOI18N
        jButtonAdd.setText("Dodaj");
        jButtonAdd.setName("jButtonAdd"); // NOI18N

        jButtonClose.setFont(new java.awt.Font("Dialog", 0, 18)); // NOI18N
        jButtonClose.setText("Izlaz");
        jButtonClose.setName("jButtonClose"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The buttons sit right-aligned in one row under the scroll pane, and the scroll pane
        // takes all extra width and height.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(115, Short.MAX_VALUE)
                .addComponent(jButtonAdd)
                .addGap(18, 18, 18)
                .addComponent(jButtonEdit)
                .addGap(18, 18, 18)
                .addComponent(jButtonClose)
                .addContainerGap())
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 208, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonClose)
                    .addComponent(jButtonEdit)
                    .addComponent(jButtonAdd))
                .addContainerGap())
        );

        // Sizes the dialog to its preferred layout, with the table area starting at 400 by 208.
        pack();
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonAdd;
    private javax.swing.JButton jButtonClose;
    private javax.swing.JButton jButtonEdit;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTableProductGroups;
    // End of variables declaration//GEN-END:variables

}
