/*
 * Treats each ReferenceCategory as a section and maps articles to sections and back with linear
 * scans. It compares each article's categoryTitle with the category titles. The articles' titles
 * are copied again on every getPositionForSection call, so later changes to the article list are
 * seen. sectionCount is fixed when the object is built.
 */
package com.obdaren.mopar.ownersapp.reference.pinnedheader;

import android.widget.SectionIndexer;

import com.obdaren.mopar.ownersapp.data.Article;
import com.obdaren.mopar.ownersapp.data.ReferenceCategory;

import java.util.List;

/**
 * An article belongs to the section whose ReferenceCategory title equals its categoryTitle exactly.
 */
public class NameSectionIndexer implements SectionIndexer {

	private List<Article> items;
	private List<ReferenceCategory> sections;

	private int sectionCount;

	public NameSectionIndexer(List<Article> items, List<ReferenceCategory> sections) {
		this.items = items;
		this.sections = sections;

		sectionCount = sections.size();
	}

	@Override
	public int getPositionForSection(int section) {
		String letter;

		int position = 0;

		// An article whose categoryTitle is null throws at the equals call in the scan below.
		String[] temp = new String[items.size()];
		for(int i = 0; i < items.size(); i++) {
			temp[i] = items.get(i).categoryTitle;
		}

		if (temp == null || sections == null)
			return position;

		// Section 0 and negative indexes go to position 0 without a scan.
		if (section <= 0)
			return position;

		// Indexes past the end are clamped to the last category.
		if (section >= sectionCount)
			section = sectionCount - 1;

		int count = temp.length;

		letter = sections.get(section).title;

		// Relies on an exact match between an item's category name
		// and the section name.

		for (int i = 0; i < count; i++) {
			if (temp[i].equals(letter))
				return i;
		}

		// A category with no matching article also maps to position 0.
		return position;
	}

	@Override
	public int getSectionForPosition(int position) {
		// An out-of-range position, or any other exception, gives section 0.
		try {
			String item = items.get(position).categoryTitle;

			for(int i = 0; i < sectionCount; i++)
			{
				if(item.equals(sections.get(i).title))
				{
					return i;
				}
			}

			return 0;
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public Object[] getSections() {
		return sections.toArray();
	}
}
