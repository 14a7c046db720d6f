package rs.nom.dev.ugo.util;

import java.awt.Color;
import java.awt.Font;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import rs.nom.dev.ugo.services.DBConnectionPool;

/**
 * Start-up checks of the stored receipts. They report and never throw, so start-up goes on.
 */
public class ValidityChecks {

    /**
     * Receipts are numbered from 1 each year, so the sales table must hold one year only (the year
     * hand-over moves the old one out). Receipts of several years in it get a red warning.
     */
    public static void checkReceiptsMultipleYears() {
        try (Connection conn = DBConnectionPool.INSTANCE.connectionPool.getConnection();
                Statement stmnt = conn.createStatement();
                ResultSet rs = stmnt.executeQuery("SELECT COUNT(DISTINCT YEAR(date)) FROM sales")) {
            if (rs.next() && rs.getInt(1) > 1) {
                JLabel label = new JLabel("<html>" + Language.get("IMATE KRITIČNU GREŠKU") + "<br>"
                        + Language.get("NAZOVITE PODRŠKU") + "<br>" + Language.get("KAKO NE BI PLATILI KAZNU !!!") + "</html>");
                label.setFont(new Font("Arial", Font.BOLD, 36));
                label.setForeground(Color.RED);
                JOptionPane.showMessageDialog(null, label, Language.get("Greška"), JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
