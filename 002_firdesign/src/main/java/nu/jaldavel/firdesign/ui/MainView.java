/*
 * The main FIRDesign window: it lays out a top toolbar, a centre split of inspector, chart and
 * band console, and a bottom status bar, all around one shared DesignModel. User actions flow out
 * to the model's undo history, project new/open/save methods and dialogs. Model properties flow
 * back in through listeners and bindings that refresh readouts, expand inspector sections and pop
 * up error warnings. In the demo edition, export and project saving are blocked in the buttons,
 * the menu, the shortcuts and the save methods, and an Activate button is added. The toolbar must
 * be built first, because it creates the Design Check badge and installs the keyboard-shortcut
 * listener that fires once a scene is attached.
 */
package nu.jaldavel.firdesign.ui;

import java.io.File;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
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
import nu.jaldavel.firdesign.app.TargetMode;
import nu.jaldavel.firdesign.core.DesignSettings;

/**
 * Main window layout: horizontal split (inspector | chart + band dock), top
 * toolbar and bottom status bar.
 */
public final class MainView extends BorderPane {

    /**
     * The single model instance handed to every panel; it holds settings, results, undo history
     * and project state.
     */
    private final DesignModel model;
    private final HostServices hostServices;
    private final ChartArea chartArea;

    /**
     * Item 0 is the inspector and item 1 is the vertical split, so divider 0 is the inspector
     * width that setInspectorVisible saves and restores.
     */
    private final SplitPane horizontal = new SplitPane();   // inspector | right column
    private final SplitPane vertical   = new SplitPane();   // chart | band dock
    private Region inspector;
    private Region bandDock;
    /**
     * Inspector divider as a fraction of the window width: 0.24 gives the inspector about a
     * quarter of the width at start. It is overwritten when the panel is hidden and reused when it
     * is shown again.
     */
    private double lastInspectorPos = 0.24;
    /**
     * Chart/band-dock divider as a fraction of height: 0.64 gives the chart the top 64%. It is
     * used at build time and again when the dock is reopened.
     */
    private double lastBandDockPos  = 0.64;

    /**
     * These are fields, not locals, because the constructor's listeners rewrite their text after
     * buildStatusBar has placed them in the bar.
     */
    private final Label latencyReadout    = new Label();
    private final Label resolutionReadout = new Label();
    private final Label windowReadout     = new Label();

    /**
     * Stays null until buildToolBar runs, which is why both public accessors check for null.
     */
    private DesignCheckBadge checkBadge;

    public MainView(DesignModel model, HostServices hostServices) {
        this.model = model;
        this.hostServices = hostServices;
        this.chartArea = new ChartArea(model);

        // buildToolBar runs before the other builders because it assigns checkBadge and registers
        // the scene listener that installs the shortcuts.
        setTop(buildToolBar());
        setCenter(buildCenter());
        setBottom(buildStatusBar());

        // The listener only fires on later changes, so the direct call that follows fills the
        // readouts with the starting settings.
        model.settingsProperty().addListener((obs, old, s) -> updateReadouts(s));
        updateReadouts(model.settings());

        // Show the effective auto-window once it becomes known.
        model.resultProperty().addListener((obs, old, r) -> updateWindowReadout());
        model.autoWindowProperty().addListener((obs, old, on) -> updateWindowReadout());
        updateWindowReadout();
    }

    /** Pops out the Design Check card. */
    public void openDesignCheck() {
        // Does nothing if the toolbar has not been built yet.
        if (checkBadge != null) checkBadge.openPopup();
    }

    /** The live Design Check card node, or null before the toolbar is built. */
    public Node designCheckCard() {
        return checkBadge == null ? null : checkBadge.cardNode();
    }

    private Region buildToolBar() {
        ToggleButton panelToggle = new ToggleButton("☰  Panel");
        panelToggle.setSelected(true);
        panelToggle.setMinWidth(Region.USE_PREF_SIZE);   // a ToggleButton defaults to USE_COMPUTED_SIZE → truncates to "☰. P."
        // The toggle's selected state drives showing and hiding the inspector through its divider.
        panelToggle.setOnAction(e -> setInspectorVisible(panelToggle.isSelected()));

        // Opens the same "welcome" article that the F1 accelerator opens.
        Button helpButton = actionButton("?", () -> HelpWindow.show("welcome"));
        Tooltip.install(helpButton, hoverTip("Help  (F1)"));

        checkBadge = new DesignCheckBadge(model);

        // The settings bar sits in a scroll pane so a narrow window scrolls it sideways rather
        // than squeezing it. The height is fixed at 62, vertical scrolling is off, and the pane
        // takes all width left between the two fixed side blocks.
        ScrollPane settings = new ScrollPane(new SettingsBar(model));
        settings.setFitToHeight(true);
        settings.setMinHeight(62);
        settings.setPrefHeight(62);
        settings.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        settings.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        settings.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        HBox.setHgrow(settings, Priority.ALWAYS);

        MenuButton projectMenu = buildProjectMenu();

        // The actual button is kept separate from the node that goes into the layout, because demo
        // mode replaces that node with a wrapper.
        Button exportButton = actionButton("Export", this::exportImpulse);
        Node exportNode = exportButton;
        if (Edition.isDemo()) {
            // The button goes into a holder so its tooltip still shows: a disabled JavaFX control
            // gets no mouse events of its own.
            exportNode = lockedForDemo(exportButton);   // Export is paywalled in demo
        } else {
            // In the full edition, Export is enabled only while the model has a result, the same
            // condition exportImpulse checks.
            exportButton.disableProperty().bind(model.resultProperty().isNull());
        }

        // Undo and redo are enabled by the history's can-undo and can-redo flags. Their tooltips
        // use the same key combinations as the accelerators, so the shown text matches the
        // platform's modifier key.
        Button undoButton = actionButton("↶", () -> model.history().undo());
        undoButton.disableProperty().bind(model.history().canUndoProperty().not());
        Tooltip.install(undoButton, hoverTip("Undo  " + shortcut(KeyCode.Z).getDisplayText()));
        Button redoButton = actionButton("↷", () -> model.history().redo());
        redoButton.disableProperty().bind(model.history().canRedoProperty().not());
        Tooltip.install(redoButton, hoverTip("Redo  " + redoShortcut().getDisplayText()));

        // This stays null outside demo mode, and the null check below adds the button at the end
        // of the row only when it was created.
        Button activateButton = null;
        if (Edition.isDemo()) {
            activateButton = actionButton("Activate…",
                    () -> ActivateDialog.show(window(), hostServices));
            Tooltip.install(activateButton, hoverTip("Activate the full version with a license key"));
        }

        // Right-hand action cluster: history, then project and export, then the Design Check
        // badge, with separators between the groups.
        HBox actions = new HBox(6, undoButton, redoButton, new Separator(Orientation.VERTICAL),
                projectMenu, exportNode, new Separator(Orientation.VERTICAL), checkBadge);
        if (activateButton != null) {
            actions.getChildren().add(activateButton);
        }
        actions.setAlignment(Pos.CENTER_LEFT);
        actions.setMinWidth(Region.USE_PREF_SIZE);

        // Help and panel toggle on the left, the growing settings bar in the middle, actions on
        // the right. Both side blocks are shifted down by droppedToControls so their buttons line
        // up with the settings controls rather than their labels.
        HBox bar = new HBox(12, droppedToControls(panelToggle, helpButton),
                settings, droppedToControls(actions));
        bar.setAlignment(Pos.TOP_LEFT);
        bar.setPadding(new Insets(8, 12, 8, 12));
        bar.setStyle("-fx-background-color: -fx-background; -fx-border-color: transparent transparent #c8ccd2 transparent;");

        // This is called before the view has a scene, so it only attaches a listener; the
        // shortcuts are installed once a scene is set.
        registerAccelerators();
        return bar;
    }

    /** "Project" menu: New / Open / Save / Save As, with the current project
     *  and unsaved-state shown in a disabled header row at the top of the menu. */
    private MenuButton buildProjectMenu() {
        // The header is disabled so it cannot be chosen. Its text is recomputed whenever the
        // project path or the dirty flag changes.
        MenuItem header = new MenuItem();
        header.setDisable(true);
        header.textProperty().bind(Bindings.createStringBinding(
                this::projectMenuHeader, model.projectPathProperty(), model.dirtyProperty()));

        MenuItem newItem    = menuItem("New", shortcut(KeyCode.N), this::projectNew);
        MenuItem openItem   = menuItem("Open…", shortcut(KeyCode.O), this::openProject);
        MenuItem saveItem   = menuItem("Save", shortcut(KeyCode.S), this::projectSave);
        MenuItem saveAsItem = menuItem("Save As…", saveAsShortcut(), this::projectSaveAs);
        // The save methods also return false in demo mode, so the shortcuts cannot save either.
        if (Edition.isDemo()) {
            // Demo can't save projects.
            saveItem.setDisable(true);
            saveAsItem.setDisable(true);
        }

        MenuButton menu = new MenuButton("Project");
        menu.setFocusTraversable(false);
        menu.setMinWidth(Region.USE_PREF_SIZE);
        // The menu title gets a dot appended while there are unsaved changes.
        menu.textProperty().bind(Bindings.createStringBinding(
                () -> model.dirtyProperty().get() ? "Project  ●" : "Project",
                model.dirtyProperty()));
        menu.getItems().setAll(header, new SeparatorMenuItem(),
                newItem, openItem, saveItem, saveAsItem);
        // The dirty flag is refreshed just before the menu opens, so the header and title are
        // current when the user sees them.
        menu.setOnShowing(e -> model.refreshDirty());   // refresh dirty state before showing
        return menu;
    }

    /**
     * Adapts a Runnable to a menu item; the boolean that projectSave and projectSaveAs return is
     * dropped here.
     */
    private static MenuItem menuItem(String text, KeyCombination accel, Runnable action) {
        MenuItem item = new MenuItem(text);
        item.setAccelerator(accel);
        item.setOnAction(e -> action.run());
        return item;
    }

    /**
     * Example: a path ending in "Mix.FIRPROJ" matches ".firproj" case-insensitively, the last 8
     * characters are removed to give "Mix", and a dirty project shows "●  Mix". With no path the
     * header shows "Untitled".
     */
    private String projectMenuHeader() {
        java.nio.file.Path p = model.projectPath();
        String name = "Untitled";
        if (p != null) {
            String fn = p.getFileName().toString();
            name = fn.toLowerCase().endsWith(".firproj")
                    ? fn.substring(0, fn.length() - ".firproj".length()) : fn;
        }
        return (model.dirtyProperty().get() ? "●  " : "") + name;
    }

    /**
     * Shortcut+Shift+S; the same chord is used for Redo with Z instead of S.
     */
    private static KeyCombination saveAsShortcut() {
        return new KeyCodeCombination(KeyCode.S,
                KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN);
    }

    /** Button that never steals keyboard focus. */
    private static Button actionButton(String text, Runnable action) {
        Button b = new Button(text);
        // Clicking the button does not move keyboard focus away from the control being edited.
        b.setFocusTraversable(false);
        // A Button defaults to USE_COMPUTED_SIZE min width, so a narrow toolbar
        // truncates it to "E..."/"U..." — let it report its full preferred width.
        b.setMinWidth(Region.USE_PREF_SIZE);
        b.setOnAction(e -> action.run());
        return b;
    }

    /** Greyed-out action for demo mode; explains on hover why it's disabled. */
    private static Node lockedForDemo(Button b) {
        // The button stays visible but disabled; its action is never reached.
        b.setDisable(true);
        javafx.scene.layout.StackPane holder = new javafx.scene.layout.StackPane(b);
        Tooltip tip = new Tooltip("Available in the full version");
        tip.setShowDelay(Duration.millis(150));
        Tooltip.install(holder, tip);
        return holder;
    }

    private void registerAccelerators() {
        // The accelerators are registered each time a scene is attached. Putting the same key
        // combinations again overwrites the old entries instead of adding duplicates, and a null
        // scene (the view was removed) is ignored.
        sceneProperty().addListener((obs, oldScene, scene) -> {
            if (scene == null) return;
            javafx.collections.ObservableMap<KeyCombination, Runnable> acc = scene.getAccelerators();
            acc.put(shortcut(KeyCode.Z), () -> model.history().undo());
            Runnable redo = () -> model.history().redo();
            // Redo is bound to both Shortcut+Shift+Z and Shortcut+Y, and both run the same
            // Runnable.
            acc.put(redoShortcut(), redo);
            acc.put(shortcut(KeyCode.Y), redo);
            acc.put(new KeyCodeCombination(KeyCode.F1),
                    () -> HelpWindow.show("welcome"));
            // Export is paywalled in demo: no shortcut either.
            if (!Edition.isDemo()) {
                acc.put(shortcut(KeyCode.E), this::exportImpulse);
            }
        });
    }

    /**
     * SHORTCUT_DOWN means Ctrl or Cmd depending on the platform.
     */
    private static KeyCombination shortcut(KeyCode code) {
        return new KeyCodeCombination(code, KeyCombination.SHORTCUT_DOWN);
    }

    private static KeyCombination redoShortcut() {
        return new KeyCodeCombination(KeyCode.Z,
                KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN);
    }

    /**
     * Normal tooltips wait 300 ms, while the demo-lock tooltip waits only 150 ms.
     */
    private static Tooltip hoverTip(String text) {
        Tooltip t = new Tooltip(text);
        t.setShowDelay(Duration.millis(300));
        return t;
    }

    // --- Project menu ------------------------------------------------------

    private Window window() {
        // Returns null while the view has no scene, so dialogs opened then have no owner window.
        return getScene() == null ? null : getScene().getWindow();
    }

    private void projectNew() {
        // Stops without changes if the user cancels or a save that was asked for fails.
        if (!confirmDiscardIfDirty("New project")) return;
        model.newProject();
    }

    private void openProject() {
        // The discard check comes before the file chooser, so cancelling the chooser afterwards
        // leaves the current project loaded, possibly just saved.
        if (!confirmDiscardIfDirty("Open project")) return;
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Open project");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "FIRDesign project", "*.firproj"));
        File file = chooser.showOpenDialog(window());
        if (file != null) {
            model.openProject(file.toPath());
        }
    }

    /**
     * The boolean result lets confirmDiscardIfDirty abort when saving fails. A project without a
     * file falls through to Save As.
     */
    private boolean projectSave() {
        if (Edition.isDemo()) return false;   // demo doesn't save projects
        java.nio.file.Path current = model.projectPath();
        if (current == null) return projectSaveAs();
        return model.saveProject(current);
    }

    private boolean projectSaveAs() {
        if (Edition.isDemo()) return false;   // demo doesn't save projects
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save project");
        // Suggests the current file name, or "Untitled.firproj" for a new project.
        chooser.setInitialFileName(suggestedSaveName());
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "FIRDesign project", "*.firproj"));
        File file = chooser.showSaveDialog(window());
        // Cancelling the chooser counts as a failed save, so a pending New or Open is cancelled
        // too.
        if (file == null) return false;
        // Example: a chosen name "mix" becomes "mix.firproj", and "Mix.FIRPROJ" is kept as it is.
        return model.saveProject(withExtension(file.toPath(), "firproj"));
    }

    private String suggestedSaveName() {
        java.nio.file.Path p = model.projectPath();
        return p != null ? p.getFileName().toString() : "Untitled.firproj";
    }

    /** True if it's OK to discard the current project (not dirty, or the user
     *  chose Don't Save, or saving succeeded), false to cancel. Save triggers a
     *  Save As when the project has no file yet. */
    private boolean confirmDiscardIfDirty(String title) {
        // Returns true right away when there is nothing to lose; the dialogs below only appear for
        // a dirty project.
        if (!model.isDirty()) return true;
        if (Edition.isDemo()) {
            // Demo can't save: offer Discard only.
            ButtonType discard = new ButtonType("Discard");
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                    "Discard unsaved changes?", discard, ButtonType.CANCEL);
            alert.setHeaderText(null);
            alert.setTitle(title);
            if (getScene() != null) alert.initOwner(window());
            // Closing the dialog without a choice becomes CANCEL, so only an explicit Discard
            // allows the switch.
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
        // Save returns whatever projectSave returns, so a failed save or a cancelled Save As keeps
        // the project open. Don't Save returns true, and Cancel or closing returns false.
        if (choice == save) return projectSave();
        return choice == dontSave;
    }

    /**
     * The extension check ignores case, and resolveSibling keeps the file in the directory the
     * user chose.
     */
    private static java.nio.file.Path withExtension(java.nio.file.Path path, String ext) {
        return path.getFileName().toString().toLowerCase().endsWith("." + ext)
                ? path
                : path.resolveSibling(path.getFileName() + "." + ext);
    }

    private void exportImpulse() {
        // The guard repeats the demo lock because this method is reachable from code paths other
        // than the button.
        if (Edition.isDemo()) return;   // paywalled (button already disabled)
        if (model.result() != null) {
            ExportDialog.show(model, window());
        }
    }

    /**
     * Divider positions are fractions of the split's size. With setResizableWithParent false,
     * resizing the window gives the extra space to the chart instead of the inspector or the dock.
     */
    private Region buildCenter() {
        inspector = buildInspector();
        bandDock  = buildBandDock();

        vertical.setOrientation(Orientation.VERTICAL);
        vertical.getItems().setAll(chartArea, bandDock);
        vertical.setDividerPositions(lastBandDockPos);
        SplitPane.setResizableWithParent(bandDock, Boolean.FALSE);

        horizontal.getItems().setAll(inspector, vertical);
        horizontal.setDividerPositions(lastInspectorPos);
        SplitPane.setResizableWithParent(inspector, Boolean.FALSE);

        return horizontal;
    }

    // --- Inspector (collapsible sections) ----------------------------------

    private Region buildInspector() {
        // Starting expansion: Measurement and Auto-EQ are open only if a measurement is loaded,
        // Target only if the target mode is not FLAT, Excess phase only if a report exists,
        // Selected band always, and Expert never.
        boolean hasMeasurement = model.measurement() != null;
        boolean hasTarget = model.targetModeProperty().get() != TargetMode.FLAT;

        TitledPane measurementSection = section("Measurement", new MeasurementPanel(model), hasMeasurement, "measurement");
        TitledPane targetSection = section("Target", new TargetPanel(model), hasTarget, "target");
        TitledPane autoEQSection = section("Auto-EQ (magnitude)", new AutoEQPanel(model), hasMeasurement, "auto-eq");
        TitledPane excessPhaseSection = section("Excess phase", new ExcessPhasePanel(model),
                model.autoPhaseReportProperty().get() != null, "excess-phase");
        VBox box = new VBox(
                section("Selected band", new BandInspector(model), true),
                measurementSection,
                targetSection,
                autoEQSection,
                excessPhaseSection,
                // Expert starts collapsed.
                section("Expert", new ExpertPanel(model), false, "expert"));
        box.setFillWidth(true);
        // Loading a measurement auto-opens Measurement + Auto-EQ.
        model.measurementProperty().addListener((obs, old, m) -> {
            if (m != null) {
                measurementSection.setExpanded(true);
                autoEQSection.setExpanded(true);
            }
        });
        // Surface design errors in a warning dialog.
        model.errorMessageProperty().addListener((obs, old, msg) -> {
            if (msg != null) showError(msg);
        });
        ScrollPane scroll = new ScrollPane(box);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setMinWidth(0);           // vertical split: no horizontal floor
        scroll.setPrefWidth(300);
        // Whenever an auto-phase report exists, open the excess-phase section
        // and scroll to the bottom so it is fully in view.
        Runnable revealExcessPhase = () -> {
            excessPhaseSection.setExpanded(true);
            Platform.runLater(() -> scroll.setVvalue(1.0));
        };
        // Covers a report that already exists at build time; the listener below covers reports
        // that arrive later.
        if (model.autoPhaseReportProperty().get() != null) {
            revealExcessPhase.run();
        }
        model.autoPhaseReportProperty().addListener((obs, old, r) -> {
            if (r != null) {
                revealExcessPhase.run();
            }
        });
        return scroll;
    }

    /** Collapsible inspector section showing a wrapped placeholder hint. */
    private TitledPane section(String title, String placeholder, boolean expanded) {
        Label hint = new Label(placeholder);
        hint.setWrapText(true);
        hint.setStyle("-fx-text-fill: -fx-mid-text-color;");
        return section(title, hint, expanded);
    }

    private TitledPane section(String title, Node content, boolean expanded) {
        return section(title, content, expanded, null);
    }

    /** Collapsible section with an "?" on its header opening the help article.
     *  @param helpId HelpWindow article id, or null for a plain header. */
    private TitledPane section(String title, Node content, boolean expanded, String helpId) {
        // The content is wrapped so every section gets the same small inner padding.
        VBox wrap = new VBox(content);
        wrap.setPadding(new Insets(6, 2, 6, 2));

        TitledPane pane = new TitledPane();
        pane.setContent(wrap);
        pane.setExpanded(expanded);
        pane.setAnimated(false);
        // Without a help id, the plain title text is used and no custom header graphic is built.
        if (helpId == null) {
            pane.setText(title);
            return pane;
        }

        Label label = new Label(title);
        label.setStyle("-fx-font-weight: bold; -fx-text-fill: #3a3f47;");
        Label help = new Label("?");
        help.setStyle("-fx-text-fill: -fx-accent; -fx-font-weight: bold; "
                + "-fx-cursor: hand; -fx-padding: 0 4 0 6;");
        Tooltip.install(help, hoverTip("Help: " + title));
        // Consume the header's mouse-press so clicking "?" doesn't also
        // toggle-collapse the panel; open help on click instead.
        help.setOnMousePressed(e -> e.consume());
        help.setOnMouseClicked(e -> { HelpWindow.show(helpId); e.consume(); });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(label, spacer, help);
        header.setAlignment(Pos.CENTER_LEFT);
        // Fix the header width to the pane width minus the arrow inset so
        // "?" sits at the panel's right edge.
        header.minWidthProperty().bind(pane.widthProperty().subtract(42));
        header.prefWidthProperty().bind(header.minWidthProperty());
        header.maxWidthProperty().bind(header.minWidthProperty());
        pane.setGraphic(header);
        // The text is cleared so only the custom graphic header shows.
        pane.setText(null);
        return pane;
    }

    // --- Band dock ----------------------------------------------------------

    private Region buildBandDock() {
        Button collapse = new Button("▾");
        collapse.setStyle("-fx-background-color: transparent;");

        BandConsole console = new BandConsole(model);

        HBox title = new HBox(4, collapse, boldLabel("Band console"));
        title.setAlignment(Pos.CENTER_LEFT);
        title.setPadding(new Insets(3, 6, 4, 4));

        // Bank column on the left, tall and narrow; the table takes the rest.
        Region banks = console.bankChipsColumn();
        VBox.setVgrow(banks, Priority.ALWAYS);
        VBox sidebar = new VBox(title, banks);
        // The sidebar is fixed at 122 pixels; the console table grows to take the rest of the
        // dock's width.
        sidebar.setMinWidth(122);
        sidebar.setPrefWidth(122);
        sidebar.setPadding(new Insets(0, 6, 4, 4));
        sidebar.setStyle("-fx-border-color: transparent #d7dbe0 transparent transparent; -fx-border-width: 0 1 0 0;");

        HBox dock = new HBox(sidebar, console);
        HBox.setHgrow(console, Priority.ALWAYS);
        // 260 is the dock's minimum height while it is open. It drops to 0 when collapsed so the
        // divider can move almost to the bottom.
        final double dockMin = 260;
        dock.setMinHeight(dockMin);
        dock.setPrefHeight(290);

        collapse.setOnAction(e -> {
            // `collapsed` is true when the dock is open now, meaning this click collapses it. The
            // bank column and the console are then unmanaged and hidden, the arrow changes, and
            // the divider moves to 0.95 so only the title row stays visible. The next click
            // reverses all of this and restores lastBandDockPos.
            boolean collapsed = banks.isManaged();   // true → currently open
            banks.setManaged(!collapsed);
            banks.setVisible(!collapsed);
            console.setManaged(!collapsed);
            console.setVisible(!collapsed);
            dock.setMinHeight(collapsed ? 0 : dockMin);
            collapse.setText(collapsed ? "▸" : "▾");
            vertical.setDividerPositions(collapsed ? 0.95 : lastBandDockPos);
        });
        return dock;
    }

    // --- Status bar ----------------------------------------------------------

    private Region buildStatusBar() {
        // The spinner is shown only while computing but keeps its space; the label also gives its
        // space back through its managed binding.
        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setPrefSize(16, 16);
        spinner.setMaxSize(16, 16);
        spinner.visibleProperty().bind(model.computingProperty());
        Label computingLabel = new Label("computing…");
        computingLabel.visibleProperty().bind(model.computingProperty());
        computingLabel.managedProperty().bind(model.computingProperty());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        latencyReadout.setStyle("-fx-text-fill: -fx-mid-text-color;");
        resolutionReadout.setStyle("-fx-text-fill: -fx-mid-text-color;");
        windowReadout.setStyle("-fx-text-fill: -fx-mid-text-color;");
        // With managed tied to visible, a hidden window readout leaves no gap in the row.
        windowReadout.managedProperty().bind(windowReadout.visibleProperty());

        HBox bar = new HBox(16, latencyReadout, resolutionReadout, windowReadout, spacer,
                computingLabel, spinner);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(5, 12, 5, 12));
        bar.setStyle("-fx-border-color: #c8ccd2 transparent transparent transparent;");
        return bar;
    }

    private void updateReadouts(DesignSettings s) {
        // The latency readout shows the delay in samples and in milliseconds.
        latencyReadout.setText(String.format("Latency: %d samples · %.1f ms",
                s.delaySamples(), s.latencyMilliseconds()));
        // Resolution is 2·fs/taps. Example: 48000 Hz and 4096 taps gives 23.4375, shown as "23.4
        // Hz". Nyquist is fs/2000 in kHz: 48000 gives "24.0 kHz".
        resolutionReadout.setText(String.format("Resolution ≈ %.1f Hz · Nyquist %.1f kHz",
                2.0 * s.sampleRate() / s.taps(), s.sampleRate() / 2000.0));
    }

    /** Shows the chosen window when auto-window is on and a result exists;
     *  hidden otherwise. */
    private void updateWindowReadout() {
        // The window name comes from the settings of the result, meaning the window actually used
        // by the last computation, not the current settings.
        boolean show = model.autoWindow() && model.result() != null;
        windowReadout.setVisible(show);
        if (show) {
            windowReadout.setText("Window: " + SettingsBar.windowName(model.result().settings().window()));
        }
    }

    /**
     * Showing the panel restores the saved divider fraction. Hiding it saves the current fraction
     * and moves the divider to 0, which the inspector's zero minimum width allows. Example: a
     * divider dragged to 0.3, then hidden, comes back at 0.3.
     */
    private void setInspectorVisible(boolean visible) {
        if (visible) {
            inspector.setVisible(true);
            inspector.setManaged(true);
            horizontal.setDividerPositions(lastInspectorPos);
        } else {
            lastInspectorPos = horizontal.getDividerPositions()[0];
            horizontal.setDividerPositions(0.0);
        }
    }

    private void showError(String message) {
        // The warning is shown with show(), so it does not block the listener that raised it. It
        // is owned by the window when the view is in a scene.
        Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK);
        alert.setHeaderText(null);
        alert.setTitle("FIRDesign");
        if (getScene() != null) {
            alert.initOwner(getScene().getWindow());
        }
        alert.show();
    }

    /** Vertical block: a blank line matching the group labels, then the row;
     *  min width pinned to the preferred width so it never shrinks. */
    private static Region droppedToControls(Node... items) {
        // The blank 11px label takes the height of the settings bar's group labels, so the buttons
        // line up with the settings controls. Its row keeps a minimum height of 30.
        Label labelStrip = new Label(" ");
        labelStrip.setStyle("-fx-font-size: 11px;");
        HBox row = new HBox(8, items);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMinHeight(30);
        VBox box = new VBox(1, labelStrip, row);
        box.setAlignment(Pos.TOP_LEFT);
        box.setMinWidth(Region.USE_PREF_SIZE);
        return box;
    }

    /**
     * A bold label, used here for the band console title.
     */
    private static Label boldLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-font-weight: bold;");
        return l;
    }
}
