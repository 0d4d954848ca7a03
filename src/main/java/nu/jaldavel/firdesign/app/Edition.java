package nu.jaldavel.firdesign.app;

/**
 * Which edition this instance is, resolved <b>once at class load</b> from the build
 * version + license activation:
 * <ul>
 *   <li>an activated license → {@link #FULL};</li>
 *   <li>no activated license → {@link #DEMO} (the trial).</li>
 * </ul>
 * In a development build (no stamped version) an explicit {@code -Dfirdesign.edition=demo|full}
 * forces the edition; a build with a stamped version ignores the property.
 */
public enum Edition {
    FULL, DEMO;

    private static final Edition CURRENT = resolve();

    /**
     * Shared tooltip/explanation text for features unavailable in this edition, so the wording
     * stays identical everywhere.
     */
    public static final String LOCKED_HINT = "Available in the full version";

    private static Edition resolve() {
        return resolve(System.getProperty("firdesign.edition"), AppInfo.version(),
                LicenseStore.activated());
    }

    /**
     * Pure resolution (unit-testable): in a development build (null/blank version) an explicit
     * {@code "full"} or {@code "demo"} property (case-insensitive) forces that edition. Otherwise
     * the edition is FULL if activated, else DEMO.
     */
    static Edition resolve(String editionProperty, String buildVersion, boolean activated) {
        boolean development = buildVersion == null || buildVersion.isBlank();
        if (development) {
            if ("full".equalsIgnoreCase(editionProperty)) return FULL;
            if ("demo".equalsIgnoreCase(editionProperty)) return DEMO;
        }
        return activated ? FULL : DEMO;
    }

    /** The single edition source of truth for gating decisions. */
    public static Edition current() { return CURRENT; }

    public static boolean isDemo() { return CURRENT == DEMO; }

    /** Title-bar marker. Empty in the full edition. */
    public static String titleSuffix() { return isDemo() ? " (Trial)" : ""; }

}
