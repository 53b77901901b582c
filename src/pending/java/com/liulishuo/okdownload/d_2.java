package com.liulishuo.okdownload;

/**
 * A smaller callback set: task start and end, plus a and b with the info object.
 */
public interface d_2 {
    void a(e_2 cause, com.liulishuo.okdownload.j.d.b info);
    void b(e_2 cause, com.liulishuo.okdownload.j.d.b info, com.liulishuo.okdownload.j.e.b reason);
    void taskEnd(e_2 cause, com.liulishuo.okdownload.j.e.a realCause, Exception e);
    void taskStart(e_2 cause);
}
