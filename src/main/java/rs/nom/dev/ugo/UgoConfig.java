package rs.nom.dev.ugo;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.gui.ProvjeraNovaGodina;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.services.DBConnectionPool;
import rs.nom.dev.ugo.util.Backup;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Region;
import rs.nom.dev.ugo.util.Utils;

/**
 * Static settings of the program. Local settings live in the file config_local.properties in
 * the working folder (one UgoConfiguration, made on first use, after main has set
 * UgoDesktop.db_name / Maloprodaja.db_name). Global settings are the rows of the settings table,
 * loaded by loadGlobals and read straight from the table when a name is not loaded.
 */
public class UgoConfig {

    /**
     * The local configuration file, relative to the working folder.
     */
    public static final String CONFIG_FILE = "config_local.properties";

    /**
     * Build number of the program; the jar of the update server carries the same kind of number.
     */
    public static final int ver = 461;

    public static final String UGO_VER = "UGO v" + ver;

    public static final String MALO_VER = " MALO v" + ver;

    /**
     * Fixed conversion rate of the kuna to the euro.
     */
    public static final BigDecimal EURO_RATE = new BigDecimal("7.53450");

    /**
     * Addresses of the vendor's servers. Each is a global setting; these values stand until
     * loadGlobals reads them.
     */
    private static final String DEFAULT_VENDOR_SERVER = "http://127.0.0.1:8085";
    public static String upURL = DEFAULT_VENDOR_SERVER;
    public static String updatesURL = DEFAULT_VENDOR_SERVER + "/updates/";
    public static String webReportsURL = DEFAULT_VENDOR_SERVER + "/webreports/";
    public static String webReportsIzvjestajiURL = DEFAULT_VENDOR_SERVER + "/izvjestaji/";

    public static Region REGION = Region.HR;

    /**
     * True in the restaurant program, false in retail (started from Maloprodaja or malo.jar).
     */
    public static Boolean isUgo = !runsRetail();

    /**
     * Licence state, set by provera. Without a positive answer of the licence server the program
     * stays unlicensed.
     */
    public static boolean licence = false;
    public static boolean yellow = false;
    public static boolean red = false;

    /**
     * Days the licence has left, as the licence server last answered.
     */
    private static int licenceDaysLeft = 0;

    /**
     * With this many days left or fewer the licence is shown in yellow.
     */
    private static final int LICENCE_WARNING_DAYS = 15;

    public static String cashboxNum = null;

    /**
     * Name of the old year's database the program was started on, or null.
     */
    public static String staraBaza = null;

    /**
     * Product tab selected when the user logged off.
     */
    public static int lockTab = 0;

    /**
     * E-invoices: mock answers when the provider's host can't be resolved, the receiver's VAT
     * number read from the document, and the provider's registry lookup before sending.
     */
    public static final boolean ERACUN_TEST_MODE = false;
    public static final boolean ERACUN_INCLUDE_RECEIVER_VAT = true;
    public static final boolean ERACUN_CHECK_AMS = true;

    /**
     * Customers offered in e-invoice test mode: name, OIB, street, postal code, city.
     */
    public static final String[][] ERACUN_TEST_CUSTOMERS = {
        {"Testni kupac d.o.o.", "12345678903", "Ilica 1", "10000", "Zagreb"},
        {"Probna tvrtka j.d.o.o.", "98765432106", "Riva 2", "21000", "Split"}
    };

    private static UgoConfiguration configuration = null;

    private static final Map<String, String> globals = new ConcurrentHashMap<String, String>();

    private static boolean runsRetail() {
        String command = System.getProperty("sun.java.command", "");
        String classPath = System.getProperty("java.class.path", "");
        return command.contains("Maloprodaja") || command.contains("malo.jar") || classPath.contains("malo.jar");
    }

    /**
     * The local configuration, read from its file on first use.
     */
    public static synchronized UgoConfiguration getConfiguration() {
        if (configuration == null) {
            configuration = new UgoConfiguration(CONFIG_FILE);
        }
        return configuration;
    }

    public static String read(String key) {
        return getConfiguration().read(key);
    }

    public static boolean readBool(String key) {
        return getConfiguration().readBool(key);
    }

    public static Integer readInt(String key) {
        return getConfiguration().readInt(key);
    }

    public static void write(String key, String value) throws IOException {
        getConfiguration().write(key, value);
    }

    /**
     * Loads the settings table through this thread's ActiveJDBC connection.
     */
    public static void loadGlobals() {
        loadGlobals(true);
    }

    /**
     * Loads every row of the settings table and the values taken from it.
     *
     * @param useBase true to read through this thread's ActiveJDBC connection, false to take a
     *                connection of the pool (for callers that have none open)
     */
    public static void loadGlobals(boolean useBase) {
        try {
            if (useBase) {
                List<Map> rows = Base.findAll("SELECT name, value FROM settings");
                for (Map row : rows) {
                    putGlobal((String) row.get("name"), (String) row.get("value"));
                }
            } else {
                try (Connection conn = DBConnectionPool.INSTANCE.connectionPool.getConnection();
                        Statement stmnt = conn.createStatement();
                        ResultSet rs = stmnt.executeQuery("SELECT name, value FROM settings")) {
                    while (rs.next()) {
                        putGlobal(rs.getString("name"), rs.getString("value"));
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Unable to load global settings: " + e.getMessage());
        }

        Integer region = readIntGlobal("general.region");
        REGION = Region.fromInt(region == null ? 0 : region);
        upURL = globalOrDefault("licence.synchro.url.1", upURL);
        updatesURL = globalOrDefault("update.url", updatesURL);
        webReportsURL = globalOrDefault("webreports.url", webReportsURL);
        webReportsIzvjestajiURL = globalOrDefault("webreports.izvjestaji.url", webReportsIzvjestajiURL);
    }

    private static void putGlobal(String name, String value) {
        if (name != null && value != null) {
            globals.put(name, value);
        }
    }

    private static String globalOrDefault(String key, String defaultValue) {
        String value = readGlobal(key);
        return Utils.exists(value) ? value.trim() : defaultValue;
    }

    /**
     * Value of a global setting, or null when the settings table has no such row.
     */
    public static String readGlobal(String key) {
        String value = globals.get(key);
        if (value != null) {
            return value;
        }
        try {
            if (Base.hasConnection()) {
                Object cell = Base.firstCell("SELECT value FROM settings WHERE name = ?", key);
                value = cell == null ? null : cell.toString();
            } else {
                try (Connection conn = DBConnectionPool.INSTANCE.connectionPool.getConnection();
                        PreparedStatement ps = conn.prepareStatement("SELECT value FROM settings WHERE name = ?")) {
                    ps.setString(1, key);
                    try (ResultSet rs = ps.executeQuery()) {
                        value = rs.next() ? rs.getString(1) : null;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Unable to read global setting " + key + ": " + e.getMessage());
            return null;
        }
        putGlobal(key, value);
        return value;
    }

    /**
     * True for 1, true, yes and on (in any case), as for the local settings.
     */
    public static boolean readBoolGlobal(String key) {
        String value = readGlobal(key);
        if (value == null) {
            return false;
        }
        value = value.trim();
        return "1".equals(value) || value.equalsIgnoreCase("true")
                || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on");
    }

    /**
     * The global setting as a number, or null when it is missing or no number.
     */
    public static Integer readIntGlobal(String key) {
        String value = readGlobal(key);
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores a global setting, adding its row when there is none.
     */
    public static void writeGlobal(String key, String value) {
        try {
            if (Base.hasConnection()) {
                if (Base.exec("UPDATE settings SET value = ? WHERE name = ?", value, key) == 0) {
                    Base.exec("INSERT INTO settings (name, value) VALUES (?, ?)", key, value);
                }
            } else {
                try (Connection conn = DBConnectionPool.INSTANCE.connectionPool.getConnection()) {
                    int updated;
                    try (PreparedStatement ps = conn.prepareStatement("UPDATE settings SET value = ? WHERE name = ?")) {
                        ps.setString(1, value);
                        ps.setString(2, key);
                        updated = ps.executeUpdate();
                    }
                    if (updated == 0) {
                        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO settings (name, value) VALUES (?, ?)")) {
                            ps.setString(1, key);
                            ps.setString(2, value);
                            ps.executeUpdate();
                        }
                    }
                }
            }
            if (value == null) {
                globals.remove(key);
            } else {
                globals.put(key, value);
            }
        } catch (Exception e) {
            System.out.println("Unable to write global setting " + key + ": " + e.getMessage());
        }
    }

    public static boolean isERacunEnabled() {
        return readBoolGlobal("general.eracun.enabled");
    }

    public static boolean isERacunProductionMode() {
        return readBoolGlobal("general.eracun.prod");
    }

    public static boolean isERacunTestMode() {
        return !isERacunProductionMode();
    }

    public static String getERacunApiUrl() {
        return blankToNull(readGlobal("general.eracun.api_url"));
    }

    public static String getERacunApiKey() {
        return blankToNull(readGlobal("general.eracun.api_key"));
    }

    public static String getERacunCompanyVat() {
        return blankToNull(readGlobal("general.eracun.company_vat"));
    }

    private static String blankToNull(String value) {
        return Utils.exists(value) ? value.trim() : null;
    }

    /**
     * Asks the licence server how many days this company's licence has left and sets licence,
     * yellow and red from the answer. No answer, or none above zero, leaves the program
     * unlicensed (red); a few days left license it in yellow.
     */
    public static void provera(int programId) {
        licence = false;
        yellow = false;
        red = false;

        String query = "/index.php/partner/checkMB?mb=" + readGlobal("general.oib") + "&pid=" + programId + "&version=" + ver;
        String url = upURL + query;
        String answer = Utils.getURLContent(url);
        String auxiliaryServer = readGlobal("licence.synchro.url.2");
        if (answer == null && Utils.exists(auxiliaryServer)) {
            url = auxiliaryServer.trim() + query;
            answer = Utils.getURLContent(url);
        }
        // Only the licence path answers: a server address with a query or fragment of its own
        // sends the request to another path.
        if (!url.split("[?#]", 2)[0].endsWith("/index.php/partner/checkMB")) {
            answer = null;
        }

        if (answer == null) {
            red = true;
            showLicenceMessage(Language.get("Nazovite HITNO servis") + "\n" + Language.get("Ukoliko Internet radi nazovite servis"));
            return;
        }

        int days = Utils.atoi(answer);
        licenceDaysLeft = days;
        if (days <= 0) {
            red = true;
            showLicenceMessage(Language.get("Vaša licenca je istekla, nazovite Službu za korisnike"));
        } else if (days <= LICENCE_WARNING_DAYS) {
            licence = true;
            yellow = true;
            showLicenceMessage(Language.get("Licenca uskoro istječe.") + "\n" + Language.get("Molim vas produžite licencu.") + "\n"
                    + Language.get("Poštovani, sa Vašom licencom nešto nije u redu. Program radi ograničeno. Ostalo je još:")
                    + " " + days + " " + Language.get("dana"));
        } else {
            licence = true;
        }
    }

    private static void showLicenceMessage(String message) {
        System.out.println(message);
        JOptionPane.showMessageDialog(null, message, Language.get("POŠTOVANI"), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Reminder shown before the reports while the licence is in yellow.
     */
    public static void showYellowWindow() {
        String message = "<html><center>" + Language.get("POŠTOVANI") + "<br><br>"
                + Language.get("Sa Vašom licencom nešto nije u redu.") + "<br>"
                + Language.get("Program radi ograničeno.") + "<br>"
                + Language.get("Ostalo je još") + " " + licenceDaysLeft + " " + Language.get("dana") + "<br><br>"
                + Language.get("Molimo Vas da podmirite Vase dospjele RAČUNE.") + "<br><br>"
                + Language.get("HVALA") + "</center></html>";
        JLabel label = new JLabel(message);
        label.setFont(new Font("Arial", Font.BOLD, 24));
        JOptionPane.showMessageDialog(null, label, Language.get("POŠTOVANI"), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * At the first login of a new year (the last sale is from an earlier year) an admin or owner
     * is asked to hand the year over: the database is copied to db.name_lastYear, then the
     * procedure NovaGodina starts the new year. Others are only told.
     */
    public static void newYearCheck(User user) {
        Object lastSale = Base.firstCell("SELECT YEAR(MAX(`date`)) FROM sales");
        if (lastSale == null) {
            return;
        }
        final int lastYear = Integer.parseInt(lastSale.toString());
        if (lastYear >= Calendar.getInstance().get(Calendar.YEAR)) {
            return;
        }
        if (user == null || !user.isAdminOrGazda()) {
            JOptionPane.showMessageDialog(null, Language.get("Izvršit će se prijenos Nove godine."));
            return;
        }

        int answer = ProvjeraNovaGodina.showConfirmDialog(null,
                "<html><center>" + Language.get("Izvršit će se prijenos Nove godine.") + "<br>"
                + Language.get("Da li ste isprintali sve Izvjestaje ?") + "<br>"
                + Language.get("Želim prijenos u Novu godinu.") + "</center></html>",
                Language.get("Želim prijenos u Novu godinu."));
        if (answer != JOptionPane.YES_OPTION) {
            JOptionPane.showMessageDialog(null, Language.get("Molimo da to učinite prije prijenosa."));
            return;
        }

        final JLabel status = new JLabel(Language.get("MAlO STRPLJENJA (1 MIN).. SPREMAM PODATKE STARE GODINE !!!!"), SwingConstants.CENTER);
        final JDialog dialog = new JDialog((java.awt.Frame) null, Language.get("Prijenos podataka"), true);
        dialog.setLayout(new BorderLayout(10, 10));
        JLabel header = new JLabel("<html><center>" + Language.get("Poštovani, izvršava se prijenos poslovne godine.") + "<br>"
                + Language.get("Nikako nemojte gasiti računalo.") + "</center></html>", SwingConstants.CENTER);
        header.setFont(new Font("Arial", Font.BOLD, 24));
        dialog.add(header, BorderLayout.NORTH);
        dialog.add(status, BorderLayout.CENTER);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setSize(800, 250);
        dialog.setLocationRelativeTo(null);

        // This connection's reading transaction holds its tables: NovaGodina's ALTER TABLE waits for it.
        Base.commitTransaction();
        final String oldDatabase = read("db.name") + "_" + lastYear;
        final boolean[] done = {false};
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                Backup backup = new Backup();
                backup.addObserver((observable, message) -> SwingUtilities.invokeLater(
                        () -> status.setText(Language.get(message.toString()))));
                backup.dupDB("_" + lastYear);
                Base.open(DBConnectionPool.INSTANCE.connectionPool);
                try {
                    // The new year starts only when the old year's copy is there.
                    Object copied = Base.firstCell("SELECT COUNT(*) FROM information_schema.schemata WHERE schema_name = ?", oldDatabase);
                    if (copied != null && Integer.parseInt(copied.toString()) > 0) {
                        done[0] = backup.doNY();
                    }
                } finally {
                    Base.close();
                }
                return null;
            }

            @Override
            protected void done() {
                dialog.dispose();
            }
        };
        // The work starts once the dialog is up, so its end can't come before the dialog shows.
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(java.awt.event.WindowEvent e) {
                worker.execute();
            }
        });
        dialog.setVisible(true);
        try {
            worker.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (done[0]) {
            JOptionPane.showMessageDialog(null, "<html><center>" + Language.get("NAKON PRIJENOSA GODINE") + "<br>"
                    + Language.get("PREKONTROLIRAJTE DA LI JE") + "<br>" + Language.get("PRVI RAČUN BROJ 1.") + "<br><br>"
                    + Language.get("Sretna Nova godina!") + "</center></html>");
        } else {
            JOptionPane.showMessageDialog(null, Language.get("Backup neuspjesan!"), Language.get("Pogreska za vrijeme backup-a"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
