package nu.jaldavel.shared.ui;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/**
 * An axis's label strip along a {@link CanvasChart}'s edge as that axis's own
 * control: scroll zooms about the pointer, a drag pans, a double-click resets.
 * The strip takes its gestures before the chart's box zoom ({@link ChartZoom})
 * sees them. The span math for a linear axis is here too; {@link FreqAxis} does
 * the log frequency axis through it.
 */
public final class AxisGutter {
    private AxisGutter() {}

    /** What a strip's gestures do to its axis; positions are chart pixels along the axis. */
    public interface Handler {
        /** Zoom by {@code factor} (the new span over the old: below 1 zooms in) about {@code anchorPx}. */
        void zoom(double factor, double anchorPx);

        /** Pan by a pointer move of {@code deltaPx} (right or down is positive). */
        void pan(double deltaPx);

        void reset();
    }

    /** Span factor per wheel notch (40 px of scroll). */
    private static final double WHEEL_STEP = 1.15;

    /** The strip of {@code heightPx} along the bottom edge controls the x axis. */
    public static void attachBottom(CanvasChart chart, double heightPx, Handler handler) {
        attach(chart, true, heightPx, handler);
    }

    /** The strip of {@code widthPx} along the left edge controls the y axis. */
    public static void attachLeft(CanvasChart chart, double widthPx, Handler handler) {
        attach(chart, false, widthPx, handler);
    }

    /**
     * A linear span [{@code bottom}, {@code top}] zoomed by {@code factor} about the
     * value {@code anchor}, which stays put; the span is held within
     * [{@code minSpan}, {@code maxSpan}]. Returns {top, bottom}.
     */
    public static double[] zoomedSpan(double top, double bottom, double anchor, double factor,
                                      double minSpan, double maxSpan) {
        double span = top - bottom;
        if (!(span > 0) || !(factor > 0)) return new double[]{top, bottom};
        double k = Math.max(minSpan, Math.min(maxSpan, span * factor)) / span;
        return new double[]{anchor + (top - anchor) * k, anchor + (bottom - anchor) * k};
    }

    /**
     * A linear span [{@code bottom}, {@code top}] shown over {@code sizePx} pixels, moved
     * by a drag of {@code deltaPx} so the values follow the pointer on a top-down axis.
     * Returns {top, bottom}.
     */
    public static double[] pannedSpan(double top, double bottom, double deltaPx, double sizePx) {
        if (!(sizePx > 0)) return new double[]{top, bottom};
        double shift = deltaPx / sizePx * (top - bottom);
        return new double[]{top + shift, bottom + shift};
    }

    private static void attach(CanvasChart chart, boolean bottom, double size, Handler handler) {
        double[] last = {Double.NaN};   // pointer position along the axis during a strip drag
        chart.addEventFilter(ScrollEvent.SCROLL, e -> {
            if (e.isConsumed() || e.getDeltaY() == 0 || !inside(chart, bottom, size, e.getX(), e.getY())) return;
            handler.zoom(Math.pow(WHEEL_STEP, -e.getDeltaY() / 40.0), bottom ? e.getX() : e.getY());
            e.consume();
        });
        chart.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (e.isConsumed() || e.getButton() != MouseButton.PRIMARY
                    || !inside(chart, bottom, size, e.getX(), e.getY())) return;
            last[0] = bottom ? e.getX() : e.getY();
            e.consume();
        });
        chart.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            if (Double.isNaN(last[0])) return;
            double p = bottom ? e.getX() : e.getY();
            handler.pan(p - last[0]);
            last[0] = p;
            e.consume();
        });
        chart.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            if (Double.isNaN(last[0])) return;
            last[0] = Double.NaN;
            e.consume();
        });
        chart.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.isConsumed() || !inside(chart, bottom, size, e.getX(), e.getY())) return;
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && e.isStillSincePress()) {
                handler.reset();
            }
            e.consume();
        });
    }

    private static boolean inside(CanvasChart chart, boolean bottom, double size, double x, double y) {
        return bottom ? y >= chart.getHeight() - size : x <= size;
    }
}
