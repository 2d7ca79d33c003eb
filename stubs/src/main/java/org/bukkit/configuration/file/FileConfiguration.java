// Stand-in for the Paper server API, written for this plugin (paper-api is not served here).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration kept as a YAML file; items are written with their "==" marker and read back as items. */
public class FileConfiguration extends ConfigurationSection {

    /** Reads YAML; a missing or empty source gives an empty configuration. */
    public static FileConfiguration load(InputStream in) {
        FileConfiguration config = new FileConfiguration();
        if (in == null) return config;
        Object root = new Yaml().load(in);
        // A root that is not a map yields an empty configuration here, whereas Bukkit's
        // YamlConfiguration throws InvalidConfigurationException.
        if (root instanceof Map<?, ?> map) map.forEach((k, v) -> config.set(String.valueOf(k), fromYaml(v)));
        return config;
    }

    public static FileConfiguration load(File file) throws IOException {
        if (!file.exists()) return new FileConfiguration();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return load(in);
        }
    }

    public void save(File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(toYaml(this));
    }

    @SuppressWarnings("unchecked")
    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> map) {
            // Only items are rebuilt from a "==" marker here; Bukkit rebuilds any class registered
            // with ConfigurationSerialization.
            if (map.containsKey(ItemStack.YAML_MARKER)) return ItemStack.deserialize((Map<String, Object>) map);
            Map<String, Object> read = new LinkedHashMap<>();
            map.forEach((k, v) -> read.put(String.valueOf(k), fromYaml(v)));
            return read;
        }
        return value instanceof List<?> list ? list.stream().map(FileConfiguration::fromYaml).toList() : value;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) map.put(key, toYaml(section.get(key)));
            return map;
        }
        if (value instanceof ItemStack item) return item.serialize();
        return value instanceof List<?> list ? list.stream().map(FileConfiguration::toYaml).toList() : value;
    }
}
