/*
 * Drives a screen that lists album pages and lets the user fill their text, date, age and photo
 * elements. Rows come from items that a caller stashes in StashHolder before launching, and the
 * presenter loads them and hands them back through loadSuccess. Each edit builds a map of
 * AlbumResourceItem values and encodes it into the page's diff string with AlbumRenderManager on a
 * ThreadManager worker. The result is then written back on the UI thread to the page and element
 * objects, and persisted through the presenter. The presenter's position field marks the selected
 * row: every edit handler sets it first and checks it with getSelectIndexBounds. Row refreshes use
 * notifyItemChanged with small integer payloads that the row adapters interpret.
 */
package com.soldelix.bizalbum.ui.edittext;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.bizalbum.model.EditTextItem;
import com.soldelix.bizalbum.model.EditTitleItem;
import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.bizalbum.ui.edittext.adapter.EditTextAdapter;
import com.soldelix.bizalbum.ui.edittext.adapter.EditTitleAdapter;
import com.soldelix.bizalbum.ui.preview.LQEffectViewActivity;
import com.soldelix.bizalbum.ui.selectphoto.LocationPhotoLayout;
import com.soldelix.bizalbum.ui.selectphoto.StudentSelectPhotoLayout;
import com.soldelix.bizalbum.widget.DragPreViewLayout;
import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import com.soldelix.memory.R;
import album.theme.dialog.AlbumSelectDialog;
import album.theme.dialog.AudioInputDialog;
import album.theme.dialog.OptionPickerDialog;
import album.theme.dialog.ResourceRetainDialog;
import album.theme.dialog.ThemeListDialog;
import album.theme.dialog.TimePickerDialog;
import app.album.label.Zodiac;
import album.image.AlbumRenderManager;
import album.image.AlbumResourceItem;
import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.util.AppUtils;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Activity that is both the view for EditTextPresenter and the click listener for EditTextAdapter
 * rows. Most handlers read and write presenter state: position, theme, common, modified, scale and
 * title.
 */
@NBSInstrumented
public final class EditTextActivity extends MvpActivity<EditTextPresenter> implements EditTextView, EditTextAdapter.ClickListener {
    /**
     * Request code for the page preview activity. onPreViewPage and onActivityResult use the same
     * value as the literal 100.
     */
    public static final int CODE = 100;
    /**
     * Request code for the class switch route started from the album dialog. The literal 101 in
     * onAction and onActivityResult matches it.
     */
    public static final int SWITCH_CLASS = 101;
    public static final String TAG = "EditTextActivity";
    public static final int TYPE_EDIT_TEXT = 0;
    public static final int TYPE_SELECT_PHOTO = 1;
    /**
     * Holds the single IntentBuilder, which the static initializer at the end of the class
     * creates.
     */
    public static final IntentBuilder Companion;
    public NBSTraceUnit _nbs_trace;

    private RecyclerView recyclerView;
    /**
     * Photo picker panel. switchMode shows or hides it, and loadSuccess and onClick set its
     * keyword and progress.
     */
    private StudentSelectPhotoLayout selectPhotoView;
    private TextView tvTheme;
    private TextView tvSelect;
    private TextView tvEdit;
    private TextView tvPreview;
    private TextView tvFill;
    /**
     * Second photo source. Its selections go through the same saveSelectedPhoto path as the picker
     * panel.
     */
    private LocationPhotoLayout locationPhotoLayout;

    /**
     * Mixed list of EditTextItem and EditTitleItem rows. Every index used with the presenter
     * position or notifyItemChanged is a position in this list, title rows included.
     */
    TypedItemList adapter;
    /**
     * Used to scroll a chosen page to the top and to find the visible range, which limits some
     * payload 0 refreshes.
     */
    LinearLayoutManager linearLayoutManager;

    /**
     * Holds the most recent text input dialog. onEdit replaces it each time.
     */
    private AudioInputDialog editTextDialog;
    /**
     * Created lazily on the first onAction and then reused. A class id returned under request code
     * 101 is pushed into it.
     */
    private AlbumSelectDialog switchClassDialog;

    /**
     * Floating preview of the selected page. It is refreshed whenever the selection or the
     * selected page's content changes.
     */
    DragPreViewLayout dragPreView;

    /**
     * Closes the loading dialog that onInitView opened before asking the presenter to load, and
     * then reports the failure.
     */
    @Override
    public void loadError() {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, R.string.str_load_failed);
    }

    /**
     * Shows the loaded rows and selects the first EditTextItem that belongs to the presenter's
     * theme and has a usable image state. It scrolls that row to the top and configures the photo
     * panels for it. If no row matches, the position stays as it was and only the full data
     * refresh happens.
     */
    @Override
    public void loadSuccess(List<Object> infos) {
        dismissLoadingDialog();
        adapter.setItems(infos);
        // Stops at the first qualifying row because of the break at the end of the body. Title
        // rows and non-matching pages are skipped.
        for (int i = 0; i < infos.size(); ++i) {
            Object obj = infos.get(i);
            if (obj instanceof EditTextItem) {
                EditTextItem item = (EditTextItem) obj;
                // A row qualifies when its page theme equals the presenter theme and either it has
                // no image slots or it already has an image. For example, imgCount 2 with hasImg
                // false is skipped, while imgCount 0 qualifies whatever hasImg says.
                if (!(TextUtils.equals(item.getPageInfo().getTheme(), presenter.getTheme()) && (item.getImgCount() <= 0 || item.getHasImg())))
                    continue;
                presenter.setPosition(i);
                linearLayoutManager.scrollToPositionWithOffset(i, 0);
                // Outside common mode, the first element of type 1 provides the user id used as
                // the picker keyword. If no such element exists, the keyword is left unchanged.
                if (!presenter.getCommon()) {
                    Iterator<ElementRelationInfo> keywordIterator = item.getElementRelationInfos().iterator();
                    while (keywordIterator.hasNext()) {
                        ElementRelationInfo elementInfo = keywordIterator.next();
                        if (elementInfo.getType() == 1) {
                            selectPhotoView.setKeyword(elementInfo.getUserId());
                            break;
                        }
                    }
                }

                // Only the first full-type element feeds the progress display of both photo
                // panels, scaled by the presenter's scale.
                Iterator<ElementRelationInfo> fullTypeIterator = item.getElementRelationInfos().iterator();
                while (fullTypeIterator.hasNext()) {
                    ElementRelationInfo elementInfo = fullTypeIterator.next();
                    if (elementInfo.isFullType()) {
                        selectPhotoView.updateItemProgress(elementInfo, presenter.getScale());
                        locationPhotoLayout.updateItem(elementInfo, presenter.getScale());
                        break;
                    }
                }
                // Passing the page info makes updateSuccess refresh the visible rows and show the
                // preview for the selected row.
                updateSuccess(item.getPageInfo());
                break;
            }
        }
        // Runs even when no row matched, so the new list is always drawn.
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks which kind of resources to keep and then starts the presenter's bulk save. The loading
     * dialog shown here is closed in setResourceSuccess.
     */
    private void showFillDialog() {
        new ResourceRetainDialog(this, new ResourceRetainDialog.OnRetainSelectListener() {
            @Override
            public void onSelect(int resourceType) {
                showLoadingDialog(false);
                presenter.saveResources(adapter.getItems(), resourceType);
            }
        }).show();
    }

    /**
     * Handles results from the page preview (request code 100) and from the class switch route
     * (request code 101). Results without data are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && data != null) {
            // getStringExtra returns null when the extra is absent, and that null is stored as the
            // page diff.
            String diff = data.getStringExtra("diff");
            int position = presenter.getPosition();
            // The selected row must still exist. A result that arrives for a position outside the
            // list changes nothing.
            if (position >= 0 && position < adapter.getItems().size()) {
                Object obj = adapter.getItem(position);
                boolean isEditItem = obj instanceof EditTextItem;
                if (isEditItem) {
                    EditTextItem item = (EditTextItem) obj;
                    item.getPageInfo().setDiff(diff);
                    // Stores the returned diff on the selected page and persists it under the
                    // page's theme.
                    presenter.savePageInfo(item.getPageInfo(), String.valueOf(item.getPageInfo().getTheme()));
                }
                // i advances for every item, title rows included, so it stays equal to the adapter
                // position used in notifyItemChanged.
                int i = 0;
                for (Object newPageItem : adapter.getItems()) {
                    if (isEditItem && newPageItem instanceof EditTextItem) {
                        EditTextItem recordItem = (EditTextItem) obj;
                        EditTextItem newItem = (EditTextItem) newPageItem;
                        // Refresh every page that shows the same album page as the edited one
                        if (Intrinsics.areEqual(recordItem.getAlbumId(), newItem.getAlbumId())
                                && Intrinsics.areEqual(recordItem.getOrderId(), newItem.getOrderId())
                                && Intrinsics.areEqual(recordItem.getSheetId(), newItem.getSheetId())
                                && Intrinsics.areEqual(recordItem.getUserId(), newItem.getUserId())
                                && Intrinsics.areEqual(recordItem.getPageInfo().getPageId(), newItem.getPageInfo().getPageId())) {
                            // Payload 1 goes to the edited row itself and to any other row whose
                            // five identifiers are equal.
                            adapter.notifyItemChanged(i, 1);
                        }
                    }
                    ++i;
                }
            }
        } else if (requestCode == 101 && data != null) {
            // A null classId is ignored. The dialog only exists if onAction has run before.
            String classId = data.getStringExtra("classId");
            if (classId != null) {
                if (switchClassDialog != null) {
                    switchClassDialog.setClassId(classId, true);
                }
            }
        }
    }

    /**
     * Moves the selection to a tapped row. The preview, the theme and the picker's keyword and
     * progress then follow that row. Tapping the row that is already selected does nothing.
     */
    @Override
    public void onClick(int position) {
        if (position == presenter.getPosition()) {
            return;
        }
        // The old index is kept so the row that loses the selection can be redrawn below.
        int oldPosition = presenter.getPosition();
        presenter.setPosition(position);
        // The new position is stored before the bounds check, so an out-of-range tap still changes
        // the selection and triggers the two refreshes at the end.
        if (getSelectIndexBounds()) {
            Object obj = adapter.getItems().get(presenter.getPosition());
            if (obj instanceof EditTextItem) {
                dragPreView.showPreview(((EditTextItem) obj).getOrderId(), ((EditTextItem) obj).getAlbumId(), ((EditTextItem) obj).getSheetId(), ((EditTextItem) obj).getPageInfo(), ((EditTextItem) obj).getUserId());
                // The presenter theme follows the page of the selected row.
                presenter.setTheme(String.valueOf(((EditTextItem) obj).getPageInfo().getTheme()));
                if (!presenter.getCommon()) {
                    Iterator<ElementRelationInfo> keywordIterator = ((EditTextItem) obj).getElementRelationInfos().iterator();

                    while (keywordIterator.hasNext()) {
                        ElementRelationInfo elementInfo = keywordIterator.next();
                        if (elementInfo.getType() == 1) {
                            selectPhotoView.setKeyword(elementInfo.getUserId());
                            break;
                        }
                    }
                }

                Iterator<ElementRelationInfo> fullTypeIterator = ((EditTextItem) obj).getElementRelationInfos().iterator();

                while (fullTypeIterator.hasNext()) {
                    ElementRelationInfo elementInfo = fullTypeIterator.next();
                    if (elementInfo.isFullType()) {
                        selectPhotoView.updateItemProgress(elementInfo, presenter.getScale());
                        break;
                    }
                }
            }
        }
        // Payload 0 redraws both the row that lost the selection and the row that gained it.
        adapter.notifyItemChanged(oldPosition, 0);
        adapter.notifyItemChanged(presenter.getPosition(), 0);
    }

    /**
     * Opens a date picker for one element of the row at the given position. onRetain clears that
     * element, and onDateSelected writes the formatted date into it.
     */
    @Override
    public void onClickDate(final int position, final String childElementId, int type) {
        new TimePickerDialog(this, type, new TimePickerDialog.OnDateSelectListener() {
            @Override
            public void onRetain() {
                // The picker's row becomes the selected row before any save, and saveElements
                // refreshes that row.
                presenter.setPosition(position);
                if (getSelectIndexBounds()) {
                    Object obj = adapter.getItem(position);
                    if (obj instanceof EditTextItem) {
                        HashMap<String, AlbumResourceItem> dataMap = new HashMap<>();
                        EditTextItem item = (EditTextItem) obj;
                        for (ElementRelationInfo elementInfo : item.getElementRelationInfos()) {
                            if (Intrinsics.areEqual(elementInfo.getChildElementId(), childElementId)) {
                                // An empty string as the text value clears the element. If no
                                // element has the given child id, the map stays empty and
                                // saveElements still encodes the page.
                                dataMap.put(elementInfo.getChildElementId(), new AlbumResourceItem(elementInfo.getChildElementId(), elementInfo.isFullType(), "", null, 0));
                                break;
                            }
                        }
                        // Payload 2 refreshes the row. notifyDetail is false, so payload 5 is not
                        // sent.
                        saveElements(item, dataMap, position, 2, false);
                    }
                }
            }

            @Override
            public void onDateSelected(Date time) {
                // A null date closes the dialog without any change.
                if (time != null) {
                    presenter.setPosition(position);
                    if (getSelectIndexBounds()) {
                        Object obj = adapter.getItem(position);
                        if (obj instanceof EditTextItem) {
                            HashMap<String, AlbumResourceItem> dataMap = new HashMap<>();
                            EditTextItem item = (EditTextItem) obj;
                            boolean use = false;

                            for (ElementRelationInfo elementInfo : item.getElementRelationInfos()) {
                                if (Intrinsics.areEqual(elementInfo.getChildElementId(), childElementId)) {
                                    // Only a type 107 element starts the follow-up fill of the
                                    // related elements below.
                                    use = elementInfo.getType() == 107;
                                    // Each element formats the date with its own format string,
                                    // through formatDateOrDefault.
                                    String format = DateUtils2.formatDateOrDefault(time.getTime(), elementInfo.getFormat());
                                    AlbumResourceItem data = new AlbumResourceItem(elementInfo.getChildElementId(), elementInfo.isFullType(), format, null, 0);
                                    dataMap.put(elementInfo.getChildElementId(), data);
                                    break;
                                }
                            }

                            // A birthday fills the still empty year, month and day elements
                            if (use) {
                                for (ElementRelationInfo elementInfo2 : item.getElementRelationInfos()) {
                                    int elementType = elementInfo2.getType();
                                    String text;
                                    // Types 106, 108 and 109 get the values from Zodiac's getAge,
                                    // getZodiac and getChineseZodiac. Each is skipped when its md5
                                    // already holds a value, so only empty elements are filled.
                                    if (elementType == 106) {
                                        if (!TextUtils.isEmpty(elementInfo2.getMd5())) {
                                            continue;
                                        }
                                        text = Zodiac.companion.getAge(time);
                                    } else if (elementType == 108) {
                                        if (!TextUtils.isEmpty(elementInfo2.getMd5())) {
                                            continue;
                                        }
                                        text = Zodiac.companion.getZodiac(time);
                                    } else if (elementType == 109) {
                                        if (!TextUtils.isEmpty(elementInfo2.getMd5())) {
                                            continue;
                                        }
                                        text = Zodiac.companion.getChineseZodiac(time);
                                    } else {
                                        continue;
                                    }
                                    // An empty computed value is never put into the map, so that
                                    // element keeps its current state.
                                    if (text.length() > 0) {
                                        AlbumResourceItem data2 = new AlbumResourceItem(elementInfo2.getChildElementId(), elementInfo2.isFullType(), text, null, 0);
                                        dataMap.put(elementInfo2.getChildElementId(), data2);
                                    }
                                }
                            }
                            // use is passed as notifyDetail, so a type 107 edit also sends payload
                            // 5 to the row.
                            saveElements(item, dataMap, position, 2, use);
                        }
                    }
                }
            }
        }).show();
    }

    /**
     * Opens an option picker for one element and saves the chosen text. When the element is of
     * type 106, it also derives a date for an empty type 107 element.
     */
    @Override
    public void onClickZodiacAge(final int position, final String childElementId, int type) {
        new OptionPickerDialog(this, type, new OptionPickerDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text) {
                presenter.setPosition(position);

                if (getSelectIndexBounds()) {
                    Object obj = adapter.getItem(presenter.getPosition());
                    if (obj instanceof EditTextItem) {
                        HashMap<String, AlbumResourceItem> dataMap = new HashMap<>();
                        EditTextItem item = (EditTextItem) obj;
                        boolean use = false;

                        for (ElementRelationInfo elementInfo : item.getElementRelationInfos()) {
                            if (Intrinsics.areEqual(elementInfo.getChildElementId(), childElementId)) {
                                // Only a type 106 element triggers the derived birthday below.
                                use = elementInfo.getType() == 106;
                                AlbumResourceItem data = new AlbumResourceItem(elementInfo.getChildElementId(), elementInfo.isFullType(), text, null, 0);
                                dataMap.put(elementInfo.getChildElementId(), data);
                                break;
                            }
                        }

                        // An age fills a still empty birthday element with January 1st of the birth year
                        if (use) {
                            for (ElementRelationInfo elementInfo2 : item.getElementRelationInfos()) {
                                if (elementInfo2.getType() != 107) {
                                    continue;
                                }
                                if (TextUtils.isEmpty(elementInfo2.getMd5())) {
                                    String replaceAge = AppUtils.getString(R.string.str_replace_age);
                                    // The birthday is derived only when the chosen text contains
                                    // the R.string.str_replace_age text. With that text removed,
                                    // the rest must parse as an integer.
                                    if (text.contains(replaceAge)) {
                                        try {
                                            String ageText = AppUtils.getString(R.string.str_replace_age);
                                            // A remainder that is not a number throws here. The
                                            // catch logs it, and the type 107 element stays out of
                                            // the map.
                                            int age = Integer.parseInt(text.replace(ageText, ""));
                                            Calendar date = Calendar.getInstance();
                                            // An age of 5 in year Y gives January 1st of Y-5,
                                            // formatted with the birthday element's own format.
                                            date.set(Calendar.getInstance().get(Calendar.YEAR) - age, Calendar.JANUARY, 1);
                                            String format = DateUtils2.formatDateOrDefault(date.getTime().getTime(), elementInfo2.getFormat());
                                            AlbumResourceItem data2 = new AlbumResourceItem(elementInfo2.getChildElementId(), elementInfo2.isFullType(), format, null, 0);
                                            dataMap.put(elementInfo2.getChildElementId(), data2);
                                        } catch (Exception e) {
                                            // The literal tag equals TAG.
                                            com.winom.olog.Log.error("EditTextActivity", text + " toInt error");
                                        }
                                    }
                                }
                            }
                        }
                        // notifyDetail is always false here, even when a birthday was derived, so
                        // only payload 2 is sent.
                        saveElements(item, dataMap, position, 2, false);
                    }
                }

            }
        }).show();
    }

    /**
     * Opens the text input dialog for one element. The confirmed text becomes that element's value
     * in the row at the given position.
     */
    @Override
    public void onEdit(final int position, final ElementRelationInfo elementRelationInfo) {
        AudioInputDialog dialog = new AudioInputDialog(this, new AudioInputDialog.OnTextConfirmListener() {
            @Override
            public void onTextConfirmed(String content) {
                presenter.setPosition(position);
                if (getSelectIndexBounds()) {
                    Object obj = adapter.getItem(position);
                    if (obj instanceof EditTextItem) {
                        HashMap<String, AlbumResourceItem> dataMap = new HashMap<>();
                        EditTextItem item = (EditTextItem) obj;
                        for (ElementRelationInfo elementInfo : item.getElementRelationInfos()) {
                            // Only the element with the same child element id as the tapped one is
                            // written. The loop stops at the first match.
                            if (TextUtils.equals(elementRelationInfo.getChildElementId(), elementInfo.getChildElementId())) {
                                AlbumResourceItem data = new AlbumResourceItem(elementInfo.getChildElementId(), elementInfo.isFullType(), content, null, 0);
                                dataMap.put(elementInfo.getChildElementId(), data);
                                break;
                            }
                        }
                        // Payload 5 is the refresh type for text edits.
                        saveElements(item, dataMap, position, 5, false);
                    }
                }
            }
        });
        // The field keeps the dialog after this method returns.
        editTextDialog = dialog;
        editTextDialog.show();
        // Binding happens after show, so the dialog is already visible when it receives the
        // element.
        editTextDialog.bindElementInfo(elementRelationInfo);
    }

    /**
     * Writes a picked photo into the selected page. Every element of type 0, 1 or 2 gets the photo
     * itself, and every type 105 element gets the photo's time, formatted with that element's
     * format. If the selection is out of range, is not a page row, or has none of those element
     * types, nothing happens and no loading dialog appears.
     */
    private void saveSelectedPhoto(final PhotoInfo photo, final CheckAlbumItem checkAlbumItem) {
        if (!getSelectIndexBounds()) {
            return;
        }
        // The target is always the currently selected row, not a row passed by the caller.
        final Object selected = adapter.getItem(presenter.getPosition());
        if (!(selected instanceof EditTextItem)) {
            return;
        }

        final ArrayList<AlbumResourceItem> elements = new ArrayList<>();
        for (ElementRelationInfo elementInfo : ((EditTextItem) selected).getElementRelationInfos()) {
            int type = elementInfo.getType();
            if (type == 0 || type == 1 || type == 2) {
                // The photo's state goes into the resource item along with its md5 and path.
                elements.add(new AlbumResourceItem(elementInfo.getChildElementId(), elementInfo.isFullType(), photo.getMd5(), photo.getPath(), photo.getState()));
            } else if (type == 105) {
                String format = DateUtils2.formatDateOrDefault(photo.getTime(), elementInfo.getFormat());
                elements.add(new AlbumResourceItem(elementInfo.getChildElementId(), elementInfo.isFullType(), format, null, 0));
            }
        }

        // This check comes before showLoadingDialog, so the dialog is never left open when there
        // is nothing to save.
        if (elements.isEmpty()) {
            return;
        }
        showLoadingDialog();
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                EditTextItem item = (EditTextItem) selected;
                // Without an album item, the group id passed to encodePage is -1.
                int groupId = checkAlbumItem != null ? checkAlbumItem.getGroupId() : -1;
                String diff = AlbumRenderManager.INSTANCE.encodePage(item.getAlbumId(), item.getUserId(), item.getSheetId(), item.getPageInfo().getPageId(), elements, item.getPageInfo().getDiff(), false, groupId);
                // A null or empty diff counts as a failed encode. The page and its elements are
                // left untouched, and the loading dialog is closed.
                if (diff == null || diff.length() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            dismissLoadingDialog();
                            ToastHelper.getInstance().showShortToast(EditTextActivity.this, R.string.str_save_failed);
                        }
                    });
                    return;
                }

                // On success, the page diff and the element fields are updated on this worker
                // thread. Only the row refresh and the page save go back to the UI thread.
                item.getPageInfo().setDiff(diff);
                for (ElementRelationInfo elementInfo : item.getElementRelationInfos()) {
                    switch (elementInfo.getType()) {
                        case 0:
                        case 1:
                        case 2:
                            // State 4 clears the photo from the element
                            if (photo.getState() != 4) {
                                elementInfo.setMd5(photo.getMd5());
                                elementInfo.setPath(photo.getPath());
                                elementInfo.setLocalWidth(photo.getWidth());
                                elementInfo.setLocalHeight(photo.getHeight());
                                elementInfo.setEdited(1);
                            } else {
                                elementInfo.setMd5("");
                                elementInfo.setPath("");
                                elementInfo.setEdited(1);
                            }
                            // Photo elements are saved with code 101, while the type 105 date
                            // element below uses 100.
                            presenter.saveItem(elementInfo, 101, String.valueOf(item.getPageInfo().getTheme()));
                            break;
                        case 105:
                            elementInfo.setMd5(DateUtils2.formatDateOrDefault(photo.getTime(), elementInfo.getFormat()));
                            elementInfo.setEdited(1);
                            presenter.saveItem(elementInfo, 100, String.valueOf(item.getPageInfo().getTheme()));
                            break;
                        default:
                            break;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // Payloads 1 and 2 both refresh the selected row. presenter.getPosition()
                        // is read again here, when the runnable runs.
                        adapter.notifyItemChanged(presenter.getPosition(), 1);
                        adapter.notifyItemChanged(presenter.getPosition(), 2);
                        presenter.savePageInfo(item.getPageInfo(), String.valueOf(item.getPageInfo().getTheme()));
                        dismissLoadingDialog();
                    }
                });
            }
        });
    }

    /**
     * Encodes the values in dataMap into the page's diff on a worker thread, then applies them on
     * the UI thread. type is the refresh payload for the row. notifyDetail adds payload 5. The map
     * is keyed by child element id, so each element appears at most once.
     */
    private void saveElements(final EditTextItem item, final HashMap<String, AlbumResourceItem> dataMap, final int position, final int type, final boolean notifyDetail) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                // The encoder takes a list, so the map values are copied into one.
                ArrayList<AlbumResourceItem> items = new ArrayList<>(dataMap.values());
                // The group id is always 0 on this path, unlike saveSelectedPhoto.
                String diff = AlbumRenderManager.INSTANCE.encodePage(item.getAlbumId(), item.getUserId(), item.getSheetId(), item.getPageInfo().getPageId(), items, item.getPageInfo().getDiff(), false, 0);
                // On failure, the same row is refreshed with the requested payload and nothing is
                // stored.
                if (TextUtils.isEmpty(diff)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ToastHelper.getInstance().showShortToast(EditTextActivity.this, R.string.str_save_failed);
                            adapter.notifyItemChanged(position, type);
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // The diff, the element values and the saves are all applied on the UI
                        // thread.
                        item.getPageInfo().setDiff(diff);
                        Iterator<ElementRelationInfo> iterator = item.getElementRelationInfos().iterator();
                        while (iterator.hasNext()) {
                            ElementRelationInfo elementInfo = iterator.next();
                            if (dataMap.containsKey(elementInfo.getChildElementId())) {
                                AlbumResourceItem resource = dataMap.get(elementInfo.getChildElementId());
                                // The text passed as the third AlbumResourceItem argument is read
                                // back with getMd5 and stored as the element's md5. Full-type
                                // elements keep their md5 but are still saved.
                                if (!(resource == null || elementInfo.isFullType())) {
                                    elementInfo.setMd5(resource.getMd5());
                                    elementInfo.setEdited(1);
                                }
                                // Every element named in the map is saved with code 100, whether
                                // or not its md5 changed.
                                presenter.saveItem(elementInfo, 100, String.valueOf(item.getPageInfo().getTheme()));
                            }
                        }
                        adapter.notifyItemChanged(position, type);
                        if (notifyDetail) {
                            adapter.notifyItemChanged(position, 5);
                        }
                        // This runs on the UI thread, after the row refresh has been requested.
                        presenter.savePageInfo(item.getPageInfo(), String.valueOf(item.getPageInfo().getTheme()));
                    }
                });
            }
        });
    }

	/**
	 * Shows the photo picker when editing is true and hides it otherwise. It swaps the colors and
	 * backgrounds of the two title tabs, sends payload 3 or 4 to every page row, and then flips
	 * the presenter's modified flag. tvEdit and tvSelect must already be bound, which happens in
	 * onInitView only when a toolbar exists.
	 */
	private void switchMode(boolean editing) {
		if (editing) {
            selectPhotoView.setVisibility(View.VISIBLE);
            tvEdit.setTextColor(AppUtils.getColor(R.color.colorSelected));
            tvSelect.setTextColor(AppUtils.getColor(R.color.colorUnselected));
            tvSelect.setBackgroundResource(R.drawable.bgSelected);
            tvEdit.setBackgroundResource(R.drawable.bgNormal);
        } else {
            selectPhotoView.setVisibility(View.GONE);
            tvEdit.setTextColor(AppUtils.getColor(R.color.colorUnselected));
            tvSelect.setTextColor(AppUtils.getColor(R.color.colorSelected));
            tvSelect.setBackgroundResource(R.drawable.bgNormal);
            tvEdit.setBackgroundResource(R.drawable.bgSelected);
        }

		// Title rows are skipped, so only EditTextItem rows get the mode payload.
		for (int i : CollectionsKt.getIndices(adapter.getItems())) {
			if (!(adapter.getItems().get(i) instanceof EditTextItem)) {
				continue;
			}

			if (editing) {
			    adapter.notifyItemChanged(i, 3);

            } else {
			    adapter.notifyItemChanged(i, 4);
			}
		}

		// The flag is inverted rather than set to editing. Each call toggles it, whatever argument
		// is passed.
		presenter.setModified(!presenter.getModified());

    }

    /**
     * Opens the preview activity for the selected page with its ids and size. Its result comes
     * back under request code 100 and carries the new diff.
     */
    public final void onPreViewPage() {
        if (getSelectIndexBounds()) {
            Object obj = adapter.getItem(presenter.getPosition());
            EditTextItem item = obj instanceof EditTextItem ? (EditTextItem) obj : null;
            if (item != null) {
                startActivityForResult(LQEffectViewActivity.Companion.buildIntent(this, item.getOrderId(), item.getSheetId(), item.getAlbumId(), item.getUserId(),
                        item.getPageInfo().getPageId(),
                        item.getPageInfo().getWidth(), item.getPageInfo().getHeight()), 100);
            }
        }

    }

    /**
     * True only when the presenter position is a valid index, from 0 to size minus 1. For example,
     * position -1 or position 5 in a 5-row list both give false.
     */
    public final boolean getSelectIndexBounds() {
        if (presenter.getPosition() >= 0) {
            if (presenter.getPosition() < adapter.getItems().size()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies a photo progress update onto the matching element of every page row with the same
     * order id and page id. The last matched row becomes the selection.
     */
    @Override
    public void onProgressChanged(ElementRelationInfo info) {
        Iterator<?> iterator = adapter.getItems().iterator();
        int i = 0;
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof EditTextItem) {
                // Rows are matched by order id and page id, and elements by element id together
                // with child element id. Only the first matching element in a row is updated.
                if (TextUtils.equals(info.getOrderId(), ((EditTextItem) item).getOrderId()) && TextUtils.equals(info.getPageId(), ((EditTextItem) item).getPageInfo().getPageId())) {
                    for (int j = 0; j < ((EditTextItem) item).getElementRelationInfos().size(); j++) {
                        ElementRelationInfo elementInfo = ((EditTextItem) item).getElementRelationInfos().get(j);
                        if (TextUtils.equals(info.getElementId(), elementInfo.getElementId()) && TextUtils.equals(info.getChildElementId(), elementInfo.getChildElementId())) {
                            elementInfo.setMd5(info.getMd5());
                            elementInfo.setPath(info.getPath());
                            elementInfo.setLocalWidth(info.getLocalWidth());
                            elementInfo.setLocalHeight(info.getLocalHeight());
                            elementInfo.setEdited(info.getEdited());
                            // The presenter position moves to this row, so later edits target it.
                            presenter.setPosition(i);
                            // A full-type element gets payload 1 only. Other elements get payloads
                            // 5 and 2.
                            if (elementInfo.isFullType()) {
                                adapter.notifyItemChanged(i, 1);
                                break;
                            }
                            adapter.notifyItemChanged(i, 5);
                            adapter.notifyItemChanged(i, 2);
                            break;
                        }
                    }
                }
                // Only rows whose index is between findFirstVisibleItemPosition() and
                // findLastVisibleItemPosition(), both ends included, get the
                // payload 0 redraw.
                if (i >= linearLayoutManager.findFirstVisibleItemPosition() && i <= linearLayoutManager.findLastVisibleItemPosition()) {
                    adapter.notifyItemChanged(i, 0);
                }
            }
            // The counter advances for title rows too, so it matches adapter positions.
            ++i;
        }
    }

    /**
     * Called when the presenter's bulk resource save ends. It clears the processing flag and
     * closes the loading dialog that showFillDialog opened.
     */
    @Override
    public void setResourceSuccess(boolean success) {
        presenter.setProcessing(false);
        dismissLoadingDialog();
        if (!success) {
            ToastHelper.getInstance().showShortToast(this, R.string.str_fill_failed);
        } else {

            for (int i = 0; i < adapter.getItems().size(); ++i) {
                Object obj = adapter.getItems().get(i);
                if (obj instanceof EditTextItem) {
                    // Only the selected row refreshes the floating preview. Every page row gets
                    // payloads 5 and 2.
                    if (i == presenter.getPosition()) {
                        dragPreView.showPreview(((EditTextItem) obj).getOrderId(), ((EditTextItem) obj).getAlbumId(), ((EditTextItem) obj).getSheetId(), ((EditTextItem) obj).getPageInfo(), ((EditTextItem) obj).getUserId());
                    }

                    adapter.notifyItemChanged(i, 5);
                    adapter.notifyItemChanged(i, 2);
                }
            }
            ToastHelper.getInstance().showShortToast(this, R.string.str_fill_success);
        }

    }

    /**
     * Refreshes the visible page rows and the preview of the selected row after a page update.
     */
    @Override
    public void updateSuccess(PageRelationInfo pageInfo) {
        // The argument is only checked for null. Every EditTextItem row is processed, not only the
        // one for that page.
        if (pageInfo != null) {
            for (int i = 0; i < adapter.getItems().size(); ++i) {
                final Object obj = adapter.getItems().get(i);
                if (obj instanceof EditTextItem) {
                    final int position = i;
                    // Each row posts its own runnable. runOnUiThread runs it at once when already
                    // on the UI thread, and queues it otherwise.
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // These bounds include both ends.
                            if (position >= linearLayoutManager.findFirstVisibleItemPosition() && position <= linearLayoutManager.findLastVisibleItemPosition()) {
                                adapter.notifyItemChanged(position, 0);
                            }

                            if (position == presenter.getPosition()) {
                                dragPreView.showPreview(((EditTextItem) obj).getOrderId(), ((EditTextItem) obj).getAlbumId(), ((EditTextItem) obj).getSheetId(), ((EditTextItem) obj).getPageInfo(), ((EditTextItem) obj).getUserId());
                            }

                        }
                    });
                }
            }
        }

    }

    /**
     * The presenter gets this activity as its view.
     */
    @Override
    protected EditTextPresenter onCreatePresenter() {
        return new EditTextPresenter(this);
    }

    /**
     * Closes the screen right away if the album relation store reports it is not ready. Both paths
     * still call the create-end tracing hook.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(EditTextActivity.class.getName());
        super.onCreate(savedInstanceState);
        if (!AlbumDatabaseManager.INSTANCE.isAlbumRelationReady()) {
            finish();
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * The presenter is marked offline while the screen is paused, and back online in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        presenter.setOffline(true);
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(EditTextActivity.class.getName());
        super.onResume();
        presenter.setOffline(false);
        NBSAppInstrumentation.activityResumeEndIns();
    }

    /**
     * This and the following lifecycle overrides only wrap the superclass call with NBS tracing
     * hooks.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, EditTextActivity.class.getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(EditTextActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(EditTextActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(EditTextActivity.class.getName());
        super.onStop();
    }

	/**
	 * Inflates the layout and binds the views that onInitView and the handlers use. tvEdit and
	 * tvSelect are bound later, from the toolbar title view.
	 */
	@Override
	protected void onInitData(Bundle savedInstanceState) {
		super.onInitData(savedInstanceState);
		setContentView(R.layout.layoutEditText);

		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		selectPhotoView = (StudentSelectPhotoLayout) findViewById(R.id.select_photo);
		tvTheme = (TextView) findViewById(R.id.tv_theme);
		dragPreView = (DragPreViewLayout) findViewById(R.id.drag_preview);
		tvPreview = (TextView) findViewById(R.id.tv_preview);
		tvFill = (TextView) findViewById(R.id.tv_fill);
		locationPhotoLayout = (LocationPhotoLayout) findViewById(R.id.location_photo);
	}

    /**
     * Wires every listener, builds the adapter and reads the launch extras. Then it starts loading
     * the stashed items and applies the initial mode. Nothing is set up when getIntent() returns
     * null.
     */
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        if (getIntent() != null) {
            initToolbar();
            // Without a toolbar, tvEdit and tvSelect stay null, but switchMode below still uses
            // them.
            if ((Toolbar) this.toolbar != null) {
                View titleView = LayoutInflater.from(this).inflate(R.layout.layoutEditTextTitle, null);
                // The title size is converted from dp so it stays the same on any screen density.
                int width = AppUtils.dpToPx(180.0F);
                int height = AppUtils.dpToPx(30.0F);
                Toolbar.LayoutParams params = new Toolbar.LayoutParams(width, height);
                // The 180x30 dp title sits centered in the toolbar.
                params.gravity = Gravity.CENTER;
                ((Toolbar) this.toolbar).addView(titleView, params);

                tvEdit = (TextView) titleView.findViewById(R.id.tv_edit_text);
                tvSelect = (TextView) titleView.findViewById(R.id.tv_select);

				tvSelect.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View it) {
						NBSActionInstrumentation.onClickEventEnter(it, this);
						// The select tab acts only when modified is true. It calls
						// switchMode(true), which shows the picker and leaves modified false.
						if (presenter.getModified()) {
							switchMode(presenter.getModified());
						}
						NBSActionInstrumentation.onClickEventExit();
					}
				});
                tvEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        NBSActionInstrumentation.onClickEventEnter(it, this);
                        // The edit tab acts only when modified is false. It calls
                        // switchMode(false), which hides the picker and leaves modified true.
                        if (!presenter.getModified()) {
                            switchMode(presenter.getModified());
                        }
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });


            }

            tvTheme.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    NBSActionInstrumentation.onClickEventEnter(it, this);
                    // The current rows are stashed before the theme list dialog opens.
                    StashHolder.stashItems(adapter.getItems());
                    ThemeListDialog dialog = new ThemeListDialog(EditTextActivity.this, 0);
                    dialog.setListener(new ThemeListDialog.OnThemeSelectListener() {
                        @Override
                        public void onSelect(String title) {
                            int size = adapter.getItems().size();
                            for (int i = 0; i < size; ++i) {
                                Object obj = adapter.getItems().get(i);
                                if (obj instanceof EditTextItem) {
                                    // The title returned by the dialog is compared with each
                                    // page's page id. The first match is scrolled to the top and
                                    // selected through onClick.
                                    if (TextUtils.equals(title, ((EditTextItem) obj).getPageInfo().getPageId())) {
                                        linearLayoutManager.scrollToPositionWithOffset(i, 0);
                                        // If that row is already selected, onClick returns early
                                        // and nothing is redrawn.
                                        EditTextActivity.this.onClick(i);
                                        break;
                                    }
                                }
                            }

                        }
                    });
                    dialog.show();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });

            // Both photo sources ignore a null photo and save through the same method.
            locationPhotoLayout.setListener(new LocationPhotoLayout.OnPhotoSelectedListener() {
                @Override
                public void onPhotoSelected(PhotoInfo photo, CheckAlbumItem checkAlbumItem) {
                    if (photo != null) {
                        saveSelectedPhoto(photo, checkAlbumItem);
                    }

                }
            });

            selectPhotoView.setListener(new StudentSelectPhotoLayout.SelectListener() {
                @Override
                public void onPhotoSelected(PhotoInfo photo, CheckAlbumItem checkAlbumItem) {
                    if (photo != null) {
                        saveSelectedPhoto(photo, checkAlbumItem);
                    }
                }

                @Override
                public void onAction() {
                    // The dialog is built once, with its class id taken from the presenter title
                    // and false. Later taps only show it again.
                    if (switchClassDialog == null) {
                        switchClassDialog = new AlbumSelectDialog(EditTextActivity.this, new AlbumSelectDialog.OnAlbumSelectListener() {
                            @Override
                            public void onClassChanged(String classId) {
                                // The chosen class id goes to the switch-class route. Its result
                                // arrives in onActivityResult under request code 101.
                                ARouter.getInstance().build("/biz/switchClass").withString("classId", classId).navigation(EditTextActivity.this, 101);
                            }

                            @Override
                            public void onItemSelected(CheckAlbumItem item, String name) {
                                selectPhotoView.setAlbumItem(item, name);
                            }
                        });
                        if (switchClassDialog != null) {
	                        switchClassDialog.setClassId(presenter.getTitle(), false);
                        }
                    }

                    Dialog dialog = switchClassDialog;
                    if (dialog != null) {
                        dialog.show();
                    }

                }

            });

            // Closing the floating preview brings back the preview button, and tapping outside it
            // opens the full preview activity.
            dragPreView.setOnCloseClickListener(new DragPreViewLayout.OnCloseClickListener() {
                @Override
                public void onCloseClick() {
                    tvPreview.setVisibility(View.VISIBLE);
                }

                @Override
                public void onOutsideClick() {
                    onPreViewPage();
                }
            });

            // The preview button and the floating preview are shown one at a time.
            tvPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    NBSActionInstrumentation.onClickEventEnter(it, this);
                    tvPreview.setVisibility(View.GONE);
                    dragPreView.setVisibility(View.VISIBLE);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });

            tvFill.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    NBSActionInstrumentation.onClickEventEnter(it, this);
                    showFillDialog();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            // Rows are dispatched by class: EditTextItem rows get this activity as their click
            // listener, and EditTitleItem rows only get the presenter.
            adapter = new TypedItemList();

            adapter.register(EditTextItem.class, new EditTextAdapter(presenter, this));
            adapter.register(EditTitleItem.class, new EditTitleAdapter(presenter));
            linearLayoutManager = new LinearLayoutManager((Context) this);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(adapter);
            // Extras are read in the same order the IntentBuilder writes them. createIntent never
            // sets is_common, so it defaults to false.
            presenter.setCommon(getIntent().getBooleanExtra("is_common", false));
            // A missing classId becomes an empty title.
            presenter.setTitle(getIntent().getStringExtra("classId") != null ? getIntent().getStringExtra("classId") : "");
            ArrayList infoStash;

            // Common mode loads the stashed items as a list and other modes load them as details.
            // A null or empty stash starts no load and shows no loading dialog.
            if (presenter.getCommon()) {
                infoStash = StashHolder.takeItems();
                if (infoStash != null && !infoStash.isEmpty()) {
                    showLoadingDialog();
                    presenter.loadListItems(infoStash);
                }
            } else {
                infoStash = StashHolder.takeItems();
                if (infoStash != null && !infoStash.isEmpty()) {
                    showLoadingDialog();
                    presenter.loadDetailItems(infoStash);
                }
            }

            // A type extra of 1 starts in modified state, and any other value starts unmodified.
            boolean modified = getIntent().getIntExtra("type", 0) == 1;
			presenter.setModified(modified);
            presenter.setTheme(getIntent().getStringExtra("theme") != null ? getIntent().getStringExtra("theme") : "");
            // switchMode flips the flag it is given. With type 1, modified starts true, the picker
            // is shown, and the flag ends false, so only tvEdit reacts next.
            switchMode(presenter.getModified());
            String fillText = AppUtils.getString(R.string.str_fill_tip);
            SpannableString spannableString = new SpannableString(fillText);
            int color = AppUtils.getColor(R.color.colorHighlight);
            // The highlight covers the tip from character index 5 to the end, so the tip string
            // needs at least five characters for setSpan to accept the range.
            spannableString.setSpan(new ForegroundColorSpan(color), 5, spannableString.length(), 0);
            tvFill.setText((CharSequence) spannableString);

        }
    }

    /**
     * Builds launch intents. The item list is passed through StashHolder rather than as an extra,
     * and onInitView takes it from there.
     */
    public static final class IntentBuilder {
        private IntentBuilder() {
        }

        /**
         * Detail launch. No is_common extra is written, so the screen loads the items with
         * loadDetailItems.
         */
        public final Intent createIntent(Context context, List<SingleDetailItem> list, int type, String theme, String classId) {
            StashHolder.stashItems(list);
            Intent intent = new Intent(context, EditTextActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("theme", theme);
            intent.putExtra("classId", classId);
            return intent;
        }

        /**
         * Same extras as createIntent plus is_common, which selects loadListItems when true.
         */
        public final Intent createCommonIntent(Context context, List<?> list, int type, boolean common, String theme, String classId) {
            StashHolder.stashItems(list);
            Intent intent = new Intent(context, EditTextActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("is_common", common);
            intent.putExtra("theme", theme);
            intent.putExtra("classId", classId);
            return intent;
        }


    }

    static {
        // Creates the single instance exposed as Companion. The constructor is private, so this is
        // the only place an IntentBuilder is made.
        IntentBuilder companion = new IntentBuilder();
        Companion = companion;
    }

}
