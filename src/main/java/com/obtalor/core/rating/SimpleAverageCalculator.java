/*
 * Computes a weighted mean of ratings. Each rater's weight multiplies factors from account age,
 * number of ratings given, confirmed complaints, closeness to the plain average and the
 * graph-based ring penalty. Plugin listeners can then change that weight through an event. A
 * rating with more weight pulls the result harder, and if all weights are zero the result is 0.
 */
package com.obtalor.core.rating;

import com.obtalor.api.event.PlayerWeightCalculateEvent;
import com.obtalor.core.database.SimpleDatabaseService;
import com.obtalor.core.event.RatingGivenEvent;
import com.obtalor.core.security.graph.GraphAnalyzer;

import java.util.List;

import org.bukkit.Bukkit;

public class SimpleAverageCalculator implements RatingCalculator {

    private final SimpleDatabaseService database;
    private final GraphAnalyzer graphAnalyzer;

    public SimpleAverageCalculator(SimpleDatabaseService database, GraphAnalyzer graphAnalyzer) {
        this.database = database;
        this.graphAnalyzer = graphAnalyzer;
    }

    @Override
    public String getStrategyName() {
        return "SIMPLE_AVERAGE";
    }

    @Override
    public double calculate(List<RatingGivenEvent> events) {
        if (events == null || events.isEmpty()) return 0.0;

        double totalScore = 0;
        double totalWeight = 0;

        long rawSum = 0;
        for (RatingGivenEvent e : events) rawSum += e.getRating();
        // This unweighted mean is used only to measure each rating's deviation; ratings 5, 5, 2
        // give 4.
        double consensus = (double) rawSum / events.size();

        for (RatingGivenEvent event : events) {
            String giver = event.getGiverUuid();
            String target = event.getTargetUuid();

            // Age in days over 30, clamped to 0.1 to 1: 15 days gives 0.5, and 90 days gives 1.
            double seniority = Math.max(0.1, Math.min(1.0, database.getPlayerAgeInDays(giver) / 30.0));
            int complaints = database.getConfirmedComplaintsCount(giver);
            int totalGiven = database.getTotalRatingsGivenCount(giver);
            // Share of given ratings with no confirmed complaint; max(1, ...) avoids dividing by
            // zero for a rater who has given none.
            double trust = 1.0 - (double) complaints / Math.max(1, totalGiven);
            
            double deviation = Math.abs(event.getRating() - consensus);
            // Ratings far from the mean count less: with a mean of 4, a 2 gets 1/(1+2) = 1/3 and a
            // 5 gets 0.5.
            double accuracy = 1.0 / (1.0 + deviation);

            // Either 0.2 or 1.0, and each call rereads the whole event table.
            double penalty = graphAnalyzer.getClusterPenaltyWeight(giver, target);
            double baseWeight = Math.max(0.1, Math.min(1.0, totalGiven / 100.0));

            double finalWeight = baseWeight * seniority * trust * accuracy * penalty;

            PlayerWeightCalculateEvent apiEvent = new PlayerWeightCalculateEvent(giver, target, event.getCategory(), finalWeight);
            Bukkit.getPluginManager().callEvent(apiEvent);
            // The weight the event reports after synchronous dispatch is the one used, so
            // listeners may replace it.
            finalWeight = apiEvent.getWeight();

            totalScore += event.getRating() * finalWeight;
            totalWeight += finalWeight;
        }

        return totalWeight == 0 ? 0 : (totalScore / totalWeight);
    }
}
