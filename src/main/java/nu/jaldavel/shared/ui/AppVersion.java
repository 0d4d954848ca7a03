package nu.jaldavel.shared.ui;

/**
 * The app version stamped in the JAR's manifest ({@code Implementation-Version}
 * of the package of a given class); none in a development build.
 */
public final class AppVersion {
    private AppVersion() {}

    /** The version (e.g. {@code "2.3.4"}), or {@code null} when run outside a built JAR. */
    public static String version(Class<?> app) {
        return app.getPackage().getImplementationVersion();
    }

    /** {@code " 2.3.4"} for display after the app name, or {@code ""} when there is none. */
    public static String versionSuffix(Class<?> app) {
        String v = version(app);
        return (v == null || v.isBlank()) ? "" : " " + v;
    }
}
