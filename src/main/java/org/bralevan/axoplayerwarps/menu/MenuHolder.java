/*
 * Tags a Bukkit inventory with the menu id it was built from and records the action strings bound
 * to each slot, so a click can be matched to its actions. The inventory is attached after
 * construction through inventory(Inventory), so getInventory() returns null until then.
 */
package org.bralevan.axoplayerwarps.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class MenuHolder implements InventoryHolder {
    private final String menuId;
    private final Map<Integer, List<String>> actionsBySlot = new HashMap<>();
    private Inventory inventory;

    public MenuHolder(String menuId) {
        this.menuId = menuId;
    }

    public String menuId() {
        return menuId;
    }

    public void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public void actions(int slot, List<String> actions) {
        // Stores an unmodifiable copy; a later call for the same slot replaces the earlier
        // actions.
        actionsBySlot.put(slot, List.copyOf(actions));
    }

    public List<String> actions(int slot) {
        // A slot with no actions yields an empty list, never null.
        return actionsBySlot.getOrDefault(slot, List.of());
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
