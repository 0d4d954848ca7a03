/*
 * Pairs the correction curve, null when the verdict is HOPELESS, with its report.
 */
package nu.jaldavel.firdesign.core;

public record AutoPhaseResult(ArbitraryPhaseCurve curve, AutoPhaseReport report) {}
