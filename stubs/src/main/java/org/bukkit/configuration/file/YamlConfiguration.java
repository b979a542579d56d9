// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** YAML-backed configuration on SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(4096);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dump), dump);
    }

    /** Replaces the contents; IllegalArgumentException on bad YAML or a top level that is not a map. */
    public void loadFromString(String contents) {
        Object root;
        try {
            root = yaml().load(contents);
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        if (root != null && !(root instanceof Map)) throw new IllegalArgumentException("Top level is not a map");
        map.clear();
        if (root != null) fill(this, (Map<?, ?>) root);
    }

    @Override public String saveToString() { return map.isEmpty() ? "" : yaml().dump(toPlain()); }

    /** A missing or malformed file is logged and yields an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath()));
        } catch (IOException | IllegalArgumentException ex) {
            Bukkit.getLogger().severe("Cannot load " + file + ": " + ex);
        }
        return config;
    }
}
