// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.plugin;

import io.papermc.paper.command.brigadier.BasicCommand;

import java.io.File;
import java.util.Collection;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();
    File getDataFolder();
    Logger getLogger();
    Server getServer();
    boolean isEnabled();
    void onEnable();
    void onDisable();

    /** Paper's registration of a simple command, with aliases, for this plugin. */
    default void registerCommand(String label, String description, Collection<String> aliases, BasicCommand command) {
        getServer().registerCommand(this, label, description, aliases, command);
    }
}
