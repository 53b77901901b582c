/*
 * Immutable slicing settings; AudioRecognizer multiplies seqCount by tailSize to get the HTTP
 * dispatcher's request limit, and uses tailSize alone as its thread-pool size.
 */
package app.asr.config;

/**
 * 分片配置
 */
public class SliceConfig {

    private final int seqCount;

    private final int tailSize;

    private final int sliceSize;
    private final int remainderSize;

    private final boolean tailPresent;

    /**
     * Arguments come tailSize first and seqCount second, the reverse of field order; sliceSize is
     * filled from bufferSize, so passing 6400 there gives getSliceSize() == 6400.
     */
    public SliceConfig(int tailSize, int seqCount, int remainderSize, int bufferSize, int writeTimeout, boolean tailPresent) {
        this.seqCount = seqCount;
        this.tailSize = tailSize;
        this.remainderSize = remainderSize;
        this.tailPresent = tailPresent;
        this.sliceSize = bufferSize;
    }

    public int getSeqCount() {
        return seqCount;
    }

    public int getTailSize() {
        return tailSize;
    }

    public int getSliceSize() {
        return sliceSize;
    }

    public int getRemainderSize() {
        return remainderSize;
    }

    public boolean isTailPresent() {
        return tailPresent;
    }
}
