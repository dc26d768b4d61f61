// Plain stand-in of the host app's Application: sets the shared context and starts storage cleanup.
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

import org.elrarix.messenger.GhostStorage;

public class ApplicationLoader extends Application {
    public static volatile Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        GhostStorage.initialize();
    }
}
