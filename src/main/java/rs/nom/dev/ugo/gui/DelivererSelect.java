/*
 * Shows a modal dialog with one button per active deliverer and leaves the chosen deliverer's ID
 * in delivererID for the caller to read after the constructor returns. The constructor builds the
 * buttons from Deliverer records and then calls setVisible(true), which blocks while the dialog is
 * modal. Every button handler ends in dispose(), which releases that block. All deliverer buttons
 * share one DelivererAction, which reads the ID from the clicked button's action command. With
 * exactly one active deliverer the dialog is never shown and that deliverer is picked at once.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.codec.binary.Base64;

import rs.nom.dev.ugo.models.Deliverer;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.WrapLayout;

public class DelivererSelect extends javax.swing.JDialog {

    /**
     * Active deliverers loaded in the constructor; only used to build the buttons.
     */
    private List<Deliverer> deliverers;
    /**
     * Result of the dialog: a deliverer ID after a deliverer button, -1 after the cancel button,
     * and null after the close button or the window close box, since DISPOSE_ON_CLOSE only
     * disposes.
     */
    public Integer delivererID;
    /**
     * Creates new form DelivererSelect
     */
    public DelivererSelect(java.awt.Frame parent, boolean modal, boolean isDelivery) {
        // The isDelivery flag only decides whether the cancel button shows; the answer is read
        // from delivererID or getDelivererID() once the constructor returns.
        super(parent, modal);
        initComponents();
        setLocationRelativeTo(null);
        setTitle(Language.get("Dostavljači"));
        
        jButtonClose.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                dispose();
            }
        });
        jButtonClose.setText(Language.get("Povratak"));
        
        jButtonCancel.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                delivererID = -1; // cancel -> -1, close -> null
                dispose();
            }
            
        });
        jButtonCancel.setText(Language.get("Otkazi dostava"));
        // Without the cancel button the only possible results are a deliverer ID or null.
        if (!isDelivery) {
            jButtonCancel.setVisible(false);
        }
        
        deliverers = Deliverer.find("is_active=?", true);
        
        // One active deliverer leaves nothing to choose, so its ID is taken and the dialog is
        // disposed without ever becoming visible; the return skips setVisible(true), so the
        // constructor does not block. With zero active deliverers the dialog still opens, with an
        // empty button panel.
        if (deliverers.size() == 1) {
            delivererID = deliverers.get(0).getInteger("id");
            dispose();
            return;
        }
        
        jPanelWrap.setLayout(new BorderLayout());
        // The buttons go into a left-aligned WrapLayout panel inside a scroll pane, so a long list
        // can be scrolled.
        JPanel tabPanel = new JPanel( new WrapLayout(FlowLayout.LEFT));
        JScrollPane scrollPanel = new JScrollPane(tabPanel);
        scrollPanel.setViewportView(tabPanel);
        jPanelWrap.add(scrollPanel);

        // One action instance serves every deliverer button and tells them apart only by their
        // action command.
        DelivererAction action = new DelivererAction();

        for (Deliverer d : deliverers) {
            // Deliverers flagged is_interna_dostava get no button in the grid;
            // jButtonInternaDostava below stands for the first active one found.
            if (d.getBoolean("is_interna_dostava")) {
                continue;
            }
            
            JButton b = new JButton();
            // setAction copies the action's properties onto the button, so the command and text
            // must be set after it or they would be overwritten.
            b.setAction(action);
            b.setActionCommand("" + d.getId());
            b.setText(d.getString("name"));
            // setSize gives the button a real width before layout, because the icon scaling below
            // reads getWidth(). The preferred size of 150 by 80 is what the layout uses.
            b.setSize(150, 80);
            b.setPreferredSize(new Dimension(86 + 64, 80));

            Font bFont = b.getFont();

            // When the system property application.black_and_white equals yes, in any letter case,
            // the buttons are drawn white on black.
            if ("yes".equalsIgnoreCase(System.getProperty("application.black_and_white"))) {
                b.setBackground(Color.BLACK);
                b.setForeground(Color.WHITE);
            }


            b.setFont(new Font(bFont.getName(), Font.PLAIN, 18));
            // The HTML wrapper replaces the plain text set earlier, so long names wrap and stay
            // centred in the button.
            b.setText("<html><div style=\"word-break: break-word;text-align: center;\">" + d.getString("name") + "</div></html>");
            // A non-blank icon column holds a Base64 image, and the button then shows only the
            // image, with no name. The image is scaled to the button width less 20, so 150 - 20 =
            // 130 pixels wide; the -1 height keeps its aspect ratio.
            if (d.getString("icon") != null && !"".equals(d.getString("icon").trim())) {
                b.setText("");
                ImageIcon icon = new ImageIcon(Base64.decodeBase64(d.getString("icon")));
                Image img = icon.getImage();
                Image newimg = img.getScaledInstance(b.getWidth() - 20, -1, java.awt.Image.SCALE_SMOOTH);
                icon = new ImageIcon(newimg);
                b.setIcon(icon);
            }
            tabPanel.add(b);
        }
        
        // jButtonInternaDostava takes the first deliverer that is both active and flagged
        // is_interna_dostava and uses the same shared action. If no such deliverer exists, the
        // button is hidden.
        Deliverer dInterna = Deliverer.findFirst("is_interna_dostava=? AND is_active=?", true, true);
        if (dInterna == null) {
            jButtonInternaDostava.setVisible(false);

        }else{
            jButtonInternaDostava.setAction(action);
            jButtonInternaDostava.setActionCommand(dInterna.getId()+"");
            jButtonInternaDostava.setText("<html><div style=\"word-break: break-word;text-align: center;\">" + dInterna.getString("name") + "</div></html>");
            jButtonInternaDostava.setVisible(true);
        }
        
        // While modal is true, this blocks until a handler calls dispose(); a non-modal dialog
        // would return at once with delivererID still null.
        setVisible(true);
    }


    /**
     * Shared handler for all deliverer buttons that parses the button's action command into
     * delivererID. A command that is not an integer leaves delivererID unchanged, because the
     * exception is swallowed, and the dialog still closes.
     */
    private class DelivererAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            try {
                delivererID = Integer.parseInt(ae.getActionCommand());
            } catch (Exception ex) {
            }
            dispose();
        }

    }

    /**
     * Same value as the public delivererID field.
     */
    public Integer getDelivererID() {
        return delivererID;
    }

    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanelWrap = new javax.swing.JPanel();
        jButtonClose = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();
        jButtonInternaDostava = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jPanelWrap.setName("jPanelWrap"); // NOI18N

        javax.swing.GroupLayout jPanelWrapLayout = new javax.swing.GroupLayout(jPanelWrap);
        jPanelWrap.setLayout(jPanelWrapLayout);
        jPanelWrapLayout.setHorizontalGroup(
            jPanelWrapLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 478, Short.MAX_VALUE)
        );
        jPanelWrapLayout.setVerticalGroup(
            jPanelWrapLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 292, Short.MAX_VALUE)
        );

        jButtonClose.setBackground(new java.awt.Color(255, 72, 0));
        jButtonClose.setFont(new java.awt.Font("Dialog", 0, 18)); // NOI18N
        jButtonClose.setForeground(new java.awt.Color(255, 255, 255));
        jButtonClose.setText("Povratak");
        jButtonClose.setName("jButtonClose"); // NOI18N

        jButtonCancel.setBackground(new java.awt.Color(255, 0, 0));
        jButtonCancel.setFont(new java.awt.Font("Dialog", 0, 18)); // NOI18N
        jButtonCancel.setForeground(new java.awt.Color(255, 255, 255));
        jButtonCancel.setText("Otkazi dostava");
        jButtonCancel.setName("jButtonCancel"); // NOI18N

        jButtonInternaDostava.setFont(new java.awt.Font("Dialog", 0, 18)); // NOI18N
        jButtonInternaDostava.setText("Interna Dostava"); // NOI18N
        jButtonInternaDostava.setName("jButtonInternaDostava"); // NOI18N

        // jPanelWrap fills the space above a bottom row of three 150 by 80 buttons; the
        // stretchable gap before jButtonClose pushes it to the right edge.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jPanelWrap, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonInternaDostava, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jButtonCancel, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 18, Short.MAX_VALUE)
                        .addComponent(jButtonClose, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanelWrap, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jButtonClose, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtonCancel, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(jButtonInternaDostava, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonClose;
    private javax.swing.JButton jButtonInternaDostava;
    private javax.swing.JPanel jPanelWrap;
    // End of variables declaration//GEN-END:variables
}
