package psi.bioreactor.core.accessories;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.protocol.ActionPeriodPhase;
import psi.bioreactor.core.protocol.EmptyProtocolException;
import psi.bioreactor.core.protocol.OffPhase;
import psi.bioreactor.core.protocol.ProtocolStage;
import psi.bioreactor.core.protocol.ScriptActionPeriodPhase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;
import psi.bioreactor.core.utils.Utilities;

/** Base accessory implementation. Contains accessory scalar value
 * with measurement unit. Can be controlled by different accessories. Accessories are identified by
 * unique keys. Key consists of two parts: system key and accessory key, separated by dot.
 *
 * For example: "0.od", "0.tin", and "1.sp" are valid accessory keys of "od", "tin", and "sp"
 * accessories of systems "0" and "1".
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="acc")
public abstract class AccessoryBase implements IAccessory {

  private static final Logger logger = Logger.getLogger(AccessoryBase.class.getName());

  /** Separator used in accessory and measure keys */
  public static final String KEY_SEP = ".";
  /**
   * Regex form of KEY_SEP, for split and Pattern calls where a bare dot would match any character.
   */
  public static final String PATTERN_KEY_SEP = "\\.";

  /** Accessory unit prefix used when raw measurements are displayed */
  public static final String RAW_UNIT_PREFIX = "_raw_";

  public static final String HTML_START = "<html><nobr>";
  public static final String HTML_END = "</nobr></html>";

  public static final int DEFAULT_RECORDING_ACTION_PERIOD_SEC = 60;

  /** Default test script, loaded on first use */
  private static String testScript;

  /** Full accessory key.
   * Example: "0.od", "0.tin", "1.sp"
   */
  @XmlAttribute(name="key")
  private String key;

  /** Human readable name.
   * Example: "Optical Density", "Incubator Temperature", "Process Pump"
   */
  @XmlElement(name="name")
  private String name;

  private Value theValue;
  private String error;
  private volatile int warnLevel;
  private Controller controller;
  protected int sortOrder;
  @XmlElement(name="fmt")
  protected String fmtString;
  private Map<String, Integer> calibrationIds;
  private boolean rawMeasure;

  /**
   * Both arguments are inserted as regex text and only the separator is escaped. A null system
   * pattern matches any system. Example: ("1", "od") gives ^1\.od$.
   */
  public static final Pattern buildPattern(String sysKeyPattern, String accPattern) {
    if (sysKeyPattern == null)
      sysKeyPattern = ".*";
    return Pattern.compile("^" + sysKeyPattern + "\\" + AccessoryBase.KEY_SEP + accPattern + "$");
  }

  /**
   * Example: ("0", "od") gives "0.od". A null sysKey returns accKey unchanged, for keys that
   * already carry the prefix.
   */
  public static final String buildKey(String sysKey, String accKey) {
    return (sysKey == null ? accKey : (sysKey + AccessoryBase.KEY_SEP + accKey));
  }

  /**
   * Splits at the last separator, so "1.2.od" gives "od". A key without a separator is returned
   * whole.
   */
  public static final String getAccKey(String fullKey) {
    return fullKey.substring(fullKey.lastIndexOf(KEY_SEP) + 1);
  }

  /**
   * Example: "1.2.od" gives "1.2". A key without a separator throws
   * StringIndexOutOfBoundsException.
   */
  public static final String getSysKey(String fullKey) {
    return fullKey.substring(0, fullKey.lastIndexOf(KEY_SEP));
  }

  public AccessoryBase() {
  }

  /**
   * Copies key, name, format, sort order, unit, range and value only. Error, warnings,
   * controllers, calibration ids and the raw flag start fresh.
   */
  public AccessoryBase(IAccessory source) {
    key = source.getKey();
    name = source.getName();
    fmtString = source.getFmtString();
    sortOrder = source.getSortOrder();
    theValue = new Value(source.getUnit(), source.getMin(), source.getMax());
    theValue.setValue(source.getValue());
  }

  /** Constructor
   *
   * @param accKey Accessory part of the full key. Example: "od", "tin"
   * @param sysKey Bioreactor part of the full key. If accKey contains prefix, this parameter may be null
   * @param name Human readable name
   * @param unit Measurement unit name: C, mHz/C
   * @param fmtString Format of displayed value
   * @param min lower bound of the accessory value
   * @param max higher bound of the accessory value
   */
  public AccessoryBase(String accKey, String sysKey, String name,
          String unit, String fmtString, double min, double max) {
    this(buildKey(sysKey, accKey), name, unit, fmtString, min, max);
  }

  public AccessoryBase(String accKey, String sysKey, String name, String fmtString, Value v) {
    this(buildKey(sysKey, accKey), name, fmtString, v);
  }


  /** Constructor
   *
   * @param wholeKey Part of the full key and system key. Example: "1.od", "0.tin"
   * @param name Human readable name
   * @param fmtString Format of displayed value
   * @param v Scale of the accessory value
   */
  public AccessoryBase(String wholeKey, String name, String fmtString, Value v) {
    this.key = wholeKey;
    this.name = name;
    this.fmtString = fmtString;
    theValue = new Value(v);
  }


  public AccessoryBase(String wholeKey, String name, String unit, String fmtString,
          double min, double max) {
    this.key = wholeKey;
    this.name = name;
    this.fmtString = fmtString;
    theValue = new Value(unit, min, max);
  }


  @Override
  public String getKey() {
    return key;
  }


  @Override
  public String getName() {
    return name;
  }


  public Value getScalar() {
    return theValue;
  }


  public String plainName() {
    // Strips every tag, so "<html><nobr>OD</nobr></html>" gives "OD". Name must not be null.
    return name.replaceAll("<[^>]+>", "");
  }

  /** Updates Accessory's name
   */
  public void setName(String nameP) {
    name = nameP;
  }


  @Override
  public double getValue() {
    return theValue.getValue();
  }

  public void setValue(double value) {
    theValue.setValue(value);
  }


  @Override
  public String getError() {
    return error;
  }

  @Override
  public boolean hasError() {
    return getError() != null;
  }

  /** Sets error condition.
   *
   * @param err Error, null for no error
   * @return true if error value changed, false otherwise
   */
  public boolean setError(String err) {
    // Returns false when nothing changes: clearing an absent error, or setting the same text
    // again.
    if (hasError() && err == null) {
      error = null;
      return true;
    } else if (err != null && !err.equals(getError())) {
      error = err;
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean hasWarning() {
    return warnLevel > 0;
  }

  public void incWarning() {
    warnLevel++;
  }

  public void decWarning() {
    // Never decrements below zero. Only setWarning can store another value.
    if (warnLevel > 0) warnLevel--;
  }

  public void setWarning(int warn) {
    warnLevel = warn;
  }


  @Override
  public String getFmtString() {
    return fmtString;
  }

  public void setFmtString(String fmtStr) {
    this.fmtString = fmtStr;
  }


  @Override
  public double getMax() {
    return theValue.getMax();
  }

  public void setMax(double value) {
    theValue.setMax(value);
  }


  @Override
  public double getMin() {
    return theValue.getMin();
  }

  public void setMin(double value) {
    theValue.setMin(value);
  }


  @Override
  public String getUnit() {
    // Raw mode prefixes the unit, for example "C" becomes "_raw_C".
    if (!isRawMeasure())
      return theValue.getUnit();
    else
      return RAW_UNIT_PREFIX + theValue.getUnit();
  }

  @XmlElement(name="unit")
  public void setUnit(String unit) {
    theValue.setUnit(unit);
  }


  /** Returns human-readable (user selectable) measurement unit. If "Raw Measure"
   * is enabled, returns raw unit of measurements
   */
  @Override
  public String getUserUnit() {
    if (!isRawMeasure())
      return theValue.getUserUnit();
    else
      return Value.getUserUnit(getRawUnit());
  }

  /** Returns raw measurement unit
   */
  @Override
  public String getRawUnit() {
    return "(raw)";
  }


  /** Returns human-readable (user selectable) measurement unit
   */
  public String getUserUnitN() {
    return theValue.getUserUnit();
  }


  /** Returns the key of the controller of the accessory
   */
  @Override
  public String getControlledBy() {
    // The most recently added, or most recently re-added, controller is the active one.
    return controller == null ? null : controller.getControlledBy();
  }

  /** Returns true if no controllers are set or the given key is among the controllers
   */
  public boolean isControlledBy(String ctrl) {
    // With no controller set, every key counts as a controller.
    return controller == null || controller.isEmpty() || controller.isControlledBy(ctrl);
  }

  /** Returns list of accessories that control this accessory, null if there are none
   */
  public Collection<String> getControllers() {
    return controller == null || controller.isEmpty() ? null : controller.controllers();
  }

  /** Adds or removes an accessory to the list of controllers of this accessory
   *
   * @param controlledByP accessory key or null for no controller
   * @param set false to remove this key from the list of controllers
   */
  @Override
  public boolean setControlledBy(String controlledByP, boolean set) {
    if (set) {
      // Created on first use and kept afterwards, even once it holds no keys.
      if (controller == null) controller = new Controller();
      return controller.addControlledBy(controlledByP);
    } else {
      if (controller == null)
        return false;
      else
        return controller.removeControlledBy(controlledByP);
    }
  }


  @Override
  public int getGraphStyle() {
    return 1;
  }


  @Override
  public abstract EAccessoryType getType();


  /** Returns true if accessory is a sensor value
   */
  @Override
  public final boolean isSensor() {
    // EXTRA_SENSOR counts here but not in isSimpleSensor.
    return (getType() == EAccessoryType.SENSOR || getType() == EAccessoryType.EXTRA_SENSOR);
  }

  @Override
  public final boolean isSimpleSensor() {
    return (getType() == EAccessoryType.SENSOR);
  }

  @Override
  public final boolean isRegulator() {
    return (getType() == EAccessoryType.REGULATOR);
  }


  @Override
  public int compareTo(IAccessory acc) {
    // Null sorts first. Otherwise order by sort order, then by key.
    if (acc == null) return 1;
    if (acc == this) return 0;
    int res = Integer.compare(getSortOrder(), acc.getSortOrder());
    if (res == 0) res = getKey().compareTo(acc.getKey());
    return res;
  }

  @Override
  public int getSortOrder() {
    return 0;
  }


  public synchronized int getCalibrationId(String calibType) {
    // Returns -1 when no id has been stored for the type.
    return calibrationIds != null && calibrationIds.containsKey(calibType)
            ? calibrationIds.get(calibType)
            : -1;
  }

  public synchronized void putCalibrationId(String calibType, int calibId) {
    if (calibrationIds == null)
      calibrationIds = new HashMap<>(4);
    calibrationIds.put(calibType, calibId);
  }


  @Override
  public ECalibFunction getCalibFunction(String calibType) {
    throw new UnsupportedOperationException();
  }


  @Override
  public int getMinCalibPoints(String calibType) {
    throw new UnsupportedOperationException();
  }


  @Override
  public boolean isRawMeasure() {
    return rawMeasure;
  }

  @Override
  public boolean setRawMeasure(boolean rawMeasureP) {
    // Returns true only when the flag actually changes.
    boolean ret = rawMeasure != rawMeasureP;
    rawMeasure = rawMeasureP;
    return ret;
  }


  @Override
  public void deviceConnected() {
  }

  @Override
  public void deviceDisconnected() {
  }


  /** Loads script
   */
  protected static String loadScript(String scriptName) {
    String ret;
    try {
      ret = Utilities.readResourceFile(scriptName);
    } catch (IOException e) {
      logger.severe("Cannot load " + scriptName + ": " + e.getMessage());
      // A missing resource is logged and yields an empty script, not an exception.
      ret = "";
    }
    return ret;
  }

  public int getInitialRecordingActionPeriodSec() {
    return DEFAULT_RECORDING_ACTION_PERIOD_SEC;
  }


  @Override
  public AbstractPhase<?>[] supportedPhaseTypes() {
    // Loaded once and shared by all accessories. An empty script after a failed load is kept,
    // because only null triggers a load.
    if (testScript == null)
      testScript = loadScript("/scripts/default/accessorybase.js");

    int actionPeriod = getInitialRecordingActionPeriodSec();
    // A zero period falls back to 60 s and is logged.
    if (actionPeriod == 0) {
      actionPeriod = DEFAULT_RECORDING_ACTION_PERIOD_SEC;
      logger.severe("Invalid action period detected: " + getKey());
    }

    // Order matters: defaultStages decides its layout from the first element.
    return new AbstractPhase<?>[]{
      new ActionPeriodPhase(actionPeriod),
      new OffPhase(true),
      new ScriptActionPeriodPhase(testScript)
    };
  }


  public List<ProtocolStage> defaultStages(boolean makeEmpty, boolean allowConfig) {

    AbstractPhase<?>[] supported = supportedPhaseTypes();

    if (supported == null || supported.length == 0)
      return null;

    List<ProtocolStage> stages = null;
    // If the first phase is a config phase, one 24 h stage is returned whatever makeEmpty says.
    // Otherwise makeEmpty gives an empty list, else one 12 h stage. An EmptyProtocolException
    // leaves the list empty, not null.
    if (supported[0].isConfig()) {
      stages = new ArrayList<>(1);
      try {
        ProtocolStage stage = new ProtocolStage(this, allowConfig);
        stage.setDuration(86400); // 24hr
        stages.add(stage);
      } catch (EmptyProtocolException e) { }
    } else {
      if (makeEmpty) {
        stages = new ArrayList<>(0);
      } else {
        stages = new ArrayList<>(1);
        try {
          ProtocolStage stage = new ProtocolStage(this, allowConfig);
          stage.setDuration(43200); // 12hr
          stages.add(stage);
        } catch (EmptyProtocolException e) { }
      }
    }

    return stages;
  }


  @Override
  public String toString() {
    return getKey();
  }


  /**
   * Inserts after "<html><nobr>" so the result stays wrapped. Example:
   * "<html><nobr>OD</nobr></html>" plus "1 " gives "<html><nobr>1 OD</nobr></html>".
   */
  public static String prependName(String name, String prepend) {
    if (name.startsWith(HTML_START))
      return name.replace(HTML_START, HTML_START + prepend);
    else
      return prepend + name;
  }


  /**
   * Inserts before "</nobr></html>" for wrapped names, otherwise appends plainly.
   */
  public static String appendName(String name, String append) {
    if (name.endsWith(HTML_END))
      return name.replace(HTML_END, append + HTML_END);
    else
      return name + append;
  }


  public static boolean isHtml(String str) {
    // Checks only the "<html>" prefix, not the whole HTML_START.
    return str != null && str.startsWith("<html>");
  }


  public static boolean containsHtml(String str) {
    // Any closing tag anywhere counts.
    return str != null && str.contains("</");
  }


  public static String wrapToHtml(String str) {
    return HTML_START + str + HTML_END;
  }


  public static String removeHtml(String str) {
    return str.replace(HTML_START, "").replace(HTML_END, "");
  }


  static class Controller {

    /**
     * The last element is the active controller. Each key appears at most once.
     */
    private Stack<String> controlledBy = new Stack<>();

    boolean isEmpty() {
      return controlledBy.isEmpty();
    }

    Collection<String> controllers() {
      // Returns a copy, so callers cannot change the stack.
      return (Collection) controlledBy.clone();
    }

    String getControlledBy() {
      return controlledBy.isEmpty() ? null : controlledBy.peek();
    }

    boolean isControlledBy(String ctrl) {
      return controlledBy.contains(ctrl);
    }

    boolean addControlledBy(String controlledByP) {
      // Null clears all controllers and returns true only if any were present.
      if (controlledByP == null) {
        boolean ret = controlledBy.size() > 0;
        controlledBy.clear();
        return ret;
      }
      // Example: [a, b] adding a gives [b, a] and true. Adding a again returns false.
      int idx = controlledBy.indexOf(controlledByP);
      if (idx < 0) {
        controlledBy.add(controlledByP);
        return true;
      } else if (idx == controlledBy.size() - 1) {
        // The controller is already on the top of the stack
        return false;
      } else {
        controlledBy.remove(idx);
        controlledBy.add(controlledByP);
        return true;
      }
    }

    boolean removeControlledBy(String controlledByP) {
      if (controlledByP == null) {
        boolean ret = controlledBy.size() > 0;
        controlledBy.clear();
        return ret;
      }
      int idx = controlledBy.indexOf(controlledByP);
      if (idx >= 0) {
        controlledBy.remove(controlledByP);
        // True only if the removed key was on top, meaning the active controller changed. Example:
        // [a, b] removing b gives true, removing a gives false.
        return idx == controlledBy.size();
      } else {
        return false;
      }
    }
  }
}
