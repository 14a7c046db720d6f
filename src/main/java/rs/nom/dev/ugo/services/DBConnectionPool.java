package rs.nom.dev.ugo.services;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;
import javax.swing.JOptionPane;

import rs.nom.dev.ugo.UgoConfig;

/**
 * Eagerly created singleton: the pool is built once, when the class is first loaded, so the db.*
 * config values must be readable by then.
 */
public class DBConnectionPool {
    public static final DBConnectionPool INSTANCE = new DBConnectionPool();
    public DataSource connectionPool;
    
    private DBConnectionPool() {
        try {
            HikariDataSource ds = new HikariDataSource();
            ds.setJdbcUrl("jdbc:mysql://"+UgoConfig.read("db.host")+"/"+UgoConfig.read("db.name")+"?zeroDateTimeBehavior=convertToNull&useInformationSchema=true&nullCatalogMeansCurrent=true");
            System.out.println("Postavke su: "+ds.getJdbcUrl().toString());
            ds.setUsername(UgoConfig.read("db.user"));
            ds.setPassword(UgoConfig.read("db.pass"));
            ds.addDataSourceProperty("characterEncoding","utf8");
            ds.addDataSourceProperty("useUnicode","true");
            ds.addDataSourceProperty("relaxAutoCommit","true");
            ds.setAutoCommit(true);
            this.connectionPool = ds;
        } catch (Exception ex) {
            System.out.println("Ovdje je greska za hikari");
            // Any failure while building the pool shows a dialog and ends the process with status
            // 1, so no caller continues after a failed build.
            JOptionPane.showMessageDialog(null, "Database connection error: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }
}
