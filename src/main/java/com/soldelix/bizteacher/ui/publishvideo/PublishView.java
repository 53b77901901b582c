/*
 * Callbacks the presenter uses to give the screen the loaded rows, a publish success or an error
 * message.
 */
package com.soldelix.bizteacher.ui.publishvideo;

import com.soldelix.bizteacher.model.PublishVideoInfo;

import java.util.List;

public interface PublishView {
    void onLoadComplete(List<? extends PublishVideoInfo> actionsInfo);

    void publishSuccess();

    void error(String errorStr);

}
