package psi.bioreactor.core.experiment;

import java.sql.ResultSet;
import java.sql.SQLException;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.watchdog.WatchDogEventType;

/**
 * A note in an experiment's history. A negative time means "now": the server puts the
 * experiment's current duration there. On the wire:
 * [id, timeTenths, userId, userFullName, type, message, editable].
 */
public class ExperimentEvent implements PacketSerializable {

  private int id;
  public int timeTenths = -1;
  public int userId;
  public String userFullName;
  public WatchDogEventType type;
  public String message;
  private boolean editable;

  public ExperimentEvent() {
  }

  /** An event made by the server itself; users cannot edit it. */
  public ExperimentEvent(WatchDogEventType type, String message) {
    this.type = type;
    this.message = message;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public boolean isEditable() {
    return editable;
  }

  /** Reads an event_table row. */
  public void loadFromDb(ResultSet set) throws SQLException {
    id = set.getInt("event_id");
    timeTenths = set.getInt("time");
    userId = set.getInt("user_id");
    type = WatchDogEventType.valueOf(set.getString("type"));
    message = set.getString("message");
    editable = set.getBoolean("editable");
  }

  @Override
  public ParBase serialize() {
    return ParSequence.newVA(id, timeTenths, userId, userFullName, type, message, editable);
  }

  @Override
  public void deserialize(ParBase o) {
    id = o.getItem(0).getInt();
    timeTenths = o.getItem(1).getInt();
    userId = o.getItem(2).getInt();
    userFullName = o.getItem(3).getString();
    type = WatchDogEventType.valueOf(o.getItem(4).getString());
    message = o.getItem(5).getString();
    editable = o.getItem(6).getBool();
  }
}
