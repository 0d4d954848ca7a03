package nu.jaldavel.firdesign.core;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.DoubleUnaryOperator;

/**
 * AutoEQ correction generator.
 *
 * <p>Given a {@link Measurement} and {@link AutoEQSettings}, produces an
 * {@link ArbitraryCurve} correction that flattens the smoothed measurement
 * toward the target shape (house curve, or a slope about 1 kHz).
 *
 * <pre>
 *   shape(f) = houseCurve.gainDB(f)   // or slope · log₂(f / 1 kHz) when no house curve
 *   offset   = referenceDB, or mean(m − shape) over [rangeLow, rangeHigh]
 *   gain(f)  = shape(f) + (offset − m(f))
 *   out(f)   = clamp(gain(f), −maxCutDB, +maxBoostDB)
 * </pre>
 */
public final class AutoEQ {

    private AutoEQ() {}

    /**
     * Compute the AutoEQ correction curve for the given measurement.
     *
     * <p>The returned curve spans the configured range plus 1/3 octave beyond
     * each end, where the correction is tapered with a cosine half-window.
     *
     * @param m the measurement to correct
     * @param s the AutoEQ knobs (range, max boost / cut, smoothing, slope)
     * @param referenceDB the reference level, or {@code null} to use the mean
     *        of measurement minus shape within the range
     * @return an enabled {@link ArbitraryCurve} with the correction in dB
     */
    public static ArbitraryCurve correction(Measurement m, AutoEQSettings s, Double referenceDB) {
        double[] mFreqs = m.frequencies();
        double[] mSpl   = m.splDB();
        if (mFreqs.length == 0 || mFreqs.length != mSpl.length) {
            return new ArbitraryCurve(new double[0], new double[0], true);
        }

        // Smooth the measurement so the correction does not chase fine ripples.
        Measurement smoothed = m.smoothed(s.smoothingFraction());
        double[] sFreqs = smoothed.frequencies();
        double[] sSpl   = smoothed.splDB();

        double rangeLow  = Math.max(s.rangeLow(), 1.0);
        double rangeHigh = Math.max(s.rangeHigh(), rangeLow * 1.0001);
        // Cosine half-window over 1/3 octave outside the range: below the range
        // the whole correction fades to 0 dB, above it only the deviation fades
        // and the shape remains.
        double fadeOctaves = 1.0 / 3.0;
        double reach = Math.pow(2.0, fadeOctaves);

        DoubleUnaryOperator shape = shape(s);

        // Reference level: the supplied value, or the mean of (measurement − shape)
        // within the range (over all points when none fall inside it).
        double offsetDB;
        if (referenceDB != null) {
            offsetDB = referenceDB;
        } else {
            double sum = 0.0;
            int count = 0;
            for (int i = 0; i < sFreqs.length; i++) {
                double f = sFreqs[i];
                if (f >= rangeLow && f <= rangeHigh) {
                    sum += sSpl[i] - shape.applyAsDouble(f);
                    count++;
                }
            }
            if (count == 0) {
                for (int i = 0; i < sFreqs.length; i++) {
                    sum += sSpl[i] - shape.applyAsDouble(sFreqs[i]);
                }
                count = sSpl.length;
            }
            offsetDB = count > 0 ? sum / count : 0.0;
        }

        double outLow  = rangeLow  / reach;
        double outHigh = rangeHigh * reach;
        List<Double> outF = new ArrayList<>();
        List<Double> outG = new ArrayList<>();

        // Sample the correction at the smoothed measurement's own points.
        for (int i = 0; i < sFreqs.length; i++) {
            double f = sFreqs[i];
            if (f < outLow || f > outHigh) continue;
            double rawBoost = offsetDB - sSpl[i];
            double gain;
            if (f < rangeLow) {
                double k = Math.min(log2(rangeLow / f) / fadeOctaves, 1.0);
                double w = 0.5 * (1.0 + Math.cos(Math.PI * k));
                gain = w * (shape.applyAsDouble(f) + rawBoost);
            } else if (f > rangeHigh) {
                double k = Math.min(log2(f / rangeHigh) / fadeOctaves, 1.0);
                double w = 0.5 * (1.0 + Math.cos(Math.PI * k));
                gain = shape.applyAsDouble(f) + w * rawBoost;
            } else {
                gain = shape.applyAsDouble(f) + rawBoost;
            }
            outF.add(f);
            double maxCut   = Limits.clamp(s.maxCutDB(),   0.0, 40.0);
            double maxBoost = Limits.clamp(s.maxBoostDB(), 0.0, 40.0);
            outG.add(Math.min(Math.max(gain, -maxCut), maxBoost));
        }

        return new ArbitraryCurve(toArray(outF), toArray(outG), true);
    }

    /** Convenience overload using the mean level within the range as the reference. */
    public static ArbitraryCurve correction(Measurement m, AutoEQSettings s) {
        return correction(m, s, null);
    }

    /**
     * Reference level at which the correction needs no boost within the
     * configured range: the minimum of (smoothed measurement − shape) over
     * {@code [rangeLow, rangeHigh]}, or {@code 0} when there is no data in range.
     */
    public static double noBoostReferenceDB(Measurement m, AutoEQSettings s) {
        double[] mFreqs = m.frequencies();
        double[] mSpl   = m.splDB();
        if (mFreqs.length == 0 || mFreqs.length != mSpl.length) return 0.0;
        Measurement smoothed = m.smoothed(s.smoothingFraction());
        double[] sFreqs = smoothed.frequencies();
        double[] sSpl   = smoothed.splDB();
        double rangeLow  = Math.max(s.rangeLow(), 1.0);
        double rangeHigh = Math.max(s.rangeHigh(), rangeLow * 1.0001);
        DoubleUnaryOperator shape = shape(s);
        double refRaw = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < sFreqs.length; i++) {
            double f = sFreqs[i];
            if (f < rangeLow || f > rangeHigh) continue;
            refRaw = Math.max(refRaw, shape.applyAsDouble(f) - sSpl[i]);
        }
        return (refRaw > Double.NEGATIVE_INFINITY) ? -refRaw : 0.0;
    }

    /**
     * Install the supplied bands on the target bank and clear its bypass.
     *
     * @param banks the current bank list
     * @param targetBankID the id of the bank whose bands will be replaced
     * @param newBands the bands to install
     * @return a copy of {@code banks} with the matching bank's bands replaced
     *         and bypass cleared. If {@code targetBankID} is absent, the input
     *         list is returned unchanged.
     */
    public static List<Bank> applyAutoEQ(List<Bank> banks,
                                              UUID targetBankID,
                                              List<FilterBand> newBands) {
        int idx = -1;
        for (int i = 0; i < banks.size(); i++) {
            if (banks.get(i).id().equals(targetBankID)) { idx = i; break; }
        }
        if (idx < 0) return banks;
        List<Bank> out = new ArrayList<>(banks);
        out.set(idx, out.get(idx).withBands(newBands).withBypassed(false));
        return out;
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private static DoubleUnaryOperator shape(AutoEQSettings s) {
        // Use the supplied house curve if it actually has breakpoints; otherwise
        // fall back to a log₂ slope about 1 kHz at targetSlopeDBPerOctave.
        var hc = s.houseCurve();
        if (hc == null || hc.frequencies().length == 0) {
            double slope = s.targetSlopeDBPerOctave();
            return f -> slope * log2(f / 1000.0);
        }
        return hc::gainDB;
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2.0);
    }

    private static double[] toArray(List<Double> xs) {
        double[] out = new double[xs.size()];
        for (int i = 0; i < out.length; i++) out[i] = xs.get(i);
        return out;
    }
}
