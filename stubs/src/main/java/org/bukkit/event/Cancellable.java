// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
