/*
 * Builds a scrollable settings screen for one account by appending check cells, tappable text rows
 * and notes, in on-screen order, to a single vertical LinearLayout. The privacy toggles read and
 * write per-account preferences through GhostPrivacy, while the notification and auto-update rows
 * show global state from GhostNotifications and GhostUpdater. A listener registered in
 * onFragmentCreate and removed in onFragmentDestroy keeps the auto-update check in step when the
 * "automatic" key changes outside this screen. onResume re-reads notification state, because the
 * buttons here open other screens where that state can change.
 */
package org.elrarix.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.TextCheckCell;

public class GhostSettingsActivity extends BaseFragment {
    /**
     * When true, createView scrolls the list so the notification header sits at the top once
     * layout has run.
     */
    private final boolean focusNotifications;
    private LinearLayout rows;
    private TextCheckCell autoUpdateCell;
    private TextCheckCell notificationCell;
    private TextView notificationStatus;

    public GhostSettingsActivity(int account) { this(account, false); }
    /**
     * currentAccount is the field inherited from BaseFragment, so every GhostPrivacy and history
     * call below uses this account.
     */
    public GhostSettingsActivity(int account, boolean focusNotifications) { currentAccount=account; this.focusNotifications=focusNotifications; }

    @Override public boolean onFragmentCreate() {
        if(!super.onFragmentCreate()) return false;
        // The listener lives in a final field, so this exact instance can be unregistered later;
        // Android's SharedPreferences does not keep a strong reference to listeners.
        ApplicationLoader.applicationContext.getSharedPreferences("echogram_updates", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(updateListener);
        return true;
    }

    @Override public void onFragmentDestroy() {
        ApplicationLoader.applicationContext.getSharedPreferences("echogram_updates", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(updateListener);
        // The views are nulled so that listener callbacks or delayed status updates arriving after
        // destroy find null and do nothing.
        autoUpdateCell=null;
        notificationCell=null;
        notificationStatus=null;
        super.onFragmentDestroy();
    }

    /**
     * Only the "automatic" key is handled; the cell update is posted to the UI thread and skipped
     * if the cell has already been cleared.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener updateListener = (prefs,key)->{
        if("automatic".equals(key)){
            AndroidUtilities.runOnUIThread(() -> {
                if(autoUpdateCell != null) autoUpdateCell.setChecked(GhostUpdater.automatic());
            });
        }
    };

    public static String text(int id){ return LocaleController.getString(id); }

    @Override public View createView(Context context){
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(text(R.string.GhostSettings));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick(){
            @Override public void onItemClick(int id){ if(id==-1) finishFragment(); }
        });
        ScrollView scroll=new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        rows=new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        note(text(R.string.GhostAccountOnly));
        // The master "ghost" switch defaults to off, while each individual hide option defaults to
        // on when its key is unset.
        toggle("ghost",R.string.GhostMode,false);
        toggle("read",R.string.GhostHideRead,true);
        toggle("online",R.string.GhostHideOnline,true);
        toggle("typing",R.string.GhostHideTyping,true);
        toggle("stories",R.string.GhostHideStories,true);
        note(text(R.string.GhostPrivacyInfo));
        toggle("history",R.string.GhostSaveHistory,true);
        button(text(R.string.GhostHistory),()->presentFragment(new GhostHistoryActivity(currentAccount,0L)));
        note(text(R.string.GhostHistoryInfo));
        button(text(R.string.GhostStorageTitle),()->presentFragment(new GhostStorageActivity(currentAccount)));
        button(text(R.string.GhostClearHistory),()->showDialog(new AlertDialog.Builder(context)
            .setTitle(text(R.string.GhostClearHistory)).setMessage(text(R.string.GhostClearConfirm))
            .setPositiveButton(text(R.string.OK),(d,w)->GhostHistory.clear(currentAccount,()->Toast.makeText(context,text(R.string.GhostCleared),Toast.LENGTH_SHORT).show()))
            .setNegativeButton(text(R.string.Cancel),null).create()));
        TextView notificationHeader=label(text(R.string.GhostNotificationSettings),14,Theme.key_windowBackgroundWhiteGrayText2);
        rows.addView(notificationHeader);
        notificationCell=new TextCheckCell(context);
        notificationCell.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        notificationCell.setTextAndCheck(text(R.string.GhostBackgroundNotifications),GhostNotifications.enabled(),true);
        notificationCell.setOnClickListener(v->{
            // The flag is flipped from the stored value, not from the cell. Status is then read
            // once immediately and once more after 750 ms, so a change that lands after the first
            // read still reaches the label.
            GhostNotifications.setEnabled(!GhostNotifications.enabled());
            updateNotificationStatus();
            AndroidUtilities.runOnUIThread(this::updateNotificationStatus,750);
        });
        rows.addView(notificationCell);
        notificationStatus=label(GhostNotificationUi.status(),14,Theme.key_windowBackgroundWhiteGrayText2);
        rows.addView(notificationStatus);
        button(text(R.string.GhostNotificationPermissionSettings),()->GhostNotificationUi.open(
            getParentActivity(),GhostNotifications.notificationSettingsIntent()));
        button(text(R.string.GhostNotificationBatterySettings),()->GhostNotificationUi.open(
            getParentActivity(),GhostNotifications.batterySettingsIntent()));
        note(text(R.string.GhostNotificationSetupInfo));
        note(text(R.string.GhostUpdates));
        TextCheckCell updateCell=new TextCheckCell(context);
        // The field copy lets updateListener reach the cell, while the local variable is what the
        // click lambda captures.
        autoUpdateCell=updateCell;
        updateCell.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        updateCell.setTextAndCheck(text(R.string.GhostAutoUpdate),GhostUpdater.automatic(),true);
        // With no updater available, the cell is disabled and gets no click listener, and the
        // check-update button is not added.
        updateCell.setEnabled(GhostUpdater.available());
        if(GhostUpdater.available()){
            updateCell.setOnClickListener(v->{
                boolean enabled=!GhostUpdater.automatic();
                GhostUpdater.automatic(enabled);
                updateCell.setChecked(enabled);
            });
        }
        rows.addView(updateCell);
        if(GhostUpdater.available()) button(text(R.string.GhostCheckUpdate),()->GhostUpdater.check(getParentActivity(),true));
        note(text(R.string.GhostUpdateInfo));
        // post defers the scroll until after layout; before layout, getTop would still be 0.
        if(focusNotifications) scroll.post(()->scroll.scrollTo(0,notificationHeader.getTop()));
        return fragmentView=scroll;
    }

    @Override public void onResume(){
        super.onResume();
        // Same immediate-plus-delayed refresh as the notification click, preceded by
        // GhostNotifications.refresh so the reads see current state.
        GhostNotifications.refresh();
        updateNotificationStatus();
        AndroidUtilities.runOnUIThread(this::updateNotificationStatus,750);
    }

    private void updateNotificationStatus(){
        // Both views are null-checked because the delayed call can run after onFragmentDestroy.
        if(notificationCell!=null) notificationCell.setChecked(GhostNotifications.enabled());
        if(notificationStatus!=null) notificationStatus.setText(GhostNotificationUi.status());
    }

    /**
     * Both the initial state and each tap read the key with default def. For example, with "read"
     * unset and def true, the cell starts checked and the first tap stores false.
     */
    private void toggle(String key,int res,boolean def){
        TextCheckCell cell=new TextCheckCell(rows.getContext());
        cell.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        cell.setTextAndCheck(text(res), GhostPrivacy.prefs(currentAccount).getBoolean(key,def), true);
        cell.setOnClickListener(v->{
            boolean value=!GhostPrivacy.prefs(currentAccount).getBoolean(key,def);
            GhostPrivacy.set(currentAccount,key,value);
            cell.setChecked(value);
        });
        rows.addView(cell);
    }

    private void button(String title,Runnable action){
        // A clickable blue row with a selector background. It adds nothing beyond running the
        // given action.
        TextView view=label(title,16,Theme.key_windowBackgroundWhiteBlueText);
        view.setBackground(Theme.getSelectorDrawable(false));
        view.setOnClickListener(v->action.run());
        rows.addView(view);
    }

    private void note(String text){
        rows.addView(label(text,14,Theme.key_windowBackgroundWhiteGrayText2));
    }

    /**
     * rows must already exist, since its context creates the view; createView sets rows before any
     * helper runs. The size is in sp, and the padding is 20 dp horizontally and 16 dp vertically.
     */
    private TextView label(String text,int size,int color){
        TextView view=new TextView(rows.getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Theme.getColor(color));
        int xdp=AndroidUtilities.dp(20), ydp=AndroidUtilities.dp(16);
        view.setPadding(xdp,ydp,xdp,ydp);
        return view;
    }
}
