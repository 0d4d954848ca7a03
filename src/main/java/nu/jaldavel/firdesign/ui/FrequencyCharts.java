package nu.jaldavel.firdesign.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.canvas.GraphicsContext;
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
import nu.jaldavel.firdesign.core.AcousticNull;
import nu.jaldavel.firdesign.core.FrequencyResponse;
import nu.jaldavel.shared.DSPMath;
import nu.jaldavel.shared.ui.CanvasChart;
import nu.jaldavel.shared.ui.ChartKit;
import nu.jaldavel.shared.ui.ChartZoom;

/** The magnitude and phase charts with their legend chips, plus the shared
 *  Readout/dB-zoom controls over the magnitude chart and the "Phase (°)"
 *  header with its collapse toggle over the phase chart. */
public final class FrequencyCharts extends VBox {

	private final ChartState state;
	private final CanvasChart magChart = new CanvasChart(this::drawMagnitude);
	private final CanvasChart phaseChart = new CanvasChart(this::drawPhase);
	private final ChartZoom magZoom, phaseZoom;
	private final VBox phaseBlock;

	// Series visibility toggles live here (pure display state, no model).
	private final Map<String, Boolean> visibleMag = new LinkedHashMap<>();
	private final Map<String, Boolean> visiblePhase = new LinkedHashMap<>();
	// The legends double as series toggles: a click dims a chip and clears the
	// series' visibility set above. One shared method builds them for both
	// charts.
	private final HBox magLegend = new HBox(10), phaseLegend = new HBox(10);
	// Crosshair readout: which series show values on a hover. Default on for the
	// key answers (Filter, Result, Verification result), off for the rest.
	private final Map<String, Boolean> readout = new LinkedHashMap<>(); // series name -> on
	private static final String[] ALL_READOUT_SERIES = {
		"Filter", "Ideal", "Measurement", "Verification", "Correction",
		"Target", "Reference", "Result", "Verification result",
	};
	private final MenuButton readoutMenu = new MenuButton("Readout");
	// The result currently drawn; null before any design has run.
	private DesignResult result;
	private List<AcousticNull.Region> guarded = List.of();

	public FrequencyCharts(DesignModel model, ChartState state) {
		this.state = state;

		visibleMag.put("Filter", true);
		visibleMag.put("Ideal", true);
		visiblePhase.put("Filter", true);
		visiblePhase.put("Ideal", true);

		buildReadoutMenu();

		// Hover: set/clear the shared crosshair frequency so every chart
		// shows the same vertical line and the same frequency in its readout.
		magChart.setOnHoverMoved(px -> state.hoverFreq.set(ChartKit.fForX(px, state.fMin.get(), state.fMax.get(), magChart.width())));
		magChart.setOnHoverExited(() -> state.hoverFreq.set(null));
		phaseChart.setOnHoverMoved(px -> state.hoverFreq.set(ChartKit.fForX(px, state.fMin.get(), state.fMax.get(), phaseChart.width())));
		phaseChart.setOnHoverExited(() -> state.hoverFreq.set(null));

		// Magnitude section: heading + legend + range presets over its chart.
		magLegend.setAlignment(Pos.CENTER_LEFT);
		phaseLegend.setAlignment(Pos.CENTER_LEFT);
		HBox magHeader = new HBox(10, sectionLabel("Magnitude (dB)"), magLegend,
			grow(), readoutMenu, dbZoomMenu());
		magHeader.setAlignment(Pos.CENTER_LEFT);
		magHeader.setPadding(new Insets(4, 8, 4, 8));
		VBox magBox = new VBox(magHeader, magChart);
		VBox.setVgrow(magChart, Priority.ALWAYS);
		VBox.setVgrow(magBox, Priority.ALWAYS);

		// Phase section: a clickable header (▾/▸) that hides the phase chart
		// below it; the magnitude chart absorbs the freed space.
		Label phaseToggle = new Label("▾ Phase (°)");
		phaseToggle.setStyle("-fx-font-weight: bold; -fx-text-fill: #cfd4db;");
		phaseToggle.setOnMouseClicked(e -> togglePhase(phaseToggle));
		HBox phaseHeader = new HBox(10, phaseToggle, phaseLegend, grow(), phaseZoomMenu());
		phaseHeader.setAlignment(Pos.CENTER_LEFT);
		phaseHeader.setPadding(new Insets(4, 8, 4, 8));
		phaseBlock = new VBox(phaseHeader, phaseChart);
		VBox.setVgrow(phaseChart, Priority.ALWAYS);
		VBox.setVgrow(phaseBlock, Priority.ALWAYS);

		getChildren().setAll(magBox, phaseBlock);
		setStyle("-fx-background-color: #15171b;");

		// Interaction: zoom on each chart, each driving its own axis.
		magZoom = ChartViewInteraction.attach(magChart, state, magAxis());
		phaseZoom = ChartViewInteraction.attach(phaseChart, state, phaseAxis());

		// The guarded-region bands are painted from the design's guarded list,
		// so repaint both charts when it changes — and take its current value
		// right away.
		model.guardedRegionsProperty().addListener((o, a, r) -> { guarded = r == null ? List.of() : r; redrawBoth(); });
		// Takes the current value because the listener above fires only on later changes.
		guarded = model.guardedRegionsProperty().get();
		model.resultProperty().addListener((o, a, r) -> setResult(r));
		state.onFreqDomainChange(this::redrawBoth,
			state.magAnchor, state.filterSpanDB, state.phaseTop, state.phaseBottom);
		// The draw callbacks use magZoom and phaseZoom, so this first sync has to stay after both
		// are attached.
		setResult(model.result());
	}

	/** Sync to a result: rebuild the legends' series from what it actually
	 *  carries, then repaint. */
	private void setResult(DesignResult r) {
		this.result = r;
		rebuildLegends();
		redrawBoth();
	}

	/** Rebuild both legends' series from what the result now carries. */
	private void rebuildLegends() {
		List<String> mag = new ArrayList<>(List.of("Filter", "Ideal"));
		List<String> phase = new ArrayList<>(List.of("Filter", "Ideal"));
		if (result != null) {
			if (result.hasMeasurement()) {
				mag.add("Measurement");
				// A series appears in the phase legend only when its phase data exists. Filter and
				// Ideal are always listed, even before any result.
				if (result.measurementPhase() != null) phase.add("Measurement");
			}
			if (result.hasVerification()) {
				mag.add("Verification");
				if (result.verificationPhase() != null) phase.add("Verification");
			}
			if (result.hasCorrection()) {
				mag.add("Correction");
			}
			if (result.hasTarget()) {
				mag.add("Target");
			}
			if (result.hasReference()) {
				mag.add("Reference");
			}
			if (result.hasResult()) {
				mag.add("Result");
				if (result.resultPhase() != null) phase.add("Result");
			}
			if (result.hasVerificationResult()) {
				mag.add("Verification result");
				if (result.verificationResultPhase() != null) phase.add("Verification result");
			}
			// The phase "Correction" chip follows the separate phase-correction flag, independent
			// of the magnitude correction.
			if (result.hasPhaseCorrection()) {
				phase.add("Correction");
			}
		}
		fillLegend(magLegend, visibleMag, mag, magChart);
		fillLegend(phaseLegend, visiblePhase, phase, phaseChart);
	}

	/** One checkbox per series that can exist, so the user can pick what
	 *  values the crosshair shows. The defaults are the key answers on. */
	private void buildReadoutMenu() {
		for (String name : ALL_READOUT_SERIES) {
			// putIfAbsent keeps any value already present in the map.
			readout.putIfAbsent(name, isKeySeries(name));
			CheckMenuItem item = new CheckMenuItem(name);
			item.setSelected(inReadout(name));
			// The handler reads the item's own state, so the map always matches the check mark.
			item.setOnAction(e -> { readout.put(name, item.isSelected()); redrawBoth(); });
			readoutMenu.getItems().add(item);
		}
	}

	private static boolean isKeySeries(String n) {
		// Filter (the answer), Result (the combined answer), Verification result
		// (the answer measured) read out by default. Everything else is on
		// demand.
		return n.equals("Filter") || n.equals("Result") || n.equals("Verification result") || n.equals("Reference");
	}

	private boolean inReadout(String name) { return Boolean.TRUE.equals(readout.get(name)); }

	/** Repaint both charts. */
	private void redrawBoth() { magChart.redraw(); phaseChart.redraw(); }

	/** Toggle the phase chart and redistribute the height: the phase block
	 *  stops growing when its chart is hidden and shares again when it's back. */
	private void togglePhase(Label toggle) {
		// The managed flag is the source of truth for the toggle. An unmanaged chart takes no
		// layout space.
		boolean show = !phaseChart.isManaged();
		phaseChart.setManaged(show);
		phaseChart.setVisible(show);
		toggle.setText(show ? "▾ Phase (°)" : "▸ Phase (°)");
		VBox.setVgrow(phaseBlock, show ? Priority.ALWAYS : Priority.NEVER);
		// When shown, lift maxHeight so the block can grow; when hidden, clamp it
		// to its preferred (header-only) height so the freed space lands on the
		// magnitude box rather than sitting as an empty gap.
		phaseBlock.setMaxHeight(show ? Double.MAX_VALUE : Double.NEGATIVE_INFINITY);
	}

	// ---- magnitude chart ----

	// --- zoom axes: each chart zooms along its own quantity ---------------
	private double yMag(double db, double h) {
		double top = state.magTop(), bot = state.magBottom();
		// Maps bot to the bottom edge h and top to 0. With top +18, bottom −18 and h 360, 0 dB
		// lands at y = 180.
		return h - (db - bot) / (top - bot) * h;
	}
	private double yPhase(double deg, double h) {
		double top = state.phaseTop.get(), bot = state.phaseBottom.get();
		return h - (deg - bot) / (top - bot) * h;
	}

	private ChartViewInteraction.YAxis magAxis() { return new ChartViewInteraction.YAxis() {
		public double[] range() { return new double[]{state.magTop(), state.magBottom()}; }
		public void setRange(double top, double bottom) { state.setMagRange(top, bottom); }
		public void reset() { state.resetMagScales(); }
		// The span limits are in dB, from 0.5 dB up to 240 dB.
		public double minSpan() { return 0.5; }   // can't crush the view to nothing
		public double maxSpan() { return 240; }   // nor zoom out without limit
	}; }
	private ChartViewInteraction.YAxis phaseAxis() { return new ChartViewInteraction.YAxis() {
		public double[] range() { return new double[]{state.phaseTop.get(), state.phaseBottom.get()}; }
		public void setRange(double top, double bottom) { state.phaseTop.set(top); state.phaseBottom.set(bottom); }
		public void reset() { state.resetPhaseAxis(); }
		// The span limits are in degrees, from 1° up to two full turns.
		public double minSpan() { return 1.0; }
		public double maxSpan() { return 720.0; }
	}; }

	/** Last plottable frequency on the x axis: the shorter of the view limit and
	 *  the design's Nyquist — the filter, the ideal, the fill and the crosshair
	 *  each end there. */
	private double fEnd() {
		// For example, a view limit of 24 kHz and a 44.1 kHz rate give min(24000, 22050) = 22050
		// Hz. Without a result only the view limit applies.
		return result == null ? state.fMax.get() : Math.min(state.fMax.get(), result.settings().sampleRate() / 2.0);
	}

	private void drawMagnitude(GraphicsContext g, double w, double h) {
		drawMagnitudeContent(g, w, h);
		magZoom.paint(g, w, h);
	}

	private void drawMagnitudeContent(GraphicsContext g, double w, double h) {
		double fMin = state.fMin.get(), fMax = state.fMax.get();
		g.setFill(ChartKit.BG);
		g.fillRect(0, 0, w, h);
		g.setFont(Font.font(10));
		// First 6 dB grid line at or above the bottom. Ceil on a negative value rounds toward
		// zero, so a bottom of −20 dB gives ceil(−3.33) = −3, and the first line is at −18.
		int lo = (int) Math.ceil(state.magBottom() / 6.0) * 6;
		for (int db = lo; db <= state.magTop(); db += 6) {
			double y = yMag(db, h);
			g.setStroke(db == 0 ? ChartKit.ZERO : ChartKit.GRID);
			g.setLineWidth(db == 0 ? 1.3 : 1.0);
			g.strokeLine(0, y, w, y);
			g.setFill(ChartKit.AXIS_TEXT);
			g.fillText((db > 0 ? "+" : "") + db, 3, y - 2);
		}

		// The guarded regions, shaded behind the grid and the curves.
		drawGuardedRegions(g, fMin, fMax, w, h);
		ChartKit.drawFreqGrid(g, fMin, fMax, w, h);
		// Audio Nyquist: fs/2 (not the view limit fMax), so the rule marks where
		// the sampled spectrum actually ends — the fill already stops there via
		// fEnd below.
		if (result != null) ChartAxes.drawNyquist(g, result.settings().sampleRate() / 2.0, fMin, fMax, w, h);
		// Returning after the grid keeps an empty design showing its axes.
		if (result == null) return;
		FrequencyResponse filter = result.filter();
		FrequencyResponse ideal = result.ideal();
		double fEnd = fEnd();

		// The filter is shaded under the curve.
		if (Boolean.TRUE.equals(visibleMag.get("Filter"))) fillUnderFilter(g, filter, w, h, fEnd);
		if (magVisible("Target")) strokeOverlay(g, result.targetMag(), ChartAxes.TARGET, ChartKit.DOT, 1.3, w, h);
		if (magVisible("Reference")) strokeOverlay(g, result.referenceMag(), ChartAxes.REFERENCE, null, 1.4, w, h);
		if (magVisible("Measurement"))
			strokeOverlay(g, result.measurementMag(), ChartAxes.MEASUREMENT, null, 1.4, w, h);
		if (magVisible("Verification"))
			strokeOverlay(g, result.verificationMag(), ChartAxes.VERIFICATION, null, 1.6, w, h);
		if (magVisible("Correction"))
			strokeOverlay(g, result.correctionMag(), ChartAxes.CORRECTION, ChartKit.DASH, 1.6, w, h);
		if (magVisible("Result"))
			strokeOverlay(g, result.resultMag(), ChartAxes.RESULT, null, 1.8, w, h);
		if (magVisible("Verification result"))
			strokeOverlay(g, result.verificationResultMag(), ChartAxes.VERIFICATION_RESULT, null, 1.8, w, h);
		// The ideal, drawn over the overlays.
		if (Boolean.TRUE.equals(visibleMag.get("Ideal")))
			strokeMag(g, ideal, ChartAxes.IDEAL, ChartKit.DASH, 1.4, w, h, fEnd);
		// The filter's response line, last, so it reads as the headline curve.
		if (Boolean.TRUE.equals(visibleMag.get("Filter")))
			strokeMag(g, filter, ChartAxes.FILTER, null, 2.0, w, h, fEnd);

		drawHover(g, w, h, /*phaseChart*/false);
	}

	/** Shade the magnitude curve against 0 dB: cuts below it in a fading blue
	 *  fill, gain above it as warm columns. Stops at fEnd so the fill ends
	 *  where the plot does. */
	private void fillUnderFilter(GraphicsContext g, FrequencyResponse filter, double w, double h, double fEnd) {
		double fMin = state.fMin.get(), fMax = state.fMax.get();
		double[] f = filter.frequencies(), m = filter.magnitudeDB();
		double y0 = yMag(0, h);
		// Takes at least 200 samples even on a narrow canvas, and one per pixel when the canvas is
		// wider.
		int steps = Math.max(200, (int) w);
		// cuts + 0 dB (blue, fading down)
		g.setFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
			new Stop(0, Color.web("#4aa3ff", 0.28)), new Stop(1, Color.web("#4aa3ff", 0.02))));
		g.beginPath(); g.moveTo(0, h);
		for (int i = 0; i <= steps; i++) {
			double x = (double) i / steps * w;
			double freq = ChartKit.fForX(x, fMin, fMax, w);
			// Past fEnd the outline drops to the bottom edge. The closed path then ends flush with
			// the curve instead of slanting to the corner.
			if (freq > fEnd) { g.lineTo(x, h); continue; }
			// Capped at 0 dB, so this fill covers only cuts. Gain above 0 dB is painted separately
			// as columns below.
			double db = Math.min(ChartKit.valueAt(f, m, freq), 0);
			g.lineTo(x, ChartKit.clampY(yMag(db, h), h));
		}
		g.lineTo(w, h); g.closePath(); g.fill();
		// headroom (warm, only where gain exceeds 0 dB) — column by column, again
		// stopping at fEnd.
		g.setFill(Color.web("#e0863c", 0.45));
		for (int i = 0; i <= steps; i++) {
			double x = (double) i / steps * w;
			double freq = ChartKit.fForX(x, fMin, fMax, w);
			if (freq > fEnd) continue;
			double db = ChartKit.valueAt(f, m, freq);
			if (db > 0) {
				double yTop = ChartKit.clampY(yMag(db, h), h);
				// Each column is one pixel wider than the step so adjacent columns overlap and
				// leave no hairline seams. Its height runs from the clamped top down to the 0 dB
				// line.
				g.fillRect(x, yTop, w / steps + 1, y0 - yTop);
			}
		}
	}

	/** Stroke a magnitude response, stopped at fEnd so each curve ends where
	 *  the plot does. */
	private void strokeMag(GraphicsContext g, FrequencyResponse r, Color color, double[] dash,
						   double width, double w, double h, double fEnd) {
		double fMin = state.fMin.get(), fMax = state.fMax.get();
		double[] f = r.frequencies(), m = r.magnitudeDB();
		g.setStroke(color); g.setLineWidth(width); g.setLineDashes(dash);
		g.beginPath();
		int steps = Math.max(200, (int) w);
		boolean started = false;
		for (int i = 0; i <= steps; i++) {
			double x = (double) i / steps * w;
			double freq = ChartKit.fForX(x, fMin, fMax, w);
			if (freq > fEnd) break;
			double y = ChartKit.clampY(yMag(ChartKit.valueAt(f, m, freq), h), h);
			if (!started) { g.moveTo(x, y); started = true; } else g.lineTo(x, y);
		}
		g.stroke(); g.setLineDashes(null);
	}

	/** Whether a series is toggled visible in the magnitude legend. */
	private boolean magVisible(String name) { return Boolean.TRUE.equals(visibleMag.get(name)); }

	/** Same, for the phase chart. */
	private boolean phaseVisible(String name) { return Boolean.TRUE.equals(visiblePhase.get(name)); }

	/** Stroke an overlay series over the magnitude chart, log-interpolated onto
	 *  the pixel grid, solid or dashed per series. Drawn only inside the
	 *  source's own span and the current view. */
	private void strokeOverlay(GraphicsContext g, OverlaySeries s, Color color,
							   double[] dash, double width, double w, double h) {
		if (s == null || s.isEmpty()) return;
		double fMin = state.fMin.get(), fMax = state.fMax.get();
		double[] f = s.freqs(), v = s.values();
		double sLo = f[0], sHi = f[f.length - 1];
		g.setStroke(color); g.setLineWidth(width); g.setLineDashes(dash);
		g.beginPath();
		int steps = Math.max(200, (int) w);
		boolean started = false;
		for (int i = 0; i <= steps; i++) {
			double x = (double) i / steps * w;
			double freq = ChartKit.fForX(x, fMin, fMax, w);
			// Outside the source's own frequency span the path is broken rather than extrapolated.
			// A later in-span pixel starts a new subpath.
			if (freq < sLo || freq > sHi) { started = false; continue; }
			double y = ChartKit.clampY(yMag(DSPMath.logInterp(freq, f, v), h), h);
			if (!started) { g.moveTo(x, y); started = true; } else g.lineTo(x, y);
		}
		g.stroke(); g.setLineDashes(null);
	}

	/** Phase twin of strokeOverlay: wrapped to ±180°, and broken whenever the
	 *  wrap jumps more than 180° so the edges don't draw a false cliff. */
	private void strokeOverlayPhase(GraphicsContext g, OverlaySeries s, Color color,
									double[] dash, double width, double w, double h) {
		if (s == null || s.isEmpty()) return;
		double fMin = state.fMin.get(), fMax = state.fMax.get();
		// The values are unwrapped first so log interpolation never averages across a ±180° seam.
		// Only the interpolated value is wrapped for display.
		double[] f = s.freqs(), v = unwrapped(s.values());
		double sLo = f[0], sHi = f[f.length - 1];
		g.setStroke(color); g.setLineWidth(width); g.setLineDashes(dash);
		g.beginPath();
		int steps = Math.max(200, (int) w);
		boolean started = false;
		double prevDeg = 0;
		for (int i = 0; i <= steps; i++) {
			double x = (double) i / steps * w;
			double freq = ChartKit.fForX(x, fMin, fMax, w);
			if (freq < sLo || freq > sHi) { started = false; continue; }
			double deg = ChartKit.wrap180(DSPMath.logInterp(freq, f, v));
			double y = yPhase(deg, h);
			// After wrapping, a step over 180° between neighbouring pixels is a seam and not real
			// phase change. Restarting the path here leaves a gap instead of a vertical line.
			if (started && Math.abs(deg - prevDeg) > 180) started = false;
			if (!started) { g.moveTo(x, y); started = true; } else g.lineTo(x, y);
			prevDeg = deg;
		}
		g.stroke(); g.setLineDashes(null);
	}

	/** Paint every guarded region in view as a full-height band, feathered at
	 *  its edges. Drawn first so the grid and curves all lie over it. */
	private void drawGuardedRegions(GraphicsContext g, double fMin, double fMax, double w, double h) {
		for (AcousticNull.Region r : guarded) {
			// A band entirely outside [fMin, fMax] is skipped. A band that is only partly inside
			// is clipped to the view edge.
			if (r.toHz() < fMin || r.fromHz() > fMax) continue;
			double x0 = ChartKit.xFor(Math.max(r.fromHz(), fMin), fMin, fMax, w);
			double x1 = ChartKit.xFor(Math.min(r.toHz(), fMax), fMin, fMax, w);
			// This also skips bands that collapse to zero width or produce NaN. Both would give
			// the gradient stops a division by zero.
			if (!(x1 > x0)) continue;
			// Feather the band edges over up to 6 px so the boundary doesn't read
			// as a hard wall: fill colour through the middle, edge colour at the ends.
			double feather = Math.min((x1 - x0) / 2, 6.0);
			g.setFill(new LinearGradient(x0, 0, x1, 0, false, CycleMethod.NO_CYCLE,
				new Stop(0, ChartAxes.GUARD_EDGE),
				new Stop(feather / (x1 - x0), ChartAxes.GUARD_FILL),
				new Stop(1 - feather / (x1 - x0), ChartAxes.GUARD_FILL),
				new Stop(1, ChartAxes.GUARD_EDGE)));
			g.fillRect(x0, 0, x1 - x0, h);
		}
	}

	// ---- phase chart ----

	private void drawPhase(GraphicsContext g, double w, double h) {
		drawPhaseContent(g, w, h);
		phaseZoom.paint(g, w, h);
	}

	private void drawPhaseContent(GraphicsContext g, double w, double h) {
		double fMin = state.fMin.get(), fMax = state.fMax.get();
		double top = state.phaseTop.get(), bot = state.phaseBottom.get();
		g.setFill(ChartKit.BG);
		g.fillRect(0, 0, w, h);
		g.setFont(Font.font(10));
		// ~8 ticks across whatever span is showing, snapped to a clean step.
		double tick = phaseTick(top - bot);
		// The 1e-6 slack lets the top tick survive floating-point accumulation.
		for (double deg = Math.ceil(bot / tick) * tick; deg <= top + 1e-6; deg += tick) {
			double y = yPhase(deg, h);
			g.setStroke(Math.abs(deg) < 1e-6 ? ChartKit.ZERO : ChartKit.GRID);
			g.setLineWidth(Math.abs(deg) < 1e-6 ? 1.3 : 1.0);
			g.strokeLine(0, y, w, y);
			g.setFill(ChartKit.AXIS_TEXT);
			g.fillText(String.format("%+.0f", deg), 3, y - 2);
		}
		ChartKit.drawFreqGrid(g, fMin, fMax, w, h);
		if (result != null) ChartAxes.drawNyquist(g, result.settings().sampleRate() / 2.0, fMin, fMax, w, h);
		if (result == null) return;
		FrequencyResponse filter = result.filter();
		double peak = ChartKit.peakDb(filter.magnitudeDB());
		double fEnd = fEnd();

		// Phase overlays on the same wrapped axis. ("Correction" here is the
		// phase correction series.)
		if (phaseVisible("Correction"))
			strokeOverlayPhase(g, result.phaseCorrectionDeg(), ChartAxes.CORRECTION, ChartKit.DASH, 1.6, w, h);
		if (phaseVisible("Measurement"))
			strokeOverlayPhase(g, result.measurementPhase(), ChartAxes.MEASUREMENT, null, 1.4, w, h);
		if (phaseVisible("Verification"))
			strokeOverlayPhase(g, result.verificationPhase(), ChartAxes.VERIFICATION, null, 1.6, w, h);
		if (phaseVisible("Result"))
			strokeOverlayPhase(g, result.resultPhase(), ChartAxes.RESULT, null, 1.8, w, h);
		if (phaseVisible("Verification result"))
			strokeOverlayPhase(g, result.verificationResultPhase(), ChartAxes.VERIFICATION_RESULT, null, 1.8, w, h);

		// Ideal and filter phase, both masked where the filter's magnitude lies
		// deeper than the mask depth below its peak.
		if (Boolean.TRUE.equals(visiblePhase.get("Ideal")))
			strokePhase(g, result.ideal(), ChartAxes.IDEAL, ChartKit.DASH, 1.4, w, h, fEnd, filter, peak);
		if (Boolean.TRUE.equals(visiblePhase.get("Filter")))
			strokePhase(g, filter, ChartAxes.FILTER, null, 1.8, w, h, fEnd, filter, peak);
		drawHover(g, w, h, /*phaseChart*/true);
	}

	/** Stroke a phase curve stopped at fEnd and broken whenever the wrap jumps
	 *  >180°, so the -180/+180 edges don't draw a false cliff. */
	private void strokePhase(GraphicsContext g, FrequencyResponse r, Color color,
							 double[] dash, double width, double w, double h,
							 double fEnd, FrequencyResponse maskRef, double peak) {
		double fMin = state.fMin.get(), fMax = state.fMax.get();
		// Mask: suppress the curve where the reference magnitude falls more than
		// the mask depth below its peak, where the phase is meaningless.
		boolean masking = state.maskEnabled.get();
		double maskDepth = state.maskDepthDB.get();
		double[] f = r.frequencies(), p = r.phaseDegrees();
		double[] mf = maskRef.frequencies(), mm = maskRef.magnitudeDB();
		g.setStroke(color); g.setLineWidth(width); g.setLineDashes(dash);
		int steps = Math.max(200, (int) w);
		boolean started = false;
		double prevDeg = 0;
		g.beginPath();
		for (int i = 0; i <= steps; i++) {
			double x = (double) i / steps * w;
			double freq = ChartKit.fForX(x, fMin, fMax, w);
			if (freq > fEnd) break;    // past Nyquist: stop
			// The mask compares the reference magnitude, not r's, against the filter's peak minus
			// the depth. With a peak of +3 dB and a depth of 60 dB, the phase is hidden wherever
			// the magnitude is below −57 dB. Ideal and filter share this one mask.
			if (masking && ChartKit.valueAt(mf, mm, freq) < peak - maskDepth) {
				started = false;    // masked: leave a blank gap
				continue;
			}
			double deg = ChartKit.wrap180(ChartKit.valueAt(f, p, freq));
			double y = yPhase(deg, h);
			if (started && Math.abs(deg - prevDeg) > 180) started = false;
			if (!started) { g.moveTo(x, y); started = true; } else g.lineTo(x, y);
			prevDeg = deg;
		}
		g.stroke(); g.setLineDashes(null);
	}

	/** Pick a nice phase tick step that yields ~8 ticks across the visible span. */
	static double phaseTick(double full) {
		double raw = full / 8.0;
		// Returns the first step of at least span/8. A 360° span gives raw 45, which picks 45. A
		// 20° span gives raw 2.5, which picks 5. Spans over 720° stay at 90.
		for (double t : new double[]{1, 2, 5, 10, 15, 30, 45, 90}) if (t >= raw) return t;
		return 90;
	}

	// ---- crosshair ----

	private void drawHover(GraphicsContext g, double w, double h, boolean phase) {
		// No crosshair while a zoom selection is showing.
		if ((phase ? phaseZoom : magZoom).selection() != null) return;
		Double freqObj = state.hoverFreq.get();
		if (freqObj == null || result == null) return;
		double freq = freqObj;
		double fMin = state.fMin.get(), fMax = state.fMax.get();
		// The crosshair is hidden past fEnd, so it never reads values beyond Nyquist.
		if (freq < fMin || freq > fEnd()) return;
		double x = ChartKit.xFor(freq, fMin, fMax, w);
		ArrayList<ChartKit.HoverValue> values = new ArrayList<>();
		Map<String, Boolean> vis = phase ? visiblePhase : visibleMag;
		// Walks the visibility map in insertion order. Keys left over from earlier results stay in
		// the map, but their value lookups return null and are skipped.
		for (String name : vis.keySet()) {
			if (phase ? !phaseVisible(name) : !magVisible(name)) continue;
			if (!inReadout(name)) continue;   // only the series picked in the Readout menu
			Double v = phase ? phaseValueAt(name, freq) : magValueAt(name, freq);
			if (v == null) continue;          // series absent from this design
			// Magnitude is clamped into the chart, but phase is not. A phase value outside the
			// zoomed range can place its label off the canvas.
			double y = phase ? yPhase(v, h) : ChartKit.clampY(yMag(v, h), h);
			String text = phase ? String.format("%.1f°", v) : String.format("%+.1f dB", v);
			values.add(new ChartKit.HoverValue(
				name, ChartAxes.seriesColor(name), text, y));
		}
		ChartKit.drawCrosshair(g, x, w, h, ChartKit.freqLabel(freq), values);
	}

	/** Magnitude (dB) of a named series at freq, or null if it doesn't exist
	 *  this design. Filter/Ideal always; the rest degrade gracefully. */
	private Double magValueAt(String name, double freq) {
		return switch (name) {
			case "Filter" -> ChartKit.valueAt(result.filter().frequencies(), result.filter().magnitudeDB(), freq);
			case "Ideal" -> ChartKit.valueAt(result.ideal().frequencies(), result.ideal().magnitudeDB(), freq);
			case "Result" -> overlayAt(result.resultMag(), freq);
			case "Measurement" -> overlayAt(result.measurementMag(), freq);
			case "Verification" -> overlayAt(result.verificationMag(), freq);
			case "Verification result" -> overlayAt(result.verificationResultMag(), freq);
			case "Target" -> overlayAt(result.targetMag(), freq);
			case "Reference" -> overlayAt(result.referenceMag(), freq);
			case "Correction" -> overlayAt(result.correctionMag(), freq);
			default -> null;
		};
	}

	/** Phase (°, wrapped to ±180) of a named series at freq, or null if absent. */
	private Double phaseValueAt(String name, double freq) {
		return switch (name) {
			case "Filter" -> ChartKit.wrap180(ChartKit.valueAt(result.filter().frequencies(), result.filter().phaseDegrees(), freq));
			case "Ideal" -> ChartKit.wrap180(ChartKit.valueAt(result.ideal().frequencies(), result.ideal().phaseDegrees(), freq));
			case "Result" -> overlayPhaseAt(result.resultPhase(), freq);
			case "Measurement" -> overlayPhaseAt(result.measurementPhase(), freq);
			case "Verification" -> overlayPhaseAt(result.verificationPhase(), freq);
			case "Verification result" -> overlayPhaseAt(result.verificationResultPhase(), freq);
			case "Correction" -> overlayPhaseAt(result.phaseCorrectionDeg(), freq);
			default -> null;
		};
	}

	private static Double overlayAt(OverlaySeries s, double freq) {
		if (s == null || s.isEmpty()) return null;
		double[] f = s.freqs();
		if (freq < f[0] || freq > f[f.length - 1]) return null;
		return DSPMath.logInterp(freq, f, s.values());
	}
	private static Double overlayPhaseAt(OverlaySeries s, double freq) {
		// The values are unwrapped before interpolating, and the result is wrapped after. This way
		// a point between 170° and −170° reads near 180° instead of near 0°.
		Double v = s == null ? null : overlayAt(new OverlaySeries(s.freqs(), unwrapped(s.values())), freq);
		return v == null ? null : ChartKit.wrap180(v);
	}

	/** Phase in degrees, unwrapped, so interpolating between points never crosses a ±180° wrap. */
	private static double[] unwrapped(double[] deg) {
		double[] u = deg.clone();
		// Removes whole turns so each step from its neighbour stays within ±180°. For example, 170
		// then −170 gives a step of −340, which rounds to −1 turn, so the second value becomes
		// 190.
		for (int i = 1; i < u.length; i++) u[i] -= 360 * Math.round((u[i] - u[i - 1]) / 360);
		return u;
	}

	// ---- zoom menus ----

	private MenuButton dbZoomMenu() {
		MenuButton menu = new MenuButton("dB");
		menu.setFocusTraversable(false);
		addZoom(menu, "±8", 8, -8);
		addZoom(menu, "±18", 18, -18);
		addZoom(menu, "±30", 30, -30);
		// Asymmetric preset, from 12 dB above zero down to 60 dB below, a 72 dB span.
		addZoom(menu, "+12 / −60", 12, -60);
		addZoom(menu, "+30 / −60", 30, -60);
		addZoom(menu, "+30 / −120", 30, -120);
		return menu;
	}
	private void addZoom(MenuButton menu, String label, double top, double bot) {
		MenuItem item = new MenuItem(label);
		item.setOnAction(e -> state.setMagRange(top, bot));
		menu.getItems().add(item);
	}
	private MenuButton phaseZoomMenu() {
		MenuButton menu = new MenuButton("°");
		menu.setFocusTraversable(false);
		// Symmetric presets so 0° sits mid-chart. ±180 is the full wrapped axis;
		// the tighter spans are for reading ripple.
		for (double span : new double[]{180, 90, 45, 20, 10}) {
			MenuItem item = new MenuItem("±" + (int) span);
			// Symmetric, so ±45 sets top 45 and bottom −45.
			item.setOnAction(e -> { state.phaseTop.set(span); state.phaseBottom.set(-span); });
			menu.getItems().add(item);
		}
		return menu;
	}

	// ---- chrome helpers ----

	private Label sectionLabel(String text) {
		Label l = new Label(text);
		l.setStyle("-fx-font-weight: bold; -fx-text-fill: #cfd4db;");
		return l;
	}

	/** Fill a legend box with clickable series chips for both charts:
	 *  click to toggle visibility (dim + strikethrough when off) and redraw. */
	private void fillLegend(HBox box, Map<String, Boolean> visibility, List<String> names, CanvasChart chart) {
		box.getChildren().clear();
		for (String name : names) {
			// putIfAbsent keeps a user's hide/show choice across results. A series seen for the
			// first time starts visible.
			visibility.putIfAbsent(name, true);
			Color c = ChartAxes.seriesColor(name);
			Label chip = new Label("● " + name);
			chip.setStyle(chipStyle(c, visibility.get(name)));
			chip.setOnMouseClicked(e -> {
				boolean v = !visibility.get(name);
				visibility.put(name, v);
				chip.setStyle(chipStyle(c, v));
				// Only the chart that owns this legend is repainted.
				chart.redraw();
			});
			box.getChildren().add(chip);
		}
	}
	private static String chipStyle(Color c, boolean visible) {
		return "-fx-text-fill: " + ChartKit.toRgb(c) + ";"
			+ (visible ? "" : " -fx-strikethrough: true; -fx-opacity: 0.5;");
	}

	private static Region grow() {
		Region r = new Region();
		HBox.setHgrow(r, Priority.ALWAYS);
		return r;
	}
}
