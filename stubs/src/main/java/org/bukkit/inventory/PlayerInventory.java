// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    /** Never null: an empty hand is an AIR stack. */
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    @Override HumanEntity getHolder();
}
