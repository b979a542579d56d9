/*
 * Checks the rules applied when a warp is created, on one Vault host whose config sets a cost, a
 * height limit, a blocked world, approval and a limit of one. teleport.yml treats LAVA as
 * dangerous and security.yml lets confirmations expire after one second. Each test uses its own
 * player, so balances and limits do not interfere.
 */
package org.bralevan.axoplayerwarps;

import static org.bralevan.axoplayerwarps.HostFixture.expect;
import static org.bralevan.axoplayerwarps.HostFixture.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bralevan.axoplayerwarps.event.PlayerWarpPreCreateEvent;
import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpStatus;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.ConsoleHost;

/** Create costs 5 (Vault), needs approval, is refused in world_nether and above y 80. */
class CreateRulesTest {
    @TempDir
    static Path folder;
    static ConsoleHost host;

    @BeforeAll
    static void start() {
        // True gives the host a Vault economy, which balance reads through host.economy().
        host = HostFixture.start(folder, true,
                "config.yml", "warps:\n  create-cost: 5\n  max-height: 80\n  require-approval: true\n"
                        + "  blocked-worlds: [world_nether]\nlimits:\n  default: 1\n",
                "teleport.yml", "safe-location:\n  dangerous-blocks: [LAVA]\n",
                "security.yml", "confirmation-timeout-seconds: 1\n");
        host.await("AxoPlayerWarps enabled.", HostFixture.TIMEOUT);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static double balance(String player) {
        return host.economy().getBalance(host.player(player));
    }

    @Test
    void createChargesCostAndWaitsForApproval() {
        // 12 minus the create cost of 5 leaves the 7 checked below.
        expect(host, "c1 has $12.00", "join c1", "money c1 12");
        expect(host, "[c1] Warp c1home created.", "move c1 7.5 64 -2.5", "c1: /pwarp create c1home");
        Warp warp = find("c1home").orElseThrow();
        assertEquals(WarpStatus.PENDING_APPROVAL, warp.status());
        assertEquals(host.player("c1").getUniqueId(), warp.ownerUuid());
        // The stored X is the player's exact position, 7.5, not a rounded block.
        assertEquals(7.5, warp.location().x());
        assertEquals(7.0, balance("c1"));
    }

    @Test
    void namePolicy() {
        expect(host, "[c2] The name must have at least 3 characters.", "join c2", "c2: /pwarp create ab");
        // 25 letters, one past the maximum of 24.
        expect(host, "[c2] The name can have at most 24 characters.", "c2: /pwarp create abcdefghijklmnopqrstuvwxy");
        expect(host, "[c2] The name may only contain letters, numbers, _ and -.", "c2: /pwarp create bad.name");
        expect(host, "[c2] Usage: /pwarp create <name>", "c2: /pwarp create");
    }

    @Test
    void worldHeightAndGroundRules() {
        // Joining with a world argument puts c3 in world_nether, which blocked-worlds lists.
        expect(host, "[c3] Warps cannot be created in this world.", "join c3 world_nether", "c3: /pwarp create c3home");
        // y 81 is above max-height 80.
        expect(host, "[c3] Warps cannot be created at this height.", "move c3 0.5 81 0.5 world", "c3: /pwarp create c3home");
        // At y 78 the height rule passes and the safety check refuses instead.
        expect(host, "[c3] This location is not safe.", "move c3 0.5 78 0.5", "c3: /pwarp create c3home");
        // LAVA under the player's feet is one of the configured dangerous blocks.
        expect(host, "[c3] This location is not safe.", "block world 30 63 30 LAVA", "move c3 30.5 64 30.5",
                "c3: /pwarp create c3home");
        assertTrue(find("c3home").isEmpty());
    }

    @Test
    void limitComesFromPermission() {
        expect(host, "c4 has $20.00", "join c4", "money c4 20");
        expect(host, "[c4] Warp c4one created.", "c4: /pwarp create c4one");
        // limits.default is 1; granting axoplayerwarps.limit.2 raises it to 2, and each message
        // shows the limit in force.
        expect(host, "[c4] You have reached your warp limit (1).", "c4: /pwarp create c4two");
        expect(host, "[c4] Warp c4two created.", "grant c4 axoplayerwarps.limit.2", "c4: /pwarp create c4two");
        expect(host, "[c4] You have reached your warp limit (2).", "c4: /pwarp create c4three");
        // Two creations at 5 each take 20 down to 10; refused attempts cost nothing.
        assertEquals(10.0, balance("c4"));
    }

    /**
     * Registered in the cost test and left in place, it cancels the pre-create of c5vetoed.
     */
    public static final class Veto implements Listener {
        @EventHandler
        public void onPreCreate(PlayerWarpPreCreateEvent event) {
            if (event.warp().name().equals("c5vetoed")) {
                event.setCancelled(true);
            }
        }
    }

    @Test
    void costIsRequiredAndRefundedWhenPreCreateIsCancelled() {
        // c5 has no money yet, so the cost of 5 refuses creation.
        expect(host, "[c5] You do not have enough money.", "join c5", "c5: /pwarp create c5home");
        host.sync(() -> Bukkit.getPluginManager().registerEvents(new Veto(), host.plugin()));
        expect(host, "c5 has $8.00", "money c5 8");
        expect(host, "[c5] Warp creation was cancelled.", "c5: /pwarp create c5vetoed");
        assertTrue(find("c5vetoed").isEmpty());
        // The 5 taken for creation comes back when the pre-create is cancelled, leaving 8.
        assertEquals(8.0, balance("c5"));
    }

    @Test
    void confirmationsRunOnceCanBeCancelledAndExpire() throws InterruptedException {
        expect(host, "c6 has $5.00", "join c6", "money c6 5");
        expect(host, "[c6] Warp c6home created.", "c6: /pwarp create c6home");
        // cancel drops the pending delete, so the following confirm finds nothing.
        expect(host, "[c6] Action cancelled.", "c6: /pwarp delete c6home", "c6: /pwarp cancel");
        expect(host, "[c6] You have nothing to confirm, or it has expired.", "c6: /pwarp confirm");
        expect(host, "[c6] Type /pwarp confirm", "c6: /pwarp delete c6home");
        // Sleeps just past the one-second confirmation timeout.
        Thread.sleep(1_100);
        expect(host, "[c6] You have nothing to confirm, or it has expired.", "c6: /pwarp confirm");
        assertTrue(find("c6home").isPresent());
        expect(host, "[c6] Type /pwarp confirm", "c6: /pwarp delete c6home");
        expect(host, "[c6] Warp c6home deleted.", "c6: /pwarp confirm");
        // A confirmation runs once; a second confirm finds nothing.
        expect(host, "[c6] You have nothing to confirm, or it has expired.", "c6: /pwarp confirm");
        assertTrue(find("c6home").isEmpty());
    }
}
