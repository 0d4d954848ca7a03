/*
 * Builds a panel with a toolbar on top and a stack below that shows one of four chart views at a
 * time. All four views read the same DesignModel, and all but the impulse view also take the
 * shared ChartState. The mode tabs and the startup mode name both go through show and
 * setFreqControlsDisabled. The range fields write to ChartState through setRange, and listeners on
 * fMin and fMax write back, so the fields also follow range changes made elsewhere. buildToolbar
 * must run before select, because select uses the tab fields and freqControls that buildToolbar
 * assigns.
 */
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

/**
 * Container for the diagnostic charts. A toolbar with the mode selector, the
 * shared frequency-axis range, the phase-mask menu and a defaults button runs across
 * the top; the active mode fills the area below ({@link FrequencyCharts},
 * {@link ImpulseChart}, {@link ErrorCharts}, {@link GroupDelayChart}). This
 * container wires the toolbar to the shared {@link ChartState} and switches
 * visibility.
 * <p>The frequency-range controls are disabled on the Impulse mode.
 * The system property {@code firdesign.mode} selects the startup mode.</p>
 */
public final class ChartArea extends VBox {

    /** Shared x-axis range, phase mask and axis limits. */
    private final ChartState state = new ChartState();

    /**
     * Holds all four views at once; show decides which one is visible and laid out.
     */
    private final StackPane content = new StackPane();

    private final FrequencyCharts frequency;
    private final ImpulseChart impulse;
    private final ErrorCharts error;
    private final GroupDelayChart groupDelay;

    private final TextField lowField = new TextField();
    private final TextField highField = new TextField();

    private HBox freqControls;

    /**
     * These stay null until buildToolbar assigns them from the constructor.
     */
    private ToggleButton freqTab, impulseTab, errorTab, gdTab;

    public ChartArea(DesignModel model) {
        frequency = new FrequencyCharts(model, state);
        impulse = new ImpulseChart(model);
        error = new ErrorCharts(model, state);
        groupDelay = new GroupDelayChart(model, state);

        content.getChildren().setAll(frequency, impulse, error, groupDelay);
        // buildToolbar runs here, before select is called below, so the tabs and freqControls
        // exist when select uses them.
        getChildren().setAll(buildToolbar(), content);
        VBox.setVgrow(content, Priority.ALWAYS);

        // State drives the editable fields (range can be changed from the chart too).
        state.fMin.addListener((obs, a, v) -> lowField.setText(fmt(v.doubleValue())));
        state.fMax.addListener((obs, a, v) -> highField.setText(fmt(v.doubleValue())));
        // The listeners only fire on later changes, so the current values are copied in once here.
        lowField.setText(fmt(state.fMin.get()));
        highField.setText(fmt(state.fMax.get()));

        // If the property is absent or holds an unknown name, the default branch in select shows
        // the Frequency view.
        select(System.getProperty("firdesign.mode", "Frequency"));
    }

    /** Selects the startup mode by name. */
    private void select(String mode) {
        switch (mode) {
            case "Impulse" -> {
                impulseTab.setSelected(true); show(impulse); setFreqControlsDisabled(true);
            }
            case "Error" -> {
                errorTab.setSelected(true); show(error); setFreqControlsDisabled(false);
            }
            case "Group delay" -> {
                gdTab.setSelected(true); show(groupDelay); setFreqControlsDisabled(false);
            }
            default -> {
                freqTab.setSelected(true); show(frequency); setFreqControlsDisabled(false);
            }
        }
    }

    private Region buildToolbar() {
        ToggleGroup modes = new ToggleGroup();
        freqTab = modeTab("Frequency", modes);
        impulseTab = modeTab("Impulse", modes);
        errorTab = modeTab("Error", modes);
        gdTab = modeTab("Group delay", modes);
        // This is the initial selection; select may then move it, and the ToggleGroup deselects
        // this tab when it does.
        freqTab.setSelected(true);

        // onAction runs only on user activation, not on setSelected, which is why select repeats
        // the show and disable calls itself.
        freqTab.setOnAction(e -> { show(frequency); setFreqControlsDisabled(false); });
        impulseTab.setOnAction(e -> { show(impulse); setFreqControlsDisabled(true); });
        errorTab.setOnAction(e -> { show(error); setFreqControlsDisabled(false); });
        gdTab.setOnAction(e -> { show(groupDelay); setFreqControlsDisabled(false); });

        HBox modeBox = new HBox(freqTab, impulseTab, errorTab, gdTab);

        // Range controls — active only on the freq-domain modes.
        lowField.setPrefWidth(64);
        highField.setPrefWidth(64);
        lowField.setOnAction(e -> applyRange());
        highField.setOnAction(e -> applyRange());
        // The listener receives the new focus value, so a range is applied only when the field
        // loses focus.
        lowField.focusedProperty().addListener((o, a, f) -> { if (!f) applyRange(); });
        highField.focusedProperty().addListener((o, a, f) -> { if (!f) applyRange(); });
        MenuButton presets = new MenuButton("Presets");
        presets.setFocusTraversable(false);
        // Presets go through setRange like typed values; the fMin and fMax listeners then update
        // both fields.
        addPreset(presets, "Full", 10, 27_000);
        addPreset(presets, "Bass", 20, 250);
        addPreset(presets, "Low-mid", 100, 1_000);
        addPreset(presets, "Midrange", 300, 5_000);
        addPreset(presets, "Presence", 2_000, 8_000);
        addPreset(presets, "Treble", 5_000, 20_000);

        freqControls = new HBox(6,
                new Label("Range"), lowField, new Label("\u2013"), highField,
                new Label("Hz"), presets);
        freqControls.setAlignment(Pos.CENTER_LEFT);

        MenuButton mask = maskMenu();

        Button defaults = new Button("Default");
        // The reset reaches the text fields only through the state listeners.
        defaults.setOnAction(e -> state.resetDefaults());

        // Mode tabs on the left; range, mask and Default pushed to the right.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // The spacer grows into all spare width, pushing the range, mask and Default controls to
        // the right edge.
        HBox bar = new HBox(12, modeBox, spacer, freqControls, mask, defaults);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(6, 10, 6, 10));
        return bar;
    }

    /** Builds one toggle tab with shared styling. */
    private ToggleButton modeTab(String text, ToggleGroup group) {
        ToggleButton b = new ToggleButton(text);
        b.setToggleGroup(group);
        b.setFocusTraversable(false);
        return b;
    }

    private MenuButton maskMenu() {
        CheckBox enabled = new CheckBox("Mask phase below peak");
        enabled.selectedProperty().bindBidirectional(state.maskEnabled);
        TextField depth = new TextField(fmt(state.maskDepthDB.get()));
        depth.setPrefWidth(60);
        Runnable apply = () -> {
            try {
                // The typed depth is clamped to 5..400: "1000" becomes 400 and "2" becomes 5. Text
                // that fails to parse, such as "abc", is replaced by the current value.
                state.maskDepthDB.set(Math.max(5, Math.min(400, Double.parseDouble(depth.getText().trim()))));
            } catch (NumberFormatException ignored) {
                depth.setText(fmt(state.maskDepthDB.get()));
            }
        };
        depth.setOnAction(e -> apply.run());
        depth.focusedProperty().addListener((o, a, f) -> { if (!f) apply.run(); });
        // Keeps the field in step when the depth changes from elsewhere, for example through
        // resetDefaults.
        state.maskDepthDB.addListener((o, a, v) -> depth.setText(fmt(v.doubleValue())));

        CustomMenuItem enabledItem = new CustomMenuItem(enabled);
        // Keeps the menu open while the checkbox is toggled or the depth is typed.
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
            // If either field fails to parse, setRange is not called at all, so a partly valid
            // pair changes nothing.
            double low = Double.parseDouble(lowField.getText().trim());
            double high = Double.parseDouble(highField.getText().trim());
            state.setRange(low, high);
        } catch (NumberFormatException ignored) {
        }
        // Runs whether or not parsing succeeded. It overwrites both fields with the values the
        // state holds after the attempt, so invalid text is discarded.
        resetFields();
    }

    private void resetFields() {
        lowField.setText(fmt(state.fMin.get()));
        highField.setText(fmt(state.fMax.get()));
    }

    /** Enables/disables the frequency-range controls (relevant only on freq-domain modes). */
    private void setFreqControlsDisabled(boolean disabled) {
        // Disabling the whole HBox also disables the Presets menu inside it.
        freqControls.setDisable(disabled);
    }

    /** Shows exactly one panel, managing layout so the idle ones don't occupy space. */
    private void show(Region active) {
        for (Node node : content.getChildren()) {
            // Compares by reference, so only the exact node passed in becomes visible.
            boolean isActive = node == active;
            node.setVisible(isActive);
            // An unmanaged node is left out of the StackPane layout, so hidden charts don't add to
            // its size.
            node.setManaged(isActive);
        }
    }

    private static String fmt(double v) {
        // Whole numbers print without a fraction and other values print as they are: 27000.0 gives
        // "27000", 12.5 gives "12.5".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
