/*
 * Saves and restores a whole project as JSON: a record holding design settings, filter banks,
 * AutoEQ and auto-phase settings, correction curves, a measurement and expert settings. Saving
 * runs toMap, which turns each nested value into insertion-ordered maps, then Json.write to text
 * and onto disk. Loading runs the other way: Json.parse, then fromMap, which rebuilds each value
 * through strict typed accessors. Optional parts are left out of the map when null and come back
 * as null when their key is absent, so a document round-trips. The convenience constructors all
 * end in the canonical one, which fixes up banks and expert.
 */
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

/** Everything in a project file: the current design settings and bank state (what's on
 *  screen), plus the freq-domain measurement and AutoEQ settings so the user's
 *  work is restorable in full.
 *
 *  Top-level fields are versioned; versions newer than this build fail fast on load. */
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
    ExpertSettings expert
) {

    /**
     * Highest project version this build reads. Every convenience constructor stamps this value,
     * while toMap writes whatever version the record holds.
     */
    public static final int CURRENT_VERSION = 1;

    /** A null `expert` falls back to the defaults. */
    public ProjectDocument {
        // List.copyOf gives an unmodifiable list, so later changes to the caller's list don't show
        // through. A null list or a null element throws NullPointerException.
        banks = List.copyOf(banks);
        // Replacing null here lets toMap call expertToMap without a null check, unlike autoPhase
        // or correction.
        if (expert == null) expert = ExpertSettings.defaults();
    }

    /** Seven-argument shape — treated as CURRENT_VERSION with default expert settings. */
    public ProjectDocument(
        DesignSettings settings,
        List<Bank> banks,
        AutoEQSettings autoEQ,
        ArbitraryCurve correction,
        String measurementPath,
        ArbitraryPhaseCurve phaseCorrection,
        AutoPhaseSettings autoPhase
    ) {
        // Chains through the eight-argument form, so measurement ends up null and version is
        // CURRENT_VERSION.
        this(settings, banks, autoEQ, correction, measurementPath, phaseCorrection,
            autoPhase, ExpertSettings.defaults());
    }

    /** Eight-argument shape without a measurement — treated as CURRENT_VERSION. */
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
        // Passes null for measurement, which toMap then leaves out.
        this(CURRENT_VERSION, settings, banks, autoEQ, correction, measurementPath, null,
            phaseCorrection, autoPhase, expert);
    }

    /** Nine-argument shape including the freq-domain measurement — treated as CURRENT_VERSION. */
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
        // Only the version is supplied here. A null expert still reaches the canonical
        // constructor, which swaps in the defaults.
        this(CURRENT_VERSION, settings, banks, autoEQ, correction, measurementPath,
            measurement, phaseCorrection, autoPhase, expert);
    }

    /**
     * Empty project: default design and AutoEQ settings, no banks and default expert settings.
     * Every optional part is null, so its map holds only version, settings, banks, autoEQ and
     * expert.
     */
    public ProjectDocument() {
        this(DesignSettings.defaults(), List.of(), AutoEQSettings.defaults(), null, null, null, null);
    }

    // ── Disk + JSON IO ───────────────────────────────────────────────────

    public static ProjectDocument load(Path url) {
        String text;
        try {
            text = Files.readString(url, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Only the file name goes into the error, not the full path.
            throw FIRError.fileReadFailed(url.getFileName().toString());
        }
        try {
            // asObject rejects a top level that isn't an object, such as a bare array, with
            // "expected an object".
            return fromMap(asObject(Json.parse(text)));
        } catch (FIRError e) {
            // An FIRError raised while decoding goes out as is rather than being wrapped a second
            // time.
            throw e;
        } catch (RuntimeException e) {
            // Any other runtime failure becomes invalidProjectFile carrying the original message.
            // That includes a DecodeException from the accessors, a ClassCastException from a
            // non-number inside an array, and an IllegalArgumentException from UUID.fromString on
            // a malformed id.
            throw FIRError.invalidProjectFile(e.getMessage());
        }
    }

    public void save(Path url) {
        // The project file is written pretty-printed.
        String json = Json.write(toMap(), true);
        try {
            // With no open options, Files.writeString creates the file or truncates an existing
            // one before writing.
            Files.writeString(url, json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw FIRError.fileWriteFailed(url.getFileName().toString());
        }
    }

    /** Encode this document to a compact JSON string. */
    public String toJson() {
        // Builds the same map as save, but with the pretty-print flag off.
        return Json.write(toMap(), false);
    }

    // ── Map encoding ─────────────────────────────────────────────────────

    Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, so iteration yields the keys in the order they are
        // put here.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("version", version);
        m.put("settings", settingsToMap(settings));
        List<Object> banksJson = new ArrayList<>(banks.size());
        for (Bank b : banks) banksJson.add(bankToMap(b));
        m.put("banks", banksJson);
        m.put("autoEQ", autoEQToMap(autoEQ));
        // A null optional part is left out entirely rather than stored as null. fromMap tests
        // containsKey for these keys, so an absent key decodes back to null.
        if (correction != null) m.put("correction", curveToMap(correction));
        // Read back through optStr, which also treats a missing key as null.
        if (measurementPath != null) m.put("measurementPath", measurementPath);
        if (measurement != null) m.put("measurement", measurementToMap(measurement));
        if (phaseCorrection != null) m.put("phaseCorrection", phaseCurveToMap(phaseCorrection));
        if (autoPhase != null) m.put("autoPhase", autoPhaseToMap(autoPhase));
        // Always written, because the canonical constructor never leaves expert null.
        m.put("expert", expertToMap(expert));
        return m;
    }

    private static Map<String, Object> expertToMap(ExpertSettings e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("autoCenteringToleranceDB", e.autoCenteringToleranceDB());
        m.put("autoWindowSteepOrder", e.autoWindowSteepOrder());
        m.put("autoMaxQ", e.autoMaxQ());
        return m;
    }

    private static Map<String, Object> settingsToMap(DesignSettings s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sampleRate", s.sampleRate());
        m.put("taps", s.taps());
        m.put("phaseAlpha", s.phaseAlpha());
        // Enum values are stored as their json() string and read back with the matching fromJson.
        // The same pairing is used for band type, family, house-curve shapes and measurement kind.
        m.put("window", s.window().json());
        m.put("centering", s.centering());
        m.put("optimizationPasses", s.optimizationPasses());
        m.put("gainDB", s.gainDB());
        m.put("kaiserStopbandDB", s.kaiserStopbandDB());
        return m;
    }

    private static Map<String, Object> bankToMap(Bank b) {
        Map<String, Object> m = new LinkedHashMap<>();
        // UUIDs are written in their standard string form; bankFromMap parses them back with
        // UUID.fromString.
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

    private static Map<String, Object> autoEQToMap(AutoEQSettings s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("rangeLow", s.rangeLow());
        m.put("rangeHigh", s.rangeHigh());
        m.put("maxBoostDB", s.maxBoostDB());
        m.put("maxCutDB", s.maxCutDB());
        m.put("smoothingFraction", s.smoothingFraction());
        m.put("targetSlopeDBPerOctave", s.targetSlopeDBPerOctave());
        // Both house-curve entries are optional and independent, so either, both or neither may
        // appear. autoEQFromMap checks each key separately.
        if (s.houseCurve() != null) m.put("houseCurve", curveToMap(s.houseCurve()));
        if (s.houseCurveDesign() != null) m.put("houseCurveDesign", houseDesignToMap(s.houseCurveDesign()));
        m.put("levelOffsetDB", s.levelOffsetDB());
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

    private static Map<String, Object> curveToMap(ArbitraryCurve c) {
        Map<String, Object> m = new LinkedHashMap<>();
        // The double arrays go into the map as they are. curveFromMap reads the keys back as lists
        // of numbers through reqDoubleArray.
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

    private static Map<String, Object> measurementToMap(Measurement meas) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("frequencies", meas.frequencies());
        m.put("splDB", meas.splDB());
        // Left out for magnitude-only measurements; measurementFromMap then passes null phase.
        if (meas.phaseDegrees() != null) m.put("phaseDegrees", meas.phaseDegrees());
        m.put("kind", meas.kind().json());
        return m;
    }

    // ── Map decoding ─────────────────────────────────────────────────────

    static ProjectDocument fromMap(Map<String, Object> m) {
        // reqInt truncates, so a version written as 1.9 reads as 1.
        int version = reqInt(m, "version");
        // Only versions above this build's are refused, so 0 or 1 load, while 2 fails with
        // "project version 2 is newer than this build supports (max 1)".
        if (version > CURRENT_VERSION) {
            throw new DecodeException(
                "project version " + version + " is newer than this build supports (max " + CURRENT_VERSION + ")");
        }
        // Parts decode in this order. The first missing or mistyped key anywhere stops the load
        // with that key's message.
        DesignSettings settings = settingsFromMap(reqObj(m, "settings"));
        List<Object> banksJson = reqArray(m, "banks");
        List<Bank> banks = new ArrayList<>(banksJson.size());
        for (Object b : banksJson) banks.add(bankFromMap(asObject(b)));
        AutoEQSettings autoEQ = autoEQFromMap(reqObj(m, "autoEQ"));
        // If the map holds the key with a null value, containsKey is still true and reqObj throws
        // "expected an object" instead of yielding null.
        ArbitraryCurve correction = m.containsKey("correction") ? curveFromMap(reqObj(m, "correction")) : null;
        // Unlike the containsKey checks around it, optStr treats a null value the same as a
        // missing key.
        String measurementPath = optStr(m, "measurementPath");
        Measurement measurement = m.containsKey("measurement") ? measurementFromMap(reqObj(m, "measurement")) : null;
        ArbitraryPhaseCurve phaseCorrection =
            m.containsKey("phaseCorrection") ? phaseCurveFromMap(reqObj(m, "phaseCorrection")) : null;
        AutoPhaseSettings autoPhase =
            m.containsKey("autoPhase") ? autoPhaseFromMap(reqObj(m, "autoPhase")) : null;
        // Files without an expert section get the defaults.
        ExpertSettings expert = m.containsKey("expert")
            ? expertFromMap(reqObj(m, "expert"))
            : ExpertSettings.defaults();
        return new ProjectDocument(version, settings, banks, autoEQ, correction,
            measurementPath, measurement, phaseCorrection, autoPhase, expert);
    }

    private static ExpertSettings expertFromMap(Map<String, Object> m) {
        return new ExpertSettings(
            reqDouble(m, "autoCenteringToleranceDB"),
            reqInt(m, "autoWindowSteepOrder"),
            reqDouble(m, "autoMaxQ")
        );
    }

    private static DesignSettings settingsFromMap(Map<String, Object> m) {
        // Arguments are positional, so their order must follow the DesignSettings constructor.
        // Swapping two doubles would still compile and would load wrong values without error.
        return new DesignSettings(
            reqDouble(m, "sampleRate"),
            reqInt(m, "taps"),
            reqDouble(m, "phaseAlpha"),
            WindowType.fromJson(reqStr(m, "window")),
            reqDouble(m, "centering"),
            reqInt(m, "optimizationPasses"),
            reqDouble(m, "gainDB"),
            reqDouble(m, "kaiserStopbandDB")
        );
    }

    private static Bank bankFromMap(Map<String, Object> m) {
        // Each band must itself be an object. One bad band aborts the whole load; no partial bank
        // is returned.
        List<Object> bandsJson = reqArray(m, "bands");
        List<FilterBand> bands = new ArrayList<>(bandsJson.size());
        for (Object b : bandsJson) bands.add(bandFromMap(asObject(b)));
        return new Bank(
            UUID.fromString(reqStr(m, "id")),
            reqStr(m, "name"),
            reqBool(m, "bypassed"),
            bands
        );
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
        // Mirrors autoEQToMap: each house-curve key is decoded only when present, otherwise null.
        ArbitraryCurve houseCurve = m.containsKey("houseCurve") ? curveFromMap(reqObj(m, "houseCurve")) : null;
        HouseCurveDesign houseDesign = m.containsKey("houseCurveDesign")
            ? houseDesignFromMap(reqObj(m, "houseCurveDesign"))
            : null;
        return new AutoEQSettings(
            reqDouble(m, "rangeLow"),
            reqDouble(m, "rangeHigh"),
            reqDouble(m, "maxBoostDB"),
            reqDouble(m, "maxCutDB"),
            reqDouble(m, "smoothingFraction"),
            reqDouble(m, "targetSlopeDBPerOctave"),
            houseCurve,
            houseDesign,
            reqDouble(m, "levelOffsetDB")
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
        // Bass and treble shapes are parsed separately, so an unknown name in either rejects the
        // whole design.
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

    private static Measurement measurementFromMap(Map<String, Object> m) {
        // phaseDegrees is optional so magnitude-only captures round-trip cleanly.
        double[] phase = m.containsKey("phaseDegrees") ? reqDoubleArray(m, "phaseDegrees") : null;
        // frequencies and splDB stay required even when phaseDegrees is absent.
        return new Measurement(
            reqDoubleArray(m, "frequencies"),
            reqDoubleArray(m, "splDB"),
            phase,
            MeasurementKind.fromJson(reqStr(m, "kind"))
        );
    }

    // ── Typed accessors over the decoded map (strict, fail-fast) ─────────

    private static final class DecodeException extends RuntimeException {
        /**
         * Being private, it can't be caught by type outside this class; load turns it into
         * invalidProjectFile using its message.
         */
        DecodeException(String message) { super(message); }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asObject(Object o) {
        // The cast checks only that the value is a Map. Its keys are not verified to be strings.
        if (o instanceof Map<?, ?> map) return (Map<String, Object>) map;
        throw new DecodeException("expected an object");
    }

    private static Map<String, Object> reqObj(Map<String, Object> m, String key) {
        return asObject(require(m, key));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> reqArray(Map<String, Object> m, String key) {
        // A key that is present but holds a non-list, for example an object, fails here with the
        // key named in the message.
        if (require(m, key) instanceof List<?> list) return (List<Object>) list;
        throw new DecodeException("expected an array for '" + key + "'");
    }

    private static double[] reqDoubleArray(Map<String, Object> m, String key) {
        List<Object> list = reqArray(m, key);
        double[] out = new double[list.size()];
        // [20, 1000.5] yields {20.0, 1000.5} and an empty list yields a zero-length array. A
        // non-number element throws ClassCastException and a null element throws
        // NullPointerException, both wrapped by load.
        for (int i = 0; i < out.length; i++) out[i] = ((Number) list.get(i)).doubleValue();
        return out;
    }

    private static String reqStr(Map<String, Object> m, String key) {
        if (require(m, key) instanceof String s) return s;
        throw new DecodeException("expected a string for '" + key + "'");
    }

    private static String optStr(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // A missing key and a null value both return null.
        if (v == null) return null;
        if (v instanceof String s) return s;
        throw new DecodeException("expected a string for '" + key + "'");
    }

    private static double reqDouble(Map<String, Object> m, String key) {
        // Any Number is accepted, whether the parser produced an integer or a floating type.
        if (require(m, key) instanceof Number n) return n.doubleValue();
        throw new DecodeException("expected a number for '" + key + "'");
    }

    private static int reqInt(Map<String, Object> m, String key) {
        // intValue truncates toward zero, so a taps value of 255.9 decodes as 255.
        if (require(m, key) instanceof Number n) return n.intValue();
        throw new DecodeException("expected a number for '" + key + "'");
    }

    private static boolean reqBool(Map<String, Object> m, String key) {
        // Only a real Boolean passes; the string "true" is rejected.
        if (require(m, key) instanceof Boolean b) return b;
        throw new DecodeException("expected a boolean for '" + key + "'");
    }

    private static Object require(Map<String, Object> m, String key) {
        // containsKey separates a missing key from a key holding null. A present null goes on to
        // the typed check, which then reports the wrong type rather than a missing key.
        if (!m.containsKey(key)) throw new DecodeException("missing required key '" + key + "'");
        return m.get(key);
    }
}
