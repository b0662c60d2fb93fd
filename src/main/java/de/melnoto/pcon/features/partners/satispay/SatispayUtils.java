package de.melnoto.pcon.features.partners.satispay;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

/**
 * Signing helpers for the Satispay g_business API (JDK only).
 */
final class SatispayUtils {

    private SatispayUtils() {
    }

    /** Digest header value of the body: "SHA-256=" and the Base64 of its SHA-256. */
    static String createDigest(String body) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
            return "SHA-256=" + Base64.getEncoder().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads an RSA private key stored as Base64 of its PKCS#8 encoding (PEM armour allowed). */
    static PrivateKey readPrivateKey(String base64Pkcs8) {
        String b64 = base64Pkcs8.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        try {
            return KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot read the Satispay private key", e);
        }
    }

    /** RSA-SHA256 signature of the message, Base64 encoded. */
    static String signData(String msg, PrivateKey privateKey) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(msg.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Authorization header value of the signed (request-target), host, date and digest. */
    static String makeAuthorization(String keyId, String signature) {
        return "Signature keyId=\"" + keyId + "\", algorithm=\"rsa-sha256\", "
                + "headers=\"(request-target) host date digest\", signature=\"" + signature + "\"";
    }

    /** PEM form of a Base64 key; type is "public" or "private". */
    static String formatKey(String base64, String type) {
        String label = type.toUpperCase(Locale.ROOT) + " KEY";
        StringBuilder pem = new StringBuilder("-----BEGIN ").append(label).append("-----\n");
        for (int i = 0; i < base64.length(); i += 64) {
            pem.append(base64, i, Math.min(base64.length(), i + 64)).append('\n');
        }
        return pem.append("-----END ").append(label).append("-----\n").toString();
    }
}
