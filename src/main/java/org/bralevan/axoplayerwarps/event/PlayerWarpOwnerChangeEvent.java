package org.bralevan.axoplayerwarps.event;

import java.util.UUID;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Synchronous, non-cancellable event for a warp's owner changing. It carries the previous and new
 * owner UUIDs alongside the acting player and the warp. Both ids are stored exactly as passed, and
 * neither is compared with the warp's own owner field here.
 */
public final class PlayerWarpOwnerChangeEvent extends AbstractPlayerWarpEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID oldOwner;
    private final UUID newOwner;

    public PlayerWarpOwnerChangeEvent(Player player, Warp warp, UUID oldOwner, UUID newOwner) {
        super(player, warp, false);
        this.oldOwner = oldOwner;
        this.newOwner = newOwner;
    }

    public UUID oldOwner() {
        return oldOwner;
    }

    public UUID newOwner() {
        return newOwner;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
