/*
 * Builds the help browser: typing in the search field rebuilds the outline from
 * HelpContent.sections(), keeping only sections that have matching topics. Selecting a topic row
 * renders its body through HelpMarkup, which receives selectTopic as the handler for in-text
 * links. The constructor builds the unfiltered outline first and then opens the "welcome" topic,
 * so that id must exist in the tree at that point.
 */
package nu.jaldavel.firdesign.ui;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Two-pane built-in manual: a filterable topic outline on the left and the
 * selected topic rendered (by {@link HelpMarkup}) on the right with a light
 * theme and dark text. Cross-references inside topics
 * ({@code [[anchor|label]]}) navigate via {@link #selectTopic}.
 */
final class HelpView extends BorderPane {

    private final TextField search = new TextField();
    private final TreeView<Object> tree = new TreeView<>();
    private final ScrollPane contentScroll = new ScrollPane();
    private final VBox contentHolder = new VBox();

    HelpView() {
        search.setPromptText("Search help…");
        // Every text change replaces the whole tree root, which discards the current selection; a
        // null value is treated as an empty query.
        search.textProperty().addListener((o, a, b) -> buildTree(b == null ? "" : b.trim()));

        tree.setShowRoot(false);
        // Rows hold either a Section (group heading) or a Topic (leaf), so the cell branches on
        // type; cells are reused, so the empty case must reset both text and style.
        tree.setCellFactory(tv -> new TreeCell<>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else if (item instanceof HelpContent.Section s) {
                    setText(s.title());
                    setStyle("-fx-font-weight: bold;");
                } else {
                    setText(((HelpContent.Topic) item).title());
                    setStyle("");
                }
            }
        });
        tree.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> {
            // Clicking a section heading is ignored and leaves the current page shown.
            if (b != null && b.getValue() instanceof HelpContent.Topic t) {
                render(t);
            }
        });

        VBox left = new VBox(6, search, tree);
        left.setPadding(new Insets(8));
        left.setPrefWidth(238);
        left.setMinWidth(190);
        left.setStyle("-fx-background-color: #eef0f3; "
                + "-fx-border-color: transparent #d7dbe0 transparent transparent; "
                + "-fx-border-width: 0 1 0 0;");
        VBox.setVgrow(tree, Priority.ALWAYS);

        contentHolder.setStyle("-fx-background-color: #ffffff;");
        contentHolder.setPadding(new Insets(14, 28, 18, 24));
        contentHolder.setMaxWidth(780);
        contentScroll.setContent(contentHolder);
        contentScroll.setFitToWidth(true);
        contentScroll.setStyle("-fx-background: #ffffff; -fx-background-color: #ffffff;");

        setLeft(left);
        setCenter(contentScroll);
        setStyle("-fx-background-color: #ffffff;");

        buildTree("");
        selectTopic("welcome");
    }

    /** Jump the reader to a topic by stable id (used by help links). */
    void selectTopic(String id) {
        // Clearing the field fires the search listener, which rebuilds the full outline so a topic
        // hidden by the filter can still be found; skipping this when already blank avoids a
        // needless rebuild.
        if (!search.getText().isBlank()) {
            search.clear();
        }
        // Only two levels are searched, root → section → topic; an unknown id leaves the selection
        // and page unchanged.
        for (TreeItem<Object> section : tree.getRoot().getChildren()) {
            for (TreeItem<Object> item : section.getChildren()) {
                if (item.getValue() instanceof HelpContent.Topic t && t.id().equals(id)) {
                    tree.getSelectionModel().select(item);
                    tree.scrollTo(tree.getRow(item));
                    return;
                }
            }
        }
    }

    private void buildTree(String query) {
        // Lowercased once here because matches expects an already-lowercased query.
        String q = query.toLowerCase();
        TreeItem<Object> root = new TreeItem<>("");
        for (HelpContent.Section s : HelpContent.sections()) {
            List<HelpContent.Topic> hits = s.topics().stream()
                    .filter(t -> matches(t, q))
                    .toList();
            // Sections with no matching topics are left out entirely rather than shown empty.
            if (hits.isEmpty()) {
                continue;
            }
            TreeItem<Object> si = new TreeItem<>(s);
            si.setExpanded(true);
            for (HelpContent.Topic t : hits) {
                si.getChildren().add(new TreeItem<>(t));
            }
            root.getChildren().add(si);
        }
        tree.setRoot(root);
    }

    private static boolean matches(HelpContent.Topic t, String q) {
        // Case-insensitive substring test on title or body; for example, "Tap" becomes "tap" and
        // matches a title "Tap count". An empty query matches every topic.
        return q.isEmpty()
                || t.title().toLowerCase().contains(q)
                || t.body().toLowerCase().contains(q);
    }

    private void render(HelpContent.Topic t) {
        contentHolder.getChildren().setAll(HelpMarkup.render(t.body(), this::selectTopic));
        // Resets scrolling so each newly opened topic starts at its top.
        contentScroll.setVvalue(0);
    }
}
