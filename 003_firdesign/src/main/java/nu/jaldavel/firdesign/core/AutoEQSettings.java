package nu.jaldavel.firdesign.core;

/**
 * User-tunable AutoEQ solve parameters. The {@code with...} methods return a
 * fresh record with one component replaced.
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
        double levelOffsetDB,
        boolean guardAcousticNulls,
        double nullDepthThresholdDB) {
    /** Settings with acoustic-null guarding on. */
    public AutoEQSettings(
            double rangeLow,
            double rangeHigh,
            double maxBoostDB,
            double maxCutDB,
            double smoothingFraction,
            double targetSlopeDBPerOctave,
            ArbitraryCurve houseCurve,
            HouseCurveDesign houseCurveDesign,
            double levelOffsetDB) {
        this(rangeLow, rangeHigh, maxBoostDB, maxCutDB,
                smoothingFraction, targetSlopeDBPerOctave,
                houseCurve, houseCurveDesign, levelOffsetDB, true);
    }

    /** Settings with the default null depth threshold. */
    public AutoEQSettings(
            double rangeLow,
            double rangeHigh,
            double maxBoostDB,
            double maxCutDB,
            double smoothingFraction,
            double targetSlopeDBPerOctave,
            ArbitraryCurve houseCurve,
            HouseCurveDesign houseCurveDesign,
            double levelOffsetDB,
            boolean guardAcousticNulls) {
        this(rangeLow, rangeHigh, maxBoostDB, maxCutDB,
                smoothingFraction, targetSlopeDBPerOctave,
                houseCurve, houseCurveDesign, levelOffsetDB, guardAcousticNulls,
                AcousticNull.DEFAULT_THRESHOLD_DB);
    }

    /**
     * A non-positive value falls back to
     * {@link AcousticNull#DEFAULT_THRESHOLD_DB}.
     */
    public double nullDepthThresholdDB() {
        return nullDepthThresholdDB > 0
                ? nullDepthThresholdDB : AcousticNull.DEFAULT_THRESHOLD_DB;
    }

    public static AutoEQSettings defaults() {
        return new AutoEQSettings(
                100, 20000,
                6.0,            // max boost dB
                18.0,            // max cut dB
                6.0,           // smoothing fraction
                0.0,            // flat target slope
                null,           // no house curve
                null,           // no house curve design
                0.0);
    }

    /** @return a copy with only rangeLow replaced. */
    public AutoEQSettings withRangeLow(double v) {
        return new AutoEQSettings(v, rangeHigh, maxBoostDB, maxCutDB,
                smoothingFraction, targetSlopeDBPerOctave, houseCurve,
                houseCurveDesign, levelOffsetDB, guardAcousticNulls, nullDepthThresholdDB);
    }

    /** @return a copy with only rangeHigh replaced. */
    public AutoEQSettings withRangeHigh(double v) {
        return new AutoEQSettings(rangeLow, v, maxBoostDB, maxCutDB,
                smoothingFraction, targetSlopeDBPerOctave, houseCurve,
                houseCurveDesign, levelOffsetDB, guardAcousticNulls, nullDepthThresholdDB);
    }

    /** @return a copy with only maxBoostDB replaced. */
    public AutoEQSettings withMaxBoostDB(double v) {
        return new AutoEQSettings(rangeLow, rangeHigh, v, maxCutDB,
                smoothingFraction, targetSlopeDBPerOctave, houseCurve,
                houseCurveDesign, levelOffsetDB, guardAcousticNulls, nullDepthThresholdDB);
    }

    /** @return a copy with only maxCutDB replaced. */
    public AutoEQSettings withMaxCutDB(double v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, v,
                smoothingFraction, targetSlopeDBPerOctave, houseCurve,
                houseCurveDesign, levelOffsetDB, guardAcousticNulls, nullDepthThresholdDB);
    }

    /** @return a copy with only smoothingFraction replaced. */
    public AutoEQSettings withSmoothingFraction(double v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB,
                v, targetSlopeDBPerOctave, houseCurve,
                houseCurveDesign, levelOffsetDB, guardAcousticNulls, nullDepthThresholdDB);
    }

    /** @return a copy with only targetSlopeDBPerOctave replaced. */
    public AutoEQSettings withTargetSlopeDBPerOctave(double v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB,
                smoothingFraction, v, houseCurve,
                houseCurveDesign, levelOffsetDB, guardAcousticNulls, nullDepthThresholdDB);
    }

    /** @return a copy with only houseCurve replaced. */
    public AutoEQSettings withHouseCurve(ArbitraryCurve v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB,
                smoothingFraction, targetSlopeDBPerOctave, v,
                houseCurveDesign, levelOffsetDB, guardAcousticNulls, nullDepthThresholdDB);
    }

    /** @return a copy with only houseCurveDesign replaced. */
    public AutoEQSettings withHouseCurveDesign(HouseCurveDesign v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB,
                smoothingFraction, targetSlopeDBPerOctave, houseCurve,
                v, levelOffsetDB, guardAcousticNulls, nullDepthThresholdDB);
    }

    /** @return a copy with only guardAcousticNulls replaced. */
    public AutoEQSettings withGuardAcousticNulls(boolean v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB,
                smoothingFraction, targetSlopeDBPerOctave, houseCurve,
                houseCurveDesign, levelOffsetDB, v, nullDepthThresholdDB);
    }

    /** @return a copy with only nullDepthThresholdDB replaced. */
    public AutoEQSettings withNullDepthThresholdDB(double v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB,
                smoothingFraction, targetSlopeDBPerOctave, houseCurve,
                houseCurveDesign, levelOffsetDB, guardAcousticNulls, v);
    }

    /** @return a copy with only levelOffsetDB replaced. */
    public AutoEQSettings withLevelOffsetDB(double v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB,
                smoothingFraction, targetSlopeDBPerOctave, houseCurve,
                houseCurveDesign, v, guardAcousticNulls, nullDepthThresholdDB);
    }
}
