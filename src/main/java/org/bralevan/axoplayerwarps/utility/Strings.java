package org.bralevan.axoplayerwarps.utility;

public final class Strings {

    private Strings() {
    }

    /**
     * Null, blank and the word "none" (any case) all mean that no text is configured.
     */
    public static boolean isNone(String value) {
        return value == null || value.isBlank() || value.trim().equalsIgnoreCase("none");
    }
}
