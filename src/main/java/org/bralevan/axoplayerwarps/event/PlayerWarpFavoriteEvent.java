package org.bralevan.axoplayerwarps.event;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Synchronous, non-cancellable event for a player changing a warp's favorite state. It carries the
 * favorite flag exactly as the caller passes it.
 */
public final class PlayerWarpFavoriteEvent extends AbstractPlayerWarpEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * Set once in the constructor; it is not checked against the player's stored favorites.
     */
    private final boolean favorite;

    public PlayerWarpFavoriteEvent(Player player, Warp warp, boolean favorite) {
        super(player, warp, false);
        this.favorite = favorite;
    }

    public boolean favorite() {
        return favorite;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
