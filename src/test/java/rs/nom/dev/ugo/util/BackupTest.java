package rs.nom.dev.ugo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Sale;

/**
 * Backups with Debian's mysqldump and mysql (db.mysqlpath /usr/bin/), and the copy of the year.
 * The clients find the server through the option file my.cnf of the folder MYSQL_HOME names (the
 * working folder, see surefire's environment in pom.xml).
 */
public class BackupTest {

    /**
     * The suffix is added to the test database's name to name the year's copy.
     */
    private static final String YEAR_COPY = "_2001";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.open();
        Files.write(Paths.get("my.cnf"), ("[client]\nhost=127.0.0.1\nport=" + System.getenv().getOrDefault("UGO_DB_PORT", "3306") + "\n")
                .getBytes(StandardCharsets.UTF_8));
        UgoConfig.write("db.mysqlpath", "/usr/bin/");
        new File("backup").mkdirs();
        UgoConfig.write("db.backuppath", "backup");
    }

    @AfterClass
    public static void tearDown() {
        // IF EXISTS keeps the teardown from failing when the year copy was never created.
        Base.exec("DROP DATABASE IF EXISTS `" + TestDb.name() + YEAR_COPY + "`");
        TestDb.close();
    }

    @Test
    public void theBackupIsAZipOfTheDatabaseDump() throws Exception {
        assertTrue(Backup.go("ulaz"));

        // DBNAME_weekday_ulaz_year.zip in db.backuppath, holding the dump, which is removed
        File[] zips = new File("backup").listFiles((dir, name) -> name.startsWith(TestDb.name().toUpperCase() + "_")
                && name.endsWith("_ulaz_" + Calendar.getInstance().get(Calendar.YEAR) + ".zip"));
        assertEquals(1, zips.length);
        // The zip's one entry must carry the zip's own name with .sql in place of .zip.
        String dumpName = zips[0].getName().replace(".zip", ".sql");
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zips[0]))) {
            assertEquals(dumpName, zip.getNextEntry().getName());
            String dump = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(dump.contains("CREATE TABLE `sales`"));
            assertTrue(dump.contains("PROCEDURE `NovaGodina`"));
        }
        assertTrue(!new File("C:/temp/" + dumpName).exists());
    }

    @Test
    public void theYearIsCopiedToItsOwnDatabaseBeforeTheNewYearStarts() throws Exception {
        new Sale().set("number", "1-POS1-1", "date", new Timestamp(System.currentTimeMillis()), "price", new BigDecimal("3.00")).saveIt();
        Backup backup = new Backup();
        List<Object> progress = new ArrayList<>();
        // Each progress message is collected, so the last one can be checked once dupDB finishes.
        backup.addObserver((observable, message) -> progress.add(message));

        backup.dupDB(YEAR_COPY);
        assertEquals("Import finished", progress.get(progress.size() - 1));
        assertEquals(1L, ((Number) Base.firstCell("SELECT COUNT(*) FROM `" + TestDb.name() + YEAR_COPY + "`.sales")).longValue());

        assertTrue(backup.doNY());
        // After doNY the current sales table is empty, while the copy still keeps the one sale
        // stored above.
        assertEquals(0L, ((Number) Base.firstCell("SELECT COUNT(*) FROM sales")).longValue());
        assertEquals(1L, ((Number) Base.firstCell("SELECT COUNT(*) FROM `" + TestDb.name() + YEAR_COPY + "`.sales")).longValue());
    }
}
