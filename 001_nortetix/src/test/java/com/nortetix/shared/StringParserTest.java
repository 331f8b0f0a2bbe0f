package com.nortetix.shared;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StringParserTest {

    @Test
    public void encodeFileURLKeepsSlashesAndEncodesSpaces() {
        assertEquals("/My%20Folder/a%2Bb.txt", new StringParser("/My Folder/a+b.txt").encodeFileURL());
    }
}
