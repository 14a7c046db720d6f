package rs.nom.dev.ugo.util;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.UgoConfig;
import standins.VendorServer;

/**
 * The updater's second stage, started as the register starts it (its own main in a program
 * folder), finds a newer jar on the update server, downloads it and puts it in place of ugo.jar.
 */
public class JARUpdaterTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.open();
    }

    @AfterClass
    public static void tearDown() {
        TestDb.close();
    }

    @Test
    public void aNewerJarOnTheUpdateServerTakesThePlaceOfTheRunningOne() throws Exception {
        File updates = new File("updates");
        updates.mkdirs();
        byte[] newJar = ("the new jar, version " + (UgoConfig.ver + 1)).getBytes(StandardCharsets.UTF_8);
        Files.write(new File(updates, "ugo_" + (UgoConfig.ver + 1) + ".jar").toPath(), newJar);
        Files.write(new File(updates, "can_update.txt").toPath(), UgoConfig.readGlobal("general.oib").getBytes(StandardCharsets.UTF_8));
        VendorServer vendorServer = new VendorServer(0, updates);
        vendorServer.start();
        UgoConfig.writeGlobal("licence.synchro.url.1", "http://127.0.0.1:" + vendorServer.getPort());
        UgoConfig.writeGlobal("update.url", "http://127.0.0.1:" + vendorServer.getPort() + "/updates/");

        File program = new File("program");
        FileUtils.deleteDirectory(program);
        program.mkdirs();
        Files.copy(new File(UgoConfig.CONFIG_FILE).toPath(), new File(program, UgoConfig.CONFIG_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
        byte[] oldJar = ("jar of version " + UgoConfig.ver).getBytes(StandardCharsets.UTF_8);
        File jar = new File(program, "ugo.jar");
        Files.write(jar.toPath(), oldJar);

        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process updater = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                "rs.nom.dev.ugo.util.JARUpdater", "1").directory(program).inheritIO().start();
        try {
            // It ends on the message that the update is done, which waits for the user.
            for (int i = 0; i < 600 && !(jar.length() == newJar.length && Arrays.equals(newJar, Files.readAllBytes(jar.toPath()))); i++) {
                Thread.sleep(100);
            }
        } finally {
            updater.destroyForcibly();
            vendorServer.stop();
            // Later tests start the vendor stand-in on this working folder's updates: it must offer none.
            FileUtils.deleteDirectory(updates);
        }
        assertArrayEquals(newJar, Files.readAllBytes(jar.toPath()));
        assertArrayEquals(oldJar, Files.readAllBytes(new File(program, "ugo_" + UgoConfig.ver + ".jar").toPath()));
    }
}
