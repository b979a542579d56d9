// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Material getType();
    default boolean isLiquid() { return getType().liquid(); }
    /** Air, liquids and non-solid blocks (plants, torches, signs, fire...). */
    default boolean isPassable() { return getType().passable(); }
    default Block getRelative(int dx, int dy, int dz) { return getWorld().getBlockAt(getX() + dx, getY() + dy, getZ() + dz); }
}
