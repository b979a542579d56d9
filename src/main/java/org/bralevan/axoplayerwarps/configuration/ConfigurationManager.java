/*
 * Owns every YAML file the plugin reads and the typed settings built from them. load creates one
 * YamlFile per entry of ROOT_FILES, which copies the bundled default when the file is absent, and
 * warns about a few required keys. It then builds the settings records from the config, database,
 * economy and teleport files. reload rereads the same files from disk and rebuilds those records,
 * so settings fetched after a reload are new objects while earlier references keep the old values.
 * load must run before reload or any getter.
 */
package org.bralevan.axoplayerwarps.configuration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigurationManager {
    /**
     * Fixed set of handled files; config throws for any path not listed here, and menuFiles
     * returns its paths in this order.
     */
    private static final List<String> ROOT_FILES = List.of(
        "config.yml",
        "database.yml",
        "economy.yml",
        "categories.yml",
        "sorting.yml",
        "teleport.yml",
        "security.yml",
        "integrations.yml",
        "commands.yml",
        "permissions.yml",
        "discord.yml",
        "lang/es.yml",
        "lang/en.yml",
        "lang/ru.yml",
        "menus/main.yml",
        "menus/browse.yml",
        "menus/categories.yml",
        "menus/category-warps.yml",
        "menus/my-warps.yml",
        "menus/warp-editor.yml",
        "menus/warp-info.yml",
        "menus/warp-settings.yml",
        "menus/access-settings.yml",
        "menus/whitelist.yml",
        "menus/blacklist.yml",
        "menus/favorites.yml",
        "menus/recent.yml",
        "menus/search.yml",
        "menus/sorting.yml",
        "menus/confirmation.yml",
        "menus/payment-confirmation.yml",
        "menus/warp-bank.yml",
        "menus/statistics.yml",
        "menus/reports.yml",
        "menus/admin.yml",
        "menus/admin-reports.yml",
        "menus/icon-selector.yml",
        "menus/description-editor.yml",
        "menus/currency-selector.yml"
    );

    private final JavaPlugin plugin;
    /**
     * Keyed by the exact relative path from ROOT_FILES, with insertion order following that list.
     */
    private final Map<String, YamlFile> files = new LinkedHashMap<>();
    /**
     * The four settings records stay null until load completes.
     */
    private PluginSettings pluginSettings;
    private DatabaseSettings databaseSettings;
    private EconomySettings economySettings;
    private TeleportSettings teleportSettings;

    public ConfigurationManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        for (String path : ROOT_FILES) {
            YamlFile file = new YamlFile(plugin, path);
            file.load();
            files.put(path, file);
        }
        // ensureDefaults only logs missing keys, so loading continues with the fallback values
        // each settings record supplies.
        config("config.yml").ensureDefaults(List.of("server-id", "warps.name.pattern", "limits.default"));
        config("database.yml").ensureDefaults(List.of("type", "pool.maximum-pool-size"));
        reloadDerived();
    }

    /**
     * Rereads only the files registered by load and does not copy back deleted files or repeat the
     * required-key warnings. Called before load, the map is empty and config throws
     * IllegalArgumentException.
     */
    public void reload() {
        for (YamlFile file : files.values()) {
            file.reload();
        }
        reloadDerived();
    }

    /**
     * Records are rebuilt in this order; if a later builder throws, the fields assigned before it
     * already hold new values while the rest keep the old ones.
     */
    private void reloadDerived() {
        this.pluginSettings = PluginSettings.from(config("config.yml").configuration());
        this.databaseSettings = DatabaseSettings.from(
            plugin.getDataFolder(),
            config("database.yml").configuration()
        );
        this.economySettings = EconomySettings.from(config("economy.yml").configuration());
        this.teleportSettings = TeleportSettings.from(config("teleport.yml").configuration());
    }

    public YamlFile config(String path) {
        YamlFile file = files.get(path);
        if (file == null) {
            throw new IllegalArgumentException("Unknown configuration file: " + path);
        }
        return file;
    }

    /**
     * The menus/ paths of ROOT_FILES, in their order.
     */
    public List<String> menuFiles() {
        return ROOT_FILES.stream().filter(path -> path.startsWith("menus/")).toList();
    }

    /**
     * Returns the parsed tree of a registered file, loading it lazily if needed, and throws for
     * unknown paths.
     */
    public FileConfiguration yaml(String path) {
        return config(path).configuration();
    }

    public PluginSettings pluginSettings() {
        return pluginSettings;
    }

    public DatabaseSettings databaseSettings() {
        return databaseSettings;
    }

    public EconomySettings economySettings() {
        return economySettings;
    }

    public TeleportSettings teleportSettings() {
        return teleportSettings;
    }
}
