package nu.jaldavel.shared;

/** The window shapes, each with its JSON id. */
public enum WindowType {
    RECTANGULAR("rectangular"),
    HANN("hann"),
    BLACKMAN("blackman"),
    TUKEY25("tukey25"),
    KAISER("kaiser"),
    TUKEY50("tukey50"),
    TUKEY75("tukey75");

    private final String json;

    WindowType(String json) {
        this.json = json;
    }

    /** The lowercase wire id; identical to the enum name lowered. */
    public String json() {
        return json;
    }

    /** Parses a wire id back to a constant; throws on an unknown id. */
    public static WindowType fromJson(String raw) {
        for (WindowType w : values()) {
            if (w.json.equals(raw)) return w;
        }
        throw new IllegalArgumentException("Unknown WindowType: " + raw);
    }
}
