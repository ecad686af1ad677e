package email.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream filter that can only return a fixed number of bytes before it simulates the end of
 * the stream.
 */
public class FixedLengthInputStream extends InputStream {

    /**
     * close() is not overridden, and InputStream.close does nothing, so closing this wrapper
     * leaves source open.
     */
    private final InputStream source;
    private final int length;
    private int position;

    /**
     * Construct an object that can read {@code length} bytes of data from {@code in}.
     * @param in The original input stream to read data from.
     * @param length The length of data to be read from {@code in}.
     */
    public FixedLengthInputStream(InputStream in, int length) {
        this.source = in;
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    @Override
    public int available() throws IOException {
        // Reports the remaining allowance, not what source can deliver without blocking. Example:
        // length 100 after 30 bytes gives 70.
        return length - position;
    }

    @Override
    public int read() throws IOException {
        if (position < length) {
            ++position;
            return source.read();
        } else {
            return -1;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (position < length) {
            // Caps each request at the remaining bytes. Example: length 10, position 8, len 4096
            // asks source for at most 2 bytes, so data beyond the limit stays unread.
            int lengthToRead = Math.min(length - position, len);
            int numberOfBytesRead = source.read(b, off, lengthToRead);
            // An early end of source passes through as -1 without advancing position.
            if (numberOfBytesRead == -1) {
                return -1;
            } else {
                position += numberOfBytesRead;
                return numberOfBytesRead;
            }
        } else {
            return -1;
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        // Delegates so the length cap applies to whole-array reads too.
        return read(b, 0 /* offset*/, b.length /* length */);
    }

    @Override
    public String toString() {
        return String.format("FixedLengthInputStream(in=%s, length=%d)", source.toString(), length);
    }
}
