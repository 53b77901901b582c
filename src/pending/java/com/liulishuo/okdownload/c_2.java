package com.liulishuo.okdownload;

import java.util.List;
import java.util.Map;

/**
 * Every callback takes the cause first. Connect and fetch events carry a blockIndex; trial and
 * task events do not.
 */
public interface c_2 {
    void connectEnd(e_2 cause, int blockIndex, int responseCode, Map<String, List<String>> requestHeaderFields);

    void connectStart(e_2 cause, int blockIndex, Map<String, List<String>> requestHeaderFields);

    void connectTrialEnd(e_2 cause, int responseCode, Map<String, List<String>> requestHeaderFields);

    void connectTrialStart(e_2 cause, Map<String, List<String>> requestHeaderFields);

    void downloadFromBeginning(e_2 cause, com.liulishuo.okdownload.j.d.b info, com.liulishuo.okdownload.j.e.b reason);

    void downloadFromBreakpoint(e_2 cause, com.liulishuo.okdownload.j.d.b info);

    void fetchEnd(e_2 cause, int blockIndex, long contentLength);

    void fetchProgress(e_2 cause, int blockIndex, long increaseBytes);

    void fetchStart(e_2 cause, int blockIndex, long contentLength);

    void taskEnd(e_2 cause, com.liulishuo.okdownload.j.e.a realCause, Exception e);

    void taskStart(e_2 cause);
}
