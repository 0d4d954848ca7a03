package nu.jaldavel.firdesign.ui;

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
import nu.jaldavel.firdesign.core.WindowType;

/**
 * The control bar for the design settings. Each control is bound to the model's
 * {@link DesignSettings} — edit one and the model receives the updated settings; model changes
 * are synced back into the controls.
 */
public final class SettingsBar extends HBox {

    private final DesignModel model;
    private boolean syncing;

    /** Synthetic "let the designer choose" dropdown entry; not a {@link WindowType}. */
    private static final String AUTO_WINDOW = "Auto";

    /** Below this the phase fader snaps to Linear, above {@code 1 - this} to Minimum. */
    private static final double PHASE_SNAP = 0.02;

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
    private HBox kaiserBox;

    public SettingsBar(DesignModel model) {
        this.model = model;
        setSpacing(14);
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

        // Model is the single source of truth — everything re-syncs from it.
        model.settingsProperty().addListener((o, a, s) -> syncFromSettings(s));
        // Result drives the clipping tint on Normalize and the auto-centering slider.
        model.resultProperty().addListener((o, a, r) -> {
            updateNormalizeTint();
            refreshAutoCenteringDisplay();
        });
        model.autoCenteringProperty().addListener((o, a, on) -> onAutoCenteringChanged(on));
        model.autoWindowProperty().addListener((o, a, on) -> onAutoWindowChanged(on));

        syncing = true;
        autoCenter.setSelected(model.autoCentering());
        syncing = false;
        syncFromSettings(model.settings());
        refreshAutoCenteringDisplay();
        updateNormalizeTint();
    }

    /** The model's auto-centering flag changed: mirror it on the toggle and update the slider. */
    private void onAutoCenteringChanged(boolean on) {
        syncing = true;
        autoCenter.setSelected(on);
        syncing = false;
        if (on) {
            refreshAutoCenteringDisplay();
        } else {
            // Back to manual: show the stored settings again.
            syncFromSettings(model.settings());
        }
    }

    /** Auto mode just follows the result's centering; the slider shows it but isn't draggable. */
    private void refreshAutoCenteringDisplay() {
        if (model.autoCentering() && model.result() != null) {
            syncing = true;
            centering.setValue(model.result().settings().centering());
            syncing = false;
        }
    }

    /** Window auto flipped: show "Auto" or the stored window in the dropdown, and the Kaiser
     *  field only for a manually picked Kaiser window. */
    private void onAutoWindowChanged(boolean on) {
        syncing = true;
        window.setValue(on ? AUTO_WINDOW : windowName(model.settings().window()));
        syncing = false;
        kaiserBoxVisible(!on && model.settings().window() == WindowType.KAISER);
    }

    private void buildControls() {
        sampleRate.getItems().setAll(44100, 48000, 88200, 96000, 176400, 192000);
        sampleRate.setConverter(intConverter(v -> (v % 1000 == 0) ? (v / 1000) + " kHz"
                : String.format("%.1f kHz", v / 1000.0)));
        onValue(sampleRate, v -> apply(s -> s.withSampleRate(v)));

        taps.getItems().setAll(1024, 2048, 4096, 8192, 16384, 32768, 65536);
        onValue(taps, v -> apply(s -> s.withTaps(v)));

        // Phase fader, snapped at the ends: Linear(0) ─── Minimum(1).
        alpha.setPrefWidth(100);
        alpha.setTooltip(new Tooltip("Phase realization: drag from linear (left) to minimum (right).\n"
                + "Linear: symmetric, adds latency + pre-ringing.\nMinimum: causal, no pre-ringing."));
        alpha.valueProperty().addListener((o, a, v) -> {
            if (!syncing) apply(s -> s.withPhaseAlpha(snapAlpha(v.doubleValue())));
        });

        // Window selector: a literal "Auto" plus every window type.
        window.getItems().add(AUTO_WINDOW);
        for (WindowType w : WindowType.values()) window.getItems().add(windowName(w));
        onValue(window, name -> {
            if (AUTO_WINDOW.equals(name)) {
                model.setAutoWindow(true);
            } else {
                model.setAutoWindow(false);
                apply(s -> s.withWindow(windowFromName(name)));
            }
        });
        window.setTooltip(new Tooltip("Window applied to the FIR.\n"
                + "\"Auto\" lets the design pick a sensible window for your filters;\n"
                + "or pin one by hand."));

        kaiser.setPrefWidth(56);
        commitDouble(kaiser, () -> model.settings().kaiserStopbandDB(),
                v -> apply(s -> s.withKaiserStopbandDB(v)), 0, 200);

        centering.setPrefWidth(100);
        centering.valueProperty().addListener((o, a, v) -> {
            if (!syncing) apply(s -> s.withCentering(v.doubleValue()));
        });
        centering.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) apply(s -> s.withCentering(0.5));
        });
        centering.disableProperty().bind(model.autoCenteringProperty());
        autoCenter.selectedProperty().addListener((o, a, on) -> {
            if (syncing) return;   // model-driven update, not a user toggle
            // Leaving auto: store the result's centering that the slider was tracking, so the
            // manual value starts where the auto one was.
            if (!on && model.result() != null) {
                apply(s -> s.withCentering(model.result().settings().centering()));
            }
            model.setAutoCentering(on);
        });
        autoCenter.setTooltip(new Tooltip("Auto-center the impulse — the minimal centering for this design.\n"
                + "Toggle off to set centering by hand."));

        optimization.getItems().setAll(0, 2, 4);
        optimization.setConverter(intConverter(v -> v == 0 ? "Off" : v + " passes"));
        onValue(optimization, v -> apply(s -> s.withOptimizationPasses(v)));

        gain.setPrefWidth(56);
        commitDouble(gain, () -> model.settings().gainDB(),
                v -> apply(s -> s.withGainDB(v)), -40, 40);

        normalize.setOnAction(e -> model.normalizeGain());
    }

    private HBox phaseGroup() {
        Label readout = new Label();
        readout.setStyle("-fx-text-fill: -fx-mid-text-color; -fx-font-size: 11px;");
        readout.textProperty().bind(alpha.valueProperty().map(v -> {
            double a = snapAlpha(v.doubleValue());
            if (a <= 0) return "Linear";
            if (a >= 1) return "Minimum";
            return Math.round(a * 100) + "% min";
        }));
        return groupWithTitle(titleNode("Phase", "phase-modes", readout), alpha);
    }

    private HBox windowGroup() {
        kaiserBox = new HBox(4, controlLabel("Stopband dB"), kaiser);
        kaiserBox.setAlignment(Pos.CENTER_LEFT);
        kaiserBox.managedProperty().bind(kaiserBox.visibleProperty()); // hidden → doesn't reserve width
        return group("Window", "windows", window, kaiserBox);
    }

    private HBox centeringGroup() {
        Label pct = new Label();
        pct.setStyle("-fx-text-fill: -fx-mid-text-color; -fx-font-size: 11px;");
        pct.textProperty().bind(centering.valueProperty().map(v -> Math.round(v.doubleValue() * 100) + "%"));
        return groupWithTitle(titleNode("Centering", "centering", pct), centering, autoCenter);
    }

    private HBox outputGroup() {
        HBox gainBox = new HBox(4, controlLabel("Gain dB"), gain);
        gainBox.setAlignment(Pos.CENTER_LEFT);
        return group("Output", gainBox, normalize);
    }

    private void syncFromSettings(DesignSettings s) {
        syncing = true;
        sampleRate.setValue((int) s.sampleRate());
        taps.setValue(s.taps());
        alpha.setValue(s.phaseAlpha());
        window.setValue(model.autoWindow() ? AUTO_WINDOW : windowName(s.window()));
        kaiserBoxVisible(!model.autoWindow() && s.window() == WindowType.KAISER);
        if (!kaiser.isFocused()) kaiser.setText(String.format("%.0f", s.kaiserStopbandDB()));
        if (!model.autoCentering()) centering.setValue(s.centering());
        optimization.setValue(s.optimizationPasses());
        if (!gain.isFocused()) gain.setText(String.format("%+.1f", s.gainDB()));
        syncing = false;
    }

    private static double snapAlpha(double a) {
        if (a < PHASE_SNAP) return 0;
        if (a > 1 - PHASE_SNAP) return 1;
        return a;
    }

    private void kaiserBoxVisible(boolean v) {
        if (kaiserBox != null) kaiserBox.setVisible(v);
    }

    /** Normalize turns amber when the filter peak is above 0.3 dB, i.e. it would clip. */
    private void updateNormalizeTint() {
        boolean clipping = model.filterPeakDb() > 0.3;
        normalize.setStyle(clipping ? "-fx-base: #e0863c;" : "");
    }

    /** Applies a settings change unless the controls are being synced from the model. */
    private void apply(UnaryOperator<DesignSettings> op) {
        if (syncing) return;
        model.setSettings(op.apply(model.settings()));
    }

    // ---- helpers ----

    private static HBox group(String title, Node... controls) {
        return group(title, null, controls);
    }

    /** Group with a title row; a non-null {@code helpId} adds a help glyph to the title. */
    private static HBox group(String title, String helpId, Node... controls) {
        return groupWithTitle(titleNode(title, helpId), controls);
    }

    /** A small label sitting above a control. An optional {@code helpId} appends a "?" glyph
     *  that opens the matching card in {@link HelpWindow}; any caller-supplied status nodes
     *  (e.g. the centering readout) are appended after the title text. */
    private static Node titleNode(String title, String helpId, Node... extra) {
        Label label = new Label(title);
        label.setStyle("-fx-text-fill: -fx-mid-text-color; -fx-font-size: 11px;");
        if (helpId == null && extra.length == 0) return label;
        HBox row = new HBox(4, label);
        row.getChildren().addAll(extra);
        if (helpId != null) {
            Label q = new Label("?");
            q.setStyle("-fx-text-fill: -fx-accent; -fx-font-weight: bold; "
                    + "-fx-font-size: 11px; -fx-cursor: hand;");
            Tooltip.install(q, new Tooltip("Open help"));
            q.setOnMouseClicked(e -> HelpWindow.show(helpId));
            row.getChildren().add(q);
        }
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /** Group from a prebuilt title node + controls. Used where the caller needs to slot in
     *  extra status nodes after the label (e.g. the centering readout). */
    private static HBox groupWithTitle(Node title, Node... controls) {
        HBox controlRow = new HBox(6, controls);
        controlRow.setAlignment(Pos.CENTER_LEFT);
        // Every control row gets the same minimum height so the groups line up.
        controlRow.setMinHeight(CONTROL_ROW_HEIGHT);
        VBox box = new VBox(1, title, controlRow);
        HBox wrap = new HBox(box);
        wrap.setAlignment(Pos.CENTER_LEFT);
        return wrap;
    }

    static final double CONTROL_ROW_HEIGHT = 30;

    private static Label controlLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: -fx-mid-text-color;");
        return l;
    }

    private <T> void onValue(ComboBox<T> combo, Consumer<T> action) {
        combo.valueProperty().addListener((o, a, v) -> {
            if (!syncing && v != null) action.accept(v);
        });
    }

    private void commitDouble(TextField tf, DoubleSupplier current, DoubleConsumer setter, double lo, double hi) {
        Runnable commit = () -> {
            OptionalDouble v = BandFields.parseClampedField(
                    s -> Double.parseDouble(s.trim().replace(',', '.')), tf.getText(), lo, hi);
            if (v.isPresent()) setter.accept(v.getAsDouble());
            tf.setText(String.format("%.1f", current.getAsDouble()));
        };
        tf.setOnAction(e -> commit.run());
        tf.focusedProperty().addListener((o, a, f) -> {
            if (!f) commit.run();
        });
    }

    private static StringConverter<Integer> intConverter(IntFunction<String> fmt) {
        return new StringConverter<>() {
            @Override public String toString(Integer v) { return v == null ? "" : fmt.apply(v); }
            @Override public Integer fromString(String s) { return null; }
        };
    }

    static String windowName(WindowType w) {
        return switch (w) {
            case RECTANGULAR -> "Rectangular";
            case HANN -> "Hann";
            case BLACKMAN -> "Blackman";
            case TUKEY25 -> "Tukey 25%";
            case KAISER -> "Kaiser";
        };
    }

    private static WindowType windowFromName(String name) {
        for (WindowType w : WindowType.values()) if (windowName(w).equals(name)) return w;
        return WindowType.HANN;
    }
}
