// Plain stand-in of the host app's TLObject: the base of every message-protocol object.
package org.telegram.tgnet;

public class TLObject {
    public void serializeToStream(SerializedData stream) {
    }
}
