package nu.jaldavel.firdesign.app;

/**
 * The two product editions of one codebase.
 *
 * <p>Which edition runs is decided once, when the class is loaded:
 * {@code -Dfirdesign.edition=full|demo} wins; otherwise a valid stored license activates FULL.
 */
public enum Edition {

    /** The full, unrestricted product. */
    FULL,
    /** Demo/trial edition; window title reads "(Trial)". */
    DEMO;

    /** The edition resolved once at launch; an invalid {@code firdesign.edition} falls back to license state. */
    private static final Edition CURRENT = resolve();

    /** Hint attached to controls locked in demo mode. */
    public static final String LOCKED_HINT = "Available in the full version";

    private static Edition resolve() {
        String prop = System.getProperty("firdesign.edition");
        if ("full".equalsIgnoreCase(prop)) return FULL;   // override, presented as the FULL product
        if ("demo".equalsIgnoreCase(prop)) return DEMO;
        return LicenseStore.activated() ? FULL : DEMO;
    }

    /** The edition this run presents. Never changes during a session. */
    public static Edition current() { return CURRENT; }

    /** True in the demo/trial edition. */
    public static boolean isDemo() { return CURRENT == DEMO; }

    /** {@code " (Trial)"} in the demo edition, {@code ""} otherwise, for window/status copy. */
    public static String titleSuffix() {
        return isDemo() ? " (Trial)" : "";
    }
}
