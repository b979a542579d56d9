/*
 * Runs player commands for access lists, favorites, ratings and reports on one host with zero
 * teleport delay and cooldown. Results are checked three ways: messages awaited in the output,
 * warps read back through the API, and rows read directly from the plug-in's SQLite file
 * database.db in the data folder. The host and database persist across the class, so each test
 * uses its own owner, visitor and warp names. Assertions made right after an awaited message rely
 * on the plug-in having written its change by the time that message prints.
 */
package org.bralevan.axoplayerwarps;

import static org.bralevan.axoplayerwarps.HostFixture.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bralevan.axoplayerwarps.api.AxoPlayerWarpsProvider;
import org.bralevan.axoplayerwarps.model.Warp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.ConsoleHost;

/** P15-P18: access lists, favourites, ratings and reports, typed by players. */
class SocialTest {
    @TempDir
    static Path folder;
    static ConsoleHost host;

    @BeforeAll
    static void start() {
        // Zero delay and cooldown let a visit finish at once and be repeated in the same test.
        host = HostFixture.start(folder, false, "teleport.yml", "delay-seconds: 0\ncooldown-seconds: 0\n");
        host.await("AxoPlayerWarps enabled.", HostFixture.TIMEOUT);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** The owner creates the warp; the visitor joins too. */
    private static void warp(String owner, String visitor, String name) {
        // The two joins and the create go in one batch, and only the creation message is awaited.
        expect(host, "[" + owner + "] Warp " + name + " created.", "join " + owner, "join " + visitor, owner + ": /pwarp create " + name);
    }

    private static Warp stored(String name) {
        // Blocks on the API future; orElseThrow fails the test if no warp has that name.
        return AxoPlayerWarpsProvider.api().getWarp(name).join().orElseThrow();
    }

    /** Rows of the plug-in's SQLite file, columns joined by '|'. */
    private static List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        // Opens a new connection for each call; try-with-resources closes the result set and the
        // connection.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("database.db"));
             ResultSet result = connection.createStatement().executeQuery(sql)) {
            while (result.next()) {
                List<String> columns = new ArrayList<>();
                // JDBC columns are 1-based. A report by paul with reason OTHER and an empty
                // comment gives paul|OTHER|.
                for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
                    columns.add(result.getString(column));
                }
                rows.add(String.join("|", columns));
            }
        }
        return rows;
    }

    @Test
    void whitelistAndBlacklistChangeTheAccessLists() throws SQLException {
        warp("wendy", "wes", "gate");
        expect(host, "[wendy] opened \"Whitelist\"", "wendy: /pwarp whitelist gate");
        expect(host, "Add: /pwarp whitelist add gate", "inv wendy");
        expect(host, "[wendy] Access list updated.", "wendy: /pwarp whitelist add gate wes");
        // The query has no warp filter and returns exactly wes, since only this test in the class
        // writes the whitelist table.
        assertEquals(List.of("wes"), rows("SELECT player_name FROM warp_whitelist"));
        expect(host, "[wendy] Access list updated.", "wendy: /pwarp whitelist remove gate wes");
        assertEquals(List.of(), rows("SELECT player_name FROM warp_whitelist"));

        expect(host, "[wendy] Access list updated.", "wendy: /pwarp blacklist add gate wes");
        // While wes is on the blacklist his visit is refused; after removal the same visit
        // succeeds.
        expect(host, "[wes] You are not allowed to visit this warp.", "wes: /pwarp visit gate");
        expect(host, "[wendy] Access list updated.", "wendy: /pwarp blacklist remove gate wes");
        expect(host, "[wes] Teleported to gate.", "wes: /pwarp visit gate");
        // Only the owner may change a warp's lists, so the visitor is refused.
        expect(host, "[wes] You do not own that warp.", "wes: /pwarp blacklist add gate wendy");
    }

    @Test
    void favoriteIsCountedOnceAndUnfavoriteRemovesIt() {
        warp("fay", "finn", "garden");
        expect(host, "[finn] Warp added to your favorites.", "finn: /pwarp favorite garden");
        // A second favorite still reports success, but the stored count stays at 1.
        expect(host, "[finn] Warp added to your favorites.", "finn: /pwarp favorite garden");
        assertEquals(1, stored("garden").favorites());
        expect(host, "[finn] Warp removed from your favorites.", "finn: /pwarp unfavorite garden");
        assertEquals(0, stored("garden").favorites());
    }

    @Test
    void ratingRangeOwnWarpAndChangedRating() {
        warp("olga", "oscar", "mill");
        // The range is 1 to 5 inclusive: 0 and 6 are both refused.
        expect(host, "[oscar] The rating must be between 1 and 5.", "oscar: /pwarp rate mill 0");
        expect(host, "[oscar] The rating must be between 1 and 5.", "oscar: /pwarp rate mill 6");
        expect(host, "[olga] You cannot rate your own warp.", "olga: /pwarp rate mill 5");
        // The refused attempts stored nothing, so the count is still zero.
        assertEquals(0, stored("mill").rating().totalRatings());

        expect(host, "[oscar] Thanks! Your rating was saved.", "oscar: /pwarp rate mill 5");
        // A later rating by the same player replaces the first: 5 then 3 gives an average of 3.00
        // from one rating, not 4.00 from two.
        expect(host, "[oscar] Thanks! Your rating was saved.", "oscar: /pwarp rate mill 3");
        expect(host, "[oscar] mill | Owner: olga | Visits: 0 | Rating: 3.00", "oscar: /pwarp info mill");
        assertEquals(1, stored("mill").rating().totalRatings());
    }

    @Test
    void reportStoresReasonAndComment() throws SQLException {
        warp("pia", "paul", "pit");
        // The first word after the warp is the reason, stored as SCAM, and the remaining words
        // form the comment.
        expect(host, "[paul] Report sent. Thank you.", "paul: /pwarp report pit scam takes your items");
        // Unknown reasons are filed as OTHER (ReportReason.parse).
        expect(host, "[paul] Report sent. Thank you.", "paul: /pwarp report pit nonsense");
        // ORDER BY reason puts OTHER before SCAM; the unknown reason was stored with an empty
        // comment.
        assertEquals(List.of("paul|OTHER|", "paul|SCAM|takes your items"),
            rows("SELECT reporter_name, reason, comment FROM warp_reports ORDER BY reason"));
        // The admin count is 2, both reports of this test, since no other test in the class files
        // reports.
        expect(host, "[console] Denuncias abiertas: 2", "console: /pwarpadmin reports");
    }
}
