/*
 * Builds and runs a modal license-activation dialog with a key text area and buttons to load the
 * key from a file, open a purchase page through HostServices, and activate. Activation normalizes
 * the text and checks it with License.verify. Only a non-empty verify result leads to
 * LicenseStore.store. Invalid keys and failed saves raise warning alerts and leave the dialog open
 * for another try. On success an information alert asks for a restart, then the dialog is closed.
 * Every alert is owned by the same window as the dialog when one is given.
 */
package nu.jaldavel.firdesign.ui;

import java.io.File;
import java.nio.file.Files;

import javafx.application.HostServices;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import nu.jaldavel.firdesign.app.License;
import nu.jaldavel.firdesign.app.LicenseStore;

/**
 * Pasteable-license activation dialog (see
 * {@link nu.jaldavel.firdesign.app.License}).
 *
 * <p>The key is pasted inline or loaded from a file, verified locally and
 * stored; there is no network step.
 */
public final class ActivateDialog {

    /** Hosted checkout page for the full version. */
    private static final String BUY_URL =
            "https://checkout.example/buy/00000000-0000-0000-0000-000000000000";

    /**
     * Only static entry points exist, so the class is never instantiated.
     */
    private ActivateDialog() {}

    /** Modal dialog, owned by {@code owner} when given; returns when it closes. */
    public static void show(Window owner, HostServices host) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Activate FIRDesign");
        dialog.setHeaderText("Unlock the full version");
        if (owner != null) dialog.initOwner(owner);

        DialogPane pane = dialog.getDialogPane();
        // The stylesheet is optional: if the resource is absent the dialog keeps default styling
        // instead of failing.
        var css = ActivateDialog.class.getResource("/formantus-light.css");
        if (css != null) pane.getStylesheets().add(css.toExternalForm());
        // CLOSE is the only button type, so Load, Buy and Activate live in the content as plain
        // Buttons and never end the dialog by themselves; only the user's Close or a successful
        // activation does.
        pane.getButtonTypes().setAll(ButtonType.CLOSE);

        Label intro = new Label("FIRDesign is running as a trial — project save and "
                + "impulse export are locked. Paste your license key below (or load it "
                + "from the file you were sent) and click Activate. No account or "
                + "internet connection is required.");
        intro.setWrapText(true);

        TextArea keyArea = new TextArea();
        keyArea.setPromptText("Paste your license key here");
        keyArea.setWrapText(true);
        keyArea.setPrefRowCount(4);
        keyArea.setStyle("-fx-font-family: monospace;");

        Button loadButton = new Button("Load from file…");
        loadButton.setOnAction(e -> loadFromFile(owner, keyArea));

        Button activateButton = new Button("Activate");
        activateButton.setDefaultButton(true);
        activateButton.setOnAction(e -> attemptActivate(owner, keyArea, dialog));

        Button buyButton = new Button("Buy the full version");
        buyButton.setOnAction(e -> openUrl(host, BUY_URL));

        Region spacer = new Region();
        // The growing spacer pushes Buy and Activate to the right edge while Load stays on the
        // left.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox buttons = new HBox(8, loadButton, spacer, buyButton, activateButton);
        buttons.setAlignment(Pos.CENTER_LEFT);

        VBox content = new VBox(12, intro, keyArea, new Separator(), buttons);
        content.setPadding(new Insets(6, 4, 4, 4));
        content.setPrefWidth(460);
        pane.setContent(content);

        // Blocks until the dialog closes; the button handlers run inside this wait, so show
        // returns only after activation or Close.
        dialog.showAndWait();
    }

    private static void loadFromFile(Window owner, TextArea keyArea) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Load license key");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("License key", "*.license", "*.key", "*.txt"),
                new FileChooser.ExtensionFilter("All files", "*.*"));
        File file = chooser.showOpenDialog(owner);
        // A null file means the chooser was cancelled, and the text area is left untouched.
        if (file == null) return;
        try {
            // File text is normalized the same way as pasted text and replaces whatever was
            // already in the area; any read failure only warns, keeping the old text.
            keyArea.setText(License.normalize(Files.readString(file.toPath())));
        } catch (Exception ex) {
            warn(owner, "Couldn't read that file.");
        }
    }

    private static void attemptActivate(Window owner, TextArea keyArea, Dialog<ButtonType> dialog) {
        String key = License.normalize(keyArea.getText());
        // An empty verify result marks the key invalid, so nothing is stored.
        if (License.verify(key).isEmpty()) {
            warn(owner, "That license key isn't valid.");
            return;
        }
        try {
            // Storing happens only after verification, so an invalid key never reaches storage;
            // any exception aborts with a warning and the dialog stays open.
            LicenseStore.store(key);
        } catch (Exception ex) {
            warn(owner, "Couldn't save the license. Check that you can write to your "
                    + "config folder.");
            return;
        }
        Alert ok = new Alert(Alert.AlertType.INFORMATION,
                "Thanks — FIRDesign is activated. Restart the app to unlock the full version.",
                ButtonType.OK);
        ok.setHeaderText(null);
        ok.setTitle("FIRDesign");
        if (owner != null) ok.initOwner(owner);
        ok.showAndWait();
        // Setting the result before close makes the dialog end with CLOSE, the same outcome as the
        // user pressing Close.
        dialog.setResult(ButtonType.CLOSE);
        dialog.close();
    }

    /**
     * Warnings block until dismissed and have no header text.
     */
    private static void warn(Window owner, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK);
        alert.setHeaderText(null);
        alert.setTitle("FIRDesign");
        if (owner != null) alert.initOwner(owner);
        alert.showAndWait();
    }

    private static void openUrl(HostServices host, String url) {
        try {
            // Without HostServices the Buy button does nothing.
            if (host != null) host.showDocument(url);
        } catch (Exception ignored) {
            // Opening the page is best effort.
        }
    }
}
