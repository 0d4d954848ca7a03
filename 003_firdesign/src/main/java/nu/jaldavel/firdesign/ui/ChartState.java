package nu.jaldavel.firdesign.ui;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;

import nu.jaldavel.shared.ui.FreqAxis;

/**
 * Mutable view state shared across every chart panel — the visible frequency range,
 * the phase-mask params, the magnitude-axis dB limits, the phase-axis limits, and the
 * shared hover-crosshair frequency.
 * <p>{@link #resetDefaults()} snaps every axis back to its default; {@link #resetRange()}
 * just the frequency range.</p>
 */
final class ChartState {

    /** Displayed x-axis range (Hz), shared and mutated by the chart panels. */
    final DoubleProperty fMin = new SimpleDoubleProperty(10);
    final DoubleProperty fMax = new SimpleDoubleProperty(27_000);

    /** Enables the below-the-peak phase mask, and its depth below the magnitude peak (dB). */
    final BooleanProperty maskEnabled = new SimpleBooleanProperty(true);
    final DoubleProperty maskDepthDB = new SimpleDoubleProperty(60);

    /** Frequency-magnitude y-axis limits (dB) — the top/bottom of the plotted span. */
    final DoubleProperty magTop = new SimpleDoubleProperty(18);
    final DoubleProperty magBottom = new SimpleDoubleProperty(-42);

    /** Phase y-axis limits (degrees). */
    final DoubleProperty phaseTop = new SimpleDoubleProperty(180);
    final DoubleProperty phaseBottom = new SimpleDoubleProperty(-180);

    /** The shared hover-crosshair frequency (Hz), or {@code null} when no chart is hovered. */
    final ObjectProperty<Double> hoverFreq = new SimpleObjectProperty<>(null);

    /** Factory defaults of the chart view state. */
    static final double DEFAULT_F_MIN = 10, DEFAULT_F_MAX = 27_000;
    static final double DEFAULT_MAG_TOP = 18, DEFAULT_MAG_BOTTOM = -42;
    static final double DEFAULT_PHASE_SPAN = 180;

    /** Resets every chart axis + the phase mask back to factory defaults (one global reset). */
    void resetDefaults() {
        resetRange();
        maskEnabled.set(true);
        maskDepthDB.set(60);
        magTop.set(DEFAULT_MAG_TOP);
        magBottom.set(DEFAULT_MAG_BOTTOM);
        resetPhaseAxis();
    }

    /** Resets just the shared frequency x-axis back to the default span. */
    void resetRange() {
        setRange(DEFAULT_F_MIN, DEFAULT_F_MAX);
    }

    /** Resets the phase y-axis back to its default span. */
    void resetPhaseAxis() {
        phaseTop.set(DEFAULT_PHASE_SPAN);
        phaseBottom.set(-DEFAULT_PHASE_SPAN);
    }

    /** Sets the visible range via {@link FreqAxis#clamped}; ignored when that rejects it. */
    void setRange(double low, double high) {
        double[] v = FreqAxis.clamped(low, high);
        if (v == null) return;
        fMin.set(v[0]);
        fMax.set(v[1]);
    }

    /**
     * Runs {@code redraw} whenever the shared x-axis range, the phase-mask controls, the hover
     * frequency or any of the extra observables changes.
     */
    void onFreqDomainChange(Runnable redraw, Observable... extra) {
        InvalidationListener l = o -> redraw.run();
        fMin.addListener(l);
        fMax.addListener(l);
        maskEnabled.addListener(l);
        maskDepthDB.addListener(l);
        hoverFreq.addListener(l);
        for (Observable e : extra) {
            e.addListener(l);
        }
    }
}
