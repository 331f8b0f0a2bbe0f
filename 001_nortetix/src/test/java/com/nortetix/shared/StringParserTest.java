package com.nortetix.shared;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class StringParserTest {

    @Test
    public void encodeFileURLKeepsSlashesAndEncodesSpaces() {
        assertEquals("/My%20Folder/a%2Bb.txt", new StringParser("/My Folder/a+b.txt").encodeFileURL());
    }

    @Test
    public void getStringBetweenIgnoresCaseAndMovesOn() {
        StringParser p = new StringParser("<B>one</b> <b>two</B> <b>three");
        assertEquals("one", p.getStringBetween("<b>", "</b>", false));
        assertEquals("<b>two</B>", p.getStringBetween("<b>", "</b>", true));
        assertNull(p.getStringBetween("<b>", "</b>", false));
        assertEquals("three", p.getStringBetween(p.currentMarker(), "<b>", null, false));
        assertEquals("x", new StringParser("x<b>").getStringBetween(0, null, "<b>", false));
        assertNull(p.getStringBetween(-1, "<b>", "</b>", false));
    }
}
