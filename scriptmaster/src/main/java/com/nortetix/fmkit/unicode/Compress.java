package com.nortetix.fmkit.unicode;

import java.io.ByteArrayOutputStream;

/**
 * This converts a UTF16 string to an SCSU encoded byte array. Characters
 * that a dynamic window can reach are written in single-byte mode,
 * defining windows as needed; runs of the others (such as CJK ideographs,
 * Hangul syllables and surrogate pairs) are written in Unicode mode.
 */
public class Compress extends SCSU
{
    /**
     * @param text the string to compress
     * @return the SCSU representation of the string, to be read from the
     * initial window state
     */
    public byte[] compress(String text)
    {
        // Starts from the initial window state, which the returned bytes assume.
        reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() + 16);
        // When each dynamic window was last used, to pick the one to redefine.
        int[] lastUse = new int[dynamicOffset.length];
        boolean unicodeMode = false;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int offsetByte = windowOffsetByte(ch);

            if (ch >= 0x80 && offsetByte < 0) {
                // No window reaches ch: write it as UTF16, big-endian.
                if (!unicodeMode) {
                    out.write(SCU);
                    unicodeMode = true;
                }
                // ByteArrayOutputStream.write keeps only the low 8 bits, so these two calls write
                // the high byte and then the low byte.
                out.write(ch >> 8);
                out.write(ch);
                continue;
            }
            if (unicodeMode) {
                // Leaving Unicode mode needs a UCn tag, which re-selects the current window that
                // single-byte mode continues with.
                out.write(UC0 + getCurrentWindow());
                unicodeMode = false;
            }

            if (ch < 0x80) {
                // ASCII; control characters that are tags get quoted.
                if (ch < 0x20 && ch != 0x00 && ch != '\t' && ch != '\n' && ch != '\r') {
                    // NUL, tab, LF and CR pass unquoted; any other control byte would be read as a
                    // tag.
                    out.write(SQ0);
                }
                out.write(ch);
            }
            else {
                int iWindow = findWindow(ch);
                if (iWindow < 0) {
                    // Redefine the window that was used longest ago.
                    iWindow = 0;
                    for (int w = 1; w < lastUse.length; w++) {
                        if (lastUse[w] < lastUse[iWindow]) {
                            iWindow = w;
                        }
                    }
                    out.write(SD0 + iWindow);
                    // The decoder computes its offset from this byte, so dynamicOffset must follow
                    // it or later bytes would be written against a different window.
                    out.write(offsetByte);
                    dynamicOffset[iWindow] = windowOffset(offsetByte);
                }
                else if (iWindow != getCurrentWindow()) {
                    out.write(SC0 + iWindow);
                }
                selectWindow(iWindow);
                // Stored as i+1 so a used window never ties with an unused one. An unused window
                // stays at 0 and is therefore redefined first.
                lastUse[iWindow] = i + 1;
                // For example, a window at 0x0400 and ch 0x0416 give the byte 0x96.
                out.write(0x80 + ch - dynamicOffset[iWindow]);
            }
        }
        return out.toByteArray();
    }

    /**
     * Returns the dynamic window that reaches ch, the current one first,
     * or -1 if none does.
     */
    private int findWindow(char ch)
    {
        if (inWindow(ch, getCurrentWindow())) {
            return getCurrentWindow();
        }
        for (int iWindow = 0; iWindow < dynamicOffset.length; iWindow++) {
            if (inWindow(ch, iWindow)) {
                return iWindow;
            }
        }
        return -1;
    }

    private boolean inWindow(char ch, int iWindow)
    {
        return ch >= dynamicOffset[iWindow] && ch < dynamicOffset[iWindow] + 0x80;
    }

    /**
     * Returns the window offset byte of a window that reaches ch, a fixed
     * window if one does, or -1 if no window can reach ch.
     */
    private static int windowOffsetByte(char ch)
    {
        for (int i = 0; i < fixedOffset.length; i++) {
            if (ch >= fixedOffset[i] && ch < fixedOffset[i] + 0x80) {
                // Fixed windows are checked first, so they are preferred to a computed offset.
                return fixedThreshold + i;
            }
        }
        // Below the gap, offset byte n defines the window at n * 128, so 0x0416 >> 7 = 8 gives the
        // window at 0x0400.
        if (ch >= 0x80 && ch < gapThreshold << 7) {
            return ch >> 7;
        }
        if (ch >= gapOffset + (gapThreshold << 7)) {
            // Above the gap, gapOffset is taken off before dividing by 128, which is the inverse
            // of windowOffset.
            return (ch - gapOffset) >> 7;
        }
        return -1;
    }

    /**
     * Returns the offset of the window that a window offset byte defines.
     */
    private static int windowOffset(int offsetByte)
    {
        if (offsetByte >= fixedThreshold) {
            return fixedOffset[offsetByte - fixedThreshold];
        }
        else if (offsetByte >= gapThreshold) {
            return (offsetByte << 7) + gapOffset;
        }
        else {
            return offsetByte << 7;
        }
    }
}
