/*
 * Describes one accessory of a stored experiment for graphing and export. It keeps the colour,
 * line style, sort order and type given to the constructor and returns them unchanged through the
 * overridden getters.
 */
package psi.bioreactor.core.experiment;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

/** Accessory of a recorded experiment, as stored in exp_acc_table. Its range is unknown (NaN). */
public class ExpAccessory extends AccessoryBase implements IServerAccessory {

  private final Color color;
  private final int graphStyle;
  private final EAccessoryType type;

  public ExpAccessory(String key, String name, String unit, String fmtString, Color color,
          int graphStyle, int sortOrder, EAccessoryType type) {
    // Both range bounds go to the base as NaN because a stored accessory has no known range.
    super(key, name, unit, fmtString, Double.NaN, Double.NaN);
    this.color = color;
    this.graphStyle = graphStyle;
    // sortOrder is an inherited field, not declared here, and getSortOrder returns it.
    this.sortOrder = sortOrder;
    this.type = type;
  }

  @Override
  public Color getGraphColor() {
    return color;
  }

  @Override
  public int getGraphStyle() {
    return graphStyle;
  }

  @Override
  public int getSortOrder() {
    return sortOrder;
  }

  @Override
  public EAccessoryType getType() {
    return type;
  }
}
