package nu.jaldavel.firdesign.ui;

import java.util.Locale;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.core.ArbitraryCurve;
import nu.jaldavel.firdesign.core.CorrectionSource;
import nu.jaldavel.firdesign.core.ImportedFilter;

/**
 * Import-correction section: imports an existing FIR filter from a file (text coefficients or a
 * WAV impulse) and rebuilds it as the correction curve.
 *
 * <p>While no filter is imported it shows an "Import filter…" button (which opens {@link
 * FilterImportDialog}); once one is imported it shows that filter's name, a facts line
 * (taps · sample rate), the model's import info text, a "Use imported filter" checkbox, and
 * Replace / Remove actions.
 */
public final class FilterImportPanel extends VBox {

	private final DesignModel model;

	public FilterImportPanel(DesignModel model) {
		this.model = model;
		setSpacing(6.0);
		setPadding(new Insets(4.0, 2.0, 6.0, 2.0));
		// Any of the three inputs (correction, source, imported filter) changing can switch us
		// between the "import…" button and the imported-filter summary.
		model.correctionProperty().addListener((a, b, c) -> rebuild());
		model.correctionSourceProperty().addListener((a, b, c) -> rebuild());
		model.importedFilterProperty().addListener((a, b, c) -> rebuild());
		rebuild();
	}

	private void rebuild() {
		getChildren().clear();

		if (model.correction() != null && model.correctionSource() == CorrectionSource.IMPORTED) {
			ImportedFilter f = model.importedFilter();

			Label name = new Label(f != null ? f.name() : "Imported filter");
			name.setStyle("-fx-font-weight: bold;");
			getChildren().add(name);

			// A compact facts line (taps · rate).
			if (f != null) {
				Label facts = new Label(factsLine(f));
				facts.setStyle("-fx-text-fill: -fx-mid-text-color;");
				getChildren().add(facts);
			}

			// The import info text, shown only while the model has one.
			getChildren().add(infoLabel());

			getChildren().addAll(useRow(), actionsRow());
		} else {
			Button importBtn = new Button("Import filter…");
			importBtn.setMaxWidth(Double.MAX_VALUE);
			importBtn.setOnAction(e -> FilterImportDialog.show(model, window()));
			getChildren().addAll(
					PanelKit.hint("Open an existing FIR filter (.txt coefficients or a .wav impulse) and rebuild it here — its magnitude becomes the correction curve."),
					importBtn);
		}
	}

	static String factsLine(ImportedFilter f) {
		return String.format(Locale.ROOT, "%d taps · %s", f.taps(), FilterImportDialog.formatKHz(f.sampleRate()));
	}

	/** The import info text; text, managed and visible are bound to the model's import info. */
	private Label infoLabel() {
		Label info = new Label();
		info.setWrapText(true);
		info.setStyle("-fx-text-fill: -fx-mid-text-color;");
		info.textProperty().bind(model.importInfoProperty());
		info.managedProperty().bind(model.importInfoProperty().isNotNull());
		info.visibleProperty().bind(model.importInfoProperty().isNotNull());
		return info;
	}

	/** "Use imported filter": the curve's enabled toggle, backed by {@code model.correction().enabled()}. */
	private CheckBox useRow() {
		CheckBox use = new CheckBox("Use imported filter");
		use.setSelected(model.correction().enabled());
		use.setOnAction(e -> {
			ArbitraryCurve c = model.correction();
			if (c != null) model.correctionProperty().set(
					new ArbitraryCurve(c.frequencies(), c.gainsDB(), use.isSelected()));
		});
		return use;
	}

	private HBox actionsRow() {
		Button replace = new Button("Replace…");
		replace.setOnAction(e -> FilterImportDialog.show(model, window()));
		Button remove = new Button("Remove");
		remove.setOnAction(e -> model.clearCorrection());
		HBox actions = new HBox(6, replace, remove);
		actions.setAlignment(Pos.CENTER_LEFT);
		return actions;
	}

	private Window window() {
		return getScene() == null ? null : getScene().getWindow();
	}
}
