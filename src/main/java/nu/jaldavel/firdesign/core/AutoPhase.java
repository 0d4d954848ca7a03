/*
 * Turns a measurement's phase into a correction curve that cancels its excess phase. It derives
 * the minimum phase implied by the measured magnitude and unwraps the measured phase guided by a
 * per-point reliability curve, then subtracts one from the other. A reliability-weighted
 * straight-line fit over the range removes offset and constant delay, and the rest is smoothed on
 * a log-frequency axis. The longest reliable run sets the verdict, and HOPELESS yields no curve.
 * Otherwise the negated excess is clamped and weighted by reliability, faded out half an octave
 * beyond the range, and slope-limited to a group-delay ceiling.
 */
package nu.jaldavel.firdesign.core;

import java.util.Locale;

import nu.jaldavel.shared.DSPMath;
import nu.jaldavel.shared.Measurement;

/** Analyzes measured phase and derives an arbitrary phase correction. */
public final class AutoPhase {

    /**
     * Smoothstep edges on the phase-step resultant length: 0.55 or below maps to reliability 0,
     * 0.8 or above to 1.
     */
    static final double reliabilityRLo = 0.55, reliabilityRHi = 0.8;
    /**
     * Reliability at or above this counts as reliable for both unwrapping and the band search.
     */
    static final double reliableBandThreshold = 0.5;
    /**
     * Total width of the neighbourhood averaged per point, so ±0.25 octave.
     */
    static final double reliabilityWindowOctaves = 0.5;
    /**
     * Share of the range's octaves covered by the reliable band: under 0.12 is HOPELESS, 0.85 or
     * more is OK.
     */
    static final double hopelessFraction = 0.12, okFraction = 0.85;

    private AutoPhase() {}

    /**
     * Frequency bounds of the longest reliable run.
     */
    record Band(double low, double high) {}

    /**
     * Returns null without a phase array, with mismatched array lengths, or with fewer than three
     * points.
     */
    public static AutoPhaseResult analyze(Measurement m, AutoPhaseSettings settings) {
        double[] phaseDeg = m.phaseDegrees();
        if (phaseDeg == null
                || m.frequencies().length != m.splDB().length
                || m.frequencies().length != phaseDeg.length
                || m.frequencies().length <= 2) return null;

        double[] freqs = m.frequencies();
        int n = freqs.length;
        double[] phaseRad = new double[n];
        for (int i = 0; i < n; i++) phaseRad[i] = phaseDeg[i] * Math.PI / 180.0;

        int size = 8192, half = size / 2;
        // The grid spans at least 48 kHz, or twice the top measured frequency, with bins rate/8192
        // apart (≈5.86 Hz at 48 kHz).
        double rate = Math.max(48_000.0, 2.0 * (freqs.length > 0 ? freqs[freqs.length - 1] : 0.0));
        double[] mag = new double[half + 1];
        for (int k = 0; k <= half; k++) {
            double f = k * rate / size;
            double db = DSPMath.logInterp(f, freqs, m.splDB());
            mag[k] = Math.pow(10.0, db / 20.0);
        }
        double[] minPhaseGrid = FilterDesign.minimumPhase(mag, size, 1);
        double[] gridF = new double[half];
        double[] gridPhi = new double[half];
        // Bin 0 (0 Hz) is left out, so the interpolation grid starts one bin spacing up.
        for (int k = 1; k <= half; k++) {
            gridF[k-1] = k * rate / size;
            gridPhi[k-1] = minPhaseGrid[k];
        }
        double[] phiMin = new double[n];
        for (int i = 0; i < n; i++) phiMin[i] = DSPMath.logInterp(freqs[i], gridF, gridPhi);

        double[] reliability = reliabilityCurve(phaseRad, freqs);
        double[] phiMeas = robustUnwrap(phaseRad, freqs, reliability);
        double[] excess = new double[n];
        for (int i = 0; i < n; i++) excess[i] = phiMeas[i] - phiMin[i];

        double rangeLow = Math.max(settings.rangeLow(), 1.0);
        double rangeHigh = Math.max(settings.rangeHigh(), rangeLow * 1.0001);
        // Only in-range points with positive reliability enter the fit, each weighted by its
        // reliability.
        double sw = 0, sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (int i = 0; i < n; i++) {
            if (freqs[i] < rangeLow || freqs[i] > rangeHigh || reliability[i] <= 0) continue;
            double w = reliability[i], x = freqs[i], y = excess[i];
            sw += w; sx += w * x; sy += w * y; sxx += w * x * x; sxy += w * x * y;
        }
        // Solve a tiny one-variable WLS problem in closed form:
        // minimize sum_i w_i * (a + b * x_i - y_i)^2.
        double a = 0, b = 0;
        double det = sw * sxx - sx * sx;
        // det is zero when all weight sits on one frequency; then only the weighted mean is
        // removed, and with no weight nothing is.
        if (sw >= 1e-9 && Math.abs(det) > 1e-12) {
            b = (sw * sxy - sx * sy) / det;
            a = (sy - b * sx) / sw;
        } else if (sw >= 1e-9) a = sy / sw;
        // A phase linear in frequency is a pure delay plus offset, so removing it leaves only the
        // part worth correcting.
        for (int i = 0; i < n; i++) excess[i] -= a + b * freqs[i];
        excess = smoothedLogFWeighted(excess, freqs, settings.smoothingFraction(), reliability);

        Band band = reliableBand(reliability, freqs, rangeLow, rangeHigh);
        double spanLog = log2(rangeHigh / rangeLow);
        // Octaves of the band over octaves of the range, e.g. band 200–10000 Hz in 100–20000 Hz
        // gives 5.64/7.64≈0.74, which is PARTIAL.
        double fraction = (band == null || spanLog <= 0) ? 0
                : Math.min(Math.max(log2(band.high() / band.low()) / spanLog, 0), 1);
        AutoPhaseReport.Verdict verdict = fraction >= okFraction ? AutoPhaseReport.Verdict.OK
                : fraction < hopelessFraction ? AutoPhaseReport.Verdict.HOPELESS : AutoPhaseReport.Verdict.PARTIAL;
        if (verdict == AutoPhaseReport.Verdict.HOPELESS) {
            AutoPhaseReport report = new AutoPhaseReport(AutoPhaseReport.Verdict.HOPELESS,
                    null, null, fraction, false, "Measured phase too noisy to correct — reliable nowhere; no correction made.");
            return new AutoPhaseResult(null, report);
        }

        double fadeOct = 0.5;
        // Output extends a factor √2 past each range edge.
        double outLow = rangeLow / Math.pow(2, fadeOct), outHigh = rangeHigh * Math.pow(2, fadeOct);
        double maxDeg = Math.max(settings.maxCorrectionDegrees(), 0);
        int outN = 0;
        for (int i = 0; i < n; i++) if (freqs[i] >= outLow && freqs[i] <= outHigh) outN++;
        double[] outF = new double[outN], outD = new double[outN];
        int j = 0;
        for (int i = 0; i < n; i++) {
            if (freqs[i] < outLow || freqs[i] > outHigh) continue;
            // The correction is the negated excess, in degrees.
            double f = freqs[i], deg = -excess[i] * 180.0 / Math.PI;
            deg = Math.min(Math.max(deg, -maxDeg), maxDeg);
            double w = reliability[i];
            if (f < rangeLow) {
                // Raised-cosine fade: factor 1 at the range edge, 0.5 a quarter octave out, 0 from
                // half an octave out.
                double t = Math.min(log2(rangeLow / f) / fadeOct, 1);
                w *= 0.5 * (1 + Math.cos(Math.PI * t));
            } else if (f > rangeHigh) {
                double t = Math.min(log2(f / rangeHigh) / fadeOct, 1);
                w *= 0.5 * (1 + Math.cos(Math.PI * t));
            }
            outF[j] = f; outD[j] = deg * w; j++;
        }
        // The ceiling is given in milliseconds and converted to seconds; zero or less disables the
        // limit.
        limitGroupDelay(outD, outF, Math.max(settings.maxGroupDelayMS(), 0) / 1000.0);
        ArbitraryPhaseCurve curve = new ArbitraryPhaseCurve(outF, outD, true);
        String summary = summaryLine(verdict, band, fraction);
        AutoPhaseReport report = new AutoPhaseReport(verdict,
                band != null ? band.low() : null, band != null ? band.high() : null,
                fraction, true, summary);
        return new AutoPhaseResult(curve, report);
    }

    /**
     * Returns only the curve, null when analysis is refused or hopeless.
     */
    public static ArbitraryPhaseCurve correction(Measurement m, AutoPhaseSettings settings) {
        AutoPhaseResult r = analyze(m, settings);
        return r != null ? r.curve() : null;
    }

    /**
     * Measures how steadily phase changes: each neighbour-to-neighbour step becomes a unit vector,
     * and their mean length over a ±0.25 octave window is near 1 for smooth phase and near 0 for
     * noise. That length goes through smoothstep and then 1/6-octave smoothing, and the result is
     * clamped to 0..1. Point 0 has no step, so windows start at index 1 and r[0] copies r[1].
     */
    static double[] reliabilityCurve(double[] phaseRad, double[] frequencies) {
        int n = Math.min(phaseRad.length, frequencies.length);
        // With two points or fewer every point gets reliability 0.
        if (n <= 2) return new double[Math.max(n, 0)];
        double[] dCos = new double[n], dSin = new double[n];
        for (int i = 1; i < n; i++) {
            double d = wrapToPi(phaseRad[i] - phaseRad[i-1]);
            dCos[i] = Math.cos(d); dSin[i] = Math.sin(d);
        }
        double[] logF = new double[n];
        for (int i = 0; i < n; i++) logF[i] = log2(Math.max(frequencies[i], 1e-6));
        double half = reliabilityWindowOctaves / 2.0;
        double[] r = new double[n];
        for (int i = 0; i < n; i++) {
            int lo = i, hi = i;
            while (lo > 1 && logF[i] - logF[lo-1] <= half) lo--;
            while (hi < n-1 && logF[hi+1] - logF[i] <= half) hi++;
            int minPoints = 5;
            // Widens the window one point per side until it holds five points or reaches both
            // ends.
            while (hi - lo + 1 < minPoints && (lo > 1 || hi < n-1)) {
                if (lo > 1) lo--;
                if (hi < n-1) hi++;
            }
            int from = Math.max(lo, 1);
            if (hi < from) { r[i] = 0; continue; }
            double sc = 0, ss = 0, nn = 0;
            for (int j = from; j <= hi; j++) { sc += dCos[j]; ss += dSin[j]; nn++; }
            double resultant = nn > 0 ? Math.sqrt(sc * sc + ss * ss) / nn : 0;
            r[i] = smoothstep(resultant, reliabilityRLo, reliabilityRHi);
        }
        r = smoothedLogF(r, frequencies, 6.0);
        if (n > 1) r[0] = r[1];
        for (int i = 0; i < n; i++) r[i] = Math.min(Math.max(r[i], 0), 1);
        return r;
    }

    /**
     * Unwraps step by step: each raw wrapped step is shifted by multiples of 2π to lie within π of
     * the step the running slope (radians per Hz) predicts. Across unreliable steps the prediction
     * itself is used once a slope exists, bridging noise. The slope is updated only on reliable
     * steps, as an even blend of old and new. reliability must have at least as many entries as
     * the shorter input.
     */
    static double[] robustUnwrap(double[] phaseRad, double[] frequencies, double[] reliability) {
        int n = Math.min(phaseRad.length, frequencies.length);
        if (n <= 1) return phaseRad.clone();
        double[] out = phaseRad.clone();
        double slope = 0; boolean haveSlope = false;
        for (int i = 1; i < n; i++) {
            double df = frequencies[i] - frequencies[i-1];
            double raw = wrapToPi(phaseRad[i] - phaseRad[i-1]);
            boolean reliableHere = Math.min(reliability[i], reliability[i-1]) >= reliableBandThreshold;
            // Before the first reliable step there is no slope, so the raw step is kept as is.
            double predicted = haveSlope ? slope * df : raw;
            double snapped = raw;
            while (snapped - predicted > Math.PI) snapped -= 2 * Math.PI;
            while (snapped - predicted < -Math.PI) snapped += 2 * Math.PI;
            double actualStep = (!reliableHere && haveSlope) ? predicted : snapped;
            out[i] = out[i-1] + actualStep;
            if (reliableHere && df > 0) {
                double s = actualStep / df;
                slope = haveSlope ? 0.5 * slope + 0.5 * s : s;
                haveSlope = true;
            }
        }
        return out;
    }

    /**
     * Scans in-range points for runs with reliability at or above the threshold and keeps the run
     * spanning the most octaves. Out-of-range points are skipped without ending a run. One-element
     * arrays let the close lambda update this state. Returns null when no run has nonzero width,
     * e.g. only single-point runs.
     */
    static Band reliableBand(double[] reliability, double[] frequencies, double rangeLow, double rangeHigh) {
        int n = Math.min(reliability.length, frequencies.length);
        if (n <= 0) return null;
        double[] bestLow = {0}, bestHigh = {0}, bestSpan = {0};
        int[] runStart = {-1}, runEnd = {0};
        Runnable close = () -> {
            if (runStart[0] < 0) return;
            double lo = frequencies[runStart[0]], hi = frequencies[runEnd[0]];
            double span = log2(Math.max(hi, 1e-6) / Math.max(lo, 1e-6));
            if (span > bestSpan[0]) { bestSpan[0] = span; bestLow[0] = lo; bestHigh[0] = hi; }
            runStart[0] = -1;
        };
        for (int i = 0; i < n; i++) {
            if (frequencies[i] < rangeLow || frequencies[i] > rangeHigh) continue;
            if (reliability[i] >= reliableBandThreshold) {
                if (runStart[0] < 0) runStart[0] = i;
                runEnd[0] = i;
            } else close.run();
        }
        close.run();
        if (!(bestHigh[0] > bestLow[0])) return null;
        return new Band(bestLow[0], bestHigh[0]);
    }

    /**
     * Result lies in (-π, π], e.g. 3π/2 becomes -π/2.
     */
    static double wrapToPi(double x) {
        double d = x;
        while (d > Math.PI) d -= 2 * Math.PI;
        while (d <= -Math.PI) d += 2 * Math.PI;
        return d;
    }

    static double smoothstep(double x, double edge0, double edge1) {
        // With degenerate edges this becomes a hard step at edge1.
        if (!(edge1 > edge0)) return x >= edge1 ? 1 : 0;
        double t = Math.min(Math.max((x - edge0) / (edge1 - edge0), 0), 1);
        // Cubic easing, e.g. x=0.675 with edges 0.55 and 0.8 gives t=0.5 and output 0.5.
        return t * t * (3 - 2 * t);
    }

    static String summaryLine(AutoPhaseReport.Verdict verdict, Band band, double fraction) {
        return switch (verdict) {
            case OK -> "Phase reliable across the range.";
            case PARTIAL -> band == null ? "Phase only partly reliable; correction limited."
                    : String.format(Locale.ROOT, "Corrected %s–%s; phase outside was too noisy.",
                    freqLabel(band.low()), freqLabel(band.high()));
            case HOPELESS -> "Measured phase too noisy to correct — reliable nowhere; no correction made.";
        };
    }

    static String freqLabel(double f) {
        // 1500 gives "1.5 kHz", 250 gives "250 Hz".
        return f >= 1000 ? String.format(Locale.ROOT, "%.1f kHz", f / 1000.0)
                : String.format(Locale.ROOT, "%.0f Hz", f);
    }

    /**
     * Limits, in place, the phase slope so implied group delay stays within maxDelaySeconds. A
     * change of θ degrees over Δf Hz is a delay of θ/(360·Δf) s, hence maxStep; e.g. 0.05 s over
     * 10 Hz allows 180°. One pass clamps each point against its left neighbour, the other against
     * its right. The two are averaged, and the average of two limit-respecting sequences still
     * respects the limit.
     */
    static void limitGroupDelay(double[] degrees, double[] frequencies, double maxDelaySeconds) {
        int n = Math.min(degrees.length, frequencies.length);
        if (n <= 1 || maxDelaySeconds <= 0) return;
        double[] original = degrees.clone();
        double[] forward = original.clone();
        for (int i = 1; i < n; i++) {
            double maxStep = 360.0 * maxDelaySeconds * (frequencies[i] - frequencies[i-1]);
            forward[i] = Math.min(Math.max(forward[i], forward[i-1] - maxStep), forward[i-1] + maxStep);
        }
        double[] backward = original.clone();
        for (int i = n - 2; i >= 0; i--) {
            double maxStep = 360.0 * maxDelaySeconds * (frequencies[i+1] - frequencies[i]);
            backward[i] = Math.min(Math.max(backward[i], backward[i+1] - maxStep), backward[i+1] + maxStep);
        }
        for (int i = 0; i < n; i++) degrees[i] = 0.5 * (forward[i] + backward[i]);
    }

    /**
     * Gaussian smoothing in log2 frequency with sigma 1/(2·octaveFraction) octaves, cut off at 4
     * sigma. The early breaks assume ascending frequencies. Invalid arguments return the input
     * array itself.
     */
    static double[] smoothedLogF(double[] values, double[] frequencies, double octaveFraction) {
        if (octaveFraction <= 0 || frequencies.length <= 1 || frequencies.length != values.length) return values;
        double sigma = 1.0 / octaveFraction / 2.0;
        int n = values.length;
        double[] logF = new double[n];
        for (int i = 0; i < n; i++) logF[i] = log2(Math.max(frequencies[i], 1e-6));
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            double weightSum = 0, valueSum = 0;
            double center = logF[i];
            for (int j = i; j >= 0; j--) {
                double d = (logF[j] - center) / sigma;
                if (d < -4) break;
                double w = Math.exp(-0.5 * d * d);
                weightSum += w; valueSum += w * values[j];
            }
            for (int j = i + 1; j < n; j++) {
                double d = (logF[j] - center) / sigma;
                if (d > 4) break;
                double w = Math.exp(-0.5 * d * d);
                weightSum += w; valueSum += w * values[j];
            }
            out[i] = weightSum > 0 ? valueSum / weightSum : values[i];
        }
        return out;
    }

    /**
     * Like smoothedLogF, but each neighbour's kernel weight is multiplied by its reliability.
     * Where the total weight is 1e-9 or less the output is 0, so unreliable regions get no
     * correction.
     */
    static double[] smoothedLogFWeighted(double[] values, double[] frequencies, double octaveFraction, double[] weights) {
        if (octaveFraction <= 0 || frequencies.length <= 1 || frequencies.length != values.length || frequencies.length != weights.length) return values;
        double sigma = 1.0 / octaveFraction / 2.0;
        int n = values.length;
        double[] logF = new double[n];
        for (int i = 0; i < n; i++) logF[i] = log2(Math.max(frequencies[i], 1e-6));
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            double weightSum = 0, valueSum = 0;
            double center = logF[i];
            for (int j = i; j >= 0; j--) {
                double d = (logF[j] - center) / sigma;
                if (d < -4) break;
                double w = Math.exp(-0.5 * d * d) * weights[j];
                weightSum += w; valueSum += w * values[j];
            }
            for (int j = i + 1; j < n; j++) {
                double d = (logF[j] - center) / sigma;
                if (d > 4) break;
                double w = Math.exp(-0.5 * d * d) * weights[j];
                weightSum += w; valueSum += w * values[j];
            }
            out[i] = weightSum > 1e-9 ? valueSum / weightSum : 0;
        }
        return out;
    }

    private static double log2(double x) { return Math.log(x) / Math.log(2); }
}
