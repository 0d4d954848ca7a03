/*
 * Tests the default house curve's shape and its text export, the search for bands where a target
 * reads 0 dB, and how an imported target is rebased or kept as it is in the file.
 */
package nu.jaldavel.firdesign.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import nu.jaldavel.shared.FIRError;
import nu.jaldavel.shared.Measurement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TargetTest {

    static final HouseCurveDesign HOUSE = HouseCurveDesign.defaults(); // +4 dB 50->200 Hz, -3 dB 2->20 kHz

    @Test
    void houseCurveBoostsBassCutsTrebleAndIsExportedAsText(@TempDir Path dir) {
        ArbitraryCurve c = HOUSE.curve();
        assertEquals(4, c.gainDB(30), 1e-9);
        // 100 Hz is the log-frequency midpoint of 50 and 200 Hz, so the bass boost reads half of 4
        // dB there.
        assertEquals(2, c.gainDB(100), 0.1, "rounded: half way in log-frequency is half the boost");
        assertEquals(0, c.gainDB(1000), 1e-9);
        // sqrt(2000 × 20000) ≈ 6325 Hz is the log-frequency midpoint of the treble slope, so it
        // reads half the -3 dB cut.
        assertEquals(-1.5, c.gainDB(Math.sqrt(2000 * 20_000)), 0.05, "linear: half way is half the cut");
        assertEquals(-3, c.gainDB(24_000), 1e-9);
        Path txt = dir.resolve("house.txt");
        HouseCurveExport.writeTXT(c, HOUSE, txt);
        Measurement back = Measurement.load(txt);
        assertArrayEquals(c.frequencies(), back.frequencies(), 1e-4);
        assertArrayEquals(c.gainsDB(), back.splDB(), 1e-3);
        // A directory given as the target path fails as a write error.
        assertEquals(FIRError.Kind.FILE_WRITE_FAILED,
                assertThrows(FIRError.class, () -> HouseCurveExport.writeTXT(c, null, dir)).kind());
    }

    @Test
    void targetZeroFindsWhereTheCurveReadsZero() {
        // The only zero band runs from where the bass boost stops to where the treble cut starts.
        assertEquals(List.of(new TargetZero.Band(200, 2000)), TargetZero.custom(HOUSE, HOUSE.curve()).bands());
        // Moving the bass knees to 2500 and 3000 Hz runs them into the treble slope, so no zero
        // band is left.
        HouseCurveDesign crossed = HOUSE.withBassStopHz(2500).withBassKneeHz(3000);
        assertEquals(List.of(), TargetZero.custom(crossed, crossed.curve()).bands(), "knees leaving no band");
        ArbitraryCurve c = new ArbitraryCurve(new double[] {20, 100, 1000, 5000, 20_000}, new double[] {6, 0, 0, -4, 0});
        TargetZero file = TargetZero.file(c);
        assertEquals(2, file.bands().size());
        // The band edges lie on a 1/96-octave grid, so one grid step is 2^(1/96); each edge must
        // be within 0.5 dB of zero while the next step outward is not.
        double lo = file.bands().get(0).lowHz(), hi = file.bands().get(0).highHz(), step = Math.pow(2, 1 / 96.0);
        assertTrue(c.gainDB(lo) <= 0.5 && c.gainDB(lo / step) > 0.5, "first grid point within 0.5 dB: " + lo);
        assertTrue(c.gainDB(hi) >= -0.5 && c.gainDB(hi * step) < -0.5, "last grid point within 0.5 dB: " + hi);
        // The second zero band reaches the top of the curve, at 0 dB at 20 kHz, and is open-ended.
        assertEquals(Double.POSITIVE_INFINITY, file.bands().get(1).highHz());
        // A request from 100 to 1000 Hz overlaps the first band exactly, while 2000 to 5000 Hz
        // overlaps neither band.
        assertEquals(new TargetZero.Band(100, 1000), file.widestOverlap(100, 1000));
        assertNull(file.widestOverlap(2000, 5000));
    }

    @Test
    void importedTargetIsRebasedOrReadAsInFile() {
        ArbitraryCurve raised = new ArbitraryCurve(new double[] {20, 1000, 20_000}, new double[] {10, 4, 2});
        ImportedTargetZero rebase = ImportedTargetZero.DEFAULT, asIs = rebase.withAsInFile(true);
        // Rebasing subtracts the curve's 4 dB at 1000 Hz from every point, giving 6, 0 and -2.
        assertArrayEquals(new double[] {6, 0, -2}, rebase.apply(raised).gainsDB(), 1e-12);
        assertSame(raised, asIs.apply(raised));
        // A 30 kHz reference beyond the last point is clamped to 20 kHz.
        assertEquals(20_000, new ImportedTargetZero(false, 30_000).effectiveHz(raised), "clamped into the curve");
        // Once rebased, the curve reads zero everywhere; kept as in the file, its lowest value is
        // 2 dB, so it never reaches zero.
        assertTrue(rebase.zero(raised).everywhere());
        assertEquals(List.of(), asIs.zero(raised).bands());
        assertTrue(ImportedTargetZero.neverReadsZero(raised));
        assertFalse(ImportedTargetZero.neverReadsZero(rebase.apply(raised)));
    }
}
