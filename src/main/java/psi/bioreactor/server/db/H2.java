/*
 * Connects to an H2 server over TCP and implements backup with H2's BACKUP TO statement. By
 * default it uses host localhost, database brdb and empty credentials.
 */
package psi.bioreactor.server.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import psi.bioreactor.db.SqlBuilder;

/**
 * H2 database manager
 *
 */
public class H2 extends DatabaseSupport {

    private static final int PORT=9092;

    public H2() {
        this("localhost", "brdb");
    }

    public H2(String host, String db) {
        this(host, db, "", "");
    }

    public H2(String host, String db, String user, String pwd) {
        // The port is fixed and only the host and database name vary, e.g.
        // jdbc:h2:tcp:localhost:9092/brdb.
        super("jdbc:h2:tcp:" + host + ":" + PORT + "/" + db, user, pwd);
    }

    @Override
    protected void backupImpl(Connection conn, String file) throws SQLException {
        // escape single quotes so the file name stays inside the SQL string literal
        final String escapedFile = file == null ? null : file.replace("'", "''");
        // A null file name becomes the text null inside the quotes.
        final String sql = "BACKUP TO '"+escapedFile+"'";
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    @Override
    protected String getDriverClassName() {
        return "org.h2.Driver";
    }

    @Override
    public SqlBuilder createSqlBuilder() {
        return new SqlBuilder();
    }

}
