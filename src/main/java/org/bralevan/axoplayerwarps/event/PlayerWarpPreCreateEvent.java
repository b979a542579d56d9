package org.bralevan.axoplayerwarps.event;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Synchronous creation event that listeners can cancel through the inherited flag. What cancelling
 * prevents is decided by the code that fires it and reads isCancelled afterwards.
 */
public final class PlayerWarpPreCreateEvent extends AbstractCancellableWarpEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerWarpPreCreateEvent(Player player, Warp warp) {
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
