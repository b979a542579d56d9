package org.bralevan.axoplayerwarps.event;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Synchronous, non-cancellable event for a player rating a warp. It carries the rating as an int.
 */
public final class PlayerWarpRateEvent extends AbstractPlayerWarpEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * No range is enforced in this class; the value is stored exactly as passed.
     */
    private final int rating;

    public PlayerWarpRateEvent(Player player, Warp warp, int rating) {
        super(player, warp, false);
        this.rating = rating;
    }

    public int rating() {
        return rating;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
