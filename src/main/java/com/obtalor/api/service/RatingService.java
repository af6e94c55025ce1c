/*
 * Asynchronously reads a player's category rating and records ratings players give.
 */
package com.obtalor.api.service;

import java.util.concurrent.CompletableFuture;

public interface RatingService {
    CompletableFuture<Double> getRating(String playerUuid, String category);
    void addRating(String giverUuid, String targetUuid, int value, String category);
}
