package nu.jaldavel.firdesign.core;

/** Corner shape of the house-curve bass and treble transitions, stored by its JSON name. */
public enum TransitionShape {
    ROUNDED("rounded"),
    LINEAR("linear");

    private final String json;

    TransitionShape(String json) { this.json = json; }

    public String json() { return json; }

    public static TransitionShape fromJson(String raw) {
        for (TransitionShape s : values()) if (s.json.equals(raw)) return s;
        throw new IllegalArgumentException("Unknown TransitionShape: " + raw);
    }
}
