/*
 * Synchronous, non-cancellable event for a payment made to use a warp. It carries the amount and
 * the currency id as passed. EconomyManager treats a null or blank currency id as its default
 * provider, so listeners may see such ids here.
 */
package org.bralevan.axoplayerwarps.event;

import java.math.BigDecimal;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class PlayerWarpPaymentEvent extends AbstractPlayerWarpEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * A BigDecimal, so listeners get the exact amount; Vault itself receives it converted to
     * double.
     */
    private final BigDecimal amount;
    private final String currencyId;

    public PlayerWarpPaymentEvent(Player player, Warp warp, BigDecimal amount, String currencyId) {
        super(player, warp, false);
        this.amount = amount;
        this.currencyId = currencyId;
    }

    public BigDecimal amount() {
        return amount;
    }

    public String currencyId() {
        return currencyId;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
