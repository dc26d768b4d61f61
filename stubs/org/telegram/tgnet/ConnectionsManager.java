// Plain stand-in of the host app's ConnectionsManager and of the messenger's server behind it: it answers
// username resolution and bot app requests from an in-memory directory that the host side fills, with
// each reply on the network thread.
package org.telegram.tgnet;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.UserConfig;

public class ConnectionsManager {
    /** The server's users, found by their public username. */
    public static final List<TLRPC.User> directory = new CopyOnWriteArrayList<>();
    /** Each bot's apps, by the bot's user id. */
    public static final Map<Long, List<TLRPC.BotApp>> botApps = new ConcurrentHashMap<>();
    private static final ConnectionsManager[] instances = new ConnectionsManager[UserConfig.MAX_ACCOUNT_COUNT];
    private static final DispatchQueue network = new DispatchQueue("network");
    private static final AtomicInteger lastRequestToken = new AtomicInteger();
    private final Set<Integer> waiting = ConcurrentHashMap.newKeySet();

    public static synchronized ConnectionsManager getInstance(int account) {
        if (instances[account] == null) instances[account] = new ConnectionsManager();
        return instances[account];
    }

    public int sendRequest(TLObject request, RequestDelegate onComplete) {
        int token = lastRequestToken.incrementAndGet();
        waiting.add(token);
        network.postRunnable(() -> {
            TLObject response = answer(request);
            if (!waiting.remove(token)) return;
            if (response instanceof TLRPC.TL_error) onComplete.run(null, (TLRPC.TL_error) response);
            else onComplete.run(response, null);
        });
        return token;
    }

    /** A reply that has not been delivered yet is dropped. */
    public void cancelRequest(int token, boolean notifyServer) {
        // notifyServer is ignored, as there is no server to tell; in the app it decides whether
        // the server is asked to drop the answer.
        waiting.remove(token);
    }

    private static TLObject answer(TLObject request) {
        if (request instanceof TLRPC.TL_contacts_resolveUsername) {
            String username = ((TLRPC.TL_contacts_resolveUsername) request).username;
            for (TLRPC.User user : directory) {
                if (user.username != null && user.username.equalsIgnoreCase(username)) {
                    TLRPC.TL_contacts_resolvedPeer resolved = new TLRPC.TL_contacts_resolvedPeer();
                    resolved.peer = new TLRPC.TL_peerUser();
                    resolved.peer.user_id = user.id;
                    resolved.users.add(user);
                    return resolved;
                }
            }
            return error("USERNAME_NOT_OCCUPIED");
        }
        if (request instanceof TLRPC.TL_messages_getBotApp && ((TLRPC.TL_messages_getBotApp) request).app instanceof TLRPC.TL_inputBotAppShortName) {
            TLRPC.TL_inputBotAppShortName app = (TLRPC.TL_inputBotAppShortName) ((TLRPC.TL_messages_getBotApp) request).app;
            List<TLRPC.BotApp> apps = app.bot_id == null ? null : botApps.get(app.bot_id.user_id);
            if (apps != null) {
                for (TLRPC.BotApp botApp : apps) {
                    if (botApp.short_name != null && botApp.short_name.equalsIgnoreCase(app.short_name)) {
                        TLRPC.TL_messages_botApp response = new TLRPC.TL_messages_botApp();
                        response.app = botApp;
                        return response;
                    }
                }
            }
            return error("BOT_APP_INVALID");
        }
        return error("METHOD_INVALID");
    }

    private static TLRPC.TL_error error(String text) {
        TLRPC.TL_error error = new TLRPC.TL_error();
        error.code = 400;
        error.text = text;
        return error;
    }
}
