package psi.bioreactor.core.device;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.scripting.PropertyMap;

/**
 * A device used by an experiment: its id, name, type and other properties.
 */
public class DeviceInfo {

  public String name;
  private final long id;
  private String type;
  private final PropertyMap properties = new PropertyMap();

  public DeviceInfo(long id) {
    this.id = id;
  }

  public long getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public PropertyMap getProperties() {
    return properties;
  }

  /**
   * Sets one property as stored in device_table: "name" and "type" have their own fields, the
   * rest go to the property map.
   */
  public void setProperty(String propName, String value) {
    switch (propName) {
      case "name":
        name = value;
        break;
      case "type":
        type = value;
        break;
      default:
        properties.put(propName, value);
    }
  }

  /** [id, name, type, {properties}] */
  public ParBase serialize() {
    return ParSequence.newVA(id, name, type, properties);
  }
}
