package com.soldelix.bizteacher.ui.publish.group;

import com.soldelix.bizteacher.model.PublishInfo;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;

import java.util.List;

/**
 * 发布回调接口
 *
 */
public interface PublishCallback {

    // 发布用户信息回调
    void onPublishComplete(PublishInfo publishInfo);

    // 发布资源回调
    void onPublishResourceComplete(List<PublishResource> publishResourceList, int action);
}
