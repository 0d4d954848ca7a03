/*
 * Supplies this application's version text by passing this class to the shared AppVersion helper.
 */
package nu.jaldavel.firdesign.app;

import nu.jaldavel.shared.ui.AppVersion;

/** App version string — see {@link AppVersion}. */
public final class AppInfo {
    /**
     * The private constructor blocks instantiation of this static-only class.
     */
    private AppInfo() {}
    public static String version() { return AppVersion.version(AppInfo.class); }
    public static String versionSuffix() { return AppVersion.versionSuffix(AppInfo.class); }
}
