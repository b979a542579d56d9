/*
 * Builds the plugin's components in a fixed order in start, re-applies configuration to them in
 * reload, and releases them in close. Settings and language files load first, then the scheduler
 * and database, then the repositories, services and menus, then commands, event listeners and the
 * public API. Fields keep the components that reload and close need later. Repositories and some
 * services stay local and are reached only through the objects they were passed to. Commands,
 * listeners and the API keep references to these same objects, so reload updates them in place and
 * never replaces them.
 */
package org.bralevan.axoplayerwarps.bootstrap;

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
import org.bralevan.axoplayerwarps.configuration.ConfigSection;
import org.bralevan.axoplayerwarps.configuration.ConfigurationManager;
import org.bralevan.axoplayerwarps.configuration.DatabaseSettings;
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
import org.bralevan.axoplayerwarps.input.ChatInputService;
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

public final class PluginRuntime implements AutoCloseable {
    private final JavaPlugin plugin;

    private ConfigurationManager configurations;
    private LanguageManager languages;
    private PlatformScheduler scheduler;
    private DatabaseManager database;
    private EconomyManager economy;
    private HookManager hooks;
    private MenuManager menus;
    private ChatInputService chatInput;
    private CategoryService categories;
    private SafeLocationFinder safeLocations;
    private TextSanitizer textSanitizer;
    private WarpService warps;
    private BankService bank;
    private TeleportService teleports;
    private ConfirmationService confirmations;
    /**
     * Snapshot of the database settings the connection was opened with. reload never updates it,
     * so reload can detect later config changes that the live connection does not reflect.
     */
    private DatabaseSettings activeDatabaseSettings;
    private AxoPlayerWarpsApiImpl api;
    /**
     * Set at the start of close so a second call returns at once and does not repeat any step.
     */
    private boolean closed;

    private PluginRuntime(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns only a fully initialized runtime. On any RuntimeException or Error the partly built
     * runtime is closed and the same throwable is rethrown unwrapped, so the caller sees the
     * original cause.
     */
    public static PluginRuntime start(JavaPlugin plugin) {
        PluginRuntime runtime = new PluginRuntime(plugin);
        try {
            runtime.initialize();
            return runtime;
        } catch (RuntimeException | Error failure) {
            // Release whatever was set up before the failure.
            runtime.close();
            throw failure;
        }
    }

    /**
     * Each constructor below takes objects built by earlier steps, so moving a step earlier would
     * pass still-null fields. Configuration must load before anything reads settings, and the
     * database must be started before the executor and repositories are built on it.
     */
    private void initialize() {
        configurations = new ConfigurationManager(plugin);
        configurations.load();

        languages = new LanguageManager(configurations);
        languages.load();

        scheduler = new PaperFoliaScheduler(plugin);
        plugin.getLogger().info("Scheduler mode: " + (scheduler.folia() ? "Folia" : "Paper"));

        activeDatabaseSettings = configurations.databaseSettings();
        database = new DatabaseManager(plugin, activeDatabaseSettings);
        database.start();

        // One executor is shared by all five repositories. Every repository except the audit log
        // also gets the database type.
        DbExecutor dbExecutor = new DbExecutor(plugin, database);
        WarpRepository warpRepository = new JdbcWarpRepository(
                database,
                dbExecutor,
                configurations.databaseSettings().type()
        );
        SocialRepository socialRepository = new JdbcSocialRepository(
                database,
                dbExecutor,
                configurations.databaseSettings().type()
        );
        BankRepository bankRepository = new JdbcBankRepository(database, dbExecutor, configurations.databaseSettings().type());
        AuditLogRepository auditLogRepository = new JdbcAuditLogRepository(database, dbExecutor);
        AccessRepository accessRepository = new JdbcAccessRepository(database, dbExecutor, configurations.databaseSettings().type());

        economy = new EconomyManager(plugin, configurations.economySettings());
        economy.load();
        hooks = new HookManager(plugin, configurations.section(ConfigSection.INTEGRATIONS));
        hooks.load();
        categories = new CategoryService(configurations.section(ConfigSection.CATEGORIES));
        categories.load();

        AuditService auditService = new AuditService(auditLogRepository, configurations.pluginSettings().serverId());
        AccessService accessService = new AccessService(accessRepository);
        safeLocations = new SafeLocationFinder(configurations.teleportSettings());
        textSanitizer = new TextSanitizer(configurations.section(ConfigSection.SECURITY));
        warps = new WarpService(plugin, scheduler, warpRepository, configurations.pluginSettings(), safeLocations,
                textSanitizer, hooks, economy, auditService);
        bank = new BankService(bankRepository, economy, configurations.economySettings());
        teleports = new TeleportService(plugin, scheduler, configurations.teleportSettings(), languages, safeLocations,
                hooks, economy, bank, accessService, socialRepository);
        SocialService socialService = new SocialService(plugin, warps, socialRepository);

        // The timeout comes from security.confirmation-timeout-seconds. When the key is absent it
        // defaults to 30, giving Duration.ofSeconds(30).
        confirmations = new ConfirmationService(Duration.ofSeconds(configurations.section(ConfigSection.SECURITY)
                .getInt("confirmation-timeout-seconds", 30)));
        chatInput = new ChatInputService(scheduler, languages, configurations.section(ConfigSection.INPUT));
        // Menus receive their services through setters. The action registry needs the menu
        // manager, so it is created afterwards and attached back. load runs only once all of these
        // are set.
        menus = new MenuManager(configurations, languages, scheduler);
        menus.warpService(warps);
        menus.socialService(socialService);
        menus.accessService(accessService);

        CommandFeedback feedback = new CommandFeedback(languages, scheduler);
        MenuActionRegistry menuActions = new MenuActionRegistry(plugin, menus, languages, confirmations, chatInput);
        menus.actionRegistry(menuActions);
        menus.load();

        // Player aliases come from the configured group "player". If that list is empty, the
        // fallback pwarp, pw and warps is used.
        registerCommand(
                "playerwarps",
                commandAliases("playerwarps", "player", List.of("pwarp", "pw", "warps")),
                new PlayerWarpCommand(menus, warps, socialService, accessService, bank, teleports, confirmations, feedback),
                "axoplayerwarps.player"
        );
        // The admin command receives this::reload so it can trigger a reload. Its fallback is
        // empty, so it has no aliases unless some are configured.
        registerCommand(
                "pwarpadmin",
                commandAliases("pwarpadmin", "admin", List.of()),
                new PlayerWarpAdminCommand(warps, teleports, accessService, menus, socialRepository, auditLogRepository, this::reload, feedback),
                "axoplayerwarps.admin"
        );

        // Menus, teleports and chat input are registered as Bukkit listeners for the plugin's
        // lifetime.
        plugin.getServer().getPluginManager().registerEvents(menus, plugin);
        plugin.getServer().getPluginManager().registerEvents(teleports, plugin);
        plugin.getServer().getPluginManager().registerEvents(chatInput, plugin);

        // The API is registered only after every earlier step succeeded, so a failure during
        // startup never exposes a partly wired API.
        api = new AxoPlayerWarpsApiImpl(warps, teleports, socialService, economy, categories, menuActions);
        AxoPlayerWarpsProvider.register(api);

        plugin.getLogger().info("AxoPlayerWarps enabled.");
    }

    /**
     * Re-reads the configuration, then pushes each new section into the existing objects rather
     * than rebuilding them. menus.load runs last, after the services it uses have been
     * reconfigured.
     */
    public void reload() {
        configurations.reload();
        languages.load();
        economy.reload(configurations.economySettings());
        hooks.reload(configurations.section(ConfigSection.INTEGRATIONS));
        categories.reload(configurations.section(ConfigSection.CATEGORIES));
        safeLocations.reconfigure(configurations.teleportSettings());
        textSanitizer.reconfigure(configurations.section(ConfigSection.SECURITY));
        warps.reconfigure(configurations.pluginSettings());
        bank.reconfigure(configurations.economySettings());
        teleports.reconfigure(configurations.teleportSettings());
        confirmations.reconfigure(Duration.ofSeconds(configurations.section(ConfigSection.SECURITY)
                .getInt("confirmation-timeout-seconds", 30)));
        chatInput.reload(configurations.section(ConfigSection.INPUT));
        menus.load();

        // The database connection is not rebuilt on reload.
        if (!activeDatabaseSettings.equals(configurations.databaseSettings())) {
            // Because the snapshot is never replaced, this warning repeats on every reload until
            // the settings match again or the server restarts.
            plugin.getLogger().warning("Database settings changed; restart the server to apply them.");
        }
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;

        AxoPlayerWarpsProvider.unregister(api);
        if (chatInput != null) chatInput.clear();
        if (scheduler != null) scheduler.cancelPluginTasks();
        if (database != null) database.close();
        plugin.getLogger().info("AxoPlayerWarps disabled.");
    }

    /**
     * Wraps the executor in an adapter that carries the command name and permission. Every command
     * gets the same description text.
     */
    private void registerCommand(String name, List<String> aliases, CommandExecutor executor, String permission) {
        plugin.registerCommand(name, "AxoPlayerWarps command", aliases, new PaperBasicCommandAdapter(name, executor, permission));
    }

    /**
     * Reads commands.aliases.<group> and uses the fallback only when that list is empty. Each
     * entry is trimmed and lower-cased with Locale.ROOT. Nulls, blanks and entries equal to the
     * primary name are dropped, and the LinkedHashSet removes duplicates in first-seen order. For
     * example, [" PW", "pw", "PlayerWarps", ""] with primary "playerwarps" gives ["pw"]. The
     * result is an unmodifiable list.
     */
    private List<String> commandAliases(String primary, String group, List<String> fallback) {
        List<String> configured = configurations.section(ConfigSection.COMMANDS).getStringList("aliases." + group);
        List<String> source = configured.isEmpty() ? fallback : configured;
        Set<String> aliases = new LinkedHashSet<>();
        for (String alias : source) {
            if (alias == null) continue;
            String normalized = alias.trim().toLowerCase(Locale.ROOT);
            if (!normalized.isBlank() && !normalized.equalsIgnoreCase(primary)) {
                aliases.add(normalized);
            }
        }
        return List.copyOf(aliases);
    }
}
