// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit;

import org.bukkit.block.Block;

public interface World extends Keyed {
    String getName();
    int getMinHeight();
    int getMaxHeight();
    Block getBlockAt(int x, int y, int z);
    default Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}
