/*
 * Records a player's first join: each join queues, on the database worker, an insert of the
 * player's UUID and time. The insert is guarded by NOT EXISTS, so later joins leave the first row
 * unchanged.
 */
package com.obtalor.core.event;

import com.obtalor.api.service.DatabaseService;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.Instant;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Stores the first join of each player, from which the player's age in days is read.
 */
public class PlayerSessionListener implements Listener {

    private final DatabaseService databaseService;

    public PlayerSessionListener(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        String uuid = event.getPlayer().getUniqueId().toString();
        // The time is taken when the join event fires, not when the worker gets to the insert.
        Timestamp joined = Timestamp.from(Instant.now());
        // A later join keeps the first time.
        String sql = "INSERT INTO rp_first_joins (player_uuid, first_join) SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM rp_first_joins WHERE player_uuid = ?)";

        // Errors are only printed and the future completes with null, so nothing reaches the
        // caller.
        databaseService.executeAsync(conn -> {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, uuid);
                stmt.setTimestamp(2, joined);
                stmt.setString(3, uuid);
                stmt.executeUpdate();
            } catch (Exception e) { e.printStackTrace(); }
            return null;
        });
    }
}
