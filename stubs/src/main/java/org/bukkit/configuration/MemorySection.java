// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.configuration;

import java.util.*;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    /** Deep keys are dotted paths. */
    @Override public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }

    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            out.put(k, v);
            if (deep && v instanceof MemorySection s) s.getValues(true).forEach((ck, cv) -> out.put(k + "." + ck, cv));
        });
        return out;
    }

    @Override public boolean contains(String path) { return get(path) != null; }
    /**
     * The ignoreDefault flag is ignored because this stub keeps no defaults; in Bukkit, passing
     * false also counts a value found only in the defaults.
     */
    @Override public boolean contains(String path, boolean ignoreDefault) { return contains(path); }

    @Override public Object get(String path) {
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof MemorySection s ? s.get(path.substring(dot + 1)) : null;
    }

    @Override public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            Object child = map.get(path.substring(0, dot));
            if (child == null && value == null) return;
            ConfigurationSection section = child instanceof MemorySection s ? s : createSection(path.substring(0, dot));
            section.set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> m) {
            fill((MemorySection) createSection(path), m);
        } else {
            map.put(path, value);
        }
    }

    /** Copies a parsed map into the section; nested maps become sections. */
    protected static void fill(MemorySection section, Map<?, ?> values) {
        values.forEach((k, v) -> section.set(String.valueOf(k), v));
    }

    @Override public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            MemorySection section = new MemorySection();
            map.put(path, section);
            return section;
        }
        String head = path.substring(0, dot);
        ConfigurationSection child = map.get(head) instanceof MemorySection s ? s : createSection(head);
        return child.createSection(path.substring(dot + 1));
    }

    @Override public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override public String getString(String path) { return getString(path, null); }
    @Override public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }
    @Override public int getInt(String path) { return getInt(path, 0); }
    @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    @Override public long getLong(String path) { return getLong(path, 0L); }
    @Override public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    @Override public double getDouble(String path) { return getDouble(path, 0D); }
    @Override public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    @Override public boolean isList(String path) { return get(path) instanceof List; }

    private List<?> list(String path) { return get(path) instanceof List<?> l ? l : List.of(); }

    @Override public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : list(path)) if (o instanceof String || o instanceof Number || o instanceof Boolean) out.add(String.valueOf(o));
        return out;
    }

    @Override public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object o : list(path)) {
            if (o instanceof Number n) out.add(n.intValue());
            else if (o instanceof String s) try { out.add(Integer.parseInt(s.trim())); } catch (NumberFormatException ignored) { }
        }
        return out;
    }

    /** Plain nested maps and lists, for saving. */
    protected Map<String, Object> toPlain() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toPlain() : v));
        return out;
    }
}
