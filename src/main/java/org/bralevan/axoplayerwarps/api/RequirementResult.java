/*
 * Outcome of a warp requirement check: allow() carries an empty message key, while deny() carries
 * the key it is given.
 */
package org.bralevan.axoplayerwarps.api;

public record RequirementResult(boolean allowed, String messageKey) {
    public static RequirementResult allow() {
        return new RequirementResult(true, "");
    }

    public static RequirementResult deny(String messageKey) {
        return new RequirementResult(false, messageKey);
    }
}
