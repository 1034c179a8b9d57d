/*
 * Loads a Java properties file into memory and answers typed lookups that fall back to a
 * caller-supplied default. open() must run before any getter, because it creates the Properties
 * table that every reader consults; each call to open() replaces that table. A missing file either
 * raises FileNotFoundException or leaves an empty table, depending on forceExists. Session extends
 * this class and writes into the same protected table.
 */
package psi.bioreactor.core.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import psi.bioreactor.core.utils.NumberParser;

public class Config {
    private static final Logger logger = Logger.getLogger(Config.class.getName());

    public static final int DEFAULT_THREAD_SLEEP = 500;

    /**
     * Stays null until open() runs, so calling any getter before that throws NullPointerException.
     */
    protected Properties configProps;
    private String fileName;

    public Config(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void open(boolean forceExists) throws IOException {
        File configFile = new File(fileName);
        // The anonymous subclass makes keys() enumerate in reverse string order, so "b.x" comes
        // before "a.x"; the cast throws ClassCastException if a key is not a String.
        configProps = new Properties() {
            @Override
            public synchronized Enumeration<Object> keys() {
                TreeSet<Object> set = new TreeSet<>(new Comparator<Object>() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return -1 * ((String) o1).compareTo((String) o2);
                    }

                });
                set.addAll(super.keySet());
                return Collections.enumeration(set);
            }
        };
        // When the file is absent and forceExists is false, the table stays empty and every getter
        // returns its default.
        if (configFile.exists()) {
            try (FileInputStream fs = new FileInputStream(configFile)) {
                configProps.load(fs);
            }
            logger.info("Config file opened: " + fileName + " propCount=" + configProps.size());
        } else {
            if (forceExists) {
                throw new FileNotFoundException(fileName);
            } else {
                logger.info("Config file does not exists: " + fileName);
            }
        }
    }

    // ------------------------------------------------------------------
    // MAIN CONFIG READER
    // ------------------------------------------------------------------

    public synchronized Set<String> propertyNames() {
        return configProps.stringPropertyNames();
    }

    public synchronized boolean hasProperty(String name) {
        return configProps.containsKey(name);
    }

    public synchronized String getProperty(String name, String defaultValue) {
        return configProps.getProperty(name, defaultValue);
    }

    public synchronized double getDoubleProperty(String name, double defaultValue) {
        if (hasProperty(name)) {
            // The text goes through NumberParser.parseDoubleEnUs, whereas ConfigSession parses
            // doubles with Double.parseDouble.
            return NumberParser.parseDoubleEnUs(configProps.getProperty(name));
        }
        return defaultValue;
    }

    public synchronized int getIntProperty(String name, int defaultValue) {
        if (hasProperty(name)) {
            // A value that is not an integer, such as "2.5", throws NumberFormatException instead
            // of returning the default.
            return Integer.parseInt(configProps.getProperty(name));
        }
        return defaultValue;
    }

    public synchronized boolean getBoolProperty(String name, boolean defaultValue) {
        if (hasProperty(name)) {
            // Any text other than "true" in any letter case, for example "yes", parses as false.
            return Boolean.parseBoolean(configProps.getProperty(name));
        }
        return defaultValue;
    }
}
