package nu.jaldavel.shared.ui;

/** Log-axis zoom math for a frequency chart — pure functions over the viewport span
 *  (range clamp, min-span floor, anchored zoom, pan clamp). Stateless; the caller owns live state
 *  and feeds it back in. */
public final class FreqAxis {
    private FreqAxis() {}

    public static final double MIN_HZ = 1.0;
    public static final double MAX_HZ = 96000.0;
    public static final double MIN_RATIO = 1.05;   // minimum visible span as a frequency ratio
    private static final double LOG_MIN = Math.log10(MIN_HZ);
    private static final double LOG_MAX = Math.log10(MAX_HZ);
    private static final double MIN_DECADES = Math.log10(MIN_RATIO);

    public static double clampHz(double f) { return Math.max(MIN_HZ, Math.min(MAX_HZ, f)); }

    /** True when [fromHz, toHz] is a usable viewport span (positive, ordered, finite). */
    public static boolean valid(double fromHz, double toHz) {
        return fromHz > 0 && toHz > fromHz && Double.isFinite(toHz);
    }

    /** Settles [fromHz, toHz] into the allowed range. null when the span is not valid. */
    public static double[] clamped(double fromHz, double toHz) {
        if (!valid(fromHz, toHz)) return null;
        return settle(Math.log10(clampHz(fromHz)), Math.log10(clampHz(toHz)));
    }

    /** Box zoom: the x range spanned by [x0, x1] (pixel-x) becomes the new viewport, relative to the
     *  x→Hz mapping in force at entry (caller passes its recorded from/to/width). null ⇒ abandon. */
    public static double[] boxZoom(double x0, double x1, double fromHz, double toHz, double width) {
        if (ChartZoom.thin(x1 - x0) || !valid(fromHz, toHz) || !(width > 0)) return null;
        double f0 = clampHz(ChartKit.fForX(x0, fromHz, toHz, width));
        double f1 = clampHz(ChartKit.fForX(x1, fromHz, toHz, width));
        if (!(f1 > f0)) return null;
        return settle(Math.log10(f0), Math.log10(f1));
    }

    /** Scroll zoom anchored at pixel-x {@code xPx}. */
    public static double[] zoomed(double fromHz, double toHz, double xPx, double factor, double width) {
        if (!valid(fromHz, toHz) || !(width > 0)) return null;
        double anchor = Math.log10(clampHz(ChartKit.fForX(xPx, fromHz, toHz, width))); // anchor stays put
        double[] z = AxisGutter.zoomedSpan(
                Math.log10(toHz), Math.log10(fromHz), anchor, factor, MIN_DECADES, LOG_MAX - LOG_MIN);
        return settle(z[1], z[0]);
    }

    /** Horizontal pan by a pixel delta; the span is preserved and the viewport clamps to the
     *  full [MIN_HZ, MAX_HZ] range at the ends. */
    public static double[] panned(double fromHz, double toHz, double deltaPx, double width) {
        if (!valid(fromHz, toHz) || !(width > 0)) return null;
        double[] p = AxisGutter.pannedSpan(Math.log10(toHz), Math.log10(fromHz), -deltaPx, width);
        return settle(p[1], p[0]);
    }

    private static double[] settle(double lo, double hi) {
        if (!(hi > lo) || !Double.isFinite(lo) || !Double.isFinite(hi)) return null;
        if (hi - lo < MIN_DECADES) {                          // too tight to see — hold the floor
            double mid = (lo + hi) / 2;
            lo = mid - MIN_DECADES / 2;
            hi = mid + MIN_DECADES / 2;
        }
        if (hi - lo >= LOG_MAX - LOG_MIN) return new double[]{MIN_HZ, MAX_HZ}; // span ≥ full range
        if (lo < LOG_MIN) { hi += LOG_MIN - lo; lo = LOG_MIN; }             // clamp to the limits, same width
        if (hi > LOG_MAX) { lo -= hi - LOG_MAX; hi = LOG_MAX; }
        return new double[]{Math.pow(10, lo), Math.pow(10, hi)};
    }
}
