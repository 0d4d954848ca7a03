package nu.jaldavel.firdesign.core;

import java.util.ArrayList;
import java.util.List;

import nu.jaldavel.shared.DSPMath;
import nu.jaldavel.shared.Measurement;

/**
 * <p>
 * Heuristic acoustic-null detection. A measured null cannot be cleared by
 * filtering, so correction should not boost into it.
 *
 * <p>
 * Each bin gets a depth score: how far its smoothed level lies below the lower
 * of the two shoulders, where a shoulder is the highest level within
 * ±{@link #SHOULDER_OCTAVES} octave on that side. The depth is turned into a
 * boost weight, contiguous suppressed bins are grouped into regions, and the
 * correction is bridged with a straight line across each suppressed run.
 */
public final class AcousticNull {

    /**
     * Width in octaves of the shoulder window on each side of a bin for the
     * local-minimum depth.
     */
    public static final double SHOULDER_OCTAVES = 1.0;
    /**
     * Default depth (dB) at which a null's boost is fully suppressed. Used when
     * a caller passes a non-positive threshold.
     */
    public static final double DEFAULT_THRESHOLD_DB = 10.0;
    /** Fractional-octave smoothing applied before judging null depth. */
    public static final double JUDGE_SMOOTHING_FRACTION = 24.0;
    /**
     * Fraction of the null threshold at which the boost taper starts. Below this
     * depth a bin boosts fully; from here the weight falls to zero at the
     * threshold along a half-cosine.
     */
    public static final double TAPER_START_FRACTION = 0.6;

    private AcousticNull() {
    }

    /** @return depth (dB) at which the boost taper starts for a given threshold. */
    public static double taperStartDB(double thresholdDB) {
        return TAPER_START_FRACTION * thresholdDB;
    }

    /**
     * Depth in dB of each bin below its shoulders, using the default
     * pre-smoothing. Higher = more notched.
     *
     * @param m          the measurement (used only to judge the nulls)
     * @param frequencies bin frequencies at which to sample the depth
     * @return per-bin notch depth aligned to {@code frequencies}; all 0.0 if
     *         {@code m} is null, has fewer than 3 points or mismatched arrays
     */
    public static double[] depthDB(Measurement m, double[] frequencies) {
        return depthDB(m, frequencies, JUDGE_SMOOTHING_FRACTION);
    }

    /**
     * Depth in dB of each bin below its shoulders after smoothing the
     * measurement by {@code smoothingFraction}: the lower of the highest levels
     * found within ±{@link #SHOULDER_OCTAVES} octave below and above the bin,
     * minus the bin's own level. Non-positive frequencies get 0.
     */
    public static double[] depthDB(Measurement m, double[] frequencies, double smoothingFraction) {
        double[] out = new double[frequencies.length];
        if (m == null || m.frequencies().length < 3 || m.frequencies().length != m.splDB().length) {
            return out; // too few points or mismatched arrays: no depth
        }

        Measurement smoothed = m.smoothed(smoothingFraction);
        double[] sf = smoothed.frequencies();
        double[] ss = smoothed.splDB();

        for (int i = 0; i < frequencies.length; i++) {
            double f = frequencies[i];
            if (!(f > 0)) {
                continue; // skip non-positive frequencies
            }
            double here = DSPMath.logInterp(f, sf, ss);

            // Highest level within ±SHOULDER_OCTAVES on the lower and upper side
            double below = here;
            double above = here;
            double span = Math.pow(2.0, SHOULDER_OCTAVES);
            for (int j = 0; j < sf.length; j++) {
                if (sf[j] >= f / span && sf[j] < f) {
                    below = Math.max(below, ss[j]);
                } else if (sf[j] > f && sf[j] <= f * span) {
                    above = Math.max(above, ss[j]);
                }
            }
            out[i] = Math.min(below, above) - here;
        }
        return out;
    }

    /**
     * Down-weighting factor for the boost at a depth: {@code 1} at/below the
     * taper start (full boost), {@code 0} at/above the threshold (no boost), with
     * a half-cosine ease between. A non-positive threshold falls back to
     * {@link #DEFAULT_THRESHOLD_DB}.
     */
    public static double boostWeight(double depthDB, double thresholdDB) {
        double threshold = thresholdDB > 0 ? thresholdDB : DEFAULT_THRESHOLD_DB;
        double start = taperStartDB(threshold);
        if (!(depthDB > start)) {
            return 1;
        }
        if (depthDB >= threshold) {
            return 0;
        }
        return 0.5 * (1 + Math.cos(Math.PI * (depthDB - start) / (threshold - start)));
    }

    /** As {@link #boostWeight(double, double)} with the default threshold. */
    public static double boostWeight(double depthDB) {
        return boostWeight(depthDB, DEFAULT_THRESHOLD_DB);
    }

    /** Contiguous notched band (low to high frequency) and its deepest point. */
    public record Region(double fromHz, double toHz, double maxDepthDB) {
    }

    /** Group contiguous suppressed bins (weight &lt; 1) into notched regions. */
    public static List<Region> regions(double[] freqs, double[] weights, double[] depth) {
        List<Region> out = new ArrayList<>();
        int i = 0;
        while (i < weights.length) {
            if (weights[i] >= 1) {
                i++;
                continue;
            }
            int a = i;
            double deepest = 0;
            while (i < weights.length && weights[i] < 1) {
                deepest = Math.max(deepest, depth[i]);
                i++;
            }
            out.add(new Region(freqs[a], freqs[i - 1], deepest));
        }
        return out;
    }

    /**
     * Patch each suppressed run with a straight line (in log-frequency) between
     * the gains just outside it. Each bin in the run blends its own gain with
     * the line by its weight: weight 1 keeps the gain, weight 0 takes the line.
     */
    public static double[] flattenAcrossNulls(double[] freqs, double[] gains, double[] weights) {
        double[] out = gains.clone();
        int n = Math.min(freqs.length, Math.min(gains.length, weights.length));
        int i = 0;
        while (i < n) {
            if (weights[i] >= 1) {
                i++;
                continue;
            }
            int a = i; // first suppressed bin of this run
            while (i < n && weights[i] < 1) {
                i++;
            }
            int lo = Math.max(a - 1, 0);     // anchor below the run (clamped at start)
            int hi = Math.min(i, n - 1);     // anchor above the run (clamped at end)
            double xLo = log2(freqs[lo]);
            double xHi = log2(freqs[hi]);
            double yLo = gains[lo];
            double yHi = gains[hi];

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
}
