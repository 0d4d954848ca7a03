package nu.jaldavel.firdesign.core;

import java.util.List;
import java.util.UUID;

/** A named set of EQ bands that can be bypassed as a whole. */
public record Bank(UUID id, String name, boolean bypassed, List<FilterBand> bands) {

    public Bank {
        bands = List.copyOf(bands);
    }

    public Bank(String name, List<FilterBand> bands) {
        this(UUID.randomUUID(), name, false, bands);
    }

    public Bank withName(String v) { return new Bank(id, v, bypassed, bands); }
    public Bank withBypassed(boolean v) { return new Bank(id, name, v, bands); }
    public Bank withBands(List<FilterBand> v) { return new Bank(id, name, bypassed, v); }
}
