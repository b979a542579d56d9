/*
 * Starts one console host for the whole class, with teleport delay and cooldown set to zero and
 * menus/whitelist.yml replaced by a generated menu whose slots each hold one action line. Tests
 * type player commands, clicks and inventory dumps as host input lines. They pass by awaiting
 * expected output lines or by matching substrings of the dump. The host and its data folder
 * persist across tests, so each test uses its own player and warp names and narrows browse results
 * with searches such as sx or pg. The click, inv and create helpers clear the output first, so an
 * await only matches lines printed after that step.
 */
package org.bralevan.axoplayerwarps;

import static org.bralevan.axoplayerwarps.HostFixture.expect;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.kyori.adventure.text.Component;

import org.bralevan.axoplayerwarps.api.AxoPlayerWarpsProvider;
import org.bralevan.axoplayerwarps.model.Category;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.ConsoleHost;

/** P21, M1-M3: browse commands, the menus reached from the main menu, and every menu action id. */
class MenuTest {
    /** Slot i of the test menu runs line i; it replaces menus/whitelist.yml, opened by /pwarp whitelist <warp>. */
    private static final List<String> ACTIONS = List.of("[open-menu] sorting", "[close]", "[back]",
        "[player] pwarp info {warp}", "[console] pwarpadmin info {warp}", "[message] warp.opened",
        "[broadcast] <gold>Come to {warp}", "[sound] ui_button_click 0.5 2", "[teleport-warp] {warp}",
        "[create-warp] %player_name%", "[delete-warp] %player_name%", "[cancel]", "[confirm]",
        "[edit-warp] {warp}", "[toggle-setting] pwarp private {warp}", "[search] {warp}", "[sort] name_desc",
        "[browse-sort] newest", "[browse-category] shops", "[browse-clear]", "[favorite] {warp}",
        "[unfavorite] {warp}", "[rate] {warp} 5", "[browse-page] 1", "[shout] hello {warp}",
        "[sound] entity.experience_orb.pickup");

    @TempDir
    static Path folder;
    static ConsoleHost host;

    @BeforeAll
    static void start() {
        // Builds one item per action: index 3, for example, becomes item a3 in slot 3 with
        // ['[player] pwarp info {warp}'] under the key any. The 26 actions take slots 0 to 25 of
        // the 3-row (27-slot) menu. Each action is wrapped in single quotes in YAML flow style, so
        // an action must not itself contain a single quote.
        String menu = "inventories:\n  whitelist:\n    title: Actions\n    rows: 3\n    items:\n"
            + IntStream.range(0, ACTIONS.size()).mapToObj(slot -> "      a" + slot + ": {slot: " + slot
                + ", material: STONE, actions: {any: ['" + ACTIONS.get(slot) + "']}}\n").collect(Collectors.joining());
        // Arguments after the vault flag are path and text pairs; zero delay and cooldown let the
        // tests teleport repeatedly with no countdown or wait.
        host = HostFixture.start(folder, false, "teleport.yml", "delay-seconds: 0\ncooldown-seconds: 0\n",
            "menus/whitelist.yml", menu);
        // Waits for the enable message so that no test types a command before enabling has
        // finished.
        host.await("AxoPlayerWarps enabled.", HostFixture.TIMEOUT);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Clicks, checks the item stayed in the menu, and waits for the text (if any). */
    private static void click(String player, int slot, String type, String text) {
        // The output is cleared before the click, so the took check below sees only lines printed
        // by this click.
        host.clearOutput();
        host.line("click " + player + " " + slot + " " + type);
        // The check runs right after the line is typed, so it covers output printed during the
        // click itself; any line with " took " fails the test.
        assertTrue(host.output().stream().noneMatch(line -> line.contains(" took ")), "an item left the menu");
        // A null text skips the wait, for clicks that print nothing.
        if (text != null) {
            host.await(text, HostFixture.TIMEOUT);
        }
    }

    /** The open inventory as printed by the host. */
    private static String inv(String player) {
        // Returns the whole output captured since the inv line, joined by newlines, so callers
        // match slot lines such as slot 0: ENDER_PEARL x1 "sxbeta".
        expect(host, "[" + player + " inv]", "inv " + player);
        return String.join("\n", host.output());
    }

    private static void create(String player, String... warps) {
        host.line("join " + player);
        // The unlimited limit permission lets one player own many warps; browsePagesHold45Warps
        // creates 46.
        host.line("grant " + player + " axoplayerwarps.limit.unlimited");
        // Cleared once, before all creates, so every confirmation stays in the captured output for
        // the awaits below.
        host.clearOutput();
        for (String warp : warps) {
            host.line(player + ": /pwarp create " + warp);
        }
        for (String warp : warps) {
            host.await("[" + player + "] Warp " + warp + " created.", HostFixture.TIMEOUT);
        }
    }

    @Test
    void searchAndSortCommandsRefreshBrowse() {
        // Only sxalpha and sxbeta contain sx, so the browse has one page and other1 must be
        // absent.
        create("sam", "sxalpha", "sxbeta", "other1");
        expect(host, "[sam] Searching warps for sx.", "sam: /pwarp search sx");
        host.await("[sam] opened \"Warps (1/1)\"", HostFixture.TIMEOUT);
        // The sort mode is accepted in any case, name_desc here and NAME_ASC below, and is
        // reported in upper case.
        expect(host, "[sam] Warps are now sorted by NAME_DESC.", "sam: /pwarp sort name_desc");
        host.await("[sam] opened", HostFixture.TIMEOUT);
        String shown = inv("sam");
        // In NAME_DESC order sxbeta comes first in slot 0 and sxalpha second.
        assertTrue(shown.contains("slot 0: ENDER_PEARL x1 \"sxbeta\"") && shown.contains("slot 1: ENDER_PEARL x1 \"sxalpha\""), shown);
        assertFalse(shown.contains("other1"), shown);
        expect(host, "[sam] Warps are now sorted by NAME_ASC.", "sam: /pwarp sort NAME_ASC");
        host.await("[sam] opened", HostFixture.TIMEOUT);
        assertTrue(inv("sam").contains("slot 0: ENDER_PEARL x1 \"sxalpha\""));
        // Resetting the search brings back other1, created by the same player.
        expect(host, "[sam] Search cleared.", "sam: /pwarp search reset");
        host.await("[sam] opened", HostFixture.TIMEOUT);
        assertTrue(inv("sam").contains("\"other1\""));
        // An unknown mode prints the usage line, which lists the modes starting with RANDOM and
        // TRENDING.
        expect(host, "[sam] Usage: /pwarp sort <RANDOM, TRENDING,", "sam: /pwarp sort bogus");
    }

    @Test
    void browsePagesHold45Warps() {
        // Names pg01 to pg46 are zero-padded so name order equals number order: pg09 sorts before
        // pg10.
        create("pat", IntStream.rangeClosed(1, 46).mapToObj(index -> String.format("pg%02d", index)).toArray(String[]::new));
        expect(host, "[pat] opened", "pat: /pwarp sort name_asc");
        // 46 warps at 45 per page make 2 pages: slots 0 to 44 hold pg01 to pg45 and pg46 goes to
        // page 2.
        expect(host, "[pat] opened \"Warps (1/2)\"", "pat: /pwarp search pg");
        String first = inv("pat");
        assertTrue(first.contains("slot 44: ENDER_PEARL x1 \"pg45\"") && !first.contains("pg46"), first);
        // Slot 53, the last of a six-row menu, moves to the next page; a second click on the last
        // page reopens page 2 rather than going past it.
        click("pat", 53, "left", "[pat] opened \"Warps (2/2)\"");
        assertTrue(inv("pat").contains("slot 0: ENDER_PEARL x1 \"pg46\""));
        click("pat", 53, "left", "[pat] opened \"Warps (2/2)\"");
        // Slot 45 moves back one page.
        click("pat", 45, "left", "[pat] opened \"Warps (1/2)\"");
        expect(host, "[pat] opened \"Actions\"", "pat: /pwarp whitelist pg01");
        // The browse opened by this action shows Warps (2/2), so the player's search for pg is
        // still applied after the detour through the Actions menu.
        click("pat", ACTIONS.indexOf("[browse-page] 1"), "left", "[pat] opened \"Warps (2/2)\"");
    }

    @Test
    void mainMenuReachesBrowseCategoriesAndMyWarps() {
        create("mia", "miapub", "miapriv");
        // miapriv is made private and miapub placed in shops; the search mia keeps the later
        // browse to this player's warps.
        expect(host, "[mia] Warp visibility changed.", "mia: /pwarp private miapriv");
        expect(host, "[mia] Warp category changed.", "mia: /pwarp category miapub shops");
        expect(host, "[mia] opened \"Warps", "mia: /pwarp search mia");
        expect(host, "[mia] opened \"Player warps\"", "mia: /pwarp");
        String main = inv("mia");
        // The main menu holds the browse, categories and my warps buttons at slots 10, 11 and 12.
        assertTrue(main.contains("slot 10: COMPASS") && main.contains("slot 11: BOOKSHELF") && main.contains("slot 12: ENDER_CHEST"), main);
        host.line("hand mia STONE");
        click("mia", 27, "left", null); // the held item, in the player's own rows
        // A shift-left click on the compass also opens the browse; private miapriv is left out of
        // it.
        click("mia", 10, "shift_left", "[mia] opened \"Warps (1/1)\"");
        String browse = inv("mia");
        assertTrue(browse.contains("slot 0: ENDER_PEARL x1 \"miapub\"") && !browse.contains("miapriv"), browse);
        // Clicking a warp item teleports at once because the delay is zero.
        click("mia", 0, "left", "[mia] Teleported to miapub.");

        expect(host, "[mia] opened \"Player warps\"", "mia: /pwarp");
        // My warps lists the owner's private warp; a right click on it opens its editor.
        click("mia", 12, "left", "[mia] opened \"My warps (1/1)\"");
        assertTrue(inv("mia").contains("\"miapriv\""));
        click("mia", 0, "right", "[mia] opened \"Editing mia");

        expect(host, "[mia] opened \"Player warps\"", "mia: /pwarp");
        click("mia", 11, "left", "[mia] opened \"Categories\"");
        // Slot 11 of Categories is shops; its listing holds only miapub, shown by the absence of
        // any slot 1 line.
        click("mia", 11, "left", "[mia] opened \"Category shops (1/1)\"");
        String category = inv("mia");
        assertTrue(category.contains("slot 0: ENDER_PEARL x1 \"miapub\"") && !category.contains("slot 1:"), category);
        // Slot 47 changes the sort and reopens the category listing, which then shows NEWEST; slot
        // 49 goes back to Categories.
        click("mia", 47, "left", "[mia] opened \"Category shops");
        assertTrue(inv("mia").contains("NEWEST"));
        click("mia", 49, "left", "[mia] opened \"Categories\"");
    }

    @Test
    void categoriesMenuShowsConfiguredAndApiCategories() {
        // Registered through the API before any player acts; the 16 among the arguments matches
        // slot 16, where the category appears beside the configured shops with its lore after the
        // bar.
        AxoPlayerWarpsProvider.api().registerCategory(new Category("mines", "Mines", "IRON_PICKAXE", 0,
            List.of("Deep mines."), "#888888", 16, "", 10, true));
        create("cleo", "cleomine");
        // The category command with no category name opens the Categories picker for that warp,
        // and clicking an entry assigns it.
        expect(host, "[cleo] opened \"Categories\"", "cleo: /pwarp category cleomine");
        String menu = inv("cleo");
        assertTrue(menu.contains("slot 11: CHEST x1 \"Shops\"") && menu.contains("slot 16: IRON_PICKAXE x1 \"Mines\" | Deep mines."), menu);
        click("cleo", 16, "left", "[cleo] Warp category changed.");
        expect(host, "[cleo] opened \"Player warps\"", "cleo: /pwarp");
        click("cleo", 11, "left", "[cleo] opened \"Categories\"");
        // The API category works like a configured one in the browse path too, listing cleomine.
        click("cleo", 16, "left", "[cleo] opened \"Category mines (1/1)\"");
        assertTrue(inv("cleo").contains("slot 0: ENDER_PEARL x1 \"cleomine\""));
    }

    /** Opens the test menu for moe's warp moeshop and clicks the slot of the action. */
    private static void act(String action, String text) {
        // Reopens the Actions menu before every click, since many actions close or replace it.
        expect(host, "[moe] opened \"Actions\"", "moe: /pwarp whitelist moeshop");
        click("moe", ACTIONS.indexOf(action), "left", text);
    }

    @Test
    void everyMenuActionRunsFromAButton() {
        // Adds a custom action id: the handler sends the player the argument after context.apply
        // fills its placeholders, so hello {warp} arrives as hello moeshop.
        AxoPlayerWarpsProvider.api().registerMenuAction("shout",
            (context, event, argument) -> context.player().sendMessage(Component.text(context.apply(argument))));
        create("moe", "moeshop");
        act("[open-menu] sorting", "[moe] opened \"Sort warps");
        act("[close]", "[moe] closed the inventory");
        act("[back]", "[moe] opened \"Player warps\"");
        // The player form runs the command as moe and the console form runs it as the console,
        // whose reply is printed with the [console] prefix.
        act("[player] pwarp info {warp}", "[moe] moeshop | Owner: moe");
        act("[console] pwarpadmin info {warp}", "[console] moeshop | Propietario: moe");
        act("[message] warp.opened", "[moe] Warp moeshop is now open to visitors.");
        act("[broadcast] <gold>Come to {warp}", "[moe] Come to moeshop");
        // The short form ui_button_click comes out as minecraft:ui.button.click, and the dotted
        // form below keeps its key with the same prefix.
        act("[sound] ui_button_click 0.5 2", "[moe sound] minecraft:ui.button.click");
        act("[sound] entity.experience_orb.pickup", "[moe sound] minecraft:entity.experience_orb.pickup");
        act("[teleport-warp] {warp}", "[moe] Teleported to moeshop.");
        // %player_name% resolves to moe, so this creates a warp named moe; the first delete of it
        // is cancelled and the second confirmed.
        act("[create-warp] %player_name%", "[moe] Warp moe created.");
        act("[delete-warp] %player_name%", "[moe] Type /pwarp confirm");
        act("[cancel]", "[moe] Action cancelled.");
        act("[delete-warp] %player_name%", "[moe] Type /pwarp confirm");
        act("[confirm]", "[moe] Warp moe deleted.");
        act("[edit-warp] {warp}", "[moe] opened \"Editing moeshop\"");
        act("[favorite] {warp}", "[moe] Warp added to your favorites.");
        act("[unfavorite] {warp}", "[moe] Warp removed from your favorites.");
        // The rate action goes through the same rule as the command, so rating one's own warp is
        // refused.
        act("[rate] {warp} 5", "[moe] You cannot rate your own warp.");
        act("[shout] hello {warp}", "[moe] hello moeshop");
        // The search {warp} action limits the browse to moeshop; the next steps replace the sort
        // shown after Now:, and browse-clear drops the search so Now: moeshop no longer appears.
        act("[search] {warp}", "[moe] opened \"Warps (1/1)\"");
        assertTrue(inv("moe").contains("slot 0: ENDER_PEARL x1 \"moeshop\""));
        act("[sort] name_desc", "[moe] opened \"Warps");
        assertTrue(inv("moe").contains("Now: NAME_DESC"));
        act("[browse-sort] newest", "[moe] opened \"Warps");
        assertTrue(inv("moe").contains("Now: NEWEST"));
        act("[browse-clear]", "[moe] opened \"Warps");
        assertFalse(inv("moe").contains("Now: moeshop"));
        act("[browse-category] shops", "[moe] opened \"Category shops");
        // toggle-setting runs pwarp private for the warp, which replies with the visibility
        // message.
        act("[toggle-setting] pwarp private {warp}", "[moe] Warp visibility changed.");
    }
}
