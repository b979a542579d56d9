/*
 * Outcome of a validation: a valid result has an empty message key, a failure carries a message
 * key and placeholder values for it.
 */
package org.bralevan.axoplayerwarps.validation;

import java.util.Map;

public record ValidationResult(boolean valid, String messageKey, Map<String, String> placeholders) {

    public static ValidationResult ok() {
        return new ValidationResult(true, "", Map.of());
    }

    public static ValidationResult fail(String messageKey) {
        return new ValidationResult(false, messageKey, Map.of());
    }

    public static ValidationResult fail(String messageKey, Map<String, String> placeholders) {
        // copyOf takes an unmodifiable copy, so later changes to the caller's map do not reach the
        // result.
        return new ValidationResult(false, messageKey, Map.copyOf(placeholders));
    }
}
