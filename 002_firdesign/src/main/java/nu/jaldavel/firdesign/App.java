package nu.jaldavel.firdesign;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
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
import nu.jaldavel.firdesign.core.BandType;
import nu.jaldavel.firdesign.ui.MainView;

/** GUI entry point. Owns the {@link DesignModel} and assembles the {@link MainView}. */
public final class App extends Application {

    private final DesignModel model = new DesignModel();

    @Override public void start(Stage stage) {
        // Default banks: six 16-band graphic EQs plus the reserved Excess-phase and Auto-EQ banks.
        model.banks().setAll(BankModel.defaultBanks());
        // Start with a real band selected so the per-band panel shows a playable control.
        model.selectedBandIDProperty().set(model.banks().get(0).bands().get(0).id());

        maybeLoadDemo();           // no-op unless -Dfirdesign.demo is set
        model.recomputeNow();      // synchronous first render
        model.history().markBaseline();
        model.markSaved(null);     // a bundled demo is not a dirty project

        double w = doubleProp("firdesign.width", 1280);
        double h = doubleProp("firdesign.height", 820);

        MainView mainView = new MainView(model, getHostServices());
        Scene scene = new Scene(mainView, w, h);
        // Optional application stylesheet.
        URL css = App.class.getResource("/firdesign.css");
        if (css != null) scene.getStylesheets().add(css.toExternalForm());

        stage.setScene(scene);
        stage.setTitle("FIRDesign" + AppInfo.versionSuffix() + Edition.titleSuffix() + LicenseStore.licenseeSuffix());
        addWindowIcon(stage);
        stage.setMinWidth(1100);
        stage.setMinHeight(700);
        stage.show();

        String shot = System.getProperty("firdesign.screenshot");
        if (System.getProperty("firdesign.opencheck") != null) {
            // Open the dialog first; only then grab (and optionally exit). A screenshot runs off
            // the dialog's complete snapshot; without one the app stays open for interactive use.
            PauseTransition p = new PauseTransition(Duration.millis(900));
            p.setOnFinished(e -> {
                mainView.openDesignCheck();
                if (shot != null) {
                    PauseTransition p2 = new PauseTransition(Duration.millis(400));
                    p2.setOnFinished(ev -> {
                        Node cardNode = mainView.designCheckCard();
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

    /** Sets the window icon from the bundled {@code AppIcon.png}, if present. */
    private static void addWindowIcon(Stage stage) {
        try (InputStream in = App.class.getResourceAsStream("/AppIcon.png")) {
            if (in != null) stage.getIcons().add(new Image(in));
        } catch (Exception ignored) { }      // icon is cosmetic — never block startup
    }

    private static double doubleProp(String key, double fallback) {
        try { String v = System.getProperty(key); return v == null ? fallback : Double.parseDouble(v); }
        catch (NumberFormatException e) { return fallback; }
    }

    /** Demo "house curve": a gentle tilt reference (HP rolloff + bass lift + presence shelf). */
    private void seedDemoBands() {
        List<BandModel> b = model.banks().get(0).bands();
        setBand(b.get(0), BandType.HIGH_PASS,  30.0,   0.0, 0.71);   // removes rumble
        setBand(b.get(1), BandType.PEAK,       120.0,  4.0, 1.0);    // bass lift
        setBand(b.get(2), BandType.PEAK,       1000.0, -3.0, 2.0);   // midrange trim
        setBand(b.get(3), BandType.HIGH_SHELF, 6000.0, 3.0, 0.71);   // presence
    }

    private static void setBand(BandModel b, BandType type, double freq, double gain, double q) {
        b.type.set(type); b.frequency.set(freq); b.gainDB.set(gain); b.q.set(q); b.enabled.set(true);
    }

    /** Under {@code -Dfirdesign.demo}, seed the bank and import a sample measurement (demo/test aid). */
    private void maybeLoadDemo() {
        if (System.getProperty("firdesign.demo") == null) return;
        seedDemoBands();
        // Sample measurement; Auto-EQ and Auto-Phase run over bounded ranges when it loads.
        File sample = new File("/Users/example/code/firdesign-demo/examples/sample-measurement.txt");
        if (!sample.exists()) return;
        model.setAutoEQ(model.autoEQ().withRangeLow(30).withRangeHigh(18000));
        model.setAutoPhase(model.autoPhase().withRangeLow(100).withRangeHigh(18000));
        model.importMeasurement(sample.toPath());
        if (model.measurement() != null) { model.runAutoEQ(); model.runAutoPhase(); }
    }

    @Override public void stop() { model.shutdown(); }

    /** Under {@code -Dfirdesign.screenshot=dir/file.png}, snapshot the scene to that PNG and exit. */
    private static void maybeScreenshot(Scene scene) {
        String path = System.getProperty("firdesign.screenshot");
        if (path == null) return;
        PauseTransition pause = new PauseTransition(Duration.millis(700));
        pause.setOnFinished(e -> { savePng(scene.snapshot(null), path); Platform.exit(); });
        pause.play();
    }

    /** Write a snapshot image to a PNG file. */
    private static void savePng(WritableImage img, String path) {
        try {
            int w = (int) img.getWidth(), h = (int) img.getHeight();
            var out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            PixelReader pr = img.getPixelReader();
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) out.setRGB(x, y, pr.getArgb(x, y));
            ImageIO.write(out, "png", new File(path));
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    public static void main(String[] args) { launch(args); }
}
