// Plain stand-in of the host app's DialogObject: in this stand-in a secret chat's dialog id has bit 62 set.
package org.telegram.messenger;

public class DialogObject {
    public static boolean isEncryptedDialog(long dialogId) {
        return dialogId > 0 && (dialogId & (1L << 62)) != 0;
    }
}
