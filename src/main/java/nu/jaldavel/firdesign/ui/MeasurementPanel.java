/*
 * Builds the measurement side panel from the model's current state and throws the whole layout
 * away and rebuilds it whenever the measurement, verification or reference changes. With no
 * measurement it offers only an import button, plus the reference row if a reference is loaded.
 * With one it stacks name, point count, file actions, smoothing, target level, verification,
 * reference and Result export rows. Each file action opens a FileChooser owned by the panel's
 * window and passes the chosen path to the model, and a cancelled dialog changes nothing. The
 * target level row keeps a local property in step with the AutoEQ settings in both directions and
 * swaps to a read-only field while autogain is on.
 */
package nu.jaldavel.firdesign.ui;

import java.io.File;
import java.util.Locale;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Duration;

import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.app.Edition;
import nu.jaldavel.firdesign.core.Limits;
import nu.jaldavel.firdesign.core.ResultExport;
import nu.jaldavel.shared.Measurement;

/** Measurement manager: import, show active file, smoothing, target level,
 *  verification and reference slots, Result export. */
public final class MeasurementPanel extends VBox {

    /**
     * All state the panel shows or edits is read from and written to this model; the panel itself
     * keeps only the widgets built by the last rebuild.
     */
    private final DesignModel model;

    public MeasurementPanel(DesignModel model) {
        this.model = model;
        setSpacing(6);
        setPadding(new Insets(4, 2, 6, 2));
        // These three listeners are registered once for the panel's life, and any change to these
        // slots triggers a full rebuild rather than an in-place update.
        model.measurementProperty().addListener((obs, o, n) -> rebuild());
        model.verificationProperty().addListener((obs, o, n) -> rebuild());
        model.referenceProperty().addListener((obs, o, n) -> rebuild());
        // Initial build, so the panel has content before the first model change.
        rebuild();
    }

    private void rebuild() {
        // Every row is recreated from scratch, so anything a row needs must be rebuilt here rather
        // than kept between calls.
        getChildren().clear();
        Measurement m = model.measurement();
        if (m == null) {
            Button importBtn = new Button("Import measurement…");
            importBtn.setMaxWidth(Double.MAX_VALUE);
            importBtn.setOnAction(e -> chooseAndImport());
            getChildren().addAll(
                PanelKit.hint("Import an FRD measurement (.frd) to base corrections on."),
                importBtn);
            // A loaded reference stays visible even without a primary measurement.
            if (model.reference() != null) {
                getChildren().addAll(new Separator(), referenceRow());
            }
            // Returning here keeps the rows below from being built, since they read the non-null
            // measurement m.
            return;
        }
        Label name = new Label();
        // Bound rather than copied, so a rename shows without waiting for a rebuild.
        name.textProperty().bind(model.measurementNameProperty());
        name.setStyle("-fx-font-weight: bold;");
        // Computed once per rebuild, e.g. 512 frequencies with a phase array gives "512 points ·
        // phase", and a null phase array gives "512 points · magnitude only".
        Label count = new Label(m.frequencies().length + " points"
            + (m.phaseDegrees() != null ? " · phase" : " · magnitude only"));
        count.setStyle("-fx-text-fill: -fx-mid-text-color;");

        Button replace = new Button("Replace…");
        replace.setOnAction(e -> chooseAndImport());
        Button remove = new Button("Remove");
        remove.setOnAction(e -> model.removeMeasurement());
        HBox actions = new HBox(6, replace, remove);
        actions.setAlignment(Pos.CENTER_LEFT);

        // Row order is the panel's visual order; separators split the primary measurement,
        // verification, reference and export sections.
        getChildren().addAll(name, count, actions, smoothingRow(),
            targetLevelRow(), new Separator(), verificationRow(), new Separator(), referenceRow(),
            new Separator(), exportResultRow());
    }

    /**
     * Two states: with no reference an explanatory tip and a load button, otherwise the reference
     * name, an optional mismatch warning and replace/remove actions.
     */
    private Node referenceRow() {
        Label header = new Label("Reference (other driver)");
        header.setStyle("-fx-text-fill: -fx-mid-text-color; -fx-font-size: 11px;");
        Measurement r = model.reference();
        if (r == null) {
            Button add = new Button("Reference…");
            add.setMaxWidth(Double.MAX_VALUE);
            add.setOnAction(e -> chooseAndImportReference());
            Label tip = new Label("Load another driver's curve — its exported Result, "
                + "or its measurement through the same chain — to match levels against.");
            tip.setWrapText(true);
            tip.setStyle("-fx-text-fill: -fx-mid-text-color;");
            return new VBox(4, header, tip, add);
        }
        // Unlike the measurement name, this label takes a one-off copy of the name, so it only
        // changes on the next rebuild.
        Label name = new Label(model.referenceNameProperty().get());
        name.setStyle("-fx-font-weight: bold;");
        Button replace = new Button("Replace…");
        replace.setOnAction(e -> chooseAndImportReference());
        Button remove = new Button("Remove");
        remove.setOnAction(e -> model.removeReference());
        HBox actions = new HBox(6, replace, remove);
        actions.setAlignment(Pos.CENTER_LEFT);
        // Warn when the reference's kind doesn't fit the measurement.
        VBox box = new VBox(4, header, name);
        // model.measurement() may be null here, because this row is also built in the
        // no-measurement branch; a null note means there is nothing to warn about.
        String note = DesignModel.referenceKindNote(model.measurement(), r);
        if (note != null) {
            Label warn = new Label(note);
            warn.setWrapText(true);
            warn.setStyle("-fx-text-fill: #c0392b;");
            box.getChildren().add(warn);
        }
        box.getChildren().add(actions);
        return box;
    }

    private Node exportResultRow() {
        Button export = new Button("Export Result…");
        export.setMaxWidth(Double.MAX_VALUE);
        export.setOnAction(e -> chooseAndExportResult());
        // In the demo edition the button is disabled and wrapped with an explanatory tooltip
        // instead of being added directly.
        Node node = Edition.isDemo() ? PanelKit.lockedForDemo(export) : export;
        return new VBox(4, PanelKit.hint(
            "The predicted Result as an .frd, at the level the measurement file states."), node);
    }

    private void chooseAndImportReference() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Load reference");
        chooser.getExtensionFilters().setAll(
            new FileChooser.ExtensionFilter("Measurement (.frd, .txt, .zma)", "*.frd", "*.txt", "*.zma"));
        // Before the panel is attached to a scene there is no window, and the dialog opens without
        // an owner.
        Window window = getScene() == null ? null : getScene().getWindow();
        File f = chooser.showOpenDialog(window);
        // A null file means the dialog was cancelled.
        if (f != null) model.importReference(f.toPath());
    }

    private void chooseAndExportResult() {
        // Repeats the demo check so the export cannot run even if this method is reached some
        // other way than the locked button.
        if (Edition.isDemo()) return;
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export Result");
        chooser.getExtensionFilters().setAll(
            new FileChooser.ExtensionFilter("FRD response", "*.frd"));
        // The suggested file name is derived from the current measurement name.
        chooser.setInitialFileName(
            ResultExport.fileName(model.measurementNameProperty().get()));
        Window window = getScene() == null ? null : getScene().getWindow();
        File f = chooser.showSaveDialog(window);
        if (f != null) model.exportResult(f.toPath());
    }

    /**
     * Same two-state shape as the reference row, but the name is bound, the point count is shown,
     * and there is no kind warning.
     */
    private Node verificationRow() {
        Label header = new Label("Verification (after correction)");
        header.setStyle("-fx-text-fill: -fx-mid-text-color; -fx-font-size: 11px;");
        Measurement v = model.verification();
        if (v == null) {
            Button add = new Button("Add verification…");
            add.setMaxWidth(Double.MAX_VALUE);
            add.setOnAction(e -> chooseAndImportVerification());
            Label tip = new Label("Load a re-measurement of the corrected system to overlay it and refine.");
            tip.setWrapText(true);
            tip.setStyle("-fx-text-fill: -fx-mid-text-color;");
            return new VBox(4, header, tip, add);
        }
        Label name = new Label();
        name.textProperty().bind(model.verificationNameProperty());
        name.setStyle("-fx-font-weight: bold;");
        Label count = new Label(v.frequencies().length + " points"
            + (v.phaseDegrees() != null ? " · phase" : " · magnitude only"));
        count.setStyle("-fx-text-fill: -fx-mid-text-color;");
        Button replace = new Button("Replace…");
        replace.setOnAction(e -> chooseAndImportVerification());
        Button remove = new Button("Remove");
        remove.setOnAction(e -> model.removeVerification());
        HBox actions = new HBox(6, replace, remove);
        actions.setAlignment(Pos.CENTER_LEFT);
        return new VBox(4, header, name, count, actions);
    }

    private void chooseAndImportVerification() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Import verification measurement");
        chooser.getExtensionFilters().setAll(
            new FileChooser.ExtensionFilter("Measurement (.frd, .txt, .zma)", "*.frd", "*.txt", "*.zma"));
        Window window = getScene() == null ? null : getScene().getWindow();
        File f = chooser.showOpenDialog(window);
        if (f != null) model.importVerification(f.toPath());
    }

    private Node smoothingRow() {
        ComboBox<Double> picker = new ComboBox<>();
        // 0.0 means no smoothing; the other values are octave-fraction denominators, so 24.0
        // displays as "1/24 oct" and 3.0 as "1/3 oct".
        picker.getItems().setAll(0.0, 24.0, 12.0, 6.0, 3.0);
        picker.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(Double v) {
                return (v == null || v == 0.0) ? "Off" : "1/" + v.intValue() + " oct";
            }
            // Only toString is used, because the combo box is not made editable and so never
            // parses typed text.
            @Override public Double fromString(String s) { return null; }
        });
        picker.setValue(model.displaySmoothingProperty().get());
        picker.setMaxWidth(Double.MAX_VALUE);
        // A null selection is ignored so the model never receives null.
        picker.valueProperty().addListener((obs, o, n) -> {
            if (n != null) model.displaySmoothingProperty().set(n);
        });
        // Keeps the picker in step when smoothing is changed elsewhere; a change from the picker
        // comes back as an equal value, which raises no further change, so the two listeners do
        // not loop.
        model.displaySmoothingProperty().addListener((obs, o, n) ->
            picker.setValue(n.doubleValue()));
        return PanelKit.labeled("Display smoothing", picker);
    }

    /**
     * Target level: a stepper bound to the AutoEQ settings. While Cut only is
     * on, a disabled field shows the level instead, with an explaining tooltip.
     */
    private Node targetLevelRow() {
        // Local copy of the target level that the stepper edits, seeded from the current AutoEQ
        // settings.
        SimpleDoubleProperty prop = new SimpleDoubleProperty(model.autoEQ().targetLevelDB());
        // Each edit replaces the whole AutoEQ settings object with a copy that differs only in
        // target level.
        prop.addListener((o, ov, nv) -> model.setAutoEQ(
            model.autoEQ().withTargetLevelDB(nv.doubleValue())));
        // Re-sync when the settings change from elsewhere.
        model.autoEQProperty().addListener((o, ov, nv) -> {
            // The equality check skips the write when the value already matches, so an edit that
            // came from this field is not pushed back into it.
            if (nv.targetLevelDB() != prop.get()) prop.set(nv.targetLevelDB());
        });
        // Steps of 0.5 dB, clamped to a range symmetric about 0, shown with an explicit sign, e.g.
        // 0 as "+0.0" and -3 as "-3.0".
        Node field = PanelKit.stepperField(prop, 0.5, -Limits.TARGET_LEVEL_DB, Limits.TARGET_LEVEL_DB,
                v -> String.format(Locale.ROOT, "%+.1f", v));
        Button reset = new Button("↺");
        reset.setTooltip(new Tooltip("Set the target level back to 0 dB."));
        reset.setOnAction(e -> model.resetTargetLevel());
        // The reset button is enabled only while the level differs from exactly 0 dB.
        reset.disableProperty().bind(prop.isEqualTo(0, 0.0));
        HBox row = new HBox(4, field, reset);
        row.setAlignment(Pos.CENTER_LEFT);
        javafx.scene.layout.HBox.setHgrow(field, javafx.scene.layout.Priority.ALWAYS);
        // Read-only stand-in shown while Cut only owns the level.
        TextField shown = new TextField();
        shown.setDisable(true);
        HBox.setHgrow(shown, javafx.scene.layout.Priority.ALWAYS);
        HBox autoRow = new HBox(4, shown);
        autoRow.setAlignment(Pos.CENTER_LEFT);
        // Only one of the two rows is visible at a time.
        StackPane holder = new StackPane(row, autoRow);
        Tooltip tip = new Tooltip();
        tip.setShowDelay(Duration.millis(150));
        // Reads the autogain flag and switches rows; while it is on, it also refreshes the shown
        // level and tooltip text before installing the tooltip.
        java.lang.Runnable refresh = () -> {
            boolean on = model.autogainProperty().get();
            row.setVisible(!on);
            autoRow.setVisible(on);
            if (on) {
                shown.setText(cutOnlyFieldText(model));
                tip.setText(cutOnlyTooltip(model));
                Tooltip.install(holder, tip);
            } else {
                // The editable row needs no explanation.
                Tooltip.uninstall(holder, tip);
            }
        };
        // Run once now so the first layout already matches the autogain state.
        refresh.run();
        // The model's properties only hold a weak listener; the holder keeps
        // the strong reference, so it lives exactly as long as this row.
        javafx.beans.InvalidationListener listener = obs -> refresh.run();
        javafx.beans.WeakInvalidationListener weak =
            new javafx.beans.WeakInvalidationListener(listener);
        model.autogainProperty().addListener(weak);
        // Result changes also rerun refresh, so the read-only text and tooltip are recomputed
        // after each new result.
        model.resultProperty().addListener(weak);
        holder.getProperties().put("targetLevelListener", listener);
        return PanelKit.labeled("Target level (dB)", holder);
    }

    /** The level the read-only field shows: the current target level. */
    static String cutOnlyFieldText(DesignModel model) {
        // Formats the level from the current AutoEQ settings, the same value the editable stepper
        // shows.
        return levelText(model.autoEQ().targetLevelDB());
    }

    static String levelText(double db) {
        // Locale.ROOT keeps a dot as the decimal mark whatever the user's locale, and %+ always
        // prints a sign: 2.5 gives "+2.5" and -1 gives "-1.0".
        return String.format(Locale.ROOT, "%+.1f", db);
    }

    /**
     * The tooltip while Cut only is on; when the next run will set a different
     * level than the current one, that level is named too.
     */
    static String cutOnlyTooltip(DesignModel model) {
        // A non-finite value (NaN or infinite) is treated as no next level to report, so only the
        // base message is returned.
        double next = model.autogainTargetLevelDB();
        if (!Double.isFinite(next)) {
            return AUTOGAIN_OWNS_LEVEL;
        }
        String n = levelText(next);
        String now = cutOnlyFieldText(model);
        // Compares the formatted strings rather than the doubles, so levels that round alike count
        // as the same: current 1.0 with next 1.04 both give "+1.0" and only the base message
        // shows, while next 1.5 adds "The next run sets it to +1.5 dB."
        return n.equals(now)
            ? AUTOGAIN_OWNS_LEVEL
            : AUTOGAIN_OWNS_LEVEL + " The next run sets it to " + n + " dB.";
    }

    /**
     * Base tooltip text, shared by both branches of cutOnlyTooltip.
     */
    static final String AUTOGAIN_OWNS_LEVEL =
        "Set by Cut only — turn Cut only off to set the level yourself.";

    /**
     * Serves both the first import and Replace; the model receives the new path and the resulting
     * listener call rebuilds the panel.
     */
    private void chooseAndImport() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Import measurement");
        chooser.getExtensionFilters().setAll(
            new FileChooser.ExtensionFilter("Measurement (.frd, .txt, .zma)", "*.frd", "*.txt", "*.zma"));
        Window window = getScene() == null ? null : getScene().getWindow();
        File f = chooser.showOpenDialog(window);
        if (f != null) model.importMeasurement(f.toPath());
    }
}
