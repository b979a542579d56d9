/*
 * Registers a fixed list of plugin-presence hooks and loads each one whose hooks.<name> config
 * flag is true or missing. It then answers warp create and visit checks by asking the loaded
 * protection hooks in order. load() must run before the checks because it fills both lists.
 */
package org.bralevan.axoplayerwarps.hook;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class HookManager {

    private final JavaPlugin plugin;
    private final FileConfiguration configuration;
    /**
     * Every registered hook, including those turned off in config; hook(name) searches this list.
     */
    private final List<Hook> hooks = new ArrayList<>();
    /**
     * Only hooks that were loaded and implement ProtectionHook; the two can* checks walk this
     * list.
     */
    private final List<ProtectionHook> protectionHooks = new ArrayList<>();

    public HookManager(JavaPlugin plugin, FileConfiguration configuration) {
        this.plugin = plugin;
        this.configuration = configuration;
    }

    public void load() {
        // Clearing first lets a reload start from empty instead of appending a second copy of each
        // hook.
        hooks.clear();
        protectionHooks.clear();

        register(new PluginPresenceHook(plugin, "PlaceholderAPI"));
        register(new PluginPresenceHook(plugin, "LuckPerms"));
        register(new PluginPresenceHook(plugin, "WorldGuard"));
        register(new PluginPresenceHook(plugin, "GriefPrevention"));
        register(new PluginPresenceHook(plugin, "Lands"));
        register(new PluginPresenceHook(plugin, "Towny"));
        register(new PluginPresenceHook(plugin, "PlotSquared"));
        register(new PluginPresenceHook(plugin, "BentoBox"));
        register(new PluginPresenceHook(plugin, "SuperiorSkyblock2"));
        register(new PluginPresenceHook(plugin, "HuskClaims"));
        register(new PluginPresenceHook(plugin, "AxoHologram"));
        register(new PluginPresenceHook(plugin, "AxoNPCs"));
        register(new PluginPresenceHook(plugin, "DiscordSRV"));
        register(new PluginPresenceHook(plugin, "ItemsAdder"));
        register(new PluginPresenceHook(plugin, "Oraxen"));
        register(new PluginPresenceHook(plugin, "Nexo"));
        register(new PluginPresenceHook(plugin, "MythicMobs"));
        register(new PluginPresenceHook(plugin, "ProtocolLib"));
        register(new PluginPresenceHook(plugin, "PacketEvents"));

        for (Hook hook : hooks) {
            // A missing hooks.<name> key counts as true, so a hook is on unless config turns it
            // off; a skipped hook never runs load().
            if (configuration.getBoolean("hooks." + hook.pluginName(), true)) {
                hook.load();
                if (hook instanceof ProtectionHook protectionHook) {
                    protectionHooks.add(protectionHook);
                }
            }
        }
    }

    /**
     * Case-insensitive, first match in registration order; a hook disabled in config is still
     * returned here, though its load() never ran.
     */
    public Optional<Hook> hook(String name) {
        return hooks.stream().filter(hook -> hook.pluginName().equalsIgnoreCase(name)).findFirst();
    }

    /**
     * The first hook that denies decides, and its result with its message key is returned; with no
     * protection hooks, or none denying, the result is allow.
     */
    public ProtectionResult canCreateWarp(Player player, Location location) {
        for (ProtectionHook hook : protectionHooks) {
            ProtectionResult result = hook.canCreateWarp(player, location);
            if (!result.allowed()) {
                return result;
            }
        }
        return ProtectionResult.allow();
    }

    /**
     * Same first-denial rule as canCreateWarp, using each hook's visit check.
     */
    public ProtectionResult canVisitWarp(Player player, Location location) {
        for (ProtectionHook hook : protectionHooks) {
            ProtectionResult result = hook.canVisitWarp(player, location);
            if (!result.allowed()) {
                return result;
            }
        }
        return ProtectionResult.allow();
    }

    private void register(Hook hook) {
        hooks.add(hook);
    }
}
