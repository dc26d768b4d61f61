// Plain stand-in of the host app's media task: the paths of files the app is using right now.
package org.telegram.messenger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AutoDeleteMediaTask {
    public static final Set<String> usingFilePaths = ConcurrentHashMap.newKeySet();
}
