/*
 * Exercises GhostHistory against the tables it writes (messages, events, forgotten and
 * storage_files) for account 0. Helpers inherited from Host sign in, build messages, query the
 * database and wait with settle() before each check. The tests cover which messages are captured,
 * how edits and deletions are logged or erased, and how deleted messages are spliced back into a
 * loaded page. They also cover how forgetting and clearing drop stored and queued work, and how
 * GhostHistoryActivity shows the log.
 */
package org.elrarix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;

public class GhostHistoryTest extends Host {
    /**
     * Inclusive at both ends and mutable: ids(3, 3) is [3], and ids(1, 450) holds 450 ids.
     */
    static ArrayList<Integer> ids(int from, int to) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int id = from; id <= to; id++) ids.add(id);
        return ids;
    }

    static MessageObject object(int id, TLRPC.Peer peer) {
        return new MessageObject(0, message(id, peer, "m" + id), true, true);
    }

    /** A page of a group as the host loads it: older messages, newest first. */
    static ArrayList<MessageObject> merge(long topic, long group, int count, boolean end, int type, int... ids) {
        // Only the slots filled here are set: 0 the dialog id, negative for a group; 1 the count
        // asked for; 2 the messages; 8 the load type; 9 whether the page reached the end; 12 zero.
        // The other slots stay null.
        Object[] page = new Object[13];
        ArrayList<MessageObject> messages = new ArrayList<>();
        for (int id : ids) messages.add(object(id, chat(group)));
        page[0] = -group;
        page[1] = count;
        page[2] = messages;
        page[8] = type;
        page[9] = end;
        page[12] = 0;
        Object[][] merged = new Object[1][];
        // The callback stores the merged array, and settle() lets the merge finish before slot 2
        // of the result is read.
        GhostHistory.mergeDeleted(0, topic, page, result -> merged[0] = (Object[]) result);
        settle();
        @SuppressWarnings("unchecked") ArrayList<MessageObject> result = (ArrayList<MessageObject>) merged[0][2];
        return result;
    }

    static List<Integer> idsOf(List<MessageObject> messages) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (MessageObject message : messages) ids.add(message.getId());
        return ids;
    }

    @Test
    public void captureStoresRegularMessagesAndLogsEdits() {
        long owner = signIn(0);
        // Group, private and channel messages are all stored, giving 3 rows for three ids. The
        // edit of id 1 replaces its row's text and logs the old text 'group' as a kind 1 event.
        GhostHistory.capture(0, message(1, chat(7), "group"), 0);
        GhostHistory.capture(0, message(2, user(555), "private"), 0);
        GhostHistory.capture(0, message(3, channel(8), "post"), 0);
        TLRPC.TL_message edit = message(1, chat(7), "group edited");
        edit.edit_date = 5;
        GhostHistory.capture(0, edit, 0);
        // Three messages are each refused by eligible and leave no row when captured: a timed
        // message, a photo with a self-destruct timer, and a message whose peer id has bit 62 set.
        TLRPC.TL_message ttl = message(4, chat(7), "ttl");
        ttl.ttl_period = 60;
        TLRPC.TL_message destructing = message(5, chat(7), "photo");
        destructing.media = new TLRPC.TL_messageMediaPhoto();
        destructing.media.ttl_seconds = 10;
        TLRPC.TL_message secret = message(6, user((1L << 62) | 9), "secret");
        for (TLRPC.TL_message refused : Arrays.asList(ttl, destructing, secret)) {
            assertFalse(GhostHistory.eligible(0, refused, MessageObject.getDialogId(refused)));
            GhostHistory.capture(0, refused, 0);
        }
        // Group 7 is dialog -7 here, the same negative id the counts below use.
        assertTrue(GhostHistory.eligible(0, edit, -7));
        settle();
        assertEquals(3, count("SELECT COUNT(*) FROM messages WHERE owner=?", owner));
        assertEquals(1, count("SELECT COUNT(*) FROM messages WHERE owner=? AND mid=1 AND text='group edited'", owner));
        assertEquals(1, count("SELECT COUNT(*) FROM events WHERE owner=? AND kind=1 AND text='group'", owner));
    }

    @Test
    public void deletionsMarkLogOrErase() {
        long owner = signIn(0);
        for (TLRPC.TL_message message : Arrays.asList(message(1, chat(7), "a"), message(3, chat(7), "b"), message(3, channel(8), "c"), message(4, user(owner), "saved")))
            GhostHistory.capture(0, message, 0);
        // Dialog 0 reaches id 3 of group 7 but not the channel post with the same id, which stays
        // unmarked. A deletion in the owner's own chat erases the row and records it in forgotten
        // instead.
        GhostHistory.deleted(0, -7, ids(1, 1), 0);
        GhostHistory.deleted(0, 0, ids(3, 3), 0);
        GhostHistory.deleted(0, owner, ids(4, 4), 0);
        settle();
        assertEquals(2, count("SELECT COUNT(*) FROM messages WHERE owner=? AND dialog=-7 AND deleted=1", owner));
        assertEquals(2, count("SELECT COUNT(*) FROM events WHERE owner=? AND dialog=-7 AND kind=2", owner));
        assertEquals(0, count("SELECT COUNT(*) FROM messages WHERE owner=? AND dialog=-8 AND deleted=1", owner));
        assertEquals(0, count("SELECT COUNT(*) FROM messages WHERE owner=? AND dialog=?", owner, owner));
        assertEquals(1, count("SELECT COUNT(*) FROM forgotten WHERE owner=? AND dialog=? AND mid=4", owner, owner));
    }

    @Test
    public void mergeSplicesDeletedIntoThePage() {
        signIn(0);
        for (int id = 1; id <= 6; id++) GhostHistory.capture(0, message(id, chat(7), "m" + id), 0);
        GhostHistory.deleted(0, -7, new ArrayList<>(List.of(2, 5)), 0);
        settle();
        // Ids 1 to 6 are stored, with 2 and 5 deleted. The page 6, 4, 3 asks for 3 messages, so 5
        // is spliced in between 6 and 4 and 3 falls off the end, giving 6, 5, 4.
        ArrayList<MessageObject> page = merge(0, 7, 3, false, 0, 6, 4, 3);
        assertEquals(List.of(6, 5, 4), idsOf(page));
        // Only the spliced message carries ghostDeleted; 6 came from the page itself.
        assertTrue(page.get(1).ghostDeleted);
        assertFalse(page.get(0).ghostDeleted);
        // An around load (type 3) without a first id centers on the newest loaded id.
        assertEquals(List.of(6, 5, 3), idsOf(merge(0, 7, 3, false, 3, 6, 3, 1)));
    }

    @Test
    public void topicPageGetsOnlyItsRows() {
        signIn(0);
        TLRPC.TL_message inTopic = message(11, chat(7), "in topic");
        inTopic.reply_to = new TLRPC.TL_messageReplyHeader();
        inTopic.reply_to.forum_topic = true;
        // The reply header puts id 11 in topic 10. Id 12 has no header.
        inTopic.reply_to.reply_to_top_id = 10;
        GhostHistory.capture(0, inTopic, 0);
        GhostHistory.capture(0, message(12, chat(7), "general"), 0);
        GhostHistory.deleted(0, -7, ids(11, 12), 0);
        settle();
        // Topic 10 gets only 11 on top of its page [10], while topic 0 takes every deleted row of
        // the group, 12 and 11.
        assertEquals(List.of(11, 10), idsOf(merge(10, 7, 20, true, 0, 10)));
        assertEquals(List.of(12, 11, 10), idsOf(merge(0, 7, 20, true, 0, 10)));
    }

    @Test
    public void rowWithoutPayloadIsRebuilt() {
        long owner = signIn(0);
        // Written straight into messages with no payload column, so the merge must build the
        // message from the other columns.
        sql("INSERT INTO messages(owner,dialog,mid,channel,date,edited,text,media,title,sender,captured,deleted) VALUES(?,-7,3,0,5,0,'hello','Photo','Group','Bob',1,1)", owner);
        // Index 1 because the restored message 3 sits below page entry 4.
        MessageObject restored = merge(0, 7, 20, true, 0, 4).get(1);
        // Sender, text and media are joined by line breaks, with the media in brackets. The peer
        // comes from dialog -7 as chat 7.
        assertEquals("Bob\nhello\n[Photo]", restored.messageOwner.message);
        assertEquals(7, restored.messageOwner.peer_id.chat_id);
        assertTrue(restored.ghostDeleted);
    }

    @Test
    public void retainVisibleKeepsRemovedMessages() {
        long owner = signIn(0);
        MessageObject removed = object(1, chat(7));
        // A group message removed from view is kept: retainVisible answers true, sets ghostDeleted
        // and leaves deleted false. It also stores the message as deleted with a kind 2 event.
        assertTrue(GhostHistory.retainVisible(removed));
        assertTrue(removed.ghostDeleted);
        assertFalse(removed.deleted);
        settle();
        assertEquals(1, count("SELECT COUNT(*) FROM messages WHERE owner=? AND mid=1 AND deleted=1", owner));
        assertEquals(1, count("SELECT COUNT(*) FROM events WHERE owner=? AND mid=1 AND kind=2", owner));
        // In the owner's own chat it answers false, and the id goes to forgotten.
        assertFalse(GhostHistory.retainVisible(object(2, user(owner))));
        settle();
        assertEquals(1, count("SELECT COUNT(*) FROM forgotten WHERE owner=? AND mid=2", owner));
    }

    @Test
    public void forgetByUserErasesAndReportsLocalOnly() {
        long owner = signIn(0);
        GhostHistory.capture(0, message(1, chat(7), "a"), 0);
        GhostHistory.capture(0, message(2, chat(7), "b"), 0);
        GhostHistory.deleted(0, -7, ids(2, 2), 0);
        // A capture still queued behind a forget of the same message is dropped.
        settle();
        Object[] reported = new Object[2];
        // The first forget reports only id 2, the one stored as deleted. The second, with dialog
        // 0, reports an empty set because id 1 is already gone.
        GhostHistory.forgetByUser(0, -7, ids(1, 2), result -> reported[0] = result);
        GhostHistory.forgetByUser(0, 0, ids(1, 1), result -> reported[1] = result);
        settle();
        assertEquals(Set.of(2), reported[0]);
        assertEquals(Set.of(), reported[1]);
        // Capturing id 1 again after the forget stores nothing in either messages or events.
        GhostHistory.capture(0, message(1, chat(7), "a"), 0);
        settle();
        assertEquals(0, count("SELECT (SELECT COUNT(*) FROM messages WHERE owner=?)+(SELECT COUNT(*) FROM events WHERE owner=?)", owner, owner));
    }

    @Test
    public void batchesPastFourHundredIds() {
        long owner = signIn(0);
        // 450 ids, more than 400, go through deleted and forgetByUser in one call each. All of
        // them are marked, then erased and recorded as local only; forgetByUser also accepts a
        // null callback.
        for (int id = 1; id <= 450; id++) GhostHistory.capture(0, message(id, chat(7), "m"), 0);
        GhostHistory.deleted(0, -7, ids(1, 450), 0);
        settle();
        assertEquals(450, count("SELECT COUNT(*) FROM messages WHERE owner=? AND deleted=1", owner));
        GhostHistory.forgetByUser(0, -7, ids(1, 450), null);
        settle();
        assertEquals(0, count("SELECT COUNT(*) FROM messages WHERE owner=?", owner));
        assertEquals(450, count("SELECT COUNT(*) FROM forgotten WHERE owner=? AND local_only=1", owner));
    }

    @Test
    public void clearDropsPendingWork() {
        long owner = signIn(0);
        // Starts as a string so that assertNull proves the callback ran with null rather than
        // never running.
        Object[] reported = {"none"};
        CountDownLatch hold = hold();
        // The forget and the clear are both requested before the latch from hold() is counted
        // down.
        GhostHistory.forgetByUser(0, -7, ids(1, 1), result -> reported[0] = result);
        GhostHistory.clear(0, null);
        hold.countDown();
        settle();
        assertNull(reported[0]);
        // Id 1 can be captured again, so no forget of it remains in effect after the clear.
        GhostHistory.capture(0, message(1, chat(7), "again"), 0);
        settle();
        assertEquals(1, count("SELECT COUNT(*) FROM messages WHERE owner=?", owner));
    }

    @Test
    public void logScreenListsEditsAndDeletionsInPages() {
        signIn(0);
        // group() gives chats 7 and 8 the titles that the log rows show.
        group(7, "Alpha");
        group(8, "Beta");
        GhostHistory.capture(0, message(1, chat(7), "before"), 0);
        TLRPC.TL_message edit = message(1, chat(7), "after");
        edit.edit_date = 9;
        GhostHistory.capture(0, edit, 0);
        GhostHistory.capture(0, message(2, chat(8), "gone"), 0);
        GhostHistory.deleted(0, -8, ids(2, 2), 0);
        LaunchActivity activity = start();
        activity.presentFragment(new GhostHistoryActivity(0, 0));
        settle();
        String all = String.join("|", texts(screen(activity)));
        // The texts are joined with '|'. Beta's deletion comes before Alpha's edit, newest first,
        // and the log ends with the old text 'before'.
        assertTrue(all, all.contains("|Beta\nDeleted · ") && all.contains("\ngone|Alpha\nEdited · ") && all.endsWith("\nbefore"));
        activity.presentFragment(new GhostHistoryActivity(0, -7));
        settle();
        all = String.join("|", texts(screen(activity)));
        assertTrue(all, all.contains("Alpha") && !all.contains("Beta"));
        // 101 deletions in chat 9: the first page shows 100 of them and the 'Load more' row. After
        // the tap, that row is replaced by the single remaining entry, so the count stays 103 and
        // no new 'Load more' appears.
        for (int id = 1; id <= 101; id++) GhostHistory.capture(0, message(id, chat(9), "m"), 0);
        GhostHistory.deleted(0, -9, ids(1, 101), 0);
        activity.presentFragment(new GhostHistoryActivity(0, -9));
        settle();
        assertEquals(103, texts(screen(activity)).size());
        tap(screen(activity), "Load more");
        assertEquals(103, texts(screen(activity)).size());
        assertNull(find(screen(activity), "Load more"));
    }

    @Test
    public void logoutClearsEverythingOfTheUser() throws Exception {
        // The log screen is open and not empty before clearForLogout. Afterwards, all four tables
        // and the storage prefs of the owner are empty, and the same screen shows the empty notice
        // without being reopened.
        long owner = signIn(0);
        GhostHistory.capture(0, message(1, chat(7), "a"), 0);
        GhostHistory.deleted(0, -7, ids(1, 1), 0);
        GhostHistory.forgetByUser(0, -7, ids(2, 2), null);
        GhostStorage.set(0, "enabled", 1);
        File file = new File(ApplicationLoader.applicationContext.getCacheDir(), "a.jpg");
        GhostStorage.recordFile(0, file, -7);
        LaunchActivity activity = start();
        activity.presentFragment(new GhostHistoryActivity(0, 0));
        settle();
        assertNull(find(screen(activity), "No edited or deleted messages yet."));
        GhostHistory.clearForLogout(0);
        settle();
        for (String table : new String[]{"messages", "events", "forgotten", "storage_files"})
            assertEquals(table, 0, count("SELECT COUNT(*) FROM " + table + " WHERE owner=?", owner));
        assertEquals(0, GhostStorage.prefs(0).getInt("enabled", 0));
        assertNotNull(find(screen(activity), "No edited or deleted messages yet."));
    }
}
