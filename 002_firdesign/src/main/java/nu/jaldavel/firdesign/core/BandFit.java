/*
 * Fits peaking bands to a gain curve one at a time, always attacking the largest remaining error.
 * The curve is sampled at 400 log-spaced points to form a residual. Each round picks the
 * residual's largest absolute value and derives Q from where the residual falls to half that size.
 * It then adds a PEAK band and subtracts that band's biquad magnitude, computed at 96 kHz, from
 * the residual. Fitting stops at maxBands or once the largest residual drops below minGainDB. The
 * shorter overloads default maxQ to 8 and minGainDB to 0.5.
 */
package nu.jaldavel.firdesign.core;

import java.util.ArrayList;
import java.util.List;

/** Fits parametric peaking bands to an arbitrary gain curve. */
public final class BandFit {

    private BandFit() {}

    public static List<FilterBand> fit(ArbitraryCurve curve, int maxBands,
                                double rangeLow, double rangeHigh, double minGainDB) {
        return fit(curve, maxBands, rangeLow, rangeHigh, minGainDB, 8.0);
    }

    public static List<FilterBand> fit(ArbitraryCurve curve, int maxBands,
                                double rangeLow, double rangeHigh,
                                double minGainDB, double maxQ) {
        if (maxBands <= 0) return List.of();
        int n = 400;
        double fs = 96000;
        double lo = Math.max(rangeLow, 1);
        // Keeps hi/lo above 1 so the log spacing below never collapses to one frequency.
        double hi = Math.max(rangeHigh, lo * 1.0001);
        double[] f = new double[n], resid = new double[n];
        for (int i = 0; i < n; i++) {
            // Geometric spacing between lo and hi, e.g. lo=20, hi=20000 gives 20 Hz at i=0 and
            // 20000 Hz at i=399.
            double fi = lo * Math.pow(hi / lo, i / (double) (n - 1));
            f[i] = fi;
            resid[i] = curve.gainDB(fi);
        }
        double[] logF = new double[n];
        for (int i = 0; i < n; i++) logF[i] = log2(f[i]);

        List<FilterBand> bands = new ArrayList<>();
        while (bands.size() < maxBands) {
            int peakIndex = 0; double peakAbs = 0;
            for (int i = 0; i < n; i++) {
                double a = Math.abs(resid[i]);
                if (a > peakAbs) { peakAbs = a; peakIndex = i; }
            }
            // Written as a negated comparison so a NaN peak also ends fitting.
            if (!(peakAbs >= minGainDB)) break;

            double f0 = f[peakIndex], g = resid[peakIndex];
            double halfLevel = peakAbs / 2.0;
            Double lo2 = crossing(-1, peakIndex, n, resid, logF, halfLevel);
            Double hi2 = crossing(+1, peakIndex, n, resid, logF, halfLevel);
            // Q is centre frequency over the half-level bandwidth. If only one crossing exists,
            // the missing one is mirrored geometrically about f0, e.g. f0=1000, lo2=800 gives
            // f2=1250 and q=1000/450≈2.2.
            double q = 2.0;
            if (lo2 != null && hi2 != null) { if (hi2 > lo2) q = f0 / (hi2 - lo2); }
            else if (lo2 != null) { double f2 = (f0 * f0) / lo2; if (f2 > lo2) q = f0 / (f2 - lo2); }
            else if (hi2 != null) { double f1 = (f0 * f0) / hi2; if (hi2 > f1) q = f0 / (hi2 - f1); }
            if (!Double.isFinite(q)) q = 2.0;
            // Whatever the estimate, Q ends up between 0.5 and maxQ.
            q = Limits.clamp(q, 0.5, maxQ);

            bands.add(new FilterBand(BandType.PEAK, f0, g, q));

            BiquadCoefficients k = BiquadCoefficients.rbj(BandType.PEAK, f0, g, q, fs);
            for (int i = 0; i < n; i++) {
                Complex h = k.response(2.0 * Math.PI * f[i] / fs);
                // Subtracts the band's gain in dB, 10·log10|H|²; the 1e-20 floor caps it at -200
                // dB instead of taking the log of zero.
                resid[i] -= 10.0 * Math.log10(Math.max(h.re() * h.re() + h.im() * h.im(), 1e-20));
            }
        }
        return bands;
    }

    public static List<FilterBand> fit(ArbitraryCurve curve, int maxBands,
                                double rangeLow, double rangeHigh) {
        return fit(curve, maxBands, rangeLow, rangeHigh, 0.5);
    }

    /**
     * Walks from the peak in direction step until |resid| first drops below halfLevel. It returns
     * that frequency interpolated linearly in log2 space between the last point above and the
     * first below, or null on running off either end. Example: a=6, b=2, halfLevel=3 gives t=0.75.
     */
    private static Double crossing(int step, int peakIndex, int n,
                            double[] resid, double[] logF, double halfLevel) {
        int i = peakIndex;
        while (true) {
            int j = i + step;
            if (j < 0 || j >= n) return null;
            if (Math.abs(resid[j]) < halfLevel) {
                double a = Math.abs(resid[i]), b = Math.abs(resid[j]);
                double t = a > b ? (a - halfLevel) / (a - b) : 0.5;
                return Math.pow(2.0, logF[i] + (logF[j] - logF[i]) * t);
            }
            i = j;
        }
    }

    private static double log2(double x) { return Math.log(x) / Math.log(2); }
}
