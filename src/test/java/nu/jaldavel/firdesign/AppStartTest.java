package nu.jaldavel.firdesign;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.TitledPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program started as the README starts it, with the screenshot hook: the window shows, the PNG
 * is written, and the program exits. One start per JVM (surefire forks a JVM per test class).
 */
class AppStartTest {

    /** Starts the program with these properties; returns the windows it showed, after it exits. */
    static List<Stage> start(String... properties) {
        // Arguments are name/value pairs, so an odd count throws. System properties are JVM-wide
        // and stay set, which is why there is one start per JVM.
        for (int i = 0; i < properties.length; i += 2) System.setProperty(properties[i], properties[i + 1]);
        // A concurrent list is used because the listener fires on the JavaFX thread while the test
        // thread reads the list after main returns.
        List<Stage> shown = new CopyOnWriteArrayList<>();
        // The listener is registered before main so the very first stage shown is caught.
        Window.getWindows().addListener((ListChangeListener<Window>) c -> {
            while (c.next()) for (Window w : c.getAddedSubList()) if (w instanceof Stage s) shown.add(s);
        });
        App.main(new String[0]);      // returns once the screenshot hook has exited the program
        return shown;
    }

    /** The texts of every labelled node in a window. */
    static List<String> texts(Stage stage) {
        // Labelled nodes with no text are dropped, so the list holds only real strings.
        return nodes(stage).stream().filter(n -> n instanceof Labeled l && l.getText() != null)
                .map(n -> ((Labeled) n).getText()).toList();
    }

    /** Every node of a window. */
    static List<Node> nodes(Stage stage) {
        List<Node> out = new java.util.ArrayList<>();
        collect(stage.getScene().getRoot(), out);
        return out;
    }

    private static void collect(Node n, List<Node> out) {
        out.add(n);
        // Depth-first, parent before children. It uses getChildrenUnmodifiable, so control skins'
        // inner nodes are included too.
        if (n instanceof Parent p) for (Node c : p.getChildrenUnmodifiable()) collect(c, out);
    }

    @Test
    void theTrialWindowShowsAndTheScreenshotHookWritesItsPng(@TempDir Path dir) throws Exception {
        Path shot = dir.resolve("shot.png");
        List<Stage> shown = start("firdesign.screenshot", shot.toString(), "firdesign.width", "1200",
                "firdesign.height", "760", "firdesign.then", "collapse=Selected band");
        // Only the prefix and the trial suffix are fixed; anything between them may vary.
        assertTrue(shown.getFirst().getTitle().matches("FIRDesign.* \\(Trial\\)"), shown.getFirst().getTitle());
        var png = javax.imageio.ImageIO.read(shot.toFile());
        assertEquals(1200, png.getWidth());
        assertEquals(760, png.getHeight());
        // orElseThrow fails the test if no pane titled "Selected band" exists.
        TitledPane band = (TitledPane) nodes(shown.getFirst()).stream()
                .filter(n -> n instanceof TitledPane t && "Selected band".equals(t.getText())).findFirst().orElseThrow();
        assertFalse(band.isExpanded(), "firdesign.then collapsed it before the screenshot");
        List<String> texts = texts(shown.getFirst());
        for (String part : List.of("Project", "Export", "Activate…", "Frequency", "Impulse", "Error", "Group delay"))
            assertTrue(texts.contains(part), part);
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Latency:")));
    }
}
