package psi.bioreactor.core.scripting.calibration;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class CalibratorTest {

  @Test
  void recoversExactPolynomial() {
    // y = 1 - 2x + 0.5x^2
    List<CalibPoint> pts = List.of(new CalibPoint(-1, 3.5), new CalibPoint(0, 1),
            new CalibPoint(2, -1), new CalibPoint(5, 3.5));
    assertArrayEquals(new double[]{1, -2, 0.5},
            new Calibrator(ECalibFunction.QUADRATIC, pts).funcConsts(), 1e-9);
  }

  @Test
  void fitsLeastSquaresLine() {
    List<CalibPoint> pts = List.of(new CalibPoint(0, 0), new CalibPoint(1, 1),
            new CalibPoint(2, 1), new CalibPoint(3, 2));
    assertArrayEquals(new double[]{0.1, 0.6},
            new Calibrator(ECalibFunction.LINEAR, pts).funcConsts(), 1e-9);
  }

  @Test
  void refusesTooFewPoints() {
    assertThrows(IllegalArgumentException.class,
            () -> new Calibrator(ECalibFunction.CUBIC, List.of(new CalibPoint(0, 0))));
  }
}
