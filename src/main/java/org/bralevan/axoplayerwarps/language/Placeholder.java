package org.bralevan.axoplayerwarps.language;

/**
 * One {key} / %key% replacement for a language text. The value is stored via String.valueOf.
 */
public record Placeholder(String key, String value) {

    public static Placeholder of(String key, Object value) {
        return new Placeholder(key, String.valueOf(value));
    }
}
