// Plain stand-in of the host app's FileLoader: the stored file name of a document.
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class FileLoader {
    public static String getDocumentFileName(TLRPC.Document document) {
        return document == null || document.file_name == null ? "" : document.file_name;
    }
}
