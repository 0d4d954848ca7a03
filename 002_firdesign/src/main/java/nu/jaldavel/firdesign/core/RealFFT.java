package nu.jaldavel.firdesign.core;

/** Iterative radix-2 Cooley-Tukey FFT with twiddles cached at construction.
 *
 *  Real samples are transformed through a full-size complex FFT held in separate
 *  real and imaginary arrays. `size` is the real FFT frame length N.
 *
 *  Sign convention: forward uses e^(−i·2πkn/N), inverse e^(+i·2πkn/N). The inverse
 *  is scaled by 1/N. */
public final class RealFFT {

    public final int size;

    private final double[] cosT;
    private final double[] sinT;

    public RealFFT(int size) {
        if (size < 8 || (size & (size - 1)) != 0) {
            throw new IllegalArgumentException("RealFFT size must be a power of two >= 8, got " + size);
        }
        this.size = size;
        int half = size / 2;
        cosT = new double[half];
        sinT = new double[half];
        for (int i = 0; i < half; i++) {
            double a = -2.0 * Math.PI * i / size;
            cosT[i] = Math.cos(a);
            sinT[i] = Math.sin(a); // forward sign
        }
    }

    /** Transform `signal` (real, length N, zero-padded if shorter, truncated if longer)
     *  into the half spectrum. Output arrays have `N/2 + 1` bins:
     *    re[k] = cos amplitude of bin k
     *    im[k] = sin amplitude of bin k
     *  Bins 0 and N/2 have im[k] = 0 (required for real signals). */
    public double[][] forward(double[] signal) {
        int n = size;
        int half = n / 2;
        double[] re = new double[n];
        double[] im = new double[n];
        int copy = Math.min(signal.length, n);
        System.arraycopy(signal, 0, re, 0, copy);
        transform(re, im, false);
        double[] outRe = new double[half + 1];
        double[] outIm = new double[half + 1];
        for (int k = 0; k <= half; k++) {
            outRe[k] = re[k];
            outIm[k] = im[k];
        }
        // Bins 0 and N/2 are guaranteed real for real input; zero im explicitly — the
        // standard complex butterfly leaves tiny FP residuals there.
        outIm[0] = 0;
        outIm[half] = 0;
        return new double[][] { outRe, outIm };
    }

    /** Inverse transform: take a half spectrum of `N/2 + 1` (re, im) pairs and return
     *  a real signal of length `N`, scaled by 1/N. Missing bins count as zero. */
    public double[] inverse(double[] re, double[] im) {
        int n = size;
        int half = n / 2;
        // Rebuild the full conjugate-symmetric spectrum: Y[N-k] = conj(Y[k]) for k in [1, N/2-1].
        double[] xr = new double[n];
        double[] xi = new double[n];
        xr[0] = re.length > 0 ? re[0] : 0;
        for (int k = 1; k < half; k++) {
            xr[k] = k < re.length ? re[k] : 0;
            xi[k] = k < im.length ? im[k] : 0;
        }
        xr[half] = half < re.length ? re[half] : 0;
        for (int k = half + 1; k < n; k++) {
            xr[k] = xr[n - k];
            xi[k] = -xi[n - k];
        }
        transform(xr, xi, true);
        double scale = 1.0 / n;
        double[] out = new double[n];
        for (int i = 0; i < n; i++) out[i] = xr[i] * scale;
        return out;
    }

    /** In-place iterative Cooley-Tukey. Bit-reverse permutation then log2(N) butterfly
     *  passes. Uses the cached twiddle factors. */
    private void transform(double[] re, double[] im, boolean inverse) {
        int n = re.length;
        // Bit-reverse permutation.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            while ((j & bit) != 0) { j ^= bit; bit >>= 1; }
            j ^= bit;
            if (i < j) {
                double t;
                t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        // Butterfly passes.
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
                    re[b] = re[a] - xr; im[b] = im[a] - xi;
                    re[a] = re[a] + xr; im[a] = im[a] + xi;
                }
            }
        }
    }
}
