/*
 * Builds a poster from the task's resources and saves it. A type-1 resource that is not an effect
 * becomes the title, every other resource becomes a content entry, and the item is sent as JSON.
 */
package com.soldelix.bizgroup.publish.task;

import android.text.TextUtils;

import com.soldelix.bizgroup.model.MultiPhotoTextItem;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.GsonUtils;

import java.util.ArrayList;
import java.util.List;

public class MultiPhotoTextPublishHelper extends BasePublishHelper {

    public MultiPhotoTextPublishHelper(TimelineService service) {
        super(service);
    }

    @Override
    public BaseResponse publish(PublishTask task) {
        MultiPhotoTextItem item = new MultiPhotoTextItem();
        List<MultiPhotoTextItem.Content> content = new ArrayList<>();

        for (PublishResource resource: task.getResources()) {
            // If several resources qualify as the title, the last one wins.
            if (resource.getType() == 1 && !resource.isEffect()) {
                item.title = resource.getResourceId();
            } else {
                MultiPhotoTextItem.Content c = new MultiPhotoTextItem.Content();
                c.text = resource.getResourceId();
                // The content type is the string "1" for effects and "0" otherwise.
                c.type = (resource.isEffect()) ? "1" : "0";
                content.add(c);
            }
        }
        item.content = content;

        // Serialization and the blocking save share one catch, so a failure in either is logged
        // and returns null.
        try {
            String contentJson = GsonUtils.getGson().toJson(item);
            if (TextUtils.isEmpty(contentJson)) {
                com.winom.olog.Log.error("MultiPhotoTextPublishHelper", "get content empty ---");
                return null;
            }
            return service.savePoster(new TimelineService.MultiPhotoTextRequest(contentJson)).blockingFirst();
        } catch (Exception e) {
            com.winom.olog.Log.error("MultiPhotoTextPublishHelper", "save poster error ---" + e);
        }
        return null;
    }
}
