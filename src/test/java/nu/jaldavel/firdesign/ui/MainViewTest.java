/*
 * Drives the main window through its controls and checks the effect on the model. Each test builds
 * a fresh DesignModel with the default banks and the sample measurement, recomputes it, marks the
 * history baseline, and shows a MainView in a 1280×820 stage. Controls are found by walking the
 * view's node tree and matching them by type and by text or items. Events are fired through the
 * `Fx` helpers, and the tests then assert the model's settings, readouts, bands, undo history or
 * help page.
 */
package nu.jaldavel.firdesign.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

import nu.jaldavel.firdesign.app.BankModel;
import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.core.BandType;
import nu.jaldavel.firdesign.core.FilterFamily;
import nu.jaldavel.shared.WindowType;
import nu.jaldavel.shared.ui.HelpWindow;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The window's tool bar, settings bar and help, on a model with the demo measurement. */
class MainViewTest {

    DesignModel model;
    MainView view;

    @BeforeAll
    static void start() { Fx.start(); }

    @BeforeEach
    void show() {
        // A new model for each test keeps edits, undo history and settings from leaking between
        // tests.
        model = new DesignModel();
        model.banks().setAll(BankModel.defaultBanks());
        // This relative path resolves against the working directory, so the tests expect to run
        // from the project root.
        model.importMeasurement(java.nio.file.Path.of("src/test/resources/crossval/examples/sample-measurement.txt"));
        model.recomputeNow();
        model.history().markBaseline();   // as App.start does
        // The view is shown in a live scene so that node lookups and focus changes work on real
        // controls.
        view = Fx.call(() -> {
            MainView v = new MainView(model, null);
            Stage stage = new Stage();
            stage.setScene(new Scene(v, 1280, 820));
            stage.show();
            return v;
        });
    }

    <T extends Node> T node(Class<T> type, java.util.function.Predicate<T> test) {
        return Fx.nodes(view, new ArrayList<>()).stream().filter(type::isInstance).map(type::cast)
                .filter(test).findFirst().orElseThrow();
    }

    @Test
    void trialLocksSaveExportAndExportResult() {
        // Menu items are matched by exact text, including the "…" character, so renaming a menu
        // entry breaks these lookups.
        List<MenuItem> project = node(MenuButton.class, m -> "Project".equals(m.getText())).getItems();
        for (String locked : List.of("Save", "Save As…"))
            assertTrue(project.stream().filter(i -> locked.equals(i.getText())).findFirst().orElseThrow().isDisable());
        for (String open : List.of("New", "Open…"))
            assertFalse(project.stream().filter(i -> open.equals(i.getText())).findFirst().orElseThrow().isDisable());
        assertTrue(node(Button.class, b -> "Export".equals(b.getText())).isDisabled());
        assertTrue(node(Button.class, b -> b.getText() != null && b.getText().startsWith("Export Result")).isDisabled());
    }

    @Test
    @SuppressWarnings("unchecked")
    void settingsBarDrivesTheDesignAndTheReadouts() {
        // Each combo box is identified by an item only it is expected to hold. If two combo boxes
        // matched, the first one found would be used.
        ComboBox<Integer> rate = node(ComboBox.class, c -> c.getItems().contains(96_000));
        ComboBox<Integer> taps = node(ComboBox.class, c -> c.getItems().contains(65_536));
        ComboBox<String> window = node(ComboBox.class, c -> c.getItems().contains("Auto"));
        // Window item 2 must map to HANN, and picking any window explicitly must turn the
        // automatic window off.
        Fx.run(() -> { rate.setValue(96_000); taps.setValue(4096); window.setValue(window.getItems().get(2)); });
        assertEquals(96_000, model.settings().sampleRate());
        assertEquals(4096, model.settings().taps());
        assertFalse(model.autoWindow());
        assertEquals(WindowType.HANN, model.settings().window());
        // Firing the first toggle labelled "Auto" must turn automatic centering off.
        Fx.run(() -> node(ToggleButton.class, t -> "Auto".equals(t.getText())).fire());
        assertFalse(model.autoCentering());
        Fx.run(() -> model.recomputeNow());
        String nyquist = node(Label.class, l -> l.getText() != null && l.getText().contains("Nyquist")).getText();
        // At 96 kHz the Nyquist readout must show 96000 / 2 = 48.0 kHz.
        assertTrue(nyquist.contains("48.0 kHz"), nyquist);

        Fx.run(() -> { model.setSettings(model.settings().withGainDB(9)); model.recomputeNow(); });
        assertTrue(model.filterPeakDb() > 1);
        // After a +9 dB gain pushes the filter peak above 1 dB, Normalize must bring the peak back
        // to 0 dB within 0.05.
        Fx.run(() -> { node(Button.class, b -> "Normalize".equals(b.getText())).fire(); model.recomputeNow(); });
        assertEquals(0, model.filterPeakDb(), 0.05);
    }

    @Test
    void selectedBandFieldsEditTheBandAndTheFilter() {
        // The gain field is found as the first inspector field reading "+0.0", which relies on
        // this band starting at 0 dB gain.
        var band = model.banks().get(0).bands().get(8);
        Fx.run(() -> model.selectedBandIDProperty().set(band.id()));
        BandInspector inspector = node(BandInspector.class, i -> true);
        javafx.scene.control.TextField gain = Fx.nodes(inspector, new ArrayList<>()).stream()
                .filter(n -> n instanceof javafx.scene.control.TextField t && "+0.0".equals(t.getText()))
                .map(n -> (javafx.scene.control.TextField) n).findFirst().orElseThrow();
        // Firing an ActionEvent commits the typed text. The recomputed filter must then show about
        // +6 dB, within 0.5 dB, at the band's frequency.
        Fx.run(() -> { gain.setText("+6"); gain.fireEvent(new javafx.event.ActionEvent()); model.recomputeNow(); });
        assertEquals(6, band.gainDB.get());
        var f = model.result().filter();
        assertEquals(6, nu.jaldavel.firdesign.core.FrequencyResponse.sampleUniform(f.frequencies(), f.magnitudeDB(),
                band.frequency.get()), 0.5);
    }

    @Test
    void anEntryUndoneFromTheToolBarStaysUndoneWhenTheFocusMovesOn() {
        var band = model.banks().get(0).bands().get(8);
        Fx.run(() -> model.selectedBandIDProperty().set(band.id()));
        List<TextField> fields = Fx.nodes(node(BandInspector.class, i -> true), new ArrayList<>()).stream()
                .filter(n -> n instanceof TextField).map(n -> (TextField) n).toList();
        TextField gain = fields.stream().filter(t -> "+0.0".equals(t.getText())).findFirst().orElseThrow();
        // The field is focused first so that moving focus away later exercises any commit that
        // happens on focus loss.
        Fx.run(() -> { gain.requestFocus(); gain.setText("+5"); gain.fireEvent(new javafx.event.ActionEvent()); });
        assertEquals(5, band.gainDB.get());
        Button undo = node(Button.class, b -> "↶".equals(b.getText()));
        Fx.find(Button.class, b -> b == undo && !b.isDisabled());   // the edit's step, after the pause
        Fx.run(undo::fire);
        assertEquals(0, band.gainDB.get());
        assertEquals("+0.0", gain.getText());
        // Moving focus to the last text field must not write the old "+5" back. The gain stays 0
        // and the undone step stays available for redo.
        Fx.run(() -> fields.get(fields.size() - 1).requestFocus());
        assertEquals(0, band.gainDB.get());
        assertTrue(model.history().canRedo());
    }

    @Test
    @SuppressWarnings("unchecked")
    void openingTheCharacteristicListKeepsTheBandsFamily() {
        var band = model.banks().get(0).bands().get(1);
        // The band is set to a high-pass first. The family list is then found as the combo box
        // whose items include BESSEL.
        Fx.run(() -> { model.selectedBandIDProperty().set(band.id()); band.type.set(BandType.HIGH_PASS); });
        FilterFamily family = band.family.get();
        List<Throwable> thrown = new ArrayList<>();
        // Exceptions thrown while the popup opens and closes twice are collected through the
        // JVM-wide default handler, which is cleared again right after.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        ComboBox<FilterFamily> list = node(ComboBox.class, c -> c.getItems().contains(FilterFamily.BESSEL));
        for (int i = 0; i < 2; i++) Fx.run(() -> { list.show(); list.hide(); });
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), thrown);
        // Opening and closing the list must leave the band's family and the shown value unchanged,
        // and a later recompute must set no error message.
        assertEquals(family, band.family.get());
        assertEquals(family, list.getValue());
        Fx.run(() -> model.recomputeNow());
        assertNull(model.errorMessageProperty().get());
    }

    @Test
    void helpOpensOnThePageOfEachQuestionMark() {
        Fx.run(() -> node(Button.class, b -> "?".equals(b.getText())).fire());
        // The tool-bar "?" must open help on the welcome page. The page is recognised by a visible
        // heading label.
        assertTrue(pageShows("Welcome to FIRDesign") || pageShows("FIRDesign"));
        // The Expert section's "?" is the "?" label whose parent also holds a label reading
        // "Expert".
        Label expertHelp = node(Label.class, l -> "?".equals(l.getText())
                && l.getParent() != null && l.getParent().getChildrenUnmodifiable().stream()
                        .anyMatch(n -> n instanceof Label x && "Expert".equals(x.getText())));
        Fx.run(() -> expertHelp.fireEvent(click(expertHelp)));
        assertTrue(pageShows("Expert settings"), "the Expert section's ? opens its page");
    }

    /**
     * Builds a synthesized primary-button single click at (1, 1) with no pick result. Labels have
     * no action event, so a mouse click is fired instead.
     */
    static javafx.scene.input.MouseEvent click(Node n) {
        return new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1,
                javafx.scene.input.MouseButton.PRIMARY, 1, false, false, false, false, true, false, false,
                true, false, false, null);
    }

    /** Whether the help window's page shows a heading with this text. */
    static boolean pageShows(String heading) {
        // Searches the help window's scene root for a visible label whose text equals the heading
        // exactly.
        return Fx.call(() -> Fx.nodes(HelpWindow.scene().getRoot(), new ArrayList<>()).stream()
                .anyMatch(n -> n instanceof Label l && heading.equals(l.getText()) && l.isVisible()));
    }
}
