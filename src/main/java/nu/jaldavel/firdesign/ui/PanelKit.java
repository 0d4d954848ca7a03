package nu.jaldavel.firdesign.ui;

import java.util.function.DoubleFunction;

import javafx.beans.property.DoubleProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import nu.jaldavel.shared.ui.Fields;

/** Small widgets for the panels. Most delegate to the shared kit
 *  (nu.jaldavel.shared.ui.PanelKit); the demo lock lives here. */
final class PanelKit {
    private PanelKit() {}

    static Node labeled(String label, Node control) {
        return nu.jaldavel.shared.ui.PanelKit.labeled(label, control);
    }

    static Label hint(String text) {
        return nu.jaldavel.shared.ui.PanelKit.hint(text);
    }

    /** Numeric stepper field bound to {@code prop}, limited to {@code lo..hi}. */
    static Node stepperField(DoubleProperty prop, double step, double lo, double hi,
                             java.util.function.DoubleFunction<String> fmt) {
        return nu.jaldavel.shared.ui.PanelKit.stepperField(prop, step, lo, hi, fmt);
    }

    /** Disables {@code b} and wraps it in a pane that shows a tooltip saying
     *  the feature is in the full version. */
    static Node lockedForDemo(Button b) {
        b.setDisable(true);
        StackPane holder = new StackPane(b);
        Tooltip tip = new Tooltip("Available in the full version");
        tip.setShowDelay(javafx.util.Duration.millis(150));
        javafx.scene.control.Tooltip.install(holder, tip);
        return holder;
    }

    static double clamp(double v, double lo, double hi) {
        return Fields.clamp(v, lo, hi);
    }
}
