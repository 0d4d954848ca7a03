package nu.jaldavel.shared.ui;

import java.util.function.DoubleConsumer;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Region;

/**
 * A {@link Canvas}-backed chart surface for the main response area - the
 * entire chart is redrawn by the drawer on each pass. It tracks the mouse so
 * cursor readouts can be drawn.
 */
public final class CanvasChart extends Region {

    /** Paints the whole chart into a canvas of the given size. */
    public interface Drawer {
        void draw(GraphicsContext g, double width, double height);
    }

    private final Canvas canvas = new Canvas();
    private final Drawer drawer;

    /** Mouse x-position in canvas coordinates while hovering, else {@code null}. */
    private Double hoverX;
    private DoubleConsumer onHoverMoved;
    private Runnable onHoverExited;

    public CanvasChart(Drawer drawer) {
        this.drawer = drawer;
        getChildren().add(canvas);
        setMinSize(280, 100);
        setOnMouseMoved(e -> {
            hoverX = e.getX();
            if (onHoverMoved != null) {
                onHoverMoved.accept(e.getX());
            }
            redraw();
        });
        setOnMouseExited(e -> {
            hoverX = null;
            if (onHoverExited != null) {
                onHoverExited.run();
            }
            redraw();
        });
    }

    /** Mouse x-position in canvas coordinates while hovering, else {@code null}. */
    public Double hoverX() {
        return hoverX;
    }

    /** Called with the mouse x-position on each move over the chart. */
    public void setOnHoverMoved(DoubleConsumer onHoverMoved) {
        this.onHoverMoved = onHoverMoved;
    }

    /** Called when the mouse leaves the chart. */
    public void setOnHoverExited(Runnable onHoverExited) {
        this.onHoverExited = onHoverExited;
    }

    /** The current canvas width. */
    public double width() {
        return canvas.getWidth();
    }

    @Override
    protected void layoutChildren() {
        canvas.setWidth(getWidth());
        canvas.setHeight(getHeight());
        redraw();
    }

    /** Repaints through the drawer, skipping an empty canvas. */
    public void redraw() {
        double w = canvas.getWidth();
        double h = canvas.getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        drawer.draw(canvas.getGraphicsContext2D(), w, h);
    }
}
