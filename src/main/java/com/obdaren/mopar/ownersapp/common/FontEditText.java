/*
 * Every constructor routes to applyFont, which reads a font name from the CustomFont styleable and
 * maps four known names to typefaces held statically in MoparApp. Any other value, including a
 * misspelled one, falls back to robotoRegular.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.StyleableAttrs;

/**
 * EditText in the app's custom font, named by index 0 of the CustomFont styleable as in
 * CustomFontTextView. Without a name it keeps robotoRegular.
 */
public class FontEditText extends EditText {

    public FontEditText(Context context) {
        super(context);
        applyFont(context, null);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context, attrs);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context, attrs);
    }

    private void applyFont(Context context, AttributeSet attrs) {
        // In the layout editor no typeface is set at all, so the preview shows the platform
        // default.
        if (isInEditMode()) {
            return;
        }
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.CustomFont, 0, 0);
        try {
            String fontFile = a.getString(0);
            if (fontFile == null || TextUtils.isEmpty(fontFile)) {
                setTypeface(MoparApp.robotoRegular);
            } else if (fontFile.equals("RobotoCondensed-Bold")) {
                setTypeface(MoparApp.robotoCondensedBold);
            } else if (fontFile.equals("Roboto-Bold")) {
                setTypeface(MoparApp.robotoBold);
            } else if (fontFile.equals("Roboto-Italic")) {
                setTypeface(MoparApp.robotoItalic);
            } else {
                setTypeface(MoparApp.robotoRegular);
            }
        } finally {
            // Recycled in finally because TypedArrays are pooled and must be returned even if
            // setTypeface throws.
            a.recycle();
        }
    }
}
