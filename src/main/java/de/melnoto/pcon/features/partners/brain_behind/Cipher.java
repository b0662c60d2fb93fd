/*
 * Lists the supported ciphers and converts them to and from their ordinal for JSON.
 */
package de.melnoto.pcon.features.partners.brain_behind;

import tools.jackson.databind.util.StdConverter;

enum Cipher {
    TRIPLE_DES,
    AES,
    RIJNDAEL;

    /**
     * The ordinals are TRIPLE_DES 0, AES 1 and RIJNDAEL 2, so reordering the constants changes
     * stored values. An out-of-range value throws ArrayIndexOutOfBoundsException.
     */
    static Cipher fromValue(int value) {
        return values()[value];
    }

    static class ToOrdinalConverter extends StdConverter<Cipher, Integer> {
        @Override
        public Integer convert(Cipher value) {
            return value.ordinal();
        }
    }

    static class FromOrdinalConverter extends StdConverter<Integer, Cipher> {
        @Override
        public Cipher convert(Integer value) {
            return Cipher.fromValue(value);
        }
    }
}
