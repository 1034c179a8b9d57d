/*
 * Keeps named user configuration entries in insertion order and exchanges them as packet
 * parameters. Each entry is stored under the same key it was built with, so put with an existing
 * key replaces the entry and returns the old one. serialize wraps the whole map in a ParMap.
 * deserialize rebuilds the map from a packet, choosing each entry's value type from the type name
 * stored in the entry.
 */
package psi.bioreactor.core.accessories;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.config.UserConfig;

public class AccessoryConfig implements PacketSerializable, Iterable<UserConfig<?>> {

  private Map<String, UserConfig<?>> map = new LinkedHashMap<>();

  //<editor-fold defaultstate="collapsed" desc=" Map Methods ">
  @Override
  public Iterator<UserConfig<?>> iterator() {
    return map.values().iterator();
  }

  public int size() {
    return map.size();
  }

  public boolean isEmpty() {
    return map.isEmpty();
  }

  public UserConfig<?> get(String key) {
    return map.get(key);
  }

  public <V> V getValue(String key) {
    UserConfig<?> ucfg = get(key);
    // Unchecked cast: the caller picks V, so a mismatch such as reading a Double entry as Integer
    // fails only where the result is used.
    return ucfg != null ? (V) ucfg.getValue() : null;
  }

  public final UserConfig<?> put(String key, UserConfig<?> ucfg) {
    return map.put(key, ucfg);
  }

  public final UserConfig<?> remove(String key) {
    return map.remove(key);
  }
  //</editor-fold>


  public final <X> AccessoryConfig addUConfig(String key, X value, X min, X max, String label, String descr) {
    // Returns this for chaining, e.g. addUConfig("a", 5, 1, 10).addUConfig("b", true) adds two
    // entries in that order.
    UserConfig<X> ucfg = new UserConfig<>(key, value, min, max, label, descr);
    put(key, ucfg);
    return this;
  }

  public final <X> AccessoryConfig addUConfig(String key, X value, X min, X max) {
    return addUConfig(key, value, min, max, null, null);
  }

  public final AccessoryConfig addUConfig(String key, String value) {
    return addUConfig(key, value, null, null, null, null);
  }

  public final AccessoryConfig addUConfig(String key, boolean value) {
    return addUConfig(key, value, null, null, null, null);
  }


  // --- PacketSerializable ---
  @Override
  public ParBase serialize() {
    return new ParMap(map);
  }

  @Override
  public void deserialize(ParBase o) {
    // Clearing first means keys missing from the packet do not survive from an earlier state.
    map.clear();

    for (String key : o.getKeys()) {
      ParBase item = o.get(key);
      // Element 0 of each item names the value type; only Integer, Long, Double, String and
      // Boolean are known.
      String clazz = item.getItem(0).getString();
      UserConfig<?> cfg = null;
      switch (clazz) {
        case "Integer":
          cfg = new UserConfig<Integer>(key);
          break;
        case "Long":
          cfg = new UserConfig<Long>(key);
          break;
        case "Double":
          cfg = new UserConfig<Double>(key);
          break;
        case "String":
          cfg = new UserConfig<String>(key);
          break;
        case "Boolean":
          cfg = new UserConfig<Boolean>(key);
          break;
        default:
          // An entry with any other type name is skipped, so after the clear above it is absent
          // from the map.
          continue;
      }
      cfg.deserialize(item);
      map.put(key, cfg);
    }
  }
}
