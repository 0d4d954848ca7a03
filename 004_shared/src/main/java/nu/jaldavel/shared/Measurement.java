package nu.jaldavel.shared;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A frequency-domain measurement: frequency (Hz), magnitude in dB SPL (or impedance magnitude,
 * see {@link #kind()}), and an optional phase (degrees).
 *
 * <p>Every array is cloned on input; the accessors return the stored arrays.
 *
 * <p>The phase is kept exactly as parsed and written back, wrapped, on save.
 */
public final class Measurement {

    private final double[] frequencies;
    private final double[] splDB;
    private final double[] phaseDegrees; // nullable

    private final MeasurementKind kind;

    // Width sweep of the VARIABLE smoothing: 1/48 octave at or below 100 Hz to 1/3 octave at or above 10 kHz.
    private static final double VARIABLE_LOW_DENOM = 48.0;
    private static final double VARIABLE_LOW_HZ = 100.0;
    private static final double VARIABLE_HIGH_DENOM = 3.0;
    private static final double VARIABLE_HIGH_HZ = 10000.0;
    // Width sweep of the PSYCHOACOUSTIC smoothing: 1/6 octave at or below 100 Hz to 1/3 octave at or above 1 kHz.
    private static final double PSYCHO_LOW_DENOM = 6.0;
    private static final double PSYCHO_LOW_HZ = 100.0;
    private static final double PSYCHO_HIGH_DENOM = 3.0;
    private static final double PSYCHO_HIGH_HZ = 1000.0;

    public Measurement(double[] frequencies, double[] splDB, double[] phaseDegrees,
                       MeasurementKind kind) {
        this.frequencies = frequencies.clone();
        this.splDB = splDB.clone();
        this.phaseDegrees = phaseDegrees != null ? phaseDegrees.clone() : null;
        this.kind = kind;
    }

    /** {@code kind} defaults to {@link MeasurementKind#ACOUSTIC} — the common case. */
    public Measurement(double[] frequencies, double[] splDB, double[] phaseDegrees) {
        this(frequencies, splDB, phaseDegrees, MeasurementKind.ACOUSTIC);
    }

    public double[] frequencies() { return frequencies; }
    public double[] splDB() { return splDB; }
    public double[] phaseDegrees() { return phaseDegrees; }
    public MeasurementKind kind() { return kind; }

    // ---- Flat placeholder baseline ----

    /**
     * A dead-flat log-frequency sweep at {@code splDB}, without phase. At least two points are
     * produced, {@code fLow} is raised to at least 1 Hz and {@code fHigh} kept above {@code fLow}.
     */
    public static Measurement flat(double splDB, double fLow, double fHigh, int points) {
        int n = Math.max(points, 2);
        double lo = Math.max(fLow, 1.0);
        double hi = Math.max(fHigh, lo * 1.01);
        double[] freqs = new double[n];
        double[] spls = new double[n];
        for (int i = 0; i < n; i++) {
            double t = (double) i / (n - 1);
            freqs[i] = lo * Math.pow(hi / lo, t);
            spls[i] = splDB;
        }
        return new Measurement(freqs, spls, null);
    }

    /** The default placeholder: flat 75 dB SPL over 10 Hz – 24 kHz, 300 points in total. */
    public static Measurement flat() {
        return flat(75.0, 10.0, 24000.0, 300);
    }

    // ---- FRD load / save ----

    /**
     * Load and parse a measurement file from {@code path}, delegating the text to {@link #parse}.
     * The extension only matters as an impedance hint: a {@code .zma} file is always
     * {@link MeasurementKind#IMPEDANCE}; every other file is {@link MeasurementKind#ACOUSTIC}
     * unless its content looks like an impedance curve (see {@link #looksLikeImpedance}).
     * Throws {@link FIRError#fileReadFailed} when the read fails, or {@link FIRError#noDataRows()}
     * (via {@link #parse}) when no row parses.
     */
    public static Measurement load(Path path) {
        final byte[] bytes;
        try {
            bytes = Files.readAllBytes(path);
        } catch (IOException e) {
            // Covers a missing path, an unreadable path, and a path that is a directory.
            throw FIRError.fileReadFailed(path.getFileName().toString());
        }
        final String text = decodeOrNull(bytes);
        if (text == null) throw FIRError.fileReadFailed(path.getFileName().toString());
        final Measurement parsed = Measurement.parse(text); // throws noDataRows if no row parses
        // parse() already built the arrays, so rebuild the Measurement to set its `kind`.
        final boolean impedance = "zma".equals(extension(path)) || looksLikeImpedance(parsed.splDB, parsed.frequencies);
        return new Measurement(parsed.frequencies, parsed.splDB, parsed.phaseDegrees,
                impedance ? MeasurementKind.IMPEDANCE : MeasurementKind.ACOUSTIC);
    }

    /**
     * Decode {@code bytes} as strict UTF-8; fall back to ISO-8859-1 on a
     * {@code CharacterCodingException}, which maps every byte to one character.
     */
    private static String decodeOrNull(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(bytes))
                    .toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    /** The file's extension, lowercased without the dot; {@code ""} when it has none. */
    private static String extension(Path path) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
    }

    /**
     * Content heuristic for "this column is impedance, not SPL": at least 8 points, all values
     * positive and finite, a median between 1 and 80, and the mean of the lowest or of the
     * highest third of the points at least 1.15 times the mean of the middle third.
     *
     * <p>The thirds are taken by index span, not by frequency value.
     */
    static boolean looksLikeImpedance(double[] splColumn, double[] frequencies) {
        int n = Math.min(splColumn.length, frequencies.length);
        if (n < 8) return false;
        double[] x = Arrays.copyOf(splColumn, n);
        for (double v : x) if (!(v > 0) || !Double.isFinite(v)) return false; // impedance is a positive magnitude
        double[] sorted = x.clone();
        Arrays.sort(sorted);
        double median = sorted[sorted.length / 2];
        if (!(median >= 1 && median <= 80)) return false;

        int band = n / 3;
        if (band < 1) return false;
        double lowMean = sum(x, 0, band) / band;
        double highMean = sum(x, n - band, n) / band;
        int midCount = n - 2 * band;
        double midMean = midCount <= 0 ? median : sum(x, band, n - band) / midCount;
        if (!(midMean > 0)) return false;
        double upperLift = lowMean / midMean;
        double lowerDip = highMean / midMean;
        // A rise at either end relative to the middle band marks an impedance curve.
        return upperLift >= 1.15 || lowerDip >= 1.15;
    }

    private static double sum(double[] a, int from, int to) {
        double s = 0;
        for (int i = from; i < to; i++) s += a[i];
        return s;
    }

    /**
     * Parse FRD/text data: lines of {@code freq SPL [phase]}. When a line contains no period,
     * its commas are treated as decimal separators. Comment ({@code *}, {@code #}) and blank
     * lines are skipped, as are lines with fewer than two numbers. Rows are sorted by frequency
     * ascending; rows with a non-positive or non-finite frequency or a non-finite SPL are
     * dropped, while a non-finite phase only drops the phase of that row. Phase is kept only if
     * every surviving row carries it; otherwise the measurement is magnitude-only.
     */
    public static Measurement parse(String text) {
        // Strip a leading byte order mark.
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF') text = text.substring(1);
        List<double[]> rows = new ArrayList<>(); // {freq, spl, phase, hasPhase(0/1)}
        for (String rawLine : text.split("\\R")) {
            String line = rawLine.strip();
            if (line.isEmpty() || line.startsWith("*") || line.startsWith("#")) continue;
            if (!line.contains(".")) line = line.replace(',', '.'); // decimal-comma only if no period
            String[] tokens = line.split("[ \t,;]+"); // split on blanks, commas and semicolons
            List<Double> vals = new ArrayList<>();
            for (String tok : tokens) {
                Double d = parseDouble(tok);
                if (d != null) vals.add(d);
            }
            if (vals.size() < 2) continue; // fewer than two numbers: not a data row

            double f = vals.get(0), spl = vals.get(1);
            if (!Double.isFinite(f) || f <= 0 || !Double.isFinite(spl)) continue; // skip bad rows, not the file
            double phase = 0;
            boolean hasPhase = false;
            if (vals.size() >= 3 && Double.isFinite(vals.get(2))) { // a non-finite phase is dropped, keep the row
                phase = vals.get(2);
                hasPhase = true;
            }
            rows.add(new double[]{f, spl, phase, hasPhase ? 1 : 0});
        }
        if (rows.isEmpty()) throw FIRError.noDataRows();
        rows.sort((a, b) -> Double.compare(a[0], b[0])); // ascending frequency

        int n = rows.size();
        double[] frequencies = new double[n];
        double[] splDB = new double[n];
        double[] phaseDegrees = new double[n];
        int phaseRows = 0;
        for (int i = 0; i < n; i++) {
            double[] r = rows.get(i);
            frequencies[i] = r[0];
            splDB[i] = r[1];
            phaseDegrees[i] = r[2];
            if (r[3] != 0) phaseRows++;
        }
        double[] phase = (phaseRows == n) ? phaseDegrees : null; // phase only if every row carried it
        return new Measurement(frequencies, splDB, phase);
    }

    /** Empty→null, else {@code Double.parseDouble}, and {@code null} on {@code NumberFormatException}. */
    private static Double parseDouble(String s) {
        if (s.isEmpty()) return null;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Emit an {@code .frd}-shaped String: each line is {@code %.6f(freq) %.6f(spl)} plus
     * {@code %.6f(phase)} when phase is present, with degrees wrapped to {@code (-180, 180]}
     * via {@link #wrapDegrees}. Lines end in {@code \n}; comment lines, each prefixed with
     * {@code "* "}, precede the data; {@code Locale.ROOT} keeps the decimal point on a comma
     * locale. A {@code null} or empty {@code headerComments} emits no comments; a multi-line
     * comment entry is split on {@code \R} so every line carries the prefix.
     */
    public String toFrd(List<String> headerComments) {
        StringBuilder sb = new StringBuilder();
        if (headerComments != null) {
            for (String c : headerComments) {
                for (String piece : c.split("\\R")) {
                    sb.append("* ").append(piece).append('\n');
                }
            }
        }
        for (int i = 0; i < frequencies.length; i++) {
            sb.append(String.format(Locale.ROOT, "%.6f %.6f", frequencies[i], splDB[i]));
            if (phaseDegrees != null) {
                double wrapped = wrapDegrees(phaseDegrees[i]);
                sb.append(String.format(Locale.ROOT, " %.6f", wrapped));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Write {@link #toFrd} to {@code path} as UTF-8. A write fault throws
     * {@link FIRError#fileWriteFailed}. */
    public void save(Path path, List<String> headerComments) {
        try {
            Files.writeString(path, toFrd(headerComments),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw FIRError.fileWriteFailed(path.getFileName().toString());
        }
    }

    /** Wrap degrees into {@code (-180, 180]} via {@code IEEEremainder}. */
    private static double wrapDegrees(double degrees) {
        double r = Math.IEEEremainder(degrees, 360.0);
        // IEEEremainder can return -180; map it to the equivalent +180.
        return r <= -180.0 ? r + 360.0 : r;
    }

    /** Resample onto {@link DSPMath#logGrid} between the measurement endpoints. Magnitude is
     * log-frequency interpolated via {@link DSPMath#logInterp}; phase in degrees is converted to
     * radians, unwrapped via {@link DSPMath#unwrapPhase}, interpolated per point on the new grid,
     * and wrapped back to degrees; it is kept only if present in the source. Fewer than two
     * points returns this instance. */
    public Measurement resampledLog(double pointsPerOctave) {
        if (frequencies.length < 2) return this; // a single point has no log-range to span
        double[] grid = DSPMath.logGrid(frequencies[0], frequencies[frequencies.length - 1], pointsPerOctave);
        double[] nspl = new double[grid.length];
        for (int i = 0; i < grid.length; i++) nspl[i] = DSPMath.logInterp(grid[i], frequencies, splDB);

        double[] nphase = null;
        if (phaseDegrees != null) {
            double[] rad = new double[phaseDegrees.length];
            for (int i = 0; i < phaseDegrees.length; i++) rad[i] = Math.toRadians(phaseDegrees[i]);
            double[] unwrapped = DSPMath.unwrapPhase(rad);
            nphase = new double[grid.length];
            for (int i = 0; i < grid.length; i++) {
                double deg = Math.toDegrees(DSPMath.logInterp(grid[i], frequencies, unwrapped));
                nphase[i] = wrapDegrees(deg);
            }
        }
        return new Measurement(grid, nspl, nphase, kind); // carry kind across the resample
    }

    /** Fractional-octave gaussian smoothing on the dB magnitude:
     * {@code smoothed[i] = Σ spl[j]·exp(-0.5·((logF[j]-logF[i])/σ)²) / Σ weights} on the
     * {@code log2(f)} axis, with {@code σ = 1/octaveFraction/2} octaves. Phase passes through
     * unchanged. Fewer than two points, mismatched array lengths or a fraction that is not
     * positive return this instance. */
    public Measurement smoothed(double octaveFraction) {
        if (!(octaveFraction > 0) || frequencies.length <= 1 || frequencies.length != splDB.length) return this;
        double sigma = 1.0 / octaveFraction / 2.0;
        int count = splDB.length;
        double[] logF = new double[frequencies.length];
        for (int i = 0; i < frequencies.length; i++) logF[i] = log2(Math.max(frequencies[i], 1e-6)); // clamp: log2(0)=-Inf
        double[] out = new double[count];
        for (int i = 0; i < count; i++) {
            // Gaussian taper. Only a bounded neighbourhood is summed: beyond 4σ the weight is about
            // 3e-4 of the centre, so the gather stops there instead of running over the full length.
            double weightSum = 0, valueSum = 0;
            double ci = logF[i];
            for (int j = i; j >= 0; j--) {
                double d = (logF[j] - ci) / sigma;
                if (d < -4.0) break;
                double w = Math.exp(-0.5 * d * d);
                weightSum += w;
                valueSum += w * splDB[j];
            }
            for (int j = i + 1; j < count; j++) {
                double d = (logF[j] - ci) / sigma;
                if (d > 4.0) break;
                double w = Math.exp(-0.5 * d * d);
                weightSum += w;
                valueSum += w * splDB[j];
            }
            out[i] = weightSum > 0 ? valueSum / weightSum : splDB[i];
        }
        return new Measurement(frequencies, out, phaseDegrees, kind);
    }

    private static double log2(double x) { return Math.log(x) / Math.log(2.0); }

    /**
     * Apply the selected {@link Smoothing} variant to the dB magnitude, returning a smoothed
     * copy (the phase passes through). {@code OFF} returns this instance, {@code FRACTIONAL}
     * uses the fixed-width {@link #smoothed(double)}, {@code VARIABLE} sweeps from 1/48 octave
     * (at or below 100 Hz) to 1/3 octave (at or above 10 kHz), and {@code PSYCHOACOUSTIC} sweeps
     * from 1/6 octave (at or below 100 Hz) to 1/3 octave (at or above 1 kHz) with peak-weighted
     * averaging.
     */
    public Measurement smoothed(Smoothing smoothing) {
        return switch (smoothing.kind()) {
            case OFF -> this;
            case FRACTIONAL -> smoothed(smoothing.octaveDenominator());
            case VARIABLE -> variableWidthSmoothed(VARIABLE_LOW_DENOM, VARIABLE_LOW_HZ,
                    VARIABLE_HIGH_DENOM, VARIABLE_HIGH_HZ, false);
            case PSYCHOACOUSTIC -> variableWidthSmoothed(PSYCHO_LOW_DENOM, PSYCHO_LOW_HZ,
                    PSYCHO_HIGH_DENOM, PSYCHO_HIGH_HZ, true);
        };
    }

    /** Variable-width smoothing: per-point gaussian blend whose σ is half the local
     * fractional-octave width, linearly interpolated in {@code log₁₀f} between
     * {@code 1/lowDenominator} at ≤{@code lowAnchorHz} and {@code 1/highDenominator} at
     * ≥{@code highAnchorHz}, held flat outside. Phase passes through unchanged.
     * {@code peakBiased} multiplies each neighbor's taper weight by the amplitude
     * {@code 10^(dB/20)}, so louder neighbors dominate the average. Fewer than two points or
     * mismatched array lengths return this instance. */
    private Measurement variableWidthSmoothed(double lowDenominator, double lowAnchorHz,
                                              double highDenominator, double highAnchorHz,
                                              boolean peakBiased) {
        if (frequencies.length <= 1 || frequencies.length != splDB.length) return this;
        int count = splDB.length;
        double[] logF = new double[count];
        for (int i = 0; i < count; i++) logF[i] = log2(Math.max(frequencies[i], 1e-6)); // clamp like smoothed(double)
        double[] out = new double[count];
        for (int i = 0; i < count; i++) {
            double fHz = frequencies[i];
            double widthOct = widthOctaves(fHz, lowDenominator, lowAnchorHz, highDenominator, highAnchorHz);
            double sigma = widthOct / 2.0; // 1-sigma = half the fractional-octave width
            double weightSum = 0, valueSum = 0;
            double ci = logF[i];
            for (int j = i; j >= 0; j--) { // same 4σ bounded gather as smoothed(double)
                double d = (logF[j] - ci) / sigma;
                if (d < -4.0) break;
                double w = Math.exp(-0.5 * d * d);
                if (peakBiased) w *= Math.pow(10.0, splDB[j] / 20.0); // 10^(dB/20): louder neighbors outweigh
                weightSum += w;
                valueSum += w * splDB[j];
            }
            for (int j = i + 1; j < count; j++) {
                double d = (logF[j] - ci) / sigma;
                if (d > 4.0) break;
                double w = Math.exp(-0.5 * d * d);
                if (peakBiased) w *= Math.pow(10.0, splDB[j] / 20.0);
                weightSum += w;
                valueSum += w * splDB[j];
            }
            out[i] = weightSum > 0 ? valueSum / weightSum : splDB[i];
        }
        return new Measurement(frequencies, out, phaseDegrees, kind);
    }

    /** The fractional-octave window width at frequency {@code fHz}, linearly interpolated in
     * {@code log₁₀f} between the low and high anchors, held flat outside {@code [fLow, fHigh]}. */
    private static double widthOctaves(double fHz, double nLow, double fLow, double nHigh, double fHigh) {
        double wLow = 1.0 / nLow;
        double wHigh = 1.0 / nHigh;
        if (fHz <= fLow) return wLow;
        if (fHz >= fHigh) return wHigh;
        double t = (Math.log10(fHz) - Math.log10(fLow)) / (Math.log10(fHigh) - Math.log10(fLow));
        return wLow + t * (wHigh - wLow);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Measurement m)) return false;
        return kind == m.kind && Arrays.equals(frequencies, m.frequencies)
                && Arrays.equals(splDB, m.splDB)
                && Arrays.equals(phaseDegrees, m.phaseDegrees);
    }

    @Override
    public int hashCode() {
        int h = Arrays.hashCode(frequencies);
        h = 31 * h + Arrays.hashCode(splDB);
        h = 31 * h + Arrays.hashCode(phaseDegrees);
        h = 31 * h + kind.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "Measurement{points=" + frequencies.length
                + ", phase=" + (phaseDegrees != null) + ", kind=" + kind + "}";
    }
}
