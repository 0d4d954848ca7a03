/*
 * Builds a vertical form that edits a DesignModel's auto-EQ settings and starts its fit. Numeric
 * rows go through boundPropD, which mirrors one AutoEQSettings field into a local property and
 * writes edits back by replacing the whole settings value through model.setAutoEQ. A detail slot
 * under the apply-mode picker is refilled whenever the mode changes, with either a smoothing
 * slider or a band-count slider. The autogain toggle and the run button stay disabled until a
 * measurement exists, and the info and correction rows take no space while their model values are
 * null.
 */
package nu.jaldavel.firdesign.ui;

import java.util.function.BiFunction;
import java.util.function.ToDoubleFunction;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import nu.jaldavel.firdesign.app.ApplyMode;
import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.core.ArbitraryCurve;
import nu.jaldavel.firdesign.core.AutoEQSettings;

/**
 * The Auto-EQ view: band range, boost/cut caps, and how the fit is applied (smoothed curve
 * vs a number of bands). It edits the {@link DesignModel}'s auto-EQ properties.
 */
public final class AutoEQPanel extends VBox {

    private final DesignModel model;
    /**
     * Holder whose single child rebuildApplyDetail swaps; it sits right after the apply picker in
     * the child order.
     */
    private final VBox applyDetail = new VBox(6);

    public AutoEQPanel(DesignModel model) {
        this.model = model;
        setSpacing(6);
        setPadding(new Insets(4, 2, 6, 2));

        getChildren().addAll(
                rangeRow(),
                limitRow("Max boost (dB)", 0.5, 0, 40,
                        AutoEQSettings::maxBoostDB, AutoEQSettings::withMaxBoostDB),
                limitRow("Max cut (dB)", 0.5, 0, 40,
                        AutoEQSettings::maxCutDB, AutoEQSettings::withMaxCutDB),
                applyRow(),
                applyDetail,
                autogainRow(),
                runRow(),
                infoLabel(),
                correctionRow());

        // The picker is bound two-way to applyModeProperty, so choosing a mode there also fires
        // this listener and swaps the detail control.
        model.applyModeProperty().addListener((obs, oldMode, newMode) -> rebuildApplyDetail());
        // The listener fires only on later changes, so the first detail control is built here.
        rebuildApplyDetail();
    }

    // ---- Rows ----

    /** Low/high frequency range bounds, two labelled rows. */
    private Node rangeRow() {
        SimpleDoubleProperty low = boundProp(AutoEQSettings::rangeLow, AutoEQSettings::withRangeLow);
        SimpleDoubleProperty high = boundProp(AutoEQSettings::rangeHigh, AutoEQSettings::withRangeHigh);
        // The low bound steps by 10 Hz within 10 to 2000 Hz; the high bound below steps by 500 Hz
        // within 500 to 24000 Hz.
        Node lowField = PanelKit.stepperField(low, 10.0, 10.0, 2000.0, v -> String.format("%.0f", v));
        Node highField = PanelKit.stepperField(high, 500.0, 500.0, 24000.0, v -> String.format("%.0f", v));
        return new VBox(6, PanelKit.labeled("Low (Hz)", lowField), PanelKit.labeled("High (Hz)", highField));
    }

    /** A labelled numeric stepper bound directly to one {@link AutoEQSettings} field. */
    private Node limitRow(String label, double step, double lo, double hi,
                          ToDoubleFunction<AutoEQSettings> get,
                          BiFunction<AutoEQSettings, Double, AutoEQSettings> set) {
        // The constructor passes step 0.5 and a range of 0 to 40 dB for both caps, shown with one
        // decimal.
        SimpleDoubleProperty prop = boundPropD(get, set);
        return PanelKit.labeled(label, PanelKit.stepperField(prop, step, lo, hi, v -> String.format("%.1f", v)));
    }

    private Node applyRow() {
        ComboBox<ApplyMode> picker = new ComboBox<>();
        picker.getItems().setAll(ApplyMode.values());
        picker.valueProperty().bindBidirectional(model.applyModeProperty());
        picker.setMaxWidth(Double.MAX_VALUE);
        return PanelKit.labeled("Apply as", picker);
    }

    /** Swap in the control that matches the current apply mode (smoothing vs band count). */
    private void rebuildApplyDetail() {
        // Each switch builds a fresh slider that takes its start value from the model at that
        // moment.
        applyDetail.getChildren().setAll(
                model.applyModeProperty().get() == ApplyMode.CURVE ? smoothingSlider() : bandCountSlider());
    }

    private Node smoothingSlider() {
        // The stored fraction is clamped into the slider's 1 to 24 range only for this initial
        // position.
        Slider slider = new Slider(1, 24, PanelKit.clamp(model.autoEQ().smoothingFraction(), 1, 24));
        slider.setMajorTickUnit(6);
        Label readout = new Label();
        // The readout rounds the denominator, so a slider value of 5.6 shows as 1/6 oct while the
        // model stores the raw 5.6.
        Runnable show = () -> readout.setText("1/" + (int) Math.round(slider.getValue()) + " oct");
        slider.valueProperty().addListener((obs, oldV, newV) -> {
            model.setAutoEQ(model.autoEQ().withSmoothingFraction(newV.doubleValue()));
            show.run();
        });
        model.autoEQProperty().addListener((obs, oldS, newS) -> {
            // When the change came from this slider the values already match, so no setValue is
            // sent back.
            if (Math.abs(newS.smoothingFraction() - slider.getValue()) > 1e-9) {
                slider.setValue(newS.smoothingFraction());
            }
        });
        show.run();
        return sliderRow("Smoothing", slider, readout);
    }

    private Node bandCountSlider() {
        Slider slider = new Slider(1, 16, model.bandCountProperty().get());
        slider.setMajorTickUnit(1);
        // Snapping to unit ticks plus the rounding below keep the stored band count a whole number
        // from 1 to 16.
        slider.setSnapToTicks(true);
        Label readout = new Label();
        Runnable show = () -> readout.setText((int) Math.round(slider.getValue()) + " bands");
        slider.valueProperty().addListener((obs, oldV, newV) -> {
            model.bandCountProperty().set((int) Math.round(newV.doubleValue()));
            show.run();
        });
        model.bandCountProperty().addListener((obs, oldV, newV) -> slider.setValue(newV.intValue()));
        show.run();
        return sliderRow("Bands", slider, readout);
    }

    private Node autogainRow() {
        CheckBox toggle = new CheckBox("Autogain (cut-only)");
        toggle.selectedProperty().bindBidirectional(model.autogainProperty());
        // Autogain and the run button below both depend on a measurement, so each is disabled
        // while measurementProperty is null.
        toggle.disableProperty().bind(model.measurementProperty().isNull());
        return toggle;
    }

    private Node runRow() {
        Button run = new Button("Auto-EQ (magnitude)");
        run.setMaxWidth(Double.MAX_VALUE);
        run.disableProperty().bind(model.measurementProperty().isNull());
        run.setOnAction(e -> model.runAutoEQ());
        return run;
    }

    private Node infoLabel() {
        Label info = new Label();
        info.setWrapText(true);
        info.setStyle("-fx-text-fill: -fx-mid-text-color;");
        info.textProperty().bind(model.fitInfoProperty());
        // Binding managed as well as visible makes the label give up its layout space when there
        // is no fit info, not just hide.
        info.managedProperty().bind(model.fitInfoProperty().isNotNull());
        info.visibleProperty().bind(model.fitInfoProperty().isNotNull());
        return info;
    }

    /** Measurement correction: enable/remove the imported curve. */
    private Node correctionRow() {
        CheckBox use = new CheckBox("Use correction");
        Button remove = new Button("Remove correction");
        HBox box = new HBox(8, use, remove);
        box.setAlignment(Pos.CENTER_LEFT);
        // The whole row is hidden and unmanaged while no correction curve is loaded.
        box.managedProperty().bind(model.correctionProperty().isNotNull());
        box.visibleProperty().bind(model.correctionProperty().isNotNull());
        // Copies the curve's enabled flag into the checkbox, or clears it for a null curve; it
        // runs on every correction change and once at build.
        Runnable sync = () -> {
            ArbitraryCurve c = model.correctionProperty().get();
            use.setSelected(c != null && c.enabled());
        };
        model.correctionProperty().addListener((obs, oldC, newC) -> sync.run());
        use.setOnAction(e -> {
            ArbitraryCurve c = model.correctionProperty().get();
            if (c != null) {
                // The curve is replaced rather than edited: the new one keeps frequencies and
                // gains and takes the checkbox state, and the property change then reruns sync.
                model.correctionProperty().set(new ArbitraryCurve(c.frequencies(), c.gainsDB(), use.isSelected()));
            }
        });
        remove.setOnAction(e -> model.clearCorrection());
        sync.run();
        return box;
    }

    // ---- Building blocks ----

    /** A full-width slider paired with a value readout. */
    private Node sliderRow(String label, Slider slider, Label readout) {
        HBox.setHgrow(slider, Priority.ALWAYS);
        slider.setMaxWidth(Double.MAX_VALUE);
        // The readout keeps a fixed minimum width while the slider, set to grow, takes the
        // remaining space.
        readout.setMinWidth(56);
        readout.setStyle("-fx-text-fill: -fx-mid-text-color;");
        HBox line = new HBox(6, slider, readout);
        return PanelKit.labeled(label, line);
    }

    /**
     * Double property mirrored to one auto-EQ number. Writing it rebuilds the auto-EQ with that
     * field changed; external changes refresh it.
     */
    private SimpleDoubleProperty boundProp(ToDoubleFunction<AutoEQSettings> get,
                                           BiFunction<AutoEQSettings, Double, AutoEQSettings> set) {
        return boundPropD(get, set);
    }

    private SimpleDoubleProperty boundPropD(ToDoubleFunction<AutoEQSettings> get,
                                            BiFunction<AutoEQSettings, Double, AutoEQSettings> set) {
        SimpleDoubleProperty prop = new SimpleDoubleProperty(get.applyAsDouble(model.autoEQ()));
        // Each edit applies the setter to the model's current settings, so changes made meanwhile
        // to other fields are kept.
        prop.addListener((obs, oldV, newV) -> model.setAutoEQ(set.apply(model.autoEQ(), newV.doubleValue())));
        model.autoEQProperty().addListener((obs, oldS, newS) -> {
            double v = get.applyAsDouble(newS);
            // This guard ends the round trip: after this property's own write, the model listener
            // sees an equal value and does not set it again.
            if (v != prop.get()) {
                prop.set(v);
            }
        });
        return prop;
    }

}
