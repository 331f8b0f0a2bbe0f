package com.nortetix.license.client;

/**
 * Decodes base 32 text (RFC 4648 alphabet), as used by 'C' license keys.
 */
public class Base32 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * @param encoded base 32 text; trailing '=' padding is ignored
     * @return the decoded bytes; bits left over after the last whole byte are dropped
     * @throws IllegalArgumentException if a character is not in the alphabet
     */
    public static byte[] decode(String encoded) {
        int end = encoded.length();
        while (end > 0 && encoded.charAt(end - 1) == '=') {
            end--;
        }
        return decode(encoded.substring(0, end), ALPHABET);
    }

    /**
     * Decodes 5 bits per character, each character standing for its index in the alphabet.
     */
    static byte[] decode(String encoded, String alphabet) {
        // Five bits per character, rounded down: 8 characters give 5 bytes, and 7 give 35 / 8 = 4.
        byte[] result = new byte[encoded.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int n = 0;
        for (int i = 0; i < encoded.length(); i++) {
            int value = alphabet.indexOf(encoded.charAt(i));
            if (value < 0) {
                throw new IllegalArgumentException("Invalid character '" + encoded.charAt(i) + "' at position " + i);
            }
            // Older bits shift off the top of the int. Only the low bits + 5 are still needed, and
            // the byte cast keeps 8 of them.
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                // Takes the 8 bits above the 'bits' unread ones. For example, "MY" is 12, 24,
                // which is 0110011000; this gives the byte 0x66 with 2 bits left over.
                result[n++] = (byte) (buffer >> bits);
            }
        }
        return result;
    }
}
