/*
 * Callbacks through which GuideClassOrStudentPresenter reports results; most presenter operations
 * end in one success or one error method here.
 */
package com.soldelix.bizteacher.ui.guide.student;

import com.soldelix.tonot.common.network.EntityService;

import java.util.List;

public interface GuideClassOrStudentView {
    /**
     * Also used by the presenter's failure path, so empty strings here can mean the load failed.
     */
    void loadSchoolSuccess(String schoolName, String schoolId, String schoolPublicClassId);

    void loadClassError();

    void loadClassSuccess(List<EntityService.AllSchoolItem> schoolResponse);

    void joinOrExitClassSuccess(String msg, boolean isJoin, String classId, String className);

    /**
     * Shared failure callback for join, exit, create, update and add-child requests.
     */
    void joinOrExitClassError(String msg);

    void handleImageFail();

    void addNameListSuccess(List<EntityService.AddChildItem> nameList);

    void handImageSuccess(List<String> textList);

    void loadChildCountSuccess(int size);

    void loadChildCountError();

    void loadClassInfoSuccess(List<EntityService.ClassItem> classItemList);

    void loadClassInfoError();

    void getNameSuccess(String studentName, String parentName);

    void addChildSuccess();

    void addChildRepeated(List<EntityService.AddChildItem> children);

    /**
     * Receives the id the server returned with error 10029, not a newly created class.
     */
    void createClassError(String classId, String className, String schoolId);

    void createClassSuccess(String createSuss);
}
