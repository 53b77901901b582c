/*
 * Wraps an input stream to decode integers and strings in a chosen byte order while counting the
 * bytes consumed. Every read and skip override adds its count to bytesRead, and skipToPosition
 * uses that count to move to an absolute offset. readInt and readShort fill a shared 8-byte
 * scratch array, then decode it through a ByteBuffer that wraps the array. setByteOrder sets the
 * order that decoding uses.
 */
package app.exif;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

class ByteOrderedInputStream extends FilterInputStream {
    private final byte[] scratch = new byte[8];
    private final ByteBuffer buffer = ByteBuffer.wrap(scratch);
    private int bytesRead = 0;

    protected ByteOrderedInputStream(InputStream in) {
        super(in);
    }

    /**
     * Skips repeatedly until all bytes are consumed; only a real end of stream is reported.
     */
    public void skipFully(long bytes) throws IOException {
        long remaining = bytes;
        while (remaining > 0) {
            long skipped = skip(remaining);
            // skip may return 0 before the end of the stream. Reading one byte tells a real end
            // (-1) apart from a stall, and it still moves forward by one.
            if (skipped <= 0) {
                if (read() == -1) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            remaining -= skipped;
        }
    }

    public void skipToPosition(long position) throws IOException {
        // The position is counted from where this wrapper started reading. If it is at or behind
        // bytesRead, the difference is zero or negative and nothing is skipped, so this never
        // moves backwards.
        skipFully(position - bytesRead);
    }

    public ByteOrder getByteOrder() {
        return buffer.order();
    }

    public void setByteOrder(ByteOrder byteOrder) {
        buffer.order(byteOrder);
    }

    public int getBytesRead() {
        return bytesRead;
    }

    public void readFully(byte[] buffer) throws IOException {
        readFully(buffer, 0, buffer.length);
    }

    /**
     * Reads repeatedly until length bytes arrive; only a real end of stream is reported.
     */
    public void readFully(byte[] buffer, int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            // Calls this class's read override, so the bytes are added to bytesRead.
            final int result = read(buffer, offset + total, length - total);
            if (result < 0) {
                throw new EOFException();
            }
            total += result;
        }
    }

    public String readString(int charSize, Charset charset) throws IOException {
        // read expresses in byte unit.
        final byte[] bytes = new byte[charSize];
        readFully(bytes);
        return new String(bytes, charset);
    }

    public long readUnsignedInt() throws IOException {
        // The mask keeps the low 32 bits. For example, bytes FF FF FF FE read as int -2 and become
        // 4294967294.
        return ((long) readInt() & 0xffffffffL);
    }

    public int readUnsignedShort() throws IOException {
        return readShort() & 0xffff;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        final int result = in.read(buffer);
        bytesRead += result >= 0 ? result : 0;
        return result;
    }

    public int readInt() throws IOException {
        readFully(scratch, 0, 4);
        ((Buffer) buffer).rewind();
        // The rewind puts the position back to 0, so this decodes scratch[0..3]. For example,
        // bytes 00 00 00 01 give 1 in big-endian order and 16777216 in little-endian.
        return buffer.getInt();
    }

    public short readShort() throws IOException {
        readFully(scratch, 0, 2);
        ((Buffer) buffer).rewind();
        // For example, bytes 00 01 give 1 in big-endian order and 256 in little-endian.
        return buffer.getShort();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        final long skipped = in.skip(byteCount);
        // in.skip returns the count actually skipped, which is 0 or more, so it is added as is.
        bytesRead += skipped;
        return skipped;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        final int result = in.read(buffer, offset, length);
        // A -1 end-of-stream result adds nothing to the count.
        bytesRead += result >= 0 ? result : 0;
        return result;
    }

    @Override
    public int read() throws IOException {
        final int result = in.read();
        bytesRead += result >= 0 ? 1 : 0;
        return result;
    }
}
