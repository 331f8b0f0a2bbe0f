/*
 * Pins down PluginUtils conversions of line breaks, FileMaker paths and colours, QuadChar type
 * lookup, FileReference parsing and CaseInsensitiveMap, as they behave off Mac, where FileMaker
 * paths take their Windows forms.
 */
package com.nortetix.fmkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nortetix.fmkit.types.FileReference;

import java.awt.Color;
import java.io.File;
import java.util.Collections;

import org.junit.Test;

/** The rules the fmpro API rests on, off Mac (the FileMaker stand-in plays Windows). */
public class FMProRulesTest {

    @Test
    public void lineBreaksToAndFromFileMaker() {
        // Both \n and \r\n become one \r; converting back turns each \r into \n, the trailing one
        // included.
        assertEquals("a\rb\rc", PluginUtils.convertLineBreaksToFileMaker("a\nb\r\nc"));
        assertEquals("a\rb", PluginUtils.convertLineBreaksToFileMaker("a\nb"));
        assertEquals("a\nb\n", PluginUtils.convertLineBreaksFromFilemaker("a\rb\r"));
        // Null passes through unchanged in both directions.
        assertNull(PluginUtils.convertLineBreaksToFileMaker(null));
        assertNull(PluginUtils.convertLineBreaksFromFilemaker(null));
    }

    @Test
    public void fileMakerPathsBothWays() throws Exception {
        String dir = new File(System.getProperty("java.io.tmpdir")).getCanonicalPath();
        // The path comes back canonical, with x/.. collapsed, and its space is kept as is.
        assertEquals(dir + "/a b.txt", PluginUtils.fmPathForFile(new File(dir + "/x/../a b.txt")));
        // The imagewin: prefix is stripped and the rest read as a path, leading slash kept; a path
        // with no prefix is taken as it stands.
        assertEquals(new File("/C:/Docs/a.txt"), PluginUtils.fileForFMPath("imagewin:/C:/Docs/a.txt"));
        assertEquals(new File("/plain/a.txt"), PluginUtils.fileForFMPath("/plain/a.txt"));
        assertNull(PluginUtils.fileForFMPath(null));
        assertNull(PluginUtils.fmPathForFile(null));
    }

    @Test
    public void decodeColor() throws Exception {
        // #RRGGBB is read as hex channels, so FF0080 gives 255, 0, 128, with alpha taken from the
        // second argument.
        assertEquals(new Color(255, 0, 128, 64), PluginUtils.decodeColor("#FF0080", 64));
        // The RGB( ) form takes decimal values, with spaces allowed around each one.
        assertEquals(new Color(1, 20, 255, 255), PluginUtils.decodeColor("RGB( 1, 20 ,255 )", 255));
        assertNull(PluginUtils.decodeColor(null, 0));
        // Each row pairs bad input with part of the FeedbackException message it must give: an
        // unknown format, or an alpha of 256, one past the allowed range.
        for (String[] bad : new String[][] {{"red", "Invalid color format 'red'"}, {"#FFFFFF", "alpha level must be between 0 and 255"}}) {
            try {
                PluginUtils.decodeColor(bad[0], bad[0].equals("red") ? 0 : 256);
                fail(bad[0]);
            } catch (FeedbackException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(bad[1]));
            }
        }
    }

    @Test
    public void quadCharForFilenameAndMimeType() {
        // Extensions match regardless of case (JPG), jpeg maps like jpg, and an unknown extension
        // falls back to FileData.
        String[] names = {"a.JPG", "a.jpeg", "a.gif", "a.pdf", "a.png", "a.bmp", "a.pict", "a.eps", "a.txt"};
        QuadChar[] types = {QuadChar.ImageJPEG, QuadChar.ImageJPEG, QuadChar.ImageGIF, QuadChar.ImagePDF, QuadChar.ImagePng,
                QuadChar.ImageBMP, QuadChar.ImagePICT, QuadChar.ImageEPS, QuadChar.FileData};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], types[i], QuadChar.forFilename(names[i]));
        }
        assertEquals(QuadChar.ImagePng, QuadChar.forMimeType("image/png"));
        assertTrue(new QuadChar("JPEG").isImage());   // a type code as read from a container
        assertEquals("application/unknown", new QuadChar("FILE").getMimeType());
        // Only a full MIME type is found; a bare "png" gives null.
        assertNull(QuadChar.forMimeType("png"));
        assertNull(QuadChar.forMimeType(null));
    }

    @Test
    public void fileReferenceStrings() {
        // The file, filewin and imagemac prefixes are accepted, as is a size line before an image
        // line.
        for (String s : new String[] {"file:/a.txt", "filewin:/C:/a.txt", "imagemac:/HD/a.png", "size:1,2;image:/a"}) {
            assertTrue(s, FileReference.isValidReferenceString(s));
        }
        // Null, text with no colon and an unknown prefix are all refused.
        for (String s : new String[] {null, "file", "files:/a.txt"}) {
            assertFalse(s, FileReference.isValidReferenceString(s));
        }
        // Of the two lines, the filewin one decides the file here, giving a Windows path with
        // backslashes.
        assertEquals("C:\\Docs\\a.txt", new FileReference("file:Docs/a.txt\nfilewin:/C:/Docs/a.txt").getFile().getPath());
    }

    @Test
    public void caseInsensitiveMapKeepsTheLastCase() {
        CaseInsensitiveMap<Integer> map = new CaseInsensitiveMap<Integer>();
        map.put("Foo", 1);
        assertEquals(Integer.valueOf(1), map.get("fOO"));
        assertTrue(map.containsKey("FOO"));
        // Putting under a differently cased key replaces the entry and returns the old value, and
        // the key takes the new case.
        assertEquals(Integer.valueOf(1), map.put("FOO", 2));
        assertEquals(Collections.singleton("FOO"), map.keySet());
        assertEquals("FOO", map.entrySet().iterator().next().getKey());
        // The two-argument get returns the given default when the key is absent.
        assertEquals(Integer.valueOf(9), map.get("bar", 9));
        // The copy keeps its entry after the original is emptied.
        CaseInsensitiveMap<Integer> copy = new CaseInsensitiveMap<Integer>(map);
        assertEquals(Integer.valueOf(2), map.remove("foo"));
        assertTrue(map.isEmpty() && map.keySet().isEmpty());
        assertEquals(Integer.valueOf(2), copy.get("Foo"));
    }
}
