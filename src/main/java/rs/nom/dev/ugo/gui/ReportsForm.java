/*
 * Builds a dialog that previews, prints and exports one of six restaurant reports, chosen by the
 * tip passed to the constructor. The constructor first runs its checks: it shows the cashbox
 * message and every stored critical error, then stops if the yearly XML log is missing from the
 * backup path or old receipts lack fiscalization. In that case it sets dontShow and returns before
 * any layout is built. Otherwise it adds only the controls the chosen report reads and wires each
 * one to refresh. refresh calls makeReport, keeps the result in text and shows its preview;
 * printing and export rebuild from makeReport as well. A global key dispatcher maps F4 and Esc
 * while the dialog is open, and it is removed on exit, on close and while a nested report is
 * shown.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import org.javalite.activejdbc.Base;
import org.jdesktop.swingx.JXDatePicker;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.print.AsciiDocMaker;
import rs.nom.dev.ugo.print.AsciiDocMakerHR;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.util.ExportCSV;
import rs.nom.dev.ugo.util.Language;

/**
 * Izvještaji restoran, the twin of ReportsRetailForm: tip 0 daily report (X/Z), 1 sales by
 * product (normativ), 2 recapitulation, 3 sales by article (materials used), 4 the monthly
 * consumption-tax (PNP) report, 5 sales by payment type. Preview, F4 prints, Esc closes; the
 * reports by product and by article are exported to CSV, and the daily report opens the kitchen
 * orders and the delete logs. The form refuses to open (dontShow) under the same checks as its
 * retail twin.
 */
public class ReportsForm extends javax.swing.JDialog {

    /**
     * Shared by the content pane and every panel and check box so that the form has one
     * background.
     */
    private static final Color BACKGROUND = new Color(245, 244, 231);

    /**
     * Set to true when the constructor stops early; the dialog then has no title, layout or
     * listeners.
     */
    public boolean dontShow = false;

    /**
     * The report type: 0 to 4 pick their reports, and any other value gets the payment-type
     * report, both in the title switch and in makeReport.
     */
    int repo;
    User user;
    /**
     * The last report built by refresh; printing sends this raw text, not the preview made from
     * it.
     */
    String text = "";
    /**
     * Bounds of sales.id read for the sliders; both stay 0 when the table is empty (MAX and MIN
     * return null), and they are set only for report types 0, 1 and 3.
     */
    int maxId, minId;
    /**
     * True only while the cash-only print click runs; makeReport passes it to the daily report.
     */
    private boolean dailyReportCashOnly = false;

    /**
     * Application-wide dispatcher for F4 and Esc; added at the end of the constructor and removed
     * on exit, on window closing and around openOther.
     */
    private KeyEventDispatcher dispi;

    private JTextArea TxtPreview = new JTextArea();
    private JXDatePicker dateFrom = new JXDatePicker();
    private JXDatePicker dateTo = new JXDatePicker();
    private JCheckBox chkDN = new JCheckBox("Datumi / Brojevi");
    /**
     * The sliders keep their default range unless the report takes receipt numbers.
     */
    private JSlider jSliderFrom = new JSlider();
    private JSlider jSliderTo = new JSlider();
    private JLabel jLabelFrom = new JLabel();
    private JLabel jLabelTo = new JLabel();
    /**
     * The selected index (0 for X, 1 for Z) is what makeDailyReport receives.
     */
    private JComboBox jComboBoxXZ = new JComboBox(new String[] { "X", "Z" });
    private JComboBox jComboBoxUser = new JComboBox();
    private JCheckBox chkWaiters = new JCheckBox();
    private JComboBox jComboBoxSort = new JComboBox();
    private JCheckBox chkDelivery = new JCheckBox();
    private JCheckBox sum = new JCheckBox();
    private JCheckBox chkERacun = new JCheckBox("E-Računi");

    private JButton exit = new JButton(Language.get("Izlaz"));
    private JButton jBtnPrint = new JButton(Language.get("Ispis"));
    private JButton jBtnPrintCash = new JButton(Language.get("Ispis Gotovina"));
    private JButton jBtnExport = new JButton("Export");
    private JButton jBtnKitchenOrders = new JButton(Language.get("Naruceno u kuhinji"));
    private JButton jBtnDeleteLog = new JButton(Language.get("Log brisanja"));
    private JButton jBtnDeleteLogKitchen = new JButton(Language.get("Log brisanja") + " - " + Language.get("Naruceno u kuhinji"));

    public ReportsForm(java.awt.Frame parent, boolean modal, int tip, User user) {
        super(parent, modal);
        repo = tip;
        this.user = user;

        // Any non-blank cashbox setting is shown as a message first; this does not stop the form.
        if (UgoConfig.cashboxNum != null && !"".equals(UgoConfig.cashboxNum.trim())) {
            JOptionPane.showMessageDialog(null, UgoConfig.cashboxNum);
        }

        // One error dialog per row of critical_errors, with each "~"-separated part of its message
        // on its own large red line; these rows do not stop the form either.
        List<Map> critErrors = Base.findAll("SELECT * FROM critical_errors");
        for (Map err : critErrors) {
            JPanel panel = new JPanel(new GridLayout(0, 1, 20, 20));
            for (String tmpS : err.get("message").toString().split("~")) {
                JLabel lblErr = new JLabel(tmpS);
                lblErr.setForeground(Color.RED);
                lblErr.setFont(new Font("Arial", Font.BOLD, 32));
                panel.add(lblErr);
            }
            JOptionPane.showMessageDialog(null, panel, Language.get("Greška"), JOptionPane.ERROR_MESSAGE);
        }

        // No reports while the fiscal XML log has no copy on the backup path (the USB stick).
        File xmlLogFile = new File(UgoConfig.read("db.backuppath") + "/xml_log_" + UgoConfig.read("db.name") + "_" + Calendar.getInstance().get(Calendar.YEAR) + ".txt");
        // The form also stops when the backup path starts with drive C, even if the file exists
        // there; the file name carries db.name and the current year.
        if (!xmlLogFile.exists() || UgoConfig.read("db.backuppath").startsWith("C:") || UgoConfig.read("db.backuppath").startsWith("c:")) {
            JOptionPane.showMessageDialog(null,
                    Language.get("KRITIČNA GREŠKA") + "\n"
                    + Language.get("Neuspjeh prilikom otvaranja xml log fajla za upis!") + "\n"
                    + Language.get("Provjerite jeste li uključili USB Stick za backup"),
                    Language.get("KRITIČNA GREŠKA"),
                    JOptionPane.ERROR_MESSAGE);
            // Returning here leaves the dialog without a layout, so it must not be shown.
            dontShow = true;
            return;
        }

        // Only the date of the first sale in the returned list is measured.
        List<Sale> nonFiscalizedSales = Sale.getNonFiscalized();
        if (nonFiscalizedSales.size() > 0) {
            // Receipts left without a JIR for 30 hours or more lock the reports until the day's
            // unlock code is entered.
            long diff = System.currentTimeMillis() - nonFiscalizedSales.get(0).getDate("date").getTime();
            // Integer division truncates, so 29 hours and 59 minutes gives 29 and the lock does
            // not trigger.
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

                // Cancelling the input dialog returns null, which keeps the form closed.
                String code = JOptionPane.showInputDialog(null, label, Language.get("Greska"), JOptionPane.ERROR_MESSAGE);
                if (code == null) {
                    this.dontShow = true;
                    return;
                }

                // unlock code is derived from the current date
                int codeInt = 0;
                Calendar cal = Calendar.getInstance();
                // Example: on the 15th day of March (MONTH is 2) the code is 15 * 3 + 1 = 46; its
                // lowest value is 2.
                int pass = cal.get(Calendar.DAY_OF_MONTH) * (1 + cal.get(Calendar.MONTH)) + 1;
                try {
                    // Text that is not a number leaves codeInt at 0, which can never equal pass,
                    // so it counts as a wrong code.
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

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setBackground(BACKGROUND);
        // The default branch matches the default of makeReport, so any tip outside 0-4 is titled
        // and built as the payment-type report.
        switch (repo) {
            case 0: setTitle(Language.get("Dnevni Izvještaj")); break;
            case 1: setTitle(Language.get("Pregled prodaje po normativu")); break;
            case 2: setTitle(Language.get("Rekapitulacija prometa")); break;
            case 3: setTitle(Language.get("Pregled prodaje po artiklu – utrošak sirovina")); break;
            case 4: setTitle(Language.get("Mjesecno izvješće o obračunu i uplati poreza na potrošnju")); break;
            default: setTitle(Language.get("Pregled prodaje po načinu plaćanja")); break;
        }

        TxtPreview.setFont(new Font("Courier New", Font.PLAIN, 13));
        TxtPreview.setEditable(false);
        TxtPreview.setLineWrap(true);
        TxtPreview.setName("TxtPreview");
        JScrollPane scroll = new JScrollPane(TxtPreview);
        scroll.setPreferredSize(new Dimension(380, 560));

        // A single listener is shared by every date picker, combo and check box, so any change
        // rebuilds the preview at once.
        java.awt.event.ActionListener refreshListener = new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                refresh();
            }
        };

        // The monthly tax report starts on the first of the month, the others on today.
        Calendar start = Calendar.getInstance();
        if (repo == 4) {
            // Example: the tax report opened on the 17th covers the 1st to the 17th of the same
            // month.
            start.set(Calendar.DAY_OF_MONTH, 1);
        }
        dateFrom.setDate(start.getTime());
        dateTo.setDate(Calendar.getInstance().getTime());
        dateFrom.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
        dateTo.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
        dateFrom.setName("dateFrom");
        dateTo.setName("dateTo");
        dateFrom.addActionListener(refreshListener);
        dateTo.addActionListener(refreshListener);

        JPanel controls = new JPanel(new GridLayout(0, 1, 4, 4));
        controls.setBackground(BACKGROUND);
        controls.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel dates = new JPanel(new GridLayout(2, 2, 10, 0));
        dates.setBackground(BACKGROUND);
        dates.add(new JLabel(Language.get("Datum OD")));
        dates.add(new JLabel(Language.get("Datum DO")));
        dates.add(dateFrom);
        dates.add(dateTo);
        controls.add(dates);

        // Only the daily, product and article reports take receipt numbers and an operator; the
        // other reports read only the dates.
        boolean byNumbers = repo == 0 || repo == 1 || repo == 3;
        if (byNumbers) {
            // Receipts are chosen by dates, or by receipt numbers with the sliders.
            Map ids = Base.findAll("SELECT MAX(id) AS max_id, MIN(id) AS min_id FROM sales").get(0);
            maxId = ids.get("max_id") == null ? 0 : ((Number) ids.get("max_id")).intValue();
            minId = ids.get("min_id") == null ? 0 : ((Number) ids.get("min_id")).intValue();
            for (JSlider slider : new JSlider[] { jSliderFrom, jSliderTo }) {
                slider.setMinimum(minId);
                slider.setMaximum(maxId);
                // Ticks fall at a quarter of the range, with a minimum of 1: ids 1 to 101 give
                // ticks every 25.
                slider.setMajorTickSpacing(Math.max(1, (maxId - minId) / 4));
                slider.setPaintTicks(true);
                slider.setPaintLabels(true);
                // The sliders start disabled because chkDN starts selected, which means selection
                // by dates.
                slider.setEnabled(false);
                slider.setBackground(BACKGROUND);
            }
            // The values are set before the change listeners are added, so setup triggers no
            // refresh here.
            jSliderFrom.setValue(minId);
            jSliderTo.setValue(maxId);
            jLabelFrom.setText(Language.get("Od računa br.") + " " + minId);
            jLabelTo.setText(Language.get("Do računa br.") + " " + maxId);
            jSliderFrom.addChangeListener(new javax.swing.event.ChangeListener() {
                @Override
                public void stateChanged(javax.swing.event.ChangeEvent e) {
                    jLabelFrom.setText(Language.get("Od računa br.") + " " + jSliderFrom.getValue());
                    refresh();
                }
            });
            jSliderTo.addChangeListener(new javax.swing.event.ChangeListener() {
                @Override
                public void stateChanged(javax.swing.event.ChangeEvent e) {
                    jLabelTo.setText(Language.get("Do računa br.") + " " + jSliderTo.getValue());
                    refresh();
                }
            });

            // Selected before its listener is added; the listener enables the pickers or the
            // sliders, never both, and rebuilds the report.
            chkDN.setSelected(true);
            chkDN.setName("chkDN");
            chkDN.setBackground(BACKGROUND);
            chkDN.addItemListener(new java.awt.event.ItemListener() {
                @Override
                public void itemStateChanged(java.awt.event.ItemEvent e) {
                    boolean t = chkDN.isSelected();
                    dateFrom.setEnabled(t);
                    dateTo.setEnabled(t);
                    jSliderFrom.setEnabled(!t);
                    jSliderTo.setEnabled(!t);
                    refresh();
                }
            });
            controls.add(chkDN);
            controls.add(jLabelFrom);
            controls.add(jSliderFrom);
            controls.add(jLabelTo);
            controls.add(jSliderTo);

            // Admins and owners choose any operator; an operator sees his own sales only.
            jComboBoxUser.addItem(Language.get("Svi"));
            List<User> users = User.findAll();
            for (User l : users) {
                // The account with this username is left out of the list.
                if ("kasapro".equalsIgnoreCase(l.getString("username"))) {
                    continue;
                }
                jComboBoxUser.addItem(l);
                // For an operator who is not an admin or owner, his own entry is selected and the
                // combo is disabled below. Admins keep index 0, and a null user leaves the combo
                // enabled.
                if (user != null && !user.isAdminOrGazda() && l.getLongId().equals(user.getLongId())) {
                    jComboBoxUser.setSelectedItem(l);
                }
            }
            jComboBoxUser.setEnabled(user == null || user.isAdminOrGazda());
            jComboBoxUser.setName("jComboBoxUser");
            jComboBoxUser.addActionListener(refreshListener);
            controls.add(new JLabel(Language.get("Izaberite korisnika za koga želite pregled")));
            controls.add(jComboBoxUser);
        }

        if (repo == 0) {
            // X/Z choice and the per-operator breakdown exist only on the daily report.
            jComboBoxXZ.setName("jComboBoxXZ");
            jComboBoxXZ.addActionListener(refreshListener);
            controls.add(jComboBoxXZ);
            chkWaiters.setText(Language.get("Operateri"));
            chkWaiters.setName("chkWaiters");
            chkWaiters.setBackground(BACKGROUND);
            chkWaiters.addActionListener(refreshListener);
            controls.add(chkWaiters);
        }

        if (repo == 1) {
            // The index is the filter of makeNormativReport: 0-4 order the lines, 5 and 6 keep
            // food or drinks.
            for (String s : new String[] { "Sort po poreznoj grupi", "Sort po ABC", "Sort po touch grupi",
                    "Sort po max broj komada", "Sort po max promet", "Hrana", "Piće" }) {
                jComboBoxSort.addItem(Language.get(s));
            }
            jComboBoxSort.setName("jComboBoxSort");
            jComboBoxSort.addActionListener(refreshListener);
            controls.add(jComboBoxSort);
            chkDelivery.setText(Language.get("Samo u dostavi"));
            chkDelivery.setName("chkDelivery");
            chkDelivery.setBackground(BACKGROUND);
            chkDelivery.addActionListener(refreshListener);
            controls.add(chkDelivery);
        }

        if (repo == 2) {
            sum.setText(Language.get("Sažeti prikaz"));
            sum.setName("sum");
            sum.setBackground(BACKGROUND);
            sum.addActionListener(refreshListener);
            controls.add(sum);
        }

        if (repo == 3 || repo == 4) {
            // Starts ticked; makeReport copies its state into a static flag before building
            // reports 3 and 4.
            chkERacun.setSelected(true);
            chkERacun.setName("chkERacun");
            chkERacun.setBackground(BACKGROUND);
            chkERacun.addActionListener(refreshListener);
            controls.add(chkERacun);
        }

        JLabel keys = new JLabel(Language.get("F4 - Ispis   Esc - Izlaz"));
        keys.setForeground(new Color(102, 0, 51));
        controls.add(keys);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
        buttons.setBackground(BACKGROUND);
        // The daily report gets a taller button area, because it holds three extra buttons.
        buttons.setPreferredSize(new Dimension(470, repo == 0 ? 200 : 100));
        style(jBtnPrint, new Color(92, 151, 70), true);
        buttons.add(jBtnPrint);
        if (repo == 0) {
            style(jBtnPrintCash, new Color(62, 117, 167), true);
            buttons.add(jBtnPrintCash);
        }
        if (repo == 1 || repo == 3) {
            style(jBtnExport, new Color(62, 117, 167), true);
            buttons.add(jBtnExport);
        }
        style(exit, new Color(255, 72, 0), false);
        buttons.add(exit);
        if (repo == 0) {
            for (JButton b : new JButton[] { jBtnKitchenOrders, jBtnDeleteLog, jBtnDeleteLogKitchen }) {
                b.setFont(new Font("Arial", Font.PLAIN, 12));
                buttons.add(b);
            }
        }

        JPanel right = new JPanel(new BorderLayout());
        right.setBackground(BACKGROUND);
        right.add(controls, BorderLayout.NORTH);
        right.add(buttons, BorderLayout.SOUTH);
        getContentPane().setLayout(new BorderLayout(10, 10));
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(right, BorderLayout.EAST);

        // The report is rebuilt before sending, so the current controls apply; after printing, the
        // form closes through exit.
        jBtnPrint.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                refresh();
                UgoPrintClient.sendToPrint(text);
                exit.doClick();
            }
        });
        // The flag is true only during the synchronous click, so the print handler's refresh
        // builds the cash-only daily report. The form is already disposed when the flag is reset.
        jBtnPrintCash.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                dailyReportCashOnly = true;
                jBtnPrint.doClick();
                dailyReportCashOnly = false;
            }
        });
        jBtnExport.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                export();
            }
        });
        jBtnKitchenOrders.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                openOther(new ReportKitchenOrders(null, true));
            }
        });
        jBtnDeleteLog.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                openOther(new ReportDeleteLog(null, true));
            }
        });
        jBtnDeleteLogKitchen.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                openOther(new ReportDeleteLog(null, true, true));
            }
        });
        // Both exit and window closing remove the dispatcher, because it is registered
        // application-wide and would outlive the dialog.
        exit.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                dispose();
            }
        });

        // Returns false for every event, so keys still reach the focused component after Esc or F4
        // is handled.
        dispi = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                if (e.getID() == KeyEvent.KEY_PRESSED) {
                    switch (e.getKeyCode()) {
                        case KeyEvent.VK_ESCAPE:
                            exit.doClick();
                            break;
                        case KeyEvent.VK_F4:
                            jBtnPrint.doClick();
                            break;
                    }
                }
                return false;
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            }
        });

        // The first report is built before pack, so the preview already holds it when the dialog
        // opens.
        refresh();
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Common look for the main buttons: white text, Arial 16 (bold if asked) and a fixed 140 by 80
     * size.
     */
    private static void style(JButton b, Color background, boolean bold) {
        b.setBackground(background);
        b.setFont(new Font("Arial", bold ? Font.BOLD : Font.PLAIN, 16));
        b.setForeground(Color.WHITE);
        b.setPreferredSize(new Dimension(140, 80));
    }

    /**
     * Opens another report over this one; this form's keys rest meanwhile.
     */
    private void openOther(javax.swing.JDialog other) {
        // Removed first so that Esc and F4 in the other dialog do not also close or print this
        // one. It is added back once setVisible returns.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        other.setVisible(true);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
    }

    /** Start of the first chosen day. */
    private Date from() {
        // Example: a picked date of 5 March 14:20 becomes 5 March 00:00:00.000.
        Calendar from = Calendar.getInstance();
        from.setTime(dateFrom.getDate());
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        return from.getTime();
    }

    /** Last second of the last chosen day. */
    private Date to() {
        // Example: a picked date of 9 March becomes 9 March 23:59:59.000; the day's range ends
        // there.
        Calendar to = Calendar.getInstance();
        to.setTime(dateTo.getDate());
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        to.set(Calendar.MILLISECOND, 0);
        return to.getTime();
    }

    private User selectedUser() {
        // Index 0 ("Svi") or no selection (-1) yields null, which the report makers receive as
        // "all operators".
        return jComboBoxUser.getSelectedIndex() <= 0 ? null : (User) jComboBoxUser.getSelectedItem();
    }

    /**
     * The slider values are passed even in dates mode; the chkDN flag tells the report maker which
     * selection applies.
     */
    private String makeReport() {
        switch (repo) {
            case 0:
                return AsciiDocMaker.makeDailyReport(from(), to(), selectedUser(), chkWaiters.isSelected(),
                        jSliderFrom.getValue(), jSliderTo.getValue(), chkDN.isSelected(), jComboBoxXZ.getSelectedIndex(), dailyReportCashOnly);
            case 1:
                return AsciiDocMaker.makeNormativReport(from(), to(), selectedUser(), jSliderFrom.getValue(), jSliderTo.getValue(),
                        chkDN.isSelected(), jComboBoxSort.getSelectedIndex() == 0, chkDelivery.isSelected(), jComboBoxSort.getSelectedIndex());
            case 2:
                return AsciiDocMaker.makeRekapit(from(), to(), sum.isSelected());
            case 3:
                // The static flag on AsciiDocMakerHR stays set after the call, so it carries over
                // to any later report built in the process.
                AsciiDocMakerHR.includeERacun = chkERacun.isSelected();
                return AsciiDocMaker.makeArticleReport(from(), to(), selectedUser(), jSliderFrom.getValue(), jSliderTo.getValue(), chkDN.isSelected());
            case 4:
                AsciiDocMakerHR.includeERacun = chkERacun.isSelected();
                return AsciiDocMaker.makePNP(from(), to());
            default:
                return AsciiDocMaker.makePayTypeReport(from(), to());
        }
    }

    private void refresh() {
        text = makeReport();
        // The preview is derived from text by mkPreview; the caret is put at 0 so the view starts
        // at the top.
        TxtPreview.setText(AsciiDocMaker.mkPreview(text));
        TxtPreview.setCaretPosition(0);
    }

    /**
     * The lines between the report's @@NL mark and its total, with the id of each product or
     * article in front of its name, go to C:\temp\temp_izv as CSV.
     */
    private void export() {
        // Forces ids into one report build, then puts the flag back in finally, even if makeReport
        // throws.
        boolean prikaziId = AsciiDocMakerHR.isPrikaziId;
        String report;
        try {
            AsciiDocMakerHR.isPrikaziId = true;
            report = makeReport();
        } finally {
            AsciiDocMakerHR.isPrikaziId = prikaziId;
        }
        // A money value: an optional minus sign, digits, a comma or point, and exactly two
        // decimals, such as -3,50 or 12.00.
        String number = "(-?[0-9]+[,.][0-9]{2})";
        // A line splits into a name and three numbers. "Pizza   2,00   8,50   17,00" gives
        // "Pizza", "2,00", "8,50" and "17,00"; the lazy name group drops the spaces before the
        // first number.
        String regexPattern = "(.*?)\\s*" + number + "\\s*" + number + "\\s*" + number + "\\s*";
        // Only report types 1 and 3 have the Export button, so any other type never reaches this
        // choice.
        String fileName = repo == 1 ? "PREGLED_PO_NORMATIVU.csv" : "PREGLED_PO_ARTIKLU.csv";
        String info = getTitle() + "\n" + Language.get("Za period") + ": "
                + new SimpleDateFormat("dd.MM.yyyy").format(from()) + " - " + new SimpleDateFormat("dd.MM.yyyy").format(to());
        // The header's five columns are filled from the pattern's matches; the form closes after
        // the export.
        ExportCSV.exportToCSV(report, "ID;Naziv;Kol;Cijena;Ukupno", regexPattern, fileName, info);
        exit.doClick();
    }
}
