package nu.jaldavel.shared;

import java.util.Arrays;

/**
 * FFT of a real signal of fixed power-of-two length, computed with an in-place radix-2 complex
 * transform.
 *
 * <p>Output convention ({@code X[k] = sum x[n] e^(-i 2 pi k n / N)}):
 * <ul>
 *   <li>forward returns bins 0..N/2 as {real[], imag[]} of length N/2 + 1;</li>
 *   <li>bins 0 and N/2 are purely real ({@code imag == 0} exactly);</li>
 *   <li>no scaling is applied: bin 0 holds the plain DC sum.</li>
 * </ul>
 *
 * <p>Inverse takes bins 0..N/2 back, mirrors them by conjugate symmetry and returns the real
 * signal scaled by 1/N; the imaginary parts of bins 0 and N/2 are ignored.
 */
public final class RealFFT {

    /** Signal length (real samples) this instance transforms. */
    public final int size;

    /** Twiddles e^(-i 2 pi k / size), k < size/2. */
    private final double[] cosT;
    private final double[] sinT;

    public RealFFT(int size) {
        if (size < 8 || (size & (size - 1)) != 0) {
            throw new IllegalArgumentException(
                    "RealFFT size must be a power of two >= 8, got " + size);
        }
        this.size = size;
        int half = size / 2;
        cosT = new double[half];
        sinT = new double[half];
        for (int k = 0; k < half; k++) {
            double angle = -2 * Math.PI * k / size;
            cosT[k] = Math.cos(angle);
            sinT[k] = Math.sin(angle);
        }
    }

    /**
     * Forward transform. Input shorter than {@code size} is zero-padded; samples beyond
     * {@code size} are ignored.
     *
     * @return {real[], imag[]} of length size/2 + 1, bins 0..size/2
     */
    public double[][] forward(double[] signal) {
        int half = size / 2;
        double[] fullRe = new double[size];
        double[] fullIm = new double[size];
        int copy = Math.min(signal.length, size);
        System.arraycopy(signal, 0, fullRe, 0, copy);
        transform(fullRe, fullIm, false);

        double[] outRe = new double[half + 1];
        double[] outIm = new double[half + 1];
        for (int k = 0; k <= half; k++) {
            outRe[k] = fullRe[k];
            outIm[k] = fullIm[k];
        }
        // DC and Nyquist are exactly real by construction of a real signal; kill the rounding dust.
        outIm[0] = 0.0;
        outIm[half] = 0.0;
        return new double[][] {outRe, outIm};
    }

    /**
     * Forward transform into caller-provided buffers — the allocation-free variant. Same padding
     * as {@link #forward(double[])}; {@code re}/{@code im} must be length {@code size} and receive
     * the full spectrum, of which bins 0..size/2 are the one-sided part.
     */
    public void forward(double[] signal, double[] re, double[] im) {
        if (re.length != size || im.length != size) {
            throw new IllegalArgumentException("re/im must have length " + size);
        }
        int copy = Math.min(signal.length, size);
        System.arraycopy(signal, 0, re, 0, copy);
        Arrays.fill(re, copy, size, 0.0);
        Arrays.fill(im, 0.0);
        transform(re, im, false);
        im[0] = 0.0;
        im[size / 2] = 0.0;
    }

    /**
     * Inverse transform: rebuilds the real signal from bins (length size/2 + 1, same convention
     * as {@link #forward}).
     */
    public double[] inverse(double[] re, double[] im) {
        int half = size / 2;
        double[] fullRe = new double[size];
        double[] fullIm = new double[size];
        // Bins 0..half in, the rest mirrored by conjugate symmetry, then a size-point complex transform.
        fullRe[0] = re.length > 0 ? re[0] : 0.0;  // DC, zero imaginary by convention
        for (int k = 1; k < half; k++) {
            fullRe[k] = k < re.length ? re[k] : 0.0;
            fullIm[k] = k < im.length ? im[k] : 0.0;
        }
        fullRe[half] = half < re.length ? re[half] : 0.0;
        for (int k = half + 1; k < size; k++) {  // conjugate mirror
            fullRe[k] = fullRe[size - k];
            fullIm[k] = -fullIm[size - k];
        }
        transform(fullRe, fullIm, true);  // unscaled inverse, scaled by 1/size below
        double scale = 1.0 / size;
        double[] out = new double[size];
        for (int i = 0; i < size; i++) out[i] = fullRe[i] * scale;
        return out;
    }

    /** In-place radix-2 complex FFT; {@code inverse} conjugates the twiddles and does not scale. */
    private void transform(double[] re, double[] im, boolean inverse) {
        int n = re.length;
        // Bit-reversal permutation.
        int j = 0;
        for (int i = 1; i < n; i++) {
            int bit = n >> 1;
            while ((j & bit) != 0) {
                j ^= bit;
                bit >>= 1;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        // Butterflies, doubling the span each pass.
        for (int len = 2; len <= n; len <<= 1) {
            int halfLen = len >> 1;
            int step = n / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < halfLen; k++) {
                    int tw = k * step;
                    double wr = cosT[tw];
                    double wi = inverse ? -sinT[tw] : sinT[tw];
                    int a = i + k;
                    int b = a + halfLen;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }
}
