// Plain stand-in of the host app's ActionBar: a back button and a title.
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

public class ActionBar extends LinearLayout {
    public static class ActionBarMenuOnItemClick {
        public void onItemClick(int id) {
        }
    }

    private final TextView backButton;
    private final TextView title;
    private ActionBarMenuOnItemClick onItemClick;

    public ActionBar(Context context) {
        super(context);
        setBackgroundColor(0xFF517DA2);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = AndroidUtilities.dp(12);
        setPadding(pad, pad, pad, pad);
        // The back button shows the word Back beside its image here; the app's ActionBar shows
        // only the image.
        backButton = new TextView(context);
        backButton.setText("Back");
        backButton.setTextColor(Color.WHITE);
        backButton.setCompoundDrawablePadding(AndroidUtilities.dp(4));
        backButton.setPadding(0, 0, pad, 0);
        backButton.setVisibility(GONE);
        backButton.setOnClickListener(view -> {
            if (onItemClick != null) onItemClick.onItemClick(-1);
        });
        addView(backButton);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        addView(title);
    }

    public void setBackButtonImage(int resource) {
        backButton.setCompoundDrawablesWithIntrinsicBounds(resource, 0, 0, 0);
        backButton.setVisibility(VISIBLE);
    }

    public void setTitle(CharSequence value) {
        title.setText(value);
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        onItemClick = listener;
    }
}
