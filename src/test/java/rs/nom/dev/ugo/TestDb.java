package rs.nom.dev.ugo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.services.DBConnectionPool;

/**
 * Test database of one test class: made fresh from schema.sql with the mysql client, named by
 * the system property ugo.test.db (default ugo_t_&lt;project folder&gt;, "_malo" added for the
 * retail side), written into config_local.properties of the working folder before UgoConfig is
 * first used, and opened for ActiveJDBC on this thread.
 */
public final class TestDb {

    private static final String PORT = System.getenv().getOrDefault("UGO_DB_PORT", "3306");

    private TestDb() {
    }

    public static File projectRoot() {
        String basedir = System.getProperty("basedir");
        File dir = basedir != null ? new File(basedir) : new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null && !new File(dir, "pom.xml").isFile()) {
            dir = dir.getParentFile();
        }
        return dir;
    }

    /**
     * Name of the restaurant-side test database.
     */
    public static String name() {
        String name = System.getProperty("ugo.test.db");
        if (name == null) {
            name = "ugo_t_" + projectRoot().getName().replaceAll("[^A-Za-z0-9_]", "_");
        }
        return name;
    }

    /**
     * Restaurant side: fresh database, local config, ActiveJDBC open.
     */
    public static void open() throws Exception {
        open(name());
    }

    /**
     * Retail side: its own database, and UgoConfig.isUgo false.
     */
    public static void openRetail() throws Exception {
        open(name() + "_malo");
        UgoConfig.isUgo = false;
    }

    private static void open(String dbName) throws Exception {
        mysql(null, null, "DROP DATABASE IF EXISTS `" + dbName + "`; CREATE DATABASE `" + dbName
                + "` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci");
        mysql(dbName, new File(projectRoot(), "src/main/resources/db/schema.sql"), null);

        try (FileWriter config = new FileWriter(UgoConfig.CONFIG_FILE)) {
            config.write("db.host=127.0.0.1:" + PORT + "\n");
            config.write("db.name=" + dbName + "\n");
            config.write("db.user=root\n");
            config.write("db.pass=\n");
        }
        Base.open(DBConnectionPool.INSTANCE.connectionPool);
    }

    private static int nextPort = 20000;

    /**
     * A port nothing listens on, below the system's ephemeral ports (32768 and up): the stand-ins
     * started on port 0 and the outgoing connections can't take it before the program binds it.
     */
    public static synchronized int freePort() throws IOException {
        while (true) {
            int port = nextPort++;
            try (ServerSocket probe = new ServerSocket(port)) {
                return port;
            } catch (BindException taken) {
                // the next one
            }
        }
    }

    public static void close() {
        if (Base.hasConnection()) {
            Base.close();
        }
    }

    private static void mysql(String database, File input, String statement) throws IOException, InterruptedException {
        List<String> command = new java.util.ArrayList<String>(Arrays.asList(
                "mysql", "-h127.0.0.1", "-P" + PORT, "-uroot", "--default-character-set=utf8mb4"));
        if (statement != null) {
            command.add("-e");
            command.add(statement);
        }
        if (database != null) {
            command.add(database);
        }
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        if (input != null) {
            pb.redirectInput(input);
        }
        Process p = pb.start();
        String output = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("mysql failed: " + output);
        }
    }
}
