/*
 * Tests the Unicode codec: compress then expand must give back each name, and input ending inside
 * a command must raise EndOfInputException.
 */
package com.nortetix.fmkit.unicode;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class CompressTest {

    @Test
    public void containerFileNamesSurviveCompressThenExpand() throws Exception {
        Compress compressor = new Compress();
        // The names mix ASCII, accented Latin with CJK, Greek, and a surrogate pair before
        // Cyrillic.
        for (String name : new String[] {"Report 2008.pdf", "Résumé 履歴書.pdf", "Ελληνικά.txt", "\uD83D\uDE00 Привет.png"}) {
            assertEquals(name, new Expand().expand(compressor.compress(name)));
        }
    }

    @Test
    public void commandsCutShortAreAnEndOfInput() throws Exception {
        for (byte[] in : new byte[][] {{'a', 0x0E, 0x00}, {'a', 0x18}, {'a', 0x0B, 0x00}}) {   // SQU, SD0, SDX without their bytes
            try {
                new Expand().expand(in);
                // Reached only if expand returned normally.
                fail(Arrays.toString(in));
            } catch (EndOfInputException expected) {
            }
        }
    }
}
