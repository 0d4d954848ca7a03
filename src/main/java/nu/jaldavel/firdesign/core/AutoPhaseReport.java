/*
 * Records the outcome of one analysis: verdict, reliable band bounds (null when there is none),
 * covered fraction, whether a curve was produced and a one-line summary.
 */
package nu.jaldavel.firdesign.core;

/** Quality summary for one automatic phase correction attempt. */
public record AutoPhaseReport(
        Verdict verdict,
        Double reliableLow,
        Double reliableHigh,
        double reliableFraction,
        boolean producedCorrection,
        String summary
) {
    /**
     * Each verdict has a lower-case JSON name; fromJson needs an exact match and throws otherwise.
     */
    public enum Verdict {
        OK("ok"), PARTIAL("partial"), HOPELESS("hopeless");
        private final String json;
        Verdict(String json) { this.json = json; }
        public String json() { return json; }
        public static Verdict fromJson(String raw) {
            for (Verdict v : values()) if (v.json.equals(raw)) return v;
            throw new IllegalArgumentException("Unknown AutoPhaseReport.Verdict: " + raw);
        }
    }
}
