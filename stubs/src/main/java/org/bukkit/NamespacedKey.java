// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit;

import net.kyori.adventure.key.Key;
import org.jetbrains.annotations.NotNull;

/** "namespace:key": lower-case letters, digits and . _ - (and / in the key). */
public final class NamespacedKey implements Key {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+"))
            throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    /** Null when the text is not a valid key; no namespace means minecraft. */
    public static NamespacedKey fromString(String text) {
        if (text == null || !text.matches("(?:[a-z0-9._-]*:)?[a-z0-9/._-]+")) return null;
        int colon = text.indexOf(':');
        return new NamespacedKey(colon <= 0 ? "minecraft" : text.substring(0, colon), text.substring(colon + 1));
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public @NotNull String namespace() { return namespace; }
    @Override public @NotNull String value() { return key; }
    @Override public @NotNull String asString() { return namespace + ":" + key; }
    @Override public boolean equals(Object o) { return o instanceof Key k && asString().equals(k.asString()); }
    @Override public int hashCode() { return asString().hashCode(); }
    @Override public String toString() { return asString(); }
}
