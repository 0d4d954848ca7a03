/*
 * Checks how Measurement reads data: the demo file with its phase, a .zma file as impedance, rows
 * split by commas or by semicolons with decimal commas, and the errors raised for files with no
 * data rows or files that cannot be read. It also checks that fractional-octave smoothing spreads
 * a one-point spike.
 */
package nu.jaldavel.shared;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MeasurementTest {

    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    static final Path DEMO = Path.of("src/test/resources/crossval/examples/sample-measurement.txt");

    @Test
    void loadsTheDemoMeasurementWithPhase() {
        Measurement m = Measurement.load(DEMO);
        assertEquals(MeasurementKind.ACOUSTIC, m.kind());
        assertTrue(m.frequencies().length > 100);
        assertNotNull(m.phaseDegrees());
        assertEquals(20.0, m.frequencies()[0], 1e-9);
    }

    @Test
    void readsAZmaFileAsImpedance(@TempDir Path dir) throws Exception {
        Path zma = dir.resolve("woofer.zma");
        // The line starting with "*" adds no row, and the second of each row's three columns is
        // expected as the level, giving 30, 12, 6.5 and 7.
        Files.writeString(zma, "* impedance\n10 30 40\n50 12 10\n200 6.5 -5\n1000 7 20\n");
        Measurement m = Measurement.load(zma);
        assertEquals(MeasurementKind.IMPEDANCE, m.kind());
        assertArrayEquals(new double[] {30, 12, 6.5, 7}, m.splDB());
    }

    @Test
    void readsCommasAsSeparatorsOrAsDecimalCommas() {
        Measurement csv = Measurement.parse("Hz,dB\n100,85\n1000,90\n");
        assertArrayEquals(new double[] {100, 1000}, csv.frequencies());
        assertArrayEquals(new double[] {85, 90}, csv.splDB());
        // With semicolons separating fields, commas become decimal marks: "100,5;85,25" reads as
        // 100.5 Hz at 85.25 dB.
        assertArrayEquals(new double[] {85.25, 90}, Measurement.parse("100,5;85,25\n1000;90\n").splDB());
    }

    @Test
    void refusesFilesWithoutDataOrUnreadable(@TempDir Path dir) throws Exception {
        Path bad = dir.resolve("notes.txt");
        // Text lines hold no numeric rows, so loading fails with NO_DATA_ROWS, while a missing
        // file fails with FILE_READ_FAILED.
        Files.writeString(bad, "this is not a measurement\nfreq spl\n");
        FIRError e = assertThrows(FIRError.class, () -> Measurement.load(bad));
        assertEquals(FIRError.Kind.NO_DATA_ROWS, e.kind());
        FIRError missing = assertThrows(FIRError.class, () -> Measurement.load(dir.resolve("gone.frd")));
        assertEquals(FIRError.Kind.FILE_READ_FAILED, missing.kind());
    }

    @Test
    void smoothingFlattensANarrowSpike() {
        double[] f = DSPMath.logGrid(100, 10_000, 48);
        double[] spl = new double[f.length];
        // Only the middle grid point is raised, by 12 dB; third-octave smoothing must bring it
        // below 3 dB.
        spl[f.length / 2] = 12;
        Measurement smooth = new Measurement(f, spl, null).smoothed(Smoothing.fraction(3));
        assertTrue(smooth.splDB()[f.length / 2] < 3, "a one-point spike spreads over a third of an octave");
        // Turning smoothing off must return the same instance, not a copy.
        assertSame(smooth, smooth.smoothed(Smoothing.off()));
        assertThrows(IllegalArgumentException.class, () -> Smoothing.fraction(0.5));
    }
}
