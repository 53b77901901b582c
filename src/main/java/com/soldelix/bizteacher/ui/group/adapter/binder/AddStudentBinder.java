/*
 * Shows an AddStudentItem's first value in a text view, and a tap on the row's add button records
 * an analytics event and passes the item's second value to the listener given at construction. At
 * click time the holder reads the item back from the adapter by its current position, so the
 * listener gets whatever item sits at that position then.
 */
package com.soldelix.bizteacher.ui.group.adapter.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.group.adapter.item.AddStudentItem;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.statistics.StatisticsUploader;
import app.resource.IdRes;
import app.resource.ResourceIds;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class AddStudentBinder extends ItemViewBinder<AddStudentItem, AddStudentBinder.AddStudentHolder> {
    public interface AddStudentListener {
        void onAddStudent(String name);
    }

    /**
     * May be null; a click then still records the event but delivers nothing.
     */
    private AddStudentListener listener;

    public AddStudentBinder(AddStudentListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onBindViewHolder(AddStudentHolder holder, AddStudentItem item) {
        holder.nameView.setText(item.getFirst());
    }

    @Override
    protected void onBindViewHolder(AddStudentHolder holder, AddStudentItem item, List<Object> payloads) {
        // An empty payload list means a full bind, which the MultiType base routes to the
        // two-argument onBindViewHolder; a partial update just resets the name text.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads);
            return;
        }
        holder.nameView.setText(item.getFirst());
    }

    @Override
    protected AddStudentHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(ResourceIds.item_add_student, parent, false);
        return new AddStudentHolder(view);
    }


    @NBSInstrumented
    public class AddStudentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Looked up once in the constructor and reused every time the holder is rebound.
         */
        TextView nameView;

        public AddStudentHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(IdRes.tv_student_name);
            // Only the add button reacts to taps, not the whole row.
            itemView.findViewById(IdRes.btn_add_student).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            StatisticsUploader.reportUmengEvent("GroupAddStudent");
            // NO_POSITION means the holder is no longer tied to an adapter item; the early return
            // still calls onClickEventExit so enter and exit stay paired.
            int i = getAdapterPosition();
            if (i == RecyclerView.NO_POSITION) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // The cast assumes the adapter's item at this position is an AddStudentItem, which
            // holds while this binder is the one handling that position.
            AddStudentItem item = (AddStudentItem) AddStudentBinder.this.getAdapter().getItems().get(i);
            if (listener != null) {
                listener.onAddStudent(item.getSecond());
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    }
}
