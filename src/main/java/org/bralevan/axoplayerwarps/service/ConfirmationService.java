/*
 * Keeps at most one pending action per player and runs it only if it is confirmed within the
 * timeout. put stores the action with its creation time and replaces any earlier one. confirm
 * removes the action and runs it unless it has expired. cancel discards it, and has reports
 * whether one is pending while evicting expired entries.
 */
package org.bralevan.axoplayerwarps.service;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfirmationService {
    private final Map<UUID, PendingConfirmation> confirmations = new ConcurrentHashMap<>();
    private final long timeoutMillis;

    public ConfirmationService(Duration timeout) {
        // The timeout is at least one second, so a 200 ms duration becomes 1000 ms.
        this.timeoutMillis = Math.max(1_000L, timeout.toMillis());
    }

    public void put(UUID playerUuid, String label, Runnable action) {
        confirmations.put(playerUuid, new PendingConfirmation(label, action, System.currentTimeMillis()));
    }

    public boolean confirm(UUID playerUuid) {
        // The entry is removed before the expiry check, so an expired action is dropped and a
        // second confirm cannot run the same action again.
        PendingConfirmation pending = confirmations.remove(playerUuid);
        if (pending == null || pending.expired(timeoutMillis)) {
            return false;
        }
        pending.action().run();
        return true;
    }

    public boolean cancel(UUID playerUuid) {
        return confirmations.remove(playerUuid) != null;
    }

    public boolean has(UUID playerUuid) {
        PendingConfirmation pending = confirmations.get(playerUuid);
        if (pending == null) {
            return false;
        }
        if (pending.expired(timeoutMillis)) {
            // The two-argument remove deletes the entry only if it is still the expired one, so an
            // action put in the meantime is kept.
            confirmations.remove(playerUuid, pending);
            return false;
        }
        return true;
    }

    private record PendingConfirmation(String label, Runnable action, long createdAt) {
        boolean expired(long timeoutMillis) {
            // The comparison is strictly greater, so an entry exactly timeoutMillis old still
            // counts as pending.
            return System.currentTimeMillis() - createdAt > timeoutMillis;
        }
    }
}
