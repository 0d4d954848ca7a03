package nu.jaldavel.firdesign.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Keeps the license key in the user's config folder ({@code $XDG_CONFIG_HOME/firdesign/license.key},
 * else {@code ~/.config/firdesign/license.key}). A stored key counts only while {@link License#verify}
 * accepts it.
 */
public final class LicenseStore {

    private LicenseStore() {}

    /** The key file. */
    static Path file() {
        String xdg = System.getenv("XDG_CONFIG_HOME");
        Path config = xdg != null && !xdg.isBlank() ? Path.of(xdg)
                : Path.of(System.getProperty("user.home"), ".config");
        return config.resolve("firdesign").resolve("license.key");
    }

    /** Writes the key to the config folder. */
    public static void store(String key) throws IOException {
        Path file = file();
        Files.createDirectories(file.getParent());
        Files.writeString(file, License.normalize(key) + "\n", StandardCharsets.UTF_8);
    }

    /** The license the stored key verifies to; empty without a key or with a bad one. */
    static Optional<License.Info> stored() {
        try {
            return License.verify(Files.readString(file(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /** True only when a stored key passes {@link License#verify}. */
    public static boolean activated() { return stored().isPresent(); }

    /** The title's licensee marker, " — Licensed to NAME", when activated; empty otherwise. */
    public static String licenseeSuffix() {
        return stored().map(License.Info::name).filter(n -> !n.isBlank())
                .map(n -> " — Licensed to " + n).orElse("");
    }
}
