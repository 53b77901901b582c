package audio.buffer;

/**
 * short chunk
 */
public class ShortChunk {
    private final short[] data;

    /**
     * @param data 数据
     */
    public ShortChunk(short[] data) {
        // Keeps the caller's array itself, so later changes to it show through getData.
        this.data = data;
    }

    public short[] getData() {
        return data;
    }
}
