package nu.jaldavel.shared.ui;

import java.util.function.DoubleFunction;
import java.util.function.ToDoubleFunction;

import javafx.beans.property.DoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Small layout primitives shared by panels: a label + control row, a wrapping
 * hint line, and a numeric TextField with +/− steppers.
 */
public final class PanelKit {
    private PanelKit() {}

    /** A fixed-width name label beside a control; the control takes the slack. */
    public static Node labeled(String label, Node control) {
        Label l = new Label(label);
        l.setMinWidth(96);
        l.setStyle("-fx-text-fill: -fx-mid-text-color;");
        HBox row = new HBox(6, l, control);
        row.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(control, Priority.ALWAYS);
        return row;
    }

    public static Node labeled(String label, Node control, String tip) {
        Node row = labeled(label, control);
        Tooltip.install(row, new Tooltip(tip));
        return row;
    }

    /** A wrapping, muted-grey explanatory line. */
    public static Label hint(String text) {
        Label l = new Label(text);
        l.setWrapText(true);
        l.setStyle("-fx-text-fill: -fx-mid-text-color;");
        return l;
    }

    /**
     * A numeric TextField with +/− buttons bound to {@code prop} through
     * {@link Fields#bindField}, parsing with {@link Fields#parsePlain}; use the
     * callback overload for a custom parser.
     */
    public static Node stepperField(DoubleProperty prop, double step, double lo, double hi,
            DoubleFunction<String> fmt) {
        return stepperField(prop, step, lo, hi, Fields::parsePlain, fmt);
    }

    /**
     * {@link #stepperField(DoubleProperty, double, double, double, DoubleFunction)}
     * with a custom text parser.
     */
    public static Node stepperField(DoubleProperty prop, double step, double lo, double hi,
            ToDoubleFunction<String> parse, DoubleFunction<String> fmt) {
        TextField field = new TextField();
        field.setPrefWidth(74);
        Fields.bindField(field, prop, parse, fmt, lo, hi);
        Button minus = stepButton("−", () -> prop.set(Fields.clamp(prop.get() - step, lo, hi)));
        Button plus  = stepButton("+", () -> prop.set(Fields.clamp(prop.get() + step, lo, hi)));
        HBox box = new HBox(4, field, minus, plus);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    private static Button stepButton(String text, Runnable action) {
        Button b = new Button(text);
        b.setMinWidth(26);
        b.setFocusTraversable(false);
        b.setOnAction(e -> action.run());
        return b;
    }
}
