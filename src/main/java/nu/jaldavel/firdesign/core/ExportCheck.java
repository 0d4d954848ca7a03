/*
 * Collects preflight findings for an export: a clipping warning, a 16-bit quantization note and a
 * missing-sample-rate note. Each check runs independently, so the list holds none, some or all
 * three, always in that order.
 */
package nu.jaldavel.firdesign.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Preflight warnings for an export configuration. */
public final class ExportCheck {

    private ExportCheck() {}

    public static List<Finding> warnings(ImpulseExport.ExportFormat format, double peakAmplitude, double sampleRate) {
        List<Finding> findings = new ArrayList<>();

        // 10^0.015 ≈ 1.035 in amplitude, about +0.3 dB, so a peak at or just above unity does not
        // warn.
        if (format.isIntegerPCM() && peakAmplitude > Math.pow(10, 0.015)) {
            // The floor keeps the logarithm finite. A peak of 2.0 is reported as +6.0 dB.
            double peakDB = 20 * Math.log10(Math.max(peakAmplitude, 1e-12));
            findings.add(new Finding(Finding.Severity.WARNING, "exportClipping",
                    "Integer format will clip",
                    String.format(Locale.ROOT,
                            "Integer PCM clips at 0 dBFS, but the filter peaks at %+.1f dB — the export will be distorted.", peakDB),
                    "Normalize the filter, or export as 32-bit float."));
        }

        // Only WAV with INT16 encoding triggers this note.
        if (format instanceof ImpulseExport.ExportFormat.Wav w && w.encoding() == ImpulseExport.WAVEncoding.INT16) {
            findings.add(new Finding(Finding.Severity.INFO, "exportBitDepth",
                    "16-bit quantization",
                    "16-bit quantizes to about −96 dB — deep stopbands and low-level ringing below that are lost.",
                    "Use 24-bit or 32-bit float to keep the full dynamic range."));
        }

        // The rate is printed without decimals, so 48000 appears as "48000 Hz".
        if (!format.carriesSampleRate()) {
            findings.add(new Finding(Finding.Severity.INFO, "exportNoSampleRate",
                    "No sample-rate header",
                    String.format(Locale.ROOT,
                            "Raw and text files carry no sample rate — this filter is made for %.0f Hz.", sampleRate),
                    "Set the target DSP to the same sample rate."));
        }
        return findings;
    }
}
