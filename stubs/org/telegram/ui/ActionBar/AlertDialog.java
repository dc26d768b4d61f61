// Plain stand-in of the host app's AlertDialog: a title, a message, items and two buttons, or, as type 3,
// a loading spinner.
package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

public class AlertDialog extends Dialog {
    private final LinearLayout content;
    private final LinearLayout buttons;
    private boolean dismissed;

    public AlertDialog(Context context, int progressStyle) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content);
        // Only style 3 gets a progress view here; the app's AlertDialog also shows progress for
        // its styles 1 and 2.
        if (progressStyle == 3) content.addView(new ProgressBar(context));
        buttons = new LinearLayout(context);
        root.addView(buttons);
        setContentView(root);
    }

    /** Shows the dialog after the delay unless it was dismissed first. */
    public void showDelayed(long delay) {
        AndroidUtilities.runOnUIThread(() -> {
            if (!dismissed) show();
        }, delay);
    }

    @Override
    public void dismiss() {
        dismissed = true;
        super.dismiss();
    }

    private TextView row(LinearLayout parent, CharSequence text, int color, DialogInterface.OnClickListener listener, Integer which) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(16);
        view.setTextColor(Theme.getColor(color));
        int pad = AndroidUtilities.dp(16);
        view.setPadding(pad, pad, pad, pad);
        if (which != null) {
            view.setBackground(Theme.getSelectorDrawable(false));
            view.setOnClickListener(v -> {
                if (listener != null) listener.onClick(this, which);
                dismiss();
            });
        }
        parent.addView(view);
        return view;
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context, 0);
        }

        public Builder setTitle(CharSequence title) {
            dialog.row(dialog.content, title, Theme.key_windowBackgroundWhiteBlackText, null, null).setTextSize(20);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            dialog.row(dialog.content, message, Theme.key_windowBackgroundWhiteBlackText, null, null);
            return this;
        }

        /** Each item tells the listener its index. */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            for (int i = 0; i < items.length; i++) dialog.row(dialog.content, items[i], Theme.key_windowBackgroundWhiteBlackText, listener, i);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.row(dialog.buttons, text, Theme.key_windowBackgroundWhiteBlueText, listener, DialogInterface.BUTTON_POSITIVE);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.row(dialog.buttons, text, Theme.key_windowBackgroundWhiteBlueText, listener, DialogInterface.BUTTON_NEGATIVE);
            return this;
        }

        public AlertDialog create() {
            return dialog;
        }
    }
}
