package org.bralevan.axoplayerwarps.event;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpReport;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Synchronous, non-cancellable event for a player reporting a warp. It carries the WarpReport
 * object that describes the report, alongside the acting player and the warp.
 */
public final class PlayerWarpReportEvent extends AbstractPlayerWarpEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final WarpReport report;

    public PlayerWarpReportEvent(Player player, Warp warp, WarpReport report) {
        super(player, warp, false);
        this.report = report;
    }

    public WarpReport report() {
        return report;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
