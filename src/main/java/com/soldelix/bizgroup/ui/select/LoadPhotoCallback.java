/*
 * Reports a photo load's result: either the loaded list or a bare failure.
 */
package com.soldelix.bizgroup.ui.select;

import java.util.List;

public interface LoadPhotoCallback {
    void onLoadPhotoSuccess(List<?> photos);
    void onLoadPhotoFail();
}
