// Plain stand-in of the host app's TLRPC: the message-protocol types and fields the files use. A message
// serializes each of its fields, objects as a constructor number (0 for none) and their fields, and its
// attach path last.
package org.telegram.tgnet;

import java.util.ArrayList;

public class TLRPC {
    private static void write(SerializedData stream, TLObject object) {
        if (object == null) stream.writeInt32(0);
        else object.serializeToStream(stream);
    }

    private static TLObject read(SerializedData stream, boolean exception) {
        int constructor = stream.readInt32(exception);
        if (constructor == 0) return null;
        TLObject object = Peer.create(constructor);
        if (object == null) object = MessageMedia.create(constructor);
        if (object == null && constructor == Photo.constructor) object = new Photo();
        if (object == null && constructor == Document.constructor) object = new Document();
        if (object == null && constructor == TL_messageReplyHeader.constructor) object = new TL_messageReplyHeader();
        if (object == null) throw new RuntimeException("can't parse magic " + constructor);
        ((Readable) object).readParams(stream, exception);
        return object;
    }

    private interface Readable {
        void readParams(SerializedData stream, boolean exception);
    }

    public static class Peer extends TLObject implements Readable {
        public long user_id, chat_id, channel_id;

        static Peer create(int constructor) {
            return constructor == TL_peerUser.constructor ? new TL_peerUser() : constructor == TL_peerChat.constructor ? new TL_peerChat()
                : constructor == TL_peerChannel.constructor ? new TL_peerChannel() : null;
        }

        int constructor() {
            return 0;
        }

        public void readParams(SerializedData stream, boolean exception) {
            user_id = stream.readInt64(exception);
            chat_id = stream.readInt64(exception);
            channel_id = stream.readInt64(exception);
        }

        /**
         * Every Peer writes all three ids here; in the app each peer type writes only its own id.
         */
        public void serializeToStream(SerializedData stream) {
            stream.writeInt32(constructor());
            stream.writeInt64(user_id);
            stream.writeInt64(chat_id);
            stream.writeInt64(channel_id);
        }
    }

    public static class TL_peerUser extends Peer {
        /**
         * The constructor numbers in this stub are not the protocol's, so bytes written by this
         * TLRPC cannot be read by the app's TLRPC, nor the other way round.
         */
        static final int constructor = 0x10000001;
        int constructor() { return constructor; }
    }

    public static class TL_peerChat extends Peer {
        static final int constructor = 0x10000002;
        int constructor() { return constructor; }
    }

    public static class TL_peerChannel extends Peer {
        static final int constructor = 0x10000003;
        int constructor() { return constructor; }
    }

    public static class Photo extends TLObject implements Readable {
        static final int constructor = 0x10000010;
        public long id;

        public void readParams(SerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
        }

        public void serializeToStream(SerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
        }
    }

    public static class Document extends TLObject implements Readable {
        static final int constructor = 0x10000011;
        public long id;
        public String mime_type;
        public String file_name;

        public void readParams(SerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            mime_type = stream.readString(exception);
            file_name = stream.readString(exception);
        }

        public void serializeToStream(SerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeString(mime_type);
            stream.writeString(file_name);
        }
    }

    public static class MessageMedia extends TLObject implements Readable {
        public int ttl_seconds;
        public Photo photo;
        public Document document;

        static MessageMedia create(int constructor) {
            return constructor == TL_messageMediaEmpty.constructor ? new TL_messageMediaEmpty() : constructor == TL_messageMediaPhoto.constructor
                ? new TL_messageMediaPhoto() : constructor == TL_messageMediaDocument.constructor ? new TL_messageMediaDocument() : null;
        }

        int constructor() {
            return 0;
        }

        public void readParams(SerializedData stream, boolean exception) {
            ttl_seconds = stream.readInt32(exception);
            photo = (Photo) read(stream, exception);
            document = (Document) read(stream, exception);
        }

        /**
         * Every media type writes ttl, photo and document here, even the empty one; in the app
         * each type writes only its own fields, the optional ones under a flags word, and the
         * empty media writes only its constructor.
         */
        public void serializeToStream(SerializedData stream) {
            stream.writeInt32(constructor());
            stream.writeInt32(ttl_seconds);
            write(stream, photo);
            write(stream, document);
        }
    }

    public static class TL_messageMediaEmpty extends MessageMedia {
        static final int constructor = 0x10000020;
        int constructor() { return constructor; }
    }

    public static class TL_messageMediaPhoto extends MessageMedia {
        static final int constructor = 0x10000021;
        int constructor() { return constructor; }
    }

    public static class TL_messageMediaDocument extends MessageMedia {
        static final int constructor = 0x10000022;
        int constructor() { return constructor; }
    }

    public static class TL_messageReplyHeader extends TLObject implements Readable {
        static final int constructor = 0x10000030;
        public boolean forum_topic;
        public int reply_to_msg_id;
        public int reply_to_top_id;

        public void readParams(SerializedData stream, boolean exception) {
            forum_topic = stream.readBool(exception);
            reply_to_msg_id = stream.readInt32(exception);
            reply_to_top_id = stream.readInt32(exception);
        }

        public void serializeToStream(SerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeBool(forum_topic);
            stream.writeInt32(reply_to_msg_id);
            stream.writeInt32(reply_to_top_id);
        }
    }

    public static class Message extends TLObject {
        public int id;
        public int date;
        public int edit_date;
        public String message;
        public int ttl;
        public int ttl_period;
        public MessageMedia media;
        public Peer peer_id;
        public Peer from_id;
        public long dialog_id;
        public boolean unread;
        public boolean media_unread;
        public TL_messageReplyHeader reply_to;
        public String attachPath = "";

        public static Message TLdeserialize(SerializedData stream, int constructor, boolean exception) {
            if (constructor != TL_message.constructor) {
                if (exception) throw new RuntimeException("can't parse magic " + constructor + " in Message");
                return null;
            }
            Message result = new TL_message();
            result.id = stream.readInt32(exception);
            result.date = stream.readInt32(exception);
            result.edit_date = stream.readInt32(exception);
            result.message = stream.readString(exception);
            result.ttl = stream.readInt32(exception);
            result.ttl_period = stream.readInt32(exception);
            result.media = (MessageMedia) read(stream, exception);
            result.peer_id = (Peer) read(stream, exception);
            result.from_id = (Peer) read(stream, exception);
            result.dialog_id = stream.readInt64(exception);
            result.unread = stream.readBool(exception);
            result.media_unread = stream.readBool(exception);
            result.reply_to = (TL_messageReplyHeader) read(stream, exception);
            return result;
        }

        /**
         * currentUserId is ignored and the path is always read, matching TL_message, which always
         * writes it; in the app both reading and writing depend on the message, with currentUserId
         * used to spot messages the user sent.
         */
        public void readAttachPath(SerializedData stream, long currentUserId) {
            String path = stream.readString(false);
            attachPath = path == null ? "" : path;
        }
    }

    public static class TL_message extends Message {
        static final int constructor = 0x10000040;

        /**
         * Every field is written in a fixed order with no flags word, dialog_id included; the
         * app's TL_message packs optional fields and the unread marks under flags and does not
         * write dialog_id.
         */
        public void serializeToStream(SerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(id);
            stream.writeInt32(date);
            stream.writeInt32(edit_date);
            stream.writeString(message);
            stream.writeInt32(ttl);
            stream.writeInt32(ttl_period);
            write(stream, media);
            write(stream, peer_id);
            write(stream, from_id);
            stream.writeInt64(dialog_id);
            stream.writeBool(unread);
            stream.writeBool(media_unread);
            write(stream, reply_to);
            stream.writeString(attachPath);
        }
    }

    public static class RestrictionReason extends TLObject {
        public String platform;
        public String text;
    }

    public static class User extends TLObject {
        public long id;
        public String first_name;
        public String last_name;
        public String username;
        public boolean bot;
        public ArrayList<RestrictionReason> restriction_reason = new ArrayList<>();
    }

    public static class Chat extends TLObject {
        public long id;
        public String title;
    }

    public static class Dialog extends TLObject {
        public long id;
    }

    public static class TL_error extends TLObject {
        public int code;
        public String text;
    }

    public static class TL_contacts_resolveUsername extends TLObject {
        public String username;
    }

    public static class TL_contacts_resolvedPeer extends TLObject {
        public Peer peer;
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class InputUser extends TLObject {
        public long user_id;
    }

    public static class TL_inputUser extends InputUser {
    }

    public static class InputBotApp extends TLObject {
    }

    public static class TL_inputBotAppShortName extends InputBotApp {
        public InputUser bot_id;
        public String short_name;
    }

    public static class BotApp extends TLObject {
        public String short_name;
        public String title;
    }

    public static class TL_messages_getBotApp extends TLObject {
        public InputBotApp app;
    }

    public static class TL_messages_botApp extends TLObject {
        public BotApp app;
    }
}
