/*
 * Callbacks through which EditDetailPresenter hands back grouping lists, action, delete and remove
 * outcomes, converted images and photo changes.
 */
package com.soldelix.bizteacher.ui.editdetail;

import com.soldelix.bizgroup.model.FaceRelationItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.widget.SingleImageItem;

import java.util.List;

public interface EditDetailView {

    /**
     * The presenter passes its assigned, named and unassigned lists in that order.
     */
    void onPutInGroupComplete(List<FaceRelationItem> groups, List<FaceRelationItem> sameClassClassMate, List<FaceRelationItem> classGroups);

    void onActionSuccess(boolean isSuccess);

    void onDeleteSuccess(boolean isSuccess, int position);

    void onSingleImageComplete(List<SingleImageItem> items);

    void onPhotoChange(PhotoInfo photoInfo);

    void onRemoveSuccess(boolean isSuccess);
}
