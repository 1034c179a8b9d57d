package psi.bioreactor.server.db;

import java.sql.Connection;
import java.sql.SQLException;

import psi.bioreactor.db.SqlBuilder;

/**
 * Postgres database manager
 *
 */
public class Postgres extends DatabaseSupport {

    /**
     * Default PostgreSQL port. The host and database name go into the URL unchanged.
     */
    private static final int PORT=5432;

    public Postgres() {
        this("localhost", "brdb");
    }

    public Postgres(String host, String db) {
        this(host, db, "", "");
    }

    /**
     * Empty user and password strings are passed to the driver as given.
     */
    public Postgres(String host, String db, String user, String pwd) {
        super("jdbc:postgresql://" + host + ":" + PORT + "/" + db, user, pwd);
    }

    @Override
    protected void backupImpl(Connection conn, String file) throws SQLException {
    }

    @Override
    protected String getDriverClassName() {
        return "org.postgresql.Driver";
    }

    @Override
    public SqlBuilder createSqlBuilder() {
        return new SqlBuilder();
    }

}
