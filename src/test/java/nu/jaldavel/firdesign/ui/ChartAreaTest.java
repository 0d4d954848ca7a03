/*
 * Drives the chart area on the JavaFX thread. System properties read at start-up set the frequency
 * range, filter scale and mode until Default resets them; each mode is checked both at start-up
 * and by its tab, and the range fields and presets are exercised. Each area is built over a fresh
 * model of default banks that is recomputed first. The private ChartState is read by reflection,
 * and controls are found by walking the node tree.
 */
package nu.jaldavel.firdesign.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import nu.jaldavel.firdesign.app.BankModel;
import nu.jaldavel.firdesign.app.DesignModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The chart area: its start-up properties, modes, range fields, presets and Default. */
class ChartAreaTest {

    @BeforeAll
    static void start() { Fx.start(); }

    @AfterEach
    void clearProperties() {
        for (String p : List.of("firdesign.range", "firdesign.filterscale", "firdesign.mode"))
            System.clearProperty(p);
    }

    static ChartArea area() {
        DesignModel model = new DesignModel();
        model.banks().setAll(BankModel.defaultBanks());
        // Recomputes before building the area, so the charts have a result to show.
        model.recomputeNow();
        return Fx.call(() -> new ChartArea(model));
    }

    static ChartState state(ChartArea area) throws ReflectiveOperationException {
        // Reads the private field by its name, so renaming it breaks these tests.
        Field f = ChartArea.class.getDeclaredField("state");
        f.setAccessible(true);
        return (ChartState) f.get(area);
    }

    /** The chart that is showing. */
    static Class<?> shown(ChartArea area) {
        // Returns the class of the first visible chart of the four types, and fails if none is
        // visible.
        return Fx.nodes(area, new java.util.ArrayList<>()).stream()
                .filter(n -> n instanceof FrequencyCharts || n instanceof ImpulseChart
                        || n instanceof ErrorCharts || n instanceof GroupDelayChart)
                .filter(Node::isVisible).map(Object::getClass).findFirst().orElseThrow();
    }

    static <T extends Node> T node(ChartArea area, Class<T> type, java.util.function.Predicate<T> test) {
        // Returns the first node of the given type, in tree-walk order, that passes the test, and
        // fails if there is none.
        return Fx.nodes(area, new java.util.ArrayList<>()).stream().filter(type::isInstance).map(type::cast)
                .filter(test).findFirst().orElseThrow();
    }

    @Test
    void startPropertiesSetRangeFilterScaleAndModeUntilDefault() throws Exception {
        System.setProperty("firdesign.range", "100,1000");
        System.setProperty("firdesign.filterscale", "24");
        System.setProperty("firdesign.mode", "Error");
        ChartArea area = area();
        ChartState s = state(area);
        // "100,1000" sets the range and "24" the filter span; the magnitude axis stays symmetric
        // about zero and reaches past 24 dB.
        assertEquals(100, s.fMin.get(), 1e-9);
        assertEquals(1000, s.fMax.get(), 1e-9);
        assertEquals(MagScales.filterSpan(24), s.filterSpanDB.get());
        assertEquals(-s.magBottom(), s.magTop(), 1e-9);
        assertTrue(s.magTop() > 24);
        assertEquals(ErrorCharts.class, shown(area));

        Fx.run(() -> node(area, Button.class, b -> b.getText().equals("Default")).fire());
        // Default restores the default range and the 12 dB span; the first field whose text starts
        // with "2" shows 27000.
        assertEquals(ChartState.DEFAULT_F_MIN, s.fMin.get(), 1e-9);
        assertEquals(ChartState.DEFAULT_F_MAX, s.fMax.get(), 1e-6);
        assertEquals("27000", node(area, TextField.class, t -> t.getText().startsWith("2")).getText());
        assertEquals(MagScales.filterSpan(12), s.filterSpanDB.get());
    }

    @Test
    void everyModeIsSelectableAtStartAndByItsTab() {
        List<String> modes = List.of("Frequency", "Impulse", "Error", "Group delay");
        List<Class<?>> charts = List.of(FrequencyCharts.class, ImpulseChart.class, ErrorCharts.class,
                GroupDelayChart.class);
        // Each mode name given as the start-up property selects its chart.
        for (int i = 0; i < modes.size(); i++) {
            System.setProperty("firdesign.mode", modes.get(i));
            assertEquals(charts.get(i), shown(area()), modes.get(i));
        }
        ChartArea area = area();
        // The tabs are clicked in reverse order, so every click moves to a different mode from the
        // one shown.
        for (int i = modes.size() - 1; i >= 0; i--) {
            String mode = modes.get(i);
            Fx.run(() -> node(area, ToggleButton.class, t -> t.getText().equals(mode)).fire());
            assertEquals(charts.get(i), shown(area), mode);
        }
        // The first text field is the low end of the range, and the Impulse mode disables it.
        TextField low = node(area, TextField.class, t -> true);
        Fx.run(() -> node(area, ToggleButton.class, t -> t.getText().equals("Impulse")).fire());
        assertTrue(low.isDisabled(), "the frequency controls do not apply to the impulse");
    }

    @Test
    void rangeFieldsAndPresetsSetTheRange() throws Exception {
        ChartArea area = area();
        ChartState s = state(area);
        List<TextField> fields = Fx.nodes(area, new java.util.ArrayList<>()).stream()
                .filter(n -> n instanceof TextField).map(n -> (TextField) n).toList();
        TextField low = fields.get(0), high = fields.get(1);
        // The action event on the high field commits both fields.
        Fx.run(() -> { low.setText("200"); high.setText("5000"); high.fireEvent(new javafx.event.ActionEvent()); });
        assertEquals(200, s.fMin.get(), 1e-9);
        assertEquals(5000, s.fMax.get(), 1e-9);
        // "lots" does not parse, so the range stays at 200 and the field shows it again.
        Fx.run(() -> { low.setText("lots"); low.fireEvent(new javafx.event.ActionEvent()); });
        assertEquals(200, s.fMin.get(), 1e-9);
        assertEquals("200", low.getText(), "a bad entry reverts to the range");
        // The Bass preset sets 20 to 250 Hz and writes the new high end into its field.
        Fx.run(() -> node(area, MenuButton.class, m -> m.getText().equals("Presets")).getItems().stream()
                .filter(m -> m.getText().equals("Bass")).findFirst().orElseThrow().fire());
        assertEquals(20, s.fMin.get(), 1e-9);
        assertEquals(250, s.fMax.get(), 1e-9);
        assertEquals("250", high.getText());
    }
}
