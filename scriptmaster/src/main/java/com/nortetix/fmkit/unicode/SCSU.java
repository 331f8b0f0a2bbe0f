package com.nortetix.fmkit.unicode;

/**
 * The tags, window tables and window state of the Standard Compression
 * Scheme for Unicode (Unicode Technical Standard #6), shared by Compress
 * and Expand.
 */
public class SCSU
{
    // Tags in single-byte mode.
    /** Quote the next byte from window 0. */
    protected static final int SQ0 = 0x01;
    /** Change to Unicode mode. */
    protected static final int SCU = 0x0F;
    /** Change to dynamic window 0 (SC1..SC7 follow). */
    protected static final int SC0 = 0x10;
    /** Define dynamic window 0 and change to it (SD1..SD7 follow). */
    protected static final int SD0 = 0x18;

    // Tags in Unicode mode.
    /** Change to dynamic window 0 and single-byte mode (UC1..UC7 follow). */
    protected static final int UC0 = 0xE0;

    /**
     * Window offset bytes from gapThreshold up define windows from
     * gapOffset + gapThreshold * 0x80 (U+E000) up.
     */
    protected static final int gapThreshold = 0x68;
    /**
     * Added to byte * 0x80 for offset bytes from gapThreshold up: 0x68 gives 0xAC00 + 0x3400 =
     * 0xE000, so no window starts in 0x3400..0xDFFF.
     */
    protected static final int gapOffset = 0xAC00;
    /** The window offset byte of the first fixed window. */
    protected static final int fixedThreshold = 0xF9;

    /**
     * The offsets of the fixed windows, for the window offset bytes
     * 0xF9 to 0xFF.
     */
    protected static final int[] fixedOffset = {
        0x00C0, // Latin-1 letters and half of Latin Extended-A
        0x0250, // IPA extensions
        0x0370, // Greek
        0x0530, // Armenian
        0x3040, // Hiragana
        0x30A0, // Katakana
        0xFF60  // Halfwidth Katakana
    };

    /** The offsets of the static windows. */
    protected static final int[] staticOffset = {
        0x0000, // ASCII, for quoting tags
        0x0080, // Latin-1 supplement
        0x0100, // Latin Extended-A
        0x0300, // Combining diacritical marks
        0x2000, // General punctuation
        0x2080, // Currency symbols
        0x2100, // Letterlike symbols and number forms
        0x3000  // CJK symbols and punctuation
    };

    /** The offsets of the dynamic windows at the start of a text. */
    private static final int[] initialDynamicOffset = {
        0x0080, // Latin-1 supplement
        0x00C0, // Latin-1 letters and half of Latin Extended-A
        0x0400, // Cyrillic
        0x0600, // Arabic
        0x0900, // Devanagari
        0x3040, // Hiragana
        0x30A0, // Katakana
        0xFF00  // Fullwidth ASCII
    };

    /** The current offsets of the dynamic windows. */
    protected int[] dynamicOffset = initialDynamicOffset.clone();

    /** The current dynamic window. */
    private int iWindow = 0;

    /**
     * Stores the index as given, with no range check; dynamicOffset has 8 entries, 0..7.
     */
    protected void selectWindow(int iWindow)
    {
        this.iWindow = iWindow;
    }

    protected int getCurrentWindow()
    {
        return iWindow;
    }

    /**
     * Returns the dynamic windows to their state at the start of a text.
     */
    public void reset()
    {
        // Copies into the existing array rather than replacing it, so references to dynamicOffset
        // stay valid. The clone at field setup leaves initialDynamicOffset itself unchanged.
        System.arraycopy(initialDynamicOffset, 0, dynamicOffset, 0, dynamicOffset.length);
        // Every text starts in dynamic window 0, at U+0080.
        iWindow = 0;
    }
}
