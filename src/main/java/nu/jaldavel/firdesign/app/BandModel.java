package nu.jaldavel.firdesign.app;

import java.util.UUID;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

import nu.jaldavel.firdesign.core.BandType;
import nu.jaldavel.firdesign.core.FilterBand;
import nu.jaldavel.firdesign.core.FilterFamily;

/**
 * The observable UI/design state for one band, convertible to and from the core {@link FilterBand}.
 *
 * <p>Listeners keep the family and order consistent: the order is clamped to what the family
 * allows, and a Linearize band never keeps the Brickwall family.
 */
public final class BandModel {

    private final UUID id;
    public final ObjectProperty<BandType> type;
    public final DoubleProperty frequency;
    public final DoubleProperty gainDB;
    public final DoubleProperty q;
    public final BooleanProperty enabled;
    public final ObjectProperty<FilterFamily> family;
    public final IntegerProperty order;
    public final DoubleProperty phaseDegrees;

    public BandModel(UUID id, BandType type, double frequency, double gainDB, double q, boolean enabled,
                     FilterFamily family, int order, double phaseDegrees) {
        this.id = id;
        this.type = new SimpleObjectProperty<>(type);
        this.frequency = new SimpleDoubleProperty(frequency);
        this.gainDB = new SimpleDoubleProperty(gainDB);
        this.q = new SimpleDoubleProperty(q);
        this.enabled = new SimpleBooleanProperty(enabled);
        this.family = new SimpleObjectProperty<>(family);
        this.order = new SimpleIntegerProperty(family == null ? order : family.validOrder(order));
        this.phaseDegrees = new SimpleDoubleProperty(phaseDegrees);
        this.family.addListener((obs, oldValue, newValue) -> normalizeOrder());
        this.order.addListener((obs, oldValue, newValue) -> normalizeOrder());
        this.type.addListener((obs, oldValue, newValue) -> normalizeFamily());
        this.family.addListener((obs, oldValue, newValue) -> normalizeFamily());
    }

    /** A Linearize band cannot use the Brickwall family; it is switched to the fallback family. */
    private void normalizeFamily() {
        if (type.get() == BandType.LINEARIZE && family.get() == FilterFamily.BRICKWALL) {
            family.set(FilterFamily.LINEARIZE_FALLBACK);
        }
    }

    private void normalizeOrder() {
        FilterFamily f = family.get();
        if (f == null) return;
        int valid = f.validOrder(order.get());
        if (valid != order.get()) order.set(valid);
    }

    public BandModel(BandType type, double frequency, double gainDB, double q) {
        this(UUID.randomUUID(), type, frequency, gainDB, q, true,
             FilterFamily.BIQUAD, 4, 0.0);
    }

    public static BandModel fromCore(FilterBand b) {
        return new BandModel(b.id(), b.type(), b.frequency(), b.gainDB(), b.q(), b.enabled(),
                             b.family(), b.order(), b.phaseDegrees());
    }

    public FilterBand toCore() {
        return new FilterBand(id, type.get(), frequency.get(), gainDB.get(), q.get(), enabled.get(),
                              family.get(), order.get(), phaseDegrees.get());
    }

    public UUID id() { return id; }

    /** All band properties, so one listener can observe a change to any band field. */
    public Observable[] observables() {
        return new Observable[]{type, frequency, gainDB, q, enabled, family, order, phaseDegrees};
    }
}
