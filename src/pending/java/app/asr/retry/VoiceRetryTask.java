/*
 * Re-sends stored audio as a sequence of AudioChunks put into a blocking queue. retry copies as
 * many full chunks as sliceInfo's index from audioData and tags each as a middle slice; if the
 * segment is finished, it appends the remainder as the last slice. cancel stops the loop between
 * chunks and suppresses the final slice.
 */
package app.asr.retry;

import app.asr.task.RecognitionTask;
import app.util.log.LogUtil;

import audio.buffer.AudioFlowManager;
import audio.buffer.ShortChunk;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 重传控制器
 *
 */
public class VoiceRetryTask {

    private final Logger logger = LoggerFactory.getLogger(VoiceRetryTask.class);
    private final BlockingQueue<RecognitionTask.AudioChunk> queue;

    private boolean canceled;


    private final AudioFlowManager.SegmentInfo sliceInfo;
    private final  String sessionId;

    private int totalSlices;
    private int startIndex;

    private final  short [] audioData;
    public VoiceRetryTask(String sessionId,int startSeq, short [] audioData, AudioFlowManager.SegmentInfo sliceInfo, BlockingQueue<RecognitionTask.AudioChunk> queue) {
        this.sessionId = sessionId;
        this.audioData = audioData;
        this.sliceInfo = sliceInfo;
        this.queue = queue;
        this.canceled = false;
        this.startIndex = startSeq;
        // The slice count is read from sliceInfo once, at construction.
        this.totalSlices = sliceInfo.getIndex();
    }

    /**
     * Only sets a flag that retry checks before each chunk; a put already blocked on a full queue
     * is not woken by it.
     */
    public  void cancel(){
        this.canceled = true;
    }



    public int getTotalSlices() {
        return totalSlices;
    }

    public int getStartIndex() {
        return startIndex;
    }


    public void retry() {
        LogUtil.debug(logger, " start retry voice flow.");
        int seq = sliceInfo.getIndex();
        int chunkSize = sliceInfo.getChunkSize();
        int remaining = sliceInfo.getRemaining();
        boolean finished = sliceInfo.isFinished();
        LogUtil.debug(logger, "seq = " +seq+", isCanceled="+canceled);
        /* 发送切分的数据 */
        int i = 0;
        // Example: with seq 3 and chunkSize 320, chunks are copied from offsets 0, 320 and 640 as
        // indices 0 to 2; each put blocks while the queue is full, and audioData shorter than seq
        // times chunkSize makes arraycopy throw.
        for (; i < seq && !canceled; ++i) {

            // 构建voice data 并放入等待队列
            short[] buffer = new short[chunkSize];
            System.arraycopy(audioData, i*chunkSize, buffer, 0, chunkSize);

            ShortChunk shortBuf = new ShortChunk(buffer);
            try {
                // 0：中间分片
                queue.put(new RecognitionTask.AudioChunk(sessionId, i, 0, shortBuf));
            } catch (InterruptedException e) {
                // An interrupted put stops the retry; the interrupt status is kept for the caller.
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
        }

        // Here i equals seq unless cancel ended the loop, so the last slice starts at offset
        // seq*chunkSize; in the example with remaining 100, it is 100 shorts from offset 960, sent
        // as index 3.
        if (finished && !canceled) {
            short[] buffer = new short[remaining];
            System.arraycopy(audioData, i*chunkSize, buffer, 0, remaining);

            ShortChunk shortBuf = new ShortChunk(buffer);
            try {
                // 1：最后一个分片
                queue.put(new RecognitionTask.AudioChunk(sessionId, i, 1, shortBuf));
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt status; no step follows, so retry then returns normally.
                Thread.currentThread().interrupt();
            }
        }

    }
}
