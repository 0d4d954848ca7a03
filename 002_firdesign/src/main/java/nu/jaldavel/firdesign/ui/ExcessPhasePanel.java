/*
 * Builds a vertical JavaFX form that edits the model's auto-phase settings, chooses how the fit is
 * applied, starts the fit, and shows its outcome and the resulting correction. Each numeric editor
 * is two-way: an edit pushes a new settings value built by a with-method through
 * model.setAutoPhase, and a model listener pulls outside changes back, with an equality check that
 * ends the round trip. The row under the apply picker is rebuilt on every apply-mode change, so
 * only the slider for the current mode exists. Readouts hide and leave the layout through managed
 * and visible bindings whenever their source is null.
 */
package nu.jaldavel.firdesign.ui;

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
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import nu.jaldavel.firdesign.app.ApplyMode;
import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.core.ArbitraryPhaseCurve;
import nu.jaldavel.firdesign.core.AutoPhaseReport;
import nu.jaldavel.firdesign.core.AutoPhaseSettings;
import nu.jaldavel.firdesign.core.Measurement;

/**
 * The "Excess phase" panel: tune and run the automatic phase fit (band range, limits, apply mode),
 * see the verdict and info readout, and enable or remove the resulting phase correction.
 * Apply-as-CURVE shows a smoothing slider; any other apply mode shows a band-count slider instead
 * (only one of the two detail rows is shown at a time).
 */
public final class ExcessPhasePanel extends VBox {

  private final DesignModel model;
  /**
   * Holds exactly one child, swapped by rebuildApplyDetail; kept as a field so the mode listener
   * can reach it.
   */
  private final VBox applyDetail = new VBox(6);

  public ExcessPhasePanel(DesignModel model) {
    this.model = model;
    setSpacing(6);
    setPadding(new Insets(4, 2, 6, 2));

    // Child order is the on-screen top-to-bottom order, which puts applyDetail directly under the
    // apply picker.
    getChildren().addAll(
        rangeRow(),
        limitRow("Max correction (°)", 5, 0, 360, AutoPhaseSettings::maxCorrectionDegrees, AutoPhaseSettings::withMaxCorrectionDegrees),
        limitRow("Max group delay (ms)", 1, 0, 500, AutoPhaseSettings::maxGroupDelayMS, AutoPhaseSettings::withMaxGroupDelayMS),
        applyRow(),
        applyDetail,
        runRow(),
        reasonCaption(),
        infoLabel(),
        verdictChip(),
        correctionRow());

    // The listener fires only on change, so the explicit call below is what fills the row for the
    // starting mode.
    model.phaseApplyModeProperty().addListener((o, a, b) -> rebuildApplyDetail());
    rebuildApplyDetail();
  }

  /* -------------------- fit range -------------------- */

  private Node rangeRow() {
    // Low steps by 10 within 10–2000 Hz and high by 500 within 500–24000 Hz, both shown as whole
    // numbers.
    SimpleDoubleProperty low = boundProp(AutoPhaseSettings::rangeLow, AutoPhaseSettings::withRangeLow);
    SimpleDoubleProperty high = boundProp(AutoPhaseSettings::rangeHigh, AutoPhaseSettings::withRangeHigh);
    Node lowField = PanelKit.stepperField(low, 10, 10, 2000, v -> String.format("%.0f", v));
    Node highField = PanelKit.stepperField(high, 500, 500, 24000, v -> String.format("%.0f", v));
    return new VBox(6, PanelKit.labeled("Low (Hz)", lowField), PanelKit.labeled("High (Hz)", highField));
  }

  private Node limitRow(String label, double step, double lo, double hi,
                        java.util.function.ToDoubleFunction<AutoPhaseSettings> get,
                        java.util.function.BiFunction<AutoPhaseSettings, Double, AutoPhaseSettings> set) {
    // The get/set pair is an accessor and its with-method, so both limit rows share this code.
    SimpleDoubleProperty prop = boundProp(get, set);
    return PanelKit.labeled(label, PanelKit.stepperField(prop, step, lo, hi, v -> String.format("%.0f", v)));
  }

  /* -------------------- apply as -------------------- */

  private Node applyRow() {
    ComboBox<ApplyMode> picker = new ComboBox<>();
    picker.getItems().setAll(ApplyMode.values());
    // The bidirectional binding keeps the picker and the model's mode equal, so a pick here
    // reaches the listener that rebuilds the detail row.
    picker.valueProperty().bindBidirectional(model.phaseApplyModeProperty());
    picker.setMaxWidth(Double.MAX_VALUE);
    return PanelKit.labeled("Apply as", picker);
  }

  private void rebuildApplyDetail() {
    // Only CURVE gets the smoothing slider; every other value, null included, falls to the
    // band-count slider.
    applyDetail.getChildren().setAll(
        model.phaseApplyModeProperty().get() == ApplyMode.CURVE ? smoothingSlider() : bandCountSlider());
  }

  private Node smoothingSlider() {
    // The stored fraction is clamped into the slider range, e.g. 48 starts the slider at 24.
    Slider slider = new Slider(1, 24, PanelKit.clamp(model.autoPhase().smoothingFraction(), 1, 24));
    slider.setMajorTickUnit(6);
    Label readout = new Label();
    // The value is the denominator of an octave fraction, rounded only for display, e.g. 6.4 reads
    // "1/6 oct".
    Runnable show = () -> readout.setText("1/" + (int) Math.round(slider.getValue()) + " oct");
    slider.valueProperty().addListener((o, a, b) -> {
      model.setAutoPhase(model.autoPhase().withSmoothingFraction(b.doubleValue()));
      show.run();
    });
    model.autoPhaseProperty().addListener((o, a, s) -> {
      // The tolerance check skips the echo of this slider's own edit, which would otherwise loop
      // back through the value listener.
      if (Math.abs(s.smoothingFraction() - slider.getValue()) > 1e-9) slider.setValue(s.smoothingFraction());
    });
    show.run();
    return sliderRow("Smoothing", slider, readout);
  }

  private Node bandCountSlider() {
    Slider slider = new Slider(1, 16, model.phaseBandCountProperty().get());
    slider.setMajorTickUnit(1);
    slider.setSnapToTicks(true);
    Label readout = new Label();
    Runnable show = () -> readout.setText((int) Math.round(slider.getValue()) + " bands");
    slider.valueProperty().addListener((o, a, b) -> {
      // Rounding turns any fractional slider position into a whole count, e.g. 3.6 stores 4.
      model.phaseBandCountProperty().set((int) Math.round(b.doubleValue()));
      show.run();
    });
    // Setting the value the slider already has fires no change, so this does not bounce back into
    // the model.
    model.phaseBandCountProperty().addListener((o, a, b) -> slider.setValue(b.intValue()));
    show.run();
    return sliderRow("Bands", slider, readout);
  }

  /* -------------------- run + readouts -------------------- */

  private BooleanBinding canRunBinding() {
    // True only when a measurement with phase data is loaded; it depends on measurementProperty
    // alone, and each call creates a new binding.
    return Bindings.createBooleanBinding(
        () -> model.measurement() != null && model.measurement().phaseDegrees() != null, model.measurementProperty());
  }

  private Node runRow() {
    Button run = new Button("Remove excess phase");
    run.setMaxWidth(Double.MAX_VALUE);
    run.disableProperty().bind(canRunBinding().not());
    run.setOnAction(e -> model.runAutoPhase());
    return run;
  }

  private Node reasonCaption() {
    Label reason = new Label();
    reason.setWrapText(true);
    reason.setStyle("-fx-text-fill: -fx-mid-text-color;");
    BooleanBinding canRun = canRunBinding();
    Runnable sync = () -> {
      // Picks the first missing requirement; the empty text never shows because the caption is
      // hidden whenever running is possible.
      if (model.measurement() == null) reason.setText("Import a measurement with phase data to remove excess phase.");
      else if (model.measurement().phaseDegrees() == null) reason.setText("This measurement has magnitude only — phase data is needed.");
      else reason.setText("");
    };
    model.measurementProperty().addListener((o, a, b) -> sync.run());
    // Binding managed as well as visible keeps the hidden caption from reserving space.
    reason.managedProperty().bind(canRun.not());
    reason.visibleProperty().bind(canRun.not());
    sync.run();
    return reason;
  }

  private Node infoLabel() {
    Label info = new Label();
    info.setWrapText(true);
    info.setStyle("-fx-text-fill: -fx-mid-text-color;");
    // Text follows the fit info; when it is null the label is also hidden and unmanaged.
    info.textProperty().bind(model.phaseFitInfoProperty());
    info.managedProperty().bind(model.phaseFitInfoProperty().isNotNull());
    info.visibleProperty().bind(model.phaseFitInfoProperty().isNotNull());
    return info;
  }

  private Node verdictChip() {
    Label chip = new Label();
    chip.setWrapText(true);
    chip.setPadding(new Insets(6, 8, 6, 8));
    chip.managedProperty().bind(model.autoPhaseReportProperty().isNotNull());
    chip.visibleProperty().bind(model.autoPhaseReportProperty().isNotNull());
    Runnable sync = () -> {
      AutoPhaseReport r = model.autoPhaseReportProperty().get();
      // A null report leaves the old text in place, which is not seen because the chip is hidden
      // by the bindings above.
      if (r == null) return;
      // E.g. an OK report with summary S shows "✓  S" with a green border and text.
      chip.setText(verdictIcon(r.verdict()) + "  " + r.summary());
      chip.setStyle(verdictStyle(r.verdict()));
    };
    model.autoPhaseReportProperty().addListener((o, a, b) -> sync.run());
    sync.run();
    return chip;
  }

  private static String verdictIcon(AutoPhaseReport.Verdict v) {
    return switch (v) {
      case OK -> "✓";
      case PARTIAL -> "⚠";
      case HOPELESS -> "✕";
    };
  }

  private static String verdictStyle(AutoPhaseReport.Verdict v) {
    String fg = switch (v) {
      case OK -> "#2e9e57";
      case PARTIAL -> "#d98a2b";
      case HOPELESS -> "#d35353";
    };
    // One colour serves as both border and text over the control's inner background.
    return "-fx-background-color: -fx-control-inner-background; -fx-background-radius: 4; "
        + "-fx-border-color: " + fg + "; -fx-border-radius: 4; -fx-text-fill: " + fg + ";";
  }

  /** The enable / remove row for the generated correction (only shown once one exists). */
  private Node correctionRow() {
    CheckBox use = new CheckBox("Use phase correction");
    Button remove = new Button("Remove phase correction");
    HBox box = new HBox(8, use, remove);
    box.setAlignment(Pos.CENTER_LEFT);
    box.managedProperty().bind(model.phaseCorrectionProperty().isNotNull());
    box.visibleProperty().bind(model.phaseCorrectionProperty().isNotNull());
    Runnable sync = () -> {
      ArbitraryPhaseCurve c = model.phaseCorrectionProperty().get();
      // setSelected fires no action event, so syncing the box does not trigger the write-back
      // handler below.
      use.setSelected(c != null && c.enabled());
    };
    model.phaseCorrectionProperty().addListener((o, a, b) -> sync.run());
    use.setOnAction(e -> {
      ArbitraryPhaseCurve c = model.phaseCorrectionProperty().get();
      // Only the enabled flag changes; frequencies and degrees carry over, and the property change
      // then re-syncs the checkbox.
      if (c != null) model.phaseCorrectionProperty().set(new ArbitraryPhaseCurve(c.frequencies(), c.degrees(), use.isSelected()));
    });
    remove.setOnAction(e -> model.clearPhaseCorrection());
    sync.run();
    return box;
  }

  /* -------------------- shared -------------------- */

  private Node sliderRow(String label, Slider slider, Label readout) {
    HBox.setHgrow(slider, Priority.ALWAYS);
    slider.setMaxWidth(Double.MAX_VALUE);
    // A fixed minimum width reserves room for the readout text.
    readout.setMinWidth(56);
    readout.setStyle("-fx-text-fill: -fx-mid-text-color;");
    return PanelKit.labeled(label, new HBox(6, slider, readout));
  }

  /** A SimpleDoubleProperty meant to be bound into a field: seeds from the model and pushes edits back. */
  private SimpleDoubleProperty boundProp(java.util.function.ToDoubleFunction<AutoPhaseSettings> get,
                                         java.util.function.BiFunction<AutoPhaseSettings, Double, AutoPhaseSettings> set) {
    SimpleDoubleProperty prop = new SimpleDoubleProperty(get.applyAsDouble(model.autoPhase()));
    // The with-method is applied to the current settings, so the model's other fields are kept.
    prop.addListener((o, a, b) -> model.setAutoPhase(set.apply(model.autoPhase(), b.doubleValue())));
    model.autoPhaseProperty().addListener((o, a, s) -> {
      double now = get.applyAsDouble(s);
      // Exact comparison stops the echo: after an edit the model reports the same value, so the
      // property is not set again.
      if (now != prop.get()) prop.set(now);
    });
    return prop;
  }
}
