package org.elrarix.messenger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import org.telegram.messenger.R;

public abstract class GhostNotificationUi {
    /**
     * One line for the settings screen, from the stored choice and the system state that
     * GhostNotifications.refresh() read last.
     */
    public static String status() {
        if (!GhostNotifications.enabled()) return GhostSettingsActivity.text(R.string.GhostNotificationStatusOff);
        if (!GhostNotifications.allowed()) return GhostSettingsActivity.text(R.string.GhostNotificationStatusBlocked);
        if (!GhostNotifications.unrestricted()) return GhostSettingsActivity.text(R.string.GhostNotificationStatusBattery);
        return GhostSettingsActivity.text(R.string.GhostNotificationStatusReady);
    }

    /**
     * A device without a screen for the intent gets a toast instead of a crash.
     */
    public static void open(Activity activity, Intent intent) {
        if (activity == null) return;
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, GhostSettingsActivity.text(R.string.GhostNotificationSettingsMissing), Toast.LENGTH_LONG).show();
        }
    }
}
