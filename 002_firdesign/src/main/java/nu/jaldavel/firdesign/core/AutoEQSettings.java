package nu.jaldavel.firdesign.core;

/**
 * Settings controlling {@link AutoEQ}'s correction-curve generation.
 *
 * <p>{@code targetSlopeDBPerOctave} of 0 means "flat target"; other values
 * tilt the target about 1 kHz.
 *
 * <p>{@code houseCurve} is optional. When {@code null} (or empty) the curve
 * generator uses a log₂ slope about 1 kHz at {@code targetSlopeDBPerOctave};
 * when supplied, it overrides the slope-based shape.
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
    double levelOffsetDB
) {
    /** Default settings — band 100 Hz..20 kHz, +6/−18 dB, 1/6 oct, flat target, no house curve. */
    public static AutoEQSettings defaults() {
        return new AutoEQSettings(
            100.0,    // rangeLow Hz
            20_000.0, // rangeHigh Hz
            6.0,      // maxBoostDB
            18.0,     // maxCutDB
            6.0,      // smoothingFraction (1/6 oct)
            0.0,      // targetSlopeDBPerOctave
            null,     // houseCurve
            null,     // houseCurveDesign
            0.0       // levelOffsetDB
        );
    }

    // ── Convenience copies (records are immutable) ───────────────────────────

    public AutoEQSettings withRangeLow(double v) {
        return new AutoEQSettings(v, rangeHigh, maxBoostDB, maxCutDB,
            smoothingFraction, targetSlopeDBPerOctave, houseCurve, houseCurveDesign, levelOffsetDB);
    }
    public AutoEQSettings withRangeHigh(double v) {
        return new AutoEQSettings(rangeLow, v, maxBoostDB, maxCutDB,
            smoothingFraction, targetSlopeDBPerOctave, houseCurve, houseCurveDesign, levelOffsetDB);
    }
    public AutoEQSettings withMaxBoostDB(double v) {
        return new AutoEQSettings(rangeLow, rangeHigh, v, maxCutDB,
            smoothingFraction, targetSlopeDBPerOctave, houseCurve, houseCurveDesign, levelOffsetDB);
    }
    public AutoEQSettings withMaxCutDB(double v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, v,
            smoothingFraction, targetSlopeDBPerOctave, houseCurve, houseCurveDesign, levelOffsetDB);
    }
    public AutoEQSettings withSmoothingFraction(double v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB,
            v, targetSlopeDBPerOctave, houseCurve, houseCurveDesign, levelOffsetDB);
    }
    public AutoEQSettings withTargetSlopeDBPerOctave(double v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB,
            smoothingFraction, v, houseCurve, houseCurveDesign, levelOffsetDB);
    }
    public AutoEQSettings withHouseCurve(ArbitraryCurve v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB,
            smoothingFraction, targetSlopeDBPerOctave, v, houseCurveDesign, levelOffsetDB);
    }
    public AutoEQSettings withHouseCurveDesign(HouseCurveDesign v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB,
            smoothingFraction, targetSlopeDBPerOctave, houseCurve, v, levelOffsetDB);
    }
    public AutoEQSettings withLevelOffsetDB(double v) {
        return new AutoEQSettings(rangeLow, rangeHigh, maxBoostDB, maxCutDB,
            smoothingFraction, targetSlopeDBPerOctave, houseCurve, houseCurveDesign, v);
    }
}
