/*
 * Checks the public API and events as an outside plug-in sees them. One host serves every test;
 * the API is read from AxoPlayerWarpsProvider after the enable message, and a Recorder listener
 * registered through host.sync adds each fired event to the shared fired set as warp name and
 * class. Tests use distinct player and warp names because data persists between them. Recorder
 * also cancels some actions, which the last test relies on.
 */
package org.bralevan.axoplayerwarps;

import static org.bralevan.axoplayerwarps.HostFixture.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axoplayerwarps.api.AxoPlayerWarpsAPI;
import org.bralevan.axoplayerwarps.api.AxoPlayerWarpsProvider;
import org.bralevan.axoplayerwarps.economy.CurrencyProvider;
import org.bralevan.axoplayerwarps.economy.EconomyResult;
import org.bralevan.axoplayerwarps.event.*;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.ConsoleHost;

/**
 * X1-X3: the API and events as another plug-in uses them. registerCategory and registerMenuAction
 * are exercised in MenuTest (M2, M3), registerRequirement in VisitTest.
 */
class ApiTest {
    @TempDir
    static Path folder;
    static ConsoleHost host;
    static AxoPlayerWarpsAPI api;
    /**
     * Concurrent set, since the listener adds from the host's thread while assertions read from
     * the test thread.
     */
    static final Set<String> fired = ConcurrentHashMap.newKeySet();

    @BeforeAll
    static void start() {
        host = HostFixture.start(folder, false, "teleport.yml", "delay-seconds: 0\ncooldown-seconds: 0\n");
        host.await("AxoPlayerWarps enabled.", HostFixture.TIMEOUT);
        api = AxoPlayerWarpsProvider.api();
        // Registration goes through host.sync so it runs on the host's server thread.
        host.sync(() -> Bukkit.getPluginManager().registerEvents(new Recorder(), host.plugin()));
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Records every PlayerWarp*Event by warp and class; vetoes warps named veto* and visits to sealed. */
    public static final class Recorder implements Listener {
        /**
         * The key is the warp name plus the simple class name, e.g. plaza:PlayerWarpRateEvent,
         * which the events test shortens to Rate.
         */
        private static void record(AbstractPlayerWarpEvent event) {
            fired.add(event.warp().name() + ":" + event.getClass().getSimpleName());
        }

        /**
         * Cancelling the pre-create for any name starting with veto makes that creation fail.
         */
        @EventHandler public void on(PlayerWarpPreCreateEvent e) { record(e); e.setCancelled(e.warp().name().startsWith("veto")); }
        @EventHandler public void on(PlayerWarpCreateEvent e) { record(e); }
        @EventHandler public void on(PlayerWarpDeleteEvent e) { record(e); }
        @EventHandler public void on(PlayerWarpFavoriteEvent e) { record(e); }
        @EventHandler public void on(PlayerWarpOwnerChangeEvent e) { record(e); }
        @EventHandler public void on(PlayerWarpPaymentEvent e) { record(e); }
        /**
         * Cancelling the pre-teleport for sealed leaves the visitor where they stand.
         */
        @EventHandler public void on(PlayerWarpPreTeleportEvent e) { record(e); e.setCancelled(e.warp().name().equals("sealed")); }
        @EventHandler public void on(PlayerWarpPriceChangeEvent e) { record(e); }
        @EventHandler public void on(PlayerWarpRateEvent e) { record(e); }
        @EventHandler public void on(PlayerWarpReportEvent e) { record(e); }
        @EventHandler public void on(PlayerWarpSuspendEvent e) { record(e); }
        @EventHandler public void on(PlayerWarpTeleportEvent e) { record(e); }
        @EventHandler public void on(PlayerWarpVisibilityChangeEvent e) { record(e); }
        @EventHandler public void on(PlayerWarpVisitEvent e) { record(e); }
    }

    /** An in-memory currency; every player starts with 100. */
    static final class Gems implements CurrencyProvider {
        /**
         * Keyed by player name; a missing entry reads as 100 through of, so no setup is needed per
         * player.
         */
        final ConcurrentHashMap<String, BigDecimal> balances = new ConcurrentHashMap<>();
        /**
         * Set by the test thread and read during deposits, hence volatile.
         */
        volatile boolean refuseDeposits;

        BigDecimal of(OfflinePlayer player) { return balances.getOrDefault(player.getName(), BigDecimal.valueOf(100)); }
        @Override public String id() { return "gems"; }
        @Override public String displayName() { return "Gems"; }
        @Override public boolean available() { return true; }
        @Override public BigDecimal balance(OfflinePlayer player) { return of(player); }
        /**
         * Refuses without touching the balance when it would go below zero, e.g. 20 against a
         * price of 40.
         */
        @Override public EconomyResult withdraw(OfflinePlayer player, BigDecimal amount) {
            if (of(player).compareTo(amount) < 0) {
                return EconomyResult.failure("poor");
            }
            balances.put(player.getName(), of(player).subtract(amount));
            return EconomyResult.ok();
        }
        /**
         * While refuseDeposits is set every deposit fails, which drives the bank refund check.
         */
        @Override public EconomyResult deposit(OfflinePlayer player, BigDecimal amount) {
            if (refuseDeposits) {
                return EconomyResult.failure("locked");
            }
            balances.put(player.getName(), of(player).add(amount));
            return EconomyResult.ok();
        }
        @Override public String format(BigDecimal amount) { return amount + " gems"; }
    }

    @Test
    void apiFindsCreatesTeleportsFavoritesAndDeletes() {
        host.line("join ava");
        host.line("join abe");
        // createWarp runs through sync and its future is joined, so the warp exists before the
        // lookups.
        Warp created = host.sync(() -> api.createWarp(host.player("ava"), "apihome")).join();
        // Lookup by name ignores case: APIHOME finds apihome.
        assertEquals(created.id(), api.getWarp("APIHOME").join().orElseThrow().id());
        assertEquals("apihome", api.getWarp(created.id()).join().orElseThrow().name());
        // The owner query returns a map, so its values are listed by name.
        assertEquals(List.of("apihome"), api.getWarpsByOwner(host.player("ava").getUniqueId(), 1, 10).join()
            .values().stream().map(Warp::name).toList());

        expect(host, "[host] abe moved", "move abe 20 64 20");
        // Clearing output makes the await below match only this teleport.
        host.clearOutput();
        host.sync(() -> api.teleport(host.player("abe"), created)).join();
        // The warp sits at ava's join spot, 0.5 64.0 0.5 in world.
        host.await("[abe] teleported to world 0.5 64.0 0.5", HostFixture.TIMEOUT);

        // addFavorite returns true only the first time; the repeat returns false and the count
        // stays 1.
        assertTrue(api.addFavorite(host.player("abe"), created).join());
        assertFalse(api.addFavorite(host.player("abe"), created).join());
        assertEquals(1, api.getWarp("apihome").join().orElseThrow().favorites());

        host.sync(() -> api.deleteWarp(host.player("ava"), created)).join();
        // Deletion removes the warp for both name and id lookups.
        assertTrue(api.getWarp("apihome").join().isEmpty());
        assertTrue(api.getWarp(created.id()).join().isEmpty());
    }

    @Test
    void registeredCurrencyChargesPaidVisits() {
        Gems gems = new Gems();
        // Registering makes the id gems selectable by /pwarp currency.
        api.registerCurrency(gems);
        expect(host, "[gus] Warp mine created.", "join gus", "join gil", "gus: /pwarp create mine");
        expect(host, "[gus] Warp price changed.", "gus: /pwarp price mine 40");
        expect(host, "[gus] Warp currency changed.", "gus: /pwarp currency mine gems");
        expect(host, "[gil] Teleported to mine.", "gil: /pwarp visit mine");
        // gil starts at 100 and pays 40, leaving 60; compareTo ignores BigDecimal scale.
        assertEquals(0, new BigDecimal(60).compareTo(gems.of(host.player("gil"))));
        expect(host, "[gil] Teleported to mine.", "gil: /pwarp visit mine");
        // After two visits 20 remains, below the price of 40, so the third visit is refused and
        // the balance stays 20.
        expect(host, "[gil] You do not have enough money.", "gil: /pwarp visit mine");
        assertEquals(0, new BigDecimal(20).compareTo(gems.of(host.player("gil"))));
        // A withdrawal whose payment to the owner fails puts the money back into the bank.
        String bank = expect(host, "[gus] Warp bank", "gus: /pwarp bank mine");
        gems.refuseDeposits = true;
        expect(host, "[gus] The warp bank does not have enough money.", "gus: /pwarp bank mine withdraw 10");
        // Only the text before " (" is compared, which leaves out the transaction count in
        // parentheses.
        assertEquals(bank.split(" \\(")[0], expect(host, "[gus] Warp bank", "gus: /pwarp bank mine").split(" \\(")[0]);
    }

    @Test
    void eventsReachListenersAndCancellingStopsTheAction() {
        // evan is opped so he can run the admin suspend.
        expect(host, "[eve] Warp plaza created.", "join eve", "join eli", "join evan", "op evan", "eve: /pwarp create plaza");
        expect(host, "[eve] Warp price changed.", "eve: /pwarp price plaza 5");
        expect(host, "[eve] Warp visibility changed.", "eve: /pwarp public plaza");
        // With a price of 5 this visit fires Payment besides PreTeleport, Teleport and Visit.
        expect(host, "[eli] Teleported to plaza.", "eli: /pwarp visit plaza");
        expect(host, "[eli] Warp added to your favorites.", "eli: /pwarp favorite plaza");
        expect(host, "[eli] Thanks! Your rating was saved.", "eli: /pwarp rate plaza 4");
        expect(host, "[eli] Report sent. Thank you.", "eli: /pwarp report plaza other");
        expect(host, "[evan] Warp status changed.", "evan: /pwarpadmin suspend plaza");
        // The transfer waits for confirm and fires OwnerChange; eli then deletes as the new owner,
        // also through confirm.
        expect(host, "[eve] Transfer plaza to eli?", "eve: /pwarp transfer plaza eli");
        expect(host, "[eli] eve gave you the warp plaza.", "eve: /pwarp confirm");
        expect(host, "[eli] Type /pwarp confirm", "eli: /pwarp delete plaza");
        expect(host, "[eli] Warp plaza deleted.", "eli: /pwarp confirm");
        // Gives the last events time to reach the recorder before the set is read.
        host.line("wait 200");
        // Filtering on plaza: and stripping prefix and suffix gives short names, compared as a set
        // so order and repeats do not count.
        assertEquals(Set.of("PreCreate", "Create", "PriceChange", "VisibilityChange", "PreTeleport", "Payment",
                "Teleport", "Visit", "Favorite", "Rate", "Report", "Suspend", "OwnerChange", "Delete"),
            Set.copyOf(fired.stream().filter(name -> name.startsWith("plaza:"))
                .map(name -> name.replace("plaza:PlayerWarp", "").replace("Event", "")).toList()));

        // The veto listener cancels names starting with veto, so nothing is stored.
        expect(host, "[eve] Warp creation was cancelled.", "eve: /pwarp create vetoed");
        assertTrue(api.getWarp("vetoed").join().isEmpty());
        expect(host, "[eve] Warp sealed created.", "eve: /pwarp create sealed");
        expect(host, "[host] eli moved", "move eli 20 64 20");
        // The sealed pre-teleport is cancelled, and where confirms eli is still at 20 64 20.
        expect(host, "[eli] Teleport cancelled.", "eli: /pwarp visit sealed");
        expect(host, "[host] eli is at world 20.0 64.0 20.0", "where eli");
    }
}
