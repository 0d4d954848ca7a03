package nu.jaldavel.firdesign.ui;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.app.DesignResult;
import nu.jaldavel.firdesign.core.Finding;

/**
 * The tool bar's Design Check badge: "✓ OK" while the design has no warnings or criticals, else
 * "⚠ N". A click opens its card, which lists the findings of the current design grouped
 * Critical / Warnings / Info, each with its fix.
 */
final class DesignCheckBadge extends Button {

    private final VBox card = new VBox(8);
    private final Popup popup = new Popup();

    DesignCheckBadge(DesignModel model) {
        setFocusTraversable(false);
        card.setPadding(new Insets(12));
        card.setPrefWidth(420);
        card.setStyle("-fx-background-color: white; -fx-border-color: #c8ccd2; -fx-background-radius: 6; "
                + "-fx-border-radius: 6;");
        ScrollPane scroller = new ScrollPane(card);
        scroller.setFitToWidth(true);
        scroller.setMaxHeight(520);
        popup.getContent().add(scroller);
        popup.setAutoHide(true);
        // A click while the card is showing closes it; otherwise the card opens under the badge.
        setOnAction(e -> { if (popup.isShowing()) popup.hide(); else openPopup(); });
        model.resultProperty().addListener((o, a, r) -> show(r));
        // The listener fires only on later changes, so the current result is shown once here.
        show(model.result());
    }

    /** Opens the card under the badge. */
    void openPopup() {
        // localToScreen needs the badge in a shown window. Without one, the card is not opened.
        if (getScene() == null || getScene().getWindow() == null) return;
        Bounds b = localToScreen(getBoundsInLocal());
        // The card's top-left corner sits 4 px below the badge's bottom-left corner.
        popup.show(this, b.getMinX(), b.getMaxY() + 4);
    }

    /** The card with the findings. */
    Node cardNode() { return card; }

    /** Shows a result's findings on the badge and in the card. */
    private void show(DesignResult r) {
        List<Finding> findings = r == null ? List.of() : r.findings();
        // A null result reads as no findings: "✓ OK" and an empty card. The count is the audible
        // one, so it can be smaller than the number of entries the card lists.
        int n = r == null ? 0 : r.audibleFindingCount();
        setText(n == 0 ? "✓ OK" : "⚠ " + n);
        // r is non-null here whenever n is not 0, because a null result gives 0.
        String color = n == 0 ? "#2e9e57" : r.hasCritical() ? "#cc3b3b" : "#d98326";
        setStyle("-fx-text-fill: " + color + "; -fx-font-weight: bold;");
        Label heading = new Label("Design Check");
        heading.setStyle("-fx-font-weight: bold; -fx-font-size: 14;");
        // setAll drops the previous result's entries, so each call rebuilds the card from the
        // heading down.
        card.getChildren().setAll(heading);
        if (findings.isEmpty()) card.getChildren().add(new Label("✓ No findings for this design."));
        // The order of these calls is the order of the groups in the card.
        group("Critical", Finding.Severity.CRITICAL, "#cc3b3b", findings);
        group("Warnings", Finding.Severity.WARNING, "#d98326", findings);
        group("Info", Finding.Severity.INFO, "#3a6ea5", findings);
    }

    /** Adds a group's header and its findings, each with its fix, when it has any. */
    private void group(String title, Finding.Severity severity, String color, List<Finding> findings) {
        List<Finding> inGroup = findings.stream().filter(f -> f.severity() == severity).toList();
        if (inGroup.isEmpty()) return;
        Label header = new Label(title + " (" + inGroup.size() + ")");
        header.setStyle("-fx-text-fill: " + color + "; -fx-font-weight: bold;");
        card.getChildren().add(header);
        for (Finding f : inGroup) {
            Label name = new Label(f.title());
            name.setStyle("-fx-font-weight: bold;");
            Label msg = new Label(f.message());
            msg.setWrapText(true);
            Label fix = new Label("→ " + f.suggestion());
            fix.setWrapText(true);
            fix.setStyle("-fx-text-fill: -fx-mid-text-color;");
            VBox entry = new VBox(1, name, msg, fix);
            entry.setPadding(new Insets(0, 0, 0, 8));
            entry.setStyle("-fx-border-color: transparent transparent transparent " + color
                    + "; -fx-border-width: 0 0 0 3;");
            card.getChildren().add(entry);
        }
    }
}
