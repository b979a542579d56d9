// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    String getName();
    void sendMessage(Component message);
}
