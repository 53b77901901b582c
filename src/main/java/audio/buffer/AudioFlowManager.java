package audio.buffer;

import java.util.HashMap;
import java.util.Map;

import app.callback2.AudioCallback;
import app.util.log.LogUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 音频流管理器
 */
public class AudioFlowManager {
    private final Logger logger = LoggerFactory.getLogger(AudioFlowManager.class);

    private final int chunkSize;// 分片大小
    private final int capacity;// 初始容量
    private AudioCallback listener;// 回调

    // 通过音频流id找到音频流
    private final Map<String, AudioFlow> flows;

    /**
     * @param chunkSize 分片大小
     * @param capacity  音频流缓冲区的初始容量
     * @param listener  音频数据回调
     */
    public AudioFlowManager(int chunkSize, int capacity, AudioCallback listener) {
        this.chunkSize = chunkSize;
        this.capacity = capacity;
        this.listener = listener;
        this.flows = new HashMap<>();
    }

    /**
     * 添加音频流
     *
     * @param flowId 音频流Id
     */
    public void addFlow(String flowId) {
        AudioFlow flow = new AudioFlow(flowId, chunkSize, capacity);
        // An existing flow with the same id is replaced, losing its buffered audio.
        flows.put(flowId, flow);
    }

    /**
     * 为当前音频流写数据
     *
     * @param flowId 音频流Id
     * @param data   数据
     * @param offset 偏移量
     * @param length 数据长度
     * @return 当前音频分片索引
     */
    public int write(String flowId, short[] data, int offset, int length) {
        AudioFlow flow = flows.get(flowId);
        // -1 means the flow is unknown, already ended, or was given null data.
        return flow != null ? flow.write(data, offset, length) : -1;
    }

    /**
     * 重置音频流
     *
     * @param flowId 音频流Id
     */
    public void resetFlow(String flowId) {
        // The id must have been added; for an unknown id get returns null and this call throws
        // NullPointerException.
        flows.get(flowId).reset();
    }

    /**
     * 停止当前音频流的写入
     *
     * @param flowId 音频流Id
     */
    public void endFlow(String flowId) {
        AudioFlow audioFlow = flows.get(flowId);
        if (audioFlow != null)
            audioFlow.finish();
    }

    /**
     * 读取当前音频流中给定范围段音频数据
     *
     * @param flowId 音频流Id
     * @param st     开始索引
     * @param len    读取长度
     * @return 给定范围音频数据
     */
    public short[] readAudio(String flowId, int st, int len) {
        final AudioFlow flow = flows.get(flowId);
        // Also null when the range reaches past what the flow has written.
        if (flow != null) return flow.read(st, len);
        LogUtil.warn(logger, "the audio flow is null..");
        return null;
    }


    /**
     * 音频信息
     */
    public class SegmentInfo {
        final int index;
        final int chunkSize;
        final int remaining;
        final boolean finished;

        /**
         * @param index     分片索引
         * @param chunkSize 分片大小
         * @param remaining 剩余长度
         * @param finished  是否停止写
         */
        public SegmentInfo(int index, int chunkSize, int remaining, boolean finished) {
            this.index = index;
            this.chunkSize = chunkSize;
            this.remaining = remaining;
            this.finished = finished;
        }

        public int getIndex() {
            return index;
        }

        public int getRemaining() {
            return remaining;
        }

        public int getChunkSize() {
            return chunkSize;
        }

        public boolean isFinished() {
            return finished;
        }
    }

    /**
     * 获得当前音频流的信息
     *
     * @param flowId 音频流Id
     * @return 音频信息
     */
    public SegmentInfo getFlowInfo(String flowId) {
        final AudioFlow flow = flows.get(flowId);
        if (flow != null) return flow.getInfo();
        return null;
    }

    /**
     * 注册回调
     *
     * @param listener 音频数据回调
     */
    public void setListener(AudioCallback listener) {
        this.listener = listener;
    }


    /**
     * 指定分片大小和音频流初始容量
     *
     * @param chunkSize 分片大小
     * @param capacity  音频流缓冲区的初始容量
     */
    public AudioFlowManager(int chunkSize, int capacity) {
        this(chunkSize, capacity, null);
    }


    /**
     * Keeps every written sample in one growing buffer, so read can fetch any past range, and cuts
     * it into chunks of chunkSize as data arrives.
     */
    class AudioFlow {
        final String flowId;// 音频流id
        final GrowableShortBuffer buffer;// Buffer
        boolean ended;// 是否停止
        int chunkSize;// 分片大小
        int segmentIndex;// 分片索引

        /**
         * 音频流
         *
         * @param flowId    音频流id
         * @param chunkSize 每个分块的大小
         * @param capacity  缓冲区初始大小
         */
        AudioFlow(String flowId, int chunkSize, int capacity) {
            this.flowId = flowId;
            this.buffer = new GrowableShortBuffer(capacity);
            ended = false;
            this.chunkSize = chunkSize;
            segmentIndex = 0;
        }

        /**
         * Reads the manager's current listener at call time; with none set, the chunk is dropped.
         * segmentIndex still holds the index of the chunk being emitted.
         */
        private void emitChunk(ShortChunk chunk) {
            if (listener != null) {
                listener.onResult(flowId, segmentIndex, chunk);
            }
        }

        private void emitRemainder(ShortChunk chunk) {
            if (listener != null) {
                listener.onResult(flowId, segmentIndex, chunk);
            }
        }

        synchronized int write(short[] data, int offset, int length) {
            if (data == null) return -1;
            if (ended) return -1;// 音频写入已结束则返回-1

            if (offset < 0 || offset > data.length || length < 0 || offset + length < 0 || offset + length > data.length)
                throw new IndexOutOfBoundsException();

            buffer.append(data, offset, length);
            final int len = buffer.getLength();

            // 计算已组成的完整分块
            while (len - segmentIndex * chunkSize >= chunkSize) {
                // Emits every complete chunk past the last one sent. With chunkSize 160,
                // segmentIndex 0 and 350 samples, this emits two chunks, leaves segmentIndex at 2
                // and keeps 30 samples pending.
                final short[] copy = buffer.copyOut(segmentIndex * chunkSize, chunkSize);
                emitChunk(new ShortChunk(copy));
                segmentIndex++;
            }

            // Number of full chunks emitted so far.
            return segmentIndex;
        }

        void reset() {
            buffer.clear();
            // The flow is open again after reset, so writes are accepted and the index
            // restarts at 0.
            ended = false;
            segmentIndex = 0;
        }

        synchronized void finish() {
            // Later writes return -1. The tail after the last full chunk is emitted, as an empty
            // array when the length is a multiple of chunkSize.
            ended = true;
            final int len = buffer.getLength();
            final short[] copy = buffer.copyOut(segmentIndex * chunkSize, len - chunkSize * segmentIndex);
            emitRemainder(new ShortChunk(copy));
        }

        public short[] read(int st, int len) {
            // The range is in samples from the start of the flow.
            return buffer.copyOut(st, len);
        }

        synchronized SegmentInfo getInfo() {
            final int len = buffer.getLength();
            // remaining counts samples after the last full chunk: 350 written with chunkSize 160
            // at index 2 gives 30.
            return new SegmentInfo(
                    segmentIndex,
                    chunkSize,
                    len - segmentIndex * chunkSize,
                    ended);
        }
    }
}
