// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit;

public interface Registry<T extends Keyed> {
  /** Any minecraft: key whose path is [a-z0-9_.]+ names a sound. */
  Registry<Sound> SOUNDS = new Registry<>() {
    @Override public Sound get(NamespacedKey key) {
      if (key == null || !key.getNamespace().equals("minecraft") || !key.getKey().matches("[a-z0-9_.]+"))
        return null;
      record SoundKey(NamespacedKey getKey) implements Sound {
        @Override public String toString() { return getKey.asString(); }
      }
      return new SoundKey(key);
    }
  };

  T get(NamespacedKey key);
}
