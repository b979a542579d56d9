// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    /** Null for a player this server never saw. */
    String getName();
    boolean isOnline();
}
