/*
 * Binds EditTextItem rows in a MultiType RecyclerView list. Each row shows an avatar or an
 * empty-photo prompt, plus a column of element views built from the item's ElementRelationInfo
 * list. A full bind clears and rebuilds that column, picking a view class and click handler by
 * element type. Partial binds take integer payloads 0 to 5, each of which updates one part of the
 * row without rebuilding it. The shared EditTextPresenter supplies the selected position and the
 * modified flag that decide highlighting and column visibility. Every user click goes to the
 * single ClickListener given at construction.
 */
package com.soldelix.bizalbum.ui.edittext.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.EditTextItem;
import com.soldelix.bizalbum.model.EditTitleItem;
import com.soldelix.bizalbum.ui.edittext.EditTextPresenter;
import com.soldelix.bizalbum.widget.AlbumEditView;
import com.soldelix.bizalbum.widget.AlbumLineView;
import com.soldelix.bizalbum.widget.AlbumTextView;
import com.soldelix.libimage.BaseImageView;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import app.resources.ids.ColorIds;
import app.resources.ids.ColorRes;
import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.album.label.AlbumViewHelper;
import album.storage.ElementRelationInfo;

import kotlin.jvm.internal.Intrinsics;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

import java.util.List;

/**
 * Row binder registered with a MultiTypeAdapter. updateImageState reads that adapter's item list
 * to inspect the row above.
 */
public final class EditTextAdapter extends ItemViewBinder<EditTextItem, EditTextAdapter.EditTextViewHolder> {
    /**
     * Read on every bind for the selected position and the modified flag. Nothing here watches it,
     * so a change to it shows only after the list posts a payload or rebinds the row.
     */
    private final EditTextPresenter presenter;
    /**
     * Receives every click from rows of this binder, including clicks from the three element
     * handler classes, which fetch it through getListener().
     */
    private final ClickListener listener;

    /**
     * Caches the row's child views once per inflated view. The click listeners set here keep
     * working across recycling because they look up the current adapter position when they fire.
     */
    public final class EditTextViewHolder extends RecyclerView.ViewHolder {
        private BaseImageView avatar;
        private LinearLayout descLayout;
        private TextView emptyPhotoText;
        private TextView emptyText;
        private ImageView selectIcon;

        public EditTextViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(ResourceIdsPrimary.avatar);
            this.avatar = (BaseImageView) findViewById;
            View findViewById2 = view.findViewById(ResourceIdsPrimary.ll_desc);
            this.descLayout = (LinearLayout) findViewById2;
            View findViewById3 = view.findViewById(ResourceIdsPrimary.iv_select);
            this.selectIcon = (ImageView) findViewById3;
            View findViewById4 = view.findViewById(ResourceIdsPrimary.tv_desc);
            // tv_desc is looked up and cast but not kept
            TextView descText = (TextView) findViewById4;
            findViewById4 = view.findViewById(ResourceIdsPrimary.tv_empty_text);
            this.emptyText = (TextView) findViewById4;
            View findViewById5 = view.findViewById(ResourceIdsPrimary.tv_empty_photo);
            this.emptyPhotoText = (TextView) findViewById5;
            // The avatar and the empty-photo prompt behave the same way: a tap reports the current
            // adapter position through ClickListener.onClick.
            this.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // NO_POSITION is seen while the holder is being removed or is
                    // not yet laid out. Such clicks are dropped.
                    if (EditTextViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        EditTextAdapter.this.getListener().onClick(EditTextViewHolder.this.getAdapterPosition());
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            this.emptyPhotoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    if (EditTextViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        EditTextAdapter.this.getListener().onClick(EditTextViewHolder.this.getAdapterPosition());
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        public final BaseImageView getAvatar() {
            return this.avatar;
        }

        public final ImageView getSelectIcon() {
            return this.selectIcon;
        }

        public final LinearLayout getDescLayout() {
            return this.descLayout;
        }

        public final TextView getEmptyPhotoText() {
            return this.emptyPhotoText;
        }

        public final TextView getEmptyText() {
            return this.emptyText;
        }
    }

    /**
     * Callbacks for row clicks. onClick carries only a position; the other three also identify the
     * element that was tapped.
     */
    public interface ClickListener {
        void onClick(int position);

        /**
         * Sent by DateClickListener for element types 102, 105, 107, 110 and 111.
         */
        void onClickDate(int position, String childElementId, int type);

        /**
         * Sent by ZodiacAgeClickListener for element types 106, 108 and 109.
         */
        void onClickZodiacAge(int position, String childElementId, int type);

        /**
         * Sent by EditClickListener for element types 100, 101, 103, 104, 112 and 113, with the
         * whole element.
         */
        void onEdit(int position, ElementRelationInfo elementRelationInfo);
    }

    public EditTextAdapter(EditTextPresenter editTextPresenter, ClickListener clickListener) {
        this.presenter = editTextPresenter;
        this.listener = clickListener;
    }

    public final ClickListener getListener() {
        return this.listener;
    }

    @Override
    protected void onBindViewHolder(EditTextViewHolder editTextViewHolder, EditTextItem editTextItem) {
        bindElementViews(editTextViewHolder, editTextItem);
    }

    @Override
    protected void onBindViewHolder(EditTextViewHolder editTextViewHolder, EditTextItem editTextItem, List<Object> list) {
        if (list.isEmpty()) {
            super.onBindViewHolder(editTextViewHolder, editTextItem, list);
            return;
        }
        for (Object obj : list) {
            // Payload 1 lays out the avatar again for each avatar element (types 0, 1 and 2) and
            // leaves the text column alone.
            if (Intrinsics.areEqual(obj, (Object) 1)) {
                for (ElementRelationInfo elementRelationInfo : editTextItem.getElementRelationInfos()) {
                    int type = elementRelationInfo.getType();
                    if (type == 0 || type == 1 || type == 2) {
                        AlbumViewHelper.INSTANCE.layoutAvatar(editTextViewHolder.getAvatar(), editTextViewHolder.getSelectIcon(), editTextItem, elementRelationInfo);
                    }
                }
            } else if (Intrinsics.areEqual(obj, (Object) 2)) {
                // Payload 2 refreshes the date and zodiac rows in place. The loop runs index from
                // 0 through childCount inclusive, one past the last child; getChildAt returns null
                // there, and the null check skips it. For example, with 4 children, indexes 0 to 4
                // are visited and index 4 yields null. AlbumLineView separators fail the
                // instanceof check.
                int childCount = editTextViewHolder.getDescLayout().getChildCount();
                if (childCount >= 0) {
                    int index = 0;
                    while (true) {
                        View childAt = editTextViewHolder.getDescLayout().getChildAt(index);
                        if (childAt != null && (childAt instanceof AlbumTextView)) {
                            ((AlbumTextView) childAt).refresh();
                        }
                        if (index == childCount) {
                            break;
                        }
                        index++;
                    }
                }
            } else if (Intrinsics.areEqual(obj, (Object) 3)) {
                // Payload 3 hides the column and payload 4 shows it, mirroring the modified flag
                // used in a full bind. emptyText is not recomputed on either path.
                editTextViewHolder.getDescLayout().setVisibility(View.GONE);
            } else if (Intrinsics.areEqual(obj, (Object) 0)) {
                // Payload 0 re-evaluates the avatar, select icon and empty-photo prompt, so a
                // change in the presenter's selected position shows without a full rebind.
                updateImageState(editTextViewHolder, editTextItem);
            } else if (Intrinsics.areEqual(obj, (Object) 4)) {
                editTextViewHolder.getDescLayout().setVisibility(View.VISIBLE);
            } else if (Intrinsics.areEqual(obj, (Object) 5)) {
                // Payload 5 does the same walk as payload 2 for the editable rows, again visiting
                // one index past the end.
                int childCount = editTextViewHolder.getDescLayout().getChildCount();
                if (childCount >= 0) {
                    int index = 0;
                    while (true) {
                        View childAt2 = editTextViewHolder.getDescLayout().getChildAt(index);
                        if (childAt2 != null && (childAt2 instanceof AlbumEditView)) {
                            ((AlbumEditView) childAt2).refresh();
                        }
                        if (index == childCount) {
                            break;
                        }
                        index++;
                    }
                }
            }
        }
    }

    @Override
    protected EditTextViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View inflate = layoutInflater.inflate(LayoutRes.edit_text, viewGroup, false);
        return new EditTextViewHolder(inflate);
    }

    /**
     * Rebuilds the row from scratch. Views are recycled, so the column is emptied and the avatar
     * reset to its placeholder first; without that, a reused row would keep the previous item's
     * element views and image. Each text element adds its view and then an AlbumLineView
     * separator, so three text elements give six children. Types outside the listed cases add
     * nothing.
     */
    private final void bindElementViews(EditTextViewHolder editTextViewHolder, EditTextItem editTextItem) {
        editTextViewHolder.getDescLayout().removeAllViews();
        editTextViewHolder.getAvatar().setImageResource(ColorIds.avatar_placeholder);
        // Elements are laid out in list order. Both the view class and the click handler follow
        // the element type.
        for (ElementRelationInfo elementRelationInfo : editTextItem.getElementRelationInfos()) {
            switch (elementRelationInfo.getType()) {
                // Types 0, 1 and 2 add no column view; they only feed the avatar and the select
                // icon.
                case 0:
                case 1:
                case 2:
                    AlbumViewHelper.INSTANCE.layoutAvatar(editTextViewHolder.getAvatar(), editTextViewHolder.getSelectIcon(), editTextItem, elementRelationInfo);
                    break;
                case 100:
                case 101:
                case 103:
                case 104:
                case 112:
                case 113:
                    // Editable element: an AlbumEditView whose tap goes to onEdit. Payload 5
                    // refreshes these.
                    TextView textView2 = new AlbumEditView(editTextViewHolder.itemView.getContext(), elementRelationInfo);
                    textView2.setOnClickListener(new EditClickListener(elementRelationInfo, this, editTextViewHolder, editTextItem));
                    editTextViewHolder.getDescLayout().addView(textView2);
                    editTextViewHolder.getDescLayout().addView(new AlbumLineView(editTextViewHolder.itemView.getContext()));
                    break;
                case 102:
                case 105:
                case 107:
                case 110:
                case 111:
                    // Date-style element: an AlbumTextView whose tap goes to onClickDate. Payload
                    // 2 refreshes these.
                    TextView textView3 = new AlbumTextView(editTextViewHolder.itemView.getContext(), elementRelationInfo);
                    textView3.setOnClickListener(new DateClickListener(elementRelationInfo, this, editTextViewHolder, editTextItem));
                    editTextViewHolder.getDescLayout().addView(textView3);
                    editTextViewHolder.getDescLayout().addView(new AlbumLineView(editTextViewHolder.itemView.getContext()));
                    break;
                case 106:
                case 108:
                case 109:
                    // Zodiac or age element: the same AlbumTextView as the date case, but its tap
                    // goes to onClickZodiacAge. Payload 2 also refreshes these.
                    TextView textView4 = new AlbumTextView(editTextViewHolder.itemView.getContext(), elementRelationInfo);
                    textView4.setOnClickListener(new ZodiacAgeClickListener(elementRelationInfo, this, editTextViewHolder, editTextItem));
                    editTextViewHolder.getDescLayout().addView(textView4);
                    editTextViewHolder.getDescLayout().addView(new AlbumLineView(editTextViewHolder.itemView.getContext()));
                    break;
                default:
                    break;
            }
        }
        // The column is shown only while the presenter
        // reports a modification; payloads 3 and 4 toggle it later without a rebind.
        editTextViewHolder.getDescLayout().setVisibility(this.presenter.getModified() ? View.VISIBLE : View.GONE);
        // The empty text appears only when no element view was added. It depends on the child
        // count, not on whether the column is visible, so a hidden column that has children still
        // keeps the empty text hidden.
        editTextViewHolder.getEmptyText().setVisibility(editTextViewHolder.getDescLayout().getChildCount() > 0 ? View.GONE : View.VISIBLE);
        // Runs after the column is built. It reads only the item's image fields, the presenter and
        // the adapter's items.
        updateImageState(editTextViewHolder, editTextItem);
    }

    /**
     * Chooses between the avatar and the empty-photo prompt. If imgCount is above zero and the
     * item has an image, the avatar is shown. If imgCount is above zero without an image, the
     * avatar is hidden and the prompt is shown unless the row directly above is a title. If
     * imgCount is zero or below, the prompt is always shown. The row whose position equals
     * presenter.getPosition() gets the select icon or the selected background; for example, with
     * the presenter at 3, only the row at position 3 is highlighted.
     */
    private final void updateImageState(EditTextViewHolder editTextViewHolder, EditTextItem editTextItem) {
        if (editTextItem.getImgCount() > 0) {
            if (editTextItem.getHasImg()) {
                editTextViewHolder.getSelectIcon().setVisibility(this.presenter.getPosition() == editTextViewHolder.getAdapterPosition() ? View.VISIBLE : View.GONE);
                editTextViewHolder.getEmptyPhotoText().setVisibility(View.GONE);
                editTextViewHolder.getAvatar().setVisibility(View.VISIBLE);
                return;
            }
            editTextViewHolder.getAvatar().setVisibility(View.GONE);
            editTextViewHolder.getSelectIcon().setVisibility(View.GONE);
            // The position - 1 >= 0 test skips the look-back for the first row and for NO_POSITION
            // (-1), so the item list is never indexed at -1 or -2.
            if (editTextViewHolder.getAdapterPosition() - 1 >= 0) {
                MultiTypeAdapter adapter = getAdapter();
                // A slot directly under a title row shows no prompt. For example, with a title at
                // 4 and this row at 5, item 4 is an EditTitleItem and the prompt stays hidden.
                if (adapter.getItems().get(editTextViewHolder.getAdapterPosition() - 1) instanceof EditTitleItem) {
                    editTextViewHolder.getEmptyPhotoText().setVisibility(View.GONE);
                    return;
                }
            }
            editTextViewHolder.getEmptyPhotoText().setVisibility(View.VISIBLE);
            editTextViewHolder.getEmptyPhotoText().setBackgroundResource(this.presenter.getPosition() == editTextViewHolder.getAdapterPosition() ? ColorRes.empty_photo_selected_bg : ColorRes.empty_photo_bg);
            return;
        }
        // With no image slots, the prompt always shows, even directly under a title.
        editTextViewHolder.getAvatar().setVisibility(View.GONE);
        editTextViewHolder.getSelectIcon().setVisibility(View.GONE);
        editTextViewHolder.getEmptyPhotoText().setVisibility(View.VISIBLE);
        editTextViewHolder.getEmptyPhotoText().setBackgroundResource(this.presenter.getPosition() == editTextViewHolder.getAdapterPosition() ? ColorRes.empty_photo_selected_bg : ColorRes.empty_photo_bg);
    }
}
