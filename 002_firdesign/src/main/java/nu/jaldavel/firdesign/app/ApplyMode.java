package nu.jaldavel.firdesign.app;

/**
 * Which correction layer(s) get baked into the output.
 */
public enum ApplyMode {
    /** The arbitrary magnitude curve only. */
    CURVE("Curve"),
    /** The parametric banks only. */
    BANDS("Bands");

    private final String label;
    ApplyMode(String label) { this.label = label; }

    @Override public String toString() { return label; }
}
