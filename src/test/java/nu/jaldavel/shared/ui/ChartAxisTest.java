/*
 * Checks the chart axis arithmetic: mapping frequencies to and from positions on a log axis,
 * zooming and panning it within its frequency limits, keeping a FreqView range inside those
 * limits, and zooming and panning a value axis.
 */
package nu.jaldavel.shared.ui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ChartAxisTest {

    @Test
    void logAxisMapsAFrequencyToAPositionAndBack() {
        // 10 Hz – 100 kHz is four decades over 800 px: one decade per 200 px
        assertEquals(400, ChartKit.xFor(1000, 10, 100_000, 800), 1e-9);
        // The inverse of xFor: 400 px on the same axis gives back 1000 Hz.
        assertEquals(1000, ChartKit.fForX(400, 10, 100_000, 800), 1e-9);
        // A value mapped to a y position on a 12 to -24 axis 300 px high, and back again, must
        // return -6.
        assertEquals(-6, ChartKit.valForY(ChartKit.yVal(-6, 12, -24, 300), 12, -24, 300), 1e-9);
    }

    @Test
    void zoomAndPanKeepTheLogAxisInItsLimits() {
        double[] z = FreqAxis.zoomed(10, 100_000, 400, 0.5, 800);   // halve the span about 1 kHz
        // Four decades halved to two about 1 kHz gives 100 Hz to 10 kHz.
        assertArrayEquals(new double[]{100, 10_000}, z, 1e-6);
        assertEquals(400, ChartKit.xFor(1000, z[0], z[1], 800), 1e-6);   // the anchor stays put
        // At 200 px per decade, a box from 200 to 600 px spans decades 1 to 3, so 100 Hz to 10
        // kHz.
        assertArrayEquals(new double[]{100, 10_000}, FreqAxis.boxZoom(200, 600, 10, 100_000, 800), 1e-6);
        assertNull(FreqAxis.boxZoom(300, 302, 10, 100_000, 800));          // too thin to be a zoom
        double[] p = FreqAxis.panned(100, 10_000, 200, 800);               // drag right: lower frequencies
        // Two decades over 800 px is 400 px per decade, so a 200 px drag moves half a decade down:
        // 100 Hz becomes 10^1.5, about 31.6 Hz.
        assertEquals(Math.pow(10, 1.5), p[0], 1e-6);
        // A pan from a range starting at 1 Hz must end with the lower edge at MIN_HZ and the upper
        // edge still at 1000 Hz.
        assertArrayEquals(new double[]{FreqAxis.MIN_HZ, 1000}, FreqAxis.panned(1, 1000, 400, 800), 1e-6);

        FreqView view = new FreqView(10, 27_000);
        // A range beyond the limits on both sides is clamped to MIN_HZ and MAX_HZ.
        view.setRange(0.1, 1e6);
        assertEquals(FreqAxis.MIN_HZ, view.fMin.get());
        assertEquals(FreqAxis.MAX_HZ, view.fMax.get());
        view.setRange(500, 100);                                           // not a range: ignored
        assertEquals(FreqAxis.MAX_HZ, view.fMax.get());
        // Reset returns to the range the view was constructed with.
        view.resetRange();
        assertEquals(10, view.fMin.get(), 1e-9);
        assertEquals(27_000, view.fMax.get(), 1e-9);
    }

    @Test
    void valueAxisZoomsAboutItsAnchorWithinItsSpanLimits() {
        // A span of 36 halved to 18 about the anchor 0 gives 6 to -12.
        assertArrayEquals(new double[]{6, -12}, AxisGutter.zoomedSpan(12, -24, 0, 0.5, 1, 240), 1e-9);
        // Zooming by 0.001 would give ±0.012; the result must instead be a span of 1, ±0.5.
        assertArrayEquals(new double[]{0.5, -0.5}, AxisGutter.zoomedSpan(12, -12, 0, 0.001, 1, 240), 1e-9);
        // Zooming by 100 would give ±1200; the result must instead be a span of 240, ±120.
        assertArrayEquals(new double[]{120, -120}, AxisGutter.zoomedSpan(12, -12, 0, 100, 1, 240), 1e-9);
        // 36 over 300 px is 0.12 per pixel, so 75 px shifts both ends up by 9: 21 to -15.
        assertArrayEquals(new double[]{21, -15}, AxisGutter.pannedSpan(12, -24, 75, 300), 1e-9);
    }
}
