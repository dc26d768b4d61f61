/*
 * Maintains a per-account SQLite archive of messages and reaches it only from one serial queue:
 * capture writes or updates rows, deleted flags rows and logs deletion events, forgetByUser and
 * the Saved Messages path erase rows and write tombstones, and mergeDeleted and read hand stored
 * data back to the UI thread. capture, deleted, forgetByUser, mergeDeleted and read take the
 * owner's generation before posting and compare it afterwards, so a clear in between turns their
 * work into a no-op or a stripped result. The static key sets mirror the forgotten table once db()
 * has loaded it, and any thread can check them without touching the database.
 */
package org.elrarix.messenger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;

// Local store of captured messages. Deleted messages stay in the store,
// marked deleted, and are merged back into loaded chat pages; edits and
// deletions are logged as events. Messages the user erases are kept as
// tombstones so they are not captured again. A per-owner generation counter
// invalidates pending work when an account's history is cleared.
public abstract class GhostHistory {

    /**
     * Every database access in this class is posted here, so statements never interleave and the
     * unsynchronized database field is only touched from this queue's thread.
     */
    private static final DispatchQueue queue = new DispatchQueue("ghost-history");
    /**
     * Opened lazily by db() on the queue thread and then reused for the rest of the process.
     */
    private static SQLiteDatabase database;
    /**
     * One counter per owner id. clear increments it, and pending work compares it with the value
     * read when that work was posted.
     */
    private static final ConcurrentHashMap<Long, AtomicInteger> generations = new ConcurrentHashMap<>();
    /**
     * Keys that captures and merged pages must skip: all durable tombstones plus keys whose erase
     * is still pending in forgetByUser.
     */
    private static final Set<MessageKey> forgotten = ConcurrentHashMap.newKeySet();
    /**
     * Keys whose tombstone row is committed to the forgotten table, either loaded by db() or added
     * after a successful erase.
     */
    private static final Set<MessageKey> durableForgotten = ConcurrentHashMap.newKeySet();
    /**
     * Subset of the durable tombstones stored with local_only=1, meaning the message existed only
     * as a locally kept copy.
     */
    private static final Set<MessageKey> localOnlyForgotten = ConcurrentHashMap.newKeySet();
    /**
     * Number of forgetByUser requests still in flight per key, so a failing request leaves the
     * forgotten mark in place while another request for the same key still needs it.
     */
    private static final ConcurrentHashMap<MessageKey, Integer> pendingForget = new ConcurrentHashMap<>();
    /**
     * Keys currently shown on screen as kept deleted copies; forgetByUser reports these as
     * local-only ids.
     */
    private static final Set<MessageKey> retained = ConcurrentHashMap.newKeySet();

    /**
     * One row of the events table as given to read's callback. kind 1 is logged by capture for an
     * edit, kind 2 by deleted for a deletion, and row is the events id that read pages on.
     */
    public static final class Entry {
        public long row;
        public long dialog;
        public int message;
        public int kind;
        public int date;
        public String text;
        public String media;
        public String title;
        public String sender;
        public long captured;
    }

    /**
     * computeIfAbsent creates the zero counter atomically, so concurrent callers for a new owner
     * share one counter instead of racing to install two.
     */
    private static AtomicInteger generation(long owner) {
        return generations.computeIfAbsent(owner, k -> new AtomicInteger());
    }

    /**
     * Runs the whole schema setup on first use. The CREATE and index statements are idempotent,
     * while the migrations are gated on the database's user version, so reopening a migrated store
     * repeats none of them.
     */
    private static SQLiteDatabase db() {
        if (database == null) {
            File directory = ApplicationLoader.applicationContext.getNoBackupFilesDir();
            // The no-backup directory keeps the store out of automatic backups.
            database = SQLiteDatabase.openOrCreateDatabase(new File(directory, "ghost-history.db"), null);
            // Erasures are overwritten on disk, not merely unlinked, and the
            // whole store stays outside any backup.
            try (Cursor c = database.rawQuery("PRAGMA secure_delete=ON", null)) {
                c.moveToFirst();
            }
            // The primary key allows one row per account, chat and message id; capture's REPLACE
            // insert and all the per-message selections rely on it.
            database.execSQL("CREATE TABLE IF NOT EXISTS messages(owner INTEGER, dialog INTEGER, mid INTEGER, channel INTEGER, date INTEGER, edited INTEGER, text TEXT, media TEXT, title TEXT, sender TEXT, captured INTEGER, deleted INTEGER DEFAULT 0, PRIMARY KEY(owner,dialog,mid))");
            // Append-only log of edits and deletions. The autoincrement id gives a stable
            // newest-first order that read pages on through the events_owner and events_dialog
            // indexes.
            database.execSQL("CREATE TABLE IF NOT EXISTS events(id INTEGER PRIMARY KEY AUTOINCREMENT, owner INTEGER, dialog INTEGER, mid INTEGER, kind INTEGER, date INTEGER, text TEXT, media TEXT, title TEXT, sender TEXT, captured INTEGER)");
            database.execSQL("CREATE INDEX IF NOT EXISTS events_owner ON events(owner,id DESC)");
            database.execSQL("CREATE INDEX IF NOT EXISTS events_dialog ON events(owner,dialog,id DESC)");
            // Lookups by message id across an owner's chats stay an index search.
            database.execSQL("CREATE INDEX IF NOT EXISTS messages_mid ON messages(owner,mid,channel)");
            // A new database reports version 0, and the CREATE above has no payload or topic
            // column, so every store gains them here. The transaction commits both ALTERs and the
            // version bump together, so a crash cannot leave a table that would fail a repeated
            // ALTER with a duplicate column.
            if (database.getVersion() < 1) {
                // payload = full TLRPC.Message serialization (the exact
                // original, round-trippable). topic lets forum-topic scopes
                // select without deserializing anything.
                database.beginTransaction();
                try {
                    database.execSQL("ALTER TABLE messages ADD COLUMN payload BLOB");
                    database.execSQL("ALTER TABLE messages ADD COLUMN topic INTEGER DEFAULT 0");
                    database.setVersion(1);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
            // Deleted-message pages are read by dialog, deleted flag and mid range.
            database.execSQL("CREATE INDEX IF NOT EXISTS messages_deleted_page ON messages(owner,dialog,deleted,mid)");
            // erase deletes by (owner,dialog,mid) from both tables; the
            // primary key only covers `messages`, so `events` needs its own.
            database.execSQL("CREATE INDEX IF NOT EXISTS events_message ON events(owner,dialog,mid)");
            // On a new database this already creates local_only. Older stores already have the
            // table without it, which the version 3 step handles.
            database.execSQL("CREATE TABLE IF NOT EXISTS forgotten(owner INTEGER, dialog INTEGER, mid INTEGER, local_only INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(owner,dialog,mid))");
            if (database.getVersion() < 3) {
                database.beginTransaction();
                try {
                    // Checking table_info lets this step run on forgotten tables created with or
                    // without local_only, since the ALTER would fail if the column already
                    // existed.
                    boolean localOnlyColumn = false;
                    try (Cursor columns = database.rawQuery("PRAGMA table_info(forgotten)", null)) {
                        while (columns.moveToNext()) {
                            if ("local_only".equals(columns.getString(1))) {
                                localOnlyColumn = true;
                            }
                        }
                    }
                    if (!localOnlyColumn) {
                        database.execSQL("ALTER TABLE forgotten ADD COLUMN local_only INTEGER NOT NULL DEFAULT 0");
                    }
                    // Deleted Saved Messages rows become local-only tombstones
                    // and their stored copies and events are removed.
                    database.execSQL("INSERT OR REPLACE INTO forgotten(owner,dialog,mid,local_only) SELECT owner,dialog,mid,1 FROM messages WHERE owner=dialog AND deleted=1 AND mid>0 UNION SELECT owner,dialog,mid,1 FROM events WHERE owner=dialog AND kind=2 AND mid>0");
                    // These deletes match every tombstone in the table, not just the ones inserted
                    // by the statement above.
                    database.execSQL("DELETE FROM messages WHERE EXISTS(SELECT 1 FROM forgotten f WHERE f.owner=messages.owner AND f.dialog=messages.dialog AND f.mid=messages.mid)");
                    database.execSQL("DELETE FROM events WHERE EXISTS(SELECT 1 FROM forgotten f WHERE f.owner=events.owner AND f.dialog=events.dialog AND f.mid=events.mid)");
                    database.setVersion(3);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
            // Reads each tombstone into the memory sets. Because the database is cached, this
            // happens once per process, before any queued work can consult them.
            try (Cursor c = database.query("forgotten", new String[]{"owner","dialog","mid","local_only"}, null, null, null, null, null)) {
                while (c.moveToNext()) {
                    MessageKey key = new MessageKey(c.getLong(0), c.getLong(1), c.getInt(2));
                    forgotten.add(key);
                    durableForgotten.add(key);
                    if (c.getInt(3) != 0) {
                        localOnlyForgotten.add(key);
                    }
                }
            }
            // GhostStorage's own schema is set up on the same database after the history tables
            // exist.
            GhostStorage.schema(database);
            // Write-ahead logging is switched on last; clear later truncates this log.
            database.enableWriteAheadLogging();
        }
        return database;
    }

    /**
     * Even if opening the database throws, the consumer still runs and receives null. A throwing
     * consumer is logged, so the queue carries on with later tasks.
     */
    static void storageWork(Consumer<SQLiteDatabase> work) {
        queue.postRunnable(() -> {
            SQLiteDatabase storageDatabase;
            try {
                storageDatabase = db();
            } catch (Exception e) {
                storageDatabase = null;
                FileLog.e(e);
            }
            try {
                work.accept(storageDatabase);
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }

    /**
     * Wraps a task so that an exception is logged instead of escaping onto the queue thread.
     */
    private static void work(Runnable work) {
        queue.postRunnable(() -> {
            try {
                work.run();
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }

    /**
     * Callers treat 0 as having no user id and skip or empty their work.
     */
    private static long owner(int account) {
        return UserConfig.getInstance(account).getClientUserId();
    }

    /**
     * Reads memory only, so it can be called from any thread. It also covers erases that are still
     * pending, not just committed tombstones.
     */
    private static boolean isForgotten(long owner, long dialog, int message) {
        return forgotten.contains(new MessageKey(owner, dialog, message));
    }

    /**
     * Marks the ids forgotten at once on the calling thread so queued captures and merges skip
     * them. On the queue it records tombstones and deletes stored rows and events in one
     * transaction. completed then receives, on the UI thread, the ids that were only kept locally.
     * It receives null if the erase failed or the owner's history changed, and an empty set when
     * the request does not apply.
     */
    public static void forgetByUser(int account, long dialog, ArrayList messageIds, Consumer completed) {
        long owner = owner(account);
        // Read before any work is posted, so a clear issued after this call is detected on the
        // queue.
        int expectedGeneration = generation(owner).get();
        ArrayList<Integer> ids = new ArrayList<>();
        HashSet<Integer> localOnlyIds = new HashSet<>();
        // An inapplicable request reports an empty set rather than null, since nothing failed.
        if (owner == 0 || dialog == 0 || DialogObject.isEncryptedDialog(dialog)) {
            AndroidUtilities.runOnUIThread(() -> {
                if (completed != null) {
                    completed.accept(new HashSet());
                }
            });
            return;
        }
        if (messageIds != null) {
            // The LinkedHashSet drops duplicates while keeping their order, and null or
            // non-positive ids are skipped; for example [5, 5, 0, 7] becomes [5, 7].
            for (Integer messageId : new LinkedHashSet<Integer>(messageIds)) {
                if (messageId == null || messageId <= 0) {
                    continue;
                }
                MessageKey key = new MessageKey(owner, dialog, messageId);
                // A key that already has a local-only tombstone, or is on screen as a kept copy,
                // is local-only no matter what the database says.
                if (localOnlyForgotten.contains(key) || retained.contains(key)) {
                    localOnlyIds.add(messageId);
                }
                // compute runs atomically per key, and so does finishForget's compute, so the
                // forgotten set and the pending count stay consistent with each other.
                pendingForget.compute(key, (k, count) -> {
                    // Block concurrent captures from storing the message
                    // again while the erase is pending.
                    forgotten.add(k);
                    return count == null ? 1 : count + 1;
                });
                ids.add(messageId);
            }
        }
        queue.postRunnable(() -> {
            // After a clear, no rows are touched. finishForget with durable=false only withdraws
            // this request's pending marks.
            if (expectedGeneration != generation(owner).get()) {
                finishForget(owner, dialog, ids, localOnlyIds, false);
                AndroidUtilities.runOnUIThread(() -> {
                    if (completed != null) {
                        completed.accept(null);
                    }
                });
                return;
            }
            try {
                SQLiteDatabase database = db();
                database.beginTransaction();
                try {
                    // Batches of 400 keep the SQLite parameter count bounded;
                    // ids that are only kept locally are collected on the way.
                    for (int offset = 0; offset < ids.size(); offset += 400) {
                        // subList is a view of ids. It stays valid because ids is not changed
                        // while the batches run.
                        List<Integer> batchIds = ids.subList(offset, Math.min(ids.size(), offset + 400));
                        String selection = messageSelection(batchIds.size());
                        String[] args = messageArguments(owner, dialog, batchIds);
                        // Rows already flagged deleted exist only in this store, so their ids
                        // count as local-only.
                        try (Cursor cursor = database.query("messages", new String[]{"mid"}, selection + " AND deleted=1", args, null, null, null)) {
                            while (cursor.moveToNext()) {
                                localOnlyIds.add(cursor.getInt(0));
                            }
                        }
                        // Tombstones already stored with local_only=1 stay local-only.
                        // localOnlyIds is one set across all batches, which erase reads for each
                        // id.
                        try (Cursor cursor = database.query("forgotten", new String[]{"mid"}, selection + " AND local_only=1", args, null, null, null)) {
                            while (cursor.moveToNext()) {
                                localOnlyIds.add(cursor.getInt(0));
                            }
                        }
                        // Runs inside the same transaction, so either every batch's tombstones and
                        // deletes commit or none do.
                        erase(database, owner, dialog, batchIds, localOnlyIds);
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                // Reached only after the transaction committed, so the memory sets become durable
                // only for tombstones that are on disk.
                finishForget(owner, dialog, ids, localOnlyIds, true);
                AndroidUtilities.runOnUIThread(() -> {
                    if (completed != null) {
                        // Re-checked on the UI thread: if the account switched users or its
                        // history was cleared meanwhile, null is reported instead of the ids.
                        completed.accept(owner(account) == owner && expectedGeneration == generation(owner).get() ? localOnlyIds : null);
                    }
                });
            } catch (Exception e) {
                FileLog.e(e);
                // Failure path: pending marks are released, but a key that was already durably
                // forgotten stays forgotten.
                finishForget(owner, dialog, ids, localOnlyIds, false);
                AndroidUtilities.runOnUIThread(() -> {
                    if (completed != null) {
                        // Partial local-only results are never reported.
                        completed.accept(null);
                    }
                });
            }
        });
    }

    /**
     * Takes back one pending request per key. On success the key becomes a durable tombstone,
     * local-only if its id is in localOnlyIds, and leaves retained. On failure, forgotten drops
     * the key only when this was the last pending request and no durable tombstone exists. For
     * example, with two requests pending, a failure lowers the count from 2 to 1 and keeps the key
     * forgotten. Returning null deletes the map entry.
     */
    private static void finishForget(long owner, long dialog, List<Integer> ids, Set localOnlyIds, boolean durable) {
        for (int id : ids) {
            MessageKey key = new MessageKey(owner, dialog, id);
            pendingForget.compute(key, (k, count) -> {
                int remaining = count == null ? 0 : Math.max(0, count - 1);
                if (durable) {
                    durableForgotten.add(k);
                    if (localOnlyIds.contains(id)) {
                        localOnlyForgotten.add(k);
                    }
                    forgotten.add(k);
                    retained.remove(k);
                } else if (remaining == 0 && !durableForgotten.contains(k)) {
                    forgotten.remove(k);
                }
                return remaining == 0 ? null : remaining;
            });
        }
    }

    /**
     * Builds one placeholder per id; with a count of 3 it yields "owner=? AND dialog=? AND mid
     * IN(?,?,?)".
     */
    private static String messageSelection(int count) {
        return "owner=? AND dialog=? AND mid IN(" + String.join(",", Collections.nCopies(count, "?")) + ")";
    }

    /**
     * The order of the arguments (owner, dialog, then each id) matches the placeholders that
     * messageSelection produces for the same count.
     */
    private static String[] messageArguments(long owner, long dialog, List<Integer> ids) {
        ArrayList<String> args = new ArrayList<>(Arrays.asList("" + owner, "" + dialog));
        for (Integer id : ids) {
            args.add("" + id);
        }
        return args.toArray(new String[0]);
    }

    /**
     * The caller supplies the transaction and keeps each batch at 400 ids or fewer. Tombstones are
     * written before the rows go. INSERT OR IGNORE keeps an existing tombstone's flag and the
     * UPDATE can only raise local_only to 1, so a local-only tombstone never reverts to 0.
     */
    private static void erase(SQLiteDatabase database, long owner, long dialog, List<Integer> ids, Set localOnlyIds) {
        if (ids.isEmpty()) {
            return;
        }
        for (int id : ids) {
            database.execSQL("INSERT OR IGNORE INTO forgotten(owner,dialog,mid,local_only) VALUES(?,?,?,?)", new Object[]{owner, dialog, id, localOnlyIds.contains(id) ? 1 : 0});
            if (localOnlyIds.contains(id)) {
                ContentValues update = new ContentValues();
                update.put("local_only", 1);
                database.update("forgotten", update, "owner=? AND dialog=? AND mid=?", new String[]{"" + owner, "" + dialog, "" + id});
            }
        }
        String selection = messageSelection(ids.size());
        String[] args = messageArguments(owner, dialog, ids);
        database.delete("messages", selection, args);
        // Forgetting a message also removes its logged edits and deletions.
        database.delete("events", selection, args);
    }

    // Only regular, non-self-destructing messages outside secret chats are
    // eligible, and only while history is enabled for the account.
    public static boolean eligible(int account, TLRPC.Message message, long dialog) {
        // The message checks are the same as capture's early returns. Here, though, a zero dialog
        // fails the check, while capture falls back to the message's own dialog id.
        return GhostPrivacy.history(account)
                && owner(account) != 0
                && message instanceof TLRPC.TL_message
                && message.id > 0
                && message.ttl <= 0
                && message.ttl_period <= 0
                && (message.media == null || message.media.ttl_seconds <= 0)
                && !MessageObject.isEphemeralAndNotWelcome(message)
                && dialog != 0
                && !DialogObject.isEncryptedDialog(dialog);
    }

    /**
     * Builds the row on the calling thread, where the user and chat caches are read for the title
     * and sender. The write happens later on the queue.
     */
    public static void capture(int account, TLRPC.Message message, long dialog) {
        if (!GhostPrivacy.history(account)) {
            return;
        }
        if (!(message instanceof TLRPC.TL_message) || message.id <= 0 || message.ttl > 0 || message.ttl_period > 0 || (message.media != null && message.media.ttl_seconds > 0) || MessageObject.isEphemeralAndNotWelcome(message)) {
            return;
        }
        long owner = owner(account);
        // When no dialog is passed, it is derived from the message itself.
        long peer = dialog != 0 ? dialog : MessageObject.getDialogId(message);
        // Tombstones are not loaded until db() first runs, so this early check can miss some; the
        // queued task checks again after opening the database.
        if (owner == 0 || peer == 0 || DialogObject.isEncryptedDialog(peer) || isForgotten(owner, peer, message.id)) {
            return;
        }
        int expectedGeneration = generation(owner).get();
        int messageId = message.id;
        ContentValues values = new ContentValues();
        values.put("owner", owner);
        values.put("dialog", peer);
        values.put("mid", message.id);
        // deleted uses this flag to limit dialog-less deletions to non-channel ids, and restore
        // uses it to choose the peer type.
        values.put("channel", message.peer_id != null && message.peer_id.channel_id != 0 ? 1 : 0);
        values.put("date", message.date);
        values.put("edited", message.edit_date);
        // Text and media are stored as empty strings rather than null, so the equals comparison on
        // the previous row below never sees null for rows written here.
        values.put("text", message.message != null ? message.message : "");
        String media = "";
        // For photo media with no document found, a photo with id 42 gives "Photo #42". A document
        // gives its mime type, file name and id joined by " · " and " #".
        if (message.media != null && !(message.media instanceof TLRPC.TL_messageMediaEmpty)) {
            media = message.media.photo != null ? "Photo" : "Attachment";
            TLRPC.Document document = MessageObject.getDocument(message);
            if (document != null) {
                media = document.mime_type + " · " + FileLoader.getDocumentFileName(document) + " #" + document.id;
            }
            if (message.media.photo != null) {
                media += " #" + message.media.photo.id;
            }
        }
        values.put("media", media);
        // The sender column is left empty when there is no from_id or no cached user for it.
        TLRPC.User sender = message.from_id == null ? null : MessagesController.getInstance(account).getUser(message.from_id.user_id);
        values.put("sender", sender != null ? UserObject.getUserName(sender) : "");
        TLRPC.Chat chat = peer < 0 ? MessagesController.getInstance(account).getChat(-peer) : null;
        TLRPC.User user = peer > 0 ? MessagesController.getInstance(account).getUser(peer) : null;
        // Chats are looked up for negative dialog ids and users for positive ones. When neither is
        // cached, the dialog id itself becomes the title.
        values.put("title", chat != null ? chat.title : user != null ? UserObject.getUserName(user) : Long.toString(peer));
        values.put("captured", System.currentTimeMillis());
        // Full copy of the original object, streamed straight to a byte array.
        try {
            SerializedData data = new SerializedData();
            message.serializeToStream(data);
            values.put("payload", data.toByteArray());
            data.cleanup();
        } catch (Exception e) {
            FileLog.e(e);
        }
        // Stored so that mergePage can select forum-topic rows with SQL alone.
        values.put("topic", MessageObject.getTopicId(account, message, true));
        work(() -> {
            // A clear since the row was built drops the capture.
            if (expectedGeneration != generation(owner).get()) {
                return;
            }
            SQLiteDatabase store = db();
            // GhostStorage can veto the capture, given the stored key and the new edit date.
            if (isForgotten(owner, peer, messageId) || GhostStorage.skipCapture(store, owner, peer, messageId, values.getAsInteger("edited"))) {
                return;
            }
            store.beginTransaction();
            try {
                try (Cursor previous = store.query("messages", null, "owner=? AND dialog=? AND mid=?", new String[]{"" + owner, "" + peer, "" + messageId}, null, null, null)) {
                    if (previous.moveToFirst()) {
                        int previousEdit = previous.getInt(previous.getColumnIndexOrThrow("edited"));
                        // Only a live row whose stored edit date is not newer can be changed. An
                        // older edit, or a row already flagged deleted, returns without writing,
                        // so a re-delivered message never overwrites a kept deleted copy.
                        if (values.getAsInteger("edited") >= previousEdit && previous.getInt(previous.getColumnIndexOrThrow("deleted")) == 0) {
                            // Unchanged content only fills in a missing payload.
                            if (previous.getString(previous.getColumnIndexOrThrow("text")).equals(values.getAsString("text")) && previous.getString(previous.getColumnIndexOrThrow("media")).equals(values.getAsString("media"))) {
                                // The UPDATE writes every column, but the content is unchanged, so
                                // in effect it only adds the payload.
                                if (previous.isNull(previous.getColumnIndexOrThrow("payload")) && values.containsKey("payload")) {
                                    store.update("messages", values, "owner=? AND dialog=? AND mid=?", new String[]{"" + owner, "" + peer, "" + messageId});
                                }
                                store.setTransactionSuccessful();
                                return;
                            }
                            // Logs the previous content before it is replaced, as an edit event.
                            // Changed content that carries no edit date is stored without an
                            // event.
                            if (values.getAsInteger("edited") > 0) {
                                event(store, previous, 1);
                            }
                        } else {
                            // Older versions and rows already marked deleted
                            // are left as they are.
                            store.setTransactionSuccessful();
                            return;
                        }
                    }
                }
                // REPLACE drops the old row and writes a new one, so columns absent from values
                // revert to their defaults: deleted becomes 0, and payload becomes null when
                // serialization failed.
                store.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                store.setTransactionSuccessful();
            } finally {
                store.endTransaction();
            }
            prune(store);
        });
    }

    /**
     * Copies the identity, message date, content, title and sender of the row under the cursor
     * into a new event. The cursor must be positioned on a row, and captured records when the
     * event was logged.
     */
    private static void event(SQLiteDatabase store, Cursor previous, int kind) {
        ContentValues event = new ContentValues();
        for (String column : new String[]{"owner", "dialog", "mid", "date"}) event.put(column, previous.getLong(previous.getColumnIndexOrThrow(column)));
        for (String column : new String[]{"text", "media", "title", "sender"}) event.put(column, previous.getString(previous.getColumnIndexOrThrow(column)));
        event.put("kind", kind);
        event.put("captured", System.currentTimeMillis());
        store.insertOrThrow("events", null, event);
    }

    /**
     * ids lists deleted message ids; null means every id up to topAllLimit. A zero dialog means
     * ids from the shared non-channel id space. Rows in Saved Messages are erased as tombstones,
     * and rows in other chats are flagged deleted with one deletion event each.
     */
    public static void deleted(int account, long dialog, ArrayList ids, int topAllLimit) {
        long owner = owner(account);
        if (owner == 0) return;
        int expectedGeneration = generation(owner).get();
        // The ids are copied so the caller can reuse its list while the work waits on the queue.
        ArrayList deletedIds = ids == null ? null : new ArrayList<>(ids);
        work(() -> {
            if (expectedGeneration != generation(owner).get()) {
                return;
            }
            SQLiteDatabase store = db();
            store.beginTransaction();
            ArrayList<Integer> savedMessageIds = new ArrayList<>();
            HashSet<Integer> savedOnlyIds = new HashSet<>();
            try {
                // A zero dialog may include Saved Messages ids, so the erase also runs in that
                // case.
                if (dialog == 0 || dialog == owner) {
                    savedMessageIds = eraseSavedDeletion(store, owner, deletedIds, topAllLimit, savedOnlyIds);
                }
                // Saved Messages deletions were erased above and are not
                // marked here.
                int count = GhostPrivacy.history(account) && dialog != owner ? (deletedIds == null ? 1 : deletedIds.size()) : 0;
                for (int start = 0; start < count; start += 400) {
                    ArrayList<String> parameters = new ArrayList<>();
                    parameters.add("" + owner);
                    String selection;
                    if (dialog != 0) {
                        // deleted=0 keeps rows that are already flagged from being logged twice.
                        // Saved Messages rows and tombstoned rows are excluded.
                        selection = "owner=? AND deleted=0 AND dialog<>owner AND NOT EXISTS(SELECT 1 FROM forgotten f WHERE f.owner=messages.owner AND f.dialog=messages.dialog AND f.mid=messages.mid)" + " AND dialog=?";
                        parameters.add("" + dialog);
                    } else {
                        // Without a dialog the ids belong to the shared
                        // non-channel id space.
                        selection = "owner=? AND deleted=0 AND dialog<>owner AND NOT EXISTS(SELECT 1 FROM forgotten f WHERE f.owner=messages.owner AND f.dialog=messages.dialog AND f.mid=messages.mid)" + " AND channel=0";
                    }
                    String deletedRange;
                    // Range mode appends a single upper bound, and the outer loop runs once.
                    if (deletedIds == null) {
                        deletedRange = selection + " AND mid<=?";
                        parameters.add("" + topAllLimit);
                    } else {
                        // The last batch takes only the remainder, so with 950 ids and a start of
                        // 800 its size is 150.
                        int size = Math.min(400, count - start);
                        deletedRange = selection + " AND mid IN(" + String.join(",", Collections.nCopies(size, "?")) + ")";
                        for (int i = start; i < start + size; i++) parameters.add("" + deletedIds.get(i));
                    }
                    String[] deletedArgs = parameters.toArray(new String[0]);
                    // The events are read and logged with the same selection and arguments that
                    // the flag update uses next. Because of that, each row that gets flipped has
                    // exactly one kind 2 event.
                    try (Cursor deletedRows = store.query("messages", null, deletedRange, deletedArgs, null, null, null)) {
                        while (deletedRows.moveToNext()) event(store, deletedRows, 2);
                    }
                    ContentValues marker = new ContentValues();
                    // Rows are only flagged as deleted; the stored copy is kept.
                    marker.put("deleted", 1);
                    store.update("messages", marker, deletedRange, deletedArgs);
                }
                store.setTransactionSuccessful();
            } finally {
                store.endTransaction();
            }
            // Record the erased Saved Messages ids as durable tombstones.
            for (Integer id : savedMessageIds) {
                MessageKey key = new MessageKey(owner, owner, id);
                durableForgotten.add(key);
                if (savedOnlyIds.contains(id)) {
                    localOnlyForgotten.add(key);
                }
                forgotten.add(key);
                retained.remove(key);
            }
            prune(store);
        });
    }

    /**
     * Collects the Saved Messages ids to erase, decides which ones are local-only, and erases them
     * in batches of 400 inside the caller's transaction. It returns the ids so the caller can
     * mirror the tombstones in memory after the commit.
     */
    private static ArrayList<Integer> eraseSavedDeletion(SQLiteDatabase store, long owner, ArrayList ids, int topAllLimit, HashSet<Integer> localOnlyIds) {
        ArrayList<Integer> messageIds = new ArrayList<>();
        if (ids != null) {
            // Duplicates, nulls and non-positive ids are dropped, and the first-seen order is
            // kept.
            for (Integer id : new LinkedHashSet<Integer>(ids)) if (id != null && id > 0) messageIds.add(id);
        } else if (topAllLimit > 0) {
            // Without ids, every stored Saved Messages id up to the limit is erased.
            try (Cursor cursor = store.rawQuery("SELECT mid FROM messages WHERE owner=? AND dialog=? AND mid>0 AND mid<=? UNION SELECT mid FROM events WHERE owner=? AND dialog=? AND mid>0 AND mid<=?", new String[]{"" + owner, "" + owner, "" + topAllLimit, "" + owner, "" + owner, "" + topAllLimit})) {
                while (cursor.moveToNext()) messageIds.add(cursor.getInt(0));
            }
        }
        for (Integer id : messageIds) {
            MessageKey key = new MessageKey(owner, owner, id);
            // Ids not yet durably forgotten, or already local-only, stay local-only.
            if (!durableForgotten.contains(key) || localOnlyForgotten.contains(key)) localOnlyIds.add(id);
        }
        for (int start = 0; start < messageIds.size(); start += 400) erase(store, owner, owner, messageIds.subList(start, Math.min(messageIds.size(), start + 400)), localOnlyIds);
        return messageIds;
    }

    // Splices stored deleted messages back into a loaded chat page. The page
    // is copied, merged on the history queue and handed to `done` on the UI
    // thread.
    public static void mergeDeleted(int account, long topic, Object[] result, Consumer done) {
        // result[0] must hold the dialog id as a Long, and result[2] a list of MessageObject.
        long owner = owner(account);
        long dialog = (Long) result[0];
        int expectedGeneration = generation(owner).get();
        // The array and list are copied, so the caller's page is never changed off the UI thread;
        // the MessageObject instances themselves are shared.
        Object[] work = result.clone();
        ArrayList messages = new ArrayList((ArrayList) result[2]);
        work[2] = messages;
        queue.postRunnable(() -> {
            try {
                // For a missing owner or an encrypted dialog, nothing is merged, but done still
                // receives the copied page.
                if (owner != 0 && !DialogObject.isEncryptedDialog(dialog)) {
                    prune(db());
                    mergePage(account, owner, dialog, topic, work, messages);
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
            // Posted whether or not merging threw, so done is called exactly once.
            AndroidUtilities.runOnUIThread(() -> {
                // If the account or its history changed meanwhile, return the
                // page without any stored deleted messages.
                if (owner(account) != owner || generation(owner).get() != expectedGeneration) {
                    // The fallback keeps only messages that are neither kept deleted copies nor
                    // forgotten, and it reuses the caller's other array slots.
                    Object[] fallback = result.clone();
                    ArrayList visibleOnly = new ArrayList();
                    for (Object message : messages) {
                        if (!((MessageObject) message).ghostDeleted && !isForgotten(owner, dialog, ((MessageObject) message).getId())) {
                            visibleOnly.add(message);
                        }
                    }
                    fallback[2] = visibleOnly;
                    done.accept(fallback);
                    return;
                }
                // Filtered again on the UI thread because a forget may have started while the
                // merge ran on the queue.
                filterErased(owner, dialog, (ArrayList) work[2]);
                done.accept(work);
            });
        });
    }

    /**
     * Removes, in place, any message that is forgotten, plus any deleted copy that sits in Saved
     * Messages or that GhostStorage reports as expired for its owner.
     */
    private static void filterErased(long owner, long dialog, ArrayList messages) {
        messages.removeIf(message -> {
            MessageObject object = (MessageObject) message;
            return isForgotten(owner, dialog, object.getId()) || (object.ghostDeleted && (dialog == owner || GhostStorage.expiredOwner(owner, dialog, object.getId())));
        });
    }

    /**
     * Works out the id range the loaded page covers from the load type in result[8] and the start
     * id in result[12]. It reads deleted rows in that range, replaces or inserts them by id, then
     * trims the merged list back to the page size and updates result[1], result[2] and result[9].
     */
    private static void mergePage(int account, long owner, long dialog, long topic, Object[] result, ArrayList messages) {
        filterErased(owner, dialog, messages);
        result[2] = messages;
        // The page size is at least 1 and never smaller than the number of loaded messages.
        int pageSize = Math.max(1, Math.max((Integer) result[1], messages.size()));
        int loadType = (Integer) result[8];
        int first = (Integer) result[12];
        boolean newer = loadType == 1;
        boolean around = loadType == 3 || loadType == 4 || (loadType == 2 && first > 0);
        // Loaded messages keyed by id; ids <= 0 are kept aside and prepended.
        java.util.TreeMap byId = new java.util.TreeMap();
        ArrayList extra = new ArrayList();
        int oldest = Integer.MAX_VALUE;
        int newest = 0;
        for (Object object : messages) {
            int id = ((MessageObject) object).getId();
            if (id <= 0) {
                extra.add(object);
                continue;
            }
            oldest = Math.min(oldest, id);
            newest = Math.max(newest, id);
            byId.put(id, object);
        }
        // server is true when result[9] is false and the loaded page filled the count in
        // result[1]. Only then do the loaded ids bound the range on the side away from the start
        // id.
        boolean server = !(Boolean) result[9] && messages.size() >= (Integer) result[1];
        long min = Integer.MAX_VALUE;
        long max = Integer.MAX_VALUE;
        if (around) {
            // Around a message, only the loaded id range is filled.
            min = newest > 0 ? oldest : 0;
            max = newest > 0 ? newest : Integer.MAX_VALUE;
        } else if (newer) {
            // A newer load starting after id 50 reads from 51. It is open-ended unless the loaded
            // page was full, in which case it stops at the newest loaded id.
            min = Math.max(1, first + 1);
            max = !server || newest <= 0 ? Integer.MAX_VALUE : newest;
        } else {
            // An older load reads below the start id, or without a ceiling when first is 0. It
            // stops at the oldest loaded id only when the page was full.
            max = first > 0 ? first - 1 : Integer.MAX_VALUE;
            min = !server || newest <= 0 ? 0 : oldest;
        }
        ArrayList<String> params = new ArrayList<>(Arrays.asList("" + owner, "" + dialog, "" + min, "" + max));
        String selection = "owner=? AND dialog=? AND dialog<>owner AND deleted=1 AND mid>=? AND mid<=? AND NOT EXISTS(SELECT 1 FROM forgotten f WHERE f.owner=messages.owner AND f.dialog=messages.dialog AND f.mid=messages.mid)";
        if (topic != 0) {
            // In a topic, rows tagged with the topic are included, plus the row whose mid equals
            // the topic id.
            selection += " AND (topic=? OR mid=?)";
            params.add("" + topic);
            params.add("" + topic);
        }
        ArrayList entries = new ArrayList();
        // An around load centers on first, or on the newest loaded id when first is 0.
        int center = first > 0 ? first : newest;
        if (around) {
            // Read up to a page on each side of the center.
            // Up to pageSize + 1 rows are read on each side, and the center itself falls on the
            // lower side.
            queryDeleted(selection + " AND mid<=?", params, center, "mid DESC", pageSize + 1, owner, entries);
            queryDeleted(selection + " AND mid>?", params, center, "mid ASC", pageSize + 1, owner, entries);
        } else {
            // Read one page in the load direction.
            queryDeleted(selection, params, null, newer ? "mid ASC" : "mid DESC", pageSize + 1, owner, entries);
        }
        if (entries.isEmpty()) {
            return;
        }
        for (Object entry : entries) {
            TLRPC.Message message = (TLRPC.Message) entry;
            // The SQL only excludes committed tombstones, so this also skips erases that are still
            // pending in memory.
            if (isForgotten(owner, dialog, message.id)) {
                continue;
            }
            MessageObject object = new MessageObject(account, message, true, true);
            object.ghostDeleted = true;
            // Marked as on screen, so a later forget reports this id as local-only.
            retained.add(new MessageKey(owner, dialog, message.id));
            // A stored deleted copy replaces a loaded entry with the same id.
            byId.put(message.id, object);
        }
        // descendingMap puts the newest id first.
        ArrayList merged = new ArrayList(byId.descendingMap().values());
        boolean trimmed = merged.size() > pageSize;
        if (trimmed) {
            if (newer) {
                // Newer loads keep the oldest pageSize entries, those nearest the start id.
                merged = new ArrayList(merged.subList(merged.size() - pageSize, merged.size()));
            } else if (around) {
                int pivot = 0;
                while (pivot < merged.size() && ((MessageObject) merged.get(pivot)).getId() > center) pivot++;
                // This centers a window on the first id not above the query's center. With 10
                // entries, a page size of 4 and a pivot of 5, the window starts at 3 and covers
                // indices 3 to 6.
                int start = Math.max(0, Math.min(merged.size() - pageSize, pivot - pageSize / 2));
                merged = new ArrayList(merged.subList(start, start + pageSize));
            } else {
                // Older loads keep the newest pageSize entries, those nearest the start id.
                merged = new ArrayList(merged.subList(0, pageSize));
            }
            result[9] = false;
        }
        // Entries with ids of 0 or less go back in front, and they are counted in result[1].
        merged.addAll(0, extra);
        result[2] = merged;
        if (trimmed || server) result[1] = merged.size();
    }

    /**
     * base is copied so each call can append its own cursor value. A row that fails to restore is
     * logged and skipped, and the other rows are still returned.
     */
    private static void queryDeleted(String selection, ArrayList<String> base, Integer cursor, String order, int limit, long owner, ArrayList output) {
        ArrayList<String> args = new ArrayList<>(base);
        if (cursor != null) args.add("" + cursor);
        try (Cursor row = db().query("messages", null, selection, args.toArray(new String[0]), null, null, order, "" + limit)) {
            while (row.moveToNext()) try { output.add(restore(row, owner)); } catch (Exception e) { FileLog.e(e); }
        }
    }

    /**
     * A stored payload is deserialized back into the exact message, reading the constructor id
     * first. Without one, a plain TL_message is rebuilt from the columns.
     */
    private static TLRPC.Message restore(Cursor cursor, long owner) {
        byte[] payload = cursor.getBlob(cursor.getColumnIndexOrThrow("payload"));
        long dialog = cursor.getLong(cursor.getColumnIndexOrThrow("dialog"));
        TLRPC.Message message;
        if (payload != null) {
            SerializedData data = new SerializedData(payload);
            try {
                message = TLRPC.Message.TLdeserialize(data, data.readInt32(true), true);
                message.readAttachPath(data, owner);
            } finally {
                data.cleanup();
            }
        } else {
            // Rows without a payload: rebuild a plain text message.
            message = new TLRPC.TL_message();
            message.id = cursor.getInt(cursor.getColumnIndexOrThrow("mid"));
            message.date = cursor.getInt(cursor.getColumnIndexOrThrow("date"));
            message.message = cursor.getString(cursor.getColumnIndexOrThrow("text"));
            String sender = cursor.getString(cursor.getColumnIndexOrThrow("sender"));
            if (sender != null && !sender.isEmpty()) {
                // With sender "X", text "hi" and media "Photo #42", the rebuilt text is
                // "X\nhi\n[Photo #42]".
                message.message = sender + "\n" + message.message;
            }
            String media = cursor.getString(cursor.getColumnIndexOrThrow("media"));
            if (media != null && !media.isEmpty()) {
                message.message = message.message + "\n[" + media + "]";
            }
            if (dialog > 0) {
                message.peer_id = new TLRPC.TL_peerUser();
                message.peer_id.user_id = dialog;
            } else if (cursor.getInt(cursor.getColumnIndexOrThrow("channel")) != 0) {
                message.peer_id = new TLRPC.TL_peerChannel();
                message.peer_id.channel_id = -dialog;
            } else {
                message.peer_id = new TLRPC.TL_peerChat();
                message.peer_id.chat_id = -dialog;
            }
            message.media = new TLRPC.TL_messageMediaEmpty();
        }
        // Restored messages are always shown as read.
        message.dialog_id = dialog;
        message.unread = false;
        message.media_unread = false;
        return message;
    }

    // Keeps a message that is being removed on screen as deleted. Returns
    // true when the message stays visible.
    public static boolean retainVisible(MessageObject message) {
        // In Saved Messages the message is forgotten; a message that is forgotten or expired is
        // not kept; an existing kept copy stays; and an eligible live message is captured and
        // flagged deleted.
        if (message == null) return false;
        long owner = owner(message.currentAccount);
        long dialog = message.getDialogId();
        if (dialog == owner && owner != 0) {
            // In Saved Messages a removed message is forgotten instead of kept.
            forgetByUser(message.currentAccount, dialog, new ArrayList<>(Collections.singletonList(message.getId())), null);
            return false;
        }
        // A message that is forgotten or reported expired is let go.
        if (isForgotten(owner, dialog, message.getId()) || GhostStorage.expiredOwner(owner, dialog, message.getId())) {
            return false;
        }
        // A copy that is already kept only needs to be marked as on screen again.
        if (message.ghostDeleted) {
            retained.add(new MessageKey(owner, dialog, message.getId()));
            message.deleted = false;
            message.forceUpdate = true;
            return true;
        }
        // Scheduled messages and ineligible messages are not kept.
        if (!message.scheduled && eligible(message.currentAccount, message.messageOwner, dialog)) {
            if (!message.ghostDeleted) {
                // Store the message and mark it deleted before keeping it.
                capture(message.currentAccount, message.messageOwner, message.getDialogId());
                deleted(message.currentAccount, message.getDialogId(), new ArrayList<>(Collections.singletonList(message.getId())), 0);
            }
            message.ghostDeleted = true;
            retained.add(new MessageKey(owner, dialog, message.getId()));
            message.deleted = false;
            message.forceUpdate = true;
            return true;
        }
        return false;
    }

    /**
     * Receives the entries on the UI thread; the list is empty when the account or its history
     * changed, and null when the query failed.
     */
    public interface Result { void run(ArrayList entries); }

    // Reads up to 100 logged events with a row id below `before`, optionally
    // for one dialog, filtered like merged pages.
    public static void read(int account, long dialog, long before, Result done) {
        long owner = owner(account);
        int expectedGeneration = generation(owner).get();
        queue.postRunnable(() -> {
            ArrayList<Entry> entries = new ArrayList<>();
            try {
                prune(db());
                // For the next page, pass the smallest row value returned.
                String selection = "owner=? AND id<?" + (dialog != 0 ? " AND dialog=?" : "");
                String[] args = dialog == 0 ? new String[]{"" + owner, "" + before} : new String[]{"" + owner, "" + before, "" + dialog};
                try (Cursor cursor = db().query("events", null, selection, args, null, null, "id DESC", "100")) {
                    while (cursor.moveToNext()) {
                        Entry entry = new Entry();
                        // The column positions follow the CREATE TABLE order of events: id, owner,
                        // dialog, mid, kind, date, text, media, title, sender, captured. Position
                        // 1, the owner, is not read.
                        entry.row = cursor.getLong(0);
                        entry.dialog = cursor.getLong(2);
                        entry.message = cursor.getInt(3);
                        entry.kind = cursor.getInt(4);
                        entry.date = cursor.getInt(5);
                        entry.text = cursor.getString(6);
                        entry.media = cursor.getString(7);
                        entry.title = cursor.getString(8);
                        entry.sender = cursor.getString(9);
                        entry.captured = cursor.getLong(10);
                        entries.add(entry);
                    }
                }
            } catch (Exception e) {
                FileLog.e(e);
                AndroidUtilities.runOnUIThread(() -> done.run(null));
                return;
            }
            AndroidUtilities.runOnUIThread(() -> {
                // A stale result gives an empty list rather than null, since nothing failed.
                if (owner(account) != owner || generation(owner).get() != expectedGeneration) {
                    done.run(new ArrayList());
                    return;
                }
                // Runs on the UI thread with the memory sets, so forgets that finished during the
                // query are also removed.
                entries.removeIf(entry -> isForgotten(owner, entry.dialog, entry.message) || GhostStorage.expiredOwner(owner, entry.dialog, entry.message));
                done.run(entries);
            });
        });
    }

    /**
     * A normal clear keeps the tombstones.
     */
    public static void clear(int account, Runnable done) {
        clear(account, done, false);
    }

    // On logout the account's tombstones and storage records are removed too.
    public static void clearForLogout(int account) {
        clear(account, null, true);
    }

    private static void clear(int account, Runnable done, boolean forLogout) {
        long owner = owner(account);
        // Invalidate pending work for this owner at once; tombstones are
        // dropped only after the erase has succeeded.
        generation(owner).incrementAndGet();
        retained.removeIf(key -> key.owner == owner);
        work(() -> {
            // db() returns the same cached instance each time, so all these statements share one
            // transaction.
            db().beginTransaction();
            try {
                db().delete("events", "owner=?", new String[]{"" + owner});
                db().delete("messages", "owner=?", new String[]{"" + owner});
                if (forLogout) {
                    // An ordinary clear keeps the tombstones so forgotten
                    // messages stay out of the store.
                    db().delete("forgotten", "owner=?", new String[]{"" + owner});
                    // Logout also removes GhostStorage's records for the owner inside the same
                    // transaction.
                    GhostStorage.logout(db(), owner);
                }
                db().setTransactionSuccessful();
            } finally {
                db().endTransaction();
            }
            // The memory tombstones are cleared only after the commit, so a failed erase leaves
            // them in place.
            if (forLogout) {
                forgotten.removeIf(key -> key.owner == owner);
                durableForgotten.removeIf(key -> key.owner == owner);
                localOnlyForgotten.removeIf(key -> key.owner == owner);
                pendingForget.keySet().removeIf(key -> key.owner == owner);
                retained.removeIf(key -> key.owner == owner);
            }
            // Truncate the write-ahead log so the erased rows leave it as well.
            try (Cursor cursor = db().rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)) {
                cursor.moveToFirst();
            }
            AndroidUtilities.runOnUIThread(() -> {
                // The notification is sent only if the account still belongs to the same user. If
                // the erase throws, work logs it and neither the notification nor done runs.
                if (owner(account) == owner) {
                    NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.ghostHistoryCleared);
                }
                if (done != null) done.run();
            });
        });
    }

    // Stored history is currently kept without limit.
    private static void prune(SQLiteDatabase store) {
    }

    /**
     * Value key for the concurrent sets and map: equals and hashCode both use owner, dialog and
     * message, so a newly built key matches a stored one.
     */
    static final class MessageKey {
        final long owner;
        final long dialog;
        final int message;

        MessageKey(long owner, long dialog, int message) {
            this.owner = owner;
            this.dialog = dialog;
            this.message = message;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof MessageKey)) {
                return false;
            }
            MessageKey key = (MessageKey) other;
            return owner == key.owner && dialog == key.dialog && message == key.message;
        }

        @Override
        public int hashCode() {
            return Objects.hash(owner, dialog, message);
        }
    }
}
