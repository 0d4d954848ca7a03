/*
 * Tests that a project saves and loads back unchanged, that a version-1 file missing newer fields
 * loads with defaults, and that malformed, newer or incomplete files are refused. OLD holds such a
 * version-1 file as JSON text, and the refusal test derives its bad inputs from it by string
 * replacement.
 */
package nu.jaldavel.firdesign.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import nu.jaldavel.shared.FIRError;
import nu.jaldavel.shared.Measurement;
import nu.jaldavel.shared.WindowType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectDocumentTest {

    /**
     * A version-1 project with no banks and the legacy levelOffsetDB field in place of a target
     * level.
     */
    static final String OLD = """
            {"version": 1,
             "settings": {"sampleRate": 44100, "taps": 4096, "phaseAlpha": 0.5, "window": "blackman", "centering": 0.25,
                          "optimizationPasses": 1, "gainDB": -2, "kaiserStopbandDB": 80},
             "banks": [],
             "autoEQ": {"rangeLow": 50, "rangeHigh": 16000, "maxBoostDB": 3, "maxCutDB": 12, "smoothingFraction": 3,
                        "targetSlopeDBPerOctave": -1, "levelOffsetDB": 2.5}}
            """;

    @Test
    void savedProjectLoadsBackTheSame(@TempDir Path dir) {
        Measurement m = CorrectionTest.DEMO;
        HouseCurveDesign house = HouseCurveDesign.defaults();
        // Values that differ from the defaults across settings, AutoEQ, banks and tools, so a
        // field that save or load drops shows up as an inequality.
        AutoEQSettings eq = AutoEQSettings.defaults().withHouseCurve(house.curve()).withHouseCurveDesign(house)
                .withTargetLevelDB(-1.5).withGuardAcousticNulls(false);
        Bank bank = new Bank("Speaker", List.of(new FilterBand(BandType.PEAK, 150, -6, 2),
                new FilterBand(BandType.HIGH_PASS, 45, 0, 0.7).withFamily(FilterFamily.BESSEL).withOrder(3)));
        // Non-default tool state, including a one-sided external crossover and a non-default
        // imported target zero, so these fields are also covered by the round trip.
        ToolState tools = new ToolState(TargetMode.CUSTOM, house, null, ApplyMode.BANDS, 10, false, ApplyMode.CURVE, 6,
                false, true, CorrectionSource.AUTO_EQ, null,
                new ExternalCrossover(null, new ExternalCrossover.Side(FilterFamily.LINKWITZ_RILEY, 4, 2500)), true,
                new ImportedTargetZero(true, 500), -0.75, true);
        ProjectDocument doc = new ProjectDocument(DesignSettings.defaults().withWindow(WindowType.KAISER).withGainDB(-3.25),
                List.of(bank), eq, AutoEQ.correction(m, eq), "/data/speaker.txt", m,
                AutoPhase.correction(m, AutoPhaseSettings.defaults()), AutoPhaseSettings.defaults(),
                ExpertSettings.defaults().withAutoEQFloorDB(-40), m.smoothed(3), tools, m.smoothed(12), "before.frd");
        Path file = dir.resolve("p.firproj");
        doc.save(file);
        ProjectDocument back = ProjectDocument.load(file);
        // Both record equality and byte-equal JSON are required, so a field that loads back but
        // serializes differently is also caught.
        assertEquals(doc, back);
        assertEquals(doc.toJson(), back.toJson());
    }

    @Test
    void olderFileLoadsWithDefaults(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("old.firproj");
        Files.writeString(file, OLD);
        ProjectDocument doc = ProjectDocument.load(file);
        // The expected settings list the OLD values in constructor order.
        assertEquals(new DesignSettings(44100, 4096, 0.5, WindowType.BLACKMAN, 0.25, 1, -2, 80), doc.settings());
        // The legacy level offset of 2.5 becomes a target level of -2.5.
        assertEquals(-2.5, doc.autoEQ().targetLevelDB(), "the legacy levelOffsetDB, negated");
        assertTrue(doc.autoEQ().guardAcousticNulls());
        assertEquals(10, doc.autoEQ().nullDepthThresholdDB());
        assertEquals(ExpertSettings.defaults(), doc.expert());
        assertEquals(ToolState.defaults(), doc.tools());
    }

    @Test
    void invalidOrNewerFilesAreRefused(@TempDir Path dir) throws Exception {
        // Adds tools with an external crossover whose low-pass side uses the brickwall family,
        // which a load without a note sink refuses.
        String badSide = OLD.replace("2.5}", "2.5}, \"tools\": {\"externalCrossover\": "
                + "{\"lowPass\": {\"family\": \"brickwall\", \"order\": 4, \"frequency\": 2000}}}");
        Path file = dir.resolve("bad.firproj");
        // Truncated JSON, a top-level array, version 3, a missing maxCutDB and the bad crossover
        // side must each fail as an invalid project file.
        for (String text : List.of("{\"version\": 2, \"settings\": {", "[]", OLD.replace("\"version\": 1", "\"version\": 3"),
                OLD.replace("\"maxCutDB\": 12,", ""), badSide)) {
            Files.writeString(file, text);
            FIRError e = assertThrows(FIRError.class, () -> ProjectDocument.load(file), text);
            assertEquals(FIRError.Kind.INVALID_PROJECT_FILE, e.kind(), text);
        }
        // The loop leaves the bad-side text in the file, so this load reads it again with a sink.
        List<String> notes = new ArrayList<>(); // with a sink, the unusable side is dropped and named
        assertTrue(ProjectDocument.load(file, notes::add).tools().externalCrossover().isEmpty());
        assertEquals(1, notes.size());
        FIRError gone = assertThrows(FIRError.class, () -> ProjectDocument.load(dir.resolve("gone.firproj")));
        // A missing file is a read failure, not an invalid project.
        assertEquals(FIRError.Kind.FILE_READ_FAILED, gone.kind());
    }
}
