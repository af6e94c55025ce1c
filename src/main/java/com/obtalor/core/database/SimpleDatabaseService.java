/*
 * Embedded H2 storage behind DatabaseService. The constructor opens a connection pool on a file in
 * the plug-in's data folder and creates four tables; if that fails, the pool is left null, so
 * isConnected reports false. executeAsync and transactionAsync queue actions on a single worker
 * thread, which runs them one at a time in the order they were submitted. The rating and player
 * queries run synchronously on the caller's thread through query. close lets the worker drain
 * before it disposes of the pool.
 */
package com.obtalor.core.database;

import com.obtalor.api.service.DatabaseService;
import com.obtalor.core.ObtaLorCore;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import org.h2.jdbcx.JdbcConnectionPool;

/**
 * Embedded H2 database in the plug-in's data folder. Asynchronous work runs on one worker thread in
 * the order it is handed in; the synchronous queries take a connection of their own.
 */
public class SimpleDatabaseService implements DatabaseService {
    /**
     * Every statement uses IF NOT EXISTS, so running all of them at each start keeps existing
     * data. Ratings live as JSON in rp_events.event_data and are read back by ratings().
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS rp_events (aggregate_type VARCHAR, aggregate_id VARCHAR, event_type VARCHAR, event_data JSON, version INT, timestamp TIMESTAMP)",
            "CREATE TABLE IF NOT EXISTS rp_snapshots (aggregate_type VARCHAR, aggregate_id VARCHAR, version INT, snapshot_data JSON)",
            "CREATE TABLE IF NOT EXISTS rp_first_joins (player_uuid VARCHAR PRIMARY KEY, first_join TIMESTAMP)",
            "CREATE TABLE IF NOT EXISTS rp_complaints (target_uuid VARCHAR, confirmed BOOLEAN)"
    };

    /**
     * With one thread, an action queued after others sees their results. ServerRun.sql depends on
     * this to read what earlier saves wrote.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * This is null after a failed open and after close, and isConnected reads exactly that.
     */
    @Getter private JdbcConnectionPool dataSource;

    public SimpleDatabaseService(ObtaLorCore plugin) {
        // H2 keeps the database as files named database inside the plug-in's data folder.
        this.dataSource = JdbcConnectionPool.create("jdbc:h2:" + new File(plugin.getDataFolder(), "database").getAbsolutePath(), "sa", "");
        try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
            for (String sql : SCHEMA) stmt.execute(sql);
        } catch (SQLException e) {
            // The plug-in keeps running without a database.
            plugin.getLogger().severe("Database could not be opened: " + e.getMessage());
            // Disposing of the pool and then clearing the field leaves isConnected false for the
            // rest of the run.
            dataSource.dispose();
            dataSource = null;
        }
    }

    @Override
    public <T> CompletableFuture<T> executeAsync(Function<Connection, T> action) {
        // A SQLException while borrowing a connection is wrapped in CompletionException, so join
        // throws CompletionException with that cause. The connection closes when the action
        // returns, so the action must not keep it.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection()) {
                return action.apply(conn);
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        }, worker);
    }

    @Override
    public <T> CompletableFuture<T> transactionAsync(Function<Connection, T> action) {
        // Runs through executeAsync, so the transaction uses the same worker thread and connection
        // handling.
        return executeAsync(conn -> {
            try {
                // With auto-commit off, everything the action executes stays uncommitted until the
                // commit below.
                conn.setAutoCommit(false);
                try {
                    T result = action.apply(conn);
                    conn.commit();
                    return result;
                } catch (RuntimeException e) {
                    // Only a RuntimeException from the action triggers the rollback. It is
                    // rethrown so the future fails, and ApiTest expects that as a
                    // CompletionException on join.
                    conn.rollback();
                    throw e;
                }
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        });
    }

    @Override
    public boolean isConnected() {
        return dataSource != null;
    }

    /**
     * Lets queued work finish, then closes the database.
     */
    public void close() {
        // shutdown refuses new work but lets already queued actions run. The pool is disposed of
        // after at most ten seconds of waiting, whether or not the queue has drained.
        worker.shutdown();
        try {
            worker.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that awaitTermination cleared.
            Thread.currentThread().interrupt();
        }
        if (dataSource != null) dataSource.dispose();
        dataSource = null;
    }

    /**
     * Rated players of one category with the mean of their ratings, highest first.
     */
    public Map<String, Double> getTopPlayers(String category, int limit) {
        // Loads every rating event, keeps exact, case-sensitive category matches and averages the
        // integer ratings per aggregateId. For example, ratings 5, 5 and 1 give 3.67. It then
        // sorts by mean descending, cuts to limit and keeps that order in a LinkedHashMap. Players
        // with equal means come out in hash-map order.
        return ratings().stream()
                .filter(json -> category.equals(json.get("category").getAsString()))
                .collect(Collectors.groupingBy(json -> json.get("aggregateId").getAsString(),
                        Collectors.averagingInt(json -> json.get("rating").getAsInt())))
                .entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .limit(limit)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
    }

    /**
     * Whole days since the player's first join; 0 when it is unknown.
     */
    public long getPlayerAgeInDays(String uuid) {
        // DAYS.between counts whole 24-hour periods and drops the remainder, so a join 15 days and
        // some hours ago gives 15. With no row, the result is 0.
        return query("SELECT first_join FROM rp_first_joins WHERE player_uuid = ?",
                rs -> rs.next() ? ChronoUnit.DAYS.between(rs.getTimestamp(1).toInstant(), Instant.now()) : 0L, uuid);
    }

    public int getConfirmedComplaintsCount(String uuid) {
        // COUNT(*) always yields exactly one row, so the result of next() needs no check. The bare
        // confirmed column acts as the condition confirmed = TRUE.
        return query("SELECT COUNT(*) FROM rp_complaints WHERE target_uuid = ? AND confirmed", rs -> {
            rs.next();
            return rs.getInt(1);
        }, uuid);
    }

    public int getTotalRatingsGivenCount(String uuid) {
        // Scans every rating event on each call and counts those whose giverUuid matches.
        return (int) ratings().stream().filter(json -> uuid.equals(json.get("giverUuid").getAsString())).count();
    }

    private List<JsonObject> ratings() {
        // Parses every RATING_GIVEN row into a JsonObject, so the whole set is in memory for each
        // call.
        return query("SELECT event_data FROM rp_events WHERE event_type = ?", rs -> {
            List<JsonObject> ratings = new ArrayList<>();
            while (rs.next()) ratings.add(JsonParser.parseString(rs.getString(1)).getAsJsonObject());
            return ratings;
        }, "RATING_GIVEN");
    }

    /**
     * Borrows and returns a pooled connection on the caller's thread, not the worker, so it does
     * not wait for writes still queued there. Any SQLException becomes an unchecked
     * IllegalStateException.
     */
    private <T> T query(String sql, ResultReader<T> reader, String parameter) {
        try (Connection conn = dataSource.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, parameter);
            try (ResultSet rs = stmt.executeQuery()) {
                return reader.read(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the lambdas in query throw SQLException, which query then converts.
     */
    private interface ResultReader<T> {
        T read(ResultSet rs) throws SQLException;
    }
}
