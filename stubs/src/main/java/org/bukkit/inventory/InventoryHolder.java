// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
