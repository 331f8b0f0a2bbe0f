package com.nortetix.license.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Parses a byte[] sequentially, extracting byte, short, int, and long values in the order
 * in which they are read.  Returns the type specified by each method.  Throws an IOException on EOF.
 */
public class ByteArrayParser {
    private ByteArrayInputStream stream;

    public ByteArrayParser(byte[] payload) {
        this.stream = new ByteArrayInputStream(payload);

    }

    public Byte readByte() throws IOException {
        int value = stream.read();
        if (value == -1) {
            throw new IOException("No more bytes in payload.");
        }

        return new Byte((byte) value);
    }

     public Short readShort() throws IOException {
         return new Short(readNumber(2).shortValue());
     }

    public Integer readInteger() throws IOException {
        return new Integer(readNumber(4).intValue());
    }

     public Integer readIntegerMidget() throws IOException {
        return new Integer(readNumber(3).intValue());
    }

    public Long readLong() throws IOException {
        return new Long(readNumber(8).longValue());
    }

    private BigInteger readNumber(int length) throws IOException {
        byte[] bytes = new byte[length];
        int readLength = stream.read(bytes);
        if (readLength < length) {
            throw new IOException("No more bytes in payload");
        }
        return new BigInteger(bytes);
    }

    public int bytesRemaining() throws IOException {
        return stream.available();
    }
}
