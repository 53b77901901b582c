package com.liulishuo.okdownload;

/**
 * a gets the task with failure details and remainCount; b gets the task alone.
 */
public interface b {
    void a(a task, e_2 cause, com.liulishuo.okdownload.j.e.a realCause, Exception e, int remainCount);
    void b(a task);
}
