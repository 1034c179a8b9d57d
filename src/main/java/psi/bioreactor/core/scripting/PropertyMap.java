package psi.bioreactor.core.scripting;

import java.util.LinkedHashMap;

/**
 * Named properties of a device, kept in the order they were put.
 */
public class PropertyMap extends LinkedHashMap<String, Object> {

  private static final long serialVersionUID = 1L;

  /** The value as text, or null when there is none. */
  public String asString(String key) {
    Object val = get(key);
    return val == null ? null : val.toString();
  }
}
