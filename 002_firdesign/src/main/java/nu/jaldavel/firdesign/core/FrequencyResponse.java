/*
 * Holds response arrays, one entry per bin: frequency, dB and degrees.
 */
package nu.jaldavel.firdesign.core;

public record FrequencyResponse(double[] frequencies, double[] magnitudeDB, double[] phaseDegrees) {
}
