/*
 * Reports a task's outcome: a result with its duration, or a failure response code.
 */
package app.callback2;

import audio.buffer.ShortChunk;

public interface AudioCallback
{

    void onResult(String taskId, int duration, ShortChunk chunk);

    void onFailure(String taskId, int responseCode, ShortChunk chunk);
}
