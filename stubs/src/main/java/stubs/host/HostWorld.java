// Host side of the stand-ins (stubs/): a flat world whose blocks the host can change.
package stubs.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;

/** Heights -64..319: BEDROCK at -64, STONE up to 62, GRASS_BLOCK at 63, AIR above; overrides win. */
final class HostWorld implements World {
    private final String name;
    private final NamespacedKey key;
    private final Map<BlockPos, Material> overrides = new ConcurrentHashMap<>();

    HostWorld(String name, NamespacedKey key) {
        this.name = name;
        this.key = key;
    }

    @Override public String getName() { return name; }
    @Override public NamespacedKey getKey() { return key; }
    /**
     * Every world here, the nether too, spans heights -64 to 319, whereas a vanilla nether spans 0
     * to 255.
     */
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }
    @Override public Block getBlockAt(int x, int y, int z) { return new HostBlock(this, x, y, z); }

    void setType(int x, int y, int z, Material type) { overrides.put(new BlockPos(x, y, z), type); }

    Material typeAt(int x, int y, int z) {
        Material set = overrides.get(new BlockPos(x, y, z));
        if (set != null) return set;
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.VOID_AIR;
        return y == getMinHeight() ? Material.BEDROCK : y < 63 ? Material.STONE : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    @Override public String toString() { return "World{" + name + "}"; }

    private record BlockPos(int x, int y, int z) { }

    record HostBlock(HostWorld getWorld, int getX, int getY, int getZ) implements Block {
        @Override public Material getType() { return getWorld.typeAt(getX, getY, getZ); }
    }
}
