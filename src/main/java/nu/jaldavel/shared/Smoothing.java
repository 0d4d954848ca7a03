package nu.jaldavel.shared;

import java.util.Locale;
import java.util.Objects;

/**
 * The magnitude-smoothing choice: a {@link Kind} plus, for {@link Kind#FRACTIONAL} only, the
 * octave denominator ({@code NaN} for every other kind). Keeping both in one record keeps the
 * discriminator and its parameter together.
 */
public record Smoothing(Kind kind, double octaveDenominator) {

    /** The smoothing family. */
    public enum Kind { OFF, FRACTIONAL, VARIABLE, PSYCHOACOUSTIC }

    public Smoothing {
        Objects.requireNonNull(kind, "kind");
        if (kind == Kind.FRACTIONAL) {
            if (!Double.isFinite(octaveDenominator) || !(octaveDenominator >= 1.0)) {
                throw new IllegalArgumentException(
                        "FRACTIONAL smoothing needs a finite octave denominator >= 1, got "
                                + octaveDenominator);
            }
        } else if (!Double.isNaN(octaveDenominator)) {
            throw new IllegalArgumentException(
                    kind + " smoothing carries no octave denominator (must be NaN), got "
                            + octaveDenominator);
        }
    }

    /** Variable smoothing. */
    public static Smoothing variable() { return new Smoothing(Kind.VARIABLE, Double.NaN); }

    /** No smoothing. */
    public static Smoothing off() { return new Smoothing(Kind.OFF, Double.NaN); }

    /** Psychoacoustic smoothing. */
    public static Smoothing psychoacoustic() { return new Smoothing(Kind.PSYCHOACOUSTIC, Double.NaN); }

    /** Fractional-octave smoothing with {@code 1/n}-octave bins. */
    public static Smoothing fraction(double n) { return new Smoothing(Kind.FRACTIONAL, n); }

    /** Human label: {@code "Variable"} / {@code "Off"} / {@code "Psychoacoustic"} /
     *  {@code "1/N oct"}. */
    public String label() {
        return switch (kind) {
            case OFF -> "Off";
            case FRACTIONAL -> "1/" + formatDenominator(octaveDenominator) + " oct";
            case VARIABLE -> "Variable";
            case PSYCHOACOUSTIC -> "Psychoacoustic";
        };
    }

    /** {@code 1/3} not {@code 1/3.0}; non-integral denominators keep their fraction. */
    private static String formatDenominator(double n) {
        if (n == Math.rint(n)) return Long.toString((long) n);
        return String.format(Locale.ROOT, "%s", n);
    }
}
