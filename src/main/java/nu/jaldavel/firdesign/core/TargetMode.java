package nu.jaldavel.firdesign.core;

/** The shape of the target Auto-EQ aims at. */
public enum TargetMode {
    /** 0 dB everywhere. */
    FLAT("Flat"),
    /** A straight tilt around 1 kHz. */
    SLOPE("Slope"),
    /** The house-curve builder's curve. */
    CUSTOM("Custom curve"),
    /** A house curve read from a file. */
    IMPORTED("Imported");

    private final String label;

    TargetMode(String label) { this.label = label; }

    @Override public String toString() { return label; }
}
