package com.nortetix.license.client;

/**
 * Decodes base 32 text over the license characters, which leave out those that are
 * easily mistaken for others (0, O, 1, I), as used by 'D' license keys.
 */
public class Base32LicenseChars {
    private static final String ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    /**
     * @param encoded base 32 text in license characters
     * @return the decoded bytes; bits left over after the last whole byte are dropped
     * @throws IllegalArgumentException if a character is not a license character
     */
    public static byte[] decode(String encoded) {
        return Base32.decode(encoded, ALPHABET);
    }
}
