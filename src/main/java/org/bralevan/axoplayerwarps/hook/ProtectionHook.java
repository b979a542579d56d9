/*
 * Extends Hook with per-location create and visit checks returning a ProtectionResult;
 * protectionName defaults to an empty string.
 */
package org.bralevan.axoplayerwarps.hook;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface ProtectionHook extends Hook {

    ProtectionResult canCreateWarp(Player player, Location location);

    ProtectionResult canVisitWarp(Player player, Location location);

    default String protectionName(Location location) {
        return "";
    }
}
