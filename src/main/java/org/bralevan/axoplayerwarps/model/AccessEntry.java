/*
 * Immutable value pairing a player's UUID and name with a long creation time.
 */
package org.bralevan.axoplayerwarps.model;

import java.util.UUID;

public record AccessEntry(UUID playerUuid, String playerName, long createdAt) {
}
