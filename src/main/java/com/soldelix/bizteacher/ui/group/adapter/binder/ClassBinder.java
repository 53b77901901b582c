/*
 * Shows a clickable class cell in a multitype list. The holder registers itself as the row's click
 * listener. A click looks up the ClassItem at the holder's current adapter position, stores its
 * class id as the current class in account storage when the id is not empty, and then notifies the
 * listener given at construction. Binding sets nothing, since the row has no per-item content.
 */
package com.soldelix.bizteacher.ui.group.adapter.binder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.resource.ResourceIds;

import com.soldelix.bizteacher.ui.group.adapter.item.ClassItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import me.drakeet.multitype.ItemViewBinder;

public class ClassBinder extends ItemViewBinder<ClassItem, ClassBinder.ViewHolder> {
    /**
     * Fired after a class row is clicked, once the stored current class id has been updated.
     */
    public interface OnClassClickListener {
        void onClassClick();
    }

    /**
     * May be null, because onClick checks it before calling.
     */
    private OnClassClickListener listener;

    public ClassBinder(OnClassClickListener listener) {
        this.listener = listener;
    }


    @NBSInstrumented
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        /**
         * Every return path closes the NBS instrumentation bracket opened on entry. A NO_POSITION
         * click is dropped without touching storage. The listener is still called when the item is
         * not a ClassItem or has an empty class id, and in that case the stored class id stays
         * unchanged.
         */
        @Override
        public void onClick(View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                NBSActionInstrumentation.onClickEventExit();
                return ;
            }
            Object item = getAdapter().getItems().get(position);
            if (item instanceof ClassItem) {
                if (!TextUtils.isEmpty(((ClassItem) item).getClassId())) {
                    DataCenter.getAccountStorage().setCurrentClassId(((ClassItem) item).getClassId());
                }
            }
            if (null != listener) {
                listener.onClassClick();
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    }

    @Override
    protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new ViewHolder(inflater.inflate(ResourceIds.item_group_class, parent, false));
    }

    @Override
    protected void onBindViewHolder(ViewHolder h, ClassItem item) {

    }
}
