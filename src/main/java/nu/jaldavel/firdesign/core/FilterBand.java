/*
 * Holds one EQ band's settings as an immutable record. The short constructor fills in defaults,
 * and each with-method copies every component while replacing exactly one. No component is
 * validated here; CrossoverDesign clamps the order itself when it builds sections.
 */
package nu.jaldavel.firdesign.core;

import java.util.UUID;

/**
 * A single parametric EQ band. Immutable value type; the with-methods return
 * modified copies.
 */
public record FilterBand(
        UUID id,
        BandType type,
        double frequency,
        double gainDB,
        double q,
        boolean enabled,
        FilterFamily family,
        int order,
        double phaseDegrees) {

    /**
     * Each new band gets a fresh random UUID and starts enabled with 0° phase. The BIQUAD family
     * gives no sections in CrossoverDesign, so the default order of 4 has no effect until the
     * family changes.
     */
    public FilterBand(BandType type, double frequency, double gainDB, double q) {
        this(UUID.randomUUID(), type, frequency, gainDB, q, true, FilterFamily.BIQUAD, 4, 0.0);
    }

    /**
     * Every other with-method keeps id, so edited copies still identify the same band; only withId
     * replaces it.
     */
    public FilterBand withId(UUID v) { return new FilterBand(v, type, frequency, gainDB, q, enabled, family, order, phaseDegrees); }
    public FilterBand withType(BandType v) { return new FilterBand(id, v, frequency, gainDB, q, enabled, family, order, phaseDegrees); }
    public FilterBand withFrequency(double v) { return new FilterBand(id, type, v, gainDB, q, enabled, family, order, phaseDegrees); }
    public FilterBand withGainDB(double v) { return new FilterBand(id, type, frequency, v, q, enabled, family, order, phaseDegrees); }
    public FilterBand withQ(double v) { return new FilterBand(id, type, frequency, gainDB, v, enabled, family, order, phaseDegrees); }
    public FilterBand withEnabled(boolean v) { return new FilterBand(id, type, frequency, gainDB, q, v, family, order, phaseDegrees); }
    public FilterBand withFamily(FilterFamily v) { return new FilterBand(id, type, frequency, gainDB, q, enabled, v, order, phaseDegrees); }
    public FilterBand withOrder(int v) { return new FilterBand(id, type, frequency, gainDB, q, enabled, family, v, phaseDegrees); }
    public FilterBand withPhaseDegrees(double v) { return new FilterBand(id, type, frequency, gainDB, q, enabled, family, order, v); }
}
