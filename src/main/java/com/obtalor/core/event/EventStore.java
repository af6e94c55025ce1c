/*
 * Stores domain events as JSON rows in rp_events, reads a player's rating events back in version
 * order, and writes rating snapshots to rp_snapshots. Every SQL statement runs through
 * DatabaseService.executeAsync, which returns a future for the work. A Gson instance with Instant
 * adapters turns events into JSON and back. saveEvent and getEventsForPlayer fail their futures on
 * any error, while createSnapshot prints the error and drops its future.
 */
package com.obtalor.core.event;

import com.obtalor.api.service.DatabaseService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class EventStore {

    private final DatabaseService databaseService;
    /**
     * Shared by saveEvent and getEventsForPlayer, so an Instant is written and read back in the
     * same ISO-8601 text form.
     */
    private final Gson gson;

    public EventStore(DatabaseService databaseService) {
        this.databaseService = databaseService;
        // Настраиваем Gson, чтобы он умел конвертировать Дату (Instant) в строку
        this.gson = new GsonBuilder()
                .registerTypeAdapter(java.time.Instant.class, (JsonSerializer<java.time.Instant>) (src, typeOfSrc, context) ->
                        new JsonPrimitive(src.toString()))
                .registerTypeAdapter(java.time.Instant.class, (JsonDeserializer<java.time.Instant>) (json, typeOfT, context) ->
                        java.time.Instant.parse(json.getAsString()))
                .create();
    }

    public CompletableFuture<Void> saveEvent(DomainEvent event) {
        // Serialized on the calling thread before the async work starts; the event's timestamp
        // also goes to its own column.
        String json = gson.toJson(event);
        String sql = "INSERT INTO rp_events (aggregate_type, aggregate_id, event_type, event_data, version, timestamp) VALUES (?, ?, ?, ? FORMAT JSON, ?, ?)";

        return databaseService.executeAsync(conn -> {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, event.getAggregateType());
                stmt.setString(2, event.getAggregateId());
                stmt.setString(3, event.getEventType());
                stmt.setString(4, json);
                stmt.setInt(5, event.getVersion());

                // Явное преобразование java.time.Instant -> java.sql.Timestamp
                stmt.setTimestamp(6, Timestamp.from(event.getTimestamp()));

                // An SQL error fails the returned future.
                stmt.executeUpdate();
            } catch (Exception e) { throw new CompletionException(e); }
            return null;
        });
    }

    // Сохранение снепшота в БД
    public void createSnapshot(String playerUuid, String strategy, double rating, int version) {
        // Сохраняем состояние рейтинга как документ JSON
        String sql = "INSERT INTO rp_snapshots (aggregate_type, aggregate_id, version, snapshot_data) VALUES (?, ?, ?, ? FORMAT JSON)";
        // Built by concatenation: rating 4.5 with strategy SIMPLE_AVERAGE gives
        // {"rating":4.5,"strategy":"SIMPLE_AVERAGE"}.
        String data = "{\"rating\":" + rating + ",\"strategy\":\"" + strategy + "\"}";

        // The future is not returned, so callers cannot wait on the insert, and errors are only
        // printed.
        databaseService.executeAsync(conn -> {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, "PLAYER");
                stmt.setString(2, playerUuid);
                stmt.setInt(3, version);
                stmt.setString(4, data);
                stmt.executeUpdate();
            } catch (Exception e) { e.printStackTrace(); }
            return null;
        });
    }

    // Метод загрузки всех событий игрока
    public CompletableFuture<List<RatingGivenEvent>> getEventsForPlayer(String playerUuid) {
        // Rows are matched on aggregate id alone and read in ascending version, so events replay
        // in the order their versions give.
        String sql = "SELECT event_data FROM rp_events WHERE aggregate_id = ? ORDER BY version ASC";

        return databaseService.executeAsync(conn -> {
            List<RatingGivenEvent> events = new ArrayList<>();
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, playerUuid);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        String json = rs.getString("event_data");
                        // Handles JSON that comes back as a quoted string literal: the outer
                        // quotes are cut and escaped quotes restored, so "{\"rating\":5}" with its
                        // outer quotes becomes {"rating":5}.
                        if (json.startsWith("\"")) {
                            json = json.substring(1, json.length() - 1).replace("\\\"", "\"");
                        }
                        RatingGivenEvent event = gson.fromJson(json, RatingGivenEvent.class);
                        events.add(event);
                    }
                }
            } catch (Exception e) {
                // On an error the future fails, so no rating is computed from part of the events.
                throw new CompletionException(e);
            }
            // No matching rows give an empty list.
            return events;
        });
    }
}
