/*
 * A TextView that chooses one of the app's shared Roboto typefaces from a string given in the
 * custom font attribute of the XML layout.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.StyleableAttrs;
import com.obdaren.mopar.ownersapp.MoparApp;

public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // getString(0) reads the first attribute in the CustomFont styleable array.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, StyleableAttrs.CustomFont, 0, 0);

        try {
            String fontFile = a.getString(0);

            // In the layout editor the typefaces held by the app class are not used, so the
            // default font stays.
            if (!isInEditMode() && fontFile != null && !TextUtils.isEmpty(fontFile)) {

                if (fontFile.equals("RobotoCondensed-Bold")){
                    this.setTypeface(MoparApp.robotoCondensedBold);
                } else if (fontFile.equals("Roboto-Regular")){
                    this.setTypeface(MoparApp.robotoRegular);
                } else if (fontFile.equals("Roboto-Bold")){
                    this.setTypeface(MoparApp.robotoBold);
                } else if (fontFile.equals("Roboto-Italic")){
                    this.setTypeface(MoparApp.robotoItalic);
                } else {
                    this.setTypeface(MoparApp.robotoRegular);
                }

            }
        } finally {
            // The TypedArray is recycled even if setTypeface throws.
            a.recycle();
        }
    }

}
