/*
 * Synchronous, non-cancellable event for a warp deleted by a player. As Bukkit requires, the
 * static HandlerList is shared by getHandlers and the static getHandlerList.
 */
package org.bralevan.axoplayerwarps.event;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class PlayerWarpDeleteEvent extends AbstractPlayerWarpEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerWarpDeleteEvent(Player player, Warp warp) {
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
