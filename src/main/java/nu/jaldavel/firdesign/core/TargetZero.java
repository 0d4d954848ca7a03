package nu.jaldavel.firdesign.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the target curve reads (nearly) 0 dB.
 *
 * <p>Flat mode: everywhere. House curve: the widest stretch of the curve where
 * |gain| ≤ {@link #HOUSE_TOLERANCE_DB}, limited to [max(bass knee, bass stop),
 * treble knee], collapsing to empty when the knees leave no band. Imported
 * file: the stretches where |gain| ≤ {@link #FILE_TOLERANCE_DB}.
 */
public record TargetZero(List<Band> bands, Kind kind) {

    /** Band edges in Hz; {@code highHz} may be infinite. */
    public record Band(double lowHz, double highHz) {}

    public enum Kind { EVERYWHERE, HOUSE_CURVE, FILE }

    /** "0 dB" tolerance for house curves. */
    public static final double HOUSE_TOLERANCE_DB = 0.1;

    /** "0 dB" tolerance for files. */
    public static final double FILE_TOLERANCE_DB = 0.5;

    public static final TargetZero EVERYWHERE =
            new TargetZero(List.of(new Band(0, Double.POSITIVE_INFINITY)), Kind.EVERYWHERE);

    public TargetZero {
        bands = List.copyOf(bands);
    }

    public boolean everywhere() {
        return kind == Kind.EVERYWHERE;
    }

    /** House-curve design: the widest near-0 dB stretch of the curve inside
     *  max(bassKnee, bassStop) to trebleKnee. */
    public static TargetZero custom(HouseCurveDesign d, ArbitraryCurve curve) {
        double lo = Math.max(d.bassKneeHz(), Math.max(d.bassStopHz(), 1.0) * 1.0001);
        double hi = Math.max(d.trebleKneeHz(), 1.0);
        List<Band> bands = new java.util.ArrayList<>();
        if (hi > lo) {
            Band best = null;
            for (Band b : stretches(curve, HOUSE_TOLERANCE_DB)) {
                double a = Math.max(lo, b.lowHz());
                double z = Math.min(hi, b.highHz());
                if (z > a && (best == null || z / a > best.highHz() / best.lowHz())) {
                    best = new Band(a, z);
                }
            }
            if (best != null) bands.add(best);
        }
        return new TargetZero(bands, Kind.HOUSE_CURVE);
    }

    /** An imported curve: every stretch whose |gain| ≤ {@link #FILE_TOLERANCE_DB}. */
    public static TargetZero file(ArbitraryCurve curve) {
        return new TargetZero(stretches(curve, FILE_TOLERANCE_DB), Kind.FILE);
    }

    /**
     * Maximal stretches where |gain| ≤ tol, sampled log-uniformly over the
     * audio range.
     */
    static List<Band> stretches(ArbitraryCurve curve, double tolerance) {
        List<Band> out = new java.util.ArrayList<>();
        if (curve == null || curve.frequencies().length == 0) {
            // no curve → 0 dB everywhere
            out.add(new Band(0, Double.POSITIVE_INFINITY));
            return out;
        }
        int n = (int) Math.ceil(log2(GRID_HIGH_HZ / GRID_LOW_HZ) * GRID_STEPS_PER_OCTAVE);
        double start = Double.NaN, last = Double.NaN;
        for (int i = 0; i <= n; i++) {
            double f = GRID_LOW_HZ * Math.pow(2.0, i / GRID_STEPS_PER_OCTAVE);
            boolean zero = Math.abs(curve.gainDB(f)) <= tolerance;
            if (zero && Double.isNaN(start)) start = (i == 0) ? 0 : f;
            if (!zero && !Double.isNaN(start)) {
                out.add(new Band(start, last));
                start = Double.NaN;
            }
            last = f;
        }
        if (!Double.isNaN(start)) out.add(new Band(start, Double.POSITIVE_INFINITY));
        return out;
    }

    /** The widest band's overlap with [lo, hi], else null. */
    public Band widestOverlap(double lo, double hi) {
        Band best = null;
        double bestOct = -1;
        for (Band b : bands) {
            double a = Math.max(lo, b.lowHz());
            double z = Math.min(hi, b.highHz());
            if (z <= a || a <= 0) continue;
            double oct = log2(z / a);
            if (oct > bestOct) { bestOct = oct; best = new Band(a, z); }
        }
        return best;
    }

    private static final double GRID_LOW_HZ = 5.0;
    private static final double GRID_HIGH_HZ = 40_000.0;
    private static final double GRID_STEPS_PER_OCTAVE = 96.0;

    private static double log2(double x) {
        return Math.log(x) / Math.log(2.0);
    }
}
