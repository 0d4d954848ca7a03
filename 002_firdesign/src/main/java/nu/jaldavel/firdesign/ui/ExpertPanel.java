/*
 * Lays out a JavaFX form for the model's expert settings: two stepper fields and a picker that
 * each mirror one field in both directions, plus a reset button. Edits go through model.setExpert
 * with a copy built by a with-method, and listeners on expertProperty push outside changes,
 * including a reset, back into the controls.
 */
package nu.jaldavel.firdesign.ui;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.core.ExpertSettings;

/**
 * The Expert tab: advanced defaults for the automatic tools (the auto-centering tolerance, the
 * auto-window steep order, the auto-EQ max Q), kept in {@link DesignModel#expert()}.
 */
public final class ExpertPanel extends VBox {

  private final DesignModel model;

  public ExpertPanel(DesignModel model) {
    this.model = model;
    setSpacing(6);
    setPadding(new Insets(4, 2, 6, 2));

    Label note = new Label("Advanced — the defaults suit most designs. These tune the automatic tools "
        + "(centering / window / Auto-EQ).");
    note.setWrapText(true);
    note.setStyle("-fx-text-fill: -fx-mid-text-color; -fx-font-size: 11px;");

    Button reset = new Button("Reset to defaults");
    reset.setMaxWidth(Double.MAX_VALUE);
    // Replaces the whole settings value; the expertProperty listeners then refresh every control.
    reset.setOnAction(e -> model.setExpert(ExpertSettings.defaults()));

    getChildren().addAll(
        note,
        PanelKit.labeled("Auto-centering tolerance (dB)", toleranceField()),
        PanelKit.labeled("Auto-window steep order", steepOrderPicker()),
        PanelKit.labeled("Auto-EQ max Q (fitted)", maxQField()),
        reset);
  }

  private Node toleranceField() {
    SimpleDoubleProperty prop = boundD(ExpertSettings::autoCenteringToleranceDB, ExpertSettings::withAutoCenteringToleranceDB);
    // Steps by 0.1 within 0–5 dB and is shown to one decimal.
    return PanelKit.stepperField(prop, 0.1, 0, 5, v -> String.format("%.1f", v));
  }

  private Node maxQField() {
    SimpleDoubleProperty prop = boundD(ExpertSettings::autoMaxQ, ExpertSettings::withAutoMaxQ);
    // Steps by 0.5 within 0.5–50, so Q cannot be set to zero here.
    return PanelKit.stepperField(prop, 0.5, 0.5, 50, v -> String.format("%.1f", v));
  }

  private Node steepOrderPicker() {
    ComboBox<Integer> picker = new ComboBox<>();
    picker.getItems().setAll(2, 3, 4, 5, 6, 7, 8);
    picker.setValue(model.expert().autoWindowSteepOrder());
    picker.setMaxWidth(Double.MAX_VALUE);
    picker.valueProperty().addListener((o, a, b) -> {
      // A cleared selection is ignored rather than written into the settings.
      if (b != null) model.setExpert(model.expert().withAutoWindowSteepOrder(b));
    });
    // Re-setting the same value fires no change, so this does not loop back into the model.
    model.expertProperty().addListener((o, a, s) -> picker.setValue(s.autoWindowSteepOrder()));
    return picker;
  }

  private SimpleDoubleProperty boundD(java.util.function.ToDoubleFunction<ExpertSettings> get,
                                      java.util.function.BiFunction<ExpertSettings, Double, ExpertSettings> set) {
    SimpleDoubleProperty prop = new SimpleDoubleProperty(get.applyAsDouble(model.expert()));
    // Applying the with-method to the current settings keeps the other expert fields.
    prop.addListener((o, a, b) -> model.setExpert(set.apply(model.expert(), b.doubleValue())));
    model.expertProperty().addListener((o, a, s) -> {
      double now = get.applyAsDouble(s);
      // Exact comparison skips the echo of this property's own edit.
      if (now != prop.get()) prop.set(now);
    });
    return prop;
  }
}
