package de.melnoto.pcon.features.partners.brain_behind.crypto;

public interface BrbCryptoService {

    /**
     * Encrypt plain text
     * @param plainText the text
     * @return Base64-Encrypted text
     */
    String encryptBase64(String plainText);

    /**
     * Decrypt Base64-encoded cipher text
     * @param encodedVal the encrypted value, encoded with Base64
     * @return the decrypted plain value
     */
    String decryptBase64(String encodedVal);
}
