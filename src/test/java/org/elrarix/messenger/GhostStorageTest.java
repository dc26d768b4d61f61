/*
 * Tests GhostStorage end to end on Robolectric, through both its storage screen and its static
 * API. The helpers store messages with GhostHistory.capture and then backdate their captured
 * column. They also create sized cache files with backdated modification times and register them
 * with recordFile, and preview collects the plan the scan hands back. Each test signs in a fresh
 * user, so rows are told apart by owner, and calls settle after each step so the history queue and
 * the main looper have both run before any assertion. The defaults these tests rely on are 90 days
 * of history, a 2.0 GB media limit and the removal of 40-day-old cache files.
 */
package org.elrarix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.AutoDeleteMediaTask;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;

public class GhostStorageTest extends Host {
    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000. Because DAY is a long, days * DAY is computed
     * as a long, so 100 days gives 8,640,000,000 ms with no int overflow.
     */
    static final long DAY = 86400000L;

    /** A stored message in the group, captured the given days ago. */
    static void record(long owner, long group, int id, int days) {
        // The capture runs on the history queue, and settle makes sure the row exists before the
        // UPDATE below tries to backdate it.
        GhostHistory.capture(0, message(id, chat(group), "m" + id), 0);
        settle();
        // A group's row is keyed by its negated id, so group 7 is dialog -7.
        sql("UPDATE messages SET captured=? WHERE owner=? AND dialog=? AND mid=?", System.currentTimeMillis() - days * DAY, owner, -group, id);
    }

    /** A cached file of the group, last changed the given days ago; files changed before "since" are never removed. */
    static File file(String name, long group, int days, long length) throws Exception {
        // commit writes synchronously, so the reset is in place before any scan reads it. Each
        // call sets since back to 0, which also undoes a since that a test set earlier.
        ApplicationLoader.applicationContext.getSharedPreferences("ghost_storage_install", Context.MODE_PRIVATE).edit().putLong("since", 0).commit();
        File file = new File(ApplicationLoader.applicationContext.getCacheDir(), name);
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            // setLength sizes the file without writing any data, so 1 << 20 makes a 1 MiB file.
            data.setLength(length);
        }
        file.setLastModified(System.currentTimeMillis() - days * DAY);
        GhostStorage.recordFile(0, file, -group);
        return file;
    }

    static GhostStorage.Plan preview() {
        // The one-element array lets the lambda pass its result out. It stays null if the callback
        // has not run by the time settle returns.
        GhostStorage.Plan[] plan = new GhostStorage.Plan[1];
        GhostStorage.preview(0, result -> plan[0] = result);
        settle();
        return plan[0];
    }

    static LaunchActivity storageScreen() {
        LaunchActivity activity = start();
        // settle lets the screen's first scan finish before the caller reads the summary.
        activity.presentFragment(new GhostStorageActivity(0));
        settle();
        return activity;
    }

    static String summary(LaunchActivity activity) {
        // After a scan the summary starts with "Managed", and after a failed scan it starts with
        // "Scan", so both states are found. Null means neither was shown.
        for (String text : texts(screen(activity))) if (text.startsWith("Managed") || text.startsWith("Scan")) return text;
        return null;
    }

    @Test
    public void settingsShowStoreAndRescan() {
        signIn(0);
        LaunchActivity activity = storageScreen();
        tap(screen(activity), "Clean up automatically");
        // The switch stores the setting per account as an int, with 1 for on.
        assertEquals(1, GhostStorage.prefs(0).getInt("enabled", 0));
        assertTrue(checked(screen(activity), "Clean up automatically"));
        tap(screen(activity), "Keep history for days: 90");
        // Choosing Unlimited stores 0 days.
        tap(dialog(), "Unlimited");
        assertEquals(0, GhostStorage.prefs(0).getInt("historyDays", -1));
        tap(screen(activity), "Media size limit: 2.0 GB");
        tap(dialog(), "5.0 GB");
        // The limit is kept in megabytes, so 5.0 GB is stored as 5 × 1024 = 5120.
        assertEquals(5120, GhostStorage.prefs(0).getInt("mediaMB", -1));
        assertNotNull(find(screen(activity), "Keep history for days: Unlimited"));
        assertTrue(summary(activity).startsWith("Managed: "));
    }

    @Test
    public void scanShowsSummaryAndRooms() {
        long owner = signIn(0);
        group(7, "Alpha");
        // 100 days is past the 90-day default, so the scan counts this message for removal and the
        // summary does not end in " 0 B".
        record(owner, 7, 1, 100);
        LaunchActivity activity = storageScreen();
        String summary = summary(activity);
        assertTrue(summary, summary.startsWith("Managed: ") && summary.contains("\nWill remove: ") && !summary.endsWith(" 0 B"));
        // The title's parent is the room row, and child 1 of that row holds the room's size text.
        View room = (View) find(screen(activity), "Alpha").getParent();
        assertFalse(((TextView) ((android.view.ViewGroup) room).getChildAt(1)).getText().toString().equals("0 B"));
        // A settings write while the scan runs makes the scan fail.
        ApplicationLoader.applicationContext = new ContextWrapper(ApplicationLoader.applicationContext) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                // Only reads made off the main thread trigger the write, so it lands during the
                // rescan's background work and not during the tap itself.
                if (name.equals("ghost_storage_install") && Thread.currentThread() != Looper.getMainLooper().getThread()) GhostStorage.set(0, "mediaDays", 7);
                return super.getSharedPreferences(name, mode);
            }
        };
        tap(screen(activity), "Scan again");
        // tap has already settled, so the rescan ran under the wrapper. Putting the base context
        // back stops any further writes.
        ApplicationLoader.applicationContext = ((ContextWrapper) ApplicationLoader.applicationContext).getBaseContext();
        assertEquals("Scan failed. Try again.", summary(activity));
    }

    @Test
    public void cleanRemovesWhatThePreviewShowed() throws Exception {
        long owner = signIn(0);
        record(owner, 7, 1, 100);
        // The file is 40 days old and 10 bytes long. Since file() reset since, the default media
        // age makes it a candidate.
        File cached = file("old.jpg", 7, 40, 10);
        LaunchActivity activity = storageScreen();
        tap(screen(activity), "Clean now");
        // Cancelling must leave both the message and the file in place.
        tap(dialog(), "Cancel");
        assertTrue(cached.exists());
        assertEquals(1, count("SELECT COUNT(*) FROM messages WHERE owner=?", owner));
        tap(screen(activity), "Clean now");
        tap(dialog(), "OK");
        assertFalse(cached.exists());
        assertEquals(0, count("SELECT COUNT(*) FROM messages WHERE owner=?", owner));
        // The removal leaves a storage_erased row keyed by owner, dialog and message id, and
        // expired reports on that row.
        assertEquals(1, count("SELECT COUNT(*) FROM storage_erased WHERE owner=? AND dialog=-7 AND mid=1", owner));
        assertTrue(GhostStorage.expired(0, -7, 1));
        assertTrue(summary(activity).endsWith("Will remove: 0 B"));
        // Capturing the same message id again stores nothing, so removed history does not come
        // back.
        GhostHistory.capture(0, message(1, chat(7), "again"), 0);
        settle();
        assertEquals(0, count("SELECT COUNT(*) FROM messages WHERE owner=?", owner));
    }

    @Test
    public void staleCleanIsRejected() {
        long owner = signIn(0);
        record(owner, 7, 1, 100);
        LaunchActivity activity = storageScreen();
        // A settings change after the scan makes the shown plan stale. OK then shows the failure
        // toast and removes nothing.
        GhostStorage.set(0, "mediaDays", 7);
        tap(screen(activity), "Clean now");
        tap(dialog(), "OK");
        assertEquals("Scan failed. Try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("SELECT COUNT(*) FROM messages WHERE owner=?", owner));
    }

    @Test
    public void roomsAreExceptedSearchedAndPaged() {
        long owner = signIn(0);
        // The account's dialog list is replaced with 60 groups, dialogs -1000 to -1059, which is
        // more than one page of rooms.
        ArrayList<TLRPC.Dialog> dialogs = MessagesController.getInstance(0).getAllDialogs();
        dialogs.clear();
        for (long id = 1000; id < 1060; id++) {
            group(id, "Room " + id);
            TLRPC.Dialog dialog = new TLRPC.Dialog();
            dialog.id = -id;
            dialogs.add(dialog);
        }
        record(owner, 1001, 1, 100);
        LaunchActivity activity = storageScreen();
        assertNull(find(screen(activity), "Room 1005"));
        tap(screen(activity), "Show 50 more");
        assertNotNull(find(screen(activity), "Room 1005"));
        // Two pages of 50 hold all 60 rooms, so no further button is offered.
        assertNull(find(screen(activity), "Show 50 more"));
        ((EditText) find(screen(activity), EditText.class)).setText("room 1001");
        assertNull(find(screen(activity), "Room 1002"));
        // Tapping the room makes it an exception, dialog -1001.
        tap(screen(activity), "Room 1001");
        assertTrue(GhostStorage.excepted(0, -1001));
        tap(screen(activity), "Clean now");
        tap(dialog(), "OK");
        // The excepted room's 100-day message survives the clean.
        assertEquals(1, count("SELECT COUNT(*) FROM messages WHERE owner=?", owner));
        // The list belongs to the account's MessagesController rather than to this test, so it is
        // emptied again here.
        dialogs.clear();
    }

    @Test
    public void automaticCleanupRunsEveryHalfHour() throws Exception {
        long owner = signIn(0);
        // Application start already ran GhostStorage.initialize. Resetting initialized and
        // lastAutomatic lets the call below start over, with no earlier run remembered.
        for (String field : new String[]{"initialized", "lastAutomatic"}) {
            java.lang.reflect.Field value = GhostStorage.class.getDeclaredField(field);
            value.setAccessible(true);
            // The casts keep false a Boolean and 0L a Long, each matching the type of its field.
            value.set(null, field.equals("initialized") ? (Object) false : (Object) 0L);
        }
        GhostStorage.set(0, "enabled", 1);
        assertTrue(GhostStorage.managed());
        record(owner, 7, 1, 100);
        GhostStorage.initialize();
        // After 29 minutes of main-looper time no run has happened yet, so the 100-day message is
        // still there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        settle();
        assertEquals(1, count("SELECT COUNT(*) FROM messages WHERE owner=?", owner));
        // The thirtieth minute brings the timed run, which removes the message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        settle();
        assertEquals(0, count("SELECT COUNT(*) FROM messages WHERE owner=?", owner));
        record(owner, 7, 2, 100);
        // A direct call right after the timed run removes nothing, so the new 100-day message
        // stays.
        GhostStorage.automatic();
        settle();
        assertEquals(1, count("SELECT COUNT(*) FROM messages WHERE owner=?", owner));
        GhostStorage.set(0, "enabled", 0);
        // With cleanup off for account 0 and accounts 1 to 3 signed out, managed() reports false.
        for (int account = 1; account < 4; account++) UserConfig.getInstance(account).setCurrentUser(null);
        assertFalse(GhostStorage.managed());
    }

    @Test
    public void planKeepsWhatItMustAndBoundsTheRest() throws Exception {
        long owner = signIn(0);
        // Record 1 is 100 days old and record 2 is 1 day old. Against the 90-day default only
        // record 1 is planned.
        record(owner, 7, 1, 100);
        record(owner, 7, 2, 1);
        // Group 8 becomes an exception, which keeps c.jpg.
        GhostStorage.except(0, -8, true);
        File removed = file("a.jpg", 7, 40, 10);
        File shared = file("b.jpg", 7, 40, 10);
        // A second owner also records b.jpg, and that keeps it.
        sql("INSERT INTO storage_files VALUES(?,?,?)", shared.getCanonicalPath(), owner + 1, -7);
        // Each of these files stays for its own reason: b.jpg is shared, c.jpg is in an excepted
        // room, d.temp and e.pt are kept by their extensions, and f.jpg is in use. That leaves
        // a.jpg as the only file removed.
        List<File> kept = new ArrayList<>(Arrays.asList(shared, file("c.jpg", 8, 40, 10), file("d.temp", 7, 40, 10), file("e.pt", 7, 40, 10), file("f.jpg", 7, 40, 10)));
        // f.jpg counts as in use only for this one preview, because the set is cleared right after
        // it.
        AutoDeleteMediaTask.usingFilePaths.add(kept.get(4).getPath());
        GhostStorage.Plan plan = preview();
        AutoDeleteMediaTask.usingFilePaths.clear();
        assertEquals(1, plan.records.size());
        assertEquals(1, plan.files.size());
        assertEquals(removed, plan.files.get(0).file);
        // Files changed before "since" stay.
        ApplicationLoader.applicationContext.getSharedPreferences("ghost_storage_install", Context.MODE_PRIVATE).edit().putLong("since", System.currentTimeMillis() - 30 * DAY).commit();
        // Every file is 40 days old, older than a since of 30 days ago, so none of them is
        // planned.
        assertEquals(0, preview().files.size());
        // 0 days turns the age bound off; the size bound drops the oldest down to the limit.
        GhostStorage.set(0, "historyDays", 0);
        GhostStorage.set(0, "mediaDays", 0);
        // The limit becomes 1 MB. The two files below are 1 << 20 bytes each, 3 and 2 days old.
        // Calling file() also sets since back to 0, so the earlier files are candidates again.
        GhostStorage.set(0, "mediaMB", 1);
        File older = file("g.bin", 7, 3, 1 << 20);
        File newest = file("h.bin", 7, 2, 1 << 20);
        plan = preview();
        assertEquals(0, plan.records.size());
        // The oldest files go first, so g.bin is planned and the newer h.bin stays.
        assertTrue(plan.files.stream().anyMatch(cached -> cached.file.equals(older)));
        assertFalse(plan.files.stream().anyMatch(cached -> cached.file.equals(newest)));
        GhostStorage.set(0, "mediaMB", 0);
        // With both media bounds at 0, no file is planned at all.
        assertEquals(0, preview().files.size());
    }
}
