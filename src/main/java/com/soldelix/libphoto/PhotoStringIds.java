package com.soldelix.libphoto;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class PhotoStringIds {

    public static final int confirm = R.string.confirm;
    public static final int folderPrompt = R.string.folderPrompt;
    public static final int overMaxCount = R.string.overMaxCount;
    public static final int publish = R.string.publish;
    public static final int publishCount = R.string.publishCount;
    public static final int save_success = R.string.save_success;
    public static final int selectedCount = R.string.selectedCount;
    public static final int videoTooLong = R.string.videoTooLong;

    private PhotoStringIds() {
    }
}
