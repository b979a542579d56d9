/*
 * Lets Paper's command system run a Bukkit CommandExecutor. execute and suggest take the sender
 * from the CommandSourceStack and pass it to the executor, with a made-up Command whose name
 * serves as the label. Paper checks access through permission().
 */
package org.bralevan.axoplayerwarps.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Runs a Bukkit-style executor (and its tab completer, when it has one) as a Paper BasicCommand
 * guarded by one permission node.
 */
public final class PaperBasicCommandAdapter implements BasicCommand {
    private final CommandExecutor executor;
    private final String permission;
    private final Command command;

    public PaperBasicCommandAdapter(String name, CommandExecutor executor, String permission) {
        this.executor = executor;
        this.permission = permission;
        // Executors always receive a non-null Command. Its own execute leads back to the same
        // executor, and its getName() supplies the label used below.
        this.command = new Command(name) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                return executor.onCommand(sender, this, label, args);
            }
        };
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        executor.onCommand(source.getSender(), command, command.getName(), args);
    }

    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        if (executor instanceof TabCompleter completer) {
            List<String> suggestions = completer.onTabComplete(source.getSender(), command, command.getName(), args);
            // A null from the completer becomes an empty list, so Paper always gets a collection.
            return suggestions == null ? List.of() : suggestions;
        }
        return List.of();
    }

    @Override
    public String permission() {
        return permission;
    }
}
