/*
 * Static helpers for the band editor's text fields and combo boxes. bindField wires a TextField to
 * a DoubleProperty: outside changes reformat the text unless the field has focus, and Enter or
 * focus loss commits through parseClampedField, which rejects unparseable or non-finite input and
 * clamps the rest. The other methods supply display names, rules that decide which fields apply to
 * a band type and filter family, and frequency parsing and formatting.
 */
package nu.jaldavel.firdesign.ui;

import java.util.OptionalDouble;
import java.util.function.DoubleFunction;
import java.util.function.ToDoubleFunction;

import javafx.beans.property.DoubleProperty;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;

import nu.jaldavel.firdesign.core.BandType;
import nu.jaldavel.firdesign.core.FilterFamily;
import nu.jaldavel.firdesign.core.Limits;

final class BandFields {
    private BandFields() {
    }

    // ---- Two-way bindings: a text field edits one DoubleProperty ----

    /** Binds {@code tf} two-way to {@code prop}, parsing/formatting with the given converters. */
    static void bindField(TextField tf, DoubleProperty prop, ToDoubleFunction<String> parse,
                                  DoubleFunction<String> fmt, double lo, double hi) {
        tf.setText(fmt.apply(prop.get()));

        prop.addListener((obs, o, v) -> {
            // Skipped while focused so that a value arriving mid-edit does not overwrite what the
            // user is typing.
            if (!tf.isFocused()) {
                tf.setText(fmt.apply(v.doubleValue()));
            }
        });

        Runnable commit = () -> {
            OptionalDouble v = parseClampedField(parse, tf.getText(), lo, hi);
            if (v.isPresent()) {
                prop.set(v.getAsDouble());
                // The text is reformatted here because the listener above skips focused fields,
                // and clamping to an unchanged value fires no change event; for example, typing
                // 5000 with hi 2000 while the property already holds 2000.
                tf.setText(fmt.apply(prop.get()));
            } else {
                // Unparseable text is dropped and the field goes back to the property's current
                // value.
                tf.setText(fmt.apply(prop.get()));
            }
        };
        tf.setOnAction(e -> commit.run());
        tf.focusedProperty().addListener((obs, was, is) -> {
            if (!is) {
                commit.run();
            }
        });
    }

    /** Parses the text field, rejecting NaN and infinity. */
    static OptionalDouble parseFiniteField(ToDoubleFunction<String> parse, String text) {
        try {
            double v = parse.applyAsDouble(text);
            return Double.isFinite(v) ? OptionalDouble.of(v) : OptionalDouble.empty();
        } catch (RuntimeException ex) {
            return OptionalDouble.empty();
        }
    }

    static OptionalDouble parseClampedField(ToDoubleFunction<String> parse, String text,
                                                    double lo, double hi) {
        OptionalDouble v = parseFiniteField(parse, text);
        return v.isPresent() ? OptionalDouble.of(Limits.clamp(v.getAsDouble(), lo, hi)) : v;
    }

    // ---- Value display/parse helpers ----

    static String typeName(BandType t) {
        if (t == null) {
            // Null maps to an empty label so an unset combo shows blank; the switch expression
            // must name every BandType constant to compile.
            return "";
        }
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
        if (f == null) {
            return "";
        }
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
            public String toString(BandType t) {
                return typeName(t);
            }

            @Override
            public BandType fromString(String s) {
                // These converters only render names; typed text never maps back to a value.
                return null;
            }
        };
    }

    static StringConverter<FilterFamily> familyConverter() {
        return new StringConverter<>() {
            @Override
            public String toString(FilterFamily f) {
                return familyName(f);
            }

            @Override
            public FilterFamily fromString(String s) {
                return null;
            }
        };
    }

    /** Whether the gain field is relevant for the given type. */
    static boolean usesGain(BandType t) {
        return t != null && t.usesGain();
    }

    static boolean usesQ(BandType t, FilterFamily f) {
        // A null type falls through to true; for low-pass and high-pass, only the biquad family
        // has a Q, so LOW_PASS with BUTTERWORTH gives false.
        if (t == BandType.LINEARIZE) {
            return false;
        }
        if ((t == BandType.LOW_PASS || t == BandType.HIGH_PASS) && f != FilterFamily.BIQUAD) {
            return false;
        }
        return true;
    }

    /** Whether a filter family applies to this type (low-pass, high-pass and linearize). */
    static boolean supportsFamily(BandType t) {
        return t == BandType.LOW_PASS || t == BandType.HIGH_PASS || t == BandType.LINEARIZE;
    }

    /** Whether the order field applies (the biquad and brick-wall have no order). */
    static boolean hasOrder(BandType t, FilterFamily f) {
        // For example, HIGH_PASS with BESSEL has an order, while a type outside supportsFamily
        // never does.
        return supportsFamily(t) && f != FilterFamily.BIQUAD && f != FilterFamily.BRICKWALL;
    }

    /** Plain double ('.' or ',' decimal). */
    static double parsePlain(String s) {
        // Accepts a comma as the decimal mark, so " 1,5 " parses to 1.5.
        return Double.parseDouble(s.trim().replace(',', '.'));
    }

    /** Frequency with an optional trailing "Hz" and an optional 'k' suffix for kHz. */
    static double parseFreq(String s) {
        String t = s.trim().toLowerCase().replace(',', '.');
        double mult = 1.0;
        // Hz is stripped before the k check so that kHz input works: "2.5 kHz" becomes "2.5 k",
        // then 2.5 times 1000 gives 2500.
        if (t.endsWith("hz")) {
            t = t.substring(0, t.length() - 2).trim();
        }
        if (t.endsWith("k")) {
            mult = 1000.0;
            t = t.substring(0, t.length() - 1);
        }
        return Double.parseDouble(t.trim()) * mult;
    }

    static String fmtFreq(double f) {
        if (f >= 1000) {
            // Shows two decimals in kHz, with whole values trimmed: 1000 gives "1k" and 1250 gives
            // "1.25k"; below 1000 the value is rounded to whole Hz.
            return String.format("%.2fk", f / 1000.0).replace(".00k", "k");
        }
        return String.format("%.0f", f);
    }
}
