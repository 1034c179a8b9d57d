/*
 * Server-side calibration record that is either built from an accessory and an optional calibrator
 * or filled from database rows. Loading reads the main calibration row first, then its points and
 * function constants over the same connection. Saving stamps the creation time and hands the
 * object to the database support. Setting the user id also looks up the user's display name on the
 * server.
 */
package psi.bioreactor.server.calibration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.calibration.AccessoryCalibration;
import psi.bioreactor.core.scripting.calibration.Calibrator;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.db.DatabaseSupport;

public class ServerAccessoryCalibration extends AccessoryCalibration<ServerAccessoryBase<?, ?>> {
  public ServerAccessoryCalibration() {
    this(null);
  }

  public ServerAccessoryCalibration(ServerAccessoryBase<?, ?> acc) {
    super(acc);
  }

  public ServerAccessoryCalibration(ServerAccessoryBase<?, ?> acc, String calibType) {
    this(acc, calibType, null);
  }

  public ServerAccessoryCalibration(ServerAccessoryBase<?, ?> acc, String calibType, String calibName) {
    this(acc, calibType, calibName, null);
  }

  /**
   * The device id is 0 when no accessory is given. The calibrator's constants are cloned so this
   * object does not share that array.
   */
  public ServerAccessoryCalibration(ServerAccessoryBase<?, ?> acc, String calibType, String calibName, Calibrator calibrator) {
    super(acc,
        acc == null ? 0 : acc.getDevice().getId(),
        calibType,
        calibName);
    if (calibrator != null) {
      funcConsts = calibrator.funcConsts().clone();
    }
  }

  public void setAccessory(ServerAccessoryBase<?, ?> accP) {
    this.acc = accP;
  }


  /**
   * An id with no matching person sets an empty user name, so no earlier name is left behind.
   */
  @Override
  public void setUserId(int uid) {
    super.setUserId(uid);

    PersonBase person = Server.getPersonById(userId);
    if (person != null) {
      setUserName(person.getFullName());
    } else {
      setUserName("");
    }
  }

  /**
   * Throws "Not found" when no row matches calId, and that exception also passes through
   * handleSQLException before it is rethrown.
   */
  public void loadFromDb(int calId) throws SQLException {
    Server server = Server.getInstance();
    DatabaseSupport db = server.getDb();
    try (Connection conn = db.createConnection();
         ResultSet set = db.loadCalibration(conn, calId)) {
      if (set.next()) {
        loadFromDb(conn, set);
      } else {
        throw new SQLException("Not found");
      }
    } catch (SQLException e) {
      db.handleSQLException(e);
      throw e;
    }
  }

  /**
   * Expects the set to be positioned on a row already. funcConsts is sized from the function type
   * before the constants query fills slots by calib_const_id. Points are appended in query order.
   * valueOf throws if func_type does not match an enum name.
   */
  public void loadFromDb(Connection conn, ResultSet set) throws SQLException {
    setId(set.getInt("calib_id"));
    setType(set.getString("calib_key"));
    accKey = set.getString("acc_key");
    setCustomName(set.getString("calib_name"));
    setAccessorySn(set.getString("acc_sn"));
    // dev_id is read as a long and narrowed to int.
    setDeviceId((int) set.getLong("dev_id"));
    setUserId(set.getInt("user_id"));

    // A null create_time gives createdMs 0.
    Timestamp createdStamp = set.getTimestamp("create_time");
    if (createdStamp != null) {
      createdMs = createdStamp.getTime();
    } else {
      createdMs = 0;
    }

    String funcStr = set.getString("func_type");
    funcType = ECalibFunction.valueOf(funcStr);
    funcConsts = new double[funcType.getConstsCount()];

    setNotes(set.getString("notes"));

    DatabaseSupport db = Server.getInstance().getDb();
    // load points
    try (ResultSet pset = db.loadCalibrationPoints(conn, getId())) {
      while (pset.next()) {
        double raw = pset.getDouble("raw"),
            std = pset.getDouble("std");
        addPoint(raw, std);
      }
    }
    // load consts
    try (ResultSet cset = db.loadCalibrationConsts(conn, getId())) {
      while (cset.next()) {
        int constId = cset.getInt("calib_const_id");
        double constVal = cset.getDouble("calib_const_value");
        setFuncConst(constId, constVal);
      }
    }
  }

  public void saveToDb() throws SQLException {
    DatabaseSupport db = Server.getInstance().getDb();
    // The creation time is set to now just before storing, replacing any value that was loaded
    // earlier.
    createdMs = System.currentTimeMillis();
    db.addCalibration(this);
  }



  /**
   * Returns the internal array itself, so changes made by callers affect this calibration.
   */
  public double[] funcConsts() {
    return funcConsts;
  }

  /**
   * For example, {a, b, c} gives {c, b, a}, while a null array stays null.
   */
  public double[] funcConstsReversed() {
    if (funcConsts == null) return null;
    double[] d = new double[funcConsts.length];
    for (int i = 0; i < funcConsts.length; i++) {
      d[i] = funcConsts[funcConsts.length - i - 1];
    }
    return d;
  }

  // copies the constants into a new array, leaving the first offset slots empty
  public static Object[] copyToObjArray(int offset, double[] c) {
    // For example, offset 2 and c {1.5, 2.5} give {null, null, 1.5, 2.5}, with each value boxed as
    // a Double.
    Object[] args = new Object[c.length + offset];
    for (int i = 0; i < c.length; i++) {
      args[i + offset] = c[i];
    }
    return args;
  }
}
