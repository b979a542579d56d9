/*
 * Outcome of a protection check: allow() carries an empty message key, denied(key) carries the key
 * to report.
 */
package org.bralevan.axoplayerwarps.hook;

public record ProtectionResult(boolean allowed, String messageKey) {

    public static ProtectionResult allow() {
        return new ProtectionResult(true, "");
    }

    public static ProtectionResult denied(String messageKey) {
        return new ProtectionResult(false, messageKey);
    }
}
