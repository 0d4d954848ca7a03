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
 * License-key verification.
 *
 * A key is {@code base64url(payload).base64url(signature)} where the payload is
 * {@code key=value} lines ({@code product}, {@code edition}, {@code name},
 * {@code issued}) and the signature is Ed25519. Only the PUBLIC key is baked in
 * here.
 */
public final class License {

    /** A verified, currently-accepted license. */
    public record Info(String name, String issued) {}

    public static final String PRODUCT = "firdesign";

    /** Public verification key, X.509 SubjectPublicKeyInfo, base64. */
    private static final String PUBLIC_KEY_B64 = "MCowBQYDK2VwAyEAaKdo8nYxY1N0tA0zd/5Yd6TE5qUvqq88CDpUdXSMSqc=";

    private License() {}

    /**
     * Verify {@code licenseKey} against the baked-in public key.
     * @return the license details when the key is a valid, full-edition key for
     *         this product; empty otherwise (malformed, bad signature, wrong
     *         product, or not the full edition).
     */
    public static Optional<Info> verify(String licenseKey) {
        PublicKey pub = bakedPublicKey();
        if (pub == null) return Optional.empty();
        return verify(licenseKey, pub);
    }

    /** Verification against an explicit public key. */
    static Optional<Info> verify(String licenseKey, PublicKey pub) {
        if (licenseKey == null || pub == null) return Optional.empty();
        String key = licenseKey.trim();
        if (key.isEmpty()) return Optional.empty();
        int dot = key.indexOf('.');
        if (dot <= 0 || dot == key.length() - 1) return Optional.empty();
        try {
            byte[] payloadBytes = Base64.getUrlDecoder().decode(key.substring(0, dot));
            byte[] signature    = Base64.getUrlDecoder().decode(key.substring(dot + 1));

            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(pub);
            sig.update(payloadBytes);
            if (!sig.verify(signature)) return Optional.empty();

            Map<String, String> fields = parsePayload(new String(payloadBytes, StandardCharsets.UTF_8));
            if (!PRODUCT.equals(fields.get("product"))) return Optional.empty();
            if (!"full".equals(fields.get("edition")))  return Optional.empty();
            return Optional.of(new Info(fields.get("name"), fields.get("issued")));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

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
            return null; // public key failed to load
        }
    }
}
