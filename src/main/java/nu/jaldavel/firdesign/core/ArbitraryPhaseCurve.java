package nu.jaldavel.firdesign.core;

import java.util.Arrays;

import nu.jaldavel.shared.DSPMath;

/**
 * A manual phase correction authored as log-frequency points. The frequency
 * and degree arrays are defensively copied on construction.
 *
 * <p>The phase at a frequency is interpolated in log-frequency via
 * {@link DSPMath#logInterp}.
 */
public final class ArbitraryPhaseCurve {
    private final double[] frequencies;
    private final double[] degrees;
    private final boolean enabled;

    /**
     * @param frequencies point frequencies in Hz (defensively copied)
     * @param degrees     phase in degrees at each point (defensively copied)
     * @param enabled     whether the correction is active
     */
    public ArbitraryPhaseCurve(double[] frequencies, double[] degrees, boolean enabled) {
        this.frequencies = frequencies.clone();
        this.degrees = degrees.clone();
        this.enabled = enabled;
    }

    /** @see #ArbitraryPhaseCurve(double[], double[], boolean) */
    public ArbitraryPhaseCurve(double[] frequencies, double[] degrees) {
        this(frequencies, degrees, true);
    }

    public double[] frequencies() {
        return frequencies;
    }

    public double[] degrees() {
        return degrees;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Phase in degrees at {@code f}, interpolated in log-frequency.
     * See {@link DSPMath#logInterp}.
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
        int h = Arrays.hashCode(frequencies);
        h = 31 * h + Arrays.hashCode(degrees);
        h = 31 * h + Boolean.hashCode(enabled);
        return h;
    }

    @Override
    public String toString() {
        return "ArbitraryPhaseCurve{points=" + frequencies.length + ", enabled=" + enabled + "}";
    }
}
