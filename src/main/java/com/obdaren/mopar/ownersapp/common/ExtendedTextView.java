/*
 * TextView that can take its typeface and italic text from XML through the Extensions styleable,
 * and that offers setItalicText for setting italic text from code.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.StyleableAttrs;

public class ExtendedTextView extends TextView {

	public ExtendedTextView(Context context) {
		super(context);
	}

	public ExtendedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readStyleAttributes(context, attrs);
	}

	public ExtendedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readStyleAttributes(context, attrs);
	}

	private void readStyleAttributes(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.Extensions);
		// Index 0 names a typeface loaded through TypefaceCache; a missing or empty value keeps
		// the default typeface.
		String typeFace = typedArray.getString(0);
		if (typeFace != null && !typeFace.isEmpty())
			setTypeface(TypefaceCache.getTypeface(context, typeFace));
		String italic = typedArray.getString(1);;
		// Index 1 holds text to show in italics; when it is absent nothing is replaced, so text
		// set by the layout stays.
		setItalicText(italic);
		typedArray.recycle();
	}

	/**
	 * Sets the text in italic style.
	 * 
	 * @param stringId String id
	 */
	public void setItalicText(int stringId) {
		setItalicText(getContext().getString(stringId));
	}

	/**
	 * Sets the text in italic style.
	 * 
	 * @param text String to do italic
	 */
	public void setItalicText(String text) {
		// Null or empty text is ignored rather than clearing the view; otherwise a single italic
		// StyleSpan covers the whole string.
		if(text != null && !text.isEmpty()) {
			SpannableString spanStr = new SpannableString(text);
			spanStr.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanStr.length(), 0);
			setText(spanStr);
		}
	}
}
