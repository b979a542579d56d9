/*
 * Creates, looks up, edits and soft-deletes player warps, sitting between commands and the
 * repository. Creation runs cheap synchronous checks first, then asynchronous name and per-owner
 * limit queries, then charges the creation cost and builds the warp on the player's entity
 * scheduler, and persists it last, refunding if that final step fails. Every edit goes through
 * save, which writes to the repository, swaps the warp in the two caches and records an audit
 * entry. The id cache and name cache are kept in step only by cache and invalidate. Bukkit events
 * are fired on the player's scheduler after changes persist, and only when the actor is a player.
 */
package org.bralevan.axoplayerwarps.service;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axoplayerwarps.configuration.PluginSettings;
import org.bralevan.axoplayerwarps.database.repository.WarpRepository;
import org.bralevan.axoplayerwarps.economy.EconomyManager;
import org.bralevan.axoplayerwarps.economy.EconomyResult;
import org.bralevan.axoplayerwarps.event.PlayerWarpCreateEvent;
import org.bralevan.axoplayerwarps.event.PlayerWarpDeleteEvent;
import org.bralevan.axoplayerwarps.event.PlayerWarpOwnerChangeEvent;
import org.bralevan.axoplayerwarps.event.PlayerWarpPreCreateEvent;
import org.bralevan.axoplayerwarps.event.PlayerWarpPriceChangeEvent;
import org.bralevan.axoplayerwarps.event.PlayerWarpSuspendEvent;
import org.bralevan.axoplayerwarps.event.PlayerWarpVisibilityChangeEvent;
import org.bralevan.axoplayerwarps.hook.HookManager;
import org.bralevan.axoplayerwarps.hook.ProtectionResult;
import org.bralevan.axoplayerwarps.model.PagedResult;
import org.bralevan.axoplayerwarps.model.RatingSummary;
import org.bralevan.axoplayerwarps.model.SearchQuery;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpStatus;
import org.bralevan.axoplayerwarps.model.WarpVisibility;
import org.bralevan.axoplayerwarps.permission.PermissionLimitResolver;
import org.bralevan.axoplayerwarps.scheduler.PlatformScheduler;
import org.bralevan.axoplayerwarps.storage.ExpiringCache;
import org.bralevan.axoplayerwarps.utility.BukkitLocations;
import org.bralevan.axoplayerwarps.validation.LocationSafetyResult;
import org.bralevan.axoplayerwarps.validation.NamePolicy;
import org.bralevan.axoplayerwarps.validation.SafeLocationFinder;
import org.bralevan.axoplayerwarps.validation.TextSanitizer;
import org.bralevan.axoplayerwarps.validation.ValidationResult;
import org.bralevan.axoplayerwarps.validation.WarpNameValidator;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class WarpService {
    private final Plugin plugin;
    private final PlatformScheduler scheduler;
    private final WarpRepository repository;
    private final PluginSettings settings;
    /**
     * Built in the constructor from the configured minimum length, maximum length and name
     * pattern.
     */
    private final WarpNameValidator nameValidator;
    /**
     * Built with the permission prefix "axoplayerwarps.limit." and the configured default limit;
     * create reads it to cap warps per owner.
     */
    private final PermissionLimitResolver limitResolver;
    private final SafeLocationFinder safeLocationFinder;
    private final HookManager hookManager;
    private final EconomyManager economyManager;
    private final AuditService auditService;
    private final TextSanitizer textSanitizer;
    /**
     * Id-keyed half of the warp cache; cache and invalidate always touch this map and byName
     * together.
     */
    private final ExpiringCache<UUID, Warp> byId = new ExpiringCache<>(Duration.ofMinutes(5), 4096);
    /**
     * Keyed by the normalized name, so lookups must normalize before reading.
     */
    private final ExpiringCache<String, Warp> byName = new ExpiringCache<>(Duration.ofMinutes(5), 4096);

    public WarpService(Plugin plugin, PlatformScheduler scheduler, WarpRepository repository, PluginSettings settings,
                       SafeLocationFinder safeLocationFinder, HookManager hookManager, EconomyManager economyManager,
                       AuditService auditService, TextSanitizer textSanitizer) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.repository = repository;
        this.settings = settings;
        this.safeLocationFinder = safeLocationFinder;
        this.hookManager = hookManager;
        this.economyManager = economyManager;
        this.auditService = auditService;
        this.textSanitizer = textSanitizer;
        this.nameValidator = new WarpNameValidator(new NamePolicy(
                settings.minNameLength(), settings.maxNameLength(), settings.warpNamePattern()));
        this.limitResolver = new PermissionLimitResolver("axoplayerwarps.limit.", settings.defaultLimit());
    }

    public CompletableFuture<Warp> create(Player player, String rawName) {
        ValidationResult validation = nameValidator.validate(rawName);
        if (!validation.valid()) {
            return failed(validation.messageKey(), validation.placeholders());
        }
        // Copied so the stored position stays fixed while the player keeps moving during the
        // asynchronous steps below.
        Location location = player.getLocation().clone();
        if (!worldAllowed(location)) {
            return failed("warp.world-denied");
        }
        // Both bounds are inclusive: a Y equal to minHeight or maxHeight is accepted.
        if (location.getY() < settings.minHeight() || location.getY() > settings.maxHeight()) {
            return failed("warp.height-denied");
        }
        LocationSafetyResult safety = safeLocationFinder.evaluate(location);
        if (!safety.safe()) {
            return failed(safety.reasonKey());
        }
        ProtectionResult protection = hookManager.canCreateWarp(player, location);
        if (!protection.allowed()) {
            return failed(protection.messageKey());
        }
        // Resolved now, on the calling thread, so the permission read happens before the chain
        // leaves it.
        int limit = limitResolver.resolve(player);
        // A name already taken ends creation before any money is withdrawn.
        return repository.findByName(rawName).thenCompose(existing -> {
            if (existing.isPresent()) {
                return failedWarp("warp.already-exists");
            }
            return repository.countByOwner(player.getUniqueId()).thenCompose(count -> {
                // Rejects once the owner is at the cap, not only beyond it: with a limit of 3 and
                // 3 existing warps, a fourth is refused. Integer.MAX_VALUE is shown to the player
                // as "unlimited".
                if (count >= limit) {
                    return failed("warp.limit-reached",
                            Map.of("limit", limit == Integer.MAX_VALUE ? "unlimited" : String.valueOf(limit)));
                }
                BigDecimal createCost = BigDecimal.valueOf(settings.createCost());
                // This refund branch covers only failures of repository.create and the steps after
                // it; prepareCreate handles its own refunds, and a failed withdrawal has nothing
                // to return. The refund finishes before the original exception is passed on.
                return prepareCreate(player, rawName, location, createCost).thenCompose(warp ->
                        repository.create(warp).thenApply(ignored -> {
                            cache(warp);
                            // A new warp has no previous value, so the old-data field is empty and
                            // the new data is its name.
                            auditService.log(player, "CREATE", warp, "", warp.name());
                            scheduler.entity(player, () -> Bukkit.getPluginManager().callEvent(
                                    new PlayerWarpCreateEvent(player, warp)));
                            return warp;
                        }).exceptionallyCompose(ex -> refundCreateCost(player, createCost).thenCompose(ignored ->
                                CompletableFuture.failedFuture(ex))));
            });
        });
    }

    /**
     * On a miss the repository gets the name as typed, while the cache is read by its normalized
     * form. An empty result is not cached, so repeated lookups of a missing name always query the
     * repository.
     */
    public CompletableFuture<Optional<Warp>> find(String name) {
        String normalized = Warp.normalizeName(name);
        Optional<Warp> cached = byName.get(normalized);
        if (cached.isPresent()) {
            return CompletableFuture.completedFuture(cached);
        }
        return repository.findByName(name).thenApply(optional -> {
            optional.ifPresent(this::cache);
            return optional;
        });
    }

    /**
     * Same read-through as the name lookup, keyed by id; a hit here returns the cached warp,
     * including counters that may have changed in the database since.
     */
    public CompletableFuture<Optional<Warp>> find(UUID id) {
        Optional<Warp> cached = byId.get(id);
        if (cached.isPresent()) {
            return CompletableFuture.completedFuture(cached);
        }
        return repository.findById(id).thenApply(optional -> {
            optional.ifPresent(this::cache);
            return optional;
        });
    }

    /**
     * Search and owner listings always go to the repository and never fill the caches.
     */
    public CompletableFuture<PagedResult<Warp>> browse(SearchQuery query) {
        return repository.search(query);
    }

    public CompletableFuture<PagedResult<Warp>> ownerWarps(UUID ownerUuid, int page, int pageSize) {
        return repository.findByOwner(ownerUuid, page, pageSize);
    }

    public CompletableFuture<Warp> rename(CommandSender actor, Warp warp, String newName) {
        ValidationResult validation = nameValidator.validate(newName);
        if (!validation.valid()) {
            return failed(validation.messageKey(), validation.placeholders());
        }
        // A match that is this same warp (equal id) does not block, so a rename that resolves to
        // the warp itself still goes through.
        return repository.findByName(newName).thenCompose(existing -> {
            if (existing.isPresent() && !existing.get().id().equals(warp.id())) {
                return failed("warp.already-exists");
            }
            Warp next = warp.withName(newName);
            return save(actor, warp, next, "RENAME", warp.name(), next.name());
        });
    }

    public CompletableFuture<Warp> relocate(CommandSender actor, Warp warp, Location location) {
        // Only the safety evaluation gates a move; the new location is stored with the configured
        // server id.
        LocationSafetyResult safety = safeLocationFinder.evaluate(location);
        if (!safety.safe()) {
            return failed(safety.reasonKey());
        }
        Warp next = warp.withLocation(BukkitLocations.fromLocation(settings.serverId(), location));
        return save(actor, warp, next, "RELOCATE", warp.location().worldKey(), next.location().worldKey());
    }

    public CompletableFuture<Warp> setVisibility(CommandSender actor, Warp warp, WarpVisibility visibility) {
        Warp next = warp.withVisibility(visibility);
        // The event reports the old visibility from the warp passed in, not from the saved copy. A
        // non-player actor still changes it but fires no event.
        return save(actor, warp, next, "VISIBILITY", warp.visibility().name(), visibility.name())
                .thenApply(saved -> {
                    if (actor instanceof Player player) {
                        scheduler.entity(player, () -> Bukkit.getPluginManager().callEvent(
                                new PlayerWarpVisibilityChangeEvent(player, saved, warp.visibility(), visibility)));
                    }
                    return saved;
                });
    }

    public CompletableFuture<Warp> setPrice(CommandSender actor, Warp warp, BigDecimal price, String currencyId) {
        Warp next = warp.withPrice(price, currencyId);
        // Old and new prices are audited with toPlainString, so a value like 1E+3 is written as
        // 1000.
        return save(actor, warp, next, "PRICE", warp.price().toPlainString(), price.toPlainString())
                .thenApply(saved -> {
                    if (actor instanceof Player player) {
                        scheduler.entity(player, () -> Bukkit.getPluginManager().callEvent(
                                new PlayerWarpPriceChangeEvent(player, saved, warp.price(), price)));
                    }
                    return saved;
                });
    }

    public CompletableFuture<Warp> setCategory(CommandSender actor, Warp warp, String categoryId) {
        return save(actor, warp, warp.withCategory(categoryId), "CATEGORY", warp.categoryId(), categoryId);
    }

    /**
     * The literal backslash-n joiner keeps each audit value on one line. A player's lines must pass
     * the security.yml description rules first.
     */
    public CompletableFuture<Warp> setDescription(CommandSender actor, Warp warp, List<String> description) {
        if (actor instanceof Player player) {
            ValidationResult validation = textSanitizer.validateDescription(player, description);
            if (!validation.valid()) {
                return failed(validation.messageKey(), validation.placeholders());
            }
        }
        // Player lines are checked by the text sanitizer. Other senders, such as the console, skip
        // that check.
        return save(actor, warp, warp.withDescription(description), "DESCRIPTION",
                String.join("\\n", warp.description()), String.join("\\n", description));
    }

    public CompletableFuture<Warp> setIcon(CommandSender actor, Warp warp, String iconData) {
        // The audit entry records no icon data: the old value is always "previous", and the new
        // one is "reset" for a blank string and "custom" otherwise.
        return save(actor, warp, warp.withIconData(iconData), "ICON", "previous",
                iconData.isBlank() ? "reset" : "custom");
    }

    public CompletableFuture<Warp> setOwner(CommandSender actor, Warp warp, UUID ownerUuid, String ownerName) {
        Warp next = warp.withOwner(ownerUuid, ownerName);
        return save(actor, warp, next, "OWNER", warp.ownerUuid().toString(), ownerUuid.toString())
                .thenApply(saved -> {
                    if (actor instanceof Player player) {
                        scheduler.entity(player, () -> Bukkit.getPluginManager().callEvent(
                                new PlayerWarpOwnerChangeEvent(player, saved, warp.ownerUuid(), ownerUuid)));
                    }
                    return saved;
                });
    }

    public CompletableFuture<Void> delete(CommandSender actor, Warp warp) {
        // Cache entries, audit and event all follow only a successful soft delete. The event
        // carries the warp as it was before deletion.
        return repository.softDelete(warp.id()).thenRun(() -> {
            invalidate(warp);
            auditService.log(actor, "DELETE", warp, warp.status().name(), WarpStatus.DELETED.name());
            if (actor instanceof Player player) {
                scheduler.entity(player, () -> Bukkit.getPluginManager().callEvent(
                        new PlayerWarpDeleteEvent(player, warp)));
            }
        });
    }

    public CompletableFuture<Warp> setStatus(CommandSender actor, Warp warp, WarpStatus status) {
        return save(actor, warp, warp.withStatus(status), "STATUS", warp.status().name(), status.name())
                .thenApply(saved -> {
                    // Fires only when suspension flips in either direction. ACTIVE to SUSPENDED
                    // sends true, SUSPENDED to ACTIVE sends false, and ACTIVE to PENDING_APPROVAL
                    // sends no event.
                    if (actor instanceof Player player && (status == WarpStatus.SUSPENDED
                            || warp.status() == WarpStatus.SUSPENDED)) {
                        scheduler.entity(player, () -> Bukkit.getPluginManager().callEvent(
                                new PlayerWarpSuspendEvent(player, saved, status == WarpStatus.SUSPENDED)));
                    }
                    return saved;
                });
    }

    /**
     * Shared by every edit. It runs only after the update succeeds, so a failed write leaves both
     * caches and the audit log untouched.
     */
    private CompletableFuture<Warp> save(CommandSender actor, Warp previous, Warp next, String action, String oldData,
                                        String newData) {
        return repository.update(next).thenApply(ignored -> {
            // The previous warp is dropped before the new one is cached, because its normalized
            // name may differ. Renaming "shop" to "market" removes the "shop" key; otherwise that
            // key would keep returning the stale warp.
            invalidate(previous);
            cache(next);
            auditService.log(actor, action, next, oldData, newData);
            return next;
        });
    }

    /**
     * A world without a loaded World object is refused outright.
     */
    private boolean worldAllowed(Location location) {
        if (location.getWorld() == null) {
            return false;
        }
        String name = location.getWorld().getName();
        String key = location.getWorld().key().asString();
        // Entries may match either the plain world name or its namespaced key. Being blocked
        // always wins over being allowed.
        if (settings.blockedWorlds().contains(name) || settings.blockedWorlds().contains(key)) {
            return false;
        }
        // An empty allow list admits every world that is not blocked.
        return settings.allowedWorlds().isEmpty() || settings.allowedWorlds().contains(name)
                || settings.allowedWorlds().contains(key);
    }

    private void cache(Warp warp) {
        byId.put(warp.id(), warp);
        byName.put(warp.normalizedName(), warp);
    }

    /**
     * Also called after visits, favourites and ratings change a warp's counters in the database,
     * so that the next edit does not write the cached counters back.
     */
    public void invalidate(Warp warp) {
        byId.invalidate(warp.id());
        byName.invalidate(warp.normalizedName());
    }

    /**
     * Runs on the player's entity scheduler because it withdraws from and fires events for that
     * player. The returned future completes from inside that task, so the rest of create continues
     * from there.
     */
    private CompletableFuture<Warp> prepareCreate(Player player, String rawName, Location location, BigDecimal createCost) {
        CompletableFuture<Warp> future = new CompletableFuture<>();
        scheduler.entity(player, () -> {
            try {
                // The withdrawal happens before the warp exists, so each failure path after it
                // must put the money back.
                EconomyResult payment = economyManager.withdraw(player, economyManager.defaultProvider().id(), createCost);
                if (!payment.success()) {
                    future.completeExceptionally(new ServiceException("economy.not-enough-money"));
                    return;
                }
                // A new warp starts PUBLIC with category "other", an empty description and icon, a
                // zero price and zero counters. Its status is PENDING_APPROVAL when approval is
                // required, otherwise ACTIVE. The display name is trimmed and the normalized form
                // is computed separately.
                Warp warp = new Warp(UUID.randomUUID(), rawName.trim(), Warp.normalizeName(rawName),
                        player.getUniqueId(), player.getName(),
                        BukkitLocations.fromLocation(settings.serverId(), location),
                        WarpVisibility.PUBLIC, settings.requireApproval() ? WarpStatus.PENDING_APPROVAL : WarpStatus.ACTIVE,
                        "other", List.of(), "", BigDecimal.ZERO, economyManager.defaultProvider().id(),
                        0L, 0L, 0L, new RatingSummary(0, 0, new int[5]), Instant.now(), Instant.now(),
                        null, null, false);
                PlayerWarpPreCreateEvent preEvent = new PlayerWarpPreCreateEvent(player, warp);
                Bukkit.getPluginManager().callEvent(preEvent);
                // A listener that cancels creation gets the cost refunded at once, since the code
                // is already on the player's scheduler.
                if (preEvent.isCancelled()) {
                    refundCreateCostNow(player, createCost);
                    future.completeExceptionally(new ServiceException("warp.creation-cancelled"));
                    return;
                }
                future.complete(warp);
            } catch (Throwable throwable) {
                // Any throw here refunds the cost and fails the future, so create cannot hang
                // waiting for completion.
                refundCreateCostNow(player, createCost);
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }

    private CompletableFuture<Void> refundCreateCost(Player player, BigDecimal createCost) {
        // With a zero or negative cost there is nothing to refund, so nothing is scheduled and the
        // future is already complete.
        if (createCost.signum() <= 0) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> future = new CompletableFuture<>();
        // The deposit runs on the player's scheduler, as the withdrawal did. The future completes
        // only after it, letting create wait before rethrowing.
        scheduler.entity(player, () -> {
            try {
                refundCreateCostNow(player, createCost);
                future.complete(null);
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }

    private void refundCreateCostNow(Player player, BigDecimal createCost) {
        // Skips the deposit unless the cost is positive, so a free creation never calls the
        // economy.
        if (createCost.signum() > 0) {
            economyManager.deposit(player, economyManager.defaultProvider().id(), createCost);
        }
    }

    /**
     * Failures are wrapped in ServiceException with a message key, plus placeholders in the
     * overload below, for the caller to turn into a player message.
     */
    private static <T> CompletableFuture<T> failed(String messageKey) {
        return CompletableFuture.failedFuture(new ServiceException(messageKey));
    }

    private static <T> CompletableFuture<T> failed(String messageKey, Map<String, String> placeholders) {
        return CompletableFuture.failedFuture(new ServiceException(messageKey, placeholders));
    }

    /**
     * Same as the single-key failed helper, but fixed to the Warp type.
     */
    private static CompletableFuture<Warp> failedWarp(String messageKey) {
        return CompletableFuture.failedFuture(new ServiceException(messageKey));
    }
}
