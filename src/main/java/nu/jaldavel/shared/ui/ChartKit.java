package nu.jaldavel.shared.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleFunction;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * Drawing kit shared by the {@link CanvasChart} charts: the dark palette, the
 * log-frequency x mapping, the linear value y mapping, the grids and the hover
 * crosshair with its readout box.
 */
public final class ChartKit {
    private ChartKit() {}

    public static final Color BG = Color.web("#1b1e23");
    public static final Color GRID = Color.web("#2b3038");
    public static final Color ZERO = Color.web("#4a525e");
    public static final Color AXIS_TEXT = Color.web("#8a929e");

    /** Line dash patterns: dashed (ideal, correction) and dotted (house curve). */
    public static final double[] DASH = {6, 4};
    public static final double[] DOT = {2, 3};

    private static final Color CROSSHAIR = Color.web("#ffffff", 0.25);
    private static final Color READOUT_BG = Color.web("#000000", 0.6);
    private static final double MIN_LABEL_GAP_PX = 34;   // between frequency-axis labels

    /** A colour as CSS text ({@code "#4aa3ff"}), for legend chips and panes. */
    public static String toRgb(Color c) {
        return String.format(Locale.ROOT, "#%02x%02x%02x", (int) Math.round(c.getRed() * 255),
                (int) Math.round(c.getGreen() * 255), (int) Math.round(c.getBlue() * 255));
    }

    /** Pixel-x of frequency {@code f} on a log axis from {@code fMin} to {@code fMax} over {@code w} px. */
    public static double xFor(double f, double fMin, double fMax, double w) {
        return Math.log(f / fMin) / Math.log(fMax / fMin) * w;
    }

    /** Frequency at pixel-x {@code x}; the inverse of {@link #xFor}. */
    public static double fForX(double x, double fMin, double fMax, double w) {
        return fMin * Math.pow(fMax / fMin, x / w);
    }

    /** Pixel-y of value {@code v} on a linear axis with {@code top} at y = 0 and {@code bot} at y = h. */
    public static double yVal(double v, double top, double bot, double h) {
        return h - (v - bot) / (top - bot) * h;
    }

    /** Value at pixel-y {@code y}; the inverse of {@link #yVal}. */
    public static double valForY(double y, double top, double bot, double h) {
        return top - y / h * (top - bot);
    }

    /** Keeps a pixel-y on the plot, so an off-scale curve runs along its edge. */
    public static double clampY(double y, double h) {
        return Math.max(0, Math.min(h, y));
    }

    /**
     * {@code vals} at frequency {@code f}, linearly interpolated between the
     * ascending {@code freqs}; held at the end values outside them.
     */
    public static double valueAt(double[] freqs, double[] vals, double f) {
        int n = Math.min(freqs.length, vals.length);
        if (n == 0) return Double.NaN;
        if (f <= freqs[0]) return vals[0];
        if (f >= freqs[n - 1]) return vals[n - 1];
        int i = Arrays.binarySearch(freqs, 0, n, f);
        if (i >= 0) return vals[i];
        int hi = -i - 1, lo = hi - 1;
        double t = (f - freqs[lo]) / (freqs[hi] - freqs[lo]);
        return vals[lo] + t * (vals[hi] - vals[lo]);
    }

    /** Wraps an angle in degrees into (−180, 180]. */
    public static double wrap180(double deg) {
        double d = deg % 360.0;
        if (d > 180.0) d -= 360.0;
        if (d <= -180.0) d += 360.0;
        return d;
    }

    /** The highest finite level in {@code db}; {@code -Infinity} when there is none. */
    public static double peakDb(double[] db) {
        double peak = Double.NEGATIVE_INFINITY;
        for (double v : db) {
            if (Double.isFinite(v)) peak = Math.max(peak, v);
        }
        return peak;
    }

    /** Crosshair label of a frequency: {@code "250 Hz"}, {@code "1.25 kHz"}. */
    public static String freqLabel(double f) {
        return f >= 1000 ? String.format(Locale.ROOT, "%.2f kHz", f / 1000.0)
                : String.format(Locale.ROOT, "%.0f Hz", f);
    }

    /**
     * Horizontal grid of {@code rows} equal steps from {@code bot} to {@code top},
     * the zero line brighter, each line labelled at the left edge.
     */
    public static void drawValueGrid(GraphicsContext g, double w, double h, double top, double bot,
                                     int rows, DoubleFunction<String> fmt) {
        for (int i = 0; i <= rows; i++) {
            double val = bot + (top - bot) * i / rows;
            double y = yVal(val, top, bot, h);
            boolean zero = Math.abs(val) < Math.abs(top - bot) * 0.001;
            g.setStroke(zero ? ZERO : GRID);
            g.setLineWidth(zero ? 1.3 : 1.0);
            g.strokeLine(0, y, w, y);
            g.setFill(AXIS_TEXT);
            g.fillText(fmt.apply(val), 3, y - 2);
        }
    }

    /**
     * Vertical log-frequency grid: a line at each 1…9 × 10ⁿ Hz in view (at each
     * 1-2-5 linear step when zoomed in closer than that), labelled along the bottom
     * edge; a wide view labels only the 1, 2 and 5 lines, and labels never crowd.
     */
    public static void drawFreqGrid(GraphicsContext g, double fMin, double fMax, double w, double h) {
        if (!(fMin > 0) || !(fMax > fMin) || !(w > 0)) return;
        double step = niceStep((fMax - fMin) / 6);
        boolean linear = step < Math.pow(10, Math.floor(Math.log10(fMin)));
        boolean wide = Math.log10(fMax / fMin) > 1.5;
        List<Double> ticks = new ArrayList<>();
        if (linear) {
            for (double f = Math.ceil(fMin / step) * step; f <= fMax; f += step) ticks.add(f);
        } else {
            for (double p = Math.pow(10, Math.floor(Math.log10(fMin))); p <= fMax; p *= 10) {
                for (int m = 1; m <= 9; m++) {
                    if (m * p >= fMin && m * p <= fMax) ticks.add(m * p);
                }
            }
        }
        g.setStroke(GRID);
        g.setLineWidth(1);
        g.setFill(AXIS_TEXT);
        double lastLabel = 20 - MIN_LABEL_GAP_PX;   // clear of the value labels at the left edge
        for (double f : ticks) {
            double x = xFor(f, fMin, fMax, w);
            g.strokeLine(x, 0, x, h);
            long m = Math.round(f / Math.pow(10, Math.floor(Math.log10(f) + 1e-9)));
            boolean labelled = linear || !wide || m == 1 || m == 2 || m == 5;
            if (labelled && x - lastLabel >= MIN_LABEL_GAP_PX && x < w - 16) {
                g.fillText(tickLabel(f), x + 2, h - 4);
                lastLabel = x;
            }
        }
    }

    /**
     * The vertical hover line at {@code x}, a dot where it crosses each series,
     * and a readout box: the frequency label, then one value per series in its colour.
     */
    public static void drawCrosshair(GraphicsContext g, double x, double w, double h, String label,
                                     List<HoverValue> values) {
        g.setStroke(CROSSHAIR);
        g.setLineWidth(1);
        g.setLineDashes(null);
        g.strokeLine(x, 0, x, h);
        for (HoverValue v : values) {
            g.setFill(v.color());
            g.fillOval(x - 3, v.y() - 3, 6, 6);
        }
        g.setFont(Font.font(11));
        int chars = label.length();
        for (HoverValue v : values) chars = Math.max(chars, v.name().length() + v.text().length() + 2);
        double bw = chars * 6.5 + 10, bh = 16 * (values.size() + 1) + 4;
        double bx = x + 8 + bw <= w - 2 ? x + 8 : Math.max(2, x - 8 - bw);
        double by = 6;
        g.setFill(READOUT_BG);
        g.fillRoundRect(bx, by, bw, bh, 6, 6);
        g.setFill(Color.WHITE);
        g.fillText(label, bx + 5, by + 15);
        for (int i = 0; i < values.size(); i++) {
            HoverValue v = values.get(i);
            g.setFill(v.color());
            g.fillText(v.name() + ": " + v.text(), bx + 5, by + 15 + 16 * (i + 1));
        }
    }

    /** One series' row in the hover readout: its name, colour, value text and pixel-y on the line. */
    public record HoverValue(String name, Color color, String text, double y) {}

    /** 1, 2 or 5 × 10ⁿ, the smallest such step at least {@code raw}. */
    private static double niceStep(double raw) {
        double p = Math.pow(10, Math.floor(Math.log10(raw)));
        for (double m : new double[]{1, 2, 5}) {
            if (m * p >= raw) return m * p;
        }
        return 10 * p;
    }

    /** Compact axis label: {@code "50"}, {@code "1k"}, {@code "2.5k"}. */
    private static String tickLabel(double f) {
        return f >= 1000 ? trim(f / 1000) + "k" : trim(f);
    }

    private static String trim(double v) {
        String s = String.format(Locale.ROOT, "%.3f", v);
        return s.contains(".") ? s.replaceAll("0+$", "").replaceAll("\\.$", "") : s;
    }
}
