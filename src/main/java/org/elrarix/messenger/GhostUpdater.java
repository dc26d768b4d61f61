/*
 * Stands in place of an update checker that stays switched off. Only check does anything, and it
 * shows a notice toast for a manual check on an activity that is not finishing. available and
 * automatic() report false, automatic(boolean) ignores its argument, and ownsUpdates reports true.
 */
package org.elrarix.messenger;

import android.app.Activity;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.R;

public abstract class GhostUpdater {
  private static final AtomicBoolean busy = new AtomicBoolean();
  private static final DispatchQueue queue = new DispatchQueue("ghost-updater");

  private static String text(int id) {return GhostSettingsActivity.text(id);}

  private static void toast(Activity activity, int id) {
    if (!activity.isFinishing()) Toast.makeText(activity, text(id), Toast.LENGTH_LONG).show();
  }

  public static void check(Activity activity, boolean manual) {
    // A null or finishing activity, or any automatic check, returns without showing anything.
    if (activity == null || activity.isFinishing() || !manual) return;
    toast(activity, R.string.GhostNoticesDisabled);
  }

  public static boolean available() {return false;}

  public static void automatic(boolean enabled) {}

  public static boolean automatic() {return false;}

  public static boolean ownsUpdates() {return true;}
}
