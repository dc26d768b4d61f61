// Plain stand-in of the host app's MessageObject: a message as a chat screen shows it.
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class MessageObject {
    public int currentAccount;
    public TLRPC.Message messageOwner;
    public boolean scheduled;
    public boolean deleted;
    public boolean forceUpdate;
    public boolean ghostDeleted;

    public MessageObject(int account, TLRPC.Message message, boolean generateLayout, boolean checkMediaExists) {
        currentAccount = account;
        messageOwner = message;
    }

    public int getId() {
        return messageOwner.id;
    }

    public long getDialogId() {
        return getDialogId(messageOwner);
    }

    /** A user peer gives the user id; a group or channel gives its id negated. */
    public static long getDialogId(TLRPC.Message message) {
        if (message.dialog_id != 0 || message.peer_id == null) return message.dialog_id;
        if (message.peer_id.channel_id != 0) return -message.peer_id.channel_id;
        if (message.peer_id.chat_id != 0) return -message.peer_id.chat_id;
        return message.peer_id.user_id;
    }

    public static TLRPC.Document getDocument(TLRPC.Message message) {
        return message.media == null ? null : message.media.document;
    }

    /** A message in a forum topic belongs to the topic's first message; other messages to none. */
    public static long getTopicId(int account, TLRPC.Message message, boolean forum) {
        if (!forum || message.reply_to == null || !message.reply_to.forum_topic) return 0;
        return message.reply_to.reply_to_top_id != 0 ? message.reply_to.reply_to_top_id : message.reply_to.reply_to_msg_id;
    }

    /** The stand-in host has no ephemeral messages. */
    public static boolean isEphemeralAndNotWelcome(TLRPC.Message message) {
        return false;
    }
}
