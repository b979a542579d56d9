/*
 * Decides whether a player may visit a warp, keeps each warp's whitelist and blacklist entries
 * through the access repository, and turns typed input into a player id and name. canVisit answers
 * at once for owners and bypass holders; for anyone else it chains a blacklist lookup and, only on
 * whitelist warps, a whitelist lookup. The list methods pass the warp id straight to the
 * repository.
 */
package org.bralevan.axoplayerwarps.service;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axoplayerwarps.database.repository.AccessRepository;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpVisibility;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class AccessService {
    private final AccessRepository repository;

    public AccessService(AccessRepository repository) {
        this.repository = repository;
    }

    public CompletableFuture<Boolean> canVisit(Player player, Warp warp) {
        // The owner or a holder of the bypass permission gets an already-completed true, with no
        // repository lookup.
        if (warp.ownerUuid().equals(player.getUniqueId()) || player.hasPermission("axoplayerwarps.admin.bypass")) {
            return CompletableFuture.completedFuture(true);
        }
        // The blacklist is checked first, so a blacklisted player is refused even on a whitelist
        // warp that also lists them.
        return repository.blacklisted(warp.id(), player.getUniqueId()).thenCompose(blacklisted -> {
            if (blacklisted) {
                return CompletableFuture.completedFuture(false);
            }
            // Once the player is known not to be blacklisted, any visibility other than WHITELIST
            // lets them in.
            if (warp.visibility() != WarpVisibility.WHITELIST) {
                return CompletableFuture.completedFuture(true);
            }
            return repository.whitelisted(warp.id(), player.getUniqueId());
        });
    }

    public CompletableFuture<Boolean> addWhitelist(Warp warp, UUID playerUuid, String playerName) {
        return repository.addWhitelist(warp.id(), playerUuid, playerName);
    }

    public CompletableFuture<Boolean> removeWhitelist(Warp warp, UUID playerUuid) {
        return repository.removeWhitelist(warp.id(), playerUuid);
    }

    public CompletableFuture<Boolean> addBlacklist(Warp warp, UUID playerUuid, String playerName) {
        return repository.addBlacklist(warp.id(), playerUuid, playerName);
    }

    public CompletableFuture<Boolean> removeBlacklist(Warp warp, UUID playerUuid) {
        return repository.removeBlacklist(warp.id(), playerUuid);
    }

    /**
     * Input is tried in order as an exact online name, then a UUID string, then a cached offline
     * name; null or blank input gives empty.
     */
    public Optional<ResolvedPlayer> resolvePlayer(String input) {
        if (input == null || input.isBlank()) {
            return Optional.empty();
        }
        Player online = Bukkit.getPlayerExact(input);
        if (online != null) {
            return Optional.of(new ResolvedPlayer(online.getUniqueId(), online.getName()));
        }
        try {
            UUID uuid = UUID.fromString(input);
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            // When the server knows no name for the UUID, the UUID text stands in as the name.
            return Optional.of(new ResolvedPlayer(uuid, offline.getName() == null ? uuid.toString() : offline.getName()));
        } catch (IllegalArgumentException ignored) {
            // This is reached only when the input is not a UUID; a name that is not cached gives
            // empty.
            OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(input);
            return cached == null
                ? Optional.empty()
                : Optional.of(new ResolvedPlayer(cached.getUniqueId(), cached.getName() == null ? input : cached.getName()));
        }
    }

    public record ResolvedPlayer(UUID uuid, String name) {
    }
}
