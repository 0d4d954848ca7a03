package nu.jaldavel.firdesign.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An imported measurement.
 *
 * <p>Text files yield {@code (freq, spl)} points (optionally with a phase column), which parse into
 * aligned arrays; {@link #flat()} synthesizes a {@code (75 dB, 10–24 000 Hz)} reference. {@link #smoothed}
 * returns a {@code 1/N}-octave Gaussian-smoothed copy.
 *
 * <p>Immutable class; arrays are copied on construction.
 */
public final class Measurement {

    private final double[] frequencies;
    private final double[] splDB;
    private final double[] phaseDegrees; // null when the file carries no phase column
    private final MeasurementKind kind;

    /**
     * @param kind ACOUSTIC unless the data is classified as impedance
     *             (.zma extension, or the impedance shape detected on the magnitude values).
     */
    public Measurement(double[] frequencies, double[] splDB, double[] phaseDegrees, MeasurementKind kind) {
        this.frequencies = frequencies.clone();
        this.splDB = splDB.clone();
        this.phaseDegrees = phaseDegrees != null ? phaseDegrees.clone() : null;
        this.kind = kind;
    }

    public Measurement(double[] frequencies, double[] splDB, double[] phaseDegrees) {
        this(frequencies, splDB, phaseDegrees, MeasurementKind.ACOUSTIC);
    }

    public double[] frequencies() {
        return frequencies;
    }

    public double[] splDB() {
        return splDB;
    }

    public double[] phaseDegrees() {
        return phaseDegrees;
    }

    public MeasurementKind kind() {
        return kind;
    }

    /**
     * Synthetic reference measurement: {@code points} log-spaced entries at constant level.
     *
     * @param points count of points (log-spaced from {@code fLow} to {@code fHigh}, at least 2)
     */
    public static Measurement flat(double splDB, double fLow, double fHigh, int points) {
        // Using at least 2 points keeps n - 1 nonzero. Keeping lo at 1 Hz or more and hi at least
        // 1% above lo keeps the ratio above 1.
        int n = Math.max(points, 2);
        double lo = Math.max(fLow, 1.0);
        double hi = Math.max(fHigh, lo * 1.01);
        double[] freqs = new double[n];
        double[] spls = new double[n];
        for (int i = 0; i < n; i++) {
            // For flat(), the ratio is 2400 and the steps are 2400^(i/299), so the points end
            // exactly at 24 000 Hz.
            freqs[i] = lo * Math.pow(hi / lo, (double) i / (n - 1));
            spls[i] = splDB;
        }
        return new Measurement(freqs, spls, null);
    }

    /** 75 dB between 10 and 24 000 Hz, 300 log-spaced entries. */
    public static Measurement flat() {
        return flat(75.0, 10.0, 24_000.0, 300);
    }

    /**
     * Import a measurement file. The file's bytes are decoded as UTF-8 when valid and as
     * ISO-Latin-1 otherwise.
     *
     * <p>Impedance is recognised by extension ({@code .zma}) or by shape (see
     * {@link #looksLikeImpedance}).
     *
     * @throws FIRError from {@code fileReadFailed} when the file cannot be read, or from
     *                  {@code noDataRows} when zero valid points parse
     */
    public static Measurement load(Path path) {
        final byte[] bytes;
        try {
            bytes = Files.readAllBytes(path);
        } catch (IOException e) {
            throw FIRError.fileReadFailed(path.getFileName().toString());
        }
        final String text = decode(bytes);
        if (text == null) {
            throw FIRError.fileReadFailed(path.getFileName().toString());
        }
        final Measurement parsed = parse(text);
        // The extension is lower-cased, so ".ZMA" also counts as impedance.
        final boolean isZMA = "zma".equals(extension(path));
        final MeasurementKind kind =
                (isZMA || looksLikeImpedance(parsed.splDB, parsed.frequencies)) ? MeasurementKind.IMPEDANCE : MeasurementKind.ACOUSTIC;
        return new Measurement(parsed.frequencies, parsed.splDB, parsed.phaseDegrees, kind);
    }

    /** UTF-8 strict; ISO-Latin-1 fallback. */
    private static String decode(byte[] bytes) {
        try {
            // A new decoder reports malformed input instead of replacing it, which triggers the
            // fallback. Latin-1 maps every byte, so the fallback cannot fail.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    private static String extension(Path path) {
        final String name = path.getFileName().toString();
        final int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
    }

    /**
     * Heuristic for impedance data in a generic text file: at least 8 points, all values positive
     * and finite, a median between 1 and 80, and the average of the low or the high third at
     * least 15% above the average of the middle third.
     */
    static boolean looksLikeImpedance(double[] splColumn, double[] frequencies) {
        final int count = Math.min(splColumn.length, frequencies.length);
        if (count < 8) {
            return false;
        }
        // When the arrays differ in length, only the common prefix is examined.
        final double[] values = Arrays.copyOf(splColumn, count);
        for (double v : values) {
            // Writing !(v > 0) also rejects NaN, which a plain v <= 0 would let through.
            if (!(v > 0) || !Double.isFinite(v)) {
                return false;
            }
        }
        final double[] sorted = values.clone();
        Arrays.sort(sorted);
        // For an even count this picks the upper of the two middle values.
        final double median = sorted[sorted.length / 2];
        if (median < 1.0 || median > 80.0) {
            return false;
        }
        final int third = count / 3;
        if (third < 1) {
            return false;
        }
        // For example, with count 10, third is 3: the low third is indices 0–2, the high third is
        // 7–9, and the middle is the four values at 3–6.
        final double lowAvg = sum(values, 0, third) / third;
        final double highAvg = sum(values, count - third, count) / third;
        final int midCount = count - third - third;
        final double midAvg = midCount <= 0 ? median : sum(values, third, count - third) / midCount;
        if (!(midAvg > 0)) {
            return false;
        }
        final double lowRise = lowAvg / midAvg;
        final double highRise = highAvg / midAvg;
        return lowRise >= 1.15 || highRise >= 1.15;
    }

    private static double sum(double[] a, int fromInclusive, int toExclusive) {
        double s = 0.0;
        for (int i = fromInclusive; i < toExclusive; i++) {
            s += a[i];
        }
        return s;
    }

    public static Measurement parse(String text) {
        String content = text;
        // The strict UTF-8 decoder keeps a leading BOM as a character. Left in place, it would
        // make the first row's first token fail to parse.
        if (!content.isEmpty() && content.charAt(0) == '\ufeff') {
            content = content.substring(1); // strip a leading byte order mark
        }

        final List<double[]> rows = new ArrayList<>(); // {freq, spl, phase, hasPhase(0/1)}
        for (String rawLine : content.split("\\R")) {
            final String line = rawLine.strip();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("*") || line.startsWith("#")) {
                continue; // comment lines
            }
            String normalized = line;
            // A comma counts as a decimal mark only when the line has no dot and also has a space,
            // tab or semicolon separator. For example, "1000,5 80,2" becomes "1000.5 80.2", but
            // "20,85" is kept and read as frequency 20 and level 85.
            if (!normalized.contains(".") && normalized.matches(".*[ \t;].*")) {
                normalized = normalized.replace(',', '.'); // decimal-comma exports
            }

            // Commas are also separators, so dot-decimal CSV rows split into numbers. Tokens that
            // fail to parse are dropped, so the remaining numbers move left into the frequency,
            // level and phase slots.
            final String[] tokens = normalized.split("[ \t,;]+");
            final List<Double> vals = new ArrayList<>();
            for (String tok : tokens) {
                final Double d = parseDouble(tok);
                if (d != null) {
                    vals.add(d);
                }
            }
            // Rows with fewer than two numbers are skipped, so header or unit rows never reach the
            // data.
            if (vals.size() < 2) {
                continue; // non-numeric header rows are skipped silently
            }
            final double f = vals.get(0);
            final double spl = vals.get(1);
            // The level may be zero or negative, but the frequency must be positive so it can be
            // placed on a log axis.
            if (!Double.isFinite(f) || f <= 0 || !Double.isFinite(spl)) {
                continue;
            }

            double phase = 0.0;
            double hasPhase = 0.0;
            // A NaN or infinite third column counts as no phase for that row.
            if (vals.size() >= 3 && Double.isFinite(vals.get(2))) {
                phase = vals.get(2);
                hasPhase = 1.0;
            }
            rows.add(new double[]{f, spl, phase, hasPhase});
        }

        if (rows.isEmpty()) {
            throw FIRError.noDataRows();
        }
        // Smoothing stops scanning at the first point beyond 4 sigma, so it relies on this
        // ascending order. The sort is stable, so repeated frequencies keep their file order.
        rows.sort((a, b) -> Double.compare(a[0], b[0])); // ascending frequency

        final int n = rows.size();
        final double[] freqs = new double[n];
        final double[] spls = new double[n];
        final double[] phases = new double[n];
        int phaseCount = 0;
        for (int i = 0; i < n; i++) {
            final double[] r = rows.get(i);
            freqs[i] = r[0];
            spls[i] = r[1];
            phases[i] = r[2];
            if (r[3] != 0.0) {
                phaseCount++;
            }
        }
        // If even one row lacks a finite third value, the phase of every row is dropped rather
        // than mixing real and zero phases.
        final double[] phase = (phaseCount == n) ? phases : null; // phase only when every row has one
        return new Measurement(freqs, spls, phase);
    }

    private static Double parseDouble(String s) {
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ── Smoothing ────────────────────────────

    /**
     * Gaussian smoothing in log-frequency space with sigma {@code 1/(2N)} octave, keeping the
     * original frequency points.
     *
     * @param octaveFraction N of the 1/N-octave smoothing; values not above 0 return this
     */
    public Measurement smoothed(double octaveFraction) {
        if (!(octaveFraction > 0.0) || frequencies.length <= 1 || frequencies.length != splDB.length) {
            return this;
        }
        // Sigma is measured in octaves because logF is log2. For example, N = 3 gives sigma 1/6
        // octave, so the window reaches ±2/3 octave.
        final double sigma = (1.0 / octaveFraction) / 2.0;
        final int count = splDB.length;
        // Gaussian window truncated at 4 sigma, as a ±4σ index scan in log-frequency space
        final double[] logF = new double[frequencies.length];
        for (int i = 0; i < frequencies.length; i++) {
            // Values at or below zero are clamped so the log stays finite.
            logF[i] = log2(Math.max(frequencies[i], 1e-6));
        }
        final double[] out = new double[count];
        for (int i = 0; i < count; i++) {
            double weightSum = 0.0;
            double valueSum = 0.0;
            final double center = logF[i];
            // The early break is correct only when frequencies ascend, which parse guarantees and
            // the constructor does not check.
            for (int j = i; j >= 0; j--) {
                final double d = (logF[j] - center) / sigma;
                if (d < -4.0) {
                    break;
                }
                final double w = Math.exp(-0.5 * d * d);
                weightSum += w;
                valueSum += w * splDB[j];
            }
            for (int j = i + 1; j < count; j++) {
                final double d = (logF[j] - center) / sigma;
                if (d > 4.0) {
                    break;
                }
                final double w = Math.exp(-0.5 * d * d);
                weightSum += w;
                valueSum += w * splDB[j];
            }
            out[i] = weightSum > 0.0 ? (valueSum / weightSum) : splDB[i];
        }
        return new Measurement(frequencies, out, phaseDegrees, kind);
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2.0);
    }

    // ── Value semantics (kind participates like the other fields) ─

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Measurement m)) {
            return false;
        }
        // The kind takes part in equality, so identical data loaded as impedance and as acoustic
        // are not equal. Two null phases compare equal.
        return kind == m.kind && Arrays.equals(frequencies, m.frequencies)
                && Arrays.equals(splDB, m.splDB) && Arrays.equals(phaseDegrees, m.phaseDegrees);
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
        return "Measurement{points=" + frequencies.length + ", phase=" + (phaseDegrees != null) + ", kind=" + kind + '}';
    }
}
