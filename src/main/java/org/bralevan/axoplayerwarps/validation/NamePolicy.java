/*
 * Name length bounds and pattern, normalized so that 1 <= min <= max, with a default pattern used
 * when none is given.
 */
package org.bralevan.axoplayerwarps.validation;

import java.util.regex.Pattern;

public record NamePolicy(int minLength, int maxLength, Pattern pattern) {

    public NamePolicy {
        minLength = Math.max(1, minLength);
        maxLength = Math.max(minLength, maxLength);
        if (pattern == null) {
            pattern = Pattern.compile("^[a-zA-Z0-9_-]+$");
        }
    }
}
