/*
 * Builds the small JavaFX rows and controls the sidebar panels share: a fixed-width muted label
 * beside a control that grows, a wrapping muted hint, and a numeric stepper whose text field is
 * bound through BandFields while its −/+ buttons step the same property, both clamped to one
 * range.
 */
package nu.jaldavel.firdesign.ui;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/** Small shared layout helpers for the sidebar panels. */
final class PanelKit {

    private PanelKit() {}

    /** A "Label  [control]" row with the control growing to fill the width. */
    static Node labeled(String text, Node control) {
        Label label = new Label(text);
        // Fixed minimum width lines up controls across stacked rows.
        label.setMinWidth(96);
        label.setStyle("-fx-text-fill: -fx-mid-text-color;");
        HBox row = new HBox(6, label, control);
        row.setAlignment(Pos.CENTER_LEFT);
        // Only the control grows, so extra row width goes to it rather than the label.
        HBox.setHgrow(control, Priority.ALWAYS);
        return row;
    }

    static Label hint(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setStyle("-fx-text-fill: -fx-mid-text-color;");
        return label;
    }

    /**
     * A numeric stepper: editable text field plus small −/+ buttons.
     * {@code step} is the button increment; {@code lo}/{@code hi} clamp.
     */
    static Node stepperField(javafx.beans.property.DoubleProperty prop, double step,
                             double lo, double hi, java.util.function.DoubleFunction<String> fmt) {
        javafx.scene.control.TextField field = new javafx.scene.control.TextField();
        field.setPrefWidth(74);
        BandFields.bindField(field, prop, BandFields::parsePlain, fmt, lo, hi);

        // Each click reads the current value, so clicks accumulate; with value 9.5, step 1 and hi
        // 10, plus stores 10.
        Button minus = stepButton("−", () -> prop.set(clamp(prop.get() - step, lo, hi)));
        Button plus = stepButton("+", () -> prop.set(clamp(prop.get() + step, lo, hi)));

        HBox box = new HBox(4, field, minus, plus);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    private static Button stepButton(String label, Runnable action) {
        Button b = new Button(label);
        b.setMinWidth(26);
        // Keeps Tab navigation on text fields, skipping the buttons.
        b.setFocusTraversable(false);
        b.setOnAction(e -> action.run());
        return b;
    }

    static double clamp(double value, double lo, double hi) {
        // If lo exceeds hi, hi wins because min is applied last.
        return Math.min(Math.max(value, lo), hi);
    }
}
