package rs.nom.dev.ugo.util;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.math.BigDecimal;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.UgoConfig;

/**
 * The main register's start-up update of an older database: each newer data version's SQL runs
 * and the stored version follows. The run ends by telling the user and restarting the program, so
 * it runs in a process of its own, as in the program, which the test ends at that message.
 */
public class DBUpdaterTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.open();
    }

    @AfterClass
    public static void tearDown() {
        TestDb.close();
    }

    /** The register's run, in the process the test starts. */
    public static void main(String[] args) {
        new DBUpdater(1, true, false).run();
    }

    @Test
    public void anOlderDatabaseGetsTheNewerVersionsChanges() throws Exception {
        Base.exec("ALTER TABLE articles DROP COLUMN unts");
        Base.exec("UPDATE settings SET value = '447' WHERE name = 'app.ver'");
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process register = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                DBUpdaterTest.class.getName()).inheritIO().start();
        try {
            for (int i = 0; i < 300 && !"461".equals(Base.firstCell("SELECT value FROM settings WHERE name = 'app.ver'")); i++) {
                Thread.sleep(100);
            }
        } finally {
            register.destroyForcibly();
        }
        assertEquals("461", Base.firstCell("SELECT value FROM settings WHERE name = 'app.ver'"));
        assertEquals(1, Base.findAll("SHOW COLUMNS FROM articles LIKE 'unts'").size());
    }

    @Test
    public void theShopsEInvoiceUpdateTakesOnlyFiscalizedInvoicesIntoStock() throws Exception {
        // a database from before the update: no triggers yet
        Base.exec("DROP TRIGGER trg_eracun_stavke_insert");
        Base.exec("DROP TRIGGER trg_eracun_status_update");
        Base.exec("INSERT INTO articles (id, name, amount) VALUES (50, 'Brasno', 10)");
        Base.exec("INSERT INTO eracun (id, external_status) VALUES (1, 'FISCALIZATION:OK'), (2, 'REJECTED')");
        Base.exec("INSERT INTO eracun_stavke (eracun_id, article_id, quantity, price) VALUES (1, 50, 2, 1), (2, 50, 3, 1)");
        UgoConfig.write("db.name", "malo");
        try {
            Method update = DBUpdater.class.getDeclaredMethod("codeUpdates", int.class);
            update.setAccessible(true);
            update.invoke(new DBUpdater(2, true, false), 460);
        } finally {
            UgoConfig.write("db.name", TestDb.name());
        }
        // the fiscalized invoice's 2 left the stock, the rejected one's 3 did not
        assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) Base.firstCell("SELECT amount FROM articles WHERE id = 50")));
    }
}
