// Stand-in for TreeView's BaseNodeViewFactory: makes the view binder for a row of the given level.
package me.texy.treeview.base;

import android.view.View;

public abstract class BaseNodeViewFactory {
    public abstract BaseNodeViewBinder getNodeViewBinder(View view, int level);
}
