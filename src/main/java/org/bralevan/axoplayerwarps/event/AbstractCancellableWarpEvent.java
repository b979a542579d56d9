/*
 * Base for warp events that listeners can veto. It adds a cancelled flag that starts false and
 * stays false until a listener sets it, and the firing code reads it after dispatch.
 */
package org.bralevan.axoplayerwarps.event;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public abstract class AbstractCancellableWarpEvent extends AbstractPlayerWarpEvent implements Cancellable {

    private boolean cancelled;

    protected AbstractCancellableWarpEvent(Player player, Warp warp, boolean async) {
        super(player, warp, async);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
