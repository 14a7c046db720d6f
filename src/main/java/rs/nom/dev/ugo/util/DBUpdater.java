/*
 * Brings a database schema up to the newest data version when the program starts. run reads the
 * current version from the settings row app.ver and first repairs two known bad states by moving
 * that version back. It then walks the TreeMap built by fillUpdates in ascending order, and for
 * every newer version it runs the stored SQL on the main register, then the Java work in
 * codeUpdates, then records the version in app.ver before moving on. When anything ran, it shows a
 * dialog and restarts the program. main prints pending SQL instead, and reinitDatabase empties
 * transactional data and restarts.
 */
package rs.nom.dev.ugo.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.services.DBConnectionPool;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import org.javalite.activejdbc.Base;
import rs.nom.dev.ugo.gui.UgoDesktopView;

public class DBUpdater {

    /**
     * When true, case 365 writes nothing to either config. Only the three-argument constructor
     * sets it; otherwise it stays false.
     */
    private boolean restricted = false;

    /**
     * Runs the per-version work that plain SQL cannot express, and returns whether run must count
     * the version as an update. Only case 365 can return true, and it does so by returning from
     * inside the switch. Each case that touches the database takes its own pooled connection and
     * closes it in finally, so none of them shares run's connection or statement.
     */
    private boolean codeUpdates(int dataVersion) {
        boolean refreshOptionsNeeded = false;
        Connection conn = null;
        // Only 365, 386, 460 and 461 have work here; any other version, including 0 from main,
        // falls through to the final return with false.
        switch (dataVersion) {

            case 365: // mark this computer as KR once, in the global list and in its local config
                // With an old year's database open, nothing is written. run still moves app.ver
                // past 365, so this version is not tried again on that database.
                if (!restricted) {
                    try {
                        String krInConfigLocal = UgoConfig.readGlobal("general.kr_in_config_local");
                        // The global value is a comma-separated list of the comp.broj values of
                        // computers already handled. Example: global '1,3' on a computer with
                        // comp.broj '2' writes kr=1 locally and stores '1,3,2'. A second run on
                        // the same computer finds '2' and changes nothing. A null global value
                        // makes split throw, and the catch below reports it.
                        ArrayList<String> krInConfLocalArray = new ArrayList<>(Arrays.asList(krInConfigLocal.split(",")));
                        if (!krInConfLocalArray.contains(UgoConfig.read("comp.broj"))) {
                            UgoConfig.write("kr", "1");
                            krInConfLocalArray.add(UgoConfig.read("comp.broj"));
                            UgoConfig.writeGlobal("general.kr_in_config_local", String.join(",", krInConfLocalArray));
                            // Returning here skips the break, so true reaches run, which then
                            // counts this version as an update.
                            return true;
                        }
                    } catch (Exception e) {
                        // Any failure only prints, and run still records version 365 in app.ver
                        // afterwards.
                        System.err.println("Unable to write 'kr' parameter in config_local. Please add it manually");
                    }
                }

                break;


            case 386: // recalculate currency prices with the fixed conversion rate

                try {
                    conn = DBConnectionPool.INSTANCE.connectionPool.getConnection();
                    Statement stmnt = conn.createStatement();
                    // UgoConfig.isUgo selects products, otherwise articles. Both statements
                    // overwrite the whole currency column from the base price times the same fixed
                    // factor, so running this again gives the same values.
                    if (UgoConfig.isUgo) {
                        stmnt.executeUpdate("UPDATE products SET price_currency=price*7.5345");
                    } else {
                        stmnt.executeUpdate("UPDATE articles SET price_sell_currency=price_sell*7.5345");
                    }
                    // The catalogs are the databases the server lists. The loop looks for db.name
                    // with '_2022' appended, so a db.name of 'ugo' matches 'ugo_2022'.
                    DatabaseMetaData meta = conn.getMetaData();

                    ResultSet rs1 = meta.getCatalogs();

                    // iterate through the returned catalogs
                    // searching for the database
                    while (rs1.next()) {
                        String databaseName = rs1.getString(1);

                        if (databaseName.equals(UgoConfig.read("db.name") + "_2022")) {
                            // The row goes into the matching _2022 database, not the current one,
                            // because the table name is qualified with it. Its id is null so that
                            // the target table assigns one. Only the first match inserts; with no
                            // match, nothing is added.
                            stmnt.executeUpdate("insert into " + UgoConfig.read("db.name") + "_2022.settings values(null, 'general.old_year', 'yes', 'Stare baze da prikazu dobro fiksni tecaj i pretvaranje', 0, 3);");
                            break;
                        }
                    }
                    rs1.close();
                    stmnt.close();
                } catch (SQLException se) {
                    // Only SQLException is caught here; the finally still closes the connection
                    // either way.
                    System.err.println("Code update 386 failed");
                    se.printStackTrace(System.err);
                } finally {
                    if (conn != null) {
                        try { conn.close(); } catch (Exception ignore) {}
                    }
                }

                break;

            case 460: // E-Račun Skladište integration for MALOPRODAJA (malo) - Migration update
                // Runs only when db.name is exactly 'malo'; a null name also skips. The 'ugo'
                // schema is handled by case 461, which repeats these steps keyed on product_id.
                if (!"malo".equals(UgoConfig.read("db.name"))) {
                    System.out.println("v460: Preskačem E-Račun Skladište update - ovo NIJE maloprodaja shema (db.name != malo).");
                    break;
                }
                System.out.println("v460: Izvršavam E-Račun Skladište update za MALOPRODAJA shemu...");
                try {
                    conn = DBConnectionPool.INSTANCE.connectionPool.getConnection();
                    // With autocommit, each statement commits on its own and nothing is rolled
                    // back. Every step also has its own try, so a step that fails, for instance on
                    // an object that already exists, only prints and the next step still runs.
                    conn.setAutoCommit(true);
                    Statement stmnt = conn.createStatement();
                    // Step 1: broj_povratnica VARCHAR(255)
                    try {
                        // Step 4 and the stored procedure write br_racuna and external_status,
                        // joined by ' - ', into this column.
                        stmnt.executeUpdate("ALTER TABLE receivings MODIFY COLUMN broj_povratnica VARCHAR(255);");
                    } catch (Exception e) {
                        System.out.println("v460 step 1: " + e.getMessage());
                    }
                    // Step 2: "E-Racun Skladiste" synthetic supplier id=999
                    try {
                        // INSERT IGNORE leaves an existing supplier 999 as it is, so a rerun does
                        // not fail here. Every receiving created by the backfill or by the
                        // procedure points to this id.
                        stmnt.executeUpdate("INSERT IGNORE INTO suppliers (id, name, address, city, phone, display, created, created_by, modified, modified_by, zip, oib, contact_person, bank_account, email, note) " +
                                "VALUES (999, 'E-Racun Skladiste', '', '', '', 'E-Racun Skladiste', NOW(), 'system', NOW(), 'system', '', '', '', '', '', 'Automatski kreiran za E-Racun povratnice');");
                    } catch (Exception e) {
                        System.out.println("v460 step 2: " + e.getMessage());
                    }
                    // Step 3: receiving_types 6 'Skladiste'
                    try {
                        // Steps 4b, 6 and 6b find these receivings by supplier_id 999 together
                        // with type 6, so both values must stay in step.
                        stmnt.executeUpdate("INSERT IGNORE INTO receiving_types (id, name) VALUES (6, 'Skladiste');");
                    } catch (Exception e) {
                        System.out.println("v460 step 3: " + e.getMessage());
                    }
                    // Step 4: Backfill receivings from existing valid eracun rows
                    try {
                        // The note 'ERACUN_ID:<id>' is the only link between an eracun and its
                        // receiving. The NOT EXISTS here, the joins in later steps and the stored
                        // procedure all match on it, so its format must not change. Only eracun
                        // rows with a status of the procedure's FISCALIZATION set and at least
                        // one stavka that has an article_id get a header, as the procedure
                        // copies only those. Example: eracun 42 gets note 'ERACUN_ID:42' and
                        // number 'ERAC-42'.
                        stmnt.executeUpdate("INSERT INTO receivings (supplier_id, price_buy, price_sell, date, created, created_by, modified, modified_by, canceled, canceled_by, note, document_date, number, type, posted, broj_povratnica) " +
                                "SELECT 999, 0, 0, IFNULL(e.created_at, NOW()), NOW(), 'eracun_migration', NOW(), 'eracun_migration', 0, NULL, " +
                                "CONCAT('ERACUN_ID:', e.id), IFNULL(e.created_at, NOW()), CONCAT('ERAC-', e.id), 6, 0, " +
                                "CONCAT(IFNULL(e.br_racuna, ''), ' - ', IFNULL(e.external_status, 'UNKNOWN')) " +
                                "FROM eracun e " +
                                "WHERE NOT EXISTS (SELECT 1 FROM receivings r WHERE r.note = CONCAT('ERACUN_ID:', e.id)) " +
                                "AND e.external_status IN ('FISCALIZATION:OK','FISCALIZATION_PAYMENT_REPORT:OK','FISCALIZATION_PAYMENT_REPORT:ERROR','FISCALIZATION_REJECTION_REPORT:OK','FISCALIZATION_REJECTION_REPORT:ERROR','FISCALIZATION_NOT_DELIVERED_REPORT:OK') " +
                                "AND EXISTS (SELECT 1 FROM eracun_stavke es WHERE es.eracun_id = e.id AND es.article_id IS NOT NULL);");
                    } catch (Exception e) {
                        // When the backfill fails, steps 5 to 7 still run, but their joins on the
                        // note only find receivings that already existed.
                        System.out.println("v460 step 4: " + e.getMessage());
                    }
                    try {
                        // Posts every still unposted type 6 receiving of supplier 999, including
                        // any that existed before step 4, not only the rows just inserted.
                        stmnt.executeUpdate("UPDATE receivings SET posted = 1 WHERE supplier_id = 999 AND type = 6 AND posted = 0;");
                    } catch (Exception e) {
                        System.out.println("v460 step 4b: " + e.getMessage());
                    }
                    // Step 5: receiving_items for those backfilled receivings
                    try {
                        // Storno: amount je vec potpisan (pozitivan), dok race trebaju biti negativni povratnice
                        stmnt.executeUpdate("INSERT INTO receiving_items (receiving_id, article_id, amount, price, price_buy, price_sell, discount) " +
                                "SELECT r.id, es.article_id, " +
                                "CASE WHEN e.tip_poruke = 'Storno' THEN ABS(es.quantity) ELSE -1 * ABS(es.quantity) END, " +
                                "ABS(es.quantity) * es.price, es.price, es.price * (1 + IFNULL(es.vat_percentage, 25)/100), IFNULL(es.discount_percent, 0) " +
                                "FROM eracun_stavke es " +
                                "JOIN eracun e ON es.eracun_id = e.id " +
                                "JOIN receivings r ON r.note = CONCAT('ERACUN_ID:', e.id) " +
                                "WHERE es.article_id IS NOT NULL;");
                    } catch (Exception e) {
                        // The insert above adds one item for each stavka that has an article_id
                        // and whose eracun has a receiving with the matching note. The amount is
                        // the absolute quantity made negative, or kept positive for Storno. The
                        // price is absolute quantity times unit price, and price_sell adds VAT,
                        // using 25 when vat_percentage is NULL. Example: quantity 3, price 10 and
                        // VAT NULL give amount -3, price 30, price_buy 10 and price_sell 12.5.
                        System.out.println("v460 step 5: " + e.getMessage());
                    }
                    // Step 6: Recompute receiving header totals
                    try {
                        // Totals use ABS(amount), so header values are positive for both invoices
                        // and Storno. Example: items of -3 at price_buy 10 and -1 at price_buy 4
                        // give a header price_buy of 34. A receiving with no items gets 0 through
                        // COALESCE.
                        stmnt.executeUpdate("UPDATE receivings r " +
                                "SET price_buy = (SELECT COALESCE(SUM(ABS(ri.amount) * ri.price_buy), 0) FROM receiving_items ri WHERE ri.receiving_id = r.id), " +
                                "price_sell = (SELECT COALESCE(SUM(ABS(ri.amount) * ri.price_sell), 0) FROM receiving_items ri WHERE ri.receiving_id = r.id) " +
                                "WHERE r.supplier_id = 999 AND r.type = 6;");
                    } catch (Exception e) {
                        System.out.println("v460 step 6: " + e.getMessage());
                    }
                    // Step 6b: Update articles.amount - add received quantities to warehouse stock
                    try {
                        // Adds to each article the signed sum of its items over the type 6
                        // receivings of supplier 999. With the sign rule of step 5, an invoice
                        // line of quantity 3 lowers stock by 3, and a Storno line of 2 raises it
                        // by 2.
                        stmnt.executeUpdate("UPDATE articles a " +
                                "JOIN (SELECT ri.article_id, SUM(ri.amount) as total_amount " +
                                "FROM receiving_items ri " +
                                "JOIN receivings r ON ri.receiving_id = r.id " +
                                "WHERE r.supplier_id = 999 AND r.type = 6 " +
                                "GROUP BY ri.article_id) tmp ON a.id = tmp.article_id " +
                                "SET a.amount = a.amount + tmp.total_amount;");
                    } catch (Exception e) {
                        System.out.println("v460 step 6b: " + e.getMessage());
                    }
                    // Step 7: Mark all processed eracun_stavke
                    try {
                        // Marks stavke as done only where a receiving with the eracun's note
                        // exists. Stavke of eracuni skipped by step 4 stay at 0 and are left for
                        // the procedure. This flag is what stops the procedure from copying a
                        // stavka a second time.
                        stmnt.executeUpdate("UPDATE eracun_stavke es " +
                                "JOIN eracun e ON es.eracun_id = e.id " +
                                "JOIN receivings r ON r.note = CONCAT('ERACUN_ID:', e.id) " +
                                "SET es.is_odradjeno_skladiste = 1 " +
                                "WHERE es.article_id IS NOT NULL AND (es.is_odradjeno_skladiste IS NULL OR es.is_odradjeno_skladiste = 0);");
                    } catch (Exception e) {
                        System.out.println("v460 step 7: " + e.getMessage());
                    }
                    // Step 8: Drop any older triggers if present
                    try { stmnt.executeUpdate("DROP TRIGGER IF EXISTS trg_eracun_stavke_insert;"); } catch (Exception e) { /* ignore */ }
                    // All three trigger names are dropped, including trg_eracun_status_skladiste,
                    // which neither case creates again. CREATE TRIGGER below fails when a trigger
                    // with the same name already exists.
                    try { stmnt.executeUpdate("DROP TRIGGER IF EXISTS trg_eracun_status_update;"); } catch (Exception e) { /* ignore */ }
                    try { stmnt.executeUpdate("DROP TRIGGER IF EXISTS trg_eracun_status_skladiste;"); } catch (Exception e) { /* ignore */ }
                    // Step 9: CREATE stored procedure sp_eracun_kopiraj_u_receiving
                    try { stmnt.executeUpdate("DROP PROCEDURE IF EXISTS sp_eracun_kopiraj_u_receiving;"); } catch (Exception e) { /* ignore */ }
                    // The procedure was dropped just before, since CREATE PROCEDURE fails on an
                    // existing name. The triggers are created only after this, so their CALL
                    // statements point to the new body.
                    try {
                        // For one eracun id, the procedure reads the status, br_racuna and
                        // tip_poruke, and counts stavke that have an article_id and are not yet
                        // done. It acts only when the status is in the FISCALIZATION set and that
                        // count is above 0. It then reuses the receiving noted 'ERACUN_ID:<id>',
                        // or creates one numbered 'STORNO-<id>' or 'ERAC-<id>' and dated by the
                        // newest pending stavka. Next it adds items for the pending stavke only,
                        // recomputes both totals from all of the receiving's items, and marks
                        // those stavke done, so a repeated call adds nothing.
                        stmnt.executeUpdate("CREATE PROCEDURE sp_eracun_kopiraj_u_receiving(IN p_eracun_id INT) " +
                                "BEGIN " +
                                "DECLARE v_receiving_id INT; " +
                                "DECLARE v_external_status VARCHAR(50); " +
                                "DECLARE v_tip_poruke VARCHAR(50); " +
                                "DECLARE v_eracun_date DATETIME; " +
                                "DECLARE v_br_racuna VARCHAR(100); " +
                                "DECLARE v_has_unprocessed INT DEFAULT 0; " +
                                "DECLARE v_is_storno TINYINT DEFAULT 0; " +
                                "SELECT external_status, br_racuna, tip_poruke INTO v_external_status, v_br_racuna, v_tip_poruke FROM eracun WHERE id = p_eracun_id; " +
                                "SELECT COUNT(*), MAX(created_at) INTO v_has_unprocessed, v_eracun_date FROM eracun_stavke " +
                                "WHERE eracun_id = p_eracun_id AND is_odradjeno_skladiste = 0 AND article_id IS NOT NULL; " +
                                "IF v_external_status IN ('FISCALIZATION:OK','FISCALIZATION_PAYMENT_REPORT:OK','FISCALIZATION_PAYMENT_REPORT:ERROR','FISCALIZATION_REJECTION_REPORT:OK','FISCALIZATION_REJECTION_REPORT:ERROR','FISCALIZATION_NOT_DELIVERED_REPORT:OK') " +
                                "AND v_has_unprocessed > 0 THEN " +
                                "IF v_tip_poruke = 'Storno' THEN SET v_is_storno = 1; END IF; " +
                                "SELECT id INTO v_receiving_id FROM receivings WHERE note = CONCAT('ERACUN_ID:', p_eracun_id) LIMIT 1; " +
                                "IF v_receiving_id IS NULL THEN " +
                                "INSERT INTO receivings (supplier_id, price_buy, price_sell, date, created, created_by, modified, modified_by, canceled, canceled_by, note, document_date, number, type, posted, broj_povratnica) " +
                                "VALUES (999, 0, 0, IFNULL(v_eracun_date, NOW()), NOW(), 'eracun_trigger', NOW(), 'eracun_trigger', 0, NULL, " +
                                "CONCAT('ERACUN_ID:', p_eracun_id), IFNULL(v_eracun_date, NOW()), CONCAT(IF(v_is_storno, 'STORNO-', 'ERAC-'), p_eracun_id), 6, 0, " +
                                "CONCAT(IFNULL(v_br_racuna, ''), ' - ', IFNULL(v_external_status, 'UNKNOWN'))); " +
                                "SET v_receiving_id = LAST_INSERT_ID(); " +
                                "END IF; " +
                                // Storno: amount je vec potpisan (pozitivan), dok race trebaju biti negativni povratnice
                                "INSERT INTO receiving_items (receiving_id, article_id, amount, price, price_buy, price_sell, discount) " +
                                "SELECT v_receiving_id, es.article_id, " +
                                "CASE WHEN v_is_storno = 1 THEN ABS(es.quantity) ELSE -1 * ABS(es.quantity) END, " +
                                "ABS(es.quantity) * es.price, es.price, es.price * (1 + IFNULL(es.vat_percentage, 25)/100), IFNULL(es.discount_percent, 0) " +
                                "FROM eracun_stavke es " +
                                "WHERE es.eracun_id = p_eracun_id AND es.article_id IS NOT NULL AND es.is_odradjeno_skladiste = 0; " +
                                "UPDATE receivings SET price_buy = (SELECT COALESCE(SUM(ABS(amount) * price_buy), 0) FROM receiving_items WHERE receiving_id = v_receiving_id), " +
                                "price_sell = (SELECT COALESCE(SUM(ABS(amount) * price_sell), 0) FROM receiving_items WHERE receiving_id = v_receiving_id) " +
                                "WHERE id = v_receiving_id; " +
                                "UPDATE eracun_stavke SET is_odradjeno_skladiste = 1 WHERE eracun_id = p_eracun_id AND is_odradjeno_skladiste = 0 AND article_id IS NOT NULL; " +
                                "END IF; " +
                                "END;");
                    } catch (Exception e) {
                        System.out.println("v460 step 9: " + e.getMessage());
                    }
                    // Step 10: Trigger 1 - after each eracun_stavke insert
                    try {
                        // Fires for each inserted stavka that has an article_id and is not yet
                        // done, and passes its eracun id. The procedure itself checks the status,
                        // so stavke inserted while the eracun is still outside the FISCALIZATION
                        // set are not copied by this call.
                        stmnt.executeUpdate("CREATE TRIGGER trg_eracun_stavke_insert " +
                                "AFTER INSERT ON eracun_stavke " +
                                "FOR EACH ROW " +
                                "BEGIN " +
                                "IF NEW.article_id IS NOT NULL AND NEW.is_odradjeno_skladiste = 0 THEN " +
                                "CALL sp_eracun_kopiraj_u_receiving(NEW.eracun_id); " +
                                "END IF; " +
                                "END;");
                    } catch (Exception e) {
                        System.out.println("v460 step 10: " + e.getMessage());
                    }
                    // Step 11: Trigger 2 - after eracun external_status update
                    try {
                        // Fires only when the status moves from NULL or a value outside the set
                        // into the set. A change between two statuses inside the set, such as
                        // FISCALIZATION:OK to FISCALIZATION_PAYMENT_REPORT:OK, does not call the
                        // procedure.
                        stmnt.executeUpdate("CREATE TRIGGER trg_eracun_status_update " +
                                "AFTER UPDATE ON eracun " +
                                "FOR EACH ROW " +
                                "BEGIN " +
                                "IF NEW.external_status IN ('FISCALIZATION:OK','FISCALIZATION_PAYMENT_REPORT:OK','FISCALIZATION_PAYMENT_REPORT:ERROR','FISCALIZATION_REJECTION_REPORT:OK','FISCALIZATION_REJECTION_REPORT:ERROR','FISCALIZATION_NOT_DELIVERED_REPORT:OK') " +
                                "AND (OLD.external_status IS NULL OR OLD.external_status NOT IN ('FISCALIZATION:OK','FISCALIZATION_PAYMENT_REPORT:OK','FISCALIZATION_PAYMENT_REPORT:ERROR','FISCALIZATION_REJECTION_REPORT:OK','FISCALIZATION_REJECTION_REPORT:ERROR','FISCALIZATION_NOT_DELIVERED_REPORT:OK')) THEN " +
                                "CALL sp_eracun_kopiraj_u_receiving(NEW.id); " +
                                "END IF; " +
                                "END;");
                    } catch (Exception e) {
                        System.out.println("v460 step 11: " + e.getMessage());
                    }
                    stmnt.close();
                    System.out.println("v460: E-Račun Skladište update završen.");
                } catch (Exception e) {
                    // Only failures outside the guarded steps reach here, such as getting no
                    // connection or no statement. The finally still closes the connection.
                    System.err.println("v460 failed: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        try { conn.close(); } catch (Exception ignore) {}
                    }
                }
                break;

            case 461: // E-Račun Skladište integration for UGO - uses product_items (normativ) instead of direct article match
                // Runs only when db.name is exactly 'ugo'. Here a stavka is matched by product_id
                // and expanded through its product_items rows instead of carrying its own
                // article_id, so one stavka can yield several item rows.
                if (!"ugo".equals(UgoConfig.read("db.name"))) {
                    System.out.println("v461: Preskačem E-Račun Skladište UGO update - ovo NIJE ugo shema (db.name != ugo).");
                    break;
                }
                System.out.println("v461: Izvršavam E-Račun Skladište update za UGO shemu (product_items normativ)...");
                try {
                    conn = DBConnectionPool.INSTANCE.connectionPool.getConnection();
                    // Autocommit and the per-step try blocks work as in case 460, so each step
                    // commits alone and a failed step only prints.
                    conn.setAutoCommit(true);
                    Statement stmnt = conn.createStatement();
                    // Step 1: broj_povratnica VARCHAR(255)
                    try {
                        stmnt.executeUpdate("ALTER TABLE receivings MODIFY COLUMN broj_povratnica VARCHAR(255);");
                    } catch (Exception e) {
                        System.out.println("v461 step 1: " + e.getMessage());
                    }
                    // Step 2: "E-Racun Skladiste" synthetic supplier id=999
                    try {
                        stmnt.executeUpdate("INSERT IGNORE INTO suppliers (id, name, address, city, phone, display, created, created_by, modified, modified_by, zip, oib, contact_person, bank_account, email, note) " +
                                "VALUES (999, 'E-Racun Skladiste', '', '', '', 'E-Racun Skladiste', NOW(), 'system', NOW(), 'system', '', '', '', '', '', 'Automatski kreiran za E-Racun povratnice');");
                    } catch (Exception e) {
                        System.out.println("v461 step 2: " + e.getMessage());
                    }
                    // Step 3: receiving_types 6 'Skladiste'
                    try {
                        stmnt.executeUpdate("INSERT IGNORE INTO receiving_types (id, name) VALUES (6, 'Skladiste');");
                    } catch (Exception e) {
                        System.out.println("v461 step 3: " + e.getMessage());
                    }
                    // Step 4: Backfill receivings from existing valid eracun rows (those with product_id set)
                    try {
                        // Only statuses of the procedure's FISCALIZATION set, as in case 460.
                        stmnt.executeUpdate("INSERT INTO receivings (supplier_id, price_buy, price_sell, date, created, created_by, modified, modified_by, canceled, canceled_by, note, document_date, number, type, posted, broj_povratnica) " +
                                "SELECT 999, 0, 0, IFNULL(e.created_at, NOW()), NOW(), 'eracun_migration', NOW(), 'eracun_migration', 0, NULL, " +
                                "CONCAT('ERACUN_ID:', e.id), IFNULL(e.created_at, NOW()), CONCAT('ERAC-', e.id), 6, 0, " +
                                "CONCAT(IFNULL(e.br_racuna, ''), ' - ', IFNULL(e.external_status, 'UNKNOWN')) " +
                                "FROM eracun e " +
                                "WHERE NOT EXISTS (SELECT 1 FROM receivings r WHERE r.note = CONCAT('ERACUN_ID:', e.id)) " +
                                "AND e.external_status IN ('FISCALIZATION:OK','FISCALIZATION_PAYMENT_REPORT:OK','FISCALIZATION_PAYMENT_REPORT:ERROR','FISCALIZATION_REJECTION_REPORT:OK','FISCALIZATION_REJECTION_REPORT:ERROR','FISCALIZATION_NOT_DELIVERED_REPORT:OK') " +
                                "AND EXISTS (SELECT 1 FROM eracun_stavke es WHERE es.eracun_id = e.id AND es.product_id IS NOT NULL);");
                    } catch (Exception e) {
                        System.out.println("v461 step 4: " + e.getMessage());
                    }
                    try {
                        stmnt.executeUpdate("UPDATE receivings SET posted = 1 WHERE supplier_id = 999 AND type = 6 AND posted = 0;");
                    } catch (Exception e) {
                        System.out.println("v461 step 4b: " + e.getMessage());
                    }
                    // Step 5: receiving_items - expand each eracun_stavke through product_items normativ
                    // For each (eracun_stavke with product_id, product_items row) pair, create
                    // a receiving_items row with absolute amount = pi.amount * es.quantity.
                    // Caveat: if MULTIPLE product_items rows point to the same article_id, their
                    // amounts SUM naturally (each gets its own row).
                    try {
                        // Storno: amount je vec potpisan (pozitivan), dok race trebaju biti negativni povratnice
                        stmnt.executeUpdate("INSERT INTO receiving_items (receiving_id, article_id, amount, price, price_buy, price_sell, discount) " +
                                "SELECT r.id, pi.article_id, " +
                                "CASE WHEN e.tip_poruke = 'Storno' THEN ABS(pi.amount * es.quantity) ELSE -1 * ABS(pi.amount * es.quantity) END, " +
                                "ABS(pi.amount * es.quantity) * a.price_buy, a.price_buy, a.price_sell, 0 " +
                                "FROM eracun_stavke es " +
                                "JOIN eracun e ON es.eracun_id = e.id " +
                                "JOIN receivings r ON r.note = CONCAT('ERACUN_ID:', e.id) " +
                                "JOIN product_items pi ON pi.product_id = es.product_id " +
                                "JOIN articles a ON a.id = pi.article_id " +
                                "WHERE es.product_id IS NOT NULL;");
                    } catch (Exception e) {
                        // Example for the insert above: a stavka with quantity 2 whose product has
                        // product_items rows for article A with amount 0.5 and article B with
                        // amount 1. On a normal invoice this gives item A with amount -1 and item
                        // B with amount -2. Both price_buy and price_sell come from the articles
                        // rows, not from the stavka, and discount is always 0. The price of A's
                        // row is 1 times A's price_buy.
                        System.out.println("v461 step 5: " + e.getMessage());
                    }
                    // Step 6: Recompute receiving header totals
                    try {
                        stmnt.executeUpdate("UPDATE receivings r " +
                                "SET price_buy = (SELECT COALESCE(SUM(ABS(ri.amount) * ri.price_buy), 0) FROM receiving_items ri WHERE ri.receiving_id = r.id), " +
                                "price_sell = (SELECT COALESCE(SUM(ABS(ri.amount) * ri.price_sell), 0) FROM receiving_items ri WHERE ri.receiving_id = r.id) " +
                                "WHERE r.supplier_id = 999 AND r.type = 6;");
                    } catch (Exception e) {
                        System.out.println("v461 step 6: " + e.getMessage());
                    }
                    // Step 6b: Update articles.amount - add received quantities (after normativ expansion) to warehouse stock
                    try {
                        // Stock changes per component article after the expansion. In the example
                        // above, the stock of A drops by 1 and the stock of B by 2, summed over
                        // every type 6 receiving of supplier 999.
                        stmnt.executeUpdate("UPDATE articles a " +
                                "JOIN (SELECT ri.article_id, SUM(ri.amount) as total_amount " +
                                "FROM receiving_items ri " +
                                "JOIN receivings r ON ri.receiving_id = r.id " +
                                "WHERE r.supplier_id = 999 AND r.type = 6 " +
                                "GROUP BY ri.article_id) tmp ON a.id = tmp.article_id " +
                                "SET a.amount = a.amount + tmp.total_amount;");
                    } catch (Exception e) {
                        System.out.println("v461 step 6b: " + e.getMessage());
                    }
                    // Step 7: Mark all processed eracun_stavke (rows with product_id, belonging to our receivings)
                    try {
                        // Marks stavke that have a product_id and whose eracun has a receiving
                        // with the matching note. A stavka whose product has no product_items row
                        // is also marked, even though step 5's inner joins gave it no item.
                        stmnt.executeUpdate("UPDATE eracun_stavke es " +
                                "JOIN eracun e ON es.eracun_id = e.id " +
                                "JOIN receivings r ON r.note = CONCAT('ERACUN_ID:', e.id) " +
                                "SET es.is_odradjeno_skladiste = 1 " +
                                "WHERE es.product_id IS NOT NULL AND (es.is_odradjeno_skladiste IS NULL OR es.is_odradjeno_skladiste = 0);");
                    } catch (Exception e) {
                        System.out.println("v461 step 6b: " + e.getMessage());
                    }
                    // Step 8: Drop any older triggers if present
                    try { stmnt.executeUpdate("DROP TRIGGER IF EXISTS trg_eracun_stavke_insert;"); } catch (Exception e) { /* ignore */ }
                    try { stmnt.executeUpdate("DROP TRIGGER IF EXISTS trg_eracun_status_update;"); } catch (Exception e) { /* ignore */ }
                    try { stmnt.executeUpdate("DROP TRIGGER IF EXISTS trg_eracun_status_skladiste;"); } catch (Exception e) { /* ignore */ }
                    // Step 9: CREATE stored procedure sp_eracun_kopiraj_u_receiving using product_items normativ
                    try { stmnt.executeUpdate("DROP PROCEDURE IF EXISTS sp_eracun_kopiraj_u_receiving;"); } catch (Exception e) { /* ignore */ }
                    try {
                        // Follows the same flow as the procedure of case 460 and uses the same
                        // name, so whichever case ran last defines it. It counts and marks stavke
                        // by product_id and expands them through product_items joined to articles,
                        // taking prices from articles and using a discount of 0. A pending stavka
                        // with no product_items row is marked done without adding an item.
                        stmnt.executeUpdate("CREATE PROCEDURE sp_eracun_kopiraj_u_receiving(IN p_eracun_id INT) " +
                                "BEGIN " +
                                "DECLARE v_receiving_id INT; " +
                                "DECLARE v_external_status VARCHAR(50); " +
                                "DECLARE v_tip_poruke VARCHAR(50); " +
                                "DECLARE v_eracun_date DATETIME; " +
                                "DECLARE v_br_racuna VARCHAR(100); " +
                                "DECLARE v_has_unprocessed INT DEFAULT 0; " +
                                "DECLARE v_is_storno TINYINT DEFAULT 0; " +
                                "SELECT external_status, br_racuna, tip_poruke INTO v_external_status, v_br_racuna, v_tip_poruke FROM eracun WHERE id = p_eracun_id; " +
                                "SELECT COUNT(*), MAX(created_at) INTO v_has_unprocessed, v_eracun_date FROM eracun_stavke " +
                                "WHERE eracun_id = p_eracun_id AND is_odradjeno_skladiste = 0 AND product_id IS NOT NULL; " +
                                "IF v_external_status IN ('FISCALIZATION:OK','FISCALIZATION_PAYMENT_REPORT:OK','FISCALIZATION_PAYMENT_REPORT:ERROR','FISCALIZATION_REJECTION_REPORT:OK','FISCALIZATION_REJECTION_REPORT:ERROR','FISCALIZATION_NOT_DELIVERED_REPORT:OK') " +
                                "AND v_has_unprocessed > 0 THEN " +
                                "IF v_tip_poruke = 'Storno' THEN SET v_is_storno = 1; END IF; " +
                                "SELECT id INTO v_receiving_id FROM receivings WHERE note = CONCAT('ERACUN_ID:', p_eracun_id) LIMIT 1; " +
                                "IF v_receiving_id IS NULL THEN " +
                                "INSERT INTO receivings (supplier_id, price_buy, price_sell, date, created, created_by, modified, modified_by, canceled, canceled_by, note, document_date, number, type, posted, broj_povratnica) " +
                                "VALUES (999, 0, 0, IFNULL(v_eracun_date, NOW()), NOW(), 'eracun_trigger', NOW(), 'eracun_trigger', 0, NULL, " +
                                "CONCAT('ERACUN_ID:', p_eracun_id), IFNULL(v_eracun_date, NOW()), CONCAT(IF(v_is_storno, 'STORNO-', 'ERAC-'), p_eracun_id), 6, 0, " +
                                "CONCAT(IFNULL(v_br_racuna, ''), ' - ', IFNULL(v_external_status, 'UNKNOWN'))); " +
                                "SET v_receiving_id = LAST_INSERT_ID(); " +
                                "END IF; " +
                                // Storno: amount je vec potpisan (pozitivan), dok race trebaju biti negativni povratnice
                                "INSERT INTO receiving_items (receiving_id, article_id, amount, price, price_buy, price_sell, discount) " +
                                "SELECT v_receiving_id, pi.article_id, " +
                                "CASE WHEN v_is_storno = 1 THEN ABS(pi.amount * es.quantity) ELSE -1 * ABS(pi.amount * es.quantity) END, " +
                                "ABS(pi.amount * es.quantity) * a.price_buy, a.price_buy, a.price_sell, 0 " +
                                "FROM eracun_stavke es " +
                                "JOIN product_items pi ON pi.product_id = es.product_id " +
                                "JOIN articles a ON a.id = pi.article_id " +
                                "WHERE es.eracun_id = p_eracun_id AND es.product_id IS NOT NULL AND es.is_odradjeno_skladiste = 0; " +
                                "UPDATE receivings SET price_buy = (SELECT COALESCE(SUM(ABS(amount) * price_buy), 0) FROM receiving_items WHERE receiving_id = v_receiving_id), " +
                                "price_sell = (SELECT COALESCE(SUM(ABS(amount) * price_sell), 0) FROM receiving_items WHERE receiving_id = v_receiving_id) " +
                                "WHERE id = v_receiving_id; " +
                                "UPDATE eracun_stavke SET is_odradjeno_skladiste = 1 WHERE eracun_id = p_eracun_id AND is_odradjeno_skladiste = 0 AND product_id IS NOT NULL; " +
                                "END IF; " +
                                "END;");
                    } catch (Exception e) {
                        System.out.println("v461 step 9: " + e.getMessage());
                    }
                    // Step 10: Trigger 1 - after each eracun_stavke insert
                    try {
                        // Fires for each inserted stavka that has a product_id and is not yet
                        // done. As in case 460, the procedure decides by status whether anything
                        // is copied.
                        stmnt.executeUpdate("CREATE TRIGGER trg_eracun_stavke_insert " +
                                "AFTER INSERT ON eracun_stavke " +
                                "FOR EACH ROW " +
                                "BEGIN " +
                                "IF NEW.product_id IS NOT NULL AND NEW.is_odradjeno_skladiste = 0 THEN " +
                                "CALL sp_eracun_kopiraj_u_receiving(NEW.eracun_id); " +
                                "END IF; " +
                                "END;");
                    } catch (Exception e) {
                        System.out.println("v461 step 10: " + e.getMessage());
                    }
                    // Step 11: Trigger 2 - after eracun external_status update
                    try {
                        // Fires only on a move from NULL or a status outside the set into the set,
                        // so a later status change within the set does not call the procedure.
                        stmnt.executeUpdate("CREATE TRIGGER trg_eracun_status_update " +
                                "AFTER UPDATE ON eracun " +
                                "FOR EACH ROW " +
                                "BEGIN " +
                                "IF NEW.external_status IN ('FISCALIZATION:OK','FISCALIZATION_PAYMENT_REPORT:OK','FISCALIZATION_PAYMENT_REPORT:ERROR','FISCALIZATION_REJECTION_REPORT:OK','FISCALIZATION_REJECTION_REPORT:ERROR','FISCALIZATION_NOT_DELIVERED_REPORT:OK') " +
                                "AND (OLD.external_status IS NULL OR OLD.external_status NOT IN ('FISCALIZATION:OK','FISCALIZATION_PAYMENT_REPORT:OK','FISCALIZATION_PAYMENT_REPORT:ERROR','FISCALIZATION_REJECTION_REPORT:OK','FISCALIZATION_REJECTION_REPORT:ERROR','FISCALIZATION_NOT_DELIVERED_REPORT:OK')) THEN " +
                                "CALL sp_eracun_kopiraj_u_receiving(NEW.id); " +
                                "END IF; " +
                                "END;");
                    } catch (Exception e) {
                        System.out.println("v461 step 11: " + e.getMessage());
                    }
                    stmnt.close();
                    System.out.println("v461: E-Račun Skladište UGO update završen.");
                } catch (Exception e) {
                    System.err.println("v461 failed: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        try { conn.close(); } catch (Exception ignore) {}
                    }
                }
                break;
        }

        // Stays false on every path that reaches it; the only true result comes from case 365's
        // early return.
        return refreshOptionsNeeded;
    }
    /**
     * Maps each data version to its SQL statements. run and printUpdateQueries walk it, and
     * getLastUpdateVersion reads its largest key.
     */
    private Map<Integer, ArrayList<String>> updates;

    /**
     * Holds the stored app.ver after run reads it, possibly lowered by the two repair checks. It
     * stays at Integer.MAX_VALUE when no app.ver row exists, so no entry counts as newer and
     * nothing runs.
     */
    private int version = Integer.MAX_VALUE;

    /**
     * Passed to Utils.reboot after an update. It is 1 unless the three-argument constructor sets
     * it.
     */
    private int programID = 1;

    /**
     * When false, run skips the SQL statements but still runs codeUpdates and advances app.ver.
     */
    private boolean isGlavnaKasa = true;

    /**
     * @param programID    1 restaurant, 2 retail (the program restarted after an update)
     * @param isGlavnaKasa only the main register runs the SQL of an update
     * @param restricted   true when an old year's database is open
     */
    public DBUpdater(int programID, boolean isGlavnaKasa, boolean restricted) {
        this.programID = programID;
        this.isGlavnaKasa = isGlavnaKasa;
        this.restricted = restricted;
        // Every instance builds its own map here, so both constructors must call this before run
        // or printUpdateQueries use it.
        fillUpdates();
    }

    /**
     * Used by main. It keeps the defaults: programID 1, main register, not restricted.
     */
    public DBUpdater() {
        fillUpdates();
    }

    /**
     * The changes of each data version, in ascending order. Versions with no SQL still run their
     * code update.
     */
    private void fillUpdates() {
        // A TreeMap iterates its keys in ascending numeric order whatever order the put calls come
        // in. A second put with the same key would replace the earlier list.
        updates = new TreeMap<Integer, ArrayList<String>>();

        // kr=1 in the local config of every register
        updates.put(365, new ArrayList<String>());

        // prices in the second currency
        updates.put(386, new ArrayList<String>());

        // E-RACUN
        updates.put(434, new ArrayList<String>(Arrays.asList(
                "CREATE TABLE IF NOT EXISTS eracun ("
                + " id INT AUTO_INCREMENT PRIMARY KEY, document_id VARCHAR(100), status VARCHAR(50),"
                + " br_racuna VARCHAR(100), tip_poruke VARCHAR(50), reference VARCHAR(100), ubl_xml LONGTEXT,"
                + " oib_receiver VARCHAR(20), name_receiver VARCHAR(255), nacin_placanja VARCHAR(10),"
                + " general_note TEXT, operator_id VARCHAR(20), operator_name VARCHAR(255),"
                + " internal_status VARCHAR(50), external_status VARCHAR(50), error_message TEXT,"
                + " error_code VARCHAR(50), iznos DECIMAL(15,2), fiscalization_response_id VARCHAR(100),"
                + " fiscalization_successful TINYINT(1), fiscalization_error_code VARCHAR(50),"
                + " fiscalization_error_message TEXT, sent_at DATETIME, created_at DATETIME, updated_at DATETIME,"
                + " KEY idx_eracun_document (document_id), KEY idx_eracun_br_racuna (br_racuna)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4")));
        // is_odradjeno_skladiste defaults to 0. The triggers and procedures of 460 and 461 test
        // that value to find stavke not yet copied.
        updates.put(435, new ArrayList<String>(Arrays.asList(
                "CREATE TABLE IF NOT EXISTS eracun_stavke ("
                + " id INT AUTO_INCREMENT PRIMARY KEY, eracun_id INT NOT NULL, product_id INT, article_id INT,"
                + " quantity DECIMAL(15,4), price DECIMAL(15,4), line_extension_amount DECIMAL(15,2),"
                + " vat_percentage DECIMAL(5,2), discount_percent DECIMAL(5,2),"
                + " is_odradjeno_skladiste TINYINT NOT NULL DEFAULT 0, created_at DATETIME,"
                + " KEY idx_eracun_stavke_eracun (eracun_id)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4")));
        updates.put(436, new ArrayList<String>(Arrays.asList(
                "ALTER TABLE sales ADD COLUMN eracun_id INT")));

        // KPD classification of products and articles
        updates.put(444, new ArrayList<String>(Arrays.asList(
                "ALTER TABLE products ADD COLUMN kpd VARCHAR(20)",
                "ALTER TABLE articles ADD COLUMN kpd VARCHAR(20)")));
        // kpd and kpdDostava are separate versions. When run repeats from 443, the
        // duplicate-column error for kpd is not printed, but the one for kpdDostava is.
        updates.put(445, new ArrayList<String>(Arrays.asList(
                "ALTER TABLE products ADD COLUMN kpdDostava VARCHAR(20)",
                "ALTER TABLE articles ADD COLUMN kpdDostava VARCHAR(20)")));

        // UN/ECE unit codes
        updates.put(447, new ArrayList<String>(Arrays.asList(
                "ALTER TABLE products ADD COLUMN unts VARCHAR(10)")));
        // run's 447/448 check counts this column and the one from 447 together and expects 2.
        updates.put(448, new ArrayList<String>(Arrays.asList(
                "ALTER TABLE articles ADD COLUMN unts VARCHAR(10)")));

        // E-Racun Skladiste, retail and restaurant variants
        updates.put(460, new ArrayList<String>());
        // Both 460 and 461 run on every schema. Each one checks db.name, so only one of them does
        // anything on a given database.
        updates.put(461, new ArrayList<String>());
    }

    /**
     * Changes bound to a date rather than to a data version. This release has none.
     *
     * @return true when one ran
     */
    private boolean dateUpdates() {
        return false;
    }

    /**
     * Tells the user that the program was updated and starts again.
     */
    private void onUpdate() {
        // The version printed is the largest key in the map, not a value read from the database,
        // so it shows the top version even when some statements failed.
        System.out.println("Database updated to version " + getLastUpdateVersion());
        // showMessageDialog is modal and blocks until the user closes it, so run's restart waits
        // for that confirmation.
        JOptionPane.showMessageDialog(null, Language.get("Molimo isprintajte jedan račun i provjerite poreze") + "\n"
                + Language.get("Program se gasi te ga pokrenite PONOVNO.") + "\n" + Language.get("Hvala!"));
    }

    /**
     * Prints only, touching no database. Unlike run, it includes the given version itself.
     * Example: 445 prints 445, 447, 448, 460 and 461; versions with an empty list print just their
     * header and a blank line.
     */
    public void printUpdateQueries(int version) {

        ArrayList queries = null;
        for (Map.Entry<Integer, ArrayList<String>> entry : updates.entrySet()) {
            if (entry.getKey() >= version) {
                queries = entry.getValue();

                System.out.println("-- update " + entry.getKey());
                for (int i = 0; i < queries.size(); i++) {
                    // The stored statements carry no terminator, so one is added to separate them
                    // in the printed script.
                    System.out.println(queries.get(i) + ";");
                }

                System.out.println();
            }
        }
    }

    /**
     * Reads and writes app.ver on one pooled connection, while the code updates use connections of
     * their own. After the connection is closed, it restarts only when at least one version or the
     * date check ran.
     */
    public void run() {
        ArrayList queries = null;
        boolean updated = false;

        Connection conn = null;
        try {
            conn = DBConnectionPool.INSTANCE.connectionPool.getConnection();
            // Autocommit commits each statement at once, including every app.ver write, so work
            // finished before a failure stays in place.
            conn.setAutoCommit(true);

            Statement stmntVersion = conn.createStatement();
            // The version is stored as text in settings.value. A non-numeric value throws into the
            // outer catch before any update runs.
            ResultSet rsVersion = stmntVersion.executeQuery("SELECT * FROM settings WHERE name='app.ver' LIMIT 1");
            if (rsVersion.next()) {
                version = Integer.parseInt(rsVersion.getString("value"));
            }
            rsVersion.close();
            stmntVersion.close();

            // KRITICNO: Ako je verzija 441, provjeri da li 'eracun' tablica postoji
            if (version == 441) {
                // Checks exactly 441 only. By then the eracun table from 434 should exist, and if
                // it does not, app.ver is set back to 433 both in the database and in version. The
                // loop then repeats 434 and every version after it. 434 and 435 use IF NOT EXISTS,
                // while 436 fails on an existing sales column and that error is printed.
                Statement stmntCheck = conn.createStatement();
                
                // Provjeri da li 'eracun' tablica postoji
                ResultSet rs1 = stmntCheck.executeQuery("SELECT COUNT(*) as cnt FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = 'eracun'");
                // information_schema is filtered by DATABASE(), so the count covers only the
                // schema this connection uses.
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
                // Counts unts columns in products and articles of the current schema and resets
                // when fewer than 2 exist. Example: products has unts and articles lacks it, so
                // cnt is 1 and app.ver goes back to 443. Then 444, 445, 447, 448 and all later
                // versions run again.
                Statement stmntCheck = conn.createStatement();
                
                // Provjeri da li 'unts' kolona postoji u 'products' i/ili 'articles' tablicama
                ResultSet rs1 = stmntCheck.executeQuery("SELECT COUNT(*) as cnt FROM information_schema.columns WHERE table_schema = DATABASE() AND column_name = 'unts' AND table_name IN ('products', 'articles')");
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
                    System.out.println("KRITICNO: Verzija 447 ili 448 detektirana - polje 'unts' ne postoji u products/articles tablicama!");
                    System.out.println("Pokrecem ponovno update-e od verzije 443!");
                    Statement stmntReset = conn.createStatement();
                    // The reset is written before the loop starts, so if the loop stops early, the
                    // next start repeats from 443 again.
                    stmntReset.executeUpdate("UPDATE settings SET `value`='443' WHERE name='app.ver'");
                    stmntReset.close();
                    version = 443;
                }
            }

            Statement stmnt = conn.createStatement();
            for (Map.Entry<Integer, ArrayList<String>> entry : updates.entrySet()) {
                // The stored version is already applied, so only larger keys run. Each one sets
                // updated even when its list is empty or this is not the main register, so any
                // pending version leads to a restart.
                if (entry.getKey() > version) {
                    System.out.println("Executing updates for version: " + entry.getKey());
                    updated = true;

                    // Only the main register executes SQL. Every register still runs codeUpdates
                    // and writes app.ver below.
                    if (isGlavnaKasa) {
                        queries = entry.getValue();

                        for (int i = 0; i < queries.size(); i++) {
                            try {
                                // Each statement has its own try, so a failing ALTER, for example
                                // on a column that already exists, does not stop the rest of the
                                // version or the loop. Messages containing the duplicate kpd
                                // column text are not printed; any other message is, including a
                                // null one.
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
                    // codeUpdates runs after the SQL of the same version, and its result can only
                    // add to updated, never clear it.
                    updated = updated || codeUpdated;

                    // Written after every version, whether or not its statements failed. If a
                    // later step throws into the outer catch, the next start resumes after the
                    // last version written here.
                    stmnt.executeUpdate("UPDATE settings SET `value`='" + entry.getKey() + "' WHERE name='app.ver';");
                }
            }

            stmnt.close();

            // Runs after the version loop, but only when nothing above threw.
            boolean dateUpdated = dateUpdates();
            updated = updated || dateUpdated;
        } catch (Exception e) {
            System.out.println(e.getMessage());

            e.printStackTrace();

            // The failure is also logged at SEVERE under the UgoDesktopView logger name.
            Logger.getLogger(UgoDesktopView.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }

        // updated can be true even when the outer catch ran, so a partial run still shows the
        // dialog and restarts.
        if (updated) {
            onUpdate();

            Utils.reboot(programID);
        }
    }

    /**
     * Empties receivings, sales, customers, suppliers and a set of log and kitchen tables, sets
     * article stock to 0, and restarts. It is static and does not use the update map.
     */
    public static void reinitDatabase() {
        // Each line holds one statement; the split below turns every line into its own batch
        // entry.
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
            // Commits and closes the ActiveJDBC connection bound to this thread before the tables
            // are emptied on a separate pooled connection.
            Base.commitTransaction();
            Base.close();

            conn = DBConnectionPool.INSTANCE.connectionPool.getConnection();
            conn.setAutoCommit(true);

            Statement stmnt = conn.createStatement();

            // String.split drops the empty string after the final newline, so no empty batch entry
            // is added. Entries run in the listed order: receiving_items goes before receivings,
            // and sales with a sale_id_storno go before the remaining sales.
            for (String s : resetSQL.split("\n")) {
                stmnt.addBatch(s);
            }

            // When an entry fails, executeBatch throws and the catch only prints it, so the
            // restart below does not happen.
            stmnt.executeBatch();

            stmnt.close();

            conn.close();

            // Restarts using the boolean from UgoConfig.isUgo, whereas run passes its numeric
            // programID.
            Utils.reboot(UgoConfig.isUgo.booleanValue());

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (conn != null) {
                try { conn.close(); } catch (Exception ignore) {}
            }
        }

    }

    public int getLastUpdateVersion() {
        // Gives the largest version key, currently 461. fillUpdates always puts entries, so the
        // map is never empty here.
        return Collections.max(updates.keySet());
    }

    public static void main(String[] args) {
        // The optional first argument is a data version; without it, 0 prints every stored update.
        // A non-numeric argument throws NumberFormatException.
        int version = 0;
        if (args.length > 0)
            version = Integer.parseInt(args[0]);

        new DBUpdater().printUpdateQueries(version);

        System.out.println("####################################");

        // Runs codeUpdates for exactly that version with the default flags on the pool's database.
        // With 0, or a version that has no case, it does nothing.
        new DBUpdater().codeUpdates(version);
    }
}
