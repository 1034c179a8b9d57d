/*
 * Serves client requests about stored calibrations over the packet layer. A master handler sends
 * the "list", "remove" and "load" operations to private handlers, which query or delete rows
 * through the server's database support and answer with packets. Listing turns an optional client
 * filter into an SQL condition, loads the matching calibrations and sends them back serialized in
 * a sequence. Saving stamps the requesting person's id and name, stores the calibration and
 * broadcasts a short form of it. Failures go back to the requester under the operation name
 * prefixed with "#".
 */
package psi.bioreactor.server.calibration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.calibration.AccessoryCalibration;
import psi.bioreactor.core.calibration.CalibrationFilter;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.db.DatabaseCore;
import psi.bioreactor.db.SqlBuilder;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.message.packet.PacketHandler;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.SubSystem;
import psi.bioreactor.server.db.DatabaseSupport;

public class SavedCalibrationsSubSystem extends SubSystem {
  private static final Logger logger = Logger.getLogger(SavedCalibrationsSubSystem.class.getName());

  private DatabaseSupport db;

  public SavedCalibrationsSubSystem(String component, PacketHandler parentHandler) {
    super(component, parentHandler);
    this.db = Server.getInstance().getDb();

    // Operations other than the three cases fall through the switch and get no reply.
    MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
      @Override
      public void handlePacket(Object connId, String op, ParBase o, boolean isError) throws Exception {
        switch (op) {
          case "list":
            handleCalibList(connId, o);
            break;
          case "remove":
            handleCalibRemove(connId, o);
            break;
          case "load":
            handleCalibLoad(connId, o);
            break;
        }
      }
    };

    setMasterHandler(handler);
  }

  /**
   * A null filter gives a null condition, which goes to the loader unchanged. Each loaded
   * calibration is serialized in the order the query returns it.
   */
  private ParBase[] createList(CalibrationFilter filter) throws SQLException {
    String sql = toSql(filter);
    List<AccessoryCalibration<?>> list = loadCalibrations(sql, false);
    ParBase[] arr = new ParBase[list.size()];
    int i = 0;
    for (AccessoryCalibration<?> calib : list) {
      arr[i++] = calib.serialize();
    }
    return arr;
  }

  /**
   * Puts pattern filters on the text columns and integer filters on the id columns inside one
   * bracketed group, then adds optional create_time bounds. Returns null instead of an empty
   * condition when nothing was added.
   */
  private String toSql(CalibrationFilter filter) {
    if (filter == null) {
      return null;
    }
    SqlBuilder sql = db.createSqlBuilder();
    sql.left().
        filterPattern(filter, "acc_key").
        filterPattern(filter, "calib_key").
        filterPattern(filter, "acc_sn").
        filterPattern(filter, "notes").
        filterInt(filter, "user_id").
        filterInt(filter, "dev_id").
        filterInt(filter, "calib_id");
    sql.right();
    // When no field filter added anything, the empty bracket group is cleared so only the date
    // bounds remain.
    if (sql.isDummy()) {
      sql.clear();
    }

    long cliStartFromMs = filter.getCreatedFrom();
    SimpleDateFormat fmt = DatabaseCore.createDateFormat();
    // A zero or negative value means no bound; for example, createdFrom 0 adds no lower limit on
    // create_time.
    if (cliStartFromMs > 0) {
      String startFromStr = fmt.format(new Date(cliStartFromMs));
      sql.gte("create_time", sql.quote(startFromStr));
    }
    long cliStartToMs = filter.getCreatedTo();
    if (cliStartToMs > 0) {
      String startToStr = fmt.format(new Date(cliStartToMs));
      if (sql.canCond()) {
        sql.and();
      }
      sql.lte("create_time", sql.quote(startToStr));
    }

    String sqlCondition = sql.toString();
    if (logger.isLoggable(Level.FINE)) {
      logger.fine(sqlCondition);
    }
    // Null here tells the caller that the filter produced no condition at all.
    return sql.isDummy() ? null : sql.toString();
  }

  /**
   * With no known person for the connection, the save is refused with an error packet and nothing
   * is stored. A database failure is reported to the client with the accessory key and also
   * rethrown to the caller.
   */
  public void saveCalibration(Object connId, ServerAccessoryCalibration calib, boolean notifyOnClient) throws SQLException {
    String name = calib.getAccessoryKey();

    PersonBase person = Server.getPerson(connId);
    if (person == null) {
      sendPacket(connId, "#save-notify", "No such person");
      return;
    }

    calib.setUserId(person.getId());
    calib.setUserName(person.getFullName());

    try {
      db.addCalibration(calib);
      addNotify(connId, calib, notifyOnClient);
    } catch (SQLException e) {
      sendPacket(connId, "#save-notify", name + ": " + e.getMessage());
      throw e;
    }
  }

  /**
   * With notifyOnClient set, the sender gets "save-notify" and every other connection gets "save".
   * Otherwise all connections, the sender included, get "save".
   */
  public void addNotify(Object connId, AccessoryCalibration<?> calib, boolean notifyOnClient) {
    ParBase shortObj = calib.serializeShort();
    if (notifyOnClient) {
      sendPacketToAllBut(connId, "save", shortObj);
      sendPacket(connId, "save-notify", shortObj);
    } else {
      sendPacketToAll("save", shortObj);
    }
  }

  /**
   * The id is broadcast to all connections only after the delete succeeds. On failure, only the
   * requester gets "#remove" with that id.
   */
  private void handleCalibRemove(Object connId, ParBase o) {
    int id = o.getInt();
    try {
      db.deleteCalibration(id);
      sendPacketToAll("remove", id);
    } catch (SQLException e) {
      logger.severe("Error deleting calibration from DB: " + e);
      sendPacket(connId, "#remove", id);
    }
  }

  /**
   * One connection serves the whole result set and is reused inside each calibration's loadFromDb
   * to fetch its points and constants. It is closed only after the loop ends. SQL errors pass
   * through the database's handler and are rethrown.
   */
  private List<AccessoryCalibration<?>> loadCalibrations(String sqlCond, boolean full) throws SQLException {
    db.inMaintenanceCheck();

    List<AccessoryCalibration<?>> list = new ArrayList<>();
    try (Connection conn = db.createConnection();
         ResultSet set = db.loadCalibrations(conn, sqlCond, 0)) {
      while (set.next()) {
        ServerAccessoryCalibration calib = new ServerAccessoryCalibration();
        synchronized (calib) {
          calib.loadFromDb(conn, set);
        }
        list.add(calib);
      }
    } catch (SQLException e) {
      db.handleSQLException(e);
      throw e;
    }

    return list;
  }

  /**
   * An id that matches no row is not treated as an error: the "load" reply then carries null. Only
   * an SQL failure sends "#load".
   */
  private void handleCalibLoad(Object connId, ParBase o) {
    int id = o.getInt();

    boolean error = false;
    AccessoryCalibration<?> calib = null;

    try {
      // The condition is built straight from the integer id; for example, id 12 gives
      // "calib_id=12".
      List<AccessoryCalibration<?>> list = loadCalibrations("calib_id=" + id, true);
      calib = list.isEmpty() ? null : list.get(0);
    } catch (SQLException ex) {
      logger.severe("Error deserializing calibration #" + id + ": " + ex);
      error = true;
      sendPacket(connId, "#load", ex.getMessage());
    }

    if (!error) {
      sendPacket(connId, "load", calib);
    }
  }

  /**
   * A null parameter means an unfiltered list. Otherwise the filter's times are converted using
   * the connection and server before the SQL is built.
   */
  private void handleCalibList(Object connId, ParBase o) {
    CalibrationFilter filter = null;
    if (!o.isNull()) {
      filter = new CalibrationFilter();
      filter.deserialize(o);
      filter.convertTimes(connId, getServer());
    }

    try {
      Object[] arr = createList(filter);
      sendPacket(connId, "list", ParSequence.newVA(arr));
    } catch (SQLException e) {
      sendPacket(connId, "#list", e.getMessage());
    }
  }
}
