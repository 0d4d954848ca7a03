/*
 * Builds biquad coefficient sets and evaluates their frequency response. rbj produces a
 * second-order section for each band type, and firstOrder produces a first-order low-pass or
 * high-pass section. Both clamp the sample rate and frequency the same way before designing. The
 * coefficients are stored without dividing by a0, so response and magnitude take a0 into the
 * division. They evaluate the filter at omega, in radians per sample.
 */
package nu.jaldavel.firdesign.core;

/**
 * Biquad coefficients. Either second order
 * (b0, b1, b2, a0, a1, a2) or first order (b0, b1, b2 = 0, a0 = 1, a1, a2 = 0).
 */
public record BiquadCoefficients(
        double b0, double b1, double b2,
        double a0, double a1, double a2) {

    /**
     * Audio-EQ-Cookbook (RBJ) design under the bilinear transform.
     *
     * @param frequency center/corner/cutoff (Hz)
     * @param gainDB     boost/cut in dB, clamped to ±40 dB
     * @param q          quality factor; values ≤ 0 fall back to 0.05
     */
    public static BiquadCoefficients rbj(
            BandType type, double frequency, double gainDB, double q, double sampleRate) {
        // The sample rate is at least 8 Hz, and the frequency is kept within 1 Hz to 95% of
        // Nyquist. For example, fs 48000 with a request for 30000 Hz gives f0 = 22800.
        double fs = Math.max(sampleRate, 8.0);
        double f0 = Math.min(Math.max(frequency, 1.0), fs / 2.0 * 0.95);
        // A NaN q also fails q > 0, so it falls back to 0.05 as well.
        double qc = q > 0 ? Math.max(q, 0.05) : 0.05;
        double w0 = 2.0 * Math.PI * f0 / fs;
        double cosW0 = Math.cos(w0);
        double sinW0 = Math.sin(w0);
        double alpha = sinW0 / (2.0 * qc);
        double gain = Limits.clampSymmetric(gainDB, Limits.BAND_GAIN_DB);
        // A is the square root of the linear gain. For example, +6 dB gives A = 10^0.15 ≈ 1.413,
        // and 0 dB gives A = 1, which makes the peak and shelf cases flat.
        double A = Math.pow(10.0, gain / 40.0);
        double sqrtA = Math.sqrt(Math.max(A, 0.0));

        return switch (type) {
            case PEAK -> new BiquadCoefficients(
                    1 + alpha * A, -2 * cosW0, 1 - alpha * A,
                    1 + alpha / A, -2 * cosW0, 1 - alpha / A);
            case LOW_SHELF -> {
                double s = 2 * sqrtA * alpha;
                yield new BiquadCoefficients(
                        A * ((A + 1) - (A - 1) * cosW0 + s),
                        2 * A * ((A - 1) - (A + 1) * cosW0),
                        A * ((A + 1) - (A - 1) * cosW0 - s),
                        (A + 1) + (A - 1) * cosW0 + s,
                        -2 * ((A - 1) + (A + 1) * cosW0),
                        (A + 1) + (A - 1) * cosW0 - s);
            }
            case HIGH_SHELF -> {
                double s = 2 * sqrtA * alpha;
                yield new BiquadCoefficients(
                        A * ((A + 1) + (A - 1) * cosW0 + s),
                        -2 * A * ((A - 1) + (A + 1) * cosW0),
                        A * ((A + 1) + (A - 1) * cosW0 - s),
                        (A + 1) - (A - 1) * cosW0 + s,
                        2 * ((A - 1) - (A + 1) * cosW0),
                        (A + 1) - (A - 1) * cosW0 - s);
            }
            case LOW_PASS -> new BiquadCoefficients(
                    (1 - cosW0) / 2, 1 - cosW0, (1 - cosW0) / 2,
                    1 + alpha, -2 * cosW0, 1 - alpha);
            case HIGH_PASS -> new BiquadCoefficients(
                    (1 + cosW0) / 2, -(1 + cosW0), (1 + cosW0) / 2,
                    1 + alpha, -2 * cosW0, 1 - alpha);
            case ALL_PASS -> new BiquadCoefficients(
                    1 - alpha, -2 * cosW0, 1 + alpha,
                    1 + alpha, -2 * cosW0, 1 - alpha);
            // Both of these types yield an identity section, so H = 1 at every frequency.
            case PHASE_EQ, LINEARIZE -> new BiquadCoefficients(1, 0, 0, 1, 0, 0);
        };
    }

    /** First-order bilinear-transform low/high-pass — building block for odd-order cascades. */
    public static BiquadCoefficients firstOrder(BandType type, double frequency, double sampleRate) {
        double fs = Math.max(sampleRate, 8.0);
        double f0 = Math.min(Math.max(frequency, 1.0), fs / 2.0 * 0.95);
        // This is the bilinear-transform prewarp. For example, f0 = 12000 at fs = 48000 gives k =
        // tan(π/4) = 1 and a1 = 0. The low-pass is then b0 = b1 = 0.5.
        double k = Math.tan(Math.PI * f0 / fs);
        double a1 = (k - 1) / (k + 1);
        // Any type other than HIGH_PASS gets the low-pass section.
        return (type == BandType.HIGH_PASS)
                ? new BiquadCoefficients(1 / (k + 1), -1 / (k + 1), 0, 1, a1, 0)
                : new BiquadCoefficients(k / (k + 1), k / (k + 1), 0, 1, a1, 0);
    }

    /** Complex frequency response H(e^jw). */
    public Complex response(double omega) {
        // These are the real and imaginary parts of z⁻¹ = e^(−jω) and z⁻² = e^(−j2ω), which is why
        // the sines are negated.
        double c1 = Math.cos(omega), s1 = -Math.sin(omega);
        double c2 = Math.cos(2 * omega), s2 = -Math.sin(2 * omega);
        double numRe = b0 + b1 * c1 + b2 * c2, numIm = b1 * s1 + b2 * s2;
        double denRe = a0 + a1 * c1 + a2 * c2, denIm = a1 * s1 + a2 * s2;
        double denMag2 = denRe * denRe + denIm * denIm;
        // The division is done as num·conj(den)/|den|². A denominator whose squared magnitude is
        // 1e-300 or less yields ONE rather than dividing.
        return denMag2 > 1e-300
                ? new Complex(
                        (numRe * denRe + numIm * denIm) / denMag2,
                        (numIm * denRe - numRe * denIm) / denMag2)
                : Complex.ONE;
    }

    /** |H(e^jw)| at a single frequency. */
    public double magnitude(double omega) {
        double c1 = Math.cos(omega), s1 = -Math.sin(omega);
        double c2 = Math.cos(2 * omega), s2 = -Math.sin(2 * omega);
        double numRe = b0 + b1 * c1 + b2 * c2, numIm = b1 * s1 + b2 * s2;
        double denRe = a0 + a1 * c1 + a2 * c2, denIm = a1 * s1 + a2 * s2;
        // Unlike response, a zero denominator here yields 0.
        double d = Math.hypot(denRe, denIm);
        return d > 0 ? Math.hypot(numRe, numIm) / d : 0;
    }
}
