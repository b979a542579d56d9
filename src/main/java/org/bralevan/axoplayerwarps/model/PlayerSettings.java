/*
 * Per-player preferences: language and default sort mode, keyed by UUID.
 */
package org.bralevan.axoplayerwarps.model;

import java.util.Locale;
import java.util.UUID;

public record PlayerSettings(
        UUID playerUuid,
        String language,
        SortMode sortMode
) {
    public PlayerSettings {
        if (playerUuid == null) {
            throw new IllegalArgumentException("playerUuid cannot be null");
        }
        // A missing language becomes default, " EN_us " becomes en_us, and a null sort mode
        // becomes MOST_VISITED.
        language = language == null || language.isBlank() ? "default" : language.trim().toLowerCase(Locale.ROOT);
        sortMode = sortMode == null ? SortMode.MOST_VISITED : sortMode;
    }
}
