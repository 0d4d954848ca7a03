/*
 * Tests the Auto-EQ and Auto-Phase core against one demo measurement, loaded once into static
 * fields with its smoothed copy and default settings. It covers correction limits, cut-only mode,
 * range refusals, an external low-pass crossover, null guarding on a synthetic response, and the
 * phase fit.
 */
package nu.jaldavel.firdesign.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import nu.jaldavel.shared.DSPMath;
import nu.jaldavel.shared.Measurement;

import org.junit.jupiter.api.Test;

class CorrectionTest {

    static final Measurement DEMO = Measurement.load(Path.of("src/test/resources/crossval/examples/sample-measurement.txt"));
    static final AutoEQSettings S = AutoEQSettings.defaults();
    /**
     * Smoothed with the default settings' fraction; deviation reads this copy, so it matches what
     * the default correction fits.
     */
    static final Measurement SMOOTH = DEMO.smoothed(S.smoothingFraction());
    static final CrossoverContext NONE = CrossoverContext.NONE;

    /**
     * A context with no bands and an external crossover having only a 4th-order Linkwitz-Riley
     * low-pass at hz. The −30 dB value is the floor the held-end test measures against.
     */
    static CrossoverContext lowPass(double hz) {
        return new CrossoverContext(List.of(), new ExternalCrossover(null,
                new ExternalCrossover.Side(FilterFamily.LINKWITZ_RILEY, 4, hz)), -30, 48_000);
    }

    /**
     * The ideal correction at hz: reference minus smoothed SPL, log-interpolated. With a reference
     * of 80 dB and 83 dB measured, it gives −3 dB.
     */
    static double deviation(double referenceDB, double hz) {
        return referenceDB - DSPMath.logInterp(hz, SMOOTH.frequencies(), SMOOTH.splDB());
    }

    @Test
    void correctionInvertsTheDeviationWithinTheRangeAndLimits() {
        // Max cut 4 dB, so the 150 Hz bump is clipped to exactly −4 while mid-band points follow
        // the deviation within 0.05 dB.
        AutoEQSettings s = S.withMaxCutDB(4);
        AutoEQ.Level level = AutoEQ.level(DEMO, SMOOTH, s, NONE, false);
        assertEquals(AutoEQ.fittedReferenceDB(DEMO, s), level.referenceDB(), 1e-9);
        ArbitraryCurve c = AutoEQ.correction(DEMO, SMOOTH, s, level.referenceDB(), NONE, false);
        for (double hz : new double[] {300, 1000, 2500, 5000})
            assertEquals(deviation(level.referenceDB(), hz), c.gainDB(hz), 0.05, hz + " Hz");
        assertEquals(-4, c.gainDB(150), 1e-9, "the 150 Hz bump is cut by max cut at most");
        assertEquals(6, c.gainDB(20_000), 1e-9, "the top roll-off is boosted by max boost at most");
        assertEquals(0, c.gainDB(50), 0.1, "faded out below the range");
    }

    @Test
    void cutOnlyNeverBoostsAndReportsACutBeyondMax() {
        // The last argument true selects cut only; both the aligned and the fitted reference are
        // checked for boosts.
        AutoEQ.Level level = AutoEQ.level(DEMO, SMOOTH, S, NONE, true);
        for (double reference : new double[] {level.referenceDB(), level.fittedDB()})
            for (double g : AutoEQ.correction(DEMO, SMOOTH, S, reference, NONE, true).gainsDB()) assertTrue(g <= 0, "boosts " + g);
        assertTrue(level.autogain().anchorAt().top(), "the lowest point is the top roll-off");
        assertFalse(level.autogain().beyondMaxCut());
        // At 10 dB max cut the report flags a span that takes in 150 Hz.
        AutoEQ.AutogainReport tight = AutoEQ.level(DEMO, SMOOTH, S.withMaxCutDB(10), NONE, true).autogain();
        assertTrue(tight.beyondMaxCut() && tight.fromHz() <= 150 && tight.toHz() >= 150, tight.toString());
    }

    @Test
    void levelRefusesARangeMissingTheDataOrShutByTheCrossover() {
        // A 30–40 kHz range lies above the data, so the level is refused with a NaN reference and
        // aligned false.
        AutoEQ.Level missed = AutoEQ.level(DEMO, SMOOTH, S.withRangeLow(30_000).withRangeHigh(40_000), NONE, false);
        assertTrue(!missed.aligned() && Double.isNaN(missed.referenceDB()));
        assertTrue(missed.refusal().contains("misses the measurement"), missed.refusal());
        // A 70 Hz low-pass leaves nothing of the default range to fit.
        String shut = AutoEQ.level(DEMO, SMOOTH, S, lowPass(70), false).refusal();
        assertTrue(shut.contains("crossover never lets"), shut);
    }

    @Test
    void externalLowPassNarrowsTheFitAndKeepsTheCutPastIt() {
        // Max cut 40 dB keeps the limit from clipping, so the curve past 3 kHz shows the low-pass
        // attenuation added to the deviation.
        AutoEQSettings s = S.withMaxCutDB(40);
        CrossoverContext lp = lowPass(3000);
        double reference = AutoEQ.level(DEMO, SMOOTH, s, lp, false).referenceDB();
        ArbitraryCurve c = AutoEQ.correction(DEMO, SMOOTH, s, reference, lp, false);
        assertEquals(lp.externalDB(5000) + deviation(reference, 5000), c.gainDB(5000), 0.05, "follows the slope");
        List<BandFit.HeldEnd> held = AutoEQ.heldEnds(SMOOTH, s, lp, c);
        assertEquals(1, held.size());
        BandFit.HeldEnd end = held.getFirst();
        assertTrue(end.high());
        // The held zone starts where the low-pass has fallen to the −30 dB floor. From there the
        // cut stays flat out to 20 kHz.
        assertEquals(-30, lp.externalDB(end.edgeHz()), 0.5, "the zone ends where the slope meets the floor");
        assertEquals(end.gainDB(), c.gainDB(12_000), 0.5, "the cut is held, not followed down to -56 dB");
        assertEquals(c.gainDB(12_000), c.gainDB(20_000), 1e-9);
    }

    @Test
    void deepNarrowDipIsANullAndSparedButARollOffIsNot() {
        double[] f = DSPMath.logGrid(20, 20_000, 48), spl = new double[f.length];
        for (int i = 0; i < f.length; i++) {
            // A Gaussian dip 20 dB deep and 0.04 octave wide at 500 Hz. Below 60 Hz the level
            // falls by 24·ln(60/f) dB, about 16.6 dB at 30 Hz.
            double oct = Math.log(f[i] / 500) / Math.log(2); // 20 dB null at 500 Hz, roll-off below 60 Hz
            spl[i] = 80 - 20 * Math.exp(-0.5 * Math.pow(oct / 0.04, 2)) - (f[i] < 60 ? 24 * Math.log(60 / f[i]) : 0);
        }
        Measurement m = new Measurement(f, spl, null);
        // Depths are asked at the null and at 25 Hz on the roll-off. Only the null has shoulders
        // on both sides.
        double[] depth = AcousticNull.depthDB(m, new double[] {500, 25});
        assertTrue(depth[0] > 10, "below both shoulders: " + depth[0]);
        assertEquals(0, depth[1], 0.5, "a one-sided roll-off has no shoulder below");
        assertEquals(1, AcousticNull.boostWeight(depth[1], 10));
        assertEquals(0.5, AcousticNull.boostWeight(8, 10), 1e-9, "half way through the 6-10 dB taper");

        AutoEQSettings s = S.withRangeLow(20).withMaxBoostDB(20).withSmoothingFraction(24);
        List<AcousticNull.Region> regions = AutoEQ.guardedRegions(m, s);
        assertEquals(1, regions.size());
        assertTrue(regions.getFirst().fromHz() < 500 && regions.getFirst().toHz() > 500);
        // Reference 80 dB: unguarded, the null draws more than 15 dB of boost; guarded, under 5
        // dB.
        assertTrue(AutoEQ.correction(m, s.withGuardAcousticNulls(false), 80.0).gainDB(500) > 15);
        assertTrue(AutoEQ.correction(m, s, 80.0).gainDB(500) < 5, "the guard flattens the boost across the null");
    }

    @Test
    void autoPhaseFitsTheExcessPhaseOfTheDemo() {
        // Default settings on the demo must give an OK verdict and a reliable span from below 200
        // Hz to above 10 kHz.
        AutoPhaseResult r = AutoPhase.analyze(DEMO, AutoPhaseSettings.defaults());
        assertEquals(AutoPhaseReport.Verdict.OK, r.report().verdict());
        assertTrue(r.report().reliableLow() < 200 && r.report().reliableHigh() > 10_000, r.report().toString());
        ArbitraryPhaseCurve c = r.curve();
        assertTrue(c.degrees(3000) - c.degrees(1000) > 45, "leads back the 2 kHz all-pass's lag: " + c.degrees(3000));
        for (double d : AutoPhase.correction(DEMO, AutoPhaseSettings.defaults().withMaxCorrectionDegrees(30)).degrees())
            assertTrue(Math.abs(d) <= 30, "clamped to max correction: " + d);
        // Without phase data, the third argument null, analyze returns null.
        assertNull(AutoPhase.analyze(new Measurement(DEMO.frequencies(), DEMO.splDB(), null), AutoPhaseSettings.defaults()));
    }
}
