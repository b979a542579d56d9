/*
 * Configured warp category with display data, a menu slot, an optional permission, a priority and
 * an enabled flag.
 */
package org.bralevan.axoplayerwarps.model;

import java.util.List;
import java.util.Locale;

public record Category(
        String id,
        String name,
        String icon,
        int customModelData,
        List<String> description,
        String color,
        int slot,
        String permission,
        int priority,
        boolean enabled
) {
    public Category {
        // Blank ids throw. Otherwise the id is trimmed and lowercased, so " Shops " becomes shops,
        // and it doubles as the name when none is given.
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("category id cannot be blank");
        }
        id = id.trim().toLowerCase(Locale.ROOT);
        name = name == null || name.isBlank() ? id : name;
        icon = icon == null || icon.isBlank() ? "BOOK" : icon;
        // Stored as an unmodifiable copy; a null list becomes empty.
        description = List.copyOf(description == null ? List.of() : description);
        color = color == null || color.isBlank() ? "#ffffff" : color;
        permission = permission == null ? "" : permission.trim();
    }
}
