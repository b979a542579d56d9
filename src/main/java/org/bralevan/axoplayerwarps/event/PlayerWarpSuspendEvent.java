package org.bralevan.axoplayerwarps.event;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Synchronous, non-cancellable event for a warp being suspended or lifted from suspension. The
 * flag carries the new state exactly as passed.
 */
public final class PlayerWarpSuspendEvent extends AbstractPlayerWarpEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final boolean suspended;

    public PlayerWarpSuspendEvent(Player player, Warp warp, boolean suspended) {
        super(player, warp, false);
        this.suspended = suspended;
    }

    public boolean suspended() {
        return suspended;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
