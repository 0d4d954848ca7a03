/*
 * Drives the dialogs and the Design Check badge as a user would, on the JavaFX thread. It covers
 * how the export dialog's format choice changes the file name and warnings, how the filter import
 * dialog enables Import only once a rate is chosen and then installs the filter, how the badge
 * counts findings, and how activation refuses a key. Each test builds a model of default banks,
 * finds controls by their text or items through Fx.find, and changes them with Fx.run.
 */
package nu.jaldavel.firdesign.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

import nu.jaldavel.firdesign.app.BandModel;
import nu.jaldavel.firdesign.app.BankModel;
import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.app.Edition;
import nu.jaldavel.firdesign.app.LicenseStore;
import nu.jaldavel.firdesign.core.BandType;
import nu.jaldavel.firdesign.core.CorrectionSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dialogs and the Design Check badge, driven as a user would. */
class DialogsTest {

    @BeforeAll
    static void start() { Fx.start(); }

    static DesignModel model() {
        DesignModel model = new DesignModel();
        model.banks().setAll(BankModel.defaultBanks());
        model.recomputeNow();
        return model;
    }

    /**
     * label matches on a text prefix; the bare label calls below serve as checks that such a label
     * appears.
     */
    static Button button(String text) { return Fx.find(Button.class, b -> text.equals(b.getText())); }

    static Label label(String start) {
        return Fx.find(Label.class, l -> l.getText() != null && l.getText().startsWith(start));
    }

    @Test
    @SuppressWarnings("unchecked")
    void exportChoicesReachTheFormatItsNameAndItsChecks() {
        DesignModel model = model();
        model.setSettings(model.settings().withGainDB(12));    // peaks above full scale
        model.recomputeNow();
        Fx.later(() -> ExportDialog.show(model, null));
        // The default export is a WAV, and a 32-bit float file raises no warning even at +12 dB.
        assertTrue(label("File: ").getText().endsWith(".wav"));
        label("✓ No export warnings");                          // 32-bit float never clips
        // The bit-depth box is the one that offers "16-bit"; the format box has three items and
        // not that one, and its third item is Text.
        ComboBox<String> depth = Fx.find(ComboBox.class, c -> c.getItems().contains("16-bit"));
        Fx.run(() -> depth.setValue("16-bit"));
        label("⚠ Integer format will clip");
        label("ℹ 16-bit quantization");
        ComboBox<Object> format = Fx.find(ComboBox.class, c -> c.getItems().size() == 3
                && !c.getItems().contains("16-bit"));
        Fx.run(() -> format.setValue(format.getItems().get(2)));   // Text
        assertTrue(label("File: ").getText().endsWith(".txt"));
        label("ℹ No sample-rate header");
        // The channel box is found by its two items that are not strings; it is disabled for text.
        ComboBox<?> channels = Fx.find(ComboBox.class, c -> c.getItems().size() == 2
                && !(c.getItems().get(0) instanceof String));
        assertTrue(channels.isDisabled(), "text has one channel");
        Fx.run(button("Cancel")::fire);
    }

    @Test
    @SuppressWarnings("unchecked")
    void filterImportNeedsARateThenImportsTheFilter(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("room.txt");
        StringBuilder taps = new StringBuilder();
        // A 512-tap text file that is zero except for 0.5 at tap 256: a delayed impulse with a
        // flat gain of 20·log10(0.5) ≈ -6.02 dB.
        for (int i = 0; i < 512; i++) taps.append(i == 256 ? "0.5" : "0").append('\n');
        Files.writeString(file, taps);
        DesignModel model = model();
        // The constructor and present are private, so both are reached by reflection, and a
        // reflection failure is rethrown as an AssertionError.
        Constructor<FilterImportDialog> c = FilterImportDialog.class.getDeclaredConstructor(
                DesignModel.class, String.class, FilterImportDialog.Source.class);
        c.setAccessible(true);
        FilterImportDialog dialog = c.newInstance(model, "room.txt", FilterImportDialog.read(file));
        Method present = FilterImportDialog.class.getDeclaredMethod("present", Window.class);
        present.setAccessible(true);
        Fx.later(() -> {
            try { present.invoke(dialog, (Window) null); } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        });
        Button importButton = button("Import");
        // Text carries no sample rate, so Import stays disabled until a rate is picked.
        assertTrue(importButton.isDisabled(), "no rate, no import");
        ComboBox<Integer> rate = Fx.find(ComboBox.class, b -> b.getItems().contains(48_000));
        Fx.run(() -> rate.setValue(96_000));
        assertFalse(importButton.isDisabled());
        Fx.run(importButton::fire);
        // Polls for up to 100 × 50 ms = 5 s for the imported filter to reach the model.
        for (int i = 0; i < 100 && model.importedFilter() == null; i++) Thread.sleep(50);
        assertEquals(CorrectionSource.IMPORTED, model.correctionSource());
        assertEquals("room.txt", model.importedFilter().name());
        assertEquals(96_000, model.importedFilter().sampleRate());
        assertEquals(512, model.importedFilter().taps());
        // The flat -6.02 dB of the 0.5 impulse shows up as the correction at 1000 Hz.
        assertEquals(-6.02, model.correction().gainDB(1000), 0.1);
    }

    @Test
    void designCheckBadgeCountsTheFindings() {
        DesignModel model = model();
        DesignCheckBadge badge = Fx.call(() -> new DesignCheckBadge(model));
        // The default design has no findings, so the badge shows OK.
        assertEquals("✓ OK", badge.getText());
        BandModel band = model.banks().get(0).bands().get(0);
        // All changes and the recompute run together on the FX thread before the badge is read.
        Fx.run(() -> {
            band.type.set(BandType.PEAK);
            band.frequency.set(23_500);                        // above Nyquist at 48 kHz
            model.setSettings(model.settings().withGainDB(12)); // and past full scale
            model.recomputeNow();
        });
        // The badge shows the audible finding count, at least two here, and its card lists the
        // title of every finding.
        int n = model.result().audibleFindingCount();
        assertTrue(n >= 2);
        assertEquals("⚠ " + n, badge.getText());
        var titles = Fx.nodes(badge.cardNode(), new java.util.ArrayList<>()).stream()
                .filter(x -> x instanceof Label).map(x -> ((Label) x).getText()).toList();
        for (var f : model.result().findings()) assertTrue(titles.contains(f.title()), f.title());
    }

    @Test
    void activateRefusesABadKey() {
        Fx.later(() -> ActivateDialog.show(null, null));
        TextArea key = Fx.find(TextArea.class, t -> true);
        // A key that the activation refuses, which must bring up the invalid-key message.
        Fx.run(() -> key.setText("eyJwcm9kdWN0IjoiZmlyZGVzaWduIn0.c2lnbmF0dXJl"));
        Button activate = button("Activate");
        Fx.later(activate::fire);
        DialogPane refusal = Fx.find(DialogPane.class, p -> "That license key isn't valid.".equals(p.getContentText()));
        Fx.run(() -> ((Button) refusal.lookupButton(javafx.scene.control.ButtonType.OK)).fire());
        Fx.run(button("Close")::fire);
        // After OK and Close, the license is still not activated and the edition is still the
        // demo.
        assertFalse(LicenseStore.activated());
        assertTrue(Edition.isDemo());
    }
}
