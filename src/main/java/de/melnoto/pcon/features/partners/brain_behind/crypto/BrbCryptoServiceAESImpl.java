/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a key and IV
 * derived once in the constructor from password and salt. Plain text is encoded as UTF-16LE behind
 * a two-byte FF FE byte order mark, then encrypted and Base64-encoded. Decryption reverses these
 * steps and drops the first two bytes. Both methods reinitialise the one shared Cipher before use.
 */
package de.melnoto.pcon.features.partners.brain_behind.crypto;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Default implementation for Crypto based on AES256, compatible with the BRB implementation.
 */
public class BrbCryptoServiceAESImpl implements BrbCryptoService {

    private final String password;
    private final byte[] salt;
    private final byte[] key;
    private final byte[] iv;
    private final SecretKeySpec keySpec;
    private final AlgorithmParameterSpec ivSpec;
    private final Cipher cipher;

    public BrbCryptoServiceAESImpl(String password, String salt)
            throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchPaddingException {
        this.password = password;
        // The salt is read as UTF-16LE bytes, so the derived key matches only a peer that encodes
        // the salt the same way.
        this.salt = salt.getBytes(StandardCharsets.UTF_16LE);

        // use PBKDF2 algorithm to generate a
        // key and iv with password and salt
        Rfc2898DeriveBytes deriveBytes = new Rfc2898DeriveBytes(this.password, this.salt);
        // take the first 32 bytes as key
        key = deriveBytes.getBytes(32); //256 bit
        //next take 16 bytes as iv
        iv = deriveBytes.getBytes(16);// 128 bit

        // algorithm spec
        keySpec = new SecretKeySpec(key, "AES");
        // The IV is the 16 bytes that follow the key in the derived stream, so every call uses the
        // same IV.
        ivSpec = new IvParameterSpec(iv);

        // algorithm definition
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    @Override
    public String encryptBase64(String plainText) {
        String encodedVal;
        try {
            //init cipher
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            // For example, "ab" becomes 4 bytes, 6 with the mark, padded to one 16-byte block, and
            // Base64 of that gives 24 characters.
            byte[] encryptText = plainText.getBytes(StandardCharsets.UTF_16LE);
            // add the encode mark BOM for UTF-16LE
            int encryptTextLength = encryptText.length;
            // The copy goes to offset 2, leaving the first two bytes free for the mark.
            byte[] encryptTextTransform = new byte[encryptTextLength + 2];
            System.arraycopy(encryptText, 0, encryptTextTransform, 2, encryptTextLength);
            encryptTextTransform[0] = (byte)0xFF;
            encryptTextTransform[1] = (byte)0xFE;

            //encrypt
            byte[] encryptedVal = cipher.doFinal(encryptTextTransform, 0, encryptTextLength+2);

            //encode
            encodedVal = new String(Base64.getEncoder().encode(encryptedVal), StandardCharsets.UTF_8);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ex) {
            encodedVal = ex.getMessage();
        }
        return encodedVal;
    }

    @Override
    public String decryptBase64(String encodedVal) {
        try {
            //init cipher (same for multiple decryptions)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            //decode
            byte[] decodedVal = Base64.getDecoder().decode(encodedVal);
            //decrypt
            byte[] decryptedVal = cipher.doFinal(decodedVal);
            //remove the leading BOM
            int decryptedValLength = decryptedVal.length;
            // The first two plain bytes are taken to be the mark written by encryptBase64 and are
            // dropped unchecked.
            byte[] decryptedValTransform = new byte[decryptedValLength - 2];
            System.arraycopy(decryptedVal,2, decryptedValTransform, 0, decryptedValLength - 2);

            //return string
            return new String(decryptedValTransform, StandardCharsets.UTF_16LE);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ex) {
            // Checked crypto failures such as BadPaddingException from a wrong key become
            // unchecked here; invalid Base64 already fails with IllegalArgumentException from the
            // decoder.
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }
}
