/*
 * Decides whether a player can stand at a location and, if not, searches nearby columns for one
 * where they can. evaluate calls isSafe and falls back to findAlternative, which walks square
 * rings outward around the origin and drops each candidate column to a safe height through
 * normalizeToGround. The search stops at the settings' radius or attempt cap. Every check reads
 * its block lists and limits from the shared TeleportSettings.
 */
package org.bralevan.axoplayerwarps.validation;

import java.util.Set;

import org.bralevan.axoplayerwarps.configuration.TeleportSettings;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class SafeLocationFinder {

    private final TeleportSettings settings;

    public SafeLocationFinder(TeleportSettings settings) {
        this.settings = settings;
    }

    public LocationSafetyResult evaluate(Location location) {
        if (isSafe(location)) {
            return LocationSafetyResult.safe(location);
        }

        // When no alternative is found the result is still unsafe, with a null alternative.
        Location alternative = findAlternative(location);
        return LocationSafetyResult.unsafe("teleport.unsafe-location", alternative);
    }

    public Location findAlternative(Location origin) {
        World world = origin.getWorld();
        if (world == null) {
            return null;
        }

        int attempts = 0;
        // A radius below 1 is raised to 1, so the ring at distance 1 is tried unless the attempt
        // cap runs out first.
        int radius = Math.max(1, settings.searchRadius());
        // Distance 0 covers only the origin column; distance 1 adds its 8 surrounding cells and
        // distance 2 the next 16, each cell costing one attempt.
        for (int distance = 0; distance <= radius && attempts < settings.maxAttempts(); distance++) {
            for (int dx = -distance; dx <= distance && attempts < settings.maxAttempts(); dx++) {
                for (int dz = -distance; dz <= distance && attempts < settings.maxAttempts(); dz++) {
                    // Only the outer ring of the current distance; inner cells were checked earlier.
                    if (Math.abs(dx) != distance && Math.abs(dz) != distance) {
                        continue;
                    }

                    attempts++;
                    // The offset keeps the origin's Y, which becomes the starting height for the
                    // ground search.
                    Location candidate = origin.clone().add(dx, 0D, dz);
                    Location normalized = normalizeToGround(candidate);
                    if (normalized != null && isSafe(normalized)) {
                        normalized.setYaw(origin.getYaw());
                        normalized.setPitch(origin.getPitch());
                        return normalized;
                    }
                }
            }
        }

        return null;
    }

    public boolean isSafe(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }

        World world = location.getWorld();
        // Y must lie above the world minimum and below two under the maximum, so the head block
        // one above also stays inside the world.
        if (location.getY() <= world.getMinHeight() || location.getY() >= world.getMaxHeight() - 2) {
            return false;
        }

        Block feet = world.getBlockAt(location);
        Block head = feet.getRelative(0, 1, 0);
        Block ground = feet.getRelative(0, -1, 0);

        // The dangerous checks here also catch liquids, which passable accepts whenever
        // allowLiquids is set.
        return passable(feet)
                && passable(head)
                && groundSafe(ground.getType())
                && !dangerous(feet.getType())
                && !dangerous(head.getType())
                && !dangerous(ground.getType())
                && fallDistanceSafe(ground);
    }

    private Location normalizeToGround(Location location) {
        World world = location.getWorld();
        if (world == null) {
            return null;
        }

        int x = location.getBlockX();
        int z = location.getBlockZ();
        // The starting height is clamped between one above the world minimum and two below the
        // maximum.
        int startY = Math.clamp(location.getBlockY(), world.getMinHeight() + 1, world.getMaxHeight() - 2);

        // Scanning downward first means the highest safe spot at or below the starting height
        // wins; the upward scan runs only if none is found.
        for (int y = startY; y >= world.getMinHeight() + 1; y--) {
            // Candidates are centred in the block at x + 0.5 and z + 0.5 and keep the original
            // facing.
            Location candidate = new Location(world, x + 0.5D, y, z + 0.5D, location.getYaw(), location.getPitch());
            if (isSafe(candidate)) {
                return candidate;
            }
        }

        for (int y = startY; y < world.getMaxHeight() - 2; y++) {
            Location candidate = new Location(world, x + 0.5D, y, z + 0.5D, location.getYaw(), location.getPitch());
            if (isSafe(candidate)) {
                return candidate;
            }
        }

        return null;
    }

    private boolean passable(Block block) {
        Material type = block.getType();
        // Air is always passable, liquids depend on allowLiquids, and other blocks must be
        // passable and not listed as dangerous.
        if (type.isAir()) {
            return true;
        }
        if (block.isLiquid()) {
            return settings.allowLiquids();
        }
        return block.isPassable() && !dangerous(type);
    }

    private boolean groundSafe(Material material) {
        if (material.isAir()) {
            return false;
        }
        Set<Material> validGround = settings.validGroundBlocks();
        // An empty valid-ground set accepts any non-air, non-dangerous material; otherwise the
        // material must be listed.
        return (validGround.isEmpty() || validGround.contains(material)) && !dangerous(material);
    }

    private boolean dangerous(Material material) {
        return settings.dangerousBlocks().contains(material);
    }

    private boolean fallDistanceSafe(Block ground) {
        World world = ground.getWorld();
        int missing = 0;
        // Counts air blocks from the ground block downward until the first non-air block; for
        // example two air blocks above stone give 2, which passes when maxFallDistance is at least
        // 2. Reaching the world bottom with only air fails.
        for (int y = ground.getY(); y >= world.getMinHeight(); y--) {
            Material type = world.getBlockAt(ground.getX(), y, ground.getZ()).getType();
            if (!type.isAir()) {
                return missing <= settings.maxFallDistance();
            }
            missing++;
        }
        return false;
    }
}
