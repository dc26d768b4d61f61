// Plain stand-in of the host app's UserObject: a user's name and public username.
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class UserObject {
    public static boolean hasPublicUsername(TLRPC.User user, String username) {
        return user != null && user.username != null && username != null && user.username.equalsIgnoreCase(username);
    }

    /** First and last name; a user without either shows the username, else nothing. */
    public static String getUserName(TLRPC.User user) {
        if (user == null) return "";
        String name = ((user.first_name == null ? "" : user.first_name) + " " + (user.last_name == null ? "" : user.last_name)).trim();
        return !name.isEmpty() || user.username == null ? name : user.username;
    }
}
