package nu.jaldavel.firdesign.core;

import java.util.List;
import java.util.Locale;

/**
 * A crossover outside FIRDesign that the measurement was taken through: an optional high-pass and
 * an optional low-pass. Auto-EQ adds their slopes to the target; they are never built into the filter.
 *
 * @param highPass the high-pass side, or null
 * @param lowPass  the low-pass side, or null
 */
public record ExternalCrossover(Side highPass, Side lowPass) {

    /** No external crossover. */
    public static final ExternalCrossover NONE = new ExternalCrossover(null, null);

    /** The filter families an external crossover may use. */
    public static final List<FilterFamily> FAMILIES =
            List.of(FilterFamily.BUTTERWORTH, FilterFamily.LINKWITZ_RILEY, FilterFamily.BESSEL);

    /** One side: a textbook filter of a family and order at a corner frequency. */
    public record Side(FilterFamily family, int order, double frequency) {}

    public boolean isEmpty() { return highPass == null && lowPass == null; }

    public ExternalCrossover withHighPass(Side v) { return new ExternalCrossover(v, lowPass); }

    public ExternalCrossover withLowPass(Side v) { return new ExternalCrossover(highPass, v); }

    /** Why a side with these values can't be used, or null when it can. */
    public static String invalidReason(FilterFamily family, int order, double frequency) {
        if (!FAMILIES.contains(family)) return "a filter type an external crossover cannot have (" + family.json() + ")";
        if (!family.orders().contains(order)) return "an order its filter type does not have (" + order + ")";
        if (!(frequency >= Limits.MIN_FREQUENCY && frequency <= Limits.MAX_FREQUENCY))
            return String.format(Locale.ROOT, "a frequency out of range (%.1f Hz)", frequency);
        return null;
    }

    /** "LR4 80 Hz": the family's short name, the order and the corner. */
    public static String describe(Side s) {
        String family = switch (s.family()) {
            case BUTTERWORTH -> "BW";
            case LINKWITZ_RILEY -> "LR";
            case BESSEL -> "BE";
            case BIQUAD -> "BQ";
            case BRICKWALL -> "BRICK";
        };
        return family + s.order() + " " + CrossoverContext.formatHz(s.frequency());
    }
}
