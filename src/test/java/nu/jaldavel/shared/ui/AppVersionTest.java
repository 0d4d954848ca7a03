/*
 * Checks that for a class in the test run AppVersion reports no version and an empty suffix.
 */
package nu.jaldavel.shared.ui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AppVersionTest {

    @Test
    void aDevelopmentBuildHasNoVersion() {
        assertNull(AppVersion.version(AppVersionTest.class));
        assertEquals("", AppVersion.versionSuffix(AppVersionTest.class));
    }
}
