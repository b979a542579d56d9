/*
 * Builds and wires the whole plugin when it is enabled, and tears down its shared resources when
 * it is disabled. Configuration and language load first, then the scheduler and database, then
 * repositories, services, menus, commands and listeners. The order matters because most
 * constructors take objects built just before them, and the menu manager gets its services and
 * action registry through setters before its own load call. The public API is registered last, and
 * onDisable withdraws it, cancels plugin tasks and closes the database. The admin command gets
 * reloadRuntime as a callback, which re-runs the load step of several managers without rebuilding
 * anything.
 */
package org.bralevan.axoplayerwarps;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bralevan.axoplayerwarps.api.AxoPlayerWarpsApiImpl;
import org.bralevan.axoplayerwarps.api.AxoPlayerWarpsProvider;
import org.bralevan.axoplayerwarps.command.CommandFeedback;
import org.bralevan.axoplayerwarps.command.PaperBasicCommandAdapter;
import org.bralevan.axoplayerwarps.command.PlayerWarpAdminCommand;
import org.bralevan.axoplayerwarps.command.PlayerWarpCommand;
import org.bralevan.axoplayerwarps.configuration.ConfigurationManager;
import org.bralevan.axoplayerwarps.database.DatabaseManager;
import org.bralevan.axoplayerwarps.database.DbExecutor;
import org.bralevan.axoplayerwarps.database.repository.AccessRepository;
import org.bralevan.axoplayerwarps.database.repository.AuditLogRepository;
import org.bralevan.axoplayerwarps.database.repository.BankRepository;
import org.bralevan.axoplayerwarps.database.repository.JdbcAccessRepository;
import org.bralevan.axoplayerwarps.database.repository.JdbcAuditLogRepository;
import org.bralevan.axoplayerwarps.database.repository.JdbcBankRepository;
import org.bralevan.axoplayerwarps.database.repository.JdbcSocialRepository;
import org.bralevan.axoplayerwarps.database.repository.JdbcWarpRepository;
import org.bralevan.axoplayerwarps.database.repository.SocialRepository;
import org.bralevan.axoplayerwarps.database.repository.WarpRepository;
import org.bralevan.axoplayerwarps.economy.EconomyManager;
import org.bralevan.axoplayerwarps.hook.HookManager;
import org.bralevan.axoplayerwarps.language.LanguageManager;
import org.bralevan.axoplayerwarps.menu.MenuManager;
import org.bralevan.axoplayerwarps.menu.action.MenuActionRegistry;
import org.bralevan.axoplayerwarps.scheduler.PaperFoliaScheduler;
import org.bralevan.axoplayerwarps.scheduler.PlatformScheduler;
import org.bralevan.axoplayerwarps.service.AccessService;
import org.bralevan.axoplayerwarps.service.AuditService;
import org.bralevan.axoplayerwarps.service.BankService;
import org.bralevan.axoplayerwarps.service.CategoryService;
import org.bralevan.axoplayerwarps.service.ConfirmationService;
import org.bralevan.axoplayerwarps.service.SocialService;
import org.bralevan.axoplayerwarps.service.WarpService;
import org.bralevan.axoplayerwarps.teleport.TeleportService;
import org.bralevan.axoplayerwarps.validation.SafeLocationFinder;
import org.bralevan.axoplayerwarps.validation.TextSanitizer;
import org.bukkit.command.CommandExecutor;
import org.bukkit.plugin.java.JavaPlugin;

public final class AxoPlayerWarpsPlugin extends JavaPlugin {
    /**
     * These managers are kept as fields because reloadRuntime and onDisable reach them after
     * onEnable returns; the services and repositories stay local variables, held only by the
     * objects they are passed to.
     */
    private ConfigurationManager configurationManager;
    private LanguageManager languageManager;
    private PlatformScheduler scheduler;
    private DatabaseManager databaseManager;
    private EconomyManager economyManager;
    private HookManager hookManager;
    private MenuManager menuManager;
    private MenuActionRegistry menuActionRegistry;
    /**
     * Kept so onDisable can unregister exactly the instance this plugin published.
     */
    private AxoPlayerWarpsApiImpl api;

    @Override
    public void onEnable() {
        // Configuration has to load before anything else, since nearly every later constructor
        // reads settings, database type or a YAML file from it.
        configurationManager = new ConfigurationManager(this);
        configurationManager.load();
        languageManager = new LanguageManager(configurationManager);
        languageManager.load();
        // The scheduler reports whether it runs in Folia mode, and that choice is logged once
        // here.
        scheduler = new PaperFoliaScheduler(this);
        getLogger().info("Scheduler mode: " + (scheduler.folia() ? "Folia" : "Paper"));

        databaseManager = new DatabaseManager(this, configurationManager.databaseSettings());
        // The database is started before the executor and repositories are built, because each of
        // them takes this manager.
        databaseManager.start();
        // One executor is shared by all five repositories below.
        var executor = new DbExecutor(this, databaseManager);
        // Four repositories take the configured database type; the audit log repository takes only
        // the manager and the executor.
        WarpRepository warpRepository = new JdbcWarpRepository(
                databaseManager,
                executor,
                configurationManager.databaseSettings().type()
        );
        SocialRepository socialRepository = new JdbcSocialRepository(
                databaseManager,
                executor,
                configurationManager.databaseSettings().type()
        );
        BankRepository bankRepository = new JdbcBankRepository(
                databaseManager,
                executor,
                configurationManager.databaseSettings().type()
        );
        AuditLogRepository auditLogRepository = new JdbcAuditLogRepository(databaseManager, executor);
        AccessRepository accessRepository = new JdbcAccessRepository(
                databaseManager,
                executor,
                configurationManager.databaseSettings().type()
        );

        economyManager = new EconomyManager(this, configurationManager.economySettings());
        economyManager.load();
        // Hooks are configured from integrations.yml. reloadRuntime calls load again on this same
        // instance.
        hookManager = new HookManager(this, configurationManager.yaml("integrations.yml"));
        hookManager.load();
        // Categories are read once from categories.yml here; reloadRuntime does not reload them.
        CategoryService categoryService = new CategoryService(configurationManager.yaml("categories.yml"));
        categoryService.load();
        AuditService auditService = new AuditService(
                auditLogRepository,
                configurationManager.pluginSettings().serverId()
        );
        AccessService accessService = new AccessService(accessRepository);
        // A single SafeLocationFinder instance is handed to both WarpService and TeleportService.
        SafeLocationFinder safeLocationFinder = new SafeLocationFinder(configurationManager.teleportSettings());
        // WarpService gets its own TextSanitizer, built from security.yml.
        WarpService warpService = new WarpService(
                this,
                scheduler,
                warpRepository,
                configurationManager.pluginSettings(),
                safeLocationFinder,
                hookManager,
                economyManager,
                auditService,
                new TextSanitizer(configurationManager.yaml("security.yml"))
        );
        BankService bankService = new BankService(
                bankRepository,
                economyManager,
                configurationManager.economySettings()
        );
        TeleportService teleportService = new TeleportService(
                this,
                scheduler,
                configurationManager.teleportSettings(),
                languageManager,
                safeLocationFinder,
                hookManager,
                economyManager,
                bankService,
                accessService,
                socialRepository,
                warpService
        );
        SocialService socialService = new SocialService(this, warpService, socialRepository);
        // The timeout is read from security.yml key confirmation-timeout-seconds and defaults to
        // 30 seconds when the key is absent, so a value of 45 gives Duration.ofSeconds(45).
        ConfirmationService confirmationService = new ConfirmationService(
                Duration.ofSeconds(configurationManager.yaml("security.yml")
                        .getInt("confirmation-timeout-seconds", 30))
        );

        menuManager = new MenuManager(configurationManager, languageManager, scheduler);
        menuManager.warpService(warpService);
        menuManager.categoryService(categoryService);
        CommandFeedback feedback = new CommandFeedback(languageManager, scheduler);
        menuActionRegistry = new MenuActionRegistry(
                this,
                menuManager,
                languageManager,
                confirmationService
        );
        menuManager.actionRegistry(menuActionRegistry);
        menuManager.load();

        // The player command reads its aliases from the "player" group of commands.yml, falls back
        // to pwarp, pw and warps, and needs the axoplayerwarps.player permission.
        registerCommand("playerwarps",
                commandAliases("playerwarps", "player", List.of("pwarp", "pw", "warps")),
                new PlayerWarpCommand(
                menuManager,
                warpService,
                socialService,
                accessService,
                bankService,
                teleportService,
                confirmationService,
                feedback
        ), "axoplayerwarps.player");
        // The admin command has no default aliases, needs axoplayerwarps.admin, and is the only
        // holder of the reloadRuntime callback.
        registerCommand("pwarpadmin",
                commandAliases("pwarpadmin", "admin", List.of()),
                new PlayerWarpAdminCommand(
                warpService,
                teleportService,
                accessService,
                menuManager,
                socialRepository,
                auditLogRepository,
                this::reloadRuntime,
                feedback
        ), "axoplayerwarps.admin");
        // Both the menu manager and the teleport service are registered as Bukkit event listeners.
        getServer().getPluginManager().registerEvents(menuManager, this);
        getServer().getPluginManager().registerEvents(teleportService, this);

        api = new AxoPlayerWarpsApiImpl(
                warpService,
                teleportService,
                socialService,
                economyManager,
                categoryService,
                menuActionRegistry
        );
        // The API is published only after every service it delegates to has been built.
        AxoPlayerWarpsProvider.register(api);
        getLogger().info("AxoPlayerWarps enabled.");
    }

    @Override
    public void onDisable() {
        // The null checks below let disable run after an onEnable that stopped partway.
        AxoPlayerWarpsProvider.unregister(api);
        if (scheduler != null) {
            scheduler.cancelPluginTasks();
        }
        if (databaseManager != null) {
            databaseManager.close();
        }
        getLogger().info("AxoPlayerWarps disabled.");
    }

    /**
     * Reloads the configuration and re-runs load on the language, economy, hook and menu managers.
     * Repositories, services, command executors and categories are not rebuilt. Commands are not
     * re-registered either, so alias changes in commands.yml take effect only on the next enable.
     */
    private void reloadRuntime() {
        configurationManager.reload();
        languageManager.load();
        if (economyManager != null) {
            economyManager.load();
        }
        if (hookManager != null) {
            hookManager.load();
        }
        if (menuManager != null) {
            menuManager.load();
        }
    }

    /**
     * Wraps the Bukkit executor in PaperBasicCommandAdapter, which is given the name and
     * permission, and registers it through the inherited four-argument registerCommand with a
     * fixed description.
     */
    private void registerCommand(String name, List<String> aliases, CommandExecutor executor, String permission) {
        registerCommand(name, "AxoPlayerWarps command", aliases, new PaperBasicCommandAdapter(name, executor, permission));
    }

    private List<String> commandAliases(String primary, String group, List<String> fallback) {
        // Configured aliases replace the defaults entirely; duplicates and the primary name are dropped
        List<String> configured = configurationManager.yaml("commands.yml").getStringList("aliases." + group);
        // The fallback is used only when the configured list is empty. A configured list that
        // holds nothing but blanks or the primary name yields no aliases at all.
        List<String> source = configured.isEmpty() ? fallback : configured;
        // LinkedHashSet drops duplicates and keeps the first-seen order.
        Set<String> aliases = new LinkedHashSet<>();
        for (String alias : source) {
            if (alias == null) {
                continue;
            }
            // Example: configured [" PW ", "pw", "playerwarps", ""] with primary "playerwarps"
            // gives " PW " becoming "pw", which is kept. The second "pw" is a duplicate,
            // "playerwarps" matches the primary and "" is blank, so the result is [pw].
            String normalized = alias.trim().toLowerCase(Locale.ROOT);
            if (normalized.isBlank() || normalized.equalsIgnoreCase(primary)) {
                continue;
            }
            aliases.add(normalized);
        }
        // The returned list cannot be modified.
        return List.copyOf(aliases);
    }
}
