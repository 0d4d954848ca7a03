package nu.jaldavel.shared.ui;

import java.net.URL;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Singleton Help window. The first show (or a show with a different book)
 * builds a {@link HelpView} into a non-modal, reusable Stage; later shows
 * re-focus the same stage, optionally jumping to a topic.
 */
public final class HelpWindow {
    private HelpWindow() {}

    private static Stage stage;
    private static HelpView view;
    private static HelpBook shown;

    public static void show(HelpBook book, String topicId) {
        if (stage == null || shown != book) {
            view = new HelpView(book);
            shown = book;
            if (stage == null) stage = new Stage();
            stage.setTitle(book.appName() + " — Help");
            Scene scene = new Scene(view, 1040, 720);
            URL css = HelpWindow.class.getResource("/formantus-light.css");
            if (css != null) scene.getStylesheets().add(css.toExternalForm());
            stage.setScene(scene);
            stage.setMinWidth(640);
            stage.setMinHeight(460);
        }
        if (topicId != null) view.selectTopic(topicId);
        if (!stage.isShowing()) {
            stage.show();
            stage.centerOnScreen();
        }
        stage.toFront();
        stage.requestFocus();
    }

    /** The Help window's own Scene (null until first shown). */
    public static Scene scene() { return stage == null ? null : stage.getScene(); }

    /** A "(?)" link that opens the Help window at the given topic. */
    public static Label question(HelpBook book, String topicId, String tooltip) {
        Label q = new Label("?");
        q.setStyle("-fx-text-fill: -fx-accent; -fx-font-weight: bold; "
                + "-fx-cursor: hand; -fx-padding: 0 4 0 6;");
        Tooltip.install(q, new Tooltip(tooltip));
        q.setOnMousePressed(e -> e.consume());
        q.setOnMouseClicked(e -> {
            show(book, topicId);
            e.consume();
        });
        return q;
    }

    /**
     * A title node followed by a "(?)" linking to the given topic, laid out
     * in a left-aligned HBox.
     */
    public static HBox titleWithHelp(Node title, HelpBook book, String topicId, String tooltip) {
        HBox row = new HBox(4, title, question(book, topicId, tooltip));
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(Insets.EMPTY);
        return row;
    }
}
