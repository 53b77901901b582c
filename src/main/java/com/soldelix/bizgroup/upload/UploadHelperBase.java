/*
 * Base for upload helpers. It holds the shared timeline service, the result type passed from
 * compression to upload, and a fallback that turns a JPEG or PNG original into an upload result.
 */
package com.soldelix.bizgroup.upload;

import com.soldelix.bizgroup.publish.BasePublishHelper;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.FileUtils;
import com.winom.olog.Log;
import java.io.File;

public abstract class UploadHelperBase extends BasePublishHelper {
    private static String extJpeg = ".JPEG";
    private static String extJpg = ".JPG";
    private static String extPng = ".PNG";
    protected TimelineService timelineService = RetrofitClient.instance().createApiService(TimelineService.class);

    /**
     * Carries the file to upload, its scale md5, and whether that file is a temp copy to delete
     * after uploading.
     */
    public static class UploadResult {
        public boolean needDelete;
        public String path;
        public String scaleMd5;

        public UploadResult(String scaleMd5, String path, boolean needDelete) {
            this.scaleMd5 = scaleMd5;
            this.path = path;
            this.needDelete = needDelete;
        }
    }

    public abstract void upload2(PublishTask publishTask);

    /**
     * Case-insensitive extension check, so photo.jpeg matches .JPEG; a null path is not an image.
     */
    private boolean isImageFile(String path) {
        if (path == null) {
            return false;
        }
        String preparePath = path.toUpperCase();
        return preparePath.endsWith(extJpeg) || preparePath.endsWith(extJpg) || preparePath.endsWith(extPng);
    }

    /**
     * Returns null for other extensions, which callers treat as a failed preparation.
     */
    protected UploadResult fallbackToOriginal(String path) {
        if (isImageFile(path)) {
            Log.info("IUploadTypeHelper", "use original image");
            return new UploadResult(FileUtils.getFileMd5(new File(path)), path, false);
        }
        return null;
    }
}
