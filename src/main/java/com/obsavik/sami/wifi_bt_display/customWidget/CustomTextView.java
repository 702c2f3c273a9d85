/*
 * A TextView that ignores the typeface argument of setTypeface(Typeface, int) and instead loads a
 * bundled Quicksand font from the app assets through FontCache.
 */
package com.obsavik.sami.wifi_bt_display.customWidget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Only a style of exactly BOLD picks the bold file, so ITALIC and BOLD_ITALIC fall through
        // to the regular one.
        if (style == Typeface.BOLD) {
            super.setTypeface(FontCache.loadTypeface(getContext(), "fonts/Quicksand-Bold.ttf"));
        } else {
            super.setTypeface(FontCache.loadTypeface(getContext(), "fonts/Quicksand-Regular.ttf"));
        }
    }
}
