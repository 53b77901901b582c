/*
 * Runs the theme list screen: it shows a list of theme items, asks its presenter to load and save
 * album data, and handles the actions of common element rows. Loading starts in markLoaded with a
 * loading indicator, and the presenter hands results back through loadDataFinish, showSaveResult
 * and updateProgress. Date taps open a time picker that writes the chosen time and formatted text
 * into the element and refreshes row 0 with payload 1. Delete and edit taps ask for confirmation
 * before calling the presenter. The class id and edit-or-save value reach the fragment as
 * arguments from newInstance and are copied into the adapter in onActivityCreated.
 */
package com.soldelix.bizalbum.ui.choosemode.theme;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.memory.R;
import album.theme.dialog.TimePickerDialog;
import com.soldelix.bizalbum.model.CommonElement;
import com.soldelix.bizalbum.model.ThemeModeChildItem;
import com.soldelix.bizalbum.model.ThemeModeItem;
import album.storage.PageRelationInfo;
import com.soldelix.bizalbum.ui.choosemode.theme.dialog.ThemeAdapter;
import com.soldelix.tonot.common.utils.DateUtils;
import com.soldelix.tonot.uibase.activities.MvpFragment;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

@NBSInstrumented
public final class ThemeModeFragment extends MvpFragment<ThemeModePresenter>
        implements ThemeModeView,
                 ThemeAdapter.OnThemeSelectListener,
                 CommonElementAdapter.CommonElementListener {

    /**
     * Entry point for building instances; the factory's constructor is private, so factories are
     * only created inside this class.
     */
    public static final ThemeModeFragmentFactory Companion = new ThemeModeFragmentFactory();
    /**
     * Set in onViewCreated and kept so onThemeSelected can scroll the list.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Built with the fragment itself when the fragment is constructed, before any view exists.
     */
    private final ThemeModeAdapter adapter = new ThemeModeAdapter(this);

    public static final class ThemeModeFragmentFactory {
        private ThemeModeFragmentFactory() {
        }

        /**
         * The keys written here are the ones onActivityCreated reads back.
         */
        public final ThemeModeFragment newInstance(String classId, int editOrSave) {
            ThemeModeFragment themeModeFragment = new ThemeModeFragment();
            Bundle bundle = new Bundle();
            bundle.putString("classId", classId);
            bundle.putInt("edit_or_save", editOrSave);
            themeModeFragment.setArguments(bundle);
            return themeModeFragment;
        }
    }

    public final List<ThemeModeItem> getAllItems() {
        return this.adapter.getAll();
    }

    @Override // com.soldelix.tonot.uibase.activities.MvpFragment
    protected ThemeModePresenter onCreatePresenter() {
        return new ThemeModePresenter(this);
    }

    @Override // com.soldelix.bizalbum.ui.choosemode.theme.CommonElementAdapter.CommonElementListener
    public void onContentClick(final CommonElement commonElement) {
        Context context = getContext();
        // A fragment that is detached or has no context opens no dialog.
        if (!isAdded() || context == null) {
            return;
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(context, commonElement.getType(), new TimePickerDialog.OnDateSelectListener() {
            @Override // album.theme.dialog.TimePickerDialog.OnDateSelectListener
            public void onDateSelected(Date date) {
                if (date != null) {
                    // The time is kept in epoch milliseconds, and the text is that time formatted
                    // with the element's own format.
                    commonElement.setTime(date.getTime());
                    CommonElement commonElement2 = commonElement;
                    String albumFormatDate = DateUtils.getAlbumFormatDate(commonElement2.getTime(), commonElement.getFormat());
                    commonElement2.setText(albumFormatDate);
                    // Refreshes only row 0 with payload 1 instead of rebinding the whole list.
                    ThemeModeFragment.this.adapter.notifyItemChanged(0, 1);
                }
            }

            @Override // album.theme.dialog.TimePickerDialog.OnDateSelectListener
            public void onRetain() {
                // Clearing sets the time to 0 and the text to empty, then refreshes row 0 in the
                // same way.
                commonElement.setTime(0L);
                commonElement.setText("");
                ThemeModeFragment.this.adapter.notifyItemChanged(0, 1);
            }
        });
        timePickerDialog.show();
    }

    @Override // com.soldelix.bizalbum.ui.choosemode.theme.CommonElementAdapter.CommonElementListener
    public void onDeleteClick() {
        if (isAdded()) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getActivity());
            builder.setTitle(R.string.delete_common_element_title);
            builder.setMessage(R.string.delete_common_element_message);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public final void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    // The loading indicator is shown before the presenter is called; in this class
                    // it is cleared by showSaveResult or loadDataFinish.
                    ThemeModeFragment.this.showLoading();
                    ThemeModeFragment.this.presenter.applyAlbumElements();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public final void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        }
    }

    @Override // com.soldelix.bizalbum.ui.choosemode.theme.CommonElementAdapter.CommonElementListener
    public void onEditSaved(final CommonElement commonElement) {
        if (isAdded()) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getActivity());
            builder.setTitle(R.string.apply_common_element_title);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public final void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    ThemeModeFragment.this.showLoading();
                    // The element passed in already holds the text that the row stored before this
                    // dialog opened.
                    ThemeModeFragment.this.presenter.applyElement(commonElement);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public final void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        }
    }

    @Override // com.soldelix.bizalbum.ui.choosemode.theme.ThemeModeView
    public void showSaveResult(boolean success) {
        // The indicator is dismissed before the isAdded check, so it is cleared even when no toast
        // can be shown.
        dismissLoading();
        if (isAdded()) {
            if (!success) {
                ToastHelper.getInstance().showShortToast(getActivity(), R.string.save_failed);
            } else {
                ToastHelper.getInstance().showShortToast(getActivity(), R.string.save_success);
            }
        }
    }

    @Override // com.soldelix.bizalbum.ui.choosemode.theme.ThemeModeView
    public void updateProgress(PageRelationInfo pageRelationInfo) {
        // A positive tag clears progress on row 0 and on its first child whose theme matches.
        // Otherwise, the row whose theme matches is found and its first child at the same position
        // is cleared. -1 is the value the child adapter treats as hidden. For example, tag 0 with
        // a given theme and position 2 clears that theme's row and its child at position 2.
        if (pageRelationInfo.getTag() > 0) {
            ThemeModeItem item = this.adapter.getItem(0);
            if (item != null) {
                item.setProgress(-1.0f);
                Iterator<ThemeModeChildItem> it = item.getItems().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    ThemeModeChildItem next = it.next();
                    if (Objects.equals(next.getTheme(), pageRelationInfo.getTheme())) {
                        next.setProgress(-1.0f);
                        break;
                    }
                }
            }
            // Payload 0 is sent to row 0 even when there is no item there.
            this.adapter.notifyItemChanged(0, 0);
            return;
        }
        // index tracks the adapter position of each row so that the matching row can be refreshed
        // alone; only the first match is changed.
        int index = 0;
        for (ThemeModeItem themeModeItem : this.adapter.getAll()) {
            int nextIndex = index + 1;
            if (Objects.equals(themeModeItem.getTheme(), pageRelationInfo.getTheme())) {
                themeModeItem.setProgress(-1.0f);
                Iterator<ThemeModeChildItem> it2 = themeModeItem.getItems().iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    ThemeModeChildItem next2 = it2.next();
                    if (next2.getPosition() == pageRelationInfo.getPosition()) {
                        next2.setProgress(-1.0f);
                        break;
                    }
                }
                // Rows after the first match are not examined; with no match, nothing is
                // refreshed.
                this.adapter.notifyItemChanged(index, 0);
                return;
            }
            index = nextIndex;
        }
    }

    @Override // com.soldelix.bizalbum.ui.choosemode.theme.dialog.ThemeAdapter.OnThemeSelectListener
    public void onThemeSelected(String theme, boolean isCommon) {
        int index = 0;
        for (ThemeModeItem themeModeItem : this.adapter.getAll()) {
            int nextIndex = index + 1;
            // Both the theme and the common flag must match. The first match is scrolled to the
            // top with no offset, and no match leaves the list where it is.
            if (Objects.equals(themeModeItem.getTheme(), theme) && isCommon == themeModeItem.isCommon()) {
                LinearLayoutManager linearLayoutManager = this.layoutManager;
                linearLayoutManager.scrollToPositionWithOffset(index, 0);
                return;
            }
            index = nextIndex;
        }
    }

    @Override // com.soldelix.bizalbum.ui.choosemode.theme.ThemeModeView
    public void loadDataFinish(List<ThemeModeItem> list) {
        dismissLoading();
        // The new items are added to the adapter, and the whole list is then redrawn.
        this.adapter.addAll(list);
        this.adapter.notifyDataSetChanged();
    }

    @Override // com.soldelix.tonot.uibase.activities.MvpFragment, androidx.fragment.app.Fragment
    public void onActivityCreated(Bundle bundle) {
        String classId;
        super.onActivityCreated(bundle);
        ThemeModeAdapter themeModeAdapter = this.adapter;
        Bundle arguments = getArguments();
        // Missing arguments give an empty class id and mode 0.
        if (arguments == null || (classId = arguments.getString("classId")) == null) {
            classId = "";
        }
        themeModeAdapter.setThemeName(classId);
        ThemeModeAdapter themeModeAdapter2 = this.adapter;
        Bundle arguments2 = getArguments();
        themeModeAdapter2.setMode(arguments2 != null ? arguments2.getInt("edit_or_save") : 0);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // These instrumentation calls bracket inflation so the agent can time it.
        NBSFragmentSession.fragmentOnCreateViewBegin(ThemeModeFragment.class.getName(),
                "com.soldelix.bizalbum.ui.choosemode.theme.ThemeModeFragment", viewGroup);
        View viewInflate = layoutInflater.inflate(R.layout.fragment_theme_mode, viewGroup, false);
        NBSFragmentSession.fragmentOnCreateViewEnd(ThemeModeFragment.class.getName(),
                "com.soldelix.bizalbum.ui.choosemode.theme.ThemeModeFragment");
        return viewInflate;
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Kept in a field because onThemeSelected scrolls through it.
        this.layoutManager = new LinearLayoutManager(getContext());
        LinearLayoutManager linearLayoutManager = this.layoutManager;
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(this.adapter);
    }

    @Override // com.soldelix.tonot.uibase.activities.MvpFragment
    protected void markLoaded() {
        super.markLoaded();
        // The indicator is shown before the request; loadDataFinish dismisses it.
        showLoading();
        this.presenter.loadAlbumData();
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        // Tracing starts before super.onCreate so the whole creation falls inside it.
        NBSTraceEngine.startTracingInFragment(ThemeModeFragment.class.getName());
        super.onCreate(bundle);
        NBSFragmentSession.fragmentOnCreateEnd(ThemeModeFragment.class.getName());
    }

    @Override // androidx.fragment.app.Fragment
    public void onPause() {
        // Each lifecycle hook below reports to the same instrumentation agent around its super
        // call.
        NBSFragmentSession.getInstance().fragmentSessionPause(ThemeModeFragment.class.getName(), isVisible());
        super.onPause();
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(ThemeModeFragment.class.getName(), "com.soldelix.bizalbum.ui.choosemode.theme.ThemeModeFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(ThemeModeFragment.class.getName(), "com.soldelix.bizalbum.ui.choosemode.theme.ThemeModeFragment");
    }

    @Override // androidx.fragment.app.Fragment
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(ThemeModeFragment.class.getName(), "com.soldelix.bizalbum.ui.choosemode.theme.ThemeModeFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(ThemeModeFragment.class.getName(), "com.soldelix.bizalbum.ui.choosemode.theme.ThemeModeFragment");
    }

    @Override // androidx.fragment.app.Fragment
    public void setUserVisibleHint(boolean isVisibleToUser) {
        NBSFragmentSession.setUserVisibleHint(isVisibleToUser, ThemeModeFragment.class.getName());
        super.setUserVisibleHint(isVisibleToUser);
    }
}
