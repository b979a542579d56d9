package org.bralevan.axoplayerwarps.model;

import java.util.Locale;

/**
 * Browse orders; JdbcWarpRepository.orderBy gives each its SQL.
 */
public enum SortMode {
    RANDOM,
    TRENDING,
    MOST_VISITED,
    LEAST_VISITED,
    NEWEST,
    OLDEST,
    BEST_RATED,
    WORST_RATED,
    MOST_FAVORITED,
    PRICE_LOW,
    PRICE_HIGH,
    OWNER,
    CATEGORY,
    NEAREST,
    NAME_ASC,
    NAME_DESC,
    UPDATED;

    /**
     * Case-insensitive, with '-' or ' ' read as '_'; null, blank or unknown text gives the fallback.
     */
    public static SortMode parse(String value, SortMode fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_'));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
