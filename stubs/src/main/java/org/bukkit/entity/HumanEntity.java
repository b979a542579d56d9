// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.entity;

import org.bukkit.inventory.*;

public interface HumanEntity extends Entity, InventoryHolder {
    @Override PlayerInventory getInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    /** Always a view: the player's own inventory when no other is open. */
    InventoryView getOpenInventory();
}
