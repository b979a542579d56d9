package org.bralevan.axoplayerwarps.event;

import java.math.BigDecimal;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Synchronous, non-cancellable event for a warp's price changing. It carries the old and new
 * prices as BigDecimal values, stored exactly as passed.
 */
public final class PlayerWarpPriceChangeEvent extends AbstractPlayerWarpEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * Neither price is checked here for null, sign or equality, so listeners should not assume the
     * two differ.
     */
    private final BigDecimal oldPrice;
    private final BigDecimal newPrice;

    public PlayerWarpPriceChangeEvent(Player player, Warp warp, BigDecimal oldPrice, BigDecimal newPrice) {
        super(player, warp, false);
        this.oldPrice = oldPrice;
        this.newPrice = newPrice;
    }

    public BigDecimal oldPrice() {
        return oldPrice;
    }

    public BigDecimal newPrice() {
        return newPrice;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
