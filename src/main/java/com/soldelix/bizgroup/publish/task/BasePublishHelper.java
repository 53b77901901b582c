/*
 * Base for helpers that turn one stored publish task into a blocking network call through the
 * timeline service given to the constructor.
 */
package com.soldelix.bizgroup.publish.task;

import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

/**
 * 生成发布内容的类.
 */
public abstract class BasePublishHelper {

    protected TimelineService service;

    public BasePublishHelper(TimelineService service) {
        this.service = service;
    }

    // 单个发送任务
    public abstract BaseResponse publish(PublishTask task);
}
