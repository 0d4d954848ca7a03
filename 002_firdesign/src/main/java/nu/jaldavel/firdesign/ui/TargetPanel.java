/*
 * Lets the user pick the Auto-EQ target mode and edit that mode's settings, all held in a shared
 * DesignModel. A combo box is bound two-way to the model's target mode, and every mode change
 * clears the lower container and refills it with that mode's controls. Each editor keeps a local
 * property that writes edits into the model, and also listens to the model so that changes made
 * elsewhere, such as applying a preset, flow back into the control. Importing opens a file chooser
 * and passes the chosen path to the model.
 */
package nu.jaldavel.firdesign.ui;

import java.io.File;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.app.HouseCurvePreset;
import nu.jaldavel.firdesign.app.TargetMode;
import nu.jaldavel.firdesign.core.AutoEQSettings;
import nu.jaldavel.firdesign.core.HouseCurveDesign;
import nu.jaldavel.firdesign.core.TransitionShape;

/**
 * The <em>Target</em> panel: choose the Auto-EQ target curve and edit it. Four modes:
 *
 * <ul>
 *   <li><b>Flat</b> — 0 dB flat target.</li>
 *   <li><b>Slope</b> — a tilt, in dB/octave.</li>
 *   <li><b>Custom</b> — a parametric house curve built from a <em>loudspeaker preset</em> plus a
 *       bass-boost / treble-cut shaping section.</li>
 *   <li><b>Imported</b> — a house curve read from an FRD file.</li>
 * </ul>
 */
public final class TargetPanel extends VBox {

    /**
     * Shared design state; every control in this panel reads from it and writes to it.
     */
    private final DesignModel model;

    /**
     * Holds only the controls for the current mode; its children are replaced on each mode change
     * while the mode picker above it stays.
     */
    private final VBox modeContent = new VBox(6);

    public TargetPanel(DesignModel model) {
        this.model = model;
        setSpacing(6);
        setPadding(new Insets(4, 2, 6, 2));

        // The mode picker, bound to the model's target mode.
        ComboBox<TargetMode> modeCombo = new ComboBox<>();
        modeCombo.getItems().setAll(TargetMode.values());
        // Two-way binding: picking an item sets the model's mode, and a mode set elsewhere moves
        // the combo's selection.
        modeCombo.valueProperty().bindBidirectional(model.targetModeProperty());
        modeCombo.setMaxWidth(Double.MAX_VALUE);

        getChildren().addAll(PanelKit.labeled("Target", modeCombo), modeContent);

        // The listener fires only on later changes, so the direct call below builds the controls
        // for the starting mode.
        model.targetModeProperty().addListener((obs, o, n) -> rebuildModeContent());
        rebuildModeContent();
    }

    /** Build the controls appropriate to the currently selected target mode. */
    private void rebuildModeContent() {
        // Clearing first keeps the previous mode's controls from piling up under the new ones.
        modeContent.getChildren().clear();
        switch (model.targetModeProperty().get()) {
            case FLAT -> modeContent.getChildren().add(
                    PanelKit.hint("Flat 0 dB target — Auto-EQ flattens the response."));
            case SLOPE -> modeContent.getChildren().add(slopeRow());
            case CUSTOM -> modeContent.getChildren().addAll(houseBuilder());
            case IMPORTED -> modeContent.getChildren().addAll(importedRows());
        }
    }

    // ---- Slope -----------------------------------------------------------------------------

    private Node slopeRow() {
        // The slope setting is the live backing value for this stepper.
        javafx.beans.property.SimpleDoubleProperty slope =
                new javafx.beans.property.SimpleDoubleProperty(model.autoEQ().targetSlopeDBPerOctave());
        // Each step replaces the model's whole AutoEQSettings with the result of
        // withTargetSlopeDBPerOctave applied to the settings current at that moment.
        slope.addListener((obs, o, n) -> model.setAutoEQ(
                model.autoEQ().withTargetSlopeDBPerOctave(((Number) n).doubleValue())));
        // Keep the field in sync when the settings change elsewhere.
        model.autoEQProperty().addListener((obs, o, n) -> {
            AutoEQSettings s = (AutoEQSettings) n;
            // When the model already holds this slope, the property is not set again. This covers
            // the echo of this field's own write, which comes straight back through the model.
            if (s.targetSlopeDBPerOctave() != slope.get()) {
                slope.set(s.targetSlopeDBPerOctave());
            }
        });

        // Steps of 0.1 within -6 to +6 dB/oct. The sign is always shown, so 0 displays as "+0.0"
        // and 1.5 as "+1.5".
        Node stepper = PanelKit.stepperField(slope, 0.1, -6.0, 6.0, v -> String.format("%+.1f", v));
        return PanelKit.labeled("Slope (dB/oct)", stepper);
    }

    // ---- Custom house-curve builder --------------------------------------------------------

    /**
     * The custom house-curve builder: a loudspeaker preset menu plus the bass-boost / treble-cut
     * shaping controls. Each leaf control edits the live
     * {@link DesignModel#houseCurveDesignProperty() HC design}.
     */
    private Node[] houseBuilder() {
        MenuButton presetMenu = new MenuButton("Preset");
        // One menu item per preset. Applying a preset changes the model's design, and every
        // stepper and shape picker below picks up the new values through its model listener.
        for (HouseCurvePreset preset : HouseCurvePreset.values()) {
            MenuItem item = new MenuItem(preset.label());
            item.setOnAction(e -> model.applyHouseCurvePreset(preset));
            presetMenu.getItems().add(item);
        }
        presetMenu.setMaxWidth(Double.MAX_VALUE);

        // The array order is the on-screen order, because rebuildModeContent adds these nodes with
        // addAll in sequence.
        return new Node[] {
            PanelKit.labeled("Preset", presetMenu),

            subHeader("Bass boost"),
            houseStepper("Boost (dB)", 0.5, 0.0, 24.0, "%+.1f",
                    HouseCurveDesign::bassBoostDB, (d, v) -> d.withBassBoostDB(v)),
            houseStepper("Knee (Hz)", 10.0, 20.0, 1000.0, "%.0f",
                    HouseCurveDesign::bassKneeHz, (d, v) -> d.withBassKneeHz(v)),
            houseStepper("Stop (Hz)", 10.0, 10.0, 500.0, "%.0f",
                    HouseCurveDesign::bassStopHz, (d, v) -> d.withBassStopHz(v)),
            shapeRow("Shape", HouseCurveDesign::bassShape, (d, v) -> d.withBassShape(v)),

            subHeader("Treble cut"),
            houseStepper("Cut (dB)", 0.5, -24.0, 0.0, "%+.1f",
                    HouseCurveDesign::trebleCutDB, (d, v) -> d.withTrebleCutDB(v)),
            houseStepper("Knee (Hz)", 100.0, 200.0, 20000.0, "%.0f",
                    HouseCurveDesign::trebleKneeHz, (d, v) -> d.withTrebleKneeHz(v)),
            houseStepper("Stop (Hz)", 100.0, 1000.0, 24000.0, "%.0f",
                    HouseCurveDesign::trebleStopHz, (d, v) -> d.withTrebleStopHz(v)),
            shapeRow("Shape", HouseCurveDesign::trebleShape, (d, v) -> d.withTrebleShape(v))
        };
    }

    /**
     * A stepper field editing one scalar of the house-curve design. Keeps the field live-synced with
     * the {@link DesignModel#houseCurveDesignProperty() HC design}.
     *
     * @param get reads the parameter from a design
     * @param set writes it back, returning the updated design
     */
    private Node houseStepper(String label, double step, double min, double max, String pattern,
            java.util.function.ToDoubleFunction<HouseCurveDesign> get,
            java.util.function.BiFunction<HouseCurveDesign, Double, HouseCurveDesign> set) {
        // The field starts from the design's current value for this parameter.
        javafx.beans.property.SimpleDoubleProperty value =
                new javafx.beans.property.SimpleDoubleProperty(get.applyAsDouble(model.houseCurveDesignProperty().get()));
        // The design is read at event time, not captured when the field was built, so edits made
        // meanwhile by sibling controls are kept. Only this one parameter is replaced through the
        // setter.
        value.addListener((obs, o, n) -> model.houseCurveDesignProperty()
                .set(set.apply(model.houseCurveDesignProperty().get(), ((Number) n).doubleValue())));
        model.houseCurveDesignProperty().addListener((obs, o, n) -> {
            double v = get.applyAsDouble(n);
            // The field is updated only when the model's value differs. For example, if a preset
            // sets the boost to 6 while the field shows 3, the field moves to 6. That change
            // re-enters the listener above, which writes 6 into a design that already holds 6.
            if (v != value.get()) value.set(v);
        });
        Node stepper = PanelKit.stepperField(value, step, min, max, v -> String.format(pattern, v));
        return PanelKit.labeled(label, stepper);
    }

    /** A rounded/linear transition-shape picker bound to one slope's shape in the HC design. */
    private Node shapeRow(String label,
            java.util.function.Function<HouseCurveDesign, TransitionShape> get,
            java.util.function.BiFunction<HouseCurveDesign, TransitionShape, HouseCurveDesign> set) {
        ComboBox<TransitionShape> combo = new ComboBox<>();
        combo.getItems().setAll(TransitionShape.values());
        combo.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(TransitionShape t) {
                // Maps ROUNDED to "Rounded", null to an empty string, and any other shape to
                // "Linear".
                return t == null ? "" : t == TransitionShape.ROUNDED ? "Rounded" : "Linear";
            }
            @Override public TransitionShape fromString(String s) { return null; }
        });
        combo.setValue(get.apply(model.houseCurveDesignProperty().get()));
        combo.setMaxWidth(Double.MAX_VALUE);
        combo.valueProperty().addListener((obs, o, n) -> {
            // A null selection is ignored, so this picker never writes a null shape into the
            // design.
            if (n != null) {
                model.houseCurveDesignProperty()
                        .set(set.apply(model.houseCurveDesignProperty().get(), n));
            }
        });
        // Keeps the picker in step with design changes that come from presets or from other
        // controls.
        model.houseCurveDesignProperty().addListener((obs, o, n) -> combo.setValue(get.apply(n)));
        return PanelKit.labeled(label, combo);
    }

    // ---- Imported house curve --------------------------------------------------------------

    private Node[] importedRows() {
        // Whether a curve is already loaded chooses the button text and whether a Remove button is
        // offered.
        boolean hasCurve = model.importedHouseCurveProperty().get() != null;
        Button importButton = new Button(hasCurve ? "Replace house curve…" : "Import house curve…");
        importButton.setMaxWidth(Double.MAX_VALUE);
        importButton.setOnAction(e -> chooseHouseCurve());
        if (!hasCurve) {
            return new Node[] {
                PanelKit.hint("Import an FRD house curve (.frd) as the target — phase is ignored."),
                importButton
            };
        }
        Button clear = new Button("Remove");
        // Clears the imported curve through the model.
        clear.setOnAction(e -> model.removeHouseCurve());
        return new Node[] { importButton, clear };
    }

    private void chooseHouseCurve() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Import house curve");
        chooser.getExtensionFilters().setAll(
                new FileChooser.ExtensionFilter("FRD curve", "*.frd"));
        // The dialog gets this panel's window as owner when the panel is in a scene; otherwise it
        // opens without an owner.
        Window window = getScene() == null ? null : getScene().getWindow();
        File file = chooser.showOpenDialog(window);
        // showOpenDialog returns null when the user cancels, and then nothing is imported.
        if (file != null) {
            model.importHouseCurve(file.toPath());
        }
    }

    /**
     * Bold small label that starts each shaping section, with a little top padding to separate it
     * from the rows above.
     */
    private static Label subHeader(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #cfd4db; -fx-font-weight: bold; -fx-font-size: 11px;");
        l.setPadding(new Insets(4, 0, 0, 0));
        return l;
    }
}
