/*
 * Declares a Service2 callback that receives a list of PublishTask objects through
 * onUsersPublished.
 */
package app.album.check;

import java.util.List;

import app.service.Service2;

import com.soldelix.tonot.common.storage.users.publish.PublishTask;

public interface PublishUserCallback extends Service2 {
    void onUsersPublished(List<PublishTask> tasks);
}
