/*
 * Runs the MySQL command-line tools as external processes to back up, copy and script the
 * configured database, building the commands from the db.* settings. backup and eventBackup each
 * dump to a .sql file in C:/temp. They zip it with ZipFile, copy the zip into db.backuppath and
 * delete the .sql. backup names its file by weekday, name and year, while eventBackup uses a
 * timestamp. dupDB dumps the database, recreates a target named db.name plus a suffix and imports
 * the dump into it, reporting each step to Observable observers. start calls backup("timer") on a
 * Timer straight away and again every 24 hours.
 */
package rs.nom.dev.ugo.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.UgoConfig;

public class Backup extends java.util.Observable {

    private static final int DAY_SECONDS = 86400;
    /**
     * 86,400,000 ms, worked out in int arithmetic, which still fits without overflow.
     */
    long delay = DAY_SECONDS * 1000;
    LoopTask task = new LoopTask();
    /**
     * Created with Timer(String), whose thread is not a daemon.
     */
    Timer timer = new Timer("TaskName");
    /**
     * Exit code of the last dump process; backup's return value is derived from it.
     */
    int processComplete;

    /* fullDB true: dump cijele baze s --add-drop-database -B. */
    private String dumpCmd(boolean fullDB) {
        String dbUser = UgoConfig.read("db.user");
        String dbPass = UgoConfig.read("db.pass");
        String dbName = UgoConfig.read("db.name");
        // The tool name is appended directly, so db.mysqlpath must end with a path separator.
        String comm = UgoConfig.read("db.mysqlpath") + "mysqldump ";
        comm += " -u" + dbUser;
        if (Utils.exists(dbPass)) {
            // The password follows -p with no space, which is how the mysql tools accept a
            // password inline.
            comm += " -p" + dbPass;
        }
        if (fullDB) {
            // -B with --add-drop-database makes the dump drop, create and select the database by
            // its own name; dupDB passes false so its dump can be loaded into a differently named
            // database.
            comm += " --add-drop-database -B";
        }
        comm += " --routines --triggers " + dbName;
        return comm;
    }

    private String sqlCmd() {
        String dbUser = UgoConfig.read("db.user");
        String dbPass = UgoConfig.read("db.pass");
        // --force keeps mysql running past failing statements.
        String comm = UgoConfig.read("db.mysqlpath") + "mysql --force --default-character-set=utf8";
        comm += " -u" + dbUser;
        if (Utils.exists(dbPass)) {
            comm += " -p" + dbPass;
        }
        return comm;
    }

    public boolean backup(String bkpName) {
        // Debug and demo modes report success without writing anything.
        if (UgoConfig.readBool("debug_mode") || UgoConfig.readBool("demo_mode")) {
            return true;//Ne radim backup u debug modu!
        } else {
            if (!Utils.exists(UgoConfig.read("db.mysqlpath"))) {
                return false;
            }
            String path = UgoConfig.read("db.backuppath");
            Utils.createDirectoryIfNeeded("C:/temp");
            Utils.createDirectoryIfNeeded(path);
            String dbName = UgoConfig.read("db.name");
            String dayNames[] = new String[]{"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
            String day = "";
            // Calendar numbers the days from 1 for Sunday to 7 for Saturday.
            switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                case 1:
                    day = "sunday";
                    break;
                case 2:
                    day = "monday";
                    break;
                case 3:
                    day = "tuesday";
                    break;
                case 4:
                    day = "wednesday";
                    break;
                case 5:
                    day = "thursday";
                    break;
                case 6:
                    day = "friday";
                    break;
                case 7:
                    day = "saturday";
                    break;
            }
            // For example, database ugo, a Monday and name "timer" give UGO_monday_timer_YYYY, so
            // each Monday of the same year overwrites the previous week's copy.
            String filename = dbName.toUpperCase() + "_" + day + "_" + bkpName + "_" + Calendar.getInstance().get(Calendar.YEAR);
            String savePath = "C:/temp/" + filename + ".sql";
            try {
                Process runtimeProcess = Runtime.getRuntime().exec(dumpCmd(true) + " -r" + savePath);
                processComplete = runtimeProcess.waitFor();
            } catch (Exception ex) {
                ex.printStackTrace();
                processComplete = 1;
            }
            if (processComplete == 0) {
                System.out.println("Backup taken successfully");
                // The .sql is removed only after a successful zip; if the copy fails, that is only
                // logged and the zip stays in C:/temp.
                if (ZipFile.zipFile("C:/temp", filename, ".sql")) {
                    try {
                        Files.copy(new File("C:/temp/" + filename + ".zip").toPath(), new File(path + "/" + filename + ".zip").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                    } catch (Exception ex) {
                        System.out.println("Error copying backup from C:/temp !!!\n" + ex.getMessage());
                    }
                    (new File("C:/temp/" + filename + ".sql")).delete();
                }
            } else {
                System.out.println("Could not take mysql backup");
            }
        }
        // Reflects only the dump's exit code, not whether zipping or copying worked.
        return processComplete == 0;
    }

    /**
     * Pipes the SQL text into mysql's stdin followed by an exit command, then echoes the tool's
     * output until it finishes.
     */
    public boolean doSql(String sql) {
        if (!Utils.exists(UgoConfig.read("db.mysqlpath"))) {
            return false;
        }
        int errorLevel = -1;

        try {
            Process p = Runtime.getRuntime().exec(sqlCmd() + " -D" + UgoConfig.read("db.name"));
            byte buffer[] = new byte[1024];
            int l = 1;

            p.getOutputStream().write(sql.getBytes("utf8"));
            p.getOutputStream().flush();
            p.getOutputStream().write("\nexit\n".getBytes("utf8"));
            p.getOutputStream().flush();
            do {
                // l is reset to 1 on every pass, so the loop keeps polling while the process is
                // alive; it stops once the process has ended with nothing buffered, or when a read
                // hits end of stream.
                l = 1;
                if (p.getInputStream().available() > 0) {
                    l = p.getInputStream().read(buffer);
                    System.out.println(new String(buffer, 0, l, "utf8"));
                }
                if (p.getErrorStream().available() > 0) {
                    l = p.getErrorStream().read(buffer);
                    System.out.println(new String(buffer, 0, l, "utf8"));
                }
            } while (l > 0 && (p.isAlive() || p.getInputStream().available() > 0 || p.getErrorStream().available() > 0));

            // Only exit code 0 counts as success; any exception returns false.
            errorLevel = p.waitFor();
            return errorLevel == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the NovaGodina stored procedure in a transaction; a runtime failure is rolled back and
     * rethrown, so the method returns only true.
     */
    public boolean doNY() {
        Base.openTransaction();
        try {
            Base.exec("call NovaGodina();");
            Base.commitTransaction();
        } catch (RuntimeException e) {
            Base.rollbackTransaction();
            throw e;
        }
        return true;
    }

    public void dupDB(String suffix) {
        // An empty suffix would target the live database itself, so the method returns without
        // doing anything.
        if (!Utils.exists(suffix)) {
            return; //suffix check
        }
        if (!Utils.exists(UgoConfig.read("db.mysqlpath"))) {
            return; //mysql check
        }
        String newName = UgoConfig.read("db.name") + suffix;
        String path = UgoConfig.read("db.backuppath");
        Utils.createDirectoryIfNeeded(path);
        Utils.createDirectoryIfNeeded("C:/temp");
        // The millisecond timestamp keeps the temporary dump names of separate runs apart.
        String filename = "bkp_" + System.currentTimeMillis() + ".sql";
        String savePath = "C:/temp/" + filename;
        try {
            String dumpCommand = dumpCmd(false) + " -r" + savePath;
            updateProgress("Starting dump");
            Process dumpProcess = Runtime.getRuntime().exec(dumpCommand);
            // Each step checks its exit code and throws IOException; the catch below only logs it,
            // later steps are skipped and the temporary file is left behind.
            if (dumpProcess.waitFor() != 0) {
                throw new IOException("mysqldump failed");
            }
            updateProgress("Dump finished");
            // An argument list, so the statements reach mysql as one argument on every system.
            List<String> createCommand = new ArrayList<>(Arrays.asList(sqlCmd().split(" ")));
            createCommand.add("-e");
            // Dropping first means that copying again with the same suffix replaces the earlier
            // copy.
            createCommand.add("DROP DATABASE IF EXISTS " + newName + "; CREATE DATABASE " + newName + ";");
            updateProgress("Creating DB");
            Process createProcess = new ProcessBuilder(createCommand).start();
            if (createProcess.waitFor() != 0) {
                throw new IOException("Creating " + newName + " failed");
            }
            updateProgress("DB Created");
            updateProgress("Importing DB");
            // The database name is the last argument and the dump file is fed to stdin; the tool's
            // output goes to this process's console.
            List<String> cmd = new ArrayList<>(Arrays.asList(sqlCmd().split(" ")));
            cmd.add(newName);
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);
            pb.redirectInput(ProcessBuilder.Redirect.from(new File(savePath)));
            Process p = pb.start();
            if (p.waitFor() != 0) {
                throw new IOException("Import into " + newName + " failed");
            }
            updateProgress("Import finished");
            (new File(savePath)).delete();
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void updateProgress(String message) {
        // Observable ignores notifyObservers unless setChanged was called first; observers receive
        // the message on the calling thread.
        setChanged();
        notifyObservers(message);
    }

    @Deprecated
    public boolean duplicateBase(String suffix) {
        if (!UgoConfig.readBool("debug_mode") && UgoConfig.readBool("demo_mode")) {
        }
        if (!Utils.exists(suffix)) {
            return false; //dont allow noop
        }
        if (!Utils.exists(UgoConfig.read("db.mysqlpath"))) {
            return false; //mysql check
        }
        int errorLevel = -1;
        String newName = UgoConfig.read("db.name") + suffix;
        try {
            byte buffer[] = new byte[1024];
            int len = 0;
            // Streams mysqldump's output straight into a mysql process after a DROP, CREATE and
            // USE of the target, with no temporary file.
            Process p = Runtime.getRuntime().exec(dumpCmd(false));
            Process q = Runtime.getRuntime().exec(sqlCmd());
            try {
                q.getOutputStream().write(("DROP DATABASE IF EXISTS " + newName + ";\n"
                        + "create database " + newName + ";\n"
                        + "use " + newName + ";").getBytes("utf8"));
                q.getOutputStream().flush();
            } catch (Exception ex) {
                return false;
            }
            do {
                try {
                    len = p.getInputStream().read(buffer);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    len = 0;
                }
                if (len > 0) {
                    q.getOutputStream().write(buffer, 0, len);
                    q.getOutputStream().flush();
                }
            } while (len > 0);
            q.getOutputStream().write("\nexit\n".getBytes("utf8"));
            q.getOutputStream().flush();
            // Waits for the dump first, then the import; either non-zero exit code returns false.
            errorLevel = p.waitFor();
            if (errorLevel != 0) {
                return false;
            }
            errorLevel = q.waitFor();
            if (errorLevel != 0) {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return errorLevel == 0;
    }

    public void start() {  //initialize the task
        // A cancelled Timer cannot be reused, so repeated calls cancel the old schedule and create
        // a fresh timer and task instead of stacking runs.
        timer.cancel();
        timer = new Timer("TaskName");
        task = new LoopTask();
        Date executionDate = new Date(); // no params = now
        // The first run is immediate, then one every delay milliseconds at a fixed rate.
        timer.scheduleAtFixedRate(task, executionDate, delay);
    }

    private class LoopTask extends TimerTask {

        @Override
        public void run() {
            // backup catches failures of the dump process itself; any other exception that escapes
            // it shows a dialog and ends the application.
            try {
                backup("timer");
            } catch (Exception ex) {
                System.out.println(Language.get("Obustavljano zbog:") + ex.getMessage());
                JOptionPane.showMessageDialog(null, Language.get("Pogreška za vrijeme backup-a:") + ex.getMessage(), Language.get("Error"), JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread using a fresh instance.
     */
    public static boolean go(String name) {
        System.out.println("Starting backup!");
        Backup executingTask = new Backup();
        return executingTask.backup(name);
    }

    /**
     * Pokreće backup asinhrono sa zadatim imenom eventa.
     * Backup se pravi u pozadinskom threadu — korisnik može nastaviti raditi odmah.
     */
    public static void goEventAsync(final String eventName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new Backup().eventBackup(eventName);
                } catch (Exception ex) {
                    System.out.println("Event backup greska (" + eventName + "): " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }, "EventBackup-" + eventName).start();
    }

    /**
     * Pravi JEDAN sql backup sa imenom zadatog eventa.
     * Format imena: DBNAME_eventName_yyyyMMdd_HHmmss.sql → .zip
     * Informativan log, nije error u slučaju neuspjeha.
     * Nema timer loopa, nema poruka korisniku.
     */
    public boolean eventBackup(String eventName) {
        // Only demo mode skips the backup here; debug mode still dumps, unlike backup.
        if (UgoConfig.readBool("demo_mode")) {
            return true;
        }
        if (!Utils.exists(UgoConfig.read("db.mysqlpath"))) {
            return false;
        }
        String path = UgoConfig.read("db.backuppath");
        Utils.createDirectoryIfNeeded("C:/temp");
        Utils.createDirectoryIfNeeded(path);
        String dbName = UgoConfig.read("db.name");
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String filename = dbName.toUpperCase() + "_" + eventName + "_" + timestamp;
        String savePath = "C:/temp/" + filename + ".sql";
        String dbUser = UgoConfig.read("db.user");
        String dbPass = UgoConfig.read("db.pass");
        // Built as an argument list, so each option reaches mysqldump as a separate argument.
        List<String> cmd = new ArrayList<>();
        cmd.add(UgoConfig.read("db.mysqlpath") + "mysqldump");
        cmd.add("-u" + dbUser);
        if (Utils.exists(dbPass)) {
            cmd.add("-p" + dbPass);
        }
        cmd.add("--add-drop-database");
        // A snapshot instead of table locks, so the register's writes go on while it runs.
        cmd.add("--single-transaction");
        cmd.add("-B");
        cmd.add("--routines");
        cmd.add("--triggers");
        cmd.add(dbName);
        cmd.add("-r" + savePath);
        int result = 0;
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            Process runtimeProcess = pb.start();
            result = runtimeProcess.waitFor();
        } catch (Exception ex) {
            ex.printStackTrace();
            result = 1;
        }
        // The same zip, copy and delete sequence as backup, including keeping the zip in C:/temp
        // when the copy fails.
        if (result == 0) {
            System.out.println("Event backup uspjesan: " + filename);
            if (ZipFile.zipFile("C:/temp", filename, ".sql")) {
                try {
                    Files.copy(
                        new File("C:/temp/" + filename + ".zip").toPath(),
                        new File(path + "/" + filename + ".zip").toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES
                    );
                } catch (Exception ex) {
                    System.out.println("Greska kod kopiranja event backupa iz C:/temp !!!\n" + ex.getMessage());
                }
                (new File("C:/temp/" + filename + ".sql")).delete();
            }
        } else {
            System.out.println("Event backup neuspjesan: " + filename);
        }
        return result == 0;
    }
}
