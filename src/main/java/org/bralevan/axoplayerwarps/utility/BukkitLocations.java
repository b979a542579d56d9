/*
 * Converts between Bukkit locations and stored WarpLocations, keeping the world as its namespaced
 * key so a location can be rebuilt later by looking that key up on the running server.
 */
package org.bralevan.axoplayerwarps.utility;

import java.util.Optional;

import org.bralevan.axoplayerwarps.model.WarpLocation;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;

public final class BukkitLocations {

    private BukkitLocations() {
    }

    /**
     * Stores the world by its namespaced key, e.g. "minecraft:overworld".
     */
    public static WarpLocation fromLocation(String serverId, Location location) {
        // The location must carry a world; yaw and pitch are kept so the view direction survives
        // the round trip.
        return new WarpLocation(serverId, location.getWorld().key().asString(), location.getX(), location.getY(),
                location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * Empty when the world is not loaded on this server.
     */
    public static Optional<Location> toLocation(WarpLocation location) {
        // fromString gives null for text that is not a valid key, which is then treated like an
        // unloaded world.
        NamespacedKey key = NamespacedKey.fromString(location.worldKey());
        World world = key == null ? null : Bukkit.getWorld(key);
        if (world == null) {
            return Optional.empty();
        }
        return Optional.of(new Location(world, location.x(), location.y(), location.z(), location.yaw(), location.pitch()));
    }
}
