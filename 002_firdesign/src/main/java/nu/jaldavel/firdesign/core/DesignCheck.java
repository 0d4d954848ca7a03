/*
 * Runs a fixed set of independent checks over a filter design (bands, correction curves, impulse,
 * realized and ideal responses, measurement and Auto-EQ/Auto-Phase limits) and collects their
 * results as Finding objects. analyze calls each check in turn, and every check appends to one
 * shared list. The list is then sorted so that lower Severity raw values (more severe) come first.
 * The deviation checks share brickwallTransitionGuard to skip brickwall edges, and gradedSeverity
 * and audibilityNote to grade a deviation by size and by how far below the ideal peak it sits. The
 * checks do not depend on each other, so their call order only decides how equal-severity findings
 * are ordered.
 */
package nu.jaldavel.firdesign.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoublePredicate;

/**
 * Analyzes the design state and returns prioritized warnings.
 */
public final class DesignCheck {
    /**
     * Private constructor: the class only offers static methods and is never instantiated.
     */
    private DesignCheck() {}

    /**
     * The correction, phase correction, measurement and both Auto settings may be null, because
     * the checks that use them test for null first. Bands, settings, impulse, actual and ideal are
     * dereferenced directly, so they must be non-null.
     */
    public static List<Finding> analyze(
            List<FilterBand> bands,
            ArbitraryCurve correction,
            ArbitraryPhaseCurve phaseCorrection,
            DesignSettings settings,
            float[] impulse,
            FrequencyResponse actual,
            FrequencyResponse ideal,
            Measurement measurement,
            AutoEQSettings autoEQSettings,
            AutoPhaseSettings autoPhaseSettings) {
        // One mutable list that every check appends to, in the order of the calls below.
        List<Finding> findings = new ArrayList<>();
        // The call order is kept for findings of equal severity, because List.sort on an ArrayList
        // is a stable sort.
        checkClipping(settings, ideal, actual, findings);
        checkPreRinging(settings, impulse, findings);
        checkSteepLowCrossover(bands, settings, findings);
        checkNyquist(bands, settings, findings);
        checkNarrowBoost(bands, correction, findings);
        checkAcousticNull(correction, measurement, findings);
        checkLowFrequencyPhase(phaseCorrection, findings);
        checkResponseDeviation(bands, settings, actual, ideal, findings);
        checkPhaseDeviation(bands, settings, actual, ideal, findings);
        checkLatency(settings, findings);
        checkStopbandFloor(bands, settings, actual, ideal, findings);
        checkMeasurementQuality(measurement, findings);
        checkAutoLimits(correction, phaseCorrection, autoEQSettings, autoPhaseSettings, findings);
        checkAutoEQRange(correction, autoEQSettings, measurement, findings);

        // Sort by severity: critical first.
        findings.sort((a, b) -> Integer.compare(a.severity().rawValue(), b.severity().rawValue()));
        return findings;
    }

    /** Convenience overload without Auto-EQ / Auto-Phase settings. */
    public static List<Finding> analyze(
            List<FilterBand> bands,
            ArbitraryCurve correction,
            ArbitraryPhaseCurve phaseCorrection,
            DesignSettings settings,
            float[] impulse,
            FrequencyResponse actual,
            FrequencyResponse ideal,
            Measurement measurement) {
        // Passing null for both Auto settings makes checkAutoLimits and checkAutoEQRange add
        // nothing. The other checks run exactly as in the full overload.
        return analyze(bands, correction, phaseCorrection, settings, impulse,
                actual, ideal, measurement, null, null);
    }

    /** Correction running into its configured limits — explicit visibility instead
     *  of silent clamping. */
    static void checkAutoLimits(
            ArbitraryCurve correction, ArbitraryPhaseCurve phaseCorrection,
            AutoEQSettings eq, AutoPhaseSettings phase, List<Finding> findings) {
        // The magnitude part runs only for an enabled correction when Auto-EQ settings are given.
        // Otherwise it is skipped, and the phase part below still runs on its own.
        if (correction != null && correction.enabled() && eq != null) {
            // Tolerance in dB for "at the limit". With maxBoostDB 12, any gain of 11.9 dB or more
            // counts as clamped.
            final double eps = 0.1;
            // rangeWhere reports the span from the lowest to the highest matching frequency, even
            // if the matching points are not contiguous.
            String boost = rangeWhere(correction.frequencies(), correction.gainsDB(),
                    v -> v >= eq.maxBoostDB() - eps);
            if (boost != null) {
                findings.add(new Finding(Finding.Severity.WARNING,
                        "correctionAtMaxBoost",
                        "Correction clamped at max boost",
                        String.format(Locale.ROOT,
                                "The correction sits at the max boost limit (%+.1f dB) near %s — the target is NOT reached there.",
                                eq.maxBoostDB(), boost),
                        "Raise max boost deliberately, lower the measurement level, or accept the deviation (deep dips are often acoustic nulls that should not be filled)."));
            }
            // The cut limit is stored as a positive number and compared against negative gains.
            // With maxCutDB 15, gains at or below −14.9 dB count.
            String cut = rangeWhere(correction.frequencies(), correction.gainsDB(),
                    v -> v <= -eq.maxCutDB() + eps);
            if (cut != null) {
                findings.add(new Finding(Finding.Severity.WARNING,
                        "correctionAtMaxCut",
                        "Correction clamped at max cut",
                        String.format(Locale.ROOT,
                                "The correction sits at the max cut limit (−%.1f dB) near %s — the peak is not fully attenuated.",
                                eq.maxCutDB(), cut),
                        "Raise max cut to fully attenuate the peak — a residual peak is usually more audible than an unfilled dip."));
            }
        }
        // Independent of the magnitude part: it needs an enabled phase correction and Auto-Phase
        // settings.
        if (phaseCorrection != null && phaseCorrection.enabled() && phase != null) {
            // Uses a 1° tolerance on the magnitude of the phase. With maxCorrectionDegrees 90, any
            // point with |degrees| ≥ 89 matches.
            String at = rangeWhere(phaseCorrection.frequencies(), phaseCorrection.degrees(),
                    v -> Math.abs(v) >= phase.maxCorrectionDegrees() - 1.0);
            if (at != null) {
                findings.add(new Finding(Finding.Severity.WARNING,
                        "phaseAtMaxCorrection",
                        "Phase correction clamped at max",
                        String.format(Locale.ROOT,
                                "The phase correction sits at the ±%.0f° limit near %s — the excess phase exceeds it there.",
                                phase.maxCorrectionDegrees(), at),
                        "Raise max correction deliberately, or accept partial phase correction (large corrections cost pre-ringing)."));
            }
            // Group-delay limiting engaged? Then the slope of the correction
            // phase (its group delay, in degrees per Hz) stays pinned at the
            // limit over at least three consecutive steps.
            int n = Math.min(phaseCorrection.frequencies().length,
                    phaseCorrection.degrees().length);
            // A negative group-delay setting is clamped to 0, which disables the slope check
            // below. The value is converted from ms to seconds.
            double maxDelayS = Math.max(phase.maxGroupDelayMS(), 0.0) / 1000.0;
            // A delay of τ seconds is a phase slope of 360·τ degrees per Hz. For example, 5 ms
            // gives a limit of 1.8 °/Hz.
            double limitDeg = 360.0 * maxDelayS;
            // More than three points are needed so that three consecutive steps can exist.
            if (n > 3 && limitDeg > 0) {
                int run = 0;
                Double from = null;
                Double to = null;
                // Each iteration looks at the step between point i−1 and point i.
                for (int i = 1; i < n; i++) {
                    double dF = phaseCorrection.frequencies()[i]
                            - phaseCorrection.frequencies()[i - 1];
                    // Steps with zero or negative frequency spacing are skipped without resetting
                    // run, so they neither break nor extend a pinned stretch.
                    if (dF <= 0) continue;
                    double slope = Math.abs(phaseCorrection.degrees()[i]
                            - phaseCorrection.degrees()[i - 1]) / dF;
                    // A step counts as pinned at 98 % of the limit or more. With 1.8 °/Hz, that
                    // means 1.764 °/Hz.
                    if (slope >= 0.98 * limitDeg) {
                        // The third pinned step in a row triggers the finding. If steps ending at
                        // i = 5, 6 and 7 qualify, then from = f[4], the start of the first of
                        // those steps. from keeps the start of the first such stretch, while to
                        // follows the end of the last one.
                        if (++run >= 3) {
                            if (from == null) from = phaseCorrection.frequencies()[i - 3];
                            to = phaseCorrection.frequencies()[i];
                        }
                    } else run = 0;
                }
                // Reported as INFO only, since reaching the group-delay limit is treated as
                // intended behaviour.
                if (from != null && to != null) {
                    findings.add(new Finding(Finding.Severity.INFO,
                            "phaseGroupDelayLimited",
                            "Phase correction group-delay limited",
                            String.format(Locale.ROOT,
                                    "The correction slope sits at the %.0f ms group-delay limit near %.0f–%.0f Hz — the phase is intentionally not fully corrected there (protects the magnitude).",
                                    phase.maxGroupDelayMS(), from, to),
                            "This is the limit doing its job. Raise it only with generous taps, or smooth/gate the measurement so the demanded correction becomes gentler."));
                }
            }
        }
    }

    /** Frequency range over which a predicate holds, rendered "f–f Hz" or "f Hz"
     *  (null if never). */
    private static String rangeWhere(double[] f, double[] v,
                                     java.util.function.DoublePredicate pred) {
        // lo keeps the first matching frequency and hi the last one, in array order, so the result
        // reads low to high only for ascending frequencies.
        Double lo = null;
        Double hi = null;
        // Mismatched array lengths are tolerated by scanning only the common prefix.
        int n = Math.min(f.length, v.length);
        for (int i = 0; i < n; i++) {
            if (!pred.test(v[i])) continue;
            double fi = f[i];
            if (lo == null) lo = fi;
            hi = fi;
        }
        // No element passed the predicate.
        if (lo == null || hi == null) return null;
        // If every match sits at one frequency, a single value is printed instead of a range.
        return lo.doubleValue() == hi.doubleValue()
                ? String.format(Locale.ROOT, "%.0f Hz", lo)
                : String.format(Locale.ROOT, "%.0f–%.0f Hz", lo, hi);
    }

    /** Auto-EQ range beyond the measured data: the correction there is
     *  extrapolated from an endpoint, not derived from measured response. */
    static void checkAutoEQRange(
            ArbitraryCurve correction, AutoEQSettings eq, Measurement measurement,
            List<Finding> findings) {
        // Needs an enabled correction, Auto-EQ settings and a measurement, otherwise nothing is
        // reported.
        if (correction == null || !correction.enabled() || eq == null
                || measurement == null) return;
        double[] mf = measurement.frequencies();
        // The first and last entries are taken as the lowest and highest measured frequencies, so
        // at least two points are required.
        if (mf.length < 2) return;
        double measLow = mf[0];
        double measHigh = mf[mf.length - 1];
        // 5 % tolerance so a nominally equal range and measurement span does
        // not trigger.
        boolean below = eq.rangeLow() < measLow * 0.95;
        boolean above = eq.rangeHigh() > measHigh * 1.05;
        if (!below && !above) return;
        // Builds the location text for whichever side or sides fall outside the data.
        String where = below && above
                ? String.format(Locale.ROOT, "below %.0f Hz and above %.0f Hz", measLow, measHigh)
                : below
                    ? String.format(Locale.ROOT, "below %.0f Hz", measLow)
                    : String.format(Locale.ROOT, "above %.0f Hz", measHigh);
        findings.add(new Finding(Finding.Severity.WARNING,
                "autoEQRangeBeyondData",
                "Auto-EQ range beyond the measurement",
                String.format(Locale.ROOT,
                        "The Auto-EQ range (%.0f–%.0f Hz) reaches %s, where the measurement has no data — the correction there is extrapolated from the endpoint, not measured response.",
                        eq.rangeLow(), eq.rangeHigh(), where),
                "Narrow the Auto-EQ range to the measured span, or measure wider."));
    }

    /** Plausibility of the measurement: ripple left after 1/6-octave smoothing
     *  (typical of reflections) and noisy phase data speak against correcting
     *  from the measurement as it stands. */
    static void checkMeasurementQuality(
            Measurement measurement, List<Finding> findings) {
        // Requires more than eight points and matching frequency and SPL lengths, since both
        // arrays are indexed together.
        if (measurement == null || measurement.frequencies().length <= 8
                || measurement.frequencies().length != measurement.splDB().length) return;
        double[] f = measurement.frequencies();
        // The smoothed copy is read with the same index i as the original, so it is compared point
        // by point on the measurement's own grid.
        Measurement smoothed = measurement.smoothed(6.0);
        double sum = 0;
        int count = 0;
        // Mean absolute difference between the raw and smoothed SPL, taken only between 200 Hz and
        // 10 kHz.
        for (int i = 0; i < f.length; i++) {
            if (f[i] < 200 || f[i] > 10000) continue;
            sum += Math.abs(measurement.splDB()[i] - smoothed.splDB()[i]);
            count++;
        }
        // Needs more than four points in the band. Example: a summed deviation of 15 dB over 5
        // points averages 3 dB, which is above 2 dB and gives a warning.
        if (count > 4 && sum / count > 2.0) {
            findings.add(new Finding(Finding.Severity.WARNING,
                    "measurementRipple",
                    "Measurement looks noisy",
                    String.format(Locale.ROOT,
                            "The magnitude has strong ripple (±%.1f dB average vs a 1/6-octave smoothed trace) — typical of reflections/comb filtering in the measurement.",
                            sum / count),
                    "Gate (time-window) the measurement in REW, or measure closer to the speaker. Corrections derived from a noisy measurement chase artifacts instead of the loudspeaker."));
        }
        // Phase data is optional; the check is skipped when it is missing or its length differs
        // from the frequency grid.
        double[] phase = measurement.phaseDegrees();
        if (phase != null && phase.length == f.length) {
            // Noise check on the unwrapped phase against a 1/6-octave
            // log-frequency smoothing in the 200 Hz–5 kHz band.
            double[] radians = new double[phase.length];
            // DSPMath.unwrapPhase is given radians, so the degrees are converted there and back.
            for (int i = 0; i < phase.length; i++) radians[i] = phase[i] * Math.PI / 180.0;
            double[] unwrappedRad = DSPMath.unwrapPhase(radians);
            double[] unwrappedDeg = new double[unwrappedRad.length];
            for (int i = 0; i < unwrappedRad.length; i++) {
                unwrappedDeg[i] = unwrappedRad[i] * 180.0 / Math.PI;
            }
            // Smoothing the unwrapped phase means ±180° wrap jumps are not mistaken for noise.
            double[] smoothDeg = AutoPhase.smoothedLogF(unwrappedDeg, f, 6.0);
            double pSum = 0;
            int pCount = 0;
            // The phase band is narrower than the magnitude band, ending at 5 kHz.
            for (int i = 0; i < f.length; i++) {
                if (f[i] < 200 || f[i] > 5000) continue;
                pSum += Math.abs(unwrappedDeg[i] - smoothDeg[i]);
                pCount++;
            }
            // Flags when the mean absolute deviation exceeds 30°, again with more than four points
            // in the band.
            if (pCount > 4 && pSum / pCount > 30.0) {
                findings.add(new Finding(Finding.Severity.WARNING,
                        "measurementPhaseNoise",
                        "Measured phase is unreliable",
                        String.format(Locale.ROOT,
                                "The phase data deviates ±%.0f° on average from a smoothed trace (200 Hz–5 kHz) — phase correction from unreliable data costs magnitude where the correction swings.",
                                pSum / pCount),
                        "Gate the measurement in REW, increase Excess phase smoothing, or restrict the Excess phase range to where the phase data is trustworthy."));
            }
        }
    }

    /** Total filter peak above 0 dBFS. */
    private static void checkClipping(DesignSettings settings, FrequencyResponse ideal,
                                      FrequencyResponse actual, List<Finding> findings) {
        // The realized peak is preferred. The ideal peak is used only when the actual magnitude
        // array is empty, and 0 dB when both are empty.
        Double actualMax = max(actual.magnitudeDB());
        double peak = actualMax != null ? actualMax : orZero(max(ideal.magnitudeDB()));
        // A 0.3 dB margin above 0 dBFS before the critical finding is raised.
        if (peak > 0.3) {
            findings.add(new Finding(Finding.Severity.CRITICAL, "clipping", "Output exceeds 0 dBFS",
                    String.format(Locale.ROOT, "The total filter peak including gain is %+.1f dB — full-scale signals will clip.", peak),
                    "Use Normalize or lower the gain so the total peak stays at or below 0 dBFS."));
        }
    }

    /** Energy above −60 dB arriving long before the impulse center. */
    private static void checkPreRinging(DesignSettings settings, float[] h, List<Finding> findings) {
        // An empty impulse gives no finding.
        if (h.length == 0) return;
        float peak = 0f;
        for (float v : h) peak = Math.max(peak, Math.abs(v));
        // Also returns for an all-zero or NaN peak, since !(peak > 0) is true for NaN.
        if (!(peak > 0f)) return;
        // −60 dB relative to the peak is a factor of 0.001.
        float thr = peak * (float) Math.pow(10.0, -60.0 / 20.0);
        // The impulse center is delaySamples clamped into the valid index range [0, length−1].
        int center = Math.min(Math.max(settings.delaySamples(), 0), h.length - 1);
        int firstSig = center;
        // Finds the earliest sample before the center above the threshold. If there is none,
        // firstSig stays at center and the pre-ringing is 0 ms.
        for (int i = 0; i < center; i++) {
            if (Math.abs(h[i]) > thr) {
                firstSig = i;
                break;
            }
        }
        // The sample rate is floored at 8 Hz so the division below can never be by zero.
        double fs = Math.max(settings.sampleRate(), 8.0);
        // Example: at 48000 Hz, center 2000 and firstSig 800 give 1200/48000·1000 = 25 ms. That is
        // a warning, because critical needs more than 25 ms.
        double preRingMs = (center - firstSig) / fs * 1000.0;
        if (preRingMs > 10.0) {
            Finding.Severity sev = preRingMs > 25.0 ? Finding.Severity.CRITICAL : Finding.Severity.WARNING;
            findings.add(new Finding(sev, "preRinging", "Audible pre-ringing",
                    String.format(Locale.ROOT, "The impulse envelope rises above −60 dB %.0f ms before the center — energy arrives before the main impulse.", preRingMs),
                    "Increase the phase slider toward minimum phase, use gentler crossover slopes at low frequencies, or reduce narrow boosts."));
        }
    }

    /** Steep low-frequency crossover while the phase slider is toward linear phase. */
    private static void checkSteepLowCrossover(List<FilterBand> bands, DesignSettings settings, List<Finding> findings) {
        // Only runs when phaseAlpha is below 0.5; NaN also returns here.
        if (!(settings.phaseAlpha() < 0.5)) return;
        for (FilterBand band : bands) {
            if (!band.enabled()) continue;
            if (band.type() != BandType.LOW_PASS && band.type() != BandType.HIGH_PASS) continue;
            // BIQUAD bands count as order 2 whatever their order field says, so they never reach
            // the order-6 threshold.
            int order = band.family() == FilterFamily.BIQUAD ? 2 : band.order();
            // Example: a 6th-order high-pass at 80 Hz is flagged, while the same filter at 300 Hz
            // is not.
            if (order >= 6 && band.frequency() < 300.0) {
                String name = band.type() == BandType.LOW_PASS ? "low-pass" : "high-pass";
                findings.add(new Finding(Finding.Severity.WARNING, "steepLowCrossover",
                        "Steep low-frequency crossover in linear phase",
                        String.format(Locale.ROOT, "A %d-order %s at %.0f Hz with the phase slider below 50%% produces long pre-ringing.", order, name, band.frequency()),
                        "Move the phase slider toward minimum phase or use a lower filter order at this crossover frequency."));
            }
        }
    }

    /** Bands above 95 % of Nyquist. */
    private static void checkNyquist(List<FilterBand> bands, DesignSettings settings, List<Finding> findings) {
        // The same 8 Hz floor as in checkPreRinging, used for the limit. The message below prints
        // the raw sample rate in kHz.
        double fs = Math.max(settings.sampleRate(), 8.0);
        double nyquist = fs / 2.0;
        double limit = nyquist * 0.95;
        double fsKHz = settings.sampleRate() / 1000.0;
        for (FilterBand band : bands) {
            if (!band.enabled()) continue;
            // Example: at 48 kHz the Nyquist frequency is 24000 Hz and the limit is 22800 Hz, so a
            // band at 23000 Hz is flagged.
            if (band.frequency() > limit) {
                // Phase-EQ bands get their own wording. Every other band type is described as
                // clamped to about the limit.
                String message = band.type() == BandType.PHASE_EQ
                        ? String.format(Locale.ROOT, "The phase-EQ band at %.0f Hz is above Nyquist (%.0f Hz at %.1f kHz) — its center is unrepresentable and only its skirt affects the response.", band.frequency(), nyquist, fsKHz)
                        : String.format(Locale.ROOT, "The band at %.0f Hz is above 95%% of Nyquist (%.0f Hz at %.1f kHz) and is silently clamped to ~%.0f Hz — it does not behave as set.", band.frequency(), nyquist, fsKHz, limit);
                findings.add(new Finding(Finding.Severity.WARNING, "bandAboveNyquist", "Band above Nyquist", message,
                        String.format(Locale.ROOT, "Raise the sample rate or lower the band frequency below ~%.0f Hz.", limit)));
            }
        }
    }

    /** Narrow high-gain boosts in the bands, plus runs of the correction curve
     *  above +6 dB that span less than 1/3 octave. */
    private static void checkNarrowBoost(List<FilterBand> bands, ArbitraryCurve correction,
                                         List<Finding> findings) {
        for (FilterBand band : bands) {
            if (!band.enabled()) continue;
            // Only peak and shelf bands qualify, and they need both more than +6 dB gain and a Q
            // above 5.
            if ((band.type() == BandType.PEAK || band.type() == BandType.LOW_SHELF || band.type() == BandType.HIGH_SHELF)
                    && band.gainDB() > 6.0 && band.q() > 5.0) {
                findings.add(new Finding(Finding.Severity.WARNING, "narrowBoost", "Narrow high-gain boost",
                        String.format(Locale.ROOT, "The band at %.0f Hz boosts %+.1f dB with Q %.1f — narrow boosts ring and rarely sound right off-axis.", band.frequency(), band.gainDB(), band.q()),
                        "Lower the gain or widen the band (reduce Q)."));
            }
        }
        if (correction == null || !correction.enabled()) return;
        // A correction curve with mismatched or empty arrays is skipped rather than indexed out of
        // range.
        if (correction.frequencies().length != correction.gainsDB().length
                || correction.frequencies().length == 0) return;
        int i = 0;
        int n = correction.frequencies().length;
        while (i < n) {
            // Points at or below +6 dB, or NaN, are stepped over one at a time.
            if (!(correction.gainsDB()[i] > 6.0)) { i++; continue; }
            // Extends j to the last index of the contiguous run above +6 dB that starts at i.
            int j = i;
            while (j + 1 < n && correction.gainsDB()[j + 1] > 6.0) j++;
            // The 1e-6 floor keeps the logarithm finite for zero or negative frequencies. fHi is
            // never below fLo, so the width is never negative.
            double fLo = Math.max(correction.frequencies()[i], 1e-6);
            double fHi = Math.max(correction.frequencies()[j], fLo);
            // Example: a run from 1000 Hz to 1200 Hz is log2(1.2) ≈ 0.26 octave, less than 1/3, so
            // it is flagged with center √(1000·1200) ≈ 1095 Hz. A one-point run has width 0 and is
            // always flagged.
            double widthOct = log2(fHi / fLo);
            if (widthOct < 1.0 / 3.0) {
                double fCenter = Math.sqrt(fLo * fHi);
                double gain = Double.NEGATIVE_INFINITY;
                // The reported gain is the highest value within the run.
                for (int k = i; k <= j; k++) gain = Math.max(gain, correction.gainsDB()[k]);
                if (gain == Double.NEGATIVE_INFINITY) gain = 0.0;
                findings.add(new Finding(Finding.Severity.WARNING, "narrowBoost",
                        "Narrow boost in correction curve",
                        String.format(Locale.ROOT, "The correction boosts more than 6 dB (up to %+.1f dB) around %.0f Hz over less than 1/3 octave.", gain, fCenter),
                        "Lower the max boost or increase the smoothing in Auto-EQ."));
            }
            // Continues after the run, so each run is reported at most once.
            i = j + 1;
        }
    }

    /** Boosting into an acoustic null means digital power chases a cancellation
     *  that EQ cannot fill: in a region where the correction runs at its maximum
     *  boost, the measurement dips far below its surroundings. */
    private static void checkAcousticNull(ArbitraryCurve correction, Measurement measurement,
                                          List<Finding> findings) {
        // Same shape guards as checkNarrowBoost for the correction. The measurement needs more
        // than two points and matching lengths.
        if (correction == null || !correction.enabled()) return;
        if (correction.frequencies().length != correction.gainsDB().length
                || correction.frequencies().length == 0) return;
        if (measurement == null || measurement.frequencies().length <= 2
                || measurement.frequencies().length != measurement.splDB().length) return;
        Double maxBoost = max(correction.gainsDB());
        // Without any positive boost there is nothing that could chase a null.
        if (maxBoost == null || maxBoost <= 0) return;

        // Surroundings = local maximum of the 1/6-octave smoothed measurement
        // within ±1 octave.
        Measurement smoothed = measurement.smoothed(6.0);
        List<Double> flagged = new ArrayList<>();
        // Both lengths are already known to be equal, so n is simply the curve length.
        int n = Math.min(correction.frequencies().length, correction.gainsDB().length);
        for (int i = 0; i < n; i++) {
            double f = correction.frequencies()[i];
            double g = correction.gainsDB()[i];
            // Only where the correction is within 90 % of its maximum boost.
            if (g < 0.9 * maxBoost || f <= 0) continue;
            // The smoothed measurement level at the correction frequency, via DSPMath.logInterp.
            double level = DSPMath.logInterp(f, smoothed.frequencies(), smoothed.splDB());
            // Starting from the point's own level makes surrounding − level never negative.
            double surrounding = level;
            int sn = Math.min(smoothed.frequencies().length, smoothed.splDB().length);
            for (int k = 0; k < sn; k++) {
                double sf = smoothed.frequencies()[k];
                // The window spans one octave each way. For f = 80 Hz that is 40–160 Hz.
                if (sf >= f / 2.0 && sf <= f * 2.0) {
                    surrounding = Math.max(surrounding, smoothed.splDB()[k]);
                }
            }
            // Flags the point when the local maximum is more than 10 dB above it.
            if (surrounding - level > 10.0) flagged.add(f);
        }
        if (flagged.isEmpty()) return;
        // The range is taken from the first and last flagged entries in curve order, so it reads
        // low to high for an ascending curve.
        double fLo = flagged.get(0);
        double fHi = flagged.get(flagged.size() - 1);
        findings.add(new Finding(Finding.Severity.WARNING, "acousticNull",
                "Boosting into an acoustic null",
                String.format(Locale.ROOT,
                        "The correction runs at its maximum boost around %.0f–%.0f Hz where the measurement dips more than 10 dB against its surroundings — likely a cancellation that EQ cannot fill.",
                        fLo, fHi),
                "Treat the null acoustically (placement, multiple subs) or exclude the region instead of boosting into it."));
    }

    /** Phase correction below 100 Hz costs dearly in pre-ringing and is rarely
     *  justified. At least 5° must deviate, so numeric noise does not trigger. */
    private static void checkLowFrequencyPhase(ArbitraryPhaseCurve phase, List<Finding> findings) {
        if (phase == null || !phase.enabled()) return;
        if (phase.frequencies().length != phase.degrees().length) return;
        // worst = 0 serves as the "nothing found" marker checked after the loop.
        double worst = 0.0;
        double worstF = 0.0;
        for (int i = 0, n = Math.min(phase.frequencies().length, phase.degrees().length); i < n; i++) {
            double f = phase.frequencies()[i];
            double d = phase.degrees()[i];
            // A point must be below 100 Hz, exceed 5° in magnitude, and be strictly larger than
            // the current worst. On ties the lower-index point is kept. The sign of the degrees is
            // preserved for the message.
            if (f < 100.0 && Math.abs(d) > 5.0 && Math.abs(d) > Math.abs(worst)) {
                worst = d;
                worstF = f;
            }
        }
        // Still 0 means no point below 100 Hz exceeded 5°.
        if (worst == 0.0) return;
        findings.add(new Finding(Finding.Severity.WARNING, "lowFrequencyPhase",
                "Phase correction below 100 Hz",
                String.format(Locale.ROOT, "The phase correction reaches %+.0f° at %.0f Hz — phase correction at low frequencies causes long pre-ringing.", worst, worstF),
                "Raise the lower limit of the phase correction range to 100 Hz or above."));
    }

    /** True within ±1/6 octave of the cutoff of enabled brickwall LP/HP bands,
     *  where the realized response cannot follow the ideal transition; the
     *  deviation checks skip these frequencies. */
    private static java.util.function.DoublePredicate brickwallTransitionGuard(List<FilterBand> bands) {
        // 2^(1/6) ≈ 1.122. For a 1000 Hz edge the guarded open interval is about 891–1122 Hz.
        final double halfOctave = Math.pow(2.0, 1.0 / 6.0);
        final List<Double> edges = new ArrayList<>();
        for (FilterBand b : bands) {
            if (b.enabled()
                    && (b.type() == BandType.LOW_PASS || b.type() == BandType.HIGH_PASS)
                    && b.family() == FilterFamily.BRICKWALL) {
                // The edges are collected once, so the returned predicate reflects the bands as
                // they were at this call.
                edges.add(b.frequency());
            }
        }
        // Strict bounds: a frequency exactly on an interval boundary is not guarded.
        return f -> {
            for (double c : edges) {
                if (f > c / halfOctave && f < c * halfOctave) return true;
            }
            return false;
        };
    }

    // ─── Graded severity thresholds ────────────────────────────────────
    // DEV_WARN / DEV_CRIT: magnitude deviation in dB for warning / critical size.
    // LEVEL_* are "dB below the ideal peak": a deviation is ignored once it
    // sits LEVEL_DEAD dB or more below the peak; it is capped at info from
    // LEVEL_WARN dB down and at warning from LEVEL_CRIT dB down.
    private static final double DEV_WARN = 1.0;
    private static final double DEV_CRIT = 3.0;
    private static final double LEVEL_DEAD = 45.0;
    /**
     * Keep LEVEL_CRIT < LEVEL_WARN < LEVEL_DEAD. gradedSeverity tests them in that order to step
     * the cap down from critical to warning to info before suppressing.
     */
    private static final double LEVEL_CRIT = 12.0;
    private static final double LEVEL_WARN = 30.0;

    /** Graded severity by deviation size, capped by audibility: the lower the
     *  deviation sits relative to the program peak, the lower the maximum
     *  severity. null = ignored → no finding. */
    static Finding.Severity gradedSeverity(double level, double dev, double warn, double crit,
                                           double loudDB, double midDB, double deadDB) {
        // At or beyond deadDB below the peak, or below half the warning size:
        // no finding.
        if (level >= deadDB || dev < warn * 0.5) return null;
        // Size grading: at or above crit is critical, at or above warn is warning, and between
        // warn/2 and warn is info. With DEV_WARN = 1, a 0.6 dB deviation is info.
        Finding.Severity bySize = dev >= crit ? Finding.Severity.CRITICAL
                : dev >= warn ? Finding.Severity.WARNING : Finding.Severity.INFO;
        // The cap depends on how far below the peak the point sits. With the magnitude constants,
        // under 12 dB gives critical, under 30 dB gives warning, and under 45 dB gives info.
        Finding.Severity cap = level < loudDB ? Finding.Severity.CRITICAL
                : level < midDB ? Finding.Severity.WARNING : Finding.Severity.INFO;
        // Takes whichever of the two has the higher raw value, that is the milder one. Example: 4
        // dB at 20 dB down is critical by size but capped to warning; the same 4 dB at 35 dB down
        // becomes info.
        return bySize.rawValue() >= cap.rawValue() ? bySize : cap;
    }

    /** Audibility advice appended to deviation messages. */
    static String audibilityNote(double level, Finding.Severity severity) {
        // Levels under 1 dB below the peak are described as at peak level.
        String where = level < 1
                ? "at peak level"
                : String.format(Locale.ROOT, "≈%.0f dB below peak", level);
        // The switch expression has no default, so every Severity constant must be listed here for
        // it to compile.
        String how = switch (severity) {
            case CRITICAL -> "clearly audible";
            case WARNING -> "moderately audible";
            case INFO -> "likely inaudible";
        };
        return where + ", " + how;
    }

    /** Magnitude deviation from the target, skipping brickwall transition bands.
     *  Severity follows the deviation size; the audibility cap drops to info
     *  from 30 dB under the peak and suppresses from 45 dB. */
    private static void checkResponseDeviation(List<FilterBand> bands, DesignSettings settings,
                                               FrequencyResponse actual, FrequencyResponse ideal,
                                               List<Finding> findings) {
        // Requires non-empty magnitude arrays of equal length. The frequencies of actual are
        // indexed with the same i.
        int n = Math.min(actual.magnitudeDB().length, ideal.magnitudeDB().length);
        if (n <= 0 || actual.magnitudeDB().length != ideal.magnitudeDB().length) return;
        java.util.function.DoublePredicate inTransition = brickwallTransitionGuard(bands);
        double worst = 0.0;
        double worstLevel = 0.0;
        double from = Double.POSITIVE_INFINITY;
        double to = Double.NEGATIVE_INFINITY;
        // Worst severity wins; only findings of that same severity extend the
        // range and maximum, so a minor ripple never inflates a critical range.
        Finding.Severity regionSeverity = null;
        // The reference for level. n > 0 here, so the 0 dB fallback is not reached.
        double idealPeakDB = orZero(max(ideal.magnitudeDB()));
        for (int i = 0; i < n; i++) {
            double idealDB = ideal.magnitudeDB()[i];
            if (inTransition.test(actual.frequencies()[i])) continue;
            double dev = Math.abs(actual.magnitudeDB()[i] - idealDB);
            // Level is dB below the ideal peak, so it is 0 at the peak and grows toward the
            // stopband.
            double level = idealPeakDB - idealDB;
            Finding.Severity sev = gradedSeverity(level, dev, DEV_WARN, DEV_CRIT,
                    LEVEL_CRIT, LEVEL_WARN, LEVEL_DEAD);
            if (sev == null) continue;
            double f = actual.frequencies()[i];
            if (regionSeverity == null || sev.rawValue() < regionSeverity.rawValue()) {
                // Stricter severity: start a new region (its range must not
                // be contaminated by an earlier, weaker region).
                regionSeverity = sev;
                worst = dev;
                worstLevel = level;
                from = f;
                to = f;
            } else if (sev == regionSeverity) {
                if (dev > worst) {
                    worst = dev;
                    worstLevel = level;
                }
                from = Math.min(from, f);
                to = Math.max(to, f);
            }
        }
        // No point was graded at all, so no finding is added.
        if (regionSeverity == null) return;
        findings.add(new Finding(regionSeverity, "responseDeviation",
                "Response misses the target",
                String.format(Locale.ROOT, "The realized response deviates up to %.1f dB from the target between %.0f Hz and %.0f Hz",
                        worst, from, to) + " (" + audibilityNote(worstLevel, regionSeverity) + ").",
                "Increase the tap count, raise the optimization passes, or relax the design (less correction at the lowest frequencies)."));
    }

    // Phase deviation thresholds: deviation in degrees for warning / critical
    // size, and level caps / dead zone in dB below the ideal peak.
    private static final double PHASE_DEV_WARN_DEG = 12.0;
    private static final double PHASE_DEV_CRIT_DEG = 45.0;
    private static final double PHASE_LEVEL_CRIT_DB = 10.0;
    private static final double PHASE_LEVEL_WARN_DB = 20.0;
    private static final double PHASE_DEAD_DB = 30.0;

    /** Phase deviation from the target phase, within 30 dB of the ideal peak
     *  and outside brickwall transition bands. A straight line over frequency
     *  (a pure delay difference) is fitted to the wrapped phase difference and
     *  removed; the remaining residual is graded. */
    private static void checkPhaseDeviation(List<FilterBand> bands, DesignSettings settings,
                                            FrequencyResponse actual, FrequencyResponse ideal,
                                            List<Finding> findings) {
        // Needs more than two phase points, and magnitude and frequency arrays at least as long,
        // since all are indexed up to n.
        int n = Math.min(actual.phaseDegrees().length, ideal.phaseDegrees().length);
        if (n <= 2 || actual.magnitudeDB().length < n || ideal.magnitudeDB().length < n
                || actual.frequencies().length < n) return;
        java.util.function.DoublePredicate inTransition = brickwallTransitionGuard(bands);
        double idealPeak = orZero(max(ideal.magnitudeDB()));
        List<Double> lf = new ArrayList<>();
        List<Double> diff = new ArrayList<>();
        List<Double> lvl = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Points 30 dB or more below the peak are dropped before fitting. The kept points
            // therefore always have level below PHASE_DEAD_DB, so gradedSeverity never suppresses
            // them for level.
            if (ideal.magnitudeDB()[i] <= idealPeak - PHASE_DEAD_DB) continue;
            double f = actual.frequencies()[i];
            if (inTransition.test(f)) continue;
            lf.add(f);
            // The difference is wrapped before fitting, so a step across ±180° stays in the data
            // the line is fitted to.
            diff.add(wrap180(
                    actual.phaseDegrees()[i] - ideal.phaseDegrees()[i]));
            lvl.add(idealPeak - ideal.magnitudeDB()[i]);
        }
        // At least three usable points are needed for a meaningful fit.
        if (lf.size() <= 2) return;

        // Least-squares line over frequency through the phase difference.
        double m = 0;
        // Running sums for ordinary least squares: count, Σx, Σy, Σx² and Σxy.
        double mx = 0;
        double my = 0;
        double mxx = 0;
        double mxy = 0;
        for (int i = 0; i < lf.size(); i++) {
            double x = lf.get(i);
            double y = diff.get(i);
            m++; mx += x; my += y; mxx += x * x; mxy += x * y;
        }
        double slope = 0;
        double intercept;
        // The determinant m·Σx² − (Σx)² is zero when all frequencies are equal.
        double den = m * mxx - mx * mx;
        if (Math.abs(den) > 1e-9) {
            // Standard least-squares slope and intercept.
            slope = (m * mxy - mx * my) / den;
            intercept = (my - slope * mx) / m;
        } else {
            // A degenerate fit falls back to a flat line at the mean difference.
            intercept = m > 0 ? my / m : 0.0;
        }
        double worst = 0.0;
        double worstLevel = 0.0;
        double from = Double.POSITIVE_INFINITY;
        double to = Double.NEGATIVE_INFINITY;
        Finding.Severity regionSeverity = null;
        for (int i = 0; i < lf.size(); i++) {
            double x = lf.get(i);
            // The residual is wrapped again, so it lies between 0 and 180°.
            double residual = Math.abs(wrap180(diff.get(i) - (intercept + slope * x)));
            Finding.Severity sev = gradedSeverity(lvl.get(i), residual, PHASE_DEV_WARN_DEG,
                    PHASE_DEV_CRIT_DEG, PHASE_LEVEL_CRIT_DB, PHASE_LEVEL_WARN_DB, PHASE_DEAD_DB);
            if (sev == null) continue;
            if (regionSeverity == null || sev.rawValue() < regionSeverity.rawValue()) {
                regionSeverity = sev;
                worst = residual;
                worstLevel = lvl.get(i);
                from = x;
                to = x;
            } else if (sev == regionSeverity) {
                if (residual > worst) {
                    worst = residual;
                    worstLevel = lvl.get(i);
                }
                from = Math.min(from, x);
                to = Math.max(to, x);
            }
        }
        if (regionSeverity == null) return;
        findings.add(new Finding(regionSeverity, "phaseDeviation",
                "Phase misses the target",
                String.format(Locale.ROOT, "The realized phase deviates up to %.0f° from the target phase between %.0f Hz and %.0f Hz",
                        worst, from, to) + " (" + audibilityNote(worstLevel, regionSeverity) + ").",
                "Increase the tap count (the window can't deliver this phase / group delay at the current tap count), or reduce the phase correction / lower the Excess phase max correction."));
    }

    /** Wraps an angle in degrees into (−180, 180]. */
    private static double wrap180(double x) {
        // Java's % keeps the dividend's sign, so d lies in (−360, 360). Examples: 350 → −10, −190
        // → 170, 540 → 180, which stays 180.
        double d = x % 360.0;
        if (d > 180.0) {
            d -= 360.0;
        }
        if (d <= -180.0) {
            d += 360.0;
        }
        return d;
    }

    /** Latency from a high filter delay. */
    private static void checkLatency(DesignSettings settings, List<Finding> findings) {
        // The latency value comes from DesignSettings as reported, in milliseconds.
        double ms = settings.latencyMilliseconds();
        // Nothing at or below 100 ms; NaN also returns.
        if (!(ms > 100.0)) return;
        // Above 250 ms gives a warning; between 100 and 250 ms gives info.
        Finding.Severity severity = ms > 250.0 ? Finding.Severity.WARNING : Finding.Severity.INFO;
        findings.add(new Finding(severity, "latency", "High latency",
                String.format(Locale.ROOT, "The filter delays the signal by %.0f ms.", ms),
                "Reduce the tap count or lower the centering (Auto centering finds the minimum that preserves the pre-response)."));
    }

    /** Stopband attenuation not reached. INFO: a finding with no clear audible
     *  effect does not get a warning severity. */
    private static void checkStopbandFloor(List<FilterBand> bands, DesignSettings settings,
                                           FrequencyResponse actual, FrequencyResponse ideal,
                                           List<Finding> findings) {
        // Same shape guard as checkResponseDeviation.
        int n = Math.min(actual.magnitudeDB().length, ideal.magnitudeDB().length);
        if (n <= 0 || actual.magnitudeDB().length != ideal.magnitudeDB().length) return;
        double idealPeak = orZero(max(ideal.magnitudeDB()));
        java.util.function.DoublePredicate inTransition = brickwallTransitionGuard(bands);
        double worstDB = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            // Only where the ideal response is more than 60 dB below its peak;
            // brickwall transition bands are excluded.
            if (ideal.magnitudeDB()[i] < idealPeak - 60.0
                    && !inTransition.test(actual.frequencies()[i])) {
                // The highest realized level found where the target is more than 60 dB below its
                // peak.
                worstDB = Math.max(worstDB, actual.magnitudeDB()[i]);
            }
        }
        // Reports when the floor is above peak − 80 dB. With a 0 dB peak, a floor of −70 dB is
        // reported and −85 dB is not. With no stopband points, worstDB stays −∞ and nothing is
        // reported.
        if (!(worstDB > idealPeak - 80.0)) return;
        findings.add(new Finding(Finding.Severity.INFO, "stopbandFloor", "Stopband floor limited",
                String.format(Locale.ROOT, "The realized stopband floor reaches %.0f dB where the target is below −60 dB — the window and tap count set the achievable attenuation.", worstDB),
                "Increase the tap count or choose a window with lower sidelobes (e.g. Blackman) if deeper stopband attenuation is needed."));
    }

    /**
     * Returns null for an empty array, which orZero turns into 0 dB at the call sites.
     */
    private static Double max(double[] values) {
        if (values.length == 0) return null;
        double m = values[0];
        for (int i = 1; i < values.length; i++) m = Math.max(m, values[i]);
        return m;
    }

    /**
     * Maps the null from max on an empty array to 0.0.
     */
    private static double orZero(Double v) {
        return v == null ? 0.0 : v.doubleValue();
    }

    /**
     * Base-2 logarithm, used to measure widths in octaves.
     */
    private static double log2(double x) {
        return Math.log(x) / Math.log(2.0);
    }

}
