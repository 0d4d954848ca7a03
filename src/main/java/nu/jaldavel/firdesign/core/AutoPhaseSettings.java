/*
 * Settings read by AutoPhase.analyze: range in Hz, smoothing as an octave fraction (3 gives sigma
 * 1/6 octave), correction ceiling in degrees and group-delay ceiling in milliseconds. Each withX
 * method returns a new record with that one field replaced.
 */
package nu.jaldavel.firdesign.core;

/** Parameters controlling automatic phase analysis. */
public record AutoPhaseSettings(
        double rangeLow,
        double rangeHigh,
        double smoothingFraction,
        double maxCorrectionDegrees,
        double maxGroupDelayMS
) {
    public static AutoPhaseSettings defaults() {
        // 100 Hz–20 kHz, 1/3-octave smoothing, ±270°, 50 ms.
        return new AutoPhaseSettings(100, 20_000, 3, 270, 50);
    }

    public AutoPhaseSettings withRangeLow(double v) { return new AutoPhaseSettings(v, rangeHigh, smoothingFraction, maxCorrectionDegrees, maxGroupDelayMS); }
    public AutoPhaseSettings withRangeHigh(double v) { return new AutoPhaseSettings(rangeLow, v, smoothingFraction, maxCorrectionDegrees, maxGroupDelayMS); }
    public AutoPhaseSettings withSmoothingFraction(double v) { return new AutoPhaseSettings(rangeLow, rangeHigh, v, maxCorrectionDegrees, maxGroupDelayMS); }
    public AutoPhaseSettings withMaxCorrectionDegrees(double v) { return new AutoPhaseSettings(rangeLow, rangeHigh, smoothingFraction, v, maxGroupDelayMS); }
    public AutoPhaseSettings withMaxGroupDelayMS(double v) { return new AutoPhaseSettings(rangeLow, rangeHigh, smoothingFraction, maxCorrectionDegrees, v); }
}
