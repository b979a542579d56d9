// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
