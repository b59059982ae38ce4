package org.bukkit.configuration;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the server's Bukkit API: a mapping read from a YAML file, keys in file order. A
 * path such as {@code item.type} walks nested mappings.
 */
public class ConfigurationSection {
    private final Map<String, Object> values;

    public ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /** The keys directly in this section; the plug-in never asks for the deep form. */
    public Set<String> getKeys(boolean deep) {
        return values.keySet();
    }

    /** The mapping at that path, or null when the value there is not a mapping. */
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection((Map<String, Object>) map) : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }
}
