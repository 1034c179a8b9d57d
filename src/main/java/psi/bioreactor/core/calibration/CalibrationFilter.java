package psi.bioreactor.core.calibration;

import java.util.HashMap;
import java.util.Map;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.server.Server;

/**
 * Filter of saved calibrations, as a client sends it: LIKE patterns and int values by DB column,
 * and a creation time range in ms (0 means no bound).
 */
public class CalibrationFilter {

  private final Map<String, String> patterns = new HashMap<>();
  private final Map<String, Integer> ints = new HashMap<>();
  private long createdFrom;
  private long createdTo;

  /** Returns the LIKE pattern for the column, null if none is set */
  public String getPattern(String column) {
    return patterns.get(column);
  }

  /** Returns the value the column must equal, null if none is set */
  public Integer getInt(String column) {
    return ints.get(column);
  }

  public long getCreatedFrom() {
    return createdFrom;
  }

  public long getCreatedTo() {
    return createdTo;
  }

  /**
   * Shifts the non-zero time bounds from client time to server time by the connection's
   * "time-offset" (server minus client time, ms; absent when the client sent no time at login).
   */
  public void convertTimes(Object connId, Server server) {
    Long offset = (Long) server.getConnProperty(connId, "time-offset");
    if (offset == null) return;
    if (createdFrom != 0) createdFrom += offset;
    if (createdTo != 0) createdTo += offset;
  }

  /** Layout: [patterns map, ints map, createdFrom, createdTo] */
  public void deserialize(ParBase o) {
    patterns.clear();
    ints.clear();
    ParBase p = o.getItem(0), i = o.getItem(1);
    for (String col : p.getKeys()) patterns.put(col, p.get(col).getString());
    for (String col : i.getKeys()) ints.put(col, i.get(col).getInt());
    createdFrom = o.getItem(2).getLong();
    createdTo = o.getItem(3).getLong();
  }
}
