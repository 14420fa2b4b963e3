// Stand-in for org.bukkit.configuration.MemorySection (Spigot API): a map-backed section with dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;

    protected MemorySection() {
        root = this;
        fullPath = "";
    }

    private MemorySection(MemorySection parent, String key) {
        root = parent.root;
        fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof MemorySection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    @Override
    public boolean contains(String path) { return get(path) != null; }

    /** The value at path, else the value of the root's defaults at the same path. */
    @Override
    public Object get(String path) {
        Configuration defaults = root instanceof Configuration c ? c.getDefaults() : null;
        return get(path, defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path));
    }

    @Override
    public Object get(String path, Object def) {
        // The separator is always '.', whereas Bukkit takes it from the root's options. An empty
        // path yields def here, whereas Bukkit returns the section itself.
        int dot = path.indexOf('.');
        Object v = map.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) return v == null ? def : v;
        return v instanceof MemorySection s ? s.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            if (!(map.get(key) instanceof MemorySection)) {
                if (value == null) return;
                map.put(key, new MemorySection(this, key));
            }
            ((MemorySection) map.get(key)).set(path.substring(dot + 1), value);
            return;
        }
        Object plain = plain(value);
        if (plain == null) map.remove(path);
        else if (plain instanceof Map<?, ?> m) {
            MemorySection s = new MemorySection(this, path);
            s.fill(m);
            map.put(path, s);
        } else map.put(path, plain);
    }

    /** Copies a parsed YAML map into this section, turning nested maps into sections. */
    protected void fill(Map<?, ?> values) {
        values.forEach((k, v) -> set(String.valueOf(k), v));
    }

    /** Sections as nested maps (for YAML output and for copying sections). */
    protected static Object plain(Object v) {
        if (v instanceof MemorySection s) {
            Map<String, Object> m = new LinkedHashMap<>();
            s.map.forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof List<?> l) return new ArrayList<>(l.stream().map(MemorySection::plain).toList());
        return v;
    }

    @Override
    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null ? def : v.toString();
    }

    @Override
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    @Override
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }

    @Override
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    @Override
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    @Override
    public boolean isList(String path) { return get(path) instanceof List; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults hold a section at this path, this stub returns the defaults' own
        // section. Bukkit instead creates an empty section at the path in this configuration.
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[path='" + fullPath + "']"; }
}
