package nu.jaldavel.firdesign.app;

import java.util.List;

import nu.jaldavel.firdesign.core.ArbitraryCurve;
import nu.jaldavel.firdesign.core.ArbitraryPhaseCurve;
import nu.jaldavel.firdesign.core.AutoEQSettings;
import nu.jaldavel.firdesign.core.AutoPhaseSettings;
import nu.jaldavel.firdesign.core.Bank;
import nu.jaldavel.firdesign.core.DesignSettings;
import nu.jaldavel.firdesign.core.ExpertSettings;
import nu.jaldavel.firdesign.core.HouseCurveDesign;
import nu.jaldavel.firdesign.core.Measurement;

/** Immutable capture of all mutable design state, the unit stored on the undo/redo stacks. */
public record DesignSnapshot(
        List<Bank> banks,
        DesignSettings settings,
        boolean autoCentering,
        boolean autoWindow,
        ExpertSettings expert,
        ArbitraryCurve correction,
        ArbitraryPhaseCurve phaseCorrection,
        AutoEQSettings autoEQ,
        AutoPhaseSettings autoPhase,
        TargetMode targetMode,
        HouseCurveDesign houseCurveDesign,
        ArbitraryCurve importedHouseCurve,
        double displaySmoothing,
        Measurement measurement,
        String measurementName,
        String measurementPath) {

    public DesignSnapshot {
        banks = List.copyOf(banks);   // the live banks list is mutated in place — copy to freeze this step
    }
}
