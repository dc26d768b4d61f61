// Plain stand-in of the host app's BaseFragment: a screen that LaunchActivity presents under its action bar.
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import org.telegram.messenger.UserConfig;
import org.telegram.ui.LaunchActivity;

public abstract class BaseFragment {
    protected int currentAccount = UserConfig.selectedAccount;
    protected ActionBar actionBar;
    protected View fragmentView;
    public boolean isFinished;
    private boolean paused = true;
    private LaunchActivity parentActivity;

    public boolean onFragmentCreate() {
        return true;
    }

    public void onFragmentDestroy() {
    }

    public View createView(Context context) {
        return null;
    }

    public void onResume() {
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    /** Set by LaunchActivity, which also hands the fragment its action bar. */
    public void setParentLayout(LaunchActivity activity, ActionBar bar) {
        parentActivity = activity;
        actionBar = bar;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    public Theme.ResourcesProvider getResourceProvider() {
        return null;
    }

    public boolean presentFragment(BaseFragment fragment) {
        return parentActivity != null && parentActivity.presentFragment(fragment);
    }

    public void finishFragment() {
        if (parentActivity != null) parentActivity.finishFragment(this);
    }

    /**
     * Each dialog opens beside any already showing here; the app's BaseFragment first dismisses
     * the dialog it is showing and keeps track of the new one.
     */
    public Dialog showDialog(Dialog dialog) {
        if (dialog == null || parentActivity == null || parentActivity.isFinishing()) return null;
        dialog.show();
        return dialog;
    }
}
