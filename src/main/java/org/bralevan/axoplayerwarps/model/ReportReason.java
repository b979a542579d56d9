/*
 * Reasons a warp can be reported, with lenient parsing from text.
 */
package org.bralevan.axoplayerwarps.model;

import java.util.Locale;

public enum ReportReason {
    TRAP,
    OFFENSIVE_CONTENT,
    ADVERTISING,
    UNSAFE_WARP,
    INAPPROPRIATE_NAME,
    SCAM,
    INVALID_LOCATION,
    OTHER;

    public static ReportReason parse(String value) {
        if (value == null || value.isBlank()) {
            return OTHER;
        }
        // Matching ignores case and treats hyphens as underscores, so "unsafe-warp" parses as
        // UNSAFE_WARP. Blank or unknown text gives OTHER.
        String normalized = value.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (ReportReason reason : values()) {
            if (reason.name().equals(normalized)) {
                return reason;
            }
        }
        return OTHER;
    }
}
