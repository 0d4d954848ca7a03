package nu.jaldavel.firdesign.app;

import java.util.List;

import nu.jaldavel.firdesign.core.DesignSettings;
import nu.jaldavel.firdesign.core.Finding;
import nu.jaldavel.firdesign.core.FrequencyResponse;
import nu.jaldavel.shared.MeasurementKind;

/**
 * The result of one design run: the ideal and filter {@link FrequencyResponse}s, the
 * {@link #impulse}, the settings used, and the optional overlay curves and findings.
 *
 * <p>Optional overlay fields are {@code null} when absent; the {@code has…} methods report
 * whether an overlay is present and non-empty. A {@code null} findings list becomes empty.
 */
public record DesignResult(
        FrequencyResponse ideal,
        FrequencyResponse filter,
        float[] impulse,
        DesignSettings settings,
        OverlaySeries measurementMag,
        OverlaySeries measurementPhase,
        OverlaySeries correctionMag,
        OverlaySeries targetMag,
        OverlaySeries resultMag,
        OverlaySeries resultPhase,
        OverlaySeries verificationMag,
        OverlaySeries verificationPhase,
        OverlaySeries verificationResultMag,
        OverlaySeries verificationResultPhase,
        OverlaySeries phaseCorrectionDeg,
        List<Finding> findings,
        /** Absolute dB offset; {@code null} when unknown. */
        Double absoluteOffsetDB,
        MeasurementKind absoluteKind,
        boolean levelAligned,
        OverlaySeries referenceMag,
        MeasurementKind referenceKind,
        /** Optional note about level handling; may be {@code null}. */
        String levelNote) {
    public DesignResult {
        findings = findings == null ? List.of() : List.copyOf(findings);
    }

    /** Constructor without a level note. */
    public DesignResult(FrequencyResponse ideal, FrequencyResponse filter, float[] impulse,
                        DesignSettings settings,
                        OverlaySeries measurementMag, OverlaySeries measurementPhase,
                        OverlaySeries correctionMag, OverlaySeries targetMag,
                        OverlaySeries resultMag, OverlaySeries resultPhase,
                        OverlaySeries verificationMag, OverlaySeries verificationPhase,
                        OverlaySeries verificationResultMag, OverlaySeries verificationResultPhase,
                        OverlaySeries phaseCorrectionDeg, List<Finding> findings,
                        Double absoluteOffsetDB, MeasurementKind absoluteKind,
                        boolean levelAligned,
                        OverlaySeries referenceMag, MeasurementKind referenceKind) {
        this(ideal, filter, impulse, settings, measurementMag, measurementPhase,
             correctionMag, targetMag, resultMag, resultPhase, verificationMag,
             verificationPhase, verificationResultMag, verificationResultPhase,
             phaseCorrectionDeg, findings, absoluteOffsetDB, absoluteKind,
             levelAligned, referenceMag, referenceKind, null);
    }

    /** Minimal result — no overlays, no findings. */
    public DesignResult(FrequencyResponse ideal, FrequencyResponse filter, float[] impulse,
                        DesignSettings settings) {
        this(ideal, filter, impulse, settings, null, null, null, null, null, null, null, null,
             null, null, null, List.of(), null, null, false, null, null, null);
    }

    /** True when an absolute dB offset is known. */
    public boolean hasAbsoluteAxis() { return absoluteOffsetDB != null; }
    /** Number of CRITICAL and WARNING findings. */
    public int audibleFindingCount() {
        int n = 0;
        for (Finding f : findings) if (f.severity() == Finding.Severity.CRITICAL
                || f.severity() == Finding.Severity.WARNING) n++;
        return n;
    }
    /** True when any finding is CRITICAL. */
    public boolean hasCritical() {
        return findings.stream().anyMatch(f -> f.severity() == Finding.Severity.CRITICAL);
    }

    public boolean hasMeasurement() { return present(measurementMag); }
    public boolean hasCorrection() { return present(correctionMag); }
    public boolean hasTarget() { return present(targetMag); }
    public boolean hasResult() { return present(resultMag); }
    public boolean hasVerification() { return present(verificationMag); }
    public boolean hasVerificationResult() { return present(verificationResultMag); }
    public boolean hasPhaseCorrection() { return present(phaseCorrectionDeg); }
    public boolean hasReference() { return present(referenceMag); }

    private static boolean present(OverlaySeries s) { return s != null && !s.isEmpty(); }
}
