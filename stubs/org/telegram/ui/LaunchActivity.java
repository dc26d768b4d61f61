// Plain stand-in of the host app's LaunchActivity: checks for updates, then hosts a stack of fragments,
// the top one shown under its action bar, starting with the Ghost settings of the selected account.
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.elrarix.messenger.GhostSettingsActivity;
import org.elrarix.messenger.GhostUpdater;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheetTabs;

public class LaunchActivity extends Activity {
    private final ArrayList<BaseFragment> fragments = new ArrayList<>();
    private final ArrayList<View> pages = new ArrayList<>();
    private final BottomSheetTabs bottomSheetTabs = new BottomSheetTabs();
    private FrameLayout container;
    /** The last link handed to the app's link handling. */
    public Intent linkIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
        GhostUpdater.check(this, false);
        presentFragment(new GhostSettingsActivity(UserConfig.selectedAccount));
    }

    /** Creates the fragment's view under a new action bar, shows it and pauses the one below. */
    public boolean presentFragment(BaseFragment fragment) {
        ActionBar actionBar = new ActionBar(this);
        fragment.setParentLayout(this, actionBar);
        if (!fragment.onFragmentCreate()) return false;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(actionBar);
        View view = fragment.createView(this);
        if (view != null) page.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (!fragments.isEmpty()) fragments.get(fragments.size() - 1).onPause();
        fragments.add(fragment);
        pages.add(page);
        container.removeAllViews();
        container.addView(page);
        fragment.onResume();
        return true;
    }

    /** Removes the fragment; the one below it shows again, and the activity closes with the last. */
    public void finishFragment(BaseFragment fragment) {
        int index = fragments.indexOf(fragment);
        if (index < 0) return;
        boolean top = index == fragments.size() - 1;
        fragments.remove(index);
        pages.remove(index);
        if (!fragment.isPaused()) fragment.onPause();
        fragment.onFragmentDestroy();
        fragment.isFinished = true;
        if (fragments.isEmpty()) {
            finish();
        } else if (top) {
            container.removeAllViews();
            container.addView(pages.get(pages.size() - 1));
            fragments.get(fragments.size() - 1).onResume();
        }
    }

    @Override
    public void onBackPressed() {
        if (!fragments.isEmpty()) fragments.get(fragments.size() - 1).finishFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!fragments.isEmpty() && fragments.get(fragments.size() - 1).isPaused()) fragments.get(fragments.size() - 1).onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!fragments.isEmpty()) fragments.get(fragments.size() - 1).onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        linkIntent = intent;
    }

    public BottomSheetTabs getBottomSheetTabs() {
        return bottomSheetTabs;
    }
}
