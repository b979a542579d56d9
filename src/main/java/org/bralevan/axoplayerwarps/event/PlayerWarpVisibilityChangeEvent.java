package org.bralevan.axoplayerwarps.event;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpVisibility;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Synchronous, non-cancellable event for a warp's visibility changing. It carries the previous and
 * new WarpVisibility values alongside the acting player and the warp.
 */
public final class PlayerWarpVisibilityChangeEvent extends AbstractPlayerWarpEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * Both values are stored exactly as passed; they are not compared here, so equal old and new
     * values are possible.
     */
    private final WarpVisibility oldVisibility;
    private final WarpVisibility newVisibility;

    public PlayerWarpVisibilityChangeEvent(Player player, Warp warp, WarpVisibility oldVisibility, WarpVisibility newVisibility) {
        super(player, warp, false);
        this.oldVisibility = oldVisibility;
        this.newVisibility = newVisibility;
    }

    public WarpVisibility oldVisibility() {
        return oldVisibility;
    }

    public WarpVisibility newVisibility() {
        return newVisibility;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
