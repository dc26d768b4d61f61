package org.elrarix.messenger;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import org.telegram.messenger.ApplicationLoader;

/**
 * The app-wide choice of background notifications, and the system state they depend on: whether
 * the app may post notifications and whether battery optimisation is off for it.
 */
public abstract class GhostNotifications {
    private static volatile boolean read, allowed, unrestricted;

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("ghost_notifications", Context.MODE_PRIVATE);
    }

    public static boolean enabled() {
        return prefs().getBoolean("enabled", false);
    }

    public static void setEnabled(boolean enabled) {
        prefs().edit().putBoolean("enabled", enabled).commit();
    }

    /**
     * Reads the system state again. It may change in the system screens opened from the settings.
     */
    public static void refresh() {
        Context context = ApplicationLoader.applicationContext;
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        allowed = notifications != null && notifications.areNotificationsEnabled();
        unrestricted = power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
        read = true;
    }

    static boolean allowed() {
        if (!read) refresh();
        return allowed;
    }

    static boolean unrestricted() {
        if (!read) refresh();
        return unrestricted;
    }

    public static Intent notificationSettingsIntent() {
        return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ApplicationLoader.applicationContext.getPackageName());
    }

    public static Intent batterySettingsIntent() {
        return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + ApplicationLoader.applicationContext.getPackageName()));
    }
}
