/*
 * Keeps a browse state for each player (search text, category, sort, paging, selected warp) and
 * turns it into Bukkit inventories. The public methods change that state through update() and then
 * call open() or show(). show() fetches the selected warp and the current page of warps
 * asynchronously, stores the returned paging back into the state, and has the player's entity
 * scheduler run render(). render() builds the inventory and records each slot's action lines in a
 * MenuHolder, which onClick later reads and passes to the MenuActionRegistry. load() must run
 * before any menu can be shown, and warpService must be set before a warp list or a selected warp
 * is shown; without a registry, clicks do nothing.
 */
package org.bralevan.axoplayerwarps.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bralevan.axoplayerwarps.configuration.ConfigurationManager;
import org.bralevan.axoplayerwarps.language.LanguageManager;
import org.bralevan.axoplayerwarps.language.Placeholder;
import org.bralevan.axoplayerwarps.menu.action.MenuActionRegistry;
import org.bralevan.axoplayerwarps.menu.pagination.PaginationState;
import org.bralevan.axoplayerwarps.model.Category;
import org.bralevan.axoplayerwarps.model.PagedResult;
import org.bralevan.axoplayerwarps.model.SearchQuery;
import org.bralevan.axoplayerwarps.model.SortMode;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpVisibility;
import org.bralevan.axoplayerwarps.scheduler.PlatformScheduler;
import org.bralevan.axoplayerwarps.service.CategoryService;
import org.bralevan.axoplayerwarps.service.WarpService;
import org.bralevan.axoplayerwarps.utility.ItemStacks;
import org.bralevan.axoplayerwarps.utility.Strings;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds menu inventories from the menus/ files and runs the action lines of clicked slots. Warp
 * lists fill every row but the last, which is left to the menu's own buttons; the categories menu
 * places each enabled category at its configured slot.
 */
public final class MenuManager implements Listener {
    /**
     * The menus whose content is a page of warps; listMenu() also uses this set to pick which menu
     * a browse change refreshes.
     */
    private static final Set<String> WARP_MENUS = Set.of("browse", "category-warps", "my-warps");
    /**
     * The starting state for a player with no stored state: no search, no category, most-visited
     * order, page 1 of 1 with 45 per page. show() replaces the paging with what the service
     * returns.
     */
    private static final BrowseState NEW_STATE = new BrowseState("", "", SortMode.MOST_VISITED, new PaginationState(1, 45, 1), "");

    private final ConfigurationManager configurationManager;
    private final LanguageManager languageManager;
    private final PlatformScheduler scheduler;
    private final MenuDefinitionLoader loader = new MenuDefinitionLoader();
    /**
     * One entry per player UUID, removed on quit. A concurrent map is needed because update() is
     * also called from the completion callback in show(), which need not run on the thread that
     * opened the menu.
     */
    private final Map<UUID, BrowseState> states = new ConcurrentHashMap<>();
    /**
     * load() replaces the whole map at once; volatile so show() sees a reload from any thread.
     */
    private volatile Map<String, MenuDefinition> definitions = Map.of();
    private WarpService warpService;
    private CategoryService categoryService;
    private MenuActionRegistry actionRegistry;

    public MenuManager(ConfigurationManager configurationManager, LanguageManager languageManager, PlatformScheduler scheduler) {
        this.configurationManager = configurationManager;
        this.languageManager = languageManager;
        this.scheduler = scheduler;
    }

    public void warpService(WarpService warpService) {
        this.warpService = warpService;
    }

    /**
     * Without it the categories menu shows only its configured buttons.
     */
    public void categoryService(CategoryService categoryService) {
        this.categoryService = categoryService;
    }

    public void actionRegistry(MenuActionRegistry actionRegistry) {
        this.actionRegistry = actionRegistry;
    }

    /**
     * Menus already open keep their items until they are opened again.
     */
    public void load() {
        // Each menu file is read as YAML, and the loader turns the list into the id-keyed map that
        // show() looks up.
        definitions = loader.load(configurationManager.menuFiles().stream().map(configurationManager::yaml).toList());
    }

    /**
     * Safe from any thread. An unknown id does nothing. Opening main or a warp list drops the
     * selected warp, and a warp list starts at page 1.
     */
    public void open(Player player, String menuId) {
        // The state changes come before show() reads the state, so the new menu renders with page
        // 1 and no selection. Other menus keep the state unchanged.
        if (WARP_MENUS.contains(menuId)) {
            update(player, state -> state.page(1).warp(""));
        } else if (menuId.equals("main")) {
            update(player, state -> state.warp(""));
        }
        show(player, menuId);
    }

    /**
     * The selected warp is the {warp} placeholder of the menus opened after this call.
     */
    public void selectWarp(Player player, String warpName) {
        // A null name is stored as blank, which means no selection.
        update(player, state -> state.warp(warpName == null ? "" : warpName));
    }

    public void searchBrowse(Player player, String text) {
        // The category is kept but warps() ignores it for browse; open() then resets the page to
        // 1.
        update(player, state -> new BrowseState(text == null ? "" : text.trim(), state.category(), state.sort(), state.pages(), state.warp()));
        open(player, "browse");
    }

    /**
     * Drops both the search text and the category.
     */
    public void clearBrowse(Player player) {
        update(player, state -> new BrowseState("", "", state.sort(), state.pages(), state.warp()));
        // Refreshes whichever warp list is open, so clearing inside category-warps stays in
        // category-warps.
        open(player, listMenu(player));
    }

    public void sortBrowse(Player player, SortMode sortMode) {
        update(player, state -> new BrowseState(state.search(), state.category(), sortMode, state.pages(), state.warp()));
        open(player, listMenu(player));
    }

    /**
     * The page stays within the page count of the list shown last.
     */
    public void pageBrowse(Player player, int delta) {
        // The long cast keeps page + delta from overflowing before Math.clamp brings it back into
        // range. For example, page 3 of 4 with delta +5 gives 8, clamped to 4, and delta -5 gives
        // -2, clamped to 1.
        update(player, state -> state.page(Math.clamp((long) state.pages().page() + delta, 1, state.pages().totalPages())));
        // show() rather than open(), which would reset the page to 1.
        show(player, listMenu(player));
    }

    /**
     * Picking a category drops the search text.
     */
    public void categoryBrowse(Player player, String categoryId) {
        // A null id becomes blank; category-warps then filters by this id.
        update(player, state -> new BrowseState("", categoryId == null ? "" : categoryId, state.sort(), state.pages(), state.warp()));
        open(player, "category-warps");
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Only inventories built by render() have a MenuHolder; clicks in any other inventory are
        // left untouched.
        if (!(event.getInventory().getHolder() instanceof MenuHolder holder) || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Cancelled for the player's own rows too, so nothing moves while a menu is open.
        event.setCancelled(true);
        // Negative raw slots are clicks outside the window, and slots at or past the menu size are
        // the player's own inventory; neither runs actions.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getInventory().getSize() || actionRegistry == null) {
            return;
        }
        // Holder lines carry their click group: "shift-left:[close]". A click without a group of
        // its own runs the "any" group.
        List<String> lines = holder.actions(event.getRawSlot());
        // For example, ClickType.SHIFT_LEFT becomes "shift-left:", the same form render() builds
        // from the configured action keys.
        String click = event.getClick().name().toLowerCase(Locale.ROOT).replace('_', '-') + ":";
        // Only one group runs per click: when some line carries this click's own prefix, the
        // "any:" lines are skipped.
        String group = lines.stream().anyMatch(line -> line.startsWith(click)) ? click : "any:";
        MenuContext context = new MenuContext(player, holder.menuId());
        // Placeholders come from the current browse state at click time, so {warp} holds the
        // current selection.
        placeholders(state(player)).forEach(context::placeholder);
        for (String line : lines) {
            if (line.startsWith(group)) {
                // The group prefix is removed before the registry sees the line, so "any:[close]"
                // runs "[close]".
                actionRegistry.execute(context, event, line.substring(group.length()));
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The player's next menu starts again from NEW_STATE.
        states.remove(event.getPlayer().getUniqueId());
    }

    private void show(Player player, String menuId) {
        MenuDefinition definition = definitions.get(menuId);
        // An unknown menu id opens nothing and sends no message.
        if (definition == null) {
            return;
        }
        BrowseState state = state(player);
        // With no selection the lookup is skipped and an empty result is ready at once.
        CompletableFuture<Optional<Warp>> selected = state.warp().isEmpty()
            ? CompletableFuture.completedFuture(Optional.empty())
            : warpService.find(state.warp());
        // Warp lists use every row but the last: a 54-slot menu gets 45 per page, and any menu of
        // 18 slots or fewer still gets 9.
        selected.thenCombine(warps(player, menuId, state, Math.max(9, definition.size() - 9)), (warp, page) -> {
            if (page != null) {
                // Storing the returned page and count lets later pageBrowse() calls clamp against
                // this list's real page count.
                update(player, current -> current.pages(new PaginationState(page.page(), page.pageSize(), page.totalPages())));
            }
            // Inventory work runs on the player's scheduler; state(player) is read again there so
            // it includes the paging just stored.
            scheduler.entity(player, () -> render(player, definition, state(player), warp, page));
            return null;
        }).exceptionally(ex -> {
            // A failure usually arrives wrapped in a CompletionException, so the inner cause
            // carries the useful message.
            Throwable cause = ex.getCause() == null ? ex : ex.getCause();
            // String.valueOf turns a null message into the text "null" instead of failing.
            scheduler.entity(player, () -> languageManager.send(player, "error.internal", Placeholder.of("error", String.valueOf(cause.getMessage()))));
            return null;
        });
    }

    /**
     * Completes with null for menus that list no warps. Only category-warps filters by category;
     * my-warps takes neither search nor sort.
     */
    private CompletableFuture<PagedResult<Warp>> warps(Player player, String menuId, BrowseState state, int pageSize) {
        int page = state.pages().page();
        return switch (menuId) {
            // Both menus list public warps only; browse passes a blank category, so it never
            // filters by category, and the remaining query fields stay blank or empty.
            case "browse", "category-warps" -> warpService.browse(new SearchQuery(state.search(), Optional.empty(), "",
                menuId.equals("browse") ? "" : state.category(), "", Optional.empty(), Optional.empty(),
                Optional.of(WarpVisibility.PUBLIC), state.sort(), page, pageSize));
            case "my-warps" -> warpService.ownerWarps(player.getUniqueId(), page, pageSize);
            // null tells show() and render() that there is no list to place or count.
            default -> CompletableFuture.completedFuture(null);
        };
    }

    private void render(Player player, MenuDefinition definition, BrowseState state, Optional<Warp> selected, PagedResult<Warp> page) {
        // A new mutable map on each call. The selected warp's values overwrite state keys of the
        // same name, such as warp and category.
        Map<String, String> placeholders = placeholders(state);
        selected.ifPresent(warp -> placeholders.putAll(warpPlaceholders(warp)));
        if (page != null) {
            // The result's page count and total replace the counts stored in the state.
            placeholders.put("pages", String.valueOf(page.totalPages()));
            placeholders.put("total", String.valueOf(page.total()));
        }
        // Values may hold player text such as the search, which must not become MiniMessage tags.
        placeholders.replaceAll((key, value) -> languageManager.miniMessage().escapeTags(value));
        // The holder is created first because createInventory needs it, and it gets its inventory
        // right after.
        MenuHolder holder = new MenuHolder(definition.id());
        Inventory inventory = Bukkit.createInventory(holder, definition.size(),
            languageManager.component(languageManager.translateConfigString(player, definition.title(), placeholders)));
        holder.inventory(inventory);
        if (page != null) {
            // my-warps uses the owned-warp texts, and clicking one of its icons opens the editor
            // instead of teleporting.
            boolean owned = definition.id().equals("my-warps");
            String key = owned ? "menu.dynamic.owned-warp." : "menu.dynamic.warp.";
            // The nth warp on the page goes into slot n. Configured items placed later can cover
            // these slots.
            for (int slot = 0; slot < page.values().size() && slot < inventory.getSize(); slot++) {
                Warp warp = page.values().get(slot);
                Map<String, String> values = new HashMap<>(placeholders);
                // Each warp gets a copy of the shared values, with its own values written over
                // them and escaped as well, since names and owner names are player text.
                warpPlaceholders(warp).forEach((name, value) -> values.put(name, languageManager.miniMessage().escapeTags(value)));
                // When deserialize returns null, the icon falls back to an ender pearl.
                ItemStack icon = ItemStacks.deserialize(warp.iconData());
                inventory.setItem(slot, decorate(player, icon == null ? new ItemStack(Material.ENDER_PEARL, 1) : icon,
                    "lang:" + key + "name", List.of("lang:" + key + "lore"), false, 0, "", values));
                holder.actions(slot, owned
                    ? List.of("any:[edit-warp] " + warp.name())
                    : List.of("any:[close]", "any:[teleport-warp] " + warp.name()));
            }
        }
        if (definition.id().equals("categories") && categoryService != null) {
            for (Category category : categoryService.enabledCategories()) {
                // Categories with a slot outside the menu, or whose permission the player lacks,
                // are not shown.
                if (category.slot() < 0 || category.slot() >= inventory.getSize() || !permitted(player, category.permission())) {
                    continue;
                }
                // Description lines are shown gray unless they set their own color.
                List<String> lore = category.description().stream().map(line -> "<gray>" + line).toList();
                inventory.setItem(category.slot(), decorate(player, stack(category.icon(), 1),
                    "<color:" + category.color() + ">" + category.name(), lore, false, category.customModelData(), "", placeholders));
                // With a selected warp the click files that warp under the category instead of
                // browsing it.
                holder.actions(category.slot(), state.warp().isEmpty()
                    ? List.of("any:[browse-category] " + category.id())
                    : List.of("any:[close]", "any:[player] pwarp category {warp} " + category.id()));
            }
        }
        // Items come sorted by ascending priority, so the higher priority is placed last and keeps
        // a shared slot.
        for (MenuItemDefinition item : definition.items()) {
            if (!permitted(player, item.permission())) {
                continue;
            }
            ItemStack stack = decorate(player, stack(item.material(), item.amount()), item.name(), item.lore(),
                item.glow(), item.customModelData(), item.itemModel(), placeholders);
            // For example, action key LEFT with the line "[close]" becomes "left:[close]", the
            // form onClick matches.
            List<String> lines = item.actions().entrySet().stream()
                .flatMap(entry -> entry.getValue().stream().map(line -> entry.getKey().toLowerCase(Locale.ROOT).replace('_', '-') + ":" + line))
                .toList();
            for (int slot : item.slots()) {
                // Configured slots outside the menu are ignored.
                if (slot >= 0 && slot < inventory.getSize()) {
                    inventory.setItem(slot, stack);
                    holder.actions(slot, lines);
                }
            }
        }
        player.openInventory(inventory);
    }

    private ItemStack stack(String material, int amount) {
        // A missing or unknown material name gives stone, so the menu still opens.
        Material type = material == null ? null : Material.matchMaterial(material);
        return new ItemStack(type == null ? Material.STONE : type, amount);
    }

    private ItemStack decorate(Player player, ItemStack stack, String name, List<String> lore, boolean glow,
                               int customModelData, String itemModel, Map<String, String> placeholders) {
        ItemMeta meta = stack.getItemMeta();
        // A stack without meta (air, for example) is returned undecorated.
        if (meta == null) {
            return stack;
        }
        // A name that Strings.isNone accepts leaves the item's default name.
        if (!Strings.isNone(name)) {
            meta.displayName(text(languageManager.translateConfigString(player, name, placeholders)));
        }
        List<String> lines = languageManager.translateConfigLines(player, lore, placeholders);
        if (!lines.isEmpty()) {
            meta.lore(lines.stream().map(this::text).toList());
        }
        if (glow) {
            meta.setEnchantmentGlintOverride(true);
        }
        if (customModelData > 0) {
            meta.setCustomModelData(customModelData);
        }
        if (itemModel != null && !itemModel.isBlank()) {
            meta.setItemModel(NamespacedKey.fromString(itemModel));
        }
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Item texts are not italic unless they ask for it.
     */
    private Component text(String value) {
        return languageManager.component(value).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    private boolean permitted(Player player, String permission) {
        // A blank or missing permission lets every player see the item.
        return permission == null || permission.isBlank() || player.hasPermission(permission);
    }

    /**
     * The menu a browse change refreshes: the warp list the player has open, else browse.
     */
    private String listMenu(Player player) {
        // For example, with my-warps open a sort change refreshes my-warps; with any other
        // inventory or none open it falls back to browse.
        return player.getOpenInventory().getTopInventory().getHolder() instanceof MenuHolder holder
            && WARP_MENUS.contains(holder.menuId()) ? holder.menuId() : "browse";
    }

    private Map<String, String> placeholders(BrowseState state) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("warp", state.warp());
        placeholders.put("page", String.valueOf(state.pages().page()));
        placeholders.put("pages", String.valueOf(state.pages().totalPages()));
        placeholders.put("sort", state.sort().name());
        placeholders.put("search", state.search());
        placeholders.put("category", state.category());
        return placeholders;
    }

    private Map<String, String> warpPlaceholders(Warp warp) {
        return Map.of(
            "warp", warp.name(),
            "owner", warp.ownerName(),
            "visits", String.valueOf(warp.visits()),
            "rating", String.format(Locale.US, "%.2f", warp.rating().average()),
            "price", warp.price().stripTrailingZeros().toPlainString(),
            "currency", warp.currencyId(),
            "world", warp.location().worldKey(),
            "category", warp.categoryId(),
            "visibility", warp.visibility().name(),
            "status", warp.status().name()
        );
    }

    private BrowseState state(Player player) {
        // Only a lookup: a player with no stored state gets NEW_STATE, and nothing is stored.
        return states.getOrDefault(player.getUniqueId(), NEW_STATE);
    }

    private void update(Player player, UnaryOperator<BrowseState> change) {
        // compute applies each change as one step per player, so a click handler and an async
        // callback updating at the same moment don't overwrite each other's change.
        states.compute(player.getUniqueId(), (uuid, state) -> change.apply(state == null ? NEW_STATE : state));
    }

    /**
     * A blank warp means none is selected.
     */
    private record BrowseState(String search, String category, SortMode sort, PaginationState pages, String warp) {
        /**
         * Keeps the page size and page count; only the page number changes.
         */
        BrowseState page(int page) {
            return pages(new PaginationState(page, pages.pageSize(), pages.totalPages()));
        }

        BrowseState pages(PaginationState next) {
            return new BrowseState(search, category, sort, next, warp);
        }

        BrowseState warp(String next) {
            return new BrowseState(search, category, sort, pages, next);
        }
    }
}
