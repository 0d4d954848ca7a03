package nu.jaldavel.firdesign.app;

/**
 * Overlay data: values index-aligned with their frequencies.
 */
public record OverlaySeries(double[] freqs, double[] values) {
    public boolean isEmpty() { return freqs == null || freqs.length == 0; }
}
