/*
 * FIR window shapes, each paired with a lowercase key that json() returns and fromJson maps back
 * to its constant.
 */
package nu.jaldavel.firdesign.core;

/** The FIR window. */
public enum WindowType {
    RECTANGULAR("rectangular"),
    HANN("hann"),
    BLACKMAN("blackman"),
    TUKEY25("tukey25"),
    KAISER("kaiser");

    private final String json;

    WindowType(String json) {
        this.json = json;
    }

    public String json() {
        return json;
    }

    public static WindowType fromJson(String raw) {
        for (WindowType w : values()) {
            if (w.json.equals(raw)) {
                return w;
            }
        }
        // Matching is exact and case-sensitive, so a null or unknown key ends up here.
        throw new IllegalArgumentException("Unknown WindowType: " + raw);
    }
}
