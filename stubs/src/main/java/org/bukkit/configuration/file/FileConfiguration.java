// Stand-in for the Bukkit API of a Minecraft server: only what McView calls (see stubs/ in the README).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

// a YAML file; a dotted path such as "database.port" names a value in nested sections
public class FileConfiguration {

    private final Map<String, Object> root;

    private FileConfiguration(final Map<String, Object> root) {
        this.root = root;
    }

    /**
     * Bukkit's FileConfiguration is abstract and has no such static method; files load through
     * YamlConfiguration.loadConfiguration.
     */
    public static FileConfiguration load(final File file) {
        if (!file.exists())
            return new FileConfiguration(new LinkedHashMap<>());
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            final Map<String, Object> root = new Yaml().load(reader);
            return new FileConfiguration(root == null ? new LinkedHashMap<>() : root);
        } catch (final IOException e) {
            throw new IllegalStateException("could not read " + file, e);
        }
    }

    public void save(final File file) throws IOException {
        file.getParentFile().mkdirs();
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            new Yaml(options).dump(root, writer);
        }
    }

    private Object get(final String path) {
        Object value = root;
        for (final String key : path.split("\\.")) {
            if (!(value instanceof Map))
                return null;
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public boolean contains(final String path) {
        return get(path) != null;
    }

    public boolean getBoolean(final String path) {
        return Boolean.TRUE.equals(get(path));
    }

    public int getInt(final String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public String getString(final String path) {
        final Object value = get(path);
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    public void set(final String path, final Object value) {
        final String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++)
            section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>());
        // A null value is stored as a null entry, unlike Bukkit, where setting null removes the
        // key.
        section.put(keys[keys.length - 1], value);
    }
}
