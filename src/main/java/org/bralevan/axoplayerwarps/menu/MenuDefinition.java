/*
 * Parsed menu layout: id, title, row count, refresh interval and the item definitions placed in
 * it.
 */
package org.bralevan.axoplayerwarps.menu;

import java.util.List;

public record MenuDefinition(
        String id,
        String title,
        int rows,
        int updateInterval,
        List<MenuItemDefinition> items
) {
    /**
     * Rows are clamped to 1..6, so 0 rows gives 9 slots and 8 rows gives 54.
     */
    public int size() {
        return Math.clamp(rows, 1, 6) * 9;
    }
}
