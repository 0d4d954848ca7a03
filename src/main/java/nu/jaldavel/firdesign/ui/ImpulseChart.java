/*
 * Plots the design's impulse response against time in milliseconds, shifted so that the sample at
 * delaySamples sits at t = 0. Two combo boxes set the time window and the linear or dB scale, and
 * each change, like each new model result, triggers a full redraw. The draw pass derives the time
 * span and the vertical range, then paints the grid, a dashed t = 0 marker, the trace and, while
 * hovering, a readout for the sample nearest the pointer. Every time-to-x and value-to-y mapping
 * is the same linear map over tMin..tMax and yBot..yTop.
 */
package nu.jaldavel.firdesign.ui;

import java.util.Locale;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.app.DesignResult;
import nu.jaldavel.shared.ui.CanvasChart;
import nu.jaldavel.shared.ui.ChartKit;

/** Impulse response over time in ms, with t = 0 at the design delay. */
public final class ImpulseChart extends VBox {

    private final CanvasChart chart = new CanvasChart(this::draw);
    private final Label title = new Label("Impulse (linear amplitude)");
    private DesignResult result;
    /**
     * Half-width of a window centred on t = 0; any menu entry that is not a listed width falls
     * back to 0, the full impulse.
     */
    private double windowMs = 0;        // 0 = full
    private boolean dbScale = false;

    public ImpulseChart(DesignModel model) {
        title.setStyle("-fx-font-weight: bold; -fx-text-fill: #cfd4db;");

        ComboBox<String> window = new ComboBox<>();
        window.getItems().setAll("All", "±50 ms", "±10 ms", "±2 ms");
        window.setValue("All");
        window.valueProperty().addListener((o, a, b) -> {
            windowMs = switch (b) {
                case "±50 ms" -> 50; case "±10 ms" -> 10; case "±2 ms" -> 2; default -> 0;
            };
            chart.redraw();
        });
        ComboBox<String> scale = new ComboBox<>();
        scale.getItems().setAll("Linear", "dB");
        scale.setValue("Linear");
        scale.valueProperty().addListener((o, a, b) -> {
            dbScale = "dB".equals(b); title.setText(dbScale ? "Impulse (dB envelope)" : "Impulse (linear amplitude)");
            chart.redraw();
        });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(10, title, spacer, new Label("Window"), window,
            new Label("Scale"), scale);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(4, 8, 4, 8));

        getChildren().setAll(header, chart);
        VBox.setVgrow(chart, Priority.ALWAYS);
        setStyle("-fx-background-color: #15171b;");
        model.resultProperty().addListener((o, a, b) -> { result = b; chart.redraw(); });
        result = model.result();
    }

    private void draw(GraphicsContext g, double w, double h) {
        g.setFill(ChartKit.BG); g.fillRect(0, 0, w, h);
        g.setFont(Font.font(10));
        if (result == null) return;
        float[] imp = result.impulse();
        double fs = result.settings().sampleRate();
        int delay = result.settings().delaySamples();
        // With fs = 48000, delay = 480 and 961 taps, the full span runs from −10 ms to (960 − 480)
        // / 48000 · 1000 = 10 ms.
        double tFull0 = -delay / fs * 1000.0, tFull1 = (imp.length - 1 - delay) / fs * 1000.0;
        // A fixed window can reach past either end of the impulse, which then leaves an empty
        // stretch on the axis.
        double tMin = windowMs > 0 ? -windowMs : tFull0, tMax = windowMs > 0 ? windowMs : tFull1;

        // The 1e-9 floor keeps the dB division finite for an all-zero impulse; the dB reference is
        // the peak over the whole impulse, not just the window.
        double peak = 1e-9;
        for (float v : imp) peak = Math.max(peak, Math.abs(v));
        // visible window extremes for auto-ranging the charted quantity
        double yTop, yBot;
        // The dB view uses a fixed range, and the 1e-7 floor used below maps to 20·log10(1e-7) =
        // −140 dB, the bottom of that range.
        if (dbScale) { yTop = 0; yBot = -140; }
        else {
            // Linear range is the largest magnitude inside the visible window plus 10%, so
            // narrowing the window rescales to the local peak.
            double m = 1e-9;
            for (int n = 0; n < imp.length; n++) {
                double t = (n - delay) / fs * 1000.0;
                if (t < tMin || t > tMax) continue;
                m = Math.max(m, Math.abs(imp[n]));
            }
            yTop = m * 1.1; yBot = -yTop;
        }

        // grid
        int rows = 8;
        for (int i = 0; i <= rows; i++) {
            double val = yBot + (yTop - yBot) * i / rows;
            double y = h - (val - yBot) / (yTop - yBot) * h;
            // Rounding in val can leave the middle row slightly off zero, so a tolerance of 0.1%
            // of the span marks it as the zero line.
            boolean zero = Math.abs(val) < (yTop - yBot) * 0.001;
            g.setStroke(zero ? ChartKit.ZERO : ChartKit.GRID);
            g.setLineWidth(zero ? 1.3 : 1.0); g.strokeLine(0, y, w, y);
            g.setFill(ChartKit.AXIS_TEXT);
            g.fillText(dbScale ? String.format(Locale.ROOT, "%.0f", val)
                : String.format(Locale.ROOT, "%.3f", val), 3, y - 2);
        }
        for (int i = 0; i <= 6; i++) {
            double t = tMin + (tMax - tMin) * i / 6;
            double x = (t - tMin) / (tMax - tMin) * w;
            g.setStroke(ChartKit.GRID); g.setLineWidth(1); g.strokeLine(x, 0, x, h);
            g.setFill(ChartKit.AXIS_TEXT);
            g.fillText(String.format(Locale.ROOT, "%.1f", t), x + 2, h - 4);
        }
        double x0 = (0 - tMin) / (tMax - tMin) * w;
        g.setStroke(Color.web("#ffffff", 0.25)); g.setLineWidth(1);
        g.setLineDashes(4, 4); g.strokeLine(x0, 0, x0, h); g.setLineDashes(null);

        // IR trace (t = 0 at the design delay)
        g.setStroke(ChartAxes.FILTER); g.setLineWidth(1.5); g.beginPath();
        boolean started = false;
        for (int n = 0; n < imp.length; n++) {
            double t = (n - delay) / fs * 1000.0;
            // Only samples inside the window are drawn, and they are joined in sample order.
            if (t < tMin || t > tMax) continue;
            double v = dbScale ? 20.0 * Math.log10(Math.max(Math.abs(imp[n]) / peak, 1e-7)) : imp[n];
            double x = (t - tMin) / (tMax - tMin) * w;
            double y = h - (Math.max(yBot, Math.min(yTop, v)) - yBot) / (yTop - yBot) * h;
            if (!started) { g.moveTo(x, y); started = true; } else g.lineTo(x, y);
        }
        g.stroke();

        Double hx = chart.hoverX();
        if (hx != null) {
            double t = tMin + (tMax - tMin) * hx / w;
            // Pointer x is mapped back to time, then to the nearest sample: at fs = 48000, t =
            // 0.51 ms gives 24.48, rounded to 24, plus delay.
            int n = (int) Math.round(t / 1000 * fs) + delay;
            if (n >= 0 && n < imp.length) {
                double amp = imp[n];
                double v = dbScale ? 20.0 * Math.log10(Math.max(Math.abs(amp) / peak, 1e-7)) : amp;
                double y = h - (Math.max(yBot, Math.min(yTop, v)) - yBot) / (yTop - yBot) * h;
                g.setStroke(Color.web("#ffffff", 0.25)); g.setLineWidth(1);
                g.strokeLine(hx, 0, hx, h);
                g.setFill(ChartAxes.FILTER); g.fillOval(hx - 3, y - 3, 6, 6);
                String text = String.format(Locale.ROOT, "%.2f ms · %s", t,
                    dbScale ? String.format(Locale.ROOT, "%.1f dB", v) : String.format(Locale.ROOT, "%.4f", amp));
                g.setFont(Font.font(11));
                // Box width is estimated at 6.5 px per character, then the box is shifted left to
                // stay inside the right edge and kept at least 14 px from the top.
                double tw = text.length() * 6.5 + 10, tx = Math.min(hx + 8, w - tw - 2), ty = Math.max(14, y - 10);
                g.setFill(Color.web("#000000", 0.6)); g.fillRoundRect(tx, ty - 12, tw, 16, 6, 6);
                g.setFill(Color.WHITE); g.fillText(text, tx + 5, ty);
            }
        }
    }
}
