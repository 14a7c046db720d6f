package rs.nom.dev.ugo.util;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import rs.nom.dev.ugo.TestDb;
import rs.nom.dev.ugo.UgoConfig;

/**
 * An update through README's start command (after the package phase, on target/ugo.jar): the
 * vendor stand-in that scripts/start.sh starts offers a newer jar, the restaurant program ends to
 * run the update's second stage, which downloads it from that stand-in and puts it in place of
 * ugo.jar, keeping the old one.
 */
public class JARUpdaterIT {

    @Test
    public void aNewerJarOnTheUpdateServerTakesThePlaceOfTheRunningOne() throws Exception {
        TestDb.open();
        String oib = UgoConfig.readGlobal("general.oib");
        TestDb.close();
        File run = new File("start_sh").getAbsoluteFile();
        FileUtils.deleteDirectory(run);
        File updates = new File(run, "updates");
        updates.mkdirs();
        byte[] newJar = ("the new jar, version " + (UgoConfig.ver + 1)).getBytes(StandardCharsets.UTF_8);
        Files.write(new File(updates, "ugo_" + (UgoConfig.ver + 1) + ".jar").toPath(), newJar);
        Files.write(new File(updates, "can_update.txt").toPath(), oib.getBytes(StandardCharsets.UTF_8));

        // a session of its own, so that the script, its stand-ins and the program's stages end together
        ProcessBuilder start = new ProcessBuilder("setsid", "bash", new File(TestDb.projectRoot(), "scripts/start.sh").getPath(),
                "desktop").redirectErrorStream(true).redirectOutput(new File("start_sh.log"));
        start.environment().put("UGO_RUN_DIR", run.getPath());
        start.environment().put("UGO_DB_NAME", TestDb.name());
        Process script = start.start();
        File jar = new File(run, "ugo.jar");
        try {
            // The second stage ends on the message that the update is done, which waits for the user.
            for (int i = 0; i < 1200 && !(jar.length() == newJar.length && Arrays.equals(newJar, Files.readAllBytes(jar.toPath()))); i++) {
                Thread.sleep(100);
            }
        } finally {
            new ProcessBuilder("kill", "--", "-" + script.pid()).start().waitFor();
        }
        assertArrayEquals(newJar, Files.readAllBytes(jar.toPath()));
        assertArrayEquals(Files.readAllBytes(new File(TestDb.projectRoot(), "target/ugo.jar").toPath()),
                Files.readAllBytes(new File(run, "ugo_" + UgoConfig.ver + ".jar").toPath()));
    }
}
