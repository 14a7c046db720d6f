/*
 * Modal dialog that asks whether a tip is paid the same way as the receipt. The upper button
 * records true and closes. The lower one first asks for a second confirmation in a separate
 * large-button dialog and only then records false and closes. The choice is written both to an
 * instance field and to a static field, so callers can read it after disposal. Closing through the
 * window frame leaves both fields untouched.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import rs.nom.dev.ugo.util.Language;

public class NapojnicNacinPlacanjaOdabir extends JDialog
{
    /**
     * Starts false and stays false if the window is closed without pressing a button.
     */
    public boolean istiRazlicitNacinPlacanja;
    /**
     * Shared by every instance and holds the last choice made in any of these dialogs, so a window
     * close keeps the previous value.
     */
    public static boolean istiRazlicitNacinPlacanjaStatic;
    public NapojnicNacinPlacanjaOdabir(java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        initComponents();
        setTitle(Language.get("NAČIN PLAĆANJA ZA NAPOJNICU"));
        setLocationRelativeTo(null);
        jButtonAdd.setText(Language.get("ISTI KAO RAČUN"));
                         
        // Enlarges the upper button's text to 28 points after initComponents set it to 18.
        jButtonAdd.setFont(jButtonAdd.getFont().deriveFont((float)28));
        
        // Added after the listener registered in initComponents; both run on each click.
        jButtonAdd.addActionListener(new AbstractAction() 
        {
            @Override
            public void actionPerformed(ActionEvent ae) 
            {
                    
                    istiRazlicitNacinPlacanja = true;
                    istiRazlicitNacinPlacanjaStatic = true;
                            NapojnicNacinPlacanjaOdabir.this.dispose();
            }
        });
        
        jButtonClose.addActionListener(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                String msg = "JESTE LI SIGURNI DA ŽELITE\n"
                    + "RAZLIČITI NAČIN PLAĆANJA\n"
                    + "ZA NAPOJNICU OD RAČUNA?";

                // Blocks until the confirmation dialog closes. Answering NE, or closing that
                // dialog, leaves this dialog open and both flags unchanged.
                boolean ok = showCustomConfirm(msg);
                if (!ok) return;

                istiRazlicitNacinPlacanja = false;
                istiRazlicitNacinPlacanjaStatic = false;
                NapojnicNacinPlacanjaOdabir.this.dispose();
            }
        });
    }
    /**
     * Returns true only if DA was pressed; NE or closing the window returns false. The dialog is
     * application-modal, so setVisible blocks until dispose, and confirmed[0] is read only after
     * the choice.
     */
    private boolean showCustomConfirm(String message) {
    JDialog dialog = new JDialog(
        SwingUtilities.getWindowAncestor(this),
        "POTVRDA",
        java.awt.Dialog.ModalityType.APPLICATION_MODAL
    );
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.setLayout(new BorderLayout());

    // Velika poruka u sredini
    JLabel lbl = new JLabel(
        "<html><div style='text-align:center; font-size:16px; line-height:1.4em;'>"
        + message.replaceAll("\n", "<br/>") +
        "</div></html>",
        JLabel.CENTER
    );
    lbl.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    dialog.add(lbl, BorderLayout.CENTER);

    // Dugmad na dnu, oka 3× veća od normalne
    JPanel btnPanel = new JPanel();
    JButton daBtn = new JButton("DA"); daBtn.setBackground(new Color(0,153,0)); daBtn.setForeground(Color.WHITE);
    JButton neBtn = new JButton("NE"); neBtn.setBackground(new Color(204,0,0)); neBtn.setForeground(Color.WHITE);

    // Postavi ogromne dimenzije za oči
    java.awt.Dimension base = daBtn.getPreferredSize();
    // Both buttons get three times DA's default size, e.g. 60x25 becomes 180x75, so they end up
    // the same size.
    java.awt.Dimension big = new java.awt.Dimension(base.width*3, base.height*3);
    daBtn.setPreferredSize(big);
    neBtn.setPreferredSize(big);

    // A one-element array, because the lambdas can only capture effectively final locals.
    final boolean[] confirmed = { false };
    daBtn.addActionListener(e -> {
        confirmed[0] = true;
        dialog.dispose();
    });
    neBtn.addActionListener(e -> {
        confirmed[0] = false;
        dialog.dispose();
    });

    btnPanel.add(daBtn);
    btnPanel.add(neBtn);
    dialog.add(btnPanel, BorderLayout.SOUTH);

    dialog.setSize(600, 300);
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
    return confirmed[0];
}
    /**
     * Builds the two buttons and a GroupLayout. The upper button stretches to fill the width and
     * the spare height, while the lower one is fixed at 198x45 below it.
     */
    private void initComponents() {

        jButtonClose = new javax.swing.JButton();
        jButtonAdd = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jButtonClose.setBackground(new java.awt.Color(255, 0, 0));
        jButtonClose.setFont(new java.awt.Font("Dialog", 0, 18)); // NOI18N
        jButtonClose.setForeground(new java.awt.Color(255, 255, 255));
        jButtonClose.setText("RAZLIČIT");
        jButtonClose.setName("jButtonClose"); // NOI18N
        
        jButtonAdd.setBackground(new java.awt.Color(92, 151, 70));
        jButtonAdd.setFont(new java.awt.Font("Dialog", 0, 18)); // NOI18N
        jButtonAdd.setForeground(new java.awt.Color(255, 255, 255));
        jButtonAdd.setText("ISTI");
        jButtonAdd.setName("jButtonAdd"); // NOI18N
        jButtonAdd.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jButtonAdd, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addGap(192, 192, 192)
                .addComponent(jButtonClose, javax.swing.GroupLayout.PREFERRED_SIZE, 198, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(215, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jButtonAdd, javax.swing.GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addComponent(jButtonClose, javax.swing.GroupLayout.PREFERRED_SIZE, 45, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
}
    
    private void jButtonAddActionPerformed(java.awt.event.ActionEvent evt) {
      
    }
    
    private javax.swing.JButton jButtonClose;
    private javax.swing.JButton jButtonAdd;
    // End of variables declaration
    
}
