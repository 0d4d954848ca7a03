package nu.jaldavel.firdesign.core;

/** Generic signal-processing utilities. */
public final class DSPMath {

    private DSPMath() {}

    /** Smallest power of two ≥ n (n ≤ 1 → 1). */
    public static int nextPowerOfTwo(int n) {
        if (n <= 1) return 1;
        int p = 1;
        while (p < n) p <<= 1;
        return p;
    }

    /** Unwraps a sampled phase curve: add/subtract 2π so consecutive samples differ by under π. */
    public static double[] unwrapPhase(double[] phase) {
        if (phase.length <= 1) return phase.clone();
        double[] out = phase.clone();
        double offset = 0;
        for (int i = 1; i < phase.length; i++) {
            double d = phase[i] - phase[i - 1];
            // Loops handle jumps beyond 3π; offset carries every earlier correction forward.
            while (d > Math.PI) { d -= 2 * Math.PI; offset -= 2 * Math.PI; }
            while (d < -Math.PI) { d += 2 * Math.PI; offset += 2 * Math.PI; }
            out[i] = phase[i] + offset;
        }
        return out;
    }

    /**
     * Linear interpolation in log-x between the nearest samples. Values outside
     * the sampled range clamp to the nearest end.
     * Precondition: xs is ascending.
     */
    public static double logInterp(double x, double[] xs, double[] ys) {
        int count = Math.min(xs.length, ys.length);
        if (count == 0) return 0;
        if (count == 1) return ys[0];
        if (x <= xs[0]) return ys[0];
        if (x >= xs[count - 1]) return ys[count - 1];
        int lo = 0, hi = count - 1;
        while (hi - lo > 1) {
            int mid = (lo + hi) / 2;
            // Keeps xs[lo] <= x < xs[hi]; the end checks above make both true from the start.
            if (xs[mid] <= x) lo = mid; else hi = mid;
        }
        double x1 = xs[lo], x2 = xs[hi];
        // Duplicate xs would divide by zero and nonpositive xs have no logarithm, so both fall
        // back to the lower sample.
        if (!(x2 > x1 && x1 > 0)) return ys[lo];
        // Example: x=100 between 10 and 1000 gives t=0.5.
        double t = Math.log(x / x1) / Math.log(x2 / x1);
        return ys[lo] + (ys[hi] - ys[lo]) * t;
    }
}
