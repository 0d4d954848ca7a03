/*
 * Shows a sidebar whose contents are rebuilt from the model each time the main or verification
 * measurement changes. With no measurement loaded, only an import prompt appears. Once a
 * measurement is loaded, the panel shows its name and point count, replace and remove buttons, a
 * display-smoothing picker, a level-offset stepper and a verification block. The pickers and
 * steppers write into model properties and also listen to those properties, so edits made
 * elsewhere show up here. Both import paths open a file chooser limited to .frd files and pass the
 * chosen path to the model.
 */
package nu.jaldavel.firdesign.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.core.Measurement;

/**
 * The measurement sidebar: import/replace/remove a measurement, the AutoEQ i/o level
 * offset, the display smoothing that tidies its sweep for viewing, and a verification
 * measurement.
 */
public final class MeasurementPanel extends VBox {

    private final DesignModel model;

    public MeasurementPanel(DesignModel model) {
        this.model = model;
        setSpacing(6);
        setPadding(new Insets(4, 2, 6, 2));

        // Either change discards every child and builds new ones, so the panel holds no state of
        // its own beyond what it reads back from the model.
        model.measurementProperty().addListener((o, a, b) -> rebuild());
        model.verificationProperty().addListener((o, a, b) -> rebuild());
        rebuild();
    }

    private void rebuild() {
        // Clearing first makes each rebuild replace the previous controls rather than stack
        // beneath them.
        getChildren().clear();
        Measurement m = model.measurement();

        // Without a measurement the early return also hides the smoothing, offset and verification
        // rows, so a verification can only be added after a measurement exists.
        if (m == null) {
            Button importBtn = new Button("Import measurement…");
            importBtn.setMaxWidth(Double.MAX_VALUE);
            importBtn.setOnAction(e -> chooseAndImport());
            getChildren().addAll(PanelKit.hint("Import an FRD measurement (.frd) to base corrections on."), importBtn);
            return;
        }

        Label name = new Label(model.measurementNameProperty().get());
        name.setStyle("-fx-font-weight: bold;");
        // For example, 480 frequencies with phase data read "480 points · phase"; a null phase
        // array reads "480 points · magnitude only".
        Label count = new Label(m.frequencies().length + " points"
                + (m.phaseDegrees() != null ? " · phase" : " · magnitude only"));
        count.setStyle("-fx-text-fill: -fx-mid-text-color;");

        Button replace = new Button("Replace…");
        replace.setOnAction(e -> chooseAndImport());
        Button remove = new Button("Remove");
        remove.setOnAction(e -> model.removeMeasurement());
        javafx.scene.layout.HBox actions = new javafx.scene.layout.HBox(6, replace, remove);
        actions.setAlignment(Pos.CENTER_LEFT);

        getChildren().addAll(name, count, actions,
                smoothingRow(),
                levelOffsetRow(),
                new javafx.scene.control.Separator(),
                verificationRow());
    }

    /**
     * Imports or removes a verification measurement: a re-measurement of the corrected
     * system, shown as an overlay.
     */
    private Node verificationRow() {
        Label header = new Label("Verification (after correction)");
        header.setStyle("-fx-text-fill: -fx-mid-text-color; -fx-font-size: 11px;");

        Measurement v = model.verification();
        // With no verification loaded, the block shows a tip and an add button instead of the name
        // and actions.
        if (v == null) {
            Button add = new Button("Add verification…");
            add.setMaxWidth(Double.MAX_VALUE);
            add.setOnAction(e -> chooseAndImportVerification());
            Label tip = new Label("Load a re-measurement of the corrected system to overlay it and refine.");
            tip.setWrapText(true);
            tip.setStyle("-fx-text-fill: -fx-mid-text-color;");
            return new VBox(4, header, tip, add);
        }

        Label name = new Label(model.verificationNameProperty().get());
        name.setStyle("-fx-font-weight: bold;");
        Label count = new Label(v.frequencies().length + " points"
                + (v.phaseDegrees() != null ? " · phase" : " · magnitude only"));
        count.setStyle("-fx-text-fill: -fx-mid-text-color;");

        Button replace = new Button("Replace…");
        replace.setOnAction(e -> chooseAndImportVerification());
        Button remove = new Button("Remove");
        remove.setOnAction(e -> model.removeVerification());
        javafx.scene.layout.HBox actions = new javafx.scene.layout.HBox(6, replace, remove);
        actions.setAlignment(Pos.CENTER_LEFT);

        return new VBox(4, header, name, count, actions);
    }

    private void chooseAndImportVerification() {
        javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
        chooser.setTitle("Import verification measurement");
        chooser.getExtensionFilters().setAll(
                new javafx.stage.FileChooser.ExtensionFilter("FRD measurement", "*.frd"));
        // Before the panel is in a scene there is no window, so the dialog opens without an owner.
        javafx.stage.Window window = getScene() == null ? null : getScene().getWindow();
        java.io.File file = chooser.showOpenDialog(window);
        // A null file means the dialog was cancelled, and nothing is imported.
        if (file != null) {
            model.importVerification(file.toPath());
        }
    }

    /** Display smoothing of the measurement (display-only). Off = raw sweep. */
    private Node smoothingRow() {
        javafx.scene.control.ComboBox<Double> picker = new javafx.scene.control.ComboBox<>();
        // Each value is the denominator of an octave fraction, and 0 stands for no smoothing; for
        // example, 12.0 displays as "1/12 oct".
        picker.getItems().setAll(0.0, 24.0, 12.0, 6.0, 3.0);
        picker.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(Double v) {
                return v == null || v == 0 ? "Off" : "1/" + (int) v.doubleValue() + " oct";
            }
            // Returns null because the picker is not editable, so no typed text needs parsing.
            @Override public Double fromString(String s) { return null; }
        });
        picker.setValue(model.displaySmoothingProperty().get());
        picker.setMaxWidth(Double.MAX_VALUE);
        picker.valueProperty().addListener((o, a, b) -> {
            // Null selections are ignored, so the model property only ever receives a real number.
            if (b != null) model.displaySmoothingProperty().set(b);
        });
        // This keeps the picker in step when the smoothing is changed elsewhere; setting an equal
        // value raises no change event, so the two listeners do not feed back endlessly.
        model.displaySmoothingProperty().addListener((o, a, b) -> picker.setValue(b.doubleValue()));
        return PanelKit.labeled("Display smoothing", picker);
    }

    /** The AutoEQ i/o level offset, shown only when a measurement is loaded. */
    private Node levelOffsetRow() {
        // The local property copies the current offset so the stepper can edit it, and each edit
        // is written back as a new AutoEQ value built with withLevelOffsetDB.
        javafx.beans.property.SimpleDoubleProperty prop =
                new javafx.beans.property.SimpleDoubleProperty(model.autoEQ().levelOffsetDB());
        prop.addListener((o, a, b) -> model.setAutoEQ(model.autoEQ().withLevelOffsetDB(b.doubleValue())));
        model.autoEQProperty().addListener((o, a, s) -> {
            // The property is only set when the model's offset differs, which lets outside changes
            // reach the stepper without re-pushing the same value.
            if (s.levelOffsetDB() != prop.get()) prop.set(s.levelOffsetDB());
        });
        // Steps of 0.5 with bounds -40 and 40, shown with a sign and one decimal, so 3 displays
        // "+3.0" and -1.5 displays "-1.5".
        return PanelKit.labeled("Level offset (dB)", PanelKit.stepperField(prop, 0.5, -40, 40, v -> String.format("%+.1f", v)));
    }

    private void chooseAndImport() {
        javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
        chooser.setTitle("Import measurement");
        chooser.getExtensionFilters().setAll(
                new javafx.stage.FileChooser.ExtensionFilter("FRD measurement", "*.frd"));
        // As for verification, a panel not yet shown has no owner window for the dialog.
        javafx.stage.Window window = getScene() == null ? null : getScene().getWindow();
        java.io.File file = chooser.showOpenDialog(window);
        if (file != null) {
            model.importMeasurement(file.toPath());
        }
    }
}
