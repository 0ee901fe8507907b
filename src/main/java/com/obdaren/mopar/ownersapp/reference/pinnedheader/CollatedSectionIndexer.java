/*
 * Maps single-character section labels, taken from text, to positions in an array of labels that
 * is sorted by first character. Only the first character of each label is compared, with a
 * primary-strength Collator, so case and accents are ignored. getPositionForSection
 * binary-searches for the first label that matches the section's character. It narrows its bounds
 * with cached results for this section and the one before it, and caches what it finds per
 * character. getSectionForPosition does a linear scan over the section characters instead.
 */
package com.obdaren.mopar.ownersapp.reference.pinnedheader;

import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import java.text.Collator;

public class CollatedSectionIndexer implements SectionIndexer {

	protected CharSequence text;
	protected String[] sectionLabels;

	/**
	 * Holds each character of text as a one-character string; getSections hands this array out
	 * directly.
	 */
	private String[] characters;
	private int length;
	private Collator collator;
	private SparseIntArray positionCache;

	public CollatedSectionIndexer(String[] sectionLabels, CharSequence text) {
		this.sectionLabels = sectionLabels;
		this.text = text;
		length = text.length();
		characters = new String[length];
		for (int i = 0; i < length; i++) {
			characters[i] = Character.toString(text.charAt(i));
		}
		positionCache = new SparseIntArray(length);
		collator = Collator.getInstance();
		// At primary strength "a", "A" and "á" compare equal.
		collator.setStrength(Collator.PRIMARY);
	}

	@Override
	public Object[] getSections() {
		return characters;
	}

	protected int compareSection (String s1, String s2)
	{
		// An empty label is compared as a single space.
		String a = s1.length() == 0 ? " " : s1.substring(0, 1);
		return collator.compare(a, s2);	
	}
	
	@Override
	public int getPositionForSection(int sectionIndex) {
		SparseIntArray positionCache = this.positionCache;
		String[] items = sectionLabels;

		int savedIndex = 0;

		if (items == null || text == null)
			return savedIndex;

		// Section 0 and any negative index always map to position 0.
		if (sectionIndex <= 0)
			return savedIndex;

		if (sectionIndex >= length)
			sectionIndex = length - 1;


		int count = items.length;
		int start = 0;
		int end = count;

		char ch = text.charAt(sectionIndex);
		String signAsString = Character.toString(ch);

		// cached positions: non-negative is an exact hit, negative is an upper bound
		int pos = positionCache.get(ch, Integer.MIN_VALUE);
		if (Integer.MIN_VALUE != pos) {
			if (pos >= 0)
				return pos;
			else
				end = -pos;
		}

		// Labels are sorted, so the previous section's cached position is a lower bound for this
		// one.
		if (sectionIndex > 0) {
			pos = positionCache.get(text.charAt(sectionIndex - 1),
					Integer.MIN_VALUE);
			if (pos != Integer.MIN_VALUE) {
				start = Math.abs(pos);
			}
		}

		// Example: labels Apple, Bear, Cat, Cow and section C. pos1 = 2 matches Cat but start is
		// 0, so end = 2. pos1 = 1 is Bear, which sorts lower, so start = 2. pos1 = 2 is not below
		// end, and 2 is returned.
		int pos1 = (start + end) / 2;

		// binary search for the first item of the section
		while (pos1 < end) {
			String s = items[pos1];
			// step back over empty entries
			if (s == null) {
				if(pos1 == 0) {
					break;
				} else {
					pos1--;
					continue;
				}
			}

			int result = compareSection(s, signAsString);
			if(result != 0) {
				if(result < 0) {
					start = pos1 + 1;
					if(start >= count)
					{
						pos1 = count;
						break;
					}
				} else {
					end = pos1;
				}
			} else {
				if(start == pos1) {
					break;
				} else {
					end = pos1;
				}
			}
			pos1 = (start + end) / 2;
		}

		// When no label starts with the character, pos1 ends at the first label that sorts after
		// it; for Apple, Cat and section B that is 1. That value is cached too.
		positionCache.put(ch, pos1);

		return pos1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Any exception, such as a position outside the label array, gives section 0.
		try {
			String item = sectionLabels[position];
			for(int i = 0; i < length; i++) {
				if(compareSection(item, Character.toString(text.charAt(i))) == 0) {
					return i;
				}
			}
			return 0;
		} catch (Exception e) {
			return 0;
		}
	}
}
