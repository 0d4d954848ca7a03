package nu.jaldavel.firdesign.ui;

import java.io.File;
import java.nio.file.Path;
import java.util.Locale;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Duration;

import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.app.Edition;
import nu.jaldavel.firdesign.core.CorrectionSource;
import nu.jaldavel.firdesign.core.DesignSettings;
import nu.jaldavel.firdesign.core.TargetMode;
import nu.jaldavel.shared.ui.HelpWindow;

/**
 * The desk: top tool bar, chart area, inspector panel (left), collapsible band
 * console (bottom), status bar. Global shortcuts are registered via the scene's
 * accelerator map once attached.
 */
public final class MainView extends BorderPane {

    private final DesignModel model;
    private final HostServices hostServices;
    private final ChartArea chartArea;

    private final SplitPane horizontal = new SplitPane();
    private final SplitPane vertical = new SplitPane();

    /** Inspector region, left of the horizontal split. */
    private Region inspector;
    private Region bandDock;
    private double lastInspectorPos = 0.24;
    private double lastBandDockPos = 0.64;

    private final Label latencyReadout = new Label();
    private final Label resolutionReadout = new Label();
    private final Label windowReadout = new Label();

    /** Design check badge in the tool bar. */
    private DesignCheckBadge checkBadge;

    public MainView(DesignModel model, HostServices hostServices) {
        this.model = model;
        this.hostServices = hostServices;
        this.chartArea = new ChartArea(model);
        setTop(buildToolBar());
        setCenter(buildCenter());
        setBottom(buildStatusBar());
        // Latency depends on the Auto-Centering flag as well as on the settings, so both are
        // watched.
        model.settingsProperty().addListener((obs, ov, nv) -> updateReadouts());
        model.autoCenteringProperty().addListener((obs, ov, nv) -> updateReadouts());
        updateReadouts();
        // The latency text can come from the result's settings, so a new result refreshes both
        // readouts.
        model.resultProperty().addListener((obs, ov, r) -> { updateWindowReadout(); updateReadouts(); });
        model.autoWindowProperty().addListener((obs, ov, v) -> updateWindowReadout());
        updateWindowReadout();
    }

    /** Opens the design check card, if the badge exists. */
    public void openDesignCheck() {
        // The badge is created while the tool bar is built in the constructor, so after
        // construction it is always present.
        if (checkBadge != null) checkBadge.openPopup();
    }

    /** The design check card's node, or null before the badge exists. */
    public Node designCheckCard() {
        return checkBadge == null ? null : checkBadge.cardNode();
    }

    // --- Tool bar ----------------------------------------------------------

    private Region buildToolBar() {
        ToggleButton panelToggle = new ToggleButton("☰  Panel");
        panelToggle.setSelected(true);
        panelToggle.setMinWidth(Region.USE_PREF_SIZE);
        panelToggle.setOnAction(e -> setInspectorVisible(panelToggle.isSelected()));

        // Help: own button, right after the panel toggle.
        Button helpButton = actionButton("?", () -> HelpWindow.show(HelpContent.book(), "welcome"));
        Tooltip.install(helpButton, hoverTip("Help  (F1)"));

        // Design check badge; opens a card with the details.
        checkBadge = new DesignCheckBadge(model);

        boolean compact = Edition.isDemo();
        // Settings: horizontal scroller when the window is narrow.
        ScrollPane settings = new ScrollPane(
                new SettingsBar(model, compact));
        settings.setFitToHeight(true);
        // The height is fixed at 62 px so a horizontal scrollbar appearing does not resize the
        // tool bar.
        settings.setMinHeight(62);
        settings.setPrefHeight(62);
        settings.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        settings.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        settings.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        HBox.setHgrow(settings, Priority.ALWAYS);

        // Order: Undo · Redo · Project · Export · Check · [Activate]. The
        // settings scroller takes the leftover width and compresses.
        MenuButton projectMenu = buildProjectMenu();
        Button exportButton = actionButton("Export", this::exportImpulse);
        Node exportNode = exportButton;
        if (Edition.isDemo()) {
            // Export is shown locked in the demo.
            exportNode = PanelKit.lockedForDemo(exportButton);
        } else {
            // Export stays disabled until a result exists. The demo instead wraps the button as
            // locked.
            exportButton.disableProperty().bind(
                    model.resultProperty().isNull());
        }
        // Undo/redo buttons, disabled when there is nothing to undo/redo,
        // with their shortcuts in the tooltips.
        Button undoButton = actionButton("↶", () -> historyStep(model.history()::undo));
        undoButton.disableProperty().bind(
                model.history().canUndoProperty().not());
        Tooltip.install(undoButton, hoverTip("Undo  "
                + shortcut(KeyCode.Z).getDisplayText()));
        Button redoButton = actionButton("↷", () -> historyStep(model.history()::redo));
        redoButton.disableProperty().bind(
                model.history().canRedoProperty().not());
        Tooltip.install(redoButton, hoverTip("Redo  "
                + redoShortcut().getDisplayText()));
        Button activateButton = null;
        if (Edition.isDemo()) {
            activateButton = actionButton("Activate…",
                    () -> ActivateDialog.show(window(), hostServices));
            Tooltip.install(activateButton,
                    hoverTip("Activate the full version with a license key"));
        }
        HBox actions = new HBox(compact ? 4 : 6, undoButton, redoButton,
                new Separator(Orientation.VERTICAL), projectMenu,
                exportNode, new Separator(Orientation.VERTICAL), checkBadge);
        if (activateButton != null) actions.getChildren().add(activateButton);
        actions.setAlignment(Pos.CENTER_LEFT);
        // The action row never shrinks below its preferred width. The settings scroller absorbs
        // the shortage instead.
        actions.setMinWidth(Region.USE_PREF_SIZE);

        HBox bar = new HBox(compact ? 8 : 12, droppedToControls(panelToggle, helpButton),
                settings, droppedToControls(actions));
        bar.setAlignment(Pos.TOP_LEFT);
        bar.setPadding(new Insets(8, 12, 8, 12));
        bar.setStyle("-fx-background-color: -fx-background; "
                + "-fx-border-color: transparent transparent #c8ccd2 transparent;");

        registerAccelerators();
        return bar;
    }

    /**
     * Project menu: New / Open… / Save / Save As…, plus a disabled header
     * labeling the current project ("● Name" while unsaved changes exist,
     * plain name when saved, "Untitled" without a project file). Save/Save As
     * are disabled in the demo build. The dirty state is re-evaluated
     * whenever the menu opens.
     */
    private MenuButton buildProjectMenu() {
        // Header shows the current project, disabled so it cannot be clicked.
        MenuItem header = new MenuItem();
        header.setDisable(true);
        header.textProperty().bind(Bindings.createStringBinding(
                this::projectMenuHeader,
                model.projectPathProperty(), model.dirtyProperty()));

        MenuItem newItem = menuItem("New", shortcut(KeyCode.N), this::projectNew);
        MenuItem openItem = menuItem("Open…", shortcut(KeyCode.O), this::openProject);
        MenuItem saveItem = menuItem("Save", shortcut(KeyCode.S), () -> projectSave());
        MenuItem saveAsItem = menuItem("Save As…", saveAsShortcut(), () -> projectSaveAs());
        if (Edition.isDemo()) {
            // Keep project navigation available; only saving is locked.
            saveItem.setDisable(true);
            saveAsItem.setDisable(true);
        }

        MenuButton menu = new MenuButton("Project");
        menu.setFocusTraversable(false);
        menu.setMinWidth(Region.USE_PREF_SIZE);
        // Dirty lamp: the ● is always in the layout (hidden when not dirty)
        // so its appearance never shifts the button width.
        Label dot = new Label("●");
        // Only visibility is bound, so the dot keeps its slot and the button width stays fixed.
        dot.visibleProperty().bind(model.dirtyProperty());
        menu.setGraphic(dot);
        menu.setContentDisplay(ContentDisplay.RIGHT);
        menu.setGraphicTextGap(4);
        menu.getItems().setAll(header, new SeparatorMenuItem(),
                newItem, openItem, saveItem, saveAsItem);
        // Re-evaluate the dirty state when the menu opens.
        menu.setOnShowing(e -> model.refreshDirty());
        return menu;
    }

    private static MenuItem menuItem(String text, KeyCombination accel, Runnable action) {
        MenuItem item = new MenuItem(text);
        item.setAccelerator(accel);
        item.setOnAction(e -> action.run());
        return item;
    }

    /** Header text: project name (Untitled without a project file), ● prefix when dirty. */
    private String projectMenuHeader() {
        Path p = model.projectPath();
        String name = "Untitled";
        if (p != null) {
            String fn = p.getFileName().toString();
            // The extension check ignores case, so "Mix.FIRPROJ" shows as "Mix". Other names are
            // shown in full.
            name = fn.toLowerCase().endsWith(".firproj")
                    ? fn.substring(0, fn.length() - ".firproj".length()) : fn;
        }
        // Reading dirtyProperty here matches the binding's dependency, so the header updates when
        // the dirty state changes.
        return (model.dirtyProperty().get() ? "●  " : "") + name;
    }

    private static KeyCombination saveAsShortcut() {
        return new KeyCodeCombination(KeyCode.S,
                KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN);
    }

    private static Button actionButton(String text, Runnable action) {
        Button b = new Button(text);
        b.setFocusTraversable(false);
        b.setMinWidth(Region.USE_PREF_SIZE);
        b.setOnAction(e -> action.run());
        return b;
    }

    /**
     * Undo or redo. A focused text field is first left, so that what was typed commits as a click
     * elsewhere would, and the field then shows the value the step restores.
     */
    private void historyStep(Runnable step) {
        // Moving focus to this view makes the text field commit before the history step runs.
        // Otherwise the pending edit would land after the undo or redo.
        if (getScene().getFocusOwner() instanceof TextInputControl) requestFocus();
        step.run();
    }

    /** Global shortcuts: attached when the scene is available. */
    private void registerAccelerators() {
        // Scenes are only known once this view is attached, so the shortcuts go in on each scene
        // change. A null scene on detach is ignored.
        sceneProperty().addListener((obs, oldScene, scene) -> {
            if (scene == null) return;
            ObservableMap<KeyCombination, Runnable> accel = scene.getAccelerators();
            // History: undo, redo (Shift+Z or Y).
            accel.put(shortcut(KeyCode.Z), () -> historyStep(model.history()::undo));
            Runnable redo = () -> historyStep(model.history()::redo);
            accel.put(redoShortcut(), redo);
            // Shift+Z and Y both map to the same redo runnable.
            accel.put(shortcut(KeyCode.Y), redo);
            // Help, in both editions.
            accel.put(new KeyCodeCombination(KeyCode.F1), () -> HelpWindow.show(HelpContent.book(), "welcome"));
            // Export: full version only.
            if (!Edition.isDemo()) {
                accel.put(shortcut(KeyCode.E), this::exportImpulse);
            }
        });
    }

    private static KeyCombination shortcut(KeyCode code) {
        return new KeyCodeCombination(code, KeyCombination.SHORTCUT_DOWN);
    }

    /** Redo as Shift+Z; Y is registered separately. */
    private static KeyCombination redoShortcut() {
        return new KeyCodeCombination(KeyCode.Z,
                KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN);
    }

    /** Hover tooltip with a shorter show delay. */
    private static Tooltip hoverTip(String text) {
        Tooltip tip = new Tooltip(text);
        tip.setShowDelay(Duration.millis(300));
        return tip;
    }

    private Window window() {
        return getScene() == null ? null : getScene().getWindow();
    }

    private void projectNew() {
        if (!confirmDiscardIfDirty("New project")) return;
        model.newProject();
    }

    private void openProject() {
        if (!confirmDiscardIfDirty("Open project")) return;
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Open project");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("FIRDesign project", "*.firproj"));
        File file = chooser.showOpenDialog(window());
        if (file != null) model.openProject(file.toPath());
    }

    /** Demo: saving is disabled, so Save does nothing. */
    private boolean projectSave() {
        if (Edition.isDemo()) return false;
        Path current = model.projectPath();
        // A project without a file goes through Save As. The returned boolean tells the discard
        // prompt whether saving completed.
        return current == null ? projectSaveAs() : model.saveProject(current);
    }

    /** Demo: saving is disabled, so Save As does nothing. */
    private boolean projectSaveAs() {
        if (Edition.isDemo()) return false;
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save project");
        chooser.setInitialFileName(suggestedSaveName());
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("FIRDesign project", "*.firproj"));
        File file = chooser.showSaveDialog(window());
        if (file == null) return false;
        // Appends the extension when missing: "mix" becomes "mix.firproj". A name already ending
        // in ".firproj", in any case, is kept.
        return model.saveProject(withExtension(file.toPath(), "firproj"));
    }

    private String suggestedSaveName() {
        Path p = model.projectPath();
        // Reuses the current file name, including its extension, when a project file exists.
        return p != null ? p.getFileName().toString() : "Untitled.firproj";
    }

    /**
     * Dirty prompt: full version is Save / Don't Save / Cancel (false = the
     * caller must stop — Cancel, or a Save that did not complete); the demo has
     * no saving, so Save degrades to Discard / Cancel.
     */
    private boolean confirmDiscardIfDirty(String title) {
        if (!model.isDirty()) return true;
        if (Edition.isDemo()) {
            ButtonType discard = new ButtonType("Discard");
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                    "Discard unsaved changes?", discard, ButtonType.CANCEL);
            alert.setHeaderText(null);
            alert.setTitle(title);
            if (getScene() != null) alert.initOwner(window());
            // Closing the dialog without a button counts as Cancel.
            return alert.showAndWait().orElse(ButtonType.CANCEL) == discard;
        }
        ButtonType save = new ButtonType("Save");
        ButtonType dontSave = new ButtonType("Don't Save");
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "Save changes to the current project first?",
                save, dontSave, ButtonType.CANCEL);
        alert.setHeaderText(null);
        alert.setTitle(title);
        if (getScene() != null) alert.initOwner(window());
        ButtonType choice = alert.showAndWait().orElse(ButtonType.CANCEL);
        // A Save that does not complete returns false, so the caller stops. This covers a
        // cancelled file chooser and a failed write.
        if (choice == save) return projectSave();
        return choice == dontSave;
    }

    private static Path withExtension(Path path, String ext) {
        // The comparison ignores case, and the sibling keeps the typed name plus the new
        // extension.
        return path.getFileName().toString().toLowerCase()
                .endsWith("." + ext) ? path
                : path.resolveSibling(path.getFileName() + "." + ext);
    }

    private void exportImpulse() {
        if (Edition.isDemo()) return; // disabled; keep keyboard path inert too.
        // The shortcut path bypasses the button's disable binding, so a missing result is checked
        // here too.
        if (model.result() != null) ExportDialog.show(model, window());
    }

    // --- Center ------------------------------------------------------------

    private Region buildCenter() {
        inspector = buildInspector();
        bandDock = buildBandDock();
        vertical.setOrientation(Orientation.VERTICAL);
        vertical.getItems().setAll(chartArea, bandDock);
        vertical.setDividerPositions(lastBandDockPos);
        // The band dock keeps its size when the window resizes. The chart area takes the change.
        SplitPane.setResizableWithParent(bandDock, false);
        horizontal.getItems().setAll(inspector, vertical);
        horizontal.setDividerPositions(lastInspectorPos);
        // Likewise, the inspector keeps its width and the charts absorb any window resize.
        SplitPane.setResizableWithParent(inspector, false);
        return horizontal;
    }

    // --- Inspector panel (left) --------------------------------------------

    private Region buildInspector() {
        // One section per concern, all sharing one scroll.
        boolean hasMeasurement = model.measurement() != null;
        // Target opens expanded when a non-flat target or an external crossover is set.
        boolean hasTarget = model.targetModeProperty().get() != TargetMode.FLAT
                || !model.externalCrossover().isEmpty();
        TitledPane measurementSection = section("Measurement",
                new MeasurementPanel(model), hasMeasurement, "measurement");
        TitledPane targetSection = section("Target",
                new TargetPanel(model), hasTarget, "target");
        // Import filter: collapsed by default; it opens (in the handler
        // below) when the correction source switches to an imported filter.
        TitledPane importSection = section("Import filter",
                new FilterImportPanel(model), false, "filter-import");
        // Auto-EQ options: expanded when a measurement is loaded.
        TitledPane autoEQSection = section("Auto-EQ (magnitude)",
                new AutoEQPanel(model), hasMeasurement, "auto-eq");
        // Excess phase: expanded when an auto-phase report exists.
        TitledPane excessPhaseSection = section("Excess phase",
                new ExcessPhasePanel(model), model.autoPhaseReportProperty().get() != null,
                "excess-phase");
        VBox box = new VBox(
                section("Selected band", new BandInspector(model), true),
                measurementSection,
                targetSection,
                importSection,
                autoEQSection,
                excessPhaseSection,
                section("Expert", new ExpertPanel(model), false, "expert"));
        box.setFillWidth(true);
        // These listeners only ever expand sections and never collapse them. The initial expanded
        // flags come from the model at build time.
        model.measurementProperty().addListener((obs, ov, m) -> {
            if (m != null) {
                measurementSection.setExpanded(true);
                autoEQSection.setExpanded(true);
            }
        });
        // Open the import section whenever an imported filter becomes the correction source.
        model.correctionSourceProperty().addListener((obs, ov, source) -> {
            if (source == CorrectionSource.IMPORTED) {
                importSection.setExpanded(true);
            }
        });
        // A ChangeListener fires only when the value changes. So the same message set twice in a
        // row, without clearing it in between, alerts once.
        model.errorMessageProperty().addListener((obs, ov, msg) -> {
            if (msg != null) showError(msg);
        });
        ScrollPane scroll = new ScrollPane(box);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setMinWidth(0);
        scroll.setPrefWidth(300);
        // An auto-phase report expands the Excess phase section and scrolls
        // to the end of the panel.
        boolean alreadyHasReport = model.autoPhaseReportProperty().get() != null;
        Runnable revealExcessPhase = () -> {
            excessPhaseSection.setExpanded(true);
            // Deferred so the expanded content is laid out before scrolling.
            Platform.runLater(() -> scroll.setVvalue(1));
        };
        if (alreadyHasReport) revealExcessPhase.run();
        model.autoPhaseReportProperty().addListener((obs, ov, report) -> {
            if (report != null) revealExcessPhase.run();
        });
        return scroll;
    }

    /** Shows a warning alert without blocking the caller. */
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK);
        alert.setHeaderText(null);
        alert.setTitle("FIRDesign");
        if (getScene() != null) alert.initOwner(getScene().getWindow());
        // show() returns at once, unlike the showAndWait prompts used for confirmation.
        alert.show();
    }

    private TitledPane section(String title, String placeholder, boolean expanded) {
        Label hint = new Label(placeholder);
        hint.setWrapText(true);
        hint.setStyle("-fx-text-fill: -fx-mid-text-color;");
        return section(title, hint, expanded);
    }

    private TitledPane section(String title, Node content, boolean expanded) {
        return section(title, content, expanded, null);
    }

    /**
     * Inspector section with an optional help badge in the header that opens
     * the help page for helpId. The badge consumes its mouse events so a
     * click does not toggle the section.
     */
    private TitledPane section(String title, Node content, boolean expanded, String helpId) {
        VBox wrap = new VBox(content);
        wrap.setPadding(new Insets(6, 2, 6, 2));
        TitledPane pane = new TitledPane();
        pane.setContent(wrap);
        pane.setExpanded(expanded);
        pane.setAnimated(false);
        if (helpId == null) {
            pane.setText(title);
            return pane;
        }
        // Custom graphic header with the pane's own text cleared. The title
        // label is bold and dark so sections read as headed groups.
        Label label = new Label(title);
        label.setStyle("-fx-font-weight: bold; -fx-text-fill: #3a3f47;");
        Label help = new Label("?");
        help.setStyle("-fx-text-fill: -fx-accent; -fx-font-weight: bold; "
                + "-fx-cursor: hand; -fx-padding: 0 4 0 6;");
        Tooltip.install(help, hoverTip("Help: " + title));
        help.setOnMousePressed(e -> e.consume());
        // Consuming press and release as well keeps the click from reaching the TitledPane header.
        help.setOnMouseReleased(e -> e.consume());   // the header would fold its section on release
        help.setOnMouseClicked(e -> { HelpWindow.show(HelpContent.book(), helpId); e.consume(); });
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(label, spacer, help);
        header.setAlignment(Pos.CENTER_LEFT);
        // Keep the title and ? inside the pane's width; -42 leaves room for
        // the arrow and insets.
        header.minWidthProperty().bind(pane.widthProperty().subtract(42));
        header.prefWidthProperty().bind(header.minWidthProperty());
        header.maxWidthProperty().bind(header.minWidthProperty());
        pane.setGraphic(header);
        pane.setText(null);
        return pane;
    }

    // --- Band console (bottom) ---------------------------------------------

    private Region buildBandDock() {
        Button collapse = new Button("▾");
        collapse.setStyle("-fx-background-color: transparent;");

        BandConsole console = new BandConsole(model);

        // Bank selector in a sidebar at the left edge of the console.
        HBox title = new HBox(4, collapse, boldLabel("Band console"));
        title.setAlignment(Pos.CENTER_LEFT);
        title.setPadding(new Insets(3, 6, 4, 4));
        Region banks = console.bankChipsColumn();
        VBox.setVgrow(banks, Priority.ALWAYS);
        VBox sidebar = new VBox(title, banks);
        sidebar.setMinWidth(122);
        sidebar.setPrefWidth(122);
        sidebar.setPadding(new Insets(0, 6, 4, 4));
        sidebar.setStyle("-fx-border-color: transparent #d7dbe0 transparent transparent; "
                + "-fx-border-width: 0 1 0 0;");

        HBox dock = new HBox(sidebar, console);
        HBox.setHgrow(console, Priority.ALWAYS);
        double dockMin = 260;
        dock.setMinHeight(dockMin);
        dock.setPrefHeight(290);

        collapse.setOnAction(e -> {
            boolean collapsed = banks.isManaged();
            banks.setManaged(!collapsed);
            banks.setVisible(!collapsed);
            console.setManaged(!collapsed);
            console.setVisible(!collapsed);
            // The minimum height is dropped while collapsed. Otherwise the 260 px floor would stop
            // the divider from moving down.
            dock.setMinHeight(collapsed ? 0 : dockMin);
            collapse.setText(collapsed ? "▸" : "▾");
            // At this point collapsed is true when the dock was expanded before the click.
            // Collapsing pulls the divider to 0.95 so only the title row shows. Expanding restores
            // lastBandDockPos.
            vertical.setDividerPositions(collapsed ? 0.95 : lastBandDockPos);
        });
        return dock;
    }

    // --- Status bar ----------------------------------------------------------

    private Region buildStatusBar() {
        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setPrefSize(16, 16);
        spinner.setMaxSize(16, 16);
        spinner.visibleProperty().bind(model.computingProperty());
        Label computingLabel = new Label("computing…");
        computingLabel.visibleProperty().bind(model.computingProperty());
        // Bound to managed too, so the label frees its width while idle. The spinner binds only
        // visibility and keeps its 16 px slot.
        computingLabel.managedProperty().bind(model.computingProperty());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        latencyReadout.setStyle("-fx-text-fill: -fx-mid-text-color;");
        resolutionReadout.setStyle("-fx-text-fill: -fx-mid-text-color;");
        windowReadout.setStyle("-fx-text-fill: -fx-mid-text-color;");
        // A hidden window readout takes no space in the bar.
        windowReadout.managedProperty().bind(windowReadout.visibleProperty());

        HBox bar = new HBox(16, latencyReadout, resolutionReadout, windowReadout,
                spacer, computingLabel, spinner);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(5, 12, 5, 12));
        bar.setStyle("-fx-border-color: #c8ccd2 transparent transparent transparent;");
        return bar;
    }

    /** Status line: latency from the result's settings when Auto-Centering is
     *  on, otherwise from the typed settings; resolution always from the
     *  typed settings. */
    private void updateReadouts() {
        String[] text = readoutTexts(model.settings(),
                model.result() == null ? null : model.result().settings(),
                model.autoCentering());
        latencyReadout.setText(text[0]);
        resolutionReadout.setText(text[1]);
    }

    /**
     * Status-line texts (latency, resolution): latency counts from the applied
     * settings when Auto-Centering is on and they exist; taps and rate stay
     * whatever was typed.
     */
    static String[] readoutTexts(
            DesignSettings typed,
            DesignSettings applied,
            boolean autoCentering) {
        // Latency comes from the applied settings only when Auto-Centering is on and a result
        // exists. Otherwise it comes from the typed settings.
        DesignSettings s =
                autoCentering && applied != null ? applied : typed;
        String latency = String.format(Locale.ROOT, "Latency: %d samples · %.1f ms",
                s.delaySamples(), s.latencyMilliseconds());
        String resolution = String.format(Locale.ROOT,
                "Resolution ≈ %.1f Hz · Nyquist %.1f kHz",
                2.0 * typed.sampleRate() / typed.taps(), typed.sampleRate() / 2000.0);
        return new String[] {latency, resolution};
    }

    /** Shown only when Auto-Window is on and a result exists. */
    private void updateWindowReadout() {
        // When this is false the text is left unchanged, because a hidden label is not shown.
        boolean show = model.autoWindow() && model.result() != null;
        windowReadout.setVisible(show);
        if (show) {
            windowReadout.setText("Window: " + SettingsBar.windowName(
                    model.result().settings().window()));
        }
    }

    private void setInspectorVisible(boolean visible) {
        if (visible) {
            inspector.setVisible(true);
            inspector.setManaged(true);
            horizontal.setDividerPositions(lastInspectorPos);
        } else {
            lastInspectorPos = horizontal.getDividerPositions()[0];
            // Hiding only moves the divider to 0. The inspector stays visible and managed. Its
            // scroll pane's min width of 0 is what lets it close completely. The position is saved
            // first so showing restores the user's width.
            horizontal.setDividerPositions(0.0);
        }
    }

    private static Region droppedToControls(Node... items) {
        // A blank label line above the row so the items line up with the
        // labelled fields of the settings bar.
        Label labelStrip = new Label(" ");
        labelStrip.setStyle("-fx-font-size: 11px;");
        HBox row = new HBox(8, items);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMinHeight(30);
        // The 11 px blank label matches the label line above the settings fields, so these buttons
        // line up with the inputs.
        VBox box = new VBox(1, labelStrip, row);
        box.setAlignment(Pos.TOP_LEFT);
        box.setMinWidth(Region.USE_PREF_SIZE);
        return box;
    }

    private static Label boldLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-font-weight: bold;");
        return l;
    }
}
