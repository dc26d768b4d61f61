// Plain stand-in of the host app's Theme: one readable colour per key, a pressed-state selector and an
// underlined field.
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class Theme {
    public interface ResourcesProvider {
    }

    public static final int key_windowBackgroundGray = 0;
    public static final int key_windowBackgroundWhite = 1;
    public static final int key_windowBackgroundWhiteBlackText = 2;
    public static final int key_windowBackgroundWhiteBlueText = 3;
    public static final int key_windowBackgroundWhiteGrayText2 = 4;
    public static final int key_windowBackgroundWhiteHintText = 5;
    /**
     * Fixed colours here; the host app's Theme follows the active theme.
     */
    private static final int[] colors = {0xFFF0F0F0, 0xFFFFFFFF, 0xFF222222, 0xFF1E6BB8, 0xFF5F6368, 0xFF8A8A8E};

    public static int getColor(int key) {
        return colors[key];
    }

    public static Drawable getSelectorDrawable(boolean whiteBackground) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFFD0D7DE));
        selector.addState(new int[]{}, new ColorDrawable(whiteBackground ? Color.WHITE : Color.TRANSPARENT));
        return selector;
    }

    /**
     * This stub ignores alert; the host app picks dialog colours with it.
     */
    public static Drawable createEditTextDrawable(Context context, boolean alert) {
        GradientDrawable field = new GradientDrawable();
        field.setColor(Color.WHITE);
        field.setStroke(2, getColor(key_windowBackgroundWhiteHintText));
        return field;
    }
}
