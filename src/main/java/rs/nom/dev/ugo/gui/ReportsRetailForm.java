/*
 * Shows a retail report dialog that previews one of four report kinds, chosen by the tip argument,
 * and prints it from the print button or F4. The constructor first runs blocking startup checks:
 * rows in critical_errors, the yearly xml log file on the backup path, and non-fiscalized sales
 * older than 30 hours. If a check fails it sets dontShow and returns before any control is wired.
 * After that, every control change calls refresh(), which rebuilds the report text through
 * AsciiDocMakerRetail from the current dates, receipt-id sliders, user and article group and shows
 * it in the preview area. The print listener builds the same text and hands it to UgoPrintClient;
 * a global KeyEventDispatcher maps Escape and F4 to the buttons and is removed again when the
 * dialog is closed, exited or printed.
 */
package rs.nom.dev.ugo.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import org.javalite.activejdbc.Base;
import org.jdesktop.swingx.JXDatePicker;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.ArticleGroup;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.print.AsciiDocMaker;
import rs.nom.dev.ugo.print.AsciiDocMakerHR;
import rs.nom.dev.ugo.print.AsciiDocMakerRetail;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.util.Language;

/**
 * Izvještaji maloprodaja
 */
public class ReportsRetailForm extends javax.swing.JDialog {

    String textFrom = "";
    String textTo = "";

    /**
     * The buttons are created by field initializers, before the constructor body, so the key
     * dispatcher and the listeners wired later can reach them.
     */
    JButton exit = new JButton(Language.get("Izlaz"));
    JButton jBtnPrint = new JButton(Language.get("Ispis"));
    JButton jBtnPrintLabels = new JButton(Language.get("Ispis labela"));

    /**
     * Report kind taken from the constructor's tip argument: 0 builds makeArticleReport, 1
     * makeDailyReport, 2 makeRekapit and 3 makePayTypeReport, both in refresh() and in the print
     * listener; any other value leaves the text empty.
     */
    int repo;

    /**
     * Added to the dialog only for kind 2, where its state is passed to makeRekapit as the summary
     * flag.
     */
    JCheckBox sum = new JCheckBox();
    /**
     * Added to the dialog only for kind 0; for other kinds it stays unselected and is never read
     * by a report call.
     */
    JCheckBox chkERacun = new JCheckBox();
    private JXDatePicker dateFrom;
    private JXDatePicker dateTo;

    /**
     * Lowest and highest id in the sales table, used as the slider bounds; both stay 0 when the
     * query gives no usable numbers.
     */
    int maxId, minId;

    /**
     * Kept in a field so the exact same dispatcher instance can be removed from the
     * KeyboardFocusManager later.
     */
    private KeyEventDispatcher dispi;

    /**
     * True only while the cash-only button's simulated click on the print button runs, so only
     * that print passes true to makeDailyReport.
     */
    private boolean dailyReportCashOnly = false;

    /**
     * Makes the VAT-threshold warning in refresh() appear at most once per dialog instance, even
     * though refresh() runs on every control change.
     */
    private boolean vatWarningShown = false;

    /**
     * Set when a startup check fails; the constructor returns right after setting it, so the
     * remaining controls, listeners and the key dispatcher are never set up.
     */
    public boolean dontShow = false;

    public ReportsRetailForm(java.awt.Frame parent, boolean modal, int tip) {
        super(parent, modal);
        // Must run before anything else in the constructor, because every component the
        // constructor configures is created there.
        initComponents();
        repo = tip;

        // A non-blank cashbox number from the configuration is shown in a message box each time
        // the dialog is opened.
        if (UgoConfig.cashboxNum != null && !"".equals(UgoConfig.cashboxNum.trim())) {
            JOptionPane.showMessageDialog(null, UgoConfig.cashboxNum);
        }

        // Each row of critical_errors opens its own modal error dialog. The message is split on
        // "~", with one large red label per part, so "A~B" shows two lines.
        List<Map> critErrors = Base.findAll("SELECT * FROM critical_errors");
        for (Map err : critErrors) {
            JPanel panel = new JPanel(new GridLayout(0, 1, 20, 20));
            JLabel lblErr = null;
            for (String tmpS : err.get("message").toString().split("~")) {
                lblErr = new JLabel(Language.get(tmpS));
                lblErr.setForeground(Color.RED);
                lblErr.setFont(new Font("Arial", Font.BOLD, 32));
                panel.add(lblErr);
            }
            panel.add(lblErr);
            JOptionPane.showMessageDialog(null, panel, Language.get("Greška"), JOptionPane.ERROR_MESSAGE);
        }

        // The log file name joins the backup path, the database name and the current year; for
        // example path "D:/bak" and name "shop" give "D:/bak/xml_log_shop_<year>.txt".
        File xmlLogFile = new File(UgoConfig.read("db.backuppath") + "/xml_log_" + UgoConfig.read("db.name") + "_" + Calendar.getInstance().get(Calendar.YEAR) + ".txt");
        // Fails when the file is missing, and also whenever the backup path starts with drive C in
        // either letter case, so a backup on that drive counts as a failure too.
        if (!xmlLogFile.exists() || UgoConfig.read("db.backuppath").startsWith("C:") || UgoConfig.read("db.backuppath").startsWith("c:")) {
            JOptionPane.showMessageDialog(null,
                    Language.get("KRITIČNA GREŠKA") + "\n"
                    + Language.get("Neuspjeh prilikom otvaranja xml log fajla za upis!") + "\n"
                    + Language.get("Provjerite jeste li uključili USB Stick za backup"),
                    Language.get("KRITIČNA GREŠKA"),
                    JOptionPane.ERROR_MESSAGE);
            dontShow = true;
            return;
        }

        // Only the date of the first non-fiscalized sale is aged. Integer division truncates the
        // hours, so an age of 29 hours 59 minutes gives 29 and does not block.
        List<Sale> nonFiscalizedSales = Sale.getNonFiscalized();
        if (nonFiscalizedSales.size() > 0) {
            // this will be in millisecond
            long diff = System.currentTimeMillis() - nonFiscalizedSales.get(0).getDate("date").getTime();
            diff = diff / (60 * 60 * 1000); //hours

            if (diff >= 30) { // 30h
                String message = "<html>"
                        + Language.get("Imate nefiskaliziranih računa više od 30h !!!") + "<br>"
                        + Language.get("Molimo Vas da ne nastavljate s radom !!!") + "<br>"
                        + Language.get("1. PROVJERITE IMA LI INTERNETA") + "<br/>"
                        + Language.get("2. ALATI -> RAČUNI Fiskalizirajte") + "<br><br></html>";
                JLabel label = new JLabel(message);
                label.setFont(new Font("Arial", Font.BOLD, 36));
                label.setForeground(Color.RED);

                // Blocks until the user enters an unlock code; Cancel or closing the box returns
                // null, which stops the dialog from being shown.
                String code = JOptionPane.showInputDialog(null, label, Language.get("Greska"), JOptionPane.ERROR_MESSAGE);
                if (code == null) {
                    this.dontShow = true;
                    return;
                }

                // unlock code is derived from the current date
                int codeInt = 0;
                Calendar cal = Calendar.getInstance();
                // Calendar.MONTH counts from zero, hence the added 1; for example day 15 of month
                // index 2 gives 15 * 3 + 1 = 46. A non-numeric entry leaves codeInt at 0, which
                // never matches because pass is at least 2.
                int pass = cal.get(Calendar.DAY_OF_MONTH) * (1 + cal.get(Calendar.MONTH)) + 1;
                try {
                    codeInt = Integer.parseInt(code);
                } catch (NumberFormatException e) {
                }
                if (codeInt != pass) {
                    JOptionPane.showMessageDialog(null, Language.get("Pogrešna lozinka"), Language.get("Greska"), JOptionPane.ERROR_MESSAGE);
                    this.dontShow = true;
                    return;

                }
            }
        }

        // While registered, this sees every key event in the application, not only those of this
        // dialog. It acts on KEY_PRESSED only, so the matching release does not click a second
        // time, and it returns false so the event still goes on to normal dispatch.
        dispi = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(final KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ESCAPE:
                        if (e.getID() == KeyEvent.KEY_PRESSED) {
                            exit.doClick();
                        }
                        break;
                    case KeyEvent.VK_F4:
                        if (e.getID() == KeyEvent.KEY_PRESSED) {
                            jBtnPrint.doClick();
                        }
                        break;
                }
                return false;
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        // windowClosing fires only when the user asks the window to close, not on dispose(), which
        // is why the exit and print listeners remove the dispatcher themselves.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            }
        });

        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.getContentPane().setBackground(new Color(245, 244, 231));

        // The monospaced font keeps the columns of the ASCII report text aligned. These settings
        // repeat or override those made in initComponents, and the area is read-only.
        TxtPreview.setColumns(20);
        TxtPreview.setFont(new java.awt.Font("Courier New", 0, 13)); // NOI18N
        TxtPreview.setRows(5);
        TxtPreview.setName("TxtPreview");
        TxtPreview.setVisible(true);
        TxtPreview.setEditable(false);
        TxtPreview.setLineWrap(true);

        // The id range of all sales rows bounds both sliders, so the receipt-number mode can span
        // every stored receipt.
        String sql = "SELECT MAX( id ) as max_id, MIN(id) as min_id FROM sales";
        List<Map> mapa = Base.findAll(sql);
        maxId = 0;
        minId = 0;
        // With an empty table MAX and MIN come back null, so the cast throws; a non-Integer column
        // type throws as well. Either way the exception is swallowed and both bounds stay 0.
        try {
            maxId = (Integer) mapa.get(0).get("max_id");
            minId = (Integer) mapa.get(0).get("min_id");
        } catch (Exception e) {
        }
        jSliderFrom.setMaximum(maxId);
        jSliderFrom.setMinimum(minId);

        jSliderTo.setMinimum(minId);
        jSliderTo.setMaximum(maxId);

        // Major ticks fall at a quarter of the highest id; for example maxId 1000 gives a spacing
        // of 250.
        jSliderFrom.setMajorTickSpacing(maxId / 4);
        jSliderFrom.setMinorTickSpacing(1);
        jSliderFrom.setPaintTicks(true);
        jSliderFrom.setPaintLabels(true);

        jSliderTo.setMajorTickSpacing(maxId / 4);
        jSliderTo.setMinorTickSpacing(1);
        jSliderTo.setPaintTicks(true);
        jSliderTo.setPaintLabels(true);

        // Sliders start at the full range, so receipt-number mode begins unfiltered.
        jSliderFrom.setValue(minId);
        jSliderTo.setValue(maxId);

        jLabelFrom.setText(Integer.toString(minId));
        jLabelTo.setText(Integer.toString(maxId));

        // The sliders and their labels start disabled because chkDN starts selected, which means
        // date mode; this matches what the chkDN listener sets.
        jSliderFrom.setEnabled(false);
        jSliderTo.setEnabled(false);
        jLabel3.setEnabled(false);
        jLabel4.setEnabled(false);
        jLabelFrom.setEnabled(false);
        jLabelTo.setEnabled(false);

        chkDN.setBackground(new Color(245, 244, 231));
        chkShort.setBackground(new Color(245, 244, 231));
        sum.setBackground(new Color(245, 244, 231));

        // Both pickers default to the current date, so the first preview covers today only.
        dateFrom = new JXDatePicker(Calendar.getInstance().getTime());
        dateTo = new JXDatePicker(Calendar.getInstance().getTime());
        dateFrom.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
        dateTo.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
        dateFrom.setBounds(430, 25, 150, 50);
        dateTo.setBounds(610, 25, 150, 50);

        lblDatumOd.setText(Language.get("Datum OD"));
        lblDatumDo.setText(Language.get("Datum DO"));

        dateFrom.getMonthView().setFont(new Font("Arial", Font.PLAIN, 30));
        dateTo.getMonthView().setFont(new Font("Arial", Font.PLAIN, 30));

        // Picking a date rebuilds the preview at once.
        dateFrom.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                refresh();
            }
        });

        dateTo.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                refresh();
            }
        });

        // Only the "comboBoxChanged" action command triggers a refresh, so other commands this
        // combo may send are ignored.
        jComboBoxXZ.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if ("comboBoxChanged".equals(e.getActionCommand())) {
                    refresh();
                }
            }
        }
        );

        chooseArticleGroup.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if ("comboBoxChanged".equals(e.getActionCommand())) {
                    refresh();
                }
            }
        }
        );

        // Switches between filtering by date range (selected) and by receipt-number range
        // (cleared). The sliders are reset to the full range on each toggle; those setValue calls
        // also fire the slider listeners, which refresh as well.
        chkDN.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                boolean t = chkDN.isSelected();
                dateFrom.setEnabled(t);
                dateTo.setEnabled(t);
                jSliderFrom.setEnabled(!t);
                jSliderTo.setEnabled(!t);
                jSliderFrom.setValue(minId);
                jSliderTo.setValue(maxId);
                jLabel3.setEnabled(!t);
                jLabel4.setEnabled(!t);
                jLabelFrom.setEnabled(!t);
                jLabelTo.setEnabled(!t);
                refresh();
            }
        }
        );

        chkShort.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                refresh();
            }
        }
        );

        sum.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                refresh();
            }
        }
        );

        // Kinds 2 and 3 take only a date range, so the receipt-number controls, chkDN and chkShort
        // are hidden. chkDN stays selected, so the date pickers stay enabled.
        if (repo == 2 || repo == 3) {
            jSliderFrom.setVisible(false);
            jSliderTo.setVisible(false);
            jLabel3.setVisible(false);
            jLabel4.setVisible(false);
            chkDN.setVisible(false);
            chkShort.setVisible(false);
            jLabelFrom.setVisible(false);
            jLabelTo.setVisible(false);
            // The summary checkbox is placed by absolute bounds and added only for the
            // recapitulation report.
            if (repo == 2) {
                sum.setVisible(true);
                sum.setBounds(450, 200, 100, 20);
                sum.setLabel(Language.get("Sažeti prikaz"));
                add(sum);
            }
        }

        // The X/Z selector exists only for the daily report, and chkShort is hidden there because
        // makeDailyReport takes no short flag.
        if (repo == 1) {
            jComboBoxXZ.setVisible(true);
            chkShort.setVisible(false);
        } else {
            jComboBoxXZ.setVisible(false);
        }

        // The group combo keeps its string entry at index 0, and each ArticleGroup is appended
        // after it. That is why a selection at index 0 is passed to the report as null instead of
        // being cast.
        if (repo == 0) {
            chooseArticleGroup.setVisible(true);
            jLabelArticleGroup.setVisible(true);
            List<ArticleGroup> argrps = ArticleGroup.findAll();
            for (ArticleGroup l : argrps) {
                chooseArticleGroup.addItem(l);
            }

            // For the article report the e-invoice checkbox starts selected, and each change
            // rebuilds the preview.
            chkERacun.setText("E-Računi");
            chkERacun.setSelected(true);
            chkERacun.setBackground(new Color(245, 244, 231));
            chkERacun.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N

            chkERacun.setBounds(390, 310, 160, 25);
            chkERacun.addItemListener(new java.awt.event.ItemListener() {
                @Override
                public void itemStateChanged(java.awt.event.ItemEvent e) {
                    refresh();
                }
            }
            );
            add(chkERacun);

        } else {
            chooseArticleGroup.setVisible(false);
            jLabelArticleGroup.setVisible(false);
        }

        exit.setBackground(new Color(255, 72, 0));
        exit.setFont(new Font("Arial", 0, 18));
        exit.setForeground(new Color(255, 255, 255));
        exit.setBounds(710, 350, 140, 80);
        add(exit);

        jBtnPrint.setBackground(new Color(92, 151, 70));
        jBtnPrint.setFont(new Font("Arial", Font.BOLD, 18));
        jBtnPrint.setForeground(new Color(255, 255, 255));
        jBtnPrint.setBounds(390, 350, 140, 80);
        add(jBtnPrint);

        if (repo == 0) {
            jBtnPrintLabels.setBackground(new Color(92, 151, 70));
            jBtnPrintLabels.setFont(new Font("Arial", Font.BOLD, 18));
            jBtnPrintLabels.setForeground(new Color(255, 255, 255));
            jBtnPrintLabels.setBounds(550, 350, 140, 80);
            add(jBtnPrintLabels);
        }

        // The cash-only button is created for every kind but is added and wired only for the daily
        // report.
        final JButton jBtnPrintCash = new JButton(Language.get("Ispis Gotovina"));
        if (repo == 1) {
            jBtnPrintCash.setBackground(new Color(62, 117, 167));
            jBtnPrintCash.setFont(new Font("Arial", Font.BOLD, 14));
            jBtnPrintCash.setForeground(new Color(255, 255, 255));
            jBtnPrintCash.setBounds(550, 350, 140, 80);
            add(jBtnPrintCash);

            // doClick runs the print listener synchronously, so the flag is true for exactly that
            // one report build and is reset afterwards.
            jBtnPrintCash.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    dailyReportCashOnly = true;
                    jBtnPrint.doClick();
                    dailyReportCashOnly = false;
                }
            });
        }

        // Builds the text with the same arguments refresh() uses for each kind, except that kind 1
        // passes the cash-only flag. It then prints, removes the key dispatcher and disposes the
        // dialog; for an unknown kind the empty text is still sent.
        jBtnPrint.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                String text = "";
                User selectedUser = null;
                switch (repo) {
                    case 0:
                        // Index 0 of the user combo is the plain string entry, not a User, so it
                        // becomes null instead of being cast.
                        selectedUser = jComboBoxUser.getSelectedIndex() == 0 ? null : (User) jComboBoxUser.getSelectedItem();

                        // The static flag on AsciiDocMakerHR is set from the checkbox right before
                        // every article report or label build, so it always reflects the current
                        // state.
                        AsciiDocMakerHR.includeERacun = chkERacun.isSelected();
                        if (chooseArticleGroup.getSelectedIndex() != 0) {
                            text = AsciiDocMakerRetail.makeArticleReport(dateFrom.getDate(), dateTo.getDate(), jSliderFrom.getValue(), jSliderTo.getValue(), chkDN.isSelected(), chkShort.isSelected(), (ArticleGroup) chooseArticleGroup.getSelectedItem(), selectedUser);
                        } else {
                            text = AsciiDocMakerRetail.makeArticleReport(dateFrom.getDate(), dateTo.getDate(), jSliderFrom.getValue(), jSliderTo.getValue(), chkDN.isSelected(), chkShort.isSelected(), null, selectedUser);
                        }
                        break;
                    case 1:
                        selectedUser = jComboBoxUser.getSelectedIndex() == 0 ? null : (User) jComboBoxUser.getSelectedItem();
                        // The X/Z combo's index is passed as a number: 0 for X, 1 for Z.
                        text = AsciiDocMakerRetail.makeDailyReport(dateFrom.getDate(), dateTo.getDate(), jSliderFrom.getValue(), jSliderTo.getValue(), chkDN.isSelected(), jComboBoxXZ.getSelectedIndex(), dailyReportCashOnly, selectedUser);
                        break;
                    case 2:
                        text = AsciiDocMakerRetail.makeRekapit(dateFrom.getDate(), dateTo.getDate(), sum.isSelected());
                        break;
                    case 3:
                        text = AsciiDocMakerRetail.makePayTypeReport(dateFrom.getDate(), dateTo.getDate());
                        break;
                    default: break;
                }
                UgoPrintClient.sendToPrint(text);

                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                ReportsRetailForm.this.dispose();
            }
        });

        // Prints article labels with the same filters as the article report. The dialog and the
        // key dispatcher stay in place afterwards, so several label prints can follow.
        jBtnPrintLabels.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                String text = "";
                User selectedUser = jComboBoxUser.getSelectedIndex() == 0 ? null : (User) jComboBoxUser.getSelectedItem();
                AsciiDocMakerHR.includeERacun = chkERacun.isSelected();
                if (chooseArticleGroup.getSelectedIndex() != 0) {
                    text = AsciiDocMakerRetail.makeArticleLabels(dateFrom.getDate(), dateTo.getDate(), jSliderFrom.getValue(), jSliderTo.getValue(), chkDN.isSelected(), chkShort.isSelected(), (ArticleGroup) chooseArticleGroup.getSelectedItem(), selectedUser);

                } else {
                    text = AsciiDocMakerRetail.makeArticleLabels(dateFrom.getDate(), dateTo.getDate(), jSliderFrom.getValue(), jSliderTo.getValue(), chkDN.isSelected(), chkShort.isSelected(), null, selectedUser);
                }
                UgoPrintClient.sendToPrint(text);
            }
        });

        // Each slider move rebuilds the preview and then shows the new receipt number next to the
        // slider.
        jSliderFrom.addChangeListener(new javax.swing.event.ChangeListener() {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent e) {
                refresh();
                jLabelFrom.setText(Integer.toString(jSliderFrom.getValue()));
            }
        }
        );

        jSliderTo.addChangeListener(new javax.swing.event.ChangeListener() {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent e) {
                refresh();
                jLabelTo.setText(Integer.toString(jSliderTo.getValue()));
            }
        }
        );

        // Removes the global dispatcher before disposing, since dispose() does not fire
        // windowClosing.
        exit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                ReportsRetailForm.this.dispose();
            }
        });

        // The user combo is reset to a one-entry model holding the "all" string, and the users are
        // appended after it, keeping that entry at index 0.
        if (repo == 0 || repo == 1) {
            jComboBoxUser.removeAllItems();
            jComboBoxUser.setModel(new javax.swing.DefaultComboBoxModel(new String[]{Language.get("Svi")}));
            List<User> users = User.findAll();
            User lcopy = null;
            String nm = null;
            for (User l : users) {
                // The account with username "kasapro", matched case-insensitively, is left out of
                // the list.
                if ("kasapro".equalsIgnoreCase(l.getString("username"))) {
                    continue;
                }
                // Each entry is a fresh User copied from the loaded one, so the name change below
                // is made on lcopy rather than on l; the id is copied explicitly.
                lcopy = new User();
                lcopy.copyFrom(l);
                nm = lcopy.getString("full_name");
                // The full name is preferred; a null or empty full_name falls back to the
                // username.
                if (nm == null || "".equals(nm)) {
                    nm = lcopy.getString("username");
                }
                lcopy.setString("username", nm);
                lcopy.setId(l.getId());
                jComboBoxUser.addItem(lcopy);
            }

            // The listener is attached only after the combo is filled, so adding the items does
            // not trigger refreshes.
            jComboBoxUser.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    refresh();
                }
            }
            );
        } else {

            // Kinds 2 and 3 take no user filter, so the user label and combo are disabled and
            // hidden.
            jLabelUser.setEnabled(false);
            jLabelUser.setVisible(false);
            jComboBoxUser.setEnabled(false);
            jComboBoxUser.setVisible(false);
        }
        // The initial refresh fills the preview and the title before the dialog is shown; the date
        // pickers already exist at this point and are only added to the dialog afterwards.
        refresh();
        add(dateFrom);
        add(dateTo);
    }

    /**
     * Rebuilds the report text for the current kind and filters, sets the dialog title and shows a
     * preview of the text; every control listener calls this.
     */
    private void refresh() {
        String text = "";
        User selectedUser = null;

        switch (repo) {
            case 0:
                selectedUser = jComboBoxUser.getSelectedIndex() == 0 ? null : (User) jComboBoxUser.getSelectedItem();

                AsciiDocMakerHR.includeERacun = chkERacun.isSelected();
                if (chooseArticleGroup.getSelectedIndex() != 0) {
                    text = AsciiDocMakerRetail.makeArticleReport(dateFrom.getDate(), dateTo.getDate(), jSliderFrom.getValue(), jSliderTo.getValue(), chkDN.isSelected(), chkShort.isSelected(), (ArticleGroup) chooseArticleGroup.getSelectedItem(), selectedUser);
                } else {
                    text = AsciiDocMakerRetail.makeArticleReport(dateFrom.getDate(), dateTo.getDate(), jSliderFrom.getValue(), jSliderTo.getValue(), chkDN.isSelected(), chkShort.isSelected(), null, selectedUser);
                }
                setTitle(Language.get("Pregled prodaje po artiklu – utrošak sirovina"));
                break;
            case 1:
                selectedUser = jComboBoxUser.getSelectedIndex() == 0 ? null : (User) jComboBoxUser.getSelectedItem();
                // Same call as the daily print, but always without the cash-only restriction, so
                // the preview shows the full daily report.
                text = AsciiDocMakerRetail.makeDailyReport(dateFrom.getDate(), dateTo.getDate(), jSliderFrom.getValue(), jSliderTo.getValue(), chkDN.isSelected(), jComboBoxXZ.getSelectedIndex(), false, selectedUser);
                setTitle(Language.get("Dnevni Izvještaj"));
                // The VAT check runs only for the daily report, and only when the global duty.free
                // setting is off.
                if (!UgoConfig.readBoolGlobal("duty.free")) {
                    // Sums price over every sales row, regardless of the dates, receipt range or
                    // user chosen; with no rows SUM gives null, which is treated as zero.
                    BigDecimal total = (BigDecimal) Base.firstCell("SELECT SUM(price) as total FROM sales");
                    if (total == null) {
                        total = BigDecimal.ZERO;
                    }

                    // The threshold is 97 percent of general.prag_pdv; for example 40000 gives
                    // 38800, and a total of 38800 or more shows the warning once.
                    BigDecimal prag = new BigDecimal(UgoConfig.readGlobal("general.prag_pdv")).multiply(new BigDecimal(97).divide(new BigDecimal(100)));
                    JLabel label = new JLabel("<html>" + Language.get("BRZI ULAZAK U PDV") + "<br/>" + Language.get("Zovite knjigovodstvo") + "</html>");
                    label.setFont(new Font("Arial", Font.BOLD, 36));
                    label.setForeground(Color.RED);
                    if (!vatWarningShown && total.compareTo(prag) >= 0) {
                        vatWarningShown = true;
                        JOptionPane.showMessageDialog(null, label, "PDV", JOptionPane.WARNING_MESSAGE);
                    }
                }
                break;
            case 2:
                text = AsciiDocMakerRetail.makeRekapit(dateFrom.getDate(), dateTo.getDate(), sum.isSelected());
                setTitle(Language.get("Rekapitulacija prometa"));
                break;
            // The pay-type report sets no title, so the dialog keeps whatever title it had before.
            case 3:
                text = AsciiDocMakerRetail.makePayTypeReport(dateFrom.getDate(), dateTo.getDate());
                break;
            default: break;
        }

        // The preview shows AsciiDocMaker.mkPreview's rendering of the report text, not the raw
        // text.
        TxtPreview.setText(AsciiDocMaker.mkPreview(text));
    }
    
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabelArticleGroup;
    private JLabel jLabelTo;
    private JLabel jLabelFrom;
    private JLabel jLabelUser;
    private JComboBox chooseArticleGroup;
    private JComboBox jComboBoxUser;
    private JComboBox jComboBoxXZ;
    private JScrollPane jScrollPane1;
    private JSlider jSliderFrom;
    private JSlider jSliderTo;
    private JCheckBox chkDN;
    private JCheckBox chkShort;
    private JTextArea TxtPreview;

    private JLabel lblDatumOd;
    private JLabel lblDatumDo;

    /**
     * Creates all fields used by the constructor, sets their defaults and arranges them with
     * GroupLayout. The preview sits on the left and the filter controls on the right, and pack()
     * sizes the dialog to fit.
     */
    private void initComponents() {
        
        jScrollPane1 = new JScrollPane();
        TxtPreview = new JTextArea();
        chkDN = new JCheckBox();
        chkShort = new JCheckBox();
        jLabel3 = new JLabel();
        jSliderFrom = new JSlider();
        jLabel4 = new JLabel();
        jSliderTo = new JSlider();
        jLabelTo = new JLabel();
        jLabelFrom = new JLabel();
        jLabel5 = new JLabel();
        jComboBoxXZ = new JComboBox<>();
        jLabelArticleGroup = new JLabel();
        chooseArticleGroup = new JComboBox<>();
        jLabelUser = new JLabel();
        jComboBoxUser = new JComboBox<>();
        
        lblDatumOd = new JLabel();
        lblDatumDo = new JLabel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        TxtPreview.setColumns(20);
        TxtPreview.setRows(5);
        TxtPreview.setName("TxtPreview"); // NOI18N
        jScrollPane1.setViewportView(TxtPreview);

        // Both checkboxes start selected; the constructor relies on chkDN being selected when it
        // disables the sliders.
        chkDN.setSelected(true);
        chkDN.setLabel("Datumi / Brojevi");
        chkDN.setName("chkDN"); // NOI18N

        chkShort.setSelected(true);
        chkShort.setLabel("Sažeti prikaz");
        chkShort.setName("chkShort"); // NOI18N

        jLabel3.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        jLabel3.setText("Od računa br.");
        jLabel3.setName("jLabel3"); // NOI18N

        jSliderFrom.setPaintLabels(true);
        jSliderFrom.setValue(0);
        jSliderFrom.setName("jSliderFrom"); // NOI18N

        jLabel4.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        jLabel4.setText("Do računa br.");
        jLabel4.setName("jLabel4"); // NOI18N

        // These slider values are placeholders, replaced in the constructor by the sales id range.
        jSliderTo.setValue(100);
        jSliderTo.setName("jSliderTo"); // NOI18N

        jLabelTo.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        jLabelTo.setName("jLabelTo"); // NOI18N

        jLabelFrom.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        jLabelFrom.setName("jLabelFrom"); // NOI18N

        jLabel5.setForeground(new Color(102, 0, 51));
        jLabel5.setText("F4 - Ispis   Esc - Izlaz");
        jLabel5.setName("jLabel5"); // NOI18N

        // Item order matters: the daily report receives the selected index, 0 for X and 1 for Z.
        jComboBoxXZ.setModel(new DefaultComboBoxModel<>(new String[] { "X", "Z" }));
        jComboBoxXZ.setName("jComboBoxXZ"); // NOI18N

        jLabelArticleGroup.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        jLabelArticleGroup.setText("Izaberite grupu artikala");
        jLabelArticleGroup.setName("jLabelArticleGroup"); // NOI18N

        chooseArticleGroup.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        // The single string entry at index 0 stands for all groups; the constructor appends
        // ArticleGroup objects after it.
        chooseArticleGroup.setModel(new DefaultComboBoxModel<>(new String[] { "Sve" }));
        chooseArticleGroup.setName("chooseArticleGroup"); // NOI18N

        jLabelUser.setFont(new Font("Dialog", Font.PLAIN, 14));
        jLabelUser.setText("Izaberite korisnika za koga želite pregled");
        jLabelUser.setName("jLabelUser"); // NOI18N

        jComboBoxUser.setFont(new Font("Dialog", Font.PLAIN, 14));
        jComboBoxUser.setName("jComboBoxUser"); // NOI18N

        // Placeholder texts, replaced in the constructor through Language.get.
        lblDatumOd.setText("jLabel1");
        lblDatumOd.setName("lblDatumOd"); // NOI18N

        lblDatumDo.setText("jLabel2");
        lblDatumDo.setName("lblDatumDo"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 355, GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(293, 293, 293)
                                .addComponent(jComboBoxXZ, GroupLayout.PREFERRED_SIZE, 59, GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jSliderFrom, GroupLayout.PREFERRED_SIZE, 157, GroupLayout.PREFERRED_SIZE)
                                .addGap(136, 136, 136)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jSliderTo, GroupLayout.PREFERRED_SIZE, 155, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(chkShort)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jLabelTo, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE))))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabelFrom, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE))
                            .addComponent(chkDN)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabelArticleGroup, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(chooseArticleGroup, GroupLayout.PREFERRED_SIZE, 109, GroupLayout.PREFERRED_SIZE))
                            .addComponent(jLabelUser)
                            .addComponent(jComboBoxUser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(13, 13, 13)
                                .addComponent(jLabel5))))
                    .addGroup(layout.createSequentialGroup()
                    .addGap(92, 92, 92)
                    .addComponent(lblDatumOd)
                    .addGap(122, 122, 122)
                    .addComponent(lblDatumDo)
                    )
                )
                .addGap(34, 34, 34))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(lblDatumOd)
                                .addComponent(lblDatumDo)
                            )
                            .addGap(63, 63, 63)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addGap(3, 3, 3)
                                .addComponent(jComboBoxXZ, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabelArticleGroup, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                                .addComponent(chooseArticleGroup, GroupLayout.DEFAULT_SIZE, 34, Short.MAX_VALUE)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(chkDN)
                            .addComponent(chkShort))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabelFrom, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jSliderFrom, GroupLayout.DEFAULT_SIZE, 52, Short.MAX_VALUE))
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                    .addComponent(jLabelTo, GroupLayout.DEFAULT_SIZE, 28, Short.MAX_VALUE)
                                    .addComponent(jLabel4, GroupLayout.DEFAULT_SIZE, 28, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jSliderTo, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabelUser)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxUser, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
                        .addGap(134, 134, 134)
                        .addComponent(jLabel5))
                    .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 444, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The pack() size comes only from the GroupLayout components; the buttons and date pickers
        // the constructor adds later with absolute bounds do not affect it.
        pack();
    }  
    
}
