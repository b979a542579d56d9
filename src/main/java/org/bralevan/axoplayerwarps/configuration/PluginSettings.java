/*
 * Immutable snapshot of config.yml covering server identity, language, warp naming rules, costs,
 * placement limits and allowed or blocked worlds. from reads each key with a built-in default, so
 * a missing key never fails, and only the name pattern is compiled here.
 */
package org.bralevan.axoplayerwarps.configuration;

import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;

public record PluginSettings(
    String serverId,
    String defaultLanguage,
    boolean autoDetectLanguage,
    boolean debug,
    Pattern warpNamePattern,
    int minNameLength,
    int maxNameLength,
    double createCost,
    double deleteCost,
    double relocateCost,
    double minDistance,
    int minHeight,
    int maxHeight,
    int creationCooldownSeconds,
    int defaultLimit,
    boolean requireApproval,
    List<String> allowedWorlds,
    List<String> blockedWorlds
) {
    /**
     * An invalid warps.name.pattern makes Pattern.compile throw PatternSyntaxException, which
     * escapes from and so ConfigurationManager.load or reload. The world lists come back empty
     * when their keys are absent. Lengths and heights are not checked against each other, so a
     * min-length above max-length is kept as given.
     */
    public static PluginSettings from(FileConfiguration config) {
        return new PluginSettings(
            config.getString("server-id", "lobby"),
            config.getString("default-language", "es"),
            config.getBoolean("auto-detect-player-language", true),
            config.getBoolean("debug", false),
            Pattern.compile(config.getString("warps.name.pattern", "^[a-zA-Z0-9_-]+$")),
            config.getInt("warps.name.min-length", 3),
            config.getInt("warps.name.max-length", 24),
            config.getDouble("warps.create-cost", 0.0),
            config.getDouble("warps.delete-cost", 0.0),
            config.getDouble("warps.relocate-cost", 0.0),
            config.getDouble("warps.min-distance", 8.0),
            config.getInt("warps.min-height", -64),
            config.getInt("warps.max-height", 320),
            config.getInt("warps.creation-cooldown-seconds", 60),
            config.getInt("limits.default", 1),
            config.getBoolean("warps.require-approval", false),
            config.getStringList("warps.allowed-worlds"),
            config.getStringList("warps.blocked-worlds")
        );
    }
}
