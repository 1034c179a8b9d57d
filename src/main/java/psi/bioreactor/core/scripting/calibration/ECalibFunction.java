package psi.bioreactor.core.scripting.calibration;

/** Polynomial calibration functions y = c0 + c1*x + ... ; constants are stored from c0 up */
public enum ECalibFunction {
  LINEAR(2), QUADRATIC(3), CUBIC(4);

  private final int constsCount;

  ECalibFunction(int constsCount) {
    this.constsCount = constsCount;
  }

  public int getConstsCount() {
    return constsCount;
  }
}
