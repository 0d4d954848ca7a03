package nu.jaldavel.firdesign.ui;

import java.util.OptionalDouble;
import java.util.function.DoubleFunction;
import java.util.function.ToDoubleFunction;

import javafx.beans.property.DoubleProperty;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;

import nu.jaldavel.firdesign.core.BandType;
import nu.jaldavel.firdesign.core.FilterFamily;
import nu.jaldavel.shared.ui.Fields;

/**
 * Presentation-layer helpers and converters for the per-band editor.
 * <p>
 * The numeric field parse &amp; bind helpers ({@link #bindField},
 * {@link #parseFiniteField}, {@link #parseClampedField}) and the plain/frequency
 * parsers ({@link #parsePlain}, {@link #parseFreq}, {@link #fmtFreq}) delegate to
 * {@link Fields}.
 * </p>
 * <p>{@link #usesQ}, {@link #supportsFamily} and {@link #hasOrder} decide which
 * parameter controls apply to a band type and filter family.</p>
 */
final class BandFields {
    private BandFields() {}

    // ---- field parse / bind (delegating to the shared Fields helper) ----

    static void bindField(TextField tf, DoubleProperty prop,
                          ToDoubleFunction<String> parse, DoubleFunction<String> fmt,
                          double lo, double hi) {
        Fields.bindField(tf, prop, parse, fmt, lo, hi);
    }

    static OptionalDouble parseFiniteField(ToDoubleFunction<String> parse, String raw) {
        return Fields.parseFiniteField(parse, raw);
    }

    static OptionalDouble parseClampedField(ToDoubleFunction<String> parse, String raw,
                                            double lo, double hi) {
        return Fields.parseClampedField(parse, raw, lo, hi);
    }

    // ---- enum converters (enum -> display text; display text is not parsed back) ----

    static String typeName(BandType t) {
        if (t == null) return "";
        return switch (t) {
            case PEAK -> "Peak";
            case LOW_SHELF -> "Low shelf";
            case HIGH_SHELF -> "High shelf";
            case LOW_PASS -> "Low-pass";
            case HIGH_PASS -> "High-pass";
            case ALL_PASS -> "Allpass";
            case PHASE_EQ -> "Phase EQ";
            case LINEARIZE -> "Linearize";
        };
    }

    static String familyName(FilterFamily f) {
        if (f == null) return "";
        return switch (f) {
            case BIQUAD -> "Biquad (Q)";
            case BUTTERWORTH -> "Butterworth";
            case LINKWITZ_RILEY -> "Linkwitz-Riley";
            case BESSEL -> "Bessel";
            case BRICKWALL -> "Brick-wall";
        };
    }

    static StringConverter<BandType> typeConverter() {
        return new StringConverter<>() {
            @Override
            public String toString(BandType t) { return typeName(t); }
            @Override
            public BandType fromString(String s) { return null; }
        };
    }

    static StringConverter<FilterFamily> familyConverter() {
        return new StringConverter<>() {
            @Override
            public String toString(FilterFamily f) { return familyName(f); }
            @Override
            public FilterFamily fromString(String s) { return null; }
        };
    }

    // ---- per-type parameter enablement ----

    static boolean usesGain(BandType t) { return t != null && t.usesGain(); }

    /** The Q field applies to every band type except {@link BandType#LINEARIZE}; on low-/high-pass
     *  bands only when the family is {@link FilterFamily#BIQUAD}. */
    static boolean usesQ(BandType t, FilterFamily f) {
        if (t == BandType.LINEARIZE) return false;
        if (t == BandType.LOW_PASS || t == BandType.HIGH_PASS) return f == FilterFamily.BIQUAD;
        return true;
    }

    /** True for the band types that show the filter-family selector: low-/high-pass and
     *  {@link BandType#LINEARIZE}. */
    static boolean supportsFamily(BandType t) {
        return t == BandType.LOW_PASS || t == BandType.HIGH_PASS || t == BandType.LINEARIZE;
    }

    /** Order is meaningful on the families that show the order control (not biquad / brick-wall). */
    static boolean hasOrder(BandType t, FilterFamily f) {
        return supportsFamily(t) && f != FilterFamily.BIQUAD && f != FilterFamily.BRICKWALL;
    }

    static double parsePlain(String s) { return Fields.parsePlain(s); }
    static double parseFreq(String s) { return Fields.parseFreq(s); }
    static String fmtFreq(double f) { return Fields.fmtFreq(f); }
}
