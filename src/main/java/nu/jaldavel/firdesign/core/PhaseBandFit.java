package nu.jaldavel.firdesign.core;

import java.util.ArrayList;
import java.util.List;

/** Fits an {@link ArbitraryPhaseCurve} with a chain of gaussian-in-frequency all-pass
 *  sections ({@link BandType#PHASE_EQ}).
 *
 *  The fit is greedy and shape-limited (gaussian in log-frequency): the biggest phase
 *  region gets one section, that contribution is subtracted, then the next, up to
 *  {@code maxBands}. */
public final class PhaseBandFit {

    private PhaseBandFit() {}

    /** Number of points in the logarithmically-spaced grid the phase residual is scanned on. */
    private static final int GRID_COUNT = 400;

    public static List<FilterBand> fit(
        ArbitraryPhaseCurve curve,
        int maxBands,
        double rangeLow,
        double rangeHigh,
        double minDegrees
    ) {
        if (maxBands <= 0) return List.of();

        // Working phase residual on a logarithmically-spaced grid.
        final int N = GRID_COUNT;
        double f0 = Math.max(rangeLow, 1.0);
        double f1 = Math.max(rangeHigh, f0 * 1.0001);
        double[] freq = new double[N];
        double[] resid = new double[N];
        for (int i = 0; i < N; i++) {
            double f = f0 * Math.pow(f1 / f0, i / (double) (N - 1));
            freq[i] = f;
            resid[i] = curve.degrees(f);
        }
        double[] logf = new double[N];
        for (int i = 0; i < N; i++) logf[i] = log2(freq[i]);
        double oct0 = log2(f0);
        double oct1 = log2(f1);

        List<FilterBand> out = new ArrayList<>();

        // Edge guard: peaks in the outermost regions are ignored. The guard is at most
        // 0.15 octaves, or a quarter of the range width when that is smaller.
        double edgeGuardOct = Math.min(0.15, (oct1 - oct0) / 4.0);
        double interiorLo = oct0 + edgeGuardOct;
        double interiorHi = oct1 - edgeGuardOct;

        while (out.size() < maxBands) {
            // 1) Find the strongest interior peak in the working residual.
            int peakIdx = -1;
            double peakAbs = 0;
            for (int i = 0; i < N; i++) {
                if (Math.abs(resid[i]) > peakAbs
                    && logf[i] >= interiorLo && logf[i] <= interiorHi) {
                    peakAbs = Math.abs(resid[i]);
                    peakIdx = i;
                }
            }
            if (peakIdx < 0 || !(peakAbs >= minDegrees)) break;

            double f0band = freq[peakIdx];
            double contribDeg = resid[peakIdx];
            double target = peakAbs / 2.0; // measure half-max width on the residual

            // 2) Walk outward from the peak until |resid| crosses target on each side.
            Double loBound = crossing(-1, peakIdx, N, resid, logf, target);
            Double hiBound = crossing(+1, peakIdx, N, resid, logf, target);
            double halfOctaves;
            if (loBound != null && hiBound != null) halfOctaves = (loBound + hiBound) / 2.0;
            else if (loBound != null)              halfOctaves = loBound;
            else if (hiBound != null)              halfOctaves = hiBound;
            else                                   halfOctaves = 0.5;

            double bellSigma = halfOctaves / Math.sqrt(2.0 * Math.log(2.0));
            if (!Double.isFinite(bellSigma) || bellSigma <= 0) bellSigma = 0.5;

            // Map gaussian σ (oct) → Q: Q = 1 / (2·σ_oct).
            double q = 1.0 / (2.0 * bellSigma);
            if (!Double.isFinite(q)) q = 2.0;
            q = Math.min(Math.max(q, 0.3), 8.0);

            out.add(new FilterBand(
                BandType.PHASE_EQ, f0band, 0, q
            ).withPhaseDegrees(contribDeg));

            // 3) Subtract this section's contribution from the working residual using
            //    the closed-form bell formula: section contributes
            //    `contribDeg · exp(-0.5·((x-x₀)/σ_oct)²)` where x = log₂(f).
            double sigmaForSubtract = 1.0 / (2.0 * Math.max(q, 0.05));
            for (int i = 0; i < N; i++) {
                double dx = (logf[i] - logf[peakIdx]) / sigmaForSubtract;
                resid[i] -= contribDeg * Math.exp(-0.5 * dx * dx);
            }
        }

        return out;
    }

    /** Uses a default minimum peak residual of 1°. */
    public static List<FilterBand> fit(
        ArbitraryPhaseCurve curve, int maxBands, double rangeLow, double rangeHigh
    ) {
        return fit(curve, maxBands, rangeLow, rangeHigh, 1.0);
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    /** Walk in `step` (+1 or -1) from `peak` until |resid| < target. Interpolates linearly
     *  between the last two grid points to refine the crossing. Returns null when the
     *  walk runs off the end without crossing target (no half-max structure there). */
    private static Double crossing(int step, int peak, int N, double[] resid, double[] logf, double target) {
        int i = peak;
        while (true) {
            int j = i + step;
            if (j < 0 || j >= N) return null;
            double a0 = Math.abs(resid[i]);
            double a1 = Math.abs(resid[j]);
            if (a1 < target) {
                double t = a0 > a1 ? (a0 - target) / (a0 - a1) : 0.5;
                double cross0 = logf[i] + t * (logf[j] - logf[i]);
                return Math.abs(cross0 - logf[peak]);
            }
            i = j;
        }
    }

    private static double log2(double f) { return Math.log(f) / Math.log(2.0); }
}
