/*
 * Callback for a delete's item count, error code or deleted objects.
 */
package com.soldelix.appcommon.ui.clear;

import java.util.List;

public interface DeleteCallback {
    void onDeleteSuccess(int itemCount);
    void onDeleteFail(int errCode);
    void onSuccess(List<Object> deleted);
}
