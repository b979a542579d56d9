/*
 * Reports whether a named Bukkit plugin is enabled, checked when load() runs and logged either
 * way; enabled() returns false until load() has been called.
 */
package org.bralevan.axoplayerwarps.hook;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginPresenceHook implements Hook {

    private final JavaPlugin plugin;
    private final String pluginName;
    /**
     * Set only by load(), so it reflects the plugin state at the last load.
     */
    private boolean enabled;

    public PluginPresenceHook(JavaPlugin plugin, String pluginName) {
        this.plugin = plugin;
        this.pluginName = pluginName;
    }

    @Override
    public String pluginName() {
        return pluginName;
    }

    @Override
    public boolean enabled() {
        return enabled;
    }

    @Override
    public void load() {
        enabled = Bukkit.getPluginManager().isPluginEnabled(pluginName);
        if (enabled) {
            plugin.getLogger().info("Hook enabled: " + pluginName);
        } else {
            plugin.getLogger().info("Hook unavailable: " + pluginName);
        }
    }
}
