/*
 * Builds the Expert panel, a note, five tuning controls and a reset button, each bound both ways
 * to the model's ExpertSettings record. Numeric fields go through boundD, which rebuilds the
 * record with a with-method on each edit and copies model changes back. The steep-order picker and
 * headroom checkbox wire the same two directions by hand. Reset swaps in the whole default record,
 * and every control follows it through its own listener on expertProperty.
 */
package nu.jaldavel.firdesign.ui;

import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.ToDoubleFunction;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.core.ExpertSettings;
import nu.jaldavel.firdesign.core.Limits;

/**
 * The Expert panel. Holds the rare-tuning knobs whose defaults suit most designs,
 * two-way bound into {@link DesignModel#expert()}.
 */
public final class ExpertPanel extends VBox {
    private final DesignModel model;

    public ExpertPanel(DesignModel model) {
        this.model = model;
        setSpacing(6);
        setPadding(new Insets(4, 2, 6, 2));

        Label note = new Label("Advanced — the defaults suit most designs. These tune the automatic tools "
                + "(centering / window / Auto-EQ) and what the design check reports.");
        note.setWrapText(true);
        note.setStyle("-fx-text-fill: -fx-mid-text-color; -fx-font-size: 11px;");

        Button reset = new Button("Reset to defaults");
        reset.setMaxWidth(Double.MAX_VALUE);
        // Reset replaces the whole record; every control updates because each one listens to
        // expertProperty.
        reset.setOnAction(e -> model.setExpert(ExpertSettings.defaults()));

        getChildren().addAll(
                note,
                PanelKit.labeled("Auto-centering tolerance (dB)", toleranceField()),
                PanelKit.labeled("Auto-window steep order", steepOrderPicker()),
                PanelKit.labeled("Auto-EQ max Q (fitted)", maxQField()),
                floorRow(),
                headroomCheck(),
                reset);
    }

    private Node toleranceField() {
        SimpleDoubleProperty prop = boundD(ExpertSettings::autoCenteringToleranceDB, ExpertSettings::withAutoCenteringToleranceDB);
        // Step 0.1 over 0..5 with "%.1f" shows each step exactly, as in "0.3".
        return PanelKit.stepperField(prop, 0.1, 0, 5, v -> String.format(Locale.ROOT, "%.1f", v));
    }

    private Node maxQField() {
        SimpleDoubleProperty prop = boundD(ExpertSettings::autoMaxQ, ExpertSettings::withAutoMaxQ);
        // The lower bound of 0.5 keeps the fitted Q above zero.
        return PanelKit.stepperField(prop, 0.5, 0.5, 50, v -> String.format(Locale.ROOT, "%.1f", v));
    }

    private Node floorRow() {
        SimpleDoubleProperty prop = boundD(ExpertSettings::autoEQFloorDB, ExpertSettings::withAutoEQFloorDB);
        Node row = PanelKit.labeled(
                "Auto-EQ crossover floor (dB)",
                PanelKit.stepperField(prop, 1, Limits.AUTOEQ_FLOOR_MIN_DB, Limits.AUTOEQ_FLOOR_MAX_DB,
                        v -> String.format(java.util.Locale.ROOT, "%.0f", v)));
        // Installing on the whole row makes both the label and the field show the tooltip.
        Tooltip.install(row, new Tooltip(
                "How far down a crossover's slope Auto-EQ keeps correcting. Lower it to go deeper; raise it to stop "
                        + "sooner where the measurement gets noisy. It does nothing when there is no low-pass or "
                        + "high-pass in Bank 1–6."));
        return row;
    }

    private Node steepOrderPicker() {
        ComboBox<Integer> picker = new ComboBox<>();
        // Only orders 2 through 8 are offered.
        picker.getItems().setAll(2, 3, 4, 5, 6, 7, 8);
        picker.setValue(model.expert().autoWindowSteepOrder());
        picker.setMaxWidth(Double.MAX_VALUE);
        picker.valueProperty().addListener((obs, o, n) -> {
            // A null selection is skipped, so the record is never rebuilt with a null order.
            if (n != null) {
                model.setExpert(model.expert().withAutoWindowSteepOrder(n));
            }
        });
        // Setting the same value fires no change, so this update does not loop back into the
        // model.
        model.expertProperty().addListener((obs, o, n) -> picker.setValue(n.autoWindowSteepOrder()));
        return picker;
    }

    private Node headroomCheck() {
        CheckBox toggle = new CheckBox("Check output headroom");
        toggle.setSelected(model.expert().checkOutputHeadroom());
        toggle.selectedProperty().addListener((obs, o, n) -> model.setExpert(model.expert().withCheckOutputHeadroom(n)));
        model.expertProperty().addListener((obs, o, n) -> {
            // Setting the box only when it differs avoids a redundant write back to the model.
            if (n != null && n.checkOutputHeadroom() != toggle.isSelected()) {
                toggle.setSelected(n.checkOutputHeadroom());
            }
        });
        toggle.setTooltip(new Tooltip(
                "The design check reports where the response rises above 0 dBFS, and over what bandwidth. It is a "
                        + "premise, not a verdict: whether that costs you anything depends on the material, and a "
                        + "floating-point chain does not clip in the filter at all.\n\n"
                        + "Turn it off if you deliberately keep the headroom elsewhere; the orange tint on Normalize, "
                        + "which says the same thing on the toolbar, goes with it. Exporting to an integer format "
                        + "still warns — that one is about the file, not about your signal."));
        return toggle;
    }

    private SimpleDoubleProperty boundD(ToDoubleFunction<ExpertSettings> get,
                                        BiFunction<ExpertSettings, Double, ExpertSettings> set) {
        SimpleDoubleProperty prop = new SimpleDoubleProperty(get.applyAsDouble(model.expert()));
        // Each edit rebuilds the record through set and hands it to setExpert.
        prop.addListener((obs, o, n) -> model.setExpert(set.apply(model.expert(), n.doubleValue())));
        model.expertProperty().addListener((obs, o, n) -> {
            double fromModel = get.applyAsDouble(n);
            // The model echoes the value just written; this equality check stops that round trip.
            if (fromModel != prop.get()) {
                prop.set(fromModel);
            }
        });
        return prop;
    }
}
