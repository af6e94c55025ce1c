/*
 * Strategy contract that reduces a list of rating events to one number and names itself.
 */
package com.obtalor.core.rating;

import com.obtalor.core.event.RatingGivenEvent;

import java.util.List;

public interface RatingCalculator {
    double calculate(List<RatingGivenEvent> events);
    String getStrategyName();
}
