package nu.jaldavel.firdesign.ui;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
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
 * Imports an existing FIR filter, from a coefficient text file or a WAV
 * impulse, and rebuilds it as this project's magnitude correction.
 *
 * <p>Only the magnitude carries over: phase, centering and pre-ringing, taps,
 * latency, window and sample rate are set by the project. A file's smoothing
 * is never inherited; the chosen one is applied to the import.</p>
 *
 * <p>A coefficient text file carries no sample rate, so the user has to pick
 * one. The picker defaults to a WAV's header rate when there is one.</p>
 */
public final class FilterImportDialog {

    /**
     * The resolutions offered, in points per octave.
     */
    private static final List<Integer> RESOLUTIONS = List.of(24, 48, 96, 192);
    /** Default resolution in points per octave. */

    private static final int DEFAULT_RESOLUTION = 96;

    /** The smoothing choices; the first, off, is the default. */
    private static final List<Smoothing> SMOOTHINGS = List.of(
            Smoothing.off(),
            Smoothing.fraction(24.0),
            Smoothing.fraction(12.0),
            Smoothing.fraction(6.0),
            Smoothing.fraction(3.0));

    /** How many times coarser than the original's the project's frequency
     *  resolution may get before the tap-length note speaks. */
    private static final double COARSER_FACTOR = 1.5;

    /** Crest factor (peak |h| over rms |h|) below which the taps may not be
     *  an impulse response. Used with {@link #PLAUSIBLE_TAIL_FRACTION} by
     *  {@link #plausibilityNote} — both conditions must hold. */
    private static final double PLAUSIBLE_CREST = 3.0;

    /** Share of the energy in the final quarter of the taps above which the
     *  taps may not be an impulse response. */
    private static final double PLAUSIBLE_TAIL_FRACTION = 0.05;

    /** How close to the start or to the midpoint, as a fraction of the
     *  length, the peak has to be for {@code centeringText} to call it at the
     *  start or centred. */
    private static final double CENTRED_TOLERANCE = 0.02;

    /** The read of the file, kept across channel switches so analysis reruns
     *  per channel without re-reading. */
    record Source(float[][] channels, String readAs, int skippedLines,
                  Integer headerRate, boolean channelsIdentical) {

        /**
         * A text read is one channel with no header rate; a single channel counts as identical.
         */
        static Source of(ImpulseImport.TextRead text) {
            return new Source(new float[][] { text.taps() }, layoutText(text.layout()),
                    text.skippedLines(), null, true);
        }

        static Source of(ImpulseImport.WavRead wav) {
            // A WAV read has no skipped lines and keeps its header rate, which later becomes the
            // rate picker's default.
            return new Source(wav.channels(), wav.encoding() + " WAV",
                    0, wav.sampleRate(), wav.channelsIdentical());
        }

        int channelCount() { return channels.length; }
    }

    private final DesignModel model;
    private final String fileName;
    private final Source source;

    private final ComboBox<Integer> channelBox = new ComboBox<>();
    private final ComboBox<Integer> rateBox = new ComboBox<>();
    private final ComboBox<Integer> resolutionBox = new ComboBox<>();
    private final ComboBox<Smoothing> smoothingBox = new ComboBox<>();
    private final Label summaryLabel = new Label();
    private final VBox notesBox = new VBox(6);

    private FilterImport.Spectrum spectrum;
    private double crestFactor;
    private double tailEnergyFraction;
    private FilterImport.Result result;
    private final BooleanProperty importable = new SimpleBooleanProperty(false);

    private FilterImportDialog(DesignModel model, String fileName, Source source) {
        this.model = model;
        this.fileName = fileName;
        this.source = source;
        // Channel 0 is analysed here so a file that cannot be analysed fails inside show()'s try
        // block, before any dialog appears.
        analyseChannel(0);
    }

    /** Import one filter file: a file picker, a read and analysis, then the
     *  dialog. A failure to read or analyse the file is reported through the
     *  model's error message instead. */
    public static void show(DesignModel model, Window owner) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Import filter");
        chooser.getExtensionFilters().setAll(
                new FileChooser.ExtensionFilter("FIR filters (.txt, .wav)", "*.txt", "*.TXT", "*.wav", "*.WAV"),
                new FileChooser.ExtensionFilter("FIR coefficients (.txt)", "*.txt", "*.TXT"),
                new FileChooser.ExtensionFilter("WAV impulse (.wav)", "*.wav", "*.WAV"));
        // null when the chooser is cancelled, in which case nothing changes.
        File file = chooser.showOpenDialog(owner);
        if (file == null) {
            return;
        }
        Path path = file.toPath();
        String fileName = path.getFileName().toString();
        // Clears an earlier message so only this file's outcome is shown.
        model.errorMessageProperty().set(null);
        FilterImportDialog dialog;
        try {
            dialog = new FilterImportDialog(model, fileName, read(path));
        } catch (FIRError e) {
            model.errorMessageProperty().set(readFailureMessage(e, fileName));
            return;
        } catch (RuntimeException | OutOfMemoryError e) {
            // FIRError is the reader's only foreseen failure; anything else
            // is reported too, rather than left to the uncaught handler.
            model.errorMessageProperty().set(unexpectedFailureMessage(e, fileName));
            return;
        }
        dialog.present(owner);
    }

    /** A .wav file is read as a WAV impulse; everything else as coefficients. */
    static Source read(Path path) {
        return isWav(path)
                ? Source.of(ImpulseImport.readWav(path))
                : Source.of(ImpulseImport.readText(path));
    }

    /** The reader is chosen by the file extension alone. */
    static boolean isWav(Path path) {
        // Case-insensitive under Locale.ROOT, so ".WAV" matches whatever the default locale.
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".wav");
    }

    // ---------------------------------------------------------------------
    // Presentation
    // ---------------------------------------------------------------------

    private void present(Window owner) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Import filter");
        dialog.setHeaderText("Rebuild an existing FIR filter in this project");
        dialog.setResizable(true);
        if (owner != null) {
            dialog.initOwner(owner);
        }
        ButtonType importType = new ButtonType("Import", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(importType, ButtonType.CANCEL);

        // Offers the file's header rate even when the project menu lacks it.
        rateBox.getItems().setAll(rateChoices(source.headerRate()));
        // Same labels as the project's Rate control.
        rateBox.setConverter(SettingsBar.sampleRateConverter());
        rateBox.setPromptText("Pick the rate the file was made at");
        rateBox.setMaxWidth(Double.MAX_VALUE);
        // Only a WAV preselects a rate. A text file starts empty, which leaves Import disabled
        // until a rate is picked.
        if (source.headerRate() != null) {
            rateBox.setValue(source.headerRate());
        }
        // Import is enabled only while the current settings give an
        // importable result.
        dialog.getDialogPane().lookupButton(importType)
                .disableProperty().bind(importable.not());

        for (int c = 0; c < source.channelCount(); c++) {
            channelBox.getItems().add(c);
        }
        channelBox.setConverter(converter(c -> "Channel " + (c + 1) + " of " + source.channelCount()));
        // Set before the listeners below are added, so channel 0, already analysed in the
        // constructor, is not analysed again.
        channelBox.setValue(0);
        channelBox.setMaxWidth(Double.MAX_VALUE);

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

        // Listeners are attached only after every box has its starting value; refresh() then runs
        // once by hand.
        channelBox.valueProperty().addListener((obs, o, channel) -> {
            try {
                analyseChannel(channel);
            } catch (RuntimeException | OutOfMemoryError e) {
                // A failed channel analysis clears the readout and disables
                // Import instead of taking the dialog down.
                spectrum = null;
                result = null;
                importable.set(false);
                summaryLabel.setText(unexpectedFailureMessage(e, fileName));
                notesBox.getChildren().clear();
                return;
            }
            refresh();
        });
        rateBox.valueProperty().addListener((obs, o, v) -> refresh());
        resolutionBox.valueProperty().addListener((obs, o, v) -> refresh());
        smoothingBox.valueProperty().addListener((obs, o, v) -> refresh());
        refresh();

        ScrollPane readout = new ScrollPane(new VBox(8, summaryLabel, notesBox));
        readout.setFitToWidth(true);
        readout.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        readout.setPrefViewportHeight(230);
        // Let the dialog's own background show through the scroll pane.
        readout.setStyle("-fx-background: transparent; -fx-background-color: transparent;");

        VBox content = new VBox(10, name);
        // The channel picker appears only for files with several channels.
        if (source.channelCount() > 1) {
            content.getChildren().add(PanelKit.labeled("Channel", channelBox));
        }
        content.getChildren().addAll(
                PanelKit.labeled("Sample rate", rateBox),
                PanelKit.labeled("Resolution", resolutionBox),
                PanelKit.labeled("Smoothing", smoothingBox),
                new Separator(),
                readout);
        content.setPadding(new Insets(6, 4, 4, 4));
        content.setPrefWidth(500);
        dialog.getDialogPane().setContent(content);

        // Cancel and closing the window both count as not importing.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != importType) {
            return;
        }
        // Import is disabled while there is no usable result; this keeps the import from running
        // on one regardless.
        if (result == null || !result.hasData()) {
            return;
        }
        // Asked only after the dialog has closed. Declining leaves the project unchanged.
        if (!confirmBeforeImport(owner)) {
            return; // the dialog closes too; the file is one Import away.
        }
        model.importFilter(importName(fileName, channelBox.getValue(), source.channelCount()),
                rateBox.getValue(), result);
    }

    /** The imported filter's name: the file name, with the channel appended
     *  when the file has several. */
    static String importName(String fileName, int channel, int channelCount) {
        // Channels are shown counting from 1: index 1 of a two-channel "x.wav" gives "x.wav
        // (channel 2)".
        return channelCount > 1 ? fileName + " (channel " + (channel + 1) + ")" : fileName;
    }

    /** The picker's offers: the project's rate menu plus the file's own rate,
     *  in sorted position, when it is not on the menu — so the header default
     *  is always among the choices. A null header adds nothing. */
    static List<Integer> rateChoices(Integer headerRate) {
        // Works on a copy so the shared menu list is never changed; sort(null) restores ascending
        // order after the append.
        ArrayList<Integer> rates = new ArrayList<>(SettingsBar.SAMPLE_RATES);
        if (headerRate != null && !rates.contains(headerRate)) {
            rates.add(headerRate);
            rates.sort(null);
        }
        return rates;
    }

    // ---------------------------------------------------------------------
    // Analysis and the honesty notes
    // ---------------------------------------------------------------------

    private void analyseChannel(int channel) {
        // channel is an index from 0 to channelCount − 1, as offered by channelBox.
        float[] taps = source.channels()[channel];
        spectrum = FilterImport.spectrum(taps);
        // Crest factor and tail share depend only on the taps, so they are computed once per
        // channel, not on every refresh.
        crestFactor = crestFactor(taps);
        tailEnergyFraction = tailEnergyFraction(taps);
    }

    private void refresh() {
        // spectrum is null only after a failed channel analysis.
        if (spectrum == null) {
            return; // the channel handler already set empty state
        }
        String file = fileSummary(spectrum.taps(), source.readAs(), source.skippedLines(),
                spectrum.symmetric(), spectrum.peakIndex());
        Integer rate = rateBox.getValue();
        if (rate == null) {
            // No rate picked yet, so no fit has run.
            result = null;
            importable.set(false);
            summaryLabel.setText(file);
            // 88.2 / 96 = 0.919, so each frequency reads about 8.1 % low.
            notesBox.getChildren().setAll(note(
                    "A coefficient file carries no sample rate, and a wrong one leaves no trace: "
                    + "read a 96 kHz filter as 88.2 kHz and every frequency lands about 8 % low, "
                    + "on a curve that still looks like a filter. Pick the rate the file was made at.",
                    true));
            return;
        }

        result = FilterImport.analyze(spectrum, rate, resolutionBox.getValue(), smoothingBox.getValue());
        // An empty fit also clears result, so neither Import nor the later import path sees a
        // result to use.
        if (!result.hasData()) {
            notesBox.getChildren().setAll(note(result.emptyReason(rate), true));
            summaryLabel.setText(file);
            // Nothing to import at these settings.
            result = null;
            importable.set(false);
            return;
        }
        importable.set(true);
        summaryLabel.setText(file + " · " + analysisSummary(spectrum.peakIndex(), rate,
                result.usableLowHz(), result.minDB(), result.maxDB()));

        rebuildNotes(rate);
    }

    /** The notes, read against the project's current sample rate and tap
     *  count. */
    private void rebuildNotes(double sourceRateHz) {
        DesignSettings project = model.settings();
        ArrayList<Node> rendered = new ArrayList<>();
        // Notes render in this order, and only the first two are warnings. A null from a builder
        // means that note does not apply.
        add(rendered, plausibilityNote(crestFactor, tailEnergyFraction), true);
        add(rendered, headerRateNote(source.headerRate(), sourceRateHz), true);
        add(rendered, channelNote(source.channelCount(), source.channelsIdentical()), false);
        add(rendered, rateMismatchNote(sourceRateHz, project.sampleRate()), false);
        add(rendered, heldFlatNote(sourceRateHz, project.sampleRate()), false);
        add(rendered, tapLengthNote(spectrum.taps(), sourceRateHz, project.taps(), project.sampleRate()), false);
        add(rendered, tapCeilingNote(spectrum.taps(), spectrum.fftSize()), false);
        add(rendered, chartFrameNote(result.minDB(), result.maxDB()), false);
        add(rendered, realizationNote(spectrum.symmetric(), spectrum.peakIndex(), spectrum.taps(), sourceRateHz), false);
        notesBox.getChildren().setAll(rendered);
    }

    private static void add(List<Node> into, String text, boolean warning) {
        if (text != null) {
            into.add(note(text, warning));
        }
    }

    private static Label note(String text, boolean warning) {
        Label label = new Label((warning ? "⚠ " : "· ") + text);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setStyle(warning ? "-fx-text-fill: #d98326;" : "-fx-text-fill: -fx-mid-text-color;");
        return label;
    }

    /** Asks before an import discards an existing correction curve or
     *  Auto-EQ work; true when there is nothing to discard or the user
     *  confirms. */
    private boolean confirmBeforeImport(Window owner) {
        String what = whatAnImportWouldDiscard(model);
        if (what == null) {
            return true;
        }
        return confirmReplace(owner,
                "Replace the current correction with the imported filter?",
                what + " will be discarded, and " + fileName
                        + " takes the magnitude correction slot. It holds one "
                        + "correction from one source — they are alternatives, "
                        + "not layers.");
    }

    /** What an import would discard, or null when nothing: a correction curve
     *  that was not itself imported, and Auto-EQ bands holding work. */
    static String whatAnImportWouldDiscard(DesignModel model) {
        // A curve that came from an earlier import is replaced without asking; only other sources
        // and Auto-EQ work count.
        boolean curve = model.correction() != null
                && model.correctionSource() != CorrectionSource.IMPORTED;
        boolean bands = autoEQBandsHoldWork(model);
        if (!curve && !bands) {
            return null;
        }
        return curve && bands ? "The correction curve in the slot and the fitted Auto-EQ bands"
                : curve ? "The correction curve in the slot" : "The fitted Auto-EQ bands";
    }

    /** Bank 7 holds work when it is not bypassed, or when any of its bands is
     *  enabled. */
    private static boolean autoEQBandsHoldWork(DesignModel model) {
        BankModel bank = model.banks().get(DesignModel.AUTO_EQ_BANK_INDEX);
        // Not being bypassed counts as work even with every band disabled.
        if (!bank.bypassed.get()) {
            return true;
        }
        for (BandModel band : bank.bands()) {
            if (band.enabled.get()) {
                return true;
            }
        }
        return false;
    }

    /** A confirmation offering Replace and Cancel; true only when Replace is
     *  chosen. */
    static boolean confirmReplace(Window owner, String question, String detail) {
        ButtonType replace = new ButtonType("Replace", ButtonBar.ButtonData.OK_DONE);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, detail, replace, ButtonType.CANCEL);
        alert.setTitle("FIRDesign");
        alert.setHeaderText(question);
        alert.getDialogPane().setPrefWidth(440);
        if (owner != null) {
            alert.initOwner(owner);
        }
        // Closing the alert counts as Cancel.
        return alert.showAndWait().orElse(ButtonType.CANCEL) == replace;
    }

    // ---------------------------------------------------------------------
    // Text
    // ---------------------------------------------------------------------

    static String fileSummary(int taps, String layout, int skippedLines, boolean symmetric, int peakIndex) {
        StringBuilder text = new StringBuilder();
        text.append(taps).append(" taps, ").append(layout);
        if (skippedLines > 0) {
            text.append(" · ").append(skippedLines).append(skippedLines == 1 ? " line skipped" : " lines skipped");
        }
        text.append(symmetric ? " · symmetric, peak at " : " · not symmetric, peak at ")
                .append(peakIndex)
                .append(symmetric ? " (linear phase)" : " (minimum or mixed phase)");
        return text.toString();
    }

    static String analysisSummary(int peakIndex, double sourceRateHz,
                                  double usableLowHz, double minDB, double maxDB) {
        // Pre-response is the peak's delay: a peak at sample 4800 at 96 kHz gives 50.0 ms.
        return String.format(Locale.ROOT,
                "%.1f ms pre-response · usable from %s · %s … %s dB",
                1000.0 * peakIndex / sourceRateHz,
                formatHz(usableLowHz), formatDB(minDB), formatDB(maxDB));
    }

    /** Where the original's peak sits: at the start, centred, or a percentage
     *  of the way in. */
    static String centeringText(int peakIndex, int taps) {
        // Also keeps the fraction below from dividing by zero.
        if (taps <= 1) {
            return "single sample";
        }
        // The peak's position from first to last tap. With 4096 taps, peak 40 gives 0.0098 ("at
        // the start"), peak 2047 gives 0.4999 ("centred"), and peak 1000 gives 0.244 ("24% in").
        double fraction = (double) peakIndex / (taps - 1);
        if (fraction <= CENTRED_TOLERANCE) {
            return "at the start";
        }
        if (Math.abs(fraction - 0.5) <= CENTRED_TOLERANCE) {
            return "centred";
        }
        return Math.round(fraction * 100) + "% in";
    }

    /** The original's phase, peak position and pre-response, and what does
     *  and does not carry over to the rebuild. Always shown. */
    static String realizationNote(boolean symmetric, int peakIndex, int taps, double sourceRateHz) {
        return String.format(Locale.ROOT,
                "The original was %s, peak at sample %d of %d (%s), %.1f ms of pre-response "
                + "— Design check grades what the rebuild lands on, so that figure is there "
                + "to compare against, not a target. Only the magnitude carries over: phase "
                + "linearity, centering and the pre-ringing that follows it, taps and "
                + "latency, the window and the sample rate are all set here, from scratch. "
                + "The file's own levels are kept as they are, so 0 dB on the curve means "
                + "the filter did nothing there; Normalize sets the output if you want the "
                + "result referenced to 0 dBFS, and the export check warns about clipping. "
                + "None of this is a recommendation: a filter may have been linear phase "
                + "because it had to be, and only you know whether it did.",
                symmetric ? "linear phase (symmetric taps)" : "not symmetric — minimum or mixed phase",
                peakIndex, taps, centeringText(peakIndex, taps),
                1000.0 * peakIndex / sourceRateHz);
    }

    /** The file is read at the rate the user picks, and the project designs
     *  at its own; the curve carries frequencies in Hz, so the conversion is
     *  no loss. Only content above the project's own Nyquist is out of reach,
     *  and that is said when it applies. */
    static String rateMismatchNote(double sourceRateHz, double projectRateHz) {
        if (sourceRateHz == projectRateHz) {
            return null;
        }
        String note = "Read at " + formatKHz(sourceRateHz) + ", designed at "
                + formatKHz(projectRateHz)
                + ". The curve is frequencies in Hz and carries no rate of its own, so "
                + "this is the conversion working, not a loss.";
        // Only a downward conversion loses anything: the content above the project's Nyquist.
        if (sourceRateHz > projectRateHz) {
            note += " Nothing above the project's " + formatKHz(projectRateHz / 2)
                    + " Nyquist is reachable.";
        }
        return note;
    }

    /** The file only has data up to {@code sourceRateHz / 2}; above that the
     *  last value is held flat up to the project's Nyquist. Silent when the
     *  project's rate does not exceed the source's. */
    static String heldFlatNote(double sourceRateHz, double projectRateHz) {
        // Equal rates are silent too; only a project rate above the source's leaves a band without
        // data.
        if (sourceRateHz >= projectRateHz) {
            return null;
        }
        return "No information above " + formatKHz(sourceRateHz / 2) + "; the last value is "
                + "held flat above it, up to the project's " + formatKHz(projectRateHz / 2)
                + " Nyquist. Nothing is tapered automatically — whether that is right "
                + "depends on the filter.";
    }

    /** Advises when the project's frequency resolution (its rate over its
     *  taps) is at least {@link #COARSER_FACTOR} times coarser than the
     *  original's, and how many taps would match it. */
    static String tapLengthNote(int sourceTaps, double sourceRateHz, int projectTaps, double projectRateHz) {
        // Any non-positive input makes the ratio meaningless, so no note is given.
        if (sourceTaps <= 0 || projectTaps <= 0 || sourceRateHz <= 0 || projectRateHz <= 0) {
            return null;
        }
        // The taps the project would need for the same spacing in Hz. For 65536 taps at 48 kHz
        // against a 16384-tap project at 96 kHz, equivalent is 131072 and coarser is 8, i.e. 0.7
        // Hz against 5.9 Hz.
        long equivalent = Math.round(sourceTaps * projectRateHz / sourceRateHz);
        double coarser = (double) equivalent / projectTaps;
        // Anything under 1.5 times coarser stays silent.
        if (coarser < COARSER_FACTOR) {
            return null;
        }
        return String.format(Locale.ROOT,
                "The original resolves to %s; this project, at %d taps and %s, resolves to "
                + "%s — about %s× coarser. Matching the original would take about %d taps "
                + "here%s. Advice only — nothing here changes the project.",
                formatHz(sourceRateHz / sourceTaps), projectTaps, formatKHz(projectRateHz),
                formatHz(projectRateHz / projectTaps), formatFactor(coarser),
                equivalent,
                equivalent > maxSelectableTaps()
                        ? String.format(Locale.ROOT,
                                " — more than the %d the Taps setting offers, so some of the "
                                + "difference stays", maxSelectableTaps())
                        : "");
    }

    /** The largest tap count the Taps setting offers. */
    private static int maxSelectableTaps() {
        // Relies on TAP_COUNTS ending with its largest entry.
        return SettingsBar.TAP_COUNTS.getLast().intValue();
    }

    /** Said only for files longer than 262144 taps: whether the analysis
     *  transform covered all of them, and that the Taps setting cannot match
     *  them. */
    static String tapCeilingNote(int sourceTaps, int fftSize) {
        if (sourceTaps <= DesignSettings.MAX_TAPS) {
            return null;
        }
        // An fftSize of at least the tap count means every tap was transformed; otherwise the taps
        // past fftSize are missing from the curve.
        if (sourceTaps <= fftSize) {
            return String.format(Locale.ROOT,
                    "The original has %d taps. All of them were analysed — nothing was "
                    + "left out — but the Taps setting here goes no higher than %d.",
                    sourceTaps, maxSelectableTaps());
        }
        return String.format(Locale.ROOT,
                "The original has %d taps, but the analysis transforms the first %d "
                + "— the remaining %d are not in this curve. The Taps setting here also "
                + "goes no higher than %d.",
                sourceTaps, fftSize,
                sourceTaps - fftSize, maxSelectableTaps());
    }

    /** Warns when the taps look more like a column of dB values than an
     *  impulse response. Both a low crest factor and a large tail share are
     *  required, and nothing is refused on the guess. */
    static String plausibilityNote(double crestFactor, double tailEnergyFraction) {
        // Both tests must hold, so a smooth but front-loaded response, or a spiky one with a heavy
        // tail, passes silently.
        if (crestFactor < PLAUSIBLE_CREST && tailEnergyFraction > PLAUSIBLE_TAIL_FRACTION) {
            return "This does not look like an impulse response; it may be a single column of "
                    + "dB values rather than coefficients. Nothing is refused on that guess — "
                    + "read the curve against what you expect before using it.";
        }
        return null;
    }

    /** Peak |h| over rms |h|; 0 for empty or all-zero taps. */
    static double crestFactor(float[] taps) {
        double peak = 0;
        double sumSquares = 0;
        for (float v : taps) {
            peak = Math.max(peak, Math.abs(v));
            sumSquares += (double) v * v;
        }
        // The loop does nothing on empty input; this check keeps the division below from being
        // 0/0.
        if (taps.length == 0) {
            return 0;
        }
        double rms = Math.sqrt(sumSquares / taps.length);
        return rms > 0 ? peak / rms : 0;
    }

    /** Fraction of the energy in the final quarter of the taps; 0 when there
     *  is no energy at all. */
    static double tailEnergyFraction(float[] taps) {
        double total = 0;
        double tail = 0;
        // The tail is the last n/4 taps, rounded down: 10 taps gives indices 8 and 9. Under 4 taps
        // the tail is empty and the share is 0.
        int from = taps.length - taps.length / 4;
        for (int i = 0; i < taps.length; i++) {
            double energy = (double) taps[i] * taps[i];
            total += energy;
            if (i >= from) {
                tail += energy;
            }
        }
        return total > 0 ? tail / total : 0;
    }

    /** Said when the curve reaches past the largest Filter preset, which is
     *  taken from {@link MagScales#FILTER_PRESETS}; tells how to see all of it
     *  in the chart. The view itself is not changed. */
    static String chartFrameNote(double minDB, double maxDB) {
        // Relies on FILTER_PRESETS ending with its largest value.
        double preset = MagScales.FILTER_PRESETS[MagScales.FILTER_PRESETS.length - 1];
        // The half-width in dB of the widest Filter scale, used both in the test and in the text.
        double widest = 120.0;
        double reach = Math.max(-minDB, maxDB);
        // Written as a negated test so a NaN reach also gives no note.
        if (!(reach > preset)) {
            return null;
        }
        // When both sides pass the preset, the whole span is given; otherwise only the side that
        // passes it.
        String where = minDB < -preset && maxDB > preset
                ? String.format(Locale.ROOT, "The curve spans %s dB to %s dB",
                        formatDB(minDB), formatDB(maxDB))
                : String.format(Locale.ROOT, "The curve reaches %s dB",
                        formatDB(minDB < -preset ? minDB : maxDB));
        String how = reach <= widest
                ? "scroll out in the chart's left label strip to see all of it"
                : String.format(Locale.ROOT,
                        "the widest Filter scale shows ±%d dB about 0 dB, so scroll "
                        + "out in the chart's left label strip and drag it to bring "
                        + "the part you need into view",
                        (int) widest);
        return String.format(Locale.ROOT,
                "%s, past the largest Filter preset (±%d dB) — %s. The view is not "
                + "changed here.",
                where, (int) preset, how);
    }

    static String formatKHz(double hz) {
        // Two decimals with trailing zeros dropped: 44100 gives "44.1 kHz" and 48000 gives "48
        // kHz".
        return trimZeros(String.format(Locale.ROOT, "%.2f", hz / 1000.0)) + " kHz";
    }

    static String formatHz(double hz) {
        // From 1000 Hz up, the value is given in kHz: 1500 gives "1.5 kHz", while 0.732 gives "0.7
        // Hz".
        if (hz >= 1000.0) {
            return formatKHz(hz);
        }
        return trimZeros(String.format(Locale.ROOT, "%.1f", hz)) + " Hz";
    }

    static String formatDB(double v) {
        // A real minus sign, never a hyphen.
        return String.format(Locale.ROOT, "%.1f", v).replace('-', '−');
    }

    /** A factor with one decimal place and no dangling zero: 2.0 renders as
     *  "2". Same convention as {@link #formatKHz}. */
    static String formatFactor(double factor) {
        return trimZeros(String.format(Locale.ROOT, "%.1f", factor));
    }

    private static String trimZeros(String decimal) {
        // Without a decimal point there is nothing to trim, so "100" keeps its zeros.
        if (decimal.indexOf('.') < 0) {
            return decimal;
        }
        int end = decimal.length();
        while (end > 0 && decimal.charAt(end - 1) == '0') {
            end--;
        }
        // A bare trailing point goes too, so "2.0" becomes "2".
        if (end > 0 && decimal.charAt(end - 1) == '.') {
            end--;
        }
        return decimal.substring(0, end);
    }

    static String layoutText(ImpulseImport.Layout layout) {
        // No default: a new layout does not compile until it is worded here.
        return switch (layout) {
            case ONE_PER_LINE -> "one per line";
            case INDEX_AND_VALUE -> "index + value";
            case FLAT_LIST -> "a flat list";
        };
    }

    /** Words for a failure the reader reports: prose for the kinds named
     *  here, otherwise the error's detail, or the file name when there is
     *  none. */
    static String readFailureMessage(FIRError e, String fileName) {
        String problem = switch (e.kind()) {
            case NO_DATA_ROWS -> fileName + " holds nothing numeric — every line was a remark, "
                    + "a header or something else, so there was no coefficient to read. A file "
                    + "saved as UTF-16 or another wide encoding reads this way too.";
            case NON_FINITE_IMPULSE -> fileName + " holds a coefficient that is not a finite "
                    + "number — a NaN, an infinity, or a value beyond single precision — so it "
                    + "cannot be analysed as an impulse response.";
            // Other kinds fall back to the error's own detail, then to the bare file name.
            default -> e.detail() != null ? e.detail() : fileName;
        };
        return "Couldn't read the filter: " + problem;
    }

    /** Words for any failure the reader did not foresee, naming the file and
     *  the exception. */
    static String unexpectedFailureMessage(Throwable e, String fileName) {
        // Running out of memory is worded as a size problem instead of by class name.
        if (e instanceof OutOfMemoryError) {
            return "Couldn't read the filter: " + fileName + " is too large to analyse in "
                    + "the memory available. Nothing was imported.";
        }
        return "Couldn't read the filter: reading " + fileName + " failed unexpectedly ("
                + e.getClass().getSimpleName()
                + (e.getMessage() != null ? ": " + e.getMessage() : "")
                + "). Nothing was imported.";
    }

    /** Warns when the chosen rate differs from the file header's rate, and
     *  by how much every frequency moves. The user's rate is never
     *  overridden. */
    static String headerRateNote(Integer headerRateHz, double sourceRateHz) {
        // The Integer is unboxed and compared as a double, so 96000 against 96000.0 counts as
        // equal.
        if (headerRateHz == null || headerRateHz == sourceRateHz) {
            return null;
        }
        // The percentage shift: a header of 96000 read at 88200 gives −8.125, shown as "8.1 %
        // lower".
        double shift = 100.0 * (sourceRateHz / headerRateHz - 1.0);
        return String.format(Locale.ROOT,
                "The file's header says %s; reading it at %s moves every frequency %s %% %s. "
                + "That is right only if the header is wrong.",
                formatKHz(headerRateHz), formatKHz(sourceRateHz),
                formatFactor(Math.abs(shift)), shift < 0 ? "lower" : "higher");
    }

    /** Several channels, one imported: says whether the choice matters. */
    static String channelNote(int channelCount, boolean identical) {
        if (channelCount <= 1) {
            return null;
        }
        return identical
                ? "All " + channelCount + " channels carry the same filter, so the channel "
                    + "choice does not matter."
                : "The " + channelCount + " channels carry different filters, and only the "
                    + "chosen one is imported — check that it is the one you mean.";
    }

    private static <T> StringConverter<T> converter(Function<T, String> fmt) {
        return new StringConverter<T>() {
            @Override
            public String toString(T v) {
                // A null value renders as empty text.
                return v == null ? "" : fmt.apply(v);
            }

            @Override
            public T fromString(String s) {
                // These combo boxes are not editable, so only toString is used and nothing is
                // parsed.
                return null;
            }
        };
    }
}
