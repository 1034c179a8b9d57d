/*
 * Checks the LINEAR least-squares fit on four points and the refusal of a CUBIC fit from a single
 * point.
 */
package psi.bioreactor.core.scripting.calibration;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class CalibratorTest {

  @Test
  void fitsLeastSquaresLine() {
    List<CalibPoint> pts = List.of(new CalibPoint(0, 0), new CalibPoint(1, 1),
            new CalibPoint(2, 1), new CalibPoint(3, 2));
    // For x 0..3 and y 0,1,1,2 the means are 1.5 and 1. The slope is Σdx·dy / Σdx² = 3/5 = 0.6 and
    // the intercept is 1 − 0.6·1.5 = 0.1, so the constants come back as intercept, then slope.
    assertArrayEquals(new double[]{0.1, 0.6},
            new Calibrator(ECalibFunction.LINEAR, pts).funcConsts(), 1e-9);
  }

  @Test
  void refusesTooFewPoints() {
    assertThrows(IllegalArgumentException.class,
            () -> new Calibrator(ECalibFunction.CUBIC, List.of(new CalibPoint(0, 0))));
  }
}
