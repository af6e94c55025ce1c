/*
 * Bukkit event describing one player's rating moving in a category from an old to a new value,
 * tagged with a version number; every field is fixed at construction.
 */
package com.obtalor.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PlayerRatingChangeEvent extends Event {
    /**
     * Single handler list shared by all instances; Bukkit needs both getHandlers and the static
     * getHandlerList to return it.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String playerUuid;
    private final String category;
    private final double oldRating;
    private final double newRating;
    private final int version;

    public PlayerRatingChangeEvent(String playerUuid, String category, double oldRating, double newRating, int version) {
        // Passing true makes the event asynchronous, so Bukkit expects it to be fired off the main
        // server thread.
        super(true); // асинхронное событие
        this.playerUuid = playerUuid;
        this.category = category;
        this.oldRating = oldRating;
        this.newRating = newRating;
        this.version = version;
    }

    public String getPlayerUuid() { return playerUuid; }
    public String getCategory() { return category; }
    public double getOldRating() { return oldRating; }
    public double getNewRating() { return newRating; }
    public int getVersion() { return version; }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
