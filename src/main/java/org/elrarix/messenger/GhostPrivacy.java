package org.elrarix.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.UserConfig;

/**
 * Ghost privacy settings, kept per signed-in user like GhostStorage.prefs so that they follow the
 * user rather than the account slot.
 */
public abstract class GhostPrivacy {
    public static SharedPreferences prefs(int account) {
        return ApplicationLoader.applicationContext.getSharedPreferences("ghost_privacy_" + UserConfig.getInstance(account).getClientUserId(), Context.MODE_PRIVATE);
    }

    /**
     * commit() makes the value visible before the method returns.
     */
    public static void set(int account, String key, boolean value) {
        prefs(account).edit().putBoolean(key, value).commit();
    }

    /**
     * Saving history is on until the user turns it off, as the settings screen shows it.
     */
    public static boolean history(int account) {
        return prefs(account).getBoolean("history", true);
    }
}
