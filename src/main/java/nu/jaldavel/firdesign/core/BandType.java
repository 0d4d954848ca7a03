/*
 * Band kinds with their JSON names; fromJson needs an exact, case-sensitive match and throws
 * otherwise.
 */
package nu.jaldavel.firdesign.core;

/** Parametric band flavours. */
public enum BandType {
    PEAK("peak"),
    LOW_SHELF("lowShelf"),
    HIGH_SHELF("highShelf"),
    LOW_PASS("lowPass"),
    HIGH_PASS("highPass"),
    ALL_PASS("allPass"),
    PHASE_EQ("phaseEQ"),
    LINEARIZE("linearize");

    private final String json;

    BandType(String json) { this.json = json; }

    public String json() { return json; }

    /**
     * Only peak and shelf bands take a gain value.
     */
    public boolean usesGain() {
        return this == PEAK || this == LOW_SHELF || this == HIGH_SHELF;
    }

    public static BandType fromJson(String raw) {
        for (BandType t : values()) if (t.json.equals(raw)) return t;
        throw new IllegalArgumentException("Unknown BandType: " + raw);
    }
}
