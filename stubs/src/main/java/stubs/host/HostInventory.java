// Host side of the stand-ins (stubs/): inventories and views.
package stubs.host;

import java.util.Arrays;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.*;

/** A chest-like inventory (9..54 slots) or, with a player as holder, a player's 41-slot inventory. */
class HostInventory implements Inventory {
    final Component title;
    private final InventoryHolder holder;
    private final ItemStack[] items;

    HostInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    static HostInventory chest(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0)
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new HostInventory(holder, size, title == null ? Component.text("Chest") : title);
    }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return items[slot]; }
    @Override public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.isEmpty() ? null : item.clone(); }
    @Override public void clear() { Arrays.fill(items, null); }
    @Override public InventoryHolder getHolder() { return holder; }

    /** The player's own inventory; slot 0 is the held (main hand) slot. */
    static final class Own extends HostInventory implements PlayerInventory {
        Own(HumanEntity player) { super(player, 41, Component.text("Inventory")); }

        @Override public ItemStack getItemInMainHand() { return getItem(0) == null ? ItemStack.empty() : getItem(0); }
        @Override public void setItemInMainHand(ItemStack item) { setItem(0, item); }
        @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }
    }

    /** Raw slots: the top inventory first, then the player's own. */
    record View(Inventory getTopInventory, Inventory getBottomInventory, HumanEntity getPlayer, Component title)
            implements InventoryView {
    }
}
