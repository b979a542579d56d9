/*
 * Synchronous, non-cancellable event for a warp a player created. Bukkit requires both the
 * instance getHandlers and the static getHandlerList, returning the same list, for listeners to
 * register.
 */
package org.bralevan.axoplayerwarps.event;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class PlayerWarpCreateEvent extends AbstractPlayerWarpEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerWarpCreateEvent(Player player, Warp warp) {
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
