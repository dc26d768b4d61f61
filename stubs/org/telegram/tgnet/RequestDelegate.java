// Plain stand-in of the host app's request callback: a response or an error.
package org.telegram.tgnet;

public interface RequestDelegate {
    void run(TLObject response, TLRPC.TL_error error);
}
