package nu.jaldavel.firdesign.ui;

import nu.jaldavel.shared.ui.AxisGutter;
import nu.jaldavel.shared.ui.CanvasChart;
import nu.jaldavel.shared.ui.ChartKit;
import nu.jaldavel.shared.ui.ChartZoom;
import nu.jaldavel.shared.ui.FreqAxis;

/**
 * Wires zoom / pan onto a canvas chart using the shared {@link ChartZoom}, and translates
 * the gestures into this app's {@link ChartState} mutations.
 * <p>
 * What you can do:
 * <ul>
 *   <li><b>Main plot</b> — {@link ChartZoom} reports a selected band as a pixel rectangle,
 *       which {@link #applyBand} maps to the shared log-frequency x-range and (if supplied)
 *       the value y-range.</li>
 *   <li><b>Axis gutters</b> ({@link #FREQ_GUTTER_PX} for the frequency axis,
 *       {@link #VALUE_GUTTER_PX} for a value axis) — zoom and pan that axis. The frequency
 *       axis is log, so its zoom is factor-based in frequency ({@link FreqAxis}); a value
 *       axis is linear, so it zooms/pans as an additive span ({@link AxisGutter}).</li>
 * </ul>
 */
final class ChartViewInteraction {

    /** Gutter width / height (px) for the log frequency axis and a linear value axis. */
    static final double FREQ_GUTTER_PX = 20, VALUE_GUTTER_PX = 40;

    /** The y-axis range of one chart's value axis, driven generically so it scales y only. */
    interface YAxis {
        /**
         * Returns {top, bottom}, in the same order setRange takes them.
         */
        double[] range();

        void setRange(double top, double bottom);

        void reset();

        /**
         * The smallest and largest span a y zoom may produce.
         */
        double minSpan();

        double maxSpan();
    }

    private ChartViewInteraction() {
    }

    /**
     * Wires the chart's zoom/pan and its axis-gutter scale/pan onto one canvas. When
     * {@code yAxis} is {@code null} the chart is frequency-only (y-zoom off and no value
     * gutter).
     */
    static ChartZoom attach(CanvasChart chart, ChartState state, YAxis yAxis) {
        // Without a value axis, only x can be box-zoomed.
        ChartZoom z = ChartZoom.attach(chart,
                yAxis == null ? ChartZoom.Axes.X_ONLY : ChartZoom.Axes.BOTH,
                new ChartZoom.Handler() {
                    @Override
                    public void zoomed(ChartZoom.Rect r) {
                        applyBand(chart, state, yAxis, r);
                    }

                    @Override
                    public void reset() {
                        state.resetRange();
                        // Reset restores the frequency range and, when present, the value axis
                        // together.
                        if (yAxis != null) yAxis.reset();
                    }
                });

        AxisGutter.attachBottom(chart, FREQ_GUTTER_PX, freqGutter(chart, state));
        if (yAxis != null) {
            AxisGutter.attachLeft(chart, VALUE_GUTTER_PX, valueGutter(chart, yAxis));
        }
        return z;
    }

    /**
     * Applies a zoom band to the chart: x always, y only when a value axis is present and the
     * band has a real (non-degenerate) vertical extent — a pure horizontal drag only zooms x.
     */
    private static void applyBand(CanvasChart chart, ChartState state, YAxis yAxis, ChartZoom.Rect r) {
        double w = chart.width(), h = chart.getHeight();
        // A chart with no size yet cannot map pixels to values, so the gesture is dropped.
        if (w <= 0 || h <= 0) return;
        double[] xRange = FreqAxis.boxZoom(r.x0(), r.x1(), state.fMin.get(), state.fMax.get(), w);
        // A null result means the band gives no usable x-range, and the range is left as it was.
        if (xRange != null) state.setRange(xRange[0], xRange[1]);

        if (yAxis != null && !ChartZoom.thin(r.height())) {
            double[] cur = yAxis.range();
            double top = ChartKit.valForY(r.y0(), cur[0], cur[1], h);
            double bottom = ChartKit.valForY(r.y1(), cur[0], cur[1], h);
            // The x zoom has already been applied; a y band narrower than minSpan is dropped
            // without undoing it.
            if (top - bottom >= yAxis.minSpan()) yAxis.setRange(top, bottom);
        }
    }

    private static AxisGutter.Handler freqGutter(CanvasChart chart, ChartState state) {
        return new AxisGutter.Handler() {
            @Override
            public void zoom(double factor, double anchorPx) {
                apply(FreqAxis.zoomed(state.fMin.get(), state.fMax.get(), anchorPx, factor, chart.width()));
            }

            @Override
            public void pan(double deltaPx) {
                apply(FreqAxis.panned(state.fMin.get(), state.fMax.get(), deltaPx, chart.width()));
            }

            @Override
            public void reset() {
                state.resetRange();
            }

            private void apply(double[] r) {
                // A null result leaves the frequency range unchanged.
                if (r != null) state.setRange(r[0], r[1]);
            }
        };
    }

    private static AxisGutter.Handler valueGutter(CanvasChart chart, YAxis y) {
        return new AxisGutter.Handler() {
            @Override
            public void zoom(double factor, double anchorPx) {
                double h = chart.getHeight();
                if (h <= 0) return;
                double[] r = y.range();
                // The anchor pixel is turned into a value so that value stays under the cursor
                // while the span changes.
                double anchorVal = ChartKit.valForY(anchorPx, r[0], r[1], h);
                set(AxisGutter.zoomedSpan(r[0], r[1], anchorVal, factor, y.minSpan(), y.maxSpan()));
            }

            @Override
            public void pan(double deltaPx) {
                double h = chart.getHeight();
                if (h <= 0) return;
                double[] r = y.range();
                set(AxisGutter.pannedSpan(r[0], r[1], deltaPx, h));
            }

            @Override
            public void reset() {
                y.reset();
            }

            private void set(double[] r) {
                y.setRange(r[0], r[1]);
            }
        };
    }
}
