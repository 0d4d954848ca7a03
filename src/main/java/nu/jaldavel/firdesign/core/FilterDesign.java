package nu.jaldavel.firdesign.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoublePredicate;

import nu.jaldavel.shared.DSPMath;
import nu.jaldavel.shared.RealFFT;
import nu.jaldavel.shared.Window;
import nu.jaldavel.shared.WindowType;

/**
 * FIR filter design engine.
 *
 * <p>Phase is the sum of two additive components, controlled by the phase
 * blend {@code alpha}:
 * <ul>
 *   <li>a <b>minimum-phase</b> component derived from the bands' magnitude,</li>
 *   <li>an <b>all-pass</b> component from the all-pass, phase-EQ and linearize
 *       bands plus the optional arbitrary phase curve.</li>
 * </ul>
 * The impulse response is synthesized (inverse FFT) at a chosen temporal
 * centering, and an iterative frequency-sampling loop pushes the realized
 * magnitude toward the target.</p>
 *
 * <p><b>Global level.</b> {@code gainDB} (clamped to \u00b140 dB) scales the
 * ideal magnitude before the inverse FFT, so the iterative loop pulls the
 * realized response to the offset ideal.</p>
 *
 * <p><b>Centering.</b> The impulse is delayed by {@code round(centering * (N-1))}
 * samples; centering is clamped to [0,1] and does not alter frequency content.</p>
 *
 * <p><b>Auto-centering</b> derives the timing from the realized impulse.</p>
 */
public final class FilterDesign {

    private FilterDesign() {}

    /** Result of {@link #makeGrid}: one-sided, length M = fftSize/2 + 1. */
    record Grid(int fftSize,
                double[] frequencies,
                double[] magnitude,
                double[] allpassPhase,
                double[] minimumPhase,
                double[] minPhaseMagnitude,
                double[] brickwallMagnitude) {}

    /** Clamp to the supported tap-count range (64 \u2264 N \u2264 262144). */
    public static int clampedTaps(int taps) {
        return Math.min(Math.max(taps, DesignSettings.MIN_TAPS), DesignSettings.MAX_TAPS);
    }

    /** Ideal frequency response for the current bands, gain, and phase blend. */
    public static FrequencyResponse response(List<FilterBand> bands, ArbitraryCurve curve,
                                             DesignSettings settings) {
        return response(bands, curve, null, settings);
    }

    /** Response including an arbitrary phase curve. */
    public static FrequencyResponse response(List<FilterBand> bands, ArbitraryCurve curve,
                                             ArbitraryPhaseCurve phase, DesignSettings settings) {
        // Here the minimum-phase lift runs on a grid 4 times finer, while impulse() uses 1.
        Grid grid = makeGrid(bands, curve, phase, settings, 4);

        double alpha = clamp01(settings.phaseAlpha());
        int count = grid.magnitude().length;
        double[] phi = new double[count];
        for (int k = 0; k < count; k++) {
            phi[k] = alpha * grid.minimumPhase()[k] + grid.allpassPhase()[k];
        }
        double[] unwrapped = DSPMath.unwrapPhase(phi);

        double[] magDB = new double[count];
        double[] phaseDeg = new double[count];
        for (int k = 0; k < count; k++) {
            // The 1e-10 floor gives -200 dB, so zero magnitude does not produce -infinity.
            magDB[k] = 20.0 * Math.log10(Math.max(grid.magnitude()[k], 1e-10));
            phaseDeg[k] = unwrapped[k] * 180.0 / Math.PI;
        }
        return new FrequencyResponse(grid.frequencies(), magDB, phaseDeg);
    }

    /**
     * Synthesize the FIR impulse response.
     */
    public static float[] impulse(List<FilterBand> bands, ArbitraryCurve curve, DesignSettings settings) {
        return impulse(bands, curve, null, settings);
    }

    /** Synthesize an impulse including an arbitrary phase curve. */
    public static float[] impulse(List<FilterBand> bands, ArbitraryCurve curve,
                                  ArbitraryPhaseCurve phase, DesignSettings settings) {
        int taps = clampedTaps(settings.taps());
        Grid grid = makeGrid(bands, curve, phase, settings, 1);
        int fftSize = grid.fftSize();
        int half = fftSize / 2;
        double alpha = clamp01(settings.phaseAlpha());

        double centering = clamp01(settings.centering());
        // Math.round returns a long. It is kept in a double for the phase ramp and cast to int
        // below.
        double delay = Math.round(centering * (taps - 1));

        RealFFT fft = new RealFFT(fftSize);
        double[] phi = new double[half + 1];
        for (int k = 0; k <= half; k++) {
            double omega = 2.0 * Math.PI * k / fftSize;
            // The -omega * delay ramp shifts the impulse right by delay samples. response() leaves
            // it out.
            phi[k] = alpha * grid.minimumPhase()[k] + grid.allpassPhase()[k] - omega * delay;
        }

        // Global gain knob (dB, \u00b140). It offsets the ideal magnitude before
        // the inverse FFT; at its default (0 dB) it is unity.
        double gainScale = Math.pow(10.0, Limits.clampSymmetric(settings.gainDB(), Limits.OUTPUT_GAIN_DB) / 20.0);
        int delayInt = (int) delay;

        // This is a copy, so corrections accumulate in workMagnitude while grid.magnitude() stays
        // the target.
        double[] workMagnitude = grid.magnitude().clone();
        float[] out = synthesize(workMagnitude, phi, gainScale, fft, taps,
                settings.window(), delayInt, settings.kaiserBeta());

        // With a brickwall present the optimizer targets a pass goal that keeps
        // the realizable edge in the transition band; otherwise the ideal magnitude.
        double[] goal = passGoal(grid, bands, settings, gainScale, fft, taps, delay);

        // At most 8 passes are run, and a negative count means no correction.
        int passes = Math.min(Math.max(settings.optimizationPasses(), 0), 8);
        // Per-pass correction is limited to \u00b112 dB.
        double maxRatio = Math.pow(10.0, 0.6);

        // Damped frequency-sampling correction of the realized magnitude.
        for (int pass = 0; pass < passes; pass++) {
            double[] padded = new double[fftSize];
            // The impulse is zero-padded to fftSize so the measured spectrum lands on the same
            // bins as workMagnitude.
            for (int n = 0; n < taps; n++) padded[n] = out[n];
            double[][] spec = fft.forward(padded);
            for (int k = 0; k <= half; k++) {
                double actual = Math.sqrt(spec[0][k] * spec[0][k] + spec[1][k] * spec[1][k]);
                // workMagnitude is unscaled because synthesize applies gainScale, so the target
                // has to carry gainScale here.
                double target = goal == null ? gainScale * grid.magnitude()[k] : goal[k];
                double ratio = target / Math.max(actual, 1e-10);
                // Ratios are bounded to [0.251, 3.98] per pass. An actual of 0 is floored at 1e-10
                // to avoid dividing by zero.
                workMagnitude[k] *= Math.min(Math.max(ratio, 1.0 / maxRatio), maxRatio);
            }
            out = synthesize(workMagnitude, phi, gainScale, fft, taps,
                    settings.window(), delayInt, settings.kaiserBeta());
        }
        return out;
    }

    /**
     * The pass goal for the iterative optimizer.
     *
     * <p>Returns {@code null} when no brickwall is enabled; the optimizer then
     * targets the ideal magnitude. Otherwise, inside the brickwall transition
     * bands the goal is the minimum-phase magnitude times the magnitude a
     * tap-limited, windowed brickwall actually realizes; elsewhere it is the
     * ideal magnitude.</p>
     */
    private static double[] passGoal(Grid grid, List<FilterBand> bands, DesignSettings settings,
                                     double gainScale, RealFFT fft, int taps, double delay) {
        if (grid.brickwallMagnitude() == null) return null;

        int fftSize = grid.fftSize();
        int half = fftSize / 2;

        // Linear phase centered at {@code delay}, so |realized| is the
        // brickwall's tap-limited magnitude.
        double[] linear = new double[half + 1];
        for (int k = 0; k <= half; k++) {
            linear[k] = -2.0 * Math.PI * k / fftSize * delay;
        }
        // The edge is synthesized at unity gain with the same taps, window and delay as the
        // design, so spec holds the edge the design can actually reach.
        float[] edge = synthesize(grid.brickwallMagnitude(), linear, 1.0, fft, taps,
                settings.window(), (int) delay, settings.kaiserBeta());
        double[] padded = new double[fftSize];
        for (int n = 0; n < taps; n++) padded[n] = edge[n];
        double[][] spec = fft.forward(padded);

        DoublePredicate inTransition = brickwallTransitionGuard(bands, settings);

        double[] goal = new double[half + 1];
        for (int k = 0; k <= half; k++) {
            if (inTransition.test(grid.frequencies()[k])) {
                double realizedEdge = Math.sqrt(spec[0][k] * spec[0][k] + spec[1][k] * spec[1][k]);
                // Only transition bins use the realized edge. Since minPhaseMagnitude excludes the
                // brickwall, the edge is applied once.
                goal[k] = gainScale * grid.minPhaseMagnitude()[k] * realizedEdge;
            } else {
                goal[k] = gainScale * grid.magnitude()[k];
            }
        }
        return goal;
    }

    /** True for a zero-phase brickwall (LP/HP with the brickwall family). */
    static boolean isBrickwall(FilterBand b) {
        return (b.type() == BandType.LOW_PASS || b.type() == BandType.HIGH_PASS)
                && b.family() == FilterFamily.BRICKWALL;
    }

    /**
     * Predicate matching frequencies within the transition half-width of any
     * enabled brickwall cutoff; always false when there is none.
     */
    static DoublePredicate brickwallTransitionGuard(List<FilterBand> bands,
                                                    DesignSettings settings) {
        List<Double> cutoffs = new ArrayList<>();
        for (FilterBand b : bands) {
            if (b.enabled() && isBrickwall(b)) cutoffs.add(b.frequency());
        }
        // When there is no brickwall, a constant predicate skips the half-width computation.
        if (cutoffs.isEmpty()) return f -> false;
        double halfWidth = brickwallTransitionHalfWidthHz(settings);
        return f -> {
            for (double c : cutoffs) {
                // The comparison is strict, so a frequency exactly halfWidth from a cutoff is
                // outside.
                if (Math.abs(f - c) < halfWidth) return true;
            }
            return false;
        };
    }

    /**
     * Half-width (Hz) of the brickwall transition band for the given settings:
     * {@code mainLobeHalfWidthBins * fs / L}, where {@code L} is the effective
     * linear-phase length {@code 2*min(d, N-1-d)} set by the delay.
     */
    static double brickwallTransitionHalfWidthHz(DesignSettings settings) {
        int taps = clampedTaps(settings.taps());
        double fs = Math.max(settings.sampleRate(), 8.0);
        int d = settings.delaySamples();
        // 8192 taps at 0.5 give d = 4096 and L = 2 * 4095 = 8190. At 0.1, d = 819 and L = 1638,
        // which makes the half-width five times wider. The floor of 2 avoids dividing by zero at
        // centering 0 or 1.
        int effective = Math.max(2 * Math.min(d, (taps - 1) - d), 2);
        // With a 2-bin main lobe at 48 kHz and L = 8190, this gives 2 * 48000 / 8190 ≈ 11.7 Hz.
        return mainLobeHalfWidthBins(settings.window(), settings.kaiserBeta()) * fs / effective;
    }

    /**
     * Main-lobe half-width of the window's spectrum in bins, found as the first
     * local minimum of its magnitude (cached per window type and Kaiser beta).
     */
    static double mainLobeHalfWidthBins(WindowType type, double kaiserBeta) {
        // Only Kaiser depends on beta, so only the Kaiser key includes it. Every distinct beta
        // value gets its own entry.
        return MAIN_LOBE_CACHE.computeIfAbsent(type == WindowType.KAISER
                ? type + ":" + kaiserBeta : type.toString(), key -> {
            int m = 512;
            double c = (m - 1) / 2.0;
            double[] w = new double[m];
            for (int i = 0; i < m; i++) {
                // The position argument runs from 0 at both ends to 1 at the center.
                w[i] = Window.value(type, 1.0 - Math.abs(i - c) / c, kaiserBeta);
            }
            double step = 0.005;
            double prev = Double.POSITIVE_INFINITY;
            for (double nu1 = step; nu1 < 32.0; nu1 += step) {
                double sum = 0.0;
                for (int i = 0; i < m; i++) {
                    // The window is symmetric about c, so the sine terms cancel and this cosine
                    // sum is its whole transform at nu1 bins.
                    sum += w[i] * Math.cos(2.0 * Math.PI * nu1 * (i - c) / m);
                }
                double mag = Math.abs(sum);
                // Returns the last point before the magnitude rises again, which is the first null
                // to within 0.005 bins. If no null appears below 32 bins, 32 is returned.
                if (mag > prev) return nu1 - step;
                prev = mag;
            }
            return 32.0;
        });
    }

    /**
     * computeIfAbsent on a ConcurrentHashMap runs the null search once per key, even with
     * concurrent callers.
     */
    private static final Map<String, Double> MAIN_LOBE_CACHE = new ConcurrentHashMap<>();

    /** Allowed stopband peak increase (dB) over the 0.5-centered design. */
    static final double BRICKWALL_STOPBAND_SLACK_DB = 6.0;

    /** Stopband peak (dB) that is always accepted. */
    static final double BRICKWALL_STOPBAND_ENOUGH_DB = -60.0;

    /** Minimum distance (octaves) from a brickwall cutoff to its stopband edge. */
    static final double BRICKWALL_STOPBAND_OCTAVES = 1.0 / 6.0;

    /** Synthesize a windowed FIR from a magnitude and phase. */
    private static float[] synthesize(double[] magnitude, double[] phi, double gainScale,
                                      RealFFT fft, int taps, WindowType window, int delayInt,
                                      double kaiserBeta) {
        int half = fft.size / 2;
        double[] re = new double[half + 1];
        double[] im = new double[half + 1];
        for (int k = 0; k <= half; k++) {
            // gainScale is applied here, so callers pass an unscaled magnitude.
            re[k] = gainScale * magnitude[k] * Math.cos(phi[k]);
            im[k] = gainScale * magnitude[k] * Math.sin(phi[k]);
        }
        double[] h = fft.inverse(re, im);
        float[] out = new float[taps];
        // Only the first taps samples of the fftSize-long inverse are kept.
        for (int n = 0; n < taps; n++) out[n] = (float) h[n];
        Window.apply(out, window, delayInt, kaiserBeta);
        return out;
    }

    /**
     * Response of an actual synthesized impulse, with the centering delay
     * removed from the phase.
     */
    public static FrequencyResponse responseOfImpulse(float[] impulse, DesignSettings settings) {
        int taps = clampedTaps(settings.taps());
        // This uses the same size as makeGrid, so bin k lines up with the ideal grid.
        int fftSize = Math.max(8192, DSPMath.nextPowerOfTwo(4 * taps));
        int half = fftSize / 2;
        double fs = Math.max(settings.sampleRate(), 8.0);
        double centering = clamp01(settings.centering());
        double delay = Math.round(centering * (taps - 1));

        double[] x = new double[fftSize];
        // At most fftSize samples are copied, and a shorter impulse is zero-padded.
        for (int n = 0; n < impulse.length && n < fftSize; n++) x[n] = impulse[n];
        double[][] spec = new RealFFT(fftSize).forward(x);

        double[] freqs = new double[half + 1];
        double[] magDB = new double[half + 1];
        double[] phase = new double[half + 1];
        for (int k = 0; k <= half; k++) {
            double omega = 2.0 * Math.PI * k / fftSize;
            freqs[k] = k * fs / fftSize;
            double mag = Math.sqrt(spec[0][k] * spec[0][k] + spec[1][k] * spec[1][k]);
            magDB[k] = 20.0 * Math.log10(Math.max(mag, 1e-10));
            // Adding omega * delay undoes the centering ramp so this phase compares with
            // response(). The delay comes from settings, so they must be the settings the impulse
            // was made with.
            phase[k] = Math.atan2(spec[1][k], spec[0][k]) + omega * delay;
        }
        double[] unwrapped = DSPMath.unwrapPhase(phase);
        double[] phaseDeg = new double[half + 1];
        for (int k = 0; k <= half; k++) phaseDeg[k] = unwrapped[k] * 180.0 / Math.PI;
        return new FrequencyResponse(freqs, magDB, phaseDeg);
    }

    /**
     * Automatic temporal centering: starts from an energy-based estimate and,
     * if the realized magnitude fit at that centering is too poor, searches
     * between the estimate and 0.5 for the smallest acceptable centering.
     */
    public static double autoCentering(List<FilterBand> bands, ArbitraryCurve curve,
                                       DesignSettings settings) {
        return autoCentering(bands, curve, null, settings);
    }

    /**
     * {@link #autoCentering(List, ArbitraryCurve, DesignSettings)} including an
     * arbitrary phase curve.
     */
    public static double autoCentering(List<FilterBand> bands, ArbitraryCurve curve,
                                       ArbitraryPhaseCurve phase, DesignSettings settings) {
        return autoCentering(bands, curve, phase, settings, FIT_TOLERANCE_DB);
    }

    /**
     * {@link #autoCentering(List, ArbitraryCurve, DesignSettings)} with a
     * caller-supplied fit tolerance in dB RMS.
     */
    public static double autoCentering(List<FilterBand> bands, ArbitraryCurve curve,
                                       ArbitraryPhaseCurve phase, DesignSettings settings,
                                       double toleranceDB) {
        double estimate = energyCentering(bands, curve, phase, settings);
        // Gain is forced to 0 dB because realizedForFit also forces it, so both sides of the fit
        // compare at the same level.
        FrequencyResponse ideal = response(bands, curve, phase, settings.withGainDB(0.0));

        // Brickwall designs are also judged by their stopband leakage.
        DoublePredicate stopband = brickwallStopband(bands, settings.withCentering(0.5));
        if (stopband != null) {
            return brickwallAutoCentering(bands, curve, phase, settings, toleranceDB, estimate,
                    ideal, stopband);
        }

        double eEstimate = realizedFitError(bands, curve, phase, settings, estimate, ideal);
        // There are two early exits: the estimate is within the absolute tolerance, or it is no
        // worse than the 0.5-centered fit plus the tolerance.
        if (eEstimate <= toleranceDB) return estimate;
        double target = realizedFitError(bands, curve, phase, settings, 0.5, ideal) + toleranceDB;
        if (eEstimate <= target) return estimate;

        // Bisect between the estimate and 0.5 for the smallest centering meeting the target.
        double lo = estimate;
        double hi = 0.5;
        // Seven halvings shrink the bracket to 1/128 of (0.5 - estimate). hi only moves to points
        // that met the target, so the result is such a point or 0.5 itself. The search presumes
        // the fit improves toward 0.5.
        for (int i = 0; i < 7; i++) {
            double mid = 0.5 * (lo + hi);
            if (realizedFitError(bands, curve, phase, settings, mid, ideal) <= target) hi = mid;
            else lo = mid;
        }
        return clampCentering(hi);
    }

    private static double brickwallAutoCentering(List<FilterBand> bands, ArbitraryCurve curve,
                                                 ArbitraryPhaseCurve phase, DesignSettings settings,
                                                 double toleranceDB, double estimate,
                                                 FrequencyResponse ideal,
                                                 DoublePredicate stopband) {
        FrequencyResponse full = realizedForFit(bands, curve, phase, settings, 0.5);
        double fitTarget = fitError(full, ideal, settings) + toleranceDB;
        // A -90 dB stopband peak at 0.5 gives -84, which is raised to -60, so any centering
        // leaking no more than -60 dB passes. A -50 dB peak gives -44.
        double stopTarget = Math.max(BRICKWALL_STOPBAND_ENOUGH_DB,
                peakDB(full, stopband) + BRICKWALL_STOPBAND_SLACK_DB);
        DoublePredicate faithful = c -> {
            FrequencyResponse r = realizedForFit(bands, curve, phase, settings, c);
            return fitError(r, ideal, settings) <= fitTarget
                    && peakDB(r, stopband) <= stopTarget;
        };
        // This is the same bisection as autoCentering, but both the fit target and the
        // stopband-peak target must hold.
        if (faithful.test(estimate)) return estimate;

        double lo = estimate;
        double hi = 0.5;
        for (int i = 0; i < 7; i++) {
            double mid = 0.5 * (lo + hi);
            if (faithful.test(mid)) hi = mid;
            else lo = mid;
        }
        return clampCentering(hi);
    }

    /** Predicate matching the brickwalls' stopbands, or null when there is no brickwall. */
    static DoublePredicate brickwallStopband(List<FilterBand> bands, DesignSettings settings) {
        double halfWidth = brickwallTransitionHalfWidthHz(settings);
        List<FilterBand> walls = enabledBrickwalls(bands);
        // Returns null rather than a never-matching predicate, because autoCentering branches on
        // null to pick the brickwall search.
        if (walls.isEmpty()) return null;
        return f -> {
            for (FilterBand b : walls) {
                double edge = stopbandEdgeHz(b, halfWidth);
                // A low-pass stopband lies at and above the edge, and a high-pass stopband at and
                // below it.
                if (b.type() == BandType.LOW_PASS ? f >= edge : f <= edge) return true;
            }
            return false;
        };
    }

    /**
     * Predicate matching the brickwalls' skirts: from the passband side of the
     * transition up to the stopband edge.
     */
    static DoublePredicate brickwallSkirt(List<FilterBand> bands, DesignSettings settings) {
        double halfWidth = brickwallTransitionHalfWidthHz(settings);
        List<FilterBand> walls = enabledBrickwalls(bands);
        if (walls.isEmpty()) return f -> false;
        return f -> {
            for (FilterBand b : walls) {
                double fc = b.frequency();
                double edge = stopbandEdgeHz(b, halfWidth);
                // The intervals are open, so skirt bins exclude both the passband-side limit and
                // the stopband edge itself.
                boolean near = b.type() == BandType.LOW_PASS
                        ? f > fc - halfWidth && f < edge
                        : f > edge && f < fc + halfWidth;
                if (near) return true;
            }
            return false;
        };
    }

    /**
     * Stopband edge of a brickwall: beyond both the transition half-width and
     * {@link #BRICKWALL_STOPBAND_OCTAVES} from the cutoff.
     */
    private static double stopbandEdgeHz(FilterBand b, double halfWidth) {
        double fc = b.frequency();
        // 2^(1/6) ≈ 1.122. A 1 kHz low-pass has its stopband edge at no less than 1122 Hz, and a 1
        // kHz high-pass at no more than 891 Hz.
        double factor = Math.pow(2.0, BRICKWALL_STOPBAND_OCTAVES);
        return b.type() == BandType.LOW_PASS
                ? Math.max(fc + halfWidth, fc * factor)
                : Math.min(fc - halfWidth, fc / factor);
    }

    private static List<FilterBand> enabledBrickwalls(List<FilterBand> bands) {
        List<FilterBand> walls = new ArrayList<>();
        for (FilterBand b : bands) {
            if (b.enabled() && isBrickwall(b)) walls.add(b);
        }
        return walls;
    }

    private static double peakDB(FrequencyResponse r, DoublePredicate where) {
        double peak = Double.NEGATIVE_INFINITY;
        double[] f = r.frequencies();
        double[] m = r.magnitudeDB();
        for (int k = 0; k < f.length; k++) if (where.test(f[k])) peak = Math.max(peak, m[k]);
        return peak;
    }

    /** Default fit tolerance (dB RMS) for automatic centering. */
    public static final double FIT_TOLERANCE_DB = 1.0;

    /** Magnitudes below this level (dB) count as equal in the fit error. */
    private static final double FIT_FLOOR_DB = -60.0;

    /** Minimum crossover order that selects the steeper window. */
    public static final int AUTO_WINDOW_STEEP_ORDER = 4;

    /**
     * Automatic window selection: Blackman for any enabled brickwall LP/HP, or
     * for a non-biquad LP/HP crossover of order \u2265
     * {@link #AUTO_WINDOW_STEEP_ORDER}; otherwise Hann.
     */
    public static WindowType autoWindow(List<FilterBand> bands) {
        return autoWindow(bands, AUTO_WINDOW_STEEP_ORDER);
    }

    public static WindowType autoWindow(List<FilterBand> bands, int steepOrder) {
        for (FilterBand b : bands) {
            if (!b.enabled()) continue;
            boolean lpHp = b.type() == BandType.LOW_PASS || b.type() == BandType.HIGH_PASS;
            if (!lpHp) continue;
            // The first matching band decides. A brickwall returns at once, and a biquad LP/HP
            // never selects Blackman.
            if (b.family() == FilterFamily.BRICKWALL) return WindowType.BLACKMAN;
            if (b.family() == FilterFamily.BIQUAD) continue;
            if (b.order() >= steepOrder) return WindowType.BLACKMAN;
        }
        return WindowType.HANN;
    }

    private static double clamp01(double v) {
        return Math.min(Math.max(v, 0.0), 1.0);
    }

    /**
     * Centering estimate: where the 0.5-centered design's energy first rises
     * above a small fraction of the total, converted to a centering.
     */
    private static double energyCentering(List<FilterBand> bands, ArbitraryCurve curve,
                                          ArbitraryPhaseCurve phase, DesignSettings settings) {
        int taps = clampedTaps(settings.taps());
        // The probe uses symmetric centering with no optimization, so the onset is measured on an
        // uncorrected, centered impulse.
        DesignSettings probe = settings.withCentering(0.5).withOptimizationPasses(0);
        float[] h = impulse(bands, curve, phase, probe);

        double total = 0.0;
        for (float v : h) total += (double) v * v;
        // Zero or NaN energy leaves nothing to locate, so the estimate falls back to 0.5.
        if (!(total > 0.0)) return 0.5;

        // First sample where the cumulative energy exceeds -80 dB of the total.
        double threshold = total * 1e-8;
        double cumulative = 0.0;
        int firstSignificant = 0;
        for (int n = 0; n < h.length; n++) {
            cumulative += (double) h[n] * h[n];
            if (cumulative > threshold) {
                firstSignificant = n;
                break;
            }
        }

        // Keep a guard of N/64 samples (>= 16) before the first significant energy.
        int margin = Math.max(taps / 64, 16);
        double delay = Math.round(0.5 * (taps - 1));
        int shift = Math.max(0, firstSignificant - margin);
        // Example: 8192 taps, delay 4096 and first significant sample 3900 give shift = 3772 and
        // centering = 324 / 8191 ≈ 0.040. When energy starts inside the guard, shift is 0 and the
        // result stays at 0.5.
        return clampCentering((delay - shift) / (taps - 1));
    }

    /** Centerings are kept within [0.02, 0.5]. */
    private static double clampCentering(double c) {
        // At least 2% of the taps always precede the center, and the center never goes past the
        // midpoint.
        return Math.min(Math.max(c, 0.02), 0.5);
    }

    /**
     * RMS magnitude distance (dB) between the response realized at
     * {@code centering} and the ideal.
     */
    private static double realizedFitError(List<FilterBand> bands, ArbitraryCurve curve,
                                           ArbitraryPhaseCurve phase, DesignSettings settings,
                                           double centering, FrequencyResponse ideal) {
        return fitError(realizedForFit(bands, curve, phase, settings, centering), ideal, settings);
    }

    private static FrequencyResponse realizedForFit(List<FilterBand> bands, ArbitraryCurve curve,
                                                    ArbitraryPhaseCurve phase, DesignSettings settings,
                                                    double centering) {
        // No optimizer passes and unity gain, so the fit measures truncation and windowing alone,
        // and each probe costs a single synthesis.
        DesignSettings s = settings.withCentering(centering)
                .withOptimizationPasses(0).withGainDB(0.0);
        return responseOfImpulse(impulse(bands, curve, phase, s), s);
    }

    /** RMS magnitude distance between two responses over audible frequencies. */
    private static double fitError(FrequencyResponse real, FrequencyResponse ideal,
                                   DesignSettings settings) {
        double fs = Math.max(settings.sampleRate(), 8.0);
        // At 48 kHz the fit spans 20 Hz to 21.6 kHz. The 40 Hz floor keeps the upper bound above
        // 20 Hz at very low rates.
        double fHi = Math.max(0.45 * fs, 40.0);
        int n = 200;
        double logLo = Math.log(20.0);
        double logHi = Math.log(fHi);
        double sse = 0.0;
        for (int i = 0; i < n; i++) {
            double f = Math.exp(logLo + (logHi - logLo) * i / (n - 1));
            // Flooring both sides at -60 dB keeps differences deep in a stopband from dominating
            // the RMS.
            double mi = Math.max(interpLogMag(ideal, f), FIT_FLOOR_DB);
            double mr = Math.max(interpLogMag(real, f), FIT_FLOOR_DB);
            double e = mr - mi;
            sse += e * e;
        }
        return Math.sqrt(sse / n);
    }

    /** Magnitude (dB) at q Hz, interpolated linearly in log-frequency. */
    private static double interpLogMag(FrequencyResponse r, double q) {
        double[] f = r.frequencies();
        double[] v = r.magnitudeDB();
        int n = f.length;
        int lo = 0;
        while (lo < n && f[lo] <= 0.0) lo++;
        if (lo >= n) return v[n - 1];
        if (q <= f[lo]) return v[lo];
        if (q >= f[n - 1]) return v[n - 1];
        int hi = n - 1;
        // The loop keeps f[lo] <= q < f[hi] and ends with hi = lo + 1.
        while (hi - lo > 1) {
            int m = (lo + hi) >>> 1;
            if (f[m] <= q) lo = m; else hi = m;
        }
        double t = (Math.log(q) - Math.log(f[lo])) / (Math.log(f[hi]) - Math.log(f[lo]));
        return v[lo] + t * (v[hi] - v[lo]);
    }

    /** Build the response grid (shared by response and iFFT paths). */
    static Grid makeGrid(List<FilterBand> bands, ArbitraryCurve curve,
                         ArbitraryPhaseCurve phase,
                         DesignSettings settings, int minPhaseOversample) {
        int taps = clampedTaps(settings.taps());
        // 8192 taps give 4 * 8192 = 32768 points (16385 one-sided bins), and 64 taps still get the
        // 8192 minimum.
        int fftSize = Math.max(8192, DSPMath.nextPowerOfTwo(4 * taps));
        int half = fftSize / 2;
        double fs = Math.max(settings.sampleRate(), 8.0);

        double[] magnitude = new double[half + 1];
        double[] minPhaseMagnitude = new double[half + 1];
        double[] brickwallMagnitude = null;
        double[] apRe = new double[half + 1];
        double[] apIm = new double[half + 1];
        double[] phaseEQPhase = new double[half + 1];
        // apRe = 1 and apIm = 0 form a unit complex gain, so with no all-pass bands their phase is
        // 0.
        for (int k = 0; k <= half; k++) { magnitude[k] = 1.0; minPhaseMagnitude[k] = 1.0; apRe[k] = 1.0; }

        for (FilterBand band : bands) {
            if (!band.enabled()) continue;

            if (band.type() == BandType.PHASE_EQ) {
                // Magnitude-neutral phase block: a log-frequency Gaussian phase
                // bump of the signed amplitude, added to the all-pass phase.
                double f0 = Math.max(band.frequency(), 1.0);
                // sigma is in octaves. q = 1 gives 0.5 octave, so one octave from f0 the bump
                // falls to exp(-2) ≈ 0.135 of its amplitude. The 0.05 floor caps sigma at 10
                // octaves.
                double sigma = 1.0 / (2.0 * Math.max(band.q(), 0.05));
                double amplitudeRad = band.phaseDegrees() * Math.PI / 180.0;
                // k starts at 1 because log(0) at DC is undefined, so DC keeps zero phase-EQ
                // phase.
                for (int k = 1; k <= half; k++) {
                    double f = k * fs / fftSize;
                    double xv = (Math.log(f / f0) / Math.log(2.0)) / sigma;
                    phaseEQPhase[k] += amplitudeRad * Math.exp(-0.5 * xv * xv);
                }
                continue;
            }

            if (band.type() == BandType.LINEARIZE) {
                // Subtract the phase of the summed LP+HP crossover pair at this
                // band's frequency/family/order (biquad maps to Linkwitz-Riley).
                FilterFamily family = band.family() == FilterFamily.BIQUAD
                        ? FilterFamily.LINKWITZ_RILEY : band.family();
                List<BiquadCoefficients> lpSections = CrossoverDesign.coefficients(
                        BandType.LOW_PASS, band.frequency(), family, band.order(), fs);
                List<BiquadCoefficients> hpSections = CrossoverDesign.coefficients(
                        BandType.HIGH_PASS, band.frequency(), family, band.order(), fs);
                for (int k = 0; k <= half; k++) {
                    double omega = 2.0 * Math.PI * k / fftSize;
                    double lpRe = 1.0, lpIm = 0.0;
                    for (BiquadCoefficients c : lpSections) {
                        Complex h = c.response(omega);
                        double r = lpRe * h.re() - lpIm * h.im();
                        double i = lpRe * h.im() + lpIm * h.re();
                        lpRe = r; lpIm = i;
                    }
                    double hpRe = 1.0, hpIm = 0.0;
                    for (BiquadCoefficients c : hpSections) {
                        Complex h = c.response(omega);
                        double r = hpRe * h.re() - hpIm * h.im();
                        double i = hpRe * h.im() + hpIm * h.re();
                        hpRe = r; hpIm = i;
                    }
                    // The pair's output phase is the angle of the complex LP + HP sum, not the sum
                    // of the two angles.
                    phaseEQPhase[k] -= Math.atan2(lpIm + hpIm, lpRe + hpRe);
                }
                continue;
            }

            if (band.type() == BandType.ALL_PASS) {
                BiquadCoefficients coeffs = BiquadCoefficients.rbj(band.type(), band.frequency(),
                        band.gainDB(), band.q(), fs);
                for (int k = 0; k <= half; k++) {
                    double omega = 2.0 * Math.PI * k / fftSize;
                    Complex h = coeffs.response(omega);
                    // The all-pass product is kept complex and turned into one angle later. Its
                    // magnitude never enters magnitude or minPhaseMagnitude.
                    double r = apRe[k] * h.re() - apIm[k] * h.im();
                    double i = apRe[k] * h.im() + apIm[k] * h.re();
                    apRe[k] = r; apIm[k] = i;
                }
                continue;
            }

            if (isBrickwall(band)) {
                // Zero-phase brickwall. Contributes to magnitude only; it does
                // not enter the minimum-phase magnitude.
                double fc = Math.max(band.frequency(), 1.0);
                for (int k = 0; k <= half; k++) {
                    double f = k * fs / fftSize;
                    boolean pass = (band.type() == BandType.LOW_PASS) ? (f <= fc) : (f >= fc);
                    // 1e-7 is -140 dB, and bins exactly at fc count as passband.
                    magnitude[k] *= pass ? 1.0 : 1.0e-7;
                }
                // This array is allocated only when a brickwall exists, and passGoal reads null as
                // none.
                if (brickwallMagnitude == null) { brickwallMagnitude = new double[half + 1]; Arrays.fill(brickwallMagnitude, 1.0); }
                for (int k = 0; k <= half; k++) {
                    double f = k * fs / fftSize;
                    boolean pass = (band.type() == BandType.LOW_PASS) ? (f <= fc) : (f >= fc);
                    brickwallMagnitude[k] *= pass ? 1.0 : 1.0e-7;
                }
                continue;
            }

            List<BiquadCoefficients> sectionCoeffs;
            if ((band.type() == BandType.LOW_PASS || band.type() == BandType.HIGH_PASS)
                    && band.family() != FilterFamily.BIQUAD) {
                sectionCoeffs = CrossoverDesign.coefficients(band.type(), band.frequency(),
                        band.family(), band.order(), fs);
            } else {
                sectionCoeffs = List.of(BiquadCoefficients.rbj(band.type(), band.frequency(),
                        band.gainDB(), band.q(), fs));
            }
            for (BiquadCoefficients coeffs : sectionCoeffs) {
                for (int k = 0; k <= half; k++) {
                    double omega = 2.0 * Math.PI * k / fftSize;
                    // Only |H| is used here. The phase of these bands comes from the minimum-phase
                    // lift of minPhaseMagnitude.
                    double m = coeffs.response(omega).abs();
                    magnitude[k] *= m;
                    minPhaseMagnitude[k] *= m;
                }
            }
        }

        if (curve != null && curve.enabled() && curve.frequencies().length > 0) {
            for (int k = 0; k <= half; k++) {
                double f = k * fs / fftSize;
                double m = Math.pow(10.0, curve.gainDB(f) / 20.0);
                magnitude[k] *= m;
                minPhaseMagnitude[k] *= m;
            }
        }

        double[] allpassPhase = new double[half + 1];
        for (int k = 0; k <= half; k++) {
            // atan2 wraps the all-pass product into (-pi, pi], while the phase-EQ part is added
            // unwrapped.
            allpassPhase[k] = Math.atan2(apIm[k], apRe[k]) + phaseEQPhase[k];
        }
        // The arbitrary phase curve adds directly to the all-pass component.
        if (phase != null && phase.enabled() && phase.frequencies().length > 0) {
            for (int k = 0; k <= half; k++) {
                double f = k * fs / fftSize;
                allpassPhase[k] += phase.degrees(f) * Math.PI / 180.0;
            }
        }
        // Brickwalls are absent from minPhaseMagnitude, so they add no minimum phase and stay
        // zero-phase.
        double[] minPhase = minimumPhase(minPhaseMagnitude, fftSize, minPhaseOversample);

        double[] frequencies = new double[half + 1];
        for (int k = 0; k <= half; k++) frequencies[k] = k * fs / fftSize;
        return new Grid(fftSize, frequencies, magnitude, allpassPhase, minPhase,
                minPhaseMagnitude, brickwallMagnitude);
    }

    /**
     * Minimum phase via the real-cepstrum causal lift. {@code oversample} &gt; 1
     * evaluates the lift on a finer, linearly interpolated grid.
     */
    static double[] minimumPhase(double[] magnitude, int fftSize, int oversample) {
        int half = fftSize / 2;
        // A magnitude on a different grid yields an all-zero phase instead of an index error.
        if (magnitude.length != half + 1) return new double[half + 1];
        int os = Math.max(oversample, 1);
        int osFFT = fftSize * os;
        int osHalf = osFFT / 2;
        RealFFT fft = new RealFFT(osFFT);
        double[] logM = new double[osHalf + 1];
        for (int j = 0; j <= osHalf; j++) {
            // This maps fine bin j back to a coarse position. With os = 4, j = 5 gives x = 1.25, a
            // quarter of the way from bin 1 to bin 2. i0 and i1 are capped at half for the last
            // points.
            double x = (double) j / os;
            int i0 = Math.min((int) x, half);
            int i1 = Math.min(i0 + 1, half);
            double t = x - i0;
            double m = magnitude[i0] * (1 - t) + magnitude[i1] * t;
            // The 1e-10 floor (about -23 in natural log) keeps exact zeros from putting -infinity
            // into the cepstrum.
            logM[j] = Math.log(Math.max(m, 1e-10));
        }
        double[] cepstrum = fft.inverse(logM, new double[osHalf + 1]);
        // Fold the cepstrum onto its causal half: double 1..osHalf-1, zero the rest.
        for (int n = 1; n < osHalf; n++) cepstrum[n] *= 2.0;
        for (int n = osHalf + 1; n < osFFT; n++) cepstrum[n] = 0.0;
        // Only the imaginary part of the folded cepstrum's spectrum is kept, since that is the
        // phase of the minimum-phase log spectrum. Fine bins are read back at every os-th point.
        double[][] spec = fft.forward(cepstrum);
        double[] phase = new double[half + 1];
        for (int k = 0; k <= half; k++) {
            phase[k] = spec[1][Math.min(k * os, osHalf)];
        }
        return phase;
    }
}
