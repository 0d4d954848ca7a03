package nu.jaldavel.firdesign.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nu.jaldavel.shared.Measurement;

/**
 * FIRDesign extension of the .frd result file: the source file's own dB plus
 * this filter's magnitude sampled at the source's own frequencies.
 */
public final class ResultExport {

    /** The discriminating marker phrase. */
    public static final String MARKER = "FIRDesign predicted Result";

    private ResultExport() {}

    /** Everything the self-describing header must state. */
    public record Provenance(
            String sourceName,        // file name of the source measurement
            DesignSettings settings,  // the design settings
            int activeBands,
            String correction,
            boolean phaseCorrection,
            String version,           // null for a development build
            LocalDate created
    ) {}

    /**
     * Compose the predicted result: the source's magnitude (and phase, when the
     * source has phase) plus this filter sampled at the source's own
     * frequencies, truncated at Nyquist. Returns null when no measurement
     * point lies at or below Nyquist.
     */
    public static Measurement compose(Measurement measurement, FrequencyResponse filter,
                                       double sampleRate) {
        double nyquist = sampleRate / 2.0;
        double[] f = measurement.frequencies();
        double[] spl = measurement.splDB();
        double[] ph = measurement.phaseDegrees();
        double[] ff = filter.frequencies();
        double[] fMag = filter.magnitudeDB();
        double[] fPh = filter.phaseDegrees();

        int n = 0;
        while (n < f.length && f[n] <= nyquist) {
            n++;
        }
        if (n == 0) {
            return null;
        }

        double[] of = new double[n];
        double[] om = new double[n];
        double[] op = (ph != null) ? new double[n] : null;
        for (int i = 0; i < n; i++) {
            of[i] = f[i];
            om[i] = spl[i] + FrequencyResponse.sampleUniform(ff, fMag, f[i]);
            if (op != null) {
                op[i] = ph[i] + FrequencyResponse.sampleUniform(ff, fPh, f[i]);
            }
        }
        return new Measurement(of, om, op, measurement.kind());
    }

    /** The self-describing header lines (no comment markers — the writer adds those). */
    public static List<String> header(Provenance p, Measurement result) {
        DesignSettings s = p.settings();
        double[] f = result.frequencies();
        List<String> h = new ArrayList<>();
        h.add(MARKER + " — predicted, not measured");
        h.add("Source: " + p.sourceName() + " + this design's FIR filter");
        h.add(String.format(Locale.ROOT,
                "Level: the source file's own dB plus the filter (gain %+.2f dB) — nothing added",
                s.gainDB()));
        h.add("Level reference: as in " + p.sourceName());
        h.add(String.format(Locale.ROOT,
                "Filter: %d taps at %.0f Hz, centering %.3f, %d active bands, correction curve %s, phase correction %s",
                s.taps(), s.sampleRate(), s.centering(), p.activeBands(),
                p.correction(), p.phaseCorrection() ? "on" : "off"));
        if (result.phaseDegrees() != null) {
            h.add(String.format(Locale.ROOT,
                    "Phase: measured + filter, FIR latency %d samples (%.3f ms) removed",
                    s.delaySamples(), s.latencyMilliseconds()));
            h.add("Latency: each project's own (auto centering sets it per design) — "
                  + "add the difference between the legs as a delay unless the DSP "
                  + "equalises it; both source measurements must share one timing reference");
        } else {
            h.add("Phase: none — 2 columns (magnitude only)");
        }
        h.add("Smoothing: none");
        h.add(String.format(Locale.ROOT, "Valid band: %s Hz – %s Hz",
                hz(f[0]), hz(f[f.length - 1])));
        h.add("Created: FIRDesign "
                + (p.version() == null ? "development build" : p.version())
                + ", " + p.created());
        return h;
    }

    /** The derived default file name: the source name without its extension,
     *  followed by "_result.frd". */
    public static String fileName(String measurementName) {
        String n = (measurementName == null || measurementName.isBlank())
                ? "measurement" : measurementName;
        int dot = n.lastIndexOf('.');
        String base = (dot > 0) ? n.substring(0, dot) : n;
        return base + "_result.frd";
    }

    /** True when the file's header declares itself a predicted result
     *  (exact marker phrase, in a comment line, within the leading block —
     *  safe on any input: unreadable file means false). */
    public static boolean isPredictedResult(Path path) {
        try {
            return isPredictedResult(
                    Files.readString(path, StandardCharsets.ISO_8859_1));
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Same test on already-read text. */
    public static boolean isPredictedResult(String text) {
        for (String line : text.split("\\R")) {
            String t = line.strip();
            if (t.isEmpty()) continue;
            if (t.charAt(0) == '*' || t.charAt(0) == '#') {
                if (t.contains(MARKER)) return true;
                continue;
            }
            if (Character.isDigit(t.charAt(0))) return false; // data: block over
        }
        return false;
    }

    private static String hz(double f) {
        return (f == Math.rint(f))
                ? String.format(Locale.ROOT, "%.0f", f)
                : String.format(Locale.ROOT, "%.1f", f);
    }
}
