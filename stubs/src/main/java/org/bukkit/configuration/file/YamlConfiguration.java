package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** Stand-in for the server's Bukkit API: a YAML file, parsed by SnakeYAML. */
public class YamlConfiguration extends ConfigurationSection {

    private YamlConfiguration(Map<String, Object> values) {
        super(values);
    }

    /** Reads the file; a missing or invalid one gives an empty configuration and a logged warning. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(reader);
            if (root != null && !(root instanceof Map)) {
                throw new IOException("the top level is not a mapping");
            }
            return new YamlConfiguration(withTextKeys(root == null ? Map.of() : (Map<?, ?>) root));
        } catch (IOException | YAMLException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).warning("Cannot load " + file + ": " + e.getMessage());
            return new YamlConfiguration(new LinkedHashMap<>());
        }
    }

    /** Copies the mapping with every key, at every depth, as text, so that page 1 is found as "1". */
    private static Map<String, Object> withTextKeys(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((key, value) -> copy.put(String.valueOf(key), value instanceof Map<?, ?> inner ? withTextKeys(inner) : value));
        return copy;
    }
}
