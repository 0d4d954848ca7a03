/*
 * Tests that a predicted result is the measurement plus the filter, in dB and in degrees, cut off
 * at Nyquist, and that its header records provenance and carries a marker that detection finds
 * only before the data.
 */
package nu.jaldavel.firdesign.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import nu.jaldavel.shared.Measurement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResultExportTest {

    @Test
    void predictedResultIsTheMeasurementPlusTheFilter(@TempDir Path dir) {
        Measurement m = CorrectionTest.DEMO;
        // At 32 kHz, Nyquist falls at 16 kHz, inside the measurement, so the result must be
        // shorter; phaseAlpha 1 gives a nonzero filter phase for the phase-sum check.
        DesignSettings s = DesignSettings.defaults().withSampleRate(32_000).withPhaseAlpha(1);
        FrequencyResponse filter = FilterDesign.responseOfImpulse(FilterDesign.impulse(DesignTest.PEAK, null, s), s);
        Measurement result = ResultExport.compose(m, filter, 32_000);
        double[] f = result.frequencies();
        int n = f.length, k = 0;
        assertTrue(f[n - 1] <= 16_000 && n < m.frequencies().length, "truncated at Nyquist");
        while (f[k] < 1000) k++;
        assertEquals(m.splDB()[k] + DesignTest.dB(filter, f[k]), result.splDB()[k], 1e-9);
        assertTrue(result.splDB()[k] - m.splDB()[k] > 5.5);
        // The phase is checked three points below k, still on the peak's slope.
        assertEquals(m.phaseDegrees()[k - 3] + DesignTest.deg(filter, f[k - 3]), result.phaseDegrees()[k - 3], 1e-9);
        // A rate of 20 gives a 10 Hz Nyquist, which leaves no measured point, so nothing is
        // composed.
        assertNull(ResultExport.compose(m, filter, 20), "no point at or below a 10 Hz Nyquist");

        var p = new ResultExport.Provenance("demo.txt", s, 1, "off", false, null, LocalDate.of(2025, 1, 2));
        List<String> header = ResultExport.header(p, result);
        assertTrue(header.getFirst().startsWith(ResultExport.MARKER));
        assertTrue(header.stream().anyMatch(l -> l.startsWith("Phase: measured + filter")));
        assertTrue(header.contains(String.format(java.util.Locale.ROOT, "Valid band: 20 Hz – %.1f Hz", f[n - 1])));
        // With null phase, the header describes two columns and magnitude only.
        assertTrue(ResultExport.header(p, new Measurement(f, result.splDB(), null)).contains("Phase: none — 2 columns (magnitude only)"));

        Path frd = dir.resolve(ResultExport.fileName("demo.txt"));
        result.save(frd, header);
        assertTrue(ResultExport.isPredictedResult(frd));
        // A plain measurement file, and a marker that comes after a data row, are not taken as a
        // predicted result.
        assertFalse(ResultExport.isPredictedResult(Path.of("src/test/resources/crossval/examples/sample-measurement.txt")));
        assertFalse(ResultExport.isPredictedResult("20 80\n* " + ResultExport.MARKER + "\n"), "a marker after the data");
    }
}
