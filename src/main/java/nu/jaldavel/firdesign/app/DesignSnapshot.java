package nu.jaldavel.firdesign.app;

import java.util.List;

import nu.jaldavel.firdesign.core.ArbitraryCurve;
import nu.jaldavel.firdesign.core.ArbitraryPhaseCurve;
import nu.jaldavel.firdesign.core.AutoEQSettings;
import nu.jaldavel.firdesign.core.AutoPhaseSettings;
import nu.jaldavel.firdesign.core.Bank;
import nu.jaldavel.firdesign.core.CorrectionSource;
import nu.jaldavel.firdesign.core.DesignSettings;
import nu.jaldavel.firdesign.core.ExpertSettings;
import nu.jaldavel.firdesign.core.ExternalCrossover;
import nu.jaldavel.firdesign.core.HouseCurveDesign;
import nu.jaldavel.firdesign.core.ImportedFilter;
import nu.jaldavel.firdesign.core.ImportedTargetZero;
import nu.jaldavel.firdesign.core.TargetMode;
import nu.jaldavel.shared.Measurement;

/**
 * An immutable capture of the design state: the core banks (copied), settings, correction and
 * target data, Auto-EQ / Auto-Phase settings and the current measurement.
 */
public record DesignSnapshot(
        List<Bank> banks,
        DesignSettings settings,
        boolean autoCentering,
        boolean autoWindow,
        ExpertSettings expert,
        ArbitraryCurve correction,
        CorrectionSource correctionSource,
        ImportedFilter importedFilter,
        ArbitraryPhaseCurve phaseCorrection,
        AutoEQSettings autoEQ,
        AutoPhaseSettings autoPhase,
        TargetMode targetMode,
        HouseCurveDesign houseCurveDesign,
        ArbitraryCurve importedHouseCurve,
        ImportedTargetZero importedTargetZero,
        ExternalCrossover externalCrossover,
        double displaySmoothing,
        Measurement measurement,
        String measurementName,
        String measurementPath,
        boolean targetLevelByAutogain,
        Double autoEQRunFitDB
) { public DesignSnapshot { banks = List.copyOf(banks); } }
