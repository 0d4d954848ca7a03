package nu.jaldavel.firdesign.app;

/**
 * Read-only app metadata surfaced to the UI. Reads the version from the JAR's
 * {@code Implementation-Version}.
 */
public final class AppInfo {
    private AppInfo() {}

    /** The app version (e.g. {@code "2.3.4"}), or {@code null} when run outside a built JAR. */
    public static String version() {
        return AppInfo.class.getPackage().getImplementationVersion();
    }

    /** {@code " 2.3.4"} for display, or {@code ""} when the version is unavailable. */
    public static String versionSuffix() {
        String v = version();
        return (v == null || v.isBlank()) ? "" : " " + v;
    }
}
