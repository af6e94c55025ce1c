/*
 * Records one player's rating of another: the target becomes the aggregate id under aggregate type
 * PLAYER_RATING and event type RATING_GIVEN, while giver id, score and category are fields that
 * Gson writes into the stored JSON.
 */
package com.obtalor.core.event;

public class RatingGivenEvent extends DomainEvent {

    private final String giverUuid;
    private final int rating;
    private final String category;

    public RatingGivenEvent(String targetUuid, String giverUuid, int rating, String category, int version) {
        super("PLAYER_RATING", targetUuid, "RATING_GIVEN", version);
        this.giverUuid = giverUuid;
        this.rating = rating;
        this.category = category;
    }

    public String getGiverUuid() { return giverUuid; }
    public int getRating() { return rating; }
    public String getCategory() { return category; }

    // Хелпер чтобы достать UUID цели проще
    public String getTargetUuid() { return getAggregateId(); }
}
