/*
 * Builds the excess-phase panel as a vertical stack of controls that read and write the shared
 * DesignModel. Settings fields go through boundProp, which rebuilds the immutable
 * AutoPhaseSettings record on every edit and copies model changes back into the local property.
 * The apply-mode combo drives rebuildApplyDetail, which swaps the single child of applyDetail
 * between a smoothing slider for CURVE and a band-count slider for any other mode. The run button,
 * reason caption, fit info, verdict chip and correction row each show, hide or enable themselves
 * through bindings or listeners on model properties.
 */
package nu.jaldavel.firdesign.ui;

import java.util.Locale;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.core.ApplyMode;
import nu.jaldavel.firdesign.core.ArbitraryPhaseCurve;
import nu.jaldavel.firdesign.core.AutoPhaseReport;
import nu.jaldavel.firdesign.core.AutoPhaseSettings;
import nu.jaldavel.firdesign.core.Limits;

/**
 * Panel for excess-phase removal: search range and limits, an "Apply as" picker whose detail
 * controls are shown below it, the run button and the resulting correction.
 */
public final class ExcessPhasePanel extends VBox {

	private final DesignModel model;

	/**
	 * Holder whose only child is replaced on each mode change, so its position in the stack stays
	 * fixed between the picker and the run button.
	 */
	private final VBox applyDetail = new VBox(6);

	public ExcessPhasePanel(DesignModel model) {
		this.model = model;
		setSpacing(6);
		setPadding(new Insets(4, 2, 6, 2));

		getChildren().addAll(rangeRow(),
				limitRow("Max correction (°)", 5, 0, Limits.EXCESS_MAX_CORRECTION_DEG,
						AutoPhaseSettings::maxCorrectionDegrees, AutoPhaseSettings::withMaxCorrectionDegrees),
				limitRow("Max group delay (ms)", 1, 0, Limits.EXCESS_MAX_GROUP_DELAY_MS,
						AutoPhaseSettings::maxGroupDelayMS, AutoPhaseSettings::withMaxGroupDelayMS),
				applyRow(), applyDetail, runRow(), reasonCaption(), infoLabel(), verdictChip(), correctionRow());

		// A change listener fires only on later changes, so the explicit call below is what fills
		// applyDetail for the mode selected at construction.
		model.phaseApplyModeProperty().addListener((obs, o, n) -> rebuildApplyDetail());
		rebuildApplyDetail();
	}

	private Node rangeRow() {
		SimpleDoubleProperty lo = boundProp(AutoPhaseSettings::rangeLow, AutoPhaseSettings::withRangeLow);
		SimpleDoubleProperty hi = boundProp(AutoPhaseSettings::rangeHigh, AutoPhaseSettings::withRangeHigh);
		// Same argument order as limitRow (property, step, min, max, formatter); "%.0f" shows
		// whole hertz, so 20.0 reads "20".
		Node loField = PanelKit.stepperField(lo, 10, 10, 2000, v -> String.format(Locale.ROOT, "%.0f", v));
		Node hiField = PanelKit.stepperField(hi, 500, 500, 24000, v -> String.format(Locale.ROOT, "%.0f", v));
		return new VBox(6, PanelKit.labeled("Low (Hz)", loField), PanelKit.labeled("High (Hz)", hiField));
	}

	private Node limitRow(String label, double step, double min, double max,
			java.util.function.ToDoubleFunction<AutoPhaseSettings> get,
			java.util.function.BiFunction<AutoPhaseSettings, Double, AutoPhaseSettings> set) {
		SimpleDoubleProperty prop = boundProp(get, set);
		return PanelKit.labeled(label,
				PanelKit.stepperField(prop, step, min, max, v -> String.format(Locale.ROOT, "%.0f", v)));
	}

	private Node applyRow() {
		ComboBox<ApplyMode> combo = new ComboBox<>();
		combo.getItems().setAll(ApplyMode.values());
		combo.valueProperty().bindBidirectional(model.phaseApplyModeProperty());
		combo.setMaxWidth(Double.MAX_VALUE);
		return PanelKit.labeled("Apply as", combo);
	}

	/** Rebuilds the controls under the picker to match the selected apply mode. */
	private void rebuildApplyDetail() {
		// Any mode other than CURVE, including a null mode, gets the band-count slider.
		applyDetail.getChildren().setAll(model.phaseApplyModeProperty().get() == ApplyMode.CURVE
				? smoothingSlider()
				: bandCountSlider());
	}

	private Node smoothingSlider() {
		// The stored fraction is clamped into the slider's 1..24 range, so a stored 48 starts the
		// slider at 24.
		Slider slider = new Slider(1, 24, PanelKit.clamp(model.autoPhase().smoothingFraction(), 1, 24));
		slider.setMajorTickUnit(6);
		Label readout = new Label();
		// The model receives the raw slider value, but the readout rounds it, so 5.6 reads "1/6
		// oct".
		Runnable update = () -> readout.setText("1/" + (int) Math.round(slider.getValue()) + " oct");
		slider.valueProperty().addListener((obs, o, n) -> {
			model.setAutoPhase(model.autoPhase().withSmoothingFraction(n.doubleValue()));
			update.run();
		});
		model.autoPhaseProperty().addListener((obs, o, n) -> {
			// Setting the slider fires its own listener, which writes back to the model; skipping
			// values within 1e-9 ends that round trip instead of setting again.
			if (Math.abs(n.smoothingFraction() - slider.getValue()) > 1e-9) {
				slider.setValue(n.smoothingFraction());
			}
		});
		update.run();
		return sliderRow("Smoothing", slider, readout);
	}

	private Node bandCountSlider() {
		// With snapping and a tick unit of 1 the slider settles on whole numbers, and the listener
		// rounds anyway, so 3.4 stores 3.
		Slider slider = new Slider(1, 16, model.phaseBandCountProperty().get());
		slider.setMajorTickUnit(1);
		slider.setSnapToTicks(true);
		Label readout = new Label();
		Runnable update = () -> readout.setText((int) Math.round(slider.getValue()) + " bands");
		slider.valueProperty().addListener((obs, o, n) -> {
			model.phaseBandCountProperty().set((int) Math.round(n.doubleValue()));
			update.run();
		});
		// A value equal to the current one fires no change event, so model-to-slider updates do
		// not loop back into the model.
		model.phaseBandCountProperty().addListener((obs, o, n) -> slider.setValue(n.intValue()));
		update.run();
		return sliderRow("Bands", slider, readout);
	}

	/** True when the measurement has phase data; otherwise the Remove button is disabled and the
	 *   reason line beneath it explains why. */
	private BooleanBinding canRunBinding() {
		// Depends only on measurementProperty, so it re-evaluates when the measurement itself is
		// replaced.
		return Bindings.createBooleanBinding(
				() -> model.measurement() != null && model.measurement().phaseDegrees() != null,
				model.measurementProperty());
	}

	private Node runRow() {
		Button runButton = new Button("Remove excess phase");
		runButton.setMaxWidth(Double.MAX_VALUE);
		// Each call builds a new binding, so the button and the reason caption each hold their own
		// copy.
		runButton.disableProperty().bind(canRunBinding().not());
		runButton.setOnAction(e -> model.runAutoPhase());
		return runButton;
	}

	private Node reasonCaption() {
		Label reason = new Label();
		reason.setWrapText(true);
		reason.setStyle("-fx-text-fill: -fx-mid-text-color;");
		BooleanBinding canRun = canRunBinding();
		Runnable refresh = () -> {
			// The branches mirror canRunBinding's test, so the caption is visible exactly when the
			// button is disabled; the last branch clears the text for that case.
			if (model.measurement() == null) {
				reason.setText("Import a measurement with phase data to remove excess phase.");
			} else if (model.measurement().phaseDegrees() == null) {
				reason.setText("This measurement has magnitude only — phase data is needed.");
			} else {
				reason.setText("");
			}
		};
		model.measurementProperty().addListener((obs, o, n) -> refresh.run());
		// Binding managed as well as visible removes the caption from layout, leaving no blank
		// gap.
		reason.managedProperty().bind(canRun.not());
		reason.visibleProperty().bind(canRun.not());
		refresh.run();
		return reason;
	}

	private Node infoLabel() {
		Label info = new Label();
		info.setWrapText(true);
		info.setStyle("-fx-text-fill: -fx-mid-text-color;");
		info.textProperty().bind(model.phaseFitInfoProperty());
		// Only null hides the label; an empty string still counts as present and keeps its space.
		info.managedProperty().bind(model.phaseFitInfoProperty().isNotNull());
		info.visibleProperty().bind(model.phaseFitInfoProperty().isNotNull());
		return info;
	}

	/** Shows the {@link AutoPhaseReport} as a coloured chip: verdict icon and one-line summary. */
	private Node verdictChip() {
		Label chip = new Label();
		chip.setWrapText(true);
		chip.setPadding(new Insets(6, 8, 6, 8));
		// Always visible once there is a report; set 'managed' too so it doesn't leave a gap.
		chip.managedProperty().bind(model.autoPhaseReportProperty().isNotNull());
		chip.visibleProperty().bind(model.autoPhaseReportProperty().isNotNull());
		Runnable refresh = () -> {
			AutoPhaseReport report = model.autoPhaseReportProperty().get();
			// A null report leaves the last text in place, but the chip is hidden by the bindings
			// above.
			if (report == null) {
				return;
			}
			chip.setText(verdictIcon(report.verdict()) + "  " + report.summary());
			chip.setStyle(verdictStyle(report.verdict()));
		};
		model.autoPhaseReportProperty().addListener((obs, o, n) -> refresh.run());
		refresh.run();
		return chip;
	}

	private static String verdictIcon(AutoPhaseReport.Verdict verdict) {
		// A switch expression over the enum must cover every constant, so this and verdictStyle
		// each map all three verdicts.
		return switch (verdict) {
			case OK -> "✓";
			case PARTIAL -> "⚠";
			case HOPELESS -> "✕";
		};
	}

	private static String verdictStyle(AutoPhaseReport.Verdict verdict) {
		String fg = switch (verdict) {
			case OK -> "#2e9e57";
			case PARTIAL -> "#d98a2b";
			case HOPELESS -> "#d35353";
		};
		// One colour serves both border and text; PARTIAL, for example, gives both #d98a2b over
		// the theme's inner background.
		return "-fx-background-color: -fx-control-inner-background; -fx-background-radius: 4; -fx-border-color: " + fg
				+ "; -fx-border-radius: 4; -fx-text-fill: " + fg + ";";
	}

	/** Switches the phase correction on or off, or removes it. */
	private Node correctionRow() {
		CheckBox enabled = new CheckBox("Use phase correction");
		Button clear = new Button("Remove phase correction");
		javafx.scene.layout.HBox row = new javafx.scene.layout.HBox(8, enabled, clear);
		row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
		// Shown only once there is a correction.
		row.managedProperty().bind(model.phaseCorrectionProperty().isNotNull());
		row.visibleProperty().bind(model.phaseCorrectionProperty().isNotNull());

		Runnable refresh = () -> {
			ArbitraryPhaseCurve c = model.phaseCorrectionProperty().get();
			// Mirrors the curve's enabled flag; a null curve unticks the box, though the row is
			// hidden then.
			enabled.setSelected(c != null && c.enabled());
		};
		model.phaseCorrectionProperty().addListener((obs, o, n) -> refresh.run());
		enabled.setOnAction(e -> {
			ArbitraryPhaseCurve c = model.phaseCorrectionProperty().get();
			if (c != null) {
				// The replacement curve keeps the same frequencies and degrees with only the flag
				// changed; setting the property fires refresh, which re-selects the box to the
				// same state.
				model.phaseCorrectionProperty().set(new ArbitraryPhaseCurve(c.frequencies(), c.degrees(), enabled.isSelected()));
			}
		});
		clear.setOnAction(e -> model.clearPhaseCorrection());
		refresh.run();
		return row;
	}

	private Node sliderRow(String label, Slider slider, Label readout) {
		HBox row = new HBox(6, slider, readout);
		HBox.setHgrow(slider, Priority.ALWAYS);
		slider.setMaxWidth(Double.MAX_VALUE);
		// The fixed minimum width keeps the slider from shifting as the text changes length, as
		// between "1/1 oct" and "1/24 oct".
		readout.setMinWidth(56);
		readout.setStyle("-fx-text-fill: -fx-mid-text-color;");
		return PanelKit.labeled(label, row);
	}

	/** Two-way bridge between one field of the AutoPhaseSettings record and a property. */
	private SimpleDoubleProperty boundProp(java.util.function.ToDoubleFunction<AutoPhaseSettings> get,
			java.util.function.BiFunction<AutoPhaseSettings, Double, AutoPhaseSettings> set) {
		// Starts from the field's current value; edits flow out through set, and model changes
		// flow back through get.
		SimpleDoubleProperty prop = new SimpleDoubleProperty(get.applyAsDouble(model.autoPhase()));
		prop.addListener((obs, o, n) -> model.setAutoPhase(set.apply(model.autoPhase(), n.doubleValue())));
		model.autoPhaseProperty().addListener((obs, o, n) -> {
			double fromModel = get.applyAsDouble(n);
			// After the property writes, the model echoes the same value, and this equality check
			// stops the echo: setting Low to 30 calls withRangeLow(…, 30), the model fires, get
			// returns 30, and nothing is set again.
			if (fromModel != prop.get()) {
				prop.set(fromModel);
			}
		});
		return prop;
	}

}
