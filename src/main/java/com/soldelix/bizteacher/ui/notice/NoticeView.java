/*
 * Callbacks that NoticePresenter uses to deliver loaded class entities, any failure, and a
 * successful publish.
 */
package com.soldelix.bizteacher.ui.notice;

import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import java.util.List;

public interface NoticeView {
    void onLoadClass(List<EntityInfo> entityInfos);

    void onFail();

    void onPublishSuccess();
}
