/*
 * Callbacks the publish presenter delivers on the main thread: publishing finished, and class
 * entities loaded.
 */
package com.soldelix.bizteacher.ui.publish;

import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import java.util.List;

public interface ActivityPublishView {
    void onPublishSuccess();

    void onLoadClass(List<EntityInfo> entityInfos);
}
