// Plain stand-in of the host app's WebViewRequestProps: which account, bot and bot app a web view opens.
package org.telegram.ui.bots;

import org.telegram.tgnet.TLRPC;

public class WebViewRequestProps {
    public int currentAccount;
    public long botId;
    public TLRPC.BotApp app;
    public TLRPC.User botUser;

    /**
     * Keeps four arguments and drops the rest, which the host app's props store for the web view.
     */
    public static WebViewRequestProps of(int currentAccount, long peerId, long botId, String buttonText, String buttonUrl, int type,
                                         int replyToMsgId, long topicId, boolean silent, TLRPC.BotApp app, boolean allowWriteAccess,
                                         String startParam, TLRPC.User botUser, int flags, boolean compact, boolean fullscreen) {
        WebViewRequestProps props = new WebViewRequestProps();
        props.currentAccount = currentAccount;
        props.botId = botId;
        props.app = app;
        props.botUser = botUser;
        return props;
    }

    public boolean sameApp(WebViewRequestProps other) {
        return other != null && currentAccount == other.currentAccount && botId == other.botId && app != null && other.app != null
            && app.short_name != null && app.short_name.equalsIgnoreCase(other.app.short_name);
    }
}
