// Stand-in for AndPermission Source: where a request comes from (activity, fragment or plain context).
package com.yanzhenjie.permission.source;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class Source {
    private final Context context;
    private final Activity activity;
    private final Fragment fragment;

    public Source(Context context) {
        this.context = context;
        this.activity = findActivity(context);
        this.fragment = null;
    }

    public Source(Fragment fragment) {
        this.context = fragment.getContext();
        this.activity = fragment.getActivity();
        this.fragment = fragment;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return activity;
    }

    public FragmentActivity getFragmentActivity() {
        return activity instanceof FragmentActivity ? (FragmentActivity) activity : null;
    }

    @SuppressWarnings("deprecation")
    public void startActivityForResult(Intent intent, int requestCode) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
