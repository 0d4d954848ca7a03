package nu.jaldavel.shared.ui;

/**
 * Zoom and pan for a frequency chart over a shared {@link FreqView}: the plot's
 * {@link ChartZoom} band maps onto the log-frequency range ({@link FreqAxis}) and,
 * when the chart has a value axis, onto that too; the bottom label strip zooms and
 * pans the frequency axis, the left one (value axis only) that axis
 * ({@link AxisGutter}). Double-click resets what was clicked.
 */
public final class FreqChartGestures {
    private FreqChartGestures() {}

    /** Strip size (px) of the log frequency axis and of a linear value axis. */
    private static final double FREQ_GUTTER_PX = 20, VALUE_GUTTER_PX = 40;

    /** A chart's linear value axis, {top, bottom}, driven by its zoom and strip. */
    public interface YAxis {
        double[] range();

        void setRange(double top, double bottom);

        void reset();

        double minSpan();

        double maxSpan();
    }

    /**
     * Wires the gestures onto {@code chart}; with a {@code null} {@code yAxis} the
     * chart is frequency-only (full-height band, no value strip). Paint the returned
     * zoom from the chart's drawer.
     */
    public static ChartZoom attach(CanvasChart chart, FreqView view, YAxis yAxis) {
        ChartZoom z = ChartZoom.attach(chart,
                yAxis == null ? ChartZoom.Axes.X_ONLY : ChartZoom.Axes.BOTH,
                new ChartZoom.Handler() {
                    @Override
                    public void zoomed(ChartZoom.Rect r) {
                        applyBand(chart, view, yAxis, r);
                    }

                    @Override
                    public void reset() {
                        view.resetRange();
                        if (yAxis != null) yAxis.reset();
                    }
                });
        AxisGutter.attachBottom(chart, FREQ_GUTTER_PX, freqGutter(chart, view));
        if (yAxis != null) {
            AxisGutter.attachLeft(chart, VALUE_GUTTER_PX, valueGutter(chart, yAxis));
        }
        return z;
    }

    /** x always; y only with a value axis and a band of real height (a flat band zooms x only). */
    private static void applyBand(CanvasChart chart, FreqView view, YAxis yAxis, ChartZoom.Rect r) {
        double w = chart.width(), h = chart.getHeight();
        if (w <= 0 || h <= 0) return;
        double[] x = FreqAxis.boxZoom(r.x0(), r.x1(), view.fMin.get(), view.fMax.get(), w);
        if (x != null) view.setRange(x[0], x[1]);
        if (yAxis != null && !ChartZoom.thin(r.height())) {
            double[] cur = yAxis.range();
            double top = ChartKit.valForY(r.y0(), cur[0], cur[1], h);
            double bottom = ChartKit.valForY(r.y1(), cur[0], cur[1], h);
            if (top - bottom >= yAxis.minSpan()) yAxis.setRange(top, bottom);
        }
    }

    private static AxisGutter.Handler freqGutter(CanvasChart chart, FreqView view) {
        return new AxisGutter.Handler() {
            @Override
            public void zoom(double factor, double anchorPx) {
                apply(FreqAxis.zoomed(view.fMin.get(), view.fMax.get(), anchorPx, factor, chart.width()));
            }

            @Override
            public void pan(double deltaPx) {
                apply(FreqAxis.panned(view.fMin.get(), view.fMax.get(), deltaPx, chart.width()));
            }

            @Override
            public void reset() {
                view.resetRange();
            }

            private void apply(double[] r) {
                if (r != null) view.setRange(r[0], r[1]);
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
                double anchor = ChartKit.valForY(anchorPx, r[0], r[1], h);
                set(AxisGutter.zoomedSpan(r[0], r[1], anchor, factor, y.minSpan(), y.maxSpan()));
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
