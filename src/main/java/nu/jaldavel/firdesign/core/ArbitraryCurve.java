package nu.jaldavel.firdesign.core;

import java.util.Arrays;

/**
 * An arbitrary frequency/gain curve — a house curve or target curve defined by
 * breakpoints, with linear-in-log-frequency interpolation between them.
 *
 * <p>The breakpoint arrays are copied on construction.
 */
public final class ArbitraryCurve {

    private final double[] frequencies;
    private final double[] gainsDB;
    private final boolean enabled;

    public ArbitraryCurve(double[] frequencies, double[] gainsDB, boolean enabled) {
        this.frequencies = frequencies.clone();
        this.gainsDB = gainsDB.clone();
        this.enabled = enabled;
    }

    public ArbitraryCurve(double[] frequencies, double[] gainsDB) {
        this(frequencies, gainsDB, true);
    }

    /** Breakpoint frequencies in Hz. */
    public double[] frequencies() { return frequencies; }

    /** Breakpoint gains in dB, index-aligned with {@link #frequencies()}. */
    public double[] gainsDB() { return gainsDB; }

    public boolean enabled() { return enabled; }

    /**
     * @return the curve's gain in dB at {@code frequency}, interpolating
     *         linearly in log-frequency; clamped to the endpoint gains outside
     *         the breakpoint range, and to the first gain when the first
     *         breakpoint is not positive. An empty curve is flat {@code 0} dB.
     */
    public double gainDB(double frequency) {
        int n = Math.min(frequencies.length, gainsDB.length);
        if (n == 0) return 0.0;
        if (n == 1) return gainsDB[0];
        double f0 = frequencies[0];
        double fLast = frequencies[n - 1];
        if (frequency <= f0 || f0 <= 0) return gainsDB[0];
        if (frequency >= fLast) return gainsDB[n - 1];

        // Binary-search the bracketing breakpoints.
        int lo = 0;
        int hi = n - 1;
        while (hi - lo > 1) {
            int mid = (lo + hi) / 2;
            if (frequencies[mid] <= frequency) lo = mid; else hi = mid;
        }
        double fLeft = frequencies[lo];
        double fRight = frequencies[hi];
        if (!(fRight > fLeft && fLeft > 0)) return gainsDB[lo];
        double t = Math.log(frequency / fLeft) / Math.log(fRight / fLeft);
        return gainsDB[lo] + (gainsDB[hi] - gainsDB[lo]) * t;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ArbitraryCurve c)) return false;
        return enabled == c.enabled
            && Arrays.equals(frequencies, c.frequencies)
            && Arrays.equals(gainsDB, c.gainsDB);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * Arrays.hashCode(frequencies) + Arrays.hashCode(gainsDB))
             + Boolean.hashCode(enabled);
    }

    @Override
    public String toString() {
        return "ArbitraryCurve{points=" + frequencies.length + ", enabled=" + enabled + "}";
    }
}
