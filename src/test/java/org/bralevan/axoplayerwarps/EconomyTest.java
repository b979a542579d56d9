/*
 * Each test starts its own host on a fresh TempDir with a chosen Vault flag and economy.yml, and
 * AfterEach stops whichever host was started last. Balances are read through the host's Vault
 * economy as doubles.
 */
package org.bralevan.axoplayerwarps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bralevan.axoplayerwarps.api.AxoPlayerWarpsProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.ConsoleHost;

/** P19 (bank) and E1 (currencies); a create cost of 25 and no countdown on every host. */
class EconomyTest {
    @TempDir
    Path folder;
    ConsoleHost host;

    /**
     * Stores the host in the field used by stop and the helpers; a test that starts twice must
     * stop the first host itself.
     */
    private ConsoleHost start(Path dataFolder, boolean vault, String economy) {
        host = HostFixture.start(dataFolder, vault, "teleport.yml", "delay-seconds: 0\ncooldown-seconds: 0\n",
                "config.yml", "warps:\n  create-cost: 25\n", "economy.yml", economy);
        host.await("AxoPlayerWarps enabled.", HostFixture.TIMEOUT);
        return host;
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    private String expect(String text, String... lines) {
        return HostFixture.expect(host, text, lines);
    }

    private double balance(String player) {
        return host.economy().getBalance(host.player(player));
    }

    @Test
    void bankWithdrawalTakesItsCommissionAndPaysTheOwner() {
        // A 10 percent commission is charged on each withdrawal from the warp bank.
        start(folder, true, "taxes:\n  withdrawal-commission-percent: 10\n");
        // bob gets exactly the 25 create cost, so he holds 0 after creating.
        expect("[bob] Warp shop created.", "join bob", "join alice", "money bob 25", "bob: /pwarp create shop");
        expect("[bob] Warp price changed.", "bob: /pwarp price shop 20", "money alice 20");
        expect("[alice] Teleported to shop.", "alice: /pwarp visit shop");
        // The 20 visit fee reaches the bank as 19.
        assertEquals("[bob] Warp bank: 19.0000 (1 transactions)", expect("[bob] Warp bank", "bob: /pwarp bank shop"));
        expect("[bob] Money withdrawn from the warp bank.", "bob: /pwarp bank shop withdraw 10");
        // bob receives the 10 he asked for; the bank pays 10 plus its 1 commission, so 19 falls to
        // 8.
        assertEquals(10.0, balance("bob"));
        assertEquals("[bob] Warp bank: 8.0000 (2 transactions)", expect("[bob] Warp bank", "bob: /pwarp bank shop"));
        // 8 plus its 0.8 commission exceeds the 8 left.
        expect("[bob] The warp bank does not have enough money.", "bob: /pwarp bank shop withdraw 8");
        assertEquals(10.0, balance("bob"));
        // "all" pays out what leaves room for its commission: 7.2727 and 0.7273 make the 8.
        expect("[bob] Money withdrawn from the warp bank.", "bob: /pwarp bank shop withdraw all");
        // 17.2727 is the 10 already held plus 8 divided by 1.1, rounded to four decimals.
        assertEquals(17.2727, balance("bob"), 1e-9);
        assertEquals("[bob] Warp bank: 0.0000 (3 transactions)", expect("[bob] Warp bank", "bob: /pwarp bank shop"));
        // Only the owner may withdraw, whatever the amount.
        expect("[alice] You do not own that warp.", "alice: /pwarp bank shop withdraw all");
    }

    @Test
    void vaultChargesCreateCostAndVisitsUnlessTheCurrencyIsUnavailable() {
        start(folder, true, "enabled: true\n");
        // 10 is below the 25 cost, so nothing is charged or created.
        expect("[carl] You do not have enough money.", "join carl", "join dina", "money carl 10", "carl: /pwarp create stall");
        assertEquals(10.0, balance("carl"));
        assertTrue(AxoPlayerWarpsProvider.api().getWarp("stall").join().isEmpty());
        expect("[carl] Warp stall created.", "money carl 15", "carl: /pwarp create stall");
        // 15 more makes 25, all taken by the create cost.
        assertEquals(0.0, balance("carl"));
        expect("[carl] Warp price changed.", "carl: /pwarp price stall 20", "money dina 5");
        // 5 is below the price of 20, and the refused visit takes nothing.
        expect("[dina] You do not have enough money.", "dina: /pwarp visit stall");
        assertEquals(5.0, balance("dina"));
        // PlayerPoints is not installed: the points currency resolves to free.
        expect("[carl] Warp currency changed.", "carl: /pwarp currency stall points");
        // The currency id is stored even though it resolves to free.
        assertEquals("points", AxoPlayerWarpsProvider.api().getWarp("stall").join().orElseThrow().currencyId());
        expect("[dina] Teleported to stall.", "dina: /pwarp visit stall");
        assertEquals(5.0, balance("dina"));
    }

    @Test
    void everythingIsFreeWhenTheEconomyIsDisabledOrVaultIsAbsent() {
        // With the economy disabled prices are still accepted, but no money moves and the warp's
        // currency is free.
        start(folder, true, "enabled: false\n");
        expect("[erik] Warp fair created.", "join erik", "join fay", "erik: /pwarp create fair");
        expect("[erik] Warp price changed.", "erik: /pwarp price fair 20", "money fay 5");
        expect("[fay] Teleported to fair.", "fay: /pwarp visit fair");
        assertEquals(5.0, balance("fay"));
        assertEquals(0.0, balance("erik"));
        assertEquals("free", AxoPlayerWarpsProvider.api().getWarp("fair").join().orElseThrow().currencyId());
        // The first host is stopped here because start overwrites the field that AfterEach stops.
        host.stop();

        // A subfolder gives the second host its own data; it starts without Vault.
        start(folder.resolve("novault"), false, "enabled: true\n");
        host.await("Vault not found; Vault currency disabled.", HostFixture.TIMEOUT);
        expect("[gus] Warp dock created.", "join gus", "join hal", "gus: /pwarp create dock");
        expect("[gus] Warp price changed.", "gus: /pwarp price dock 20");
        expect("[hal] Teleported to dock.", "hal: /pwarp visit dock");
    }
}
