package nu.jaldavel.firdesign.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nu.jaldavel.shared.FIRError;
import nu.jaldavel.shared.Json;
import nu.jaldavel.shared.Measurement;
import nu.jaldavel.shared.MeasurementKind;
import nu.jaldavel.shared.WindowType;

/**
 * The saved-project shape: a versioned snapshot of every design input.
 *
 * <p>Persistence is JSON, written and read by the codec in nu.jaldavel.shared (see {@link Json}); file I/O
 * throws {@link FIRError}.
 *
 * <p>Shape:
 * <pre>
 * {
 *   "version": 2,
 *   "settings":   { sampleRate, taps, phaseAlpha, window, centering, optimizationPasses, gainDB,
 *                   kaiserStopbandDB },
 *   "banks":      [ { id, name, bypassed, bands: [ { id, type, frequency, gainDB, q, enabled,
 *                                                family, order, phaseDegrees } ] } ],
 *   "autoEQ":     { rangeLow, rangeHigh, maxBoostDB, maxCutDB, smoothingFraction,
 *                   targetSlopeDBPerOctave, houseCurve? { frequencies, gainsDB, enabled },
 *                   houseCurveDesign?, targetLevelDB, levelOffsetDB, guardAcousticNulls,
 *                   nullDepthThresholdDB },
 *   "correction": { frequencies, gainsDB, enabled }     // optional
 *   "measurementPath": "..."                            // optional
 *   "measurement": { frequencies, splDB, phaseDegrees?, kind }  // optional
 *   "phaseCorrection": { frequencies, degrees, enabled }  // optional
 *   "autoPhase":  { rangeLow, rangeHigh, smoothingFraction, maxCorrectionDegrees,
 *                   maxGroupDelayMS }                    // optional
 *   "expert":     { autoCenteringToleranceDB, autoWindowSteepOrder, autoMaxQ,
 *                   checkOutputHeadroom, autoEQFloorDB }
 *   "verification": { …measurement block… }             // optional
 *   "tools":      { targetMode, houseCurveDesign?, importedHouseCurve?, applyMode, bandCount,
 *                   autogain, phaseApplyMode, phaseBandCount, autoCentering, autoWindow,
 *                   correctionSource, importedFilter? { name, sampleRate, taps, usableLowHz,
 *                   topHz, minDB, maxDB }, externalCrossover? { highPass?, lowPass? },
 *                   targetLevelByAutogain?, importedTargetZero? { asInFile, atHz },
 *                   autoEQRunFitDB?, autoEQRunStale? }
 *   "reference":  { …measurement block… }               // optional
 *   "referenceName": "..."                              // optional, only with a reference
 * }
 * </pre>
 *
 * <p>Decoding is strict for required keys: a missing or wrong-typed required key fails the decode;
 * blocks and keys added later fall back to defaults when absent, so older files still load. A
 * version newer than {@link #CURRENT_VERSION} is refused rather than misread.
 *
 * @param version          schema version (see {@link #CURRENT_VERSION})
 * @param tools            the tool state
 * @param measurement      the loaded measurement (SPL + optional phase + kind), or null when none
 *                         is loaded
 */
public record ProjectDocument(
        int version,
        DesignSettings settings,
        List<Bank> banks,
        AutoEQSettings autoEQ,
        ArbitraryCurve correction,
        String measurementPath,
        Measurement measurement,
        ArbitraryPhaseCurve phaseCorrection,
        AutoPhaseSettings autoPhase,
        ExpertSettings expert,
        Measurement verification,
        ToolState tools,
        Measurement reference,
        String referenceName) {

    /**
     * fromMap refuses files above this number. Older numbers are not migrated: they load through
     * the per-key fallbacks, and toMap writes back the version the document carries, not this
     * constant.
     */
    public static final int CURRENT_VERSION = 2;

    public ProjectDocument {
        // List.copyOf gives an unmodifiable list and throws on a null list or a null bank. Only
        // expert and tools are defaulted here. toMap writes settings and autoEQ unconditionally,
        // so they must not be null; every other field may be null and is then left out of the
        // file.
        banks = List.copyOf(banks);
        if (expert == null) expert = ExpertSettings.defaults();   // callers without expert settings
        if (tools == null) tools = ToolState.defaults();           // callers without tool state
    }

    // Callers without a reference.
    public ProjectDocument(
            int version,
            DesignSettings settings,
            List<Bank> banks,
            AutoEQSettings autoEQ,
            ArbitraryCurve correction,
            String measurementPath,
            Measurement measurement,
            ArbitraryPhaseCurve phaseCorrection,
            AutoPhaseSettings autoPhase,
            ExpertSettings expert,
            Measurement verification,
            ToolState tools
    ) {
        this(version, settings, banks, autoEQ, correction, measurementPath, measurement,
                phaseCorrection, autoPhase, expert, verification, tools, null, null);
    }

    // Callers without a verification or tool state.
    public ProjectDocument(
            int version,
            DesignSettings settings,
            List<Bank> banks,
            AutoEQSettings autoEQ,
            ArbitraryCurve correction,
            String measurementPath,
            Measurement measurement,
            ArbitraryPhaseCurve phaseCorrection,
            AutoPhaseSettings autoPhase,
            ExpertSettings expert
    ) {
        this(version, settings, banks, autoEQ, correction, measurementPath, measurement,
                phaseCorrection, autoPhase, expert, null, ToolState.defaults());
    }

    // Callers without expert settings in hand.
    public ProjectDocument(
            DesignSettings settings,
            List<Bank> banks,
            AutoEQSettings autoEQ,
            ArbitraryCurve correction,
            String measurementPath,
            ArbitraryPhaseCurve phaseCorrection,
            AutoPhaseSettings autoPhase
    ) {
        this(settings, banks, autoEQ, correction, measurementPath, phaseCorrection, autoPhase,
                ExpertSettings.defaults());
    }

    // Callers without a measurement in hand.
    public ProjectDocument(
            DesignSettings settings,
            List<Bank> banks,
            AutoEQSettings autoEQ,
            ArbitraryCurve correction,
            String measurementPath,
            ArbitraryPhaseCurve phaseCorrection,
            AutoPhaseSettings autoPhase,
            ExpertSettings expert
    ) {
        this(CURRENT_VERSION, settings, banks, autoEQ, correction, measurementPath, null,
                phaseCorrection, autoPhase, expert);
    }

    // Callers without a reference, at the current version.
    public ProjectDocument(
            DesignSettings settings,
            List<Bank> banks,
            AutoEQSettings autoEQ,
            ArbitraryCurve correction,
            String measurementPath,
            Measurement measurement,
            ArbitraryPhaseCurve phaseCorrection,
            AutoPhaseSettings autoPhase,
            ExpertSettings expert,
            Measurement verification,
            ToolState tools
    ) {
        this(CURRENT_VERSION, settings, banks, autoEQ, correction, measurementPath, measurement,
                phaseCorrection, autoPhase, expert, verification, tools);
    }

    // Every field, at the current version.
    public ProjectDocument(
            DesignSettings settings,
            List<Bank> banks,
            AutoEQSettings autoEQ,
            ArbitraryCurve correction,
            String measurementPath,
            Measurement measurement,
            ArbitraryPhaseCurve phaseCorrection,
            AutoPhaseSettings autoPhase,
            ExpertSettings expert,
            Measurement verification,
            ToolState tools,
            Measurement reference,
            String referenceName
    ) {
        this(CURRENT_VERSION, settings, banks, autoEQ, correction, measurementPath, measurement,
                phaseCorrection, autoPhase, expert, verification, tools, reference, referenceName);
    }

    // Callers without a verification or tool state, at the current version.
    public ProjectDocument(
            DesignSettings settings,
            List<Bank> banks,
            AutoEQSettings autoEQ,
            ArbitraryCurve correction,
            String measurementPath,
            Measurement measurement,
            ArbitraryPhaseCurve phaseCorrection,
            AutoPhaseSettings autoPhase,
            ExpertSettings expert
    ) {
        this(CURRENT_VERSION, settings, banks, autoEQ, correction, measurementPath, measurement,
                phaseCorrection, autoPhase, expert);
    }

    /** A fresh document seeded with the defaults. */
    public ProjectDocument() {
        // Banks are empty. Correction, measurement path, measurement, phase correction,
        // auto-phase, verification and reference are all null, so none of those blocks is written.
        this(DesignSettings.defaults(), List.of(), AutoEQSettings.defaults(), null, null, null, null);
    }

    // ---- file I/O ----

    /** Read {@code path} and decode it. Throws {@link FIRError}. */
    public static ProjectDocument load(Path path) {
        return load(path, null);
    }

    /** As {@link #load(Path)}, with a sink for non-fatal notes about entries this build could not
     *  read as saved — those are dropped or replaced and reported instead of failing the load.
     *  Throws {@link FIRError}.
     */
    public static ProjectDocument load(Path path, java.util.function.Consumer<String> notes) {
        String text;
        try {
            // On invalid UTF-8, Files.readString throws MalformedInputException, an IOException.
            // Such a file therefore reports as a read failure, not as an invalid project.
            text = Files.readString(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw FIRError.fileReadFailed(path.getFileName().toString());
        }
        try {
            // An FIRError passes through unchanged. Any other runtime failure in parsing or
            // decoding is reported as invalidProjectFile with its message: a DecodeException, an
            // unknown name in an enum valueOf, or a malformed UUID.
            return fromMap(asObject(Json.parse(text)), notes);
        } catch (FIRError e) {
            throw e;
        } catch (RuntimeException e) {
            throw FIRError.invalidProjectFile(e.getMessage());
        }
    }

    /** Write this document to {@code path} as pretty-printed JSON.
     * Throws {@link FIRError}. */
    public void save(Path path) {
        String json = Json.write(toMap(), true);
        try {
            // With no options, Files.writeString creates the file or truncates an existing one
            // before writing.
            Files.writeString(path, json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw FIRError.fileWriteFailed(path.getFileName().toString());
        }
    }

    /** The document as compact JSON text. Same shape as {@link #save}. */
    public String toJson() {
        return Json.write(toMap(), false);
    }

    // ---- codec ----

    Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, so the keys come out in the order the class comment
        // lists them.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("version", version);
        m.put("settings", settingsToMap(settings));
        List<Object> banksJson = new ArrayList<>(banks.size());
        for (Bank b : banks) banksJson.add(bankToMap(b));
        m.put("banks", banksJson);
        m.put("autoEQ", autoEQToMap(autoEQ));
        // Optional blocks are left out when null. fromMap reads an absent key back as null, so
        // null survives a round trip.
        if (correction != null) m.put("correction", curveToMap(correction));
        if (measurementPath != null) m.put("measurementPath", measurementPath);
        if (measurement != null) m.put("measurement", measurementToMap(measurement));
        if (phaseCorrection != null) m.put("phaseCorrection", phaseCurveToMap(phaseCorrection));
        if (autoPhase != null) m.put("autoPhase", autoPhaseToMap(autoPhase));
        m.put("expert", expertToMap(expert));
        if (verification != null) {
            m.put("verification", measurementToMap(verification));
        }
        m.put("tools", toolsToMap(tools));
        if (reference != null) {
            m.put("reference", measurementToMap(reference));
            // referenceName is written only alongside a reference, matching fromMap, which reads
            // it only then.
            if (referenceName != null) m.put("referenceName", referenceName);
        }
        return m;
    }

    // ---- tool state ----

    private static Map<String, Object> toolsToMap(ToolState t) {
        Map<String, Object> m = new LinkedHashMap<>();
        // targetMode, applyMode, phaseApplyMode and correctionSource persist by enum constant
        // name, so renaming a constant changes the file format. On decode, an unknown name fails
        // through valueOf, except correctionSource, which falls back to the default.
        m.put("targetMode", t.targetMode().name());
        if (t.houseCurveDesign() != null) m.put("houseCurveDesign", houseDesignToMap(t.houseCurveDesign()));
        if (t.importedHouseCurve() != null) m.put("importedHouseCurve", curveToMap(t.importedHouseCurve()));
        m.put("applyMode", t.applyMode().name());
        m.put("bandCount", t.bandCount());
        m.put("autogain", t.autogain());
        m.put("phaseApplyMode", t.phaseApplyMode().name());
        m.put("phaseBandCount", t.phaseBandCount());
        m.put("autoCentering", t.autoCentering());
        m.put("autoWindow", t.autoWindow());
        m.put("correctionSource", t.correctionSource().name());
        if (t.importedFilter() != null) m.put("importedFilter", importedFilterToMap(t.importedFilter()));
        if (!t.externalCrossover().isEmpty()) {
            Map<String, Object> x = new LinkedHashMap<>();
            if (t.externalCrossover().highPass() != null)
                x.put("highPass", sideToMap(t.externalCrossover().highPass()));
            if (t.externalCrossover().lowPass() != null)
                x.put("lowPass", sideToMap(t.externalCrossover().lowPass()));
            m.put("externalCrossover", x);
        }
        // Written only when set; a missing key reads as the default.
        if (t.targetLevelByAutogain()) m.put("targetLevelByAutogain", true);
        // Written only when it departs from the default.
        if (!t.importedTargetZero().equals(ImportedTargetZero.DEFAULT)) {
            Map<String, Object> z = new LinkedHashMap<>();
            z.put("asInFile", t.importedTargetZero().asInFile());
            z.put("atHz", t.importedTargetZero().atHz());
            m.put("importedTargetZero", z);
        }
        // Boxed values: null leaves the key out, and fromMap reads an absent key back as null
        // rather than a default.
        if (t.autoEQRunFitDB() != null) m.put("autoEQRunFitDB", t.autoEQRunFitDB());
        if (t.autoEQRunStale() != null) m.put("autoEQRunStale", t.autoEQRunStale());
        return m;
    }

    private static Map<String, Object> sideToMap(ExternalCrossover.Side s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("family", s.family().json());
        m.put("order", s.order());
        m.put("frequency", s.frequency());
        return m;
    }

    private static Map<String, Object> importedFilterToMap(ImportedFilter f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", f.name());
        m.put("sampleRate", f.sampleRate());
        m.put("taps", f.taps());
        m.put("usableLowHz", f.usableLowHz());
        m.put("topHz", f.topHz());
        m.put("minDB", f.minDB());
        m.put("maxDB", f.maxDB());
        return m;
    }

    // ---- expert settings ----

    private static Map<String, Object> expertToMap(ExpertSettings e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("autoCenteringToleranceDB", e.autoCenteringToleranceDB());
        m.put("autoWindowSteepOrder", e.autoWindowSteepOrder());
        m.put("autoMaxQ", e.autoMaxQ());
        m.put("checkOutputHeadroom", e.checkOutputHeadroom());
        m.put("autoEQFloorDB", e.autoEQFloorDB());
        return m;
    }

    // ---- design settings ----

    private static Map<String, Object> settingsToMap(DesignSettings s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sampleRate", s.sampleRate());
        m.put("taps", s.taps());
        m.put("phaseAlpha", s.phaseAlpha());
        // Window, band type, family and measurement kind persist by their json() names, not by
        // enum constant name.
        m.put("window", s.window().json());
        m.put("centering", s.centering());
        m.put("optimizationPasses", s.optimizationPasses());
        m.put("gainDB", s.gainDB());
        m.put("kaiserStopbandDB", s.kaiserStopbandDB());
        return m;
    }

    // ---- banks & bands ----

    private static Map<String, Object> bankToMap(Bank b) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", b.id().toString());
        m.put("name", b.name());
        m.put("bypassed", b.bypassed());
        List<Object> bands = new ArrayList<>(b.bands().size());
        for (FilterBand fb : b.bands()) bands.add(bandToMap(fb));
        m.put("bands", bands);
        return m;
    }

    private static Map<String, Object> bandToMap(FilterBand b) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", b.id().toString());
        m.put("type", b.type().json());
        m.put("frequency", b.frequency());
        m.put("gainDB", b.gainDB());
        m.put("q", b.q());
        m.put("enabled", b.enabled());
        m.put("family", b.family().json());
        m.put("order", b.order());
        m.put("phaseDegrees", b.phaseDegrees());
        return m;
    }

    // ---- correction settings ----

    private static Map<String, Object> autoEQToMap(AutoEQSettings s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("rangeLow", s.rangeLow());
        m.put("rangeHigh", s.rangeHigh());
        m.put("maxBoostDB", s.maxBoostDB());
        m.put("maxCutDB", s.maxCutDB());
        m.put("smoothingFraction", s.smoothingFraction());
        m.put("targetSlopeDBPerOctave", s.targetSlopeDBPerOctave());
        if (s.houseCurve() != null) m.put("houseCurve", curveToMap(s.houseCurve()));
        if (s.houseCurveDesign() != null) m.put("houseCurveDesign", houseDesignToMap(s.houseCurveDesign()));
        m.put("targetLevelDB", s.targetLevelDB());
        // Writing 0.0 - x rather than -x keeps a level of 0 from being written as -0.0, since 0.0
        // - 0.0 is +0.0. A level of 3 dB writes an offset of -3.
        m.put("levelOffsetDB", 0.0 - s.targetLevelDB());   // legacy mirror of targetLevelDB, negated
        m.put("guardAcousticNulls", s.guardAcousticNulls());
        m.put("nullDepthThresholdDB", s.nullDepthThresholdDB());
        return m;
    }

    private static Map<String, Object> autoPhaseToMap(AutoPhaseSettings s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("rangeLow", s.rangeLow());
        m.put("rangeHigh", s.rangeHigh());
        m.put("smoothingFraction", s.smoothingFraction());
        m.put("maxCorrectionDegrees", s.maxCorrectionDegrees());
        m.put("maxGroupDelayMS", s.maxGroupDelayMS());
        return m;
    }

    private static Map<String, Object> houseDesignToMap(HouseCurveDesign d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("bassBoostDB", d.bassBoostDB());
        m.put("bassKneeHz", d.bassKneeHz());
        m.put("bassStopHz", d.bassStopHz());
        m.put("bassShape", d.bassShape().json());
        m.put("trebleCutDB", d.trebleCutDB());
        m.put("trebleKneeHz", d.trebleKneeHz());
        m.put("trebleStopHz", d.trebleStopHz());
        m.put("trebleShape", d.trebleShape().json());
        return m;
    }

    // ---- curves & measurement blocks ----

    private static Map<String, Object> curveToMap(ArbitraryCurve c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("frequencies", c.frequencies());
        m.put("gainsDB", c.gainsDB());
        m.put("enabled", c.enabled());
        return m;
    }

    private static Map<String, Object> phaseCurveToMap(ArbitraryPhaseCurve c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("frequencies", c.frequencies());
        m.put("degrees", c.degrees());
        m.put("enabled", c.enabled());
        return m;
    }

    /** A measurement block; {@code phaseDegrees} is written only when the measurement has phase. */
    private static Map<String, Object> measurementToMap(Measurement meas) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("frequencies", meas.frequencies());
        m.put("splDB", meas.splDB());
        if (meas.phaseDegrees() != null) m.put("phaseDegrees", meas.phaseDegrees());
        m.put("kind", meas.kind().json());                    // always written
        return m;
    }

    // ---- decoding ----

    static ProjectDocument fromMap(Map<String, Object> m) {
        // Without a sink the decode is strict: an unknown measurement kind or an unusable
        // crossover side throws. Brick-wall Linearize bands are still converted, only without a
        // note.
        return fromMap(m, null);
    }

    /** As {@link #fromMap(Map)}, with a sink for notes: entries this build cannot read as saved
     *  (an unknown measurement kind, an unusable external crossover side, a Brick-wall Linearize
     *  band) are replaced or dropped and reported through {@code notes}. Without a sink the
     *  unknown kinds and unusable sides fail the decode. */
    static ProjectDocument fromMap(Map<String, Object> m, java.util.function.Consumer<String> notes) {
        int version = reqInt(m, "version");
        // Checked before anything else is decoded, so a newer file fails on its version and not on
        // some key it lacks.
        if (version > CURRENT_VERSION) {
            throw new DecodeException("project version " + version + " is newer than this build supports (max " + CURRENT_VERSION + ")");
        }
        DesignSettings settings = settingsFromMap(reqObj(m, "settings"));

        List<Object> banksJson = reqArray(m, "banks");
        List<Bank> banks = new ArrayList<>(banksJson.size());
        for (Object b : banksJson) banks.add(bankFromMap(asObject(b), notes));

        AutoEQSettings autoEQ = autoEQFromMap(reqObj(m, "autoEQ"));

        // Presence is tested with containsKey, not a null check. A block that is present must hold
        // an object, so a present but unreadable block fails the decode instead of being dropped.
        ArbitraryCurve correction =
                m.containsKey("correction") ? curveFromMap(reqObj(m, "correction")) : null;
        String measurementPath = optStr(m, "measurementPath");
        Measurement measurement =
                m.containsKey("measurement") ? measurementFromMap(reqObj(m, "measurement"), "measurement", notes) : null;
        ArbitraryPhaseCurve phaseCorrection =
                m.containsKey("phaseCorrection") ? phaseCurveFromMap(reqObj(m, "phaseCorrection")) : null;
        AutoPhaseSettings autoPhase =
                m.containsKey("autoPhase") ? autoPhaseFromMap(reqObj(m, "autoPhase")) : null;
        ExpertSettings expert = m.containsKey("expert")
                ? expertFromMap(reqObj(m, "expert"))
                : ExpertSettings.defaults();
        Measurement verification = m.containsKey("verification")
                ? measurementFromMap(reqObj(m, "verification"), "verification", notes)
                : null;
        // Files without tools get ToolState.defaults(), the same value the constructor puts in for
        // null.
        ToolState tools = m.containsKey("tools")
                ? toolsFromMap(reqObj(m, "tools"), notes)
                : ToolState.defaults();

        // The reference name is read only alongside a reference.
        Measurement reference = m.containsKey("reference")
                ? measurementFromMap(reqObj(m, "reference"), "reference", notes)
                : null;
        String referenceName = reference != null ? optStr(m, "referenceName") : null;

        return new ProjectDocument(version, settings, banks, autoEQ, correction, measurementPath,
                measurement, phaseCorrection, autoPhase, expert, verification, tools,
                reference, referenceName);
    }

    // ---- tool state ----

    private static ToolState toolsFromMap(Map<String, Object> m, java.util.function.Consumer<String> notes) {
        ToolState d = ToolState.defaults();  // lenient defaults — absent keys fall back
        return new ToolState(
                m.containsKey("targetMode") ? TargetMode.valueOf(reqStr(m, "targetMode")) : d.targetMode(),
                m.containsKey("houseCurveDesign") ? houseDesignFromMap(reqObj(m, "houseCurveDesign")) : d.houseCurveDesign(),
                m.containsKey("importedHouseCurve") ? curveFromMap(reqObj(m, "importedHouseCurve")) : null,
                m.containsKey("applyMode") ? ApplyMode.valueOf(reqStr(m, "applyMode")) : d.applyMode(),
                m.containsKey("bandCount") ? reqInt(m, "bandCount") : d.bandCount(),
                m.containsKey("autogain") ? reqBool(m, "autogain") : d.autogain(),
                m.containsKey("phaseApplyMode") ? ApplyMode.valueOf(reqStr(m, "phaseApplyMode")) : d.phaseApplyMode(),
                m.containsKey("phaseBandCount") ? reqInt(m, "phaseBandCount") : d.phaseBandCount(),
                m.containsKey("autoCentering") ? reqBool(m, "autoCentering") : d.autoCentering(),
                m.containsKey("autoWindow") ? reqBool(m, "autoWindow") : d.autoWindow(),
                // An unknown correctionSource falls back to the default rather than failing.
                m.containsKey("correctionSource")
                        ? correctionSourceFromName(reqStr(m, "correctionSource"), d.correctionSource())
                        : d.correctionSource(),
                m.containsKey("importedFilter") ? importedFilterFromMap(reqObj(m, "importedFilter")) : null,
                m.containsKey("externalCrossover")
                        ? externalCrossoverFromMap(reqObj(m, "externalCrossover"), notes)
                        : ExternalCrossover.NONE,
                m.containsKey("targetLevelByAutogain")
                        ? reqBool(m, "targetLevelByAutogain") : d.targetLevelByAutogain(),
                m.containsKey("importedTargetZero")
                        ? importedTargetZeroFromMap(reqObj(m, "importedTargetZero"))
                        : d.importedTargetZero(),
                m.containsKey("autoEQRunFitDB") ? reqDouble(m, "autoEQRunFitDB") : null,
                m.containsKey("autoEQRunStale") ? reqBool(m, "autoEQRunStale") : null
        );
    }

    private static ImportedTargetZero importedTargetZeroFromMap(Map<String, Object> m) {
        ImportedTargetZero d = ImportedTargetZero.DEFAULT;
        // Each key falls back on its own, so a block carrying only atHz keeps the default
        // asInFile.
        return new ImportedTargetZero(
                m.containsKey("asInFile") ? reqBool(m, "asInFile") : d.asInFile(),
                m.containsKey("atHz") ? reqDouble(m, "atHz") : d.atHz()
        );
    }

    /** Per-side leniency: a side this build can't use — an unreadable entry, an unknown family,
     *  or a family/order/frequency that {@link ExternalCrossover#invalidReason} rejects — is
     *  reported through {@code notes} and dropped (null) while the other side keeps loading.
     *  Without a sink it fails the decode.
     */
    private static ExternalCrossover externalCrossoverFromMap(Map<String, Object> m,
                                                              java.util.function.Consumer<String> notes) {
        // A side that fails comes back null, and the other side is decoded independently.
        return new ExternalCrossover(
                m.containsKey("highPass") ? sideFromMap(m.get("highPass"), "high-pass", notes) : null,
                m.containsKey("lowPass") ? sideFromMap(m.get("lowPass"), "low-pass", notes) : null
        );
    }

    private static ExternalCrossover.Side sideFromMap(Object raw, String slot,
                                                      java.util.function.Consumer<String> notes) {
        String why;
        try {
            // Every failure here is a DecodeException from the checked accessors. It is caught
            // below and turned into a reason, so with a sink the side is dropped while the rest of
            // the project still loads.
            Map<String, Object> m = asObject(raw);
            String familyRaw = reqStr(m, "family");
            FilterFamily family = null;
            for (FilterFamily f : FilterFamily.values()) {
                // The family is matched by its json() name. An unknown name leaves family null,
                // but order and frequency are still required, so a missing one reports as
                // unreadable.
                if (f.json().equals(familyRaw)) family = f;
            }
            int order = reqInt(m, "order");
            double frequency = reqDouble(m, "frequency");
            // A null from invalidReason means the side is usable.
            why = family == null
                    ? "a filter type this version does not know (" + familyRaw + ")"
                    : ExternalCrossover.invalidReason(family, order, frequency);
            if (why == null) return new ExternalCrossover.Side(family, order, frequency);
        } catch (DecodeException e) {
            why = "an entry this version cannot read (" + e.getMessage() + ")";
        }
        // Without a sink, the DecodeException reaches load, which reports it as an invalid project
        // file.
        if (notes == null) throw new DecodeException("the external " + slot + " uses " + why);
        notes.accept("The external " + slot + " in this project uses " + why + "; it was left off.");
        return null;
    }

    private static CorrectionSource correctionSourceFromName(String raw, CorrectionSource fallback) {
        for (CorrectionSource s : CorrectionSource.values()) {
            // Matched by exact, case-sensitive constant name.
            if (s.name().equals(raw)) return s;
        }
        return fallback;   // an unknown source reads as the fallback, never throws
    }

    private static ImportedFilter importedFilterFromMap(Map<String, Object> m) {
        // Every key is required, so an imported filter block missing one fails the decode.
        return new ImportedFilter(
                reqStr(m, "name"),
                reqDouble(m, "sampleRate"),
                reqInt(m, "taps"),
                reqDouble(m, "usableLowHz"),
                reqDouble(m, "topHz"),
                reqDouble(m, "minDB"),
                reqDouble(m, "maxDB")
        );
    }

    private static ExpertSettings expertFromMap(Map<String, Object> m) {
        // The first three keys are required even though the block itself is optional. The clamp
        // below turns a saved -80 into -60 and a saved -5 into -10.
        return new ExpertSettings(
                reqDouble(m, "autoCenteringToleranceDB"),
                reqInt(m, "autoWindowSteepOrder"),
                reqDouble(m, "autoMaxQ"),
                // absent (older saves) → on
                !m.containsKey("checkOutputHeadroom") || reqBool(m, "checkOutputHeadroom"),
                // absent (older saves) → -30 dB; a present value is clamped to [-60, -10] dB
                m.containsKey("autoEQFloorDB")
                        ? Limits.clamp(reqDouble(m, "autoEQFloorDB"),
                                Limits.AUTOEQ_FLOOR_MIN_DB, Limits.AUTOEQ_FLOOR_MAX_DB)
                        : -30.0
        );
    }

    private static DesignSettings settingsFromMap(Map<String, Object> m) {
        // Every key is required and taken as saved; nothing here clamps.
        return new DesignSettings(
                reqDouble(m, "sampleRate"),
                reqInt(m, "taps"),
                reqDouble(m, "phaseAlpha"),
                // windows persist by their JSON name
                WindowType.fromJson(reqStr(m, "window")),
                reqDouble(m, "centering"),
                reqInt(m, "optimizationPasses"),
                reqDouble(m, "gainDB"),
                reqDouble(m, "kaiserStopbandDB")
        );
    }

    private static Bank bankFromMap(Map<String, Object> m, java.util.function.Consumer<String> notes) {
        // The name is read before the bands because the Linearize note quotes it.
        String name = reqStr(m, "name");
        List<Object> bandsJson = reqArray(m, "bands");
        List<FilterBand> bands = new ArrayList<>(bandsJson.size());
        for (Object b : bandsJson) {
            bands.add(linearizeNotBrickwall(bandFromMap(asObject(b)), name, notes));
        }
        // A malformed id makes UUID.fromString throw IllegalArgumentException, which load reports
        // as an invalid project file.
        return new Bank(
                UUID.fromString(reqStr(m, "id")),
                name,
                reqBool(m, "bypassed"),
                bands
        );
    }

    /** A Linearize band saved with the Brick-wall family has no phase to linearize, so it never did
     *  anything: it is moved to the fallback family at a valid order and switched off, with a note
     *  when it was enabled. Any other band is returned untouched.
     */
    private static FilterBand linearizeNotBrickwall(FilterBand b, String bank, java.util.function.Consumer<String> notes) {
        // Only Linearize bands saved as Brick-wall are changed. The order passes through
        // validOrder so the new family gets an order it accepts.
        if (b.type() != BandType.LINEARIZE || b.family() != FilterFamily.BRICKWALL) return b;
        // The note covers only an enabled band. A disabled one, or any such band decoded without a
        // sink, is converted without a note.
        if (notes != null && b.enabled()) notes.accept(String.format(java.util.Locale.ROOT,
                "The Linearize band at %.0f Hz in %s was set to Brick-wall, which has no phase to "
                        + "linearize, so it did nothing. It now reads Linkwitz-Riley and is switched off; set its "
                        + "order and switch it on to use it.",
                b.frequency(), bank));
        return b.withFamily(FilterFamily.LINEARIZE_FALLBACK)
                .withOrder(FilterFamily.LINEARIZE_FALLBACK.validOrder(b.order()))
                .withEnabled(false);
    }

    private static FilterBand bandFromMap(Map<String, Object> m) {
        return new FilterBand(
                UUID.fromString(reqStr(m, "id")),
                BandType.fromJson(reqStr(m, "type")),
                reqDouble(m, "frequency"),
                reqDouble(m, "gainDB"),
                reqDouble(m, "q"),
                reqBool(m, "enabled"),
                FilterFamily.fromJson(reqStr(m, "family")),
                reqInt(m, "order"),
                reqDouble(m, "phaseDegrees")
        );
    }

    private static AutoEQSettings autoEQFromMap(Map<String, Object> m) {
        ArbitraryCurve houseCurve =
                m.containsKey("houseCurve") ? curveFromMap(reqObj(m, "houseCurve")) : null;
        // absent houseCurveDesign decodes to null
        HouseCurveDesign houseDesign =
                m.containsKey("houseCurveDesign") ? houseDesignFromMap(reqObj(m, "houseCurveDesign")) : null;
        // When targetLevelDB is absent, levelOffsetDB becomes required. A saved offset of 6 reads
        // as a level of -6, and a file with neither key fails.
        return new AutoEQSettings(
                reqDouble(m, "rangeLow"),
                reqDouble(m, "rangeHigh"),
                reqDouble(m, "maxBoostDB"),
                reqDouble(m, "maxCutDB"),
                reqDouble(m, "smoothingFraction"),
                reqDouble(m, "targetSlopeDBPerOctave"),
                houseCurve,
                houseDesign,
                // Files without targetLevelDB carry only levelOffsetDB, the negated level.
                m.containsKey("targetLevelDB")
                        ? reqDouble(m, "targetLevelDB")
                        : 0.0 - reqDouble(m, "levelOffsetDB"),
                // guardAcousticNulls was added later; absent on older files → default on.
                !m.containsKey("guardAcousticNulls") || reqBool(m, "guardAcousticNulls"),
                // nullDepthThresholdDB is also added later; absent on older files → 10 dB.
                m.containsKey("nullDepthThresholdDB") ? reqDouble(m, "nullDepthThresholdDB")
                        : AcousticNull.DEFAULT_THRESHOLD_DB
        );
    }

    private static AutoPhaseSettings autoPhaseFromMap(Map<String, Object> m) {
        return new AutoPhaseSettings(
                reqDouble(m, "rangeLow"),
                reqDouble(m, "rangeHigh"),
                reqDouble(m, "smoothingFraction"),
                reqDouble(m, "maxCorrectionDegrees"),
                reqDouble(m, "maxGroupDelayMS")
        );
    }

    private static HouseCurveDesign houseDesignFromMap(Map<String, Object> m) {
        return new HouseCurveDesign(
                reqDouble(m, "bassBoostDB"),
                reqDouble(m, "bassKneeHz"),
                reqDouble(m, "bassStopHz"),
                TransitionShape.fromJson(reqStr(m, "bassShape")),
                reqDouble(m, "trebleCutDB"),
                reqDouble(m, "trebleKneeHz"),
                reqDouble(m, "trebleStopHz"),
                TransitionShape.fromJson(reqStr(m, "trebleShape"))
        );
    }

    private static ArbitraryCurve curveFromMap(Map<String, Object> m) {
        return new ArbitraryCurve(
                reqDoubleArray(m, "frequencies"),
                reqDoubleArray(m, "gainsDB"),
                reqBool(m, "enabled")
        );
    }

    private static ArbitraryPhaseCurve phaseCurveFromMap(Map<String, Object> m) {
        return new ArbitraryPhaseCurve(
                reqDoubleArray(m, "frequencies"),
                reqDoubleArray(m, "degrees"),
                reqBool(m, "enabled")
        );
    }

    /** A measurement block. A kind this build doesn't know fails the decode without a sink; with
     *  one it reads as acoustic and a note says so. */
    private static Measurement measurementFromMap(Map<String, Object> m, String slot,
                                                   java.util.function.Consumer<String> notes) {
        // phaseDegrees is optional, matching measurementToMap; kind is required either way.
        double[] phase = m.containsKey("phaseDegrees") ? reqDoubleArray(m, "phaseDegrees") : null;
        MeasurementKind kind;
        if (notes == null) {
            kind = MeasurementKind.fromJson(reqStr(m, "kind"));
        } else {
            String raw = reqStr(m, "kind");
            // With a sink, an unrecognised kind becomes ACOUSTIC and is reported. The saved name
            // is not kept, so the next save writes the acoustic kind.
            kind = MeasurementKind.lookup(raw).orElse(null);
            if (kind == null) {
                kind = MeasurementKind.ACOUSTIC;
                notes.accept("The saved " + slot + " declares a kind this version doesn't know (\""
                        + raw + "\") — read as an acoustic response; saving the project writes it as acoustic.");
            }
        }
        return new Measurement(
                reqDoubleArray(m, "frequencies"),
                reqDoubleArray(m, "splDB"),
                phase,
                kind
        );
    }

    // ---- checked accessors (a missing or wrong-typed field fails the decode) ----

    private static final class DecodeException extends RuntimeException {
        /**
         * Private, so code outside this class can catch it only as a RuntimeException.
         */
        DecodeException(String message) { super(message); }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asObject(Object o) {
        // Only the Map type is checked. Value types are checked as each accessor reads them.
        if (o instanceof Map<?, ?> map) return (Map<String, Object>) map;
        throw new DecodeException("expected an object");
    }

    private static Map<String, Object> reqObj(Map<String, Object> m, String key) {
        return asObject(require(m, key));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> reqArray(Map<String, Object> m, String key) {
        if (require(m, key) instanceof List<?> list) return (List<Object>) list;
        throw new DecodeException("expected an array for '" + key + "'");
    }

    /** A number array (frequencies / gainsDB / degrees). Elements arrive as Number;
     *  coerce to double. */
    private static double[] reqDoubleArray(Map<String, Object> m, String key) {
        List<Object> list = reqArray(m, key);
        double[] out = new double[list.size()];
        for (int i = 0; i < out.length; i++) {
            // An element that is not a Number throws ClassCastException rather than
            // DecodeException; load reports either as an invalid project file.
            out[i] = ((Number) list.get(i)).doubleValue();
        }
        return out;
    }

    private static String reqStr(Map<String, Object> m, String key) {
        if (require(m, key) instanceof String s) return s;
        throw new DecodeException("expected a string for '" + key + "'");
    }

    /** An optional string: null when absent or null — only a wrong type fails the decode. */
    private static String optStr(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v == null) return null;
        if (v instanceof String s) return s;
        throw new DecodeException("expected a string for '" + key + "'");
    }

    private static double reqDouble(Map<String, Object> m, String key) {
        if (require(m, key) instanceof Number n) return n.doubleValue();
        throw new DecodeException("expected a number for '" + key + "'");
    }

    private static int reqInt(Map<String, Object> m, String key) {
        // intValue truncates a fractional number toward zero, so 12.9 reads as 12.
        if (require(m, key) instanceof Number n) return n.intValue();
        throw new DecodeException("expected a number for '" + key + "'");
    }

    private static boolean reqBool(Map<String, Object> m, String key) {
        if (require(m, key) instanceof Boolean b) return b;
        throw new DecodeException("expected a boolean for '" + key + "'");
    }

    private static Object require(Map<String, Object> m, String key) {
        // Presence is tested with containsKey, so a missing key reports as missing. A present key
        // then fails on its type if its value does not fit.
        if (!m.containsKey(key)) throw new DecodeException("missing required key '" + key + "'");
        return m.get(key);
    }
}
