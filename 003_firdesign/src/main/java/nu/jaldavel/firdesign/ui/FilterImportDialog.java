package nu.jaldavel.firdesign.ui;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.StringConverter;

import nu.jaldavel.firdesign.app.BandModel;
import nu.jaldavel.firdesign.app.BankModel;
import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.core.CorrectionSource;
import nu.jaldavel.firdesign.core.DesignSettings;
import nu.jaldavel.firdesign.core.FilterImport;
import nu.jaldavel.firdesign.core.ImpulseImport;
import nu.jaldavel.shared.FIRError;
import nu.jaldavel.shared.Smoothing;

/**
 * Imports an existing FIR filter from a coefficient file. The file is read first; the
 * dialog then asks for the sample rate it was made at, since a coefficient file carries
 * none and reading one at a wrong rate leaves no trace in the curve — a 96 kHz filter read
 * as 88.2 lands about 8 % low and still looks like a filter. The analysis re-runs as the
 * rate, resolution and smoothing change, and the notes underneath change with it.
 */
public final class FilterImportDialog {

    private static final List<Integer> RESOLUTIONS = List.of(24, 48, 96, 192);
    private static final int DEFAULT_RESOLUTION = 96;
    private static final List<Smoothing> SMOOTHINGS = List.of(Smoothing.off(), Smoothing.fraction(24.0),
            Smoothing.fraction(12.0), Smoothing.fraction(6.0), Smoothing.fraction(3.0));
    private static final double COARSER_FACTOR = 1.5;
    private static final double PLAUSIBLE_CREST = 3.0;
    private static final double PLAUSIBLE_TAIL_FRACTION = 0.05;
    private static final double CENTRED_TOLERANCE = 0.02;

    private static final String WARNING_COLOR = "-fx-text-fill: #d98326;";

    private final DesignModel model;
    private final String fileName;
    private final ImpulseImport.TextRead read;
    private final FilterImport.Spectrum spectrum;      // the FFT, once
    private final double crestFactor;                  // peak over RMS of the taps
    private final double tailEnergyFraction;           // energy in the final quarter of taps

    private final ComboBox<Integer> rateBox = new ComboBox<>();
    private final ComboBox<Integer> resolutionBox = new ComboBox<>();
    private final ComboBox<Smoothing> smoothingBox = new ComboBox<>();

    private final Label summaryLabel = new Label();
    private final VBox notesBox = new VBox(6);

    /** The analysis for the current pairing; null until a rate is picked. */
    private FilterImport.Result result;

    private FilterImportDialog(DesignModel model, String fileName, ImpulseImport.TextRead read) {
        this.model = model;
        this.fileName = fileName;
        this.read = read;
        this.spectrum = FilterImport.spectrum(read.taps());
        this.crestFactor = crestFactor(read.taps());
        this.tailEnergyFraction = tailEnergyFraction(read.taps());
    }

    /** Asks for a file, reads it, and opens the dialog. Does nothing on cancel. */
    public static void show(DesignModel model, Window owner) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Import filter");
        chooser.getExtensionFilters().setAll(
                new FileChooser.ExtensionFilter("FIR coefficients", "*.txt"));
        File file = chooser.showOpenDialog(owner);
        if (file == null) return;
        Path path = file.toPath();

        // Clear any earlier error; a file that cannot be read reports why in its place.
        model.errorMessageProperty().set(null);
        ImpulseImport.TextRead read;
        try {
            read = ImpulseImport.readText(path);
        } catch (FIRError e) {
            model.errorMessageProperty().set(readFailureMessage(e, path.getFileName().toString()));
            return;
        }
        new FilterImportDialog(model, path.getFileName().toString(), read).present(owner);
    }

    private void present(Window owner) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Import filter");
        dialog.setHeaderText("Rebuild an existing FIR filter in this project");
        dialog.setResizable(true);
        if (owner != null) dialog.initOwner(owner);

        ButtonType importType =
                new ButtonType("Import", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(importType, ButtonType.CANCEL);

        rateBox.getItems().setAll(SettingsBar.SAMPLE_RATES);
        rateBox.setConverter(SettingsBar.sampleRateConverter());
        rateBox.setPromptText("Pick the rate the file was made at");
        rateBox.setMaxWidth(Double.MAX_VALUE);
        dialog.getDialogPane().lookupButton(importType).disableProperty()
                .bind(rateBox.valueProperty().isNull());

        resolutionBox.getItems().setAll(RESOLUTIONS);
        resolutionBox.setConverter(converter(v -> v + " pt/oct"));
        resolutionBox.setValue(DEFAULT_RESOLUTION);
        resolutionBox.setMaxWidth(Double.MAX_VALUE);

        smoothingBox.getItems().setAll(SMOOTHINGS);
        smoothingBox.setConverter(converter(Smoothing::label));
        smoothingBox.setValue(SMOOTHINGS.get(0));
        smoothingBox.setMaxWidth(Double.MAX_VALUE);

        Label name = new Label(fileName);
        name.setStyle("-fx-font-weight: bold;");
        summaryLabel.setWrapText(true);
        summaryLabel.setStyle("-fx-text-fill: -fx-mid-text-color;");

        rateBox.valueProperty().addListener((o, a, b) -> refresh());
        resolutionBox.valueProperty().addListener((o, a, b) -> refresh());
        smoothingBox.valueProperty().addListener((o, a, b) -> refresh());

        refresh();

        // The summary and notes scroll vertically when they outgrow the view.
        ScrollPane notesScroll =
                new ScrollPane(new VBox(8, summaryLabel, notesBox));
        notesScroll.setFitToWidth(true);
        notesScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        notesScroll.setPrefViewportHeight(230);
        notesScroll.setStyle("-fx-background: transparent; -fx-background-color: transparent;");

        VBox content = new VBox(10,
                name,
                PanelKit.labeled("Sample rate", rateBox),
                PanelKit.labeled("Resolution", resolutionBox),
                PanelKit.labeled("Smoothing", smoothingBox),
                new Separator(),
                notesScroll);
        content.setPadding(new Insets(6, 4, 4, 4));
        content.setPrefWidth(500);
        dialog.getDialogPane().setContent(content);

        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != importType) return;
        if (result == null) return;                  // defensive: the button is disabled then
        if (!confirmBeforeImport(owner)) return;
        model.importFilter(fileName, rateBox.getValue(), result);
    }

    /** Re-runs the analysis for the current pairing and rebuilds what is shown. The FFT
     *  is not re-run: it belongs to the file, and {@link #spectrum} was taken once. */
    private void refresh() {
        String file = fileSummary(spectrum.taps(), layoutText(read.layout()),
                read.skippedLines(), spectrum.symmetric(), spectrum.peakIndex());

        Integer rate = rateBox.getValue();
        if (rate == null) {
            result = null;
            summaryLabel.setText(file);
            notesBox.getChildren().setAll(note(
                    "A coefficient file carries no sample rate, and a wrong one leaves no trace: "
                            + "read a 96 kHz filter as 88.2 kHz and every frequency lands about "
                            + "8 % low, on a curve that still looks like a filter. Pick the rate "
                            + "the file was made at.", true));
            return;
        }

        result = FilterImport.analyze(spectrum, rate,
                resolutionBox.getValue(), smoothingBox.getValue());
        summaryLabel.setText(file + " · " + analysisSummary(
                spectrum.peakIndex(), rate, result.usableLowHz(),
                result.minDB(), result.maxDB()));
        rebuildNotes(rate);
    }

    /** Rebuilds the notes under the summary for the picked source rate. */
    private void rebuildNotes(double sourceRateHz) {
        DesignSettings project = model.settings();
        var rows = new ArrayList<Node>();

        // Warns only when the crest and the tail energy both point away from an impulse.
        add(rows, plausibilityNote(crestFactor, tailEnergyFraction), true);
        add(rows, rateMismatchNote(sourceRateHz, project.sampleRate()), false);
        add(rows, heldFlatNote(sourceRateHz, project.sampleRate()), false);
        add(rows, tapLengthNote(spectrum.taps(), sourceRateHz,
                project.taps(), project.sampleRate()), false);
        add(rows, tapCeilingNote(spectrum.taps(), spectrum.fftSize()), false);
        add(rows, chartFrameNote(result.minDB(), result.maxDB()), false);
        add(rows, realizationNote(spectrum.symmetric(), spectrum.peakIndex(),
                spectrum.taps(), sourceRateHz), false);

        notesBox.getChildren().setAll(rows);
    }

    /** Adds a note when the rule produced one. */
    private static void add(List<Node> into,
                            String text, boolean warning) {
        if (text != null) into.add(note(text, warning));
    }

    private static Label note(String text, boolean warning) {
        Label label = new Label((warning ? "⚠ " : "· ") + text);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setStyle(warning ? WARNING_COLOR : "-fx-text-fill: -fx-mid-text-color;");
        return label;
    }

    /** Asks before an import that would discard something; true when it may go ahead. */
    private boolean confirmBeforeImport(Window owner) {
        String what = whatAnImportWouldDiscard(model);
        if (what == null) return true;
        return confirmReplace(owner,
                "Replace the current correction with the imported filter?",
                what + " will be discarded, and " + fileName
                        + " takes the magnitude correction slot. It holds one correction "
                        + "from one source — they are alternatives, not layers.");
    }

    /**
     * What an import would discard, or null when nothing would — the condition behind
     * {@link #confirmBeforeImport}. A correction curve counts unless it was itself imported;
     * the Auto-EQ bands count when their bank is not bypassed or any band is enabled.
     */
    static String whatAnImportWouldDiscard(DesignModel model) {
        boolean curve = model.correction() != null
                && model.correctionSource() != CorrectionSource.IMPORTED;
        boolean bands = autoEQBandsHoldWork(model);
        if (!curve && !bands) return null;
        return curve && bands
                ? "The correction curve in the slot and the fitted Auto-EQ bands"
                : curve ? "The correction curve in the slot" : "The fitted Auto-EQ bands";
    }

    private static boolean autoEQBandsHoldWork(DesignModel model) {
        BankModel bank = model.banks().get(7);   // the Auto-EQ bank
        if (!bank.bypassed.get()) return true;
        for (BandModel band : bank.bands()) {
            if (band.enabled.get()) return true;
        }
        return false;
    }

    /** The shared confirmation for everything this feature would discard or overwrite. */
    static boolean confirmReplace(Window owner, String question, String detail) {
        ButtonType replace = new ButtonType(
                "Replace", ButtonBar.ButtonData.OK_DONE);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                detail, replace, ButtonType.CANCEL);
        alert.setTitle("FIRDesign");
        alert.setHeaderText(question);
        alert.getDialogPane().setPrefWidth(440);
        if (owner != null) alert.initOwner(owner);
        return alert.showAndWait().orElse(ButtonType.CANCEL) == replace;
    }

    // ── text — fixed strings formatted here, the data only filled in ──

    /** "N taps, layout · skipped lines · symmetric, peak at n (linear phase)". */
    static String fileSummary(int taps, String layout, int skippedLines,
                              boolean symmetric, int peakIndex) {
        StringBuilder text = new StringBuilder();
        text.append(taps).append(" taps, ").append(layout);
        if (skippedLines > 0) {
            text.append(" · ").append(skippedLines).append(skippedLines == 1
                    ? " line skipped" : " lines skipped");
        }
        text.append(symmetric ? " · symmetric, peak at " : " · not symmetric, peak at ")
                .append(peakIndex)
                .append(symmetric ? " (linear phase)" : " (minimum or mixed phase)");
        return text.toString();
    }

    /** "12.3 ms pre-response · usable from 982.5 Hz · −41.2 … 17.9 dB" */
    static String analysisSummary(int peakIndex, double sourceRateHz,
                                  double usableLowHz, double minDB, double maxDB) {
        return String.format(Locale.ROOT,
                "%.1f ms pre-response · usable from %s · %s … %s dB",
                1000.0 * peakIndex / sourceRateHz,
                formatHz(usableLowHz), formatDB(minDB), formatDB(maxDB));
    }

    static String layoutText(ImpulseImport.Layout layout) {
        return switch (layout) {
            case ONE_PER_LINE -> "one per line";
            case INDEX_AND_VALUE -> "index + value";
            case FLAT_LIST -> "a flat list";
        };
    }

    /** The status-line message for a file that could not be read. */
    static String readFailureMessage(FIRError e, String fileName) {
        String detail = switch (e.kind()) {
            case NO_DATA_ROWS -> fileName + " holds nothing numeric — every line was a "
                    + "remark, a header or something else, so there was no coefficient to "
                    + "read. A file saved as UTF-16 or another wide encoding reads this way too.";

            case NON_FINITE_IMPULSE -> fileName + " holds a coefficient that is not a "
                    + "finite number — a NaN, an infinity, or a value beyond single "
                    + "precision — so it cannot be analysed as an impulse response.";

            default -> e.detail() != null ? e.detail() : fileName;
        };
        return "Couldn't read the filter: " + detail;
    }

    /** Fires when the project rate differs from the picked source rate. */
    static String rateMismatchNote(double sourceRateHz, double projectRateHz) {
        if (sourceRateHz == projectRateHz) return null;
        String note = "Read at " + formatKHz(sourceRateHz)
                + ", designed at " + formatKHz(projectRateHz) + ". The curve is frequencies in "
                + "Hz and carries no rate of its own, so this is the conversion working, not a loss.";
        if (sourceRateHz > projectRateHz) {
            // Source content above the project's Nyquist has nowhere to go.
            note += " Nothing above the project's " + formatKHz(projectRateHz / 2)
                    + " Nyquist is reachable.";
        }
        return note;
    }

    /** Fires when the source's Nyquist lies below the project's. */
    static String heldFlatNote(double sourceRateHz, double projectRateHz) {
        if (sourceRateHz >= projectRateHz) return null;
        return "No information above " + formatKHz(sourceRateHz / 2)
                + "; the last value is held flat above it, up to the project's "
                + formatKHz(projectRateHz / 2) + " Nyquist. Nothing is tapered automatically"
                + " — whether that is right depends on the filter.";
    }

    /** Fires when this project resolves at least {@link #COARSER_FACTOR} times coarser than
     *  the original. The equivalent is computed in the original's taps at the project's rate,
     *  so a rate change reads as itself rather than as a longer filter. */
    static String tapLengthNote(int sourceTaps, double sourceRateHz,
                                int projectTaps, double projectRateHz) {
        if (sourceTaps <= 0 || projectTaps <= 0
                || sourceRateHz <= 0 || projectRateHz <= 0) {
            return null;
        }
        long equivalent = Math.round(sourceTaps * projectRateHz / sourceRateHz);
        double coarser = (double) equivalent / projectTaps;
        if (coarser < COARSER_FACTOR) return null;

        return String.format(Locale.ROOT,
                "The original resolves to %s; this project, at %d taps and %s, resolves to "
                        + "%s — about %s× coarser. Matching the original would take about %d "
                        + "taps here%s. Advice only — nothing here changes the project.",
                formatHz(sourceRateHz / sourceTaps), projectTaps, formatKHz(projectRateHz),
                formatHz(projectRateHz / projectTaps), formatFactor(coarser),
                equivalent,
                equivalent > maxSelectableTaps() ? String.format(Locale.ROOT,
                        " — more than the %d the Taps setting offers, so some of the "
                                + "difference stays", maxSelectableTaps()) : "");
    }

    private static int maxSelectableTaps() {
        return SettingsBar.TAP_COUNTS.getLast();
    }

    /** Fires when the original is longer than 262144 taps, and says whether the analysis
     *  still covered all of them or only the first FFT's worth. */
    static String tapCeilingNote(int sourceTaps, int fftSize) {
        if (sourceTaps <= 262_144) return null;
        if (sourceTaps <= fftSize) {
            return String.format(Locale.ROOT,
                    "The original has %d taps. All of them were analysed — nothing was left "
                            + "out — but the Taps setting here goes no higher than %d.",
                    sourceTaps, maxSelectableTaps());
        }
        return String.format(Locale.ROOT,
                "The original has %d taps, but the analysis transforms the first %d — the "
                        + "remaining %d are not in this curve. The Taps setting here also "
                        + "goes no higher than %d.",
                sourceTaps, fftSize, sourceTaps - fftSize, maxSelectableTaps());
    }

    /** Fires on low crest AND energy in the final quarter together — see the call site. */
    static String plausibilityNote(double crestFactor, double tailEnergyFraction) {
        if (crestFactor < PLAUSIBLE_CREST && tailEnergyFraction > PLAUSIBLE_TAIL_FRACTION) {
            return "This does not look like an impulse response; it may be a single column "
                    + "of dB values rather than coefficients. Nothing is refused on that "
                    + "guess — read the curve against what you expect before using it.";
        }
        return null;
    }

    /** Peak over RMS; 0 for no taps or silent taps. */
    static double crestFactor(float[] taps) {
        double peak = 0;
        double sumSquares = 0;
        for (float v : taps) {
            peak = Math.max(peak, Math.abs(v));
            sumSquares += (double) v * v;
        }
        if (taps.length == 0) return 0;
        double rms = Math.sqrt(sumSquares / taps.length);
        return rms > 0 ? peak / rms : 0;
    }

    /** Fraction of the total tap energy in the final quarter; 0 when there is no energy.
     *  An impulse decays, so its tail holds little. */
    static double tailEnergyFraction(float[] taps) {
        double total = 0;
        double tail = 0;
        int from = taps.length - taps.length / 4;
        for (int i = 0; i < taps.length; i++) {
            double energy = (double) taps[i] * taps[i];
            total += energy;
            if (i >= from) tail += energy;
        }
        return total > 0 ? tail / total : 0;
    }

    /** Fires when the curve reaches outside the chart's default −42 … 18 dB frame and
     *  names the control that widens it. The view itself is not touched from here. */
    static String chartFrameNote(double minDB, double maxDB) {
        boolean below = minDB < -42;
        boolean above = maxDB > 18;
        if (!below && !above) return null;

        String reach;
        if (below && above) {
            reach = String.format(Locale.ROOT,
                    "The curve spans %s dB to %s dB, outside the frequency chart's default "
                            + "%s … %s dB frame at both ends",
                    formatDB(minDB), formatDB(maxDB), formatDB(-42), formatDB(18));
        } else if (below) {
            reach = String.format(Locale.ROOT,
                    "The curve reaches %s dB, below the frequency chart's default %s dB floor",
                    formatDB(minDB), formatDB(-42));
        } else {
            reach = String.format(Locale.ROOT,
                    "The curve reaches %s dB, above the frequency chart's default %s dB top",
                    formatDB(maxDB), formatDB(18));
        }
        return reach + " — widen the frame from the chart's dB menu to see all of it. "
                + "The view is not changed here.";
    }

    /** What the original was — symmetry, peak position and pre-response — and that only
     *  its magnitude carries over into the rebuild. */
    static String realizationNote(boolean symmetric, int peakIndex, int taps, double sourceRateHz) {
        return String.format(Locale.ROOT,
                "The original was %s, peak at sample %d of %d (%s), %.1f ms of pre-response "
                        + "— Design check grades what the rebuild lands on, so that figure is "
                        + "there to compare against, not a target. Only the magnitude carries "
                        + "over: phase linearity, centering and the pre-ringing that follows "
                        + "it, taps and latency, the window and the sample rate are all set "
                        + "here, from scratch. The file's own levels are kept as they are, so "
                        + "0 dB on the curve means the filter did nothing there; Normalize "
                        + "sets the output if you want the result referenced to 0 dBFS, and "
                        + "the export check warns about clipping. None of this is a "
                        + "recommendation: a filter may have been linear phase because it had "
                        + "to be, and only you know whether it did.",
                symmetric ? "linear phase (symmetric taps)"
                        : "not symmetric — minimum or mixed phase",
                peakIndex, taps, centeringText(peakIndex, taps),
                1000.0 * peakIndex / sourceRateHz);
    }

    /** Where the peak sits, in words. */
    static String centeringText(int peakIndex, int taps) {
        if (taps <= 1) return "single sample";
        double fraction = (double) peakIndex / (taps - 1);
        if (fraction <= 0.02) return "at the start";
        if (Math.abs(fraction - 0.5) <= CENTRED_TOLERANCE) return "centred";
        // Elsewhere: the peak's position as a percentage of the length.
        return Math.round(fraction * 100) + "% in";
    }

    static String formatHz(double hz) {
        if (hz >= 1000) return formatKHz(hz);
        return trimZeros(String.format(Locale.ROOT, "%.1f", hz)) + " Hz";
    }

    static String formatKHz(double hz) {
        return trimZeros(String.format(Locale.ROOT, "%.2f", hz / 1000)) + " kHz";
    }

    /** One decimal, with a typographic minus for negative values. */
    static String formatDB(double v) {
        return String.format(Locale.ROOT, "%.1f", v).replace('-', '−');
    }

    /** "1.4", "2" — the factor the frequency-resolution note reports. */
    static String formatFactor(double factor) {
        return trimZeros(String.format(Locale.ROOT, "%.1f", factor));
    }

    private static String trimZeros(String decimal) {
        if (decimal.indexOf('.') < 0) return decimal;
        int end = decimal.length();
        while (end > 0 && decimal.charAt(end - 1) == '0') end--;
        if (end > 0 && decimal.charAt(end - 1) == '.') end--;
        return decimal.substring(0, end);
    }

    private static <T> StringConverter<T> converter(Function<T, String> fmt) {
        return new StringConverter<>() {
            @Override public String toString(T v) { return v == null ? "" : fmt.apply(v); }
            @Override public T fromString(String s) { return null; }
        };
    }

}
