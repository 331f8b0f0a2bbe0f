/*
 * Tests StringParser's text helpers: URL encoding of file paths, case-insensitive extraction
 * between markers that advances a cursor, quoted-token iteration, a lowercase copy kept in step
 * with edits, splitting and tag stripping.
 */
package com.nortetix.shared;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StringParserTest {

    @Test
    public void encodeFileURLKeepsSlashesAndEncodesSpaces() {
        assertEquals("/My%20Folder/a%2Bb.txt", new StringParser("/My Folder/a+b.txt").encodeFileURL());
    }

    @Test
    public void getStringBetweenIgnoresCaseAndMovesOn() {
        StringParser p = new StringParser("<B>one</b> <b>two</B> <b>three");
        // The search ignores case, so <B> matches <b>; each call resumes after the last match.
        assertEquals("one", p.getStringBetween("<b>", "</b>", false));
        // Passing true keeps the markers in the result.
        assertEquals("<b>two</B>", p.getStringBetween("<b>", "</b>", true));
        assertNull(p.getStringBetween("<b>", "</b>", false));
        // A null end marker takes the rest of the text after the start marker.
        assertEquals("three", p.getStringBetween(p.currentMarker(), "<b>", null, false));
        assertEquals("x", new StringParser("x<b>").getStringBetween(0, null, "<b>", false));
        // A negative start position gives null.
        assertNull(p.getStringBetween(-1, "<b>", "</b>", false));
    }

    @Test
    public void tokensSearchesSplitsAndTags() {
        StringParser quoted = new StringParser("say \"hi\" and \"bye\"");
        assertTrue(quoted.hasMoreTokens("\"", "\""));
        assertEquals("\"hi\"", quoted.nextToken());
        assertTrue(quoted.hasMoreTokens("\"", "\""));
        assertEquals("\"bye\"", quoted.nextToken());

        StringParser changed = new StringParser("A-B");
        assertEquals(2, changed.indexOf("b"));
        changed.findAndReplace('-', "--");
        assertEquals(3, changed.indexOf("b"));   // the lowercase copy follows the text

        assertEquals(Arrays.asList("a", "b", "c"), new StringParser("a, b, c").split(", "));
        // The array lists the tags to keep: the empty <> is removed while <b> and </b> stay.
        assertEquals("ab<b>c</b>", new StringParser("a<>b<b>c</b>").stripTags(new String[] {"b"}));
    }
}
