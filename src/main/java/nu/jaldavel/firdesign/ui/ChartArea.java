package nu.jaldavel.firdesign.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.shared.ui.Fields;

/**
 * The right pane: the chart modes, shown one at a time. Owns the shared {@link ChartState} and a
 * small toolbar — a mode selector (Frequency / Impulse / Error / Group delay) and the frequency
 * controls: a numeric range (editable fields + presets) and the {@code Mask} option
 * menu (a "mask phase below peak" toggle plus its depth). The {@code Mask} button sits left of
 * {@code Default}.
 *
 * <p>The frequency controls apply to every chart except {@code Impulse}, so that whole group
 * greys out whenever {@code Impulse} is selected.
 */
public final class ChartArea extends VBox {

    /**
     * One state object is shared by every chart except Impulse, so ranges, scales and mask stay in
     * step across modes.
     */
    private final ChartState state = new ChartState();

    private final StackPane content = new StackPane();
    private final FrequencyCharts frequency;
    private final ImpulseChart impulse;
    private final ErrorCharts error;
    private final GroupDelayChart groupDelay;

    private final TextField lowField = new TextField();
    private final TextField highField = new TextField();
    private HBox freqControls;
    private ToggleButton freqTab, impulseTab, errorTab, gdTab;

    public ChartArea(DesignModel model) {
        frequency = new FrequencyCharts(model, state);
        impulse = new ImpulseChart(model);
        error = new ErrorCharts(model, state);
        groupDelay = new GroupDelayChart(model, state);

        // All four charts live in one stack; show() leaves exactly one visible.
        content.getChildren().setAll(frequency, impulse, error, groupDelay);
        getChildren().setAll(buildToolbar(), content);
        VBox.setVgrow(content, Priority.ALWAYS);

        // These listeners keep both fields in sync with the range; the text is also set once,
        // because listeners only fire on later changes.
        state.fMin.addListener((o, a, v) -> lowField.setText(fmt(v.doubleValue())));
        state.fMax.addListener((o, a, v) -> highField.setText(fmt(v.doubleValue())));
        lowField.setText(fmt(state.fMin.get()));
        highField.setText(fmt(state.fMax.get()));

        // Start-up view: whatever `-Dfirdesign.mode=Impulse|Error|Group delay` asks for, else Frequency.
        select(System.getProperty("firdesign.mode", "Frequency"));

        // Start-up frequency range: `-Dfirdesign.range=MIN,MAX` (Hz).
        String range = System.getProperty("firdesign.range");
        // The range applies only with exactly two comma-separated numbers; any other form or an
        // unparseable number is silently ignored.
        if (range != null) {
            String[] p = range.split(",");
            try {
                if (p.length == 2) {
                    state.setRange(Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()));
                }
            } catch (NumberFormatException ignored) { }
        }

        // Start-up filter magnitude scale: `-Dfirdesign.filterscale=<n>` (positive, finite).
        String filterScale = System.getProperty("firdesign.filterscale");
        if (filterScale != null) {
            try {
                double n = Double.parseDouble(filterScale);
                // NaN fails the positive test, so zero, negative, NaN and infinite scales are all
                // ignored.
                if (n > 0 && Double.isFinite(n)) {
                    state.filterSpanDB.set(MagScales.filterSpan(n));
                }
            } catch (NumberFormatException ignored) { }
        }

        // Start-up level span: `-Dfirdesign.levelscale=<dB>` switches the level scale off auto.
        String levelScale = System.getProperty("firdesign.levelscale");
        if (levelScale != null) {
            try {
                double span = Double.parseDouble(levelScale);
                if (span > 0 && Double.isFinite(span)) {
                    // Auto is switched off first so the fixed span is not refitted to the data.
                    state.levelAuto.set(false);
                    state.levelSpanDB.set(span);
                }
            } catch (NumberFormatException ignored) { }
        }

        // Point marker: `-Dfirdesign.hover=<Hz>` sets the hover frequency as if the cursor
        // rested there.
        String hover = System.getProperty("firdesign.hover");
        if (hover != null) {
            try {
                // The hover frequency is not checked against the range; any parsable number is
                // set.
                state.hoverFreq.set(Double.parseDouble(hover));
            } catch (NumberFormatException ignored) {
            }
        }
    }
    /** Shows the tab matching a mode name (mirrors each tab's select behaviour). */
    private void select(String mode) {
        // setSelected does not run a tab's onAction, so each case repeats that tab's show and
        // enable steps; an unknown name falls back to Frequency.
        switch (mode) {
            case "Impulse" -> { impulseTab.setSelected(true); show(impulse); setFreqControlsDisabled(true); }
            case "Error" -> { errorTab.setSelected(true); show(error); setFreqControlsDisabled(false); }
            case "Group delay" -> { gdTab.setSelected(true); show(groupDelay); setFreqControlsDisabled(false); }
            default -> { freqTab.setSelected(true); show(frequency); setFreqControlsDisabled(false); }
        }
    }

    private Region buildToolbar() {
        ToggleGroup modes = new ToggleGroup();
        freqTab = modeTab("Frequency", modes);
        impulseTab = modeTab("Impulse", modes);
        errorTab = modeTab("Error", modes);
        gdTab = modeTab("Group delay", modes);
        freqTab.setSelected(true);
        // Clicking the selected toggle would leave no mode selected; reselecting the previous one
        // keeps exactly one mode on.
        modes.selectedToggleProperty().addListener((o, was, now) -> { if (now == null) was.setSelected(true); });
        freqTab.setOnAction(e -> { show(frequency); setFreqControlsDisabled(false); });
        impulseTab.setOnAction(e -> { show(impulse); setFreqControlsDisabled(true); });
        errorTab.setOnAction(e -> { show(error); setFreqControlsDisabled(false); });
        gdTab.setOnAction(e -> { show(groupDelay); setFreqControlsDisabled(false); });
        HBox modeBox = new HBox(freqTab, impulseTab, errorTab, gdTab);

        // Frequency range: editable low – high fields (Enter / focus-out applies) plus presets.
        // Committing rewrites both fields to the canonical values.
        lowField.setPrefWidth(64);
        highField.setPrefWidth(64);
        lowField.setOnAction(e -> applyRange());
        highField.setOnAction(e -> applyRange());
        // Losing focus applies like Enter; Enter followed by focus loss applies twice, which is
        // harmless because the second pass parses the canonical text.
        lowField.focusedProperty().addListener((o, a, f) -> { if (!f) applyRange(); });
        highField.focusedProperty().addListener((o, a, f) -> { if (!f) applyRange(); });
        MenuButton presets = new MenuButton("Presets");
        presets.setFocusTraversable(false);
        addPreset(presets, "Full", ChartState.DEFAULT_F_MIN, ChartState.DEFAULT_F_MAX);
        addPreset(presets, "Bass", 20, 250);
        addPreset(presets, "Low-mid", 100, 1000);
        addPreset(presets, "Midrange", 300, 5000);
        addPreset(presets, "Presence", 2000, 8000);
        addPreset(presets, "Treble", 5000, 20000);
        freqControls = new HBox(6, new Label("Range"), lowField, new Label("–"), highField,
                new Label("Hz"), presets);
        freqControls.setAlignment(Pos.CENTER_LEFT);

        MenuButton mask = maskMenu();
        // The mask menu follows the frequency group's disabled state, so it also greys out in
        // Impulse mode.
        mask.disableProperty().bind(freqControls.disableProperty());

        Button defaults = new Button("Default");
        defaults.setOnAction(e -> state.resetDefaults());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox bar = new HBox(12, modeBox, spacer, freqControls, mask, defaults);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(6, 10, 6, 10));
        return bar;
    }

    private ToggleButton modeTab(String text, ToggleGroup group) {
        ToggleButton b = new ToggleButton(text);
        b.setToggleGroup(group);
        b.setFocusTraversable(false);
        return b;
    }

    /** The {@code Mask} option menu: a toggle and its depth below peak. */
    private MenuButton maskMenu() {
        CheckBox enabled = new CheckBox("Mask phase below peak");
        enabled.selectedProperty().bindBidirectional(state.maskEnabled);
        TextField depth = new TextField(fmt(state.maskDepthDB.get()));
        depth.setPrefWidth(60);
        Runnable apply = () -> {
            try {
                // The depth is clamped to 5..400 dB, e.g. "1000" becomes 400; unparseable text
                // reverts to the current depth.
                state.maskDepthDB.set(Math.max(5, Math.min(400, Fields.parsePlain(depth.getText()))));
                depth.setText(fmt(state.maskDepthDB.get()));
            } catch (NumberFormatException ignored) {
                depth.setText(fmt(state.maskDepthDB.get()));
            }
        };
        depth.setOnAction(e -> apply.run());
        depth.focusedProperty().addListener((o, a, f) -> { if (!f) apply.run(); });
        // Keeps the field current when the depth changes elsewhere, e.g. through Default.
        state.maskDepthDB.addListener((o, a, v) -> depth.setText(fmt(v.doubleValue())));

        CustomMenuItem enabledItem = new CustomMenuItem(enabled);
        // Menu items stay open on click so the checkbox can be toggled and the depth typed without
        // the menu closing.
        enabledItem.setHideOnClick(false);
        HBox depthRow = new HBox(6, new Label("Depth (dB)"), depth);
        depthRow.setAlignment(Pos.CENTER_LEFT);
        CustomMenuItem depthItem = new CustomMenuItem(depthRow);
        depthItem.setHideOnClick(false);

        MenuButton menu = new MenuButton("Mask");
        menu.setFocusTraversable(false);
        menu.getItems().setAll(enabledItem, depthItem);
        return menu;
    }

    private void addPreset(MenuButton menu, String label, double low, double high) {
        MenuItem item = new MenuItem(label);
        item.setOnAction(e -> state.setRange(low, high));
        menu.getItems().add(item);
    }

    private void applyRange() {
        try {
            state.setRange(Fields.parsePlain(lowField.getText()), Fields.parsePlain(highField.getText()));
        } catch (NumberFormatException ignored) { /* revert to the canonical range below */ }
        // The fields are rewritten even after a successful apply, so they show the range the state
        // actually kept.
        resetFields();
    }

    private void resetFields() {
        lowField.setText(fmt(state.fMin.get()));
        highField.setText(fmt(state.fMax.get()));
    }

    /** Grey out the whole frequency group — it applies to every chart except Impulse. */
    private void setFreqControlsDisabled(boolean disabled) {
        freqControls.setDisable(disabled);
    }

    private void show(Region active) {
        for (Node n : content.getChildren()) {
            boolean on = n == active;
            n.setVisible(on);
            n.setManaged(on);
        }
    }

    private static String fmt(double v) {
        // Rounds to six decimals, e.g. 19.9999999997 becomes 20 and prints as "20" rather than
        // "20.0"; 12.5 stays "12.5".
        v = Math.round(v * 1e6) / 1e6;   // the range's log round trip leaves digits far past the Hz
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
