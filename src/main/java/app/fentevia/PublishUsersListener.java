/*
 * Forwards each list of published user tasks unchanged to PublishBridgeManager.uploadAndPublish,
 * with no filtering.
 */
package app.fentevia;

import app.album.check.PublishUserCallback;

import com.soldelix.bizteacher.mgr.publish.PublishBridgeManager;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import java.util.List;

public class PublishUsersListener implements PublishUserCallback {

    @Override
    public void onUsersPublished(List<PublishTask> list) {
        PublishBridgeManager.getInstance().uploadAndPublish(list);
    }
}
