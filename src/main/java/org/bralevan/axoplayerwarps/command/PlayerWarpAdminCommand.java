/*
 * Handles the admin warp command and its tab completion. A sender needs the base admin permission
 * and then the node mapped to the chosen subcommand. The subcommand defaults to list and selects
 * one branch of a switch. Most branches look up a warp by name, chain the requested change onto
 * that future, and report the result or error through CommandFeedback. Because of this, replies
 * arrive after the async work rather than before onCommand returns. Small guard helpers check for
 * a player sender and for the argument count; when a check fails they reply with a message and
 * skip the action.
 */
package org.bralevan.axoplayerwarps.command;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import org.bralevan.axoplayerwarps.database.repository.AuditLogRepository;
import org.bralevan.axoplayerwarps.database.repository.SocialRepository;
import org.bralevan.axoplayerwarps.language.Placeholder;
import org.bralevan.axoplayerwarps.menu.MenuManager;
import org.bralevan.axoplayerwarps.model.PagedResult;
import org.bralevan.axoplayerwarps.model.SearchQuery;
import org.bralevan.axoplayerwarps.model.SortMode;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpStatus;
import org.bralevan.axoplayerwarps.service.AccessService;
import org.bralevan.axoplayerwarps.service.ServiceException;
import org.bralevan.axoplayerwarps.service.WarpService;
import org.bralevan.axoplayerwarps.teleport.TeleportService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class PlayerWarpAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Holds the same seventeen names that the switch in onCommand handles, offered for the first
     * argument.
     */
    private static final List<String> SUBCOMMANDS = List.of(
        "list", "info", "visit", "edit", "delete", "relocate", "owner", "approve", "deny",
        "suspend", "unsuspend", "reports", "logs", "reload", "migrate", "database", "debug"
    );

    private final WarpService warpService;
    private final TeleportService teleportService;
    private final AccessService accessService;
    private final MenuManager menuManager;
    private final SocialRepository socialRepository;
    private final AuditLogRepository auditLogRepository;
    /**
     * Runs synchronously in the reload branch, and the confirmation is sent only after it returns.
     */
    private final Runnable reloadAction;
    private final CommandFeedback feedback;

    public PlayerWarpAdminCommand(
        WarpService warpService,
        TeleportService teleportService,
        AccessService accessService,
        MenuManager menuManager,
        SocialRepository socialRepository,
        AuditLogRepository auditLogRepository,
        Runnable reloadAction,
        CommandFeedback feedback
    ) {
        this.warpService = warpService;
        this.teleportService = teleportService;
        this.accessService = accessService;
        this.menuManager = menuManager;
        this.socialRepository = socialRepository;
        this.auditLogRepository = auditLogRepository;
        this.reloadAction = reloadAction;
        this.feedback = feedback;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The base permission gates every subcommand, including unknown ones that would fall
        // through to help.
        if (!sender.hasPermission("axoplayerwarps.admin")) {
            feedback.send(sender, "error.no-permission");
            return true;
        }
        // With no arguments the subcommand is list. Lower-casing with the root locale keeps
        // matching independent of the server's default locale.
        String sub = args.length == 0 ? "list" : args[0].toLowerCase(Locale.ROOT);
        // Catches runtime exceptions thrown while a branch is being set up. Failures inside the
        // futures are reported by each whenComplete callback instead.
        try {
            // Unknown subcommands map to the base node already checked above, so they pass here
            // and reach the help message.
            String permission = permission(sub);
            if (!permission.isBlank() && !sender.hasPermission(permission)) {
                feedback.send(sender, "error.no-permission");
                return true;
            }
            switch (sub) {
                // Uses an empty query sorted by UPDATED. The count comes from page.total(), while
                // the warps list names only the entries returned on this page.
                case "list" -> warpService.browse(new SearchQuery("", Optional.empty(), "", "", "", Optional.empty(), Optional.empty(), Optional.empty(), SortMode.UPDATED, 1, 10))
                    .whenComplete((page, ex) -> {
                        if (ex != null) {
                            feedback.error(sender, ex);
                        } else {
                            feedback.send(sender, "admin.list",
                                Placeholder.of("count", page.total()),
                                Placeholder.of("warps", names(page)));
                        }
                    });
                // Two arguments are required, the subcommand plus args[1], which is the warp name.
                case "info" -> requireArgs(sender, args, 2, "/pwarpadmin info <warp>", () ->
                    warpService.find(args[1]).whenComplete((optional, ex) -> {
                        if (ex != null) {
                            feedback.error(sender, ex);
                        } else {
                            // An empty lookup result is a normal reply with warp.not-found, not an
                            // error.
                            optional.ifPresentOrElse(warp -> feedback.send(sender, "admin.info",
                                    Placeholder.of("warp", warp.name()),
                                    Placeholder.of("owner", warp.ownerName()),
                                    Placeholder.of("status", warp.status()),
                                    Placeholder.of("visibility", warp.visibility())),
                                () -> feedback.send(sender, "warp.not-found"));
                        }
                    }));
                // Player only. A missing warp throws ServiceException inside thenCompose, and the
                // future then fails with it wrapped in CompletionException. feedback.error unwraps
                // that to send warp.not-found. Only failures are reported here.
                case "visit" -> requirePlayer(sender, player -> requireArgs(sender, args, 2, "/pwarpadmin visit <warp>", () ->
                    warpService.find(args[1])
                        .thenCompose(optional -> teleportService.visit(player, optional.orElseThrow(() -> new ServiceException("warp.not-found"))))
                        .whenComplete((ignored, ex) -> {
                            if (ex != null) {
                                feedback.error(player, ex);
                            }
                        })));
                case "edit" -> requirePlayer(sender, player -> requireArgs(sender, args, 2, "/pwarpadmin edit <warp>", () -> {
                    // Selects the name exactly as typed for this player, then opens the admin
                    // menu. The name is not checked for existence here.
                    menuManager.selectWarp(player, args[1]);
                    menuManager.open(player, "admin");
                }));
                case "delete" -> requireArgs(sender, args, 2, "/pwarpadmin delete <warp>", () ->
                    warpService.find(args[1])
                        .thenCompose(optional -> warpService.delete(sender, optional.orElseThrow(() -> new ServiceException("warp.not-found"))))
                        .whenComplete((ignored, ex) -> {
                            if (ex != null) {
                                feedback.error(sender, ex);
                            } else {
                                // The confirmation echoes the typed name, not the stored warp's
                                // name.
                                feedback.send(sender, "warp.deleted", Placeholder.of("warp", args[1]));
                            }
                        }));
                // player.getLocation() is read inside thenCompose, so the new spot is wherever the
                // admin stands when the lookup completes.
                case "relocate" -> requirePlayer(sender, player -> requireArgs(sender, args, 2, "/pwarpadmin relocate <warp>", () ->
                    warpService.find(args[1])
                        .thenCompose(optional -> warpService.relocate(player, optional.orElseThrow(() -> new ServiceException("warp.not-found")), player.getLocation()))
                        .whenComplete((warp, ex) -> {
                            if (ex != null) {
                                feedback.error(player, ex);
                            } else {
                                feedback.send(player, "warp.relocated", Placeholder.of("warp", warp.name()));
                            }
                        })));
                case "owner" -> requireArgs(sender, args, 3, "/pwarpadmin owner <warp> <player>", () -> {
                    // The target player is resolved synchronously before any warp lookup, and an
                    // unknown name stops here with player.not-found.
                    Optional<AccessService.ResolvedPlayer> target = accessService.resolvePlayer(args[2]);
                    if (target.isEmpty()) {
                        feedback.send(sender, "player.not-found");
                        return;
                    }
                    warpService.find(args[1])
                        .thenCompose(optional -> warpService.setOwner(sender, optional.orElseThrow(() -> new ServiceException("warp.not-found")), target.get().uuid(), target.get().name()))
                        .whenComplete((warp, ex) -> {
                            if (ex != null) {
                                feedback.error(sender, ex);
                            } else {
                                feedback.send(sender, "admin.owner-changed");
                            }
                        });
                });
                // approve and unsuspend both set ACTIVE, and deny returns the warp to
                // UNDER_REVIEW. All four share the lookup and reply flow in status.
                case "approve" -> status(sender, args, WarpStatus.ACTIVE);
                case "deny" -> status(sender, args, WarpStatus.UNDER_REVIEW);
                case "suspend" -> status(sender, args, WarpStatus.SUSPENDED);
                case "unsuspend" -> status(sender, args, WarpStatus.ACTIVE);
                // Only the result's total is shown, not the individual reports.
                case "reports" -> socialRepository.openReports(1, 10).whenComplete((page, ex) -> {
                    if (ex != null) {
                        feedback.error(sender, ex);
                    } else {
                        feedback.send(sender, "admin.reports", Placeholder.of("count", page.total()));
                    }
                });
                case "logs" -> auditLogRepository.recent(1, 10).whenComplete((page, ex) -> {
                    if (ex != null) {
                        feedback.error(sender, ex);
                    } else {
                        feedback.send(sender, "admin.logs", Placeholder.of("count", page.total()));
                    }
                });
                // If the reload throws, the catch below reports the error and admin.reload is not
                // sent.
                case "reload" -> {
                    reloadAction.run();
                    feedback.send(sender, "admin.reload");
                }
                // migrate, database and debug only send a fixed message.
                case "migrate" -> feedback.send(sender, "admin.migrate");
                case "database" -> feedback.send(sender, "admin.database");
                case "debug" -> feedback.send(sender, "admin.debug");
                // Any unrecognized subcommand shows the admin help.
                default -> feedback.send(sender, "help.admin");
            }
        } catch (RuntimeException ex) {
            feedback.error(sender, ex);
        }
        return true;
    }

    private void status(CommandSender sender, String[] args, WarpStatus status) {
        // The usage text is rebuilt from the typed subcommand, for example "/pwarpadmin suspend
        // <warp>". args[0] exists here because a status subcommand was matched.
        requireArgs(sender, args, 2, "/pwarpadmin " + args[0].toLowerCase(Locale.ROOT) + " <warp>", () ->
            warpService.find(args[1])
                .thenCompose(optional -> warpService.setStatus(sender, optional.orElseThrow(() -> new ServiceException("warp.not-found")), status))
                .whenComplete((warp, ex) -> {
                    if (ex != null) {
                        feedback.error(sender, ex);
                    } else {
                        feedback.send(sender, "admin.status-changed");
                    }
                }));
    }

    private String names(PagedResult<Warp> page) {
        // An empty page shows a dash instead of an empty string.
        if (page.values().isEmpty()) {
            return "-";
        }
        // For example, warps Alpha and Beta give "Alpha, Beta".
        return String.join(", ", page.values().stream().map(Warp::name).toList());
    }

    private void requirePlayer(CommandSender sender, Consumer<Player> consumer) {
        if (sender instanceof Player player) {
            consumer.accept(player);
            return;
        }
        // Console and other non-player senders get players-only, and the action is skipped.
        feedback.send(sender, "error.players-only");
    }

    private void requireArgs(CommandSender sender, String[] args, int required, String usage, Runnable runnable) {
        // required counts the subcommand itself, so 2 means one argument after it. Extra arguments
        // are ignored.
        if (args.length < required) {
            feedback.send(sender, "error.usage", Placeholder.of("usage", usage));
            return;
        }
        runnable.run();
    }

    /**
     * Some subcommands share a node: edit and relocate use the edit node, approve and deny the
     * approve node, suspend and unsuspend the suspend node, and database and debug the debug node.
     */
    private String permission(String sub) {
        return switch (sub) {
            case "list" -> "axoplayerwarps.admin.list";
            case "info" -> "axoplayerwarps.admin.info";
            case "visit" -> "axoplayerwarps.admin.visit";
            case "edit", "relocate" -> "axoplayerwarps.admin.edit";
            case "delete" -> "axoplayerwarps.admin.delete";
            case "owner" -> "axoplayerwarps.admin.owner";
            case "approve", "deny" -> "axoplayerwarps.admin.approve";
            case "suspend", "unsuspend" -> "axoplayerwarps.admin.suspend";
            case "reports" -> "axoplayerwarps.admin.reports";
            case "logs" -> "axoplayerwarps.admin.logs";
            case "reload" -> "axoplayerwarps.admin.reload";
            case "migrate" -> "axoplayerwarps.admin.migrate";
            case "database", "debug" -> "axoplayerwarps.admin.debug";
            default -> "axoplayerwarps.admin";
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Filters subcommands by the lower-cased prefix, so an empty prefix returns all seventeen.
        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            return SUBCOMMANDS.stream().filter(value -> value.startsWith(prefix)).toList();
        }
        // This list covers the subcommands that take a warp name as their second argument.
        if (args.length == 2 && List.of("info", "visit", "edit", "delete", "relocate", "owner", "approve", "deny", "suspend", "unsuspend")
            .contains(args[0].toLowerCase(Locale.ROOT))) {
            // Offers only a hint placeholder; warp names are not looked up.
            return List.of("<warp>");
        }
        // Any later position, or a subcommand without a warp argument, gets no suggestions.
        return List.of();
    }
}
