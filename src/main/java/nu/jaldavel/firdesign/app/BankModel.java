/*
 * Holds one filter bank as JavaFX properties plus an observable band list, so UI controls can bind
 * to it and edit it directly. Factory methods build flat or graphic-EQ banks, and defaultBanks
 * assembles the standard eight-bank set from them. fromCore and toCore convert between this
 * editable form and the core Bank value and carry the same UUID across, so a round trip still
 * refers to the same bank.
 */
package nu.jaldavel.firdesign.app;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import nu.jaldavel.firdesign.core.BandType;
import nu.jaldavel.firdesign.core.Bank;
import nu.jaldavel.firdesign.core.FilterBand;
import nu.jaldavel.firdesign.core.FilterFamily;

/** Observable, JavaFX-bound working representation of one Bank. */
public final class BankModel {
    /**
     * Band count used by the factories only; fromCore does not enforce it, so a bank loaded from
     * core may hold any number of bands.
     */
    public static final int BAND_COUNT = 16;
    /** Default frequency ladder for the 16-band graphic EQ bank. */
    public static final double[] DEFAULT_FREQUENCIES = {
        32, 50, 80, 125, 200, 300, 450, 700,
        1000, 1500, 2200, 3300, 5000, 7500, 12000, 18000
    };
    public static final double DEFAULT_Q = 2.0;

    private final UUID id;
    public final StringProperty name;
    public final BooleanProperty bypassed;
    private final ObservableList<BandModel> bands;

    public BankModel(UUID id, String name, boolean bypassed, List<BandModel> bands) {
        this.id = id;
        this.name = new SimpleStringProperty(name);
        this.bypassed = new SimpleBooleanProperty(bypassed);
        // The incoming list is copied into a new observable list, so later changes to the caller's
        // list do not reach this model.
        this.bands = FXCollections.observableArrayList(bands);
    }

    /** 16 disabled peaking bands at 1 kHz, 0 dB, Q = 1. */
    public static BankModel flat(String name, boolean bypassed) {
        List<BandModel> bs = new ArrayList<>(BAND_COUNT);
        for (int i = 0; i < BAND_COUNT; i++) {
            BandModel b = new BandModel(BandType.PEAK, 1000.0, 0.0, 1.0);
            b.enabled.set(false);
            bs.add(b);
        }
        return new BankModel(UUID.randomUUID(), name, bypassed, bs);
    }

    /** 16 peaking bands at {@link #DEFAULT_FREQUENCIES}, 0 dB, Q = 2 (enabled). */
    public static BankModel graphicEq(String name, boolean bypassed) {
        List<BandModel> bs = new ArrayList<>(BAND_COUNT);
        for (int i = 0; i < BAND_COUNT; i++) {
            bs.add(new BandModel(BandType.PEAK, DEFAULT_FREQUENCIES[i], 0.0, DEFAULT_Q));
        }
        return new BankModel(UUID.randomUUID(), name, bypassed, bs);
    }

    /** Six graphic-EQ user banks (1 active, 2–6 bypassed) plus the reserved Excess-phase + Auto-EQ banks. */
    public static List<BankModel> defaultBanks() {
        List<BankModel> banks = new ArrayList<>(8);
        // Only the first bank (i = 0) starts active; i != 0 bypasses Bank 2 through Bank 6.
        for (int i = 0; i < 6; i++) banks.add(graphicEq("Bank " + (i + 1), i != 0));
        // The two reserved banks start flat and bypassed, which brings the total to eight.
        banks.add(flat("Excess phase", true));
        banks.add(flat("Auto-EQ", true));
        return banks;
    }

    /** Reset this bank's band edits to the flat default set while preserving its bypass state. */
    public void resetBands() {
        // Phase, family and order are reset here as well, while the band count and the bypass flag
        // stay as they are.
        for (BandModel b : bands) {
            b.type.set(BandType.PEAK);
            b.frequency.set(1000.0);
            b.gainDB.set(0.0);
            b.q.set(1.0);
            b.phaseDegrees.set(0.0);
            b.family.set(FilterFamily.BIQUAD);
            b.order.set(4);
            b.enabled.set(false);
        }
    }

    public static BankModel fromCore(Bank b) {
        List<BandModel> bs = new ArrayList<>(b.bands().size());
        for (FilterBand fb : b.bands()) bs.add(BandModel.fromCore(fb));
        return new BankModel(b.id(), b.name(), b.bypassed(), bs);
    }

    public ObservableList<BandModel> bands() { return bands; }
    public UUID id() { return id; }

    /**
     * Reads each property's current value at call time, so edits made afterwards to name or
     * bypassed do not change the returned Bank.
     */
    public Bank toCore() {
        List<FilterBand> bs = new ArrayList<>(bands.size());
        for (BandModel bm : bands) bs.add(bm.toCore());
        return new Bank(id, name.get(), bypassed.get(), bs);
    }
}
