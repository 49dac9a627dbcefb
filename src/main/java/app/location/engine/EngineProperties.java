/*
 * Reads typed settings from a java.util.Properties table that may be null. Each getter starts from
 * the raw string value. A table, key or value that is missing or blank falls back to 0, false or
 * null, depending on the getter. setString stores only non-blank values, so blank input never
 * reaches the table.
 */
package app.location.engine;

import java.util.Properties;
import java.util.logging.Logger;

public abstract class EngineProperties<T extends ServiceProvider> {
    /**
     * Blank counts as missing. "42" gives 42, while "4x" fails to parse, is logged as severe and
     * gives 0, so 0 cannot be told apart from an absent or broken entry.
     */
    public int getInt(String name) {
        if (properties != null) {
            String val = properties.getProperty(name);
            if (val != null && val.trim().length() > 0) {
                try {
                    return Integer.parseInt(val);
                } catch (NumberFormatException ex) {
                    String error = "invalid number: "
                            + name;
                    Logger.getLogger("LocationEngineProperties").severe(error);
                }
                return 0;
            }
            return 0;
        }
        return 0;
    }


    public final void attach(T provider) {

    }
    public boolean getBoolean(String name) {
        if (properties != null) {
            String val = properties.getProperty(name);
            if (val != null && val.trim().length() > 0) {
                // Boolean.parseBoolean ignores case and accepts only "true", so "TRUE" gives true
                // while "yes" or "1" gives false.
                return Boolean.parseBoolean(val);
            }
            return false;
        } else {
            return false;
        }
    }
    public boolean getBooleanOrDefault(String name, boolean defaultVal) {
        if (properties != null) {
            String val = properties.getProperty(name);
            if (val != null && val.trim().length() > 0) {
                return Boolean.parseBoolean(val);
            }
            return defaultVal;
        } else {
            return false;
        }
    }
    Properties properties;
    protected Properties getProperties() {
        return properties;
    }
    public EngineProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Null or blank values are dropped without notice, so this method can never clear or blank an
     * existing entry.
     */
    public void setString(String name, String val) {
        if (properties != null && val != null && val.trim().length() > 0) {
            properties.put(name, val);
        }
    }
    /**
     * Unlike the typed getters, this returns blank values unchanged.
     */
    public String getRawString(String name) {
        if (properties != null) {
            return properties.getProperty(name);
        } else {
            return null;
        }
    }
    /**
     * The default applies only when the key is absent. A stored blank string is returned as is.
     */
    public String getString(String name, String defaultValue) {
        if (properties != null) {
            return properties.getProperty(name, defaultValue);
        }
        return null;
    }

}
