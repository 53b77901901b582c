package app.face.group;

import com.sensetime.faceapi.model.IFaceFeatureInfo;

import java.util.Collections;
import java.util.List;

/**
 * Orders one batch of faces that share a group id.
 */
final class FaceBatchUtils {

    private FaceBatchUtils() {
    }

    /**
     * Sorts the batch in place, best quality first; equal qualities keep their order.
     */
    static void processBatch(List<IFaceFeatureInfo> batch) {
        Collections.sort(batch, (p1, p2) -> Float.compare(p2.getQuality(), p1.getQuality()));
    }
}
