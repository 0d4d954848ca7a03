package nu.jaldavel.firdesign.core;

/**
 * Shared validation envelopes used for clamping.
 *
 * <p>Pure constants plus clamp helpers. The class is {@code final} with a private constructor.
 */
public final class Limits {

    private Limits() {}

    public static final double MIN_FREQUENCY = 1.0;
    public static final double MAX_FREQUENCY = 32000.0;
    public static final double BAND_GAIN_DB = 40.0;
    public static final double Q_MIN = 0.1;
    public static final double Q_MAX = 50.0;
    public static final double PHASE_DEG = 360.0;
    /** Maximum boost/cut of the output gain stage, in dB (±40). */
    public static final double OUTPUT_GAIN_DB = 40.0;
    public static final double KAISER_STOPBAND_MAX_DB = 200.0;

    /** AutoEQ boost/cut limit (±40 dB). */
    public static final double AUTOEQ_BOOST_CUT_MAX_DB = 40.0;

    /** Level offset limit (±40 dB). */
    public static final double LEVEL_OFFSET_DB = BAND_GAIN_DB;

    // ── Auto-Q range ───

    public static final double AUTO_Q_MIN = 0.5;
    public static final double AUTO_Q_MAX = 8.0;

    // ── House-curve limits ─────

    /** Maximum bass boost, in dB. */
    public static final double HOUSE_BASS_BOOST_MAX_DB = 24.0;

    /** Maximum treble cut magnitude, in dB. */
    public static final double HOUSE_TREBLE_CUT_MAX_DB = 24.0;

    // ── Target and excess-phase limits ───

    /** Maximum target slope, in dB per octave. */
    public static final double TARGET_SLOPE_MAX_DB_OCT = 6.0;

    /** Maximum excess-phase correction, in degrees. */
    public static final double EXCESS_MAX_CORRECTION_DEG = 360.0;

    /** Maximum excess-phase group delay, in ms. */
    public static final double EXCESS_MAX_GROUP_DELAY_MS = 500.0;

    // ── Sample-rate dependent ceiling ─────────────────────────

    /** Upper end of the accepted frequency range: {@code max(sampleRate, 16) / 2}. */
    public static double maxFrequency(double sampleRate) {
        return Math.max(sampleRate, 16.0) / 2.0;
    }

    // ── Shared clamp helpers ──────────────────────────────────────────────────────

    /** Clamp {@code v} into {@code [lo, hi]}. */
    public static double clamp(double v, double lo, double hi) {
        return Math.min(Math.max(v, lo), hi);
    }

    /** Clamp {@code v} into {@code [-magnitude, magnitude]}. */
    public static double clampSymmetric(double v, double magnitude) {
        return clamp(v, -magnitude, magnitude);
    }
}
