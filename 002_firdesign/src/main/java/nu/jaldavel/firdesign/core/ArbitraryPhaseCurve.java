package nu.jaldavel.firdesign.core;

import java.util.Arrays;

/**
 * An arbitrary frequency/degrees curve — a phase response defined by
 * breakpoints, with logarithmic-in-frequency interpolation between them.
 *
 * <p>The breakpoint arrays are copied on construction.
 */
public final class ArbitraryPhaseCurve {

    private final double[] frequencies;
    private final double[] degrees;
    private final boolean enabled;

    public ArbitraryPhaseCurve(double[] frequencies, double[] degrees, boolean enabled) {
        this.frequencies = frequencies.clone();
        this.degrees = degrees.clone();
        this.enabled = enabled;
    }

    public ArbitraryPhaseCurve(double[] frequencies, double[] degrees) {
        this(frequencies, degrees, true);
    }

    /** Breakpoint frequencies in Hz. */
    public double[] frequencies() { return frequencies; }

    /** Breakpoint phase values in degrees, index-aligned with {@link #frequencies()}. */
    public double[] degrees() { return degrees; }

    public boolean enabled() { return enabled; }

    /**
     * @return the curve's phase in degrees at {@code f}, interpolated in
     *         log-frequency between breakpoints via {@link DSPMath#logInterp}.
     */
    public double degrees(double f) {
        return DSPMath.logInterp(f, frequencies, degrees);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ArbitraryPhaseCurve c)) return false;
        return enabled == c.enabled
            && Arrays.equals(frequencies, c.frequencies)
            && Arrays.equals(degrees, c.degrees);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * Arrays.hashCode(frequencies) + Arrays.hashCode(degrees))
             + Boolean.hashCode(enabled);
    }

    @Override
    public String toString() {
        return "ArbitraryPhaseCurve{points=" + frequencies.length + ", enabled=" + enabled + "}";
    }
}
