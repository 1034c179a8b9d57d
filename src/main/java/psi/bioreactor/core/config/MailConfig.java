/*
 * Holds mail settings as a loose key-to-value map that can be turned into a ParMap and back for
 * packet transfer. The CFG_ constants are the map keys, and the TPL_ constants are values for the
 * template entry. The typed getters cast stored objects directly, so each key must hold the Java
 * type its getter expects.
 */
package psi.bioreactor.core.config;

import java.util.HashMap;
import java.util.Map;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;

public class MailConfig implements PacketSerializable {

    public static final String TPL_NONE = "none";
    public static final String TPL_CUSTOM = "custom";
    public static final String TPL_GMAIL = "gmail";

    public static final String CFG_TEMPLATE = "template";
    public static final String CFG_PROTOCOL = "transport.protocol";
    public static final String CFG_HOST = "host";
    public static final String CFG_PORT = "port";
    public static final String CFG_AUTH = "auth";
    public static final String CFG_USER = "user";
    public static final String CFG_PWD = "pwd";
    public static final String CFG_CONN_TIMEOUT = "connectiontimeout";
    public static final String CFG_TIMEOUT = "timeout";
    public static final String CFG_START_TLS = "smtp.starttls.enable";

    /**
     * This is a public, mutable map, so callers may also change it directly without going through
     * put.
     */
    public Map<String, Object> properties = new HashMap<>();

    public void put(String key, Object value) {
        properties.put(key, value);
    }

    public String get(String key, String def) {
        Object val = properties.get(key);
        return (val == null) ? def : val.toString();
    }

    public Integer getInt(String key, int def) {
        Object val = properties.get(key);
        // The cast throws ClassCastException if the stored value is not an Integer; for example, a
        // String "25" under port fails.
        return (val == null) ? def : ((Integer) val);
    }

    public Boolean getBool(String key, boolean def) {
        Object val = properties.get(key);
        // The same rule holds here: a stored String "true" throws ClassCastException instead of
        // parsing.
        return (val == null) ? def : ((Boolean) val);
    }

    // ------------------------------------------------------------------
    // PacketSerializable
    // ------------------------------------------------------------------

    @Override
    public ParBase serialize() {
        return new ParMap(properties);
    }

    @Override
    public void deserialize(ParBase o) {
        // The map is cleared first, so keys missing from the incoming packet do not keep their old
        // values.
        properties.clear();
        for (String key : o.getKeys()) {
            properties.put(key, o.get(key).getValue());
        }
    }
}
