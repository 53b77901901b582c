/*
 * Keeps one process-wide stack of activities behind a lazily created singleton. addActivity pushes
 * an activity only if it is not already present, so each instance appears at most once, and
 * removeActivity can drop one from any depth. finishAll pops and finishes everything, while
 * finishUntil and hasActivity match entries by simple class name.
 */
package app.util;

import android.app.Activity;
import android.text.TextUtils;

import java.util.Stack;

public class ActivityStack {
    private Stack<Activity> mActivities = new Stack<>();

    private static class SingletonHolder {
        private static final ActivityStack INSTANCE = new ActivityStack();
    }

    public static ActivityStack getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ActivityStack() {
    }

    public void addActivity(Activity activity) {
        // search compares with equals and returns -1 when the activity is absent, so re-adding a
        // present activity leaves it at its old position rather than moving it on top.
        if (mActivities.search(activity) == -1) {
            mActivities.push(activity);
        }
    }

    public boolean isTop(Activity activity) {
        if (mActivities == null || mActivities.size() == 0) {
            return false;
        }
        // A null activity throws here when the stack is non-empty.
        return activity.equals(mActivities.peek());
    }

    public void removeActivity(Activity activity) {
        if (mActivities != null && mActivities.size() > 0) {
            mActivities.remove(activity);
        }
    }
    public void finishAll() {
        if (mActivities != null && mActivities.size() > 0) {
            while (!mActivities.empty()) {
                Activity activity = mActivities.pop();
                if (activity != null) {
                    activity.finish();
                }
            }
            mActivities.clear();
        }
    }

    /**
     * Pops and finishes every activity above the first one whose simple class name equals n. That
     * matching activity stays on the stack, on top. With no match, every activity is finished
     * and the stack ends empty.
     */
    public void finishUntil(String n) {
        if (mActivities == null || mActivities.size() <= 0) {
            return;
        }

        while (!mActivities.empty()) {
            Activity activity = mActivities.peek();

            // Null entries are dropped without being matched or finished.
            if (activity == null) {
                mActivities.pop();
                continue;
            }

            if (TextUtils.equals(n, activity.getClass().getSimpleName())) {
                return;
            }
            mActivities.pop().finish();
        }
    }

    public boolean hasActivity(String n) {
        // A null n matches no entry, since simple class names are never null.
        for (Activity activity : mActivities) {
            if (activity != null) {
                if (TextUtils.equals(n, activity.getClass().getSimpleName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
