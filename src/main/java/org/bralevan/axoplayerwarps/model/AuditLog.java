/*
 * Immutable entry recording one action on a warp, with actor, server, and before and after data as
 * strings.
 */
package org.bralevan.axoplayerwarps.model;

import java.time.Instant;
import java.util.UUID;

public record AuditLog(
        UUID id,
        UUID actorUuid,
        String actorName,
        String action,
        UUID warpId,
        String warpName,
        String server,
        String oldData,
        String newData,
        Instant createdAt
) {
    /**
     * Fills gaps rather than rejecting input: a random id, unknown for a blank action, empty text
     * fields and the current time. actorUuid and warpId may stay null.
     */
    public AuditLog {
        id = id == null ? UUID.randomUUID() : id;
        action = action == null || action.isBlank() ? "unknown" : action;
        actorName = actorName == null ? "" : actorName;
        warpName = warpName == null ? "" : warpName;
        server = server == null ? "" : server;
        oldData = oldData == null ? "" : oldData;
        newData = newData == null ? "" : newData;
        createdAt = createdAt == null ? Instant.now() : createdAt;
    }
}
