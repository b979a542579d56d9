/*
 * Common base for warp events, holding the acting player and the affected warp. The async flag is
 * passed to Bukkit's Event to say whether the event fires off the main server thread.
 */
package org.bralevan.axoplayerwarps.event;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class AbstractPlayerWarpEvent extends Event {

    private final Player player;
    private final Warp warp;

    protected AbstractPlayerWarpEvent(Player player, Warp warp, boolean async) {
        super(async);
        this.player = player;
        this.warp = warp;
    }

    public Player player() {
        return player;
    }

    public Warp warp() {
        return warp;
    }
}
