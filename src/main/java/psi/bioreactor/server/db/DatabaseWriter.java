/*
 * Buffers experiment data and device records in a bounded in-memory queue and writes them to the
 * database on a dedicated "db-writer" thread. Producers call addToQueue. startup launches the
 * thread, which polls the queue and lazily opens one connection with two prepared insert
 * statements. It resolves accessory keys to ids for data rows and then executes the inserts.
 * shutdown only sets STOP_PENDING, so the thread keeps writing until the queue is empty; it then
 * flushes, closes the connection, unregisters from the watchdog and sets STOPPED, which waitState
 * polls for.
 */
package psi.bioreactor.server.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.module.Module;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.db.DatabaseCore;
import psi.bioreactor.server.Server;

/**
 * Waits for arrival of experiment data items and writes them in batch
 * into the DB.
 *
 */
@SuppressWarnings("unchecked")
class DatabaseWriter implements Runnable, Module {

    private static final Logger logger = Logger.getLogger(DatabaseWriter.class.getName());

    /**
     * A queued unit of work: the target table name plus the column values in insert order. For the
     * data table, the values hold the experiment id first and the accessory key or id second.
     */
    private static class DataRecord {

        public String table;
        public List<Object> vals;

        public DataRecord(String tableP, List<Object> valsP) {
            table = tableP;
            vals = valsP;
        }

        @Override
        public String toString() { // low-overhead repr
            // Arrays.deepToString also prints the contents of nested arrays, so log lines show
            // values rather than identity hashes.
            return table + ": " + (vals != null ? Arrays.deepToString(vals.toArray()) : "<null>");
        }

    }

    /**
     * Volatile because the writer thread and callers of startup and shutdown write it, while
     * state() and waitState read it from other threads.
     */
    protected volatile ModuleState state = ModuleState.UNKNOWN;
    private Thread thr;
    private DatabaseSupport db;
    private Connection conn;

    private PreparedStatement dataSt;
    private PreparedStatement deviceSt;

    /**
     * Bounded at 4000 records; once the queue is full, addToQueue blocks its caller until the
     * writer thread takes a record.
     */
    private final BlockingQueue<DataRecord> dataQueue =
            new LinkedBlockingQueue<DataRecord>(4000);

    public DatabaseWriter(DatabaseSupport db) {
        this.db = db;
        this.state = ModuleState.CREATED;
    }

    /**
     * Removes pending record with {@code expId} from the pending record queue
     * @param expId experiment id
     */
    public void invalidateExpRecords(int expId) {
        // The queue iterator tolerates the writer thread polling at the same time, and a record
        // already taken for writing is not affected. Every non-null value list must hold an
        // Integer in its first slot, because the cast below assumes it.
        for (Iterator<DataRecord> it = dataQueue.iterator(); it.hasNext();) {
            DataRecord rec = it.next();
            if (rec.vals != null){
                if ((Integer) rec.vals.get(0) == expId)
                    it.remove();
            }
        }
    }

    /**
     * Blocking call to wait for queue shutdown
     * @param newState
     */
    public void waitState(ModuleState newState, int timeoutMs) throws InterruptedException {
        // Checks every 10 ms, at most timeoutMs/10 times; for example 1000 ms gives 100 checks. On
        // timeout it returns normally, so callers must check state() themselves.
        int i = timeoutMs / 10;
        while (state != newState && i-- > 0) {
            Thread.sleep(10);
        }
    }

    public void addToQueue(String table, List<Object> vals) {
        // The FINE log expects the experiment id as an Integer first and the accessory key as a
        // String second; other shapes fail only when this level is enabled.
        if (logger.isLoggable(Level.FINE)) {
            int expId = (Integer) vals.get(0);
            String accKey = (String) vals.get(1);
            logger.fine("DB queue : expId=" + expId + " accKey=" + accKey + " (q=" + dataQueue.size() + ")");
        }

        try {
            dataQueue.put(new DataRecord(table, vals));
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "Interrupted when adding DB record to queue", e);
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void startup() throws ModuleException {
        // Set before the thread starts so that run can move it to STARTED; a shutdown that lands
        // first leaves STOP_PENDING in place.
        state = ModuleState.START_PENDING;
        thr = new Thread(this, "db-writer");
        thr.start();
    }

    @Override
    public synchronized void shutdown() throws ModuleException {
        state = ModuleState.STOP_PENDING;
    }

    // returns current prepared statement batch count
    private int processPreparedStatement(PreparedStatement st, Collection<Object> vals, int count) throws SQLException {
        // A count of zero always becomes positive here, so each record is executed as soon as it
        // is added and 0 is returned. For example, 0 becomes 1, the statement executes and 0 comes
        // back.
        db.addPreparedStatementRecord(st, vals);
        if (++count > 0) {
            db.executePreparedStatement(st);
            count = 0;
        }
        return count;
    }

    private void createStatements() throws SQLException {
        // run treats a non-null conn as meaning the statements are ready; if any step here fails,
        // run's handler closes everything and nulls the fields again.
        conn = db.createConnection();
        dataSt = db.prepareInsertStatement(conn, "data_table", DatabaseCore.EXP_DATA_COLUMNS.keySet(), null);
        deviceSt = db.prepareInsertStatement(conn, "device_table", DatabaseCore.DEVICE_COLUMNS.keySet(), null);
    }

    private void autoClose(AutoCloseable ac) {
        if (ac != null) {
            try {
                ac.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Statements are closed before their connection, and each field is nulled so the next record
     * triggers createStatements.
     */
    private void closeStatements() {
        autoClose(dataSt);
        dataSt = null;
        autoClose(deviceSt);
        deviceSt = null;
        autoClose(conn);
        conn = null;
    }

    @Override
    public void run() {
        boolean wasError = false;
        synchronized (this) {
            if (state == ModuleState.START_PENDING)
                state = ModuleState.STARTED;
        }
        // Registered with the watchdog under the module key. The loop must call alive regularly,
        // and while idle the 500 ms poll timeout keeps it doing so.
        Server.getWatchDog().register(getKey(), 10000);
        int dataCount = 0;
        int deviceCount = 0;
        DataRecord rec = null;
        DataRecord failedRec = null;

        // After shutdown the loop keeps running until the queue is drained, so records queued
        // before the stop are still written.
        while (state == ModuleState.STARTED
                || (state == ModuleState.STOP_PENDING && dataQueue.size() > 0)) {

            Server.getWatchDog().alive(getKey());

            // An interrupt only requests the stop; queued records are still drained unless a
            // blocking call below throws InterruptedException.
            if (Thread.currentThread().isInterrupted()) {
                logger.log(Level.SEVERE, "Thread interrupt requested");
                state = ModuleState.STOP_PENDING;
            }

            try {
                // A non-null rec is one kept from a failed pass, and it is retried before anything
                // new is taken.
                if (rec == null)
                    rec = dataQueue.poll(500, TimeUnit.MILLISECONDS);
                if (rec == null)
                    continue;

                // When the connection cannot be opened, rec is kept and the attempt repeats every
                // 2 s, so records wait in the queue until the database is reachable.
                if (conn == null) {
                    try {
                        createStatements();
                    } catch (SQLException e) {
                        closeStatements();
                        Thread.sleep(2000);
                        continue;
                    }
                }

                switch (rec.table) {
                    case "data_table": {
                        int expId = (Integer) rec.vals.get(0);
                        int accId;
                        Object acc = rec.vals.get(1);
                        // get integer accId to reduce data insert stmt footprint
                        if (acc instanceof String) {
                            String accKey = (String) acc;
                            accId = db.getAccessoryId(conn, expId, accKey);
                            // Replacing the key with its id in place lets a retry of this record
                            // skip the lookup.
                            rec.vals.set(1, accId);
                            if (logger.isLoggable(Level.FINEST))
                                logger.finest("DB writer: expId=" + expId + " accKey=" + accKey + " (q=" + dataQueue.size() + ")");
                        } else {
                            accId = (Integer) rec.vals.get(1);
                        }
                        if (accId >= 0) // negative id means excluded accessory
                            dataCount = processPreparedStatement(dataSt, rec.vals, dataCount);

                        break;
                    }
                    case "device_table":
                        deviceCount = processPreparedStatement(deviceSt, rec.vals, deviceCount);
                        break;
                    default:
                        // The generic handler below catches this, logs it and drops the record.
                        throw new IllegalArgumentException("No such table: " + rec.table);
                }
                // Clearing rec only after a successful write keeps the record for the next pass.
                // An SQL failure therefore retries the same record once on a fresh connection,
                // while any other exception drops it.
                rec = null;  // mark record as processed
                wasError = false;
            } catch (InterruptedException ex) {
                logger.severe("DB writer thread interrupted");
                state = ModuleState.STOP_PENDING;
                break;
            } catch (SQLException e) {
                // Dropping the connection forces createStatements on the next pass.
                closeStatements();
                db.handleSQLException(e);
                logger.severe("DB writer error: " + rec + ": " + e);
                // A record that fails again on the fresh connection is dropped.
                if (rec == failedRec)
                    rec = null;
                else
                    failedRec = rec;
                // Only the first failure in a streak notifies the user; a successful write resets
                // wasError.
                if (!wasError) {
                    wasError = true;
                    Server.getWatchDog().notifyUser("db", WatchDogEventType.CRITICAL,
                            "Error writing data to DB: " + e.getMessage());
                }
            } catch (Exception e) {
                // Non-SQL failures, such as a bad cast or an unknown table, drop the record
                // without a retry.
                logger.severe("DB writer error: " + rec + ": " + e);
                rec = null;  // mark record as processed
                if (!wasError) {
                    wasError = true;
                    Server.getWatchDog().notifyUser("db", WatchDogEventType.CRITICAL,
                            "Error writing data to DB: " + e.getMessage());
                }
            }
        }

        try {
            // Executes anything that was added but not yet executed; because of the immediate
            // execution above, both counts are normally zero here.
            if (dataCount > 0)
                db.executePreparedStatement(dataSt);
            if (deviceCount > 0)
                db.executePreparedStatement(deviceSt);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "DB writer error", e);
        }


        closeStatements();

        Server.getWatchDog().unregister(getKey());
        // Set last, after resources are closed, so waitState(STOPPED) returns only once the thread
        // has finished.
        state = ModuleState.STOPPED;
    }


    @Override
    public String getKey() {
        return "db-writer";
    }

    @Override
    public ModuleState state() {
        return state;
    }

}
