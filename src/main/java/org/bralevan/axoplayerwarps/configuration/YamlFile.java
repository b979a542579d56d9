/*
 * Wraps one YAML file in the plugin data folder, keyed by its path relative to that folder. load
 * writes the bundled resource with the same path on first use and then parses the file, while
 * reload only reparses. The parsed tree lives in memory and is written back only when save is
 * called. backup copies the on-disk file into a timestamped folder.
 */
package org.bralevan.axoplayerwarps.configuration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class YamlFile {
    private final JavaPlugin plugin;
    private final String resourcePath;
    private final File file;
    private FileConfiguration configuration;

    public YamlFile(JavaPlugin plugin, String resourcePath) {
        this.plugin = plugin;
        // Backslashes are turned into slashes; this normalised path is both the bundled-resource
        // name passed to saveResource and the tail of backup file names.
        this.resourcePath = resourcePath.replace('\\', '/');
        this.file = new File(plugin.getDataFolder(), this.resourcePath);
    }

    public void load() {
        if (!file.exists()) {
            // Folders such as menus/ or lang/ are created before copying; if they cannot be made,
            // load stops with IllegalStateException.
            if (file.getParentFile() != null && !file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                throw new IllegalStateException("Cannot create folder for " + file.getAbsolutePath());
            }
            // Runs only when the file is absent, so an edited file is never replaced by the
            // bundled default.
            plugin.saveResource(resourcePath, false);
        }
        this.configuration = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Reparses from disk without restoring a deleted file, and any unsaved in-memory changes are
     * discarded.
     */
    public void reload() {
        this.configuration = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Write failures are logged and reported by returning false.
     */
    public boolean save() {
        try {
            configuration.save(file);
            return true;
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Cannot save " + resourcePath, exception);
            return false;
        }
    }

    public void backup(String reason) {
        if (!file.exists()) return;
        // The folder name is the current second in UTC as yyyyMMdd-HHmmss, so backing up
        // menus/main.yml with reason 'reload' writes backups/<stamp>/menus/main.yml.reload.bak.
        String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC).format(Instant.now());
        File backup = new File(plugin.getDataFolder(), "backups/" + timestamp + "/" + resourcePath + "." + reason + ".bak");
        try {
            if (backup.getParentFile() != null && !backup.getParentFile().exists()) {
                Files.createDirectories(backup.getParentFile().toPath());
            }
            // With no replace option the copy fails when the target exists, as with two backups of
            // the same reason within one second; that IOException is only logged.
            Files.copy(file.toPath(), backup.toPath());
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Cannot create backup for " + resourcePath, exception);
        }
    }

    /**
     * Only logs: each missing key gets a warning, followed by one repair hint. Nothing is written
     * and no exception is thrown. It reads the parsed tree directly, so load must have run.
     */
    public void ensureDefaults(List<String> requiredPaths) {
        boolean missing = false;
        for (String path : requiredPaths) {
            if (!configuration.contains(path)) {
                plugin.getLogger().warning("Missing configuration path '" + path + "' in " + resourcePath);
                missing = true;
            }
        }
        if (missing) {
            plugin.getLogger().warning("Repair " + resourcePath + " by comparing it with the generated default file.");
        }
    }

    /**
     * Lazily calls load when nothing has been parsed yet, which may also copy the bundled default.
     */
    public FileConfiguration configuration() {
        if (configuration == null) {
            load();
        }
        return configuration;
    }

    public File file() {
        return file;
    }
}
