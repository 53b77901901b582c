/*
 * Lets the user choose a class and, within it, the entities to publish to. On start, the class
 * stored in account storage is used if present; otherwise the presenter loads the user's classes
 * and the first one becomes current. For the current class, the presenter then loads its related
 * entities and its name. The grid shows a "current class" cell followed by one cell per entity.
 * Selecting the current class is exclusive, and selecting any entity drops it. Switching class
 * goes through a routed activity whose result replaces the class and clears the selection when the
 * class changed.
 */
package com.soldelix.bizteacher.ui.publish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.MiscUtils;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.activities.MvpFragment;
import com.soldelix.tonot.uibase.widget.GridDividerDecoration;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class PublishClassFragment extends MvpFragment<PublishClassPresenter> implements PublishClassView {
    /**
     * Set only when the activity implements ClassHost; it stays null otherwise.
     */
    private ClassHost host;

    private RecyclerView classList;
    private ClassAdapter adapter;
    private TextView switchButton;
    private TextView classNameView;
    private TextView tipView;

    /**
     * Null until a class is known, either from account storage, the first loaded class or the
     * switch-class result.
     */
    private String currentClassId;
    private List<EntityInfo> entities = new ArrayList<>();
    /**
     * Holds either the current class id alone or entity ids, never both after a toggle. The same
     * list is returned by getSelectedIds.
     */
    private List<String> selectedIds = new ArrayList<>();

    private class ClassViewHolder extends RecyclerView.ViewHolder {
        private TextView labelView;

        public ClassViewHolder(View itemView) {
            super(itemView);
            // Every cell tap goes to the fragment's toggleSelection, which reads the id from the
            // cell's tag.
            itemView.setOnClickListener(this::onItemClick);
            labelView = itemView.findViewById(IdRes.label);
        }

        private void onItemClick(View v) {
            toggleSelection(this);
        }
    }

    // position 0 stands for the current class, the others for its entities
    private class ClassAdapter extends RecyclerView.Adapter<ClassViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull ClassViewHolder holder, int position) {
            if (position == 0) {
                holder.labelView.setText(getString(StringIds.currentClass));
                // Cell 0 is tagged with the current class id, so a tap on it takes the exclusive
                // branch of toggleSelection.
                holder.itemView.setSelected(selectedIds.contains(currentClassId));
                holder.itemView.setTag(currentClassId);
            } else {
                EntityInfo entityInfo = entities.get(position - 1);
                // An entity whose uid equals the current class also shows the "current class"
                // label. Because its tag is the class id, a tap on it acts like a tap on cell 0.
                if (entityInfo.getUid().equals(currentClassId)) {
                    holder.labelView.setText(getString(StringIds.currentClass));
                } else {
                    // Other entities show their nickname shortened by MiscUtils.truncate with a
                    // limit of 5.
                    holder.labelView.setText(MiscUtils.truncate(entityInfo.getNickname(), 5));
                }
                if (selectedIds.contains(entityInfo.getUid())) {
                    holder.itemView.setSelected(true);
                } else {
                    holder.itemView.setSelected(false);
                }
                holder.itemView.setTag(entityInfo.getUid());
            }
        }


        @Override
        public void onBindViewHolder(@NonNull ClassViewHolder holder, int position, @NonNull List<Object> payloads) {
            // An empty payload list falls back to a full bind through super. Any payload only
            // refreshes the selected state and leaves the label and tag as they were.
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
            } else {
                if (position == 0) {
                    holder.itemView.setSelected(selectedIds.contains(currentClassId));
                } else {
                    EntityInfo entityInfo = entities.get(position - 1);
                    holder.itemView.setSelected(selectedIds.contains(entityInfo.getUid()));
                }
            }
        }

        @NonNull
        @Override
        public ClassViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds.itemPublishClass, parent, false);
            return new ClassViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // With no entities the grid is empty, including the current-class cell; for example, 4
            // entities give 5 cells.
            return entities.isEmpty() ? 0 : entities.size() + 1;
        }
    }

    private void toggleSelection(ClassViewHolder holder) {
        // The tag is set during binding and holds either the current class id or an entity uid.
        String toggleId = (String) holder.itemView.getTag();
        // Choosing the current class replaces the whole selection with it, and a second tap keeps
        // it selected. All cells are refreshed with a payload, so only their selected state
        // changes.
        if (toggleId.equals(currentClassId)) {
            selectedIds.clear();
            selectedIds.add(currentClassId);
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 0);
        } else {
            // Entity ids toggle on and off, and adding one drops the current class. Only cell 0
            // and the tapped cell are refreshed: for example, [C] followed by a tap on E gives
            // [E], with cell 0 unselected.
            if (selectedIds.contains(toggleId)) {
                selectedIds.remove(toggleId);
            } else {
                selectedIds.add(toggleId);
                selectedIds.remove(currentClassId);
            }
            adapter.notifyItemChanged(0, 0);
            adapter.notifyItemChanged(holder.getAdapterPosition(), 0);
        }
    }

    private void openSwitchClass(View v) {
        // The route is resolved to its destination class and extras, then launched with
        // startActivityForResult from the fragment, so the result comes back to this fragment's
        // onActivityResult with request code 1.
        Postcard postcard = ARouter.getInstance().build("/biz/switchClass").withString("classId", currentClassId);
        LogisticsCenter.completion(postcard);
        Intent intent = new Intent(getActivity(), postcard.getDestination());
        intent.putExtras(postcard.getExtras());
        startActivityForResult(intent, 1);
    }

    public String getCurrentClassId() {
        return currentClassId;
    }

    public List<String> getSelectedIds() {
        return selectedIds;
    }

    @Override
    protected PublishClassPresenter onCreatePresenter() {
        return new PublishClassPresenter(this);
    }

    @Override
    public void setClassName(String name) {
        classNameView.setText(name);
    }

    @Override
    public void onEntitiesLoaded(List<EntityInfo> entityInfos) {
        // The first returned class becomes current, and its entities and name are then loaded. A
        // null or empty list leaves currentClassId unset and shows the no-class text.
        if (entityInfos != null && entityInfos.size() > 0) {
            currentClassId = entityInfos.get(0).getUid();
            classNameView.setText(entityInfos.get(0).getNickname());
            presenter.loadEntities(currentClassId);
            presenter.loadEntityName(currentClassId);
        } else {
            classNameView.setText(StringIds.noClass);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A stored current class skips the class query and loads its entities and name directly.
        String defaultClassUid = DataCenter.getAccountStorage().getCurrentEntityId();
        if (TextUtils.isEmpty(defaultClassUid)) {
            presenter.loadClasses();
        } else {
            currentClassId = defaultClassUid;
            presenter.loadEntities(defaultClassUid);
            presenter.loadEntityName(currentClassId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored; request code 1 is the one used by openSwitchClass.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 1) {
            if (data != null) {
                String classId = data.getStringExtra("classId");
                // The selection is kept only when the same class comes back, because selected ids
                // belong to the old class otherwise. TextUtils.equals also handles null ids.
                if (!TextUtils.equals(classId, currentClassId)) {
                    selectedIds.clear();
                }
                currentClassId = classId;
                presenter.loadEntities(classId);
                presenter.loadEntityName(currentClassId);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppActivity activity = (AppActivity) getActivity();
        if (activity instanceof ClassHost) {
            host = (ClassHost) activity;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(this.getClass().getName(),"com.soldelix.bizteacher.ui.publish.PublishClassFragment",container);
        View view = inflater.inflate(ResourceIds.fragmentPublishClass, container, false);
        tipView = view.findViewById(IdRes.tip);
        tipView.setVisibility(View.GONE);
        classNameView = view.findViewById(IdRes.className);
        switchButton = view.findViewById(IdRes.switchClass);
        switchButton.setOnClickListener(this::openSwitchClass);
        classList = view.findViewById(IdRes.classList);
        adapter = new ClassAdapter();
        // The grid has 5 columns, and cell 0 spans 2, so the first row holds the current-class
        // cell plus three entities.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 5);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? 2 : 1;
            }
        });
        classList.setLayoutManager(layoutManager);
        classList.setAdapter(adapter);
        // Adds 1dp white dividers between cells.
        classList.addItemDecoration(new GridDividerDecoration(AppUtils.dpToPx(1f), 0xFFFFFFFF));
        NBSFragmentSession.fragmentOnCreateViewEnd(this.getClass().getName(),"com.soldelix.bizteacher.ui.publish.PublishClassFragment");
        return view;
    }

    @Override
    public void setEntities(List<EntityInfo> entityInfos) {
        // The whole list is replaced, so every cell and the count are rebound. selectedIds is not
        // changed here.
        this.entities = entityInfos;
        adapter.notifyDataSetChanged();
    }

    /**
     * A marker interface with no methods; it only decides whether host is kept.
     */
    public interface ClassHost {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The tracing agent hooks wrap each lifecycle call, starting before super where timing
        // matters.
        NBSTraceEngine.startTracingInFragment(this.getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(this.getClass().getName());
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(this.getClass().getName(),isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(this.getClass().getName(),"com.soldelix.bizteacher.ui.publish.PublishClassFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(this.getClass().getName(),"com.soldelix.bizteacher.ui.publish.PublishClassFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(this.getClass().getName(),"com.soldelix.bizteacher.ui.publish.PublishClassFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(this.getClass().getName(),"com.soldelix.bizteacher.ui.publish.PublishClassFragment");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        NBSFragmentSession.setUserVisibleHint(isVisibleToUser,this.getClass().getName());
        super.setUserVisibleHint(isVisibleToUser);
    }

}
