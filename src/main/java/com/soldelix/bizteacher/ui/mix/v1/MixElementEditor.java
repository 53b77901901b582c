/*
 * Builds one clickable view per known element type inside a container, each followed by a divider
 * line, and opens the edit dialog matching the type when a view is tapped. Dialog results are not
 * applied here; they go to the ElementListener set with setListener. applyDateToElements and
 * applyAgeToElements turn such results into new element text, and refreshElementViews redraws the
 * views tagged with the updated elements. Views and dialogs read mContext and mListener when they
 * are built or clicked, so setContext and setListener come first.
 */
package com.soldelix.bizteacher.ui.mix.v1;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldelix.bizalbum.widget.AlbumEditView;
import com.soldelix.bizalbum.widget.AlbumLineView;
import com.soldelix.bizalbum.widget.AlbumTextView;
import com.soldelix.tonot.common.utils.DateUtils2;

import album.theme.dialog.OptionPickerDialog;
import album.theme.dialog.TimePickerDialog;
import album.storage.ElementRelationInfo;
import app.album.download.AlbumEditDialog;
import app.album.label.Zodiac;
import app.base.res.StringRes;
import app.base.editor.EditorStringRes;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 元素编辑器：为元素生成编辑视图，并按元素类型弹出对应的编辑对话框
 */
public final class MixElementEditor {

    private Context mContext;
    private ElementListener mListener;
    /**
     * Holds only the most recent content edit dialog; date and option pickers are not stored, so
     * dismissDialog cannot close them.
     */
    private AlbumEditDialog dialog;

    /**
     * In onDateSelected, a null date means the picker's retain action was chosen.
     */
    public interface ElementListener {
        void onDateSelected(ElementRelationInfo element, Date date);

        void onTextInput(ElementRelationInfo element, String text);

        void onContentInput(ElementRelationInfo element, String content);

        void onWordBank(ElementRelationInfo element);

        void onItemClick(ElementRelationInfo element);
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setListener(ElementListener listener) {
        mListener = listener;
    }

    /**
     * Appends views in list order, so the container's children alternate between an element view
     * and an AlbumLineView; types outside the three case groups add nothing. Calling it twice on
     * the same container adds a second set of views.
     */
    public void addElementViews(List<ElementRelationInfo> elementList, ViewGroup viewGroup) {
        for (ElementRelationInfo itemInfo : elementList) {
            switch (itemInfo.getType()) {
                // 可编辑文本类元素
                case 100:
                case 101:
                case 103:
                case 104:
                case 112:
                case 113:
                case 114: {
                    AlbumEditView albumEditView = new AlbumEditView(mContext, itemInfo);
                    albumEditView.setOnClickListener(new ContentClickListener(itemInfo, this, viewGroup));
                    // The tag is what refreshElementViews matches against updated elements.
                    albumEditView.setTag(itemInfo);
                    viewGroup.addView(albumEditView);
                    viewGroup.addView(new AlbumLineView(mContext));
                    break;
                }
                // 时间类元素
                case 102:
                case 105:
                case 107:
                case 110:
                case 111: {
                    TextView textView = new AlbumTextView(mContext, itemInfo);
                    textView.setOnClickListener(new DateClickListener(itemInfo, this, viewGroup));
                    textView.setTag(itemInfo);
                    viewGroup.addView(textView);
                    viewGroup.addView(new AlbumLineView(mContext));
                    break;
                }
                // 选项类元素
                case 106:
                case 108:
                case 109: {
                    TextView textView = new AlbumTextView(mContext, itemInfo);
                    // Types 106, 108 and 109 pick from options; these are the same types that
                    // applyDateToElements derives from a type 107 date.
                    textView.setOnClickListener(new TextInputClickListener(itemInfo, this, viewGroup));
                    textView.setTag(itemInfo);
                    viewGroup.addView(textView);
                    viewGroup.addView(new AlbumLineView(mContext));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Returns only the elements whose text changed. A non-null date on a type 107 element sets and
     * returns the 107 element itself, and also fills in the derived 106, 108 and 109 elements.
     */
    public List<ElementRelationInfo> applyDateToElements(ElementRelationInfo changedElement,
                                                          List<ElementRelationInfo> relationList, Date date) {
        List<ElementRelationInfo> updateList = new ArrayList<>();
        // Only a non-null date on a type 107 element spreads to other elements; a null date on any
        // type clears its text to an empty string, and a date on another type is only formatted.
        if (date != null && changedElement.getType() == 107) {
            // The formatted date is stored through setRemoteUrl, using the element's own format.
            changedElement.setRemoteUrl(DateUtils2.formatDateOrDefault(date.getTime(), changedElement.getFormat()));
            updateList.add(changedElement);
            // 日期变化时，同步更新尚未设置内容的派生元素
            for (ElementRelationInfo info : relationList) {
                switch (info.getType()) {
                    case 106:
                        // An empty md5 is the condition for overwriting; elements with a non-empty
                        // md5 keep their text and are left out of the result.
                        if (TextUtils.isEmpty(info.getMd5())) {
                            String stage = Zodiac.companion.getAge(date);
                            if (stage.length() > 0) {
                                info.setRemoteUrl(stage);
                                updateList.add(info);
                            }
                        }
                        break;
                    case 108:
                        if (TextUtils.isEmpty(info.getMd5())) {
                            String zodiac = Zodiac.companion.getZodiac(date);
                            if (zodiac.length() > 0) {
                                info.setRemoteUrl(zodiac);
                                updateList.add(info);
                            }
                        }
                        break;
                    case 109:
                        if (TextUtils.isEmpty(info.getMd5())) {
                            String constellation = Zodiac.companion.getChineseZodiac(date);
                            if (constellation.length() > 0) {
                                info.setRemoteUrl(constellation);
                                updateList.add(info);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            changedElement.setRemoteUrl(date == null ? "" : DateUtils2.formatDateOrDefault(date.getTime(), changedElement.getFormat()));
            updateList.add(changedElement);
        }
        return updateList;
    }

    /**
     * Reverse of applyDateToElements: a non-empty type 106 age text sets the date of each type 107
     * element whose md5 is empty, and any other input returns just the changed element. In the
     * main path the changed element is returned only if it appears in relationList, at its
     * position in that list.
     */
    public List<ElementRelationInfo> applyAgeToElements(ElementRelationInfo changedElement,
                                                         List<ElementRelationInfo> relationList) {
        List<ElementRelationInfo> updateList = new ArrayList<>();
        String age = changedElement.getRemoteUrl();
        if (changedElement.getType() != 106 || TextUtils.isEmpty(age)) {
            updateList.add(changedElement);
            return updateList;
        }
        for (ElementRelationInfo info : relationList) {
            if (info.equals(changedElement)) {
                updateList.add(changedElement);
            }
            if (info.getType() != 107 || !TextUtils.isEmpty(info.getMd5())) {
                continue;
            }
            // Ages without the marker string are ignored; the marker is looked up from StringRes
            // but stripped using EditorStringRes, and the remainder must parse as an integer or
            // parseInt throws NumberFormatException.
            if (age.contains(AppUtils.getString(StringRes.str_replace_age))) {
                // 由年龄推算出生年份，日期取该年的 1 月 1 日
                String yearsRemove = AppUtils.getString(EditorStringRes.str_replace_age);
                int yearsNumber = Integer.parseInt(age.replace(yearsRemove, ""));
                Calendar tCal = Calendar.getInstance();
                // Field 1 is Calendar.YEAR: with current year Y and text holding 5, the start year
                // is Y-5.
                int startYear = tCal.get(1) - yearsNumber;
                // Month 0 is January, so the date is January 1 of that year; hour, minute and
                // second stay those of the current moment.
                tCal.set(startYear, 0, 1);
                info.setRemoteUrl(DateUtils2.formatDateOrDefault(tCal.getTime().getTime(), info.getFormat()));
                updateList.add(info);
            }
        }
        return updateList;
    }

    /**
     * Closes only the dialog opened by the latest content click, and does nothing before the first
     * one.
     */
    public void dismissDialog() {
        Dialog dialog = this.dialog;
        if (dialog != null) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    // Dispatch methods for click handling, called by the click listeners
    public static void handleContentClick(MixElementEditor editor, ElementRelationInfo itemInfo) {
        editor.showContentDialog(itemInfo);
    }

    public static void handleDateClick(MixElementEditor editor, ElementRelationInfo itemInfo) {
        editor.showDatePicker(itemInfo);
    }

    public static void handleTextInputClick(MixElementEditor editor, ElementRelationInfo itemInfo) {
        editor.showTextInputDialog(itemInfo);
    }

    /**
     * Gives the click listeners access to the private listener field; returns null until
     * setListener is called.
     */
    public static ElementListener getListener(MixElementEditor editor) {
        return editor.mListener;
    }

    /**
     * Creates a fresh dialog on every click and keeps it in the dialog field. Text confirmed in
     * the dialog goes to onContentInput, and the confirm action set through showCopyToSame goes to
     * onWordBank, both for the clicked element.
     */
    private void showContentDialog(ElementRelationInfo itemInfo) {
        AlbumEditDialog.OnSelectListener dialogListener = new AlbumEditDialog.OnSelectListener() {
            @Override
            public void onSelected(String inputStr) {
                mListener.onContentInput(itemInfo, inputStr);
            }
        };
        dialog = new AlbumEditDialog(mContext, dialogListener);
        if (null != dialog) {
            dialog.show();
        }
        if (null != dialog) {
            dialog.showCopyToSame(new AlbumEditDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    mListener.onWordBank(itemInfo);
                }
            }, 1);
        }
        if (null != dialog) {
            dialog.bindElement(itemInfo);
        }
    }

    private void showDatePicker(final ElementRelationInfo itemInfo) {
        TimePickerDialog.OnDateSelectListener listener = new TimePickerDialog.OnDateSelectListener() {
            @Override
            public void onDateSelected(Date date) {
                mListener.onDateSelected(itemInfo, date);
            }

            @Override
            public void onRetain() {
                // Retain reports a null date, which applyDateToElements turns into empty text for
                // the element.
                mListener.onDateSelected(itemInfo, null);
            }
        };
        // The picker receives the element type, the same type code that chose this view in
        // addElementViews.
        TimePickerDialog dlg = new TimePickerDialog(mContext, itemInfo.getType(), listener);
        dlg.show();
    }

    private void showTextInputDialog(final ElementRelationInfo itemInfo) {
        OptionPickerDialog.OnOptionSelectListener listener = new OptionPickerDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text) {
                mListener.onTextInput(itemInfo, text);
            }
        };
        OptionPickerDialog dlg = new OptionPickerDialog(mContext, itemInfo.getType(), listener);
        dlg.show();
    }

    /**
     * Redraws views whose tag equals an element in the list, as set in addElementViews, by
     * scanning every child for every element using ElementRelationInfo.equals. Tagged views that
     * are neither AlbumTextView nor AlbumEditView are skipped.
     */
    public void refreshElementViews(List<ElementRelationInfo> elementList, ViewGroup viewGroup) {
        for (ElementRelationInfo itemInfo : elementList) {
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = viewGroup.getChildAt(i);
                if (null != v.getTag() && v.getTag().equals(itemInfo)) {
                    if (v instanceof AlbumTextView) {
                        AlbumTextView textView = (AlbumTextView) v;
                        textView.refresh();
                    } else if (v instanceof AlbumEditView) {
                        AlbumEditView editView = (AlbumEditView) v;
                        editView.refresh();
                    }
                }
            }
        }
    }
}
