// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);
    boolean isPluginEnabled(String name);
    void registerEvents(Listener listener, Plugin plugin);
    /**
     * Runs the handlers whose parameter type the event is an instance of, LOWEST to MONITOR.
     * A synchronous event called off the server thread, or an async one on it, throws IllegalStateException.
     */
    void callEvent(Event event);
}
