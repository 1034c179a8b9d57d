/*
 * Holds the machinery shared by the database managers: the schema as ordered column maps, opening
 * and closing a pool plus one main connection, a read/write lock, and statement helpers. open()
 * must succeed before createConnection or inMaintenanceCheck will pass; it builds the tables, an
 * index and a view on a fresh connection and assigns connection and dataSource only after all of
 * that worked, so a failed open leaves both fields as they were. close() clears dataSource before
 * closing anything, so new callers fail at once. The lock methods only lock and unlock; callers
 * must pair them, as nothing here takes the lock itself.
 */
package psi.bioreactor.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Base of the database managers: the connection pool, the schema, the read/write lock and the
 * statement helpers. The column maps are the schema: column name to SQL type, in the order in which
 * values are bound.
 */
public abstract class DatabaseCore {
  private static final Logger logger = Logger.getLogger(DatabaseCore.class.getName());

  private static final String ID = "SERIAL PRIMARY KEY";
  /**
   * The *_REF types tie a child row to its parent, so deleting an experiment, calibration or
   * protocol also deletes the rows that point at it.
   */
  private static final String EXP_REF = "INTEGER REFERENCES exp_table(exp_id) ON DELETE CASCADE";
  private static final String CALIB_REF = "INTEGER REFERENCES calib_table(calib_id) ON DELETE CASCADE";
  private static final String PROTO_REF = "INTEGER REFERENCES proto_table(proto_id) ON DELETE CASCADE";
  private static final String INT = "INTEGER";
  private static final String LONG = "BIGINT";
  private static final String DOUBLE = "DOUBLE PRECISION";
  private static final String TIME = "TIMESTAMP";
  private static final String S256 = "VARCHAR(256)";
  private static final String S80 = "VARCHAR(80)";

  /**
   * proto_id here is a plain INTEGER with no reference, so deleting a protocol leaves its
   * experiments in place.
   */
  public static final Map<String, String> EXP_COLUMNS = columns("exp_id", ID, "name", S256, "group_name", S256,
      "start", TIME, "started_by", INT, "duration", INT, "termination", S256, "stopped_by", INT, "proto_id", INT,
      "planned_duration", INT, "notes", "VARCHAR(4096)", "inoculum", S256, "organism", S256, "medium", S256,
      "gassing", S256);
  public static final Map<String, String> EXP_ACC_COLUMNS = columns("acc_id", ID, "exp_id", EXP_REF,
      "dev_id", LONG, "key", S80, "name", S80, "color", INT, "unit", "VARCHAR(32)", "line", INT,
      "fmt", "VARCHAR(8)", "sort", INT, "type", "SMALLINT");
  /**
   * data_table has no id of its own; rows are looked up through the (exp_id, acc_id, time) index
   * made in open(), and acc_id is a plain INTEGER, not a reference to exp_acc_table.
   */
  public static final Map<String, String> EXP_DATA_COLUMNS = columns("exp_id", EXP_REF, "acc_id", INT,
      "time", INT, "value", DOUBLE, "info", S80);
  public static final Map<String, String> EXP_EVENT_COLUMNS = columns("event_id", ID, "exp_id", EXP_REF,
      "time", INT, "user_id", INT, "type", "VARCHAR(32)", "message", "VARCHAR(1024)", "editable", "BOOLEAN");
  /**
   * Link table between experiments and protocols; a row goes away when either side is deleted.
   */
  public static final Map<String, String> EXP_PROTO_COLUMNS = columns("exp_id", EXP_REF, "proto_id", PROTO_REF,
      "duration", INT);
  public static final Map<String, String> DEVICE_COLUMNS = columns("exp_id", EXP_REF, "dev_id", LONG,
      "prop_name", S256, "prop_value", "VARCHAR(4096)");
  public static final Map<String, String> CALIB_COLUMNS = columns("calib_id", ID, "user_id", INT,
      "calib_key", S80, "acc_key", S80, "calib_name", S80, "acc_sn", "VARCHAR(24)", "dev_id", LONG,
      "create_time", TIME, "func_type", "VARCHAR(32)", "notes", S256);
  public static final Map<String, String> CALIB_POINTS_COLUMNS = columns("calib_id", CALIB_REF, "raw", DOUBLE,
      "std", DOUBLE);
  public static final Map<String, String> CALIB_CONSTS_COLUMNS = columns("calib_id", CALIB_REF,
      "calib_const_id", INT, "calib_const_value", DOUBLE);
  public static final Map<String, String> USER_COLUMNS = columns("user_id", ID, "login", S80, "pwd", S80,
      "name", S256, "role", "VARCHAR(32)", "email", S256, "received_events", "VARCHAR(32)");
  public static final Map<String, String> PROTO_COLUMNS = columns("proto_id", ID, "name", S256,
      "create_time", TIME, "user_id", INT, "protocol", "BYTEA");

  protected String url;
  protected String user;
  protected String pwd;
  /** The main connection, kept open while the database is open. */
  protected Connection connection;

  private volatile DataSource dataSource;
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  /**
   * Takes name/type pairs; an odd count throws ArrayIndexOutOfBoundsException on the last name.
   * The LinkedHashMap keeps the given order, and the returned map cannot be changed.
   */
  private static Map<String, String> columns(String... nameType) {
    Map<String, String> map = new LinkedHashMap<>();
    for (int i = 0; i < nameType.length; i += 2) {
      map.put(nameType[i], nameType[i + 1]);
    }
    return Collections.unmodifiableMap(map);
  }

  /** Creates the pool; the subclass sets driver, url and credentials. */
  protected abstract DataSource setupDataSource() throws SQLException;

  public abstract SqlBuilder createSqlBuilder();

  /** Opens the pool and the main connection, then creates the missing tables. */
  public void open() throws SQLException {
    DataSource ds = setupDataSource();
    Connection conn = null;
    // Tables use IF NOT EXISTS, so an existing table is left as it is, whatever its columns.
    try {
      conn = ds.getConnection();
      try (Statement st = conn.createStatement()) {
        // parents before the tables that refer to them
        createTable(st, "exp_table", EXP_COLUMNS);
        createTable(st, "proto_table", PROTO_COLUMNS);
        createTable(st, "calib_table", CALIB_COLUMNS);
        createTable(st, "user_table", USER_COLUMNS);
        createTable(st, "exp_acc_table", EXP_ACC_COLUMNS);
        createTable(st, "data_table", EXP_DATA_COLUMNS);
        createTable(st, "event_table", EXP_EVENT_COLUMNS);
        createTable(st, "device_table", DEVICE_COLUMNS);
        createTable(st, "exp_proto_table", EXP_PROTO_COLUMNS);
        createTable(st, "calib_points_table", CALIB_POINTS_COLUMNS);
        createTable(st, "calib_consts_table", CALIB_CONSTS_COLUMNS);
        // Column order matches lookups by experiment, then accessory, then time range.
        st.executeUpdate("CREATE INDEX IF NOT EXISTS data_idx ON data_table (exp_id, acc_id, time)");
        st.executeUpdate("CREATE OR REPLACE VIEW exp_view AS SELECT * FROM exp_table");
      }
    } catch (SQLException e) {
      // Both the new connection and the new pool are closed, so a failed open holds nothing open.
      closeQuietly(conn);
      closeQuietly(ds);
      throw e;
    }
    // Published only once the whole schema step succeeded.
    connection = conn;
    dataSource = ds;
    logger.info("DB opened: " + url);
  }

  /**
   * For columns("a", INT, "b", DOUBLE) this runs "CREATE TABLE IF NOT EXISTS t (a INTEGER, b
   * DOUBLE PRECISION)"; setLength drops the trailing ", ".
   */
  private static void createTable(Statement st, String table, Map<String, String> cols) throws SQLException {
    StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
    for (Map.Entry<String, String> col : cols.entrySet()) {
      sql.append(col.getKey()).append(' ').append(col.getValue()).append(", ");
    }
    sql.setLength(sql.length() - 2);
    st.executeUpdate(sql.append(')').toString());
  }

  /**
   * Objects that are not AutoCloseable are ignored; a failing close is only logged, so cleanup
   * goes on.
   */
  private static void closeQuietly(Object o) {
    if (o instanceof AutoCloseable) {
      try {
        ((AutoCloseable) o).close();
      } catch (Exception e) {
        logger.warning("Error closing " + o + ": " + e);
      }
    }
  }

  /** Closes the main connection and the pool. */
  public void close() throws SQLException {
    // dataSource is cleared first, so isOpened, createConnection and inMaintenanceCheck report
    // closed at once; the finally block closes the pool even when closing the connection throws.
    DataSource ds = dataSource;
    dataSource = null;
    try {
      if (connection != null) {
        connection.close();
      }
    } finally {
      connection = null;
      closeQuietly(ds);
    }
  }

  public boolean isOpened() {
    return dataSource != null;
  }

  /** True while the main connection still answers. */
  public boolean isValid() {
    try {
      // Read once into a local, since close() may set the field to null meanwhile.
      Connection conn = connection;
      // Waits at most 5 seconds for the check.
      return conn != null && conn.isValid(5);
    } catch (SQLException e) {
      return false;
    }
  }

  /**
   * Each call takes a new connection from the pool, which the caller must close.
   */
  public Connection createConnection() throws SQLException {
    DataSource ds = dataSource;
    if (ds == null) {
      throw new SQLTransientConnectionException("Database is not open");
    }
    return ds.getConnection();
  }

  /** Throws while the database is not open, e.g. during a reconnect. */
  public void inMaintenanceCheck() throws SQLException {
    if (dataSource == null) {
      throw new SQLTransientConnectionException("Database maintenance in progress");
    }
  }

  public void readLock() {
    lock.readLock().lock();
  }

  public void readUnlock() {
    lock.readLock().unlock();
  }

  public void writeLock() {
    lock.writeLock().lock();
  }

  public void writeUnlock() {
    lock.writeLock().unlock();
  }

  /** The statement closes when the caller closes the returned set. */
  public ResultSet executeQuery(Connection conn, String sql) throws SQLException {
    // Not in try-with-resources: the statement must outlive this method, so it is closed here only
    // when the query fails, else by the proxy below.
    Statement st = conn.createStatement();
    ResultSet set;
    try {
      set = st.executeQuery(sql);
    } catch (SQLException e) {
      st.close();
      throw e;
    }
    // The proxy passes every ResultSet call through and, after close, also closes the statement.
    return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] {ResultSet.class},
        (proxy, method, args) -> {
          try {
            Object result = method.invoke(set, args);
            if (method.getName().equals("close")) {
              st.close();
            }
            return result;
          } catch (InvocationTargetException e) {
            // Rethrows the real cause, so callers see the SQLException itself and not the
            // reflection wrapper.
            throw e.getCause();
          }
        });
  }

  public int executeUpdate(Connection conn, String sql) throws SQLException {
    try (Statement st = conn.createStatement()) {
      return st.executeUpdate(sql);
    }
  }

  /** Runs sql with vals bound to its parameters in order. */
  public int executeUpdate(Connection conn, String sql, List<Object> vals) throws SQLException {
    try (PreparedStatement st = conn.prepareStatement(sql)) {
      bind(st, vals);
      return st.executeUpdate();
    }
  }

  private static void bind(PreparedStatement st, Collection<Object> vals) throws SQLException {
    int i = 1;
    for (Object val : vals) {
      st.setObject(i++, val);
    }
  }

  /** Binds one row and adds it to the statement's batch. */
  public void addPreparedStatementRecord(PreparedStatement st, Collection<Object> vals) throws SQLException {
    bind(st, vals);
    st.addBatch();
  }

  /** Runs the batch; a statement with nothing batched runs once with its current parameters. */
  public int[] executePreparedStatement(PreparedStatement st) throws SQLException {
    // An empty batch gives an empty array, so the statement then runs once; after two
    // addPreparedStatementRecord calls the result holds two counts.
    int[] counts = st.executeBatch();
    return counts.length > 0 ? counts : new int[] {st.executeUpdate()};
  }

  /** The format of SQL timestamp literals. */
  public static SimpleDateFormat createDateFormat() {
    // A new instance on each call, because SimpleDateFormat is not thread-safe.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  }

  /**
   * For example col("data_table", "time") gives "data_table.time".
   */
  public static String col(String table, String column) {
    return table + "." + column;
  }
}
