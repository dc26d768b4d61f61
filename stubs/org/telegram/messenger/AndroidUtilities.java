// Plain stand-in of the host app's AndroidUtilities: the UI-thread posts and formatting the files call.
package org.telegram.messenger;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class AndroidUtilities {
    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }

    public static int dp(float value) {
        if (value == 0) return 0;
        float density = ApplicationLoader.applicationContext.getResources().getDisplayMetrics().density;
        return (int) Math.ceil(density * value);
    }

    /** 1023 gives "1023 B", 1536 gives "1.5 KB", 5 << 20 gives "5.0 MB". */
    public static String formatFileSize(long size) {
        if (size < 1024) return size + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
