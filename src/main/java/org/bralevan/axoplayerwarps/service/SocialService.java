/*
 * Favorites, rates and reports warps by name, and pages a player's favorite and recent warps from
 * the social repository. Each write first resolves the warp through WarpService and fails with
 * "warp.not-found" if it is absent. It then writes through the repository and hands the matching
 * Bukkit event to the global region scheduler, so listeners are not called on the future's thread.
 * Favoriting and rating also invalidate the warp in WarpService after the write.
 */
package org.bralevan.axoplayerwarps.service;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axoplayerwarps.database.repository.SocialRepository;
import org.bralevan.axoplayerwarps.event.PlayerWarpFavoriteEvent;
import org.bralevan.axoplayerwarps.event.PlayerWarpRateEvent;
import org.bralevan.axoplayerwarps.event.PlayerWarpReportEvent;
import org.bralevan.axoplayerwarps.model.PagedResult;
import org.bralevan.axoplayerwarps.model.ReportReason;
import org.bralevan.axoplayerwarps.model.ReportStatus;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpReport;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class SocialService {
    private final Plugin plugin;
    private final WarpService warpService;
    private final SocialRepository repository;

    public SocialService(Plugin plugin, WarpService warpService, SocialRepository repository) {
        this.plugin = plugin;
        this.warpService = warpService;
        this.repository = repository;
    }

    public CompletableFuture<Boolean> favorite(Player player, String warpName, boolean favorite) {
        return warpService.find(warpName).thenCompose(optional -> {
            // Thrown inside thenCompose, this completes the returned future exceptionally instead
            // of reaching the caller directly.
            Warp warp = optional.orElseThrow(() -> new ServiceException("warp.not-found"));
            CompletableFuture<Boolean> operation = favorite
                ? repository.addFavorite(warp.id(), player.getUniqueId())
                : repository.removeFavorite(warp.id(), player.getUniqueId());
            return operation.thenApply(changed -> {
                // The warp is invalidated whether or not anything changed, but the event fires
                // only when the repository reports a change.
                warpService.invalidate(warp);
                if (changed) {
                    Bukkit.getGlobalRegionScheduler().run(plugin, task -> Bukkit.getPluginManager().callEvent(new PlayerWarpFavoriteEvent(player, warp, favorite)));
                }
                return changed;
            });
        });
    }

    public CompletableFuture<Void> rate(Player player, String warpName, int rating) {
        // The range check runs before any lookup, so a rating of 0 or 6 fails at once without
        // touching the database.
        if (rating < 1 || rating > 5) {
            return CompletableFuture.failedFuture(new ServiceException("rating.invalid"));
        }
        return warpService.find(warpName).thenCompose(optional -> {
            Warp warp = optional.orElseThrow(() -> new ServiceException("warp.not-found"));
            // Owners may never rate their own warp, and unlike visiting there is no permission
            // bypass here.
            if (warp.ownerUuid().equals(player.getUniqueId())) {
                throw new ServiceException("rating.owner-denied");
            }
            // The steps run in order: write, invalidate, then schedule the event. If the write
            // fails, neither later step runs.
            return repository.setRating(warp.id(), player.getUniqueId(), rating)
                .thenRun(() -> warpService.invalidate(warp))
                .thenRun(() -> Bukkit.getGlobalRegionScheduler().run(plugin, task -> Bukkit.getPluginManager().callEvent(new PlayerWarpRateEvent(player, warp, rating))));
        });
    }

    public CompletableFuture<Void> report(Player player, String warpName, ReportReason reason, String comment) {
        return warpService.find(warpName).thenCompose(optional -> {
            Warp warp = optional.orElseThrow(() -> new ServiceException("warp.not-found"));
            // Every new report starts as OPEN.
            WarpReport report = new WarpReport(
                UUID.randomUUID(),
                warp.id(),
                player.getUniqueId(),
                player.getName(),
                reason,
                comment,
                ReportStatus.OPEN,
                null,
                null,
                null
            );
            // The event is scheduled only after the repository has stored the report.
            return repository.createReport(report).thenRun(() -> Bukkit.getGlobalRegionScheduler().run(plugin, task -> Bukkit.getPluginManager().callEvent(new PlayerWarpReportEvent(player, warp, report))));
        });
    }

    /**
     * Page and page size go to the repository unchecked.
     */
    public CompletableFuture<PagedResult<Warp>> favorites(Player player, int page, int pageSize) {
        return repository.favorites(player.getUniqueId(), page, pageSize);
    }

    public CompletableFuture<PagedResult<Warp>> recent(Player player, int page, int pageSize) {
        return repository.recent(player.getUniqueId(), page, pageSize);
    }
}
