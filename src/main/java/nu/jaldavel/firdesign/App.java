package nu.jaldavel.firdesign;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import nu.jaldavel.firdesign.app.AppInfo;
import nu.jaldavel.firdesign.app.BandModel;
import nu.jaldavel.firdesign.app.BankModel;
import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.app.Edition;
import nu.jaldavel.firdesign.app.LicenseStore;
import nu.jaldavel.firdesign.core.ApplyMode;
import nu.jaldavel.firdesign.core.BandType;
import nu.jaldavel.firdesign.ui.MainView;

/**
 * JavaFX entry point for FIRDesign.
 *
 * <p>Debug / test hooks (all optional, read from system properties):
 * <ul>
 *   <li>{@code firdesign.width} / {@code firdesign.height} — initial window size.
 *   <li>{@code firdesign.screenshot=<path>} — after initial render, snapshot the window to a PNG and
 *       exit, applying any {@code firdesign.then} edits first.
 *   <li>{@code firdesign.opencheck} — open the Design Check card on launch (and snapshot it when
 *       {@code firdesign.screenshot} is set).
 *   <li>{@code firdesign.then=edit,...} — edits applied by {@link #thenEdit(Scene, DesignModel, String)}
 *       before the screenshot.
 *   <li>{@code firdesign.demo=<path>} — seed bands and import a measurement or open a project at startup.
 * </ul>
 *
 * <p>The {@code firdesign.demo} and {@code firdesign.then} hooks are only honoured when the build
 * has no version (see {@link #demoHookEnabled(String, String)}).
 */
public final class App extends Application {

    /**
     * The model outlives any one scene; stop() shuts down its recompute worker and its history.
     */
    private final DesignModel model = new DesignModel();
    private static final String DEFAULT_DEMO_MEASUREMENT = "src/test/resources/crossval/examples/sample-measurement.txt";

    @Override
    public void start(Stage stage) {
        model.banks().setAll(BankModel.defaultBanks());
        // This assumes the default banks are non-empty and bank 0 has at least one band, or get(0)
        // throws.
        model.selectedBandIDProperty().set(model.banks().get(0).bands().get(0).id());
        // The demo can open a project, which replaces the banks and selection set above. It
        // therefore runs before the launch recompute and before the baseline and saved marks
        // below.
        maybeLoadDemo();
        // Recompute once on launch (after any demo import/auto-run) so the design curve is
        // populated immediately and the baseline mark sees the loaded state.
        model.recomputeNow();
        // The baseline and saved marks come after the recompute, so undo and the dirty check treat
        // the whole launch state as the starting point rather than as edits.
        model.history().markBaseline();
        model.markSaved(null);      // the startup state counts as saved

        // A missing or non-numeric property falls back to the default. For example "abc" gives
        // 1280 × 820, and "1440" gives 1440.
        double w = doubleProp("firdesign.width", 1280), h = doubleProp("firdesign.height", 820);
        MainView mainView = new MainView(model, getHostServices());
        Scene scene = new Scene(mainView, w, h);
        URL css = App.class.getResource("/formantus-light.css");
        // Without the stylesheet the scene keeps the default look.
        if (css != null) scene.getStylesheets().add(css.toExternalForm());

        stage.setScene(scene);
        stage.setTitle("FIRDesign" + AppInfo.versionSuffix() + Edition.titleSuffix()
                + LicenseStore.licenseeSuffix());
        addWindowIcon(stage);
        stage.setMinWidth(1100); stage.setMinHeight(700);
        stage.show();
        String shot = System.getProperty("firdesign.screenshot");
        // firdesign.opencheck — open the Design Check card; with a screenshot path, snapshot the
        // card and exit.
        if (System.getProperty("firdesign.opencheck") != null) {
            // The 900 ms pause lets the scene lay out before the card opens. The 400 ms pause lets
            // the card render before its snapshot. Without a screenshot path the app stays open
            // with the card showing.
            PauseTransition p = new PauseTransition(Duration.millis(900));
            p.setOnFinished(e -> { mainView.openDesignCheck();
                if (shot != null) { PauseTransition p2 = new PauseTransition(Duration.millis(400));
                    p2.setOnFinished(e2 -> { Node card = mainView.designCheckCard();
                        // A null card writes no file, but the app still exits.
                        if (card != null) savePng(card.snapshot(null, null), shot);
                        Platform.exit(); }); p2.play(); } });
            p.play();
        } else maybeScreenshot(scene, model);
    }

    /** Sets the app logo (AppIcon.png) as the window icon; skipped when the resource is absent or
     * cannot be read. */
    private static void addWindowIcon(Stage stage) {
        // try-with-resources closes the stream. Any read or decode exception is dropped, so a bad
        // icon never stops launch.
        try (InputStream in = App.class.getResourceAsStream("/AppIcon.png")) {
            if (in != null) stage.getIcons().add(new Image(in));
        } catch (Exception ignored) { }
    }

    private static double doubleProp(String key, double fallback) {
        try { String v = System.getProperty(key); return v == null ? fallback : Double.parseDouble(v); }
        catch (NumberFormatException nfe) { return fallback; }
    }

    /** The demo bands — HPF, 120 Hz, 1 kHz, HS — set on the first bank. */
    private void seedDemoBands() {
        // Seeding assumes bank 0 has at least four bands; fewer would throw.
        var b1 = model.banks().get(0).bands();
        setBand(b1.get(0), BandType.HIGH_PASS, 30, 0, 0.71);
        setBand(b1.get(1), BandType.PEAK, 120, 4, 1.0);
        setBand(b1.get(2), BandType.PEAK, 1000, -3, 2.0);
        setBand(b1.get(3), BandType.HIGH_SHELF, 6000, 3, 0.71);
    }
    private static void setBand(BandModel b, BandType t, double f, double g, double q) {
        b.type.set(t); b.frequency.set(f); b.gainDB.set(g); b.q.set(q); b.enabled.set(true);
    }

    /** Demo/test hook gate: true only for a build without a version and a set hook property. */
    static boolean demoHookEnabled(String hookProperty, String buildVersion) {
        // Examples: ("x", null) gives true, ("x", "") gives true, (null, "") gives false, and any
        // non-blank version with any hook value gives false.
        boolean development = buildVersion == null || buildVersion.isBlank();
        return development && hookProperty != null;
    }

    /** Seeds the demo EQ and imports a measurement (or opens a project) so the UI opens with real
     * data. Absent an enabled `firdesign.demo` property, does nothing. */
    private void maybeLoadDemo() {
        if (!demoHookEnabled(System.getProperty("firdesign.demo"), AppInfo.version())) return;
        String demo = System.getProperty("firdesign.demo");
        // A readable .firproj: open it, run Auto-EQ on its measurement, and in bands mode select
        // the first band of bank index 7.
        if (demo.endsWith(".firproj") && Files.isReadable(Path.of(demo))) {
            model.openProject(Path.of(demo));
            if (model.measurement() != null) model.runAutoEQ();
            if (model.applyModeProperty().get() == ApplyMode.BANDS) {
                // Selecting index 7 requires the opened project to hold at least eight banks, and
                // that bank to hold a band.
                model.activeBankIndexProperty().set(DesignModel.AUTO_EQ_BANK_INDEX);
                model.selectedBandIDProperty().set(
                        model.banks().get(DesignModel.AUTO_EQ_BANK_INDEX).bands().get(0).id());
            }
            return;
        }
        seedDemoBands();
        // The property is non-null here because the gate above passed. demoMeasurement relies on
        // that, since List.of rejects null elements.
        Path sample = demoMeasurement(System.getProperty("firdesign.demo"));
        if (sample == null) return;       // a missing/unreadable measurement never breaks launch
        // Set the Auto-EQ and Auto-Phase ranges used for the demo measurement.
        model.setAutoEQ(model.autoEQ().withRangeLow(30).withRangeHigh(18_000));
        model.setAutoPhase(model.autoPhase().withRangeLow(100).withRangeHigh(18_000));
        model.importMeasurement(sample);
        if (model.measurement() != null) { model.runAutoEQ(); model.runAutoPhase(); }
    }

    private static Path demoMeasurement(String propertyValue) {
        for (String candidate : List.of(
                propertyValue,
                DEFAULT_DEMO_MEASUREMENT
        )) {
            // A blank value, e.g. "-Dfirdesign.demo=", is skipped and the default sample path is
            // tried instead.
            if (candidate.isBlank()) continue;
            try {
                Path path = Path.of(candidate);
                if (Files.isReadable(path)) return path;
            } catch (InvalidPathException ignored) {
                // Malformed paths are skipped so they do not block startup.
            }
        }
        return null;
    }

    @Override public void stop() { model.shutdown(); }

    /** Test hook: `firdesign.screenshot=<path.png>` — after initial render, snapshot the scene to a
     * PNG and exit. When `firdesign.then=edit,…` is enabled (same gate as {@code maybeLoadDemo}),
     * each edit is applied by {@link #thenEdit(Scene, DesignModel, String)} first and the scene is
     * given time to settle before the snapshot. */
    private static void maybeScreenshot(Scene scene, DesignModel model) {
        String path = System.getProperty("firdesign.screenshot");
        if (path == null) return;
        String then = demoHookEnabled(System.getProperty("firdesign.then"),
                AppInfo.version()) ? System.getProperty("firdesign.then") : null;
        // The 700 ms pause lets the first render finish before the snapshot.
        PauseTransition pause = new PauseTransition(Duration.millis(700));
        pause.setOnFinished(e -> {
            if (then == null) { savePng(scene.snapshot(null), path); Platform.exit(); return; }
            // Apply each edit, then wait for another render before snapshotting the scene.
            for (String edit : then.split(",")) thenEdit(scene, model, edit.trim());
            // The edits change model state, which recomputes off-thread after a debounce. The 900
            // ms pause lets the result land and render first.
            PauseTransition p2 = new PauseTransition(Duration.millis(900));
            p2.setOnFinished(e2 -> { savePng(scene.snapshot(null), path); Platform.exit(); });
            p2.play();
        });
        pause.play();
    }

    private static void thenEdit(Scene scene, DesignModel model, String edit) {
        // The substring offsets are the prefix lengths: "target=" is 7, "cutonly=" is 8 and
        // "collapse=" is 9. Unknown edits do nothing. cutonly=on turns autogain on, and any other
        // value turns it off.
        if (edit.startsWith("target=")) model.setAutoEQ(model.autoEQ()
                .withTargetLevelDB(Double.parseDouble(edit.substring(7))));
        else if (edit.equals("remove-correction")) model.clearCorrection();
        else if (edit.equals("run")) model.runAutoEQ();
        else if (edit.startsWith("cutonly=")) model.autogainProperty().set(edit.substring(8).equals("on"));
        // collapse=title;title — collapse the titled panes with these titles
        else if (edit.startsWith("collapse=")) { List<String> titles = List.of(edit.substring(9).split(";"));
            for (Node node : scene.getRoot().lookupAll(".titled-pane")) {
                if (node instanceof TitledPane tp) {
                    // Use the pane's text, or else the first Label in its graphic.
                    String t = tp.getText();
                    // A pane with a custom graphic and no text is matched by the first Label
                    // inside that graphic.
                    if (t == null && tp.getGraphic() != null)
                        for (Node n : tp.getGraphic().lookupAll(".label"))
                            if (n instanceof Label l) { t = l.getText(); break; }
                    if (t != null && titles.contains(t)) tp.setExpanded(false);
                }
            }
        }
    }

    /** Writes a snapshot to a PNG file; failures are printed to `System.err`. */
    private static void savePng(WritableImage img, String path) {
        try {
            // The snapshot size is truncated to whole pixels.
            int w = (int) img.getWidth(), h = (int) img.getHeight();
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            PixelReader pr = img.getPixelReader();
            // The pixels are copied one by one as ARGB, so transparency is kept in the PNG.
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) out.setRGB(x, y, pr.getArgb(x, y));
            ImageIO.write(out, "png", new File(path));
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    public static void main(String[] args) { launch(args); }
}
