/*
 * Persists bioreactor experiments, accessories, measured data, events, calibrations, users and
 * protocols in a relational database, and manages connection recovery and zipped backups. Most
 * writes open a pooled connection, build SQL with SqlBuilder, and bind values whose order must
 * match a column map's key order. Inserts that need the new key call CALL IDENTITY() on the same
 * connection right after the insert. Inserts and merges take the shared read lock, while a backup
 * takes the write lock, so those writes wait until a backup finishes. Any SQLException from a
 * self-opened connection goes to handleSQLException, which may start a background reconnect before
 * the exception is rethrown.
 */
package psi.bioreactor.server.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.experiment.EditableExperimentInfo;
import psi.bioreactor.core.experiment.Experiment;
import psi.bioreactor.core.experiment.ExperimentEvent;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.protocol.Protocol;
import psi.bioreactor.core.regression.RegressionDataProvider;
import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.calibration.CalibPoint;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.db.DatabaseCore;
import psi.bioreactor.db.SqlBuilder;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.RegressionResultSetProvider;
import psi.bioreactor.server.authentication.PersonImpl;
import psi.bioreactor.server.calibration.ServerAccessoryCalibration;
import psi.bioreactor.server.watchdog.WatchDog;

public abstract class DatabaseSupport extends DatabaseCore
{
  private static final Logger logger = Logger.getLogger(DatabaseSupport.class.getName());
  /**
   * 1 << 30 is computed as an int (1,073,741,824) and then widened to long; backup multiplies it
   * by 5 to get its free-space threshold.
   */
  private static final long GIGABYTE = 1 << 30;
  /**
   * Backup files are named with this prefix, and cleanup deletes only files whose names start with
   * it.
   */
  private static final String BACKUP_FILE_PREFIX = "db.backup-";
  
  /**
   * Queue-based writer used by addDataAsync; it is created in the constructor but only runs after
   * startWriter.
   */
  private DatabaseWriter dbWriter;
  /**
   * Maps "[expId]-accKey" to acc_id; it is created on the first hit and no entries are removed in
   * this class.
   */
  private Map<String, Integer> accKeyIdCache;
  /**
   * Set while deleteAllOldIdles is running so that a second concurrent call returns at once
   * instead of deleting in parallel.
   */
  private AtomicBoolean deletingIdles;
  
  /**
   * Stores the connection settings in the base-class fields and creates the writer without
   * starting it; call startWriter before queuing data.
   */
  public DatabaseSupport(String url, String user, String pwd)
  {
    this.url = url;
    this.user = user;
    this.pwd = pwd;
    dbWriter = new DatabaseWriter(this);
    deletingIdles = new AtomicBoolean();
  }
  
  public static void closeStatement(ResultSet set) throws SQLException
  {
  }  

  protected abstract String getDriverClassName();
  
  /**
   * Builds a pooled data source that opens 8 connections initially, using the driver class
   * supplied by the subclass.
   */
  @Override
  protected DataSource setupDataSource() throws SQLException
  {
    BasicDataSource ds = new BasicDataSource();
    ds.setDriverClassName(getDriverClassName());
    ds.setUsername(user);
    ds.setPassword(pwd);
    ds.setUrl(url);
    ds.setInitialSize(8);
    
    return ds;
  }

  public void startWriter() throws ModuleException
  {
    dbWriter.startup();
  }
  
  /**
   * Asks the writer to shut down and then waits for it to reach STOPPED, passing 2000 as the wait
   * limit.
   */
  public void stopWriter() throws ModuleException, InterruptedException
  {
    dbWriter.shutdown();
    dbWriter.waitState(ModuleState.STOPPED, 2000);
  }

  /**
   * Keeps calling open until it succeeds, sleeping 5 seconds after every SQL failure or after any
   * exception whose cause is a transient connection error. Any other exception, or an interrupt
   * during the sleep, is logged and rethrown. The method leaves the loop only by returning after a
   * successful open.
   */
  public void retryOpen() throws InterruptedException, Exception
  {
    boolean retry = false;
    do
    {
      try
      {
        open();
        return;
      }
      catch (SQLTransientConnectionException e)
      {
        logger.warning("Transient error connecting to DB: " + e.getMessage());
        retry = true;
      }
      catch (SQLException e)
      {
        logger.warning("SQL exception connecting to DB: " + e.getMessage());
        retry = true;
      }
      catch (Exception e)
      {
        if (!(e.getCause() instanceof SQLTransientConnectionException))
        {
          logger.severe(e.toString());
          throw e;
        }
        else
        {
          logger.warning("Connection error connecting to DB: " + e.getMessage());
          retry = true;
        }
      }
      if (retry)
      {
        try
        {
          Thread.sleep(5000);
        }
        catch (InterruptedException ex)
        {
          logger.severe("Connecting to DB interrupted");
          throw ex;
        }
      }
    }
    while (retry);        
  }  
  
  /**
   * Reacts only when the database is marked open but fails its validity check. It closes the
   * database, then starts a "db-reconnect" thread that runs retryOpen, so the caller is not
   * blocked and still rethrows its own exception. The method is synchronized so that two threads
   * cannot interleave the check and the close.
   */
  public synchronized void handleSQLException(SQLException e)
  {
    if (isOpened() && !isValid())
    {
      Server.logEvent(logger, Level.SEVERE, "db", "DB reconnecting in progress...");
      try
      {
        close();
      }
      catch (SQLException ex)
      {
        logger.severe("Error closing DB: " + ex);
      }
      Runnable run = new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            retryOpen();
            Server.logEvent(logger, Level.INFO, "db", "DB reconnected");
          }
          catch (Exception ex)
          {
            Server.logEvent(logger, Level.SEVERE, "db", "Error reconnecting DB: " + ex);
          }
        }
      };
      Thread t = new Thread(run, "db-reconnect");
      t.start();
    }
  }

  protected abstract void backupImpl(Connection conn, String path) throws SQLException;
  
  /**
   * Returns -1 when the store cannot report free space; backup treats a negative value as unknown
   * and proceeds with the backup.
   */
  private long getUsableSpace(FileStore fs)
  {
    try
    {
      return fs.getUsableSpace();
    }
    catch (IOException e)
    {
      Server.logEvent(logger, Level.SEVERE, "db", "Error retrieving available space from " + fs + ": " + e);
      return -1;
    }    
  }
  
  /**
   * Wraps backup for a user request and reports the outcome through the log and, when dog is
   * non-null, a watchdog notification. It returns false only when backup throws an SQLException.
   */
  public boolean userBackup(WatchDog dog)
  {
    String msg;
    try
    {
      backup();
      msg = "Database backup created";
      Server.logEvent(logger, Level.INFO, "db", msg);
      if (dog != null) dog.notifyUser("db", WatchDogEventType.INFO, msg);
      return true;
    }
    catch (SQLException e)
    {
      msg = "Error backing up the Database: " + e.getMessage();
      Server.logEvent(logger, Level.SEVERE, "db", msg);
      if (dog != null) dog.notifyUser("db", WatchDogEventType.SEVERE, msg);
      return false;
    }
  }

  /**
   * Writes a zipped database backup into the folder set by db.backupFolder (default ".."). When
   * db.backupCleanup is on (default) and less than 5 GiB is free, it first deletes older backups.
   * If space is still below 5 GiB, it logs a SEVERE event and returns without throwing.
   */
  public void backup() throws SQLException
  {
    inMaintenanceCheck();    
    ConfigSession cfg = ConfigSession.getInstance();
    String filePath = cfg.getProperty("db.backupFolder", "..");
    boolean cleanUp = cfg.getBoolProperty("db.backupCleanup", true);
    long BACKUP_SIZE_STACK_GB = 5;
    // Starting at Long.MAX_VALUE makes the final space check pass when cleanup is disabled or the
    // file store cannot be found.
    long bytes = Long.MAX_VALUE;    
    Path dir = Paths.get(filePath);
    FileStore matchedStore = null;
    try
    {
      matchedStore = Files.getFileStore(dir);
    }
    catch (IOException e)
    {
      logger.severe("Cannot get file store for: " + dir + " :" + e.getMessage());
    }
    if (cleanUp && (matchedStore != null))
    {
      bytes = getUsableSpace(matchedStore);
      // Example: 3 GiB free is below 5 * 1,073,741,824 bytes, so cleanup runs; -1 (unknown) skips
      // cleanup.
      if ((bytes >= 0) && (bytes < BACKUP_SIZE_STACK_GB * GIGABYTE))
      {
        String msg = "There is only " + bytes + "B left on " + matchedStore + " before DB backup";
        Server.logEvent(logger, Level.WARNING, "db", msg);
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>()
        {
          @Override
          public boolean accept(Path p) throws IOException
          {
            return p.toFile().getName().startsWith(BACKUP_FILE_PREFIX);
          }
        };
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, filter))
        {
          for (Path path : ds)
          {
            files.add(path);
          }              
        }
        catch (IOException e)
        {
          logger.severe("Cannot list folder: " + dir + " :" + e.getMessage());
        }
        // Files are ordered by path name, and the loop bound size() - 1 leaves the last one in
        // that order. With zero or one file, nothing is deleted.
        Collections.sort(files);
          //keep the last backup
        for (int i = 0; i < files.size() - 1; i++)
        {
          logger.info("Deleting old DB backup file: " + files.get(i));
          try
          {
            Files.delete(files.get(i));
          }
          catch (IOException e)
          {
            logger.severe("Cannot delete file: " + files.get(i) + " :" + e.getMessage());
          }
        }        
        // Free space is read again so the check below sees the effect of the deletions.
        bytes = getUsableSpace(matchedStore);
      }
    }
    // This check is reached with Long.MAX_VALUE, with -1, or with the fresh reading; only a known
    // value below 5 GiB blocks the backup.
    if ((bytes >= 0) && (bytes < BACKUP_SIZE_STACK_GB * GIGABYTE))
    {
      Server.logEvent(logger, Level.SEVERE, "db", "Not enough space for DB backup on " + matchedStore + ": " + bytes);
    }
    else
    {      
      // The write lock excludes addRecord and mergeRecord, which take the read lock, for the whole
      // time backupImpl runs on its own connection.
      writeLock();
      try
      {
        Server.logEvent(logger, Level.INFO, "db", "Database backup started");
        String fileName = BACKUP_FILE_PREFIX + Utilities.formatFileTime(System.currentTimeMillis()) + ".zip";
        Path file = dir.resolve(fileName);
        try (Connection conn = createConnection())
        {
          backupImpl(conn, file.toFile().getPath());
        }
        catch (SQLException e)
        {
          handleSQLException(e);
          throw e;          
        }
      }
      finally
      {
        writeUnlock();
      }
    }
  }
  
  /**
   * Issues UPDATE tableName SET cols WHERE idCol = id, binding vals to the SET placeholders in
   * list order; cols and vals must line up one to one.
   */
  private void updateRecord(Connection conn, String tableName, String idCol, int id,
    List<String> cols, List<Object> vals) throws SQLException
  {
    SqlBuilder bld = createSqlBuilder();
    bld.update(tableName).updateSet(cols).where().eq(idCol, id);
    executeUpdate(conn, bld.toString(), vals);
  }

  /**
   * Looks in the cache first, then queries exp_acc_table by quoted key and experiment. It returns
   * -1 when no row matches, and a -1 result is not cached, so an unknown key is queried again on
   * every call. Example: expId 7 and key "temp" use the cache key "[7]-temp".
   */
  public synchronized int getAccessoryId(Connection conn, int expId, String accKey) throws SQLException
  {
    if (accKeyIdCache != null)
    {
      String key = "[" + expId + "]-" + accKey;
      Integer accId = accKeyIdCache.get(key);
      if (accId != null)
      {
        return accId;
      }
    }
      
    int id = -1;
    SqlBuilder bld = createSqlBuilder();
    bld.select("acc_id").from("exp_acc_table").where().eq("key", bld.quote(accKey)).and().eq("exp_id", expId);
    try (ResultSet set = executeQuery(conn, bld.toString()))
    {
      if (set.next())
      {
        id = set.getInt("acc_id");
        if (accKeyIdCache == null)
        {
          accKeyIdCache = new HashMap<>();
        }
        accKeyIdCache.put("[" + expId + "]-" + accKey, id);
      }
      closeStatement(set);
    }
    return id;
  }
  
  /**
   * Reverse lookup of an accessory key by acc_id; it returns null when no row matches and does not
   * use the cache.
   */
  public synchronized String getAccessoryKey(Connection conn, int accId) throws SQLException
  {
    SqlBuilder bld = createSqlBuilder();
    bld.select("key").from("exp_acc_table").where().eq("acc_id", accId);
    try (ResultSet set = executeQuery(conn, bld.toString()))
    {
      if (set.next())
      {
        return set.getString("key");
      }
      closeStatement(set);
    }
    return null;
  }

  /**
   * Inserts the experiment row with 14 values in the key order of EXP_COLUMNS; exp_id is left out
   * because it is the identity column. It then reads the generated id and stores every device's
   * properties under it. The id must be read on the same connection, before any other insert.
   */
  public int addExperiment(Connection conn, Experiment experiment, Integer protoId) throws SQLException
  {
    List<Object> vals = new ArrayList<>(15);
    vals.add(experiment.getName());
    vals.add(experiment.groupInfo.name);
    vals.add(new Timestamp(experiment.getStartMs()));
    vals.add(experiment.getStartedById());
    vals.add(experiment.getDurationSec());
    vals.add(experiment.termination);
    vals.add(experiment.getStoppedById());
    vals.add(protoId);
    EditableExperimentInfo editable = experiment.editableInfo;
    vals.add(experiment.getPlannedDurationSec());
    vals.add(editable.notes);
    vals.add(editable.inoculum);
    vals.add(editable.organism);
    vals.add(editable.medium);
    vals.add(editable.gassing);
    addRecord(conn, "exp_table", EXP_COLUMNS.keySet(), "exp_id", vals);
    int id = callIdentity(conn);
    addDevices(conn, id, experiment.devicesInfo);
    return id;
  }

  /**
   * Serializes the protocol into a buffer of exactly its reported length and flips the buffer so
   * it can be read from the start. It zips the bytes and appends the zipped array to vals. A
   * zipped size above 32000 bytes is rejected with an SQLException, and an IOException is rethrown
   * as an SQLException.
   */
  private void serializeProtocolToVals(Protocol proto, List<Object> vals) throws SQLException
  {
    ParBase serialized = proto.serialize();
    int len = serialized.length();
    ByteBuffer bb = ByteBuffer.allocate(len);
    serialized.serialize(bb);
    bb.flip();
    try (ByteArrayOutputStream baos = new ByteArrayOutputStream(4000))
    {
      ParBase.saveZipToStream(bb, baos);
      byte[] zipped = baos.toByteArray();
      if (zipped.length > 32000)
      {
        throw new SQLException("Protocol too big for DB: size=" + len);
      }
      vals.add(zipped);
    }
    catch (IOException e)
    {
      logger.severe("Error saving protocol to DB: " + e);
      throw new SQLException("Cannot update zipped protocol: " + e.getMessage());
    }
  }

  /**
   * Records how the experiment ended: its duration, termination and the stopping user, with vals
   * and cols built in the same order.
   */
  public void endExperiment(Connection conn, Experiment experiment) throws SQLException
  {
    List<Object> vals = new ArrayList<>(3);
    vals.add(experiment.getDurationSec());
    vals.add(experiment.termination);
    vals.add(experiment.getStoppedById());
    List<String> cols = new ArrayList<>(vals.size());
    cols.add("duration");
    cols.add("termination");
    cols.add("stopped_by");
    updateRecord(conn, "exp_table", "exp_id", experiment.getId(), cols, vals);
  }

  /**
   * Updates the editable fields on a fresh connection, truncating the text values to their column
   * limits. planned_duration is included only while recording; its value and its column name are
   * added at the same position so both lists stay aligned.
   */
  public void updateExperiment(Experiment experiment, boolean isRecording) throws SQLException
  {
    EditableExperimentInfo update = experiment.editableInfo;
    List<Object> vals = new ArrayList<>(7);    
    vals.add(checkLimit(update.name, 256));
    if (isRecording)
    {
      vals.add(update.getPlannedDurationSec());
    }
    vals.add(checkLimit(update.notes, 4096));
    vals.add(checkLimit(update.inoculum, 256));
    vals.add(checkLimit(update.organism, 256));
    vals.add(checkLimit(update.medium, 256));
    vals.add(checkLimit(update.gassing, 256));
    
    List<String> cols = new ArrayList<>(vals.size());
    cols.add("name");
    if (isRecording)
    {
      cols.add("planned_duration");
    }
    cols.add("notes");
    cols.add("inoculum");
    cols.add("organism");
    cols.add("medium");
    cols.add("gassing");
    
    try (Connection conn = createConnection())
    {
      updateRecord(conn, "exp_table", "exp_id", experiment.getId(), cols, vals);
    }    
    catch (SQLException e)
    {
      handleSQLException(e);
      throw e;          
    }
  }

  /**
   * Writes one device_table row per property: first "name" and "type", then every entry of the
   * property map converted to a string. Auto-commit is switched off for the inserts and then put
   * back to its previous setting.
   */
  private void addDeviceInfo(Connection conn, int expId, DeviceInfo info) throws SQLException
  {
    boolean auto = conn.getAutoCommit();
    conn.setAutoCommit(false);
    addDeviceProperty(conn, expId, info.getId(), "name", info.name);
    addDeviceProperty(conn, expId, info.getId(), "type", info.getType());
    PropertyMap props = info.getProperties();
    for (String propName : props.keySet())
    {
      addDeviceProperty(conn, expId, info.getId(), propName, props.asString(propName));
    }
    conn.setAutoCommit(auto);
  }

  private void addDeviceProperty(Connection conn, int expId, long devId, String propName, String propValue) throws
    SQLException
  {
    List<Object> vals = new ArrayList<>(4);
    vals.add(expId);
    vals.add(devId);
    vals.add(propName);
    vals.add(propValue);
    addRecord(conn, "device_table", DEVICE_COLUMNS.keySet(), null, vals);
  }

  /**
   * Cuts an over-long string to its first limit characters and logs a warning; null and short
   * values are returned unchanged. Example: "abcdefghij" with limit 8 becomes "abcdefgh".
   */
  public static String checkLimit(String updVal, int limit)
  {
    if (updVal != null)
    {
      if (updVal.length() > limit)
      {
        logger.warning("Value will be truncated to " + limit + ": " + updVal);
        return updVal.substring(0, limit);
      }
    }
    return updVal;
  }

  /**
   * Points the experiment row at another protocol by updating only proto_id.
   */
  public void updateExperimentProtocol(int expId, int protoId) throws SQLException
  {
    List<Object> vals = new ArrayList<>(1);
    List<String> cols = new ArrayList<>(vals.size());
    cols.add("proto_id");
    vals.add(protoId);
    try (Connection conn = createConnection())
    {
      updateRecord(conn, "exp_table", "exp_id", expId, cols, vals);
    }
    catch (SQLException e)
    {
      handleSQLException(e);
      throw e;          
    }
  }

  /**
   * Inserts an accessory definition with values in EXP_ACC_COLUMNS key order, minus acc_id. The
   * graph color is stored as its packed RGB int, and the text fields are truncated to 80, 80, 32
   * and 8 characters. It returns the generated acc_id.
   */
  public int addAccessory(Connection conn, IAccessory acc, int expId, long devId) throws SQLException
  {
    List<Object> vals = new ArrayList<>(EXP_ACC_COLUMNS.size());
    vals.add(expId);
    vals.add(devId);
    vals.add(checkLimit(acc.getKey(), 80));
    vals.add(checkLimit(acc.getName(), 80));
    vals.add(acc.getGraphColor().getRGB());
    vals.add(checkLimit(acc.getUnit(), 32));
    vals.add(acc.getGraphStyle());
    vals.add(checkLimit(acc.getFmtString(), 8));
    vals.add(acc.getSortOrder());
    vals.add(acc.getType().shortType());
    addRecord(conn, "exp_acc_table", EXP_ACC_COLUMNS.keySet(), "acc_id", vals);
    return callIdentity(conn);
  }

  /**
   * Does not touch the database itself; it queues a data_table row for the DatabaseWriter and
   * returns at once. NaN values are stored as SQL NULL, and info is truncated to 80 characters.
   */
  public void addDataAsync(int expId, String accKey, int timeTenths, double value, String info)
  {
    List<Object> vals = new ArrayList<>(EXP_DATA_COLUMNS.size());
    vals.add(expId);
    vals.add(accKey);
    vals.add(timeTenths);
    vals.add(Double.isNaN(value) ? null : value);
    vals.add(checkLimit(info, 80));
    dbWriter.addToQueue("data_table", vals);
  }

  /**
   * Inserts the event on its own connection, stores the event type by enum name, and writes the
   * generated event_id back into the event before returning it.
   */
  public int addEvent(int expId, ExperimentEvent event) throws SQLException
  {
    List<Object> vals = new ArrayList<>(EXP_EVENT_COLUMNS.size());
    vals.add(expId);
    vals.add(event.timeTenths);
    vals.add(event.userId);
    vals.add(event.type.name());  
    vals.add(checkLimit(event.message, 1024));
    vals.add(event.isEditable());
    try (Connection conn = createConnection())
    {
      addRecord(conn, "event_table", EXP_EVENT_COLUMNS.keySet(), "event_id", vals);
      int id = callIdentity(conn);
      event.setId(id);
      return id;
    }    
    catch (SQLException e)
    {
      handleSQLException(e);
      throw e;          
    }
  }  
  
  /**
   * Same values as addEvent, but with the event's id first; a merge keyed on event_id rewrites the
   * stored row for that id.
   */
  public void modifyEvent(int expId, ExperimentEvent event) throws SQLException
  {
    List<Object> vals = new ArrayList<>(EXP_EVENT_COLUMNS.size());
    vals.add(event.getId());    
    vals.add(expId);
    vals.add(event.timeTenths);
    vals.add(event.userId);
    vals.add(event.type.name());  
    vals.add(checkLimit(event.message, 1024));
    vals.add(event.isEditable());
    try (Connection conn = createConnection())
    {
      mergeRecord(conn, "event_table", EXP_EVENT_COLUMNS.keySet(), "event_id", vals);
    }    
    catch (SQLException e)
    {
      handleSQLException(e);
      throw e;          
    }
  }  

  public void deleteEvent(int eventId) throws SQLException
  {
    SqlBuilder bld = createSqlBuilder();
    bld.deleteFrom("event_table").where().eq("event_id", eventId);
    try (Connection conn = createConnection())
    {
      executeUpdate(conn, bld.toString());
    }    
    catch (SQLException e)
    {
      handleSQLException(e);
      throw e;          
    }
  }

  /**
   * Inserts the calibration header and writes its generated id back under the calibration's own
   * lock. It then adds one row per calibration point and one row per function constant, all on the
   * same connection.
   */
  public int addCalibration(ServerAccessoryCalibration calib) throws SQLException
  {
    List<Object> vals = new ArrayList<>(CALIB_COLUMNS.size());
    vals.add(calib.getUserId());
    vals.add(calib.getType());
    vals.add(checkLimit(calib.getAccessoryKey(), 80));
    vals.add(checkLimit(calib.getCustomName(), 80));
    vals.add(checkLimit(calib.getAccessorySn(), 24));
    vals.add(calib.getDeviceId());
    vals.add(new Timestamp(calib.getCreatedMs()));
    vals.add(calib.getFuncType().name());
    vals.add(checkLimit(calib.getNotes(), 256));
    try (Connection conn = createConnection())
    {
      addRecord(conn, "calib_table", CALIB_COLUMNS.keySet(), "calib_id", vals);
      int id = callIdentity(conn);
      synchronized (calib)
      {
        calib.setId(id);
      }

      // This three-slot list (id, x, y) is reused for every point; reusing it is possible because
      // addRecord binds and executes each row before the next set call changes it.
      List<Object> pointVals = new ArrayList<>(CALIB_POINTS_COLUMNS.size());
      pointVals.add(id);
      pointVals.add(null);
      pointVals.add(null);
      for (CalibPoint point : calib.getPoints())
      {
        pointVals.set(1, point.x);
        pointVals.set(2, point.y);
        addRecord(conn, "calib_points_table", CALIB_POINTS_COLUMNS.keySet(), null, pointVals);
      }

      List<Object> constVals = new ArrayList<>(CALIB_CONSTS_COLUMNS.size());
      constVals.add(id);
      constVals.add(null);
      constVals.add(null);
      // The number of constant rows comes from the function type, for example 3 constants giving
      // rows (id, 0, c0), (id, 1, c1) and (id, 2, c2).
      for (int constId = 0; constId < calib.getFuncType().getConstsCount(); constId++)
      {
        double constVal = calib.getFuncConst(constId);
        constVals.set(1, constId);
        constVals.set(2, constVal);
        addRecord(conn, "calib_consts_table", CALIB_CONSTS_COLUMNS.keySet(), null, constVals);
      }
      return id;
    }    
    catch (SQLException e)
    {
      handleSQLException(e);
      throw e;          
    }
  }

  public void deleteCalibration(int calibId) throws SQLException
  {
    inMaintenanceCheck();
    SqlBuilder bld = createSqlBuilder();
    bld.deleteFrom("calib_table").where().eq("calib_id", calibId);
    try (Connection conn = createConnection())
    {
      executeUpdate(conn, bld.toString());
    }    
    catch (SQLException e)
    {
      handleSQLException(e);
      throw e;          
    }
  }

  /**
   * sqlCondition is inserted into the WHERE clause as given, and top is passed to the select
   * together with "*"; the rows are ordered by create_time.
   */
  public ResultSet loadCalibrations(Connection conn, String sqlCondition, int top) throws SQLException
  {
    SqlBuilder bld = createSqlBuilder();
    bld.select(top, "*");
    bld.from("calib_table");
    bld.where(sqlCondition);
    bld.orderBy(false, "create_time");
    return executeQuery(conn, bld.toString());
  }

  /**
   * Reuses loadCalibrations with a calib_id condition and passes 0 as top.
   */
  public ResultSet loadCalibration(Connection conn, int id) throws SQLException
  {
    return loadCalibrations(conn, "calib_id=" + id, 0);
  }

  public ResultSet loadCalibrationPoints(Connection conn, int id) throws SQLException
  {
    SqlBuilder bld = createSqlBuilder();
    bld.select("raw", "std").from("calib_points_table").where().eq("calib_id", id);
    return executeQuery(conn, bld.toString());
  }

  public ResultSet loadCalibrationConsts(Connection conn, int id) throws SQLException
  {
    SqlBuilder bld = createSqlBuilder();
    bld.select("calib_const_id", "calib_const_value").from("calib_consts_table").where().eq("calib_id", id);
    return executeQuery(conn, bld.toString());
  }

  /**
   * Builds INSERT INTO table (cols) VALUES with one placeholder per column. The identity column is
   * removed from a copy, because removing it from a map's keySet view would delete that entry from
   * the shared column map.
   */
  public PreparedStatement prepareInsertStatement(Connection conn, String tableName, Collection<String> colSet,
    String identityCol) throws SQLException
  {
    SqlBuilder bld = createSqlBuilder();
    Collection<String> insCols = colSet;
    if (identityCol != null)
    {
      insCols = new ArrayList<>(colSet);
      insCols.remove(identityCol);
    }
    bld.insertInto(tableName).columns(insCols).values(insCols.size());
    return conn.prepareStatement(bld.toString());
  }

  /**
   * Builds a MERGE statement keyed on keyCol with one placeholder for each column in colSet.
   */
  public PreparedStatement prepareMergeStatement(Connection conn, String tableName, Collection<String> colSet,
    String keyCol) throws SQLException
  {
    SqlBuilder bld = createSqlBuilder();
    bld.merge(tableName).columns(colSet).key(keyCol).values(colSet.size());
    return conn.prepareStatement(bld.toString());
  }

  /**
   * Binds vals in iteration order and runs the insert under the read lock, so it waits while a
   * backup holds the write lock. It returns the first element of the result array from
   * executePreparedStatement.
   */
  private int addRecord(Connection conn, String tableName, Collection<String> colSet, String identityCol,
    Collection<Object> vals) throws SQLException
  {
    readLock();
    try
    {
      try (PreparedStatement st = prepareInsertStatement(conn, tableName, colSet, identityCol))
      {
        addPreparedStatementRecord(st, vals);
        return executePreparedStatement(st)[0];
      }
    }
    finally
    {
      readUnlock();
    }
  }

  /**
   * Same as addRecord, but runs a merge keyed on keyCol.
   */
  private int mergeRecord(Connection conn, String tableName, Collection<String> colSet, String keyCol,
    Collection<Object> vals) throws SQLException
  {
    readLock();
    try
    {
      try (PreparedStatement st = prepareMergeStatement(conn, tableName, colSet, keyCol))
      {
        addPreparedStatementRecord(st, vals);
        return executePreparedStatement(st)[0];
      }    
    }
    finally
    {
      readUnlock();
    }
  }
   
  /**
   * CALL IDENTITY() returns the last identity value generated in this connection's session, so
   * callers must invoke it on the connection that did the insert.
   */
  private int callIdentity(Connection conn) throws SQLException
  {
    try (Statement st = conn.createStatement(); ResultSet set = st.executeQuery("CALL IDENTITY()"))
    {
      set.next();
      int identity = set.getInt(1);
      closeStatement(set);
      return identity;
    }
  }

  /**
   * Returns null when the accessory key is unknown for this experiment. Otherwise it selects rows
   * whose time lies in the range given in tenths of a second, ordered by time. Example: 30 to 60
   * seconds queries time 300 to 600.
   */
  public ResultSet loadSimpleData(Connection conn, int expId, String accKey, int fromSec, int toSec, boolean withInfo) throws SQLException
  {
    int accId = getAccessoryId(conn, expId, accKey);
    if (accId < 0) return null;
    SqlBuilder bld = createSqlBuilder();
    if (withInfo)
    {
      bld.select("time", "value", "info");
    }
    else
    {
      bld.select("time", "value");
    }
    bld.from("data_table").where().eq("exp_id", expId).and().eq("acc_id", accId)
      .and().intRange("time", fromSec * 10, toSec * 10).orderBy(true, "exp_id", "acc_id", "time");

    long t = 0;
    if (logger.isLoggable(Level.FINE))
    {
      t = System.currentTimeMillis();
    }
    ResultSet set = executeQuery(conn, bld.toString());
    if (logger.isLoggable(Level.FINE))
    {
      logger.fine("Query time " + accKey + ": dur=" + (System.currentTimeMillis() - t));
    }
    return set;
  }

  /**
   * Finds the last value stored before timeSec. It first searches a window of 300 seconds before
   * that time and widens the window twelvefold (3600, 43200, ... seconds) until a MAX(time) is
   * found or the window reaches time 0. It then fetches that single row. It returns null for an
   * unknown accessory or a timeSec of 0 or less, and an empty result when nothing precedes
   * timeSec.
   */
  public ResultSet loadPrecedingData(Connection conn, int expId, String accKey, int timeSec) throws SQLException
  {
    int accId = getAccessoryId(conn, expId, accKey);
    if ((accId >= 0) && (timeSec > 0))
    {
      SqlBuilder bld = createSqlBuilder();
      bld.select("MAX(time)");
      bld.from("data_table");
      bld.where().eq("exp_id", expId).and().eq("acc_id", accId)
        .and().lt("time", timeSec * 10).and().gte("time", "?");
      PreparedStatement prep = conn.prepareStatement(bld.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      long t = 0;
      if (logger.isLoggable(Level.FINE))
      {
        t = System.currentTimeMillis();
      }
      ResultSet set = null;
      int beforeSec = 300;
      int iter = 0;
      int maxTime;
      int leftLimitTenths;
      Object maxTimeO = null;
      // widen the searched window until a preceding value is found or the start is reached
      do
      {
        if (set != null)
        {
          try
          {
            set.close();
          }
          catch (SQLException e)
          {
          }
        }
        // Example: timeSec 5000 gives lower bounds of 47000 and then 14000 tenths; the third pass
        // clamps to 0, which ends the loop after that query.
        leftLimitTenths = Math.max(0, (timeSec - beforeSec) * 10);
        prep.setObject(1, leftLimitTenths);
        set = prep.executeQuery();
        beforeSec *= 12;
        iter++;
        if (set.next())
        {
          maxTimeO = set.getObject(1);
        }
      }
      while (leftLimitTenths > 0 && maxTimeO == null);
      prep.close();
      set = null;
      if (maxTimeO != null)
      {
        // The MAX(time) value is cast to int and used to select the row at exactly that time;
        // closeOnCompletion closes the statement once the caller closes the result set.
        maxTime = (int) maxTimeO;
        bld = createSqlBuilder();
        bld.select(1, "time", "value");
        bld.from("data_table");
        bld.where().eq("exp_id", expId).and().eq("acc_id", accId)
          .and().eq("time", maxTime);
        prep = conn.prepareStatement(bld.toString());
        prep.closeOnCompletion();
        set = prep.executeQuery();
      }
      if (logger.isLoggable(Level.FINE))
      {
        logger.fine("Left border query time " + accKey + ": iter=" + iter + " dur=" + (System.currentTimeMillis() - t));
      }
      return set;
    }
    return null;
  }

  /**
   * Returns the first row after timeSec, ordered by time. It returns null for an unknown
   * accessory, for a timeSec of 0 or less, and for Integer.MAX_VALUE, whose value times 10 would
   * overflow int.
   */
  public ResultSet loadFollowingData(Connection conn, int expId, String accKey, int timeSec) throws SQLException
  {
    int accId = getAccessoryId(conn, expId, accKey);
    if ((accId >= 0) && (timeSec > 0) && (timeSec != Integer.MAX_VALUE))
    {
      SqlBuilder bld = createSqlBuilder();
      bld.select(1, "time", "value");
      bld.from("data_table");
      bld.where().eq("exp_id", expId).and().eq("acc_id", accId).
        and().gt("time", timeSec * 10);
      bld.orderBy(true, "exp_id", "acc_id", "time");
      long t = 0;
      if (logger.isLoggable(Level.FINE))
      {
        t = System.currentTimeMillis();
      }
      ResultSet set = executeQuery(conn, bld.toString());
      if (logger.isLoggable(Level.FINE))
      {
        logger.fine("Right border query time " + accKey + ": dur=" + (System.currentTimeMillis() - t));
      }
      return set;
    }
    return null;
  }

  /**
   * With an id list, binds the list as an array to an H2 TABLE(X INT=?) and inner-joins it, so
   * only those accessories are returned; with null, all accessories of the experiment are
   * returned. The rows are ordered by time within the tenths range.
   */
  public ResultSet loadMultiData(Connection conn, int expId, List<Integer> accIdList, int fromSec, int toSec) throws SQLException
  {
    SqlBuilder bld = createSqlBuilder();
    bld.select("acc_id", "time", "value");
    if (accIdList != null)
    {
      bld.from("TABLE(X INT=?) T").innerJoin("data_table").on(col("T", "X"), col("data_table", "acc_id"));
    }
    else
    {
      bld.from("data_table");
    }
    bld.where().eq("exp_id", expId).and().intRange("time", fromSec * 10, toSec * 10)
      .orderBy(true, "time");
    if (accIdList != null)
    {
      PreparedStatement prep = conn.prepareStatement(bld.toString());
      prep.setObject(1, accIdList.toArray());
      return prep.executeQuery();
    }
    return executeQuery(conn, bld.toString());
  }

  /**
   * Deletes the experiment's data rows whose time is strictly below timeTenths. It returns the
   * number of deleted rows, or -1 after logging an SQL error.
   */
  public int removeOldData(int expId, int timeTenths)
  {
    SqlBuilder bld = createSqlBuilder();
    bld.deleteFrom("data_table").where().eq("exp_id", expId).and().lt("time", timeTenths);
    try (Connection conn = createConnection())
    {
      return executeUpdate(conn, bld.toString());
    }    
    catch (SQLException e)
    {
      handleSQLException(e);
      logger.severe("Error deleting old Idle data: " + e);
      return -1;
    }
  }

  public ResultSet loadExperiments(Connection conn, String sqlCondition) throws SQLException
  {
    SqlBuilder bld = createSqlBuilder();
    bld.select("*").from("exp_table").where(sqlCondition).orderBy(true, "start");
    return executeQuery(conn, bld.toString());
  }

  /**
   * Reads from exp_view, whereas loadExperiments reads exp_table with a caller-supplied condition.
   */
  public ResultSet loadExperiment(Connection conn, int id) throws SQLException
  {
    SqlBuilder bld = createSqlBuilder();
    bld.select("*").from("exp_view").where().eq("exp_id", id);
    return executeQuery(conn, bld.toString());
  }

  /**
   * Deletes the experiment's protocols first, selecting their ids through exp_proto_table rows for
   * this experiment, and then the experiment row, both on one connection. After both succeed,
   * records already queued in the writer for this experiment are invalidated.
   */
  public void deleteExperiment(int id) throws SQLException
  {
// delete protocols used by the experiment
    SqlBuilder protoBld = createSqlBuilder();
    protoBld.deleteFrom("proto_table").where().inAny("proto_id").left().selectDistinct(0, "proto_id").from("exp_proto_table")
      .where().eq("exp_id", id).right();
    SqlBuilder expBld = createSqlBuilder();
    expBld.deleteFrom("exp_table").where().eq("exp_id", id);
    try (Connection conn = createConnection())
    {
      executeUpdate(conn, protoBld.toString());
      executeUpdate(conn, expBld.toString());
    }    
    catch (SQLException e)
    {
      handleSQLException(e);
      throw e;          
    }

    dbWriter.invalidateExpRecords(id);
  }

  /**
   * The compareAndSet lets only one run proceed at a time, and the finally block clears the flag
   * even after an error or an interrupt. Failures are logged, not thrown.
   */
  public void deleteAllOldIdles(int agoDays)
  {
    if (deletingIdles.compareAndSet(false, true))
    {
      Server.logEvent(logger, Level.INFO, "db", "Deleting old [Idle]s started");

      try
      {
        int deleted = deleteAllOldIdlesInt(agoDays);
        Server.logEvent(logger, Level.INFO, "db", "Deleting old [Idle]s done: " + deleted + " deleted");
      }
      catch (SQLException e)
      {
        String msg = "Error deleting old [Idle]s " + e.getMessage();
        Server.logEvent(logger, Level.WARNING, "db", msg);
      }
      catch (InterruptedException e)
      {
        logger.severe("Interrupted deleting old idle experiments");
      }
      finally
      {
        deletingIdles.set(false);
      }
    }
  }

  /**
   * Selects finished "[Idle]" experiments, meaning those with a non-empty termination. When
   * agoDays is positive, it keeps only those whose start plus duration lies before today minus
   * agoDays days. Each selected row is deleted separately, with a 10 second pause after each, so
   * 100 rows take about 1000 seconds. It returns the number deleted.
   */
  private int deleteAllOldIdlesInt(int agoDays) throws SQLException, InterruptedException
  {
    SqlBuilder bld = createSqlBuilder();
    bld.select("exp_id").from("exp_table").where();
    if (agoDays > 0)
    {
      bld.lt("DATEADD('SECOND', duration, start)", ("DATEADD('DAY', -" + agoDays + ", CURRENT_DATE())")).and();
    }
    bld.eq("name", bld.quote("[Idle]"))
      .and().neq("termination", bld.quote(""));
    int count = 0;
    String selSql = bld.toString();
    try (Connection conn = createConnection();
      ResultSet set = executeQuery(conn, selSql))
    {
      bld = createSqlBuilder();
      bld.deleteFrom("exp_table").where().eq("exp_id", "?");
      try (PreparedStatement st = conn.prepareStatement(bld.toString()))
      {
        while (set.next())
        {
          int expId = set.getInt(1);
          st.setInt(1, expId);
          executePreparedStatement(st);
          count++;
          logger.info("[Idle] deleted #" + expId);
          Thread.sleep(10000);
        }
      }        
      closeStatement(set);
    }    
    catch (SQLException e)
    {
      handleSQLException(e);
      throw e;          
    }
    return count;
  }

  public ResultSet loadExpAccessories(Connection conn, int id) throws SQLException
  {
    SqlBuilder bld = createSqlBuilder();
    bld.select("*").from("exp_acc_table").where().eq("exp_id", id);
    return executeQuery(conn, bld.toString());
  }

  public ResultSet loadExpDevices(Connection conn, int id) throws SQLException
  {
    SqlBuilder bld = createSqlBuilder();
    bld.select("*").from("device_table").where().eq("exp_id", id);
    return executeQuery(conn, bld.toString());
  }

  public ResultSet loadExpEvents(Connection conn, int expId, int fromSec, int toSec) throws SQLException
  {
    SqlBuilder bld = createSqlBuilder();
    bld.select("*").from("event_table").where().eq("exp_id", expId).
      and().intRange("time", fromSec * 10, toSec * 10)
      .orderBy(true, "time");
    return executeQuery(conn, bld.toString());
  }

  /**
   * Returns null, not an empty collection, when the experiment has no accessories or when the
   * query fails.
   */
  public Collection<String> accessoryKeys(int expId)
  {
    Collection<String> keys = null;
    SqlBuilder bld = createSqlBuilder();
    bld.select("key").from("exp_acc_table").where().eq("exp_id", expId);
    try (Connection conn = createConnection();
      ResultSet set = executeQuery(conn, bld.toString()))
    {
      while (set.next())
      {
        if (keys == null)
        {
          keys = new ArrayList<>();
        }
        keys.add(set.getString("key"));
      }
      closeStatement(set);
    }    
    catch (SQLException e)
    { 
      handleSQLException(e);
      logger.log(Level.SEVERE, "", e);  
    }
    return keys;
  }

  public ResultSet loadUsers(Connection conn) throws SQLException
  {
    SqlBuilder bld = createSqlBuilder();
    bld.select("*").from("user_table");
    return executeQuery(conn, bld.toString());
  }

  /**
   * Inserts the user with values in USER_COLUMNS key order, minus user_id; the role is stored by
   * its key and the received-events setting by enum name. It writes the generated id back into the
   * person.
   */
  public int addUser(Connection conn, PersonImpl person) throws SQLException
  {
    List<Object> vals = new ArrayList<>(USER_COLUMNS.size());
    vals.add(person.getLogin());
    vals.add(person.getEncryptedPwd());
    vals.add(person.getName());
    vals.add(person.roleKey());
    vals.add(person.getEmail());
    vals.add(person.getReceivedEvents().name());
    addRecord(conn, "user_table", USER_COLUMNS.keySet(), "user_id", vals);
    int id = callIdentity(conn);
    person.setId(id);
    return id;
  }  
  
  /**
   * Merges on login instead of user_id, so the row is found by login name. user_id is removed from
   * a copied column list so the six values line up with the remaining columns.
   */
  public void updateUser(Connection conn, PersonImpl person) throws SQLException
  {
    List<Object> vals = new ArrayList<>(USER_COLUMNS.size());
    vals.add(person.getLogin());
    vals.add(person.getEncryptedPwd());
    vals.add(person.getName());
    vals.add(person.roleKey());
    vals.add(person.getEmail());
    vals.add(person.getReceivedEvents().name());
    List<String> cols = new ArrayList<>(USER_COLUMNS.keySet());
    cols.remove("user_id");
    mergeRecord(conn, "user_table", cols, "login", vals);
  }  
  
  /**
   * A negative userId deletes the protocols with this name for every user; otherwise only the ones
   * owned by that user are deleted.
   */
  public void deleteProtocolsByName(int userId, String protoName) throws SQLException
  {
    SqlBuilder bld = createSqlBuilder();
    bld.deleteFrom("proto_table").where().eq("name", bld.quote(protoName));
    if (userId >= 0)
    {
      bld.and().eq("user_id", userId);
    }
    try (Connection conn = createConnection())
    {
      executeUpdate(conn, bld.toString());
    }    
    catch (SQLException e)
    {
      handleSQLException(e);
      throw e;          
    }
  }
  
  /**
   * Holds the protocol's lock across reading its fields, serializing it and inserting it, so a
   * concurrent change cannot mix states within one stored row. It returns the generated proto_id.
   */
  public int addProtocol(Protocol proto) throws SQLException
  {
    inMaintenanceCheck();
    List<Object> vals = new ArrayList<>(PROTO_COLUMNS.size());
    synchronized (proto)
    {
      vals.add(proto.name);
      vals.add(new Timestamp(proto.createdTimeMs));
      vals.add(proto.userId);
      serializeProtocolToVals(proto, vals);
      try (Connection conn = createConnection())
      {
        addRecord(conn, "proto_table", PROTO_COLUMNS.keySet(), "proto_id", vals);
        return callIdentity(conn);
      }    
      catch (SQLException e)
      {
        handleSQLException(e);
        throw e;          
      }
    }
  }

  public void deleteProtocol(int id) throws SQLException
  {
    inMaintenanceCheck();
    SqlBuilder bld = createSqlBuilder();
    bld.deleteFrom("proto_table").where().eq("proto_id", id);
    try (Connection conn = createConnection())
    {
      executeUpdate(conn, bld.toString());
    }    
    catch (SQLException e)
    {
      handleSQLException(e);
      throw e;          
    }
  }

  /**
   * Without withBinary, only the id, name, create time and user columns are selected. joinExp may
   * be null (no join) or INNER, OUTER, LEFT or RIGHT, which join exp_proto_table on proto_id and
   * add its exp_id column; any other value throws IllegalArgumentException.
   */
  public ResultSet loadProtocols(Connection conn, String sqlCondition, String joinExp, boolean withBinary) throws SQLException
  {
    SqlBuilder bld = createSqlBuilder();
    String joinCol = null;
    if (joinExp != null)
    {
      joinCol = col("exp_proto_table", "exp_id");
    }
    if (withBinary)
    {
      bld.select(col("proto_table", "*"), joinCol);
    }
    else
    {
      bld.select(col("proto_table", "proto_id"), col("proto_table", "name"),
        col("proto_table", "create_time"), col("proto_table", "user_id"), joinCol);
    }
    bld.from("proto_table");
    if (joinExp != null)
    {
      switch (joinExp)
      {
        case "INNER":
          bld.innerJoin("exp_proto_table");
          break;
        case "OUTER":
          bld.outerJoin("exp_proto_table");
          break;
        case "LEFT":
          bld.leftJoin("exp_proto_table");
          break;
        case "RIGHT":
          bld.rightJoin("exp_proto_table");
          break;
        default:
          throw new IllegalArgumentException("joinExpr");
      }
      bld.on(col("proto_table", "proto_id"),
        col("exp_proto_table", "proto_id"));
    }
    bld.where(sqlCondition);
    return executeQuery(conn, bld.toString());
  }

  /**
   * Adds an exp_proto_table row linking the experiment to a protocol together with durationSec.
   */
  public void addProtocolHistory(int expId, int protoId, int durationSec) throws SQLException
  {
    List<Object> vals = new ArrayList<>(EXP_PROTO_COLUMNS.size());
    vals.add(expId);
    vals.add(protoId);
    vals.add(durationSec);
    try (Connection conn = createConnection())
    {
      addRecord(conn, "exp_proto_table", EXP_PROTO_COLUMNS.keySet(), null, vals);
    }    
    catch (SQLException e)
    {
      handleSQLException(e);
      throw e;          
    }
  }

  /**
   * Uses the base class's shared connection field, not a new pooled connection like the other
   * methods here.
   */
  protected Statement createStatement() throws SQLException
  {
    return connection.createStatement();
  }

  /**
   * Only "H2" (matched exactly, case-sensitive) yields an instance; the other names throw
   * UnsupportedOperationException, and a null type throws NullPointerException from the string
   * switch.
   */
  public static DatabaseSupport createInstance(String type, String host, String dbName,
    String user, String pwd) throws UnsupportedOperationException
  {
    switch (type)
    {
      case "H2":
        return new H2(host, dbName, user, pwd);
      case "MySql":
        throw new UnsupportedOperationException("MySql not supported yet");
      case "Postgresql":  
        throw new UnsupportedOperationException("Postgresql not supported yet");
      default:
        throw new UnsupportedOperationException("Unknown DB type: " + type);
    }
  }

  /**
   * A null map adds nothing; otherwise each device's properties are written under expId.
   */
  private void addDevices(Connection conn, int expId, Map<Integer, DeviceInfo> devicesInfo) throws SQLException
  {
    if (devicesInfo == null)
    {
      return;
    }
    for (DeviceInfo dev : devicesInfo.values())
    {
      addDeviceInfo(conn, expId, dev);
    }
  }

  /**
   * Throws an SQLException when the accessory key is unknown; otherwise it wraps the time and
   * value rows in the tenths range in a regression provider.
   */
  public RegressionDataProvider createRegressionDataProvider(int expId, String accKey, int fromSec, int toSec) throws SQLException
  {
    try (Connection conn = createConnection())
    {
      int accId = getAccessoryId(conn, expId, accKey);
      if (accId < 0)
      {
        throw new SQLException("No such accessory");
      }
      SqlBuilder bld = createSqlBuilder();
      bld.select("time", "value").from("data_table").where().eq("exp_id", expId)
        .and().eq("acc_id", accId).intRange("time", fromSec * 10, toSec * 10);
      ResultSet set = executeQuery(conn, bld.toString());
      return new RegressionResultSetProvider(set);
    }    
    catch (SQLException e)
    {
      handleSQLException(e);
      throw e;          
    }
  }  
}
