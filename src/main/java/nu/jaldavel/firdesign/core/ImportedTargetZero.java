package nu.jaldavel.firdesign.core;

/**
 * How an imported Target curve's 0 dB is placed.
 *
 * <p><b>As in file</b> reads the file as it is. Otherwise the curve is <b>rebased at a
 * frequency</b>: its gain at that frequency becomes 0, and the whole curve shifts with it.
 */
public record ImportedTargetZero(boolean asInFile, double atHz)
{
    /** Default rebase frequency, Hz. */
    public static final double DEFAULT_HZ = 1000.0;

    public static final ImportedTargetZero DEFAULT = new ImportedTargetZero(false, DEFAULT_HZ);

    public ImportedTargetZero
    {
        // A NaN or infinite rebase frequency falls back to DEFAULT_HZ; a finite one is held inside
        // the Limits frequency range.
        atHz = Double.isFinite(atHz) ? Limits.clamp(atHz, Limits.MIN_FREQUENCY, Limits.MAX_FREQUENCY)
                                     : DEFAULT_HZ;
    }

    public ImportedTargetZero withAsInFile(boolean v)
    {
        return new ImportedTargetZero(v, atHz);
    }

    public ImportedTargetZero withAtHz(double v)
    {
        return new ImportedTargetZero(asInFile, v);
    }

    /**
     * The curve rebased so it reads 0 dB at {@link #effectiveHz}; returned unchanged when it is read
     * as in the file, is null or empty, or already reads 0 dB there.
     */
    public ArbitraryCurve apply(ArbitraryCurve curve)
    {
        if (curve == null || curve.frequencies().length == 0 || asInFile)
            return curve;

        // The gain is read at the rebase frequency pulled into the curve's own range. For example,
        // 1000 Hz on a curve that starts at 2000 Hz is read at 2000 Hz.
        double ref = curve.gainDB(effectiveHz(curve));
        // An exact 0 dB reading returns the same instance, not a copy.
        if (ref == 0.0)
            return curve;

        double[] g = curve.gainsDB();
        double[] rel = new double[g.length];
        for (int i = 0; i < g.length; i++)
            rel[i] = g[i] - ref;
        // Only the gains shift; every point moves by the same ref. For example, with ref = 3 dB, a
        // point at 5 dB becomes 2 dB.
        return new ArbitraryCurve(curve.frequencies().clone(), rel, curve.enabled());
    }

    /** The rebase frequency, clamped into the curve's frequency range. */
    public double effectiveHz(ArbitraryCurve curve)
    {
        double[] f = curve.frequencies();
        // Requires a non-empty curve. The first and last frequencies are taken as its ends.
        return Math.min(Math.max(atHz, f[0]), f[f.length - 1]);
    }

    /** Where the Target reads zero: taken from the file when it is read as in the file, everywhere
     *  otherwise. */
    public TargetZero zero(ArbitraryCurve curve)
    {
        if (curve == null || curve.frequencies().length == 0 || !asInFile)
            return TargetZero.EVERYWHERE;
        return TargetZero.file(curve);
    }

    /**
     * Whether none of the curve's stretches found by {@link TargetZero#stretches} overlaps the
     * curve's frequency range; {@code false} for a null or empty curve.
     */
    public static boolean neverReadsZero(ArbitraryCurve curve)
    {
        if (curve == null || curve.frequencies().length == 0)
            return false;
        double[] f = curve.frequencies();
        for (TargetZero.Band b : TargetZero.stretches(curve, TargetZero.FILE_TOLERANCE_DB))
        {
            // Both ends are inclusive, so a stretch that only touches the curve's first or last
            // frequency still counts.
            if (b.highHz() >= f[0] && b.lowHz() <= f[f.length - 1])
                return false;
        }
        return true;
    }

    /** The lowest and highest gain of the curve, as [lo, hi]. */
    public static double[] span(ArbitraryCurve curve)
    {
        // An empty curve yields [+Infinity, -Infinity], so lo > hi marks "no gains".
        double lo = Double.POSITIVE_INFINITY;
        double hi = Double.NEGATIVE_INFINITY;
        for (double g : curve.gainsDB())
        {
            lo = Math.min(lo, g);
            hi = Math.max(hi, g);
        }
        return new double[]{lo, hi};
    }
}
