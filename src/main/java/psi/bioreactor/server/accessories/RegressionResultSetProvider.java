package psi.bioreactor.server.accessories;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import psi.bioreactor.core.regression.RegressionDataProvider;

/**
 * The (time, value) rows of a data query as regression points. The rows are read and the set is
 * closed at once, because the caller gives its connection back right after creating this; rows
 * without a value are left out.
 */
public class RegressionResultSetProvider implements RegressionDataProvider {
  private final List<Integer> times = new ArrayList<>();
  private final List<Double> values = new ArrayList<>();
  private int pos = -1;

  public RegressionResultSetProvider(ResultSet set) throws SQLException {
    try (ResultSet rows = set) {
      while (rows.next()) {
        double value = rows.getDouble("value");
        if (!rows.wasNull()) {
          times.add(rows.getInt("time"));
          values.add(value);
        }
      }
    }
  }

  @Override
  public boolean next() {
    if (pos < times.size()) {
      pos++;
    }
    return pos < times.size();
  }

  @Override
  public int getTimeTenths() {
    return times.get(pos);
  }

  @Override
  public double getValue() {
    return values.get(pos);
  }
}
