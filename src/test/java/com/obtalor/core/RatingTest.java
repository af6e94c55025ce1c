/*
 * Tests of rating through the rp command and the event store: the saved event and its
 * announcement, rejected input, the top list, weighted averages, snapshots and ring detection.
 * Most cases save events directly with ServerRun.rate and read results from the player service.
 */
package com.obtalor.core;

import com.obtalor.api.event.PlayerRatingChangeEvent;
import com.obtalor.api.event.PlayerWeightCalculateEvent;
import com.obtalor.core.event.RatingGivenEvent;
import com.obtalor.core.security.graph.GraphAnalyzer;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RatingTest {

    @Test
    void ratingAPlayerSavesTheEventAndAnnouncesTheNewRating(@TempDir Path folder) throws Exception {
        try (ServerRun run = new ServerRun(folder)) {
            CompletableFuture<PlayerRatingChangeEvent> change = new CompletableFuture<>();
            // The future completes with the first rating-change event, so the test can wait for it
            // with a timeout.
            run.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void on(PlayerRatingChangeEvent event) {
                    change.complete(event);
                }
            }, run.plugin);
            Instant before = Instant.now();

            run.type("join Steve", "Steve /rp rate Alex 5 pvp");
            run.awaitConsole("[Steve] [ObtaLor] Rated PVP");
            PlayerRatingChangeEvent event = change.get(10, TimeUnit.SECONDS);
            assertEquals("Alex_UUID_MOCK", event.getPlayerUuid());
            assertEquals(5.0, event.getNewRating());

            RatingGivenEvent saved = run.plugin.getEventStore().getEventsForPlayer("Alex_UUID_MOCK").join().get(0);
            assertEquals(PluginStartTest.uuid("Steve"), saved.getGiverUuid());
            assertEquals(5, saved.getRating());
            assertEquals("PVP", saved.getCategory());
            // The stored timestamp must fall between the start of the test and now.
            assertFalse(saved.getTimestamp().isBefore(before) || saved.getTimestamp().isAfter(Instant.now()));
        }
    }

    @Test
    void ratingErrorsAreAnsweredWithoutSaving(@TempDir Path folder) throws Exception {
        try (ServerRun run = new ServerRun(folder)) {
            run.type("join Steve", "join Bob");
            String console = run.console();
            // The bare line comes from the console, not a player, and must print nothing at all.
            run.type("rp rate Alex 5");
            assertEquals(console, run.console());

            // A missing rating gets the usage line, while 0 and x both get the range message.
            // Steve's final valid line is answered with a wait, and none of the four lines stores
            // an event.
            run.type("Steve /rp rate Alex", "Steve /rp rate Alex 0", "Bob /rp rate Alex x", "Steve /rp rate Alex 5");
            assertTrue(run.console().contains("[Steve] /rp top [category] | /rp <action> <player> <1-5> [category]"));
            assertTrue(run.console().matches("(?s).*\\[Steve] Rating 1-5 only\\.\n\\[Bob] Rating 1-5 only\\.\n\\[Steve] Wait \\d+s\\..*"));
            assertEquals(0, run.sql("SELECT COUNT(*) FROM rp_events"));

            // Without the table the next save fails; the test expects a SEVERE log and no Rated
            // confirmation.
            run.sql("DROP TABLE rp_events");
            run.type("join Carl", "Carl /rp rate Alex 5");
            run.awaitConsole("[SEVERE] [ObtaLorCore] Скрытая ошибка при сохранении события!");
            assertFalse(run.console().contains("Rated"));
        }
    }

    @Test
    void topListsTenBestOfTheCategory(@TempDir Path folder) throws Exception {
        try (ServerRun run = new ServerRun(folder)) {
            // Player i gets i + 1 fives and one 1, so a higher i has a higher mean.
            for (int i = 0; i <= 10; i++) {
                run.rate("P" + i + "_UUID_MOCK", "giver", 1, "PVP");
                for (int n = 0; n <= i; n++) run.rate("P" + i + "_UUID_MOCK", "giver", 5, "PVP");
            }
            run.rate("Q_UUID_MOCK", "giver", 5, "GENERAL");

            // The lowercase pvp matches PVP. BUILD has no ratings at all.
            run.type("rp top pvp", "rp top build");
            StringBuilder expected = new StringBuilder("=== 🏆 Hall of Fame: PVP ===\n");
            for (int place = 1; place <= 10; place++) {
                int i = 11 - place;
                expected.append(place).append(". P").append(i).append(" - ").append(String.format("%.2f", (5.0 * (i + 1) + 1) / (i + 2))).append('\n');
            }
            expected.append("=== 🏆 Hall of Fame: BUILD ===\nNo ratings yet.");
            assertTrue(run.console().contains(expected), run.console());
        }
    }

    @Test
    void weightsFollowAgeTrustPastRatingsAndListeners(@TempDir Path folder) throws Exception {
        try (ServerRun run = new ServerRun(folder)) {
            run.rate("T", "A", 5, "GENERAL");
            run.rate("T", "B", 1, "GENERAL");
            // Equal weights give the plain mean (5 + 1) / 2 = 3.
            assertEquals(3.0, rating(run), 1e-9);

            run.sql("INSERT INTO rp_first_joins VALUES (?, ?)", "A", Timestamp.from(Instant.now().minus(30, ChronoUnit.DAYS)));
            // A's 30-day row changes the weights: (0.5 + 0.01) / (0.1 + 0.01) ≈ 4.64.
            assertEquals((5 * 0.1 * 1.0 + 1 * 0.1 * 0.1) / (0.1 * 1.0 + 0.1 * 0.1), rating(run), 1e-9);

            // Twenty ratings given raise B's base weight from 0.1 to 0.2.
            for (int i = 0; i < 19; i++) run.rate("X", "B", 3, "GENERAL");
            // B has now given 1 + 19 = 20 ratings: (0.5 + 0.02) / (0.1 + 0.02) ≈ 4.33.
            assertEquals((5 * 0.1 * 1.0 + 1 * 0.2 * 0.1) / (0.1 * 1.0 + 0.2 * 0.1), rating(run), 1e-9);

            // One confirmed complaint over A's one rating leaves A no trust.
            run.sql("INSERT INTO rp_complaints VALUES (?, TRUE)", "A");
            // With A's weight at zero, only B's rating of 1 counts.
            assertEquals(1.0, rating(run), 1e-9);

            run.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void on(PlayerWeightCalculateEvent event) {
                    // Setting every weight to 1.0 brings back the plain mean of 3.
                    event.setWeight(1.0);
                }
            }, run.plugin);
            assertEquals(3.0, rating(run), 1e-9);
        }
    }

    @Test
    void aSnapshotIsWrittenAtTheFiftiethEvent(@TempDir Path folder) throws Exception {
        try (ServerRun run = new ServerRun(folder)) {
            // Forty-nine events stay below the threshold, so calculating the overall rating writes
            // no snapshot.
            for (int i = 0; i < 49; i++) run.rate("S", "giver", 4, "GENERAL");
            run.plugin.getPlayerService().calculateRating("S", "SIMPLE_AVERAGE", "all").join();
            assertEquals(0, run.sql("SELECT COUNT(*) FROM rp_snapshots"));
            run.rate("S", "giver", 4, "PVP");
            // A rating of one category is not the player's rating, so it takes no snapshot.
            run.plugin.getPlayerService().calculateRating("S", "SIMPLE_AVERAGE", "GENERAL").join();
            assertEquals(0, run.sql("SELECT COUNT(*) FROM rp_snapshots"));
            run.plugin.getPlayerService().calculateRating("S", "SIMPLE_AVERAGE", "all").join();
            assertEquals(1, run.sql("SELECT COUNT(*) FROM rp_snapshots WHERE aggregate_id = ? AND version = 50", "S"));
        }
    }

    @Test
    void aRingOfHighRatingsIsPenalised(@TempDir Path folder) throws Exception {
        try (ServerRun run = new ServerRun(folder)) {
            // Reads the saved ratings through the plug-in's database service.
            GraphAnalyzer graph = new GraphAnalyzer(run.plugin.getDatabaseService());
            run.rate("B", "A", 5, "GENERAL");
            run.rate("A", "B", 4, "GENERAL");
            run.rate("D", "C", 5, "GENERAL");
            run.rate("C", "D", 3, "GENERAL");
            // Mutual ratings of 5 and 4 draw a penalty weight of 0.2, while 5 and 3 leave the
            // weight at 1.0.
            assertEquals(0.2, graph.getClusterPenaltyWeight("A", "B"));
            assertEquals(1.0, graph.getClusterPenaltyWeight("C", "D"));
        }
    }

    private static double rating(ServerRun run) {
        // T's GENERAL rating with the SIMPLE_AVERAGE method, waited for.
        return run.plugin.getPlayerService().calculateRating("T", "SIMPLE_AVERAGE", "GENERAL").join();
    }
}
