package nu.jaldavel.shared;

import java.util.Optional;

/**
 * What a measurement represents — the kind of data a frequency sweep captures. {@link #ACOUSTIC} is the default for
 * inputs that carry no kind marker.
 */
public enum MeasurementKind {
    /** An acoustic response, in dB SPL. The default for kind-less input. */
    ACOUSTIC("acoustic", "dB SPL"),
    /** An electrical impedance trace, in ohms — typically read from a {@code .zma} file. */
    IMPEDANCE("impedance", "ohm"),
    /** A line-level electrical response, in dBFS. */
    ELECTRICAL("electrical", "dBFS");

    private final String json;
    private final String unit;

    MeasurementKind(String json, String unit) {
        this.json = json;
        this.unit = unit;
    }

    /** The serialised slug — {@code "acoustic"} / {@code "impedance"} / {@code "electrical"}. */
    public String json() { return json; }

    /** Human-readable unit string for the kind — {@code "dB SPL"} / {@code "ohm"} / {@code "dBFS"}. */
    public String unit() { return unit; }

    /** Parse a serialised slug. Returns the matching kind, or throws {@link IllegalArgumentException} on unknown slugs. Case-insensitive. */
    public static MeasurementKind fromJson(String raw) {
        return lookup(raw).orElseThrow(() -> new IllegalArgumentException("Unknown MeasurementKind: " + raw));
    }

    /** Lenient variant of {@link #fromJson} for callers that prefer Optional. */
    public static Optional<MeasurementKind> lookup(String raw) {
        if (raw == null) return Optional.empty();
        for (MeasurementKind k : values()) {
            if (k.json.equalsIgnoreCase(raw.strip())) return Optional.of(k);
        }
        return Optional.empty();
    }
}
