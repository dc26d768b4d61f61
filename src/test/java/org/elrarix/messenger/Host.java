/*
 * Shared Robolectric base for the storage and wallet tests. signIn creates a user with a fresh id
 * from a shared counter and registers it on an account, and start launches LaunchActivity with
 * account 0 selected. settle, count, sql and hold all go through GhostHistory.storageWork, so
 * database checks run on the same queue as the code under test and are followed by main-looper
 * idling. The view helpers search the tree depth-first by text or by type, so tests address rows
 * by what they show rather than by ids.
 */
package org.elrarix.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;

/** Drives the host stand-in as its users do: sign in, start, tap rows, wait for the queues. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    /** GhostHistory keeps static state, so every test signs in a user it alone has. */
    private static final AtomicLong users = new AtomicLong(1000);

    /**
     * Ids start at 1001 and never repeat within a run. Users and served bots share the same
     * counter.
     */
    static long newId() {
        return users.incrementAndGet();
    }

    static long signIn(int account) {
        TLRPC.User user = new TLRPC.User();
        user.id = newId();
        user.first_name = "User" + user.id;
        UserConfig.getInstance(account).setCurrentUser(user);
        // The account's controller also learns the user by id.
        MessagesController.getInstance(account).users.put(user.id, user);
        return user.id;
    }

    static LaunchActivity start() {
        // Account 0 is selected before the build, so a test that changed selectedAccount gets it
        // reset.
        UserConfig.selectedAccount = 0;
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    /** Lets the history queue and the main looper run until both are idle. */
    static void settle() {
        // Each round queues a marker on the history queue, waits for it and then idles the main
        // looper. Four rounds let work pass between the queue and the main thread several times.
        for (int round = 0; round < 4; round++) {
            CountDownLatch done = new CountDownLatch(1);
            GhostHistory.storageWork(db -> done.countDown());
            await(done);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for a queue to count the latch down. */
    static void await(CountDownLatch done) {
        try {
            // If the latch is still up after 20 seconds the call returns anyway, and the boolean
            // result is not checked.
            done.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds the history queue until the latch is counted down. */
    static CountDownLatch hold() {
        CountDownLatch hold = new CountDownLatch(1);
        GhostHistory.storageWork(db -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        return hold;
    }

    static long count(String sql, Object... args) {
        // The value stays -1 if the query has not run.
        long[] result = {-1};
        GhostHistory.storageWork(db -> {
            String[] values = new String[args.length];
            // longForQuery takes string arguments, so each one is turned into text: owner 1001
            // becomes "1001".
            for (int i = 0; i < args.length; i++) values[i] = "" + args[i];
            result[0] = android.database.DatabaseUtils.longForQuery(db, sql, values);
        });
        settle();
        return result[0];
    }

    static void sql(String sql, Object... args) {
        GhostHistory.storageWork(db -> db.execSQL(sql, args));
        settle();
    }

    static View screen(LaunchActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    static void texts(View view, ArrayList<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        // Texts are collected depth-first in child order.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    static ArrayList<String> texts(View view) {
        ArrayList<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    /** The first view in the tree that matches, or null. */
    static View find(View view, Predicate<View> match) {
        // The root is tested before its children, so the outermost match wins.
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view showing text, or null. */
    static View find(View view, String text) {
        return find(view, found -> found instanceof TextView && ((TextView) found).getText().toString().equals(text));
    }

    static View find(View view, Class<?> type) {
        return find(view, type::isInstance);
    }

    /** Taps the row that shows text (a cell, a button or a dialog's row) and waits. */
    static View tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no row " + text + " in " + texts(root));
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        settle();
        return view;
    }

    /** The switch state of the cell showing text. */
    static boolean checked(View root, String text) {
        View view = find(root, text);
        while (!(view instanceof ViewGroup) || find(view, Switch.class) == null) view = (View) view.getParent();
        return ((Switch) find(view, Switch.class)).isChecked();
    }

    /** A group the account knows by its title. */
    static void group(long id, String title) {
        TLRPC.Chat chat = new TLRPC.Chat();
        chat.id = id;
        chat.title = title;
        // The chat is stored under its positive id, while messages refer to it by the negated
        // dialog id.
        MessagesController.getInstance(0).chats.put(id, chat);
    }

    static TLRPC.TL_message message(int id, TLRPC.Peer peer, String text) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = id;
        // Dates rise with the id, one second apart.
        message.date = 1700000000 + id;
        message.message = text;
        message.peer_id = peer;
        return message;
    }

    static TLRPC.Peer chat(long id) {
        TLRPC.Peer peer = new TLRPC.TL_peerChat();
        peer.chat_id = id;
        return peer;
    }

    static TLRPC.Peer channel(long id) {
        TLRPC.Peer peer = new TLRPC.TL_peerChannel();
        peer.channel_id = id;
        return peer;
    }

    static TLRPC.Peer user(long id) {
        TLRPC.Peer peer = new TLRPC.TL_peerUser();
        peer.user_id = id;
        return peer;
    }
}
