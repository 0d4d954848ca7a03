package nu.jaldavel.shared;

/**
 * A radix-2 FFT for real-input buffers, returning the standard {@code size/2 + 1}
 * non-redundant bins (DC, the bins between, and Nyquist).
 */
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
            sinT[i] = Math.sin(a);
        }
    }

    /**
     * Forward real FFT (no normalisation). The input is zero-padded or truncated to
     * {@link #size}; bin {@code 0} is DC and bin {@code size/2} is Nyquist.
     */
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
        // The DC (k=0) and Nyquist (k=N/2) bins are purely real for a real-valued input — any
        // remaining imaginary part is round-off, so it is zeroed.
        outIm[0] = 0.0;
        outIm[half] = 0.0;
        return new double[][]{outRe, outIm};
    }

    /** Inverse of {@link #forward}, normalised by {@code 1/size} so it round-trips a {@link #forward} of a real signal. */
    public double[] inverse(double[] re, double[] im) {
        int n = size;
        int half = n / 2;
        double[] xr = new double[n];
        double[] xi = new double[n];
        xr[0] = re.length > 0 ? re[0] : 0.0;
        for (int k = 1; k < half; k++) {
            xr[k] = k < re.length ? re[k] : 0.0;
            xi[k] = k < im.length ? im[k] : 0.0;
        }
        xr[half] = half < re.length ? re[half] : 0.0;
        for (int k = half + 1; k < n; k++) {
            xr[k] = xr[n - k];
            xi[k] = -xi[n - k];
        }
        transform(xr, xi, true);
        double s = 1.0 / n;
        double[] out = new double[n];
        for (int i = 0; i < n; i++) out[i] = xr[i] * s;
        return out;
    }

    private void transform(double[] re, double[] im, boolean inverse) {
        int n = re.length;
        int j = 0;
        for (int i = 1; i < n; i++) {
            int bit = n >> 1;
            while ((j & bit) != 0) {
                j ^= bit;
                bit >>= 1;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            int halfLen = len >> 1;
            int step = n / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < halfLen; k++) {
                    int tw = k * step;
                    double wr = cosT[tw];
                    double wi = inverse ? -sinT[tw] : sinT[tw];
                    int a = i + k, b = a + halfLen;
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
