package nu.jaldavel.shared;

/**
 * Pure DSP helpers:
 * - FFT-size rounding,
 * - phase unwrapping,
 * - logarithmically spaced frequency grids,
 * - interpolation on a log-frequency axis.
 */
public final class DSPMath {

    private DSPMath() {}

    /**
     * Smallest power of two that is {@code >= n}; {@code 1} for {@code n <= 1}.
     */
    public static int nextPowerOfTwo(int n) {
        if (n <= 1) return 1;
        int p = 1;
        while (p < n) p <<= 1;
        return p;
    }

    /**
     * Unwrap an angle series so successive samples differ by less than π.
     * {@code unwrap([3.0, 3.5, -3.0]) == [3.0, 3.5, 3.283185...]}.
     */
    public static double[] unwrapPhase(double[] phase) {
        if (phase.length <= 1) return phase.clone();
        double[] out = phase.clone();
        double offset = 0.0;
        for (int i = 1; i < phase.length; i++) {
            double d = phase[i] - phase[i - 1];
            while (d > Math.PI) {
                d -= 2 * Math.PI;
                offset -= 2 * Math.PI;
            }
            while (d < -Math.PI) {
                d += 2 * Math.PI;
                offset += 2 * Math.PI;
            }
            out[i] = phase[i] + offset;
        }
        return out;
    }

    /**
     * Logarithmically (base-2) spaced grid from {@code fLow} to {@code fHigh} with
     * {@code pointsPerOctave} evenly spaced samples on the log-frequency axis.
     *
     * <p>The top frequency {@code fHigh} is generally not on the grid unless it lands exactly
     * on a log-step. The grid is returned in ascending order.
     *
     * @throws IllegalArgumentException if {@code fLow} or {@code fHigh} is non-positive or
     *                                  non-finite, if {@code fHigh <= fLow}, or if
     *                                  {@code pointsPerOctave} is not positive and finite.
     */
    public static double[] logGrid(double fLow, double fHigh, double pointsPerOctave) {
        // `!(x > 0)` is true for NaN too, so NaN inputs are rejected as well.
        if (!(fLow > 0) || !Double.isFinite(fLow) || !(fHigh > fLow) || !Double.isFinite(fHigh)) {
            throw new IllegalArgumentException("logGrid needs 0 < fLow < fHigh, got " + fLow + " .. " + fHigh);
        }
        if (!(pointsPerOctave > 0) || !Double.isFinite(pointsPerOctave)) {
            throw new IllegalArgumentException("pointsPerOctave must be positive and finite, got " + pointsPerOctave);
        }
        double octaves = Math.log(fHigh / fLow) / Math.log(2.0);
        int count = 1 + (int) Math.floor(pointsPerOctave * octaves + 1e-9);
        double[] grid = new double[count];
        for (int k = 0; k < count; k++) {
            grid[k] = fLow * Math.pow(2.0, k / pointsPerOctave);
        }
        return grid;
    }

    /**
     * Linear interpolation of {@code ys} over {@code xs} in {@code log(x)} — the natural
     * interpolant for log-spaced frequency data.
     *
     * <p>Clamps to the endpoints outside the {@code xs} range, and returns the lower bracketing
     * value when the bracketing segment cannot be interpolated logarithmically.
     */
    public static double logInterp(double x, double[] xs, double[] ys) {
        int n = Math.min(xs.length, ys.length);
        if (n == 0) return 0.0;
        if (n == 1) return ys[0];
        if (x <= xs[0]) return ys[0];
        if (x >= xs[n - 1]) return ys[n - 1];
        int lo = 0, hi = n - 1;
        while (hi - lo > 1) {
            int mid = (lo + hi) / 2;
            if (xs[mid] <= x) lo = mid; else hi = mid;
        }
        double x0 = xs[lo], x1 = xs[hi];
        if (x1 <= x0 || x0 <= 0) return ys[lo];
        double t = Math.log(x / x0) / Math.log(x1 / x0);
        return ys[lo] + (ys[hi] - ys[lo]) * t;
    }
}
