/*
 * Outcome of a location safety check: a safe result keeps the checked location with an empty
 * reason key, an unsafe one holds a message key and an alternative that may be null.
 */
package org.bralevan.axoplayerwarps.validation;

import org.bukkit.Location;

public record LocationSafetyResult(boolean safe, String reasonKey, Location alternative) {

    public static LocationSafetyResult safe(Location location) {
        return new LocationSafetyResult(true, "", location);
    }

    public static LocationSafetyResult unsafe(String reasonKey, Location alternative) {
        return new LocationSafetyResult(false, reasonKey, alternative);
    }
}
