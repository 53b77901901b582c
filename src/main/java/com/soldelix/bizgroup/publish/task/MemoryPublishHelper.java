/*
 * Builds a memory publish request from a task and sends it, waiting for the first response. The
 * memory type decides how resources fill the request: types 5 and 6 go through effect matching,
 * types 8 and 9 send only the first resource, and all other types send every resource together
 * with its art resource IDs. Privacy, users, comment text and class IDs are then set the same way
 * for every type.
 */
package com.soldelix.bizgroup.publish.task;

import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.guide.effect.EffectManager;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.libmediaeffect.LQEffectScene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class MemoryPublishHelper extends BasePublishHelper {

    public MemoryPublishHelper(TimelineService service) {
        super(service);
    }

    private void fillSingleResource(TimelineService.NewPublishRequest request, PublishTask task) {
        // At least one resource is needed, and only the first is sent.
        PublishResource resource = task.getResources().get(0);
        List<String> res = new ArrayList<>();
        res.add(resource.getResourceId());
        request.t = 4;
        request.res = res;
    }

    private void fillEffectResources(TimelineService.NewPublishRequest request, PublishTask task) {
        List<PublishResource> list = task.getResources();

        List<String> resources = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // The effect list is fetched again for each resource, and a resource adds its ID once
            // for each effect whose MD5 matches.
            List<EffectItem> effectItems = EffectManager.getInstance().getEffects(1);
            for (Downloadable item: effectItems) {
                // The first resource is always checked, later ones only if they are marked as
                // effects; for the first resource, a match also sets the cover stamp from the
                // effect's unzipped scene.
                if (i == 0 || list.get(i).isEffect()) {
                    if (list.get(i).getMd5().equals(item.getMd5())) {
                        if (i == 0) {
                            LQEffectScene scene = new LQEffectScene(item.getUnZipPath(), LQEffectScene.SceneType.Video);
                            request.vf = scene.getBuildInfo().getCoverStamp();
                        }
                        resources.add(list.get(i).getResourceId());
                    }
                }
            }
        }
        // Task type 7 maps to request type 6, and any other type maps to 2.
        request.t = task.getType() == 7 ? 6 : 2;
        request.res = resources;
    }

    private void fillResourcesWithArt(TimelineService.NewPublishRequest request, PublishTask task) {
        request.t = task.getType();
        List<String> resources = new ArrayList<>();
        HashMap<String, List<String>> map = new HashMap<>();
        for (PublishResource res: task.getResources()) {
            String resId = res.getResourceId();
            resources.add(resId);
            List<String> artResIdList = res.getArtResourceIdList();
            // Only resources that have art IDs get a map entry, keyed by their resource ID.
            if (!CollectionUtils.isEmpty(artResIdList)) {
                map.put(resId, artResIdList);
            }
        }
        request.res = resources;
        request.map = map;
    }

    @Override
    public BaseResponse publish(PublishTask task) {
        TimelineService.NewPublishRequest request = new TimelineService.NewPublishRequest();
        int type = task.getMemoryType();
        if (type == 5 || type == 6) {
            fillEffectResources(request, task);
        } else if (type == 8 || type == 9) {
            fillSingleResource(request, task);
        } else {
            fillResourcesWithArt(request, task);
        }
        // A privacy value of 0 sets pi to true; any other value sets it to false.
        request.pi = (task.getPrivacy() == 0);
        request.u = task.getUsers();
        request.cmt = task.getContent();
        // Class IDs are set only when present, and the LinkedHashSet removes duplicates while
        // keeping their order.
        if (task.getClassIds() != null && task.getClassIds().size() != 0) {
            request.cids = new LinkedHashSet<>(task.getClassIds());
        }
        return service.newPublishMemory(request).blockingFirst();
    }
}
