// Plain stand-in of the host app's BulletinFactory: an error bulletin is shown as a toast.
package org.telegram.ui.Components;

import android.widget.Toast;

import org.telegram.ui.ActionBar.BaseFragment;

public class BulletinFactory {
    private final BaseFragment fragment;

    private BulletinFactory(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public static BulletinFactory of(BaseFragment fragment) {
        return new BulletinFactory(fragment);
    }

    public Toast createErrorBulletin(CharSequence text) {
        return Toast.makeText(fragment.getParentActivity(), text, Toast.LENGTH_SHORT);
    }
}
