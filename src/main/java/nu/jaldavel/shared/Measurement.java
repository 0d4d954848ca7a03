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
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A measured data set: frequency (Hz, ascending), a magnitude column, and an optional phase (degrees).
 * Each value records what it measures as a {@link MeasurementKind} (acoustic SPL, impedance in ohms, or an
 * electrical line level).
 * Provides:
 * <ul>
 *   <li>{@link #parse(String)} — parse the contents of an {@code .frd}/{@code .txt}/{@code .zma} file (whitespace /
 *       comma / semicolon separated; {@code *} or {@code #} comments; {@code freq spl} with an optional phase
 *       column; an optional {@code * Kind:} header declaring the kind). Without a recognised kind the data reads as
 *       acoustic. Throws {@link FIRError} when no data rows are found.</li>
 *   <li>{@link #load(java.nio.file.Path)} — read + parse a UTF-8 (fallback: Latin-1) file by path. Without a
 *       recognised kind, a {@code .zma} file reads as {@link MeasurementKind#IMPEDANCE} and anything else as
 *       acoustic.</li>
 *   <li>{@link #toFrd(List)} / {@link #save(java.nio.file.Path, List)} — serialise back to a REW-style {@code .frd}
 *       text with a {@code * Kind:} header; phase wrapped to {@code (-180, 180]}.</li>
 *   <li>{@link #resampledLog(double)} — log-spaced resample at N points per octave; phase is unwrapped before
 *       interpolation and re-wrapped after, so it has no phantom ±360° jumps.</li>
 *   <li>{@link #smoothed(double)} — Gaussian smoothing at 1/N-th-octave resolution in log-frequency;
 *       {@link #smoothed(Smoothing)} adds the variable-width presets.</li>
 * </ul>
 */
public final class Measurement {

    // The optional kind marker a file's header may carry (`* Kind: <slug>` or `# Kind: <slug>`).
    private static final Pattern KIND_MARKER = Pattern.compile(
        "^[*#]\\s*Kind:\\s*([^\\s(]+)", Pattern.CASE_INSENSITIVE
    );

    /** The note {@link #load(Path, Consumer)} raises for a kind-less, non-{@code .zma} file shaped like an impedance trace. */
    public static final String OHM_LIKE_NOTE =
        "The values in this file look like an impedance trace (ohms) rather than a response, but the file does not say "
        + "which — read as an acoustic response (dB SPL). If it is an impedance trace, rename it to .zma or add a line "
        + "\"* Kind: impedance\" to its header.";

    /** The note {@link #load(Path, Consumer)} raises for a {@code .zma} file whose values no impedance trace can hold. */
    public static final String NOT_OHMS_NOTE =
        "This .zma file holds values no impedance trace can have (a magnitude at or below zero, or a phase beyond ±90°)"
        + " — read as an impedance trace because of its extension. If it is a response measurement, rename it to .frd "
        + "or add a line \"* Kind: acoustic\" to its header.";

    private final double[] frequencies;
    private final double[] splDB;
    /** Optional, in degrees. Non-{@code null} only when the source's every data row carried a phase column. */
    private final double[] phaseDegrees;
    /** What this measurement records — an acoustic response, an impedance trace (ohms), or an electrical level. */
    private final MeasurementKind kind;

    public Measurement(double[] frequencies, double[] splDB, double[] phaseDegrees, MeasurementKind kind) {
        this.frequencies = frequencies.clone();
        this.splDB = splDB.clone();
        this.phaseDegrees = phaseDegrees != null ? phaseDegrees.clone() : null;
        this.kind = kind;
    }

    /** A measurement of unstated kind defaults to the acoustic one. */
    public Measurement(double[] frequencies, double[] splDB, double[] phaseDegrees) {
        this(frequencies, splDB, phaseDegrees, MeasurementKind.ACOUSTIC);
    }

    public double[] frequencies() { return frequencies; }
    public double[] splDB() { return splDB; }
    public double[] phaseDegrees() { return phaseDegrees; }
    public MeasurementKind kind() { return kind; }

    // MARK: - Factories

    /**
     * A flat acoustic measurement at {@code splDB}, with {@code points} (at least 2) log-spaced frequencies across
     * {@code [fLow, fHigh]}; {@code fLow} is raised to at least 1 Hz and {@code fHigh} to at least 1% above it.
     */
    public static Measurement flat(double splDB, double fLow, double fHigh, int points) {
        int n = Math.max(points, 2);
        double lo = Math.max(fLow, 1.0);
        double hi = Math.max(fHigh, lo * 1.01);
        double[] freqs = new double[n];
        double[] spls = new double[n];
        for (int i = 0; i < n; i++) {
            freqs[i] = lo * Math.pow(hi / lo, (double) i / (n - 1));
            spls[i] = splDB;
        }
        return new Measurement(freqs, spls, null);
    }

    /** The standard flat reference: 75 dB SPL across 10 Hz–24 kHz on a 300-point log grid. */
    public static Measurement flat() {
        return flat(75.0, 10.0, 24000.0, 300);
    }

    // MARK: - Load

    /** Read and {@link #parse(String)} measurement text from a UTF-8 (falling back to Latin-1) file. */
    public static Measurement load(Path path) {
        return load(path, note -> {});
    }

    /**
     * As {@link #load(Path)}, reporting through {@code notes} when a file without a recognised {@code Kind:} header
     * was read by its extension:
     * <ul>
     *   <li>an unrecognised {@code Kind:} marker gets a single note naming the marker and what the file was read as;</li>
     *   <li>a non-{@code .zma} file whose values look like an impedance trace gets {@link #OHM_LIKE_NOTE};</li>
     *   <li>a {@code .zma} file holding values no impedance trace can have (a non-positive magnitude, or a phase
     *       beyond {@code ±90°}) gets {@link #NOT_OHMS_NOTE}.</li>
     * </ul>
     * A file with a recognised kind is silent.
     */
    public static Measurement load(Path path, Consumer<String> notes) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(path);
        } catch (IOException e) {
            throw FIRError.fileReadFailed(path.getFileName().toString());
        }
        String text = decode(bytes);
        if (text == null) throw FIRError.fileReadFailed(path.getFileName().toString());

        Parsed parsed = parseRows(text);
        Measurement data = parsed.data();
        MeasurementKind kind = parsed.declared();

        if (kind == null) {            // no recognised kind: the extension decides, and suspicious values get a note
            boolean isZMA = "zma".equals(extension(path));
            kind = isZMA ? MeasurementKind.IMPEDANCE : MeasurementKind.ACOUSTIC;
            if (parsed.unknownMarker() != null) {
                // An unknown marker gets one note; the shape checks below are skipped.
                notes.accept(unknownKindNote(parsed.unknownMarker(), kind));
            } else {
                if (!isZMA && impedanceHint(data)) notes.accept(OHM_LIKE_NOTE);
                if (isZMA && impossibleImpedance(data)) notes.accept(NOT_OHMS_NOTE);
            }
        }
        return new Measurement(data.frequencies, data.splDB, data.phaseDegrees, kind);
    }

    private static String unknownKindNote(String marker, MeasurementKind readAs) {
        return "The file declares a measurement kind this version doesn't know (\"" + marker + "\") — read as "
            + describe(readAs) + ".";
    }

    private static String describe(MeasurementKind kind) {
        String what = switch (kind) {
            case ACOUSTIC -> "an acoustic response";
            case IMPEDANCE -> "an impedance trace";
            case ELECTRICAL -> "a line-level electrical response";
        };
        return what + " (" + kind.unit() + ")";
    }

    private static String decode(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    private static String extension(Path path) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
    }

    /**
     * Whether values read as a response look like an impedance trace: any phase column stays within ±90°, and the
     * magnitudes pass {@link #looksLikeImpedance(double[], double[])}.
     */
    static boolean impedanceHint(Measurement m) {
        // A phase beyond ±90° (or not a number) rules out an impedance trace.
        if (m.phaseDegrees != null) {
            for (double p : m.phaseDegrees) {
                if (!(Math.abs(p) <= 90.0)) return false;
            }
        }
        return looksLikeImpedance(m.splDB, m.frequencies);
    }

    /**
     * Whether a {@code .zma} file's values hold something no impedance trace can — a magnitude that isn't positive,
     * or a phase beyond ±90°.
     */
    static boolean impossibleImpedance(Measurement m) {
        for (double v : m.splDB) {
            if (!(v > 0.0)) return true;
        }
        if (m.phaseDegrees != null) {
            for (double p : m.phaseDegrees) {
                if (!(Math.abs(p) <= 90.0)) return true;
            }
        }
        return false;
    }

    static boolean looksLikeImpedance(double[] splColumn, double[] frequencies) {
        int count = Math.min(splColumn.length, frequencies.length);
        if (count < 8) return false;
        double[] values = Arrays.copyOf(splColumn, count);
        // Impedance magnitude is always positive and finite.
        for (double v : values) {
            if (!(v > 0) || !Double.isFinite(v)) return false;
        }
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        double median = sorted[sorted.length / 2];
        // The median must sit in a plausible impedance range (1–80 Ω).
        if (!(median >= 1.0 && median <= 80.0)) return false;

        int third = count / 3;
        if (third < 1) return false;
        double lowAvg = sum(values, 0, third) / third;
        double highAvg = sum(values, count - third, count) / third;
        int midCount = count - third - third;
        double midAvg = midCount <= 0 ? median : sum(values, third, count - third) / midCount;
        if (!(midAvg > 0)) return false;
        // Require a rise of at least 15% above the midband toward at least one edge.
        double lowRise = lowAvg / midAvg;
        double highRise = highAvg / midAvg;
        return lowRise >= 1.15 || highRise >= 1.15;
    }

    private static double sum(double[] a, int fromInclusive, int toExclusive) {
        double s = 0;
        for (int i = fromInclusive; i < toExclusive; i++) s += a[i];
        return s;
    }

    // MARK: - Parse

    /** Parse FRD/TXT/ZMA text: whitespace/comma/semicolon separated freq + SPL (+ optional phase). */
    public static Measurement parse(String text) {
        return parse(text, note -> {});
    }

    /** As {@link #parse(String)}, noting unrecognised kind declarations the same way {@link #load} does — for a
     *  caller that has no {@link Path}. */
    public static Measurement parse(String text, Consumer<String> notes) {
        Parsed parsed = parseRows(text);
        if (parsed.declared() != null) {
            Measurement d = parsed.data();
            return new Measurement(d.frequencies, d.splDB, d.phaseDegrees, parsed.declared());
        }
        if (parsed.unknownMarker() != null) notes.accept(unknownKindNote(parsed.unknownMarker(), MeasurementKind.ACOUSTIC));
        return parsed.data();
    }

    // `Measurement` plus what the header declared: the kind when recognised (else null) and the raw marker text when
    // unrecognised (else null). The declared kind leads on a conflict — a carefully written document beats a filename.
    private record Parsed(Measurement data, MeasurementKind declared, String unknownMarker) {}

    private static Parsed parseRows(String text) {
        String input = text.isEmpty() ? text : (text.charAt(0) == '\uFEFF' ? text.substring(1) : text);

        List<double[]> rows = new ArrayList<>();   // {freq, spl, phase, hasPhase(0/1)}
        MeasurementKind declared = null;
        String unknownMarker = null;
        boolean markerSeen = false;

        for (String rawLine : input.split("\\R")) {
            String line = rawLine.strip();
            if (line.isEmpty()) continue;
            if (line.startsWith("*") || line.startsWith("#")) {
                // The first marker decides — a later `Kind:` line is ignored.
                Matcher marker = KIND_MARKER.matcher(line);
                if (!markerSeen && marker.find()) {
                    markerSeen = true;
                    String slug = marker.group(1);
                    declared = MeasurementKind.lookup(slug).orElse(null);
                    if (declared == null) unknownMarker = slug;
                }
                continue;
            }
            // A line without a full stop and with another separator may use commas as decimal separators; any other
            // line keeps its commas as list separators.
            if (!line.contains(".") && line.matches(".*[ \t;].*")) { line = line.replace(',', '.'); }
            // Split on any run of space/tab/comma/semicolon.
            String[] tokens = line.split("[ \t,;]+");
            List<Double> vals = new ArrayList<>();
            for (String tok : tokens) {
                Double d = parseDouble(tok);
                if (d != null) vals.add(d);
            }
            if (vals.size() < 2) continue;
            double f = vals.get(0);
            double spl = vals.get(1);
            if (!Double.isFinite(f) || f <= 0 || !Double.isFinite(spl)) continue;
            double phase = 0;
            double hasPhase = 0;
            if (vals.size() >= 3 && Double.isFinite(vals.get(2))) {
                phase = vals.get(2);
                hasPhase = 1;
            }
            rows.add(new double[]{f, spl, phase, hasPhase});
        }

        if (rows.isEmpty()) throw FIRError.noDataRows();

        rows.sort((a, b) -> Double.compare(a[0], b[0]));
        int n = rows.size();
        double[] freqs = new double[n];
        double[] spls = new double[n];
        double[] phases = new double[n];
        int phaseCount = 0;
        for (int i = 0; i < n; i++) {
            double[] r = rows.get(i);
            freqs[i] = r[0];
            spls[i] = r[1];
            phases[i] = r[2];
            if (r[3] != 0) phaseCount++;
        }
        // Keep phase only if every row carried it.
        double[] phase = (phaseCount == n) ? phases : null;
        return new Parsed(new Measurement(freqs, spls, phase), declared, unknownMarker);
    }

    // Returns the double for `s`, or null when it isn't a number (non-numeric tokens are skipped).
    private static Double parseDouble(String s) {
        if (s.isEmpty()) return null;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // MARK: - Serialise (.frd)

    /** Serialise to a REW-style FRD text: optional {@code *}-prefixed header comments, a {@code * Kind:} line, then
     *  {@code freq spl [phase]} rows (phase wrapped to {@code (-180,180]}). 6 fractional digits, root locale. */
    public String toFrd(List<String> headerComments) {
        StringBuilder sb = new StringBuilder();
        if (headerComments != null) {
            for (String comment : headerComments) {
                for (String line : comment.split("\\R")) {
                    sb.append("* ").append(line).append('\n');
                }
            }
        }
        // Always record the kind, so the written file reopens as what was measured rather than as whatever its
        // extension would make it.
        sb.append("* Kind: ").append(kind.json()).append('\n');
        for (int i = 0; i < frequencies.length; i++) {
            sb.append(String.format(Locale.ROOT, "%.6f %.6f", frequencies[i], splDB[i]));
            if (phaseDegrees != null) {
                sb.append(String.format(Locale.ROOT, " %.6f", wrapDegrees(phaseDegrees[i])));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** {@link #toFrd(List)} written to UTF-8 {@code path}; throws {@link FIRError} on filesystem failure. */
    public void save(Path path, List<String> headerComments) {
        try {
            Files.writeString(path, toFrd(headerComments), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw FIRError.fileWriteFailed(path.getFileName().toString());
        }
    }

    // Wrap any finite phase to (-180, 180] so `12.34` and `372.34` both serialise as `12.34`.
    private static double wrapDegrees(double degrees) {
        double wrapped = Math.IEEEremainder(degrees, 360);   // [-180, 180]
        return (wrapped <= -180) ? wrapped + 360 : wrapped;
    }

    // MARK: - Resample (log-spaced grid)

    /**
     * Log-spaced resample: replace the non-uniform source grid with a log-uniform grid at {@code pointsPerOctave}
     * resolution spanning the source's frequency range. SPL is interpolated in log-f; phase is unwrapped first so the
     * re-wrapped output has no ±360° jumps.
     */
    public Measurement resampledLog(double pointsPerOctave) {
        if (frequencies.length < 2) return this;

        double fLow = frequencies[0];
        double fHigh = frequencies[frequencies.length - 1];
        double[] newFreqs = DSPMath.logGrid(fLow, fHigh, pointsPerOctave);

        double[] newSpl = new double[newFreqs.length];
        for (int i = 0; i < newFreqs.length; i++) {
            newSpl[i] = DSPMath.logInterp(newFreqs[i], frequencies, splDB);
        }

        double[] newPhase = null;
        if (phaseDegrees != null) {
            double[] phaseRad = new double[phaseDegrees.length];
            for (int i = 0; i < phaseDegrees.length; i++) phaseRad[i] = Math.toRadians(phaseDegrees[i]);
            double[] unwrapped = DSPMath.unwrapPhase(phaseRad);
            newPhase = new double[newFreqs.length];
            for (int i = 0; i < newFreqs.length; i++) {
                newPhase[i] = wrapDegrees(Math.toDegrees(DSPMath.logInterp(newFreqs[i], frequencies, unwrapped)));
            }
        }
        return new Measurement(newFreqs, newSpl, newPhase, kind);
    }

    // MARK: - Smooth (fractional-octave)

    /**
     * 1/N-th-octave Gaussian smoothing in log-frequency, {@code σ = 1 / (2 × N)} octaves (so {@code 6.0} =
     * 1/6-octave → σ ≈ 0.0833 oct), truncated at ±4σ. Operates on SPL only; phase is passed through.
     * Returns {@code this} unchanged when {@code octaveFraction} isn't positive or there's nothing to smooth.
     */
    public Measurement smoothed(double octaveFraction) {
        if (!(octaveFraction > 0) || frequencies.length <= 1 || frequencies.length != splDB.length) return this;

        final double sigmaOctaves = 1.0 / octaveFraction / 2.0;
        final int support = 4;                                   // truncation radius (4σ)
        int count = splDB.length;
        double[] logF = new double[frequencies.length];
        for (int i = 0; i < frequencies.length; i++) {
            logF[i] = log2(Math.max(frequencies[i], 1e-6));
        }
        double[] out = new double[count];

        for (int i = 0; i < count; i++) {
            double weightSum = 0;
            double valueSum = 0;
            double center = logF[i];
            // Walk left
            for (int j = i; j >= 0; j--) {
                double d = (logF[j] - center) / sigmaOctaves;
                if (d < -support) break;
                double w = Math.exp(-0.5 * d * d);
                weightSum += w;
                valueSum += w * splDB[j];
            }
            // Walk right (skip i — already added)
            for (int j = i + 1; j < count; j++) {
                double d = (logF[j] - center) / sigmaOctaves;
                if (d > support) break;
                double w = Math.exp(-0.5 * d * d);
                weightSum += w;
                valueSum += w * splDB[j];
            }
            out[i] = weightSum > 0 ? valueSum / weightSum : splDB[i];
        }
        return new Measurement(frequencies, out, phaseDegrees, kind);
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2.0);
    }

    // MARK: - Variable-width smoothing

    /** Smooth per {@code smoothing}: {@code OFF} returns {@code this}; {@code FRACTIONAL} uses
     *  {@link #smoothed(double)} with the octave denominator; {@code VARIABLE} widens the Gaussian from 1/48 octave at
     *  100 Hz to 1/3 octave at 10 kHz; {@code PSYCHOACOUSTIC} from 1/6 octave at 100 Hz to 1/3 octave at 1 kHz, with
     *  each sample also weighted by its linear amplitude. Phase is passed through. */
    public Measurement smoothed(Smoothing smoothing) {
        return switch (smoothing.kind()) {
            case OFF -> this;
            case FRACTIONAL -> smoothed(smoothing.octaveDenominator());
            case VARIABLE -> variableWidthSmoothed(
                VARIABLE_LOW_DENOM, VARIABLE_LOW_HZ, VARIABLE_HIGH_DENOM, VARIABLE_HIGH_HZ, false);
            case PSYCHOACOUSTIC -> variableWidthSmoothed(
                PSYCHO_LOW_DENOM, PSYCHO_LOW_HZ, PSYCHO_HIGH_DENOM, PSYCHO_HIGH_HZ, true);
        };
    }

    // VARIABLE preset: window width 1/48 octave at and below 100 Hz, widening log-linearly to 1/3 octave at and
    // above 10 kHz.
    private static final double VARIABLE_LOW_DENOM = 48;
    private static final double VARIABLE_LOW_HZ = 100;
    private static final double VARIABLE_HIGH_DENOM = 3;
    private static final double VARIABLE_HIGH_HZ = 10_000;

    // PSYCHOACOUSTIC preset: window width 1/6 octave at and below 100 Hz, widening log-linearly to 1/3 octave at and
    // above 1 kHz; samples are additionally amplitude-weighted.
    private static final double PSYCHO_LOW_DENOM = 6;
    private static final double PSYCHO_LOW_HZ = 100;
    private static final double PSYCHO_HIGH_DENOM = 3;
    private static final double PSYCHO_HIGH_HZ = 1_000;

    // Window width in octaves at `f`, log-interpolated between two anchors over log-frequency: 1/denominatorLow below
    // `freqLow`, 1/denominatorHigh above `freqHigh`, and a log-frequency-linear blend between. A denominator D means
    // 1/D-octave resolution; the returned width is the full 1/D-octave span, so the caller halves it for the ½-width.
    private static double widthOctaves(double f, double denominatorLow, double freqLow, double denominatorHigh, double freqHigh) {
        double widthLow = 1.0 / denominatorLow;
        double widthHigh = 1.0 / denominatorHigh;
        if (f <= freqLow) return widthLow;
        if (f >= freqHigh) return widthHigh;
        double t = (Math.log10(f) - Math.log10(freqLow)) / (Math.log10(freqHigh) - Math.log10(freqLow));
        return widthLow + t * (widthHigh - widthLow);
    }

    // Per-point Gaussian in log-frequency whose σ is half the local width from `widthOctaves`, truncated at ±4σ.
    // With `peakWeighted`, each sample's weight is also scaled by its linear amplitude 10^(dB/20), so louder content
    // pulls the mean up.
    private Measurement variableWidthSmoothed(double denomLow, double freqLow, double denomHigh, double freqHigh,
                                              boolean peakWeighted) {
        if (frequencies.length <= 1 || frequencies.length != splDB.length) return this;
        int count = splDB.length;
        double[] logF = new double[count];
        for (int i = 0; i < count; i++) {
            logF[i] = log2(Math.max(frequencies[i], 1e-6));
        }
        double[] out = new double[count];
        for (int i = 0; i < count; i++) {
            double sigmaOctaves = widthOctaves(frequencies[i], denomLow, freqLow, denomHigh, freqHigh) / 2.0;
            double weightSum = 0;
            double valueSum = 0;
            double center = logF[i];
            // ±4σ truncation, matching the fixed-width smoother above
            for (int j = i; j >= 0; j--) {
                double d = (logF[j] - center) / sigmaOctaves;
                if (d < -4) break;
                double w = Math.exp(-0.5 * d * d);
                if (peakWeighted) w *= Math.pow(10.0, splDB[j] / 20.0);
                weightSum += w;
                valueSum += w * splDB[j];
            }
            for (int j = i + 1; j < count; j++) {
                double d = (logF[j] - center) / sigmaOctaves;
                if (d > 4) break;
                double w = Math.exp(-0.5 * d * d);
                if (peakWeighted) w *= Math.pow(10.0, splDB[j] / 20.0);
                weightSum += w;
                valueSum += w * splDB[j];
            }
            out[i] = weightSum > 0 ? valueSum / weightSum : splDB[i];
        }
        return new Measurement(frequencies, out, phaseDegrees, kind);
    }

    // MARK: - Equality + description

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Measurement m)) return false;
        return kind == m.kind
            && java.util.Arrays.equals(frequencies, m.frequencies)
            && java.util.Arrays.equals(splDB, m.splDB)
            && java.util.Arrays.equals(phaseDegrees, m.phaseDegrees);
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
        return "Measurement{points=" + frequencies.length + ", phase=" + (phaseDegrees != null)
            + ", kind=" + kind + "}";
    }
}
