/*
 * Shows the selected band's parameters as editable rows, rebuilding all of them whenever the
 * selected band ID or the bank list changes, and shows a hint instead when no band is selected.
 * Each row binds a control bidirectionally to a property of the selected BandModel, so edits reach
 * the model at once and model changes show in the controls. Row visibility and disabling are bound
 * to the band's type and family, so rows follow a type change without a rebuild. The numeric rows
 * share stepperRow, which pairs a text field bound through BandFields with − and + buttons that
 * apply a clamped step.
 */
package nu.jaldavel.firdesign.ui;

import java.util.List;
import java.util.Locale;
import java.util.function.DoubleFunction;
import java.util.function.DoubleUnaryOperator;
import java.util.function.ToDoubleFunction;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableMap;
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
import javafx.scene.layout.VBox;

import nu.jaldavel.firdesign.app.BandModel;
import nu.jaldavel.firdesign.app.BankModel;
import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.core.BandType;
import nu.jaldavel.firdesign.core.FilterFamily;
import nu.jaldavel.firdesign.core.Limits;

/**
 * Inspector for the <em>selected</em> band: its parameters as editable rows, rebuilt whenever the
 * selection or the banks change. Rows for parameters the current type/family doesn't use are
 * hidden or disabled.
 */
public final class BandInspector extends VBox {

    /**
     * One sixth of an octave, about 1.1225; six presses of + multiply the frequency by 2, e.g.
     * 1000 Hz becomes 2000 Hz unless the clamp cuts it off.
     */
    private static final double SIXTH_OCTAVE = Math.pow(2.0, 1.0 / 6.0);
    private static final double FREQ_MAX = Limits.MAX_FREQUENCY;

    private final DesignModel model;

    public BandInspector(DesignModel model) {
        this.model = model;
        setSpacing(6);
        setPadding(new Insets(4, 2, 6, 2));
        // A new selection or any bank change can alter which band is shown or its position in its
        // bank, so the panel is rebuilt rather than patched.
        model.selectedBandIDProperty().addListener((o, a, b) -> rebuild());
        model.banks().addListener((ListChangeListener<BankModel>) c -> rebuild());
        // Builds the panel once for whatever selection exists at construction.
        rebuild();
    }

    private void rebuild() {
        // Clearing first drops the previous band's controls so rows for two bands never stack.
        getChildren().clear();
        BandModel b = model.selectedBand();
        if (b == null) {
            Label hint = new Label("Select a band in the console below to edit it.");
            hint.setWrapText(true);
            hint.setStyle("-fx-text-fill: -fx-mid-text-color;");
            getChildren().add(hint);
            return;
        }
        getChildren().addAll(
                header(b),
                enabledRow(b),
                typeRow(b),
                familyRow(b),
                orderRow(b),
                freqRow(b),
                gainRow(b),
                phaseRow(b),
                qRow(b));
    }

    private Node header(BandModel b) {
        BankModel bank = model.bankOf(b.id());
        // The header number is 1-based: the third band of bank "Main" shows "Main · 3". With no
        // bank the number is 0 and the name prefix is left out.
        int n = bank == null ? 0 : bank.bands().indexOf(b) + 1;
        Label l = new Label((bank == null ? "" : bank.name.get() + " · ") + n);
        l.setStyle("-fx-font-weight: bold;");
        return l;
    }

    private Node enabledRow(BandModel b) {
        CheckBox on = new CheckBox("Enabled");
        on.selectedProperty().bindBidirectional(b.enabled);
        return on;
    }

    private Node typeRow(BandModel b) {
        ComboBox<BandType> type = new ComboBox<>();
        type.getItems().setAll(BandType.values());
        type.valueProperty().bindBidirectional(b.type);
        type.setConverter(BandFields.typeConverter());
        type.setMaxWidth(Double.MAX_VALUE);
        return labeled("Type", type);
    }

    private Node familyRow(BandModel b) {
        ComboBox<FilterFamily> family = new ComboBox<>();
        // The items come from the type at build time; after a type change they stay stale until
        // the list is opened.
        family.getItems().setAll(FilterFamily.familiesFor(b.type.get()));
        // The list updates only when opened; keep it matching the selected type's families.
        family.setOnShowing(e -> refreshItems(family, FilterFamily.familiesFor(b.type.get())));
        family.valueProperty().bindBidirectional(b.family);
        family.setConverter(BandFields.familyConverter());
        family.setMaxWidth(Double.MAX_VALUE);
        Node row = labeled("Characteristic", family);
        bindVisible(row, Bindings.createBooleanBinding(() -> BandFields.supportsFamily(b.type.get()), b.type));
        return row;
    }

    private Node orderRow(BandModel b) {
        ComboBox<Integer> order = new ComboBox<>();
        // The items come from the family at build time; like the family list, they refresh only
        // when the list opens.
        order.getItems().setAll(b.family.get().orders());
        order.setOnShowing(e -> refreshItems(order, b.family.get().orders()));
        // Model property is Number; a ComboBox<Integer> needs Integer, so bind through an
        // ObjectProperty wrapper kept alive in the control's properties.
        bindInteger(order.valueProperty(), b.order, order.getProperties());
        order.setMaxWidth(Double.MAX_VALUE);
        Node row = labeled("Order", order);
        bindVisible(row, Bindings.createBooleanBinding(
                () -> BandFields.hasOrder(b.type.get(), b.family.get()), b.type, b.family));
        return row;
    }

    /** Replaces the items only when they differ: replacing them clears the value, and the band's, for a moment. */
    private static <T> void refreshItems(ComboBox<T> box, List<T> items) {
        // List.equals compares element by element, so an unchanged list is left alone and the
        // current value survives.
        if (!box.getItems().equals(items)) box.getItems().setAll(items);
    }

    /** Bidirectionally binds an integer {@code Property} editor to an {@code IntegerProperty} model value. */
    static void bindInteger(Property<Integer> control,
            IntegerProperty value, ObservableMap<Object, Object> keepAlive) {
        // asObject gives an ObjectProperty view that stays in sync with the IntegerProperty, so
        // the Integer-typed control can bind to it.
        ObjectProperty<Integer> wrapper = value.asObject();
        keepAlive.put(BandInspector.class, wrapper);   // hold a strong ref (asObject is weakly held back)
        control.bindBidirectional(wrapper);
    }

    private Node freqRow(BandModel b) {
        // A null disabled value keeps frequency editable for every type; both steps are clamped to
        // the MIN_FREQUENCY–FREQ_MAX range.
        return stepperRow("Frequency (Hz)", b.frequency, BandFields::parseFreq, BandFields::fmtFreq,
                Limits.MIN_FREQUENCY, FREQ_MAX,
                v -> clamp(v / SIXTH_OCTAVE, Limits.MIN_FREQUENCY, FREQ_MAX),
                v -> clamp(v * SIXTH_OCTAVE, Limits.MIN_FREQUENCY, FREQ_MAX),
                null);
    }

    private Node gainRow(BandModel b) {
        double g = Limits.BAND_GAIN_DB;
        // Gain steps by 0.5 dB within ±BAND_GAIN_DB and shows its sign, e.g. 3 as "+3.0". The row
        // is disabled when the type doesn't use gain.
        Node row = stepperRow("Gain (dB)", b.gainDB, BandFields::parsePlain,
                v -> String.format(Locale.ROOT, "%+.1f", v), -g, g, v -> clamp(v - 0.5, -g, g),
                v -> clamp(v + 0.5, -g, g),
                Bindings.createBooleanBinding(() -> !BandFields.usesGain(b.type.get()), b.type));
        // Hidden entirely for the phase-EQ type.
        bindVisible(row, Bindings.createBooleanBinding(() -> b.type.get() != BandType.PHASE_EQ, b.type));
        return row;
    }

    private Node phaseRow(BandModel b) {
        double p = Limits.PHASE_DEG;
        // Phase steps by 5 degrees within ±PHASE_DEG and shows whole degrees.
        Node row = stepperRow("Phase (°)", b.phaseDegrees, BandFields::parsePlain,
                v -> String.format(Locale.ROOT, "%.0f", v), -p, p, v -> clamp(v - 5, -p, p),
                v -> clamp(v + 5, -p, p), null);
        // Shown only for the phase-EQ type.
        bindVisible(row, Bindings.createBooleanBinding(() -> b.type.get() == BandType.PHASE_EQ, b.type));
        return row;
    }

    private Node qRow(BandModel b) {
        // Q steps by 0.1 within Q_MIN–Q_MAX with two decimals. Whether Q is used depends on both
        // type and family, so both are dependencies of the disable binding.
        return stepperRow("Q", b.q, BandFields::parsePlain, v -> String.format(Locale.ROOT, "%.2f", v),
                Limits.Q_MIN, Limits.Q_MAX, v -> clamp(v - 0.1, Limits.Q_MIN, Limits.Q_MAX),
                v -> clamp(v + 0.1, Limits.Q_MIN, Limits.Q_MAX),
                Bindings.createBooleanBinding(() -> !BandFields.usesQ(b.type.get(), b.family.get()),
                        new Observable[]{b.type, b.family}));
    }

    /** Assembles a {@code [label : field − +]} row, data-bound to {@code prop}. */
    private Node stepperRow(String label, DoubleProperty prop, ToDoubleFunction<String> parse,
            DoubleFunction<String> fmt, double lo, double hi,
            DoubleUnaryOperator dec, DoubleUnaryOperator inc,
            ObservableValue<Boolean> disabled) {
        TextField field = new TextField();
        field.setPrefWidth(86);
        BandFields.bindField(field, prop, parse, fmt, lo, hi);
        // Each click reads the property's value at that moment, so steps build on edits made in
        // the field or elsewhere.
        Button minus = stepButton("−", () -> prop.set(dec.applyAsDouble(prop.get())));
        Button plus = stepButton("+", () -> prop.set(inc.applyAsDouble(prop.get())));
        HBox box = new HBox(4, field, minus, plus);
        box.setAlignment(Pos.CENTER_LEFT);
        // Without a disabled binding the field and buttons stay enabled.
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
        // Keeping the buttons out of focus traversal lets Tab move between fields only.
        b.setFocusTraversable(false);
        b.setOnAction(e -> action.run());
        return b;
    }

    /** A label + control row. */
    private Node labeled(String label, Node control) {
        Label l = new Label(label);
        l.setMinWidth(96);
        l.setStyle("-fx-text-fill: -fx-mid-text-color;");
        // With the label's 96 px minimum width, the controls of all rows start at the same x
        // position.
        HBox row = new HBox(6, l, control);
        row.setAlignment(Pos.CENTER_LEFT);
        // The control, not the label, takes the spare width.
        HBox.setHgrow(control, Priority.ALWAYS);
        return row;
    }

    /** Hide (and unmanage) a row whose parameter the current selection doesn't use. */
    private static void bindVisible(Node row, ObservableValue<Boolean> visible) {
        row.visibleProperty().bind(visible);
        // Binding managed as well as visible makes hidden rows take no space in the VBox, so no
        // gaps remain.
        row.managedProperty().bind(visible);
    }

    private static double clamp(double v, double lo, double hi) {
        // Applies max before min, so a value below lo returns lo and one above hi returns hi, e.g.
        // clamp(25, -20, 20) gives 20.
        return Math.min(Math.max(v, lo), hi);
    }

}
