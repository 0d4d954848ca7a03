package nu.jaldavel.firdesign.ui;

import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.core.DesignSettings;
import nu.jaldavel.firdesign.core.ExpertSettings;
import nu.jaldavel.firdesign.core.Limits;
import nu.jaldavel.shared.WindowType;
import nu.jaldavel.shared.ui.HelpWindow;

/**
 * A row of small control groups for the design settings.
 * Edits call {@code model.setSettings(...)}; settings changes made elsewhere flow back
 * into the controls.
 */
public final class SettingsBar extends HBox {

    private final DesignModel model;

    /** True while we pull values from the model — suppresses echo-back loops. */
    private boolean syncing;

    /** The synthetic "auto" entry of the window picker. Selecting it turns on the model's
     *  auto-window; choosing any concrete {@link WindowType} turns auto-window off and pins
     *  that window instead. */
    private static final String AUTO_WINDOW = "Auto";

    /** Within this fraction of an endpoint, the alpha slider snaps to pure linear/minimum. */
    private static final double PHASE_SNAP = 0.02;

    // Controls
    private final ComboBox<Integer> sampleRate = new ComboBox<>();
    private final ComboBox<Integer> taps = new ComboBox<>();
    private final Slider alpha = new Slider(0, 1, 0.5);
    private final ComboBox<String> window = new ComboBox<>();
    private final TextField kaiser = new TextField();
    private final Slider centering = new Slider(0, 1, 0.5);
    private final ToggleButton autoCenter = new ToggleButton("Auto");
    private final ComboBox<Integer> optimization = new ComboBox<>();
    private final TextField gain = new TextField();
    private final Button normalize = new Button("Normalize");
    // The Kaiser stopband box is built once and only shown for the Kaiser window.
    private HBox kaiserBox;
    /** Slider track length, in px — wide by default, shorter in compact form. */
    private final double sliderWidth;
    /** Default slider track length, in px. */
    static final double SLIDER_PX = 100;
    /** Slider track length in compact form, in px. */
    static final double COMPACT_SLIDER_PX = 84;
    /** Minimum height every group's control row shares, so the rows line up across groups. */
    static final double CONTROL_ROW_HEIGHT = 30;

    static final List<Integer> SAMPLE_RATES =
        List.of(44100, 48000, 88200, 96000, 176400, 192000);
    /** Tap counts offered, shared with {@link DesignSettings#TAP_COUNTS}. */
    static final List<Integer> TAP_COUNTS = DesignSettings.TAP_COUNTS;
    static final List<WindowType> OFFERED_WINDOWS = List.of(
        WindowType.RECTANGULAR, WindowType.HANN, WindowType.BLACKMAN,
        WindowType.TUKEY25, WindowType.KAISER);

    public SettingsBar(DesignModel model) {
        this(model, false);
    }

    /** {@code compact}: shorter sliders and tighter gaps. */
    public SettingsBar(DesignModel model, boolean compact) {
        this.model = model;
        this.sliderWidth = compact ? COMPACT_SLIDER_PX : SLIDER_PX;
        setSpacing(compact ? 6 : 10);
        setAlignment(Pos.TOP_LEFT);

        buildControls();
        getChildren().setAll(
            group("Sample rate", sampleRate),
            group("Taps", taps),
            phaseGroup(),
            windowGroup(),
            centeringGroup(),
            group("Optimization", optimization),
            outputGroup());

        // External settings changes flow back in.
        model.settingsProperty().addListener((o, oldS, newS) -> syncFromSettings(newS));
        // Result + expert changes re-evaluate the Normalize tint.
        model.resultProperty().addListener((o, oldR, r) -> {
            updateNormalizeTint();
            refreshAutoCenteringDisplay();
        });
        // Expert changes can flip checkOutputHeadroom, which decides whether the tint applies.
        model.expertProperty().addListener((o, oldE, e) -> updateNormalizeTint());
        // Auto-centering changed elsewhere updates the toggle here too.
        model.autoCenteringProperty().addListener((o, oldOn, on) -> onAutoCenteringChanged(on));
        // Auto-window changed elsewhere updates the picker here too.
        model.autoWindowProperty().addListener((o, oldOn, on) -> onAutoWindowChanged(on));

        // Set the toggle state without echoing it back into the model.
        syncing = true;
        autoCenter.setSelected(model.autoCentering());
        syncing = false;
        // Runs after the toggle is set. It reads autoWindow and autoCentering from the model, so
        // every control starts out matching the model.
        syncFromSettings(model.settings());
        // Replaces the slider value with the result's centering when auto-centering and a result
        // already exist.
        refreshAutoCenteringDisplay();
        updateNormalizeTint();
    }

    /** Auto-centering flipped: sync the toggle without bouncing back into the model, and
     *  update the slider's displayed value. */
    private void onAutoCenteringChanged(boolean on) {
        syncing = true;
        autoCenter.setSelected(on);
        syncing = false;
        if (on) {
            refreshAutoCenteringDisplay();
        } else {
            syncFromSettings(model.settings());   // back to the manual value, right away
        }
    }

    /** When auto-centering, the slider tracks the design's chosen centering rather than
     *  a stored manual value. */
    private void refreshAutoCenteringDisplay() {
        // With no design result yet, the slider keeps whatever value it had.
        if (model.autoCentering() && model.result() != null) {
            syncing = true;
            centering.setValue(model.result().settings().centering());
            syncing = false;
        }
    }

    /** Model's auto-window changed: sync the picker/Kaiser display to the model's mode. */
    private void onAutoWindowChanged(boolean on) {
        syncing = true;
        window.setValue(on ? AUTO_WINDOW : windowName(model.settings().window()));
        syncing = false;
        kaiserBoxVisible(!on && model.settings().window() == WindowType.KAISER);
    }

    private void buildControls() {
        sampleRate.getItems().setAll(SAMPLE_RATES);
        sampleRate.setConverter(sampleRateConverter());
        onValue(sampleRate, v -> apply(s -> s.withSampleRate(v.intValue())));

        taps.getItems().setAll(TAP_COUNTS);
        onValue(taps, v -> apply(s -> s.withTaps(v)));

        alpha.setPrefWidth(sliderWidth);
        alpha.setTooltip(new Tooltip("Phase realization: drag from linear (left) to minimum (right).\n"
            + "Linear: symmetric, adds latency + pre-ringing.\n"
            + "Minimum: causal, no pre-ringing."));
        alpha.valueProperty().addListener((o, old, v) -> {
            // The model stores the snapped value, so a drag to 0.99 records exactly 1 (minimum
            // phase), matching the readout.
            if (!syncing) apply(s -> s.withPhaseAlpha(snapAlpha(v.doubleValue())));
        });

        window.getItems().add(AUTO_WINDOW);
        for (WindowType w : OFFERED_WINDOWS) window.getItems().add(windowName(w));
        onValue(window, name -> {
            if (AUTO_WINDOW.equals(name)) {
                // Choosing Auto only flips the model flag; the stored window setting is left as it
                // was.
                model.setAutoWindow(true);
            } else {
                // Auto-window goes off before the write below, so the syncFromSettings it triggers
                // shows the pinned name rather than Auto.
                model.setAutoWindow(false);
                apply(s -> s.withWindow(windowFromName(name)));
            }
        });
        window.setTooltip(new Tooltip("Window applied to the FIR.\n"
            + "\"Auto\" lets the design pick a sensible window for your filters;\n"
            + "or pin one by hand."));

        kaiser.setPrefWidth(56);
        commitDouble(kaiser, () -> model.settings().kaiserStopbandDB(),
                     v -> apply(s -> s.withKaiserStopbandDB(v)), 0, Limits.KAISER_STOPBAND_MAX_DB);

        centering.setPrefWidth(sliderWidth);
        centering.valueProperty().addListener((o, old, v) -> {
            if (!syncing) apply(s -> s.withCentering(v.doubleValue()));
        });
        // A double-click resets manual centering to the middle (0.5).
        centering.setOnMouseClicked(e -> { if (e.getClickCount() == 2) apply(s -> s.withCentering(0.5)); });
        // Disabled while auto-centering, so the slider only displays the design's centering and
        // takes no manual edits.
        centering.disableProperty().bind(model.autoCenteringProperty());
        autoCenter.selectedProperty().addListener((o, old, on) -> {
            if (syncing) return;
            // Clearing snapshots the current (auto) centering to manual control first, so
            // toggling off doesn't snap back to the stored manual value.
            if (!on && model.result() != null) {
                apply(s -> s.withCentering(model.result().settings().centering()));
            }
            // Auto-centering is turned off only after the snapshot above is stored. The resync in
            // onAutoCenteringChanged then shows the snapshot, not the older manual value.
            model.setAutoCentering(on);
        });
        autoCenter.setTooltip(new Tooltip("Auto-center the impulse — the minimal centering for this design.\n"
            + "Toggle off to set centering by hand."));

        // Offered pass counts; 0 displays as "Off".
        optimization.getItems().setAll(0, 2, 4);
        optimization.setConverter(intConverter(v -> v == 0 ? "Off" : (v + " passes")));
        onValue(optimization, v -> apply(s -> s.withOptimizationPasses(v)));

        gain.setPrefWidth(56);
        commitDouble(gain, () -> model.settings().gainDB(),
                     v -> apply(s -> s.withGainDB(v)), -Limits.OUTPUT_GAIN_DB, Limits.OUTPUT_GAIN_DB);

        normalize.setOnAction(e -> model.normalizeGain());
    }

    private HBox phaseGroup() {
        Label readout = new Label();
        readout.setStyle("-fx-text-fill: -fx-mid-text-color; -fx-font-size: 11px;");
        readout.textProperty().bind(alpha.valueProperty().map(v -> {
            double a = snapAlpha(v.doubleValue());
            // 0 reads "Linear", 1 reads "Minimum", and 0.37 reads "37% min".
            return a <= 0 ? "Linear" : (a >= 1 ? "Minimum" : Math.round(a * 100) + "% min");
        }));
        return groupWithTitle(titleNode("Phase", "phase-modes", readout), alpha);
    }

    private HBox windowGroup() {
        kaiserBox = new HBox(4, controlLabel("Stopband dB"), kaiser);
        kaiserBox.setAlignment(Pos.CENTER_LEFT);
        // Toggled via visibility; managed ties its layout to the same flag
        // so it leaves no gap when hidden.
        kaiserBox.managedProperty().bind(kaiserBox.visibleProperty());
        return group("Window", "windows", window, kaiserBox);
    }

    private HBox centeringGroup() {
        Label pct = new Label();
        pct.setStyle("-fx-text-fill: -fx-mid-text-color; -fx-font-size: 11px;");
        // Mirror the readout in the title so the value is readable without hovering.
        pct.textProperty().bind(centering.valueProperty().map(v -> Math.round(v.doubleValue() * 100) + "%"));
        return groupWithTitle(titleNode("Centering", "centering", pct), centering, autoCenter);
    }

    private HBox outputGroup() {
        HBox gainBox = new HBox(4, controlLabel("Gain dB"), gain);
        gainBox.setAlignment(Pos.CENTER_LEFT);
        return group("Output", gainBox, normalize);
    }

    /** Pull a settings snapshot into the controls without echoing it back. */
    private void syncFromSettings(DesignSettings s) {
        syncing = true;
        sampleRate.setValue((int) s.sampleRate());
        taps.setValue(s.taps());
        alpha.setValue(s.phaseAlpha());
        window.setValue(model.autoWindow() ? AUTO_WINDOW : windowName(s.window()));
        // The stopband box shows only for a pinned Kaiser window. In auto mode it stays hidden
        // even if the stored window is Kaiser.
        kaiserBoxVisible(!model.autoWindow() && s.window() == WindowType.KAISER);
        // Skipped while the field has focus, so a settings change can't overwrite text being
        // typed. The field is reformatted when it commits.
        if (!kaiser.isFocused()) kaiser.setText(String.format(Locale.ROOT, "%.0f", s.kaiserStopbandDB()));
        // While auto-centering, the slider shows the design's centering, so the stored manual
        // value is not pushed into it.
        if (!model.autoCentering()) centering.setValue(s.centering());
        optimization.setValue(s.optimizationPasses());
        // Signed with one decimal: -3 shows as "-3.0" and 2 as "+2.0".
        if (!gain.isFocused()) gain.setText(String.format(Locale.ROOT, "%+.1f", s.gainDB()));
        syncing = false;
    }

    /** Snap alpha near the endpoints to exactly 0/1. */
    private static double snapAlpha(double a) {
        // PHASE_SNAP is 0.02. 0.015 becomes 0 and 0.985 becomes 1, while 0.02 and 0.98 stay as
        // they are.
        if (a < PHASE_SNAP) return 0;
        if (a > 1 - PHASE_SNAP) return 1;
        return a;
    }

    /** Show/hide the Kaiser stopband box; no-op until the box is built. When hidden, the
     *  bound {@code managedProperty} also drops the box's layout slot. */
    private void kaiserBoxVisible(boolean v) {
        if (kaiserBox != null) kaiserBox.setVisible(v);
    }

    /** Tints the {@code Normalize} button orange when {@link #normalizeNeedsAttention} says so. */
    private void updateNormalizeTint() {
        // An empty style drops the tint again.
        normalize.setStyle(normalizeNeedsAttention(
            model.expert(), model.filterPeakDb()) ? "-fx-base: #e0863c;" : "");
    }

    /** Whether {@link #updateNormalizeTint} colors the Normalize button orange: output
     *  headroom is checked (or there are no expert settings) and the filters' peak is above
     *  0.3 dB. Package-private so it is testable without building the JavaFX layout. */
    static boolean normalizeNeedsAttention(ExpertSettings expert, double filterPeakDb) {
        // Strictly above 0.3 dB. With no expert settings, a peak of 0.5 gives true, and a peak of
        // exactly 0.3 gives false.
        return (expert == null || expert.checkOutputHeadroom()) && filterPeakDb > 0.3;
    }

    /**
     * Every edit goes through here. Nothing is written while syncing, so values that
     * syncFromSettings pushes into the controls never come back as a new settings write. Each call
     * reads the model's current settings, so an edit changes only its own field on the latest
     * snapshot.
     */
    private void apply(UnaryOperator<DesignSettings> op) {
        if (syncing) return;
        model.setSettings(op.apply(model.settings()));
    }

    // ---- small layout helpers --------------------------------------------------

    private static HBox group(String title, Node... controls) {
        return group(title, null, controls);
    }

    private static HBox group(String title, String helpId, Node... controls) {
        return groupWithTitle(titleNode(title, helpId), controls);
    }

    /** The group's title: the label, with any {@code extra} nodes (a live readout) appended,
     *  plus a clickable {@code ?} help icon when {@code helpId} is non-null. */
    private static Node titleNode(String title, String helpId, Node... extra) {
        Label label = new Label(title);
        label.setStyle("-fx-text-fill: -fx-mid-text-color; -fx-font-size: 11px;");
        // With neither a help id nor extra nodes, the title is just the label.
        if (helpId == null && extra.length == 0) return label;  // no help / extra content → bare label
        HBox row = new HBox(4, label);
        row.getChildren().addAll(extra);   // labels trailing the title
        if (helpId != null) {
            Label q = new Label("?");           // short help icon
            q.setStyle("-fx-text-fill: -fx-accent; -fx-font-weight: bold; -fx-font-size: 11px; -fx-cursor: hand;");
            Tooltip.install(q, new Tooltip("Open help"));
            q.setOnMouseClicked(e -> HelpWindow.show(HelpContent.book(), helpId));
            row.getChildren().add(q);
        }
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private static HBox groupWithTitle(Node title, Node... controls) {
        // Center the controls vertically within their row.
        HBox controlRow = new HBox(6, controls);
        controlRow.setAlignment(Pos.CENTER_LEFT);
        controlRow.setMinHeight(CONTROL_ROW_HEIGHT);   // one shared floor → every group's row lines up
        VBox box = new VBox(1, title, controlRow);
        // Wrap the column so the group reads as one self-contained, left-anchored unit.
        HBox wrap = new HBox(box);
        wrap.setAlignment(Pos.CENTER_LEFT);
        return wrap;
    }

    private static Label controlLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: -fx-mid-text-color;");
        return l;
    }

    /** Attach a selection handler that ignores changes made while {@link #syncing}. */
    private <T> void onValue(ComboBox<T> combo, Consumer<T> action) {
        // A null value, such as from a cleared combo, is also ignored.
        combo.valueProperty().addListener((o, a, v) -> { if (!syncing && v != null) action.accept(v); });
    }

    /** Commit a numeric text field on Enter or focus loss, clamped to [lo, hi]; the field
     *  is then reformatted from {@code current} with one decimal place. */
    private void commitDouble(TextField tf, DoubleSupplier current,
                              DoubleConsumer setter, double lo, double hi) {
        Runnable commit = () -> {
            OptionalDouble v = BandFields.parseClampedField(
                s -> Double.parseDouble(s.trim().replace(',', '.')),
                tf.getText(), lo, hi);
            // When no value comes back, nothing is written and the stored setting stays.
            if (v.isPresent()) setter.accept(v.getAsDouble());
            // The field is always rewritten from the model, so rejected or clamped input is
            // replaced by the stored value.
            tf.setText(String.format(Locale.ROOT, "%.1f", current.getAsDouble()));
        };
        tf.setOnAction(e -> commit.run());
        tf.focusedProperty().addListener((o, a, f) -> { if (!f) commit.run(); });
    }

    static StringConverter<Integer> sampleRateConverter() {
        // Whole kilohertz drop the decimal: 48000 shows as "48 kHz" and 44100 as "44.1 kHz".
        return intConverter(v -> (v % 1000 == 0) ? (v / 1000) + " kHz"
                                                 : String.format(Locale.ROOT, "%.1f kHz", v / 1000.0));
    }

    private static StringConverter<Integer> intConverter(IntFunction<String> fmt) {
        return new StringConverter<>() {
            @Override public String toString(Integer v) { return v == null ? "" : fmt.apply(v); }
            @Override public Integer fromString(String s) { return null; }   // display-only
        };
    }

    /**
     * There is no default branch, so a new WindowType constant won't compile until it gets a name
     * here. Names must stay distinct because windowFromName inverts this mapping.
     */
    static String windowName(WindowType w) { return switch (w) {
        case RECTANGULAR -> "Rectangular";
        case HANN -> "Hann";
        case BLACKMAN -> "Blackman";
        case TUKEY25 -> "Tukey 25%";
        case TUKEY50 -> "Tukey 50%";
        case TUKEY75 -> "Tukey 75%";
        case KAISER -> "Kaiser";
    }; }

    private static WindowType windowFromName(String name) {
        for (WindowType w : WindowType.values()) {
            if (windowName(w).equals(name)) return w;
        }
        // Any name that windowName does not produce falls back to HANN.
        return WindowType.HANN;
    }
}
