package nu.jaldavel.firdesign.core;

/**
 * Where the solved filter is stored when Apply commits.
 */
public enum ApplyMode {
    /** Store the correction as an arbitrary curve. */
    CURVE("Curve"),
    /** Store the correction as filter bands. */
    BANDS("Bands");

    private final String label;

    ApplyMode(String label) {
        this.label = label;
    }

    /**
     * toString returns the display label, not the constant name; use name() for identifiers.
     */
    @Override
    public String toString() {
        return label;
    }
}
