package com.nortetix.fmkit.unicode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CompressTest {

    @Test
    public void containerFileNamesSurviveCompressThenExpand() throws Exception {
        Compress compressor = new Compress();
        for (String name : new String[] {"Report 2008.pdf", "Résumé 履歴書.pdf", "Ελληνικά.txt", "\uD83D\uDE00 Привет.png"}) {
            assertEquals(name, new Expand().expand(compressor.compress(name)));
        }
    }
}
