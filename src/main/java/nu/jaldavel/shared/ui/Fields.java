package nu.jaldavel.shared.ui;

import java.util.Locale;
import java.util.OptionalDouble;
import java.util.function.DoubleFunction;
import java.util.function.ToDoubleFunction;

import javafx.beans.property.DoubleProperty;
import javafx.scene.control.TextField;

/** Text ↔ number helpers behind the panels' numeric fields — binding, clamping
 *  and the value formats for plain numbers, frequency and distance; see {@link PanelKit#stepperField}. */
public final class Fields {
    private Fields() {}

    /** Bidirectional plumbing for a {@code [nudge −][ field ][+ nudge]} row. */
    public static void bindField(TextField tf, DoubleProperty prop, ToDoubleFunction<String> parse,
                                 DoubleFunction<String> fmt, double lo, double hi) {
        tf.setText(fmt.apply(prop.get()));
        prop.addListener((o, ov, nv) -> {
            // Never clobber text the user is mid-typing; refresh only on external change.
            if (!tf.isFocused()) {
                tf.setText(fmt.apply(nv.doubleValue()));
            }
        });
        Runnable commit = () -> {
            OptionalDouble v = parseClampedField(parse, tf.getText(), lo, hi);
            if (v.isPresent()) {
                prop.set(v.getAsDouble());
                tf.setText(fmt.apply(prop.get()));  // reflect the (possibly clamped) value
            } else {
                tf.setText(fmt.apply(prop.get()));  // revert a garbage entry
            }
        };
        tf.setOnAction(e -> commit.run());
        tf.focusedProperty().addListener((o, ov, focused) -> { if (!focused) commit.run(); });
    }

    /** Parse a numeric field, rejecting non-finite ("NaN"/"Infinity").
     *  Empty on bad input (caller reverts to the live value). */
    public static OptionalDouble parseFiniteField(ToDoubleFunction<String> parse, String text) {
        try {
            double v = parse.applyAsDouble(text);
            return Double.isFinite(v) ? OptionalDouble.of(v) : OptionalDouble.empty();
        } catch (RuntimeException ex) {
            return OptionalDouble.empty();
        }
    }

    /** {@link #parseFiniteField} + clamp to {@code [lo, hi]}. */
    public static OptionalDouble parseClampedField(ToDoubleFunction<String> parse, String text,
                                                   double lo, double hi) {
        OptionalDouble v = parseFiniteField(parse, text);
        return v.isPresent() ? OptionalDouble.of(clamp(v.getAsDouble(), lo, hi)) : v;
    }

    /** Locale-tolerant plain double ("700", "3,5"); throws on garbage (caller reverts). */
    public static double parsePlain(String s) {
        return Double.parseDouble(s.trim().replace(',', '.'));
    }

    /** User-facing frequency parse: "3.2k", "3200", "3,2k", "3.2kHz" → Hz. Throws on garbage.
     *  A trailing Hz is stripped, a k suffix means thousands; plain numbers stay plain Hz. */
    public static double parseFreq(String s) {
        String t = s.trim().toLowerCase().replace(',', '.');
        double mult = 1.0;
        if (t.endsWith("hz")) t = t.substring(0, t.length() - 2).trim();
        if (t.endsWith("k")) { mult = 1_000.0; t = t.substring(0, t.length() - 1); }
        return Double.parseDouble(t.trim()) * mult;
    }

    /** Frequency → compact field text ("3.20k", "700"). Parses back through {@link #parseFreq}. */
    public static String fmtFreq(double f) {
        return f >= 1000 ? String.format(Locale.ROOT, "%.2fk", f / 1000).replace(".00k", "k")
                         : String.format("%.0f", f);
    }

    /** Distance in metres. Accepts plain metres or the suffixed forms mm, cm, dm and m. */
    public static double parseDistanceMeters(String s) {
        String t = s.trim().toLowerCase().replace(',', '.');
        double scale = 1.0;
        if (t.endsWith("mm"))      { scale = 1e-3;  t = t.substring(0, t.length() - 2); }
        else if (t.endsWith("cm")) { scale = 1e-2;  t = t.substring(0, t.length() - 2); }
        else if (t.endsWith("dm")) { scale = 1e-1;  t = t.substring(0, t.length() - 2); }
        else if (t.endsWith("m"))  { t = t.substring(0, t.length() - 1); }
        return Double.parseDouble(t.trim()) * scale;
    }

    public static double clamp(double v, double lo, double hi) {
        return Math.min(Math.max(v, lo), hi);
    }
}
