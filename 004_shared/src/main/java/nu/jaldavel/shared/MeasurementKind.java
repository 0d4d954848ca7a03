package nu.jaldavel.shared;

/**
 * What a {@link Measurement} represents, set at load by {@link Measurement#load}.
 * The {@code json} field is the serialized form.
 */
public enum MeasurementKind {

    ACOUSTIC("acoustic"),
    IMPEDANCE("impedance");

    private final String json;

    MeasurementKind(String json) {
        this.json = json;
    }

    public String json() {
        return json;
    }

    /** Throws {@link IllegalArgumentException} on an unknown string. */
    public static MeasurementKind fromJson(String raw) {
        for (MeasurementKind k : values()) {
            if (k.json.equals(raw)) return k;
        }
        throw new IllegalArgumentException("Unknown MeasurementKind: " + raw);
    }
}
