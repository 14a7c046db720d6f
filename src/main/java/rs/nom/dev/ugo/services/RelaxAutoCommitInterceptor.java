package rs.nom.dev.ugo.services;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Properties;

import com.mysql.cj.MysqlConnection;
import com.mysql.cj.jdbc.interceptors.ConnectionLifecycleInterceptor;
import com.mysql.cj.log.Log;

/**
 * What the pool's relaxAutoCommit asks of the driver, which the MySQL driver no longer offers: a
 * commit or rollback on a connection in autocommit mode does nothing, instead of failing. The
 * program commits after saving whether or not it opened a transaction.
 */
public class RelaxAutoCommitInterceptor implements ConnectionLifecycleInterceptor {

    private Connection connection;

    @Override
    public ConnectionLifecycleInterceptor init(MysqlConnection conn, Properties props, Log log) {
        connection = (Connection) conn;
        return this;
    }

    /**
     * False stops the driver's commit or rollback, which autocommit has already done.
     */
    private boolean inTransaction() throws SQLException {
        return !connection.getAutoCommit();
    }

    @Override
    public boolean commit() throws SQLException {
        return inTransaction();
    }

    @Override
    public boolean rollback() throws SQLException {
        return inTransaction();
    }

    @Override
    public boolean rollback(Savepoint savepoint) throws SQLException {
        return inTransaction();
    }

    @Override
    public boolean setAutoCommit(boolean flag) {
        return true;
    }

    @Override
    public boolean setDatabase(String database) {
        return true;
    }

    @Override
    public boolean transactionBegun() {
        return true;
    }

    @Override
    public boolean transactionCompleted() {
        return true;
    }

    @Override
    public void close() {
    }

    @Override
    public void destroy() {
    }
}
