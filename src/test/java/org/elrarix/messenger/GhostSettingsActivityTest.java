/*
 * Drives the ghost settings screen of a started LaunchActivity by tapping rows found by their
 * English text. It checks the results in GhostPrivacy, GhostHistory's tables, GhostNotifications,
 * toasts and started intents. Robolectric shadows set the notification and battery state that the
 * screen reports; a pause and resume of the activity makes the status line follow a change.
 */
package org.elrarix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.PowerManager;
import android.content.Context;
import android.provider.Settings;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.LaunchActivity;

public class GhostSettingsActivityTest extends Host {
    @Test
    public void togglesFlipAndStayWithTheirUser() {
        signIn(0);
        // Parallel arrays: row text, preference key and the value before the first tap. Ghost mode
        // starts off and every other row starts on.
        String[] rows = {"Ghost mode", "Hide read receipts", "Hide online status", "Hide typing status", "Hide story views", "Save message history"};
        String[] keys = {"ghost", "read", "online", "typing", "stories", "history"};
        boolean[] defaults = {false, true, true, true, true, true};
        LaunchActivity activity = start();
        for (int i = 0; i < rows.length; i++) {
            // "Ghost mode" is also the title; the cell is the last of the two.
            View root = i == 0 ? (View) find(screen(activity), "These settings apply to this account only.").getParent() : screen(activity);
            assertEquals(rows[i], defaults[i], checked(root, rows[i]));
            tap(root, rows[i]);
            assertEquals(rows[i], !defaults[i], checked(root, rows[i]));
            // Each tap is stored under its key at once, and is read back here with the same
            // default.
            assertEquals(!defaults[i], GhostPrivacy.prefs(0).getBoolean(keys[i], defaults[i]));
        }
        assertFalse(GhostPrivacy.history(0));
        // After signing in again on slot 0 the defaults are back, with receipts hidden and history
        // on. The values set above therefore did not carry over to this sign-in.
        signIn(0);
        assertTrue(checked(screen(start()), "Hide read receipts"));
        assertTrue(GhostPrivacy.history(0));
    }

    @Test
    public void saveHistoryGatesCapture() {
        long owner = signIn(0);
        LaunchActivity activity = start();
        // Turning 'Save message history' off stops capture and makes eligible false for a group
        // message. Turning it back on lets the next capture store id 2.
        tap(screen(activity), "Save message history");
        GhostHistory.capture(0, message(1, chat(7), "off"), 0);
        settle();
        assertEquals(0, count("SELECT COUNT(*) FROM messages WHERE owner=?", owner));
        assertFalse(GhostHistory.eligible(0, message(1, chat(7), "off"), -7));
        tap(screen(activity), "Save message history");
        GhostHistory.capture(0, message(2, chat(7), "on"), 0);
        settle();
        assertEquals(1, count("SELECT COUNT(*) FROM messages WHERE owner=? AND mid=2", owner));
    }

    @Test
    public void clearHistoryAsksThenClears() {
        long owner = signIn(0);
        GhostHistory.capture(0, message(1, chat(7), "a"), 0);
        GhostHistory.deleted(0, -7, new ArrayList<>(java.util.List.of(1)), 0);
        LaunchActivity activity = start();
        int[] cleared = {0};
        NotificationCenter.NotificationCenterDelegate observer = (id, account, args) -> cleared[0]++;
        NotificationCenter.getInstance(0).addObserver(observer, NotificationCenter.ghostHistoryCleared);
        tap(screen(activity), "Clear saved history");
        // Cancel leaves the saved event in place. Only OK clears both tables, shows the toast and
        // posts ghostHistoryCleared once.
        tap(dialog(), "Cancel");
        assertEquals(1, count("SELECT COUNT(*) FROM events WHERE owner=?", owner));
        tap(screen(activity), "Clear saved history");
        assertNotNull(find(dialog(), "Delete all messages saved on this device for this account?"));
        tap(dialog(), "OK");
        assertEquals(0, count("SELECT COUNT(*) FROM events WHERE owner=?", owner) + count("SELECT COUNT(*) FROM messages WHERE owner=?", owner));
        assertEquals("Saved history cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cleared[0]);
        // Removes the observer that was added above from account 0's NotificationCenter.
        NotificationCenter.getInstance(0).removeObserver(observer, NotificationCenter.ghostHistoryCleared);
    }

    @Test
    public void backgroundNotificationsFollowChoiceAndSystem() {
        signIn(0);
        Context context = RuntimeEnvironment.getApplication();
        // Notifications are blocked before the activity is built, so the first status is read with
        // them blocked.
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        View root = screen(controller.get());
        assertNotNull(find(root, "Background notifications are off."));
        tap(root, "Background notifications");
        assertTrue(checked(root, "Background notifications"));
        assertTrue(GhostNotifications.enabled());
        assertNotNull(find(root, "On, but notifications are blocked for this app."));
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
        // After the pause and resume, the status follows the new system state: notifications are
        // allowed, but battery optimisation is still on.
        controller.pause().resume();
        assertNotNull(find(root, "On, but battery optimisation may delay notifications."));
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        controller.pause().resume();
        assertNotNull(find(root, "On and ready."));
        // Each settings row starts an intent with the matching system action, and
        // getNextStartedActivity takes it off Robolectric's record of started activities.
        tap(root, "Notification settings");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        tap(root, "Battery optimisation settings");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        tap(root, "Background notifications");
        assertNotNull(find(root, "Background notifications are off."));
    }

    @Test
    public void settingsScreenMissingShowsToast() {
        LaunchActivity activity = start();
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, so open falls back to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        GhostNotificationUi.open(activity, GhostNotifications.batterySettingsIntent());
        assertEquals("This device has no such settings screen.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updatesAreOff() {
        signIn(0);
        LaunchActivity activity = start();
        assertNull(ShadowToast.getLatestToast());
        // The cell is the grandparent of the row's text. It has no click listener and is disabled,
        // so the switch cannot be turned on.
        View cell = (View) find(screen(activity), "Check for updates automatically").getParent().getParent();
        assertFalse(cell.hasOnClickListeners());
        assertFalse(cell.isEnabled());
        assertFalse(checked(screen(activity), "Check for updates automatically"));
        assertNull(find(screen(activity), "Check for updates"));
        // With false, check shows nothing; only with true does it say that update notices are off.
        GhostUpdater.check(activity, false);
        assertNull(ShadowToast.getLatestToast());
        GhostUpdater.check(activity, true);
        assertEquals("Update notices are turned off.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyAndStorageRowsOpenTheirScreens() {
        signIn(0);
        LaunchActivity activity = start();
        // The history row opens the empty log. Back returns to settings before the storage row
        // opens the screen that shows 'Clean now'.
        tap(screen(activity), "Edited and deleted messages");
        assertNotNull(find(screen(activity), "No edited or deleted messages yet."));
        tap(screen(activity), "Back");
        tap(screen(activity), "Storage cleanup");
        assertNotNull(find(screen(activity), "Clean now"));
    }
}
