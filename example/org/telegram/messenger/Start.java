// The host's start, run by `mvn -B test -Pstart` under Robolectric: signs in one sample user on account 0,
// starts LaunchActivity and prints the rows of the screen it shows. Not a test: it checks nothing.
package org.telegram.messenger;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        TLRPC.User user = new TLRPC.User();
        user.id = 1001;
        user.first_name = "Sample";
        UserConfig.getInstance(0).setCurrentUser(user);
        UserConfig.selectedAccount = 0;
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view instanceof TextView && !(view instanceof Switch)) {
            if (view.getVisibility() == View.VISIBLE) System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof Switch) System.out.println("    [" + (((Switch) child).isChecked() ? "on" : "off") + (child.isEnabled() ? "" : ", disabled") + "]");
                else print(child);
            }
        }
    }
}
