// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.command;

@FunctionalInterface
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
