/*
 * Turns command outcomes into localized messages and hands each send to the scheduler instead of
 * sending inline. Players are messaged through the entity-bound scheduler, and any other sender
 * through the global one. Errors coming out of async chains are first unwrapped from
 * CompletionException. A ServiceException supplies its own message key and placeholders. Anything
 * else becomes a generic internal error showing the exception's message, or its class name.
 */
package org.bralevan.axoplayerwarps.command;

import java.util.concurrent.CompletionException;

import org.bralevan.axoplayerwarps.language.LanguageManager;
import org.bralevan.axoplayerwarps.language.Placeholder;
import org.bralevan.axoplayerwarps.scheduler.PlatformScheduler;
import org.bralevan.axoplayerwarps.service.ServiceException;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CommandFeedback {

    private final LanguageManager languageManager;
    private final PlatformScheduler scheduler;

    public CommandFeedback(LanguageManager languageManager, PlatformScheduler scheduler) {
        this.languageManager = languageManager;
        this.scheduler = scheduler;
    }

    public LanguageManager languages() {
        return languageManager;
    }

    public void send(CommandSender sender, String key, Placeholder... placeholders) {
        if (sender instanceof Player player) {
            // The return keeps a player from also getting the global-scheduler send below.
            scheduler.entity(player, () -> languageManager.send(player, key, placeholders));
            return;
        }
        scheduler.global(() -> languageManager.send(sender, key, placeholders));
    }

    public void error(CommandSender sender, Throwable throwable) {
        Throwable cause = unwrap(throwable);
        if (cause instanceof ServiceException serviceException) {
            // Each entry of the exception's placeholder map becomes one Placeholder, keyed by the
            // map key.
            Placeholder[] placeholders = serviceException.placeholders().entrySet().stream()
                .map(entry -> Placeholder.of(entry.getKey(), entry.getValue()))
                .toArray(Placeholder[]::new);
            send(sender, serviceException.messageKey(), placeholders);
            return;
        }
        // Falls back to the simple class name when there is no message. For example, a bare
        // NullPointerException shows "NullPointerException".
        send(sender, "error.internal", Placeholder.of("error", cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage()));
    }

    private Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        // Unwraps nested CompletionExceptions but stops at one with no cause, so that one is
        // reported instead of becoming null.
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }
}
