/*
 * Holds one player's running visit: the warp, the location where the countdown started, and the
 * amount withdrawn, which is later refunded or paid into the warp's bank. The start is cloned, so
 * later changes to the Location object passed in do not move it. Cancellation is a one-way atomic
 * flag that the countdown and the listeners read and set from different threads.
 */
package org.bralevan.axoplayerwarps.teleport;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bukkit.Location;

final class TeleportSession {
    private final UUID playerUuid;
    private final Warp warp;
    private final Location start;
    private final BigDecimal paid;
    private final AtomicBoolean cancelled = new AtomicBoolean();

    TeleportSession(UUID playerUuid, Warp warp, Location start, BigDecimal paid) {
        this.playerUuid = playerUuid;
        this.warp = warp;
        this.start = start.clone();
        this.paid = paid;
    }

    UUID playerUuid() {
        return playerUuid;
    }

    Warp warp() {
        return warp;
    }

    Location start() {
        return start;
    }

    BigDecimal paid() {
        return paid;
    }

    /**
     * Returns true only for the call that flips the flag; every later call returns false.
     */
    boolean cancel() {
        return cancelled.compareAndSet(false, true);
    }

    boolean cancelled() {
        return cancelled.get();
    }
}
