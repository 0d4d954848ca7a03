package nu.jaldavel.firdesign.core;

import java.util.Locale;

import nu.jaldavel.shared.Measurement;
import nu.jaldavel.shared.Smoothing;

/**
 * Measures a whole impulse and reduces it to a curve over its usable band.
 *
 * <p>When the usable band starts at or above the filter's Nyquist the curve is empty, and
 * {@link Result#emptyReason} says why the import is refused.
 */
public final class FilterImport
{

    /** Decibel floor every bin is clamped to, so the spectrum stays finite. */
    private static final double MAGNITUDE_FLOOR_DB = -120.0;

    /** The usable band starts at this many times {@code sampleRate / taps}, and never below
     *  {@link #USABLE_LOW_FLOOR_HZ}. */
    private static final double USABLE_LOW_CELLS = 2.0;
    private static final double USABLE_LOW_FLOOR_HZ = 10.0;

    /** Octaves below the usable band's start the 0 dB seed point is placed at. */
    private static final double SEED_OCTAVES_BELOW = 1.0 / 3.0;

    /** Largest mirror deviation, relative to the peak tap, that still counts as symmetric. */
    private static final double SYMMETRY_TOLERANCE = 1e-6;

    private FilterImport()
    {
    }

    /** The whole impulse, analyzed and unsmoothed, so reductions can be redone without reading the
     *  file again. */
    public record Spectrum(double[] magDB, int fftSize, int taps, int peakIndex, boolean symmetric)
    {
    }

    /** The reduced curve: a 0 dB seed point below the usable band, then the graded points. */
    public record Result(ArbitraryCurve curve, double minDB, double maxDB, double usableLowHz,
                         double topHz, int taps, int peakIndex, boolean symmetric)
    {
        public boolean hasData()
        {
            return curve.frequencies().length > 0;
        }

        /**
         * The reason an import is refused, or {@code null} when there is a band to keep. An empty
         * curve would replace the correction with nothing.
         */
        public String emptyReason(double sourceSampleRate)
        {
            if (hasData())
                return null;
            return """
                Read at %s Hz, the filter has no band to import: its usable range would start at %s \
                Hz, at or above its %s Hz Nyquist, so the curve would be empty and would replace the \
                correction with nothing.""".formatted(hz(sourceSampleRate), hz(usableLowHz),
                    hz(sourceSampleRate / 2.0));
        }

        private static String hz(double v)
        {
            return v == Math.rint(v) ? String.valueOf((long) v)
                : String.format(Locale.ROOT, "%.1f", v);
        }
    }

    /**
     * Measures {@code taps} with {@link FilterDesign#responseOfImpulse} at their own length, flooring
     * the magnitudes, and notes the peak tap and whether the taps are symmetric.
     */
    public static Spectrum spectrum(float[] taps)
    {
        DesignSettings analysis = DesignSettings.defaults().withTaps(taps.length);
        double[] raw = FilterDesign.responseOfImpulse(taps, analysis).magnitudeDB();
        double[] magDB = new double[raw.length];
        for (int k = 0; k < raw.length; k++)
            magDB[k] = Math.max(raw[k], MAGNITUDE_FLOOR_DB);
        int fftSize = 2 * (raw.length - 1);

        int peakIndex = 0;
        double peak = 0;
        for (int n = 0; n < taps.length; n++)
        {
            double magnitude = Math.abs(taps[n]);
            if (magnitude > peak)
            {
                peak = magnitude;
                peakIndex = n;
            }
        }
        boolean symmetric = symmetryDeviation(taps, taps.length - 1) < peak * SYMMETRY_TOLERANCE
            || symmetryDeviation(taps, taps.length) < peak * SYMMETRY_TOLERANCE;

        return new Spectrum(magDB, fftSize, taps.length, peakIndex, symmetric);
    }

    /**
     * The reduced curve: the bins from the usable band up to Nyquist, resampled to
     * {@code pointsPerOctave} and smoothed with {@code smoothing}.
     */
    public static Result analyze(Spectrum s, double sourceSampleRate, double pointsPerOctave,
                                 Smoothing smoothing)
    {
        double usableLowHz = usableLowHz(sourceSampleRate, s.taps());
        int fftSize = s.fftSize();
        int half = fftSize / 2;
        int first = 1;
        while (first < half && first * sourceSampleRate / fftSize < usableLowHz)
            first++;
        if (first >= half)
        {
            // The usable band starts at or above Nyquist: there is nothing to import.
            return new Result(new ArbitraryCurve(new double[0], new double[0], true), 0, 0,
                usableLowHz, usableLowHz, s.taps(), s.peakIndex(), s.symmetric());
        }

        double[] bandF = new double[half - first];
        double[] bandG = new double[half - first];
        for (int i = 0; i < bandF.length; i++)
        {
            int k = first + i;
            bandF[i] = k * sourceSampleRate / fftSize;
            bandG[i] = s.magDB()[k];
        }

        Measurement band = new Measurement(bandF, bandG, null);
        Measurement graded = band.resampledLog(pointsPerOctave).smoothed(smoothing);
        double[] dataF = graded.frequencies();
        double[] dataG = graded.splDB();
        double minDB = Double.POSITIVE_INFINITY;
        double maxDB = Double.NEGATIVE_INFINITY;
        for (double gain : dataG)
        {
            minDB = Math.min(minDB, gain);
            maxDB = Math.max(maxDB, gain);
        }

        double[] curveF = new double[dataF.length + 1];
        double[] curveG = new double[dataG.length + 1];
        curveF[0] = usableLowHz / Math.pow(2.0, SEED_OCTAVES_BELOW);
        curveG[0] = 0.0;
        System.arraycopy(dataF, 0, curveF, 1, dataF.length);
        System.arraycopy(dataG, 0, curveG, 1, dataG.length);

        return new Result(new ArbitraryCurve(curveF, curveG, true), minDB, maxDB, usableLowHz,
            dataF[dataF.length - 1], s.taps(), s.peakIndex(), s.symmetric());
    }

    /** The lowest frequency a tap count is credited with at a sample rate. */
    private static double usableLowHz(double sourceSampleRate, int taps)
    {
        return Math.max(USABLE_LOW_FLOOR_HZ,
            USABLE_LOW_CELLS * sourceSampleRate / Math.max(taps, 1));
    }

    /** Worst violation of taps[i] == taps[mirror - i], over every offset inside the taps. */
    private static double symmetryDeviation(float[] taps, int mirror)
    {
        double worst = 0;
        for (int i = 0; i < taps.length; i++)
        {
            int j = mirror - i;
            if (j >= 0 && j < taps.length)
                worst = Math.max(worst, Math.abs((double) taps[i] - taps[j]));
        }
        return worst;
    }
}
