/*
 * Plots the group delay of the designed filter and of the ideal response against frequency,
 * redrawing when the model's result or the shared frequency domain in ChartState changes. Delay is
 * computed per bin from phase by central differences, then sampled at evenly spaced x positions
 * through ChartKit.valueAt, once to find the vertical range and again to stroke each curve. When
 * masking is on, frequencies whose filter magnitude lies more than maskDepth dB below the filter
 * peak are left out of the range, the traces and the hover values. Hover frequency is written into
 * the shared state, and the crosshair is hidden while a zoom selection exists.
 */
package nu.jaldavel.firdesign.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.app.DesignResult;
import nu.jaldavel.firdesign.core.FrequencyResponse;
import nu.jaldavel.shared.ui.CanvasChart;
import nu.jaldavel.shared.ui.ChartKit;
import nu.jaldavel.shared.ui.ChartZoom;

/** Group delay in ms (τ = -dφ/dω) of the filter and ideal responses. */
public final class GroupDelayChart extends VBox {

    private final CanvasChart chart = new CanvasChart(this::draw);
    private final ChartState state;
    private final ChartZoom zoom;
    /**
     * Insertion order fixes the legend chip order, and drawContent and legend look these keys up
     * by the literal names "Filter" and "Ideal", so any rename must change every lookup.
     */
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private DesignResult result;

    public GroupDelayChart(DesignModel model, ChartState state) {
        this.state = state;
        visible.put("Filter", true);
        visible.put("Ideal", true);

        Label title = new Label("Group delay (ms)");
        title.setStyle("-fx-font-weight: bold; -fx-text-fill: #cfd4db;");
        HBox header = new HBox(10, title, legend());
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(4, 8, 4, 8));

        HBox row = ChartAxes.withLevelGutter(chart, null, state);
        getChildren().setAll(header, row);
        VBox.setVgrow(row, Priority.ALWAYS);

        setStyle("-fx-background-color: #15171b;");
        chart.setOnHoverMoved(px -> state.hoverFreq.set(
            ChartKit.fForX(px, state.fMin.get(), state.fMax.get(), chart.width())));
        chart.setOnHoverExited(() -> state.hoverFreq.set(null));
        zoom = ChartViewInteraction.attach(chart, state, null);

        // Each new result replaces the cached one and forces a redraw; the assignment below seeds
        // the cache so a result that already exists is drawn without waiting for a change.
        model.resultProperty().addListener((o, a, b) -> { result = b; chart.redraw(); });
        state.onFreqDomainChange(chart::redraw);
        result = model.result();
    }

    /** τ = -dφ/df; phase in degrees, frequency in Hz → ms = -Δφ/Δf · 1000/360. */
    private static double[] groupDelay(FrequencyResponse r) {
        // Frequencies are taken as evenly spaced, so binHz comes from the first two points only,
        // and f[1] is read unconditionally.
        double[] f = r.frequencies(), p = r.phaseDegrees();
        int n = p.length;
        double binHz = f[1] - f[0];
        double[] gd = new double[n];
        for (int k = 1; k < n - 1; k++)
            gd[k] = -(p[k + 1] - p[k - 1]) / (2.0 * binHz) * (1000.0 / 360.0);
        // The end bins lack a neighbour on one side, so they copy the adjacent value; with exactly
        // two bins the loop never runs and both stay 0.
        if (n > 1) { gd[0] = gd[1]; gd[n - 1] = gd[n - 2]; }
        return gd;
    }

    private void draw(GraphicsContext g, double w, double h) {
        drawContent(g, w, h);
        // The zoom overlay is painted after the content so the selection sits on top of the
        // curves.
        zoom.paint(g, w, h);
    }

    private void drawContent(GraphicsContext g, double w, double h) {
        double fMin = state.fMin.get(), fMax = state.fMax.get();
        g.setFill(ChartKit.BG); g.fillRect(0, 0, w, h);
        g.setFont(Font.font(10));
        if (result == null) {
            ChartKit.drawValueGrid(g, w, h, 10, -10, 4, v -> String.format(Locale.ROOT, "%+.0f", v));
            ChartKit.drawFreqGrid(g, fMin, fMax, w, h);
            return;
        }
        FrequencyResponse filter = result.filter(), ideal = result.ideal();
        double[] freqs = filter.frequencies(), fm = filter.magnitudeDB();
        // The filter's peak dB is the reference for the mask threshold, and it is used for both
        // curves.
        double peak = ChartKit.peakDb(fm);
        // Nothing is plotted above Nyquist even if the view extends past it.
        double fEnd = Math.min(fMax, result.settings().sampleRate() / 2.0);
        boolean masking = state.maskEnabled.get();
        double maskDepth = state.maskDepthDB.get();
        double[] gdF = groupDelay(filter), gdI = groupDelay(ideal);

        // At least 200 samples, or one per pixel column on wider canvases; stroke uses the same
        // count so the range matches what is drawn.
        int steps = Math.max(200, (int) w);
        double maxAbs = 0;
        for (int i = 0; i <= steps; i++) {
            double f = ChartKit.fForX((double) i / steps * w, fMin, fMax, w);
            if (f > fEnd) break;
            if (masking && ChartKit.valueAt(freqs, fm, f) < peak - maskDepth) continue;
            if (Boolean.TRUE.equals(visible.get("Filter")))
                maxAbs = Math.max(maxAbs, Math.abs(ChartKit.valueAt(freqs, gdF, f)));
            if (Boolean.TRUE.equals(visible.get("Ideal")))
                maxAbs = Math.max(maxAbs, Math.abs(ChartKit.valueAt(freqs, gdI, f)));
        }
        // A symmetric range with 20% headroom, clamped to between ±1 and ±100 ms: a largest delay
        // of 5 ms gives ±6, 0.3 ms gives ±1, and 200 ms gives ±100 with the curve clipped at the
        // edge.
        double yTop = Math.max(1.0, Math.min(100.0, maxAbs * 1.2)), yBot = -yTop;
        ChartKit.drawValueGrid(g, w, h, yTop, yBot, 8, v -> String.format(Locale.ROOT, "%+.1f", v));
        ChartKit.drawFreqGrid(g, fMin, fMax, w, h);
        ChartAxes.drawNyquist(g, result.settings().sampleRate() / 2.0, fMin, fMax, w, h);
        // ideal first, filter on top
        if (Boolean.TRUE.equals(visible.get("Ideal")))
            stroke(g, w, h, fMin, fMax, fEnd, freqs, gdI, fm, peak, masking, maskDepth,
                ChartAxes.IDEAL, ChartKit.DASH, 1.4, yTop, yBot);
        if (Boolean.TRUE.equals(visible.get("Filter")))
            stroke(g, w, h, fMin, fMax, fEnd, freqs, gdF, fm, peak, masking, maskDepth,
                ChartAxes.FILTER, null, 1.8, yTop, yBot);

        Double hf = zoom.selection() != null ? null : state.hoverFreq.get();
        if (hf != null && hf >= fMin && hf <= fEnd) {
            double x = ChartKit.xFor(hf, fMin, fMax, w);
            // At a masked frequency the crosshair and frequency label still appear, but with no
            // values.
            boolean masked = masking && ChartKit.valueAt(freqs, fm, hf) < peak - maskDepth;
            List<ChartKit.HoverValue> values = new ArrayList<>();
            if (!masked) {
                if (Boolean.TRUE.equals(visible.get("Filter"))) {
                    double v = ChartKit.valueAt(freqs, gdF, hf);
                    // The marker position is clamped into the plotted range, while the label shows
                    // the unclamped delay.
                    values.add(new ChartKit.HoverValue("Filter", ChartAxes.FILTER,
                        String.format(Locale.ROOT, "%+.2f ms", v), ChartKit.yVal(Math.max(yBot, Math.min(yTop, v)), yTop, yBot, h)));
                }
                if (Boolean.TRUE.equals(visible.get("Ideal"))) {
                    double v = ChartKit.valueAt(freqs, gdI, hf);
                    values.add(new ChartKit.HoverValue("Ideal", ChartAxes.IDEAL,
                        String.format(Locale.ROOT, "%+.2f ms", v), ChartKit.yVal(Math.max(yBot, Math.min(yTop, v)), yTop, yBot, h)));
                }
            }
            ChartKit.drawCrosshair(g, x, w, h, ChartKit.freqLabel(hf), values);
        }
    }

    /**
     * Builds one path per curve; masked samples reset started so the next visible sample begins
     * with moveTo, leaving a gap instead of a line across the masked band.
     */
    private void stroke(GraphicsContext g, double w, double h, double fMin, double fMax,
                        double fEnd, double[] freqs, double[] gd, double[] fm, double peak,
                        boolean masking, double maskDepth, Color color, double[] dash,
                        double width, double yTop, double yBot) {
        g.setStroke(color); g.setLineWidth(width); g.setLineDashes(dash);
        int steps = Math.max(200, (int) w);
        boolean started = false;
        g.beginPath();
        for (int i = 0; i <= steps; i++) {
            double x = (double) i / steps * w;
            double f = ChartKit.fForX(x, fMin, fMax, w);
            if (f > fEnd) break;
            if (masking && ChartKit.valueAt(freqs, fm, f) < peak - maskDepth) { started = false; continue; }
            double y = ChartKit.yVal(Math.max(yBot, Math.min(yTop, ChartKit.valueAt(freqs, gd, f))), yTop, yBot, h);
            if (!started) { g.moveTo(x, y); started = true; } else g.lineTo(x, y);
        }
        // Dashes are cleared so the dashed ideal style does not carry over to later drawing.
        g.stroke(); g.setLineDashes(null);
    }

    private HBox legend() {
        HBox box = new HBox(10); box.setAlignment(Pos.CENTER_LEFT);
        for (String name : visible.keySet()) {
            Color c = "Filter".equals(name) ? ChartAxes.FILTER : ChartAxes.IDEAL;
            Label chip = new Label("● " + name);
            chip.setStyle("-fx-text-fill: " + ChartKit.toRgb(c) + ";");
            chip.setOnMouseClicked(e -> {
                // Each click flips the entry, restyles the chip as struck through and faded when
                // hidden, and redraws, so the range is recomputed from the curves still shown.
                boolean v = !visible.get(name); visible.put(name, v);
                chip.setStyle("-fx-text-fill: " + ChartKit.toRgb(c) + ";" + (v ? "" : " -fx-strikethrough: true; -fx-opacity: 0.5;"));
                chart.redraw();
            });
            box.getChildren().add(chip);
        }
        return box;
    }
}
