package nu.jaldavel.firdesign.core;

/**
 * The numeric ranges entry fields clamp to, and that values loaded from a saved {@code .firproj} are
 * bounded to with {@link #clamp}.
 *
 * <p>Frequencies are relative to the editor sample rate: the lower bound is a fixed floor; the upper bound is the
 * sample rate's Nyquist.
 */
public final class Limits
{
    private Limits()
    {
    }

    /** Lowest accepted frequency entry, in Hz. A fixed floor, independent of the editor sample rate. */
    public static final double MIN_FREQUENCY = 1.0;

    /** Highest frequency any entry may carry, in Hz, whatever the sample rate. */
    public static final double MAX_FREQUENCY = 32000.0;

    /**
     * Highest accepted frequency entry at a given editor sample rate: the Nyquist frequency
     * ({@code sampleRate / 2}). 16 Hz is a floor so a degenerate non-positive rate can never invert the range
     * ({@code min > max}) — not a real sample rate; at any valid rate (e.g. 48 kHz) this is the true
     * Nyquist (24 kHz).
     */
    public static double maxFrequency(double sampleRate)
    {
        // E.g. 44100 gives 22050. Any rate at or below 16, zero and negative rates included, gives
        // 8 Hz, which is still above MIN_FREQUENCY.
        return Math.max(sampleRate, 16.0) / 2.0;
    }

    /** Band gain entry range, dB. */
    public static final double BAND_GAIN_DB = 40.0;

    /** Bandwidth (Q) entry range; Q = fc / bandwidth. */
    public static final double Q_MIN = 0.1;
    /**
     * Bandwidth is fc / Q. At 1 kHz, Q_MAX gives a 20 Hz bandwidth and Q_MIN gives 10 kHz.
     */
    public static final double Q_MAX = 50;

    /** Phase entry range, degrees. */
    public static final double PHASE_DEG = 360.0;

    /** Output gain range, dB. Matches the band gain range. */
    public static final double OUTPUT_GAIN_DB = 40.0;

    /** Kaiser stopband attenuation ceiling, dB — a free parameter, so large values must clamp. */
    public static final double KAISER_STOPBAND_MAX_DB = 200.0;

    /** AutoEQ's boost/cut ceiling, dB. */
    public static final double AUTOEQ_BOOST_CUT_MAX_DB = 40.0;

    /** Target level range, dB — the same as the output gain range. */
    public static final double TARGET_LEVEL_DB = OUTPUT_GAIN_DB;

    /** Q range for automatically placed bands. */
    public static final double AUTO_Q_MIN = 0.5;
    public static final double AUTO_Q_MAX = 8.0;

    /** The AutoEQ floor's upper bound, dB. */
    public static final double AUTOEQ_FLOOR_MAX_DB = -10.0;

    /** The AutoEQ floor's lower bound, dB. */
    public static final double AUTOEQ_FLOOR_MIN_DB = -60.0;

    /** House curve bass boost and treble cut ceilings, dB. */
    public static final double HOUSE_BASS_BOOST_MAX_DB = 24.0;
    public static final double HOUSE_TREBLE_CUT_MAX_DB = 24.0;

    /** Target slope range, dB per octave. */
    public static final double TARGET_SLOPE_MAX_DB_OCT = 6.0;

    /** Excess phase correction ceilings: degrees, and group delay in ms. */
    public static final double EXCESS_MAX_CORRECTION_DEG = 360.0;
    public static final double EXCESS_MAX_GROUP_DELAY_MS = 500.0;

    /** Clamps {@code v} into {@code [lo, hi]}. */
    public static double clamp(double v, double lo, double hi)
    {
        // When lo exceeds hi the result is hi. A NaN v comes back as NaN, since Math.max and
        // Math.min both return NaN for it.
        return Math.min(Math.max(v, lo), hi);
    }

    /** {@code clamp(v, -magnitude, magnitude)}. */
    public static double clampSymmetric(double v, double magnitude)
    {
        // Expects magnitude ≥ 0. E.g. 40 bounds v to [-40, 40].
        return clamp(v, -magnitude, magnitude);
    }
}
