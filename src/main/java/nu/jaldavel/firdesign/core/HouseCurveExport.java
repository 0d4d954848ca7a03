package nu.jaldavel.firdesign.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nu.jaldavel.shared.FIRError;

/**
 * Text export for a house curve.
 *
 * <p>Writes the curve as {@code freq_Hz gain_dB} pairs, one per line, preceded by {@code #} comment
 * metadata lines. {@link HouseCurveDesign} is optional: when it is {@code null} only the header line
 * and the data rows are written.
 */
public final class HouseCurveExport {

    private HouseCurveExport() {}

    /**
     * Writes the curve file; throws the {@link FIRError} from {@code fileWriteFailed} on IO failure.
     *
     * @param design bass/treble parameters, or {@code null} when there is none
     * @param path   target file
     */
    public static void writeTXT(ArbitraryCurve curve, HouseCurveDesign design, Path path) {
        final List<String> lines = new ArrayList<>();
        lines.add("# FIRDesign house curve");
        if (design != null) {
            lines.add(String.format(Locale.ROOT, "# bass: %.1f dB, knee %.0f Hz, stop %.0f Hz, %s",
                    design.bassBoostDB(), design.bassKneeHz(), design.bassStopHz(), design.bassShape().json()));
            lines.add(String.format(Locale.ROOT, "# treble: %.1f dB, knee %.0f Hz, stop %.0f Hz, %s",
                    design.trebleCutDB(), design.trebleKneeHz(), design.trebleStopHz(), design.trebleShape().json()));
        }
        final double[] freqs = curve.frequencies();
        final double[] gains = curve.gainsDB();
        final int n = Math.min(freqs.length, gains.length);
        for (int i = 0; i < n; i++) {
            lines.add(String.format(Locale.ROOT, "%.4f %.3f", freqs[i], gains[i]));
        }
        final String text = String.join("\n", lines) + "\n";
        try {
            Files.writeString(path, text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw FIRError.fileWriteFailed(path.getFileName().toString());
        }
    }
}
