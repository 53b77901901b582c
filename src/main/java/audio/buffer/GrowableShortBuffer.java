/*
 * An append-only short array that starts at a given capacity and grows as data is added. length
 * counts the valid samples, and the backing array is allocated only on first use.
 */
package audio.buffer;

/**
 * 可以自增的short buffer
 */
public class GrowableShortBuffer {
    private short[] data;
    private int length;
    private final int capacity;

    public GrowableShortBuffer(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Allocates the initial array lazily, also after clear has dropped it.
     */
    private short[] ensureData() {
        if (data == null) data = new short[capacity];
        return data;
    }

    private void grow(int minCapacity) {
        // Doubles the array or jumps straight to the needed size, whichever is larger: with
        // capacity 4 holding 3 samples, appending 6 needs 9, so the array grows to max(8, 9) = 9.
        short[] newData = new short[Math.max(ensureData().length * 2, minCapacity)];
        System.arraycopy(ensureData(), 0, newData, 0, length);
        data = newData;
    }

    public void append(short[] src, int srcOffset, int srcLength) {
        if (src == null) return;
        if (srcOffset < 0 || srcOffset > src.length || srcLength < 0 || srcOffset + srcLength < 0 || srcOffset + srcLength > src.length)
            throw new IndexOutOfBoundsException();

        int newLength = length + srcLength;
        if (newLength > ensureData().length) grow(newLength);

        System.arraycopy(src, srcOffset, ensureData(), length, srcLength);
        length = newLength;
    }

    public void clear() {
        length = 0;
        // Drops the array so its memory can be reclaimed; the next access reallocates it at the
        // initial capacity.
        data = null;
    }

    public short[] copyOut(int startIndex, int len) {
        // Returns null instead of throwing when the range reaches past the written data.
        if (startIndex < 0 || len < 0 || startIndex + len > length) return null;
        short[] copy = new short[len];
        System.arraycopy(ensureData(), startIndex, copy, 0, len);
        return copy;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return "capacity = " + ensureData().length + ", len = " + length;
    }
}
