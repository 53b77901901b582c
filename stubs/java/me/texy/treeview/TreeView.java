// Stand-in for TreeView's TreeView (me.texy.treeview): a RecyclerView listing the root's descendants, children shown under expanded nodes; a tap toggles a node.
package me.texy.treeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.texy.treeview.base.BaseNodeViewBinder;
import me.texy.treeview.base.BaseNodeViewFactory;

public class TreeView {
    private final TreeNode root;
    private final Context context;
    private final BaseNodeViewFactory factory;
    private final RecyclerView recyclerView;
    private final Adapter adapter = new Adapter();
    private final List<TreeNode> visible = new ArrayList<>();

    public TreeView(TreeNode root, Context context, BaseNodeViewFactory factory) {
        this.root = root;
        this.context = context;
        this.factory = factory;
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        collectVisible();
    }

    public View getView() {
        return recyclerView;
    }

    /** Rebuilds the rows from the current tree. */
    public void refreshTreeView() {
        collectVisible();
        adapter.notifyDataSetChanged();
    }

    private void collectVisible() {
        visible.clear();
        addVisible(root);
    }

    private void addVisible(TreeNode node) {
        for (TreeNode child : node.getChildren()) {
            visible.add(child);
            if (child.isExpanded()) {
                addVisible(child);
            }
        }
    }

    private class Adapter extends RecyclerView.Adapter<BaseNodeViewBinder> {
        @Override
        public int getItemViewType(int position) {
            return visible.get(position).getLevel();
        }

        @NonNull
        @Override
        public BaseNodeViewBinder onCreateViewHolder(@NonNull ViewGroup parent, int level) {
            // A binder over an empty view tells the layout; the row's binder then gets the inflated one.
            int layoutId = factory.getNodeViewBinder(new View(context), level).getLayoutId();
            View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
            return factory.getNodeViewBinder(view, level);
        }

        @Override
        public void onBindViewHolder(@NonNull BaseNodeViewBinder holder, int position) {
            TreeNode node = visible.get(position);
            holder.bindView(node);
            holder.itemView.setOnClickListener(v -> {
                boolean expand = !node.isExpanded();
                node.setExpanded(expand);
                holder.onNodeToggled(node, expand);
                refreshTreeView();
            });
        }

        @Override
        public int getItemCount() {
            return visible.size();
        }
    }
}
