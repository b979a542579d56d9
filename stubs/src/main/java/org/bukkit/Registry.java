// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit;

public interface Registry<T extends Keyed> {
    /** A few of the game's sound events, by key; any other key names no sound. */
    Registry<Sound> SOUNDS = new Registry<>() {
        private final java.util.Set<String> known = java.util.Set.of("ui.button.click", "block.note_block.pling",
                "block.note_block.bell", "entity.experience_orb.pickup", "entity.enderman.teleport", "entity.player.levelup",
                "block.chest.open", "entity.villager.no");

        @Override public Sound get(NamespacedKey key) {
            if (key == null || !key.getNamespace().equals("minecraft") || !known.contains(key.getKey()))
                return null;
            record SoundKey(NamespacedKey getKey) implements Sound {
                @Override public String toString() { return getKey.asString(); }
            }
            return new SoundKey(key);
        }
    };

    T get(NamespacedKey key);
}
