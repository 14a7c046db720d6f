/*
 * Builds a settings editor that turns stored Setting rows into labelled editors, one tab per
 * setting group, or a single Admin tab plus an izdatnica log tab when opened in admin mode. The
 * constructor fills the filter sets first. addSettingGroupTab then skips filtered names and
 * registers each remaining editor in fields (text) or specialFields (slider, checkbox), keyed by
 * setting name. The Save action reads those two maps: it refuses to write while any shown required
 * field is blank, and otherwise writes every value through UgoConfig.writeGlobal and closes.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Setting;
import rs.nom.dev.ugo.models.SettingGroup;
import rs.nom.dev.ugo.util.Language;

public class SettingsDialog extends JDialog {

    /**
     * Text editors keyed by setting name. Save writes their getText() verbatim and checks the
     * required ones for blank input. A name registered twice keeps only its last editor.
     */
    private HashMap<String, JTextComponent> fields = new HashMap<String, JTextComponent>();
    /**
     * Non-text editors keyed by setting name. Save writes a JSlider as its integer in string form
     * and a JCheckBox as "yes" or "no", and ignores any other component type.
     */
    private HashMap<String, JComponent> specialFields = new HashMap<String, JComponent>();
    /**
     * Setting names hidden from every tab. It is filled only in the non-admin branch of the
     * constructor, so it stays empty in admin mode.
     */
    private Set<String> blacklist = new HashSet<String>();
    /**
     * Names are stored wrapped in single quotes so that joining them with commas yields a ready
     * SQL IN list such as 'duty.free','general.oib'. Lookups must add the same quotes.
     */
    private Set<String> adminOnlySettings = new HashSet<String>();
    /**
     * Settings rendered as a slider instead of a text field, ranging from 8 to 28 or 32 pixels.
     */
    private static final Set<String> FONT_SIZE_SETTINGS = new HashSet<String>();
    /**
     * Settings rendered as a checkbox and saved as yes or no.
     */
    private static final Set<String> FONT_BOLD_SETTINGS = new HashSet<String>();
    static {
        FONT_SIZE_SETTINGS.add("general.product_button_font_size");
        FONT_SIZE_SETTINGS.add("general.action_button_font_size");
        FONT_BOLD_SETTINGS.add("general.product_button_font_bold");
        FONT_BOLD_SETTINGS.add("general.action_button_font_bold");
    }
    /**
     * Names that must be non-blank before Save writes anything. They also give their text fields a
     * red border, so this set must be filled before any tab is built.
     */
    private Set<String> requiredFields = new HashSet<String>();

    private void populateRequiredFields() {
        // Dodaj field IDs koja su obavezna za E-RAČUN
        requiredFields.add("general.street");        // Ulica
        requiredFields.add("general.str_num");       // Broj
        requiredFields.add("general.post");          // Post broj
        requiredFields.add("general.resort");        // Resort (mjesto)
        requiredFields.add("general.iban");          // IBAN
        requiredFields.add("eracun.naziv_frime_F2"); // Naziv firme
    }

    private void populateAdminOnlySettings() {
        // The set absorbs the repeated general.ns_enabled entry, so it appears only once in the IN
        // list.
        adminOnlySettings.add("'duty.free'");
        adminOnlySettings.add("'general.fiscalize'");
        adminOnlySettings.add("'general.swOIB'");
        adminOnlySettings.add("'general.oib'");
        adminOnlySettings.add("'general.placeid'");
        adminOnlySettings.add("'general.servis_info'");
        adminOnlySettings.add("'general.ns_enabled'");
        adminOnlySettings.add("'order.ukupno'");
        adminOnlySettings.add("'order.prices_in_NS'");
        adminOnlySettings.add("'general.allorder_enabled'");
        adminOnlySettings.add("'general.allorder_izdaje_racun'");
        adminOnlySettings.add("'general.allorder_izdaje_ns'");
        adminOnlySettings.add("'general.prag_pdv'");
        adminOnlySettings.add("'general.admin_izdaje_racun'");
        adminOnlySettings.add("'general.fiskalizira_transakcijski'");
        adminOnlySettings.add("'izdatnica.use'");
        adminOnlySettings.add("'general.ns_enabled'");
        adminOnlySettings.add("'general.ns_btn_jar'");
        adminOnlySettings.add("'ns.footer'");
        adminOnlySettings.add("'general.ns_cijene_sazeti_ispis'");
        adminOnlySettings.add("'general.iznos_ne_podl_opor'");
        adminOnlySettings.add("'general.eracun.enabled'");
        adminOnlySettings.add("'general.eracun.prod'");
        adminOnlySettings.add("'general.eracun.rok_placanja'");
        adminOnlySettings.add("'general.eracun.kasa.broj'");
        adminOnlySettings.add("'general.eracun.kpd.dostava'");
        adminOnlySettings.add("'general.eracun.obracun_pdv_prema_naplacnoj_naknadi'");
        adminOnlySettings.add("'general.eracun.povratna_naknada'");
        adminOnlySettings.add("'general.eracun.porez_na_potrosnju'");
        adminOnlySettings.add("'general.log_racun_narudzbe'");
        adminOnlySettings.add("'webreports.izvjestaji.enabled'");
        adminOnlySettings.add("'webreports.izvjestaji.retroactive_sent'");
    }

    /**
     * Creates new form SettingsDialog
     */
    public SettingsDialog(Frame parent, boolean modal, boolean adminOnly) {
        super(parent, modal);
        // initComponents must run first, because it creates the buttons and the tabs pane that
        // initButtons and addSettingGroupTab use.
        initComponents();
        initButtons();
        // Both sets are consulted while tabs are built, so they are filled before any
        // addSettingGroupTab call.
        populateAdminOnlySettings();
        populateRequiredFields();
        this.setTitle(Language.get("Administracija"));

////this setup is made for work with multiple setting tabs
        if(adminOnly){
            // The quoted set joins to a list like 'general.oib','ns.footer', which fetches all
            // admin settings in one query. A name with no stored row simply produces no editor.
            List<Setting> ss = Setting.where("name IN (" + StringUtils.join(adminOnlySettings, ",") + ")");
            // Passing "Admin" as the tab name disables the admin-only filter inside
            // addSettingGroupTab, and the blacklist is empty here, so every fetched row is shown.
            addSettingGroupTab("Admin", ss);
            tabs.addTab("<html>Izdatnice Log</html>", new IzdatnicaLogPanel());
            this.pack();
            // The fixed size applied after pack replaces the packed size.
            this.setSize(900, 750);
        } 
        else {
            // Only this branch hides blacklisted names.
            populateBlacklist();
            List<SettingGroup> settingGroups = SettingGroup.findAll();
            // One tab per group, in the order findAll returns them. A group whose settings are all
            // filtered out produces no tab.
            for (SettingGroup sg : settingGroups) {
                List<Setting> sl = sg.getAll(Setting.class);
                addSettingGroupTab(sg.getString("name"), sl);
            }            
        }
    }

    private void initButtons() {
        jButtonClose.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                dispose();
            }
        });

        jButtonSave.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // VALIDACIJA: Provjeri obavezna polja za E-RAČUN
                List<String> missingFields = new ArrayList<String>();

                // Only required names that were actually rendered are checked, so a required
                // setting that is hidden or absent never blocks saving. The HashSet iteration
                // order decides the order of names in the warning.
                for (String fieldName : requiredFields) {
                    if (fields.containsKey(fieldName)) {
                        String value = fields.get(fieldName).getText();
                        // Whitespace-only text counts as missing: "  " fails while " 5 " passes.
                        if (value == null || value.trim().isEmpty()) {
                            missingFields.add(getFieldLabel(fieldName));
                        }
                    }
                }

                // Ako ima nedostajuća polja, prikaži poruku i ne dozvoli spremanje
                if (!missingFields.isEmpty()) {
                    StringBuilder message = new StringBuilder("Sljedeća polja su obavezna za E-RAČUN:\n\n");
                    for (String field : missingFields) {
                        message.append("• ").append(field).append("\n");
                    }
                    javax.swing.JOptionPane.showMessageDialog(SettingsDialog.this,
                            message.toString(),
                            "Obavezna polja",
                            javax.swing.JOptionPane.WARNING_MESSAGE);
                    // Returning leaves the dialog open with all edits intact, so the user can fill
                    // the marked fields.
                    return; // Ne spremaj dok sva obavezna polja nisu popunjena
                }

                // Ako su sva polja popunjena, nastavi sa spremanjem
                for (String s : fields.keySet()) {
                    UgoConfig.writeGlobal(s, fields.get(s).getText());
                }
                for (String s : specialFields.keySet()) {
                    JComponent comp = specialFields.get(s);
                    if (comp instanceof JSlider) {
                        // Slider values are written as plain integers such as "18", which the
                        // parseInt in addSettingGroupTab reads back the next time the dialog
                        // opens.
                        UgoConfig.writeGlobal(s, ((JSlider) comp).getValue() + "");
                    } else if (comp instanceof JCheckBox) {
                        UgoConfig.writeGlobal(s, ((JCheckBox) comp).isSelected() ? "yes" : "no");
                    }
                }
                // The dialog closes only after all writes have been issued.
                dispose();
            }
        });
        
        
        // GroupLayout from initComponents places the buttons itself when the content pane is laid
        // out, so these bounds are replaced. Colours, fonts and texts still take effect.
        jButtonSave.setBounds(285, 10, 115, 60);
        jButtonSave.setBackground(new java.awt.Color(92, 151, 70));
        // Style 0 is Font.PLAIN.
        jButtonSave.setFont(new java.awt.Font("Arial", 0, 18));
        jButtonSave.setForeground(new java.awt.Color(255, 255, 255));

        jButtonClose.setBounds(0, 10, 105, 60);
        jButtonClose.setBackground(new java.awt.Color(255, 72, 0));
        jButtonClose.setFont(new java.awt.Font("Arial", 0, 18));
        jButtonClose.setForeground(new java.awt.Color(255, 255, 255));

        jButtonSave.setText(Language.get("Snimi"));
        jButtonClose.setText(Language.get("Izlaz"));
    }

    /**
     * Builds one scrollable two-column grid from the given settings, one label and one editor per
     * row. It registers every editor in fields or specialFields and adds the tab only when at
     * least one row was produced.
     */
    private void addSettingGroupTab(String tabName, List<Setting> settingList) {
        JPanel wrap = new JPanel(new BorderLayout());
        // Zero rows with two columns lets the grid grow downward. Each kept setting adds exactly
        // two components, so label and editor stay paired only while every branch below adds one
        // editor.
        JPanel tabPanel = new JPanel(new GridLayout(0, 2));
        JScrollPane scrollPanel = new JScrollPane(tabPanel);
        scrollPanel.setViewportView(tabPanel);
        wrap.add(scrollPanel);
        tabPanel.setBackground(new java.awt.Color(245, 244, 231));
        tabPanel.setBorder(BorderFactory.createEtchedBorder());
        tabPanel.setForeground(new java.awt.Color(60, 0, 10));
        boolean notEmpty = false;

// Sortiraj settings tako da eracun.naziv_frime_F2 ide na prvo mjesto
        List<Setting> sortedList = new ArrayList<Setting>(settingList);
        // List.sort is stable, so moving the company-name setting to the front leaves all other
        // settings in their incoming order.
        sortedList.sort((s1, s2) -> {
            String name1 = s1.getString("name");
            String name2 = s2.getString("name");

            if ("eracun.naziv_frime_F2".equals(name1)) return -1;
            if ("eracun.naziv_frime_F2".equals(name2)) return 1;
            return 0;
        });

        for (Setting s : sortedList) {
            // A row is skipped before anything is added, which keeps the grid pairs aligned.
            // Admin-only names are quoted to match the quoted set and are shown only in the tab
            // named Admin. Three further names are hidden when UgoConfig.isUgo is true.
            if (
                    blacklist.contains(s.getString("name"))
                    || (!"Admin".equals(tabName) && adminOnlySettings.contains("'" + s.getString("name") + "'"))
                    || (UgoConfig.isUgo && "general.mp_show_product_groups".equals(s.getString("name")))
                    || (UgoConfig.isUgo && "general.naziv_na_racun_2_reda".equals(s.getString("name")))
                    || (UgoConfig.isUgo && "general.povrat_novca".equals(s.getString("name")))) {
                        continue;
                    }

            String settingName = s.getString("name");
            String labelText;
            // The four font settings get fixed labels. Any other setting uses the Language
            // translation of its description, falling back to the raw description when the
            // translation is null or empty.
            if ("general.product_button_font_size".equals(settingName)) {
                labelText = "Velicina fonta - touch buttoni proizvoda";
            } else if ("general.product_button_font_bold".equals(settingName)) {
                labelText = "Bold font - touch buttoni proizvoda";
            } else if ("general.action_button_font_size".equals(settingName)) {
                labelText = "Velicina fonta - akcijski buttoni desno";
            } else if ("general.action_button_font_bold".equals(settingName)) {
                labelText = "Bold font - akcijski buttoni desno";
            } else {
                String tr = Language.get(s.getString("description"));
                labelText = (tr == null || tr.isEmpty()) ? s.getString("description") : tr;
            }
            JLabel descLabel = new JLabel(labelText);
            descLabel.setFont(new java.awt.Font("Arial", 0, 14));
            tabPanel.add(descLabel);

            if (FONT_SIZE_SETTINGS.contains(settingName)) {
                final int min = 8;
                // action_* keys se koriste za desni sidebar gumbe: maks 28.
                // product_* keys se koriste za product gumbe: maks 32.
                final int max = settingName.startsWith("general.action_") ? 28 : 32;
                // A missing or non-numeric value falls back to 14 for action buttons or 16 for
                // product buttons. Any parsed value is then clamped: "40" on a product key becomes
                // 32 and "5" becomes 8.
                int current;
                try {
                    current = Integer.parseInt(s.getString("value"));
                } catch (Exception ex) {
                    current = settingName.startsWith("general.action_") ? 14 : 16;
                }
                if (current < min) current = min;
                if (current > max) current = max;
                final javax.swing.JSlider slider = new javax.swing.JSlider(min, max, current);
                // Labels are painted every 4 px starting at 8, so 8, 12 and so on up to the max.
                slider.setMajorTickSpacing(4);
                slider.setMinorTickSpacing(1);
                slider.setPaintTicks(true);
                slider.setPaintLabels(true);
                slider.setOpaque(true);
                slider.setBackground(new java.awt.Color(245, 244, 231));
                slider.setPreferredSize(new java.awt.Dimension(260, 60));
                final javax.swing.JLabel sizeLabel = new javax.swing.JLabel("  " + current + " px");
                sizeLabel.setFont(new java.awt.Font("Arial", 1, 16));
                // Only the px label reacts to movement. The slider's value is read when Save runs.
                slider.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        sizeLabel.setText("  " + slider.getValue() + " px");
                    }
                });
                JPanel sliderWrap = new JPanel(new BorderLayout());
                sliderWrap.setOpaque(true);
                sliderWrap.setBackground(new java.awt.Color(245, 244, 231));
                sliderWrap.add(slider, BorderLayout.CENTER);
                sliderWrap.add(sizeLabel, BorderLayout.EAST);
                sliderWrap.setPreferredSize(new java.awt.Dimension(320, 60));
                // The slider itself, not its wrapper panel, is registered so Save can cast it to
                // JSlider.
                specialFields.put(settingName, slider);
                tabPanel.add(sliderWrap);
            } else if (FONT_BOLD_SETTINGS.contains(settingName)) {
                // The value is matched case-insensitively against yes, true and on, or exactly
                // against "1". Anything else, null included, starts unchecked, and Save writes
                // back only yes or no.
                boolean selected = "yes".equalsIgnoreCase(s.getString("value"))
                                || "1".equals(s.getString("value"))
                                || "true".equalsIgnoreCase(s.getString("value"))
                                || "on".equalsIgnoreCase(s.getString("value"));
                JCheckBox cb = new JCheckBox("Bold (podebljano)", selected);
                cb.setFont(new java.awt.Font("Arial", 0, 14));
                cb.setOpaque(false);
                specialFields.put(settingName, cb);
                tabPanel.add(cb);
            } else if (s.getInteger("type").equals(1)) {
                JTextArea textArea = new JTextArea(s.getString("value"));
                fields.put(s.getString("name"), textArea);
                JScrollPane scroll = new JScrollPane(textArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                scroll.setPreferredSize(new Dimension(200, 80));
                tabPanel.add(scroll);
            } else {
                JTextField textField = new JTextField(s.getString("value"));
                fields.put(s.getString("name"), textField);

                // Označi obavezna polja crvenim rubom
                if (requiredFields.contains(s.getString("name"))) {
                    // Only single-line fields are marked. A required setting of type 1 is still
                    // validated on Save but has no red border.
                    textField.setBorder(BorderFactory.createLineBorder(java.awt.Color.RED, 2));
                }

                tabPanel.add(textField);
            }
            // This is set only after an editor was added, so a tab whose settings were all skipped
            // stays out of the pane.
            notEmpty = true;
        }
        if (notEmpty) {
            // The tab title is translated and wrapped in HTML.
            tabs.addTab("<html>" + Language.get(tabName) + "</html>", wrap);
        }

    }

    // Helper metoda za dohvatiti ljudski čitljive labele obaveznih polja
    private String getFieldLabel(String fieldName) {
        // Names without a case, such as eracun.naziv_frime_F2, appear in the warning as the raw
        // setting name.
        switch (fieldName) {
            case "general.street": return "Ulica";
            case "general.str_num": return "Broj";
            case "general.post": return "Poštanski broj";
            case "general.resort": return "Naselje";
            case "general.iban": return "IBAN (žiro račun)";
            default: return fieldName;
        }
    }

    private void populateBlacklist() {
        blacklist.add("app.ver");
        blacklist.add("app.mb");
        blacklist.add("app.md");
        blacklist.add("tipprog");
        blacklist.add("putanja.abs");
        blacklist.add("putanja.http");
        blacklist.add("duty.free");
        blacklist.add("product.sort");
        blacklist.add("general.table_orders_background_color");
        blacklist.add("general.Z1_2016_tax_updated");
        blacklist.add("general.Z1_2020_tax_updated");
        blacklist.add("webreports.enabled");
        blacklist.add("webreports.password");
        blacklist.add("webreports.izvjestaji.enabled");
        blacklist.add("webreports.izvjestaji.password");
        blacklist.add("webprimke.enabled");
        blacklist.add("mailer.owner.time.1");
        blacklist.add("mailer.owner.time.2");
        blacklist.add("mailer.owner.time.3");
        blacklist.add("mailer.owner.time.4");
        blacklist.add("mailer.accounting.auto");
        blacklist.add("mailer.owner.auto");
        blacklist.add("licence.synchro.url.1");
        blacklist.add("licence.synchro.url.2");
        blacklist.add("backup.auto_on_start");
        blacklist.add("backup.auto_on_end");
        blacklist.add("general.days_clean_tables");
        blacklist.add("general.fiscalize");
        blacklist.add("general.auto_update");
        blacklist.add("general.hrana_tax_25_to_13_2020god");
        blacklist.add("general.product_button_font_size");
        blacklist.add("general.product_button_font_bold");
        blacklist.add("general.action_button_font_size");
        blacklist.add("general.action_button_font_bold");
    }

    /**
     * Creates the two buttons and the tabs pane and lays them out with the tabs above a row
     * holding Save, then Close. initButtons replaces the placeholder button texts.
     */
    private void initComponents() {

        jButtonClose = new JButton();
        tabs = new JTabbedPane();
        jButtonSave = new JButton();

        // Closing the window from its frame disposes it without saving, the same as the Close
        // button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jButtonClose.setText("jButton1");
        jButtonClose.setName("jButtonClose"); // NOI18N

        tabs.setName("tabs"); // NOI18N

        jButtonSave.setText("jButton1");
        jButtonSave.setName("jButtonSave"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonSave, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jButtonClose, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE))
                    .addComponent(tabs, GroupLayout.DEFAULT_SIZE, 712, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tabs, GroupLayout.DEFAULT_SIZE, 577, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonSave, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonClose, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE))
                .addContainerGap())
        );

        pack();
    }

    private JButton jButtonClose;
    private JButton jButtonSave;
    private JTabbedPane tabs;
}
