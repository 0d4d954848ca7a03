package nu.jaldavel.firdesign.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoublePredicate;

/**
 * Fits a small set of parametric (RBJ) bands to an additive correction curve so it
 * can be shown as an editable band stack rather than dense per-bin gains.
 *
 * <h2>Method</h2>
 * <p>Greedy matching pursuit on a log-frequency grid:
 * <ol>
 *   <li>find the largest |residual| → seed a peak band there;</li>
 *   <li>set its gain and width from the residual's own shape — the frequency
 *       spacing where the residual falls to half the peak (width ≈ that span,
 *       Q = f₀ / width);</li>
 *   <li>subtract the band's full magnitude response from the residual;</li>
 *   <li>repeat up to {@code maxBands} times, stopping early once the peak residual
 *       drops below {@code minGainDB}.</li>
 * </ol>
 * <p>The subtraction uses the <em>exact RBJ band response</em>, not a hand-made gain
 * bump. Held band edges, when given, are fitted first as shelves.
 *
 * <p>The RBJ coefficients come from {@link BiquadCoefficients}.
 */
public final class BandFit {

    /**
     * A band edge whose correction is fitted as a shelf.
     *
     * @param high  true = the upper edge, false = the lower edge
     * @param edgeHz the edge frequency in Hz
     * @param gainDB the gain at that edge (signed)
     */
    public record HeldEnd(boolean high, double edgeHz, double gainDB) {}

    /** Q of a synthesized shelf: {@code 1/√2}, the Butterworth value. */
    public static final double SHELF_Q = Math.sqrt(0.5);

    /**
     * Fit up to {@code maxBands} peaks over {@code curve} between {@code rangeLow}
     * and {@code rangeHigh} Hz, with a Q ceiling of 8 and no held ends.
     *
     * @param minGainDB stop fitting once the peak residual magnitude is below this
     */
    public static List<FilterBand> fit(ArbitraryCurve curve, int maxBands,
                                       double rangeLow, double rangeHigh, double minGainDB) {
        return fit(curve, maxBands, rangeLow, rangeHigh, minGainDB, Limits.AUTO_Q_MAX);
    }

    /**
     * {@code fit} with an explicit Q ceiling for derived peaks (the floor is 0.5).
     */
    public static List<FilterBand> fit(ArbitraryCurve curve, int maxBands,
                                       double rangeLow, double rangeHigh, double minGainDB, double maxQ) {
        return fit(curve, maxBands, rangeLow, rangeHigh, minGainDB, maxQ, List.of());
    }

    /**
     * Fit with shelves at held band edges. Each held end becomes an RBJ shelf with
     * Q = {@link #SHELF_Q} whose corner is where the curve first reaches half its
     * gain walking inward from the edge (see {@link #shelfFrequency}); its response is
     * subtracted before the peak fitting runs on the remaining residual.
     * <p>Gate: a held end qualifies only if its gain is finite and at least
     * {@code minGainDB} in magnitude. Held ends are taken largest gain first.
     * <p>Overflow: a shelf takes one {@code maxBands} slot; a held end without room
     * is left in the residual for the peak fitting.
     */
    public static List<FilterBand> fit(ArbitraryCurve curve, int maxBands,
                                       double rangeLow, double rangeHigh,
                                       double minGainDB, double maxQ, List<HeldEnd> heldEnds) {
        if (maxBands <= 0) return List.of();
        // This sample rate is used only to evaluate the RBJ responses.
        var fs = 96_000.0;
        // 400 log-spaced points. Over 20–20000 Hz each step is about 1/40 octave.
        var n = 400;
        double lo = Math.max(rangeLow, 1.0), hi = Math.max(rangeHigh, lo * 1.0001);
        var freqs = new double[n];
        var residual = new double[n];
        for (int i = 0; i < n; i++) {
            double f = lo * Math.pow(hi / lo, i / (double) (n - 1));
            freqs[i] = f;
            residual[i] = curve.gainDB(f);
        }
        var logF = new double[n];
        for (int i = 0; i < n; i++) logF[i] = log2(freqs[i]);

        var bands = new ArrayList<FilterBand>();

        // Held-end shelves first (largest gain first), subtracted from the residual so
        // the peak fitting below only sees what the shelves leave.
        var held = new ArrayList<HeldEnd>();
        if (heldEnds != null) for (var h : heldEnds)
            if (h != null && Double.isFinite(h.gainDB()) && Math.abs(h.gainDB()) >= minGainDB)
                held.add(h);
        // Sorting is descending by |gain|, and stable, so equal gains keep their input order.
        held.sort((a, b) -> Double.compare(Math.abs(b.gainDB()), Math.abs(a.gainDB())));
        for (var h : held) {
            if (bands.size() >= maxBands) break;   // remaining held ends are left to the peak pass
            double f0 = shelfFrequency(curve, h, lo, hi);
            var type = h.high() ? BandType.HIGH_SHELF : BandType.LOW_SHELF;
            bands.add(new FilterBand(type, f0, h.gainDB(), SHELF_Q));
            subtract(BiquadCoefficients.rbj(type, f0, h.gainDB(), SHELF_Q, fs), freqs, residual, fs);
        }

        while (bands.size() < maxBands) {
            int peakIdx = 0;
            double peak = 0;
            for (int i = 0; i < n; i++) {
                double a = Math.abs(residual[i]);
                if (a > peak) { peak = a; peakIdx = i; }
            }
            // Also stops when minGainDB is NaN. A NaN residual never becomes the peak, because a >
            // peak is false for it.
            if (!(peak >= minGainDB)) break;

            double f0 = freqs[peakIdx];
            double g = residual[peakIdx];   // signed
            double half = peak / 2.0;
            // width = the half-peak crossing on each side
            Double below = crossing(-1, peakIdx, n, residual, logF, half);
            Double above = crossing(+1, peakIdx, n, residual, logF, half);
            double q = 2.0;                                  // fallback (no crossing)
            if (below != null && above != null) {
                // Q is f0 over the Hz width between the half-peak crossings. With f0 1000 Hz and
                // crossings at 800 and 1250 Hz, Q ≈ 2.22.
                if (above > below) q = f0 / (above - below);
            } else if (below != null) {
                // With one crossing, the other is mirrored about f0 in log-frequency. 800 Hz about
                // 1000 Hz gives 1250 Hz.
                double a = below, b = f0 * f0 / below;       // geometric mirror
                if (b > a) q = f0 / (b - a);
            } else if (above != null) {
                double a = f0 * f0 / above, b = above;       // geometric mirror
                if (b > a) q = f0 / (b - a);
            }
            if (!Double.isFinite(q)) q = 2.0;
            // Derived Q is always held within [AUTO_Q_MIN, maxQ].
            q = Limits.clamp(q, Limits.AUTO_Q_MIN, maxQ);

            // RBJ peak band with exactly this residual's gain + width
            bands.add(new FilterBand(BandType.PEAK, f0, g, q));
            subtract(BiquadCoefficients.rbj(BandType.PEAK, f0, g, q, fs), freqs, residual, fs);
        }
        return bands;
    }

    /**
     * Subtract the band's magnitude response (in dB) from the residual, in place.
     */
    private static void subtract(BiquadCoefficients c, double[] freqs, double[] residual, double fs) {
        for (int i = 0; i < freqs.length; i++) {
            var h = c.response(2 * Math.PI * freqs[i] / fs);
            // 10·log10 of |H|². The 1e-20 floor caps a zero response at −200 dB instead of −∞.
            residual[i] -= 10.0 * Math.log10(Math.max(h.re() * h.re() + h.im() * h.im(), 1e-20));
        }
    }

    /**
     * The corner frequency for a held-end shelf: walks from the (clamped) edge toward
     * the far end of the range in 1/96-octave steps until the curve passes half the
     * held gain, and interpolates the crossing in log-frequency.
     *
     * @return the edge itself if the curve is already past half there, the far end of
     *         the range if it never crosses, otherwise the interpolated crossing
     */
    static double shelfFrequency(ArbitraryCurve curve, HeldEnd h, double lo, double hi) {
        double edge = Limits.clamp(h.edgeHz(), lo, hi);
        double half = h.gainDB() / 2.0;
        // Past half means closer to 0 than half the gain. For −6 dB, a curve value of −2 dB is
        // past −3 dB.
        DoublePredicate pastHalf = h.gainDB() < 0 ? g -> g > half : g -> g < half;
        double step = Math.pow(2, 1.0 / 96.0);   // 1/96-octave walk step
        double far = h.high() ? lo : hi;
        double prev = edge, prevG = curve.gainDB(edge);
        if (pastHalf.test(prevG)) return edge;
        // walk toward the far end of the range, stopping there at the latest
        while (h.high() ? (prev > far) : (prev < far)) {
            // Steps are clamped at far, so the walk ends there at the latest.
            double next = h.high() ? Math.max(prev / step, far) : Math.min(prev * step, far);
            double g = curve.gainDB(next);
            if (pastHalf.test(g)) {
                // interpolate the crossing within the step, in log-frequency
                double t = (prevG - half) / (prevG - g);
                return Math.pow(2, log2(prev) + (log2(next) - log2(prev)) * t);
            }
            prev = next; prevG = g;
        }
        return far;
    }

    /** Convenience with the default gain threshold (0.5 dB). */
    public static List<FilterBand> fit(ArbitraryCurve curve, int maxBands,
                                       double rangeLow, double rangeHigh) {
        return fit(curve, maxBands, rangeLow, rangeHigh, 0.5);
    }

    /**
     * Walk outward from the peak until the residual crosses below {@code half}
     * (magnitude); interpolate the crossing position on the log-frequency grid. Null
     * if it never crosses inside the grid (the peak runs to the edge).
     *
     * @param dir +1 for toward-high, -1 for toward-low
     */
    private static Double crossing(int dir, int peakIdx, int n, double[] residual, double[] logF, double half) {
        int i = peakIdx;
        while (true) {
            int j = i + dir;
            if (j < 0 || j >= n) return null;            // never crossed within the grid
            // Magnitudes are compared, so a residual that changes sign also ends the walk once its
            // magnitude drops below half.
            if (Math.abs(residual[j]) < half) {
                double a = Math.abs(residual[i]), b = Math.abs(residual[j]);
                double t = (a > b) ? (a - half) / (a - b) : 0.5;   // where within the step |residual| hits half
                double lf = logF[i] + (logF[j] - logF[i]) * t;
                return Math.pow(2, lf);
            }
            i = j;
        }
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    private BandFit() {}
}
