/*
 * Declares the asynchronous contract for players' social actions on warps: favorites, a rating
 * score per player and warp, visit records, a player's recent warps, and warp reports. Each call
 * returns a CompletableFuture. List calls take a page and page size and return a PagedResult, and
 * a missing rating comes back as an empty Optional.
 */
package org.bralevan.axoplayerwarps.database.repository;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axoplayerwarps.model.PagedResult;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpReport;

public interface SocialRepository {
    CompletableFuture<Boolean> addFavorite(UUID playerId, UUID warpId);

    CompletableFuture<Boolean> removeFavorite(UUID playerId, UUID warpId);

    CompletableFuture<Boolean> isFavorite(UUID playerId, UUID warpId);

    CompletableFuture<PagedResult<Warp>> favorites(UUID playerId, int page, int pageSize);

    CompletableFuture<Optional<Integer>> rating(UUID playerId, UUID warpId);

    CompletableFuture<Void> setRating(UUID playerId, UUID warpId, int score);

    CompletableFuture<Void> recordVisit(UUID warpId, UUID visitorId, String visitorIp, BigDecimal amount, String currencyId, String cooldownKey, boolean unique);

    CompletableFuture<PagedResult<Warp>> recent(UUID playerId, int page, int pageSize);

    CompletableFuture<Void> createReport(WarpReport report);

    CompletableFuture<PagedResult<WarpReport>> openReports(int page, int pageSize);
}
