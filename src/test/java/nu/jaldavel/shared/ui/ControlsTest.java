/*
 * Starts the FX toolkit and checks two controls. Help markup is rendered into a page whose
 * heading, paragraph and link come out as nodes, and whose link hands its page id to a consumer. A
 * SegmentedBar is kept in step with an object property both ways.
 */
package nu.jaldavel.shared.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Side;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Region;
import javafx.scene.text.TextFlow;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ControlsTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test class
        }
    }

    @Test
    void helpMarkupBecomesAPageWhoseLinksFindPagesById() {
        List<String> clicked = new ArrayList<>();
        // The markup holds a "#" heading, a blank line and a paragraph with bold text and a link
        // written as [[id|text]], where the text is shown and the id is what the consumer
        // receives.
        Region page = HelpMarkup.render("# Charts\n\nSee **how** to [[zoom|zoom in]].", clicked::add);

        assertEquals("Charts", ((Label) page.getChildrenUnmodifiable().get(0)).getText());
        // The heading is the page's child 0 and the paragraph its child 2.
        TextFlow para = (TextFlow) page.getChildrenUnmodifiable().get(2);
        Hyperlink link = (Hyperlink) para.getChildren().stream()
                .filter(n -> n instanceof Hyperlink).findFirst().orElseThrow();
        assertEquals("zoom in", link.getText());
        link.fire();
        // Firing the link passes its id "zoom", not its shown text, to the consumer.
        assertEquals(List.of("zoom"), clicked);
    }

    @Test
    void segmentedBarSelectsASegmentBothWays() {
        SimpleObjectProperty<Side> side = new SimpleObjectProperty<>(Side.LEFT);
        SegmentedBar<Side> bar = SegmentedBar.of(side, Side.values(), Side::name);
        assertEquals(Side.LEFT, bar.selected());

        // The bar's children follow the order of Side.values(), so each segment is found by its
        // ordinal.
        ToggleButton bottom = (ToggleButton) bar.getChildren().get(Side.BOTTOM.ordinal());
        bottom.fire();                                   // a user click sets the property
        assertEquals(Side.BOTTOM, side.get());
        bottom.fire();                                   // clicking it again keeps it selected
        assertEquals(Side.BOTTOM, bar.selected());

        side.set(Side.TOP);                              // the property drives the bar
        assertEquals(Side.TOP, bar.selected());
        bar.select(Side.RIGHT);                          // a programmatic select fires no handler
        assertEquals(Side.RIGHT, bar.selected());
        // The property keeps TOP, which confirms that select changed only the bar.
        assertEquals(Side.TOP, side.get());
    }
}
