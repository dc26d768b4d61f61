// Plain stand-in of the host app's EditTextBoldCursor: a text field with a settable cursor colour.
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.EditText;

public class EditTextBoldCursor extends EditText {
    public EditTextBoldCursor(Context context) {
        super(context);
    }

    public void setCursorColor(int color) {
        if (Build.VERSION.SDK_INT < 29) return;
        GradientDrawable cursor = new GradientDrawable();
        cursor.setColor(color);
        cursor.setSize(4, 1);
        setTextCursorDrawable(cursor);
    }
}
