/*
 * Starts the whole program in demo mode through the shared start helper, asking for the Design
 * Check card and a snapshot path, then checks the image file and the labelled texts of the first
 * window it showed. The assertions run only after the program has finished.
 */
package nu.jaldavel.firdesign;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The demo start: bands seeded, the demo measurement imported, Auto-EQ and Auto-Phase run; with
 * {@code firdesign.opencheck} the Design Check card is snapshotted.
 */
class AppDemoTest {

    @Test
    void theDemoStartShowsAMeasurementACorrectionAndTheResult(@TempDir Path dir) {
        Path card = dir.resolve("check.png");
        // Arguments go in name/value pairs, each set as a system property; the empty values just
        // switch a mode on.
        List<Stage> shown = AppStartTest.start("firdesign.demo", "", "firdesign.opencheck", "",
                "firdesign.screenshot", card.toString());
        // Over 1000 bytes is taken as a real image rather than an empty or stub file.
        assertTrue(card.toFile().length() > 1000, "firdesign.opencheck snapshots the Design Check card");
        List<String> texts = AppStartTest.texts(shown.getFirst());
        for (String legend : List.of("● Measurement", "● Correction", "● Target", "● Result"))
            assertTrue(texts.contains(legend), legend);
        // The \d+ pattern accepts any point count, so only the presence of a curve is checked.
        assertTrue(texts.stream().anyMatch(t -> t.matches("Correction curve: \\d+ points")), "Auto-EQ ran");
        assertTrue(texts.stream().anyMatch(t -> t.matches("Phase correction: \\d+ points")), "Auto-Phase ran");
        assertTrue(texts.contains("sample-measurement.txt"));
    }
}
