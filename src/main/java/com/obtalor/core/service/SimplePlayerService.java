/*
 * Computes player ratings from stored rating events and records new ratings. `calculateRating`
 * fetches a player's events asynchronously, keeps those in the asked category unless it is "all",
 * and passes them to the calculator registered under the strategy name. `getRating` fixes that
 * strategy to SIMPLE_AVERAGE. `addRating` saves an event and clears the target's cache entry; the
 * cache is set later through its setter and skipped while unset.
 */
package com.obtalor.core.service;

import com.obtalor.api.service.RatingService;
import com.obtalor.core.cache.SimpleCacheService;
import com.obtalor.core.event.EventStore;
import com.obtalor.core.event.RatingGivenEvent;
import com.obtalor.core.rating.RatingCalculator;
import com.obtalor.core.rating.RatingCalculatorRegistry;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class SimplePlayerService implements RatingService {
    private final EventStore eventStore;
    private final RatingCalculatorRegistry registry;
    private SimpleCacheService cacheService;

    public SimplePlayerService(EventStore eventStore, RatingCalculatorRegistry registry) {
        this.eventStore = eventStore;
        this.registry = registry;
    }

    public void setCacheService(SimpleCacheService cacheService) {
        this.cacheService = cacheService;
    }

    public void invalidateCache(String playerUuid) {
        if (cacheService != null) {
            cacheService.invalidate(playerUuid);
        }
    }

    public CompletableFuture<Double> calculateRating(String playerUuid, String strategy, String category) {
        return eventStore.getEventsForPlayer(playerUuid).thenApply(events -> {
            if (events.isEmpty()) return 0.0;

            List<RatingGivenEvent> filteredEvents = events;
            // "all" matches in any letter case and keeps the full event list unfiltered.
            if (!category.equalsIgnoreCase("all")) {
                filteredEvents = events.stream()
                    .filter(e -> e.getCategory().equalsIgnoreCase(category))
                    .collect(Collectors.toList());
            }
            
            // A player with no events and a player with no events in this category both get 0.0.
            if (filteredEvents.isEmpty()) return 0.0;

            RatingCalculator calculator = registry.get(strategy);
            double finalRating = calculator.calculate(filteredEvents);
            
            // A snapshot is taken when the player's total event count is a multiple of 50, e.g. at
            // 50, 100, 150, and only from a rating over all of the player's events.
            if (filteredEvents.size() == events.size() && events.size() % 50 == 0) {
                // Sizes are also equal for a named category when every event belongs to it, so 50
                // events all in one category still give a snapshot.
                eventStore.createSnapshot(playerUuid, strategy, finalRating, events.size());
            }
            
            return finalRating;
        });
    }

    @Override
    public CompletableFuture<Double> getRating(String playerUuid, String category) {
        return calculateRating(playerUuid, "SIMPLE_AVERAGE", category);
    }

    @Override
    public void addRating(String giverUuid, String targetUuid, int value, String category) {
        RatingGivenEvent event = new RatingGivenEvent(targetUuid, giverUuid, value, category, 1);
        eventStore.saveEvent(event);
        // Only the target's entry is cleared, since the new event counts toward the target's
        // rating and not the giver's.
        invalidateCache(targetUuid);
    }
}
