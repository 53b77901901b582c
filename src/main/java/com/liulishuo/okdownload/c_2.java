/*
 * Declares listener callbacks that each receive a DownloadTask at a reported stage. The stages are
 * task start and end, a trial connection, per-block connection and fetch, and starting from
 * breakpoint info or from the beginning.
 */
package com.liulishuo.okdownload;

import java.util.List;
import java.util.Map;

public interface c_2 {
    /**
     * Block-level callbacks identify the block by blockIndex and receive the request headers as a
     * map from header name to a list of values.
     */
    void connectEnd(DownloadTask cause, int blockIndex, int responseCode, Map<String, List<String>> requestHeaderFields);

    void connectStart(DownloadTask cause, int blockIndex, Map<String, List<String>> requestHeaderFields);

    void connectTrialEnd(DownloadTask cause, int responseCode, Map<String, List<String>> requestHeaderFields);

    void connectTrialStart(DownloadTask cause, Map<String, List<String>> requestHeaderFields);

    /**
     * Receives the BreakpointInfo together with a ResumeFailedCause that accompanies a start from
     * the beginning.
     */
    void downloadFromBeginning(DownloadTask cause, com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info, com.liulishuo.okdownload.core.cause.ResumeFailedCause reason);

    void downloadFromBreakpoint(DownloadTask cause, com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info);

    void fetchEnd(DownloadTask cause, int blockIndex, long contentLength);

    void fetchProgress(DownloadTask cause, int blockIndex, long increaseBytes);

    void fetchStart(DownloadTask cause, int blockIndex, long contentLength);

    void taskEnd(DownloadTask cause, com.liulishuo.okdownload.core.cause.EndCause realCause, Exception e);

    void taskStart(DownloadTask cause);
}
