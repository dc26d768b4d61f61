// Plain stand-in of the host app's MessagesController: each account's users, chats and dialogs in memory.
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

public class MessagesController {
    private static final MessagesController[] instances = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];
    public final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    private final ArrayList<TLRPC.Dialog> dialogs = new ArrayList<>();

    public static synchronized MessagesController getInstance(int account) {
        if (instances[account] == null) instances[account] = new MessagesController();
        return instances[account];
    }

    public ArrayList<TLRPC.Dialog> getAllDialogs() {
        return dialogs;
    }

    public TLRPC.Chat getChat(Long id) {
        return id == null ? null : chats.get(id);
    }

    public TLRPC.User getUser(Long id) {
        return id == null ? null : users.get(id);
    }

    public void putUsers(ArrayList<TLRPC.User> list, boolean fromCache) {
        for (TLRPC.User user : list) users.put(user.id, user);
    }

    /**
     * Here a null user throws and the signed-in user gets a plain TL_inputUser; the app's
     * MessagesController gives TL_inputUserEmpty and TL_inputUserSelf for these and copies the
     * access hash.
     */
    public TLRPC.InputUser getInputUser(TLRPC.User user) {
        TLRPC.TL_inputUser input = new TLRPC.TL_inputUser();
        input.user_id = user.id;
        return input;
    }

    /** The text of the first reason meant for all platforms or for Android, else null. */
    public String getRestrictionReason(ArrayList<TLRPC.RestrictionReason> reasons) {
        if (reasons == null) return null;
        for (TLRPC.RestrictionReason reason : reasons)
            if ("all".equals(reason.platform) || "android".equals(reason.platform)) return reason.text;
        return null;
    }

    public static void showCantOpenAlert(BaseFragment fragment, String reason) {
        if (fragment == null || fragment.getParentActivity() == null) return;
        fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity())
            .setMessage(reason).setPositiveButton(LocaleController.getString(R.string.OK), null).create());
    }
}
