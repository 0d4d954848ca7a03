package nu.jaldavel.firdesign.app;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import nu.jaldavel.firdesign.core.ArbitraryCurve;
import nu.jaldavel.firdesign.core.ArbitraryPhaseCurve;
import nu.jaldavel.firdesign.core.AutoEQ;
import nu.jaldavel.firdesign.core.AutoEQSettings;
import nu.jaldavel.firdesign.core.AutoPhase;
import nu.jaldavel.firdesign.core.AutoPhaseReport;
import nu.jaldavel.firdesign.core.AutoPhaseResult;
import nu.jaldavel.firdesign.core.AutoPhaseSettings;
import nu.jaldavel.firdesign.core.BandFit;
import nu.jaldavel.firdesign.core.BandType;
import nu.jaldavel.firdesign.core.Bank;
import nu.jaldavel.firdesign.core.DesignCheck;
import nu.jaldavel.firdesign.core.DesignSettings;
import nu.jaldavel.firdesign.core.ExpertSettings;
import nu.jaldavel.firdesign.core.FIRError;
import nu.jaldavel.firdesign.core.FilterBand;
import nu.jaldavel.firdesign.core.FilterDesign;
import nu.jaldavel.firdesign.core.Finding;
import nu.jaldavel.firdesign.core.FrequencyResponse;
import nu.jaldavel.firdesign.core.HouseCurveDesign;
import nu.jaldavel.firdesign.core.Measurement;
import nu.jaldavel.firdesign.core.MeasurementKind;
import nu.jaldavel.firdesign.core.PhaseBandFit;
import nu.jaldavel.firdesign.core.ProjectDocument;

/**
 * The observable filter-bank model and its recomputation.
 *
 * <p>Any change to bands, settings or the analysis inputs schedules a debounced recompute. Recompute runs on
 * a single background thread and publishes its result to the JavaFX thread.
 */
public class DesignModel {

    /**
     * Upper bound on the quiet delay before a recompute.
     */
    private static final long DEBOUNCE_MS = 100;

    /**
     * Latency ceiling, measured from the first edit in a burst of edits.
     */
    private static final long MAX_LATENCY_MS = 70;

    /** Start of the current edit burst, or 0 when no burst is pending. */
    private volatile long burstStartNanos = 0;

    /** Fixed bank indices written by Auto-EQ and Auto-phase. */
    public static final int AUTO_EQ_BANK_INDEX = 7;

    /**
     * Bank written by Auto-phase in BANDS mode and reset by its CURVE mode.
     */
    public static final int EXCESS_PHASE_BANK_INDEX = 6;

    /** Reference band for the level offset. */
    private static final double REF_LOW_HZ = 200.0, REF_HIGH_HZ = 2000.0;

    /**
     * Editable filter banks.
     */
    private final ObservableList<BankModel> banks = FXCollections.observableArrayList();

    private final IntegerProperty activeBankIndex = new SimpleIntegerProperty(0);
    /**
     * Selected band, resolved by identity across all banks.
     */
    private final ObjectProperty<UUID> selectedBandID = new SimpleObjectProperty<>();

    /**
     * Global design settings + a few app-level toggles.
     */
    private final ObjectProperty<DesignSettings> settings = new SimpleObjectProperty<>(DesignSettings.defaults());
    private final BooleanProperty autoCentering = new SimpleBooleanProperty(true);
    private final BooleanProperty autoWindow = new SimpleBooleanProperty(true);
    private final ObjectProperty<ExpertSettings> expert = new SimpleObjectProperty<>(ExpertSettings.defaults());

    /**
     * Latest computed result; null until first computed.
     */
    private final ReadOnlyObjectWrapper<DesignResult> result = new ReadOnlyObjectWrapper<>();

    /**
     * True between a scheduled recompute and its publish.
     */
    private final ReadOnlyBooleanWrapper computing = new ReadOnlyBooleanWrapper(false);

    /**
     * Current on-disk project path; null until first saved.
     */
    private final ObjectProperty<Path> projectPath = new SimpleObjectProperty<>();

    /**
     * Baseline document JSON + dirty flag, compared by {@link #refreshDirty()}.
     */
    private String savedJson;
    private final ReadOnlyBooleanWrapper dirty = new ReadOnlyBooleanWrapper(false);

    /**
     * Active measurement trace; null = none.
     */
    private final ObjectProperty<Measurement> measurement = new SimpleObjectProperty<>();
    /**
     * File name of the imported measurement; null when none.
     */
    private final StringProperty measurementName = new SimpleStringProperty();
    /**
     * Its path, recorded so project load can restore it; null when none.
     */
    private String measurementPath;

    /**
     * Optional second measurement overlaid for verification only, together with the prediction based on
     * {@link #verificationFilter}. Not saved.
     */
    private final ObjectProperty<Measurement> verification = new SimpleObjectProperty<>();
    /**
     * File name of the verification measurement; null when none.
     */
    private final StringProperty verificationName = new SimpleStringProperty();
    /**
     * The filter response at the moment the verification was imported; the baseline the predicted
     * verification trace is referenced to. Null when none.
     */
    private FrequencyResponse verificationFilter;

    /**
     * Magnitude correction curve; null = none. Saved while enabled.
     */
    private final ObjectProperty<ArbitraryCurve> correction = new SimpleObjectProperty<>();

    /**
     * The last Auto-EQ configuration. Saved.
     */
    private final ObjectProperty<AutoEQSettings> autoEQ = new SimpleObjectProperty<>(AutoEQSettings.defaults());

    /**
     * What Auto-EQ corrects to. Default {@link TargetMode#FLAT}.
     */
    private final ObjectProperty<TargetMode> targetMode = new SimpleObjectProperty<>(TargetMode.FLAT);

    /**
     * The custom house-curve design, used while the target is Custom.
     */
    private final ObjectProperty<HouseCurveDesign> houseCurveDesign = new SimpleObjectProperty<>(HouseCurveDesign.defaults());

    /**
     * An imported curve used as the target; null = none.
     */
    private final ObjectProperty<ArbitraryCurve> importedHouseCurve = new SimpleObjectProperty<>();

    /**
     * Display smoothing for the measured and verification traces, in octave fractions — 0 = off.
     * Display-only: corrections are computed from the raw measurement.
     */
    private final DoubleProperty displaySmoothing = new SimpleDoubleProperty(0.0);

    /**
     * How the Auto-EQ correction is applied — as a correction curve or as bands in the Auto-EQ bank.
     */
    private final ObjectProperty<ApplyMode> applyMode = new SimpleObjectProperty<>(ApplyMode.CURVE);

    /**
     * How many bands the fit may use when {@link #applyMode} is {@link ApplyMode#BANDS}.
     */
    private final IntegerProperty bandCount = new SimpleIntegerProperty(12);

    /**
     * When running Auto-EQ, derive the level offset from the measurement automatically.
     */
    private final BooleanProperty autogain = new SimpleBooleanProperty(true);

    /**
     * The most recent failure, for the UI to show; null when none. Display-only.
     */
    private final StringProperty errorMessage = new SimpleStringProperty();

    /**
     * Summary of the most recent Auto-EQ run (point or band count), or null. Display-only.
     */
    private final StringProperty fitInfo = new SimpleStringProperty();

    /**
     * Phase-correction curve; null = none. Saved while enabled.
     */
    private final ObjectProperty<ArbitraryPhaseCurve> phaseCorrection = new SimpleObjectProperty<>();

    /**
     * Last-used Auto-phase settings. Saved.
     */
    private final ObjectProperty<AutoPhaseSettings> autoPhase = new SimpleObjectProperty<>(AutoPhaseSettings.defaults());

    /**
     * Apply mode for the Auto-phase result; defaults to CURVE.
     */
    private final ObjectProperty<ApplyMode> phaseApplyMode = new SimpleObjectProperty<>(ApplyMode.CURVE);

    /**
     * How many bands the phase fit may use; default 8.
     */
    private final IntegerProperty phaseBandCount = new SimpleIntegerProperty(8);

    /**
     * The last Auto-phase {@link AutoPhaseReport}, or null. Not saved.
     */
    private final ObjectProperty<AutoPhaseReport> autoPhaseReport = new SimpleObjectProperty<>();

    /**
     * Summary of the most recent Auto-phase run (point or band count), or null. Display-only.
     */
    private final StringProperty phaseFitInfo = new SimpleStringProperty();

    // ---- debounced recompute plumbing ----
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "firdesign-recompute");
        // A daemon thread, so a pending compute never keeps the JVM from exiting.
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> pending;
    /**
     * Kept as one field because detach must pass the same instance to removeListener that attach
     * added.
     */
    private final InvalidationListener recomputeListener = obs -> scheduleRecompute();

    public DesignModel() {
        // Bank list replacement: detach from dropped banks, attach to new ones, then recompute.
        banks.addListener((ListChangeListener<BankModel>) c -> {
            while (c.next()) {
                c.getRemoved().forEach(this::detach);
                c.getAddedSubList().forEach(this::attach);
            }
            scheduleRecompute();
        });
        // Global observables.
        settings.addListener((obs, old, neu) -> scheduleRecompute());
        autoCentering.addListener((obs, old, neu) -> scheduleRecompute());
        autoWindow.addListener((obs, old, neu) -> scheduleRecompute());
        expert.addListener((obs, old, neu) -> scheduleRecompute());
        // Analysis-layer observables.
        for (Observable o : new Observable[]{measurement, verification, correction, autoEQ, targetMode, houseCurveDesign,
                importedHouseCurve, displaySmoothing, phaseCorrection}) {
            o.addListener(recomputeListener);
        }
        // Every published result re-checks the dirty flag.
        result.addListener((obs, old, neu) -> {
            if (!dirty.get()) refreshDirty(); // clean → dirty needs the compare; already-dirty stays dirty
        });
        // Undo history.
        history = new DesignHistory(this);
    }

    // ---- banks & selection ----

    public ObservableList<BankModel> banks() {
        return banks;
    }

    public IntegerProperty activeBankIndexProperty() {
        return activeBankIndex;
    }

    public BankModel activeBank() {
        int i = activeBankIndex.get();
        // Out-of-range indices, including -1 after loading an empty bank list, give null.
        return (i >= 0 && i < banks.size()) ? banks.get(i) : null;
    }

    public ObjectProperty<UUID> selectedBandIDProperty() {
        return selectedBandID;
    }

    /**
     * The selected band, resolved by identity across ALL banks (null if none/removed).
     */
    public BandModel selectedBand() {
        UUID id = selectedBandID.get();
        // A null id, or one whose band has since been removed, resolves to null.
        if (id == null) return null;
        for (BankModel bank : banks) {
            for (BandModel b : bank.bands()) {
                if (b.id().equals(id)) return b;
            }
        }
        return null;
    }

    // ---- global settings / results ----

    /**
     * The bank holding {@code bandID}, resolved by identity (null if not found).
     */
    public BankModel bankOf(UUID bandID) {
        for (BankModel bank : banks) {
            for (BandModel b : bank.bands()) {
                // A null bandID matches no band, so the result is null.
                if (b.id().equals(bandID)) return bank;
            }
        }
        return null;
    }

    public ObjectProperty<DesignSettings> settingsProperty() {
        return settings;
    }

    public DesignSettings settings() {
        return settings.get();
    }

    public void setSettings(DesignSettings s) {
        settings.set(s);
    }

    public BooleanProperty autoCenteringProperty() {
        return autoCentering;
    }

    public boolean autoCentering() {
        return autoCentering.get();
    }

    public void setAutoCentering(boolean v) {
        autoCentering.set(v);
    }

    public BooleanProperty autoWindowProperty() {
        return autoWindow;
    }

    public boolean autoWindow() {
        return autoWindow.get();
    }

    public void setAutoWindow(boolean v) {
        autoWindow.set(v);
    }

    public ObjectProperty<ExpertSettings> expertProperty() {
        return expert;
    }

    public ExpertSettings expert() {
        return expert.get();
    }

    public void setExpert(ExpertSettings v) {
        expert.set(v);
    }

    public ReadOnlyObjectProperty<DesignResult> resultProperty() {
        return result.getReadOnlyProperty();
    }

    public DesignResult result() {
        return result.get();
    }

    public ReadOnlyBooleanProperty computingProperty() {
        return computing.getReadOnlyProperty();
    }

    // ---- measurement trace ----

    public ObjectProperty<Measurement> measurementProperty() {
        return measurement;
    }

    public Measurement measurement() {
        return measurement.get();
    }

    public ReadOnlyStringProperty measurementNameProperty() {
        return measurementName;
    }

    // ---- verification trace ----

    public ObjectProperty<Measurement> verificationProperty() {
        return verification;
    }

    public Measurement verification() {
        return verification.get();
    }

    public ReadOnlyStringProperty verificationNameProperty() {
        return verificationName;
    }

    // ---- correction & Auto-EQ ----

    public ObjectProperty<ArbitraryCurve> correctionProperty() {
        return correction;
    }

    public ArbitraryCurve correction() {
        return correction.get();
    }

    /**
     * The last Auto-EQ configuration.
     */
    public ObjectProperty<AutoEQSettings> autoEQProperty() {
        return autoEQ;
    }

    public AutoEQSettings autoEQ() {
        return autoEQ.get();
    }

    public void setAutoEQ(AutoEQSettings s) {
        autoEQ.set(s);
    }

    public ObjectProperty<TargetMode> targetModeProperty() {
        return targetMode;
    }

    public ObjectProperty<HouseCurveDesign> houseCurveDesignProperty() {
        return houseCurveDesign;
    }

    public ObjectProperty<ArbitraryCurve> importedHouseCurveProperty() {
        return importedHouseCurve;
    }

    public DoubleProperty displaySmoothingProperty() {
        return displaySmoothing;
    }

    public ObjectProperty<ApplyMode> applyModeProperty() {
        return applyMode;
    }

    public IntegerProperty bandCountProperty() {
        return bandCount;
    }

    public BooleanProperty autogainProperty() {
        return autogain;
    }

    public StringProperty errorMessageProperty() {
        return errorMessage;
    }

    public ReadOnlyStringProperty fitInfoProperty() {
        return fitInfo;
    }

    // ---- phase correction ----

    public ObjectProperty<ArbitraryPhaseCurve> phaseCorrectionProperty() {
        return phaseCorrection;
    }

    public ArbitraryPhaseCurve phaseCorrection() {
        return phaseCorrection.get();
    }

    public ObjectProperty<AutoPhaseSettings> autoPhaseProperty() {
        return autoPhase;
    }

    public AutoPhaseSettings autoPhase() {
        return autoPhase.get();
    }

    public void setAutoPhase(AutoPhaseSettings s) {
        autoPhase.set(s);
    }

    public ObjectProperty<ApplyMode> phaseApplyModeProperty() {
        return phaseApplyMode;
    }

    public IntegerProperty phaseBandCountProperty() {
        return phaseBandCount;
    }

    public ObjectProperty<AutoPhaseReport> autoPhaseReportProperty() {
        return autoPhaseReport;
    }

    public ReadOnlyStringProperty phaseFitInfoProperty() {
        return phaseFitInfo;
    }

    // ---------------------------------------------------------------------------------------------
    // Recompute
    // ---------------------------------------------------------------------------------------------

    /**
     * Each change cancels the pending compute and schedules a new one. The delay is at most
     * {@link #DEBOUNCE_MS} and shrinks as the current burst of edits ages, so a burst publishes within
     * about {@link #MAX_LATENCY_MS} of its first edit.
     */
    private void scheduleRecompute() {
        // History is null while the constructor runs, and suppressHistory is set during restore
        // and load, so those changes are not recorded as undo steps.
        if (history != null && !suppressHistory) history.noteChange();
        long now = System.nanoTime();
        if (burstStartNanos == 0) burstStartNanos = now;
        long elapsedMs = (now - burstStartNanos) / 1_000_000L;
        // With these constants MAX_LATENCY_MS binds before DEBOUNCE_MS: the first edit of a burst
        // waits min(100, 70 - 0) = 70 ms, an edit 30 ms into the burst waits 40 ms, and any edit
        // 70 ms or more into it runs at once (max(0, negative) = 0).
        long delay = Math.max(0, Math.min(DEBOUNCE_MS, MAX_LATENCY_MS - elapsedMs));
        // cancel(false) drops a compute that hasn't started but lets one already running finish,
        // so that older result can still publish just before the newer one.
        if (pending != null) pending.cancel(false);
        computing.set(true);
        // Inputs are captured here, on the caller's thread, at scheduling time; a compute
        // therefore sees the model as it was at the last edit, never a half-applied later state.
        final Inputs in = snapshotInputs();
        pending = scheduler.schedule(() -> safePublish(in), delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the scheduler thread. No throw escapes into the executor; every failure of compute lands in
     * the error message.
     */
    private void safePublish(Inputs in) {
        // Cleared before computing, so an edit that arrives while this compute runs opens a new
        // latency window. Written here on the scheduler thread and read on the FX thread, hence
        // volatile.
        burstStartNanos = 0; // burst closed: the next edit starts a fresh latency window
        try {
            publish(computeResult(in));
        } catch (Throwable t) {
            reportComputeFailure(t);
        }
    }

    /**
     * Recompute synchronously on the caller's thread and publish immediately. A failure lands in
     * {@link #errorMessage} instead of propagating.
     */
    public void recomputeNow() {
        try {
            // Runs on the caller's thread. A scheduled compute still pending is not cancelled and
            // will publish after this one.
            result.set(computeResult(snapshotInputs()));
        } catch (Throwable t) {
            errorMessage.set("The design couldn't be recomputed: " + shortMessage(t));
        } finally {
            // Cleared even when a scheduled compute is still pending.
            computing.set(false);
        }
    }

    /**
     * Recompute against {@code in}. Pure given the inputs.
     */
    DesignResult computeResult(Inputs in) {
        return compute(in);
    }

    /**
     * Immutable inputs captured on the FX thread, then computed off-thread.
     */
    private Inputs snapshotInputs() {
        return new Inputs(snapshotBands(), settings.get(), correction.get(), phaseCorrection.get(),
                measurement.get(), autoEQ.get(), autoPhase.get(), displaySmoothing.get(),
                targetCurve(), verification.get(), verificationFilter, autoCentering.get(), autoWindow.get(),
                expert.get());
    }

    /**
     * Full recompute. {@code ideal} is the designed response lifted by the global gain; {@code filter} is the
     * response of the actual impulse. The measured, corrected and verification traces are all shifted by the
     * measured trace's reference level and {@code autoEQ.levelOffsetDB}.
     */
    private static DesignResult compute(Inputs in) {
        ArbitraryCurve corr = in.correction;
        ArbitraryPhaseCurve phaseCorr = in.phaseCorrection;
        DesignSettings s = in.settings;
        // The window is chosen first, so auto-centering below works against the settings that
        // already hold it.
        if (in.autoWindow) {
            s = s.withWindow(FilterDesign.autoWindow(in.bands, in.expert.autoWindowSteepOrder()));
        }
        if (in.autoCentering) {
            s = s.withCentering(FilterDesign.autoCentering(in.bands, corr, phaseCorr, s, in.expert.autoCenteringToleranceDB()));
        }
        // Ideal response plus the global gain; filter is the exact impulse's response.
        FrequencyResponse raw = FilterDesign.response(in.bands, corr, phaseCorr, s);
        // Cloned so the gain is added to a separate array, not to the one magnitudeDB() returned.
        double[] idealMag = raw.magnitudeDB().clone();
        for (int i = 0; i < idealMag.length; i++) idealMag[i] += s.gainDB();
        FrequencyResponse ideal = new FrequencyResponse(raw.frequencies(), idealMag, raw.phaseDegrees());
        float[] impulse = FilterDesign.impulse(in.bands, corr, phaseCorr, s);
        FrequencyResponse filter = FilterDesign.responseOfImpulse(impulse, s);

        OverlaySeries meas = null, measPhase = null, res = null, resPhase = null;
        OverlaySeries verif = null, verifPhase = null, resVerif = null, resVerifPhase = null;
        if (in.measurement != null) {
            // Smoothing affects only the drawn traces; DesignCheck below still receives the
            // unsmoothed in.measurement.
            Measurement m = in.displaySmoothing > 0 ? in.measurement.smoothed(in.displaySmoothing) : in.measurement;
            double[] f = m.frequencies(), spl = m.splDB(), phase = m.phaseDegrees();
            double ref = referenceLevel(f, spl);
            double offset = in.autoEQ.levelOffsetDB();
            double[] ff = filter.frequencies(), fg = filter.magnitudeDB(), fp = filter.phaseDegrees();
            double[] mv = translated(spl, ref, offset);
            double[] rv = new double[f.length];
            for (int i = 0; i < f.length; i++) {
                // The filter response lives on a uniform linear grid; interpolate it at the measured frequency.
                rv[i] = mv[i] + sampleUniform(ff, fg, f[i]);
            }
            meas = new OverlaySeries(f.clone(), mv);
            res = new OverlaySeries(f.clone(), rv);
            if (phase != null) {
                double[] rp = new double[f.length];
                // The phase array is indexed by the frequency index, so it must be as long as the
                // frequency array.
                for (int i = 0; i < f.length; i++) rp[i] = phase[i] + sampleUniform(ff, fp, f[i]);
                measPhase = new OverlaySeries(f.clone(), phase.clone());
                resPhase = new OverlaySeries(f.clone(), rp);
            }
            // Verification: its trace shifted like the measurement, plus the filter's change since it was
            // imported (no change when no import-time filter was recorded).
            if (in.verification != null) {
                Measurement vm = in.displaySmoothing > 0 ? in.verification.smoothed(in.displaySmoothing) : in.verification;
                double[] vf = vm.frequencies(), vspl = vm.splDB(), vphase = vm.phaseDegrees();
                FrequencyResponse f0 = in.verificationFilter;
                // Shifted by the main measurement's reference level, not by the verification's
                // own, so both traces share one vertical alignment.
                double[] vOff = translated(vspl, ref, offset);
                double[] vr = new double[vf.length];
                for (int i = 0; i < vf.length; i++) {
                    double dImport = f0 == null ? 0
                            : sampleUniform(ff, fg, vf[i]) - sampleUniform(f0.frequencies(), f0.magnitudeDB(), vf[i]);
                    vr[i] = vOff[i] + dImport;
                }
                verif = new OverlaySeries(vf.clone(), vOff);
                resVerif = new OverlaySeries(vf.clone(), vr);
                if (vphase != null) {
                    double[] vrp = new double[vf.length];
                    for (int i = 0; i < vf.length; i++) {
                        double dPhase = f0 == null ? 0
                                : sampleUniform(ff, fp, vf[i]) - sampleUniform(f0.frequencies(), f0.phaseDegrees(), vf[i]);
                        vrp[i] = vphase[i] + dPhase;
                    }
                    verifPhase = new OverlaySeries(vf.clone(), vphase.clone());
                    resVerifPhase = new OverlaySeries(vf.clone(), vrp);
                }
            }
        }
        // The correction curve, overlaid as-is (not shifted with the measurement).
        OverlaySeries corrMag = null;
        if (corr != null && corr.enabled() && corr.frequencies().length > 0) {
            corrMag = new OverlaySeries(corr.frequencies().clone(), corr.gainsDB().clone());
        }
        // The house target is centered on its own reference level and is not shifted by
        // levelOffsetDB like the measured traces.
        OverlaySeries auditionedTarget = houseOverlay(in.houseTarget);
        OverlaySeries phaseCorrDeg = (phaseCorr != null && phaseCorr.enabled() && phaseCorr.frequencies().length > 0)
                ? new OverlaySeries(phaseCorr.frequencies().clone(), phaseCorr.degrees().clone()) : null;
        List<Finding> findings = DesignCheck.analyze(in.bands, corr, phaseCorr, s,
                impulse, filter, ideal, in.measurement, in.autoEQ, in.autoPhase);
        return new DesignResult(ideal, filter, impulse, s, meas, measPhase, corrMag, auditionedTarget, res, resPhase,
                verif, verifPhase, resVerif, resVerifPhase, phaseCorrDeg, findings);
    }

    /** Linear interpolation on a uniform frequency grid starting at 0 Hz, clamped at the ends. */
    private static double sampleUniform(double[] freqs, double[] vals, double f) {
        // A grid of fewer than two points has no spacing; return its only value, or 0 when empty.
        if (freqs.length < 2) return vals.length > 0 ? vals[0] : 0;
        double binHz = freqs[1] - freqs[0];
        // Assumes the grid starts at 0 Hz with constant spacing taken from the first two points.
        // With 10 Hz bins, f = 25 Hz gives idx 2.5 and the mean of vals[2] and vals[3].
        double idx = f / binHz;
        int i0 = (int) Math.floor(idx);
        if (i0 < 0) return vals[0];
        // Frequencies at or beyond the last grid point take the last value, and negative ones take
        // the first; nothing is extrapolated.
        if (i0 >= vals.length - 1) return vals[vals.length - 1];
        double t = idx - i0;
        return vals[i0] * (1 - t) + vals[i0 + 1] * t;
    }

    /**
     * Average level over {@link #REF_LOW_HZ}–{@link #REF_HIGH_HZ} (inclusive); the plain mean when no point
     * falls in that band.
     */
    private static double referenceLevel(double[] freqs, double[] splDB) {
        double sum = 0;
        int n = 0;
        for (int i = 0; i < freqs.length; i++) {
            // Both band edges are inclusive. Points at 100, 500, 1000 and 3000 Hz with 70, 80, 84
            // and 90 dB give (80 + 84) / 2 = 82 dB.
            if (freqs[i] >= REF_LOW_HZ && freqs[i] <= REF_HIGH_HZ) {
                sum += splDB[i];
                n++;
            }
        }
        if (n == 0) {
            // Trace entirely outside the reference band: fall back to the mean of all points.
            for (double v : splDB) sum += v;
            n = splDB.length;
        }
        // An empty trace has a reference level of 0.
        return n > 0 ? sum / n : 0;
    }

    /**
     * Shift a trace so its reference level {@code ref} lands on {@code levelOffsetDB}.
     */
    private static double[] translated(double[] splDB, double ref, double levelOffsetDB) {
        double[] out = new double[splDB.length];
        // With spl 82 dB, ref 82 dB and an offset of -6 dB, the point lands at -6 dB.
        for (int i = 0; i < splDB.length; i++) out[i] = splDB[i] - ref + levelOffsetDB;
        return out;
    }

    /**
     * The house-curve overlay: the target magnitude centered on its own 200–2000 Hz average, or null when
     * there is no target.
     */
    private static OverlaySeries houseOverlay(ArbitraryCurve target) {
        if (target == null || target.frequencies().length == 0) return null;
        double[] f = target.frequencies(), g = target.gainsDB();
        double ref = referenceLevel(f, g);
        double[] centered = new double[g.length];
        for (int i = 0; i < g.length; i++) centered[i] = g[i] - ref;
        return new OverlaySeries(f.clone(), centered);
    }

    /**
     * Publish a result on the FX thread, or directly when the toolkit isn't running. Does nothing once the
     * scheduler is shut down.
     */
    void publish(DesignResult r) {
        // After shutdown nothing is published, so a compute finishing late cannot touch the model.
        if (scheduler.isShutdown()) return;
        // result and computing change together, on one thread, so a listener never sees a new
        // result while computing is still true.
        Runnable apply = () -> {
            result.set(r);
            computing.set(false);
        };
        try {
            // Platform.runLater throws IllegalStateException when the JavaFX toolkit isn't
            // running; the update then runs directly on the scheduler thread.
            Platform.runLater(apply);
        } catch (IllegalStateException toolkitNotRunning) {
            apply.run();
        }
    }

    /**
     * Report a compute failure in {@link #errorMessage} on the FX thread, or directly when the toolkit isn't
     * running. Does nothing once the scheduler is shut down.
     */
    private void reportComputeFailure(Throwable t) {
        if (scheduler.isShutdown()) return;
        Runnable apply = () -> {
            errorMessage.set("The design couldn't be recomputed: " + shortMessage(t));
            computing.set(false);
        };
        try {
            Platform.runLater(apply);
        } catch (IllegalStateException toolkitNotRunning) {
            apply.run();
        }
    }

    /** Human-readable compute failure rendering; degenerate exceptions still say something. */
    private static String shortMessage(Throwable t) {
        String m = t.getMessage();
        // A null or blank message falls back to the class name, for example
        // "NullPointerException".
        return m == null || m.isBlank() ? t.getClass().getSimpleName() : m;
    }

    /**
     * All enabled bands from non-bypassed banks.
     */
    private List<FilterBand> snapshotBands() {
        List<FilterBand> out = new ArrayList<>();
        for (BankModel bank : banks) {
            // Bypassed banks and disabled bands are left out; the rest are kept in bank order,
            // then band order.
            if (bank.bypassed.get()) continue;
            for (BandModel b : bank.bands()) if (b.enabled.get()) out.add(b.toCore());
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Observer wiring
    // ---------------------------------------------------------------------------------------------

    private void attach(BankModel bank) {
        // Only the bands present now get the listener; a band object added to the bank later is
        // not observed.
        bank.bypassed.addListener(recomputeListener);
        for (BandModel b : bank.bands()) {
            for (Observable o : b.observables()) o.addListener(recomputeListener);
        }
    }

    private void detach(BankModel bank) {
        bank.bypassed.removeListener(recomputeListener);
        for (BandModel b : bank.bands()) {
            for (Observable o : b.observables()) o.removeListener(recomputeListener);
        }
    }

    /**
     * The target curve for the active {@link TargetMode}; null for flat. Drawn as the house-curve overlay.
     */
    private ArbitraryCurve targetCurve() {
        // The switch covers every TargetMode, and a null targetMode makes it throw, so the
        // property must never be set to null.
        return switch (targetMode.get()) {
            case FLAT -> null;
            case SLOPE -> slopeCurve(autoEQ.get().targetSlopeDBPerOctave());
            case CUSTOM -> {
                HouseCurveDesign d = houseCurveDesign.get();
                yield d == null ? null : d.curve();
            }
            case IMPORTED -> importedHouseCurve.get();
        };
    }

    /**
     * A straight log-frequency line carrying {@code slopeDBPerOctave}, anchored 0 dB at 1 kHz.
     */
    private static ArbitraryCurve slopeCurve(double slopeDBPerOctave) {
        int n = 96;
        double[] f = new double[n], g = new double[n];
        for (int i = 0; i < n; i++) {
            // i = 0 gives 10 Hz and i = 95 gives 10 * 2400 = 24 kHz, spaced evenly on a log axis.
            f[i] = 10 * Math.pow(2400, (double) i / (n - 1)); // 10 Hz → 24 kHz, log-spaced
            // Gain is the slope times octaves from 1 kHz: at -1 dB/octave, 2 kHz is -1 dB and 10
            // Hz, about 6.64 octaves below 1 kHz, is about +6.64 dB.
            g[i] = slopeDBPerOctave * (Math.log(f[i] / 1000) / Math.log(2));
        }
        return new ArbitraryCurve(f, g, true);
    }

    /**
     * The stored {@link #autoEQ} settings reconciled to the active {@link TargetMode}: Flat and Slope clear
     * the house curve (Flat also the slope), Custom and Imported set it.
     */
    private AutoEQSettings autoEQWithTarget() {
        AutoEQSettings s = autoEQ.get();
        return switch (targetMode.get()) {
            // Flat also zeroes the slope, so a slope stored for Slope mode has no effect while
            // Flat is active.
            case FLAT -> s.withHouseCurve(null).withTargetSlopeDBPerOctave(0);
            case SLOPE -> s.withHouseCurve(null);
            case CUSTOM -> s.withHouseCurve(houseCurveDesign.get() == null ? null : houseCurveDesign.get().curve());
            case IMPORTED -> s.withHouseCurve(importedHouseCurve.get());
        };
    }

    /**
     * Shift the gain so the filter response's peak sits at 0 dB.
     */
    public void normalizeGain() {
        // Uses the last published result, which may predate a recompute still pending. A peak of
        // 3.2 dB with a gain of 0 dB sets the gain to -3.2 dB.
        double peak = filterPeakDb();
        if (Double.isFinite(peak)) setSettings(settings().withGainDB(settings().gainDB() - peak));
    }

    /**
     * Peak of the current filter magnitude in dB, or {@link Double#NEGATIVE_INFINITY} if none.
     */
    public double filterPeakDb() {
        DesignResult r = result.get();
        if (r == null) return Double.NEGATIVE_INFINITY;
        double peak = Double.NEGATIVE_INFINITY;
        // An empty magnitude array leaves the peak at negative infinity, which normalizeGain
        // skips.
        for (double v : r.filter().magnitudeDB()) peak = Math.max(peak, v);
        return peak;
    }

    /**
     * Import a measurement as the active trace (replaces any previous). Reports a failure in
     * {@link #errorMessage} and leaves the existing trace untouched.
     */
    public void importMeasurement(Path path) {
        errorMessage.set(null);
        try {
            Measurement m = Measurement.load(path);
            if (m.kind() == MeasurementKind.IMPEDANCE) {
                // Auto-EQ needs an SPL trace; an impedance trace is rejected.
                errorMessage.set("That FRD looks like an impedance trace, not an SPL measurement"
                        + " — Auto-EQ needs an SPL measurement.");
                return;
            }
            // Set only after a successful load that isn't an impedance trace, so any failure
            // leaves the previous trace, name and path in place.
            measurement.set(m);
            measurementName.set(path.getFileName().toString());
            measurementPath = path.toAbsolutePath().toString();
        } catch (FIRError e) {
            errorMessage.set("Couldn't read the measurement: "
                    + (e.detail() != null ? e.detail() : path.getFileName()));
        }
    }

    public void removeMeasurement() {
        measurement.set(null);
        measurementName.set(null);
        measurementPath = null;
    }

    /**
     * Import a second measurement to verify the designed filter against.
     */
    public void importVerification(Path path) {
        errorMessage.set(null);
        try {
            Measurement m = Measurement.load(path);
            if (m.kind() == MeasurementKind.IMPEDANCE) {
                errorMessage.set("That FRD looks like an impedance trace, not an SPL measurement.");
                return;
            }
            setVerification(m, path.getFileName().toString());
        } catch (FIRError e) {
            errorMessage.set("Couldn't read the verification: "
                    + (e.detail() != null ? e.detail() : path.getFileName()));
        }
    }

    /**
     * Install the verification and record the current filter as the baseline its prediction references.
     */
    void setVerification(Measurement m, String name) {
        // The baseline is the last published result, which lags behind any recompute still
        // pending.
        DesignResult current = result.get();
        // Set before verification.set below, because that set schedules the recompute and
        // snapshots verificationFilter at that moment.
        verificationFilter = current != null ? current.filter() : null;
        verificationName.set(name);
        verification.set(m);
    }

    public void removeVerification() {
        verification.set(null);
        verificationName.set(null);
        verificationFilter = null;
    }

    /**
     * Run Auto-EQ against the active measurement. With {@link #autogain} on, the level offset is derived from
     * the measurement first. In curve mode the result becomes {@link #correction} and the Auto-EQ bank is
     * cleared; in bands mode it is fitted into the Auto-EQ bank and the correction curve is cleared.
     */
    public void runAutoEQ() {
        Measurement m = measurement.get();
        if (m == null) {
            errorMessage.set("Import a measurement before running Auto-EQ.");
            return;
        }
        if (m.kind() == MeasurementKind.IMPEDANCE) return; // defensive — already rejected at import
        errorMessage.set(null);
        AutoEQSettings s = autoEQWithTarget();
        if (autogain.get()) {
            // Offset between the measured reference level and Auto-EQ's no-boost reference.
            double offset = referenceLevel(m.frequencies(), m.splDB()) - AutoEQ.noBoostReferenceDB(m, s);
            s = s.withLevelOffsetDB(offset);
        }
        // Stores the settings reconciled to the target mode, with the derived offset, so the
        // overlays and saved project use the same values as this run.
        autoEQ.set(s);
        // With autogain this equals AutoEQ.noBoostReferenceDB, because offset = ref - noBoost. For
        // ref 82 dB and noBoost 79 dB the offset is 3 dB and referenceDB is 79 dB. Without
        // autogain it is null.
        Double referenceDB = autogain.get() ? referenceLevel(m.frequencies(), m.splDB()) - s.levelOffsetDB() : null;
        ArbitraryCurve corr = AutoEQ.correction(m, s, referenceDB);
        if (applyMode.get() == ApplyMode.CURVE) {
            clearAutoEQBands();
            correction.set(corr);
            fitInfo.set(String.format("Correction curve: %d points", corr.frequencies().length));
        } else {
            // The band count is floored at 1; a count of 0 or less still fits one band.
            List<FilterBand> fit = BandFit.fit(corr, Math.max(1, bandCount.get()),
                    s.rangeLow(), s.rangeHigh(), 0.5, expert.get().autoMaxQ());
            writeAutoEQBands(fit);
            correction.set(null);
            fitInfo.set(String.format("Fitted %d band%s", fit.size(), fit.size() == 1 ? "" : "s"));
        }
    }

    /**
     * Remove the correction curve and its summary.
     */
    public void clearCorrection() {
        correction.set(null);
        fitInfo.set(null);
    }

    /**
     * Run Auto-phase against the active measurement, which must carry phase data. CURVE mode sets
     * {@link #phaseCorrection} and clears the excess-phase bank; BANDS mode fits the curve into that bank and
     * clears {@link #phaseCorrection}.
     */
    public void runAutoPhase() {
        Measurement m = measurement.get();
        if (m == null || m.phaseDegrees() == null) {
            errorMessage.set("Auto-phase needs a measurement with phase data.");
            return;
        }
        errorMessage.set(null);
        // This local result shadows the result field; here it is the Auto-phase outcome and may be
        // null.
        AutoPhaseResult result = AutoPhase.analyze(m, autoPhase.get());
        autoPhaseReport.set(result != null ? result.report() : null);
        ArbitraryPhaseCurve curve = result != null ? result.curve() : null;
        if (phaseApplyMode.get() == ApplyMode.CURVE) {
            clearBankBands(EXCESS_PHASE_BANK_INDEX);
            phaseCorrection.set(curve);
            phaseFitInfo.set(curve == null ? "No correction produced." : String.format("Phase correction: %d points", curve.frequencies().length));
        } else {
            // A null curve fits no bands, so every slot in the bank is parked and the bank is
            // still un-bypassed.
            List<FilterBand> fit = curve == null ? List.of()
                    : PhaseBandFit.fit(curve, Math.max(1, phaseBandCount.get()), autoPhase.get().rangeLow(),
                    autoPhase.get().rangeHigh());
            writeBankBands(EXCESS_PHASE_BANK_INDEX, fit);
            phaseCorrection.set(null);
            phaseFitInfo.set(String.format("Fitted %d phase band%s", fit.size(), fit.size() == 1 ? "" : "s"));
        }
    }

    /**
     * Remove the phase-correction curve and its summary.
     */
    public void clearPhaseCorrection() {
        phaseCorrection.set(null);
        phaseFitInfo.set(null);
    }

    /**
     * Apply a built-in house-curve preset: replace the custom design and point the target at Custom.
     */
    public void applyHouseCurvePreset(HouseCurvePreset preset) {
        houseCurveDesign.set(preset.design());
        targetMode.set(TargetMode.CUSTOM);
    }

    /**
     * Import a house curve as the Auto-EQ target from a measurement file, taken as measured. Replaces any
     * previous imported curve and points the target at it.
     */
    public void importHouseCurve(Path path) {
        errorMessage.set(null);
        try {
            Measurement m = Measurement.load(path);
            // The trace is used as the target exactly as measured, with no shift or smoothing.
            importedHouseCurve.set(new ArbitraryCurve(m.frequencies(), m.splDB(), true));
            targetMode.set(TargetMode.IMPORTED);
        } catch (FIRError e) {
            errorMessage.set("Couldn't read the house curve: "
                    + (e.detail() != null ? e.detail() : path.getFileName()));
        }
    }

    /**
     * Remove the imported house curve; falls back to the flat reference if it was the active source.
     */
    public void removeHouseCurve() {
        importedHouseCurve.set(null);
        // The target falls back to Flat only when Imported was active; any other mode stays as it
        // was.
        if (targetMode.get() == TargetMode.IMPORTED) targetMode.set(TargetMode.FLAT);
    }

    /**
     * Reset and bypass the bank at {@link #AUTO_EQ_BANK_INDEX}.
     */
    private void clearAutoEQBands() {
        clearBankBands(AUTO_EQ_BANK_INDEX);
    }

    private void writeAutoEQBands(List<FilterBand> fit) {
        writeBankBands(AUTO_EQ_BANK_INDEX, fit);
    }

    /**
     * Reset a writable band bank (Auto-EQ or excess-phase) and bypass it. A later band fit into the same bank
     * un-bypasses it.
     */
    private void clearBankBands(int bankIndex) {
        // Does nothing when the bank list has no slot at bankIndex.
        if (bankIndex >= banks.size()) return;
        BankModel bank = banks.get(bankIndex);
        bank.resetBands();
        bank.bypassed.set(true);
    }

    /**
     * Bands-mode write of a writable bank: the first {@code fit.size()} slots get the fitted bands; the rest
     * are parked and disabled. The bank is un-bypassed; the bank list itself is never replaced.
     */
    private void writeBankBands(int bankIndex, List<FilterBand> fit) {
        // Does nothing when the bank list has no slot at bankIndex.
        if (bankIndex >= banks.size()) return;
        BankModel bank = banks.get(bankIndex);
        List<BandModel> slots = bank.bands();
        // The loop runs over the bank's existing slots, so fitted bands beyond the slot count are
        // dropped and no band objects are added or replaced.
        for (int i = 0; i < slots.size(); i++) {
            BandModel slot = slots.get(i);
            if (i < fit.size()) {
                FilterBand b = fit.get(i);
                slot.type.set(b.type());
                slot.frequency.set(b.frequency());
                slot.gainDB.set(b.gainDB());
                slot.q.set(b.q());
                slot.family.set(b.family());
                slot.order.set(b.order());
                slot.phaseDegrees.set(b.phaseDegrees());
                slot.enabled.set(b.enabled());
            } else {
                // Parking leaves family, order and phaseDegrees at their previous values; the slot
                // is disabled, so they don't enter the design.
                slot.type.set(BandType.PEAK);
                slot.frequency.set(1000);
                slot.gainDB.set(0);
                slot.q.set(1.0);
                slot.enabled.set(false); // park at 1 kHz, 0 dB, disabled
            }
        }
        bank.bypassed.set(false);
    }

    // ---------------------------------------------------------------------------------------------
    // Undo — snapshot capture/restore and document assembly (coalescing engine lives in DesignHistory)
    // ---------------------------------------------------------------------------------------------

    private final DesignHistory history;
    /**
     * Restore in progress — model changes are not noted in the history.
     */
    private boolean suppressHistory = false;

    public DesignHistory history() {
        return history;
    }

    /**
     * Immutable capture of the undoable model state (values only).
     */
    DesignSnapshot captureSnapshot() {
        List<Bank> bankStates = new ArrayList<>(banks.size());
        for (BankModel b : banks) bankStates.add(b.toCore());
        return new DesignSnapshot(bankStates, settings.get(), autoCentering.get(), autoWindow.get(), expert.get(), correction.get(),
                phaseCorrection.get(), autoEQ.get(), autoPhase.get(), targetMode.get(), houseCurveDesign.get(),
                importedHouseCurve.get(), displaySmoothing.get(), measurement.get(), measurementName.get(), measurementPath);
    }

    /**
     * Apply a snapshot. Band values are written onto the existing bank and band objects rather than
     * rebuilding them; only as many banks and bands as both sides have are touched. The verification is left
     * as is. History notes are suppressed while restoring.
     */
    void restoreSnapshot(DesignSnapshot s) {
        // The previous flag is saved and put back rather than cleared, so nested suppressed
        // sections, such as newProject calling loadDocument, stay suppressed until the outermost
        // one ends.
        boolean prev = suppressHistory;
        suppressHistory = true;
        try {
            // Extra banks on either side are ignored: surplus snapshot banks are dropped and
            // surplus live banks keep their current values.
            int n = Math.min(banks.size(), s.banks().size());
            for (int i = 0; i < n; i++) applyBank(banks.get(i), s.banks().get(i));
            // Every set below schedules a recompute with a fresh snapshot and cancels the earlier
            // pending one, so only the state after the last set is computed, unless an earlier
            // compute is already running.
            settings.set(s.settings());
            autoCentering.set(s.autoCentering());
            autoWindow.set(s.autoWindow());
            expert.set(s.expert());
            correction.set(s.correction());
            phaseCorrection.set(s.phaseCorrection());
            autoEQ.set(s.autoEQ());
            autoPhase.set(s.autoPhase());
            houseCurveDesign.set(s.houseCurveDesign());
            importedHouseCurve.set(s.importedHouseCurve());
            targetMode.set(s.targetMode());
            displaySmoothing.set(s.displaySmoothing());
            measurement.set(s.measurement());
            measurementName.set(s.measurementName());
            measurementPath = s.measurementPath();
        } finally {
            suppressHistory = prev;
        }
    }

    private static void applyBank(BankModel live, Bank state) {
        live.name.set(state.name());
        live.bypassed.set(state.bypassed());
        List<BandModel> slots = live.bands();
        List<FilterBand> src = state.bands();
        int n = Math.min(slots.size(), src.size());
        for (int i = 0; i < n; i++) applyBand(slots.get(i), src.get(i));
    }

    private static void applyBand(BandModel b, FilterBand f) {
        b.type.set(f.type());
        b.frequency.set(f.frequency());
        b.gainDB.set(f.gainDB());
        b.q.set(f.q());
        b.enabled.set(f.enabled());
        b.family.set(f.family());
        b.order.set(f.order());
        b.phaseDegrees.set(f.phaseDegrees());
    }

    // ---------------------------------------------------------------------------------------------
    // Document
    // ---------------------------------------------------------------------------------------------

    /**
     * Capture the current model as a {@link ProjectDocument}. The correction and phase-correction curves are
     * included only while enabled.
     */
    public ProjectDocument toDocument() {
        List<Bank> coreBanks = new ArrayList<>(banks.size());
        for (BankModel b : banks) coreBanks.add(b.toCore());
        ArbitraryCurve corr = correction.get();
        ArbitraryPhaseCurve phaseCorr = phaseCorrection.get();
        return new ProjectDocument(settings.get(), coreBanks, autoEQ.get(),
                (corr != null && corr.enabled()) ? corr : null, measurementPath, measurement.get(),
                (phaseCorr != null && phaseCorr.enabled()) ? phaseCorr : null, autoPhase.get(), expert.get());
    }

    /**
     * Replace the whole model from a document — wholesale {@link #banks} replacement, then re-point the
     * active bank and selection. History notes are suppressed while loading and the history baseline is
     * reset afterwards.
     */
    public void loadDocument(ProjectDocument doc) {
        boolean prev = suppressHistory;
        suppressHistory = true;
        try {
            List<BankModel> rebuilt = new ArrayList<>(doc.banks().size());
            for (Bank b : doc.banks()) rebuilt.add(BankModel.fromCore(b));
            // setAll fires the list listener, which detaches the recompute listener from the old
            // banks and attaches it to the new ones.
            banks.setAll(rebuilt);
            // -1 marks no active bank when the document has none; activeBank() then returns null.
            activeBankIndex.set(rebuilt.isEmpty() ? -1 : 0);
            selectedBandID.set(rebuilt.isEmpty() || rebuilt.get(0).bands().isEmpty()
                    ? null : rebuilt.get(0).bands().get(0).id());
            autoEQ.set(doc.autoEQ() != null ? doc.autoEQ() : AutoEQSettings.defaults());
            autoPhase.set(doc.autoPhase() != null ? doc.autoPhase() : AutoPhaseSettings.defaults());
            expert.set(doc.expert() != null ? doc.expert() : ExpertSettings.defaults());
            correction.set(doc.correction());
            phaseCorrection.set(doc.phaseCorrection());
            // The last-fit summaries and report are display text, not saved: clear any left over.
            fitInfo.set(null);
            phaseFitInfo.set(null);
            autoPhaseReport.set(null);
            // Reset transient import state before restoring.
            removeMeasurement();
            removeVerification();
            // An impedance trace bundled in the document is ignored, as it would be at import.
            if (doc.measurement() != null && doc.measurement().kind() != MeasurementKind.IMPEDANCE) {
                // The bundled measurement trace: restore it even when its source path is absent.
                measurement.set(doc.measurement());
                measurementPath = doc.measurementPath();
                String mp = measurementPath == null ? "" : measurementPath;
                // Both separators are checked because the stored path may use either style.
                // "C:\meas\woofer.frd" gives "woofer.frd"; a null or empty path gives "" and the
                // name falls back to "Measurement".
                int cut = Math.max(mp.lastIndexOf('/'), mp.lastIndexOf('\\'));
                String name = cut >= 0 ? mp.substring(cut + 1) : mp;
                measurementName.set(name.isBlank() ? "Measurement" : name);
            } else if (doc.measurementPath() != null) {
                // Fall back to reloading by path when no trace is bundled.
                Path p = Path.of(doc.measurementPath());
                if (Files.isReadable(p)) {
                    try {
                        Measurement m = Measurement.load(p);
                        if (m.kind() != MeasurementKind.IMPEDANCE) {
                            measurement.set(m);
                            measurementName.set(p.getFileName().toString());
                            measurementPath = p.toAbsolutePath().toString();
                        }
                    } catch (FIRError e) { /* unreadable measurement: skip */ }
                }
            }
            settings.set(doc.settings());
        } finally {
            suppressHistory = prev;
        }
        // Reached only when the load above completed; an exception skips the new baseline.
        history.markBaseline();
    }

    /**
     * Save the project to {@code path} and track it as the current project. Reports a failure in
     * {@link #errorMessage} and returns false.
     */
    public boolean saveProject(Path path) {
        errorMessage.set(null);
        try {
            toDocument().save(path);
            markSaved(path);
            return true;
        } catch (FIRError e) {
            errorMessage.set("Couldn't save the project: "
                    + (e.detail() != null ? e.detail() : path.getFileName()));
            return false;
        }
    }

    /**
     * Open a project file: load it and track it as the current project. Reports a failure in
     * {@link #errorMessage} and leaves the existing model untouched if the file can't be read.
     */
    public void openProject(Path path) {
        errorMessage.set(null);
        try {
            // ProjectDocument.load throws before loadDocument runs, so a file that can't be read
            // leaves the model as it was.
            loadDocument(ProjectDocument.load(path));
            // Sets the dirty baseline from the model as it stands after the load.
            markSaved(path);
        } catch (FIRError e) {
            errorMessage.set("Couldn't open the project: "
                    + (e.detail() != null ? e.detail() : path.getFileName()));
        }
    }

    /**
     * Reset the workbench to a fresh, untitled project: app-level toggles back to their defaults, then a
     * default document loaded.
     */
    public void newProject() {
        boolean prev = suppressHistory;
        suppressHistory = true;
        try {
            autoCentering.set(true);
            autoWindow.set(true);
            targetMode.set(TargetMode.FLAT);
            houseCurveDesign.set(HouseCurveDesign.defaults());
            importedHouseCurve.set(null);
            displaySmoothing.set(0.0);
            applyMode.set(ApplyMode.CURVE);
            bandCount.set(12);
            autogain.set(true);
            phaseApplyMode.set(ApplyMode.CURVE);
            phaseBandCount.set(8);
            errorMessage.set(null);
        } finally {
            suppressHistory = prev;
        }
        // The app-level toggles reset above aren't part of the document, so loadDocument alone
        // would leave them as they were.
        loadDocument(freshDocument());
        // A null path marks the project Untitled, with the fresh document as the clean baseline.
        markSaved(null);
    }

    private static ProjectDocument freshDocument() {
        List<Bank> coreBanks = new ArrayList<>();
        for (var b : BankModel.defaultBanks()) coreBanks.add(b.toCore());
        return new ProjectDocument(nu.jaldavel.firdesign.core.DesignSettings.defaults(),
                coreBanks, AutoEQSettings.defaults(), null, null, null, AutoPhaseSettings.defaults(),
                ExpertSettings.defaults());
    }

    /**
     * Record {@code path} (null = Untitled) as the current project and reset the dirty baseline.
     */
    public void markSaved(Path path) {
        projectPath.set(path);
        savedJson = toDocument().toJson();
        dirty.set(false);
    }

    /**
     * Republish the dirty flag by comparing the live document to the saved baseline.
     */
    public void refreshDirty() {
        dirty.set(savedJson != null && !toDocument().toJson().equals(savedJson));
    }

    /**
     * True when the project has unsaved changes; recompares now.
     */
    public boolean isDirty() {
        // Recompares even when the flag is already set, so a change that was undone can read as
        // clean again.
        refreshDirty();
        return dirty.get();
    }

    public ReadOnlyBooleanProperty dirtyProperty() {
        return dirty.getReadOnlyProperty();
    }

    public Path projectPath() {
        return projectPath.get();
    }

    public ObjectProperty<Path> projectPathProperty() {
        return projectPath;
    }

    /**
     * Stop the background scheduler and the history.
     */
    public void shutdown() {
        // shutdownNow also stops a compute that hasn't started; publish checks isShutdown so a
        // compute already running never publishes.
        scheduler.shutdownNow();
        history.shutdown();
    }

    record Inputs(List<FilterBand> bands,
                  DesignSettings settings,
                  ArbitraryCurve correction,
                  ArbitraryPhaseCurve phaseCorrection,
                  Measurement measurement,
                  AutoEQSettings autoEQ,
                  AutoPhaseSettings autoPhase,
                  double displaySmoothing,
                  ArbitraryCurve houseTarget,
                  Measurement verification,
                  FrequencyResponse verificationFilter,
                  boolean autoCentering,
                  boolean autoWindow,
                  ExpertSettings expert) {
    }
}
