/*
 * Builds an editing panel for whichever band the design model marks as selected, throwing away and
 * rebuilding every row whenever the selection or the list of banks changes. Each row ties its
 * control to one property of that band, either by a bidirectional binding or through
 * BandFields.bindField, so edits go straight into the model with no separate apply step. Rows that
 * don't fit the band's type or family are either hidden and dropped from layout through
 * bindVisible, or greyed out through the disabled binding handed to stepperRow. Numeric rows pair
 * a text field with minus and plus buttons whose step functions clamp to the row's range.
 */
package nu.jaldavel.firdesign.ui;

import java.util.function.DoubleFunction;
import java.util.function.DoubleUnaryOperator;
import java.util.function.ToDoubleFunction;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import nu.jaldavel.firdesign.app.BandModel;
import nu.jaldavel.firdesign.app.BankModel;
import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.core.BandType;
import nu.jaldavel.firdesign.core.FilterFamily;

/**
 * The band inspector. A single-column panel of labelled rows with
 * incrementing controls - no sliders - binding directly to the selected
 * band's properties. Rows that don't apply to the band's type/family are
 * hidden via a bound visible + managed.
 */
public final class BandInspector extends VBox {

    /** One sixth of an octave, as a ratio. */
    private static final double SIXTH_OCTAVE = Math.pow(2.0, 1.0 / 6.0);
    /**
     * Upper limit for both the frequency field and its step buttons; the lower limit is 1 Hz.
     */
    private static final double FREQ_MAX = 32_000.0;

    private final DesignModel model;

    public BandInspector(DesignModel model) {
        this.model = model;
        setSpacing(6);
        setPadding(new Insets(4, 2, 6, 2));

        // A new selection means a different band to bind to, and a change to the bank list can
        // move or remove the selected band, so both rebuild the panel.
        model.selectedBandIDProperty().addListener((obs, oldId, newId) -> rebuild());
        model.banks().addListener((ListChangeListener<BankModel>) c -> rebuild());
        rebuild();
    }

    /** Rebuilds the rows for the current selection, or a hint when none. */
    private void rebuild() {
        // Old rows are removed first so rows for two bands never sit in the panel at once.
        getChildren().clear();
        // Null means there is no band to edit, and only the hint is shown.
        BandModel band = model.selectedBand();
        if (band == null) {
            Label hint = new Label("Select a band in the console below to edit it.");
            hint.setWrapText(true);
            hint.setStyle("-fx-text-fill: -fx-mid-text-color;");
            getChildren().add(hint);
            return;
        }

        // The argument order is the order the rows appear from top to bottom.
        getChildren().addAll(
            header(band),
            enabledRow(band),
            typeRow(band),
            familyRow(band),
            orderRow(band),
            freqRow(band),
            gainRow(band),
            phaseRow(band),
            qRow(band));
    }

    // ---- Rows ----

    private Node header(BandModel band) {
        BankModel bank = model.bankOf(band.id());
        // Gives the band's 1-based position in its bank, e.g. the third band of bank "Left" gives
        // "Left · 3". With no bank the label is just "0"; indexOf's -1 for a band missing from its
        // bank also ends up as 0.
        int n = bank == null ? 0 : bank.bands().indexOf(band) + 1;
        Label l = new Label((bank == null ? "" : bank.name.get() + " · ") + n);
        l.setStyle("-fx-font-weight: bold;");
        return l;
    }

    private Node enabledRow(BandModel band) {
        CheckBox on = new CheckBox("Enabled");
        on.selectedProperty().bindBidirectional(band.enabled);
        return on;
    }

    private Node typeRow(BandModel band) {
        ComboBox<BandType> type = new ComboBox<>();
        type.getItems().setAll(BandType.values());
        // Changing the type here updates band.type, which the visibility and disabled bindings of
        // the later rows depend on.
        type.valueProperty().bindBidirectional(band.type);
        type.setConverter(BandFields.typeConverter());
        type.setMaxWidth(Double.MAX_VALUE);
        return labeled("Type", type);
    }

    private Node familyRow(BandModel band) {
        ComboBox<FilterFamily> family = new ComboBox<>();
        family.getItems().setAll(FilterFamily.values());
        family.valueProperty().bindBidirectional(band.family);
        family.setConverter(BandFields.familyConverter());
        family.setMaxWidth(Double.MAX_VALUE);
        Node row = labeled("Characteristic", family);
        // The family row shows only for band types that BandFields says support a family choice.
        bindVisible(row, Bindings.createBooleanBinding(
            () -> BandFields.supportsFamily(band.type.get()), band.type));
        return row;
    }

    private Node orderRow(BandModel band) {
        ComboBox<Integer> order = new ComboBox<>();
        order.getItems().setAll(1, 2, 3, 4, 5, 6, 7, 8);
        // The combo box holds Integer values, so the int property is viewed through an
        // ObjectProperty<Integer> wrapper for the bidirectional binding.
        ObjectProperty<Integer> orderValue = band.order.asObject();
        order.valueProperty().bindBidirectional(orderValue);
        // Keep the wrapper reachable for as long as the combo box lives.
        order.setUserData(orderValue);
        order.setMaxWidth(Double.MAX_VALUE);
        Node row = labeled("Order", order);
        // Both type and family are listed as dependencies so visibility is recomputed when either
        // one changes.
        bindVisible(row, Bindings.createBooleanBinding(
            () -> BandFields.hasOrder(band.type.get(), band.family.get()),
            band.type, band.family));
        return row;
    }

    /**
     * Each click multiplies or divides by 2^(1/6), so six clicks up from 1000 Hz reach 2000 Hz,
     * and one click gives about 1122.5 Hz; results are clamped to 1..32000 Hz.
     */
    private Node freqRow(BandModel band) {
        // Frequency is never disabled; steps are a sixth of an octave.
        return stepperRow("Frequency (Hz)", band.frequency,
            BandFields::parseFreq, BandFields::fmtFreq,
            1, FREQ_MAX,
            v -> clamp(v / SIXTH_OCTAVE, 1, FREQ_MAX),
            v -> clamp(v * SIXTH_OCTAVE, 1, FREQ_MAX),
            null);
    }

    /**
     * Gain runs from -40 to +40 dB in 0.5 dB steps and shows a sign, e.g. 3 is shown as "+3.0".
     * The row can be greyed out for types without gain and is hidden outright for a phase-EQ band.
     */
    private Node gainRow(BandModel band) {
        double g = 40.0;
        Node row = stepperRow("Gain (dB)", band.gainDB,
            BandFields::parsePlain, v -> String.format("%+.1f", v),
            -g, g,
            v -> clamp(v - 0.5, -g, g),
            v -> clamp(v + 0.5, -g, g),
            // Disabled for band types that don't use a gain.
            Bindings.createBooleanBinding(() -> !BandFields.usesGain(band.type.get()), band.type));
        // Phase-EQ has no gain.
        bindVisible(row, Bindings.createBooleanBinding(
            () -> band.type.get() != BandType.PHASE_EQ, band.type));
        return row;
    }

    private Node phaseRow(BandModel band) {
        // Phase runs from -360 to 360 degrees in steps of 5 and is shown as whole degrees.
        double p = 360.0;
        Node row = stepperRow("Phase (°)", band.phaseDegrees,
            BandFields::parsePlain, v -> String.format("%.0f", v),
            -p, p,
            v -> clamp(v - 5, -p, p),
            v -> clamp(v + 5, -p, p),
            null);
        // Phase only applies to a phase-EQ band.
        bindVisible(row, Bindings.createBooleanBinding(
            () -> band.type.get() == BandType.PHASE_EQ, band.type));
        return row;
    }

    /**
     * Q runs from 0.1 to 50 in steps of 0.1; e.g. stepping down from 0.15 gives 0.05, which clamps
     * to 0.1.
     */
    private Node qRow(BandModel band) {
        // Disabled when the band's type/family has no Q.
        return stepperRow("Q", band.q,
            BandFields::parsePlain, v -> String.format("%.2f", v),
            0.1, 50.0,
            v -> clamp(v - 0.1, 0.1, 50.0),
            v -> clamp(v + 0.1, 0.1, 50.0),
            Bindings.createBooleanBinding(
                () -> !BandFields.usesQ(band.type.get(), band.family.get()),
                band.type, band.family));
    }

    // ---- Layout assembly ----

    /** A row with a [field] [-] [+] stepper. */
    private Node stepperRow(String label, DoubleProperty prop,
                            ToDoubleFunction<String> parse,
                            DoubleFunction<String> fmt,
                            double lo, double hi,
                            DoubleUnaryOperator dec, DoubleUnaryOperator inc,
                            ObservableValue<Boolean> disabled) {
        TextField field = new TextField();
        field.setPrefWidth(86);
        // Typed text goes through BandFields.bindField with the same lo and hi that the callers'
        // step functions clamp to.
        BandFields.bindField(field, prop, parse, fmt, lo, hi);

        // Each button reads the current value, applies the step function and writes the result
        // back; clamping happens inside the step function, not here.
        Button minus = stepButton("−", () -> prop.set(dec.applyAsDouble(prop.get())));
        Button plus = stepButton("+", () -> prop.set(inc.applyAsDouble(prop.get())));

        HBox box = new HBox(4, field, minus, plus);
        box.setAlignment(Pos.CENTER_LEFT);
        // A null condition leaves the row always enabled, as for frequency and phase.
        if (disabled != null) {
            field.disableProperty().bind(disabled);
            minus.disableProperty().bind(disabled);
            plus.disableProperty().bind(disabled);
        }
        return labeled(label, box);
    }

    private Button stepButton(String text, Runnable action) {
        Button b = new Button(text);
        b.setMinWidth(26);
        // Kept out of focus traversal so Tab moves between the text fields and skips the buttons.
        b.setFocusTraversable(false);
        b.setOnAction(e -> action.run());
        return b;
    }

    /** A fixed-width label on the left and the given control filling the rest. */
    private Node labeled(String label, Node control) {
        Label l = new Label(label);
        // The fixed label width lines up the controls of all rows in one column.
        l.setMinWidth(96);
        l.setStyle("-fx-text-fill: -fx-mid-text-color;");
        HBox row = new HBox(6, l, control);
        row.setAlignment(Pos.CENTER_LEFT);
        // Lets the control, e.g. a combo box with unlimited max width, take up the rest of the
        // row.
        HBox.setHgrow(control, Priority.ALWAYS);
        return row;
    }

    /** Binds both visibility and layout participation, so a hidden row takes no space. */
    private static void bindVisible(Node row, ObservableValue<Boolean> visible) {
        ((Region) row).visibleProperty().bind(visible);
        ((Region) row).managedProperty().bind(visible);
    }

    /**
     * Raises v to lo first and then caps it at hi, so the result lies in lo..hi when lo <= hi.
     */
    private static double clamp(double v, double lo, double hi) {
        return Math.min(Math.max(v, lo), hi);
    }
}
