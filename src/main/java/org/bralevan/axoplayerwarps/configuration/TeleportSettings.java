/*
 * Immutable snapshot of teleport.yml: the countdown delay, cooldowns, which events cancel a
 * pending teleport, countdown display options and the parameters for finding a safe landing spot.
 * Numeric, boolean and string keys fall back to defaults. The two block lists are converted into
 * Material sets, and unrecognised names are dropped.
 */
package org.bralevan.axoplayerwarps.configuration;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

public record TeleportSettings(
    int delaySeconds,
    int cooldownSeconds,
    boolean cancelOnMove,
    boolean cancelOnDamage,
    boolean cancelOnAttack,
    boolean cancelOnWorldChange,
    int invulnerabilitySeconds,
    boolean actionbarCountdown,
    boolean titleCountdown,
    boolean bossbarCountdown,
    String countdownSound,
    int searchRadius,
    int maxAttempts,
    boolean allowLiquids,
    Set<Material> dangerousBlocks,
    Set<Material> validGroundBlocks,
    int maxFallDistance
) {
    /**
     * countdown.sound is kept as the raw string and is not checked against any sound list here.
     */
    public static TeleportSettings from(FileConfiguration config) {
        return new TeleportSettings(
            config.getInt("delay-seconds", 5),
            config.getInt("cooldown-seconds", 10),
            config.getBoolean("cancel-on-move", true),
            config.getBoolean("cancel-on-damage", true),
            config.getBoolean("cancel-on-attack", true),
            config.getBoolean("cancel-on-world-change", true),
            config.getInt("invulnerability-seconds", 3),
            config.getBoolean("countdown.actionbar", true),
            config.getBoolean("countdown.title", true),
            config.getBoolean("countdown.bossbar", false),
            config.getString("countdown.sound", "BLOCK_NOTE_BLOCK_PLING"),
            config.getInt("safe-location.search-radius", 6),
            config.getInt("safe-location.max-attempts", 96),
            config.getBoolean("safe-location.allow-liquids", false),
            parseMaterials(config.getStringList("safe-location.dangerous-blocks")),
            parseMaterials(config.getStringList("safe-location.valid-ground-blocks")),
            config.getInt("safe-location.max-fall-distance", 6)
        );
    }

    /**
     * Blank entries are skipped, and each name is trimmed and upper-cased before
     * Material.matchMaterial. Unmatched names are dropped without a warning. For ['lava', '
     * magma_block ', '', 'nope'] the result is {LAVA, MAGMA_BLOCK}, and repeated names collapse
     * into one entry.
     */
    private static Set<Material> parseMaterials(Iterable<String> names) {
        Set<Material> materials = new HashSet<>();
        for (String name : names) {
            if (name == null || name.isBlank()) continue;
            Material material = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
            if (material != null) {
                materials.add(material);
            }
        }
        // Set.copyOf returns an unmodifiable set, so holders of the record cannot change its block
        // sets.
        return Set.copyOf(materials);
    }
}
