package nu.jaldavel.shared.ui;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * The view state that every frequency chart shares: the visible log-frequency
 * range and the hover-crosshair frequency. Apps extend it with their own axes.
 */
public class FreqView {

    /** Displayed x-axis range (Hz), shared and mutated by the chart panels. */
    public final DoubleProperty fMin;
    public final DoubleProperty fMax;

    /** The shared hover-crosshair frequency (Hz), or {@code null} when no chart is hovered. */
    public final ObjectProperty<Double> hoverFreq = new SimpleObjectProperty<>(null);

    private final double defaultMin, defaultMax;

    /** A view that starts on, and resets to, [{@code defaultMin}, {@code defaultMax}] Hz. */
    public FreqView(double defaultMin, double defaultMax) {
        this.defaultMin = defaultMin;
        this.defaultMax = defaultMax;
        fMin = new SimpleDoubleProperty(defaultMin);
        fMax = new SimpleDoubleProperty(defaultMax);
    }

    /** Resets just the frequency range back to the default span. */
    public void resetRange() {
        setRange(defaultMin, defaultMax);
    }

    /** Sets the visible range via {@link FreqAxis#clamped}; ignored when that rejects it. */
    public void setRange(double low, double high) {
        double[] v = FreqAxis.clamped(low, high);
        if (v == null) return;
        fMin.set(v[0]);
        fMax.set(v[1]);
    }
}
