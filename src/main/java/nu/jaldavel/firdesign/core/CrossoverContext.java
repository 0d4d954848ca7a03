package nu.jaldavel.firdesign.core;

import java.util.List;
import java.util.Locale;

/**
 * The crossover Auto-EQ works with: the low-pass and high-pass bands of the console (banks 1–6)
 * and the external crossover, with the floor down to which the correction follows their slopes.
 * The target is the house curve plus {@link #xDB}; the fit band ends where the slopes reach the floor.
 *
 * @param console    the enabled crossover bands of the console
 * @param external   the external crossover
 * @param floorDB    how far down a slope the correction follows it (negative dB)
 * @param sampleRate the design's sample rate
 */
public record CrossoverContext(List<FilterBand> console, ExternalCrossover external, double floorDB,
                               double sampleRate) {

    /** No crossover. */
    public static final CrossoverContext NONE =
            new CrossoverContext(List.of(), ExternalCrossover.NONE, -30.0, 48_000);

    /** Steps per octave of the search for the floor crossings. */
    private static final double SEARCH_STEPS_PER_OCTAVE = 48.0;

    public CrossoverContext {
        console = List.copyOf(console);
        if (external == null) external = ExternalCrossover.NONE;
    }

    /**
     * Where the correction follows the target: from {@code zoneLow} (where the high-passes rise
     * above the floor) to {@code zoneHigh} (where the low-passes fall below it), each only when a
     * filter of that kind is present. {@code externalLow}/{@code externalHigh}: the end is set by an
     * external filter, beyond which the correction keeps its last cut.
     */
    public record Zone(boolean hasZoneLow, double zoneLow, boolean hasZoneHigh, double zoneHigh,
                       boolean externalLow, boolean externalHigh) {}

    public boolean isEmpty() { return console.isEmpty() && external.isEmpty(); }

    /** A low-pass or high-pass band: a crossover filter Auto-EQ reads from the console. */
    public static boolean isCrossoverBand(FilterBand b) {
        return b.type() == BandType.LOW_PASS || b.type() == BandType.HIGH_PASS;
    }

    /** The magnitude of every crossover filter at {@code f}, dB. */
    public double xDB(double f) { return consoleDB(f) + externalDB(f); }

    /** The magnitude of the external crossover alone at {@code f}, dB. */
    public double externalDB(double f) {
        double db = 0;
        if (external.highPass() != null) db += sideDB(BandType.HIGH_PASS, external.highPass(), f);
        if (external.lowPass() != null) db += sideDB(BandType.LOW_PASS, external.lowPass(), f);
        return db;
    }

    /** The magnitude of the console's crossover bands at {@code f}, dB. */
    public double consoleDB(double f) {
        double db = 0;
        for (FilterBand b : console) db += bandDB(b.type(), b.family(), b.order(), b.frequency(), b.q(), f);
        return db;
    }

    private double sideDB(BandType type, ExternalCrossover.Side s, double f) {
        return bandDB(type, s.family(), s.order(), s.frequency(), BandFit.SHELF_Q, f);
    }

    private double bandDB(BandType type, FilterFamily family, int order, double fc, double q, double f) {
        if (family == FilterFamily.BRICKWALL) {
            boolean pass = type == BandType.LOW_PASS ? f <= fc : f >= fc;
            return pass ? 0 : -140;
        }
        List<BiquadCoefficients> stages = family == FilterFamily.BIQUAD
                ? List.of(BiquadCoefficients.rbj(type, fc, 0, q, sampleRate))
                : CrossoverDesign.coefficients(type, fc, family, order, sampleRate);
        double omega = 2 * Math.PI * Math.min(f, sampleRate / 2) / sampleRate;
        double mag = 1;
        for (BiquadCoefficients c : stages) mag *= c.magnitude(omega);
        return 20 * Math.log10(Math.max(mag, 1e-7));
    }

    /** The zone over a measurement's span {@code [dataLow, dataHigh]}. */
    public Zone zone(double dataLow, double dataHigh) {
        boolean highPass = external.highPass() != null, lowPass = external.lowPass() != null;
        for (FilterBand b : console) {
            if (b.type() == BandType.HIGH_PASS) highPass = true; else lowPass = true;
        }
        // Walk up from dataLow and down from dataHigh to where the slopes stand above the floor.
        double step = Math.pow(2, 1 / SEARCH_STEPS_PER_OCTAVE);
        double lo = dataLow, hi = dataHigh;
        if (highPass) while (lo < dataHigh && xDB(lo) < floorDB) lo *= step;
        if (lowPass) while (hi > lo && xDB(hi) < floorDB) hi /= step;
        boolean externalLow = external.highPass() != null && externalDB(lo) < -3;
        boolean externalHigh = external.lowPass() != null && externalDB(hi) < -3;
        return new Zone(highPass, Math.min(lo, dataHigh), lowPass, Math.max(hi, lo), externalLow, externalHigh);
    }

    /** "80 Hz", "2.5 kHz". */
    public static String formatHz(double hz) {
        if (hz < 1000) return String.format(Locale.ROOT, "%.0f Hz", hz);
        double k = hz / 1000;
        return k == Math.rint(k) ? String.format(Locale.ROOT, "%.0f kHz", k)
                : String.format(Locale.ROOT, "%.1f kHz", k);
    }

    /** "LP LR4 2 kHz": a console crossover band in short. */
    public static String describe(FilterBand b) {
        String pass = b.type() == BandType.HIGH_PASS ? "HP " : "LP ";
        if (b.family() == FilterFamily.BIQUAD)
            return pass + String.format(Locale.ROOT, "biquad Q %.2f ", b.q()) + formatHz(b.frequency());
        if (b.family() == FilterFamily.BRICKWALL) return pass + "brick-wall " + formatHz(b.frequency());
        return pass + ExternalCrossover.describe(new ExternalCrossover.Side(b.family(), b.order(), b.frequency()));
    }
}
