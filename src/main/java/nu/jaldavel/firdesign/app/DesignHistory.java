package nu.jaldavel.firdesign.app;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/**
 * Undo/redo stack for {@link DesignModel} edits.
 *
 * <p>Fader/arc drags emit a rapid stream of changes, so we <b>coalesce</b> them: a change only
 * arms a timer, and the pre-burst state is committed onto the undo stack after {@link #COALESCE_MS}
 * of quiet — so one drag is one undo step (the state *before* it). Undo steps beyond
 * {@link #MAX_DEPTH} are dropped, oldest first.
 */
public final class DesignHistory {
    static final long COALESCE_MS = 350;   // quiet period before a burst becomes one undo step
    private static final int MAX_DEPTH = 200;

    private final DesignModel model;
    private final Deque<DesignSnapshot> undo = new ArrayDeque<>();
    private final Deque<DesignSnapshot> redo = new ArrayDeque<>();

    private DesignSnapshot baseline;       // model state as of the last commit
    private boolean dirty = false;         // armed but not yet committed

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
            r -> { Thread t = new Thread(r, "firdesign-history"); t.setDaemon(true); return t; });
    private ScheduledFuture<?> pending;

    private final ReadOnlyBooleanWrapper canUndo = new ReadOnlyBooleanWrapper(false);
    private final ReadOnlyBooleanWrapper canRedo = new ReadOnlyBooleanWrapper(false);

    DesignHistory(DesignModel model) {
        this.model = model;
        this.baseline = model.captureSnapshot();
    }

    public ReadOnlyBooleanProperty canUndoProperty() { return canUndo.getReadOnlyProperty(); }
    public ReadOnlyBooleanProperty canRedoProperty() { return canRedo.getReadOnlyProperty(); }
    public boolean canUndo() { return canUndo.get(); }
    public boolean canRedo() { return canRedo.get(); }

    /** An undoable change happened: re-arm the coalescing timer. Called from the model. */
    void noteChange() {
        dirty = true;
        if (pending != null) pending.cancel(false);
        pending = scheduler.schedule(this::commitOnFxThread, COALESCE_MS, TimeUnit.MILLISECONDS);
    }

    private void commitOnFxThread() {
        try {
            Platform.runLater(this::commit);
        } catch (IllegalStateException headless) {
            commit();   // no JavaFX toolkit (headless) — commit synchronously
        }
    }

    /** If there is a pending burst, snapshot the current state as a new undo step. */
    private synchronized void commit() {
        if (pending != null) { pending.cancel(false); pending = null; }
        if (!dirty) return;
        DesignSnapshot current = model.captureSnapshot();
        undo.push(baseline);
        while (undo.size() > MAX_DEPTH) undo.removeLast();
        redo.clear();
        baseline = current;
        dirty = false;
        updateFlags();
    }

    /** Commit any pending burst <em>now</em>, so a programmatic mutation becomes its own undo step. */
    public synchronized void flush() { commit(); }

    public synchronized boolean undo() {
        flush();
        if (undo.isEmpty()) return false;
        redo.push(baseline);
        DesignSnapshot target = undo.pop();
        baseline = target;
        model.restoreSnapshot(target);
        updateFlags();
        return true;
    }

    public synchronized boolean redo() {
        flush();
        if (redo.isEmpty()) return false;
        undo.push(baseline);
        DesignSnapshot target = redo.pop();
        baseline = target;
        model.restoreSnapshot(target);
        updateFlags();
        return true;
    }

    /** Forget history and re-baseline on the current state (new/loaded session, or after save). */
    public synchronized void markBaseline() {
        if (pending != null) { pending.cancel(false); pending = null; }
        undo.clear();
        redo.clear();
        baseline = model.captureSnapshot();
        dirty = false;
        updateFlags();
    }

    private void updateFlags() {
        Runnable apply = () -> { canUndo.set(!undo.isEmpty()); canRedo.set(!redo.isEmpty()); };
        try {
            if (Platform.isFxApplicationThread()) apply.run(); else Platform.runLater(apply);
        } catch (IllegalStateException headless) {
            apply.run();   // no JavaFX toolkit (headless) — run synchronously
        }
    }

    void shutdown() { scheduler.shutdownNow(); }
}
