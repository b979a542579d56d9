// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.command;

import java.util.List;

@FunctionalInterface
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
