// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values by dotted path ("a.b.c" reaches into child sections). */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Map<String, Object> getValues(boolean deep);
    boolean contains(String path);
    boolean contains(String path, boolean ignoreDefault);
    Object get(String path);
    /** Null removes; a Map becomes a section. */
    void set(String path, Object value);
    ConfigurationSection createSection(String path);
    ConfigurationSection getConfigurationSection(String path);
    /** Numbers and booleans as text; null for missing values and sections. */
    String getString(String path);
    String getString(String path, String def);
    /** Any Number, converted (a Double is truncated); otherwise the default. */
    int getInt(String path);
    int getInt(String path, int def);
    long getLong(String path);
    long getLong(String path, long def);
    double getDouble(String path);
    double getDouble(String path, double def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    boolean isList(String path);
    /** Strings, numbers and booleans of the list as text; empty when missing. */
    List<String> getStringList(String path);
    /** Numbers and numeric strings of the list; empty when missing. */
    List<Integer> getIntegerList(String path);
}
