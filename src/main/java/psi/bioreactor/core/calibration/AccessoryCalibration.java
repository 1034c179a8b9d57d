/*
 * Holds one accessory calibration: its fitted function, the function's constants, the measured
 * points and the record's metadata. serializeShort writes the metadata as an 11-item ParSequence,
 * and serialize appends the constants and the flattened points to make 13 items. deserialize reads
 * the 13-item layout back by position and replaces every field, including the point list. The
 * order in shortFields is therefore the wire layout, and any change to it must be mirrored in
 * deserialize.
 */
package psi.bioreactor.core.calibration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.calibration.CalibPoint;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;

/**
 * Calibration of an accessory: its points and the constants of its calibration function, with who
 * made it and when.
 *
 * @param <A> type of the calibrated accessory
 */
public class AccessoryCalibration<A extends IAccessory> implements PacketSerializable {

  protected A acc;
  protected String accKey;
  protected double[] funcConsts;
  protected ECalibFunction funcType;
  protected int userId;
  protected long createdMs;
  private int id;
  private String type;
  private String customName;
  private String accessorySn;
  private int deviceId;
  private String notes;
  private String userName;
  private final List<CalibPoint> points = new ArrayList<>();

  public AccessoryCalibration(A acc) {
    this.acc = acc;
    // With a null accessory accKey stays null until deserialize fills it.
    if (acc != null) accKey = acc.getKey();
  }

  /** The function comes from the accessory for the calibration type, its constants start at 0 */
  public AccessoryCalibration(A acc, int deviceId, String calibType, String calibName) {
    this(acc);
    this.deviceId = deviceId;
    type = calibType;
    customName = calibName;
    if (acc != null) {
      // Only set when an accessory is given; with a null accessory both funcType and funcConsts
      // stay null until deserialize.
      funcType = acc.getCalibFunction(calibType);
      // The array length is the function's constant count and every element starts at 0, e.g. a
      // count of 3 gives [0, 0, 0].
      funcConsts = new double[funcType.getConstsCount()];
    }
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getAccessoryKey() {
    return accKey;
  }

  public String getCustomName() {
    return customName;
  }

  public void setCustomName(String customName) {
    this.customName = customName;
  }

  public String getAccessorySn() {
    return accessorySn;
  }

  public void setAccessorySn(String accessorySn) {
    this.accessorySn = accessorySn;
  }

  public int getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(int deviceId) {
    this.deviceId = deviceId;
  }

  public int getUserId() {
    return userId;
  }

  public void setUserId(int userId) {
    this.userId = userId;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public long getCreatedMs() {
    return createdMs;
  }

  public ECalibFunction getFuncType() {
    return funcType;
  }

  public String getNotes() {
    return notes;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  public void addPoint(double x, double y) {
    points.add(new CalibPoint(x, y));
  }

  public Collection<CalibPoint> getPoints() {
    // Returns the internal list itself, so changes made through it change this calibration.
    return points;
  }

  /**
   * idx must lie between 0 and the constant count minus 1.
   */
  public double getFuncConst(int idx) {
    return funcConsts[idx];
  }

  public void setFuncConst(int idx, double value) {
    funcConsts[idx] = value;
  }

  /**
   * Layout: [id, type, accKey, customName, accessorySn, deviceId, userId, userName, createdMs,
   * funcType name, notes]
   */
  public ParBase serializeShort() {
    return new ParSequence(shortFields());
  }

  private Object[] shortFields() {
    // Item positions 0 to 10 of both wire forms; deserialize reads each field back from the same
    // index.
    return new Object[]{id, type, accKey, customName, accessorySn, deviceId, userId, userName,
      createdMs, funcType, notes};
  }

  /** Layout: the short form followed by funcConsts and the points as [x0, y0, x1, y1, ...] */
  @Override
  public ParBase serialize() {
    // Flattens the points in list order, e.g. points (1, 2) and (3, 4) give [1, 2, 3, 4].
    double[] xy = new double[points.size() * 2];
    int i = 0;
    for (CalibPoint p : points) {
      xy[i++] = p.x;
      xy[i++] = p.y;
    }
    Object[] s = shortFields();
    // Two slots follow the short fields: index 11 holds the constants and index 12 the points, the
    // indices deserialize reads.
    Object[] all = new Object[s.length + 2];
    System.arraycopy(s, 0, all, 0, s.length);
    all[s.length] = funcConsts;
    all[s.length + 1] = xy;
    return new ParSequence(all);
  }

  @Override
  public void deserialize(ParBase o) {
    id = o.getItem(0).getInt();
    type = o.getItem(1).getString();
    accKey = o.getItem(2).getString();
    customName = o.getItem(3).getString();
    accessorySn = o.getItem(4).getString();
    deviceId = o.getItem(5).getInt();
    userId = o.getItem(6).getInt();
    userName = o.getItem(7).getString();
    createdMs = o.getItem(8).getLong();
    String func = o.getItem(9).getString();
    // A null name gives a null function; a name that is not an ECalibFunction constant makes
    // valueOf throw IllegalArgumentException.
    funcType = func == null ? null : ECalibFunction.valueOf(func);
    notes = o.getItem(10).getString();
    ParBase c = o.getItem(11);
    // A null item leaves the constants null; otherwise each element is read as a double, in order.
    funcConsts = c.isNull() ? null : Arrays.stream(c.getArray()).mapToDouble(ParBase::getDouble).toArray();
    // Clearing first makes deserialize replace the points instead of appending to those already
    // held.
    points.clear();
    ParBase[] xy = o.getItem(12).getArray();
    // Reads the items as x, y pairs; an odd trailing item is skipped, e.g. 5 items give 2 points.
    for (int i = 0; i + 1 < xy.length; i += 2) addPoint(xy[i].getDouble(), xy[i + 1].getDouble());
  }
}
