/*
 * Checks that FilterDesign turns bands, an optional magnitude curve and settings into an FIR
 * impulse whose measured response matches the designed one, and that DesignCheck reports the
 * expected fault codes. The helpers `dB` and `deg` read a response at one frequency, and
 * `realized` designs the impulse and measures it back, so each test can compare the target
 * response from `FilterDesign.response` with what the taps actually do.
 */
package nu.jaldavel.firdesign.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class DesignTest {

    /**
     * Every test starts from these defaults and derives variants through the `with…` methods, so
     * the shared instance itself is never changed.
     */
    static final DesignSettings S = DesignSettings.defaults();
    /**
     * One +6 dB peak at 1000 Hz, as the assertions read it; it is flat 0 dB far away, such as at
     * 100 Hz.
     */
    static final List<FilterBand> PEAK = List.of(new FilterBand(BandType.PEAK, 1000, 6, 2));

    static double dB(FrequencyResponse r, double hz) {
        return FrequencyResponse.sampleUniform(r.frequencies(), r.magnitudeDB(), hz);
    }

    static double deg(FrequencyResponse r, double hz) {
        return FrequencyResponse.sampleUniform(r.frequencies(), r.phaseDegrees(), hz);
    }

    /**
     * The length check fails here, before any response is compared, if the design ever returns a
     * different number of taps than the settings ask for.
     */
    static FrequencyResponse realized(List<FilterBand> bands, ArbitraryCurve curve, DesignSettings s) {
        float[] h = FilterDesign.impulse(bands, curve, s);
        assertEquals(s.taps(), h.length);
        return FilterDesign.responseOfImpulse(h, s);
    }

    @Test
    void peakBandGivesAnFirWithThatPeak() {
        FrequencyResponse real = realized(PEAK, null, S);
        for (FrequencyResponse r : List.of(FilterDesign.response(PEAK, null, S), real)) {
            assertEquals(6, dB(r, 1000), 0.05);
            assertEquals(0, dB(r, 100), 0.1);
            }
        // The designed and realized responses must both reach +6 dB at the peak, and the realized
        // phase there must stay within half a degree of 0.
        assertEquals(0, deg(real, 1000), 0.5, "linear phase once the centering delay is removed");
    }

    @Test
    void phaseBlendAndGainKnobAreRealized() {
        // With phase alpha 1 the realized phase at 700 Hz must match the designed phase within 1
        // degree.
        DesignSettings min = S.withPhaseAlpha(1);
        FrequencyResponse real = realized(PEAK, null, min);
        assertEquals(deg(FilterDesign.response(PEAK, null, min), 700), deg(real, 700), 1);
        assertTrue(deg(real, 700) > 10 && deg(real, 1400) < -10, "a minimum-phase peak leads below, lags above");
        // A -6 dB gain shifts the whole curve down, so the peak falls from +6 to 0 dB and the flat
        // region falls from 0 to -6 dB.
        FrequencyResponse quieter = realized(PEAK, null, S.withGainDB(-6));
        assertEquals(0, dB(quieter, 1000), 0.05);
        assertEquals(-6, dB(quieter, 100), 0.1);
    }

    @Test
    void curveCrossoverBrickwallAndDisabledBandsShapeTheMagnitude() {
        ArbitraryCurve tilt = new ArbitraryCurve(new double[] {100, 1000, 10_000}, new double[] {-6, 0, 6});
        // At about 316 Hz, halfway between 100 and 1000 Hz on a log axis, the tilt between -6 and
        // 0 dB is expected to read -3 dB.
        assertEquals(-3, dB(realized(List.of(), tilt, S), Math.sqrt(100 * 1000)), 0.1);
        FilterBand lr4 = new FilterBand(BandType.LOW_PASS, 2000, 0, 0.7).withFamily(FilterFamily.LINKWITZ_RILEY);
        FrequencyResponse lp = realized(List.of(lr4), null, S);
        // A Linkwitz-Riley corner sits at 20·log10(0.5) ≈ -6.02 dB, and one octave higher the
        // response must be below -20 dB.
        assertEquals(-6.02, dB(lp, 2000), 0.05);
        assertTrue(dB(lp, 4000) < -20);
        FilterBand bessel = lr4.withFamily(FilterFamily.BESSEL).withOrder(3);
        assertEquals(dB(realized(List.of(bessel), null, S), 2000),
                dB(realized(List.of(bessel.withType(BandType.HIGH_PASS)), null, S), 2000), 0.1,
                "a Bessel high-pass mirrors its low-pass about the corner");
        FrequencyResponse wall = realized(List.of(lr4.withFamily(FilterFamily.BRICKWALL)), null, S);
        assertTrue(dB(wall, 2200) < -80);
        // The same band disabled leaves 4000 Hz at 0 dB, where the enabled low-pass is below -20
        // dB.
        assertEquals(0, dB(realized(List.of(lr4.withEnabled(false)), null, S), 4000), 0.01);
    }

    /**
     * Designs with the phase curve, then passes both the measured and the designed response to
     * `DesignCheck.analyze` and keeps only the finding codes. The demo measurement is supplied
     * only when auto-EQ settings are given.
     */
    static List<String> check(List<FilterBand> bands, ArbitraryCurve curve, ArbitraryPhaseCurve phase,
                              AutoEQSettings eq, AutoPhaseSettings ap, ExpertSettings expert) {
        float[] h = FilterDesign.impulse(bands, curve, phase, S);
        return DesignCheck.analyze(bands, curve, phase, S, h, FilterDesign.responseOfImpulse(h, S),
                FilterDesign.response(bands, curve, phase, S), eq == null ? null : CorrectionTest.DEMO, eq, ap, expert,
                List.of()).stream().map(Finding::code).toList();
    }

    static List<String> check(List<FilterBand> bands, ExpertSettings x) {
        return check(bands, null, null, null, null, x);
    }

    @Test
    void checkReportsTheFaultsADesignHas() {
        ExpertSettings x = ExpertSettings.defaults();
        assertEquals(List.of(), check(List.of(new FilterBand(BandType.PEAK, 1000, -3, 1)), x));
        // A band at 23.5 kHz lies above the Nyquist frequency of the default rate, and that is the
        // only finding reported.
        assertEquals(List.of("bandAboveNyquist"), check(List.of(new FilterBand(BandType.PEAK, 23_500, -3, 1)), x));
        List<FilterBand> boost = List.of(new FilterBand(BandType.PEAK, 1000, 12, 1));
        // A +12 dB boost reports only clipping, and turning off the output-headroom check removes
        // it.
        assertEquals(List.of("clipping"), check(boost, x));
        assertEquals(List.of(), check(boost, x.withCheckOutputHeadroom(false)));
        assertTrue(check(List.of(new FilterBand(BandType.PEAK, 3000, 8, 8)), x).contains("narrowBoost"));

        AutoEQSettings eq = AutoEQSettings.defaults().withMaxCutDB(4);
        AutoPhaseSettings ap = AutoPhaseSettings.defaults().withMaxCorrectionDegrees(30);
        // A 4 dB cut limit and a 30° phase limit on the demo measurement make the corrections hit
        // their limits. `containsAll` allows other codes to appear as well.
        List<String> auto = check(List.of(), AutoEQ.correction(CorrectionTest.DEMO, eq),
                AutoPhase.correction(CorrectionTest.DEMO, ap), eq, ap, x);
        assertTrue(auto.containsAll(List.of("correctionAtMaxBoost", "correctionAtMaxCut", "phaseAtMaxCorrection")), auto.toString());
    }
}
