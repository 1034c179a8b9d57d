package psi.bioreactor.core.accessories;

/** Scalar value of an accessory with its measurement unit and range */
public class Value {

  private String unit;
  private double min;
  private double max;
  private double value = Double.NaN;

  public Value(String unit, double min, double max) {
    this.unit = unit;
    this.min = min;
    this.max = max;
  }

  public Value(Value v) {
    this(v.unit, v.min, v.max);
    value = v.value;
  }

  /** Returns the unit as shown to the user: a null unit shows as "" */
  public static String getUserUnit(String unit) {
    return unit == null ? "" : unit;
  }

  /**
   * Compares two values to the given number of digits: values that differ by no more than
   * 10^-precision are equal (0); otherwise -1 or 1.
   */
  public static int valuesCompare(double a, double b, int precision) {
    if (Math.abs(a - b) <= Math.pow(10, -precision))
      return 0;
    return Double.compare(a, b);
  }

  public String getUserUnit() {
    return getUserUnit(unit);
  }

  public String getUnit() {
    return unit;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }

  public double getMin() {
    return min;
  }

  public void setMin(double min) {
    this.min = min;
  }

  public double getMax() {
    return max;
  }

  public void setMax(double max) {
    this.max = max;
  }

  public double getValue() {
    return value;
  }

  public void setValue(double value) {
    this.value = value;
  }
}
