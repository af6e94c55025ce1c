/*
 * Integration tests that start the plug-in in a temporary folder through ServerRun and reach it
 * mostly through the EchoRPAPI service. They cover ratings by category, transaction commit and
 * rollback, the cache's log file, reward commands, and locale fallback. Each test closes its run
 * with try-with-resources.
 */
package com.obtalor.core;

import com.obtalor.api.EchoRPAPI;
import com.obtalor.api.service.CacheService;
import com.obtalor.api.service.RatingService;
import com.obtalor.core.service.LocaleService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiTest {

    @Test
    void ratingsAddedThroughTheApiAreReadByCategory(@TempDir Path folder) throws Exception {
        try (ServerRun run = new ServerRun(folder)) {
            RatingService ratings = run.server.getServicesManager().load(EchoRPAPI.class).getRatingService();
            ratings.addRating("giver-a", "target", 4, "PVP");
            ratings.addRating("giver-b", "target", 2, "BUILD");
            assertEquals(4.0, ratings.getRating("target", "PVP").join());
            assertEquals(2.0, ratings.getRating("target", "BUILD").join());
            // The all category averages across categories: (4 + 2) / 2 = 3.
            assertEquals(3.0, ratings.getRating("target", "all").join(), 1e-9);
        }
    }

    @Test
    void aTransactionCommitsOrRollsBack(@TempDir Path folder) throws Exception {
        try (ServerRun run = new ServerRun(folder)) {
            EchoRPAPI api = run.server.getServicesManager().load(EchoRPAPI.class);
            assertTrue(api.getDatabaseService().isConnected());
            // The action inserts a row and then throws, so transactionAsync rolls the insert back.
            CompletableFuture<Integer> failed = api.getDatabaseService().transactionAsync(conn -> {
                insertComplaint(conn);
                throw new IllegalStateException("rolled back");
            });
            assertThrows(CompletionException.class, failed::join);
            // run.sql queues behind the failed transaction on the same worker, so a count of 0
            // shows the rollback already happened.
            assertEquals(0, run.sql("SELECT COUNT(*) FROM rp_complaints"));

            // insertComplaint returns the update count 1, which the transaction passes through as
            // its result.
            assertEquals(1, api.getDatabaseService().transactionAsync(ApiTest::insertComplaint).join());
            assertEquals(1, run.sql("SELECT COUNT(*) FROM rp_complaints"));
        }
    }

    /**
     * Wraps SQLException as unchecked because the Function passed to transactionAsync cannot throw
     * checked exceptions.
     */
    private static int insertComplaint(java.sql.Connection conn) {
        try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO rp_complaints VALUES (?, TRUE)")) {
            stmt.setString(1, "someone");
            return stmt.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void cacheOperationsAreLogged(@TempDir Path folder) throws Exception {
        try (ServerRun run = new ServerRun(folder)) {
            CacheService cache = run.server.getServicesManager().load(EchoRPAPI.class).getCacheService();
            cache.put("scores", "Steve", 3);
            assertEquals(Optional.of(3), cache.get("scores", "Steve"));
            // The expected value 4 does not match the stored 3, so nothing changes. The three-line
            // check below shows this failure writes no log line.
            assertFalse(cache.compareAndSet("scores", "Steve", 4, 5));
            assertTrue(cache.compareAndSet("scores", "Steve", 3, 5));
            assertEquals(Optional.of(5), cache.get("scores", "Steve"));
            cache.invalidate("scores", "Steve");
            assertEquals(Optional.empty(), cache.get("scores", "Steve"));

            Path wal = folder.resolve("plugins/ObtaLorCore/wal.log");
            // The log is written asynchronously, so the test polls up to 200 times at 50 ms, about
            // ten seconds, until three lines exist.
            for (int i = 0; i < 200 && (!Files.exists(wal) || Files.readAllLines(wal).size() < 3); i++) Thread.sleep(50);
            String log = Files.readString(wal);
            // Passing the log as the message shows its content when the assertion fails.
            assertEquals(3, log.lines().count(), log);
            assertTrue(log.contains("OP: PUT | KEY: scores:Steve | DATA: 3"), log);
            assertTrue(log.contains("OP: CAS | KEY: scores:Steve | DATA: 5"), log);
            assertTrue(log.contains("OP: INVALIDATE | KEY: scores:Steve"), log);
        }
    }

    @Test
    void rewardsRunAsTheConsoleOnTheMainThreadUnlessBlacklisted(@TempDir Path folder) throws Exception {
        List<String> dispatched = new CopyOnWriteArrayList<>();
        // Records, for each dispatched command, the calling thread's name and whether the sender
        // is the console, then runs the command as usual.
        try (ServerRun run = new ServerRun(folder, (dir, out) -> new StandInServer(dir, out) {
            @Override
            public boolean dispatchCommand(CommandSender sender, String commandLine) {
                dispatched.add(Thread.currentThread().getName() + ", console " + (sender instanceof ConsoleCommandSender) + ": " + commandLine);
                return super.dispatchCommand(sender, commandLine);
            }
        })) {
            // The op reward is expected to be blocked with a warning and never dispatched, while
            // both give rewards are.
            run.plugin.getRewardManager().executeReward("Steve", "op %player%");
            run.plugin.getRewardManager().executeReward("Steve", "give %player% diamond");
            run.plugin.getRewardManager().executeReward("Bishop", "give %player% diamond");
            // Waits for the last reward's output before comparing the recorded list.
            run.awaitConsole("Unknown command: give Bishop diamond");
            assertEquals(List.of("Server thread, console true: give Steve diamond", "Server thread, console true: give Bishop diamond"), dispatched);
            assertTrue(run.console().contains("[WARNING] [ObtaLorCore] Заблокирована опасная команда награды: op Steve"));
        }
    }

    @Test
    void messagesFallBackToRussianThenToTheKey(@TempDir Path folder) throws Exception {
        // An en_US file without core.starting is written before start so that the fallback path
        // runs.
        Path locales = Files.createDirectories(folder.resolve("plugins/ObtaLorCore/locales"));
        Files.writeString(locales.resolve("en_US.yml"), "other: text\n");
        try (ServerRun run = new ServerRun(folder)) {
            LocaleService locale = run.plugin.getLocaleService();
            PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
            // zh_CN has the key. For en_US, the missing key falls back to the Russian text. A key
            // found nowhere comes back as itself.
            assertEquals("ObtaLor 正在启动...", plain.serialize(locale.t("core.starting", "zh_CN")));
            assertEquals("ObtaLor запускается...", plain.serialize(locale.t("core.starting", "en_US")));
            assertEquals("no.such.key", plain.serialize(locale.t("no.such.key", "zh_CN")));
        }
    }
}
