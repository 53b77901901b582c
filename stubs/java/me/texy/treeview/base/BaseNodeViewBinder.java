// Stand-in for TreeView's BaseNodeViewBinder: the view holder of one tree row, with its layout and toggle callback.
package me.texy.treeview.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import me.texy.treeview.TreeNode;

public abstract class BaseNodeViewBinder extends RecyclerView.ViewHolder {

    public BaseNodeViewBinder(View itemView) {
        super(itemView);
    }

    public abstract int getLayoutId();

    public abstract void bindView(TreeNode treeNode);

    /** Called after a tap flips the node's expanded flag; expand is the new value. */
    public void onNodeToggled(TreeNode treeNode, boolean expand) {
    }
}
