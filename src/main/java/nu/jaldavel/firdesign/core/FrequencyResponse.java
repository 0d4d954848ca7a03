package nu.jaldavel.firdesign.core;

/**
 * A frequency/gain(+phase) response curve: parallel arrays, ascending frequency. Magnitude is in dB; phase in
 * degrees.
 */
public record FrequencyResponse(double[] frequencies, double[] magnitudeDB, double[] phaseDegrees)
{
    /**
     * {@code vals} sampled at frequency {@code f} by linear interpolation on an implicitly uniform grid
     * ({@code freqs} ascending at a fixed bin pitch), clamped at the ends.
     */
    public static double sampleUniform(double[] freqs, double[] vals, double f)
    {
        if (freqs.length < 2)
            return vals.length > 0 ? vals[0] : 0.0;
        double binHz = freqs[1] - freqs[0];
        double idx = f / binHz;
        int i0 = (int) Math.floor(idx);
        if (i0 < 0)
            return vals[0];
        if (i0 >= vals.length - 1)
            return vals[vals.length - 1];
        double t = idx - i0;
        return vals[i0] * (1 - t) + vals[i0 + 1] * t;
    }
}
