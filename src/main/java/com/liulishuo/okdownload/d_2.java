/*
 * Declares a reduced task listener with task start and end, plus two one-letter callbacks
 * receiving BreakpointInfo, the second also a ResumeFailedCause.
 */
package com.liulishuo.okdownload;

public interface d_2 {
    void a(DownloadTask cause, com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info);
    void b(DownloadTask cause, com.liulishuo.okdownload.core.breakpoint.BreakpointInfo info, com.liulishuo.okdownload.core.cause.ResumeFailedCause reason);
    void taskEnd(DownloadTask cause, com.liulishuo.okdownload.core.cause.EndCause realCause, Exception e);
    void taskStart(DownloadTask cause);
}
