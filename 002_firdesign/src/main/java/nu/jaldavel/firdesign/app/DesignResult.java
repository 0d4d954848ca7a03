package nu.jaldavel.firdesign.app;

import java.util.List;

import nu.jaldavel.firdesign.core.DesignSettings;
import nu.jaldavel.firdesign.core.Finding;
import nu.jaldavel.firdesign.core.FrequencyResponse;

/**
 * The complete output of one full design pass — the ideal and realized responses, the rendered
 * impulse, the resolved settings, and optional overlay series (null or empty when unavailable).
 */
public record DesignResult(
        FrequencyResponse ideal,
        FrequencyResponse filter,
        float[] impulse,
        DesignSettings settings,
        /** Measurement overlay (magnitude + phase); may be null. */
        OverlaySeries measurementMag,
        OverlaySeries measurementPhase,
        /** The EQ correction guidance curve (magnitude only). */
        OverlaySeries correctionMag,
        /** The stand-alone house curve, magnitude only, when available. */
        OverlaySeries houseMag,
        /** Corrected result, magnitude. */
        OverlaySeries resultMag,
        /** Corrected result, phase. */
        OverlaySeries resultPhase,
        /** Raw verification capture overlay. */
        OverlaySeries verificationMag,
        OverlaySeries verificationPhase,
        /** Verification capture after the current correction is applied. */
        OverlaySeries verificationResultMag,
        OverlaySeries verificationResultPhase,
        /** Phase correction in degrees. */
        OverlaySeries phaseCorrectionDeg,
        /** Design-check findings against this design + measurement. */
        List<Finding> findings) {

    public DesignResult {
        // Null becomes an empty list; otherwise keep an immutable copy.
        findings = findings == null ? List.of() : List.copyOf(findings);
    }

    /** Convenience for the pre-measurement/baseline path where overlays are unavailable. */
    public DesignResult(FrequencyResponse ideal, FrequencyResponse filter, float[] impulse,
                        DesignSettings settings) {
        this(ideal, filter, impulse, settings, null, null, null, null, null, null,
             null, null, null, null, null, List.of());
    }

    /** Count of warning-or-worse findings — the "something to review" badge on the check button. */
    public int audibleFindingCount() {
        int n = 0;
        for (var f : findings)
            if (f.severity() == Finding.Severity.CRITICAL
                    || f.severity() == Finding.Severity.WARNING) n++;
        return n;
    }

    /** True if any finding is critical. */
    public boolean hasCritical() {
        for (var f : findings)
            if (f.severity() == Finding.Severity.CRITICAL) return true;
        return false;
    }

    /** Whether the raw measurement overlay is present and drawable. */
    public boolean hasMeasurement() { return isPresent(measurementMag); }

    /** Whether the EQ correction guidance overlay is present and drawable. */
    public boolean hasCorrection() { return isPresent(correctionMag); }

    /** Whether the stand-alone house curve is present and drawable. */
    public boolean hasHouse() { return isPresent(houseMag); }

    /** Whether the post-correction result overlay is present and drawable. */
    public boolean hasResult() { return isPresent(resultMag); }

    /** Whether a verification measurement is present and drawable. */
    public boolean hasVerification() { return isPresent(verificationMag); }

    /** Whether the verified post-correction result is present and drawable. */
    public boolean hasVerificationResult() { return isPresent(verificationResultMag); }

    /** Whether the phase-correction overlay is present and drawable. */
    public boolean hasPhaseCorrection() { return isPresent(phaseCorrectionDeg); }

    private static boolean isPresent(OverlaySeries series) {
        return series != null && !series.isEmpty();
    }
}
