/*
 * Holds the FIR design parameters as an immutable record, with values derived from them. Each
 * withX method copies the record with one field replaced. The derived values clamp their inputs:
 * delaySamples limits taps to MIN_TAPS..MAX_TAPS and centering to 0..1. latencyMilliseconds builds
 * on delaySamples.
 */
package nu.jaldavel.firdesign.core;

import java.util.List;

import nu.jaldavel.shared.WindowType;

/** The FIR design parameters. */
public record DesignSettings(
        double sampleRate,
        int taps,
        double phaseAlpha,
        WindowType window,
        double centering,
        int optimizationPasses,
        double gainDB,
        double kaiserStopbandDB) {

    /**
     * The stored taps field is not clamped to these bounds; only delaySamples applies them.
     */
    public static final int MIN_TAPS = 64;
    public static final int MAX_TAPS = 262_144;

    /** The tap counts the settings bar offers, ascending. */
    public static final List<Integer> TAP_COUNTS = List.of(1024, 2048, 4096, 8192, 16384, 32768, 65536);

    public static DesignSettings defaults() {
        // The defaults are 48 kHz, 8192 taps, phaseAlpha 0, a Hann window, a centered impulse, 2
        // optimization passes, 0 dB gain and a 90 dB Kaiser stopband.
        return new DesignSettings(48_000, 8192, 0.0, WindowType.HANN, 0.5, 2, 0.0, 90.0);
    }

    /** Kaiser beta for a stopband target in dB. */
    public double kaiserBeta() {
        // This is Kaiser's empirical beta formula, with three ranges. For example, A = 90 gives
        // 0.1102 × 81.3 ≈ 8.96. Below 21 dB it returns 0.
        double A = Limits.clamp(kaiserStopbandDB, 0.0, Limits.KAISER_STOPBAND_MAX_DB);
        if (A > 50) return 0.1102 * (A - 8.7);
        if (A >= 21) return 0.5842 * Math.pow(A - 21, 0.4) + 0.07886 * (A - 21);
        return 0;
    }

    /** Position of the impulse center in samples, from the clamped tap count and centering fraction. */
    public int delaySamples() {
        int t = Math.min(Math.max(taps, MIN_TAPS), MAX_TAPS);
        double c = Math.min(Math.max(centering, 0.0), 1.0);
        // For example, 8192 taps at centering 0.5 gives round(0.5 × 8191) = round(4095.5) = 4096.
        // A taps value of 10 is treated as 64.
        return (int) Math.round(c * (t - 1));
    }

    public double latencyMilliseconds() {
        // For example, 4096 samples at 48000 Hz gives ≈ 85.33 ms. The sample rate is floored at 8
        // Hz, as in the biquad design.
        return (delaySamples() / Math.max(sampleRate, 8.0)) * 1000.0;
    }

    public DesignSettings withSampleRate(double v) { return new DesignSettings(v, taps, phaseAlpha, window, centering, optimizationPasses, gainDB, kaiserStopbandDB); }
    public DesignSettings withTaps(int v) { return new DesignSettings(sampleRate, v, phaseAlpha, window, centering, optimizationPasses, gainDB, kaiserStopbandDB); }
    public DesignSettings withPhaseAlpha(double v) { return new DesignSettings(sampleRate, taps, v, window, centering, optimizationPasses, gainDB, kaiserStopbandDB); }
    public DesignSettings withWindow(WindowType v) { return new DesignSettings(sampleRate, taps, phaseAlpha, v, centering, optimizationPasses, gainDB, kaiserStopbandDB); }
    public DesignSettings withCentering(double v) { return new DesignSettings(sampleRate, taps, phaseAlpha, window, v, optimizationPasses, gainDB, kaiserStopbandDB); }
    public DesignSettings withOptimizationPasses(int v) { return new DesignSettings(sampleRate, taps, phaseAlpha, window, centering, v, gainDB, kaiserStopbandDB); }
    public DesignSettings withGainDB(double v) { return new DesignSettings(sampleRate, taps, phaseAlpha, window, centering, optimizationPasses, v, kaiserStopbandDB); }
    public DesignSettings withKaiserStopbandDB(double v) { return new DesignSettings(sampleRate, taps, phaseAlpha, window, centering, optimizationPasses, gainDB, v); }
}
