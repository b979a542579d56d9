/*
 * Checks player-written description lines against limits read from the security config: line
 * count, characters per line, a blocked-word list and permission to use MiniMessage tags. The
 * first rule that fails ends the check with its message key.
 */
package org.bralevan.axoplayerwarps.validation;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class TextSanitizer {

    private final List<String> blockedWords;
    private final int maxLines;
    private final int maxCharsPerLine;
    private final String minimessagePermission;

    public TextSanitizer(FileConfiguration securityConfig) {
        this.blockedWords = securityConfig.getStringList("filter.blocked-description-words");
        // Without these keys the limits default to 6 lines and 48 characters per line.
        this.maxLines = securityConfig.getInt("descriptions.max-lines", 6);
        this.maxCharsPerLine = securityConfig.getInt("descriptions.max-chars-per-line", 48);
        this.minimessagePermission = securityConfig.getString("filter.minimessage-permission", "axoplayerwarps.description.minimessage");
    }

    public ValidationResult validateDescription(Player player, List<String> lines) {
        // The line count is checked before any line, so an over-long list fails on count even if a
        // line also breaks other rules.
        if (lines.size() > maxLines) {
            return ValidationResult.fail("description.too-many-lines");
        }

        for (String line : lines) {
            if (line.length() > maxCharsPerLine) {
                return ValidationResult.fail("description.line-too-long");
            }

            // Matching is a case-insensitive substring test, so a blocked word also matches inside
            // longer words; blank entries are skipped.
            String lower = line.toLowerCase();
            for (String blocked : blockedWords) {
                if (!blocked.isBlank() && lower.contains(blocked.toLowerCase())) {
                    return ValidationResult.fail("description.blocked-word");
                }
            }

            // For players without the permission, any "<" counts as tag use, even in plain text
            // such as "a < b".
            if (!player.hasPermission(minimessagePermission) && line.contains("<")) {
                return ValidationResult.fail("description.minimessage-denied");
            }
        }

        return ValidationResult.ok();
    }
}
