/*
 * Defines the interface other plugins call to look up, create, delete and visit warps and to add
 * favourites. Each of those calls returns a CompletableFuture. The register methods return nothing
 * and add currency providers, categories, teleport requirements and menu actions under a given id.
 */
package org.bralevan.axoplayerwarps.api;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axoplayerwarps.economy.CurrencyProvider;
import org.bralevan.axoplayerwarps.menu.action.MenuAction;
import org.bralevan.axoplayerwarps.model.Category;
import org.bralevan.axoplayerwarps.model.PagedResult;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bukkit.entity.Player;

public interface AxoPlayerWarpsAPI {
    CompletableFuture<Optional<Warp>> getWarp(UUID warpId);

    CompletableFuture<Optional<Warp>> getWarp(String name);

    CompletableFuture<PagedResult<Warp>> getWarpsByOwner(UUID owner, int page, int pageSize);

    CompletableFuture<Warp> createWarp(Player owner, String name);

    CompletableFuture<Void> deleteWarp(Player actor, Warp warp);

    CompletableFuture<Void> teleport(Player player, Warp warp);

    CompletableFuture<Boolean> addFavorite(Player player, Warp warp);

    void registerCurrency(CurrencyProvider provider);

    void registerCategory(Category category);

    void registerRequirement(String id, WarpRequirement requirement);

    void registerMenuAction(String id, MenuAction action);
}
