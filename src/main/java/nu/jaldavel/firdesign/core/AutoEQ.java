package nu.jaldavel.firdesign.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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

    /**
     * Convenience form: smooths with the settings' fraction and judges nulls with no crossover.
     * Empty when either input is null or the guard is off.
     */
    public static List<AcousticNull.Region> guardedRegions(Measurement m, AutoEQSettings settings) {
        if (m == null || settings == null || !settings.guardAcousticNulls()) {
            return List.of();
        }
        return guardedRegions(m, m.smoothed(settings.smoothingFraction()), settings, CrossoverContext.NONE);
    }

    /**
     * The acoustic nulls the guard spares, judged at the bins of {@code smoothed} (the measurement
     * smoothed by the settings); with a crossover, only those inside the band the correction follows.
     */
    public static List<AcousticNull.Region> guardedRegions(Measurement m, Measurement smoothed,
                                                           AutoEQSettings settings, CrossoverContext ctx) {
        if (m == null || settings == null || !settings.guardAcousticNulls()) {
            return List.of();
        }
        // Step 1: The smoothed measurement's bins are those at which nulls are judged.
        double[] sFreqs = smoothed.frequencies();
        // With no smoothed bins there is nothing to judge. This return also keeps the span call
        // below from reading sFreqs[0] on an empty array.
        if (sFreqs.length == 0) {
            return List.of();
        }
        // Step 2: Depth is computed from the raw measurement at the smoothed
        // bin frequencies and turned into boost weights.
        double threshold = settings.nullDepthThresholdDB();
        // Depth is read from the raw measurement, so a narrow null that smoothing fills in is
        // still seen at the smoothed bin frequencies.
        double[] depth = AcousticNull.depthDB(m, sFreqs);
        double[] weights = new double[sFreqs.length];
        for (int i = 0; i < sFreqs.length; i++) {
            weights[i] = AcousticNull.boostWeight(depth[i], threshold);
        }
        // Step 3: Identify regions of suppressed boost and return them.
        List<AcousticNull.Region> regions = AcousticNull.regions(sFreqs, weights, depth);
        // Drop regions shallower than the taper onset.
        double onset = AcousticNull.taperStartDB(threshold);
        // A region survives only if its deepest point reaches the taper onset. Shallower stretches
        // of reduced weight do not count as guarded nulls.
        regions.removeIf(r -> r.maxDepthDB() < onset);
        if (!ctx.isEmpty()) {
            Span span = span(sFreqs[0], sFreqs[sFreqs.length - 1], settings, ctx);
            // A region is kept whole if it overlaps the span at all. Only regions lying entirely
            // below or entirely above the span are dropped.
            regions.removeIf(r -> r.toHz() < span.low() || r.fromHz() > span.high());
        }
        return regions;
    }

    /**
     * The correction curve, with the target referenced at {@code referenceDB}.
     * {@code null} falls back to {@link #fittedReferenceDB}.
     */
    public static ArbitraryCurve correction(Measurement m, AutoEQSettings settings, Double referenceDB) {
        return correction(m, m.smoothed(settings.smoothingFraction()), settings, referenceDB,
                CrossoverContext.NONE, false);
    }

    /**
     * The correction toward the target plus the external crossover's slope, over the Range
     * narrowed to where the crossover stands above its floor. Past an end set by an external
     * filter the last cut is kept; past an end set by a console filter the correction fades out.
     * {@code smoothed} is the measurement smoothed by the settings. With {@code cutOnly} the
     * correction never boosts.
     */
    public static ArbitraryCurve correction(Measurement m, Measurement smoothed, AutoEQSettings settings,
                                            Double referenceDB, CrossoverContext ctx, boolean cutOnly) {
        double[] mFreqs = m.frequencies();
        double[] mSpl = m.splDB();
        // An empty or mismatched measurement yields an empty curve before sFreqs[0] is read below.
        if (mFreqs.length == 0 || mFreqs.length != mSpl.length) {
            return new ArbitraryCurve(new double[0], new double[0], true);
        }
        // Step 1: The smoothed measurement.
        double[] sFreqs = smoothed.frequencies();
        double[] sSpl = smoothed.splDB();
        // Step 2: Define the correction range and a one-third-octave fade band
        // on each side of it.
        Span span = span(sFreqs[0], sFreqs[sFreqs.length - 1], settings, ctx);
        double rangeLow = span.low();
        double rangeHigh = span.high();
        double fadeOctaves = 1.0 / 3.0;
        // 2^(1/3) ≈ 1.26. For a Range of 20–20000 Hz the fade band runs from about 15.9 Hz to
        // about 25198 Hz.
        double fadeRatio = Math.pow(2.0, fadeOctaves);
        double outLow = rangeLow / fadeRatio;
        double outHigh = rangeHigh * fadeRatio;
        // Step 3: Set up the shape and reference level for the correction curve.
        // The shape is defined by either a house curve or a simple slope based on the target slope setting.
        DoubleUnaryOperator held = shape(settings);
        // held is the bare target; shape adds the external crossover's slope. Past the top of the
        // Range the held shape is followed without the crossover's roll-off.
        DoubleUnaryOperator shape = f -> held.applyAsDouble(f) + ctx.externalDB(f);
        // The reference level is the dB level the measurement is corrected towards.
        double offset = referenceDB != null ? referenceDB : fittedReferenceDB(m, settings);
        // The correction values are clamped to the user-defined maximum boost and cut limits.
        double cut = Limits.clamp(settings.maxCutDB(), 0.0, Limits.AUTOEQ_BOOST_CUT_MAX_DB);
        // Cut only forces the boost ceiling to 0, so every clamped gain is ≤ 0.
        double boost = cutOnly ? 0.0 : Limits.clamp(settings.maxBoostDB(), 0.0, Limits.AUTOEQ_BOOST_CUT_MAX_DB);
        // Both limits are clamped into [0, max], so the interval [-cut, boost] is never empty.
        DoubleUnaryOperator clamp = v -> Math.min(Math.max(v, -cut), boost);
        // Step 4: Corrections at the range edges, used to fade out beyond the range.
        // Below the range the edge correction fades to 0; above it the measured
        // deviation at the upper edge fades out on top of the held shape.
        double devLo = offset - DSPMath.logInterp(rangeLow, sFreqs, sSpl);
        double devHi = offset - DSPMath.logInterp(rangeHigh, sFreqs, sSpl);
        // These are the in-range corrections at the two edges. The fade weights below scale them
        // toward the fade-band ends.
        double edgeLo = clamp.applyAsDouble(shape.applyAsDouble(rangeLow) + devLo);
        double edgeHi = clamp.applyAsDouble(shape.applyAsDouble(rangeHigh) + devHi);
        double heldHi = clamp.applyAsDouble(held.applyAsDouble(rangeHigh));
        // This is the part of the upper-edge correction that comes from the measured deviation and
        // the crossover, over and above the held shape. Only this part fades out above the range.
        double measHi = edgeHi - heldHi;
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
            gains.add(span.holdLow() ? edgeLo : 0.0);
            weights.add(1.0);
            depths.add(0.0);
        }
        for (int i = 0; i < sFreqs.length; i++) {
            double f = sFreqs[i];
            // && binds tighter than ||. Bins inside the fade band are taken, and so is every bin
            // beyond an end held by an external filter, right out to the end of the data.
            if (f >= outLow && f <= outHigh || span.holdLow() && f < rangeLow || span.holdHigh() && f > rangeHigh) {
                double correction;
                if (f < rangeLow) {
                    // Half-cosine fade over fadeOctaves below the range; an external high-pass keeps the edge's cut.
                    double t = Math.min(log2(rangeLow / f) / fadeOctaves, 1.0);
                    double weight = 0.5 * (1 + Math.cos(Math.PI * t));
                    correction = span.holdLow() ? edgeLo : weight * edgeLo;
                } else if (f > rangeHigh) {
                    double t = Math.min(log2(f / rangeHigh) / fadeOctaves, 1.0);
                    double weight = 0.5 * (1 + Math.cos(Math.PI * t));
                    // An external low-pass keeps the edge's cut; a console low-pass fades it out; the Range holds the shape.
                    correction = span.holdHigh() ? edgeHi : span.zoneHigh() ? weight * edgeHi
                            : clamp.applyAsDouble(held.applyAsDouble(f)) + weight * measHi;
                } else {
                    // Inside the range the gain is the target minus the measured deviation. With
                    // offset 80 dB, measured 83 dB and shape 0, the gain is −3 dB.
                    correction = shape.applyAsDouble(f) + (offset - sSpl[i]);
                }

                freqs.add(f);
                // The in-range gains are unbounded until this clamp. Faded values already lie
                // inside the limits and are unchanged by it.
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
            gains.add(span.holdHigh() ? edgeHi : span.zoneHigh() ? 0.0 : clamp.applyAsDouble(held.applyAsDouble(outHigh)));
            weights.add(1.0);
            depths.add(0.0);
        }
        double[] f = toArray(freqs);
        double[] g = toArray(gains);
        // Step 6: Flatten the correction across suppressed nulls if the guard is on.
        if (judge != null) {
            // The anchors carry weight 1, so flattening never treats them as part of a null.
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
        // Range Low is floored at 1 Hz, and Range High is kept strictly above it. This matches
        // span(), but this fit uses the raw Range and a shape without the crossover.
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
        // If no bin lies in the range, the fit falls back to all bins. If there are no bins at
        // all, the result is 0.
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
                // The correction at a bin is shape + reference − measured. It stays ≤ 0 everywhere
                // only if the reference is ≤ the smallest (measured − shape). If measured − shape
                // over the range is 85, 82 and 90, this returns 82. Clamps and crossover are
                // ignored.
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
            // The first bank with a matching id is replaced.
            if (banks.get(i).id().equals(targetBankID)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return banks;
        }
        // The caller's list is left as it is. The result is a copy with that one entry swapped.
        List<Bank> result = new ArrayList<>(banks);
        result.set(index, result.get(index).withBands(bands).withBypassed(false));
        return result;
    }

    // ---- the level ------------------------------------------------------------

    /** How the level fit found the target's 0 dB part. */
    public enum ZeroFit {
        /** Over the target's 0 dB part inside the fit band (the whole band for a flat or sloped target). */
        ZERO_PART,
        /** The 0 dB part lies outside the fit band: fitted over the whole band. */
        OUTSIDE,
        /** The house curve has no untouched part: fitted over the whole band. */
        NO_UNTOUCHED_PART
    }

    /** Where Cut only's lowest point, the level anchor, sits in the fit band. */
    public enum AnchorAt {
        RANGE_TOP, RANGE_TOP_DATA_END, DATA_END, RANGE_BOTTOM, RANGE_BOTTOM_DATA_START, DATA_START,
        NULL_FLANK, INSIDE;

        /** The anchor sits at the top of the fit band: on the driver's upper roll-off. */
        public boolean top() { return this == RANGE_TOP || this == RANGE_TOP_DATA_END || this == DATA_END; }

        /** The anchor sits at the bottom of the fit band: on the driver's lower roll-off. */
        public boolean bottom() {
            return this == RANGE_BOTTOM || this == RANGE_BOTTOM_DATA_START || this == DATA_START;
        }
    }

    /**
     * What Cut only did: the cut it needs to reach the target from its level, beyond
     * {@code maxCutDB} over {@code fromHz}–{@code toHz}, and where its level anchor sits.
     */
    public record AutogainReport(boolean beyondMaxCut, double neededCutDB, double maxCutDB, double fromHz,
                                 double toHz, double anchorHz, AnchorAt anchorAt, boolean crossoverDeclared,
                                 boolean anchorIgnoresGuard) {}

    /**
     * The level a run works to. {@code fittedDB}: the measurement's level on the target's 0 dB part;
     * {@code referenceDB}: the absolute level the target's 0 dB is put at (the fit plus the target
     * level, or Cut only's lowest point). A {@code refusal} says why no level can be set.
     * {@code displayLow}–{@code displayHigh}: the Range within the data.
     */
    public record Level(String refusal, double fittedDB, double referenceDB, double displayLow,
                        double displayHigh, ZeroFit zeroNote, double targetBoostDB,
                        double autogainLowersForBoostDB, AutogainReport autogain) {
        /** A level was set. */
        public boolean aligned() { return refusal == null; }
    }

    /** The target's shape at {@code f}: the house curve, else the slope around 1 kHz. */
    public static double targetShapeDB(AutoEQSettings settings, double f) {
        return shape(settings).applyAsDouble(f);
    }

    /**
     * The level of a run on {@code m} ({@code smoothed} by the settings): fitted where the crossover
     * lets the full level through (within 3 dB) inside the Range, on the target's 0 dB part taken
     * over at least an octave. With {@code autogain} (Cut only) the reference is the lowest point of
     * the measurement against the target there, skipping the guarded nulls.
     */
    public static Level level(Measurement m, Measurement smoothed, AutoEQSettings s, CrossoverContext ctx,
                              boolean autogain) {
        double[] f = smoothed.frequencies(), spl = smoothed.splDB();
        if (f.length == 0) return new Level("Auto-EQ needs a measurement with data.", Double.NaN, Double.NaN,
                s.rangeLow(), s.rangeHigh(), ZeroFit.ZERO_PART, 0, 0, null);
        double dataLow = f[0], dataHigh = f[f.length - 1];
        // The Range clipped to the measured data, used for display only.
        double displayLow = Math.max(s.rangeLow(), dataLow), displayHigh = Math.min(s.rangeHigh(), dataHigh);
        Span span = span(dataLow, dataHigh, s, ctx);
        // the fit band: the measured points in the span where the crossover passes
        List<Integer> band = new ArrayList<>();
        boolean inRange = false;
        for (int i = 0; i < f.length; i++) {
            // Tracks whether any bin lies in the raw Range. This picks between the two refusal
            // messages.
            inRange |= f[i] >= s.rangeLow() && f[i] <= s.rangeHigh();
            // The fit band is the bins inside the span where the crossover is within 3 dB of full
            // level.
            if (f[i] >= span.low() && f[i] <= span.high() && ctx.xDB(f[i]) >= -3) band.add(i);
        }
        if (band.isEmpty()) {
            String why = !inRange
                    ? String.format(Locale.ROOT, "The Auto-EQ range (%.0f–%.0f Hz) misses the measurement (%.0f–%.0f Hz) — "
                            + "set the Range to where the driver plays.", s.rangeLow(), s.rangeHigh(), dataLow, dataHigh)
                    : "The crossover never lets the full level through within the Auto-EQ range — check the "
                            + "low-pass and high-pass frequencies, or the Range.";
            return new Level(why, Double.NaN, Double.NaN, displayLow, displayHigh, ZeroFit.ZERO_PART, 0, 0, null);
        }
        DoubleUnaryOperator shape = shape(s);
        DoubleUnaryOperator target = x -> shape.applyAsDouble(x) + ctx.externalDB(x);
        // The band was checked non-empty above, so getFirst and getLast are defined.
        double bandLow = f[band.getFirst()], bandHigh = f[band.getLast()];
        // the target's 0 dB part inside the band, widened to an octave
        TargetZero zero = s.targetZero() == null ? TargetZero.EVERYWHERE : s.targetZero();
        TargetZero.Band part = zero.widestOverlap(bandLow, bandHigh);
        ZeroFit note = zero.bands().isEmpty() ? ZeroFit.NO_UNTOUCHED_PART
                : part == null ? ZeroFit.OUTSIDE : ZeroFit.ZERO_PART;
        double lo = bandLow, hi = bandHigh;
        if (part != null) {
            lo = part.lowHz();
            hi = part.highHz();
            // A 0 dB part narrower than an octave is widened around its geometric centre, staying
            // within the band. For a part of 900–1200 Hz the centre is ≈1039 Hz, giving ≈735–1470
            // Hz. If widening runs past a band edge, it shifts back inward. The result is short of
            // an octave only when the band itself is.
            if (hi / lo < 2) {
                double centre = Math.sqrt(lo * hi);
                lo = Math.max(bandLow, centre / Math.sqrt(2));
                hi = Math.min(bandHigh, lo * 2);
                lo = Math.max(bandLow, hi / 2);
            }
        }
        double sum = 0;
        int count = 0;
        for (int i : band) {
            if (f[i] >= lo && f[i] <= hi) { sum += spl[i] - target.applyAsDouble(f[i]); count++; }
        }
        double fitted = sum / count;
        double boostDB = 0;
        // The largest boost the target asks for within the band, never below 0.
        for (int i : band) boostDB = Math.max(boostDB, shape.applyAsDouble(f[i]));
        if (!autogain) {
            // Without Cut only, the reference is the fitted level shifted by the target level.
            return new Level(null, fitted, fitted + s.targetLevelDB(), displayLow, displayHigh, note, boostDB, 0, null);
        }
        // Cut only: the lowest point against the target, outside the guarded nulls
        List<AcousticNull.Region> guarded = guardedRegions(m, smoothed, s, ctx);
        List<Integer> open = new ArrayList<>();
        for (int i : band) if (!inside(guarded, f[i], 0)) open.add(i);
        // If every band bin is guarded, the guard is ignored rather than leaving no anchor. The
        // report records this.
        boolean ignoresGuard = open.isEmpty();
        if (ignoresGuard) open = band;
        int anchor = open.getFirst();
        double reference = Double.POSITIVE_INFINITY, withoutBoost = Double.POSITIVE_INFINITY;
        for (int i : open) {
            double d = spl[i] - target.applyAsDouble(f[i]);
            // The strict < keeps the lowest-frequency bin among equal minima as the anchor.
            if (d < reference) { reference = d; anchor = i; }
            // This is the same minimum with the target's boosts removed (the shape is capped at
            // 0). Its excess over the reference is how far the target's boosts lowered the level.
            withoutBoost = Math.min(withoutBoost, spl[i] - Math.min(shape.applyAsDouble(f[i]), 0) - ctx.externalDB(f[i]));
        }
        // the cut needed to bring every point of the band down to the target
        double maxCut = Limits.clamp(s.maxCutDB(), 0.0, Limits.AUTOEQ_BOOST_CUT_MAX_DB),
                needed = 0, from = Double.NaN, to = Double.NaN;
        for (int i : band) {
            // The cut is measured against the reference, so it is ≥ 0 on open bins. Guarded bins
            // can fall below it, and needed never goes below 0.
            double cut = spl[i] - target.applyAsDouble(f[i]) - reference;
            needed = Math.max(needed, cut);
            // The 1e-9 tolerance keeps rounding at exactly maxCut from being reported. from and to
            // span the first and last offending bin, including any bins between them that do not
            // exceed it.
            if (cut > maxCut + 1e-9) {
                if (Double.isNaN(from)) from = f[i];
                to = f[i];
            }
        }
        AutogainReport report = new AutogainReport(!Double.isNaN(from), needed, maxCut, from, to, f[anchor],
                anchorAt(f[anchor], anchor == band.getFirst(), anchor == band.getLast(), s, dataLow, dataHigh, guarded),
                !ctx.isEmpty(), ignoresGuard);
        return new Level(null, fitted, reference, displayLow, displayHigh, note, boostDB,
                Math.max(0, withoutBoost - reference), report);
    }

    /** Where an anchor at {@code hz} sits, at the band's bottom, its top, or inside. */
    private static AnchorAt anchorAt(double hz, boolean bottom, boolean top, AutoEQSettings s,
                                     double dataLow, double dataHigh, List<AcousticNull.Region> guarded) {
        // A semitone (≈1.0595). Ends within this ratio count as coinciding.
        double near = Math.pow(2, 1.0 / 12);
        if (top) {
            // range: the Range top is not more than a semitone above the data end. data: the data
            // end is not more than a semitone above the Range top. With Range High 20000 Hz and
            // data to 24000 Hz, only range holds, giving RANGE_TOP. A one-bin band is checked as
            // top first.
            boolean range = s.rangeHigh() <= dataHigh * near, data = dataHigh <= s.rangeHigh() * near;
            if (range || data) return range && data ? AnchorAt.RANGE_TOP_DATA_END : range ? AnchorAt.RANGE_TOP : AnchorAt.DATA_END;
        }
        if (bottom) {
            boolean range = s.rangeLow() >= dataLow / near, data = dataLow >= s.rangeLow() / near;
            if (range || data)
                return range && data ? AnchorAt.RANGE_BOTTOM_DATA_START : range ? AnchorAt.RANGE_BOTTOM : AnchorAt.DATA_START;
        }
        // An anchor within a third-octave of a guarded region counts as on its flank.
        return inside(guarded, hz, 1.0 / 3.0) ? AnchorAt.NULL_FLANK : AnchorAt.INSIDE;
    }

    /** Whether {@code hz} lies in a region widened by {@code octaves} either side. */
    private static boolean inside(List<AcousticNull.Region> regions, double hz, double octaves) {
        double w = Math.pow(2, octaves);
        // Closed bounds. With octaves 0 this tests the region exactly.
        for (AcousticNull.Region r : regions) if (hz >= r.fromHz() / w && hz <= r.toHz() * w) return true;
        return false;
    }

    /**
     * The ends where the correction keeps its cut past an external crossover, for the band fit to
     * start with a shelf there.
     */
    public static List<BandFit.HeldEnd> heldEnds(Measurement smoothed, AutoEQSettings s, CrossoverContext ctx,
                                                 ArbitraryCurve corr) {
        double[] f = smoothed.frequencies();
        if (f.length == 0 || corr.frequencies().length == 0) return List.of();
        Span span = span(f[0], f[f.length - 1], s, ctx);
        List<BandFit.HeldEnd> out = new ArrayList<>();
        // Gains are read from the finished correction at the span ends. BandFit reorders held ends
        // by gain, so the order here does not matter.
        if (span.holdHigh()) out.add(new BandFit.HeldEnd(true, span.high(), corr.gainDB(span.high())));
        if (span.holdLow()) out.add(new BandFit.HeldEnd(false, span.low(), corr.gainDB(span.low())));
        return out;
    }

    /**
     * For data over {@code dataLow}–{@code dataHigh}: {low, high}, whether Range Low (High) ends the
     * correction before the external high-pass (low-pass) reaches the floor, so its slope is not held.
     */
    public static boolean[] rangeReleasesHold(double dataLow, double dataHigh, AutoEQSettings s, CrossoverContext ctx) {
        // With no external filters there is nothing to hold, so neither end is released.
        if (ctx.external().isEmpty()) return new boolean[] {false, false};
        CrossoverContext.Zone z = ctx.zone(dataLow, dataHigh);
        return new boolean[] {
                ctx.external().highPass() != null && s.rangeLow() > z.zoneLow(),
                ctx.external().lowPass() != null && s.rangeHigh() < z.zoneHigh()};
    }

    /**
     * The band the correction follows the target in: the Range, narrowed to the crossover zone.
     * {@code zoneLow/High}: that end is the zone's; {@code holdLow/High}: an external filter set it.
     */
    private record Span(double low, double high, boolean zoneLow, boolean zoneHigh, boolean holdLow, boolean holdHigh) {}

    private static Span span(double dataLow, double dataHigh, AutoEQSettings s, CrossoverContext ctx) {
        // The 1 Hz floor and the 1.0001 factor keep lo positive and hi > lo. Ratios and logs of
        // them stay finite and nonzero.
        double lo = Math.max(s.rangeLow(), 1.0), hi = Math.max(s.rangeHigh(), lo * 1.0001);
        if (ctx.isEmpty()) return new Span(lo, hi, false, false, false, false);
        CrossoverContext.Zone z = ctx.zone(dataLow, dataHigh);
        // The zone only ever narrows the Range. An end is held only when it was narrowed and an
        // external filter set that end.
        boolean zl = z.hasZoneLow() && z.zoneLow() > lo, zh = z.hasZoneHigh() && z.zoneHigh() < hi;
        return new Span(zl ? z.zoneLow() : lo, zh ? z.zoneHigh() : hi, zl, zh, zl && z.externalLow(), zh && z.externalHigh());
    }

    // ---- helpers ------------------------------------------------------------

    /** The target shape: the house curve if present, else a pure slope around 1 kHz. */
    private static DoubleUnaryOperator shape(AutoEQSettings settings) {
        ArbitraryCurve house = settings.houseCurve();
        if (house != null && house.frequencies().length != 0) {
            return house::gainDB;
        }
        double slope = settings.targetSlopeDBPerOctave();
        // The slope is 0 dB at 1 kHz. At −1 dB/octave, 4 kHz gives −2 dB.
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
