/*
 * Builds a two-pane help browser from a HelpBook: a filterable tree of sections and topics on the
 * left, and the selected topic's rendered body in a scrolling column on the right. Typing in the
 * search field rebuilds the whole tree, keeping only matching topics and dropping sections left
 * empty. Selecting a topic item renders it, and rendered links call selectTopic, which selects the
 * matching tree item and lets the selection listener do the rendering, so tree and content stay in
 * step.
 */
package nu.jaldavel.shared.ui;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The in-app help browser. Taxonomy tree on the left (filter at its top),
 * rendered topic on the right. Links to other topics navigate in place (and
 * sync the tree selection).
 */
public final class HelpView extends BorderPane {

    private final HelpBook book;
    private final TextField search = new TextField();
    private final TreeView<Object> tree = new TreeView<>();   // Section | Topic
    private final ScrollPane contentScroll = new ScrollPane();
    private final VBox contentHolder = new VBox();

    public HelpView(HelpBook book) {
        this.book = book;

        search.setPromptText("Search help…");
        // Rebuilding replaces the root and with it the selection; the selection listener ignores
        // null, so the content pane keeps showing the last rendered topic.
        search.textProperty().addListener((obs, o, v) -> buildTree(v == null ? "" : v.trim()));

        tree.setShowRoot(false);
        tree.setCellFactory(tv -> new TreeCell<>() {
            @Override protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); setStyle(""); return; }
                // Apart from the hidden root, the tree only ever holds Section and Topic values,
                // so anything that is not a Section is cast to Topic.
                setText(item instanceof HelpBook.Section s ? s.title() : ((HelpBook.Topic) item).title());
                setStyle(item instanceof HelpBook.Section ? "-fx-font-weight: bold;" : "");
            }
        });
        tree.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> {
            // Section rows and cleared selections render nothing.
            if (n != null && n.getValue() instanceof HelpBook.Topic t) render(t);
        });

        VBox left = new VBox(6, search, tree);
        left.setPadding(new Insets(8));
        left.setPrefWidth(238);
        left.setMinWidth(190);
        // Hairline separator between the sidebar and the content area.
        left.setStyle("-fx-background-color: #eef0f3;"
                + " -fx-border-color: transparent #d7dbe0 transparent transparent;"
                + " -fx-border-width: 0 1 0 0;");
        // The tree takes all leftover sidebar height below the search field.
        VBox.setVgrow(tree, Priority.ALWAYS);

        contentHolder.setStyle("-fx-background-color: #ffffff;");
        contentHolder.setPadding(new Insets(14, 28, 18, 24));
        contentHolder.setMaxWidth(780);   // readable measure
        contentScroll.setContent(contentHolder);
        contentScroll.setFitToWidth(true);
        contentScroll.setStyle("-fx-background: #ffffff; -fx-background-color: #ffffff;");

        setLeft(left);
        setCenter(contentScroll);
        setStyle("-fx-background-color: #ffffff;");

        // The tree must exist before selectFirst searches it; the direct render fills the content,
        // then selecting the same topic renders it once more through the listener.
        buildTree("");
        render(book.first());
        selectFirst();
        // Give the tree focus so the arrow keys step through topics.
        Platform.runLater(tree::requestFocus);
    }

    /** Navigate to a topic by id (called by the cross-reference links). */
    public void selectTopic(String id) {
        // Clearing fires the search listener, which rebuilds the unfiltered tree before the loop
        // below, so a topic hidden by the current filter is still found; an unknown id leaves
        // selection and content unchanged.
        if (!search.getText().isBlank()) search.clear();   // links must always resolve
        for (TreeItem<Object> section : tree.getRoot().getChildren()) {
            for (TreeItem<Object> item : section.getChildren()) {
                if (item.getValue() instanceof HelpBook.Topic t && t.id().equals(id)) {
                    tree.getSelectionModel().select(item);
                    // The row index is read after selection, and sections are always expanded, so
                    // the index points at the visible item.
                    tree.scrollTo(tree.getRow(item));
                    return;   // selection listener renders it
                }
            }
        }
    }

    private void selectFirst() {
        selectTopic(book.first().id());
    }

    private void buildTree(String query) {
        // Lowercased once here because matches expects an already lowercased query; for example
        // "Zoom" becomes "zoom" and matches the title "Zoom controls".
        String q = query.toLowerCase();
        // The root's value is never displayed because the root is hidden.
        TreeItem<Object> root = new TreeItem<>("");
        for (HelpBook.Section s : book.sections()) {
            List<HelpBook.Topic> hits = s.topics().stream().filter(t -> matches(t, q)).toList();
            if (hits.isEmpty()) continue;
            TreeItem<Object> si = new TreeItem<>(s);
            si.setExpanded(true);
            for (HelpBook.Topic t : hits) si.getChildren().add(new TreeItem<>(t));
            root.getChildren().add(si);
        }
        tree.setRoot(root);
    }

    /**
     * An empty query matches every topic; otherwise only the title and body are lowercased here,
     * so q must already be lowercase for a case-insensitive match.
     */
    static boolean matches(HelpBook.Topic t, String q) {
        return q.isEmpty()
                || t.title().toLowerCase().contains(q)
                || t.body().toLowerCase().contains(q);
    }

    private void render(HelpBook.Topic t) {
        // Fresh node tree per topic.
        contentHolder.getChildren().setAll(HelpMarkup.render(t.body(), this::selectTopic));
        // Each new topic starts scrolled to the top.
        contentScroll.setVvalue(0);
    }
}
