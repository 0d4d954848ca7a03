/*
 * Immutable bundle of Auto EQ parameters. The canonical twelve-component constructor holds every
 * value, and the shorter constructors fill in the trailing components through a chain: nine
 * arguments add the guard switched on, ten add the default null-depth threshold, and eleven add a
 * null target zero. Each with-method copies every other component unchanged into a new instance,
 * so a settings value is never altered in place. The null-depth threshold is read through an
 * overridden accessor that substitutes the default for non-positive values.
 */
package nu.jaldavel.firdesign.core;

/**
 * The unified user-facing settings for the Auto EQ pipeline. Defaults:
 * <ul>
 * <li>{@code rangeLow/High = 100/20000} Hz — the corrected frequency range.</li>
 * <li>{@code maxBoost = 6, maxCut = 18} dB over the range.</li>
 * <li>{@code smoothingFraction = 6} — fractional-octave smoothing (1/6 octave).</li>
 * <li>{@code targetSlopeDBPerOctave = 0} — target slope in dB per octave.</li>
 * <li>{@code houseCurve} — optional target curve; {@code targetLevelDB = 0}.</li>
 * </ul>
 */
public record AutoEQSettings(
        double rangeLow,
        double rangeHigh,
        double maxBoostDB,
        double maxCutDB,
        double smoothingFraction,
        double targetSlopeDBPerOctave,
        ArbitraryCurve houseCurve,
        HouseCurveDesign houseCurveDesign,
        double targetLevelDB,
        boolean guardAcousticNulls,
        double nullDepthThresholdDB,
        TargetZero targetZero) {

    /** Backward-compatible: no {@code targetZero} (left null). */
    public AutoEQSettings(double rangeLow, double rangeHigh, double maxBoostDB,
                          double maxCutDB, double smoothingFraction,
                          double targetSlopeDBPerOctave, ArbitraryCurve houseCurve,
                          HouseCurveDesign houseCurveDesign, double targetLevelDB,
                          boolean guardAcousticNulls, double nullDepthThresholdDB) {
        // Passing null here leaves targetZero absent, and nothing in the record replaces it later,
        // so callers reading targetZero() must allow for null.
        this(rangeLow, rangeHigh, maxBoostDB, maxCutDB, smoothingFraction,
                targetSlopeDBPerOctave, houseCurve, houseCurveDesign, targetLevelDB,
                guardAcousticNulls, nullDepthThresholdDB, null);
    }

    /** Backward-compatible: old signature (null guard on). */
    public AutoEQSettings(double rangeLow, double rangeHigh, double maxBoostDB,
                          double maxCutDB, double smoothingFraction,
                          double targetSlopeDBPerOctave, ArbitraryCurve houseCurve,
                          HouseCurveDesign houseCurveDesign, double targetLevelDB) {
        // The old nine-argument form switches the acoustic-null guard on. The ten-argument
        // constructor then supplies the default threshold, and the eleven-argument one supplies
        // the null targetZero.
        this(rangeLow, rangeHigh, maxBoostDB, maxCutDB, smoothingFraction,
                targetSlopeDBPerOctave, houseCurve, houseCurveDesign, targetLevelDB, true);
    }

    /** Backward-compatible: old signature (no depth threshold) → the default threshold. */
    public AutoEQSettings(double rangeLow, double rangeHigh, double maxBoostDB,
                          double maxCutDB, double smoothingFraction,
                          double targetSlopeDBPerOctave, ArbitraryCurve houseCurve,
                          HouseCurveDesign houseCurveDesign, double targetLevelDB,
                          boolean guardAcousticNulls) {
        // The default threshold is stored explicitly rather than as zero, so for these instances
        // the stored field and the accessor agree.
        this(rangeLow, rangeHigh, maxBoostDB, maxCutDB, smoothingFraction,
                targetSlopeDBPerOctave, houseCurve, houseCurveDesign, targetLevelDB,
                guardAcousticNulls, AcousticNull.DEFAULT_THRESHOLD_DB);
    }

    /** Depth threshold for acoustic nulls. Non-positive means "not set" → the default. */
    @Override
    public double nullDepthThresholdDB() {
        // Example: a stored 0 or -3 returns DEFAULT_THRESHOLD_DB, while a stored 12 returns 12.
        // Only the accessor maps the value; the field itself keeps whatever was passed in.
        return nullDepthThresholdDB > 0 ? nullDepthThresholdDB : AcousticNull.DEFAULT_THRESHOLD_DB;
    }

    public static AutoEQSettings defaults() {
        // This goes through the nine-argument constructor and gives a range of 100 to 20000 Hz, 6
        // dB boost, 18 dB cut, 1/6-octave smoothing and a flat slope. It sets no house curve or
        // design, a 0 dB level, the guard on, the default threshold and no target zero.
        return new AutoEQSettings(100.0, 20000.0, 6.0, 18.0, 6.0, 0.0, null, null, 0.0);
    }

    public AutoEQSettings withRangeLow(double v) {
        // Each with-method passes the raw nullDepthThresholdDB field, not the accessor. A
        // non-positive threshold therefore survives the copy and is still mapped to the default
        // only when it is read.
        return new AutoEQSettings(v, rangeHigh, maxBoostDB, maxCutDB, smoothingFraction,
                targetSlopeDBPerOctave, houseCurve, houseCurveDesign, targetLevelDB, guardAcousticNulls, nullDepthThresholdDB, targetZero);
    }

    public AutoEQSettings withRangeHigh(double v) {
        return new AutoEQSettings(rangeLow, v, maxBoostDB, maxCutDB, smoothingFraction,
                targetSlopeDBPerOctave, houseCurve, houseCurveDesign, targetLevelDB, guardAcousticNulls, nullDepthThresholdDB, targetZero);
    }

    public AutoEQSettings withMaxBoostDB(double v) {
        return new AutoEQSettings(rangeLow, rangeHigh, v, maxCutDB, smoothingFraction,
                targetSlopeDBPerOctave, houseCurve, houseCurveDesign, targetLevelDB, guardAcousticNulls, nullDepthThresholdDB, targetZero);
    }

    public AutoEQSettings withMaxCutDB(double v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, v, smoothingFraction,
                targetSlopeDBPerOctave, houseCurve, houseCurveDesign, targetLevelDB, guardAcousticNulls, nullDepthThresholdDB, targetZero);
    }

    public AutoEQSettings withSmoothingFraction(double v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB, v,
                targetSlopeDBPerOctave, houseCurve, houseCurveDesign, targetLevelDB, guardAcousticNulls, nullDepthThresholdDB, targetZero);
    }

    public AutoEQSettings withTargetSlopeDBPerOctave(double v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB, smoothingFraction,
                v, houseCurve, houseCurveDesign, targetLevelDB, guardAcousticNulls, nullDepthThresholdDB, targetZero);
    }

    public AutoEQSettings withHouseCurve(ArbitraryCurve v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB, smoothingFraction,
                targetSlopeDBPerOctave, v, houseCurveDesign, targetLevelDB, guardAcousticNulls, nullDepthThresholdDB, targetZero);
    }

    public AutoEQSettings withHouseCurveDesign(HouseCurveDesign v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB, smoothingFraction,
                targetSlopeDBPerOctave, houseCurve, v, targetLevelDB, guardAcousticNulls, nullDepthThresholdDB, targetZero);
    }

    /**
     * Switching the guard off keeps the stored threshold, so switching it back on later restores
     * the previous depth.
     */
    public AutoEQSettings withGuardAcousticNulls(boolean v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB, smoothingFraction,
                targetSlopeDBPerOctave, houseCurve, houseCurveDesign, targetLevelDB, v, nullDepthThresholdDB, targetZero);
    }

    /**
     * A value of 0 or below is kept as given and read back as the default threshold, so passing
     * one resets the threshold to the default.
     */
    public AutoEQSettings withNullDepthThresholdDB(double v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB, smoothingFraction,
                targetSlopeDBPerOctave, houseCurve, houseCurveDesign, targetLevelDB, guardAcousticNulls, v, targetZero);
    }

    /**
     * Null is accepted and gives the same result as the constructors that omit targetZero.
     */
    public AutoEQSettings withTargetZero(TargetZero v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB, smoothingFraction,
                targetSlopeDBPerOctave, houseCurve, houseCurveDesign, targetLevelDB, guardAcousticNulls, nullDepthThresholdDB, v);
    }

    public AutoEQSettings withTargetLevelDB(double v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB, smoothingFraction,
                targetSlopeDBPerOctave, houseCurve, houseCurveDesign, v, guardAcousticNulls, nullDepthThresholdDB, targetZero);
    }
}
