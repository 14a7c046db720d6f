package rs.nom.dev.ugo.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.net.Socket;

import org.junit.Test;

import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.UgoConfig;

/**
 * A secondary register takes the time of the main register's server (setting its clock to it is
 * left out, so this machine's clock stays as it is).
 */
public class KasaSporednaClientTest {

    @Test
    public void theSecondaryRegisterTakesTheMainRegistersTime() throws Exception {
        int port = TestDb.freePort();
        try (FileWriter config = new FileWriter(UgoConfig.CONFIG_FILE)) {
            config.write("time_server.address=127.0.0.1\ntime_server.port=" + port + "\n");
        }
        // No server yet: no time, and the clock is left alone.
        assertNull(KasaSporednaClient.getServerTime());

        Thread server = new Thread(new KasaGlavnaServer());
        server.setDaemon(true);
        server.start();
        Long time = null;
        for (int i = 0; i < 50 && time == null; i++) {
            Thread.sleep(100);
            time = KasaSporednaClient.getServerTime();
        }
        assertTrue(Math.abs(time - System.currentTimeMillis()) < 5000);

        // a client that connects and says nothing does not keep the others waiting
        try (Socket silent = new Socket("127.0.0.1", port)) {
            Thread.sleep(100);
            assertNotNull(KasaSporednaClient.getServerTime());
        }
    }
}
