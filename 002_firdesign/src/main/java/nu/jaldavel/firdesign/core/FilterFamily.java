/*
 * Lists the filter families, each with the exact string used for it in JSON.
 */
package nu.jaldavel.firdesign.core;

public enum FilterFamily {
    BIQUAD("biquad"),
    BUTTERWORTH("butterworth"),
    LINKWITZ_RILEY("linkwitzRiley"),
    BESSEL("bessel"),
    BRICKWALL("brickwall");

    private final String json;

    FilterFamily(String json) {
        this.json = json;
    }

    public String json() {
        return json;
    }

    /**
     * Matching is exact and case-sensitive; an unknown or null string throws
     * IllegalArgumentException.
     */
    public static FilterFamily fromJson(String raw) {
        for (FilterFamily f : values()) {
            if (f.json.equals(raw)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Unknown FilterFamily: " + raw);
    }
}
