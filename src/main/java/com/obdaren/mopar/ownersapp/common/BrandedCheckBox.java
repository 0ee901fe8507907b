/*
 * A CheckBox that takes its typeface from a custom font attribute and, at construction, tints its
 * compound drawables and text white; setCheckBoxTint can retint it later with any colour.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.obdaren.mopar.ownersapp.StyleableAttrs;
import com.obdaren.mopar.ownersapp.MoparApp;

public class BrandedCheckBox extends CheckBox {

    public BrandedCheckBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attributeSet,
                StyleableAttrs.CustomFont,
                0, 0);

        try {
            String font = a.getString(0);
            // Skipped in the layout editor. The three known names map to the shared MoparApp
            // typefaces, and any other non-empty name falls back to Roboto regular.
            if (!this.isInEditMode() && font != null && !TextUtils.isEmpty(font)) {
                if (font.equals("RobotoCondensed-Bold")) {
                    setTypeface(MoparApp.robotoCondensedBold);
                } else if (font.equals("Roboto-Regular")) {
                    setTypeface(MoparApp.robotoRegular);
                } else if (font.equals("Roboto-Bold")) {
                    setTypeface(MoparApp.robotoBold);
                } else {
                    setTypeface(MoparApp.robotoRegular);
                }
            }
        } finally {
            // Runs in finally so the TypedArray is recycled even if a typeface lookup throws.
            a.recycle();
        }
        setCheckBoxTint(Color.WHITE);
    }

    public void setCheckBoxTint(int color) {
        for(int i =0; i< getCompoundDrawables().length; ++i) {
            if (getCompoundDrawables()[i] != null) {
                // LightingColorFilter(WHITE, color) keeps each channel (multiplies it by one) and
                // then adds color, with clamping. A white tint therefore turns every opaque pixel
                // white, while a darker tint only brightens.
                LightingColorFilter filter = new LightingColorFilter(Color.WHITE, color);
                getCompoundDrawables()[i].setColorFilter(filter);
            }
        }
        setTextColor(color);
    }
}
