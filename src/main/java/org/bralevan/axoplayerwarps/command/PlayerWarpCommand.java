/*
 * Parses and runs the player-warp command and its tab completion. onCommand lowercases the first
 * argument (defaulting to "menu"), checks the permission node that permission() maps it to, and
 * then dispatches through a switch to inline lambdas or private helpers. Most warp actions resolve
 * the warp asynchronously through owned(), which fails unless the sender owns the warp or holds
 * the bypass node. They then call a service and report the result through CommandFeedback in
 * whenComplete or exceptionally. Delete and transfer only register a callback with
 * ConfirmationService, which runs when the player later issues confirm.
 */
package org.bralevan.axoplayerwarps.command;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bralevan.axoplayerwarps.language.Placeholder;
import org.bralevan.axoplayerwarps.menu.MenuManager;
import org.bralevan.axoplayerwarps.model.ReportReason;
import org.bralevan.axoplayerwarps.model.SortMode;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpVisibility;
import org.bralevan.axoplayerwarps.service.AccessService;
import org.bralevan.axoplayerwarps.service.BankService;
import org.bralevan.axoplayerwarps.service.ConfirmationService;
import org.bralevan.axoplayerwarps.service.ServiceException;
import org.bralevan.axoplayerwarps.service.SocialService;
import org.bralevan.axoplayerwarps.service.WarpService;
import org.bralevan.axoplayerwarps.teleport.TeleportService;
import org.bralevan.axoplayerwarps.utility.ItemStacks;
import org.bralevan.axoplayerwarps.utility.Numbers;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One instance answers both command execution and tab completion; it holds no mutable state of its
 * own, only the services passed to the constructor.
 */
public final class PlayerWarpCommand implements CommandExecutor, TabCompleter {
    /**
     * Used only to complete the first argument. Dispatch in onCommand never reads this list, so a
     * new subcommand needs a switch case, a permission() entry and an entry here to behave fully.
     */
    private static final List<String> SUBCOMMANDS = List.of("menu", "open", "close", "create", "set", "delete", "rename", "relocate", "visit", "warp", "info", "edit", "settings", "icon", "description", "category", "price", "currency", "public", "private", "whitelist", "blacklist", "favorite", "unfavorite", "rate", "report", "bank", "transfer", "search", "sort", "reseticon", "confirm", "cancel", "help", "language");

    private final MenuManager menuManager;
    private final WarpService warpService;
    private final SocialService socialService;
    private final AccessService accessService;
    private final BankService bankService;
    private final TeleportService teleportService;
    /**
     * Holds one pending action per player UUID: delete and transfer store a callback with put, and
     * the confirm and cancel subcommands run or drop it.
     */
    private final ConfirmationService confirmationService;
    /**
     * Every message the player sees goes out through this object as a message key plus
     * Placeholders; the language subcommand also reaches the language store through it.
     */
    private final CommandFeedback feedback;

    public PlayerWarpCommand(MenuManager menuManager, WarpService warpService, SocialService socialService, AccessService accessService, BankService bankService, TeleportService teleportService, ConfirmationService confirmationService, CommandFeedback feedback) {
        this.menuManager = menuManager;
        this.warpService = warpService;
        this.socialService = socialService;
        this.accessService = accessService;
        this.bankService = bankService;
        this.teleportService = teleportService;
        this.confirmationService = confirmationService;
        this.feedback = feedback;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the command acts as "menu". Locale.ROOT keeps the lowercasing
        // independent of the server locale, so "CREATE" always matches "create".
        String sub = args.length == 0 ? "menu" : args[0].toLowerCase(Locale.ROOT);
        try {
            // The node is checked before dispatch, so a sender without it gets no usage hint
            // either. Names that permission() does not list, including unknown ones, fall to
            // "axoplayerwarps.player".
            String permission = this.permission(sub);
            if (!permission.isBlank() && !sender.hasPermission(permission)) {
                this.feedback.send(sender, "error.no-permission");
                return true;
            }
            switch (sub) {
                case "menu" -> this.openMenu(sender, args);
                case "open" -> this.open(sender, args);
                case "close" -> this.close(sender, args);
                // create and set require a player; argument counts include the subcommand itself,
                // so 2 means one word after it. The success message uses the name returned by the
                // service, not the raw args[1].
                case "create" -> this.requirePlayer(sender, player -> this.requireArgs(sender, args, 2, "/pwarp create <name>", () -> this.warpService.create(player, args[1]).whenComplete((warp, ex) -> {
                    if (ex != null) {
                        this.feedback.error(sender, ex);
                    } else {
                        this.feedback.send(sender, "warp.created", Placeholder.of("warp", warp.name()));
                    }
                })));
                case "set" -> this.requirePlayer(sender, player -> this.requireArgs(sender, args, 2, "/pwarp set <warp>", () -> this.setOrCreate(player, args[1])));
                // Nothing is deleted yet: a callback keyed "delete:" plus the warp id is stored,
                // and the "confirm.required" message goes out after it is stored. Lookup or
                // ownership failures end in exceptionally, which returns null only to finish the
                // chain.
                case "delete" -> this.requirePlayer(sender, player -> this.requireArgs(sender, args, 2, "/pwarp delete <warp>", () -> this.owned(player, args[1]).thenAccept(warp -> {
                    this.confirmationService.put(player.getUniqueId(), "delete:" + warp.id(), () -> this.warpService.delete(player, warp).whenComplete((ignored, ex) -> {
                        if (ex != null) {
                            this.feedback.error(player, ex);
                        } else {
                            this.feedback.send(player, "warp.deleted", Placeholder.of("warp", warp.name()));
                        }
                    }));
                    this.feedback.send(player, "confirm.required");
                }).exceptionally(ex -> {
                    this.feedback.error(player, ex);
                    return null;
                })));
                // thenCompose chains the ownership lookup into the rename, so the single
                // whenComplete sees a failure from either stage.
                case "rename" -> this.requirePlayer(sender, player -> this.requireArgs(sender, args, 3, "/pwarp rename <warp> <newName>", () -> this.owned(player, args[1]).thenCompose(warp -> this.warpService.rename(player, warp, args[2])).whenComplete((warp, ex) -> {
                    if (ex != null) {
                        this.feedback.error(sender, ex);
                    } else {
                        this.feedback.send(sender, "warp.renamed", Placeholder.of("warp", warp.name()));
                    }
                })));
                // The player's location is read when the lookup completes, not when the command is
                // typed.
                case "relocate" -> this.requirePlayer(sender, player -> this.requireArgs(sender, args, 2, "/pwarp relocate <warp>", () -> this.owned(player, args[1]).thenCompose(warp -> this.warpService.relocate(player, warp, player.getLocation())).whenComplete((warp, ex) -> {
                    if (ex != null) {
                        this.feedback.error(sender, ex);
                    } else {
                        this.feedback.send(sender, "warp.relocated", Placeholder.of("warp", warp.name()));
                    }
                })));
                // An empty lookup becomes a "warp.not-found" ServiceException inside thenCompose,
                // so it reaches the same whenComplete as teleport errors. No success message is
                // sent from this class.
                case "visit", "warp" -> this.requirePlayer(sender, player -> this.requireArgs(sender, args, 2, "/pwarp visit <warp>", () -> this.warpService.find(args[1]).thenCompose(optional -> this.teleportService.visit(player, optional.orElseThrow(() -> new ServiceException("warp.not-found")))).whenComplete((ignored, ex) -> {
                    if (ex != null) {
                        this.feedback.error(player, ex);
                    }
                })));
                // info has no requirePlayer, so the console can use it. The rating is formatted
                // with Locale.US to two decimals, so an average of 4.666 prints as "4.67" with a
                // dot on any server locale.
                case "info" -> this.requireArgs(sender, args, 2, "/pwarp info <warp>", () -> this.warpService.find(args[1]).whenComplete((optional, ex) -> {
                    if (ex != null) {
                        this.feedback.error(sender, ex);
                    } else {
                        optional.ifPresentOrElse(warp -> this.feedback.send(sender, "warp.info", Placeholder.of("warp", warp.name()), Placeholder.of("owner", warp.ownerName()), Placeholder.of("visits", warp.visits()), Placeholder.of("rating", String.format(Locale.US, "%.2f", warp.rating().average()))), () -> this.feedback.send(sender, "warp.not-found"));
                    }
                }));
                // selectWarp runs before open here, the same order every warp-specific menu in
                // this class uses.
                case "edit" -> this.requirePlayer(sender, player -> this.requireArgs(sender, args, 2, "/pwarp edit <warp>", () -> this.owned(player, args[1]).thenAccept(warp -> {
                    this.menuManager.selectWarp(player, warp.name());
                    this.menuManager.open(player, "warp-editor");
                }).exceptionally(ex -> {
                    this.feedback.error(player, ex);
                    return null;
                })));
                case "settings" -> this.requirePlayer(sender, player -> this.requireArgs(sender, args, 2, "/pwarp settings <warp>", () -> this.owned(player, args[1]).thenAccept(warp -> {
                    this.menuManager.selectWarp(player, warp.name());
                    this.menuManager.open(player, "warp-settings");
                }).exceptionally(ex -> {
                    this.feedback.error(player, ex);
                    return null;
                })));
                case "icon" -> this.requirePlayer(sender, player -> this.requireArgs(sender, args, 2, "/pwarp icon <warp>", () -> {
                    // The empty-hand check runs before any lookup, so an empty hand never costs a
                    // query. The item is serialized only after the ownership lookup has finished.
                    ItemStack hand = player.getInventory().getItemInMainHand();
                    if (hand.isEmpty()) {
                        this.feedback.send(player, "icon.empty-hand");
                        return;
                    }
                    this.owned(player, args[1]).thenCompose(warp -> this.warpService.setIcon(player, warp, ItemStacks.serialize(hand))).whenComplete((warp, ex) -> {
                        if (ex != null) {
                            this.feedback.error(player, ex);
                        } else {
                            this.feedback.send(player, "icon.changed");
                        }
                    });
                }));
                case "reseticon" -> this.requirePlayer(sender, player -> this.requireArgs(sender, args, 2, "/pwarp reseticon <warp>", () -> this.owned(player, args[1]).thenCompose(warp -> this.warpService.setIcon(player, warp, "")).whenComplete((warp, ex) -> {
                    if (ex != null) {
                        this.feedback.error(player, ex);
                    } else {
                        this.feedback.send(player, "icon.reset");
                    }
                })));
                case "description" -> this.requirePlayer(sender, player -> this.requireArgs(sender, args, 2, "/pwarp description <warp> [line|line]", () -> this.owned(player, args[1]).thenCompose(warp -> {
                    // Without text, open the editor menu instead
                    if (args.length < 3) {
                        this.menuManager.selectWarp(player, warp.name());
                        this.menuManager.open(player, "description-editor");
                        return CompletableFuture.completedFuture(null);
                    }
                    // Lines are separated by '|', keeping empty ones
                    List<String> lines = Arrays.asList(this.join(args, 2).split("\\|", -1));
                    // For example, the words "Hi", "there|Bye|" after the warp name join to "Hi
                    // there|Bye|" and split into "Hi there", "Bye" and a trailing empty line; the
                    // -1 limit keeps that last entry.
                    return this.warpService.setDescription(player, warp, lines);
                }).whenComplete((warp, ex) -> {
                    if (ex != null) {
                        this.feedback.error(player, ex);
                    } else if (warp != null) {
                        this.feedback.send(player, "description.changed");
                    }
                })));
                case "category" -> this.requirePlayer(sender, player -> this.requireArgs(sender, args, 2, "/pwarp category <warp> [category]", () -> this.owned(player, args[1]).thenCompose(warp -> {
                    // This follows the same two-way pattern as description: with no category word
                    // the categories menu opens and the chain completes with null.
                    if (args.length < 3) {
                        this.menuManager.selectWarp(player, warp.name());
                        this.menuManager.open(player, "categories");
                        return CompletableFuture.completedFuture(null);
                    }
                    // Only args[2] is used, so any words after the category name are ignored.
                    return this.warpService.setCategory(player, warp, args[2]);
                }).whenComplete((warp, ex) -> {
                    if (ex != null) {
                        this.feedback.error(player, ex);
                    } else if (warp != null) {
                        this.feedback.send(player, "category.changed");
                    }
                })));
                // The price changes while the warp's current currency is passed back unchanged.
                // Numbers.money runs inside thenCompose, so anything it throws arrives in
                // whenComplete rather than the outer catch.
                case "price" -> this.requirePlayer(sender, player -> this.requireArgs(sender, args, 3, "/pwarp price <warp> <amount>", () -> this.owned(player, args[1]).thenCompose(warp -> this.warpService.setPrice(player, warp, Numbers.money(args[2]), warp.currencyId())).whenComplete((warp, ex) -> {
                    if (ex != null) {
                        this.feedback.error(player, ex);
                    } else {
                        this.feedback.send(player, "price.changed");
                    }
                })));
                // The mirror of price: the current price is kept and only the currency id from
                // args[2] changes, through the same setPrice call.
                case "currency" -> this.requirePlayer(sender, player -> this.requireArgs(sender, args, 3, "/pwarp currency <warp> <currency>", () -> this.owned(player, args[1]).thenCompose(warp -> this.warpService.setPrice(player, warp, warp.price(), args[2])).whenComplete((warp, ex) -> {
                    if (ex != null) {
                        this.feedback.error(player, ex);
                    } else {
                        this.feedback.send(player, "currency.changed");
                    }
                })));
                // public and private share visibility(), which builds its usage hint from the enum
                // name.
                case "public" -> this.visibility(sender, args, WarpVisibility.PUBLIC);
                case "private" -> this.visibility(sender, args, WarpVisibility.PRIVATE);
                case "whitelist" -> this.whitelist(sender, args);
                case "blacklist" -> this.blacklist(sender, args);
                // The typed name is passed straight to SocialService with no ownership check. true
                // marks the favorite and unfavorite passes false; the returned flag is not read.
                case "favorite" -> this.requirePlayer(sender, player -> this.requireArgs(sender, args, 2, "/pwarp favorite <warp>", () -> this.socialService.favorite(player, args[1], true).whenComplete((changed, ex) -> {
                    if (ex != null) {
                        this.feedback.error(player, ex);
                    } else {
                        this.feedback.send(player, "favorite.added");
                    }
                })));
                case "unfavorite" -> this.requirePlayer(sender, player -> this.requireArgs(sender, args, 2, "/pwarp unfavorite <warp>", () -> this.socialService.favorite(player, args[1], false).whenComplete((changed, ex) -> {
                    if (ex != null) {
                        this.feedback.error(player, ex);
                    } else {
                        this.feedback.send(player, "favorite.removed");
                    }
                })));
                // Integer.parseInt runs before any future exists, so a non-numeric rating throws
                // NumberFormatException and is reported by the catch below. The 1 to 5 range is
                // not checked in this class.
                case "rate" -> this.requirePlayer(sender, player -> this.requireArgs(sender, args, 3, "/pwarp rate <warp> <1-5>", () -> this.socialService.rate(player, args[1], Integer.parseInt(args[2])).whenComplete((ignored, ex) -> {
                    if (ex != null) {
                        this.feedback.error(player, ex);
                    } else {
                        this.feedback.send(player, "rating.saved");
                    }
                })));
                // ReportReason.parse also runs synchronously. Words after the reason become the
                // details: "report spawn SPAM too loud" gives details "too loud", and with exactly
                // three arguments the details are an empty string.
                case "report" -> this.requirePlayer(sender, player -> this.requireArgs(sender, args, 3, "/pwarp report <warp> <reason>", () -> this.socialService.report(player, args[1], ReportReason.parse(args[2]), args.length > 3 ? this.join(args, 3) : "").whenComplete((ignored, ex) -> {
                    if (ex != null) {
                        this.feedback.error(player, ex);
                    } else {
                        this.feedback.send(player, "report.created");
                    }
                })));
                case "bank" -> this.bank(sender, args);
                case "transfer" -> this.transfer(sender, args);
                case "search" -> this.search(sender, args);
                case "sort" -> this.sort(sender, args);
                case "confirm" -> this.requirePlayer(sender, player -> {
                    // A false result means no action was pending for this player.
                    if (!this.confirmationService.confirm(player.getUniqueId())) {
                        this.feedback.send(player, "confirm.none");
                    }
                });
                case "cancel" -> this.requirePlayer(sender, player -> {
                    // The cancelled message is sent whether or not anything was pending.
                    this.confirmationService.cancel(player.getUniqueId());
                    this.feedback.send(player, "confirm.cancelled");
                });
                case "language" -> this.requirePlayer(sender, player -> {
                    // Short-circuiting means args[1] is read only when it exists; a code that
                    // setPlayerLanguage rejects gets the same usage message as a missing code.
                    if (args.length < 2 || !this.feedback.languages().setPlayerLanguage(player.getUniqueId(), args[1].toLowerCase(Locale.ROOT))) {
                        this.feedback.send(player, "error.usage", Placeholder.of("usage", "/pwarp language <es|en|ru>"));
                        return;
                    }
                    this.feedback.send(player, "language.changed", Placeholder.of("language", args[1].toLowerCase(Locale.ROOT)));
                });
                case "help" -> this.feedback.send(sender, "help.player");
                // Unknown subcommands show the same help as "help".
                default -> this.feedback.send(sender, "help.player");
            }
        }
        catch (RuntimeException ex) {
            this.feedback.error(sender, ex);
        }
        // Always returning true keeps Bukkit from printing the command's registered usage; this
        // class sends its own usage messages.
        return true;
    }

    /**
     * Without a warp name, open behaves exactly like the menu subcommand. With one, it makes the
     * warp public and needs the edit or bypass node on top of the player node checked in
     * onCommand.
     */
    private void open(CommandSender sender, String[] args) {
        if (args.length < 2) {
            this.openMenu(sender, args);
            return;
        }
        this.requirePlayer(sender, player -> {
            if (!player.hasPermission("axoplayerwarps.edit") && !player.hasPermission("axoplayerwarps.admin.bypass")) {
                this.feedback.send(player, "error.no-permission");
                return;
            }
            this.warpService.find(args[1]).thenCompose(optional -> {
                if (optional.isEmpty()) {
                    // Admins may name an online player instead, opening the main menu for them
                    Player target = player.hasPermission("axoplayerwarps.admin.bypass") ? Bukkit.getPlayerExact(args[1]) : null;
                    if (target != null) {
                        this.menuManager.open(target, "main");
                        return CompletableFuture.completedFuture(null);
                    }
                    // Throwing inside thenCompose fails the returned future, so this reaches the
                    // player through whenComplete below.
                    throw new ServiceException("warp.not-found");
                }
                Warp warp = optional.get();
                // The ownership rule from owned() is repeated inline because a missing warp here
                // must allow the admin fallback instead of failing at once.
                if (!warp.ownerUuid().equals(player.getUniqueId()) && !player.hasPermission("axoplayerwarps.admin.bypass")) {
                    throw new ServiceException("warp.not-owner");
                }
                return this.warpService.setVisibility(player, warp, WarpVisibility.PUBLIC);
            }).whenComplete((warp, ex) -> {
                if (ex != null) {
                    this.feedback.error(player, ex);
                } else if (warp != null) {
                    this.feedback.send(player, "warp.opened", Placeholder.of("warp", warp.name()));
                }
            });
        });
    }

    /**
     * This has the same effect as the private subcommand but sends "warp.closed" instead of
     * "visibility.changed".
     */
    private void close(CommandSender sender, String[] args) {
        this.requirePlayer(sender, player -> this.requireArgs(sender, args, 2, "/pwarp close <warp>", () -> this.owned(player, args[1]).thenCompose(warp -> this.warpService.setVisibility(player, warp, WarpVisibility.PRIVATE)).whenComplete((warp, ex) -> {
            if (ex != null) {
                this.feedback.error(player, ex);
            } else {
                this.feedback.send(player, "warp.closed", Placeholder.of("warp", warp.name()));
            }
        })));
    }

    /**
     * Only bypass holders may name a target, and the target must be online. For other senders a
     * second argument is ignored and their own main menu opens. When open() calls this, there are
     * always fewer than two arguments, so the admin branch is skipped.
     */
    private void openMenu(CommandSender sender, String[] args) {
        if (args.length >= 2 && sender.hasPermission("axoplayerwarps.admin.bypass")) {
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                this.feedback.send(sender, "player.not-found");
                return;
            }
            this.menuManager.open(target, "main");
            return;
        }
        this.requirePlayer(sender, player -> this.menuManager.open(player, "main"));
    }

    // Creates the warp if it doesn't exist yet, otherwise moves it to the player's location
    private void setOrCreate(Player player, String warpName) {
        // A missing warp is created rather than reported. An existing one must pass the same
        // owner-or-bypass check as owned() before it is relocated.
        this.warpService.find(warpName).thenCompose(optional -> {
            if (optional.isEmpty()) {
                return this.warpService.create(player, warpName).thenApply(created -> new SetResult(created, false));
            }
            Warp warp = optional.get();
            if (!warp.ownerUuid().equals(player.getUniqueId()) && !player.hasPermission("axoplayerwarps.admin.bypass")) {
                throw new ServiceException("warp.not-owner");
            }
            return this.warpService.relocate(player, warp, player.getLocation()).thenApply(updated -> new SetResult(updated, true));
        }).whenComplete((result, ex) -> {
            if (ex != null) {
                this.feedback.error(player, ex);
                return;
            }
            // For example, a warp that already exists comes back with relocated set to true, which
            // selects "warp.relocated"; a new one selects "warp.created".
            String key = result.relocated() ? "warp.relocated" : "warp.created";
            this.feedback.send(player, key, Placeholder.of("warp", result.warp().name()));
        });
    }

    private void search(CommandSender sender, String[] args) {
        this.requirePlayer(sender, player -> {
            // All words after the subcommand form the query, so "search red castle" searches "red
            // castle". No text, "clear" or "reset" (in any case) clears the filter instead.
            if (args.length >= 2 && !args[1].equalsIgnoreCase("clear") && !args[1].equalsIgnoreCase("reset")) {
                String text = this.join(args, 1);
                this.menuManager.searchBrowse(player, text);
                this.feedback.send(player, "search.show", Placeholder.of("search", text));
                return;
            }
            this.menuManager.clearBrowse(player);
            this.feedback.send(player, "search.reset");
        });
    }

    private void sort(CommandSender sender, String[] args) {
        this.requirePlayer(sender, player -> this.requireArgs(sender, args, 2, "/pwarp sort <mode>", () -> {
            // The mode is trimmed and uppercased before the enum lookup, so any casing of a
            // constant's name works.
            Optional<SortMode> parsed = this.sortMode(args[1]);
            if (parsed.isEmpty()) {
                // On an unknown mode, the usage message lists every SortMode constant through
                // sortModes().
                this.feedback.send(sender, "error.usage", Placeholder.of("usage", "/pwarp sort " + this.sortModes()));
                return;
            }
            this.menuManager.sortBrowse(player, parsed.get());
            this.feedback.send(player, "sorting.changed", Placeholder.of("sort", parsed.get().name()));
        }));
    }

    private void visibility(CommandSender sender, String[] args, WarpVisibility visibility) {
        // The usage hint comes from the enum, so PUBLIC gives "/pwarp public <warp>".
        this.requirePlayer(sender, player -> this.requireArgs(sender, args, 2, "/pwarp " + visibility.name().toLowerCase(Locale.ROOT) + " <warp>", () -> this.owned(player, args[1]).thenCompose(warp -> this.warpService.setVisibility(player, warp, visibility)).whenComplete((warp, ex) -> {
            if (ex != null) {
                this.feedback.error(player, ex);
            } else {
                this.feedback.send(player, "visibility.changed");
            }
        })));
    }

    private void whitelist(CommandSender sender, String[] args) {
        this.requirePlayer(sender, player -> {
            // Exactly two arguments open the whitelist menu for an owned warp. Three arguments
            // fall through to the four-argument usage message. Blacklist has no menu form.
            if (args.length == 2) {
                this.owned(player, args[1]).thenAccept(warp -> {
                    this.menuManager.selectWarp(player, warp.name());
                    this.menuManager.open(player, "whitelist");
                }).exceptionally(ex -> {
                    this.feedback.error(player, ex);
                    return null;
                });
                return;
            }
            this.requireArgs(sender, args, 4, "/pwarp whitelist add|remove <warp> <player>", () -> this.accessChange(player, args, true));
        });
    }

    private void blacklist(CommandSender sender, String[] args) {
        this.requirePlayer(sender, player -> this.requireArgs(sender, args, 4, "/pwarp blacklist add|remove <warp> <player>", () -> this.accessChange(player, args, false)));
    }

    /**
     * Expected layout: args[1] is add or remove, args[2] is the warp, args[3] is the player. The
     * player is resolved synchronously first, so an unknown name stops before any warp lookup. Any
     * action word other than "remove" is treated as add.
     */
    private void accessChange(Player player, String[] args, boolean whitelist) {
        Optional<AccessService.ResolvedPlayer> target = this.accessService.resolvePlayer(args[3]);
        if (target.isEmpty()) {
            this.feedback.send(player, "player.not-found");
            return;
        }
        this.owned(player, args[2]).thenCompose(warp -> {
            String action = args[1].toLowerCase(Locale.ROOT);
            if (whitelist) {
                return action.equals("remove") ? this.accessService.removeWhitelist(warp, target.get().uuid()) : this.accessService.addWhitelist(warp, target.get().uuid(), target.get().name());
            }
            return action.equals("remove") ? this.accessService.removeBlacklist(warp, target.get().uuid()) : this.accessService.addBlacklist(warp, target.get().uuid(), target.get().name());
        }).whenComplete((changed, ex) -> {
            if (ex != null) {
                this.feedback.error(player, ex);
            } else {
                this.feedback.send(player, "access.changed");
            }
        });
    }

    /**
     * "bank <warp>" shows the balance and transaction count. "bank <warp> withdraw all" or
     * "withdraw <amount>" withdraws from the bank; "withdraw" without an amount falls back to the
     * info view.
     */
    private void bank(CommandSender sender, String[] args) {
        this.requirePlayer(sender, player -> this.requireArgs(sender, args, 2, "/pwarp bank <warp> [withdraw amount]", () -> this.owned(player, args[1]).thenAccept(warp -> {
            if (args.length >= 4 && args[2].equalsIgnoreCase("withdraw")) {
                if (args[3].equalsIgnoreCase("all")) {
                    this.bankService.withdrawAll(warp, player.getUniqueId()).whenComplete((withdrawn, ex) -> {
                        if (ex != null) {
                            this.feedback.error(player, ex);
                        } else {
                            // withdrawAll reports through an Optional: an empty result is shown as
                            // insufficient funds.
                            this.feedback.send(player, withdrawn.isPresent() ? "bank.withdrawn" : "bank.insufficient");
                        }
                    });
                } else {
                    // This parse runs inside thenAccept, so a bad amount reaches the exceptionally
                    // handler at the end of this chain.
                    BigDecimal amount = Numbers.money(args[3]);
                    this.bankService.withdraw(warp, player.getUniqueId(), amount).whenComplete((success, ex) -> {
                        if (ex != null) {
                            this.feedback.error(player, ex);
                        } else {
                            this.feedback.send(player, success ? "bank.withdrawn" : "bank.insufficient");
                        }
                    });
                }
            } else {
                this.bankService.bank(warp).whenComplete((bank, ex) -> {
                    if (ex != null) {
                        this.feedback.error(player, ex);
                    } else {
                        this.feedback.send(player, "bank.info", Placeholder.of("balance", bank.available().toPlainString()), Placeholder.of("transactions", bank.transactions()));
                    }
                });
            }
        }).exceptionally(ex -> {
            this.feedback.error(player, ex);
            return null;
        })));
    }

    private void transfer(CommandSender sender, String[] args) {
        // The target is resolved and compared to the sender by UUID before any lookup, so
        // transferring to yourself is refused without a query.
        this.requirePlayer(sender, player -> this.requireArgs(sender, args, 3, "/pwarp transfer <warp> <player>", () -> {
            Optional<AccessService.ResolvedPlayer> target = this.accessService.resolvePlayer(args[2]);
            if (target.isEmpty()) {
                this.feedback.send(player, "player.not-found");
                return;
            }
            if (target.get().uuid().equals(player.getUniqueId())) {
                this.feedback.send(player, "transfer.self-denied");
                return;
            }
            this.owned(player, args[1]).thenAccept(warp -> {
                // Ownership is checked again on confirm, as the warp may have changed meanwhile
                this.confirmationService.put(player.getUniqueId(), "transfer:" + warp.id() + ":" + target.get().uuid(), () -> this.warpService.find(warp.id()).thenCompose(optional -> {
                    Warp current = optional.orElseThrow(() -> new ServiceException("warp.not-found"));
                    if (!current.ownerUuid().equals(player.getUniqueId()) && !player.hasPermission("axoplayerwarps.admin.bypass")) {
                        throw new ServiceException("warp.not-owner");
                    }
                    return this.warpService.setOwner(player, current, target.get().uuid(), target.get().name());
                }).whenComplete((updated, ex) -> {
                    if (ex != null) {
                        this.feedback.error(player, ex);
                        return;
                    }
                    this.feedback.send(player, "transfer.completed", Placeholder.of("warp", updated.name()), Placeholder.of("player", target.get().name()));
                    // The new owner is told only if they are online at the moment the transfer
                    // completes.
                    Player onlineTarget = Bukkit.getPlayer(target.get().uuid());
                    if (onlineTarget != null) {
                        this.feedback.send(onlineTarget, "transfer.received", Placeholder.of("warp", updated.name()), Placeholder.of("player", player.getName()));
                    }
                }));
                this.feedback.send(player, "transfer.confirm", Placeholder.of("warp", warp.name()), Placeholder.of("player", target.get().name()));
            }).exceptionally(ex -> {
                this.feedback.error(player, ex);
                return null;
            });
        }));
    }

    /**
     * Shared lookup for owner-only actions. A missing warp fails with "warp.not-found"; a warp
     * owned by someone else fails with "warp.not-owner" unless the player holds the bypass node.
     * Both are thrown inside thenApply, so they surface as a failed future for the caller's
     * whenComplete or exceptionally.
     */
    private CompletableFuture<Warp> owned(Player player, String warpName) {
        return this.warpService.find(warpName).thenApply(optional -> {
            Warp warp = optional.orElseThrow(() -> new ServiceException("warp.not-found"));
            if (!warp.ownerUuid().equals(player.getUniqueId()) && !player.hasPermission("axoplayerwarps.admin.bypass")) {
                throw new ServiceException("warp.not-owner");
            }
            return warp;
        });
    }

    /**
     * Non-player senders, such as the console, get "error.players-only" and the consumer never
     * runs.
     */
    private void requirePlayer(CommandSender sender, Consumer<Player> consumer) {
        if (sender instanceof Player player) {
            consumer.accept(player);
            return;
        }
        this.feedback.send(sender, "error.players-only");
    }

    /**
     * The count includes the subcommand at index 0, so required 3 means two words after it.
     */
    private void requireArgs(CommandSender sender, String[] args, int required, String usage, Runnable runnable) {
        if (args.length < required) {
            this.feedback.send(sender, "error.usage", Placeholder.of("usage", usage));
            return;
        }
        runnable.run();
    }

    /**
     * For example, args ["report","spawn","SPAM","too","loud"] with start 3 give "too loud"; a
     * start equal to args.length gives an empty string. Every caller keeps start at or below the
     * length.
     */
    private String join(String[] args, int start) {
        return String.join(" ", Arrays.copyOfRange(args, start, args.length));
    }

    /**
     * Null or blank input and names that are not constants all give an empty Optional; valueOf's
     * IllegalArgumentException is swallowed for the unknown case.
     */
    private Optional<SortMode> sortMode(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(SortMode.valueOf(value.trim().toUpperCase(Locale.ROOT)));
        }
        catch (IllegalArgumentException ex) {
            return Optional.empty();
        }
    }

    private String sortModes() {
        // Arrays.toString lists the constant names comma-separated in square brackets; the
        // brackets are swapped for angle brackets to read as a usage placeholder.
        return Arrays.toString(SortMode.values()).replace("[", "<").replace("]", ">");
    }

    /**
     * Maps each subcommand to one permission node. Menu-like and confirmation commands share the
     * player node, and so does every unlisted or unknown name through the default branch.
     */
    private String permission(String sub) {
        return switch (sub) {
            case "menu", "open", "help", "confirm", "cancel", "language" -> "axoplayerwarps.player";
            case "create", "set" -> "axoplayerwarps.create";
            case "delete" -> "axoplayerwarps.delete";
            case "rename", "relocate", "public", "private", "close", "edit", "settings" -> "axoplayerwarps.edit";
            case "visit", "warp", "info" -> "axoplayerwarps.visit";
            case "icon", "reseticon" -> "axoplayerwarps.icon";
            case "description" -> "axoplayerwarps.description";
            case "category" -> "axoplayerwarps.category";
            case "price", "currency" -> "axoplayerwarps.price";
            case "whitelist" -> "axoplayerwarps.whitelist";
            case "blacklist" -> "axoplayerwarps.blacklist";
            case "favorite", "unfavorite" -> "axoplayerwarps.favorite";
            case "rate" -> "axoplayerwarps.rate";
            case "report" -> "axoplayerwarps.report";
            case "bank" -> "axoplayerwarps.bank";
            case "transfer" -> "axoplayerwarps.transfer";
            case "search", "sort" -> "axoplayerwarps.search";
            default -> "axoplayerwarps.player";
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return this.filter(SUBCOMMANDS, args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2 && sub.equals("sort")) {
            return this.filter(Arrays.stream(SortMode.values()).map(Enum::name).toList(), args[1]);
        }
        if (args.length == 2 && sub.equals("search")) {
            return this.filter(List.of("clear"), args[1]);
        }
        if (args.length == 2 && List.of("open", "close", "public", "private", "delete", "rename", "relocate", "visit", "warp", "set", "info", "edit", "settings", "icon", "description", "category", "price", "currency", "favorite", "unfavorite", "rate", "report", "bank", "transfer", "reseticon").contains(sub)) {
            return List.of("<warp>");
        }
        if (args.length == 3 && sub.equals("transfer")) {
            // Transfer suggests online player names, even though the target may also be given in a
            // form that AccessService can resolve.
            return this.filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[2]);
        }
        if (args.length == 3 && sub.equals("bank")) {
            return this.filter(List.of("withdraw"), args[2]);
        }
        if (args.length == 4 && sub.equals("bank") && args[2].equalsIgnoreCase("withdraw")) {
            return this.filter(List.of("all"), args[3]);
        }
        if (args.length == 2 && List.of("whitelist", "blacklist").contains(sub)) {
            return this.filter(List.of("add", "remove"), args[1]);
        }
        if (args.length == 3 && sub.equals("rate")) {
            return this.filter(List.of("1", "2", "3", "4", "5"), args[2]);
        }
        return List.of();
    }

    /**
     * The match is a case-insensitive prefix match: both sides are lowercased, so "ra" matches an
     * uppercase enum name that starts with RA, and an empty prefix returns every value.
     */
    private List<String> filter(List<String> values, String prefix) {
        String normalized = prefix.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(normalized)).toList();
    }

    /**
     * Carries setOrCreate's result together with which branch produced it, so the final message
     * can tell a new warp from a moved one.
     */
    private record SetResult(Warp warp, boolean relocated) {
    }
}
