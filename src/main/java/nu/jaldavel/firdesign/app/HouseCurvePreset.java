/*
 * Offers three fixed house-curve presets, and each one pairs a display label with a ready-made
 * HouseCurveDesign that callers read through design(). toString returns the label, so controls
 * that render their items through toString show the readable name.
 */
package nu.jaldavel.firdesign.app;

import nu.jaldavel.firdesign.core.HouseCurveDesign;
import nu.jaldavel.firdesign.core.TransitionShape;

/**
 * One-click {@link HouseCurveDesign} starting points.
 */
public enum HouseCurvePreset {

    HARMAN("Harman (room)", new HouseCurveDesign(
            6.0, 200, 100, TransitionShape.ROUNDED,
            -3.0, 2000, 20000, TransitionShape.LINEAR)),

    BK1974("B&K 1974", new HouseCurveDesign(
            0.0, 200, 100, TransitionShape.ROUNDED,
            -6.0, 200, 20000, TransitionShape.LINEAR)),

    /** A gentle bass lift and matching high-frequency trim. */
    GENTLE("Gentle slope", new HouseCurveDesign(
            2.0, 240, 120, TransitionShape.ROUNDED,
            -2.0, 3000, 20000, TransitionShape.LINEAR));

    private final String label;
    /**
     * Each constant builds its design once when the enum is initialised, so every call to design()
     * returns that same instance.
     */
    private final HouseCurveDesign design;

    HouseCurvePreset(String label, HouseCurveDesign design) {
        this.label = label;
        this.design = design;
    }

    public String label() { return label; }
    public HouseCurveDesign design() { return design; }

    @Override public String toString() { return label; }
}
