/*
 * Works out how many warps a player may own from permission nodes under a prefix, starting from a
 * default that no node can lower; the unlimited node yields Integer.MAX_VALUE.
 */
package org.bralevan.axoplayerwarps.permission;

import java.util.Collection;
import java.util.Locale;

import org.bukkit.permissions.Permissible;

public final class PermissionLimitResolver {
    private final String prefix;
    private final int defaultLimit;

    public PermissionLimitResolver(String prefix, int defaultLimit) {
        this.prefix = prefix == null || prefix.isBlank() ? "axoplayerwarps.limit." : prefix;
        this.defaultLimit = Math.max(0, defaultLimit);
    }

    /**
     * Only a fixed ladder of values is probed, so a node ending in 7 is ignored here; with nodes
     * ending in 10 and 25 and a default of 3, the result is 25.
     */
    public int resolve(Permissible permissible) {
        if (permissible.hasPermission(prefix + "unlimited")) {
            return Integer.MAX_VALUE;
        }
        int best = defaultLimit;
        for (int limit : new int[]{1, 2, 3, 5, 10, 25, 50, 100, 250, 500, 1000}) {
            if (permissible.hasPermission(prefix + limit)) {
                best = Math.max(best, limit);
            }
        }
        return best;
    }

    /**
     * Any numeric suffix counts here, after lowercasing: for nodes ending in 7 and abc with a
     * default of 3, 7 wins and abc leaves the best unchanged.
     */
    public int resolve(Collection<String> permissions) {
        int best = defaultLimit;
        for (String permission : permissions) {
            if (permission == null) {
                continue;
            }
            String normalized = permission.toLowerCase(Locale.ROOT);
            if (normalized.equals(prefix + "unlimited")) {
                return Integer.MAX_VALUE;
            }
            if (normalized.startsWith(prefix)) {
                String raw = normalized.substring(prefix.length());
                try {
                    best = Math.max(best, Integer.parseInt(raw));
                } catch (NumberFormatException ignored) {
                    best = Math.max(best, defaultLimit);
                }
            }
        }
        return best;
    }
}
