/*
 * Drives DesignModel directly, with no window, through the calls the UI makes: band edits,
 * measurement, reference and filter imports, Auto-EQ, Auto-Phase, house curves, undo/redo and
 * project save and open. Each test gets a fresh model set up the same way and shut down
 * afterwards. Errors are not thrown. They land in errorMessageProperty, so tests check that it is
 * null after a success and read its text after a failure.
 */
package nu.jaldavel.firdesign.app;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import nu.jaldavel.firdesign.core.ApplyMode;
import nu.jaldavel.firdesign.core.BandType;
import nu.jaldavel.firdesign.core.CorrectionSource;
import nu.jaldavel.firdesign.core.TargetMode;
import nu.jaldavel.shared.Smoothing;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The design model as the window drives it. */
class DesignModelTest {

    /**
     * A relative path, so it resolves against the working directory and the tests expect to run
     * from the project root.
     */
    static final Path DEMO = Path.of("src/test/resources/crossval/examples/sample-measurement.txt");

    DesignModel model;
    @TempDir Path dir;

    @BeforeEach
    void start() {
        // Setup order matters: default banks first, then a synchronous recompute so result()
        // exists, then the history baseline, then markSaved(null) so a fresh model reads as not
        // dirty.
        model = new DesignModel();
        model.banks().setAll(BankModel.defaultBanks());
        model.recomputeNow();
        model.history().markBaseline();
        model.markSaved(null);
    }

    @AfterEach
    void stop() { model.shutdown(); }

    /** The response of the published filter at {@code hz}, dB. */
    double filterAt(double hz) {
        // Nearest-bin lookup: a linear scan keeps the index whose frequency is closest to hz. A
        // tie keeps the earlier index because the test is strict <. No interpolation is done.
        var f = model.result().filter();
        int best = 0;
        for (int i = 0; i < f.frequencies().length; i++)
            if (Math.abs(f.frequencies()[i] - hz) < Math.abs(f.frequencies()[best] - hz)) best = i;
        return f.magnitudeDB()[best];
    }

    @Test
    void editedBandIsRealizedInTheFilter() {
        // Turns bank 0's ninth band into a +6 dB peak at 1 kHz with Q 1. The filter bin nearest 1
        // kHz must then read 6 dB within 0.5.
        BandModel band = model.banks().get(0).bands().get(8);
        band.type.set(BandType.PEAK);
        band.frequency.set(1000);
        band.gainDB.set(6);
        band.q.set(1);
        // The filter is read only after an explicit recompute; without it result() would still
        // hold the defaults.
        model.recomputeNow();
        assertEquals(6, filterAt(1000), 0.5);
        assertTrue(model.isDirty());
        model.markSaved(null);
        assertFalse(model.isDirty());
    }

    @Test
    void autoEQCorrectsTheMeasurementAndRemoveClearsIt() {
        model.importMeasurement(DEMO);
        assertNotNull(model.measurement());
        model.runAutoEQ();
        assertEquals(CorrectionSource.AUTO_EQ, model.correctionSource());
        assertNull(model.errorMessageProperty().get());
        // the measurement's +6 dB bump at 150 Hz is cut, never boosted under Cut only
        assertTrue(model.correction().gainDB(150) < -3, "bump cut: " + model.correction().gainDB(150));
        // The 1e-9 slack lets rounding noise just above zero pass while any real boost fails.
        for (double g : model.correction().gainsDB()) assertTrue(g <= 1e-9);
        model.recomputeNow();
        assertTrue(model.result().hasResult() && model.result().hasTarget());
        model.clearCorrection();
        assertNull(model.correction());
        assertEquals(CorrectionSource.NONE, model.correctionSource());
        // Clearing the correction also returns Auto-EQ's target level to 0 dB.
        assertEquals(0, model.autoEQ().targetLevelDB());
    }

    @Test
    void autoEQAsBandsFillsTheAutoEQBank() {
        model.importMeasurement(DEMO);
        // In BANDS mode the fit goes into the Auto-EQ bank as enabled bands instead of a curve,
        // which is why correction() stays null.
        model.applyModeProperty().set(ApplyMode.BANDS);
        model.bandCountProperty().set(4);
        model.runAutoEQ();
        BankModel bank = model.banks().get(DesignModel.AUTO_EQ_BANK_INDEX);
        assertFalse(bank.bypassed.get());
        assertTrue(bank.bands().stream().filter(b -> b.enabled.get()).count() >= 1);
        assertNull(model.correction());
    }

    @Test
    void autoPhaseFitsTheExcessPhase() {
        model.importMeasurement(DEMO);
        // Narrows the phase fit to 100 Hz–18 kHz before running it.
        model.setAutoPhase(model.autoPhase().withRangeLow(100).withRangeHigh(18_000));
        model.runAutoPhase();
        assertNull(model.errorMessageProperty().get());
        assertNotNull(model.autoPhaseReportProperty().get());
        assertNotNull(model.phaseCorrection());
        model.clearPhaseCorrection();
        assertNull(model.phaseCorrection());
    }

    @Test
    void referenceAndVerificationLoadAndGo() {
        // The one demo file serves as measurement, reference and verification, which is enough to
        // show each slot loads and clears.
        model.importMeasurement(DEMO);
        model.importReference(DEMO);
        model.importVerification(DEMO);
        model.recomputeNow();
        assertTrue(model.result().hasReference() && model.result().hasVerification());
        model.removeReference();
        model.removeVerification();
        model.removeMeasurement();
        assertNull(model.reference());
        assertNull(model.verification());
        assertNull(model.measurement());
    }

    @Test
    void houseCurvePresetAndImportedCurveSetTheTarget() throws Exception {
        // The preset switches the target to CUSTOM; its house curve is about +6 dB at 20 Hz.
        model.applyHouseCurvePreset(HouseCurvePreset.HARMAN);
        assertEquals(TargetMode.CUSTOM, model.targetModeProperty().get());
        assertEquals(6, model.autoEQWithTarget().houseCurve().gainDB(20), 0.5);
        Path curve = dir.resolve("house.txt");
        // Frequency/gain pairs: +4 dB at 20 Hz, 0 at 1 kHz, −3 dB at 20 kHz. The end point is
        // expected exactly, to within 1e-9.
        Files.writeString(curve, "20 4\n1000 0\n20000 -3\n");
        model.importHouseCurve(curve);
        assertEquals(TargetMode.IMPORTED, model.targetModeProperty().get());
        assertEquals(-3, model.autoEQWithTarget().houseCurve().gainDB(20000), 1e-9);
        model.removeHouseCurve();
        assertEquals(TargetMode.FLAT, model.targetModeProperty().get());
    }

    @Test
    void importedFilterBecomesTheCorrection() throws Exception {
        Path taps = dir.resolve("filter.txt");
        StringBuilder sb = new StringBuilder();
        // One tap of 0.5 has magnitude 0.5 at every frequency: 20·log10(0.5) ≈ −6.02 dB, checked
        // at 1 kHz below.
        for (int i = 0; i < 256; i++) sb.append(i == 128 ? "0.5" : "0").append('\n');   // -6 dB, flat
        Files.writeString(taps, sb);
        // Smoothing is off so nothing reshapes the flat response before it becomes the correction.
        model.importFilter(taps, 48_000, 24, Smoothing.off());
        assertNull(model.errorMessageProperty().get());
        assertEquals(CorrectionSource.IMPORTED, model.correctionSource());
        assertEquals(256, model.importedFilter().taps());
        assertEquals(-6.02, model.correction().gainDB(1000), 0.1);
    }

    @Test
    void undoAndRedoStepThroughEdits() {
        BandModel band = model.banks().get(0).bands().get(0);
        double before = band.gainDB.get();
        band.gainDB.set(before + 5);
        // The flush comes before undo so the gain change is recorded as a step to undo.
        model.history().flush();
        assertTrue(model.history().undo());
        assertEquals(before, band.gainDB.get());
        assertTrue(model.history().redo());
        assertEquals(before + 5, band.gainDB.get());
    }

    @Test
    void openProjectRestoresItsStateAndNewProjectClearsIt() {
        model.importMeasurement(DEMO);
        model.runAutoEQ();
        model.targetModeProperty().set(TargetMode.SLOPE);
        Path project = dir.resolve("speaker.firproj");
        model.toDocument().save(project);

        DesignModel other = new DesignModel();
        try {
            other.openProject(project);
            assertNull(other.errorMessageProperty().get());
            assertEquals(project, other.projectPath());
            assertEquals(TargetMode.SLOPE, other.targetModeProperty().get());
            assertNotNull(other.measurement());
            // Compared with equals, so the restored curve must match the saved one as a value.
            assertEquals(model.correction(), other.correction());
            assertFalse(other.isDirty());
            other.newProject();
            assertNull(other.measurement());
            assertNull(other.correction());
            assertNull(other.projectPath());
            // A new project brings back eight banks along with empty measurement, correction and
            // path.
            assertEquals(8, other.banks().size());
        } finally {
            other.shutdown();
        }
    }

    @Test
    void failedImportsReportAndLeaveTheModelAsItWas() throws Exception {
        model.importMeasurement(DEMO);
        var loaded = model.measurement();
        Path bad = dir.resolve("bad.txt");
        // Text with no numbers must fail to parse and leave the loaded measurement in place, the
        // same object by assertSame.
        Files.writeString(bad, "no numbers here\n");
        model.importMeasurement(bad);
        assertTrue(model.errorMessageProperty().get().startsWith("Couldn't read the measurement"));
        assertSame(loaded, model.measurement());

        Path zma = dir.resolve("woofer.zma");
        // A three-column .zma file is refused with a message naming impedance rather than read as
        // a response.
        Files.writeString(zma, "10 30 40\n100 8 0\n1000 9 10\n");
        model.importMeasurement(zma);
        assertTrue(model.errorMessageProperty().get().contains("impedance"));
        assertSame(loaded, model.measurement());

        // The same unreadable file is tried as a project; the model must again keep its
        // measurement.
        model.openProject(bad);
        assertTrue(model.errorMessageProperty().get().startsWith("Couldn't open the project"));
        assertSame(loaded, model.measurement());

        model.removeMeasurement();
        // With no measurement, Auto-EQ reports this exact message and leaves correction() null.
        model.runAutoEQ();
        assertEquals("Import a measurement before running Auto-EQ.", model.errorMessageProperty().get());
        assertNull(model.correction());
    }

    @Test
    void trialWithoutAValidKey() {
        assertEquals(Edition.DEMO, Edition.current());
        assertEquals(" (Trial)", Edition.titleSuffix());
        assertFalse(LicenseStore.activated());
        assertEquals("", LicenseStore.licenseeSuffix());
        // A sample key that License.verify must reject.
        String badKey = "bm90LWEta2V5.c2lnbmF0dXJl";
        assertTrue(License.verify(badKey).isEmpty());
        // a bad key in the config folder does not activate
        org.junit.jupiter.api.Assumptions.assumeTrue(System.getenv("XDG_CONFIG_HOME") == null);
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        try {
            LicenseStore.store(badKey);
            assertTrue(Files.isRegularFile(LicenseStore.file()));
            assertFalse(LicenseStore.activated());
        } catch (java.io.IOException e) {
            fail(e);
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
