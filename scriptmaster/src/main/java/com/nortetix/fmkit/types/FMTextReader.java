package com.nortetix.fmkit.types;

import java.io.IOException;
import java.io.Reader;

/**
 * Implements a java.io.Reader for FMText objects
 */
public class FMTextReader extends Reader {

	private FMText textPtr;
	private long length;
	private long pointer = 0;
	
	public FMTextReader( FMText textPtr ) {
		this.textPtr = textPtr;
		// The length is read once here; every later bound on pointer uses this value.
		length = textPtr.getTextLength();
	}

    /**
     * Reads up to <code>len</code> characters from the text into the given array.
     * @return the number of characters read, or -1 when there is nothing left to read
     */
	public int read(char cbuf[], int off, int len) throws IOException {
        // Can't read more than the size of the array...
		if ( len > cbuf.length ) {
			len = cbuf.length;
		}
        // Can't read more than length remaining...
		if ( len > length - pointer ) {
			len = (int) (length - pointer);
		}
		if ( len == 0 ) {
			return -1;
		}
		textPtr.readCharArray( pointer, cbuf, off, len );
		// Advancing by the clamped count keeps pointer within 0..length, so a call after the end
		// returns -1.
		pointer += len;
		return len;
	}

	public void close() throws IOException {
	}
	
	public long skip( long n ) throws IOException {
        long newPointer = pointer + n;
        // Skipping past the end stops at length, so with 3 characters left and n of 10 this
        // returns 3.
        if ( newPointer > length ) {
            newPointer = length;
        }
        long result = newPointer - pointer;
        pointer = newPointer;
		return result;
	}

    /**
     * Retrieves the length of the text
     */
    public long getLength() {
        return length;
    }
	
}
