/*
 * Callbacks for reporting results back to the view: loaded persons, class name and photo list,
 * plus action success and group deletion, with separate failure methods for class and person
 * loading.
 */
package com.soldelix.bizteacher.ui.unrecognized;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizteacher.model.BatchNameItem;

import java.util.List;

public interface UnrecognizedMediaView {
    void getClassFail();
    void getPersonSuccess(List<BatchNameItem> items);
    void getPersonFail();
    void loadClassNameSuccess(String msg);
    void getPhotoListSuccess(List<PhotoFeatureItem> list);
    void onActionSuccess(String msg);
    void onDeleteGroupSuccess();
}
