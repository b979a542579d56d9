/*
 * Implements the public API by passing each call straight to one plugin service, with no checks,
 * caching or state of its own. Warp lookup, paging, creation and deletion go to WarpService, and
 * visits and requirement registration go to TeleportService. Favourites go to SocialService, and
 * currency, category and menu-action registration go to their managers or registries. Every
 * returned future is the delegate's own, so completion and failure behave exactly as they do in
 * the service.
 */
package org.bralevan.axoplayerwarps.api;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axoplayerwarps.economy.CurrencyProvider;
import org.bralevan.axoplayerwarps.economy.EconomyManager;
import org.bralevan.axoplayerwarps.menu.action.MenuAction;
import org.bralevan.axoplayerwarps.menu.action.MenuActionRegistry;
import org.bralevan.axoplayerwarps.model.Category;
import org.bralevan.axoplayerwarps.model.PagedResult;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.service.CategoryService;
import org.bralevan.axoplayerwarps.service.SocialService;
import org.bralevan.axoplayerwarps.service.WarpService;
import org.bralevan.axoplayerwarps.teleport.TeleportService;
import org.bukkit.entity.Player;

/**
 * The single instance is created in onEnable from services that were already built, and then
 * published through AxoPlayerWarpsProvider.
 */
public final class AxoPlayerWarpsApiImpl implements AxoPlayerWarpsAPI {
    private final WarpService warpService;
    private final TeleportService teleportService;
    private final SocialService socialService;
    private final EconomyManager economyManager;
    private final CategoryService categoryService;
    private final MenuActionRegistry menuActionRegistry;

    public AxoPlayerWarpsApiImpl(
            WarpService warpService,
            TeleportService teleportService,
            SocialService socialService,
            EconomyManager economyManager,
            CategoryService categoryService,
            MenuActionRegistry menuActionRegistry
    ) {
        this.warpService = warpService;
        this.teleportService = teleportService;
        this.socialService = socialService;
        this.economyManager = economyManager;
        this.categoryService = categoryService;
        this.menuActionRegistry = menuActionRegistry;
    }

    @Override
    public CompletableFuture<Optional<Warp>> getWarp(UUID warpId) {
        return warpService.find(warpId);
    }

    @Override
    public CompletableFuture<Optional<Warp>> getWarp(String name) {
        return warpService.find(name);
    }

    @Override
    public CompletableFuture<PagedResult<Warp>> getWarpsByOwner(UUID owner, int page, int pageSize) {
        return warpService.ownerWarps(owner, page, pageSize);
    }

    @Override
    public CompletableFuture<Warp> createWarp(Player owner, String name) {
        return warpService.create(owner, name);
    }

    @Override
    public CompletableFuture<Void> deleteWarp(Player actor, Warp warp) {
        return warpService.delete(actor, warp);
    }

    @Override
    public CompletableFuture<Void> teleport(Player player, Warp warp) {
        // Visiting is TeleportService.visit, the same service instance that was registered as an
        // event listener at enable.
        return teleportService.visit(player, warp);
    }

    @Override
    public CompletableFuture<Boolean> addFavorite(Player player, Warp warp) {
        // Favouriting passes the warp's name rather than its id, with true as the third argument;
        // the Boolean result is whatever SocialService.favorite completes with.
        return socialService.favorite(player, warp.name(), true);
    }

    @Override
    public void registerCurrency(CurrencyProvider provider) {
        economyManager.register(provider);
    }

    @Override
    public void registerCategory(Category category) {
        categoryService.register(category);
    }

    @Override
    public void registerRequirement(String id, WarpRequirement requirement) {
        // Requirements are stored on TeleportService under the given id.
        teleportService.registerRequirement(id, requirement);
    }

    @Override
    public void registerMenuAction(String id, MenuAction action) {
        menuActionRegistry.register(id, action);
    }

}
