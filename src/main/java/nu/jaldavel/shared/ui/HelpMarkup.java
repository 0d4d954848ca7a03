package nu.jaldavel.shared.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Tiny markdown-subset renderer for topic bodies. Blocks: blank line,
 * {@code # H1}, {@code ## H2}, {@code - bullet}, everything else a paragraph.
 * Inline: {@code **bold**} and {@code [[topic-id|Label]]} cross-reference links.
 */
public final class HelpMarkup {

    // Ink tones for plain text and headings on the Help window's white canvas.
    private static final Color TEXT = Color.web("#2f343b");
    private static final Color HEADING = Color.web("#1e232a");
    private static final double BODY_SIZE = 13.5;

    private HelpMarkup() {}

    public static Region render(String body, Consumer<String> onLink) {
        VBox box = new VBox(3);
        box.setFillWidth(true);
        // Bottom padding keeps the last line clear of the viewport edge.
        box.setPadding(new Insets(2, 14, 16, 2));
        for (String raw : body.split("\n", -1)) {
            String line = raw.stripTrailing();
            if (line.isBlank()) {
                box.getChildren().add(spacer(7));
            } else if (line.startsWith("# ")) {
                box.getChildren().add(heading(line.substring(2), 16, 14));
            } else if (line.startsWith("## ")) {
                box.getChildren().add(heading(line.substring(3), 13, 9));
            } else if (line.startsWith("- ")) {
                box.getChildren().add(bullet(line.substring(2), onLink));
            } else {
                box.getChildren().add(paragraph(line, onLink));
            }
        }
        return box;
    }

    private static Region spacer(double h) {
        Region r = new Region();
        r.setMinHeight(h);
        return r;
    }

    private static Label heading(String text, double size, double topPad) {
        Label l = new Label(text);
        l.setFont(Font.font("System", FontWeight.BOLD, size));
        l.setTextFill(HEADING);
        l.setWrapText(true);
        l.setPadding(new Insets(topPad, 0, 1, 0));
        l.setStyle("-fx-font-smoothing-type: gray;");
        return l;
    }

    /** A paragraph line as a TextFlow of inline spans. */
    private static TextFlow paragraph(String line, Consumer<String> onLink) {
        TextFlow flow = new TextFlow();
        flow.setLineSpacing(4.5);
        flow.getChildren().addAll(inline(line, onLink));
        return flow;
    }

    /**
     * A bullet line: the bullet glyph followed by the inline spans in one
     * TextFlow, wrapped in an indented HBox.
     */
    private static HBox bullet(String line, Consumer<String> onLink) {
        Text dot = new Text("\u2022   ");
        dot.setFill(TEXT);
        dot.setFont(Font.font("System", BODY_SIZE));
        dot.setFontSmoothingType(FontSmoothingType.GRAY);
        TextFlow flow = new TextFlow();
        flow.setLineSpacing(4.5);
        flow.getChildren().add(dot);
        flow.getChildren().addAll(inline(line, onLink));

        HBox row = new HBox(flow);
        row.setPadding(new Insets(0, 0, 0, 8));
        HBox.setHgrow(flow, Priority.ALWAYS);
        return row;
    }

    /**
     * {@code **bold**} spans become bold {@link Text} nodes and
     * {@code [[topic-id|Label]]} become in-place {@link Hyperlink} nodes;
     * each call builds fresh nodes. A {@code [[} without a closing
     * {@code ]]} falls back to literal text.
     */
    private static List<Node> inline(String s, Consumer<String> onLink) {
        List<Node> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean bold = false;
        int i = 0;
        while (i < s.length()) {
            if (s.startsWith("**", i)) {
                addText(out, cur.toString(), bold);
                cur.setLength(0);
                bold = !bold;
                i += 2;
            } else if (s.startsWith("[[", i)) {
                int end = s.indexOf("]]", i);
                if (end < 0) {
                    cur.append(s.charAt(i++));
                    continue;
                }
                addText(out, cur.toString(), bold);
                cur.setLength(0);
                String inner = s.substring(i + 2, end);
                int bar = inner.indexOf('|');
                String id = bar >= 0 ? inner.substring(0, bar) : inner;
                String label = bar >= 0 ? inner.substring(bar + 1) : inner;
                Hyperlink link = new Hyperlink(label);
                link.setOnAction(e -> onLink.accept(id));
                link.setPadding(new Insets(0));
                link.setFont(Font.font("System", BODY_SIZE));
                link.setStyle("-fx-text-fill: #2f86e0; -fx-border-color: transparent;"
                        + " -fx-underline: true; -fx-font-smoothing-type: gray;");
                out.add(link);
                i = end + 2;
            } else {
                cur.append(s.charAt(i++));
            }
        }
        addText(out, cur.toString(), bold);
        return out;
    }

    private static void addText(List<Node> out, String s, boolean bold) {
        if (s.isEmpty()) {
            return;
        }
        Text t = new Text(s);
        t.setFill(TEXT);
        t.setFont(bold ? Font.font("System", FontWeight.BOLD, BODY_SIZE)
                       : Font.font("System", BODY_SIZE));
        t.setFontSmoothingType(FontSmoothingType.GRAY);
        out.add(t);
    }
}
