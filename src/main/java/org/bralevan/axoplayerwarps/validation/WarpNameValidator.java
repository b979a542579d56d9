/*
 * Checks a proposed warp name against a NamePolicy and returns the first failed rule as a message
 * key, adding the min or max placeholder for length failures.
 */
package org.bralevan.axoplayerwarps.validation;

import java.util.Map;

public final class WarpNameValidator {

    private final NamePolicy policy;

    public WarpNameValidator(NamePolicy policy) {
        this.policy = policy;
    }

    public ValidationResult validate(String name) {
        if (name == null || name.isBlank()) {
            return ValidationResult.fail("warp.name-empty");
        }

        // Length and pattern are checked on the trimmed name, so " ab " passes a minimum of 2 and
        // surrounding spaces never reach the pattern.
        String trimmed = name.trim();
        if (trimmed.length() < policy.minLength()) {
            return ValidationResult.fail("warp.name-too-short", Map.of("min", String.valueOf(policy.minLength())));
        }
        if (trimmed.length() > policy.maxLength()) {
            return ValidationResult.fail("warp.name-too-long", Map.of("max", String.valueOf(policy.maxLength())));
        }
        if (!policy.pattern().matcher(trimmed).matches()) {
            return ValidationResult.fail("warp.name-invalid");
        }

        return ValidationResult.ok();
    }
}
