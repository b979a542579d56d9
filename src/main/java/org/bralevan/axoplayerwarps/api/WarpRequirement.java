/*
 * A check on a player and a warp, added through registerRequirement under an id.
 */
package org.bralevan.axoplayerwarps.api;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bukkit.entity.Player;

public interface WarpRequirement {
    RequirementResult test(Player player, Warp warp);
}
