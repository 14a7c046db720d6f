package rs.nom.dev.ugo.util;

import static org.junit.Assert.assertEquals;

import org.javalite.activejdbc.Base;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.TestDb;

public class DBUpdaterTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.open();
    }

    @AfterClass
    public static void tearDown() {
        TestDb.close();
    }

    /**
     * A fresh database is at the data version of the schema: the run of the main register
     * changes nothing (and so does not restart the program).
     */
    @Test
    public void freshSchemaNeedsNoUpdate() {
        Object before = Base.firstCell("SELECT value FROM settings WHERE name = 'app.ver'");
        new DBUpdater(1, true, false).run();
        assertEquals(before, Base.firstCell("SELECT value FROM settings WHERE name = 'app.ver'"));
    }
}
