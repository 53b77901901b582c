/*
 * Callbacks for the add-photo screen covering avatar loading, the outcome of adding photos,
 * selection checks and changes, taps and long presses on photos, and reloads of the mixed row
 * list.
 */
package com.soldelix.bizteacher.ui.editlist.add;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.AddPhotoAvatarItem;

import java.util.ArrayList;

public interface AddPhotoView {
    void loadAvatarSuccess(ArrayList<AddPhotoAvatarItem> list);

    void onAddPhoto(boolean added);

    void onCheckSelect();

    void onClickPhoto(PhotoInfo photoInfo);

    void onItemSelect(long timeStamp, boolean selectAll);

    void onLongClickPhoto(int position);

    void onSelect();

    void reLoadSuccess(ArrayList<Object> arrayList);
}
