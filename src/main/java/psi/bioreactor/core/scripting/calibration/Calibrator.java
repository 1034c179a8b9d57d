package psi.bioreactor.core.scripting.calibration;

import java.util.Collection;

/** Least-squares fit of a calibration function's constants to calibration points */
public class Calibrator {

  private final double[] consts;

  /**
   * Solves the normal equations by Gaussian elimination with partial pivoting.
   *
   * @throws IllegalArgumentException if there are fewer points than constants
   */
  public Calibrator(ECalibFunction func, Collection<CalibPoint> points) {
    int n = func.getConstsCount();
    if (points.size() < n)
      throw new IllegalArgumentException("At least " + n + " points needed for " + func);
    // m = [A^T A | A^T y], where row i of A is (1, x, x^2, ...)
    double[][] m = new double[n][n + 1];
    for (CalibPoint p : points) {
      double[] pow = new double[n];
      for (int i = 0; i < n; i++) pow[i] = i == 0 ? 1 : pow[i - 1] * p.x;
      for (int i = 0; i < n; i++) {
        for (int j = 0; j < n; j++) m[i][j] += pow[i] * pow[j];
        m[i][n] += pow[i] * p.y;
      }
    }
    for (int c = 0; c < n; c++) {
      int piv = c;
      for (int r = c + 1; r < n; r++) if (Math.abs(m[r][c]) > Math.abs(m[piv][c])) piv = r;
      double[] t = m[c]; m[c] = m[piv]; m[piv] = t;
      for (int r = 0; r < n; r++) {
        if (r == c) continue;
        double f = m[r][c] / m[c][c];
        for (int k = c; k <= n; k++) m[r][k] -= f * m[c][k];
      }
    }
    consts = new double[n];
    for (int i = 0; i < n; i++) consts[i] = m[i][n] / m[i][i];
  }

  /** Fitted constants c0, c1, ... */
  public double[] funcConsts() {
    return consts;
  }
}
