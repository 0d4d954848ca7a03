package nu.jaldavel.firdesign.core;

/**
 * Bass-boost and treble-cut parameters of a house curve.
 *
 * <p>Two independent shelf-style corrections: a bass boost ({@link #bassBoostDB}) and a
 * treble cut ({@link #trebleCutDB}), each with a "knee" (zero effect) and a "stop" (full effect),
 * connected by a {@link TransitionShape}. The result is sampled onto a 96-point logarithmic grid
 * over 10–24 000 Hz as an {@link ArbitraryCurve}. The {@code with}-prefixed methods return
 * modified copies.
 */
public record HouseCurveDesign(double bassBoostDB, double bassKneeHz, double bassStopHz,
                               TransitionShape bassShape,
                               double trebleCutDB, double trebleKneeHz, double trebleStopHz,
                               TransitionShape trebleShape) {

    /** Defaults: bass +4 dB / 200 Hz / 50 Hz / ROUNDED, treble −3 dB / 2000 Hz / 20000 Hz / LINEAR. */
    public static HouseCurveDesign defaults() {
        return new HouseCurveDesign(+4.0, 200.0, 50.0, TransitionShape.ROUNDED,
                                    -3.0, 2000.0, 20000.0, TransitionShape.LINEAR);
    }

    // ── Non-mutating "with" copies ───────────────────────────────────────────────────────

    public HouseCurveDesign withBassBoostDB(double v) { return new HouseCurveDesign(v, bassKneeHz, bassStopHz, bassShape, trebleCutDB, trebleKneeHz, trebleStopHz, trebleShape); }
    public HouseCurveDesign withBassKneeHz(double v) { return new HouseCurveDesign(bassBoostDB, v, bassStopHz, bassShape, trebleCutDB, trebleKneeHz, trebleStopHz, trebleShape); }
    public HouseCurveDesign withBassStopHz(double v) { return new HouseCurveDesign(bassBoostDB, bassKneeHz, v, bassShape, trebleCutDB, trebleKneeHz, trebleStopHz, trebleShape); }
    public HouseCurveDesign withBassShape(TransitionShape v) { return new HouseCurveDesign(bassBoostDB, bassKneeHz, bassStopHz, v, trebleCutDB, trebleKneeHz, trebleStopHz, trebleShape); }
    public HouseCurveDesign withTrebleCutDB(double v) { return new HouseCurveDesign(bassBoostDB, bassKneeHz, bassStopHz, bassShape, v, trebleKneeHz, trebleStopHz, trebleShape); }
    public HouseCurveDesign withTrebleKneeHz(double v) { return new HouseCurveDesign(bassBoostDB, bassKneeHz, bassStopHz, bassShape, trebleCutDB, v, trebleStopHz, trebleShape); }
    public HouseCurveDesign withTrebleStopHz(double v) { return new HouseCurveDesign(bassBoostDB, bassKneeHz, bassStopHz, bassShape, trebleCutDB, trebleKneeHz, v, trebleShape); }
    public HouseCurveDesign withTrebleShape(TransitionShape v) { return new HouseCurveDesign(bassBoostDB, bassKneeHz, bassStopHz, bassShape, trebleCutDB, trebleKneeHz, trebleStopHz, v); }

    /** Sample over 10–24 000 Hz (96 log-spaced points) and sum the bass and treble gains. */
    public ArbitraryCurve curve() {
        final int count = 96;
        final double fLow = 10.0;
        final double fHigh = 24_000.0;
        final double[] freqs = new double[count];
        final double[] gains = new double[count];
        for (int i = 0; i < count; i++) {
            final double t = i / (double) (count - 1);
            final double f = fLow * Math.pow(fHigh / fLow, t);
            freqs[i] = f;
            gains[i] = bassGain(f) + trebleGain(f);
        }
        return new ArbitraryCurve(freqs, gains, true);
    }

    /** Maps {@code t} (clamped to [0, 1]) through the transition shape. */
    private static double ramp(double t, TransitionShape shape) {
        final double tc = Math.min(Math.max(t, 0.0), 1.0);
        return switch (shape) {
            case ROUNDED -> 0.5 * (1.0 - Math.cos(Math.PI * tc)); // raised-cosine transition
            case LINEAR -> tc;
        };
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2.0);
    }

    /** Bass curve: full boost at/below {@code bassStopHz}, 0 at/above {@code bassKneeHz}. */
    private double bassGain(double f) {
        final double stop = Math.max(bassStopHz, 1.0);
        final double knee = Math.max(bassKneeHz, stop * (1.0 + 1e-4));
        if (f >= knee) return 0.0;
        if (f <= stop) return bassBoostDB;
        final double t = log2(knee / f) / log2(knee / stop); // 0 = knee, 1 = stop
        return bassBoostDB * ramp(t, bassShape);
    }

    /** Treble curve: 0 at/below {@code trebleKneeHz}, full cut at/above {@code trebleStopHz}. */
    private double trebleGain(double f) {
        final double knee = Math.max(trebleKneeHz, 1.0);
        final double stop = Math.max(trebleStopHz, knee * (1.0 + 1e-4));
        if (f <= knee) return 0.0;
        if (f >= stop) return trebleCutDB;
        final double t = log2(f / knee) / log2(stop / knee); // 0 = knee, 1 = stop
        return trebleCutDB * ramp(t, trebleShape);
    }
}
