package com.nortetix.fmkit.unicode;

/**
* This converts from SCSU encoded byte array to UTF16 char array. It
* provides methods to convert an SCSU encoded byte array to a string.
*/
public class Expand extends SCSU
{
    protected void defineWindow(int iWindow, byte bOffset)
        throws IllegalInputException
    {
        // Bytes are signed, so the offset byte is widened to 0 to 255 first; (byte)0xF9 is -7 and
        // becomes 249.
        int iOffset = (bOffset < 0) ? bOffset + 256 : bOffset;
        if (iOffset == 0) {
            // Offset byte 0 defines no window.
            throw new IllegalInputException();
        }
        else if (iOffset < gapThreshold) {
            // Dynamic window offsets are easy: they are a multiple of 128.
            dynamicOffset[iWindow] = iOffset << 7;
        }
        else if (iOffset < 0xA8) {
            // Hangul offsets are shifted up to start at 0xAC00.
            dynamicOffset[iWindow] = (iOffset << 7) + gapOffset;
        }
        else if (iOffset < fixedThreshold) {
            // Bytes from 0xA8 up to fixedThreshold define no window and are rejected.
            throw new IllegalInputException("iOffset == " + iOffset);
        }
        else {
            // Fixed window offsets are listed in the table.
            dynamicOffset[iWindow] = fixedOffset[iOffset - fixedThreshold];
        }
        selectWindow(iWindow);
    }

    protected void defineExtendedWindow(char chOffset)
    {
        int iWindow = chOffset >>> 13; // Highest 3 bits.
        // The low 13 bits count 128-character steps above 0x10000, so 0x2001 defines window 1 at
        // 0x10080.
        dynamicOffset[iWindow]
            = ((chOffset & 0x1fff) << 7) + 0x10000;
        selectWindow(iWindow);
    }

    /**
     * Number of characters written to output string.
     */
    protected int iOut, iIn;
    {
        iOut = 0;
        iIn = 0;
    }

    /**
     * Expands bytes in Unicode mode until a window command switches
     * back to single-byte mode.
     * @param in a byte array containing the SCSU representation of the string
     * @param sb a StringBuffer in which to place the expanded UTF16 string
     * @param iCur the position in in at which to begin processing; should
     * point to the byte after the SCU command
     * @return the index of the last byte in the input processed by expandUnicode
     * @throws IllegalInputException if the SCSU format seems to be invalid
     * @throws EndOfInputException if the byte array runs out before the end of the
     * Unicode string is found
     */
    protected int expandUnicode(byte[] in, int iCur, StringBuffer sb)
        throws IllegalInputException, EndOfInputException
    {
        // Stops one byte short of the end because every branch reads at least the byte after iCur.
        for ( ; iCur < in.length-1; iCur++) {
            // Compared as signed bytes: (byte)0xE0 is -32 and (byte)0xE7 is -25, so the range
            // stays contiguous.
            if (in[iCur] >= (byte)0xE0 && in[iCur] <= (byte)0xE7) {
                // Select a dynamic window and leave Unicode mode.
                Debug.out("SelectWindow: ", in[iCur]);
                selectWindow(in[iCur] - (byte)0xE0);
                return iCur;
            }
            else if (in[iCur] >= (byte)0xE8 && in[iCur] <= (byte)0xEF) {
                // Define a dynamic window and leave Unicode mode.
                defineWindow(in[iCur] - (byte)0xE8, in[iCur+1]);
                return iCur+1;
            }
            else if (in[iCur] == (byte)0xF1) {
                // The extended window needs two argument bytes after the tag.
                if (iCur < in.length-2) {
                  defineExtendedWindow(charFromTwoBytes(in[iCur+1], in[iCur+2]));
                  return iCur+2;
                }
                else break; // Input is incomplete.
            }
            else {  // Process the next two bytes as a Unicode character.
                if (in[iCur] == (byte)0xF0) {
                    // 0xF0 quotes the next two bytes, so a character whose high byte equals a tag
                    // can still be written.
                    if (iCur < in.length-2) {
                        iCur++;
                    }
                    else break; // Input is incomplete.
                }
                char ch = charFromTwoBytes(in[iCur], in[iCur+1]);
                sb.append(ch);
                iOut++;         // Increment character counter.
                iCur++;         // Compensate for the extra byte.
            }
        }
        // Ending exactly at in.length means every byte was used; an SCU as the last byte also
        // lands here. A single stray byte or a break on incomplete input ends as
        // EndOfInputException.
        if (iCur == in.length) return iCur;
        else throw new EndOfInputException();
    }

    /**
     * Convenience routine to get large chars from two bytes.
     * Big-endian byte order is assumed (high byte first).
     */
    public static char charFromTwoBytes(byte hi, byte lo)
    {
        // Each byte is widened without its sign, so 0x4E and (byte)0x2D give 0x4E2D.
        char ch = (lo < 0 ? (char)(256 + lo) : (char)(lo));
        ch += (char)((hi < 0 ? (char)(256 + hi) : (char)(hi)) << 8);
        return ch;
    }

    /**
     * @param in a byte array containing the SCSU representation of the string
     * @return the expanded String
     * @throws IllegalInputException if the SCSU format seems to be invalid
     * @throws EndOfInputException if the byte array runs out before the end of the
     * Unicode string is found
     */
    protected String expandSingleByte(byte[] in)
        throws IllegalInputException, EndOfInputException
    {
        StringBuffer sb = new StringBuffer(in.length);
        // Window state is not reset here, so a second call continues in the windows the previous
        // input left. Call reset first for independent input.
        iOut = 0;

        int iStaticWindow;
        int iDynamicWindow;

        // Decode bytes until the input is used up.
        int iCur;
        decode:
        for (iCur = 0; iCur < in.length; iCur++) {
            // SQn quotes one character only, so the static window goes back to 0 for every byte.
            iStaticWindow = 0;
            // Set the default dynamic window.
            iDynamicWindow = getCurrentWindow();
            switch(in[iCur]) {
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08:
                Debug.out("SQn:", iStaticWindow);
                if (iCur < in.length-1) {
                    iDynamicWindow
                        = iStaticWindow = in[iCur++] - SQ0; // Select a static window.
                } else {
                    Debug.out("SQn missing argument: ", in, iCur);
                    // Leaves iCur on the tag, so the check after the loop throws
                    // EndOfInputException.
                    break decode;
                }
                // Don't break! Fall through to the default case, so
                // the next byte will be used.
            default:
                // Process the next character.
                if (in[iCur] >= 0) {
                    // ASCII chars are easy; just use the current offset.
                    int ch = in[iCur] + staticOffset[iStaticWindow];
                    sb.append((char)ch);
                    iOut++;
                } else {
                    // Extended ASCII characters use the dynamic window offset.
                    int ch = in[iCur] + 256;
                    ch -= 128; // Remove high bit.
                    ch += dynamicOffset[iDynamicWindow];

                    Debug.out("Dynamic: ", (char)ch);
                    // For example, ch 0x10080 gives the high surrogate 0xD800 and the low
                    // surrogate 0xDC80.
                    if (ch >= 0x10000) {
                        // The character is outside of the range
                        // 0000-FFFF and needs a surrogate pair.
                        Debug.out("Extension character: ", ch);
                        ch -= 0x10000;
                        sb.append((char)((ch>>10)+0xD800)); // High surrogate.
                        iOut++;
                        sb.append((char)((ch & ~0xFc00)+0xDC00)); // Low surrogate.
                        iOut++;
                    } else {
                        // Ordinary case.
                        sb.append((char)ch);
                        iOut++;
                    }
                }
                break;
                
            // Change static window.
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
                // SCn changes the current window until the next change, unlike SQn.
                selectWindow(in[iCur] - SC0);
                break;

            // Change window offset.
            case 0x18:
            case 0x19:
            case 0x1A:
            case 0x1B:
            case 0x1C:
            case 0x1D:
            case 0x1E:
            case 0x1F:
                // Advances iCur onto the offset byte so the loop continues after it.
                if (++iCur < in.length) {
                    defineWindow(in[iCur-1] - SD0, in[iCur]);
                } else {
                    Debug.out("SDn missing argument: ", in, iCur-1);
                    throw new EndOfInputException();
                }
                break;

            // Quoted selection of a single character.
            case 0x0E:
                // Both bytes of the quoted character are consumed, and the check fails when either
                // is missing.
                if ((iCur += 2) < in.length) {
                    char ch = charFromTwoBytes(in[iCur-1], in[iCur]);
                    Debug.out("Quoted: ", ch);
                    sb.append(ch);
                    iOut++;
                } else {
                    Debug.out("SQU missing argument: ", in, iCur-2);
                    throw new EndOfInputException();
                }
                break;

            // Select an extended symbol as the current dynamic window.
            case 0x0B:
                if ((iCur += 2) < in.length) {
                    defineExtendedWindow
                        (charFromTwoBytes(in[iCur-1], in[iCur]));
                } else {
                    Debug.out("SDn missing argument: ", in, iCur-1);
                    throw new EndOfInputException();
                }
                break;

            // Reserved control code.
            case 0x0C:
                throw new IllegalInputException();
                
            // Select Unicode characters until the next change window command.
            case SCU:
                // expandUnicode returns the last byte it used, and the loop increment moves past
                // it.
                iCur = expandUnicode(in, iCur+1, sb);
                break;
            }
        }
        if (iCur >= in.length) {
            sb.setLength(iOut);
            // Kept for bytesRead.
            iIn = iCur;
            return sb.toString();
        }
        else {
            Debug.out("Length ==" + in.length + " iCur ="
                          , iCur);
            throw new EndOfInputException();
        }
    }

    /**
     * @param in a byte array containing the SCSU representation of the string
     * @return the expanded String
     * @throws IllegalInputException if the SCSU format seems to be invalid
     * @throws EndOfInputException if the byte array runs out before the end of the
     * Unicode string is found
     */
    public String expand(byte[] in)
        throws IllegalInputException, EndOfInputException
    {
        String str = expandSingleByte(in);
        Debug.out("expand output: ", str.toCharArray());
        return str;
    }

    /**
     * Reset the input/output pointers to 0 .
     */
    public void reset()
    {
        iOut = 0;
        iIn = 0;
        super.reset();
    }

    /**
     * Get the number of characters written to the output string.
     */
    public int charsWritten()
    {
        return iOut;
    }

    /**
     * Get the input position reached by the last expansion.
     */
    public int bytesRead()
    {
        return iIn;
    }
}
