// Plain stand-in of the host app's UserConfig: accounts 0 to 3, each signed in as one user or not at all.
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class UserConfig {
    public static final int MAX_ACCOUNT_COUNT = 4;
    public static int selectedAccount;
    private static final UserConfig[] instances = new UserConfig[MAX_ACCOUNT_COUNT];
    private volatile long clientUserId;

    public static synchronized UserConfig getInstance(int account) {
        if (instances[account] == null) instances[account] = new UserConfig();
        return instances[account];
    }

    /** Signs the account in as the user, or out with null. */
    public void setCurrentUser(TLRPC.User user) {
        clientUserId = user == null ? 0 : user.id;
    }

    public long getClientUserId() {
        return clientUserId;
    }

    public boolean isClientActivated() {
        return clientUserId != 0;
    }
}
