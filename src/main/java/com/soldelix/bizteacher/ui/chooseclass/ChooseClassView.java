/*
 * Callbacks the presenter uses to give the screen the class list, the school name or a load
 * failure.
 */
package com.soldelix.bizteacher.ui.chooseclass;

import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import java.util.List;

/**
 * 对外提供选择班级页的交互
 *
 */
public interface ChooseClassView {
    void getClassSuccess(List<EntityInfo> classList);

    void getFail();

    void getSchoolName(String name);
}
