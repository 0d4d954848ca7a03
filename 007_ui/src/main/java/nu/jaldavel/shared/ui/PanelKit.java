package nu.jaldavel.shared.ui;

import java.util.function.DoubleFunction;
import java.util.function.ToDoubleFunction;

import javafx.beans.property.DoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/** Shared construction for the setup panels: labeled [number] fields with −/+ nudges
 *  and muted hint lines. */
public final class PanelKit {
    private PanelKit() {}

    /** Muted, fixed-width label beside a control — the panel field row. */
    public static Node labeled(String label, Node control) {
        Label l = new Label(label);
        l.setMinWidth(96);
        l.setStyle("-fx-text-fill: -fx-mid-text-color;");
        HBox row = new HBox(6, l, control);
        row.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(control, Priority.ALWAYS);
        return row;
    }

    /** Muted wrapping help/status line. */
    public static Label hint(String text) {
        Label l = new Label(text);
        l.setWrapText(true);
        l.setStyle("-fx-text-fill: -fx-mid-text-color;");
        return l;
    }

    /** [field] [−] [+] bound to one clamped property: −/+ step, Enter
     *  commits, out-of-range clamps to lo/hi with visible feedback (text snaps to the value).
     *  Locale-tolerant plain-double parsing. */
    public static Node stepperField(DoubleProperty prop, double step, double lo, double hi,
                                    DoubleFunction<String> fmt) {
        return stepperField(prop, step, lo, hi, Fields::parsePlain, fmt);
    }

    /** As above with a caller-supplied parser. */
    public static Node stepperField(DoubleProperty prop, double step, double lo, double hi,
                                    ToDoubleFunction<String> parse, DoubleFunction<String> fmt) {
        TextField field = new TextField();
        field.setPrefWidth(74);
        Fields.bindField(field, prop, parse, fmt, lo, hi);
        Button minus = stepButton("−", () -> prop.set(Fields.clamp(prop.get() - step, lo, hi)));
        Button plus = stepButton("+", () -> prop.set(Fields.clamp(prop.get() + step, lo, hi)));
        HBox box = new HBox(4, field, minus, plus);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    private static Button stepButton(String text, Runnable action) {
        Button b = new Button(text);
        b.setMinWidth(26);
        b.setFocusTraversable(false); // keyboard focus stays on the field
        b.setOnAction(e -> action.run());
        return b;
    }
}
