/*
 * Runs one scenario once per DatabaseType value. It builds settings from a small YAML, drops old
 * tables, starts a DatabaseManager and wires five JDBC repositories sharing one DbExecutor. It
 * then checks warps, searches, favourites, ratings, visits, reports, the bank, access lists, audit
 * entries, soft deletion and a second migration pass. Each repository call returns a
 * CompletableFuture that join waits on, so every step sees the writes of the ones before it. The
 * prices 9, 10 and 100.5 are picked so that sorting or filtering them as text would give other
 * results than as numbers.
 */
package org.bralevan.axoplayerwarps.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import org.bralevan.axoplayerwarps.configuration.DatabaseSettings;
import org.bralevan.axoplayerwarps.configuration.DatabaseType;
import org.bralevan.axoplayerwarps.database.migration.MigrationRunner;
import org.bralevan.axoplayerwarps.database.repository.JdbcAccessRepository;
import org.bralevan.axoplayerwarps.database.repository.JdbcAuditLogRepository;
import org.bralevan.axoplayerwarps.database.repository.JdbcBankRepository;
import org.bralevan.axoplayerwarps.database.repository.JdbcSocialRepository;
import org.bralevan.axoplayerwarps.database.repository.JdbcWarpRepository;
import org.bralevan.axoplayerwarps.model.AuditLog;
import org.bralevan.axoplayerwarps.model.ReportReason;
import org.bralevan.axoplayerwarps.model.SearchQuery;
import org.bralevan.axoplayerwarps.model.SortMode;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpBank;
import org.bralevan.axoplayerwarps.model.WarpLocation;
import org.bralevan.axoplayerwarps.model.WarpReport;
import org.bralevan.axoplayerwarps.model.WarpStatus;
import org.bralevan.axoplayerwarps.model.WarpVisibility;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Runs the repositories on SQLite, MariaDB at 127.0.0.1:3306 (MySQL and MariaDB drivers) and
 * PostgreSQL at 127.0.0.1:5432, database "test". An unreachable server fails its case.
 */
public final class RepositoryDialectTest {
    /**
     * Every table the plugin creates plus the migration ledger; dropTables removes only these, so
     * a table left out would carry rows into the next run.
     */
    private static final List<String> TABLES = List.of("warps", "warp_bank", "warp_transactions", "warp_favorites",
        "warp_ratings", "warp_visits", "warp_reports", "audit_logs", "warp_whitelist", "warp_blacklist",
        "player_settings", "axoplayerwarps_migrations");

    @TempDir
    File folder;

    @ParameterizedTest
    @EnumSource(DatabaseType.class)
    void repositoriesWorkOnEveryDialect(DatabaseType type) throws Exception {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("type", type.name());
        yml.set("database", "test");
        // PostgreSQL's default superuser is postgres; the MySQL and MariaDB cases log in as root.
        yml.set("username", type == DatabaseType.POSTGRESQL ? "postgres" : "root");
        DatabaseSettings settings = DatabaseSettings.from(folder, yml);
        // Runs before start so the migrations meet an empty schema; the checks at the end count
        // exactly one ledger row and four warps.
        dropTables(settings);
        JavaPlugin.prepare("AxoPlayerWarps", folder);
        JavaPlugin plugin = new JavaPlugin() { };

        DatabaseManager database = new DatabaseManager(plugin, settings);
        // try-with-resources closes the manager even when an assertion fails.
        try (database) {
            database.start();
            DbExecutor executor = new DbExecutor(plugin, database);
            var warps = new JdbcWarpRepository(database, executor, type);
            var social = new JdbcSocialRepository(database, executor, type);
            var bank = new JdbcBankRepository(database, executor, type);
            var audit = new JdbcAuditLogRepository(database, executor);
            var access = new JdbcAccessRepository(database, executor, type);
            UUID owner = UUID.randomUUID();
            UUID player = UUID.randomUUID();

            Warp shop = warp("Shop", owner, "shops", "9", "Cheap stuff");
            Warp farm = warp("farm", owner, "farms", "10", "");
            Warp tower = warp("Tower", UUID.randomUUID(), "shops", "100.5", "");
            for (Warp warp : List.of(shop, farm, tower)) {
                join(warps.create(warp));
            }
            // Reading Shop back checks the round trip of description, price and the full location.
            Warp found = join(warps.findById(shop.id())).orElseThrow();
            assertEquals(List.of("Cheap stuff"), found.description());
            assertEquals(0, new BigDecimal("9").compareTo(found.price()));
            assertEquals(shop.location(), found.location());
            // Lookup by name trims and ignores case: " SHOP " finds Shop.
            assertEquals(Optional.of(shop.id()), join(warps.findByName(" SHOP ")).map(Warp::id));

            // Searches: text, category, a price range compared as numbers, and every sort mode.
            assertEquals(List.of("Shop"), names(warps, "cheap", "", null, null, SortMode.NAME_ASC));
            // Only the category filter applies: Shop and Tower are in shops, farm is in farms.
            assertEquals(List.of("Shop", "Tower"), names(warps, "", "shops", null, null, SortMode.NAME_ASC));
            // As numbers only 10 lies in 9.5 to 50; 9 is below and 100.5 above.
            assertEquals(List.of("farm"), names(warps, "", "", new BigDecimal("9.5"), new BigDecimal("50"), SortMode.NAME_ASC));
            // Highest price first gives 100.5, 10, 9; sorted as text, 9 would come first.
            assertEquals(List.of("Tower", "farm", "Shop"), names(warps, "", "", null, null, SortMode.PRICE_HIGH));
            for (SortMode mode : SortMode.values()) {
                // Every sort mode, without filters, still returns all three warps.
                assertEquals(3, names(warps, "", "", null, null, mode).size(), mode.name());
            }

            // Favourites count once, a changed rating replaces the old one, visits count uniques.
            assertTrue(join(social.addFavorite(shop.id(), player)));
            // A second favourite by the same player is refused and not counted again.
            assertFalse(join(social.addFavorite(shop.id(), player)));
            assertEquals(1, join(warps.findById(shop.id())).orElseThrow().favorites());
            assertEquals(1, join(social.favorites(player, 1, 10)).total());
            join(social.setRating(shop.id(), player, 2));
            // The later score replaces the first: one rating worth 5, not two worth 7.
            join(social.setRating(shop.id(), player, 5));
            Warp rated = join(warps.findById(shop.id())).orElseThrow();
            assertEquals(1, rated.rating().totalRatings());
            assertEquals(5, rated.rating().totalScore());
            assertEquals(Optional.of(5), join(social.rating(shop.id(), player)));
            join(social.recordVisit(shop.id(), player, "player", new BigDecimal("2.5"), "vault", "lobby", false));
            // Two visits by one player count as 2 visits and 1 unique visitor, and recent lists
            // the warp once.
            join(social.recordVisit(shop.id(), player, "player", null, null, null, true));
            Warp visited = join(warps.findById(shop.id())).orElseThrow();
            assertEquals(2, visited.visits());
            assertEquals(1, visited.uniqueVisitors());
            assertEquals(1, join(social.recent(player, 1, 10)).total());
            WarpReport report = new WarpReport(null, tower.id(), player, "player", ReportReason.TRAP, "trap", null, null, null, null);
            join(social.createReport(report));
            // The same report twice still leaves a single open report.
            join(social.createReport(report));
            assertEquals(1, join(social.openReports(1, 10)).total());

            // Bank: a deposit, a refused and an accepted withdrawal.
            join(bank.deposit(shop.id(), player, "vault", new BigDecimal("100"), new BigDecimal("5"), new BigDecimal("95")));
            assertTrue(join(bank.withdraw(shop.id(), owner, "vault", new BigDecimal("200"), BigDecimal.ZERO)).isEmpty());
            assertTrue(join(bank.withdraw(shop.id(), owner, "vault", new BigDecimal("40"), new BigDecimal("5"))).isPresent());
            WarpBank balance = join(bank.bank(shop.id()));
            assertEquals(0, new BigDecimal("50").compareTo(balance.available()));
            assertEquals(0, new BigDecimal("10").compareTo(balance.taxesPaid()));
            assertEquals(2, balance.transactions());
            // Concurrent deposits and withdrawals lose no update: 20 deposits of 1 make 70, of
            // which 8 withdrawals of 10 can take 7.
            IntStream.range(0, 20).mapToObj(i -> bank.deposit(shop.id(), player, "vault", BigDecimal.ONE, BigDecimal.ZERO,
                BigDecimal.ONE)).toList().forEach(CompletableFuture::join);
            // toList starts every deposit and withdrawal before any join, so they overlap. Joining
            // inside the lazy stream would run them one after another and test no concurrency.
            assertEquals(7, IntStream.range(0, 8).mapToObj(i -> bank.withdraw(shop.id(), owner, "vault", BigDecimal.TEN,
                BigDecimal.ZERO)).toList().stream().filter(withdrawal -> withdrawal.join().isPresent()).count());
            balance = join(bank.bank(shop.id()));
            assertEquals(0, BigDecimal.ZERO.compareTo(balance.available()));
            // 2 earlier rows, 20 deposits and 7 accepted withdrawals; the eighth, refused, adds
            // none.
            assertEquals(29, balance.transactions());

            // Access lists skip duplicates; audit entries are stored.
            assertTrue(join(access.addWhitelist(shop.id(), player, "player")));
            assertFalse(join(access.addWhitelist(shop.id(), player, "player")));
            assertTrue(join(access.whitelisted(shop.id(), player)));
            join(audit.append(new AuditLog(null, owner, "owner", "CREATE", shop.id(), "Shop", "lobby", "", "Shop", null)));
            assertEquals("CREATE", join(audit.recent(1, 10)).values().get(0).action());

            // A soft-deleted warp frees its name.
            join(warps.softDelete(farm.id()));
            // The soft-deleted farm no longer answers to its name, and a new "Farm" can take it
            // even though lookups ignore case.
            assertTrue(join(warps.findByName("farm")).isEmpty());
            join(warps.create(warp("Farm", owner, "farms", "1", "")));
            // Counts Shop and the new Farm; the deleted farm and Tower, which has another owner,
            // are not counted.
            assertEquals(2, join(warps.countByOwner(owner)));

            long applied = scalar(database, "SELECT applied_at FROM axoplayerwarps_migrations");
            // A second migrate on a migrated database adds no ledger row and keeps the first
            // applied_at.
            new MigrationRunner(plugin, database.dataSource(), type).migrate();
            assertEquals(1, scalar(database, "SELECT COUNT(*) FROM axoplayerwarps_migrations"));
            assertEquals(applied, scalar(database, "SELECT applied_at FROM axoplayerwarps_migrations"));
            // Four rows: the soft-deleted farm is still stored next to Shop, Tower and Farm.
            assertEquals(4, scalar(database, "SELECT COUNT(*) FROM warps"));
        }
    }

    /**
     * Gives a server database a clean slate; SQLite files are new for each test.
     */
    public static void dropTables(DatabaseSettings settings) {
        if (settings.type() == DatabaseType.SQLITE) {
            return;
        }
        try (Connection connection = DriverManager.getConnection(settings.jdbcUrl(), settings.username(), settings.password());
             Statement statement = connection.createStatement()) {
            for (String table : TABLES) {
                // IF EXISTS lets a first run against an empty database pass.
                statement.executeUpdate("DROP TABLE IF EXISTS " + table);
            }
        } catch (SQLException exception) {
            // The message names the database type, so the failing parameter is easy to tell.
            throw new IllegalStateException(settings.type() + " not reachable", exception);
        }
    }

    private static Warp warp(String name, UUID owner, String category, String price, String description) {
        // Every warp shares one location and the ACTIVE, PUBLIC state; an empty description
        // becomes an empty list, any other text one line.
        return new Warp(UUID.randomUUID(), name, null, owner, "owner-" + name, new WarpLocation("lobby", "minecraft:overworld",
            1.25, 64, -3.5, 90.5f, -10f), WarpVisibility.PUBLIC, WarpStatus.ACTIVE, category,
            description.isEmpty() ? List.of() : List.of(description), "", new BigDecimal(price), "vault", 0, 0, 0, null,
            Instant.now(), null, null, null, false);
    }

    private static List<String> names(JdbcWarpRepository warps, String text, String category, BigDecimal min, BigDecimal max,
                                      SortMode mode) {
        // A null bound becomes Optional.empty, so that side of the price range is open.
        SearchQuery query = new SearchQuery(text, Optional.empty(), "", category, "", Optional.ofNullable(min),
            Optional.ofNullable(max), Optional.empty(), mode, 1, 20);
        return join(warps.search(query)).values().stream().map(Warp::name).toList();
    }

    /**
     * Reads the first column of the first row as a long, failing if the query returns no row.
     */
    private static long scalar(DatabaseManager database, String sql) throws SQLException {
        try (Connection connection = database.connection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            assertTrue(resultSet.next());
            return resultSet.getLong(1);
        }
    }

    private static <T> T join(CompletableFuture<T> future) {
        // A failed future throws here as CompletionException, failing the test at that step.
        return future.join();
    }
}
