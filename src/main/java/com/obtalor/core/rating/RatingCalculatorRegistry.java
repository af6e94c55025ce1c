/*
 * Maps strategy names to calculators; a lookup of an unknown name falls back to the one registered
 * as SIMPLE_AVERAGE, or null if that is absent.
 */
package com.obtalor.core.rating;

import java.util.HashMap;
import java.util.Map;

public class RatingCalculatorRegistry {
    private final Map<String, RatingCalculator> calculators = new HashMap<>();

    /**
     * A calculator whose name is already registered replaces the earlier one.
     */
    public void register(RatingCalculator calculator) {
        calculators.put(calculator.getStrategyName(), calculator);
    }

    public RatingCalculator get(String name) {
        return calculators.getOrDefault(name, calculators.get("SIMPLE_AVERAGE"));
    }
}
