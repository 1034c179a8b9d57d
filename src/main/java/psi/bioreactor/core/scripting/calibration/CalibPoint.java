package psi.bioreactor.core.scripting.calibration;

/** Calibration point: raw measured x and standard y */
public class CalibPoint {

  public final double x;
  public final double y;

  public CalibPoint(double x, double y) {
    this.x = x;
    this.y = y;
  }
}
