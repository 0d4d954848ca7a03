/*
 * Turns a list of filter bands, an optional magnitude curve and an optional phase curve into an
 * FIR kernel or into its target frequency response. makeGrid multiplies each band's magnitude onto
 * a dense FFT grid, gathers pure-phase contributions separately, and passes the combined magnitude
 * to minimumPhase. impulse mixes these phases with a centering delay, inverse-transforms,
 * truncates, windows, and can then reshape the magnitude over several passes. responseOfImpulse
 * measures a kernel on the same grid, and autoCentering uses it with realizedFitError to choose
 * how far into the kernel the peak sits. All methods are static and share no state between calls.
 */
package nu.jaldavel.firdesign.core;

import java.util.List;

/**
 * Multi-band FIR design by frequency sampling. The enabled bands (and the
 * optional arbitrary curves) define a target magnitude and phase on a dense
 * grid; the minimum-phase part is derived from the log-magnitude via
 * cepstral folding, and optional passes refine the realized magnitude.
 */
public final class FilterDesign {

    private FilterDesign() {}

    /** "Fit OK" tolerance for the auto grid-centering guard, in dB. */
    public static final double FIT_TOLERANCE_DB = 1.0;
    /**
     * Both the ideal and the realized dB values are raised to this floor before they are compared,
     * so gaps below -60 dB add nothing to the fit error.
     */
    private static final double FIT_FLOOR_DB = -60.0;

    /**
     * Bin k of every array is at k * fs / fftSize, for k from 0 to fftSize / 2; the magnitude is
     * linear and both phases are in radians.
     */
    record Grid(int fftSize, double[] frequencies, double[] magnitude,
                double[] allpassPhase, double[] minimumPhase) {}

    /**
     * Example: 10 becomes 64 and 300000 becomes 262144; every design path calls this, so they all
     * agree on the tap count and grid size.
     */
    public static int clampedTaps(int taps) {
        return Math.min(Math.max(taps, 64), 262_144);
    }

    public static FrequencyResponse response(List<FilterBand> bands, ArbitraryCurve curve,
                                             DesignSettings settings) {
        return response(bands, curve, null, settings);
    }

    public static FrequencyResponse response(List<FilterBand> bands, ArbitraryCurve curve,
                                             ArbitraryPhaseCurve phase,
                                             DesignSettings settings) {
        // Computes the minimum phase on a grid oversampled 4x for this display path; impulse uses
        // 1x.
        Grid grid = makeGrid(bands, curve, phase, settings, 4);
        // alpha 0 keeps only the allpass phase, and alpha 1 adds the full minimum phase; values
        // outside are clamped.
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
            // The 1e-10 floor caps deep stopbands at -200 dB instead of returning negative
            // infinity.
            magDB[k] = 20.0 * Math.log10(Math.max(grid.magnitude()[k], 1e-10));
            phaseDeg[k] = unwrapped[k] * 180.0 / Math.PI;
        }
        return new FrequencyResponse(grid.frequencies(), magDB, phaseDeg);
    }

    public static float[] impulse(List<FilterBand> bands, ArbitraryCurve curve,
                                  DesignSettings settings) {
        return impulse(bands, curve, null, settings);
    }

    public static float[] impulse(List<FilterBand> bands, ArbitraryCurve curve,
                                  ArbitraryPhaseCurve phase,
                                  DesignSettings settings) {
        // The grid is built at 1x oversampling, and phi, the magnitude and the FFT below all share
        // its fftSize.
        int taps = clampedTaps(settings.taps());
        Grid grid = makeGrid(bands, curve, phase, settings, 1);
        int fftSize = grid.fftSize();
        int half = fftSize / 2;

        double alpha = clamp01(settings.phaseAlpha());
        double centering = clamp01(settings.centering());
        // Math.round rounds half up: with 1024 taps, centering 0.5 gives round(511.5) = 512 and
        // centering 0.25 gives round(255.75) = 256.
        double delay = Math.round(centering * (taps - 1));

        RealFFT fft = new RealFFT(fftSize);

        // Minimum-phase part, allpass phase and the linear phase of the
        // chosen delay.
        double[] phi = new double[half + 1];
        for (int k = 0; k <= half; k++) {
            double omega = 2.0 * Math.PI * k / fftSize;
            // Subtracting omega * delay moves the kernel's main energy to sample delay, which is
            // also where applyWindow places the window peak.
            phi[k] = alpha * grid.minimumPhase()[k] + grid.allpassPhase()[k]
                    - omega * delay;
        }

        // Gain is clamped to plus or minus 40 dB before being turned into a linear factor.
        double gainScale = Math.pow(10.0, Limits.clampSymmetric(settings.gainDB(), 40.0) / 20.0);
        int delayInt = (int) delay;

        // Working magnitude starts as the plain target.
        double[] workMagnitude = grid.magnitude().clone();
        float[] out = synthesize(workMagnitude, phi, gainScale, fft, taps,
                settings.window(), delayInt, settings.kaiserBeta());

        // Passes are clamped to 0 through 8; the correction factor per bin per pass is limited to
        // 10^0.6 (about 3.98, i.e. 12 dB) either way.
        int passes = Math.min(Math.max(settings.optimizationPasses(), 0), 8);
        double maxRatio = Math.pow(10.0, 0.6);
        for (int pass = 0; pass < passes; pass++) {
            // Probe the synthesized kernel at the grid and nudge the working
            // magnitude so the next realization lands closer to the target.
            // The phase is left as it is.
            double[] padded = new double[fftSize];
            // The truncated, windowed kernel is zero-padded to fftSize so its spectrum lands on
            // the same bins as the target.
            for (int n = 0; n < taps; n++) padded[n] = out[n];
            double[][] spec = fft.forward(padded);
            for (int k = 0; k <= half; k++) {
                double actual = Math.sqrt(spec[0][k] * spec[0][k] + spec[1][k] * spec[1][k]);
                // The target includes gainScale because the measured spectrum does; for example
                // target 1, gain 1 and actual 0.5 gives ratio 2, while actual 0.1 gives 10,
                // clamped to 3.98.
                double ratio = gainScale * grid.magnitude()[k] / Math.max(actual, 1e-10);
                // Corrections build up across passes in workMagnitude, while grid.magnitude()
                // stays the unchanged reference.
                workMagnitude[k] *= Math.min(Math.max(ratio, 1.0 / maxRatio), maxRatio);
            }
            out = synthesize(workMagnitude, phi, gainScale, fft, taps,
                    settings.window(), delayInt, settings.kaiserBeta());
        }
        return out;
    }

    /**
     * Builds the half spectrum from magnitude and phase, inverse-transforms it, keeps the first
     * taps samples and windows them around delayInt.
     */
    private static float[] synthesize(double[] magnitude, double[] phi, double gainScale,
                                      RealFFT fft, int taps, WindowType window,
                                      int delayInt, double kaiserBeta) {
        int half = fft.size / 2;
        double[] re = new double[half + 1];
        double[] im = new double[half + 1];
        for (int k = 0; k <= half; k++) {
            re[k] = gainScale * magnitude[k] * Math.cos(phi[k]);
            im[k] = gainScale * magnitude[k] * Math.sin(phi[k]);
        }
        // Only bins 0 to fftSize / 2 are supplied; the real transform handles the conjugate half.
        double[] h = fft.inverse(re, im);
        float[] out = new float[taps];
        // Samples at and after index taps are dropped.
        for (int n = 0; n < taps; n++) out[n] = (float) h[n];
        applyWindow(out, window, delayInt, kaiserBeta);
        return out;
    }

    /**
     * Realized response of a time-domain kernel on the design grid. The
     * delay of the configured centering is removed from the reported phase.
     */
    public static FrequencyResponse responseOfImpulse(float[] impulse, DesignSettings settings) {
        int taps = clampedTaps(settings.taps());
        // Uses the same size formula as makeGrid, so these bins match the design grid bin for bin.
        int fftSize = Math.max(8192, DSPMath.nextPowerOfTwo(4 * taps));
        int half = fftSize / 2;
        double fs = Math.max(settings.sampleRate(), 8.0);
        double centering = clamp01(settings.centering());
        double delay = Math.round(centering * (taps - 1));

        double[] x = new double[fftSize];
        // Longer kernels are cut off at fftSize samples; shorter ones are zero-padded.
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
            // Compensate the linear phase of the centering delay.
            phase[k] = Math.atan2(spec[1][k], spec[0][k]) + omega * delay;
        }
        double[] unwrapped = DSPMath.unwrapPhase(phase);
        double[] phaseDeg = new double[half + 1];
        for (int k = 0; k <= half; k++) phaseDeg[k] = unwrapped[k] * 180.0 / Math.PI;
        return new FrequencyResponse(freqs, magDB, phaseDeg);
    }

    /**
     * Automatic grid-centering: starts from an energy-based estimate and,
     * if the realized fit is worse than the tolerance, moves the centering
     * towards 0.5 until the fit is within the tolerance of the fit at 0.5.
     */
    public static double autoCentering(List<FilterBand> bands, ArbitraryCurve curve,
                                       DesignSettings settings) {
        return autoCentering(bands, curve, null, settings);
    }

    public static double autoCentering(List<FilterBand> bands, ArbitraryCurve curve,
                                       ArbitraryPhaseCurve phase,
                                       DesignSettings settings) {
        return autoCentering(bands, curve, phase, settings, FIT_TOLERANCE_DB);
    }

    public static double autoCentering(List<FilterBand> bands, ArbitraryCurve curve,
                                       ArbitraryPhaseCurve phase,
                                       DesignSettings settings, double toleranceDB) {
        // The estimate comes from a 0.5-centered probe kernel, and the ideal is computed at 0 dB
        // gain because realizedFitError also builds its kernels at 0 dB.
        double estimate = energyCentering(bands, curve, phase, settings);
        FrequencyResponse ideal = response(bands, curve, phase, settings.withGainDB(0.0));
        double eEstimate = realizedFitError(bands, curve, phase, settings, estimate, ideal);
        if (eEstimate <= toleranceDB) return estimate;

        // Accept the estimate if it is within tolerance of the fit at maximum centering.
        double target = realizedFitError(bands, curve, phase, settings, 0.5, ideal)
                + toleranceDB;
        if (eEstimate <= target) return estimate;

        // Bisect between the estimate (misses the target) and 0.5 (meets it).
        double lo = estimate;
        double hi = 0.5;
        // Seven halvings shrink the interval 128-fold; for example, from estimate 0.1 the final
        // gap to 0.5 is about 0.003.
        for (int i = 0; i < 7; i++) {
            double mid = 0.5 * (lo + hi);
            if (realizedFitError(bands, curve, phase, settings, mid, ideal) <= target) {
                // hi only moves to midpoints that met the target, so the value returned is the
                // lowest tested centering that fits.
                hi = mid;
            } else {
                lo = mid;
            }
        }
        return clampCentering(hi);
    }

    /** Crossover order from which a low/high-pass band selects the Blackman window. */
    public static final int AUTO_WINDOW_STEEP_ORDER = 4;

    /**
     * Blackman is chosen for the first enabled low or high pass that is brickwall, or that is a
     * non-biquad family of order 4 or more (for example Butterworth order 4); biquad low or high
     * passes of any order, and all other band types, leave Hann.
     */
    public static WindowType autoWindow(List<FilterBand> bands) {
        return autoWindow(bands, AUTO_WINDOW_STEEP_ORDER);
    }

    public static WindowType autoWindow(List<FilterBand> bands, int steepOrder) {
        for (FilterBand b : bands) {
            if (!b.enabled()) continue;
            if (b.type() != BandType.LOW_PASS && b.type() != BandType.HIGH_PASS) continue;
            if (b.family() == FilterFamily.BRICKWALL
                    || (b.family() != FilterFamily.BIQUAD && b.order() >= steepOrder)) {
                return WindowType.BLACKMAN;
            }
        }
        return WindowType.HANN;
    }

    /** Centering estimate from where the energy of a centered probe kernel starts. */
    private static double energyCentering(List<FilterBand> bands, ArbitraryCurve curve,
                                          ArbitraryPhaseCurve phase,
                                          DesignSettings settings) {
        int taps = clampedTaps(settings.taps());
        // The probe uses centering 0.5 and no optimization passes.
        DesignSettings probe = settings.withCentering(0.5).withOptimizationPasses(0);
        float[] h = impulse(bands, curve, phase, probe);
        double total = 0.0;
        for (float v : h) total += (double) v * (double) v;
        // Written with a negation so that a NaN total also falls back to 0.5.
        if (!(total > 0.0)) return 0.5;
        // The threshold is a cumulative energy of 1e-8 of the total, so the search skips the
        // nearly silent leading samples of the probe.
        double threshold = total * 1e-8;
        double cumulative = 0.0;
        int firstSignificant = 0;
        for (int n = 0; n < h.length; n++) {
            cumulative += (double) h[n] * (double) h[n];
            if (cumulative > threshold) {
                firstSignificant = n;
                break;
            }
        }
        int margin = Math.max(taps / 64, 16);
        double delay = Math.round(0.5 * (taps - 1));
        int shift = Math.max(0, firstSignificant - margin);
        // Shifts the peak earlier by the silent lead minus a margin; with 1024 taps the margin is
        // 16 and delay is 512, so first significant sample 300 gives shift 284 and centering
        // 228/1023, about 0.223.
        return clampCentering((delay - shift) / (taps - 1));
    }

    /**
     * Keeps centering between 0.02 and 0.5, so the peak never goes past the middle of the kernel.
     */
    private static double clampCentering(double c) {
        return Math.min(Math.max(c, 0.02), 0.5);
    }

    /** Log-f RMS gap between the realized kernel and the ideal response. */
    private static double realizedFitError(List<FilterBand> bands, ArbitraryCurve curve,
                                           ArbitraryPhaseCurve phase,
                                           DesignSettings settings, double centering,
                                           FrequencyResponse ideal) {
        DesignSettings s = settings.withCentering(centering)
                .withOptimizationPasses(0).withGainDB(0.0);
        FrequencyResponse real = responseOfImpulse(impulse(bands, curve, phase, s), s);
        double fs = Math.max(settings.sampleRate(), 8.0);
        // Samples 200 log-spaced points from 20 Hz up to 0.45 fs (for example 21600 Hz at 48 kHz),
        // with a 40 Hz minimum for the upper end.
        double fHi = Math.max(0.45 * fs, 40.0);
        int n = 200;
        double logLo = Math.log(20.0);
        double logHi = Math.log(fHi);
        double sse = 0.0;
        for (int i = 0; i < n; i++) {
            double f = Math.exp(logLo + (logHi - logLo) * i / (n - 1));
            double mi = Math.max(interpLogMag(ideal, f), FIT_FLOOR_DB);
            double mr = Math.max(interpLogMag(real, f), FIT_FLOOR_DB);
            double e = mr - mi;
            sse += e * e;
        }
        return Math.sqrt(sse / n);
    }

    /** Log-f linear interpolation of magnitude dB. */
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
        // The binary search keeps f[lo] <= q < f[hi] until the two indices are next to each other.
        while (hi - lo > 1) {
            int m = (lo + hi) >>> 1;
            if (f[m] <= q) lo = m; else hi = m;
        }
        double t = (Math.log(q) - Math.log(f[lo])) / (Math.log(f[hi]) - Math.log(f[lo]));
        return v[lo] + t * (v[hi] - v[lo]);
    }

    // ── Grid and minimum phase ──────────────────────────────────────────

    static Grid makeGrid(List<FilterBand> bands, ArbitraryCurve curve, ArbitraryPhaseCurve phase,
                         DesignSettings settings, int minPhaseOversample) {
        int taps = clampedTaps(settings.taps());
        int fftSize = Math.max(8192, DSPMath.nextPowerOfTwo(4 * taps));
        int half = fftSize / 2;
        double fs = Math.max(settings.sampleRate(), 8.0);

        double[] magnitude = new double[half + 1];
        double[] apRe = new double[half + 1];
        double[] apIm = new double[half + 1];
        // Phase corrections from phase EQ bells and linearize bands; they
        // enter the allpass phase, outside the alpha gate.
        double[] phaseEQPhase = new double[half + 1];
        for (int k = 0; k <= half; k++) {
            // Magnitude starts at unity and the allpass accumulator at 1 + 0j; every band then
            // multiplies into them.
            magnitude[k] = 1.0;
            apRe[k] = 1.0;
        }

        for (FilterBand band : bands) {
            if (!band.enabled()) continue;
            if (band.type() == BandType.PHASE_EQ) {
                double f0 = Math.max(band.frequency(), 1.0);
                // The bell is a Gaussian in octaves with width sigma = 1/(2Q); Q 1 gives half an
                // octave, so one octave from f0 x is 2 and the bell reaches exp(-2), about 0.135
                // of its peak. Q is floored at 0.05, which caps sigma at 10 octaves.
                double sigma = 1.0 / (2.0 * Math.max(band.q(), 0.05));
                double amplitudeRad = band.phaseDegrees() * Math.PI / 180.0;
                for (int k = 1; k <= half; k++) {        // DC bell is zero anyway
                    double f = k * fs / fftSize;
                    double x = Math.log(f / f0) / Math.log(2.0) / sigma;
                    phaseEQPhase[k] += amplitudeRad * Math.exp(-0.5 * x * x);
                }
                continue;
            }
            if (band.type() == BandType.LINEARIZE) {
                // Subtract the phase of the summed LP+HP crossover at this
                // band's family (biquad falls back to Linkwitz-Riley).
                FilterFamily lpFamily = band.family() == FilterFamily.BIQUAD
                        ? FilterFamily.LINKWITZ_RILEY : band.family();
                var lp = CrossoverDesign.coefficients(BandType.LOW_PASS, band.frequency(),
                        lpFamily, band.order(), fs);
                var hp = CrossoverDesign.coefficients(BandType.HIGH_PASS, band.frequency(),
                        lpFamily, band.order(), fs);
                for (int k = 0; k <= half; k++) {
                    double omega = 2.0 * Math.PI * k / fftSize;
                    double lpRe = 1, lpIm = 0;
                    for (BiquadCoefficients c : lp) {
                        Complex h = c.response(omega);
                        // reNew holds the new real part so the imaginary update still reads the
                        // old lpRe; the same pattern is used for hp and the allpass product.
                        double reNew = lpRe * h.re() - lpIm * h.im();
                        lpIm = lpRe * h.im() + lpIm * h.re();
                        lpRe = reNew;
                    }
                    double hpRe = 1, hpIm = 0;
                    for (BiquadCoefficients c : hp) {
                        Complex h = c.response(omega);
                        double reNew = hpRe * h.re() - hpIm * h.im();
                        hpIm = hpRe * h.im() + hpIm * h.re();
                        hpRe = reNew;
                    }
                    // Only the phase of the summed pair is subtracted; its magnitude does not
                    // touch the magnitude grid.
                    phaseEQPhase[k] -= Math.atan2(lpIm + hpIm, lpRe + hpRe);
                }
                continue;
            }
            if (band.type() == BandType.ALL_PASS) {
                // Pure phase: collected into the allpass factor, excluded
                // from magnitude and minimum phase.
                BiquadCoefficients coeffs = BiquadCoefficients.rbj(band.type(),
                        band.frequency(), band.gainDB(), band.q(), fs);
                for (int k = 0; k <= half; k++) {
                    double omega = 2.0 * Math.PI * k / fftSize;
                    Complex h = coeffs.response(omega);
                    // Only the angle of this running complex product is used later, so any
                    // deviation of its modulus from 1 has no effect.
                    double reNew = apRe[k] * h.re() - apIm[k] * h.im();
                    apIm[k] = apRe[k] * h.im() + apIm[k] * h.re();
                    apRe[k] = reNew;
                }
                continue;
            }
            if ((band.type() == BandType.LOW_PASS || band.type() == BandType.HIGH_PASS)
                    && band.family() == FilterFamily.BRICKWALL) {
                double fc = Math.max(band.frequency(), 1.0);
                for (int k = 0; k <= half; k++) {
                    double f = k * fs / fftSize;
                    boolean pass = band.type() == BandType.LOW_PASS ? f <= fc : f >= fc;
                    // Stopband bins get 1e-7, which is -140 dB; low pass includes f equal to fc,
                    // and high pass also keeps f equal to fc.
                    magnitude[k] *= pass ? 1.0 : 1e-7;
                }
                continue;
            }

            // A LP/HP with a crossover family takes its magnitude from the
            // crossover sections; all other bands use a single RBJ biquad.
            List<BiquadCoefficients> sectionCoeffs;
            if ((band.type() == BandType.LOW_PASS || band.type() == BandType.HIGH_PASS)
                    && band.family() != FilterFamily.BIQUAD) {
                sectionCoeffs = CrossoverDesign.coefficients(band.type(),
                        band.frequency(), band.family(), band.order(), fs);
            } else {
                sectionCoeffs = List.of(BiquadCoefficients.rbj(band.type(),
                        band.frequency(), band.gainDB(), band.q(), fs));
            }
            for (BiquadCoefficients coeffs : sectionCoeffs) {
                for (int k = 0; k <= half; k++) {
                    double omega = 2.0 * Math.PI * k / fftSize;
                    // Only |H| is used here; the phase of these bands comes in later through the
                    // minimum phase of the combined magnitude.
                    magnitude[k] *= coeffs.response(omega).abs();
                }
            }
        }

        // Arbitrary magnitude curve on top of the bands.
        if (curve != null && curve.enabled() && curve.frequencies().length > 0) {
            for (int k = 0; k <= half; k++) {
                double f = k * fs / fftSize;
                magnitude[k] *= Math.pow(10.0, curve.gainDB(f) / 20.0);
            }
        }

        double[] allpassPhase = new double[half + 1];
        for (int k = 0; k <= half; k++) {
            // The arbitrary phase curve is added after atan2, so the summed phase can go beyond
            // plus or minus pi.
            allpassPhase[k] = Math.atan2(apIm[k], apRe[k]) + phaseEQPhase[k];
        }

        // Arbitrary phase curve: degrees -> radians, straight into the allpass phase.
        if (phase != null && phase.enabled() && phase.frequencies().length > 0) {
            for (int k = 0; k <= half; k++) {
                double f = k * fs / fftSize;
                allpassPhase[k] += phase.degrees(f) * Math.PI / 180.0;
            }
        }

        double[] minPhase = minimumPhase(magnitude, fftSize, minPhaseOversample);
        double[] frequencies = new double[half + 1];
        for (int k = 0; k <= half; k++) frequencies[k] = k * fs / fftSize;
        return new Grid(fftSize, frequencies, magnitude, allpassPhase, minPhase);
    }

    /**
     * Minimum phase of a magnitude grid: cepstral folding of the
     * log-magnitude on an oversampled grid, sampled back at the grid bins.
     */
    static double[] minimumPhase(double[] magnitude, int fftSize, int oversample) {
        int half = fftSize / 2;
        // A magnitude array that does not match the grid gives an all-zero phase.
        if (magnitude.length != half + 1) return new double[half + 1];
        int os = Math.max(oversample, 1);
        int osFFT = fftSize * os;
        int osHalf = osFFT / 2;
        RealFFT fft = new RealFFT(osFFT);

        double[] logM = new double[osHalf + 1];
        for (int j = 0; j <= osHalf; j++) {
            // Linearly interpolates between grid bins; with os 4, index j = 6 gives x = 1.5, the
            // average of bins 1 and 2, and i0 and i1 are clamped at the Nyquist bin.
            double x = (double) j / os;
            int i0 = Math.min((int) x, half);
            int i1 = Math.min(i0 + 1, half);
            double t = x - i0;
            double m = magnitude[i0] * (1.0 - t) + magnitude[i1] * t;
            logM[j] = Math.log(Math.max(m, 1e-10));
        }
        // Fold the real cepstrum onto positive quefrencies.
        double[] cepstrum = fft.inverse(logM, new double[osHalf + 1]);
        // Doubles positive quefrencies, keeps 0 and osHalf as they are, and zeroes the negative
        // half, giving the causal cepstrum whose spectrum's imaginary part is the minimum phase.
        for (int n = 1; n < osHalf; n++) cepstrum[n] *= 2.0;
        for (int n = osHalf + 1; n < osFFT; n++) cepstrum[n] = 0.0;
        double[][] spec = fft.forward(cepstrum);

        double[] phase = new double[half + 1];
        for (int k = 0; k <= half; k++) {
            // Grid bin k is read at oversampled bin k * os, clamped to osHalf.
            phase[k] = spec[1][Math.min(k * os, osHalf)];
        }
        return phase;
    }

    // ── Windows ─────────────────────────────────────────────────────────

    static double windowValue(WindowType type, double x, double kaiserBeta) {
        // x is 0 at a kernel edge and 1 at the delay peak; Hann and Blackman both give 0 at x = 0
        // and 1 at x = 1.
        double xc = Math.min(Math.max(x, 0.0), 1.0);
        switch (type) {
            case RECTANGULAR:
                return 1.0;
            case HANN:
                return 0.5 - 0.5 * Math.cos(Math.PI * xc);
            case BLACKMAN:
                return 0.42 - 0.5 * Math.cos(Math.PI * xc) + 0.08 * Math.cos(2.0 * Math.PI * xc);
            case TUKEY25: {
                double alpha = 0.25;
                // Tukey rises over the outer 25 percent of each side and stays at 1 elsewhere.
                if (xc >= alpha) return 1.0;
                return 0.5 - 0.5 * Math.cos(Math.PI * xc / alpha);
            }
            case KAISER: {
                // r is the distance from the peak; the result is 1 at the peak and 1/I0(beta) at
                // the edge.
                double r = 1.0 - xc;
                double arg = kaiserBeta * Math.sqrt(1.0 - r * r);
                return besselI0(arg) / besselI0(kaiserBeta);
            }
        }
        // Any window type not listed above leaves the kernel unchanged.
        return 1.0;
    }

    static double besselI0(double x) {
        double sum = 1.0;
        double term = 1.0;
        double half = x / 2.0;
        // Power series with term ratio (x/2k)^2; it stops once a term drops below 1e-12 of the
        // sum, or after 10000 terms. For x = 0 it returns 1.
        for (double k = 1; k < 10_000; k += 1) {
            term *= (half / k) * (half / k);
            sum += term;
            if (term < 1e-12 * sum) break;
        }
        return sum;
    }

    /**
     * Applies the window asymmetrically around the delay: the rising half
     * spans the taps up to the delay, the falling half the taps after it.
     */
    static void applyWindow(float[] h, WindowType type, int delay, double kaiserBeta) {
        if (type == WindowType.RECTANGULAR || h.length == 0) return;
        int n = h.length;
        // Example with n = 8 and delay 2: taps 0 to 2 get x = 0, 0.5 and 1; the right side spans 5
        // taps, so tap 3 gets 0.8 and tap 7 gets 0. An out-of-range delay is clamped to 0 through
        // n - 1.
        int d = Math.min(Math.max(delay, 0), n - 1);
        int rightLen = n - 1 - d;
        for (int i = 0; i < n; i++) {
            double x;
            if (i <= d) {
                x = d > 0 ? i / (double) d : 1.0;
            } else {
                x = rightLen > 0 ? (n - 1 - i) / (double) rightLen : 1.0;
            }
            h[i] *= (float) windowValue(type, x, kaiserBeta);
        }
    }

    private static double clamp01(double v) {
        return Math.min(Math.max(v, 0.0), 1.0);
    }
}
