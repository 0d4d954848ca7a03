package nu.jaldavel.firdesign.ui;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.StringConverter;

import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.app.DesignResult;
import nu.jaldavel.firdesign.core.DesignSettings;
import nu.jaldavel.firdesign.core.ExportCheck;
import nu.jaldavel.firdesign.core.Finding;
import nu.jaldavel.firdesign.core.ImpulseExport;
import nu.jaldavel.shared.FIRError;

/**
 * The "Export impulse" dialog: export the realized FIR impulse to a user-picked location, choosing
 * the format and showing warnings about the chosen format.
 *
 * <p>Offers three formats: a <b>WAV</b> of the impulse (32-bit float / 16-bit / 24-bit), a
 * <b>headerless raw</b> dump (32-bit float or 64-bit float), and a plain-text coefficient list
 * (rePhase), all delegating to {@link nu.jaldavel.firdesign.core.ImpulseExport}. It suggests a
 * default filename ({@code FIRDesign_48k_501taps.wav}), asks for the target with a save dialog, and
 * lists the {@link ExportCheck} warnings for the current selection.
 */
public final class ExportDialog {

	private final DesignModel   model;
	private final DesignResult  result;
	private final DesignSettings settings;
	private final double        peakAmplitude;

	private final ComboBox<FormatKind>              formatBox  = new ComboBox<>();
	private final ComboBox<String>                  bitDepthBox = new ComboBox<>();
	private final ComboBox<ImpulseExport.ExportChannels> channelsBox = new ComboBox<>();
	private final Label                             sampleRateLabel = new Label();
	private final Label                             fileNameLabel   = new Label();
	private final VBox                              warningsBox     = new VBox(6);

	private ExportDialog(DesignModel model, DesignResult result) {
		this.model       = model;
		this.result      = result;
		this.settings    = result.settings();
		this.peakAmplitude = peakOf(result.impulse());
	}

	/** Builds and shows the export dialog against {@code model}'s current design, asking for a file
	 *  on export. Does nothing if there is no current design. */
	public static void show(DesignModel model, Window owner) {
		DesignResult current = model.currentResult("Nothing was exported");
		if (current == null) return;
		new ExportDialog(model, current).present(owner);
	}

	private void present(Window owner) {
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.setTitle("Export impulse");
		dialog.setHeaderText("Export the realized FIR impulse");
		if (owner != null) dialog.initOwner(owner);

		ButtonType exportType = new ButtonType("Export…", ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().setAll(exportType, ButtonType.CANCEL);

		formatBox.getItems().setAll(FormatKind.values());
		formatBox.setConverter(converter(k -> switch (k) {
			case WAV -> "WAV";
			case RAW -> "Raw (headerless)";
			case TEXT -> "Text (rePhase)";
		}));
		formatBox.getSelectionModel().select(FormatKind.WAV);
		formatBox.setMaxWidth(Double.MAX_VALUE);

		bitDepthBox.setMaxWidth(Double.MAX_VALUE);

		channelsBox.getItems().setAll(ImpulseExport.ExportChannels.values());
		channelsBox.setConverter(converter(c -> c == ImpulseExport.ExportChannels.STEREO ? "Stereo" : "Mono"));
		channelsBox.getSelectionModel().select(ImpulseExport.ExportChannels.MONO);
		channelsBox.setMaxWidth(Double.MAX_VALUE);

		sampleRateLabel.setStyle("-fx-text-fill: -fx-mid-text-color;");
		sampleRateLabel.setText(String.format(Locale.ROOT, "Sample rate: %.0f Hz (from project)",
		                                      settings.sampleRate()));

		fileNameLabel.setStyle("-fx-text-fill: -fx-mid-text-color; -fx-font-family: monospace;");

		formatBox .valueProperty().addListener((o, prev, next) -> { rebuildBitDepth(); refresh(); });
		bitDepthBox.valueProperty().addListener((o, prev, next) -> refresh());
		channelsBox.valueProperty().addListener((o, prev, next) -> refresh());

		rebuildBitDepth();
		refresh();

		VBox grid = new VBox(10,
				row("Format", formatBox),
				row("Bit depth", bitDepthBox),
				row("Channels", channelsBox),
				sampleRateLabel,
				new Separator(),
				fileNameLabel,
				warningsBox);
		grid.setPadding(new Insets(6, 4, 4, 4));
		grid.setPrefWidth(440);
		dialog.getDialogPane().setContent(grid);

		Optional<ButtonType> result = dialog.showAndWait();
		if (result.isPresent() && result.get() == exportType) runExport(owner);
	}

	/** Re-populates the bit-depth list for the chosen format and (de)activates dependent controls. */
	private void rebuildBitDepth() {
		FormatKind kind = formatBox.getValue();
		switch (kind) {
			case WAV -> {
				bitDepthBox.getItems().setAll("32-bit float", "16-bit", "24-bit");
				bitDepthBox.getSelectionModel().select("32-bit float");
				bitDepthBox.setDisable(false);
			}
			case RAW -> {
				bitDepthBox.getItems().setAll("32-bit float", "64-bit float");
				bitDepthBox.getSelectionModel().select("32-bit float");
				bitDepthBox.setDisable(false);
			}
			case TEXT -> {
				bitDepthBox.getItems().setAll("—");
				bitDepthBox.getSelectionModel().select("—");
				bitDepthBox.setDisable(true);
			}
		}
		// Text export offers no channel choice: the Channels control is locked to Mono.
		boolean text = (kind == FormatKind.TEXT);
		channelsBox.setDisable(text);
		if (text) channelsBox.getSelectionModel().select(ImpulseExport.ExportChannels.MONO);
	}

	/** The export format currently selected in the dialog. */
	private ImpulseExport.ExportFormat selectedFormat() {
		return switch (formatBox.getValue()) {
			case WAV -> ImpulseExport.ExportFormat.wav(switch (bitDepthBox.getValue()) {
				case "16-bit" -> ImpulseExport.WAVEncoding.INT16;
				case "24-bit" -> ImpulseExport.WAVEncoding.INT24;
				default       -> ImpulseExport.WAVEncoding.FLOAT32;
			});
			case RAW -> ImpulseExport.ExportFormat.raw(
					"64-bit float".equals(bitDepthBox.getValue())
							? ImpulseExport.RawEncoding.FLOAT64
							: ImpulseExport.RawEncoding.FLOAT32);
			case TEXT -> ImpulseExport.ExportFormat.text();
		};
	}

	/** Updates the suggested filename and the live warning list for the current selections. */
	private void refresh() {
		ImpulseExport.ExportFormat format = selectedFormat();
		fileNameLabel.setText("File: " + suggestedName(format));
		warningsBox.getChildren().clear();
		List<Finding> warnings = ExportCheck.warnings(format, peakAmplitude, settings.sampleRate());
		if (warnings.isEmpty()) {
			Label ok = new Label("✓ No export warnings for this format.");
			ok.setStyle("-fx-text-fill: #2e9e57;");
			warningsBox.getChildren().add(ok);
			return;
		}
		for (Finding f : warnings) {
			String color = switch (f.severity()) {
				case CRITICAL -> "#cc3b3b";
				case WARNING  -> "#d98326";
				case INFO     -> "#3a6ea5";
			};
			String icon = (f.severity() == Finding.Severity.INFO) ? "ℹ " : "⚠ ";
			Label title = new Label(icon + f.title());
			title.setStyle("-fx-text-fill: " + color + "; -fx-font-weight: bold;");
			Label msg = new Label(f.message());
			msg.setWrapText(true);
			msg.setStyle("-fx-text-fill: -fx-mid-text-color;");
			VBox entry = new VBox(1, title, msg);
			entry.setPadding(new Insets(0, 0, 0, 8));
			entry.setStyle("-fx-border-color: transparent transparent transparent " + color
					+ "; -fx-border-width: 0 0 0 3;");
			warningsBox.getChildren().add(entry);
		}
	}

	/**
	 * A default filename: e.g. {@code FIRDesign_48k_501taps.wav}. Carries the design's sample rate
	 * (in kHz) and tap count.
	 */
	private String suggestedName(ImpulseExport.ExportFormat format) {
		int taps = result.impulse().length;
		double kHz = settings.sampleRate() / 1000.0;
		String khzText = (kHz == Math.floor(kHz))
				? String.format(Locale.ROOT, "%.0f", kHz)
				: String.format(Locale.ROOT, "%.1f", kHz);
		return String.format(Locale.ROOT, "FIRDesign_%sk_%dtaps.%s",
		                     khzText, taps, format.fileExtension());
	}

	/** Prompts for a target file and writes the impulse there in the chosen format. */
	private void runExport(Window owner) {
		ImpulseExport.ExportFormat format = selectedFormat();
		FileChooser chooser = new FileChooser();
		chooser.setTitle("Export impulse");
		chooser.setInitialFileName(suggestedName(format));
		String ext = format.fileExtension();
		chooser.getExtensionFilters().add(
				new FileChooser.ExtensionFilter(ext.toUpperCase(Locale.ROOT) + " file", "*." + ext));
		File file = chooser.showSaveDialog(owner);
		if (file == null) return;
		Path path = file.toPath();
		ImpulseExport.ExportChannels channels = channelsBox.getValue();
		try {
			ImpulseExport.write(result.impulse(), format, channels, settings.sampleRate(), path);
		} catch (FIRError ex) {
			model.errorMessageProperty().set("Couldn't export the impulse: "
					+ (ex.detail() != null ? ex.detail() : path.getFileName()));
		}
	}

	// ── helpers ──────────────────────────────────────────────────────────────

	private static double peakOf(float[] impulse) {
		double peak = 0.0;
		for (float v : impulse) peak = Math.max(peak, Math.abs(v));
		return peak;
	}

	private static Region row(String label, Region control) {
		Label l = new Label(label);
		l.setMinWidth(90);
		l.setStyle("-fx-text-fill: -fx-mid-text-color;");
		HBox row = new HBox(8, l, control);
		row.setAlignment(Pos.CENTER_LEFT);
		HBox.setHgrow(control, Priority.ALWAYS);
		return row;
	}

	private static <T> StringConverter<T> converter(Function<T, String> fmt) {
		return new StringConverter<>() {
			@Override public String toString(T v) { return v == null ? "" : fmt.apply(v); }
			@Override public T fromString(String s) { return null; }
		};
	}

	/** The three export formats the dialog offers. */
	private enum FormatKind { WAV, RAW, TEXT }
}
