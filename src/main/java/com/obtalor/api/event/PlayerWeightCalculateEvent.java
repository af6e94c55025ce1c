/*
 * Asynchronous Bukkit event about a weight for a rating one player gives another in a category.
 * The weight is the only mutable field: listeners may change it through setWeight, and whoever
 * fires the event can read the result with getWeight.
 */
package com.obtalor.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class PlayerWeightCalculateEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final String giverUuid;
    private final String targetUuid;
    private final String category;
    private double weight;

    public PlayerWeightCalculateEvent(String giverUuid, String targetUuid, String category, double initialWeight) {
        super(true);
        this.giverUuid = giverUuid;
        this.targetUuid = targetUuid;
        this.category = category;
        this.weight = initialWeight;
    }

    public String getGiverUuid() {
        return giverUuid;
    }

    public String getTargetUuid() {
        return targetUuid;
    }

    public String getCategory() {
        return category;
    }

    public double getWeight() {
        return weight;
    }

    /**
     * Stores any double as given, with no range check.
     */
    public void setWeight(double weight) {
        this.weight = weight;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
