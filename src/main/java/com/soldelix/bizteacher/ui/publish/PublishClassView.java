/*
 * Callbacks from PublishClassPresenter: the class list loaded, the current class name resolved,
 * and the class's related entities loaded.
 */
package com.soldelix.bizteacher.ui.publish;

import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import java.util.List;

public interface PublishClassView {
    void onEntitiesLoaded(List<EntityInfo> entityInfos);

    void setClassName(String name);

    void setEntities(List<EntityInfo> entities);
}
