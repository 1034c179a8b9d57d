/*
 * Holds one recorded experiment as read from the database and turns it into a packet map for
 * clients. loadFromDb fills the scalar and editable fields from one exp_view row,
 * loadDevicesFromDb builds devices from many device_table rows, and accessories are added one at a
 * time. serializeFull then reads all of these. The startedBy and stoppedBy names are separate
 * public fields that loadFromDb does not set.
 */
package psi.bioreactor.core.experiment;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.scripting.accessories.IAccessory;

/**
 * A recorded experiment: who ran it and when, its editable info, devices and accessories.
 * Person ids are null when nobody is known.
 */
public class Experiment {

  /**
   * The group an experiment belongs to.
   */
  public static class GroupInfo {
    public String name;
  }

  public GroupInfo groupInfo = new GroupInfo();
  public EditableExperimentInfo editableInfo = new EditableExperimentInfo();
  public String termination;
  public String startedBy;
  public String stoppedBy;
  /**
   * TreeMap keeps devices in ascending id order, which is the order serializeFull writes them in.
   */
  public Map<Integer, DeviceInfo> devicesInfo = new TreeMap<>();

  private int id;
  private long startMs;
  private int durationSec;
  /**
   * Nullable so that a NULL column stays distinct from user id 0; see getInteger.
   */
  private Integer startedById;
  private Integer stoppedById;
  /**
   * LinkedHashMap keeps insertion order for serialization. Re-adding a key replaces the accessory
   * but keeps its first position.
   */
  private final Map<String, ExpAccessory> accessories = new LinkedHashMap<>();

  public Experiment() {
  }

  public Experiment(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return editableInfo.name;
  }

  public long getStartMs() {
    return startMs;
  }

  public int getDurationSec() {
    return durationSec;
  }

  public int getPlannedDurationSec() {
    return editableInfo.getPlannedDurationSec();
  }

  public Integer getStartedById() {
    return startedById;
  }

  public Integer getStoppedById() {
    return stoppedById;
  }

  /** Reads an exp_view row. */
  public void loadFromDb(ResultSet set) throws SQLException {
    id = set.getInt("exp_id");
    editableInfo.name = set.getString("name");
    groupInfo.name = set.getString("group_name");
    Timestamp start = set.getTimestamp("start");
    // A NULL start becomes 0 instead of throwing.
    startMs = start == null ? 0 : start.getTime();
    startedById = getInteger(set, "started_by");
    durationSec = set.getInt("duration");
    termination = set.getString("termination");
    stoppedById = getInteger(set, "stopped_by");
    // Written directly because the field is package-private and has no setter.
    editableInfo.plannedDurationSec = set.getInt("planned_duration");
    editableInfo.notes = set.getString("notes");
    editableInfo.inoculum = set.getString("inoculum");
    editableInfo.organism = set.getString("organism");
    editableInfo.medium = set.getString("medium");
    editableInfo.gassing = set.getString("gassing");
  }

  private static Integer getInteger(ResultSet set, String column) throws SQLException {
    // getInt returns 0 for SQL NULL, so wasNull must be checked right after it to tell NULL from a
    // real 0. For example, a NULL started_by gives null, not 0.
    int val = set.getInt(column);
    return set.wasNull() ? null : val;
  }

  /** Reads the device_table rows of this experiment, one property a row. */
  public void loadDevicesFromDb(ResultSet set) throws SQLException {
    // Clearing first makes a reload replace the devices rather than merge with them.
    devicesInfo.clear();
    while (set.next()) {
      long devId = set.getLong("dev_id");
      // Each row carries one property, so rows with the same dev_id collect into one DeviceInfo.
      // For example, rows (5, name, X) and (5, type, Y) give one device with both name and type
      // set. The map key is the id narrowed to int, while the DeviceInfo keeps the long.
      devicesInfo.computeIfAbsent((int) devId, k -> new DeviceInfo(devId))
          .setProperty(set.getString("prop_name"), set.getString("prop_value"));
    }
  }

  public void clearAccessories() {
    accessories.clear();
  }

  public IAccessory getAccessory(String accKey) {
    return accessories.get(accKey);
  }

  public void addAccessory(ExpAccessory acc) {
    accessories.put(acc.getKey(), acc);
  }

  public Collection<ExpAccessory> accessories() {
    return accessories.values();
  }

  /**
   * Everything a client shows about the experiment: {id, name, group, startMs, durationSec,
   * termination, startedById, startedBy, stoppedById, stoppedBy, editable, devices, accessories};
   * a device is [id, name, type, {properties}], an accessory is
   * [key, name, unit, fmt, rgb, line, sort, type].
   */
  public ParBase serializeFull() {
    // LinkedHashMap so the keys go out in the order they are put.
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("id", id);
    map.put("name", getName());
    map.put("group", groupInfo.name);
    map.put("startMs", startMs);
    map.put("durationSec", durationSec);
    map.put("termination", termination);
    map.put("startedById", startedById);
    map.put("startedBy", startedBy);
    map.put("stoppedById", stoppedById);
    map.put("stoppedBy", stoppedBy);
    map.put("editable", editableInfo.serialize());
    ParBase[] devs = new ParBase[devicesInfo.size()];
    int i = 0;
    for (DeviceInfo dev : devicesInfo.values()) {
      devs[i++] = dev.serialize();
    }
    map.put("devices", new ParSequence(devs));
    ParBase[] accs = new ParBase[accessories.size()];
    i = 0;
    for (ExpAccessory a : accessories.values()) {
      // The colour goes out as the packed ARGB int from getRGB, and the type as its short form.
      accs[i++] = ParSequence.newVA(a.getKey(), a.getName(), a.getUnit(), a.getFmtString(),
          a.getGraphColor().getRGB(), a.getGraphStyle(), a.getSortOrder(), a.getType().shortType());
    }
    map.put("accessories", new ParSequence(accs));
    return new ParMap(map);
  }
}
