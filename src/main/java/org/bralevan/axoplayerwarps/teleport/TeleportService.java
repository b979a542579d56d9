/*
 * Runs a player's visit to a warp as a chain of checks, then a charge, a timed countdown and the
 * teleport, and returns a future that completes when the visit ends. visit() does the quick checks
 * on the calling thread and waits for the asynchronous access check. It then hands startVisit() to
 * the player's entity scheduler, which checks requirements, protection hooks and location safety,
 * fires a cancellable pre-event and withdraws the price. A TeleportSession in the sessions map
 * marks the running visit; countdown() reschedules itself once a second, and the event listeners
 * stop it through cancel(). A visit that fails after payment refunds the price, and one that
 * succeeds sets the cooldown, pays the warp's bank, records the visit and fires the completion
 * events.
 */
package org.bralevan.axoplayerwarps.teleport;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bralevan.axoplayerwarps.api.RequirementResult;
import org.bralevan.axoplayerwarps.api.WarpRequirement;
import org.bralevan.axoplayerwarps.configuration.TeleportSettings;
import org.bralevan.axoplayerwarps.database.repository.SocialRepository;
import org.bralevan.axoplayerwarps.economy.EconomyManager;
import org.bralevan.axoplayerwarps.economy.EconomyResult;
import org.bralevan.axoplayerwarps.event.PlayerWarpPaymentEvent;
import org.bralevan.axoplayerwarps.event.PlayerWarpPreTeleportEvent;
import org.bralevan.axoplayerwarps.event.PlayerWarpTeleportEvent;
import org.bralevan.axoplayerwarps.event.PlayerWarpVisitEvent;
import org.bralevan.axoplayerwarps.hook.HookManager;
import org.bralevan.axoplayerwarps.hook.ProtectionResult;
import org.bralevan.axoplayerwarps.language.LanguageManager;
import org.bralevan.axoplayerwarps.language.Placeholder;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpVisibility;
import org.bralevan.axoplayerwarps.scheduler.PlatformScheduler;
import org.bralevan.axoplayerwarps.service.AccessService;
import org.bralevan.axoplayerwarps.service.BankService;
import org.bralevan.axoplayerwarps.service.ServiceException;
import org.bralevan.axoplayerwarps.service.WarpService;
import org.bralevan.axoplayerwarps.utility.BukkitLocations;
import org.bralevan.axoplayerwarps.validation.LocationSafetyResult;
import org.bralevan.axoplayerwarps.validation.SafeLocationFinder;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

public final class TeleportService implements Listener {
    private final Plugin plugin;
    private final PlatformScheduler scheduler;
    private final TeleportSettings settings;
    private final LanguageManager languageManager;
    private final SafeLocationFinder safeLocationFinder;
    private final HookManager hookManager;
    private final EconomyManager economyManager;
    private final BankService bankService;
    private final AccessService accessService;
    private final SocialRepository socialRepository;
    private final WarpService warpService;
    /**
     * Keyed by player. An entry exists from a successful withdrawal until the visit is cancelled
     * or fails, or until completeTeleport removes it just before moving the player.
     */
    private final Map<UUID, TeleportSession> sessions = new ConcurrentHashMap<>();
    /**
     * Epoch millisecond until which the player may not start another visit. It is set only after a
     * successful teleport and never removed here, so a value already in the past simply passes the
     * check.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Keyed by id, so registering the same id again replaces the earlier requirement.
     * ConcurrentHashMap defines no iteration order, so when several requirements deny, which
     * message is shown is not fixed.
     */
    private final Map<String, WarpRequirement> requirements = new ConcurrentHashMap<>();

    public TeleportService(
            Plugin plugin,
            PlatformScheduler scheduler,
            TeleportSettings settings,
            LanguageManager languageManager,
            SafeLocationFinder safeLocationFinder,
            HookManager hookManager,
            EconomyManager economyManager,
            BankService bankService,
            AccessService accessService,
            SocialRepository socialRepository,
            WarpService warpService
    ) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.settings = settings;
        this.languageManager = languageManager;
        this.safeLocationFinder = safeLocationFinder;
        this.hookManager = hookManager;
        this.economyManager = economyManager;
        this.bankService = bankService;
        this.accessService = accessService;
        this.socialRepository = socialRepository;
        this.warpService = warpService;
    }

    public void registerRequirement(String id, WarpRequirement requirement) {
        requirements.put(id, requirement);
    }

    /**
     * Fails at once with a message-key exception for anything that can be checked right away: a
     * status that cannot be visited, a private warp the player does not own and cannot bypass, a
     * visit already running, or an active cooldown.
     */
    public CompletableFuture<Void> visit(Player player, Warp warp) {
        if (!warp.status().visitable()) {
            return CompletableFuture.failedFuture(new ServiceException("teleport.status-denied"));
        }
        if (warp.visibility() == WarpVisibility.PRIVATE
                && !warp.ownerUuid().equals(player.getUniqueId())
                && !player.hasPermission("axoplayerwarps.admin.bypass")) {
            return CompletableFuture.failedFuture(new ServiceException("teleport.private-denied"));
        }
        if (sessions.containsKey(player.getUniqueId())) {
            return CompletableFuture.failedFuture(new ServiceException("teleport.already-running"));
        }
        long cooldownUntil = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (cooldownUntil > System.currentTimeMillis()) {
            // toSeconds truncates, so 2.9 s left is reported as 2 seconds, and less than a second
            // as 0.
            long remaining = Duration.ofMillis(cooldownUntil - System.currentTimeMillis()).toSeconds();
            return CompletableFuture.failedFuture(new ServiceException(
                    "teleport.cooldown",
                    Map.of("seconds", String.valueOf(remaining))
            ));
        }
        // The access check completes on whichever thread finishes it, so onEntity moves the rest
        // of the visit onto the player's scheduler.
        return accessService.canVisit(player, warp).thenCompose(canVisit -> {
            if (!canVisit) {
                return CompletableFuture.failedFuture(new ServiceException("teleport.access-denied"));
            }
            return onEntity(player, () -> startVisit(player, warp));
        });
    }

    private CompletableFuture<Void> startVisit(Player player, Warp warp) {
        // Asked again here, where this player's visits run one at a time: two visits can both pass
        // the check in visit() while their access checks are still running.
        if (sessions.containsKey(player.getUniqueId())) {
            return CompletableFuture.failedFuture(new ServiceException("teleport.already-running"));
        }
        // orElseThrow throws here instead of returning a failed future; onEntity catches the throw
        // and turns it into a failed future.
        Location target = BukkitLocations.toLocation(warp.location())
                .orElseThrow(() -> new ServiceException("teleport.world-missing"));
        // Requirements registered through the API are asked before anything is charged; the first
        // denial fails the visit with its message key.
        for (WarpRequirement requirement : requirements.values()) {
            RequirementResult requirementResult = requirement.test(player, warp);
            if (!requirementResult.allowed()) {
                return CompletableFuture.failedFuture(new ServiceException(requirementResult.messageKey()));
            }
        }
        // Protection hooks judge the stored warp location before any safety adjustment.
        ProtectionResult protection = hookManager.canVisitWarp(player, target);
        if (!protection.allowed()) {
            return CompletableFuture.failedFuture(new ServiceException(protection.messageKey()));
        }
        LocationSafetyResult safety = safeLocationFinder.evaluate(target);
        // An unsafe target is replaced by the finder's alternative. A null alternative fails the
        // visit before the pre-event and before anything is charged.
        Location destination = safety.safe() ? target : safety.alternative();
        if (destination == null) {
            return CompletableFuture.failedFuture(new ServiceException("teleport.no-safe-location"));
        }
        // Listeners can cancel the visit here, which is the last check before money is taken.
        PlayerWarpPreTeleportEvent preEvent = new PlayerWarpPreTeleportEvent(player, warp);
        Bukkit.getPluginManager().callEvent(preEvent);
        if (preEvent.isCancelled()) {
            return CompletableFuture.failedFuture(new ServiceException("teleport.cancelled"));
        }
        // Players the warp does not charge pay zero, but the withdrawal is still called with that
        // zero, and its failure still fails the visit.
        BigDecimal price = warp.requiresPaymentFor(player.getUniqueId()) ? warp.price() : BigDecimal.ZERO;
        EconomyResult payment = economyManager.withdraw(player, warp.currencyId(), price);
        if (!payment.success()) {
            return CompletableFuture.failedFuture(new ServiceException("economy.not-enough-money"));
        }
        TeleportSession session = new TeleportSession(player.getUniqueId(), warp, player.getLocation(), price);
        sessions.put(player.getUniqueId(), session);
        CompletableFuture<Void> result = new CompletableFuture<>();
        // A negative configured delay is treated as 0, which goes straight to completeTeleport. A
        // delay of 3 shows 3, 2 and 1 a second apart, then teleports about three seconds after
        // this call.
        countdown(player, session, destination, Math.max(0, settings.delaySeconds()), result);
        // Runs on every outcome. It clears the session only if it is still this one, and refunds a
        // non-zero price on any failure, including a cancel, a failed final safety check or a
        // failed teleport.
        return result.whenComplete((ignored, throwable) -> {
            sessions.remove(player.getUniqueId(), session);
            if (throwable != null && price.signum() > 0) {
                economyManager.deposit(player, warp.currencyId(), price);
            }
        });
    }

    /**
     * Removes the session before marking it cancelled, so the countdown fails the result at its
     * next check and that failure triggers the refund. Returns false and sends nothing when no
     * visit is running, which includes the time after completeTeleport has removed the session.
     */
    public boolean cancel(Player player, String messageKey) {
        TeleportSession session = sessions.remove(player.getUniqueId());
        if (session == null) {
            return false;
        }
        session.cancel();
        languageManager.send(player, messageKey);
        return true;
    }

    /**
     * Each step checks for a cancel and an offline player on the calling thread, then does its
     * work on the player's scheduler. The one-second wait goes through the async scheduler and
     * calls back into this method, so every step checks again.
     */
    private void countdown(
            Player player,
            TeleportSession session,
            Location destination,
            int remaining,
            CompletableFuture<Void> result
    ) {
        if (session.cancelled() || !player.isOnline()) {
            result.completeExceptionally(new ServiceException("teleport.cancelled"));
            return;
        }
        scheduler.entity(player, () -> {
            if (remaining > 0) {
                showCountdown(player, remaining);
                scheduler.asyncLater(() -> countdown(player, session, destination, remaining - 1, result), 1_000L);
                return;
            }
            completeTeleport(player, session, destination, result);
        });
    }

    /**
     * The destination is evaluated again because the countdown gave the spot time to change. If it
     * has no usable alternative now, the visit fails and the payment is refunded.
     */
    private void completeTeleport(
            Player player,
            TeleportSession session,
            Location destination,
            CompletableFuture<Void> result
    ) {
        LocationSafetyResult finalSafety = safeLocationFinder.evaluate(destination);
        Location finalDestination = finalSafety.safe() ? destination : finalSafety.alternative();
        if (finalDestination == null) {
            result.completeExceptionally(new ServiceException("teleport.no-safe-location"));
            return;
        }
        // The session ends before the teleport, so the world change that the teleport itself fires
        // cannot cancel the arriving visit. A session already removed was cancelled after the last
        // countdown check.
        if (!sessions.remove(player.getUniqueId(), session)) {
            result.completeExceptionally(new ServiceException("teleport.cancelled"));
            return;
        }
        // The teleport completes off the player's thread, so its outcome is handled back on the
        // player's scheduler. An exception or a false result fails the visit, which refunds the
        // price.
        player.teleportAsync(finalDestination, PlayerTeleportEvent.TeleportCause.PLUGIN)
                .whenComplete((success, failure) -> scheduler.entity(player, () -> {
                    if (failure != null || !success) {
                        result.completeExceptionally(new ServiceException("teleport.failed"));
                        return;
                    }
                    // The cooldown runs from the teleport, not from the start of the visit. With
                    // 30 cooldown seconds, a teleport at time t blocks new visits until t + 30000
                    // ms.
                    cooldowns.put(player.getUniqueId(), System.currentTimeMillis() + settings.cooldownSeconds() * 1_000L);
                    if (settings.invulnerabilitySeconds() > 0) {
                        // Seconds become ticks at 20 per second, so 3 seconds gives 60 no-damage
                        // ticks.
                        player.setNoDamageTicks(settings.invulnerabilitySeconds() * 20);
                    }
                    // The price reaches the warp's bank only after a successful teleport. Until
                    // then it has only been withdrawn from the player, and that is what lets the
                    // failure path refund it.
                    if (session.paid().signum() > 0) {
                        Bukkit.getPluginManager().callEvent(new PlayerWarpPaymentEvent(
                                player,
                                session.warp(),
                                session.paid(),
                                session.warp().currencyId()
                        ));
                        bankService.depositVisit(session.warp(), player.getUniqueId(), session.paid());
                    }
                    // Recorded asynchronously, and the result future does not wait for it. The
                    // warp's cached data is invalidated only after the record is stored; if
                    // recording fails, thenRun skips the invalidation.
                    socialRepository.recordVisit(
                            session.warp().id(),
                            player.getUniqueId(),
                            player.getName(),
                            session.paid(),
                            session.warp().currencyId(),
                            session.warp().location().server(),
                            false
                    ).thenRun(() -> warpService.invalidate(session.warp()));
                    // The teleport event and then the visit event fire after the move, followed by
                    // the completion message and only then the result.
                    Bukkit.getPluginManager().callEvent(new PlayerWarpTeleportEvent(player, session.warp()));
                    Bukkit.getPluginManager().callEvent(new PlayerWarpVisitEvent(player, session.warp()));
                    languageManager.send(player, "teleport.complete", Placeholder.of("warp", session.warp().name()));
                    result.complete(null);
                }));
    }

    /**
     * The text is built once and used for both the action bar and the title subtitle. The title
     * stays for 900 ms and fades out over 100 ms, which fits within each one-second step.
     */
    private void showCountdown(Player player, int remaining) {
        Component text = languageManager.component(
                "<aqua>Teleporting in <white>{seconds}</white>s",
                Placeholder.of("seconds", remaining)
        );
        if (settings.actionbarCountdown()) {
            player.sendActionBar(text);
        }
        if (settings.titleCountdown()) {
            player.showTitle(Title.title(
                    Component.empty(),
                    text,
                    Title.Times.times(Duration.ZERO, Duration.ofMillis(900), Duration.ofMillis(100))
            ));
        }
        // An unknown sound name resolves to null, and then no sound is played.
        Sound sound = sound(settings.countdownSound());
        if (sound != null) {
            player.playSound(player.getLocation(), sound, 1.0F, 1.0F);
        }
    }

    /**
     * Accepts sound names written with underscores ("ui_button_click") or dots
     * ("ui.button.click", "block.note_block.pling"), optionally namespaced; falls back to
     * "ui.button.click". Underscores are read as dots only in a name without dots.
     */
    private Sound sound(String configured) {
        String raw = configured == null || configured.isBlank()
                ? "ui.button.click"
                : configured.trim().toLowerCase();
        // For example, "UI_BUTTON_CLICK" becomes "ui.button.click", while "block.note_block.pling"
        // keeps its underscore because it already contains dots.
        raw = raw.contains(".") ? raw : raw.replace('_', '.');
        // A colon means the name carries its own namespace. fromString returns null for a
        // malformed key, and that also ends as no sound.
        NamespacedKey key = raw.contains(":") ? NamespacedKey.fromString(raw) : NamespacedKey.minecraft(raw);
        return key == null ? null : Registry.SOUNDS.get(key);
    }

    /**
     * Runs the operation on the player's scheduler and copies its outcome into the returned
     * future. An exception thrown while building the operation's future, such as the world-missing
     * one, becomes a failed future instead of escaping into the scheduler.
     */
    private <T> CompletableFuture<T> onEntity(Player player, Supplier<CompletableFuture<T>> operation) {
        CompletableFuture<T> future = new CompletableFuture<>();
        scheduler.entity(player, () -> {
            try {
                operation.get().whenComplete((result, failure) -> {
                    if (failure != null) {
                        future.completeExceptionally(failure);
                    } else {
                        future.complete(result);
                    }
                });
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }

    /**
     * Compares block coordinates and world with where the visit started, so turning the head or
     * moving inside the same block keeps the visit. For example, x from 10.2 to 10.9 stays in
     * block 10, but from 10.9 to 11.0 it cancels. Moves already cancelled by other listeners are
     * ignored.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!settings.cancelOnMove()) {
            return;
        }
        TeleportSession session = sessions.get(event.getPlayer().getUniqueId());
        if (session == null || event.getTo() == null) {
            return;
        }
        Location from = session.start();
        Location to = event.getTo();
        if (from.getBlockX() != to.getBlockX()
                || from.getBlockY() != to.getBlockY()
                || from.getBlockZ() != to.getBlockZ()
                || from.getWorld() != to.getWorld()) {
            cancel(event.getPlayer(), "teleport.cancelled-move");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Any damage to a player with a running visit cancels it; for a player without a session,
        // cancel does nothing.
        if (settings.cancelOnDamage() && event.getEntity() instanceof Player player) {
            cancel(player, "teleport.cancelled-damage");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        // Cancels the attacking player's visit, not the victim's.
        if (settings.cancelOnAttack() && event.getDamager() instanceof Player player) {
            cancel(player, "teleport.cancelled-attack");
        }
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // completeTeleport removes the session before teleporting, so the world change caused by
        // the visit's own teleport finds no session here.
        if (settings.cancelOnWorldChange()) {
            cancel(event.getPlayer(), "teleport.cancelled-world");
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Quitting cancels without sending a message. The countdown then fails the result at its
        // next check, which refunds the price.
        TeleportSession session = sessions.remove(event.getPlayer().getUniqueId());
        if (session != null) {
            session.cancel();
        }
    }
}
