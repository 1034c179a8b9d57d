package psi.bioreactor.core.regression;

import java.sql.SQLException;

/**
 * Walks the (time, value) points of one accessory, in the way of a ResultSet: call next() before
 * reading each point.
 */
public interface RegressionDataProvider {

  /** Moves to the next point; false when there is none left. */
  boolean next() throws SQLException;

  /** Time of the current point in tenths of a second. */
  int getTimeTenths() throws SQLException;

  /** Value of the current point. */
  double getValue() throws SQLException;
}
