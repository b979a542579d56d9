package org.bralevan.axoplayerwarps.economy;

/**
 * Outcome of one withdrawal or deposit; message holds the provider's error on failure.
 */
public record EconomyResult(boolean success, String message) {

    public static EconomyResult ok() {
        return new EconomyResult(true, "");
    }

    public static EconomyResult failure(String message) {
        return new EconomyResult(false, message);
    }
}
