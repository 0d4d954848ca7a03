/*
 * Plots the filter's deviation from the ideal response as two canvases, magnitude in dB and phase
 * in degrees. Each paint computes the error at sampled frequencies from the current DesignResult,
 * bounded by the shared view range in ChartState and capped at Nyquist. A first pass over these
 * frequencies sets a symmetric y-range, and a second pass draws the curve with gaps where the mask
 * applies. Hovering either plot writes a frequency into the shared hoverFreq. Because hoverFreq is
 * among the observables in onFreqDomainChange, both plots repaint with a crosshair and readout.
 */
package nu.jaldavel.firdesign.ui;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.DoubleUnaryOperator;

import javafx.geometry.Insets;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.app.DesignResult;
import nu.jaldavel.firdesign.core.FrequencyResponse;
import nu.jaldavel.shared.ui.CanvasChart;
import nu.jaldavel.shared.ui.ChartKit;
import nu.jaldavel.shared.ui.ChartZoom;

/** Two stacked error plots: filter minus ideal magnitude (dB) and phase (degrees),
 *  each scaled to its largest unmasked residual up to Nyquist. */
public final class ErrorCharts extends VBox {

    private final ChartState state;
    private final CanvasChart magErr = new CanvasChart(this::drawMagError);
    private final CanvasChart phaseErr = new CanvasChart(this::drawPhaseError);
    private final ChartZoom magZoom, phaseZoom;
    /**
     * Null until the model has produced a result; drawError then paints only a fixed grid.
     */
    private DesignResult result;

    public ErrorCharts(DesignModel model, ChartState state) {
        this.state = state;
        getChildren().setAll(block("Magnitude error (dB)", magErr),
                block("Phase error (°)", phaseErr));
        setStyle("-fx-background-color: #15171b;");

        // Pixel-to-frequency conversion uses this chart's own width; leaving the canvas sets
        // hoverFreq to null, which removes the crosshair on the next paint.
        magErr.setOnHoverMoved(px -> state.hoverFreq.set(ChartKit.fForX(px,
                state.fMin.get(), state.fMax.get(), magErr.width())));
        magErr.setOnHoverExited(() -> state.hoverFreq.set(null));
        phaseErr.setOnHoverMoved(px -> state.hoverFreq.set(ChartKit.fForX(px,
                state.fMin.get(), state.fMax.get(), phaseErr.width())));
        phaseErr.setOnHoverExited(() -> state.hoverFreq.set(null));

        magZoom = ChartViewInteraction.attach(magErr, state, null);
        phaseZoom = ChartViewInteraction.attach(phaseErr, state, null);

        model.resultProperty().addListener((o, a, b) -> {
            result = b;
            redraw();
        });
        // No extra observables are passed, so only the shared range, mask and hover changes
        // trigger a repaint here.
        state.onFreqDomainChange(this::redraw);
        result = model.result();
    }

    private VBox block(String title, CanvasChart chart) {
        Label t = new Label(title);
        t.setStyle("-fx-font-weight: bold; -fx-text-fill: #cfd4db;");
        HBox head = new HBox(t);
        head.setPadding(new Insets(4, 8, 4, 8));
        // A null strip makes withLevelGutter create a plain background-coloured Region whose
        // visibility follows the gutter toggle.
        HBox row = ChartAxes.withLevelGutter(chart, null, state);
        VBox v = new VBox(head, row);
        VBox.setVgrow(row, Priority.ALWAYS);
        VBox.setVgrow(v, Priority.ALWAYS);
        return v;
    }

    private void redraw() {
        magErr.redraw();
        phaseErr.redraw();
    }

    private void drawMagError(GraphicsContext g, double w, double h) {
        drawError(g, w, h, false);
        magZoom.paint(g, w, h);
    }

    private void drawPhaseError(GraphicsContext g, double w, double h) {
        drawError(g, w, h, true);
        phaseZoom.paint(g, w, h);
    }

    private void drawError(GraphicsContext g, double w, double h, boolean phase) {
        double fMin = state.fMin.get(), fMax = state.fMax.get();
        g.setFill(ChartKit.BG);
        g.fillRect(0, 0, w, h);
        g.setFont(Font.font(10));

        if (result == null) {
            axesOnly(g, w, h, fMin, fMax);
            return;
        }

        FrequencyResponse filter = result.filter(), ideal = result.ideal();
        double[] freqs = filter.frequencies();
        double[] fm = filter.magnitudeDB();
        double peak = ChartKit.peakDb(fm);
        // Errors past Nyquist are neither scaled nor drawn; at a 48000 Hz sample rate fEnd is
        // 24000, below the default 27000 Hz view end.
        double fEnd = Math.min(fMax, result.settings().sampleRate() / 2.0);
        boolean masking = state.maskEnabled.get();
        double maskDepth = state.maskDepthDB.get();

        // Both responses are interpolated at f with valueAt, so the error can be taken at any
        // frequency rather than only at the stored bins; the phase difference goes through
        // wrap180.
        DoubleUnaryOperator err = f ->
                phase ? ChartKit.wrap180(ChartKit.valueAt(freqs, filter.phaseDegrees(), f)
                                - ChartKit.valueAt(freqs, ideal.phaseDegrees(), f))
                        : ChartKit.valueAt(freqs, fm, f) - ChartKit.valueAt(freqs, ideal.magnitudeDB(), f);

        // At least 200 samples, otherwise one per pixel column; the scaling pass and the drawing
        // pass use the same sample points.
        int steps = Math.max(200, (int) w);
        double maxAbs = 0;
        for (int i = 0; i <= steps; i++) {
            double f = ChartKit.fForX(i / (double) steps * w, fMin, fMax, w);
            if (f > fEnd) break;
            // A point is masked when the filter magnitude lies more than maskDepth below its peak,
            // for example below -60 dB with a 0 dB peak and the default depth.
            if (masking && ChartKit.valueAt(freqs, fm, f) < peak - maskDepth) {
                continue;  // masked: excluded from the scale
            }
            maxAbs = Math.max(maxAbs, Math.abs(err.applyAsDouble(f)));
        }
        // 20% headroom over the largest residual, clamped: maxAbs 0.2 dB gives 0.24, raised to the
        // 0.5 dB floor; maxAbs 20 dB gives 24, cut to 12.
        double yTop = phase
                ? Math.max(5, Math.min(180, maxAbs * 1.2))
                : Math.max(0.5, Math.min(12, maxAbs * 1.2));
        double yBot = -yTop;

        ChartKit.drawValueGrid(g, w, h, yTop, yBot, 8, v -> String.format(Locale.ROOT, phase ? "%+.0f" : "%+.1f", v));
        ChartKit.drawFreqGrid(g, fMin, fMax, w, h);
        ChartAxes.drawNyquist(g, result.settings().sampleRate() / 2.0, fMin, fMax, w, h);

        g.setStroke(ChartAxes.FILTER);
        g.setLineWidth(1.6);
        g.beginPath();
        boolean started = false;
        for (int i = 0; i <= steps; i++) {
            double x = i / (double) steps * w;
            double f = ChartKit.fForX(x, fMin, fMax, w);
            if (f > fEnd) break;
            if (masking && ChartKit.valueAt(freqs, fm, f) < peak - maskDepth) {
                // Clearing started makes the next unmasked point begin a new subpath with moveTo
                // instead of joining across the masked span.
                started = false;  // leave a gap across the mask
                continue;
            }
            // Values outside the range are pinned to the top or bottom edge rather than drawn
            // off-canvas.
            double e = ChartKit.yVal(Math.max(yBot, Math.min(yTop, err.applyAsDouble(f))), yTop, yBot, h);
            if (!started) {
                g.moveTo(x, e);
                started = true;
            } else {
                g.lineTo(x, e);
            }
        }
        g.stroke();

        // Hover readout, suppressed while a zoom selection is active.
        Double hf = (phase ? phaseZoom : magZoom).selection() != null ? null : state.hoverFreq.get();
        // The crosshair is limited to fMin..fEnd; at a masked frequency it still shows the
        // frequency label but no error value.
        if (hf != null && hf >= fMin && hf <= fEnd) {
            double x = ChartKit.xFor(hf, fMin, fMax, w);
            boolean masked = masking && ChartKit.valueAt(freqs, fm, hf) < peak - maskDepth;
            ArrayList<ChartKit.HoverValue> values = new ArrayList<>();
            if (!masked) {
                double e = err.applyAsDouble(hf);
                double ey = ChartKit.yVal(Math.max(yBot, Math.min(yTop, e)), yTop, yBot, h);
                values.add(new ChartKit.HoverValue("Error", ChartAxes.FILTER,
                        phase ? String.format(Locale.ROOT, "%.1f°", e)
                              : String.format(Locale.ROOT, "%+.2f dB", e), ey));
            }
            ChartKit.drawCrosshair(g, x, w, h, ChartKit.freqLabel(hf), values);
        }
    }

    private void axesOnly(GraphicsContext g, double w, double h, double fMin, double fMax) {
        // Without a result the grid uses a fixed plus/minus 6 range in 4 divisions.
        ChartKit.drawValueGrid(g, w, h, 6, -6, 4, v -> String.format(Locale.ROOT, "%+.0f", v));
        ChartKit.drawFreqGrid(g, fMin, fMax, w, h);
    }
}
