package nu.jaldavel.firdesign.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.stage.Window;

/** Test steps on the JavaFX thread, and the nodes of the windows it shows. */
final class Fx {

    private Fx() {}

    /** Starts the toolkit once per test JVM. */
    static void start() {
        try {
            // startup throws IllegalStateException when the toolkit is already running; that is
            // ignored so every test class can call start.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test class
        }
        // Otherwise closing the last window would end the FX platform and later runLater steps
        // would never run.
        Platform.setImplicitExit(false);
    }

    /** Runs {@code step} on the FX thread and returns its value. */
    static <T> T call(Callable<T> step) {
        CompletableFuture<T> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Throwable, so assertion errors inside the step reach the test thread instead of
                // the FX thread's handler.
                done.complete(step.call());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            // The 20 s bound makes a stuck FX thread fail the test instead of hanging it.
            return done.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The step's result is null.
     */
    static void run(Runnable step) { call(() -> { step.run(); return null; }); }

    /** Starts a step that blocks in a modal dialog, without waiting for it. */
    static void later(Runnable step) { Platform.runLater(step); }

    /** The first node of a showing window that is a {@code type} and passes {@code test}; waits for it. */
    static <T extends Node> T find(Class<T> type, Predicate<T> test) {
        // 200 tries × 50 ms ≈ 10 s before giving up.
        for (int tries = 0; tries < 200; tries++) {
            T found = call(() -> {
                // A copy, so a window opening or closing during the search can't change the list
                // being walked.
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    if (!w.isShowing() || w.getScene() == null) continue;
                    for (Node n : nodes(w.getScene().getRoot(), new ArrayList<>()))
                        if (type.isInstance(n) && test.test(type.cast(n))) return type.cast(n);
                }
                return null;
            });
            if (found != null) return found;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("no " + type.getSimpleName() + " showing");
    }

    /** Every node under {@code n}, itself included. */
    static List<Node> nodes(Node n, List<Node> out) {
        out.add(n);
        // Depth-first, parent before children, so "first" means first in that order.
        if (n instanceof Parent p) for (Node c : p.getChildrenUnmodifiable()) nodes(c, out);
        return out;
    }
}
