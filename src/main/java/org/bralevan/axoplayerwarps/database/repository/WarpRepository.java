/*
 * Asynchronous storage contract for warps, where every method returns a CompletableFuture that
 * callers chain on rather than block. Single lookups give an empty Optional when nothing matches.
 * findByName expects a name the caller has already normalized. Searches and owner listings come
 * back as PagedResult pages.
 */
package org.bralevan.axoplayerwarps.database.repository;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axoplayerwarps.model.PagedResult;
import org.bralevan.axoplayerwarps.model.SearchQuery;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpStatus;

public interface WarpRepository {

    CompletableFuture<Void> create(Warp warp);

    CompletableFuture<Void> update(Warp warp);

    CompletableFuture<Optional<Warp>> findById(UUID id);

    CompletableFuture<Optional<Warp>> findByName(String normalizedName);

    CompletableFuture<PagedResult<Warp>> search(SearchQuery query);

    CompletableFuture<PagedResult<Warp>> findByOwner(UUID owner, int page, int pageSize);

    CompletableFuture<Integer> countByOwner(UUID owner);

    CompletableFuture<Void> updateStatus(UUID id, WarpStatus status);

    CompletableFuture<Void> softDelete(UUID id);
}
