/*
 * Declares two DownloadContext callbacks; one also receives a task, end cause, exception and
 * remaining count.
 */
package com.liulishuo.okdownload;

public interface b {
    void a(DownloadContext task, DownloadTask cause, com.liulishuo.okdownload.core.cause.EndCause realCause, Exception e, int remainCount);
    void b(DownloadContext task);
}
