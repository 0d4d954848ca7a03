/*
 * Holds FIRDesign's in-app help as constant data: twenty-nine Topic constants, each built from an
 * id, a title and a Markdown body written as a Java text block, grouped into seven Section lists
 * by sections(). book() wraps those sections once in a HelpBook named FIRDesign and keeps that
 * instance in a static field. topic(id) walks the same section order for a matching id and returns
 * Welcome when nothing matches. Topic ids double as link targets: bodies point at one another with
 * [[id|label]], and every such target used here names a declared id. Apart from the cached book
 * the class holds no state, so no call order is needed.
 */
package nu.jaldavel.firdesign.ui;

import java.util.List;

import nu.jaldavel.shared.ui.HelpBook;
import nu.jaldavel.shared.ui.HelpBook.Section;
import nu.jaldavel.shared.ui.HelpBook.Topic;

/**
 * Content of the in-app help. Topics are grouped into sections for
 * navigation, and each {@code body} is written in Markdown.
 *
 * <p>Cross-references are written {@code [[topic-id|label]]}.
 */
final class HelpContent {

    /**
     * Private and empty, so the class cannot be instantiated. Every member is static and is
     * reached as book(), sections() or topic(id). Those methods and the class are package-private,
     * so only code in the same package can call them.
     */
    private HelpContent() { }

    /**
     * Cache for book(): null until the first call, then the same HelpBook from that point on. It
     * is not final because it is filled lazily. It is declared above the topic constants, but it
     * is read and written only inside book(), which no initializer here calls. So every constant
     * is assigned before the HelpBook is built from them.
     */
    private static HelpBook book;

    /** FIRDesign's help book, for {@link nu.jaldavel.shared.ui.HelpWindow}; one instance, so the
     *  window is built once. */
    static HelpBook book() {
        // Lazy construction. On the first call, sections() builds the seven Section lists and
        // passes them, with the name "FIRDesign", to the HelpBook constructor. On every later call
        // the field is already non-null and the constructor is skipped. Building the book here
        // rather than in the field initializer keeps HelpBook construction out of class
        // initialization. As a result, calling only topic() or sections() never creates a
        // HelpBook.
        if (book == null) book = new HelpBook("FIRDesign", sections());
        // Returns the cached instance, so repeated calls yield the identical object, whose section
        // list was produced exactly once. Direct callers of sections() and topic() still get
        // freshly built lists. Those lists hold the same Topic constants, because the constants
        // themselves are static final and shared.
        return book;
    }

    /** All help sections in display order. */
    static List<Section> sections() {
        // List.of returns unmodifiable lists and throws NullPointerException on a null element, so
        // this method relies on every topic constant already being assigned. A call from a static
        // initializer placed above the constants would therefore fail. Argument order is display
        // order at both levels: seven sections holding 1, 1, 6, 5, 7, 4 and 5 topics, 29 in all.
        // Each declared constant appears exactly once. A new Topic constant is unreachable through
        // topic() or book() until it is added to one of these lists. Each call allocates new lists
        // and Section objects.
        return List.of(
            new Section("Welcome", List.of(WELCOME)),
            new Section("Getting started", List.of(GETTING_STARTED)),
            new Section("Concepts", List.of(FIR_TAPS, PHASE_MODES, Q_BANDS, CENTERING,
                                             WINDOWS, THREE_CHANNELS)),
            new Section("The workspace", List.of(CHARTS, HOVER, SETTINGS_BAR, BAND_CONSOLE, SELECTED_BAND)),
            new Section("Measuring & correcting", List.of(MEASUREMENT, TARGET, AUTO_EQ,
                                                          FILTER_IMPORT, EXCESS_PHASE, VERIFY_LOOP, LEVELS)),
            new Section("Quality & output", List.of(DESIGN_CHECK, EXPERT, EXPORT, PROJECTS)),
            new Section("Reference", List.of(BAND_TYPES, FILTER_FAMILIES, GLOSSARY, SHORTCUTS, EDITIONS)));
    }

    /** Look up a topic by id, falling back to Welcome. */
    static Topic topic(String id) {
        // Linear search in display order, section by section, returning the first topic whose id
        // equals the argument. The 29 ids declared here are distinct, so at most one can match,
        // and first-match order never decides between duplicates. Each call goes through
        // sections() and rebuilds every list before scanning, which costs little at this size.
        // Matching uses equals on the stored id, which for these string ids is exact and
        // case-sensitive: "Auto-EQ" does not find "auto-eq". By the equals contract, a null
        // argument matches nothing.
        for (Section s : sections())
            for (Topic t : s.topics())
                if (t.id().equals(id)) return t;
        // Reached when no topic matched, including for null or misspelled ids. Welcome is returned
        // instead of null or an exception, so callers never need a null check. The cost is that a
        // wrong id raises no error here and quietly shows the welcome page. Example:
        // topic("excess-phase") returns EXCESS_PHASE from the fifth section, while
        // topic("excess_phase") falls through both loops and returns WELCOME.
        return WELCOME;
    }

    // ── Welcome ──────────────────────────────────────────────────────────────

    private static final Topic WELCOME = new Topic("welcome", "Welcome to FIRDesign", """
        # FIRDesign

        FIRDesign is a linear- and minimum-phase **FIR filter designer** for \
        loudspeakers and rooms, in the spirit of rePhase. You shape a correction \
        by hand and from measurements, see exactly what it does to \
        **magnitude and phase**, and export a finished impulse (the filter taps) \
        for any FIR-capable DSP or convolver.

        ## A typical use
        Measure a speaker, define the target you want, let **Auto-EQ** build the \
        magnitude correction and **Excess phase** clean up the phase, check the \
        realized result, export it — then re-measure to **verify** it worked.

        ## What sets it apart
        - **Phase is first-class.** Every band carries both magnitude and phase; \
        choose linear, minimum or a blend, and correct excess phase separately \
        from magnitude.
        - **What you see is what you get.** The charts show the *realized* filter \
        (the actual taps) — including window, tap-count and gain effects — not \
        just the ideal target.
        - **Honest guidance.** A live **Design Check** flags clipping, \
        pre-ringing, unrealizable corrections and noisy measurements, graded \
        by how audible they are.

        New here? Start with [[getting-started|Getting started]]. The vocabulary \
        is in the [[glossary|Glossary]].""");

    // ── Getting started ─────────────────────────────────────────────────────

    private static final Topic GETTING_STARTED = new Topic("getting-started", "Getting started", """
        # Getting started

        A complete pass, from a raw measurement to a verified filter.

        ## 1 · Load a measurement
        In the **Measurement** panel, import an **.frd** file (e.g. exported \
        from REW). It shows your system's real magnitude — and phase, if the \
        file has it. → [[measurement|Import measurement]]

        ## 2 · Choose a target
        In the **Target** panel pick what the speaker *should* do: **Flat**, a \
        gentle **Slope**, or a **Custom** house curve (bass lift + treble \
        roll-off). → [[target|Target & house curve]]

        ## 3 · Build the magnitude correction
        In **Auto-EQ**, set the range and limits and press **Auto-EQ \
        (magnitude)**. Keep **Cut only (never boost)** on for the safest \
        result. → [[auto-eq|Auto-EQ]]

        ## 4 · Clean up the phase (optional)
        If the measurement has phase, **Excess phase** removes crossover/driver \
        excess phase, settling to the magnitude's own minimum phase. \
        → [[excess-phase|Excess phase]]

        ## 5 · Check the result
        Watch the charts (magnitude, phase, **Error**, **Group delay**) and the \
        **Design Check** badge; press **Normalize** if it warns about clipping. \
        → [[design-check|Design Check]]

        ## 6 · Export
        **Export** the realized impulse as WAV / raw / text for your DSP. \
        → [[export|Export]]

        ## 7 · Verify
        Load the filter in your DSP, re-measure, and add that as a \
        **Verification** measurement to confirm reality matches the \
        prediction. → [[verify-loop|The verify loop]]

        No measurement yet? The app opens with a flat 16-band graphic EQ you \
        can drag by hand. → [[band-console|Band console & banks]]""");

    // ── Concepts ────────────────────────────────────────────────────────────

    private static final Topic FIR_TAPS = new Topic("fir-taps", "FIR & taps", """
        # FIR filters & taps

        A **FIR** (finite impulse response) filter processes audio by \
        convolving it with a fixed list of numbers — the **impulse**. \
        FIRDesign's job is to compute that impulse so the filter does what you \
        designed.

        **Taps** is the length of that list. More taps give:
        - finer control at **low frequencies** (long wavelengths need a long \
        impulse),
        - **steeper** filters,
        - at the cost of more **latency** and CPU.

        Set taps in the [[settings-bar|Settings bar]] (1024 … 65536; default \
        8192). If the **Design Check** says the response misses the target, \
        more taps is often the fix. Related: [[centering|Centering & latency]].""");

    /**
     * Body for the id "phase-modes", which the settings bar, centering, glossary, filter-import
     * and design-check bodies link to. Text-block layout matters in every body here. A trailing
     * backslash joins the next source line onto the same line, so each Markdown paragraph or list
     * item is one logical line. A line without the backslash ends there, and a blank line
     * separates paragraphs. The common eight-space indentation is stripped before the text reaches
     * Markdown. The brick-wall exception stated here (always linear phase, untouched by the
     * slider) is repeated in FILTER_FAMILIES and DESIGN_CHECK, so the three must agree.
     */
    private static final Topic PHASE_MODES = new Topic("phase-modes", "Phase: linear ↔ minimum", """
        # Phase

        FIR lets you choose the filter's **phase behaviour** independently \
        of its magnitude — something IIR/analog EQ cannot. The **Phase** \
        control in the [[settings-bar|Settings bar]] is one continuous slider from \
        **Linear** (left) to **Minimum** (right): drag it to blend between them. \
        The label beside "Phase" reads out where you are — **Linear**, **N% min** \
        or **Minimum**.

        ## Linear
        Symmetric impulse, **constant group delay**, no phase distortion. The \
        price: added **latency**, and possible **pre-ringing** (energy before \
        the main impulse) on steep low-frequency filters.

        ## Minimum
        **Lowest latency**, **no pre-ringing** — energy is front-loaded. The \
        trade is frequency-dependent phase shift (the natural phase of the \
        magnitude).

        ## In between
        Anywhere off the ends is a **blend** — dial in just enough minimum-phase \
        character to cut pre-ringing while keeping most of the linear-phase \
        benefit; the read-out beside "Phase" shows the current mix.

        One exception: a **Brick-wall** low- or high-pass is **always linear \
        phase** — the slider moves every other band but leaves it where it \
        is. A vertical edge has no usable minimum phase. If its pre-ringing \
        is too much, pick a gentler family, which does follow the slider \
        (see [[filter-families|Filter families]]).

        Rule of thumb: linear phase for a phase-coherent system you can afford \
        latency on; lean toward minimum phase when pre-ringing shows up (the \
        Design Check warns). See [[design-check|Design Check]] and \
        [[centering|Centering & latency]].""");

    /**
     * States the bandwidth rule of 1.4 / Q octaves. Worked through: Q 2 gives 0.7 octave, printed
     * as about two thirds, and Q 8 gives 0.175 octave, printed as about one sixth. These figures
     * are literal text, not read from any setting. The manual Q range of 0.1 to 50 also appears in
     * SELECTED_BAND and EXPERT. The fitted cap of 8 appears in AUTO_EQ and EXPERT. A change to
     * either limit therefore means editing every one of those bodies by hand. Links go to "expert"
     * and "band-types".
     */
    private static final Topic Q_BANDS = new Topic("q-bands", "Q & band width", """
        # Q & band width

        **Q** sets how wide or narrow a band is. High Q = a **surgical**, \
        narrow notch/peak; low Q = a **broad**, gentle shelf-like curve.

        - A peak's bandwidth is roughly **1.4 / Q** octaves — Q 2 ≈ ⅔ octave, \
        Q 8 ≈ ⅙ octave.
        - You can dial bands from **Q 0.1 to 50** by hand. The 50 ceiling is \
        for deliberate surgical notches (mains hum, a single resonance).
        - **Auto-EQ's fitter is capped at Q 8** — high-Q corrections mostly \
        chase measurement noise and ring, so the automatic fit stays broad \
        (you can raise that in [[expert|Expert]]).

        High-Q **boosts** are the risky ones (ringing, position-dependent); \
        high-Q **cuts** of a real resonance are legitimate. See [[band-types|Band types]].""");

    /**
     * Explains centering as latency and quotes the status-bar resolution, 2 × sample rate ÷ taps.
     * At 48 kHz and the default 8192 taps that is 96000 ÷ 8192 ≈ 11.7 Hz; the same formula yields
     * the 11.7 Hz and 375 Hz figures in FILTER_IMPORT. Centering is a fraction of the tap buffer,
     * so 0.5 at 8192 taps puts the peak near sample 4096, about 85 ms at 48 kHz. The Auto
     * tolerance it defers to has its default of 1.0 dB stated only in EXPERT. Its
     * sixth-of-an-octave brick-wall measure matches the brick-wall finding in DESIGN_CHECK.
     */
    private static final Topic CENTERING = new Topic("centering", "Centering & latency", """
        # Centering & latency

        **Centering** is where the impulse's peak sits inside the tap buffer \
        (0 = start, 0.5 = middle). That position **is** the latency the filter \
        adds — shown live in the status bar in samples and ms, beside what the \
        tap count buys you: **Resolution ≈ N Hz**, the finest detail the \
        filter can render (2 × sample rate ÷ taps), and the **Nyquist** limit.

        ## Auto centering (default on)
        Auto finds the **smallest** centering — the least latency — that still \
        realizes the design **faithfully** (within a fidelity tolerance). Most \
        designs barely need any; a steep low-frequency **linear-phase** filter \
        needs more (its pre-ringing must fit), so Auto gives it more \
        automatically. So does an [[excess-phase|Excess phase]] correction: undoing \
        phase lag is pre-response, and the impulse needs room before its peak \
        for it. And so does a low **brick-wall**: off-centre its stopband just \
        past the cut leaks, so Auto keeps that leak under −60 dB at least a \
        sixth of an octave past the cutoff — more latency, a deeper stopband. \
        A high brick-wall pays nothing for it.

        While Auto is on, the Centering slider is disabled and **shows the \
        value it chose** — so you can see the latency. The amount also reads \
        out as a live **%** beside the "Centering" label. Toggle Auto off to \
        set centering by hand (it seeds from the computed value, no jump); \
        **double-click the slider to reset to 50 %** (the symmetric centre).

        The fidelity↔latency balance is tunable in [[expert|Expert]]. See also \
        [[phase-modes|Phase]].""");

    /**
     * Lists six window choices: Auto, Hann, Blackman, Tukey 25%, Rectangular and Kaiser. Each is a
     * single list item whose continuation lines end in a backslash. The Auto rule here sends steep
     * low- and high-pass filters to Blackman and ordinary EQ to Hann. Its threshold appears only
     * in EXPERT, as order 4 by default, "at this order or steeper". So an order-4 low-pass lands
     * on the Blackman side and an order-2 one gets Hann. The quoted status label "Window: Hann" is
     * plain prose and does not follow any renaming of a window.
     */
    private static final Topic WINDOWS = new Topic("windows", "Windows", """
        # Synthesis windows

        A FIR impulse must be truncated to the tap count; a **window** tapers \
        that truncation to control **stopband depth and ripple vs. transition \
        width**. Set it in the [[settings-bar|Settings bar]].

        - **Auto** (default) — picks the window to match the design's \
        steepness: a steep low/high-pass (brick-wall, or high order) gets \
        **Blackman** (deep, clean stopband, less ringing); ordinary EQ gets \
        **Hann** (lighter, most faithful). The **status bar** shows which \
        window Auto chose ("Window: Hann").
        - **Hann** — balanced, the everyday choice.
        - **Blackman** — deeper stopband, wider transition.
        - **Tukey 25%** — lightly tapered, close to rectangular.
        - **Rectangular** — no taper; sharpest but most ripple.
        - **Kaiser** — adjustable: you set the target **stopband dB** and the \
        sharpness follows.

        The Auto steepness threshold is tunable in [[expert|Expert]].""");

    /**
     * Describes the exported filter as the sum of three contributions, written as a Markdown
     * numbered list. Each item is one logical line because its continuation lines end in a
     * backslash, so the arrow links stay inside that item. The single-slot rule for the magnitude
     * curve (Auto-EQ or an imported filter, one at a time) is stated again in AUTO_EQ and
     * FILTER_IMPORT. The glossary's "three channels" entry links here through the id
     * "three-channels", so renaming that id means updating GLOSSARY too.
     */
    private static final Topic THREE_CHANNELS = new Topic("three-channels", "How the filter is built", """
        # How the filter is built — three channels

        The exported FIR is the sum of three independent contributions:

        1. **Bands** — your EQ. Each band carries **both magnitude and phase**: \
        peaks/shelves/low-&high-pass shape magnitude (and their natural \
        phase); **allpass / phase-EQ / linearize** are pure-phase. \
        → [[band-types|Band types]]
        2. **Magnitude correction curve** — from [[auto-eq|Auto-EQ]] (or fitted \
        into bands), or from a [[filter-import|FIR filter you already have]]. \
        One slot, either source.
        3. **Phase correction curve** — usually from [[excess-phase|Excess phase]].

        Everything is realized into one impulse at your taps / window / \
        centering / phase settings. That realized result — not the ideal \
        target — is what the charts and the export show.""");

    // ── The workspace ───────────────────────────────────────────────────────

    private static final Topic CHARTS = new Topic("charts", "Charts", """
        # Charts

        The chart area has four **modes** (tabs). The toolbar's **Range**, \
        presets and **Mask** apply to every mode except Impulse (which is a \
        time axis).

        ## Zooming
        Every frequency chart takes the same three gestures, and the \
        **frequency range is shared** — zoom in one and the others follow, \
        so they stay comparable.

        - **Drag a box** in the plot to zoom into it. A band that is flat \
        and wide is a frequency-only zoom, a tall narrow one a level-only \
        zoom; the preview stretches across the axis it is leaving alone, so \
        you can see which you are making before you let go. On the \
        **magnitude** chart the band is always frequency-only — it has two \
        level scales (below), and a box cannot mean one zoom for both. \
        **Esc** abandons a band you have started.
        - **The bottom label strip is the frequency control**: scroll it to \
        zoom around the frequency under the pointer, drag it sideways to \
        pan. Because the axis is logarithmic the gesture works in musical \
        steps — the same flick covers as much ground at 30 Hz as at 15 kHz.
        - **The left label strip is that chart's level control**, where the \
        chart has one: scroll to zoom around the value under the pointer, \
        drag to pan. The error and group-delay charts fit their own vertical \
        scale to what is in view, so they have no left strip and their band \
        is always full height. The magnitude chart has a strip on **each** \
        side, one per scale, and zooms them about its shared 0 dB line \
        rather than the pointer (see **Two scales, one line** below).

        **Double-click to undo a zoom**: in the plot it restores that chart's \
        view — on the magnitude chart only the frequency range, since its \
        two scales have their own resets — in a label strip only that axis. \
        The toolbar's **Default** button goes further and puts the \
        **Mask** back to its own default too — on, at 60 dB — so it is the \
        one control that can switch masking back on after you turned it off. \
        None of this is part of the design: zooming is never undone by \
        Ctrl+Z and is never saved in the project.

        ## Frequency (default)
        **Magnitude (dB)** over **Phase (°)**. Two key curves recur \
        everywhere: **Filter** = the realized FIR (what you'll actually get, \
        incl. output gain), **Ideal** = the target it chases. The phase panel \
        is collapsible (▾). The **Filter** and **Level** menus set the \
        magnitude chart's two scales (below) and the **°** menu the phase \
        zoom; a gesture can leave the phase scale asymmetric, and a menu pick \
        puts it back.

        ## Two level axes
        With a measurement loaded, the magnitude chart has two scales, named \
        in its header. The **left** axis is **gain** — 0 dB does nothing — \
        and **Filter**, **Ideal** and **Correction** are read on it. The \
        **right** axis is the level the **measurement file states**: **dB \
        SPL** for an acoustic measurement, **dBFS** for an electrical one. \
        FIRDesign takes the file's numbers as they are; a calibration is the \
        measuring side's job. **Measurement**, **Result**, **Verification**, \
        **Verification result** and **Reference** are read on the right: with display \
        smoothing off the Measurement there reads its file exactly (with \
        smoothing on, the smoothed file), and the Result is the measurement \
        plus the realized filter, gain included — where this driver will \
        play. The **Target** reads the level at **Gain 0**; in the \
        passband the Result sits Gain above or below it.

        The right labels are **fixed absolute dB**: the measurement sits \
        where its file puts it and stays there. When the level Auto-EQ works \
        to changes, it is the **Target** that moves up or down, and with \
        it the left axis's 0 dB line (see below); the measured series keep \
        their place and their reading. The Target shows the level of the \
        **correction you have**: after a run it moves when you run Auto-EQ \
        again or change the **Target level** — any other change (an Auto-EQ \
        option such as Cut only, the null guard, Max boost or cut, Smoothing \
        or Apply as; the Range, a crossover, the measurement) only makes the Auto-EQ panel say \
        the run is out of date. Before any run it sits at the level \
        Auto-EQ fits with Cut only off and its default options, so there the \
        Range, a crossover, the measurement and the target move it too, and the options do not. \
        Where Auto-EQ cannot set a level (it refuses), the measurement is \
        centred as before: the measured series still read exactly, but the \
        Target has no absolute level there: it is drawn as a shape on the \
        left (gain) axis and read in relative dB. See [[levels|Levels \
        between drivers]].

        ## Two scales, one line
        Each axis has its **own scale**, because the two answer different \
        questions: a filter moves a few dB either way, while a speaker's \
        level spans tens of dB. The **Filter** menu sets the left scale — \
        **±6**, **±12** (default), **±24** or **±48 dB**; each keeps that \
        much in view with a little room to spare. The **Level** menu sets \
        the right one: **Auto** (default) or a span of **30**, **60** or \
        **90 dB**. The two scales share **one line**: the left axis's **0 \
        dB** is the right axis's target level — the level Auto-EQ works to \
        — always exactly that level on the right axis. So when the level \
        moves (a run, the Target level), the line moves with the Target and \
        the whole left axis rides along, while the right labels and the \
        measured curves stay put. Zooming never moves the line; panning \
        moves both axes and every curve together.

        The colours say which scale is which: the left labels, their tick \
        marks and the shared line are in the **Filter's blue**, the right \
        labels in **light grey**, in their own strip at the right edge. \
        Each axis has **its own round values at its own step**: the left in \
        whole dB of gain (6 dB apart at ±12), the right in whole dB of \
        level, at a step that suits the span and the chart's height (5, 10 \
        or 20 dB, for example). The faint **grid lines follow the right \
        axis**, since most curves are read on it; the left axis has short \
        tick marks only. The shared line is labelled **0** on the left and \
        has no label of its own on the right: the target level is rarely a \
        round number, and the hover readout gives it exactly. While a \
        measurement is loaded every frequency chart leaves room for the \
        right strip, so the cursor line stays at one frequency on all of \
        them.

        Because the scales differ, **curves on different axes do not share \
        a dB step**: 3 dB on the Filter is not as tall as 3 dB on the \
        Measurement, and a Filter curve crossing a Result curve means \
        nothing. Read each curve on its own axis — the tick labels and the \
        hover readout are always exact.

        **Level Auto** fits the right axis to the measured curves shown in the \
        legend — Measurement, Result, the verification curves, the Target once \
        Auto-EQ has set a level, and a Reference of the same kind (a dBFS \
        Reference over an SPL measurement sits wherever the two chains' numbers \
        put it, so it is drawn but not fitted) — within the **Range**, with a \
        few dB of room. It looks at most 48 dB below the loudest point, \
        so a crossover's stopband runs off the bottom instead of \
        squashing the passband. It places the shared line so that both the level curves and the Filter's ±range stay in view, labels \
        included, and makes the level span taller where that needs it; \
        where both cannot fit without wasting most of the height, the \
        level curves win and the Filter range is cut at one edge. Auto \
        holds still while you work: nothing changes while the curves stay \
        in the frame and the Filter's ±range stays inside the plot, so a \
        Target level change of a few dB moves only the Target and the \
        line (a ±range label that would be cut at the edge is left out; \
        the hover readout is exact). When a curve leaves the frame — \
        a Gain move, a frequency pan — the level span grows and the shared \
        line stays put, so the Filter curve does not jump; when the \
        line would push the Filter's ±range off the plot (a large level \
        change), Auto fits afresh. With a fixed span (30, 60, 90 dB or \
        zoomed) the frame stays where it is until the line would leave the \
        plot; then the frame moves just far enough to keep it in, span \
        unchanged.

        **Zooming a scale by mouse:** scroll in the **left label strip** to \
        zoom the Filter scale, in the **right label strip** to zoom the \
        Level scale — the strip under the pointer picks the axis, the zoom \
        is about the shared line, and scrolling over the curves does \
        nothing, so a trackpad swipe across the plot never rescales it. Drag \
        either strip up or down to pan (both axes move together; the shared \
        line stops where its label would leave the plot). A zoomed scale \
        shows as **Custom** in its menu until you pick a preset again; \
        **double-click** a strip to reset its scale (Filter ±12, Level Auto). \
        Without a measurement there is only the left scale and no right \
        strip. None of this is saved in the project.

        ## Impulse
        The FIR in time (ms from the centre); **Linear** shows the waveform, \
        **dB** reveals low-level tails/ringing. Pick a **Window** (All, ±50 ms, \
        ±10 ms, ±2 ms) to inspect pre-/post-ringing — this is a time axis, and \
        the mouse zoom gestures above do not apply to it.

        ## Error
        Realized **minus** ideal — magnitude and phase error. The most direct \
        "did I hit the target?" view.

        ## Group delay
        Relative group delay (ms) of Filter vs Ideal — frequency-dependent \
        timing (the constant centering delay is removed).

        **Mask** hides phase/error/group-delay in the deep stopband (below \
        *Depth* dB under the peak) — that data is just noise. See \
        [[hover|Legend & hover readout]].""");

    /**
     * Covers the chart legend, the hover readout and the Readout menu. Nine series names are
     * listed, from Filter to Reference, and the same spellings appear in CHARTS and VERIFY_LOOP,
     * so a renamed series must change in all three. The closing rule is a conjunction: a value is
     * listed only when the series is both ticked in Readout and visible in the legend. For
     * example, a Result hidden in the legend shows no value even though Readout ticks it by
     * default. The only link is back to "charts", for the two level axes.
     */
    private static final Topic HOVER = new Topic("hover", "Legend & hover readout", """
        # Legend & hover readout

        ## Legend
        The coloured chips above each chart toggle a **curve** on/off — click \
        to show/hide. The list grows as series appear (Filter, Ideal, \
        Measurement, Correction, Target, Result, Verification, Verification \
        result, Reference).

        ## Hover readout
        Move the cursor over any frequency chart: a shared vertical line marks \
        that frequency on **all** frequency charts at once, with a colour-coded \
        readout (one value per series, with a dot where the line crosses each \
        curve). A gain (Filter, Ideal, Correction) reads in relative dB \
        (**+x.x dB**); a series on the right axis reads in the measurement \
        file's own level (**x.x dB SPL** or **x.x dBFS**) \
        — see [[charts|Charts]].

        ## The Readout menu
        The legend governs which **curves** are drawn; the **Readout** menu \
        (next to the Filter and Level menus) governs which **values** the hover \
        box lists — independently. It defaults to the design outputs \
        (**Filter / Result / Verification result**) and the **Reference**; tick \
        others in for the occasional case. A series shows a value only when it \
        is *both* ticked here *and* visible in the legend.""");

    /**
     * One Markdown list item per toolbar control, most pointing to the concept topic that explains
     * it. This makes the body a hub of six links: fir-taps, phase-modes, windows, centering,
     * design-check and expert. Numbers quoted here are literal. The output Gain range of ±40 dB
     * shares its figure with band gain in SELECTED_BAND, though they are different controls.
     * Optimization's Off / 2 / 4 passes is what the Design Check's "more taps or optimization
     * passes" advice refers to. The orange Normalize tint is described as the Design Check
     * headroom finding, a coupling EXPERT and DESIGN_CHECK also state.
     */
    private static final Topic SETTINGS_BAR = new Topic("settings-bar", "Settings bar", """
        # Settings bar

        The global design settings, across the top. Each change recomputes live.

        - **Sample rate** — match your DSP/playback chain. Changing it does \
        **not** move band frequencies (so you can A/B rates).
        - **Taps** — filter length; see [[fir-taps|FIR & taps]].
        - **Phase** — a continuous slider from Linear to Minimum; see [[phase-modes|Phase]].
        - **Window** — Auto or a specific window; see [[windows|Windows]].
        - **Centering** — Auto toggle + slider; see [[centering|Centering & latency]].
        - **Optimization** — Off / 2 / 4 passes. Iterative magnitude \
        correction after windowing — a tighter fit at more compute.
        - **Gain dB** — overall output level (±40 dB).
        - **Normalize** — one click sets gain so the filter peak hits \
        0 dBFS. The button tints **orange when the response rises above \
        0 dBFS** — a prompt to press it. It is the \
        [[design-check|Design Check]]'s headroom finding on the toolbar, and \
        goes quiet with it if you switch that off under [[expert|Expert settings]].""");

    /**
     * States the bank layout: eight banks of 16 bands, six user banks plus the Excess phase and
     * Auto-EQ target banks, so 8 × 16 = 128 band slots. PROJECTS repeats "the 8 banks" and
     * GETTING_STARTED the flat 16-band start, so those counts must change together. The quoted
     * nudge steps are a semitone per scroll tick on f and 0.05 on Q. Twelve ticks therefore move a
     * band one octave, for example 1 kHz to 2 kHz, and twenty ticks change Q by 1.0. Links go to
     * "auto-eq" and "selected-band".
     */
    private static final Topic BAND_CONSOLE = new Topic("band-console", "Band console & banks", """
        # Band console & banks

        The bottom dock is an **EQ fader bank**: a sidebar of banks and a \
        row of **16 fader strips**. Drag faders and the curves update live.

        The dock **collapses** with the **▾** beside "Band console" when you \
        want the charts full height, and the toolbar's **☰ Panel** hides the \
        left inspector the same way.

        ## Banks
        The design always has **8 banks**, each a set of 16 bands with its own \
        name and bypass:
        - **Bank 1–6** — free user banks.
        - **Excess phase** and **Auto-EQ** — *target* banks, filled by those tools.

        Click a bank chip to **edit** it; the checkbox **bypasses** it (a \
        bypassed bank contributes nothing); double-click to **rename**; \
        right-click to **reset** it. The app ships flat but ready: every user \
        bank holds 16 enabled peaks spread 32 Hz–18 kHz at Q ≈ 2 (a graphic \
        EQ), with only **Bank 1 active**.

        Low-pass and high-pass bands in Bank 1–6 are the speaker's crossover, \
        including a gentle subsonic or ultrasonic filter. \
        [[auto-eq|Auto-EQ]] reads them: it corrects up to and down their \
        slope, and sets its level where they let sound through. The \
        Excess phase and Auto-EQ banks, bypassed banks and switched-off \
        bands are not read.

        ## A fader strip
        The **type chip** (PK/LS/LP…) sets the band type; the **fader** is \
        adaptive — gain for peaks/shelves, frequency for pass filters, phase \
        for Phase-EQ (double-click resets it). Below are click-to-type **f** \
        and **Q** mini-fields — you can also **scroll** on them to nudge \
        (a semitone per tick on f, 0.05 on Q). Each strip ends in an **on/off \
        checkbox**: an off band keeps its settings and its place but \
        contributes nothing, which is the quick way to A/B one band. The \
        **±N** chip sets the gain faders' travel for the active bank. Fine-tune a \
        selected band in the [[selected-band|Selected-band inspector]].""");

    /**
     * Lists the inspector fields with their ranges: frequency 1 Hz to 32 kHz, gain ±40 dB, Q 0.1
     * to 50 and phase ±360°. The fixed 32 kHz cap lies below Nyquist only at rates above 64 kHz.
     * At 48 kHz Nyquist is 24 kHz, so a band typed at 30 kHz is accepted and left to the Design
     * Check, as the closing paragraph says. A sixth-octave stepper changes frequency by a factor
     * of 2^(1/6) ≈ 1.122, so 1000 Hz becomes about 1122 Hz. The ±360° range is repeated in
     * BAND_TYPES beside the fader's ±180°.
     */
    private static final Topic SELECTED_BAND = new Topic("selected-band", "Selected-band inspector", """
        # Selected-band inspector

        Select a strip in the console to fine-tune it here with exact numbers.

        - **Enabled** — the same flag as the strip's on/off checkbox: an off \
        band keeps its settings but contributes nothing to the filter.
        - **Type** — the band type (see [[band-types|Band types]]).
        - **Characteristic / Order** — the filter family and order, for \
        low/high-pass and linearize (see [[filter-families|Filter families]]).
        - **Frequency (Hz)** — 1 Hz … 32 kHz (the ⅙-octave steppers nudge it musically).
        - **Gain (dB)** — ±40; only for peak/shelf bands.
        - **Q** — 0.1 … 50; where the type/family uses it (see [[q-bands|Q & band width]]).
        - **Phase (°)** — ±360; for Phase-EQ bands.

        Typed values are **clamped to the limit on commit** (the field snaps \
        to the stored value); unparseable or non-finite input reverts. The \
        frequency cap is a fixed 32 kHz — it does not track the sample rate \
        (so switching rates never moves your bands; a band above Nyquist is \
        flagged by the [[design-check|Design Check]] instead).""");

    // ── Measuring & correcting ──────────────────────────────────────────────

    private static final Topic MEASUREMENT = new Topic("measurement", "Import measurement", """
        # Import measurement

        A measurement is a loaded **frequency-response trace** of your system \
        — level vs frequency, optionally phase. The level is **dB SPL** from a \
        microphone, or **dBFS** from a line-level chain (a cartridge and RIAA \
        stage measured with Measure's Spectrum analyzer, say); the file's \
        **Kind:** header line tells which, and a curve without one is acoustic. \
        Everything downstream is computed against it.

        - **Import** an **.frd** file (REW-style text: frequency, SPL and \
        optional phase per line, comment lines starting with * or #; decimal \
        comma and a BOM are tolerated). The panel shows the point count and \
        whether it carries phase.
        - **Display smoothing** (Off … 1/3 oct) is a view setting: the \
        **Measurement**, the predicted **Result** and the verification curves \
        are all drawn at the resolution you pick, so Result stays a like-for-like \
        prediction of the smoothed measurement rather than a smooth trace with \
        an unsmoothed filter added to it. It does **not** change what Auto-EQ \
        fits to — Auto-EQ has its own **Smoothing** — and it never changes the \
        filter or what you export.
        - **Target level (dB)** sets where the **Target** — the level Auto-EQ aims at \
        — sits against the measurement, relative to the level Auto-EQ fits by itself (0 dB). \
        +1 dB raises the Target and the left axis's 0 dB line 1 dB on the chart; the \
        measurement stays where its file puts it and the right labels do not move. It also \
        anchors Auto-EQ: the *next* run shifts the whole \
        correction by the same amount (enter +1 dB and the correction sits 1 dB \
        higher), and nothing else about its shape changes. A correction already on screen is \
        not re-derived until you run again. **↺** sets it back to 0 dB. While **Cut only** \
        is on the field is Cut only's and greyed out: it shows the \
        level in force — the one the Target is drawn at — and its tooltip says what the next run \
        sets it to (the Target moves there when you run); a run does not read what you typed \
        before. Turn Cut only off and the level the last Cut only run wrote is in force until you change it; \
        **Remove correction** sets it back to 0 together with that run's correction \
        (one undo step). A level you typed stays, and so does any level under an imported correction or \
        a run made without Cut only.
        - **Impedance guard:** an impedance (|Z|) trace is **refused** — Auto-EQ \
        needs a response measurement (acoustic or electrical). A file is an \
        impedance trace when it says so — a **.zma**, or a **Kind: impedance** \
        header line — never because its values look like ohms: a bass behind a \
        low-pass can. A file that does not say and only looks like ohms is taken \
        as a response, with a note telling you how to mark it if it is not. A \
        **Kind:** this version does not know is read as acoustic, and the app \
        says so. A file FIRDesign exported as a predicted **Result** is taken \
        too, with a note: it already carries a filter, so a correction built on \
        it corrects the correction (and as a Verification it verifies nothing) \
        — load it as the Reference instead.
        - **Reference (other driver)** — **Reference…** loads another driver's \
        curve (any **.frd**) and draws it on the right axis, to set this driver's \
        level against it. It is never used by Auto-EQ, the Design Check or the \
        level fit, it stays when you replace or remove the measurement, and it is \
        saved in the project. A Reference whose kind differs from the \
        measurement's (dBFS against dB SPL) is drawn, with a note that the levels \
        do not compare. See [[levels|Levels between drivers]].
        - **Export Result…** writes the predicted **Result** as an **.frd** at \
        the level the measurement file states — see [[export|Export]].

        Next: [[target|Target & house curve]], then [[auto-eq|Auto-EQ]]. No \
        measurement, but a FIR filter you already have? [[filter-import|Import \
        it]] and rebuild it instead.""");

    /**
     * Covers the target modes and the 0 dB point, with a worked slope. A −1 dB/oct tilt around 1
     * kHz gives +3 dB at 125 Hz, three octaves down, and −3 dB at 8 kHz, three octaves up, which
     * are the figures printed. The house-curve limits (bass boost 0 to 24 dB, treble cut −24 to 0
     * dB) and the default Max cut of 18 dB are literal text. The 18 dB also appears in AUTO_EQ's
     * Max boost / Max cut section. This body and AUTO_EQ cite each other by heading name
     * ("Speakers with a crossover", "External crossover"), so renaming a heading leaves a prose
     * reference stale.
     */
    private static final Topic TARGET = new Topic("target", "Target & house curve", """
        # Target & house curve

        The **target** is the response you want — what Auto-EQ aims the \
        speaker at.

        ## Modes
        - **Flat** — flat 0 dB; Auto-EQ flattens the response.
        - **Slope** — a straight tilt around 1 kHz (±6 dB/oct). A small \
        negative slope (≈ −0.5 to −1 dB/oct) is a common, warmer in-room target.
        - **Custom curve** — the house-curve builder (below).
        - **Imported** — use an external **.frd** as the target (phase \
        ignored). Choose where its 0 dB is (below).

        ## The 0 dB point
        Every target has a **0 dB point**. The chart's 0 line sits on it. \
        Anything the target adds — a bass boost, a treble cut, a tilt — is \
        measured from there.
        - **Flat** — 0 dB everywhere.
        - **Slope** — the 0 line is at **1 kHz**. A −1 dB/oct slope is \
        +3 dB at 125 Hz and −3 dB at 8 kHz. The level is fitted over \
        the whole band, with the slope taken into account.
        - **Custom curve** — the untouched part between the bass knee and \
        the treble knee is 0 dB. Example: a bass boost of +10 dB below a \
        70 Hz knee. The middle stays on the 0 line. The bass sits 10 dB \
        above it. Make the boost +15 dB and only the bass moves.
        - **Imported** — pick one: **0 dB at [1000] Hz** shifts the curve so \
        it reads 0 dB at that frequency. Use it for a curve at any level \
        — a measured speaker at 85 dB, say. **As in file** uses the \
        values exactly as written. Use it for a curve that is already \
        drawn around 0 dB, where its 0 is where it should be. If the file \
        never reads 0 dB (a measured speaker at 85 dB), it has no 0 dB \
        for the 0 line: the panel says so and suggests 0 dB at 1 kHz.

        Where the target is flat — Flat, the untouched part of a Custom \
        curve, the 0 dB stretches of a file used as written — Auto-EQ sets \
        its level there. See [[auto-eq|Auto-EQ]], "The level".

        ## House-curve builder (Custom curve)
        Two independent ends, each with a **level**, a **knee** (where it \
        starts deviating from flat), a **stop** (where it reaches full level), \
        and a **shape** (Rounded or Linear):
        - **Bass boost** (0 … 24 dB) — warmth / room gain at the bottom.
        - **Treble cut** (−24 … 0 dB) — tames the top.

        The **Preset** menu drops in ready-made designs (Harman room, B&K \
        1974, Gentle slope). A flat or gently-sloped target suits most \
        systems; a house curve is a matter of taste.

        ## External crossover
        Use this only for a crossover *outside* FIRDesign that you measured \
        through — a passive network, a filter in an amplifier, another DSP. \
        Tick it only if the measurement was taken **through** it; if it was \
        not, Auto-EQ would build that slope itself, only by cutting, and no \
        deeper than **Max cut** (18 dB by default) — beyond that the speaker \
        stays only Max cut down instead of falling away. That is not a \
        crossover: put it in the [[band-console|band console]] instead. Tick \
        **High-pass** and/or **Low-pass** and set its type (Butterworth, \
        Linkwitz-Riley, Bessel), order and frequency. The target then becomes \
        your house curve with that slope, and Auto-EQ corrects the speaker \
        toward it. Don't also put the same filter in the band console. If the \
        crossover *is* in the console, leave this off — Auto-EQ already reads \
        the console. The choices are textbook filters; a passive network only \
        approximates one. See [[auto-eq|Auto-EQ]], "Speakers with a crossover".

        ## On the chart
        The **Target** line shows this target. With a low-pass or high-pass \
        in the band console, or an external crossover, it also shows that \
        crossover's slope — the response the speaker should end up with. \
        See [[auto-eq|Auto-EQ]] for how the two are lined up.""");

    /**
     * The longest body. Its Apply-as section holds a shelf-corner conversion that checks out as
     * written: 10^(10/80) ≈ 1.33, 10^(12/80) ≈ 1.41 and 10^(18/80) ≈ 1.68. A −10 dB high shelf at
     * 173 Hz half-gain therefore has its corner at 173 ÷ 1.33 ≈ 130 Hz. Defaults stated here recur
     * in TARGET, Q_BANDS and EXPERT: Range Low 100 Hz, Max boost 6 dB, Max cut 18 dB, fitted Q 8,
     * 12 of 1 to 16 bands, and a −30 dB floor. The closing list of inputs that mark a run out of
     * date repeats the staleness rule in CHARTS and MEASUREMENT.
     */
    private static final Topic AUTO_EQ = new Topic("auto-eq", "Auto-EQ", """
        # Auto-EQ (magnitude)

        Auto-EQ computes the **magnitude correction** = target − (smoothed) \
        measurement, clamps it, and applies it. It needs a \
        [[measurement|measurement]] loaded.

        It is not the only way to fill that slot: [[filter-import|importing \
        an existing FIR filter]] puts that filter's magnitude there instead. The \
        two are **alternatives** — one correction, either source — and replacing \
        one with the other asks first.

        ## Range — Low / High
        The band it corrects within. The default **low 100 Hz** is deliberate: \
        below it, room modes are position-dependent and not reliably fixable \
        with one EQ. Below Low the whole correction fades out; above High your \
        house curve is held (with **Cut only**, never above 0 dB) — never an \
        external crossover, which the measurement already has. With a \
        crossover, Auto-EQ also stops at the floor (below); whichever limit is \
        narrower wins. Narrowing Range inside an external crossover's slope \
        leaves that part uncorrected: a High inside an external low-pass's \
        slope holds your house curve there, not the cut — the crossover line \
        at the top of this panel says so when it happens.

        ## The level
        Auto-EQ puts the target's **flat part** on the measurement's level \
        (see [[target|Target → The 0 dB point]]). A boost or a cut elsewhere \
        in the target is not averaged in, so it does not pull the rest \
        down. Example: a bass with a +10 dB boost below 70 Hz and Range Low \
        at 40 Hz. The level comes from just above 70 Hz up, where the target \
        is untouched. The boost then rises 10 dB above it, as far as \
        **Max boost** allows.

        The level is always taken over at least **an octave**. If the flat \
        part inside the band is shorter, the octave around it is used, and \
        the target is taken into account there. So the level depends a \
        little on where the knee sits. A knee close to the top of the \
        driver's band leaves little untouched band, and the level then \
        follows the boost by up to about 3 dB (a +15 dB boost, the knee less \
        than a third of an octave below the top, a Linear shape; about half \
        that with Rounded). With the knee an octave or more below the top it \
        barely moves.

        A Slope target, or a file set to read 0 dB at a frequency, has a 0 \
        dB **point**, not a flat part: the level is fitted over the whole \
        band, with the shape taken into account. When the flat part misses \
        the band altogether — a sub that sits entirely in the boost, a \
        tweeter entirely in the treble cut — the level also comes from the \
        whole band, and the line at the top of this panel says so. A house \
        curve whose bass and treble ends overlap has no untouched part; the \
        panel says that too.

        With **Cut only** on, the level comes from the measurement's lowest \
        point instead (see below), and Cut only never boosts. A boost in the \
        target is then made by lowering everything else, and the panel says \
        by how much: "Cut only never boosts: the +10 dB in the target is made \
        by lowering everything else by 0.7 dB — turn Cut only off to boost \
        instead." The two numbers differ: the lowering is what the boost \
        costs on your measurement. A bass that already rises in the room \
        needs little extra; one that falls off where the boost is needs much \
        more.

        The Target line shows the level of the **correction you have**. It \
        moves when you run Auto-EQ or change the **Target level**, not when you \
        change an option here — Cut only, the null guard, Max boost or cut, \
        Smoothing, Apply as: the panel shows the run is out of date, and the \
        next run applies them. With no run in force (nothing run yet, an \
        imported filter, or after **Remove correction**) it sits at the \
        level Auto-EQ fits with Cut only off and the default options; the Range, a crossover, the measurement \
        and the target do move it, since they change what is being designed.

        ## Speakers with a crossover
        A woofer, a midrange or a tweeter in a multi-way speaker should not be \
        flat everywhere. It should follow your target where it plays, then \
        fall off along its crossover. Auto-EQ does this, and counts the \
        crossover once.

        **Which one?** Building the crossover in FIRDesign → the [[band-console|band \
        console]]. A crossover somewhere else that you measured through → \
        [[target|Target → External crossover]]. Never both.

        **Crossover in FIRDesign.** Put the low-pass or high-pass in the [[band-console|band \
        console]] — for example a Linkwitz-Riley 8th-order low-pass at 2 kHz. \
        Measure the driver *without* that filter. Run Auto-EQ. It finds the \
        filter itself (the line at the top of this panel names what it \
        found) and corrects the driver toward your target up to the \
        crossover and on down the slope. The result follows your target, \
        then the slope you designed, as closely as cutting allows. Off the \
        passband Auto-EQ may boost up to **Max boost** just outside it, \
        fading to no boost over a third of an octave; further down the \
        slope it only cuts — and with **Cut only** it never boosts anywhere. \
        Where the driver already falls faster than the slope, the result does \
        too.

        **Crossover somewhere else.** Your speaker may already have one: passive, \
        analog, or another DSP. Example: a garage PA whose \
        bass box has a 250 Hz low-pass in its amplifier. Measure *through* that \
        crossover, then set it under [[target|Target → External crossover]]. \
        The target becomes your house curve with that slope. If the bass rises \
        10 dB toward 300 Hz, Auto-EQ pulls the slope down toward an ideal \
        250 Hz crossover — as far as **Max cut** allows. Keep the correction in FIRDesign's filter, or use \
        **Apply as: Bands** and type the bands into the other device by \
        hand — every band, including the **shelf** at the start of the list, \
        which holds the cut beyond the crossover. Use one or the other, \
        never both: the bands are also part of FIRDesign's filter while the \
        Auto-EQ bank is on. The other device needs shelf filters as well as peaks.

        **The floor.** Far down the slope the driver is so quiet that its \
        measurement is mostly noise and break-up. Auto-EQ stops following it \
        where the crossover is 30 dB down. With a crossover in FIRDesign the \
        correction then fades out — that crossover keeps falling, so nothing \
        comes back. With an external one it **keeps its last cut** to the end \
        of the spectrum, so the real slope cannot spring back; if the \
        measurement ends before the floor, the cut is kept from where the \
        measurement ends. You can move the floor under [[expert|Expert \
        settings]].

        **What you see.** The **Target** line includes the crossover, drawn \
        exactly as set (not smoothed). Measurement, Target and the predicted \
        Result share one level where the speaker plays, so after a run they \
        lie on top of each other wherever the correction is not held back by \
        Max boost or Max cut. Your own EQ bands and the output gain show as a difference \
        — that is what they do.

        **Common mistakes.** Measuring through FIRDesign's own crossover and \
        also keeping it in the console: the slope is counted twice, and the \
        app cannot tell. Setting the same crossover in the console and as an \
        external crossover: the [[design-check|Design Check]] warns. Setting a \
        crossover under Target to *make* one: it isn't built into the filter, \
        so the stopband stops at Max cut. A Range — or a measurement — that \
        misses the band the speaker plays in, or two filters that never let \
        the full level through: Auto-EQ stops and tells you what to change.

        ## Max boost / Max cut
        How much it may add or remove. Defaults are asymmetric — **boost 6 dB, \
        cut 18 dB** — because boosting costs headroom and can excite \
        resonances, while cutting is safe. See **Cut only**.

        ## Don't boost acoustic nulls
        **On by default.** Where the measurement dips deeply with a shoulder on \
        **both** sides, the dip is a cancellation — direct sound arriving with \
        a reflection out of phase. Boosting it lifts the direct sound and the \
        reflection together and they go on cancelling, so the boost buys \
        nothing and costs real headroom. A dip with a shoulder on one side \
        only — a driver rolling off, a band edge — is not a null and is \
        corrected as usual.

        Where it engages, the correction **runs straight across** the region, \
        between its own values either side. It does not carve a hole there \
        and it does not jump to zero: the curve simply stops chasing the dip. \
        Those stretches are **shaded on the magnitude chart**, so you can \
        always see where it acted, and the [[design-check|Design Check]] \
        lists them with their depths.

        **Null depth (dB)** is how deep a dip must be, measured against the \
        shallower of its two shoulders, before this happens; the effect \
        fades in from 60% of it. Raise it to act only on the deepest \
        cancellations, lower it to stand back more readily. Untick the box \
        to follow every dip — the Design Check still warns when a boost \
        sits in one.

        Cuts are never affected. Removing energy from a room mode works: \
        the mode's field is genuinely there.

        With **Cut only** on, the shaded regions are also left out when Cut \
        only looks for the level to set: a null the guard will not fill must \
        not decide how far everything else is cut. See **Cut only** below.

        ## Apply as — Curve vs Bands
        - **Curve** (most accurate) — a continuous correction curve \
        threaded into the FIR. Use it when the result stays in FIRDesign / \
        is exported as an FIR. Shows a **Smoothing** slider (its own, \
        separate from display smoothing — it *does* affect the result).
        - **Bands** — fits the correction into discrete **PEQ bands**, as \
        many as the **Bands** slider says (1 … 16, default 12) — it replaces \
        the Smoothing slider in this mode and is the most consequential control \
        in it: too few and the fit is coarse, too many and it chases detail \
        the measurement may not support. Use it to recreate the EQ on a \
        parametric DSP (miniDSP etc.). It is an approximation; the \
        auto-fit Q is \
        capped at 8 (see [[q-bands|Q & band width]]). With an \
        [[target|external crossover]] the fit starts with a **shelf** \
        (high shelf past a low-pass, low shelf past a high-pass) that \
        holds the cut beyond the crossover, where peaks would return to \
        0 dB; it \
        counts as one of the bands. Copying it to another device: its \
        **frequency** is the shelf's half-gain point (the RBJ "cookbook" \
        convention), and its **Q 0.71** is the same shelf as **slope S = 1** \
        (12 dB/octave) on a device that asks for a slope instead. If your EQ \
        means a shelf's **corner** — where the shelf begins — rather than its \
        midpoint, convert: this shelf's two corners (the natural frequencies \
        of its poles and zeros) sit at the half-gain frequency divided and \
        multiplied by 10^(|gain| / 80) — a factor of 1.33 for 10 dB, 1.41 for \
        12 dB, 1.68 for 18 dB. A high shelf begins at half-gain ÷ that factor, \
        a low shelf at half-gain × it: a −10 dB high shelf at 173 Hz is \
        entered as a corner of 130 Hz (it is −2.6 dB there).

        ## Cut only (never boost)
        On by default: shifts the reference so dips are filled by **cutting \
        around them**, never boosting within the Range. The safe "never boost" \
        approach — leave on unless you specifically want to lift a deficient \
        region. The correction **curve** never boosts anywhere — not within the \
        Range, not where it holds your target's shape beyond it, with or \
        without a crossover. **Apply as: Bands** only approximates that curve: \
        the fitted bands may include a positive band that a neighbour — often \
        the shelf — offsets. Copy them all together; their sum is what counts, \
        never one band on its own. It never changes the output **Gain**: it \
        decides only where the correction's level sits. (It was called Autogain \
        before 1.4.0.)

        Cut only sets the level at the measurement's **lowest point** against \
        the target within the fit band — the Range, or with a crossover the \
        part of it the crossover passes — and cuts everything else down to it. \
        With **Don't boost acoustic nulls** on, the shaded null regions are \
        skipped in that search: the guard has already declined to fill them, \
        and a level set on one would cut everything else by the null's depth \
        for nothing. If the guard covers the whole fit band, the lowest point \
        is taken anyway and the [[design-check|Design Check]] says so.

        Where reaching the Target from that level needs more cut than \
        **Max cut**, the correction stops at Max cut and the Result stays above \
        the Target there; the Design Check warns with the cut needed, the band, and \
        the frequency the level was set at. The warning appears only while \
        the correction in force is that Cut only run's — change a setting it \
        was made from and it goes until you run again. When the level is set \
        at the top or bottom of the Range, or where the measurement ends or \
        starts, it is sitting on the driver's roll-off: lower **Range High** \
        (or raise **Range Low**) to where it still plays at full level. When \
        it is set on the flank of a null the guard leaves unfilled, or inside \
        the band, the usual causes are a measurement dominated by the room, \
        whose modes stand far above its lowest point — shorten the window or \
        measure closer — or, with no crossover declared, a driver measured \
        through one nobody told FIRDesign about; set it in the band console \
        or under [[target|Target → External crossover]].

        Below **Range Low** nothing is corrected, by design — the correction \
        fades out a third of an octave below it. A room mode down there stays \
        as loud as it was, however far above the Target it stands; lower \
        Range Low to include it.

        Press **Auto-EQ (magnitude)** to run; **Use / Remove correction** to \
        A/B or clear it (Remove also sets the target level its Cut only run wrote back to 0 — \
        see [[measurement|Measurement]]). Nothing re-runs by itself: change an \
        input after a run — the range, the limits, the smoothing, the target level, the \
        target, Cut only, the null guard, Apply as, the band count, the \
        measurement, a low-pass or high-pass in Bank 1–6, the external \
        crossover, or — while there is a crossover — the sample rate and \
        the crossover floor; in Bands mode also the fitted max Q — and the \
        fit summary turns amber and reads "settings changed, re-run to \
        apply". What is on screen stays the last run's until you press the \
        button again. Then clean up phase with [[excess-phase|Excess phase]].""");

    /**
     * Help for importing an existing filter, including the resolution worked example. A file is
     * usable from 2 × rate ÷ taps, so 2 × 96000 ÷ 16384 ≈ 11.7 Hz and 2 × 96000 ÷ 512 = 375 Hz,
     * with a 10 Hz floor and a third-of-an-octave fade to 0 dB below. The wrong-rate warning also
     * checks out: reading a 96 kHz file as 88.2 kHz scales every frequency by 88.2 ÷ 96 ≈ 0.919,
     * about 8% low. Limits quoted here — 64 MiB, 8 kHz, 96 points per octave, the 6 dB and 10 dB
     * thresholds — are not tied to any constant in this class.
     */
    private static final Topic FILTER_IMPORT = new Topic("filter-import", "Import filter", """
        # Import an existing FIR filter

        Open a FIR filter you already have — a text coefficient file, the shape \
        rePhase and most designers write, or a **WAV** impulse — and **rebuild it \
        here**. The point is not to convert a file: the import reads the filter's \
        **magnitude** and puts it in the correction slot, and everything the old file \
        baked in comes back to you as a decision.

        ## What comes back to you
        - **The amplitude, frequency by frequency.** The imported curve is an ordinary \
        magnitude correction — the **Correction** series on the charts — so the band \
        faders sit on top of it and shape it exactly as they shape an Auto-EQ curve: \
        a problem at one frequency is fixed by dragging a band there. \
        → [[band-console|Band console & banks]]
        - **Level.** The curve keeps the file's own dB (below), so it is the *output* \
        level that is yours to set again — with **Gain dB** / **Normalize**; the export \
        dialog warns about clipping as usual.
        - **Phase linearity.** The **Phase** slider is a continuous linear ↔ minimum \
        axis, not a property of the file. → [[phase-modes|Phase]]
        - **Centering, and with it pre-ringing.** → [[centering|Centering & latency]]
        - **Taps** — latency, and how far down the filter can act. → [[fir-taps|FIR & taps]]
        - **Window** — ringing against stopband depth. → [[windows|Windows]]
        - **Sample rate** — one of the list, not the headline. The curve is \
        frequencies in Hz and carries no rate of its own, so a filter made at 96 kHz \
        is redesigned at 88.2 kHz by setting the project there and changing nothing \
        else.

        **Magnitude only.** Phase is not imported; the rebuilt filter's phase is \
        whatever you design here.

        ## Opening a file
        **Import filter…** opens a file chooser, reads the file, and then shows what \
        it found. Nothing is applied until you press **Import**.

        - **Pick the sample rate. It is not guessed.** A coefficient file carries no \
        rate, and a wrong one leaves no trace on screen: read a 96 kHz filter as \
        88.2 kHz and every frequency lands about 8% low, on a curve that still looks \
        like a filter. So the menu starts empty and **Import** stays disabled until \
        you choose. A **WAV** states its own rate in its header, so there the menu \
        starts on it; change it only if you know the header is wrong, and a note says \
        how far that moves every frequency.
        - **Resolution** (points/octave, default 96) and **Smoothing** (default off — \
        raw is the truthful reading of a file you did not make).
        - **The layouts it reads:** one coefficient per line, an `index value` pair per \
        line, or a flat list of numbers. Remarks (`#`, `*`, `;`, `//`, `%`, `!`) and \
        an unmarked header are skipped and counted. The whole file is classified \
        under one rule and the summary says which won; a ragged file, or one that is \
        plainly a frequency/value **curve** rather than coefficients, is refused \
        rather than half-read.
        - **WAV files** in 32-bit float or 16-, 24- or 32-bit integer PCM. A file \
        with more than one channel gets a **Channel** menu, starting on channel 1, \
        and a note says whether the channels carry the same filter (a stereo export \
        of one filter) or different ones — then pick the one you mean; only that \
        channel is imported, and the panel names it. The summary names the encoding. \
        A **64-bit float** WAV, an 8-bit or a compressed one, 24-bit samples padded \
        into 4-byte slots, or an RF64 file is **refused by name**, never half-read: \
        export the filter again as 32-bit float or 16/24-bit PCM WAV. A header rate \
        below 8 kHz is refused as no audio filter's. Integer PCM rounds every tap \
        to its grid; float keeps every tap exactly.
        - **Files over 64 MiB are refused** before they are read — far more than the \
        longest filter the analysis can use. If the curve would come out empty \
        (nothing between the usable low end and the file's Nyquist), **Import** \
        stays disabled and a note says why.
        - The summary reports the tap count and layout, whether the impulse is \
        **symmetric** and where its peak sits — so: linear or minimum phase, and how \
        much pre-response the original carried — the usable band, and the dB range.
        - Notes appear where they matter: when this project's taps resolve materially \
        coarser than the original's, when the file's own Nyquist sits below the \
        project's (there is no information above it, and the last value is held \
        flat), when the curve reaches past the largest Filter scale preset (±48 dB) \
        at either end, and — a warning only, never a refusal — when the numbers do \
        not look like an impulse response at all.

        ## Level: the file's own dB, kept
        The curve is **not shifted**. It carries the dB the file itself holds, so \
        **0 dB on the curve means the filter does nothing there** — which is what \
        makes an import readable against unity, and what keeps several legs of one \
        multi-way set comparable when each leg is imported separately: the levels \
        *between* the files are the level matching.

        The summary and the panel therefore report the file's real range: a \
        full-range room EQ reads something like **−12.5 … 7.4 dB**, where the top \
        of that range is the file's largest boost and not a ceiling at 0 dB.

        Output level is a different question, and it has its own control. **Normalize** sets the \
        output gain so the whole realized filter — bands, correction and all — \
        peaks at 0 dBFS, and **Gain dB** sets it by hand; the \
        [[design-check|Design Check]] and the export dialog warn if the total goes \
        over. Use those, not the curve, to decide how loud it plays.

        ## How low the file can speak
        A filter can express nothing finer than its own resolution — **2 × sample \
        rate ÷ taps**, the figure the status bar shows for this project. Below that \
        the analysis has only zero padding to work with, and zero padding invents a \
        smooth, convincing low end. So the imported curve carries data from the \
        file's own resolution upwards (never lower than 10 Hz), and **fades to 0 dB** \
        across the third of an octave beneath it, holding 0 dB from there down. A \
        16384-tap 96 kHz filter is usable from 11.7 Hz, which costs nothing; a 512-tap \
        one from 375 Hz, which is that file's real limitation — shown, rather than filled in.

        ## Import or Auto-EQ — one slot, either source
        Both fill the same magnitude correction, so they are **alternatives**. Import \
        is how you start from a correction you already have, when there is no fresh \
        measurement; if you are going to measure anyway, \
        [[auto-eq|Auto-EQ]] against your own measurement is the better starting \
        point. Replacing one with the other asks first — including when an Auto-EQ \
        run in **Bands** mode has left its work in a bank rather than in the curve.

        **Use imported filter** and **Remove** live in the Import filter section: \
        the on/off control always sits with the tool that owns the curve. \
        Auto-EQ's own settings — max boost/cut, Cut only, the null guard — never \
        apply to an imported curve, since there was no run for them to govern, so \
        the [[design-check|Design Check]] reports no clamp and no guard action \
        against one. Two checks still read the curve itself, because what they say \
        is true of a correction whatever put it there: the **narrow boost** \
        warning, on more than 6 dB of boost inside a third of an octave, and the \
        **acoustic null** warning, on a hard boost where the measurement has a deep \
        cancellation. Both phrase their advice for the file — a band placed over \
        the curve, or a re-import with more smoothing — and neither points you at \
        a control with no run behind it. The depth the second one judges a null \
        by is the stock 10 dB, not your **Null depth**: that setting belongs to \
        the guard, and no guard ran here. What the check says about the realized filter — \
        pre-ringing, clipping, a correction the taps cannot render — is unchanged.

        The curve and where it came from are saved with the project. \
        → [[projects|Projects]]""");

    /**
     * Explains excess-phase correction and its three reliability verdicts, OK, Partial and
     * Hopeless, which the text names as chip labels shown after a run. It is the only body in the
     * correcting section with no [[...]] links. GETTING_STARTED, CENTERING, THREE_CHANNELS,
     * AUTO_EQ and GLOSSARY all link into it through the id "excess-phase", so that id must stay as
     * written. The Range advice, Low at or above 100 Hz, matches AUTO_EQ's default Range Low of
     * 100 Hz; the two figures agree only in prose.
     */
    private static final Topic EXCESS_PHASE = new Topic("excess-phase", "Excess phase", """
        # Excess phase

        The phase counterpart to Auto-EQ — and the most conceptual tool, so read this once.

        ## What it does (and doesn't)
        Every speaker has a **minimum phase** that inevitably accompanies its \
        magnitude. On top of that sits **excess phase** — extra delay from \
        **crossovers, driver behaviour and bulk time delay**. This tool removes \
        **only the excess**: the corrected phase **settles to the magnitude's \
        minimum phase, not to flat**. A single near-minimum-phase driver \
        therefore shows little or no change — there's nothing excess to \
        remove. (Forcing phase fully flat is a different, more aggressive \
        thing, with heavy latency/pre-ringing — not what this is.)

        ## Settings
        - **Range** — where it acts. Keep **Low at/above 100 Hz**: phase \
        correction lower down causes large pre-ringing.
        - **Max correction (°)** — caps how aggressive it gets.
        - **Max group delay (ms)** — rate-limits the phase slope (a steep \
        correction = a long, high-latency filter). The limit doing its job \
        is normal.
        - **Apply as** — Curve (in-app/FIR) or Bands (fitted phase-EQ \
        bands for export), like Auto-EQ.

        ## The reliability verdict
        Correction is **always gated by per-frequency reliability** (a \
        phase-coherence weight): it corrects only where the measured phase \
        is trustworthy, never chasing noise. After a run a chip reports: \
        **OK** (reliable across the range), **Partial** (only part was \
        trustworthy — corrected there), or **Hopeless** (too noisy — no \
        correction; re-measure with better phase). The run button needs a \
        measurement **with phase data**.""");

    /**
     * Describes the re-measure round trip and the two verification series, named with their
     * colours: teal Verification and gold Verification result. Those colour words are prose and do
     * not follow any change of palette. The round trip is one bold arrow chain on a single logical
     * line. Verification result is defined as the verification plus only the edits made after
     * loading it. With a +2 dB peak added afterwards, it reads the measured curve plus that peak
     * and ignores the earlier EQ. The closing paragraph separates Verification from Reference and
     * links to "levels".
     */
    private static final Topic VERIFY_LOOP = new Topic("verify-loop", "The verify loop", """
        # The verify loop

        Prove the correction actually worked by re-measuring the corrected system.

        ## The round-trip
        **Measure → correct → export to your DSP → re-measure the corrected \
        system → load that as a Verification** (the "Add verification…" \
        control in the Measurement panel).

        ## What you see
        - **Verification** (teal) — the actual after-correction \
        measurement. Compare it to the predicted **Result** to see whether \
        reality matched the design.
        - **Verification result** (gold) — a delta-prediction: the \
        verification **plus only the edits you make after loading it**. \
        So you can keep fine-tuning *from the verified baseline* without \
        double-correcting — any further EQ is previewed on top of the real \
        measured result.

        Your original measurement and EQ stay put; verification keeps the EQ \
        and overlays reality on top. If the measured result differs a lot from \
        the prediction, that's a diagnostic signal (room/DSP/mic), worth \
        investigating rather than EQ-ing away.

        A Verification is **this** speaker re-measured; the **Reference** is \
        another driver, loaded to match levels against — see [[levels|Levels \
        between drivers]].""");

    /**
     * Workflow text for matching two drivers' levels through a Reference, in two headed workflows
     * followed by matching and timing advice. The timing rule is a subtraction: if one project
     * reports 4096 samples of latency and the other 2048, the second leg gets 2048 samples of
     * delay, about 42.7 ms at 48 kHz. Three statements here are repeated elsewhere and must stay
     * consistent. The Reference being ignored by Auto-EQ, the Design Check and the level fit is
     * repeated in MEASUREMENT. The snapshot rule is repeated in PROJECTS. Links go to "charts" and
     * "verify-loop".
     */
    private static final Topic LEVELS = new Topic("levels", "Levels between drivers", """
        # Levels between drivers

        The magnitude chart's right axis is the level the measurement file \
        states, and the **Result** there is where this driver will play \
        (see [[charts|Charts]]). Load the other driver's curve as the \
        **Reference** (Measurement panel → **Reference…**) and you can set \
        this driver's level against it through the crossover region.

        ## Workflow (a): all in FIRDesign and CamillaDSP
        1. Finish the top's project. **Export Result…** (Measurement panel) \
        writes `top_result.frd` — the top's measurement plus its filter, at \
        the measurement file's own level.
        2. In the bass project, **Reference…** → that file.
        3. Match the two through the crossover region (below).

        Better still: re-measure the top **through CamillaDSP**, with its \
        filter running, and load that measurement as the Reference — \
        measured beats predicted.

        ## Workflow (b): external filter and EQ
        When the crossover and EQ live outside FIRDesign (an external \
        crossover, an amplifier's DSP), measure the top in Measure **through \
        the external chain** and load that export as the Reference.

        ## Making the levels comparable
        Both curves must come from the **same mic, same interface gain, same \
        distance** (and the same manual level offset in Measure's export). \
        Then they compare even uncalibrated: the absolute number may be off, \
        the difference between the two is not.

        ## Matching
        - **Lower the louder driver.** Turning **Gain** down on the louder \
        one is always safe; turning it up on a cut-only design clips, and \
        **Normalize** pulls it back.
        - If the **top** is the louder one, lower the **top's** Gain in its \
        own project and export its Result again: the Reference is a \
        **snapshot** embedded in this project, not a link, and does not \
        follow the top's project.
        - **Don't Normalize after matching** — Normalize resets Gain to the \
        peak rule and undoes the match. If you need headroom, take it in \
        the DSP's own gain for both drivers instead.

        ## Timing between the legs
        The exported Result's phase has **this project's FIR latency \
        removed**, and the file's header states it. With **Auto** centering \
        each project picks its own latency, so the two legs differ: add the \
        **difference** as a delay on the leg with less latency, unless your \
        DSP equalises it. Summing two Results (in VituixCAD, say) also needs \
        both source measurements to share **one timing reference**.

        The Reference is **never used** by Auto-EQ, the Design Check or the \
        level fit — it is drawn and read, nothing else. A \
        [[verify-loop|Verification]] is something else: **this** speaker \
        re-measured after correction.""");

    // ── Quality & output ────────────────────────────────────────────────────

    private static final Topic DESIGN_CHECK = new Topic("design-check", "Design Check", """
        # Design Check

        A live badge that re-checks the design on every change. **✓ OK** \
        (green) means no warnings or criticals (info notes are fine). \
        Otherwise it shows **⚠ N**; click it for the details, grouped \
        Critical / Warnings / Info, each with a one-line fix.

        Findings are **graded by audibility** — a deviation buried far below \
        the loudest content is downgraded (with a note like "≈45 dB below \
        peak, likely inaudible").

        ## Critical means true, not merely likely
        **Critical** is kept for what is true of the filter itself. Anything \
        that depends on *your* material is a **warning**, however large the \
        number — the app knows the filter, never the signal you send through it.

        That is why **Output exceeds 0 dBFS** is a warning. It reports what was \
        measured: how far the response rises above full scale, at what frequency, \
        and over roughly what bandwidth. The conclusion stays where it belongs — \
        a full-scale signal *in that band* would exceed 0 dBFS; material that \
        never comes near full scale there would not, and a floating-point chain \
        does not clip in the filter at all, only where it converts to integer. \
        So a boosting design shows an amber **⚠**, not a red one.

        The premise becomes a fact in the [[export|Export]] dialog. Written to \
        16- or 24-bit integer, coefficients past full scale genuinely do not fit \
        and the file comes back distorted — **that** finding is the critical one, \
        and no setting turns it off.

        ## What it watches
        - **Output exceeds 0 dBFS** — how far the response rises past full \
        scale, where, and how wide the rise is. **Normalize**, or keep the \
        headroom in the source or the player. Switch it off under \
        [[expert|Expert settings]] if you keep headroom deliberately.
        - **Pre-ringing** — energy before the impulse; move the \
        [[phase-modes|phase]] toward minimum, or use gentler low crossovers. \
        A brick-wall's pre-ringing is its own: the slider does not reach it, \
        a gentler family does.
        - **Narrow high-gain boost / boosting into an acoustic null** — ringing or \
        unfillable cancellations; widen, lower, or treat acoustically.
        - **Band above Nyquist** — raise the sample rate or lower the band.
        - **Response / phase misses the target** — more taps or optimization passes.
        - **High latency**, **stopband floor limited** — taps/window trade-offs.
        - **Brick-wall edge wider than it looks** — at this tap count the \
        window smears the brick-wall's cut over more than a sixth of an \
        octave either side; the finding names the tap count that fits it, \
        or a gentler family does the job.
        - **Measurement looks noisy / phase unreliable** — gate the measurement in REW.
        - **Correction clamped at max boost/cut**, **Auto-EQ range beyond the \
        measurement**, **phase clamped** — raise the limit, narrow the range, or \
        accept the limit.
        - **Crossover counted twice** — the same low-pass (or high-pass) is in the \
        band console and set as an [[target|external crossover]], within a third \
        of an octave: Auto-EQ would count its slope twice. Keep the one that is \
        real — the console band if the filter is in FIRDesign, the external one \
        if it is outside.
        - **Cut only needs more cut than Max cut** — after a Cut only run, \
        reaching the Target from the level Cut only set needs more cut \
        somewhere in the fit band than **Max cut** allows; the finding names \
        the cut needed, Max cut, the band and where the level was set. \
        Set at a Range edge or the end of the data, it is on the driver's \
        roll-off — lower Range High or raise Range Low. Set on a guarded \
        null's flank or inside the band: shorten the window or measure \
        closer if the room dominates, and — when no crossover is declared \
        — set the one the driver plays behind in the band console or under \
        [[target|External crossover]]. A **Correction clamped at max \
        cut** stretch that lies wholly within its band is not listed \
        again; clamps elsewhere still are. **Cut only anchored inside a \
        guarded null** (a note) — the null guard covered the whole fit \
        band, so Cut only set its level on a guarded dip after all.""");

    /**
     * Lists five expert settings with their defaults: centering tolerance 1.0 dB, steep order 4,
     * fitted max Q 8, crossover floor −30 dB, and headroom check on. Other bodies rely on these
     * numbers. CENTERING defers its balance here, WINDOWS its threshold, Q_BANDS and AUTO_EQ the Q
     * cap, and AUTO_EQ the −30 dB floor, so a changed default must be edited here and in each of
     * them. The headroom paragraph draws the same line as DESIGN_CHECK and EXPORT: only the
     * signal-dependent warning can be silenced, not the export dialog's integer-clipping one.
     */
    private static final Topic EXPERT = new Topic("expert", "Expert settings", """
        # Expert settings

        Advanced overrides for the automatic tools, and for what the \
        [[design-check|Design Check]] reports — **the defaults suit most designs**. \
        They are per-project and undoable; **Reset to defaults** restores them.

        - **Auto-centering tolerance (dB)** (default 1.0) — the latency↔fidelity \
        balance of [[centering|auto-centering]]. Lower = the realized magnitude \
        tracks the ideal more tightly, at the cost of more latency.
        - **Auto-window steep order** (default 4) — a low/high-pass at this \
        order or steeper gets the strong Blackman [[windows|window]]; gentler \
        ones get Hann. Lower it to apply Blackman more readily.
        - **Auto-EQ max Q (fitted)** (default 8) — caps how narrow an \
        [[auto-eq|Auto-EQ]]-fitted band may be (manual bands can still go to 50). \
        Raise for sharper auto-correction, lower to keep it broad.
        - **Auto-EQ crossover floor (dB)** (default −30) — how far down a \
        crossover's slope [[auto-eq|Auto-EQ]] keeps correcting. Lower it to go \
        deeper; raise it to stop sooner where the measurement gets noisy. It does \
        nothing when there is no crossover.
        - **Check output headroom** (default on) — whether the [[design-check|Design \
        Check]] reports a response that rises above 0 dBFS. Turn it off if you keep \
        that headroom in the source or the player on purpose. It silences that \
        finding and the orange tint on **Normalize**, which says the same thing on \
        the toolbar, and nothing else: the [[export|Export]] dialog's \
        integer-clipping warning describes the file being written rather than your \
        signal, so it is not a preference and stays.""");

    /**
     * Export help in two parts: the impulse formats, then the Export Result .frd. The format
     * limits stated here are WAV at 32-bit float or 16/24-bit integer, and Raw at 32- or 64-bit
     * float. FILTER_IMPORT's refusal of 64-bit float WAV is consistent with this list, which
     * offers 64-bit float only for Raw. The backticked <measurement>_result.frd stays literal
     * inside Markdown code; LEVELS shows it as top_result.frd for a measurement named top. Both
     * trial-lock remarks link to "editions", as PROJECTS also does.
     */
    private static final Topic EXPORT = new Topic("export", "Export", """
        # Export the impulse

        **Export** writes the realized FIR impulse (the filter taps) — \
        exactly as designed, no extra normalization. Opens once a result \
        exists.

        - **Format** — **WAV** (sample rate embedded), **Raw** (headerless \
        little-endian floats — tell the target the rate yourself), \
        **Text (rePhase)** (one coefficient per line, mono).
        - **Bit depth** — WAV: 32-bit float (no clipping), 16/24-bit \
        integer (clip at 0 dBFS, so Normalize first). Raw: 32- or 64-bit float.
        - **Channels** — Mono or Stereo (the same filter on both).
        - **Sample rate** — taken from the project (shown, not editable).

        The dialog lists what each choice costs. An integer format asked to hold \
        coefficients past full scale is flagged **critical**: unlike the \
        [[design-check|Design Check]]'s headroom warning, which depends on the \
        signal you play, this one is about the file being written — those samples \
        do not fit, so it comes back distorted. **Normalize** first, or export \
        32-bit float. A design that somehow contains non-finite samples is refused \
        rather than written corrupt. Saving and exporting are disabled in the trial \
        (see [[editions|Trial & activation]]).

        ## Export Result
        **Export Result…** in the Measurement panel writes the predicted \
        **Result** as an **.frd** (`<measurement>_result.frd`): the measurement plus \
        the realized filter, gain included, on the measurement's own frequencies — \
        at the level the measurement file states, with nothing added. It is not \
        smoothed (display smoothing is a view setting) and stops at half the sample \
        rate. The file's **Kind:** is the measurement's own.

        With a measurement that has phase, the third column is the measured phase \
        plus the filter's, with the **FIR latency removed**; the header states that \
        latency in samples and milliseconds — add the difference between two legs \
        back as a delay (see [[levels|Levels between drivers]]). The header also names \
        the source, the filter, the Gain and the valid band, and says the curve is \
        **predicted, not measured**. Load it in another project as the **Reference**, \
        or in a crossover tool to sum it. Disabled in the trial, like the impulse export.""");

    // ── Projects ────────────────────────────────────────────────────────────

    private static final Topic PROJECTS = new Topic("projects", "Projects", """
        # Projects

        The **Project** menu (top of the window) holds everything for a project \
        file — a human-readable **.firproj** (JSON):

        - **New** — start a fresh, flat project (asks to save first if you have unsaved changes).
        - **Open…** — open a `.firproj`.
        - **Save** — write to the open file; if the project isn't saved yet, falls back to Save As.
        - **Save As…** — write to a new file.

        The menu header shows the current file name (or "Untitled") with a **●** \
        when there are unsaved changes; that dot also rides on the **Project** button, \
        so you can see it at a glance.

        Saved: all settings, the 8 banks and their bands, the correction curves \
        (when enabled), the [[expert|Expert]] settings, and your **measurement** \
        — embedded in full, so a project is self-contained. A **verification** \
        measurement is embedded the same way, and so is the **Reference** with its \
        file name — a snapshot: re-exporting the other driver does not update it, load \
        it again. Opening a project with \
        a Reference does not mark it changed; loading or removing one does (it is \
        saved), though neither is an undo step.

        Saved with them is what the tools were *asked* to do, so re-running one \
        after opening gives you what you had: the **target** (its mode and, for \
        Imported, the curve itself), the house-curve knobs, **Apply as** and the \
        band count for both Auto-EQ and Excess phase, **Cut only**, the **Auto** \
        state of Centering and Window, and **which tool put the magnitude \
        correction there** — for an [[filter-import|imported filter]] also the \
        file's name, its sample rate and taps, its usable band and its dB range, \
        so the panel reads the same after opening as it did before saving. No \
        level shift: an import does not shift the curve, so there is none to save.

        One consequence of "when enabled" above: untick **Use imported filter** \
        before saving and the curve is not written, so the project reopens with \
        the Import filter section **empty** rather than describing a filter it no \
        longer holds.

        Not saved, deliberately: how you were *looking* at it. Chart zoom \
        and display smoothing are view settings, not part of a design — a \
        project would otherwise count as edited just because you zoomed in.

        Because the measurement travels inside the file, you can share a \
        `.firproj` (or open it on another machine) with its measured data intact — \
        the original `.frd` no longer needs to be present. (Older projects that saved \
        only a path still open: the measurement is re-read from that path if it's \
        still there.) Undo history and the computed result are not saved \
        (they're rebuilt). Save is disabled in the trial (see \
        [[editions|Trial & activation]]).""");

    // ── Reference ───────────────────────────────────────────────────────────

    private static final Topic BAND_TYPES = new Topic("band-types", "Band types", """
        # Band types

        Bands carry **both magnitude and phase** — they are not magnitude-only.

        - **Peak** — bell boost/cut at a frequency, width set by [[q-bands|Q]]. \
        The everyday band.
        - **Low shelf / High shelf** — lift or cut everything below / above the frequency.
        - **Low-pass / High-pass** — roll off highs / lows (crossovers, \
        driver protection). Shaped by a [[filter-families|family & order]].
        - **Allpass** — **no magnitude change**; shifts phase around the \
        frequency. For time-aligning drivers / fixing crossover phase.
        - **Phase EQ** — **no magnitude change**; a Gaussian phase bell for \
        hand-tuning local phase. The band's Phase field takes **±360°**; the \
        console fader's travel is ±180°, so type a larger value in the \
        inspector rather than dragging for it.
        - **Linearize** — **no magnitude change**; contributes the **inverse \
        phase** of a chosen crossover. Set the *same* family/order/frequency \
        as your real external crossover so it straightens that crossover's phase.

        Gain applies only to Peak / Low shelf / High shelf.""");

    /**
     * Reference list of pass-filter families with their allowed orders: Butterworth 1–8,
     * Linkwitz-Riley 2/4/6/8, Bessel 2–8, and Biquad with no order. The brick-wall transition
     * estimate, about 3 × sample rate ÷ taps, gives 3 × 48000 ÷ 8192 ≈ 17.6 Hz at the default tap
     * count, and it halves when taps double. Linearize takes every family except Brick-wall, which
     * agrees with PHASE_MODES: a brick-wall is always linear phase, so it has no phase to invert.
     * TARGET offers Butterworth, Linkwitz-Riley and Bessel for external crossovers, a subset of
     * this list.
     */
    private static final Topic FILTER_FAMILIES = new Topic("filter-families", "Filter families", """
        # Filter families & order

        Apply to **Low-pass / High-pass / Linearize** bands.

        - **Biquad (Q)** — one second-order section shaped by **Q** (no order).
        - **Butterworth** — maximally flat passband; order 1–8.
        - **Linkwitz-Riley** — the crossover standard (sums flat at the \
        crossover); order 2/4/6/8.
        - **Bessel** — maximally flat group delay (cleanest transients); order 2–8.
        - **Brick-wall** — near-vertical **linear-phase** cut (only FIR can do \
        this without a phase penalty); steepness comes from the tap count. \
        **Always linear phase: the Phase slider doesn't change it** — its \
        pre-ringing and latency come with the cut. Its transition is as wide \
        in Hz as the window allows (about 3 × sample rate ÷ taps with \
        Blackman); the optimization passes realize the other bands right up \
        to and inside it, but leave the edge itself as the window draws it \
        — so a band inside the transition comes out as the band times the \
        edge, and more taps narrow the edge. Linearize offers every family but \
        Brick-wall — there is no phase in a brick-wall to undo.

        So: pick **Biquad** to shape a pass filter by Q, a textbook family for a \
        specific order, or **Brick-wall** for a steep linear-phase cut. LR4 is the \
        classic active-crossover choice; Bessel for transient fidelity.""");

    /**
     * Short definitions, most ending in an arrow link to the full topic. Seven of the twelve
     * entries link out (fir-taps, phase-modes, q-bands, centering, windows, excess-phase,
     * three-channels). Minimum phase, Group delay, Mask, Nyquist and dBFS stand alone. Minimum
     * phase appears twice: paired with linear phase, then on its own. The Nyquist entry defines it
     * as half the sample rate, so 48 kHz gives 24 kHz, which is why SELECTED_BAND's fixed 32 kHz
     * cap can exceed it. WELCOME links here through the id "glossary".
     */
    private static final Topic GLOSSARY = new Topic("glossary", "Glossary", """
        # Glossary

        - **FIR / taps** — a filter defined by a list of coefficients (the \
        impulse); taps = its length. → [[fir-taps|FIR & taps]]
        - **Linear / minimum phase** — the filter's phase behaviour, a \
        continuous blend. → [[phase-modes|Phase]]
        - **Q** — band narrowness. → [[q-bands|Q & band width]]
        - **Centering / latency** — where the impulse sits = the delay added. \
        → [[centering|Centering & latency]]
        - **Window** — the taper applied to the truncated impulse. → [[windows|Windows]]
        - **Minimum phase** — the least-delay phase for a given magnitude; \
        never pre-rings.
        - **Group delay** — how long each frequency is delayed (slope of \
        phase); flat = transients stay together.
        - **Excess phase** — phase beyond minimum phase (crossover/driver/delay). \
        → [[excess-phase|Excess phase]]
        - **The three channels** — bands (mag+phase), magnitude correction, \
        phase correction. → [[three-channels|How the filter is built]]
        - **Mask** — (charts) hide phase where magnitude is far below peak; \
        (checks) downgrade inaudible findings.
        - **Nyquist** — half the sample rate; the highest representable frequency.
        - **dBFS / clipping** — level vs the digital ceiling (0 dBFS = max \
        before clipping).""");

    /**
     * Eight shortcut lines. Save, Save as and Export carry "(full version)" because EDITIONS says
     * those actions and their shortcuts are off in the trial, and PROJECTS and EXPORT say the
     * same. The note that undo covers design edits but not views matches CHARTS, where zoom is
     * never undone by Ctrl+Z, and PROJECTS, where view settings are not saved. The ⌘ and ⇧
     * symbols, like many characters in these bodies, are non-ASCII. The source must therefore be
     * compiled with a matching encoding such as UTF-8 for them to survive.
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
        - **⇧ ⌘/Ctrl + Z**, or **⌘/Ctrl + Y** — redo
        - **F1** — open this help

        Undo/redo cover design edits (bands, settings, target, corrections, \
        expert settings); they don't change which band or view you're looking at.""");

    /**
     * Trial and activation text, and the link target "editions" used by EXPORT and PROJECTS. It
     * names exactly two trial locks, saving projects and exporting impulses, which must stay in
     * step with the "(full version)" marks in SHORTCUTS. It is declared last and is also last in
     * the Reference section. It therefore appears last in display order and is the final topic
     * topic() compares before returning Welcome.
     */
    private static final Topic EDITIONS = new Topic("editions", "Trial & activation", """
        # Trial & activation

        FIRDesign runs as a free **trial** until you activate it with a license key. \
        There is one app — no separate download — and no account or internet connection \
        is required.

        - **Trial** — every design tool works, so you can evaluate the whole \
        workflow, but **saving projects** and **exporting impulses** are locked \
        (greyed with an "Available in the full version" hint, their shortcuts off) \
        and the title bar shows **"(Trial)"**.
        - **Full** — everything unlocked.

        ## Activating
        Click **Activate…** in the toolbar, paste the license key you were sent (or \
        load it from a file), and choose **Activate**. If your mail client broke the \
        key across several lines, paste it as it is — the line breaks and any stray \
        spaces are ignored. Restart FIRDesign and the full version is unlocked — the title \
        then shows your name ("Licensed to …"). The key is verified offline, so no connection \
        is needed. Need a key? Use **Buy the full version** in the same dialog.""");
}
