// Plain stand-in of the host app's TextCheckCell: a text, an optional value below it and a switch.
package org.telegram.ui.Cells;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

public class TextCheckCell extends LinearLayout {
    private final TextView textView;
    private final TextView valueView;
    private final Switch checkBox;

    public TextCheckCell(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = AndroidUtilities.dp(20);
        setPadding(pad, AndroidUtilities.dp(12), pad, AndroidUtilities.dp(12));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        textView = new TextView(context);
        textView.setTextSize(16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        texts.addView(textView);
        valueView = new TextView(context);
        valueView.setTextSize(13);
        valueView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
        valueView.setVisibility(GONE);
        texts.addView(valueView);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        checkBox = new Switch(context);
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        addView(checkBox);
    }

    /**
     * This stub ignores divider; the host app's cell draws a bottom divider line when it is true.
     */
    public void setTextAndCheck(String text, boolean checked, boolean divider) {
        textView.setText(text);
        valueView.setVisibility(GONE);
        checkBox.setChecked(checked);
    }

    /**
     * multiline and divider are ignored here, unlike the host app's cell.
     */
    public void setTextAndValueAndCheck(String text, String value, boolean checked, boolean multiline, boolean divider) {
        textView.setText(text);
        valueView.setText(value);
        valueView.setVisibility(VISIBLE);
        checkBox.setChecked(checked);
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    /** A disabled cell is dimmed as well. */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        checkBox.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }
}
