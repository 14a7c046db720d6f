/*
 * Shows a modal editor for one sale line item and saves the user's choices back to that item's
 * database row. The constructor reloads the item, fills the course toggle buttons, the
 * preparation-method list and the side-dish list, and preselects each from the item's stored
 * columns. A global key dispatcher maps Enter and Escape to the OK and Cancel buttons while the
 * dialog is open. OK writes the choices and commits the transaction, then triggers Cancel, which
 * unregisters the dispatcher and disposes the dialog. A separate toggle button fetches an external
 * on-screen keyboard executable if it is missing and launches it.
 */
package rs.nom.dev.ugo.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.apache.commons.lang3.StringUtils;
import org.javalite.activejdbc.Base;
import org.javalite.activejdbc.Model;

import rs.nom.dev.ugo.models.NacinPripreme;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductPrilog;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.Slijed;
import rs.nom.dev.ugo.util.Language;

/**
 * Every widget field is created by initComponents, so the constructor must call it before wiring
 * any listener or value.
 */
public class OrderDetailsDialog extends javax.swing.JDialog {

    /**
     * Held in a field so the same instance can be removed from the global KeyboardFocusManager on
     * close or cancel.
     */
    private KeyEventDispatcher dispi;
    
    /**
     * Kept in the same order as the preparation combo's items, so a list index equals a combo
     * index.
     */
    List<NacinPripreme> nacinePripreme;
    /**
     * The row being edited; only the OK handler writes to it.
     */
    SaleItem saleItem;
    
    public OrderDetailsDialog(java.awt.Frame parent, boolean modal, SaleItem si) {
        super(parent, modal);
        initComponents();
        
        saleItem = si;
        // Reloads the row from the database, so the controls start from stored values and not from
        // unsaved in-memory changes.
        saleItem.refresh();
        Product p = Product.findById(saleItem.getInteger("product_id"));
        setTitle( Language.get("Detalji normativa") + ": " + p.getString("name"));
        
        // Registered globally, so it sees key presses from every window while registered, not just
        // this dialog.
        dispi = new KeyEventDispatcher() {
            public boolean dispatchKeyEvent(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER:
                        if (e.getID() == KeyEvent.KEY_PRESSED) {
                            jButtonOK.doClick();
                        }
                        break;

                    case KeyEvent.VK_ESCAPE:
                        if (e.getID() == KeyEvent.KEY_PRESSED) {
                            jButtonCancel.doClick();
                        }
                        break;
                }
                // Returning false lets the key event continue through normal dispatch after the
                // button click.
                return false;
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent we) {
                // Covers closing from the title bar; Cancel removes the dispatcher itself, because
                // dispose() alone does not fire windowClosing.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            }
        });
        
        // SLIJED
        HashMap<Integer, Slijed> slijedovi = Slijed.readAll();
        // Slijed.readAll() must contain keys 1 to 4; a missing key makes get() return null and
        // getString throw a NullPointerException.
        jToggleButtonSlijed1.setText(slijedovi.get(1).getString("short_name"));
        jToggleButtonSlijed2.setText(slijedovi.get(2).getString("short_name"));
        jToggleButtonSlijed3.setText(slijedovi.get(3).getString("short_name"));
        jToggleButtonSlijed4.setText(slijedovi.get(4).getString("short_name"));

        // The OK handler parses these commands back into the integer stored in the slijed column,
        // so "3" saves 3.
        jToggleButtonSlijed1.setActionCommand("1");
        jToggleButtonSlijed2.setActionCommand("2");
        jToggleButtonSlijed3.setActionCommand("3");
        jToggleButtonSlijed4.setActionCommand("4");
        
        // The group keeps at most one course button selected at a time.
        buttonGroup1.add(jToggleButtonSlijed1);
        buttonGroup1.add(jToggleButtonSlijed2);
        buttonGroup1.add(jToggleButtonSlijed3);
        buttonGroup1.add(jToggleButtonSlijed4);
        
        // A value outside 1 to 4 selects no button, and OK then saves the default 2; a null column
        // value fails on unboxing before the switch.
        switch (saleItem.getInteger("slijed")) {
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
        }

        // NACIN PRIPREME
        nacinePripreme = NacinPripreme.findAll();
        for( NacinPripreme np : nacinePripreme)
            jComboBoxNacinPripreme.addItem(np);
        
        
        // getIndex returns -1 when no method matches the stored id, and setSelectedIndex(-1)
        // leaves the combo without a selection, so OK leaves nacin_pripreme_id unchanged.
        jComboBoxNacinPripreme.setSelectedIndex(
                getIndex(
                        saleItem.getLong("nacin_pripreme_id"),
                        nacinePripreme
                )
        );
        
        // A null first entry stands for "no side dish"; because the combo starts empty and null is
        // never auto-selected, the selection stays null unless a match is found below.
        jComboBoxPrilozi.addItem(null);   // Opcionalni prilozi
        List<ProductPrilog> productPrilozi = ProductPrilog.find("product_id=?",p.getId());
        ProductPrilog prilogDefault = null;
        List<Integer> tmpListIDs = new ArrayList<>();
        List<Product> prilozi = new ArrayList<>();
        
        boolean prilogSet = false;
        
        // Skipping the query when the product has no side dishes avoids building the empty clause
        // "id IN ()".
        if(productPrilozi.size()>0) {
            for(ProductPrilog pp : productPrilozi) {
                tmpListIDs.add(pp.getInteger("prilog_id"));
                // If several rows are flagged as default, the last one in query order wins.
                if(pp.getBoolean("is_default")) {
                    prilogDefault = pp;
                }
            }
            
            // Side-dish ids 3 and 7 become the condition "id IN (3,7)"; the resulting products are
            // added in the order the query returns them.
            prilozi = Product.where("id IN ("+ StringUtils.join(tmpListIDs, ",") +")");
            
            for(Product prilog : prilozi) {
                jComboBoxPrilozi.addItem(prilog);
                // The side dish already stored on the item takes precedence over the product's
                // default.
                if(prilog.getId().equals(saleItem.getInteger("prilog_id"))) {
                    jComboBoxPrilozi.setSelectedItem(prilog);
                    prilogSet = true;
                }
            }
        }
        
        // The default is applied only when the item has no stored side dish that matched, so an
        // explicit earlier choice is not overwritten.
        if(prilogDefault!=null && !prilogSet) {
            for(Product prilog : prilozi)
                if(prilog.getId().equals(prilogDefault.getInteger("prilog_id")))
                    jComboBoxPrilozi.setSelectedItem(prilog);
        }
        
        // FREETEXT IDU ISPOD - NEKE INTERNE INFORMACIJE
        jTextFieldComment.setText( saleItem.getString("comment") );

        // Both closing paths end here: OK calls doClick on this button after saving.
        jButtonCancel.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                    dispose();
                }
            });

        jButtonOK.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Course 2 is saved when no toggle button is selected.
                    int slijed = 2;
                    for(Enumeration<AbstractButton> buttons = buttonGroup1.getElements(); buttons.hasMoreElements();) {
                        AbstractButton button = buttons.nextElement();
                        if(button.isSelected()) {
                            slijed = Integer.parseInt(button.getActionCommand());
                            break;
                        }
                    }
                    saleItem.setInteger("slijed", slijed );
                    
                    // With no selection, the stored preparation method is left as it was rather
                    // than cleared.
                    if(jComboBoxNacinPripreme.getSelectedIndex()>=0)
                        saleItem.setInteger("nacin_pripreme_id", ((NacinPripreme)jComboBoxNacinPripreme.getSelectedItem()).getId() );
                    
                    // Selecting the null entry explicitly clears the side dish column.
                    if(jComboBoxPrilozi.getSelectedItem()!=null)
                        saleItem.setInteger("prilog_id", ((Product)jComboBoxPrilozi.getSelectedItem()).getId() );
                    else 
                        saleItem.setInteger("prilog_id", null );
                    
                    // The text is trimmed before storing; "  extra sauce " saves "extra sauce",
                    // while blank or whitespace-only input saves null.
                    if(!"".equals( jTextFieldComment.getText().trim() ) )
                        saleItem.setString("comment", jTextFieldComment.getText().trim());
                    else
                        saleItem.setString("comment", null);
                    
                    saleItem.saveIt();
                    
                    // Commits the transaction on the current thread's ActiveJDBC connection so the
                    // saved row is persisted.
                    Base.commitTransaction();
                    
                    jButtonCancel.doClick();
                    
                }
            });
        
        // setAction registers this action as a listener alongside the one added in initComponents.
        jToggleButtonTipkovnica.setAction( new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String         vkPath = "C:\\wamp\\www\\zzdesk\\FreeVK.exe";
                    File           vkFile = new File(vkPath);

                    // The download runs only when the file is absent, so later clicks just launch
                    // the existing copy.
                    if(!vkFile.exists()) {
                        try {
                            URL downloadUrl = new URL("https://freevirtualkeyboard.com/FreeVK.exe");
                            InputStream in = downloadUrl.openStream();
                            FileOutputStream fout = new FileOutputStream(vkFile);

                            // Copies the response in 8192-byte chunks until read returns -1 at end
                            // of stream.
                            byte data[] = new byte[8192];
                            int len;
                            while ((len = in.read(data)) != -1) {
                                fout.write(data, 0, len);
                            }
                            fout.close();
                            in.close();
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            JOptionPane.showMessageDialog(null, "Greška pri downloadu FreeVK.exe:\n" + ex.getMessage(), "Greška", JOptionPane.ERROR_MESSAGE);
                            // On a failed download the method returns without trying to launch the
                            // program.
                            return;
                        }
                    }

                    try {
                        ProcessBuilder pb = new ProcessBuilder(vkPath);
                        // The process is started without waiting for it, so the dialog stays
                        // responsive.
                        pb.start();
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(null, "Greška pri pokretanju FreeVK.exe:\n" + ex.getMessage(), "Greška", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
        
        // Replaces the fixed captions set in initComponents with translated text from Language.
        jLabel1.setText(Language.get("Slijed"));
        jLabel2.setText(Language.get("Način pripreme"));
        jLabel3.setText(Language.get("Prilozi"));
        jLabel4.setText(Language.get("Slobodni unos"));
        jButtonCancel.setText(Language.get("Poništi"));
        jButtonOK.setText(Language.get("OK"));
        jToggleButtonTipkovnica.setText(Language.get("T"));
        
    }
    
    /**
     * Linear search that returns the position of the first model whose id equals ID, or -1 when
     * none matches or the list is empty.
     */
    private <T extends Model> int getIndex(Long ID, List<T> list) {
        for(int i=0;i<list.size();i++)
            if( list.get(i).getId().equals(ID))
                return i;
        return -1;
    }

  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    buttonGroup1 = new ButtonGroup();
    jLabel1 = new JLabel();
    jPanel1 = new JPanel();
    jToggleButtonSlijed1 = new JToggleButton();
    jToggleButtonSlijed2 = new JToggleButton();
    jToggleButtonSlijed3 = new JToggleButton();
    jToggleButtonSlijed4 = new JToggleButton();
    jLabel2 = new JLabel();
    jComboBoxNacinPripreme = new JComboBox<>();
    jLabel3 = new JLabel();
    jComboBoxPrilozi = new JComboBox<>();
    jLabel4 = new JLabel();
    jTextFieldComment = new JTextField();
    jButtonCancel = new JButton();
    jButtonOK = new JButton();
    jToggleButtonTipkovnica = new JToggleButton();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    // Two columns with rows added as needed: the eleven components fill six rows of label and
    // control pairs, and the keyboard button sits alone in the last row.
    getContentPane().setLayout(new java.awt.GridLayout(0, 2, 20, 20));

    jLabel1.setFont(new Font("Dialog", 0, 18));
    jLabel1.setText("Slijed");
    jLabel1.setName("jLabel1"); // NOI18N
    getContentPane().add(jLabel1);

    jPanel1.setName("jPanel1"); // NOI18N
    // Because the row count is fixed at 1, GridLayout ignores the column count of 3 and lays the
    // four course buttons out as four columns in one row.
    jPanel1.setLayout(new GridLayout(1, 3, 5, 0));

    jToggleButtonSlijed1.setFont(new Font("Dialog", 0, 24));
    jToggleButtonSlijed1.setText("PRED");
    jToggleButtonSlijed1.setName("jToggleButtonSlijed1"); // NOI18N
    jPanel1.add(jToggleButtonSlijed1);

    jToggleButtonSlijed2.setFont(new Font("Dialog", 0, 24));
    jToggleButtonSlijed2.setText("GL1");
    jToggleButtonSlijed2.setName("jToggleButtonSlijed2"); // NOI18N
    jPanel1.add(jToggleButtonSlijed2);

    jToggleButtonSlijed3.setFont(new Font("Dialog", 0, 24));
    jToggleButtonSlijed3.setText("GL2");
    jToggleButtonSlijed3.setName("jToggleButtonSlijed3"); // NOI18N
    jPanel1.add(jToggleButtonSlijed3);

    jToggleButtonSlijed4.setFont(new Font("Dialog", 0, 24));
    jToggleButtonSlijed4.setText("DES");
    jToggleButtonSlijed4.setName("jToggleButtonSlijed4"); // NOI18N
    jPanel1.add(jToggleButtonSlijed4);

    getContentPane().add(jPanel1);

    jLabel2.setFont(new Font("Dialog", 0, 18));
    jLabel2.setLabelFor(jComboBoxNacinPripreme);
    jLabel2.setText("Način pripreme");
    jLabel2.setName("jLabel2"); // NOI18N
    getContentPane().add(jLabel2);

    jComboBoxNacinPripreme.setFont(new Font("Dialog", 0, 36));
    jComboBoxNacinPripreme.setName("jComboBoxNacinPripreme"); // NOI18N
    getContentPane().add(jComboBoxNacinPripreme);

    jLabel3.setFont(new Font("Dialog", 0, 18));
    jLabel3.setLabelFor(jComboBoxPrilozi);
    jLabel3.setText("Prilozi");
    jLabel3.setName("jLabel3"); // NOI18N
    getContentPane().add(jLabel3);

    jComboBoxPrilozi.setFont(new Font("Dialog", 0, 36));
    jComboBoxPrilozi.setName("jComboBoxPrilozi"); // NOI18N
    getContentPane().add(jComboBoxPrilozi);

    jLabel4.setFont(new Font("Dialog", 0, 18));
    jLabel4.setLabelFor(jTextFieldComment);
    jLabel4.setText("Slobodni unos");
    jLabel4.setName("jLabel4"); // NOI18N
    getContentPane().add(jLabel4);

    jTextFieldComment.setFont(new Font("Dialog", 0, 36));
    // This text is always replaced by the item's stored comment in the constructor.
    jTextFieldComment.setText("jTextField1");
    jTextFieldComment.setName("jTextFieldComment"); // NOI18N
    getContentPane().add(jTextFieldComment);

    jButtonCancel.setBackground(new Color(255, 72, 0));
    jButtonCancel.setFont(new Font("Dialog", 0, 18));
    jButtonCancel.setText("Poništi");
    jButtonCancel.setName("jButtonCancel"); // NOI18N
    getContentPane().add(jButtonCancel);

    jButtonOK.setBackground(new Color(92, 151, 70));
    jButtonOK.setFont(new Font("Dialog", 0, 18));
    jButtonOK.setText("OK");
    jButtonOK.setName("jButtonOK"); // NOI18N
    getContentPane().add(jButtonOK);

    jToggleButtonTipkovnica.setFont(new Font("Dialog", 0, 24));
    jToggleButtonTipkovnica.setText("T");
    jToggleButtonTipkovnica.setName("jToggleButtonTipkovnica"); // NOI18N
    jToggleButtonTipkovnica.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jToggleButtonTipkovnicaActionPerformed(evt);
      }
    });
    getContentPane().add(jToggleButtonTipkovnica);

    // Fixed size of 922 by 600 pixels; a null argument to setLocationRelativeTo centers the dialog
    // on the screen.
    setSize(new Dimension(922, 600));
    setLocationRelativeTo(null);
  }// </editor-fold>//GEN-END:initComponents

  private void jToggleButtonTipkovnicaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jToggleButtonTipkovnicaActionPerformed
  }//GEN-LAST:event_jToggleButtonTipkovnicaActionPerformed

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private ButtonGroup buttonGroup1;
  private JButton jButtonCancel;
  private JButton jButtonOK;
  private JComboBox jComboBoxNacinPripreme;
  private JComboBox jComboBoxPrilozi;
  private JLabel jLabel1;
  private JLabel jLabel2;
  private JLabel jLabel3;
  private JLabel jLabel4;
  private JPanel jPanel1;
  private JTextField jTextFieldComment;
  private JToggleButton jToggleButtonSlijed1;
  private JToggleButton jToggleButtonSlijed2;
  private JToggleButton jToggleButtonSlijed3;
  private JToggleButton jToggleButtonSlijed4;
  private JToggleButton jToggleButtonTipkovnica;
  // End of variables declaration//GEN-END:variables

}
