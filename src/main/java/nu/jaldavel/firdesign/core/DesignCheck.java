/*
 * Runs a fixed series of independent checks over a FIR design and collects findings for the user,
 * each with a severity, an id, a title, a message and advice. Inputs are the design's bands,
 * correction curves, realized impulse, realized and ideal frequency responses, and an optional
 * measurement. The fullest analyze overload calls every check in turn, and each check appends zero
 * or more findings to one shared list. That list is then sorted by severity rawValue. The shorter
 * overloads fill missing inputs with null, an empty region list, CrossoverContext.NONE or default
 * expert settings. Helpers find spans or contiguous runs over a frequency grid and format
 * frequencies and octave widths; nothing is kept between calls.
 */
package nu.jaldavel.firdesign.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoublePredicate;

import nu.jaldavel.shared.DSPMath;
import nu.jaldavel.shared.Measurement;

/**
 * Heuristics that warn the user about design choices that cause audible artifacts: pre-ringing,
 * clipping, very steep low-frequency crossovers in linear phase, narrow high-gain boosts and bands
 * above Nyquist. Pure logic, no I/O.
 */
public final class DesignCheck {

    /**
     * A twelfth of an octave: clamped runs within this margin of the autogain report's span count as
     * the clamp that report already describes.
     */
    static final double SAME_CLAMP_OCTAVES = 1.0 / 12.0;

    /** Level above 0 dB from which the response counts as exceeding full scale. */
    public static final double RIPPLE_FLOOR_DB = 0.3;

    /** Pre-ringing longer than this (before the center) is reported. */
    private static final double PRE_RINGING_WARN_MS = 10.0;

    /** Correction boost from which the acoustic-null check looks for a cancellation. */
    private static final double NULL_BOOST_FLOOR_DB = 3.0;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private DesignCheck() {
    }

    /**
     * The regions the design guarded are what make the null guard visible: without them, a measurement
     * the guard held straight through cannot be told from one it never met.
     */
    public static List<Finding> analyze(List<FilterBand> bands,
                                        ArbitraryCurve curve,
                                        ArbitraryPhaseCurve phase,
                                        DesignSettings settings,
                                        float[] impulse,
                                        FrequencyResponse actualResponse,
                                        FrequencyResponse idealResponse,
                                        Measurement measurement,
                                        AutoEQSettings autoEQ,
                                        AutoPhaseSettings autoPhase,
                                        ExpertSettings expert,
                                        List<AcousticNull.Region> guardedRegions) {
        // Passes CrossoverContext.NONE, so checkAutoEQRange tests the configured range without
        // narrowing, and checkCrossoverCountedTwice returns at once if that context's external
        // crossover is empty.
        return analyze(bands, curve, phase, settings, impulse, actualResponse, idealResponse,
                measurement, autoEQ, autoPhase, expert, guardedRegions, CrossoverContext.NONE);
    }

    /**
     * With the crossover context, the Auto-EQ range check reads the range narrowed by the crossover
     * zones, and a crossover set both in the console and as external is reported.
     */
    public static List<Finding> analyze(List<FilterBand> bands,
                                        ArbitraryCurve curve,
                                        ArbitraryPhaseCurve phase,
                                        DesignSettings settings,
                                        float[] impulse,
                                        FrequencyResponse actualResponse,
                                        FrequencyResponse idealResponse,
                                        Measurement measurement,
                                        AutoEQSettings autoEQ,
                                        AutoPhaseSettings autoPhase,
                                        ExpertSettings expert,
                                        List<AcousticNull.Region> guardedRegions,
                                        CrossoverContext crossover) {
        // Passes a null autogain report: checkAutogain then adds nothing, and checkAutoLimits
        // reports every max-cut run without leaving any to the autogain finding.
        return analyze(bands, curve, phase, settings, impulse, actualResponse, idealResponse,
                measurement, autoEQ, autoPhase, expert, guardedRegions, crossover, null);
    }

    /**
     * Analyzes design parameters and returns a list of findings (most severe first).
     *
     * @param impulse        Realized impulse response, centered on the design delay.
     * @param actualResponse Realized response (what the wave shows).
     * @param idealResponse  Ideal target response.
     * @param measurement    Measurement when target=measurement (otherwise {@code null}) — provides the null reference.
     * @param autoEQ         Parameters for the Auto-EQ correction (otherwise {@code null}) — provides null protection and the limits the clamp warnings refer to.
     * @param autogain       What Cut only did; may be {@code null}.
     */
    public static List<Finding> analyze(List<FilterBand> bands,
                                        ArbitraryCurve curve,
                                        ArbitraryPhaseCurve phase,
                                        DesignSettings settings,
                                        float[] impulse,
                                        FrequencyResponse actualResponse,
                                        FrequencyResponse idealResponse,
                                        Measurement measurement,
                                        AutoEQSettings autoEQ,
                                        AutoPhaseSettings autoPhase,
                                        ExpertSettings expert,
                                        List<AcousticNull.Region> guardedRegions,
                                        CrossoverContext crossover,
                                        AutoEQ.AutogainReport autogain) {
        // One list shared by every check; each check only appends to it, and the sort below is the
        // sole reordering.
        List<Finding> out = new ArrayList<>();
        // A null expert leaves the headroom check on; only an explicit expert setting can switch
        // it off.
        checkClipping(expert == null || expert.checkOutputHeadroom(), idealResponse, actualResponse, out);
        checkPreRinging(bands, phase, settings, impulse, out);
        checkSteepLowCrossover(bands, settings, out);
        checkNyquist(bands, settings, out);
        checkNarrowBoost(bands, curve, autoEQ, out);
        checkAcousticNull(curve, idealResponse, settings, measurement, autoEQ, out);
        checkNullGuardEngaged(guardedRegions, autoEQ, out);
        checkLowFrequencyPhase(phase, out);
        checkResponseDeviation(bands, settings, actualResponse, idealResponse, out);
        checkPhaseDeviation(bands, settings, actualResponse, idealResponse, out);
        checkLatency(settings, out);
        checkStopbandFloor(bands, settings, actualResponse, idealResponse, out);
        checkBrickwallTransitionWide(bands, settings, actualResponse, out);
        // Like the other checks, this one returns without a finding when its input is null or too
        // short, so a design without a measurement simply gets fewer findings.
        checkMeasurementQuality(measurement, out);
        checkAutoLimits(curve, phase, autoEQ, autoPhase, autogain, out);
        checkAutoEQRange(curve, autoEQ, measurement, crossover, out);
        checkCrossoverCountedTwice(crossover, out);
        checkAutogain(autogain, out);
        // List.sort is stable, so findings with the same rawValue keep the order in which the
        // checks above ran; changing the call order changes the order within a severity.
        out.sort(java.util.Comparator.comparingInt(finding -> finding.severity().rawValue()));
        return out;
    }

    /** Without Auto-EQ, Auto-phase, guarded regions or crossover context, with default expert settings. */
    public static List<Finding> analyze(List<FilterBand> bands,
                                        ArbitraryCurve curve,
                                        ArbitraryPhaseCurve phase,
                                        DesignSettings settings,
                                        float[] impulse,
                                        FrequencyResponse actualResponse,
                                        FrequencyResponse idealResponse,
                                        Measurement measurement) {
        // Null Auto-EQ and Auto-phase settings turn off every check that needs them (limits,
        // range, guard, the Auto-EQ wording in the advice), and the empty region list adds no
        // guard finding.
        return analyze(bands, curve, phase, settings, impulse, actualResponse, idealResponse,
                measurement, null, null, ExpertSettings.defaults(), List.of());
    }

    /**
     * Reports where the Auto-EQ and Auto-phase corrections sit at their limits — there the displayed
     * correction does not reach the target.
     */
    static void checkAutoLimits(
            ArbitraryCurve curve, ArbitraryPhaseCurve phase,
            AutoEQSettings autoEQ, AutoPhaseSettings autoPhase,
            List<Finding> out) {
        // With no autogain report, every run at the max-cut limit is reported here.
        checkAutoLimits(curve, phase, autoEQ, autoPhase, null, out);
    }

    /**
     * When the autogain report says Cut only needed more than Max cut, clamped runs inside its span
     * are left to {@link #checkAutogain}, which describes that clamp.
     */
    static void checkAutoLimits(
            ArbitraryCurve curve, ArbitraryPhaseCurve phase,
            AutoEQSettings autoEQ, AutoPhaseSettings autoPhase,
            AutoEQ.AutogainReport autogain,
            List<Finding> out) {
        // The gain checks need all three: a curve that is on and the Auto-EQ limits the warnings
        // refer to.
        if (curve != null && curve.enabled() && autoEQ != null) {
            double maxBoost = autoEQ.maxBoostDB();
            // A 0.1 dB margin counts values just under the limit as clamped; with max boost 12 dB,
            // gains of 11.9 dB and above match. The reported span runs from the first to the last
            // matching grid point, even if unclamped points lie between.
            String peaks = rangeWhere(curve.frequencies(), curve.gainsDB(),
                    v -> v >= maxBoost - 0.1);
            if (peaks != null) {
                out.add(new Finding(Finding.Severity.WARNING, "correctionAtMaxBoost",
                        "Correction clamped at max boost",
                        String.format(Locale.ROOT,
                                "The correction sits at the max boost limit (%+.1f dB) near %s — the target is NOT reached there.",
                                autoEQ.maxBoostDB(), peaks),
                        "Raise max boost deliberately, lower the measurement level, or accept the deviation (deep dips are often acoustic nulls that should not be filled)."));
            }
            // maxCutDB is a positive amount, so the floor is its negative; with max cut 15 dB,
            // gains of −14.9 dB or less count as clamped.
            double maxCut = autoEQ.maxCutDB();
            // Unlike the boost side, runs that the autogain report already describes are dropped
            // here before the span is formed.
            String floors = formatSpan(clampedOutside(curve.frequencies(), curve.gainsDB(),
                    v -> v <= -maxCut + 0.1, autogain));
            if (floors != null) {
                out.add(new Finding(Finding.Severity.WARNING, "correctionAtMaxCut",
                        "Correction clamped at max cut",
                        String.format(Locale.ROOT,
                                "The correction sits at the max cut limit (−%.1f dB) near %s — the peak is not fully attenuated.",
                                autoEQ.maxCutDB(), floors),
                        "Raise max cut to fully attenuate the peak — a residual peak is usually more audible than an unfilled dip."));
            }
        }
        // The phase checks are skipped unless the phase curve is on and Auto-phase settings are
        // given.
        if (phase != null && phase.enabled() && autoPhase != null) {
            double maxPhase = autoPhase.maxCorrectionDegrees();
            // The limit is symmetric, so the magnitude is tested with a 1° margin; at ±90°,
            // corrections of ±89° or beyond match.
            String clamped = rangeWhere(phase.frequencies(), phase.degrees(),
                    v -> Math.abs(v) >= maxPhase - 1.0);
            if (clamped != null) {
                out.add(new Finding(Finding.Severity.WARNING, "phaseAtMaxCorrection",
                        "Phase correction clamped at max",
                        String.format(Locale.ROOT,
                                "The phase correction sits at the ±%.0f° limit near %s — the excess phase exceeds it there.",
                                autoPhase.maxCorrectionDegrees(), clamped),
                        "Raise max correction deliberately, or accept partial phase correction (large corrections cost pre-ringing)."));
            }
            // A correction slope at the group-delay limit is intended behavior, so it is reported as
            // information rather than as a warning.
            int n = Math.min(phase.frequencies().length, phase.degrees().length);
            // A pure delay τ changes phase by 360·τ degrees per Hz, so the group-delay limit in ms
            // becomes a slope limit: 10 ms gives 3.6 °/Hz. A non-positive limit gives zero and
            // skips the test.
            double maxSlopeDegPerHz = 360.0 * Math.max(autoPhase.maxGroupDelayMS(), 0.0) / 1000.0;
            // Three consecutive steps need at least four points.
            if (n > 3 && maxSlopeDegPerHz > 0) {
                int run = 0;
                Double lo = null;
                Double hi = null;
                for (int i = 1; i < n; i++) {
                    double df = phase.frequencies()[i] - phase.frequencies()[i - 1];
                    // Steps where frequency does not rise are skipped without resetting the run,
                    // so a repeated frequency does not break a run.
                    if (!(df > 0)) {
                        continue;
                    }
                    double slope = Math.abs(phase.degrees()[i] - phase.degrees()[i - 1]) / df;
                    // Each step's slope is compared with 98 % of the limit; with 3.6 °/Hz, steps
                    // of 3.528 °/Hz or steeper count.
                    if (slope >= 0.98 * maxSlopeDegPerHz) {  // at the group-delay limit (not the ±max clamp)
                        // The third consecutive step at the limit is the first that counts; its
                        // run started at frequency i−3, the low end of the first of those three
                        // steps. lo is set only once, by the first such run.
                        if (++run >= 3) {
                            if (lo == null) {
                                lo = phase.frequencies()[i - 3];
                            }
                            // hi follows every later step in any qualifying run, so the reported
                            // span goes from the first run's start to the last run's end,
                            // including whatever lies between runs.
                            hi = phase.frequencies()[i];
                        }
                    } else {
                        // Any step below the limit restarts the count, so isolated steep steps
                        // never report.
                        run = 0;
                    }
                }
                // Reported as INFO, which sorts after every WARNING of the same call if rawValue
                // ranks severities as analyze's sort assumes.
                if (lo != null && hi != null) {
                    out.add(new Finding(Finding.Severity.INFO, "phaseGroupDelayLimited",
                            "Phase correction group-delay limited",
                            String.format(Locale.ROOT,
                                    "The correction slope sits at the %.0f ms group-delay limit near %.0f–%.0f Hz — the phase is intentionally not fully corrected there (protects the magnitude).",
                                    autoPhase.maxGroupDelayMS(), lo, hi),
                            "This is the limit doing its job. Raise it only with generous taps, or smooth/gate the measurement so the demanded correction becomes gentler."));
                }
            }
        }
    }

    /** The span over which a condition holds, formatted, or {@code null} if it never does. */
    private static String rangeWhere(double[] freqs, double[] values,
                                     java.util.function.DoublePredicate holds) {
        // Null from spanWhere passes through formatSpan as null, which the callers use to mean no
        // finding.
        return formatSpan(spanWhere(freqs, values, holds));
    }

    /** {@code {fromHz, toHz}}, or {@code null} where the condition never holds. */
    private static double[] spanWhere(double[] freqs, double[] values,
                                      java.util.function.DoublePredicate holds) {
        Double from = null;
        Double to = null;
        // The shorter array bounds the scan, so mismatched curve arrays are read only where both
        // have values.
        int n = Math.min(freqs.length, values.length);
        for (int i = 0; i < n; i++) {
            if (holds.test(values[i])) {
                double f = freqs[i];
                if (from == null) {
                    // from is the first matching grid point in array order and to the last; for an
                    // ascending grid these are the lowest and highest frequencies.
                    from = f;
                }
                to = f;
            }
        }
        // A single match gives equal ends, which formatSpan prints as one frequency.
        return from == null ? null : new double[]{from, to};
    }

    /**
     * Like {@link #spanWhere}, but when Cut only needed more than Max cut, clamped runs lying within
     * the autogain report's span (widened by {@link #SAME_CLAMP_OCTAVES} either side) are skipped.
     */
    private static double[] clampedOutside(double[] freqs, double[] values,
                                           DoublePredicate clamped, AutoEQ.AutogainReport autogain) {
        // Without a report, or when Cut only stayed within Max cut, there is no clamp to leave to
        // checkAutogain.
        if (autogain == null || !autogain.beyondMaxCut()) {
            return spanWhere(freqs, values, clamped);
        }
        // The margin is 2^(1/12) ≈ 1.0595; a report spanning 100–200 Hz becomes about 94.4–211.9
        // Hz.
        double margin = Math.pow(2.0, SAME_CLAMP_OCTAVES);
        double from = autogain.fromHz() / margin;
        double to = autogain.toHz() * margin;
        Double lo = null;
        Double hi = null;
        int n = Math.min(freqs.length, values.length);
        int i = 0;
        // Walks maximal runs of clamped points; i always advances, either past one unclamped point
        // or past a whole run.
        while (i < n) {
            if (!clamped.test(values[i])) {
                i++;
                continue;
            }
            int start = i;
            while (i < n && clamped.test(values[i])) {
                i++;
            }
            double runLow = freqs[start];
            double runHigh = freqs[i - 1];
            // Only a run lying wholly inside the widened span is skipped; a run that crosses
            // either edge is kept, with its full extent.
            if (runLow >= from && runHigh <= to) {
                continue;
            }
            // lo is the first kept run's low end and hi the last kept run's high end, so skipped
            // runs between two kept ones still fall inside the reported span.
            if (lo == null) {
                lo = runLow;
            }
            hi = runHigh;
        }
        return lo == null ? null : new double[]{lo, hi};
    }

    /** "250 Hz" for a single point, "250–400 Hz" for a span, {@code null} for none. */
    private static String formatSpan(double[] span) {
        if (span == null) {
            return null;
        }
        // Equal ends print as one frequency, "250 Hz"; otherwise "250–400 Hz", both rounded to
        // whole hertz.
        return span[0] == span[1]
                ? String.format(Locale.ROOT, "%.0f Hz", span[0])
                : String.format(Locale.ROOT, "%.0f–%.0f Hz", span[0], span[1]);
    }

    /**
     * Reports where Cut only needs more cut than Max cut allows, and where its level anchor had to sit
     * inside a guarded null.
     */
    static void checkAutogain(AutoEQ.AutogainReport report, List<Finding> out) {
        // A null report means autogain was not used, so neither finding is possible.
        if (report == null) {
            return;
        }
        // The cut warning is reported only when the cut Cut only needs exceeds Max cut.
        if (report.beyondMaxCut()) {
            String where = report.fromHz() == report.toHz()
                    ? CrossoverContext.formatHz(report.fromHz())
                    : CrossoverContext.formatHz(report.fromHz()) + "–"
                      + CrossoverContext.formatHz(report.toHz());
            // The switch below covers every constant used here without a default, so adding a
            // constant to AnchorAt without a case here stops this from compiling.
            AutoEQ.AnchorAt anchor = report.anchorAt();
            // Where the level anchor sits, appended to the anchor's frequency.
            String at = switch (anchor) {
                case RANGE_TOP -> ", the top of the Range";
                case RANGE_TOP_DATA_END -> ", the top of the Range, where the measurement ends";
                case DATA_END -> ", where the measurement ends";
                case RANGE_BOTTOM -> ", the bottom of the Range";
                case RANGE_BOTTOM_DATA_START -> ", the bottom of the Range, where the measurement starts";
                case DATA_START -> ", where the measurement starts";
                case NULL_FLANK -> ", on the flank of a null the guard leaves unfilled";
                case INSIDE -> "";
            };
            String room = "The measurement looks dominated by the room (modes and nulls): shorten the window or measure closer.";
            // Advice chosen in this order: anchor at the top of the range, at the bottom, not a
            // null flank with no crossover declared; otherwise the room advice. A NULL_FLANK
            // anchor or a declared crossover thus always gets the room advice.
            String advice = anchor.top()
                    ? "Lower Range High to where the driver still plays at full level — or, if it rolls off through a low-pass, set that under Target → External crossover."
                    : anchor.bottom()
                    ? "Raise Range Low to where the driver still plays at full level — or, if it rolls off through a high-pass, set that under Target → External crossover."
                    : anchor != AutoEQ.AnchorAt.NULL_FLANK && !report.crossoverDeclared()
                    ? "If this driver plays behind a crossover, set it in the band console or under Target → External crossover; if the measurement is dominated by the room (modes/nulls), shorten the window or measure closer."
                    : room;
            // A NaN anchor frequency omits the anchor sentence entirely, along with its position
            // suffix.
            String anchorNote = Double.isNaN(report.anchorHz()) ? ""
                    : " The level is set at " + CrossoverContext.formatHz(report.anchorHz()) + at + ".";
            // The excess printed last is needed cut minus Max cut; needing 18 dB against a 12 dB
            // limit leaves the Result up to 6 dB above the Target.
            out.add(new Finding(Finding.Severity.WARNING, "autogainCutBeyondMax",
                    "Cut only needs more cut than Max cut",
                    String.format(Locale.ROOT,
                            "Cut only sets the level by the lowest point in the fit band, and reaching the Target from there needs up to −%.1f dB of cut, beyond Max cut (−%.1f dB), near %s — the correction is clamped and the Result stays up to %.1f dB above the Target there.",
                            report.neededCutDB(), report.maxCutDB(), where,
                            report.neededCutDB() - report.maxCutDB()) + anchorNote,
                    advice));
        }
        // Checked independently of beyondMaxCut, so a report can produce either finding, both, or
        // neither.
        if (report.anchorIgnoresGuard()) {
            out.add(new Finding(Finding.Severity.INFO, "autogainAnchorOnNull",
                    "Cut only anchored inside a guarded null",
                    "The null guard covers the whole fit band, so Cut only could not set its level outside the guarded dips and used them anyway — the level sits on the deepest dip.",
                    "Widen the Auto-EQ range past the dips, or raise Null depth so the guard acts only on the deepest."));
        }
    }

    static void checkCrossoverCountedTwice(CrossoverContext context, List<Finding> out) {
        // Nothing to compare without an external crossover.
        if (context == null || context.external().isEmpty()) {
            return;
        }
        // High-pass and low-pass are checked separately, each against its own external side.
        for (BandType pass : new BandType[] {BandType.HIGH_PASS, BandType.LOW_PASS}) {
            ExternalCrossover.Side side = pass == BandType.HIGH_PASS
                    ? context.external().highPass() : context.external().lowPass();
            // A side that is not set cannot be doubled.
            if (side == null) {
                continue;
            }
            // A console band of the same type within about a third of an octave of the external
            // crossover is the crossover set twice: Auto-EQ then counts its slope in the filter and
            // in the target.
            for (FilterBand band : context.console()) {
                if (band.type() != pass) {
                    continue;
                }
                // Distance in octaves regardless of direction: a console high-pass at 80 Hz
                // against an external one at 100 Hz gives |log2 0.8| ≈ 0.32, within the
                // third-octave limit, so it is reported.
                double octaves = Math.abs(log2(band.frequency() / side.frequency()));
                // The 1e-9 keeps a band exactly a third of an octave away from missing the limit
                // through rounding.
                if (octaves <= 1.0 / 3.0 + 1e-9) {
                    String kind = pass == BandType.HIGH_PASS ? "high-pass" : "low-pass";
                    out.add(new Finding(Finding.Severity.WARNING, "crossoverCountedTwice",
                            "Crossover counted twice",
                            "The " + kind + " is set twice: in the band console ("
                                    + CrossoverContext.describe(band) + ") and as an external crossover ("
                                    + ExternalCrossover.describe(side) + "). Auto-EQ then counts its slope "
                                    + "twice — once in the filter, once in the target.",
                            "If the crossover is outside FIRDesign, switch the console band off; if it is "
                                    + "in FIRDesign, untick the external " + kind + " under Target."));
                    // One finding per side at most, so two matching console bands still give one
                    // warning.
                    break;
                }
            }
        }
    }

    static void checkAutoEQRange(ArbitraryCurve curve, AutoEQSettings autoEQ,
                                 Measurement measurement, List<Finding> out) {
        // Without crossover context the configured range is tested unchanged.
        checkAutoEQRange(curve, autoEQ, measurement, CrossoverContext.NONE, out);
    }

    /**
     * Warns when the Auto-EQ range reaches beyond the measured span, where the correction is
     * extrapolated from the endpoint.
     */
    static void checkAutoEQRange(ArbitraryCurve curve, AutoEQSettings autoEQ,
                                 Measurement measurement, CrossoverContext crossover,
                                 List<Finding> out) {
        // The range only matters when an enabled curve was derived from a measurement by Auto-EQ.
        if (curve == null || !curve.enabled() || autoEQ == null || measurement == null) {
            return;
        }
        double[] f = measurement.frequencies();
        // Fewer than two points give no span to compare against.
        if (f.length < 2) {
            return;
        }
        // Takes the first and last grid points as the measured span, which holds for a grid sorted
        // ascending.
        double dataLow = f[0];
        double dataHigh = f[f.length - 1];
        double low = autoEQ.rangeLow();
        double high = autoEQ.rangeHigh();
        // The crossover zones narrow the range the correction acts on.
        if (crossover != null && !crossover.isEmpty()) {
            // The zone is taken against the measured span; each edge it has can only raise the low
            // end or lower the high end.
            CrossoverContext.Zone zone = crossover.zone(dataLow, dataHigh);
            if (zone.hasZoneLow()) {
                low = Math.max(low, zone.zoneLow());
            }
            if (zone.hasZoneHigh()) {
                high = Math.min(high, zone.zoneHigh());
            }
        }
        // A 5 % tolerance either side: with data from 20 Hz, a range low of 19 Hz is not below (19
        // < 19 is false), 18.9 Hz is.
        boolean below = low < dataLow * 0.95;
        boolean above = high > dataHigh * 1.05;
        if (!below && !above) {
            return;
        }
        // Names only the sides that overreach.
        String where = below && above
                ? String.format(Locale.ROOT, "below %.0f Hz and above %.0f Hz", dataLow, dataHigh)
                : below
                        ? String.format(Locale.ROOT, "below %.0f Hz", dataLow)
                        : String.format(Locale.ROOT, "above %.0f Hz", dataHigh);
        // The message shows the configured range while the test uses the range after crossover
        // narrowing, so the printed ends can differ from those tested.
        out.add(new Finding(Finding.Severity.WARNING, "autoEQRangeBeyondData",
                "Auto-EQ range beyond the measurement",
                String.format(Locale.ROOT,
                        "The Auto-EQ range (%.0f–%.0f Hz) reaches %s, where the measurement has no data — the correction there is extrapolated from the endpoint, not measured response.",
                        autoEQ.rangeLow(), autoEQ.rangeHigh(), where),
                "Narrow the Auto-EQ range to the measured span, or measure wider."));
    }

    /**
     * Flags a measurement too ragged to correct from: magnitude ripple (200 Hz–10 kHz) and phase noise
     * (200 Hz–5 kHz), each against a 1/6-octave smoothed trace.
     */
    static void checkMeasurementQuality(Measurement measurement, List<Finding> out) {
        // At least nine points and matching magnitude arrays are required; shorter data gives no
        // quality finding.
        if (measurement == null || measurement.frequencies().length <= 8
                || measurement.frequencies().length != measurement.splDB().length) {
            return;
        }
        double[] freqs = measurement.frequencies();
        // Smoothed over the same grid, so indexes match point for point.
        Measurement smoothed = measurement.smoothed(6.0);
        double rippleSum = 0;
        int rippleCount = 0;
        // Ripple is the mean absolute gap between raw and smoothed magnitude over 200 Hz–10 kHz
        // only; room modes below and noisy top octaves are left out.
        for (int i = 0; i < freqs.length; i++) {
            if (freqs[i] >= 200.0 && freqs[i] <= 10000.0) {
                rippleSum += Math.abs(measurement.splDB()[i] - smoothed.splDB()[i]);
                rippleCount++;
            }
        }
        // More than four points in the band are needed so a few bins do not decide; an average
        // above 2 dB is reported.
        if (rippleCount > 4) {
            double ripple = rippleSum / rippleCount;
            if (ripple > 2.0) {
                out.add(new Finding(Finding.Severity.WARNING, "measurementRipple", "Measurement looks noisy",
                        String.format(Locale.ROOT,
                                "The magnitude has strong ripple (±%.1f dB average vs a 1/6-octave smoothed trace) — typical of reflections/comb filtering in the measurement.",
                                ripple),
                        "Gate (time-window) the measurement in REW, or measure closer to the speaker. Corrections derived from a noisy measurement chase artifacts instead of the loudspeaker."));
            }
        }
        double[] phaseDeg = measurement.phaseDegrees();
        // Phase is optional; missing or mismatched phase skips only this half of the check.
        if (phaseDeg != null && phaseDeg.length == freqs.length) {
            // Unwrap before smoothing, so the 360° jumps do not read as noise.
            double[] radians = new double[phaseDeg.length];
            for (int i = 0; i < phaseDeg.length; i++) {
                radians[i] = phaseDeg[i] * Math.PI / 180.0;
            }
            // Unwrapping works in radians, so degrees are converted there and back.
            double[] unwrappedRad = DSPMath.unwrapPhase(radians);
            double[] unwrapped = new double[unwrappedRad.length];
            for (int i = 0; i < unwrappedRad.length; i++) {
                unwrapped[i] = unwrappedRad[i] * 180.0 / Math.PI;
            }
            // A 360° wrap left in the data would differ from its smoothed trace by up to 180° and
            // read as noise, hence unwrapping first.
            double[] smoothedPhase = AutoPhase.smoothedLogF(unwrapped, freqs, 6.0);
            double noiseSum = 0;
            int noiseCount = 0;
            for (int i = 0; i < freqs.length; i++) {
                if (freqs[i] >= 200.0 && freqs[i] <= 5000.0) {
                    noiseSum += Math.abs(unwrapped[i] - smoothedPhase[i]);
                    noiseCount++;
                }
            }
            if (noiseCount > 4) {
                // The mean absolute gap over 200 Hz–5 kHz must exceed 30° to report.
                double noise = noiseSum / noiseCount;
                if (noise > 30.0) {
                    out.add(new Finding(Finding.Severity.WARNING, "measurementPhaseNoise",
                            "Measured phase is unreliable",
                            String.format(Locale.ROOT,
                                    "The phase data deviates ±%.0f° on average from a smoothed trace (200 Hz–5 kHz) — phase correction from unreliable data costs magnitude where the correction swings.",
                                    noise),
                            "Gate the measurement in REW, increase Excess phase smoothing, or restrict the Excess phase range to where the phase data is trustworthy."));
                }
            }
        }
    }

    /** A contiguous run of values above a threshold: its edges, and where and how high it peaks. */
    private record Stretch(double fromHz, double toHz, double peakHz, double peakValue) {
        /** Geometric center of the stretch. */
        double centerHz() {
            // Geometric mean of the edges: 100–400 Hz centers at 200 Hz.
            return Math.sqrt(fromHz * toHz);
        }

        /** Width in octaves. */
        double widthOctaves() {
            // 100–400 Hz is 2 octaves; a one-point stretch is 0 octaves.
            return log2(toHz / fromHz);
        }
    }

    /** The contiguous runs of values above the threshold, in frequency order. */
    private static List<Stretch> stretchesAbove(double[] freqs, double[] values, double threshold) {
        List<Stretch> out = new ArrayList<>();
        // Only indexes present in both arrays are scanned.
        int n = Math.min(freqs.length, values.length);
        for (int i = 0; i < n; ) {
            // Written as a negation so NaN values also end a run.
            if (!(values[i] > threshold)) {
                i++;
                continue;
            }
            int j = i;
            // j ends at the last index of the run, so a run that reaches the array's end stays
            // whole.
            while (j + 1 < n && values[j + 1] > threshold) {
                j++;
            }
            // Ties keep the earliest index, so the peak frequency is the lowest of equal maxima.
            int peak = i;
            for (int k = i; k <= j; k++) {
                if (values[k] > values[peak]) {
                    peak = k;
                }
            }
            // Skip leading non-positive frequencies so the octave math stays finite.
            int lo = i;
            while (lo < j && !(freqs[lo] > 0)) {
                lo++;
            }
            // fromHz is at least 1e-6 and toHz at least fromHz, so the width in octaves is finite
            // and never negative.
            double fromHz = Math.max(freqs[lo], 1e-6);
            double toHz = Math.max(freqs[j], fromHz);
            out.add(new Stretch(fromHz, toHz, Math.max(freqs[peak], fromHz), values[peak]));
            // Scanning resumes past the run, so runs never overlap.
            i = j + 1;
        }
        return out;
    }

    /**
     * An octave width the way a person reads it: the nearest fraction of an octave up to about half an
     * octave, tenths of an octave above.
     */
    private static String octaveWidth(double octaves) {
        double[] rung = {1.0 / 24, 1.0 / 12, 1.0 / 6, 1.0 / 3, 0.5};
        String[] name = {"1/24", "1/12", "1/6", "1/3", "1/2"};
        // Below about 0.0295 octave, 1/24 divided by √2, the width is too small to name; NaN lands
        // here too.
        if (!(octaves > rung[0] / Math.sqrt(2))) {
            return "under 1/24 octave";
        }
        // Below √0.5 ≈ 0.707 octave, the geometric midpoint between 1/2 and 1, the nearest named
        // fraction is used; 0.25 octave is nearer 1/3 (0.415 octave off in log terms) than 1/6
        // (0.585) or 1/2 (1), so "about 1/3 octave".
        if (octaves < Math.sqrt(rung[rung.length - 1])) {
            int near = 0;
            for (int i = 1; i < rung.length; i++) {
                if (Math.abs(log2(octaves / rung[i])) < Math.abs(log2(octaves / rung[near]))) {
                    near = i;
                }
            }
            return "about " + name[near] + " octave";
        }
        // Only the 1.0 test uses the rounded value; 1.04 gives "about 1 octave", 1.26 gives "about
        // 1.3 octaves".
        double rounded = Math.round(octaves * 10) / 10.0;
        return rounded == 1.0 ? "about 1 octave"
                : String.format(Locale.ROOT, "about %.1f octaves", octaves);
    }

    /** Tells the user where the null guard held the correction straight through a dip. */
    private static void checkNullGuardEngaged(List<AcousticNull.Region> regions,
                                              AutoEQSettings autoEQ,
                                              List<Finding> out) {
        // Nothing to report unless Auto-EQ ran and the guard held at least one region.
        if (autoEQ == null || regions == null || regions.isEmpty()) {
            return;
        }
        double depth = autoEQ.nullDepthThresholdDB();
        // Name at most four regions; the rest are counted.
        StringBuilder details = new StringBuilder();
        // At most four regions are named; their order is the list's order.
        int shown = Math.min(regions.size(), 4);
        for (int i = 0; i < shown; i++) {
            AcousticNull.Region r = regions.get(i);
            if (i > 0) {
                // " and " goes before the last name only when every region is named: three regions
                // read "a, b and c", six read "a, b, c, d and 2 more".
                details.append(i == shown - 1 && regions.size() == shown ? " and " : ", ");
            }
            details.append(String.format(Locale.ROOT, "%s–%s Hz (%.0f dB)",
                    freq(r.fromHz()), freq(r.toHz()), r.maxDepthDB()));
        }
        if (regions.size() > shown) {
            details.append(String.format(Locale.ROOT, " and %d more", regions.size() - shown));
        }
        // Severity INFO: the guard acting is expected behavior, not a problem with the design.
        out.add(new Finding(Finding.Severity.INFO, "nullGuard",
                regions.size() == 1 ? "Correction held straight through a cancellation"
                        : "Correction held straight through " + regions.size() + " cancellations",
                String.format(Locale.ROOT,
                        "The measurement dips against its surroundings at %s. Across each, the correction runs straight between its own values either side instead of following the dip: lifting a cancellation raises the direct sound and the reflection together, so the null stays and the headroom is gone. Full effect beyond %.0f dB of depth.",
                        details, depth),
                "Cuts elsewhere are unaffected. Raise Null depth, beside the guard's own checkbox, to act only on the deepest — or untick the guard to follow every dip."));
    }

    /**
     * Reports brick-walls whose realized transition is wider than a sixth of an octave either side of
     * the cutoff, and suggests the tap count that would fit the edge.
     */
    static void checkBrickwallTransitionWide(
            List<FilterBand> bands, DesignSettings settings, FrequencyResponse actual, List<Finding>
                    out) {
        // The realized half-width depends on the settings only, so one value is compared against
        // every brick-wall below.
        double width = FilterDesign.brickwallTransitionHalfWidthHz(settings);
        // A sixth of an octave, measured geometrically so the test is the same at any frequency.
        double tolerance = Math.pow(2.0, 1.0 / 6.0);
        for (FilterBand band : bands) {
            if (!band.enabled() || !FilterDesign.isBrickwall(band)) {
                continue;
            }
            double f = band.frequency();
            // A sixth of an octave above the cutoff is f·(2^(1/6) − 1); at 1 kHz that is about
            // 122.5 Hz, so only half-widths beyond that report. A NaN width never reports.
            if (!(width > f * (tolerance - 1.0))) {
                continue;
            }
            String pass = band.type() == BandType.LOW_PASS ? "low-pass" : "high-pass";
            String level = String.format(Locale.ROOT,
                    "The brick-wall %s at %s Hz is realized over ±%.1f Hz at %d taps — wider than a sixth of an octave (±%.1f Hz)",
                    pass, freq(f), width, FilterDesign.clampedTaps(settings.taps()), f * (tolerance - 1.0));
            // Levels either side are added only when a realized response was computed.
            if (actual.magnitudeDB().length > 0) {
                // Levels are relative to the design gain, so the numbers show how far the edge has
                // fallen at each point.
                double below = levelAt(actual, f / tolerance) - settings.gainDB();
                double above = levelAt(actual, f * tolerance) - settings.gainDB();
                level += String.format(Locale.ROOT,
                        ": %+.1f dB at %s Hz and %+.1f dB at %s Hz, a sixth of an octave either side",
                        below, freq(f / tolerance), above, freq(f * tolerance));
            }
            level += ".";
            // The smallest tap count on the menu that fits the edge.
            Integer fits = null;
            // Takes the first tap count in menu order whose half-width fits; for an ascending menu
            // that is the smallest.
            for (int taps : DesignSettings.TAP_COUNTS) {
                if (FilterDesign.brickwallTransitionHalfWidthHz(settings.withTaps(taps)) <= f * (tolerance - 1.0)) {
                    fits = taps;
                    break;
                }
            }
            // Used in the advice when no tap count on the menu fits.
            int max = DesignSettings.TAP_COUNTS.getLast();
            String advice = fits != null
                    ? String.format(Locale.ROOT,
                        "Raise the taps to %d to fit the edge within a sixth of an octave at this centering, or use a gentler family at this cutoff.", fits)
                    : String.format(Locale.ROOT,
                        "Even %d taps, the most on offer, do not fit the edge within a sixth of an octave at this cutoff; use a gentler family, or accept the wide edge.", max);
            out.add(new Finding(Finding.Severity.INFO, "brickwallTransitionWide",
                    "Brick-wall edge wider than it looks",
                    level, advice));
        }
    }

    /** The realized level at the grid point nearest a frequency. */
    private static double levelAt(FrequencyResponse r, double hz) {
        double[] f = r.frequencies();
        // Linear scan for the nearest grid point; on a tie the lower index wins. The caller
        // ensures the magnitude array is not empty.
        int best = 0;
        for (int i = 1; i < f.length; i++) {
            if (Math.abs(f[i] - hz) < Math.abs(f[best] - hz)) {
                best = i;
            }
        }
        return r.magnitudeDB()[best];
    }

    /** Frequency the way a person reads it: "19.0 k" rather than 18963, 250 rather than 250.0. */
    private static String freq(double hz) {
        // 18963 Hz prints as "19.0 k", 250 as "250".
        return hz >= 10000
                ? String.format(Locale.ROOT, "%.1f k", hz / 1000)
                : String.format(Locale.ROOT, "%.0f", hz);
    }

    private static void checkClipping(boolean enabled, FrequencyResponse ideal,
                                      FrequencyResponse actual, List<Finding> out) {
        // Turned off through the expert headroom setting.
        if (!enabled) {
            return;
        }
        // The realized response is judged; the ideal is the fallback when none was computed.
        double[] freqs;
        double[] mag;
        // The realized response takes precedence; the ideal is used only when no realized response
        // was computed, and with neither the check is skipped.
        if (actual.magnitudeDB().length > 0) {
            freqs = actual.frequencies();
            mag = actual.magnitudeDB();
        } else if (ideal.magnitudeDB().length > 0) {
            freqs = ideal.frequencies();
            mag = ideal.magnitudeDB();
        } else {
            return;
        }
        Double peak = max(mag);
        // Small ripple up to 0.3 dB above full scale is tolerated; a NaN peak also returns here.
        if (peak == null || !(peak > RIPPLE_FLOOR_DB)) {
            return;
        }

        List<Stretch> stretches = stretchesAbove(freqs, mag, RIPPLE_FLOOR_DB);
        Stretch highest = null;
        for (Stretch s : stretches) {
            // The highest stretch is the one with the greatest peak; ties keep the first in
            // frequency order.
            if (highest == null || s.peakValue() > highest.peakValue()) {
                highest = s;
            }
        }
        if (highest == null) {
            return;
        }
        Stretch next = null;
        for (Stretch s : stretches) {
            // next is the highest of the remaining stretches, named in the sentence that counts
            // them.
            if (s != highest && (next == null || s.peakValue() > next.peakValue())) {
                next = s;
            }
        }

        // The highest region carries the sentence; the others are counted, naming the highest of them.
        String lead = String.format(Locale.ROOT,
                "The response rises to %+.1f dB around %s Hz, over %s — a full-scale signal in that band would exceed 0 dBFS.",
                highest.peakValue(), freq(highest.peakHz()), octaveWidth(highest.widthOctaves()));
        if (next != null) {
            // Counts every stretch except the highest: with three stretches above 0.3 dB, the text
            // reads "2 other regions", naming the higher of the two.
            int others = stretches.size() - 1;
            lead += others == 1
                    ? String.format(Locale.ROOT, " One other region rises above full scale too, peaking %+.1f dB around %s Hz.",
                    next.peakValue(), freq(next.peakHz()))
                    : String.format(Locale.ROOT, " %d other regions rise above full scale too, the highest peaking %+.1f dB around %s Hz.",
                    others, next.peakValue(), freq(next.peakHz()));
        }
        out.add(new Finding(Finding.Severity.WARNING, "clipping",
                "Output exceeds 0 dBFS", lead,
                "Use Normalize to bring the peak back to 0 dBFS, or keep the headroom in the "
                        + "source or the player — a floating-point chain does not clip in the filter "
                        + "at all, only where it converts to integer."));
    }

    private static void checkPreRinging(List<FilterBand> bands, ArbitraryPhaseCurve phase,
                                        DesignSettings settings, float[] impulse, List<Finding>
                                                out) {
        // The full realized impulse is measured; a brick-wall impulse alone is built only if this
        // exceeds the limit.
        double preRingMs = preRingMs(impulse, settings);
        if (!(preRingMs > PRE_RINGING_WARN_MS)) {
            return;
        }
        // Over 10 ms warns; over 25 ms is critical.
        Finding.Severity severity =
                preRingMs > 25.0 ? Finding.Severity.CRITICAL : Finding.Severity.WARNING;
        out.add(new Finding(severity, "preRinging", "Audible pre-ringing",
                String.format(Locale.ROOT,
                        "The impulse envelope rises above −60 dB %.0f ms before the center — energy arrives before the main impulse.",
                        preRingMs),
                preRingingAdvice(bands, phase, settings, brickwallPreRings(bands, settings))));
    }

    /**
     * Time from the first sample above −60 dB (relative to the absolute peak of the impulse) to the
     * center, looking only before the center.
     */
    private static double preRingMs(float[] impulse, DesignSettings settings) {
        // An empty or all-zero impulse counts as no pre-ringing.
        if (impulse.length == 0) {
            return 0.0;
        }
        float peak = 0;
        for (float v : impulse) {
            peak = Math.max(peak, Math.abs(v));
        }
        if (!(peak > 0)) {
            return 0.0;
        }
        // −60 dB is a factor of 0.001, so with a peak of 1.0 the threshold is 0.001.
        float threshold = peak * (float) Math.pow(10.0, -60.0 / 20.0);
        // The design delay marks the center, clamped into the array so a delay beyond its end
        // still works.
        int center = Math.min(Math.max(settings.delaySamples(), 0), impulse.length - 1);
        int first = center;
        // Only samples before the center are searched; if none exceeds the threshold, first stays
        // at center and the result is 0.
        for (int n = 0; n < center; n++) {
            if (Math.abs(impulse[n]) > threshold) {
                first = n;
                break;
            }
        }
        // The sample rate is held at 8 Hz or more, avoiding division by zero; at 48 kHz, 480
        // samples before the center give 10 ms.
        double fs = Math.max(settings.sampleRate(), 8.0);
        return (center - first) / fs * 1000.0;
    }

    /**
     * Whether the enabled brick-walls alone, designed with the same settings, pre-ring beyond the
     * warning limit.
     */
    private static boolean brickwallPreRings(List<FilterBand> bands, DesignSettings settings) {
        List<FilterBand> walls = new ArrayList<>();
        for (FilterBand band : bands) {
            if (band.enabled() && FilterDesign.isBrickwall(band)) {
                walls.add(band);
            }
        }
        if (walls.isEmpty()) {
            return false;
        }
        // The walls are designed alone, passing null as the second argument, with the same
        // settings, so their pre-ringing can be told apart from the rest of the design.
        float[] impulse = FilterDesign.impulse(walls, null, settings);
        return preRingMs(impulse, settings) > PRE_RINGING_WARN_MS;
    }

    /**
     * Advice for pre-ringing, naming the causes the design shows: brick-walls (always linear phase),
     * bands the phase slider still affects, and phase added by bands and the Excess-phase correction.
     */
    static String preRingingAdvice(List<FilterBand> bands, ArbitraryPhaseCurve phase,
                                   DesignSettings settings, boolean brickwall) {
        boolean phaseSliderLeverage = false;
        // An enabled phase curve with points counts as mixed phase even before any band is seen.
        boolean mixedPhase = phase != null && phase.enabled() && phase.frequencies().length > 0;
        for (FilterBand band : bands) {
            if (!band.enabled()) {
                continue;
            }
            // All-pass, phase-EQ and Linearize bands add phase the slider cannot remove; any other
            // non-brick-wall band follows the slider.
            boolean phaseOnly = band.type() == BandType.ALL_PASS || band.type() == BandType.PHASE_EQ
                    || band.type() == BandType.LINEARIZE;
            if (phaseOnly) {
                mixedPhase = true;
            } else if (!FilterDesign.isBrickwall(band)) {
                phaseSliderLeverage = true;
            }
        }
        // Alpha 1 is minimum phase: the slider cannot go further.
        boolean atMinimumPhase = !(settings.phaseAlpha() < 1.0);
        List<String> causes = new ArrayList<>();
        if (brickwall) {
            causes.add("A brick-wall is always linear phase — the phase slider does not change its pre-ringing. Use a gentler family (Linkwitz-Riley, Butterworth) at that cutoff, or accept the brick-wall's pre-ringing and latency.");
        }
        if (!atMinimumPhase && phaseSliderLeverage) {
            causes.add("Increase the phase slider toward minimum phase, use gentler crossover slopes at low frequencies, or reduce narrow boosts.");
        }
        if (mixedPhase) {
            causes.add("The Excess-phase correction, all-pass, phase-EQ and Linearize bands add phase the slider does not remove — reduce them or narrow their range, especially at low frequencies.");
        }
        if (causes.isEmpty()) {
            // No cause identified: general advice, without suggesting the slider when it is already at minimum phase.
            causes.add(atMinimumPhase
                    ? "The phase slider is already at minimum phase — use gentler crossover slopes at low frequencies, or reduce narrow boosts."
                    : "Increase the phase slider toward minimum phase, use gentler crossover slopes at low frequencies, or reduce narrow boosts.");
        }
        // The chosen causes are joined into one paragraph, in a fixed order: brick-wall, slider,
        // mixed phase.
        return String.join(" ", causes);
    }

    private static void checkSteepLowCrossover(List<FilterBand> bands, DesignSettings settings,
                                               List<Finding> out) {
        // Below 0.5 the slider counts as mostly linear phase; slopes from the families that follow
        // the slider only pre-ring then.
        boolean mostlyLinearPhase = settings.phaseAlpha() < 0.5;
        for (FilterBand band : bands) {
            if (!band.enabled() || (band.type() != BandType.LOW_PASS && band.type() != BandType.HIGH_PASS)) {
                continue;
            }
            String name = band.type() == BandType.LOW_PASS ? "low-pass" : "high-pass";
            // Brick-walls below 300 Hz warn whatever the slider, and are never tested by order.
            if (FilterDesign.isBrickwall(band)) {
                // A brick-wall is linear phase whatever the slider says.
                if (band.frequency() < 300.0) {
                    out.add(new Finding(Finding.Severity.WARNING, "steepLowCrossover",
                            "Steep low-frequency crossover in linear phase",
                            String.format(Locale.ROOT,
                                    "A brick-wall %s at %.0f Hz is always linear phase and produces long pre-ringing.", name, band.frequency()),
                            "Use a Linkwitz-Riley or Butterworth slope at this crossover frequency — those follow the phase slider — or accept the pre-ringing."));
                }
                continue;
            }
            if (!mostlyLinearPhase) {
                continue;
            }
            // A biquad counts as second order.
            int order = band.family() == FilterFamily.BIQUAD ? 2 : band.order();
            // Sixth order and above below 300 Hz: a 4th-order Linkwitz-Riley at 80 Hz passes, an
            // 8th-order one warns.
            if (order >= 6 && band.frequency() < 300.0) {
                out.add(new Finding(Finding.Severity.WARNING, "steepLowCrossover",
                        "Steep low-frequency crossover in linear phase",
                        String.format(Locale.ROOT,
                                "A %d-order %s at %.0f Hz with the phase slider below 50%% produces long pre-ringing.",
                                order, name, band.frequency()),
                        "Move the phase slider toward minimum phase or use a lower filter order at this crossover frequency."));
            }
        }
    }

    /**
     * A band above 95 % of Nyquist is clamped by the design and no longer behaves as set; a phase-EQ
     * band there has an unrepresentable center.
     */
    private static void checkNyquist(List<FilterBand> bands, DesignSettings settings, List<Finding>
                                             out) {
        // At 48 kHz Nyquist is 24 kHz and the clamp sits at 22.8 kHz; the 8 Hz floor keeps a zero
        // rate from giving zero.
        double nyquist = Math.max(settings.sampleRate(), 8.0) / 2.0;
        double clampFrequency = nyquist * 0.95;
        // The printed kHz value uses the raw sample rate, without the 8 Hz floor.
        double kHz = settings.sampleRate() / 1000.0;
        for (FilterBand band : bands) {
            // Written as a negation, so a NaN band frequency is never reported.
            if (!band.enabled() || !(band.frequency() > clampFrequency)) {
                continue;
            }
            String copy;
            // Phase-EQ gets its own wording; every other type above the clamp gets the clamp
            // wording.
            if (band.type() == BandType.PHASE_EQ) {
                copy = String.format(Locale.ROOT,
                        "The phase-EQ band at %.0f Hz is above Nyquist (%.0f Hz at %.1f kHz) — its center is unrepresentable and only its skirt affects the response.",
                        band.frequency(), nyquist, kHz);
            } else {
                copy = String.format(Locale.ROOT,
                        "The band at %.0f Hz is above 95%% of Nyquist (%.0f Hz at %.1f kHz) and is silently clamped to ~%.0f Hz — it does not behave as set.",
                        band.frequency(), nyquist, kHz, clampFrequency);
            }
            out.add(new Finding(Finding.Severity.WARNING, "bandAboveNyquist", "Band above Nyquist",
                    copy,
                    String.format(Locale.ROOT, "Raise the sample rate or lower the band frequency below ~%.0f Hz.",
                            clampFrequency)));
        }
    }

    private static void checkNarrowBoost(List<FilterBand> bands, ArbitraryCurve curve,
                                         AutoEQSettings autoEQ, List<Finding> out) {
        for (FilterBand band : bands) {
            // Only bands that add level are tested: peaks and both shelves.
            if (!band.enabled() || (band.type() != BandType.PEAK && band.type() != BandType.LOW_SHELF && band.type() != BandType.HIGH_SHELF)) {
                continue;
            }
            // Both must hold: +6 dB at Q 5 passes, +6.5 dB at Q 6 warns.
            if (band.gainDB() > 6.0 && band.q() > 5.0) {
                out.add(new Finding(Finding.Severity.WARNING, "narrowBoost", "Narrow high-gain boost",
                        String.format(Locale.ROOT,
                                "The band at %.0f Hz boosts %+.1f dB with Q %.1f — narrow boosts ring and rarely sound right off-axis.",
                                band.frequency(), band.gainDB(), band.q())
                        , "Lower the gain or widen the band (reduce Q)."));
            }
        }
        // The same check on the correction curve: more than 6 dB over less than a third of an octave.
        if (curve != null && curve.enabled() && curve.frequencies().length == curve.gainsDB().length
                && curve.frequencies().length != 0) {
            // Each run above +6 dB is tested by its width; a single point counts as 0 octaves and
            // is always narrow.
            for (Stretch boost : stretchesAbove(curve.frequencies(), curve.gainsDB(), 6.0)) {
                // 1000–1200 Hz is log2(1.2) ≈ 0.26 octave, under a third, so it warns.
                if (!(boost.widthOctaves() < 1.0 / 3.0)) {
                    continue;
                }
                out.add(new Finding(Finding.Severity.WARNING, "narrowBoost",
                        "Narrow boost in correction curve",
                        String.format(Locale.ROOT,
                                "The correction boosts more than 6 dB (up to %+.1f dB) around %.0f Hz over less than 1/3 octave.",
                                boost.peakValue(), boost.centerHz()),
                        autoEQ != null ? "Lower the max boost or increase the smoothing in Auto-EQ."
                                : "Re-import the file with more smoothing, or place a band at that frequency to take the boost back out."));
            }
        }
    }

    /**
     * Warns when the correction boosts near its maximum where the measurement dips deeply against its
     * surroundings — likely a cancellation that EQ cannot fill.
     */
    private static void checkAcousticNull(ArbitraryCurve curve, FrequencyResponse ideal,
                                          DesignSettings settings, Measurement measurement,
                                          AutoEQSettings autoEQ, List<Finding> out) {
        // Needs at least three measured points with matching magnitude data.
        if (measurement == null || measurement.frequencies().length <= 2
                || measurement.frequencies().length != measurement.splDB().length) {
            return;
        }
        double[] freqs = measurement.frequencies();
        double[] boost;
        // The correction curve, when on and consistent, is the boost; it is read onto the
        // measurement's grid by log-frequency interpolation.
        if (curve != null && curve.enabled() && curve.frequencies().length > 0
                && curve.frequencies().length == curve.gainsDB().length) {
            boost = new double[freqs.length];  // the implied correction is the final curve itself
            for (int i = 0; i < freqs.length; i++) {
                boost[i] = DSPMath.logInterp(freqs[i], curve.frequencies(), curve.gainsDB());
            }
        } else {
            // Without a correction curve, the boost is the ideal response relative to the design gain.
            if (ideal == null || settings == null || ideal.frequencies().length <= 1) {
                return;
            }
            boost = new double[freqs.length];
            for (int i = 0; i < freqs.length; i++) {
                // The ideal lies on a uniform grid from 0 Hz, so it is sampled by bin, not by
                // interpolation on log frequency.
                boost[i] = sampleUniform(ideal.frequencies(), ideal.magnitudeDB(), freqs[i]) -
                        settings.gainDB();
            }
        }
        Double maxBoost = max(boost);
        // A maximum boost under 3 dB, or NaN, is too small to push into a null.
        if (maxBoost == null || !(maxBoost >= NULL_BOOST_FLOOR_DB)) {
            return;
        }

        // The guard's own depth setting applies when Auto-EQ is in use, otherwise the default
        // threshold.
        double dipThreshold = autoEQ != null
                ? autoEQ.nullDepthThresholdDB()
                : AcousticNull.DEFAULT_THRESHOLD_DB;
        double[] depthDB = AcousticNull.depthDB(measurement, freqs);
        List<Double> nullFrequencies = new ArrayList<>();
        double maxBoostInNull = 0;
        for (int i = 0; i < freqs.length; i++) {
            double f = freqs[i];
            // A point counts only when the boost is within 90 % of the maximum and the dip is
            // deeper than the threshold; with a 10 dB maximum, boosts of 9 dB and up are tested.
            if (boost[i] >= 0.9 * maxBoost && f > 0 && depthDB[i] > dipThreshold) {
                nullFrequencies.add(f);
                maxBoostInNull = Math.max(maxBoostInNull, boost[i]);
            }
        }
        if (nullFrequencies.isEmpty()) {
            return;
        }
        // The first and last matching points in grid order give the reported span.
        double low = nullFrequencies.get(0);
        double high = nullFrequencies.get(nullFrequencies.size() - 1);
        out.add(new Finding(Finding.Severity.WARNING, "acousticNull",
                "Boosting into an acoustic null",
                String.format(Locale.ROOT,
                        "The correction boosts up to %+.1f dB around %.0f–%.0f Hz, where the measurement dips more than %.0f dB against its surroundings — likely a cancellation that EQ cannot fill.",
                        maxBoostInNull, low, high, dipThreshold),
                autoEQ != null
                        ? "Treat the null acoustically (placement, multiple subs) or exclude the region instead of boosting into it."
                        : "Treat the null acoustically (placement, multiple subs), or take the boost back out at that frequency, instead of pushing into it."));
    }

    /** Warns about phase correction of more than 5° below 100 Hz, reporting the largest. */
    private static void checkLowFrequencyPhase(ArbitraryPhaseCurve phase, List<Finding> out) {
        // Mismatched arrays skip the check entirely.
        if (phase == null || !phase.enabled() || phase.frequencies().length != phase.degrees().length) {
            return;
        }
        double maxPhase = 0.0;
        double maxPhaseHz = 0.0;
        int n = Math.min(phase.frequencies().length, phase.degrees().length);
        for (int i = 0; i < n; i++) {
            double f = phase.frequencies()[i];
            double deg = phase.degrees()[i];
            // Keeps the largest magnitude below 100 Hz, with its sign; only values beyond ±5° are
            // considered.
            if (f < 100.0 && Math.abs(deg) > 5.0 && Math.abs(deg) > Math.abs(maxPhase)) {
                maxPhase = deg;
                maxPhaseHz = f;
            }
        }
        // Any kept value exceeds 5° in magnitude, so zero means none was found.
        if (maxPhase == 0.0) {
            return;
        }
        out.add(new Finding(Finding.Severity.WARNING, "lowFrequencyPhase", "Phase correction below 100 Hz",
                String.format(Locale.ROOT,
                        "The phase correction reaches %+.0f° at %.0f Hz — phase correction at low frequencies causes long pre-ringing.",
                        maxPhase, maxPhaseHz),
                "Raise the lower limit of the phase correction range to 100 Hz or above."));
    }

    /**
     * Grades a deviation by its size and caps the grade by how far below the peak it lies.
     * {@code null} when the level is not below {@code irrelevantBelowDB} or the deviation is under
     * half the warning threshold — not worth mentioning at all.
     */
    static Finding.Severity gradedSeverity(double level, double deviation,
                                           double warnAt, double criticalAt,
                                           double observedBelowDB, double slightBelowDB,
                                           double irrelevantBelowDB) {
        // Either out of range returns null: a level not below the irrelevant depth, a deviation
        // under half the warning threshold, or NaN in either.
        if (!(level < irrelevantBelowDB) || !(deviation >= 0.5 * warnAt)) {
            return null;
        }
        // Size grading: with warn 1 dB and critical 3 dB, 0.5–1 dB is INFO, 1–3 dB WARNING, 3 dB
        // and more CRITICAL.
        Finding.Severity bySize = deviation >= criticalAt ? Finding.Severity.CRITICAL
                : deviation >= warnAt ? Finding.Severity.WARNING : Finding.Severity.INFO;
        // Depth grading: the nearer the peak, the more severe; with 12 and 30 dB limits, 10 dB
        // below is CRITICAL, 20 WARNING, 35 INFO.
        Finding.Severity byLevel = level < observedBelowDB ? Finding.Severity.CRITICAL
                : level < slightBelowDB ? Finding.Severity.WARNING : Finding.Severity.INFO;
        // Returns the grade with the larger rawValue, the one analyze's sort places later. With
        // the response limits, a 4 dB deviation 20 dB below the peak is CRITICAL by size and
        // WARNING by depth, and WARNING is returned.
        return bySize.rawValue() >= byLevel.rawValue() ? bySize : byLevel;
    }

    /** What the level means for hearing: a number of dB is not an idea of whether anything sounds. */
    static String audibilityNote(double levelBelowPeakDB, Finding.Severity severity) {
        // Under 1 dB below the peak counts as peak level; otherwise the depth is rounded, as "≈20
        // dB below peak".
        String where = levelBelowPeakDB < 1.0 ? "at peak level"
                : String.format(Locale.ROOT, "≈%.0f dB below peak", levelBelowPeakDB);
        String heard = switch (severity) {
            case CRITICAL -> "clearly audible";
            case WARNING -> "moderately audible";
            case INFO -> "likely inaudible";
        };
        return where + ", " + heard;
    }

    private static void checkResponseDeviation(List<FilterBand> bands, DesignSettings settings,
                                               FrequencyResponse actual,
                                               FrequencyResponse ideal, List<Finding> out) {
        // actual = realized filter (incl. window), ideal = target response without filter.
        int n = Math.min(actual.magnitudeDB().length, ideal.magnitudeDB().length);
        // Arrays of different length are not compared point by point.
        if (n <= 0 || actual.magnitudeDB().length != ideal.magnitudeDB().length) {
            return;
        }
        // Levels are judged relative to the ideal's peak.
        DoublePredicate excused = FilterDesign.brickwallTransitionGuard(bands, settings);
        double worstDeviation = 0;
        double atDB = 0;
        double from = Double.POSITIVE_INFINITY;
        double to = Double.NEGATIVE_INFINITY;
        Finding.Severity severity = null;
        // Depth below the ideal's peak drives the grading, so a deviation high in the passband
        // weighs more than one deep in the rolloff.
        double peakIdeal = orZero(max(ideal.magnitudeDB()));
        for (int i = 0; i < n; i++) {
            double target = ideal.magnitudeDB()[i];
            if (excused.test(actual.frequencies()[i])) {
                // The brick-wall transition band is reported by checkBrickwallTransitionWide.
                continue;
            }
            double deviation = Math.abs(actual.magnitudeDB()[i] - target);
            double depthDB = peakIdeal - target;
            // The deeper below the peak, the milder the grade.
            Finding.Severity sev = gradedSeverity(depthDB, deviation, 1.0, 3.0, 12.0, 30.0, 45.0);
            if (sev == null) {
                continue;
            }
            double hz = actual.frequencies()[i];
            // Only the most severe grade found is kept; milder points after it are ignored, even
            // if their deviation is larger.
            if (severity == null || sev.rawValue() < severity.rawValue()) {
                // A more severe grade restarts the region.
                severity = sev;
                worstDeviation = deviation;
                atDB = depthDB;
                from = to = hz;
            } else if (sev == severity) {
                // At the same grade the span widens and the worst deviation and its depth update,
                // so the span can cover points of other grades between.
                if (deviation > worstDeviation) {
                    worstDeviation = deviation;
                    atDB = depthDB;
                }
                from = Math.min(from, hz);
                to = Math.max(to, hz);
            }
        }
        if (severity == null) {
            return;
        }
        // The audibility note uses the depth of the worst point, not of the span.
        out.add(new Finding(severity, "responseDeviation",
                "Response misses the target",
                String.format(Locale.ROOT,
                        "The realized response deviates up to %.1f dB from the target between %.0f Hz and %.0f Hz",
                        worstDeviation, from, to)
                        + " (" + audibilityNote(atDB, severity) + ").",
                "Increase the tap count, raise the optimization passes, or relax the design (less correction at the lowest frequencies)."));
    }

    private static void checkPhaseDeviation(List<FilterBand> bands, DesignSettings settings,
                                            FrequencyResponse actual,
                                            FrequencyResponse ideal, List<Finding> out) {
        // Needs at least three phase points, and magnitude and frequency arrays at least that
        // long.
        int n = Math.min(actual.phaseDegrees().length, ideal.phaseDegrees().length);
        if (n <= 2 || actual.magnitudeDB().length < n || ideal.magnitudeDB().length < n || actual.frequencies().length < n) {
            return;
        }
        DoublePredicate excused = FilterDesign.brickwallTransitionGuard(bands, settings);
        double peakIdeal = orZero(max(ideal.magnitudeDB()));

        // A constant delay shows up as a phase difference linear in frequency, so a fitted line is
        // removed before the residual is judged.
        double phaseDeadDB = 30.0;  // below this, relative to the ideal peak, phase is not judged
        List<Double> f = new ArrayList<>();
        List<Double> diff = new ArrayList<>();
        List<Double> depthDB = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Compare only where there is actual signal: in the deep stopband the signed phase is
            // numerically arbitrary.
            if (!(ideal.magnitudeDB()[i] > peakIdeal - phaseDeadDB)) {
                continue;
            }
            if (excused.test(actual.frequencies()[i])) {
                // The brick-wall transition band is reported by checkBrickwallTransitionWide.
                continue;
            }
            f.add(actual.frequencies()[i]);
            // Each difference is wrapped to ±180° before fitting, so a 360° offset between the two
            // traces is not counted.
            diff.add(wrap180(actual.phaseDegrees()[i] - ideal.phaseDegrees()[i]));
            depthDB.add(peakIdeal - ideal.magnitudeDB()[i]);
        }
        if (f.size() <= 2) {
            return;
        }
        double sw = 0;
        double sx = 0;
        double sy = 0;
        double sxx = 0;
        double sxy = 0;
        for (int i = 0; i < f.size(); i++) {
            double x = f.get(i);
            double y = diff.get(i);
            // An unweighted least-squares line of phase difference against frequency.
            sw += 1;
            sx += x;
            sy += y;
            sxx += x * x;
            sxy += x * y;
        }
        double intercept = 0;
        double slope = 0;
        double det = sw * sxx - sx * sx;
        // The determinant is near zero only when all frequencies coincide; then only the mean
        // offset is removed.
        if (Math.abs(det) > 1e-9) {
            slope = (sw * sxy - sx * sy) / det;
            intercept = (sy - slope * sx) / sw;
        } else if (sw > 0) {
            intercept = sy / sw;
        }

        double worstDeviation = 0;
        double atDB = 0;
        double from = Double.POSITIVE_INFINITY;
        double to = Double.NEGATIVE_INFINITY;
        Finding.Severity severity = null;
        for (int i = 0; i < f.size(); i++) {
            double x = f.get(i);
            // The residual after removing the line is wrapped again so that a crossing of ±180°
            // reads as a small miss.
            double residual = Math.abs(wrap180(diff.get(i) - (intercept + slope * x)));
            // Warn at 12°, critical at 45°; CRITICAL within 10 dB of peak, WARNING within 20 dB,
            // and the 30 dB cutoff as the irrelevant depth.
            Finding.Severity sev = gradedSeverity(depthDB.get(i), residual, 12.0, 45.0,
                    10.0, 20.0, phaseDeadDB);
            if (sev == null) {
                continue;
            }
            // The same region logic as the response check: a more severe grade restarts the span,
            // an equal one extends it.
            if (severity == null || sev.rawValue() < severity.rawValue()) {
                severity = sev;
                worstDeviation = residual;
                atDB = depthDB.get(i);
                from = to = x;
            } else if (sev == severity) {
                if (residual > worstDeviation) {
                    worstDeviation = residual;
                    atDB = depthDB.get(i);
                }
                from = Math.min(from, x);
                to = Math.max(to, x);
            }
        }
        if (severity == null) {
            return;
        }
        out.add(new Finding(severity, "phaseDeviation", "Phase misses the target",
                String.format(Locale.ROOT,
                        "The realized phase deviates up to %.0f° from the target phase between %.0f Hz and %.0f Hz",
                        worstDeviation, from, to)
                        + " (" + audibilityNote(atDB, severity) + ").",
                "Increase the tap count (the window can't deliver this phase / group delay at the current tap count), or reduce the phase correction / lower the Excess phase max correction."));
    }

    /** Wraps an angle into the range (−180°, +180°]. */
    private static double wrap180(double deg) {
        // Java's remainder keeps the sign of the dividend, so −540 gives −180, which the next step
        // turns into +180; 190 becomes −170.
        double d = deg % 360.0;
        if (d > 180.0) {
            d -= 360.0;
        }
        if (d <= -180.0) {
            d += 360.0;
        }
        return d;
    }

    private static void checkLatency(DesignSettings settings, List<Finding> out) {
        // Up to 100 ms adds nothing; above is INFO, above 250 ms WARNING.
        double latencyMs = settings.latencyMilliseconds();
        if (!(latencyMs > 100.0)) {
            return;
        }
        Finding.Severity severity =
                latencyMs > 250.0 ? Finding.Severity.WARNING : Finding.Severity.INFO;
        out.add(new Finding(severity, "latency", "High latency",
                String.format(Locale.ROOT, "The filter delays the signal by %.0f ms.", latencyMs),
                "Reduce the tap count or lower the centering (Auto centering finds the minimum that preserves the pre-response)."));
    }

    private static void checkStopbandFloor(List<FilterBand> bands, DesignSettings settings,
                                           FrequencyResponse actual, FrequencyResponse ideal,
                                           List<Finding> out) {
        // The window and tap count set a stopband floor. Reported when the target goes below −60 dB
        // (relative to its peak) but the realized response stays above −80 dB there; brick-wall
        // skirts are excluded.
        int n = Math.min(actual.magnitudeDB().length, ideal.magnitudeDB().length);
        // Arrays of different length are not compared point by point.
        if (n <= 0 || actual.magnitudeDB().length != ideal.magnitudeDB().length) {
            return;
        }
        double peakIdeal = orZero(max(ideal.magnitudeDB()));
        DoublePredicate skirt = FilterDesign.brickwallSkirt(bands, settings);
        double worstFloor = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            // Only points where the target is more than 60 dB below its peak and outside a
            // brick-wall skirt are judged.
            if (!(ideal.magnitudeDB()[i] < peakIdeal - 60.0) || skirt.test(actual.frequencies()[i])) {
                continue;
            }
            // Keeps the highest realized level among them; if none qualify it stays at negative
            // infinity and no finding follows.
            worstFloor = Math.max(worstFloor, actual.magnitudeDB()[i]);
        }
        // Reported when that level is less than 80 dB below the peak: with a 0 dB peak, a floor at
        // −72 dB reports, −85 dB does not. The printed value is the absolute level, not relative
        // to the peak.
        if (!(worstFloor > peakIdeal - 80.0)) {
            return;
        }
        out.add(new Finding(Finding.Severity.INFO, "stopbandFloor", "Stopband floor limited",
                String.format(Locale.ROOT,
                        "The realized stopband floor reaches %.0f dB where the target is below −60 dB — the window and tap count set the achievable attenuation.",
                        worstFloor),
                "Increase the tap count or choose a window with lower sidelobes (e.g. Blackman) if deeper stopband attenuation is needed."));
    }

    private static Double max(double[] values) {
        // Null for an empty array lets callers tell "no data" from a real maximum; a NaN element
        // makes the result NaN.
        if (values.length == 0) {
            return null;
        }
        double m = values[0];
        for (int i = 1; i < values.length; i++) {
            m = Math.max(m, values[i]);
        }
        return m;
    }

    private static double orZero(Double v) {
        // An empty array counts as a 0 dB peak.
        return v == null ? 0.0 : v;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    /**
     * Linear interpolation in a uniformly spaced array whose bins start at 0 Hz; values beyond the
     * ends are held at the outermost bin.
     */
    private static double sampleUniform(double[] freqs, double[] values, double f) {
        // With fewer than two bins there is no spacing: a single value is returned as is, no
        // values give 0.
        if (freqs.length < 2) {
            return values.length > 0 ? values[0] : 0;
        }
        double step = freqs[1] - freqs[0];
        // The bin index assumes bins start at 0 Hz: with a 10 Hz step, 25 Hz is index 2.5, halfway
        // between bins 2 and 3.
        double idx = f / step;
        int i0 = (int) Math.floor(idx);
        // Frequencies before the first bin or past the last are held at the outer values.
        if (i0 < 0) {
            return values[0];
        }
        if (i0 >= values.length - 1) {
            return values[values.length - 1];
        }
        double t = idx - i0;
        return values[i0] * (1.0 - t) + values[i0 + 1] * t;
    }

}
