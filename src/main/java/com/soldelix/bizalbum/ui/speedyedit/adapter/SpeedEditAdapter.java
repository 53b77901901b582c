/*
 * Binds each EditTextItem to a row that holds an avatar and a container of field views, one per
 * element, with the view class chosen by the element's type code. A full bind rebuilds the
 * container from the item's ElementRelationInfo list, then updateItemState decides which of the
 * avatar, selection icon and empty-photo hint are visible. Payloads 0 to 5 each redo only one of
 * these parts. The presenter supplies the editing flag, which shows or hides the container, and
 * the selected index, which drives highlighting. Taps are forwarded to SpeedEditListener along
 * with the holder's adapter position.
 */
package com.soldelix.bizalbum.ui.speedyedit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ids.ColorIds;
import app.resources.ids.ColorRes;
import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.album.label.AlbumViewHelper;
import album.storage.ElementRelationInfo;

import com.soldelix.bizalbum.model.EditTextItem;
import com.soldelix.bizalbum.model.EditTitleItem;
import com.soldelix.bizalbum.ui.speedyedit.SpeedEditPresenter;
import com.soldelix.bizalbum.widget.AlbumEditView;
import com.soldelix.bizalbum.widget.AlbumLineView;
import com.soldelix.bizalbum.widget.AlbumTextView;
import com.soldelix.libimage.BaseImageView;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import kotlin.jvm.internal.Intrinsics;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

import java.util.List;

public final class SpeedEditAdapter extends ItemViewBinder<EditTextItem, SpeedEditAdapter.EditTextHolder> {
    /**
     * Read for getEditing and getSelectIndex on each bind; nothing here changes it.
     */
    private final SpeedEditPresenter presenter;
    private final SpeedEditListener listener;

    /**
     * Field taps report the element's child id and type along with the row position. onClick
     * serves both the avatar and the empty-photo hint.
     */
    public interface SpeedEditListener {
        void onClickZodiacAge(int position, String childElementId, int type);

        void onClickDate(int position, String childElementId, int type);

        void onClick(int position);

        void onEdit(int position, ElementRelationInfo elementRelationInfo);
    }

    public SpeedEditAdapter(SpeedEditPresenter mPresenter, SpeedEditListener mListener) {
        this.presenter = mPresenter;
        this.listener = mListener;
    }

    public final SpeedEditListener getListener() {
        return this.listener;
    }

    @Override
    protected void onBindViewHolder(EditTextHolder helper, EditTextItem item) {
        bindElements(helper, item);
    }

    @Override
    protected void onBindViewHolder(EditTextHolder helper, EditTextItem item, List<Object> payloads) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(helper, item, payloads);
            return;
        }
        // Payloads: 0 item state, 1 avatars, 2 text views, 3 hide rows, 4 show rows, 5 edit views
        for (Object payload : payloads) {
            if (Intrinsics.areEqual(payload, Integer.valueOf(1))) {
                // Only element types 0 to 2 touch the avatar; field views are left as they were
                // built.
                for (ElementRelationInfo info : item.getElementRelationInfos()) {
                    switch (info.getType()) {
                        case 0:
                        case 1:
                        case 2:
                            AlbumViewHelper.INSTANCE.layoutAvatar(helper.getAvatar(), helper.getSelectIcon(), item, info);
                            break;
                        default:
                            break;
                    }
                }
            } else if (Intrinsics.areEqual(payload, Integer.valueOf(2))) {
                // Existing text fields are refreshed in place rather than rebuilt. The index runs
                // up to childCount inclusive, and getChildAt returns null for that last index,
                // which the null check skips. The instanceof test likewise skips separator lines
                // and edit fields.
                int end = helper.getContainer().getChildCount();
                for (int start = 0; start <= end; start++) {
                    View v = helper.getContainer().getChildAt(start);
                    if (v != null && (v instanceof AlbumTextView)) {
                        ((AlbumTextView) v).refresh();
                    }
                }
            } else if (Intrinsics.areEqual(payload, Integer.valueOf(3))) {
                // Payloads 3 and 4 toggle the container without rebuilding it, the same view whose
                // visibility bindElements sets from the editing flag.
                helper.getContainer().setVisibility(View.GONE);
            } else if (Intrinsics.areEqual(payload, Integer.valueOf(0))) {
                updateItemState(helper, item);
            } else if (Intrinsics.areEqual(payload, Integer.valueOf(4))) {
                helper.getContainer().setVisibility(View.VISIBLE);
            } else if (Intrinsics.areEqual(payload, Integer.valueOf(5))) {
                // Same walk as payload 2, but only AlbumEditView children are refreshed.
                int end = helper.getContainer().getChildCount();
                for (int start = 0; start <= end; start++) {
                    View v = helper.getContainer().getChildAt(start);
                    if (v != null && (v instanceof AlbumEditView)) {
                        ((AlbumEditView) v).refresh();
                    }
                }
            }
        }
    }

    /**
     * Order matters here. The container is cleared first because a recycled holder still holds the
     * previous item's rows. updateItemState runs last because it may hide the avatar that a type 0
     * to 2 element has just made visible.
     */
    private final void bindElements(final EditTextHolder helper, EditTextItem item) {
        helper.getContainer().removeAllViews();
        // Reset to the default image so that an item with no avatar element does not show a
        // recycled picture.
        helper.getAvatar().setImageResource(ColorIds.defaultAvatar);
        for (final ElementRelationInfo info : item.getElementRelationInfos()) {
            switch (info.getType()) {
                case 0:
                case 1:
                case 2:
                    helper.getAvatar().setVisibility(View.VISIBLE);
                    // If several avatar elements occur, layoutAvatar runs on the same view for
                    // each, in list order.
                    AlbumViewHelper.INSTANCE.layoutAvatar(helper.getAvatar(), helper.getSelectIcon(), item, info);
                    break;
                case 100:
                case 101:
                case 103:
                case 104:
                case 112:
                case 113: {
                    View view = helper.itemView;
                    Context context = view.getContext();
                    // Types 100, 101, 103, 104, 112 and 113 get an editable field that passes the
                    // whole element to onEdit.
                    TextView albumEditView = new AlbumEditView(context, info);
                    albumEditView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            NBSActionInstrumentation.onClickEventEnter(v, this);
                            // The handler captures helper and info, so the position is read at tap
                            // time while the element stays the one bound here.
                            SpeedEditAdapter.this.getListener().onEdit(helper.getAdapterPosition(), info);
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    });
                    helper.getContainer().addView(albumEditView);
                    // Every field is followed by a separator line, so each field element adds two
                    // children.
                    helper.getContainer().addView(new AlbumLineView(helper.itemView.getContext()));
                    break;
                }
                case 102:
                case 105:
                case 107:
                case 110:
                case 111: {
                    View view = helper.itemView;
                    Context context = view.getContext();
                    // These types share the text view class with types 106, 108 and 109 but report
                    // onClickDate instead.
                    TextView albumTextView = new AlbumTextView(context, info);
                    albumTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            NBSActionInstrumentation.onClickEventEnter(v, this);
                            SpeedEditAdapter.this.getListener().onClickDate(helper.getAdapterPosition(), info.getChildElementId(), info.getType());
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    });
                    helper.getContainer().addView(albumTextView);
                    helper.getContainer().addView(new AlbumLineView(helper.itemView.getContext()));
                    break;
                }
                case 106:
                case 108:
                case 109: {
                    View view = helper.itemView;
                    Context context = view.getContext();
                    // Types 106, 108 and 109 report onClickZodiacAge with the element's child id
                    // and type.
                    TextView albumTextView2 = new AlbumTextView(context, info);
                    albumTextView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            NBSActionInstrumentation.onClickEventEnter(v, this);
                            SpeedEditAdapter.this.getListener().onClickZodiacAge(helper.getAdapterPosition(), info.getChildElementId(), info.getType());
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    });
                    helper.getContainer().addView(albumTextView2);
                    helper.getContainer().addView(new AlbumLineView(helper.itemView.getContext()));
                    break;
                }
                default:
                    // Unlisted type codes add nothing, so an item can end up with an empty
                    // container.
                    break;
            }
        }
        // Fields are visible only in editing mode.
        helper.getContainer().setVisibility(this.presenter.getEditing() ? View.VISIBLE : View.GONE);
        // The empty-title hint shows when no field element was built. The check counts children
        // after the loop, whether or not the container is visible.
        helper.getEmptyTitleView().setVisibility(helper.getContainer().getChildCount() > 0 ? View.GONE : View.VISIBLE);
        updateItemState(helper, item);
    }

    /**
     * Three cases, decided by getImgCount and getHasImg. Highlighting compares
     * presenter.getSelectIndex with this holder's position: with selectIndex 3, only the holder at
     * position 3 gets the select icon or the selected background.
     */
    private final void updateItemState(EditTextHolder helper, EditTextItem item) {
        if (item.getImgCount() > 0) {
            if (item.getHasImg()) {
                helper.getSelectIcon().setVisibility(this.presenter.getSelectIndex() == helper.getAdapterPosition() ? View.VISIBLE : View.GONE);
                helper.getEmptyPhotoView().setVisibility(View.GONE);
                helper.getAvatar().setVisibility(View.VISIBLE);
            } else {
                helper.getAvatar().setVisibility(View.GONE);
                helper.getSelectIcon().setVisibility(View.GONE);
                // Position 0 has no previous row, so the hint is shown there. The check also keeps
                // the item lookup below from using a negative index.
                int preIndex = helper.getAdapterPosition() - 1;
                if (preIndex < 0) {
                    helper.getEmptyPhotoView().setVisibility(View.VISIBLE);
                    helper.getEmptyPhotoView().setBackgroundResource(this.presenter.getSelectIndex() == helper.getAdapterPosition() ? ColorRes.selectedBackground : ColorRes.normalBackground);
                    return;
                }
                MultiTypeAdapter adapter = getAdapter();
                // No empty-photo hint directly below a title row
                if (adapter.getItems().get(preIndex) instanceof EditTitleItem) {
                    helper.getEmptyPhotoView().setVisibility(View.GONE);
                    return;
                }
                helper.getEmptyPhotoView().setVisibility(View.VISIBLE);
                helper.getEmptyPhotoView().setBackgroundResource(this.presenter.getSelectIndex() == helper.getAdapterPosition() ? ColorRes.selectedBackground : ColorRes.normalBackground);
            }
        } else {
            // With no image slots at all, the hint is always shown and is highlighted when the row
            // is selected.
            helper.getAvatar().setVisibility(View.GONE);
            helper.getSelectIcon().setVisibility(View.GONE);
            helper.getEmptyPhotoView().setVisibility(View.VISIBLE);
            helper.getEmptyPhotoView().setBackgroundResource(this.presenter.getSelectIndex() == helper.getAdapterPosition() ? ColorRes.selectedBackground : ColorRes.normalBackground);
        }
    }

    @Override
    protected EditTextHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = inflater.inflate(LayoutRes.speedEditTextItem, parent, false);
        return new EditTextHolder(view);
    }

    /**
     * Looks up its views once. The avatar and the empty-photo hint both trigger the same onClick
     * call with the row position.
     */
    public final class EditTextHolder extends RecyclerView.ViewHolder {
        private BaseImageView avatar;
        private ImageView selectIcon;
        private LinearLayout container;
        private TextView emptyPhotoView;
        private TextView emptyTitleView;

        public EditTextHolder(View itemView) {
            super(itemView);
            View findViewById = itemView.findViewById(ResourceIdsPrimary.avatar);
            this.avatar = (BaseImageView) findViewById;
            findViewById = itemView.findViewById(ResourceIdsPrimary.ll_desc);
            this.container = (LinearLayout) findViewById;
            findViewById = itemView.findViewById(ResourceIdsPrimary.iv_select);
            this.selectIcon = (ImageView) findViewById;
            findViewById = itemView.findViewById(ResourceIdsPrimary.tv_desc);
            // The description view is looked up but not kept
            TextView textView = (TextView) findViewById;
            findViewById = itemView.findViewById(ResourceIdsPrimary.tv_empty_text);
            this.emptyTitleView = (TextView) findViewById;
            findViewById = itemView.findViewById(ResourceIdsPrimary.tv_empty_photo);
            this.emptyPhotoView = (TextView) findViewById;
            this.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // Taps on a holder without a position are
                    // ignored.
                    if (EditTextHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        SpeedEditAdapter.this.getListener().onClick(EditTextHolder.this.getAdapterPosition());
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            this.emptyPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    if (EditTextHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        SpeedEditAdapter.this.getListener().onClick(EditTextHolder.this.getAdapterPosition());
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

        public final LinearLayout getContainer() {
            return this.container;
        }

        public final TextView getEmptyPhotoView() {
            return this.emptyPhotoView;
        }

        public final TextView getEmptyTitleView() {
            return this.emptyTitleView;
        }
    }
}
