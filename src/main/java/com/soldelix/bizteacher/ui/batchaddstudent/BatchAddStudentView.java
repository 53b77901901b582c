/*
 * Callbacks the presenter uses to report the class title and members, photo name recognition, and
 * batch add outcomes back to the screen.
 */
package com.soldelix.bizteacher.ui.batchaddstudent;

import com.soldelix.bizteacher.model.BatchNameItem;

import java.util.List;

public interface BatchAddStudentView {

    void addStudentSuccess();

    void addStudentFail();

    void addStudentRepeat();

    void handImageSuccess(List<String> words);

    void handleImageFail();

    void loadDataFail();

    void loadNameComplete(String name);

    void loadStudentListComplete(List<BatchNameItem> list);
}
