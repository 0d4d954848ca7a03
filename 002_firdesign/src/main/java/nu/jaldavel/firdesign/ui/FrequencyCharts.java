/*
 * Draws a filter design result as a magnitude plot stacked over a phase plot, each on its own
 * CanvasChart whose draw callback is drawMagnitude or drawPhase. A new result from the model goes
 * through setResult, which rebuilds both legends and then redraws both charts. ChartState is
 * shared with other views: it supplies the frequency range, dB range, phase span and masking
 * settings, and it holds the hover frequency that either chart writes when the mouse moves. Both
 * draw methods use the same yMag, yPhase and fEnd geometry, and both finish with drawHover, which
 * reads that hover frequency to place the crosshair and its readout.
 */
package nu.jaldavel.firdesign.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;

import nu.jaldavel.firdesign.app.DesignModel;
import nu.jaldavel.firdesign.app.DesignResult;
import nu.jaldavel.firdesign.app.OverlaySeries;
import nu.jaldavel.firdesign.core.DSPMath;
import nu.jaldavel.firdesign.core.FrequencyResponse;

/**
 * The magnitude plot (always visible) and, directly underneath, the phase
 * plot. Each plot has its own series legend (click chips to toggle) and its
 * own dB / ° zoom menu; the magnitude header also hosts a Readout menu that
 * sets which series show numeric values when hovering. The phase plot can be
 * collapsed to give the magnitude plot the whole section.
 *
 * The two layers compute their geometry with the same function and both
 * draw the hover crosshair, so the vertical lines sit exactly on top of each
 * other.
 */
public final class FrequencyCharts extends VBox {

    /**
     * Shared chart settings, read on every draw; this class writes hoverFreq, magTop, magBottom
     * and phaseSpan.
     */
    private final ChartState state;

    /**
     * Each chart calls back into this class with its graphics context and current size whenever it
     * redraws.
     */
    private final CanvasChart magChart;
    private final CanvasChart phaseChart;
    /**
     * Holds the phase header and phase chart; togglePhase changes its growth and maximum height to
     * collapse it.
     */
    private final VBox phaseBlock;

    /** Series visibility per chart, keyed by name. */
    private final Map<String, Boolean> visibleMag = new LinkedHashMap<>();
    /**
     * Kept apart from visibleMag so hiding a series in one legend leaves the other plot alone.
     * Insertion order also sets the order of readout rows in drawHover, and entries are never
     * removed, so a series keeps its on/off state across results.
     */
    private final Map<String, Boolean> visiblePhase = new LinkedHashMap<>();

    /**
     * Chips are rebuilt by fillLegend on every new result.
     */
    private final HBox magLegend = new HBox(10);
    private final HBox phaseLegend = new HBox(10);
    /**
     * Which series get a row in the hover readout; one setting serves both plots.
     */
    private final Map<String, Boolean> readout = new LinkedHashMap<>();
    private final MenuButton readoutMenu = new MenuButton("Readout");

    /**
     * Latest design result; while null, both plots draw only their grids.
     */
    private DesignResult result;

    /**
     * Fixes the order of items in the Readout menu; the map above is seeded from this list.
     */
    private static final String[] ALL_READOUT_SERIES = {
        "Filter", "Ideal", "Measurement", "Verification",
        "Correction", "House", "Result", "Verification result"
    };

    /**
     * The model supplies results, and the state is shared with whatever else holds the same
     * ChartState.
     */
    public FrequencyCharts(DesignModel model, ChartState state) {
        this.state = state;
        // Method references let each chart draw from this object's current result and maps.
        this.magChart = new CanvasChart(this::drawMagnitude);
        this.phaseChart = new CanvasChart(this::drawPhase);

        // Always visible unless explicitly clicked off in the legend; the
        // designed filter and its ideal target are the lines you always want
        // to see.
        visibleMag.put("Filter", true);
        visibleMag.put("Ideal", true);
        // Phase visibility is seeded the same way, independently of magnitude.
        visiblePhase.put("Filter", true);
        visiblePhase.put("Ideal", true);

        // Readout defaults: Filter, Result and Verification result are checked.
        buildReadoutMenu();

        // Hovering either plot drives the shared crosshair frequency.
        magChart.onHoverMoved = px -> state.hoverFreq.set(
                ChartAxes.fForX(px, state.fMin.get(), state.fMax.get(), magChart.width()));
        // Clearing to null makes drawHover skip the crosshair on both plots.
        magChart.onHoverExited = () -> state.hoverFreq.set(null);
        // The phase chart converts with its own width, so the frequency comes out right even if
        // the two canvases differ in width.
        phaseChart.onHoverMoved = px -> state.hoverFreq.set(
                ChartAxes.fForX(px, state.fMin.get(), state.fMax.get(), phaseChart.width()));
        phaseChart.onHoverExited = () -> state.hoverFreq.set(null);

        magLegend.setAlignment(Pos.CENTER_LEFT);
        phaseLegend.setAlignment(Pos.CENTER_LEFT);

        // The grow() spacer pushes the Readout and dB menus to the right edge of the header.
        HBox magHeader = new HBox(10, sectionLabel("Magnitude (dB)"), magLegend,
                grow(), readoutMenu, dbZoomMenu());
        magHeader.setAlignment(Pos.CENTER_LEFT);
        magHeader.setPadding(new Insets(4, 8, 4, 8));
        VBox magBox = new VBox(magHeader, magChart);
        // Both the chart and its box grow so the magnitude plot takes any spare height.
        VBox.setVgrow(magChart, Priority.ALWAYS);
        VBox.setVgrow(magBox, Priority.ALWAYS);

        // Phase block: the header is clickable so the phase plot can be
        // collapsed to give magnitude the whole section.
        Label phaseToggle = new Label("▾ Phase (°)");
        phaseToggle.setStyle("-fx-font-weight: bold; -fx-text-fill: #cfd4db;");
        // The label is passed in so togglePhase can swap its arrow.
        phaseToggle.setOnMouseClicked(e -> togglePhase(phaseToggle));
        HBox phaseHeader = new HBox(10, phaseToggle, phaseLegend, grow(),
                phaseZoomMenu());
        phaseHeader.setAlignment(Pos.CENTER_LEFT);
        phaseHeader.setPadding(new Insets(4, 8, 4, 8));
        phaseBlock = new VBox(phaseHeader, phaseChart);
        VBox.setVgrow(phaseChart, Priority.ALWAYS);
        VBox.setVgrow(phaseBlock, Priority.ALWAYS);

        // Magnitude above, phase below.
        getChildren().setAll(magBox, phaseBlock);
        setStyle("-fx-background-color: #15171b;");

        // Each new result from the model replaces the shown one and rebuilds the legends.
        model.resultProperty().addListener((o, old, r) -> setResult(r));
        // Both charts redraw together, since they share the frequency axis; the dB range and phase
        // span are listed too, so zoom menu choices also trigger a redraw.
        state.onFreqDomainChange(this::redrawBoth,
                state.magTop, state.magBottom, state.phaseSpan);
        // Shows the model's current result at once instead of waiting for the first change.
        setResult(model.result());
    }

    /**
     * Legends must be rebuilt before redrawing: fillLegend adds a visibility entry set to true for
     * each newly listed series, and the draw methods treat a missing entry as hidden.
     */
    private void setResult(DesignResult r) {
        result = r;
        rebuildLegends();
        redrawBoth();
    }

    /**
     * Lists the series each legend offers for this result. Filter and Ideal always appear. A
     * stored series joins the phase legend only if its phase data is non-null; for example, a
     * measurement without phase shows only in the magnitude legend. Phase Correction depends on
     * hasPhaseCorrection, independent of the magnitude correction.
     */
    private void rebuildLegends() {
        List<String> mag = new ArrayList<>(List.of("Filter", "Ideal"));
        List<String> phase = new ArrayList<>(List.of("Filter", "Ideal"));
        if (result != null) {
            if (result.hasMeasurement()) {
                mag.add("Measurement");
                if (result.measurementPhase() != null) phase.add("Measurement");
            }
            if (result.hasVerification()) {
                mag.add("Verification");
                if (result.verificationPhase() != null) phase.add("Verification");
            }
            if (result.hasCorrection()) mag.add("Correction");
            if (result.hasHouse()) mag.add("House");
            if (result.hasResult()) {
                mag.add("Result");
                if (result.resultPhase() != null) phase.add("Result");
            }
            if (result.hasVerificationResult()) {
                mag.add("Verification result");
                if (result.verificationResultPhase() != null) phase.add("Verification result");
            }
            if (result.hasPhaseCorrection()) phase.add("Correction");
        }
        fillLegend(magLegend, visibleMag, mag, magChart);
        fillLegend(phaseLegend, visiblePhase, phase, phaseChart);
    }

    /**
     * Called once from the constructor. putIfAbsent keeps any existing choice, and each item's
     * action stores its checked state and then redraws both charts, because readout rows appear on
     * both plots.
     */
    private void buildReadoutMenu() {
        for (String name : ALL_READOUT_SERIES) {
            readout.putIfAbsent(name, isKeySeries(name));
            CheckMenuItem item = new CheckMenuItem(name);
            item.setSelected(inReadout(name));
            item.setOnAction(e -> {
                readout.put(name, item.isSelected());
                redrawBoth();
            });
            readoutMenu.getItems().add(item);
        }
    }

    /** The series that earn a readout row by default: the filter, Result and
     *  Verification result. */
    private static boolean isKeySeries(String n) {
        return n.equals("Filter") || n.equals("Result") || n.equals("Verification result");
    }

    private boolean inReadout(String name) {
        // A name missing from the map counts as not in the readout.
        return Boolean.TRUE.equals(readout.get(name));
    }

    private void redrawBoth() {
        magChart.redraw();
        phaseChart.redraw();
    }

    /** Show/hide the phase plot; the magnitude plot absorbs the remaining
     *  height of the section either way. */
    private void togglePhase(Label toggle) {
        // The managed flag doubles as the current shown state. An unmanaged node is left out of
        // layout, so the magnitude box takes the freed height. Double.NEGATIVE_INFINITY is
        // JavaFX's USE_PREF_SIZE, so a collapsed block shrinks to its header.
        boolean show = !phaseChart.isManaged();
        phaseChart.setManaged(show);
        phaseChart.setVisible(show);
        toggle.setText(show ? "▾ Phase (°)" : "▸ Phase (°)");
        VBox.setVgrow(phaseBlock, show ? Priority.ALWAYS : Priority.NEVER);
        phaseBlock.setMaxHeight(show ? Double.MAX_VALUE : Double.NEGATIVE_INFINITY);
    }

    // --------------------------------------------------------------------
    // Geometry — shared by both plots
    // --------------------------------------------------------------------

    private double yMag(double db, double h) {
        // Linear map with the top dB at y = 0 and the bottom at y = h. With top 18, bottom −18 and
        // h 360, 0 dB gives 360 − 18/36·360 = 180, the middle.
        double top = state.magTop.get(), bot = state.magBottom.get();
        return h - (db - bot) / (top - bot) * h;
    }

    private double yPhase(double deg, double h) {
        // 0° sits at the vertical middle and ±span at the edges. With span 90 and h 200, +45°
        // gives 100 − 0.5·100 = 50.
        double span = state.phaseSpan.get();
        return h / 2.0 - (deg / span) * (h / 2.0);
    }

    /**
     * Curves stop at Nyquist when it lies below the plotted maximum; a 48000 Hz sample rate with
     * fMax 30000 gives 24000.
     */
    private double fEnd() {
        return result == null ? state.fMax.get()
                : Math.min(state.fMax.get(), result.settings().sampleRate() / 2.0);
    }

    // --------------------------------------------------------------------
    // Magnitude plot
    // --------------------------------------------------------------------

    private void drawMagnitude(javafx.scene.canvas.GraphicsContext g, double w, double h) {
        // Draws in back-to-front order: background, grids, filter wash, stored overlays, ideal,
        // filter, then crosshair.
        double fMin = state.fMin.get(), fMax = state.fMax.get();

        g.setFill(ChartAxes.BG);
        g.fillRect(0, 0, w, h);

        // Horizontal (dB) grid
        g.setFont(Font.font(10));
        // Rounds the bottom up to a multiple of 6 dB. For the ±8 zoom, ceil(−8/6) = −1 gives −6,
        // so lines fall at −6, 0 and +6, and the 0 dB line is emphasised.
        int lo = (int) Math.ceil(state.magBottom.get() / 6.0) * 6;
        for (int db = lo; db <= state.magTop.get(); db += 6) {
            double y = yMag(db, h);
            g.setStroke(db == 0 ? ChartAxes.ZERO : ChartAxes.GRID);
            g.setLineWidth(db == 0 ? 1.3 : 1.0);
            g.strokeLine(0, y, w, y);
            g.setFill(ChartAxes.AXIS_TEXT);
            g.fillText((db > 0 ? "+" : "") + db, 3, y - 2);
        }
        // The frequency grid and Nyquist marker are drawn even before a result exists (the marker
        // needs one for the sample rate).
        ChartAxes.drawFreqGrid(g, fMin, fMax, w, h);
        if (result != null) {
            ChartAxes.drawNyquist(g, result.settings().sampleRate() / 2.0, fMin, fMax, w, h);
        }

        // With no result, only the empty axes are shown.
        if (result == null) return;

        FrequencyResponse filter = result.filter();
        FrequencyResponse ideal = result.ideal();
        double fEnd = fEnd();

        // Filter passband wash first so every line draws over it
        if (Boolean.TRUE.equals(visibleMag.get("Filter"))) {
            fillUnderFilter(g, filter, w, h, fEnd);
        }

        // Stored overlays (below the live lines so the live lines win).
        // The house curve is dotted.
        if (magVisible("House")) {
            strokeOverlay(g, result.houseMag(), ChartAxes.HOUSE, ChartAxes.DOT, 1.3, w, h);
        }
        if (magVisible("Measurement")) {
            strokeOverlay(g, result.measurementMag(), ChartAxes.MEASUREMENT, null, 1.4, w, h);
        }
        if (magVisible("Verification")) {
            strokeOverlay(g, result.verificationMag(), ChartAxes.VERIFICATION, null, 1.6, w, h);
        }
        if (magVisible("Correction")) {
            strokeOverlay(g, result.correctionMag(), ChartAxes.CORRECTION, ChartAxes.DASH, 1.6, w, h);
        }
        if (magVisible("Result")) {
            strokeOverlay(g, result.resultMag(), ChartAxes.RESULT, null, 1.8, w, h);
        }
        if (magVisible("Verification result")) {
            strokeOverlay(g, result.verificationResultMag(),
                    ChartAxes.VERIFICATION_RESULT, null, 1.8, w, h);
        }

        // Ideal and then Filter are drawn last, so the filter line sits on top of everything.
        if (Boolean.TRUE.equals(visibleMag.get("Ideal"))) {
            strokeMag(g, ideal, ChartAxes.IDEAL, ChartAxes.DASH, 1.4, w, h, fEnd);
        }
        if (Boolean.TRUE.equals(visibleMag.get("Filter"))) {
            strokeMag(g, filter, ChartAxes.FILTER, null, 2.0, w, h, fEnd);
        }

        // The crosshair goes on last so it overlays all curves.
        drawHover(g, w, h, false);
    }

    /** Translucent gradient under the filter curve (capped at 0 dB), plus
     *  orange shading between 0 dB and the curve wherever it boosts above
     *  0 dB. */
    private void fillUnderFilter(javafx.scene.canvas.GraphicsContext g, FrequencyResponse filter,
                                 double w, double h, double fEnd) {
        // Samples max(200, w) + 1 evenly spaced x positions, converting each to a frequency and
        // reading the filter's magnitude there.
        double fMin = state.fMin.get(), fMax = state.fMax.get();
        double[] f = filter.frequencies(), m = filter.magnitudeDB();
        double y0 = yMag(0, h);
        // At least 200 steps keeps narrow canvases smooth; an 800 px canvas gives 800 steps.
        int steps = Math.max(200, (int) w);

        // Proportional gradient running top to bottom, fading from 0.28 to 0.02 alpha.
        g.setFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#4aa3ff", 0.28)),
                new Stop(1, Color.web("#4aa3ff", 0.02))));
        // Starts and ends on the bottom edge so the closed shape is the area under the curve; past
        // fEnd the outline drops to the bottom.
        g.beginPath();
        g.moveTo(0, h);
        for (int i = 0; i <= steps; i++) {
            double x = w * i / steps;
            double freq = ChartAxes.fForX(x, fMin, fMax, w);
            if (freq > fEnd) { g.lineTo(x, h); continue; }
            // Capping at 0 dB keeps the blue wash below the 0 dB line; boosts are shaded in the
            // second pass.
            double db = Math.min(ChartAxes.valueAt(f, m, freq), 0);
            g.lineTo(x, ChartAxes.clampY(yMag(db, h), h));
        }
        g.lineTo(w, h);
        g.closePath();
        g.fill();

        // Second pass: for each sample above 0 dB, a column runs from the curve down to the 0 dB
        // line. The extra pixel of width makes neighbouring columns overlap, leaving no gaps.
        g.setFill(Color.web("#e0863c", 0.45));
        for (int i = 0; i <= steps; i++) {
            double x = w * i / steps;
            double freq = ChartAxes.fForX(x, fMin, fMax, w);
            if (freq > fEnd) continue;
            double db = ChartAxes.valueAt(f, m, freq);
            if (db > 0) {
                double yTop = ChartAxes.clampY(yMag(db, h), h);
                g.fillRect(x, yTop, w / steps + 1, y0 - yTop);
            }
        }
    }

    /**
     * Strokes a computed response sample by sample and stops at fEnd, so nothing is drawn past
     * Nyquist. Values are clamped into the plot height, so out-of-range parts run along the top or
     * bottom edge.
     */
    private void strokeMag(javafx.scene.canvas.GraphicsContext g, FrequencyResponse r,
                           Color color, double[] dash, double width,
                           double w, double h, double fEnd) {
        double fMin = state.fMin.get(), fMax = state.fMax.get();
        double[] f = r.frequencies(), m = r.magnitudeDB();
        g.setStroke(color);
        g.setLineWidth(width);
        g.setLineDashes(dash);
        g.beginPath();
        int steps = Math.max(200, (int) w);
        boolean started = false;
        for (int i = 0; i <= steps; i++) {
            double x = w * i / steps;
            double freq = ChartAxes.fForX(x, fMin, fMax, w);
            if (freq > fEnd) break;
            double y = ChartAxes.clampY(yMag(ChartAxes.valueAt(f, m, freq), h), h);
            if (!started) { g.moveTo(x, y); started = true; } else g.lineTo(x, y);
        }
        g.stroke();
        // Dashes are reset so later strokes (such as the grid on the next draw) come out solid.
        g.setLineDashes(null);
    }

    private boolean magVisible(String name) {
        return Boolean.TRUE.equals(visibleMag.get(name));
    }

    private boolean phaseVisible(String name) {
        return Boolean.TRUE.equals(visiblePhase.get(name));
    }

    /** Draws a stored magnitude overlay. Outside its range the trace simply
     *  breaks (never extrapolated). */
    private void strokeOverlay(javafx.scene.canvas.GraphicsContext g, OverlaySeries s,
                               Color color, double[] dash, double width, double w, double h) {
        // The first and last frequencies are taken as the series range, so freqs is expected in
        // ascending order. Leaving the range resets started, so re-entering begins a new subpath
        // with moveTo rather than drawing a line across the gap.
        if (s == null || s.isEmpty()) return;
        double fMin = state.fMin.get(), fMax = state.fMax.get();
        double[] f = s.freqs();
        double[] v = s.values();
        double sLo = f[0], sHi = f[f.length - 1];
        g.setStroke(color);
        g.setLineWidth(width);
        g.setLineDashes(dash);
        g.beginPath();
        int steps = Math.max(200, (int) w);
        boolean started = false;
        for (int i = 0; i <= steps; i++) {
            double x = w * i / steps;
            double freq = ChartAxes.fForX(x, fMin, fMax, w);
            if (freq < sLo || freq > sHi) { started = false; continue; }
            double y = ChartAxes.clampY(
                    yMag(DSPMath.logInterp(freq, f, v), h), h);
            if (!started) { g.moveTo(x, y); started = true; } else g.lineTo(x, y);
        }
        g.stroke();
        g.setLineDashes(null);
    }

    /** Phase overlay: wrap-aware, broken outside the overlay's frequency
     *  range and wherever the phase jumps by more than 180°. */
    private void strokeOverlayPhase(javafx.scene.canvas.GraphicsContext g, OverlaySeries s,
                                    Color color, double[] dash, double width,
                                    double w, double h) {
        if (s == null || s.isEmpty()) return;
        double fMin = state.fMin.get(), fMax = state.fMax.get();
        double[] f = s.freqs();
        double[] v = s.values();
        double sLo = f[0], sHi = f[f.length - 1];
        g.setStroke(color);
        g.setLineWidth(width);
        g.setLineDashes(dash);
        g.beginPath();
        int steps = Math.max(200, (int) w);
        boolean started = false;
        double prevDeg = 0;
        for (int i = 0; i <= steps; i++) {
            double x = w * i / steps;
            double freq = ChartAxes.fForX(x, fMin, fMax, w);
            if (freq < sLo || freq > sHi) { started = false; continue; }
            // Wrapped to ±180° so values fit the phase axis. A jump such as 170° to −170°
            // (difference 340) starts a new subpath instead of drawing a vertical line across the
            // plot.
            double deg = ChartAxes.wrap180(DSPMath.logInterp(freq, f, v));
            double y = yPhase(deg, h);
            if (started && Math.abs(deg - prevDeg) > 180) started = false;
            if (!started) { g.moveTo(x, y); started = true; } else g.lineTo(x, y);
            prevDeg = deg;
        }
        g.stroke();
        g.setLineDashes(null);
    }

    // --------------------------------------------------------------------
    // Phase plot
    // --------------------------------------------------------------------

    private void drawPhase(javafx.scene.canvas.GraphicsContext g, double w, double h) {
        // Same layering as the magnitude plot: grid, stored overlays, ideal, filter, crosshair.
        double fMin = state.fMin.get(), fMax = state.fMax.get();
        double span = state.phaseSpan.get();

        g.setFill(ChartAxes.BG);
        g.fillRect(0, 0, w, h);

        // Degree grid at a spacing that scales with the zoom level
        g.setFont(Font.font(10));
        // Tick spacing by span: 10 gives 2.5, 20 gives 5, 45 gives 15, and 90 or 180 give 45. The
        // 1e-6 tolerance lets +span survive floating-point summation and detects the zero line.
        double tick = span <= 20 ? span / 4 : span <= 45 ? span / 3 : 45;
        for (double deg = -span; deg <= span + 1e-6; deg += tick) {
            double y = yPhase(deg, h);
            g.setStroke(Math.abs(deg) < 1e-6 ? ChartAxes.ZERO : ChartAxes.GRID);
            g.setLineWidth(Math.abs(deg) < 1e-6 ? 1.3 : 1.0);
            g.strokeLine(0, y, w, y);
            g.setFill(ChartAxes.AXIS_TEXT);
            g.fillText(String.format("%+.0f", deg), 3, y - 2);
        }
        ChartAxes.drawFreqGrid(g, fMin, fMax, w, h);
        if (result != null) {
            ChartAxes.drawNyquist(g, result.settings().sampleRate() / 2.0, fMin, fMax, w, h);
        }

        if (result == null) return;

        FrequencyResponse filter = result.filter();
        // The filter's peak magnitude is the reference level for masking. Masking applies to both
        // ideal and filter phase, but not to the overlays.
        double peak = ChartAxes.peakDb(filter.magnitudeDB());
        double fEnd = fEnd();

        // Phase overlays first so the ideal and filter lines draw over them.
        if (phaseVisible("Correction")) {
            strokeOverlayPhase(g, result.phaseCorrectionDeg(),
                    ChartAxes.CORRECTION, ChartAxes.DASH, 1.6, w, h);
        }
        if (phaseVisible("Measurement")) {
            strokeOverlayPhase(g, result.measurementPhase(),
                    ChartAxes.MEASUREMENT, null, 1.4, w, h);
        }
        if (phaseVisible("Verification")) {
            strokeOverlayPhase(g, result.verificationPhase(),
                    ChartAxes.VERIFICATION, null, 1.6, w, h);
        }
        if (phaseVisible("Result")) {
            strokeOverlayPhase(g, result.resultPhase(), ChartAxes.RESULT, null, 1.8, w, h);
        }
        if (phaseVisible("Verification result")) {
            strokeOverlayPhase(g, result.verificationResultPhase(),
                    ChartAxes.VERIFICATION_RESULT, null, 1.8, w, h);
        }

        if (Boolean.TRUE.equals(visiblePhase.get("Ideal"))) {
            strokePhase(g, result.ideal(), ChartAxes.IDEAL, ChartAxes.DASH, 1.4,
                    w, h, fEnd, filter, peak);
        }
        if (Boolean.TRUE.equals(visiblePhase.get("Filter"))) {
            strokePhase(g, filter, ChartAxes.FILTER, null, 1.8, w, h, fEnd, filter, peak);
        }

        drawHover(g, w, h, true);
    }

    /**
     * Like strokeMag, but it also skips points where maskRef's magnitude is more than maskDepth
     * below peak, when masking is enabled. With peak 0 and depth 40, any frequency where the
     * filter is below −40 dB is left blank, and the trace resumes with a fresh moveTo.
     */
    private void strokePhase(javafx.scene.canvas.GraphicsContext g, FrequencyResponse r,
                             Color color, double[] dash, double width,
                             double w, double h, double fEnd,
                             FrequencyResponse maskRef, double peak) {
        double fMin = state.fMin.get(), fMax = state.fMax.get();
        boolean masking = state.maskEnabled.get();
        double maskDepth = state.maskDepthDB.get();
        double[] f = r.frequencies(), p = r.phaseDegrees();
        double[] mf = maskRef.frequencies(), mm = maskRef.magnitudeDB();
        g.setStroke(color);
        g.setLineWidth(width);
        g.setLineDashes(dash);
        int steps = Math.max(200, (int) w);
        boolean started = false;
        double prevDeg = 0;
        g.beginPath();
        for (int i = 0; i <= steps; i++) {
            double x = w * i / steps;
            double freq = ChartAxes.fForX(x, fMin, fMax, w);
            if (freq > fEnd) break;
            if (masking && ChartAxes.valueAt(mf, mm, freq) < peak - maskDepth) {
                started = false;
                continue;
            }
            double deg = ChartAxes.wrap180(ChartAxes.valueAt(f, p, freq));
            double y = yPhase(deg, h);
            if (started && Math.abs(deg - prevDeg) > 180) {
                started = false; // break at -180/+180 crossings
            }
            if (!started) { g.moveTo(x, y); started = true; } else g.lineTo(x, y);
            prevDeg = deg;
        }
        g.stroke();
        g.setLineDashes(null);
    }

    // --------------------------------------------------------------------
    // Shared hover crosshair
    // --------------------------------------------------------------------

    /** Draws the shared vertical crosshair line plus a readout box. The box
     *  only shows visible series that are enabled in the Readout menu. */
    private void drawHover(javafx.scene.canvas.GraphicsContext g, double w, double h, boolean phase) {
        // Shows nothing without a hover frequency or a result, or when the frequency is below fMin
        // or beyond fEnd. Rows follow the visibility map's insertion order and keep only series
        // that are both shown in the legend and checked in the Readout menu.
        Double freq = state.hoverFreq.get();
        if (freq == null || result == null) return;
        double fMin = state.fMin.get(), fMax = state.fMax.get();
        if (freq < fMin || freq > fEnd()) return;
        double x = ChartAxes.xFor(freq, fMin, fMax, w);

        List<ChartAxes.HoverValue> values = new ArrayList<>();
        Map<String, Boolean> vis = phase ? visiblePhase : visibleMag;
        for (String name : vis.keySet()) {
            if (phase ? !phaseVisible(name) : !magVisible(name)) continue;
            if (!inReadout(name)) continue;
            Double v = phase ? phaseValueAt(name, freq) : magValueAt(name, freq);
            // A null value means the series has no data at this frequency, so it gets no row.
            if (v == null) continue;
            // Magnitude marker positions are clamped into the plot, like the magnitude curves.
            double y = phase ? yPhase(v, h) : ChartAxes.clampY(yMag(v, h), h);
            String text = phase ? String.format("%.1f°", v) : String.format("%+.1f dB", v);
            values.add(new ChartAxes.HoverValue(name, ChartAxes.seriesColor(name), text, y));
        }
        ChartAxes.drawCrosshair(g, x, w, h, ChartAxes.freqLabel(freq), values);
    }

    /**
     * Filter and Ideal are always read from the computed responses. Stored series return null when
     * missing or outside their range, and unknown names return null.
     */
    private Double magValueAt(String name, double freq) {
        return switch (name) {
            case "Filter" -> ChartAxes.valueAt(result.filter().frequencies(),
                    result.filter().magnitudeDB(), freq);
            case "Ideal" -> ChartAxes.valueAt(result.ideal().frequencies(),
                    result.ideal().magnitudeDB(), freq);
            case "Result" -> overlayAt(result.resultMag(), freq);
            case "Measurement" -> overlayAt(result.measurementMag(), freq);
            case "Verification" -> overlayAt(result.verificationMag(), freq);
            case "Verification result" -> overlayAt(result.verificationResultMag(), freq);
            case "House" -> overlayAt(result.houseMag(), freq);
            case "Correction" -> overlayAt(result.correctionMag(), freq);
            default -> null;
        };
    }

    /**
     * There is no House case, so House always yields null here, since it has no phase data.
     */
    private Double phaseValueAt(String name, double freq) {
        return switch (name) {
            case "Filter" -> ChartAxes.wrap180(ChartAxes.valueAt(
                    result.filter().frequencies(), result.filter().phaseDegrees(), freq));
            case "Ideal" -> ChartAxes.wrap180(ChartAxes.valueAt(
                    result.ideal().frequencies(), result.ideal().phaseDegrees(), freq));
            case "Result" -> overlayPhaseAt(result.resultPhase(), freq);
            case "Measurement" -> overlayPhaseAt(result.measurementPhase(), freq);
            case "Verification" -> overlayPhaseAt(result.verificationPhase(), freq);
            case "Verification result" -> overlayPhaseAt(result.verificationResultPhase(), freq);
            case "Correction" -> overlayPhaseAt(result.phaseCorrectionDeg(), freq);
            default -> null;
        };
    }

    /**
     * Returns null outside the series range rather than extrapolating, matching where
     * strokeOverlay breaks the trace.
     */
    private static Double overlayAt(OverlaySeries s, double freq) {
        if (s == null || s.isEmpty()) return null;
        double[] f = s.freqs();
        if (freq < f[0] || freq > f[f.length - 1]) return null;
        return DSPMath.logInterp(freq, f, s.values());
    }

    /**
     * Wrapped the same way as the drawn phase overlay, so the readout matches the line.
     */
    private static Double overlayPhaseAt(OverlaySeries s, double freq) {
        Double v = overlayAt(s, freq);
        return v == null ? null : ChartAxes.wrap180(v);
    }

    // --------------------------------------------------------------------
    // Header controls
    // --------------------------------------------------------------------

    private MenuButton dbZoomMenu() {
        // Each item sets an asymmetric or symmetric dB window; the menu is kept out of keyboard
        // focus traversal.
        MenuButton menu = new MenuButton("dB");
        menu.setFocusTraversable(false);
        addZoom(menu, "±8", 8, -8);
        addZoom(menu, "±18", 18, -18);
        addZoom(menu, "±30", 30, -30);
        addZoom(menu, "+12 / −60", 12, -60);
        addZoom(menu, "+30 / −60", 30, -60);
        addZoom(menu, "+30 / −120", 30, -120);
        return menu;
    }

    /**
     * Writes both bounds into the shared state, which redraws through the listener registered in
     * the constructor.
     */
    private void addZoom(MenuButton menu, String label, double top, double bot) {
        MenuItem item = new MenuItem(label);
        item.setOnAction(e -> {
            state.magTop.set(top);
            state.magBottom.set(bot);
        });
        menu.getItems().add(item);
    }

    private MenuButton phaseZoomMenu() {
        MenuButton menu = new MenuButton("°");
        menu.setFocusTraversable(false);
        // Spans run from the full ±180° circle down to ±10°. drawPhase derives its grid spacing
        // from whichever is chosen.
        for (double span : new double[]{180, 90, 45, 20, 10}) {
            // Casting to int keeps labels like "±180" rather than "±180.0".
            MenuItem item = new MenuItem("±" + (int) span);
            item.setOnAction(e -> state.phaseSpan.set(span));
            menu.getItems().add(item);
        }
        return menu;
    }

    private Label sectionLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-font-weight: bold; -fx-text-fill: #cfd4db;");
        return l;
    }

    /**
     * Chips are recreated on every new result, but putIfAbsent keeps earlier toggles. A click
     * flips the entry, restyles its chip and redraws only this legend's chart. The readout
     * settings are left unchanged.
     */
    private void fillLegend(HBox box, Map<String, Boolean> visibility,
                            List<String> names, CanvasChart chart) {
        box.getChildren().clear();
        for (String name : names) {
            visibility.putIfAbsent(name, true);
            Color c = ChartAxes.seriesColor(name);
            Label chip = new Label("● " + name);
            chip.setStyle(chipStyle(c, visibility.get(name)));
            chip.setOnMouseClicked(e -> {
                boolean v = !visibility.get(name);
                visibility.put(name, v);
                chip.setStyle(chipStyle(c, v));
                chart.redraw();
            });
            box.getChildren().add(chip);
        }
    }

    /**
     * Hidden series show struck through at half opacity in the series colour.
     */
    private static String chipStyle(Color c, boolean visible) {
        return "-fx-text-fill: " + ChartAxes.toRgb(c) + ";"
                + (visible ? "" : " -fx-strikethrough: true; -fx-opacity: 0.5;");
    }

    /**
     * Empty region that takes all spare width in an HBox header.
     */
    private static Region grow() {
        Region r = new Region();
        HBox.setHgrow(r, Priority.ALWAYS);
        return r;
    }
}
