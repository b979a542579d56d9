/*
 * Declares asynchronous whitelist and blacklist operations for a warp, keyed by warp and player
 * UUIDs, where the add calls also take a player name and every call yields a CompletableFuture of
 * a boolean outcome.
 */
package org.bralevan.axoplayerwarps.database.repository;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface AccessRepository {
    CompletableFuture<Boolean> addWhitelist(UUID warpId, UUID playerUuid, String playerName);

    CompletableFuture<Boolean> removeWhitelist(UUID warpId, UUID playerUuid);

    CompletableFuture<Boolean> addBlacklist(UUID warpId, UUID playerUuid, String playerName);

    CompletableFuture<Boolean> removeBlacklist(UUID warpId, UUID playerUuid);

    CompletableFuture<Boolean> whitelisted(UUID warpId, UUID playerUuid);

    CompletableFuture<Boolean> blacklisted(UUID warpId, UUID playerUuid);
}
