/*
 * Holds the in-app help as fixed Markdown text, grouped into titled sections for a sidebar. Each
 * topic is a record of id, sidebar title and body, kept in a private constant. sections() arranges
 * those constants into ordered sections, and topic(id) finds one by scanning that same
 * arrangement. Bodies link to each other with [[id|text]] markers whose id must equal some topic's
 * id. Nothing changes after class initialization: every field is final, and every list is
 * immutable and rebuilt on each call.
 */
package nu.jaldavel.firdesign.ui;

import java.util.List;

/**
 * The in-app help, as named topics grouped into sections, written in Markdown.
 *
 * <p><b>Linking convention:</b> topics cross-link with double-bracket syntax
 * {@code [[topic-id|Display Text]]} inside the markdown, where the topic id is the
 * first argument of each {@link Topic} below.
 */
final class HelpContent {

    /**
     * The private constructor keeps the class from ever being instantiated, so everything is
     * reached through the two static methods.
     */
    private HelpContent() {}

    /** A single help topic: a sidebar entry plus the markdown shown when selected. */
    record Topic(String id, String title, String body) {}

    /** A titled group of topics in the sidebar. */
    record Section(String title, List<Topic> topics) {}

    /** Every section and topic, in display order. */
    static List<Section> sections() {
        // Builds a new immutable list on every call, so callers cannot reorder or edit the help,
        // and the sidebar order is exactly the argument order here. List.of rejects null elements,
        // so this must only run after the topic constants below have been assigned; calling it
        // from a static initializer placed above those fields would throw a NullPointerException.
        // A topic constant left out of every section is invisible to both the sidebar and topic().
        // The seven sections hold 1, 1, 6, 5, 5, 4 and 5 topics, 27 in all.
        return List.of(
                new Section("Welcome", List.of(WELCOME)),
                new Section("Getting started", List.of(GETTING_STARTED)),
                new Section("Concepts", List.of(
                        FIR_TAPS, PHASE_MODES, Q_BANDS, CENTERING, WINDOWS, THREE_CHANNELS)),
                new Section("The workspace", List.of(
                        CHARTS, HOVER, SETTINGS_BAR, BAND_CONSOLE, SELECTED_BAND)),
                new Section("Measuring & correcting", List.of(
                        MEASUREMENT, TARGET, AUTO_EQ, EXCESS_PHASE, VERIFY_LOOP)),
                new Section("Quality & output", List.of(
                        DESIGN_CHECK, EXPERT, EXPORT, PROJECTS)),
                new Section("Reference", List.of(
                        BAND_TYPES, FILTER_FAMILIES, GLOSSARY, SHORTCUTS, EDITIONS))
        );
    }

    /** The topic with the given id, or the welcome topic if unknown. */
    static Topic topic(String id) {
        // Walks the sections in display order and each section's topics in list order, rebuilding
        // the lists through sections() on each lookup; with 27 topics the linear scan is cheap.
        for (Section s : sections()) {
            for (Topic t : s.topics()) {
                // Calls equals on the stored id, so a null argument never matches and falls
                // through to the welcome topic rather than throwing. If two topics ever shared an
                // id, the one earlier in display order would always win. For example,
                // topic("glossary") is found in the Reference section, while topic("Glossary")
                // misses because the match is case-sensitive.
                if (t.id().equals(id)) return t;
            }
        }
        // Any unknown id, including a mistyped [[...]] link target passed here, returns the
        // welcome page instead of failing, so a broken link shows up as a silent jump to the
        // start.
        return WELCOME;
    }

    // ---------------------------------------------------------------- topics

    private static final Topic WELCOME = new Topic("welcome", "Welcome to FIRDesign", """
            # FIRDesign

            FIRDesign is a linear- and minimum-phase **FIR filter designer** for loudspeakers and rooms, in the spirit of rePhase. You shape a correction by hand and from measurements, see exactly what it does to **magnitude and phase**, and export a finished impulse (the filter taps) for any FIR-capable DSP or convolver.

            ## A typical use
            Measure a speaker, define the target you want, let **Auto-EQ** build the magnitude correction and **Excess phase** clean up the phase, check the realized result, export it — then re-measure to **verify** it worked.

            ## What sets it apart
            - **Phase is first-class.** Every band carries both magnitude and phase; choose linear, minimum or a blend, and correct excess phase separately from magnitude.
            - **What you see is what you get.** The charts show the *realized* filter (the actual taps) — including window, tap-count and gain effects — not just the ideal target.
            - **Honest guidance.** A live **Design Check** flags clipping, pre-ringing, unrealizable corrections and noisy measurements, graded by how audible they are.

            New here? Start with [[getting-started|Getting started]]. The vocabulary is in the [[glossary|Glossary]].""");

    /**
     * Like every body here, the Markdown is a Java text block: the common leading indentation is
     * stripped, so headings start in column one. Because the closing quotes sit on the last text
     * line, the body has no trailing newline. The numbered steps link to eight other topic ids in
     * workflow order, so renaming any of those ids means editing these links too.
     */
    private static final Topic GETTING_STARTED = new Topic("getting-started", "Getting started", """
            # Getting started

            A complete pass, from a raw measurement to a verified filter.

            ## 1 · Load a measurement
            In the **Measurement** panel, import an **.frd** file (e.g. exported from REW). It shows your system's real magnitude — and phase, if the file has it. → [[measurement|Import measurement]]

            ## 2 · Choose a target
            In the **Target** panel pick what the speaker *should* do: **Flat**, a gentle **Slope**, or a **Custom** house curve (bass lift + treble roll-off). → [[target|Target & house curve]]

            ## 3 · Build the magnitude correction
            In **Auto-EQ**, set the range and limits and press **Auto-EQ (magnitude)**. Keep **Autogain (cut-only)** on for the safest result. → [[auto-eq|Auto-EQ]]

            ## 4 · Clean up the phase (optional)
            If the measurement has phase, **Excess phase** removes crossover/driver excess phase, settling to the magnitude's own minimum phase. → [[excess-phase|Excess phase]]

            ## 5 · Check the result
            Watch the charts (magnitude, phase, **Error**, **Group delay**) and the **Design Check** badge; press **Normalize** if it warns about clipping. → [[design-check|Design Check]]

            ## 6 · Export
            **Export** the realized impulse as WAV / raw / text for your DSP. → [[export|Export]]

            ## 7 · Verify
            Load the filter in your DSP, re-measure, and add that as a **Verification** measurement to confirm reality matches the prediction. → [[verify-loop|The verify loop]]

            No measurement yet? The app opens with a flat 16-band graphic EQ you can drag by hand. → [[band-console|Band console & banks]]""");

    /**
     * The tap range 1024 … 65536 and the default 8192 appear only as prose; nothing in this class
     * reads or enforces them, so a change to the real limits must be copied here by hand. Both
     * bounds are powers of two, 2^10 and 2^16. Links go to settings-bar and centering.
     */
    private static final Topic FIR_TAPS = new Topic("fir-taps", "FIR & taps", """
            # FIR filters & taps

            A **FIR** (finite impulse response) filter processes audio by convolving it with a fixed list of numbers — the **impulse**. FIRDesign's job is to compute that impulse so the filter does what you designed.

            **Taps** is the length of that list. More taps give:
            - finer control at **low frequencies** (long wavelengths need a long impulse),
            - **steeper** filters,
            - at the cost of more **latency** and CPU.

            Set taps in the [[settings-bar|Settings bar]] (1024 … 65536; default 8192). If the **Design Check** says the response misses the target, more taps is often the fix. Related: [[centering|Centering & latency]].""");

    /**
     * Describes one slider running from linear to minimum phase, with blends between the two ends.
     * Links go to settings-bar, design-check and centering. The title contains the non-ASCII arrow
     * ↔, so the source encoding used to compile this file and the sidebar font must both handle
     * it.
     */
    private static final Topic PHASE_MODES = new Topic("phase-modes", "Phase: linear ↔ minimum", """
            # Phase

            FIR lets you choose the filter's **phase behaviour** independently of its magnitude — something IIR/analog EQ cannot. The **Phase** control in the [[settings-bar|Settings bar]] is one continuous slider from **Linear** (left) to **Minimum** (right): drag it to blend between them, or click either end label to snap to that pure mode.

            ## Linear
            Symmetric impulse, **constant group delay**, no phase distortion. The price: added **latency**, and possible **pre-ringing** (energy before the main impulse) on steep low-frequency filters.

            ## Minimum
            **Lowest latency**, **no pre-ringing** — energy is front-loaded. The trade is frequency-dependent phase shift (the natural phase of the magnitude).

            ## In between
            Anywhere off the ends is a **blend** — dial in just enough minimum-phase character to cut pre-ringing while keeping most of the linear-phase benefit. The slider's tooltip shows the current mix.

            Rule of thumb: linear phase for a phase-coherent system you can afford latency on; lean toward minimum phase when pre-ringing shows up (the Design Check warns). See [[design-check|Design Check]] and [[centering|Centering & latency]].""");

    /**
     * By the 1.4 / Q rule, Q 2 gives 0.7 octave (near the quoted ⅔) and Q 8 gives 0.175 octave
     * (near ⅙); the same rule gives 14 octaves at the 0.1 floor and about 0.03 octave at 50. The
     * limits 0.1 and 50 and the fitter cap of 8 recur in the selected-band, auto-eq and expert
     * texts, so they must change together.
     */
    private static final Topic Q_BANDS = new Topic("q-bands", "Q & band width", """
            # Q & band width

            **Q** sets how wide or narrow a band is. High Q = a **surgical**, narrow notch/peak; low Q = a **broad**, gentle shelf-like curve.

            - A peak's bandwidth is roughly **1.4 / Q** octaves — Q 2 ≈ ⅔ octave, Q 8 ≈ ⅙ octave.
            - You can dial bands from **Q 0.1 to 50** by hand. The 50 ceiling is for deliberate surgical notches (mains hum, a single resonance).
            - **Auto-EQ's fitter is capped at Q 8** — high-Q corrections mostly chase measurement noise and ring, so the automatic fit stays broad (you can raise that in [[expert|Expert]]).

            High-Q **boosts** are the risky ones (ringing, position-dependent); high-Q **cuts** of a real resonance are legitimate. See [[band-types|Band types]].""");

    /**
     * Centering is a fraction of the tap buffer, so by this text the added latency is that
     * fraction times the tap count. With the default 8192 taps, 0.5 puts the peak near sample
     * 4096, about 85 ms at a 48 kHz rate, while 0.1 gives about 819 samples. Links go to expert,
     * which names the tolerance Auto uses, and to phase-modes.
     */
    private static final Topic CENTERING = new Topic("centering", "Centering & latency", """
            # Centering & latency

            **Centering** is where the impulse's peak sits inside the tap buffer (0 = start, 0.5 = middle). That position **is** the latency the filter adds — shown live in the status bar (samples and ms).

            ## Auto centering (default on)
            Auto finds the **smallest** centering — the least latency — that still realizes the design **faithfully** (within a fidelity tolerance). Most designs barely need any; a steep low-frequency **linear-phase** filter needs more (its pre-ringing must fit), so Auto gives it more automatically.

            While Auto is on, the Centering slider is disabled and **shows the value it chose** — so you can see the latency. The amount also reads out as a live **%** beside the "Centering" label. Toggle Auto off to set centering by hand (it seeds from the computed value, no jump); **double-click the slider to reset to 50 %** (the symmetric centre).

            The fidelity↔latency balance is tunable in [[expert|Expert]]. See also [[phase-modes|Phase]].""");

    /**
     * Lists six window choices, Auto included. The Auto rule here, steep pass filters get Blackman
     * and other EQ gets Hann, is the rule the expert topic ties to its steep-order default of 4.
     * By that wording, a fourth-order low-pass counts as steep and a second-order one does not.
     */
    private static final Topic WINDOWS = new Topic("windows", "Windows", """
            # Synthesis windows

            A FIR impulse must be truncated to the tap count; a **window** tapers that truncation to control **stopband depth and ripple vs. transition width**. Set it in the [[settings-bar|Settings bar]].

            - **Auto** (default) — picks the window to match the design's steepness: a steep low/high-pass (brick-wall, or high order) gets **Blackman** (deep, clean stopband, less ringing); ordinary EQ gets **Hann** (lighter, most faithful). The **status bar** shows which window Auto chose ("Window: Hann").
            - **Hann** — balanced, the everyday choice.
            - **Blackman** — deeper stopband, wider transition.
            - **Tukey 25%** — lightly tapered, close to rectangular.
            - **Rectangular** — no taper; sharpest but most ripple.
            - **Kaiser** — adjustable: you set the target **stopband dB** and the sharpness follows.

            The Auto steepness threshold is tunable in [[expert|Expert]].""");

    /**
     * Explains the exported impulse as the sum of three parts: bands, a magnitude-correction curve
     * and a phase-correction curve. The glossary repeats this as the three channels and links back
     * through the id three-channels, so the id and the count of three must stay consistent across
     * both texts.
     */
    private static final Topic THREE_CHANNELS = new Topic("three-channels", "How the filter is built", """
            # How the filter is built — three channels

            The exported FIR is the sum of three independent contributions:

            1. **Bands** — your EQ. Each band carries **both magnitude and phase**: peaks/shelves/low-&high-pass shape magnitude (and their natural phase); **allpass / phase-EQ / linearize** are pure-phase. → [[band-types|Band types]]
            2. **Magnitude correction curve** — usually from [[auto-eq|Auto-EQ]] (or fitted into bands).
            3. **Phase correction curve** — usually from [[excess-phase|Excess phase]].

            Everything is realized into one impulse at your taps / window / centering / phase settings. That realized result — not the ideal target — is what the charts and the export show.""");

    /**
     * Lists four chart modes in the order Frequency, Impulse, Error, Group delay. The Mask
     * paragraph defines masking as hiding data more than a depth in dB below the peak, and the
     * glossary's Mask entry summarizes this, so wording changes need to keep the two aligned. Only
     * hover is linked from here.
     */
    private static final Topic CHARTS = new Topic("charts", "Charts", """
            # Charts

            The chart area has four **modes** (tabs). The toolbar's **Range**, presets and **Mask** apply to every mode except Impulse (which is a time axis).

            ## Frequency (default)
            **Magnitude (dB)** over **Phase (°)**. Two key curves recur everywhere: **Filter** = the realized FIR (what you'll actually get, incl. output gain), **Ideal** = the target it chases. The phase panel is collapsible (▾). The **dB** and **°** menus set the y-zoom.

            ## Impulse
            The FIR in time (ms from the centre); **Linear** shows the waveform, **dB** reveals low-level tails/ringing. Zoom the window to inspect pre-/post-ringing.

            ## Error
            Realized **minus** ideal — magnitude and phase error. The most direct "did I hit the target?" view.

            ## Group delay
            Relative group delay (ms) of Filter vs Ideal — frequency-dependent timing (the constant centering delay is removed).

            **Mask** hides phase/error/group-delay in the deep stopband (below *Depth* dB under the peak) — that data is just noise. See [[hover|Legend & hover readout]].""");

    /**
     * Separates two independent switches: a value appears in the hover box only when its series is
     * both ticked in the Readout menu and visible in the legend. For instance, a visible but
     * unticked Measurement draws a curve with no readout value. The eight series names listed are
     * plain text and are not checked against the real legend labels.
     */
    private static final Topic HOVER = new Topic("hover", "Legend & hover readout", """
            # Legend & hover readout

            ## Legend
            The coloured chips above each chart toggle a **curve** on/off — click to show/hide. The list grows as series appear (Filter, Ideal, Measurement, Correction, House, Result, Verification, Verification result).

            ## Hover readout
            Move the cursor over any frequency chart: a shared vertical line marks that frequency on **all** frequency charts at once, with a colour-coded readout (one value per series, with a dot where the line crosses each curve).

            ## The Readout menu
            The legend governs which **curves** are drawn; the **Readout** menu (next to the dB menu) governs which **values** the hover box lists — independently. It defaults to the design outputs (**Filter / Result / Verification result**); tick others in for the occasional case. A series shows a value only when it is *both* ticked here *and* visible in the legend.""");

    /**
     * Acts as a hub with one link per setting that has its own topic: fir-taps, phase-modes,
     * windows and centering. The ±40 dB gain limit matches the gain range given in selected-band.
     * The 0 dBFS normalize target is the same ceiling the design-check and export texts refer to.
     */
    private static final Topic SETTINGS_BAR = new Topic("settings-bar", "Settings bar", """
            # Settings bar

            The global design settings, across the top. Each change recomputes live.

            - **Sample rate** — match your DSP/playback chain. Changing it does **not** move band frequencies (so you can A/B rates).
            - **Taps** — filter length; see [[fir-taps|FIR & taps]].
            - **Phase** — a continuous slider from Linear to Minimum; see [[phase-modes|Phase]].
            - **Window** — Auto or a specific window; see [[windows|Windows]].
            - **Centering** — Auto toggle + slider; see [[centering|Centering & latency]].
            - **Optimization** — Off / 2 / 4 passes. Iterative magnitude correction after windowing — a tighter fit at more compute.
            - **Gain dB** — overall output level (±40 dB).
            - **Normalize** — one click sets gain so the filter peak hits 0 dBFS. The button tints **orange when the design clips** — a prompt to press it.""");

    /**
     * States a fixed layout of 8 banks of 16 bands each, 128 band slots, with six user banks and
     * two tool-filled banks; the projects text repeats the 8 banks. The default 16 peaks from 32
     * Hz to 18 kHz span about 9.1 octaves over 15 gaps, about 0.6 octave apart. That spacing is
     * close to the 0.7-octave width Q ≈ 2 gives by the q-bands rule.
     */
    private static final Topic BAND_CONSOLE = new Topic("band-console", "Band console & banks", """
            # Band console & banks

            The bottom dock is an **EQ fader bank**: a sidebar of banks and a row of **16 fader strips**. Drag faders and the curves update live.

            ## Banks
            The design always has **8 banks**, each a set of 16 bands with its own name and bypass:
            - **Bank 1–6** — free user banks.
            - **Excess phase** and **Auto-EQ** — *target* banks, filled by those tools.

            Click a bank chip to **edit** it; the checkbox **bypasses** it (a bypassed bank contributes nothing); double-click to **rename**; right-click to **reset** it. The app ships flat but ready: every user bank holds 16 enabled peaks spread 32 Hz–18 kHz at Q ≈ 2 (a graphic EQ), with only **Bank 1 active**.

            ## A fader strip
            The **type chip** (PK/LS/LP…) sets the band type; the **fader** is adaptive — gain for peaks/shelves, frequency for pass filters, phase for Phase-EQ (double-click resets it). Below are click-to-type **f** and **Q** mini-fields. The **±N** chip sets the gain faders' travel for the active bank. Fine-tune a selected band in the [[selected-band|Selected-band inspector]].""");

    /**
     * Gives the inspector's numeric limits: 1 Hz to 32 kHz, ±40 dB, Q 0.1 to 50, ±360°. Because
     * the 32 kHz cap does not follow the sample rate, a 30 kHz band is accepted even at 44.1 kHz,
     * where Nyquist is 22.05 kHz. The text names the Design Check as what flags it. Links go to
     * band-types, filter-families, q-bands and design-check.
     */
    private static final Topic SELECTED_BAND = new Topic("selected-band", "Selected-band inspector", """
            # Selected-band inspector

            Select a strip in the console to fine-tune it here with exact numbers.

            - **Type** — the band type (see [[band-types|Band types]]).
            - **Characteristic / Order** — the filter family and order, for low/high-pass and linearize (see [[filter-families|Filter families]]).
            - **Frequency (Hz)** — 1 Hz … 32 kHz (the ⅙-octave steppers nudge it musically).
            - **Gain (dB)** — ±40; only for peak/shelf bands.
            - **Q** — 0.1 … 50; where the type/family uses it (see [[q-bands|Q & band width]]).
            - **Phase (°)** — ±360; for Phase-EQ bands.

            Typed values are **clamped to the limit on commit** (the field snaps to the stored value); unparseable or non-finite input reverts. The frequency cap is a fixed 32 kHz — it does not track the sample rate (so switching rates never moves your bands; a band above Nyquist is flagged by the [[design-check|Design Check]] instead).""");

    /**
     * Describes the .frd layout as text lines of frequency, SPL and optional phase, with comment
     * lines marked by * or #. The tolerance for decimal commas and a byte-order mark is stated
     * only as prose, since this class parses nothing. Ends by pointing to target and then auto-eq,
     * the next two workflow steps.
     */
    private static final Topic MEASUREMENT = new Topic("measurement", "Import measurement", """
            # Import measurement

            A measurement is a loaded **frequency-response trace** of your system (SPL vs frequency, optionally phase). Everything downstream is computed against it.

            - **Import** an **.frd** file (REW-style text: `freq SPL [phase]`, comments with `*`/`#`; decimal comma and a BOM are tolerated). The panel shows the point count and whether it carries phase.
            - **Display smoothing** (Off … 1/3 oct) cleans up the *displayed* trace only — it does **not** change what Auto-EQ fits to.
            - **Level offset (dB)** aligns the measurement's vertical position with the target/Result on the chart; it shifts the correction's reference, not its shape. (Auto-EQ's Autogain overrides it while on.)
            - **Impedance guard:** an FRD that reads as an impedance (|Z|) curve, not SPL, is **refused** — Auto-EQ needs an SPL measurement.

            Next: [[target|Target & house curve]], then [[auto-eq|Auto-EQ]].""");

    /**
     * As a worked example of the slope mode, a −1 dB/oct tilt around 1 kHz gives −1 dB at 2 kHz
     * and +1 dB at 500 Hz. At 10 kHz it gives about −3.3 dB, since 10 kHz is log2(10) ≈ 3.3
     * octaves up. The house-curve ranges are asymmetric, 0 to 24 dB of bass boost and −24 to 0 dB
     * of treble cut, one range per end.
     */
    private static final Topic TARGET = new Topic("target", "Target & house curve", """
            # Target & house curve

            The **target** is the response you want — what Auto-EQ aims the speaker at.

            ## Modes
            - **Flat** — flat 0 dB; Auto-EQ flattens the response.
            - **Slope** — a straight tilt around 1 kHz (±6 dB/oct). A small negative slope (≈ −0.5 to −1 dB/oct) is a common, warmer in-room target.
            - **Custom** — the house-curve builder (below).
            - **Imported** — use an external **.frd** as the target (phase ignored).

            ## House-curve builder (Custom)
            Two independent ends, each with a **level**, a **knee** (where it starts deviating from flat), a **stop** (where it reaches full level), and a **shape** (Rounded or Linear):
            - **Bass boost** (0 … 24 dB) — warmth / room gain at the bottom.
            - **Treble cut** (−24 … 0 dB) — tames the top.

            The **Preset** menu drops in ready-made designs (Harman room, B&K 1974, Gentle slope). A flat or gently-sloped target suits most systems; a house curve is a matter of taste.""");

    /**
     * Defines the correction as target minus smoothed measurement, then clamped. With the stated
     * limits and before any Autogain shift, a 10 dB dip is held to a 6 dB boost and a 25 dB peak
     * to an 18 dB cut. The 100 Hz default low limit matches the advice in the excess-phase text.
     * Links go to measurement, q-bands and excess-phase.
     */
    private static final Topic AUTO_EQ = new Topic("auto-eq", "Auto-EQ", """
            # Auto-EQ (magnitude)

            Auto-EQ computes the **magnitude correction** = target − (smoothed) measurement, clamps it, and applies it. It needs a [[measurement|measurement]] loaded.

            ## Range — Low / High
            The band it corrects within. The default **low 100 Hz** is deliberate: below it, room modes are position-dependent and not reliably fixable with one EQ. Below Low the whole correction fades out; above High the target shape is held.

            ## Max boost / Max cut
            How much it may add or remove. Defaults are asymmetric — **boost 6 dB, cut 18 dB** — because boosting costs headroom and can excite resonances, while cutting is safe. See **Autogain**.

            ## Apply as — Curve vs Bands
            - **Curve** (most accurate) — a continuous correction curve threaded into the FIR. Use it when the result stays in FIRDesign / is exported as an FIR. Shows a **Smoothing** slider (its own, separate from display smoothing — it *does* affect the result).
            - **Bands** — fits the correction into discrete **PEQ bands**. Use it to recreate the EQ on a parametric DSP (miniDSP etc.). It is an approximation; the auto-fit Q is capped at 8 (see [[q-bands|Q & band width]]).

            ## Autogain (cut-only)
            On by default: shifts the reference so dips are filled by **cutting around them**, never boosting. The safe "never boost" approach — leave on unless you specifically want to lift a deficient region.

            Press **Auto-EQ (magnitude)** to run; **Use / Remove correction** to A/B or clear it. Then clean up phase with [[excess-phase|Excess phase]].""");

    /**
     * Stresses that correction settles to the magnitude's minimum phase, not to flat phase, and
     * ends with one of three verdicts: OK, Partial or Hopeless. It needs a measurement with phase,
     * while Auto-EQ needs only magnitude, which is why getting-started marks this step optional.
     * This body contains no outgoing links.
     */
    private static final Topic EXCESS_PHASE = new Topic("excess-phase", "Excess phase", """
            # Excess phase

            The phase counterpart to Auto-EQ — and the most conceptual tool, so read this once.

            ## What it does (and doesn't)
            Every speaker has a **minimum phase** that inevitably accompanies its magnitude. On top of that sits **excess phase** — extra delay from **crossovers, driver behaviour and bulk time delay**. This tool removes **only the excess**: the corrected phase **settles to the magnitude's minimum phase, not to flat**. A single near-minimum-phase driver therefore shows little or no change — there's nothing excess to remove. (Forcing phase fully flat is a different, more aggressive thing, with heavy latency/pre-ringing — not what this is.)

            ## Settings
            - **Range** — where it acts. Keep **Low at/above 100 Hz**: phase correction lower down causes large pre-ringing.
            - **Max correction (°)** — caps how aggressive it gets.
            - **Max group delay (ms)** — rate-limits the phase slope (a steep correction = a long, high-latency filter). The limit doing its job is normal.
            - **Apply as** — Curve (in-app/FIR) or Bands (fitted phase-EQ bands for export), like Auto-EQ.

            ## The reliability verdict
            Correction is **always gated by per-frequency reliability** (a phase-coherence weight): it corrects only where the measured phase is trustworthy, never chasing noise. After a run a chip reports: **OK** (reliable across the range), **Partial** (only part was trustworthy — corrected there), or **Hopeless** (too noisy — no correction; re-measure with better phase). The run button needs a measurement **with phase data**.""");

    /**
     * Separates two series: Verification is the re-measured system, and Verification result adds
     * only edits made after that measurement was loaded. For example, a 2 dB cut added afterwards
     * shows 2 dB lower in Verification result while Verification stays put, so the earlier
     * correction is not counted twice. The teal and gold colour names are prose, not tied to any
     * colour value here.
     */
    private static final Topic VERIFY_LOOP = new Topic("verify-loop", "The verify loop", """
            # The verify loop

            Prove the correction actually worked by re-measuring the corrected system.

            ## The round-trip
            **Measure → correct → export to your DSP → re-measure the corrected system → load that as a Verification** (the "Add verification…" control in the Measurement panel).

            ## What you see
            - **Verification** (teal) — the actual after-correction measurement. Compare it to the predicted **Result** to see whether reality matched the design.
            - **Verification result** (gold) — a delta-prediction: the verification **plus only the edits you make after loading it**. So you can keep fine-tuning *from the verified baseline* without double-correcting — any further EQ is previewed on top of the real measured result.

            Your original measurement and EQ stay put; verification keeps the EQ and overlays reality on top. If the measured result differs a lot from the prediction, that's a diagnostic signal (room/DSP/mic), worth investigating rather than EQ-ing away.""");

    /**
     * The badge reads OK only with zero warnings and criticals, with info notes allowed; otherwise
     * it shows ⚠ with a count N. Each bullet pairs a finding with its remedy, such as output above
     * 0 dBFS with Normalize, matching the settings-bar description of the orange Normalize button.
     * The ≈45 dB figure is an example note, not a threshold.
     */
    private static final Topic DESIGN_CHECK = new Topic("design-check", "Design Check", """
            # Design Check

            A live badge that re-checks the design on every change. **✓ OK** (green) means no warnings or criticals (info notes are fine). Otherwise it shows **⚠ N**; click it for the details, grouped Critical / Warnings / Info, each with a one-line fix.

            Findings are **graded by audibility** — a deviation buried far below the loudest content is downgraded (with a note like "≈45 dB below peak, likely inaudible").

            ## What it watches
            - **Output exceeds 0 dBFS** (critical) — press **Normalize** or lower gain.
            - **Pre-ringing** — energy before the impulse; move the [[phase-modes|phase]] toward minimum, or use gentler low crossovers.
            - **Narrow high-gain boost / boosting into an acoustic null** — ringing or unfillable cancellations; widen, lower, or treat acoustically.
            - **Band above Nyquist** — raise the sample rate or lower the band.
            - **Response / phase misses the target** — more taps or optimization passes.
            - **High latency**, **stopband floor limited** — taps/window trade-offs.
            - **Measurement looks noisy / phase unreliable** — gate the measurement in REW.
            - **Correction clamped at max boost/cut**, **Auto-EQ range beyond the measurement**, **phase clamped** — raise the limit, narrow the range, or accept the limit.""");

    /**
     * Names three overrides with defaults of 1.0 dB, order 4 and Q 8. The fitted-Q default of 8 is
     * also stated in q-bands and auto-eq, and the steep-order rule is paraphrased in windows, so a
     * changed default means updating those texts as well. A lower tolerance buys tighter magnitude
     * tracking at the price of more latency.
     */
    private static final Topic EXPERT = new Topic("expert", "Expert settings", """
            # Expert settings

            Advanced overrides for the automatic tools — **the defaults suit most designs**. They are per-project and undoable; **Reset to defaults** restores them.

            - **Auto-centering tolerance (dB)** (default 1.0) — the latency↔fidelity balance of [[centering|auto-centering]]. Lower = the realized magnitude tracks the ideal more tightly, at the cost of more latency.
            - **Auto-window steep order** (default 4) — a low/high-pass at this order or steeper gets the strong Blackman [[windows|window]]; gentler ones get Hann. Lower it to apply Blackman more readily.
            - **Auto-EQ max Q (fitted)** (default 8) — caps how narrow an [[auto-eq|Auto-EQ]]-fitted band may be (manual bands can still go to 50). Raise for sharper auto-correction, lower to keep it broad.""");

    /**
     * An 8192-tap mono file in 32-bit float carries 8192 × 4 = 32768 bytes of samples, with no
     * header in Raw; 64-bit Raw doubles that to 65536, and stereo doubles it again. Integer WAV
     * clips at 0 dBFS, which is why the text sends users to Normalize first. Links go to editions
     * for the trial lock.
     */
    private static final Topic EXPORT = new Topic("export", "Export", """
            # Export the impulse

            **Export** writes the realized FIR impulse (the filter taps) — exactly as designed, no extra normalization. Opens once a result exists.

            - **Format** — **WAV** (sample rate embedded), **Raw** (headerless little-endian floats — tell the target the rate yourself), **Text (rePhase)** (one coefficient per line, mono).
            - **Bit depth** — WAV: 32-bit float (no clipping), 16/24-bit integer (clip at 0 dBFS, so Normalize first). Raw: 32- or 64-bit float.
            - **Channels** — Mono or Stereo (the same filter on both).
            - **Sample rate** — taken from the project (shown, not editable).

            The dialog lists any export warnings (e.g. integer clipping) per choice. A design that somehow contains non-finite samples is refused rather than written corrupt. Saving and exporting are disabled in the trial (see [[editions|Trial & activation]]).""");

    /**
     * States that a .firproj is JSON with the full measurement embedded, and that older files
     * holding only a path still open. This class only describes that behaviour and reads no file.
     * The ● marker and the list of unsaved items, undo history and the computed result, are prose.
     * Links go to expert and editions.
     */
    private static final Topic PROJECTS = new Topic("projects", "Projects", """
            # Projects

            The **Project** menu (top of the window) holds everything for a project file — a human-readable **.firproj** (JSON):

            - **New** — start a fresh, flat project (asks to save first if you have unsaved changes).
            - **Open…** — open a `.firproj`.
            - **Save** — write to the open file; if the project isn't saved yet, falls back to Save As.
            - **Save As…** — write to a new file.

            The menu header shows the current file name (or "Untitled") with a **●** when there are unsaved changes; that dot also rides on the **Project** button, so you can see it at a glance.

            Saved: all settings, the 8 banks and their bands, target / Auto-EQ / Excess-phase settings, the correction curves (when enabled), the [[expert|Expert]] settings, and your **measurement** — embedded in full, so a project is self-contained.

            Because the measurement travels inside the file, you can share a `.firproj` (or open it on another machine) with its measured data intact — the original `.frd` no longer needs to be present. (Older projects that saved only a path still open: the measurement is re-read from that path if it's still there.) Undo history and the computed result are not saved (they're rebuilt). Save is disabled in the trial (see [[editions|Trial & activation]]).""");

    /**
     * Lists eight band types. Gain applies to three of them (peak and both shelves), three are
     * phase-only (allpass, Phase EQ and linearize), and the two pass filters take a family and
     * order. The PK/LS/LP chips named in band-console abbreviate these names.
     */
    private static final Topic BAND_TYPES = new Topic("band-types", "Band types", """
            # Band types

            Bands carry **both magnitude and phase** — they are not magnitude-only.

            - **Peak** — bell boost/cut at a frequency, width set by [[q-bands|Q]]. The everyday band.
            - **Low shelf / High shelf** — lift or cut everything below / above the frequency.
            - **Low-pass / High-pass** — roll off highs / lows (crossovers, driver protection). Shaped by a [[filter-families|family & order]].
            - **Allpass** — **no magnitude change**; shifts phase around the frequency. For time-aligning drivers / fixing crossover phase.
            - **Phase EQ** — **no magnitude change**; a Gaussian phase bell (±180°) for hand-tuning local phase.
            - **Linearize** — **no magnitude change**; contributes the **inverse phase** of a chosen crossover. Set the *same* family/order/frequency as your real external crossover so it straightens that crossover's phase.

            Gain applies only to Peak / Low shelf / High shelf.""");

    /**
     * Gives five families with different order rules: Biquad has none, Butterworth 1 to 8,
     * Linkwitz-Riley only even orders 2 to 8, Bessel 2 to 8, and Brick-wall takes its steepness
     * from the tap count. LR4 in the closing line means Linkwitz-Riley of order 4.
     */
    private static final Topic FILTER_FAMILIES = new Topic("filter-families", "Filter families", """
            # Filter families & order

            Apply to **Low-pass / High-pass / Linearize** bands.

            - **Biquad (Q)** — one second-order section shaped by **Q** (no order).
            - **Butterworth** — maximally flat passband; order 1–8.
            - **Linkwitz-Riley** — the crossover standard (sums flat at the crossover); order 2/4/6/8.
            - **Bessel** — maximally flat group delay (cleanest transients); order 2–8.
            - **Brick-wall** — near-vertical **linear-phase** cut (only FIR can do this without a phase penalty); steepness comes from the tap count.

            So: pick **Biquad** to shape a pass filter by Q, a textbook family for a specific order, or **Brick-wall** for a steep linear-phase cut. LR4 is the classic active-crossover choice; Bessel for transient fidelity.""");

    /**
     * Minimum phase appears twice, once inside the linear/minimum entry and once on its own. Each
     * entry that has a full topic ends with a link to it, seven links in all. The Nyquist entry
     * gives the arithmetic used elsewhere: sampling at 48 kHz sets a 24 kHz limit.
     */
    private static final Topic GLOSSARY = new Topic("glossary", "Glossary", """
            # Glossary

            - **FIR / taps** — a filter defined by a list of coefficients (the impulse); taps = its length. → [[fir-taps|FIR & taps]]
            - **Linear / minimum phase** — the filter's phase behaviour, a continuous blend. → [[phase-modes|Phase]]
            - **Q** — band narrowness. → [[q-bands|Q & band width]]
            - **Centering / latency** — where the impulse sits = the delay added. → [[centering|Centering & latency]]
            - **Window** — the taper applied to the truncated impulse. → [[windows|Windows]]
            - **Minimum phase** — the least-delay phase for a given magnitude; never pre-rings.
            - **Group delay** — how long each frequency is delayed (slope of phase); flat = transients stay together.
            - **Excess phase** — phase beyond minimum phase (crossover/driver/delay). → [[excess-phase|Excess phase]]
            - **The three channels** — bands (mag+phase), magnitude correction, phase correction. → [[three-channels|How the filter is built]]
            - **Mask** — (charts) hide phase where magnitude is far below peak; (checks) downgrade inaudible findings.
            - **Nyquist** — half the sample rate; the highest representable frequency.
            - **dBFS / clipping** — level vs the digital ceiling (0 dBFS = max before clipping).""");

    /**
     * Lists eight shortcut lines, each written once as ⌘/Ctrl to cover both platforms. Three are
     * marked full version, matching the locks described in editions. The scope of undo is stated
     * as design edits only, not selection or view; this class binds no keys.
     */
    private static final Topic SHORTCUTS = new Topic("shortcuts", "Keyboard shortcuts", """
            # Keyboard shortcuts

            (⌘ on macOS, Ctrl on Windows/Linux.)

            - **⌘/Ctrl + N** — new project
            - **⌘/Ctrl + O** — open a project
            - **⌘/Ctrl + S** — save (full version)
            - **⇧ ⌘/Ctrl + S** — save as… (full version)
            - **⌘/Ctrl + E** — export the impulse (full version)
            - **⌘/Ctrl + Z** — undo
            - **⇧ ⌘/Ctrl + Z**, or **Ctrl + Y** — redo
            - **F1** — open this help

            Undo/redo cover design edits (bands, settings, target, corrections, expert settings); they don't change which band or view you're looking at.""");

    /**
     * Describes the trial/full split: every design tool works in the trial, while saving and
     * exporting are locked. Export and projects link here through the id editions, although the
     * sidebar title reads Trial & activation. Activation is described as offline and taking effect
     * after a restart; this class only holds that text.
     */
    private static final Topic EDITIONS = new Topic("editions", "Trial & activation", """
            # Trial & activation

            FIRDesign runs as a free **trial** until you activate it with a license key. There is one app — no separate download — and no account or internet connection is required.

            - **Trial** — every design tool works, so you can evaluate the whole workflow, but **saving projects** and **exporting impulses** are locked (greyed with an "Available in the full version" hint, their shortcuts off) and the title bar shows **"(Trial)"**.
            - **Full** — everything unlocked.

            ## Activating
            Click **Activate…** in the toolbar, paste the license key you were sent (or load it from a file), and choose **Activate**. Restart FIRDesign and the full version is unlocked — the title then shows your name ("Licensed to …"). The key is verified offline, so no connection is needed. Need a key? Use **Buy the full version** in the same dialog.""");
}
