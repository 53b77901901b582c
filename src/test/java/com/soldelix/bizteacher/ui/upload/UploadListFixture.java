/*
 * Opens the upload list through its route and finds the list inside one of its tab fragments.
 * sentTab moves the pager to its second page and then polls list until the fragment with type 2
 * has a view, an adapter and at least one row. It returns that RecyclerView to the test.
 */
package com.soldelix.bizteacher.ui.upload;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;

import org.robolectric.Robolectric;

/** The upload list opened by its route, as its callers open it. */
public final class UploadListFixture {
    private UploadListFixture() {
    }

    public static UploadListActivity open() {
        return Robolectric.buildActivity(UploadListActivity.class, TeacherFixture.route("/biz/uploadList", null)).setup().get();
    }

    /** Shows the sent tab (type 2) and returns its list once it has rows. */
    public static RecyclerView sentTab(UploadListActivity activity) {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        // A one-element array lets the polling lambda hand the list it found back to this method.
        RecyclerView[] sent = new RecyclerView[1];
        await(() -> (sent[0] = list(activity, 2)) != null && sent[0].getAdapter().getItemCount() > 0);
        // This guards the case where await comes back without the lambda ever finding a list.
        if (sent[0] == null) {
            throw new AssertionError("the sent tab has no list");
        }
        return sent[0];
    }

    private static RecyclerView list(UploadListActivity activity, int type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments whose view is not created yet are skipped, and the type comes from the
            // fragment's arguments bundle.
            if (fragment instanceof UploadListFragment && fragment.getView() != null
                    && fragment.getArguments().getInt("type") == type) {
                RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
                // Returning null while no adapter is set makes the caller's await keep polling
                // instead of reading a missing adapter.
                return list.getAdapter() == null ? null : list;
            }
        }
        return null;
    }
}
