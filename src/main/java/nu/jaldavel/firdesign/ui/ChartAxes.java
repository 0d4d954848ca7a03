package nu.jaldavel.firdesign.ui;

import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import nu.jaldavel.shared.ui.ChartKit;

/**
 * Shared chart chrome: the right-edge level gutter, the Nyquist marker and the
 * series colours.
 */
final class ChartAxes {

    private ChartAxes() {}

    /** Legend and marker colours. */
    static final Color NYQUIST = Color.web("#55606e");      // dark grey Nyquist line

    static final Color FILTER = Color.web("#4aa3ff");       // blue
    static final Color IDEAL = Color.web("#9cc8ff");        // light blue
    static final Color MEASUREMENT = Color.web("#9aa0a8");  // grey
    static final Color CORRECTION = Color.web("#3fb966");   // green
    /** Correction green at a low alpha. */
    static final Color GUARD_FILL = Color.web("#3fb966", 0.1);

    static final Color GUARD_EDGE = Color.web("#3fb966", 0);
    static final Color TARGET = Color.web("#e57fb0");       // pink
    static final Color RESULT = Color.web("#a273e0");       // purple
    static final Color VERIFICATION = Color.web("#30c0b0"); // teal
    static final Color VERIFICATION_RESULT = Color.web("#e8c44a"); // yellow
    static final Color REFERENCE = Color.web("#b5c95a");    // yellow-green reference curve

    static final double[] LONG_DASH = {12, 5};

    static final Color LEVEL_LABEL = Color.web("#c9ced6");
    static final double LEVEL_GUTTER_PX = 44;

    /** Places {@code plot} beside a right-edge level gutter shown while the gutter toggle is on. */
    static HBox withLevelGutter(Node plot, Region strip, ChartState state) {
        Region s = strip != null ? strip : new Region();
        s.setMinWidth(LEVEL_GUTTER_PX);
        s.setPrefWidth(LEVEL_GUTTER_PX);
        s.setMaxWidth(LEVEL_GUTTER_PX);
        if (strip == null) {
            s.setStyle("-fx-background-color: " + ChartKit.toRgb(ChartKit.BG) + ";");
        }
        s.visibleProperty().bind(state.levelGutter);
        s.managedProperty().bind(state.levelGutter);
        HBox row = new HBox(plot, s);
        HBox.setHgrow(plot, Priority.ALWAYS);
        return row;
    }

    /** Dashed Nyquist line, drawn only when it lies within the visible range. */
    static void drawNyquist(GraphicsContext g, double nyq, double fMin, double fMax, double w, double h) {
        if (nyq < fMin || nyq > fMax) {
            return;
        }
        double x = ChartKit.xFor(nyq, fMin, fMax, w);
        g.setStroke(NYQUIST);
        g.setLineWidth(1);
        g.setLineDashes(3, 4);
        g.strokeLine(x, 0, x, h);
        g.setLineDashes(null);
    }

    /** Series colour for a legend entry; unknown names fall back to Ideal blue. */
    static Color seriesColor(String name) {
        return switch (name) {
            case "Filter" -> FILTER;
            case "Ideal" -> IDEAL;
            case "Measurement" -> MEASUREMENT;
            case "Correction" -> CORRECTION;
            case "Target" -> TARGET;
            case "Result" -> RESULT;
            case "Verification" -> VERIFICATION;
            case "Verification result" -> VERIFICATION_RESULT;
            case "Reference" -> REFERENCE;
            default -> IDEAL;
        };
    }
}
