package nu.jaldavel.shared;

/** Window functions applied to an impulse in place. Shapes are evaluated in {@code double}; only
 *  the final per-sample multiply rounds to float. */
public final class Window {
    private Window() {}

    /** Window shape at position {@code x} (clamped to [0,1]), reaching 1 at {@code x = 1};
     *  {@code kaiserBeta} is used by Kaiser only. */
    public static double value(WindowType type, double x, double kaiserBeta) {
        // Clamping means a position outside [0,1] gets the shape's end value, so callers need not
        // range-check x.
        double xc = Math.min(Math.max(x, 0.0), 1.0);
        switch (type) {
            case RECTANGULAR:
                return 1.0;
            case HANN:
                return 0.5 - 0.5 * Math.cos(Math.PI * xc);
            case BLACKMAN:
                return 0.42 - 0.5 * Math.cos(Math.PI * xc) + 0.08 * Math.cos(2.0 * Math.PI * xc);
            case TUKEY25:
                return tukey(xc, 0.25);
            case TUKEY50:
                return tukey(xc, 0.5);
            case TUKEY75:
                return tukey(xc, 0.75);
            case KAISER: {
                // Measuring from the peak makes x = 1 give arg = beta and a ratio of 1, while x =
                // 0 gives arg = 0 and 1/I0(beta).
                double r = 1.0 - xc;
                double arg = kaiserBeta * Math.sqrt(1.0 - r * r);
                return besselI0(arg) / besselI0(kaiserBeta);
            }
            default:
                return 1.0;
        }
    }

    private static double tukey(double x, double alpha) {
        // Flat at 1 from alpha upward. Below alpha it is a half-cosine from 0 up to 1, so with
        // alpha 0.25, x = 0.125 gives 0.5.
        if (x >= alpha) return 1.0;
        return 0.5 - 0.5 * Math.cos(Math.PI * x / alpha);
    }

    /** Modified Bessel I0 via its even power series, summed until a term falls below 1e-12 of the
     *  total. */
    private static double besselI0(double x) {
        double sum = 1.0;
        double term = 1.0;
        double half = x / 2.0;
        // Each term is the previous one times (x/2k)^2. The 10000 cap only bounds the loop if the
        // tolerance is never reached.
        for (double k = 1.0; k < 10000.0; k += 1.0) {
            term *= (half / k) * (half / k);
            sum += term;
            if (term < 1e-12 * sum) break;
        }
        return sum;
    }

    /** Multiplies {@code h} in place by the window, rising from the ends to its peak of 1 at the
     *  (clamped) {@code delay} index. A rectangular window or an empty array leaves {@code h}
     *  unchanged. */
    public static void apply(float[] h, WindowType type, int delay, double kaiserBeta) {
        if (type == WindowType.RECTANGULAR || h.length == 0) return;
        final int n = h.length;
        // A delay outside the array puts the peak at the nearest end, so one side gets the whole
        // taper.
        final int peak = Math.min(Math.max(delay, 0), n - 1);
        final int rightLen = n - 1 - peak;
        for (int i = 0; i < n; i++) {
            double x;
            if (i <= peak) {
                // With n = 5 and peak = 2 the left side gets x = 0, 0.5, 1 and the right side gets
                // 0.5, 0. An empty side uses x = 1 so it never divides by zero.
                x = peak > 0 ? (double) i / peak : 1.0;
            } else {
                x = rightLen > 0 ? (double) (n - 1 - i) / rightLen : 1.0;
            }
            h[i] *= (float) value(type, x, kaiserBeta);
        }
    }
}
