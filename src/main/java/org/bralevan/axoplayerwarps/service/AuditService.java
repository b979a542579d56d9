/*
 * Writes audit entries through the audit log repository. Each entry gets a fresh random id and the
 * server id given at construction. log takes the actor fields from the command sender and the warp
 * fields from the warp, and returns nothing.
 */
package org.bralevan.axoplayerwarps.service;

import java.util.UUID;

import org.bralevan.axoplayerwarps.database.repository.AuditLogRepository;
import org.bralevan.axoplayerwarps.model.AuditLog;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class AuditService {
    private final AuditLogRepository repository;
    private final String serverId;

    public AuditService(AuditLogRepository repository, String serverId) {
        this.repository = repository;
        this.serverId = serverId;
    }

    public void log(CommandSender actor, String action, Warp warp, String oldData, String newData) {
        // A sender that is not a player, such as the console, gets a null UUID but keeps its own
        // name; only a null actor is named "system".
        UUID actorUuid = actor instanceof Player player ? player.getUniqueId() : null;
        String actorName = actor == null ? "system" : actor.getName();
        repository.append(new AuditLog(
            UUID.randomUUID(),
            actorUuid,
            actorName,
            action,
            warp == null ? null : warp.id(),
            warp == null ? "" : warp.name(),
            serverId,
            oldData,
            newData,
            null
        ));
    }
}
