package org.bralevan.axoplayerwarps.event;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Synchronous teleport event that listeners can cancel through the inherited flag. The firing code
 * reads isCancelled after dispatch and decides what a cancel stops.
 */
public final class PlayerWarpPreTeleportEvent extends AbstractCancellableWarpEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerWarpPreTeleportEvent(Player player, Warp warp) {
        super(player, warp, false);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
