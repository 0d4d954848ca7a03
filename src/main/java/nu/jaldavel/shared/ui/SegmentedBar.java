/*
 * Builds a connected row of ToggleButtons in one ToggleGroup, each carrying its value as user
 * data, and mirrors the group's selected toggle into a read-only property. The group listener is
 * the single place that updates that property and calls the user handler; the syncing flag, set
 * around programmatic selection in add and select, keeps the handler silent so only user clicks
 * reach it. The first added segment is selected automatically, and a click that would leave
 * nothing selected is undone. The static of methods bind an enum property to the bar in both
 * directions.
 */
package nu.jaldavel.shared.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Pos;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * Segmented control: a connected row of mutually-exclusive toggle segments,
 * styled through the {@code .segment} style classes.
 *
 * <p>Two-way by construction: {@link #select} sets the control programmatically
 * (never fires the user-select handler); {@link #onUserSelect} fires on user
 * toggles.
 */
public final class SegmentedBar<T> extends HBox {

    private final ToggleGroup group = new ToggleGroup();
    private final List<ToggleButton> segments = new ArrayList<>();
    private final ReadOnlyObjectWrapper<T> selected = new ReadOnlyObjectWrapper<>();
    /**
     * May stay null, in which case user toggles only update the selected property.
     */
    private Consumer<T> onUserSelect;
    /**
     * True only while add or select changes the selection, so the group listener skips the user
     * handler.
     */
    private boolean syncing;

    public SegmentedBar() {
        super(0);
        setAlignment(Pos.CENTER_LEFT);
        group.selectedToggleProperty().addListener((obs, was, now) -> {
            if (now == null) {
                // Clicking the already-selected toggle clears the group; re-selecting it runs this
                // listener again with now equal to was, which sets the same value.
                if (was != null) was.setSelected(true);   // never allow none-selected
                return;
            }
            @SuppressWarnings("unchecked")
            T value = (T) now.getUserData();
            selected.set(value);
            if (!syncing && onUserSelect != null) onUserSelect.accept(value);
        });
    }

    public SegmentedBar<T> add(T value, String label, String tooltip) {
        ToggleButton b = new ToggleButton(label);
        b.setToggleGroup(group);
        b.setUserData(value);
        b.setFocusTraversable(false);
        b.setMinWidth(Region.USE_PREF_SIZE);   // full label, not an ellipsized stub
        if (tooltip != null) b.setTooltip(new Tooltip(tooltip));
        segments.add(b);
        getChildren().add(b);
        // Every segment is restyled on each add because the previous last segment changes role;
        // adding a third turns the second from segment-last into segment-middle.
        restyle();
        // The first segment is selected under syncing so the property gets its value without
        // calling the user handler.
        if (segments.size() == 1) {
            syncing = true;
            try { b.setSelected(true); } finally { syncing = false; }
        }
        return this;
    }

    public SegmentedBar<T> add(T value, String label) {
        return add(value, label, null);
    }

    /** Set the selection programmatically — never fires {@link #onUserSelect}. */
    public void select(T value) {
        syncing = true;
        try {
            for (ToggleButton b : segments) {
                // Matches by identity or equals; null matches only a segment with null user data,
                // and no match leaves the current selection as it is.
                if (b.getUserData() == value || (value != null && value.equals(b.getUserData()))) {
                    b.setSelected(true);
                    return;
                }
            }
        } finally {
            // Runs on the early return too, so syncing never stays stuck at true.
            syncing = false;
        }
    }

    /** Handler fired on user toggles only (not on {@link #select}). */
    public SegmentedBar<T> onUserSelect(Consumer<T> handler) {
        this.onUserSelect = handler;
        return this;
    }

    public ReadOnlyObjectProperty<T> selectedProperty() {
        return selected.getReadOnlyProperty();
    }

    public T selected() {
        return selected.get();
    }

    /** Disable or enable all segments. */
    public void setSegmentsDisabled(boolean disabled) {
        for (ToggleButton b : segments) b.setDisable(disabled);
    }

    /**
     * One-line wiring for enum-valued properties:
     * {@code SegmentedBar.of(prefs.scaleMode, ScaleMode.values(), ScaleMode::label)}.
     * Property changes elsewhere sync the bar without firing.
     */
    public static <E extends Enum<E>> SegmentedBar<E> of(ObjectProperty<E> property,
                                                         E[] values,
                                                         Function<E, String> label) {
        // A null tooltip makes add skip creating a Tooltip.
        return of(property, values, label, e -> null);
    }

    public static <E extends Enum<E>> SegmentedBar<E> of(ObjectProperty<E> property,
                                                         E[] values,
                                                         Function<E, String> label,
                                                         Function<E, String> tooltip) {
        SegmentedBar<E> bar = new SegmentedBar<>();
        for (E v : values) bar.add(v, label.apply(v), tooltip.apply(v));
        // Synced before the handler is attached; a null property value matches no enum segment, so
        // the first one stays selected.
        bar.select(property.get());
        // A user click writes the property, whose listener then calls select with the same value;
        // syncing stops that from firing the handler again, so no loop forms.
        bar.onUserSelect(property::set);
        property.addListener((obs, was, now) -> bar.select(now));
        return bar;
    }

    private void restyle() {
        for (int i = 0; i < segments.size(); i++) {
            ToggleButton b = segments.get(i);
            b.getStyleClass().removeAll("segment", "segment-first", "segment-last", "segment-only");
            b.getStyleClass().add("segment");
            // A lone segment gets segment-only; with three segments, indices 0, 1 and 2 get
            // segment-first, segment-middle and segment-last.
            b.getStyleClass().add(segments.size() == 1 ? "segment-only"
                    : i == 0 ? "segment-first"
                    : i == segments.size() - 1 ? "segment-last" : "segment-middle");
        }
    }
}
