package psi.bioreactor.core.scripting.accessories;

import java.awt.Color;

import psi.bioreactor.core.scripting.calibration.ECalibFunction;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

/** Accessory of a bioreactor as scripts see it: a keyed, ranged scalar value with a unit */
public interface IAccessory extends Comparable<IAccessory> {

  /** Full key, for example "0.od" */
  String getKey();

  String getName();

  double getValue();

  /** Error text, null for no error */
  String getError();

  boolean hasError();

  boolean hasWarning();

  String getFmtString();

  double getMax();

  double getMin();

  String getUnit();

  String getUserUnit();

  String getRawUnit();

  /** Key of the active controller, null if none */
  String getControlledBy();

  /** Adds (set) or removes a controller; returns true if the active controller changed */
  boolean setControlledBy(String controlledBy, boolean set);

  int getGraphStyle();

  Color getGraphColor();

  EAccessoryType getType();

  boolean isSensor();

  boolean isSimpleSensor();

  boolean isRegulator();

  int getSortOrder();

  ECalibFunction getCalibFunction(String calibType);

  int getMinCalibPoints(String calibType);

  boolean isRawMeasure();

  /** Returns true if the flag changed */
  boolean setRawMeasure(boolean rawMeasure);

  void deviceConnected();

  void deviceDisconnected();

  /** Phase kinds a protocol stage of this accessory may use; the first is the default */
  AbstractPhase<?>[] supportedPhaseTypes();
}
