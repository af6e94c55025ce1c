/*
 * Test fixture: starts a server with the plug-in in a given folder, collects its console output,
 * and offers helpers to type lines, save ratings and run SQL. Closing the fixture stops the
 * server.
 */
package com.obtalor.core;

import com.obtalor.core.event.RatingGivenEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.BiFunction;

import standin.StandInServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The plug-in started by the stand-in server in a folder of its own, with the console collected.
 */
class ServerRun implements AutoCloseable {
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    final StandInServer server;
    final ObtaLorCore plugin;

    ServerRun(Path folder) throws Exception {
        this(folder, StandInServer::new);
    }

    ServerRun(Path folder, BiFunction<File, PrintStream, StandInServer> host) throws Exception {
        // An auto-flushing UTF-8 stream, so console() sees each line as soon as it is printed.
        server = host.apply(folder.toFile(), new PrintStream(console, true, UTF_8));
        // Loads the plug-in from target/classes, so the main classes must be compiled first.
        plugin = (ObtaLorCore) server.load(new File("target/classes"));
    }

    String console() {
        return console.toString(UTF_8);
    }

    void type(String... lines) {
        for (String line : lines) server.type(line);
    }

    void awaitConsole(String text) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, and then fails with the whole console
        // shown.
        for (int i = 0; i < 200 && !console().contains(text); i++) Thread.sleep(50);
        assertTrue(console().contains(text), () -> "console lacks \"" + text + "\":\n" + console());
    }

    void rate(String targetUuid, String giverUuid, int rating, String category) {
        // Each event gets version 1, and join waits until the save finishes.
        plugin.getEventStore().saveEvent(new RatingGivenEvent(targetUuid, giverUuid, rating, category, 1)).join();
    }

    /**
     * Runs one statement after the work already queued; gives the first column of a query, else
     * the update count.
     */
    long sql(String sql, Object... parameters) {
        return plugin.getDatabaseService().executeAsync(conn -> {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                for (int i = 0; i < parameters.length; i++) stmt.setObject(i + 1, parameters[i]);
                // execute returns false for updates, so the update count is returned. A query
                // returns the first column of its first row as a long.
                if (!stmt.execute()) return (long) stmt.getUpdateCount();
                ResultSet rs = stmt.getResultSet();
                rs.next();
                return rs.getLong(1);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }).join();
    }

    @Override
    public void close() {
        // Stopping the server is what shuts the plug-in down, as checked in PluginStartTest.
        server.stop();
    }
}
