/*
 * Runs DatabaseSupport against H2 through the shared TCP server, with a new database for each
 * test, and checks by row counts and read-back values how experiments, data, devices, events,
 * calibrations, protocols and users are stored, filtered and deleted together with the rows that
 * hang on them. Each test sets the db field, either by open or by building a Lossy, and works
 * through connections from createConnection. The @AfterEach method closes db. Two tests close the
 * main connection underneath the object to check backup and reconnection.
 */
package psi.bioreactor.server.db;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import psi.bioreactor.core.calibration.CalibrationFilter;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.experiment.ExpAccessory;
import psi.bioreactor.core.experiment.Experiment;
import psi.bioreactor.core.experiment.ExperimentEvent;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.protocol.Protocol;
import psi.bioreactor.core.regression.RegressionDataProvider;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.db.DatabaseCore;
import psi.bioreactor.db.SqlBuilder;
import psi.bioreactor.server.authentication.PersonImpl;
import psi.bioreactor.server.calibration.ServerAccessoryCalibration;

class DatabaseSupportTest
{
  /**
   * JUnit makes a new instance for each test, so this starts out null. Every test must set it
   * before close runs after the test, or close fails there with a NullPointerException.
   */
  private DatabaseSupport db;

  private DatabaseSupport open() throws Exception
  {
    H2TestServer.start();
    // System.nanoTime gives a new database name on each call, so no test sees another test's rows.
    // Exact counts such as the five data rows below rely on that.
    db = new H2("localhost", "dbtest" + System.nanoTime());
    db.retryOpen();
    return db;
  }

  @AfterEach
  void close() throws Exception
  {
    db.close();
  }

  private int addExp(Connection conn, String name, String termination) throws SQLException
  {
    Experiment exp = new Experiment();
    exp.editableInfo.name = name;
    // A null termination leaves the experiment unfinished, which onlyOldFinishedIdlesAreDeleted
    // relies on.
    exp.termination = termination;
    return db.addExperiment(conn, exp, null);
  }

  private static int count(ResultSet set) throws SQLException
  {
    // A null set counts as zero rows, so count also accepts results such as loadSimpleData for an
    // unknown key. Unlike rows, count leaves the set open.
    int n = 0;
    while (set != null && set.next()) n++;
    return n;
  }

  private int rows(Connection conn, String sql) throws SQLException
  {
    try (ResultSet set = db.executeQuery(conn, sql))
    {
      return count(set);
    }
  }

  @Test
  void experimentDataIsWrittenInBackgroundAndReadBack() throws Exception
  {
    open();
    try (Connection conn = db.createConnection())
    {
      Experiment exp = new Experiment();
      exp.editableInfo.name = "run";
      // Device 7 gets name and fw properties. After the round trip through loadExpDevices, the
      // name property is read back as the device's name field and fw stays among its properties.
      DeviceInfo dev = new DeviceInfo(7);
      dev.setProperty("name", "hub");
      dev.setProperty("fw", "1.0");
      exp.devicesInfo.put(7, dev);
      int id = db.addExperiment(conn, exp, null);
      int od = db.addAccessory(conn, new ExpAccessory("od", "OD", "", "0.00", Color.RED, 1, 1, EAccessoryType.SENSOR), id, 7);
      int temp = db.addAccessory(conn, new ExpAccessory("temp", "T", "C", "0.0", Color.BLUE, 1, 2, EAccessoryType.SENSOR), id, 7);
      // startWriter must run before addDataAsync queues records, and stopWriter before the count.
      // The assert expects every queued record to be written once stopWriter returns.
      db.startWriter();
      db.addDataAsync(id, "od", 10, 1, "a");
      db.addDataAsync(id, "od", 20, 2, null);
      db.addDataAsync(id, "od", 30, Double.NaN, null);
      db.addDataAsync(id, "temp", 10, 30, null);
      db.addDataAsync(id, "temp", 20, 31, null);
      // No accessory has the key none, so this record is not stored: six records give five rows,
      // with the NaN od record among them.
      db.addDataAsync(id, "none", 20, 31, null);
      db.stopWriter();
      assertEquals(5, rows(conn, "SELECT * FROM data_table"));

      // With 0 and 2 this returns the od rows at times 10 and 20 in that order, leaving out the
      // NaN row at 30.
      try (ResultSet set = db.loadSimpleData(conn, id, "od", 0, 2, true))
      {
        assertTrue(set.next());
        assertEquals("a", set.getString("info"));
        assertTrue(set.next());
        assertEquals(2.0, set.getDouble("value"));
        assertFalse(set.next());
      }
      // An unknown key gives null here, not an empty set, while createRegressionDataProvider
      // throws for it.
      assertNull(db.loadSimpleData(conn, id, "none", 0, -1, false));
      try (ResultSet set = db.loadPrecedingData(conn, id, "od", 3))
      {
        assertTrue(set.next());
        assertEquals(20, set.getInt("time"));
      }
      try (ResultSet set = db.loadFollowingData(conn, id, "od", 1))
      {
        assertTrue(set.next());
        assertEquals(20, set.getInt("time"));
        assertFalse(set.next());
      }
      // Both ids give all five rows and temp alone gives its two. A null list with 0 and 2 gives
      // four of the five.
      assertEquals(5, count(db.loadMultiData(conn, id, List.of(od, temp), 0, -1)));
      assertEquals(2, count(db.loadMultiData(conn, id, List.of(temp), 0, -1)));
      assertEquals(4, count(db.loadMultiData(conn, id, null, 0, 2)));

      // Each step is packed as time*100+value: od (10, 1) gives 1001 and (20, 2) gives 2002, and
      // the NaN value at 30 yields no step at all.
      RegressionDataProvider reg = db.createRegressionDataProvider(id, "od", 0, -1);
      List<Double> vals = new ArrayList<>();
      while (reg.next()) vals.add(reg.getTimeTenths() * 100.0 + reg.getValue());
      assertEquals(List.of(1001.0, 2002.0), vals);
      assertThrows(SQLException.class, () -> db.createRegressionDataProvider(id, "none", 0, -1));
      // Keys come back in the order od, temp.
      assertEquals(List.of("od", "temp"), db.accessoryKeys(id));

      Experiment read = new Experiment();
      read.loadDevicesFromDb(db.loadExpDevices(conn, id));
      assertEquals("hub", read.devicesInfo.get(7).name);
      assertEquals("1.0", read.devicesInfo.get(7).getProperties().get("fw"));
      // Experiment(id) addresses the stored row. endExperiment stores the termination, and the
      // later updateExperiment with false changes the name while the loaded row still has stopped.
      Experiment end = new Experiment(id);
      end.termination = "stopped";
      db.endExperiment(conn, end);
      end.editableInfo.name = "renamed";
      db.updateExperiment(end, false);
      try (ResultSet set = db.loadExperiment(conn, id))
      {
        assertTrue(set.next());
        read.loadFromDb(set);
      }
      assertEquals("renamed", read.getName());
      assertEquals("stopped", read.termination);
      // Two rows are removed, matching the od and temp rows at time 10, the only times below 15.
      assertEquals(2, db.removeOldData(id, 15));
    }
  }

  /** A record for no known table or one the database refuses is dropped, and the next is written. */
  @Test
  void writerDropsRecordsItCannotWriteAndGoesOn() throws Exception
  {
    open();
    try (Connection conn = db.createConnection())
    {
      int exp = addExp(conn, "run", null);
      DatabaseWriter writer = new DatabaseWriter(db);
      writer.startup();
      writer.addToQueue("no_table", List.of(exp));
      // exp + 1 is an id that addExp did not create, so this is the device row the database
      // refuses. The third record, for exp, is the single row counted at the end.
      writer.addToQueue("device_table", List.of(exp + 1, 7L, "name", "hub"));
      writer.addToQueue("device_table", List.of(exp, 7L, "name", "hub"));
      writer.shutdown();
      // The count below expects the valid record to be written by the time the writer reaches
      // STOPPED, which is awaited for up to 10 s.
      writer.waitState(ModuleState.STOPPED, 10000);
      assertEquals(ModuleState.STOPPED, writer.state());
      assertEquals(1, rows(conn, "SELECT * FROM device_table"));
    }
  }

  @Test
  void eventsAreAddedModifiedAndDeleted() throws Exception
  {
    open();
    try (Connection conn = db.createConnection())
    {
      int exp = addExp(conn, "run", null);
      ExperimentEvent ev = new ExperimentEvent(WatchDogEventType.INFO, "started");
      // The query with 10 and 20 below expects no event, while 0 and -1 return this one.
      ev.timeTenths = 50;
      int id = db.addEvent(exp, ev);
      ev.message = "changed";
      db.modifyEvent(exp, ev);
      // One row with the same id and the text changed shows that modifyEvent updated the stored
      // row rather than adding a second one.
      try (ResultSet set = db.loadExpEvents(conn, exp, 0, -1))
      {
        assertTrue(set.next());
        ExperimentEvent read = new ExperimentEvent();
        read.loadFromDb(set);
        assertEquals(id, read.getId());
        assertEquals("changed", read.message);
        assertFalse(set.next());
      }
      assertEquals(0, count(db.loadExpEvents(conn, exp, 10, 20)));
      db.deleteEvent(id);
      assertEquals(0, count(db.loadExpEvents(conn, exp, 0, -1)));
    }
  }

  /**
   * Builds WHERE text for loadCalibrations. A CalibrationFilter read from a ParSequence of the
   * pattern map, the int map and two zero longs adds its conditions on acc_key, notes, user_id and
   * calib_id between left and right, and a create_time range from 2000-01-01 to now always
   * follows.
   */
  private static String filterSql(SqlBuilder sql, Map<String, ?> patterns, Map<String, ?> ints)
  {
    CalibrationFilter filter = new CalibrationFilter();
    filter.deserialize(ParSequence.newVA(patterns, ints, 0L, 0L));
    sql.left().filterPattern(filter, "acc_key").filterPattern(filter, "notes").filterInt(filter, "user_id")
      .filterInt(filter, "calib_id");
    sql.right();
    // When isDummy holds after the bracket is closed, clear empties the builder before the time
    // bounds. canCond then decides whether an AND joins the two parts.
    if (sql.isDummy()) sql.clear();
    sql.gte("create_time", sql.quote("2000-01-01 00:00:00.000"));
    if (sql.canCond()) sql.and();
    // The upper bound is the time the filter is built, which is after a calibration whose
    // createdMs lies one second in the past, so that calibration falls inside the range.
    sql.lte("create_time", sql.quote(DatabaseCore.createDateFormat().format(new java.util.Date())));
    return sql.toString();
  }

  @Test
  void calibrationWithPointsAndConstsIsListedLoadedAndDeleted() throws Exception
  {
    open();
    // An anonymous subclass with an instance initializer sets the fields before addCalibration
    // stores them.
    ServerAccessoryCalibration calib = new ServerAccessoryCalibration()
    {
      {
        accKey = "od";
        userId = 3;
        funcType = ECalibFunction.LINEAR;
        funcConsts = new double[] {0.5, 2};
        createdMs = System.currentTimeMillis() - 1000;
      }
    };
    calib.addPoint(1, 2.5);
    calib.addPoint(2, 4.5);
    int id = db.addCalibration(calib);
    try (Connection conn = db.createConnection())
    {
      String match = filterSql(db.createSqlBuilder(), Map.of("acc_key", "o%"), Map.of("user_id", 3));
      // o% matches od and user 3 is the owner, giving one row. User 4 matches nothing, and empty
      // maps leave only the time range, which still finds the calibration.
      assertEquals(1, count(db.loadCalibrations(conn, match, 0)));
      assertEquals(0, count(db.loadCalibrations(conn, filterSql(db.createSqlBuilder(), Map.of(), Map.of("user_id", 4)), 0)));
      assertEquals(1, count(db.loadCalibrations(conn, filterSql(db.createSqlBuilder(), Map.of(), Map.of()), 0)));
      try (ResultSet set = db.loadCalibration(conn, id))
      {
        assertTrue(set.next());
        assertEquals("LINEAR", set.getString("func_type"));
      }
      assertEquals(2, count(db.loadCalibrationPoints(conn, id)));
      double sum = 0;
      try (ResultSet set = db.loadCalibrationConsts(conn, id))
      {
        while (set.next()) sum += set.getDouble("calib_const_value") * 10 + set.getInt("calib_const_id");
      }
      assertEquals(26, sum);
      db.deleteCalibration(id);
      assertEquals(0, count(db.loadCalibration(conn, id)));
      // Deleting the calibration also removes its two points and two constants.
      assertEquals(0, rows(conn, "SELECT * FROM calib_points_table") + rows(conn, "SELECT * FROM calib_consts_table"));
    }
  }

  private static Protocol protocol(String name)
  {
    Protocol proto = new Protocol();
    proto.name = name;
    proto.userId = 1;
    return proto;
  }

  @Test
  void protocolIsJoinedToExperimentAndDeletedWithIt() throws Exception
  {
    open();
    int p1 = db.addProtocol(protocol("p1"));
    int p2 = db.addProtocol(protocol("p2"));
    db.addProtocol(protocol("p3"));
    try (Connection conn = db.createConnection())
    {
      int exp = addExp(conn, "run", null);
      // p1 is recorded in the history and set as the current protocol. Only it is joined to this
      // experiment in exp_proto_table, so the INNER load finds one row.
      db.addProtocolHistory(exp, p1, 60);
      db.updateExperimentProtocol(exp, p1);
      SqlBuilder bld = db.createSqlBuilder();
      try (ResultSet set = db.loadProtocols(conn, bld.eq(bld.col("exp_proto_table", "exp_id"), exp).toString(), "INNER", true))
      {
        assertTrue(set.next());
        assertEquals(exp, set.getInt("exp_id"));
        Protocol read = new Protocol();
        // The protocol column holds the protocol zipped, and it is read back through
        // loadZipFromStream.
        read.deserialize(ParBase.loadZipFromStream(set.getBinaryStream("protocol")));
        assertEquals("p1", read.name);
        assertFalse(set.next());
      }
      // LEFT and OUTER with no condition each list the three protocols once.
      assertEquals(3, count(db.loadProtocols(conn, null, "LEFT", false)));
      assertEquals(3, count(db.loadProtocols(conn, null, "OUTER", false)));
      // All three protocols have userId 1, so user 2 deletes nothing here. After p2 goes, p1 and
      // p3 remain, hence the 2; with -1 the later call removes p3.
      db.deleteProtocolsByName(2, "p3");
      db.deleteProtocol(p2);
      assertEquals(2, count(db.loadProtocols(conn, null, null, false)));
      db.deleteProtocolsByName(-1, "p3");
      // Deleting the experiment also removes p1, its protocol, which leaves no protocols and no
      // experiments.
      db.deleteExperiment(exp);
      assertEquals(0, count(db.loadProtocols(conn, null, null, false)));
      assertEquals(0, count(db.loadExperiments(conn, null)));
    }
  }

  @Test
  void usersAreAddedUpdatedByLoginAndLoaded() throws Exception
  {
    open();
    try (Connection conn = db.createConnection())
    {
      PersonImpl admin = new PersonImpl();
      admin.setLogin("admin");
      admin.setEncryptedPwd("abc");
      int id = db.addUser(conn, admin);
      admin.setEncryptedPwd("def");
      // The update is expected to reach the same row: loadUsers then shows one user, under the id
      // addUser returned, with the new password.
      db.updateUser(conn, admin);
      try (ResultSet set = db.loadUsers(conn))
      {
        assertTrue(set.next());
        PersonImpl read = new PersonImpl();
        read.loadFromDb(set);
        assertEquals(id, read.getId());
        assertEquals("def", read.getEncryptedPwd());
        assertFalse(set.next());
      }
    }
  }

  @Test
  void onlyOldFinishedIdlesAreDeleted() throws Exception
  {
    open();
    try (Connection conn = db.createConnection())
    {
      // Of these four only the first goes: the second has no termination, the third has another
      // name, and the fourth has its start set to now below.
      addExp(conn, "[Idle]", "done");
      addExp(conn, "[Idle]", null);
      addExp(conn, "run", "done");
      int recent = addExp(conn, "[Idle]", "done");
      db.executeUpdate(conn, "UPDATE exp_table SET start=CURRENT_TIMESTAMP WHERE exp_id=?", List.of(recent));
      db.deleteAllOldIdles(1);
      assertEquals(3, count(db.loadExperiments(conn, null)));
      assertEquals(1, count(db.loadExperiments(conn, "exp_id=" + recent)));
    }
  }

  @Test
  void backupWritesZipAndNeedsOpenDb() throws Exception
  {
    H2TestServer.start();
    Lossy lossy = new Lossy();
    db = lossy;
    db.retryOpen();
    // the backup runs on a connection of its own, not on the main one
    lossy.lose();
    File dir = Files.createTempDirectory("backup").toFile();
    // The config session made in the temporary folder carries the db.backupFolder setting, so the
    // zip is expected in dir.
    ConfigSession cfg = ConfigSession.createInstance(new File(dir, "t.config").getPath(), false);
    cfg.setProperty("db.backupFolder", dir.getPath(), false);
    assertTrue(db.userBackup(null));
    assertEquals(1, dir.list((d, name) -> name.matches("db\\.backup-.*\\.zip")).length);
    db.close();
    // After close, backup throws SQLTransientConnectionException. The @AfterEach method then
    // closes db a second time, which must not throw for the test to pass.
    assertThrows(SQLTransientConnectionException.class, db::backup);
  }

  /**
   * Closes the inherited main connection to imitate a lost link, while each instance still opens
   * its own new database name.
   */
  private static class Lossy extends H2
  {
    Lossy()
    {
      super("localhost", "dbtest" + System.nanoTime());
    }

    void lose() throws SQLException
    {
      connection.close();
    }
  }

  @Test
  void lostMainConnectionIsReopened() throws Exception
  {
    H2TestServer.start();
    Lossy lossy = new Lossy();
    db = lossy;
    db.retryOpen();
    lossy.lose();
    // The test does not expect the reopen to be finished when this call returns, so the loop polls
    // isValid every 100 ms for up to 10 s.
    db.handleSQLException(new SQLException("lost"));
    for (int i = 0; i < 100 && !db.isValid(); i++) Thread.sleep(100);
    assertTrue(db.isValid());
    try (Connection conn = db.createConnection())
    {
      // After the reopen, queries work again and exp_table is still empty.
      assertEquals(0, rows(conn, "SELECT * FROM exp_table"));
    }
  }
}
