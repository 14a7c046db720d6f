package rs.nom.dev.ugo.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.gui.UgoDesktopView;
import rs.nom.dev.ugo.services.DBConnectionPool;

public class DBUpdater {
    private Map<Integer, ArrayList<String>> updates;

    /**
     * Stays at Integer.MAX_VALUE when no 'app.ver' row exists, so no entry key exceeds it and run
     * applies nothing.
     */
    private int version = Integer.MAX_VALUE;

    private int programID = 1;

    private boolean isGlavnaKasa = true;

    public void printUpdateQueries(int version) {

        ArrayList queries = null;
        for (Map.Entry<Integer, ArrayList<String>> entry : updates.entrySet()) {
            // Inclusive, unlike run, which applies only keys strictly above the stored version.
            if (entry.getKey() >= version) {
                queries = entry.getValue();

                System.out.println("-- update " + entry.getKey());
                for (int i = 0; i < queries.size(); i++) {
                    System.out.println(queries.get(i) + ";");
                }

                System.out.println();
            }
        }
    }

    public void run() {
        ArrayList queries = null;
        boolean updated = false;

        Connection conn = null;
        try {
            conn = DBConnectionPool.INSTANCE.connectionPool.getConnection();
            conn.setAutoCommit(true);

            Statement stmntVersion = conn.createStatement();
            ResultSet rsVersion = stmntVersion.executeQuery("SELECT * FROM settings WHERE name='app.ver' LIMIT 1");
            if (rsVersion.next()) {
                // A non-numeric value throws here and aborts the whole run through the outer
                // catch.
                version = Integer.parseInt(rsVersion.getString("value"));
            }
            rsVersion.close();
            stmntVersion.close();

            // KRITICNO: Ako je verzija 441, provjeri da li 'eracun' tablica postoji
            if (version == 441) {
                Statement stmntCheck = conn.createStatement();
                
                // Provjeri da li 'eracun' tablica postoji
                ResultSet rs1 = stmntCheck.executeQuery("SELECT COUNT(*) as cnt FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = 'eracun'");
                // Resetting to 433 makes every entry from 434 upward run again on this pass.
                if (rs1.next() && rs1.getInt("cnt") == 0) {
                    System.out.println("KRITICNO: Verzija 441 detektirana - tablica 'eracun' ne postoji!");
                    System.out.println("Pokrecem ponovno E-RACUN update-e od verzije 434!");
                    
                    // Resetuj verziju na 433 (prije E-RACUN niza) da se ponovno izvrse
                    Statement stmntReset = conn.createStatement();
                    stmntReset.executeUpdate("UPDATE settings SET `value`='433' WHERE name='app.ver'");
                    stmntReset.close();
                    version = 433;
                }
                rs1.close();
                stmntCheck.close();
            }

            // Provjera: Ako je verzija 448 ili 447, provjeri da 'unts' kolona postoji
            // Ova provjera osigurava da 'unts' kolona postoji nakon verzija 447-448.
            if (version == 448 || version == 447) {
                Statement stmntCheck = conn.createStatement();
                
                // Provjeri da li 'unts' kolona postoji u 'product' i/ili 'articles' tablicama
                ResultSet rs1 = stmntCheck.executeQuery("SELECT COUNT(*) as cnt FROM information_schema.columns WHERE table_schema = DATABASE() AND column_name = 'unts' AND table_name IN ('product', 'articles')");
                boolean resetVersion = false;
                if (rs1.next()) {
                    int columnCount = rs1.getInt("cnt");
                    // Ako 'unts' kolona ne postoji u oba tablica, resetuj verziju unazad
                    if (columnCount < 2) {
                        resetVersion = true;
                    }
                }
                rs1.close();
                stmntCheck.close();
                
                if (resetVersion) {
                    System.out.println("KRITICNO: Verzija 447 ili 448 detektirana - polje 'unts' ne postoji u product/articles tablicama!");
                    System.out.println("Pokrecem ponovno update-e od verzije 443!");
                    Statement stmntReset = conn.createStatement();
                    stmntReset.executeUpdate("UPDATE settings SET `value`='443' WHERE name='app.ver'");
                    stmntReset.close();
                    version = 443;
                }
            }

            Statement stmnt = conn.createStatement();
            for (Map.Entry<Integer, ArrayList<String>> entry : updates.entrySet()) {
                // Versions are applied in the map's iteration order, so the map must iterate in
                // ascending key order. The stored version is written after each entry, so an
                // interrupted run resumes after the last completed entry.
                if (entry.getKey() > version) {
                    System.out.println("Executing updates for version: " + entry.getKey());
                    updated = true;

                    // When isGlavnaKasa is false, SQL is skipped but code updates still run and
                    // the version still advances.
                    if (isGlavnaKasa) {
                        queries = entry.getValue();

                        for (int i = 0; i < queries.size(); i++) {
                            // A failing query is printed and skipped; the remaining queries and
                            // the version bump still go ahead.
                            try {
                                stmnt.executeUpdate((String) queries.get(i));
                            } catch (Exception e) {
                                String msg = e.getMessage();
                                // Greska zbog duplirane kolone 'kpd' se ne ispisuje
                                if (msg == null || !msg.contains("Duplicate column name 'kpd'")) {
                                    System.out.println(msg);
                                }
                            }
                        }
                    }

                    // code updates
                    boolean codeUpdated = codeUpdates(entry.getKey());
                    updated = updated || codeUpdated;

                    // Records progress per entry, so a later failure does not repeat the entries
                    // already recorded.
                    stmnt.executeUpdate("UPDATE settings SET `value`='" + entry.getKey() + "' WHERE name='app.ver';");
                }
            }

            stmnt.close();

            boolean dateUpdated = dateUpdates();
            updated = updated || dateUpdated;
        } catch (Exception e) {
            System.out.println(e.getMessage());

            e.printStackTrace();

            Logger.getLogger(UgoDesktopView.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }

        // Runs only after the connection is closed. It fires if any entry, code update or date
        // update reported a change.
        if (updated) {
            onUpdate();

            Utils.reboot(programID);
        }
    }

    public static void reinitDatabase() {
        String resetSQL = "" +
                "  truncate table receiving_items; \n" +
                " delete from receivings; \n" +
                " ALTER TABLE receivings AUTO_INCREMENT = 1; \n" +
                " ALTER TABLE receiving_items AUTO_INCREMENT = 1; \n" +
                " update articles set amount=0; \n" +
                " truncate table sale_items; \n" +
                " truncate table retail_items; \n" +
                " delete from customers; \n" +
                " delete from suppliers; \n" +
                " ALTER TABLE customers AUTO_INCREMENT = 1; \n" +
                " ALTER TABLE suppliers AUTO_INCREMENT = 1; \n" +
                " delete from sales where sale_id_storno is not NULL; \n" +
                " delete from sales; \n" +
                " ALTER TABLE sales AUTO_INCREMENT = 1; \n" +
                " ALTER TABLE sale_items AUTO_INCREMENT = 1; \n" +
                " ALTER TABLE retail_items AUTO_INCREMENT = 1; \n" +
                " update articles set amount=0; \n" +
                " DELETE FROM log_delete; \n" +
                " DELETE FROM kitchen; \n" +
                " DELETE FROM log_delete_sent_to_kitchen; \n" +
                " DELETE FROM log_duplikat_kuhinja; \n" +
                " DELETE FROM sale_control_poslano; \n" +
                " DELETE FROM log_amount_sent_audit; \n" +
                " DELETE FROM tips; \n" +
                " ALTER TABLE tips AUTO_INCREMENT = 1; \n" +
                " truncate table control_ns; \n" +
                " truncate table control_ns_details; \n" +
                " DELETE FROM log_racun_narudzbe; \n" +
                "";

        Connection conn = null;
        try {
            // Commits and closes the ActiveJDBC connection before the reset statements run.
            Base.commitTransaction();
            Base.close();

            conn = DBConnectionPool.INSTANCE.connectionPool.getConnection();
            conn.setAutoCommit(true);

            Statement stmnt = conn.createStatement();

            // Each line must hold exactly one statement, because every line becomes one batch
            // entry. The empty string after the final newline is dropped by split.
            for (String s : resetSQL.split("\n")) {
                stmnt.addBatch(s);
            }

            stmnt.executeBatch();

            stmnt.close();

            conn.close();

            Utils.reboot(UgoConfig.isUgo.booleanValue());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public int getLastUpdateVersion() {
        // Throws NoSuchElementException when the update map is empty.
        return Collections.max(updates.keySet());
    }

    public static void main(String[] args) {
        // With no argument, version 0 lists every update whose key is 0 or more.
        int version = 0;
        if (args.length > 0)
            version = Integer.parseInt(args[0]);

        new DBUpdater().printUpdateQueries(version);

        System.out.println("####################################");

        new DBUpdater().codeUpdates(version);
    }

}
