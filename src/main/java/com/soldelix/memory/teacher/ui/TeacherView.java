/*
 * Callback the presenter uses to hand the computed new-group count to its screen.
 */
package com.soldelix.memory.teacher.ui;

public interface TeacherView {
    void getNewCountSuccess(int count);
}
