package nu.jaldavel.firdesign.ui;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;

import nu.jaldavel.shared.ui.FreqView;

/**
 * App-local view state plus the shared frequency-domain axes: the mask overlay
 * ({@link #maskEnabled}, {@link #maskDepthDB}) and both dB scales' views -
 * magnitude ({@link #magAnchor}, {@link #filterSpanDB}) and right-edge level
 * ({@link #levelSpanDB}, {@link #levelAuto}) - plus the gutter toggle.
 */
final class ChartState extends FreqView {

    final BooleanProperty maskEnabled = new SimpleBooleanProperty(true);
    /**
     * Defaults: the mask is on at 60 dB, the same values resetDefaults restores.
     */
    final DoubleProperty maskDepthDB = new SimpleDoubleProperty(60);

    /** Magnitude dB scale: fraction of the span below 0 dB (0.5 = 0 dB at centre). */
    final DoubleProperty magAnchor = new SimpleDoubleProperty(DEFAULT_MAG_ANCHOR);
    /** Magnitude dB scale total span. */
    final DoubleProperty filterSpanDB = new SimpleDoubleProperty(MagScales.filterSpan(12));
    /** Right-edge level scale span. */
    final DoubleProperty levelSpanDB = new SimpleDoubleProperty(60);
    /** Level scaling mode: on, the level centres on each chart's data. */
    final BooleanProperty levelAuto = new SimpleBooleanProperty(true);
    /** Show the right-edge level gutter. */
    final BooleanProperty levelGutter = new SimpleBooleanProperty(false);

    /** Phase Y (value) view in degrees. */
    final DoubleProperty phaseTop = new SimpleDoubleProperty(DEFAULT_PHASE_SPAN);
    final DoubleProperty phaseBottom = new SimpleDoubleProperty(-DEFAULT_PHASE_SPAN);

    static final double DEFAULT_F_MIN = 10;
    static final double DEFAULT_F_MAX = 27_000;
    static final double DEFAULT_MAG_ANCHOR = 0.5;
    static final double DEFAULT_PHASE_SPAN = 180;

    ChartState() {
        super(DEFAULT_F_MIN, DEFAULT_F_MAX);  // start in the 10 Hz - 27 kHz audio band
    }

    /** Restore view defaults, the mask included. */
    void resetDefaults() {
        resetRange();
        maskEnabled.set(true);
        maskDepthDB.set(60);
        resetMagScales();
        resetPhaseAxis();
    }

    /** Default magnitude and level scales. */
    void resetMagScales() {
        magAnchor.set(DEFAULT_MAG_ANCHOR);
        filterSpanDB.set(MagScales.filterSpan(12));
        levelSpanDB.set(60);
        levelAuto.set(false);   // re-enter autoscale so the level re-fits on the next paint
        levelAuto.set(true);
    }

    /** Filter-amplitude scale top, derived from the span and anchor. */
    double magTop() {
        // With a span of 40 dB and an anchor of 0.25, the top is 30 dB and the bottom is -10 dB.
        return (1 - magAnchor.get()) * filterSpanDB.get();
    }

    /** Filter-amplitude scale bottom, derived from the span and anchor. */
    double magBottom() {
        return -magAnchor.get() * filterSpanDB.get();
    }

    /** Sets the filter-amplitude scale to run from {@code bottom} to {@code top} dB. */
    void setMagRange(double top, double bottom) {
        // This is the inverse of magTop/magBottom: top 30 and bottom -10 give a span of 40 and an
        // anchor of 0.25; top must exceed bottom, or the anchor divides by zero or inverts.
        filterSpanDB.set(top - bottom);
        magAnchor.set(-bottom / (top - bottom));
    }

    /** Default phase scale: full plus/minus 180 degrees. */
    void resetPhaseAxis() {
        phaseTop.set(DEFAULT_PHASE_SPAN);
        phaseBottom.set(-DEFAULT_PHASE_SPAN);
    }

    /**
     * Redraw when the shared frequency/mask model changes - wired once per chart,
     * so a new chart cannot forget an axis. Pass the chart's extra view state too.
     */
    void onFreqDomainChange(Runnable redraw, Observable... extra) {
        // One shared listener serves every source; an invalidation listener fires again only after
        // its property has been read, and listeners added here are never removed.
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
