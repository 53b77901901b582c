// Stand-in for AndPermission PermissionRequest: checks with ContextCompat, asks with requestPermissions, then calls onGranted or onDenied.
package com.yanzhenjie.permission.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.source.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionRequest {
    private static final int REQUEST_CODE = 0xA11;
    private final Source source;
    private final String[] permissions;
    private Action<List<String>> granted;
    private Action<List<String>> denied;

    public PermissionRequest(Source source, String... permissions) {
        this.source = source;
        this.permissions = permissions;
    }

    public PermissionRequest onGranted(Action<List<String>> granted) {
        this.granted = granted;
        return this;
    }

    public PermissionRequest onDenied(Action<List<String>> denied) {
        this.denied = denied;
        return this;
    }

    public void start() {
        List<String> deniedList = deniedPermissions(source.getContext());
        if (deniedList.isEmpty()) {
            dispatch(source.getContext());
            return;
        }
        FragmentActivity fragmentActivity = source.getFragmentActivity();
        if (fragmentActivity != null && !fragmentActivity.getSupportFragmentManager().isStateSaved()) {
            RequestFragment fragment = new RequestFragment();
            fragment.request = this;
            try {
                fragmentActivity.getSupportFragmentManager().beginTransaction().add(fragment, "AndPermission").commitNow();
            } catch (IllegalStateException e) {
                // Started from inside another transaction (a fragment's onResume): ask right after it.
                fragmentActivity.getSupportFragmentManager().beginTransaction().add(fragment, "AndPermission").commit();
            }
            return;
        }
        Activity activity = source.getActivity();
        // In this stub, when the activity is not a FragmentActivity, the permissions are asked for
        // but neither onGranted nor onDenied is ever called. AndPermission does otherwise: it
        // reports the answer to those callbacks.
        if (activity != null) {
            // No fragment host to receive the answer: ask, and let the caller check again later.
            ActivityCompat.requestPermissions(activity, deniedList.toArray(new String[0]), REQUEST_CODE);
            return;
        }
        // With no activity at all, this stub asks for nothing and passes the current permission
        // state straight to the callbacks, so any permission not yet granted goes to onDenied.
        // AndPermission instead asks through its own activity, which it starts in a new task.
        dispatch(source.getContext());
    }

    private List<String> deniedPermissions(Context context) {
        List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }
        return list;
    }

    private void dispatch(Context context) {
        List<String> deniedList = deniedPermissions(context);
        if (deniedList.isEmpty()) {
            if (granted != null) {
                granted.onAction(new ArrayList<>(Arrays.asList(permissions)));
            }
        } else if (denied != null) {
            denied.onAction(deniedList);
        }
    }

    /** Headless fragment that asks for the permissions and reports the answer to its request. */
    public static class RequestFragment extends Fragment {
        PermissionRequest request;

        @Override
        @SuppressWarnings("deprecation")
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (request == null) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(request.deniedPermissions(requireContext()).toArray(new String[0]), REQUEST_CODE);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode != REQUEST_CODE || request == null) {
                return;
            }
            PermissionRequest finished = request;
            request = null;
            Context context = requireContext();
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            finished.dispatch(context);
        }
    }
}
