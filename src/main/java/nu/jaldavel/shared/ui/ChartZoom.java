package nu.jaldavel.shared.ui;

import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

/**
 * Box zoom on a {@link CanvasChart}: a primary-button drag selects a band, shown
 * while dragging by {@link #paint}; letting go reports it to the {@link Handler}
 * as a pixel rectangle, which the caller maps onto its axes. Double-click asks
 * for a reset; Esc abandons a band. A band thin in one direction previews
 * across the whole of that axis, since it leaves that axis alone.
 */
public final class ChartZoom {

    /** Which axes a band may zoom: frequency only (the band is full height), or both. */
    public enum Axes { X_ONLY, BOTH }

    /** What the chart does with a finished band and a double-click. */
    public interface Handler {
        void zoomed(Rect r);

        void reset();
    }

    /** A band in chart pixels, ordered: {@code x0 <= x1}, {@code y0 <= y1}. */
    public record Rect(double x0, double y0, double x1, double y1) {
        public double height() {
            return y1 - y0;
        }
    }

    private static final double THIN_PX = 5;
    private static final Color FILL = Color.web("#4aa3ff", 0.14);
    private static final Color EDGE = Color.web("#4aa3ff", 0.7);

    private final CanvasChart chart;
    private final Axes axes;
    private final Handler handler;
    private double startX, startY;
    private boolean pressed;
    private Rect selection;
    private Scene keyScene;
    private final EventHandler<KeyEvent> escape = e -> {
        if (e.getCode() == KeyCode.ESCAPE) {
            e.consume();
            end();
        }
    };

    private ChartZoom(CanvasChart chart, Axes axes, Handler handler) {
        this.chart = chart;
        this.axes = axes;
        this.handler = handler;
    }

    /** Wires box zoom and double-click reset onto {@code chart}; paint it from the chart's drawer. */
    public static ChartZoom attach(CanvasChart chart, Axes axes, Handler handler) {
        ChartZoom z = new ChartZoom(chart, axes, handler);
        chart.addEventHandler(MouseEvent.MOUSE_PRESSED, z::onPressed);
        chart.addEventHandler(MouseEvent.MOUSE_DRAGGED, z::onDragged);
        chart.addEventHandler(MouseEvent.MOUSE_RELEASED, z::onReleased);
        chart.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && e.isStillSincePress()) {
                handler.reset();
            }
        });
        return z;
    }

    /** True when a drag extent (px) is too small to mean a zoom along that axis. */
    public static boolean thin(double extentPx) {
        return Math.abs(extentPx) < THIN_PX;
    }

    /** The band being dragged, or {@code null} when there is none. */
    public Rect selection() {
        return selection;
    }

    /** Draws the band being dragged, if any, over the chart. */
    public void paint(GraphicsContext g, double w, double h) {
        if (selection == null) return;
        Rect r = selection;
        double x0 = r.x0(), x1 = r.x1(), y0 = r.y0(), y1 = r.y1();
        if (axes == Axes.X_ONLY || thin(r.height())) { y0 = 0; y1 = h; }
        if (axes == Axes.BOTH && thin(x1 - x0) && !thin(r.height())) { x0 = 0; x1 = w; }
        g.setFill(FILL);
        g.fillRect(x0, y0, x1 - x0, y1 - y0);
        g.setStroke(EDGE);
        g.setLineWidth(1);
        g.setLineDashes(null);
        g.strokeRect(x0 + 0.5, y0 + 0.5, Math.max(0, x1 - x0 - 1), Math.max(0, y1 - y0 - 1));
    }

    private void onPressed(MouseEvent e) {
        if (e.getButton() != MouseButton.PRIMARY) return;
        pressed = true;
        startX = e.getX();
        startY = e.getY();
    }

    private void onDragged(MouseEvent e) {
        if (!pressed) return;
        double w = chart.getWidth(), h = chart.getHeight();
        double x = Math.max(0, Math.min(w, e.getX())), y = Math.max(0, Math.min(h, e.getY()));
        selection = axes == Axes.X_ONLY
                ? new Rect(Math.min(startX, x), 0, Math.max(startX, x), h)
                : new Rect(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
        if (keyScene == null && chart.getScene() != null) {
            keyScene = chart.getScene();
            keyScene.addEventFilter(KeyEvent.KEY_PRESSED, escape);
        }
        chart.redraw();
    }

    private void onReleased(MouseEvent e) {
        Rect r = selection;
        boolean wasPressed = pressed;
        end();
        if (!wasPressed || r == null) return;
        boolean real = axes == Axes.X_ONLY ? !thin(r.x1() - r.x0())
                : !(thin(r.x1() - r.x0()) && thin(r.height()));
        if (real) handler.zoomed(r);
    }

    /** Drops the band (finished or abandoned) and repaints without it. */
    private void end() {
        pressed = false;
        if (keyScene != null) {
            keyScene.removeEventFilter(KeyEvent.KEY_PRESSED, escape);
            keyScene = null;
        }
        if (selection != null) {
            selection = null;
            chart.redraw();
        }
    }
}
