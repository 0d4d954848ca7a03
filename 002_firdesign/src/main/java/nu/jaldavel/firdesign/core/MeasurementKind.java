package nu.jaldavel.firdesign.core;

/**
 * Kind of measured data.
 *
 * <p>{@link #ACOUSTIC} is the normal case (magnitude response in dB SPL). {@link #IMPEDANCE}
 * is set at import when the data is a Z(f) curve — by file extension (.zma) or by shape as a
 * fallback. The value is serialized via {@link #json()} / {@link #fromJson}.
 */
public enum MeasurementKind {

    ACOUSTIC("acoustic"),
    IMPEDANCE("impedance");

    private final String json;

    MeasurementKind(String json) {
        this.json = json;
    }

    /** Stable token written to JSON. */
    public String json() {
        return json;
    }

    /**
     * Parse a token read from JSON.
     *
     * @throws IllegalArgumentException for an unknown token
     */
    public static MeasurementKind fromJson(String raw) {
        for (MeasurementKind k : values()) {
            if (k.json.equals(raw)) {
                return k;
            }
        }
        throw new IllegalArgumentException("Unknown MeasurementKind: " + raw);
    }
}
