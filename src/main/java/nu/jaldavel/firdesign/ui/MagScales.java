package nu.jaldavel.firdesign.ui;

/**
 * The magnitude chart's scales: the Filter (gain) scale presets and the span each one takes,
 * which keeps that much in view with a little room to spare.
 */
final class MagScales {

    private MagScales() {}

    /** The Filter scale presets, ± dB, ascending. */
    static final double[] FILTER_PRESETS = {6, 12, 24, 48};

    /** The room kept beyond ±n, as a fraction of n. */
    private static final double ROOM = 0.25;

    /** The total span, dB, of the Filter scale that shows ±{@code n} dB. */
    static double filterSpan(double n) {
        return 2 * n * (1 + ROOM);
    }
}
