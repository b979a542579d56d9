/*
 * One configured menu item: the slots it fills, its material, amount, text and model data, an
 * optional permission, a priority, and action lists keyed by string.
 */
package org.bralevan.axoplayerwarps.menu;

import java.util.List;
import java.util.Map;

public record MenuItemDefinition(
        String id,
        List<Integer> slots,
        String material,
        int amount,
        String name,
        List<String> lore,
        boolean glow,
        int customModelData,
        String itemModel,
        String permission,
        int priority,
        Map<String, List<String>> actions
) {
}
