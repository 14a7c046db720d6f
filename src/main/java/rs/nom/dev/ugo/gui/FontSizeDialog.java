/*
 * Edits four global settings: the font size and bold flag for the product touch buttons and for
 * the action buttons on the right. initComponents reads the current values from UgoConfig into two
 * sliders and two checkboxes. Snimi writes all four back and closes the dialog, while Izlaz closes
 * it without writing. A label beside each slider tracks its value live.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.util.Language;

/**
 * Dialog za podešavanje veličine slova u programu.
 *
 * Čuva postavke u globalnoj konfiguraciji sa ključevima 'general.product_button_font_size',
 * 'general.product_button_font_bold', 'general.action_button_font_size' i
 * 'general.action_button_font_bold'.
 */
public class FontSizeDialog extends JDialog {
    /**
     * Kept as fields because the Snimi handler reads them after initComponents has returned.
     */
    private JSlider sliderProductFont;
    private JCheckBox chkProductBold;
    private JSlider sliderActionFont;
    private JCheckBox chkActionBold;

    /**
     * Built first, then sized to a fixed 700x350 and centred over the parent.
     */
    public FontSizeDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(Language.get("Veličina slova"));
        initComponents();
        setSize(700, 350);
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        // Four rows of label/control pairs, filled left to right in the order added below, with 10
        // px horizontal and 15 px vertical gaps.
        JPanel mainPanel = new JPanel(new GridLayout(4, 2, 10, 15));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        mainPanel.setBackground(new Color(245, 244, 231));

        // --- Labela: Veličina fonta touch buttona proizvoda ---
        JLabel lblProductFont = new JLabel("Velicina fonta - touch buttoni proizvoda");
        lblProductFont.setFont(new Font("Arial", Font.PLAIN, 14));
        mainPanel.add(lblProductFont);

        // --- Slider za veličinu fonta proizvoda (8-32px) ---
        final int productMin = 8;
        final int productMax = 32;
        int productCurrent = 16;
        Integer productCfg = UgoConfig.readIntGlobal("general.product_button_font_size");
        // A missing value or one outside 8–32 falls back to 16, which also keeps JSlider from
        // rejecting an out-of-range start value; for example, a stored 40 leaves the slider at 16.
        if (productCfg != null && productCfg >= productMin && productCfg <= productMax) {
            productCurrent = productCfg;
        }

        sliderProductFont = new JSlider(productMin, productMax, productCurrent);
        // Minor ticks every 1 and numbered labels every 4: 8, 12, 16, ... 32.
        sliderProductFont.setMajorTickSpacing(4);
        sliderProductFont.setMinorTickSpacing(1);
        sliderProductFont.setPaintTicks(true);
        sliderProductFont.setPaintLabels(true);
        sliderProductFont.setOpaque(true);
        sliderProductFont.setBackground(new Color(245, 244, 231));

        JLabel lblProductSize = new JLabel("  " + productCurrent + " px");
        lblProductSize.setFont(new Font("Arial", Font.BOLD, 16));
        // Keeps the px label in step with the slider while dragging, e.g. moving to 20 shows "  20
        // px".
        sliderProductFont.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                lblProductSize.setText("  " + sliderProductFont.getValue() + " px");
            }
        });

        JPanel productSliderWrap = new JPanel(new BorderLayout());
        productSliderWrap.setOpaque(true);
        productSliderWrap.setBackground(new Color(245, 244, 231));
        productSliderWrap.add(sliderProductFont, BorderLayout.CENTER);
        productSliderWrap.add(lblProductSize, BorderLayout.EAST);
        mainPanel.add(productSliderWrap);

        // --- Checkbox: Bold font za proizvode ---
        JLabel lblProductBold = new JLabel("Bold font - touch buttoni proizvoda");
        lblProductBold.setFont(new Font("Arial", Font.PLAIN, 14));
        mainPanel.add(lblProductBold);

        boolean productBoldSelected = UgoConfig.readBoolGlobal("general.product_button_font_bold");
        chkProductBold = new JCheckBox("Bold (podebljano)", productBoldSelected);
        chkProductBold.setFont(new Font("Arial", Font.PLAIN, 14));
        chkProductBold.setOpaque(false);
        mainPanel.add(chkProductBold);

        // --- Labela: Veličina fonta akcijskih buttona desno ---
        JLabel lblActionFont = new JLabel("Velicina fonta - akcijski buttoni desno");
        lblActionFont.setFont(new Font("Arial", Font.PLAIN, 14));
        mainPanel.add(lblActionFont);

        // --- Slider za veličinu fonta akcijskih buttona (8-28px) ---
        final int actionMin = 8;
        final int actionMax = 28;
        int actionCurrent = 14;
        Integer actionCfg = UgoConfig.readIntGlobal("general.action_button_font_size");
        // Same fallback as for product buttons but with range 8–28 and default 14; labels then
        // fall on 8, 12, 16, 20, 24, 28.
        if (actionCfg != null && actionCfg >= actionMin && actionCfg <= actionMax) {
            actionCurrent = actionCfg;
        }

        sliderActionFont = new JSlider(actionMin, actionMax, actionCurrent);
        sliderActionFont.setMajorTickSpacing(4);
        sliderActionFont.setMinorTickSpacing(1);
        sliderActionFont.setPaintTicks(true);
        sliderActionFont.setPaintLabels(true);
        sliderActionFont.setOpaque(true);
        sliderActionFont.setBackground(new Color(245, 244, 231));

        JLabel lblActionSize = new JLabel("  " + actionCurrent + " px");
        lblActionSize.setFont(new Font("Arial", Font.BOLD, 16));
        sliderActionFont.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                lblActionSize.setText("  " + sliderActionFont.getValue() + " px");
            }
        });

        JPanel actionSliderWrap = new JPanel(new BorderLayout());
        actionSliderWrap.setOpaque(true);
        actionSliderWrap.setBackground(new Color(245, 244, 231));
        actionSliderWrap.add(sliderActionFont, BorderLayout.CENTER);
        actionSliderWrap.add(lblActionSize, BorderLayout.EAST);
        mainPanel.add(actionSliderWrap);

        // --- Checkbox: Bold font za akcijske buttone ---
        JLabel lblActionBold = new JLabel("Bold font - akcijski buttoni desno");
        lblActionBold.setFont(new Font("Arial", Font.PLAIN, 14));
        mainPanel.add(lblActionBold);

        boolean actionBoldSelected = UgoConfig.readBoolGlobal("general.action_button_font_bold");
        chkActionBold = new JCheckBox("Bold (podebljano)", actionBoldSelected);
        chkActionBold.setFont(new Font("Arial", Font.PLAIN, 14));
        chkActionBold.setOpaque(false);
        mainPanel.add(chkActionBold);

        // --- Buttoni Snimi i Izlaz ---
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBackground(new Color(245, 244, 231));

        JButton btnSave = new JButton(Language.get("Snimi"));
        btnSave.setBackground(new Color(92, 151, 70));
        btnSave.setFont(new Font("Arial", Font.PLAIN, 18));
        btnSave.setForeground(Color.WHITE);
        btnSave.setPreferredSize(new Dimension(120, 50));
        btnSave.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Sizes are stored as decimal strings and bold flags as "yes" or "no"; all four
                // keys are written on every save, even when unchanged.
                UgoConfig.writeGlobal("general.product_button_font_size", "" + sliderProductFont.getValue());
                UgoConfig.writeGlobal("general.product_button_font_bold", chkProductBold.isSelected() ? "yes" : "no");
                UgoConfig.writeGlobal("general.action_button_font_size", "" + sliderActionFont.getValue());
                UgoConfig.writeGlobal("general.action_button_font_bold", chkActionBold.isSelected() ? "yes" : "no");
                dispose();
            }
        });

        JButton btnClose = new JButton(Language.get("Izlaz"));
        btnClose.setBackground(new Color(255, 72, 0));
        btnClose.setFont(new Font("Arial", Font.PLAIN, 18));
        btnClose.setForeground(Color.WHITE);
        btnClose.setPreferredSize(new Dimension(120, 50));
        btnClose.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Closes without writing, so slider and checkbox changes are discarded.
                dispose();
            }
        });

        // Izlaz is added first so it sits to the left of Snimi in the panel's default flow layout.
        buttonPanel.add(btnClose);
        buttonPanel.add(btnSave);

        // The settings grid fills the centre and the button row sits along the bottom edge.
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }
}
