package nu.jaldavel.firdesign;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.stage.Stage;
import javafx.util.Duration;

import nu.jaldavel.firdesign.app.AppInfo;
import nu.jaldavel.firdesign.app.BandModel;
import nu.jaldavel.firdesign.app.BankModel;
import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.app.Edition;
import nu.jaldavel.firdesign.app.LicenseStore;
import nu.jaldavel.firdesign.core.BandType;
import nu.jaldavel.firdesign.ui.MainView;

public final class App extends Application {

    private final DesignModel model = new DesignModel();

    /** Default measurement loaded by the dev demo hook (see {@link #maybeLoadDemo()}). */
    private static final String DEFAULT_DEMO_MEASUREMENT =
            "src/test/resources/crossval/examples/sample-measurement.txt";

    @Override
    public void start(Stage stage) {
        model.banks().setAll(BankModel.defaultBanks());
        model.selectedBandIDProperty().set(model.banks().get(0).bands().get(0).id());
        maybeLoadDemo();  // dev hook (no-op in release / no -Dfirdesign.demo — see demoHookEnabled)
        model.recomputeNow();
        model.history().markBaseline(); // the initial state is the saved/clean baseline
        model.markSaved(null);

        double w = doubleProp("firdesign.width", 1280);
        double h = doubleProp("firdesign.height", 820);
        MainView mainView = new MainView(model, getHostServices());
        Scene scene = new Scene(mainView, w, h);
        URL css = App.class.getResource("/formantus-light.css");
        if (css != null) scene.getStylesheets().add(css.toExternalForm());

        stage.setScene(scene);
        stage.setTitle("FIRDesign" + AppInfo.versionSuffix() + Edition.titleSuffix()
                + LicenseStore.licenseeSuffix());
        addWindowIcon(stage);
        stage.setMinWidth(1100);
        stage.setMinHeight(700);
        stage.show();

        String shot = System.getProperty("firdesign.screenshot");
        // Dev hook: open Design Check then snapshot the card for review.
        if (System.getProperty("firdesign.opencheck") != null) {
            javafx.animation.PauseTransition p =
                    new javafx.animation.PauseTransition(javafx.util.Duration.millis(900));
            p.setOnFinished(e -> {
                mainView.openDesignCheck();
                if (shot != null) {
                    javafx.animation.PauseTransition p2 =
                            new javafx.animation.PauseTransition(javafx.util.Duration.millis(400));
                    p2.setOnFinished(ev -> {
                        var cardNode = mainView.designCheckCard();
                        if (cardNode != null) savePng(cardNode.snapshot(null, null), shot);
                        Platform.exit();
                    });
                    p2.play();
                }
            });
            p.play();
        } else {
            maybeScreenshot(scene);
        }
    }

    /** Window / taskbar icon. */
    private static void addWindowIcon(Stage stage) {
        try (var in = App.class.getResourceAsStream("/AppIcon.png")) {
            if (in != null) stage.getIcons().add(new Image(in));
        } catch (Exception ignored) {}
    }

    private static double doubleProp(String key, double fallback) {
        try {
            String v = System.getProperty(key);
            return v == null ? fallback : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Sets demo bands in bank 1: a high-pass, two peaks and a high shelf.
     */
    private void seedDemoBands() {
        List<BandModel> b1 = model.banks().get(0).bands();
        setBand(b1.get(0), BandType.HIGH_PASS, 30.0, 0.0, 0.71);
        setBand(b1.get(1), BandType.PEAK, 120.0, 4.0, 1.0);
        setBand(b1.get(2), BandType.PEAK, 1000.0, -3.0, 2.0);
        setBand(b1.get(3), BandType.HIGH_SHELF, 6000.0, 3.0, 0.71);
    }

    private static void setBand(BandModel b, BandType type, double freq, double gain, double q) {
        b.type.set(type);
        b.frequency.set(freq);
        b.gainDB.set(gain);
        b.q.set(q);
        b.enabled.set(true);
    }

    /**
     * Dev-only demo hook. Active only when BOTH:
     * <ul>
     *   <li>no build version is stamped ({@code AppInfo.version()} is null or blank), and
     *   <li>the {@code -Dfirdesign.demo} JVM property is set at launch.
     * </ul>
     * When active, demo bands are seeded, and if a readable measurement is found it is imported
     * and Auto-EQ and then Auto-Phase are run against it.
     *
     * <p>{@code -Dfirdesign.demo} may also name a measurement path to override the default sample.
     */
    private void maybeLoadDemo() {
        if (!demoHookEnabled(System.getProperty("firdesign.demo"), AppInfo.version())) return;

        seedDemoBands();

        // -Dfirdesign.demo       → bundled sample measurement
        // -Dfirdesign.demo=<path> → that measurement instead
        Path sample = demoMeasurement(System.getProperty("firdesign.demo"));
        if (sample == null) return;

        // Auto-EQ over 30 Hz–18 kHz, Auto-Phase over 100 Hz–18 kHz.
        model.setAutoEQ(model.autoEQ().withRangeLow(30.0).withRangeHigh(18000.0));
        model.setAutoPhase(model.autoPhase().withRangeLow(100.0).withRangeHigh(18000.0));
        model.importMeasurement(sample);
        if (model.measurement() != null) {
            model.runAutoEQ();      // Auto-EQ first…
            model.runAutoPhase();   // …then Auto-Phase
        }
    }

    /**
     * Pure decision (unit-testable): the demo hook runs ONLY when no build version is stamped
     * ({@code buildVersion} is {@code null} or blank) AND a demo property was set.
     */
    static boolean demoHookEnabled(String demoProperty, String buildVersion) {
        boolean development = buildVersion == null || buildVersion.isBlank();
        return development && demoProperty != null;
    }

    /**
     * Resolves the demo measurement path for a given {@code -Dfirdesign.demo} value: a non-blank
     * readable value overrides the default sample; otherwise the default sample is used if
     * readable, else null (demo skipped). A malformed path value falls back to the default
     * sample rather than throwing.
     */
    private static Path demoMeasurement(String propertyValue) {
        for (String candidate : List.of(propertyValue, DEFAULT_DEMO_MEASUREMENT)) {
            if (candidate.isBlank()) continue;
            try {
                Path p = Path.of(candidate);
                if (Files.isReadable(p)) return p;
            } catch (InvalidPathException ignored) {
                // fall through to the next candidate (ultimately the default sample)
            }
        }
        return null;
    }

    @Override
    public void stop() {
        model.shutdown();
    }

    /** Visual-verification hook: if -Dfirdesign.screenshot is set, snapshot and exit. */
    private static void maybeScreenshot(Scene scene) {
        String path = System.getProperty("firdesign.screenshot");
        if (path == null) return;
        PauseTransition pause = new PauseTransition(Duration.millis(700));
        pause.setOnFinished(e -> {
            savePng(scene.snapshot(null), path);
            Platform.exit();
        });
        pause.play();
    }

    private static void savePng(WritableImage img, String path) {
        try {
            int w = (int) img.getWidth(), h = (int) img.getHeight();
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            PixelReader pr = img.getPixelReader();
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    out.setRGB(x, y, pr.getArgb(x, y));
            javax.imageio.ImageIO.write(out, "png", new File(path));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void main(String[] args) {
        launch(args);
    }
}
