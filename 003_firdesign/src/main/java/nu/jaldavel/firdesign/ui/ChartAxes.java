package nu.jaldavel.firdesign.ui;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

import nu.jaldavel.shared.ui.ChartKit;

/**
 * Constants + helpers shared across the Canvas chart classes — series colors,
 * the Nyquist marker and the series-color mapping.
 */
final class ChartAxes {
    private ChartAxes() {}

    static final Color NYQUIST     = Color.web("#55606e");
    static final Color FILTER      = Color.web("#4aa3ff");
    static final Color IDEAL       = Color.web("#9cc8ff");
    static final Color MEASUREMENT = Color.web("#9aa0a8"); // sub-ideal gray
    static final Color CORRECTION  = Color.web("#3fb966"); // crisp green
    /** Translucent green fill and fully transparent edge for the correction guard band. */
    static final Color GUARD_FILL  = Color.web("#3fb966", 0.10);
    static final Color GUARD_EDGE  = Color.web("#3fb966", 0.00);
    static final Color HOUSE       = Color.web("#e57fb0"); // pink
    static final Color RESULT      = Color.web("#a273e0"); // purple
    static final Color VERIFICATION = Color.web("#30c0b0");        // teal
    static final Color VERIFICATION_RESULT = Color.web("#e8c44a"); // yellow

    /** Draws the dashed Nyquist marker, skipping it when Nyquist is outside the visible span. */
    static void drawNyquist(GraphicsContext g, double nyq, double fMin, double fMax, double w, double h) {
        if (nyq < fMin || nyq > fMax) return;
        double x = ChartKit.xFor(nyq, fMin, fMax, w);
        g.setStroke(NYQUIST);
        g.setLineWidth(1.0);
        g.setLineDashes(3, 4);
        g.strokeLine(x, 0, x, h);
        g.setLineDashes(null);
    }

    /** Series-color convention shared by the frequency charts. */
    static Color seriesColor(String name) {
        return switch (name) {
            case "Filter" -> FILTER;
            case "Correction" -> CORRECTION;
            case "Measurement" -> MEASUREMENT;
            case "House" -> HOUSE;
            case "Result" -> RESULT;
            case "Verification" -> VERIFICATION;
            case "Verification result" -> VERIFICATION_RESULT;
            default -> IDEAL;
        };
    }
}
