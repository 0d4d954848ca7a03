package nu.jaldavel.firdesign.core;

/** A complex number: the value of a frequency response at one frequency. */
public record Complex(double re, double im) {

    /** 1 + 0i. */
    public static final Complex ONE = new Complex(1, 0);

    /** The magnitude |z|. */
    public double abs() { return Math.hypot(re, im); }
}
