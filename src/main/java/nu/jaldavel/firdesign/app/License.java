package nu.jaldavel.firdesign.app;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Offline license verification — verify only. A key is a one-line
 * {@code Base64URL(payload).Base64URL(signature)} string. {@link #verify} checks the Ed25519
 * signature against the baked public key, that the payload is {@code product=firdesign},
 * {@code edition=full}, and returns the stamped licensee — or empty for a bad signature,
 * a foreign product, or a malformed key.
 */
public final class License {

    /** Baked verify-only public key (X.509 SubjectPublicKeyInfo, Base64-DER). */
    private static final String PUBLIC_KEY_B64 =
                "MCowBQYDK2VwAyEAaKdo8nYxY1N0tA0zd/5Yd6TE5qUvqq88CDpUdXSMSqc=";

    private License() {}

    /** The verified contents of a license. */
    public record Info(String name, String issued) {}

    /**
     * Strips whitespace, space characters and invisible format characters (such as the U+200E
     * left-to-right mark) from a pasted key. Pure (unit-testable).
     */
    public static String normalize(String licenseKey) {
        if (licenseKey == null) return "";
        StringBuilder out = new StringBuilder(licenseKey.length());
        for (int i = 0; i < licenseKey.length(); i++) {
            char c = licenseKey.charAt(i);
            if (Character.isWhitespace(c)
                    || Character.isSpaceChar(c)
                    || Character.getType(c) == Character.FORMAT) continue; // U+200E & co.
            out.append(c);
        }
        return out.toString();
    }

    /** Verifies a one-line Ed25519 key against the baked public key. Never throws. */
    public static Optional<Info> verify(String licenseKey) {
        PublicKey pub = bakedPublicKey();
        if (pub == null) return Optional.empty();   // no usable key → every key is rejected
        return verify(licenseKey, pub);
    }

    /** Package-private for tests: verify against an arbitrary key. Never throws. */
    static Optional<Info> verify(String licenseKey, PublicKey pub) {
        if (pub == null) return Optional.empty();
        String k = normalize(licenseKey);
        if (k.isEmpty()) return Optional.empty();
        int dot = k.indexOf('.');
        if (dot <= 0 || dot == k.length() - 1) return Optional.empty();
        try {
            byte[] payloadBytes = Base64.getUrlDecoder().decode(k.substring(0, dot));
            byte[] signature = Base64.getUrlDecoder().decode(k.substring(dot + 1));

            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(pub);
            verifier.update(payloadBytes);
            if (!verifier.verify(signature)) return Optional.empty();

            Map<String, String> fields = parsePayload(
                    new String(payloadBytes, StandardCharsets.UTF_8));
            if (!PRODUCT.equals(fields.get("product"))) return Optional.empty();
            if (!"full".equals(fields.get("edition"))) return Optional.empty();
            return Optional.of(new Info(fields.get("name"), fields.get("issued")));
        } catch (Exception e) {
            // Malformed Base64 or signature input is treated as an invalid key, not an error.
            return Optional.empty();
        }
    }

    /** Product id required in every FIRDesign license payload. */
    public static final String PRODUCT = "firdesign";

    private static Map<String, String> parsePayload(String payload) {
        Map<String, String> fields = new HashMap<>();
        for (String line : payload.split("\n", -1)) {
            int eq = line.indexOf('=');
            if (eq > 0) fields.put(line.substring(0, eq), line.substring(eq + 1));
        }
        return fields;
    }

    private static PublicKey bakedPublicKey() {
        try {
            byte[] der = Base64.getDecoder().decode(PUBLIC_KEY_B64);
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            return null;
        }
    }
}
