/*
 * Declares asynchronous loading and saving of a player's PlayerSettings, keyed by the player's
 * UUID.
 */
package org.bralevan.axoplayerwarps.database.repository;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axoplayerwarps.model.PlayerSettings;

public interface PlayerSettingsRepository {
    CompletableFuture<Optional<PlayerSettings>> find(UUID playerId);

    CompletableFuture<Void> save(PlayerSettings settings);
}
