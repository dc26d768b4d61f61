/*
 * Scans and trims locally captured group and channel history and cached media files for each
 * account, using per-user age and size limits kept in SharedPreferences. preview hands scanPlan to
 * the storage worker; scanPlan builds a Plan through plan and delivers it on the UI thread. apply
 * then runs applyPlan, which checks every item again before deleting it. Removed messages are
 * marked in storage_erased and in the in-memory expired set, and skipCapture consults those marks.
 * Every settings change bumps the "revision" counter, and a Plan is applied only while its owner
 * and revision still match. initialize schedules automatic every 30 minutes, and automatic
 * auto-applies plans for enabled accounts through AutoApplyConsumer.
 */
package org.elrarix.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.AutoDeleteMediaTask;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;

public abstract class GhostStorage {
    /**
     * Per-dialog totals for display: historyBytes and records include rows of every negative
     * dialog, eligible or not.
     */
    public static class Room { public long dialog, historyBytes, mediaBytes, records; }
    /**
     * A scan result. user and revision snapshot the account state, historyBytes and mediaBytes
     * total the eligible data, historyRemove and mediaRemove total what the plan would delete, and
     * count() is the number of records plus files to delete.
     */
    public static class Plan { public long user, revision, historyRemove, mediaRemove, historyBytes, mediaBytes; public String error; public final TreeMap<Long, Room> rooms = new TreeMap<>(); final ArrayList<Record> records = new ArrayList<>(); final ArrayList<Cached> files = new ArrayList<>(); public int count() { return records.size() + files.size(); } }
    /**
     * One (dialog, mid) group: the latest capture stamp, the summed estimated bytes of its rows,
     * the highest edit number, and whether any row was a ghost.
     */
    private static class Record { long dialog, stamp, bytes; int id, edit; boolean ghost; }
    /**
     * A cached file with the length and modification time seen at scan time, plus every negative
     * dialog of the owner linked to its path.
     */
    static class Cached { File file; long modified, length; ArrayList<Long> dialogs = new ArrayList<>(); private Cached() { } }
    /**
     * Keys "owner:dialog:mid" mirroring storage_erased rows; schema loads them, and skipCapture,
     * logout and applyPlan update them.
     */
    private static final Set<String> expired = ConcurrentHashMap.newKeySet();
    private static long lastAutomatic;
    private static boolean initialized;
    public static long owner(int account) { return UserConfig.getInstance(account).getClientUserId(); }
    /**
     * Settings live in a file named after the client user id, so each logged-in user keeps
     * separate settings.
     */
    public static SharedPreferences prefs(int account) { return ApplicationLoader.applicationContext.getSharedPreferences("ghost_storage_" + owner(account), Context.MODE_PRIVATE); }
    /**
     * Bumping revision in the same commit makes every Plan scanned earlier stale. Being
     * synchronized, this cannot interleave with the per-item checks in applyPlan, which lock the
     * same class.
     */
    public static synchronized void set(int account, String key, int value) { SharedPreferences p = prefs(account); p.edit().putInt(key, value).putLong("revision", p.getLong("revision", 0) + 1).commit(); }
    /**
     * Only negative dialogs can be excepted. The stored set is copied before editing because the
     * set returned by getStringSet must not be modified. The change also bumps revision.
     */
    public static synchronized void except(int account, long dialog, boolean on) { if (dialog >= 0) return; SharedPreferences p = prefs(account); Set<String> v = new HashSet<>(p.getStringSet("exceptions", Collections.<String>emptySet())); if (on) v.add(dialog + ""); else v.remove(dialog + ""); p.edit().putStringSet("exceptions", v).putLong("revision", p.getLong("revision", 0) + 1).commit(); }
    public static boolean excepted(int account, long dialog) { return prefs(account).getStringSet("exceptions", Collections.<String>emptySet()).contains(dialog + ""); }
    /**
     * A dialog is eligible for cleanup when it is negative, not encrypted and not in the exception
     * set.
     */
    public static boolean eligible(int account, long dialog) { return dialog < 0 && !DialogObject.isEncryptedDialog(dialog) && !excepted(account, dialog); }
    /**
     * For example, user 5, dialog -100 and id 7 give "5:-100:7".
     */
    private static String key(long user, long dialog, int id) { return user + ":" + dialog + ":" + id; }
    public static boolean expired(int account, long dialog, int id) { return expired.contains(key(owner(account), dialog, id)); }
    static boolean expiredOwner(long user, long dialog, int id) { return expired.contains(key(user, dialog, id)); }
    /**
     * Creates both tables if needed and loads every erased key into the expired set.
     */
    static void schema(android.database.sqlite.SQLiteDatabase db) { db.execSQL("CREATE TABLE IF NOT EXISTS storage_erased(owner INTEGER,dialog INTEGER,mid INTEGER,edited INTEGER,ghost INTEGER,PRIMARY KEY(owner,dialog,mid))"); db.execSQL("CREATE TABLE IF NOT EXISTS storage_files(path TEXT,owner INTEGER,dialog INTEGER,PRIMARY KEY(path,owner,dialog))"); try (android.database.Cursor c = db.rawQuery("SELECT owner,dialog,mid FROM storage_erased", null)) { while (c.moveToNext()) expired.add(key(c.getLong(0), c.getLong(1), c.getInt(2))); } }
    /**
     * Returns true to skip capturing a message that has an erased row. A non-ghost row is dropped,
     * allowing capture again, when the new edit number is higher. For example, stored edited 3 and
     * captured 4 deletes the row and returns false, while captured 3 returns true. Ghost rows
     * always skip.
     */
    static boolean skipCapture(android.database.sqlite.SQLiteDatabase db, long user, long dialog, int id, int captured) { try (android.database.Cursor c = db.rawQuery("SELECT edited,ghost FROM storage_erased WHERE owner=? AND dialog=? AND mid=?", new String[] { user + "", dialog + "", id + "" })) { if (!c.moveToFirst()) return false; if (c.getInt(1) == 0 && captured > c.getInt(0)) { db.delete("storage_erased", "owner=? AND dialog=? AND mid=?", new String[] { user + "", dialog + "", id + "" }); expired.remove(key(user, dialog, id)); return false; } } return true; }
    /**
     * Removes all of the user's rows, in-memory keys (matched by the "user:" prefix) and settings.
     */
    static void logout(android.database.sqlite.SQLiteDatabase db, long user) { db.delete("storage_erased", "owner=?", new String[] { user + "" }); db.delete("storage_files", "owner=?", new String[] { user + "" }); expired.removeIf(k -> k.startsWith(user + ":")); ApplicationLoader.applicationContext.getSharedPreferences("ghost_storage_" + user, Context.MODE_PRIVATE).edit().clear().apply(); }
    /**
     * Stores "since" only on the first run, so media older than the first start is never a cleanup
     * candidate. The runnable reposts itself, running first after 30 minutes and then every 30
     * minutes.
     */
    public static synchronized void initialize() { if (initialized) return; initialized = true; SharedPreferences p = ApplicationLoader.applicationContext.getSharedPreferences("ghost_storage_install", Context.MODE_PRIVATE); if (!p.contains("since")) p.edit().putLong("since", System.currentTimeMillis()).commit(); AndroidUtilities.runOnUIThread(new Runnable() { public void run() { automatic(); AndroidUtilities.runOnUIThread(this, 30 * 60000); } }, 30 * 60000); }
    /**
     * Nothing is recorded without a user, a file or a dialog. The canonical path lets the same
     * file reached through different paths share one row.
     */
    public static void recordFile(int account, File file, long dialog) { long user = owner(account); if (user == 0 || file == null || dialog == 0) return; String path; try { path = file.getCanonicalPath(); } catch (Exception e) { FileLog.e(e); return; } GhostHistory.storageWork(db -> insertFile(path, user, dialog, db)); }
    /**
     * A duplicate (path, owner, dialog) is ignored, and a null db records nothing.
     */
    public static void insertFile(String path, long user, long dialog, android.database.sqlite.SQLiteDatabase db) { if (db != null) db.execSQL("INSERT OR IGNORE INTO storage_files(path,owner,dialog) VALUES(?,?,?)", new Object[] { path, user, dialog }); }
    public static Room newRoom(Long dialog) { Room room = new Room(); room.dialog = dialog; return room; }
    private static Room room(Plan plan, long dialog) { return plan.rooms.computeIfAbsent(dialog, GhostStorage::newRoom); }

    /**
     * The user is captured now so the result is dropped if the account changes user before the
     * scan finishes.
     */
    public static void preview(int account, Consumer<Plan> result) { long user = owner(account); GhostHistory.storageWork(db -> scanPlan(account, user, result, db)); }
    /**
     * A failed scan yields an empty Plan with an error, which autoApply refuses to run.
     */
    public static void scanPlan(int account, long user, Consumer<Plan> result, android.database.sqlite.SQLiteDatabase db) { Plan computed; try { computed = plan(db, account); } catch (Exception e) { FileLog.e(e); computed = new Plan(); computed.error = "Storage scan failed"; } final Plan plan = computed; AndroidUtilities.runOnUIThread(() -> { if (owner(account) == user) result.accept(plan); }); }
    /**
     * revision is read before scanning so a settings change during the scan is caught at the end.
     */
    static Plan plan(android.database.sqlite.SQLiteDatabase db, int account) { Plan plan = new Plan(); plan.user = owner(account); SharedPreferences p = prefs(account); plan.revision = p.getLong("revision", 0); ArrayList<Record> eligibleRecords = new ArrayList<>();
        // Merges messages and events of negative dialogs into one row per (dialog, mid). Bytes are
        // estimated from field lengths plus 128 per row, summed over the rows. Ordering by the
        // latest stamp puts the oldest groups first, so the removal passes take the oldest data
        // first.
        try (android.database.Cursor c = db.rawQuery("SELECT dialog,mid,MAX(stamp),SUM(bytes),MAX(edited),MAX(ghost) FROM (" +
            "SELECT dialog,mid,captured stamp,COALESCE(length(payload),0)+length(CAST(text AS BLOB))+length(CAST(media AS BLOB))+128 bytes,edited,deleted ghost FROM messages WHERE owner=? AND dialog<0 " +
            "UNION ALL SELECT dialog,mid,captured,length(CAST(text AS BLOB))+length(CAST(media AS BLOB))+128,0,CASE WHEN kind=2 THEN 1 ELSE 0 END FROM events WHERE owner=? AND dialog<0) " +
            "GROUP BY dialog,mid ORDER BY MAX(stamp),dialog,mid", new String[] { plan.user + "", plan.user + "" })) { while (c.moveToNext()) { Record record = new Record(); record.dialog = c.getLong(0); record.id = c.getInt(1); record.stamp = c.getLong(2); record.bytes = c.getLong(3); record.edit = c.getInt(4); record.ghost = c.getInt(5) != 0; room(plan, record.dialog).historyBytes += record.bytes; room(plan, record.dialog).records++; if (eligible(account, record.dialog)) { eligibleRecords.add(record); plan.historyBytes += record.bytes; } } }
        // A record is removed if it is older than the cutoff, or while the running total still
        // exceeds the limit. For example, with 300 MB eligible and a 256 MB limit, the oldest
        // records go until at most 256 MB remains, plus any record older than the day limit. A day
        // count of 0 turns off the age rule, 0 MB turns off the size rule, and history 0 turns off
        // both.
        long used = plan.historyBytes, cutoff = p.getInt("historyDays", 90) == 0 ? 0 : System.currentTimeMillis() - p.getInt("historyDays", 90) * 86400000L, limit = p.getInt("historyMB", 256) * 1048576L; if (p.getInt("history", 1) != 0) for (Record record : eligibleRecords) if (record.stamp < cutoff || limit > 0 && used > limit) { plan.records.add(record); plan.historyRemove += record.bytes; used -= record.bytes; }
        // A path is kept if any row belongs to another user or to an ineligible dialog. Candidates
        // are only this user's negative-dialog rows, grouped by path.
        TreeMap<String, Cached> candidates = new TreeMap<>(); HashSet<String> keep = new HashSet<>(); try (android.database.Cursor c = db.rawQuery("SELECT path,owner,dialog FROM storage_files ORDER BY path", null)) { while (c.moveToNext()) { String path = c.getString(0); long user = c.getLong(1), dialog = c.getLong(2); if (user != plan.user || !eligible(account, dialog)) keep.add(path); if (user == plan.user && dialog < 0) candidates.computeIfAbsent(path, GhostStorage::cachedFor).dialogs.add(dialog); } }
        // Without "since", Long.MAX_VALUE rejects every file. Missing files are skipped. A file
        // linked to several dialogs adds its length to each of their rooms. It is a removal
        // candidate only if not kept, modified after install, inside an app directory, not a .temp
        // or .pt file, and not in use.
        long since = ApplicationLoader.applicationContext.getSharedPreferences("ghost_storage_install", Context.MODE_PRIVATE).getLong("since", Long.MAX_VALUE); ArrayList<Cached> files = new ArrayList<>(); for (Map.Entry<String, Cached> e : candidates.entrySet()) { Cached cached = e.getValue(); if (!cached.file.isFile()) continue; cached.length = cached.file.length(); cached.modified = cached.file.lastModified(); for (long dialog : cached.dialogs) room(plan, dialog).mediaBytes += cached.length; if (!keep.contains(e.getKey()) && cached.modified >= since && appFile(cached.file) && !cached.file.getName().contains(".temp") && !cached.file.getName().endsWith(".pt") && !using(cached.file)) { files.add(cached); plan.mediaBytes += cached.length; } }
        // Files are sorted oldest first and put through the same age and size passes as history,
        // with defaults of 30 days and 2048 MB.
        Collections.sort(files, Comparator.comparingLong(it -> it.modified)); used = plan.mediaBytes; cutoff = p.getInt("mediaDays", 30) == 0 ? 0 : System.currentTimeMillis() - p.getInt("mediaDays", 30) * 86400000L; limit = p.getInt("mediaMB", 2048) * 1048576L; if (p.getInt("media", 1) != 0) for (Cached cached : files) if (cached.modified < cutoff || limit > 0 && used > limit) { plan.files.add(cached); plan.mediaRemove += cached.length; used -= cached.length; }
        // The plan is still returned so totals can be shown, but the error blocks autoApply.
        if (plan.revision != p.getLong("revision", 0)) plan.error = "Settings changed; scan again"; return plan; }
    public static Cached cachedFor(String path) { Cached cached = new Cached(); cached.file = new File(path); return cached; }
    /**
     * The path must lie strictly inside one of the app's internal or external cache or files
     * directories. Appending the separator stops "/cache2" from matching "/cache", null external
     * entries are skipped, and exceptions escape unchecked.
     */
    private static boolean appFile(File file) { try { String path = file.getCanonicalPath(); List<File> roots = Arrays.asList(ApplicationLoader.applicationContext.getCacheDir(), ApplicationLoader.applicationContext.getFilesDir()); ArrayList<File> all = new ArrayList<>(roots); all.addAll(Arrays.asList(ApplicationLoader.applicationContext.getExternalFilesDirs(null))); all.addAll(Arrays.asList(ApplicationLoader.applicationContext.getExternalCacheDirs())); for (File root : all) if (root != null && path.startsWith(root.getCanonicalPath() + File.separator)) return true; return false; } catch (Throwable thrown) { throw rethrow(thrown); } }
    /**
     * A file counts as in use when its canonical path equals one in
     * AutoDeleteMediaTask.usingFilePaths.
     */
    private static boolean using(File file) { try { String path = file.getCanonicalPath(); for (String active : AutoDeleteMediaTask.usingFilePaths) if (new File(active).getCanonicalPath().equals(path)) return true; return false; } catch (Throwable thrown) { throw rethrow(thrown); } }
    public static void apply(int account, Plan plan, Consumer<String> result) { GhostHistory.storageWork(db -> applyPlan(account, plan, result, db)); }
    /**
     * Each record is handled under the class lock and re-checks the owner, revision and
     * eligibility. If a row was captured after the scan stamp, the record is left alone. Otherwise
     * it is marked erased with its edit number and ghost flag, and only rows up to the stamp are
     * deleted. Any exception rolls back every record. expired is filled after commit only for rows
     * actually marked, so skipped records stay visible.
     */
    public static void applyPlan(int account, Plan plan, Consumer<String> result, android.database.sqlite.SQLiteDatabase db) { String error = null; try { if (owner(account) != plan.user || plan.revision != prefs(account).getLong("revision", 0)) throw new IllegalStateException("Settings changed; scan again"); db.beginTransaction(); try { for (Record record : plan.records) synchronized (GhostStorage.class) { if (owner(account) != plan.user || plan.revision != prefs(account).getLong("revision", 0)) throw new IllegalStateException("Settings changed"); if (!eligible(account, record.dialog)) continue; String[] latest = { plan.user + "", record.dialog + "", record.id + "", record.stamp + "" }; try (android.database.Cursor c = db.rawQuery("SELECT 1 FROM messages WHERE owner=? AND dialog=? AND mid=? AND captured>? UNION ALL SELECT 1 FROM events WHERE owner=? AND dialog=? AND mid=? AND captured>? LIMIT 1", new String[] { latest[0], latest[1], latest[2], latest[3], latest[0], latest[1], latest[2], latest[3] })) { if (c.moveToFirst()) continue; } db.execSQL("INSERT OR REPLACE INTO storage_erased VALUES(?,?,?,?,?)", new Object[] { plan.user, record.dialog, record.id, record.edit, record.ghost ? 1 : 0 }); db.delete("messages", "owner=? AND dialog=? AND mid=? AND captured<=?", latest); db.delete("events", "owner=? AND dialog=? AND mid=? AND captured<=?", latest); } db.setTransactionSuccessful(); } finally { db.endTransaction(); } for (Record record : plan.records) try (android.database.Cursor c = db.rawQuery("SELECT 1 FROM storage_erased WHERE owner=? AND dialog=? AND mid=?", new String[] { plan.user + "", record.dialog + "", record.id + "" })) { if (c.moveToFirst()) expired.add(key(plan.user, record.dialog, record.id)); }
        // Each file is deleted only if its length and modification time are unchanged, it is still
        // an app file and not in use, and every link to it belongs to this user and an eligible
        // dialog. A failed delete of a file that still exists stops the loop, while earlier
        // deletions remain.
        for (Cached cached : plan.files) synchronized (GhostStorage.class) { if (owner(account) != plan.user || plan.revision != prefs(account).getLong("revision", 0)) throw new IllegalStateException("Settings changed"); if (cached.file.length() != cached.length || cached.file.lastModified() != cached.modified || !appFile(cached.file) || using(cached.file)) continue; boolean removable = true; try (android.database.Cursor c = db.rawQuery("SELECT owner,dialog FROM storage_files WHERE path=?", new String[] { cached.file.getPath() })) { while (c.moveToNext()) if (c.getLong(0) != plan.user || !eligible(account, c.getLong(1))) removable = false; } if (removable) { if (!cached.file.delete() && cached.file.exists()) throw new IOException("Cache removal failed"); db.delete("storage_files", "path=?", new String[] { cached.file.getPath() }); } } }
        catch (Exception e) { FileLog.e(e); error = "Cleanup could not finish. Scan again."; } final String message = error; AndroidUtilities.runOnUIThread(() -> { if (owner(account) == plan.user) NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.ghostHistoryCleared, true); if (result != null) result.accept(message); }); }
    /**
     * Throttled to once per 30 minutes. It checks every account slot and scans only those with
     * "enabled" set.
     */
    public static synchronized void automatic() { initialize(); long now = System.currentTimeMillis(); if (now - lastAutomatic < 30 * 60000) return; lastAutomatic = now; for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) if (UserConfig.getInstance(account).isClientActivated() && prefs(account).getInt("enabled", 0) != 0) preview(account, new AutoApplyConsumer(account)); }
    /**
     * Applies only when the scan had no error, found something to remove and cleanup is still
     * enabled; no result callback is passed.
     */
    public static void autoApply(int account, Plan plan) { if (plan.error == null && plan.count() > 0 && prefs(account).getInt("enabled", 0) != 0) apply(account, plan, null); }
    /**
     * True when any account slot is activated with cleanup enabled.
     */
    public static boolean managed() { for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) if (UserConfig.getInstance(account).isClientActivated() && prefs(account).getInt("enabled", 0) != 0) return true; return false; }
    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }
}
