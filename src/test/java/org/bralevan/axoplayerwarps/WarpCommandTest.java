/*
 * Drives the plugin end to end through a console host by feeding it script lines (join, move,
 * click, hand, grant, tab, and player commands such as "p3: /pwarp set p3home") and waiting for
 * the player-tagged reply each step should print. After that reply, most tests read the stored
 * warp back through HostFixture.find to check that the command changed the model and not only the
 * message. One host, one temporary folder and one database serve the whole class. Each test
 * therefore uses its own player and warp names, and those that need a warp create it first.
 */
package org.bralevan.axoplayerwarps;

import static org.bralevan.axoplayerwarps.HostFixture.expect;
import static org.bralevan.axoplayerwarps.HostFixture.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.bralevan.axoplayerwarps.model.Warp;
import org.bralevan.axoplayerwarps.model.WarpVisibility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.ConsoleHost;

class WarpCommandTest {
    @TempDir
    static Path folder;
    static ConsoleHost host;

    @BeforeAll
    static void start() {
        // The extra security.yml caps descriptions at three lines and blocks the word spam;
        // descriptionIsCheckedAgainstSecurityOrOpensEditor depends on both values.
        host = HostFixture.start(folder, false, "security.yml",
                "descriptions:\n  max-lines: 3\nfilter:\n  blocked-description-words: [spam]\n");
        // Tests send commands only once the plugin reports it is enabled.
        host.await("AxoPlayerWarps enabled.", HostFixture.TIMEOUT);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Fails the calling test when no live warp has that name.
     */
    private static Warp warp(String name) {
        return find(name).orElseThrow();
    }

    /** Joins the player and creates the warp where the player stands. */
    private static void created(String player, String name) {
        expect(host, "[" + player + "] Warp " + name + " created.", "join " + player, player + ": /pwarp create " + name);
    }

    @Test
    void menuOpensMainMenuAndBypassOpensItForAnotherPlayer() {
        expect(host, "[p1a] opened \"Player warps\"", "join p1a", "p1a: /pwarp");
        expect(host, "[p1a] opened \"Player warps\"", "p1a: /pwarp open");
        // With the bypass permission p1a opens the menu for p1b, so the reply is tagged with p1b,
        // not p1a.
        expect(host, "[p1b] opened \"Player warps\"", "join p1b", "grant p1a axoplayerwarps.admin.bypass", "p1a: /pwarp menu p1b");
    }

    @Test
    void setCreatesThenMovesOwnWarp() {
        expect(host, "[p3] Warp p3home created.", "join p3", "p3: /pwarp set p3home");
        // A second set on an existing own warp moves it instead of creating another.
        expect(host, "[p3] Warp p3home moved to your location.", "move p3 12.5 64 3.5", "p3: /pwarp set p3home");
        assertEquals(12.5, warp("p3home").location().x());
    }

    @Test
    void deleteSoftDeletesAfterConfirm() throws Exception {
        created("p4", "p4home");
        // Deleting only asks for confirmation; the warp stays findable until confirm.
        expect(host, "[p4] Type /pwarp confirm to proceed or /pwarp cancel to abort.", "p4: /pwarp delete p4home");
        assertTrue(find("p4home").isPresent());
        expect(host, "[p4] Warp p4home deleted.", "p4: /pwarp confirm");
        assertTrue(find("p4home").isEmpty());
        // Reads the SQLite file directly: the warp is gone for find, but its row remains, marked
        // DELETED with a positive deleted_at.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("database.db"));
             ResultSet row = db.createStatement().executeQuery("SELECT status, deleted_at FROM warps WHERE name = 'p4home'")) {
            assertTrue(row.next());
            assertEquals("DELETED", row.getString(1));
            assertTrue(row.getLong(2) > 0);
        }
    }

    @Test
    void renameChangesTheName() {
        created("p5", "p5old");
        expect(host, "[p5] Warp renamed to p5new.", "p5: /pwarp rename p5old p5new");
        assertTrue(find("p5old").isEmpty());
        assertEquals("p5", warp("p5new").ownerName());
    }

    @Test
    void relocateMovesWarpToPlayer() {
        created("p6", "p6home");
        expect(host, "[p6] Warp p6home moved to your location.", "move p6 20.5 64 -7.5", "p6: /pwarp relocate p6home");
        assertEquals(20.5, warp("p6home").location().x());
        assertEquals(-7.5, warp("p6home").location().z());
    }

    @Test
    void infoShowsWarpDetails() {
        created("p8", "p8home");
        expect(host, "[p8] p8home | Owner: p8 | Visits: 0 | Rating: 0.00", "p8: /pwarp info p8home");
    }

    @Test
    void editorAndSettingsMenusActOnTheWarp() {
        created("p9", "p9home");
        expect(host, "[p9] opened \"Editing p9home\"", "p9: /pwarp edit p9home");
        // Slot 11 of the editor switches the new warp from PUBLIC to PRIVATE; slot 10 of the
        // settings menu makes it PUBLIC again.
        expect(host, "[p9] Warp visibility changed.", "click p9 11");
        assertEquals(WarpVisibility.PRIVATE, warp("p9home").visibility());
        expect(host, "[p9] opened \"Settings of p9home\"", "p9: /pwarp settings p9home");
        expect(host, "[p9] Warp p9home is now open to visitors.", "click p9 10");
        assertEquals(WarpVisibility.PUBLIC, warp("p9home").visibility());
    }

    @Test
    void iconTakesItemInHandAndResetClearsIt() {
        created("p10", "p10home");
        // With nothing in hand the command only asks for an item. After "hand p10 DIAMOND" the
        // icon data is non-blank, and reseticon stores an empty string.
        expect(host, "[p10] Hold the item you want to use as icon.", "p10: /pwarp icon p10home");
        expect(host, "[p10] Warp icon changed.", "hand p10 DIAMOND", "p10: /pwarp icon p10home");
        assertFalse(warp("p10home").iconData().isBlank());
        expect(host, "[p10] Warp icon reset.", "p10: /pwarp reseticon p10home");
        assertEquals("", warp("p10home").iconData());
    }

    @Test
    void descriptionIsCheckedAgainstSecurityOrOpensEditor() {
        created("p11", "p11home");
        // The pipe separates lines, giving two description lines.
        expect(host, "[p11] Warp description updated.", "p11: /pwarp description p11home Nice view|Come by");
        assertEquals(List.of("Nice view", "Come by"), warp("p11home").description());
        // Four lines exceed the max-lines limit of 3.
        expect(host, "[p11] The description has too many lines.", "p11: /pwarp description p11home a|b|c|d");
        // "SPAM" is refused though the blocked word is "spam", so the filter ignores case.
        expect(host, "[p11] The description contains a blocked word.", "p11: /pwarp description p11home buy SPAM here");
        // Both refused edits left the earlier description unchanged.
        assertEquals(List.of("Nice view", "Come by"), warp("p11home").description());
        expect(host, "[p11] opened \"Description of p11home\"", "p11: /pwarp description p11home");
    }

    @Test
    void categorySetsIdOrOpensCategoriesMenu() {
        created("p12", "p12home");
        expect(host, "[p12] Warp category changed.", "p12: /pwarp category p12home farms");
        assertEquals("farms", warp("p12home").categoryId());
        expect(host, "[p12] opened \"Categories\"", "p12: /pwarp category p12home");
        // Gives any late reply time to print, so the next assertion proves that opening the menu
        // without an id changed nothing.
        host.line("wait 300");
        assertFalse(host.output().contains("[p12] Warp category changed."));
    }

    @Test
    void priceAndCurrencyChangeEachOther() {
        created("p13", "p13home");
        expect(host, "[p13] Warp price changed.", "p13: /pwarp price p13home 12.5");
        expect(host, "[p13] Warp currency changed.", "p13: /pwarp currency p13home free");
        // Uses compareTo because equals on BigDecimal would also compare scale; changing the
        // currency kept the price.
        assertEquals(0, new BigDecimal("12.5").compareTo(warp("p13home").price()));
        assertEquals("free", warp("p13home").currencyId());
    }

    @Test
    void visibilityOpenAndClose() {
        created("p14", "p14home");
        expect(host, "[p14] Warp visibility changed.", "p14: /pwarp private p14home");
        assertEquals(WarpVisibility.PRIVATE, warp("p14home").visibility());
        expect(host, "[p14] Warp visibility changed.", "p14: /pwarp public p14home");
        assertEquals(WarpVisibility.PUBLIC, warp("p14home").visibility());
        // close and open set the same visibility field as private and public.
        expect(host, "[p14] Warp p14home is now closed to visitors.", "p14: /pwarp close p14home");
        assertEquals(WarpVisibility.PRIVATE, warp("p14home").visibility());
        expect(host, "[p14] Warp p14home is now open to visitors.", "p14: /pwarp open p14home");
        assertEquals(WarpVisibility.PUBLIC, warp("p14home").visibility());
    }

    @Test
    void transferAfterConfirmTellsTheNewOwner() {
        created("p20a", "p20home");
        expect(host, "[p20a] Transfer p20home to p20b? Type /pwarp confirm to proceed.",
                "join p20b", "p20a: /pwarp transfer p20home p20b");
        // Nothing changes until the owner confirms.
        assertEquals("p20a", warp("p20home").ownerName());
        // Clearing the output makes the next awaits match only replies to this confirm.
        host.clearOutput();
        host.line("p20a: /pwarp confirm");
        host.await("[p20a] Warp p20home transferred to p20b.", HostFixture.TIMEOUT);
        host.await("[p20b] p20a gave you the warp p20home.", HostFixture.TIMEOUT);
        assertEquals("p20b", warp("p20home").ownerName());
        // The owner UUID moves along with the name.
        assertEquals(host.player("p20b").getUniqueId(), warp("p20home").ownerUuid());
    }

    @Test
    void helpLanguageAndTabCompletion() {
        expect(host, "[p22] AxoPlayerWarps - player commands", "join p22", "p22: /pwarp help");
        // The language switches the replies: es gives the Spanish texts, en the English ones.
        expect(host, "[p22] Idioma cambiado a es.", "p22: /pwarp language es");
        expect(host, "[p22] Ese warp no existe.", "p22: /pwarp info nowhere");
        expect(host, "[p22] Language set to en.", "p22: /pwarp language en");
        expect(host, "[p22] That warp does not exist.", "p22: /pwarp info nowhere");
        // An unknown or missing code prints the usage.
        expect(host, "[p22] Usage: /pwarp language <es|en|ru>", "p22: /pwarp language xx");
        expect(host, "[p22] Usage: /pwarp language <es|en|ru>", "p22: /pwarp language");
        // expect returns the whole output line that matched, so the assertion checks every
        // suggestion. A prefix narrows to create, a warp argument shows a placeholder, and
        // whitelist offers add and remove.
        assertEquals("[p22 tab] create", expect(host, "[p22 tab]", "tab p22 /pwarp cr"));
        assertEquals("[p22 tab] <warp>", expect(host, "[p22 tab]", "tab p22 /pwarp info "));
        assertEquals("[p22 tab] add, remove", expect(host, "[p22 tab]", "tab p22 /pwarp whitelist "));
    }
}
