/*
 * Joins a read-mostly Config file and a writable Session file into one property store that is held
 * as a process-wide singleton. Reads look in the session first and then in the config, so a
 * session value overrides the config value with the same key. Every write and removal goes only to
 * the session. Helper methods build hierarchical keys for groups, devices, stubs, accessories and
 * device subsystems. The accessory and subsystem getters first try the device-specific key and
 * then fall back to the generic one.
 */
package psi.bioreactor.core.config;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import psi.bioreactor.core.scripting.IIdentificable;
import psi.bioreactor.core.scripting.device.IDevice;
import psi.bioreactor.core.scripting.device.IDeviceSubSystem;
import psi.bioreactor.core.scripting.device.IGroup;
import psi.bioreactor.core.utils.Utilities;

public class ConfigSession {
    private static final Logger logger = Logger.getLogger(ConfigSession.class.getName());

    /**
     * A regex that matches a comma together with any whitespace around it, for splitting
     * comma-separated values.
     */
    public static final String MULTI_VAL_SEP = "\\s*,\\s*"; // regex

    public static final int SERVER_TCP_PORT_INT = 2000;
    public static final String SERVER_TCP_PORT_STR = Integer.toString(SERVER_TCP_PORT_INT);

    // ------------------------------------------------------------------
    // SETTINGS CONFIG
    // ------------------------------------------------------------------

    private int serverTcpPort;

    /**
     * Stays null until createInstance runs, so getInstance() returns null before that.
     */
    private static ConfigSession configSession;

    public static ConfigSession getInstance() {
        return configSession;
    }

    /**
     * Only the first call builds the instance, and later calls return it and ignore their
     * arguments. An IOException is logged rather than thrown, so the returned instance may be half
     * opened; if the config file fails, serverTcpPort keeps its zero value.
     */
    public static synchronized ConfigSession createInstance(String configFile, String sessionFile, boolean forceExists) {
        if (configSession == null) {
            configSession = new ConfigSession(configFile, sessionFile);
            try {
                configSession.open(forceExists);
            } catch (IOException e) {
                logger.severe("Error opening config file: " + configFile + ": " + e);
            }
        }
        return configSession;
    }

    public static ConfigSession createInstance(String configFile, boolean forceExists) {
        // String.replace changes every occurrence, so "app.config" gives "app.session"; a name
        // without ".config" makes the session file the same as the config file.
        String sessionFile = configFile.replace(".config", ".session");
        return createInstance(configFile, sessionFile, forceExists);
    }

    private Config config;
    private Session session;

    public ConfigSession(String configFile, String sessionFile) {
        config = new Config(configFile);
        session = new Session(sessionFile);
    }

    public ConfigSession(String configFile) {
        this(configFile, configFile.replace(".config", ".session"));
    }

    public void open(boolean forceExists) throws IOException {
        config.open(forceExists);
        // Passing false lets a missing session file start out empty.
        session.open(false);

        // Reads through getProperty, so the session can override the port. The default gives 2000,
        // and non-numeric text throws NumberFormatException, which is not caught by
        // createInstance.
        serverTcpPort = Integer.parseInt(getProperty("clients.tcp.port", SERVER_TCP_PORT_STR));
    }

    public int getServerTcpPort() {
        return serverTcpPort;
    }

    /**
     * Returns the union of names from both files, so a key present in both appears once.
     */
    public Set<String> propertyNames() {
        Set<String> configSet = config.propertyNames();
        Set<String> sessionSet = session.propertyNames();
        Set<String> join = new HashSet<>();
        join.addAll(configSet);
        join.addAll(sessionSet);
        return join;
    }

    public Set<String> propertyNames(Pattern patt) {
        Set<String> configSet = config.propertyNames();
        Set<String> sessionSet = session.propertyNames();
        Set<String> join = new HashSet<>();
        for (String propName : configSet) {
            // matches() needs the whole name to fit the pattern; a pattern of "device\\..*"
            // accepts "device.x" but not "my.device.x".
            if (patt.matcher(propName).matches()) {
                join.add(propName);
            }
        }
        for (String propName : sessionSet) {
            if (patt.matcher(propName).matches()) {
                join.add(propName);
            }
        }
        return join;
    }

    public boolean hasProperty(String name) {
        return config.hasProperty(name) || session.hasProperty(name);
    }

    public String getProperty(String name, String defaultValue) {
        // The session is asked with a null default, so the caller's default is applied only after
        // the config lookup also misses.
        String val = session.getProperty(name, null);
        if (val == null) {
            val = config.getProperty(name, defaultValue);
        }

        return val;
    }

    public double getDoubleProperty(String name, double defaultValue) {
        String val = getProperty(name, null);
        if (val != null) {
            // Session stores doubles in US format without grouping, so those values parse here;
            // malformed text throws NumberFormatException.
            return Double.parseDouble(val);
        }
        return defaultValue;
    }

    public int getIntProperty(String name, int defaultValue) {
        String val = getProperty(name, null);
        if (val != null) {
            return Integer.parseInt(val);
        }
        return defaultValue;
    }

    public long getLongProperty(String name, long defaultValue) {
        String val = getProperty(name, null);
        if (val != null) {
            return Long.parseLong(val);
        }
        return defaultValue;
    }

    public boolean getBoolProperty(String name, boolean defaultValue) {
        String val = getProperty(name, null);
        if (val != null) {
            return Boolean.parseBoolean(val);
        }
        return defaultValue;
    }

    public void setProperty(String name, Object value) {
        // Writing here with notifyDirty true schedules a delayed save of the session file.
        session.setProperty(name, value, true);
    }

    public void setProperty(String name, Object value, boolean notifyDirty) {
        session.setProperty(name, value, notifyDirty);
    }

    public void removeProperty(String name) {
        // Only the session copy is removed, so a config value under the same name becomes visible
        // again.
        session.removeProperty(name, true);
    }

    public void removeProperty(String name, boolean notifyDirty) {
        session.removeProperty(name, notifyDirty);
    }

    public void saveSession() {
        session.save();
    }

    // ------------------------------------------------------------------
    // GROUPS
    // ------------------------------------------------------------------

    public static String getGroupKey(IGroup group, String key) {
        if (group == null) {
            return "group." + key;
        }
        return "group.[" + group.getKey() + "]." + key;
    }

    public Boolean getGroupBoolProperty(IGroup group, String key, boolean defaultValue) {
        return getBoolProperty(getGroupKey(group, key), defaultValue);
    }

    public double getGroupDoubleProperty(IGroup group, String key, double defaultValue) {
        return getDoubleProperty(getGroupKey(group, key), defaultValue);
    }

    public int getGroupIntProperty(IGroup group, String key, int defaultValue) {
        return getIntProperty(getGroupKey(group, key), defaultValue);
    }

    public String getGroupProperty(IGroup group, String key, String defaultValue) {
        return getProperty(getGroupKey(group, key), defaultValue);
    }

    public void setGroupProperty(IGroup group, String key, Object value) {
        setProperty(getGroupKey(group, key), value);
    }

    public void setGroupProperty(IGroup group, String key, Object value, boolean notifyDirty) {
        setProperty(getGroupKey(group, key), value, notifyDirty);
    }

    public boolean hasGroupProperty(IGroup group, String key) {
        return hasProperty(getGroupKey(group, key));
    }

    // ------------------------------------------------------------------
    // DEVICES
    // ------------------------------------------------------------------

    public static String getDeviceKey(IDevice device, String key) {
        // Uses device.getId(), while getDeviceAccKey and getDeviceSubSysKey use device.getKey(),
        // so the same device can produce different bracketed prefixes.
        if (device == null) {
            return "device." + key;
        }
        return "device.[" + device.getId() + "]." + key;
    }

    public static String getStubKey(IIdentificable stub, String key) {
        if (stub == null) {
            return "stub." + key;
        }
        // The stub key is passed through Utilities.shortConnId before it is bracketed.
        return "stub.[" + Utilities.shortConnId(stub.getKey()) + "]." + key;
    }

    public Boolean getDeviceBoolProperty(IDevice device, String key, boolean defaultValue) {
        return getBoolProperty(getDeviceKey(device, key), defaultValue);
    }

    public double getDeviceDoubleProperty(IDevice device, String key, double defaultValue) {
        return getDoubleProperty(getDeviceKey(device, key), defaultValue);
    }

    public int getDeviceIntProperty(IDevice device, String key, int defaultValue) {
        return getIntProperty(getDeviceKey(device, key), defaultValue);
    }

    public String getDeviceProperty(IDevice device, String key, String defaultValue) {
        return getProperty(getDeviceKey(device, key), defaultValue);
    }

    public void setDeviceProperty(IDevice device, String key, Object value) {
        setProperty(getDeviceKey(device, key), value);
    }

    public void setStubProperty(IIdentificable stub, String key, Object value) {
        setProperty(getStubKey(stub, key), value);
    }

    public boolean hasDeviceProperty(IDevice dev, String key) {
        return hasProperty(getDeviceKey(dev, key));
    }

    // ------------------------------------------------------------------
    // ACCESORIES
    // ------------------------------------------------------------------

    public static String getAccKey(String accKey, String key) {
        // Accessory key "lamp" with key "power" gives "accessory.[lamp].power".
        return "accessory.[" + accKey + "]." + key;
    }

    public boolean getAccessoryBoolProperty(String accKey, String key, boolean defaultValue) {
        return getBoolProperty(getAccKey(accKey, key), defaultValue);
    }

    public double getAccessoryDoubleProperty(String accKey, String key, double defaultValue) {
        return getDoubleProperty(getAccKey(accKey, key), defaultValue);
    }

    public int getAccessoryIntProperty(String accKey, String key, int defaultValue) {
        return getIntProperty(getAccKey(accKey, key), defaultValue);
    }

    public String getAccessoryProperty(String accKey, String key, String defaultValue) {
        return getProperty(getAccKey(accKey, key), defaultValue);
    }

    public void setAccessoryProperty(String accKey, String key, Object value) {
        setProperty(getAccKey(accKey, key), value);
    }

    public boolean hasAccessoryProperty(String accKey, String key) {
        return hasProperty(getAccKey(accKey, key));
    }

    public static String getDeviceAccKey(IDevice device, String accKey, String key) {
        // A null device yields exactly the getAccKey form, so the device-specific lookup and its
        // fallback then read the same key.
        if (device == null) {
            return "accessory.[" + accKey + "]." + key;
        }
        return "device.[" + device.getKey() + "].[" + accKey + "]." + key;
    }

    public boolean getDeviceAccessoryBoolProperty(IDevice device, String accKey, String key, boolean defaultValue) {
        // The device-specific key wins when it exists in either file; otherwise the generic
        // accessory key is read. The default is used only when both are missing.
        if (hasDeviceAccessoryProperty(device, accKey, key)) {
            return getBoolProperty(getDeviceAccKey(device, accKey, key), defaultValue);
        } else {
            return getBoolProperty(getAccKey(accKey, key), defaultValue);
        }
    }

    public double getDeviceAccessoryDoubleProperty(IDevice device, String accKey, String key, double defaultValue) {
        if (hasDeviceAccessoryProperty(device, accKey, key)) {
            return getDoubleProperty(getDeviceAccKey(device, accKey, key), defaultValue);
        } else {
            return getDoubleProperty(getAccKey(accKey, key), defaultValue);
        }
    }

    public int getDeviceAccessoryIntProperty(IDevice device, String accKey, String key, int defaultValue) {
        if (hasDeviceAccessoryProperty(device, accKey, key)) {
            return getIntProperty(getDeviceAccKey(device, accKey, key), defaultValue);
        } else {
            return getIntProperty(getAccKey(accKey, key), defaultValue);
        }
    }

    public String getDeviceAccessoryProperty(IDevice device, String accKey, String key, String defaultValue) {
        if (hasDeviceAccessoryProperty(device, accKey, key)) {
            return getProperty(getDeviceAccKey(device, accKey, key), defaultValue);
        } else {
            return getProperty(getAccKey(accKey, key), defaultValue);
        }
    }

    public void setDeviceAccessoryProperty(IDevice device, String accKey, String key, Object value) {
        setProperty(getDeviceAccKey(device, accKey, key), value);
    }

    public boolean hasDeviceAccessoryProperty(IDevice device, String accKey, String key) {
        return hasProperty(getDeviceAccKey(device, accKey, key));
    }

    // ------------------------------------------------------------------
    // DEVICE SUBSYSTEM
    // ------------------------------------------------------------------

    private static String getSubSysKey(IDeviceSubSystem sys, String key) {
        // Has no device prefix; subsystem key "pump" with key "speed" gives "pump.speed". It is
        // used as the fallback shared by all devices.
        return sys.getKey() + "." + key;
    }

    public boolean hasSubSysProperty(IDeviceSubSystem sys, String key) {
        return hasProperty(getSubSysKey(sys, key));
    }

    public static String getDeviceSubSysKey(IDeviceSubSystem sys, String key) {
        // Device key "d1", subsystem key "pump" and key "speed" give "device.[d1].pump.speed".
        return "device.[" + sys.getDevice().getKey() + "]." + sys.getKey() + "." + key;
    }

    public boolean hasDeviceSubSysProperty(IDeviceSubSystem sys, String key) {
        return hasProperty(getDeviceSubSysKey(sys, key));
    }

    public boolean getDeviceSubSysBoolProperty(IDeviceSubSystem sys, String key, boolean defaultValue) {
        // The per-device key takes precedence; when it is absent the shared subsystem key is read,
        // and then the default.
        if (hasDeviceSubSysProperty(sys, key)) {
            return getBoolProperty(getDeviceSubSysKey(sys, key), defaultValue);
        }
        return getBoolProperty(getSubSysKey(sys, key), defaultValue);
    }

    public double getDeviceSubSysDoubleProperty(IDeviceSubSystem sys, String key, double defaultValue) {
        if (hasDeviceSubSysProperty(sys, key)) {
            return getDoubleProperty(getDeviceSubSysKey(sys, key), defaultValue);
        }
        return getDoubleProperty(getSubSysKey(sys, key), defaultValue);
    }

    public int getDeviceSubSysIntProperty(IDeviceSubSystem sys, String key, int defaultValue) {
        if (hasDeviceSubSysProperty(sys, key)) {
            return getIntProperty(getDeviceSubSysKey(sys, key), defaultValue);
        }

        return getIntProperty(getSubSysKey(sys, key), defaultValue);
    }

    public String getDeviceSubSysProperty(IDeviceSubSystem sys, String key, String defaultValue) {
        if (hasDeviceSubSysProperty(sys, key)) {
            return getProperty(getDeviceSubSysKey(sys, key), defaultValue);
        }
        return getProperty(getSubSysKey(sys, key), defaultValue);
    }

    public void setDeviceSubSysProperty(IDeviceSubSystem sys, String key, Object value) {
        // Writes only the per-device form, so the shared subsystem key is never changed from here.
        setProperty(getDeviceSubSysKey(sys, key), value);
    }
}
