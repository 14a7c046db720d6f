/*
 * Builds the single shared Hikari connection pool for a MySQL database from the db.host, db.name,
 * db.user and db.pass config keys, and exposes it through the static INSTANCE's connectionPool
 * field. Every connection the pool hands out is wrapped in a dynamic proxy. The proxy forwards
 * each call to the pooled connection and turns autocommit back on after a successful no-argument
 * commit or rollback. If reading or applying the settings throws, an error dialog is shown and the
 * JVM exits with status 1.
 */
package rs.nom.dev.ugo.services;

import com.zaxxer.hikari.HikariDataSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import javax.sql.DataSource;
import javax.swing.JOptionPane;

import rs.nom.dev.ugo.UgoConfig;

public class DBConnectionPool {
    /**
     * Created eagerly during class initialisation, so the first touch of DBConnectionPool builds
     * the pool.
     */
    public static final DBConnectionPool INSTANCE = new DBConnectionPool();
    public DataSource connectionPool;
    
    private DBConnectionPool() {
        try {
            HikariDataSource ds = new HikariDataSource() {
                // ActiveJDBC's commitTransaction and rollbackTransaction leave autocommit off: it
                // goes back on when a transaction ends, so later plain writes commit at once and
                // reads see what other programs committed.
                @Override
                public Connection getConnection() throws SQLException {
                    Connection c = super.getConnection();
                    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
                            (proxy, m, args) -> {
                                try {
                                    Object result = m.invoke(c, args);
                                    // args == null matches only commit() and rollback() with no
                                    // arguments; rollback(Savepoint) carries an argument, so
                                    // autocommit is left as it was.
                                    if (args == null && (m.getName().equals("commit") || m.getName().equals("rollback"))) {
                                        // Reached only when the forwarded call returned normally;
                                        // a failed commit goes to the catch and autocommit is not
                                        // changed.
                                        c.setAutoCommit(true);
                                    }
                                    return result;
                                } catch (InvocationTargetException e) {
                                    // Rethrowing the cause lets callers see the driver's own
                                    // SQLException instead of a reflection wrapper.
                                    throw e.getCause();
                                }
                            });
                }
            };
            ds.setJdbcUrl("jdbc:mysql://"+UgoConfig.read("db.host")+"/"+UgoConfig.read("db.name")+"?zeroDateTimeBehavior=convertToNull&useInformationSchema=true&nullCatalogMeansCurrent=true");
            System.out.println("Postavke su: "+ds.getJdbcUrl().toString());
            ds.setUsername(UgoConfig.read("db.user"));
            ds.setPassword(UgoConfig.read("db.pass"));
            ds.addDataSourceProperty("characterEncoding","utf8");
            ds.addDataSourceProperty("useUnicode","true");
            ds.addDataSourceProperty("relaxAutoCommit","true");
            // Pooled connections start in autocommit mode, which matches the state the proxy
            // restores after each transaction.
            ds.setAutoCommit(true);
            this.connectionPool = ds;
        } catch (Exception ex) {
            System.out.println("Ovdje je greska za hikari");
            JOptionPane.showMessageDialog(null, "Database connection error: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }
}
