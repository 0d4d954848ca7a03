package nu.jaldavel.firdesign.app;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import nu.jaldavel.firdesign.core.AcousticNull;
import nu.jaldavel.firdesign.core.ApplyMode;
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
import nu.jaldavel.firdesign.core.CorrectionSource;
import nu.jaldavel.firdesign.core.CrossoverContext;
import nu.jaldavel.firdesign.core.DesignCheck;
import nu.jaldavel.firdesign.core.DesignSettings;
import nu.jaldavel.firdesign.core.ExpertSettings;
import nu.jaldavel.firdesign.core.ExternalCrossover;
import nu.jaldavel.firdesign.core.FilterBand;
import nu.jaldavel.firdesign.core.FilterDesign;
import nu.jaldavel.firdesign.core.FilterImport;
import nu.jaldavel.firdesign.core.Finding;
import nu.jaldavel.firdesign.core.FrequencyResponse;
import nu.jaldavel.firdesign.core.HouseCurveDesign;
import nu.jaldavel.firdesign.core.ImportedFilter;
import nu.jaldavel.firdesign.core.ImportedTargetZero;
import nu.jaldavel.firdesign.core.ImpulseImport;
import nu.jaldavel.firdesign.core.PhaseBandFit;
import nu.jaldavel.firdesign.core.ProjectDocument;
import nu.jaldavel.firdesign.core.ResultExport;
import nu.jaldavel.firdesign.core.TargetMode;
import nu.jaldavel.firdesign.core.TargetZero;
import nu.jaldavel.firdesign.core.ToolState;
import nu.jaldavel.shared.DSPMath;
import nu.jaldavel.shared.FIRError;
import nu.jaldavel.shared.Measurement;
import nu.jaldavel.shared.MeasurementKind;
import nu.jaldavel.shared.Smoothing;

/**
 * The whole design as observable state. Banks 0–5 are the user banks; bank 6 is the
 * excess-phase bank and bank 7 the bank where Auto-EQ's band fit lands.
 * {@link #snapshotBands()} skips bypassed banks and disabled bands. Any change schedules a
 * recompute (see {@link #scheduleRecompute()}) and the result is an immutable value the views observe.
 */
public class DesignModel {

    /** The Auto-EQ band-fit bank's slot in {@link #banks()}. */
    public static final int AUTO_EQ_BANK_INDEX = 7;
    /** The excess-phase bank's slot in {@link #banks()}. */
    public static final int EXCESS_PHASE_BANK_INDEX = 6;

    /**
     * Added to the load notes when ResultExport recognizes the file as a predicted Result. The
     * file still loads as the measurement.
     */
    static final String PREDICTED_RESULT_NOTE = "This file is a FIRDesign predicted Result, not a measurement: it already carries a filter, so a correction built on it corrects the correction. To match levels against it, load it as the Reference instead.";
    /**
     * The verification counterpart of the note above, added by importVerification.
     */
    static final String PREDICTED_RESULT_VERIFICATION_NOTE = "This file is a FIRDesign predicted Result, not a re-measurement: as the Verification it shows the prediction against itself, not what the corrected system does. To match levels against it, load it as the Reference instead.";

    // ---- banks and design settings ----
    private final ObservableList<BankModel> banks = FXCollections.observableArrayList();
    private final ObjectProperty<DesignSettings> settings
            = new SimpleObjectProperty<>(DesignSettings.defaults());
    private final BooleanProperty autoCentering = new SimpleBooleanProperty(true);
    private final BooleanProperty autoWindow = new SimpleBooleanProperty(true);
    private final ObjectProperty<ExpertSettings> expert
            = new SimpleObjectProperty<>(ExpertSettings.defaults());
    private final IntegerProperty activeBankIndex = new SimpleIntegerProperty(0);
    private final ObjectProperty<UUID> selectedBandID = new SimpleObjectProperty<>();

    // ---- the design, published by the recompute pipeline ----
    private final ReadOnlyObjectWrapper<DesignResult> result = new ReadOnlyObjectWrapper<>();

    // ---- async state ----
    private final ReadOnlyBooleanWrapper computing = new ReadOnlyBooleanWrapper(false);

    // ---- project ----
    private final ObjectProperty<Path> projectPath = new SimpleObjectProperty<>();
    /** The JSON text at the last save/open — the baseline the dirty check compares against. */
    private String savedJson;
    /**
     * dirty is only re-evaluated by refreshDirty, isDirty and markSaved; see the result listener
     * in the constructor.
     */
    private final ReadOnlyBooleanWrapper dirty = new ReadOnlyBooleanWrapper(false);

    // ---- the imported measurement ----
    private final ObjectProperty<Measurement> measurement = new SimpleObjectProperty<>();
    /** The imported file's name, for display; null when nothing is loaded. */
    private final StringProperty measurementName = new SimpleStringProperty();
    /** The imported file's absolute path, written to the project by {@link #toDocument()}. */
    private String measurementPath;

    // ---- the verification measurement ----
    private final ObjectProperty<Measurement> verification = new SimpleObjectProperty<>();
    /** The imported verification file's name, for display; null when nothing is loaded. */
    private final StringProperty verificationName = new SimpleStringProperty();
    /**
     * The filter at the moment the verification was loaded; the verification's result curve adds
     * only what the live filter changed since then. Captured by {@link #setVerification}, never
     * auto-updated.
     */
    private FrequencyResponse verificationFilter;

    // ---- the reference curve, drawn with the measurement's level shift ----
    private final ObjectProperty<Measurement> reference = new SimpleObjectProperty<>();
    /** The imported reference file's name, for display; null when nothing is loaded. */
    private final StringProperty referenceName = new SimpleStringProperty();

    // ---- the correction curve (Auto-EQ / an imported curve) ----
    private final ObjectProperty<ArbitraryCurve> correction = new SimpleObjectProperty<>();
    // Acoustic nulls Auto-EQ spared in the current correction; emptied by an import or when the
    // correction is cleared.
    private final ObjectProperty<List<AcousticNull.Region>> guardedRegions
            = new SimpleObjectProperty<>(List.of());
    // Where the current correction came from; NONE while there is none.
    private final ObjectProperty<CorrectionSource> correctionSource
            = new SimpleObjectProperty<>(CorrectionSource.NONE);
    /** The imported filter behind the correction curve — null unless an import is loaded. */
    private final ObjectProperty<ImportedFilter> importedFilter = new SimpleObjectProperty<>();
    /**
     * Bound in the constructor to describeImport(importedFilter), so it cannot be set directly.
     */
    private final ReadOnlyStringWrapper importInfo = new ReadOnlyStringWrapper();
    /** Auto-EQ's settings. */
    private final ObjectProperty<AutoEQSettings> autoEQ
            = new SimpleObjectProperty<>(AutoEQSettings.defaults());
    /** The target's shape — see {@link TargetMode}. */
    private final ObjectProperty<TargetMode> targetMode
            = new SimpleObjectProperty<>(TargetMode.FLAT);
    /** The sliders behind {@link TargetMode#CUSTOM}. */
    private final ObjectProperty<HouseCurveDesign> houseCurveDesign
            = new SimpleObjectProperty<>(HouseCurveDesign.defaults());
    /** The house curve read from a file — {@link TargetMode#IMPORTED}'s curve. */
    private final ObjectProperty<ArbitraryCurve> importedHouseCurve = new SimpleObjectProperty<>();
    /** How an imported target curve is placed at 0 dB. */
    private final ObjectProperty<ImportedTargetZero> importedTargetZero
            = new SimpleObjectProperty<>(ImportedTargetZero.DEFAULT);
    /** The external crossover filters the correction takes into account. */
    private final ObjectProperty<ExternalCrossover> externalCrossover
            = new SimpleObjectProperty<>(ExternalCrossover.NONE);
    /** Display smoothing of the measurement curves, as a fraction of an octave; 0 = raw. */
    private final DoubleProperty displaySmoothing = new SimpleDoubleProperty(0.0);
    private final ObjectProperty<ApplyMode> applyMode = new SimpleObjectProperty<>(ApplyMode.CURVE);
    /**
     * The number of bands a BANDS-mode Auto-EQ run fits. A value below 1 is raised to 1 at run
     * time.
     */
    private final IntegerProperty bandCount = new SimpleIntegerProperty(12);
    /**
     * Read as "cut only" by runAutoEQ. When true, a run replaces the target level with the one the
     * level fit asks for.
     */
    private final BooleanProperty autogain = new SimpleBooleanProperty(true);
    /** True while the target level was set by a cut-only Auto-EQ run rather than typed. */
    private final ReadOnlyBooleanWrapper targetLevelByAutogain = new ReadOnlyBooleanWrapper(false);
    /**
     * Holds refusals and failures, and also informational load notes joined by newlines.
     */
    private final StringProperty errorMessage = new SimpleStringProperty();
    private final StringProperty fitInfo = new SimpleStringProperty();
    /** True while the held Auto-EQ run no longer matches the inputs it was run with. */
    private final ReadOnlyBooleanWrapper autoEQStale = new ReadOnlyBooleanWrapper();
    /**
     * The inputs of the held Auto-EQ run, compared by autoEQIsStale. A null lastRunSettings means
     * no run is held and nothing can go stale.
     */
    private AutoEQSettings lastRunSettings;
    private boolean lastRunAutogain;
    private ApplyMode lastRunApplyMode;
    private int lastRunBandCount;
    private CrossoverContext lastRunCrossover;
    private double lastRunAutoMaxQ;
    // compared by identity, not equality
    private Measurement lastRunMeasurement;
    /** The level fit the held Auto-EQ run used, in dB; see {@link #runFitDB()}. */
    private Double runFitDB;
    // staleness carried by an opened project, until the next run or import
    private boolean staleFromFile;
    // the crossover summary shown in the header
    private final ReadOnlyStringWrapper crossoverInfo
            = new ReadOnlyStringWrapper("Crossover: none");
    // a crossover change can make the held run stale and changes the header text
    private final InvalidationListener crossoverListener = x -> {
        refreshAutoEQStale(); refreshCrossoverInfo();
    };

    // ---- excess phase ----
    private final ObjectProperty<ArbitraryPhaseCurve> phaseCorrection = new SimpleObjectProperty<>();
    private final ObjectProperty<AutoPhaseSettings> autoPhase
            = new SimpleObjectProperty<>(AutoPhaseSettings.defaults());
    /** CURVE → a phase correction curve; BANDS → fitted bands in the excess-phase bank. */
    private final ObjectProperty<ApplyMode> phaseApplyMode = new SimpleObjectProperty<>(ApplyMode.CURVE);
    private final IntegerProperty phaseBandCount = new SimpleIntegerProperty(8);
    private final ObjectProperty<AutoPhaseReport> autoPhaseReport = new SimpleObjectProperty<>();
    private final StringProperty phaseFitInfo = new SimpleStringProperty();

    // ---- recompute scheduling ----
    // Every change bumps the input generation and schedules a compute off the FX thread. The wait
    // shrinks as a burst ages, so a burst never waits longer than MAX_LATENCY_MS before computing.
    // Results carry the generation they were computed for, and an older one is never published
    // over a newer one.
    private static final long DEBOUNCE_MS = 100;
    /**
     * Worked numbers: the first change of a burst waits min(100, 70 − 0) = 70 ms. A change 50 ms
     * into the burst waits 20 ms, and from 70 ms on the wait is 0. The burst ends only when the
     * worker starts, so a continuous drag computes at most about 70 ms after each burst opens.
     */
    private static final long MAX_LATENCY_MS = 70;
    /**
     * A single thread, so computes never overlap. It is a daemon, so it never keeps the JVM alive
     * after the FX application exits.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "firdesign-recompute");
        t.setDaemon(true);
        return t;
    });
    /**
     * Only touched from scheduleRecompute and computeNow. A newer change cancels the task that has
     * not started yet.
     */
    private ScheduledFuture<?> pending;
    /**
     * volatile because these are read and written both on the FX thread and on the worker.
     */
    private volatile long generation = 0;        // input generation: bumped on every change
    private volatile long resultGeneration = -1; // the generation the published result reflects
    private volatile long burstStartNanos = 0;   // when the current burst began (0 = idle)

    private final InvalidationListener recomputeListener = o -> scheduleRecompute();
    /**
     * One memo is shared by FX-thread callers (runAutoEQ, derivedRunFitDB) and the worker's
     * compute. Its methods are synchronized for that reason.
     */
    private final LevelMemo levelMemo = new LevelMemo();

    // ---- history ----
    private final DesignHistory history;
    // set while changes must not open a history entry
    private boolean suppressHistory = false;

    long generation() { return generation; }

    /** The target's settings with Auto-EQ's level-affecting fields back at their defaults and no target level. */
    static AutoEQSettings neutralSettings(AutoEQSettings s) {
        // Only the level-affecting fields are reset: max boost, max cut, smoothing, null guarding,
        // the null threshold, and a target level of 0. The house curve, slope and zero are kept,
        // so the neutral fit follows the target's shape but none of the user's level choices.
        AutoEQSettings d = AutoEQSettings.defaults();
        return s.withMaxBoostDB(d.maxBoostDB()).withMaxCutDB(d.maxCutDB()).withSmoothingFraction(d.smoothingFraction())
                .withGuardAcousticNulls(d.guardAcousticNulls()).withNullDepthThresholdDB(d.nullDepthThresholdDB())
                .withTargetLevelDB(0.0);
    }

    /** The held run's level fit while the correction is Auto-EQ's; null otherwise. */
    Double runFitDB() {
        // runFitDB itself survives a change of correction source. This gate hides it unless
        // Auto-EQ owns the correction.
        return correctionSource.get() == CorrectionSource.AUTO_EQ ? runFitDB : null;
    }

    public ObservableList<BankModel> banks() { return banks; }

    public IntegerProperty activeBankIndexProperty() { return activeBankIndex; }

    /** The selected bank, or null when none is available. */
    public BankModel activeBank() {
        int i = activeBankIndex.get();
        // The index is −1 after loading a project with no banks, and then null is returned.
        return i >= 0 && i < banks.size() ? banks.get(i) : null;
    }

    public ObjectProperty<UUID> selectedBandIDProperty() { return selectedBandID; }

    /** The selected band if it exists in any bank. */
    public BandModel selectedBand() {
        UUID id = selectedBandID.get();
        if (id == null) return null;
        for (BankModel bank : banks)
            for (BandModel b : bank.bands()) if (b.id().equals(id)) return b;
        return null;
    }

    /** The bank containing {@code bandId}, or null. */
    public BankModel bankOf(UUID bandId) {
        for (BankModel bank : banks)
            for (BandModel b : bank.bands()) if (b.id().equals(bandId)) return bank;
        return null;
    }

    public ObjectProperty<DesignSettings> settingsProperty() { return settings; }
    public DesignSettings settings() { return settings.get(); }
    public void setSettings(DesignSettings s) { settings.set(s); }

    public BooleanProperty autoCenteringProperty() { return autoCentering; }
    public boolean autoCentering() { return autoCentering.get(); }
    public void setAutoCentering(boolean v) { autoCentering.set(v); }

    public BooleanProperty autoWindowProperty() { return autoWindow; }
    public boolean autoWindow() { return autoWindow.get(); }
    public void setAutoWindow(boolean v) { autoWindow.set(v); }

    public ObjectProperty<ExpertSettings> expertProperty() { return expert; }
    public ExpertSettings expert() { return expert.get(); }
    public void setExpert(ExpertSettings v) { expert.set(v); }

    public ReadOnlyObjectProperty<DesignResult> resultProperty() { return result.getReadOnlyProperty(); }
    public DesignResult result() { return result.get(); }
    public ReadOnlyBooleanProperty computingProperty() { return computing.getReadOnlyProperty(); }

    public ObjectProperty<Measurement> measurementProperty() { return measurement; }
    public Measurement measurement() { return measurement.get(); }
    /** The imported file's name, for display; null when nothing is loaded. */
    public ReadOnlyStringProperty measurementNameProperty() { return measurementName; }

    public ObjectProperty<Measurement> verificationProperty() { return verification; }
    public Measurement verification() { return verification.get(); }
    /** The verification file's name, for display; null when nothing is loaded. */
    public ReadOnlyStringProperty verificationNameProperty() { return verificationName; }

    public ReadOnlyObjectProperty<Measurement> referenceProperty() { return reference; }
    public Measurement reference() { return reference.get(); }
    /** The reference file's name, for display; null when nothing is loaded. */
    public ReadOnlyStringProperty referenceNameProperty() { return referenceName; }

    public ObjectProperty<ArbitraryCurve> correctionProperty() { return correction; }
    public ObjectProperty<List<AcousticNull.Region>> guardedRegionsProperty() { return guardedRegions; }
    public ArbitraryCurve correction() { return correction.get(); }
    /** Where the correction came from (Auto-EQ / imported / none). */
    public ReadOnlyObjectProperty<CorrectionSource> correctionSourceProperty() { return correctionSource; }
    public CorrectionSource correctionSource() { return correctionSource.get(); }

    /** The imported filter behind the correction, or null. */
    public ReadOnlyObjectProperty<ImportedFilter> importedFilterProperty() { return importedFilter; }
    public ImportedFilter importedFilter() { return importedFilter.get(); }
    /** A one-line description of the imported filter; null while nothing is imported. */
    public ReadOnlyStringProperty importInfoProperty() { return importInfo.getReadOnlyProperty(); }

    public ObjectProperty<AutoEQSettings> autoEQProperty() { return autoEQ; }
    public AutoEQSettings autoEQ() { return autoEQ.get(); }
    public void setAutoEQ(AutoEQSettings s) {
        // a changed target level is no longer the one a cut-only run set
        if (s.targetLevelDB() != autoEQ.get().targetLevelDB()) targetLevelByAutogain.set(false);
        autoEQ.set(s);
    }

    /** See {@link #targetLevelByAutogain}. */
    public ReadOnlyBooleanProperty targetLevelByAutogainProperty() { return targetLevelByAutogain.getReadOnlyProperty(); }

    /** Reset the target level to 0 dB. */
    public void resetTargetLevel() { setAutoEQ(autoEQ.get().withTargetLevelDB(0)); targetLevelByAutogain.set(false); }

    public ObjectProperty<TargetMode> targetModeProperty() { return targetMode; }
    public ObjectProperty<HouseCurveDesign> houseCurveDesignProperty() { return houseCurveDesign; }
    public ObjectProperty<ArbitraryCurve> importedHouseCurveProperty() { return importedHouseCurve; }
    public ObjectProperty<ImportedTargetZero> importedTargetZeroProperty() { return importedTargetZero; }
    public ObjectProperty<ExternalCrossover> externalCrossoverProperty() { return externalCrossover; }

    public ExternalCrossover externalCrossover() { return externalCrossover.get(); }
    public void setExternalCrossover(ExternalCrossover x) {
        ExternalCrossover v = x == null ? ExternalCrossover.NONE : x;
        // Restoring or loading an equal crossover fires no listener, so there is no recompute, no
        // history entry and no staleness check.
        if (!v.equals(externalCrossover.get())) externalCrossover.set(v); // equal writes fire nothing
    }
    public DoubleProperty displaySmoothingProperty() { return displaySmoothing; }
    public ObjectProperty<ApplyMode> applyModeProperty() { return applyMode; }
    public IntegerProperty bandCountProperty() { return bandCount; }
    public BooleanProperty autogainProperty() { return autogain; }
    public StringProperty errorMessageProperty() { return errorMessage; }
    public ReadOnlyStringProperty fitInfoProperty() { return fitInfo; }
    public ReadOnlyBooleanProperty autoEQStaleProperty() { return autoEQStale.getReadOnlyProperty(); }
    public ReadOnlyStringProperty crossoverInfoProperty() { return crossoverInfo.getReadOnlyProperty(); }

    public ObjectProperty<ArbitraryPhaseCurve> phaseCorrectionProperty() { return phaseCorrection; }
    public ArbitraryPhaseCurve phaseCorrection() { return phaseCorrection.get(); }
    public ObjectProperty<AutoPhaseSettings> autoPhaseProperty() { return autoPhase; }
    public AutoPhaseSettings autoPhase() { return autoPhase.get(); }
    public void setAutoPhase(AutoPhaseSettings s) { autoPhase.set(s); }
    public ObjectProperty<ApplyMode> phaseApplyModeProperty() { return phaseApplyMode; }
    public IntegerProperty phaseBandCountProperty() { return phaseBandCount; }
    public ObjectProperty<AutoPhaseReport> autoPhaseReportProperty() { return autoPhaseReport; }
    public ReadOnlyStringProperty phaseFitInfoProperty() { return phaseFitInfo; }

    public DesignModel() {
        // banks added or removed get their listeners moved, then the design recomputes
        banks.addListener((ListChangeListener<BankModel>) change -> {
            while (change.next()) {
                for (BankModel b : change.getRemoved()) detach(b);
                for (BankModel b : change.getAddedSubList()) attach(b);
            }
            scheduleRecompute();
        });
        settings.addListener((o, a, b) -> scheduleRecompute());
        autoCentering.addListener((o, a, b) -> scheduleRecompute());
        // the inputs of an Auto-EQ run: changing any of them makes the held run stale
        InvalidationListener staleness = o -> refreshAutoEQStale();
        for (Observable o : new Observable[] { autoEQ, autogain, targetMode, houseCurveDesign,
                importedHouseCurve, importedTargetZero, applyMode, bandCount, measurement }) {
            o.addListener(staleness);
        }
        autoWindow.addListener((o, a, b) -> scheduleRecompute());
        expert.addListener((o, a, b) -> scheduleRecompute());
        settings.addListener(crossoverListener);
        expert.addListener(crossoverListener);
        externalCrossover.addListener(crossoverListener);
        autoEQ.addListener(o -> refreshCrossoverInfo());
        measurement.addListener(o -> refreshCrossoverInfo());
        // Once the model is dirty, later results skip the JSON comparison. Only refreshDirty,
        // isDirty or markSaved bring the flag back.
        result.addListener((o, a, b) -> {
            if (!dirty.get()) refreshDirty();
        });
        for (Observable o : new Observable[] { measurement, verification, reference, correction, correctionSource, autoEQ,
                autoPhase, targetMode, houseCurveDesign, importedHouseCurve, importedTargetZero,
                externalCrossover, displaySmoothing, phaseCorrection, guardedRegions }) {
            o.addListener(recomputeListener);
        }
        // toggling autogain recomputes without opening a history entry
        autogain.addListener(o -> {
            boolean prev = suppressHistory;
            suppressHistory = true;
            try { scheduleRecompute(); } finally { suppressHistory = prev; }
        });
        importInfo.bind(Bindings.createStringBinding(
                () -> describeImport(importedFilter.get()), importedFilter));
        // history is assigned last, so scheduleRecompute tolerates a null history for any change
        // that fires before this line.
        history = new DesignHistory(this);
    }

    /**
     * This runs from listeners on the FX thread. Inputs are snapshotted here, so the worker never
     * reads the live properties.
     */
    private void scheduleRecompute() {
        if (history != null && !suppressHistory) history.noteChange();
        generation++;                                  // input generation: every change
        long now = System.nanoTime();
        if (burstStartNanos == 0) burstStartNanos = now; // this change opens a (new) burst
        long elapsedMs = (now - burstStartNanos) / 1_000_000;
        long delay = Math.max(0, Math.min(DEBOUNCE_MS, MAX_LATENCY_MS - elapsedMs));
        // cancel(false) never interrupts a compute already running. That compute's result is
        // dropped in publish if a newer generation has landed by then.
        if (pending != null) pending.cancel(false);
        // computing stays true until the latest generation's result is published or its failure
        // reported.
        computing.set(true);
        Inputs in = snapshotInputs();
        pending = scheduler.schedule(() -> safePublish(in), delay, TimeUnit.MILLISECONDS);
    }

    /** Worker task body: a compute failure is reported instead of leaving {@code computing} set. */
    private void safePublish(Inputs in) {
        // Written on the worker. The next FX-thread change opens a fresh 70 ms window.
        burstStartNanos = 0;          // computing now — the next change opens a new burst
        try {
            publish(computeResult(in), in.generation());
        } catch (Throwable t) {
            reportComputeFailure(t, in.generation());
        }
    }

    /** Recompute the design now, on the calling thread, bypassing the debounce. */
    public void recomputeNow() { computeNow(null); }

    /**
     * The design for a one-off use (export, normalize): the published result when it reflects the
     * latest inputs, otherwise a fresh synchronous compute. Returns null when that compute failed;
     * the failure has already been reported, prefixed with {@code refusal}.
     */
    public DesignResult currentResult(String refusal) {
        DesignResult r = result.get();
        // Equal generations mean no input changed since the published result was computed.
        if (r != null && resultGeneration == generation) return r; // already up to date
        return computeNow(refusal) ? result.get() : null;
    }

    /**
     * Cancel the debounce, compute on the calling thread and publish directly. Returns false
     * after reporting a failure.
     */
    private boolean computeNow(String refusal) {
        // Cancelling the pending task and closing the burst stop the debounced compute from
        // repeating this work. A compute already running carries a generation no newer than the
        // one recorded here, so publish drops its result.
        if (pending != null) { pending.cancel(false); pending = null; }
        burstStartNanos = 0;
        Inputs in = snapshotInputs();
        try {
            result.set(computeResult(in));
            resultGeneration = in.generation();
            return true;
        } catch (Throwable t) {
            String why = "the design couldn't be recomputed: " + shortMessage(t);
            // clear first so listeners see a repeated message as a change
            errorMessage.set(null);
            // With a refusal the message reads "Nothing was normalized — the design couldn't be
            // recomputed: <message>". Without one it reads "The design couldn't be recomputed:
            // <message>".
            errorMessage.set(refusal == null ? Character.toUpperCase(why.charAt(0)) + why.substring(1)
                    : refusal + " — " + why);
            return false;
        } finally {
            // computing is cleared on success and on failure alike.
            computing.set(false);
        }
    }

    /** The recompute, as a function of an input snapshot; runs off the FX thread. */
    DesignResult computeResult(Inputs in) { return compute(in); }

    private Inputs snapshotInputs() {
        // The generation is read in the same step as every other input, so the result is tagged
        // with exactly the inputs it saw. autogainRunInForce is true only when a run is held, was
        // made cut-only, and is not stale.
        return new Inputs(snapshotBands(), settings.get(), correction.get(), correctionSource.get(),
                phaseCorrection.get(), measurement.get(), autoEQ.get(), autoPhase.get(),
                guardedRegions.get(), displaySmoothing.get(), autoEQWithTarget(), autogain.get(),
                crossoverContext(), levelMemo, verification.get(), verificationFilter,
                reference.get(), autoCentering.get(), autoWindow.get(), expert.get(),
                lastRunSettings != null && lastRunAutogain && !autoEQIsStale(), runFitDB(),
                generation);
    }

    /** The whole recompute as a pure function of an input snapshot. */
    private static DesignResult compute(Inputs in) {
        ArbitraryCurve corr = in.correction();
        ArbitraryPhaseCurve phaseCorr = in.phaseCorrection();
        DesignSettings s = in.settings();
        // Auto-window runs before auto-centering, so centering sees the window it chose.
        if (in.autoWindow()) s = s.withWindow(FilterDesign.autoWindow(in.bands(), in.expert().autoWindowSteepOrder()));
        if (in.autoCentering()) s = s.withCentering(FilterDesign.autoCentering(in.bands(), corr, phaseCorr, s, in.expert().autoCenteringToleranceDB()));

        // ideal = the analytic response of bands + curves, plus the gain offset
        FrequencyResponse raw = FilterDesign.response(in.bands(), corr, phaseCorr, s);
        // The array is cloned so adding the gain never writes into raw's array, whether or not
        // magnitudeDB() hands out its own.
        double[] idealMag = raw.magnitudeDB().clone();
        for (int i = 0; i < idealMag.length; i++) idealMag[i] += s.gainDB();
        FrequencyResponse ideal = new FrequencyResponse(raw.frequencies(), idealMag, raw.phaseDegrees());

        // the realized impulse and its measured response
        float[] impulse = FilterDesign.impulse(in.bands(), corr, phaseCorr, s);
        // The overlays below add this realized response, not the ideal one, to the measurement.
        FrequencyResponse filter = FilterDesign.responseOfImpulse(impulse, s);

        OverlaySeries measMag = null, measPhase = null, resMag = null, resPhase = null;
        OverlaySeries verifMag = null, verifPhase = null, verifResMag = null, verifResPhase = null;
        OverlaySeries referenceMag = null;
        Double absoluteOffset = null;
        boolean levelAligned = false;
        AutoEQ.Level level = null;
        OverlaySeries targetMag;
        if (in.measurement() != null) {
            Measurement m = in.displaySmoothing() > 0 ? in.measurement().smoothed(in.displaySmoothing()) : in.measurement();
            double[] f = m.frequencies(), spl = m.splDB(), phase = m.phaseDegrees();
            // The cut-only flag is part of the memo key, so toggling autogain re-fits the level.
            level = in.levelMemo().level(in.measurement(), in.autoEQTarget(), in.crossover(), in.autogain());
            double targetLevel = in.autoEQ().targetLevelDB();
            // the display shift: the held run's fit, else the neutral fit, else a plain mean
            AutoEQ.Level neutral = in.runFitDB() != null ? null
                    : in.levelMemo().neutral(in.measurement(), in.autoEQTarget(), in.crossover());
            // neutral is null whenever runFitDB is set. The short-circuiting || and the ternary
            // order are what keep it from being dereferenced then.
            levelAligned = in.runFitDB() != null || neutral.aligned();
            double shift = in.runFitDB() != null ? -(in.runFitDB() + targetLevel)
                    : neutral.aligned() ? -(neutral.fittedDB() + targetLevel)
                    : -meanOver(f, spl, neutral.displayLow(), neutral.displayHigh()) - targetLevel;
            absoluteOffset = -shift;
            targetMag = new OverlaySeries(f.clone(), in.levelMemo().target(
                    in.measurement(), in.autoEQTarget(), in.crossover()));

            double[] ff = filter.frequencies(), fMag = filter.magnitudeDB(), fPhase = filter.phaseDegrees();
            double[] filterOnGrid = new double[f.length];
            // The filter is resampled onto the measurement's frequencies, so the sum below adds
            // point for point.
            for (int i = 0; i < f.length; i++) filterOnGrid[i] = sampleUniform(ff, fMag, f[i]);
            // the filter is smoothed the same way as the measurement it is added to
            if (in.displaySmoothing() > 0) {
                filterOnGrid = new Measurement(f, filterOnGrid, null).smoothed(in.displaySmoothing()).splDB();
            }
            double[] measMagV = new double[f.length], resMagV = new double[f.length];
            for (int i = 0; i < f.length; i++) {
                double shifted = spl[i] + shift;
                measMagV[i] = shifted;
                resMagV[i] = shifted + filterOnGrid[i];     // measurement + filter
            }
            measMag = new OverlaySeries(f.clone(), measMagV);
            resMag = new OverlaySeries(f.clone(), resMagV);
            // A measurement without phase gets no phase overlays; the magnitude overlays still
            // draw.
            if (phase != null) {                            // the same sum in phase, unshifted
                double[] measPhaseV = phase.clone();
                double[] resPhaseV = new double[f.length];
                for (int i = 0; i < f.length; i++) resPhaseV[i] = phase[i] + sampleUniform(ff, fPhase, f[i]);
                measPhase = new OverlaySeries(f.clone(), measPhaseV);
                resPhase = new OverlaySeries(f.clone(), resPhaseV);
            }
            if (in.verification() != null) {
                Measurement vm = in.displaySmoothing() > 0
                        ? in.verification().smoothed(in.displaySmoothing()) : in.verification();
                double[] vf = vm.frequencies(), vspl = vm.splDB(), vphase = vm.phaseDegrees();
                // A null filter at load adds no delta, and the verification is drawn as measured.
                FrequencyResponse filterAtLoad = in.verificationFilter();
                // the verification already carries the filter it was measured with, so only the
                // live filter's change since then is added
                double[] deltaOnGrid = new double[vf.length];
                // Worked: a live filter of −3 dB at 100 Hz against a filter of −5 dB at load adds
                // +2 dB to the verification's point there.
                for (int i = 0; i < vf.length; i++)
                    deltaOnGrid[i] = filterAtLoad == null ? 0
                            : sampleUniform(ff, fMag, vf[i])
                                    - sampleUniform(filterAtLoad.frequencies(), filterAtLoad.magnitudeDB(), vf[i]);
                if (in.displaySmoothing() > 0)
                    deltaOnGrid = new Measurement(vf, deltaOnGrid, null).smoothed(in.displaySmoothing()).splDB();
                double[] verifMagV = new double[vf.length], verifResMagV = new double[vf.length];
                for (int i = 0; i < vf.length; i++) {
                    // The verification uses the main measurement's shift, not its own fit, so both
                    // sit on one level scale.
                    double vShifted = vspl[i] + shift;              // the measurement's shift
                    verifMagV[i] = vShifted;
                    verifResMagV[i] = vShifted + deltaOnGrid[i];
                }
                verifMag = new OverlaySeries(vf.clone(), verifMagV);
                verifResMag = new OverlaySeries(vf.clone(), verifResMagV);
                if (vphase != null) {
                    double[] verifPhaseV = vphase.clone();
                    double[] verifResPhaseV = new double[vf.length];
                    for (int i = 0; i < vf.length; i++)
                        verifResPhaseV[i] = vphase[i] + (filterAtLoad == null ? 0
                                : sampleUniform(ff, fPhase, vf[i])
                                        - sampleUniform(filterAtLoad.frequencies(), filterAtLoad.phaseDegrees(),
                                                vf[i]));
                    verifPhase = new OverlaySeries(vf.clone(), verifPhaseV);
                    verifResPhase = new OverlaySeries(vf.clone(), verifResPhaseV);
                }
            }
            if (in.reference() != null) {
                Measurement rm = in.displaySmoothing() > 0
                        ? in.reference().smoothed(in.displaySmoothing()) : in.reference();
                double[] rf = rm.frequencies(), rspl = rm.splDB();
                double[] refV = new double[rf.length];
                // The reference also takes the measurement's shift, for the same shared scale.
                for (int i = 0; i < rf.length; i++) refV[i] = rspl[i] + shift; // the measurement's shift
                referenceMag = new OverlaySeries(rf.clone(), refV);
            }
        } else {
            // This is null for a flat target with no crossover.
            targetMag = targetWithoutMeasurement(in.autoEQTarget(), in.crossover());
        }

        // A disabled or empty curve gets no overlay.
        OverlaySeries corrMag = corr != null && corr.enabled() && corr.frequencies().length > 0
                ? new OverlaySeries(corr.frequencies().clone(), corr.gainsDB().clone()) : null;
        OverlaySeries phaseCorrDeg = phaseCorr != null && phaseCorr.enabled() && phaseCorr.frequencies().length > 0
                ? new OverlaySeries(phaseCorr.frequencies().clone(), phaseCorr.degrees().clone()) : null;
        // an imported curve was not fitted against Auto-EQ's settings
        AutoEQSettings checkedAgainst = in.correctionSource() == CorrectionSource.IMPORTED ? null : in.autoEQ();
        // The autogain report is passed only while a cut-only run is in force and Auto-EQ owns the
        // correction.
        AutoEQ.AutogainReport autogainReport = level != null && in.autogainRunInForce()
                && in.correctionSource() == CorrectionSource.AUTO_EQ ? level.autogain() : null;
        List<Finding> findings = DesignCheck.analyze(
                in.bands(), corr, phaseCorr, s, impulse, filter, ideal,
                in.measurement(), checkedAgainst, in.autoPhase(), in.expert(), in.guardedRegions(), in.crossover(),
                autogainReport);
        return new DesignResult(ideal, filter, impulse, s,
                measMag, measPhase, corrMag, targetMag, resMag, resPhase,
                verifMag, verifPhase, verifResMag, verifResPhase, phaseCorrDeg, findings, absoluteOffset,
                in.measurement() != null ? in.measurement().kind() : null, levelAligned,
                referenceMag, referenceMag != null ? in.reference().kind() : null,
                levelNote(level, in.autoEQTarget()));
    }

    /** A note on how the level was fitted or what Cut only does; {@code null} when nothing needs saying. */
    static String levelNote(AutoEQ.Level level, AutoEQSettings target) {
        if (level == null) return null;
        AutoEQ.ZeroFit note = level.zeroNote();
        // The zero-fit notes take precedence over the cut-only note.
        if (note == AutoEQ.ZeroFit.OUTSIDE)
            return "The target's 0 dB region is outside this driver's band — level fitted over the whole band.";
        if (note == AutoEQ.ZeroFit.NO_UNTOUCHED_PART)
            return "This house curve has no untouched part (its bass and treble ends overlap) — level fitted over the whole band.";
        double x = level.autogainLowersForBoostDB();
        if (x > 0) {
            ArbitraryCurve house = target == null ? null : target.houseCurve();
            // The slope wording applies only when no house curve shapes the target. A house curve
            // gets the "+N dB in the target" wording.
            boolean slope = target != null && (house == null || house.frequencies().length == 0)
                    && target.targetSlopeDBPerOctave() != 0;
            String what = !slope ? "the +" + wholeOrTenth(level.targetBoostDB()) + " dB in the target"
                    : target.targetSlopeDBPerOctave() < 0
                            ? "the target's rise toward the low end" : "the target's rise toward the high end";
            return "Cut only never boosts: " + what + " is made by lowering everything else by "
                    + wholeOrTenth(x) + " dB — turn Cut only off to boost instead.";
        }
        return null;
    }

    private static String wholeOrTenth(double v) {
        // Worked: 2.96 gives "3" and 1.25 gives "1.3".
        double r = Math.round(v * 10) / 10.0;
        return r == Math.rint(r) ? String.format(Locale.ROOT, "%.0f", r) : String.format(Locale.ROOT, "%.1f", r);
    }

    private static double sampleUniform(double[] freqs, double[] vals, double f) {
        return FrequencyResponse.sampleUniform(freqs, vals, f);
    }

    /** The mean of {@code vals} over [lo, hi]; the plain mean when no point falls inside. */
    private static double meanOver(double[] freqs, double[] vals, double lo, double hi) {
        double sum = 0; int n = 0;
        for (int i = 0; i < freqs.length; i++)
            if (freqs[i] >= lo && freqs[i] <= hi) { sum += vals[i]; n++; }
        if (n == 0) {
            for (double v : vals) sum += v;
            n = vals.length;
        }
        return n > 0 ? sum / n : 0.0;
    }

    /** The target's shape from 10 Hz to 24 kHz when no measurement is loaded; null when it is flat with no crossover. */
    private static OverlaySeries targetWithoutMeasurement(AutoEQSettings target, CrossoverContext ctx) {
        ArbitraryCurve houseCurve = target.houseCurve();
        boolean flat = (houseCurve == null || houseCurve.frequencies().length == 0)
                && target.targetSlopeDBPerOctave() == 0.0;
        // A flat target with no crossover draws no target line.
        if (flat && ctx.isEmpty()) return null;
        // The TreeSet sorts the grid and drops a house-curve point that falls on a grid frequency.
        TreeSet<Double> grid = new TreeSet<>();
        for (double f : DSPMath.logGrid(10.0, 24000.0, 48.0)) grid.add(f);
        ArbitraryCurve house = target.houseCurve();
        if (house != null) {
            for (double f : house.frequencies())
                if (f >= 10.0 && f <= 24000.0) grid.add(f);
        }
        double[] f = new double[grid.size()];
        int k = 0;
        for (Double d : grid) f[k++] = d;
        double[] v = new double[f.length];
        // This is the same formula LevelMemo.target uses, evaluated on this grid instead of the
        // measurement's.
        for (int i = 0; i < f.length; i++) v[i] = AutoEQ.targetShapeDB(target, f[i]) + ctx.xDB(f[i]);
        return new OverlaySeries(f, v);
    }

    /**
     * Publishes on the FX thread (directly when no toolkit runs). A result for a generation not
     * newer than the published one is dropped.
     */
    void publish(DesignResult r, long gen) {
        // After shutdown nothing more is published.
        if (scheduler.isShutdown()) return;
        Runnable apply = () -> {
            // The check runs at apply time on the FX thread. Two results queued out of order
            // therefore still end with the newer one.
            if (gen <= resultGeneration) return;   // stale: a newer input's result already landed
            result.set(r);
            resultGeneration = gen;
            // computing stays set while a newer generation is still outstanding.
            if (gen == generation) computing.set(false);
        };
        try {
            // Platform.runLater throws IllegalStateException when the FX toolkit is not running.
            // The result is then applied on the calling thread.
            Platform.runLater(apply);
        } catch (IllegalStateException toolkitNotRunning) {
            apply.run();
        }
    }

    /**
     * Reports a compute failure and clears {@code computing}, unless a newer input generation
     * exists — that one's compute owns the flag.
     */
    void reportComputeFailure(Throwable t, long gen) {
        if (scheduler.isShutdown()) return;
        Runnable apply = () -> {
            // Only a newer generation suppresses the report; an equal one still reports.
            if (gen < generation) return;
            errorMessage.set("The design couldn't be recomputed: " + shortMessage(t));
            computing.set(false);
        };
        try {
            Platform.runLater(apply);
        } catch (IllegalStateException toolkitNotRunning) {
            apply.run();
        }
    }

    /** The failure's message when it has one; else the type name. */
    private static String shortMessage(Throwable t) {
        String m = t.getMessage();
        return m == null || m.isBlank() ? t.getClass().getSimpleName() : m;
    }

    /** The enabled bands of every bank that is not bypassed. */
    private List<FilterBand> snapshotBands() {
        List<FilterBand> out = new ArrayList<>();
        for (BankModel bank : banks) {
            // Bypassed banks and disabled bands are left out entirely. This is also the band count
            // written into an export's provenance.
            if (bank.bypassed.get()) continue;
            for (BandModel b : bank.bands())
                if (b.enabled.get()) out.add(b.toCore());
        }
        return out;
    }

    /**
     * Each band property both recomputes and refreshes the crossover header. detach removes
     * exactly these listeners, so a removed bank stops driving the model.
     */
    private void attach(BankModel bank) {
        bank.bypassed.addListener(recomputeListener);
        bank.bypassed.addListener(crossoverListener);
        bank.name.addListener(crossoverListener);
        for (BandModel b : bank.bands()) {
            for (Observable o : b.observables()) {
                o.addListener(recomputeListener);
                o.addListener(crossoverListener);
            }
        }
        refreshCrossoverInfo();
    }

    private void detach(BankModel bank) {
        bank.bypassed.removeListener(recomputeListener);
        bank.bypassed.removeListener(crossoverListener);
        bank.name.removeListener(crossoverListener);
        for (BandModel b : bank.bands()) {
            for (Observable o : b.observables()) {
                o.removeListener(recomputeListener);
                o.removeListener(crossoverListener);
            }
        }
        refreshCrossoverInfo();
    }

    // ---- imported measurement: load / remove ----

    /**
     * Load a measurement. Impedance traces are refused; a predicted Result loads with a note.
     * A read failure leaves any previously loaded measurement in place.
     */
    public void importMeasurement(Path path) {
        // The old error is cleared first, so it does not outlive a successful load. The load's
        // notes then replace it.
        errorMessage.set(null);
        try {
            List<String> notes = new ArrayList<>();
            Measurement m = Measurement.load(path, notes::add);
            // The refusal leaves the previously loaded measurement in place.
            if (m.kind() == MeasurementKind.IMPEDANCE) {
                errorMessage.set(impedanceRefusal("Auto-EQ needs a response measurement.", notes));
                return;
            }
            if (ResultExport.isPredictedResult(path))
                notes.add(PREDICTED_RESULT_NOTE);
            // Setting the measurement triggers the staleness check, the crossover header refresh
            // and a recompute.
            measurement.set(m);
            measurementName.set(path.getFileName().toString());
            // The path is made absolute so the saved project does not depend on the working
            // directory.
            measurementPath = path.toAbsolutePath().toString();
            surfaceNotes(notes);
        } catch (FIRError e) {
            errorMessage.set("Couldn't read the measurement: "
                    + (e.detail() != null ? e.detail() : path.getFileName()));
        }
    }

    /** The impedance refusal's full text: the sentence, then every note the read raised. */
    private static String impedanceRefusal(String need, List<String> notes) {
        StringBuilder sb = new StringBuilder("That file is an impedance trace (a .zma, or marked "
                + "\"Kind: impedance\"), not a response measurement — " + need);
        for (String note : notes) sb.append('\n').append(note);
        return sb.toString();
    }

    /** Drop the imported measurement. */
    public void removeMeasurement() {
        measurement.set(null);
        measurementName.set(null);
        measurementPath = null;
    }

    /**
     * Load the reference curve. Impedance traces are refused; a read failure leaves any loaded
     * reference in place.
     */
    public void importReference(Path path) {
        errorMessage.set(null);
        try {
            List<String> notes = new ArrayList<>();
            Measurement m = Measurement.load(path, notes::add);
            if (m.kind() == MeasurementKind.IMPEDANCE) {
                errorMessage.set(impedanceRefusal("The reference must be a response measurement.",
                        notes));
                return;
            }
            setReference(m, path.getFileName().toString());
            surfaceNotes(notes);
        } catch (FIRError e) {
            errorMessage.set("Couldn't read the reference: "
                    + (e.detail() != null ? e.detail() : path.getFileName()));
        }
    }

    /** Set or clear the reference without recording history. */
    void setReference(Measurement m, String name) {
        boolean prev = suppressHistory;
        suppressHistory = true;
        try {
            // The name is set before the measurement, so listeners fired by reference.set already
            // see the new name.
            referenceName.set(name);
            reference.set(m);
        } finally {
            suppressHistory = prev;
        }
    }

    /** Drop the reference. */
    public void removeReference() {
        setReference(null, null);
    }

    /**
     * A note when measurement and reference are of different kinds, so their levels do not
     * compare; {@code null} when the kinds agree or either is absent.
     */
    public static String referenceKindNote(Measurement measurement, Measurement reference) {
        if (measurement == null || reference == null
                || measurement.kind() == reference.kind()) return null;
        return unitOf(reference.kind()) + " against " + unitOf(measurement.kind())
                + " — the levels do not compare.";
    }

    /** A measurement kind's level unit. */
    public static String unitOf(MeasurementKind kind) {
        // Every kind but ELECTRICAL, null included, reads as dB SPL.
        return kind == MeasurementKind.ELECTRICAL ? "dBFS" : "dB SPL";
    }

    /**
     * Export the loaded measurement with the current filter applied, as a measurement file with a
     * provenance header. Returns false after setting the error message.
     */
    public boolean exportResult(Path path) {
        errorMessage.set(null);
        Measurement m = measurement.get();
        if (m == null) {
            errorMessage.set("Import a measurement before exporting a Result.");
            return false;
        }
        // an up-to-date result, never one the debounce hasn't published yet
        DesignResult r = currentResult("The Result was not exported");
        if (r == null) return false;   // the failure is already reported
        DesignSettings s = r.settings();
        // compose returns null when no measurement point lies below half the sample rate, as the
        // message below says.
        Measurement composed = ResultExport.compose(m, r.filter(), s.sampleRate());
        if (composed == null) {
            errorMessage.set("The Result was not exported — the measurement holds no point below "
                    + "half the sample rate.");
            return false;
        }
        ArbitraryCurve corr = correction.get();
        // An enabled curve whose source is NONE is reported as "unattributed".
        String corrWord = corr == null || !corr.enabled() ? "none"
                : correctionSource.get() == CorrectionSource.IMPORTED ? "imported"
                : correctionSource.get() == CorrectionSource.AUTO_EQ ? "Auto-EQ" : "unattributed";
        ArbitraryPhaseCurve pc = phaseCorrection.get();
        String name = measurementName.get() == null ? "measurement" : measurementName.get();
        ResultExport.Provenance provenance = new ResultExport.Provenance(name, s,
                snapshotBands().size(),
                corrWord,
                pc != null && pc.enabled(), AppInfo.version(), LocalDate.now());
        try {
            composed.save(path, ResultExport.header(provenance, composed));
            return true;
        } catch (FIRError e) {
            errorMessage.set("Couldn't export the Result: "
                    + (e.detail() != null ? e.detail() : path.getFileName()));
        }
        return false;
    }

    // ---- imported verification: load / remove ----

    /**
     * Load a verification measurement. Impedance traces are refused; a predicted Result loads
     * with a note. A read failure leaves any loaded verification in place.
     */
    public void importVerification(Path path) {
        errorMessage.set(null);
        try {
            List<String> notes = new ArrayList<>();
            Measurement m = Measurement.load(path, notes::add);
            if (m.kind() == MeasurementKind.IMPEDANCE) {
                errorMessage.set(impedanceRefusal("The verification must be a response measurement.",
                        notes));
                return;
            }
            if (ResultExport.isPredictedResult(path))
                notes.add(PREDICTED_RESULT_VERIFICATION_NOTE);
            // The notes are shown only if the verification was installed. A failed compute has
            // already set its own message.
            if (setVerification(m, path.getFileName().toString()))
                surfaceNotes(notes);
        } catch (FIRError e) {
            errorMessage.set("Couldn't read the verification: "
                    + (e.detail() != null ? e.detail() : path.getFileName()));
        }
    }

    /**
     * Set the verification and capture the current filter beside it. Returns false (slot
     * untouched) when the design could not be computed.
     */
    boolean setVerification(Measurement m, String name) {
        // Forcing an up-to-date result means the captured filter is the live design, not one still
        // waiting on the debounce.
        DesignResult current = currentResult("The verification was not loaded");
        if (current == null) return false;      // the failure is already reported
        // loading a verification is not an edit to undo
        boolean prev = suppressHistory;
        suppressHistory = true;
        try {
            // The filter is captured before verification.set, because the recompute that set
            // schedules snapshots verificationFilter.
            verificationFilter = current.filter();
            verificationName.set(name);
            verification.set(m);
        } finally {
            suppressHistory = prev;
        }
        return true;
    }

    /** Drop the verification without recording history. */
    public void removeVerification() {
        boolean prev = suppressHistory;
        suppressHistory = true;
        try {
            verification.set(null);
            verificationName.set(null);
            verificationFilter = null;
        } finally {
            suppressHistory = prev;
        }
    }

    // ---- Auto-EQ ----

    /**
     * Run Auto-EQ on the loaded measurement and apply the correction as a curve or as fitted
     * bands in the Auto-EQ bank, per {@link #applyMode}.
     */
    public void runAutoEQ() {
        Measurement m = measurement.get();
        if (m == null) {
            errorMessage.set("Import a measurement before running Auto-EQ.");
            return;
        }
        // An impedance measurement returns without a message; import refuses such files before
        // they get here.
        if (m.kind() == MeasurementKind.IMPEDANCE) return;
        errorMessage.set(null);
        AutoEQSettings s = autoEQWithTarget();
        CrossoverContext ctx = crossoverContext();
        boolean cutOnly = autogain.get();
        AutoEQ.Level level = levelMemo.level(m, s, ctx, cutOnly);
        Measurement sm = levelMemo.smoothed(m, s.smoothingFraction());
        // On a refusal only the error changes: settings, correction and the held run stay as they
        // were.
        if (level.refusal() != null) { errorMessage.set(level.refusal()); return; }
        Double referenceDB = level.referenceDB();
        // runFitDB is set before the property writes below, so the recomputes they schedule read
        // the new fit.
        runFitDB = level.fittedDB();
        // cut only: the target level becomes the one the fit asks for
        if (cutOnly) s = s.withTargetLevelDB(autogainTargetLevel(level));
        targetLevelByAutogain.set(cutOnly);
        // autoEQ.set rather than setAutoEQ, so the flag just set is not cleared by the level
        // change.
        autoEQ.set(s);

        ArbitraryCurve corr = AutoEQ.correction(m, sm, s, referenceDB, ctx, cutOnly);
        guardedRegions.set(AutoEQ.guardedRegions(m, sm, s, ctx));
        correctionSource.set(CorrectionSource.AUTO_EQ);
        importedFilter.set(null);

        if (applyMode.get() == ApplyMode.CURVE) {
            // CURVE mode resets and bypasses the Auto-EQ bank, so an earlier band fit does not act
            // beside the new curve.
            clearAutoEQBands();
            correction.set(corr);
            fitInfo.set(String.format(Locale.ROOT, "Correction curve: %d points", corr.frequencies().length));
        } else {
            // fit over the correction's own support; the settings' range when it is empty
            double[] support = corr.frequencies();
            // Worked: a curve spanning 40 Hz to 16 kHz is fitted over exactly that span. An empty
            // curve falls back to rangeLow and rangeHigh.
            double fitLow = support.length > 0 ? support[0] : s.rangeLow();
            double fitHigh = support.length > 0 ? support[support.length - 1] : s.rangeHigh();
            List<FilterBand> fit = BandFit.fit(corr, Math.max(1, bandCount.get()), fitLow, fitHigh, 0.5,
                    expert.get().autoMaxQ(), AutoEQ.heldEnds(sm, s, ctx, corr));
            writeAutoEQBands(fit);
            // In BANDS mode the curve is removed, leaving the fitted bands as the only correction.
            correction.set(null);
            fitInfo.set(String.format(Locale.ROOT, "Fitted %d band%s", fit.size(), fit.size() == 1 ? "" : "s"));
        }
        // The run inputs are recorded last, so they hold the final state. The explicit false
        // overrides any stale value the listeners computed along the way.
        recordRunInputs(ctx);
        staleFromFile = false;
        autoEQStale.set(false);
    }

    /** Auto-EQ's settings with the target from {@link #targetMode} composed in. */
    AutoEQSettings autoEQWithTarget() {
        AutoEQSettings s = autoEQ.get(), withTarget;
        switch (targetMode.get()) {
            case FLAT -> withTarget = s.withHouseCurve(null).withTargetSlopeDBPerOctave(0)
                    .withTargetZero(TargetZero.EVERYWHERE);
            case SLOPE -> withTarget = s.withHouseCurve(null)
                    .withTargetZero(TargetZero.EVERYWHERE);
            case CUSTOM -> {
                HouseCurveDesign d = houseCurveDesign.get();
                // CUSTOM without a design acts like SLOPE: no house curve, zero everywhere, and
                // the slope kept.
                if (d == null) { withTarget = s.withHouseCurve(null).withTargetZero(TargetZero.EVERYWHERE); break; }
                ArbitraryCurve curve = d.curve();
                withTarget = s.withHouseCurve(curve).withTargetZero(TargetZero.custom(d, curve));
            }
            case IMPORTED -> {
                ArbitraryCurve c = importedHouseCurve.get();
                ImportedTargetZero z = importedTargetZero.get();
                // An empty imported curve bypasses z.apply and z.zero.
                withTarget = c == null || c.frequencies().length == 0
                        ? s.withHouseCurve(c).withTargetZero(TargetZero.EVERYWHERE)
                        : s.withHouseCurve(z.apply(c)).withTargetZero(z.zero(c));
            }
            // Reached only by a TargetMode constant without a case.
            default -> throw new MatchException(null, null);
        }
        return withTarget;
    }

    // ---- gain normalize ----

    /** Shift {@code gainDB} so the filter's peak magnitude sits at 0 dB. No-op when the peak is not finite. */
    public void normalizeGain() {
        DesignResult r = currentResult("Nothing was normalized");
        if (r == null) return;
        // Worked: a peak of +2.5 dB with a gain of 0 sets the gain to −2.5 dB. It goes through
        // setSettings, so it recomputes and records history.
        double peak = peakOf(r);
        // A filter with no magnitude points gives a peak of −infinity and changes nothing.
        if (Double.isFinite(peak)) setSettings(settings().withGainDB(settings().gainDB() - peak));
    }

    /** The published filter's peak magnitude in dB. */
    public double filterPeakDb() { return peakOf(result.get()); }

    private static double peakOf(DesignResult r) {
        if (r == null) return Double.NEGATIVE_INFINITY;
        double peak = Double.NEGATIVE_INFINITY;
        for (double v : r.filter().magnitudeDB()) peak = Math.max(peak, v);
        return peak;
    }

    /** Record the inputs of the run just made, for the staleness check. */
    private void recordRunInputs(CrossoverContext ctx) {
        // autoEQWithTarget, not autoEQ, so a change of target mode also counts as stale.
        lastRunSettings = autoEQWithTarget();
        lastRunAutogain = autogain.get();
        lastRunApplyMode = applyMode.get();
        lastRunBandCount = bandCount.get();
        lastRunCrossover = crossoverStaleKey(ctx);   // null while no crossover is in force
        lastRunAutoMaxQ = expert.get().autoMaxQ();
        lastRunMeasurement = measurement.get();
    }

    private void refreshAutoEQStale() { autoEQStale.set(autoEQIsStale()); }

    private boolean autoEQIsStale() {
        // Compared by identity: reloading the same file yields a new Measurement and marks the run
        // stale.
        if (lastRunSettings == null) return false;          // no run, nothing to go stale
        return staleFromFile
                || !lastRunSettings.equals(autoEQWithTarget())
                || lastRunAutogain != autogain.get()
                || lastRunApplyMode != applyMode.get()
                || lastRunBandCount != bandCount.get()
                || lastRunMeasurement != measurement.get()
                || !Objects.equals(lastRunCrossover, crossoverStaleKey(crossoverContext()))
                // the max Q only matters to a band fit
                || (lastRunApplyMode == ApplyMode.BANDS && lastRunAutoMaxQ != expert.get().autoMaxQ());
    }

    /** An empty crossover context compares as null. */
    private static CrossoverContext crossoverStaleKey(CrossoverContext ctx) {
        // A run made with no crossover stays current against an empty context.
        return ctx == null || ctx.isEmpty() ? null : ctx;
    }

    // ---- crossover awareness ----

    /**
     * The crossover in force: the crossover bands of banks 0–5 plus the external filters, with
     * the Auto-EQ floor and the sample rate. An unchanged context returns the previous instance.
     */
    CrossoverContext crossoverContext() {
        List<FilterBand> bands = new ArrayList<>();
        for (CrossoverBand b : snapshotCrossoverBands()) bands.add(b.band());
        CrossoverContext ctx = new CrossoverContext(bands, externalCrossover.get(),
                expert.get().autoEQFloorDB(), settings.get().sampleRate());
        // An equal context returns the previous instance, so run records and memo keys keep one
        // object while nothing changes.
        if (ctx.equals(lastCrossover)) return lastCrossover;
        return lastCrossover = ctx;
    }

    /** The last context {@link #crossoverContext()} returned. */
    private CrossoverContext lastCrossover;

    /** A crossover band with the bank it sits in. */
    record CrossoverBand(int bankIndex, String bankName, FilterBand band) {}

    /** The enabled crossover bands of the banks 0–5 that are not bypassed. */
    List<CrossoverBand> snapshotCrossoverBands() {
        List<CrossoverBand> out = new ArrayList<>();
        // Only banks 0–5 are considered. The excess-phase bank (6) and the Auto-EQ bank (7) never
        // count as crossover.
        for (int i = 0; i < banks.size() && i < 6; i++) {
            BankModel bank = banks.get(i);
            if (bank.bypassed.get()) continue;
            for (BandModel b : bank.bands()) {
                if (!b.enabled.get()) continue;
                FilterBand core = b.toCore();
                if (CrossoverContext.isCrossoverBand(core))
                    out.add(new CrossoverBand(i, bank.name.get(), core));
            }
        }
        return out;
    }

    /** Rebuild the crossover header text: the crossover filters, the floor, and whether a range end releases a slope. */
    private void refreshCrossoverInfo() {
        List<String> parts = new ArrayList<>();
        for (CrossoverBand b : snapshotCrossoverBands())
            parts.add(CrossoverContext.describe(b.band()) + " (" + b.bankName() + ")");
        ExternalCrossover x = externalCrossover.get();
        if (x != null && x.highPass() != null)
            parts.add("external HP " + ExternalCrossover.describe(x.highPass()));
        if (x != null && x.lowPass() != null)
            parts.add("external LP " + ExternalCrossover.describe(x.lowPass()));
        if (parts.isEmpty()) { crossoverInfo.set("Crossover: none"); return; }
        StringBuilder sb = new StringBuilder("Crossover: ").append(String.join(", ", parts));
        sb.append(" · corrected down to ")
                .append(String.format(Locale.ROOT, "%.0f dB", expert.get().autoEQFloorDB()).replace('-', '−'));
        CrossoverContext ctx = crossoverContext();
        AutoEQSettings s = autoEQ.get();
        Measurement m = measurement.get();
        double[] mf = m == null ? null : m.frequencies();
        double d0 = mf != null && mf.length > 0 ? mf[0] : 10;
        // Without a measurement the span is 10 Hz to min(20 kHz, 0.45 × rate). At 48 kHz that is
        // 20 kHz; at 44.1 kHz it is 19.845 kHz.
        double d1 = mf != null && mf.length > 0 ? mf[mf.length - 1] : Math.min(20000d, 0.45 * ctx.sampleRate());
        boolean[] released = AutoEQ.rangeReleasesHold(d0, d1, s, ctx);
        // Below −3 dB at the range end the end sits inside the external slope. Otherwise it is
        // read as above the high-pass.
        if (released[0]) sb.append(ctx.externalDB(s.rangeLow()) < -3
                ? " · Range Low inside the external slope — the slope below it is not corrected"
                : " · Range Low above the external high-pass — its slope is not corrected");
        if (released[1]) sb.append(ctx.externalDB(s.rangeHigh()) < -3
                ? " · Range High inside the external slope — the slope above it is not corrected"
                : " · Range High below the external low-pass — its slope is not corrected");
        crossoverInfo.set(sb.toString());
    }

    // ---- imported filter: install as correction ----

    /**
     * Install an analyzed imported filter as the correction curve. An empty result sets the error
     * message and leaves the correction untouched.
     */
    public void importFilter(String fileName, double sourceSampleRate, FilterImport.Result result) {
        // An empty result leaves the correction and every run field untouched.
        if (!result.hasData()) { errorMessage.set("Couldn't import " + fileName + ": " + result.emptyReason(sourceSampleRate)); return; }
        // An imported curve clears everything a held Auto-EQ run carried, including the Auto-EQ
        // bank.
        runFitDB = null;                  // no Auto-EQ fit shaped this curve
        clearAutoEQBands();
        correction.set(result.curve());
        guardedRegions.set(List.of());
        correctionSource.set(CorrectionSource.IMPORTED);
        targetLevelByAutogain.set(false);
        importedFilter.set(new ImportedFilter(fileName, sourceSampleRate, result.taps(), result.usableLowHz(),
                result.topHz(), result.minDB(), result.maxDB()));
        fitInfo.set(null);
        // A null lastRunSettings ends staleness tracking until the next run.
        lastRunSettings = null;
        autoEQStale.set(false);
    }

    /** Read an impulse text file, analyze it and install it as the correction. */
    public void importFilter(Path path, double sourceSampleRate, double pointsPerOctave,
                             Smoothing smoothing) {
        errorMessage.set(null);
        try {
            ImpulseImport.TextRead read = ImpulseImport.readText(path);
            FilterImport.Result result = FilterImport.analyze(FilterImport.spectrum(read.taps()),
                    sourceSampleRate, pointsPerOctave, smoothing);
            importFilter(path.getFileName().toString(), sourceSampleRate, result);
        } catch (FIRError e) {
            errorMessage.set("Couldn't read the filter: "
                    + (e.detail() != null ? e.detail() : path.getFileName()));
        }
    }

    /** A one-line description of an imported filter; null when none. */
    private static String describeImport(ImportedFilter f) {
        if (f == null) return null;
        return String.format(Locale.ROOT, "Imported %s @ %s · %d taps · %s–%s · %s…%s dB",
                f.name(), formatRate(f.sampleRate()), f.taps(),
                formatFrequency(f.usableLowHz()), formatFrequency(f.topHz()),
                formatDB(f.minDB()), formatDB(f.maxDB()));
    }

    private static String formatRate(double hz) {
        // Worked: 48000 gives "48 kHz" and 44100 gives "44.1 kHz".
        double kHz = hz / 1000.0;
        return kHz == Math.rint(kHz) ? String.format(Locale.ROOT, "%.0f kHz", kHz)
                : String.format(Locale.ROOT, "%.1f kHz", kHz);
    }

    /** The target level a cut-only run sets: the reference level minus the fitted level. */
    private static double autogainTargetLevel(AutoEQ.Level level) {
        return level.referenceDB() - level.fittedDB();
    }

    /** The target level a cut-only run would set now; NaN when there is none. */
    public double autogainTargetLevelDB() {
        Measurement m = measurement.get();
        if (m == null || m.kind() == MeasurementKind.IMPEDANCE) return Double.NaN;
        AutoEQSettings s = autoEQWithTarget();
        CrossoverContext ctx = crossoverContext();
        // true asks for the cut-only fit whatever autogain is set to now.
        AutoEQ.Level level = levelMemo.level(m, s, ctx, true);
        return level.refusal() == null && Double.isFinite(level.referenceDB())
                ? autogainTargetLevel(level) : Double.NaN;
    }

    /** Hz below 1 kHz, kHz above, with one decimal. */
    private static String formatFrequency(double hz) {
        // Worked: 440 gives "440.0 Hz" and 12500 gives "12.5 kHz".
        return hz < 1000 ? String.format(Locale.ROOT, "%.1f Hz", hz)
                : String.format(Locale.ROOT, "%.1f kHz", hz / 1000.0);
    }

    /** One decimal, with a typographic minus sign. */
    private static String formatDB(double v) {
        return String.format(Locale.ROOT, "%.1f", v).replace('-', '−');
    }

    /**
     * Discard the correction curve and its provenance. A target level set by a cut-only Auto-EQ
     * run goes back to 0 dB.
     */
    public void clearCorrection() {
        runFitDB = null;
        // The level is reset only when a cut-only Auto-EQ run set it. A typed level survives
        // clearing.
        if (targetLevelByAutogain.get() && correctionSource.get() == CorrectionSource.AUTO_EQ) {
            autoEQ.set(autoEQ.get().withTargetLevelDB(0));
            targetLevelByAutogain.set(false);
        }
        correction.set(null);
        guardedRegions.set(List.of());
        correctionSource.set(CorrectionSource.NONE);
        importedFilter.set(null);
        fitInfo.set(null);
        lastRunSettings = null;
        autoEQStale.set(false);
    }

    // ---- excess phase ----

    /**
     * Run the excess-phase analysis on the loaded measurement and apply the result per
     * {@link #phaseApplyMode}: CURVE → a phase correction curve; BANDS → fitted bands in the
     * excess-phase bank.
     */
    public void runAutoPhase() {
        Measurement m = measurement.get();
        // Auto-phase needs phase data; a magnitude-only file is refused.
        if (m == null || m.phaseDegrees() == null) {
            errorMessage.set("Auto-phase needs a measurement with phase data.");
            return;
        }
        errorMessage.set(null);
        AutoPhaseResult result = AutoPhase.analyze(m, autoPhase.get());
        autoPhaseReport.set(result != null ? result.report() : null);
        ArbitraryPhaseCurve curve = result != null ? result.curve() : null;

        if (phaseApplyMode.get() == ApplyMode.CURVE) {
            // CURVE mode resets and bypasses the excess-phase bank, so earlier phase bands do not
            // stack with the curve.
            clearBankBands(EXCESS_PHASE_BANK_INDEX);
            phaseCorrection.set(curve);
            phaseFitInfo.set(curve == null ? "No correction produced."
                    : String.format(Locale.ROOT, "Phase correction: %d points", curve.frequencies().length));
        } else {
            // With no curve, BANDS mode writes an empty fit. Every slot is then disabled, but the
            // bank is still un-bypassed.
            List<FilterBand> fit = curve == null ? List.of()
                    : PhaseBandFit.fit(curve, Math.max(1, phaseBandCount.get()),
                            autoPhase.get().rangeLow(), autoPhase.get().rangeHigh());
            writeBankBands(EXCESS_PHASE_BANK_INDEX, fit);
            phaseCorrection.set(null);
            phaseFitInfo.set(String.format(Locale.ROOT, "Fitted %d phase band%s",
                    fit.size(), fit.size() == 1 ? "" : "s"));
        }
    }

    /** Discard the phase correction curve; the excess-phase bank is left as it is. */
    public void clearPhaseCorrection() {
        phaseCorrection.set(null);
        phaseFitInfo.set(null);
    }

    // ---- house curve ----

    /** Load a house-curve preset into the Custom sliders and switch to Custom. */
    public void applyHouseCurvePreset(HouseCurvePreset preset) {
        // The design is set before the mode, so the switch to CUSTOM composes the new sliders.
        houseCurveDesign.set(preset.design());
        targetMode.set(TargetMode.CUSTOM);
    }

    /** Import a house curve from a measurement file and switch to the imported target. */
    public void importHouseCurve(Path path) {
        errorMessage.set(null);
        try {
            List<String> notes = new ArrayList<>();
            Measurement m = Measurement.load(path, notes::add);
            // The file's kind is not checked, so an impedance trace also loads as a house curve.
            importedHouseCurve.set(new ArbitraryCurve(m.frequencies(), m.splDB(), true));
            targetMode.set(TargetMode.IMPORTED);
            // the measurement kind doesn't matter for a house curve, so the kind notes are dropped
            notes.remove(Measurement.OHM_LIKE_NOTE);
            notes.remove(Measurement.NOT_OHMS_NOTE);
            surfaceNotes(notes);
        } catch (FIRError e) {
            errorMessage.set("Couldn't read the house curve: "
                    + (e.detail() != null ? e.detail() : path.getFileName()));
        }
    }

    /** Drop the imported house curve; an imported target falls back to flat. */
    public void removeHouseCurve() {
        importedHouseCurve.set(null);
        if (targetMode.get() == TargetMode.IMPORTED) targetMode.set(TargetMode.FLAT);
    }

    // ---- writing fitted bands into a bank ----

    private void clearAutoEQBands() {
        clearBankBands(AUTO_EQ_BANK_INDEX);
    }

    private void writeAutoEQBands(List<FilterBand> fit) {
        writeBankBands(AUTO_EQ_BANK_INDEX, fit);
    }

    /** Reset a bank's bands and bypass it. */
    private void clearBankBands(int bankIndex) {
        // An index beyond the banks is a no-op, e.g. after loading a project with fewer banks.
        if (bankIndex >= banks.size()) return;
        BankModel bank = banks.get(bankIndex);
        bank.resetBands();
        bank.bypassed.set(true);
    }

    /** Write {@code fit} into a bank's slots, disable the rest, and un-bypass the bank. */
    private void writeBankBands(int bankIndex, List<FilterBand> fit) {
        if (bankIndex >= banks.size()) return;
        BankModel bank = banks.get(bankIndex);
        List<BandModel> slots = bank.bands();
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
                slot.type.set(BandType.PEAK);
                slot.frequency.set(1000);
                slot.gainDB.set(0);
                slot.q.set(1);
                slot.enabled.set(false);
            }
        }
        // The bank is un-bypassed even for an empty fit.
        bank.bypassed.set(false);
    }

    // ---- history ----

    public DesignHistory history() { return history; }

    /** An immutable copy of the design state a history entry holds. */
    DesignSnapshot captureSnapshot() {
        List<Bank> bankStates = new ArrayList<>(banks.size());
        for (BankModel b : banks) bankStates.add(b.toCore());
        // runFitDB() is gated, so the entry holds null unless Auto-EQ owns the correction.
        return new DesignSnapshot(bankStates, settings.get(),
                autoCentering.get(), autoWindow.get(), expert.get(),
                correction.get(), correctionSource.get(), importedFilter.get(), phaseCorrection.get(),
                autoEQ.get(), autoPhase.get(), targetMode.get(), houseCurveDesign.get(),
                importedHouseCurve.get(), importedTargetZero.get(), externalCrossover.get(),
                displaySmoothing.get(), measurement.get(),
                measurementName.get(), measurementPath, targetLevelByAutogain.get(), runFitDB());
    }

    /** Install a history entry in place — listeners stay attached, history is suppressed. */
    void restoreSnapshot(DesignSnapshot s) {
        boolean prev = suppressHistory;
        suppressHistory = true;
        try {
            // The fit is set first, so recomputes fired while restoring read the restored fit.
            runFitDB = s.autoEQRunFitDB();
            // banks are restored index by index where both sides have one
            int n = Math.min(banks.size(), s.banks().size());
            for (int i = 0; i < n; i++) applyBank(banks.get(i), s.banks().get(i));
            settings.set(s.settings());
            autoCentering.set(s.autoCentering());
            autoWindow.set(s.autoWindow());
            expert.set(s.expert());
            correction.set(s.correction());
            correctionSource.set(s.correctionSource());
            importedFilter.set(s.importedFilter());
            // A snapshot with an Auto-EQ source keeps the live guarded regions, fit info and run
            // inputs.
            if (s.correctionSource() != CorrectionSource.AUTO_EQ) {
                // an imported correction, or none, has no Auto-EQ run behind it
                guardedRegions.set(List.of());
                fitInfo.set(null);
                lastRunSettings = null;
                autoEQStale.set(false);
            }
            phaseCorrection.set(s.phaseCorrection());
            autoEQ.set(s.autoEQ());
            // The flag is set directly from the snapshot after autoEQ, so no listener can
            // overwrite it.
            targetLevelByAutogain.set(s.targetLevelByAutogain());
            autoPhase.set(s.autoPhase());
            houseCurveDesign.set(s.houseCurveDesign());
            importedHouseCurve.set(s.importedHouseCurve());
            importedTargetZero.set(s.importedTargetZero());
            // setExternalCrossover turns null into NONE and skips an equal write.
            setExternalCrossover(s.externalCrossover());
            // The mode is set after the curves and designs it selects.
            targetMode.set(s.targetMode());
            displaySmoothing.set(s.displaySmoothing());
            measurement.set(s.measurement());
            measurementName.set(s.measurementName());
            measurementPath = s.measurementPath();
        } finally { suppressHistory = prev; }
    }

    private static void applyBank(BankModel live, Bank state) {
        live.name.set(state.name());
        live.bypassed.set(state.bypassed());
        List<BandModel> slots = live.bands();
        List<FilterBand> src = state.bands();
        // Bands beyond the shorter list keep their live values.
        int n = Math.min(slots.size(), src.size());   // index-align what exists both sides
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

    // ---- project (save / open) ----

    private ToolState toolState() {
        return new ToolState(targetMode.get(), houseCurveDesign.get(), importedHouseCurve.get(),
                applyMode.get(), bandCount.get(), autogain.get(),
                phaseApplyMode.get(), phaseBandCount.get(), autoCentering.get(), autoWindow.get(),
                correctionSource.get(), importedFilter.get(), externalCrossover.get(),
                targetLevelByAutogain.get(), importedTargetZero.get(), runFitDB(),
                // the staleness flag is only written beside a run fit
                runFitDB() == null || lastRunSettings == null ? null : autoEQIsStale());
    }

    /** Build the project document from the live state. */
    public ProjectDocument toDocument() {
        List<Bank> coreBanks = new ArrayList<>(banks.size());
        for (BankModel b : banks) coreBanks.add(b.toCore());
        ArbitraryCurve corr = correction.get();
        ArbitraryPhaseCurve phaseCorr = phaseCorrection.get();
        return new ProjectDocument(settings.get(), coreBanks, autoEQ.get(),
                corr != null && corr.enabled() ? corr : null,
                measurementPath, measurement.get(),
                phaseCorr != null && phaseCorr.enabled() ? phaseCorr : null,
                autoPhase.get(), expert.get(), verification.get(), toolState(),
                reference.get(), reference.get() != null ? referenceName.get() : null);
    }

    /** Replace the live state from a document, discarding the linked measurement file's notes. */
    public void loadDocument(ProjectDocument doc) { loadDocument(doc, note -> {}); }

    /**
     * Replace the whole live state from a document in place, without recording history, and make
     * it the history baseline. When the document holds no measurement data, the linked measurement
     * file is read if it is readable; otherwise it is skipped. {@code notes} receives the notes
     * that read raises.
     */
    public void loadDocument(ProjectDocument doc, Consumer<String> notes) {
        boolean prev = suppressHistory;
        suppressHistory = true;
        try {
            // fromCore builds fresh banks. setAll then runs the bank listener, which detaches the
            // old banks and attaches the new ones.
            List<BankModel> rebuilt = new ArrayList<>(doc.banks().size());
            for (Bank bank : doc.banks()) rebuilt.add(BankModel.fromCore(bank));
            banks.setAll(rebuilt);
            // The index is −1 for a document with no banks, and activeBank() then returns null.
            activeBankIndex.set(rebuilt.isEmpty() ? -1 : 0);
            selectedBandID.set(rebuilt.isEmpty() || rebuilt.get(0).bands().isEmpty()
                    ? null : rebuilt.get(0).bands().get(0).id());
            autoEQ.set(doc.autoEQ() != null ? doc.autoEQ() : AutoEQSettings.defaults());
            autoPhase.set(doc.autoPhase() != null ? doc.autoPhase() : AutoPhaseSettings.defaults());
            expert.set(doc.expert() != null ? doc.expert() : ExpertSettings.defaults());
            correction.set(doc.correction());
            phaseCorrection.set(doc.phaseCorrection());
            guardedRegions.set(List.of());
            fitInfo.set(null);
            // A loaded project holds no live run. Run inputs are recorded again below only when
            // the file carries a staleness flag.
            lastRunSettings = null;
            autoEQStale.set(false);
            phaseFitInfo.set(null);
            autoPhaseReport.set(null);
            ToolState t = doc.tools() != null ? doc.tools() : ToolState.defaults();
            targetMode.set(t.targetMode());
            houseCurveDesign.set(t.houseCurveDesign() != null ? t.houseCurveDesign() : HouseCurveDesign.defaults());
            importedHouseCurve.set(t.importedHouseCurve());
            importedTargetZero.set(t.importedTargetZero());
            setExternalCrossover(t.externalCrossover());
            applyMode.set(t.applyMode());
            bandCount.set(t.bandCount());
            autogain.set(t.autogain());
            targetLevelByAutogain.set(t.targetLevelByAutogain());
            phaseApplyMode.set(t.phaseApplyMode());
            phaseBandCount.set(t.phaseBandCount());
            autoCentering.set(t.autoCentering());
            autoWindow.set(t.autoWindow());
            // an IMPORTED stamp without the curve it describes loads as NONE
            boolean importedWithoutItsCurve = t.correctionSource() == CorrectionSource.IMPORTED
                    && doc.correction() == null;
            // An IMPORTED stamp without its curve loads as NONE and drops the imported filter with
            // it.
            correctionSource.set(importedWithoutItsCurve ? CorrectionSource.NONE : t.correctionSource());
            importedFilter.set(importedWithoutItsCurve ? null : t.importedFilter());
            runFitDB = t.autoEQRunFitDB();
            // These are cleared before loading, so a project without a measurement does not keep
            // the previous one.
            removeMeasurement();
            removeVerification();
            // an impedance reference is dropped with its name
            Measurement ref = doc.reference();
            if (ref != null && ref.kind() == MeasurementKind.IMPEDANCE) {
                ref = null;
            }
            setReference(ref, ref == null ? null
                    : doc.referenceName() != null && !doc.referenceName().isBlank()
                            ? doc.referenceName() : "Reference");
            if (doc.measurement() != null && doc.measurement().kind() != MeasurementKind.IMPEDANCE) {
                measurement.set(doc.measurement());
                measurementPath = doc.measurementPath();
                String mp = measurementPath == null ? "" : measurementPath;
                // Worked: "C:\data\left.txt" gives "left.txt", "/m/a.frd" gives "a.frd", and a
                // null or blank path gives "Measurement".
                int cut = Math.max(mp.lastIndexOf('/'), mp.lastIndexOf('\\'));
                String name = cut >= 0 ? mp.substring(cut + 1) : mp;
                measurementName.set(name.isBlank() ? "Measurement" : name);
                // A verification loads only beside an embedded measurement. verificationFilter
                // stays null, so its result curve adds no filter delta.
                if (doc.verification() != null && doc.verification().kind() != MeasurementKind.IMPEDANCE) {
                    verification.set(doc.verification());
                    verificationName.set("Verification");
                }
            } else if (doc.measurementPath() != null) {
                // a missing or unreadable linked file never blocks opening the project
                Path p = Path.of(doc.measurementPath());
                if (Files.isReadable(p)) {
                    try {
                        Measurement m = Measurement.load(p, notes);
                        if (m.kind() != MeasurementKind.IMPEDANCE) {
                            measurement.set(m);
                            measurementName.set(p.getFileName().toString());
                            measurementPath = p.toAbsolutePath().toString();
                        }
                    } catch (FIRError ignored) {
                    }
                }
            }
            // Settings are set before derivedRunFitDB, which reads the sample rate and the floor
            // through crossoverContext().
            settings.set(doc.settings());
            // a project without a stored run fit gets one derived from the loaded state
            if (runFitDB == null) {
                runFitDB = derivedRunFitDB();
                // runFitDB is a plain field, so no listener sees this change. The explicit
                // recompute picks it up.
                if (runFitDB != null) scheduleRecompute();
            }
            staleFromFile = false;
            // The inputs are recorded from the loaded state. The file's flag then holds the run
            // stale until the next run or import.
            if (runFitDB() != null && t.autoEQRunStale() != null) {
                recordRunInputs(crossoverContext());
                staleFromFile = t.autoEQRunStale();
                refreshAutoEQStale();
            }
        } finally { suppressHistory = prev; }
        // The baseline is marked after all the writes, so opening a project leaves no undo
        // entries.
        history.markBaseline();   // a freshly loaded project is the new baseline
    }

    /** The level fit an Auto-EQ correction on the loaded measurement implies; null when there is none. */
    private Double derivedRunFitDB() {
        Measurement m = measurement.get();
        if (correctionSource.get() != CorrectionSource.AUTO_EQ || m == null
                || m.kind() == MeasurementKind.IMPEDANCE) return null;
        AutoEQSettings s = autoEQWithTarget();
        AutoEQ.Level level = levelMemo.level(m, s, crossoverContext(), autogain.get());
        if (!level.aligned()) return null;
        // This is the inverse of autogainTargetLevel. Worked for cut-only: a reference of 85 dB
        // and a target level of −3 give 88 dB. Otherwise the fitted level is used as is.
        return autogain.get() ? level.referenceDB() - s.targetLevelDB() : level.fittedDB();
    }

    /**
     * Save the current state to {@code path} and make it the current project (clears the dirty flag).
     * On failure, sets the error text and leaves the path/dirty state untouched.
     * @return {@code true} iff the project was written.
     */
    public boolean saveProject(Path path) {
        errorMessage.set(null);
        try {
            toDocument().save(path);
            // The project is marked saved only after the write succeeded.
            markSaved(path);
            return true;
        } catch (FIRError e) {
            errorMessage.set("Couldn't save the project: "
                    + (e.detail() != null ? e.detail() : path.getFileName()));
            return false;
        }
    }

    /**
     * Open a project document from {@code path}, replacing the live state, then mark it as the current
     * project. Sets the error text and loads nothing on a read failure.
     */
    public void openProject(Path path) {
        errorMessage.set(null);
        try {
            List<String> notes = new ArrayList<>();
            loadDocument(ProjectDocument.load(path, notes::add), notes::add);
            markSaved(path);
            surfaceNotes(notes);
        } catch (FIRError e) {
            errorMessage.set("Couldn't open the project: "
                    + (e.detail() != null ? e.detail() : path.getFileName()));
        }
    }

    /** Show a load's notes, one per line, in the error message. */
    private void surfaceNotes(List<String> notes) {
        // An empty list leaves errorMessage as it is.
        if (!notes.isEmpty()) errorMessage.set(String.join("\n", notes));
    }

    /** Reset to a fresh default project with no path, marked clean. */
    public void newProject() {
        boolean prev = suppressHistory;
        suppressHistory = true;
        // These tool settings are reset under suppressed history, so the reset opens no undo
        // entry.
        try {
            autoCentering.set(true);
            autoWindow.set(true);
            targetMode.set(TargetMode.FLAT);
            houseCurveDesign.set(HouseCurveDesign.defaults());
            importedHouseCurve.set(null);
            importedTargetZero.set(ImportedTargetZero.DEFAULT);
            displaySmoothing.set(0);
            applyMode.set(ApplyMode.CURVE);
            bandCount.set(12);
            autogain.set(true);
            phaseApplyMode.set(ApplyMode.CURVE);
            phaseBandCount.set(8);
            errorMessage.set(null);
        } finally { suppressHistory = prev; }
        loadDocument(freshDocument());
        markSaved(null);
    }

    private static ProjectDocument freshDocument() {
        List<Bank> coreBanks = new ArrayList<>();
        for (BankModel b : BankModel.defaultBanks()) coreBanks.add(b.toCore());
        return new ProjectDocument(DesignSettings.defaults(), coreBanks, AutoEQSettings.defaults(),
                null, null, null, AutoPhaseSettings.defaults(), ExpertSettings.defaults());
    }

    /** Record {@code path} as the current project and re-baseline change tracking to the live JSON. */
    public void markSaved(Path path) {
        projectPath.set(path);
        // The baseline is the full document's JSON, so any difference in serialized form counts as
        // dirty.
        savedJson = toDocument().toJson();
        dirty.set(false);
    }

    /** Recompute the dirty flag: live state vs. the last save. */
    public void refreshDirty() {
        // With no baseline yet, the model is never dirty.
        dirty.set(savedJson != null && !toDocument().toJson().equals(savedJson));
    }

    /** True when the live state has diverged from the last save or open. */
    public boolean isDirty() { refreshDirty(); return dirty.get(); }

    public ReadOnlyBooleanProperty dirtyProperty() { return dirty.getReadOnlyProperty(); }
    public Path projectPath() { return projectPath.get(); }
    public ObjectProperty<Path> projectPathProperty() { return projectPath; }

    /** Stop the background recompute worker and the history. */
    public void shutdown() {
        // After shutdownNow, publish and reportComputeFailure return without touching state.
        scheduler.shutdownNow();
        history.shutdown();
    }

    /**
     * Caches the values the recompute and Auto-EQ ask for repeatedly: smoothed measurements, the
     * level fit, the target curve and the neutral level fit. Each is keyed by its inputs
     * (measurements by identity) and recomputed when they differ.
     */
    static final class LevelMemo {
        // two slots, the older one overwritten on a miss
        private final Measurement[] smoothedOf = new Measurement[2];
        /**
         * Two slots let the run's smoothing fraction and the neutral fraction stay cached
         * together.
         */
        private final double[] smoothedFraction = new double[2];
        private final Measurement[] smoothed = new Measurement[2];
        private int smoothedNext;

        private Measurement levelOf;
        private AutoEQSettings levelSettings;
        private CrossoverContext levelCrossover;
        private boolean levelAutogain;
        private AutoEQ.Level level;

        private Measurement targetOf;
        private AutoEQSettings targetSettings;
        private CrossoverContext targetCrossover;
        private double[] target;

        private Measurement neutralOf;
        private AutoEQSettings neutralSettings;
        private CrossoverContext neutralCrossover;
        private AutoEQ.Level neutral;

        synchronized Measurement smoothed(Measurement m, double fraction) {
            // A hit needs the same Measurement instance and exactly the same fraction.
            for (int i = 0; i < 2; i++)
                if (smoothed[i] != null && smoothedOf[i] == m && smoothedFraction[i] == fraction)
                    return smoothed[i];
            int i = smoothedNext;
            // Slots alternate 0, 1, 0, …, so a miss overwrites the slot not written last.
            smoothedNext = 1 - i;
            smoothed[i] = m.smoothed(fraction);
            smoothedOf[i] = m;
            smoothedFraction[i] = fraction;
            return smoothed[i];
        }

        /** The target curve on the measurement's grid, crossover included; a copy each call. */
        synchronized double[] target(Measurement m, AutoEQSettings s, CrossoverContext ctx) {
            if (target != null && targetOf == m
                    && sameShape(s, targetSettings) && ctx.equals(targetCrossover))
                return target.clone();
            double[] grid = m.frequencies();
            double[] t = new double[grid.length];
            for (int i = 0; i < grid.length; i++)
                t[i] = AutoEQ.targetShapeDB(s, grid[i]) + ctx.xDB(grid[i]);
            target = t;
            targetOf = m;
            targetSettings = s;
            targetCrossover = ctx;
            return t.clone();
        }

        private static boolean sameShape(AutoEQSettings a, AutoEQSettings b) {
            // Only slope and house curve are compared, so other setting changes reuse the cached
            // curve. Double.compare makes NaN match NaN and tells 0.0 from −0.0.
            return b != null
                    && Double.compare(a.targetSlopeDBPerOctave(), b.targetSlopeDBPerOctave()) == 0
                    && Objects.equals(a.houseCurve(), b.houseCurve());
        }

        synchronized AutoEQ.Level level(Measurement m, AutoEQSettings s, CrossoverContext ctx,
                boolean autogain) {
            // The key is the whole settings value plus the autogain flag, so any settings change
            // re-fits.
            if (level != null && levelOf == m && autogain == levelAutogain
                    && s.equals(levelSettings) && ctx.equals(levelCrossover))
                return level;
            level = AutoEQ.level(m, smoothed(m, s.smoothingFraction()), s, ctx, autogain);
            levelOf = m;
            levelSettings = s;
            levelCrossover = ctx;
            levelAutogain = autogain;
            return level;
        }

        /** {@link #level} under {@link DesignModel#neutralSettings} without autogain. */
        synchronized AutoEQ.Level neutral(Measurement m, AutoEQSettings target,
                CrossoverContext ctx) {
            // The neutral settings are rebuilt on every call to form the key. Two equal targets
            // therefore share one cached fit.
            AutoEQSettings s = DesignModel.neutralSettings(target);
            if (neutral != null && neutralOf == m && s.equals(neutralSettings)
                    && ctx.equals(neutralCrossover))
                return neutral;
            neutral = AutoEQ.level(m, smoothed(m, s.smoothingFraction()), s, ctx, false);
            neutralOf = m;
            neutralSettings = s;
            neutralCrossover = ctx;
            return neutral;
        }
    }

    /**
     * An immutable snapshot of every input {@code compute} reads — assembled on the FX thread by
     * {@code snapshotInputs()}, consumed off-thread by {@code compute(...)}. {@code generation} is
     * the input generation the result is published for.
     */
    record Inputs(List<FilterBand> bands, DesignSettings settings, ArbitraryCurve correction,
                  CorrectionSource correctionSource,
                  ArbitraryPhaseCurve phaseCorrection, Measurement measurement, AutoEQSettings autoEQ,
                  AutoPhaseSettings autoPhase, List<AcousticNull.Region> guardedRegions,
                  double displaySmoothing, AutoEQSettings autoEQTarget, boolean autogain,
                  CrossoverContext crossover,
                  LevelMemo levelMemo, Measurement verification,
                  FrequencyResponse verificationFilter, Measurement reference, boolean autoCentering,
                  boolean autoWindow, ExpertSettings expert,
                  boolean autogainRunInForce,
                  Double runFitDB,
                  long generation) {}
}
