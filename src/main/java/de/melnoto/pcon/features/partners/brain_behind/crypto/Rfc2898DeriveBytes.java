/*
 * Derives key bytes with PBKDF2-HMAC-SHA1 at a fixed iteration count and hands them out as one
 * continuing stream. Each getBytes call regenerates the whole prefix up to the new end and returns
 * only the fresh tail. The shared position field makes the calls depend on their order and makes
 * an instance unsafe to share across threads.
 */
package de.melnoto.pcon.features.partners.brain_behind.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2-HMAC-SHA1 key derivation (1000 iterations) as the BRB side uses it: successive
 * {@link #getBytes(int)} calls continue the derived byte stream.
 */
class Rfc2898DeriveBytes {
    private static final int ITERATIONS = 1000;

    /**
     * A copy made from the string in the constructor.
     */
    private final char[] password;
    private final byte[] salt;
    private final SecretKeyFactory factory;
    /**
     * The offset where the next call starts; it only grows.
     */
    private int position;

    Rfc2898DeriveBytes(String password, byte[] salt) throws NoSuchAlgorithmException {
        this.password = password.toCharArray();
        this.salt = salt;
        this.factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
    }

    byte[] getBytes(int count) {
        try {
            byte[] derived = factory.generateSecret(
                    new PBEKeySpec(password, salt, ITERATIONS, (position + count) * 8)).getEncoded();
            // The arguments are read left to right, so the copy starts at the old position; the
            // compound assignment both ends the copy and advances the position by count.
            return Arrays.copyOfRange(derived, position, position += count);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
