package nu.jaldavel.firdesign.ui;

import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.ToDoubleFunction;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.app.DesignResult;
import nu.jaldavel.firdesign.core.ApplyMode;
import nu.jaldavel.firdesign.core.ArbitraryCurve;
import nu.jaldavel.firdesign.core.AutoEQSettings;
import nu.jaldavel.firdesign.core.CorrectionSource;
import nu.jaldavel.firdesign.core.Limits;

/**
 * Auto-EQ sidebar: the searching range (Hz), the boost and cut limits (dB),
 * the {@link ApplyMode} with its detail control, the cut-only and null-guard
 * toggles, the run button, the fit info line and the correction controls.
 */
public final class AutoEQPanel extends VBox {

    private final DesignModel model;

    /** The mode-dependent extra settings, swapped when {@link ApplyMode}
     * changes: a smoothing slider for Curve, a band-count slider for Bands. */
    private final VBox applyDetail = new VBox(6);

    public AutoEQPanel(DesignModel model) {
        this.model = model;
        setSpacing(6);
        setPadding(new Insets(4, 2, 6, 2));
        getChildren().addAll(
                crossoverLabel(),
                levelNoteLabel(),
                rangeRow(),
                limitRow("Max boost (dB)", 0.5, 0, Limits.AUTOEQ_BOOST_CUT_MAX_DB,
                        AutoEQSettings::maxBoostDB, AutoEQSettings::withMaxBoostDB),
                limitRow("Max cut (dB)", 0.5, 0, Limits.AUTOEQ_BOOST_CUT_MAX_DB,
                        AutoEQSettings::maxCutDB, AutoEQSettings::withMaxCutDB),
                applyRow(),
                applyDetail,
                autogainRow(),
                nullGuardRow(),
                runRow(),
                infoLabel(),
                correctionRow());
        // show the mode's control for the current mode, and swap it on change
        model.applyModeProperty().addListener((o, a, b) -> rebuildApplyDetail());
        // The listener fires only on later changes, so the first detail control is built here.
        rebuildApplyDetail();
    }

    /**
     * The crossover region Auto-EQ read from the banks, named; the tooltip
     * carries the rules applied to it.
     */
    private Node crossoverLabel() {
        Label label = new Label();
        label.setWrapText(true);
        label.setStyle("-fx-text-fill: -fx-mid-text-color; -fx-font-size: 11px;");
        label.textProperty().bind(model.crossoverInfoProperty());
        Tooltip.install(label, new Tooltip(
                "Auto-EQ reads every switched-on low-pass and high-pass in Bank 1–6 "
                        + "as the speaker's crossover: it corrects toward your target where "
                        + "they let sound through, boosts at most just past them (never with "
                        + "Cut only), only cuts further down their slopes, and stops at the "
                        + "crossover floor (Expert settings)."));
        return label;
    }

    /**
     * The current result's level note; hidden while the result has none.
     */
    private Node levelNoteLabel() {
        Label label = new Label();
        label.setWrapText(true);
        label.setStyle("-fx-text-fill: -fx-mid-text-color; -fx-font-size: 11px;");
        Runnable sync = () -> {
            DesignResult r = model.resultProperty().get();
            // With no result there is no note, so the label is hidden.
            String note = r == null ? null : r.levelNote();
            label.setText(note);
            label.setVisible(note != null);
            // An unmanaged label takes no layout space while hidden.
            label.setManaged(note != null);
        };
        model.resultProperty().addListener((o, a, b) -> sync.run());
        // This runs once at construction so the label matches a result that already exists.
        sync.run();
        return label;
    }

    /**
     * The Low/High searching range, as PanelKit number steppers.
     */
    private Node rangeRow() {
        SimpleDoubleProperty low = boundProp(AutoEQSettings::rangeLow, AutoEQSettings::withRangeLow);
        SimpleDoubleProperty high = boundProp(AutoEQSettings::rangeHigh, AutoEQSettings::withRangeHigh);
        // Low steps by 10 Hz within 10–2000 Hz. High steps by 500 Hz within 500–24000 Hz.
        Node lowField = PanelKit.stepperField(low, 10, 10, 2000,    v -> String.format(Locale.ROOT, "%.0f", v));
        Node highField = PanelKit.stepperField(high, 500, 500, 24000, v -> String.format(Locale.ROOT, "%.0f", v));
        return new VBox(6, PanelKit.labeled("Low (Hz)", lowField),
                PanelKit.labeled("High (Hz)", highField));
    }

    /**
     * The limit rows use 0.5 dB steps from 0 up to the Auto-EQ boost/cut maximum, shown to one
     * decimal.
     */
    private Node limitRow(String label, double step, double lo, double hi,
                          ToDoubleFunction<AutoEQSettings> get,
                          BiFunction<AutoEQSettings, Double, AutoEQSettings> set) {
        SimpleDoubleProperty prop = boundPropD(get, set);
        return PanelKit.labeled(label,
                PanelKit.stepperField(prop, step, lo, hi, v -> String.format(Locale.ROOT, "%.1f", v)));
    }

    private Node applyRow() {
        // Select Apply sits directly above the detail control it decides.
        ComboBox<ApplyMode> picker = new ComboBox<>();
        picker.getItems().setAll(ApplyMode.values());
        // Choosing a mode writes to the model's apply mode, which triggers rebuildApplyDetail.
        picker.valueProperty().bindBidirectional(model.applyModeProperty());
        picker.setMaxWidth(Double.MAX_VALUE);
        return PanelKit.labeled("Apply as", picker);
    }

    /** Swap the extra settings block to the active mode's control. */
    private void rebuildApplyDetail() {
        // Each mode change builds a fresh control, read from the model's current values.
        applyDetail.getChildren().setAll(model.applyModeProperty().get() == ApplyMode.CURVE
                ? smoothingSlider() : bandCountSlider());
    }

    /** Fractional-octave 1/N smoothing — how fine the corrected trace looks. */
    private Node smoothingSlider() {
        // The stored fraction is clamped into the slider's 1–24 range before the slider is built.
        // The slider writes unrounded values, so the model can hold 5.6 while the readout shows
        // "1/6 oct".
        Slider slider = new Slider(1, 24, PanelKit.clamp(model.autoEQ().smoothingFraction(), 1, 24));
        slider.setMajorTickUnit(6);
        Label readout = new Label();
        Runnable show = () -> readout.setText("1/" + (int) Math.round(slider.getValue()) + " oct");
        slider.valueProperty().addListener((o, a, b) -> {
            model.setAutoEQ(model.autoEQ().withSmoothingFraction(b.doubleValue()));
            show.run();
        });
        model.autoEQProperty().addListener((o, a, b) -> {
            // The tolerance stops the slider and the model from feeding each other. The slider's
            // own write returns here equal to its value, so it is not set again.
            if (Math.abs(b.smoothingFraction() - slider.getValue()) > 1e-9) {
                slider.setValue(b.smoothingFraction());
            }
        });
        // This fills the readout before the first slider change.
        show.run();
        return sliderRow("Smoothing", slider, readout);
    }

    /**
     * Bands mode's own control: how many bands the run fits, written
     * straight to the model's band count.
     */
    private Node bandCountSlider() {
        Slider slider = new Slider(1, 16, model.bandCountProperty().get());
        slider.setMajorTickUnit(1);
        slider.setSnapToTicks(true);
        Label readout = new Label();
        Runnable show = () -> readout.setText((int) Math.round(slider.getValue()) + " bands");
        slider.valueProperty().addListener((o, a, b) -> {
            // Snapping to ticks gives whole values, but the value is still rounded before it is
            // stored as a count. For example, 3.4 becomes 3 bands.
            model.bandCountProperty().set((int) Math.round(b.doubleValue()));
            show.run();
        });
        model.bandCountProperty().addListener((o, a, b) -> slider.setValue(b.intValue()));
        show.run();
        return sliderRow("Bands", slider, readout);
    }

    private Node autogainRow() {
        CheckBox toggle = new CheckBox("Cut only (never boost)");
        toggle.setTooltip(new Tooltip("Auto-EQ only cuts: the filter never rises "
                + "above 0 dB. The output Gain is not changed."));
        toggle.selectedProperty().bindBidirectional(model.autogainProperty());
        // Cut only has no effect without a measurement, so it stays disabled until one is loaded.
        toggle.disableProperty().bind(model.measurementProperty().isNull());
        return toggle;
    }

    /** Whether the fit holds boost off acoustic nulls, and how deep a dip
     * must be to count as one. Cuts are never affected. */
    private Node nullGuardRow() {
        CheckBox toggle = new CheckBox("Don't boost acoustic nulls");
        toggle.setSelected(model.autoEQ().guardAcousticNulls());
        toggle.selectedProperty().addListener((o, a, b) ->
                model.autoEQProperty().set(model.autoEQ().withGuardAcousticNulls(b)));
        model.autoEQProperty().addListener((o, a, b) -> {
            if (b != null && b.guardAcousticNulls() != toggle.isSelected()) {
                toggle.setSelected(b.guardAcousticNulls());
            }
        });
        toggle.setTooltip(new Tooltip(
                "Where the measurement dips deeply with a shoulder either side, the "
                        + "dip is a cancellation: lifting it raises the direct sound and "
                        + "the reflection together, so the null stays and the headroom is "
                        + "gone. Boost there is tapered off; cuts are never affected.\n\n"
                        + "Design check says so whenever it engages."));
        toggle.disableProperty().bind(model.measurementProperty().isNull());
        // How far below its shallower shoulder a dip must sit before
        // the boost is held from it — raise to act only on the deepest
        // cancellations, lower to stand back more readily.
        SimpleDoubleProperty depth = boundProp(
                AutoEQSettings::nullDepthThresholdDB, AutoEQSettings::withNullDepthThresholdDB);
        // The depth steps by 1 dB within 3–30 dB.
        Node depthRow = PanelKit.labeled("Null depth (dB)",
                PanelKit.stepperField(depth, 1, 3, 30,
                        v -> String.format(Locale.ROOT, "%.0f", v)));
        // The depth only matters while a measurement is loaded and the guard is on.
        depthRow.disableProperty().bind(
                model.measurementProperty().isNull().or(toggle.selectedProperty().not()));
        Tooltip.install(depthRow, new Tooltip(
                "How deep a dip must be, against the shallower of its two shoulders, "
                        + "before the correction is held straight across it. The taper starts "
                        + "at 60% of this. Raise it to act only on the deepest cancellations; "
                        + "lower it to stand back more readily."));
        return new VBox(6, toggle, depthRow);
    }

    private Node runRow() {
        Button run = new Button("Auto-EQ (magnitude)");
        run.setMaxWidth(Double.MAX_VALUE);
        // A run needs a measurement, so the button stays disabled until one is loaded.
        run.disableProperty().bind(model.measurementProperty().isNull());
        // A run over an imported filter discards it, so runGuarded asks first.
        run.setOnAction(e -> runGuarded());
        return run;
    }

    /**
     * Runs Auto-EQ, first asking for confirmation when an imported filter
     * sits in the magnitude-correction slot and would be discarded.
     */
    private void runGuarded() {
        // The dialog appears only when the slot holds an imported correction. If the user
        // declines, the method returns and no run starts.
        if (model.correctionSource() == CorrectionSource.IMPORTED
                && model.correction() != null
                && !FilterImportDialog.confirmReplace(window(),
                "Replace the imported filter with an Auto-EQ correction?",
                "The imported filter will be discarded, and "
                        + whatTheRunLeaves(model.applyModeProperty().get()) + ".")) {
            return;
        }
        model.runAutoEQ();
    }

    /** The mode-dependent tail of the confirm message. */
    static String whatTheRunLeaves(ApplyMode mode) {
        // Every mode other than CURVE takes the bands wording.
        return mode == ApplyMode.CURVE
                ? "the Auto-EQ run takes the magnitude correction slot"
                : "the Auto-EQ run fits bands into the Auto-EQ bank instead, leaving "
                + "the magnitude correction slot empty";
    }

    /** The sidebar's window, for modal dialogs (null before attachment). */
    private Window window() {
        // The value is null until the panel is placed in a scene.
        return getScene() == null ? null : getScene().getWindow();
    }

    private Node infoLabel() {
        Label info = new Label();
        info.setWrapText(true);
        info.setStyle("-fx-text-fill: -fx-mid-text-color;");
        // amber while the fit no longer matches the settings
        model.autoEQStaleProperty().addListener((o, a, stale) ->
                info.setStyle(stale ? "-fx-text-fill: #b05707;"
                        : "-fx-text-fill: -fx-mid-text-color;"));
        // The binding lists both properties, so the text updates when the fit info or the stale
        // flag changes. A null fit info stays null.
        info.textProperty().bind(
                Bindings.createStringBinding(() -> {
                    String text = model.fitInfoProperty().get();
                    if (text == null) return null;
                    return model.autoEQStaleProperty().get()
                            ? text + " — settings changed, re-run to apply"
                            : text;
                }, model.fitInfoProperty(), model.autoEQStaleProperty()));
        // The label is hidden and takes no space while there is no fit info.
        info.managedProperty().bind(model.fitInfoProperty().isNotNull());
        info.visibleProperty().bind(model.fitInfoProperty().isNotNull());
        return info;
    }

    /**
     * Use/Remove controls for a correction this panel produced.
     */
    private Node correctionRow() {
        CheckBox use = new CheckBox("Use correction");
        Button remove = new Button("Remove correction");
        HBox box = new HBox(8, use, remove);
        box.setAlignment(Pos.CENTER_LEFT);
        // shown only while the slot holds a correction that was not imported
        BooleanBinding owned = Bindings.createBooleanBinding(
                () -> model.correction() != null
                        && model.correctionSource() != CorrectionSource.IMPORTED,
                model.correctionProperty(), model.correctionSourceProperty());
        box.managedProperty().bind(owned);
        box.visibleProperty().bind(owned);
        // the checkbox follows the correction's enabled flag; toggling it keeps
        // the gains and flips only that flag
        Runnable sync = () -> {
            var c = model.correctionProperty().get();
            use.setSelected(c != null && c.enabled());
        };
        model.correctionProperty().addListener((o, a, b) -> sync.run());
        // The action fires only on a user click, not when sync calls setSelected, so sync never
        // writes the correction back.
        use.setOnAction(e -> {
            var c = model.correctionProperty().get();
            if (c != null) {
                // A new curve is built from the same frequencies and gains. Only the enabled flag
                // follows the checkbox.
                model.correctionProperty().set(new ArbitraryCurve(
                        c.frequencies(), c.gainsDB(), use.isSelected()));
            }
        });
        remove.setOnAction(e -> model.clearCorrection());
        // This starts the checkbox from the correction already in the slot.
        sync.run();
        return box;
    }

    private Node sliderRow(String label, Slider slider, Label readout) {
        HBox.setHgrow(slider, Priority.ALWAYS);
        slider.setMaxWidth(Double.MAX_VALUE);
        // The minimum width keeps the readout from shrinking as its text changes length, for
        // example "1/1 oct" against "1/24 oct".
        readout.setMinWidth(56);
        readout.setStyle("-fx-text-fill: -fx-mid-text-color;");
        return PanelKit.labeled(label, new HBox(6, slider, readout));
    }

    /** Two-way bind one AutoEQSettings double to a property, re-deriving the
     * immutable settings value on change. */
    private SimpleDoubleProperty boundProp(ToDoubleFunction<AutoEQSettings> get,
                                           BiFunction<AutoEQSettings, Double, AutoEQSettings> set) {
        // This passes straight to boundPropD.
        return boundPropD(get, set);
    }

    private SimpleDoubleProperty boundPropD(ToDoubleFunction<AutoEQSettings> get,
                                            BiFunction<AutoEQSettings, Double, AutoEQSettings> set) {
        // The property starts from the model's current value. Each edit derives a new settings
        // value from the latest model value, so edits made through other rows are kept.
        SimpleDoubleProperty prop = new SimpleDoubleProperty(get.applyAsDouble(model.autoEQ()));
        prop.addListener((o, a, b) -> model.setAutoEQ(set.apply(model.autoEQ(), b.doubleValue())));
        // Model changes are copied back only when they differ. Without the check, a value this
        // property just wrote would be echoed back to the model as a second change.
        model.autoEQProperty().addListener((o, a, b) -> {
            double now = get.applyAsDouble(b);
            if (now != prop.get()) prop.set(now);
        });
        return prop;
    }
}
