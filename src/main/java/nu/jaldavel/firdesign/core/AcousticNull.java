package nu.jaldavel.firdesign.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import nu.jaldavel.shared.DSPMath;
import nu.jaldavel.shared.Measurement;

/**
 * Recognises <b>acoustic nulls</b> in the <em>measured</em> response and tells the
 * EQ to back off there.
 *
 * <h2>The problem it solves</h2>
 *
 * <p>A room null is a deep, narrow dip. Boosting it flat is usually futile: a
 * minimum-phase filter cannot undo a cancellation, and the null moves with the
 * listening position. Boosting it wastes headroom.
 *
 * <h2>The honest caveat</h2>
 *
 * <p>This is a <em>detector</em> working from one measurement, and the <b>depth</b>
 * it returns is the confidence: deeper ⇒ more likely a real null.
 *
 * <h2>Depth metric</h2>
 *
 * <p>The depth of a point is how far it lies below the lower of its two shoulders,
 * where each shoulder is the highest level within {@link #SHOULDER_OCTAVES} octaves
 * on that side (never below the point itself).
 */
public final class AcousticNull {

    /**
     * Fraction of the threshold above which the weight starts to taper, so the edges
     * of a region blend instead of stepping. The weight is full (1) up to this depth,
     * zero at and above the threshold, and a raised cosine in between.
     */
    public static final double TAPER_START_FRACTION = 0.6;

    /** Width, in octaves, of the window searched for a shoulder on each side of a point. */
    public static final double SHOULDER_OCTAVES = 1.0;

    /**
     * Default depth (dB) at and above which a null gets no correction; used whenever
     * the given threshold is not positive.
     */
    public static final double DEFAULT_THRESHOLD_DB = 10.0;

    /**
     * 1/24-octave smoothing used to <b>judge</b> depth — only on a transient copy; the
     * measurement itself is not changed.
     */
    public static final double JUDGE_SMOOTHING_FRACTION = 24.0;

    /** Single-entry cache of the judged trace, keyed by the raw measurement + fraction. */
    private record Judged(Measurement of, double fraction, Measurement smoothed) {}
    private static volatile Judged lastJudged;

    private static Measurement judged(Measurement m, double fraction) {
        var j = lastJudged;
        if (j != null && j.of() == m
                && Double.compare(j.fraction(), fraction) == 0) return j.smoothed();
        var s = m.smoothed(fraction);
        lastJudged = new Judged(m, fraction, s);
        return s;
    }

    /** Depth at each point, judged on a 1/24-oct-smoothed copy (see {@link #JUDGE_SMOOTHING_FRACTION}). */
    public static double[] depthDB(Measurement m, double[] frequencies) {
        return depthDB(m, frequencies, JUDGE_SMOOTHING_FRACTION);
    }

    /**
     * Depth where each shoulder is the <b>local maximum within ±{@link #SHOULDER_OCTAVES}
     * octave</b> on that side, judged on a copy smoothed by {@code smoothingFraction}.
     * Points at non-positive frequencies, and a missing or malformed measurement
     * (fewer than 3 points, or mismatched arrays), give depth 0.
     */
    public static double[] depthDB(Measurement m, double[] frequencies, double smoothingFraction) {
        double[] out = new double[frequencies.length];
        if (m == null || m.frequencies().length < 3
                || m.frequencies().length != m.splDB().length) return out;
        var jm = judged(m, smoothingFraction);            // depth is judged on the smoothed copy
        double[] sf = jm.frequencies(), ss = jm.splDB();
        double span = Math.pow(2.0, SHOULDER_OCTAVES);    // ± one full octave around the point

        /* The shoulder on each side is the maximum within the window. An ascending grid
         * uses a range-maximum table; anything else falls back to a full scan.
         */
        if (!ascending(sf)) return depthByScan(frequencies, sf, ss, span, out);

        var index = new RangeMax(ss);
        for (int i = 0; i < frequencies.length; i++) {
            double f = frequencies[i];
            if (!(f > 0)) continue;
            double here = DSPMath.logInterp(f, sf, ss);
            double lo = f / span, hi = f * span;
            // Strictly-BELOW side: [f/span, f)  and strictly-ABOVE side: (f, f*span].
            int b0 = firstIndex(sf, k -> sf[k] >= lo);
            int b1 = firstIndex(sf, k -> sf[k] >= f);     // b1 == b0 ⇒ no measured point below
            int a0 = firstIndex(sf, k -> sf[k] > f);
            int a1 = firstIndex(sf, k -> sf[k] > hi);     // a1 == a0 ⇒ no measured point above
            double below = (b1 > b0) ? Math.max(here, index.max(b0, b1 - 1)) : here;
            double above = (a1 > a0) ? Math.max(here, index.max(a0, a1 - 1)) : here;
            out[i] = Math.min(below, above) - here;
        }
        return out;
    }

    /** Unsorted-grid fallback: max over the measured points within ±{@link #SHOULDER_OCTAVES}. */
    private static double[] depthByScan(double[] frequencies, double[] sf, double[] ss,
                                        double span, double[] out) {
        for (int i = 0; i < frequencies.length; i++) {
            double f = frequencies[i];
            if (!(f > 0)) continue;
            double here = DSPMath.logInterp(f, sf, ss);
            double below = here, above = here;
            for (int j = 0; j < sf.length; j++) {
                if (sf[j] >= f / span && sf[j] < f) below = Math.max(below, ss[j]);
                else if (sf[j] > f && sf[j] <= f * span) above = Math.max(above, ss[j]);
            }
            out[i] = Math.min(below, above) - here;
        }
        return out;
    }

    private static boolean ascending(double[] f) {
        for (int k = 0; k + 1 < f.length; k++) if (!(f[k] <= f[k + 1])) return false;
        return true;
    }

    /** First index whose {@code f} satisfies the (monotone false→true) predicate. */
    private static int firstIndex(double[] f, IntPredicate holds) {
        int lo = 0, hi = f.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (holds.test(mid)) hi = mid; else lo = mid + 1;
        }
        return lo;
    }

    /** Sparse-table range maximum over an array — O(1) query, built once. */
    private static final class RangeMax {
        private final double[][] levels;
        RangeMax(double[] v) {
            int n = v.length, k = 1;
            while ((1 << k) <= n) k++;
            levels = new double[k][];
            levels[0] = v.clone();
            for (int l = 1; l < k; l++) {
                int w = 1 << l, half = w >> 1;
                double[] prev = levels[l - 1], cur = new double[n - w + 1];
                for (int j = 0; j + w <= n; j++) cur[j] = Math.max(prev[j], prev[j + half]);
                levels[l] = cur;
            }
        }
        double max(int a, int b) {
            int l = 31 - Integer.numberOfLeadingZeros(b - a + 1);
            return Math.max(levels[l][a], levels[l][b - (1 << l) + 1]);
        }
    }

    /** The depth at which the weight starts to taper for the given threshold. */
    public static double taperStartDB(double thresholdDB) {
        return TAPER_START_FRACTION * thresholdDB;
    }

    /**
     * The target-correction weight for a null of the given {@code depthDB}: {@code 1}
     * for a shallow dip (corrected fully), tapering to {@code 0} at/above the
     * {@code thresholdDB} (a deep null is left untouched). A non-positive threshold
     * means {@link #DEFAULT_THRESHOLD_DB}.
     */
    public static double boostWeight(double depthDB, double thresholdDB) {
        double threshold = thresholdDB > 0 ? thresholdDB : DEFAULT_THRESHOLD_DB;
        double start = TAPER_START_FRACTION * threshold;
        if (!(depthDB > start)) return 1.0;
        if (depthDB >= threshold) return 0.0;
        // raised cosine: 1 at start → 0 at threshold
        return 0.5 * (1 + Math.cos(Math.PI * (depthDB - start) / (threshold - start)));
    }

    /** Convenience overload using the default threshold. */
    public static double boostWeight(double depthDB) {
        return boostWeight(depthDB, DEFAULT_THRESHOLD_DB);
    }

    /** A contiguous run of points with weight below 1, and the deepest depth within it. */
    public record Region(double fromHz, double toHz, double maxDepthDB) {}

    /**
     * The nullish regions implied by the boost weights at {@code freqs}: maximal runs
     * where the weight is below 1 (any point below full correction).
     */
    public static List<Region> regions(double[] freqs, double[] weights, double[] depth) {
        var out = new ArrayList<Region>();
        int i = 0;
        while (i < weights.length) {
            if (weights[i] >= 1.0) { i++; continue; }
            int a = i;
            double deepest = 0;
            while (i < weights.length && weights[i] < 1.0) { deepest = Math.max(deepest, depth[i]); i++; }
            out.add(new Region(freqs[a], freqs[i - 1], deepest));
        }
        return out;
    }

    /**
     * Across each run of weights below 1, blends every gain toward the straight line
     * (in log-frequency) between the run's neighbouring points, by {@code 1 − weight}.
     * Points with full weight keep their gain.
     */
    public static double[] flattenAcrossNulls(double[] freqs, double[] gains, double[] weights) {
        double[] out = gains.clone();
        int n = Math.min(freqs.length, Math.min(gains.length, weights.length));
        int i = 0;
        while (i < n) {
            if (weights[i] >= 1.0) { i++; continue; }   // full weight → gain kept as is
            int a = i;
            while (i < n && weights[i] < 1.0) i++;
            // line between the points just outside the run (clamped to the array)
            int lo = Math.max(a - 1, 0), hi = Math.min(i, n - 1);
            double xLo = log2(freqs[lo]), xHi = log2(freqs[hi]);
            double yLo = gains[lo], yHi = gains[hi];
            for (int k = a; k < i; k++) {
                double t = (xHi > xLo) ? (log2(freqs[k]) - xLo) / (xHi - xLo) : 0;
                double line = yLo + t * (yHi - yLo);
                out[k] = weights[k] * gains[k] + (1 - weights[k]) * line;
            }
        }
        return out;
    }

    private static double log2(double f) {
        return Math.log(Math.max(f, 1e-9)) / Math.log(2);
    }

    private AcousticNull() {}
}
