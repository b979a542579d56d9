/*
 * Captures a player's next chat message as the answer to a prompt. request stores a pending entry
 * under the player's UUID, closes their inventory, sends the prompt and schedules an async expiry.
 * onChat removes that entry, cancels the chat message and runs the callback on the player's entity
 * scheduler, unless the text is a cancel word or blank. Quitting or clear() discards entries, and
 * reload replaces the timeout and the cancel words.
 */
package org.bralevan.axoplayerwarps.input;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axoplayerwarps.language.LanguageManager;
import org.bralevan.axoplayerwarps.language.Placeholder;
import org.bralevan.axoplayerwarps.scheduler.PlatformScheduler;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/** Stores short-lived conversational input operations keyed by player UUID. */
public final class ChatInputService implements Listener {
    private final PlatformScheduler scheduler;
    private final LanguageManager languages;
    private final ConcurrentHashMap<UUID, PendingInput> pending = new ConcurrentHashMap<>();
    /**
     * Holds trimmed, lowercased words; volatile so a reload is seen by the chat threads that read
     * it.
     */
    private volatile Set<String> cancelWords = Set.of("cancel", "cancelar");
    private volatile long timeoutMillis = 60_000L;

    public ChatInputService(PlatformScheduler scheduler, LanguageManager languages, ConfigurationSection configuration) {
        this.scheduler = scheduler;
        this.languages = languages;
        reload(configuration);
    }

    /** Closes the current inventory and waits for one message while the input is pending. */
    public void request(Player player, String promptKey, Consumer<String> consumer) {
        PendingInput input = new PendingInput(consumer);
        // put replaces any earlier pending input for this player, so only the newest prompt
        // receives the next message.
        pending.put(player.getUniqueId(), input);
        player.closeInventory();
        languages.send(player, promptKey);
        // The timeout is read now, so a reload changes only later requests.
        scheduler.asyncLater(() -> expire(player, input), timeoutMillis);
    }

    public void reload(ConfigurationSection configuration) {
        // Example: timeout-seconds 3 gives 3000 ms, raised to the 5000 ms floor; a missing key
        // gives 60000 ms.
        this.timeoutMillis = Math.max(5000L, configuration.getLong("timeout-seconds", 60L) * 1000L);
        Set<String> configured = configuration.getStringList("cancel-words").stream()
                .filter(value -> value != null && !value.isBlank())
                .map(value -> value.trim().toLowerCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
        // An empty or all-blank list falls back to the defaults, so a cancel word always exists.
        this.cancelWords = configured.isEmpty() ? Set.of("cancel", "cancelar") : configured;
    }

    public void clear() {
        pending.clear();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        // Removing first means each pending input takes exactly one message; a later message finds
        // nothing and is sent as normal chat.
        PendingInput input = pending.remove(event.getPlayer().getUniqueId());
        if (input == null) return;
        event.setCancelled(true);
        String value = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        // The input is handled on the player's entity scheduler rather than the async chat thread.
        scheduler.entity(event.getPlayer(), () -> {
            // The match ignores case and surrounding spaces, so " CANCEL " matches "cancel".
            if (cancelWords.contains(value.toLowerCase(Locale.ROOT))) {
                languages.send(event.getPlayer(), "input.cancelled");
                return;
            }
            if (value.isBlank()) {
                languages.send(event.getPlayer(), "input.empty");
                return;
            }
            try {
                input.consumer().accept(value);
            } catch (RuntimeException exception) {
                // Tags in the exception message are escaped so they are shown as text; a null
                // message is shown as "null".
                languages.send(event.getPlayer(), "error.internal", Placeholder.of("error", languages.miniMessage().escapeTags(String.valueOf(exception.getMessage()))));
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        pending.remove(event.getPlayer().getUniqueId());
    }

    private void expire(Player player, PendingInput input) {
        // The two-argument remove succeeds only if this same input is still pending, so an
        // answered, replaced or cleared input does not time out.
        if (!pending.remove(player.getUniqueId(), input)) return;
        scheduler.entity(player, () -> {
            if (player.isOnline()) languages.send(player, "input.timeout");
        });
    }

    private record PendingInput(Consumer<String> consumer) {}
}
