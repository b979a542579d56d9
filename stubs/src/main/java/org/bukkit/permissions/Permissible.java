// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.permissions;

public interface Permissible {
    boolean isOp();
    boolean hasPermission(String node);
}
