/*
 * Holds the help text as constant topics and arranges them into ordered sections. sections()
 * builds a fresh, immutable list of seven sections over twenty-eight shared Topic constants, and
 * topic(id) scans that list for an exact id match, falling back to the welcome topic. The bodies
 * are text blocks whose [[id|label]] tokens name other topics by id, so each such id has to be
 * listed in sections() for topic() to resolve it instead of returning the welcome page. The only
 * state is the set of static final topics, which class initialization assigns in declaration
 * order.
 */
package nu.jaldavel.firdesign.ui;

import java.util.List;

/**
 * The help topics, grouped into sections. Topic bodies are Markdown-style text; a
 * {@code [[id|label]]} token refers to the topic with that id.
 */
final class HelpContent {

    /**
     * Private, so no instance can be made. The class is final and every member is static (nested
     * records are implicitly static), so all access goes through the class name.
     */
    private HelpContent() {
    }

    /**
     * One help page. id is the key that topic(String) and [[id|label]] tokens match exactly and
     * case-sensitively. title is a separate string from the heading inside body, so changing one
     * leaves the other as it was. Ids must stay unique: topic() returns the first match in section
     * order, so a later duplicate could never be reached by id.
     */
    record Topic(String id, String title, String body) {
    }

    /**
     * A titled group of topics in display order. sections() fills topics with List.of, so the list
     * it hands out is unmodifiable and cannot hold a null element.
     */
    record Section(String title, List<Topic> topics) {
    }

    /**
     * Builds the table of contents anew on each call, creating new Section records around the
     * shared Topic constants in the order written. Both the outer and inner lists come from
     * List.of, so callers cannot add, remove or reorder entries, and a null element makes the call
     * throw NullPointerException. That is why this method may only run after class initialization
     * has assigned every topic field. A static initializer placed above the topic declarations
     * that called sections() or topic() would see those fields still null and fail.
     */
    static List<Section> sections() {
        // Seven sections holding 1, 1, 6, 5, 6, 4 and 5 topics, 28 in all. A topic left out of
        // this list still exists as a constant, but topic() can no longer find it by id, and any
        // link to it opens the welcome page instead.
        return List.of(
                new Section("Welcome", List.of(WELCOME)),
                new Section("Getting started", List.of(GETTING_STARTED)),
                new Section("Concepts", List.of(
                        FIR_TAPS, PHASE_MODES, Q_BANDS, CENTERING, WINDOWS, THREE_CHANNELS)),
                new Section("The workspace", List.of(
                        CHARTS, HOVER, SETTINGS_BAR, BAND_CONSOLE, SELECTED_BAND)),
                new Section("Measuring & correcting", List.of(
                        MEASUREMENT, TARGET, AUTO_EQ, FILTER_IMPORT, EXCESS_PHASE, VERIFY_LOOP)),
                new Section("Quality & output", List.of(
                        DESIGN_CHECK, EXPERT, EXPORT, PROJECTS)),
                new Section("Reference", List.of(
                        BAND_TYPES, FILTER_FAMILIES, GLOSSARY, SHORTCUTS, EDITIONS))
        );
    }

    /** The topic with the given id, or the welcome topic if there is none. */
    static Topic topic(String id) {
        // Linear scan in section order over a freshly built list, so each lookup costs at most 28
        // string comparisons. For example, topic("q-bands") compares against welcome,
        // getting-started, fir-taps and phase-modes, then matches on the fifth comparison. An
        // unknown id runs all 28 comparisons before reaching the fallback.
        for (Section s : sections()) {
            for (Topic t : s.topics()) {
                // equals is called on the stored id rather than on the argument, so a null
                // argument simply fails every comparison and ends at the fallback instead of
                // throwing. The match is exact: "Q-Bands", or "q-bands" with a leading space,
                // finds nothing.
                if (t.id().equals(id)) {
                    // First match wins. If two topics ever shared an id, the one in the earlier
                    // section would shadow the other.
                    return t;
                }
            }
        }
        // Unknown and null ids end here, and so does a mistyped id inside a [[id|label]] token. A
        // broken link therefore opens the welcome page rather than failing, which makes a miss
        // silent; after renaming an id, each token that used it has to be checked by hand.
        return WELCOME;
    }

    // ========================================================================== topics

    private static final Topic WELCOME = new Topic("welcome", "Welcome to FIRDesign",
            """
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
     * Seven numbered steps, each ending in an arrow link to the topic that covers it: measurement,
     * target, auto-eq, excess-phase, design-check, export and verify-loop. A final link to
     * band-console covers the no-measurement case. All eight ids are listed in sections(), so
     * every link here resolves. Because the closing delimiter sits on the last text line, the body
     * ends without a trailing newline, as every body in this class does.
     */
    private static final Topic GETTING_STARTED = new Topic("getting-started", "Getting started",
            """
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
     * Quotes the tap range as 1024 to 65536 with 8192 as the default. These figures are plain text
     * in the body and change only when this string is edited. Links settings-bar and centering.
     * The title reads "FIR & taps" while the heading says "FIR filters & taps". Glossary,
     * settings-bar and filter-import link here with the id fir-taps.
     */
    private static final Topic FIR_TAPS = new Topic("fir-taps", "FIR & taps",
            """
            # FIR filters & taps

            A **FIR** (finite impulse response) filter processes audio by convolving it with a fixed list of numbers — the **impulse**. FIRDesign's job is to compute that impulse so the filter does what you designed.

            **Taps** is the length of that list. More taps give:
            - finer control at **low frequencies** (long wavelengths need a long impulse),
            - **steeper** filters,
            - at the cost of more **latency** and CPU.

            Set taps in the [[settings-bar|Settings bar]] (1024 … 65536; default 8192). If the **Design Check** says the response misses the target, more taps is often the fix. Related: [[centering|Centering & latency]].""");

    /**
     * Describes the Phase control as one continuous slider whose read-out shows Linear, N% min or
     * Minimum, followed by one subsection each for linear, minimum and the blend between them.
     * Links settings-bar, design-check and centering. It is itself linked from centering,
     * settings-bar, filter-import, design-check and glossary under the id phase-modes, so renaming
     * that id means editing all of those tokens.
     */
    private static final Topic PHASE_MODES = new Topic("phase-modes", "Phase: linear ↔ minimum",
            """
            # Phase

            FIR lets you choose the filter's **phase behaviour** independently of its magnitude — something IIR/analog EQ cannot. The **Phase** control in the [[settings-bar|Settings bar]] is one continuous slider from **Linear** (left) to **Minimum** (right): drag it to blend between them. The label beside "Phase" reads out where you are — **Linear**, **N% min** or **Minimum**.

            ## Linear
            Symmetric impulse, **constant group delay**, no phase distortion. The price: added **latency**, and possible **pre-ringing** (energy before the main impulse) on steep low-frequency filters.

            ## Minimum
            **Lowest latency**, **no pre-ringing** — energy is front-loaded. The trade is frequency-dependent phase shift (the natural phase of the magnitude).

            ## In between
            Anywhere off the ends is a **blend** — dial in just enough minimum-phase character to cut pre-ringing while keeping most of the linear-phase benefit; the read-out beside "Phase" shows the current mix.

            Rule of thumb: linear phase for a phase-coherent system you can afford latency on; lean toward minimum phase when pre-ringing shows up (the Design Check warns). See [[design-check|Design Check]] and [[centering|Centering & latency]].""");

    /**
     * The 1.4 / Q octave rule gives the quoted examples: 1.4 / 2 = 0.7, close to two thirds of an
     * octave, and 1.4 / 8 = 0.175, close to one sixth. The manual Q range of 0.1 to 50 reappears
     * in selected-band and expert, and the fitter cap of 8 in auto-eq and expert. Changing either
     * limit in the prose therefore means editing each of those strings.
     */
    private static final Topic Q_BANDS = new Topic("q-bands", "Q & band width",
            """
            # Q & band width

            **Q** sets how wide or narrow a band is. High Q = a **surgical**, narrow notch/peak; low Q = a **broad**, gentle shelf-like curve.

            - A peak's bandwidth is roughly **1.4 / Q** octaves — Q 2 ≈ ⅔ octave, Q 8 ≈ ⅙ octave.
            - You can dial bands from **Q 0.1 to 50** by hand. The 50 ceiling is for deliberate surgical notches (mains hum, a single resonance).
            - **Auto-EQ's fitter is capped at Q 8** — high-Q corrections mostly chase measurement noise and ring, so the automatic fit stays broad (you can raise that in [[expert|Expert]]).

            High-Q **boosts** are the risky ones (ringing, position-dependent); high-Q **cuts** of a real resonance are legitimate. See [[band-types|Band types]].""");

    /**
     * Gives the resolution as 2 × sample rate ÷ taps. At 48 kHz and the 8192-tap default named in
     * fir-taps, that is 96000 / 8192 ≈ 11.7 Hz, and halving the taps doubles the figure. The body
     * also covers the auto-centering rule, the disabled slider that shows the chosen value, and
     * the double-click reset to 50 %. The same formula is repeated in filter-import, so the two
     * texts have to agree.
     */
    private static final Topic CENTERING = new Topic("centering", "Centering & latency",
            """
            # Centering & latency

            **Centering** is where the impulse's peak sits inside the tap buffer (0 = start, 0.5 = middle). That position **is** the latency the filter adds — shown live in the status bar in samples and ms, beside what the tap count buys you: **Resolution ≈ N Hz**, the finest detail the filter can render (2 × sample rate ÷ taps), and the **Nyquist** limit.

            ## Auto centering (default on)
            Auto finds the **smallest** centering — the least latency — that still realizes the design **faithfully** (within a fidelity tolerance). Most designs barely need any; a steep low-frequency **linear-phase** filter needs more (its pre-ringing must fit), so Auto gives it more automatically.

            While Auto is on, the Centering slider is disabled and **shows the value it chose** — so you can see the latency. The amount also reads out as a live **%** beside the "Centering" label. Toggle Auto off to set centering by hand (it seeds from the computed value, no jump); **double-click the slider to reset to 50 %** (the symmetric centre).

            The fidelity↔latency balance is tunable in [[expert|Expert]]. See also [[phase-modes|Phase]].""");

    /**
     * Lists six window choices: Auto, Hann, Blackman, Tukey 25%, Rectangular and Kaiser. Auto is
     * said to pick Blackman for steep pass filters and Hann otherwise. The steepness threshold it
     * defers to is the order the expert body gives as default 4, and expert links back here under
     * the id windows. The heading says "Synthesis windows" while the title is just "Windows".
     */
    private static final Topic WINDOWS = new Topic("windows", "Windows",
            """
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
     * Explains that the exported filter is the sum of three contributions: bands, a magnitude
     * correction curve and a phase correction curve, written as a numbered Markdown list. Links
     * band-types, auto-eq, filter-import and excess-phase. The glossary's three-channels entry
     * links back here using this topic's title, "How the filter is built", as its label.
     */
    private static final Topic THREE_CHANNELS = new Topic("three-channels", "How the filter is built",
            """
            # How the filter is built — three channels

            The exported FIR is the sum of three independent contributions:

            1. **Bands** — your EQ. Each band carries **both magnitude and phase**: peaks/shelves/low-&high-pass shape magnitude (and their natural phase); **allpass / phase-EQ / linearize** are pure-phase. → [[band-types|Band types]]
            2. **Magnitude correction curve** — from [[auto-eq|Auto-EQ]] (or fitted into bands), or from a [[filter-import|FIR filter you already have]]. One slot, either source.
            3. **Phase correction curve** — usually from [[excess-phase|Excess phase]].

            Everything is realized into one impulse at your taps / window / centering / phase settings. That realized result — not the ideal target — is what the charts and the export show.""");

    /**
     * Covers the zoom gestures, the four chart modes (Frequency, Impulse, Error and Group delay)
     * and the Mask. Its only outgoing link is to hover. No [[id|label]] token in this class names
     * charts, so only the workspace section listing or a direct topic("charts") lookup leads to
     * it. Each body opens with one top-level heading, and the subheadings here use the second
     * level beneath it.
     */
    private static final Topic CHARTS = new Topic("charts", "Charts",
            """
            # Charts

            The chart area has four **modes** (tabs). The toolbar's **Range**, presets and **Mask** apply to every mode except Impulse (which is a time axis).

            ## Zooming
            Every frequency chart takes the same three gestures, and the **frequency range is shared** — zoom in one and the others follow, so they stay comparable.

            - **Drag a box** in the plot to zoom into it. A band that is flat and wide is a frequency-only zoom, a tall narrow one a level-only zoom; the preview stretches across the axis it is leaving alone, so you can see which you are making before you let go. **Esc** abandons a band you have started.
            - **The bottom label strip is the frequency control**: scroll it to zoom around the frequency under the pointer, drag it sideways to pan. Because the axis is logarithmic the gesture works in musical steps — the same flick covers as much ground at 30 Hz as at 15 kHz.
            - **The left label strip is that chart's level control**, where the chart has one: scroll to zoom around the value under the pointer, drag to pan. The error and group-delay charts fit their own vertical scale to what is in view, so they have no left strip and their band is always full height.

            **Double-click to undo a zoom**: in the plot it restores that chart's view, in a label strip only that axis. The toolbar's **Default** button goes further and puts the **Mask** back to its own default too — on, at 60 dB — so it is the one control that can switch masking back on after you turned it off. None of this is part of the design: zooming is never undone by Ctrl+Z and is never saved in the project.

            ## Frequency (default)
            **Magnitude (dB)** over **Phase (°)**. Two key curves recur everywhere: **Filter** = the realized FIR (what you'll actually get, incl. output gain), **Ideal** = the target it chases. The phase panel is collapsible (▾). The **dB** and **°** menus set the y-zoom; a gesture can leave either scale asymmetric, and a menu pick puts it back.

            ## Impulse
            The FIR in time (ms from the centre); **Linear** shows the waveform, **dB** reveals low-level tails/ringing. Pick a **Window** (All, ±50 ms, ±10 ms, ±2 ms) to inspect pre-/post-ringing — this is a time axis, and the mouse zoom gestures above do not apply to it.

            ## Error
            Realized **minus** ideal — magnitude and phase error. The most direct "did I hit the target?" view.

            ## Group delay
            Relative group delay (ms) of Filter vs Ideal — frequency-dependent timing (the constant centering delay is removed).

            **Mask** hides phase/error/group-delay in the deep stopband (below *Depth* dB under the peak) — that data is just noise. See [[hover|Legend & hover readout]].""");

    /**
     * Separates two controls that are easy to confuse: the legend chips choose which curves are
     * drawn, and the Readout menu chooses which values the hover box lists. A value shows only
     * when both allow it. Eight series names are listed; Result, Verification and Verification
     * result also appear in verify-loop, so renaming a series means editing both strings. No
     * outgoing links; charts links here.
     */
    private static final Topic HOVER = new Topic("hover", "Legend & hover readout",
            """
            # Legend & hover readout

            ## Legend
            The coloured chips above each chart toggle a **curve** on/off — click to show/hide. The list grows as series appear (Filter, Ideal, Measurement, Correction, House, Result, Verification, Verification result).

            ## Hover readout
            Move the cursor over any frequency chart: a shared vertical line marks that frequency on **all** frequency charts at once, with a colour-coded readout (one value per series, with a dot where the line crosses each curve).

            ## The Readout menu
            The legend governs which **curves** are drawn; the **Readout** menu (next to the dB menu) governs which **values** the hover box lists — independently. It defaults to the design outputs (**Filter / Result / Verification result**); tick others in for the occasional case. A series shows a value only when it is *both* ticked here *and* visible in the legend.""");

    /**
     * One bullet per setting, in this order: sample rate, taps, phase, window, centering,
     * optimization, gain and normalize. Detail is deferred through links to fir-taps, phase-modes,
     * windows and centering. The ±40 dB gain range is also quoted by selected-band for band gain.
     * The Normalize bullet ties the orange tint to the headroom finding described in design-check
     * and expert, so those three texts describe one behaviour and should change together.
     */
    private static final Topic SETTINGS_BAR = new Topic("settings-bar", "Settings bar",
            """
            # Settings bar

            The global design settings, across the top. Each change recomputes live.

            - **Sample rate** — match your DSP/playback chain. Changing it does **not** move band frequencies (so you can A/B rates).
            - **Taps** — filter length; see [[fir-taps|FIR & taps]].
            - **Phase** — a continuous slider from Linear to Minimum; see [[phase-modes|Phase]].
            - **Window** — Auto or a specific window; see [[windows|Windows]].
            - **Centering** — Auto toggle + slider; see [[centering|Centering & latency]].
            - **Optimization** — Off / 2 / 4 passes. Iterative magnitude correction after windowing — a tighter fit at more compute.
            - **Gain dB** — overall output level (±40 dB).
            - **Normalize** — one click sets gain so the filter peak hits 0 dBFS. The button tints **orange when the response rises above 0 dBFS** — a prompt to press it. It is the [[design-check|Design Check]]'s headroom finding on the toolbar, and goes quiet with it if you switch that off under [[expert|Expert settings]].""");

    /**
     * Quotes a fixed layout of 8 banks of 16 bands: six user banks plus the Excess phase and
     * Auto-EQ target banks, which makes the 8. Default peaks run from 32 Hz to 18 kHz at Q ≈ 2.
     * One scroll tick on frequency is a semitone, a factor of 2^(1/12) ≈ 1.059, so twelve ticks
     * move a band one octave; on Q a tick is 0.05. Projects repeats the 8-bank figure, and
     * getting-started the 16-band graphic EQ.
     */
    private static final Topic BAND_CONSOLE = new Topic("band-console", "Band console & banks",
            """
            # Band console & banks

            The bottom dock is an **EQ fader bank**: a sidebar of banks and a row of **16 fader strips**. Drag faders and the curves update live.

            The dock **collapses** with the **▾** beside "Band console" when you want the charts full height, and the toolbar's **☰ Panel** hides the left inspector the same way.

            ## Banks
            The design always has **8 banks**, each a set of 16 bands with its own name and bypass:
            - **Bank 1–6** — free user banks.
            - **Excess phase** and **Auto-EQ** — *target* banks, filled by those tools.

            Click a bank chip to **edit** it; the checkbox **bypasses** it (a bypassed bank contributes nothing); double-click to **rename**; right-click to **reset** it. The app ships flat but ready: every user bank holds 16 enabled peaks spread 32 Hz–18 kHz at Q ≈ 2 (a graphic EQ), with only **Bank 1 active**.

            ## A fader strip
            The **type chip** (PK/LS/LP…) sets the band type; the **fader** is adaptive — gain for peaks/shelves, frequency for pass filters, phase for Phase-EQ (double-click resets it). Below are click-to-type **f** and **Q** mini-fields — you can also **scroll** on them to nudge (a semitone per tick on f, 0.05 on Q). Each strip ends in an **on/off checkbox**: an off band keeps its settings and its place but contributes nothing, which is the quick way to A/B one band. The **±N** chip sets the gain faders' travel for the active bank. Fine-tune a selected band in the [[selected-band|Selected-band inspector]].""");

    /**
     * Lists the inspector fields with their ranges: frequency 1 Hz to 32 kHz, gain ±40 dB, Q 0.1
     * to 50, and phase ±360°. Typed values are said to clamp on commit, while unparseable input
     * reverts. A ⅙-octave step is a factor of 2^(1/6) ≈ 1.122, so six steps double the frequency,
     * for example 1 kHz to 2 kHz. The ±360° figure reappears in band-types beside the console
     * fader's ±180° travel.
     */
    private static final Topic SELECTED_BAND = new Topic("selected-band", "Selected-band inspector",
            """
            # Selected-band inspector

            Select a strip in the console to fine-tune it here with exact numbers.

            - **Enabled** — the same flag as the strip's on/off checkbox: an off band keeps its settings but contributes nothing to the filter.
            - **Type** — the band type (see [[band-types|Band types]]).
            - **Characteristic / Order** — the filter family and order, for low/high-pass and linearize (see [[filter-families|Filter families]]).
            - **Frequency (Hz)** — 1 Hz … 32 kHz (the ⅙-octave steppers nudge it musically).
            - **Gain (dB)** — ±40; only for peak/shelf bands.
            - **Q** — 0.1 … 50; where the type/family uses it (see [[q-bands|Q & band width]]).
            - **Phase (°)** — ±360; for Phase-EQ bands.

            Typed values are **clamped to the limit on commit** (the field snaps to the stored value); unparseable or non-finite input reverts. The frequency cap is a fixed 32 kHz — it does not track the sample rate (so switching rates never moves your bands; a band above Nyquist is flagged by the [[design-check|Design Check]] instead).""");

    /**
     * Describes the accepted .frd text layout, display smoothing as a view-only setting, the level
     * offset, and the refusal of impedance curves. In the offset example, entering +1 dB lifts the
     * measurement on the chart by 1 dB, and the next Auto-EQ run sets the correction 1 dB lower; a
     * correction already shown stays until the next run. Links target, auto-eq and filter-import;
     * getting-started and auto-eq link here.
     */
    private static final Topic MEASUREMENT = new Topic("measurement", "Import measurement",
            """
            # Import measurement

            A measurement is a loaded **frequency-response trace** of your system (SPL vs frequency, optionally phase). Everything downstream is computed against it.

            - **Import** an **.frd** file (REW-style text: `freq SPL [phase]`, comments with `*`/`#`; decimal comma and a BOM are tolerated). The panel shows the point count and whether it carries phase.
            - **Display smoothing** (Off … 1/3 oct) is a view setting: the **Measurement**, the predicted **Result** and the verification curves are all drawn at the resolution you pick, so Result stays a like-for-like prediction of the smoothed measurement rather than a smooth trace with an unsmoothed filter added to it. It does **not** change what Auto-EQ fits to — Auto-EQ has its own **Smoothing** — and it never changes the filter or what you export.
            - **Level offset (dB)** moves the measurement — and the **Result** predicted from it — up or down against the target on the chart. It also anchors Auto-EQ: the *next* run shifts the whole correction by the same amount the other way (enter +1 dB and the correction sits 1 dB lower), and nothing else about its shape changes. A correction already on screen is not re-derived until you run again. (Autogain owns the field while it is on.)
            - **Impedance guard:** an FRD that reads as an impedance (|Z|) curve, not SPL, is **refused** — Auto-EQ needs an SPL measurement.

            Next: [[target|Target & house curve]], then [[auto-eq|Auto-EQ]]. No measurement, but a FIR filter you already have? [[filter-import|Import it]] and rebuild it instead.""");

    /**
     * Names four target modes (Flat, Slope, Custom curve and Imported) and the house-curve
     * builder's two ends, bass boost 0 to 24 dB and treble cut −24 to 0 dB. Imported curves are
     * re-centred on their 200 Hz–2 kHz average, so a file at 85 dB and one at 0 dB give the same
     * shape. At the ±6 dB/oct limit, a slope changes 6 dB between 1 kHz and 2 kHz. No outgoing
     * links.
     */
    private static final Topic TARGET = new Topic("target", "Target & house curve",
            """
            # Target & house curve

            The **target** is the response you want — what Auto-EQ aims the speaker at.

            ## Modes
            - **Flat** — flat 0 dB; Auto-EQ flattens the response.
            - **Slope** — a straight tilt around 1 kHz (±6 dB/oct). A small negative slope (≈ −0.5 to −1 dB/oct) is a common, warmer in-room target.
            - **Custom curve** — the house-curve builder (below).
            - **Imported** — use an external **.frd** as the target (phase ignored). It is read as a **shape**, not as absolute levels: the curve is re-centred on its own 200 Hz – 2 kHz average before use, so a file sitting at 85 dB and one sitting at 0 dB behave identically.

            ## House-curve builder (Custom curve)
            Two independent ends, each with a **level**, a **knee** (where it starts deviating from flat), a **stop** (where it reaches full level), and a **shape** (Rounded or Linear):
            - **Bass boost** (0 … 24 dB) — warmth / room gain at the bottom.
            - **Treble cut** (−24 … 0 dB) — tames the top.

            The **Preset** menu drops in ready-made designs (Harman room, B&K 1974, Gentle slope). A flat or gently-sloped target suits most systems; a house curve is a matter of taste.""");

    /**
     * Covers the range, the boost and cut limits, the null guard, Curve versus Bands, Autogain and
     * the rule that nothing re-runs by itself. Numbers quoted: a 100 Hz default low edge, 6 dB max
     * boost against 18 dB max cut, a guard that fades in from 60% of the null depth, and 1 to 16
     * bands with 12 as default. With a null depth of 10 dB, the guard starts acting at 0.6 × 10 =
     * 6 dB of dip. The list of inputs that turn the summary amber is plain text and changes only
     * when edited here.
     */
    private static final Topic AUTO_EQ = new Topic("auto-eq", "Auto-EQ",
            """
            # Auto-EQ (magnitude)

            Auto-EQ computes the **magnitude correction** = target − (smoothed) measurement, clamps it, and applies it. It needs a [[measurement|measurement]] loaded.

            It is not the only way to fill that slot: [[filter-import|importing an existing FIR filter]] puts that filter's magnitude there instead. The two are **alternatives** — one correction, either source — and replacing one with the other asks first.

            ## Range — Low / High
            The band it corrects within. The default **low 100 Hz** is deliberate: below it, room modes are position-dependent and not reliably fixable with one EQ. Below Low the whole correction fades out; above High the target shape is held.

            ## Max boost / Max cut
            How much it may add or remove. Defaults are asymmetric — **boost 6 dB, cut 18 dB** — because boosting costs headroom and can excite resonances, while cutting is safe. See **Autogain**.

            ## Don't boost acoustic nulls
            **On by default.** Where the measurement dips deeply with a shoulder on **both** sides, the dip is a cancellation — direct sound arriving with a reflection out of phase. Boosting it lifts the direct sound and the reflection together and they go on cancelling, so the boost buys nothing and costs real headroom. A dip with a shoulder on one side only — a driver rolling off, a band edge — is not a null and is corrected as usual.

            Where it engages, the correction **runs straight across** the region, between its own values either side. It does not carve a hole there and it does not jump to zero: the curve simply stops chasing the dip. Those stretches are **shaded on the magnitude chart**, so you can always see where it acted, and the [[design-check|Design Check]] lists them with their depths.

            **Null depth (dB)** is how deep a dip must be, measured against the shallower of its two shoulders, before this happens; the effect fades in from 60% of it. Raise it to act only on the deepest cancellations, lower it to stand back more readily. Untick the box to follow every dip — the Design Check still warns when a boost sits in one.

            Cuts are never affected. Removing energy from a room mode works: the mode's field is genuinely there.

            ## Apply as — Curve vs Bands
            - **Curve** (most accurate) — a continuous correction curve threaded into the FIR. Use it when the result stays in FIRDesign / is exported as an FIR. Shows a **Smoothing** slider (its own, separate from display smoothing — it *does* affect the result).
            - **Bands** — fits the correction into discrete **PEQ bands**, as many as the **Bands** slider says (1 … 16, default 12) — it replaces the Smoothing slider in this mode and is the most consequential control in it: too few and the fit is coarse, too many and it chases detail the measurement may not support. Use it to recreate the EQ on a parametric DSP (miniDSP etc.). It is an approximation; the auto-fit Q is capped at 8 (see [[q-bands|Q & band width]]).

            ## Autogain (cut-only)
            On by default: shifts the reference so dips are filled by **cutting around them**, never boosting. The safe "never boost" approach — leave on unless you specifically want to lift a deficient region.

            Press **Auto-EQ (magnitude)** to run; **Use / Remove correction** to A/B or clear it. Nothing re-runs by itself: change an input after a run — the range, the limits, the smoothing, the level offset, the target, Autogain, the null guard, Apply as, the band count or the measurement — and the fit summary turns amber and reads "settings changed, re-run to apply". What is on screen stays the last run's until you press the button again. Then clean up phase with [[excess-phase|Excess phase]].""");

    /**
     * The longest body, linking band-console, phase-modes, centering, fir-taps, windows,
     * design-check, auto-eq and projects. Its figures follow 2 × sample rate ÷ taps: 2 × 96000 /
     * 16384 ≈ 11.7 Hz and 2 × 96000 / 512 = 375 Hz. Reading a 96 kHz file as 88.2 kHz scales
     * frequencies by 88.2 / 96 ≈ 0.919, the roughly 8% drop quoted. It names six remark markers
     * and a default of 96 points per octave. The shared correction slot and the
     * ask-before-replacing rule are repeated in auto-eq, so the two bodies should stay aligned.
     */
    private static final Topic FILTER_IMPORT = new Topic("filter-import", "Import filter",
            """
            # Import an existing FIR filter

            Open a FIR filter you already have — a text coefficient file, the shape rePhase and most designers write — and **rebuild it here**. The point is not to convert a file: the import reads the filter's **magnitude** and puts it in the correction slot, and everything the old file baked in comes back to you as a decision.

            ## What comes back to you
            - **The amplitude, frequency by frequency.** The imported curve is an ordinary magnitude correction — the **Correction** series on the charts — so the band faders sit on top of it and shape it exactly as they shape an Auto-EQ curve: a problem at one frequency is fixed by dragging a band there. → [[band-console|Band console & banks]]
            - **Level.** The curve keeps the file's own dB (below), so it is the *output* level that is yours to set again — with **Gain dB** / **Normalize**; the export dialog warns about clipping as usual.
            - **Phase linearity.** The **Phase** slider is a continuous linear ↔ minimum axis, not a property of the file. → [[phase-modes|Phase]]
            - **Centering, and with it pre-ringing.** → [[centering|Centering & latency]]
            - **Taps** — latency, and how far down the filter can act. → [[fir-taps|FIR & taps]]
            - **Window** — ringing against stopband depth. → [[windows|Windows]]
            - **Sample rate** — one of the list, not the headline. The curve is frequencies in Hz and carries no rate of its own, so a filter made at 96 kHz is redesigned at 88.2 kHz by setting the project there and changing nothing else.

            **Magnitude only.** Phase is not imported; the rebuilt filter's phase is whatever you design here.

            ## Opening a file
            **Import filter…** opens a file chooser, reads the file, and then shows what it found. Nothing is applied until you press **Import**.

            - **Pick the sample rate. It is not guessed.** A coefficient file carries no rate, and a wrong one leaves no trace on screen: read a 96 kHz filter as 88.2 kHz and every frequency lands about 8% low, on a curve that still looks like a filter. So the menu starts empty and **Import** stays disabled until you choose.
            - **Resolution** (points/octave, default 96) and **Smoothing** (default off — raw is the truthful reading of a file you did not make).
            - **The layouts it reads:** one coefficient per line, an `index value` pair per line, or a flat list of numbers. Remarks (`#`, `*`, `;`, `//`, `%`, `!`) and an unmarked header are skipped and counted. The whole file is classified under one rule and the summary says which won; a ragged file, or one that is plainly a frequency/value **curve** rather than coefficients, is refused rather than half-read.
            - The summary reports the tap count and layout, whether the impulse is **symmetric** and where its peak sits — so: linear or minimum phase, and how much pre-response the original carried — the usable band, and the dB range.
            - Notes appear where they matter: when this project's taps resolve materially coarser than the original's, when the file's own Nyquist sits below the project's (there is no information above it, and the last value is held flat), when the curve leaves the chart's default dB frame at either end, and — a warning only, never a refusal — when the numbers do not look like an impulse response at all.

            ## Level: the file's own dB, kept
            The curve is **not shifted**. It carries the dB the file itself holds, so **0 dB on the curve means the filter does nothing there** — which is what makes an import readable against unity, and what keeps several legs of one multi-way set comparable when each leg is imported separately: the levels *between* the files are the level matching.

            The summary and the panel therefore report the file's real range: a full-range room EQ reads something like **−12.5 … 7.4 dB**, where the top of that range is the file's largest boost and not a ceiling at 0 dB.

            Output level is a different question, and it has its own control. **Normalize** sets the output gain so the whole realized filter — bands, correction and all — peaks at 0 dBFS, and **Gain dB** sets it by hand; the [[design-check|Design Check]] and the export dialog warn if the total goes over. Use those, not the curve, to decide how loud it plays.

            ## How low the file can speak
            A filter can express nothing finer than its own resolution — **2 × sample rate ÷ taps**, the figure the status bar shows for this project. Below that the analysis has only zero padding to work with, and zero padding invents a smooth, convincing low end. So the imported curve carries data from the file's own resolution upwards (never lower than 10 Hz), and **fades to 0 dB** across the third of an octave beneath it, holding 0 dB from there down. A 16384-tap 96 kHz filter is usable from 11.7 Hz, which costs nothing; a 512-tap one from 375 Hz, which is that file's real limitation — shown, rather than filled in.

            ## Import or Auto-EQ — one slot, either source
            Both fill the same magnitude correction, so they are **alternatives**. Import is how you start from a correction you already have, when there is no fresh measurement; if you are going to measure anyway, [[auto-eq|Auto-EQ]] against your own measurement is the better starting point. Replacing one with the other asks first — including when an Auto-EQ run in **Bands** mode has left its work in a bank rather than in the curve.

            **Use imported filter** and **Remove** live in the Import filter section: the on/off control always sits with the tool that owns the curve. Auto-EQ's own settings — max boost/cut, autogain, the null guard — never apply to an imported curve, since there was no run for them to govern, so the [[design-check|Design Check]] reports no clamp and no guard action against one. Two checks still read the curve itself, because what they say is true of a correction whatever put it there: the **narrow boost** warning, on more than 6 dB of boost inside a third of an octave, and the **acoustic null** warning, on a hard boost where the measurement has a deep cancellation. Both phrase their advice for the file — a band placed over the curve, or a re-import with more smoothing — and neither points you at a control with no run behind it. The depth the second one judges a null by is the stock 10 dB, not your **Null depth**: that setting belongs to the guard, and no guard ran here. What the check says about the realized filter — pre-ringing, clipping, a correction the taps cannot render — is unchanged.

            The curve and where it came from are saved with the project. → [[projects|Projects]]""");

    /**
     * Explains that the tool removes only the phase beyond the magnitude's minimum phase, lists
     * four settings (range, max correction, max group delay and Apply as), and names three
     * reliability verdicts: OK, Partial and Hopeless. The advice to keep Low at or above 100 Hz
     * matches the 100 Hz low-edge default in auto-eq. No outgoing links; getting-started,
     * three-channels, auto-eq and glossary link here as excess-phase.
     */
    private static final Topic EXCESS_PHASE = new Topic("excess-phase", "Excess phase",
            """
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
     * Sets out the round trip from the first measurement to the re-measurement, and defines two
     * overlay series. Verification is the after-correction measurement; Verification result is
     * that measurement plus only the edits made after loading it. Because edits made before
     * loading are not added a second time, the prediction does not count the original correction
     * twice. Only getting-started links here, and this body links nowhere.
     */
    private static final Topic VERIFY_LOOP = new Topic("verify-loop", "The verify loop",
            """
            # The verify loop

            Prove the correction actually worked by re-measuring the corrected system.

            ## The round-trip
            **Measure → correct → export to your DSP → re-measure the corrected system → load that as a Verification** (the "Add verification…" control in the Measurement panel).

            ## What you see
            - **Verification** (teal) — the actual after-correction measurement. Compare it to the predicted **Result** to see whether reality matched the design.
            - **Verification result** (gold) — a delta-prediction: the verification **plus only the edits you make after loading it**. So you can keep fine-tuning *from the verified baseline* without double-correcting — any further EQ is previewed on top of the real measured result.

            Your original measurement and EQ stay put; verification keeps the EQ and overlays reality on top. If the measured result differs a lot from the prediction, that's a diagnostic signal (room/DSP/mic), worth investigating rather than EQ-ing away.""");

    /**
     * Draws the line between critical and warning findings. Critical is kept for what is true of
     * the filter itself, so output above 0 dBFS is a warning while integer export past full scale
     * is critical. The "≈45 dB below peak" note is an example of the downgrade wording. Eight
     * bullets each pair a finding with a remedy. Links export, expert and phase-modes. Eight other
     * bodies link to design-check, more than to any other id here.
     */
    private static final Topic DESIGN_CHECK = new Topic("design-check", "Design Check",
            """
            # Design Check

            A live badge that re-checks the design on every change. **✓ OK** (green) means no warnings or criticals (info notes are fine). Otherwise it shows **⚠ N**; click it for the details, grouped Critical / Warnings / Info, each with a one-line fix.

            Findings are **graded by audibility** — a deviation buried far below the loudest content is downgraded (with a note like "≈45 dB below peak, likely inaudible").

            ## Critical means true, not merely likely
            **Critical** is kept for what is true of the filter itself. Anything that depends on *your* material is a **warning**, however large the number — the app knows the filter, never the signal you send through it.

            That is why **Output exceeds 0 dBFS** is a warning. It reports what was measured: how far the response rises above full scale, at what frequency, and over roughly what bandwidth. The conclusion stays where it belongs — a full-scale signal *in that band* would exceed 0 dBFS; material that never comes near full scale there would not, and a floating-point chain does not clip in the filter at all, only where it converts to integer. So a boosting design shows an amber **⚠**, not a red one.

            The premise becomes a fact in the [[export|Export]] dialog. Written to 16- or 24-bit integer, coefficients past full scale genuinely do not fit and the file comes back distorted — **that** finding is the critical one, and no setting turns it off.

            ## What it watches
            - **Output exceeds 0 dBFS** — how far the response rises past full scale, where, and how wide the rise is. **Normalize**, or keep the headroom in the source or the player. Switch it off under [[expert|Expert settings]] if you keep headroom deliberately.
            - **Pre-ringing** — energy before the impulse; move the [[phase-modes|phase]] toward minimum, or use gentler low crossovers.
            - **Narrow high-gain boost / boosting into an acoustic null** — ringing or unfillable cancellations; widen, lower, or treat acoustically.
            - **Band above Nyquist** — raise the sample rate or lower the band.
            - **Response / phase misses the target** — more taps or optimization passes.
            - **High latency**, **stopband floor limited** — taps/window trade-offs.
            - **Measurement looks noisy / phase unreliable** — gate the measurement in REW.
            - **Correction clamped at max boost/cut**, **Auto-EQ range beyond the measurement**, **phase clamped** — raise the limit, narrow the range, or accept the limit.""");

    /**
     * Lists four overrides with their defaults: auto-centering tolerance 1.0 dB, auto-window steep
     * order 4, Auto-EQ max Q 8, and the output headroom check on. The Q cap of 8 is restated in
     * q-bands and auto-eq, and the headroom switch in settings-bar and design-check, so changing a
     * stated default means editing several strings. The last bullet explains why the export
     * dialog's integer-clipping warning is not affected by that switch.
     */
    private static final Topic EXPERT = new Topic("expert", "Expert settings",
            """
            # Expert settings

            Advanced overrides for the automatic tools, and for what the [[design-check|Design Check]] reports — **the defaults suit most designs**. They are per-project and undoable; **Reset to defaults** restores them.

            - **Auto-centering tolerance (dB)** (default 1.0) — the latency↔fidelity balance of [[centering|auto-centering]]. Lower = the realized magnitude tracks the ideal more tightly, at the cost of more latency.
            - **Auto-window steep order** (default 4) — a low/high-pass at this order or steeper gets the strong Blackman [[windows|window]]; gentler ones get Hann. Lower it to apply Blackman more readily.
            - **Auto-EQ max Q (fitted)** (default 8) — caps how narrow an [[auto-eq|Auto-EQ]]-fitted band may be (manual bands can still go to 50). Raise for sharper auto-correction, lower to keep it broad.
            - **Check output headroom** (default on) — whether the [[design-check|Design Check]] reports a response that rises above 0 dBFS. Turn it off if you keep that headroom in the source or the player on purpose. It silences that finding and the orange tint on **Normalize**, which says the same thing on the toolbar, and nothing else: the [[export|Export]] dialog's integer-clipping warning describes the file being written rather than your signal, so it is not a preference and stays.""");

    /**
     * Lists three formats (WAV, Raw and Text) with their bit depths: WAV as 32-bit float or
     * 16/24-bit integer, Raw as 32- or 64-bit float, each in mono or stereo. Its integer-clipping
     * note is the critical finding that design-check and expert refer to. The closing link to
     * editions concerns trial lock on saving and exporting, which editions and projects also
     * describe.
     */
    private static final Topic EXPORT = new Topic("export", "Export",
            """
            # Export the impulse

            **Export** writes the realized FIR impulse (the filter taps) — exactly as designed, no extra normalization. Opens once a result exists.

            - **Format** — **WAV** (sample rate embedded), **Raw** (headerless little-endian floats — tell the target the rate yourself), **Text (rePhase)** (one coefficient per line, mono).
            - **Bit depth** — WAV: 32-bit float (no clipping), 16/24-bit integer (clip at 0 dBFS, so Normalize first). Raw: 32- or 64-bit float.
            - **Channels** — Mono or Stereo (the same filter on both).
            - **Sample rate** — taken from the project (shown, not editable).

            The dialog lists what each choice costs. An integer format asked to hold coefficients past full scale is flagged **critical**: unlike the [[design-check|Design Check]]'s headroom warning, which depends on the signal you play, this one is about the file being written — those samples do not fit, so it comes back distorted. **Normalize** first, or export 32-bit float. A design that somehow contains non-finite samples is refused rather than written corrupt. Saving and exporting are disabled in the trial (see [[editions|Trial & activation]]).""");

    /**
     * Describes the Project menu's four entries and what a saved file holds: settings, the 8
     * banks, enabled correction curves, expert settings, the embedded measurement and
     * verification, and, for an imported filter, its name, rate, taps, usable band and dB range.
     * Zoom, display smoothing, undo history and the computed result are listed as not saved. Links
     * expert, filter-import and editions; filter-import links back.
     */
    private static final Topic PROJECTS = new Topic("projects", "Projects",
            """
            # Projects

            The **Project** menu (top of the window) holds everything for a project file — a human-readable **.firproj** (JSON):

            - **New** — start a fresh, flat project (asks to save first if you have unsaved changes).
            - **Open…** — open a `.firproj`.
            - **Save** — write to the open file; if the project isn't saved yet, falls back to Save As.
            - **Save As…** — write to a new file.

            The menu header shows the current file name (or "Untitled") with a **●** when there are unsaved changes; that dot also rides on the **Project** button, so you can see it at a glance.

            Saved: all settings, the 8 banks and their bands, the correction curves (when enabled), the [[expert|Expert]] settings, and your **measurement** — embedded in full, so a project is self-contained. A **verification** measurement is embedded the same way.

            Saved with them is what the tools were *asked* to do, so re-running one after opening gives you what you had: the **target** (its mode and, for Imported, the curve itself), the house-curve knobs, **Apply as** and the band count for both Auto-EQ and Excess phase, **Autogain**, the **Auto** state of Centering and Window, and **which tool put the magnitude correction there** — for an [[filter-import|imported filter]] also the file's name, its sample rate and taps, its usable band and its dB range, so the panel reads the same after opening as it did before saving. No level shift: an import does not shift the curve, so there is none to save.

            One consequence of "when enabled" above: untick **Use imported filter** before saving and the curve is not written, so the project reopens with the Import filter section **empty** rather than describing a filter it no longer holds.

            Not saved, deliberately: how you were *looking* at it. Chart zoom and display smoothing are view settings, not part of a design — a project would otherwise count as edited just because you zoomed in.

            Because the measurement travels inside the file, you can share a `.firproj` (or open it on another machine) with its measured data intact — the original `.frd` no longer needs to be present. (Older projects that saved only a path still open: the measurement is re-read from that path if it's still there.) Undo history and the computed result are not saved (they're rebuilt). Save is disabled in the trial (see [[editions|Trial & activation]]).""");

    /**
     * Eight band types, three of them described as phase-only: allpass, phase EQ and linearize. A
     * closing line limits gain to peak and the two shelves, matching selected-band's "only for
     * peak/shelf bands". Links q-bands and filter-families. It is linked from q-bands,
     * three-channels and selected-band.
     */
    private static final Topic BAND_TYPES = new Topic("band-types", "Band types",
            """
            # Band types

            Bands carry **both magnitude and phase** — they are not magnitude-only.

            - **Peak** — bell boost/cut at a frequency, width set by [[q-bands|Q]]. The everyday band.
            - **Low shelf / High shelf** — lift or cut everything below / above the frequency.
            - **Low-pass / High-pass** — roll off highs / lows (crossovers, driver protection). Shaped by a [[filter-families|family & order]].
            - **Allpass** — **no magnitude change**; shifts phase around the frequency. For time-aligning drivers / fixing crossover phase.
            - **Phase EQ** — **no magnitude change**; a Gaussian phase bell for hand-tuning local phase. The band's Phase field takes **±360°**; the console fader's travel is ±180°, so type a larger value in the inspector rather than dragging for it.
            - **Linearize** — **no magnitude change**; contributes the **inverse phase** of a chosen crossover. Set the *same* family/order/frequency as your real external crossover so it straightens that crossover's phase.

            Gain applies only to Peak / Low shelf / High shelf.""");

    /**
     * Five families, each with its allowed order range quoted. The Q-shaped biquad has no order,
     * one family takes only even orders 2/4/6/8, and the brick-wall cut takes its steepness from
     * the tap count. They apply to low-pass, high-pass and linearize bands, the same three types
     * that selected-band lists for Characteristic / Order. No outgoing links; band-types and
     * selected-band link here.
     */
    private static final Topic FILTER_FAMILIES = new Topic("filter-families", "Filter families",
            """
            # Filter families & order

            Apply to **Low-pass / High-pass / Linearize** bands.

            - **Biquad (Q)** — one second-order section shaped by **Q** (no order).
            - **Butterworth** — maximally flat passband; order 1–8.
            - **Linkwitz-Riley** — the crossover standard (sums flat at the crossover); order 2/4/6/8.
            - **Bessel** — maximally flat group delay (cleanest transients); order 2–8.
            - **Brick-wall** — near-vertical **linear-phase** cut (only FIR can do this without a phase penalty); steepness comes from the tap count.

            So: pick **Biquad** to shape a pass filter by Q, a textbook family for a specific order, or **Brick-wall** for a steep linear-phase cut. LR4 is the classic active-crossover choice; Bessel for transient fidelity.""");

    /**
     * Twelve one-line definitions, seven of which link to the topic that expands them: fir-taps,
     * phase-modes, q-bands, centering, windows, excess-phase and three-channels. Minimum phase
     * appears both inside the linear/minimum entry and as an entry of its own. Nyquist is defined
     * as half the sample rate, so at 48 kHz it is 24 kHz. Welcome links here.
     */
    private static final Topic GLOSSARY = new Topic("glossary", "Glossary",
            """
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
     * Eight shortcut lines, with ⌘ on macOS and Ctrl on other systems. Save, save-as and export
     * are marked as full version, matching the trial lock that editions describes. Redo has two
     * bindings. No token in this class links to shortcuts, so only the Reference section listing
     * or a direct topic("shortcuts") lookup leads to it.
     */
    private static final Topic SHORTCUTS = new Topic("shortcuts", "Keyboard shortcuts",
            """
            # Keyboard shortcuts

            (⌘ on macOS, Ctrl on Windows/Linux.)

            - **⌘/Ctrl + N** — new project
            - **⌘/Ctrl + O** — open a project
            - **⌘/Ctrl + S** — save (full version)
            - **⇧ ⌘/Ctrl + S** — save as… (full version)
            - **⌘/Ctrl + E** — export the impulse (full version)
            - **⌘/Ctrl + Z** — undo
            - **⇧ ⌘/Ctrl + Z**, or **⌘/Ctrl + Y** — redo
            - **F1** — open this help

            Undo/redo cover design edits (bands, settings, target, corrections, expert settings); they don't change which band or view you're looking at.""");

    /**
     * Describes the trial and full editions and how a key is entered. A pasted key's line breaks
     * and stray spaces are said to be ignored, and checking happens offline. Export and projects
     * link here under the id editions, and both describe the same lock on saving and exporting.
     * This body links nowhere and ends the Reference section.
     */
    private static final Topic EDITIONS = new Topic("editions", "Trial & activation",
            """
            # Trial & activation

            FIRDesign runs as a free **trial** until you activate it with a license key. There is one app — no separate download — and no account or internet connection is required.

            - **Trial** — every design tool works, so you can evaluate the whole workflow, but **saving projects** and **exporting impulses** are locked (greyed with an "Available in the full version" hint, their shortcuts off) and the title bar shows **"(Trial)"**.
            - **Full** — everything unlocked.

            ## Activating
            Click **Activate…** in the toolbar, paste the license key you were sent (or load it from a file), and choose **Activate**. If your mail client broke the key across several lines, paste it as it is — the line breaks and any stray spaces are ignored. Restart FIRDesign and the full version is unlocked — the title then shows your name ("Licensed to …"). The key is verified offline, so no connection is needed. Need a key? Use **Buy the full version** in the same dialog.""");
}
