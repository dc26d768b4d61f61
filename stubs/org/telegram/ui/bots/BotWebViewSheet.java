// Plain stand-in of the host app's bot web view: a sheet that names the bot app it opened, kept as a tab
// while open.
package org.telegram.ui.bots;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserObject;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.LaunchActivity;

public class BotWebViewSheet extends Dialog {
    public WebViewRequestProps props;
    private Activity parentActivity;

    public BotWebViewSheet(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
    }

    /**
     * Empty here, like setNeedsContext; the host app's sheet applies these settings.
     */
    public void setDefaultFullsize(boolean fullsize) {
    }

    public void setNeedsContext(boolean needsContext) {
    }

    public void setParentActivity(Activity activity) {
        parentActivity = activity;
    }

    /**
     * Shows only the bot and app name; the host app's sheet loads the bot's web app.
     */
    public void requestWebView(BaseFragment fragment, WebViewRequestProps props) {
        this.props = props;
        TextView view = new TextView(getContext());
        view.setText(UserObject.getUserName(props.botUser) + ": " + (props.app.title != null ? props.app.title : props.app.short_name));
        view.setTextSize(18);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        int pad = AndroidUtilities.dp(24);
        view.setPadding(pad, pad, pad, pad);
        setContentView(view);
        if (parentActivity instanceof LaunchActivity) {
            LaunchActivity launch = (LaunchActivity) parentActivity;
            launch.getBottomSheetTabs().add(this);
            setOnDismissListener(dialog -> launch.getBottomSheetTabs().remove(this));
        }
    }
}
