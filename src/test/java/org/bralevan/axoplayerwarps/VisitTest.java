/*
 * Exercises warp visits on one host started with Vault, a 1-second countdown with a sound, a
 * 30-second cooldown, and a safe-location search of one attempt that treats LAVA as dangerous.
 * Tests type commands, await messages, read balances from the host's economy, and read or write
 * the SQLite database directly. The Recorder listener appends one line per plug-in event to EVENTS
 * and is registered only in the paid-visit test. The host, database and players persist across
 * tests, so each test uses fresh player and warp names.
 */
package org.bralevan.axoplayerwarps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.bralevan.axoplayerwarps.api.AxoPlayerWarpsProvider;
import org.bralevan.axoplayerwarps.api.RequirementResult;
import org.bralevan.axoplayerwarps.event.PlayerWarpPaymentEvent;
import org.bralevan.axoplayerwarps.event.PlayerWarpPreTeleportEvent;
import org.bralevan.axoplayerwarps.event.PlayerWarpTeleportEvent;
import org.bralevan.axoplayerwarps.event.PlayerWarpVisitEvent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.ConsoleHost;

/** P7 (visit|warp) on the host with Vault, a 1 s countdown and a 30 s cooldown. */
class VisitTest {
    @TempDir
    static Path folder;
    static ConsoleHost host;
    /**
     * Handlers may add on the host's thread while the test thread reads, hence a concurrent list.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() {
        // max-attempts 1 and LAVA as the only listed dangerous block are what the unsafe-target
        // test relies on.
        host = HostFixture.start(folder, true, "teleport.yml",
                "delay-seconds: 1\ncooldown-seconds: 30\ncountdown:\n  sound: block.note_block.pling\nsafe-location:\n  max-attempts: 1\n  dangerous-blocks: [LAVA]\n");
        host.await("AxoPlayerWarps enabled.", HostFixture.TIMEOUT);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Each handler appends one line, so EVENTS keeps the order in which the plug-in fired the
     * events.
     */
    public static final class Recorder implements Listener {
        @EventHandler
        public void pre(PlayerWarpPreTeleportEvent event) {
            EVENTS.add("pre " + event.player().getName());
        }

        @EventHandler
        public void payment(PlayerWarpPaymentEvent event) {
            EVENTS.add("payment " + event.amount().toPlainString() + " " + event.currencyId());
        }

        @EventHandler
        public void teleport(PlayerWarpTeleportEvent event) {
            EVENTS.add("teleport " + event.warp().name());
        }

        @EventHandler
        public void visit(PlayerWarpVisitEvent event) {
            EVENTS.add("visit " + event.warp().name());
        }
    }

    private static String expect(String text, String... lines) {
        return HostFixture.expect(host, text, lines);
    }

    private static double balance(Player player) {
        return host.economy().getBalance(player);
    }

    /**
     * Polls every 50 ms until the condition holds, failing after TIMEOUT; used for values the
     * plug-in writes later, such as visit counts and refunds.
     */
    private static void eventually(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + HostFixture.TIMEOUT.toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("condition not met within " + HostFixture.TIMEOUT);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Writes straight to the database file, so a warp the plug-in already holds in memory keeps
     * its old values until it is reloaded.
     */
    private static void sql(String statement) {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("database.db"))) {
            connection.createStatement().executeUpdate(statement);
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Returns -1 when no warp has the name; the name is concatenated into the SQL, so it must not
     * contain a quote.
     */
    private static long visits(String warp) {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("database.db"));
             ResultSet rs = connection.createStatement().executeQuery("SELECT visits FROM warps WHERE name = '" + warp + "'")) {
            return rs.next() ? rs.getLong(1) : -1;
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Test
    void paidVisitCountsDownPaysTheBankLessCommissionRecordsAndStartsCooldown() throws InterruptedException {
        // host.sync runs the registration on the server thread; from here on, EVENTS records every
        // warp event.
        host.sync(() -> Bukkit.getPluginManager().registerEvents(new Recorder(), host.plugin()));
        expect("[bob] Warp shop created.", "join alice", "join bob", "bob: /pwarp create shop");
        // Bob sets the price to 10 and alice is given 50.
        expect("[bob] Warp price changed.", "bob: /pwarp price shop 10", "money alice 50");
        host.clearOutput();
        host.line("alice: /pwarp visit shop");
        // The 1-second countdown shows on the action bar and as a subtitle under an empty title,
        // then plays the configured sound.
        assertEquals("[alice actionbar] Teleporting in 1s", host.await("[alice actionbar]", HostFixture.TIMEOUT));
        assertEquals("[alice title]  | Teleporting in 1s", host.await("[alice title]", HostFixture.TIMEOUT));
        assertEquals("[alice sound] minecraft:block.note_block.pling", host.await("[alice sound]", HostFixture.TIMEOUT));
        host.await("[alice] Teleported to shop.", HostFixture.TIMEOUT);
        // Alice paid the price once: 50 - 10 = 40.
        assertEquals(40.0, balance(host.player("alice")));
        assertEquals(List.of("pre alice", "payment 10.0000 vault", "teleport shop", "visit shop"), EVENTS);
        // The bank holds the price less a commission: 10 paid and 9.5000 banked, a commission of
        // 0.5.
        assertEquals("[bob] Warp bank: 9.5000 (1 transactions)", expect("[bob] Warp bank", "bob: /pwarp bank shop"));
        // The visit count is written to the database after the teleport, so it is polled rather
        // than read once.
        eventually(() -> visits("shop") == 1);
        expect("[bob] shop | Owner: bob | Visits: 1", "bob: /pwarp info shop");
        String cooldown = expect("before teleporting again", "alice: /pwarp warp shop");
        // The same visit through the warp alias within 30 s is refused; the remaining time shows
        // 29 or 30 s depending on elapsed time, and no second charge is made.
        assertTrue(cooldown.matches("\\[alice] Wait (29|30)s before teleporting again\\."), cooldown);
        assertEquals(40.0, balance(host.player("alice")));
    }

    @Test
    void refusesSuspendedPrivateBlacklistedAndUnlistedVisitors() {
        expect("[olga] Warp plaza created.", "join olga", "join dan", "join erin", "olga: /pwarp create plaza");
        expect("[console] Estado del warp cambiado.", "console: /pwarpadmin suspend plaza");
        // A suspended warp is refused, then visibility and the blacklist are each tried in turn.
        expect("[dan] This warp cannot be visited right now.", "dan: /pwarp visit plaza");
        expect("[console] Estado del warp cambiado.", "console: /pwarpadmin unsuspend plaza");
        expect("[olga] Warp visibility changed.", "olga: /pwarp private plaza");
        expect("[dan] This warp is private.", "dan: /pwarp visit plaza");
        expect("[olga] Warp visibility changed.", "olga: /pwarp public plaza");
        expect("[olga] Access list updated.", "olga: /pwarp blacklist add plaza dan");
        expect("[dan] You are not allowed to visit this warp.", "dan: /pwarp visit plaza");
        expect("[olga] Access list updated.", "olga: /pwarp blacklist remove plaza dan");
        // The whitelist only limits warps whose visibility is WHITELIST, which no command sets:
        // it is set in the database and the cached warp dropped through a favorite.
        expect("[olga] Access list updated.", "olga: /pwarp whitelist add plaza erin");
        sql("UPDATE warps SET visibility = 'WHITELIST' WHERE name = 'plaza'");
        expect("[olga] Warp added to your favorites.", "olga: /pwarp favorite plaza");
        expect("[dan] You are not allowed to visit this warp.", "dan: /pwarp visit plaza");
        // Once visibility is WHITELIST, only erin, who is on the list, gets in.
        expect("[erin] Teleported to plaza.", "erin: /pwarp visit plaza");
    }

    @Test
    void countdownCancelledByMoveDamageAttackOrQuitRefundsThePayment() throws InterruptedException {
        expect("[paul] Warp market created.", "join paul", "paul: /pwarp create market");
        expect("[paul] Warp price changed.", "paul: /pwarp price market 10");
        for (String name : List.of("mia", "ned", "oli", "quin")) {
            // Each gets exactly the price of 10, so a balance back at 10 after a cancel shows the
            // refund.
            expect("[host] " + name + " has $10.00", "join " + name, "money " + name + " 10");
        }
        Player mia = host.player("mia");
        Player quin = host.player("quin");
        expect("[mia actionbar]", "mia: /pwarp visit market");
        expect("[mia] Teleport cancelled because you moved.", "move mia 1.5 64 0.5");
        // The next visit starts before the cancelled one ends and is refunded; the server thread is
        // held until then, so the new visit cannot teleport before the damage reaches its session.
        expect("[mia actionbar]", "money mia 10", "mia: /pwarp visit market");
        host.sync(() -> {
            eventually(() -> balance(mia) == 10.0);
            host.line("damage mia");
            return null;
        });
        host.await("[mia] Teleport cancelled because you took damage.", HostFixture.TIMEOUT);
        // Two visits typed at once: the second is refused, not charged.
        expect("[ned] You are already teleporting.", "ned: /pwarp visit market", "ned: /pwarp visit market");
        expect("[ned] You are already teleporting.", "ned: /pwarp visit market");
        expect("[ned] Teleport cancelled because you took damage.", "damage ned");
        expect("[oli actionbar]", "oli: /pwarp visit market");
        // Attacking another player cancels oli's countdown.
        expect("[oli] Teleport cancelled because you attacked.", "attack oli paul");
        expect("[quin actionbar]", "quin: /pwarp visit market");
        // Quitting cancels quin's countdown; the refund is checked through the economy below.
        expect("[host] quin left", "quit quin");
        for (String name : List.of("ned", "oli")) {
            // ned and oli each also get a plain cancelled line, with their balance back to the 10
            // they were given.
            host.await("[" + name + "] Teleport cancelled.", HostFixture.TIMEOUT);
            assertEquals(10.0, balance(host.player(name)), name);
        }
        eventually(() -> balance(mia) == 20.0 && balance(quin) == 10.0);
        // No paid visit completed, so nothing reached the bank.
        assertEquals("[paul] Warp bank: 0 (0 transactions)", expect("[paul] Warp bank", "paul: /pwarp bank market"));
    }

    @Test
    void crossWorldVisitCompletesAloneButAWorldChangeDuringCountdownCancels() {
        // rob joins in world_nether, so lair is there; sam's visit crosses worlds, and the world
        // change caused by the visit itself does not cancel it.
        expect("[rob] Warp lair created.", "join rob world_nether", "join sam", "join tom", "rob: /pwarp create lair");
        expect("[sam] Teleported to lair.", "sam: /pwarp visit lair");
        assertTrue(host.output().contains("[sam] teleported to world_nether 0.5 64.0 0.5"), host.output()::toString);
        assertTrue(host.output().stream().noneMatch(line -> line.startsWith("[sam] Teleport cancelled")), host.output()::toString);
        expect("[tom actionbar]", "tom: /pwarp visit lair");
        host.clearOutput();
        // Any other teleport into another world during tom's countdown counts as a world change,
        // which cancels it and prints both cancel lines.
        host.sync(() -> host.player("tom").teleportAsync(new Location(host.server().getWorld("world_nether"), 40.5, 64, 0.5),
                PlayerTeleportEvent.TeleportCause.PLUGIN));
        host.await("[tom] Teleport cancelled because you changed world.", HostFixture.TIMEOUT);
        host.await("[tom] Teleport cancelled.", HostFixture.TIMEOUT);
        assertTrue(host.output().stream().noneMatch(line -> line.startsWith("[tom] Teleported to")), host.output()::toString);
    }

    @Test
    void unsafeTargetLandsOnASafeSpotNearbyOrIsRefused() {
        expect("[uma] Warp pit created.", "join uma", "join vic", "join wes", "join xena", "move uma 200.5 64 200.5", "uma: /pwarp create pit");
        expect("[wes] Warp lava created.", "move wes 300.5 64 300.5", "wes: /pwarp create lava");
        // With the block under pit set to air, vic lands at y 63.0 instead of 64, so the plug-in
        // moved the target to a nearby spot it judged safe.
        expect("= AIR", "block world 200 63 200 AIR");
        expect("[vic] Teleported to pit.", "vic: /pwarp visit pit");
        assertTrue(host.output().contains("[vic] teleported to world 200.5 63.0 200.5"), host.output()::toString);
        expect("= LAVA", "block world 300 63 300 LAVA");
        // With lava under the target and one attempt allowed, no safe spot is found and the visit
        // is refused.
        expect("[xena] No safe location was found near this warp.", "xena: /pwarp visit lava");
    }

    @Test
    void apiRequirementDeniesTheVisitBeforePayment() {
        // Denies only yara, using the access-denied message key, and allows everyone else.
        AxoPlayerWarpsProvider.api().registerRequirement("visit-test", (player, warp) -> player.getName().equals("yara")
                ? RequirementResult.deny("teleport.access-denied") : RequirementResult.allow());
        expect("[zed] Warp gate created.", "join zed", "join yara", "zed: /pwarp create gate");
        expect("[zed] Warp price changed.", "zed: /pwarp price gate 10", "money yara 10");
        expect("[yara] You are not allowed to visit this warp.", "yara: /pwarp visit gate");
        // Balance still 10 and no action bar line: the requirement is checked before both the
        // charge and the countdown.
        assertEquals(10.0, balance(host.player("yara")));
        assertTrue(host.output().stream().noneMatch(line -> line.startsWith("[yara actionbar]")), host.output()::toString);
    }
}
