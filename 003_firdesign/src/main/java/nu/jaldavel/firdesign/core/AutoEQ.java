package nu.jaldavel.firdesign.core;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.DoubleUnaryOperator;

import nu.jaldavel.shared.DSPMath;
import nu.jaldavel.shared.Measurement;

/**
 * Derives a correction {@link ArbitraryCurve} from a {@link Measurement} and
 * the {@link AutoEQSettings}. Pure signal processing: no UI, no mutation of the
 * inputs.
 */
public final class AutoEQ {
    private AutoEQ() {
    }

    public static List<AcousticNull.Region> guardedRegions(Measurement m, AutoEQSettings settings) {
        if (m == null || settings == null || !settings.guardAcousticNulls()) {
            return List.of();
        }
        // Step 1: Smooth the measurement to get the bins at which nulls are judged.
        Measurement smoothed = m.smoothed(settings.smoothingFraction());
        double[] sFreqs = smoothed.frequencies();
        if (sFreqs.length == 0) {
            return List.of();
        }
        // Step 2: Depth is computed from the raw measurement at the smoothed
        // bin frequencies and turned into boost weights.
        double threshold = settings.nullDepthThresholdDB();
        double[] depth = AcousticNull.depthDB(m, sFreqs);
        double[] weights = new double[sFreqs.length];
        for (int i = 0; i < sFreqs.length; i++) {
            weights[i] = AcousticNull.boostWeight(depth[i], threshold);
        }
        // Step 3: Identify regions of suppressed boost and return them.
        List<AcousticNull.Region> regions = AcousticNull.regions(sFreqs, weights, depth);
        // Drop regions shallower than the taper onset.
        double onset = AcousticNull.taperStartDB(threshold);
        regions.removeIf(r -> r.maxDepthDB() < onset);
        return regions;
    }

    /**
     * The correction curve, with the target referenced at {@code referenceDB}.
     * {@code null} falls back to {@link #fittedReferenceDB}.
     */
    public static ArbitraryCurve correction(Measurement m, AutoEQSettings settings, Double referenceDB) {
        double[] mFreqs = m.frequencies();
        double[] mSpl = m.splDB();
        if (mFreqs.length == 0 || mFreqs.length != mSpl.length) {
            return new ArbitraryCurve(new double[0], new double[0], true);
        }
        // Step 1: Smooth the measurement.
        Measurement smoothed = m.smoothed(settings.smoothingFraction());
        double[] sFreqs = smoothed.frequencies();
        double[] sSpl = smoothed.splDB();
        // Step 2: Define the correction range and a one-third-octave fade band
        // on each side of it.
        double rangeLow = Math.max(settings.rangeLow(), 1.0);
        double rangeHigh = Math.max(settings.rangeHigh(), rangeLow * 1.0001);
        double fadeOctaves = 1.0 / 3.0;
        double fadeRatio = Math.pow(2.0, fadeOctaves);
        double outLow = rangeLow / fadeRatio;
        double outHigh = rangeHigh * fadeRatio;
        // Step 3: Set up the shape and reference level for the correction curve.
        // The shape is defined by either a house curve or a simple slope based on the target slope setting.
        DoubleUnaryOperator shape = shape(settings);
        // The reference level is the dB level the measurement is corrected towards.
        double offset = referenceDB != null ? referenceDB : fittedReferenceDB(m, settings);
        // The correction values are clamped to the user-defined maximum boost and cut limits.
        double cut = Limits.clamp(settings.maxCutDB(), 0.0, 40.0);
        double boost = Limits.clamp(settings.maxBoostDB(), 0.0, 40.0);
        DoubleUnaryOperator clamp = v -> Math.min(Math.max(v, -cut), boost);
        // Step 4: Corrections at the range edges, used to fade out beyond the range.
        // Below the range the edge correction fades to 0; above it the measured
        // deviation at the upper edge fades out on top of the held shape.
        double devLo = offset - DSPMath.logInterp(rangeLow, sFreqs, sSpl);
        double devHi = offset - DSPMath.logInterp(rangeHigh, sFreqs, sSpl);
        double edgeLo = clamp.applyAsDouble(shape.applyAsDouble(rangeLow) + devLo);
        double heldHi = clamp.applyAsDouble(shape.applyAsDouble(rangeHigh));
        double measHi = clamp.applyAsDouble(shape.applyAsDouble(rangeHigh) + devHi) - heldHi;
        // Step 5: Build the correction points.
        double[] judge = settings.guardAcousticNulls() ? AcousticNull.depthDB(m, sFreqs) : null;
        double threshold = settings.nullDepthThresholdDB();
        List<Double> freqs = new ArrayList<>();
        List<Double> gains = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        List<Double> depths = new ArrayList<>();
        // Anchor at 0 dB at the lower fade edge if it lies below the first bin.
        if (outLow < (sFreqs.length > 0 ? sFreqs[0] : outHigh)) {
            freqs.add(outLow);
            gains.add(0.0);
            weights.add(1.0);
            depths.add(0.0);
        }
        for (int i = 0; i < sFreqs.length; i++) {
            double f = sFreqs[i];
            if (f >= outLow && f <= outHigh) {
                double correction;
                if (f < rangeLow) {
                    // Half-cosine fade over fadeOctaves below the range.
                    double t = Math.min(log2(rangeLow / f) / fadeOctaves, 1.0);
                    double weight = 0.5 * (1 + Math.cos(Math.PI * t));
                    correction = weight * edgeLo;
                } else if (f > rangeHigh) {
                    double t = Math.min(log2(f / rangeHigh) / fadeOctaves, 1.0);
                    double weight = 0.5 * (1 + Math.cos(Math.PI * t));
                    correction = clamp.applyAsDouble(shape.applyAsDouble(f)) + weight * measHi;
                } else {
                    correction = shape.applyAsDouble(f) + (offset - sSpl[i]);
                }

                freqs.add(f);
                gains.add(clamp.applyAsDouble(correction));
                // When the guard is off, corrections pass through unattenuated.
                double depth = (judge != null) ? judge[i] : 0.0;
                depths.add(depth);
                weights.add(judge != null ? AcousticNull.boostWeight(depth, threshold) : 1.0);
            }
        }
        // Anchor at the upper fade edge with the held shape if no bin reaches it.
        if (freqs.isEmpty() || freqs.get(freqs.size() - 1) < outHigh) {
            freqs.add(outHigh);
            gains.add(clamp.applyAsDouble(shape.applyAsDouble(outHigh)));
            weights.add(1.0);
            depths.add(0.0);
        }
        double[] f = toArray(freqs);
        double[] g = toArray(gains);
        // Step 6: Flatten the correction across suppressed nulls if the guard is on.
        if (judge != null) {
            g = AcousticNull.flattenAcrossNulls(f, g, toArray(weights));
        }
        return new ArbitraryCurve(f, g, true);
    }

    /**
     * Target level fitted as the mean deviation of the smoothed measurement
     * from the shape over the correction range.
     */
    public static double fittedReferenceDB(Measurement m, AutoEQSettings settings) {
        Measurement smoothed = m.smoothed(settings.smoothingFraction());
        double[] sFreqs = smoothed.frequencies();
        double[] sSpl = smoothed.splDB();
        double rangeLow = Math.max(settings.rangeLow(), 1.0);
        double rangeHigh = Math.max(settings.rangeHigh(), rangeLow * 1.0001);
        DoubleUnaryOperator shape = shape(settings);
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
            // No bin in range: fall back to the mean over all bins.
            for (int i = 0; i < sFreqs.length; i++) {
                sum += sSpl[i] - shape.applyAsDouble(sFreqs[i]);
            }
            count = sSpl.length;
        }
        return count > 0 ? sum / count : 0.0;
    }

    /** {@link #correction} referenced at {@link #fittedReferenceDB}. */
    public static ArbitraryCurve correction(Measurement m, AutoEQSettings settings) {
        return correction(m, settings, null);
    }

    /**
     * No-boost reference: the highest reference level for which the
     * correction is nowhere positive in range, i.e. minus the largest deficit
     * of the smoothed measurement below the shape. 0 if no bin is in range.
     */
    public static double noBoostReferenceDB(Measurement m, AutoEQSettings settings) {
        double[] mFreqs = m.frequencies();
        double[] mSpl = m.splDB();
        if (mFreqs.length == 0 || mFreqs.length != mSpl.length) {
            return 0.0;
        }
        Measurement smoothed = m.smoothed(settings.smoothingFraction());
        double[] sFreqs = smoothed.frequencies();
        double[] sSpl = smoothed.splDB();
        double rangeLow = Math.max(settings.rangeLow(), 1.0);
        double rangeHigh = Math.max(settings.rangeHigh(), rangeLow * 1.0001);
        DoubleUnaryOperator shape = shape(settings);
        double maxDeficit = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < sFreqs.length; i++) {
            double f = sFreqs[i];
            if (f >= rangeLow && f <= rangeHigh) {
                maxDeficit = Math.max(maxDeficit, shape.applyAsDouble(f) - sSpl[i]);
            }
        }
        return maxDeficit > Double.NEGATIVE_INFINITY ? -maxDeficit : 0.0;
    }

    /**
     * Commit an AutoEQ result as a band set on {@code targetBankID} and switch
     * that bank out of bypass. Returns {@code banks} unchanged if no bank has
     * that id.
     */
    public static List<Bank> applyAutoEQ(List<Bank> banks, UUID targetBankID, List<FilterBand> bands) {
        int index = -1;
        for (int i = 0; i < banks.size(); i++) {
            if (banks.get(i).id().equals(targetBankID)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return banks;
        }
        List<Bank> result = new ArrayList<>(banks);
        result.set(index, result.get(index).withBands(bands).withBypassed(false));
        return result;
    }

    // ---- helpers ------------------------------------------------------------

    /** The target shape: the house curve if present, else a pure slope around 1 kHz. */
    private static DoubleUnaryOperator shape(AutoEQSettings settings) {
        ArbitraryCurve house = settings.houseCurve();
        if (house != null && house.frequencies().length != 0) {
            return house::gainDB;
        }
        double slope = settings.targetSlopeDBPerOctave();
        return f -> slope * log2(f / 1000.0);
    }

    /** log2(x) via change of base. */
    private static double log2(double x) {
        return Math.log(x) / Math.log(2.0);
    }

    private static double[] toArray(List<Double> list) {
        double[] a = new double[list.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = list.get(i);
        }
        return a;
    }
}
