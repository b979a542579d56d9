/*
 * Drives /pwarpadmin end to end on one console host shared by every test in the class. Each test
 * feeds host lines through expect and checks the stored warp with HostFixture.find. Because the
 * host and its data folder persist from test to test, each test uses its own players and warp
 * names. Teleport delay and cooldown are zero, so a visit moves the player without waiting.
 */
package org.bralevan.axoplayerwarps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.ConsoleHost;

/**
 * /pwarpadmin on the console host, typed by the op "mod"; warps need approval in this class.
 */
class AdminCommandTest {
    /**
     * Static, so the plug-in's data folder outlives each test; the reload test edits files inside
     * it.
     */
    @TempDir
    static Path folder;
    static ConsoleHost host;

    @BeforeAll
    static void start() {
        // False starts the host without Vault, as EconomyTest's start shows; each following pair
        // names a file and its contents, and require-approval keeps new warps PENDING_APPROVAL
        // until approved.
        host = HostFixture.start(folder, false, "teleport.yml", "delay-seconds: 0\ncooldown-seconds: 0\n",
            "config.yml", "warps:\n  require-approval: true\n");
        // mod is made an operator before joining, so every admin line below is typed by an op.
        expect("[host] mod joined", "op mod", "join mod");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Sends each line to the host and returns the output that matches text; logs and list checks
     * read that returned line.
     */
    private static String expect(String text, String... lines) {
        return HostFixture.expect(host, text, lines);
    }

    /**
     * Waits for text without sending anything, for output that follows an earlier command.
     */
    private static String await(String text) {
        return host.await(text, HostFixture.TIMEOUT);
    }

    /** The owner joins and creates the warp, which stays pending until approved when approve is true. */
    private static void warp(String owner, String name, boolean approve) {
        expect("[" + owner + "] Warp " + name + " created.", "join " + owner, owner + ": /pwarp create " + name);
        if (approve) {
            expect("[mod] Warp status changed.", "mod: /pwarpadmin approve " + name);
        }
    }

    /**
     * orElseThrow turns a missing warp into a test failure, so call it only for warps that should
     * exist.
     */
    private static Warp stored(String name) {
        return HostFixture.find(name).orElseThrow();
    }

    @Test
    void refusesPlayersWithoutTheAdminNodeOrTheSubcommandNode() {
        // Without axoplayerwarps.admin the command answers as unknown; with only that node the
        // list subcommand is still refused.
        expect("[rookie] Unknown or incomplete command: pwarpadmin", "join rookie", "rookie: /pwarpadmin list");
        expect("[rookie] You do not have permission to do that.",
            "grant rookie axoplayerwarps.admin", "rookie: /pwarpadmin list");
    }

    @Test
    void listsShowsAndVisitsAnyWarp() {
        warp("ann", "alpha", true);
        // The returned line is kept so the warp names in it can be checked.
        String list = expect("[mod] Warps (", "mod: /pwarpadmin list");
        assertTrue(list.contains("alpha"), list);
        expect("[mod] alpha | Owner: ann | Status: ACTIVE | Visibility: PUBLIC", "mod: /pwarpadmin info alpha");
        expect("[mod] That warp does not exist.", "mod: /pwarpadmin info nowhere");
        expect("[mod] Usage: /pwarpadmin info <warp>", "mod: /pwarpadmin info");
        // mod is moved away first so the teleport shows; alpha was made at ann's join spot, whose
        // X of 0.5 is checked next.
        expect("[mod] Teleported to alpha.", "move mod 40 64 40", "mod: /pwarpadmin visit alpha");
        assertEquals(0.5, host.player("mod").getLocation().getX());
    }

    @Test
    void adminMenuButtonsActOnThatWarp() {
        warp("ben", "beta", false);
        // Opens the admin menu for a still-pending warp; the clicks below address its slots by
        // number.
        expect("[mod] opened \"Admin: beta\"", "mod: /pwarpadmin edit beta");
        // Slot 10 shows the info line; 12, 13 and 14 change the status, each checked against the
        // stored warp.
        expect("[mod] beta | Owner: ben | Status: PENDING_APPROVAL", "click mod 10");
        expect("[mod] Warp status changed.", "click mod 12");
        assertEquals(WarpStatus.ACTIVE, stored("beta").status());
        expect("[mod] Warp status changed.", "click mod 13");
        assertEquals(WarpStatus.SUSPENDED, stored("beta").status());
        expect("[mod] Warp status changed.", "click mod 14");
        assertEquals(WarpStatus.ACTIVE, stored("beta").status());
        // Slot 16 opens the reports menu, whose slot 22 returns to this warp's admin menu.
        expect("[mod] opened \"Reports\"", "click mod 16");
        expect("[mod] opened \"Admin: beta\"", "click mod 22");
        // Slot 18 reloads, and its reply appears as console output.
        expect("[console] AxoPlayerWarps recargado.", "click mod 18");
        // Slot 11 visits the warp; mod is moved away first so the teleport can be seen.
        expect("[mod] Teleported to beta.", "move mod 40 64 40", "click mod 11");
        expect("[mod] opened \"Admin: beta\"", "mod: /pwarpadmin edit beta");
        // In the admin menu itself slot 22 closes the inventory, unlike in the reports menu.
        expect("[mod] closed the inventory", "click mod 22");
    }

    @Test
    void relocatesHandsOverAndDeletesAWarp() {
        warp("gil", "gamma", true);
        // Relocation stores mod's current position, so the X and Z read back are 20 and 30.
        expect("[mod] Warp gamma moved to your location.", "move mod 20 64 30", "mod: /pwarpadmin relocate gamma");
        assertEquals(20.0, stored("gamma").location().x());
        assertEquals(30.0, stored("gamma").location().z());

        expect("[mod] Player not found.", "mod: /pwarpadmin owner gamma nobody");
        // hal joins first so the name resolves to a player.
        expect("[mod] Warp owner changed.", "join hal", "mod: /pwarpadmin owner gamma hal");
        // The old owner's info view already shows the new owner.
        expect("[gil] gamma | Owner: hal |", "gil: /pwarp info gamma");
        assertEquals(host.player("hal").getUniqueId(), stored("gamma").ownerUuid());

        expect("[mod] Warp gamma deleted.", "mod: /pwarpadmin delete gamma");
        // After deletion both the store and the command path report the warp as absent.
        assertTrue(HostFixture.find("gamma").isEmpty());
        expect("[mod] That warp does not exist.", "mod: /pwarpadmin info gamma");
    }

    @Test
    void statusChangesDecideWhetherTheWarpCanBeVisited() {
        warp("dan", "delta", false);
        // An unapproved warp stays pending, and a player's visit is refused.
        expect("[mod] delta | Owner: dan | Status: PENDING_APPROVAL", "mod: /pwarpadmin info delta");
        expect("[eve] This warp cannot be visited right now.", "join eve", "move eve 40 64 40", "eve: /pwarp visit delta");
        expect("[mod] Warp status changed.", "mod: /pwarpadmin approve delta");
        expect("[eve] Teleported to delta.", "eve: /pwarp visit delta");

        expect("[mod] Warp status changed.", "mod: /pwarpadmin suspend delta");
        assertEquals(WarpStatus.SUSPENDED, stored("delta").status());
        // eve is moved away again so the later visit is a fresh teleport.
        expect("[eve] This warp cannot be visited right now.", "move eve 40 64 40", "eve: /pwarp visit delta");
        expect("[mod] Warp status changed.", "mod: /pwarpadmin unsuspend delta");
        expect("[eve] Teleported to delta.", "eve: /pwarp visit delta");

        // deny moves the warp to UNDER_REVIEW, not back to pending.
        expect("[mod] Warp status changed.", "mod: /pwarpadmin deny delta");
        assertEquals(WarpStatus.UNDER_REVIEW, stored("delta").status());
    }

    @Test
    void countsOpenReportsAndAuditLogEntries() {
        warp("fay", "foxtrot", true);
        expect("[mod] Open reports: 0", "mod: /pwarpadmin reports");
        expect("[gus] Report sent. Thank you.", "join gus", "gus: /pwarp report foxtrot spam too many signs");
        expect("[mod] Open reports: 1", "mod: /pwarpadmin reports");

        // The audit count is compared as a difference because earlier tests on the shared host
        // have logged actions too.
        int before = logs();
        expect("[mod] Warp status changed.", "mod: /pwarpadmin suspend foxtrot");
        assertEquals(before + 1, logs());
    }

    private static int logs() {
        String line = expect("[mod] Audit log entries: ", "mod: /pwarpadmin logs");
        // The count is the text after the last space, so "Audit log entries: 7" gives 7.
        return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    @Test
    void reloadRereadsLanguageAndMenuFiles() throws IOException {
        // The anchored regexes rewrite the first indented key line in each file in the data folder
        // before the reload.
        replace("lang/en.yml", "(?m)^  reload: .*$", "  reload: 'Files read again.'");
        replace("menus/main.yml", "(?m)^    title: .*$", "    title: Hub");
        expect("[mod] Files read again.", "mod: /pwarpadmin reload");
        expect("[mod] opened \"Hub\"", "mod: /pwarp");
    }

    /**
     * Only the first match is replaced and the file is written in place, so other keys keep their
     * values.
     */
    private static void replace(String file, String regex, String replacement) throws IOException {
        Path path = folder.resolve(file);
        Files.writeString(path, Files.readString(path).replaceFirst(regex, replacement));
    }

    @Test
    void maintenanceMessagesHelpAndTabCompletion() {
        // These maintenance subcommands only reply with a message.
        expect("[mod] There is nothing to migrate.", "mod: /pwarpadmin migrate");
        expect("[mod] Database settings are in database.yml.", "mod: /pwarpadmin database");
        expect("[mod] Debug mode is set with debug in config.yml.", "mod: /pwarpadmin debug");
        expect("[mod] /pwarpadmin owner <warp> <player> Change the owner.", "mod: /pwarpadmin help");
        // help prints several lines; its heading is awaited after the owner line has matched.
        await("[mod] AxoPlayerWarps - admin commands");
        expect("[mod tab] suspend", "tab mod /pwarpadmin su");
        // A trailing space asks for the next argument, which is offered as the <warp> placeholder.
        expect("[mod tab] <warp>", "tab mod /pwarpadmin info ");
        expect("[mod tab] list, info, visit, edit, delete, relocate, owner, approve, deny, suspend, unsuspend, reports, "
            + "logs, reload, migrate, database, debug", "tab mod /pwarpadmin ");
    }
}
