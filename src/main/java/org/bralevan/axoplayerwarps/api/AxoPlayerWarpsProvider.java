/*
 * Holds the one published API instance in a static volatile field, so a later read on any thread
 * sees the latest register or unregister.
 */
package org.bralevan.axoplayerwarps.api;

public final class AxoPlayerWarpsProvider {
    private static volatile AxoPlayerWarpsAPI api;

    private AxoPlayerWarpsProvider() {
    }

    /**
     * Throws when nothing is registered, for example before the plugin has enabled or after it has
     * disabled.
     */
    public static AxoPlayerWarpsAPI api() {
        AxoPlayerWarpsAPI current = api;
        if (current == null) {
            throw new IllegalStateException("AxoPlayerWarps API is not available");
        }
        return current;
    }

    public static void register(AxoPlayerWarpsAPI api) {
        AxoPlayerWarpsProvider.api = api;
    }

    /**
     * The field is cleared only if it still holds this exact instance, so a stale caller can't
     * remove a newer registration.
     */
    public static void unregister(AxoPlayerWarpsAPI api) {
        if (AxoPlayerWarpsProvider.api == api) {
            AxoPlayerWarpsProvider.api = null;
        }
    }
}
