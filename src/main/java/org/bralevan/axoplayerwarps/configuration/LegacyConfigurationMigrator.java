/*
 * Upgrades an older layout of separate per-topic YAML files by merging each file into the matching
 * section of config.yml. migrate first checks the stored schema version, then merges through
 * section and copy, stamps config-version, and saves. Only after a successful save does it move
 * the merged files into a timestamped folder under backups.
 */
package org.bralevan.axoplayerwarps.configuration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

final class LegacyConfigurationMigrator {
    /**
     * A config.yml whose stored config-version is at or above this value skips migration entirely.
     */
    static final int CURRENT_SCHEMA_VERSION = 2;

    /**
     * Each entry gives the legacy file name, the path to read inside it (empty means the whole
     * file), and the target section. Files are merged in list order, and only categories.yml is
     * read from a subsection.
     */
    private static final List<LegacyFile> LEGACY_FILES = List.of(
            new LegacyFile("database.yml", "", ConfigSection.DATABASE.path()),
            new LegacyFile("economy.yml", "", ConfigSection.ECONOMY.path()),
            new LegacyFile("teleport.yml", "", ConfigSection.TELEPORT.path()),
            new LegacyFile("security.yml", "", ConfigSection.SECURITY.path()),
            new LegacyFile("integrations.yml", "", ConfigSection.INTEGRATIONS.path()),
            new LegacyFile("commands.yml", "", ConfigSection.COMMANDS.path()),
            new LegacyFile("categories.yml", "categories", ConfigSection.CATEGORIES.path()),
            new LegacyFile("sorting.yml", "", ConfigSection.SORTING.path()),
            new LegacyFile("permissions.yml", "", ConfigSection.PERMISSIONS.path()),
            new LegacyFile("discord.yml", "", ConfigSection.DISCORD.path())
    );

    private final JavaPlugin plugin;

    LegacyConfigurationMigrator(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs even when no legacy files exist. A version-1 config is then still stamped and saved, so
     * later calls return at the version check. If the save fails it throws before archiving,
     * leaving the legacy files in place for another attempt.
     */
    void migrate(YamlFile mainFile) {
        int installedVersion = explicitSchemaVersion(mainFile.configuration());
        if (installedVersion >= CURRENT_SCHEMA_VERSION) {
            return;
        }

        boolean foundLegacyFiles = false;
        for (LegacyFile legacy : LEGACY_FILES) {
            File sourceFile = new File(plugin.getDataFolder(), legacy.fileName());
            if (!sourceFile.isFile()) continue;

            foundLegacyFiles = true;
            YamlConfiguration sourceConfig = YamlConfiguration.loadConfiguration(sourceFile);
            // An empty source path means the whole file is merged into the target section.
            ConfigurationSection source = legacy.sourcePath().isEmpty()
                    ? sourceConfig
                    : sourceConfig.getConfigurationSection(legacy.sourcePath());
            // If the source path is missing or is not a section, the file contributes nothing. It
            // has already set foundLegacyFiles, though, so it is still archived.
            if (source == null) continue;

            ConfigurationSection target = section(mainFile.configuration(), legacy.targetPath());
            copy(source, target);
        }

        mainFile.configuration().set("config-version", CURRENT_SCHEMA_VERSION);
        if (!mainFile.save()) {
            throw new IllegalStateException("Could not save the consolidated config.yml");
        }
        if (foundLegacyFiles) {
            archiveLegacyFiles();
            plugin.getLogger().info("Legacy YAML files were merged into config.yml and moved to backups/.");
        }
    }

    // Reads only the value stored in the file itself; a missing or unreadable version counts as 1.
    private int explicitSchemaVersion(FileConfiguration configuration) {
        Object value = configuration.getValues(false).get("config-version");
        // A numeric value is truncated by intValue, so 2.0 becomes 2. A string such as "2" is
        // parsed to 2, while "abc" falls back to 1.
        if (value instanceof Number number) return number.intValue();
        try {
            return value == null ? 1 : Integer.parseInt(value.toString());
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * contains(path, true) ignores defaults. If the path holds a plain value rather than a
     * section, getConfigurationSection returns null and createSection replaces that value with an
     * empty section.
     */
    private ConfigurationSection section(FileConfiguration configuration, String path) {
        if (!configuration.contains(path, true)) {
            return configuration.createSection(path);
        }
        ConfigurationSection current = configuration.getConfigurationSection(path);
        return current == null ? configuration.createSection(path) : current;
    }

    /**
     * Deep merge: plain values and lists from the source overwrite the target key of the same
     * name, and nested sections merge into the existing target sections. Target keys missing from
     * the source survive. For example, source {a:1, b:{c:2}} into target {b:{d:3}} gives {a:1,
     * b:{c:2, d:3}}.
     */
    static void copy(ConfigurationSection source, ConfigurationSection target) {
        for (String key : source.getKeys(false)) {
            ConfigurationSection child = source.getConfigurationSection(key);
            if (child == null) {
                target.set(key, source.get(key));
            } else {
                ConfigurationSection targetChild = target.getConfigurationSection(key);
                if (targetChild == null) {
                    targetChild = target.createSection(key);
                }
                copy(child, targetChild);
            }
        }
    }

    /**
     * The folder name uses the current UTC time as yyyyMMdd-HHmmss. If the folder cannot be
     * created, nothing is moved. Each file is moved on its own, so one failed move is logged and
     * the rest continue. REPLACE_EXISTING overwrites a same-named file if two runs land in the
     * same second.
     */
    private void archiveLegacyFiles() {
        String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
                .withZone(ZoneOffset.UTC)
                .format(Instant.now());
        Path backupRoot = plugin.getDataFolder().toPath()
                .resolve("backups")
                .resolve("config-v1-" + timestamp);

        try {
            Files.createDirectories(backupRoot);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Cannot create legacy configuration backup folder", ex);
            return;
        }

        for (LegacyFile legacy : LEGACY_FILES) {
            Path source = plugin.getDataFolder().toPath().resolve(legacy.fileName());
            if (!Files.isRegularFile(source)) continue;
            try {
                Files.move(
                        source,
                        backupRoot.resolve(legacy.fileName()),
                        StandardCopyOption.REPLACE_EXISTING
                );
            } catch (IOException ex) {
                plugin.getLogger().log(Level.WARNING, "Cannot archive legacy file " + legacy.fileName(), ex);
            }
        }
    }

    private record LegacyFile(String fileName, String sourcePath, String targetPath) {
    }
}
