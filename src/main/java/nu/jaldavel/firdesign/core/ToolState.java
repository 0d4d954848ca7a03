/*
 * Holds one immutable snapshot of the tool's design settings as a record. Every construction path
 * ends in the compact constructor, which turns null enum-like fields into defaults and clears
 * fields that only mean something under one correction source. The shorter constructors form a
 * chain: each fills in the last field it lacks and hands off to the next longer one until the
 * canonical form is reached. defaults() gives the starting state by calling the canonical form
 * directly.
 */
package nu.jaldavel.firdesign.core;

/**
 * Design state of the tool.
 */
public record ToolState(
        TargetMode targetMode,
        HouseCurveDesign houseCurveDesign,
        ArbitraryCurve importedHouseCurve,   // may be null
        ApplyMode applyMode,
        int bandCount,
        boolean autogain,
        ApplyMode phaseApplyMode,
        int phaseBandCount,
        boolean autoCentering,
        boolean autoWindow,
        CorrectionSource correctionSource,
        ImportedFilter importedFilter,        // null unless IMPORTED
        ExternalCrossover externalCrossover,
        boolean targetLevelByAutogain,        // "Target level by autogain" toggle
        ImportedTargetZero importedTargetZero,
        Double autoEQRunFitDB,   // run residual; null unless AUTO_EQ with a finite value
        Boolean autoEQRunStale   // has the target changed since the run; null unless AUTO_EQ
) {
    /**
     * Fills defaults for null fields; the run residual and stale flag are kept
     * only under AUTO_EQ, the imported filter only under IMPORTED.
     */
    public ToolState {
        // Null is swapped for the default here and in the next five lines, so those accessors
        // never return null; houseCurveDesign, importedHouseCurve and the two band counts pass
        // through unchanged.
        if (importedTargetZero == null) importedTargetZero = ImportedTargetZero.DEFAULT; // legacy callers
        if (externalCrossover == null) externalCrossover = ExternalCrossover.NONE; // legacy callers: none
        // For example, a caller passing null targetMode and null applyMode gets FLAT and CURVE.
        if (targetMode == null) targetMode = TargetMode.FLAT;
        if (applyMode == null) applyMode = ApplyMode.CURVE;
        if (phaseApplyMode == null) phaseApplyMode = ApplyMode.CURVE;
        if (correctionSource == null) correctionSource = CorrectionSource.NONE;
        // The imported filter is dropped whenever the source is not IMPORTED, so moving a state to
        // another source and back loses it; the caller must supply it again.
        if (correctionSource != CorrectionSource.IMPORTED) importedFilter = null;
        // The residual is cleared in two cases: the source is not AUTO_EQ, or the value is NaN or
        // infinite. Under AUTO_EQ, 1.5 is kept while Double.NaN becomes null.
        if (correctionSource != CorrectionSource.AUTO_EQ
                || (autoEQRunFitDB != null && !Double.isFinite(autoEQRunFitDB))) {
            autoEQRunFitDB = null;
        }
        // This check is separate from the residual's, so under AUTO_EQ the stale flag keeps
        // whatever was passed, even when the residual was cleared as non-finite.
        if (correctionSource != CorrectionSource.AUTO_EQ) autoEQRunStale = null; // stale is an AUTO_EQ fact
    }

    /** Call sites without a stale flag. */
    public ToolState(TargetMode targetMode, HouseCurveDesign houseCurveDesign,
                     ArbitraryCurve importedHouseCurve, ApplyMode applyMode, int bandCount,
                     boolean autogain, ApplyMode phaseApplyMode, int phaseBandCount,
                     boolean autoCentering, boolean autoWindow, CorrectionSource correctionSource,
                     ImportedFilter importedFilter, ExternalCrossover externalCrossover,
                     boolean targetLevelByAutogain, ImportedTargetZero importedTargetZero,
                     Double autoEQRunFitDB) {
        // Passes null for the stale flag, so an AUTO_EQ state built this way reports stale as null
        // rather than false.
        this(targetMode, houseCurveDesign, importedHouseCurve, applyMode, bandCount, autogain,
                phaseApplyMode, phaseBandCount, autoCentering, autoWindow, correctionSource,
                importedFilter, externalCrossover, targetLevelByAutogain, importedTargetZero,
                autoEQRunFitDB, null);
    }

    /** Call sites without a run: residual null, stale null. */
    public ToolState(TargetMode targetMode, HouseCurveDesign houseCurveDesign,
                     ArbitraryCurve importedHouseCurve, ApplyMode applyMode, int bandCount,
                     boolean autogain, ApplyMode phaseApplyMode, int phaseBandCount,
                     boolean autoCentering, boolean autoWindow, CorrectionSource correctionSource,
                     ImportedFilter importedFilter, ExternalCrossover externalCrossover,
                     boolean targetLevelByAutogain, ImportedTargetZero importedTargetZero) {
        // Passes a null residual, which then goes on to the constructor above and gets a null
        // stale flag as well.
        this(targetMode, houseCurveDesign, importedHouseCurve, applyMode, bandCount, autogain,
                phaseApplyMode, phaseBandCount, autoCentering, autoWindow, correctionSource,
                importedFilter, externalCrossover, targetLevelByAutogain, importedTargetZero, null);
    }

    /** Call sites without imported zero bands. */
    public ToolState(TargetMode targetMode, HouseCurveDesign houseCurveDesign,
                     ArbitraryCurve importedHouseCurve, ApplyMode applyMode, int bandCount,
                     boolean autogain, ApplyMode phaseApplyMode, int phaseBandCount,
                     boolean autoCentering, boolean autoWindow, CorrectionSource correctionSource,
                     ImportedFilter importedFilter, ExternalCrossover externalCrossover,
                     boolean targetLevelByAutogain) {
        // Supplies ImportedTargetZero.DEFAULT, the same value the compact constructor would put in
        // place of null.
        this(targetMode, houseCurveDesign, importedHouseCurve, applyMode, bandCount, autogain,
                phaseApplyMode, phaseBandCount, autoCentering, autoWindow, correctionSource,
                importedFilter, externalCrossover, targetLevelByAutogain,
                ImportedTargetZero.DEFAULT);
    }

    /** Call sites without the target-level toggle: off. */
    public ToolState(TargetMode targetMode, HouseCurveDesign houseCurveDesign,
                     ArbitraryCurve importedHouseCurve, ApplyMode applyMode, int bandCount,
                     boolean autogain, ApplyMode phaseApplyMode, int phaseBandCount,
                     boolean autoCentering, boolean autoWindow, CorrectionSource correctionSource,
                     ImportedFilter importedFilter, ExternalCrossover externalCrossover) {
        // The target-level toggle is a primitive, so it is set to false explicitly instead of
        // being left to normalisation.
        this(targetMode, houseCurveDesign, importedHouseCurve, applyMode, bandCount, autogain,
                phaseApplyMode, phaseBandCount, autoCentering, autoWindow, correctionSource,
                importedFilter, externalCrossover, false);
    }

    /** Call sites without an external crossover: none. */
    public ToolState(TargetMode targetMode, HouseCurveDesign houseCurveDesign,
                     ArbitraryCurve importedHouseCurve, ApplyMode applyMode, int bandCount,
                     boolean autogain, ApplyMode phaseApplyMode, int phaseBandCount,
                     boolean autoCentering, boolean autoWindow, CorrectionSource correctionSource,
                     ImportedFilter importedFilter) {
        // Supplies ExternalCrossover.NONE and starts the chain that runs through each constructor
        // above.
        this(targetMode, houseCurveDesign, importedHouseCurve, applyMode, bandCount, autogain,
                phaseApplyMode, phaseBandCount, autoCentering, autoWindow, correctionSource,
                importedFilter, ExternalCrossover.NONE);
    }

    /**
     * Builds the starting state: FLAT target, CURVE apply modes, 12 magnitude bands and 8 phase
     * bands, with autogain, auto-centering and auto-window on and no correction source.
     */
    public static ToolState defaults() {
        // Uses the canonical form with every field given, so no delegation happens; the null
        // filter, residual and stale values would be cleared anyway, since the source is NONE.
        return new ToolState(TargetMode.FLAT, HouseCurveDesign.defaults(), null,
                ApplyMode.CURVE, 12, true, ApplyMode.CURVE, 8, true, true,
                CorrectionSource.NONE, null, ExternalCrossover.NONE, false, ImportedTargetZero.DEFAULT, null, null);
    }
}
