package org.bralevan.axoplayerwarps.event;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Synchronous, non-cancellable event for a player teleporting to a warp; unlike the pre-teleport
 * event, it cannot be cancelled. The shared static HandlerList serves both handler accessors.
 */
public final class PlayerWarpTeleportEvent extends AbstractPlayerWarpEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerWarpTeleportEvent(Player player, Warp warp) {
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
